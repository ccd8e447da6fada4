package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.ZipUtils;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	private boolean consultarLoteCteJaAutorizados = true;

	public void cancelarCTe() throws Exception {
		if (!validarCancelamentoNFE(cancelamentoContext)) {
			return;
		}
		ServicosNFeHelper.ResultadoCancelamentoNFe resultCanCTe = new ServicosNFeHelper.ResultadoCancelamentoNFe();
		BigDecimal numeroNota = cancelamentoContext.cabVO().asBigDecimal("NUNOTA");
		// Loads the company data for this single note before the cancellation event is sent.
		carregaEmpresasAgrupandoNotas(Arrays.asList(new BigDecimal[] { numeroNota }));
		Collection<?> notasCanceladas = this.dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", numeroNota));
		ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe = new ServicosNFeHelper2.RelatorioServicosNfe();
		if (!notasCanceladas.isEmpty()) {
			DynamicVO notaCanceladaVO = (DynamicVO) notasCanceladas.iterator().next();
			if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCANCTE"))) {
				relatorioServicosCTe.addAviso(numeroNota, "Nota já está cancelada.");
			}
		}
		cancelarCTePorEvento(numeroNota, resultCanCTe, relatorioServicosCTe);
	}

	private void cancelarCTePorEvento(final BigDecimal numeroNota,
			ServicosNFeHelper.ResultadoCancelamentoNFe resultCanCTe, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe)
			throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			String motivoCancelamento = this.cancelamentoContext.motivoCancelamento();
			// The justification must be 15 to 255 characters, inclusive. It is checked before the
			// event is built, so an invalid text never reaches the service.
			if ((motivoCancelamento.length() < 15) || (motivoCancelamento.length() > 255)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03984",
						new IllegalArgumentException(
								"A justificativa do cancelamento deve ter pelo menos 15 e no máximo 255 caracteres."));
			}
			ServicosCTeHelper.EventoCancelamentoCTe eventoCancelamentoCTe = new ServicosCTeHelper.EventoCancelamentoCTe(
					relatorioServicosCTe, motivoCancelamento);
			eventoCancelamentoCTe.enviar(numeroNota);
			Element infCancEl = null;
			if (eventoCancelamentoCTe.xmlRet != null) {
				infCancEl = XMLUtils.SimpleXPath.selectSingleNode(eventoCancelamentoCTe.xmlRet, ".//infEvento");
			}
			// The result is recorded and the mail is sent only when the return XML holds an
			// infEvento element. Otherwise the context's cancellation result is left as it was.
			if (infCancEl != null) {
				Element cStatEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//cStat");
				int cStat = Integer.valueOf(cStatEl.getText()).intValue();
				Element dhRegEventoEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//dhRegEvento");
				String strDhRegEvento = "";
				Timestamp dhRegEvento = null;
				if (dhRegEventoEl != null) {
					// Only the first 19 characters of dhRegEvento are used, which is the date and
					// time down to seconds. Anything after them, such as a time-zone offset, is
					// dropped. A value shorter than 19 characters throws here.
					strDhRegEvento = ComercialNFEUtils
							.formatoddmmmaaaahhmm(dhRegEventoEl.getText().substring(0, 19));
					dhRegEvento = TimeUtils.buildTimestamp(strDhRegEvento);
				}
				Element nProtEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//nProt");
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}
				// A missing nProt is stored as an empty string, and a missing dhRegEvento as a
				// null timestamp.
				resultCanCTe.setNroProtocolo(nProt);
				resultCanCTe.setDhRecbtoNota(dhRegEvento);
				resultCanCTe.setStatusServ(cStat);
				// The mail is queued before the result is stored in the context, so mail warnings
				// end up in the report attached to the result.
				enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosCTe);
				resultCanCTe.setRelatorioServNFe(relatorioServicosCTe);
				this.cancelamentoContext.setResultadoCancelamentoNFe(resultCanCTe);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The session opened above is closed on every path, including the validation failure.
			JapeSession.close(hnd);
		}
	}

	private void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd, BigDecimal numeroNota,
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe) {
		enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosCTe, false);
	}

	public void enviarXmlCancelamentoPorEmail(final JapeSession.SessionHandle hnd, final BigDecimal numeroNota,
			final ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe, final boolean cteJacancelado) {
		try {
			// The mail runs in its own transaction on the given session. Any failure is caught and
			// recorded as a warning, so it never aborts the cancellation. The exception message is
			// appended only for an already-cancelled CT-e.
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					ServicosCTeHelper.this.enviarXmlCancelamentoPorEmail(numeroNota, cteJacancelado);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			relatorioServicosCTe.addAviso(numeroNota,
					"Erro ao enviar e-mail de cancelamento" + (cteJacancelado ? ": " + e.getMessage() : ""));
		}
	}

	@Override
	protected List<String> getDestinatarios(DynamicVO notaVO) {
		List<String> destinatarios = new ArrayList<String>();
		// When TPAMBCTE is "2", mail goes only to the company's own address and never to the
		// partner.
		if ("2".equals(notaVO.asString("Empresa.EmpresaFinanceiro.TPAMBCTE"))) {
			String emailDest = notaVO.asString("Empresa.EMAIL");
			if (StringUtils.isEmpty(emailDest)) {
				this.relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"),
						"Amb.Homologação CTE: E-mail da empresa \"" + notaVO.asBigDecimal("CODEMP")
								+ "\" não foi definido.");
			} else {
				destinatarios.add(emailDest.trim());
			}
		} else {
			// The partner's EMAILCTE takes precedence, and EMAILNFE is used only when it is empty.
			String emailDest = notaVO.asString("Parceiro.EMAILCTE");
			if (StringUtils.isEmpty(emailDest)) {
				emailDest = notaVO.asString("Parceiro.EMAILNFE");
			}
			if (StringUtils.isEmpty(emailDest)) {
				this.relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"),
						"Amb.Produção CTE: E-mail do parceiro \"" + notaVO.asBigDecimal("CODPARC")
								+ "\" não foi definido.");
			} else {
				emailDest = emailDest.replace(",", ";");
				String[] emails = emailDest.split(";");
				for (String m : emails) {
					if (StringUtils.getEmptyAsNull(m) != null) {
						destinatarios.add(m.trim());
					}
				}
			}
		}
		return destinatarios;
	}

	public void enviarXmlCancelamentoPorEmail(BigDecimal numeroNota, boolean cteJaCancelado) throws Exception {
		DynamicVO notaVO = null;
		// An already-cancelled note is read from NotaCancelada, and mail goes out only when its
		// company is set up for CT-e. Any other note is read from CabecalhoNota.
		if (!cteJaCancelado) {
			notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		} else {
			Collection<DynamicVO> notasCanceladasVO = this.dwfFacade.findByDynamicFinderAsVO(
					new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { numeroNota }));
			if (notasCanceladasVO.isEmpty()) {
				this.relatorioServicos.getAvisos().put(numeroNota,
						String.format("Nota CANCELADA: %s não encontrada no sistema", numeroNota));
				return;
			}
			notaVO = (DynamicVO) notasCanceladasVO.iterator().next();
			if (!CTeUtils.ehCTeNaEmpresa(notaVO.asDymamicVO("Empresa"))) {
				this.relatorioServicos.getAvisos().put(numeroNota, String
						.format("Empresa: %s, não configurado para CT-e", new Object[] { notaVO.asBigDecimal("CODEMP") }));
				return;
			}
		}
		List<String> emailsDestinatarios = getDestinatarios(notaVO);
		// With no recipients, no attachment is created and nothing is queued. getDestinatarios has
		// already recorded a warning in that case.
		if (emailsDestinatarios.isEmpty()) {
			return;
		}
		// For an already-cancelled note the model is fixed at 57 instead of being read from the
		// operation type.
		int codModDoc = cteJaCancelado ? 57 : notaVO.asInt("TipoOperacao.CODMODDOC");
		String assunto = builAssuntoEmailCancelamento(notaVO, codModDoc);
		String mensagem = mensagemEmailCancelamento(notaVO, codModDoc);
		// One attachment record is created per call and shared by every recipient's queued mail.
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
			messageBuff.append(
					"<p>Mensagem referente a NFC-e (Nota Fiscal Eletrônica de Venda ao Consumidor Final) de número/Série [");
		} else {
			messageBuff
					.append("<p>Mensagem referente à Nota de Conhecimento de Transporte de número/Série [");
		}
		messageBuff.append(notaVO.asBigDecimal("NUMNOTA")).append("/").append(notaVO.asString("SERIENOTA"))
				.append("]");
		messageBuff.append(" CANCELADA por ").append(notaVO.asString("Empresa.RAZAOSOCIAL")).append(" para ")
				.append(notaVO.asString("Parceiro.NOMEPARC"));
		messageBuff.append(" - CNPJ/CPF [")
				.append(StringUtils.formataCgcCpf(notaVO.asString("Parceiro.CGC_CPF")))
				.append("]</p><br/><br/>");
		messageBuff
				.append("<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");
		messageBuff.append(
				"acesse o site http://www.cte.fazenda.gov.br/consulta.aspx?tipoConsulta=resumo informando a chave de acesso CTe");
		messageBuff.append(notaVO.asString("CHAVECTE")).append(".</p><br><br>");
		insereLogoMeldariaSePermitido(messageBuff);
		messageBuff.append("</body></html>");
		return messageBuff.toString();
	}

	private Collection<BigDecimal> buildAnexosEmailCancelamento(DynamicVO notaVO) throws Exception {
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();

		DynamicVO anexoVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

		String tipoAnexo = getTipoAnexo(notaVO);
		String nomeXmlNFe = notaVO.asString("CHAVECTE") + "-cte" + ("Z".equals(tipoAnexo) ? ".zip" : ".xml");
		DynamicVO arquivoCTeVO = (DynamicVO) this.dwfFacade
				.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));

		char[] xmlEnvio = arquivoCTeVO.asClob("XMLENVCLICANC");
		// When the combined cancellation XML has not been stored yet, it is built from XMLCANC and
		// XMLPROTCANC and saved. The record is then read again so the attachment uses the stored
		// value.
		if (xmlEnvio == null) {
			SAXBuilder xmlBuilder = new SAXBuilder();
			Element xmlCancelamento = xmlBuilder.build(new CharArrayReader(arquivoCTeVO.asClob("XMLCANC")))
					.getRootElement();
			Element xmlAutorizacao = xmlBuilder.build(new CharArrayReader(arquivoCTeVO.asClob("XMLPROTCANC")))
					.getRootElement();
			salvarXmlAutorizacaoCancelamento(notaVO.asBigDecimal("NUNOTA"), xmlAutorizacao, xmlCancelamento);
			arquivoCTeVO = (DynamicVO) this.dwfFacade
					.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));

			xmlEnvio = arquivoCTeVO.asClob("XMLENVCLICANC");
		}
		// The attachment is always the UTF-8 bytes of the stored XML, zipped only when the
		// attachment type is "Z".
		byte[] conteudoXmlNFe = new String(xmlEnvio).getBytes("UTF-8");
		if ("Z".equals(tipoAnexo)) {
			conteudoXmlNFe = ZipUtils.zip(nomeXmlNFe + ".xml", conteudoXmlNFe);
		}
		anexoVO.setProperty("TIPO", "application/octet-stream");
		anexoVO.setProperty("NOMEARQUIVO", nomeXmlNFe);
		anexoVO.setProperty("ANEXO", conteudoXmlNFe);
		PersistentLocalEntity anexoEntity = this.dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);
		anexoVO = (DynamicVO) anexoEntity.getValueObject();
		anexos.add(anexoVO.asBigDecimal("NUANEXO"));

		return anexos;
	}

	private void salvarXmlAutorizacaoCancelamento(BigDecimal numeroNota, Element retCancNFe, Element xmlCancelamento)
			throws Exception {
		PersistentLocalEntity arquivoNotaEntity = this.dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(),
				numeroNota);
		DynamicVO arquivoNotaVO = (DynamicVO) arquivoNotaEntity.getValueObject();
		arquivoNotaVO.setProperty("XMLPROTCANC", this.xmlOut.outputString(retCancNFe).toCharArray());
		Element procCancNFe = new Element("procCancNFe");
		// JDOM lets an element have only one parent, so both elements are detached before being
		// wrapped. The wrapper holds the request first and the response second. XMLPROTCANC is
		// serialized before the detach.
		procCancNFe.addContent(xmlCancelamento.detach());
		procCancNFe.addContent(retCancNFe.detach());
		arquivoNotaVO.setProperty("XMLENVCLICANC", this.xmlOut.outputString(procCancNFe).toCharArray());
		arquivoNotaEntity.setValueObject((EntityVO) arquivoNotaVO);
	}

	private String builAssuntoEmailCancelamento(DynamicVO notaVO, int codModDoc) {
		StringBuilder assuntoBuilder = new StringBuilder();
		assuntoBuilder.append("CT-e CANCELADA por: ").append(notaVO.asString("Empresa.RAZAOSOCIAL"));
		assuntoBuilder.append(" - Conhecimento de Transporte nro: ").append(notaVO.asBigDecimal("NUMNOTA"));
		return assuntoBuilder.toString();
	}

	private void consultarStatusNotaPelaChave(Empresa empresa, BigDecimal nuNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		notaVO.asInt("TipoOperacao.CODMODDOC");

		Element cabServicoEl = new Element("consSitCTe", getNamespace());
		XMLUtils.setAttibuteValue(cabServicoEl, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
		XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambienteCTe);
		XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
		XMLUtils.addContentElement(cabServicoEl, "chCTe", notaVO.asString("CHAVECTE"));
		XMLUtils.setNamespaceRecursively(cabServicoEl, getNamespace());

		Map<String, String> params = buildParams(empresa);

		// The service response is kept in respostaServico instead of being returned.
		this.respostaServico = SanNFe.getInstance().cteConsultaCT(new Document(cabServicoEl), params);
	}
	
	@Override
	protected void buscarProcessamentoLotes() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// The same params map is reused for every company and batch. Each put overwrites the value
		// left by the previous iteration.
		for (Empresa empresa : this.empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				if ((modeloDocumento.tipoEmissao != 4)
						&& (modeloDocumento.tipoEmissao != 5)) {
					RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo,
							empresa.ambienteCTe);
					params.put("uf", empresa.uf);
					params.put("cnpj", empresa.cgc);
					params.put("tipoAmbiente", empresa.ambienteCTe);
					params.put("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

					try {
						params.put("debug.xml.log", String
								.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
					} catch (Exception e) {
						// the debug log flag is optional
					}
					for (LoteNFe loteCTe : modeloDocumento.lotes) {
						// single-document batches of synchronous CT-e or CT-e OS before 4.00 are not queried here
						if ((loteCTe.notas == null) || (loteCTe.notas.size() != 1)
								|| (empresa.versaoCTe >= 400) || (!(ehCTeSincrono(empresa)
										|| ((DocumentoEletronico) loteCTe.notas.iterator().next()).ehCTeOS))) {
							params.put("idLote", String.valueOf(loteCTe.numeroLote));
							// An opcaoEnvio of 0 means the batch carries none, so the value is
							// derived from the model's emission type and the company's UF.
							params.put("opcaoEnvio", loteCTe.opcaoEnvio != 0 ? String.valueOf(loteCTe.opcaoEnvio)
									: CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao,
											empresa.uf));
							NFeServiceReturn retorno = null;
							// With a receipt number the whole batch is queried once by receipt,
							// and then each entry in notasJaAutorizadas is queried again by its
							// own key. The continue skips the per-document loop below, so no
							// document in that batch is queried twice.
							if (loteCTe.numeroRecebimento != null) {
								params.put("nRec", loteCTe.numeroRecebimento.toString());
								params.put("tMed", loteCTe.tempoMedio);
								Element consReciCTe = new Element("consReciCTe");
								XMLUtils.setAttibuteValue(consReciCTe, "versao",
										CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
								XMLUtils.addContentElement(consReciCTe, "tpAmb", empresa.ambienteCTe);
								XMLUtils.addContentElement(consReciCTe, "nRec",
									loteCTe.numeroRecebimento);
								XMLUtils.setNamespaceRecursively(consReciCTe,
										getNamespace());
								retorno = SanNFe.getInstance().cteRetRecepcao(new Document(consReciCTe), params);
								processaRetornoBuscaProcessamento(loteCTe, null, retorno);
								if (this.notasJaAutorizadas != null) {
									this.consultarLoteCteJaAutorizados = false;
									for (Map.Entry<String, DocumentoEletronico> mapCtes : this.notasJaAutorizadas
											.entrySet()) {
										DocumentoEletronico cte = mapCtes.getValue();
										retorno = consultarSituacaoCte(params, empresa, cte);
										processaRetornoBuscaProcessamento(null, cte, retorno);
									}
								}
								continue;
							}
							// Without a receipt number, each document in the batch is queried on
							// its own by its access key.
							for (DocumentoEletronico cteLote : loteCTe.notas) {
								retorno = consultarSituacaoCte(params, empresa, cteLote);
								processaRetornoBuscaProcessamento(null, cteLote, retorno);
							}
						}
					}
				}
			}
		}
	}

	private NFeServiceReturn consultarSituacaoCte(Map<String, String> params, Empresa empresa,
			DocumentoEletronico cteLote) throws Exception {
		Element cabServicoEl = new Element("consSitCTe", getNamespace());
		XMLUtils.setAttibuteValue(cabServicoEl, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
		XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambienteCTe);
		XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
		XMLUtils.addContentElement(cabServicoEl, "chCTe", cteLote.chave);
		// The namespace is applied to every child so the whole request shares it.
		XMLUtils.setNamespaceRecursively(cabServicoEl, getNamespace());
		return SanNFe.getInstance().cteConsultaCT(new Document(cabServicoEl), params);
	}
}
