package hob.hlc;

import hob.tools.PNode;

import java.awt.Frame;
import java.util.Hashtable;

/**
 * A satellite: a configuration or viewing module that the administration program loads by name
 * and calls for the selected item.
 */
public interface Sat {

  /**
   * Runs the satellite for the item.
   * @param parent frame of the administration program
   * @param str_id id of the selected item
   * @param ch_type type of the selected item
   * @param hlset access to the settings database
   * @param pn_transfer data handed over by the administration program, may be null
   * @param params further parameters, may be null
   * @return > 0 when done, < 0 on error
   */
  int cfg(Frame parent, String str_id, Character ch_type, HlSet hlset, PNode pn_transfer, Hashtable params);
}
