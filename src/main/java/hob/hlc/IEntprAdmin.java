package hob.hlc;

import hob.hlc.objects.DnFilters;
import hob.hlc.util.PATrNd;
import hob.tools.PNode;

import java.awt.Frame;

import javax.swing.tree.TreePath;

/**
 * What the administration program offers to the dialogs it opens (e.g. the browse dialog).
 */
public interface IEntprAdmin {

  /** the context that is filled in before relative paths, null if none */
  String szFillUpContext();

  /** the DN this administrator is responsible for, null if any */
  String szAdminFor();

  /** the DN filters of the administrator */
  DnFilters m_read_dnfilters() throws Exception;

  /** the connect data of the database connection, null when not connected */
  PNode pNdConnect();

  /**
   * text of the type (e.g. "User") of type letter ch_type
   * @return null when the type is unknown
   */
  String getTypeLabel(Frame parent, int in_mode, char ch_type);

  /** reports an internal error to the user */
  void internalError(int in_code, String str_text);

  /**
   * context (DN) of the tree node
   * @param in_mode 1: the full path
   * @param bo_with_node true: the node itself is part of the context
   * @param bo_escaped true: separators in names are escaped
   * @return null when the node has no context
   */
  String getCoTxtPATr(PATrNd paTr, TreePath tPa, int in_mode, boolean bo_with_node, boolean bo_escaped);

  /**
   * the content (children) of the node with this context
   * @param bo_xml true: the XML form
   */
  PNode getNodeContent(String str_context, boolean bo_xml);
}
