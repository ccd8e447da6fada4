// Replacement for br.com.meldaria.skw.environment.cluster.ClusterUpdateParams (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.cluster;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a binary update of the cluster's nodes carries.
 */
public class ClusterUpdateParams {

	public enum WpmEndpoint {
		MODULE_UPLOAD, SYSTEM_UPLOAD
	}

	private File earFilePath;
	private String earFileName;
	private String earChecksum;
	private WpmEndpoint wpmEndpoint;
	private final Map<String, String> extraParameters = new LinkedHashMap<String, String>();

	public ClusterUpdateParams() {
	}

	public File getEarFilePath() {
		return earFilePath;
	}

	public void setEarFilePath(File earFilePath) {
		this.earFilePath = earFilePath;
	}

	public String getEarFileName() {
		return earFileName != null ? earFileName : earFilePath == null ? null : earFilePath.getName();
	}

	public void setEarFileName(String earFileName) {
		this.earFileName = earFileName;
	}

	public String getEarChecksum() {
		return earChecksum;
	}

	public void setEarChecksum(String earChecksum) {
		this.earChecksum = earChecksum;
	}

	public WpmEndpoint getWpmEndpoint() {
		return wpmEndpoint;
	}

	public void setWpmEndpoint(WpmEndpoint wpmEndpoint) {
		this.wpmEndpoint = wpmEndpoint;
	}

	public void addExtraParameters(String name, String value) {
		extraParameters.put(name, value);
	}

	public Map<String, String> getExtraParameters() {
		return extraParameters;
	}
}
