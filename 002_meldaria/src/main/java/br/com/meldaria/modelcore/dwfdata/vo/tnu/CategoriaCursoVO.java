/*
 * Declares accessor pairs for a record with a BigDecimal ID and a PARENT of the same type, a NAME,
 * a BigDecimal COURSECOUNT, VISIBLE held as a String, and BigDecimal SORTORDER and TIMEMODIFIED
 * columns.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tnu;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface CategoriaCursoVO extends EntityVO {
	public BigDecimal getID();
	
	public void setID(BigDecimal id);
	
	public BigDecimal getPARENT();
	
	public void setPARENT(BigDecimal parent);
	
	public String getNAME();
	
	public void setNAME(String name);
	
	public BigDecimal getCOURSECOUNT();
	
	public void setCOURSECOUNT(BigDecimal coursecount);
	
	public String getVISIBLE();
	
	public void setVISIBLE(String visible);
	
	/**
	 * Order by SORTORDER with compareTo, because BigDecimal.equals treats 1 and 1.0 as different.
	 */
	public BigDecimal getSORTORDER();
	
	public void setSORTORDER(BigDecimal sortorder);
	
	public BigDecimal getTIMEMODIFIED();
	
	public void getTIMEMODIFIED(BigDecimal timemodified);
	
}
