/*
 * Applies product/service rules around reads, finds and saves. Finds get a USOPROD filter chosen
 * by entity name. Inserts and updates run kit checks when independent kit configuration is on and
 * TIPOKIT is "D", then validate the manufacturer CNPJ; each check stops the save by throwing an
 * SKError. When core.cor.produto.compativel.mge is set, the price font and background colours are
 * digit-reversed on read and after saves, and before saves only when a JapeSession flag asks for
 * it.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class ProdutoServicoCrudListener extends CRUDServiceListenerAdapter implements ParallelableDataSetLoader {

	/**
	 * TIPOKIT value that switches on the three kit checks before insert and update.
	 */
	private static final String TIPO_KIT_PADRAO = "D";

	@Override
	public void afterResult(Collection result) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("core.cor.produto.compativel.mge")) {
			// Inverte as cores da fonte e fundo do preço ao visualizar o registro
			for(Iterator ite = result.iterator(); ite.hasNext();) {
	            DynamicVO produtoVO = (DynamicVO) ite.next();
	        	// A null colour stays null; a present one is replaced in the row with its reversed
	        	// form.
	        	if (produtoVO.asBigDecimal("CORFONTCONSPRECO") != null) {
	        		int cor = produtoVO.asInt("CORFONTCONSPRECO");
					produtoVO.setProperty("CORFONTCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
				}
				if (produtoVO.asBigDecimal("CORFUNDOCONSPRECO") != null) {
					int cor = produtoVO.asInt("CORFUNDOCONSPRECO");
					produtoVO.setProperty("CORFUNDOCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
				}
	        }
		}
	}

	/**
	 * Applies the same reversal afterResult uses on read to the VO after it is saved.
	 */
	@Override
	public void afterUpdate(DynamicVO vo) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("core.cor.produto.compativel.mge")) {
			// Inverte as cores da fonte e fundo do preço ao atualizar o registro
			if (vo.asBigDecimal("CORFONTCONSPRECO") != null) {
				int cor = vo.asInt("CORFONTCONSPRECO");
				vo.setProperty("CORFONTCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}
			
			if (vo.asBigDecimal("CORFUNDOCONSPRECO") != null) {
				int cor = vo.asInt("CORFUNDOCONSPRECO");
				vo.setProperty("CORFUNDOCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}
		}
	}

	/**
	 * Applies the same reversal as afterUpdate, for newly inserted records.
	 */
	@Override
	public void afterInsert(DynamicVO vo) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("core.cor.produto.compativel.mge")) {
			// Inverte as cores da fonte e fundo do preço ao inserir o registro
			if (vo.asBigDecimal("CORFONTCONSPRECO") != null) {
				int cor = vo.asInt("CORFONTCONSPRECO");
				vo.setProperty("CORFONTCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}
			
			if (vo.asBigDecimal("CORFUNDOCONSPRECO") != null) {
				int cor = vo.asInt("CORFUNDOCONSPRECO");
				vo.setProperty("CORFUNDOCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}
		}
	}

	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		// With paging on, rows are loaded through ParallelDatasetLoader; otherwise null is
		// returned and no custom collection is supplied.
		if (MGECoreParameter.getParameterAsBoolean("global.usar.paginacao.de.registros")) {
			ParallelDatasetLoader loader = new ParallelDatasetLoader();
			return loader.loadData(finder);
		} else {
			return null;
		}
	}

	@Override
	public void beforeUpdate(DynamicVO produtoServicoVO) throws Exception {
		boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

		// The three checks run in this order and each may throw, so the first one that fails stops
		// the save.
		if (confKitInd && TIPO_KIT_PADRAO.equals(produtoServicoVO.asString("TIPOKIT"))) {
			ConfigExplodeComp(produtoServicoVO);
			bloquearKitPadraoParaSubs(produtoServicoVO);
			verificaControleKitSubstituto(produtoServicoVO);
		}

		// Runs on every update, whatever the kit settings.
		validaCnpjFabricante(produtoServicoVO);
		
		// Unlike the after* hooks, each colour is reversed here only when its own JapeSession flag
		// is true (default false). Reversing a six-digit value twice gives it back, for example
		// 654321 back to 123456.
		if (MGECoreParameter.getParameterAsBoolean("core.cor.produto.compativel.mge")) {
			// Inverte as cores da fonte e fundo do preço ao atualizar o registro
			if (JapeSession.getPropertyAsBoolean("br.com.meldaria.core.produto.CORFONTCONSPRECO", false) && produtoServicoVO.asBigDecimal("CORFONTCONSPRECO") != null) {
				int cor = produtoServicoVO.asInt("CORFONTCONSPRECO");
				produtoServicoVO.setProperty("CORFONTCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}
			
			if (JapeSession.getPropertyAsBoolean("br.com.meldaria.core.produto.CORFUNDOCONSPRECO", false) && produtoServicoVO.asBigDecimal("CORFUNDOCONSPRECO") != null) {
				int cor = produtoServicoVO.asInt("CORFUNDOCONSPRECO");
				produtoServicoVO.setProperty("CORFUNDOCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}
		}		
	}

	@Override
	public void beforeInsert(DynamicVO produtoServicoVO) throws Exception {
		// Runs the same checks, in the same order, as beforeUpdate.
		boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

		if (confKitInd && TIPO_KIT_PADRAO.equals(produtoServicoVO.asString("TIPOKIT"))) {
			ConfigExplodeComp(produtoServicoVO);
			bloquearKitPadraoParaSubs(produtoServicoVO);
			verificaControleKitSubstituto(produtoServicoVO);
		}

		// Runs on every insert, whatever the kit settings.
		validaCnpjFabricante(produtoServicoVO);
		
		if (MGECoreParameter.getParameterAsBoolean("core.cor.produto.compativel.mge")) {
			// Inverte as cores da fonte e fundo do preço ao inserir o registro
			if (JapeSession.getPropertyAsBoolean("br.com.meldaria.core.produto.CORFONTCONSPRECO", false) && produtoServicoVO.asBigDecimal("CORFONTCONSPRECO") != null) {
				int cor = produtoServicoVO.asInt("CORFONTCONSPRECO");
				produtoServicoVO.setProperty("CORFONTCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}
			
			if (JapeSession.getPropertyAsBoolean("br.com.meldaria.core.produto.CORFUNDOCONSPRECO", false) && produtoServicoVO.asBigDecimal("CORFUNDOCONSPRECO") != null) {
				int cor = produtoServicoVO.asInt("CORFUNDOCONSPRECO");
				produtoServicoVO.setProperty("CORFUNDOCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}
		}		
	}
	
	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		// Only a non-empty where that does not mention USOPROD, in any case, gets the filter, so a
		// caller's own USOPROD condition is kept. Example: entity Produto with "this.CODPROD = 10"
		// becomes "this.CODPROD = 10 AND (this.USOPROD <> 'S' AND this.USOPROD <> '3')". An empty
		// where gets no filter.
		if (StringUtils.isNotEmpty(finder.getWhere()) && !finder.getWhere().toUpperCase().contains("USOPROD")) {
			String where = finder.getWhere();

			String filtroUsoprod = "Servico".equals(finder.getEntity()) ? "this.USOPROD = 'S'"
					: "TarifasCIP".equals(finder.getEntity()) ? "this.USOPROD = '3'"
							: "this.USOPROD <> 'S' AND this.USOPROD <> '3'";

			where += " AND (" + filtroUsoprod + ")";

			finder.setWhere(where);
		}

	}

	/**
	 * Refuses a standard-composition kit that some product already names in CODPRODSUBKIT. A
	 * CODPROD of null or 0 skips the query, and any matching TGFPRO row raises CORE_E05289.
	 */
	private void bloquearKitPadraoParaSubs(DynamicVO prodSerVO) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		BigDecimal codProdSubsKit = prodSerVO.asBigDecimalOrZero("CODPROD");

		if (codProdSubsKit.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}

		// Each check opens its own session on the DWF facade's wrapper and closes it in finally.
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql queConfKit = new NativeSql(jdbc);
			queConfKit.appendSql("SELECT 1 FROM TGFPRO");
			queConfKit.appendSql(" WHERE CODPRODSUBKIT = ?");
			queConfKit.addParameter(codProdSubsKit);

			rset = queConfKit.executeQuery();

			if (rset.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05289", new Exception(
						"Produto com tipo kit 'Composição Padrão' não pode ser utilizado como produto substituto."));
			}
		} finally {
			jdbc.closeSession();
		}
	}

	/**
	 * Refuses a kit configuration whose TSIKIT row has EXPLODCOMP = 'N'. A CODCONFKIT of null or 0
	 * skips the check, and a configuration without such a row passes.
	 */
	private void ConfigExplodeComp(DynamicVO produtoServicoVO) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		BigDecimal codConfKit = produtoServicoVO.asBigDecimalOrZero("CODCONFKIT");

		if (codConfKit.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql queConfKit = new NativeSql(jdbc);
			queConfKit.appendSql("SELECT 1 FROM TSIKIT");
			queConfKit.appendSql(" WHERE CODCONFKIT = ?");
			queConfKit.appendSql(" AND EXPLODCOMP = 'N'");
			queConfKit.addParameter(codConfKit);

			rset = queConfKit.executeQuery();

			if (rset.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05290",
						new Exception(
								"Produto com tipo kit 'Composição Padrão' não permite configuração sem a marcação 'Explodir componentes na grade de matéria prima da central'."));
			}
		} finally {
			jdbc.closeSession();
		}
	}

	/**
	 * Requires the substitute named in CODPRODSUBKIT to have the same TIPCONTEST as this product.
	 * With no substitute the check is skipped, and a substitute code with no TGFPRO row also
	 * passes.
	 */
	private void verificaControleKitSubstituto(DynamicVO produtoServicoVO) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		BigDecimal codProdSubKit = produtoServicoVO.asBigDecimal("CODPRODSUBKIT");

		if (codProdSubKit != null) {
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();

				NativeSql queConfKit = new NativeSql(jdbc);
				queConfKit.appendSql("SELECT TIPCONTEST FROM TGFPRO");
				queConfKit.appendSql(" WHERE CODPROD = ?");
				queConfKit.addParameter(codProdSubKit);

				rset = queConfKit.executeQuery();

				if (rset.next()) {

					// Compares this VO's TIPCONTEST with the substitute's stored value; any
					// difference raises CORE_E05291, naming both product codes.
					if (!produtoServicoVO.asString("TIPCONTEST").equals(rset.getString(1))) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E05291",
								new Exception("Produto substituto '" + codProdSubKit
										+ "' deve possuir o mesmo tipo de controle de estoque do produto '"
										+ produtoServicoVO.asBigDecimal("CODPROD") + "'"));
					}
				}
			} finally {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * An empty CNPJFABRICANTE is treated as absent and not validated. A present one must pass
	 * ValidadorCpfCnpj, and the validator's message becomes the CORE_E05292 error.
	 */
	private void validaCnpjFabricante(DynamicVO vo) throws Exception {
		String cnpj = StringUtils.getEmptyAsNull(vo.asString("CNPJFABRICANTE"));
		if (cnpj != null) {
			ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
			validador.setTypenumber(2);
			validador.setNumber(cnpj);
			if (!validador.isValid()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05292", new Exception(validador.getMessage()));
			}
		}
	}

	// Inverte as cores da fonte e fundo do preço
	private int inverteCor(int cor) throws Exception {
		// Converts the colour to hex, left-pads it with zeros to six digits and reverses the digit
		// string, not the bytes. For example, 1193046 is hex 123456, which reverses to 654321 and
		// is returned as 6636321. A short value is padded first, so 0x12 becomes 000012 and then
		// 210000.
		String corInverter = Integer.toHexString(cor);
		corInverter = StringUtils.padl(corInverter, 6, '0');

		return Integer.parseInt(new StringBuilder(corInverter).reverse().toString(), 16);
	}
}
