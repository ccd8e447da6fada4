/*
 * Mutable holder for six int measurements and a final status string, set together through the
 * constructor or one by one through setters, with no validation or computation.
 */
package br.com.meldaria.modelcore.telemetry;

public class DataBase {

	private int queryTime;
	private int dmlTime;
	private int procCallTime;
	private int metaTime;
	private int prepareTime;
	private int dsWait;
	/**
	 * Free-form text; the class restricts it to no set of values and accepts null.
	 */
	private String finalStatus;
	
	/**
	 * All six int arguments share a type, so the compiler cannot catch two swapped by position;
	 * each goes to the field of the same name.
	 */
	public DataBase(int queryTime, 
					int dmlTime, 
					int procCallTime, 
					int metaTime, 
					int prepareTime, 
					int dsWait, 
					String finalStatus) {
		
		super();
		this.queryTime = queryTime;
		this.dmlTime = dmlTime;
		this.procCallTime = procCallTime;
		this.metaTime = metaTime;
		this.prepareTime = prepareTime;
		this.dsWait = dsWait;
		this.finalStatus = finalStatus;
	}

	public int getQueryTime() {
		return queryTime;
	}
	
	public void setQueryTime(int queryTime) {
		this.queryTime = queryTime;
	}
	
	public int getDmlTime() {
		return dmlTime;
	}
	
	public void setDmlTime(int dmlTime) {
		this.dmlTime = dmlTime;
	}
	
	public int getProcCallTime() {
		return procCallTime;
	}
	
	public void setProcCallTime(int procCallTime) {
		this.procCallTime = procCallTime;
	}
	
	public int getMetaTime() {
		return metaTime;
	}
	
	public void setMetaTime(int metaTime) {
		this.metaTime = metaTime;
	}
	
	public int getPrepareTime() {
		return prepareTime;
	}
	
	public void setPrepareTime(int prepareTime) {
		this.prepareTime = prepareTime;
	}
	
	public int getDsWait() {
		return dsWait;
	}
	
	public void setDsWait(int dsWait) {
		this.dsWait = dsWait;
	}
	
	public String getFinalStatus() {
		return finalStatus;
	}
	
	public void setFinalStatus(String finalStatus) {
		this.finalStatus = finalStatus;
	}
	
}
