/*
 * Declares get/set pairs for an ImpostoVO record and extends both EntityVO and DynamicVO. Every
 * property here has both a getter and a setter. Its CODIMP property has the same name and type as
 * CODIMP on ImpostoFinanceiroVO and ImpostoNotaVO, whose getImposto returns an EntityVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ImpostoVO extends EntityVO, DynamicVO {
	/**
	 * Most properties are String. Only CODIMP, VLRMIN, CODCTACTB1 and CODCTACTB2 are BigDecimal.
	 */
	public void setATIVO( String value ); 
	public String getATIVO( ); 

	public void setCALCBASEMENSAL( String value ); 
	public String getCALCBASEMENSAL( );
	
	public void setCODIMP( BigDecimal value ); 
	public BigDecimal getCODIMP( );
	
	public void setNOMEIMP( String value ); 
	public String getNOMEIMP( ); 
	
	public void setDESCRICAO( String value ); 
	public String getDESCRICAO( );
	
	public void setREGRA( String value ); 
	public String getREGRA( ); 
	
	public void setACUMBASEICMS( String value ); 
	public String getACUMBASEICMS( ); 
	
	public void setACUMBASEIPI( String value ); 
	public String getACUMBASEIPI( ); 
	
	public void setVLRMIN( BigDecimal value ); 
	public BigDecimal getVLRMIN( );
	
	public void setCODCTACTB1( BigDecimal value ); 
	public BigDecimal getCODCTACTB1( );
	
	public void setCODCTACTB2( BigDecimal value ); 
	public BigDecimal getCODCTACTB2( );
	
	public void setUSARPRECOCUSTO( String value ); 
	public String getUSARPRECOCUSTO( ); 
	
	public void setUSAPRECOCUSTO( String value ); 
	public String getUSAPRECOCUSTO( ); 
	
	public void setGRUPOVLRMIN( String value ); 
	public String getGRUPOVLRMIN( ); 
}
