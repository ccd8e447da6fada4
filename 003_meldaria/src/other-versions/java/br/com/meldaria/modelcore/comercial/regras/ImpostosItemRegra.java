/*
 * Computes item-level taxes for note items. Before an insert or update it recalculates ICMS and
 * CFOP, enforces an observation-line limit, clears an unsupported ST anticipation code and sets
 * IPI situation and classification codes. After an insert or update it deletes and recomputes the
 * note's other taxes. Deletion is split: beforeDelete checks whether the note has taxes tied to a
 * minimum-value group and stores the answer in a session property, which afterDelete reads, acts
 * on and resets. Recalculation usually runs only when the operation's CALCICMS is not "G" or the
 * note status is "L".
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosNotaHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class ImpostosItemRegra extends RegraAdapter {

	/**
	 * Session key that carries the beforeDelete result to afterDelete; it is set only to TRUE
	 * before the delete and reset to FALSE after it.
	 */
	private static final String ATRIBUTO_ITEM_POSSUI_IMPOSTOS_GRUPOVLRMIN = "br.com.meldaria.modelcore.dwfdata.listeners.tgf.ItemNotaListener.ATRIBUTO_ITEM_POSSUI_IMPOSTOS_GRUPOVLRMIN";

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		calculaImpostosItem(ctx, false);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		calculaImpostosItem(ctx, true);
	}

	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		calcularOutrosImpostos(ctx);
	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		calcularOutrosImpostos(ctx);
	}

	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {
		// Checked while the row still exists; the result is passed on through the session
		// property, not a field.
		if (temImpostosGrupoVlrMin(ctx.getPrePersistEntityState().getOldVO())) {
			JapeSession.putProperty(ATRIBUTO_ITEM_POSSUI_IMPOSTOS_GRUPOVLRMIN, Boolean.TRUE);
		}
	}

	/**
	 * Returns true when any TGFIMN row of the item's note (matched by NUNOTA, not by item) joins
	 * to a TGFIMC entry whose GRUPOVLRMIN is filled. Nested finally blocks close the result set
	 * first and then the JDBC session.
	 */
	private boolean temImpostosGrupoVlrMin(DynamicVO iteVO) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql queTemIMN = new NativeSql(jdbc);
			queTemIMN.appendSql("SELECT 1 FROM TGFIMN IMN INNER JOIN TGFIMC IMC ON (IMC.CODIMP = IMN.CODIMP) ");
			queTemIMN.appendSql("WHERE IMN.NUNOTA = :NUNOTA AND IMC.GRUPOVLRMIN IS NOT NULL ");
			queTemIMN.setNamedParameter("NUNOTA", iteVO.asBigDecimal("NUNOTA"));

			ResultSet rset = null;
			try {
				rset = queTemIMN.executeQuery();
				return rset.next();
			} finally {
				JdbcUtils.closeResultSet(rset);
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public void afterDelete(ContextoRegra ctx) throws Exception {
		// Acts only when beforeDelete flagged the note. The finally block resets the flag even if
		// the recalculation throws, so a later delete in the same session starts unflagged.
		if (JapeSession.getPropertyAsBoolean(ATRIBUTO_ITEM_POSSUI_IMPOSTOS_GRUPOVLRMIN, Boolean.FALSE)) {
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				DynamicVO itemApagadoVO = ctx.getPrePersistEntityState().getOldVO();
				DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						itemApagadoVO.asBigDecimal("NUNOTA"));

				// Same gate as the insert/update path: recalculates unless CALCICMS is "G", except
				// when the status is "L".
				if (!"G".equals(notaVO.asString("TipoOperacao.CALCICMS"))
						|| "L".equals(notaVO.asString("STATUSNOTA"))) {
					// É necessário calcular novamente o IMN por grupo de valor mínimo pois ao remover o item do IMN os impostos devem ser atualizados de acordo com o valor total do(s) produto(s).
					OutrosImpostosNotaHelpper outrosImpostos = new OutrosImpostosNotaHelpper();
					outrosImpostos.calcular((CabecalhoNotaVO) notaVO.wrapInterface(CabecalhoNotaVO.class));
				}
			} finally {
				JapeSession.putProperty(ATRIBUTO_ITEM_POSSUI_IMPOSTOS_GRUPOVLRMIN, Boolean.FALSE);
			}
		}
	}

	private void calculaICMS(boolean calculaTudo, ItemNotaVO itemVO, BigDecimal codProdutoPai, ContextoRegra ctx) throws Exception {
		boolean paramCalcImpMP = (Boolean) MGECoreParameter.getParameter("com.calc.impostos.mp");
		boolean paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		// Full tax calculation runs when kit configuration is not independent and MP tax
		// calculation is on, or when USOPROD is not found within "M-D". Otherwise only the CFOP is
		// refreshed below.
		if (((!paramConfKitInd) && (paramCalcImpMP)) || ("M-D".indexOf(itemVO.asString("USOPROD")) < 0)) {
			boolean paramIcmsPAnasMPS = (Boolean) MGECoreParameter.getParameter("com.icms.produto.acabado.pelas.mps");
			// Caso o parâmetro esteja dasabilitado não permite que a MP se beneficie de
			// impostos de reduzação da Base estipulados para PA.
			if (!paramIcmsPAnasMPS)
				codProdutoPai = BigDecimal.ZERO;
			impostosHelpper.setCalcularTudo(calculaTudo);
			// A null parent code becomes zero. The helper's warnings are forwarded to the rule bus
			// as messages rather than thrown.
			impostosHelpper.calcularImpostosItem(itemVO, BigDecimalUtil.getValueOrZero(codProdutoPai));
			Iterator ite = impostosHelpper.getMensagens().getWarnings().iterator();
			while (ite.hasNext())
				ctx.getBarramentoRegra().addMensagem((String) ite.next());
		}
		// Runs whether or not the full calculation above ran.
		impostosHelpper.atualizaCFO(itemVO);
		// Rejects the item when CODCFO is 6110 and CODMOTDESONERAICMS reads as 0.
		if ((itemVO.asInt("CODCFO") == 6110) && (itemVO.asInt("CODMOTDESONERAICMS") == 0)) {
			throw new IllegalStateException(
					"Para operações com a CFOP 6.110 exige-se que tenha o motivo de desoneração do ICMS informado.");
		}
	}

	/**
	 * editando is true for updates; it enables reading the old item state. The note header and its
	 * operation type are loaded by the item's NUNOTA.
	 */
	private void calculaImpostosItem(ContextoRegra ctx, boolean editando) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			ItemNotaVO itemVO = (ItemNotaVO) ctx.getPrePersistEntityState().getNewVO().wrapInterface(ItemNotaVO.class);
			ItemNotaVO oldItemVO = null;
			if (editando) {
				oldItemVO = (ItemNotaVO) ctx.getPrePersistEntityState().getOldVO().wrapInterface(ItemNotaVO.class);
			}
			CabecalhoNotaVO cabVO = (CabecalhoNotaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
					"CabecalhoNota", new Object[] { itemVO.getNUNOTA() }, CabecalhoNotaVO.class);
			DynamicVO topVO = (DynamicVO) cabVO.getTipoOperacao();

			// On update with CALCICMS "D" and a filled BASEICMS, where product, total and discount
			// are unchanged, only edits to ICMS or ST fields trigger recalculation. For example,
			// changing only VLRICMS sets alterouIcms and recomputes, while unchanged tax fields
			// keep their typed values and skip the normal path below. The double comparisons use
			// exact equality.
			if ((editando) && ("D".equals(topVO.asString("CALCICMS")))
					&& (itemVO.asBigDecimal("BASEICMS") != null) && (itemVO.asLong("CODPROD") == oldItemVO.asLong("CODPROD"))
					&& itemVO.asDouble("VLRTOT") == oldItemVO.asDouble("VLRTOT")
					&& itemVO.asDouble("VLRDESC") == oldItemVO.asDouble("VLRDESC")) {

				//Recálculo dos impostos quando os valores de ICMS ou ST do item foram alterados
				boolean alterouIcms = (itemVO.asDouble("BASEICMS") != oldItemVO.asDouble("BASEICMS"))
						|| (itemVO.asDouble("VLRICMS") != oldItemVO.asDouble("VLRICMS"))
						|| (itemVO.asDouble("ALIQICMS") != oldItemVO.asDouble("ALIQICMS"))
						|| (itemVO.asDouble("CSOSN") != oldItemVO.asDouble("CSOSN"))
						|| (itemVO.asInt("CODCFO") != oldItemVO.asInt("CODCFO"));

				boolean alterouSt = (itemVO.asDouble("BASESUBSTIT") != oldItemVO.asDouble("BASESUBSTIT"))
						|| (itemVO.asDouble("VLRSUBST") != oldItemVO.asDouble("VLRSUBST"));

				if (alterouIcms || alterouSt) {
					// The full and reduced bases are stored on the item before recalculating.
					preencheCamposBaseCheia(itemVO, dwfEntityFacade);
					// The parent product code comes from a session property and may be null.
					BigDecimal codProdutoPai = (BigDecimal) JapeSession.getProperty("ItemNota.codigo.produto.pai.mp");
					calculaICMS(false, itemVO, codProdutoPai, ctx);
				}

			} else if (!("G".equals(topVO.asString("CALCICMS"))) || ("L".equals(cabVO.getSTATUSNOTA()))) {
				//Calculo dos impostos de forma normal
				BigDecimal codProdutoPai = (BigDecimal) JapeSession.getProperty("ItemNota.codigo.produto.pai.mp");
				calculaICMS(false, itemVO, codProdutoPai, ctx);
			}

			BigDecimal paramQtdMaxLinhasObs = (BigDecimal) MGECoreParameter.getParameter("com.max.linhas.obs.itemnota");

			if (!ComercialUtils.ehCompra(topVO.asString("TIPMOV"))) {
				// The check applies only to non-purchase movements, when both the line limit and
				// the item's standard observation code are positive.
				if ((paramQtdMaxLinhasObs.intValue() > 0)
						&& (BigDecimalUtil.getValueOrZero(itemVO.getCODOBSPADRAO()).intValue() > 0)) {
					jdbc = dwfEntityFacade.getJdbcWrapper();
					NativeSql sql = new NativeSql(jdbc);

					// Sums QTDLINHAS over each TGFOBS row that is either the item's observation or
					// one already used by items of the same note, counting each row once. For
					// example, with a limit of 5, a new 3-line observation plus an existing 3-line
					// one gives 6 and the save fails.
					sql.appendSql(" SELECT SUM(O.QTDLINHAS) AS CONT");
					sql.appendSql(" FROM TGFOBS O");
					sql.appendSql(" WHERE O.CODOBSPADRAO = ?");
					sql.appendSql(" OR EXISTS(SELECT DISTINCT 1 FROM TGFITE I");
					sql.appendSql("             WHERE NUNOTA = ?");
					sql.appendSql("             AND I.CODOBSPADRAO = O.CODOBSPADRAO)");

					sql.addParameter(itemVO.getCODOBSPADRAO());
					sql.addParameter(itemVO.getNUNOTA());

					ResultSet rset = sql.executeQuery();

					if (rset.next()) {
						int qtdLinhasAtual = rset.getInt(1);
						if (qtdLinhasAtual > paramQtdMaxLinhasObs.intValue()) {
							throw (new Exception("Número máximo de linhas de observações para itens de nota atingido."));
						}
					}
				}
			}
			int codTrib = BigDecimalUtil.getValueOrZero(itemVO.getCODTRIB()).intValue();
			// CODANTECIPST is kept only when it is non-empty and is "N", or CODTRIB is 10, 30 or
			// 60. For example, CODTRIB 20 with any other code clears it.
			if ((StringUtils.getEmptyAsNull(itemVO.getCODANTECIPST()) != null)
					&& (("N".equals(itemVO.getCODANTECIPST())) || (codTrib == 10) || (codTrib == 30) || (codTrib == 60))) {
			} else {
				itemVO.setCODANTECIPST(null);
			}
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { itemVO.getCODPROD() });
			ComercialUtils.IpiPorEmpresa ipiPorEmpresa = ComercialUtils.getIpiPorEmpresa(itemVO.getCODPROD(), cabVO.getCODEMP(),
					"E".equals(topVO.asString("ATUALLIVFIS")));
			boolean ehEntrada = ComercialUtils.ehEntrada(topVO.asString("ATUALLIVFIS"), topVO.asString("TIPMOV"));

			// When the operation type has TEMIPI "N", the codes come from the operation type, by
			// entry or exit direction. Otherwise they come from the product, unless its purchase
			// or sale IPI flag is set. The company entry's codes are used instead only when that
			// entry exists and says no IPI.
			if ("N".equals(topVO.asString("TEMIPI"))) {
				if (ehEntrada) {
					itemVO.setCSTIPI(topVO.asBigDecimal("CSTIPIENT"));
					itemVO.setCODENQIPI(topVO.asBigDecimal("CODENQIPIENT"));
				} else {
					itemVO.setCSTIPI(topVO.asBigDecimal("CSTIPISAI"));
					itemVO.setCODENQIPI(topVO.asBigDecimal("CODENQIPISAI"));
				}
			} else if (ehEntrada) {
				if (!prodVO.asBoolean("TEMIPICOMPRA")) {
					if ((ipiPorEmpresa == null) || (ipiPorEmpresa.temIpi)) {
						itemVO.setCSTIPI(prodVO.asBigDecimal("CSTIPIENT"));
						itemVO.setCODENQIPI(prodVO.asBigDecimal("CODENQIPIENT"));
					} else {
						itemVO.setCSTIPI(ipiPorEmpresa.cstIpi);
						itemVO.setCODENQIPI(ipiPorEmpresa.enqIpi);
					}
				}
			} else {
				if (!prodVO.asBoolean("TEMIPIVENDA")) {
					if ((ipiPorEmpresa == null) || (ipiPorEmpresa.temIpi)) {
						itemVO.setCSTIPI(prodVO.asBigDecimal("CSTIPISAI"));
						itemVO.setCODENQIPI(prodVO.asBigDecimal("CODENQIPISAI"));
					} else {
						itemVO.setCSTIPI(ipiPorEmpresa.cstIpi);
						itemVO.setCODENQIPI(ipiPorEmpresa.enqIpi);
					}
				}
			}
			// A product with neither IPI flag gets zero rate, base and value.
			if ((!prodVO.asBoolean("TEMIPICOMPRA")) && (!prodVO.asBoolean("TEMIPIVENDA"))) {
				itemVO.setALIQIPI(BigDecimal.ZERO);
				itemVO.setBASEIPI(BigDecimal.ZERO);
				itemVO.setVLRIPI(BigDecimal.ZERO);
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Reads two ImpostoItemNota rows keyed by note, sequence and (1,1) or (2,1). The first feeds
	 * the ICMS properties and the second the ST ones. A full base is recorded only when BASE
	 * differs from BASERED, and a missing row (FinderException) is skipped silently.
	 */
	private void preencheCamposBaseCheia(ItemNotaVO itemVO, EntityFacade dwfEntityFacade) throws Exception {
		try {
			DynamicVO dinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
					"ImpostoItemNota",
					new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), BigDecimal.valueOf(1), BigDecimal.valueOf(1)});
			if (dinVO.asDouble("BASE") != dinVO.asDouble("BASERED")) {
				// The item must accept transient properties before these non-column fields can be
				// set.
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("BASECHEIAICMS", dinVO.asBigDecimal("BASE"));
				itemVO.setProperty("BASEREDICMS", itemVO.asBigDecimal("BASEICMS"));
			}
		} catch (FinderException e) {
		}
		try {
			DynamicVO dinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
					"ImpostoItemNota",
					new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"),
							BigDecimal.valueOf(2), BigDecimal.valueOf(1) });
			if (dinVO.asDouble("BASE") != dinVO.asDouble("BASERED")) {
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("BASECHEIAST", dinVO.asBigDecimal("BASE"));
				itemVO.setProperty("BASEREDST", itemVO.asBigDecimal("BASESUBSTIT"));
			}
		} catch (FinderException e) {
		}
	}

	/**
	 * Todos os impostos (PIS, Cofins, IPI, etc) devem ser recalculados quando houver
	 * incluir/alterar item. Isso faz com que o valor dos impostos independentes seja
	 * atualizado na nota, caso seja alterado o valor de algum item.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	private void calcularOutrosImpostos(ContextoRegra ctx) throws Exception {
		// Runs after the item is saved, so it works on the persisted item state and a freshly
		// loaded header.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		ItemNotaVO itemNotaVO = (ItemNotaVO) ctx.getPrePersistEntityState().getNewVO().wrapInterface(ItemNotaVO.class);
		CabecalhoNotaVO cabVO = (CabecalhoNotaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
				"CabecalhoNota", new Object[] { itemNotaVO.getNUNOTA() }, CabecalhoNotaVO.class);

		DynamicVO topVO = (DynamicVO) cabVO.getTipoOperacao();
		// The Imposto rows are loaded only to test whether any tax is registered before clearing
		// existing ones.
		Collection<?> impostos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Imposto", null));
		OutrosImpostosNotaHelpper helper = null;
		if ((impostos != null) && (!impostos.isEmpty())) {
			helper = new OutrosImpostosNotaHelpper();
			helper.inicializaVariaveis(cabVO);
			
			// The helper is bound to this item only when the note has no minimum-value-group
			// taxes.
			if (!temImpostosGrupoVlrMin(itemNotaVO)) {
				helper.setItemNota(itemNotaVO);
			}
			// Existing other taxes are deleted before any recomputation below, even when the
			// CALCICMS gate then skips recalculation.
			helper.apagarImpostos(false);
		}
		if ((!"G".equals(topVO.asString("CALCICMS"))) || ("L".equals(cabVO.getSTATUSNOTA()))) {
			// Created here when no Imposto rows existed, so the helper is never null past this
			// point.
			if (helper == null) {
				helper = new OutrosImpostosNotaHelpper();
			}
			if (helper.temAlgumCalculo(cabVO, itemNotaVO)) {
				boolean temIPI = ImpostosHelpper.temIPI(cabVO, itemNotaVO.asBigDecimal("CODPROD"));
				boolean temICMS = ImpostosHelpper.temICMS(cabVO, itemNotaVO.asBigDecimal("CODPROD"));
				helper.validarConfiguracao(topVO.asString("CALCICMS"), temIPI,
						temICMS);
				// CALCICMS "C", or "G" with status "L", clears BASEICMS and BASEIPI. "D" with a
				// positive ICMS or ST base, or a zero base with a positive rate, refills the
				// full-base fields first.
				if ((!"C".equals(topVO.asString("CALCICMS")))
						&& (!"G".equals(topVO.asString("CALCICMS")))) {
					if ("D".equals(topVO.asString("CALCICMS"))) {
						if ((itemNotaVO.asDouble("BASEICMS") > 0.0D)
								|| (itemNotaVO.asDouble("BASESUBSTIT") > 0.0D)
								|| ((itemNotaVO.asDouble("BASEICMS") == 0.0D)
										&& (itemNotaVO
												.asDouble("ALIQICMS") > 0.0D))) {
							preencheCamposBaseCheia(itemNotaVO, dwfEntityFacade);
						}
					}
				} else {
					itemNotaVO.setBASEICMS(null);
					itemNotaVO.setBASEIPI(null);
				}
				BigDecimal codProdutoPai = (BigDecimal) JapeSession.getProperty("ItemNota.codigo.produto.pai.mp");

				// Recomputes ICMS and CFOP with calculaTudo false, using the session's parent
				// product code.
				calculaICMS(false, itemNotaVO, codProdutoPai, ctx);
			}
		}
	}

}
