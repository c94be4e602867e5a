/*
 * Receives progress updates: a current value during the work, then a final value on completion or
 * interruption.
 */
package hob.hlc.util;

public interface IProgressBarCallback
{
   void updateProgressBarVal(int ip_currentval);
   void finishProgressBarVal(int ip_finalval);
   void interruptProgressBar(int ip_finalval);
}
