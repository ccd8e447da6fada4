/*
 * Unchecked exception thrown by the embedded dashboard loader when a dashboard or gadget id falls
 * outside the configured id range.
 */
package br.com.meldaria.modelcore.dashboard;

public class DashboardIdOffsetNotAllowed extends RuntimeException {

	public DashboardIdOffsetNotAllowed(String message) {
		super(message);
	}

	public DashboardIdOffsetNotAllowed(Throwable cause) {
		super(cause);
	}

	public DashboardIdOffsetNotAllowed(String message, Throwable cause) {
		super(message, cause);
	}

}
