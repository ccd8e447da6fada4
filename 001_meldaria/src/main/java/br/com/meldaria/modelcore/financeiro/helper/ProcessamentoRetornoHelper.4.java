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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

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
	 * Stops a line with a message. It is caught inside the transaction block, logged as entry 32,
	 * and on its own does not mark an error.
	 */
	private class CancelException extends Exception {
		public CancelException(String msg) {
			super(msg);
		}
	}

	/**
	 * Deferred action that returns the real NUFIN for an entry listed as -2.
	 */
	private interface OcorrenciaRunnable {
		BigDecimal exec() throws Exception;
	}

	/**
	 * Runs each occurrence in its own session and transaction, so one failed line rolls back only
	 * itself. In preview mode every transaction is cancelled at the end. The list is cleared only
	 * if no exception escapes the loop.
	 */
	private void processarOcorrencias() throws Exception {
		if (!listaDeOcorrencias.isEmpty()) {
			// Counts calls that had something to process, not individual occurrences.
			qtdOcorrencias++;
		}

		for (Ocorrencia oco : listaDeOcorrencias) {
			final Ocorrencia ocorrencia = oco;
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.addIgnoreFinderListener("TipoOperacao");
				validarCampos(ocorrencia);

				// Per-occurrence state is reset before the NUFIN list is built, so entries left by
				// the previous line are never reused. The -2 lookup below reads
				// execOnProcessaOcorrencia.
				ignorarNossoNum.clear();
				execOnProcessaOcorrencia.clear();
				mapDeCamposCartao.clear();

				final Collection<BigDecimal> listaNufins = getListatNuFin(ocorrencia);

				// A null NOSSONUMERO is read as empty, so it takes the ordinary path below.
				if (StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).startsWith("PG")) {
					JapeSession.TXBlock blk = new JapeSession.TXBlockRedoable() {
						@Override
						public void doWithTx() throws Exception {
							Throwable originalError = null;
							try {
								possuiErro = false;
								// If the transaction fails, the occurrence and the field map go
								// back to their state at block start. This way nothing changed
								// inside a rolled-back attempt carries over.
								ObjectStateManager.saveState(ocorrencia);
								final Map<String, String> savedMapCampos = (Map<String, String>) ObjectSerializer.cloneObject(mapDeCampos);
								TXManagerUtil.addOnFailureListener(new Runnable() {
									@Override
									public void run() {
										ObjectStateManager.restore(ocorrencia);
										mapDeCampos = savedMapCampos;
									}
								});

								if (ocorrencia.isInterromper()) {
									logEntryList.add(new LogEntry(4).oco(ocorrencia).getCamposMap()
											.msg(String.format("Processando a linha %d.\nOcorrência \"%s\".",
													ocorrencia.getNroLinha(), ocorrencia.getDescricao())));
									throw SKError.registry(TSLevel.ERROR, "CORE_E04110",
											new CancelException(
													"Processamento do arquivo interrompido na linha "
															+ ocorrencia.getNroLinha() + ".\nOcorrência \""
															+ ocorrencia.getDescricao() + "\"."));
								}

								/* Mensagem de processamento */
								if (ocorrencia.isReportar()) {
									logEntryList.add(new LogEntry(5).oco(ocorrencia).getCamposMap().msg(
											String.format("Processando a linha %d.\nOcorrência \"%s\".",
													ocorrencia.getNroLinha(), ocorrencia.getDescricao())));
								}

								/* Pago */
								if (ocorrencia.isBaixar()) {
									// Only the first NUFIN is settled here. An empty list throws
									// NoSuchElementException, which is logged as entry 32 and
									// rolls the line back.
									baixar2(listaNufins.iterator().next(), ocorrencia);
								}

								/* Entrada Rejeitada */
								if (ocorrencia.isEntradaRejeitada()) {
									// When the rejection is handled, it is only logged with its
									// reasons. When it is not handled, possuiErro is set and the
									// transaction is cancelled.
									if (ocorrencia.isTratarOcorrencia()) {
										String msg = "ERRO(S): NUFIN=" + ocorrencia.getNuFin() + " NOSSONUM: "
												+ mapDeCampos.get("NOSSONUMERO") + ",V.TITULO="
												+ mapDeCampos.get("VALORTITULO") + "\n"
												+ getRejeicao(mapDeCampos.get("ERRO1"), "", ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO2"), "", ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO3"), "", ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO4"), "", ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO5"), "", ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERROCOMPLEMENTO"),
														mapDeCampos.get("TEXTOCOMPLEMENTO"), ocorrencia);
										logEntryList.add(
												new LogEntry(6).oco(ocorrencia).getCamposMap().msg(msg));
									} else {
										String msg = String.format(
												"ENTRADA REJEITADA: NUFIN=%d, NOSSONUM: %s, V.TITULO=%s.",
												ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
												mapDeCampos.get("VALORTITULO"));
										logEntryList.add(
												new LogEntry(7).oco(ocorrencia).getCamposMap().msg(msg));
										possuiErro = true;
									}
								}

								if (ocorrencia.isRegistraLog()) {
									logEntryList.add(
											new LogEntry(41).oco(ocorrencia).getCamposMap().msg("Registra Log"));
								}

								// An occurrence with no configured action is only logged and does
								// not count as an error.
								if (!ocorrencia.isOcorrenciaConfigurada()) {
									String msg = String.format(
											"LINHA NÃO PROCESSADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, OCORRENCIA=%s.",
											ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
											mapDeCampos.get("VALORTITULO"), mapDeCampos.get("VALORBAIXA"),
											ocorrencia.getCodigo());
									logEntryList.add(new LogEntry(9).oco(ocorrencia).getCamposMap().msg(msg));
								}

							} catch (CancelException e) {
								logEntryList.add(
										new LogEntry(32).oco(ocorrencia).getCamposMap().msg(e.getMessage()));
							} catch (Exception e) {
								// The error is kept so it can become the cause of the cancellation
								// outside preview mode.
								originalError = e;
								logEntryList
										.add(new LogEntry(32).oco(ocorrencia).getCamposMap().msg(e.getMessage()));
								possuiErro = true;
							}
							// An interruption raised as CancelException leaves possuiErro false.
							// Outside preview, that line still commits.
							if (isPrevia || possuiErro) {
								JapeSession.CanceledTransactionException error = SKError.registry(TSLevel.ERROR,
										"CORE_E04109", new JapeSession.CanceledTransactionException());
								if (!isPrevia && originalError != null)
									error.initCause(originalError);
								throw error;
							}
						}
					};
					if (isPrevia)
						hnd.execWithFakeTX(blk);
					else
						hnd.execWithTX(blk);
				} else {
					// Verifica se o valor pago é menor que a soma dos títulos agrupados
					boolean continuar = true;
					JdbcWrapper jdbc = null;
					// The payment check applies only when settling a group of more than one title.
					// If the net titles sum to 150.00 and the file says 140.00, the line is logged
					// and skipped. At 150.00 it proceeds.
					if (ocorrencia.isBaixar() && ocorrencia.isPossuiTitAgrupados() && listaNufins.size() > 1) {
						try {
							jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
							jdbc.openSession();
							BigDecimal sumTitulosAgrupados = BigDecimal.ZERO;
							for (BigDecimal nuFin : listaNufins) {
								sumTitulosAgrupados = sumTitulosAgrupados.add(
										BoletoHelper.getTotDuplLiquido(jdbc.getConnection(), nuFin));
							}
							BigDecimal valorArquivo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título",
									"ValorTitulo", ocorrencia);
							if (sumTitulosAgrupados.compareTo(valorArquivo) > 0) {
								logEntryList.add(new LogEntry(11).oco(ocorrencia).getCamposMap().msg(
										String.format(
												"\n=========================\nERRO: AGRUPAMENTO DE BOLETOS PAGO A MENOR\nNOSSONUM = %s\nSOMA DOS TÍTULOS = %s\nVALOR PAGO = %s\n=========================\n",
												mapDeCampos.get("NOSSONUMERO"), sumTitulosAgrupados, valorArquivo)));
								continuar = false;
							}
						} finally {
							// Runs even when summing fails, so the JDBC session opened above is
							// always released.
							JdbcWrapper.closeSession(jdbc);
						}
					}
					if (continuar) {
						JapeSession.TXBlock blk = new JapeSession.TXBlockRedoable() {
							@Override
							public void doWithTx() throws Exception {
								// These counters are local, so every run of the block starts from
								// zero.
								int qtdErros = 0;
								int qtdErrosDeadLock = 0;
								Throwable deadLockError = null;
								ObjectStateManager.saveState(ocorrencia);
								final Map<String, String> savedMapCampos = (Map<String, String>) ObjectSerializer.cloneObject(mapDeCampos);
								TXManagerUtil.addOnFailureListener(new Runnable() {
									@Override
									public void run() {
										ObjectStateManager.restore(ocorrencia);
										mapDeCampos = savedMapCampos;
									}
								});

								// Each NUFIN has its own try block, so one failure does not stop
								// the rest. Any counted error still cancels the whole occurrence
								// below.
								for (BigDecimal nuFin : listaNufins) {
									try {
										possuiErro = false;
										// A -2 NUFIN is resolved by the action stored under that
										// key. This happens before the -1 check, so a resolved -1
										// can still lead to an insert. A missing action throws
										// NullPointerException, which is caught as an error.
										if (nuFin.intValue() == -2) {
											OcorrenciaRunnable r = execOnProcessaOcorrencia.get(nuFin);
											nuFin = r.exec();
										}
										if (ocorrencia.isInserir() && nuFin.intValue() == -1) {
											nuFin = inserirFinanceiro(ocorrencia);
										}

										// Set before the alter, settle, conciliate and register
										// steps, which work on the occurrence.
										ocorrencia.setNuFin(nuFin);

										if (ocorrencia.isAlterar()) {
											alterarFinanceiro(ocorrencia);
										}

										/* Mensagem de processamento */
										if (ocorrencia.isReportar()) {
											logEntryList.add(new LogEntry(5).oco(ocorrencia).getCamposMap().msg(
													String.format("Processando a linha %d.\nOcorrência \"%s\".",
															ocorrencia.getNroLinha(), ocorrencia.getDescricao())));
										}

										// Unlike the PG path, the interruption is checked after
										// insert and alter have already run.
										if (ocorrencia.isInterromper()) {
											logEntryList.add(new LogEntry(4).oco(ocorrencia).getCamposMap()
													.msg(String.format(
															"Processamento do arquivo interrompido na linha %d.\nOcorrência \"%s\".",
															ocorrencia.getNroLinha(), ocorrencia.getDescricao())));

											throw SKError.registry(TSLevel.ERROR, "CORE_E04108",
													new CancelException(String.format(
															"Processamento do arquivo interrompido na linha %d.\nOcorrência \"%s\".",
															ocorrencia.getNroLinha(), ocorrencia.getDescricao())));
										}

										/* Pago */
										if (ocorrencia.isBaixar()) {
											baixar(ocorrencia);
										}

										/* Conciliar */
										if (ocorrencia.isConciliar()) {
											conciliarTitulo(ocorrencia);
										}

										if (ocorrencia.isRegistrarNossonum()) {
											registrarNossoNumero(ocorrencia);
										}

										/* Entrada Rejeitada */
										if (ocorrencia.isEntradaRejeitada()) {
											if (ocorrencia.isTratarOcorrencia()) {
												logEntryList.add(new LogEntry(6).oco(ocorrencia).getCamposMap()
														.msg(String.format(
																"ERRO(S): NUFIN=%d, NOSSONUM=%s, V.TITULO=%s \n%s %s %s %s %s %s.",
																ocorrencia.getNuFin().intValue(),
																mapDeCampos.get("NOSSONUMERO"),
																mapDeCampos.get("VALORTITULO"),
																getRejeicao(mapDeCampos.get("ERRO1"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO2"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO3"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO4"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO5"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERROCOMPLEMENTO"),
																		mapDeCampos.get("TEXTOCOMPLEMENTO"),
																		ocorrencia))));
											} else {
												logEntryList.add(new LogEntry(7).oco(ocorrencia).getCamposMap()
														.msg(String.format(
																"ENTRADA REJEITADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s.",
																ocorrencia.getNuFin().intValue(),
																mapDeCampos.get("NOSSONUMERO"),
																mapDeCampos.get("VALORTITULO"))));
												possuiErro = true;
											}
										}

										if (ocorrencia.getAtualizaoRemessa() != null
												&& ocorrencia.getCodOcoRemessa() != null) {
											// Turns "01, 02" into ('01','02') by stripping
											// brackets and every space. The local name shadows the
											// field.
											String listaDeOcorrencias = "('" + Arrays
													.asList(ocorrencia.getCodOcoRemessa().split(",")).toString()
													.replaceAll("\\[|\\]| ", "").replace(",", "','").concat("')");

											// Selects remittance records for this NUFIN that have
											// a remittance number and are either in status E, or
											// in status A with type E.
											Collection ocorrenciasDeRemessa = dwfEntityFacade.findByDynamicFinder(
													new FinderWrapper("RegistroAlteracaoFinanceiro",
															"this.NUFIN = ? AND (this.STATUS='E' OR (this.STATUS='A' AND this.TIPO='E')) AND this.NUREMESSA IS NOT NULL AND this.OCORRENCIA IN "
																	+ listaDeOcorrencias,
															new Object[]{nuFin}));

											for (Iterator i = ocorrenciasDeRemessa.iterator(); i.hasNext(); ) {
												PersistentLocalEntity persistOcorrenciaRemessa = (PersistentLocalEntity) i
														.next();
												DynamicVO ocorrenciaRemessaVO = (DynamicVO) persistOcorrenciaRemessa
														.getValueObject();

												// Any value other than "P" marks the records as "D".
												String status = "P".equals(ocorrencia.getAtualizaoRemessa()) ? "P"
														: "D";

												ocorrenciaRemessaVO.setProperty("STATUS", status);

												persistOcorrenciaRemessa.setValueObject((EntityVO) ocorrenciaRemessaVO);

												if (ocorrencia.isRegistraLog()) {

													// Type E is labelled ENTRADA and type B is labelled
													// BAIXA. Anything else is labelled ALTERACAO
													// followed by the changed field.
													String log = ("E"
															.equals(ocorrenciaRemessaVO.asString("TIPO")) ? "ENTRADA "
															: "B"
															.equals(ocorrenciaRemessaVO.asString(
																	"TIPO")) ? "BAIXA "
																	: "ALTERACAO " + ocorrenciaRemessaVO
																			.asString("CAMPO") + " ")
															+ ("P"
															.equals(ocorrencia.getAtualizaoRemessa())
																	? "PROCESSADA" : "REJEITADA");

													logEntryList.add(new LogEntry(15).oco(ocorrencia).getCamposMap()
															.msg(String.format(
																	log + ": NUFIN=%d, NOSSONUM=%s, V.TITULO=%s",
																	ocorrencia.getNuFin().intValue(), mapDeCampos
																			.get("NOSSONUMERO"),
																	mapDeCampos.get("VALORTITULO"))));
												}
											}
										}

										if (ocorrencia.isRegistraLog()) {
											logEntryList.add(new LogEntry(41).oco(ocorrencia).getCamposMap()
													.msg("Registra Log"));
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
										logEntryList.add(new LogEntry(32).oco(ocorrencia).getCamposMap()
												.msg(e.getMessage()));
									} catch (Exception e) {
										e.printStackTrace();
										logEntryList.add(new LogEntry(32).oco(ocorrencia).getCamposMap()
												.msg(e.getMessage()));
										possuiErro = true;
										if (TXLock.isDatabaseDeadLockException(e)) {
											deadLockError = e;
											qtdErrosDeadLock++;
										}
									}
									// Counts NUFINs flagged as errors. This includes unhandled
									// rejections that threw nothing.
									qtdErros += (possuiErro ? 1 : 0);
								}

								// Cleared once all NUFINs are done. If the transaction fails, the
								// restore above brings back the saved value.
								ocorrencia.setNuBcoTitAgrupados(null);

								// Example: with two deadlocks and one rejection, qtdErros is 3 and
								// qtdErrosDeadLock is 2, so no cause is attached.
								if (isPrevia || qtdErros > 0) {
									JapeSession.CanceledTransactionException error = SKError.registry(TSLevel.ERROR,
											"CORE_E04109", new JapeSession.CanceledTransactionException());
									// Se a execução não era uma prévia, a causa da transação não ser válida é
									// resultado de um ou mais erros ocorridos no processamento acima.
									// Todos esses erros deverão ser por DeadLock para que esse erro seja válido,
									// pelo menos um sempre deve ser válido, e o erro que representa esse DeadLock
									// válido é associado à exceção
									if (!isPrevia && (qtdErrosDeadLock > 0 && qtdErrosDeadLock == qtdErros))
										error.initCause(deadLockError);
									throw error;
								}
							}
						};

						if (isPrevia)
							hnd.execWithFakeTX(blk);
						else
							hnd.execWithTX(blk);
					}
				}
			} finally {
				// The session is closed even when the block throws.
				JapeSession.close(hnd);
			}
		}

		listaDeOcorrencias.clear();
	}

}
