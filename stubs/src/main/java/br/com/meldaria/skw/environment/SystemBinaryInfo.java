// Replacement for br.com.meldaria.skw.environment.SystemBinaryInfo (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment;

import java.util.Date;

/**
 * Build facts of the installed system (EnvironmentUtil.getSystemBinaryInfo).
 */
public class SystemBinaryInfo {

	private final String skwVersion;
	private final String skwNumericVersion;
	private final long revisionNumber;
	private final Date buildDate;

	public SystemBinaryInfo(String skwVersion, String skwNumericVersion, long revisionNumber, Date buildDate) {
		this.skwVersion = skwVersion;
		this.skwNumericVersion = skwNumericVersion;
		this.revisionNumber = revisionNumber;
		this.buildDate = buildDate;
	}

	public String getSkwVersion() {
		return skwVersion;
	}

	public String getSkwNumericVersion() {
		return skwNumericVersion;
	}

	public long getRevisionNumber() {
		return revisionNumber;
	}

	public Date getBuildDate() {
		return buildDate;
	}

}
