/*
 * Business rule run before a note header is inserted or updated, acting only when the operation
 * type code (CODTIPOPER) is among the modified fields. It reads the new and old operation type
 * records, copies the old type's tax, stock, financial and pricing flags into locals, then checks
 * whether the switch is allowed. After that it triggers stock validation, CFO and ICMS
 * recalculation, and unit price resets as needed. All work runs inside its own JapeSession and
 * JDBC wrapper, both closed in a finally block. Insert and update share one method, and the steps
 * that compare against existing items or old values run only when inserindo is false.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.PrecificadorTopHelper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class AlteracaoTOP extends RegraAdapter {

	/**
	 * Session property set to true only while unit prices are being reset in validarAlteracoes,
	 * and set back to false in a finally block so it does not stay on after that step.
	 */
	public static String SESSIOKEY_IGNORA_NUTAB_NULL = "barramento.top.ignora.nutab.nula";

	@Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
    	// On insert there is no old header, so the validation runs with inserindo true, which
    	// skips the checks that need saved items or old values.
    	if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODTIPOPER"))
    		validarAlteracoes(ctx, true);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
    	if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODTIPOPER"))
    		validarAlteracoes(ctx, false);
    }

    /**
     * Null-aware inequality: two nulls are equal, null against non-null is different, otherwise
     * equals decides; e.g. (null, "S") is true, ("S", "S") and (null, null) are false.
     */
    private boolean isDifferent(Object o1, Object o2) {
    	if (o1 == null) {
    		if (o2 == null)
    			return false;
    	} else if (o2 != null)
    		return !o1.equals(o2);

    	return true;
    }

	private void validarAlteracoes(ContextoRegra ctx, boolean inserindo) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			// Opened before any query and closed last in the outer finally, after the JDBC
			// wrapper.
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);

			BigDecimal codUsuLogado = ctx.getBarramentoRegra().getAuthInfo().getUserID();
			DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

			if ("S".equals(topVO.asString("CUPOMFISCAL")))
				CACHelper.validarTopCupomFiscal(topVO);

			DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();
			DynamicVO oldTopVO = null;
			if (oldCabVO != null)
				oldTopVO = oldCabVO.asDymamicVO("TipoOperacao");

			// Unless the header has status 'L', its PENDENTE flag is overwritten with the new
			// operation type's PENDENTE value.
			if (!"L".equals(cabVO.asString("STATUSNOTA")))
				cabVO.setProperty("PENDENTE", topVO.getProperty("PENDENTE"));

			// Items are loaded once and reused by the checks below; an empty result turns off
			// every item-dependent check.
			Collection<DynamicVO> itensNota = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{cabVO.getProperty("NUNOTA")}));

			String oldTemIRF = null;
			String oldCalcICMS = null;
			String oldTemICMS = null;
			String oldTemIPI = null;
			String oldSomaSust = null;
			String oldClassifICMS = null;
			Integer oldCFOSaida = null;
			Integer oldSaidaFora = null;
			Integer oldCFOEnt = null;
			Integer oldCFOEntFora = null;
			Integer oldCFOTerc = null;
			Integer oldCFOCombustLubrif = null;
			String oldTipAtualFin = null;
			String oldAtualBem = null;
			String oldProdRep = null;
			String oldAtualEst = null;
			String oldAdiarAtualEst = null;
			BigDecimal oldAtualEstMp = null;
			String oldUsarPrecoCusto = null;

			// When there is no old header (insert), every old value stays null, so isDifferent
			// reports any non-null new value as changed.
			if (oldTopVO != null) {
				oldTemIRF = oldTopVO.asString("TEMIRF");
				oldCalcICMS = oldTopVO.asString("CALCICMS");
				oldTipAtualFin = oldTopVO.asString("TIPATUALFIN");
				oldAtualBem = oldTopVO.asString("ATUALBEM");
				oldProdRep = oldTopVO.asString("PRODREP");
				oldAtualEst = oldTopVO.asString("ATUALEST");
				oldAdiarAtualEst = oldTopVO.asString("ADIARATUALEST");
				oldAtualEstMp = oldTopVO.asBigDecimal("ATUALESTMP");

				oldTemICMS = oldTopVO.asString("TEMICMS");
				oldTemIPI = oldTopVO.asString("TEMIPI");
				oldSomaSust = oldTopVO.asString("SOMASUBST");
				oldClassifICMS = oldTopVO.asString("CLASSIFICMS");
				oldCFOSaida = oldTopVO.asInt("CODCFO_SAIDA");
				oldSaidaFora = oldTopVO.asInt("CODCFO_SAIDA_FORA");
				oldCFOEnt = oldTopVO.asInt("CODCFO_ENTRADA");
				oldCFOEntFora = oldTopVO.asInt("CODCFO_ENTRADA_FORA");
				oldCFOTerc = oldTopVO.asInt("CODCFO_TERC");
				oldCFOCombustLubrif = oldTopVO.asInt("CODCFO_COMBUST_LUBRIF");

				oldUsarPrecoCusto = oldTopVO.asString("USARPRECOCUSTO");
			}

			String tipAtualFin = null;
			// An ATUALFIN of 0 forces the financial type to "N" whatever TIPATUALFIN holds, so
			// such a type never triggers the next check.
			int atualFin = topVO.asInt("ATUALFIN");
			if (atualFin == 0)
				tipAtualFin = "N";
			else
				tipAtualFin = topVO.asString("TIPATUALFIN");

			// Switching an existing note with items to financial type 'P' is refused as soon as
			// one TGFITE row for the note has PENDENTE 'N'.
			if ("P".equals(tipAtualFin) && !tipAtualFin.equals(oldTipAtualFin) && !inserindo && !itensNota.isEmpty()) {
				nativeSql.cleanParameters();
				nativeSql.addParameter(cabVO.asBigDecimal("NUNOTA"));
				ResultSet rs = nativeSql.executeQuery("SELECT 1 FROM TGFITE WHERE NUNOTA = ? AND PENDENTE = 'N'");
				if(rs.next())
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01487", new IllegalStateException("A TOP selecionada n\u00e3o pode passar de uma TOP que provisione Financeiro, tendo itens n\u00e3o Pendentes."));
			}

			// Except for TIPMOV 'Z' headers, an operation type with USARPRECOCUSTO 'Q' is
			// rejected.
			if (topVO != null && cabVO != null && !"Z".equals(cabVO.asString("TIPMOV")) && "Q".equals(topVO.asString("USARPRECOCUSTO")))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01488", new Exception("TOP com 'Valor L\u00edquido da origem' n\u00e3o pode ser lan\u00e7ada aqui."));

			// Validando o TIPMOV conforme a TOP do parâmetro respectivo
			BigDecimal codTipOperAux = BigDecimal.ZERO;
			// codTipOperAux takes the transfer operation type from the parameter matching TIPMOV
			// 'P' or 'V'; for any other TIPMOV it stays zero.
			if ("P".equals(cabVO.asString("TIPMOV")))
				codTipOperAux = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.transf.ped.venda"));
			else if ("V".equals(cabVO.asString("TIPMOV")))
				codTipOperAux = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.transf.venda.ped"));

			// The two inner branches together cover both outcomes of the CODTIPOPER comparison, so
			// the header is rejected whenever its TIPMOV differs (null-aware) from the type's
			// TIPMOV. The only exemption is a 'Z' header whose type has a non-null TIPMOV found in
			// the list string.
			if ((!"Z".equals(cabVO.asString("TIPMOV")) || topVO.getProperty("TIPMOV") == null || "V-P-D-C-O-F-3".indexOf(topVO.asString("TIPMOV")) == -1)
				&& ((isDifferent(cabVO.asString("TIPMOV"), topVO.asString("TIPMOV")) && cabVO.asInt("CODTIPOPER") != codTipOperAux.intValue())
					|| (isDifferent(cabVO.asString("TIPMOV"), topVO.asString("TIPMOV")) && cabVO.asInt("CODTIPOPER") == codTipOperAux.intValue())))
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01489", new IllegalArgumentException("Tipo de Movimento inv\u00e1lido nesta op\u00e7\u00e3o."));

			// An existing note with items may only move to a type with the same ATUALBEM and
			// PRODREP. The logged user must also pass the restriction check, and each item's
			// product, group and origin location is checked against the new type.
			if (!inserindo && !itensNota.isEmpty()) {

				if (isDifferent(topVO.asString("ATUALBEM"), oldAtualBem))
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01490", new IllegalStateException("A TOP s\u00f3 pode ser alterada para outra TOP do mesmo tipo de atualiza\u00e7\u00e3o de BEM."));

				if (isDifferent(topVO.asString("PRODREP"), oldProdRep))
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01491", new IllegalStateException("A TOP s\u00f3 pode ser alterada para outra TOP que aceite Produto Repetido."));

				RestricaoTopUtil.validarRestricaoExcecao(cabVO, codUsuLogado);

				for (DynamicVO itemNotaVO : itensNota) {
					DynamicVO prodVO = itemNotaVO.asDymamicVO("Produto");
					RestricaoTopUtil.validarProduto(cabVO.asBigDecimal("CODTIPOPER"), itemNotaVO.asBigDecimal("CODPROD"), prodVO.asBigDecimal("CODGRUPOPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"));
				}
			}

			// Stock is revalidated when the new type does not defer stock updates, or when the
			// header has status 'L'.
			if ("N".equals(topVO.asString("ADIARATUALEST")) || "L".equals(cabVO.asString("STATUSNOTA"))) {
				boolean atualServ = (Boolean) MGECoreParameter.getParameter("com.atualiza.estoque.servico");

				boolean alterouStatusLote = false;
				String novoStatusLote = null;
				if (!inserindo) {
					// On update, detects a change in the lot status used for stock drawdown and
					// resolves the new status to pass on; on insert both stay unset.
					alterouStatusLote = EstoqueHelpper.isDifferentStatusLote(oldTopVO.asString("STATUSBAIXAEST"), topVO.asString("STATUSBAIXAEST"));
					novoStatusLote = alterouStatusLote ? EstoqueHelpper.getStatusLote(topVO.asString("STATUSBAIXAEST")) : null;
				}

				// The call with false covers a change in ATUALEST, a lot status change, or a
				// deferral change while ATUALEST is 'B'.
				if (isDifferent(topVO.asString("ATUALEST"), oldAtualEst) || alterouStatusLote ||
						(isDifferent(topVO.asString("ADIARATUALEST"), oldAdiarAtualEst) && "B".equals(topVO.asString("ATUALEST"))))

					ComercialUtils.validarEstoque(cabVO.asBigDecimal("NUNOTA"), atualServ, false, novoStatusLote, topVO, ctx);

				// The call with true covers the same cases for ATUALESTMP, with the deferral case
				// applying when ATUALESTMP is -1.
				if (isDifferent(topVO.asBigDecimal("ATUALESTMP"), oldAtualEstMp) || alterouStatusLote ||
						(isDifferent(topVO.asString("ADIARATUALEST"), oldAdiarAtualEst) && topVO.asInt("ATUALESTMP") == -1))
					ComercialUtils.validarEstoque(cabVO.asBigDecimal("NUNOTA"), atualServ, true, novoStatusLote, topVO, ctx);
			}

			// Update only: CFO codes are refreshed from the loaded note first. ICMS is then
			// recalculated if any tax flag or CFO code differs, though CALCICMS and TEMIRF changes
			// count only when the note has items.
			if(!inserindo) {
				ImpostosHelpper impostosHelpper = new ImpostosHelpper();
				impostosHelpper.carregarNota(cabVO);
				impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));

				if ((!itensNota.isEmpty() && (isDifferent(topVO.asString("CALCICMS"), oldCalcICMS) || isDifferent(topVO.asString("TEMIRF"), oldTemIRF))) ||
					isDifferent(oldTemICMS, topVO.asString("TEMICMS")) ||
					isDifferent(oldTemIPI, topVO.asString("TEMIPI")) ||
					isDifferent(oldSomaSust, topVO.asString("SOMASUBST")) ||
					isDifferent(oldClassifICMS, topVO.asString("CLASSIFICMS")) ||
					isDifferent(oldCFOSaida, topVO.asInt("CODCFO_SAIDA")) ||
					isDifferent(oldSaidaFora, topVO.asInt("CODCFO_SAIDA_FORA")) ||
					isDifferent(oldCFOEnt, topVO.asInt("CODCFO_ENTRADA")) ||
					isDifferent(oldCFOEntFora, topVO.asInt("CODCFO_ENTRADA_FORA")) ||
					isDifferent(oldCFOTerc, topVO.asInt("CODCFO_TERC")) ||
					isDifferent(oldCFOCombustLubrif, topVO.asInt("CODCFO_COMBUST_LUBRIF"))) {

					// Forced recalculation is set unless the new type's CALCICMS is 'B'.
					if (!"B".equals(topVO.asString("CALCICMS")))
						impostosHelpper.setForcarRecalculo(true);

					impostosHelpper.recalculoICMS(cabVO, oldCabVO);
				}

				// Unit prices are reset in the first matching case. The cases are dynamic pricing
				// for this header, pricing by operation type when the old or new type has a price
				// table, or else a change in USARPRECOCUSTO.
				try {
					JapeSession.putProperty(SESSIOKEY_IGNORA_NUTAB_NULL, true);

					if (CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO))
						ComercialUtils.renicializaVlrUnit(cabVO);
					else if (MGECoreParameter.getParameterAsBoolean("usa.precificacao.pela.top")) {
						boolean usavaPPT = oldTopVO != null && PrecificadorTopHelper.topTemTabelaDePreco(oldTopVO.asBigDecimal("CODTIPOPER"));
						if (usavaPPT || PrecificadorTopHelper.topTemTabelaDePreco(topVO.asBigDecimal("CODTIPOPER")))
							ComercialUtils.renicializaVlrUnit(cabVO);
					} else if (isDifferent(oldUsarPrecoCusto, topVO.asString("USARPRECOCUSTO")))
						ComercialUtils.renicializaVlrUnit(cabVO);
				} finally {
					// Runs even when a price reset throws, so the flag is cleared in every
					// outcome.
					JapeSession.putProperty(SESSIOKEY_IGNORA_NUTAB_NULL, false);
				}
			}

			// The release check runs only on update, after taxes and prices have been adjusted.
			if(!inserindo)
				LiberacaoHelper.verificarLiberacaoEvento44(cabVO);

		} finally {
			// Closed before the session that was opened first.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
