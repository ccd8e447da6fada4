/*
 * Before a header update whose operation type has CUPOMFISCAL set, checks the note's financial
 * installments against the note total. It loads Financeiro rows for the NUNOTA, excluding
 * DESDOBDUPL M, V, F and K. It sums positive amounts from the header's company in ascending order.
 * The update is rejected when the running sum exceeds VLRNOTA while more rows remain. Confirmation
 * of complement notes skips the check.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;
import java.util.Iterator;

public class CupomFinanceiro extends RegraAdapter {
    
    public void beforeUpdate(ContextoRegra ctx) throws Exception {

    	boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota",false);
	    boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento",false);
	    
	    if (confirmando && ehNotaComplemento){
	    	return;
	    } 
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        // Populates the detached header VO through the CabecalhoNota DAO before its TipoOperacao
        // reference is read.
        dao.populateDeattachedValueObject(cabVO, null, true);
        DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
    	if (tipoOperacaoVO.asBoolean("CUPOMFISCAL")){
        FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUNOTA <> 0 AND this.NUFIN > 0 " +
        		"AND (this.DESDOBDUPL IS NULL OR (this.DESDOBDUPL <> 'M' AND this.DESDOBDUPL <> 'V' AND this.DESDOBDUPL <> 'F' AND this.DESDOBDUPL <> 'K'))",
                new Object[] {cabVO.asBigDecimal("NUNOTA")});
	        // Ascending VLRDESDOB makes the smallest installments add up first, which matches the
	        // error text about the lowest-valued ones.
	        finder.setOrderBy("this.VLRDESDOB");
    	    Collection<?> finaanceiros = dwfEntityFacade.findByDynamicFinderAsVO(finder);
    	    double vlrFinan = 0;
    	    int parcelas = 0;
    	    String mensagem;
    	    Iterator<?> ite = finaanceiros.iterator();
    	    
    		DynamicVO finVO = ite.hasNext() ? (DynamicVO)ite.next() : null;

    		while (finVO != null) {
    			// Soma apenas parcelas positivas da mesma empresa da nota
            	if (finVO.asDouble("VLRDESDOB") > 0) {
            		if (finVO.asInt("CODEMP") == cabVO.asInt("CODEMP")) {
    	        		vlrFinan += finVO.asDouble("VLRDESDOB");
    	        		parcelas++;
            		}
            	}
            	finVO = ite.hasNext() ? (DynamicVO)ite.next() : null;
            	
            	// The test runs only after the next row is fetched and only if that row exists, so
            	// the last row is never tested. Example: VLRNOTA 100 with installments 50, 60, 70.
            	// After 50 there is no error; after 110 with 70 still pending, the error names 2
            	// installments. With 30, 40, 50 the final 120 passes.
            	if (finVO  != null && vlrFinan > cabVO.asDouble("VLRNOTA")) {
					
					// parcelas counts only rows actually added to the sum, so one counted row gets
					// the singular text.
					if (parcelas > 1) {
						mensagem = "A somatória das " + parcelas + " parcelas";
					} else {
						mensagem = "O valor da parcela";
					}
					
	        		throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03487", 
	        				new IllegalStateException(mensagem + " de menor valor\n" 
	        						+ "deve ser menor que o total da nota."));
            	}
    		}
       	}
    }
}
