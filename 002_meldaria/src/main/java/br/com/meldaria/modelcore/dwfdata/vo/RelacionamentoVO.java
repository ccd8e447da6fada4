/*
 * Declares a value-object contract over EntityVO in which each of its thirteen properties has a
 * matching set and get method with the same upper-case name. The properties are BigDecimal codes
 * and numbers, two java.sql.Timestamp date-times and several Strings.
 */
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.EntityVO;

public interface RelacionamentoVO extends EntityVO {
	/**
	 * Numeric properties are BigDecimal. Compare them with compareTo rather than equals, because
	 * BigDecimal.equals also checks scale, so 1 and 1.0 are unequal.
	 */
	void setCODATENDENTE(java.math.BigDecimal codatendente);
	java.math.BigDecimal getCODATENDENTE();
	void setCODCONTATO(java.math.BigDecimal codcontato);
	java.math.BigDecimal getCODCONTATO();
	void setCODHIST(java.math.BigDecimal codhist);
	java.math.BigDecimal getCODHIST();
	void setCODPARC(java.math.BigDecimal codparc);
	java.math.BigDecimal getCODPARC();
	void setCODUSU(java.math.BigDecimal codusu);
	java.math.BigDecimal getCODUSU();
	void setCOMENTARIOS(String comentarios);
	String getCOMENTARIOS();
	/**
	 * DHCHAMADA and DHPROXCHAM are java.sql.Timestamp, which keeps nanosecond precision beyond
	 * java.util.Date.
	 */
	void setDHCHAMADA(java.sql.Timestamp dhchamada);
	java.sql.Timestamp getDHCHAMADA();
	void setDHPROXCHAM(java.sql.Timestamp dhproxcham);
	java.sql.Timestamp getDHPROXCHAM();
	void setNUMOS(java.math.BigDecimal numos);
	java.math.BigDecimal getNUMOS();
	void setNUREL(java.math.BigDecimal nurel);
	java.math.BigDecimal getNUREL();
	void setPENDENTE(String pendente);
	String getPENDENTE();
	void setSITUACAO(String situacao);
	String getSITUACAO();
	void setTIPCHAM(String tipcham);
	String getTIPCHAM();
}
