/*
 * Before a classification pattern is inserted or updated, it rejects the row if another
 * PadraoClassificacao row has the same CLASSIFICACAO within the same product or product group, or
 * the same DESCRCLT anywhere. The product-or-group scope comes from a core parameter.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.Collection;

public class PadraoClassificacaoCrudListener extends CRUDServiceListenerAdapter
{

	@Override
	public void beforeInsert(DynamicVO vo) throws Exception 
	{
		verificaClassificacao(vo);
	}

	@Override
	public void beforeUpdate(DynamicVO vo) throws Exception 
	{
		verificaClassificacao(vo);
	}

	private void verificaClassificacao(DynamicVO vo) throws Exception 
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			// The parameter value is cast straight to Boolean; true checks by CODPROD and false by
			// CODGRUPOPROD.
			boolean usaProdPadClass = (Boolean)MGECoreParameter.getParameter("mge.usa.produto.padrao.classificacao.producao");
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			Collection<DynamicVO> padroesClassificacao;
			BigDecimal codClt = vo.asBigDecimal("CODCLT");
			BigDecimal codGrupoProd = vo.asBigDecimal("CODGRUPOPROD");
			BigDecimal codProd = vo.asBigDecimal("CODPROD");
			BigDecimal classificaco = vo.asBigDecimal("CLASSIFICACAO");
			String descClassificacao = vo.asString("DESCRCLT");
			StringBuffer where = new StringBuffer();
			// When CODCLT is set, that row itself is excluded, so saving an unchanged row does not
			// conflict with itself.
			if (codClt != null) 
			{
				where.append(" this.CODCLT <> ? AND ");
			}
			where.append(" this.CLASSIFICACAO = ? ");
			if (usaProdPadClass)
				where.append(" AND this.CODPROD = ? ");
			else
				where.append(" AND this.CODGRUPOPROD = ? ");
			FinderWrapper finder;
			// The argument order must follow the placeholders, with CODCLT first only when it was
			// appended.
			if (codClt != null) {
				finder =  new FinderWrapper("PadraoClassificacao", where.toString(),  new Object[] {codClt, classificaco, usaProdPadClass ? codProd : codGrupoProd});
			} else {
				finder =  new FinderWrapper("PadraoClassificacao", where.toString(),  new Object[] { classificaco, usaProdPadClass ? codProd : codGrupoProd });
			}
			padroesClassificacao = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			// Any match aborts the save, and the message names the scope that was checked.
			if (padroesClassificacao.size() > 0)
				throw new Exception("Já existe uma classificação igual para este " + (usaProdPadClass ? "Produto" : "Grupo de Produto"));
			if (codClt != null) {
				// The description check ignores product and group, so descriptions must be unique
				// across all patterns.
				finder =  new FinderWrapper("PadraoClassificacao", " this.DESCRCLT = ? AND this.CODCLT <> ? ", new Object[] {descClassificacao, codClt});
			} else {
				finder =  new FinderWrapper("PadraoClassificacao", " this.DESCRCLT = ? ", new Object[] { descClassificacao });
			}
			padroesClassificacao = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			if (padroesClassificacao.size() > 0)
				throw new Exception("Já existe uma classificação com essa descrição.");
		}
			finally
		{
			// The session opened above is closed in finally, even when the checks throw.
			JapeSession.close(hnd);
		}
			
	}
	
}
