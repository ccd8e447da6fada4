/*
 * Validates a note item against its header's TipoOperacao before insert, update and delete,
 * throwing on the first rule that fails. validacoes loads the header, its TOP and the product.
 * Unless the TOP accepts repeats, it looks for a repeated product with an SQL resource. It then
 * runs the header-level restriction checks once per note per JapeSession and finally checks the
 * product against the TOP restrictions. A JDBC session is opened only for the repeat query and
 * closed in finally.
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

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class VerificacoesTOPItem extends RegraAdapter{
	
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
			DynamicVO cabVO      = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });
			DynamicVO topVO      = cabVO.asDymamicVO("TipoOperacao");
			DynamicVO prodVO   = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",  new Object[] { itemVO.asBigDecimal("CODPROD") });

			// The repeat query is skipped for event type 2, which is the same code stored below as
			// the item-removal session flag.
			if (!aceitaProdRepetido(topVO) && ctx.getEventType() != 2) {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql queProdRep = new NativeSql(jdbc);

				// The SQL text comes from the queProdRep.sql resource that sits beside this class.
				queProdRep.loadSql(this.getClass(), "queProdRep.sql");

				queProdRep.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
				queProdRep.setNamedParameter("CODLOCALORIG", itemVO.asBigDecimal("CODLOCALORIG"));

				// An empty or missing CONTROLE is bound as a single space instead of null.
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

				ResultSet rsQueProdRep = queProdRep.executeQuery();
				boolean aceitaRepetirPorExecutante = MGECoreParameter.getParameterAsBoolean("com.aceita.produto.repetido.executante");

				// Without the executante parameter, any returned row is a duplicate and the
				// message names the first row's SEQUENCIA. With it, a row is a duplicate only when
				// its CODEXEC, with null treated as 0, equals the item's.
				if (rsQueProdRep.next()) {
					if (!aceitaRepetirPorExecutante) {
						throw new IllegalStateException("Item já existe na sequência " + rsQueProdRep.getBigDecimal("SEQUENCIA") + ".");
					}

					// do-while examines the row already fetched by the if before advancing, so no
					// row is lost.
					do {
						BigDecimal codExecutante = BigDecimalUtil.getValueOrZero(rsQueProdRep.getBigDecimal("CODEXEC"));

						if (codExecutante.longValue() == itemVO.asLong("CODEXEC")) {
							throw new IllegalStateException(String.format("Item já existe na sequência %s pelo executante %s. ", rsQueProdRep.getBigDecimal("SEQUENCIA"), codExecutante.longValue()));
						}
					} while (rsQueProdRep.next());
				}
			}
			// The key carries the note number, e.g. "exec.restricao.top:123". The checks below
			// therefore run once for note 123 within the JapeSession, and later items of the same
			// note skip them.
			String sessionKeyRestricaoTop = "exec.restricao.top:" + cabVO.asLong("NUNOTA");

			if (JapeSession.getProperty(sessionKeyRestricaoTop) == null) {
				RestricaoTopUtil.validarRestricaoExcecao(cabVO, AuthenticationInfo.getCurrent().getUserID());
				RestricaoTopUtil.validarAcompanhamentoCupomFiscal(cabVO.asBigDecimal("CODTIPOPER"), cabVO.asBigDecimal("CODEMP"));

				JapeSession.putProperty(sessionKeyRestricaoTop, Boolean.TRUE);
			}

			// When this parameter is on, items with USOPROD 'D' return here, before the removal
			// flag is written and before the product restriction runs.
			if (MGECoreParameter.getParameterAsBoolean("inibe.exibicao.materia.prima.vendas") && "D".equals(itemVO.asString("USOPROD"))) {
				return;
			}

			// The flag is written before validarProduto, so that call sees whether the current
			// event is type 2.
			JapeSession.putProperty("br.com.meldaria.removendo.item.nota", ctx.getEventType() == 2);
			RestricaoTopUtil.validarProduto(cabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimal("CODPROD"), prodVO.asBigDecimal("CODGRUPOPROD"), itemVO.asBigDecimalOrZero("CODLOCALORIG"));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * The TOP's PRODREP 'S' or 'N' decides; any other value falls back to the global parameter,
	 * which is unboxed as a Boolean.
	 */
	private boolean aceitaProdRepetido(DynamicVO topVO) throws Exception{
		if("S".equals(topVO.asString("PRODREP"))){
			return true;
		} else if("N".equals(topVO.asString("PRODREP"))){
			return false;
		} else{
			return (Boolean)MGECoreParameter.getParameter("com.aceita.produto.repetido");
		}
	}
}
