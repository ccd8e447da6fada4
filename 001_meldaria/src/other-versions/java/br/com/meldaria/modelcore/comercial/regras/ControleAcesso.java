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

/**
 * 
 * Garante que somente os usuários com permissão para alterar a nota podem excluir itens da nota.
 * 
 * Garante que somente os usuários com permissão para incluir a nota podem incluir uma nota no cabeçalho.
 * 
 * Garante que somente os usuários com permissão para alterar a nota podem alterar uma nota.
 * 
 * A validação ocorre se a nota estiver liberada ou se o controle de acesso na central estiver ativo.
 *
 */
public class ControleAcesso extends RegraAdapter {

	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = getCabecalhoNotaVO(ctx);
		if (cabVO != null) {
			BigDecimal codUsu = ctx.getBarramentoRegra().getAuthInfo().getUserID();
			String tipMov = cabVO.asString("TIPMOV");
			// Access is checked only for released notes or when the central access control
			// parameter is on. In all other cases the delete passes.
			boolean validaAcesso = "L".equals(cabVO.asString("STATUSNOTA"))
					|| MGECoreParameter.getParameterAsBoolean("mgecom.controle.acesso.central");
			
			
			// Recupera o tipo de movimento caso esteja configurado.
			ComercialUtils.TipoMovimentoAccess tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);
			
			MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess != null ? tipMovAcess.getAuthorization() : null;
			
			// Without a configured movement access or authorization, nothing is checked and the
			// delete passes.
			if (validaAcesso && tipMovAcess != null && autho != null) {
				
				// Deleting the header itself is not checked here. Deleting an item or financial
				// record requires change permission (A).
				if (!"CabecalhoNota".equals(ctx.getPrePersistEntityState().getDao().getEntityName())) {
					
					// Se não houver permissão para alterar um documento, o sistema não deve permitir excluí-lo.
					if (!autho.hasAuthorization("A")) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02774", new IllegalStateException(
								"O usuário logado não possui permissão para alterar documentos do tipo: \""
										+ tipMovAcess.getTipoMovimento().getDescricao() + "\"."));
					}
				}
			}
		} 
	}
	
    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
    	DynamicVO cabVO = getCabecalhoNotaVO(ctx);
    	
    	if (cabVO != null) {
	    	BigDecimal codUsu = ctx.getBarramentoRegra().getAuthInfo().getUserID();
	    	String tipMov = cabVO.asString("TIPMOV");
			// The same gate as on delete applies: the note must be released or the central access
			// control parameter must be on.
			boolean validaAcesso = "L".equals(cabVO.asString("STATUSNOTA"))
					|| MGECoreParameter.getParameterAsBoolean("mgecom.controle.acesso.central");
			ComercialUtils.TipoMovimentoAccess tipMovAcess = null;
			
			if(JapeSession.getPropertyAsBoolean("cabecalhoNota.inserindo.pedidoWeb", false)) {
				tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);
			}else {
				tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);
			}
			
			if (validaAcesso && tipMovAcess != null) {
				MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();
				if (autho != null) {
					// Inserting items or financial records needs A, while inserting the header
					// needs only I.
					if (validaAcesso && !"CabecalhoNota".equals(ctx.getPrePersistEntityState().getDao().getEntityName())) {
						// A inclusão de itens exige a permissão de alteração do documento.
						if (!autho.hasAuthorization("A")) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02776", new IllegalStateException(
									"O usuário logado não possui permissão para alterar o documento \""
											+ tipMovAcess.getTipoMovimento().getDescricao() + "\"."));
						}
					} else {
						// Se a validação for disparada ao inserir o cabeçalho deve ser exigida somente a
						// permissão de inclusão.
						if (!autho.hasAuthorization("I")) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02775", new IllegalStateException(
									"O usuário logado não possui permissão para incluir um documento \""
											+ tipMovAcess.getTipoMovimento().getDescricao() + "\"."));
						}
					}
				}
			}
    	}
    }

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = getCabecalhoNotaVO(ctx);
		// Both WMS flags default to FALSE when they are absent from the session context.
		boolean chamadoPeloProcessarPesoVariavel = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.processamento.peso.variavel",Boolean.FALSE);
		boolean chamadoPeloProcessarQtdVariavel = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.processamento.variacao.quantidade",Boolean.FALSE);
		boolean ignoraValidacaoAcesso = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.ignora.validacao.acesso", Boolean.FALSE);
		
		// Ignora a validação quando solicitado ou durante o processamento de peso ou quantidade variável
		if(!ignoraValidacaoAcesso && !chamadoPeloProcessarPesoVariavel && !chamadoPeloProcessarQtdVariavel) {
			if (cabVO != null) {
				BigDecimal codUsu = ctx.getBarramentoRegra().getAuthInfo().getUserID();
				String tipMov = cabVO.asString("TIPMOV");
				boolean validaAcesso = "L".equals(cabVO.asString("STATUSNOTA"))
						|| MGECoreParameter.getParameterAsBoolean("mgecom.controle.acesso.central");
				ComercialUtils.TipoMovimentoAccess tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);
				
				if (validaAcesso && tipMovAcess != null) {
					MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();
					
					if (autho != null) {
						// Nesse caso, nessa regra haverá sempre uma operação de alteração, então há exigência, independente de ser
						// cabeçalho ou item, da permissão de alteração
						if (!autho.hasAuthorization("A")) {
							
							// Headers, items and financial records all require A here.
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02777", new IllegalStateException(
									"O usuário logado não possui permissão para alterar o documento \""
											+ tipMovAcess.getTipoMovimento().getDescricao() + "\"."));
						}
					}
				}
			}
		}
	}
	
	
	
	/**
	 * This returns the header for CabecalhoNota, Financeiro and ItemNota, and null for any other
	 * entity, which makes every check in this class pass. For Financeiro and ItemNota the header
	 * is looked up by NUNOTA.
	 */
	private DynamicVO getCabecalhoNotaVO(ContextoRegra ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		DynamicVO cabVO = null;
		// Obtém o cabeçalho da nota a partir da entidade sendo salva.
		if ("CabecalhoNota".equals(entityName)) {
			cabVO = ctx.getPrePersistEntityState().getNewVO();
		} else if ("Financeiro".equals(entityName)) {
			DynamicVO finVO = ctx.getPrePersistEntityState().getNewVO();
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",new Object[] { finVO.asBigDecimal("NUNOTA") });
		} else if ("ItemNota".equals(entityName)) {
			DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",new Object[] { iteVO.asBigDecimal("NUNOTA") });
		}
		return cabVO;
	}

}
