/*
 * Runs checks on a note item before it is inserted, updated or deleted, using the item's header,
 * that header's TOP and the item's product, all loaded by primary key. When the TOP does not
 * accept repeated products, a loaded SQL query looks for another item that matches this one and
 * rejects the save, or, by parameter, rejects it only when the match has the same executor.
 * Header-level TOP restrictions run once per note per session, tracked through a JapeSession
 * property keyed by the note number. Product restrictions run last. The JDBC wrapper is opened
 * only for the repeated-product query and closed in finally.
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

	private void validacoes(ContextoRegra ctx)
			throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { itemVO.asBigDecimal("NUNOTA") });
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("Produto",
							new Object[] { itemVO.asBigDecimal("CODPROD") });

			// The repeated-product check is skipped for event type 2 and whenever the TOP accepts
			// repeats.
			if (!aceitaProdRepetido(topVO) && ctx.getEventType() != 2) {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql queProdRep = new NativeSql(jdbc);
				// The query text comes from "queProdRep.sql", loaded relative to this class, and
				// is then changed in place through its buffer.
				queProdRep.loadSql(getClass(), "queProdRep.sql");

				StringBuffer sqlBuf = queProdRep.getSqlBuf();
				String campoAgrupa = StringUtils.getEmptyAsNull(MGECoreParameter
						.getParameterAsString("com.campo.agrupar.produtos.central"));
				// Grouping applies only when the parameter names a field that the item actually
				// has. In that case a placeholder comment in the SQL is replaced by a filter in
				// which a null value on either side compares as '0'.
				boolean temAgrupamento = campoAgrupa != null 
						&& itemVO.containsProperty(campoAgrupa);
				if (temAgrupamento) {
					String filtro = "AND nullValue(" + campoAgrupa
							+ ", '0') = nullValue(:AGRUPPROD, '0')";
					StringUtils.replaceString("/*FILTRO AGR PRO*/", filtro, sqlBuf, true);
				}

				queProdRep.setNamedParameter("CODPROD",
						itemVO.asBigDecimal("CODPROD"));
				queProdRep.setNamedParameter("CODLOCALORIG", itemVO
						.asBigDecimal("CODLOCALORIG"));
				// An empty control value is bound as a single space, not as null.
				if (StringUtils.isEmpty(itemVO.asString("CONTROLE")))
					queProdRep.setNamedParameter("CONTROLE", " ");
				else
					queProdRep.setNamedParameter("CONTROLE", itemVO
							.asString("CONTROLE"));

				queProdRep.setNamedParameter("NUNOTA", cabVO
						.asBigDecimal("NUNOTA"));
				queProdRep.setNamedParameter("SEQUENCIA", itemVO
						.asBigDecimal("SEQUENCIA"));
				queProdRep.setNamedParameter("USOPROD", itemVO
						.asString("USOPROD"));
				// SEQUENCIAORIG and CODPARCEXEC are both bound to the item's own SEQUENCIA,
				// converted to Integer.
				queProdRep.setNamedParameter("SEQUENCIAORIG", Integer
						.valueOf(itemVO.asInt("SEQUENCIA")));
				queProdRep.setNamedParameter("CODPARCEXEC", Integer
						.valueOf(itemVO.asInt("SEQUENCIA")));
				if (temAgrupamento) {
					queProdRep.setNamedParameter("AGRUPPROD", itemVO
							.getProperty(campoAgrupa));
				}

				ResultSet rsQueProdRep = queProdRep.executeQuery();
				
				boolean aceitaRepetirPorExecutante = MGECoreParameter
						.getParameterAsBoolean("com.aceita.produto.repetido.executante");
					
				// Any returned row counts as a repeat. Without executor tolerance, the error cites
				// the first row's sequence.
				if (rsQueProdRep.next()) {
					if (!aceitaRepetirPorExecutante) {
						throw (IllegalStateException)SKError.registry(TSLevel.ERROR,
								"CORE_E04344", new IllegalStateException(
										"Não é permitido inserir item repetido. Produto "
											+ itemVO
											.asBigDecimalOrZero("CODPROD")
											+ " já existe na sequência "
											+ rsQueProdRep
											.getBigDecimal("SEQUENCIA")
											+ "."));
					} else {
						// Each row is compared with the item's executor, with a null CODEXEC read
						// as 0. For example, an item with executor 5 and rows with executors 0 and
						// 5 throws on the second row.
						do {
							BigDecimal codExecutante = BigDecimalUtil.getValueOrZero(rsQueProdRep
									.getBigDecimal("CODEXEC"));
							if(codExecutante.longValue() == itemVO.asLong("CODEXEC")) {
								throw (IllegalStateException)SKError.registry(TSLevel.ERROR,
										"CORE_E04343", new IllegalStateException(
												String.format(
														"Não é permitido inserir item repetido. Produto %s já existe na sequência %s pelo executante %s. ",
														itemVO.asBigDecimalOrZero("CODPROD"),
														rsQueProdRep.getBigDecimal("SEQUENCIA"),
														codExecutante.longValue()
												)							
										));
							}
						} while(rsQueProdRep.next());
					}
				}
			}
			
			// The flag is keyed by note number, so only the first item of a note checked in a
			// session runs these two header checks, and later items skip them.
			String sessionKeyRestricaoTop = "exec.restricao.top:" + cabVO.asLong("NUNOTA");
			if (JapeSession.getProperty(sessionKeyRestricaoTop) == null) {
				RestricaoTopUtil.validarRestricaoExcecao(cabVO, AuthenticationInfo
						.getCurrent().getUserID());
				RestricaoTopUtil.validarAcompanhamentoCupomFiscal(cabVO
						.asBigDecimal("CODTIPOPER"), cabVO.asBigDecimal("CODEMP"));
				JapeSession.putProperty(sessionKeyRestricaoTop, Boolean.TRUE);
			} 
			
			// This return skips only the product restriction check; the header checks and their
			// session flag above have already run.
			if (MGECoreParameter.getParameterAsBoolean("inibe.exibicao.materia.prima.vendas")
					&& "D".equals(itemVO.asString("USOPROD"))) {
				return;
			}

			// Records whether this is event type 2 in the session before the product restriction
			// check runs.
			JapeSession.putProperty("br.com.meldaria.removendo.item.nota", ctx.getEventType() == 2);
			// A session property can switch the product check off; when it is absent, the default
			// false keeps the check on.
			if (!JapeSession.getPropertyAsBoolean("ignorar.verificacoes.restricoes.top.produto", Boolean.FALSE)) {
				RestricaoTopUtil.validarProduto(cabVO
						.asBigDecimal("CODTIPOPER"), itemVO
						.asBigDecimal("CODPROD"), prodVO
						.asBigDecimal("CODGRUPOPROD"), itemVO
						.asBigDecimalOrZero("CODLOCALORIG"));
			}
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * PRODREP "S" accepts and "N" rejects. Any other value, null included, falls back to the
	 * global Boolean parameter.
	 */
	private boolean aceitaProdRepetido(DynamicVO topVO) throws Exception {
		if ("S".equals(topVO.asString("PRODREP")))
			return true;

		if ("N".equals(topVO.asString("PRODREP")))
			return false;

		return ((Boolean) MGECoreParameter
				.getParameter("com.aceita.produto.repetido")).booleanValue();
	}
}
