// Replacement for br.com.meldaria.skw.environment.utils.EnvironmentUtil (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import br.com.meldaria.skw.environment.SystemBinaryInfo;
import br.com.meldaria.skw.environment.SystemI18nInfo;
import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.upd.MsgHandler;

/**
 * Facts about the machine, the JVM, the database and the installed system.
 */
public class EnvironmentUtil {

	public enum SO {
		Linux, Windows, Mac, Other
	}

	/** The file of the installed system's build facts, in the server's configuration folder. */
	public static final String BINARY_INFO_FILE = "skw-binary.properties";

	private EnvironmentUtil() {
	}

	/**
	 * Closes each item that is not null, ignoring failures.
	 */
	public static void close(AutoCloseable... items) {
		if (items == null) {
			return;
		}
		for (AutoCloseable c : items) {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
					// closing failed: nothing more to do with the item
				}
			}
		}
	}

	public static SO getSO() {
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.contains("linux")) {
			return SO.Linux;
		}
		if (os.contains("windows")) {
			return SO.Windows;
		}
		if (os.contains("mac")) {
			return SO.Mac;
		}
		return SO.Other;
	}

	public static String getJavaVersion() {
		return System.getProperty("java.version");
	}

	public static long getTotalBytesRamMemory() {
		java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			return ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize();
		}
		return Runtime.getRuntime().maxMemory();
	}

	/** "dd/MM/yyyy HH:mm:ss". */
	public static DateFormat getStdDateFormat() {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	}

	/** Build-stamp form "yyyyMMdd-HHmm". */
	public static DateFormat getHudsonDateFormat() {
		return new SimpleDateFormat("yyyyMMdd-HHmm");
	}

	/**
	 * Compares dotted versions number by number ("1.10" &gt; "1.9"); the third argument, when not
	 * null, is the separator (default ".").
	 *
	 * @return negative, zero or positive as v1 is lower, equal or higher than v2.
	 */
	public static int compareVersion(String v1, String v2, String separator) {
		String sep = java.util.regex.Pattern.quote(separator == null ? "." : separator);
		String[] a = v1 == null ? new String[0] : v1.trim().split(sep);
		String[] b = v2 == null ? new String[0] : v2.trim().split(sep);
		int n = Math.max(a.length, b.length);
		for (int i = 0; i < n; i++) {
			long x = i < a.length ? leadingNumber(a[i]) : 0;
			long y = i < b.length ? leadingNumber(b[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static long leadingNumber(String s) {
		int i = 0;
		while (i < s.length() && Character.isDigit(s.charAt(i))) {
			i++;
		}
		return i == 0 ? 0 : Long.parseLong(s.substring(0, Math.min(i, 18)));
	}

	/**
	 * The database's character set (Oracle's NLS_CHARACTERSET, else the driver's view of it).
	 */
	public static String getDataBaseCharset(Connection c) throws Exception {
		Statement st = c.createStatement();
		try {
			ResultSet rs = st.executeQuery("SELECT VALUE FROM NLS_DATABASE_PARAMETERS WHERE PARAMETER = 'NLS_CHARACTERSET'");
			try {
				if (rs.next()) {
					return rs.getString(1);
				}
			} finally {
				rs.close();
			}
		} catch (java.sql.SQLException e) {
			return c.getMetaData().getDatabaseProductName() + " " + System.getProperty("file.encoding");
		} finally {
			st.close();
		}
		return null;
	}

	/**
	 * The installed system's build facts, from BINARY_INFO_FILE of the server's configuration folder
	 * (keys version, numeric.version, revision, build.date as yyyy-MM-dd HH:mm:ss), else from the
	 * system properties skw.version, skw.numeric.version, skw.revision, skw.build.date; null when no
	 * version is known.
	 */
	public static SystemBinaryInfo getSystemBinaryInfo(Connection connection) throws Exception {
		Properties p = binaryProperties();
		String version = p.getProperty("version", System.getProperty("skw.version"));
		if (version == null) {
			return null;
		}
		return new SystemBinaryInfo(version, p.getProperty("numeric.version", System.getProperty("skw.numeric.version")),
				Long.parseLong(p.getProperty("revision", System.getProperty("skw.revision", "0")).trim()), parseDate(p.getProperty("build.date", System.getProperty("skw.build.date"))));
	}

	/**
	 * The build of each installed language pack, by upper-case locale, from the keys
	 * i18n.LOCALE.build.date of BINARY_INFO_FILE.
	 */
	public static Map<String, SystemI18nInfo> getSystemI18nInfoByLocales(Connection connection, MsgHandler msgHandler) throws Exception {
		Map<String, SystemI18nInfo> ret = new TreeMap<String, SystemI18nInfo>();
		Properties p = binaryProperties();
		for (Enumeration<?> e = p.propertyNames(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			if (k.startsWith("i18n.") && k.endsWith(".build.date")) {
				String locale = k.substring(5, k.length() - ".build.date".length()).toUpperCase();
				Date d = parseDate(p.getProperty(k));
				if (d == null) {
					if (msgHandler != null) {
						msgHandler.showMsg(MsgHandler.MsgType.WARN, "Bad build date for language " + locale + ": " + p.getProperty(k), null);
					}
					continue;
				}
				ret.put(locale, new SystemI18nInfo(locale, d));
			}
		}
		return ret;
	}

	/**
	 * An identifier of this application server: host name, server home and the given facts.
	 */
	public static String buildApplicationServerID(Map<String, String> extraInfo) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		try {
			m.put("host", InetAddress.getLocalHost().getHostName());
		} catch (IOException e) {
			m.put("host", "localhost");
		}
		m.put("home", Server.instance().getHome().getAbsolutePath());
		if (extraInfo != null) {
			m.putAll(extraInfo);
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : m.entrySet()) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	private static Properties binaryProperties() throws IOException {
		Properties p = new Properties();
		File f = new File(Server.instance().getConfigDir(), BINARY_INFO_FILE);
		if (f.isFile()) {
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		}
		return p;
	}

	private static Date parseDate(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		for (String fmt : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
			try {
				return new SimpleDateFormat(fmt).parse(s.trim());
			} catch (java.text.ParseException e) {
				// next form
			}
		}
		return null;
	}
}
