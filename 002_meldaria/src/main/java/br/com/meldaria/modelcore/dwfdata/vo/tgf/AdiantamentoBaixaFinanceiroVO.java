/*
 * Declares a value object over EntityVO with get/set pairs for four BigDecimal properties and the
 * Timestamp DHMOV. Two further getters return related records typed only as EntityVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface AdiantamentoBaixaFinanceiroVO extends EntityVO {
	public BigDecimal getNUANTECIPA();
	public void setNUANTECIPA(BigDecimal nuantecipa);
	public BigDecimal getNUFIN();
	public void setNUFIN(BigDecimal nufin);
	public Timestamp getDHMOV();
	public void setDHMOV(Timestamp dhmov);
	public BigDecimal getVLRTAXA();
	public void setVLRTAXA(BigDecimal vlrtaxa);
	public BigDecimal getCODUSU();
	public void setCODUSU(BigDecimal codusu);
	/**
	 * Neither related record has a setter, and callers needing a more specific type must cast the
	 * result.
	 */
	public EntityVO getFinanceiro();
	public EntityVO getUsuario();
}
