// Replacement for com.meldaria.util.ExcecaoUtil: the message to show for an exception.
package com.meldaria.util;

public class ExcecaoUtil {

	/** The innermost non-empty message of the chain (class name when none has one). */
	public static String getMessageFromException(Throwable t) {
		return ExceptionNavigator.getLastNotEmptyMessage(t);
	}
}
