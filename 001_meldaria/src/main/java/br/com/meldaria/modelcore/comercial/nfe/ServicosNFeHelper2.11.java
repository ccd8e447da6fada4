package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

	private void enviarXmlCancelamentoPorEmail(BigDecimal numeroNota, boolean notaJaCancelada) throws Exception {
		DynamicVO notaVO = null;
		if (!notaJaCancelada) {
			notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		} else {
			Collection<DynamicVO> notasCanceladasVO = dwfFacade.findByDynamicFinderAsVO(
					new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { numeroNota }));
			// If the cancelled-note table has no row for this note, only a warning is recorded and
			// no email is sent.
			if (notasCanceladasVO.isEmpty()) {
				relatorioServicos.getAvisos().put(numeroNota,
						String.format("Nota CANCELADA: %s não encontrada no sistema", numeroNota));
				return;
			}

			notaVO = (DynamicVO) notasCanceladasVO.iterator().next();

			// The company check applies only to notes that are already cancelled. The active-note
			// path does not check it.
			if (!NFeUtils.ehNFeNaEmpresa(notaVO.asDymamicVO("Empresa"))) {
				relatorioServicos.getAvisos().put(numeroNota,
						String.format("Empresa: %s, não configurado para NF-e", notaVO.asBigDecimal("CODEMP")));
				return;
			}
		}

		List<String> emailsDestinatarios = this.getDestinatarios(notaVO);
		// Returns before any attachment is built, so a note without recipients creates no
		// AnexoMensagem rows.
		if (emailsDestinatarios.isEmpty()) {
			return;
		}

		// An already cancelled note is always treated as model 55 (NF-e), whatever its operation
		// type says. Only a note that is still active reads the model from TipoOperacao, and only
		// model 65 gets NFC-e wording.
		int codModDoc = (notaJaCancelada) ? 55 : notaVO.asInt("TipoOperacao.CODMODDOC");
		String assunto = builAssuntoEmailCancelamento(notaVO, codModDoc);
		String mensagem = mensagemEmailCancelamento(notaVO, codModDoc);
		// The attachments are built once and the same NUANEXO list is queued for every recipient.
		Collection<BigDecimal> anexos = buildAnexosEmailCancelamento(notaVO);

		for (String mailDest : emailsDestinatarios) {
			criaEmailNaFila(mailDest, assunto, mensagem, anexos, numeroNota,
					notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODSMTP"));
		}
	}

	private String builAssuntoEmailCancelamento(DynamicVO notaVO, int codModDoc) {
		StringBuilder assuntoBuilder = new StringBuilder();

		if (codModDoc == 65) {
			assuntoBuilder.append("NFC-e CANCELADA por: ").append(notaVO.asString("Empresa.RAZAOSOCIAL"));
		} else {
			assuntoBuilder.append("NF-e CANCELADA por: ").append(notaVO.asString("Empresa.RAZAOSOCIAL"));
		}

		assuntoBuilder.append(" - Nota Fiscal nro: ").append(notaVO.asBigDecimal("NUMNOTA"));

		return assuntoBuilder.toString();
	}

	private String mensagemEmailCancelamento(DynamicVO notaVO, int codModDoc) throws Exception {
		StringBuffer messageBuff = new StringBuffer();

		messageBuff.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");

		if (codModDoc == 65) {
			messageBuff.append(
					"<p>Mensagem referente a NFC-e (Nota Fiscal Eletrônica de Venda ao Consumidor Final) de número/Série [");
		} else {
			messageBuff.append("<p>Mensagem referente a Nota Fiscal Eletrônica Nacional de número/Série [");
		}

		messageBuff.append(notaVO.asBigDecimal("NUMNOTA")).append("/").append(notaVO.asString("SERIENOTA"))
				.append("]");

		messageBuff.append(" CANCELADA por ").append(notaVO.asString("Empresa.RAZAOSOCIAL")).append(" para ")
				.append(notaVO.asString("Parceiro.NOMEPARC"));
		messageBuff.append(" - CNPJ/CPF [").append(StringUtils.formataCgcCpf(notaVO.asString("Parceiro.CGC_CPF")))
				.append("]</p><br/><br/>");

		if (codModDoc == 65) {
			Object url = ImpressaoNotaHelpper.getUrlConsultaNFCe(notaVO);
			if (url != null) {
				messageBuff.append(
						"<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");
				messageBuff.append("acesse o site <a href=\"").append(url).append("\">").append(url)
						.append("</a> informando a chave de acesso ");
				messageBuff.append(notaVO.asString("CHAVENFE")).append(".</p><br><br>");
			}
		} else {
			messageBuff.append(
					"<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");
			messageBuff.append(
					"acesse o site http://www.nfe.fazenda.gov.br/portal informando a chave de acesso NFe");
			messageBuff.append(notaVO.asString("CHAVENFE")).append(".</p><br><br>");
		}

		insereLogoMeldariaSePermitido(messageBuff);

		messageBuff.append("</body></html>");

		return messageBuff.toString();
	}

	private Collection<BigDecimal> buildAnexosEmailCancelamento(DynamicVO notaVO) throws Exception {
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();

		DynamicVO anexoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

		String tipoAnexo = getTipoAnexo(notaVO);
		// With attachment type "Z" the file is named "<CHAVENFE>-nfe.zip", and the entry inside it
		// becomes "<CHAVENFE>-nfe.zip.xml", because ".xml" is appended to the zip name. Any other
		// type produces a plain "<CHAVENFE>-nfe.xml".
		String nomeXmlNFe = notaVO.asString("CHAVENFE") + "-nfe" + ("Z".equals(tipoAnexo) ? ".zip" : ".xml");
		{
			DynamicVO arquivoNFeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe",
					notaVO.asBigDecimal("NUNOTA"));

			char[] xmlEnvio = (char[]) arquivoNFeVO.asClob("XMLENVCLICANC");
			if (xmlEnvio == null) {
				// XML de envio ao cliente ainda não gerado: monta a partir do cancelamento e do protocolo
				SAXBuilder xmlBuilder = new SAXBuilder();
				Element xmlCancelamento = xmlBuilder
						.build(new CharArrayReader(arquivoNFeVO.asClob("XMLCANC"))).getRootElement();
				Element xmlAutorizacao = xmlBuilder
						.build(new CharArrayReader(arquivoNFeVO.asClob("XMLPROTCANC"))).getRootElement();

				this.salvarXmlAutorizacaoCancelamento(notaVO.asBigDecimal("NUNOTA"), xmlAutorizacao,
						xmlCancelamento);

				// The entity is read again after saving because the earlier snapshot was taken
				// before XMLENVCLICANC was written.
				arquivoNFeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe",
						notaVO.asBigDecimal("NUNOTA"));

				xmlEnvio = (char[]) arquivoNFeVO.asClob("XMLENVCLICANC");
			}

			byte[] conteudoXmlNFe = new String(xmlEnvio).getBytes("UTF-8");

			if ("Z".equals(tipoAnexo)) {
				conteudoXmlNFe = ZipUtils.zip(nomeXmlNFe + ".xml", conteudoXmlNFe);
			}

			anexoVO.setProperty("TIPO", "application/octet-stream");
			anexoVO.setProperty("NOMEARQUIVO", nomeXmlNFe);
			anexoVO.setProperty("ANEXO", conteudoXmlNFe);

			PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem",
					(EntityVO) anexoVO);

			// The value object is read back from the created entity to get the NUANEXO assigned on
			// creation.
			anexoVO = (DynamicVO) anexoEntity.getValueObject();
			anexos.add(anexoVO.asBigDecimal("NUANEXO"));
		}

		return anexos;
	}

	public static String getNamePDFBoleto(BigDecimal nuNota) {
		return "";
	}

	@Override
	protected Collection<BigDecimal> buildAnexosEmailNota(DynamicVO notaVO) throws Exception {
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();

		String tipoAnexo = getTipoAnexo(notaVO);
		String nomeXmlNFe = null;
		String nomeXmlCCe = null;
		if ("Z".equals(tipoAnexo)) {
			nomeXmlNFe = notaVO.asString("CHAVENFE") + "-nfe.zip";
			nomeXmlCCe = notaVO.asString("CHAVENFE") + "-cce.zip";
		} else {
			nomeXmlNFe = notaVO.asString("CHAVENFE") + "-nfe.xml";
			nomeXmlCCe = notaVO.asString("CHAVENFE") + "-cce.xml";
		}

		byte[] conteudoXmlNFe = NFeUtils.buildXmlEnvCli(this.buildParams(new Empresa(notaVO.asDymamicVO("Empresa"))),
				notaVO);
		if ("Z".equals(tipoAnexo)) {
			conteudoXmlNFe = ZipUtils.zip(nomeXmlNFe + ".xml", conteudoXmlNFe);
		}

		DynamicVO anexoVO = salvarAnexo(nomeXmlNFe, conteudoXmlNFe);
		anexos.add(anexoVO.asBigDecimal("NUANEXO"));

		char[] conteudo = (char[]) notaVO.asDymamicVO("ArquivoNFe").asClob("XMLENVCLICARTA");
		// The CC-e XML is attached only when the stored letter content is non-null and non-empty.
		if (conteudo != null && conteudo.length > 0) {
			byte[] conteudoXmlCCe = new String(notaVO.asDymamicVO("ArquivoNFe").asClob("XMLENVCLICARTA"))
					.getBytes("UTF-8");
			if ("Z".equals(tipoAnexo)) {
				conteudoXmlCCe = ZipUtils.zip(nomeXmlCCe + ".xml", conteudoXmlCCe);
			}
			anexoVO = salvarAnexo(nomeXmlCCe, conteudoXmlCCe);
			anexos.add(anexoVO.asBigDecimal("NUANEXO"));
		}

		// The DANFE PDF is added only when the partner's EMAILDANFE is "S". Only the first
		// generated print is used, and it is converted only if it deserializes to a JasperPrint.
		boolean enviarDanfe = "S".equals(notaVO.asString("Parceiro.EMAILDANFE"));
		if (enviarDanfe) {
			Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(notaVO.asBigDecimal("NUNOTA"));
			if (impressoesList != null && !impressoesList.isEmpty()) {
				DynamicVO impressaoVO = (DynamicVO) impressoesList.iterator().next();
				byte[] bytes = (byte[]) (byte[]) impressaoVO.getProperty("CONTEUDO");

				if (bytes != null) {
					{
						ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
						ObjectInputStream ois = new ObjectInputStream(bais);

						Object content = ois.readObject();

						if (content instanceof JasperPrint) {
							JasperPrint jasperPrint = (JasperPrint) content;

							byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);

							DynamicVO anexoDanfeVO = (DynamicVO) dwfFacade
									.getDefaultValueObjectInstance("AnexoMensagem");

							anexoDanfeVO.setProperty("TIPO", "application/pdf");
							anexoDanfeVO.setProperty("ANEXO", pdf);
							anexoDanfeVO.setProperty("NOMEARQUIVO", notaVO.asString("CHAVENFE") + "-nfe.pdf");

							PersistentLocalEntity anexoDanfeEntity = dwfFacade.createEntity("AnexoMensagem",
									(EntityVO) anexoDanfeVO);

							anexoDanfeVO = (DynamicVO) anexoDanfeEntity.getValueObject();
							anexos.add(anexoDanfeVO.asBigDecimal("NUANEXO"));
						}

						ois.close();
						bais.close();
					}
				}
				// The CC-e PDF is tried even when the print had no content bytes, but only inside
				// the DANFE branch with a non-empty print list. Without EMAILDANFE = "S" no CC-e
				// PDF is ever attached.
				if (conteudo != null && conteudo.length > 0) {
					DynamicVO anexoCCeVO = this.getAnexoCCeDanfePDF(notaVO);

					if (anexoCCeVO != null) {
						anexos.add(anexoCCeVO.asBigDecimal("NUANEXO"));
					}
				}
			}
		}
		return anexos;
	}

	private DynamicVO getAnexoCCeDanfePDF(DynamicVO notaVO) throws Exception {
		ReportManager reportManager = ReportManager.getInstance();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

		// The report is filled on this session's connection. The finally block closes the session
		// on every exit, including the early null return.
		jdbc.openSession();
		try {
			DynamicVO anexoDanfeVO = null;

			Map<String, Object> relatorioCartaParams = new HashMap<String, Object>();
			relatorioCartaParams.put("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
			relatorioCartaParams.put("ARQUIVO_LOGO", ComercialNFEUtils.getPathLogotipoDanfe(notaVO));

			DynamicVO empresaFinVO = notaVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");

			BigDecimal numeroRelatorioCarta = empresaFinVO.asBigDecimal("NURFECARTACORR");
			// With no CC-e report number configured for the company, no PDF is built and null is
			// returned. The caller then skips this attachment.
			if (StringUtils.isEmpty(numeroRelatorioCarta)) {
				return null;
			}

			Report relatorioCarta = reportManager.getReport(numeroRelatorioCarta, dwfFacade);
			JasperPrint jasperPrint = relatorioCarta.buildJasperPrint(relatorioCartaParams, jdbc.getConnection());

			byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);

			anexoDanfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

			anexoDanfeVO.setProperty("TIPO", "application/pdf");
			anexoDanfeVO.setProperty("ANEXO", pdf);
			anexoDanfeVO.setProperty("NOMEARQUIVO", notaVO.asString("CHAVENFE") + "-cce.pdf");

			PersistentLocalEntity anexoDanfeEntity = dwfFacade.createEntity("AnexoMensagem",
					(EntityVO) anexoDanfeVO);
			anexoDanfeVO = (DynamicVO) anexoDanfeEntity.getValueObject();

			return anexoDanfeVO;
		} catch (Exception e) {
			throw e;
		} finally {
			jdbc.closeSession();
		}
	}

	@Override
	public void setCancelamentoContext(CentralCabecalhoNota.CancelamentoNotaCtx cancelCtx) {
		this.cancelamentoContext = cancelCtx;
	}

	public String getStatusUltimaConsultaNFe() throws Exception {
		String statusNFe = null;

		// Calling this before any status query fails with CORE_E04908 instead of returning a
		// value.
		if (cStatUltimaConsulta == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04908", new IllegalStateException(
					"Impossível obter o status da última consulta. A consulta ainda não foi realizada."));
		} else {
			// Only -1 (R), 100 (A) and 110, 301, 302 and 303 (D) are mapped. Any other code
			// returns null.
			if (cStatUltimaConsulta.intValue() == -1) {
				statusNFe = "R"; // Rejeitado
			} else if (cStatUltimaConsulta.intValue() == 100) {
				statusNFe = "A"; // Aprovado
			} else if (cStatUltimaConsulta.intValue() == 110 || cStatUltimaConsulta.intValue() == 301
					|| cStatUltimaConsulta.intValue() == 302 || cStatUltimaConsulta.intValue() == 303) {
				statusNFe = "D"; // Denegado
			}
		}

		return statusNFe;
	}

	@Override
	public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

		Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));

		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);

		empresas.add(empresa);

		// A TPEMISNFE of zero is treated as emission type 1.
		int tpEmissaoNota = notaVO.asInt("TPEMISNFE") == 0 ? 1 : notaVO.asInt("TPEMISNFE");

		// Types 4 and 9 query the service status with type 1. The report below still receives the
		// note's own type, for example 4 rather than 1.
		if (4 == tpEmissaoNota || 9 == tpEmissaoNota) {
			this.consultaStatusServico(empresa, 1, notaVO.asInt("TipoOperacao.CODMODDOC"));
		} else {
			this.consultaStatusServico(empresa, tpEmissaoNota, notaVO.asInt("TipoOperacao.CODMODDOC"));
		}

		montaRetornoConsulta(respostaServico, "consultarStatusDoServico", relatorioServicos, tpEmissaoNota);
	}

	public void consultaDPEC(BigDecimal numeroNota) throws Exception {
		// The company list is loaded from this single note, so the first entry taken further down
		// is this note's company.
		this.carregaEmpresasAgrupandoNotas(Arrays.asList(new BigDecimal[] { numeroNota }));

		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

		String chaveNFE = notaVO.asString("CHAVENFE");
		String numeroRegistroDpec = notaVO.asString("NUMREGDPEC");

		// Each check that fails records a warning and returns before any request is sent. The
		// order is: key or DPEC number present, emission type 4, then note validation.
		if (StringUtils.isEmpty(chaveNFE) && StringUtils.isEmpty(numeroRegistroDpec)) {
			relatorioServicos.addAviso(numeroNota, "Nota deve possuir a Chave da NFE ou o número do registro da DPEC.");
			return;
		}

		if (notaVO.asInt("TPEMISNFE") != 4) {
			relatorioServicos.addAviso(numeroNota, "Emissão NFe não está como DPEC.");
			return;
		}

		if (!ComercialNFEUtils.validarNotaNFe(numeroNota.intValue())) {
			relatorioServicos.addAviso(numeroNota, "Serviço de 'consultaDPEC' não pode ser usado por essa nota.");
			return;
		}

		Empresa empresa = (Empresa) empresas.iterator().next();

		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);

		int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

		try {
			Element consDpecEl = new Element("consDPEC");

			XMLUtils.setAttibuteValue(consDpecEl, "versao",
					NFeUtils.getVersaoTag("consDPEC", codModDoc, empresa.versaoNFe));

			XMLUtils.addContentElement(consDpecEl, "tpAmb", empresa.ambiente);
			XMLUtils.addContentElement(consDpecEl, "verAplic", versionId);

			// When both values are present, the DPEC registration number is sent and the access
			// key is left out.
			if (!StringUtils.isEmpty(numeroRegistroDpec)) {
				XMLUtils.addContentElement(consDpecEl, "nRegDPEC", numeroRegistroDpec);
			} else {
				XMLUtils.addContentElement(consDpecEl, "chNFe", chaveNFE);
			}

			XMLUtils.setNamespaceRecursively(consDpecEl, Constants.NAMESPACE);

			Map<String, String> params = this.buildParams(empresa);

			// The request is routed as "DPEC" with send option 4, matching the emission type
			// required above.
			params.put("uf", "DPEC");
			params.put("opcaoEnvio", String.valueOf(4));

			// If the debug parameter cannot be read, "debug.xml.log" is simply left unset.
			try {
				params.put("debug.xml.log",
						String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
			} catch (Exception ignored) {
			}

			this.addCustomParams(params, codModDoc, empresa.versaoNFe);

			respostaServico = SanNFe.validatorVersion().sceConsultaDPEC(new Document(consDpecEl), params);

			this.montaRetornoConsultaDpec(respostaServico, "consultaDPEC");
		} catch (InternetNotConnectedException ince) {
			// A missing connection is reported as CORE_E04909, and the original exception is not
			// kept as the cause.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04909", new Exception("Não foi possível obter conexão com a internet"));

		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			// Only messages containing "cvc-" are wrapped as CORE_E04910, carrying the cause of
			// the original exception. Every other invalid-XML error is rethrown unchanged.
			if (erros.indexOf("cvc-") > -1) {
				// Solicitação está inválida com a regra xml
				Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04910", new Exception(erros));
				ex.initCause(ixmle.getCause());
				throw ex;
			} else {
				throw ixmle;
			}
		}
	}

}
