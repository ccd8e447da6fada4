/*
 * Recalculates the taxes and totals of an invoice header when it is updated, working on the
 * header's new value object (cabVO) and its operation type (topVO). beforeUpdate may apply the
 * boleto fee as interest and recalculate ICMS, and it folds withheld monthly and daily taxes into
 * VLRNOTA. It also checks the substitution value and the ICMS base, then runs the ImpostosHelpper
 * calculation chain. afterUpdate adjusts the previously taxed ST values of items under RS decree
 * 54308/2018 and may rerun the PIS/COFINS chain. checarFinanceiro is shared by both methods and
 * reuses the CentralFinanceiro kept on the rule bus under "objeto.CentralFinanceiro" when one is
 * there.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosNotaHelpper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ImpostosConfirmacaoNotaRegra extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		// The whole rule is skipped while the rule bus holds any requested releases, so no tax
		// value changes in that state.
		if (!ctx.getBarramentoRegra().getLiberacoesSolicitadas().isEmpty())
			return;

		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();

		boolean paramImpostosViaProcedure = MGECoreParameter.getParameterAsBoolean("mge.calcular.impostos.via.procedure");
		String paramNunotaSemCalcImp = MGECoreParameter.getParameterAsString("mge.com.nunota.sem.calc.imp");

		// Binds the helper to this header and its entity before any other helper call below,
		// including getTaxaBoleta and getNotaVO.
		impostosHelpper.referenciarNota(cabVO, ctx.getPrePersistEntityState().getEntity());

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		
		// While a fiscal coupon is being approved, everything is skipped, including the tax chain
		// further down.
		if (JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE) && ComercialUtils.ehCupomFiscal(cabVO, topVO)) {
			return;
		}
		
		// "S-A".indexOf treats COMPLEMENTO as a substring, so "S", "A", "-" and "" all skip this
		// block. "N" gives -1 and enters it. A null COMPLEMENTO also skips the block.
		if ((topVO.asString("COMPLEMENTO") != null) && ("S-A".indexOf(topVO.asString("COMPLEMENTO")) < 0)) {
			// Pega o parametro para ver se devera colocar a taxa no total da nota
			boolean paramTaxaBoletaTotalNota = ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota")).booleanValue();
			int paramTopImpressoraFiscal = ((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
			// An empty parameter becomes null here and then falls back to "V". The parameter is a
			// list of movement letters: "VD" matches a TIPMOV of "V" or "D".
			String paramTipMovCalculaTaxaBoleto = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mge.calc.taxa.boleto.tipo.mov"));
			if (paramTipMovCalculaTaxaBoleto == null) {
				paramTipMovCalculaTaxaBoleto = "V";
			}

			if (paramTaxaBoletaTotalNota && paramTipMovCalculaTaxaBoleto.indexOf(cabVO.asString("TIPMOV")) > -1
					&& !cabVO.asBoolean("Parceiro.ComplementoParc.ISENTOTAXAMINBOLETA")
					&& cabVO.asInt("CODTIPOPER") != paramTopImpressoraFiscal) {
				BigDecimal taxaBoleta = impostosHelpper.getTaxaBoleta();
				// The fee is applied only when it equals neither VLRJURO nor VLRJURODIST, which
				// keeps a repeated update from applying it again.
				if (taxaBoleta.doubleValue() != cabVO.asDouble("VLRJURO") && taxaBoleta.doubleValue() != cabVO.asDouble("VLRJURODIST")) {
					DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");
					// A nonzero boleto fee cannot be combined with a negotiation type whose
					// TIPJURO is "O" and TIPTAXA is "U".
					if (taxaBoleta.doubleValue() != 0 && "O".equals(tpvVO.asString("TIPJURO")) && "U".equals(tpvVO.asString("TIPTAXA")))
						throw SKError.registry(TSLevel.ERROR, "CORE_E00343",
								new Exception("Sistema não preparado para Taxa para Boleta (Conta bancária) e Taxa Destacada (Tipo de Negociação)."));

					BigDecimal vlrDesc = cabVO.asBigDecimalOrZero("VLRDESCTOT");

					// Atualiza os juros com a taxa para boleta; havendo desconto no cabeçalho,
					// regrava o desconto e valida a alteração.
					cabVO.setProperty("VLRJURO", taxaBoleta);
					// A nonzero discount is written back and then checked against its prior value
					// through validarAlteracaoVlrDescTot. This check can throw and abort the
					// update.
					if (vlrDesc.doubleValue() != 0) {
						BigDecimal vlrDescTotAnt = cabVO.asBigDecimal("VLRDESCTOT");
						cabVO.setProperty("VLRDESCTOT", vlrDesc);
						ComercialUtils.validarAlteracaoVlrDescTot(cabVO, vlrDescTotAnt);
					}

					// When CALCICMS is "G", ICMS is recalculated once in the block below, so it is
					// skipped here to avoid running it twice.
					if (!"G".equals(topVO.asString("CALCICMS")))
						impostosHelpper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));
				}
			}

			if ("G".equals(topVO.asString("CALCICMS"))) {
				impostosHelpper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));
				// Recalcula informação dos benefícios dos itens
				CACHelper.preencheBeneficioItem(cabVO);
			}

			// A session property can suppress the monthly and daily tax handling for this
			// confirmation.
			boolean confProibirCalcImp = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmacao.proibir.calculo.impostos", Boolean.FALSE);

			if (!confProibirCalcImp) {
				OutrosImpostosNotaHelpper outrosImpostosNota = new OutrosImpostosNotaHelpper();

				double vlrImpostoMensal = outrosImpostosNota.reterImpostoMensalNota(impostosHelpper.getNotaVO());
				double vlrImpostoDiario = outrosImpostosNota.reterImpostoDiarioNota(impostosHelpper.getNotaVO());

				boolean usarTipoImpCalcBaseMensal = (Boolean) MGECoreParameter.getParameter("com.usar.tipo.imposto.para.calculo.com.base.mensal");
				boolean usarTipoImpCalcBaseDiario = (Boolean) MGECoreParameter.getParameter("com.usar.tipo.imposto.para.calculo.com.base.diaria");

				// When either withheld amount is nonzero, each amount is added to or subtracted
				// from VLRNOTA according to its own parameter, and the financial records are then
				// rechecked. Example: VLRNOTA 1000, monthly 10 with its flag off, daily 5 with its
				// flag on gives 1000 - 10 + 5 = 995.
				if (Math.abs(vlrImpostoMensal) > 0 || Math.abs(vlrImpostoDiario) > 0) {
					// Sets a session flag asking for the financial records to be recalculated,
					// before checarFinanceiro runs below.
					JapeSession.putProperty("br.com.meldaria.mgecom.impostomensal.recalcular.financeiro", true);
					if (usarTipoImpCalcBaseMensal) {
						cabVO.setProperty("VLRNOTA", (cabVO.asBigDecimalOrZero("VLRNOTA")).add(BigDecimalUtil.valueOf(vlrImpostoMensal)));
					} else {
						cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(BigDecimalUtil.valueOf(vlrImpostoMensal)));
					}

					if (usarTipoImpCalcBaseDiario) {
						cabVO.setProperty("VLRNOTA", (cabVO.asBigDecimalOrZero("VLRNOTA")).add(BigDecimalUtil.valueOf(vlrImpostoDiario)));
					} else {
						cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(BigDecimalUtil.valueOf(vlrImpostoDiario)));
					}

					// Atualiza o Financeiro Gerado
					checarFinanceiro(cabVO, ctx);
				}

			}

			if (cabVO.asDouble("VLRSUBST") < 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00344", new Exception("Valor da Subst. Tributária Negativo."));
			}

			// Rural contribution (VLRINSS) counts toward the total only when IRFRETIDO is "S".
			double curFunRural = "S".equals(cabVO.asString("IRFRETIDO")) ? cabVO.asDouble("VLRINSS") : 0.0;

			if (ComercialUtils.ehCompra(topVO.asString("TIPMOV"))) {
				boolean aceitaVlrNotaMenorICMS = ((Boolean) MGECoreParameter.getParameter("com.aceita.vlrnota.menor.icms")).booleanValue();
				// Example: VLRNOTA 900, IRFRETIDO "S" with VLRINSS 20 and BASEICMS 950 gives 920 <
				// 950, which is rejected unless the parameter allows it.
				if (!aceitaVlrNotaMenorICMS && (cabVO.asDouble("VLRNOTA") + curFunRural) < cabVO.asDouble("BASEICMS")) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E00345", new Exception("Base do ICMS MAIOR que o TOTAL da nota."));
				}
			}

		}
		
		// This chain runs whether or not the COMPLEMENTO block ran, unless taxes are calculated by
		// procedure.
		if (!paramImpostosViaProcedure) {
			// Only the note whose NUNOTA equals the parameter keeps its proportional tax data.
			// Example: with the parameter "123" and NUNOTA 123 the removal is skipped, but the
			// calculations below still run.
			boolean nunotaComCalcImp = StringUtils.isEmpty(paramNunotaSemCalcImp) || 
					BigDecimalUtil.getValueOrZero(cabVO.asBigDecimal("NUNOTA")).compareTo(new BigDecimal(paramNunotaSemCalcImp)) != 0;
			
			if (nunotaComCalcImp)
				impostosHelpper.removerDadosImpostosProporcional(cabVO.asBigDecimal("NUNOTA"));
			impostosHelpper.calcularPIS();
			impostosHelpper.calcularCOFINS();
			impostosHelpper.calcularCSSL();

			impostosHelpper.calcularImpostosProporcional();
			impostosHelpper.calculaDifAliqICMSTotal(cabVO);
			impostosHelpper.calcularTotalFCPInterno();
			// Throws when an item's value cannot absorb its discount and repasse, which stops the
			// remaining calculations.
			validarValorProdutosComRepasse(cabVO, topVO);
			impostosHelpper.validaIgualdadeBasesPisCofins();
			impostosHelpper.calcularIcmsEfetivo();
			impostosHelpper.calcularICMSAntecipado(cabVO.asBigDecimal("NUNOTA"));
			impostosHelpper.calcularFETHAB(cabVO.asBigDecimal("NUNOTA"));
			impostosHelpper.calcularImpostosFustEFunttel();
		}

	}

	/**
	 * Finance must be redone only when a DIFAL, FCP or extra-ST total changed and some formula of
	 * the note's title types or negotiation type mentions one of those fields.
	 */
	private boolean precisaRefazerFinanceiro(DynamicVO cabVO, DynamicVO cabVOOld) throws Exception {
		boolean refazerFinanceiro = false;

		// Impostos diferencial de alíqutota e DIFAL
		refazerFinanceiro = refazerFinanceiro || checarCampoAlterado(cabVO, cabVOOld, "VLRICMSDIFALREM");
		refazerFinanceiro = refazerFinanceiro || checarCampoAlterado(cabVO, cabVOOld, "VLRICMSDIFALDEST");
		refazerFinanceiro = refazerFinanceiro || checarCampoAlterado(cabVO, cabVOOld, "VLRICMSFCP");
		refazerFinanceiro = refazerFinanceiro || checarCampoAlterado(cabVO, cabVOOld, "VLRSTEXTRANOTATOT");

		if (refazerFinanceiro) {
			// Há impostos alterados; verifica se os tipos de títulos são afetados por
			// algum.

			// Lista os códigos dos tipos de títulos distintos
			Set<BigDecimal> codTipTitList = new LinkedHashSet<>();
			Collection<DynamicVO> finVOList = cabVO.asCollection("Financeiro");
			for (DynamicVO finVO : finVOList)
				codTipTitList.add(finVO.asBigDecimal("CODTIPTIT"));

			// A note without financial records has no title type to affect, so nothing needs
			// redoing.
			if (codTipTitList.isEmpty())
				return false;

			// verifica se os tipos de títulos são afetados.
			Object[] impFields = new Object[] { new String("%VLRICMSDIFALREM%"), new String("%VLRICMSDIFALDEST%"), new String("%VLRICMSFCP%"),
					new String("%VLRSTEXTRANOTATOT%") };

			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append(" ( FORMULA LIKE ? OR FORMULA LIKE ? OR FORMULA LIKE ? OR FORMULA LIKE ? ) ");
			whereBuilder.append(" AND " + SQLUtils.buildINClauseByValues("CODTIPTIT", codTipTitList));

			// Counts TGFFPI formulas, for the collected title types, that mention any of the four
			// fields.
			BigDecimal countTGFFPI = NativeSql.getBigDecimal("COUNT(1)", "TGFFPI", whereBuilder.toString(), impFields);

			BigDecimal codTipVenda = cabVO.asBigDecimal("CODTIPVENDA");
			BigDecimal countTGFPPG = BigDecimal.ZERO;
			// TGFPPG is consulted only for a nonzero CODTIPVENDA, so a zero or null negotiation
			// type leaves its count at zero.
			if (!BigDecimalUtil.isNullOrZero(codTipVenda)) {
				whereBuilder = new StringBuilder();
				whereBuilder.append(" ( FORMULA LIKE ? OR FORMULA LIKE ? OR FORMULA LIKE ? OR FORMULA LIKE ? ) ");
				whereBuilder.append(" AND " + SQLUtils.buildINClauseByValues("CODTIPVENDA", codTipVenda.toString()));
				countTGFPPG = NativeSql.getBigDecimal("COUNT(1)", "TGFPPG", whereBuilder.toString(), impFields);
			}

			// A nonzero count in either table means the financial records depend on a changed
			// value.
			refazerFinanceiro = !BigDecimalUtil.isNullOrZero(countTGFFPI) || !BigDecimalUtil.isNullOrZero(countTGFPPG);
		}

		return refazerFinanceiro;
	}

	/**
	 * Null is read as zero and compareTo ignores scale, so null versus 0 and 1.0 versus 1.00 both
	 * count as unchanged.
	 */
	private boolean checarCampoAlterado(DynamicVO newVO, DynamicVO oldVO, String nomeCampo) throws Exception {
		return (oldVO.asBigDecimalOrZero(nomeCampo).compareTo(newVO.asBigDecimalOrZero(nomeCampo)) != 0);
	}

	@SuppressWarnings("deprecation")
	private void checarFinanceiro(DynamicVO cabVO, ContextoRegra ctx) throws Exception {
		CentralFinanceiro centralFinanceiro = null;
		// With no CentralFinanceiro on the bus, a new one is initialized from the new and old
		// header values and the GNRE flag stays untouched. A bus instance takes the flag from the
		// transient RECALCULAR_FINANCEIRO property.
		if (ctx.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro") == null) {
			centralFinanceiro = new CentralFinanceiro();
			centralFinanceiro.inicializaNota(cabVO, ctx.getPrePersistEntityState().getOldVO());
		} else {
			centralFinanceiro = (CentralFinanceiro) ctx.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro");
			centralFinanceiro.recalcularFinanceiroGnre = cabVO.containsProperty("RECALCULAR_FINANCEIRO")
					&& cabVO.asBoolean("RECALCULAR_FINANCEIRO");
		}

		try {
			centralFinanceiro.checarFinanceiro();
		} finally {
			// The flag is reset even when checarFinanceiro throws, so the shared bus instance does
			// not carry a forced GNRE recalculation into later calls.
			centralFinanceiro.recalcularFinanceiroGnre = false; // JAMAIS remover!
		}
	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

		boolean notaImportada = false;
		String classifICms = ImpostosHelpper.getClassifICMSEmp(cabVO.<BigDecimal>asBigDecimal("CODEMP"), cabVO.<DynamicVO>asDymamicVO("TipoOperacao"), cabVO.<DynamicVO>asDymamicVO("Parceiro"));

		boolean hasIteCstTribAnteriormente = false;

		// A third-party NFe counts as imported when TGFIXN holds a row with its NUMNOTA. The query
		// returns 1 or null, and null is read as zero.
		if (NFeUtils.ehNFeDeTerceiro(cabVO)) {
			notaImportada = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("1", "TGFIXN", "NUMNOTA = " + cabVO.asBigDecimal("NUMNOTA").toString())).intValue() > 0;
		}

		if (!notaImportada && ImpostosHelpper.isCalcularDecreto54308_2018(cabVO.<DynamicVO>asDymamicVO("Empresa"), classifICms)) {

			// Selects items with CST 60 (CODTRIB 60) that have a positive BASESUBSTITANT.
			Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
					"this.NUNOTA = ? AND nullValue(this.BASESUBSTITANT, 0) > 0 AND this.CODTRIB = 60", new Object[] { cabVO.<BigDecimal>asBigDecimal("NUNOTA") }));
			if (!itens.isEmpty()) {
				hasIteCstTribAnteriormente = true;
				// Tem produto com CST Tributada Anteriormente.
				BigDecimal aliqInterna = BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("aliquota.interna.decreto.54308.2018.rs"));
				Boolean consideraAliqInterna0RS = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.modelcore.considera.aliq.0.RS");

				// The zero-rate and positive-rate branches exclude each other. A negative rate
				// runs neither branch, and the items are left as they are.
				if (aliqInterna.doubleValue() == 0.0 && consideraAliqInterna0RS) {
					Iterator<?> iterator = itens.iterator();
					while (iterator.hasNext()) {
						PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
						DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
						impostosHelpper.processaIcmsStAntRs(itemVO, cabVO, itemEntity);
					}
				}

				// Altera o VLRSUBSTANT com a alíquota interna do RS
				if (aliqInterna.doubleValue() > 0.0) {
					Iterator<?> iterator = itens.iterator();
					while (iterator.hasNext()) {
						PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
						DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
						// Example: BASESUBSTITANT 200 with a rate of 17 gives 200 * 17 / 100 =
						// 34.00 in VLRSUBSTANT, and 17 in ALIQSTFCPSTANT.
						BigDecimal vlrIcmsAnt = itemVO.<BigDecimal>asBigDecimal("BASESUBSTITANT").multiply(aliqInterna).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
						itemVO.setProperty("VLRSUBSTANT", BigDecimalUtil.getRounded(vlrIcmsAnt, 2));
						itemVO.setProperty("ALIQSTFCPSTANT", aliqInterna);

						// Writing the value object back to the entity is what stores the changed
						// item fields.
						itemEntity.setValueObject((EntityVO) itemVO);
					}
				}
			}
		}

		// The flag is passed on so the method below can skip counting the same items again.
		recalcularImpostosSeConfiguradoReducaoSTBCPisCofins(ctx, hasIteCstTribAnteriormente);

		// Confere se precisa refazer financeiro
		DynamicVO cabVOOld = ctx.getPrePersistEntityState().getOldVO();
		if (precisaRefazerFinanceiro(cabVO, cabVOOld)) {
			// Transient properties must be accepted before RECALCULAR_FINANCEIRO can be set, and
			// checarFinanceiro reads that property when it reuses the bus instance.
			cabVO.setAceptTransientProperties(true);
			cabVO.setProperty("RECALCULAR_FINANCEIRO", "S");
			checarFinanceiro(cabVO, ctx);
		}
	}

	/**
	 * Rejects the note when any item's total minus its discount and its ICMS repasse reduction
	 * (TGFDIN rows with CODIMP 1) is zero or less. Example: VLRTOT 100, VLRDESC 30 and repasse 70
	 * leave 0, so the item is listed. Complement ("S"), adjustment ("A") and CT-e complement ("C")
	 * notes are exempt, and so are notes with no positive VLRREPREDTOT.
	 */
	private void validarValorProdutosComRepasse(DynamicVO cabVO, DynamicVO topVO) throws Exception, SQLException {
		boolean ehNotaComplemento = "S".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));
		boolean ehNotaAjuste = "A".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));

		boolean ehCteComplemento = "C".equals(cabVO.asString("TipoOperacao.TIPOCTE"));

		if (!ehNotaComplemento && !ehNotaAjuste && !ehCteComplemento && (cabVO.asDouble("VLRREPREDTOT") > 0)) {
			JdbcWrapper jdbc = null;
			NativeSql queIteValorNeg = null;
			ResultSet rs = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				queIteValorNeg = new NativeSql(jdbc);

				queIteValorNeg.appendSql(" SELECT ITE.SEQUENCIA ");
				queIteValorNeg.appendSql(" , ITE.CODPROD ");
				queIteValorNeg.appendSql(" FROM TGFITE ITE ");
				queIteValorNeg.appendSql(" WHERE ITE.NUNOTA = :NUNOTA ");
				queIteValorNeg.appendSql(" AND ITE.SEQUENCIA > 0 ");
				queIteValorNeg.appendSql(" AND VLRTOT - VLRDESC - ");

				// Items whose own VLRREPRED is null or zero subtract nothing, so the TGFDIN
				// subquery runs only for items that carry a repasse.
				queIteValorNeg.appendSql("     (CASE WHEN nullValue(ITE.VLRREPRED,0) = 0 THEN 0 ");
				queIteValorNeg.appendSql("           ELSE (SELECT ROUND(SUM(nullValue(DIN.VLRREPRED,0)),2) ");
				queIteValorNeg.appendSql("                 FROM TGFDIN DIN ");
				queIteValorNeg.appendSql("                 WHERE DIN.NUNOTA = :NUNOTA ");
				queIteValorNeg.appendSql("                 AND DIN.SEQUENCIA = ITE.SEQUENCIA ");
				queIteValorNeg.appendSql("                 AND DIN.CODIMP = 1) END) <= 0 ");
				// Appends the kit-printing filter on alias ITE, which limits the items checked.
				queIteValorNeg.appendSql(ComercialUtils.getFiltroTipoImpressaoKit(cabVO, topVO, "ITE"));

				queIteValorNeg.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

				rs = queIteValorNeg.executeQuery();
				StringBuffer produtos = new StringBuffer();

				boolean produtosComValorInsuficiente = false;

				// Collects every offending product code, separated by commas, so the error names
				// them all at once.
				while (rs.next()) {
					produtos.append(produtos.length() > 0 ? ", " : "");
					produtos.append(rs.getBigDecimal("CODPROD"));

					produtosComValorInsuficiente = true;
				}

				if (produtosComValorInsuficiente) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E00346", new Exception("Há um ou mais produtos cujo valor não é suficiente para subtrair os valores de desconto e de repasse de redução: " + produtos));
				}
			} finally {
				// Resources are released in reverse order of acquisition, even when the query or
				// the error throws.
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(queIteValorNeg);
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}
	
	/**
	 * Reruns the PIS/COFINS part of the tax chain for sales notes configured to deduct purchase ST
	 * from the PIS/COFINS base and that have CST 60 items with a previous ST base. ICMS
	 * antecipado, FETHAB and FUST/FUNTTEL are not rerun here.
	 */
	private void recalcularImpostosSeConfiguradoReducaoSTBCPisCofins(ContextoRegra ctx, boolean hasIteCstTribAnteriormente) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		
		CabecalhoNotaVO cabecalhoNotaVO = cabVO.wrapInterface(CabecalhoNotaVO.class);
		// A header that does not wrap into CabecalhoNotaVO, or that lacks this configuration,
		// leaves everything untouched.
		if (cabecalhoNotaVO != null && ComercialUtils.isNFeDeduzSTCompraBCPisCofinsVenda(cabecalhoNotaVO)) {
			if (!hasIteCstTribAnteriormente) {
				BigDecimal qtdIteComBaseAndCSTTributadoAnterior = NativeSql.getBigDecimal("COUNT(1)", "TGFITE", "NUNOTA = ? AND nullValue(BASESUBSTITANT, 0) > 0 AND CODTRIB = 60", new Object[] { cabVO.asBigDecimal("NUNOTA") });
				hasIteCstTribAnteriormente = BigDecimalUtil.getValueOrZero(qtdIteComBaseAndCSTTributadoAnterior).intValue() > 0;
			}
			
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			// Only a movement equal to the Venda enum value, with at least one qualifying item,
			// triggers the recalculation.
			if (ComercialUtils.TipoMovimentoEnum.Venda.getValue().equals(topVO.asString("TIPMOV")) && hasIteCstTribAnteriormente) {
				ImpostosHelpper impostosHelpper = new ImpostosHelpper();
				
				boolean paramImpostosViaProcedure = MGECoreParameter.getParameterAsBoolean("mge.calcular.impostos.via.procedure");
				String paramNunotaSemCalcImp = MGECoreParameter.getParameterAsString("mge.com.nunota.sem.calc.imp");

				impostosHelpper.referenciarNota(cabVO, ctx.getPrePersistEntityState().getEntity());

				if (!paramImpostosViaProcedure) {
					boolean nunotaComCalcImp = StringUtils.isEmpty(paramNunotaSemCalcImp) || 
							BigDecimalUtil.getValueOrZero(cabVO.asBigDecimal("NUNOTA")).compareTo(new BigDecimal(paramNunotaSemCalcImp)) != 0;
					
					if (nunotaComCalcImp)
						impostosHelpper.removerDadosImpostosProporcional(cabVO.asBigDecimal("NUNOTA"));
					
					impostosHelpper.calcularPIS();
					impostosHelpper.calcularCOFINS();
					impostosHelpper.calcularCSSL();

					impostosHelpper.calcularImpostosProporcional();
					impostosHelpper.calculaDifAliqICMSTotal(cabVO);
					impostosHelpper.calcularTotalFCPInterno();
					validarValorProdutosComRepasse(cabVO, topVO);
					impostosHelpper.validaIgualdadeBasesPisCofins();
					impostosHelpper.calcularIcmsEfetivo();
				}
			}
		}
	}

}

// vim: sts=8:ts=8:gts=8:noexpandtab:wrap:
