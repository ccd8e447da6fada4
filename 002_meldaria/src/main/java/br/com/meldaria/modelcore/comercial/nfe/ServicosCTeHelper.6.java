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
import br.com.meldaria.modelcore.comercial.nfe.util.BlocoExecucao;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.IlegalUfException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.jdom.Element;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	private boolean consultarLoteCteJaAutorizados = true;

	/**
	 * Reads a lot query response. The caller passes either a single CT-e or a lot. When cte is
	 * null, loteCTe must not be null, or the status branches below fail on loteCTe.notas.
	 */
	private void processaRetornoBuscaProcessamento(final LoteNFe loteCTe, final DocumentoEletronico cte, NFeServiceReturn retorno) throws Exception { // NOSONAR
		Element xmlRetorno = retorno.getElement();
		// The namespace is stripped so that getChildren("protCTe") and the child lookups match by
		// bare name. salvarXmlAutorizado puts the namespace back on the assembled document.
		XMLUtils.setNamespaceRecursively(xmlRetorno, null);
		List<Element> xmlProtocolos = xmlRetorno.getChildren("protCTe");
		List<Integer> statusSemProt = Arrays.asList(106, -1, 105);
		int codStatusLote = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat")).intValue();
		int codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codStatusLote);
		// The no-protocol list is checked against the raw lot cStat, while the branches below use
		// the mapped codigoStatus. Protocols are only read when the response carries at least one
		// protCTe.
		if (!statusSemProt.contains(codStatusLote) && (xmlProtocolos != null) && !xmlProtocolos.isEmpty()) {
			// Caso o status não seja (Lote não encontrado, Falha não identificada, processamento) o sistema deve prosseguir.
			for (Element xmlProtocolo : xmlProtocolos) {
				Element infProt = xmlProtocolo.getChild("infProt");
				String chaveCTe = XMLUtils.getRequiredContentChildAsString(infProt, "chCTe");
				// Protocols are keyed by CT-e key. processaRetornoLotes later looks up each lot
				// document by the same key, and a repeated key keeps only the last protocol.
				this.protocolosPorChave.put(chaveCTe, xmlProtocolo.getChild("infProt"));
				
				int cStatus = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(infProt, "cStat")).intValue();
				// A protocol with cStat 204 puts the lot document with the same key into
				// notasJaAutorizadas. This happens only when the flag is on and a lot was given.
				if (this.consultarLoteCteJaAutorizados && cStatus == 204) {
					if ((loteCTe != null)) {
						if (this.notasJaAutorizadas == null) {
							this.notasJaAutorizadas = new HashMap<>();
						}
						for (DocumentoEletronico doc : loteCTe.notas) {
							if (chaveCTe.equals(doc.chave.getChave())) {
								this.notasJaAutorizadas.put(chaveCTe, doc);
							}
						}
					}
				}
			}
		} else if ((codigoStatus == -1) || (codigoStatus == 106)) { // NOSONAR
			// Lote não foi encontrado ou não identificado, então deve forçar o status da nota para aguardando correção.
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					
					@Override
					public void doWithTx() throws Exception {
						if (cte != null) {
							marcarStatusNotaComoAguardandoCorrecao(cte, xmlRetorno);
						} else {
							for (DocumentoEletronico cteLote : loteCTe.notas) {
								marcarStatusNotaComoAguardandoCorrecao(cteLote, xmlRetorno);
							}
						}
					}
				});
			} finally {
				JapeSession.close(hnd);
			}
		} else if (codigoStatus == 105) {
			String msg = "O CT-e foi enviado mas encontra-se em processamento. Por favor, tente buscar autorização mais tarde.";
			if (cte != null) {
				getRelatorioServicos().addAviso(cte.numeroUnico, msg);
			} else {
				for (DocumentoEletronico cteLote : loteCTe.notas) {
					getRelatorioServicos().addAviso(cteLote.numeroUnico, msg);
				}
			}
		}
	}
	
	@Override
	protected void carregarXmlNotas() throws Exception {
		int numNotasCarregadas = 0;
		for (Empresa empresa : this.empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext()) {
					DocumentoEletronico docEletronico = ite.next();
					// Runs for every document, but returns at once after the first document of a
					// model has set tipoEmissao.
					resolveTiposEmissao(empresa, modeloDocumento);
					PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", docEletronico.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					carregarXmlNota(notaVO, docEletronico);
					// A single document without a key aborts the whole load.
					if (docEletronico.chave == null) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03985", new IllegalStateException("Chave CT-e da nota não foi carregada."));
					}
					numNotasCarregadas++;
				}
			}
		}
		// Also thrown when every model has an empty note list.
		if (numNotasCarregadas == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03986", new IllegalStateException("Não foi possivel buscar autorização de nenhuma das notas selecionadas.\n"
				+ "Isso geralmente acontece quando o orgão que recebeu (SEFAZ/SCAN) as notas está indisponivel no momento."));
		}
	}
	
	
	private void carregarXmlNota(DynamicVO notaVO, DocumentoEletronico cte) throws Exception {
		org.jdom.Document cteDoc;
		DynamicVO arquivoCTeVO = notaVO.asDymamicVO(getInstanceNameArquivosXML());
		// A missing row, a null CLOB and an empty CLOB are all treated as having no XML.
		if (arquivoCTeVO == null || arquivoCTeVO.asClob("XML") == null || arquivoCTeVO.asClob("XML").length <= 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03987", new IllegalStateException("Não foi encontrado XML para a nota " + cte.numeroUnico));
		}
		cteDoc = xmlIn.build(new CharArrayReader(arquivoCTeVO.asClob("XML")));
		cte.xml = cteDoc.detachRootElement();
		// The stored XML is taken as already signed.
		cte.xmlAssinado = true;
	}

	/**
	 * Determina o tipo de emissão das notas do modelo de documento, caso ainda não tenha sido definido:
	 * 
	 * Envio "A": verifica se a SEFAZ está online e usa emissão normal (1); se não estiver, determina a contingência.
	 * Envio "B": determina a contingência primeiro; se nenhuma foi definida, usa emissão normal (1) quando a SEFAZ está online.
	 * Demais: determina a contingência.
	 * 
	 * Se o tipo de emissão não puder ser determinado e não for necessário solicitar a contingência ao usuário, lança uma exceção.
	 * @param empresa
	 * @param modeloDocumento
	 * @throws Exception
	 */
	@Override
	protected void resolveTiposEmissao(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
		int codModDoc = modeloDocumento.codigo;
		// A value of -1 means not yet resolved. Any other value is kept as it is.
		if (modeloDocumento.tipoEmissao != -1) {
			return;
		}
		if ("A".equals(empresa.tipoEnvioCTe)) {
			int statusSEFAZ = getStatusServico(empresa, codModDoc, 1); // Verifica se a SEFAZ está online
			if (statusSEFAZ == 107) {
				modeloDocumento.tipoEmissao = 1;
			} else {
				determinaContingencia(empresa, modeloDocumento);
			}
		} else if ("B".equals(empresa.tipoEnvioCTe)) {
			determinaContingencia(empresa, modeloDocumento);
			if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
				int statusSEFAZ = getStatusServico(empresa, codModDoc, 1); // Verifica se a SEFAZ está online
				modeloDocumento.tipoEmissao = statusSEFAZ == 107 ? 1 : modeloDocumento.tipoEmissao;
			}
		} else {
			determinaContingencia(empresa, modeloDocumento);
		}
		// When the user still has to choose a contingency, tipoEmissao may stay below 1 without an
		// error, and the caller must ask the user.
		if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
			String msg = "Não foi possível determinar o tipo de emissão das notas da empresa %d para o estado %s";
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03988", new Exception(String.format(msg, empresa.codigo.intValue(), empresa.uf)));
		}
	}

	private void determinaContingencia(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception, IlegalUfException {
		verificaContingenciaUsuario(empresa);
		if (!empresa.solicitarContingenciaUsuario) {
			if ("A".equals(empresa.contingenciaCTe)) {
				// "A" uses the SVC for the UF, "B" uses the SVC with a fallback to EPEC (4), "C"
				// uses EPEC and "E" uses normal (1). Any other value leaves tipoEmissao unchanged.
				modeloDocumento.tipoEmissao = SvcCTePorUf.buscaSvcPorUf(empresa.uf);
			} else if ("B".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = SvcCTePorUf.buscaSvcPorUf(empresa.uf); // Tenta o SVC-AN/RS
				int statusSVC = getStatusServico(empresa, modeloDocumento.codigo, modeloDocumento.tipoEmissao);
				if (statusSVC != 107) { // Se não estiver em operação, usa o EPEC
					modeloDocumento.tipoEmissao = 4;
				}
			} else if ("C".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = 4;
			} else if ("E".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = 1;
			}
		}
		// Runs even when nothing was set, so it checks whatever value tipoEmissao already holds.
		validaDocumentosEmissaoEPEC(modeloDocumento);
	}

	private void validaDocumentosEmissaoEPEC(ModeloDocumento modeloDocumento) throws BusinessException {
		// Impede que notas que não sejam do tipo "Normal" sejam emitidas em EPEC
		if (modeloDocumento.tipoEmissao == 4) {
			for (DocumentoEletronico documento : modeloDocumento.notas) {
				if (documento instanceof ConhecimentoDeTransporteEletronico) {
					ConhecimentoDeTransporteEletronico cte = (ConhecimentoDeTransporteEletronico) documento;
					if (!"N".equals(cte.tipoCte)) {
						throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E03989", new BusinessException(
								"O CT-e com número único " + cte.numeroUnico + " não é do tipo \"Normal\" e não pode ser emitido com o tipo de emissão \"EPEC\"."));
					}
				}
			}
		}
	}

	private void verificaContingenciaUsuario(Empresa empresa) {
		if ("D".equals(empresa.contingenciaCTe)) {
			// contingenciaCTe is overwritten, so a later call for the same company no longer sees
			// "D". With no stored choice it becomes null, and a later call clears
			// solicitarContingenciaUsuario.
			empresa.contingenciaCTe = this.contingenciasSelecionadasPeloUsuario.get(empresa.codigo);
			empresa.solicitarContingenciaUsuario = empresa.contingenciaCTe == null;
		} else {
			empresa.solicitarContingenciaUsuario = false;
		}
	}

	private int getStatusServico(Empresa empresa, int codModDoc, int tipoEmissaoCTe) throws Exception, IlegalUfException {
		int statusServico = -1;
		// IlegalUfException propagates to the caller. A SanNFeException yields -1, which callers
		// treat as not 107, so the service counts as offline.
		try {
			statusServico = consultaStatusServico(empresa, tipoEmissaoCTe, codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException e) { // NOSONAR
			// ocorre quando não consegue conectar com o órgão em questão
			statusServico = -1;
		}
		return statusServico;
	}

	/**
	 * Processa o retorno do envio de lote, gravando os retornos da SEFAZ nas notas e nos registros dos arquivos XML.
	 * Quando as notas são autorizadas, este método gera as notas de remessa, se configurado.
	 * @throws ParseException
	 * @throws Exception
	 * @throws PersistenceException
	 */
	@Override
	protected void processaRetornoLotes() throws ParseException, Exception, PersistenceException {
		for (Empresa empresa : this.empresas) { // para cada empresa a autorizar
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// para cada modelo de documento existente nas notas a autorizar
				if ((modeloDocumento.tipoEmissao != 4) && (modeloDocumento.tipoEmissao != 5)) {
					for (LoteNFe loteCTe : modeloDocumento.lotes) {
						for (DocumentoEletronico cte : loteCTe.notas) {
							// Documents with no protocol from the lot query are skipped and left
							// unchanged.
							final Element xmlProtocolo = this.protocolosPorChave.get(cte.chave.getChave());
							if (xmlProtocolo == null) {
								continue;
							}

							BlocoExecucao procNotaTask = new BlocoExecucao() {
								
								@Override
								public void executa() throws Exception {
									// The note row is locked before it is read, so that concurrent
									// processing of the same note waits instead of overwriting it.
									LockTableUtils.lockNotaBD(cte.numeroUnico);
									Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
									int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat").intValue();
									String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

									PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
									DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

									// The switch uses the mapped status, not the raw cStat.
									codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);
									//Analisa o retorno para cada nota
									switch (codigoStatus) {
										case 100:
											// Autorizado
											notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
											notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
											notaVO.setProperty("STATUSCTE", "A");
											ajustaSituacaoCTeOrigem(notaVO);
											cte.status = "A";
											salvarXmlAutorizado(cte, xmlProtocolo, empresa);
											// The entity is updated only after the authorized XML
											// has been stored. Any failure while generating the
											// remittance note is swallowed, so the authorization
											// is not rolled back.
											notaEntity.setValueObject((EntityVO) notaVO);
											try {
												if (ValidadorNotaRemessa.deveGerarRemessa(notaVO)) {
													NotaRemessaHelper helper = new NotaRemessaHelper();
													ServicosCTeHelper.this.notasRemessa = new ArrayList<>();
													ServicosCTeHelper.this.notasRemessa.addAll(helper.gerarNotaRemessa(notaVO.asBigDecimal("NUNOTA")));
												}
											} catch (Exception e) {
												// Ignora erro ao gerar Nota de Remessa
											}
											break;
	
										case 110: // Uso Denegado
										case 301:
										case 302:
										case 303:
											numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
											notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
											notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
											notaVO.setProperty("STATUSCTE", "D");
											cte.status = "D";
											// The TOP of a denied note is swapped unless all three
											// hold: global serial numbering is used, ATUALEST
											// occurs within "E-B" (for example E or B), and the
											// note has products with a global serial.
											if (!NumeroSerieGlobalHelper.usaSerieGlobal() || "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) == -1 || !NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)) {
												DocumentoEletronicoHelper.trocaTopDenegada(notaVO, ServicosCTeHelper.this.dwfFacade, notaEntity);
											}
											salvarXmlAutorizado(cte, xmlProtocolo, empresa);
											break;
										default:
											marcarStatusNotaComoAguardandoCorrecao(cte, xmlProtocolo, notaVO);
											notaEntity.setValueObject((EntityVO) notaVO);
										}
								}
							};
							executeOnTransaction(procNotaTask);
						}
					}
				}
			}
		}
	}

	private void ajustaSituacaoCTeOrigem(DynamicVO notaVO) throws Exception {
		if ("S".equals(notaVO.asString("TipoOperacao.TIPOCTE"))) {
			// A substitution looks up its origin by the absolute NUNOTA. If that origin is itself
			// an annulment, one more hop is taken and the annulled CT-e is marked as substituted.
			PersistentLocalEntity cteSubstituido = getNotaOrigem(notaVO.asBigDecimal("NUNOTA").abs(), this.dwfFacade);
			if (cteSubstituido != null) {
				DynamicVO cteSubstituidoVO = (DynamicVO) cteSubstituido.getValueObject();
				if ("A".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
					cteSubstituido = getNotaOrigem(cteSubstituidoVO.asBigDecimal("NUNOTA"), this.dwfFacade);
					cteSubstituidoVO = (DynamicVO) cteSubstituido.getValueObject();
				}
				cteSubstituidoVO.setProperty("SITUACAOCTE", "S");
				cteSubstituido.setValueObject((EntityVO) cteSubstituidoVO);
			}
		} else if ("A".equals(notaVO.asString("TipoOperacao.TIPOCTE"))) {
			PersistentLocalEntity cteAnulado = getNotaOrigem(notaVO.asBigDecimal("NUNOTA"), this.dwfFacade);
			if (cteAnulado != null) {
				DynamicVO cteAnuladoVO = (DynamicVO) cteAnulado.getValueObject();
				cteAnuladoVO.setProperty("SITUACAOCTE", "A");
				cteAnulado.setValueObject((EntityVO) cteAnuladoVO);
			}
		}
	}

	public static PersistentLocalEntity getNotaOrigem(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
		// Follows TGFVAR from NUNOTA to NUNOTAORIG. Only the first match is returned, with no
		// defined order, and the result is null when there is no link.
		Collection<?> notasOrigem = dwfFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota",
				"EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ? AND VAR.NUNOTAORIG = this.NUNOTA)", new Object[]{nuNota}));
		if (!notasOrigem.isEmpty()) {
			return (PersistentLocalEntity) notasOrigem.iterator().next();
		}
		return null;
	}

	private void salvarXmlAutorizado(DocumentoEletronico docEletronico, Element xmlNota, Empresa empresa) throws Exception, PersistenceException {
		PersistentLocalEntity arquivoNFeEntity = this.dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), docEletronico.numeroUnico);
		DynamicVO arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();
		
		Element protNFe = new Element(getProtocoloTagName(), getNamespace());
		XMLUtils.setAttibuteValue(protNFe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
		// A JDOM element can have only one parent, so the protocol is detached from the response
		// before it is wrapped.
		xmlNota.detach();
		protNFe.addContent(xmlNota);
		
		// Only infProt is stored in XMLPROTAUTCTE, not the protCTe wrapper. The _&CR&_ and _&LF&_
		// markers are each replaced by the platform line separator.
		String protocoloXml = this.xmlOut.outputString(xmlNota);
		protocoloXml = protocoloXml.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));
		arquivoNFeVO.setProperty("XMLPROTAUTCTE", protocoloXml.toCharArray());
		Element cteProc = docEletronico.ehCTeOS ? new Element("cteOSProc") : new Element(getRootTagName()); 
		
		XMLUtils.setAttibuteValue(cteProc, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
		// The document XML is cloned so that docEletronico.xml stays free to be attached again.
		cteProc.addContent((Element) docEletronico.xml.clone());
		cteProc.addContent(protNFe);
		XMLUtils.setNamespaceRecursively(cteProc, getNamespace());
		String xmlEnvio = this.xmlOut.outputString(cteProc).replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));

		Map<String, String> params = buildParams(empresa);
		addCustomParams(params, docEletronico.codModDoc, empresa.versaoCTe);
		params.put("ehCteOS", docEletronico.ehCTeOS ? "S" : "N");
		try {
			// A validation failure only adds a warning. XMLENVCLI is saved either way, and an
			// empty message becomes "[Erro interno]".
			SanNFe.getInstance().cteValidarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnvio), params);
		} catch (Exception e) {
			String msg = StringUtils.getEmptyAsNull(e.getMessage());
			if (msg == null) {
				msg = "[Erro interno]";
			}
			this.relatorioServicos.addAviso(docEletronico.numeroUnico, "Erro na validação do arquivo xml de distribuíção da nota. " + msg);
		}
		arquivoNFeVO.setProperty("XMLENVCLI", xmlEnvio.toCharArray());
		arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);
	}
	
	@Override
	protected void processarCompensacao() throws Exception {
		processarCompensacoes();
	}
}
