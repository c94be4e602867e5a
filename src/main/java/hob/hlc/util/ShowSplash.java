package hob.hlc.util;

import hob.tools.CHM;
import hob.tools.logging.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

/**
*  A splash screen that shows up when the application starts up.
*/

public final class ShowSplash extends Thread
{

    /**
     * Static, so every instance shares it: one disposeSplash() ends every splash thread. A new
     * splash sets it back to false, so a splash created after a dispose stays up.
     */
    private static volatile boolean bDispose = false;      
    private JWindow jWndSplash = new JWindow();
    private JLabel JLblSplash = new JLabel();
    private ImageIcon imageIconSplash = null;


/**
*  Display the splash screen.
*  @param sRelPath source path of the image
*  @param sImageName  image file name with extension
*  @param sAltText  alternate text if loading of the image fails
*/    
    public ShowSplash(String sRelPath, String sImageName, String sAltText)
    {
        this(sRelPath, sImageName, null, sAltText);
        
    }



/**
*  Display the splash screen.
*  @param sRelPath source path of the image
*  @param sImageName  image file name with extension
*  @param imageIconSplashPar  an icon to display if no image
*  could be loaded from sRelPath and sImageName
*  @param sAltText  alternate text if loading of the image fails
*/    
    public ShowSplash(String sRelPath, String sImageName,
        ImageIcon imageIconSplashPar, String sAltText)
    {

        // An image loaded from the path wins. imageIconSplashPar is used only when loading was
        // skipped or left imageIconSplash null.
        if(sRelPath != null && sImageName != null)
            loadIcon(sRelPath, sImageName);

        if(imageIconSplash == null && imageIconSplashPar != null)
            imageIconSplash = imageIconSplashPar;


        if(imageIconSplash != null)
        {
           jWndSplash.getContentPane().setLayout(new BorderLayout());
           
           JLblSplash.setIcon(imageIconSplash);
           jWndSplash.getContentPane().add(JLblSplash, BorderLayout.CENTER);
        }
        else
        {
           jWndSplash.getContentPane().setLayout(new GridBagLayout());
           jWndSplash.getContentPane().setBackground(Color.blue);
           JLblSplash.setText(sAltText);
           JLblSplash.setFont(new Font("Dialog", Font.PLAIN, 12));
           JLblSplash.setForeground(Color.white);
           JLblSplash.setBackground(Color.blue);
           JLblSplash.setHorizontalAlignment(SwingConstants.CENTER);
           JLblSplash.setHorizontalTextPosition(SwingConstants.CENTER);
           JLblSplash.setBorder(new BevelBorder(BevelBorder.RAISED));

           // ipadx 80 and ipady 120 enlarge the label beyond its text size. NONE keeps it at that
           // size, centred in the blue pane.
           jWndSplash.getContentPane().add(JLblSplash, new GridBagConstraints(
               0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
               GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 80, 120));

        }

        // pack() must come before getSize(), or the size read below is 0x0 and the window's
        // top-left corner lands at the screen centre.
        jWndSplash.pack();

        //Centering
        Dimension dimCompSz = jWndSplash.getSize();
        Toolkit tk = Toolkit.getDefaultToolkit();
        Rectangle parentBounds = new Rectangle(tk.getScreenSize());

        // Centres on the screen. For a 1024 wide screen and a 400 wide window, x = (1024 - 400) /
        // 2 = 312. Math.max keeps the corner on screen when the window is larger than the screen.
        jWndSplash.setLocation(
            Math.max(parentBounds.x + (parentBounds.width - dimCompSz.width) / 2, 0),
            Math.max(parentBounds.y + (parentBounds.height - dimCompSz.height) / 2, 0));


        jWndSplash.setVisible(true);
        jWndSplash.toFront(); //make sure we're above the main window
        // The thread starts only after the window is shown, and its only job is to wait for the
        // dispose flag.
        bDispose = false;
        start();
    }//end constructor



/**
*  The thread function. Keeps the splash screen on the screen
*  until disposeSplash() has been called.
*/
    public void run()
    {
        // Polls every 150 ms, so the window closes up to about 150 ms after disposeSplash().
        // dispose() runs on this thread.
        while(!bDispose)
        {
            try
            {
                sleep(150);
            }
            catch(Exception ex)
            {
               // An interrupt is only logged and the loop goes on, so interrupting the thread does
               // not close the splash.
               Log.ds_log.m_log(null, 1000, "Exception",
                              new Integer(29000), ex);
            }
        }
        jWndSplash.dispose();
    }


/**
*  Remove the splash screen from the screen.
*/    
    public void disposeSplash()
    {
        bDispose = true;
    }



  /**
  *  Read the image file to imageIconSplash
  *  @param sRelPath source path of the image
  *  @param sImageName  image file name with extension
  */
    private void loadIcon(String sRelPath, String sImageName)
    {
        InputStream in = null;

        byte[] pbyImgBuf;
        byte[] pbyRdBuf;
        Image imgSplash;


        try
        {
            imageIconSplash = null;
            // A leading '/' is removed. The path and the name are joined without a separator, so
            // sRelPath must end with one.
            if(sRelPath.length() > 0 && sRelPath.charAt(0) == '/')
                sRelPath = sRelPath.substring(1);
            in = CHM.getResourceAsStream(getClass(), sRelPath + sImageName);
            // A missing resource is logged and leaves imageIconSplash null, so the constructor
            // falls back to the alt text.
            if(in == null)
            {
                Log.ds_log.m_log(null, 1000,
                    "Image '" + sRelPath + sImageName + "' not found !",
                     new Integer(29100), null);
                return;
            }

   //read image file
            int iAllocLen = 16384;
            int iTotalLen = 0;
            int iAvailLen = 0;
            int iTmp = 0;

           //buffer for read operations
            pbyRdBuf = null;
           
           //temporary data stored here
            Vector vec = new Vector(5);

           //read blocks of iAvailLen size
            for(int iHltCnt = 0; iHltCnt < 10000;)
            {   //get new buffer if needed
                if(pbyRdBuf == null)
                    pbyRdBuf = new byte[iAllocLen];

               //get bytes from file
                iAvailLen = in.read(pbyRdBuf, 0, iAllocLen - 4);
                
               //nothing read, try again
                if(iAvailLen == 0)
                {   
                    iHltCnt++; 
                    continue; 
                }
                
               //end of file found
                if(iAvailLen < 0)   break;
                
               //add length
                iTotalLen += iAvailLen;

               //save temporary data
                vec.addElement(pbyRdBuf);
                // vec alternates a buffer and its byte count: even index buffer, odd index length.
                Integer intgr = new Integer(iAvailLen);
                vec.addElement(intgr);

              //new buffer needed
                pbyRdBuf = null;

              //resize buffer when necessary
                iTmp = iAllocLen >>> 1;
                if(iAvailLen > iTmp) iAllocLen += iTmp;
                else
                if(iAvailLen < (iTmp >>> 1)) iAllocLen -= iTmp;
                if(iAllocLen < 1024)  iAllocLen = 1024;
            }//end for read

           //copy temporary file data to complete image buffer array
            pbyImgBuf = new byte[iTotalLen];
            int iOffset = 0;

              //get length from temporary vector
            iAllocLen = vec.size();
            for(iTmp = 0; iTmp < iAllocLen; iTmp += 2)
            {
                pbyRdBuf = (byte[])vec.elementAt(iTmp);
                Integer intgr = (Integer)vec.elementAt(iTmp + 1);
                iAvailLen = intgr.intValue();

               //append to imgbuffer
                if(iOffset + iAvailLen <= iTotalLen)
                {
                    System.arraycopy(pbyRdBuf, 0, pbyImgBuf, iOffset, iAvailLen);
                    iOffset += iAvailLen;
                }
            }//end for to append

           //create image
            imgSplash = Toolkit.getDefaultToolkit().createImage(pbyImgBuf);
            imageIconSplash = new ImageIcon(imgSplash);

        }//end try
        catch(Throwable t)
        {
            // Any failure, including running out of memory, is only logged. imageIconSplash stays
            // null unless the last step succeeded.
            Log.ds_log.m_log(null, 1000,
               "Unable to read image '" +  sRelPath + sImageName,
                new Integer(29102), t);

        }//end catch
        finally
        {
            if(in != null)
            {
                // Errors on close are ignored, so the fallback path is not disturbed.
                try{   in.close(); } catch(Exception e) {}
                in = null;
            }

        }//end finally

    }//end loadIcon


}//end class ShowSplash
//***********************************************************
