package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class CentralFinanceiro {
	private DynamicVO cabVO;
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade;
	private Map<BigDecimal, BigDecimal> cacheValorFormulaPorNUFIN = new HashMap<>();
	private BigDecimal paramContaInfoFat = null;
	/**
	 * One instance is shared by all installments of a call, and its fields are overwritten on each
	 * pass.
	 */
	private static class VencimentoAPrazoParam {
		Timestamp dtBaseVct;
		Timestamp dtNeg;
		int desdobramento;
		Timestamp dataInicialCalcPrazo;
		Timestamp dataInicialCalcPrazoAjustado;
		int diaFixo;
		int mesAnterior;
		int ano;
		BigDecimal codParc;
		boolean vctNegoc;
		DynamicVO finVO;
		DynamicVO parcVO;
		DynamicVO ppgVO;
		Timestamp ultimaDataVencimentoCalculada;
		int ultimoPrazoUtilizado;
		/**
		 * -99 marks that no installment has been recorded yet. It differs from -1, which means no
		 * BASEPRAZO.
		 */
		int ultimaBasePrazoUtilizada = -99;
	}

		
			/**
			 * Creates one Financeiro title per applicable installment of the header's sale type.
			 * Installments resolving to company or partner -1, or with a formula valued zero, are
			 * skipped.
			 */
			private void gerarFinanceiroAPrazo(Timestamp dtBaseVct, Timestamp dtNeg, int recDesp, String provisao, BigDecimal codUsuLogado) throws Exception {

				Timestamp dataDoc = ComercialUtils.dataBaseVencimento(cabVO);
				DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);
				GregorianCalendar cal = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);
				if (cal != null) {
					NavegadorLinearVencimento.registry(cal, baseVO.asInt("DIABASEVENCIMENTO"));
				}

				VencimentoAPrazoParam param = new VencimentoAPrazoParam();

				param.dtBaseVct = dtBaseVct;

			
				ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
				ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroAPrazo.dtBaseVct1: " + dtBaseVct);

				param.dtNeg = dtNeg;
				// Exact millisecond comparison, so the same day with different times counts as not
				// equal.
				param.vctNegoc = (param.dtNeg.getTime() == param.dtBaseVct.getTime());

				param.parcVO = cabVO.asDymamicVO("Parceiro");
				
				// Installments with their own BASEPRAZO recompute from this unadjusted date. The
				// others reuse the adjusted date kept below.
				param.dataInicialCalcPrazo = param.dtBaseVct; //Salva data inicial informada para buscar parâmetros [IMPORTANTE]
				param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, param.parcVO, param.dataInicialCalcPrazo); //Altera a data inicial informada conforme parâmetros
				param.dataInicialCalcPrazoAjustado = param.dtBaseVct; //Salva data ajustada para uso quando não houver base prazo na PPG

				ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
				ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroAPrazo.dtBaseVct2: " + dtBaseVct);

				param.mesAnterior = -1;
				param.diaFixo = 0;
				param.ano = 0;
				param.desdobramento = 0;
				param.codParc = null;

				BigDecimal codEmp = null;
				BigDecimal codParcGNRE = null;
				BigDecimal codParcFormulasParcInd = null;

				// This local facade shadows the field, so every lookup in this method uses the DWF
				// facade.
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
				// Ordering by PRAZO first makes desdobramento numbers follow due-date order within
				// each company.
				finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
				Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

				Map<BigDecimal, Integer> desdobramentoPorEmpresa = new HashMap<>();
				// A missing parameter reads as 0, which disables the matching GNRE branch.
				int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
				int tipTitGNRECte = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.cte")).intValue();
				int tipTitGnreFcpSt = cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");
				boolean temTipTitGnreFcpInt = temTipTitGnreFcpInt(parcelasPagamentos, tipTitGnreFcpSt);
				int recDespOriginal = recDesp;

				for (DynamicVO ppgVO : parcelasPagamentos) {
					// Line 145 may override recDesp for one installment. Resetting it here keeps
					// that override from carrying into the next installments.
					recDesp = recDespOriginal;

					codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, cabVO);
					param.codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO); 

					param.ppgVO = ppgVO;

					//Trata a data inicial para calcular o prazo
					//Verifica à partir do BASEPRAZO atribuído à parcela de pagamento de qual data o prazo deve ser calculado.
					if (ppgVO.asInt("BASEPRAZO") > -1) {
						param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(ppgVO.asInt("BASEPRAZO"), ppgVO.asBoolean("SOMAPRAZOCLIENTE"), param.parcVO, param.dataInicialCalcPrazo);
					} else {
						param.dtBaseVct = param.dataInicialCalcPrazoAjustado; //Obtém a data inicial ajustada ao parâmetro de uso quando não houver base prazo na PPG
					}

					String exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));

					double valorFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));
					String exprFormulaDois = "";
					double valorFormulaDois = 0;
					codParcGNRE = BigDecimal.ZERO;
					codParcFormulasParcInd = BigDecimal.ZERO;
					
					// && binds tighter than ||, so this reads as (ST type set and matches) or (FCP
					// ST type set and matches). A type of 0 means the parameter is unset and never
					// matches.
					if ((tipTitGNREST != 0) && (ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST) || (tipTitGnreFcpSt != 0) && ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
						codParcGNRE = ComercialUtils.getParceiroGNRE(cabVO);
						// With no GNRE partner the installment is skipped: no title is created and
						// no desdobramento number is used.
						if (codParcGNRE.intValue() == 0) {
							continue;
						}
					} else if ((tipTitGNRECte != 0) && (ppgVO.asInt("CODTIPTITPAD") == tipTitGNRECte)) {
						codParcGNRE = ComercialUtils.getParceiroGNRECte(cabVO);
						if (codParcGNRE.intValue() == 0) {
							continue;
						}
					} else {
						// Only for non-GNRE installments. The first matching independent formula
						// for the partner's UF and title type replaces the installment's own
						// formula and value.
						FinderWrapper finderParcInd = new FinderWrapper("FormulaParcelasIndependentes", "this.CODUF = ? AND this.CODTIPTIT = ?",
								new Object[] { cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.CODUF"), ppgVO.asInt("CODTIPTITPAD") });						
						Collection<DynamicVO> formulaParcelasIndependentesCollection = dwfEntityFacade.findByDynamicFinderAsVO(finderParcInd);
						if (formulaParcelasIndependentesCollection != null && !formulaParcelasIndependentesCollection.isEmpty()) {
							DynamicVO formulaParcelasIndependentes = formulaParcelasIndependentesCollection.iterator().next();
							exprFormula = StringUtils.trim(formulaParcelasIndependentes.asString("FORMULA"));
							exprFormula = concatFormulaDois(exprFormula, formulaParcelasIndependentes.asString("FORMULADOIS"));
							valorFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));
							codParcFormulasParcInd = formulaParcelasIndependentes.asBigDecimal("CODPARC");
							String recDespParcIndp = formulaParcelasIndependentes.asString("RECDESP");
							// An empty RECDESP keeps the current value. "R" gives receita (1), and
							// any other value gives despesa (-1).
							recDesp = StringUtils.isEmpty(recDespParcIndp) ? recDesp : "R".equals(recDespParcIndp) ? 1 : -1;
							exprFormulaDois = StringUtils.trim(formulaParcelasIndependentes.asString("FORMULADOIS"));
							if (exprFormulaDois.length() > 0) {
								valorFormulaDois = avaliaFormula(exprFormulaDois, ppgVO.asInt("SEQUENCIA"));
							}
						}
					}

					// parcela com fórmula de valor zero não gera título
					if ((codEmp.intValue() != -1) && (param.codParc.intValue() != -1) && ((exprFormula == null) || (valorFormula != 0))) {
						// Installments flagged PARCEXCLUSIVAFCPST are generated only when
						// temTipTitGnreFcpInt holds.
						if(temTipTitGnreFcpInt || !ppgVO.asBoolean("PARCEXCLUSIVAFCPST")) { 						
							// DESDOBRAMENTO is counted per company. It starts at 0 when that
							// company's first generated installment has PRAZO 0, else at 1.
							// Example: prazos 0, 30, 60 give 0, 1, 2, while prazos 30, 60 give 1,
							// 2.
							if (desdobramentoPorEmpresa.get(codEmp) == null) {
								if (ppgVO.asInt("PRAZO") == 0) { // vencimento imediato não é desdobrado, portanto o DESDOBRAMENTO começa em zero
									desdobramentoPorEmpresa.put(codEmp, 0);
								} else {
									desdobramentoPorEmpresa.put(codEmp, 1);
								}
							}
							param.desdobramento = desdobramentoPorEmpresa.get(codEmp);
							param.finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

							int recDespPPG = definirRecDespParaParcela(ppgVO, recDesp).intValue();
							popularFinanceiroVO(param.finVO, ppgVO, recDespPPG, provisao, codUsuLogado, valorFormula, exprFormula);

							if (valorFormulaDois > 0) {
								param.finVO.setProperty("VLRGNREDOIS", BigDecimalUtil.valueOf(valorFormulaDois));
							}
							// valida o tamanho do desdobramento
							if(param.desdobramento >= 100){
								ComercialUtils.validarTamanhoDesdobramento(EntityFacadeFactory.getDWFFacade(), param.desdobramento);
							}
							
							param.finVO.setProperty("DESDOBRAMENTO", String.valueOf(param.desdobramento));
							
							// GNRE titles always go to the GNRE partner as despesa. The FCP ST
							// type is checked first, so if two parameters share a code the FCP
							// type wins.
							if (codParcGNRE.intValue() != 0) {
								param.finVO.setProperty("CODPARC", codParcGNRE);
								param.finVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
								if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
									param.finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGnreFcpSt));
								} else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGNRECte) {
									param.finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNRECte));
								} else {
									param.finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
								}
								param.finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);

								DynamicVO empVO = cabVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
								// Without CALCVENCGNREAPU the due date is fixed: DTENTSAI when
								// USARDTENTSAIGNRE is "S", otherwise the negotiation date.
								if (empVO.asBoolean("CALCVENCGNREAPU")) {
									calcularVencimentoAPrazo(param);
								} else {
									param.finVO.setProperty("DTVENC", "S".equals(StringUtils.getNullAsEmpty(ppgVO.asString("USARDTENTSAIGNRE"))) ? cabVO.asTimestamp("DTENTSAI") : param.dtNeg);
								}

								ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
								ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroAPrazo.param.finVO1: " + param.finVO.asTimestamp("DTVENC"));

								//Verifica se há ICMSSUBSTITUTO e o quanto corresponde ao FECCP da UF destino
								BigDecimal vlrStFcpInt = BigDecimal.ZERO;
								// Example: VLRSUBST 100 and VLRSTFCPINT 20 with an FCP installment
								// present give an ST title of 80 and an FCP title of 20. With no
								// FCP installment the ST title is 100.
								if (cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() > 0) {
									vlrStFcpInt = cabVO.asBigDecimalOrZero("VLRSTFCPINT");
									if (param.finVO.asInt("CODTIPTIT") == tipTitGNREST) {
										if(temTipTitGnreFcpInt && ppgVO.asInt("CODTIPTITPAD") != tipTitGnreFcpSt){
											param.finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRSUBST").subtract(vlrStFcpInt)); // totaliza subs. trib. e subtrai o FEEC UF destino
										}else if(!temTipTitGnreFcpInt){
											param.finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRSUBST")); // totaliza a substituição
										}
									} else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
										param.finVO.setProperty("VLRDESDOB", vlrStFcpInt);
									}
								} else if (cabVO.asBigDecimalOrZero("VLRSTEXTRANOTATOT").doubleValue() > 0) {
									// ST extra nota is used only when VLRSUBST is zero.
									param.finVO.setProperty("VLRDESDOB", cabVO.asBigDecimal("VLRSTEXTRANOTATOT")); // seta o valor da ST extra nota
								} else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
									param.finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRSTFCPINT")); // seta o FCP da UF destino
								} else {
									if (ppgVO.asInt("CODTIPTITPAD") == tipTitGNRECte) {
										param.finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRICMS")); // seta o valor do ICMS
									} else {
										param.finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
									}
								}
							} else if (codParcFormulasParcInd.intValue() != 0) {
								// Titles from an independent formula fall due on the negotiation
								// date and carry the formula value as is.
								param.finVO.setProperty("CODPARC", codParcFormulasParcInd);
								param.finVO.setProperty("RECDESP", BigDecimal.valueOf(recDespPPG));
								param.finVO.setProperty("CODTIPTIT", ppgVO.asBigDecimal("CODTIPTITPAD"));
								param.finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
								param.finVO.setProperty("DTVENC", param.dtNeg);
								param.finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(valorFormula));
							} else {
								if("TROCO".equals(exprFormula)){
									param.finVO.setProperty("HISTORICO", "TROCO");
								}
								calcularVencimentoAPrazo(param);
							}
							// Runs after the branches above have set CODTIPTIT, so it only fills a
							// type that is still zero.
							atualizaTipTitArmazens(param.finVO);

							// Receives recDesp, which may include the independent-formula
							// override, not recDespPPG.
							ajustarFinanceiroVO(param.finVO, ppgVO, recDesp, provisao, codUsuLogado);
							/*
							 * Conta informada para inserir no campo Conta Bancária da aba Info Faturamento
							 */
							if (paramContaInfoFat != null && paramContaInfoFat.intValue() > 0) {
								// Set after ajustarFinanceiroVO so this account overrides whatever
								// it assigned.
								param.finVO.setProperty("CODCTABCOINT", paramContaInfoFat);
							}
							dwfEntityFacade.createEntity("Financeiro", (EntityVO) param.finVO);
							// NUFIN is read after createEntity.
							cacheValorFormulaPorNUFIN.put(param.finVO.asBigDecimal("NUFIN"), BigDecimal.valueOf(valorFormula));

							// The counter only advances after a title is created, so skipped
							// installments do not use up a number.
							desdobramentoPorEmpresa.put(codEmp, desdobramentoPorEmpresa.get(codEmp) + 1);
							// The last due date, prazo and base are kept in param for the
							// following installments of this same call.
							if (MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.regra.vencimento.dias.fixos")) {
								param.ultimaDataVencimentoCalculada = (Timestamp) param.finVO.getProperty("DTPRAZO");
								param.ultimoPrazoUtilizado = ppgVO.asInt("PRAZO");
								param.ultimaBasePrazoUtilizada = ppgVO.asInt("BASEPRAZO");
							}
						}
					}
				}
			}
		
			// Sem tipo de título, usa o tipo de título do contrato de armazenagem conforme o tipo de apuração da operação
			private void atualizaTipTitArmazens(final DynamicVO finVO) {
				// A CODTIPTIT of zero means no type. Only warehouse contracts of TIPOARM "A" on
				// TIPMOV "4" apply: ARMTIPAPU "7" uses TIPOTITULOAR and "6" uses TIPOTITULOEX. A
				// zero contract type leaves the title unchanged.
				if (finVO.asInt("CODTIPTIT") == BigDecimal.ZERO.intValue()) {
					DynamicVO contrato = cabVO.asDymamicVO("Contrato");
					if (contrato != null && "A".equals(contrato.asString("TIPOARM")) && "4".equals(cabVO.asString("TIPMOV"))) {
						DynamicVO tipOper = cabVO.asDymamicVO("TipoOperacao");
						if (tipOper != null) {
							if ("7".equals(tipOper.asString("ARMTIPAPU")) && contrato.asInt("TIPOTITULOAR") != BigDecimal.ZERO.intValue()) {
								finVO.setProperty("CODTIPTIT", contrato.asBigDecimal("TIPOTITULOAR"));
							} else if ("6".equals(tipOper.asString("ARMTIPAPU")) && contrato.asInt("TIPOTITULOEX") != BigDecimal.ZERO.intValue()) {
								finVO.setProperty("CODTIPTIT", contrato.asBigDecimal("TIPOTITULOEX"));
							}
						}
					}
				}
			}
			
			/**
			 * Only TIPOFIN "N" with a nature of type R or D overrides the sign: R gives 1 and D
			 * gives -1. Everything else keeps the caller's value.
			 */
			private BigDecimal definirRecDespParaParcela(DynamicVO ppgVO, int recDesp) {
				if ("N".equals(StringUtils.getNullAsEmpty(ppgVO.asString("TIPOFIN")))) {
			        if ("R".equals(StringUtils.getNullAsEmpty(ppgVO.asString("Natureza.TIPNAT")))) {
			            return BigDecimal.valueOf(1);
			        } else if ("D".equals(StringUtils.getNullAsEmpty(ppgVO.asString("Natureza.TIPNAT")))){
			            return BigDecimal.valueOf(-1);
			        } else {
			            return BigDecimal.valueOf(recDesp);
			        }
			    }
			    return BigDecimal.valueOf(recDesp);
			}
}
