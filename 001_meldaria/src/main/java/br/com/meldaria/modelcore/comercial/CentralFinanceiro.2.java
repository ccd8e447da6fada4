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
	private Map<BigDecimal, BigDecimal> cacheValorFormulaPorNUFIN = new HashMap<>();
	
	private boolean TRACE_GERACAO_FIN = false;
	
	public Collection<DynamicVO> checarFinanceiro(boolean simulacao) throws Exception {
		
		if(TRACE_GERACAO_FIN) {
			System.out.println("checarFinanceiro // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
		}
		
		boolean changeFin = false;
		// Cleared on every call so that cached formula values never carry over between checks.
		cacheValorFormulaPorNUFIN.clear();
		
		if (this.cabVO == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02780",
					new Exception("Erro interno: Nota não inicializada corretamente."));
		}
		if (ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA"))) {
			JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
		}
		// When a substituted product sequence is in the session and the TOP provisions the
		// financeiro, partially invoiced orders get a full rebuild. The method then returns early
		// and skips validarPrazo and the simulation sync.
		BigDecimal seqProdSubstituido = (BigDecimal) JapeSession
				.getProperty("ItemNota.sequencia.produto.substituido");
		boolean provisionaFin = "P".equals(topVO.asString("TIPATUALFIN"));
		if ((seqProdSubstituido != null) && (provisionaFin)) {
			if (ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA"))
					&& ItemFaturadoHelper.pedidoParcFaturado(cabVO.asBigDecimal("NUNOTA"))) {
				
				if(TRACE_GERACAO_FIN) {
					System.out.println("checarFinanceiro changeFin // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
				}
				
				changeFin = true;
				recompoeFinanceiro();
				validaExecProvisaoFin();
				return null;
			}
		}
		// Outside simulation, a TOP that does not update finance or a zero-value note deletes the
		// titles. A simulation always takes the regeneration path.
		if ((!simulacao)
				&& ((topVO.asInt("ATUALFIN") == 0) || (cabVO.asDouble("VLRNOTA") == 0.0))) {
			
			if(TRACE_GERACAO_FIN) {
				System.out.println("excluiFinanceiro // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
			}
			
			excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"));
		} else {
			if (this.oldCabVO == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02781",
						new Exception("Erro interno: VO anterior não inicializada corretamente."));
			}
			Collection<?> financeiros = this.dwfEntityFacade
					.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] {
							cabVO.getProperty("NUNOTA") }));

			DynamicVO oldTopVO = this.oldCabVO.asDymamicVO("TipoOperacao");
			// Without an old TOP reference the current TOP is used, so ATUALFIN and provisioning
			// compare as unchanged.
			oldTopVO = (oldTopVO == null) ? this.topVO : oldTopVO;
			String provisao = ComercialUtils.getProvisao(topVO, cabVO);
			String oldProvisao = ComercialUtils.getProvisao(oldTopVO, oldCabVO);
			Timestamp datBase = ComercialUtils.dataBaseVencimento(cabVO);
			Timestamp datBaseOld = ComercialUtils.dataBaseVencimento(oldCabVO);
			Timestamp dtPrimeiraParcela = getDtPrimeiraParcela(cabVO.asBigDecimal("NUNOTA"));
			BigDecimal vlrEntrada = getValorEntrada(cabVO.asBigDecimal("NUNOTA"));
			boolean temTermoAcordoCteEMudouICMS = "S".equals(StringUtils.getNullAsEmpty(this.cabVO.asString("TERMACORDNOTA"))) && this.oldCabVO.asDouble("VLRICMS") != this.cabVO.asDouble("VLRICMS");

			// Any change to these header fields, or a note without titles, regenerates the
			// financeiro from scratch.
			if ((oldCabVO.asTimestamp("DTNEG").getTime() != cabVO.asTimestamp("DTNEG").getTime())
					|| (datBaseOld.getTime() != datBase.getTime())
					|| (oldCabVO.asInt("CODEMP") != cabVO.asInt("CODEMP"))
					|| (oldCabVO.asInt("CODPARC") != cabVO.asInt("CODPARC"))
					|| (oldCabVO.asInt("CODTIPVENDA") != cabVO.asInt("CODTIPVENDA"))
					|| (oldCabVO.asTimestamp("DHTIPVENDA").getTime() != cabVO.asTimestamp("DHTIPVENDA").getTime())
					|| (!oldProvisao.equals(provisao))
					|| (oldTopVO.asInt("ATUALFIN") != this.topVO.asInt("ATUALFIN")) || (financeiros.isEmpty())
					|| ((oldCabVO.asDouble("VLRVENDOR") == 0.0) && (cabVO.asDouble("VLRVENDOR") != 0.0))
					|| recalcularFinAoDigitarImp(oldCabVO, cabVO, topVO)) {
				// Existing titles are removed first only when the payment type changed. If the
				// parameter is on, freight titles (DESDOBDUPL 'F') are kept.
				if (oldCabVO.asInt("CODTIPVENDA") != cabVO.asInt("CODTIPVENDA")) {
					StringBuffer where = new StringBuffer("this.NUNOTA = ?");
					if (MGECoreParameter
							.getParameterAsBoolean("mgecom.manter.financeiro.frete.na.alteracao.nota")) {
						where.append(" AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN('F')) ");
					}
					this.dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", where.toString(),
							new Object[] { cabVO.getProperty("NUNOTA") }));
				}
				changeFin = true;
				NavegadorLinearVencimento nav = null;
				DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(this.dwfEntityFacade,
						cabVO.asBigDecimal("CODTIPVENDA"), datBase);
				GregorianCalendar cal = ComercialUtils.buildCalendarFromBaseVO(baseVO, datBase);
				if (cal != null) {
					nav = NavegadorLinearVencimento.registry(cal,
							baseVO.asInt("DIABASEVENCIMENTO"));
				}
				// A fixed number of installments needs a first-due date or a base-date navigator.
				// Otherwise generation falls back to the payment installments (PPG).
				if ((tpvVO.asInt("NROPARCELAS") != 0)
						&& ((dtPrimeiraParcela != null) || (nav != null))) {
					
					if(TRACE_GERACAO_FIN) {
						System.out.println("gerarFinanceiroSemPPG // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
					}
					gerarFinanceiroSemPPG(dtPrimeiraParcela, vlrEntrada.doubleValue(),
							tpvVO.asInt("NROPARCELAS"), provisao, this.topVO.asInt("ATUALFIN"));
				} else {
					
					if(TRACE_GERACAO_FIN) {
						System.out.println("gerarFinanceiroComPPG // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
					}
					gerarFinanceiroComPPG(null, provisao, this.topVO.asInt("ATUALFIN"));
				}
			} else if ((oldCabVO.asDouble("VLRNOTA") == cabVO.asDouble("VLRNOTA"))
					&& (oldCabVO.asDouble("VLRVENDOR") == cabVO.asDouble("VLRVENDOR"))
					&& ((!MGECoreParameter.getParameterAsBoolean(
					"com.refazer.financeiros.alterar.valor.icms.substituicao"))
					|| (oldCabVO.asDouble("VLRSUBST") == cabVO.asDouble("VLRSUBST")))
					&& (!temTermoAcordoCteEMudouICMS)) {
				if (oldCabVO.asDouble("VLRMOEDA") != cabVO.asDouble("VLRMOEDA")) {
					if(TRACE_GERACAO_FIN) {
						System.out.println("vlrMoeda // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
					}
					changeFin = true;
					Collection<?> parcelasPgtos = tpvVO.asCollection("ParcelaPagamento");
					DynamicVO ppgVO = null;
					if (!parcelasPgtos.isEmpty()) {
						ppgVO = (DynamicVO) parcelasPgtos.iterator().next();
					}
					Collection<?> financeiro = this.dwfEntityFacade
							.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] {
									cabVO.getProperty("NUNOTA") }));
					Iterator<?> ite = financeiro.iterator();
					while (ite.hasNext()) {
						PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
						DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
						finVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
						// Only the first payment installment drives CODEMP and CODPARC. For
						// TIPOPAR "D", the partner stays the note's own.
						if (ppgVO != null) {
							finVO.setProperty("CODEMP",
									ComercialUtils.getCodEmp(ppgVO.asString("TIPOPAR"), ppgVO, cabVO));
							finVO.setProperty("CODPARC",
									(!"D".equals(ppgVO.asString("TIPOPAR")))
											? ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO,
											cabVO)
											: cabVO.getProperty("CODPARC"));
						}
						finVO.setProperty("NUMNOTA", cabVO.getProperty("NUMNOTA"));
						finVO.setProperty("SERIENOTA", cabVO.getProperty("SERIENOTA"));
						finVO.setProperty("DTNEG", cabVO.getProperty("DTNEG"));
						finVO.setProperty("DTENTSAI", cabVO.getProperty("DTENTSAI"));
						finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(cabVO.asTimestamp("DTMOV"),
								cabVO.asBigDecimal("HRMOV")));
						finVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
						finVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
						finVO.setProperty("CODVEND", cabVO.getProperty("CODVEND"));
						// A TOP with SEMMOEDAFIN = "S" leaves the titles' currency fields
						// untouched.
						if (!"S".equals(topVO.asString("SEMMOEDAFIN"))) {
							finVO.setProperty("CODMOEDA", cabVO.getProperty("CODMOEDA"));
							finVO.setProperty("VLRMOEDA", cabVO.getProperty("VLRMOEDA"));
						}
						finVO.setProperty("PROVISAO", provisao);
						finEntity.setValueObject((EntityVO) finVO);
					}
				}
			} else {
				
				if(TRACE_GERACAO_FIN) {
					System.out.println("recalculaValorFinanceiro // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
				}
				
				changeFin = true;
				if (tpvVO.asInt("NROPARCELAS") != 0) {
					recalculaValorFinanceiro(vlrEntrada.doubleValue(), tpvVO.asInt("NROPARCELAS"), provisao,
							this.topVO.asInt("ATUALFIN"));
				} else {
					recalculaValorFinanceiro(this.topVO.asInt("ATUALFIN"), provisao,
							AuthenticationInfo.getCurrent().getUserID());
				}
			}
		}
		// Runs for simulations too, so term limits are validated before the simulated titles are
		// returned.
		ComercialUtils.validarPrazo(this.cabVO, "S".equals(topVO.asString("COMPLEMENTO")), this.solicitacoesLiberacao, this.mensagens,
				AuthenticationInfo.getCurrent().getUserID());
		if (simulacao) {
			Collection<DynamicVO> financeiros = new ArrayList<>();
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?",
					new Object[] { cabVO.getProperty("NUNOTA") });
			finder.setOrderBy("this.DTVENC");
			Collection<?> fins = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Iterator<?> ite = fins.iterator();
			while (ite.hasNext()) {
				DynamicVO finVO = (DynamicVO) ite.next();
				// Sequence-zero titles are left out of the simulated installment list.
				if (finVO.asInt("SEQUENCIA") != 0) {
					financeiros.add(finVO);
				}
			}
			return financeiros;
		}
		// Reached only outside simulation. The simulation sync and the provisioning check need the
		// final titles.
		sincronizaSimulacao();
		validaExecProvisaoFin();
		if (changeFin) {
			ajustarFinanceiroSeTermoDeAcordo(cabVO);
		}
		if(TRACE_GERACAO_FIN) {
			System.out.println("Thread.dumpStack() // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
			Thread.dumpStack();
		}
		
		return null;
	}
	
	private void sincronizaSimulacao() throws Exception {
		sincronizaSimulacao(null);
	}
	
	public void sincronizaSimulacao(BigDecimal nuNota) throws Exception {
		// Applies only when the simulation parameter is on and TIPMOV is found in "P-V-J-Q".
		if ((paramUsaSimulacaoFormasPagamento) && ("P-V-J-Q".indexOf(cabVO.asString("TIPMOV")) > -1)) {
			
			ajustarSimulacoes(nuNota);

			// The nuNota argument only selects the simulations. The titles below are always looked
			// up by the current note's NUNOTA.
			FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?",
					new Object[] { nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota, tpvVO.asBigDecimal("CODTIPVENDA") });
			finderSim.setOrderBy("this.PARCELA");
			Collection<?> simulacoes = this.dwfEntityFacade.findByDynamicFinderAsVO(finderSim);

			if (!simulacoes.isEmpty()) {
				// SEQUENCIA > 0 leaves sequence-zero titles out of the sync. Ordering by
				// DESDOBRAMENTO matches titles to simulations ordered by PARCELA.
				FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? and this.SEQUENCIA > 0",
						new Object[] { cabVO.getProperty("NUNOTA") });
				finder.setOrderBy("this.DESDOBRAMENTO");
				Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(finder);

				if (financeiros.isEmpty()) {
					return;
				}

				BigDecimal totalSimulacoes = BigDecimal.ZERO;
				Iterator<?> finIte = financeiros.iterator();
				// Titles are paired with simulations in order: existing titles are reused first,
				// the last one is cloned when there are more simulations than titles, and leftover
				// titles are removed after the loop.
				PersistentLocalEntity finEntity = (PersistentLocalEntity) finIte.next();
				for (Iterator<?> simulacoesIte = simulacoes.iterator(); simulacoesIte.hasNext();) {
					DynamicVO simVO = (DynamicVO) simulacoesIte.next();
					DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

					try {
						DynamicVO ppg = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParcelaPagamento", new Object[] { simVO.asBigDecimal("CODTIPVENDA"), simVO.asBigDecimal("PARCELA") });
						finVO.setProperty("CODTIPTIT", ppg.asBigDecimal("CODTIPTITPAD"));
					} catch (FinderException ex) {
						// sem parcela de pagamento: mantém o tipo de título atual
					}

					finVO.setProperty("DESDOBRAMENTO", simVO.asBigDecimal("PARCELA").toString());
					finVO.setProperty("DTVENC", simVO.asTimestamp("DTVENC"));
					finVO.setProperty("VLRDESDOB", simVO.asBigDecimal("VALORLIQUIDO"));
					totalSimulacoes = totalSimulacoes.add(simVO.asBigDecimal("VALORLIQUIDO"));

					// The last simulated installment absorbs any rounding gap against VLRNOTA. For
					// example, VLRNOTA 100.00 split into three simulations of 33.33 totals 99.99,
					// so the last title gets 33.34.
					if ((!simulacoesIte.hasNext()) && (totalSimulacoes.compareTo(cabVO.asBigDecimal("VLRNOTA")) != 0)) {
						BigDecimal diff = cabVO.asBigDecimal("VLRNOTA").subtract(totalSimulacoes);
						finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(diff));
					}

					finEntity.setValueObject((EntityVO) finVO);

					if (simulacoesIte.hasNext()) {
						if (finIte.hasNext()) {
							finEntity = (PersistentLocalEntity) finIte.next();
						} else {
							// Clearing NUFIN, the primary key and the references makes
							// createEntity insert a new title instead of touching the one it was
							// cloned from. Each clone takes the next SEQUENCIA.
							DynamicVO newFinVO = finVO.buildClone();
							newFinVO.setProperty("NUFIN", null);
							newFinVO.setPrimaryKey(null);
							newFinVO.clearReferences();
							if (finVO.asInt("SEQUENCIA") != 0) {
								newFinVO.setProperty("SEQUENCIA", finVO.asBigDecimal("SEQUENCIA").add(BigDecimal.ONE));
							}
							finEntity = this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
						}
					}
				}
				while (finIte.hasNext()) {
					((PersistentLocalEntity) finIte.next()).remove();
				}
			}
		}
	}

}
