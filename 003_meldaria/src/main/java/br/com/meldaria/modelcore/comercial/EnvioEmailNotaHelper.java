/*
 * Queues e-mails carrying a commercial note or order to the recipients configured on its operation
 * type. An instance first loads the note header and operation type through inicializaNota.
 * enviarEmails then builds a subject and default body and renders each configured model: a Jasper
 * report is saved as a PDF attachment, and a plain-text template's output becomes the body. It
 * creates one MSDFilaMensagem row per address, with status Pendente, plus AnexoPorMensagem links
 * to every collected attachment. Recipients come from getEmailsToSendByResource, which resolves
 * the active EmailTOP rows against the note, or from a caller map such as one rebuilt by
 * buildEmailsToSendByResource from the element written by buildEmailsToElement.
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

/**
 * Holds per-note state: enviarEmails and getEmailsToSendByResource both dereference cabVO and
 * topVO, so inicializaNota must run before either of them.
 */
public class EnvioEmailNotaHelper {

	/**
	 * One recipient group for a model. It holds the addresses, the model name, an optional text
	 * placed before a report e-mail body, and an optional e-mail template path that is used only
	 * for report models.
	 */
	public static class EmailTop {
		Collection<String> destinatario = new ArrayList<String>();
		String nomeModelo;
		String texto;
		// Caminho do arquivo de modelo de e-mail.
		String modeloEMail;

		/*
		 * Método utilizado para não instanciar arrays novos sem necessidade
		 */
		@Override
		public EmailTop clone() {
			// The copy shares the same destinatario collection object, so an address added through
			// either instance is visible in both.
			EmailTop clone = new EmailTop();
			clone.nomeModelo = this.nomeModelo;
			clone.destinatario = this.destinatario;
			clone.texto = this.texto;
			clone.modeloEMail = this.modeloEMail;
			return clone;
		}

	}

	private static Pattern regexArquivoTXT = Pattern.compile("[\\w\\s]+\\.\\w+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	/**
	 * Matched with find against the text model path, so an '.html' or '.htm' anywhere in it, in
	 * any case, marks the queued body as text/html.
	 */
	private static Pattern regexExtensaoHTML = Pattern.compile("\\.(HTML|HTM)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	/**
	 * Messages for the caller about notes or models that were skipped; enviarEmails and
	 * getEmailsToSendByResource add to it, this class never clears it, and getMensagens returns
	 * the list itself.
	 */
	private Collection<String> mensagens;
	/**
	 * Note header loaded by inicializaNota; topVO is its TipoOperacao relation, read for the
	 * subject wording and the EmailTOP rows.
	 */
	private DynamicVO cabVO;
	private DynamicVO topVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Maps the TIPMOV code to a subject prefix and to the lower-case noun used in the attachment
	 * name and default body; it is consulted only when usa.tipomov.anexo.email is on, and an
	 * unmapped code falls back to generic note wording.
	 */
	private static Map<String, TipoMovimento> tipsMov = new LinkedHashMap<String, TipoMovimento>();

	static {
		tipsMov.put("P", new TipoMovimento("P", "Pedido de venda", "pedido de venda"));
		tipsMov.put("O", new TipoMovimento("O", "Pedido de compra", "pedido de compra"));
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
		tipsMov.put("B", new TipoMovimento("B", "Movimento bancário", "movimento bancário"));
	}

	public EnvioEmailNotaHelper() throws Exception {
		mensagens = new ArrayList<String>();
	}

	/**
	 * Uses the recipients resolved from the loaded note's operation type; inicializaNota must have
	 * run first.
	 */
	public boolean enviarEmails() throws Exception {
		return enviarEmails(null);
	}

	/*
	 * O parâmetro Relatórios Dependentes(relatoriosDependentes) serve
	 * para informar quais relatórios, além do principal, serão incluídos como
	 * anexo no email específico. O(s) relatórios poderão ser informados à parte
	 * ao serem configurados no xml.
	 */
	public boolean enviarEmails(Map<ModelResource, Collection<EmailTop>> emailsToSendByResource) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		boolean hasAnySent = false;

		try {
			// The session is opened because the report fills below run on this wrapper's
			// connection; the finally block closes it on every exit, including the early returns.
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			String pastaModelos = ArquivoModeloUtils.getDiretorioModelos();

			// A null or empty map means the caller supplied no recipients, so the EmailTOP
			// configuration of the loaded operation type is used instead.
			if (emailsToSendByResource == null || emailsToSendByResource.isEmpty()) {
				emailsToSendByResource = getEmailsToSendByResource();
			}

			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			String strDataAgora = dtFormat.format(new Timestamp(System.currentTimeMillis()));
			String strNroNota = "";
			// A service invoice number takes precedence: with NUMNFSE 45 the shown number is '45
			// (NFSe)', otherwise NUMNOTA is printed as is.
			String numNfse = StringUtils.getEmptyAsNull(cabVO.asString("NUMNFSE"));

			if (numNfse == null) {
				strNroNota = cabVO.asBigDecimal("NUMNOTA").toString();
			} else {
				strNroNota = numNfse + " (NFSe)";
			}

			String nuNota = cabVO.asBigDecimal("NUNOTA").toString();

			// With this parameter on, a note whose STATUSNOTA is not 'L' queues nothing: a message
			// is recorded and false is returned before any model is rendered.
			if ((Boolean) MGECoreParameter.getParameter("mge.com.proibe.email.pedido.nao.confirmado") && !"L".equals(cabVO.asString("STATUSNOTA"))) {
				mensagens.add("Nota/pedido " + nuNota + " não está confirmada e o parâmetro que proíbe enviar email para pedidos não confirmados está ligado.");

				return false;
			}

			Boolean utilizaTipMovEmail = MGECoreParameter.getParameterAsBoolean("usa.tipomov.anexo.email");
			String assuntoPadrao = null;
			String descrAnexoTipMov = "nota";

			// With the description-as-subject parameter off, the subject reads '<prefix>
			// emitido(a) por <company RAZAOSOCIAL> de número <number>'; for example TIPMOV 'V'
			// with the movement-type option on gives 'Venda emitido(a) por <razão social> de
			// número 123'.
			if (!(Boolean) MGECoreParameter.getParameter("mge.usa.descr.top.assunto.email.nota")) {
				StringBuilder assuntoStb = new StringBuilder();

				// The prefix comes from the built-in TIPMOV table when usa.tipomov.anexo.email is
				// on, otherwise from the operation's DESCREMAIL; the matching lower-case noun
				// replaces 'nota' in the attachment name and default body.
				if (utilizaTipMovEmail) {
					String tipMov = topVO.asString("TIPMOV");
					TipoMovimento tipoMovimento = tipsMov.get(tipMov);

					if (tipoMovimento != null) {
						assuntoStb.append(tipoMovimento.descricao).append(" emitido(a) por ");
						descrAnexoTipMov = tipoMovimento.descricaoAnexo;
					} else {
						assuntoStb.append("Nota emitida por ");
					}
				} else {
					if (StringUtils.isNotEmpty(topVO.asString("DESCREMAIL"))) {
						assuntoStb.append(topVO.asString("DESCREMAIL")).append(" emitido(a) por ");
						descrAnexoTipMov = topVO.asString("DESCREMAIL").toLowerCase();
					} else {
						assuntoStb.append("Nota emitida por ");
					}
				}

				assuntoStb.append(cabVO.asString("Empresa.RAZAOSOCIAL"));
				assuntoStb.append(" de número ");
				assuntoStb.append(strNroNota);
				assuntoPadrao = assuntoStb.toString();
			} else {
				// Otherwise the operation's DESCROPER is the whole subject, and the attachment
				// noun stays 'nota'.
				assuntoPadrao = topVO.asString("DESCROPER");
			}

			// Default body for report models without an e-mail template; DecimalFormat takes its
			// separators from the JVM default locale, so 1234.5 prints as 1,234.50 under an
			// English locale.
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

			// The same parameter map is passed to the main report fill and to every dependent
			// report fill for this note.
			Map<String, Object> parameters = new HashMap<String, Object>();

			parameters.put("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			parameters.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
			parameters.put("PDATSIS", new Date(TimeUtils.getToday()));
			parameters.put("PDHSIS", new Date());
			parameters.put("PDIR_MODELO", pastaModelos);
			// parâmetros para NFC-e (modelo 65)
			if (ComercialUtils.ehNFE(cabVO) && topVO.asInt("CODMODDOC") == 65) {
				parameters.put("QRCODE", ImpressaoNotaHelpper.getImagemQRCodeDanfeNFCe(cabVO.asBigDecimal("NUNOTA")));
				parameters.put("URLCONSNFCE", ImpressaoNotaHelpper.getUrlConsultaNFCe(cabVO));
				parameters.put("ARQUIVO_LOGO", ComercialNFEUtils.getPathLogotipoDanfe(cabVO));
				parameters.put("NATTITNAONOT", StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("fin.natureza.titulos.nao.apresentados.nota")));
			}
			// When on, each queued row records the logged user in CODUSUREMET.
			boolean useReplyTo = (Boolean) MGECoreParameter.getParameter("mge.responder.email.usuario.logado");

			// Each model resource is rendered once, and its attachments are reused for all its
			// recipients; a resource whose group list is empty is skipped without rendering.
			for (Map.Entry<ModelResource, Collection<EmailTop>> entry : emailsToSendByResource.entrySet()) {
				ModelResource modelResource = entry.getKey();
				Collection<EmailTop> emailsToSend = entry.getValue();
				if (emailsToSend.isEmpty()) {
					continue;
				}
				byte[] pdf;
				BigDecimal nuAnexo = null;
				String conteudoTXT = null;

				// Anexos que serão vinculados a cada mensagem da fila
				Collection<BigDecimal> anexosEmail = new ArrayList<>();

				// Report model: the id is the report number, and the PDF is named
				// '<noun>_<number>.pdf', for example 'venda_123.pdf', before being stored as an
				// AnexoMensagem row.
				if (modelResource.type == ModelResource.JRXML) {
					try {
						Report report = ReportManager.getInstance().getReport((BigDecimal) modelResource.id, dwfEntityFacade);
						report.setUseVirtualization(false);

						ImpressaoUtils.validarParametroImpressaoNota(report);

						// The fill runs on the connection of the session opened above.
						pdf = report.fill(parameters, jdbcWrapper.getConnection());

						String nomeArq = descrAnexoTipMov + "_" + strNroNota + ".pdf";

						anexosEmail.add(salvarPDFAnexo(pdf, nomeArq));

						// adiciona os relatórios dependentes
						Collection<BigDecimal> relatoriosDependentes = modelResource.getRelatoriosDependentes();
						// Dependent reports use the same parameters; one whose data source is
						// empty is left out silently, while any other failure propagates to the
						// outer handler.
						if (!relatoriosDependentes.isEmpty()) {
							for (BigDecimal nuRelatorioDependente : relatoriosDependentes) {
								Report reportDependente = ReportManager.getInstance().getReport(nuRelatorioDependente, dwfEntityFacade);
								try {
									byte[] pdfDependente = reportDependente.fill(parameters, jdbcWrapper.getConnection());
									if (pdfDependente != null) {
										// The attachment name comes from the report design name,
										// normalized by formatReportName.
										String nomeDependente = formatReportName(reportDependente.getRootNode().getDesign().getName());
										anexosEmail.add(salvarPDFAnexo(pdfDependente, nomeDependente));
									}
								} catch (Exception e) {
									if (!ExceptionIterator.isCausedBy(e, EmptyDataSourceException.class)) {
										throw e;
									}
								}
							}
						}

					} catch (Exception e) {
						// An empty data source in the main report records the message and returns
						// false at once; resources not yet processed are not rendered, and rows
						// already queued for earlier resources are not undone here.
						if (ExceptionIterator.isCausedBy(e, EmptyDataSourceException.class)) {
							mensagens.add(e.getMessage());

							return false;
						} else if (ExceptionIterator.isCausedBy(e, JRException.class)) {
							Throwable t = ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
								public boolean onNextCause(Throwable cause) {
									if (ExceptionIterator.isCausedBy(cause, SQLSyntaxErrorException.class)) {
										return true;
									}

									return false;
								}
							});

							throw new IllegalStateException("Erro ao processar relatório formatado do envio de email:\n\n" + t.getMessage());
						}

						throw e;
					}
				} else if (modelResource.type == ModelResource.TXT) {
					String caminhoTXT = (String) modelResource.id;
					File file = ArquivoModeloUtils.getFile(caminhoTXT);
					InputStream in = new FileInputStream(file);
					TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
					AmbienteImpressaoNotaHelper ambImp = AmbienteImpressaoNotaHelper.build(cabVO.asBigDecimal("NUNOTA"), txtProcessor.getPreparedTextPlain());
					txtProcessor.addAllMacroIterateEventListener(ambImp.getMacroEventLisneters());
					TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(ambImp.getEnvironment());
					conteudoTXT = txtResult.getDocument();
				}

				String assunto = null;
				StringBuffer msg = null;
				EMailProcessor.Message msgProcessada = null;

				for (EmailTop emailToSend : emailsToSend) {
					// getEmailsToSendByResource already drops groups without addresses, but a
					// caller-supplied map may still contain them.
					if (emailToSend.destinatario.isEmpty()) {
						continue;
					}

					for (String dest : emailToSend.destinatario) {
						// A report model whose group has an e-mail template takes its subject and
						// body from that template, processed again for each address; text models
						// and report models without a template use the default subject and body.
						if (modelResource.type == ModelResource.JRXML && StringUtils.getEmptyAsNull(emailToSend.modeloEMail) != null) {
							String caminhoModeloEmail = emailToSend.modeloEMail;
							File fileModEmail = ArquivoModeloUtils.getFile(caminhoModeloEmail);
							InputStream in = new FileInputStream(fileModEmail);
							TextPlainProcessor txtProcessorModEmail = TextPlainProcessor.newInstance(in);
							AmbienteImpressaoNotaHelper ambImpNota = AmbienteImpressaoNotaHelper.build(cabVO.asBigDecimal("NUNOTA"), txtProcessorModEmail.getPreparedTextPlain());
							EMailProcessor eMailProcessor = new EMailProcessor(ambImpNota.getEnvironment());
							msgProcessada = eMailProcessor.process(emailToSend.modeloEMail);
							String subject = msgProcessada.getSubject();

							// An empty template subject falls back to the default subject.
							if (StringUtils.getEmptyAsNull(subject) != null) {
								assunto = subject;
							} else {
								assunto = assuntoPadrao;
							}

							msg = new StringBuffer(msgProcessada.getBody());

							// Each inline image of the template is stored as an AnexoMensagem row
							// with its content id in CID and added to the resource's attachment
							// list, so it is linked to this queue row and to every later row of
							// the same resource.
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
						} else {
							// A fresh copy of the default body is needed because the report branch
							// below may insert the group text at its start.
							msg = new StringBuffer(mensagemPadrao);
							assunto = assuntoPadrao;
						}

						// Set just before a row is created, so the return value tells whether at
						// least one address was queued.
						hasAnySent = true;

						// One row per address: status Pendente, send type E, document type N with
						// the note number as key, at most 3 send attempts, and the SMTP server
						// configured for the note company's financial settings.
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

						if (modelResource.type == ModelResource.JRXML) {
							// The group text goes first, separated by a blank line: text 'Bom dia'
							// before body 'Segue...' gives 'Bom dia\n\nSegue...'.
							if (!StringUtils.isEmpty(emailToSend.texto)) {
								msg.insert(0, emailToSend.texto + "\n\n");
							}
							// A mensagem é gravada como ISO-8859-1
							filaVO.setProperty("MENSAGEM", new String(msg.toString().getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
							// MIMETYPE is copied only when a processed template declares one;
							// otherwise it keeps the entity default.
							if (msgProcessada != null && msgProcessada.getMimeType() != null) {
								filaVO.setProperty("MIMETYPE", msgProcessada.getMimeType());
							}
						} else if (modelResource.type == ModelResource.TXT) {
							// Text models queue the template output rendered once above.
							filaVO.setProperty("MENSAGEM", conteudoTXT.toCharArray());
							Matcher m = regexExtensaoHTML.matcher((String) modelResource.id);
							// Modelo com extensão HTML é enviado como text/html
							if (m.find()) {
								filaVO.setProperty("MIMETYPE", "text/html");
							}
						}

						if (useReplyTo) {
							filaVO.setProperty("CODUSUREMET", AuthenticationInfo.getCurrent().getUserID());
						}

						// Creating the entity assigns CODFILA, which is read back from the value
						// object so attachments can be linked to this row.
						PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);

						filaVO = (DynamicVO) filaEntity.getValueObject();

						BigDecimal codFila = filaVO.asBigDecimal("CODFILA");

						// The note's boleto attachments are added only after setAnexaBoleto(true);
						// the contains check keeps a boleto already added for an earlier address
						// from being linked twice.
						if (anexaBoleto) {
							// Inclui os anexos de boleto da nota entre os anexos da mensagem
							for (BigDecimal nuAnexoBoleto : ComercialUtils.getAnexosBoletos(dwfEntityFacade, cabVO.asBigDecimal("NUNOTA"))) {
								if (!anexosEmail.contains(nuAnexoBoleto)) {
									anexosEmail.add(nuAnexoBoleto);
								}
							}
						}
						// Vincula cada anexo à mensagem da fila
						for (Iterator<?> iteAnexosEmail = anexosEmail.iterator(); iteAnexosEmail.hasNext();) {
							// The list holds everything collected so far for this resource: the
							// report PDF, dependent PDFs, template images and boletos.
							BigDecimal anexoEmail = (BigDecimal) iteAnexosEmail.next();
							DynamicVO anexoPorMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");

							anexoPorMsgVO.setProperty("CODFILA", codFila);
							anexoPorMsgVO.setProperty("NUANEXO", anexoEmail);

							dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
						}
					}
				}
			}

			return hasAnySent;
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/***
	 * @param modeloElem
	 *            Elemento &lt;modelo&gt; passado pelo xml
	 *            As informções deste elemento serão utilizadas:<br/>
	 *            <code>
	 * 	<b>
	 *            &lt;modelo id="" type=""&gt;</b><br/>
	 * 		&lt;relatorios&gt;<br/>
	 * 			&lt;relatorio&gt;</b><i>CodRelatório</i></b>&lt;/relatorio&gt;<br/>
	 * 			<b>...</b><br/>
	 * 		&lt;/relatorios&gt;<br/>
	 * 		&lt;destinatarios&gt;<br/>
	 * 			&lt;destinatario&gt;<i>email@email</i>&lt/destinatario&gt;<br/>
	 * 			<b>...</b><br/>
	 * 		&lt;/destinatarios&gt;<br/>
	 * 		&lt;emailsTop&gt;<br/>
	 * 			&lt;emailTop&gt;<br/>
	 * 				&lt;nomeModelo&gt;<i>NomeModelo(1)</i>&lt;/nomeModelo&gt;<br/>
	 * 				&lt;texto&gt;<i>Texto de exemplo</i>&lt;/texto&gt;<br/>
	 * 				&lt;modeloEMail&gt;<i>CaminhoModeloEmail</i>&lt;/modeloEMail&gt;<br/>
	 * 			&lt;/emailTop&gt;<br/>
	 * 			<b>...</b><br/>
	 * 		&lt;/emailsTop&gt;<br/>
	 * 	<b>&lt;/modelo&gt;</b><br/>
	 * </code>
	 * @return Mapa com o recurso do modelo, em qual poderá ser adicionados relatórios dependentes.
	 * @throws Exception
	 */
	public static Map buildEmailsToSendByResource(Element modeloElem) throws Exception {
		// Type 0 builds a report resource with a numeric id; any other value builds a text
		// resource whose id is the path string.
		String id = XMLUtils.getAttributeAsString(modeloElem, "id");
		final BigDecimal tipo = XMLUtils.getAttributeAsBigDecimal(modeloElem, "type");
		final ModelResource mr = new ModelResource();
		if (tipo.intValue() == 0) {
			mr.id = BigDecimalUtil.valueOf(id);
			mr.type = ModelResource.JRXML;
		} else {
			mr.id = String.valueOf(id);
			mr.type = ModelResource.TXT;
		}

		final Map<ModelResource, Collection<EmailTop>> resources = new HashMap<ModelResource, Collection<EmailTop>>();
		final Collection<EmailTop> emailsTOP = new ArrayList<EmailTop>();
		// Recipients are read before the emailTop elements because each group copies the whole
		// list when it is created, so every group gets all the listed addresses.
		final Collection<String> destinatarios = new ArrayList<String>();

		Element destinatariosElem = modeloElem.getChild("destinatarios");
		if (destinatariosElem != null) {
			XMLUtils.iterateOnChildren("destinatario", destinatariosElem, new XMLUtils.ChildIterator() {
				@Override
				public void nextChild(Element destinatarioElem) throws Exception {
					destinatarios.add(XMLUtils.getContentAsString(destinatarioElem));
				}
			});
		}
		Element emailsTopElem = modeloElem.getChild("emailsTop");
		if (emailsTopElem != null) {
			XMLUtils.iterateOnChildren("emailTop", emailsTopElem, new XMLUtils.ChildIterator() {
				@Override
				public void nextChild(Element emailTopElem) throws Exception {
					EnvioEmailNotaHelper.EmailTop emailTOP = new EnvioEmailNotaHelper.EmailTop();
					emailTOP.texto = XMLUtils.getContentChildAsString(emailTopElem, "texto");
					emailTOP.nomeModelo = XMLUtils.getContentChildAsString(emailTopElem, "nomeModelo");
					emailTOP.modeloEMail = XMLUtils.getContentChildAsString(emailTopElem, "modeloEMail");
					emailTOP.destinatario.addAll(destinatarios);
					emailsTOP.add(emailTOP);
				}
			});
		}
		// Dependent report numbers are added to the single resource in document order.
		Element relatoriosElem = modeloElem.getChild("relatorios");
		if (relatoriosElem != null) {
			XMLUtils.iterateOnChildren("relatorio", relatoriosElem, new XMLUtils.ChildIterator() {
				@Override
				public void nextChild(Element relatorioElem) throws Exception {
					mr.addRelatorioDependente(XMLUtils.getContentAsBigDecimal(relatorioElem));
				}
			});
		}

		// The map always has exactly one entry: this resource with the groups read, which may be
		// an empty list.
		resources.put(mr, emailsTOP);

		return resources;
	}

	/***
	 *
	 * @param nuNota
	 *            Número Único da nota
	 * @return Elemento raiz "modelo" com informações do email de envio de nota. Estes dados poderão ser utilizados junto ao método <i>buildEmailsToSendByResource</i> para alterados
	 *         caso necessário. <br/>
	 *         O elemento contém as seguintes tags:<br/>
	 *         <code>
	 * 	<b>&lt;modelo nuNota="" id="" type=""&gt;</b><br/>
	 *         &lt;relatorios&gt;<br/>
	 *         &lt;relatorio&gt;</b><i>CodRelatório</i></b>&lt;/relatorio&gt; <i>* A <b>tag <i>relatorio</i></b> será inserida para cada relatório dependente</i><br/>
	 *         &lt;/relatorios&gt;<br/>
	 * 		&lt;emailsTop&gt; <i>* O collection <b>emailsTop</b> será inserido apenas quando necessário</i><br/>
	 * 			&lt;emailTop&gt;<br/>
	 * 				&lt;nomeModelo&gt;<b>NomeModelo(1)</b>&lt;/nomeModelo&gt;<br/>
	 * 				&lt;texto&gt;<b>Texto de exemplo</b>&lt;/texto&gt;<br/>
	 * 				&lt;modeloEMail&gt;<b>CaminhoModeloEmail</b>&lt;/modeloEMail&gt;<br/>
	 * 			&lt;/emailTop&gt; <i>* Apenas o primeiro e-mail da TOP é inserido</i><br/>
	 * 		&lt;/emailsTop&gt;<br/>
	 * 		&lt;destinatarios&gt; <i>* O collection <b>destinatario</b> será inserido apenas quando necessário</i><br/>
	 * 			&lt;destinatario&gt;&lt;email&gt;<b>email@email</b>&lt;/email&gt;&lt/destinatario&gt; <i>* A <b>tag <i>destinatario</i></b> será inserida para cada destinatário</i><br/>
	 * 		&lt;/destinatarios&gt;<br/>
	 * 	&lt;/modelo&gt;</code>
	 * @throws Exception
	 */

	public static Element buildEmailsToElement(BigDecimal nuNota) throws Exception {
		// A fresh helper loads the note and resolves its recipients from the operation type; any
		// messages it records are dropped together with it.
		EnvioEmailNotaHelper envioEmail = new EnvioEmailNotaHelper();
		envioEmail.inicializaNota(nuNota);
		Map<ModelResource, Collection<EmailTop>> resources = envioEmail.getEmailsToSendByResource();
		Element modeloElem = new Element("modelo");

		// Zero resources or more than one raise an exception; only a single resource produces the
		// element.
		if (resources.isEmpty()) {
			throw new Exception("Não existe configuração para envio de e-mail. \n" +
				"Verifique as configurações de envio de e-mail na TOP em: " +
				"Arquivos->Cadastros->Tipos de Operações - TOP na aba E-Mail.");
		} else if (resources.size() > 1) {
			throw new Exception("A rotina não está preparada para múltiplos modelos.");
		} else if (resources.size() == 1) {
			Iterator<Map.Entry<ModelResource, Collection<EmailTop>>> it = resources.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<ModelResource, Collection<EmailTop>> entry = it.next();
				ModelResource mr = entry.getKey();
				Collection<EmailTop> emails = entry.getValue();

				// The type is written as the numeric constant, 0 for report and 1 for text, which
				// buildEmailsToSendByResource reads back with 0 meaning report.
				modeloElem.setAttribute("nuNota", String.valueOf(nuNota));
				modeloElem.setAttribute("id", String.valueOf(mr.id));
				modeloElem.setAttribute("type", String.valueOf(mr.type));

				if (mr.relatoriosDependentes != null && !mr.relatoriosDependentes.isEmpty()) {
					Element relatoriosElem = new Element("relatorios");
					for (BigDecimal relatorio : mr.relatoriosDependentes) {
						XMLUtils.addContentElement(relatoriosElem, "relatorio", String.valueOf(relatorio));
					}
					modeloElem.addContent(relatoriosElem);
				}

				if (emails != null && !emails.isEmpty()) {
					Element emailsTopElem = null;
					Element destinatariosElem = null;

					// Only the first group's model name, text and template path are written, but
					// the addresses of every group are appended and empty ones skipped; two groups
					// with one and two addresses, one of them empty, give one emailTop and two
					// destinatario entries.
					for (EmailTop emailTop : emails) {
						/*
						 * Mapeamento de Emails
						 */
						if (emailsTopElem == null) {
							emailsTopElem = new Element("emailsTop");
							Element emailTopElem = new Element("emailTop");
							XMLUtils.addContentElement(emailTopElem, "nomeModelo", emailTop.nomeModelo);
							XMLUtils.addContentElement(emailTopElem, "texto", emailTop.texto);
							XMLUtils.addContentElement(emailTopElem, "modeloEMail", emailTop.modeloEMail);
							emailsTopElem.addContent(emailTopElem);
						}
						/*
						 * Mapeamento de Destinatários
						 */
						if (emailTop.destinatario != null) {
							for (String email : emailTop.destinatario) {
								if (StringUtils.getEmptyAsNull(email) == null) {
									continue;
								}
								if (destinatariosElem == null) {
									destinatariosElem = new Element("destinatarios");
								}
								Element destinatarioElem = new Element("destinatario");
								XMLUtils.addContentElement(destinatarioElem, "email", email);
								destinatariosElem.addContent(destinatarioElem);
							}
						}
					}
					/*
					 * Alimentação do Documento
					 */
					if (emailsTopElem != null) {
						modeloElem.addContent(emailsTopElem);
					}
					if (destinatariosElem != null) {
						modeloElem.addContent(destinatariosElem);
					}
				}
			}
			return modeloElem;
		} else {
			return modeloElem;
		}
	}

	/**
	 * NFD splits accented letters, every non-ASCII character is dropped, spaces become underscores
	 * and the text is lower-cased: 'Relação de Títulos' becomes 'relacao_de_titulos.pdf'.
	 */
	private String formatReportName(String nameReport) {
		String name = "";

		name = Normalizer.normalize(nameReport, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
		name = name.replace(" ", "_").toLowerCase() + ".pdf";

		return name;
	}

	/**
	 * Stores the bytes as an application/pdf AnexoMensagem row and returns the NUANEXO assigned on
	 * creation; enviarEmails later links that number to each queue row of the resource.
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
	 * Seleciona o(s) e-mail(s) do parceiro com as seguintes regras:
	 * <li>
	 * 1. EMAIL do parceiro; </li>
	 * <li>
	 * 2. Contatos ativos do parceiro com e-mail e flag Recebe nota por e-mail selecionada.
	 * </li>
	 *
	 * @param parceiroVO
	 * @param resource
	 * @return coleção com os e-mails de acordo com a regra acima
	 */
	private Collection<String> getEmailContatosRecebeNota(DynamicVO parceiroVO, ModelResource resource) throws Exception {
		// The partner e-mail comes first and contacts are used only when it is empty; the note's
		// own contact is never considered by this overload.
		return getEmailContatosRecebeNota(parceiroVO, resource, true, false);
	}

	/**
	 * Seleciona o(s) e-mail(s) do parceiro, com possibilidade configurar o
	 * uso do email do parceiro como padrão.
	 *
	 * @param parceiroVO
	 * @param resource
	 * @param useEmailParcAsDefault
	 *            true para permitir usar o e-mail do parceiro
	 * @param canUseContatoNota
	 *            true para permitir usar o contato informado na nota
	 * @return coleção com os e-mails selecionados
	 */
	@SuppressWarnings("unchecked")
	private Collection<String> getEmailContatosRecebeNota(DynamicVO parceiroVO, ModelResource resource, boolean useEmailParcAsDefault, boolean canUseContatoNota) throws Exception {
		Collection<String> result = new ArrayList<String>();
		// The note's contact counts only when this parameter and canUseContatoNota are both true
		// and the contact is active with an e-mail; when it counts, it is the only address
		// returned.
		boolean enviaEmailContatoNota = (Boolean) MGECoreParameter.getParameter("com.envia.email.contato.pedido.nota");

		if (enviaEmailContatoNota && canUseContatoNota) {
			DynamicVO contatoNotaVO = cabVO.asDymamicVO("Contato");

			if (contatoNotaVO != null && StringUtils.getEmptyAsNull(contatoNotaVO.asString("EMAIL")) != null && "S".equals(contatoNotaVO.asString("ATIVO"))) {
				result.add(contatoNotaVO.asString("EMAIL"));
			}
		}

		// The partner e-mail is a fallback only when allowed and nothing was found above.
		if (result.isEmpty() && useEmailParcAsDefault) {
			String emailParceiro = parceiroVO.asString("EMAIL");

			if (StringUtils.getEmptyAsNull(emailParceiro) != null) {
				result.add(emailParceiro);
			}
		}

		// A session-wide record, per model resource, of partners whose contacts were already
		// loaded; getEmailsToSendByResource clears it when it finishes.
		HashMap<EnvioEmailNotaHelper.ModelResource, ArrayList<BigDecimal>> parceirosEmailEnviadoParaContatos = (HashMap<EnvioEmailNotaHelper.ModelResource, ArrayList<BigDecimal>>) JapeSession
			.getProperty("parceiros.email.enviado.para.contatos");
		// Contacts may be loaded unless this partner is already recorded for this resource. For
		// two EmailTOP rows of the same model, each targeting a partner without e-mail, the first
		// row loads the contacts and the second gets an empty list, so its group is dropped.
		boolean canLoadContatos = parceirosEmailEnviadoParaContatos == null
			|| (parceirosEmailEnviadoParaContatos != null && parceirosEmailEnviadoParaContatos.get(resource) == null)
			|| (parceirosEmailEnviadoParaContatos != null && parceirosEmailEnviadoParaContatos.get(resource) != null
				&& !parceirosEmailEnviadoParaContatos.get(resource).contains(parceiroVO.asBigDecimal("CODPARC")));

		// A contact qualifies when it is active, has an e-mail and has RECEBENOTAEMAIL set to 'S';
		// the partner is recorded even when no contact qualifies.
		if (result.isEmpty() && canLoadContatos) {
			Collection contatos = parceiroVO.asCollection("Contato");

			for (Iterator iteCtt = contatos.iterator(); iteCtt.hasNext();) {
				DynamicVO contatoVO = (DynamicVO) iteCtt.next();

				if (StringUtils.getEmptyAsNull(contatoVO.asString("EMAIL")) != null && "S".equals(contatoVO.asString("ATIVO")) && "S".equals(contatoVO.asString("RECEBENOTAEMAIL"))) {
					result.add(contatoVO.asString("EMAIL"));
				}
			}

			if (parceirosEmailEnviadoParaContatos == null) {
				parceirosEmailEnviadoParaContatos = new HashMap<EnvioEmailNotaHelper.ModelResource, ArrayList<BigDecimal>>();
			}

			ArrayList<BigDecimal> parceiros = parceirosEmailEnviadoParaContatos.get(resource);

			if (parceiros == null) {
				parceiros = new ArrayList<BigDecimal>();
			}

			parceiros.add(parceiroVO.asBigDecimal("CODPARC"));
			parceirosEmailEnviadoParaContatos.put(resource, parceiros);
			// Stored back so that a map created here is seen by the next call in the same session.
			JapeSession.putProperty("parceiros.email.enviado.para.contatos", parceirosEmailEnviadoParaContatos);
		} else {
			return result;
		}

		return result;
	}

	public Collection<String> getMensagens() {
		return mensagens;
	}

	public void inicializaNota(BigDecimal nuNota) throws Exception {
		// Reloads only when no note is loaded or the NUNOTA values differ as int; calling again
		// for the same note keeps the header and operation type already loaded.
		if (cabVO == null || cabVO.asInt("NUNOTA") != nuNota.intValue()) {
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			topVO = cabVO.asDymamicVO("TipoOperacao");
		}
	}

	/**
	 * Groups recipient lists by model resource. ModelResource equality uses only the id, so
	 * EmailTOP rows pointing at the same report or path share one key and one list. The key kept
	 * is the first resource built, with its dependent reports.
	 */
	private Map<ModelResource, Collection<EmailTop>> getEmailsToSendByResource() throws Exception {
		Map<ModelResource, Collection<EmailTop>> emailsToSendByResource = new HashMap<ModelResource, Collection<EmailTop>>();
		Collection emailsTopList = topVO.asCollection("EmailTOP");

		for (Iterator ite = emailsTopList.iterator(); ite.hasNext();) {
			DynamicVO emailTopVO = (DynamicVO) ite.next();
			BigDecimal codModelo = emailTopVO.asBigDecimal("MODELO");

			// Rows without a model, or whose ATIVO is not 'S', are ignored.
			if (codModelo == null || !"S".equals(emailTopVO.asString("ATIVO"))) {
				continue;
			}

			DynamicVO modNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", new Object[] { codModelo });
			ModelResource resource = null;
			// A model with a report number becomes a report resource; otherwise its CAMINHO path
			// makes a text resource.
			BigDecimal nuRfeJRXML = modNotaVO.asBigDecimal("NURFE");
			if (nuRfeJRXML != null) {
				resource = new ModelResource();
				resource.id = nuRfeJRXML;
				resource.type = ModelResource.JRXML;

				DynamicVO relatorioVO = modNotaVO.asDymamicVO("Relatorio");
				if (relatorioVO != null) {
					// Follows the NURFEDEPENDENTE links from the model's report, adding each
					// report number. It stops at a zero link, at the main report, or at a number
					// already added, so a cycle ends: main 10 linking to 11, 11 to 12 and 12 back
					// to 10 adds 11 and 12.
					while (relatorioVO.asInt("NURFEDEPENDENTE") > 0) {
						relatorioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[] { relatorioVO.asInt("NURFEDEPENDENTE") });
						if (nuRfeJRXML.equals(relatorioVO.asBigDecimal("NURFE"))) {
							break;
						} else if (resource.relatorioDependenteIsAdded(relatorioVO.asBigDecimal("NURFE")) ) {
							break;
						}
						resource.addRelatorioDependente(relatorioVO.asBigDecimal("NURFE"));
					}
				}
			} else {
				try {
					String caminhoTXT = StringUtils.getEmptyAsNull(modNotaVO.asString("CAMINHO"));
					// An empty path records a message that names the model and the operation, then
					// skips the row instead of failing the whole lookup.
					if (caminhoTXT == null) {
						throw new Exception("Modelo de impressão com caminho vazio");
					}
					resource = new ModelResource();
					resource.id = caminhoTXT;
					resource.type = ModelResource.TXT;
				} catch (Exception e) {
					mensagens.add(("Alguns e-mails não foram enviados com o modelo de e-mail \"" + codModelo) + "\". " + e.getMessage() + " Verifique os modelos dos e-mails na TOP \""
						+ topVO.asBigDecimal("CODTIPOPER") + " em:\n\n Arquivos->Cadastros->Tipos de Operações - TOP na aba E-Mail.");

					continue;
				}
			}
			// The first row for a resource creates its list; later rows with an equal id append to
			// the same list.
			Collection<EmailTop> emailsToSend = emailsToSendByResource.get(resource);
			if (emailsToSend == null) {
				emailsToSend = new ArrayList<EmailTop>();
				emailsToSendByResource.put(resource, emailsToSend);
			}
			String tipoEmail = emailTopVO.asString("TIPO");
			EmailTop emailToSend = new EmailTop();

			emailToSend.texto = emailTopVO.asString("TEXTO");
			emailToSend.nomeModelo = modNotaVO.asString("NOME");
			emailToSend.modeloEMail = emailTopVO.asString("ARQMODEMAIL");

			// TIPO picks the source: F is the row's own address, N the note's employee, M the
			// partner or its head office, and P the note partner. C, E, D and T are the partners
			// in CODPARCCONSIGNATARIO, CODPARCREMETENTE, CODPARCDEST and CODPARCTRANSP when
			// positive. U is the logged user, V the seller, R the result center's user, and O the
			// note contact, then partner contacts but never the partner e-mail.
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
					// A partner is its own head office when CODPARCMATRIZ is 0 or equals CODPARC;
					// otherwise the head office's addresses are used, and a missing head office
					// leaves the group empty.
					if ((parceiroVO.asInt("CODPARCMATRIZ") == 0) || (parceiroVO.asInt("CODPARCMATRIZ") == parceiroVO.asInt("CODPARC"))) {
						emailToSend.destinatario = getEmailContatosRecebeNota(parceiroVO, resource);
					} else {
						DynamicVO parceiroMatrizVO = parceiroVO.asDymamicVO("ParceiroMatriz");

						if (parceiroMatrizVO != null) {
							emailToSend.destinatario = getEmailContatosRecebeNota(parceiroMatrizVO, resource);
						}
					}
				}
			} else if ("C".equals(tipoEmail)) {
				int codParcConsig = cabVO.asInt("CODPARCCONSIGNATARIO");
				if (codParcConsig > 0) {
					DynamicVO parceiroConsigVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", BigDecimalUtil.valueOf(codParcConsig));
					emailToSend.destinatario = getEmailContatosRecebeNota(parceiroConsigVO, resource);
				}
			} else if ("E".equals(tipoEmail)) {
				int codParcRemetente = cabVO.asInt("CODPARCREMETENTE");
				if (codParcRemetente > 0) {
					DynamicVO parceiroRemetenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", BigDecimalUtil.valueOf(codParcRemetente));
					emailToSend.destinatario = getEmailContatosRecebeNota(parceiroRemetenteVO, resource);
				}
			} else if ("D".equals(tipoEmail)) {
				int codParcDest = cabVO.asInt("CODPARCDEST");
				if (codParcDest > 0) {
					DynamicVO parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", BigDecimalUtil.valueOf(codParcDest));
					emailToSend.destinatario = getEmailContatosRecebeNota(parceiroDestVO, resource);
				}
			} else if ("T".equals(tipoEmail)) {
				int codParcTransp = cabVO.asInt("CODPARCTRANSP");
				if (codParcTransp > 0) {
					DynamicVO parceiroTranspVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", BigDecimalUtil.valueOf(codParcTransp));
					emailToSend.destinatario = getEmailContatosRecebeNota(parceiroTranspVO, resource);
				}
			} else if ("P".equals(tipoEmail)) {
				DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
				if (parceiroVO != null) {
					emailToSend.destinatario = getEmailContatosRecebeNota(parceiroVO, resource);
				}
			} else if ("U".equals(tipoEmail)) {
				DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", AuthenticationInfo.getCurrent().getUserID());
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
			} else if ("O".equals(tipoEmail)) {
				DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
				if (parceiroVO != null) {
					emailToSend.destinatario = getEmailContatosRecebeNota(parceiroVO, resource, false, true);
				}
			}

			// A group with no address is dropped, but its resource key stays in the map, possibly
			// with an empty list, which enviarEmails skips.
			if (!emailToSend.destinatario.isEmpty()) {
				emailsToSend.add(emailToSend);
			}
		}

		// Clears the contact-loading record so that the next lookup in the session starts fresh.
		JapeSession.putProperty("parceiros.email.enviado.para.contatos", null);

		return emailsToSendByResource;
	}

	/**
	 * A model to render: type JRXML with a BigDecimal report number as id, or TXT with a template
	 * path string, plus the dependent report numbers whose PDFs are also attached.
	 */
	public static class ModelResource {
		final static int JRXML = 0;
		final static int TXT = 1;
		Object id;
		int type;
		private Collection<BigDecimal> relatoriosDependentes = new ArrayList<BigDecimal>();

		ModelResource() {
		}

		public void addRelatorioDependente(BigDecimal nuRelDependente) {
			this.relatoriosDependentes.add(nuRelDependente);
		}

		public boolean relatorioDependenteIsAdded(BigDecimal nuRfe) {
			return this.relatoriosDependentes.contains(nuRfe);
		}

		public Collection<BigDecimal> getRelatoriosDependentes() {
			return this.relatoriosDependentes;
		}

		/**
		 * Equality, like hashCode, uses only the id and ignores type and dependents; BigDecimal
		 * ids compare with their scale, so 10 and 10.0 are different keys.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (this.getClass() != obj.getClass())
				return false;
			ModelResource other = (ModelResource) obj;
			if (this.id == null) {
				if (other.id != null)
					return false;
			} else if (!this.id.equals(other.id))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());

			return result;
		}

	}

	/**
	 * Fixed wording for one TIPMOV code: descricao starts the subject, and descricaoAnexo names
	 * the attachment and the document in the default body.
	 */
	private static class TipoMovimento {
		private String codigo;
		private String descricao;
		private String descricaoAnexo;

		public TipoMovimento(String codigo, String descricao, String descricaoAnexo) {
			this.codigo = codigo;
			this.descricao = descricao;
			this.descricaoAnexo = descricaoAnexo;
		}
	}

	/**
	 * Takes effect only if called before enviarEmails; the flag starts as false.
	 */
	public void setAnexaBoleto(boolean anexaBoleto) {
		this.anexaBoleto = anexaBoleto;
	}

	private boolean anexaBoleto;
}
