/*
 * Adapts a PNode tree to Swing's TreeNode interface, building a new TNode wrapper around a PNode
 * on every call. Children are names from pn.enumNodes(), looked up with pn.getNode, so child
 * indices follow that enumeration's order.
 */
package hob.hlc.util;

import hob.tools.PNode;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
* Implementation of javax.swing.tree.TreeNode wrapping a PNode.
* @see javax.swing.tree.TreeNode
*/

public class TNode 
	implements TreeNode
{
	public PNode pn;

	public TNode(PNode n)
	{
		pn = n;
	}

	/**
	 * Children come out in enumNodes() order, the order getChildAt counts them in.
	 */
	public Enumeration<TNode> children()
	{
		Vector<TNode> v = new Vector<TNode>();
		Enumeration e = pn.enumNodes();
		while(e.hasMoreElements())
		{
			PNode n = pn.getNode((String)e.nextElement());
			v.add(new TNode(n));
		}
		return v.elements();
	}

	public boolean getAllowsChildren()
	{
		return false;
	}

	public TreeNode getChildAt(int childIndex)
	{
		Enumeration e = pn.enumNodes();
		PNode n = null;
		// Runs childIndex+1 times, so index 2 reads three names and keeps the third; childIndex
		// must be below getChildCount().
		for(int i=-1; i<childIndex; i++)
		{
			String name = (String)e.nextElement();
			n = pn.getNode(name);
		}
		return new TNode(n);
	}

	public int getChildCount()
	{
		return pn.getNodeCount();
	}

	public int getIndex(TreeNode node)
	{
		Enumeration e = pn.enumNodes();
		boolean found = false;
		int pos=0;
		while(!found && e.hasMoreElements())
		{
			PNode n = pn.getNode((String)e.nextElement());
			TNode t = new TNode(n);
			// Compares wrapped PNode references because wrappers are rebuilt on each call; a
			// non-TNode argument never matches and yields -1.
			if(node instanceof TNode && t.pn == ((TNode)node).pn)
				found = true;
			else
				pos++;
		}
		if(found)
			return pos;
		else
			return -1;
	}

	public TreeNode getParent()
	{
		return pn.getParent() == null ? null : new TNode(pn.getParent());
	}

	public boolean isLeaf()
	{
		int numNodes = pn.getNodeCount();
		if(numNodes == 0)
			return true;
		else
			return false;
	}
	
	public String toString()
	{
		return pn.getName();
	}
}
