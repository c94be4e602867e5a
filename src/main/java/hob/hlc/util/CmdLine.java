package hob.hlc.util;

import hob.tools.logging.Log;

import java.util.StringTokenizer;
import java.util.Vector;

public class CmdLine {

  /**
   * Splits at single spaces. Quoted text is kept as is, including spaces and the other kind of
   * quote, and touching pieces are joined. Example: -d "a b"'c' "" gives [-d, a bc, ""]. Null or
   * empty input gives an empty array. Tabs do not separate.
   */
  public static String[] m_split_cmdline(
    String str_to_process)
    throws Exception {
    // Abbreviations & Conventions:
    // dsl: local, ds: global, str: character string, byr: byte array, r at end: array
    if ((str_to_process==null) || (str_to_process.length()==0)) return new String[0];
    final int in_state_normal = 0;
    final int in_state_in_quote = 1;
    final int in_state_in_double_quote = 2;
    int in_state = in_state_normal;
    // Returning delimiters makes each quote and each space its own token, so runs of spaces arrive
    // one by one.
    final StringTokenizer dsl_tokenizer = new StringTokenizer(
            str_to_process, "\"' ", true); // tokenize along some (")(')( ) with returning 'em
    final Vector dsl_v_tokens = new Vector();
    StringBuffer dsl_sb_current = new StringBuffer();
    // Set by a closing quote and cleared after the next normal-state token, so "" yields an empty
    // argument while extra spaces yield none.
    boolean bo_last_token_has_been_quoted = false;

    while (dsl_tokenizer.hasMoreTokens()) {
      String str_next_tok = dsl_tokenizer.nextToken();
      switch (in_state) {
        case in_state_in_quote:
          if("'".equals(str_next_tok)){
            bo_last_token_has_been_quoted=true;
            in_state = in_state_normal;
          } else {
          // inside quote: just append everything to the current string buffer
            dsl_sb_current.append(str_next_tok);
          }
          break;
        case in_state_in_double_quote:
          if("\"".equals(str_next_tok)){
            bo_last_token_has_been_quoted=true;
            in_state = in_state_normal;
          } else {
          // inside double quote: just append everything to the current string buffer
            dsl_sb_current.append(str_next_tok);
          }
          break;

        default:
          // normal processing
          if("'".equals(str_next_tok)){
              in_state = in_state_in_quote;
            } else if("\"".equals(str_next_tok)){
              in_state = in_state_in_double_quote;
            } else if(" ".equals(str_next_tok)){
                // Normal end of token.
                // If there is something in the buffer or the token was quoted,
                // store buffer content as token.
                if(bo_last_token_has_been_quoted || (dsl_sb_current.length()!=0)){
                  dsl_v_tokens.addElement(dsl_sb_current.toString());
                  dsl_sb_current = new StringBuffer();
                }
            } else {
              //First quotes have been treated above;
              //whitespace also; now we are left with any other string:-o
              dsl_sb_current.append(str_next_tok);
            }

          bo_last_token_has_been_quoted = false;
          break;

      } // end switch (in_state)

    } // end while tokenizer
    // Flushes the last argument, which has no space after it.
    if(bo_last_token_has_been_quoted || (dsl_sb_current.length()!=0))
      dsl_v_tokens.addElement(dsl_sb_current.toString());
    // An open quote fails the whole call instead of returning a partial result.
    if(in_state != in_state_normal)
      throw new Exception("Unbalanced quotes in " + str_to_process);

    final String[] strr_tokens = new String[dsl_v_tokens.size()];
    dsl_v_tokens.copyInto(strr_tokens);

    return strr_tokens;
  } //m_split_cmdline


  /**
   * Returns the text after the first element starting with key plus separator. For example,
   * "port", "=" and "port=8080" give "8080". Elements must be non-null.
   */
  public static String m_read_key_value(
    final String str_key,
    final String str_sep,
    final String[] strr_args_in,
    final boolean bo_throw_exc,
    final String str_modulename)
    throws Exception {

    final String str_to_find = str_key + str_sep;
    // A null array always throws; a missing key throws only with bo_throw_exc.
    if (strr_args_in == null) {
      throw new Exception(str_modulename
              + " m_read_key_value: Input parameter strr_args_in is null.");
    }
    for (int i = 0; i < strr_args_in.length; i++) {
      if (strr_args_in[i].startsWith(str_to_find)) {
        return strr_args_in[i].substring(str_to_find.length());
      }
    }
    if (bo_throw_exc) {
      throw new Exception(str_modulename
              + " m_read_key_value: key not found: "
              + str_key);
    } else { //just log & continue
      Log.ds_log.m_log(null, 800,  str_modulename
              + "m_read_key_value: key not found: "
              + str_key + "  -> ignored", (new Integer(820200)), null);
    }
    // Null means the key was not found, which is different from an empty value that was found.
    return null;
  } //m_read_key_value
}
