/*
 * Declares getter and setter pairs for BigDecimal and Timestamp properties, plus one read-only
 * link returned as EntityVO. Like ProdutoEnderecoVO, it extends EntityVO and DynamicVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface RecebimentoVO extends EntityVO, DynamicVO
{

	public abstract BigDecimal getNURECEBIMENTO();

	public abstract void setNURECEBIMENTO(BigDecimal paramBigDecimal);

	public abstract BigDecimal getNUTAREFA();

	public abstract void setNUTAREFA(BigDecimal paramBigDecimal);

	public abstract BigDecimal getNUNOTA();

	public abstract void setNUNOTA(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODDOCA();

	public abstract void setCODDOCA(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODENDDOCA();

	public abstract void setCODENDDOCA(BigDecimal paramBigDecimal);

	/**
	 * SITUACAO is a BigDecimal here, as in SeparacaoVO, but a String in TarefaVO, so values cannot
	 * be copied between them without conversion.
	 */
	public abstract BigDecimal getSITUACAO();

	public abstract void setSITUACAO(BigDecimal paramBigDecimal);

	public abstract Timestamp getDTRECEBIMENTO();

	public abstract void setDTRECEBIMENTO(Timestamp paramTimestamp);

	public abstract BigDecimal getNUCONFERENCIA();

	public abstract void setNUCONFERENCIA(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODUSU();

	public abstract void setCODUSU(BigDecimal paramBigDecimal);

	public abstract Timestamp getDTALTER();

	public abstract void setDTALTER(Timestamp paramTimestamp);

	public abstract BigDecimal getSTATUSCONF();

	public abstract void setSTATUSCONF(BigDecimal paramBigDecimal);

	public abstract BigDecimal getPRIORIDADE();

	public abstract void setPRIORIDADE(BigDecimal paramBigDecimal);

	/**
	 * No setter is declared for this link, so callers can read it but cannot replace it through
	 * this interface.
	 */
	public abstract EntityVO getCabecalhoNota();
}
