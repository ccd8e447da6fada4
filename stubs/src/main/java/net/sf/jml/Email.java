// Stand-in for net.sf.jml.Email (instant-messenger client library, not served by any registry).
// The messenger service no longer exists: a login always ends in exceptionCaught.
package net.sf.jml;

/**
 * A messenger address.
 */
public class Email {

	private final String emailAddress;

	private Email(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * The address, or null when the text is not an e-mail address.
	 */
	public static Email parseStr(String text) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		int at = t.indexOf('@');
		if (at <= 0 || at != t.lastIndexOf('@') || at == t.length() - 1 || t.contains(" ")) {
			return null;
		}
		return new Email(t.toLowerCase());
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Email && ((Email) o).emailAddress.equals(emailAddress);
	}

	@Override
	public int hashCode() {
		return emailAddress.hashCode();
	}

	@Override
	public String toString() {
		return emailAddress;
	}
}
