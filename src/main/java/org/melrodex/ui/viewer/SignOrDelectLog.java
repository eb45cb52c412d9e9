package org.melrodex.ui.viewer;

/** The seal server's ERROR code for a sign or delete log. */
public class SignOrDelectLog {
	private String falg;

	public void setFalg(String falg) {
		this.falg = falg;
	}
}
