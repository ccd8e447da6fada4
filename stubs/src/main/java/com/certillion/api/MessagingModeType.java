// Stand-in for com.certillion.api.MessagingModeType (client type of a remote signing service, not served by any registry).
package com.certillion.api;

public enum MessagingModeType {

	SYNCH, ASYNCH_CLIENT_SERVER;

}
