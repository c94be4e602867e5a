package hob.hlc.util;

import java.awt.Color;
import java.util.Vector;

/**
 * Class for a typical data annotated object. Contains a datapoint, a label to
 * be used as point identificator and colour properties.
 * 
 */

public class JSDataElem {
    
    protected double data;
    protected String label;
    protected Color    color;
    
    // Ein GraphColors-Array wird einmal kreiert, die Kreierung gleichsam von vorneherein mittels einer f() erledigen, die fuer die 
    //   Vorbereitung des Arrays sorgt ...
    //
    public static Vector<Color> graphColors = new Vector<Color>(33);
    //
    static {
            graphColors.addElement( new Color(193,  66,  75));                 // fuer den Anfang
            graphColors.addElement( Color.cyan);
            graphColors.addElement( new Color(248, 174,  22));
            graphColors.addElement( new Color(109, 147, 108));        // green
            graphColors.addElement( new Color(254, 122, 227));          
            graphColors.addElement( new Color(  0, 128, 255));        // blue
            graphColors.addElement( new Color(184,   3, 252));        // purple
            graphColors.addElement( new Color(255, 200, 228));        // rosa
            graphColors.addElement( new Color(171, 105, 216));          
            graphColors.addElement( new Color(234, 231, 159));          
            graphColors.addElement( new Color(255, 255, 128));        // gelb
            graphColors.addElement( new Color(255, 128, 128));        // rosa
            graphColors.addElement( new Color(128, 255, 255));        // blau
            graphColors.addElement( new Color(251, 201, 106));        // orange pale
            graphColors.addElement( new Color(128, 255, 128));        // gruen
            graphColors.addElement( new Color( 33, 133, 131));        // petrol
            graphColors.addElement( new Color(128,   0, 128));
            graphColors.addElement( new Color(  6, 200, 249));        // azure
            graphColors.addElement( new Color( 69, 180, 200));
            graphColors.addElement( new Color(214, 216, 120));
            
            graphColors.addElement( new Color(135, 158, 165));        
            graphColors.addElement( new Color(177, 228, 204));        
            graphColors.addElement( new Color(209, 202, 197));        
            graphColors.addElement( new Color( 55, 157,  57));        
            graphColors.addElement( new Color( 70,  47, 166));        
            graphColors.addElement( new Color(197, 188,  33));            
            graphColors.addElement( new Color( 44,  29, 103));        
            graphColors.addElement( new Color( 35, 100, 100));
            
            graphColors.addElement( new Color(104,  90,  43));        // braun           
            graphColors.addElement( new Color(117, 146,   1));
            graphColors.addElement( new Color(134, 104,  34));        // braun pale
            graphColors.addElement( new Color(201, 183, 129));
            graphColors.addElement( new Color(159, 167, 120));
    }

    
    /** 
     * Empty constructor. Sets by default the value[0.0D] and the label[""].
     */ 
    public JSDataElem(){ 
        setData(0.0D); 
        setLabel(""); 
        // The index is seed modulo the palette size, e.g. seed 40 gives 40 % 33 = 7. A negative
        // seed gives a negative index, and elementAt throws.
        setColor(graphColors.elementAt(seed%graphColors.size()));
    }

    /** 
     * Constructor. Sets the data value and label param to the new 
     * JSDataElem. 
     * @param value The datapoint to be added to the new JSDataElem. 
     * @param label String tag that describes the datapoint on the graph. 
     */
    public JSDataElem(double value,String label){ 
        setData(value); 
        setLabel(label); 
        setColor(graphColors.elementAt(seed%graphColors.size()));
    }

    /** 
     * Sets the actual value of the element.
     * 
     * @param data Double value for the JSDataElem.
     */ 
    public void setData(double data){
        this.data=data; 
    }
  
    /** 
     * Retrieves the actual value of the element. 
     * 
     * @return double data. 
     */
    public double getData(){ 
        return data; 
    }

    /** 
     * Sets the actual string label to describe the value.
     * 
     * @param label 
     */ 
    public void setLabel(String label){
        this.label=label; 
    }
  
    /** 
     * Retrieves the actual string label.
     */ 
    public String getLabel(){
        return label; 
    }

    public void setColor(Color color){
        this.color=color; 
    }
 
    /**
     * Shared by all instances, so every element built while it holds the same value gets the same
     * colour.
     */
    protected static int seed = 0;

    
}
