/*
 * Declares getter and setter pairs for BigDecimal codes and counters, two Timestamps and one
 * String property, with no linked-record getters. It extends DynamicVO and EntityVO. The order in
 * the extends clause has no effect in Java, so it behaves like the interfaces that list them the
 * other way round.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface SeparacaoVO extends DynamicVO, EntityVO
{

	public abstract BigDecimal getNUSEPARACAO();

	public abstract void setNUSEPARACAO(BigDecimal paramBigDecimal);

	/**
	 * NUTAREFA has the same name and BigDecimal type as in TarefaVO, RecebimentoVO and
	 * TarefaDependenteVO.
	 */
	public abstract BigDecimal getNUTAREFA();

	public abstract void setNUTAREFA(BigDecimal paramBigDecimal);

	public abstract BigDecimal getNUCONFERENCIA();

	public abstract void setNUCONFERENCIA(BigDecimal paramBigDecimal);

	public abstract BigDecimal getSITUACAO();

	public abstract void setSITUACAO(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODUSU();

	public abstract void setCODUSU(BigDecimal paramBigDecimal);

	public abstract Timestamp getDTSEPARACAO();

	public abstract void setDTSEPARACAO(Timestamp paramTimestamp);

	public abstract Timestamp getDTALTER();

	public abstract void setDTALTER(Timestamp paramTimestamp);

	public abstract BigDecimal getCODENDDOCA();

	public abstract void setCODENDDOCA(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODDOCA();

	public abstract void setCODDOCA(BigDecimal paramBigDecimal);

	public abstract BigDecimal getSTATUSCONF();

	public abstract void setSTATUSCONF(BigDecimal paramBigDecimal);

	public abstract BigDecimal getPRIORIDADE();

	public abstract void setPRIORIDADE(BigDecimal paramBigDecimal);

	public abstract BigDecimal getQTDCXSFLOWRACK();

	public abstract void setQTDCXSFLOWRACK(BigDecimal paramBigDecimal);

	/**
	 * FLOWRACK is a String while QTDCXSFLOWRACK is a BigDecimal; compare the String with equals,
	 * not ==.
	 */
	public abstract String getFLOWRACK();

	public abstract void setFLOWRACK(String paramString);

	public abstract BigDecimal getNUMNOTA();

	public abstract void setNUMNOTA(BigDecimal paramBigDecimal);

	public abstract BigDecimal getORDEMCARGA();

	public abstract void setORDEMCARGA(BigDecimal paramBigDecimal);
}
