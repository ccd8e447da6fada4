/*
 * Holds one set of telemetry settings and host readings, such as operating system, CPU count,
 * memory figures and monitoring flags, as public mutable fields. Callers build it with a
 * constructor or fill the fields directly, then use the boolean checks to see which monitors are
 * switched on.
 */
package br.com.meldaria.modelcore.telemetry;

import java.math.BigDecimal;

public class TelemetryObject {

	public BigDecimal codTele;
	public String osName;
	public String osVersion;
	public String osArchitecture;
	public String amountCPU;
	public String monitorCPU;
	public String monitorMemory;
	public String monitorGC;
	public String monitorLiveThreads;
	public String longOpsAtive;
	public String statSysFreq;
	public String statSysTime;
	public String populatedTable;
	public String memTotal;
	public String maxHeap;
	public String javaVMArgs;
	
	/**
	 * Leaves memTotal, maxHeap and javaVMArgs null. The argument order puts statSysFreq,
	 * statSysTime and populatedTable before longOpsAtive, which differs from the field order.
	 */
	public TelemetryObject(BigDecimal codTele, String osName, String osVersion, String osArchitecture, String amountCPU, String monitorCPU, String monitorMemory, String monitorGC, String monitorLiveThreads, String statSysFreq, String statSysTime, String populatedTable, String longOpsAtive) {
		
		this.codTele = codTele;
		this.osName = osName;
		this.osVersion = osVersion;
		this.osArchitecture = osArchitecture;
		this.amountCPU = amountCPU;
		this.monitorCPU = monitorCPU;
		this.monitorMemory = monitorMemory;
		this.monitorGC = monitorGC;
		this.monitorLiveThreads = monitorLiveThreads;
		this.statSysFreq = statSysFreq;
		this.statSysTime = statSysTime;
		this.populatedTable = populatedTable;
		this.longOpsAtive = longOpsAtive;
	}
	
	public TelemetryObject(BigDecimal codTele, String osName, String osVersion, String osArchitecture, String amountCPU, String monitorCPU, String monitorMemory, String monitorGC, String monitorLiveThreads, String statSysFreq, String statSysTime, String populatedTable, String longOpsAtive, String memTotal, String maxHeap, String javaVMArgs) {
		
		this.codTele = codTele;
		this.osName = osName;
		this.osVersion = osVersion;
		this.osArchitecture = osArchitecture;
		this.amountCPU = amountCPU;
		this.monitorCPU = monitorCPU;
		this.monitorMemory = monitorMemory;
		this.monitorGC = monitorGC;
		this.monitorLiveThreads = monitorLiveThreads;
		this.statSysFreq = statSysFreq;
		this.statSysTime = statSysTime;
		this.populatedTable = populatedTable;
		this.longOpsAtive = longOpsAtive;
		this.memTotal = memTotal;
		this.maxHeap = maxHeap;
		this.javaVMArgs = javaVMArgs;
	}
	
	/**
	 * Leaves every field null, so each isMonitor check returns false until its flag is assigned.
	 */
	public TelemetryObject(){
		super();
	}
	
	/**
	 * Returns true only when the flag is "S" in either case. Null, "N" or any other text gives
	 * false, because equalsIgnoreCase returns false for a null argument.
	 */
	public boolean isMonitorCPU() {
		return "S".equalsIgnoreCase(this.monitorCPU);
	}
	
	public boolean isMonitorMemory() {
		return "S".equalsIgnoreCase(this.monitorMemory);
	}
	
	public boolean isMonitorGC() {
		return "S".equalsIgnoreCase(this.monitorGC);
	}
	
	public String getStatSysFreq() {
		return this.statSysFreq;
	}
	
}
