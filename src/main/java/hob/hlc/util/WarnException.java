/*
 * Checked exception that adds nothing beyond Exception's optional message.
 */
package hob.hlc.util;

@SuppressWarnings("serial")
public class WarnException extends Exception {
	public WarnException() {
		super();
	}
	public WarnException(String msg) {
		super(msg);
	}
}
