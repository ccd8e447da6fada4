package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.centrais.ValidadorNotaRemessa;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.IlegalUfException;
import br.com.meldaria.nfe.exception.SanNFeException;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	/**
	 * Consulta o status de uma nota com base na chave do CT-e.
	 * 
	 * @param empresa empresa emitente da nota
	 * 
	 * @param nuNota numero unico da nota
	 * 
	 * @throws Exception
	 */
	private void consultarStatusNotaPelaChave(Empresa empresa, BigDecimal nuNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

		// Cabeçalho do serviço
		Element cabServicoEl = new Element("consSitCTe", getNamespace());
		XMLUtils.setAttibuteValue(cabServicoEl, "versao", getTagVersao("consSitCTe", codModDoc, empresa));
		XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambienteCTe);
		XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
		XMLUtils.addContentElement(cabServicoEl, "chCTe", notaVO.asString("CHAVECTE"));
		XMLUtils.setNamespaceRecursively(cabServicoEl, getNamespace());

		Map<String, String> params = buildParams(empresa);
		respostaServico = SanNFe.getInstance().cteConsultaCT(new Document(cabServicoEl), params);
	}

	/**
	 * Busca o processamento dos lotes da nota de acordo com o resultado do retorno (StatusServicoNFE).
	 * 
	 * @throws Exception
	 */
	@Override
	protected void buscarProcessamentoLotes() throws Exception {
		Map<String, String> params = new HashMap<String, String>();

		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				if (modeloDocumento.tipoEmissao == 4 || modeloDocumento.tipoEmissao == 5) {
					continue;
				}

				// One map is reused for every company and lot, so each put overwrites the value
				// from the previous pass.
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);

				for (final LoteNFe loteCTe : modeloDocumento.lotes) {
					params.put("idLote", String.valueOf(loteCTe.numeroLote));
					// A non-zero sending option on the lot wins; zero means unset, and the option
					// is then derived from the emission type and state.
					params.put("opcaoEnvio", loteCTe.opcaoEnvio != 0 ? String.valueOf(loteCTe.opcaoEnvio) : CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));

					NFeServiceReturn retorno = null;

					if (loteCTe.numeroRecebimento != null) {
						params.put("nRec", loteCTe.numeroRecebimento.toString());
						params.put("tMed", loteCTe.tempoMedio);

						// Faz a consulta pelo número do recibo.
						Element consReciCTe = new Element("consReciCTe");
						XMLUtils.setAttibuteValue(consReciCTe, "versao", "2.00");
						XMLUtils.addContentElement(consReciCTe, "tpAmb", empresa.ambienteCTe);
						XMLUtils.addContentElement(consReciCTe, "nRec", loteCTe.numeroRecebimento);
						XMLUtils.setNamespaceRecursively(consReciCTe, getNamespace());

						retorno = SanNFe.getInstance().cteRetRecepcao(new Document(consReciCTe), params);
					} else {
						// Without a receipt number the lot is queried by one access key, so it may
						// hold at most one note; an empty lot reaches next() below and throws
						// NoSuchElementException.
						if (loteCTe.notas.size() > 1) {
							throw new IllegalStateException("Erro interno: O processamento de lotes usando o serviço de consulta situação de CTE, não pode trabalhar com várias notas.");
						}

						Element cabServicoEl = new Element("consSitCTe", getNamespace());
						XMLUtils.setAttibuteValue(cabServicoEl, "versao", "2.00");
						XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambienteCTe);
						XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
						XMLUtils.addContentElement(cabServicoEl, "chCTe", loteCTe.notas.iterator().next().chave);
						XMLUtils.setNamespaceRecursively(cabServicoEl, getNamespace());

						retorno = SanNFe.getInstance().cteConsultaCT(new Document(cabServicoEl), params);
					}

					final Element xmlRetorno = retorno.getElement();
					// Namespaces are stripped so the plain-name lookups of "protCTe" and "infProt"
					// below match; on a namespaced response they would find nothing.
					XMLUtils.setNamespaceRecursively(xmlRetorno, null);
					@SuppressWarnings("unchecked")
					List<Element> xmlProtocolos = xmlRetorno.getChildren("protCTe");

					// When protocols come back they are only stored by key and the lot skips
					// status handling; processaRetornoLotes reads protocolosPorChave later. A key
					// repeated in the response keeps its last protocol.
					if (xmlProtocolos != null && !xmlProtocolos.isEmpty()) {
						for (Element xmlProtocolo : xmlProtocolos) {
							String chaveCTe = XMLUtils.getRequiredContentChildAsString(xmlProtocolo.getChild("infProt"), "chCTe");
							protocolosPorChave.put(chaveCTe, xmlProtocolo.getChild("infProt"));
						}

						continue;
					}

					// A missing cStat counts as zero before being mapped.
					int codStatusLote = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat")).intValue();
					int codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codStatusLote);

					// A status mapped to -1 marks every note of the lot as waiting for correction
					// in a single transaction; the session is closed in finally even when the
					// block throws.
					if (codigoStatus == -1) {
						JapeSession.SessionHandle hnd = null;

						try {
							hnd = JapeSession.open();
							hnd.execWithTX(new JapeSession.TXBlock() {

								public void doWithTx() throws Exception {
									for (DocumentoEletronico cte : loteCTe.notas) {
										PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
										DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

										marcarStatusNotaComoAguardandoCorrecao(cte, xmlRetorno, notaVO);
										notaEntity.setValueObject((EntityVO) notaVO);
									}
								}
							});
						} finally {
							JapeSession.close(hnd);
						}
					} else if (codigoStatus == 105) {
						// The warning goes only to the first note of the lot.
						getRelatorioServicos().addAviso(loteCTe.notas.iterator().next().numeroUnico, "O CT-e foi enviado mas encontra-se em processamento. Por favor, tente buscar autorização mais tarde.");
					}
				}
			}
		}
	}

	/**
	 * Carrega o arquivo xml das notas para objetos DocumentoEletronico
	 * 
	 * @throws Exception Exceção levantada quando houver alguma falha no carregamento do arquivo xml.
	 */
	@Override
	protected void carregarXmlNotas() throws Exception {
		int numNotasCarregadas = 0;

		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext()) {
					DocumentoEletronico docEletronico = ite.next();
					// Runs for every note, but returns at once after tipoEmissao leaves -1, so the
					// status queries happen once per model.
					resolveTiposEmissao(empresa, modeloDocumento);

					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", docEletronico.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

					carregarXmlNota(notaVO, docEletronico);

					// Valida se a chave foi carregada
					if (docEletronico.chave == null) {
						throw new IllegalStateException("Chave CT-e da nota não foi carregada.");
					}

					numNotasCarregadas++;
				}
			}
		}

		// No loaded notes, including the case of no companies or models, is an error.
		if (numNotasCarregadas == 0) {
			throw new IllegalStateException("Não foi possivel buscar autorização de nenhuma das notas selecionadas.\nIsso geralmente acontece quando o orgão que recebeu (SEFAZ/SCAN) as notas está indisponivel no momento.");
		}
	}

	/**
	 * Carrega o xml do CTe
	 * 
	 * @param notaVO DynamicVO da nota.
	 * @param cte DocumentoEletronico que será carregado
	 * @throws Exception
	 * 
	 */
	private void carregarXmlNota(DynamicVO notaVO, DocumentoEletronico cte) throws Exception {
		DynamicVO arquivoCTeVO = notaVO.asDymamicVO(getInstanceNameArquivosXML());

		// A missing, null or empty XML clob stops loading with the note number in the message.
		if (arquivoCTeVO == null || arquivoCTeVO.asClob("XML") == null || arquivoCTeVO.asClob("XML").length <= 0) {
			throw new IllegalStateException("Não foi encontrado XML para a nota " + cte.numeroUnico);
		}

		// Carrega XML da nota.
		Document cteDoc = xmlIn.build(new CharArrayReader(arquivoCTeVO.asClob("XML")));
		cte.xml = cteDoc.detachRootElement();
		cte.xmlAssinado = true;
	}

	/**
	 * Resolve o tipo de emissao de cada chave de modelo de documento de acordo com o tipo de envio da empresa.
	 * 
	 * @param empresa
	 * @param modeloDocumento
	 * @throws Exception
	 * @throws IlegalUfException
	 */
	@Override
	protected void resolveTiposEmissao(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
		int codModDoc = modeloDocumento.codigo;

		// -1 means unresolved; any other value is kept as is.
		if (modeloDocumento.tipoEmissao != -1) {
			return;
		}

		// With "A" the main service is queried first and contingency is used only when its status
		// isn't 107; with "B" contingency is resolved first and the main service is consulted only
		// if that left no type and the user isn't asked; any other value uses contingency alone.
		if ("A".equals(empresa.tipoEnvioCTe)) {
			// Verifica o status do webservice da SEFAZ
			int statusSEFAZ = getStatusServico(empresa, codModDoc, 1);
			if (statusSEFAZ == 107) {
				modeloDocumento.tipoEmissao = 1;
			} else {
				determinaContingencia(empresa, modeloDocumento);
			}
		} else if ("B".equals(empresa.tipoEnvioCTe)) {
			determinaContingencia(empresa, modeloDocumento);

			if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
				int statusSEFAZ = getStatusServico(empresa, codModDoc, 1);
				modeloDocumento.tipoEmissao = (statusSEFAZ == 107) ? 1 : modeloDocumento.tipoEmissao;
			}
		} else {
			determinaContingencia(empresa, modeloDocumento);
		}

		// A type below 1 here means nothing was resolved; that is only allowed when the user will
		// be asked to choose.
		if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
			String msg = "Não foi possível determinar o tipo de emissão das notas da empresa %d para o estado %s";
			throw new Exception(String.format(msg, empresa.codigo.intValue(), empresa.uf));
		}
	}

	/**
	 * Determina o tipo de emissao da nota de acordo com a opção de contingência setada para a empresa.
	 * 
	 * @param empresa
	 * @param modeloDocumento
	 * @throws Exception
	 * @throws IlegalUfException
	 */
	private void determinaContingencia(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception, IlegalUfException {
		// Must run first: for option "D" it swaps contingenciaCTe for the user's choice for this
		// company, so the branches below see that choice.
		verificaContingenciaUsuario(empresa);
		if (!empresa.solicitarContingenciaUsuario) {
			if ("A".equals(empresa.contingenciaCTe)) {

				modeloDocumento.tipoEmissao = SvcCTePorUf.buscaSvcPorUf(empresa.uf);
			} else if ("B".equals(empresa.contingenciaCTe)) {
				// The type from SvcCTePorUf is kept only when that service answers 107; otherwise
				// it falls back to 4.
				modeloDocumento.tipoEmissao = SvcCTePorUf.buscaSvcPorUf(empresa.uf);

				int statusSVC = getStatusServico(empresa, modeloDocumento.codigo, modeloDocumento.tipoEmissao);
				if (statusSVC != 107) {
					modeloDocumento.tipoEmissao = 4;
				}
			} else if ("C".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = 4;
			} else if ("E".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = 1;
			}
		}
	}

	private void verificaContingenciaUsuario(Empresa empresa) {
		// This overwrites the company's own setting, so a later call for the same company takes
		// the else branch and clears solicitarContingenciaUsuario, even when no user choice was
		// found.
		if ("D".equals(empresa.contingenciaCTe)) {
			empresa.contingenciaCTe = contingenciasSelecionadasPeloUsuario.get(empresa.codigo);
			empresa.solicitarContingenciaUsuario = empresa.contingenciaCTe == null;
		} else {
			empresa.solicitarContingenciaUsuario = false;
		}
	}

	/**
	 * Returns -1 when the query fails with SanNFeException; the catch order keeps
	 * IlegalUfException propagating to the caller.
	 */
	private int getStatusServico(Empresa empresa, int codModDoc, int tipoEmissaoCTe) throws Exception, IlegalUfException {
		int statusServico = -1;
		try {
			statusServico = consultaStatusServico(empresa, tipoEmissaoCTe, codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException e) {
		}
		return statusServico;
	}

	@Override
	protected void processaRetornoLotes() throws ParseException, Exception, PersistenceException {
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				if (modeloDocumento.tipoEmissao == 4 || modeloDocumento.tipoEmissao == 5) {
					continue;
				}

				for (LoteNFe loteCTe : modeloDocumento.lotes) {
					for (final DocumentoEletronico cte : loteCTe.notas) {
						// Notes without a stored protocol are left unchanged in this pass.
						final Element xmlProtocolo = protocolosPorChave.get(cte.chave.getChave());
						if (xmlProtocolo == null) {
							continue;
						}

						DocumentoEletronicoHelper.BlocoExecucao procNotaTask = new DocumentoEletronicoHelper.BlocoExecucao() {

							@Override
							public void executa() throws Exception {
								// The note row is locked before it is read, so concurrent
								// processing of the same note waits here.
								LockTableUtils.lockNotaBD(cte.numeroUnico);

								Timestamp dhRecebimento = ServicosCTeHelper.this.parseDataRecebimento(xmlProtocolo);
								int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat").intValue();
								String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

								PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
								DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
								// The protocol's cStat goes through the same mapping as the lot
								// status before the switch.
								codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);

								switch (codigoStatus) {
								case 100:
									notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
									notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
									notaVO.setProperty("STATUSCTE", "A");
									ServicosCTeHelper.this.ajustaSituacaoCTeOrigem(notaVO);
									cte.status = "A";

									ServicosCTeHelper.this.salvarXmlAutorizado(cte, xmlProtocolo, empresa);
									notaEntity.setValueObject((EntityVO) notaVO);

									// An exception while generating remessa notes is caught here,
									// so it doesn't abort the authorization written above.
									try {
										if (ValidadorNotaRemessa.deveGerarRemessa(notaVO)) {
											NotaRemessaHelper helper = new NotaRemessaHelper();
											ServicosCTeHelper.this.notasRemessa = new ArrayList<>();

											ServicosCTeHelper.this.notasRemessa.addAll(helper.gerarNotaRemessa(notaVO.asBigDecimal("NUNOTA")));
										}
									} catch (Exception e) {}
									break;

								case 110:
								case 301:
								case 302:
								case 303:
									// CT-e denegado: grava o protocolo e o status da denegação na nota e troca a TOP,
									// exceto quando a nota usa série global com produtos de série global.
									numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
									notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
									notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
									notaVO.setProperty("STATUSCTE", "D");
									cte.status = "D";	
									
									// indexOf accepts an ATUALEST of "E" or "B"; a null ATUALEST
									// makes indexOf throw NullPointerException.
									if (!(NumeroSerieGlobalHelper.usaSerieGlobal() && "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) != -1 && NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO))) {
										ServicosCTeHelper.trocaTopDenegada(notaVO, ServicosCTeHelper.this.dwfFacade, notaEntity);
									}

									ServicosCTeHelper.this.salvarXmlAutorizado(cte, xmlProtocolo, empresa);
									break;
								default:
									ServicosCTeHelper.this.marcarStatusNotaComoAguardandoCorrecao(cte, xmlProtocolo, notaVO);
									notaEntity.setValueObject((EntityVO) notaVO);
									break;
								}

							}
						};
						executeOnTransaction(procNotaTask);
					}
				}
			}
		}
	}

	private void ajustaSituacaoCTeOrigem(DynamicVO notaVO) throws Exception {
		if ("S".equals(notaVO.asString("TipoOperacao.TIPOCTE"))) {
			// For a substitution the origin is looked up by the absolute NUNOTA; if that origin is
			// itself an annulment, the CT-e it annulled is the one marked "S".
			PersistentLocalEntity cteSubstituido = getNotaOrigem(notaVO.asBigDecimal("NUNOTA").abs(), dwfFacade);
			if (cteSubstituido != null) {
				DynamicVO cteSubstituidoVO = (DynamicVO) cteSubstituido.getValueObject();
				if ("A".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
					cteSubstituido = getNotaOrigem(cteSubstituidoVO.asBigDecimal("NUNOTA"), dwfFacade);
					cteSubstituidoVO = (DynamicVO) cteSubstituido.getValueObject();
				}

				cteSubstituidoVO.setProperty("SITUACAOCTE", "S");
				cteSubstituido.setValueObject((EntityVO) cteSubstituidoVO);
			}
		} else if ("A".equals(notaVO.asString("TipoOperacao.TIPOCTE"))) {
			PersistentLocalEntity cteAnulado = getNotaOrigem(notaVO.asBigDecimal("NUNOTA"), dwfFacade);
			if (cteAnulado != null) {
				DynamicVO cteAnuladoVO = (DynamicVO) cteAnulado.getValueObject();
				cteAnuladoVO.setProperty("SITUACAOCTE", "A");
				cteAnulado.setValueObject((EntityVO) cteAnuladoVO);
			}
		}
	}

	public static PersistentLocalEntity getNotaOrigem(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
		// The origin is a note linked through TGFVAR with the given note as NUNOTA; with several
		// matches the first returned is used, and none gives null.
		Collection<?> notasOrigem = dwfFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", "EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ? AND VAR.NUNOTAORIG = this.NUNOTA)", new Object[] { nuNota }));
		if (!notasOrigem.isEmpty()) {
			return (PersistentLocalEntity) notasOrigem.iterator().next();
		}

		return null;
	}

	/**
	 * Salva o xml autorizado junto com o protocolo.
	 * 
	 * @param docEletronico
	 * @param xmlNota
	 * @param empresa
	 * @throws Exception
	 * @throws PersistenceException
	 */
	private void salvarXmlAutorizado(DocumentoEletronico docEletronico, Element xmlNota, Empresa empresa) throws Exception, PersistenceException {
		PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), docEletronico.numeroUnico);
		DynamicVO arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();

		Element protNFe = new Element(getProtocoloTagName(), getNamespace());
		XMLUtils.setAttibuteValue(protNFe, "versao", getTagVersao(getProtocoloTagName(), docEletronico.codModDoc, empresa));
		// The protocol is detached from the response so it can be re-parented under protNFe; JDOM
		// refuses to add an element that still has a parent.
		xmlNota.detach();
		protNFe.addContent(xmlNota);

		// Salva o protocolo na nota.
		String protocoloXml = xmlOut.outputString(xmlNota);
		// The _&CR&_ and _&LF&_ markers become the platform line separator.
		protocoloXml = protocoloXml.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));

		arquivoNFeVO.setProperty("XMLPROTAUTCTE", protocoloXml.toCharArray());

		// Constrói o xml do procCTe para envio ao cliente.
		Element cteProc = new Element(getRootTagName());
		XMLUtils.setAttibuteValue(cteProc, "versao", CTeUtils.getVersaoTag(getRootTagName(), docEletronico.codModDoc, "2.00"));
		// The note XML is cloned, leaving cte.xml without a parent and reusable.
		cteProc.addContent((Element) docEletronico.xml.clone());
		cteProc.addContent(protNFe);
		XMLUtils.setNamespaceRecursively(cteProc, getNamespace());

		// Converte o xml para string
		String xmlEnvio = xmlOut.outputString(cteProc).replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));

		// Valida o xml do procCTe contra o xsd.
		Map<String, String> params = buildParams(empresa);
		addCustomParams(params, docEletronico.codModDoc, 0);
		// A validation failure only adds a warning; XMLENVCLI is saved regardless.
		try {
			SanNFe.getInstance().cteValidarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnvio), params);
		} catch (Exception e) {
			String msg = StringUtils.getEmptyAsNull(e.getMessage());
			if (msg == null) {
				msg = "[Erro interno]";
			}
			relatorioServicos.addAviso(docEletronico.numeroUnico, "Erro na validação do arquivo xml de distribuíção da nota. " + msg);
		}

		// Salva o xml de distribuição
		arquivoNFeVO.setProperty("XMLENVCLI", xmlEnvio.toCharArray());
		arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);
	}

	@Override
	protected void processarCompensacao() throws Exception {
		processarCompensacoes();
	}

}
