/*
 * Declares accessors for an ImpostoNotaVO record, plus a read-only getImposto. It extends only
 * EntityVO, and its NUNOTA and SEQUENCIA pair repeats the first two properties of ItemNotaVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ImpostoNotaVO extends EntityVO {
	
	public void setNUNOTA( BigDecimal nunota );
	public BigDecimal getNUNOTA(); 
	
	public void setSEQUENCIA( BigDecimal sequencia ); 
	public BigDecimal getSEQUENCIA(); 
	
	public void setCODIMP( BigDecimal value ); 
	public BigDecimal getCODIMP( ); 

	/**
	 * Apart from NUNOTA and SEQUENCIA, CODCID is the only property here with no counterpart on
	 * ImpostoFinanceiroVO.
	 */
	public void setCODCID( BigDecimal value );
	public BigDecimal getCODCID( ); 
	
	public void setBASE( BigDecimal value ); 
	public BigDecimal getBASE( ); 
	
	public void setVALOR( BigDecimal value ); 
	public BigDecimal getVALOR( ); 
	
	public void setALIQUOTA( BigDecimal value ); 
	public BigDecimal getALIQUOTA( ); 
	
	public void setTIPIMP( BigDecimal value ); 
	public BigDecimal getTIPIMP( );
	
	public void setDIGITADO( String value ); 
	public String getDIGITADO( );
	
	public EntityVO getImposto();
}
