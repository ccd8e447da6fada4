/*
 * Declares a value object over EntityVO with a get/set pair for every property. There are ten
 * BigDecimal fields, three java.sql.Timestamp dates (REFERENCIA, DTMOV and VENCIMENTO) and three
 * Strings (TIPLANC, COMPLHIST and LIBERADO).
 */
package br.com.meldaria.modelcore.dwfdata.vo.tcb;

import br.com.meldaria.jape.vo.EntityVO;

public interface LancamentoVO extends EntityVO{
	void setCODEMP(java.math.BigDecimal codemp);
	java.math.BigDecimal getCODEMP();
	void setCODCONPAR(java.math.BigDecimal codconpar);
	java.math.BigDecimal getCODCONPAR();
	void setCODCENCUS(java.math.BigDecimal codcencus);
	java.math.BigDecimal getCODCENCUS();
	void setCODUSU(java.math.BigDecimal codusu);
	java.math.BigDecimal getCODUSU();
	void setCODHISTCTB(java.math.BigDecimal codhistctb);
	java.math.BigDecimal getCODHISTCTB();
	void setNUMDOC(java.math.BigDecimal numdoc);
	java.math.BigDecimal getNUMDOC();
	void setNUMLANC(java.math.BigDecimal numlanc);
	java.math.BigDecimal getNUMLANC();
	void setNUMLOTE(java.math.BigDecimal numlote);
	java.math.BigDecimal getNUMLOTE();
	void setCODCTACTB(java.math.BigDecimal codctactb);
	java.math.BigDecimal getCODCTACTB();
	/**
	 * For the three Timestamp properties the getter is declared before the setter. Declaration
	 * order has no effect on implementers or callers.
	 */
	java.sql.Timestamp getREFERENCIA();
	void setREFERENCIA(java.sql.Timestamp referencia);
	java.sql.Timestamp getDTMOV();
	void setDTMOV(java.sql.Timestamp dtmov);
	java.sql.Timestamp getVENCIMENTO();
	void setVENCIMENTO(java.sql.Timestamp vencimento);
	/**
	 * VLRLANC is BigDecimal, so arithmetic on it keeps exact decimal digits. Check equality with
	 * compareTo, since equals also compares scale, which makes 10.0 and 10.00 unequal.
	 */
	void setVLRLANC(java.math.BigDecimal vlrlanc);
	java.math.BigDecimal getVLRLANC();
	void setTIPLANC(String tiplanc);
	String getTIPLANC();
	void setCOMPLHIST(String complhist);
	String getCOMPLHIST();
	void setLIBERADO(String liberado);
	String getLIBERADO();
}
