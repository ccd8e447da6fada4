// Replacement for br.com.meldaria.skw.environment.DataSource (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The application server's database pool settings (a properties file).
 */
public class DataSource {

	private final Properties properties = new Properties();

	public DataSource() {
	}

	public static DataSource load(File file) throws IOException {
		DataSource ds = new DataSource();
		if (file.isFile()) {
			InputStream in = new FileInputStream(file);
			try {
				ds.properties.load(in);
			} finally {
				in.close();
			}
		}
		return ds;
	}

	public int getPoolSizeMin() {
		return Integer.parseInt(properties.getProperty("pool.size.min", "1"));
	}

	public void setPoolSizeMin(int n) {
		properties.setProperty("pool.size.min", String.valueOf(n));
	}

	public int getPoolSizeMax() {
		return Integer.parseInt(properties.getProperty("pool.size.max", "20"));
	}

	public void setPoolSizeMax(int n) {
		properties.setProperty("pool.size.max", String.valueOf(n));
	}

	public String getUrl() {
		return properties.getProperty("url");
	}

	/**
	 * Writes the settings to the file, with the comment.
	 */
	public void save(File file, String comment) throws IOException {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			properties.store(out, comment);
		} finally {
			out.close();
		}
	}
}
