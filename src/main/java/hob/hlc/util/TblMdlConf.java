package hob.hlc.util;

import hob.hlc.log.JDCnfLogfile;

import javax.swing.table.AbstractTableModel;

/**
* A table model that is used for the notification config editor.
*/

public class TblMdlConf extends AbstractTableModel {
    /**
     * setupData() must be called before the table uses the model. The count and value methods
     * dereference these arrays directly.
     */
    String[] columnNames;
    Object[][] data;
    int[] piIdxColsEditable; //which cols are editable
    JDCnfLogfile claJDCnfLogfile; //config window

  /**
  * Constructor
  */
    public TblMdlConf(){}


  /**
  * Constructor
  *  @param jdClaJDCnfLogfile   config window (for notification email)
  *  or null. Used for enabling/disabling the email page.
  */
    public TblMdlConf(JDCnfLogfile jdClaJDCnfLogfile) {
        claJDCnfLogfile = jdClaJDCnfLogfile;
    }

/**
*  Initialize the table data
*  @param  poData         load data
*  @param  psColumnNames  column headers
*/
    public void setupData(Object[][] poData, String[] psColumnNames) {
        data = poData;
        columnNames = psColumnNames;
    }



/**
*  Set the cols which are editable
*  @param  piIdxColsEdit  Col indexes editable
*/
    public void setEditableCols(int[] piIdxColsEdit) {
        piIdxColsEditable = piIdxColsEdit;
    }



/**
*  Check if col is editable
*  @param  row   row index
*  @param  col   column index
*/
    public boolean isCellEditable(int row, int col) {
        // A null or empty list makes every cell read-only.
        if (piIdxColsEditable != null && piIdxColsEditable.length > 0) {
            int numColsEdit = piIdxColsEditable.length;
            for (int i = 0; i < numColsEdit; i++) {
                if (col == piIdxColsEditable[i])
                    return true;
            }
        }
        return false;
    }


  /**
  * Get number of columns
  */
    public int getColumnCount() {
        return columnNames.length;
    }


  /**
  * Get number of rows
  */
    public int getRowCount() {
        return data.length;
    }


  /**
  * Get the name of a column
  *  @param col   column index
  */
    public String getColumnName(int col) {
        return columnNames[col];
    }


  /**
  * Get the data of a cell
  *  @param row   row index
  *  @param col   column index
  */
    public Object getValueAt(int row, int col) {
        return data[row][col];
    }


  /**
  * Get the class of a column
  *  @param c   column index
  */
    public Class getColumnClass(int c) {
        // Takes the class from row 0, so there must be at least one row and that cell must be
        // non-null.
        return getValueAt(0, c).getClass();
    }


  /**
  * Store changed data from the table in the data array
  *  @param value  value to store
  *  @param row    row index
  *  @param col    column index
  */
    public void setValueAt(Object value, int row, int col) {
// store value
        data[row][col] = value;
        fireTableCellUpdated(row, col);

        // Column 2 holds Boolean activation flags. The email page stays enabled while at least one
        // row has its flag set.
        if (col == 2) {
            //test if still one level activated
            if (!(Boolean) value) {
                int iRowCount = getRowCount();
                boolean bActivated = false;
                // Stops at the first true. If every row is false, bActivated stays false and the
                // email page is disabled.
                for (int i = 0; i < iRowCount; i++) {
                    bActivated = (Boolean) getValueAt(i, 2);
                    if (bActivated)
                        break;
                }
                if (claJDCnfLogfile !=null)
                claJDCnfLogfile.setEnabledEmail(bActivated);
                return;
            }
            //enable
            if (claJDCnfLogfile !=null)
            claJDCnfLogfile.setEnabledEmail(true);
        }
    }

/**
* return activated level as bitmap
*/
    public int getActivatedItems(int iCol) {
        // Bit i is set when row i is true in iCol; for example, rows 0 and 2 give 0b101 = 5. Java
        // uses only the low five bits of the shift count, so only rows 0 to 31 get distinct bits.
        int iRet = 0;
        int iLen = getRowCount();

        for (int i = 0; i < iLen; i++) {
            if ((Boolean) getValueAt(i, iCol))
                iRet |= (1 << i);
        }
        return iRet;
    }




}
