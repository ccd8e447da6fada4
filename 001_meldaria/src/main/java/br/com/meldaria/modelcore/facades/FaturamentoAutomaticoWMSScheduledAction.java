/*
 * Runs as a scheduled job that bills pending orders for every company with an active
 * automatic-billing row in TGWFATAUTO, then confirms the resulting notes, generates NF-e batches
 * and queues an HTML summary e-mail. processarFaturamentoAutomaticoWMS reads the configurations
 * and, per company, loads the pending orders in a short session. Under a registered service
 * context it then calls faturar, confirmar, gerarLotes and enviarEmail in that order, each fed by
 * the maps the previous step returned. Each order is billed, and each note confirmed, in its own
 * transaction, so a failure is written to LogFaturamentoAutomaticoWMS and reported without undoing
 * the others. Last, the company's last-run timestamp is written back.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.CentralNotasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class FaturamentoAutomaticoWMSScheduledAction implements ScheduledAction {

	/**
	 * Situation codes compared with the configured SITUACAO. Each SITUACOES_ list below is one
	 * code followed by the codes declared after it, as comma-separated text that replaces
	 * $SITUACOES in the pending-orders query.
	 */
	private static final String AGUARDANDO_FORMACAO_DE_VOLUMES = "98";
	private static final String AGUARDANDO_CONFERENCIA_VOLUMES = "17";
	private static final String CONFERENCIA_VALIDADA = "9";
	private static final String CONCLUIDO = "16";

	/**
	 * Example: a configured situation of AGUARDANDO_CONFERENCIA_VOLUMES selects the next list,
	 * giving "17,9,16", so orders already past that stage are picked up as well.
	 */
	private static final String SITUACOES_AGUARDANDO_FORMACAO_DE_VOLUMES = AGUARDANDO_FORMACAO_DE_VOLUMES + "," + AGUARDANDO_CONFERENCIA_VOLUMES
			+ "," + CONFERENCIA_VALIDADA + "," + CONCLUIDO;
	private static final String SITUACOES_AGUARDANDO_CONFERENCIA_VOLUMES = AGUARDANDO_CONFERENCIA_VOLUMES + "," + CONFERENCIA_VALIDADA + ","
			+ CONCLUIDO;
	private static final String SITUACOES_CONFERENCIA_VALIDADA = CONFERENCIA_VALIDADA + "," + CONCLUIDO;
	private static final String SITUACOES_CONCLUIDO = CONCLUIDO;

	/**
	 * Every exception is caught and only printed, so a failed run ends quietly and the scheduler
	 * calls onTime again on its next tick.
	 */
	@Override
	public void onTime(ScheduledActionContext context) {
		try {
			processarFaturamentoAutomaticoWMS();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * An exception from reading the configurations or pending orders has no catch here, so it
	 * leaves the company loop and skips the remaining companies for this run. Billing and
	 * confirmation failures are caught per order inside faturar and confirmar instead.
	 */
	private void processarFaturamentoAutomaticoWMS() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<ConfigFatAuto> empresasFatAutoWMS = getConfigFatAutoWMS(dwfFacade);
		if (!empresasFatAutoWMS.isEmpty()) {
			for (ConfigFatAuto config : empresasFatAutoWMS) {
				// The handle is reset to null once the read session closes, so this outer finally
				// does not close the same handle a second time.
				JapeSession.SessionHandle hnd = null;
				try {
					Map<BigDecimal, Pedido> pedidosPendentes = new HashMap<BigDecimal, Pedido>();
					JdbcWrapper jdbc = null;
					try {
						hnd = JapeSession.open();
						jdbc = dwfFacade.getJdbcWrapper();
						jdbc.openSession();
						// Pending orders are read in their own session, which is closed before
						// billing starts. faturar and confirmar then open a separate session for
						// each order.
						pedidosPendentes = getPedidosPendentes(dwfFacade, jdbc, config);
					} finally {
						JdbcWrapper.closeSession(jdbc);
						JapeSession.close(hnd);
						hnd = null;
					}
					// With no pending orders nothing is billed, no e-mail is queued and
					// DTULTFATCONFSEP is left unchanged, because the update sits inside this
					// branch.
					if (!pedidosPendentes.isEmpty()) {
						ServiceContext sctx = null;
						String dataHoraInicio = null;
						String dataHoraFim = null;
						try {
							// Billing and confirmation code read the current authentication, so a
							// synthetic one is registered first and its user id is published as
							// usuario_logado.
							sctx = registryServiceContext();
							AuthenticationInfo auth = (AuthenticationInfo) sctx.getAutentication();
							JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
							// Start and end times are minute-precision text. They feed the e-mail
							// title, and the end time is parsed back when DTULTFATCONFSEP is
							// stored.
							dataHoraInicio = TimeUtils.getNow("dd/MM/yyyy HH:mm");
							ResultFaturar resultFaturar = faturar(dwfFacade, pedidosPendentes, config);
							// Only orders that produced a note are passed on, because confirmar
							// iterates pedidosFaturados and not the full pending map.
							ResultConfirmar resultConfirmar = confirmar(dwfFacade, pedidosPendentes, resultFaturar.pedidosFaturados);
							gerarLotes(resultConfirmar.notasGerarLotes);
							dataHoraFim = TimeUtils.getNow("dd/MM/yyyy HH:mm");
							enviarEmail(dwfFacade, config, pedidosPendentes, resultFaturar, resultConfirmar, dataHoraInicio, dataHoraFim);
						} finally {
							// The context is unregistered even when a step throws. dataHoraFim is
							// set only after gerarLotes returns, so an earlier failure leaves it
							// null and the last-run date is not advanced. An error from that
							// update is swallowed so it cannot replace an exception already in
							// flight.
							unregistryServiceContext(sctx);
							try {
								atualizarDataUltimoFaturamento(dwfFacade, config.codEmp, dataHoraFim);
							} catch (Exception ignored) {
							}
						}
					}
				} finally {
					JapeSession.close(hnd);
				}
			}
		}
	}

	/**
	 * Bills each pending order alone through CentralFaturamento, in a low-priority transaction. On
	 * success the order maps to its first generated note in pedidosFaturados. On failure the
	 * message goes to errorLog and the transaction is cancelled, and the finally block records the
	 * log entry in pedidosNaoFaturados and in the log table.
	 */
	private ResultFaturar faturar(final EntityFacade dwfFacade, Map<BigDecimal, Pedido> pedidosPendentes, final ConfigFatAuto config)
			throws Exception {
		ResultFaturar resultFaturar = new ResultFaturar();
		Iterator<Map.Entry<BigDecimal, Pedido>> it = pedidosPendentes.entrySet().iterator();
		while (it.hasNext()) {
			// Both collections are created fresh for each order and declared final so the
			// anonymous TXBlock can fill them. The finally block after execWithTX reads errorLog
			// to decide whether this order failed.
			final StringBuffer errorLog = new StringBuffer();
			final Collection<BigDecimal> grupoNotasFat = new ArrayList<BigDecimal>();
			Map.Entry<BigDecimal, Pedido> entry = it.next();
			Pedido pedido = entry.getValue();
			final Pedido finalPedido = pedido;
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						JdbcWrapper jdbc = null;
						try {
							jdbc = dwfFacade.getJdbcWrapper();
							jdbc.openSession();
							// These flags put CentralFaturamento into its purchase/sale and
							// billing-validation modes. They are cleared in the finally block so
							// they do not carry over to the next order on the same thread.
							JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
							JapeSession.putProperty("validacao.metas.modo.faturamento", true);
							CentralFaturamento.ConfiguracaoFaturamento cfg = getConfiguracaoFaturamento(jdbc, finalPedido, config);
							CentralFaturamento centralFaturamento = new CentralFaturamento();
							centralFaturamento.setConfiguracaoFaturamento(cfg);
							Collection<BigDecimal> nuNotaCollection = new ArrayList<BigDecimal>();
							// Exactly one order is passed per call, so every note number returned
							// belongs to this order.
							nuNotaCollection.add(finalPedido.nuNota);
							grupoNotasFat.addAll(centralFaturamento.faturar(nuNotaCollection, jdbc));
							// An empty result is turned into a registered error. The catch just
							// below then copies its message into errorLog, the same way as any
							// other billing failure.
							if (!grupoNotasFat.iterator().hasNext()) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02771",
										new Exception("Nenhuma nota gerada pela Central de Faturamento durante o Faturamento Autom\u00e1ico do WMS."));
							} else {
								// Only the first note returned is kept as this order's note.
								// Confirmation and the e-mail use this single pairing.
								resultFaturar.pedidosFaturados.put(finalPedido.nuNota, grupoNotasFat.iterator().next());
							}
						} catch (Exception ex) {
							// Some exceptions carry no message, so a fixed fallback text keeps the
							// log entry readable.
							String msg = ex.getMessage();
							if (msg == null) {
								msg = "Falha no faturamento.";
							}
							errorLog.append("Problemas no faturamento do pedido ");
							errorLog.append("'").append(finalPedido.nuNota).append("'.");
							errorLog.append("\nMensagem de erro: ").append(msg);
							// The error text is already in errorLog, a variable outside the
							// transaction, so it survives the rollback this exception triggers.
							throw new JapeSession.CanceledTransactionException();
						} finally {
							JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
							JapeSession.putProperty("validacao.metas.modo.faturamento", false);
							JdbcWrapper.closeSession(jdbc);
						}
					}
				});
			} finally {
				JapeSession.close(hnd);
				if (errorLog.length() > 0) {
					// The note number is null because billing produced no note. The e-mail later
					// shows a blank note cell for these entries.
					LogFatAuto logFatAuto = new LogFatAuto(finalPedido.nuNota, null, errorLog.toString());
					resultFaturar.pedidosNaoFaturados.add(logFatAuto);
					registrarLogFatAutoWMS(dwfFacade, logFatAuto);
				}
			}
		}
		return resultFaturar;
	}

	/**
	 * Confirms each billed note in its own low-priority transaction and collects two outputs:
	 * notes that are confirmed or need no confirmation, and notes that failed or still await
	 * release. Only notes actually confirmed here are queued for batch generation.
	 */
	private ResultConfirmar confirmar(final EntityFacade dwfFacade, Map<BigDecimal, Pedido> pedidosPendentes,
			Map<BigDecimal, BigDecimal> pedidosFaturados) throws Exception {
		ResultConfirmar resultConfirmar = new ResultConfirmar();
		Iterator<Map.Entry<BigDecimal, BigDecimal>> it = pedidosFaturados.entrySet().iterator();
		while (it.hasNext()) {
			final StringBuffer errorLog = new StringBuffer();
			Map.Entry<BigDecimal, BigDecimal> entry = it.next();
			final BigDecimal nuPedido = entry.getKey();
			final BigDecimal nuNota = entry.getValue();

			// The lookup always finds the order, because pedidosFaturados keys come from
			// pedidosPendentes keys. When the destination operation is flagged NAOINCCONF or
			// BASENUMERACAO, the note counts as confirmed without running confirmation, and it is
			// not queued for batches.
			if ("S".equals(pedidosPendentes.get(nuPedido).tipOperDestinoNaoIncConf)
					|| "S".equals(pedidosPendentes.get(nuPedido).tipOperDestinoBaseNumeracao)) {
				resultConfirmar.notasConfirmadas.put(nuPedido, nuNota);
			} else {
				JapeSession.SessionHandle hnd = null;
				try {
					hnd = JapeSession.open();
					hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							JdbcWrapper jdbc = null;
							try {
								jdbc = dwfFacade.getJdbcWrapper();
								jdbc.openSession();
								// The rule bus is built from regrasConfirmacaoCAC.xml for the
								// current authentication. After confirmarNota it reports whether
								// any release was requested.
								BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml",
										AuthenticationInfo.getCurrent());
								ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras, true);
								// The header is re-read after confirmation so that STATUSNOTA
								// reflects what confirmarNota did.
								DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
								// A note not in status L that has pending release requests is
								// reported as unconfirmed. This branch does not throw, so the
								// transaction is not cancelled, but the note is left out of
								// notasConfirmadas and notasGerarLotes.
								if (!"L".equals(cabVO.asString("STATUSNOTA")) && CollectionUtils.isNotEmpty(bRegras.getLiberacoesSolicitadas())) {
									errorLog.append("Problemas na confirmação da nota ");
									errorLog.append("'").append(nuNota).append("'.");
									errorLog.append("\nMensagem: Nota pendente de liberação.");
								} else {
									Nota nota = new Nota();
									nota.nuNota = nuNota;
									// A note counts as NF-e only when both its operation type and
									// its company are NF-e according to ComercialUtils. Only those
									// notes reach batch generation.
									nota.ehNFe = ComercialUtils.ehTopNFE(cabVO) && ComercialUtils.ehEmpNFE(cabVO);
									resultConfirmar.notasGerarLotes.add(nota);
									resultConfirmar.notasConfirmadas.put(nuPedido, nuNota);
								}
							} catch (Exception ex) {
								String msg = ex.getMessage();
								if (msg == null) {
									msg = "Falha na confirmação.";
								}
								errorLog.append("Problemas na confirmação da nota ");
								errorLog.append("'").append(nuNota).append("'.");
								errorLog.append("\nMensagem de erro: ").append(msg);
								throw new JapeSession.CanceledTransactionException();
							} finally {
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
				} finally {
					JapeSession.close(hnd);
					if (errorLog.length() > 0) {
						// Unlike billing failures, a confirmation failure carries both the order
						// and the note number, so the e-mail can fill the note column.
						LogFatAuto logFatAuto = new LogFatAuto(nuPedido, nuNota, errorLog.toString());
						resultConfirmar.notasNaoConfirmadas.add(logFatAuto);
						registrarLogFatAutoWMS(dwfFacade, logFatAuto);
					}
				}
			}
		}
		return resultConfirmar;
	}

	/**
	 * Keeps only the NF-e notes. When there are any, it registers them as one note session,
	 * resolves their NF-e version and generates batches only for version 2 or higher. The session
	 * is always finalized and the context flags are always removed, even when generation throws.
	 */
	private void gerarLotes(Collection<Nota> notasConfirmadas) throws Exception {
		Collection<BigDecimal> nfes = new ArrayList<BigDecimal>();
		for (Nota nota : notasConfirmadas) {
			if (nota.ehNFe) {
				nfes.add(nota.nuNota);
			}
		}
		if (!nfes.isEmpty()) {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
				JapeSession.putProperty("br.com.meldaria.mgecom.validar.controle.acesso.confirmacao", Boolean.TRUE);
				String sessaoNota = null;
				try {
					// If registration throws, sessaoNota is still null when finalizaSessao runs in
					// the finally block.
					sessaoNota = CentralNotasUtil.registrarSessaoNotas(nfes);
					int versaoNFe = ServicosNFeHelper2.resolveVersoesNFe(nfes);
					if (versaoNFe >= 2) {
						ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();
						nfeHelper.gerarLotes(nfes);
					}
				} finally {
					CentralNotasUtil.finalizaSessao(sessaoNota);
				}
			} finally {
				JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
				JapeSessionContext.removeProperty("br.com.meldaria.mgecom.validar.controle.acesso.confirmacao");
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * Reads every active TGWFATAUTO row, joined with TSIEMP for the trade name, into one
	 * ConfigFatAuto per row. Each row's JSON filter is compiled while the result set is open.
	 */
	private Collection<ConfigFatAuto> getConfigFatAutoWMS(final EntityFacade dwfFacade) throws Exception {
		final Collection<ConfigFatAuto> empresasFatAutoWMS = new ArrayList<ConfigFatAuto>();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					NativeSql selectTGWFATAUTO = null;
					try {
						jdbc = dwfFacade.getJdbcWrapper();
						jdbc.openSession();
						selectTGWFATAUTO = new NativeSql(jdbc);
						selectTGWFATAUTO.appendSql(
								" SELECT FAT.CODEMP, EMP.NOMEFANTASIA, FAT.SERIENOTA, FAT.SITUACAO, FAT.DTULTFATCONFSEP, FAT.ENVNOTAFAT, FAT.ENVPEDNAOFAT, FAT.EMAIL, FAT.FILTROFATAUTO ");
						selectTGWFATAUTO.appendSql(" FROM TGWFATAUTO FAT ");
						selectTGWFATAUTO.appendSql(" INNER JOIN TSIEMP EMP ON EMP.CODEMP = FAT.CODEMP ");
						selectTGWFATAUTO.appendSql(" WHERE FAT.ATIVO = 'S' ");
						ResultSet rs = null;
						try {
							rs = selectTGWFATAUTO.executeQuery();
							while (rs.next()) {
								ConfigFatAuto conf = new ConfigFatAuto();
								conf.filtroCabFatAuto = getWhereFiltroFatAuto(rs.getString("FILTROFATAUTO"), dwfFacade);
								conf.codEmp = rs.getBigDecimal("CODEMP");
								conf.nomeEmp = rs.getString("NOMEFANTASIA");
								conf.serie = rs.getString("SERIENOTA");
								conf.situacao = rs.getString("SITUACAO");
								conf.dataUltFat = rs.getTimestamp("DTULTFATCONFSEP");
								conf.envNotaFat = rs.getString("ENVNOTAFAT").equals("S");
								// A null ENVPEDNAOFAT counts as not sending the unbilled-orders
								// section.
								conf.envPedNaoFat = rs.getString("ENVPEDNAOFAT") != null ? rs.getString("ENVPEDNAOFAT").equals("S") : false;
								conf.email = rs.getString("EMAIL");
								empresasFatAutoWMS.add(conf);
							}
						} finally {
							JdbcUtils.closeResultSet(rs);
						}
					} finally {
						NativeSql.releaseResources(selectTGWFATAUTO);
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}

		return empresasFatAutoWMS;
	}

	/**
	 * Loads the pending-orders SQL from the resource quePedidosFatAutoWMS.sql. It splices in the
	 * compiled filter's extra tables and WHERE clause, binds company and date, substitutes the
	 * situation list, and returns the rows keyed by NUNOTA. Rows with the same NUNOTA collapse,
	 * and the last one wins.
	 */
	private Map<BigDecimal, Pedido> getPedidosPendentes(EntityFacade dwfFacade, JdbcWrapper jdbc, ConfigFatAuto config) throws Exception {
		Map<BigDecimal, Pedido> pedidosPendentes = new HashMap<BigDecimal, Pedido>();
		NativeSql quePedidos = null;
		try {
			quePedidos = new NativeSql(jdbc);
			quePedidos.loadSql(FaturamentoAutomaticoWMSScheduledAction.class, "quePedidosFatAutoWMS.sql");

			EntityDAO.CompiledCriteria compiledCriteria = config.filtroCabFatAuto;
			if (compiledCriteria != null) {
				String compFrom = StringUtils.getEmptyAsNull(compiledCriteria.getFrom());
				if (compFrom != null) {
					StringUtils.replaceString("/* ${tabelas} */", compFrom, quePedidos.getSqlBuf());
				}
			}
			String compWhere = null;
			if (compiledCriteria != null) {
				compWhere = StringUtils.getEmptyAsNull(compiledCriteria.getWhere());
				if (compWhere != null) {
					// The filter's WHERE text is wrapped in parentheses, so an OR inside it cannot
					// widen the query's own conditions. Its parameters are added in the same order
					// as its placeholders.
					quePedidos.appendSql(" AND (").appendSql(compWhere).appendSql(")");
					quePedidos.addParameter(compiledCriteria.getParams());
				}
			}

			// The date bound below subtracts 86400000 ms (24 hours) from the stored last run. For
			// example, a last run at 08:00 selects orders from 08:00 on the previous day, so
			// orders near the boundary are read again.
			quePedidos.setNamedParameter("CODEMP", config.codEmp);
			// one day before the last run
			quePedidos.setNamedParameter("DTULTFATCONFSEP", new Timestamp(config.dataUltFat.getTime() - 86400000L));

			// The configured situation picks which list replaces $SITUACOES. Any other value
			// raises a registered error, which stops the run for this company and all later ones.
			if (AGUARDANDO_FORMACAO_DE_VOLUMES.equals(config.situacao)) {
				StringUtils.replaceString("$SITUACOES", SITUACOES_AGUARDANDO_FORMACAO_DE_VOLUMES, quePedidos.getSqlBuf());
			} else if (AGUARDANDO_CONFERENCIA_VOLUMES.equals(config.situacao)) {
				StringUtils.replaceString("$SITUACOES", SITUACOES_AGUARDANDO_CONFERENCIA_VOLUMES, quePedidos.getSqlBuf());
			} else if (CONFERENCIA_VALIDADA.equals(config.situacao)) {
				StringUtils.replaceString("$SITUACOES", SITUACOES_CONFERENCIA_VALIDADA, quePedidos.getSqlBuf());
			} else if (CONCLUIDO.equals(config.situacao)) {
				StringUtils.replaceString("$SITUACOES", SITUACOES_CONCLUIDO, quePedidos.getSqlBuf());
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02772",
						new Exception("A situação da separação, configurada para a empresa " + config.codEmp + " é inválida."));
			}

			ResultSet rs = null;
			try {
				rs = quePedidos.executeQuery();
				while (rs.next()) {
					Pedido pedido = getPedidoPorResultSet(rs);
					// Orders are keyed by note number. The same key is used throughout faturar,
					// confirmar and enviarEmail to find an order again.
					BigDecimal chave = pedido.nuNota;
					pedidosPendentes.put(chave, pedido);
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(quePedidos);
		}
		return pedidosPendentes;
	}

	/**
	 * Builds the billing configuration for one order. A missing destination operation raises a
	 * registered error, which faturar records as that order's failure. The note is billed
	 * unconfirmed, with entry/exit date and time set to now, because confirmar handles
	 * confirmation as a separate step.
	 */
	private CentralFaturamento.ConfiguracaoFaturamento getConfiguracaoFaturamento(JdbcWrapper jdbc, Pedido pedido, ConfigFatAuto config)
			throws Exception {
		if (pedido.codTipOperDestino == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02773",
					new Exception("Nenhuma TOP de destino foi encontrada para o pedido: " + pedido.nuNota));
		}

		CentralFaturamento.ConfiguracaoFaturamento cfg = new CentralFaturamento.ConfiguracaoFaturamento();
		cfg.setCodTipOper(pedido.codTipOperDestino);
		cfg.setUsaTopDestino(false);
		cfg.setDtFaturamento(TimeUtils.getNow());
		cfg.setUmaNotaPorPedido(false);
		// The order's own series takes precedence. For example, an order with a null SERIENOTA and
		// a company series of "1" is billed in series "1".
		if (pedido.serieNota == null) {
			cfg.setSerie(config.serie);
		} else {
			cfg.setSerie(pedido.serieNota);
		}
		cfg.setDtEntSai(TimeUtils.getNow());
		cfg.setHrEntSai(TimeUtils.getNow());
		cfg.setFaturamentoNormal(true);
		cfg.setConfirmarNota(false);
		cfg.setFaturaEmEstoque(false);
		cfg.setDeixarItemPendente(false);
		cfg.setValidarData(false);
		cfg.setEhWizardFaturamento(false);
		return cfg;
	}

	/**
	 * Looks up the TGFREP row with TIPREST 'D' for the given origin operation and returns its
	 * CODCOLREST. If there is no row it returns null, and if there are several it takes the first
	 * one the result set gives.
	 */
	private BigDecimal getCodTipOperDestino(JdbcWrapper jdbc, BigDecimal codTipOperOrig) throws Exception {
		NativeSql sqlTop = null;
		ResultSet rsTop = null;
		BigDecimal codTipOperDest = null;
		try {
			sqlTop = new NativeSql(jdbc);
			sqlTop.appendSql("SELECT CODCOLREST ");
			sqlTop.appendSql("FROM TGFREP ");
			sqlTop.appendSql("WHERE TIPREST = 'D' ");
			sqlTop.appendSql("AND CODTIPOPER = :CODTIPOPERORIG ");
			sqlTop.setNamedParameter("CODTIPOPERORIG", codTipOperOrig);
			rsTop = sqlTop.executeQuery();
			if (rsTop.next()) {
				codTipOperDest = rsTop.getBigDecimal("CODCOLREST");
			}
		} finally {
			JdbcUtils.closeResultSet(rsTop);
			NativeSql.releaseResources(sqlTop);
		}
		return codTipOperDest;
	}

	/**
	 * The context is made current with the synthetic authentication. It must be paired with
	 * unregistryServiceContext, which also unregisters that authentication.
	 */
	private ServiceContext registryServiceContext() throws Exception {
		AuthenticationInfo auth = registryAuthenticationInfo();
		ServiceContext sctx = new ServiceContext(null);
		sctx.setAutentication(auth);
		sctx.makeCurrent();
		return sctx;
	}

	private void unregistryServiceContext(ServiceContext sctx) throws Exception {
		sctx.unregistry();
		unregistryAuthenticationInfo();
	}

	private AuthenticationInfo registryAuthenticationInfo() throws Exception {
		StringBuffer authID = new StringBuffer();
		// The id text joins the current milliseconds, zero and this object's identity hash. Its
		// String hashCode becomes the integer passed to AuthenticationInfo, so ids differ between
		// runs.
		authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':').append(hashCode());

		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, new Integer(authID.toString().hashCode()));
		auth.makeCurrent();
		return auth;
	}

	private void unregistryAuthenticationInfo() throws Exception {
		AuthenticationInfo.unregistry();
	}

	/**
	 * Does nothing when dataHoraFim is null. Otherwise it parses the minute-precision text back
	 * into a Timestamp, so seconds of the real end time are lost, and stores it for the company.
	 */
	private void atualizarDataUltimoFaturamento(final EntityFacade dwfFacade, final BigDecimal empresa, final String dataHoraFim) throws Exception {
		if (dataHoraFim != null) {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						JdbcWrapper jdbc = null;
						NativeSql updateTGWFATAUTO = null;
						try {
							jdbc = dwfFacade.getJdbcWrapper();
							jdbc.openSession();
							updateTGWFATAUTO = new NativeSql(jdbc);
							updateTGWFATAUTO.appendSql("UPDATE TGWFATAUTO ");
							updateTGWFATAUTO.appendSql("SET DTULTFATCONFSEP = :DTULTFATCONFSEP ");
							updateTGWFATAUTO.appendSql("WHERE CODEMP = :CODEMP");
							updateTGWFATAUTO.setNamedParameter("DTULTFATCONFSEP", TimeUtils.buildTimestamp(dataHoraFim));
							updateTGWFATAUTO.setNamedParameter("CODEMP", empresa);
							updateTGWFATAUTO.executeUpdate();
						} finally {
							NativeSql.releaseResources(updateTGWFATAUTO);
							JdbcWrapper.closeSession(jdbc);
						}
					}
				});
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * Entries with empty log text are skipped. Each stored entry is written in its own
	 * transaction, apart from the billing transaction that may have been cancelled, so the log row
	 * is kept either way.
	 */
	private void registrarLogFatAutoWMS(final EntityFacade dwfFacade, final LogFatAuto logFatAuto) throws Exception {
		if (StringUtils.getEmptyAsNull(logFatAuto.log) == null) {
			return;
		}
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LogFaturamentoAutomaticoWMS");
					vo.setProperty("NUNOTA", logFatAuto.nuPedido);
					vo.setProperty("NUMNOTA", logFatAuto.nuNota);
					vo.setProperty("LOG", logFatAuto.log.toCharArray());
					dwfFacade.createEntity("LogFaturamentoAutomaticoWMS", (EntityVO) vo);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns without doing anything when no address is configured. The HTML body has a section of
	 * confirmed notes when envNotaFat is set, and a section of billing and confirmation failures
	 * when envPedNaoFat is set; each appears only if it has rows. One queue row per address is
	 * created in a single transaction.
	 */
	private void enviarEmail(EntityFacade dwfFacade, ConfigFatAuto config, Map<BigDecimal, Pedido> pedidosPendentes,
			ResultFaturar resultFaturar, ResultConfirmar resultConfirmar, String dataHoraInicio, String dataHoraFim) throws Exception {
		if (StringUtils.getEmptyAsNull(config.email) == null) {
			return;
		}
		final String openHeading = "<h4 style=\"font-family: Arial\">";
		final String closeHeading = "</h4>";
		final String lineBreak = "<br/>";

		final String openTable = "<table style=\"border:1px solid #BDC3C7;border-collapse:collapse\">";
		final String closeTable = "</table>";

		final String openTableRow = "<tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\">";
		final String closeTableRow = "</tr>";

		final String openTableHeaderCod = "<th align=\"left\" style=\"width:104px;min-width:104px;font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">";
		final String openTableHeaderDesc = "<th align=\"left\" style=\"width:104px;min-width:104px;font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">";
		final String openTableHeaderMsg = "<th align=\"left\" style=\"min-width:400px;font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">";
		final String closeTableHeader = "</th>";

		final String openTableCellCod = "<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">";
		final String openTableCellDesc = "<td align=\"left\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">";
		final String closeTableCell = "</td>";

		// Whitespace is removed before splitting on ';'. For example, " a ; b " yields ["a", "b"].
		final String[] emails = config.email.replaceAll("\\s+", "").split(";");
		final String assunto = I18nServerSideBundle.getString("lblAssunto", FaturamentoAutomaticoWMSScheduledAction.class, config.codEmp,
				config.nomeEmp, dataHoraFim);
		final StringBuffer mensagem = new StringBuffer();

		// A title is written only if at least one section will follow. For example, envNotaFat
		// true with no confirmed notes, and envPedNaoFat false, leaves the body empty.
		if ((config.envNotaFat && !resultConfirmar.notasConfirmadas.isEmpty())
				|| (config.envPedNaoFat && (!resultFaturar.pedidosNaoFaturados.isEmpty() || !resultConfirmar.notasNaoConfirmadas.isEmpty()))) {
			mensagem.append(
					openHeading + I18nServerSideBundle.getString("lblTitulo", FaturamentoAutomaticoWMSScheduledAction.class, new Object[] { dataHoraInicio, dataHoraFim })
							+ closeHeading + lineBreak);
			if (config.envNotaFat && !resultConfirmar.notasConfirmadas.isEmpty()) {
				mensagem.append(openHeading + I18nServerSideBundle.getString("lblNotasFaturadas", FaturamentoAutomaticoWMSScheduledAction.class)
						+ closeHeading)
						.append(openTable + openTableRow + openTableHeaderCod
								+ I18nServerSideBundle.getString("lblNota", FaturamentoAutomaticoWMSScheduledAction.class) + closeTableHeader)
						.append(openTableHeaderCod + I18nServerSideBundle.getString("lblPedido", FaturamentoAutomaticoWMSScheduledAction.class)
								+ closeTableHeader)
						.append(openTableHeaderCod + I18nServerSideBundle.getString("lblCodParc", FaturamentoAutomaticoWMSScheduledAction.class)
								+ closeTableHeader)
						.append(openTableHeaderDesc + I18nServerSideBundle.getString("lblNomeParc", FaturamentoAutomaticoWMSScheduledAction.class)
								+ closeTableHeader + closeTableRow);
				Iterator<Map.Entry<BigDecimal, BigDecimal>> it = resultConfirmar.notasConfirmadas.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<BigDecimal, BigDecimal> entry = it.next();
					BigDecimal nuPedido = entry.getKey();
					BigDecimal nuNota = entry.getValue();
					// This lookup always finds the order, because every key in notasConfirmadas
					// was taken from pedidosPendentes.
					Pedido pedido = pedidosPendentes.get(nuPedido);
					mensagem.append(openTableRow + openTableCellCod + nuNota + closeTableCell).append(openTableCellCod + nuPedido + closeTableCell)
							.append(openTableCellCod + pedido.codParc + closeTableCell)
							.append(openTableCellDesc + pedido.nomeParc + closeTableCell + closeTableRow);
				}
				mensagem.append(closeTable + lineBreak);
			}
			if (config.envPedNaoFat && (!resultFaturar.pedidosNaoFaturados.isEmpty() || !resultConfirmar.notasNaoConfirmadas.isEmpty())) {
				mensagem.append(openHeading + I18nServerSideBundle.getString("lblPedidosNaoFaturados", FaturamentoAutomaticoWMSScheduledAction.class)
						+ closeHeading)
						.append(openTable + openTableRow + openTableHeaderCod
								+ I18nServerSideBundle.getString("lblNota", FaturamentoAutomaticoWMSScheduledAction.class) + closeTableHeader)
						.append(openTableHeaderCod + I18nServerSideBundle.getString("lblPedido", FaturamentoAutomaticoWMSScheduledAction.class)
								+ closeTableHeader)
						.append(openTableHeaderCod + I18nServerSideBundle.getString("lblCodParc", FaturamentoAutomaticoWMSScheduledAction.class)
								+ closeTableHeader)
						.append(openTableHeaderDesc + I18nServerSideBundle.getString("lblNomeParc", FaturamentoAutomaticoWMSScheduledAction.class)
								+ closeTableHeader)
						.append(openTableHeaderMsg + I18nServerSideBundle.getString("lblLog", FaturamentoAutomaticoWMSScheduledAction.class)
								+ closeTableHeader + closeTableRow);
				for (LogFatAuto logFatAuto : resultFaturar.pedidosNaoFaturados) {
					Pedido pedido = pedidosPendentes.get(logFatAuto.nuPedido);
					// Billing failures have no note, so the first cell holds a single space.
					mensagem.append(openTableRow + openTableCellCod + " " + closeTableCell).append(openTableCellCod + logFatAuto.nuPedido + closeTableCell)
							.append(openTableCellCod + pedido.codParc + closeTableCell).append(openTableCellDesc + pedido.nomeParc + closeTableCell)
							.append(openTableCellDesc + logFatAuto.log + closeTableCell + closeTableRow);
				}
				for (LogFatAuto logFatAuto : resultConfirmar.notasNaoConfirmadas) {
					Pedido pedido = pedidosPendentes.get(logFatAuto.nuPedido);
					mensagem.append(openTableRow + openTableCellCod + logFatAuto.nuNota + closeTableCell)
							.append(openTableCellCod + logFatAuto.nuPedido + closeTableCell).append(openTableCellCod + pedido.codParc + closeTableCell)
							.append(openTableCellDesc + pedido.nomeParc + closeTableCell)
							.append(openTableCellDesc + logFatAuto.log + closeTableCell + closeTableRow);
				}
				mensagem.append(closeTable + lineBreak);
			}
		}

		// An empty body means no queue row is created for any address.
		if (mensagem.length() > 0) {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						for (String email : emails) {
							DynamicVO filaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
							filaVO.setProperty("EMAIL", email);
							filaVO.setProperty("CODCON", BigDecimal.ZERO);
							filaVO.setProperty("CODMSG", null);
							// Each row is queued as Pendente with TIPOENVIO E, a limit of three
							// sending attempts and the HTML MIME type.
							filaVO.setProperty("STATUS", "Pendente");
							filaVO.setProperty("TIPOENVIO", "E");
							filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
							filaVO.setProperty("ASSUNTO", assunto);
							filaVO.setProperty("MIMETYPE", "text/html");
							filaVO.setProperty("MENSAGEM", mensagem.toString().toCharArray());
							dwfFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
						}
					}
				});
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * Missing order, company, partner and sale-type numbers default to zero. The origin and
	 * destination operation numbers keep null, so getConfiguracaoFaturamento can detect a missing
	 * destination operation.
	 */
	private Pedido getPedidoPorResultSet(ResultSet rs) throws Exception {
		Pedido pedido = new Pedido();

		pedido.nuNota = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUNOTA"));
		pedido.codEmp = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODEMP"));
		pedido.codParc = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPARC"));
		pedido.nomeParc = rs.getString("NOMEPARC");
		pedido.codTipVenda = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODTIPVENDA"));
		pedido.codTipOper = rs.getBigDecimal("CODTIPOPER");
		pedido.serieNota = rs.getString("SERIENOTA");
		pedido.codTipOperDestino = rs.getBigDecimal("CODTIPOPERDESTINO");
		pedido.tipOperDestinoNaoIncConf = rs.getString("NAOINCCONF");
		pedido.tipOperDestinoBaseNumeracao = rs.getString("BASENUMERACAO");

		return pedido;
	}

	/**
	 * Reads the JSON object's "filter" array. The "$" text of each entry whose "active" flag is
	 * true is joined with AND and compiled against CabecalhoNota. For example, active expressions
	 * A and B become "A AND B". The result is null when the text is null or no entry is active.
	 */
	private EntityDAO.CompiledCriteria getWhereFiltroFatAuto(String filtroFatAutoStr, EntityFacade dwfFacade) throws Exception {
		StringBuffer filtroFatAutoBuff = new StringBuffer();
		Collection<Object> parameters = null;

		JsonObject jsObjFilter;
		JsonObject jsObjExpression;

		JsonObject filtroFatAuto = JsonUtils.convertStringToJsonObject(filtroFatAutoStr);
		if (filtroFatAuto != null) {
			for (JsonElement jsElement : filtroFatAuto.getAsJsonArray("filter")) {
				jsObjFilter = jsElement.getAsJsonObject();
				if (jsObjFilter.get("active").getAsBoolean()) {
					jsObjExpression = jsObjFilter.get("expression").getAsJsonObject();
					filtroFatAutoBuff.append(filtroFatAutoBuff.length() > 0 ? " AND " : "");
					filtroFatAutoBuff.append(jsObjExpression.get("$").getAsString());
				}
			}
		}

		EntityDAO.CompiledCriteria compiledCriteria = null;
		if (filtroFatAutoBuff.length() > 0) {
			compiledCriteria = dwfFacade.getDAOInstance("CabecalhoNota").buildCompiledCriteria(filtroFatAutoBuff.toString(), null, null, true);
		}

		return compiledCriteria;
	}

	/**
	 * Holds one active configuration row, with the flags already converted to booleans and the
	 * filter already compiled.
	 */
	private static class ConfigFatAuto {
		private BigDecimal codEmp;
		private String nomeEmp;
		private String serie;
		private String situacao;
		private Timestamp dataUltFat;
		private boolean envNotaFat;
		private boolean envPedNaoFat;
		private String email;

		/**
		 * Null when the configuration has no active filter expression. getPedidosPendentes then
		 * runs its SQL unchanged.
		 */
		private EntityDAO.CompiledCriteria filtroCabFatAuto;
	}

	/**
	 * A confirmed note, with the flag gerarLotes uses to keep only NF-e notes.
	 */
	private static class Nota {
		private BigDecimal nuNota;
		private boolean ehNFe;
	}

	/**
	 * Holds one pending-order row. Its nuNota doubles as the order key in every map of this class.
	 */
	private static class Pedido {
		private BigDecimal nuNota;
		private BigDecimal codEmp;
		private BigDecimal codParc;
		private String nomeParc;
		private BigDecimal codTipVenda;
		private BigDecimal codTipOper;
		private String serieNota;
		private BigDecimal codTipOperDestino;
		private String tipOperDestinoNaoIncConf;
		private String tipOperDestinoBaseNumeracao;

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}

			Pedido other = (Pedido) obj;
			String thisGroup = null;
			String otherGroup = null;

			thisGroup = String.valueOf(nuNota);
			otherGroup = String.valueOf(other.nuNota);

			// Note numbers are compared as text, so two null numbers compare equal (both "null").
			// BigDecimal values of different scale, such as 1 and 1.0, compare unequal.
			return thisGroup.equals(otherGroup);
		}
	}

	/**
	 * Holds a failure entry. nuNota stays null for billing failures and is set for confirmation
	 * failures.
	 */
	private static class LogFatAuto {
		private BigDecimal nuPedido;
		private BigDecimal nuNota;
		private String log;

		private LogFatAuto() {

		}

		private LogFatAuto(BigDecimal nuPedido, BigDecimal nuNota, String log) {
			this.nuPedido = nuPedido;
			this.nuNota = nuNota;
			this.log = log;
		}
	}

	/**
	 * pedidosFaturados maps each billed order to its note and is the only input confirmar
	 * iterates.
	 */
	private static class ResultFaturar {
		private Map<BigDecimal, BigDecimal> pedidosFaturados = new HashMap<BigDecimal, BigDecimal>();
		private Collection<LogFatAuto> pedidosNaoFaturados = new ArrayList<LogFatAuto>();
	}

	/**
	 * notasConfirmadas also holds notes whose confirmation was skipped, while notasGerarLotes
	 * holds only notes confirmed by confirmarNota and released. The e-mail reads the first map and
	 * gerarLotes the second.
	 */
	private static class ResultConfirmar {
		private Collection<Nota> notasGerarLotes = new ArrayList<Nota>();
		private Map<BigDecimal, BigDecimal> notasConfirmadas = new HashMap<BigDecimal, BigDecimal>();
		private Collection<LogFatAuto> notasNaoConfirmadas = new ArrayList<LogFatAuto>();
	}
}
