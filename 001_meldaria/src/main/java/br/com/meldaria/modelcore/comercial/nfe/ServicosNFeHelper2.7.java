package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.centrais.ValidadorNotaRemessa;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

	// indica se a emissão está sendo feita em geração de lote
	private boolean isGerandoLote;
	/**
	 * UFs are compared against the uppercased empresa UF, so entries here must be uppercase to
	 * match.
	 */
	private Set<String> paramListUFNFeAssincrona = new HashSet<>();

	@Override
	protected void processaRetornoLotes() throws ParseException, Exception, PersistenceException {

        for (Empresa empresa : empresas) {
            // Se a nota estiver assincrona (deve retornar posteriormente), não realiza as devidas tratativas iniciais
            boolean isAssincrono = isGerandoLote && (isGeracaoLoteAssincrona() || paramListUFNFeAssincrona.contains(empresa.uf.toUpperCase()));
            if (isAssincrono) {
                continue;
			}
			// cada modelo de documento é atribuído a um único lote nfe
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// nao faz tratamento para os tipos de emissao 4, 2 (danfe de seguranca) e 9 (contingencia off-line NFC-e)
				if (modeloDocumento.tipoEmissao == 4 || modeloDocumento.tipoEmissao == 2 ||
						modeloDocumento.tipoEmissao == 9) {
					continue;
				}
				final Collection<DynamicVO> notasParaRemessa = new ArrayList<>();

				// varre as notas e pega o status dos retornos em cstat
				for (final LoteNFe loteNFe : modeloDocumento.lotes) {
					for (final DocumentoEletronico nfe : loteNFe.notas) {
						// notas sem protocolo de retorno não são tratadas
						Element xmlProtocolo = protocolosPorChave.get(nfe.chave.getChave());
						if (xmlProtocolo == null) {
							continue;
						}
						// uma transação por nota: erro de processamento em uma nota fiscal não afeta as demais
						BlocoExecucao procNotaTask = new BlocoExecucao() {
							@Override
							public void executa() throws Exception {
								// lock na CabecalhoNota
								LockTableUtils.lockNotaBD(nfe.numeroUnico);

								Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
								int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat").intValue();
								String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

								PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
								DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

								// a partir daqui trato o lote de notas
								codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);
								switch (codigoStatus) {
									// 150 Código de status para a mensagem "Autorizado o uso da NF-e, autorização fora de prazo"
									case 150:
									case 100: {
										notaVO.setProperty("NUMPROTOC", numeroProtocolo);
										notaVO.setProperty("DHPROTOC", dhRecebimento);
										notaVO.setProperty("STATUSNFE", "A");
										notaVO.setProperty("DANFE", notaVO.asBigDecimal("NUMNOTA"));
										nfe.status = "A";

										salvarXmlAutorizado(nfe, xmlProtocolo, empresa);

										// The VO is persisted only after the authorized XML is
										// saved, so a failure there leaves the nota without the
										// "A" status.
										notaEntity.setValueObject((EntityVO) notaVO);

										// prepara a nota para gerar a nota de remessa automática
										if (ValidadorNotaRemessa.deveGerarRemessa(notaVO)) {
											notasParaRemessa.add(notaVO);
										}
										break;
									}
									case 110:
									// Uso Denegado : Irregularidade fiscal do emitente
									case 301:
									case 302:
									case 303: { // <--- Denegadas
										numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
										//trocar tops
										notaVO.setProperty("NUMPROTOC", numeroProtocolo);
										notaVO.setProperty("DHPROTOC", dhRecebimento);
										notaVO.setProperty("STATUSNFE", "D");
										notaVO.setProperty("DANFE", notaVO.asBigDecimal("NUMNOTA"));
										nfe.status = "D";

                                        // com série global, notas que atualizam estoque (E ou B) e possuem produtos
                                        // com série global são apenas atualizadas, sem trocar a TOP da denegada
										if (NumeroSerieGlobalHelper.usaSerieGlobal() && "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) != -1
												&& NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)) {
											notaEntity.setValueObject((EntityVO) notaVO);
										} else {
											trocaTopDenegada(notaVO, dwfFacade, notaEntity);
										}

                                        salvarXmlAutorizado(nfe, xmlProtocolo, empresa);
										break;
									}
									case 656:
										// Code 656 only adds a follow-up entry; the nota's status
										// is not changed and notaVO is not saved.
										adicionaAcompanhamento(nfe, XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo") + " Excedeu a quantidade máxima de processamento da SEFAZ em 5 minutos.");
										break;
									default: {
										marcarStatusNotaComoAguardandoCorrecao(nfe, xmlProtocolo, notaVO);
										notaEntity.setValueObject((EntityVO) notaVO);
										break;
									}
								}
							}
						};
						executeOnTransaction(procNotaTask);
					}
				}

				// cria as notas de remessa, recolhe os solicitações de impressão e avisos
				for (final DynamicVO notaVO : notasParaRemessa) {

					BlocoExecucao procNotaRemessaTask = new BlocoExecucao() {

						@Override
						public void executa() throws Exception {
							try {
								NotaRemessaHelper helper = new NotaRemessaHelper();

								// Each remessa task replaces notasRemessa and impressaoSolicitada
								// instead of adding to them, so after this loop the fields hold
								// only the results of the last nota whose task ran.
								notasRemessa = new ArrayList<>();
								notasRemessa.addAll(helper.gerarNotaRemessa(notaVO.asBigDecimal("NUNOTA"), false));

								impressaoSolicitada = new ArrayList<>();
								impressaoSolicitada.addAll(helper.getImpressaoSolicitada());

								for (String aviso : helper.getAvisos()) {
									relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), aviso);
								}

							} catch (Exception e) {
								relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), "Falha ao gerar nota de remessa: " + e.getMessage());
								// The warning is recorded before the throw; cancelling rolls back
								// only this remessa's transaction, and the authorization saved
								// earlier in its own transaction stays committed.
								throw new JapeSession.CanceledTransactionException();
							}
						}
					};
					executeOnTransaction(procNotaRemessaTask);
				}
			}
		}
	}

	@Override
	protected void marcarStatusNotaComoAguardandoCorrecao(final DocumentoEletronico nfe, Element xmlProtocolo, DynamicVO notaVO) throws Exception {
		notaVO.setProperty("STATUSNFE", "R");
		nfe.status = "R";

		// A missing cStat becomes 0 instead of failing.
		int codigoStatus = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat")).intValue();
		String xMotivo = XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo");

		// With cStat 539 and xMotivo "X" the text is "539 - X"; an empty xMotivo gets a fixed
		// text, which for 866 also carries the code.
		if (StringUtils.isEmpty(xMotivo)) {

			if (codigoStatus == 866) {
				xMotivo = codigoStatus + " - " + "Rejeicao: Ausencia de troco quando o valor dos pagamentos informados for maior que o total da nota";
			} else {
				xMotivo = "Não foi retornado pela SEFAZ o motivo da rejeição do documento, contudo o código da rejeição retornado foi: " + codigoStatus;
			}
		} else {
			xMotivo = codigoStatus + " - " + xMotivo;
		}

		adicionaAcompanhamento(nfe, xMotivo);
	}

	@Override
	protected void addCustomParams(Map<String, String> params, int codModDoc, int versao) throws Exception {
		String tipo = ComercialUtils.getTipoDocumento(codModDoc);
		params.put("tipo", tipo);
		params.put("versao", ComercialUtils.getVersaoNFe(codModDoc, versao));
	}

	@Override
	protected void solicitaImpressoes() throws Exception {
		final ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
		final BoletoHelper boletoHelper = new BoletoHelper();

		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// Fora da danfe de seguranca (2) e da contingencia NFC-e (9), imprime apenas notas autorizadas
				if (modeloDocumento.tipoEmissao != 2 && modeloDocumento.tipoEmissao != 9) {
					for (LoteNFe loteNfe : modeloDocumento.lotes) {
						for (final DocumentoEletronico nfe : loteNfe.notas) {
							BlocoExecucao impNotaTask = new BlocoExecucao() {

								@Override
								public void executa() throws Exception {
									LockTableUtils.lockNotaBD(nfe.numeroUnico);
									if ((nfe.emiteNota || nfe.emiteBoleto) && (("E".equals(nfe.status) || "I".equals(nfe.status)) && nfe.codModDoc == 65)) {
										String message = "NFC-e ainda não autorizada. Se desejar, pode realizar a impressão manualmente.";
										relatorioServicos.addAviso(nfe.numeroUnico, message);
										BarramentoRegra barramentoRegra = (BarramentoRegra) ServiceContext.getCurrent().getAttribute("barramento.regras.confirmacao");
										if (barramentoRegra != null) {
											barramentoRegra.getDadosBarramento().addMensagem(message);
										}
									} else if ("A".equals(nfe.status) || "S".equals(nfe.status)) {
										// Está preparado para solicitar somente a impressão da nota se a nota estiver autorizada
										// ou for DANFE de segurança. Não será permitido realizar impressão offline de notas
										if (nfe.emiteNota) {
											impressaoNotaHelper.inicializaNota(nfe.numeroUnico);
											impressaoNotaHelper.validacoesImpressaoNota();
											impressaoNotaHelper.imprimirNota();
											// A failure in the additional print is reported as a
											// warning and does not roll back the main print;
											// failures from the main print propagate and cancel
											// this nota's transaction.
											try {
												impressaoNotaHelper.imprimirNotaAdicional(true);
											} catch (Exception e) {
												e.printStackTrace();
												// When the exception has no message, the simple
												// class name is shown instead.
												relatorioServicos.addAviso(nfe.numeroUnico, "Erro ao imprimir nota adicional: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
											}
										}
										if (nfe.emiteBoleto) {
											boletoHelper.gerarBoletoPorNota(nfe.numeroUnico);
										}
									}
								}
							};
							executeOnTransaction(impNotaTask);
						}
					}
				} else {
					// este bloco solicita as impressões propriamente dita e marca as notas de contingência
					for (final DocumentoEletronico nfe : modeloDocumento.notas) {

						BlocoExecucao impNotaTask = new BlocoExecucao() {

							@Override
							public void executa() throws Exception {
								LockTableUtils.lockNotaBD(nfe.numeroUnico);

								// imprime a nota mesmo sem ter autorizado
								impressaoNotaHelper.inicializaNota(nfe.numeroUnico);
								impressaoNotaHelper.validacoesImpressaoNota();
								impressaoNotaHelper.imprimirNota();

								try {
									impressaoNotaHelper.imprimirNotaAdicional(true);
								} catch (Exception e) {
									e.printStackTrace();
									relatorioServicos.addAviso(nfe.numeroUnico, "Erro ao imprimir nota adicional: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
								}
							}
						};
						executeOnTransaction(impNotaTask);
					}

					// The contingency is registered in one separate transaction after all prints,
					// covering all notas of the modelo at once.
					BlocoExecucao adicionaContingenciaTask = new BlocoExecucao() {

						@Override
						public void executa() throws Exception {

							// registra a contingencia em cada nota
							if (modeloDocumento.tipoEmissao == 2) {
								adicionaContingencia(empresa, modeloDocumento.notas, 2,
										"Contingência em Danfe de Segurança em decorrência de problemas técnicos.");
							} else if (modeloDocumento.tipoEmissao == 9) {
								adicionaContingencia(empresa, modeloDocumento.notas, 9,
										"Contingência Off-Line NFC-e em decorrência de problemas técnicos.");
							}
						}
					};

					executeOnTransaction(adicionaContingenciaTask);
				}
			}
		}

		// Print requests are collected across all empresas and added to the report once at the
		// end, nota prints before boletos.
		if (impressaoNotaHelper.hasImpressoesPendentes()) {
			relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
		}
		if (boletoHelper.hasImpressoesPendentes()) {
			relatorioServicos.addImpressoesSolicitadas(boletoHelper.getImpressoesSolicitadas());
		}

		// Regrouping by nota: the LinkedHashMap keeps the order in which each nota first appears,
		// so nota1, nota2, boleto1, boleto2 becomes nota1, boleto1, nota2, boleto2. A request
		// without a key is grouped under zero.
		if (MGECoreParameter.getParameterAsBoolean("imprimir.danfe.boleto.agrupado")) {
			Map<BigDecimal, Collection<ImpressaoSolicitada>> impressoesNota = new LinkedHashMap<>();
			BigDecimal nuNota = null;
			Collection<ImpressaoSolicitada> impressoes = null;
			//agrupando impressoes por nota
			for (ImpressaoSolicitada imp : relatorioServicos.getImpressoesSolicitadas()) {
				nuNota = BigDecimalUtil.getValueOrZero(imp.getChave());

				impressoes = impressoesNota.get(nuNota);
				if (impressoes == null) {
					impressoes = new ArrayList<>();
					impressoesNota.put(nuNota, impressoes);
				}
				impressoes.add(imp);
			}
			relatorioServicos.getImpressoesSolicitadas().clear();
			for (Map.Entry<BigDecimal, Collection<ImpressaoSolicitada>> entryImpressao : impressoesNota.entrySet()) {
				relatorioServicos.addImpressoesSolicitadas(entryImpressao.getValue());
			}
		}
	}

	@Override
	protected void updateStatusNota(DocumentoEletronico nfe, String status) throws Exception, PersistenceException {
		PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		notaVO.setProperty("STATUSNFE", status);
		notaEntity.setValueObject((EntityVO) notaVO);
	}

	@Override
	protected void resetStatusNotas() throws PersistenceException, Exception {
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					// Clears STATUSNFE on every nota of every modelo, whatever its current value.
					notaVO.setProperty("STATUSNFE", null);
					notaEntity.setValueObject((EntityVO) notaVO);
				}
			}
		}
	}

	/**
	 * Each call takes a new NULOTE from the TGFLNF numbering, so a built lote always consumes a
	 * number.
	 */
	private LoteNFe buildLoteNFe(int codModDoc) throws Exception {
		LoteNFe loteNFe = buildLoteNFe();

		loteNFe.codModDoc = codModDoc;

		return loteNFe;
	}

	private LoteNFe buildLoteNFe() throws Exception {
		LoteNFe loteNFe = new LoteNFe();
		loteNFe.numeroLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
		return loteNFe;
	}

	public byte[] gerarXMLDaNotaEmArquivo(BigDecimal numeroNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

		// Buscando o XML do DANFe
		DynamicVO arquivoNotaVO = null;
		// Any failure looking up ArquivoNFe is swallowed and treated as "no stored XML".
		try {
			final BigDecimal nunota = notaVO.asBigDecimal("NUNOTA");
			arquivoNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe", nunota);
		} catch (Exception e) {
			// sem arquivo, o XML é montado a partir da nota
		}

		Document docNfe = null;
		// A stored row without XML content also falls back to building the XML from the nota.
		if ((arquivoNotaVO != null) && (arquivoNotaVO.asClob("XML") != null)) {
			docNfe = xmlIn.build(new CharArrayReader(arquivoNotaVO.asClob("XML")));
		} else {
			//Caso o DANFe não exista, montamos o XML da nota para utiliá-lo.
			final GeradorXmlNFe2 geradorXml = GeradorXmlNFe2.getInstance();
			ChaveNFe chaveNFe = ChaveNFe.montaChaveNFe(notaVO, 1);
			Element xmlNfe = geradorXml.gerarXmlNota(numeroNota, chaveNFe);
			docNfe = new Document(xmlNfe);
			geradorXml.releaseResources();
		}
        XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
        CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
        xmlOut.output(docNfe, out);

        return out.getInternalBuffer();
	}

	/**
	 * DANFE de segurança uses tipo de emissão 2.
	 */
	public void marcarDanfeSeguranca(Collection<BigDecimal> numerosNotas) throws Exception {
		marcarDanfeContigencia(numerosNotas, false);
	}

	/**
	 * Off-line NFC-e contingency uses tipo de emissão 9.
	 */
	public void marcarContigenciaOffLine(Collection<BigDecimal> numerosNotas) throws Exception {
		marcarDanfeContigencia(numerosNotas, true);
	}

	private void marcarDanfeContigencia(final Collection<BigDecimal> numerosNotas, final boolean ehContigenciaNFCe) throws Exception {
		// Null or empty input returns before any session is opened.
		if ((numerosNotas == null) || (numerosNotas.isEmpty())) {
			return;
		}
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock(){
				@Override
				public void doWithTx() throws Exception {
					try {
						if (ehContigenciaNFCe) {
							// The off-line NFC-e path loads the notas without the extra arguments
							// null and 65 that the DANFE de segurança path passes.
							carregaEmpresasAgrupandoNotas(numerosNotas);
						} else {
							carregaEmpresasAgrupandoNotas(numerosNotas, null, 65);
						}
						for (Empresa empresa : empresas) {
							// The environment check runs per empresa before any XML is generated;
							// an exception here aborts the whole transaction.
							RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
                            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                                //atribui o tipo de emissao conforme a contingencia escolhida
                                modeloDocumento.tipoEmissao = ehContigenciaNFCe ? 9 : 2;
                            }
						}
						// gera os xmls das nota
						gerarXmlNotas(true);
						// numera as notas da contingencia
						numerarNotas();

						// Assino os XMLs caso nao seja offline
						if (!ehContigenciaNFCe) {
							assinarXmlsNotas(true);
                        }
						// salva os xmls de todas as notas
						salvarXmlNotasDanfe();

						for (Empresa empresa : empresas) {
							// marca as notas com o tipo de emissao da contingencia escolhida
							for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
								marcarNotasComo(modeloDocumento.notas, ehContigenciaNFCe ? 9 : 2);
							}
						}

						// Solicita a impressao de todas as notas
						solicitaImpressoes();
					} finally {
						// Occurrences are registered even when a step above fails, but only for
						// DANFE de segurança.
						if (!ehContigenciaNFCe) {
							registrarOcorrencias();
						}
					}
				}
			});
		} finally {
			// Runs even when open failed, in which case hnd is still null.
			JapeSession.close(hnd);
		}
	}

	private void salvarXmlNotasDanfe() throws Exception {
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					salvarXmlNota(nfe);
				}
			}
		}
	}
}
