/*
 * Checked exception for calendar sync failures, built on protobuf's ServiceException with a
 * message and an optional cause.
 */
package br.com.meldaria.modelcore.sincagenda;

import com.google.protobuf.ServiceException;

public class GoogleCalendarSyncException extends ServiceException {

	public GoogleCalendarSyncException(String msg) {
		super(msg);
	}

	public GoogleCalendarSyncException(String msg, Throwable e) {
		super(msg, e);
	}

}
