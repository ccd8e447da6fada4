/*
 * Before a classification pattern is inserted or updated, two duplicates are rejected. The first
 * is another pattern with the same CLASSIFICACAO for the same product, or for the same product
 * group, as a system parameter decides. The second is another pattern with the same description.
 * When CODCLT is set, that record is left out of both searches, so an update does not clash with
 * itself. A Jape session is opened for the searches and closed in finally, even when a duplicate
 * throws.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class PadraoClassificacaoCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeInsert(DynamicVO vo) throws Exception {
		verificaClassificacao(vo);
	}

	@Override
	public void beforeUpdate(DynamicVO vo) throws Exception {
		verificaClassificacao(vo);
	}

	private void verificaClassificacao(DynamicVO vo) throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {

			// The cast unboxes the parameter, so a null parameter value ends in a
			// NullPointerException.
			boolean usaProdPadClass = (Boolean) MGECoreParameter.getParameter("mge.usa.produto.padrao.classificacao.producao");
			EntityFacade dwfEntityFacade = null;

			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			hnd = JapeSession.open();

			BigDecimal codClt = vo.asBigDecimal("CODCLT");
			BigDecimal codGrupoProd = vo.asBigDecimal("CODGRUPOPROD");
			BigDecimal codProd = vo.asBigDecimal("CODPROD");
			BigDecimal classificaco = vo.asBigDecimal("CLASSIFICACAO");
			String descClassificacao = vo.asString("DESCRCLT");

			Collection<DynamicVO> padroesClassificacao = null;

			FinderWrapper finder = null;

			StringBuffer where = new StringBuffer();

			// The CODCLT exclusion is written first, so codClt goes first in the argument array
			// built below.
			if (codClt != null) {
				where.append(" this.CODCLT <> ? AND ");
			}

			where.append(" this.CLASSIFICACAO = ? ");

			// The parameter picks whether uniqueness is per product or per product group. The
			// matching code is then chosen the same way when the arguments are built.
			if (usaProdPadClass)
				where.append(" AND this.CODPROD = ? ");
			else
				where.append(" AND this.CODGRUPOPROD = ? ");

			if (codClt != null) {
				finder = new FinderWrapper("PadraoClassificacao", where.toString(), new Object[] { codClt, classificaco,
						usaProdPadClass ? codProd : codGrupoProd });
			} else {
				finder = new FinderWrapper("PadraoClassificacao", where.toString(), new Object[] { classificaco,
						usaProdPadClass ? codProd : codGrupoProd });
			}

			padroesClassificacao = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			if (padroesClassificacao.size() > 0) {
				throw (Exception) SKError.registry(
						TSLevel.ERROR,
						"CORE_E00349",
						new Exception("Já existe uma classificação igual para este "
								+ (usaProdPadClass ? "Produto" : "Grupo de Produto")));
			}

			// The description must be unique across all patterns, whatever their product or group.
			if (codClt != null) {
				finder = new FinderWrapper("PadraoClassificacao", " this.DESCRCLT = ? AND this.CODCLT <> ? ", new Object[] {
						descClassificacao, codClt });
			} else {
				finder = new FinderWrapper("PadraoClassificacao", " this.DESCRCLT = ? ", new Object[] { descClassificacao });
			}

			padroesClassificacao = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			if (padroesClassificacao.size() > 0) {
				throw (Exception) SKError.registry(
						TSLevel.ERROR,
						"CORE_E00350",
						new Exception("Já existe uma classificação com essa descrição."));
			}

		} finally {
			JapeSession.close(hnd);
		}
	}
}
