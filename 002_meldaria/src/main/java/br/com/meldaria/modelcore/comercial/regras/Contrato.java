/*
 * Before a record is inserted or updated, checks whether its contract needs an approval and opens
 * a request when one is pending. validarContrato skips two cases: complement notes being
 * confirmed, and confirmations that use the fiscal-coupon TOP. A contract check then runs only for
 * a positive NUMCONTRATO with com.exige.liberacao.lancar.compras on. verificaLiberacao reads
 * LiberacaoLimite rows keyed by the contract, table TCSCON and event 20, and looks only at the
 * first. A rejected row aborts the save. An unrejected row with no released value inserts a new
 * request and reports it on the rule bus.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class Contrato extends RegraAdapter {
	
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validarContrato(ctx);
	}

	
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validarContrato(ctx);
	}
	
	private void validarContrato(ContextoRegra ctx) throws Exception {
	    boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota",false);
	    boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento",false);
	    
	    // The save skips this rule only when both session flags are true; each defaults to false
	    // when unset.
	    if (confirmando && ehNotaComplemento){
	    	return;
	    } 
		
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
	    
	    if (confirmando) {

	    	// getValueOrZero turns a missing parameter into 0. With no TOP configured the test
	    	// below never matches, because a CODTIPOPER of 0 is excluded.
	    	int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
	    
	    	if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") ==topImpressoraFiscal) {
	    		return;
	    	}
	    }
		
	    // A NUMCONTRATO of zero or below skips the check. Because of the short-circuit, the
	    // parameter is read only for records with a contract.
	    if ( cabVO.asInt("NUMCONTRATO") > 0 && (Boolean)MGECoreParameter.getParameter("com.exige.liberacao.lancar.compras")) {
	    	verificaLiberacao(cabVO, ctx);
	    }
		
	}


	private void verificaLiberacao(DynamicVO cabVO, ContextoRegra ctx) throws Exception {

		Object[] paramsLiberacao = new Object[] {cabVO.asBigDecimal("NUMCONTRATO"), "TCSCON", BigDecimal.valueOf(20)};
		FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and this.TABELA = ? and this.EVENTO = ?", paramsLiberacao);
		// Rows are ordered by REPROVADO descending, then VLRATUAL ascending, and only the first
		// row is examined below.
		finder.setOrderBy("this.REPROVADO DESC, this.VLRATUAL");
		Collection<?> liberacoes = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		
		// When no request exists for the contract, nothing happens; a new one is opened only when
		// an existing row has no released value.
		if (!liberacoes.isEmpty()) {
			DynamicVO liberacaoVO = (DynamicVO) liberacoes.iterator().next();
			
			if (liberacaoVO.asBoolean("REPROVADO")) {
	    		throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04857", new IllegalStateException("Solicitação de Liberação reprovada."));
	    	} else if (liberacaoVO.asDouble("VLRLIBERADO") <= 0 ) { 
				BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
				// The requester defaults to the logged user. It is replaced by the header's
				// AD_REQUISIT only when that column exists in TGFCAB and holds a value.
				if ( DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
					codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
				}
		    	
		    	// The request is keyed by contract number, TCSCON and event 20, the same key the
		    	// finder searched above.
		    	LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUMCONTRATO"), "TCSCON", 20, BigDecimal.ZERO, "", 
		    			BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ZERO, codRequisit);
		    	
		    	liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
		    	liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
		    	
		    	PersistentLocalEntity liberacaoEntity = LiberacaoAlcadaHelper.inserirSolicitacao(liberacao);
		    	
		    	// The request is registered on the rule bus with its user message only when the
		    	// helper returns an entity; a null result adds nothing.
		    	if (liberacaoEntity != null) {
		    		ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
		    		ctx.getBarramentoRegra().addMensagem("Liberação de Lançamento de Compras para Contrato pendente.");
		    	}
			}
		}
	}
}
