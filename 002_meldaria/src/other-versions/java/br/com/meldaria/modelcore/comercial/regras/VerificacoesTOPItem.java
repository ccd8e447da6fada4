/*
 * Validates note items before insert, update and delete, and all three hooks run the same checks.
 * Except on delete, it rejects a repeated product unless the operation type or a parameter allows
 * repeats. The repeat search uses SQL loaded from queProdRep.sql, with an optional grouping
 * filter. It then checks product restrictions for the operation type. Once per note per session it
 * also runs the exception and fiscal-coupon checks. The finally block closes the JDBC wrapper
 * opened for the repeat query.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class VerificacoesTOPItem extends RegraAdapter {

	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {
		validacoes(ctx);
	}

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validacoes(ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validacoes(ctx);
	}

	private void validacoes(ContextoRegra ctx) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });

			// event type 2 is the delete event
			if (!aceitaProdRepetido(topVO) && ctx.getEventType() != 2) {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql queProdRep = new NativeSql(jdbc);
				queProdRep.loadSql(getClass(), "queProdRep.sql");
				StringBuffer sqlBuf = queProdRep.getSqlBuf();
				String campoAgrupa = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("com.campo.agrupar.produtos.central"));
				// The grouping filter applies only when the parameter names a field and the item
				// has that property. An empty parameter becomes null, which turns the filter off.
				boolean temAgrupamento = campoAgrupa != null && itemVO.containsProperty(campoAgrupa);

				if (temAgrupamento) {
					// nullValue turns null into '0' on both sides, so items with no group value
					// count as the same group.
					String filtro = "AND nullValue(" + campoAgrupa + ", '0') = nullValue(:AGRUPPROD, '0')";
					StringUtils.replaceString("/*FILTRO AGR PRO*/", filtro, sqlBuf, true);
				}

				queProdRep.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
				queProdRep.setNamedParameter("CODLOCALORIG", itemVO.asBigDecimal("CODLOCALORIG"));
				// An empty CONTROLE is bound as a single blank space instead of the item's own
				// value.
				if (StringUtils.isEmpty(itemVO.asString("CONTROLE"))) {
					queProdRep.setNamedParameter("CONTROLE", " ");
				} else {
					queProdRep.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
				}
				queProdRep.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				queProdRep.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
				queProdRep.setNamedParameter("USOPROD", itemVO.asString("USOPROD"));
				queProdRep.setNamedParameter("SEQUENCIAORIG", itemVO.asInt("SEQUENCIA"));
				queProdRep.setNamedParameter("CODPARCEXEC", itemVO.asInt("SEQUENCIA"));

				if (temAgrupamento) {
					queProdRep.setNamedParameter("AGRUPPROD", itemVO.getProperty(campoAgrupa));
				}

				ResultSet rsQueProdRep = queProdRep.executeQuery();
				boolean aceitaRepetirPorExecutante = MGECoreParameter.getParameterAsBoolean("com.aceita.produto.repetido.executante");
				// Any returned row is an existing repeat. Without the per-executor parameter, the
				// first row is enough to reject the item.
				if (rsQueProdRep.next()) {

					if (!aceitaRepetirPorExecutante) {

						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04344", new IllegalStateException(
								"Não é permitido inserir item repetido. Produto " + itemVO.asBigDecimalOrZero("CODPROD") + " já existe na sequência " + rsQueProdRep.getBigDecimal("SEQUENCIA") + "."));
					} else {

						// Rows are scanned until one has the same executor as the item. A missing
						// executor on a row counts as zero, so a repeat passes only under a
						// different executor.
						do {

							BigDecimal codExecutante = BigDecimalUtil.getValueOrZero(rsQueProdRep.getBigDecimal("CODEXEC"));

							if (codExecutante.longValue() == itemVO.asLong("CODEXEC")) {
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04343",
										new IllegalStateException(String.format("Não é permitido inserir item repetido. Produto %s já existe na sequência %s pelo executante %s. ",
												itemVO.asBigDecimalOrZero("CODPROD"),
												rsQueProdRep.getBigDecimal("SEQUENCIA"),
												codExecutante.longValue())));
							}
						} while (rsQueProdRep.next());
					}
				}
			}

			// Product restrictions run unless raw-material display is inhibited and the item's use
			// is D.
			if (!MGECoreParameter.getParameterAsBoolean("inibe.exibicao.materia.prima.vendas") || !"D".equals(itemVO.asString("USOPROD"))) {
				// The removal flag is stored before the early return, so it reflects whether this
				// call is a delete. Returning here also skips the once-per-note checks below.
				JapeSession.putProperty("br.com.meldaria.removendo.item.nota", ctx.getEventType() == 2);
				if (JapeSession.getPropertyAsBoolean("ignorar.verificacoes.restricoes.top.produto", Boolean.FALSE))
					return;

				RestricaoTopUtil.validarProduto(cabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimal("CODPROD"), prodVO.asBigDecimal("CODGRUPOPROD"),
						itemVO.asBigDecimalOrZero("CODLOCALORIG"));
			}

			// The key holds the note number, for example exec.restricao.top:1500. This makes the
			// exception and cupom checks run once per note per session instead of once per item.
			String sessionKeyRestricaoTop = "exec.restricao.top:" + cabVO.asLong("NUNOTA");
			if (JapeSession.getProperty(sessionKeyRestricaoTop) == null) {
				RestricaoTopUtil.validarRestricaoExcecao(cabVO, AuthenticationInfo.getCurrent().getUserID());
				RestricaoTopUtil.validarAcompanhamentoCupomFiscal(cabVO.asBigDecimal("CODTIPOPER"), cabVO.asBigDecimal("CODEMP"));
				JapeSession.putProperty(sessionKeyRestricaoTop, true);
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * The operation's PRODREP field decides: S allows repeats, N forbids them, and any other value
	 * falls back to the global parameter.
	 */
	private boolean aceitaProdRepetido(DynamicVO topVO) throws Exception {
		if ("S".equals(topVO.asString("PRODREP"))) {
			return true;
		}

		if ("N".equals(topVO.asString("PRODREP"))) {
			return false;
		}

		return (Boolean) MGECoreParameter.getParameter("com.aceita.produto.repetido");
	}

}
