/*
 * Validates and adjusts product records through CRUD events. Before insert and update, it runs
 * three kit checks when independent kit configuration is on and TIPOKIT is 'D', and then always
 * validates the manufacturer CNPJ. Each failed check throws a registered SKError, which aborts the
 * save. When the color-compatibility parameter is on, the two price-lookup color fields pass
 * through inverteCor after reads, inserts and updates, and before saves only when the matching
 * session property is set. Each kit check opens and closes its own JDBC session.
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

/**
 * Validacoes e preparacoes do servico de CRUD de produtos (TGFPRO).
 * 
 */
public class ProdutoServicoCrudListener extends CRUDServiceListenerAdapter implements ParallelableDataSetLoader
{
	/**
	 * TIPOKIT value that triggers the three kit checks; the error messages call it 'Composição
	 * Padrão'.
	 */
	private static final String TIPO_KIT_PADRAO = "D";

	@Override
	public void afterResult(Collection result) throws Exception
	{
		// Converts the color order of each loaded product; null colors are left as they are.
		if (MGECoreParameter.getParameterAsBoolean("core.cor.produto.compativel.mge"))
		{
			Iterator ite = result.iterator();
			while (ite.hasNext())
			{
				DynamicVO produtoVO = (DynamicVO) ite.next();

				if (produtoVO.asBigDecimal("CORFONTCONSPRECO") != null)
				{
					int cor = produtoVO.asInt("CORFONTCONSPRECO");
					produtoVO.setProperty("CORFONTCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
				}

				if (produtoVO.asBigDecimal("CORFUNDOCONSPRECO") != null)
				{
					int cor = produtoVO.asInt("CORFUNDOCONSPRECO");
					produtoVO.setProperty("CORFUNDOCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
				}
			}
		}

	}

	@Override
	public void afterUpdate(DynamicVO vo) throws Exception
	{
		// Inverting twice restores a value of up to six hex digits, so when beforeUpdate converted
		// a color this turns the VO back.
		if (MGECoreParameter.getParameterAsBoolean("core.cor.produto.compativel.mge"))
		{
			if (vo.asBigDecimal("CORFONTCONSPRECO") != null)
			{
				int cor = vo.asInt("CORFONTCONSPRECO");
				vo.setProperty("CORFONTCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}
			if (vo.asBigDecimal("CORFUNDOCONSPRECO") != null)
			{
				int cor = vo.asInt("CORFUNDOCONSPRECO");
				vo.setProperty("CORFUNDOCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}
		}
	}

	@Override
	public void afterInsert(DynamicVO vo) throws Exception
	{
		// Same conversion as afterUpdate, applied to the VO after it is inserted.
		if (MGECoreParameter.getParameterAsBoolean("core.cor.produto.compativel.mge"))
		{

			if (vo.asBigDecimal("CORFONTCONSPRECO") != null)
			{
				int cor = vo.asInt("CORFONTCONSPRECO");
				vo.setProperty("CORFONTCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}
			if (vo.asBigDecimal("CORFUNDOCONSPRECO") != null)
			{
				int cor = vo.asInt("CORFUNDOCONSPRECO");
				vo.setProperty("CORFUNDOCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}
		}
	}

	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception
	{
		// Returns null when paging is off.
		if (MGECoreParameter.getParameterAsBoolean("global.usar.paginacao.de.registros"))
		{
			return new ParallelDatasetLoader().loadData(finder);
		}
		return null;
	}

	@Override
	public void beforeUpdate(DynamicVO produtoServicoVO) throws Exception
	{
		boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
		// The checks run in this order, and the first one that throws stops the rest and the save.
		if (confKitInd && TIPO_KIT_PADRAO.equals(produtoServicoVO.asString("TIPOKIT")))
		{
			ConfigExplodeComp(produtoServicoVO);
			bloquearKitPadraoParaSubs(produtoServicoVO);
			verificaControleKitSubstituto(produtoServicoVO);
		}

		// Runs on every update, whatever the kit settings.
		validaCnpjFabricante(produtoServicoVO);

		if (MGECoreParameter.getParameterAsBoolean("core.cor.produto.compativel.mge"))
		{
			// Only colors flagged by a session property are converted here; the property defaults
			// to false when absent.
			if (JapeSession.getPropertyAsBoolean("br.com.meldaria.core.produto.CORFONTCONSPRECO", Boolean.FALSE)
					&& produtoServicoVO.asBigDecimal("CORFONTCONSPRECO") != null)
			{
				int cor = produtoServicoVO.asInt("CORFONTCONSPRECO");
				produtoServicoVO.setProperty("CORFONTCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}

			if (JapeSession.getPropertyAsBoolean("br.com.meldaria.core.produto.CORFUNDOCONSPRECO", Boolean.FALSE)
					&& produtoServicoVO.asBigDecimal("CORFUNDOCONSPRECO") != null)
			{
				int cor = produtoServicoVO.asInt("CORFUNDOCONSPRECO");
				produtoServicoVO.setProperty("CORFUNDOCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}
		}

	}

	@Override
	public void beforeInsert(DynamicVO produtoServicoVO) throws Exception
	{
		boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
		// Same sequence as beforeUpdate: kit checks, CNPJ validation, then flagged color
		// conversion.
		if (confKitInd && TIPO_KIT_PADRAO.equals(produtoServicoVO.asString("TIPOKIT")))
		{
			ConfigExplodeComp(produtoServicoVO);
			bloquearKitPadraoParaSubs(produtoServicoVO);
			verificaControleKitSubstituto(produtoServicoVO);
		}
		validaCnpjFabricante(produtoServicoVO);

		if (MGECoreParameter.getParameterAsBoolean("core.cor.produto.compativel.mge"))
		{

			if (JapeSession.getPropertyAsBoolean("br.com.meldaria.core.produto.CORFONTCONSPRECO", Boolean.FALSE)
					&& produtoServicoVO.asBigDecimal("CORFONTCONSPRECO") != null)
			{
				int cor = produtoServicoVO.asInt("CORFONTCONSPRECO");
				produtoServicoVO.setProperty("CORFONTCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}

			if (JapeSession.getPropertyAsBoolean("br.com.meldaria.core.produto.CORFUNDOCONSPRECO", Boolean.FALSE)
					&& produtoServicoVO.asBigDecimal("CORFUNDOCONSPRECO") != null)
			{
				int cor = produtoServicoVO.asInt("CORFUNDOCONSPRECO");
				produtoServicoVO.setProperty("CORFUNDOCONSPRECO", BigDecimal.valueOf(inverteCor(cor)));
			}
		}
	}

	private void bloquearKitPadraoParaSubs(DynamicVO prodSerVO) throws Exception
	{
		JdbcWrapper jdbc = null;
		NativeSql queConfKit = null;
		ResultSet rset = null;
		// asBigDecimalOrZero turns a missing code into zero, so a product without CODPROD skips
		// the check.
		BigDecimal codProdSubsKit = prodSerVO.asBigDecimalOrZero("CODPROD");

		if (codProdSubsKit.compareTo(BigDecimal.ZERO) == 0)
		{
			return;
		}

		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			queConfKit = new NativeSql(jdbc);
			// Any product that points to this one as its substitute kit product is enough to
			// reject the save.
			queConfKit.appendSql("SELECT 1 FROM TGFPRO");
			queConfKit.appendSql(" WHERE CODPRODSUBKIT = ?");
			queConfKit.addParameter(codProdSubsKit);

			rset = queConfKit.executeQuery();

			if (rset.next())
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05289", new Exception(
						"Produto com tipo kit 'Composição Padrão' não pode ser utilizado como produto substituto."));
			}
		}
		finally
		{
			// The session is closed whether the query finds a row and throws or not.
			jdbc.closeSession();
		}
	}

	private void ConfigExplodeComp(DynamicVO produtoServicoVO) throws Exception
	{
		JdbcWrapper jdbc = null;
		NativeSql queConfKit = null;
		ResultSet rset = null;
		// A null or zero CODCONFKIT means no kit configuration, so nothing is checked.
		BigDecimal codConfKit = produtoServicoVO.asBigDecimalOrZero("CODCONFKIT");

		if (codConfKit.compareTo(BigDecimal.ZERO) == 0)
		{
			return;
		}

		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			queConfKit = new NativeSql(jdbc);
			queConfKit.appendSql("SELECT 1 FROM TSIKIT");
			queConfKit.appendSql(" WHERE CODCONFKIT = ?");
			// Rejects only configurations explicitly marked 'N'; a configuration with no row found
			// passes.
			queConfKit.appendSql(" AND EXPLODCOMP = 'N'");
			queConfKit.addParameter(codConfKit);

			rset = queConfKit.executeQuery();

			if (rset.next())
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05290", new Exception(
						"Produto com tipo kit 'Composição Padrão' não permite configuração sem a marcação 'Explodir componentes na grade de matéria prima da central'."));
			}
		}
		finally
		{
			jdbc.closeSession();
		}
	}

	private void verificaControleKitSubstituto(DynamicVO produtoServicoVO) throws Exception
	{
		JdbcWrapper jdbc = null;
		NativeSql queConfKit = null;
		ResultSet rset = null;
		// Only products that name a substitute are checked.
		BigDecimal codProdSubKit = produtoServicoVO.asBigDecimal("CODPRODSUBKIT");
		if (codProdSubKit != null)
		{
			try
			{
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();

				queConfKit = new NativeSql(jdbc);
				queConfKit.appendSql("SELECT TIPCONTEST FROM TGFPRO");
				queConfKit.appendSql(" WHERE CODPROD = ?");
				queConfKit.addParameter(codProdSubKit);

				rset = queConfKit.executeQuery();

				// If the substitute product does not exist, no row comes back and the check
				// passes.
				if (rset.next() && !produtoServicoVO.asString("TIPCONTEST").equals(rset.getString(1)))
				{
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05291", new Exception("Produto substituto '" + codProdSubKit
							+ "' deve possuir o mesmo tipo de controle de estoque do produto '" + produtoServicoVO.asBigDecimal("CODPROD") + "'"));
				}
			}
			finally
			{
				jdbc.closeSession();
			}
		}
	}

	private void validaCnpjFabricante(DynamicVO vo) throws Exception
	{
		// getEmptyAsNull makes an empty CNPJ count as absent, so it is not validated.
		String cnpj = StringUtils.getEmptyAsNull(vo.asString("CNPJFABRICANTE"));

		if (cnpj != null) // Se for null ignora
		{
			ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
			validador.setTypenumber(2);
			validador.setNumber(cnpj);

			if (!validador.isValid())
			{
				// The validator's own message becomes the error text.
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05292", new Exception(validador.getMessage()));
			}
		}
	}

	/**
	 * Inverte a ordem dos digitos hexadecimais da cor, completada com zeros a esquerda ate 6 digitos: 0xAABBCC -> 0xCCBBAA
	 *
	 * @param cor
	 *            Cor a ser invertida.
	 * @return Cor com os digitos hexadecimais invertidos.
	 */
	private int inverteCor(int cor) throws Exception
	{
		// Example: 0x0000FF gives "ff", padded to "0000ff" and reversed to "ff0000", returning
		// 0xFF0000; each hex digit is reversed on its own, so 0x123456 becomes 0x654321, not
		// 0x563412.
		String corInverter = Integer.toHexString(cor);
		corInverter = StringUtils.padl(corInverter, 6, '0');

		// Values wider than six digits are not padded but still reversed; a negative int gives
		// eight digits whose reverse can exceed the int range, and parseInt then throws
		// NumberFormatException.
		return Integer.parseInt(new StringBuilder(corInverter).reverse().toString(), 16);
	}
}
