/*
 * Enforces rules for EPI requisitions on both note headers and note items, dispatching each hook
 * by entity name and skipping complement notes. Whether a note qualifies for EPI checks is decided
 * from its TIPMOV and its operation type's ATUALEST. That decision is cached in the JapeSession
 * per note number, so header evaluations feed later item checks, and a cache miss loads the header
 * from the database. Item checks validate EPI rules and returns, and after posting they record an
 * EPI movement once per item. Header checks update the movement on confirmation or validate
 * changes to employee, company or cost centre.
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

public class EPI extends RegraAdapter {

	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);

		if(ehNotaComplemento) return;
		
        // Any entity other than ItemNota is treated as the note header.
        final String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

        if ("ItemNota".equals(entityName)) {
            validateAfterPostItem(ctx);
        } else {
            validateAfterPostCabecalho(ctx);
        }
	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);

		if(ehNotaComplemento) return;
		
        final String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

        if ("ItemNota".equals(entityName)) {
            validateAfterPostItem(ctx);
        } else {
            validateAfterPostCabecalho(ctx);
        }
	}

	/**
	 * Only items get a before-insert check; a header insert is first evaluated after posting.
	 */
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);

		if(ehNotaComplemento) return;
		
		final String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		if("ItemNota".equals(entityName)) {
			beforePostItemNota(ctx, true);
		}
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
    	boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);

    	if(ehNotaComplemento) return;
    	
        final String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

        if ("ItemNota".equals(entityName)) {
            beforePostItemNota(ctx, false);
        } else {
            beforeUpdateCabecalho(ctx);
        }
	}

	/**
	 * The inserindo flag distinguishes insert from update, so that changing the product on an
	 * existing EPI item is rejected while a new EPI item is validated.
	 */
	private void beforePostItemNota(ContextoRegra ctx, boolean inserindo) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();

		// Returns early when the cached or computed decision says the note does not take EPI
		// checks; a miss fills the cache through podeValidarEPI.
		if(!podeValidarEPIFromCache(dwfFacade, itemVO.asBigDecimal("NUNOTA"))) return;
		
		DynamicVO cabVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { itemVO.getProperty("NUNOTA") });
		ModifingFields modFields = ctx.getPrePersistEntityState().getModifingFields();

		if(ComercialUtils.produtoEhEPI(itemVO.asBigDecimal("CODPROD"))) {
			if(!inserindo && modFields.containsKey("CODPROD")) {
				throw new IllegalStateException("Não é permitido alteração de Produto em uma Requisição de E.P.I.");
			} else {
				DynamicVO topVO = (DynamicVO)cabVO.getProperty("TipoOperacao");
				ComercialUtils.ParametrosEPI params = new ComercialUtils.ParametrosEPI();

				params.setNuNota(cabVO.asBigDecimal("NUNOTA"));
				params.setTipMov(cabVO.asString("TIPMOV"));
				params.setAtualEst(topVO.asString("ATUALEST"));
				params.setDtNeg(cabVO.asTimestamp("DTNEG"));
				// The employee's company is used when present; otherwise the note's own company is
				// used.
				params.setCodEmp(cabVO.getProperty("CODEMPFUNC") == null ? cabVO.asBigDecimal("CODEMP") : cabVO
						.asBigDecimal("CODEMPFUNC"));
				params.setCodFunc(cabVO.asBigDecimal("CODFUNC"));
				params.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
				params.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
				params.setNumItem(itemVO.asBigDecimal("SEQUENCIA"));
				params.setQtdNeg(itemVO.asBigDecimal("QTDNEG"));
				params.setCodProd(itemVO.asBigDecimal("CODPROD"));
				// Stock validation runs before return validation; both report through params,
				// whose release requests and messages are then forwarded.
				ComercialUtils.validarEPI(params);
				ComercialUtils.validarDevolucaoEPI(params);

				ctx.getBarramentoRegra().addLiberacaoSolicitada(params.getLiberacoesSolicitadas());
				ctx.getBarramentoRegra().addMensagem(params.getMsgs());
			}
		}
	}

	/**
	 * On confirmation the EPI movement is updated; otherwise validation runs only when the
	 * employee company, employee or cost centre differs between the old and new header states.
	 */
	private void beforeUpdateCabecalho(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();
		DynamicVO topVO = (DynamicVO)cabVO.getProperty("TipoOperacao");
        final boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);

		if(podeValidarEPI(cabVO)) {
			if(confirmando) {
				ComercialUtils.ParametrosEPI params = new ComercialUtils.ParametrosEPI();

				params.setNuNota(cabVO.asBigDecimal("NUNOTA"));
				params.setTipMov(cabVO.asString("TIPMOV"));
				params.setAtualEst(topVO.asString("ATUALEST"));
				params.setDtNeg(cabVO.asTimestamp("DTNEG"));
				params.setCodEmp(cabVO.getProperty("CODEMPFUNC") == null ? cabVO.asBigDecimal("CODEMP") : cabVO
						.asBigDecimal("CODEMPFUNC"));
				params.setCodFunc(cabVO.asBigDecimal("CODFUNC"));
				params.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
				params.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
				// Unlike the alteration branch below, this one passes the confirmation flag to
				// atualizarMovimentoEPI.
				params.setConfirmando(confirmando);
				ComercialUtils.atualizarMovimentoEPI(params);
				ctx.getBarramentoRegra().addLiberacaoSolicitada(params.getLiberacoesSolicitadas());
				ctx.getBarramentoRegra().addMensagem(params.getMsgs());
			} else if(cabVO.asInt("CODEMPFUNC") != oldCabVO.asInt("CODEMPFUNC")
					|| cabVO.asInt("CODFUNC") != oldCabVO.asInt("CODFUNC") || cabVO.asLong("CODCENCUS") != oldCabVO.asLong("CODCENCUS")) {
				ComercialUtils.ParametrosEPI params = new ComercialUtils.ParametrosEPI();

				params.setNuNota(cabVO.asBigDecimal("NUNOTA"));
				params.setTipMov(cabVO.asString("TIPMOV"));
				params.setAtualEst(topVO.asString("ATUALEST"));
				params.setDtNeg(cabVO.asTimestamp("DTNEG"));
				params.setCodEmp(cabVO.getProperty("CODEMPFUNC") == null ? cabVO.asBigDecimal("CODEMP") : cabVO
						.asBigDecimal("CODEMPFUNC"));
				params.setCodFunc(cabVO.asBigDecimal("CODFUNC"));
				params.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
				params.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
				ComercialUtils.validarAlteracaoDadosEPI(params);
				ctx.getBarramentoRegra().addLiberacaoSolicitada(params.getLiberacoesSolicitadas());
				ctx.getBarramentoRegra().addMensagem(params.getMsgs());
			}
		}
	}
	
	/**
	 * && binds tighter than ||, so a note qualifies when (TIPMOV is J or Q and ATUALEST is "B") or
	 * (TIPMOV is "L" and ATUALEST is "E"). For example, "Q" with "B" qualifies, but "L" with "B"
	 * does not. Every call also writes the result to the session cache, including false results.
	 */
	private boolean podeValidarEPI(DynamicVO cabVO) throws Exception{
		boolean result = false;
        DynamicVO topVO = (DynamicVO)cabVO.getProperty("TipoOperacao");
		
        final String atualEst = topVO.asString("ATUALEST");
        final String tipMov = cabVO.asString("TIPMOV");
        result = ("J-Q".indexOf(tipMov) > -1) && "B".equals(atualEst) || "L".equals(tipMov) && "E".equals(atualEst);
        
        CacheValidarEPINota.putOnCache(cabVO.asBigDecimal("NUNOTA"), result);
        return result;
	}

	/**
	 * After a header is posted, the EPI movement is refreshed only when a field feeding it (DTNEG,
	 * CODEMPFUNC, CODFUNC or CODCENCUS) was modified.
	 */
	private void validateAfterPostCabecalho(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		if(podeValidarEPI(cabVO)) {
			final ModifingFields modFields = ctx.getPrePersistEntityState().getModifingFields();
			final DynamicVO topVO = (DynamicVO)cabVO.getProperty("TipoOperacao");

			if(modFields.isModifingAny("DTNEG,CODEMPFUNC,CODFUNC,CODCENCUS")) {
		        final boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
				ComercialUtils.ParametrosEPI params = new ComercialUtils.ParametrosEPI();

				params.setNuNota(cabVO.asBigDecimal("NUNOTA"));
				params.setTipMov(cabVO.asString("TIPMOV"));
				params.setAtualEst(topVO.asString("ATUALEST"));
				params.setDtNeg(cabVO.asTimestamp("DTNEG"));
				params.setCodEmp(cabVO.getProperty("CODEMPFUNC") == null ? cabVO.asBigDecimal("CODEMP") : cabVO
						.asBigDecimal("CODEMPFUNC"));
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
	 * The finally block runs on every exit, including the early return that happens before the
	 * JDBC session is opened.
	 */
	private void validateAfterPostItem(ContextoRegra ctx) throws Exception {
		EntityFacade dwfFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSQL = null;

		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();

			if(!podeValidarEPIFromCache(dwfFacade, itemVO.asBigDecimal("NUNOTA"))) return;
			
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nativeSQL = new NativeSql(jdbc);
			if(ComercialUtils.produtoEhEPI(itemVO.asBigDecimal("CODPROD"))) {
				DynamicVO cabVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { itemVO.asBigDecimal("NUNOTA") });
				DynamicVO topVO = (DynamicVO)cabVO.getProperty("TipoOperacao");
				ComercialUtils.ParametrosEPI params = new ComercialUtils.ParametrosEPI();

				params.setNuNota(cabVO.asBigDecimal("NUNOTA"));
				params.setTipMov(cabVO.asString("TIPMOV"));
				params.setAtualEst(topVO.asString("ATUALEST"));
				params.setDtNeg(cabVO.asTimestamp("DTNEG"));
				params.setCodEmp(cabVO.getProperty("CODEMPFUNC") == null ? cabVO.asBigDecimal("CODEMP") : cabVO
						.asBigDecimal("CODEMPFUNC"));
				params.setCodFunc(cabVO.asBigDecimal("CODFUNC"));
				params.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
				params.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
				params.setCodProd(itemVO.asBigDecimal("CODPROD"));
				params.setNumItem(itemVO.asBigDecimal("SEQUENCIA"));
				params.setQtdNeg(itemVO.asBigDecimal("QTDNEG"));
				// This item is already posted, so release validation is switched off for this
				// parameter set.
				params.setValidarLiberacao(false);
				StringBuffer sql = new StringBuffer();

				// The existence test on TGFMEPI keyed by note and sequence makes the movement
				// creation below happen once per item, even though this runs after both insert and
				// update.
				sql.append(" SELECT 1");
				sql.append(" FROM TGFMEPI EPI");
				sql.append(" WHERE EPI.NUNOTA = ?");
				sql.append(" AND EPI.SEQUENCIA = ?");
				nativeSQL.addParameter(params.getNuNota());
				nativeSQL.addParameter(itemVO.asBigDecimal("SEQUENCIA"));

				ResultSet rs = nativeSQL.executeQuery(sql);

				if(!rs.next()) {
					// Only the return validation runs here; the stock validation already ran
					// before posting.
					ComercialUtils.validarDevolucaoEPI(params);
					ctx.getBarramentoRegra().addLiberacaoSolicitada(params.getLiberacoesSolicitadas());
					ctx.getBarramentoRegra().addMensagem(params.getMsgs());

					DynamicVO movimentoEpiVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("MovimentoEpi");

					movimentoEpiVO.setProperty("CODEMP", params.getCodEmp());
					movimentoEpiVO.setProperty("CODPROD", params.getCodProd());
					movimentoEpiVO.setProperty("CODFUNC", params.getCodFunc());
					movimentoEpiVO.setProperty("NUNOTA", params.getNuNota());
					movimentoEpiVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));

					// The expiry date is the negotiation date plus the validity days, e.g. DTNEG
					// on day D with 180 days gives D+180; with no validity days it equals DTNEG.
					Calendar cal = Calendar.getInstance();

					cal.setTime(params.getDtNeg());
					if(params.getDiasValidade() != null) {
						cal.add(Calendar.DATE, params.getDiasValidade().intValue());
					}

					movimentoEpiVO.setProperty("DTVALIDADE", new Timestamp(cal.getTimeInMillis()));
					dwfFacade.createEntity("MovimentoEpi", (EntityVO)movimentoEpiVO);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}
	
	/**
	 * Reads the cache as three states: a cached false returns false, a cached true returns true,
	 * and a miss loads the header and computes the result, which also stores it.
	 */
	private boolean podeValidarEPIFromCache(EntityFacade dwfFacade, BigDecimal nuNota) throws Exception{
		Boolean validarEPICachedValue = CacheValidarEPINota.getFromCache(nuNota);
		if(validarEPICachedValue != null && !validarEPICachedValue) return false;
		else if(validarEPICachedValue == null){
			DynamicVO cabVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			return podeValidarEPI(cabVO);
		}
		
		return true;
	}
	
	/**
	 * Stores per-note flags as JapeSession properties under the key "EPI.validar.epi.por.nota:"
	 * followed by the note number, so values live as long as the session does and are shared by
	 * all hooks of this rule.
	 */
	private static class CacheValidarEPINota {
		private static final String KEY = "EPI.validar.epi.por.nota";
		
		private static Boolean getFromCache(BigDecimal nuNota){
			return (Boolean) JapeSession.getProperty(buildCacheKey(nuNota));
		}
		
		private static String buildCacheKey(BigDecimal nuNota){
			return KEY + ":" + nuNota;
		}
		
		private static void putOnCache(BigDecimal nuNota, Boolean validar){
			JapeSession.putProperty(buildCacheKey(nuNota), validar);
		}
	}
}
