package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.ZipUtils;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {
	
	/**
	 * Starts true and is only ever set to false, once the already-authorized CT-es have had their
	 * first per-key lookup. After that, cStat 204 protocols are no longer collected into
	 * notasJaAutorizadas for the rest of this helper's life.
	 */
	private boolean consultarLoteCteJaAutorizados = true;

	@Override
	protected List<String> getDestinatarios(DynamicVO notaVO) {
		List<String> destinatarios = new ArrayList<String>();
		// A company CT-e environment of "2" is treated as homologation, per the warning text. Mail
		// then goes only to the company address and never to the partner.
		if ("2".equals(notaVO.asString("Empresa.EmpresaFinanceiro.TPAMBCTE"))) {
			final String emailDest = notaVO.asString("Empresa.EMAIL");
			if(StringUtils.isEmpty(emailDest)) {
				relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), "Amb.Homologação CTE: E-mail da empresa \"" + notaVO.asBigDecimal("CODEMP") + "\" não foi definido.");
			} else {
				destinatarios.add(emailDest.trim());
			}
		} else {
			final String emailDest = notaVO.asString("Parceiro.EMAILNFE");
			if(StringUtils.isEmpty(emailDest)) {
				relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), "Amb.Produção CTE: E-mail do parceiro \"" + notaVO.asBigDecimal("CODPARC") + "\" não foi definido.");
			} else {
				final String [] emails = emailDest.replace(",", ";").split(";");
				for (String m : emails) {
					if(StringUtils.getEmptyAsNull(m) != null) {
						destinatarios.add(m.trim());
					}
				}
			}
		}
	
		
		return destinatarios;
	}
	
	/**
	 * A cancelled CT-e is read from NotaCancelada instead of CabecalhoNota. If that note is
	 * missing or its company has no CT-e, only a warning is recorded and no mail is queued.
	 */
	public void enviarXmlCancelamentoPorEmail(BigDecimal numeroNota, boolean cteJaCancelado) throws Exception {
		DynamicVO notaVO = null;
		
		if (!cteJaCancelado) {
			notaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		} else {
			Collection<DynamicVO> notasCanceladasVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[]{numeroNota}));
			if(notasCanceladasVO.isEmpty()) {
				relatorioServicos.getAvisos().put(numeroNota, String.format("Nota CANCELADA: %s não encontrada no sistema", numeroNota));
				return;
			}
			notaVO = notasCanceladasVO.iterator().next();
			if (!CTeUtils.ehCTeNaEmpresa(notaVO.asDymamicVO("Empresa"))) {
				relatorioServicos.getAvisos().put(numeroNota, String.format("Empresa: %s, não configurado para CT-e", notaVO.asBigDecimal("CODEMP")));
				return;
			}
		}
		
		List<String> emailsDestinatarios = getDestinatarios(notaVO);
		// Returning here means no attachment entity is created when there is nobody to mail.
		if (emailsDestinatarios.isEmpty()) {
			return;
		}
			
		// Already-cancelled notes are always treated as model 57. Only model 65 changes the body
		// to NFC-e wording, and the subject is always CT-e.
		int codModDoc = cteJaCancelado ? 57 : notaVO.asInt("TipoOperacao.CODMODDOC");
		String assunto = builAssuntoEmailCancelamento(notaVO, codModDoc);
		String mensagem = mensagemEmailCancelamento(notaVO, codModDoc);
		// One attachment record is created and shared by every recipient's queued mail.
		Collection<BigDecimal> anexos = buildAnexosEmailCancelamento(notaVO);
		
		for (String mailDest : emailsDestinatarios) {
			criaEmailNaFila(mailDest, assunto, mensagem, anexos, numeroNota,
					 notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODSMTP"));
		}
	}

	private String mensagemEmailCancelamento(DynamicVO notaVO, int codModDoc) throws Exception {
		StringBuffer messageBuff = new StringBuffer();
		
		messageBuff.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");
		if (codModDoc == 65) {
			messageBuff.append("<p>Mensagem referente a NFC-e (Nota Fiscal Eletrônica de Venda ao Consumidor Final) de número/Série [");
		}else{
			messageBuff.append("<p>Mensagem referente à Nota de Conhecimento de Transporte de número/Série [");
		}
		messageBuff.append(notaVO.asBigDecimal("NUMNOTA")).append("/").append(notaVO.asString("SERIENOTA")).append("]");
		messageBuff.append(" CANCELADA por ").append(notaVO.asString("Empresa.RAZAOSOCIAL")).append(" para ").append(notaVO.asString("Parceiro.NOMEPARC"));
		messageBuff.append(" - CNPJ/CPF [").append(StringUtils.formataCgcCpf(notaVO.asString("Parceiro.CGC_CPF"))).append("]</p><br/><br/>");
		messageBuff.append("<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");
		messageBuff.append("acesse o site http://www.cte.fazenda.gov.br/consulta.aspx?tipoConsulta=resumo informando a chave de acesso CTe");
		messageBuff.append(notaVO.asString("CHAVECTE")).append(".</p><br><br>");
		
		insereLogoMeldariaSePermitido(messageBuff);
		
		messageBuff.append("</body></html>");
		
		return messageBuff.toString();
	}
	private Collection<BigDecimal> buildAnexosEmailCancelamento(DynamicVO notaVO)
			throws Exception {
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();
		DynamicVO anexoVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
		String tipoAnexo = getTipoAnexo(notaVO);
		// The attachment is named from the access key, e.g. "<key>-cte.zip" for type "Z" and
		// "<key>-cte.xml" otherwise. The zip entry takes that name with ".xml" appended.
		String nomeXmlNFe = notaVO.asString("CHAVECTE") + "-cte" + ("Z".equals(tipoAnexo) ? ".zip" : ".xml");
		DynamicVO arquivoCTeVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));
		char[] xmlEnvio = arquivoCTeVO.asClob("XMLENVCLICANC");
		// XMLENVCLICANC is built on first use from XMLCANC and XMLPROTCANC, so both must hold
		// parseable XML here. The row is then re-read to pick up the value just saved.
		if (xmlEnvio == null) {
			
			SAXBuilder xmlBuilder = new SAXBuilder();
			Element xmlCancelamento = xmlBuilder.build(new CharArrayReader(arquivoCTeVO.asClob("XMLCANC"))).getRootElement();
			Element xmlAutorizacao = xmlBuilder.build(new CharArrayReader(arquivoCTeVO.asClob("XMLPROTCANC"))).getRootElement();
			salvarXmlAutorizacaoCancelamento(notaVO.asBigDecimal("NUNOTA"), xmlAutorizacao, xmlCancelamento);
			arquivoCTeVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));
			xmlEnvio = arquivoCTeVO.asClob("XMLENVCLICANC");
		}
		
		byte[] conteudoXmlNFe = new String(xmlEnvio).getBytes("UTF-8");
		if("Z".equals(tipoAnexo)) {
			conteudoXmlNFe = ZipUtils.zip(nomeXmlNFe + ".xml", conteudoXmlNFe);
		}
		
		anexoVO.setProperty("TIPO", "application/octet-stream");
		anexoVO.setProperty("NOMEARQUIVO", nomeXmlNFe);		
		anexoVO.setProperty("ANEXO", conteudoXmlNFe);
		PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO)anexoVO);
		anexoVO = (DynamicVO)anexoEntity.getValueObject();
		anexos.add(anexoVO.asBigDecimal("NUANEXO"));
		return anexos;
	}

	private void salvarXmlAutorizacaoCancelamento(BigDecimal numeroNota, Element retCancNFe, Element xmlCancelamento)
		throws Exception {
		PersistentLocalEntity arquivoNotaEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), numeroNota);
		DynamicVO arquivoNotaVO = (DynamicVO)arquivoNotaEntity.getValueObject();

		arquivoNotaVO.setProperty("XMLPROTCANC", xmlOut.outputString(retCancNFe).toCharArray());
		// detach() is required because a JDOM element can belong to only one parent. XMLPROTCANC
		// is serialized before the return element is moved into procCancNFe.
		Element procCancNFe = new Element("procCancNFe");
		procCancNFe.addContent(xmlCancelamento.detach());
		procCancNFe.addContent(retCancNFe.detach());
		arquivoNotaVO.setProperty("XMLENVCLICANC", xmlOut.outputString(procCancNFe).toCharArray());
		
		arquivoNotaEntity.setValueObject((EntityVO)arquivoNotaVO);
	}

	private String builAssuntoEmailCancelamento(DynamicVO notaVO, int codModDoc){		
		StringBuilder assuntoBuilder = new StringBuilder();
		assuntoBuilder.append("CT-e CANCELADA por: ").append(notaVO.asString("Empresa.RAZAOSOCIAL"));
		assuntoBuilder.append( " - Conhecimento de Transporte nro: ").append(notaVO.asBigDecimal("NUMNOTA"));
		
		return assuntoBuilder.toString();
	}

	private void consultarStatusNotaPelaChave(Empresa empresa, BigDecimal nuNota)
			throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		notaVO.asInt("TipoOperacao.CODMODDOC");
		
		// The response is only kept in respostaServico; nothing here inspects it.
		Element cabServicoEl = new Element("consSitCTe", getNamespace());
		XMLUtils.setAttibuteValue(cabServicoEl, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
		XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambienteCTe);
		XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
		XMLUtils.addContentElement(cabServicoEl, "chCTe",notaVO.asString("CHAVECTE"));
		XMLUtils.setNamespaceRecursively(cabServicoEl, getNamespace());
		
		Map<String, String> params = buildParams(empresa);
		respostaServico = SanNFe.getInstance().cteConsultaCT(new Document(cabServicoEl), params);		
	}

	@Override
	protected void buscarProcessamentoLotes() throws Exception {
		// This map is shared by every company, model and batch, and each iteration overwrites its
		// keys. Keys such as nRec and tMed put for an earlier batch stay in the map for later
		// batches that do not set them.
		Map<String, String> params = new HashMap<String, String>();
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// Models with emission type 4 or 5 get no batch lookup here.
				if (modeloDocumento.tipoEmissao == 4 || modeloDocumento.tipoEmissao == 5) {
					continue;
				}

				RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);				
	
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);
				params.put("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
				try {
					// If the debug parameter cannot be read, the key is left absent or keeps its
					// earlier value.
					params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception ignored) {}
	
				for (LoteNFe loteCTe : modeloDocumento.lotes) {
					// A batch holding a single CT-e is skipped when the company sends
					// synchronously or the CT-e is a CT-e OS.
					if (loteCTe.notas != null && loteCTe.notas.size() == 1 && (ehCTeSincrono(empresa) || loteCTe.notas.iterator().next().ehCTeOS)) {
						continue;
					}
					params.put("idLote", String.valueOf(loteCTe.numeroLote));
					// An opcaoEnvio of 0 means not set, so the value is derived from the model's
					// emission type and the company UF.
					params.put("opcaoEnvio", loteCTe.opcaoEnvio != 0 ? String.valueOf(loteCTe.opcaoEnvio) : CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));
					NFeServiceReturn retorno = null;
					// With a receipt number the whole batch result is requested; without one, each
					// CT-e is queried by its key.
					if (loteCTe.numeroRecebimento != null) {						
						params.put("nRec", loteCTe.numeroRecebimento.toString());
						params.put("tMed", loteCTe.tempoMedio);
						Element consReciCTe = new Element("consReciCTe");
						XMLUtils.setAttibuteValue(consReciCTe,"versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
						XMLUtils.addContentElement(consReciCTe,"tpAmb",empresa.ambienteCTe);
						XMLUtils.addContentElement(consReciCTe,"nRec",loteCTe.numeroRecebimento);
						XMLUtils.setNamespaceRecursively(consReciCTe, getNamespace());

						retorno = SanNFe.getInstance().cteRetRecepcao(new Document(consReciCTe), params);
						processaRetornoBuscaProcessamento(loteCTe, null, retorno);						
						// notasJaAutorizadas is filled by processaRetornoBuscaProcessamento when a
						// batch protocol carries cStat 204.
						if (notasJaAutorizadas != null) {
							// CT-es already authorized in the batch are queried one by one, only once
							consultarLoteCteJaAutorizados = false;
							for (Map.Entry<String, DocumentoEletronico> mapCtes : notasJaAutorizadas.entrySet()) {
								DocumentoEletronico cte = mapCtes.getValue();
								retorno = consultarSituacaoCte(params, empresa, cte);
								processaRetornoBuscaProcessamento(null, cte, retorno);
							}
						}
					} else {
						for (DocumentoEletronico cteLote : loteCTe.notas) {
							retorno = consultarSituacaoCte(params, empresa, cteLote);
							processaRetornoBuscaProcessamento(null, cteLote, retorno);  
						}
					}
				}
			}
		}
	}
	
	private NFeServiceReturn consultarSituacaoCte(Map<String, String> params, Empresa empresa, DocumentoEletronico cteLote) throws Exception {			
		Element cabServicoEl = new Element("consSitCTe", getNamespace());
		XMLUtils.setAttibuteValue(cabServicoEl,"versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
		XMLUtils.addContentElement(cabServicoEl,"tpAmb",empresa.ambienteCTe);
		XMLUtils.addContentElement(cabServicoEl,"xServ", "CONSULTAR");
		XMLUtils.addContentElement(cabServicoEl,"chCTe",cteLote.chave);
		XMLUtils.setNamespaceRecursively(cabServicoEl, getNamespace());		
		return SanNFe.getInstance().cteConsultaCT(new Document(cabServicoEl), params);
	}

	private void processaRetornoBuscaProcessamento(final LoteNFe loteCTe, final DocumentoEletronico cte, NFeServiceReturn retorno) throws Exception {
		final Element xmlRetorno = retorno.getElement();
		XMLUtils.setNamespaceRecursively(xmlRetorno, null);
		List<Element> xmlProtocolos = xmlRetorno.getChildren("protCTe");
		// A missing cStat reads as 0. The raw batch code is tested against these three values,
		// while the branches below test the mapped codigoStatus.
		final List<Integer> statusSemProt = Arrays.asList(106, -1, 105); 
		final int codStatusLote = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat")).intValue();
		int codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codStatusLote);
		// Exactly one of loteCTe and cte must be non-null, because the branches below read
		// whichever is given.
		if (statusSemProt.contains(codStatusLote) || xmlProtocolos == null || xmlProtocolos.isEmpty()) {
			// A mapped status of 105 only adds a warning. Other codes without protocols are
			// ignored here.
			if (codigoStatus != -1  && codigoStatus != 106) {
				if (codigoStatus == 105) {
					String msg = "O CT-e foi enviado mas encontra-se em processamento. Por favor, tente buscar autorização mais tarde.";
					if (cte != null) {
						getRelatorioServicos().addAviso(cte.numeroUnico, msg);
					} else {
						for (DocumentoEletronico cteLote : loteCTe.notas) {
							getRelatorioServicos().addAviso(cteLote.numeroUnico, msg);
						}
					}
				}
			} else {
				// Notes are marked as awaiting correction in their own session and transaction.
				// The session is closed even if open() failed and hnd is still null.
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
			}
		} else {
			for (Element xmlProtocolo : xmlProtocolos) {
				Element infProt = xmlProtocolo.getChild("infProt");
				String chaveCTe = XMLUtils.getRequiredContentChildAsString(infProt, "chCTe");
				// Every returned protocol is stored by its key, whatever its status.
				protocolosPorChave.put(chaveCTe, xmlProtocolo.getChild("infProt"));
				int cStatus = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(infProt, "cStat")).intValue();
				// cStat 204 is collected only from batch replies (loteCTe non-null) and only
				// before the first per-key pass.
				if (this.consultarLoteCteJaAutorizados && cStatus == 204 && loteCTe != null) {
					if (notasJaAutorizadas == null) {
						notasJaAutorizadas = new HashMap<String, DocumentoEletronico>(); 
					}
					for (DocumentoEletronico doc : loteCTe.notas) {
						if (chaveCTe.equals(doc.chave.getChave())) {
							notasJaAutorizadas.put(chaveCTe, doc);
						}
					}
				}
			}						
		}
	}	
	
	@Override
	protected void carregarXmlNotas() throws Exception {
		int numNotasCarregadas = 0;
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext();) {
					DocumentoEletronico docEletronico = ite.next();
					// The call is made for every note, but it returns at once when the model's
					// emission type is already set. Only the first note of a model can trigger a
					// status-service query.
					resolveTiposEmissao(empresa, modeloDocumento);
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", docEletronico.numeroUnico);
					DynamicVO notaVO = (DynamicVO)notaEntity.getValueObject();
					carregarXmlNota(notaVO, docEletronico);
					// A note whose key is still null after loading stops the whole run.
					if (docEletronico.chave == null) {
						throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03985", new IllegalStateException("Chave CT-e da nota não foi carregada."));
					}
					numNotasCarregadas++;
				}
			}
		}
		// An error is thrown when no note was loaded at all.
		if (numNotasCarregadas == 0) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03986", new IllegalStateException("Não foi possivel buscar autorização de nenhuma das notas selecionadas.\nIsso geralmente acontece quando o orgão que recebeu (SEFAZ/SCAN) as notas está indisponivel no momento."));
		}
	}
	
	private void carregarXmlNota(DynamicVO notaVO, DocumentoEletronico cte) throws Exception {
		DynamicVO arquivoCTeVO = notaVO.asDymamicVO(getInstanceNameArquivosXML());
		// A missing or empty XML column is an error rather than a skip.
		if (arquivoCTeVO == null || arquivoCTeVO.asClob("XML") == null || arquivoCTeVO.asClob("XML").length <= 0) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03987", new IllegalStateException("Não foi encontrado XML para a nota " + cte.numeroUnico));
		}

		Document cteDoc = xmlIn.build(new CharArrayReader(arquivoCTeVO.asClob("XML")));
		cte.xml = cteDoc.detachRootElement();
		// The loaded XML is taken from storage and flagged as already signed.
		cte.xmlAssinado = true;
	}

	@Override
	protected void resolveTiposEmissao(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
		int codModDoc = modeloDocumento.codigo;
		// -1 means not yet resolved, and any other value is kept as it is.
		if (modeloDocumento.tipoEmissao != -1) {
			return;
		}
		// For "A", the status service is queried first, and 107 selects type 1. For "B",
		// contingency is decided first, and the service is asked only if that left no type. Any
		// other setting uses only the contingency rules.
		if ("A".equals(empresa.tipoEnvioCTe)) {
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
				modeloDocumento.tipoEmissao = statusSEFAZ == 107 ? 1 : modeloDocumento.tipoEmissao;
			}
		} else {
			determinaContingencia(empresa, modeloDocumento);
		}
		// An unresolved type (below 1) is accepted only when the company asks the user about
		// contingency.
		if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
			String msg = "Não foi possível determinar o tipo de emissão das notas da empresa %d para o estado %s";
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03988", new Exception(String.format(msg, Integer.valueOf(empresa.codigo.intValue()), empresa.uf)));
		}
	}
}
