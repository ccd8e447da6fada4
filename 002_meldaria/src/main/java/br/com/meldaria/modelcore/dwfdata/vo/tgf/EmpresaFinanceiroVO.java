/*
 * Declares a value object that is both an EntityVO and a DynamicVO, with get/set pairs for
 * BigDecimal codes and String flags. IPIINCICMS, REDICMSBCPISCONFINS and REDDIFALBCPISCOF have
 * only getters, so this interface can read them but not assign them.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface EmpresaFinanceiroVO extends EntityVO, DynamicVO {
	BigDecimal getCODEMP();

	void setCODEMP(BigDecimal codemp);

	BigDecimal getCODLANCBCOREC();

	void setCODLANCBCOREC(BigDecimal codlancbcorec);

	BigDecimal getCODLANCBCOPAG();

	void setCODLANCBCOPAG(BigDecimal codlancbcopag);
	
	/**
	 * CALCICMS, TRABCOMIPI, CALCFUNRURAL and CALCIRRF are String flags rather than booleans, so
	 * callers compare their text values.
	 */
	void setCALCICMS(String calcicms);

    String getCALCICMS();

    void setTRABCOMIPI(String trabcomipi);
    
    String getTRABCOMIPI();
    
    void setCALCFUNRURAL(String calcfunrural);
    
    String getCALCFUNRURAL();
    
    void setCALCIRRF(String calcirrf);	
    
    String getCALCIRRF();	
    
    BigDecimal getEMPDESTINOWMS();
    void setEMPDESTINOWMS(BigDecimal empdestinowms);

    BigDecimal getCODENDWMS();
	void setCODENDWMS(BigDecimal codendwms);
	
	/**
	 * CSTIPISAI and CSTIPIENT are BigDecimal here, so compare them with compareTo rather than
	 * equals.
	 */
	BigDecimal getCSTIPISAI();
	void setCSTIPISAI(BigDecimal cstipisai);
	
	BigDecimal getCSTIPIENT();
	void setCSTIPIENT(BigDecimal cstipient);
	void setNFE(String temnfe);
	String getNFE();
	String getIPIINCICMS();
	public String getREDICMSBCPISCONFINS();
	public String getREDDIFALBCPISCOF();
	
}
