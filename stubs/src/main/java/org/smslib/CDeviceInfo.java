// Stand-in for org.smslib.CDeviceInfo (SMS modem library, not served by any registry).
package org.smslib;

/**
 * What the modem answered about itself (null where it gave no answer).
 */
public class CDeviceInfo {

	String manufacturer;
	String model;
	String serialNo;
	String imsi;
	String swVersion;
	int batteryLevel;
	int signalLevel;

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public String getImsi() {
		return imsi;
	}

	public String getSwVersion() {
		return swVersion;
	}

	/** Battery charge in percent. */
	public int getBatteryLevel() {
		return batteryLevel;
	}

	/** Signal strength in percent. */
	public int getSignalLevel() {
		return signalLevel;
	}
}
