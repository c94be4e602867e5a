/*
 * Holds a PNode together with a name, a type and an ID, all given at construction. The strings are
 * public fields that also have getters; the node field is package-visible and can be replaced
 * through setPNdUO.
 */
package hob.hlc.util;

import hob.tools.PNode;

public class Item
{
   PNode pNdUO;
   public String szName;
   public String szType;
   public String szID;

   public Item(PNode pNdUO, String szName, String szType, String szID)
   {
      this.pNdUO = pNdUO;
      this.szName = szName;
      this.szType = szType;
      this.szID = szID;
   }
   public PNode getPNdUO()
   {
      return pNdUO;
   }

   public String getName()
   {
      return szName;
   }

   public String getType()
   {
      return szType;
   }

   public String getID()
   {
      return szID;
   }

   public void setPNdUO(PNode pn)
   {
      pNdUO = pn;
   }
}
