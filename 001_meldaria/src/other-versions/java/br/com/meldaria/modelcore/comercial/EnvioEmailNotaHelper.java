/*
 * Queues outgoing e-mails for one commercial note or order. inicializaNota loads the note header
 * (cabVO) and its operation type (topVO) and rejects NFe/NFSe notes that are not approved.
 * enviarEmails reads those two records, so inicializaNota must run first.
 * getEmailsToSendByResource turns the operation type's e-mail rows into a map from print model to
 * recipient groups. enviarEmails renders each model once, as a Jasper PDF or a text template, and
 * writes one MSDFilaMensagem row per address, linked to stored AnexoMensagem attachments. The two
 * static XML builders turn that map into a "modelo" element and read one back.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoNotaHelper;
import br.com.meldaria.modelcore.comercial.processors.EMailProcessor;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.EmptyDataSourceException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLSyntaxErrorException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRException;

import org.jdom.Element;

public class EnvioEmailNotaHelper {
	private static Pattern regexArquivoTXT = Pattern.compile("[\\w\\s]+\\.\\w+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Used with find() on the text model path, so a case-insensitive ".htm" or ".html" anywhere in
	 * it, e.g. "mod/aviso.Htm", marks the queued message as text/html.
	 */
	private static Pattern regexExtensaoHTML = Pattern.compile("\\.(HTML|HTM)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * User-facing reasons why mail was skipped or failed. Returned live by getMensagens and never
	 * cleared here, so repeated calls on one instance keep adding to it.
	 */
	private Collection<String> mensagens;
	/**
	 * Note header and its TipoOperacao relation. Both are set only by inicializaNota and read
	 * without null checks by enviarEmails and getEmailsToSendByResource.
	 */
	private DynamicVO cabVO;
	private DynamicVO topVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Maps a TIPMOV code to the subject wording and the attachment word. It is consulted only when
	 * the usa.tipomov.anexo.email parameter is on. A code missing from this map falls back to the
	 * generic "Nota emitida por " subject.
	 */
	private static Map<String, TipoMovimento> tipsMov = new LinkedHashMap<String, TipoMovimento>();
	/**
	 * When true, each model's attachments also get the note's boleto attachments. Defaults to
	 * false, so it must be set through setAnexaBoleto before enviarEmails.
	 */
	private boolean anexaBoleto;
	static {
		tipsMov.put("P", new TipoMovimento("P", "Pedido de venda","pedido de venda"));
		tipsMov.put("O", new TipoMovimento("O", "Pedido de compra","pedido de compra"));
		tipsMov.put("C", new TipoMovimento("C", "Compra", "compra"));
		tipsMov.put("D", new TipoMovimento("D", "Devolução de venda", "devolução de venda"));
		tipsMov.put("E", new TipoMovimento("E", "Devolução de compra", "devolução de compra"));
		tipsMov.put("F", new TipoMovimento("F", "Produção", "produção"));
		tipsMov.put("G", new TipoMovimento("G", "Pagamento", "pagamento"));
		tipsMov.put("I", new TipoMovimento("I", "Financeiro", "financeiro"));
		tipsMov.put("J", new TipoMovimento("J", "Pedido de requisição", "pedido de requisição"));
		tipsMov.put("K", new TipoMovimento("K", "Pedido de Transferência", "pedido de transferência"));
		tipsMov.put("L", new TipoMovimento("L", "Devolução de requisição", "devolução de requisição"));
		tipsMov.put("M", new TipoMovimento("M", "Devolução de Transferência", "devolução de transferência"));
		tipsMov.put("Q", new TipoMovimento("Q", "Requisição", "requisição"));
		tipsMov.put("R", new TipoMovimento("R", "Recebimento", "recebimento"));
		tipsMov.put("T", new TipoMovimento("T", "Transferência", "transferência"));
		tipsMov.put("V", new TipoMovimento("V", "Venda", "venda"));
		tipsMov.put("B", new TipoMovimento("B", "Movimento bancário","movimento bancário"));
	}

	/**
	 * Only creates the message list. The DWF facade comes from the field initializer, and no note
	 * is loaded yet.
	 */
	public EnvioEmailNotaHelper() throws Exception {
		this.mensagens = new ArrayList<String>();
	}

	/**
	 * A null map makes the overload below resolve recipients from the operation type's
	 * configuration.
	 */
	public boolean enviarEmails() throws Exception {
		return enviarEmails(null);
	}

	/**
	 * Returns true when at least one queue row was created. A null or empty map is replaced by the
	 * one built from topVO. It returns false before queuing anything when the unconfirmed-order
	 * parameter blocks the note. It also returns false when a main report has an empty data
	 * source, but rows already queued for earlier models stay.
	 */
	public boolean enviarEmails(Map<ModelResource, Collection<EmailTop>> emailsToSendByResource) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		boolean hasAnySent = false;

		try {
			// The session is opened here and closed in the finally block. Report fills use its
			// connection, so all report SQL runs inside it.
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			String pastaModelos = ArquivoModeloUtils.getDiretorioModelos();

			// Busca e-mails na TOP
			if (emailsToSendByResource == null || emailsToSendByResource.isEmpty()) {
				emailsToSendByResource = getEmailsToSendByResource();
			}

			// Day/month/year with hours and minutes on a 24-hour clock, stamped once and shared by
			// every default body.
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			String strDataAgora = dtFormat.format(new Timestamp(System.currentTimeMillis()));

			String strNroNota = "";
			// An empty NUMNFSE counts as absent, so NUMNOTA is used. NUMNFSE "123" produces "123
			// (NFSe)" instead.
			String numNfse = StringUtils.getEmptyAsNull(cabVO.asString("NUMNFSE"));
			if (numNfse == null) {
				strNroNota = cabVO.asBigDecimal("NUMNOTA").toString();
			} else {
				strNroNota = numNfse + " (NFSe)";
			}

			String nuNota = cabVO.asBigDecimal("NUNOTA").toString();

			// The parameter is cast and unboxed directly. With it on, only STATUSNOTA "L" lets
			// mail go out.
			boolean parametroProibeEnvioConfirmado = ((Boolean) MGECoreParameter.getParameter("mge.com.proibe.email.pedido.nao.confirmado"));
			if (parametroProibeEnvioConfirmado && !"L".equals(cabVO.asString("STATUSNOTA"))) {
				mensagens.add("Nota/pedido " + nuNota + " não está confirmada e o parâmetro que proíbe enviar email para pedidos não confirmados está ligado.");

				return false;
			}

			Boolean utilizaTipMovEmail = MGECoreParameter.getParameterAsBoolean("usa.tipomov.anexo.email");
			String descrAnexoTipMov = "nota";
			String assuntoPadrao = null;

			// With the parameter off, the subject is built by precedence: TIPMOV wording if
			// enabled, then DESCREMAIL, then the generic text. For example, TIPMOV "V", company
			// name X and number 123 give "Venda emitido(a) por X de número 123", with attachment
			// word "venda". With the parameter on, the subject is DESCROPER and the attachment
			// word stays "nota".
			if (!(Boolean) MGECoreParameter.getParameter("mge.usa.descr.top.assunto.email.nota")) {
				StringBuilder assuntoStb = new StringBuilder();
				if (utilizaTipMovEmail) {
					String tipMov = topVO.asString("TIPMOV");
					TipoMovimento tipoMovimento = tipsMov.get(tipMov);
					if (tipoMovimento != null) {
						assuntoStb.append(tipoMovimento.descricao).append(" emitido(a) por ");
						descrAnexoTipMov = tipoMovimento.descricaoAnexo;
					} else
						assuntoStb.append("Nota emitida por ");
				} else if (StringUtils.isNotEmpty(topVO.asString("DESCREMAIL"))) {
					assuntoStb.append(topVO.asString("DESCREMAIL")).append(" emitido(a) por ");
					descrAnexoTipMov = topVO.asString("DESCREMAIL").toLowerCase();
				} else {
					assuntoStb.append("Nota emitida por ");
				}
				assuntoStb.append(cabVO.asString("Empresa.RAZAOSOCIAL"));
				assuntoStb.append(" de número ");
				assuntoStb.append(strNroNota);
				assuntoPadrao = assuntoStb.toString();
			} else {
				assuntoPadrao = topVO.asString("DESCROPER");
			}
			
			
			// Default body used when no e-mail template applies. The value uses grouping and two
			// decimals with the JVM default locale's symbols, so 1234.5 prints as 1,234.50 under
			// an English locale.
			StringBuffer mensagemPadrao = new StringBuffer();

			mensagemPadrao.append("Segue em anexo ");
			mensagemPadrao.append(descrAnexoTipMov);
			mensagemPadrao.append(" de número ");
			mensagemPadrao.append(strNroNota);
			mensagemPadrao.append(" em formato pdf gerado em ");
			mensagemPadrao.append(strDataAgora);
			mensagemPadrao.append(".\nNúmero Único: ");
			mensagemPadrao.append(nuNota);
			mensagemPadrao.append("\nParceiro: ");
			mensagemPadrao.append(cabVO.asString("Parceiro.RAZAOSOCIAL"));
			mensagemPadrao.append("\nValor: R$ ");
			mensagemPadrao.append(new DecimalFormat("#,##0.00").format(cabVO.asDouble("VLRNOTA")));
			mensagemPadrao.append("\n\nEsta é uma mensagem automática, favor não respondê-la.");
			
			/*
			 * Parâmetros para o relatório ou mensagem a partir de modelo
			 */
			Map<String, Object> parameters = new HashMap<String, Object>();
			// One parameter map is shared by every main and dependent report filled in the loop
			// below.
			parameters.put("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			parameters.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
			parameters.put("PDATSIS", new Date(TimeUtils.getToday()));
			parameters.put("PDHSIS", new Date());
			parameters.put("PDIR_MODELO", pastaModelos);			

			// Parâmetros específicos de DANFE_NFCE
			if ((ComercialUtils.ehNFE(cabVO)) && ((topVO.asInt("CODMODDOC") == 65))) {
				parameters.put("QRCODE", ImpressaoNotaHelpper.getImagemQRCodeDanfeNFCe(cabVO.asBigDecimal("NUNOTA")));

				parameters.put("URLCONSNFCE", ImpressaoNotaHelpper.getUrlConsultaNFCe(cabVO));
	
				// Parametro ARQUIVO_LOGO
				parameters.put("ARQUIVO_LOGO", ComercialNFEUtils.getPathLogotipoDanfe(cabVO));
				parameters.put("NATTITNAONOT", StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("fin.natureza.titulos.nao.apresentados.nota")));
			}

			boolean useReplyTo = ((Boolean) MGECoreParameter.getParameter("mge.responder.email.usuario.logado")).booleanValue();

			// Each model is rendered once. Its attachment list and text result are then reused for
			// every recipient grouped under it.
			for (Map.Entry<ModelResource, Collection<EmailTop>> entry : emailsToSendByResource.entrySet()) {
				ModelResource modelResource = (ModelResource) entry.getKey();
				Collection<EmailTop> emailsToSend = (Collection<EmailTop>) entry.getValue();

				if (emailsToSend.isEmpty()) continue;

				BigDecimal nuAnexo = null;
				String conteudoTXT = null;

				Collection<BigDecimal> anexosEmail = new ArrayList<BigDecimal>();
				// Type 0 means id is a report number (BigDecimal), and the result is a PDF
				// attachment.
				if (modelResource.type == 0) {
					try {
						Report report = ReportManager.getInstance().getReport((BigDecimal) modelResource.id, dwfEntityFacade);
						report.setUseVirtualization(false);
                        ImpressaoUtils.validarParametroImpressaoNota(report);
						// fill returns the PDF bytes. The file name then combines the attachment
						// word and note number, e.g. "venda_123.pdf".
						byte[] pdf = report.fill(parameters, jdbcWrapper.getConnection());

						String nomeArq = descrAnexoTipMov + "_" + strNroNota + ".pdf";

						
						anexosEmail.add(salvarPDFAnexo(pdf, nomeArq));

						// Dependent reports are filled with the same parameters. A null result is
						// skipped. An empty data source in a dependent is ignored, and any other
						// error goes to the outer catch.
						Collection<BigDecimal> relatoriosDependentes = modelResource.getRelatoriosDependentes();
						if (!relatoriosDependentes.isEmpty()) {
							for (BigDecimal nuRelatorioDependente : relatoriosDependentes) {
								Report reportDependente = ReportManager.getInstance().getReport(nuRelatorioDependente, dwfEntityFacade);
								try {
									byte[] pdfDependente = reportDependente.fill(parameters, jdbcWrapper.getConnection());
									if (pdfDependente != null) {
										String nomeDependente = formatReportName(reportDependente.getRootNode().getDesign().getName());
										anexosEmail.add(salvarPDFAnexo(pdfDependente, nomeDependente));
									}
								}
								catch (Exception e) {
									if (!ExceptionIterator.isCausedBy(e, EmptyDataSourceException.class)) {
										throw e;
									}
								}
							}
						}
					} catch (Exception e) {
						// An empty data source in the main report stops the whole method with
						// false and its message. Report engine errors are rethrown as a registered
						// IllegalStateException carrying the message of the cause that
						// ExceptionIterator.iterate picks with a callback that accepts causes
						// chained to SQLSyntaxErrorException.
						if (ExceptionIterator.isCausedBy(e, EmptyDataSourceException.class)) {
							this.mensagens.add(e.getMessage());
							return false;
						} else if (ExceptionIterator.isCausedBy(e, JRException.class)) {
							Throwable t = ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
								public boolean onNextCause(Throwable cause) {
									if (ExceptionIterator.isCausedBy(cause, SQLSyntaxErrorException.class))
										return true;
									return false;
								}
							});
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05181", new IllegalStateException("Erro ao processar relatório formatado do envio de email:\n\n" + t.getMessage()));
						}
						throw e;
					}
				} else if (modelResource.type == 1) {
					// Type 1 means id is a template path. The template is run once against this
					// note's print environment, and its document becomes the body for every
					// recipient of this model.
					String caminhoTXT = (String) modelResource.id;
					
					File file = ArquivoModeloUtils.getFile(caminhoTXT);
					InputStream in = new FileInputStream(file);
					
					TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
					AmbienteImpressaoNotaHelper ambImp = AmbienteImpressaoNotaHelper.build(cabVO.asBigDecimal("NUNOTA"), txtProcessor.getPreparedTextPlain());
					txtProcessor.addAllMacroIterateEventListener(ambImp.getMacroEventLisneters());
					TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(ambImp.getEnvironment());
					conteudoTXT = txtResult.getDocument();
				}

				// Anexos de boletos
				if (anexaBoleto) {
					for (BigDecimal nuAnexoBoleto: ComercialUtils.getAnexosBoletos(dwfEntityFacade, cabVO.asBigDecimal("NUNOTA"))) {
						anexosEmail.add(nuAnexoBoleto);
					}
				}
				
				String assunto = null;
				StringBuffer msg = null;
				EMailProcessor.Message msgProcessada = null;
				
				// Groups with no addresses are skipped. Each address gets its own queue row and
				// its own attachment links.
				for (EmailTop emailToSend : emailsToSend) {
					if (emailToSend.destinatario.isEmpty()) continue;

					for (String dest : emailToSend.destinatario) {

						// An e-mail template only applies to report models. It is processed again
						// for every address, building the environment from the note.
						if (modelResource.type == 0 && StringUtils.getEmptyAsNull(emailToSend.modeloEMail) != null) {
							String caminhoModeloEmail = emailToSend.modeloEMail;
							File fileModEmail = ArquivoModeloUtils.getFile(caminhoModeloEmail);
							InputStream in = new FileInputStream(fileModEmail);
							
							TextPlainProcessor txtProcessorModEmail = TextPlainProcessor.newInstance(in);
							AmbienteImpressaoNotaHelper ambImpNota = AmbienteImpressaoNotaHelper.build(cabVO.asBigDecimal("NUNOTA"), txtProcessorModEmail.getPreparedTextPlain());
							// The text processor is used only to build the note environment.
							// EMailProcessor receives the template path itself.
							EMailProcessor eMailProcessor = new EMailProcessor(ambImpNota.getEnvironment());
							msgProcessada = eMailProcessor.process(emailToSend.modeloEMail);
							
							String subject = msgProcessada.getSubject();
							
							// An empty template subject falls back to the default subject built
							// above.
							if(StringUtils.getEmptyAsNull(subject)!=null){
								assunto = subject;
							}else{
								assunto = assuntoPadrao;
							}
							
							msg = new StringBuffer(msgProcessada.getBody());
							
							// Each inline image is stored as an AnexoMensagem with its CID key, so
							// the body can reference it. Its id joins this model's attachment
							// list.
							if (msgProcessada.getImages() != null) {
								for (Map.Entry<String, EMailProcessor.Attachment> img : msgProcessada.getImages().entrySet()) {
							
									DynamicVO anexoMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
									
									EMailProcessor.Attachment attachment = img.getValue();
									anexoMsgVO.setProperty("NOMEARQUIVO", attachment.getFileName());
									anexoMsgVO.setProperty("ANEXO", attachment.getData());
									anexoMsgVO.setProperty("TIPO", attachment.getMimeType());
									anexoMsgVO.setProperty("CID", img.getKey());

									PersistentLocalEntity anexoImgEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
									anexoMsgVO = (DynamicVO) anexoImgEntity.getValueObject();
									nuAnexo = anexoMsgVO.asBigDecimal("NUANEXO");
									anexosEmail.add(nuAnexo);
								}
							}
							
						}else{
							// Copies the default body so the insert further down does not change
							// mensagemPadrao for the next address.
							msg = new StringBuffer(mensagemPadrao);
							assunto = assuntoPadrao;
						}
						
						hasAnySent = true;

						// The queue row starts as "Pendente" with at most 3 send attempts, keyed
						// to the note number. The SMTP account comes from the company's financial
						// configuration.
						DynamicVO filaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");

						filaVO.setProperty("EMAIL", dest);
						filaVO.setProperty("CODCON", BigDecimal.ZERO);
						filaVO.setProperty("CODMSG", null);
						filaVO.setProperty("STATUS", "Pendente");
						filaVO.setProperty("TIPOENVIO", "E");
						filaVO.setProperty("TIPODOC", "N");
						filaVO.setProperty("NUCHAVE", cabVO.asBigDecimal("NUNOTA"));
						filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
						filaVO.setProperty("CODSMTP", cabVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODSMTP"));
						filaVO.setProperty("ASSUNTO", assunto);

						if (modelResource.type == 0) {
							// The operation type's free text is placed above the body, followed by
							// a blank line.
							if (!StringUtils.isEmpty(emailToSend.texto)) msg.insert(0, emailToSend.texto + "\n\n");

							// Round-tripping through ISO-8859-1 replaces characters outside
							// Latin-1 with '?' before the body is stored as a char array.
							filaVO.setProperty("MENSAGEM", new String(msg.toString().getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
							if ((msgProcessada != null) && (msgProcessada.getMimeType() != null)) {
								filaVO.setProperty("MIMETYPE", msgProcessada.getMimeType());
							}
						} else if (modelResource.type == 1) {
							// Text models use the rendered template as the body, and the
							// .htm/.html check decides the MIME type.
							filaVO.setProperty("MENSAGEM", conteudoTXT.toCharArray());
							
							Matcher m = regexExtensaoHTML.matcher((String) modelResource.id);
							if(m.find()) {
								filaVO.setProperty("MIMETYPE", "text/html");
							}
						}

						if (useReplyTo) {
							filaVO.setProperty("CODUSUREMET", AuthenticationInfo.getCurrent().getUserID());
						}

						// CODFILA exists only after the row is created, which is why attachment
						// links are written after this point.
						PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
						filaVO = (DynamicVO) filaEntity.getValueObject();
						BigDecimal codFila = filaVO.asBigDecimal("CODFILA");

						// Links every attachment id gathered for this model to the new queue row.
						for (Iterator<?> iteAnexosEmail = anexosEmail.iterator(); iteAnexosEmail.hasNext();) {
							BigDecimal anexoEmail = (BigDecimal) iteAnexosEmail.next();

							DynamicVO anexoPorMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
							anexoPorMsgVO.setProperty("CODFILA", codFila);
							anexoPorMsgVO.setProperty("NUANEXO", anexoEmail);

							dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
						}
					}
				}
			}
		} finally {
			// Runs on normal return, early false returns and exceptions alike.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return hasAnySent;
	}

	/**
	 * Reads a "modelo" element into a one-entry map. Type 0 makes id a report number, and any
	 * other type makes it a path string. The type attribute must be present because it is unboxed.
	 */
	public static Map buildEmailsToSendByResource(Element modeloElem) throws Exception {
		String id = XMLUtils.getAttributeAsString(modeloElem, "id");
		BigDecimal tipo = XMLUtils.getAttributeAsBigDecimal(modeloElem, "type");
		ModelResource mr = new ModelResource();
		if (tipo.intValue() == 0) {
			mr.id = BigDecimalUtil.valueOf(id);
			mr.type = 0;
		} else {
			mr.id = String.valueOf(id);
			mr.type = 1;
		}

		Map<ModelResource, Collection<EmailTop>> resources = new HashMap<ModelResource, Collection<EmailTop>>();
		Collection<EmailTop> emailsTOP = new ArrayList<EmailTop>();
		Collection<String> destinatarios = new ArrayList<String>();

		// Recipients are read before the e-mail groups because each EmailTop copies the whole list
		// when it is created. Every group therefore gets the same addresses.
		Element destinatariosElem = modeloElem.getChild("destinatarios");
		if (destinatariosElem != null) {
			XMLUtils.iterateOnChildren("destinatario", destinatariosElem, new XMLUtils.ChildIterator() {
				public void nextChild(Element destinatarioElem) throws Exception {
					destinatarios.add(XMLUtils.getContentAsString(destinatarioElem));
				}
			});
		}

		Element emailsTopElem = modeloElem.getChild("emailsTop");
		if (emailsTopElem != null) {
			XMLUtils.iterateOnChildren("emailTop", emailsTopElem, new XMLUtils.ChildIterator() {
				public void nextChild(Element emailTopElem) throws Exception {
					EmailTop emailTOP = new EmailTop();
					emailTOP.texto = XMLUtils.getContentChildAsString(emailTopElem, "texto");
					emailTOP.nomeModelo = XMLUtils.getContentChildAsString(emailTopElem, "nomeModelo");
					emailTOP.modeloEMail = XMLUtils.getContentChildAsString(emailTopElem, "modeloEMail");
					emailTOP.destinatario.addAll(destinatarios);
					emailsTOP.add(emailTOP);
				}
			});
		}

		Element relatoriosElem = modeloElem.getChild("relatorios");
		if (relatoriosElem != null) {
			XMLUtils.iterateOnChildren("relatorio", relatoriosElem, new XMLUtils.ChildIterator() {
				public void nextChild(Element relatorioElem) throws Exception {
					// Dependent report numbers keep document order, which is the order they are
					// filled and attached.
					mr.addRelatorioDependente(XMLUtils.getContentAsBigDecimal(relatorioElem));
				}
			});
		}

		resources.put(mr, emailsTOP);
		return resources;
	}

	/**
	 * Loads and checks the note, then serializes its resolved configuration. It throws when there
	 * is no model or more than one. A model whose rows all lacked recipients still counts toward
	 * that size.
	 */
	public static Element buildEmailsToElement(BigDecimal nuNota) throws Exception {
		EnvioEmailNotaHelper envioEmail = new EnvioEmailNotaHelper();
		envioEmail.inicializaNota(nuNota);

		Map<ModelResource, Collection<EmailTop>> resources = envioEmail.getEmailsToSendByResource();

		Element modeloElem = new Element("modelo");
		if (resources.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05183", new Exception("Não existe configuração para envio de e-mail. \nVerifique as configurações de envio de e-mail na TOP em: Arquivos->Cadastros->Tipos de Operações - TOP na aba E-Mail."));
		}

		if (resources.size() > 1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05182", new Exception("A rotina não está preparada para múltiplos modelos."));
		}

		if (resources.size() == 1)
			for (Iterator<?> it = resources.entrySet().iterator(); it.hasNext();) {
				Map.Entry<ModelResource, Collection<EmailTop>> entry = (Map.Entry<ModelResource, Collection<EmailTop>>) it.next();

				ModelResource mr = (ModelResource) entry.getKey();
				Collection<EmailTop> emails = (Collection<EmailTop>) entry.getValue();

				// Attributes mirror what buildEmailsToSendByResource reads: the report number or
				// path as id, and 0 or 1 as type.
				modeloElem.setAttribute("nuNota", String.valueOf(nuNota));
				modeloElem.setAttribute("id", String.valueOf(mr.id));
				modeloElem.setAttribute("type", String.valueOf(mr.type));

				if ((mr.relatoriosDependentes != null) && (!mr.relatoriosDependentes.isEmpty())) {
					Element relatoriosElem = new Element("relatorios");

					for (BigDecimal relatorio : mr.relatoriosDependentes) {
						XMLUtils.addContentElement(relatoriosElem, "relatorio", String.valueOf(relatorio));
					}

					modeloElem.addContent(relatoriosElem);
				}

				if ((emails != null) && (!emails.isEmpty())) {

					Element emailsTopElem = null;
					Element destinatariosElem = null;

					for (EmailTop emailTop : emails) {
						// Only the first group's model name, text and template are written. The
						// recipient list below gathers addresses from every group.
						if (emailsTopElem == null) {
							emailsTopElem = new Element("emailsTop");

							Element emailTopElem = new Element("emailTop");
							XMLUtils.addContentElement(emailTopElem, "nomeModelo", emailTop.nomeModelo);
							XMLUtils.addContentElement(emailTopElem, "texto", emailTop.texto);
							XMLUtils.addContentElement(emailTopElem, "modeloEMail", emailTop.modeloEMail);

							emailsTopElem.addContent(emailTopElem);
						}

						if (emailTop.destinatario != null) {
							for (String email : emailTop.destinatario) {
								// Empty addresses are dropped, while duplicates across groups are
								// kept.
								if (StringUtils.getEmptyAsNull(email) == null) continue;

								if (destinatariosElem == null) {
									destinatariosElem = new Element("destinatarios");
								}

								Element destinatarioElem = new Element("destinatario");
								XMLUtils.addContentElement(destinatarioElem, "email", email);

								destinatariosElem.addContent(destinatarioElem);
							}

						}

					}

					if (emailsTopElem != null) {
						modeloElem.addContent(emailsTopElem);
					}

					if (destinatariosElem != null) {
						modeloElem.addContent(destinatariosElem);
					}

				}
			}

		return modeloElem;
	}

	/**
	 * NFD decomposition followed by removing non-ASCII strips accents, and only spaces become
	 * underscores. For example, "Relatório Vendas" becomes "relatorio_vendas.pdf".
	 */
	private String formatReportName(String nameReport) {
		String name = "";

		name = Normalizer.normalize(nameReport, Normalizer.Form.NFD);		
		name = name.replaceAll("[^\\p{ASCII}]", "");
		name = name.replace(" ", "_").toLowerCase() + ".pdf";

		return name;
	}

	/**
	 * Stores the bytes as a PDF AnexoMensagem and returns the NUANEXO generated on creation.
	 */
	private BigDecimal salvarPDFAnexo(byte[] pdf, String nomeAnexo) throws Exception {
		String mimeType = "application/pdf";
		DynamicVO anexoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
		anexoVO.setProperty("NOMEARQUIVO", String.valueOf(nomeAnexo));
		anexoVO.setProperty("TIPO", mimeType);
		anexoVO.setProperty("ANEXO", pdf);

		PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);
		anexoVO = (DynamicVO) anexoEntity.getValueObject();
		BigDecimal nuAnexo = anexoVO.asBigDecimal("NUANEXO");

		return nuAnexo;
	}

	/**
	 * Default lookup that falls back to the partner's own e-mail and ignores the note's contact.
	 */
	private Collection<String> getEmailContatosRecebeNota(DynamicVO parceiroVO, ModelResource resource) throws Exception {
		return getEmailContatosRecebeNota(parceiroVO, resource, true, false);
	}

	/**
	 * Resolves addresses in three stages, each tried only if the previous one found none. First
	 * comes the note's active contact, when the parameter and flag allow it. Next come the
	 * partner's own addresses. Last come the partner's active contacts flagged RECEBENOTAEMAIL.
	 */
	private Collection<String> getEmailContatosRecebeNota(DynamicVO parceiroVO, ModelResource resource, boolean useEmailParcAsDefault, boolean canUseContatoNota) throws Exception {
		Collection<String> result = new ArrayList<String>();

		boolean enviaEmailContatoNota = ((Boolean) MGECoreParameter.getParameter("com.envia.email.contato.pedido.nota")).booleanValue();

		if (enviaEmailContatoNota && (canUseContatoNota)) {
			DynamicVO contatoNotaVO = cabVO.asDymamicVO("Contato");
			if ((contatoNotaVO != null) && (StringUtils.getEmptyAsNull(contatoNotaVO.asString("EMAIL")) != null) && "S".equals(contatoNotaVO.asString("ATIVO"))) {
				result.add(contatoNotaVO.asString("EMAIL"));
			}
		}

		if ((result.isEmpty()) && (useEmailParcAsDefault)) {
			String emailParceiro = null;
			boolean temEmailNFSe = false;
			String emailParceiroNFSe = null;

			// For NFSe notes, EMAILNFSE wins over EMAILNFE. Commas become ';' before splitting,
			// all but the last piece are added now, and the last is added below. For example,
			// "a@x;b@x,c@x" yields a@x, b@x, then c@x.
			if (cabVO != null && ComercialUtils.ehNFSE(cabVO)) {
				emailParceiro = parceiroVO.asString("EMAILNFE");
				emailParceiroNFSe = parceiroVO.asString("EMAILNFSE");

				if(StringUtils.isNotEmpty(emailParceiroNFSe)) {
					temEmailNFSe = true;
					emailParceiroNFSe = emailParceiroNFSe.replace(",", ";");
					String emails[] = emailParceiroNFSe.split(";");
					emailParceiroNFSe = emails[emails.length - 1];
					for(int i = 0; i < emails.length - 1; i++) {
						result.add(emails[i]);
					}	
				} else if(StringUtils.isNotEmpty(emailParceiro)) {
					emailParceiro = emailParceiro.replace(",", ";");
					String emails[] = emailParceiro.split(";");
					emailParceiro = emails[emails.length - 1];
					for(int i = 0; i < emails.length - 1; i++) {
						result.add(emails[i]);
					}
				}
			}

			// Outside NFSe, or when the NFSe fields are empty, the plain EMAIL field is used
			// without splitting.
			if (StringUtils.isEmpty(emailParceiro))
				emailParceiro = parceiroVO.asString("EMAIL");

			if (StringUtils.isNotEmpty(emailParceiroNFSe) && temEmailNFSe) {
				result.add(emailParceiroNFSe);
			} else if (StringUtils.isNotEmpty(emailParceiro)) {
				result.add(emailParceiro);
			}

		}

		HashMap<ModelResource, ArrayList<BigDecimal>> parceirosEmailEnviadoParaContatos = (HashMap<ModelResource, ArrayList<BigDecimal>>) JapeSession.getProperty("parceiros.email.enviado.para.contatos");
		// True when the session map is absent, has no list for this model, or its list lacks this
		// partner.
		boolean canLoadContatos = (parceirosEmailEnviadoParaContatos == null) || ((parceirosEmailEnviadoParaContatos != null) && (parceirosEmailEnviadoParaContatos.get(resource) == null)) || ((parceirosEmailEnviadoParaContatos != null) && (parceirosEmailEnviadoParaContatos.get(resource) != null) && (!parceirosEmailEnviadoParaContatos.get(resource).contains(parceiroVO.asBigDecimal("CODPARC"))));

		// Contacts are loaded at most once per partner and model during one resolution pass. The
		// partner is recorded even if no contact qualifies, and getEmailsToSendByResource clears
		// the record at its end.
		if ((result.isEmpty()) && (canLoadContatos)) {
			Collection contatos = parceiroVO.asCollection("Contato");
			for (Iterator iteCtt = contatos.iterator(); iteCtt.hasNext();) {
				DynamicVO contatoVO = (DynamicVO) iteCtt.next();
				if ((StringUtils.getEmptyAsNull(contatoVO.asString("EMAIL")) != null) && ("S".equals(contatoVO.asString("ATIVO"))) && ("S".equals(contatoVO.asString("RECEBENOTAEMAIL")))) {
					result.add(contatoVO.asString("EMAIL"));
				}

			}

			if (parceirosEmailEnviadoParaContatos == null) {
				parceirosEmailEnviadoParaContatos = new HashMap<ModelResource, ArrayList<BigDecimal>>();
			}

			ArrayList<BigDecimal> parceiros = (ArrayList<BigDecimal>) parceirosEmailEnviadoParaContatos.get(resource);
			if (parceiros == null) {
				parceiros = new ArrayList<BigDecimal>();
			}

			parceiros.add(parceiroVO.asBigDecimal("CODPARC"));
			parceirosEmailEnviadoParaContatos.put(resource, parceiros);

			JapeSession.putProperty("parceiros.email.enviado.para.contatos", parceirosEmailEnviadoParaContatos);
		}

		return result;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public Collection<String> getMensagens() {
		return this.mensagens;
	}

	/**
	 * The header is reloaded only when none is cached or its NUNOTA differs, compared as ints. The
	 * approval check runs every call, including on a cached header.
	 */
	public void inicializaNota(BigDecimal nuNota) throws Exception {
		if ((cabVO == null) || (cabVO.asInt("NUNOTA") != nuNota.intValue())) {
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			topVO = cabVO.asDymamicVO("TipoOperacao");
		}

		if (((ComercialUtils.ehNFE(cabVO)) && (!"A".equals(cabVO.asString("STATUSNFE")))) || ((ComercialUtils.ehNFSE(cabVO)) && (!"A".equals(cabVO.asString("STATUSNFSE"))))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05184", new Exception("A nota ainda não foi aprovada."));
		}
	}

	/**
	 * Walks the operation type's EmailTOP rows and skips inactive rows or rows without a model.
	 * Rows whose model resolves to an equal ModelResource share one recipient-group list. A model
	 * with an empty path adds a message and is skipped.
	 */
	private Map<ModelResource, Collection<EmailTop>> getEmailsToSendByResource() throws Exception {
		BigDecimal nuRfeJRXML;
		Map<ModelResource, Collection<EmailTop>> emailsToSendByResource = new HashMap<ModelResource, Collection<EmailTop>>();

		Collection emailsTopList = this.topVO.asCollection("EmailTOP");
		for (Iterator ite = emailsTopList.iterator(); ite.hasNext();) {
			DynamicVO emailTopVO = (DynamicVO) ite.next();
			BigDecimal codModelo = emailTopVO.asBigDecimal("MODELO");

			if ((codModelo == null) || (!"S".equals(emailTopVO.asString("ATIVO")))) continue;
			DynamicVO modNotaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", new Object[] { codModelo });

			ModelResource resource = null;
			nuRfeJRXML = modNotaVO.asBigDecimal("NURFE");
			// A model with NURFE is a report model. Otherwise its CAMINHO path makes a text model.
			if (nuRfeJRXML != null) {
				resource = new ModelResource();
				resource.id = nuRfeJRXML;
				resource.type = 0;

				DynamicVO relatorioVO = modNotaVO.asDymamicVO("Relatorio");
				// Follows NURFEDEPENDENTE links until one is 0 or points back to the main report
				// or one already added, so cycles end. For example, main 10 linking to 11, then
				// 12, then 10 yields dependents [11, 12].
				if (relatorioVO != null)
					while (relatorioVO.asInt("NURFEDEPENDENTE") > 0) {
						relatorioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[] { relatorioVO.asInt("NURFEDEPENDENTE") });
						if ((nuRfeJRXML.equals(relatorioVO.asBigDecimal("NURFE"))) || (resource.relatorioDependenteIsAdded(relatorioVO.asBigDecimal("NURFE")))) break;

						resource.addRelatorioDependente(relatorioVO.asBigDecimal("NURFE"));
					}
			} else {
				try {

					String caminhoTXT = StringUtils.getEmptyAsNull(modNotaVO.asString("CAMINHO"));
					if (caminhoTXT == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05185", new Exception("Modelo de impressão com caminho vazio"));
					}

					resource = new ModelResource();
					resource.id = caminhoTXT;
					resource.type = 1;

				} catch (Exception e) {
					// The exception is caught right here, so a bad model only drops its own row,
					// and the loop continues.
					this.mensagens.add("Alguns e-mails não foram enviados com o modelo de e-mail \"" + codModelo + "\". " + e.getMessage() + " Verifique os modelos dos e-mails na TOP \"" + topVO.asBigDecimal("CODTIPOPER") + " em:\n\n Arquivos->Cadastros->Tipos de Operações - TOP na aba E-Mail.");
					continue;
				}

			}

			Collection<EmailTop> emailsToSend = (Collection<EmailTop>) emailsToSendByResource.get(resource);
			if (emailsToSend == null) {
				emailsToSend = new ArrayList<EmailTop>();
				// The list is registered before recipients are known, so a model can stay in the
				// map with an empty list. enviarEmails skips such models.
				emailsToSendByResource.put(resource, emailsToSend);
			}

			String tipoEmail = emailTopVO.asString("TIPO");
			EmailTop emailToSend = new EmailTop();
			emailToSend.texto = emailTopVO.asString("TEXTO");
			emailToSend.nomeModelo = modNotaVO.asString("NOME");
			emailToSend.modeloEMail = emailTopVO.asString("ARQMODEMAIL");

			// TIPO picks the recipient source. F is a fixed address, N the employee, M the
			// head-office partner when one differs, C/E/D/T the
			// consignee/sender/destination/carrier partner, P the partner, U the current user, V
			// the seller, R the cost center's user, and O only the note's contact. Any other code
			// yields no address.
			if ("F".equals(tipoEmail)) {
				emailToSend.destinatario.add(emailTopVO.asString("EMAIL"));
			} else if ("N".equals(tipoEmail)) {
				DynamicVO funcionarioVO = cabVO.asDymamicVO("Funcionario");
				if (funcionarioVO != null) {
					emailToSend.destinatario.add(funcionarioVO.asString("EMAIL"));
				}
			} else if ("M".equals(tipoEmail)) {
				DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
				if (parceiroVO != null) {
					// Head-office lookup applies only when CODPARCMATRIZ is set and differs from
					// the partner itself. Otherwise the partner's own addresses are used.
					if ((parceiroVO.asInt("CODPARCMATRIZ") != 0) && (parceiroVO.asInt("CODPARCMATRIZ") != parceiroVO.asInt("CODPARC"))) {
						DynamicVO parceiroMatrizVO = parceiroVO.asDymamicVO("ParceiroMatriz");
						if (parceiroMatrizVO != null) {
							emailToSend.destinatario = getEmailContatosRecebeNota(parceiroMatrizVO, resource);
						}
					} else {
						emailToSend.destinatario = getEmailContatosRecebeNota(parceiroVO, resource);
					}
				}
			} else if ("C".equals(tipoEmail)) {
				int codParcConsig = cabVO.asInt("CODPARCCONSIGNATARIO");
				if (codParcConsig > 0) {
					DynamicVO parceiroConsigVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", BigDecimalUtil.valueOf(codParcConsig));
					emailToSend.destinatario = getEmailContatosRecebeNota(parceiroConsigVO, resource);
				}
			} else if ("E".equals(tipoEmail)) {
				int codParcRemetente = cabVO.asInt("CODPARCREMETENTE");
				if (codParcRemetente > 0) {
					DynamicVO parceiroRemetenteVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", BigDecimalUtil.valueOf(codParcRemetente));
					emailToSend.destinatario = getEmailContatosRecebeNota(parceiroRemetenteVO, resource);
				}
			} else if ("D".equals(tipoEmail)) {
				int codParcDest = cabVO.asInt("CODPARCDEST");
				if (codParcDest > 0) {
					DynamicVO parceiroDestVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", BigDecimalUtil.valueOf(codParcDest));
					emailToSend.destinatario = getEmailContatosRecebeNota(parceiroDestVO, resource);
				}
			} else if ("T".equals(tipoEmail)) {
				int codParcTransp = cabVO.asInt("CODPARCTRANSP");
				if (codParcTransp > 0) {
					DynamicVO parceiroTranspVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", BigDecimalUtil.valueOf(codParcTransp));
					emailToSend.destinatario = getEmailContatosRecebeNota(parceiroTranspVO, resource);
				}
			} else if ("P".equals(tipoEmail)) {
				DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
				if (parceiroVO != null) {
					emailToSend.destinatario = getEmailContatosRecebeNota(parceiroVO, resource);
				}
			} else if ("U".equals(tipoEmail)) {
				DynamicVO usuarioVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", AuthenticationInfo.getCurrent().getUserID());
				emailToSend.destinatario.add(usuarioVO.asString("EMAIL"));
			} else if ("V".equals(tipoEmail)) {
				DynamicVO vendedorVO = cabVO.asDymamicVO("Vendedor");
				if (vendedorVO != null) {
					emailToSend.destinatario.add(vendedorVO.asString("EMAIL"));
				}
			} else if ("R".equals(tipoEmail)) {
				DynamicVO centroResultadoVO = cabVO.asDymamicVO("CentroResultado");
				if (centroResultadoVO != null) {
					DynamicVO usuarioRespVO = centroResultadoVO.asDymamicVO("Usuario");
					if (usuarioRespVO != null) {
						emailToSend.destinatario.add(usuarioRespVO.asString("EMAIL"));
					}
				}
			}
			else if ("O".equals(tipoEmail)) {
				DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
				if (parceiroVO != null) {
					emailToSend.destinatario = getEmailContatosRecebeNota(parceiroVO, resource, false, true);
				}
			}

			// Rows that produced no address are not queued.
			if (!emailToSend.destinatario.isEmpty()) {
				emailsToSend.add(emailToSend);
			}

		}

		// Clears the per-pass contact record so the next resolution loads contacts again.
		JapeSession.putProperty("parceiros.email.enviado.para.contatos", null);
		return emailsToSendByResource;
	}

	/**
	 * One recipient group. texto is prepended to report bodies, and modeloEMail is an optional
	 * e-mail template path. clone copies the fields but shares the same destinatario collection
	 * instance.
	 */
	public static class EmailTop {
		Collection<String> destinatario = new ArrayList<String>();
		String nomeModelo;
		String texto;
		String modeloEMail;

		public EmailTop clone() {
			EmailTop clone = new EmailTop();
			clone.nomeModelo = this.nomeModelo;
			clone.destinatario = this.destinatario;
			clone.texto = this.texto;
			clone.modeloEMail = this.modeloEMail;
			return clone;
		}
	}

	/**
	 * Holds the subject wording and the lower-case attachment word for one TIPMOV code.
	 */
	private static class TipoMovimento {
		private String codigo;
		private String descricao;
		private String descricaoAnexo;

		public TipoMovimento(String codigo, String descricao, String descricaoAnexo) {
			super();
			this.codigo = codigo;
			this.descricao = descricao;
			this.descricaoAnexo = descricaoAnexo;
		}
	}

	/**
	 * One print model: a report number (type 0) or a template path (type 1). equals and hashCode
	 * use only id, so type and dependents are ignored when grouping. The first instance kept as a
	 * map key retains its dependents. A BigDecimal id never equals a String id, and BigDecimal
	 * equality is scale-sensitive.
	 */
	public static class ModelResource {
		/**
		 * Named values for type. The code compares type with the literals 0 and 1.
		 */
		static final int JRXML = 0;
		static final int TXT = 1;
		Object id;
		int type;

		private Collection<BigDecimal> relatoriosDependentes = new ArrayList<BigDecimal>();

		ModelResource() {
		}

		public void addRelatorioDependente(BigDecimal nuRelDependente) {
			this.relatoriosDependentes.add(nuRelDependente);
		}

		/**
		 * Used by the dependent-chain walk to stop at a report already listed.
		 */
		public boolean relatorioDependenteIsAdded(BigDecimal nuRfe) {
			return this.relatoriosDependentes.contains(nuRfe);
		}

		public Collection<BigDecimal> getRelatoriosDependentes() {
			return this.relatoriosDependentes;
		}

		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			ModelResource other = (ModelResource) obj;
			if (this.id == null) {
				if (other.id != null) return false;
			}else if (!this.id.equals(other.id)) {
				return false;
			}
			return true;
		}

		public int hashCode() {
			int prime = 31;
			int result = 1;
			result = 31 * result + (this.id == null ? 0 : this.id.hashCode());
			return result;
		}
	}
	
	/**
	 * Must be called before enviarEmails to take effect, and it applies to every model.
	 */
	public void setAnexaBoleto(boolean anexaBoleto) {
		this.anexaBoleto = anexaBoleto;
	}

}
