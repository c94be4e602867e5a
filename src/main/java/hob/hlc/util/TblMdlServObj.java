package hob.hlc.util;

import javax.swing.table.AbstractTableModel;

/**
* Base table model for service object tables
*/

public class TblMdlServObj extends AbstractTableModel {
    /**
     * m_set_col_names() and setupData() must run before the table uses the model. Until then these
     * arrays are null.
     */
    String[] columnNames;
    Object[][] data;
    int[] piIdxColsEditable; //which cols are editable


/**
*  Add column headers
*  @param   psColumnNames   Headers
*/
    public void m_set_col_names(String[] psColumnNames)
    {
        columnNames = psColumnNames;
    }



/**
*  Load data
*  @param   poData   table data
*/
    public void setupData(Object[][] poData)
    {
        data = poData;
    }


/**
*  Set the cols which are editable
*  @param  piIdxColsEdit  Col indexes editable
*/
    public void m_set_cols_editable(int[] piIdxColsEdit) {
        piIdxColsEditable = piIdxColsEdit;
    }

/**
*  Check if col is editable
*  @param  row   row index
*  @param  col   column index
*/
    public boolean isCellEditable(int row, int col) {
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
*  Get number of columns
*/
    public int getColumnCount() {
        return columnNames.length;
    }



/**
*  Get number of rows
*/
    public int getRowCount() {
        return data.length;
    }



/**
*  Get the name of a column
*  @param col   column index
*/
    public String getColumnName(int col) {
        return columnNames[col];
    }



/**
*  Get the data of a cell
*  @param row   row index
*  @param col   column index
*/
    public Object getValueAt(int row, int col) {
        return data[row][col];
    }



/**
*  Get the class of a column
*  @param c  = column index
*/
    public Class<? extends Object> getColumnClass(int c) {
        // Takes the class from row 0, so the table needs at least one row and a non-null value in
        // that cell.
        return getValueAt(0, c).getClass();
    }



/**
*  Store value
*  @param value   new cell value
*  @param row   row index
*  @param col   column index
*/
    public void setValueAt(Object value, int row, int col) {
//store value
        data[row][col] = value;
        fireTableCellUpdated(row, col);
    }


/**
* swap the selected row with the row above it
*/ 
    public boolean m_one_row_up(int iSelRow) {
       // Row 0 has no row above it, and negative indexes are rejected; both return false without
       // changing anything.
       if (iSelRow <= 0) return false;

       // Only columns 0 to 2 are swapped. Any further columns stay put, and the table must have at
       // least three columns.
       Object oUp0 = getValueAt(iSelRow, 0);
       Object oUp1 = getValueAt(iSelRow, 1);
       Object oUp2 = getValueAt(iSelRow, 2);

       Object oDown0 = getValueAt(iSelRow - 1, 0);
       Object oDown1 = getValueAt(iSelRow - 1, 1);
       Object oDown2 = getValueAt(iSelRow - 1, 2);

       // Each setValueAt() fires its own cell update, so one swap sends six events.
       setValueAt(oUp0, iSelRow - 1, 0);
       setValueAt(oUp1, iSelRow - 1, 1);
       setValueAt(oUp2, iSelRow - 1, 2);

       setValueAt(oDown0, iSelRow, 0);
       setValueAt(oDown1, iSelRow, 1);
       setValueAt(oDown2, iSelRow, 2);

       return true;
     }

/**
* swap the selected row with the row below it
*/ 
    public boolean m_one_row_down(int iSelRow) {
       if (iSelRow < 0) return false;
       // The last row has no row below it. Like a negative index, it returns false and leaves the
       // data unchanged.
       if (iSelRow == getRowCount() -1) return false;

       Object oDown0 = getValueAt(iSelRow, 0);
       Object oDown1 = getValueAt(iSelRow, 1);
       Object oDown2 = getValueAt(iSelRow, 2);

       Object oUp0 = getValueAt(iSelRow + 1, 0);
       Object oUp1 = getValueAt(iSelRow + 1, 1);
       Object oUp2 = getValueAt(iSelRow + 1, 2);

       setValueAt(oUp0, iSelRow, 0);
       setValueAt(oUp1, iSelRow, 1);
       setValueAt(oUp2, iSelRow, 2);

       setValueAt(oDown0, iSelRow +1, 0);
       setValueAt(oDown1, iSelRow +1, 1);
       setValueAt(oDown2, iSelRow +1, 2);

       return true;
     }


}
