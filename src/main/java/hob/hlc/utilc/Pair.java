/*
 * Holds two values fixed at construction, so a method can return both together as one object.
 */
package hob.hlc.utilc;

/**
 * Two values returned together.
 */
public class Pair {
  private final Object ds_first;
  private final Object ds_second;

  /**
   * Neither value is checked, so either may be null.
   */
  public Pair(Object ds_first, Object ds_second) {
    this.ds_first = ds_first;
    this.ds_second = ds_second;
  }

  public Object m_get_first() {
    return ds_first;
  }

  public Object m_get_second() {
    return ds_second;
  }
}
