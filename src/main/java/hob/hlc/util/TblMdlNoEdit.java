package hob.hlc.util;

import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

/**
* A table model that is the same as javax.swing.table.DefaultTableModel
* but whose cells cannot be edited.
*/


public class TblMdlNoEdit
    extends DefaultTableModel
{



/**
*  Prevent editing of the table
*/
    public boolean isCellEditable(int row, int col)
    {
        return false;
    }



/**
* Replaces the table data and reports the rows as added.
* @param vData  new data to display
*/
    public void setDataVector(Vector vData)
    {
        // Replaces the inherited row vector in place and keeps the column identifiers. The event
        // covers rows 0 to getRowCount() - 1, which is -1 for an empty vector.
        dataVector = vData;
        newRowsAdded(new TableModelEvent(this, 0, getRowCount() - 1,
                                         TableModelEvent.ALL_COLUMNS,
                                         TableModelEvent.INSERT));
    }

/**
*  Get column class
@param c  column index
*/
    public Class getColumnClass(int c)
    {
        // Takes the class from row 0, so the model needs at least one row with a non-null value in
        // that column.
        return getValueAt(0, c).getClass();
    }

}//end class TblMdlNoEdit
