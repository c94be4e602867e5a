/*
 * Draws a JLabel turned by an angle in radians. recalcBounds turns the unrotated preferred size
 * into the size and offsets of its rotated bounding box, and getPreferredSize reports that box.
 * paintComponent lets the normal label UI paint into an off-screen image through a shifted and
 * rotated Graphics2D. While the UI paints, bOnPaint makes the size methods report the unrotated
 * size, so the label is laid out as if upright.
 */
package hob.hlc.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JLabel;

//  --------------------------------------------------------------------------
public class RotatingLabel extends JLabel {

	/**
	 * The four bounds give the rotated box's extent around the unrotated origin; recalcBounds
	 * writes them and paintComponent shifts the drawing by them.
	 */
	private	double dRotation, dBot, dTop, dLeft, dRight;
    private	Dimension dOrigSize;
    private	boolean bOnPaint;
    private	double dSinR, dCosR;

//  --------------------------------------------------------------------------
    public RotatingLabel(String text,
                         int horizontalAlignment,
                         double rotation) {
        this(text, null, horizontalAlignment, rotation);
    }

//  --------------------------------------------------------------------------
    public RotatingLabel(String text,
                         Icon icon,
                         int horizontalAlignment,
                         double rotation) {
        super(text, icon, horizontalAlignment);

        dSinR = 0.0;
        dCosR = 0.0;
        dOrigSize = new Dimension();

        // At construction dOrigSize is still 0 by 0, so the bounds stay zero until
        // getPreferredSize records a real size.
        setAngle(rotation);
    }

//  --------------------------------------------------------------------------
    public void setAngle(double rotation) {

        dRotation = rotation;
        dSinR = Math.sin(dRotation);
        dCosR = Math.cos(dRotation);

        recalcBounds(new Rectangle(getLocation(), dOrigSize));

        repaint();
    }

//  --------------------------------------------------------------------------
    public Dimension getPreferredSize() {

        dOrigSize = super.getPreferredSize();

        Dimension d = recalcBounds(new Rectangle(getLocation(), dOrigSize));

        if (bOnPaint)
            return dOrigSize;

        return d;
    }

//  --------------------------------------------------------------------------
    public int getWidth() { return getSize().width; }
    public int getHeight() { return getSize().height; }

//  --------------------------------------------------------------------------
    public Dimension getSize() {

        if (bOnPaint)
            return dOrigSize;
        return super.getSize();

    }

//  --------------------------------------------------------------------------
    public void paintComponent(Graphics g) {
        Dimension dSize = getSize();
        Image img = createImage(dSize.width, dSize.height);

        BufferedImage bf = (BufferedImage)img;
        Graphics2D g2d = bf.createGraphics();
        g2d.setFont(g.getFont());

        // A transparent label is filled with its parent's background; with neither opaque nor a
        // parent, the fill keeps the graphics' default color.
        if (isOpaque())
            g2d.setColor(getBackground());
        else if (getParent() != null)
        	g2d.setColor(getParent().getBackground());
        g2d.fillRect(0, 0, dSize.width, dSize.height);

        g2d.setColor(getForeground());

        // Shifting by the negated left and top offsets moves the rotated box's corner to (0, 0),
        // so all the rotated text lands inside the image.
        g2d.translate(-dLeft, -dTop);
        g2d.rotate(dRotation);

        bOnPaint = true;
        getUI().update(g2d, this);
        bOnPaint = false;

        g.drawImage(bf, 0, 0, this);
        g2d.dispose();
    }

//  --------------------------------------------------------------------------
    protected Dimension recalcBounds(Rectangle r) {
        // Sine and cosine times width and height give the rotated corners, and the sign cases pick
        // the extreme ones. At pi/2 a 100 by 20 label gives left -20, right about 0, top 0 and
        // bottom 100, so truncation plus 1 returns 21 by 101; at angle 0 it returns 101 by 21.
        double dH = dSinR * r.width;
        double dW = dCosR * r.width;
        double dH2 = dCosR * r.height;
        double dW2 = dSinR * r.height;

        if (dH >= 0.0) {
            if (dH2 > 0.0) {
                dTop = 0.0;
      		    dBot = dH + dH2;
                dLeft = -dW2;
                dRight = dW;
            }
            else {
                dTop = dH2;
            	dBot = dH;
                dLeft = dW - dW2;
                dRight = 0.0;
            }
        }
        else {
            if (dH2 >= 0.0) {
                dTop = dH;
                dBot = dH2;
                dLeft = 0.0;
                dRight = dW - dW2;
            }
            else {
                dTop = (dH + dH2);
                dBot = 0.0;
                dLeft = dW;
                dRight = -dW2;
            }
        }
        return new Dimension((int) (dRight - dLeft) + 1,
                             (int) (dBot - dTop) + 1);
    }
}
