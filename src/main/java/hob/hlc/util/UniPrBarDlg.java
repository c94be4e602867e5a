package hob.hlc.util;

import hob.tools.AHM;
import hob.tools.logging.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.border.BevelBorder;

/**
* Universal Progress-Bar Dialog.
* Starts the ProgBarProcessed thread and shows its progress in a progress-bar, optionally with
* text labels above it and a Cancel button below it. Cancel, <Esc> and closing the window ask the
* user for confirmation (if the thread supplies the texts for it), then shut the thread down and
* dispose the dialog.
**/
public class UniPrBarDlg extends JDialog implements IProgressBarCallback, ActionListener, KeyListener, WindowListener {

   // local flag for adjusting the components position relative to the border dimension
   boolean     fComponentsAdjusted = false;

   // pointer to the parent frame
   protected Frame       fParentFrame;

   // pointer to the thread object doing the processing
   protected ProgBarProcessed     thrdProcess;
   // pointer to the object for screen centering
   protected Component compCentering;
   // indicates whether the context is an application or an applet
   protected boolean   bApplicat;

   // the return-value container's reference is passed over the constructor
   protected int[]     pnRetVal;

   /**
   *  the label texts shown above the progress-bar, taken from getProgressBarDlgText().
   *  Empty entries leave a gap between the labels.
   **/
   protected String[]  pszTxtLbls;

   // this string wears the caption described in the cancel-button.
   protected String    szCnclBtnText;
   //the array of the label components
   JLabel[]       pJLblPrBarTxt;

   // pointer to the progress bar object
   JProgressBar   JPrgsBarGen;
   // pointer to the cancel-button object
   JButton        JBtnCancel;
   // pointer for the dismiss-window event
   WindowEvent    eventWE;
   // set once the user has confirmed the cancel; the thread's finish is ignored from then on
   volatile boolean bUserCanceled = false;


   /**
   * @param parentFrame The parent frame of the dialog
   * @param claPBProc The processing thread supplying texts and progress values
   * @param compCenteringObj Any component of the application/applet, passed for its location
   * @param bApplication Whether the context is an application
   * @param pnRetValue The integer value container that is set to the return-value of the processing or to a negative value on cancel.
   **/
   public UniPrBarDlg(Frame parentFrame, ProgBarProcessed claPBProc, Component compCenteringObj, boolean bApplication, int[] pnRetValue) {
      // Only builds the components here; sizes and positions are set in addNotify, and the thread
      // is started by startProgBarProcess.
      super(parentFrame);

      // takeover variables
      fParentFrame = parentFrame;
      thrdProcess  = claPBProc;
      compCentering = compCenteringObj;
      bApplicat    = bApplication;
      pnRetVal     = pnRetValue;

      // without border layout and just absolute positioning !!!!!!!!!!!!!!!!!!!
      getContentPane().setLayout(null);

// establish dialog title
      String szDlgTitle = claPBProc.getProgressBarDlgTitle();
      if(szDlgTitle != null)
         setTitle(szDlgTitle);


// set some properties
      setResizable(false);
      setEnabled(false);
      setVisible(false);

      // establish and set array of label texts
      String[] pszTextLabels;
      // nk counts the non-empty texts and nj ends one past the last of them, so trailing empty
      // entries are dropped. Example: {"A", "", "B", ""} gives nj = 3, nk = 2 and pszTxtLbls =
      // {"A", null, "B"}.
      int      nk = 0;
      pszTxtLbls = null;
      pszTextLabels = claPBProc.getProgressBarDlgText();
      if(pszTextLabels != null && pszTextLabels.length > 0) {
         int nj = 0;
         for(int ni = 0; ni < pszTextLabels.length; ni++) {
            if(pszTextLabels[ni] != null && pszTextLabels[ni].length() > 0) {
               nj = ni+1;
               nk++;
            }
         }
         // create the array fitting exactly to the needed number of labels
         if(nk > 0) {
            pszTxtLbls = new String[nj];
            nk = 0;
            for(int ni = 0; ni < nj; ni++) {
               if(pszTextLabels[ni] != null && pszTextLabels[ni].length() > 0) {
                  nk++;
                  pszTxtLbls[ni] = new String(pszTextLabels[ni]);
               } else {
                  // Inner empty entries stay null so that addNotify can leave a gap for them.
                  pszTxtLbls[ni] = null;
               }
            }
         }
      }

      // create the label components
      pJLblPrBarTxt = null;
      if(nk > 0 && pszTxtLbls != null) {
         // There is one label per non-empty text, so a label index runs behind its text index once
         // a null entry lies between.
         pJLblPrBarTxt = new JLabel[nk];
         for(int ni = 0; ni < nk; ni++) {
            pJLblPrBarTxt[ni] = new JLabel();
            getContentPane().add(pJLblPrBarTxt[ni]);
         }
      }
      JPrgsBarGen = new JProgressBar();
      getContentPane().add(JPrgsBarGen);
      JPrgsBarGen.setBackground(Color.white);
      JPrgsBarGen.setForeground(Color.blue);
      JPrgsBarGen.setFont(new Font("Dialog", Font.PLAIN, 12));
      JPrgsBarGen.setMaximum(claPBProc.getPrBarMax());
      int nj = claPBProc.getPrBarMin();
      JPrgsBarGen.setMinimum(nj);
      JPrgsBarGen.setValue(nj);
      JPrgsBarGen.setStringPainted(true);
      // instantiate the primary pointer to cancel-button
      JBtnCancel = null;
      szCnclBtnText = claPBProc.getProgressBarCnclBtnText();
      // Without a caption no cancel button exists, but Esc and closing the window still cancel.
      if(szCnclBtnText != null) {
         JBtnCancel = new JButton();
         getContentPane().add(JBtnCancel);
      }
      // From here on the thread reports progress, completion and interrupts through this dialog.
      claPBProc.setProgressBarCallback(this);

      addWindowListener(this);
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); // closing is decided in windowClosing
      addKeyListener(this);
      // The bar and the button get the key listener too, since key events go to whichever
      // component has the focus.
      JPrgsBarGen.addKeyListener(this);
      if(JBtnCancel != null) {
         JBtnCancel.addActionListener(this);
         JBtnCancel.addKeyListener(this);
      }
   }

/**
* adjusting components method
* initiated postponed from the constructor up to here
*
**/
   @Override
   public void addNotify() {
      super.addNotify();

      if(fComponentsAdjusted)
         // components already adjusted
         return;

// focus the cancel-button
      if(JBtnCancel != null)
         JBtnCancel.requestFocus();

// adjust creating labels and objects after addNotify
      // left offset
      int       nLePo = 18;
      // y-begin-distance
      int       nYBDt = 12;
      // y-componen-distance
      int       nYCDt = 4;
      // progress-bar width
      int       nPbWd = 220;
      // progress-bar height
      int       nPbHt = 28;
      // vertical spacing between sections in the dialog
      int       nPbVs = 10;
      // cancel-button width
      int       nBtWd = 120;
      // cancel-button height
      int       nBtHt = 32;
      // default height & width for each of label-texts
      int       nLbHt = 0;
      int       nLbWd = 0;
      int       n1, n2;
      int       nj;

      // instantiate the height and width of both labels and progress-bar
      if(pszTxtLbls != null && pJLblPrBarTxt != null) {
         nLbHt = 20;
         nj = 0;
         for(int ni = 0; ni < pszTxtLbls.length; ni++) {
            if(pszTxtLbls[ni] != null && nj < pJLblPrBarTxt.length) {
               pJLblPrBarTxt[nj].setText(pszTxtLbls[ni]);
               pJLblPrBarTxt[nj].setForeground(Color.black);
               pJLblPrBarTxt[nj].setFont(new Font("Dialog", Font.PLAIN, 12));
               n1 = pJLblPrBarTxt[nj].getPreferredSize().width;
               n2 = pJLblPrBarTxt[nj].getPreferredSize().height;
               nLbWd = Math.max(nLbWd, n1);
               nLbHt = Math.max(nLbHt, n2);
               nj += 1;
            }
         }
         // Labels are at least as wide as the default bar, and the bar is kept near nine tenths of
         // the label width. Example: labels 300 wide give a bar of 270. Short labels give a bar of
         // 220 and labels of 220 * 10 / 9 = 244.
         nLbWd = Math.max(nLbWd, nPbWd);
         // try to fit the progress bar about the labels
         n1 = nLbWd * 9 / 10;
         if(n1 > nPbWd) nPbWd = n1;
         if(n1 < nPbWd) nLbWd = nPbWd * 10 / 9;
      }
      // progress-bar height
      n2 = JPrgsBarGen.getPreferredSize().height;
      nPbHt = Math.max(nPbHt, n2);
      // instantiate the height and width of the cancel-button
      if(szCnclBtnText != null && JBtnCancel != null) {
         JBtnCancel.setText(szCnclBtnText);
         JBtnCancel.setBorder(new BevelBorder(BevelBorder.RAISED));
         JBtnCancel.setForeground(Color.black);
         JBtnCancel.setFont(new Font("Dialog", Font.BOLD, 12));
         n1 = JBtnCancel.getPreferredSize().width;
         // add some room around the caption
         n1 = 11 * n1 / 10;
         n2 = JBtnCancel.getPreferredSize().height;
         // Example: a preferred width of 100 becomes 110, which still loses to the 120 minimum.
         nBtWd = Math.max(nBtWd, n1);
         nBtHt = Math.max(nBtHt, n2);
      }

// adjust adding labels and objects after addNotify
      int      nYPos = nYBDt;
      int      nDlgWd;

      if(pszTxtLbls != null && pJLblPrBarTxt != null) {
         n1 = 0;
         nj = 0;
         for(int ni = 0; ni < pszTxtLbls.length; ni++) {
            if(pszTxtLbls[ni] != null && nj < pJLblPrBarTxt.length) {
               // A run of null entries between labels adds one extra gap of nYCDt, however long
               // the run. Nulls before the first label add none.
               nYPos += n1; n1 = 0;
               pJLblPrBarTxt[nj].setBounds(nLePo, nYPos, nLbWd, nLbHt);
               nYPos += nLbHt + nYCDt;
               nj    += 1;
            } else {
               if(nj > 0)
                  n1 = nYCDt;
            }
         }
         // progress-bar's top offset
         nYPos += 4*nPbVs/3;
         nDlgWd = nLePo + nLbWd + nLePo;
      } else {
         // progress-bar's top offset
         nYPos += nYCDt;
         // Without labels the dialog is the bar plus three left offsets: 3 * 18 + 220 = 274 by
         // default.
         nDlgWd = 3*nLePo + nPbWd;
      }
      // wider cancel-button
      if(szCnclBtnText != null && JBtnCancel != null) {
         // The dialog is widened so that the button has a left offset on each side.
         n1 = nBtWd + 2*nLePo;
         if(n1 > nDlgWd)
            nDlgWd = n1;
      }
      // add progress bar
      nLePo = (nDlgWd - nPbWd) / 2;
      JPrgsBarGen.setBounds(nLePo, nYPos, nPbWd, nPbHt);
      nYPos += nPbHt;
      // add cancel-button
      if(szCnclBtnText != null && JBtnCancel != null) {
         nYPos += nPbVs + nYCDt;
         nLePo = (nDlgWd - nBtWd) / 2;
         JBtnCancel.setBounds(nLePo, nYPos, nBtWd, nBtHt);
         nYPos += nBtHt;
      }
      nYPos += nYBDt;

// fin: add margins and center
      setSize(nDlgWd, nYPos);


      // AHM.centerComponent is called while the size still excludes the window insets. They are
      // added only afterwards.
      AHM.centerComponent(this);
      Dimension dimSize = getSize();
      Insets ins = getInsets();
      setSize(ins.left+ins.right+dimSize.width, ins.top+ins.bottom+dimSize.height);

      // Every direct child of the dialog is moved right and down by the left and top insets.
      Component[] components = getComponents();
      for (int i = 0; i < components.length; i++) {
         Point p = components[i].getLocation();
         p.translate(ins.left, ins.top);
         components[i].setLocation(p);
      }

   }

// start processing the thread
   public void startProgBarProcess() {
      // the dialog takes mouse and key input from here on
      setEnabled(true);
      toFront();

      // The thread starts only here, after the constructor has registered this dialog as its
      // callback.
      thrdProcess.start();
      // set the focus on the cancel-button
      if(JBtnCancel != null)
         JBtnCancel.requestFocus();
   }

   // progress-bar callback value refresher.
   @Override
   public void updateProgressBarVal(int nValue) {
      // All three callbacks ignore values below -1000000.
      if(nValue < -1000000)
         return ;
      JPrgsBarGen.setValue(nValue);
   }

   // progress-bar value finisher
   @Override
   public void finishProgressBarVal(int nValue) {
      // Normal completion stores nValue and closes without asking the user or waiting for the
      // thread. After a confirmed cancel the cancel's return value stays and the cancel closes.
      if(nValue < -1000000 || bUserCanceled)
         return ;
   // write the return value into the return-value field
      if(pnRetVal != null)
         pnRetVal[0] = nValue;
      // The closing method does not read the event.
      eventWE = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
      UniPrBarDlg_WindowClosing(eventWE);
   }

   // progress-bar interrupt, passes the processing to the overloadable function
   // doPrBarInterruptImpl
   @Override
   public void interruptProgressBar(int nValue) {
      if(nValue < -1000000)
         return ;
      thrdProcess.doPrBarInterruptImpl(fParentFrame, nValue);
   }


   // 'Cancel' and 'Esc' event processor for the thread, called from window closing, the cancel-button and the Esc key
   public void handleUserCanceledProcess() {
      bUserCanceled = true;
      // start the shut-down
      thrdProcess.handleCancelTheProc(true);
      // handleCancelTheProc(false) is polled after each pause, and a false result ends the wait
      // early. Otherwise the method returns after 600 rounds even if the thread still runs.
      for(int ni = 600; ni > 0 ; ni--) {
         // wait until the thread really ends, but at most 600 * 350 = 210000 [ms]
         thrdProcess.suspendActionForTime(350);
         // or check for are we still alive?
         if(!thrdProcess.handleCancelTheProc(false))
            break;
      }
   }

   // window close event processor for thread
   void UniPrBarDlg_WindowClosing(WindowEvent event) {
      try {
         this.setVisible(false);
      } catch (Exception exc) {
         Log.ds_log.m_log(null, 1000,
            "Exception", new Integer(0), exc);
      }
      try {
         // After this the dialog holds no thread reference, so nothing that reaches thrdProcess
         // may run once the dialog is closed.
         thrdProcess = null;
      } catch (Exception excp) {
         Log.ds_log.m_log(null, 1000,
            "Exception thrdProcess", new Integer(0), excp);
      }
      dispose();
   }

   // verify the action of user canceling the dialog
   boolean verifyCancelAction() {
      String[] pszMessageTxts;
      boolean backVal = true;
      // The thread is paused while the user is asked.
      this.thrdProcess.setPauseTheProc(true);
      pszMessageTxts = thrdProcess.getCancelReaskDlgText();
      int nUserDec;
      // When the thread gives fewer than three texts or an empty question, the method returns true
      // and the process is cancelled without asking.
      if(pszMessageTxts != null && pszMessageTxts.length > 2
        && pszMessageTxts[0] != null && pszMessageTxts[0].length() > 0) {
         // The cancel caption doubles as the title. A single blank is used when there is none.
         String szDlgTitle = this.thrdProcess.getProgressBarCnclBtnText();
         if(szDlgTitle == null)
            szDlgTitle = " ";
         // Entry 0 is the question, and the remaining entries are the button captions shifted down
         // by one. Example: {"Stop?", "Yes", "No"} gives buttons {"Yes", "No"} and YES_NO_OPTION.
         int ni = pszMessageTxts.length - 1;
         String[] pszButtonTxts = new String[ni];
         for(; ni > 0; ni--) {
            pszButtonTxts[ni - 1] = new String(pszMessageTxts[ni]);
         }
         ni = pszButtonTxts.length;
         if(ni > 2)
            ni = javax.swing.JOptionPane.YES_NO_CANCEL_OPTION;
         else
            ni = javax.swing.JOptionPane.YES_NO_OPTION;
         try {
            nUserDec = JOptionPane.showOptionDialog(fParentFrame,
                pszMessageTxts[0],
                szDlgTitle,
                ni, javax.swing.JOptionPane.QUESTION_MESSAGE, null,
                pszButtonTxts,
                pszButtonTxts[0]);
         } catch (Throwable thrwexc) {
            // resume the thread
            this.thrdProcess.setPauseTheProc(false);
            Log.ds_log.m_log(null, 1000,
               "UniPrBarDlg.verifyCancelAction: Processing JOptionPane.showOptionDialog resulted in an exception: "+thrwexc.toString()+".", new Integer(0), thrwexc);
            // A failing question dialog counts as not cancelling.
            return false;
         }
         // resume the thread
         this.thrdProcess.setPauseTheProc(false);
         // only the first button confirms the cancel
         if(nUserDec != 0) {
            // Closing the question dialog returns JOptionPane.CLOSED_OPTION (-1), which also keeps
            // the process running.
            backVal = false;
         }
      }
      else
         // nothing to ask: resume the thread, so that it sees the cancel
         this.thrdProcess.setPauseTheProc(false);
      return backVal;
   }

   @Override
   public void windowClosing(WindowEvent event) {
      // The return code is written only after the user has confirmed, and before waiting for the
      // thread.
      if(!verifyCancelAction())
         return ;
      // the return value -2 marks closing the window
      if(pnRetVal != null) pnRetVal[0] =-2;
      handleUserCanceledProcess();
              Object object = event.getSource();
      // The dialog is closed here only when the event came from this dialog itself.
      if (object == this)
         UniPrBarDlg_WindowClosing(event);
   }

   @Override
   public void windowActivated(WindowEvent e) {}
   @Override
   public void windowClosed(WindowEvent e) {}
   @Override
   public void windowDeactivated(WindowEvent e) {}
   @Override
   public void windowDeiconified(WindowEvent e) {}
   @Override
   public void windowIconified(WindowEvent e) {}
   @Override
   public void windowOpened(WindowEvent e) {}

    @Override
    public void actionPerformed(ActionEvent event) {
              Object object = event.getSource();
      if (object == JBtnCancel)
         JBtnCancel_actionPerformed(event);
    }

   private void JBtnCancel_actionPerformed(ActionEvent event) {
      if(!verifyCancelAction())
         return ;
      // the return value -1 marks the cancel-button
      if(pnRetVal != null) pnRetVal[0] =-1;
      handleUserCanceledProcess();
      eventWE = new WindowEvent(this, WindowEvent.WINDOW_CLOSED);
      UniPrBarDlg_WindowClosing(eventWE);
   }


    @Override
    public void keyPressed(KeyEvent event) {

      UniPrBarDlg_keyPressed(event);
    }

    @Override
    public void keyReleased(KeyEvent event) {
      int nKeyCode = event.getKeyCode();
      if(nKeyCode == KeyEvent.VK_ESCAPE) {
         // The release of Esc is consumed as well, matching the press.
         event.consume();
      }
    }

    @Override
    public void keyTyped(KeyEvent event) {
    }

   // handles the <Esc> key (VK_ESCAPE, 0x1B) pressed in the dialog, the progress-bar or the cancel-button
   private void UniPrBarDlg_keyPressed(KeyEvent event) {
      int nKeyCode = event.getKeyCode();
      if(nKeyCode == KeyEvent.VK_ESCAPE) {
         if(!verifyCancelAction()) {
            // The press is consumed even when the user declines, so it is not processed further.
            event.consume();
            return ;
         }
         // the return value -3 marks the Esc key
         if(pnRetVal != null) pnRetVal[0] =-3;
         handleUserCanceledProcess();
         event.consume();
         eventWE = new WindowEvent(this, WindowEvent.WINDOW_CLOSED);
         UniPrBarDlg_WindowClosing(eventWE);
      }
   }
}
