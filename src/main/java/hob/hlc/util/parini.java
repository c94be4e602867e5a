/*
 * Plain holder of public string fields, one int and a PNode, with no methods.
 */
package hob.hlc.util;

import hob.tools.PNode;

public final class parini
{
	public  String  s_path;
	public  String  s_filename;
	public  String  s_prodname;
	public  String  s_proddesc;
	public String   s_id;
	public  String  s_dn;
	public int 	  i_mn;
	public PNode    pnd_data;
}
