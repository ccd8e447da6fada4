/*
 * Declares a value object over EntityVO whose BigDecimal properties (such as NUACERTO, SEQUENCIA,
 * NUFIN and NUFINORIG), Timestamp DHALTER and String TIPACERTO are read and written through
 * get/set pairs.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface AcertoFreteVO extends EntityVO{
	void setNUACERTO(BigDecimal nuacerto);
	BigDecimal getNUACERTO();
	BigDecimal getSEQUENCIA();
	void setSEQUENCIA(BigDecimal sequencia);
	void setNUFIN(BigDecimal nufin);
	BigDecimal getNUFIN();
	void setNUNOTA(BigDecimal nunota);
	BigDecimal getNUNOTA();
	String getTIPACERTO();
	void setTIPACERTO(String tipacerto);
	void getTIPACERTO(String tipacerto);
	BigDecimal getCODUSU();
	void setCODUSU(BigDecimal codusu);
	Timestamp getDHALTER();
	void setDHALTER(Timestamp dhalter);
	BigDecimal getNUFINORIG();
	void setNUFINORIG(BigDecimal nufinorig);
}
