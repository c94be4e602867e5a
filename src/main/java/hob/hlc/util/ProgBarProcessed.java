/*
 * Base thread for a long task that reports to a progress dialog through an optional
 * IProgressBarCallback. Subclasses supply the dialog texts and the interrupt handling, and keep
 * the current, result and interrupt values in nValue, nRetVal and nIntVal. They run runUpd, runFin
 * or runInt to forward those values to the callback's update, finish or interrupt method. Cancel
 * and pause are only flags here, for the task itself to check.
 */
package hob.hlc.util;

import java.awt.Frame;

public abstract class ProgBarProcessed extends Thread {

    // Fenster-Parameter
    protected static int nPBMin = 0;
    /**
     * Both bounds are static, so all instances and subclasses share them; nothing here changes
     * them from 0.
     */
    protected static int nPBMax = 0;

    /**
     * Taken from nPBMin when the object is created.
     */
    protected int nValue = nPBMin;
    protected int nRetVal = 0;
    protected int nIntVal = 0;
    protected boolean bCancelFlag = false;
    protected boolean bPauseFlag = false;

    /**
     * Optional; while it is null the update, finish and interrupt calls do nothing.
     */
    private IProgressBarCallback progressBarCallback;

    // Anfangswerte fuer Titel und Text
    public abstract String getProgressBarDlgTitle(); // Titelroutine

    public abstract String[] getProgressBarDlgText(); // Multi-Line-Langtext-Routine

    public abstract String getProgressBarCnclBtnText(); // Abbruchknopf-Text-Routine

    // Warnungstext beim Abbruch
    public abstract String[] getCancelReaskDlgText(); // Multi-Line-Word-Wrapped-Text-Routine

    // --------------------------------------------------------------------
    public abstract int doPrBarInterruptImpl(Frame clr_parent, int value);
    // Ergebnisbehandlungsroutine

    // --------------------------------------------------------------------
    public int getPrBarMax() { return nPBMax; }
    public int getPrBarMin() { return nPBMin; }

    // --------------------------------------------------------------------
    public void setProgressBarCallback(IProgressBarCallback progressBarCallback) {
        this.progressBarCallback = progressBarCallback;
    }

    // --------------------------------------------------------------------
    protected void finishProgressBar(int value) {        // ohne Callback keine Aktion

        if (progressBarCallback == null) {
            return;
        }
        progressBarCallback.finishProgressBarVal(value);
    }

    // --------------------------------------------------------------------
    protected void updateProgressBar(int value) {        // ohne Callback keine Aktion

        if (progressBarCallback == null) {
            return;
        }
        progressBarCallback.updateProgressBarVal(value);
    }

    // --------------------------------------------------------------------
    protected void intrptProgressBar(int value) {        // ohne Callback keine Aktion

        if (progressBarCallback == null) {
            return;
        }
        progressBarCallback.interruptProgressBar(value);
    }

    // --------------------------------------------------------------------
    public boolean handleCancelTheProc(boolean bCancelQuery) {

        // Passing false only asks; passing true sets the flag, and nothing here clears it again,
        // so a cancel stays in force.
        if (bCancelQuery)
            bCancelFlag = true;
        return bCancelFlag;
    }

    // --------------------------------------------------------------------
    public void setPauseTheProc(boolean bDoPause) { bPauseFlag = bDoPause; }

    // --------------------------------------------------------------------
    public void suspendActionForTime(int nTime) {

        try {
             // An interrupt just ends the wait early; the exception is dropped, and sleep has
             // already cleared the thread's interrupted status.
             Thread.sleep(nTime);
        }
        catch (InterruptedException x) { }
    }

    // --------------------------------------------------------------------
    // Fortschrittsanzeige aktualisieren
    public class runUpd implements Runnable {

        /**
         * The field is read when run() executes, not when the runnable is created, so it forwards
         * the value current at that moment.
         */
        @Override
        public void run() { updateProgressBar(nValue); }
    }

    // --------------------------------------------------------------------
    // Fortschrittsanzeige beenden
    public class runFin implements Runnable {

        @Override
        public void run() { finishProgressBar(nRetVal); }
    }

    // --------------------------------------------------------------------
    public class runInt implements Runnable {

        @Override
        public void run() { intrptProgressBar(nIntVal); }
    }

}
