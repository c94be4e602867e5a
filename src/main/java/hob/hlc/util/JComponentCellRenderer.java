/*
 * Table cell renderer that returns the cell value itself, which has to be a JLabel, styled for the
 * row, instead of the inherited label. Colors are set in order: selection or normal colors, gray
 * for rows listed in inherited, blue for unselected rows in selRows, then the focus border and,
 * for editable cells, the focus colors.
 */
package hob.hlc.util;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class JComponentCellRenderer extends DefaultTableCellRenderer
{
   protected Vector inherited;    //rows shown in gray
   protected Vector selRows = new Vector();  //rows permanently selected

   JTextArea JTaTest = new JTextArea();

   public Component getTableCellRendererComponent(JTable table,
                                                  Object value,
                                                  boolean isSelected,
                                                  boolean hasFocus,
                                                  int row,
                                                  int column)
   {
      // A null value or one that is not a JComponent fails here, and the method returns null.
      try
      {
         ((JComponent)value).setOpaque(true);
      }
      catch (Exception e)
      {
         return null;
      }

      if (isSelected)
      {
         ((JComponent)value).setForeground(table.getSelectionForeground());
         ((JComponent)value).setBackground(table.getSelectionBackground());
         ((JLabel)value).setBorder(BorderFactory.createEmptyBorder());
      }
      else
      {
         // Both Vectors are searched with new Integer(row), so they must hold Integer row numbers,
         // which match by equals.
         if (inherited != null  &&
             inherited.contains(new Integer(row)))
         {
            ((JComponent)value).setForeground(new Color(140, 140, 140));
         }
         else
         {
            ((JComponent)value).setForeground(table.getForeground());
         }
         ((JComponent)value).setBackground(table.getBackground());
         ((JLabel)value).setBorder(BorderFactory.createEmptyBorder());
      }

      // This runs after the gray step, so an unselected row listed in both Vectors shows blue.
      if (selRows.contains(new Integer(row))  &&
          !isSelected)
      {
         ((JComponent)value).setForeground(Color.blue);
      }

      ((JLabel)value).setFont(table.getFont());

      if (hasFocus)
      {
         ((JLabel)value).setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
         if (table.isCellEditable(row, column))
         {
            ((JComponent)value).setForeground(UIManager.getColor("Table.focusCellForeground"));
            ((JComponent)value).setBackground(UIManager.getColor("Table.focusCellBackground"));
         }
      }

      return (JComponent)value;
   }
}
