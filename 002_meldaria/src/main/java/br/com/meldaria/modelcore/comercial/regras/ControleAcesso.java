/*
 * Enforces the logged user's permissions on the movement type (TIPMOV) before CabecalhoNota,
 * Financeiro or ItemNota records are inserted, updated or deleted. getCabecalhoNotaVO resolves the
 * header, either directly or by loading it through NUNOTA. Each hook then fetches the user's
 * access for that TIPMOV from ComercialUtils and tests authorization letters: "I" for inserting a
 * header, "A" for the other cases checked. Checks apply only when STATUSNOTA is "L" or
 * mgecom.controle.acesso.central is on. They pass silently when no access data or authorization is
 * found. Insert results are cached for the transaction per type and user.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ControleAcesso extends RegraAdapter {

    /**
     * On delete only child records (Financeiro or ItemNota) are tested, and they need permission
     * "A"; deleting a CabecalhoNota itself passes this rule. Any other entity yields a null header
     * and is ignored.
     */
    public void beforeDelete(ContextoRegra ctx) throws Exception {
        DynamicVO cabVO = getCabecalhoNotaVO(ctx);
    	if (cabVO != null) { 
            // Pega o Usuário Logado no Sistema
            BigDecimal codUsu = ctx.getBarramentoRegra().getAuthInfo().getUserID();
            // Pega o Tipo de Movimento do Cabeçalho
            String tipMov = cabVO.asString("TIPMOV");

            // Validation is on when the header status is "L" or the central access-control
            // parameter is true; otherwise no permission is tested.
            boolean validaAcesso = "L".equals(cabVO.asString("STATUSNOTA")) || MGECoreParameter.getParameterAsBoolean("mgecom.controle.acesso.central");

            // Obtém o Tipo de movimento para o usuário
            ComercialUtils.TipoMovimentoAccess tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);
            // Obtém a permissão para o tipo de movimento
            MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess != null ? tipMovAcess.getAuthorization() : null;
	
			// A null access or null authorization lets the user through rather than blocking.
			if (validaAcesso && tipMovAcess != null && autho != null) {
		        
		        if ( !"CabecalhoNota".equals(ctx.getPrePersistEntityState().getDao().getEntityName()) 
		        	&& !autho.hasAuthorization("A") ) {

		        	// Se não possui permissão para alterar a movimentação, lança exceção.
		        	throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02774", 
		        			new IllegalStateException("O usuário logado não possui permissão para alterar documentos do tipo: \"" + tipMovAcess.getTipoMovimento().getDescricao() + "\"."));
		        }
			}
    	}
    }

    /**
     * A header insert needs permission "I". A Financeiro or ItemNota insert under an existing
     * header needs "A", because adding a child changes that document.
     */
    public void beforeInsert(ContextoRegra ctx) throws Exception {
    	DynamicVO cabVO = getCabecalhoNotaVO(ctx);
    	if ( cabVO != null ) {
            // Pega o Usuário Logado no Sistema
            BigDecimal codUsu = ctx.getBarramentoRegra().getAuthInfo().getUserID();
            
            String tipMov = cabVO.asString("TIPMOV");
            
            // Valida uma única vez por tipo de movimento e usuário na transação
            String cacheKey = "ControleAcesso_regra:" + tipMov + ":" + codUsu;
            
            // The key holds only type and user. Once a check passes, later inserts in the same
            // transaction skip every test, whatever their entity or status.
            JapeSession.TXCacheEntry ce = JapeSession.getFromTXCache(cacheKey);
            
            if ( ce == null ) {
	            boolean validaAcesso = "L".equals(cabVO.asString("STATUSNOTA")) || MGECoreParameter.getParameterAsBoolean("mgecom.controle.acesso.central");
	            
	            ComercialUtils.TipoMovimentoAccess tipMovAcess = null;
	            
	            // Both branches call the same lookup, so here the web-order flag does not change
	            // the result, unlike in beforeUpdate.
	            if (JapeSession.getPropertyAsBoolean("cabecalhoNota.inserindo.pedidoWeb",false)) {
	            	tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);
	            } else {
	            	tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);
	            }
	    	
	            if (validaAcesso && tipMovAcess != null) {
	            	MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();
			        
	            	if (autho != null) {
				        if ( validaAcesso && !"CabecalhoNota".equals(ctx.getPrePersistEntityState().getDao().getEntityName()) ) {
				        	if ( !autho.hasAuthorization("A") ) {
				        		throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02776", new IllegalStateException("O usuário logado não possui permissão para alterar o documento \"" + tipMovAcess.getTipoMovimento().getDescricao() + "\"."));
				        	}
				        } else {
				        	if ( !autho.hasAuthorization("I") ) {
				    	        // Se não possui permissão para incluir, lança exceção.
				        		throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02775", new IllegalStateException("O usuário logado não possui permissão para incluir um documento \"" + tipMovAcess.getTipoMovimento().getDescricao() + "\"."));
				        	}
				        }
	            	}
	            }
	
	            // The key is stored only when no exception was thrown, so a refused user is
	            // checked again on the next insert.
	            JapeSession.putOnTXCache(cacheKey, Boolean.TRUE);
            }
    		
    	}
    }

    /**
     * Updates need permission "A" for every resolved entity, header included.
     */
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
    	DynamicVO cabVO = getCabecalhoNotaVO(ctx);

    	// Updates are skipped entirely when flagged as coming from WMS variable-weight or
    	// variable-quantity processing, or when the ignore-validation session flag is set. Each
    	// flag defaults to false.
    	boolean chamadoPeloProcessarPesoVariavel = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.processamento.peso.variavel", Boolean.FALSE);

    	boolean chamadoPeloProcessarQtdVariavel = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.processamento.variacao.quantidade", Boolean.FALSE);
    	boolean ignoraValidacaoAcesso = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.ignora.validacao.acesso", Boolean.FALSE);

    	boolean ehPedidoWeb = JapeSession.getPropertyAsBoolean("cabecalhoNota.inserindo.pedidoWeb",false);

    	if (!ignoraValidacaoAcesso && !chamadoPeloProcessarPesoVariavel && !chamadoPeloProcessarQtdVariavel && cabVO != null) {
    		// Pega o Usuário Logado no Sistema
	        BigDecimal codUsu = ctx.getBarramentoRegra().getAuthInfo().getUserID();
	        
	        // Pega o Tipo de Movimento do Cabeçalho
	        String tipMov = cabVO.asString("TIPMOV");
	
	        boolean validaAcesso = "L".equals(cabVO.asString("STATUSNOTA")) || MGECoreParameter.getParameterAsBoolean("mgecom.controle.acesso.central");
	
	        // Obtém o Tipo de movimento para o usuário
	        ComercialUtils.TipoMovimentoAccess tipMovAcess  = null;
	        
	        // Web orders use getTipoMovimentoWebWithAccess; all other updates use the standard
	        // lookup.
	        if (ehPedidoWeb) {
	        	tipMovAcess = ComercialUtils.getTipoMovimentoWebWithAccess(tipMov, codUsu);	
	        } else {
	        	tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);
	        }
	        
	
	        if (validaAcesso && tipMovAcess != null) {
		        // Obtém a permissão para o tipo de movimento
		        MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();
		        
		        if (autho != null) {
			        if (!autho.hasAuthorization("A")) {
			        	// Se não possui permissão para alterar a movimentação, lança exceção.
			        	throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02777", new IllegalStateException("O usuário logado não possui permissão para alterar o documento \"" + tipMovAcess.getTipoMovimento().getDescricao() + "\"."));
			        }
		        }
	        }
    	}
    }
    
    /**
     * Returns the new state for a header. For Financeiro and ItemNota it loads the header by the
     * record's NUNOTA through the DWF facade. Any other entity returns null, which makes every
     * hook do nothing.
     */
    private DynamicVO getCabecalhoNotaVO(ContextoRegra ctx) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = null;
        
        String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
        
        if ("CabecalhoNota".equals(entityName)) {
        	cabVO = ctx.getPrePersistEntityState().getNewVO();
        } else if ("Financeiro".equals(entityName)) {
        	DynamicVO finVO = ctx.getPrePersistEntityState().getNewVO();
    		cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {finVO.asBigDecimal("NUNOTA")});
        } else if ("ItemNota".equals(entityName)) {
        	DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();
    		cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {iteVO.asBigDecimal("NUNOTA")});
        }
        
        return cabVO;
    }
}
