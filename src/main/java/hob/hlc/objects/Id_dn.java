package hob.hlc.objects;

/**
 * An item given by its id and its DN.
 */
public class Id_dn {
  public String str_id;
  public String str_dn;

  public Id_dn(String str_id, String str_dn) {
    this.str_id = str_id;
    this.str_dn = str_dn;
  }
}
