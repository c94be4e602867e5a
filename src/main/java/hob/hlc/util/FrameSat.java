package hob.hlc.util;

import hob.tools.logging.Log;

import java.awt.Window;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The <code>FrameSat</code> class handles a <code>Hashtable</code> in which 
 * objects (usually windows) are stored under their dn.
 * 
 */
public final class FrameSat {

  /**
   * The sat <code>HashTable</code>, which maps a dn to its object.
   */
  private Hashtable htSatTables = null; 

	
  /**
   * Constructor  
   */
  public FrameSat() {
	  htSatTables = new Hashtable();
  }

  /**
   * Adds the window to the sat <code>Hashtable</code>.
   *
   * @param sDN the TIS dn of the element .
   * @param objSatCla the TIS class of the element
   * @return <code>1</code> as success, a negative value on failure.
   * @see #removeFromSatHT
   */
  public int addToSatHT(String sDN, Object objSatCla) {
    int iRetVal = 0;

	// Each failure has its own negative code: -10 for an empty dn, -11 for a null object. put
	// replaces any object already stored under the same dn.
	if (sDN == null || sDN.length() <= 0)
	  return -10;
	if (objSatCla == null)
	  return -11;
		  
	try {
		htSatTables.put(sDN, objSatCla);
		iRetVal = 1;
	} catch (Exception exc1) {
		Log.ds_log.m_log(null, 1000, "Exception for '" + sDN + "'", new Integer(823200), exc1);
		iRetVal = -14;
	}
    return iRetVal;
  }

  /**
   * Removes the Object from the sat <code>Hashtable</code>.
   * This removes all references of the Object!
   *
   * @param objSatCla the TIS class of the element
   * @return the number of removed entries, a negative value on failure.
   * @see #addToSatHT
   */
  public int removeFromSatHT(Object objSatCla) {
    // One object may be stored under several dns. All of them are removed, compared with equals,
    // and the return value is how many were removed.
    int iRetVal = 0;

	if (objSatCla == null)
	  return -30;
	if (htSatTables == null)
	  return -31;

	if (htSatTables.isEmpty())
	  return 0;

	try {
		// When the object is absent, the result is 0, the same as for an empty table, not an error
		// code.
		if (!htSatTables.containsValue(objSatCla))
		  iRetVal = 0;
		else {
			iRetVal = 0;
			Enumeration enuHTS = htSatTables.keys();
			if (enuHTS != null) {
				while (enuHTS.hasMoreElements()) {
				    String sKey = (String) enuHTS.nextElement();

				    Object objCla = htSatTables.get(sKey);
				    if (objCla.equals(objSatCla)) {
				    	htSatTables.remove(sKey);
				    	iRetVal++;
				    }
				}
			}
		}
	} catch (Exception exc3) {
		Log.ds_log.m_log(null, 1000, "Exception", new Integer(823203), exc3);
		iRetVal = -34;
	}							    		

	return iRetVal;
  }

  /**
   * Looks up the object stored for the dn and brings it to front if it is a <code>Window</code>.
   *
   * @param sDN the TIS dn of the element.
   * @return <code>1</code> if brought to front, <code>0</code> if not found, a negative value on failure.
   */
  public int findInHTsetToFront(String sDN) {
	int iRetVal = 0;

	if (sDN == null || sDN.length() <= 0)
	  return -40;
	
	if(htSatTables.isEmpty())
		return 0;
	
	try {
		Object objValue = htSatTables.get(sDN);
		if(objValue == null) {
			//not found is not an error
			iRetVal = 0;
		}
		else {					  
			// A stored non-Window object gives -42. This separates "found but cannot be raised"
			// from "not found" (0).
			if (objValue instanceof Window) {
				((Window)objValue).toFront();
				iRetVal = 1;
			}
			else {
				iRetVal = -42;
			}					
		}
		
	} catch (Exception exc4) {
		Log.ds_log.m_log(null, 1000, "Exception for '" + sDN + "'", new Integer(823204), exc4);
		iRetVal = -44;
	}
		

	return iRetVal;
  }


  /**
   * returns the size of the sat objects.
   */
  public int getHTSize() {
	int i_ht_size = 0;

	if(htSatTables != null)
      i_ht_size = htSatTables.size();

	return i_ht_size;
  }

}
