package hob.hlc.utilc;

/**
 * Texts of exceptions and exceptions to rethrow.
 */
public class HelperExcep {

  /** the message of the throwable, its class name when it has none */
  public static String m_get_exception_msg(Throwable ds_t) {
    if (ds_t == null)
      return "";
    String str_msg = ds_t.getMessage();
    if (str_msg == null || str_msg.length() == 0)
      return ds_t.getClass().getName();
    return str_msg;
  }

  /** an Exception carrying the message of ds_e, with ds_e as cause */
  public static Exception m_get_rethrow_exception(Exception ds_e) {
    return new Exception(m_get_exception_msg(ds_e), ds_e);
  }

  /** an Exception with the message str_msg, with ds_e as cause */
  public static Exception m_get_rethrow_exception(String str_msg, Exception ds_e) {
    return new Exception(str_msg, ds_e);
  }
}
