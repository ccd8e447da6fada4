/*
 * Declares get/set pairs for an ImpostoFinanceiroVO record plus a read-only getImposto that
 * returns EntityVO. It extends EntityVO but not DynamicVO, so it cannot be used where a DynamicVO
 * is required without a cast.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ImpostoFinanceiroVO extends EntityVO {
	
	public void setALIQUOTA( BigDecimal value ); 
	public BigDecimal getALIQUOTA( ); 

	public void setBASE( BigDecimal value ); 
	public BigDecimal getBASE( ); 

	public void setCODIMP( BigDecimal value ); 
	public BigDecimal getCODIMP( ); 

	public void setDIGITADO( String value ); 
	public String getDIGITADO( ); 

	/**
	 * This is the same BigDecimal NUFIN that FinanceiroVO declares.
	 */
	public void setNUFIN( BigDecimal value );
	public BigDecimal getNUFIN( ); 

	public void setTIPIMP( BigDecimal value ); 
	public BigDecimal getTIPIMP( ); 

	public void setVALOR( BigDecimal value ); 
	public BigDecimal getVALOR( ); 

	public EntityVO getImposto();
}
