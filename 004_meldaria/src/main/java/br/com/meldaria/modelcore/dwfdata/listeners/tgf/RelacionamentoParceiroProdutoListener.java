/*
 * Validates and completes partner-product equivalence records in TGFPAP before the persistence
 * layer saves them. On insert it runs the duplicate-control check, then fills in a missing
 * sequence, then checks the unit. On update the duplicate check runs only when CONTROLE, CODEMP,
 * CODPROPARC or CODBARRAPARC change, and the unit check always runs. The duplicate check and the
 * sequence lookup each open and close their own JDBC session, and a rejection is raised as a
 * registered error that stops the save.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;

import javax.ejb.FinderException;

public class RelacionamentoParceiroProdutoListener extends PersistenceEventAdapter
{
	/**
	 * Session property that turns the unit check on; validarUnidade returns at once when it is
	 * false or unset.
	 */
	private static final String CONFIGURACOES_CADASTRO_PARCEIRO_OR_CADASTRO_PRODUTO = "configuracoes.cadastro.parceiro.produto.equivalente";

	/**
	 * Gives the record the next free SEQUENCIA for its partner/product pair when it has none; a
	 * null sequence counts as zero here.
	 */
	private void resolverSequenciaNullOrZero(final DynamicVO relProdParcVO) throws Exception
	{
		if (relProdParcVO.asBigDecimalOrZero("SEQUENCIA").intValue() != 0)
		{
			return;
		}

		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql natSql = new NativeSql(jdbc);
			// nullValue turns the null that MAX gives over no rows into 0, so the first row of a
			// pair gets 0, while existing sequences 1 and 3 give 4.
			natSql.appendSql("SELECT nullValue(MAX(SEQUENCIA)+1,0) FROM TGFPAP WHERE CODPARC = ? AND CODPROD = ?");
			natSql.addParameter(relProdParcVO.asBigDecimalOrZero("CODPARC"));
			natSql.addParameter(relProdParcVO.asBigDecimalOrZero("CODPROD"));

			rs = natSql.executeQuery();
			BigDecimal maxSeq = BigDecimal.ZERO;

			if (rs.next())
			{
				maxSeq = rs.getBigDecimal(1);
			}

			relProdParcVO.setProperty("SEQUENCIA", maxSeq);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			if (rs != null)
			{
				rs.close();
			}
		}
	}

	/**
	 * Rejects the record when another TGFPAP row of the same partner already has this non-empty
	 * CONTROLE with the same partner product code and partner barcode; an empty CONTROLE skips the
	 * query.
	 */
	private void validarControleRepetidoSeNecessario(final DynamicVO relacionamentoProdParcVO) throws Exception
	{
		// Se não está vazio no POJO, devemos buscar na base
		if (StringUtils.isEmpty(relacionamentoProdParcVO.asString("CONTROLE")))
		{
			return;
		}

		JdbcWrapper jdbc = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql natSql = new NativeSql(jdbc);
			natSql.appendSql(" SELECT 1 ");
			natSql.appendSql(" FROM TGFPAP ");
			natSql.appendSql(" WHERE CODPARC = :CODPARC AND ");
			natSql.appendSql("       CONTROLE IS NOT NULL AND CONTROLE = :CONTROLE AND ");
			// Wrapping both sides in nullValue(...,-1) makes two absent values compare equal,
			// which a plain = would not do because NULL = NULL is not true in SQL.
			natSql.appendSql("       nullValue(CODPROPARC,-1) = nullValue(:CODPROPARC,-1) AND ");
			natSql.appendSql("       nullValue(CODBARRAPARC,-1) = nullValue(:CODBARRAPARC,-1)");

			// Optional parameter that also requires the units to match, with absent units compared
			// as '*'.
			if (MGECoreParameter.getParameterAsBoolean("com.considera.unidade.validacao.controle.repetido"))
			{
				natSql.appendSql(" AND nullValue(UNIDADE,'*') = nullValue(:UNIDADE,'*')");
				natSql.setNamedParameter("UNIDADE", StringUtils.getEmptyAsNull(relacionamentoProdParcVO.asString("UNIDADE")));
			}

			natSql.setNamedParameter("CODPARC", relacionamentoProdParcVO.asBigDecimalOrZero("CODPARC"));
			natSql.setNamedParameter("CODPROPARC", StringUtils.getEmptyAsNull(relacionamentoProdParcVO.asString("CODPROPARC")));
			natSql.setNamedParameter("CONTROLE", StringUtils.getEmptyAsNull(relacionamentoProdParcVO.asString("CONTROLE")));
			natSql.setNamedParameter("CODBARRAPARC", StringUtils.getEmptyAsNull(relacionamentoProdParcVO.asString("CODBARRAPARC")));

			// When enabled, duplicates are looked for only within the same company.
			if (MGECoreParameter.getParameterAsBoolean("com.considera.empresa.importacao.xml"))
			{
				natSql.appendSql(" AND CODEMP = ?");
				natSql.addParameter(relacionamentoProdParcVO.asBigDecimal("CODEMP"));
			}

			if (natSql.executeQuery().next())
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03127",
						new Exception("Já existe um produto equivalente cadastrado para este Parceiro, Produto Equivalente, Controle e Cód. Barras Parceiro."));
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields mFields = event.getModifingFields();

		// The duplicate check runs only when one of the fields it compares changes.
		if (mFields.isModifingAny("CONTROLE,CODEMP,CODPROPARC,CODBARRAPARC"))
		{
			validarControleRepetidoSeNecessario(vo);
		}
		validarUnidade(vo);
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
		validarControleRepetidoSeNecessario(vo);
		resolverSequenciaNullOrZero(vo);
		validarUnidade(vo);
	}

	/**
	 * Accepts UNIDADEPARC when it is the product's default unit (CODVOL) or a registered
	 * alternative unit. It skips the check when the session property is off or when the product or
	 * the unit is missing.
	 */
	private void validarUnidade(final DynamicVO vo) throws Exception
	{

		JapeSession.SessionHandle hnd = null;

		try
		{
			if (!JapeSession.getPropertyAsBoolean(CONFIGURACOES_CADASTRO_PARCEIRO_OR_CADASTRO_PRODUTO, false))
			{
				return;
			}

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codProd = vo.asBigDecimal("CODPROD");
			String unidade = StringUtils.getEmptyAsNull(vo.asString("UNIDADEPARC"));
			String controle = ComercialUtils.trimControleEstoque(vo.asString("CONTROLE"));

			if (codProd != null && unidade != null)
			{
				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });

				String codVolPadrao = produtoVO.asString("CODVOL");

				if (!unidade.equals(codVolPadrao))
				{
					final String msgErro = "A Unidade " + unidade + " não está relacionada ao produto " + codProd + ". Relacione a Unidade através das configurações de Unidade "
							+ "padrão, Unid. Compra ou Unidade Alternativa. Caso seja uma Unid. de Compra, ela também deve estar cadastrada como Unid. Alternativa.";

					if (StringUtils.isEmpty(controle) || Arrays.asList("I", "S").contains(produtoVO.asString("TIPCONTEST")))
					{
						try
						{
							dwfEntityFacade.findEntityByPrimaryKey("VolumeAlternativo", new Object[] { codProd, unidade, controle });
						}
						catch (FinderException ex)
						{
							throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03128", new IllegalArgumentException(msgErro));
						}
					}
					else
					{
						// Busca a unidade alternativa apenas por produto e unidade, sem considerar o controle
						FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "this.CODPROD = ? AND this.CODVOL = ?", new Object[] { codProd, unidade });
						Collection<?> unidades = dwfEntityFacade.findByDynamicFinder(finder);
						if(unidades.isEmpty()){
							throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03128", new IllegalArgumentException(msgErro));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including the registered errors above, is rethrown through
			// MGEModelException.throwMe.
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
}
