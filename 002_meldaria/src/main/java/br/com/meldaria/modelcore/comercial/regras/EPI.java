/*
 * Enforces the E.P.I. rules on note headers and items by reacting to persistence events: before
 * and after an item is inserted or updated, before a header is updated, and after a header is
 * inserted or updated. Each event first returns when the session marks the note as a complement,
 * then dispatches on the entity name. Whether a note needs E.P.I. handling depends on its TIPMOV
 * and its TOP's ATUALEST, and that answer is stored in a session property per note number so item
 * events can reuse it. The work builds a ComercialUtils.ParametrosEPI from header and item data,
 * hands it to a ComercialUtils routine, and copies the resulting liberation requests and messages
 * onto the rule bus. After an item is saved, a MovimentoEpi row is created when none exists yet
 * for that note and sequence.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

public class EPI extends RegraAdapter {
    @Override
    public void afterInsert(ContextoRegra ctx) throws Exception {
        // The complement flag is read from the session, not from the note, so setting it
        // suppresses the E.P.I. handling in all four events.
        final boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		if (ehNotaComplemento) {
			return;
		}
		// The DAO's entity name picks the path: "ItemNota" goes to the item logic, and any other
		// entity is handled as a header.
		final String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		if ("ItemNota".equals(entityName)) {
			validateAfterPostItem(ctx);
		} else {
			validateAfterPostCabecalho(ctx);
		}
	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		final boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		if (ehNotaComplemento) {
			return;
		}
		final String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		if ("ItemNota".equals(entityName)) {
			validateAfterPostItem(ctx);
		} else {
			validateAfterPostCabecalho(ctx);
		}
	}

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        final boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
    	if (ehNotaComplemento) {
    		return;
		}
        // Header inserts get no before-insert handling; only items are checked here, with
        // inserindo true so the product-change rule is not applied.
        final String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
        if ("ItemNota".equals(entityName)) {
        	beforePostItemNota(ctx, true);
		}
    }

    @Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		final boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
    	if (ehNotaComplemento) {
    		return;
		}
		final String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		if ("ItemNota".equals(entityName)) {
			beforePostItemNota(ctx, false);
		} else {
			beforeUpdateCabecalho(ctx);
		}
	}

	/**
	 * Skips notes that the cache, or a fresh header check, rules out. For E.P.I. products it
	 * rejects a product change on update, then runs validarEPI and validarDevolucaoEPI with header
	 * and item data.
	 */
	private void beforePostItemNota(ContextoRegra ctx, boolean inserindo) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();

		if (!podeValidarEPIFromCache(dwfFacade, itemVO.asBigDecimal("NUNOTA"))) {
			return;
		}
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.getProperty("NUNOTA")});
		ModifingFields modFields = ctx.getPrePersistEntityState().getModifingFields();

		if (ComercialUtils.produtoEhEPI(itemVO.asBigDecimal("CODPROD"))) {

		    // On update, changing CODPROD of an E.P.I. item aborts the save with a registered
		    // IllegalStateException; inserts skip this check.
		    if (!inserindo && modFields.containsKey("CODPROD")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04233", new IllegalStateException("Não é permitido alteração de Produto em uma Requisição de E.P.I."));
            }

			DynamicVO topVO = (DynamicVO) cabVO.getProperty("TipoOperacao");
			ComercialUtils.ParametrosEPI params = new ComercialUtils.ParametrosEPI();
			params.setNuNota(cabVO.asBigDecimal("NUNOTA"));
			params.setTipMov(cabVO.asString("TIPMOV"));
			params.setAtualEst(topVO.asString("ATUALEST"));
			params.setDtNeg(cabVO.asTimestamp("DTNEG"));
			// The company passed on is CODEMPFUNC when set, otherwise CODEMP. For example, CODEMP
			// 1 with CODEMPFUNC null gives 1, and with CODEMPFUNC 3 gives 3. Each parameter block
			// below repeats the same fallback.
			params.setCodEmp(cabVO.getProperty("CODEMPFUNC") == null ? cabVO.asBigDecimal("CODEMP") : cabVO.asBigDecimal("CODEMPFUNC"));
			params.setCodFunc(cabVO.asBigDecimal("CODFUNC"));
			params.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
			params.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			params.setNumItem(itemVO.asBigDecimal("SEQUENCIA"));
			params.setQtdNeg(itemVO.asBigDecimal("QTDNEG"));
			params.setCodProd(itemVO.asBigDecimal("CODPROD"));

			ComercialUtils.validarEPI(params);
			ComercialUtils.validarDevolucaoEPI(params);

			ctx.getBarramentoRegra().addLiberacaoSolicitada(params.getLiberacoesSolicitadas());
			ctx.getBarramentoRegra().addMensagem(params.getMsgs());
		}
	}

	/**
	 * When the note qualifies, a confirmation runs atualizarMovimentoEPI. Otherwise
	 * validarAlteracaoDadosEPI runs only if CODEMPFUNC, CODFUNC or CODCENCUS differ from the
	 * stored values; DTNEG is not compared on this path.
	 */
	private void beforeUpdateCabecalho(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();
		DynamicVO topVO = (DynamicVO) cabVO.getProperty("TipoOperacao");
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);

		if (podeValidarEPI(cabVO)) {
		    if (confirmando) {
		        ComercialUtils.ParametrosEPI params = new ComercialUtils.ParametrosEPI();
		        params.setNuNota(cabVO.asBigDecimal("NUNOTA"));
		        params.setTipMov(cabVO.asString("TIPMOV"));
                params.setAtualEst(topVO.asString("ATUALEST"));
                params.setDtNeg(cabVO.asTimestamp("DTNEG"));
                params.setCodEmp(cabVO.getProperty("CODEMPFUNC") == null ? cabVO.asBigDecimal("CODEMP") : cabVO.asBigDecimal("CODEMPFUNC"));
                params.setCodFunc(cabVO.asBigDecimal("CODFUNC"));
                params.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                params.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                params.setConfirmando(confirmando);

                ComercialUtils.atualizarMovimentoEPI(params);

                ctx.getBarramentoRegra().addLiberacaoSolicitada(params.getLiberacoesSolicitadas());
                ctx.getBarramentoRegra().addMensagem(params.getMsgs());
            } else {
                // New values are compared with the old VO from the pre-persist state, and a change
                // in any one of the three fields is enough to trigger the check.
                if (cabVO.asInt("CODEMPFUNC") != oldCabVO.asInt("CODEMPFUNC") || cabVO.asInt("CODFUNC") != oldCabVO.asInt("CODFUNC")
                        || cabVO.asLong("CODCENCUS") != oldCabVO.asLong("CODCENCUS")) {


                    ComercialUtils.ParametrosEPI params = new ComercialUtils.ParametrosEPI();
                    params.setNuNota(cabVO.asBigDecimal("NUNOTA"));
                    params.setTipMov(cabVO.asString("TIPMOV"));
                    params.setAtualEst(topVO.asString("ATUALEST"));
                    params.setDtNeg(cabVO.asTimestamp("DTNEG"));
                    params.setCodEmp(cabVO.getProperty("CODEMPFUNC") == null ? cabVO.asBigDecimal("CODEMP") : cabVO.asBigDecimal("CODEMPFUNC"));
                    params.setCodFunc(cabVO.asBigDecimal("CODFUNC"));
                    params.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                    params.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

                    ComercialUtils.validarAlteracaoDadosEPI(params);

                    ctx.getBarramentoRegra().addLiberacaoSolicitada(params.getLiberacoesSolicitadas());
                    ctx.getBarramentoRegra().addMensagem(params.getMsgs());
                }
            }
        }
	}

	/**
	 * Determina se precisa validar a nota
	 */
	private boolean podeValidarEPI(DynamicVO cabVO) throws Exception {
		// A note qualifies when its TIPMOV occurs within "J-Q" (such as "J" or "Q") with ATUALEST
		// "B", or when TIPMOV is "L" with ATUALEST "E". For example, TIPMOV "Q" with ATUALEST "B"
		// gives true, and TIPMOV "L" with ATUALEST "B" gives false.
		boolean result = false;
		DynamicVO topVO = (DynamicVO) cabVO.getProperty("TipoOperacao");
		String atualEst = topVO.asString("ATUALEST");
		String tipMov = cabVO.asString("TIPMOV");
		result = (("J-Q".indexOf(tipMov) > -1) && "B".equals(atualEst)) || ("L".equals(tipMov) && "E".equals(atualEst));
		// Every call writes the result, true or false, to the session cache. Later item events for
		// the same NUNOTA read it instead of reloading the header, and each header event refreshes
		// the stored value.
		CacheValidarEPINota.putOnCache(cabVO.asBigDecimal("NUNOTA"), result);
		return result;
	}

	private void validateAfterPostCabecalho(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		if (podeValidarEPI(cabVO)) {
			ModifingFields modFields = ctx.getPrePersistEntityState().getModifingFields();
			DynamicVO topVO = (DynamicVO) cabVO.getProperty("TipoOperacao");

			// Only changes to these four header fields trigger atualizarMovimentoEPI after the
			// save. On a confirming update that also changes one of them, atualizarMovimentoEPI
			// runs both in beforeUpdateCabecalho and here.
			if (modFields.isModifingAny("DTNEG,CODEMPFUNC,CODFUNC,CODCENCUS")) {

				final boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);

				ComercialUtils.ParametrosEPI params = new ComercialUtils.ParametrosEPI();
				params.setNuNota(cabVO.asBigDecimal("NUNOTA"));
				params.setTipMov(cabVO.asString("TIPMOV"));
				params.setAtualEst(topVO.asString("ATUALEST"));
				params.setDtNeg(cabVO.asTimestamp("DTNEG"));
				params.setCodEmp(cabVO.getProperty("CODEMPFUNC") == null ? cabVO.asBigDecimal("CODEMP") : cabVO.asBigDecimal("CODEMPFUNC"));
				params.setCodFunc(cabVO.asBigDecimal("CODFUNC"));
				params.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
				params.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
				params.setConfirmando(confirmando);

				ComercialUtils.atualizarMovimentoEPI(params);

				ctx.getBarramentoRegra().addLiberacaoSolicitada(params.getLiberacoesSolicitadas());
				ctx.getBarramentoRegra().addMensagem(params.getMsgs());
			}
		}
	}

	/**
	 * For E.P.I. products on qualifying notes, creates the MovimentoEpi record once per note and
	 * sequence. The finally block calls closeSession on every exit, including the early return,
	 * where jdbc is still null.
	 */
	private void validateAfterPostItem(ContextoRegra ctx) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();

			if (!podeValidarEPIFromCache(dwfFacade, itemVO.asBigDecimal("NUNOTA"))) {
				return;
			}

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql nativeSQL = new NativeSql(jdbc);
			if (ComercialUtils.produtoEhEPI(itemVO.asBigDecimal("CODPROD"))) {
				DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});
				DynamicVO topVO = (DynamicVO) cabVO.getProperty("TipoOperacao");
				ComercialUtils.ParametrosEPI params = new ComercialUtils.ParametrosEPI();
				params.setNuNota(cabVO.asBigDecimal("NUNOTA"));
				params.setTipMov(cabVO.asString("TIPMOV"));
				params.setAtualEst(topVO.asString("ATUALEST"));
				params.setDtNeg(cabVO.asTimestamp("DTNEG"));
				params.setCodEmp(cabVO.getProperty("CODEMPFUNC") == null ? cabVO.asBigDecimal("CODEMP") : cabVO.asBigDecimal("CODEMPFUNC"));
				params.setCodFunc(cabVO.asBigDecimal("CODFUNC"));
				params.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
				params.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
				params.setCodProd(itemVO.asBigDecimal("CODPROD"));
				params.setNumItem(itemVO.asBigDecimal("SEQUENCIA"));
				params.setQtdNeg(itemVO.asBigDecimal("QTDNEG"));
				params.setValidarLiberacao(false);

				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT 1");
				sql.append(" FROM TGFMEPI EPI");
				sql.append(" WHERE EPI.NUNOTA = ?");
				sql.append(" AND EPI.SEQUENCIA = ?");

				nativeSQL.addParameter(params.getNuNota());
				nativeSQL.addParameter(itemVO.asBigDecimal("SEQUENCIA"));

				// A TGFMEPI row for this NUNOTA and SEQUENCIA means the movement already exists,
				// so nothing is validated or created again. This keeps later updates of the same
				// item from adding duplicate rows.
				ResultSet rs = nativeSQL.executeQuery(sql);
				if (!rs.next()) {

					ComercialUtils.validarDevolucaoEPI(params);

					ctx.getBarramentoRegra().addLiberacaoSolicitada(params.getLiberacoesSolicitadas());
					ctx.getBarramentoRegra().addMensagem(params.getMsgs());

					DynamicVO movimentoEpiVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MovimentoEpi");
					movimentoEpiVO.setProperty("CODEMP", params.getCodEmp());
					movimentoEpiVO.setProperty("CODPROD", params.getCodProd());
					movimentoEpiVO.setProperty("CODFUNC", params.getCodFunc());
					movimentoEpiVO.setProperty("NUNOTA", params.getNuNota());
					movimentoEpiVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));

					// DTVALIDADE is DTNEG plus getDiasValidade days when that value is set, for
					// example 30 days after DTNEG when it returns 30; with no value, DTVALIDADE
					// equals DTNEG.
					Calendar cal = Calendar.getInstance();
					cal.setTime(params.getDtNeg());

					if (params.getDiasValidade() != null) {
						cal.add(Calendar.DATE, params.getDiasValidade().intValue());
					}
					movimentoEpiVO.setProperty("DTVALIDADE", new Timestamp(cal.getTimeInMillis()));

					dwfFacade.createEntity("MovimentoEpi", (EntityVO) movimentoEpiVO);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Consulta no cache da sessão, por nota, se a validação de EPI deve ser feita; sem valor em cache, busca a nota e calcula.
	 */
	private boolean podeValidarEPIFromCache(EntityFacade dwfFacade, BigDecimal nuNota) throws Exception {
		// A cached false ends the check at once. A missing entry loads the header by NUNOTA and
		// computes the answer, which also stores it, while a cached true is returned without
		// reloading the header.
		Boolean validarEPICachedValue = CacheValidarEPINota.getFromCache(nuNota);
		if (validarEPICachedValue != null && !validarEPICachedValue) {
			return false;
		}
		if (validarEPICachedValue == null) {
			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
			return podeValidarEPI(cabVO);
		}
		return true;
	}

	/**
	 * Keeps podeValidarEPI's per-note decision as JapeSession properties keyed by
	 * "EPI.validar.epi.por.nota:" plus the note number, so note 1234 uses
	 * "EPI.validar.epi.por.nota:1234". Entries are only written and read here, never removed.
	 */
	private static class CacheValidarEPINota {
		private final static String KEY = "EPI.validar.epi.por.nota";

		private static Boolean getFromCache(BigDecimal nuNota) {
			return (Boolean)JapeSession.getProperty(buildCacheKey(nuNota));
		}

		private static String buildCacheKey(BigDecimal nuNota) {
			return KEY + ":" + nuNota;
		}

		private static void putOnCache(BigDecimal nuNota, Boolean validar) {
			JapeSession.putProperty(buildCacheKey(nuNota), validar);
		}
	}
}
