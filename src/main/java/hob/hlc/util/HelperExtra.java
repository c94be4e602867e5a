package hob.hlc.util;

import hob.hlc.HlSet;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

/**
 * Static helpers for the per-user XML settings file and for sizing windows against the screen.
 */
public class HelperExtra
{
   /**
    * <I>handleInitData</I> reads or writes an user specific section from XML data file.<BR>
    *
    * @param  dsp_inpdata   parini: input xml file name, user name
    *                       and product name, and data record
    *                       or output extracted data record
    * @param  bop_write     boolean: specifies read or write access
    * @return               int:  number of data attributes or negative error code
    */
   public static int handleInitData(parini dsp_inpdata, boolean bop_write)
         throws Exception
   {
      if (dsp_inpdata == null)
      {
         Log.ds_log.m_log(null,
                          800, "input data invalid",
                          new Integer(37530001), null);
         throw new Exception("HelperExtra.handleInitData, error 37530001: input data invalid.");
      }

      String s_path = dsp_inpdata.s_path;
      if (s_path != null  &&  s_path.length() <= 0)
         s_path = null;
      if (s_path != null  &&  s_path.length() > 0  &&
          !s_path.endsWith(File.separator))
      {
         s_path = new String(dsp_inpdata.s_path + File.separator);
      }

      String s_finam = dsp_inpdata.s_filename;
      if (s_finam != null  &&  s_finam.length() <= 0)
         s_finam = null;

      if (s_path == null  &&
          s_finam == null)
      {
         Log.ds_log.m_log(null,
                          800, "input data for file access invalid.",
                          new Integer(37530002), null);
         throw new Exception("HelperExtra.handleInitData, error 37530002: input data for file access invalid.");
      }

      String s_prodname = dsp_inpdata.s_prodname;
      if (s_prodname != null  &&  s_prodname.length() > 0)
      {
         String s_user = null;
         dsp_inpdata.i_mn = 42;  //MainNode for user

         // The DN wins over the ID when both are set; the chosen text is matched against each user
         // node's "dnid" attribute, never its node name.
         if (dsp_inpdata.s_dn != null  &&  dsp_inpdata.s_dn.length() > 0)  //DN
            s_user = dsp_inpdata.s_dn;
         else if (dsp_inpdata.s_id != null  &&
                  dsp_inpdata.s_id.length() > 0)
         {
            s_user = dsp_inpdata.s_id;
         }

         if (s_user == null)
         {
            Log.ds_log.m_log(null,
                             800, "input data for user identification invalid.",
                             new Integer(37530004), null);
            throw new Exception("HelperExtra.handleInitData, warning 37530004: input data for user identification invalid.");
         }

         if (s_path == null)
            s_path = "";
         if (s_finam == null)
            s_finam = "";

         String s_path_fn = new String(s_path + s_finam);
         int i_cnt = 0;
         int i_retval = 0;

         boolean bo_locked = false;
         boolean bo_writenewfile = false;
         PNode pnd_xmlrootdata = null;

         byte[] aby_databuf;
         // Readers and writers both loop here until the file's "lock" attribute is false or the
         // retry limit is hit. A missing file ends the loop at once.
         do  //wait for data file access if locked
         {
            synchronized (s_path_fn.intern())  //one lock for all callers of the same file
            {
               aby_databuf = CHM.getLFile(s_path_fn, 0, -1);

               if (aby_databuf == null)  //dataset does not exist
               {
                  if (!bop_write)
                  {
                     Log.ds_log.m_log(null,
                                      800, "xml data file \"" + s_path_fn +
                                      "\" not available.",
                                      new Integer(37530005), null);
                     return -37530005;
                  }
                  else  //setup empty dataset to write
                  {
                     bo_writenewfile = true;
                     bo_locked = false;
                     break;
                  }
               }

               pnd_xmlrootdata = new PNode(aby_databuf);
               bo_locked = pnd_xmlrootdata.readBool("lock", false);

               // Only a writer sets the lock flag, and it saves the flag at once so other callers
               // see it. The flag is cleared only by the final save in the write branch. Readers
               // do not set it but still wait while it is set.
               if (!bo_locked  &&  bop_write)  //set lock flag at begin of write access
               {
                  pnd_xmlrootdata.writeBool("lock", true, false);

                  boolean bo_result = false;
                  aby_databuf = pnd_xmlrootdata.toByteArray();
                  if (aby_databuf != null)
                     bo_result = CHM.saveLFile(aby_databuf, s_path_fn, 0, -1);
                  if (bo_result == false)
                  {
                     Log.ds_log.m_log(null,
                                      800, "xml data file \"" + s_path_fn +
                                      "\" cannot be written.",
                                      new Integer(37530007), null);
                     throw new Exception("HelperExtra.handleInitData, error 37530007: xml data file cannot be written.");
                  }
               }
            }  //end synchronized

            if (bo_locked)
            {
               i_cnt++;
               // 653 retries with a 457 ms sleep each come to about 298 s before the lock is
               // treated as permanent.
               if (i_cnt > 653)  //ca. 5 minutes
               {
                  Log.ds_log.m_log(null,
                                   800, "endless lock flag is set for xml " +
                                   "data file \"" + s_path_fn + "\".",
                                   new Integer(37530008), null);
                  throw new Exception("HelperExtra.handleInitData, error 37530008: endless lock flag is set for xml data file.");
               }
               try
               {
                  Thread.sleep(457);
               }
               catch (Exception ee)
               {
               }
            }
         } while (bo_locked);

         if (!bop_write)  //read
         {
            if (pnd_xmlrootdata == null)
            {
               Log.ds_log.m_log(null,
                                800, "content of xml data file \"" + s_path_fn +
                                "\" not converted for reading.",
                                new Integer(37530009), null);
               throw new Exception("HelperExtra.handleInitData, error 37530009: content of xml data file not converted for reading.");
            }

            PNode pnd_namesubn = null;
            PNode pnd_dndata = null;
            String s_temp;
            String s_dnname = null;

            i_cnt = pnd_xmlrootdata.getNodeCount();
            if (i_cnt > 0)
            {
               for (Enumeration enum_usernd = pnd_xmlrootdata.enumNodes();
                    enum_usernd.hasMoreElements(); )
               {
                  s_temp = (String) enum_usernd.nextElement();

                  if (s_temp != null  &&  s_temp.length() > 0)
                  {
                     pnd_namesubn = pnd_xmlrootdata.getNode(s_temp);
                     s_dnname = pnd_namesubn.readString("dnid", "");

                     if (s_dnname != null  &&
                         s_dnname.length() > 0  &&
                         s_dnname.compareTo(s_user) == 0)  //DN exists
                     {
                        pnd_dndata = pnd_namesubn;
                        break;
                     }
                  }
               }
            }

            if (pnd_dndata == null)
            {
               Log.ds_log.m_log(null,
                                800, "user SubNode for user '" + s_user +
                                "' could not be found in xml data file" +
                                " \"" + s_path_fn + "\".",
                                new Integer(37530010), null);
               return -37530010;
            }

            PNode pnd_prodsubnode = pnd_dndata.getExistingChild(s_prodname);

            if (pnd_prodsubnode == null)
            {
               Log.ds_log.m_log(null,
                                800, "SubNode for product '" + s_prodname +
                                "' in SubNode of user '" + s_user +
                                "' could not be found in xml data file" +
                                " \"" + s_path_fn + "\".",
                                new Integer(37530011), null);
               return -37530011;
            }

            // The loop broke on the matching node, so pnd_namesubn is that user node here. i_mn is
            // taken from its node name.
            if (pnd_namesubn != null)
            {
               s_temp = pnd_namesubn.getName();
               dsp_inpdata.i_mn = HlSet.glUsHa32(s_temp.toCharArray());
            }
            else if (s_dnname != null)
               dsp_inpdata.i_mn = HlSet.glUsHa32(s_dnname.toCharArray());

            PNode pnd_dataparam = pnd_prodsubnode.getExistingChild("DATA");
            // The return value is the number of attributes in the product's DATA node, 0 without one.
            i_retval = (pnd_dataparam == null ? 0 : pnd_dataparam.getAttrCount());
            dsp_inpdata.pnd_data = pnd_dataparam;
         }
         else  //write
         {
            boolean bo_result = false;

            // A new file starts from an empty root named "HOB-INI-PARAMETER" with the XML flag
            // set, so there are no user nodes to search.
            if (bo_writenewfile  ||  pnd_xmlrootdata == null)
            {
               pnd_xmlrootdata = new PNode();
               pnd_xmlrootdata.bXML = true;
               pnd_xmlrootdata.setName("HOB-INI-PARAMETER");
               i_cnt = 0;
            }
            else
               i_cnt = pnd_xmlrootdata.getNodeCount();

            String s_temp;
            PNode pnd_namesubn;
            String s_dnname;
            PNode pnd_dndata = null;

            if (i_cnt > 0)
            {
               for (Enumeration enum_usernd = pnd_xmlrootdata.enumNodes();
                    enum_usernd.hasMoreElements(); )
               {
                  s_temp = (String) enum_usernd.nextElement();

                  if (s_temp != null  &&  s_temp.length() > 0)
                  {
                     pnd_namesubn = pnd_xmlrootdata.getNode(s_temp);
                     s_dnname = pnd_namesubn.readString("dnid", "");

                     if (s_dnname != null  &&  s_dnname.length() > 0  &&
                         s_dnname.compareTo(s_user) == 0)  //DN exists
                     {
                        pnd_dndata = pnd_namesubn;
                        break;
                     }
                  }
               }
            }

            if (pnd_dndata == null)  //DN does not exist: create new DN
            {
               pnd_dndata = new PNode();

               i_cnt = 0;
               PNode pnd_existingitem;

               // Node names come from getUniqueShortDN with increasing offsets. A name already
               // used by another user is skipped, and a node with an empty "dnid" is reused. After
               // 1234 taken names the method gives up with -37530014.
               do  //search for unused user SubNode name
               {
                  s_temp = getUniqueShortDN(s_user,
                                            i_cnt);
                  pnd_existingitem = pnd_xmlrootdata.getExistingChild(s_temp);

                  if (pnd_existingitem != null)
                  {
                     s_dnname =
                           pnd_existingitem.readString("dnid", "");
                     if (s_dnname == null  ||
                         s_dnname.length() <= 0)
                     {
                        pnd_dndata = pnd_existingitem;  //DN existing, but without content
                        break;
                     }
                  }

                  i_cnt++;
               } while (pnd_existingitem != null  &&
                        i_cnt < 1234);

               if (i_cnt >= 1234)
               {
                  Log.ds_log.m_log(null,
                                   800, "user SubNode for user '" + s_user +
                                   "' in SubNode for product '" + s_prodname +
                                   "' could not be created in xml data file" +
                                   " \"" + s_path_fn + "\".",
                                   new Integer(37530014), null);
                  pnd_xmlrootdata.writeBool("lock", false, false);  //remove lock flag
                  synchronized (s_path_fn.intern())
                  {
                     CHM.saveLFile(pnd_xmlrootdata.toByteArray(), s_path_fn, 0, -1);
                  }
                  return -37530014;
               }

               pnd_dndata.setName(s_temp);
               pnd_dndata.writeString("dnid", s_user, "");

               pnd_xmlrootdata.addNode(pnd_dndata);
            }

            PNode pnd_prodsubnode = pnd_dndata.getExistingChild(s_prodname);

            if (pnd_prodsubnode == null)
            {
               pnd_prodsubnode = new PNode();
               pnd_prodsubnode.setName(s_prodname);
               pnd_dndata.addNode(pnd_prodsubnode);
            }

            if (dsp_inpdata.s_proddesc != null)
            {
               pnd_prodsubnode.writeString("product description",
                                           dsp_inpdata.s_proddesc, "");
            }

            // The caller's record is renamed "DATA" before it is attached. Without a record, 0 is
            // returned.
            if (dsp_inpdata.pnd_data != null)
            {
               dsp_inpdata.pnd_data.setName("DATA");
               pnd_prodsubnode.addNode(dsp_inpdata.pnd_data);
               i_retval = dsp_inpdata.pnd_data.getAttrCount();
            }

            // The write time uses the yyyyMMddHHmmss format, for example 20240131235959.
            s_temp = getCurrTime();
            pnd_xmlrootdata.writeString("last_write_time", s_temp, "");
            // The whole tree is saved once here, so the lock flag is cleared in the same write as
            // the new data.
            pnd_xmlrootdata.writeBool("lock", false, false);  //remove lock flag

            bo_result = false;
            aby_databuf = pnd_xmlrootdata.toByteArray();
            if (aby_databuf != null)
               synchronized (s_path_fn.intern())  //no caller reads the file half written
               {
                  bo_result = CHM.saveLFile(aby_databuf, s_path_fn, 0, -1);
               }
            if (bo_result == false)
            {
               Log.ds_log.m_log(null,
                                800, "xml data file \"" + s_path_fn +
                                "\" cannot be written.",
                                new Integer(37530015), null);
               throw new Exception("HelperExtra.handleInitData, error 37530015: xml data file cannot be written.");
            }
         }  //end write

         return i_retval;
      }
      else
      {
         Log.ds_log.m_log(null,
                          800, "input data for product access invalid.",
                          new Integer(37530003), null);
         throw new Exception("HelperExtra.handleInitData, error 37530003: input data for product access invalid.");
      }
   }  //end method handleInitData

   /**
    * <I>getUniqueShortDN</I> generates locally (XML file only) unique name
    * (= short DN) from String text <BR>
    *
    *
    * @param   s_txt    String: text to generate short DN
    * @param   i_add    number to be added to computed short DN
    * @return           String: locally unique name, e.g. short DN
   */
   private static String getUniqueShortDN(String s_txt,
                                          int i_add)
   {
      int i_val = i_add;

      if (s_txt != null)
         i_val = (HlSet.glUsHa32(s_txt.toCharArray()) + i_add);

      return "DN" + Integer.toString(i_val);
   }  //end getUniqueShortDN


   private static String getCurrTime()
   {
      SimpleDateFormat cla_simpdatefmt = new SimpleDateFormat(
            "yyyyMMddHHmmss");
      return cla_simpdatefmt.format(new Date());
   }  //end getCurrTime


   /**
    * <I>limitWindowSizeParams</I> limits the preferred size of a dialog
    * or window to the current screen size minus one 16th <BR>
    *
    * @param ip_width   int: preferred width
    * @param ip_height  int: preferred height
    * @return           Dimension: limited Width and Height for dialog or window
    */
   public static Dimension limitWindowSizeParams(int ip_width,
                                                 int ip_height)
   {
      Toolkit tk = Toolkit.getDefaultToolkit();
      Dimension dim_scrsz;

      // Without a toolkit a 640 x 480 screen is assumed.
      if (tk != null)
         dim_scrsz = tk.getScreenSize();
      else
         dim_scrsz = new Dimension(640, 480);

      Dimension dim_return = new Dimension();

      int i_limited = ip_width;
      // Screens of 80 px width or less, or 60 px height or less, leave the requested size
      // unchanged.
      if (dim_scrsz.width >= 0  &&
          dim_scrsz.width > 80)
      {
         // Example: a 1920 px wide screen gives 1920 - (1920 >>> 4) = 1920 - 120 = 1800.
         int i_cmp = (dim_scrsz.width - (dim_scrsz.width >>> 4));
         if (ip_width > i_cmp)  //limit to screen width minus 6,25%
            i_limited = i_cmp;
      }
      dim_return.width = i_limited;

      i_limited = ip_height;
      if (dim_scrsz.height >= 0  &&
          dim_scrsz.height > 60)
      {
         int i_cmp = (dim_scrsz.height - (dim_scrsz.height >>> 4));
         if (ip_height > i_cmp)  //limit to screen height minus 6,25%
            i_limited = i_cmp;
      }
      dim_return.height = i_limited;

      return dim_return;
   }  //end limitWindowSizeParams

   /**
    * <I>getOptWindowSize</I> computes a maximal window size from the current
    * screen size and parent Frame size, weighted and limited to a value less
    * than the current screen size without modifying the original Frame <BR>
    *
    * @param frm_parent   parent Frame from which the size parameters are used
    * @param ip_width     int: offset preferred width value to compare with result
    * @param ip_height    int: offset preferred height value to compare with result
    * @param ip_weight    int: shift right number of bits (1 = halfen, 2 = quarter)
    * @param ip_mode      int: 0 = compute average, 1 = use only screen size,
    *                          2 = use only parent frame size
    * @return             Dimension: computed and limited width and height
    */
   public static Dimension getOptWindowSize(Frame frm_parent,
                                            int ip_width,
                                            int ip_height,
                                            int ip_weight,
                                            int ip_mode)
   {
      Toolkit tk = Toolkit.getDefaultToolkit();
      Dimension dim_scrsz;

      if (tk != null)
         dim_scrsz = tk.getScreenSize();
      else
         dim_scrsz = new Dimension(640, 480);

      Dimension dim_parent;

      if (frm_parent != null)
         dim_parent = frm_parent.getSize();
      else
         dim_parent = dim_scrsz;

      int i_fact;
      // Example with weight 2 and mode 0: i_fact is 2, so (1080 + 800 + 2 * 400) >>> 2 = 670 for
      // screen 1080, parent 800 and offset 400. In mode 2 the screen size is replaced by the
      // parent size, so the 6.25% limit below uses the parent too.
      if (ip_weight > 1)
      {
         i_fact = (1 << ip_weight) - 2;  //offset preferred value * weighting factor

         if (ip_mode == 1)               //compute with screen size only
            dim_parent = dim_scrsz;
         else if (ip_mode == 2)          //compute with parent frame size only
            dim_scrsz = dim_parent;
      }
      else if (ip_weight == 1)
      {
         // With weight 1 in mode 0, i_fact is 0 and the result is the average of screen and
         // parent. Modes 1 and 2 average one of them with the offset value.
         i_fact = 1;                     //offset preferred value + weighting factor

         if (ip_mode == 1)
            dim_parent = new Dimension(0, 0);
         else if (ip_mode == 2)
            dim_scrsz = new Dimension(0, 0);
         else
            i_fact = 0;
      }
      else  //weighting factor (ip_weight) negative or 0
      {
         i_fact = 0;
         ip_weight = 0;                  //offset preferred value (plus screen and parent size)

         if (ip_mode == 1)
            dim_parent = new Dimension(0, 0);
         else if (ip_mode == 2)
            dim_scrsz = new Dimension(0, 0);
         else
         {
            i_fact = 1;
            dim_parent = dim_scrsz = new Dimension(0, 0);  //only use offset preferred value (no screen or parent size)
         }
      }

      // i_hgt = (screen height + parent height + i_fact * ip_height) >>> ip_weight
      int i_lim = ip_height * i_fact;
      int i_hgt = (dim_scrsz.height + dim_parent.height + i_lim) >>> ip_weight;
      i_lim = (dim_scrsz.height - (dim_scrsz.height >>> 4));
      i_hgt = ((i_lim > 0  &&  i_hgt > i_lim) ? i_lim : i_hgt);  //limit to screen height minus 6,25%

      i_lim = ip_width * i_fact;
      int i_wdt = (dim_scrsz.width + dim_parent.width + i_lim) >>> ip_weight;
      i_lim = (dim_scrsz.width - (dim_scrsz.width >>> 4));
      i_wdt = ((i_lim > 0  &&  i_wdt > i_lim) ? i_lim : i_wdt);  //limit to screen width minus 6,25%

      return new Dimension(i_wdt, i_hgt);
   }  //end getOptWindowSize

}  //end class HelperExtra
