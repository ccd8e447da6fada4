/*
 * Before a note header whose operation type is marked CUPOMFISCAL is updated, this rule reads the
 * note's financial installments in ascending order of value. It adds up every installment except
 * the last one reached and cancels the update when that sum exceeds the note total (VLRNOTA).
 * Complement notes being confirmed are skipped.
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

import java.util.Collection;
import java.util.Iterator;

public class CupomFinanceiro extends RegraAdapter {
	  @Override
	  public void beforeUpdate(ContextoRegra ctx) throws Exception {
	    boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
	    boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
	    if ((confirmando) && (ehNotaComplemento)) {
	      return;
	    }
	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    DynamicVO cabVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();
	    EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
	    dao.populateDeattachedValueObject(cabVO, null, true);
	    DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
	    
	    if (tipoOperacaoVO.asBoolean("CUPOMFISCAL")) {
	      // Only rows with a positive NUFIN whose DESDOBDUPL is null or not one of M, V, F or K
	      // are read. Ascending VLRDESDOB puts the smallest installments first.
	      FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUNOTA <> 0 AND this.NUFIN > 0 AND (this.DESDOBDUPL IS NULL OR (this.DESDOBDUPL <> 'M' AND this.DESDOBDUPL <> 'V' AND this.DESDOBDUPL <> 'F' AND this.DESDOBDUPL <> 'K'))", new Object[] { cabVO.asBigDecimal("NUNOTA") });
	      finder.setOrderBy("this.VLRDESDOB");
	      Collection<?> finaanceiros = dwfEntityFacade.findByDynamicFinderAsVO(finder);
	      double vlrFinan = 0.0D; int parcelas = 0;
	      Iterator<?> ite = finaanceiros.iterator();
	      DynamicVO finVO = null;
	      if (ite.hasNext()) {
	    	finVO = (DynamicVO)ite.next();
	      }
	      // Soma as parcelas de menor valor; a de maior valor (última) não entra na verificação
	      while (finVO != null) {
	    	// Rows with a zero or negative value, or from another company, add nothing and are not
	    	// counted, but the loop still moves past them.
	    	if ((finVO.asDouble("VLRDESDOB") > 0.0D) && (finVO.asInt("CODEMP") == cabVO.asInt("CODEMP"))) {
	          vlrFinan += finVO.asDouble("VLRDESDOB");
	          parcelas++;
	        }
	        finVO = null;
	        if (ite.hasNext()) {
				finVO = (DynamicVO) ite.next();
			}
	        // The sum is tested only while another row remains. For example, with VLRNOTA 100 and
	        // rows of 60, 70 and 80, the sum 130 reached at the second row breaks the loop, and
	        // the update fails naming 2 installments. With rows of 30, 40 and 50, the loop reaches
	        // the end and the rule returns.
	        if (finVO != null && vlrFinan > cabVO.asDouble("VLRNOTA")) {
	        	break;
	        }
	      }
	      if (finVO == null) {
	        return;
	      }
	      
	      String mensagem = null; 
	      // The message names the count of installments when more than one was added, and
	      // otherwise speaks of a single installment.
	      if (parcelas > 1) {
	    	mensagem = new StringBuilder().append("A somatória das ").append(parcelas).append(" parcelas").toString();
	      } else {
	    	mensagem = "O valor da parcela";
	      }
		  throw new IllegalStateException(new StringBuilder().append(mensagem).append(" de menor valor\ndeve ser menor que o total da nota.").toString());
	    }
	  }
}
