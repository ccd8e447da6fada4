package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {
    private Map<BigDecimal, String> qrCodePorNota;

    private void gerarUrlQRCode() throws Exception {
        // One params map serves all companies and notes. Each put overwrites the previous values,
        // and entries added by addCustomParams stay until overwritten.
        Map<String, String> params = new HashMap<>();
		// Starts each run empty so codes from an earlier call are not saved again.
		if(qrCodePorNota == null) {
			qrCodePorNota = new HashMap<>();
		}else if(!qrCodePorNota.isEmpty()) {
			qrCodePorNota.clear();
		}

        for (Empresa empresa : empresas) {
            params.put("uf", empresa.uf);
            params.put("cnpj", empresa.cgc);
            params.put("tipoAmbiente", empresa.ambiente);
            params.put("opcaoEnvio", "1");

            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// QR Code somente para NFC-e (modelo 65)
				if (modeloDocumento.codigo != 65) {
					continue;
				}

				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					// Notes that already have urlQRCode are skipped, and the token checks below
					// run only for notes that still need a code.
					if (StringUtils.isEmpty(nfe.urlQRCode)) {
						if (StringUtils.isEmpty(empresa.tokenNFCe)) {
							throw new Exception(new StringBuilder("Erro na geração do QR Code.").append(" Empresa ").append(empresa.codigo)
									.append(" não possui Token NFC-e configurado.").toString());
						}

						// Either check aborts the whole run before any QR code is saved.
						if (empresa.seqTokenNFCe <= 0) {
							throw new Exception(new StringBuilder("Erro na geração do QR Code.").append(" Sequencial do Token NFC-e: '")
									.append(empresa.tokenNFCe).append("'. Deve ser maior que zero.").append(" Empresa ").append(empresa.codigo)
									.toString());
						}

						params.put("token", empresa.tokenNFCe);
						params.put("seqToken", StringUtils.stringZero(empresa.seqTokenNFCe, 6));
						addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);

						Element notasElem = new Element("notas");
						// The note XML travels as CDATA text with nuNota as an attribute. The
						// returned code is stored under that numeroUnico.
						Element notaElem = XMLUtils.buildCDATAElement("nota", XMLUtils.elementToString(nfe.xml));
						XMLUtils.setAttibuteValue(notaElem, "nuNota", nfe.numeroUnico);
						notasElem.addContent(notaElem);
						NFeServiceReturn retornoServico = SanNFe.validatorVersion().montarQRCode(new Document(notasElem), params);

						Element returnElement = retornoServico.getElement();

						// Only one nota is sent per call, so the first qrCode match belongs to
						// this note.
						Element qrCodeElem = XMLUtils.SimpleXPath.selectSingleNode(returnElement, ".//nota/qrCode");
						if (qrCodeElem == null) {
							throw new Exception("Erro interno: O serviço do Sannfe não retornou XML válido de QRCode.");
						}

						qrCodePorNota.put(nfe.numeroUnico, qrCodeElem.getText());
					}
				}
			}

		}

		// Saving starts only after every note got its QR code, so an exception in the loop above
		// leaves no QR code of this run persisted. All updates share one execWithTX block.
		if(qrCodePorNota.size() != 0) {
			// Salva os QR Codes das notas
			japeSession.execWithTX(new TXBlock() {
				
				@Override
				public void doWithTx() throws Exception {
	
					for(Entry<BigDecimal, String> entrySet : qrCodePorNota.entrySet()) {
						PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", entrySet.getKey());
						DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
						arquivoNFeVo.setProperty("QRCODE", entrySet.getValue());
						arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
					}
					
				}
			});
		}
    }

    private void assinarXmlsNotas() throws Exception {
        assinarXmlsNotas(false);
    }

    /**
     * With temTxAutomatica true, the caller's transaction is used. Otherwise each signed note is
     * saved in its own transaction, so notes signed before a failure stay saved.
     */
    private void assinarXmlsNotas(boolean temTxAutomatica) throws Exception {
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                Map<String, String> params = new HashMap<String, String>();
                // The fixed idLote 1 is used only for signing. The lot number sent for
                // authorization is set later, per lot.
                params.put("idLote", "1");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambiente);
                // Only SCAN (3) and SVC (6) pass their own type.
                if ((modeloDocumento.tipoEmissao == 3) || (modeloDocumento.tipoEmissao == 6)) {
                    params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
                } else {
                    // Os demais tipos de emissão usam opcaoEnvio = 1
                    params.put("opcaoEnvio", "1");
                }

                // assinarXML
                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();

                while (ite.hasNext()) {
                    final DocumentoEletronico nfe = ite.next();

                    // Notas já assinadas são ignoradas
                    if (nfe.xmlAssinado) {
                        continue;
                    }

                    addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);

                    // Monta o enviNFe com a nota para assinatura pelo SANNFe
                    Element enviNFe = new Element("enviNFe");
                    XMLUtils.setAttibuteValue(enviNFe, "versao", NFeUtils.getVersaoTag("enviNFe", nfe.codModDoc, empresa.versaoNFe));
                    XMLUtils.addContentElement(enviNFe, "idLote", "1");
                    addIndicadorProcessamento(enviNFe, nfe.codModDoc, empresa.versaoNFe);
                    // nfe.xml must have no parent here. The detach in the finally block below
                    // makes sure of that for the next call.
                    enviNFe.addContent(nfe.xml);
                    // Called after the note is added, so the note's elements are put in the NF-e
                    // namespace too.
                    XMLUtils.setNamespaceRecursively(enviNFe, Constants.NAMESPACE);

                    NFeServiceReturn retornoServico = null;
                    try {
                        retornoServico = SanNFe.validatorVersion().assinarXml(new Document(enviNFe), params);

                        // A null return leaves the note unsigned and unsaved, so it is signed
                        // again on the next call.
                        if (retornoServico != null) {
                            Element returnElement = retornoServico.getXmlSigned().getRootElement();
                            nfe.xml = returnElement.getChild("NFe", Constants.NAMESPACE);
                            nfe.xmlAssinado = true; // marca esta nota como
                                                    // assinada para evitar
                                                    // que ela seja assinada
                                                    // novamente
							if (temTxAutomatica) {
								salvarXmlNota(nfe);
							} else {
								japeSession.execWithTX(new TXBlock() {
									@Override
									public void doWithTx() throws Exception {
										salvarXmlNota(nfe);
									}
								});
							}
                        }
                    }
                    catch (Exception e) {
                        // The handler gets the live iterator. Removing a note from
                        // modeloDocumento.notas other than through it would break this loop.
                        tratarXmlInvalido(ite, nfe, e);

                    } finally {
                        // Runs on success and failure so the note's element leaves whatever
                        // document holds it. JDOM refuses to add an element that still has a
                        // parent, and solicitarAutorizacao adds nfe.xml to a new enviNFe later.
                        nfe.xml.detach();
                    }
                }
            }
        }
    }

    /**
     * Updates the note's XML record, or creates one when the lookup throws FinderException.
     */
    private void salvarXmlNota(DocumentoEletronico nfe) throws Exception {
        PersistentLocalEntity arquivoNFeEntity = null;
        DynamicVO arquivoNFeVO = null;
        try {
            // arquivoNFeEntity stays null when this throws, which selects the create branch below.
            arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), nfe.numeroUnico);
            arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();
        }
        catch (FinderException e) {
            // Nota ainda não possui registro de arquivo XML
            arquivoNFeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(getInstanceNameArquivosXML());
            arquivoNFeVO.setProperty("NUNOTA", nfe.numeroUnico);
        }

        arquivoNFeVO.setProperty("CHAVENFE", nfe.chave.getChave());
        // Stored as a char array of the serialized element.
        arquivoNFeVO.setProperty("XML", xmlOut.outputString(nfe.xml).toCharArray());

        // persiste a informação
        if (arquivoNFeEntity != null) {
            arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);
        } else {
            dwfFacade.createEntity("ArquivoNFe", (EntityVO) arquivoNFeVO);
        }
    }

    private void gerarLotes() throws Exception {
        for (Empresa empresa : empresas) {
            // notasAhEnviar gates both lot types for the company.
            if (!empresa.notasAhEnviar) {
				continue; // não há nada pra enviar dessa empresa
			}

            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                // Types 1, 3 and 6 go to SEFAZ lots, and type 4 goes to DPEC/EPEC lots.
                switch (modeloDocumento.tipoEmissao) {
                    case 1:
                    case 3:
					case 6:
                        gerarLotesSefaz(empresa, modeloDocumento);
                        break;

                    case 4:
                        gerarLotesDpec(empresa, modeloDocumento);
                        break;

                    default:
						break; // outro tipo de emissão de NF-e não gera lotes
                }
            }
        }
    }

    private void gerarLotesSefaz(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
        // A null or empty list creates no lot. solicitarAutorizacao rejects empty lots.
        if ((modeloDocumento.notas == null) || (modeloDocumento.notas.size() < 1)) {
			return;
		}

        // loteNFe is a final copy for the anonymous block, while novoLoteNFe is reassigned when a
        // lot fills. loteNFe2 and loteNFe3 below serve the same purpose.
        LoteNFe novoLoteNFe = buildLoteNFe(modeloDocumento.codigo);
        LoteNFe loteNFe = novoLoteNFe;

        // The lot is persisted in its own transaction before any note is linked to its numeroLote.
        japeSession.execWithTX(new TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                persistirLote(empresa, loteNFe);
            }
        });

        modeloDocumento.addLote(novoLoteNFe, empresa.uf);

        for (final DocumentoEletronico notaFiscalEletronica : modeloDocumento.notas) {
            if (!notaFiscalEletronica.enviar) {
				continue;
			}

            // Example: a 12,000-byte note counts as 12,050 bytes.
            int tamanhoXmlNotaEmBytes = getXmlSizeInBytes(notaFiscalEletronica.xml) + 50; // margem
                                                                                               // de
                                                                                               // 50
                                                                                               // bytes

            int tamanhoEstimado = tamanhoXmlNotaEmBytes + novoLoteNFe.tamanhoLote;

            // Example: a lot holding 490,000 bytes plus a 12,050-byte note gives 502,050, which is
            // over the limit, so the note opens a new lot. Because the count test uses >=, a lot
            // holds at most maximoNotasPorLote notes when that value is positive.
            if ((tamanhoEstimado > 500000) || (novoLoteNFe.notas.size() >= empresa.maximoNotasPorLote)) {
                /*
                 * Lote cheio em tamanho (500000 bytes) ou em quantidade de notas: abre um novo lote.
                 */

                novoLoteNFe = buildLoteNFe(modeloDocumento.codigo);
                LoteNFe loteNFe2 = novoLoteNFe;

                japeSession.execWithTX(new TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        persistirLote(empresa, loteNFe2);
                    }
                });

                modeloDocumento.addLote(novoLoteNFe, empresa.uf);
            }

            novoLoteNFe.addNota(notaFiscalEletronica, tamanhoXmlNotaEmBytes);
            LoteNFe loteNFe3 = novoLoteNFe;

            japeSession.execWithTX(new TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
                            notaFiscalEletronica.numeroUnico);
                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                    notaVO.setProperty("NULOTENFE", loteNFe3.numeroLote);
                    notaVO.setProperty("STATUSNFE", "I");
                    notaEntity.setValueObject((EntityVO) notaVO);

                    // Atualizando o status na nota
                    notaFiscalEletronica.status = "I";
                }
            });
        }
    }

    private void gerarLotesDpec(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
        boolean loteEhNovo = true;
        LoteNFe loteNFe = buildLoteNFe();

        // The first lot joins lotesDpec at once but is persisted only when the first note with
        // xmlDpec arrives. If no note has one, the lot stays in the list empty and unpersisted.
        empresa.lotesDpec.add(loteNFe);

        for (DocumentoEletronico nfe : modeloDocumento.notas) {
            if (nfe.xmlDpec != null) {
                // Unlike gerarLotesSefaz, no 50-byte margin is added, and only notes with xmlDpec
                // are batched.
                int xmlSizeBytes = getXmlSizeInBytes(nfe.xmlDpec);

                // se o lote já está cheio em tamanho ou quantidade
                // de notas, cria um novo lote
                if ((loteNFe.tamanhoLote + xmlSizeBytes > 500000) || (loteNFe.notas.size() >= empresa.maximoNotasPorLote)) {
                    loteNFe = buildLoteNFe();
                    empresa.lotesDpec.add(loteNFe);
                    loteEhNovo = true;
                }

                // se o lote for novo...
                if (loteEhNovo) {
                    // persiste o novo lote
                    final LoteNFe lotePersistente = loteNFe;
                    japeSession.execWithTX(new TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            persistirLote(empresa, lotePersistente);
                        }
                    });
                    loteEhNovo = false;
                }

                loteNFe.notas.add(nfe);
                loteNFe.tamanhoLote += xmlSizeBytes;
                // Set per note, so the lot keeps the values of its last note.
                loteNFe.opcaoEnvio = modeloDocumento.tipoEmissao;
                loteNFe.codModDoc = nfe.codModDoc;
            }
        }

        // Only the last lot is checked, and only after all lots were persisted.
        if (!ufUsaDpec(empresa.uf) && loteNFe.notas.size() > 20) {
            // máximo de 20 documentos no lote
            throw new Exception("Lote deve ser enviado com o máximo de 20 (vinte) notas.");
        }
    }

    private void enviarLotes() throws Exception {
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("xmlAssinado", "true");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambiente);

				// For SVC, opcaoEnvio comes from the company's UF through SvcPorUf instead of from
				// the model's tipoEmissao.
				if (modeloDocumento.tipoEmissao == 6) {
					int tipoEmissao = SvcPorUf.buscaSvcPorUf(empresa.uf);
					params.put("opcaoEnvio", String.valueOf(tipoEmissao));
                } else {
                    params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
                }

                switch (modeloDocumento.tipoEmissao) {
                    case 1:
					case 6:
                    case 3:
						solicitarAutorizacao(empresa, params, modeloDocumento);
						break;

                    case 4:
                        // Notes are marked TPEMISNFE 4 in their own transaction before sending, so
                        // the mark stays even if the send fails.
                        marcarNotasDpec(empresa);

                        if (ufUsaDpec(empresa.uf)) { // para os estados
														// que utilizam DPEC
														// para EPEC...
                            enviarDpec(empresa, params);
                        } else {
                            enviarEpec(empresa, params, modeloDocumento);
                        }

                    // Case 4 falls through to here, which only breaks.
                    default:
						break; // outro tipo de emissão de NF-e não gera lotes nem é enviado
                }
            }
        }
    }

    private void solicitarAutorizacao(Empresa empresa, Map<String, String> params, ModeloDocumento modeloDocumento)
            throws Exception, ParseException, PersistenceException {
        for (final LoteNFe loteNfe : modeloDocumento.lotes) {
            // An empty lot aborts the send for all remaining lots of this model.
            if (loteNfe.notas.size() < 1) {
				throw new IllegalStateException("Lote de NF-e está vazio!");
			}

            // params is shared across lots, and idLote is overwritten for each one.
            params.put("idLote", String.valueOf(loteNfe.numeroLote));

            // Adiciona parâmetros customizados
            addCustomParams(params, loteNfe.codModDoc, empresa.versaoNFe);

            Element enviNFe = new Element("enviNFe");
            XMLUtils.setAttibuteValue(enviNFe, "versao", NFeUtils.getVersaoTag("enviNFe", loteNfe.codModDoc, empresa.versaoNFe));
            XMLUtils.addContentElement(enviNFe, "idLote", loteNfe.numeroLote);
            addIndicadorProcessamento(enviNFe, loteNfe.codModDoc, empresa.versaoNFe);
            XMLUtils.setNamespaceRecursively(enviNFe, Constants.NAMESPACE);

            Iterator iterator1 = loteNfe.notas.iterator();

            while (iterator1.hasNext()) {
                final DocumentoEletronico nfe = (DocumentoEletronico) iterator1.next();
                enviNFe.addContent(nfe.xml);
            }

            NFeServiceReturn retornoSefaz = null;

            long inicio = System.currentTimeMillis();

            try {
                Document nfeDoc = new Document(enviNFe);

                retornoSefaz = SanNFe.validatorVersion().nfeRecepcaoLote(nfeDoc, params);
            }
			// O SANNFe vai lançar um exceção quando houver erro na validação
			// do documento
			catch (Exception e) {
				// Checks the whole cause chain. Validation errors get a formatted message, and
				// anything else is rethrown unchanged.
				if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
					/*
					 * Formata a mensagem de erro de validação para o usuário
					 */
					String errorMessage = this.formatErrorMessage(e.getMessage());
					throw new IllegalStateException(errorMessage);
				} else {
					throw e;
				}
			} finally {
				if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
					// The first note always exists, since empty lots were rejected at the top of
					// the loop.
					DocumentoEletronico nfe = (DocumentoEletronico) loteNfe.notas.iterator().next();
					System.out.println(String.format("NUNOTA[%s] - Envio de lote NFE (solicitarAutorizacao): %s ms ", nfe.numeroUnico,
							(System.currentTimeMillis() - inicio)));
				}
				// Detaches every note from this envelope even when the send throws, so the same
				// nfe.xml elements can be added to another document afterwards.
				enviNFe.removeChildren("NFe", Constants.NAMESPACE);
			}

            // recebe o retorno
            if (retornoSefaz == null) continue;

            final Element xmlRetorno = retornoSefaz.getElement();
            // The namespace is removed so the unqualified getChild and cStat lookups below find
            // the elements.
            XMLUtils.setNamespaceRecursively(xmlRetorno, null);

            japeSession.execWithTX(new TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    int statusServico = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();

                    String observacao = null;
                    String numeroRecebimento = null;

                    if (statusServico == 103) {
                        // Lote recebido com sucesso
                        Element infRec = xmlRetorno.getChild("infRec");
                        numeroRecebimento = XMLUtils.getContentChildAsString(infRec, "nRec");
                        loteNfe.numeroRecebimento = numeroRecebimento;
                        loteNfe.tempoMedio = XMLUtils.getContentChildAsString(infRec, "tMed");

                        // Tudo ok com o lote. Define o status de cada nota
                        for (DocumentoEletronico nfe : loteNfe.notas) {
                            // busca a nota no BD
                            PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
                                    nfe.numeroUnico);

                            DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                            notaVO.setProperty("STATUSNFE", "E"); // marca-a como esperando por retorno
                            notaEntity.setValueObject((EntityVO) notaVO);

                            // Atualizando o status na nota
                            nfe.status = "E";
                        }

                        if (modeloDocumento.tipoEmissao == 3) {
                            /* SCAN ok */
                            adicionaContingencia(empresa, loteNfe.notas, 3, "Contingência SCAN em decorrência de problemas técnicos.");
						} else if (modeloDocumento.tipoEmissao == 6) {
							/* SVC ok */
							adicionaContingencia(empresa, loteNfe.notas, 6, "Contingência SVC em decorrência de problemas técnicos.");
                        } else {
                            /* Online ok, fecha qlq contingencia aberta que houver */
                            fechaContingencias(empresa);
                        }
                    } else {
                        // Erro desconhecido...
                        observacao = statusServico + " - " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
                    }

                    // The lot record is updated for every status. NUMRECEB is filled only on 103,
                    // and OBSERVACAO only otherwise.
                    PersistentLocalEntity loteEntity = dwfFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica",
                            loteNfe.numeroLote);
                    DynamicVO loteVO = (DynamicVO) loteEntity.getValueObject();
                    loteVO.setProperty("NUMRECEB", numeroRecebimento);
                    loteVO.setProperty("DHRECEB", parseDataRecebimento(xmlRetorno));
                    loteVO.setProperty("OBSERVACAO", observacao);

                    loteEntity.setValueObject((EntityVO) loteVO);
                }
            });
        }
    }

    /**
     * Runs inside the transaction opened in solicitarAutorizacao.
     */
    private void fechaContingencias(Empresa empresa) throws Exception {
        // Closes open contingencies of types 2, 3, 4 and 9. SVC (6) records are not in the list,
        // so they are not closed here.
        FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISNFE IN (2,3,4,9) "
                + "AND this.TIPOCONTING = 'A' AND DHFECHAMENTO IS NULL");
        finder.setFinderArguments(new Object[] { empresa.codigo });

        @SuppressWarnings("unchecked")
        Collection<PersistentLocalEntity> contingencias = dwfFacade.findByDynamicFinder(finder);

        for (PersistentLocalEntity contingenciaEntity : contingencias) {
            DynamicVO contingenciaVO = (DynamicVO) contingenciaEntity.getValueObject();

            // fecha a
            // contingência
            contingenciaVO.setProperty("DHFECHAMENTO", TimeUtils.getNow());

            contingenciaEntity.setValueObject((EntityVO) contingenciaVO);
        }
    }

    private void marcarNotasDpec(Empresa empresa) throws Exception {
        japeSession.execWithTX(new TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                // All DPEC lots are marked in one transaction.
                for (LoteNFe loteNfe : empresa.lotesDpec) {
                    // Marca como DPEC de imediato
                    marcarNotasComo(loteNfe.notas, 4);
                }
            }
        });
    }

    private void marcarNotasComo(List<DocumentoEletronico> listaNotas, int tipoEmissao) throws Exception, PersistenceException {
        for (DocumentoEletronico nfe : listaNotas) {
            PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
            DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
            notaVO.setProperty("TPEMISNFE", BigDecimal.valueOf(tipoEmissao));
            notaEntity.setValueObject((EntityVO) notaVO);
        }
    }
}
