/*
 * Declares accessors for an EmpresaFinanceiroVO record, mostly get/set pairs with the getter
 * first. IPIINCICMS and REDICMSBCPISCONFINS have getters but no setters, so code holding only this
 * type can read them but not change them.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface EmpresaFinanceiroVO extends EntityVO, DynamicVO{
	
	public BigDecimal getCODEMP();
	public void setCODEMP( BigDecimal value );
	
	public BigDecimal getCODLANCBCOREC();
	public void setCODLANCBCOREC( BigDecimal value );
	
	public BigDecimal getCODLANCBCOPAG();
	public void setCODLANCBCOPAG( BigDecimal value );
	
	/**
	 * CALCICMS, TRABCOMIPI, CALCFUNRURAL and CALCIRRF are held as String rather than boolean. Any
	 * test on them is therefore a string comparison, in which null and a difference in case both
	 * fail equals.
	 */
	public void setCALCICMS (String value);
	public String getCALCICMS ();
	
	public void setTRABCOMIPI(String tRABCOMIPI);
	public String getTRABCOMIPI();
	
	public void setCALCFUNRURAL (String value);
	public String getCALCFUNRURAL ();
	
	public void setCALCIRRF (String value);
	public String getCALCIRRF ();
	
	public BigDecimal getEMPDESTINOWMS();
	public void setEMPDESTINOWMS(BigDecimal eMPDESTINOWMS);
	
	public BigDecimal getCODENDWMS();
	public void setCODENDWMS(BigDecimal cODENDWMS);
	
	public BigDecimal getCSTIPISAI();
	public void setCSTIPISAI(BigDecimal cSTIPISAI);
	
	public BigDecimal getCSTIPIENT();
	public void setCSTIPIENT(BigDecimal cSTIPIENT);
	
	public String getNFE();
	public void setNFE(String nFE);
	
	public String getIPIINCICMS();
	public String getREDICMSBCPISCONFINS();
	
	
}
