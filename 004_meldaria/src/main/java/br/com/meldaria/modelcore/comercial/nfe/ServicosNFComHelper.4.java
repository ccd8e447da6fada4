package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.StatusNFCom;
import br.com.meldaria.modelcore.process.telemetry.Trace;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;
import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFComHelper extends DocumentoEletronicoHelper {

	public static class NotaErro {
		private BigDecimal nuNota;
		private String erro;
		public NotaErro(BigDecimal nuNota, String erro) {
			super();
			this.nuNota = nuNota;
			this.erro = erro;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}
		public String getErro() {
			return erro;
		}
	}
	
	private String paramUFsOmitemV160b = null;

	private Map<BigDecimal, String> qrCodePorNota;
	
	/**
	 * Define o valor gravado em VLRLIQITEMNFE quando a nota entra em um lote ("S" ou "N").
	 */
	private boolean hasValorLiquidoItemNfe;

	/**
	 * Numbers every note still listed per company and model. With a transaction already open, each
	 * note runs inline and any error propagates. Otherwise each note gets its own transaction. The
	 * counter includes notes that later fail.
	 */
	private void numerarNotas() throws Exception {
		Trace.Span numerarNotasTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.numerarNotas");
		numerarNotasTracer.markAsParent();
		int notasContador = 0;
		try {
			final NumeracaoNotaHelper helper = new NumeracaoNotaHelper();

			for (final Empresa empresa : this.empresas) {
				for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();

					while (ite.hasNext()) {
						final DocumentoEletronico nfe = ite.next();
						notasContador++;
						if (JapeSession.getCurrentSession().hasTransaction()) {
							processaNumeracaoNota(nfe, empresa, modeloDocumento, helper);
						} else {
							japeSession.execWithTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() throws Exception {
									try {
										processaNumeracaoNota(nfe, empresa, modeloDocumento, helper);
									} catch (Exception e) {
										if (!isGeracaoLoteAssincrona()) {
											throw e;
										}
										if (isGeracaoLoteAssincrona()){
											e.printStackTrace();
										}
										// Only during asynchronous batch generation does a failing
										// note get here. It is recorded as a session error,
										// dropped from the model's list so later steps skip it,
										// and its transaction is rolled back. Other notes keep
										// their numbers.
										addNotaComErroSessao(new NotaErro(nfe.numeroUnico, e.getMessage()));

										// remove da iteracao
										ite.remove();

										// roll back
										throw new JapeSession.CanceledTransactionException();
									}
								}
							});
						}
					}
				}
			}
		} finally {
			numerarNotasTracer.end(notasContador);
		}
	}
	
	private void processaNumeracaoNota (DocumentoEletronico nfe, Empresa empresa, ModeloDocumento modeloDocumento, NumeracaoNotaHelper helper) throws Exception, PersistenceException {
		Trace.Span processaNumeracaoNotaTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.processaNumeracaoNota");
		try {
			PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
			DynamicVO notaVO = (DynamicVO)notaEntity.getValueObject();
			
			// Only unnumbered notes get a number, a key and the rewritten XML. helper.numerarNota
			// must run first because the key is built from the numbered notaVO.
			if (notaVO.asInt("NUMNOTA") == 0) {
				helper.numerarNota(notaVO);
				nfe.chave = ChaveNFCom.montaChaveNFCom(notaVO, modeloDocumento.tipoEmissao);
				salvaChaveCabNota(notaVO, nfe, empresa.ambienteNFCom);
				
				Element infNFCom = nfe.xml.getChild("infNFCom", Constants.NAMESPACE_NFCOM);
				XMLUtils.setAttibuteValue(infNFCom, "Id", "NFCom" + nfe.chave.getChave());
				
				Element ide = infNFCom.getChild("ide", Constants.NAMESPACE_NFCOM);
				XMLUtils.setText(ide.getChild("cNF", Constants.NAMESPACE_NFCOM), nfe.chave.getNumeroAleatorio());
				XMLUtils.setText(ide.getChild("serie", Constants.NAMESPACE_NFCOM), NFComUtils.validaSerie(notaVO.asString("SERIENOTA"), notaVO.asString("Empresa.CGC"), notaVO.asInt("TipoOperacao.CODMODDOC")) );
				XMLUtils.setText(ide.getChild("nNF", Constants.NAMESPACE_NFCOM), nfe.chave.getNumeroNota());
				XMLUtils.setText(ide.getChild("tpEmis", Constants.NAMESPACE_NFCOM), nfe.chave.getTipoEmissao());
				XMLUtils.setText(ide.getChild("cDV", Constants.NAMESPACE_NFCOM), nfe.chave.getDigitoVerificador());
				
				// From version 600 on, for a UF not contained in paramUFsOmitemV160b, only nFat is
				// renumbered. Otherwise the invoice and the duplicate numbers are both rewritten.
				// The UF check is a substring match on that string.
				if( (ComercialUtils.getVersaoNFeEmpresa( modeloDocumento.codigo, empresa.versaoNFe)) >=  600 && paramUFsOmitemV160b.indexOf(empresa.uf) <= -1) {
					atualizaNFat(nfe.chave.getNumeroNota(), infNFCom);
				} else {
					atualizarNumNotaCobranca(infNFCom, nfe.chave.getNumeroNota());
				}
				// The header is saved before the XML. salvarXmlNota needs the key set above and
				// throws if it is missing.
				notaEntity.setValueObject((EntityVO)notaVO);
				salvarXmlNota(nfe);
			} else {
				notaVO.setProperty("TPAMBNFCOM", empresa.ambienteNFCom);
				notaEntity.setValueObject((EntityVO)notaVO);
			}
		} finally {
			processaNumeracaoNotaTracer.end();
		}
	}
	/**
	 * Muda o numero da nota nos dados de cobranca (fatura e duplicatas) de um xml de documento eletronico
	 */
	private void atualizarNumNotaCobranca(Element infNfe, final BigDecimal numNota) throws Exception {
		if (infNfe == null) {
			throw new Exception("Elemento infNFe não informado.");
		} else if (numNota == null) {
			throw new Exception("Número da Nota não informado.");
		}
		
		// "//cobr" searches the whole document that infNfe belongs to, not just its subtree. The
		// same applies to "//fat//nFat" in atualizaNFat.
		Element cobrElem = XMLUtils.SimpleXPath.selectSingleNode(infNfe, "//cobr");
		if( cobrElem != null ) {
			atualizaNFat( numNota, cobrElem);
			XMLUtils.iterateOnChildren("dup", cobrElem, new XMLUtils.ChildIterator() {
				@Override
				public void nextChild(Element dupElem) throws Exception {
					String nDup = XMLUtils.SimpleXPath.getNodeText(dupElem, "nDup");
					if (nDup != null) {
						// Only an nDup with exactly one "-" is rewritten. The note number is
						// zero-padded to 9 digits and the installment part is kept. For example,
						// numNota 123 and "000000045-002" give "000000123-002".
						String[] numNotaENumParcela = nDup.split("-");
						
						if (numNotaENumParcela.length == 2) {
							String novoNDup = StringUtils.stringZero(numNota, 9) + "-" + numNotaENumParcela[1];
							XMLUtils.setText(XMLUtils.SimpleXPath.selectSingleNode(dupElem, "nDup"), novoNDup);
						}
					}
				}
			});	
		}
		
	}

	private void atualizaNFat(final BigDecimal numNota, Element element) {
		Element fatElem = XMLUtils.SimpleXPath.selectSingleNode(element, "//fat//nFat");
		if( fatElem != null ) {						
			XMLUtils.setText(fatElem, numNota);
		}
	}	
	
	/**
	 * Series 0–889 and 920–969 are treated as regular SEFAZ series, and any other value counts as
	 * SCAN. For example, 900 returns true and 50 returns false. An empty or null series throws
	 * IllegalArgumentException, and a non-numeric one throws NumberFormatException.
	 */
	private static boolean ehSerieScan(String serieNota) {

		if (StringUtils.getEmptyAsNull(serieNota) == null) {
			throw new IllegalArgumentException(
					"Verificação de série para SCAN falhou. Verifique o parâmetro: 'SERIENFESCAN'.\n Esse Parâmetro deve ter o seguinte conteúdo:\nO valor esperado é xxx=yyy. Onde: xxx é a série da nota e yyy a série da nota para SCAN.");
		}

		final int serie = Integer.parseInt(serieNota);

		final boolean isSerieSefaz = (serie >= 0 && serie <= 889) || (serie >= 920 && serie <= 969);

		return !isSerieSefaz;

	}

	/**
	 * Builds QR codes only for notes whose urlQRCode is empty. The map is cleared first so that
	 * only this run's codes are persisted.
	 */
	private void gerarUrlQRCode() throws Exception {
		Trace.Span gerarUrlQRCodeTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.gerarUrlQRCode");
		try {
		    // A single params map is shared across all companies and models. Keys are overwritten
		    // on each pass, not reset, so values from an earlier company stay unless replaced.
		    Map<String, String> params = new HashMap<String, String>();
	        
	        if(qrCodePorNota == null) {
	            qrCodePorNota = new HashMap<BigDecimal, String>();
	        } else if(!qrCodePorNota.isEmpty()) {
	            qrCodePorNota.clear();
	        }
			
	        for (final Empresa empresa : this.empresas) {
	            params.put("uf", empresa.uf);
	            params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteNFCom);
	            params.put("versaoQrCode", empresa.versaoQrCode);

	            try {
	                // If reading the debug parameter fails, the error is ignored and the key keeps
	                // its previous value or stays absent.
	                params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
	            } catch (Exception e) {}

	            for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
	                params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
	                
	                for (final DocumentoEletronico nfe : modeloDocumento.notas) {
	                	if( StringUtils.isEmpty( nfe.urlQRCode ) ) {
							addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);
	                		
							Element notasElem = new Element("notas");
	                		Element notaElem = XMLUtils.buildCDATAElement("nota", XMLUtils.elementToString(nfe.xml) );
		                    XMLUtils.setAttibuteValue(notaElem, "nuNota", nfe.numeroUnico);
		                    
		                    params.put("chNFCom", nfe.chave.getChave());
		                    
		                    notasElem.addContent( notaElem );

		                    NFeServiceReturn retornoServico = SanNFe.validatorVersion().montarQRCodeNFCom(new Document(notasElem), params);
		                    Element returnElement = retornoServico.getElement();
		                    Element qrCodeElem = XMLUtils.SimpleXPath.selectSingleNode(returnElement, ".//nota/qrCode");

		                    // Throwing here aborts the whole call before anything is saved,
		                    // because persisting happens only after every note has been processed.
		                    if(qrCodeElem == null) {
		                        throw new Exception("Erro interno: O serviço do Sannfe não retornou XML válido de QRCode.");
		                    }

		                    qrCodePorNota.put(nfe.numeroUnico, qrCodeElem.getText());

						}
	                }
	            }
	        }
	        
	        // All collected QR codes are written in one transaction. An existing XML row is
	        // updated; otherwise a new row keyed by NUNOTA is created.
	        if (qrCodePorNota.size() != 0) {
	            this.japeSession.execWithTX(new JapeSession.TXBlock() {
	                @Override
	                public void doWithTx() throws Exception {
	                    for (Map.Entry<BigDecimal, String> entrySet : qrCodePorNota.entrySet()) {
	                        PersistentLocalEntity arquivoNFeEntity = null;
	                        DynamicVO arquivoNFeVo = null;
	                        try {
	                            arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), entrySet.getKey());
	                            arquivoNFeVo = (DynamicVO)arquivoNFeEntity.getValueObject();
	                        } catch (FinderException e) {
	                            arquivoNFeVo = (DynamicVO)dwfFacade.getDefaultValueObjectInstance(getInstanceNameArquivosXML());
	                            arquivoNFeVo.setProperty("NUNOTA", entrySet.getKey());
	                        }
	                        arquivoNFeVo.setProperty("QRCODE", entrySet.getValue());
	                        if (arquivoNFeEntity != null) {
	                            arquivoNFeEntity.setValueObject((EntityVO)arquivoNFeVo);
	                        } else {
	                        	dwfFacade.saveEntity(getInstanceNameArquivosXML(), (EntityVO)arquivoNFeVo);
	                        }
	                    }
	                }
	            });
	        }
		} finally {
			gerarUrlQRCodeTracer.end();
		}
	}
	
	private void assinarXmlsNotas() throws Exception {
		this.assinarXmlsNotas(false);
	}
	
	/**
	 * With temTxAutomatica true, the signed XML is saved in the caller's transaction. Otherwise
	 * each note is saved in its own transaction. Notes already signed are skipped, so a rerun does
	 * not sign them twice.
	 */
	private void assinarXmlsNotas(final boolean temTxAutomatica) throws Exception {
		Trace.Span assinarXmlsNotasTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.assinarXmlsNotas");
		assinarXmlsNotasTracer.markAsParent();
		try {
			for (final Empresa empresa : this.empresas) {
				for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					Map<String, String> params = new HashMap<String, String>();

					// The signing call always receives lot id "1".
					params.put("idLote", "1");
					params.put("uf", empresa.uf);
					params.put("cnpj", empresa.cgc);
					params.put("tipoAmbiente", empresa.ambienteNFCom);

					if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false)) {
						params.put("prontaEntrega", "");
					}

					params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));

					try {
						params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
					} catch (Exception e) {
					}

					for (Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext();) {
						final DocumentoEletronico nfe = ite.next();

						if (nfe.xmlAssinado) {
							continue;
						}

						addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);

						XMLUtils.setNamespaceRecursively(nfe.xml, Constants.NAMESPACE_NFCOM);
						NFeServiceReturn retornoServico = null;

						Trace.Span assinarXmlTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.assinarXmlsNotas");
						assinarXmlTracer.setContext("SanNFe");
						try {
							retornoServico = SanNFe.validatorVersion().nfcomAssinarXml(new Document(nfe.xml), params);
							assinarXmlTracer.end();
							if (retornoServico != null) {
								Element returnElement = retornoServico.getXmlSigned().getRootElement();
								nfe.xml = returnElement;
								nfe.xmlAssinado = true;

								if (temTxAutomatica) {
									salvarXmlNota(nfe);
								} else {
									japeSession.execWithTX(new JapeSession.TXBlock() {
										@Override
										public void doWithTx() throws Exception {
											salvarXmlNota(nfe);
										}
									});

								}
							}
						} catch (Exception e) {
							// The iterator is passed along so the failing note can be handled
							// within the same iteration.
							tratarXmlInvalido(ite, nfe, e);
						} finally {
							// The element is detached on both success and failure. A JDOM element
							// that still has a parent cannot be placed in a new Document on the
							// next signing or QR-code call.
							nfe.xml.detach();
						}
					}
				}
			}
		} finally {
			assinarXmlsNotasTracer.end();
		}
	}

	/**
	 * Inserts or updates the XML row for the note. It needs an open transaction and a non-null
	 * key.
	 */
	private void salvarXmlNota(DocumentoEletronico nfe) throws Exception {
		PersistentLocalEntity arquivoNFeEntity = null;
		DynamicVO arquivoNFeVO = null;
		try {
			arquivoNFeEntity = this.dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), nfe.numeroUnico);
			arquivoNFeVO = (DynamicVO)arquivoNFeEntity.getValueObject();
		} catch (FinderException e) {
			arquivoNFeVO = (DynamicVO)this.dwfFacade.getDefaultValueObjectInstance(getInstanceNameArquivosXML());
			arquivoNFeVO.setProperty("NUNOTA", nfe.numeroUnico);
		}

		if (nfe.chave != null && nfe.chave.getChave() != null) {
			arquivoNFeVO.setProperty("CHAVENFE", nfe.chave.getChave());
		} else {
			throw new Exception("Erro interno. Campo CHAVENFE não pode ser nulo para nota " + nfe.numeroUnico);
		}

		arquivoNFeVO.setProperty("XML", xmlOut.outputString(nfe.xml).toCharArray());

		if (arquivoNFeEntity != null) {
			arquivoNFeEntity.setValueObject((EntityVO)arquivoNFeVO);
		} else {
			this.dwfFacade.createEntity(getInstanceNameArquivosXML(), (EntityVO)arquivoNFeVO);
		}

		printDebug(nfe);
	}

	/**
	 * Divide em lotes as notas a enviar, por empresa e modelo de documento.
	 */
	private void gerarLotes() throws Exception {
		// Companies with nothing to send are skipped. Only models with tipoEmissao 1 get lots, but
		// the counter includes notes of every model.
		Trace.Span gerarLotesTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.gerarLotes.gerarLotesSefaz");
		int notasContador = 0;
		try {
			for (final Empresa empresa : this.empresas) {
				
				if(!empresa.notasAhEnviar) {
					continue;
				}
				
				for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					notasContador += ( modeloDocumento.notas != null ? modeloDocumento.notas.size() : 0);
					
					if(modeloDocumento.tipoEmissao == 1) {
						 gerarLotesSefaz(empresa, modeloDocumento);
					}
				}
			}			
		} finally {
			gerarLotesTracer.end(notasContador);
		}
	}
	
	/**
	 * The first lot is persisted before any note is checked. It therefore exists even if every
	 * note has enviar false.
	 */
	private void gerarLotesSefaz (final Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
		Trace.Span gerarLotesSefazTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.gerarLotesSefaz");
		try {
			if (modeloDocumento.notas == null || modeloDocumento.notas.size() < 1) {
				return;
			}

			LoteNFe novoLoteNFe = buildLoteNFe(modeloDocumento.codigo);
			final LoteNFe loteNFe = novoLoteNFe;
			this.japeSession.execWithTX(new JapeSession.TXBlock() {
				
				@Override
				public void doWithTx() throws Exception {
					persistirLote(empresa, loteNFe);
				}
			});
			
			modeloDocumento.addLote(novoLoteNFe, empresa.uf);
			
			int countNota = 0;
			for (final DocumentoEletronico notaFiscalEletronica : modeloDocumento.notas) {
				if (!notaFiscalEletronica.enviar) {
					continue;
				}
				
				countNota++;

				// 50 bytes are added to each note's serialized size as a margin.
				int tamanhoXmlNotaEmBytes = getXmlSizeInBytes(notaFiscalEletronica.xml) + 50;
				int tamanhoEstimado = tamanhoXmlNotaEmBytes + novoLoteNFe.tamanhoLote;

				// The size checked here counts every note of the model, including those with
				// enviar false. A single model-65 note in asynchronous mode is rejected.
				if (modeloDocumento.codigo == 65 && modeloDocumento.notas.size() == 1 && !empresa.envioSincronoNfce) {
					throw new Exception("Somente é aceita autorização assíncrona da NFC-e se o Lote contiver mais do que uma nota (regra GAP03a-3). \n" + 
										"Para envio de somente uma NFC-e, necessário enviar de forma síncrona. \n" +
										"Verifique as Preferências da Empresa, Aba NF-e/NFC-e, o campo \u0093Usar modo Síncrono para envio do XML\u0094 para NFC-e.");
				}

				// A new lot is opened when the estimate exceeds 500000 bytes, when the lot already
				// holds maximoNotasPorLote notes, or in synchronous mode from the second note on.
				// For example, 480000 bytes already in the lot plus a 30000-byte note gives
				// 510000, which starts a new lot.
				if ((tamanhoEstimado > 500000
						|| novoLoteNFe.notas.size() >= empresa.maximoNotasPorLote
						||
						// no modo sincrono cada lote recebe somente uma nota
						(((modeloDocumento.codigo == 55 && empresa.envioSincronoNfe)
								|| (modeloDocumento.codigo == 65 && empresa.envioSincronoNfce))
								&& countNota > 1))) {

					novoLoteNFe = buildLoteNFe(modeloDocumento.codigo);
					final LoteNFe loteNFe2 = novoLoteNFe;
					this.japeSession.execWithTX(new JapeSession.TXBlock() {

						@Override
						public void doWithTx() throws Exception {
							persistirLote(empresa, loteNFe2);
						}
					});

					modeloDocumento.addLote(novoLoteNFe, empresa.uf);
				}

				novoLoteNFe.addNota(notaFiscalEletronica, tamanhoXmlNotaEmBytes);
				
				final LoteNFe loteNFe3 = novoLoteNFe;
				// Each note's header is linked to its lot in a separate transaction. The in-memory
				// status changes only after the entity is updated.
				this.japeSession.execWithTX(new JapeSession.TXBlock() {

					@Override
					public void doWithTx() throws Exception {

						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", notaFiscalEletronica.numeroUnico);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						notaVO.setProperty("NULOTENFCOM", loteNFe3.numeroLote);
						notaVO.setProperty("STATUSNFCOM", StatusNFCom.ENVIADA.getValue());
						notaVO.setProperty("VLRLIQITEMNFE", hasValorLiquidoItemNfe ? "S" : "N");
						notaEntity.setValueObject((EntityVO) notaVO);
						notaFiscalEletronica.status = StatusNFCom.ENVIADA.getValue();
						printDebug(String.format("hasValorLiquidoItemNfe: %S, numeroUnico: %S", hasValorLiquidoItemNfe, notaFiscalEletronica.numeroUnico));
						printDebug(notaFiscalEletronica);
					}
				});
			}
			
		} finally {
			gerarLotesSefazTracer.end();
		}
	}

}
