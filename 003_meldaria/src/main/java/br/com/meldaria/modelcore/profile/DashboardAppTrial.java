/*
 * Keeps a trial expiry per device for a dashboard app. The singleton constructor loads these
 * records once from dap.cfg, in the shared configuration directory, into a static map keyed by
 * device id. criaRegistro appends a new encrypted line and updates the map, while hasEntry and
 * hasExpired only read the map. Records are only appended to the file, so one device can have
 * several lines.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.nfe.util.CryptUtil;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DashboardAppTrial {

	public static final File REG_JBOSS_CONF_DIR = RegistroEmpresaSemLicenca.REG_JBOSS_CONF_DIR;

	private static final File CONFIG_FILE = new File(REG_JBOSS_CONF_DIR, "dap.cfg");

	public static final int DIAS_LIMITE_MELDARIA = 15;

	public static final int DIAS_LIMITE_JIVA = 60;

	private static DashboardAppTrial instance;

	/**
	 * This must stay above the static block, because static initializers run in text order and the
	 * constructor called there writes into this map.
	 */
	private static Map<String, DeviceInfo> DEVICE_INFO = new HashMap<String, DeviceInfo>();

	static {
		if (!REG_JBOSS_CONF_DIR.exists())
			REG_JBOSS_CONF_DIR.mkdirs();
		instance = new DashboardAppTrial();
	}

	private DashboardAppTrial() {
		CryptUtil decoder = new CryptUtil();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(CONFIG_FILE));
			if (reader != null) {
				String fileLine = null;
				while ((fileLine = reader.readLine()) != null) {
					// Blank lines are skipped, and a line that fails to decrypt is skipped by the
					// continue below, so one damaged record does not stop the other lines from
					// loading.
					if (StringUtils.getEmptyAsNull(fileLine) != null) {
						String decripted = null;
						try {
							decripted = decoder.decrypt(fileLine);
						} catch (Exception e) {
							continue;
						}

						String[] lineValues = decripted.split(";");
						// Only lines with exactly three fields, in the "id;app;timestamp" form
						// from DeviceInfo.toString, are kept. An id or app name containing ';'
						// splits into more fields, and that record is ignored.
						if (lineValues.length == 3) {
							String deviceId = lineValues[0];
							String appName = lineValues[1];
							String timestamp = lineValues[2];

							DeviceInfo device = new DeviceInfo();
							device.aparelhoId = deviceId;
							device.appName = appName;
							device.timestamp = new Long(timestamp);
							synchronized (DEVICE_INFO) {
								// put replaces any earlier line for the same device, so the last
								// appended record for an id is the one in effect after a load.
								DEVICE_INFO.put(deviceId, device);
								DEVICE_INFO.notifyAll();
							}
						}
					}
				}
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static DashboardAppTrial getInstance() {
		return instance;
	}

	/**
	 * Sets the expiry to now plus DIAS_LIMITE_JIVA days under the JivaW profile, otherwise
	 * DIAS_LIMITE_MELDARIA days. The record is appended encrypted, and any in-memory entry for the
	 * device is replaced. A failed write is only logged, so the entry still counts for this run.
	 */
	public void criaRegistro(Map<String, String> mobileData) throws Exception {

		String aparelhoId = mobileData.get("idAparelho");
		String appName = mobileData.get("appName");

		Calendar expireDate = Calendar.getInstance();

		if (ApplicationProfileManager.getInstance().isJivaW()) {
			expireDate.add(Calendar.DAY_OF_MONTH, DIAS_LIMITE_JIVA);
		} else {
			expireDate.add(Calendar.DAY_OF_MONTH, DIAS_LIMITE_MELDARIA);
		}

		expireDate.getTimeInMillis();

		DeviceInfo device = new DeviceInfo();
		device.aparelhoId = aparelhoId;
		device.appName = appName;
		device.timestamp = expireDate.getTimeInMillis();

		Writer output = null;
		try {
			// Append mode keeps the earlier records in the file, and the reload order makes this
			// newest line win.
			output = new BufferedWriter(new FileWriter(CONFIG_FILE, true));
			output.write(device.toEncryptedString());
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (output != null)
				output.close();
		}

		synchronized (DEVICE_INFO) {
			DEVICE_INFO.put(aparelhoId, device);
			DEVICE_INFO.notifyAll();
		}
	}

	public boolean hasEntry(String idAparelho) {

		synchronized (DEVICE_INFO) {
			if (DEVICE_INFO != null) {
				boolean hasEntry = DEVICE_INFO.containsKey(idAparelho);
				DEVICE_INFO.notifyAll();
				return hasEntry;
			} else {
				return false;
			}
		}
	}

	/**
	 * A device with no record counts as expired. Otherwise the stored day is kept and the time is
	 * set to HOUR 12 with PM, which a lenient Calendar resolves to midnight at the end of that
	 * day. For example, a timestamp at 10:00 on day D expires only after 00:00 of day D+1.
	 */
	public boolean hasExpired(String idAparelho) {
		synchronized (DEVICE_INFO) {
			DeviceInfo device = DEVICE_INFO.get(idAparelho);
			DEVICE_INFO.notifyAll();
			if (device != null) {
				Calendar expireDate = Calendar.getInstance();
				expireDate.setTimeInMillis(device.timestamp);
				expireDate.set(Calendar.AM_PM, Calendar.PM);
				expireDate.set(Calendar.HOUR, 12);
				expireDate.set(Calendar.MINUTE, 0);
				expireDate.set(Calendar.SECOND, 0);
				expireDate.set(Calendar.MILLISECOND, 0);

				Calendar today = Calendar.getInstance();
				return today.after(expireDate);
			} else {
				return true;
			}
		}
	}

	/**
	 * Holds one record, and timestamp is the expiry in epoch milliseconds. The constructor and
	 * criaRegistro fill the fields directly.
	 */
	private static class DeviceInfo {
		String aparelhoId;
		String appName;
		Long timestamp;
		CryptUtil encoder = new CryptUtil();

		public String toString() {
			return new StringBuilder().append(aparelhoId).append(";").append(appName).append(";").append(timestamp.toString()).toString();
		}

		public String toEncryptedString() {
			final String eol = System.getProperty("line.separator");
			String encripted = null;
			try {
				encripted = encoder.encrypt(toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If encryption threw, encripted is null and String.valueOf writes the text "null" as
			// the line.
			return new StringBuilder(String.valueOf(encripted)).append(eol).toString();
		}
	}

}
