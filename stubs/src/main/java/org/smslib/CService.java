// Stand-in for org.smslib.CService (SMS modem library, not served by any registry).
// It speaks plain AT commands (text mode) to a modem whose serial device is given by path, such as
// /dev/ttyUSB0, already set to the right speed; with no such device, connect() fails.
package org.smslib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class CService {

	private static final long TIMEOUT_MILLIS = 15000L;

	private final String port;
	private final int baudRate;
	private final String manufacturer;
	private final String model;
	private Object logger;
	private String simPin;
	private String smscNumber;
	private InputStream in;
	private OutputStream out;
	private CDeviceInfo deviceInfo;

	public CService(String port, int baudRate, String manufacturer, String model) {
		this.port = port;
		this.baudRate = baudRate;
		this.manufacturer = manufacturer;
		this.model = model;
	}

	public void setLogger(Object logger) {
		this.logger = logger;
	}

	public void setSimPin(String simPin) {
		this.simPin = simPin;
	}

	public void setSmscNumber(String smscNumber) {
		this.smscNumber = smscNumber;
	}

	/**
	 * The baud rate is only stored and returned; connect() opens the device as a plain file at
	 * whatever speed it already has, whereas SMSLib opens the serial port at this rate.
	 */
	public int getBaudRate() {
		return baudRate;
	}

	public void connect() throws IOException {
		File dev = new File(port == null ? "" : port);
		if (!dev.exists()) {
			throw new IOException("SMS modem not found at port '" + port + "'");
		}
		in = new FileInputStream(dev);
		out = new FileOutputStream(dev);
		command("ATE0");
		if (simPin != null && !simPin.isEmpty() && command("AT+CPIN?").contains("SIM PIN")) {
			command("AT+CPIN=\"" + simPin + "\"");
		}
		command("AT+CMGF=1");
		if (smscNumber != null && !smscNumber.isEmpty()) {
			command("AT+CSCA=\"" + smscNumber + "\"");
		}
		deviceInfo = null;
	}

	public void disconnect() throws IOException {
		try {
			if (in != null) {
				in.close();
			}
		} finally {
			in = null;
			if (out != null) {
				out.close();
			}
			out = null;
		}
	}

	public void sendMessage(COutgoingMessage msg) throws IOException {
		ensureConnected();
		if (msg.getValidityPeriod() >= 0) {
			int h = msg.getValidityPeriod();
			int vp = h <= 12 ? Math.max(0, h * 12 - 1) : h <= 24 ? 143 + (h - 12) * 2 : 167 + Math.min(h / 24, 30) - 1;
			command("AT+CSMP=" + (msg.getStatusReport() ? 49 : 17) + "," + Math.min(vp, 255) + ",0,0");
		}
		write("AT+CMGS=\"" + msg.getRecipient() + "\"\r");
		readUntil(">");
		write(msg.getText() + "\u001a");
		String answer = readUntil("OK");
		if (answer.contains("ERROR")) {
			throw new IOException("Modem refused the message: " + answer.trim());
		}
	}

	public CDeviceInfo getDeviceInfo() throws IOException {
		ensureConnected();
		if (deviceInfo == null) {
			CDeviceInfo info = new CDeviceInfo();
			info.manufacturer = firstLine(command("AT+CGMI"), manufacturer);
			info.model = firstLine(command("AT+CGMM"), model);
			info.serialNo = firstLine(command("AT+CGSN"), null);
			info.imsi = firstLine(command("AT+CIMI"), null);
			info.swVersion = firstLine(command("AT+CGMR"), null);
			info.batteryLevel = field(command("AT+CBC"), "+CBC:", 1);
			int rssi = field(command("AT+CSQ"), "+CSQ:", 0);
			info.signalLevel = rssi >= 0 && rssi <= 31 ? rssi * 100 / 31 : 0;
			deviceInfo = info;
		}
		return deviceInfo;
	}

	private void ensureConnected() throws IOException {
		if (in == null || out == null) {
			throw new IOException("Not connected to the SMS modem");
		}
	}

	private String command(String cmd) throws IOException {
		write(cmd + "\r");
		return readUntil("OK");
	}

	private void write(String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private String readUntil(String end) throws IOException {
		StringBuilder sb = new StringBuilder();
		long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (System.currentTimeMillis() < deadline) {
			if (in.available() > 0) {
				int c = in.read();
				if (c < 0) {
					break;
				}
				sb.append((char) c);
				String s = sb.toString();
				if (s.contains(end) || s.contains("ERROR")) {
					return s;
				}
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted waiting for the modem", e);
				}
			}
		}
		throw new IOException("SMS modem at " + port + " did not answer '" + end + "'");
	}

	private static String firstLine(String answer, String def) {
		for (String line : answer.split("[\r\n]+")) {
			String t = line.trim();
			if (!t.isEmpty() && !t.equals("OK")) {
				return t;
			}
		}
		return def;
	}

	private static int field(String answer, String prefix, int index) {
		int p = answer.indexOf(prefix);
		if (p < 0) {
			return 0;
		}
		String[] parts = answer.substring(p + prefix.length()).split("[\r\n]")[0].split(",");
		try {
			return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
