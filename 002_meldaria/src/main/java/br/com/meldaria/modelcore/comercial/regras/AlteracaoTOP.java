/*
 * Validates and adjusts a note header before a save that sets or changes its operation type
 * (CODTIPOPER). After every insert or update, whatever changed, it recalculates PIS/COFINS
 * desoneration and item benefits. validarAlteracoes compares the new operation type record with
 * the old one and rejects changes that conflict with items already on the note. It then reruns
 * stock validation, CFO and ICMS recalculation and unit price resets only when the relevant flags
 * differ. It opens its own session and JDBC wrapper and closes both in a finally block, so they
 * are released even when a check throws.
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
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class AlteracaoTOP extends RegraAdapter{
	
	/**
	 * Session flag that is set to true only while unit prices are reset in validarAlteracoes, and
	 * set back to false in a finally block.
	 */
	public static String SESSIOKEY_IGNORA_NUTAB_NULL = "barramento.top.ignora.nutab.nula";
	
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		// Checks run only when CODTIPOPER is among the modified fields; passing true skips every
		// check that needs existing items or old operation type values.
		if ( ctx.getPrePersistEntityState().getModifingFields().containsKey("CODTIPOPER")) {
			validarAlteracoes(ctx, true);
		}
	}
	
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		if ( ctx.getPrePersistEntityState().getModifingFields().containsKey("CODTIPOPER")) {
			validarAlteracoes(ctx, false);
		}
	}
	
	
	/**
	 * Runs on every insert and update, not only when CODTIPOPER changed.
	 */
	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		calcularPisCofinsDeson(ctx);
		atualizarBeneficios(ctx);
	}
	
	
	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		calcularPisCofinsDeson(ctx);
		atualizarBeneficios(ctx);
	}
	
	
	/**
	 * The helper is first bound to the header and its entity, and only then computes PIS/COFINS
	 * desoneration for that header.
	 */
	private void calcularPisCofinsDeson(ContextoRegra ctx) throws Exception {
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		impostosHelpper.referenciarNota(cabVO, ctx.getPrePersistEntityState().getEntity());
		impostosHelpper.calcularPisCofinsDeson(cabVO, false, true);
	}
	
	private void atualizarBeneficios(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		CACHelper.preencheBeneficioItem(cabVO);
	}
	
	
	/**
	 * Null-safe inequality: two nulls count as equal, exactly one null counts as different,
	 * otherwise equals decides; e.g. (null, "S") gives true and (null, null) gives false.
	 */
	private boolean isDifferent(Object o1, Object o2) {
		if(o1 == null) {
			if(o2 == null) return false;
		} else if(o2 != null) return !o1.equals(o2);
		return true;
	}
	
	private void validarAlteracoes(ContextoRegra ctx, boolean inserindo) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;		
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			
			// The logged-in user is used only for the restriction exception check on updates of
			// notes with items.
			BigDecimal codUsuLogado = ctx.getBarramentoRegra().getAuthInfo().getUserID();			
			
			DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
			DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
			
			/* Validar cupom fiscal */
			if("S".equals(topVO.asBoolean("CUPOMFISCAL")))
				CACHelper.validarTopCupomFiscal(topVO);
			
			// With no old header, oldTopVO stays null and every old* value below stays null, so
			// isDifferent reports any non-null new value as a change.
			DynamicVO oldCabVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();
			DynamicVO oldTopVO = null;
			if(oldCabVO != null) {
				oldTopVO = oldCabVO.asDymamicVO("TipoOperacao");
			}
			
			// A note whose status is not L takes its PENDENTE flag from the new operation type.
			if(!"L".equals(cabVO.asString("STATUSNOTA")))
				cabVO.setProperty("PENDENTE", topVO.getProperty("PENDENTE"));
			
			
			// Items are loaded once; whether the list is empty gates several of the checks below.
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
			String oldAtualEstTerc = null;
			String oldTipAtualFin = null;
			String oldAtualBem = null;
			String oldProdRep = null;
			String oldAtualEst = null;
			String oldAdiarAtualEst = null;
			BigDecimal oldAtualEstMp = null;
			String oldUsarPrecoCusto = null;
			if(oldTopVO != null) {
				oldTemIRF = oldTopVO.asString("TEMIRF");
				oldCalcICMS = oldTopVO.asString("CALCICMS");
				oldTipAtualFin = oldTopVO.asString("TIPATUALFIN");
				oldAtualBem = oldTopVO.asString("ATUALBEM");	
				oldProdRep = oldTopVO.asString("PRODREP");
				oldAtualEst = oldTopVO.asString("ATUALEST");
				oldAdiarAtualEst = oldTopVO.asString("ADIARATUALEST");
				oldAtualEstMp = oldTopVO.asBigDecimal("ATUALESTMP");
				oldAtualEstTerc = oldTopVO.asString("ATUALESTTERC");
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
			// ATUALFIN 0 forces tipAtualFin to "N", so the provisioning check below cannot fire
			// for such an operation type.
			final int atualFin = topVO.asInt("ATUALFIN");
			if(atualFin == 0) {
				tipAtualFin = "N";
			} else {
				tipAtualFin = topVO.asString("TIPATUALFIN");
			}
			
			// On an update of a note with items, switching to a type with TIPATUALFIN P is
			// rejected if any item in TGFITE has PENDENTE 'N'; the query only needs one row to
			// exist.
			if ("P".equals(tipAtualFin) && !(tipAtualFin.equals(oldTipAtualFin)) && !inserindo && !itensNota.isEmpty() ) {
				
				nativeSql.cleanParameters();
				nativeSql.addParameter(cabVO.asBigDecimal("NUNOTA"));
				
				ResultSet rs = nativeSql.executeQuery("SELECT 1 FROM TGFITE WHERE NUNOTA = ? AND PENDENTE = 'N'");
				
				if(rs.next()) { 
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01487", new IllegalStateException("A TOP selecionada não pode passar de uma TOP que provisione Financeiro, tendo itens não Pendentes."));
				}
			}
			
			// USARPRECOCUSTO Q is rejected for every header whose TIPMOV is not Z.
			if(topVO != null && cabVO != null && !"Z".equals(cabVO.asString("TIPMOV")) && "Q".equals(topVO.asString("USARPRECOCUSTO")))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01488", new Exception("TOP com 'Valor Líquido da origem' não pode ser lançada aqui."));
			
			// codTipOperAux stays zero unless the header TIPMOV is P or V; then it is read from a
			// parameter, and a missing parameter also gives zero.
			BigDecimal codTipOperAux = BigDecimal.ZERO;
			if("P".equals(cabVO.asString("TIPMOV"))) {
				codTipOperAux = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.transf.ped.venda"));
			} else if("V".equals(cabVO.asString("TIPMOV"))){
				codTipOperAux = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.transf.venda.ped"));
			}
			
			// A header with TIPMOV Z accepts an operation type whose TIPMOV appears in the listed
			// string; in every other case, a header TIPMOV that differs from the operation type's
			// TIPMOV raises CORE_E01489.
			if ( "Z".equals(cabVO.asString("TIPMOV")) && topVO.getProperty("TIPMOV")!= null && "V-P-D-C-O-F-3".indexOf(topVO.asString("TIPMOV")) != -1 ) {
				//ignora a validacao
			} else if( (isDifferent(cabVO.asString("TIPMOV"), topVO.asString("TIPMOV")) && cabVO.asInt("CODTIPOPER") != codTipOperAux.intValue())
					|| isDifferent(cabVO.asString("TIPMOV"), topVO.asString("TIPMOV")) && cabVO.asInt("CODTIPOPER") == codTipOperAux.intValue() ) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01489", new IllegalArgumentException("Tipo de Movimento inválido nesta opção."));
			}
			
			
			// On updates of notes with items, ATUALBEM and PRODREP must match the old operation
			// type, and the user restriction and each item's product, group and origin location
			// are validated against the new type.
			if(!inserindo && !itensNota.isEmpty()) {

				if(isDifferent(topVO.asString("ATUALBEM"), oldAtualBem))
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01490", new IllegalStateException("A TOP só pode ser alterada para outra TOP do mesmo tipo de atualização de BEM."));
				
				if(isDifferent(topVO.asString("PRODREP"), oldProdRep))
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01491", new IllegalStateException("A TOP só pode ser alterada para outra TOP que aceite Produto Repetido."));
				
				RestricaoTopUtil.validarRestricaoExcecao(cabVO, codUsuLogado);
				for(DynamicVO itemNotaVO: itensNota) {
					DynamicVO prodVO = itemNotaVO.asDymamicVO("Produto");
					
					RestricaoTopUtil.validarProduto(cabVO.asBigDecimal("CODTIPOPER"), itemNotaVO.asBigDecimal("CODPROD"), prodVO.asBigDecimal("CODGRUPOPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"));
				}
			}
			
			// Stock is revalidated only when the new type does not defer stock updates or the note
			// status is L.
			if ("N".equals(topVO.asString("ADIARATUALEST")) || "L".equals(cabVO.asString("STATUSNOTA"))) {
				boolean atualServ = ((Boolean) MGECoreParameter.getParameter("com.atualiza.estoque.servico")).booleanValue();
				
				// verifica se houver alterações necessárias relacionadas ao novo status lote
				boolean alterouStatusLote = false;
				String newStatusLote = null;
				// Lot status is compared only on update, and newStatusLote is filled only when it
				// changed.
				if(!inserindo) {					
					alterouStatusLote = EstoqueHelpper.isDifferentStatusLote(oldTopVO.asString("STATUSBAIXAEST"), topVO.asString("STATUSBAIXAEST"));
					newStatusLote = alterouStatusLote ? EstoqueHelpper.getStatusLote(topVO.asString("STATUSBAIXAEST")) : null;
				}
				
				// Regular stock is validated when ATUALEST changes, the lot status changes, or
				// ADIARATUALEST changes while ATUALEST is B.
				if (isDifferent(topVO.asString("ATUALEST"), oldAtualEst) || alterouStatusLote || (isDifferent(topVO.asString("ADIARATUALEST"), oldAdiarAtualEst) && "B".equals(topVO.asString("ATUALEST"))) )
					ComercialUtils.validarEstoque(cabVO.asBigDecimal("NUNOTA"), atualServ, false , newStatusLote, topVO, ctx);

				
				// The second validation differs only in its third argument (true) and is driven by
				// ATUALESTMP instead of ATUALEST.
				if (isDifferent(topVO.asBigDecimal("ATUALESTMP"), oldAtualEstMp)
						|| alterouStatusLote
						|| (isDifferent(topVO.asString("ADIARATUALEST"), oldAdiarAtualEst) && topVO.asInt("ATUALESTMP") == -1))
					ComercialUtils.validarEstoque(cabVO.asBigDecimal("NUNOTA"), atualServ, true , newStatusLote, topVO, ctx);

				// On update, a change of ATUALESTTERC calls atualizarAtualEst for the note with
				// the new operation type.
				if (!inserindo && isDifferent(topVO.asString("ATUALESTTERC"), oldAtualEstTerc))
					EstoqueHelpper.atualizarAtualEst(cabVO.asBigDecimal("NUNOTA"), topVO);
			}
			
			
			if(!inserindo) {
				// The invoiced-item check needs an old operation type and the parameter enabled,
				// and it is skipped when ItemFaturadoHelper allows partial changes of invoiced
				// items.
				if ((oldTopVO != null) && (MGECoreParameter.getParameterAsBoolean("mge.valida.alteracao.top.pedidos.faturados"))
						&& !(ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA")))) {
					BigDecimal qtdFaturadaItens = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(QTDENTREGUE)",
							"TGFITE", "NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
					// If any quantity is delivered, e.g. a sum of 3, the change is blocked unless
					// the parameter allows changes without financials and the old type had
					// ATUALFIN 0.
					if (qtdFaturadaItens.doubleValue() > 0.0D) {
						boolean paramPodeAlterarSemFin = ((Boolean) MGECoreParameter.getParameter("com.altera.fat.sem.financeiro"))
								.booleanValue();
						if ((!(paramPodeAlterarSemFin)) || (((oldTopVO != null) && (oldTopVO.asInt("ATUALFIN") != 0)))) {
									
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03231", new IllegalStateException("Este produto j foi faturado, veja \"Qtde Entregue\". No pode ser alterado."));
						}
					}
				}

				// On every update, the header is loaded into the helper and the note's CFOs are
				// updated, whatever changed.
				impostosHelpper.carregarNota(cabVO);
		    	impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
		    	
		    	// By operator precedence, the non-empty items guard covers only CALCICMS and
		    	// TEMIRF; a change in any of the other flags or CFO codes triggers recalculation
		    	// even when the note has no items.
		    	if( !itensNota.isEmpty() && (isDifferent(topVO.asString("CALCICMS"), oldCalcICMS) || isDifferent(topVO.asString("TEMIRF"), oldTemIRF))
		    		|| isDifferent(oldTemICMS,topVO.asString("TEMICMS")) 
		    		|| isDifferent(oldTemIPI,topVO.asString("TEMIPI"))
		    		|| isDifferent(oldSomaSust,topVO.asString("SOMASUBST"))
		    		|| isDifferent(oldClassifICMS,topVO.asString("CLASSIFICMS"))
		    		|| isDifferent(oldCFOSaida,topVO.asInt("CODCFO_SAIDA"))
		    		|| isDifferent(oldSaidaFora,topVO.asInt("CODCFO_SAIDA_FORA"))
		    		|| isDifferent(oldCFOEnt,topVO.asInt("CODCFO_ENTRADA"))
		    		|| isDifferent(oldCFOEntFora,topVO.asInt("CODCFO_ENTRADA_FORA"))
		    		|| isDifferent(oldCFOTerc,topVO.asInt("CODCFO_TERC"))
		    		|| isDifferent(oldCFOCombustLubrif,topVO.asInt("CODCFO_COMBUST_LUBRIF"))) {
		    		// força o recálculo somente se o campo Recalcula ICMS da TOP for diferente de "B".
		    		if(!"B".equals(topVO.asString("CALCICMS"))) 
		    			impostosHelpper.setForcarRecalculo(true);
		    			
		    		// The old header is passed as well, so the recalculation can refer to the
		    		// previous values.
		    		impostosHelpper.recalculoICMS(cabVO, oldCabVO);
		    	}
		    	
				
		    	// The finally block clears the flag even when a price reset throws.
		    	try {
					JapeSession.putProperty(SESSIOKEY_IGNORA_NUTAB_NULL, true);
			    	String paramListaCamposAfetamPreco = MGECoreParameter.getParameterAsString("mgecom.lista.campos.afetam.preco.dinamico");
			    	// Only one branch runs: dynamic pricing when the parameter list contains
			    	// CODTIPOPER (a substring match, e.g. "CODTIPOPER,CODPARC"); otherwise
			    	// TOP-based pricing when either the old or the new type has a price table;
			    	// otherwise a change of USARPRECOCUSTO.
			    	if (CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO)
							&& StringUtils.getEmptyAsNull(paramListaCamposAfetamPreco) != null
							&& paramListaCamposAfetamPreco.contains("CODTIPOPER")) {
			    		ComercialUtils.renicializaVlrUnit(cabVO);
			    		
					} else if (MGECoreParameter.getParameterAsBoolean("usa.precificacao.pela.top")) {
						boolean usavaPPT = oldTopVO != null 
											&& PrecificadorTopHelper.topTemTabelaDePreco(oldTopVO.asBigDecimal("CODTIPOPER"));
						if (usavaPPT ||  PrecificadorTopHelper.topTemTabelaDePreco(topVO.asBigDecimal("CODTIPOPER"))) {
							ComercialUtils.renicializaVlrUnit(cabVO);
						}
					} else if(isDifferent(oldUsarPrecoCusto, topVO.asString("USARPRECOCUSTO"))){
						ComercialUtils.renicializaVlrUnit(cabVO);
					}
				} finally {
					JapeSession.putProperty(SESSIOKEY_IGNORA_NUTAB_NULL, false);
				}
		    	
			}
			
			if(!inserindo) {
				// The release check for event 44 runs on every update, whatever was changed.
				LiberacaoHelper.verificarLiberacaoEvento44(cabVO);
			}
			
			if(!inserindo) {
				// Collects the distinct operation types of the origin notes linked in TGFVAR,
				// excluding rows where a note is linked to itself, and validates each one against
				// the new operation type.
				Collection<BigDecimal> codTopsOrig = new ArrayList<BigDecimal>();
				
				NativeSql queTopsOrig = new NativeSql(jdbc);
				queTopsOrig.appendSql("SELECT DISTINCT CODTIPOPER FROM TGFCAB WHERE NUNOTA IN (SELECT NUNOTAORIG FROM TGFVAR WHERE NUNOTA = :NUNOTA AND NUNOTAORIG <> NUNOTA)");
				queTopsOrig.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				ResultSet rsetTopOrig = queTopsOrig.executeQuery();
				
				while(rsetTopOrig.next()) {
					codTopsOrig.add(rsetTopOrig.getBigDecimal("CODTIPOPER"));
				}
				
				if(!codTopsOrig.isEmpty()) {
					for(BigDecimal codTopOrig: codTopsOrig) {
						RestricaoTopUtil.validarRestricaoExcecaoTOPDestino(codTopOrig, cabVO.asBigDecimal("CODTIPOPER"));
					}
				}
			}
		} finally {
			// The JDBC wrapper is closed before the session, and both run even when a validation
			// throws.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	
	
}
