package hob.hlc.utilc;

import hob.hlc.HlSet;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.util.Vector;

/**
 * Reading settings files of items through HlSet.
 */
public class HlSetUtil {

  /**
   * Reads the file str_file of the item str_id and returns it as PNode.
   * getfiles gives per name triples (id, dn, content); the entries of the item come before the
   * inherited ones.
   * @param in_method read method handed to getfiles
   * @param bo_first true: the first content found, false: the last one
   * @param bo_throw true: errors are thrown, false: errors give null
   * @return null when the file does not exist (or on error when not bo_throw)
   */
  public static PNode getAttribsAsPNode_stat(HlSet hlset, String str_id, String str_file, int in_method,
                                             boolean bo_first, boolean bo_throw) throws Exception {
    try {
      Vector[] dsr_got = hlset.getfiles(str_id, new String[] { str_file }, new int[] { in_method });
      if (dsr_got == null || dsr_got.length == 0 || dsr_got[0] == null)
        return null;
      byte[] byr_content = null;
      for (int k = 2; k < dsr_got[0].size(); k += 3) {
        byte[] byr_entry = (byte[])dsr_got[0].elementAt(k);
        if (byr_entry == null)
          continue;
        byr_content = byr_entry;
        if (bo_first)
          break;
      }
      if (byr_content == null)
        return null;
      return new PNode(byr_content);
    } catch (Exception ds_e) {
      Log.ds_log.m_log(null, 800, "Cannot read " + str_file + " of " + str_id, new Integer(2300), ds_e);
      if (bo_throw)
        throw ds_e;
      return null;
    }
  }
}
