/*
 * Holds shared constant tables: icon file names picked by position, LDAP schema settings for
 * several kinds of directory server, extension object classes, a log identification byte pattern
 * and client query names. Every table is a public static final array, so callers read them by
 * index without creating an instance.
 */
package hob.hlc.util;

public class Arrays {
  
  /**
   * The trailing comments fix each index, so an entry may be replaced but not inserted or removed
   * without shifting every later index. Entries 39 and 40 only hold places, and Help.png and
   * HCcopy.png each appear at two indexes.
   */
  public final static String[] pszIconFiles = {
    "HCconnec.png",     //0
    "HCdiscon.png",     //1
    "HCadd.png",        //2
    "HCedit.png",       //3
    "HCdel.png",        //4
    "HCconfig.png",     //5
    "HCabout.png",      //6
    "Help.png",         //7
    "md_info.png",         //8
    "Logo_RD_VPN_32.png",  //9
    "md_quest.png",     //10
    "md_error.png",     //11
    "HCcbxdon.png",     //12
    "HCcbxdof.png",     //13
    "HCcbxon.png",      //14
    "HCcbxoff.png",     //15
    "HCcbxsel.png",     //16
    "HCAboutGif.png",   //17
    "HChob_sm.png",     //18
    "HCcontai.png",     //19
    "HCgroup.png",      //20
    "HCorgani.png",     //21
    "HCdepart.png",     //22
    "HCuser.png",       //23
    "HCobject.png",     //24
    "Help.png",         //25
    "EntprAdmin32.png", //26
    "HCcopy.png",       //27
    "HCclear.png",      //28
    "HCsplash.gif",     //29
    "HCcut.png",        //30
    "HCcopy.png",       //31
    "HCpaste.png",      //32
    "HCdomain.png",     //33
    "HCgreen.png",      //34
    "HCred.png",        //35
    "HCsearch.png",     //36
    "HCcopset.png",     //37
    "HCsslsec.png",     //38
    "free.png",         //39 // position holder
    "free.png",         //40 // position holder
    "Graphic.png",      //41
    "moveup.png",       //42
    "movedown.png",     //43
    "HCblue.png",       //44
    "wsp_blue.png"}; //45
  
  /**
   * Each LDAPCOD row has seven slots in the same order: user object class, group object class, the
   * group's member attribute, a membership attribute on the user entry or empty, a naming prefix
   * such as cn= or uid=, a Y or N flag, and an empty last slot.
   */
  public final static String[] LDAPCOD_SYSGENIBM = {
    "person", "groupOfNames", "member", "", "cn=", "Y", "" };
  public final static String[] LDAPCOD_SYSGENMSA = {
    "person", "group", "member", "memberOf", "cn=", "N", "" };
  public final static String[] LDAPCOD_SYSGENNSC = {
    "person", "groupofuniquenames", "uniquemember", "", "uid=", "Y", "" };
  public final static String[] LDAPCOD_SYSGENNOV = {
    "person", "groupOfNames", "member", "groupMembership", "cn=", "Y", "" };
  public final static String[] LDAPCOD_SYSGENSIE = {
    "person", "groupofuniquenames", "uniquemember", "", "cn=", "N", "" };
  public final static String[] LDAPCOD_SYSGENOPEN = {
    "person", "posixGroup", "memberUid", "", "uid=", "Y", "" };
  /**
   * Only the flag slot is set here; all other slots are empty.
   */
  public final static String[] LDAPCOD_SYSGENGEN = {
    "", "", "", "", "", "Y", "" };
  /**
   * The OPENDS and OPENDJ rows hold identical values.
   */
  public final static String[] LDAPCOD_SYS_OPENDS= {
    "person", "groupOfUniqueNames", "uniqueMember", "", "cn=", "Y", "" };
  public final static String[] LDAPCOD_SYS_OPENDJ = {
    "person", "groupOfUniqueNames", "uniqueMember", "", "cn=", "Y", "" };

  // Array for globally configured LDAP Schema Object Classes for extended attributes: 
  public final static String[] LDAPEXTR_SCHEMAOC = {
    "hoboc", "hobcom", "hobphone" };

  //Log identification format, version 2
  public static final byte[] LOG_IDENT_V2 = {
    (byte) 0x9,(byte) 0x9,(byte) 0x2,(byte) 0x9};
  
  public static final String[] CLIENT_CHECK = {
    "GetSoftwareName", "GetSoftwareVendor", "GetSoftwareCapabilities"};

}
