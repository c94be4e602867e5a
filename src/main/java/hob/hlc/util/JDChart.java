package hob.hlc.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * JDChart ist ein Graph-Element zum Anzeigen von Tabellendaten.
 * <PRE>
 *
 *   &lt;b&gt;Folgende Funktionen werden unterstützt:&lt;/b&gt;
 *      * Werte in 2D-Darstellung als Kurve, Balken, Punkte dargestellt
 *        oder als Kuchendiagramm oder gestapeltes Flächendiagramm
 *      * Alle Daten werden dem Graphen über ein TableModel zugestellt,
 *        die erste Spalte enthält die X-Werte
 *      * Reihen (Graphen) können über die Legende ausgeblendet werden
 *
 * </PRE>
 *
 * @see JSDataElem
 */
public class JDChart extends JPanel implements ItemListener, Comparator<Object>, TableModelListener
{
   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the java.text.MessageFormat pattern of the X axis labels,
    *  e.g. <tt>{0,number,###,##0.00}</tt>.<br>
    *  The pattern is recalculated while the X increment is calculated automatically.
    */
	public static final int X_FORMAT = 1;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the java.text.MessageFormat pattern of the Y axis labels,
    *  e.g. <tt>{0,number,###,##0.00}</tt>.<br>
    *  The pattern is recalculated while the Y increment is calculated automatically.
    */
  public static final int Y_FORMAT = 2;

   /** Contant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the mimimum X value. The value must be a Double.
    *  Automatic calculation is switched off if the value is set. <br>
    *  Setting this property to {@link #AUTO_CALCULATE_MIN} switches
    *  on the minimum calculation.
    */
  public static final int X_MIN = 3;

   /** Contant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the mimimum Y value. The value must be a Double.
    *  Automatic calculation is switched off if the value is set. <br>
    *  Setting this property to {@link #AUTO_CALCULATE_MIN} switches
    *  on the minimum calculation.
    */
  public static final int Y_MIN = 4;

   /** Contant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the maximum X value. The value must be a Double.
    *  Automatic calculation is switched off if the value is set. <br>
    *  Setting this property to {@link #AUTO_CALCULATE_MAX} switches
    *  on the maximum calculation.
    */
  public static final int X_MAX = 5;

   /** Contant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the maximum Y value. The value must be a Double.
    *  Automatic calculation is switched off if the value is set. <br>
    *  Setting this property to {@link #AUTO_CALCULATE_MAX} switches
    *  on the maximum calculation.
    */
  public static final int Y_MAX = 6;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the increment between two grid lines of the X axis.<br>
    *  Setting this property to 0.0 switches on the automatic calculation.<br>
    *  The value must be a Double.
    */
  public static final int X_PREC = 7;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the increment between two grid lines of the Y axis.<br>
    *  Setting this property to 0.0 switches on the automatic calculation.<br>
    *  The value must be a Double.
    */
  public static final int Y_PREC = 8;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines whether the title will be shown.<br>
    *  <br>
    *  The value of this parameter must be Boolean
    */
  public static final int SHOW_TITLE = 9;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Specifies whether Grid lines will be shown.<br>
    *  <br>
    *  The value must be a Boolean.
    */
  public static final int SHOW_GRID = 10;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Specifies whether the legend should be shown.<br>
    *  The value must be a Boolean.
    */
  public static final int SHOW_LEGEND = 11;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines how many pixel a X-Value to show, defaults to 1.<br>
    *  0 or smaller causes the value 1 to be taken.
    */
  public static final int X_GAP_MIN = 12;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the graph style (Integer).
    *  It can be set to :
    *  <ul>
    *  <li> 0 to create a line with points
    *  <li> 1 to create a bar graph
    *  <li> 2 to create a point graph
    *  <li> 3 to create a step line
    *  <li> 4 to create a pie graph
    *  <li> 5 to create a stacked area graph
    *  </ul>
    */
  public static final int GRAPH_STYLE = 13;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the content of the graph title.<br>
    *  If a JLabel is passed the title is replaced.
    */
  public static final int TITLE = 14;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the border title of the legend.<br>
    *  If a TitledBorder is passed the border is replaced.
    */
  public static final int LEGEND = 15;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the vertical alignment of the Legend (Integer).
    *  Supported values are
    *  <ul>
    *  <li>1 for top
    *  <li>3 for bottom
    *  <li>any other value for center
    *  </ul>
    *  Default is center.
    */
  public static final int LEGEND_ALIGN = 21;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the x axis label.<br>
    *  If a JLabel is passed the label is replaced,
    *  a String replaces the text. It is shown at the bottom of the axis.
    */
  public static final int X_AXIS_LABEL = 17;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the y axis label.<br>
    *  If a RotatingLabel is passed the label is replaced,
    *  a String replaces the text. It is shown at the left of the axis.
    */
  public static final int Y_AXIS_LABEL = 18;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the minimum x Increment.<br>
    */
  public static final int X_PRECMIN = 19;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines the minimum y Increment.<br>
    */
  public static final int Y_PRECMIN = 20;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines whether a tick on the X axis should be drawing for each X value.<br>
    */
  public static final int SHOW_X_TICK = 22;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines whether the graph may resize itself according to the data elements.<br>
    *  Only meaningful for the bar style or one of the line styles.<br>
    */
  public static final int SELF_RESIZE = 23;

   /** Constant for setting a property value of
    *  {@link JDChart#setProperty}. <br>
    *  Defines whether ALL values should be drawn.<br>
    *  If not, only the highest value per {@link #X_GAP_MIN} pixels is drawn.
    *  It is only meaningful if the current graph style is a line style.
    */
  public static final int SHOW_ALL_VALUES = 24;

   /**
    * Constant for auto calculation of the min. x or y value.<br>
    * It is a Double.NEGATIVE_INFINITY.
    */
  public static final Double AUTO_CALCULATE_MIN = new Double ( Double.NEGATIVE_INFINITY );

   /**
    * Constant for auto calculation of the max. x or y value.<br>
    * It is a Double.POSITIVE_INFINITY.
    */
  public static final Double AUTO_CALCULATE_MAX = new Double ( Double.POSITIVE_INFINITY );

   /**
    * Default color of axes and labels.
    */
   public static final Color cDefault = Color.black;

   /** Komponenten-Model(Tabellen-Model) */
   protected TableModel model;

   /** Art des Graphen (siehe {@link #GRAPH_STYLE}). */
   protected int graphStyle;

   /** Titel anzeigen. */
   protected boolean showTitle = false;

   /** Legende anzeigen. */
   protected boolean showLegend = true;

   /** Erzeugen eines Grid im Graphen um Exaktere Ablesbarkeit zu erreichen. */
   protected boolean showGrid = true;

   /** Abstände des Zeichenbereichs zum Rand der Komponente. */
   protected Insets graphBorder;

   /** Stellt den Grad der Genauigkeit und nimmt den aktuell berechneten Wert auf. */
   protected double dPrecX;

   /** Stellt den Grad der Genauigkeit und nimmt den aktuell berechneten Wert auf. */
   protected double dPrecY;

   /** Minimale Schrittweite der X-Achse. */
   protected double dPrecXMin;

   /** Minimale Schrittweite der Y-Achse. */
   protected double dPrecYMin;

   /** Automatische Berechnung der X-Schrittweite. */
   protected boolean bAutoCalcPrecX = true;

   /** Automatische Berechnung der Y-Schrittweite. */
   protected boolean bAutoCalcPrecY = true;

   /** Automatische Berechnung des X-Minimums. */
   protected boolean bAutoCalcMinX = true;

   /** Automatische Berechnung des Y-Minimums. */
   protected boolean bAutoCalcMinY = false;

   /** Automatische Berechnung des X-Maximums. */
   protected boolean bAutoCalcMaxX = true;

   /** Automatische Berechnung des Y-Maximums. */
   protected boolean bAutoCalcMaxY = true;

   /** MessageFormat pattern for the xaxis labels. */
   protected String sFmtXAxis = null;

   /** MessageFormat pattern for the yaxis labels. */
   protected String sFmtYAxis = null;

   /** Minimaler Pixelabstand je X-Wert. */
   protected int iXGAP_MIN = 1;

   /** Überschrift des Graphen. Anzeige des Titels in der Graphenmitte. */
   protected JLabel jlTitle;

   /** Beschriftung der X-Achse. */
   protected JLabel jlXTitle = new JLabel("X-Axis", JLabel.RIGHT);

   /** Beschriftung der Y-Achse. */
   protected RotatingLabel jlYTitle = new RotatingLabel("Y-Axis", 
         JLabel.RIGHT,
         -Math.PI / 2);

   /** Panel, welches die Legendentexte aufnimmt. */
   protected JLayeredPane jlpLegend;

   /** Feld der CheckBoxen, die auf dem Panel Legend dargestellt werden. */
   protected JCheckBox[] jcbGraph = null;

   /** Auf aktuelle Werte bezogene X-Minimum-Wert. */
   protected double xAxisMin;

   /** Auf aktuelle Werte bezogene Y-Minimum-Wert. */
   protected double yAxisMin;

   /** Auf aktuelle Werte bezogene X-Maximum-Wert. */
   protected double xAxisMax;

   /** Auf aktuelle Werte bezogene Y-Maximum-Wert. */
   protected double yAxisMax;

   /** Pixelabstand der vertikalen Gitterlinien. */
   protected double gridIncrementH;

   /** Pixelabstand der horizontalen Gitterlinien. */
   protected double gridIncrementV;

   /** Pixel height of the axis label text. */
   protected int ixLabelH;

   /** Anzahl der Graphen. */
   protected int iGraphCount = 0;

   /** Anzahl der Graphenelemente. */
   protected int iGraphVals;

   /** Feld der Graphen Indizes (zuordnung von Anzeigeposition zu korrektem Graph). */
   protected int[] iGraphIndexes = null;

   /** Feld der Index der Graphenelemente (zur Sortierung nach X-Wert). */
   protected int[] iSortIndexes = null;

   /** Feld der Graphenfarben. */
   protected Color[] cGraphs = null;

   /** Tick color of the x axis. */
   protected Color cTick;

   /** Pixelbreite der X-Achse. */
   protected int ixAxisPix;

   /** Pixelhöhe der Y-Achse. */
   protected int iyAxisPix;

   /** Draw a tick on the xaxis for each x value?. */
   protected boolean bShowXValTick = false;

   /** Shall the graph itself resize to display the data elements?. */
   protected boolean bSelfResize = false;

   /** Draw every value of a line or only the ones for the pixels in the axis?. */
   protected boolean bShowAllValues = true;

   /** Minimaler Index aller Elemente (sortiert). */
   protected int iMinIndex;

   /** Maximaler Index aller Elemente (sortiert). */
   protected int iMaxIndex;

   /** X-Koordinate des Komponenten-Blockes. */
   protected int im_x;

   /** Y-Koordinate des Komponenten-Blockes. */
   protected int im_y;

   /** Weite des Komponenten-Blockes. */
   protected int im_width;

   /** Höhe des Komponenten-Blockes. */
   protected int im_height;

   /** Vertical alignment of the legend, see {@link #LEGEND_ALIGN} for valid values. */
   protected int iLEGEND_VALIGN = 0;

   /**
    * Creates a new JDChart with an empty model. The legend is shown on the right side
    * of the graph.
    */
   public JDChart()
   {
      super();

      // With no layout manager, every child is placed by setBounds.
      setLayout( null );
      im_width = 380;
      im_height = 280;
      setPreferredSize ( new Dimension ( im_width,im_height ) );

      setDoubleBuffered(false);
      this.model = new DefaultTableModel();
      // The chart follows changes of the default model too, as setModel does for a model given.
      this.model.addTableModelListener ( this );
      this.graphStyle = 0;
      this.graphBorder = new Insets ( 10,5,5,10 );
      this.bAutoCalcPrecX = this.bAutoCalcPrecY = true;
      this.xAxisMin = 0;
      // The maximum stays infinite until the first calculation from the model.
      this.xAxisMax = Double.POSITIVE_INFINITY;
      this.yAxisMin = 0.0;
      this.yAxisMax = Double.POSITIVE_INFINITY;
      this.dPrecXMin = this.dPrecYMin = 0.0;

      // Der Titel wird zentriert oberhalb des Graphen dargestellt.
      this.jlTitle = new JLabel ( "",JLabel.CENTER );
      jlTitle.setFont ( jlTitle.getFont().deriveFont ( getFont().getSize()*1.5f ) );
      jlTitle.setForeground ( cDefault );
      jlTitle.setBounds ( 0,0,0,0 );
      add ( jlTitle );

      jlpLegend = new JLayeredPane();
      jlpLegend.setVisible ( showGrid );
      jlpLegend.setLayout ( new GridLayout ( 0,2 ) );
      jlpLegend.setBorder ( new TitledBorder ( "Legend" ) );
      add ( jlpLegend );

      jlXTitle.setForeground ( cDefault );
      add ( jlXTitle );

      jlYTitle.setForeground ( cDefault );
      add ( jlYTitle );

      cTick = JSDataElem.graphColors.elementAt ( 27 % JSDataElem.graphColors.size() );
   }

   public void addNotify()
   {
      super.addNotify();
      // The layout reads font metrics through getGraphics, which needs a displayable component.
      // That is why the rebuild runs after super.addNotify.
      tableChanged ( null );
   }

   /**
    * Sets the bounds and lays out title, axis labels and legend.
    *
    * @see    java.awt.Component#setBounds
    */
   public void setBounds ( int x,int y,int width,int height )
   {
      // The bounds reach the superclass only when they change. The layout below runs on every
      // call.
      if ( x != im_x || y != im_y || width != im_width || height != im_height )
      {
         im_x = x;
         im_y = y;
         im_width = width;
         im_height = height;
         super.setBounds ( x,y,width,height );
      }
      calcBounds();

      int iGraphW = width - graphBorder.left - graphBorder.right;
      int iGraphH = height - graphBorder.top - graphBorder.bottom;
      jlTitle.setBounds ( 0,0,width,jlTitle.getPreferredSize().height );
      jlpLegend.setSize ( jlpLegend.getPreferredSize().width,jlpLegend.getPreferredSize().height );
      // The X title sits below the row of X labels.
      jlXTitle.setBounds ( graphBorder.left,iGraphH+graphBorder.top+ixLabelH,iGraphW,jlXTitle.getPreferredSize().height );
      jlYTitle.setBounds ( 5,graphBorder.top,jlYTitle.getPreferredSize().width,jlYTitle.getPreferredSize().height );

      // Legend on right side?
      if ( showLegend && jcbGraph.length > 0 )
      {
         // 1 aligns the legend with the graph top, 3 with its bottom, and any other value centres
         // it.
         int iLegendY =
                  iLEGEND_VALIGN == 1? graphBorder.top:
                  iLEGEND_VALIGN == 3?
                  height - graphBorder.bottom - jlpLegend.getHeight(): height/2 - jlpLegend.getHeight()/2;
         jlpLegend.setLocation ( iGraphW + graphBorder.left + 5,iLegendY );
      }
      else jlpLegend.setLocation ( -getWidth(),-getHeight() );
   }

   /**
    * This method returns the model of this graph.<br>
    *
    * @see    TableModel
    * @see    JDChart#setModel
    */
   public TableModel getModel()
   {
      return model;
   }

   /**
    * This method sets the model of the graph.
    * An IllegalArgumentException is thrown if the model is null.
    *
    * @param   newModel  Model which should be transferred of the graph
    *
    * @see TableModel
    */
   public void setModel ( TableModel newModel )
   {
      TableModel oldModel = model;

      if ( newModel == null )
      {
         throw new IllegalArgumentException ( "Cannot set a null TableModel" );
      }
      // Listeners move only when the model changes. The legend and sort are rebuilt in every case.
      if ( newModel != oldModel )
      {
         if ( oldModel != null )
         {
            oldModel.removeTableModelListener ( this );
         }
         newModel.addTableModelListener ( this );
         this.iGraphVals = 0;
         this.iGraphCount = 0;
         this.model = newModel;
      }
      tableChanged ( null );
   }

   /**
    * Rebuilds the legend from the columns of the model, sorts the rows by their
    * X value and recalculates and repaints the graph.
    */
   public void tableChanged ( final TableModelEvent e )
   {
      Vector<JCheckBox> vCBox = new Vector<JCheckBox>();
      JCheckBox[] jcbOld = jcbGraph;
      Color[] cGraphsOld = cGraphs;

      // The legend is hidden while its check boxes are replaced.
      jlpLegend.setVisible ( false );
      jlpLegend.removeAll();
      iGraphVals = model.getRowCount();
      iGraphCount=0;
      iGraphIndexes = new int [ model.getColumnCount() ];
      cGraphs = new Color [ iGraphIndexes.length ];

      // Das Legendenpanel wird auf 1 gesetzt, d.h. es dient als normale Spalte.
      java.awt.GridLayout glLegend = ( GridLayout ) jlpLegend.getLayout();
      // The legend lists one check box per row.
      glLegend.setColumns ( 1 );

      // Damit in der CheckBox kein Rand ist, wird für die CheckBox mit getBackground()
      // ein Rahmen gemalt. Als Schrift wird die Schrift der Komponente in Größe 10 gewählt.
      Border b = BorderFactory.createMatteBorder ( 1,1,1,1,getBackground() );
      Font f = new Font ( getFont().getName(),java.awt.Font.PLAIN,10 );

      for ( int i = 1; i < iGraphIndexes.length; i ++ )
      {
         // Jede Spalte ausser der ersten (X-Werte) ist ein Graph.
         iGraphIndexes [ iGraphCount + 1 ] = i;
         JCheckBox jcbAkt = new JCheckBox ( model.getColumnName ( i ) );
         jcbAkt.setFont ( f );
         jcbAkt.setBorder ( b );

         // Check state and colour are carried over by position. A rebuilt model with the same
         // column order keeps hidden series hidden; extra columns start checked.
         if ( jcbOld != null && iGraphCount < jcbOld.length )
         {
            jcbAkt.setSelected ( jcbOld[iGraphCount].isSelected() );
         }
         else jcbAkt.setSelected ( true );

         if ( cGraphsOld != null && iGraphCount < cGraphsOld.length )
         {
            cGraphs[iGraphCount] = cGraphsOld[iGraphCount];
         }
         else cGraphs[iGraphCount] =
                  JSDataElem.graphColors.elementAt ( iGraphCount % JSDataElem.graphColors.size() );
         jcbAkt.setForeground ( cGraphs[iGraphCount] );
         jcbAkt.setOpaque ( false );
         jcbAkt.addItemListener ( this );
         jlpLegend.add ( jcbAkt );
         vCBox.addElement ( jcbAkt );
         iGraphCount++;
      }
      jlpLegend.setVisible ( true );
      jcbGraph = new JCheckBox[iGraphCount];
      vCBox.copyInto ( jcbGraph );

      // Allokieren der Sortierfeldes.
      iSortIndexes = null;
      Object[][] oSortIndexes = new Object[iGraphVals][2];
      for ( int i = 0; i < iGraphVals; i ++ )
      {
         try
         {
            oSortIndexes [i][0] = new Double ( getSeriesValue ( -1,i ) );
            oSortIndexes [i][1] = i;
         }
         catch ( Exception ex )
         {
            // A row whose X value cannot be read gets the largest double as its key, so it sorts
            // behind every readable row.
            oSortIndexes [i][0] = new Double ( Double.MAX_VALUE );
            oSortIndexes [i][1] = i;
         }
      }
      // Arrays.sort on objects is stable, so rows with equal X keep their model order.
      java.util.Arrays.sort ( oSortIndexes,this );

      iSortIndexes = new int [iGraphVals];
      for ( int i=0; i<iGraphVals; i++ )
      {
         // Each entry maps a position in X order to the model row at that position.
         iSortIndexes [i] = (Integer) oSortIndexes [i][1];
      }

      itemStateChanged ( null );
   }

   /**
    * Determines the selected graphs and the minimum and maximum values
    * depending on the graph style, and repaints the graph.
    */
   public void itemStateChanged (java.awt.event.ItemEvent e)
   {
      if ( jcbGraph == null )
      {
         return;
      }

      // Packs the model columns of the checked series into iGraphIndexes[1..]. For example, with
      // three series and the second unchecked, slots 1 and 2 become 1 and 3 and iGraphCount
      // becomes 2. Slots past iGraphCount keep old values but are not read.
      int index = 1;
      for ( int i = 0; i < jcbGraph.length; i ++ )
      {
         if ( jcbGraph[i].isSelected() )
         {
            iGraphIndexes [index] = i + 1;
            index++;
         }
      }
      iGraphCount = index - 1;

      if ( bAutoCalcMinX )
      {
         xAxisMin = seriesMin ( -1 );
      }
      if ( bAutoCalcMaxX )
      {
         xAxisMax = seriesMax ( -1 );
      }

      if ( bAutoCalcMinY )
      {
         yAxisMin = seriesMin();
      }
      if ( bAutoCalcMaxY )
      {
         // For the stacked area style the axis must reach the largest row total, not the largest
         // single value.
         if ( graphStyle != 5 )
         {
            yAxisMax = seriesMax();
         }
         else yAxisMax = seriesSumMax();
      }

      // Ist der Wertebereich leer, wird das Maximum über das Minimum gesetzt.
      if ( ( xAxisMax - xAxisMin ) <= 0 )
      {
         if ( bAutoCalcMaxX )
         {
            xAxisMax = xAxisMin + 1;
         }
         else
         {
            xAxisMax = xAxisMin + dPrecX;
         }
      }
      if ( ( yAxisMax - yAxisMin ) <= 0 )
      {
         if ( bAutoCalcMaxY )
         {
            yAxisMax = yAxisMin + 1;
         }
         else
         {
            yAxisMax = yAxisMin + dPrecY;
         }
      }

      // Ermitteln des ersten und letzten Index der Elemente im sichtbaren X-Bereich.
      iMinIndex = iGraphVals+1;
      iMaxIndex = iGraphVals;
      for ( int i = 0; i < iGraphVals; i ++ )
      {
         try
         {
            double dX = getSeriesValue ( -1,i );
            if ( i < iMinIndex && dX >= xAxisMin )
            {
               iMinIndex = i;
            }
            if ( dX > xAxisMax )
            {
               iMaxIndex = i;
               break;
            }
         }
         catch ( Exception e2 )
         {}
      }
      // Line styles take one extra row on each side so that lines run on to the edge of the plot.
      // The clip in paintComponent hides the parts outside. Bars show only rows inside the range.
      if ( graphStyle != 1 )
      {
         if ( iMinIndex > 0 )
         {
            iMinIndex--;
         }
         if ( iMaxIndex < iGraphVals )
         {
            iMaxIndex ++;
         }
      }
      // The legend must have its final size before setBounds, because calcBounds reserves its
      // width as the right border.
      if ( showLegend && graphStyle != 4 )
      {
         jlpLegend.setSize ( jlpLegend.getPreferredSize().width,jlpLegend.getPreferredSize().height );
      }
      // setBounds always reruns calcBounds, even with unchanged bounds, so this recomputes
      // borders, steps and label positions for the new data.
      setBounds ( getX(),getY(),getWidth(),getHeight() );
      updateUI();
      repaint();
   }

   /**
    * Berechnet die Ränder, Schrittweiten und die Mindestgröße des Graphen.
    */
   protected void calcBounds()
   {
      Dimension d = getSize();
      FontMetrics fm = getFontMetrics ( getFont() );

      ixLabelH = fm.getHeight();
      Insets ins = getInsets();
      // The top border leaves half a text line so the top Y label fits, plus the title height.
      graphBorder.top = fm.getHeight()/2+ins.top+jlTitle.getHeight();
      // The bottom border holds one row of X labels and the X axis title.
      graphBorder.bottom = 5 + ins.bottom + ixLabelH + jlXTitle.getHeight();
      // The X axis sits 4 pixels above the bottom border, and ticks stop 3 pixels below the top
      // border.
      iyAxisPix = d.height - graphBorder.top - graphBorder.bottom - 3 - 4;
      if ( bAutoCalcPrecY )
      {
         // The aim is about one grid step per 30 pixels. For example, a range of 0..100 over 300
         // pixels gives 100/10 = 10, which round turns into 20 because it returns a value strictly
         // above its input.
         dPrecY = round ( ( yAxisMax - yAxisMin )/( iyAxisPix/30.0 ),dPrecYMin );
         sFmtYAxis = getPattern ( dPrecY );
      }

      // This is the pixel distance of one Y step. For example, 300 pixels, step 20 and range 100
      // give 60 pixels.
      gridIncrementV = iyAxisPix*dPrecY/( yAxisMax-yAxisMin );

      // Ermitteln der X-Achsenwerte
      // Der rechte Rand nimmt die Legende auf, der linke Rand die Y-Achsenbeschriftung
      // und die Y-Achsenwerte.
      graphBorder.right = 5 + ins.right + jlpLegend.getWidth() + 5;
      // The left border depends on the widest Y label, which calcYAxisLabelWidth derives from
      // dPrecY and gridIncrementV. Both must therefore be computed above this line.
      graphBorder.left = 10 + ins.left + jlYTitle.getWidth() + calcYAxisLabelWidth();
      ixAxisPix = d.width - graphBorder.right - graphBorder.left - 3 - 3;

      if ( graphStyle == 1 )
      {
         dPrecX = 1.0;
         // In bar style one grid step is one row slot, so the X range counts rows rather than X
         // values. With no row in the range there is still one slot, so the step stays positive.
         gridIncrementH = (double) ixAxisPix / Math.max ( 1,iMaxIndex - iMinIndex );
      }
      else
      {
         if ( bAutoCalcPrecX )
         {
            dPrecX = round ( ( xAxisMax - xAxisMin )/( ixAxisPix/30.0 ),dPrecXMin );
            sFmtXAxis = getPattern ( dPrecX );
         }

         gridIncrementH = ixAxisPix*dPrecX/( xAxisMax-xAxisMin );
      }

      // Erzeugen einer minimalen Grösse des Panels.
      int iMin = 50;
      Dimension dMinSize = new Dimension (
            graphBorder.left + 3+ iMin + 3 + graphBorder.right,
            graphBorder.top + 3 + (jlpLegend.getHeight ()>=iMin?jlpLegend.getHeight ():iMin ) + 4 + graphBorder.bottom
      );

      setMinimumSize ( dMinSize );

      // Accomodate, resize component if required.
      if ( graphStyle == 1 || ( bSelfResize && graphStyle < 4 ) )
      {
         double dXGapMin = Double.MAX_VALUE;

         if ( graphStyle != 1 )
         {
            for ( int iVal = iMinIndex; iVal < iMaxIndex; iVal ++ )
            {
               try
               {
                  // This looks for the smallest X distance between neighbouring visible rows. A
                  // pair that cannot be read, such as one reaching before row 0, throws and is
                  // skipped.
                  dXGapMin = Math.min ( dXGapMin, getSeriesValue( -1, iVal )-getSeriesValue( -1,iVal-1 ) );
               }
               catch ( Exception ex )
               {}
            }
            if ( dXGapMin > 0 && dXGapMin < Double.MAX_VALUE )
            {
               // The width is chosen so that the smallest X gap still gets iXGAP_MIN pixels. For
               // example, a range of 100, a smallest gap of 0.5 and a minimum of 2 give 400
               // pixels.
               iMin = (int) ( ( xAxisMax - xAxisMin ) / dXGapMin * iXGAP_MIN );
            }
         }
         else iMin = ( 4 + 1 * iGraphCount + 2*(iGraphCount-1) ) * ( iMaxIndex - iMinIndex );

         dMinSize.width = graphBorder.left + 3 + iMin + 3 + graphBorder.right;
         setMinimumSize ( dMinSize );
         setPreferredSize ( dMinSize );
      }
   }

   /**
    * Diese Funktion dient der Sortierung der Elemente sie ist wichtig für die Sortierung
    * des Feldes für die Darstellung der Werte auf der X-Achse.
    */
   public int compare ( Object o1,Object o2 )
   {
      double d1 = ( (Double) ( (Object[]) o1 )[0] ).doubleValue();
      double d2 = ( (Double) ( (Object[]) o2 )[0] ).doubleValue();

      // Only the X value of the [X, row] pairs is compared. A NaN compares equal to everything.
      if ( d1 < d2 )
      {
         return -1;
      }
      if ( d1 > d2 )
      {
         return 1;
      }
      return 0;
   }

   /**
    * Paints the grid, the graphs and the axes.
    */
   public void paintComponent (Graphics g)
   {
      Dimension d = getSize();

      int iLastX = 0;
      int iLastY = 0;
      double dDrawMinX = 0.0;
      double dX = 0.0;
      double dY = 0.0;
      double dMaxY = 0.0;
      double dDrawBdrX = 0.0;

      super.paintComponent ( g );

      drawGrid ( g );

      // Styles 0 to 3 are plotted here, style 5 is the stacked area and style 4 is the pie.
      if ( graphStyle < 4 )
      {
         // Verhindern des Malens ausserhalb des Axis
         Rectangle rOld = g.getClipBounds();
         Rectangle rNew = new Rectangle (
               graphBorder.left,
               graphBorder.top,
               d.width - graphBorder.left - graphBorder.right,
               d.height - graphBorder.top - graphBorder.bottom );
         rNew = rOld.intersection ( rNew );
         g.setClip ( rNew );

         double dSpace = 0.0;
         double dWidth = 0.0;
         int iYAxisL = graphBorder.left + 3;
         int iXAxisH = d.height - graphBorder.bottom - 4;

         if ( iGraphCount > 0 )
         {
            if ( graphStyle == 1 )
            {
               dSpace = (double) ixAxisPix / ( iMaxIndex - iMinIndex );
               // The bar width is the slot minus 4 pixels of padding and 2 pixels between bars,
               // shared among the series. For example, a 40-pixel slot with 3 series gives
               // (40-4-4)/3, about 10.7 pixels.
               dWidth = ( dSpace - 3 - 1 - ( 2*(iGraphCount-1) )) / iGraphCount;
            }
            else if ( !bShowAllValues )
            {
               // This is the X span covered by one bucket of iXGAP_MIN pixels. For example, a
               // range of 1000 over 500 pixels with a gap of 2 gives 1000/250 = 4. The pixel
               // division is an integer division.
               dDrawMinX = ( xAxisMax - xAxisMin ) / ( ixAxisPix / iXGAP_MIN );
            }
            else dDrawMinX = 0.0;
         }

         for ( int k = 0; k < iGraphCount; k++ )
         {
            // Farbe des Graphen setzen
            g.setColor ( getSeriesColor ( k ) );
            if ( graphStyle == 1 )
            {
               for ( int j = iMinIndex; j < iMaxIndex; j++ )
               {

                  try
                  {
                     dY = getSeriesValue ( k,j );

                     // Nun wird die Virtuelle Pixelbreite einer Spalte errechnet dann wird
                     // der Balken je nach Graphennummer daneben gesetzt.
                     int iX = (int) ( iYAxisL + 3 + ( (j-iMinIndex)*dSpace ) + k*( dWidth + 2 ) );
                     int iY = iXAxisH - (int) ( iyAxisPix*(dY-yAxisMin)/( yAxisMax-yAxisMin ) );

                     g.fillRect ( iX,iY,(int)dWidth,iXAxisH-iY );
                  }
                  catch ( Exception ee )
                  {}
               }
            }
            else
            {
               boolean bFirst = true;

               // Alle Werte zeichnen
               if ( bShowAllValues )
               {
                  for ( int j = iMinIndex; j < iMaxIndex; j++ )
                  {
                     try
                     {
                        dX = getSeriesValue ( -1,j );
                        dY = getSeriesValue ( k,j );

                        int iX = iYAxisL + (int) ( ixAxisPix*(dX-xAxisMin)/( xAxisMax-xAxisMin ) );
                        int iY = iXAxisH - (int) ( iyAxisPix*(dY-yAxisMin)/( yAxisMax-yAxisMin ) );

                        // Wenn ein erster Wert vorliegt, wird als Graphenlinie eine
                        // Gerade errechnet, mit Endwert X, Y und Anfangswert X1,Y1.
                        if (!bFirst)
                        {
                           drawLine ( g,iXAxisH,iLastX,iLastY,iX,iY );
                        }
                        else bFirst = false;

                        iLastX = iX;
                        iLastY = iY;
                     }
                     catch ( Exception ee )
                     {}
                  }
                  // drawLine marks only the start point of each segment. After the loop, dX and dY
                  // still hold the last readable row, so this gives the last point its segment end
                  // and its own mark.
                  if (!bFirst)
                  // Letztes Segment und letzten Punkt zeichnen.
                  {
                     int iX = iYAxisL + (int) ( ixAxisPix*(dX-xAxisMin)/( xAxisMax-xAxisMin ) );
                     int iY = iXAxisH - (int) ( iyAxisPix*(dY-yAxisMin)/( yAxisMax-yAxisMin ) );
                     drawLine ( g,iXAxisH,iLastX,iLastY,iX,iY );
                     drawLine ( g,iXAxisH,iX,iY,iX,iY );
                  }
               }
               else
               {
                  // Process only pixel values with min. X gap = dDrawMinX.
                  // Ersten gültigen Wert suchen
                  int j = iMinIndex;
                  while ( j < iMaxIndex )
                  {
                     try
                     {
                        dX = getSeriesValue ( -1,j );
                        dY = getSeriesValue ( k,j );
                        break;
                     }
                     catch ( Exception ee )
                     {
                        j++;
                     }
                  }

                  // Erste Bereichsgrenze setzen
                  dDrawBdrX = ((int)((dX-dDrawMinX/2)/dDrawMinX)+1)*dDrawMinX + dDrawMinX/2;
                  bFirst = true;
                  for ( j = iMinIndex; j < iMaxIndex; j++ )
                  {
                     try
                     {
                        dX = getSeriesValue ( -1,j );
                        dY = getSeriesValue ( k,j );

                        // Warten bis der X-Wert die Bereichsgrenze erreicht.
                        if ( dX >= dDrawBdrX )
                        {
                           // A bucket is drawn at its centre, one half step below the boundary,
                           // with the highest Y seen inside it.
                           int iX = iYAxisL + (int) ( ixAxisPix*(dDrawBdrX-dDrawMinX/2-xAxisMin)/( xAxisMax-xAxisMin ) );
                           int iY = iXAxisH - (int) ( iyAxisPix*(dMaxY-yAxisMin)/( yAxisMax-yAxisMin ) );

                           // Wenn ein erster Wert vorliegt, wird die line als Gerade dargestellt.
                           if (!bFirst)
                           {
                              drawLine ( g,iXAxisH,iLastX,iLastY,iX,iY );
                           }
                           else bFirst = false;

                           // Bereichsgrenzen neu setzen
                           dDrawBdrX += ((int)((dX-dDrawBdrX)/dDrawMinX)+1)*dDrawMinX;
                           iLastX = iX;
                           iLastY = iY;
                           // The value that crossed the boundary starts the maximum of the next
                           // bucket.
                           dMaxY = dY;
                        }
                        else
                        {
                           // Wert uebergehen, suchen des hoechsten Y-Wertes.
                           dMaxY = Math.max ( dMaxY,dY );
                        }
                     }
                     catch ( Exception ee )
                     {}
                  }
                  // The last bucket never crosses a boundary, so its peak is drawn here.
                  if (!bFirst)
                  // Letztes Segment und letzten Punkt zeichnen.
                  {
                     int iX = iYAxisL + (int) ( ixAxisPix*(dDrawBdrX-dDrawMinX/2-xAxisMin)/( xAxisMax-xAxisMin ) );
                     int iY = iXAxisH - (int) ( iyAxisPix*(dMaxY-yAxisMin)/( yAxisMax-yAxisMin ) );
                     drawLine ( g,iXAxisH,iLastX,iLastY,iX,iY );
                     drawLine ( g,iXAxisH,iX,iY,iX,iY );
                  }
               }
            }
         }
         g.setClip ( rOld );
      }
      // Draw an area graph.
      else if ( graphStyle == 5 )
      {
         drawAreaGraph ( g );
      }
      else drawPieGraph ( g );

      // The pie has no axes.
      if ( graphStyle != 4 )
      {
         drawAxis ( g );
      }
   }

   /**
    * This method draws one line or point segment, based on the type of line to be drawn.
    */
   protected void drawLine (Graphics g,int iXAxisH,int iLastX,int iLastY,int iX,int iY)
   {
      switch ( graphStyle )
      {
         // The line style falls through to the point style, so line points are also marked. The
         // step style draws the horizontal part first and then the vertical part.
         case 0:
         {
            g.drawLine ( iLastX,iLastY,iX,iY );
            // no break
         }
         case 2:
         {
            g.fillOval ( iLastX-1,iLastY-1,3,3 );
            break;
         }
         case 3:
         {
            g.drawLine ( iLastX,  iLastY, iX, iLastY );
            g.drawLine ( iX, iLastY, iX, iY );
            g.fillOval ( iLastX-1,iLastY-1,3,3 );
         }
      }
      // The tick is drawn at the start point of the segment, just below the X axis.
      if ( bShowXValTick )
      {
         Color cOld = g.getColor();
         g.setColor ( cTick );
         g.drawLine ( iLastX, iXAxisH + 1, iLastX, iXAxisH + 4 );
         g.setColor ( cOld );
      }
   }

   /**
    * This method is used to set properties. It throws an IllegalArgumentException
    * when the value is null or the key is invalid.
    *
    * @param   iKey  Key of the property
    * @param   oVal  Value of the property
    *
    * @see #X_FORMAT
    * @see #Y_FORMAT
    * @see #X_MIN
    * @see #Y_MIN
    * @see #X_MAX
    * @see #Y_MAX
    * @see #X_PREC
    * @see #Y_PREC
    * @see #SHOW_TITLE
    * @see #SHOW_GRID
    * @see #SHOW_LEGEND
    * @see #X_GAP_MIN
    * @see #GRAPH_STYLE
    * @see #TITLE
    * @see #LEGEND
    */
   public void setProperty ( int iKey,Object oVal )
   {
      // Nothing is recalculated or repainted here. New values take effect at the next tableChanged
      // or legend toggle. A value of the wrong type for its key is ignored.
      if ( oVal == null )
      {
         throw new IllegalArgumentException ( "Value can't be null." );
      }

      switch ( iKey )
      {
         case X_FORMAT:
         {
            sFmtXAxis = oVal.toString();
            break;
         }
         case Y_FORMAT:
         {
            sFmtYAxis = oVal.toString();
            break;
         }
         case X_MIN:
         {
            if ( oVal instanceof Double )
            {
               xAxisMin = ((Double)oVal).doubleValue();
               // Double.equals compares values, so any negative infinity switches automatic
               // calculation back on.
               bAutoCalcMinX = oVal.equals ( AUTO_CALCULATE_MIN );
            }
            break;
         }
         case Y_MIN:
         {
            if ( oVal instanceof Double )
            {
               yAxisMin = ((Double)oVal).doubleValue();
               bAutoCalcMinY = oVal.equals ( AUTO_CALCULATE_MIN );
            }
            break;
         }
         case X_MAX:
         {
            if ( oVal instanceof Double )
            {
               xAxisMax = ((Double)oVal).doubleValue();
               bAutoCalcMaxX = oVal.equals ( AUTO_CALCULATE_MAX );
            }
            break;
         }
         case Y_MAX:
         {
            if ( oVal instanceof Double )
            {
               yAxisMax = ((Double)oVal).doubleValue();
               bAutoCalcMaxY = oVal.equals ( AUTO_CALCULATE_MAX );
            }
            break;
         }
         case X_PREC:
         {
            if ( oVal instanceof Double )
            {
               dPrecX = ((Double)oVal).doubleValue();
               // 0.0 switches automatic calculation on, and the next calculation replaces the
               // step.
               bAutoCalcPrecX = (dPrecX==0);
            }
            break;
         }
         case Y_PREC:
         {
            if ( oVal instanceof Double )
            {
               dPrecY = ((Double)oVal).doubleValue();
               bAutoCalcPrecY = (dPrecY==0);
            }
            break;
         }
         case SHOW_TITLE:
         {
            if ( oVal instanceof Boolean )
            {
               showTitle = ((Boolean)oVal).booleanValue();
            }
            break;
         }

         case SHOW_GRID:
         {
            if ( oVal instanceof Boolean )
            {
               showGrid = ((Boolean)oVal).booleanValue();
            }
            break;
         }
         case SHOW_LEGEND:
         {
            if ( oVal instanceof Boolean )
            {
               showLegend = ((Boolean)oVal).booleanValue();
            }
            break;
         }
         case X_GAP_MIN:
         {
            if ( oVal instanceof Integer )
            {
               // Values of 0 or less are taken as 1.
               iXGAP_MIN = ((Integer)oVal).intValue() > 0 ? ((Integer)oVal).intValue():1;
            }
            break;
         }
         case GRAPH_STYLE:
         {
            // Styles outside 0 to 5 are ignored.
            if (
                  oVal instanceof Integer && ((Integer)oVal).intValue() <= 5 &&
                  ((Integer)oVal).intValue() >= 0
            )
            {
               graphStyle = ((Integer)oVal).intValue();
            }
            break;
         }
         case Y_PRECMIN:
         {
            if ( oVal instanceof Double )
            {
               dPrecYMin = ((Double)oVal).doubleValue();
            }
            break;
         }
         case TITLE:
         {
            if ( oVal instanceof String )
            {
               jlTitle.setText ( oVal.toString() );
            }
            else if ( oVal instanceof JLabel )
            {
               // The new label gets its bounds in the next setBounds.
               remove ( jlTitle );
               jlTitle = (JLabel) oVal;
               add ( jlTitle );
            }
            break;
         }
         case LEGEND:
         {
            if ( oVal instanceof String )
            {
               jlpLegend.setBorder ( new TitledBorder ( oVal.toString() ) );
            }
            else if ( oVal instanceof TitledBorder )
            {
               jlpLegend.setBorder ( (TitledBorder) oVal );
            }
            break;
         }
         case X_PRECMIN:
         {
            if ( oVal instanceof Double )
            {
               dPrecXMin = ((Double)oVal).doubleValue();
            }
            break;
         }
         case LEGEND_ALIGN:
         {
            if ( oVal instanceof Integer )
            {
               iLEGEND_VALIGN = ((Integer)oVal).intValue();
            }
            break;
         }
         case SHOW_X_TICK:
         {
            if ( oVal instanceof Boolean )
            {
               bShowXValTick = ((Boolean)oVal).booleanValue();
            }
            break;
         }
         case SELF_RESIZE:
         {
            if ( oVal instanceof Boolean )
            {
               bSelfResize = ((Boolean)oVal).booleanValue();
            }
            break;
         }
         case SHOW_ALL_VALUES:
         {
            if ( oVal instanceof Boolean )
            {
               bShowAllValues = ((Boolean)oVal).booleanValue();
            }
            break;
         }
         case X_AXIS_LABEL:
         {
            if ( oVal instanceof JLabel )
            {
               remove ( jlXTitle );
               jlXTitle = (JLabel) oVal;
               add ( jlXTitle );
            }
            else if ( oVal instanceof String )
            {
               jlXTitle.setText ( oVal.toString() );
            }
            break;
         }
         case Y_AXIS_LABEL:
         {
            if ( oVal instanceof RotatingLabel )
            {
               remove ( jlYTitle );
               jlYTitle = (RotatingLabel) oVal;
               add ( jlYTitle );
            }
            else if ( oVal instanceof String )
            {
               jlYTitle.setText ( oVal.toString() );
            }
            break;
         }
         default:
         {
            throw new IllegalArgumentException ( "Invalid key" );
         }
      }
   }

   /**
    * Returns the value of a series at a row position, the rows being sorted by their X value.
    * Series -1 is the X value. Values that cannot be converted give 0.
    *
    * @param   number Number of the series, -1 for the X value
    * @param   row  Position in the sorted rows
    * @throws  Exception if there is no value
    */
   public double getSeriesValue ( int number,int row ) throws Exception
   {
      Object obj = null;

      // liefert den sortierten Index zurück
      if ( iSortIndexes != null )
      {
         // The row is a position in X order and is mapped to the model row here. Callers therefore
         // walk the rows sorted by X, not in model order.
         row = iSortIndexes[row];
      }

      if ( iGraphIndexes != null )
      {
         // Slot 0 of iGraphIndexes is never written and stays 0, so series -1 reads model column
         // 0, the X values. Slot k+1 holds the model column of the k-th displayed series.
         number = iGraphIndexes[number+1];
         obj = model.getValueAt ( row,number );
      }
      if ( obj != null )
      {
         try
         {
            if ( obj instanceof JSDataElem )
            {
               return ((JSDataElem)obj).getData();
            }
            else if ( obj instanceof Date )
            {
               // Dates count in milliseconds since the epoch, so a date X axis is scaled and
               // labelled in milliseconds.
               return ((Date)obj).getTime();
            }
            else if ( obj instanceof Double )
            {
               return ((Double)obj).doubleValue();
            }
            else if ( obj instanceof Integer )
            {
               return ((Integer)obj).intValue();
            }
            else if ( obj instanceof Long )
            {
               return ((Long)obj).longValue();
            }
            else if ( obj instanceof String )
            {
               // Strings are parsed with the default locale's number format, so the same text can
               // give different values under different locales.
               DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance();

               return decimalFormat.parse ( (String) obj ).doubleValue();
            }
         }
         catch ( Exception e )
         {}
      }
      else
      {
         // An empty cell throws so that callers can skip the gap. Any other cell type, or a value
         // that fails to convert, gives 0 instead.
         throw new Exception();
      }
      return 0;
   }

   /**
    * Returns the color of a displayed series.
    *
    * @param   number  Nummer der Reihe für die der Graphencolor geliefert werden soll
    */
   public Color getSeriesColor ( int number )
   {
      // Colours are stored per model column, so a series keeps its colour while others are hidden.
      return cGraphs [iGraphIndexes[number+1] - 1];
   }

   /**
    * Returns the label of a data element, or an empty string if the cell
    * holds no JSDataElem.
    *
    * @param   column  Column of the getting of the data elements
    * @param   row  Row of the getting of the data elements
    *
    * @see JSDataElem
    */
   public String getDataLabel ( int column,int row )
   {
      // The column and row are used as given, without the sort or selection mapping that
      // getSeriesValue applies.
      Object obj = getModel().getValueAt ( row,column+1 );

      if ( obj != null && obj instanceof JSDataElem )
      {
         return ( (JSDataElem) obj ).getLabel();
      }
      return "";
   }

   /**
    * This method returns the maximum of all displayed series.
    */
   protected double seriesMax()
   {
      double maxVal = -Double.MAX_VALUE;

      for ( int i = 0; i < iGraphCount; i ++ )
      {
         maxVal = Math.max ( maxVal,seriesMax ( i ) );
      }
      return ( maxVal == -Double.MAX_VALUE )? 0:maxVal;
   }

   /**
    * This method returns the maximum of one series.
    *
    * @param number Graph number whose maximum is needed
    */
   protected double seriesMax (int number)
   {
      double maxVal = -Double.MAX_VALUE;

      for ( int i = 0; i < iGraphVals; i ++ )
      {
         try
         {
            maxVal = Math.max ( maxVal,getSeriesValue ( number,i ) );
         }
         catch ( Exception e )
         {}
      }
      // Returns 0 when no value could be read.
      return ( maxVal == -Double.MAX_VALUE )? 0:maxVal;
   }

   /**
    * This method returns the minimum of all displayed series.
    */
   protected double seriesMin()
   {
      double minVal = Double.MAX_VALUE;

      for ( int i = 0; i < iGraphCount; i ++ )
      {
         minVal = Math.min ( minVal,seriesMin ( i ) );
      }
      return ( minVal == Double.MAX_VALUE )? 0:minVal;
   }

   /**
    * This method returns the minimum of one series.
    *
    * @param number The graph number, whose minimum should be supplied
    */
   protected double seriesMin (int number)
   {
      double minVal = Double.MAX_VALUE;
      for ( int i = 0; i < iGraphVals; i++ )
      {
         try
         {
            minVal = Math.min ( minVal,getSeriesValue ( number,i ) );
         }
         catch ( Exception e )
         {}
      }
      // Returns 0 when no value could be read.
      return minVal == Double.MAX_VALUE ? 0.0 : minVal;
   }

   /**
    * This method returns the greatest total of all series values.
    */
   protected double seriesSumMax()
   {
      // This is the largest sum of the displayed series over all rows. Because it starts at 0, the
      // result is never below 0.
      double max = 0.0;

      for ( int i = 0; i < iGraphVals; i ++ )
      {
         double tempMax = 0.0;

         for ( int j = 0; j < iGraphCount; j ++ )
         {
            if ( i < iGraphVals )
            {
               try
               {
                  tempMax += getSeriesValue ( j,i );
               }
               catch ( Exception e )
               // get series member not set
               {
                  tempMax += extrapolatePoint ( j,i );
               }
            }
         }
         max = Math.max ( max,tempMax );
      }
      return max;
   }

   /**
    * Estimates a missing value of a series from the neighbouring values.
    */
   private double extrapolatePoint ( int iGraph,int iVal )
   {
      // This looks for the nearest readable value of the series before the row and after the row.
      // If the X values cannot be read, the result stays 0.
      double y1 = 0.0;
      double y2 = 0.0;
      double x1 = 0.0;
      double x2 = 0.0;
      double dExp = 0.0;

      // first Wert suchen
      int iValAkt = iVal;

      // search value for lower x
      while ( iValAkt >= 0 )
      {
         try
         {
            y1 = getSeriesValue ( iGraph,iValAkt );
            break;
         }
         catch ( Exception e1 )
         {
            iValAkt--;
         }
      }
      try
      {
         x1 = getSeriesValue ( -1,iValAkt );
      }
      catch ( Exception e2 )
      {
         x1 = 0;
      }
      iValAkt = iVal;

      // search value for greater x
      while ( iValAkt < iGraphVals )
      {
         try
         {
            y2 = getSeriesValue ( iGraph,iValAkt );
            break;
         }
         catch ( Exception e1 )
         {
           iValAkt++;
         }
      }
      try
      {
         x2 = getSeriesValue ( -1,iValAkt );
         dExp = y1 + ( getSeriesValue ( -1, iVal ) - x1 ) / ( x2 - x1 ) * ( y2 - y1 );
      }
      catch ( Exception e3 )
      {
         // dExp bleibt 0
      }

      return dExp;
   }

   /**
    * This method returns the sum of all values of the given series.
    */
   protected double seriesSum ( int number )
   {
      double sum = 0.0;

      for ( int i = 0; i < iGraphVals; i ++ )
      {
         try
         {
            sum += getSeriesValue ( number,i );
         }
         catch ( Exception e )
         {}
      }
      return sum;
   }

   /**
    * Formats a value with the MessageFormat pattern of the X or Y axis.
    *
    * @param    dValue  Wert
    * @param    bxAxis  Art des verwendeten Formates, verwendet X oder Y-Format
    */
   protected String truncDataStr (double dValue,boolean bxAxis)
   {
      Object[] oArgs = { new Double ( dValue ) };
      if ( bxAxis )
      {
         if ( sFmtXAxis == null )
         {
            // Without a pattern the plain Double text is shown.
            return Double.toString ( dValue );
         }
         return MessageFormat.format ( sFmtXAxis,oArgs );
      }
      if ( sFmtYAxis == null )
      {
         return Double.toString ( dValue );
      }
      return MessageFormat.format ( sFmtYAxis,oArgs );
   }

   /**
    * Diese Methode errechnet die Pixelbreite der Y-Achsenwerte.
    */
   protected int calcYAxisLabelWidth()
   {
      Dimension d = getSize();
      int iLastValEnd = d.height - graphBorder.bottom - 4;
      // This follows the Y label loop of drawAxis, so the left border fits the widest label that
      // is actually drawn. A label that would overlap the one below is left out and does not
      // count.
      double tickVal = (int) ( yAxisMin / dPrecY + 1.0 ) * dPrecY;
      double tickPos;

      int iMaxLenYVal = 0;
      String s;
      FontMetrics fm = getFontMetrics ( getFont() );
      tickPos = ( d.height - graphBorder.bottom - 4 ) - ( (int) ( yAxisMin / dPrecY ) * dPrecY - yAxisMin ) / dPrecY * gridIncrementV;
      while ( tickPos >= graphBorder.top+3 )
      {
         s = truncDataStr ( tickVal,false );

         // if enough space for label, write it.
         if ( iLastValEnd > tickPos + fm.getHeight()/2 + 3 )
         {
            iMaxLenYVal = Math.max ( iMaxLenYVal,fm.stringWidth ( s ) );
            iLastValEnd = (int) ( tickPos - fm.getHeight()/2 );
         }
         tickVal += dPrecY;
         tickPos -= gridIncrementV;
      }
      return iMaxLenYVal;
   }

   /**
    * Rundet einen Wert auf das 1-, 2-, 5- oder 10-fache einer Zehnerpotenz,
    * das groesser als der Wert und nicht kleiner als das Minimum ist.
    * Sonst wird das Minimum geliefert.
    *
    * @param   dVal Wert
    * @param   dMin Mindestwert
    */
   protected double round ( double dVal, double dMin )
   {
      // dPl is the power of ten found by truncating the logarithm toward zero. Values below 1
      // therefore start at 1 or a smaller power. For example, 0.3 gives 1, 0.03 gives 0.1 and 3
      // gives 5.
      double dPl = Math.pow ( 10,(int) ( Math.log ( dVal ) / Math.log ( 10 ) ) );
      double dRnd;

      if ( dPl > dVal && dPl >= dMin )
      {
         return dPl;
      }
      dRnd = dPl*2;
      if ( dRnd > dVal && dRnd >= dMin )
      {
         return dRnd;
      }
      dRnd = dPl*5;
      if ( dRnd > dVal && dRnd >= dMin )
      {
         return dRnd;
      }
      dRnd = dPl*10;
      if ( dRnd > dVal && dRnd >= dMin )
      {
         return dRnd;
      }

      // If none of the four candidates is both above the value and at least dMin, the minimum
      // itself is used. For example, a value of 3 with a minimum of 100 gives 100.
      return dMin;
   }

   /**
    * Builds a MessageFormat number pattern with as many decimals as the
    * given increment needs.
    *
    * @param    d Schrittweite
    */
   protected String getPattern (double d)
   {
      String s = Double.toString ( d );
      int iPnt = s.indexOf ( "." );
      String sPat = "{0,number,";

      // One thousands group is added per three integer digits. For example, 5000.0 gives
      // {0,number,###,##0}.
      for ( int i=3; i < iPnt ; i+=3 )
      {
         sPat = sPat + "###,";
      }
      sPat = sPat + "##0";

      // Trailing zeros are stripped, so the number of decimals in the pattern equals the
      // significant decimals of the step. For example, 0.25 gives ##0.00 and 20.0 gives ##0.
      while ( s.endsWith ( "0" ) )
      {
         s = s.substring ( 0, s.length() -1 );
      }

      if ( !s.endsWith ( "." ) )
      {
         sPat = sPat + ".";

         for ( int i=iPnt; i < s.length()-1; i++ )
         {
            sPat = sPat + "0";
         }
      }
      sPat = sPat + "}";

      return sPat;
   }

   /**
    * Zeichnet ein gestapeltes Flächendiagramm.
    */
   protected void drawAreaGraph (Graphics g)
   {
      Dimension d = getSize();
      int iYAxisL = graphBorder.left + 3;
      int iXAxisH = d.height - graphBorder.bottom - 4;
      double dValSum;

      // Allokieren der Polygone
      Polygon[] pGraphs = new Polygon[iGraphCount];

      // Aufsummieren der Werte aller Reihen zu einem X-Wert
      for ( int r = 0; r < iGraphVals; r++ )
      {
         // Values are accumulated across the series of each row, so the top edge of each polygon
         // is the stack up to and including that series. Missing values are estimated by
         // extrapolatePoint.
         dValSum = 0;
         for ( int c = 0; c < iGraphCount ; c++ )
         {
            // Allokieren des Polygons
            if ( r == 0 )
            {
               pGraphs[c] = new Polygon();
            }
            try
            {
               dValSum += getSeriesValue( c,r );
            }
            catch ( Exception ex )
            {
               dValSum += extrapolatePoint ( c,r );
            }
            try
            {
               pGraphs[c].addPoint (
                  iYAxisL +
                  (int) ( ixAxisPix*( getSeriesValue( -1, r )-xAxisMin )/( xAxisMax-xAxisMin ) ),
                  iXAxisH - (int) ( iyAxisPix*( dValSum-yAxisMin )/( yAxisMax-yAxisMin ) ));
            }
            catch ( Exception e2 )
            {}
         }
      }

      // Malen der Polygone
      for ( int k = pGraphs.length -1 ; k >= 0; k-- )
      {
         // A series without a drawable row (no rows, or no readable X) has no area.
         if ( pGraphs[k] == null || pGraphs[k].npoints == 0 )
         {
            continue;
         }
         // Dem Polygon noch zwei Punkte hinzufügen ( untere Ecken )
         pGraphs[k].addPoint ( pGraphs[k].xpoints[pGraphs[k].npoints-1], iXAxisH );
         pGraphs[k].addPoint ( pGraphs[k].xpoints[0], iXAxisH );
         g.setColor ( getSeriesColor ( k ) );
         g.fillPolygon ( pGraphs[k] );
      }
   }

   /**
    * Zeichnet für jede Reihe eine Kuchengrafik, die Kuchen werden in
    * Zeilen und Spalten auf der Fläche verteilt.
    */
   protected void drawPieGraph (Graphics g)
   {
      Dimension d = getSize();
      Rectangle graphArea = new Rectangle (
         d.width - (graphBorder.left) - (graphBorder.right),
         d.height - (graphBorder.top) - (graphBorder.bottom) );

      int minDimension = Math.min( graphArea.width, graphArea.height );

      if ( minDimension <= 0 )
      {
         return;
      }
      // graphArea is placed at 0,0, so the cell positions add the graph borders themselves.
      Rectangle cell = new Rectangle (minDimension, minDimension);
      int num = iGraphCount;

      if ( num < 1 )
      {
         return;
      }
      int rows = 1, cols = num, pad = 30, rem, first, n, last, hSpace, vSpace;
      FontMetrics fm = g.getFontMetrics ();
      int vLabel = fm.getHeight () + 10;
      boolean done = false;
      rem = 0;
      first = num;
      cell.width = (int)Math.floor (
            (double)(graphArea.width - (pad * (num - 1))) / num);
      cell.height = (int)Math.floor (
            (double)(graphArea.height - (pad * (rows - 1))) / rows - vLabel);
      cell.width = cell.height = Math.min (cell.width, cell.height);
      cell.height += vLabel;

      // Rows are added while one more row of cells still fits. Each cell is square plus vLabel
      // pixels for the name.
      while (!done)
      {
         if (((rows + 1) * cell.height) + (rows * pad) < graphArea.height)
         {
            rows ++;
            cols = num / rows;
            rem = num - (cols * rows);
            // first is the pie count of the top row. A remainder of 1 goes to the top row; a
            // larger remainder, or a single pie in more than one row, adds a column to every row.
            // For example, 5 pies in 2 rows give 3 and 2, and 8 pies in 3 rows give 3 columns.
            if (rem > 1 || cols == 0)
            {
               cols ++;
               first = cols;
            }
            else
            {
               first = cols + rem;
            }
            cell.width = (int)Math.floor (
               (double)(graphArea.width - (pad * (first - 1))) / first);
            cell.height = (int)Math.floor (
               (double)(graphArea.height - (pad * (rows - 1))) / rows - vLabel);
            cell.width = cell.height = Math.min (cell.width, cell.height);
            cell.height += vLabel;
         }
         else
         {
            done = true;
         }
      }
      n = 1;
      last = 0;
      hSpace = (graphArea.width - ((cols * cell.width) + ((cols-1) * pad))) / cols / 2;
      vSpace = (graphArea.height - ((rows * cell.height) + ((rows-1) * pad))) / rows / 2;
      for (int y = 0; y < rows; y++)
      {
         for (int x = 0; x < first && n <= num; x++)
         {
            // Rows below the first hold at most cols pies.
            if (y == 0 || x < cols)
            {
               cell.setLocation (
                  graphArea.x + graphBorder.left + ((cell.width + (x != 0 ? pad : 0)) * x) + hSpace,
                  graphArea.y + graphBorder.top + ((cell.height + (y != 0 ? pad : 0)) * y) + vSpace);
               // last is always 0, so every pie starts at 0 degrees, which is three o'clock in
               // AWT.
               drawPieSeries (g, n - 1, cell, last, vLabel);
               n ++;
            }
         }
         last = 0;
      }
   }

   /**
    * Zeichnet die Kuchengrafik einer Reihe.
    * 
    * @param g Prepared Graphics object
    * @param seriesNum The number series for what the pieGraphic to be drawn
    * @param frame Drawing area available for the pie graphic
    * @param startAngle Start angle of the pie graphic
    * @param vLabel Label height increase
    */
   protected void drawPieSeries ( Graphics g, int seriesNum, Rectangle frame, int startAngle, int vLabel )
   {
      double total = seriesSum ( seriesNum ), data, percent;
      int arc;
      
      // A series with a total of 0 draws nothing, which also avoids the division below.
      if ( iGraphCount <= 0 || total == 0 )
      {
         return;
      }

      // Zuerst werden die Bereiche gemalt, dann die Umrundungen und Labels.
      // Neue Schrift mit dem Namen der bisherigen Schrift erzeugen, als Stil wird
      // graphStyle verwendet.
      Font oldFont = g.getFont();
      String fnt = oldFont.getName();
      Font newFont = new Font (fnt, graphStyle, 9);
      g.setFont( newFont );

      for ( int iRow = 0; iRow < iGraphVals; iRow ++ )
      {
         try
         {
            data = getSeriesValue( seriesNum, iRow );
            percent = data / total;
            // 360 Graden gezogen => Die Kuchenflächen ergeben sich so.
            arc = (int) (((percent * 360.0) + 0.5));

            // The angle is rounded to whole degrees and then widened by one degree. The start
            // angle advances by the widened arc too. For example, four equal slices get 91 degrees
            // each, 364 in total.
            if ( arc >= 1 )
            {
               arc ++;
            }
            else if ( arc <= -1 )
            {
               arc --;
            }
            g.setColor( getSeriesColor( seriesNum ) );
            g.fillArc( frame.x, frame.y, frame.width, frame.height - vLabel, startAngle, arc );

            // durch die Zahl 3 wird gesichert, dass die Ecken bis zur Zahl 3 nicht beschriftet werden.
            if ( arc > 3 )
            {
               g.setColor( cDefault );
               int tic = ( startAngle + arc / 2 );
               double x = Math.cos( tic * (Math.PI / 180.0));
               x = x * ( (frame.width/2) + 10 );
               double y = Math.sin( tic * (Math.PI / 180.0));
               y = y * ( (frame.width/2) + 10 );
               g.drawString( getDataLabel( iGraphIndexes[seriesNum + 1] - 1, iSortIndexes[iRow] ), (int)x+(frame.width/2)+frame.x-2, 
                  (frame.width/2)+frame.y-(int)y+5);
            }
            // erhöht nun allen Wert der Startposition je Round der for-Loop um den Wert arc.
            startAngle += arc;
         }
         catch ( Exception e )
         {
         }
      }
      // Alte Schrift wiederherstellen
      g.setFont( oldFont );

      // Malen des Kreises ausserhalb, mit der Standardfarbe.
      g.setColor( cDefault );
      g.drawOval( frame.x, frame.y, frame.width, frame.height - vLabel );

      // Malen des Spaltennamens zentriert unter dem Kreis.
      FontMetrics fm = g.getFontMetrics ();
      g.drawString( model.getColumnName( iGraphIndexes[seriesNum + 1] ),
         ( (frame.width - fm.stringWidth( model.getColumnName( iGraphIndexes[seriesNum + 1] ) ) ) / 2 )
         + frame.x, frame.y + frame.height );
   }

   /**
    * Malt das Gitter, ausser bei der Kuchengrafik.
    */
   protected void drawGrid ( Graphics g )
   {
      if ( !showGrid || graphStyle == 4 )
      {
         return;
      }
      Dimension d = getSize();
      java.awt.Color oldColor = g.getColor();
      g.setColor ( java.awt.Color.lightGray );
      double tickPos;

      // Horizontale Rasterung
      tickPos = ( d.height - graphBorder.bottom - 4 ) - ( (int) ( yAxisMin / dPrecY ) * dPrecY - yAxisMin ) / dPrecY * gridIncrementV;
      while ( tickPos >= graphBorder.top+3 )
      {
         // No grid line is drawn on the X axis itself.
         if ( tickPos < d.height - graphBorder.bottom - 4 )
         {
            g.drawLine ( graphBorder.left,(int) tickPos,d.width - graphBorder.right,(int) tickPos );
         }
         tickPos -= gridIncrementV;
      }

      // Die vertikale Rasterung beginnt an der Y-Achse.
      if ( graphStyle != 1 )
      {
         tickPos = graphBorder.left+3 + (
               (int) ( xAxisMin / dPrecX ) * dPrecX - xAxisMin ) / dPrecX * gridIncrementH;
         tickPos = graphBorder.left+3;
      }
      else
      {
         tickPos = graphBorder.left+3;
      }
      while ( tickPos <= d.width - graphBorder.right-3 )
      {
         // No grid line is drawn on the Y axis itself.
         if ( tickPos > graphBorder.left+3 )
         {
            g.drawLine ( (int) tickPos,graphBorder.top,(int) tickPos,d.height - graphBorder.bottom );
         }
         tickPos += gridIncrementH;
      }
      g.setColor ( oldColor );
   }

   /**
    * Malt die X- und Y-Achsen mit ihren Werten.
    */
   protected void drawAxis ( Graphics g )
   {
      Dimension d = getSize();
      double tickVal;
      double tickPos;

      g.setColor ( cDefault );

      int iXAxisH = d.height - graphBorder.bottom - 4;
      int iYAxisL = graphBorder.left + 3;

      // Malen beider Axenlinie
      g.drawLine ( graphBorder.left,iXAxisH,d.width - graphBorder.right,iXAxisH );
      g.drawLine ( iYAxisL,graphBorder.top,iYAxisL,d.height - graphBorder.bottom );

      // Ermitteln der X-Achsenwerte
      tickVal = (int) ( xAxisMin / dPrecX ) * dPrecX;
      String s;
      FontMetrics fm = g.getFontMetrics();
      int iLastValEnd = iYAxisL;

      if ( graphStyle != 1 )
      {
         tickPos = iYAxisL;
         tickVal = xAxisMin;
      }
      else
      {
         tickPos = iYAxisL;
         // In bar style each tick ends a row slot, so the row's X value is centred half a slot to
         // the left of it. At the axis itself that position lies left of the axis, and the space
         // check drops it.
         tickVal = iMinIndex - 1;
      }
      while ( tickPos <= d.width - graphBorder.right - 3 )
      {
         if ( tickPos >= iYAxisL )
         {
            if ( tickPos > iYAxisL )
            {
               g.drawLine ( (int) tickPos,iXAxisH-2,(int) tickPos,iXAxisH+2 );
            }
            if ( graphStyle != 1 )
            {
               s = truncDataStr ( tickVal,true );

               // if enough space for label, write it.
               if ( iLastValEnd < tickPos - fm.stringWidth ( s )/2 - 3 &&
                    tickPos + fm.stringWidth ( s )/2 < d.width - graphBorder.right )
               {
                  g.drawString ( s,(int) ( tickPos - fm.stringWidth ( s )/2 ),iXAxisH + fm.getHeight() );
                  iLastValEnd = (int) ( tickPos + fm.stringWidth ( s )/2 );
               }
            }
            else
            {
               if ( tickVal >= 0 && tickVal < iGraphVals )
               {
                  try
                  {
                     s = truncDataStr ( getSeriesValue ( -1, (int) tickVal ), true );
                     if ( tickPos - gridIncrementH/2 - fm.stringWidth ( s )/2 - 3 > iLastValEnd )
                     {
                        g.drawString ( s,(int) ( tickPos - gridIncrementH/2 - fm.stringWidth ( s )/2 ),iXAxisH + fm.getHeight() );
                        iLastValEnd = (int) ( tickPos - gridIncrementH/2 + fm.stringWidth ( s )/2 );
                     }
                  }
                  catch ( Exception e2 )
                  { }
               }
            }
         }
         tickVal += dPrecX;
         tickPos += gridIncrementH;
      }

      // Ermitteln der Y-Achsenwerte
      tickVal = (int) ( yAxisMin / dPrecY ) * dPrecY;
      iLastValEnd = iXAxisH;
      // The first tick is the multiple of dPrecY found by truncating yAxisMin toward zero. For
      // example, with a minimum of 5 and a step of 20, it lies a quarter step below the axis and
      // is skipped, and the next tick is 20.
      tickPos = iXAxisH - ( (int) ( yAxisMin / dPrecY) * dPrecY - yAxisMin ) / dPrecY * gridIncrementV;
      while ( tickPos >= graphBorder.top+3 )
      {
         if ( tickPos < iXAxisH )
         {
            g.drawLine ( iYAxisL-2,(int) tickPos,iYAxisL+2,(int) tickPos );
            s = truncDataStr ( tickVal,false );

            // if enough space for label, write it.
            if ( iLastValEnd > tickPos + fm.getHeight()/2 + 3 )
            {
               // The baseline sits a third of a line height below the tick.
               g.drawString ( s,iYAxisL - fm.stringWidth ( s )-2,(int) ( tickPos + fm.getHeight()/3 ) );
               iLastValEnd = (int) ( tickPos - fm.getHeight()/2 );
            }
         }
         tickVal += dPrecY;
         tickPos -= gridIncrementV;
      }
   }
}
