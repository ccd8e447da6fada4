/*
 * Declares accessors for a value object over EntityVO. Most properties have both a getter and a
 * setter. NROPARCELAS, CODTCF, TIPJURO, TIPTAXA and TAXAJURO have only getters, so code holding
 * this interface can read them but cannot assign them.
 */
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface TipoNegociacaoVO extends EntityVO {
	public java.math.BigDecimal getCODTIPVENDA();
	public void setCODTIPVENDA(java.math.BigDecimal codtipvenda);
	public java.sql.Timestamp getDHALTER();
	public void setDHALTER(java.sql.Timestamp dhalter);
	public String getDESCRTIPVENDA();
	public void setDESCRTIPVENDA(String descrtipvenda);
	public String getSUBTIPOVENDA();
	public void setSUBTIPOVENDA(String subtipovenda);
	public String getPODECONSUMIDOR();
	public void setPODECONSUMIDOR(String podeconsumidor);
	public java.math.BigDecimal getNROPARCELAS();
	public java.math.BigDecimal getCODTCF();
	public java.math.BigDecimal getBASEPRAZO();
	public void setBASEPRAZO(java.math.BigDecimal baseprazo);
	public String getFIXAVENC();
	public void setFIXAVENC(String fixavenc);
	public String getEMITEBOLETA();
	public void setEMITEBOLETA(String emiteboleta);
	public String getTIPJURO();
	public String getTIPTAXA();
	/**
	 * TAXAJURO uses the imported BigDecimal, which is the same type as the fully qualified
	 * java.math.BigDecimal used above.
	 */
	public BigDecimal getTAXAJURO();
}
