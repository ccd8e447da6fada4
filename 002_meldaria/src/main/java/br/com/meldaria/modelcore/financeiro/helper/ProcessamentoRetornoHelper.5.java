package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.ObjectStateManager;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Processes the occurrences read from a bank return file. Each one is applied in its own session
 * and transaction, and a preview run never persists anything.
 */
public class ProcessamentoRetornoHelper {
	private Collection<LogEntry> logEntryList;
	private Collection<Ocorrencia> listaDeOcorrencias;
	private Map<String, String> mapDeCampos;
	private Map<BigDecimal, Map<String, BigDecimal>> mapDeCamposCartao;
	private boolean isPrevia;
	private boolean possuiErro;
	private EntityFacade dwfEntityFacade;

	private Set<BigDecimal> ignorarNossoNum;
	private Map<BigDecimal, OcorrenciaRunnable> execOnProcessaOcorrencia;
	private int qtdOcorrencias;

	/**
	 * Exceção a ser lançada quando o procssamento do arquivo deve ser interrompido.
	 */
	private class CancelException extends Exception {
		public CancelException(String msg) {
			super(msg);
		}
	}

	private interface OcorrenciaRunnable {
		BigDecimal exec() throws Exception;
	}

	/**
	 * Runs every pending occurrence and then empties the list. If a transaction block throws, the
	 * exception propagates and stops the loop. In that case the list is not cleared.
	 */
	private void processarOcorrencias() throws Exception {
		// Counts one per call with a non-empty list, not one per occurrence.
		if (!listaDeOcorrencias.isEmpty()) {
			qtdOcorrencias++;
		}
		for (final Ocorrencia oco : listaDeOcorrencias) {
			final Ocorrencia ocorrencia = oco;
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.addIgnoreFinderListener("TipoOperacao");
				validarCampos(ocorrencia);
				// Per-occurrence state is reset before the NUFIN list is built, so entries from
				// the previous occurrence cannot leak into this one.
				ignorarNossoNum.clear();
				execOnProcessaOcorrencia.clear();
				mapDeCamposCartao.clear();
				final Collection<BigDecimal> listaNufins = getListatNuFin(ocorrencia);
				// A NOSSONUMERO starting with "PG" takes a separate path that settles only the
				// first NUFIN of the list, through baixar2.
				if (StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).startsWith("PG")) {

					JapeSession.TXBlock blk = new JapeSession.TXBlockRedoable() {
						public void doWithTx() throws Exception {
							Throwable originalError = null;
							try {
								possuiErro = false;
								// The block is redoable. On failure the occurrence and the field
								// map are restored, so a retry starts from the same inputs.
								ObjectStateManager.saveState(ocorrencia);
								final Map<String, String> savedMapCampos = (Map) ObjectSerializer.cloneObject(mapDeCampos);
								TXManagerUtil.addOnFailureListener(new Runnable() {
									public void run() {
										ObjectStateManager.restore(ocorrencia);
										mapDeCampos = savedMapCampos;
									}
								});
								if (ocorrencia.isInterromper()) {
									logEntryList.add(new LogEntry(4).oco(ocorrencia).getCamposMap()
											.msg(String.format("Processando a linha %d.\nOcorrência \"%s\".",
													ocorrencia.getNroLinha(), ocorrencia.getDescricao()
															+ returnMsgNuFinOrNossoNumero(ocorrencia))));
									// This is caught just below and only logged. It does not set
									// possuiErro, so the work done so far commits unless this is a
									// preview.
									throw (CancelException) SKError.registry(
											TSLevel.ERROR, "CORE_E04110",
											new CancelException("Processamento do arquivo interrompido na linha " +
													ocorrencia.getNroLinha() + ".\nOcorrência \"" + ocorrencia.getDescricao() + "\"."));
								}
								if (ocorrencia.isReportar()) {
									logEntryList.add(new LogEntry(5).oco(ocorrencia).getCamposMap()
											.msg(String.format("Processando a linha %d.\nOcorrência \"%s\".",
													ocorrencia.getNroLinha(), ocorrencia.getDescricao()
															+ returnMsgNuFinOrNossoNumero(ocorrencia))));
								}

								if (ocorrencia.isBaixar()) {
									// An empty NUFIN list makes next() throw. That lands in the
									// generic catch and marks an error.
									baixar2(listaNufins.iterator().next(), ocorrencia);
								}


								if (ocorrencia.isEntradaRejeitada()) {
									if (ocorrencia.isTratarOcorrencia()) {
										String msg = "ERRO(S): NUFIN=" + ocorrencia.getNuFin() + " NOSSONUM: " + mapDeCampos.get("NOSSONUMERO") + ",V.TITULO=" + mapDeCampos.get("VALORTITULO") + "\n"
												+ getRejeicao(mapDeCampos.get("ERRO1"), "",ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO2"), "",ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO3"), "",ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO4"), "",ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO5"), "",ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERROCOMPLEMENTO"), mapDeCampos.get("TEXTOCOMPLEMENTO"),ocorrencia);

										logEntryList.add(new LogEntry(6).oco(ocorrencia).getCamposMap().msg(msg));
									} else {
										String msg = String.format("ENTRADA REJEITADA: NUFIN=%d, NOSSONUM: %s, V.TITULO=%s.",
												ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"), mapDeCampos.get("VALORTITULO"));

										logEntryList.add(new LogEntry(7).oco(ocorrencia).getCamposMap().msg(msg));
										possuiErro = true;
									}
								}
								if (ocorrencia.isRegistraLog()) {
									logEntryList.add(new LogEntry(41).oco(ocorrencia).getCamposMap().msg("Registra Log"));
								}
								if (!ocorrencia.isOcorrenciaConfigurada()) {
									String msg = String.format(
											"LINHA NÃO PROCESSADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, OCORRENCIA=%s.",
											ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"), mapDeCampos.get("VALORTITULO"),
											mapDeCampos.get("VALORBAIXA"), ocorrencia.getCodigo());

									logEntryList.add(new LogEntry(9).oco(ocorrencia).getCamposMap().msg(msg));
								}

							} catch (CancelException e) {
								logEntryList.add(new LogEntry(32).oco(ocorrencia).getCamposMap().msg(e.getMessage()));

							} catch (Exception e) {
								originalError = e;
								logEntryList.add(new LogEntry(32).oco(ocorrencia).getCamposMap().msg(e.getMessage()));
								possuiErro = true;
							}
							// Throwing here is what discards the transaction. A preview always
							// ends this way. The original cause is attached only outside a
							// preview.
							if (isPrevia || possuiErro) {
								JapeSession.CanceledTransactionException error = (JapeSession.CanceledTransactionException) SKError.registry(
										TSLevel.ERROR, "CORE_E04109", new JapeSession.CanceledTransactionException());
								if (!isPrevia && originalError != null) {
									error.initCause(originalError);
								}
								throw error;
							}

						}
					};
					// A preview uses a fake transaction, so nothing it does is kept.
					if (isPrevia) {
						hnd.execWithFakeTX(blk);
					} else {
						hnd.execWithTX(blk);
					}

				} else {
					JdbcWrapper jdbc = null;
					boolean continuar = true;
					// Verifica se o valor pago cobre a soma dos títulos agrupados
					if (ocorrencia.isBaixar()
							&& ocorrencia.isPossuiTitAgrupados()
							&& listaNufins.size() > 1) {
						try {
							jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
							jdbc.openSession();
							BigDecimal sumTitulosAgrupados = BigDecimal.ZERO;
							for (BigDecimal nuFin : listaNufins) {
								sumTitulosAgrupados = sumTitulosAgrupados.add(BoletoHelper.getTotDuplLiquido(jdbc.getConnection(), nuFin));
							}
							BigDecimal valorArquivo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);
							if (sumTitulosAgrupados.compareTo(valorArquivo) > 0) {
								logEntryList.add(new LogEntry(11).oco(ocorrencia).getCamposMap()
										.msg(String.format("\n=========================\n" +
												"ERRO: AGRUPAMENTO DE BOLETOS PAGO A MENOR\n" +
												"NOSSONUM = %s\n" +
												"SOMA DOS TÍTULOS = %s\n" +
												"VALOR PAGO = %s\n" +
												"=========================\n", mapDeCampos.get("NOSSONUMERO"), sumTitulosAgrupados, valorArquivo)));
								continuar = false;
							}
						} finally {
							// Runs even when the sum lookup fails.
							JdbcWrapper.closeSession(jdbc);
						}
					}

					if (continuar) {
						JapeSession.TXBlock blk = new JapeSession.TXBlockRedoable() {
							public void doWithTx() throws Exception {
								int qtdErros = 0;
								Throwable deadLockError = null;
								int qtdErrosDeadLock = 0;
								ObjectStateManager.saveState(ocorrencia);
								final Map<String, String> savedMapCampos = (Map) ObjectSerializer.cloneObject(mapDeCampos);
								TXManagerUtil.addOnFailureListener(new Runnable() {
									public void run() {
										ObjectStateManager.restore(ocorrencia);
										mapDeCampos = savedMapCampos;
									}
								});
								for (BigDecimal nuFin : listaNufins) {
									try {
										possuiErro = false;
										// The NUFIN -2 is a placeholder that is resolved by the
										// runnable registered for it. If no entry exists, r is
										// null, and the resulting exception is counted as an
										// error.
										if (nuFin.intValue() == -2) {
											OcorrenciaRunnable r = execOnProcessaOcorrencia.get(nuFin);
											nuFin = r.exec();
										}
										// The NUFIN -1 means no title exists. One is created only
										// when the occurrence allows inserting.
										if (ocorrencia.isInserir() && nuFin.intValue() == -1) {
											nuFin = inserirFinanceiro(ocorrencia);
										}

										// Must be set before alterarFinanceiro and before any log
										// that reads getNuFin().
										ocorrencia.setNuFin(nuFin);
										if (ocorrencia.isAlterar()) {
											alterarFinanceiro(ocorrencia);
										}
										if (ocorrencia.isReportar()) {
											logEntryList.add(new LogEntry(5).oco(ocorrencia).getCamposMap()
													.msg(String.format("Processando a linha %d.\nOcorrência \"%s\".",
															ocorrencia.getNroLinha(), ocorrencia.getDescricao()
																	+ returnMsgNuFinOrNossoNumero(ocorrencia))));
										}
										if (ocorrencia.isInterromper()) {
											logEntryList.add(new LogEntry(4).oco(ocorrencia).getCamposMap()
													.msg(String.format("Processamento do arquivo interrompido na linha %d.\nOcorrência \"%s\".",
															ocorrencia.getNroLinha(), ocorrencia.getDescricao())));
											// In this path, the change and the report already
											// happened before the interruption. The catch below
											// logs it, and the loop moves on to the next NUFIN.
											throw (CancelException) SKError.registry(
													TSLevel.ERROR, "CORE_E04108",
													new CancelException(String.format("Processamento do arquivo interrompido na linha %d.\nOcorrência \"%s\".",
															ocorrencia.getNroLinha(),
															ocorrencia.getDescricao())));
										}
										if (ocorrencia.isBaixar()) {
											baixar(ocorrencia);
										}
										if (ocorrencia.isConciliar()) {
											conciliarTitulo(ocorrencia);
										}
										if (ocorrencia.isRegistrarNossonum()) {
											registrarNossoNumero(ocorrencia);
										}
										if (ocorrencia.isRegistraQRCodePix()) {
											registraQRCodePix(ocorrencia);
										}
										if (ocorrencia.isEnviaEmailPix()) {
											enviaEmailPix(ocorrencia);
										}
										if (ocorrencia.isEntradaRejeitada()) {
											if (ocorrencia.isTratarOcorrencia()) {
												logEntryList.add(new LogEntry(6).oco(ocorrencia).getCamposMap()
														.msg(String.format("ERRO(S): NUFIN=%d, NOSSONUM=%s, V.TITULO=%s \n%s %s %s %s %s %s.",
																ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
																mapDeCampos.get("VALORTITULO"),
																getRejeicao(mapDeCampos.get("ERRO1"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO2"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO3"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO4"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO5"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERROCOMPLEMENTO"), mapDeCampos.get("TEXTOCOMPLEMENTO"), ocorrencia))));
											} else {
												logEntryList.add(new LogEntry(7).oco(ocorrencia).getCamposMap().msg(
														String.format("ENTRADA REJEITADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s.",
																ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
																mapDeCampos.get("VALORTITULO"))));
												possuiErro = true;
											}
										}
										if (ocorrencia.getAtualizaoRemessa() != null &&
												ocorrencia.getCodOcoRemessa() != null) {
											// Turns a comma-separated code list into an SQL IN
											// list, with spaces dropped. For example, "02, 06"
											// becomes "('02','06')".
											String listaDeOcorrencias = "('" + Arrays.asList(ocorrencia.getCodOcoRemessa().split(",")).toString().replaceAll("\\[|\\]| ", "").replace(",", "','").concat("')");
											// Selects remittance records of this NUFIN that were
											// sent (status E), or are pending with type E, and
											// that belong to a remittance.
											Collection ocorrenciasDeRemessa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ? AND (this.STATUS='E' OR (this.STATUS='A' AND this.TIPO='E')) AND this.NUREMESSA IS NOT NULL AND this.OCORRENCIA IN " + listaDeOcorrencias, new Object[] { nuFin }));
											for (PersistentLocalEntity persistOcorrenciaRemessa : (Collection<PersistentLocalEntity>) ocorrenciasDeRemessa) {
												DynamicVO ocorrenciaRemessaVO = (DynamicVO)persistOcorrenciaRemessa.getValueObject();
												// Any value other than "P" marks the records as D.
												String status = "P".equals(ocorrencia.getAtualizaoRemessa()) ? "P" : "D";
												ocorrenciaRemessaVO.setProperty("STATUS", status);
												persistOcorrenciaRemessa.setValueObject((EntityVO)ocorrenciaRemessaVO);
												if (ocorrencia.isRegistraLog()) {
													// The label reflects the record type: E for entry, B
													// for settlement, anything else for a change of
													// CAMPO.
													String log = "E".equals(ocorrenciaRemessaVO.asString("TIPO")) ? "ENTRADA " : "B".equals(ocorrenciaRemessaVO.asString("TIPO")) ? "BAIXA " : ("ALTERACAO " + ocorrenciaRemessaVO.asString("CAMPO") + " ");
													log += "P".equals(ocorrencia.getAtualizaoRemessa()) ? "PROCESSADA" : "REJEITADA";
													logEntryList.add(new LogEntry(15).oco(ocorrencia).getCamposMap().msg(
															String.format(log + ": NUFIN=%d, NOSSONUM=%s, V.TITULO=%s",
																	ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
																	mapDeCampos.get("VALORTITULO"))));
												}
											}
										}
										if (ocorrencia.isRegistraLog()) {
											logEntryList.add(new LogEntry(41).oco(ocorrencia).getCamposMap().msg("Registra Log"));
										}
										if (!ocorrencia.isOcorrenciaConfigurada()) {
											String msg = String.format(
													"LINHA NÃO PROCESSADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, OCORRENCIA=%s",
													ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
													mapDeCampos.get("VALORTITULO"), mapDeCampos.get("VALORBAIXA"),
													ocorrencia.getCodigo());
											logEntryList.add(new LogEntry(9).oco(ocorrencia).getCamposMap().msg(msg));
										}

									} catch (CancelException e) {
										logEntryList.add(new LogEntry(32).oco(ocorrencia).getCamposMap().msg(e.getMessage()));

									} catch (Exception e) {
										e.printStackTrace();
										logEntryList.add(new LogEntry(32).oco(ocorrencia).getCamposMap().msg(e.getMessage()));
										possuiErro = true;
										if (TXLock.isDatabaseDeadLockException(e)) {
											deadLockError = e;
											qtdErrosDeadLock++;
										}
									}
									// Counts the NUFINs that ended with an error. possuiErro is
									// reset at the start of each pass.
									qtdErros += possuiErro ? 1 : 0;
								}
								// Cleared once all NUFINs of the group are done.
								ocorrencia.setNuBcoTitAgrupados(null);
								// One failing NUFIN rolls back the whole group, not just itself.
								if (isPrevia || qtdErros > 0) {
									JapeSession.CanceledTransactionException error = (JapeSession.CanceledTransactionException) SKError.registry(
											TSLevel.ERROR, "CORE_E04109", new JapeSession.CanceledTransactionException());
									// The deadlock is attached as the cause only when every error
									// was a deadlock, so the failure can be recognised as one.
									if (!isPrevia && qtdErrosDeadLock > 0
											&& qtdErrosDeadLock == qtdErros) {
										error.initCause(deadLockError);
									}
									throw error;
								}
							}
						};
						if (isPrevia) {
							hnd.execWithFakeTX(blk);
						} else {
							hnd.execWithTX(blk);
						}
					}
				}
			} finally {
				// Runs even when the transaction block throws.
				JapeSession.close(hnd);
			}
		}
		// Prevents a later call from processing the same occurrences again.
		listaDeOcorrencias.clear();
	}

}
