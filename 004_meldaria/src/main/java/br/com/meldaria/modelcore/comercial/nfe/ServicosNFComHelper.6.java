package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.StatusNFCom;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.centrais.ValidadorNotaRemessa;
import br.com.meldaria.modelcore.comercial.nfcom.StatusServicoNFCom;
import br.com.meldaria.modelcore.comercial.nfcom.TipoEmissaoNFCom;
import br.com.meldaria.modelcore.comercial.nfe.util.BlocoExecucao;
import br.com.meldaria.modelcore.process.telemetry.Trace;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.jdom.Element;

public class ServicosNFComHelper extends DocumentoEletronicoHelper {

	private boolean isGerandoLote;

	private Set<String> paramListUFNFComAssincrona = new HashSet<String>();

	private Timestamp paramDtVigenciaUrlCE;

	@Override
	protected void processaRetornoLotes() throws ParseException, Exception, PersistenceException {
		Trace.Span processaRetornoLotesTracer = Trace.start("MGE-Modelcore", null,
				"br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.processaRetornoLotes");
		int loteContador = 0;
		try {
			for (Empresa empresa : empresas) {
				// Companies whose lot generation is asynchronous, either by the global flag or
				// because their UF is in the parameter list, are skipped here and get no return
				// processing in this pass.
				boolean isAssincrono = this.isGerandoLote && (this.isGeracaoLoteAssincrona()
						|| this.paramListUFNFComAssincrona.contains(empresa.uf.toUpperCase()));
				if (isAssincrono) {
					continue;
				}
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					if (modeloDocumento.tipoEmissao == 2) {// Ignorar nota em contingencia
						continue;
					}

					// Collected per model and processed only after all of its notes, each in its
					// own transaction, so a failed remessa cannot undo an authorization already
					// committed.
					final Collection<DynamicVO> notasParaRemessa = new ArrayList<DynamicVO>();

					for (LoteNFe loteNFe : modeloDocumento.lotes) {
						loteContador++;
						for (DocumentoEletronico nfe : loteNFe.notas) {/** Itera as notas individualmente para executar tudo dentro da transacao da nota. */
							final Element xmlProtocolo = protocolosPorChave.get(nfe.chave.getChave());
							if (xmlProtocolo == null) {
								continue; // Ignora a nota caso o protocolo nao tenha sido
											// encontrado desde o processo de envio.
							}
							// Transacao nova para cada nota, evitando desfazer o trabalho das demais.
							BlocoExecucao procNotaTask = new BlocoExecucao() {
								@Override
								public void executa() throws Exception {
									// Lock the note row before reading it, so the status written
									// below is based on the row as locked.
									LockTableUtils.lockNotaBD(nfe.numeroUnico);
									Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
									int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat").intValue();
									String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

									PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
									DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
									
									// The raw cStat is mapped before the switch, so the cases
									// below compare the mapped code and not the value read from
									// the XML.
									codigoStatus = StatusServicoNFCom.getStatusServicoNFCom(codigoStatus);
									 
									switch (codigoStatus) {
									// Autorizadas
									case 100:
									case 150:
										notaVO.setProperty("NUMPROTOCNFCOM", numeroProtocolo);
										notaVO.setProperty("DHPROTOC", dhRecebimento);
										notaVO.setProperty("STATUSNFCOM", StatusNFCom.APROVADA.getValue());
										notaVO.setProperty("DANFE", notaVO.asBigDecimal("NUMNOTA")); // Definir o numero NUMNOTA como DANFE
										notaVO.setProperty("STATUSNOTA", "L");
										nfe.status = StatusNFCom.APROVADA.getValue();
										
										salvarXmlAutorizado(nfe, xmlProtocolo, empresa);
										notaEntity.setValueObject((EntityVO) notaVO);

										// Checked after STATUSNOTA is set to "L", so the validator
										// sees the approved note.
										if (ValidadorNotaRemessa.deveGerarRemessa(notaVO)) {
											notasParaRemessa.add(notaVO);
										}

										if (TipoEmissaoNFCom.SUBSTITUICAO.isTipoEmissao(notaVO.asString("TipoOperacao.TIPOEMISSAONFCOM"))) {
											ServicosNFComHelper.this.ajustaSituacaoNFComOrigem(notaVO);
										}
										break;
									// For 656 only a follow-up entry is added: status and protocol
									// are left as they were and the entity is not saved.
									case 656:
										ServicosNFComHelper.this.adicionaAcompanhamento(nfe, XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo")
												+ " Excedeu a quantidade m\u00e1xima de processamento da SEFAZ em 5 minutos.");
										break;

									default:// Rejeicoes
										marcarStatusNotaComoAguardandoCorrecao(nfe, xmlProtocolo, notaVO);
										notaEntity.setValueObject((EntityVO) notaVO);
										break;
									}

									// Runs for every status, rejections and 656 included.
									processaDezenaPremiada(nfe.numeroUnico, xmlProtocolo);
								}
							};

							executeOnTransaction(procNotaTask);
						}
					}

					for (final DynamicVO notaVO : notasParaRemessa) {
						BlocoExecucao procNotaRemessaTask = new BlocoExecucao() {
							@Override
							public void executa() throws Exception {
								try {
									NotaRemessaHelper helper = new NotaRemessaHelper();
									// Each remessa replaces these lists, so after the loop they
									// hold only the last note's results.
									notasRemessa = new ArrayList<>();
									notasRemessa.addAll(helper.gerarNotaRemessa(notaVO.asBigDecimal("NUNOTA"), false));
									impressaoSolicitada = new ArrayList<>();
									impressaoSolicitada.addAll(helper.getImpressaoSolicitada());

									for (String aviso : helper.getAvisos()) {
										relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), aviso);
									}

								} catch (Exception e) {
									relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"),
											"Falha ao gerar nota de remessa: " + e.getMessage());
									// The warning is recorded first, then the transaction is
									// cancelled so only this note's remessa is rolled back.
									throw new JapeSession.CanceledTransactionException();
								}
							}
						};

						executeOnTransaction(procNotaRemessaTask);
					}// fim: notas remessa
				}
			}
		} finally {
			// Counts only lots of synchronous companies in models not in contingency.
			processaRetornoLotesTracer.end(loteContador);
		}
	}

	@Override
	protected void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico nfe, Element xmlProtocolo,
			DynamicVO notaVO) throws Exception {
		notaVO.setProperty("STATUSNFCOM", StatusNFCom.AGUARDANDO_CORRECAO.getValue());
		nfe.status = StatusNFCom.AGUARDANDO_CORRECAO.getValue();
		// A missing cStat becomes 0 instead of failing.
		int codigoStatus = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat")).intValue();
		String xMotivo = XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo");

		// With no xMotivo, code 866 gets a fixed text and any other code a generic text ending in
		// the code; otherwise the message is prefixed as "code - message".
		if (StringUtils.isEmpty(xMotivo)) {
			if(codigoStatus == 866) {
				xMotivo = codigoStatus + " - " + "Rejeicao: Ausencia de troco quando o valor dos pagamentos informados for maior que o total da nota";
			} else {
				xMotivo = "N\u00e3o foi retornado pela SEFAZ o motivo da rejei\u00e7\u00e3o do documento, contudo o c\u00f3digo da rejei\u00e7\u00e3o retornado foi: " + codigoStatus;
			}
		} else {
			xMotivo = getMensagemPorRejeicao(xMotivo, codigoStatus);
			xMotivo = codigoStatus + " - " + xMotivo;
		}

		this.salvaRejeicaoNFCom(nfe.xml, nfe.numeroUnico, codigoStatus);
		this.adicionaAcompanhamento(nfe, xMotivo);
		printDebug(nfe);
	}

	/**
	 * Appends guidance for codes 232, 694, 600, 508 and 697; any other code returns the message
	 * unchanged, with null turned into "".
	 */
	private String getMensagemPorRejeicao(String msgPadrao, int codigoRejeicao) {
		StringBuffer buf = new StringBuffer(StringUtils.getNullAsEmpty(msgPadrao));

		if (codigoRejeicao == 232) {
			// The separator is added only when there is a base message, so guidance never starts
			// with ". ".
			buf.append(buf.length() > 0 ? ". " : "");
			buf.append("Parceiro com Inscri\u00e7\u00e3o Estadual ativa. Favor verificar a informa\u00e7\u00e3o junto \u00e0 SEFAZ (Cadastro de Contribuinte da UF) e, ap\u00f3s isso, corrigir o cadastro.");
		}
		
		if(codigoRejeicao == 694) {
			buf.append(buf.length() > 0 ? ". " : "");
			buf.append("As configura\u00e7\u00f5es relacionadas ao DIFAL n\u00e3o est\u00e3o corretas para o(s) Produto(s). Para mais informa\u00e7\u00f5es, pesquise por \"Rejei\u00e7\u00e3o 694\" na Central de Ajuda.");
		}
		
		if(codigoRejeicao == 600) {
			// Longer guidance is set off by a blank line instead of ". ".
			buf.append(buf.length() > 0 ? ".\n\n" : "");
			buf.append("Causa: O lan\u00e7amento possui produto(s) com CSOSN incompat\u00edvel com parceiro 'Consumidor Final N\u00e3o Contribuinte'. Verifique e ajuste, conforme lista abaixo:\n\n");
			buf.append("CSOSN'S v\u00e1lidos: 102,103,300,400 ou 500;");
		}
		
		if(codigoRejeicao == 508) {
			buf.append(buf.length() > 0 ? ".\n\n" : "");
			buf.append("Causa: O lan\u00e7amento possui produto(s) com CST incompat\u00edvel com parceiro 'Consumidor Final N\u00e3o Contribuinte'. Verifique e ajuste, conforme lista abaixo:\n\n");
			buf.append("CST'S v\u00e1lidos:\n");
			buf.append("00 - Tributada integralmente\n20 - Com redu\u00e7\u00e3o da Base de C\u00e1lculo\n40 - Isenta\n41 - N\u00e3o tributada ou\n60 - ICMS cobrado anteriormente por Substitui\u00e7\u00e3o Tribut\u00e1ria");
		}
		
		if(codigoRejeicao == 697) {
			buf.append(buf.length() > 0 ? ".\n\n" : "");
			buf.append("Causa: Al\u00edquota calculada para o Produto n\u00e3o est\u00e1 compat\u00edvel com a sua 'Origem':\n\n");
			buf.append("- Se origem da mercadoria for 1, 2, 3 ou 8, utilizar al\u00edquota de 4.00%;\n");
			buf.append("- Se origem da mercadoria for 0, 4, 5, 6 ou 7, utilizar al\u00edquota de 7.00% ou 12.00%, conforme a UF de destino;");
		}

		return buf.toString();
	}

	@Override
	protected void addCustomParams(Map<String, String> params, int codModDoc, int versao) throws Exception {
		params.put("tipo", ComercialUtils.getTipoDocumento(codModDoc));
		params.put("versao", NFComUtils.getVersaoTag());
		params.put("dataUrlCE", TimeUtils.formataDDMMYYYY(paramDtVigenciaUrlCE));
		// An empty parameter value is sent as null.
		params.put("caracteresEspeciasPreservados", StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("com.manter.caracteres")));
	}

	@Override
	protected void solicitaImpressoes() throws Exception {
		Trace.Span solicitaImpressoesTracer = Trace.start("MGE-Modelcore", null,
				"br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.solicitaImpressoes");
		// Both flags are read once and apply to every note in this run.
		boolean prontaEntrega = JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false);
		boolean permiteImpressaoNota = !JapeSession.getPropertyAsBoolean("ignorar.impressao.pdv", false);
		try {
			final ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
			final BoletoHelper boletoHelper = new BoletoHelper();

			for (Empresa empresa : empresas) { 
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					if (modeloDocumento.tipoEmissao != 2) {
						for (LoteNFe loteNfe : modeloDocumento.lotes) {
							for (final DocumentoEletronico nfe : loteNfe.notas) {
								new FinalWrapper();
								// Carries the boleto built inside the printing transaction to the
								// two blocks that run after it.
								final FinalWrapper<BoletoHelper.ImpressaoBoleto> boletoImpressaoApi = new FinalWrapper<BoletoHelper.ImpressaoBoleto>();

								BlocoExecucao impNotaTask = new BlocoExecucao() {
									@Override
									public void executa() throws Exception {
										LockTableUtils.lockNotaBD(nfe.numeroUnico);
										if (StatusNFCom.APROVADA.getValue().equals(nfe.status)) {
											if (permiteImpressaoNota && nfe.emiteNota && !prontaEntrega) {
												impressaoNotaHelper.inicializaNota(nfe.numeroUnico);
												impressaoNotaHelper.validacoesImpressaoNota();
												impressaoNotaHelper.imprimirNota();
												// A failure in the additional print becomes a
												// warning; the main print is kept.
												try {
													impressaoNotaHelper.imprimirNotaAdicional(true);
												} catch (Exception e) {
													e.printStackTrace();
													relatorioServicos.addAviso(nfe.numeroUnico, "Erro ao imprimir nota adicional: "
															+ (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
												}
											}

											if (nfe.emiteBoleto) {
												BoletoHelper.ConfiguracaoBoleto configBoleto = new BoletoHelper.ConfiguracaoBoleto();
												configBoleto.setChamdoPeloServicoNFe(true);
												configBoleto.setApenasPreparar(prontaEntrega);
												configBoleto.setEmiteBlocoExecucao(true);
												boletoImpressaoApi.setWrapperReference(boletoHelper.gerarBoletoPorNota(nfe.numeroUnico, false, configBoleto));
											}
										}
									}
								};

								// Sending to MS runs in its own transaction. Any failure here,
								// from printing as well, is only logged to the console.
								final BoletoHelper boletoHelperApi = new BoletoHelper();
								try {
									executeOnTransaction(impNotaTask);

									BlocoExecucao envioBoletoMS = new BlocoExecucao() {
										@Override
										public void executa() throws Exception {
											if (boletoImpressaoApi.getWrapperReference() != null) {
												boletoHelperApi.envioBoletoMS(boletoImpressaoApi.getWrapperReference().isImprimirBoleto(),
														boletoImpressaoApi.getWrapperReference().getTodosBoletos());
											}
										}
									};
									executeOnTransaction(envioBoletoMS);
								} catch (Exception e) {
									System.out.println("[Boleto Hibrido] N\u00e3o foi poss\u00edvel enviar os boletos para o MS");
									e.printStackTrace();
								} finally {
									// Runs even when printing or sending failed, and does nothing
									// if no boleto was built.
									BlocoExecucao geraImpressao = new BlocoExecucao() {
										@Override
										public void executa() throws Exception {
											if (boletoImpressaoApi.getWrapperReference() != null) {
												boletoHelperApi.gerarImpressao(boletoImpressaoApi.getWrapperReference());
											}
										}
									};
									executeOnTransaction(geraImpressao);
								}
							}
						}
						// Models not in contingency stop here and never reach the contingency loop
						// or task below.
						continue;
					}

					//Modelos contingencia
					for (final DocumentoEletronico nfe : modeloDocumento.notas) {
						BlocoExecucao impNotaTask = new BlocoExecucao() {
							@Override
							public void executa() throws Exception {
								LockTableUtils.lockNotaBD(nfe.numeroUnico);
								// In this loop tipoEmissao is always 2, so any note with codModDoc
								// 62 is printed even when it is not approved.
								if (StatusNFCom.APROVADA.getValue().equals(nfe.status)
										|| (nfe.codModDoc == 62
												&& modeloDocumento.tipoEmissao == 2)) {
									if (permiteImpressaoNota && nfe.emiteNota && !prontaEntrega) {
										impressaoNotaHelper.inicializaNota(nfe.numeroUnico);
										impressaoNotaHelper.validacoesImpressaoNota();
										impressaoNotaHelper.imprimirNota();
										try {
											impressaoNotaHelper.imprimirNotaAdicional(true);
										} catch (Exception e) {
											e.printStackTrace();
											relatorioServicos.addAviso(nfe.numeroUnico,
													"Erro ao imprimir nota adicional: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
										}
									}

									if (nfe.emiteBoleto) {
										BoletoHelper.ConfiguracaoBoleto configBoleto = new BoletoHelper.ConfiguracaoBoleto();
										configBoleto.setChamdoPeloServicoNFe(true);
										configBoleto.setApenasPreparar(prontaEntrega);
										// Unlike the normal flow, this boleto is not kept and is
										// neither sent to MS nor passed to gerarImpressao.
										boletoHelper.gerarBoletoPorNota(nfe.numeroUnico, false, configBoleto);
									}
								}
							}
						};

						executeOnTransaction(impNotaTask);
					}

					BlocoExecucao adicionaContingenciaTask = new BlocoExecucao() {
						@Override
						public void executa() throws Exception {
							// Always true here, because models not in contingency continued above.
							if (modeloDocumento.tipoEmissao == 2) {
								adicionaContingencia(empresa, modeloDocumento.notas, 2,
										"Conting\u00eancia Offline em decorr\u00eancia de problemas t\u00e9cnicos.");
							}
						}
					};
					executeOnTransaction(adicionaContingenciaTask);
				}
			}

			if (impressaoNotaHelper.hasImpressoesPendentes()) {
				relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
			}

			if (boletoHelper.hasImpressoesPendentes()) {
				relatorioServicos.addImpressoesSolicitadas(boletoHelper.getImpressoesSolicitadas());
			}

			// Reorders requests so that all prints of one note stay together, keeping the order in
			// which each note first appears. Example: A1, B1, A2 becomes A1, A2, B1. Requests with
			// no key are grouped under zero.
			if (MGECoreParameter.getParameterAsBoolean("imprimir.danfe.boleto.agrupado")) {
				Map<BigDecimal, Collection<ImpressaoSolicitada>> impressoesNota = new LinkedHashMap<BigDecimal, Collection<ImpressaoSolicitada>>();
				for (ImpressaoSolicitada imp : relatorioServicos.getImpressoesSolicitadas()) {
					BigDecimal nuNota = BigDecimalUtil.getValueOrZero(imp.getChave());
					Collection<ImpressaoSolicitada> impressoes = impressoesNota.get(nuNota);
					if (impressoes == null) {
						impressoes = new ArrayList<ImpressaoSolicitada>();
						impressoesNota.put(nuNota, impressoes);
					}
					impressoes.add(imp);
				}

				// The entries are already held in the map, so the list can be cleared and refilled
				// in grouped order.
				relatorioServicos.getImpressoesSolicitadas().clear();

				for (Map.Entry<BigDecimal, Collection<ImpressaoSolicitada>> entryImpressao : impressoesNota.entrySet()) {
					relatorioServicos.addImpressoesSolicitadas(entryImpressao.getValue());
				}
			}
		} finally {
			solicitaImpressoesTracer.end();
		}
	}

	@Override
	protected void updateStatusNota(DocumentoEletronico nfe, String status) throws Exception, PersistenceException {
		PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		notaVO.setProperty("STATUSNFCOM", status);
		notaEntity.setValueObject((EntityVO) notaVO);

		// %S prints the values in upper case.
		printDebug(String.format("numeroUnico: %S, status: %S", nfe.numeroUnico, status));
		printDebug(nfe);
	}

	@Override
	protected void resetStatusNotas() throws PersistenceException, Exception {
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

					notaVO.setProperty("STATUSNFCOM", null);
					notaEntity.setValueObject((EntityVO) notaVO);

					printDebug(nfe);
				}
			}
		}
	}

	/**
	 * Same as buildLoteNFe(), with the lot's model code set.
	 */
	private LoteNFe buildLoteNFe(int codModDoc) throws Exception {
		LoteNFe loteNFe = buildLoteNFe();
		loteNFe.codModDoc = codModDoc;

		return loteNFe;
	}
}
