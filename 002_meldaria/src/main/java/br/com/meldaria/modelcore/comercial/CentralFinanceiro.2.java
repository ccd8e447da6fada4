package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralFinanceiro {
	
	private Collection mensagens;
	
	private Collection solicitacoesLiberacao;
	
	private DynamicVO cabVO;

	private DynamicVO oldCabVO;

	private DynamicVO topVO;

	private DynamicVO tpvVO;

	private EntityFacade dwfEntityFacade;
		
	private boolean paramUsaSimulacaoFormasPagamento;
	
	private Map<BigDecimal, BigDecimal> cacheValorFormulaPorNUFIN = new HashMap<BigDecimal, BigDecimal>();

	public boolean recalcularFinanceiroGnre = false;
	
	/*
	 * Atualiza o financeiro da nota
	 */
	public Collection<DynamicVO> checarFinanceiro(boolean simulacao) throws Exception {
		boolean changeFin = false;
		// Formula values are cached per NUFIN only for the duration of one check.
		cacheValorFormulaPorNUFIN.clear();
		if (cabVO != null) {
			if(ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA"))) {
				// Evita erro no validator onde precisamos ambiar um financeiro baixado
				JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
			}
			
			BigDecimal seqProdSubstituido = (BigDecimal) JapeSession.getProperty("ItemNota.sequencia.produto.substituido");
			boolean provisionaFin = "P".equals(topVO.asString("TIPATUALFIN"));
			// A replaced product on a partially invoiced order with provisional finance rebuilds
			// the titles and returns null at once, skipping the simulation sync and
			// term-of-agreement adjustments further down.
			if(seqProdSubstituido != null && provisionaFin && ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA")) && ItemFaturadoHelper.pedidoParcFaturado(cabVO.asBigDecimal("NUNOTA"))) {
				changeFin = true;
				recompoeFinanceiro();
				validaExecProvisaoFin();
				return null;
			}
			// Outside simulation, a type that does not update finance or a zero note value means
			// the note must carry no titles at all.
			if (!simulacao && (topVO.asInt("ATUALFIN") == 0 || cabVO.asDouble("VLRNOTA") == 0)) {
				excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"));
			} else {
				if (oldCabVO != null) {
					Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro","this.NUNOTA = ?",new Object[] {cabVO.getProperty("NUNOTA") }));
					DynamicVO oldTopVO = (DynamicVO) oldCabVO.asDymamicVO("TipoOperacao");
					oldTopVO = oldTopVO == null ? topVO : oldTopVO;
					String provisao = ComercialUtils.getProvisao(topVO, cabVO);
					String oldProvisao = ComercialUtils.getProvisao(oldTopVO, oldCabVO);
					Timestamp datBase = ComercialUtils.dataBaseVencimento(cabVO);
					Timestamp datBaseOld = ComercialUtils.dataBaseVencimento(oldCabVO);
					Timestamp dtPrimeiraParcela = getDtPrimeiraParcela(cabVO.asBigDecimal("NUNOTA"));
					BigDecimal vlrEntrada = getValorEntrada(cabVO.asBigDecimal("NUNOTA"));
					// Term-of-agreement notes whose ICMS value changed must have their titles
					// recalculated even when the other header fields match.
					boolean temTermoAcordoCteEMudouICMS = "S".equals(StringUtils.getNullAsEmpty(cabVO.asString("TERMACORDNOTA"))) && (oldCabVO.asDouble("VLRICMS") != cabVO.asDouble("VLRICMS"));
					boolean simulacaoComCompensacao = JapeSession.getPropertyAsBoolean("simulacao.forma.pgto.comp.credito", false);
								
					// When the negotiation date, due-date base, companies, partner, sale type,
					// provision, ATUALFIN and VAT-related inputs are all unchanged and titles
					// already exist, the existing titles are adjusted in place; any difference
					// sends the note to the full regeneration branch below.
					if (oldCabVO.asTimestamp("DTNEG").getTime() == cabVO.asTimestamp("DTNEG").getTime()
									&& datBaseOld.getTime() == datBase.getTime()
									&& oldCabVO.asInt("CODEMP") == cabVO.asInt("CODEMP")
									&& oldCabVO.asInt("CODEMPNEGOC") == cabVO.asInt("CODEMPNEGOC")
									&& oldCabVO.asInt("CODPARC") == cabVO.asInt("CODPARC")
									&& oldCabVO.asInt("CODTIPVENDA") == cabVO.asInt("CODTIPVENDA")
									&& oldCabVO.asTimestamp("DHTIPVENDA").getTime() == cabVO.asTimestamp("DHTIPVENDA").getTime()
									&& oldProvisao.equals(provisao)
									&& oldTopVO.asInt("ATUALFIN") == topVO.asInt("ATUALFIN")
									&& !financeiros.isEmpty() && (oldCabVO.asDouble("VLRVENDOR") != 0 || cabVO.asDouble("VLRVENDOR") == 0)
									&& !recalcularFinAoDigitarImp(oldCabVO, cabVO, topVO)) {

						if (((oldCabVO.asDouble("VLRNOTA") != cabVO.asDouble("VLRNOTA")) && !simulacaoComCompensacao && !JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms", false)) || (oldCabVO.asDouble("VLRVENDOR") != cabVO.asDouble("VLRVENDOR"))
								|| ((MGECoreParameter.getParameterAsBoolean("com.refazer.financeiros.alterar.valor.icms.substituicao")) && ((oldCabVO.asDouble("VLRSUBST") != cabVO.asDouble("VLRSUBST")) || (oldCabVO.asDouble("VLRSTFCPINT") != cabVO.asDouble("VLRSTFCPINT"))))
								|| temTermoAcordoCteEMudouICMS) {
							changeFin = true;
							if (tpvVO.asInt("NROPARCELAS") != 0) {
								recalculaValorFinanceiro(vlrEntrada.doubleValue(), tpvVO.asInt("NROPARCELAS"), provisao, topVO.asInt("ATUALFIN"));
							} else {
								recalculaValorFinanceiro(topVO.asInt("ATUALFIN"), provisao, AuthenticationInfo.getCurrent().getUserID());
							}
						} else if (cabVO.containsProperty("RECALCULAR_FINANCEIRO") && cabVO.asBoolean("RECALCULAR_FINANCEIRO") || recalcularFinanceiroGnre) {
							changeFin = true;
							if (tpvVO.asCollection("ParcelaPagamento").size() > 0) {
								gerarFinanceiroComPPG(null, provisao, topVO.asInt("ATUALFIN"));
							}
						} else if (oldCabVO.asDouble("VLRMOEDA") != cabVO.asDouble("VLRMOEDA")) {
							changeFin = true;
							Collection<?> parcelasPgtos = tpvVO.asCollection("ParcelaPagamento");
							DynamicVO ppgVO = null;
							Map<Integer,DynamicVO> sequencialPpgVO = null;
							if(!parcelasPgtos.isEmpty()) {
								// The first installment is the fallback when a title's sequence
								// has no matching installment in the sale type.
								ppgVO = (DynamicVO) parcelasPgtos.iterator().next(); // Pega a primeira, usada como base no caso de nota com parcelamento diferente do TPV
								sequencialPpgVO = new HashMap<>();
								for(Iterator<?> ite = parcelasPgtos.iterator(); ite.hasNext();) {
									DynamicVO parVO = (DynamicVO) ite.next();
									Integer sequencia = parVO.asInt("SEQUENCIA");
									sequencialPpgVO.put(sequencia, parVO);
								}
							}
							Collection<?> financeiro = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro","this.NUNOTA = ?",new Object[] {cabVO.getProperty("NUNOTA") }));
							Iterator<?> ite = financeiro.iterator();
							while (ite.hasNext()) {
								PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
								DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
								finVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
								if(ppgVO != null) {
									DynamicVO ppgVOLocal = ppgVO;
									Integer sequencia = finVO.asInt("SEQUENCIA");
									// Titles may carry negative sequences, so the lookup uses the
									// absolute value.
									if(sequencia != null && sequencialPpgVO.containsKey(Math.abs(sequencia))) { // Aqui podem vir positivo ou negativo
										ppgVOLocal = sequencialPpgVO.get(Math.abs(sequencia));
									}									
									finVO.setProperty("CODEMP", ComercialUtils.getCodEmp(ppgVOLocal.asString("TIPOPAR"), ppgVOLocal, cabVO));
									finVO.setProperty("CODPARC", !"D".equals(ppgVOLocal.asString("TIPOPAR")) ? ComercialUtils.getCodParc(ppgVOLocal.asString("TIPOPAR"), ppgVOLocal, cabVO) : cabVO.getProperty("CODPARC"));
								}
								finVO.setProperty("NUMNOTA", cabVO.getProperty("NUMNOTA"));
								finVO.setProperty("SERIENOTA", cabVO.getProperty("SERIENOTA"));
								finVO.setProperty("DTNEG", cabVO.getProperty("DTNEG"));
								finVO.setProperty("DTENTSAI", cabVO.getProperty("DTENTSAI"));
								finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(cabVO.asTimestamp("DTMOV"), cabVO.asBigDecimal("HRMOV")));
								finVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
								finVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
								finVO.setProperty("CODVEND", cabVO.getProperty("CODVEND"));
								if (!"S".equals(topVO.asString("SEMMOEDAFIN"))) {
									finVO.setProperty("CODMOEDA", cabVO.getProperty("CODMOEDA"));
									finVO.setProperty("VLRMOEDA", cabVO.getProperty("VLRMOEDA"));
								}
								finVO.setProperty("PROVISAO", provisao);
								finEntity.setValueObject((EntityVO) finVO);
							}
						}
					} else {
						// Titles are deleted here only when the sale type changed; in the other
						// cases the generation calls below run against the existing titles.
						if (oldCabVO.asInt("CODTIPVENDA") != cabVO.asInt("CODTIPVENDA")) {
							StringBuffer where = new StringBuffer("this.NUNOTA = ?");
							if(MGECoreParameter.getParameterAsBoolean("mgecom.manter.financeiro.frete.na.alteracao.nota")) {
								//quando a nota é importada de uma outra existem financeiros de frete que devem ser removidos somente quando excluir a nota
								where.append(" AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN('F')) ");
							}
							dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro",where.toString(), new Object[] { cabVO.getProperty("NUNOTA") }));
						}
						changeFin = true;
						NavegadorLinearVencimento nav = null;
						
						DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), datBase);
						GregorianCalendar cal = ComercialUtils.buildCalendarFromBaseVO(baseVO, datBase);
						if (cal != null) {
							nav = NavegadorLinearVencimento.registry(cal, baseVO.asInt("DIABASEVENCIMENTO"));
						}
						// Installments are generated without the installment table only when the
						// sale type has a count and a start can be found, either a
						// first-installment date or a due-date navigator.
						if (tpvVO.asInt("NROPARCELAS") != 0 && (dtPrimeiraParcela != null || nav != null)) {
							gerarFinanceiroSemPPG(dtPrimeiraParcela, vlrEntrada.doubleValue(), tpvVO.asInt("NROPARCELAS"), provisao, topVO.asInt("ATUALFIN"));
						} else {
							gerarFinanceiroComPPG(null, provisao, topVO.asInt("ATUALFIN"));
						}
					}
					validaParceiro(cabVO.asBigDecimal("NUNOTA"));
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02781", new Exception("Erro interno: VO anterior não inicializada corretamente."));
				}
			}
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02780", new Exception("Erro interno: Nota não inicializada corretamente."));
		}

		ComercialUtils.validarPrazo(cabVO, "S".equals(topVO.asString("COMPLEMENTO")), solicitacoesLiberacao, mensagens, AuthenticationInfo.getCurrent().getUserID());

		// Simulation returns the titles ordered by due date, leaving out those with SEQUENCIA 0.
		if (simulacao) {
			Collection<DynamicVO> financeiros = new ArrayList<DynamicVO>();
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?" , new Object[] {cabVO.getProperty("NUNOTA")});
			finder.setOrderBy("this.DTVENC");
			Collection<?> fins = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			for(Iterator<?> ite = fins.iterator(); ite.hasNext();) {
				DynamicVO finVO = (DynamicVO) ite.next();
				if(finVO.asInt("SEQUENCIA") != 0) {
					financeiros.add(finVO);
				}
			}
			return financeiros;
		} else {
			// Simulations are synced before the provision check and the term-of-agreement
			// adjustments, so those steps see the final installments.
			sincronizaSimulacao();
			validaExecProvisaoFin();
			if (changeFin) {
				if(ComercialUtils.ehCTeTerceiro((cabVO)) && isTermoAcordoCTe(cabVO) && cabVO.asBoolean("TipoOperacao.PERMFINMENORVLRNOTA")) { //ajusta de acordo com o vlr notas compensada
					ajustarFinanceiroSeTermoDeAcordoCTeTerceiro(cabVO);
				} else { //termo de acordo padrão (principal e imposto)
					ajustarFinanceiroSeTermoDeAcordo(cabVO);
				}
			}
		}
		return null;
	}
	
	private void sincronizaSimulacao() throws Exception {
		this.sincronizaSimulacao(null);
	}
	
	public void sincronizaSimulacao(BigDecimal nuNota) throws Exception {
		// Runs only when TIPMOV is one of the letters in this list.
		if(paramUsaSimulacaoFormasPagamento && "P-V-J-Q".indexOf(cabVO.asString("TIPMOV")) > -1) {
			ajustarSimulacoes(nuNota);
			Integer desdobramento = -1;
			// A null nuNota falls back to the current note's number for the simulation lookup.
			FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?" , new Object[] {nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota, tpvVO.asBigDecimal("CODTIPVENDA")});
			finderSim.setOrderBy("this.PARCELA");
			Collection<?> simulacoes = dwfEntityFacade.findByDynamicFinderAsVO(finderSim);
			if(!simulacoes.isEmpty()) {
				BigDecimal codTipTitComp = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito");
				FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? and this.CODTIPTIT != ?  and this.SEQUENCIA > 0" , new Object[] {cabVO.getProperty("NUNOTA"), codTipTitComp});
				finder.setOrderBy("this.DESDOBRAMENTO");
				Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(finder);
				// Without eligible titles there is nothing to redistribute, so the note is left as
				// is.
				if(financeiros.isEmpty()) {
					return;
				}
				BigDecimal totalSimulacoes = BigDecimal.ZERO;
				Iterator<?> finIte = financeiros.iterator();
				PersistentLocalEntity finEntity = (PersistentLocalEntity) finIte.next();
				Map<BigDecimal,BigDecimal> tiposDeTituloPorParcelaSimulacao = (Map<BigDecimal, BigDecimal>) JapeSession.getProperty("SimulacaoFormaPagamento:tiposDeTitulo");
				for(Iterator<?> simulacoesIte = simulacoes.iterator(); simulacoesIte.hasNext();) {
					DynamicVO simVO = (DynamicVO) simulacoesIte.next();
					DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
					DynamicVO ppg = null;
					// While a note is being confirmed the title type is not reassigned and ppg
					// stays null, so numbering starts at 1.
					if(!JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false)) {
						try {
							BigDecimal codTipTit = tiposDeTituloPorParcelaSimulacao != null ? tiposDeTituloPorParcelaSimulacao.get(simVO.asBigDecimal("PARCELA")) : BigDecimal.ZERO;
							ppg = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParcelaPagamento", new Object[]{simVO.asBigDecimal("CODTIPVENDA"), simVO.asBigDecimal("PARCELA")});
							// A positive title type chosen for this installment in the session
							// wins over the installment's default type.
							finVO.setProperty("CODTIPTIT", codTipTit != null && codTipTit.compareTo(BigDecimal.ZERO) > 0 ? codTipTit : ppg.asBigDecimal("CODTIPTITPAD"));
						} catch (FinderException e) {
						}
					}
					// Only the first simulation decides the starting number. It is 0 when the
					// installment has no term and falls due on the negotiation date, otherwise 1.
					// Later ones increment, giving 0,1,2 or 1,2,3.
					if(ppg != null && desdobramento == -1) {
						if(ppg.asInt("PRAZO") == 0 && TimeUtils.compareOnlyDates(simVO.asTimestamp("DTVENC"), finVO.asTimestamp("DTNEG")) == 0) {
							desdobramento = 0;
						} else {
							desdobramento = 1;
						}
					} else {
						desdobramento = desdobramento == -1 ? 1 : ++desdobramento;
					}
					finVO.setProperty("DESDOBRAMENTO", desdobramento.toString());
					finVO.setProperty("DTVENC", simVO.asTimestamp("DTVENC"));
					finVO.setProperty("VLRDESDOB", simVO.asBigDecimal("VALORLIQUIDO"));
					totalSimulacoes = totalSimulacoes.add(simVO.asBigDecimal("VALORLIQUIDO"));
					// The last installment takes the rounding difference. With VLRNOTA 100.00 and
					// three installments of 33.33, the total is 99.99 and the last gets 33.34.
					if(!simulacoesIte.hasNext() && totalSimulacoes.compareTo(cabVO.asBigDecimal("VLRNOTA")) != 0) {
						//acrescenta diferença por conta do arredondamento
						BigDecimal diff = cabVO.asBigDecimal("VLRNOTA").subtract(totalSimulacoes);
						finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(diff));
					}
					finEntity.setValueObject((EntityVO) finVO);
					// Existing titles are reused in DESDOBRAMENTO order. When there are more
					// simulations than titles, the current one is cloned as a new title with the
					// next sequence.
					if(simulacoesIte.hasNext()) {
						if(finIte.hasNext()) {
							finEntity = (PersistentLocalEntity) finIte.next();
						} else {
							DynamicVO newFinVO = finVO.buildClone();
							// Key, NUFIN and references are cleared so the clone is inserted as a
							// new row and not bound to the source title.
							newFinVO.setProperty("NUFIN", null);
							newFinVO.setPrimaryKey(null);
							newFinVO.clearReferences();
							if(finVO.asInt("SEQUENCIA") != 0) {
								newFinVO.setProperty("SEQUENCIA", finVO.asBigDecimal("SEQUENCIA").add(BigDecimal.ONE));
							}
							finEntity = (PersistentLocalEntity) dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
						}
					}
				}
				// Titles left over when there are fewer simulations than titles are removed.
				while (finIte.hasNext()) {
					((PersistentLocalEntity) finIte.next()).remove();
				}
				
				// The note value is recomputed from every title of the note, including those
				// excluded from the redistribution above, and persisted on the header.
				FinderWrapper finFinder = new FinderWrapper("Financeiro", "this.NUNOTA = ? " , new Object[] {cabVO.getProperty("NUNOTA")});
				Collection<?> financeirosPosSimulacao = dwfEntityFacade.findByDynamicFinderAsVO(finFinder);
				
				BigDecimal vlrNota = BigDecimal.ZERO;
				Iterator<?> finIterator = financeirosPosSimulacao.iterator();
				while (finIterator.hasNext()) {
					DynamicVO financeiroVO = (DynamicVO)finIterator.next();
					vlrNota = vlrNota.add(financeiroVO.asBigDecimal("VLRDESDOB"));
				}
				
				cabVO.setProperty("VLRNOTA", vlrNota);
				PersistentLocalEntity cabEntity = (PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {cabVO.asBigDecimal("NUNOTA")});
				cabEntity.setValueObject((EntityVO) cabVO);
			}
		}
		
	}
    
}
