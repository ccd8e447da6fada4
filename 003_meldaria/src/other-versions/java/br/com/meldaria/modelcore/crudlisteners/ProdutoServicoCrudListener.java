/*
 * Runs the product checks before an insert or update when the independent-kit parameter is on and
 * TIPOKIT is the standard-composition code. Three checks run in a fixed order, each opening and
 * closing its own JDBC session. The first that fails throws an Exception with a user message,
 * which stops the save and skips the remaining checks. It also supplies custom dataset loading
 * through ParallelDatasetLoader, but only when the global pagination parameter is enabled.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

/**
 * CRUDListener para Produto. <br>
 * <br>
 * Se configurado o kit independente, valida os produtos com tipo kit 'Composição Padrão'.
 */
public class ProdutoServicoCrudListener extends CRUDServiceListenerAdapter implements ParallelableDataSetLoader {

	/**
	 * TIPOKIT code that turns on the kit checks in both before-save hooks.
	 */
	private static final String TIPO_KIT_PADRAO = "D";

	/**
	 * Returns null when pagination is off, so no custom collection is supplied.
	 */
	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		boolean usarPaginacao = MGECoreParameter.getParameterAsBoolean("global.usar.paginacao.de.registros");
		if (usarPaginacao) {
			return new ParallelDatasetLoader().loadData(finder);
		}
		return null;
	}

	@Override
	public void beforeUpdate(final DynamicVO produtoServicoVO) throws Exception {
		// The parameter is read on every call. Both conditions must hold, so with the parameter
		// off no check runs for any kit type.
		boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
		if (confKitInd && TIPO_KIT_PADRAO.equals(produtoServicoVO.asString("TIPOKIT"))) {
			// The kit configuration is checked first, so a configuration error is reported before
			// either substitute-product error.
			ConfigExplodeComp(produtoServicoVO);
			bloquearKitPadraoParaSubs(produtoServicoVO);
			verificaControleKitSubstituto(produtoServicoVO);
		}
	}

	@Override
	public void beforeInsert(final DynamicVO produtoServicoVO) throws Exception {
		boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
		// Same checks and order as beforeUpdate, so inserts and updates are validated alike.
		if (confKitInd && TIPO_KIT_PADRAO.equals(produtoServicoVO.asString("TIPOKIT"))) {
			ConfigExplodeComp(produtoServicoVO);
			bloquearKitPadraoParaSubs(produtoServicoVO);
			verificaControleKitSubstituto(produtoServicoVO);
		}
	}

	/**
	 * Throws if any product in TGFPRO names this product's CODPROD as its CODPRODSUBKIT, so a
	 * standard kit cannot act as another product's substitute.
	 */
	private void bloquearKitPadraoParaSubs(final DynamicVO prodSerVO) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		BigDecimal codProdSubsKit = prodSerVO.asBigDecimalOrZero("CODPROD");
		// A missing CODPROD reads as zero and skips the check before any session is opened. Only
		// then does the finally run.
		if (((codProdSubsKit.compareTo(BigDecimal.ZERO)) == 0)) {
			return;
		}

		try {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql queConfKit = new NativeSql(jdbc);
			queConfKit.appendSql("SELECT 1 FROM TGFPRO");

			queConfKit.appendSql(" WHERE CODPRODSUBKIT = ?");
			queConfKit.addParameter(codProdSubsKit);

			rset = queConfKit.executeQuery();

			if (rset.next()) {
				throw new Exception("Produto com tipo kit 'Composição Padrão' não pode ser utilizado como produto substituto.");
			}
		} finally {
			jdbc.closeSession();
		}
	}

	/**
	 * Looks up the product's kit configuration in TSIKIT and throws only when that configuration
	 * exists with EXPLODCOMP = 'N'. A configuration not found passes.
	 */
	private void ConfigExplodeComp(DynamicVO produtoServicoVO) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		BigDecimal codConfKit = produtoServicoVO.asBigDecimalOrZero("CODCONFKIT");
		// No CODCONFKIT (read as zero) means nothing to validate.
		if (((codConfKit.compareTo(BigDecimal.ZERO)) == 0)) {
			return;
		}

		try {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql queConfKit = new NativeSql(jdbc);
			queConfKit.appendSql("SELECT 1 FROM TSIKIT");

			queConfKit.appendSql(" WHERE CODCONFKIT = ?");
			queConfKit.appendSql(" AND EXPLODCOMP = 'N'");
			queConfKit.addParameter(codConfKit);

			rset = queConfKit.executeQuery();

			if (rset.next()) {
				throw new Exception("Produto com tipo kit 'Composição Padrão' não permite configuração sem a marcação 'Explodir componentes na grade de matéria prima da central'.");
			}
		} finally {
			jdbc.closeSession();
		}
	}

	/**
	 * When a substitute is set, the substitute's TIPCONTEST must equal this product's. For
	 * example, "L" here and "S" on the substitute throws, while a substitute code not found in
	 * TGFPRO passes.
	 */
	private void verificaControleKitSubstituto(final DynamicVO produtoServicoVO) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		// Read without a zero default, so only a null substitute skips the query. A zero value
		// still runs it.
		BigDecimal codProdSubKit = produtoServicoVO.asBigDecimal("CODPRODSUBKIT");

		if (codProdSubKit != null) {
			try {
				final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();

				NativeSql queConfKit = new NativeSql(jdbc);
				queConfKit.appendSql("SELECT TIPCONTEST FROM TGFPRO");

				queConfKit.appendSql(" WHERE CODPROD = ?");
				queConfKit.addParameter(codProdSubKit);

				rset = queConfKit.executeQuery();

				if (rset.next()) {
					if (!produtoServicoVO.asString("TIPCONTEST").equals(rset.getString(1))) {
						throw new Exception("Produto substituto '" + codProdSubKit + "' deve possuir o mesmo tipo de controle de estoque do produto '" + produtoServicoVO.asBigDecimal("CODPROD") + "'");
					}
				}
			} finally {
				jdbc.closeSession();
			}
		}
	}
}
