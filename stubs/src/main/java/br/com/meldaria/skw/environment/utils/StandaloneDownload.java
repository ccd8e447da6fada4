// Replacement for br.com.meldaria.skw.environment.utils.StandaloneDownload (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a URL (given by the caller's settings) to a file, on the calling thread.
 */
public class StandaloneDownload {

	private final String url;
	private final File file;

	public StandaloneDownload(String url, File file) {
		this.url = url;
		this.file = file;
	}

	public void execute() throws IOException {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		InputStream in = new URL(url).openStream();
		try {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
	}
}
