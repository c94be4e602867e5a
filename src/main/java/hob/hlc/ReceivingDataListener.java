package hob.hlc;

/**
 * Receives the answer of a request that does not wait (e.g. a log file), and the progress of
 * its reception.
 */
public interface ReceivingDataListener {

  /** the data of the answer without header; null when the answer could not be processed */
  void dataReceived(byte[] byr_data);

  /** the reception ended with this exception */
  void exceptionOccured(Exception ds_e);

  /** total length of the answer that is being received */
  void setMaximum(int in_max);

  /**
   * count of bytes received so far
   * @return false to cancel the reception
   */
  boolean setProgress(int in_progress);
}
