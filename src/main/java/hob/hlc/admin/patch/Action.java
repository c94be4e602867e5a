package hob.hlc.admin.patch;

/**
 * An action of a patch: its name (e.g. "restart_wsp") and its command (0 = do not, 1 = do).
 */
public class Action {
  private final String str_name;
  private final int in_command;

  public Action(String str_name, int in_command) {
    this.str_name = str_name;
    this.in_command = in_command;
  }

  public String getName() {
    return str_name;
  }

  public int getCommand() {
    return in_command;
  }
}
