package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Checks a document's expense against the configured budgets (metas) and, when the rules call for
 * it, requests approval (liberação) on event 16 for the financial record or the note.
 */
public class Metas {
	public static class CampoSubstituto {
		private String nome;
		private int grau;

		private CampoSubstituto(final String nome, final int grau) {
			this.nome = nome;
			this.grau = grau;
		}
	}

	private BigDecimal codCenCus = BigDecimal.ZERO;
	private BigDecimal codGrupoProd;
	private BigDecimal codNat;
	private BigDecimal codProj;
	private BigDecimal codTipOper;

	private BigDecimal nuFin;
	private BigDecimal nuNota;

	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
	private Collection<String> mensagens;

	private EntityFacade dwfEntityFacade;

	private Timestamp dtEntSai;

	private double valor;

	private NativeSql sqlTGMCFG;
	private NativeSql sqlTGFMET;

	private int sequenciaLiberacaoMetasDespesa;

	private BigDecimal vlrRealizado = BigDecimal.ZERO;

	/**
	 * Walks every budget configuration row for the operation type. It returns false when an
	 * approval was requested or is still pending, and true otherwise. It can throw instead,
	 * depending on the configuration and a session property.
	 */
	public boolean validaMetas() throws Exception {
		boolean resultado = true;
		JdbcWrapper jdbcWrapper = null;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			inicializaQueries(jdbcWrapper);

			this.sqlTGMCFG.cleanParameters();
			this.sqlTGMCFG.setNamedParameter("CODTIPOPER", this.codTipOper);
			this.sqlTGMCFG.setNamedParameter("CODMETA", BigDecimal.ZERO);

			ParametrosTGFMET par = new ParametrosTGFMET();
			par.parCodNat = this.codNat;
			par.parCodCenCus = this.codCenCus;
			par.parCodGrupoProd = this.codGrupoProd;
			par.parCodProj = this.codProj;

			ResultSet rsetTGMCFG = this.sqlTGMCFG.executeQuery();

			while (rsetTGMCFG.next()) {
				// One configuration row dated by the settlement date is enough to abort the whole
				// validation, even if other rows were already processed.
				if ("B".equals(rsetTGMCFG.getString("TIPODATA"))) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00968",
							new IllegalStateException("Não preparado para Meta/Orçamento por data da Baixa."));
				}

				Map<String, CampoSubstituto> campoSubstitutoPorCampo = carregaCamposSubstitutos(
						rsetTGMCFG.getBigDecimal("CODMETA"), par);

				ParametrosTGFMET parTGFMET = buildParametrosMeta(rsetTGMCFG, campoSubstitutoPorCampo);
				this.sqlTGFMET.cleanParameters();
				parTGFMET.setParametersByName(this.sqlTGFMET);

				ResultSet rsetTGFMET = this.sqlTGFMET.executeQuery();

				// The limit and total are reset for each configuration row. The total starts at
				// this document's value, so what is tested is the amount already realized plus
				// this value.
				double max = 0.0;
				double maiorMax = 0.0;
				double total = this.valor;
				String msg = null;
				String tipoMsg = rsetTGMCFG.getString("TIPOMSG");

				// Only the first budget row the query returns is used.
				if (rsetTGFMET.next()) { // Teve orçamentado
					double percAviso = 0.0;

					// The budget row's TIPOMSG and PERCAVISO take over unless its TIPOMSG is blank
					// or "Z". In that case both values come from the configuration row.
					if (StringUtils.getEmptyAsNull(rsetTGFMET.getString("TIPOMSG")) != null
							&& !"Z".equals(StringUtils.trim(rsetTGFMET.getString("TIPOMSG")))) {
						tipoMsg = StringUtils.trim(rsetTGFMET.getString("TIPOMSG"));
						percAviso = rsetTGFMET.getDouble("PERCAVISO");
					} else {
						tipoMsg = StringUtils.trim(rsetTGMCFG.getString("TIPOMSG"));
						percAviso = rsetTGMCFG.getDouble("PERCAVISO");
					}

					// Adjusted forecast, rounded to 2 places. For example, 1000 + 200 + 0 + 50 + 0
					// − 100 = 1150.00.
					max = BigDecimalUtil.getRoundedDouble(
							rsetTGFMET.getDouble("PREVDESP") + rsetTGFMET.getDouble("SUPLEMENTODESP")
									+ rsetTGFMET.getDouble("ANTECIPDESP") + rsetTGFMET.getDouble("TRANSFDESP")
									+ rsetTGFMET.getDouble("TRANSFSALDODESP") - rsetTGFMET.getDouble("REDUCAODESP"),
							2);

					double extras = 0.0;

					if (temNivAprov()) {
						extras = vlrExtras(parTGFMET);
					}

					max = BigDecimalUtil.getRoundedDouble(max + extras, 2);
					total = BigDecimalUtil.getRoundedDouble(
							vlrRealizado(parTGFMET, rsetTGMCFG, BigDecimalUtil.getValueOrZero(this.nuNota),
									BigDecimalUtil.getValueOrZero(this.nuFin), campoSubstitutoPorCampo) + total,
							2);

					String msgTotalPrevTotalRealiz = String.format("Previsão ajustada: %,.2f\n\tTotal Realizado: %,.2f",
							new Object[] { Double.valueOf(max), Double.valueOf(total) });
					// Strictly less: reaching the limit exactly does not count as exceeded.
					if (max < total) {
						msg = "Orçamento de Despesas excedido !\n" + msgTotalPrevTotalRealiz;
					} else if (percAviso != 0.0) {
						// Warning threshold. For example, with a limit of 1150 and 80%, the
						// threshold is 920.00, so a total of 950 produces the warning.
						double baseAviso = BigDecimalUtil.getRoundedDouble(max * percAviso / 100.0, 2);

						if (baseAviso < total) {
							msg = "Orçamento de Despesas próximo do limite !\n" + msgTotalPrevTotalRealiz
									+ montaMensagem(parTGFMET);
						}
					}

					if (StringUtils.getEmptyAsNull(msg) != null)
						this.mensagens.add(msg);
				} else if ("S".equals(rsetTGMCFG.getString("IGNORCNAOPREV"))) {
					continue;
				} else {
					msg = "Não há previsão orçamentária para:" + montaMensagem(parTGFMET);

					this.mensagens.add(msg);
				}

				// When this property is true, the first row that gets here ends the validation. It
				// either throws or returns true without looking at the remaining rows. With no
				// budget found, the limit is 0, so any positive value throws.
				boolean metaAcimaPermitidoLancaExcessao = JapeSession.getPropertyAsBoolean(
						"nota.confirmada.meta.acima.permitido.lanca.excessao",
						"false");
				if (metaAcimaPermitidoLancaExcessao) {
					if (max < total) {
						if (StringUtils.getEmptyAsNull(msg) != null) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00970", new Exception(msg));
						} else {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00969",
									new Exception("Rateio não realizado. Meta de Despesa acima do permitido."));
						}
					} else {
						return true;
					}
				}

				// Unapproved requests are cleared only when nothing was requested earlier in this
				// call.
				if (msg == null && !"S".equals(tipoMsg)) {
					if (this.liberacoesSolicitadas.isEmpty()) {
						LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.nuFin, "TGFFIN", BigDecimal.ZERO,
								16);
					}
				} else {
					if ("E".equals(rsetTGMCFG.getString("TIPODATA"))
							&& MGECoreParameter.getParameterAsBoolean("mge.utiliza.orcamento.dt.entrega.saida")) {
						// This replaces the warning text, which was already added to the messages,
						// with the budget identification line.
						msg = String.format("\n Meta/Orçamento: %s %s", new Object[] {
								rsetTGMCFG.getBigDecimal("CODMETA"), TimeUtils.formataDDMMYYYY(this.dtEntSai) });
					} else {
						msg = String.format("\n Meta/Orçamento: %s %s", new Object[] {
								rsetTGMCFG.getBigDecimal("CODMETA"), TimeUtils.formataDDMMYYYY(parTGFMET.parDtRef) });
					}

					// For "S" the full value is requested. Otherwise only the excess is requested,
					// capped at this value. For example, a limit of 1000, a total of 1300 and a
					// value of 200 give an excess of 300, capped to 200.
					double solicitado = 0.0;
					if ("S".equals(tipoMsg)) {
						solicitado = this.valor;
					} else {
						solicitado = total - max;

						if (solicitado > this.valor)
							solicitado = this.valor;
					}
					if ("S".equals(tipoMsg) || ("L".equals(tipoMsg) && max < total)) {
						LiberacaoSolicitada liberacao = null;
						BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();

						// The requester defaults to the current user. It is replaced by
						// AD_REQUISIT from the note header only when that column exists and is
						// filled.
						if (this.nuNota != null && this.nuNota.intValue() != 0) {
							DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
									.findEntityByPrimaryKeyAsVO("CabecalhoNota", this.nuNota);
							if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
									&& !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
								codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
							}
						}

						if (temNivAprov()) {
							resultado = !incluirTGMTRA(rsetTGMCFG, parTGFMET, solicitado);
							max = total;
						} else if (this.nuFin.intValue() != 0) {
							StringBuffer observacao = new StringBuffer();

							if ("E".equals(rsetTGMCFG.getString("TIPODATA"))
									&& MGECoreParameter
											.getParameterAsBoolean("mge.utiliza.orcamento.dt.entrega.saida")) {
								observacao.append(String.format("Orçamento: %s %s",
										new Object[] { rsetTGMCFG.getBigDecimal("CODMETA"),
												TimeUtils.formataDDMMYYYY(this.dtEntSai) }));
							} else {
								observacao.append(String.format("Orçamento: %s %s",
										new Object[] { rsetTGMCFG.getBigDecimal("CODMETA"),
												TimeUtils.formataDDMMYYYY(parTGFMET.parDtRef) }));
							}

							if (parTGFMET.parCodEmp.intValue() != 0)
								observacao.append(" Empresa: ").append(parTGFMET.parCodEmp);
							if (parTGFMET.parCodCenCus.intValue() != 0)
								observacao.append(" CR: ").append(parTGFMET.parCodCenCus);
							if (parTGFMET.parCodNat.intValue() != 0)
								observacao.append(" Natureza: ").append(parTGFMET.parCodNat);
							if (parTGFMET.parCodProj.intValue() != 0)
								observacao.append(" Projeto: ").append(parTGFMET.parCodProj);
							if (parTGFMET.parCodParc.intValue() != 0)
								observacao.append(" Parceiro: ").append(parTGFMET.parCodParc);
							if (parTGFMET.parCodReg.intValue() != 0)
								observacao.append(" Região: ").append(parTGFMET.parCodReg);
							if (parTGFMET.parCodGer.intValue() != 0)
								observacao.append(" Gerente: ").append(parTGFMET.parCodGer);
							if (parTGFMET.parCodVend.intValue() != 0)
								observacao.append(" Vendedor: ").append(parTGFMET.parCodVend);
							if (parTGFMET.parCodCid.intValue() != 0)
								observacao.append(" Cidade: ").append(parTGFMET.parCodCid);
							if (parTGFMET.parCodUf.intValue() != 0)
								observacao.append(" Cód.UF: ").append(parTGFMET.parCodUf);
							if (parTGFMET.parCodPais.intValue() != 0)
								observacao.append(" Pais: ").append(parTGFMET.parCodPais);
							if (parTGFMET.parCodTipParc.intValue() != 0)
								observacao.append(" Tip.Parc.: ").append(parTGFMET.parCodTipParc);

							// The sequence is nonzero only when the counter is already positive.
							// Each request then takes the next number.
							BigDecimal sequencia = this.sequenciaLiberacaoMetasDespesa > 0
									? BigDecimal.valueOf(this.sequenciaLiberacaoMetasDespesa)
									: BigDecimal.ZERO;

							liberacao = new LiberacaoSolicitada(this.nuFin, "TGFFIN", 16, sequencia, observacao.toString(),
									BigDecimalUtil.valueOf(max), BigDecimalUtil.valueOf(this.valor),
									BigDecimalUtil.valueOf(total), BigDecimal.ZERO, codRequisit);

							if (sequencia.compareTo(BigDecimal.ZERO) > 0) {
								this.sequenciaLiberacaoMetasDespesa++;
							}
						} else { // Sem financeiro: a liberação é solicitada sobre a nota
							liberacao = new LiberacaoSolicitada(this.nuNota, "TGFCAB", 16, BigDecimal.ZERO,
									"", BigDecimalUtil.valueOf(max), BigDecimalUtil.valueOf(this.valor),
									BigDecimalUtil.valueOf(total), BigDecimal.ZERO, codRequisit);
						}
						if (liberacao != null) {
							liberacao.setCodTipOper(this.codTipOper);
							liberacao.setCodCenCus(this.codCenCus);

							// maiorMax starts at zero on each row, so this runs whenever the limit
							// is not negative. It drops unapproved requests, including those
							// queued in this call for the same financial record.
							if (maiorMax <= max) {
								maiorMax = max;

								LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.nuFin, "TGFFIN", BigDecimal.ZERO,
										16);

								Iterator<LiberacaoSolicitada> libIterator = this.liberacoesSolicitadas.iterator();

								while (libIterator.hasNext()) {
									LiberacaoSolicitada lib = libIterator.next();
									if (lib.getChave().compareTo(this.nuFin) == 0) {
										libIterator.remove();
									}
								}
							}

							// A nonzero approved value returned here replaces the limit for the
							// checks below.
							LiberacaoAlcadaHelper.processarLiberacao(liberacao);

							if (BigDecimalUtil.getValueOrZero(liberacao.getVlrLiberado())
									.compareTo(BigDecimal.ZERO) != 0) {
								max = liberacao.getVlrLiberado().doubleValue();
							}

							// Under "S", a request is still needed while the approved value stays
							// below the total.
							boolean pedirSolicitacao = "S".equals(tipoMsg)
									&& liberacao.getVlrLiberado().doubleValue() < total;

							if (liberacao.isPendente() || pedirSolicitacao) {
								resultado = false;

								this.liberacoesSolicitadas.add(liberacao);
								this.mensagens.add(msg);
							}

							// The exception is raised only when no pending request has already set
							// the result to false.
							if (max < total && !isEstouroDeOrcamentoLiberado(liberacao, max) && resultado) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00971",
										new Exception("Despesa acima do permitido na liberação."));
							}
						}
					} else if (!"I".equals(tipoMsg)) {
						this.mensagens.add(msg);
						LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.nuFin, "TGFFIN", BigDecimal.ZERO,
								16);
					} else { // É informativa, apenas elimina as solicitações antigas
						LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.nuFin, "TGFFIN", BigDecimal.ZERO,
								16);
					}
				}
			} // Fim while rsetTGMCFG
		} finally {
			// Runs on the early return and on every exception as well.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return resultado;
	}

	/* LUGAR ELABORADO PARA A VALIDACAO DO RETORNO DA ALCADA */
	public static boolean isEstouroDeOrcamentoLiberado(LiberacaoSolicitada liberacao, double vlrLiberado)
			throws Exception {
		boolean ehEvento16 = liberacao.getEvento() == 16;
		boolean montanteLiberado = vlrLiberado > 0.0 && (vlrLiberado >= BigDecimalUtil
				.getValueOrZero(liberacao.getVlrTotal()).doubleValue());
		boolean temNivelDeAprovacao = temNivAprov();

		return !temNivelDeAprovacao && ehEvento16 && montanteLiberado;
	}

	/**
	 * Transfers for the financial record and the note, excluding types C and M. A null or zero
	 * note also filters on status, but nuNota is still bound as given.
	 */
	public static Collection listTransferencias(BigDecimal nuFin, BigDecimal nuNota) throws Exception {
		String where = "this.NUFIN = ? AND this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M'";

		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0) {
			where = where + "AND STATUS <> 'A'";
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection transferencias = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("Transferencia", where, new Object[] { nuFin, nuNota }));

		return transferencias;
	}

	public static Collection listTransferencias(BigDecimal nuNota) throws Exception {
		String where = "this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M' AND STATUS <> 'A'";

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection transferencias = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("Transferencia", where, new Object[] { nuNota }));

		return transferencias;
	}

	/**
	 * True when a type C transfer exists on any note this one originated from through TGFVAR,
	 * ignoring rows that point to the note itself. The ordering does not affect the result.
	 */
	public static boolean existeTransfCompAnteriores(BigDecimal nuNota) throws Exception {
		StringBuffer whereBuf = new StringBuffer();
		whereBuf.append(" this.TIPO = 'C' ");
		whereBuf.append(" AND TGMTRA.NUNOTA IN ( ");
		whereBuf.append("   SELECT DISTINCT VAR.NUNOTAORIG ");
		whereBuf.append("   FROM TGFVAR VAR ");
		whereBuf.append("   WHERE VAR.NUNOTA = ? ");
		whereBuf.append("     AND VAR.NUNOTA <> VAR.NUNOTAORIG) ");

		FinderWrapper finder = new FinderWrapper("Transferencia", whereBuf.toString(), new Object[] { nuNota });
		finder.setOrderBy(" this.CODMETA, this.CODCENCUS, this.CODNAT, this.CODPROJ, this.SEQUENCIAITE ");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection compromAnt = dwfEntityFacade.findByDynamicFinder(finder);
		return !compromAnt.isEmpty();
	}

	/**
	 * Pending means the status is not 'A' and the type is neither C nor M.
	 */
	public static boolean existeLibOrcamentoPendentes(BigDecimal nuNota) throws Exception {
		String where = "this.NUNOTA = ? AND this.STATUS <> 'A' AND this.TIPO NOT IN('C', 'M') ";

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection transferencias = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("Transferencia", where, new Object[] { nuNota }));

		return !transferencias.isEmpty();
	}

}
