/*
 * Validates and completes partner-product rows in TGFPAP before insert and update. Insert always
 * checks for a duplicate partner, control, partner code and partner barcode combination, while
 * update does so only when one of CONTROLE, CODEMP, CODPROPARC or CODBARRAPARC changes. Both paths
 * then fill a zero or absent SEQUENCIA and check UNIDADEPARC against the product's units, but only
 * when a session flag is set. The duplicate check raises SKError directly, while the unit check
 * routes any error through MGEModelException.throwMe.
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

/**
 * Trigger da tabela TGFPAP (Produto x Parceiro)
 * 
 * 
 */

public class RelacionamentoParceiroProdutoListener extends PersistenceEventAdapter {

	/**
	 * This is a session property key. When it is false or absent, validarUnidade returns without
	 * checking anything.
	 */
	private static final String CONFIGURACOES_CADASTRO_PARCEIRO_OR_CADASTRO_PRODUTO = "configuracoes.cadastro.parceiro.produto.equivalente";

	private void resolverSequenciaNullOrZero(DynamicVO relProdParcVO) throws Exception {
		// asBigDecimalOrZero treats null as 0, so both null and 0 lead to a computed sequence, and
		// any other value is kept.
		if (relProdParcVO.asBigDecimalOrZero("SEQUENCIA").intValue() != 0)
			return;

		// Retorna mais 1 no maximo do campo sequencia... Caso seja o primeiro, retorna ZERO.
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// The method opens its own session on the DWF facade's wrapper, and the finally block
			// closes it.
			jdbc.openSession();
			NativeSql natSql = new NativeSql(jdbc);
			// nullValue turns a null MAX into 0, so the first partner-product pair gets 0 and an
			// existing maximum of 4 gives 5. The variable maxSeq therefore holds the next
			// sequence, not the maximum.
			natSql.appendSql("SELECT nullValue(MAX(SEQUENCIA)+1,0) FROM TGFPAP WHERE CODPARC = ? AND CODPROD = ?");
			natSql.addParameter(relProdParcVO.asBigDecimalOrZero("CODPARC"));
			natSql.addParameter(relProdParcVO.asBigDecimalOrZero("CODPROD"));
			rs = natSql.executeQuery();
			BigDecimal maxSeq = BigDecimal.ZERO;

			if (rs.next()) {

				maxSeq = rs.getBigDecimal(1);
			}

			relProdParcVO.setProperty("SEQUENCIA", maxSeq);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			if (rs != null) {
				rs.close();
			}
		}
	}

	private void validarControleRepetidoSeNecessario(DynamicVO relacionamentoProdParcVO) throws Exception {
		// An empty or null CONTROLE skips the duplicate check entirely.
		if (StringUtils.isEmpty(relacionamentoProdParcVO.asString("CONTROLE")))
			return;

		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql natSql = new NativeSql(jdbc);
			natSql.appendSql(" SELECT 1 ");
			natSql.appendSql(" FROM TGFPAP ");
			natSql.appendSql(" WHERE CODPARC = :CODPARC AND ");
			natSql.appendSql("       CONTROLE IS NOT NULL AND CONTROLE = :CONTROLE AND ");
			// Wrapping both sides in nullValue(..., -1) lets a null partner code match a stored
			// null, which a plain equality would never do. The barcode on the next line is
			// compared the same way.
			natSql.appendSql("       nullValue(CODPROPARC,-1) = nullValue(:CODPROPARC,-1) AND ");
			natSql.appendSql("       nullValue(CODBARRAPARC,-1) = nullValue(:CODBARRAPARC,-1)");
			natSql.setNamedParameter("CODPARC", relacionamentoProdParcVO.asBigDecimalOrZero("CODPARC"));
			natSql.setNamedParameter("CODPROPARC", StringUtils.getEmptyAsNull(relacionamentoProdParcVO.asString("CODPROPARC")));
			natSql.setNamedParameter("CONTROLE", StringUtils.getEmptyAsNull(relacionamentoProdParcVO.asString("CONTROLE")));
			natSql.setNamedParameter("CODBARRAPARC", StringUtils.getEmptyAsNull(relacionamentoProdParcVO.asString("CODBARRAPARC")));

			// When this parameter is on, the duplicate check also requires the same CODEMP.
			if (MGECoreParameter.getParameterAsBoolean("com.considera.empresa.importacao.xml")) {
				natSql.appendSql(" AND CODEMP = ?");
				natSql.addParameter(relacionamentoProdParcVO.asBigDecimal("CODEMP"));
			}
			ResultSet rs = natSql.executeQuery();

			// Any matching row rejects the save with CORE_E03127.
			if (rs.next())
				throw SKError.registry(TSLevel.ERROR, "CORE_E03127", new Exception(
						"J\u00e1 existe um produto equivalente cadastrado para este Parceiro, Produto Equivalente, Controle e C\u00f3d. Barras Parceiro."));
		}

		finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields mFields = event.getModifingFields();

		// On update, the duplicate check runs only when a field that takes part in it changes.
		if (mFields.isModifingAny("CONTROLE,CODEMP,CODPROPARC,CODBARRAPARC")) {
			validarControleRepetidoSeNecessario(vo);
		}
		resolverSequenciaNullOrZero(vo);
		validarUnidade(vo);
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarControleRepetidoSeNecessario(vo);
		resolverSequenciaNullOrZero(vo);
		validarUnidade(vo);
	}

	private void validarUnidade(DynamicVO vo) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			if (!JapeSession.getPropertyAsBoolean(CONFIGURACOES_CADASTRO_PARCEIRO_OR_CADASTRO_PRODUTO, false))
				return;
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codProd = vo.asBigDecimal("CODPROD");
			String unidade = StringUtils.getEmptyAsNull(vo.asString("UNIDADEPARC"));
			String controle = ComercialUtils.trimControleEstoque(vo.asString("CONTROLE"));
			// No check is made when the product or the unit is missing. getEmptyAsNull makes an
			// empty UNIDADEPARC count as missing.
			if ((codProd != null) && (unidade != null)) {
				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
				String codVolPadrao = produtoVO.asString("CODVOL");
				// A unit equal to the product's default CODVOL passes without any
				// VolumeAlternativo lookup.
				if (!unidade.equals(codVolPadrao)) {
					String msgErro = "A Unidade " + unidade + " n\u00e3o est\u00e1 relacionada ao produto " + codProd
							+ ". Relacione a Unidade atrav\u00e9s das configura\u00e7\u00f5es de Unidade padr\u00e3o, Unid. Compra ou Unidade Alternativa. Caso seja uma Unid. de Compra, ela tamb\u00e9m deve estar cadastrada como Unid. Alternativa.";
					if ((!StringUtils.isEmpty(controle)) && (!Arrays.asList(new String[] { "I", "S" }).contains(produtoVO.asString("TIPCONTEST")))) {
						FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "this.CODPROD = ? AND this.CODVOL = ?", new Object[] { codProd, unidade });
						Collection<?> unidades = dwfEntityFacade.findByDynamicFinder(finder);
						if (unidades.isEmpty())
							throw SKError.registry(TSLevel.ERROR, "CORE_E03128", new IllegalArgumentException(msgErro));
					} else {
						// Otherwise a VolumeAlternativo must exist with the exact key of product,
						// unit and control, and a FinderException becomes CORE_E03128.
						try {
							dwfEntityFacade.findEntityByPrimaryKey("VolumeAlternativo", new Object[] { codProd, unidade, controle });
						} catch (FinderException ex) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E03128", new IllegalArgumentException(msgErro));
						}
					}
				}
			}
		} catch (Exception e) {
			// Every exception thrown here, including the CORE_E03128 errors, is passed to
			// MGEModelException.throwMe.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

}
