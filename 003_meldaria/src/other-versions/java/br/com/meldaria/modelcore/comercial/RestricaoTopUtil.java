/*
 * Checks documents and financial records against the per-operation rules in table TGFREP and
 * throws an IllegalArgumentException with a readable message when a rule is broken. Each rule row
 * holds a type code (CODTIPOPER), a kind letter (TIPREST), a value (CODCOLREST or SERIE) and a
 * RESTRICAO flag. Rows flagged 'N' forbid the listed values, and rows flagged 'S' allow only the
 * listed values. The whole table is loaded once into a cached InMemoryDataSet ordered by TIPREST
 * and filtered in memory. Group, location and partner-profile hierarchies are fetched through
 * SNK_GET_HIERARQUIA and cached in a JapeSession property for the session. The public static
 * methods are the entry points, and other methods build SQL fragments that apply the same rules
 * inside finder queries.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RestricaoTopUtil {

	/**
	 * Name of the JapeSession property that holds the hierarchy map built by getHierarquia, which
	 * spells out the same text.
	 */
	private static final String MAP_HIERARQUIAS = "br.com.restricao.top.util.hierarquias";

	/**
	 * Passes a null order number, so a "T" message never gets the order suffix.
	 */
	public static void mensagemRestricao(String tipo, String serie, BigDecimal codColRest, BigDecimal codTipOper)
			throws Exception {
		mensagemRestricao(tipo, serie, codColRest, codTipOper, null);
	}

	/**
	 * Looks up the entity named by codColRest for the given kind letter and throws an
	 * IllegalArgumentException that describes it. The method does not throw in two cases: a letter
	 * that matches no branch, and "P" while the item-removal session flag is set. Callers that
	 * reach it on a violation must not assume control never returns.
	 */
	public static void mensagemRestricao(String tipo, String serie, BigDecimal codColRest, BigDecimal codTipOper,
			BigDecimal nuPedidoOrig) throws Exception {

		// Suffix shared by most branches. The leading quote closes the quoted name, so for TOP
		// 1100 it reads "' não pode ser usado com a TOP 1100.".
		String strAux = new StringBuilder().append("' n\u00e3o pode ").append("ser usado com a TOP ").append(codTipOper)
				.append('.').toString();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The company message uses the feminine "usada" wording, so it builds its own text instead
		// of using strAux.
		if ("E".equals(tipo)) {
			DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
					new Object[] { codColRest });

			throw new IllegalArgumentException(new StringBuilder().append("Empresa '")
					.append(empVO.asString("RAZAOSOCIAL")).append("' n\u00e3o pode ").append("ser usada com a TOP ")
					.append(codTipOper).append('.').toString());
		} else if ("A".equals(tipo)) {
			DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { codColRest });

			throw new IllegalArgumentException(new StringBuilder().append("Parceiro '")
					.append(parcVO.asString("RAZAOSOCIAL")).append(strAux).toString());
		} else if ("V".equals(tipo)) {
			DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor",
					new Object[] { codColRest });

			// The seller nickname is escaped with StringUtils.htmlScape. Other branches escape
			// only '<' and '>' with replaceAll.
			throw new IllegalArgumentException(new StringBuilder().append("Vendedor/Comprador '").append(StringUtils.htmlScape(vendedorVO.asString("APELIDO")))
					.append(strAux).toString());
		} else if ("T".equals(tipo)) {
			DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(codColRest);

			String msg = new StringBuilder()
					.append("Tipo de Negocia\u00e7\u00e3o '").append(tpvVO.asString("DESCRTIPVENDA").replaceAll("<", "&lt;").replaceAll(">", "&gt;")).append(strAux).toString();
			// The order being invoiced is appended only when BigDecimalUtil.isEmpty rejects
			// nuPedidoOrig, which is why the faturamento wrapper passes the origin NUNOTA.
			if (!BigDecimalUtil.isEmpty(nuPedidoOrig)) {
				msg += " Nro. pedido que est\u00e1 sendo faturado: " + nuPedidoOrig;
			}

			throw new IllegalArgumentException(msg);
		} else if ("L".equals(tipo)) {
			DynamicVO perfilVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Perfil",
					new Object[] { codColRest });

			throw new IllegalArgumentException(new StringBuilder().append("Perfil '")
					.append(perfilVO.asString("DESCRTIPPARC").replaceAll("<", "&lt;").replaceAll(">", "&gt;")).append(strAux).toString());
		} else if ("U".equals(tipo)) {
			DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
					new Object[] { codColRest });

			// The user name goes into the text before formatting, and only the TOP fills the %s
			// placeholder.
			throw new IllegalArgumentException(String.format(
					new StringBuilder().append("Usuario '").append(usuVO.asString("NOMEUSU")).append("' n\u00e3o pode ").append("usar a TOP %s.")
							.toString(),
					codTipOper));
		} else if ("S".equals(tipo)) {
			// Series restrictions have no entity to load. The series text itself is shown, with
			// null shown as empty.
			throw new IllegalArgumentException(new StringBuilder().append("S\u00e9rie '")
					.append(StringUtils.getNullAsEmpty(serie)).append("' n\u00e3o pode ").append("ser usada com a TOP ")
					.append(codTipOper).append('.').toString());
		} else if ("P".equals(tipo)) {
			// While the session says a note item is being removed, product violations are ignored
			// and nothing is thrown.
			boolean removendoItemNota = JapeSession.getPropertyAsBoolean("br.com.meldaria.removendo.item.nota", false);
			if (!removendoItemNota) {
				// Parameter value 1 makes the message show the product reference instead of the
				// code. For example, product 42 with reference "ABC" shows as "ABC", and with a
				// blank reference it falls back to "42".
				int pesquisarPorReferencia = ((BigDecimal) MGECoreParameter
						.getParameter("com.pesquisar.por.codigo.produto.ou.referencia")).intValue();

				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[] { codColRest });

				String codProd = produtoVO.asBigDecimalOrZero("CODPROD").toString();
				String complemento = StringUtils.getNullAsEmpty(produtoVO.asString("COMPLDESC"));

				if (pesquisarPorReferencia == 1) {
					codProd = StringUtils.getNullAsEmpty(produtoVO.asString("REFERENCIA"));

					if (codProd.equals("")) {
						codProd = produtoVO.asBigDecimal("CODPROD").toString();
					}
				}

				StringBuffer msgRestProd = new StringBuffer();
				msgRestProd.append(new StringBuilder().append("Produto '").append(codProd).append(" - ").append(produtoVO.asString("DESCRPROD").replaceAll("<", "&lt;").replaceAll(">", "&gt;")).toString());

				// The complement is added after another " - " only when it is non-blank.
				if (!complemento.equals("")) {
					msgRestProd.append(new StringBuilder().append(" - ").append(complemento.replaceAll("<", "&lt;").replaceAll(">", "&gt;")).toString());
				}

				// The result reads, for example, "Produto '42 - Parafuso ' não pode ser usado com
				// a TOP 1100.", with a space before the closing quote.
				msgRestProd.append(new StringBuilder().append(" ").append(strAux).toString());
				throw new IllegalArgumentException(msgRestProd.toString());
			}
		} else if ("G".equals(tipo)) {
			DynamicVO grupoProdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto",
					new Object[] { codColRest });

			throw new IllegalArgumentException(new StringBuilder().append("Grupo de Produto '")
					.append(grupoProdVO.asString("DESCRGRUPOPROD").replaceAll("<", "&lt;").replaceAll(">", "&gt;")).append(strAux).toString());
		} else if ("B".equals(tipo)) {
			DynamicVO localFinanceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro",
					new Object[] { codColRest });

			throw new IllegalArgumentException(new StringBuilder().append("Local '")
					.append(localFinanceiroVO.asString("DESCRLOCAL").replaceAll("<", "&lt;").replaceAll(">", "&gt;")).append(strAux).toString());
		} else if ("I".equals(tipo)) {
			// For "I", codColRest is the settlement TOP and codTipOper is the financial TOP whose
			// rules rejected it.
			DynamicVO topBaixaVO = ComercialUtils.getTipoOperacao(codColRest);

			throw new IllegalArgumentException(new StringBuilder().append("A Top '").append(topBaixaVO.asInt("CODTIPOPER"))
					.append(" - ").append(topBaixaVO.asString("DESCROPER").replaceAll("<", "&lt;").replaceAll(">", "&gt;")).append("' n\u00e3o pode ser utilizada como Top para Baixa de acordo com as ")
					.append("configura\u00e7\u00f5es de restri\u00e7\u00e3o/exce\u00e7\u00e3o da TOP ").append(codTipOper)
					.append(" do financeiro.").toString());
		} else if ("D".equals(tipo)) {
			// For "D", codTipOper is the origin TOP and codColRest is the rejected destination
			// TOP. Both are loaded to name them in the message.
			DynamicVO topVOOrigem = ComercialUtils.getTipoOperacao(codTipOper);
			DynamicVO topVODestino = ComercialUtils.getTipoOperacao(codColRest);

			throw new IllegalArgumentException(new StringBuilder().append("TOP ")
					.append(topVODestino.asBigDecimal("CODTIPOPER")).append(" - ")
					.append(topVODestino.asString("DESCROPER")).append(" n\u00e3o pode ser Destino da TOP ")
					.append(topVOOrigem.asBigDecimal("CODTIPOPER")).append(" - ")
					.append(topVOOrigem.asString("DESCROPER")).toString());
		}
	}

	/**
	 * Validates an item's product, product group and location against the TOP's "P", "G" and "B"
	 * rules. It first looks for a matching 'N' row and then checks that every kind with 'S' rows
	 * lists the item's value. The first violation found ends the call through mensagemRestricao.
	 */
	public static void validarProduto(BigDecimal codTipOper, final BigDecimal codProd, final BigDecimal codGrupoProd,
			final BigDecimal codLocal) throws Exception {
		// TOP 0 means no operation is set, so every check is skipped.
		if (codTipOper.intValue() == 0) {
			return;
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		final JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

		// These cheap existence checks avoid running the full filter when the TOP has no exclusion
		// rows of these kinds.
		if ((temTipo(codTipOper, "N", "P", jdbc)) || (temTipo(codTipOper, "N", "G", jdbc))
				|| (temTipo(codTipOper, "N", "B", jdbc))) {
			InMemoryDataSet.Query q = buildInMemoryDataSet(jdbc).query();

			ResultSet rset = q.filter(new InMemoryDataSet.Filter() {
				public boolean aceptRow(InMemoryDataSet.Filter.Row r) {
					boolean boolResult = false;
					// A row matches when its kind fits the item. For "P" the product must be
					// equal. For "G" and "B" the hierarchy set of the item's group or location
					// must contain the row's CODCOLREST, so a rule on a related group or location
					// also applies.
					if ((r.asBigDecimal("CODTIPOPER").compareTo(codTipOper) == 0)
							&& ("N".equals(r.asString("RESTRICAO")))) {
						boolResult = ("G".equals(r.asString("TIPREST")))
								&& (RestricaoTopUtil.checarHierarquia(jdbc, (InMemoryDataSet.Filter.Row) r, "TGFGRU",
										"CODGRUPOPROD", "CODGRUPAI", codGrupoProd)) ? true
												: ("P".equals(r.asString("TIPREST")))
														&& (r.asBigDecimal("CODCOLREST").compareTo(codProd) == 0) ? true
																: (("B".equals(r.asString("TIPREST")))
																		&& (RestricaoTopUtil.checarHierarquia(
																				jdbc, (InMemoryDataSet.Filter.Row) r,
																				"TGFLOC", "CODLOCAL", "CODLOCALPAI",
																				codLocal)));
					}

					return boolResult;
				}
			}).exec();

			// Only the first matching row is reported, since mensagemRestricao throws for it.
			if (rset.next()) {
				mensagemRestricao(rset.getString("TIPREST"), "", rset.getBigDecimal("CODCOLREST"), codTipOper);
			}
		}
		// Inclusion phase: for each kind that has 'S' rows, at least one row must match the item,
		// or the item's value is rejected.
		if ((temTipo(codTipOper, "S", "P", jdbc)) || (temTipo(codTipOper, "S", "G", jdbc))
				|| (temTipo(codTipOper, "S", "B", jdbc))) {
			boolean avoidNext = false;
			String tipRest = null;
			BigDecimal codRest = null;
			BigDecimal codColRest = null;
			Set<BigDecimal> hierarquiaGroupo = null;
			Set<BigDecimal> hierarquiaLocal = null;

			ResultSet rsRestricoes = getRestricaoTopUtilInCache(jdbc, codTipOper, null, "G,P,B", null, "S");

			// rows come ordered by TIPREST; each pass of the outer loop handles one type
			while ((avoidNext) || (rsRestricoes.next())) {
				tipRest = rsRestricoes.getString("TIPREST");

				// Picks the item value that this kind is compared with. The hierarchy is fetched
				// once per kind, not once per row.
				if ("P".equals(tipRest)) {
					codRest = codProd;
				} else if ("G".equals(tipRest)) {
					codRest = codGrupoProd;
					hierarquiaGroupo = getHierarquia(jdbc, "TGFGRU", "CODGRUPOPROD", "CODGRUPAI", codGrupoProd);
				} else if ("B".equals(tipRest)) {
					codRest = codLocal;
					hierarquiaLocal = getHierarquia(jdbc, "TGFLOC", "CODLOCAL", "CODLOCALPAI", codLocal);
				}

				boolean tem = false;

				// Consumes every row of the current kind. It exits either because the kind
				// changed, leaving avoidNext true, or because rows ran out, leaving avoidNext
				// false.
				while (tipRest.equals(rsRestricoes.getString("TIPREST"))) {
					codColRest = rsRestricoes.getBigDecimal("CODCOLREST");

					// Example: 'S' rows for "P" list products 5 and 7. Product 7 sets tem. Product
					// 9 never does, so the method reports 9 for the TOP.
					tem = (tem)
							|| (codRest.compareTo(codColRest) == 0)
							|| (("G".equals(tipRest)) && (codRest  != null)
									&& (hierarquiaGroupo != null) && (hierarquiaGroupo.contains(codColRest)))
							|| (("B".equals(tipRest)) && (codRest  != null)
									&& (hierarquiaLocal != null) && (hierarquiaLocal.contains(codColRest)));

					if (!rsRestricoes.next()) {
						avoidNext = false;
						break;
					}

					avoidNext = true;
				}

				// The rejected value passed on is the item's own value, not any row's value.
				if (!tem) {
					mensagemRestricao(tipRest, "", codRest, codTipOper);
				}
			}
		}
	}

	public static void validarRestricaoExcecao(DynamicVO cabVO, BigDecimal codUsuLogado) throws Exception {
		// Header validation with tipo de negociação checks enabled and no origin order.
		validarRestricaoExcecao(cabVO.asBigDecimalOrZero("CODTIPOPER"), cabVO.asBigDecimalOrZero("CODPARC"),
				cabVO.asBigDecimalOrZero("CODTIPVENDA"), cabVO.asBigDecimalOrZero("CODEMP"),
				cabVO.asBigDecimalOrZero("CODVEND"), cabVO.asString("SERIENOTA"), codUsuLogado, true, null);
	}

	public static void validarRestricaoExcecaoFinanceiro(DynamicVO financeiroVO, BigDecimal codigoUsuarioLogado)
			throws Exception {
		// Financial records have no tipo de negociação. A zero is passed and validaTpv is false,
		// so "T" rows are ignored in both phases.
		validarRestricaoExcecao(financeiroVO.asBigDecimalOrZero("CODTIPOPER"),
				financeiroVO.asBigDecimalOrZero("CODPARC"), BigDecimal.ZERO,
				financeiroVO.asBigDecimalOrZero("CODEMP"), financeiroVO.asBigDecimalOrZero("CODVEND"),
				financeiroVO.asString("SERIENOTA"), codigoUsuarioLogado, false, null);
	}

	public static void validarRestricaoExcecaoFinanceiroBaixa(DynamicVO financeiroVO, BigDecimal codigoUsuarioLogado)
			throws Exception {
		// Same as the financial check, but the rules come from the settlement TOP in
		// CODTIPOPERBAIXA.
		validarRestricaoExcecao(financeiroVO.asBigDecimalOrZero("CODTIPOPERBAIXA"),
				financeiroVO.asBigDecimalOrZero("CODPARC"), BigDecimal.ZERO,
				financeiroVO.asBigDecimalOrZero("CODEMP"), financeiroVO.asBigDecimalOrZero("CODVEND"),
				financeiroVO.asString("SERIENOTA"), codigoUsuarioLogado, false, null);
	}

	public static void validarRestricaoExcecaoFaturamento(DynamicVO cabVO, BigDecimal codUsuLogado, DynamicVO cabOrigemVO)
			throws Exception {
		// Passes the origin note's NUNOTA so a "T" violation names the order being invoiced.
		validarRestricaoExcecao(cabVO.asBigDecimalOrZero("CODTIPOPER"), cabVO.asBigDecimalOrZero("CODPARC"),
				cabVO.asBigDecimalOrZero("CODTIPVENDA"), cabVO.asBigDecimalOrZero("CODEMP"),
				cabVO.asBigDecimalOrZero("CODVEND"), cabVO.asString("SERIENOTA"), codUsuLogado, true, cabOrigemVO.asBigDecimal("NUNOTA"));
	}

	public static void validarRestricaoTopBaixaFinanceiro(BigDecimal codTopFinanceiro, BigDecimal codTopBaixa)
			throws Exception {
		// Both TOPs must be non-zero, otherwise nothing is checked.
		if ((BigDecimalUtil.getValueOrZero(codTopFinanceiro).intValue() != 0)
				&& (BigDecimalUtil.getValueOrZero(codTopBaixa).intValue() != 0)) {
			// A settlement TOP is rejected in two cases. The first is when the financial TOP has
			// 'S' rows of kind "I" and none lists it. The second is when the TOP has 'N' rows of
			// kind "I" and a row of kind "I" lists it. The three placeholders take the financial
			// TOP and then the settlement TOP twice.
			StringBuffer where = new StringBuffer();
			where.append(" this.CODTIPOPER = ? ");
			where.append(" AND this.TIPREST = 'I' ");
			where.append(" AND ( ");
			where.append(" \t(this.RESTRICAO = 'S' AND NOT EXISTS(SELECT 1 FROM TGFREP REP2 WHERE REP2.CODTIPOPER = this.CODTIPOPER AND REP2.TIPREST = 'I' AND REP2.CODCOLREST = ?)) ");
			where.append("  OR ");
			where.append("  (this.RESTRICAO = 'N' AND EXISTS(SELECT 1 FROM TGFREP REP2 WHERE REP2.CODTIPOPER = this.CODTIPOPER AND REP2.TIPREST = 'I' AND REP2.CODCOLREST = ?)) ");
			where.append(" ) ");

			BigDecimal count = (BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFREP this", where.toString(),
					new Object[] { codTopFinanceiro, codTopBaixa, codTopBaixa });

			if (count.intValue() > 0)
				mensagemRestricao("I", null, codTopBaixa, codTopFinanceiro);
		}
	}

	/**
	 * Validates company, partner, seller, tipo de negociação, partner profile, user, user group
	 * ("O") and series against the TOP's rules, in the same two phases as validarProduto. The
	 * first violation ends the call through mensagemRestricao. When validaTpv is false, "T" rows
	 * are skipped.
	 */
	public static void validarRestricaoExcecao(final BigDecimal codigoTop, final BigDecimal codigoParceiro,
			final BigDecimal codigoTipoVenda, final BigDecimal codigoEmpresa, final BigDecimal codigoVendedor,
			final String serieNota, BigDecimal codUsuLogado, final boolean validaTpv, final BigDecimal nuPedidoOrig) throws Exception {
		if (codigoTop.intValue() == 0) {
			return;
		}

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		final JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		BigDecimal codTipParc;

		// The partner's profile is loaded only when a partner is set and the TOP has "L" rows in
		// either phase. Otherwise profile 0 is used.
		if ((codigoParceiro.intValue() != 0)
				&& ((temTipo(codigoTop, "N", "L", jdbc)) || (temTipo(codigoTop, "S", "L", jdbc)))) {
			DynamicVO parcVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", codigoParceiro);
			codTipParc = parcVO.asBigDecimal("CODTIPPARC");
		} else {
			codTipParc = BigDecimal.ZERO;
		}
		// Exclusion phase: runs only if the TOP has any 'N' row, whatever its kind.
		if (temRestricao(codigoTop, "N", jdbc)) {
			InMemoryDataSet.Query q = buildInMemoryDataSet(jdbc).query();

			ResultSet rset = q.filter(new InMemoryDataSet.Filter() {
				public boolean aceptRow(InMemoryDataSet.Filter.Row r) {
					boolean boolResult = false;

					// Keeps 'N' rows of this TOP, dropping "T" rows when validaTpv is false. The
					// ternary chain acts as an OR over the kinds: codes must be equal, "L" uses
					// the profile hierarchy, and "S" compares series with null treated as empty.
					if ((r.asBigDecimal("CODTIPOPER").compareTo(codigoTop) == 0)
							&& ("N".equals(r.asString("RESTRICAO"))) && (
									validaTpv || !"T".equals(r.asString("TIPREST")))) {
						boolResult = ((("E".equals(r.asString("TIPREST")))
								&& (r.asBigDecimal("CODCOLREST").compareTo(codigoEmpresa) == 0)) ? true
										: (("A".equals(r.asString("TIPREST")))
												&& (r.asBigDecimal("CODCOLREST").compareTo(codigoParceiro) == 0)) ? true
														: (("V".equals(r.asString("TIPREST")))
																&& (r.asBigDecimal("CODCOLREST").compareTo(codigoVendedor) == 0)) ? true
																		: (("T".equals(r.asString("TIPREST")))
																				&& (r.asBigDecimal("CODCOLREST")
																						.compareTo(codigoTipoVenda) == 0)) ? true
																								: (("U".equals(
																										r.asString("TIPREST")))
																										&& (r.asBigDecimal(
																												"CODCOLREST")
																												.compareTo(codUsuLogado) == 0)) ? true
																														: (("L".equals(
																																r.asString(
																																		"TIPREST")))
																																&& (RestricaoTopUtil
																																		.checarHierarquia(
																																				jdbc,
																																				(InMemoryDataSet.Filter.Row) r,
																																				"TGFTPP",
																																				"CODTIPPARC",
																																				"CODTIPPARCPAI",
																																				codTipParc))) ? true
																																						: (("S"
																																								.equals(r.asString(
																																										"TIPREST")))
																																								&& (StringUtils
																																										.getNullAsEmpty(
																																												r.asString(
																																														"SERIE"))
																																										.equals(StringUtils
																																												.getNullAsEmpty(
																																														serieNota)))));
					}

					return boolResult;
				}
			}).exec();

			// The first matching row decides the message. Its SERIE and the origin order are
			// passed so "S" and "T" messages can show them.
			if (rset.next()) {
				mensagemRestricao(rset.getString("TIPREST"), rset.getString("SERIE"), rset.getBigDecimal("CODCOLREST"),
						codigoTop, nuPedidoOrig);
			}
		}
		// Inclusion phase: every kind with 'S' rows must list the document's value.
		if (temRestricao(codigoTop, "S", jdbc)) {
			Object codRest = null;
			boolean avoidNext = false;
			String tipRest = null;
			String codRestField = null;
			Set<BigDecimal> hierarquiaPerfilParceiro = null;
			// Collects the logged user when an "O" row lists the user's group, so that a later "U"
			// check can accept the user.
			Set<BigDecimal> grupoUsuario = new HashSet<BigDecimal>();

			// With validaTpv false the filter drops "T" rows, so a financial record is never
			// rejected for lacking a tipo de negociação.
			ResultSet rsRestricoes = getRestricaoTopUtilInCache(jdbc, codigoTop, null, "E,A,V,T,L,U,O,S", null, "S", validaTpv);

			// rows come ordered by TIPREST; each pass of the outer loop handles one type
			while ((avoidNext) || (rsRestricoes.next())) {
				tipRest = rsRestricoes.getString("TIPREST");
				// Series rules are compared by the SERIE text. Every other kind is compared by the
				// CODCOLREST number.
				codRestField = "S".equals(tipRest) ? "SERIE" : "CODCOLREST";

				if ("E".equals(tipRest)) {
					codRest = codigoEmpresa;
				} else if ("A".equals(tipRest)) {
					codRest = codigoParceiro;
				} else if ("V".equals(tipRest)) {
					codRest = codigoVendedor;
				} else if ("T".equals(tipRest)) {
					codRest = codigoTipoVenda;
				} else if ("L".equals(tipRest)) {
					codRest = codTipParc;

					hierarquiaPerfilParceiro = getHierarquia(jdbc, "TGFTPP", "CODTIPPARC", "CODTIPPARCPAI", codTipParc);
				} else if ("U".equals(tipRest)) {
					codRest = codUsuLogado;
				} else if ("O".equals(tipRest)) {
					// For "O" the value compared is the logged user's group, read from the user
					// record.
					DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsuLogado);
					codRest = usuarioVO.asBigDecimal("CODGRUPO");
				} else if ("S".equals(tipRest)) {
					codRest = serieNota;
				}

				boolean tem = false;
				while (tipRest.equals(rsRestricoes.getString("TIPREST"))) {
					// Row series are trimmed before comparing, so padded values in the table still
					// match.
					Object valRestField = ("S".equals(tipRest)) ? rsRestricoes.getString(codRestField).trim()
							: rsRestricoes.getBigDecimal(codRestField);

					// BigDecimal values go through compareTo, so 1 and 1.00 match. Series values
					// go through equals, so case and inner spaces count.
					if ((codRest != null) && ((codRest instanceof BigDecimal)
							? ((BigDecimal) codRest).compareTo((BigDecimal) valRestField) == 0
							: codRest.equals(valRestField))) {
						tem = true;
						if ("O".equals(tipRest)) {
							grupoUsuario.add(codUsuLogado);
						}
					}
					// A profile listed anywhere in the partner profile's hierarchy also satisfies
					// an "L" rule.
					if ("L".equals(tipRest) && (codRest != null) && (hierarquiaPerfilParceiro != null)
							&& (hierarquiaPerfilParceiro.contains(valRestField))) {
						tem = true;
					}
					if (!rsRestricoes.next()) {
						// This applies only when the last row read is a "U" row. A user whose
						// group matched an earlier "O" row then passes. TIPREST ordering puts "O"
						// rows before "U" rows.
						if ("U".equals(tipRest)) {
							if (grupoUsuario.contains(codUsuLogado)) {
								tem = true;
							}
						}
						avoidNext = false;
						break;
					}
					avoidNext = true;
				}
				// A series violation passes the series as text with a zero code. Other kinds pass
				// their code with an empty series.
				if (!tem) {
					if ("S".equals(tipRest))
						mensagemRestricao(tipRest, (String) codRest, BigDecimal.ZERO, codigoTop, nuPedidoOrig);
					else
						mensagemRestricao(tipRest, "", (BigDecimal) codRest, codigoTop, nuPedidoOrig);
				}
			}
		}
	}

	/**
	 * Checks whether the destination TOP may follow the origin TOP. For 'N' rows of kind "D", any
	 * row returned by the exception query rejects the destination. For 'S' rows of kind "D", the
	 * destination is rejected when the restriction query returns no row. The SQL text comes from
	 * resource files next to this class.
	 */
	public static void validarRestricaoExcecaoTOPDestino(BigDecimal codTipOperOrigem, BigDecimal codTipOperDestino)
			throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

		if (temTipo(codTipOperOrigem, "N", "D", jdbc)) {
			NativeSql queRepExcecaoTOPDestino = null;
			ResultSet rsRepExcecaoTOPDestino = null;
			try {
				queRepExcecaoTOPDestino = new NativeSql(jdbc);
				queRepExcecaoTOPDestino.loadSql(RestricaoTopUtil.class,
						"RestricaoTopUtil_queRepExcecaoTOPDest.sql");
				queRepExcecaoTOPDestino.setNamedParameter("CODTIPOPER", codTipOperOrigem);
				queRepExcecaoTOPDestino.setNamedParameter("CODTIPOPERDEST", codTipOperDestino);

				rsRepExcecaoTOPDestino = queRepExcecaoTOPDestino.executeQuery();

				if (rsRepExcecaoTOPDestino.next()) {
					// Reports the CODCOLREST of the returned row as the rejected destination.
					mensagemRestricao("D", null, rsRepExcecaoTOPDestino.getBigDecimal("CODCOLREST"), codTipOperOrigem);
				}
			} finally {
				// The finally block releases the result set and statement even when
				// mensagemRestricao throws inside the try.
				JdbcUtils.closeResultSet(rsRepExcecaoTOPDestino);
				NativeSql.releaseResources(queRepExcecaoTOPDestino);
			}
		}

		if (temTipo(codTipOperOrigem, "S", "D", jdbc)) {
			NativeSql queRepRestricaoTOPDestino = null;
			ResultSet rsRepRestricaoTOPDestino = null;
			try {
				queRepRestricaoTOPDestino = new NativeSql(jdbc);
				queRepRestricaoTOPDestino.loadSql(RestricaoTopUtil.class,
						"RestricaoTopUtil_queRepRestricaoTOPDest.sql");
				queRepRestricaoTOPDestino.setNamedParameter("CODTIPOPER", codTipOperOrigem);
				queRepRestricaoTOPDestino.setNamedParameter("CODTIPOPERDEST", codTipOperDestino);

				rsRepRestricaoTOPDestino = queRepRestricaoTOPDestino.executeQuery();

				if (!rsRepRestricaoTOPDestino.next()) {
					mensagemRestricao("D", null, codTipOperDestino, codTipOperOrigem);
				}
			} finally {
				JdbcUtils.closeResultSet(rsRepRestricaoTOPDestino);
				NativeSql.releaseResources(queRepRestricaoTOPDestino);
			}
		}
	}

	/**
	 * True when the TOP has at least one row with the given RESTRICAO flag, of any kind.
	 */
	private static boolean temRestricao(BigDecimal codTipOper, String restricao, JdbcWrapper jdbc) throws Exception {
		return getRestricaoTopUtilInCache(jdbc, codTipOper, null, null, null, restricao).next();
	}

	/**
	 * Returns the RESTRICAO flag of the first "D" rule of the TOP whose destination TOP has the
	 * given TIPMOV. It returns null when there is no such rule, "S" for 'S', and "N" for any other
	 * value, null included.
	 */
	public static String getRestricaoTipOperDestino(BigDecimal codTipOper, String tipMov) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		NativeSql queRestricaoTopDestino = null;
		ResultSet rsetRestricao = null;
		try {
			queRestricaoTopDestino = new NativeSql(dwfFacade.getJdbcWrapper());

			queRestricaoTopDestino.appendSql("\tSELECT R.RESTRICAO\t\t\t\t\t\t");
			queRestricaoTopDestino.appendSql("\tFROM TGFREP R, TGFTOP T \t\t\t\t");
			queRestricaoTopDestino.appendSql("\tWHERE R.TIPREST = 'D'\t\t\t\t\t");
			queRestricaoTopDestino.appendSql("\t\tAND R.CODTIPOPER = :CODTIPOPER\t\t");
			queRestricaoTopDestino.appendSql("\t\tAND R.CODCOLREST = T.CODTIPOPER\t\t");
			queRestricaoTopDestino.appendSql("\t\tAND T.TIPMOV = :TIPMOV\t\t\t\t");

			queRestricaoTopDestino.setNamedParameter("CODTIPOPER", codTipOper);
			queRestricaoTopDestino.setNamedParameter("TIPMOV", tipMov);

			rsetRestricao = queRestricaoTopDestino.executeQuery();

			// With no row, the caller can tell that no destination rule applies to this movement
			// type.
			if (!rsetRestricao.next()) {
				return null;
			}

			boolean ehRestricao = ("S".equals(rsetRestricao.getString("RESTRICAO")));

			return ehRestricao ? "S" : "N";
		} finally {
			JdbcUtils.closeResultSet(rsetRestricao);
			NativeSql.releaseResources(queRestricaoTopDestino);
		}
	}

	/**
	 * Appends a filter on a query that has a CODTIPOPER column. true keeps only destinations
	 * listed in the TOP's "D" rules, and false excludes them. The TOP number is written into the
	 * text, for example "... REP.CODTIPOPER =  1100) ".
	 */
	public static void adicionaRestricaoTipOperDestino(boolean ehRestricao, BigDecimal codTipOper, StringBuffer where) throws Exception {
		if (ehRestricao) {
			where.append(" AND CODTIPOPER IN (SELECT REP.CODCOLREST FROM TGFREP REP WHERE REP.TIPREST = 'D' AND REP.CODTIPOPER =  ");
			where.append(codTipOper).append(") ");
		} else {
			where.append(" AND CODTIPOPER NOT IN (SELECT REP.CODCOLREST FROM TGFREP REP WHERE REP.TIPREST = 'D' AND REP.CODTIPOPER =  ");
			where.append(codTipOper).append(") ");
		}
	}

	/**
	 * Every caller gets the same cached dataset through a fixed key built from the class name. The
	 * preparer orders rows by TIPREST, which the grouping loops depend on, and registers TGFREP as
	 * the table the dataset observes.
	 */
	private static InMemoryDataSet buildInMemoryDataSet(JdbcWrapper jdbcWrapper) throws Exception {
		String cacheKey = RestricaoTopUtil.class.getName() + ":getRestricaoTopUtilInCache_cache";

		InMemoryDataSet mds = InMemoryDataSet.getDataSet(cacheKey, jdbcWrapper, new InMemoryDataSet.DatasetPreparer() {
			@Override
			public void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception {
				sql.appendSql("SELECT * FROM TGFREP ORDER BY TIPREST");
				ds.addObservingTable("TGFREP");
			}
		});
		return mds;
	}

	public static ResultSet getRestricaoTopUtilInCache(JdbcWrapper jdbcWrapper, final BigDecimal codTipOper,
			final BigDecimal codColRest, final String tipo, final String serie, final String restricao)
			throws Exception {
		// Keeps "T" rows, which suits every caller that is not doing financial validation.
		return getRestricaoTopUtilInCache(jdbcWrapper, codTipOper, codColRest, tipo, serie, restricao, true);
	}

	/**
	 * Filters the cached rules. Each non-null criterion must match, and null criteria are ignored.
	 * For tipo, a value containing a comma becomes a list, so "G,P,B" accepts any of the three
	 * letters, while "P" must match exactly. When validaTpv is false, "T" rows are always dropped.
	 */
	public static ResultSet getRestricaoTopUtilInCache(JdbcWrapper jdbcWrapper, final BigDecimal codTipOper,
			final BigDecimal codColRest, final String tipo, final String serie, final String restricao, boolean validaTpv)
			throws Exception {
		InMemoryDataSet.Query q = buildInMemoryDataSet(jdbcWrapper).query();
		final List<String> listaTipos = tipo != null && tipo.indexOf(",") >= 0 ? Arrays.asList(tipo.split(",")) : null;

		return q.filter(new InMemoryDataSet.Filter() {
			public boolean aceptRow(InMemoryDataSet.Filter.Row r) {
				BigDecimal rowCodTipOper = r.asBigDecimal("CODTIPOPER");
				BigDecimal rowCodColRest = r.asBigDecimal("CODCOLREST");
				String rowTipo = r.asString("TIPREST");
				String rowSerie = r.asString("SERIE");
				// Series is compared after trimming, so table padding does not block a match.
				rowSerie = rowSerie.trim();
				String rowRestricao = r.asString("RESTRICAO");

				if (((codTipOper != null) && (rowCodTipOper.compareTo(codTipOper) != 0))
						|| ((codColRest != null) && (rowCodColRest.compareTo(codColRest) != 0))
						|| ((tipo != null) && (listaTipos != null ? !listaTipos.contains(rowTipo) : !rowTipo.equals(tipo)))
						|| ((serie != null) && (!rowSerie.equals(serie)))
						|| ((restricao != null) && (!rowRestricao.equals(restricao)))
						|| (!validaTpv && "T".equals(rowTipo))
						) {
					return false;
				}

				return true;
			}
		}).exec();
	}

	/**
	 * True when the TOP has at least one row of the given kind with the given RESTRICAO flag.
	 */
	private static boolean temTipo(BigDecimal codTipOper, String restricao, String tipo, JdbcWrapper jdbc)
			throws Exception {
		return getRestricaoTopUtilInCache(jdbc, codTipOper, null, tipo, null, restricao).next();
	}

	/**
	 * Restricts a finder to TOPs the user may use. It drops TOPs whose 'N' rules of kind "U" list
	 * the user or whose 'N' rules of kind "O" list the user's group. It keeps TOPs with no 'S'
	 * rules of kind "U" or "O", or whose such rules list the user or the user's group. User 0
	 * leaves the finder unchanged.
	 */
	public static void adicionaRestricoesUsuario(BigDecimal codigoUsuario, FinderWrapper finder) {
		if (codigoUsuario.equals(BigDecimal.ZERO)) {
			return;
		}

		// The fragment adds four placeholders at the end of the WHERE text, so their values must
		// also go at the end of the argument array.
		String where = finder.getWhere();
		where = where + " AND NOT EXISTS ";
		where = where + "\t\t\t\t  (SELECT 1";
		where = where + " \t\t\t\t\t FROM TGFREP R";
		where = where + " \t\t\t\t\tWHERE R.CODTIPOPER = this.CODTIPOPER";
		where = where + " \t\t\t\t\t  AND R.CODCOLREST = ?";
		where = where + " \t\t\t\t\t  AND R.RESTRICAO = 'N'";
		where = where + " \t\t\t\t\t  AND R.TIPREST = 'U'";
		where = where + " \t\t\t\t   UNION ALL";
		where = where + " \t\t\t\t   SELECT 1";
		where = where + " \t\t\t\t\t FROM TGFREP R";
		where = where + " \t\t\t\t\t \t  INNER JOIN TSIUSU USU ON USU.CODGRUPO = R.CODCOLREST";
		where = where + " \t\t\t\t    WHERE R.CODTIPOPER = this.CODTIPOPER";
		where = where + " \t\t\t\t\t  AND USU.CODUSU = ?";
		where = where + " \t\t\t\t\t  AND R.RESTRICAO = 'N'";
		where = where + " \t\t\t\t\t  AND R.TIPREST = 'O')";
		where = where + " AND (NOT EXISTS ";
		where = where + "(SELECT 1";
		where = where + " \t\t\t\t\t  FROM TGFREP E";
		where = where + " \t\t\t\t\t WHERE E.CODTIPOPER = this.CODTIPOPER";
		where = where + "\t\t\t\t\t   AND E.RESTRICAO = 'S'";
		where = where + "\t\t\t\t\t   AND E.TIPREST = 'U'";
		where = where + "\t\t\t\t\tUNION ALL";
		where = where + " \t\t\t\t\tSELECT 1";
		where = where + " \t\t\t\t\t  FROM TGFREP E";
		where = where + " \t\t\t\t\t WHERE E.CODTIPOPER = this.CODTIPOPER";
		where = where + "\t\t\t\t\t   AND E.RESTRICAO = 'S'";
		where = where + "\t\t\t\t\t   AND E.TIPREST = 'O')";
		where = where + "\t\tOR EXISTS  (";
		where = where + "\t\t\t\t\tSELECT EU.CODTIPOPER";
		where = where + "\t\t\t\t\t  FROM TGFREP EU";
		where = where + "\t\t\t\t\t WHERE EU.CODTIPOPER = this.CODTIPOPER";
		where = where + "\t\t\t\t\t   AND EU.CODCOLREST = ?";
		where = where + "\t\t\t\t\t   AND EU.RESTRICAO = 'S'";
		where = where + "\t\t\t\t\t   AND EU.TIPREST = 'U'";
		where = where + "\t\t\t\t\tUNION ALL";
		where = where + "\t\t\t\t\tSELECT EU.CODTIPOPER";
		where = where + "\t\t\t\t\t  FROM TGFREP EU";
		where = where + "\t\t\t\t\t  \t   INNER JOIN TSIUSU USU ON USU.CODGRUPO = EU.CODCOLREST";
		where = where + "\t\t\t\t\t WHERE EU.CODTIPOPER = this.CODTIPOPER";
		where = where + "\t\t\t\t\t   AND USU.CODUSU = ?";
		where = where + "\t\t\t\t\t   AND EU.RESTRICAO = 'S'";
		where = where + "\t\t\t\t\t   AND EU.TIPREST = 'O'))";

		finder.setWhere(where);

		// Existing arguments keep their positions, and an absent array counts as empty.
		Object[] oldParams = finder.getValues();
		int oldParamSize = oldParams != null ? oldParams.length : 0;
		Object[] newParams = new Object[oldParamSize + 4];

		for (int i = 0; i < oldParamSize; i++) {
			newParams[i] = oldParams[i];
		}

		// All four new placeholders take the same user code, so their order among themselves does
		// not matter.
		newParams[(newParams.length - 1)] = codigoUsuario;
		newParams[(newParams.length - 2)] = codigoUsuario;
		newParams[(newParams.length - 3)] = codigoUsuario;
		newParams[(newParams.length - 4)] = codigoUsuario;

		finder.setFinderArguments(newParams);
	}

	/**
	 * Rejects changes to notes whose TOP is the cupom fiscal companion TOP. That TOP is taken from
	 * the company's financial setup (CODTIPOPERACOMP), falling back to a system parameter.
	 */
	public static void validarAcompanhamentoCupomFiscal(BigDecimal codTipOper, BigDecimal codEmp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codTopImpFiscal = BigDecimal.ZERO;

		// Any failure to load the company's financial record is ignored, leaving zero so that the
		// parameter is used.
		try {
			DynamicVO empFinanceiroVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
					codEmp);
			codTopImpFiscal = empFinanceiroVo.asBigDecimalOrZero("CODTIPOPERACOMP");
		} catch (Exception e) {
		}

		if (codTopImpFiscal.equals(BigDecimal.ZERO)) {
			codTopImpFiscal = BigDecimalUtil
					.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal"));
		}

		// Only the integer parts are compared. When neither source sets a TOP, the value is 0, so
		// a TOP of 0 is also rejected.
		if (codTipOper.intValue() == codTopImpFiscal.intValue())
			throw new IllegalArgumentException("Nota de Acompanhamento para Cupom Fiscal n\u00e3o pode ser alterada.");
	}

	/**
	 * Tells whether the row's CODCOLREST is in the hierarchy of codigo. Checked exceptions are
	 * wrapped in IllegalStateException because aceptRow, which calls this, declares none.
	 */
	private static boolean checarHierarquia(JdbcWrapper jdbcWrapper, InMemoryDataSet.Filter.Row r, String nomeTabela, String nomeCampo,
			String nomeCampoPai, BigDecimal codigo) {
		try {
			return getHierarquia(jdbcWrapper, nomeTabela, nomeCampo, nomeCampoPai, codigo).contains(
					r.asBigDecimal("CODCOLREST"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the set of codes that SNK_GET_HIERARQUIA gives for one table and code. The set is
	 * cached per session under a key such as "TGFGRU:1010", so later rows and later calls in the
	 * same session do not query again.
	 */
	private static Set<BigDecimal> getHierarquia(JdbcWrapper jdbcWrapper, String nomeTabela, String nomeCampo, String nomeCampoPai,
			BigDecimal codigo) throws Exception {
		String key = new StringBuilder().append(nomeTabela).append(":").append(codigo).toString();

		Map<String, Set<BigDecimal>> hierarquias = (Map<String, Set<BigDecimal>>) JapeSession.getProperty("br.com.restricao.top.util.hierarquias", null);

		// The map is created on the first call of the session and stored, so later calls share it.
		if (hierarquias == null) {
			JapeSession.putProperty("br.com.restricao.top.util.hierarquias",
					hierarquias = new HashMap<String, Set<BigDecimal>>());
		}

		if (hierarquias.get(key) == null) {
			Set<BigDecimal> hierarquia = new HashSet<BigDecimal>();

			// For example, group 1010 produces "${user.name}.SNK_GET_HIERARQUIA('TGFGRU',
			// 'CODGRUPOPROD', 'CODGRUPAI', 1010)", which is evaluated as a column of DUAL.
			String columnName = new StringBuilder().append("${user.name}.").append("SNK_GET_HIERARQUIA('").append(nomeTabela).append("', ").append("'").append(nomeCampo).append("', ")
					.append("'").append(nomeCampoPai).append("', ").append(codigo).append(")").toString();

			String hierarquiaList = (String) NativeSql.getColumnValue(columnName, "DUAL", null, jdbcWrapper);

			// A null result leaves an empty set. That empty set is cached too, so the function is
			// not called again for this key.
			if (hierarquiaList != null) {
				// The result is a comma-separated list. For example, "10, 1010" gives {10, 1010},
				// and pieces that do not parse as numbers are skipped.
				for (String registroHierarquia : hierarquiaList.split(",")) {
					try {
						hierarquia.add(new BigDecimal(registroHierarquia.trim()));
					} catch (Exception localException) {
					}
				}
			}
			hierarquias.put(key, hierarquia);
		}

		return hierarquias.get(key);
	}
}
