/*
 * Declares getter and setter pairs for BigDecimal codes, two Timestamps and two String properties.
 * It adds a read-only EntityVO link and a read-only Collection of related records, and it extends
 * EntityVO only.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public abstract interface TarefaVO extends EntityVO
{

	public abstract BigDecimal getNUTAREFA();

	public abstract void setNUTAREFA(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODTAREFA();

	public abstract void setCODTAREFA(BigDecimal paramBigDecimal);

	/**
	 * SITUACAO is a String here but a BigDecimal in RecebimentoVO and SeparacaoVO.
	 */
	public abstract String getSITUACAO();

	public abstract void setSITUACAO(String paramString);

	public abstract BigDecimal getNUTAREFAORIGEM();

	public abstract void setNUTAREFAORIGEM(BigDecimal paramBigDecimal);

	public abstract BigDecimal getNUCONFERENCIA();

	public abstract void setNUCONFERENCIA(BigDecimal paramBigDecimal);

	public abstract BigDecimal getPRIORIDADE();

	public abstract void setPRIORIDADE(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODUSU();

	public abstract void setCODUSU(BigDecimal paramBigDecimal);

	public abstract BigDecimal getNUIVT();

	public abstract void setNUIVT(BigDecimal paramBigDecimal);

	public abstract Timestamp getDTALTER();

	public abstract void setDTALTER(Timestamp paramTimestamp);

	public abstract Timestamp getDTTAREFA();

	public abstract void setDTTAREFA(Timestamp paramTimestamp);

	public abstract String getPROATIVA();

	public abstract void setPROATIVA(String paramString);

	public abstract BigDecimal getCODPARC();

	public abstract void setCODPARC(BigDecimal paramBigDecimal);

	public abstract EntityVO getTipoTarefa();

	/**
	 * The Collection is raw, so elements come out as Object and need a cast that the compiler does
	 * not check; a wrong cast fails only at run time with ClassCastException.
	 */
	public abstract Collection getItemTarefa();
}
