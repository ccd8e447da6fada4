package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

/**
 * Regra de validação dos itens de CT-e
 */
public class VerificacoesCTeItem extends RegraAdapter {
	/**
	 * @see br.com.meldaria.modelcore.comercial.RegraAdapter#beforeInsert(br.com.meldaria.modelcore.comercial.ContextoRegra)
	 */
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		this.validacoes(ctx);
	}

	/**
	 * @see br.com.meldaria.modelcore.comercial.RegraAdapter#beforeUpdate(br.com.meldaria.modelcore.comercial.ContextoRegra)
	 */
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		this.validacoes(ctx);
	}

	/**
	 * Método executado pelas operações before para checagem das regras que
	 * podem parar o fluxo.
	 */
	private void validacoes(ContextoRegra ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("ItemNota");
		DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();
		// Criando uma entidade populada com o estado antigo.
		dao.populateDeattachedValueObject(iteVO, null, true, false, false);
		// Looks up the header by the item's NUNOTA, which is filled in by
		// populateDeattachedValueObject just above.
		DynamicVO cteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{iteVO.asBigDecimal("NUNOTA")});

		// Only CT-e notes are checked. Other notes pass unchanged.
		if (ComercialUtils.ehCTE(cteVO)) {
			// Serviço lançado no CT-e precisa ter componente cadastrado.
			if ("S".equals(iteVO.asString("USOPROD"))) {
				// A service item whose product has CODCOMP 0 is rejected. Non-service items are
				// not checked.
				if (iteVO.asInt("Produto.CODCOMP") == 0){
					throw SKError.registry(TSLevel.ERROR, "CORE_E01103", new Exception("O Serviço (" + iteVO.asBigDecimal("CODPROD") + ") lançado não possui componente cadastrado. Favor definir algum componente para este serviço."));
				}
			}
		}
	}
}
