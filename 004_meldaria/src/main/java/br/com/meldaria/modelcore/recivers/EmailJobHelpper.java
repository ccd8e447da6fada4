/*
 * Downloads e-mail, finds XML documents in its attachments (whether sent directly or inside zip
 * files), records each new NF-e or CT-e by document key, and writes a log row for each run.
 * configProcessaRecebimentoEmail (or the OAuth path) chooses the mail accounts and sets mailParam
 * for each one. processaRecebimentoEmail then runs verificaEmails, which walks every MIME part
 * through processaAnexos, and each XML stream goes on to processaArquivoXmlRecebido. The instance
 * holds shared state across these calls: mailParam must be set before messages are fetched,
 * msgErros must exist before the log is written, and the counter and list of read messages are
 * updated as files are processed.
 */
package br.com.meldaria.modelcore.recivers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CTeXMLUtils;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.oauth.xml.GetEmailOAuth;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.enuns.TipoNota;
import br.com.meldaria.nfe.util.CryptUtil;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ejb.FinderException;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class EmailJobHelpper {

	/**
	 * The constructor attaches MultPartFilter to this receiver before any messages are fetched.
	 */
	private EmailReceiver emailReciver = new EmailReceiver();
	private MailReciverParam mailParam;
	/**
	 * Holds ".xml". Zip entries are selected when their names end with it; other attachments are
	 * selected when their names contain it anywhere.
	 */
	private String prefixoArquivo;
	/**
	 * Holds every message fetched by verificaEmails on this instance, whether or not its
	 * attachments were accepted. marcaLidosEmailsProcessados later flags all of them as SEEN.
	 */
	private Collection<Message> menssagensLidas;
	private EntityFacade dwfFacade;
	/**
	 * Counts the files whose processing returned true. verificaEmails resets it, buscaEmailsOauth
	 * overwrites it, and the log stores it as QTDDOCBAIXADO.
	 */
	private int msgProcessadas = 0;
	/**
	 * Stays null until processaRecebimentoEmail or buscaEmailsOauth creates it.
	 * processaLogEmailReciver reads it, so one of those two must run first.
	 */
	private List<String> msgErros;
	/**
	 * Primary key (together with "T" and zero) of the ConfiguracaoRecurso row whose CONFIG XML
	 * holds the import flags and the next run time.
	 */
	public static final String CHAVE_CONFIGURACAO = "br.com.meldaria.ConfiguracaoEmail.conf";

	public EmailJobHelpper() throws Exception {
		prefixoArquivo = ".xml";
		menssagensLidas = new ArrayList<Message>();
		emailReciver.addMessageFilter(new MultPartFilter());
		dwfFacade = EntityFacadeFactory.getDWFFacade();
	}

	/**
	 * Fetches with the current mailParam and remembers each message so it can be marked read
	 * later. When a message has no received date, the current time is used, so the processor never
	 * gets a null timestamp.
	 */
	public void verificaEmails(FileMailProcessor processFileMail) throws Exception {
		Collection<Message> messages = getMessages();
		msgProcessadas = 0;
		for (Iterator<Message> iter = messages.iterator(); iter.hasNext();) {
			Message message = (Message) iter.next();
			menssagensLidas.add(message);
			Date receivedData = message.getReceivedDate();
			if (receivedData == null) {
				receivedData = new Date();
			}
			processaAnexos(message, receivedData, processFileMail);
		}
	}

	/**
	 * Recurses through nested multiparts down to leaf body parts. Only leaves with a non-empty
	 * file name are examined. For example, "Nota.XML.pdf" lowercases to a name containing ".xml",
	 * so it is streamed to the processor; "doc.pdf" is ignored.
	 */
	private void processaAnexos(Part part, Date receivedData, FileMailProcessor processFileMail) throws Exception {
		// se for multiparte
		if (part.getContent() instanceof Multipart) {
			Multipart multipart = (Multipart) part.getContent();
			int count = multipart.getCount();
			for (int i = 0; i < count; i++) {
				processaAnexos(multipart.getBodyPart(i), receivedData, processFileMail);
			}
		}
		// se for a parte
		else if (part instanceof BodyPart) {
			// obtem o bodypart
			final BodyPart bodyPart = (BodyPart) part;
			String nomeArquivo = StringUtils.getEmptyAsNull(bodyPart.getFileName());
			// The disposition decides how errors are handled. A failure in a real attachment
			// propagates, while a failure in an inline part is printed and skipped.
			boolean isPartAttachment = Part.ATTACHMENT.equalsIgnoreCase(bodyPart.getDisposition());

			// verifica se é o arquivo
			if (nomeArquivo != null) {
				try {
					if (nomeArquivo.toLowerCase().endsWith(".zip")) {

						ZipInputStream zip = new ZipInputStream(bodyPart.getInputStream());
						ZipEntry zipEntry = null;
						while ((zipEntry = zip.getNextEntry()) != null) {
							if (zipEntry.getName().toLowerCase().endsWith(prefixoArquivo)) {
								// Wraps the zip stream so that when the processor closes its
								// stream, only the current entry is closed. Closing the whole zip
								// would end the loop over the remaining entries.
								FilterInputStream fis = new FilterInputStream(zip) {
									@Override
									public void close() throws IOException {
										zip.closeEntry();
									}
								};

								// The name passed on is the zip file's name, not the entry's name.
								if (processFileMail.process(nomeArquivo, fis, new Timestamp(receivedData.getTime()))) {
									msgProcessadas++;
								}

								// Closes the entry again in case the processor did not. Errors are
								// ignored because the entry may already be closed.
								try {
									zip.closeEntry();
								} catch (Exception e) {
								}
							}
						}
					} else if (nomeArquivo.toLowerCase().contains(prefixoArquivo)) {
						// processa o arquivo XML
						if (processFileMail.process(nomeArquivo, bodyPart.getInputStream(),
								new Timestamp(receivedData.getTime()))) {
							msgProcessadas++;
						}
					}
				} catch (Exception e) {

					if (isPartAttachment) {
						// Rethrowing ends verificaEmails for all remaining messages, and
						// processaRecebimentoEmail then records the error.
						throw e;
					} else {
						e.printStackTrace();
						System.out.println("Erro no processo de processarAnexo: " + e);
					}

				}
			}
		}
	}

	/**
	 * Works on a stream supplied directly instead of on a mail part. params must contain both
	 * keys: a missing key unboxes null, and the exception is caught here, so the method returns
	 * false. A zip returns true whatever its entries produced; an XML file returns whether it was
	 * accepted; any other name returns false.
	 */
	public boolean processaAnexos(InputStream file, String nomeArquivo, String idMessage, HashMap<String, Boolean> params, JapeSession.SessionHandle hnd) {
		try {
			if (nomeArquivo.toLowerCase().endsWith(".zip")) {

				ZipInputStream zip = new ZipInputStream(file);
				ZipEntry zipEntry = null;
				while ((zipEntry = zip.getNextEntry()) != null) {
					if (zipEntry.getName().toLowerCase().endsWith(prefixoArquivo)) {
						FilterInputStream fis = new FilterInputStream(zip) {
							@Override
							public void close() throws IOException {
								zip.closeEntry();
							}
						};

						if (processaArquivoXmlRecebido(fis, hnd, nomeArquivo, params.get("inseriPortalImportacao"), params.get("aprSomenteXMLNFeGrupo"))) {
							msgProcessadas++;
						}

						try {
							zip.closeEntry();
						} catch (Exception e) {
						}
					}
				}
				// Reached once all entries have been read, even if no entry ended in ".xml".
				return true;
			} else if (nomeArquivo.toLowerCase().contains(prefixoArquivo)) {
				// processa o arquivo XML
				if (processaArquivoXmlRecebido(file, hnd, nomeArquivo, params.get("inseriPortalImportacao"), params.get("aprSomenteXMLNFeGrupo"))) {
					msgProcessadas++;
					return true;
				}
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Erro no processo de processarAnexo: " + e);
		}
		return false;
	}

	/**
	 * mailParam must already be set by setConfiguracao or configProcessaRecebimentoEmail.
	 */
	public Collection<Message> getMessages() throws Exception {
		return emailReciver.reciveMail(mailParam);
	}

	public void connectionTest() throws Exception {
		emailReciver.connectionTest(mailParam);
	}

	/**
	 * A message that cannot be flagged is printed and skipped, so the rest are still marked.
	 */
	public void marcaLidosEmailsProcessados() {
		for (Iterator<Message> iter = menssagensLidas.iterator(); iter.hasNext();) {
			Message message = iter.next();
			try {
				message.setFlag(Flags.Flag.SEEN, true);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns only the root element. processaArquivoXmlRecebido uses getDocument instead, because
	 * the portal import needs the whole Document.
	 */
	public static Element getElementRoot(InputStream input) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		// desabilita a resolução de entidades e DTDs externos
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = builder.build(input);
		return document.getRootElement();
	}

	public static Document getDocument(InputStream input) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		// desabilita a resolução de entidades e DTDs externos
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = builder.build(input);
		return document;
	}

	public void closeInbox() throws Exception {
		if (emailReciver != null) {
			emailReciver.closeInbox(true);
		}
	}

	public void emailReciverClose() throws Exception {
		emailReciver.close();
	}

	/**
	 * Returns the inverse of the SEEN flag for multipart messages that have flags. It returns true
	 * for non-multipart messages or when flags are null, and false if reading the message fails.
	 */
	private class MultPartFilter implements EmailReceiver.MessageFilter {
		@Override
		public boolean filter(Message message) {
			try {
				Flags f = message.getFlags();
				return (message.isMimeType("multipart/*") && f != null) ? !f.contains(Flags.Flag.SEEN) : true;
			} catch (MessagingException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Returning true counts the file in msgProcessadas.
	 */
	public interface FileMailProcessor {
		boolean process(String nomeArquivo, InputStream inputStream, Timestamp receivedDate) throws Exception;
	}

	/**
	 * Same as the full overload, with the company-group check turned off.
	 */
	public boolean processaArquivoXmlRecebido(InputStream input, final JapeSession.SessionHandle hnd, final String nameFile, boolean inserirXMLPortalImportacao) throws Exception {
		return processaArquivoXmlRecebido(input, hnd, nameFile, inserirXMLPortalImportacao, false);
	}

	/**
	 * Returns false for unrecognised XML or for a key already stored. It returns true once a new
	 * NF-e or CT-e key is seen, even when the group check then prevents the record from being
	 * saved. Any portal import happens afterwards, and its errors are only written to the record's
	 * MENSAGEM, never thrown.
	 */
	public boolean processaArquivoXmlRecebido(InputStream input, final JapeSession.SessionHandle hnd, final String nameFile, boolean inserirXMLPortalImportacao, boolean aprSomenteXMLNFeGrupo) throws Exception {
		boolean result = false;
		final Document doc = getDocument(input);
		Element notaRecebida = doc.getRootElement();
		// The descendant search misses the case where the root is itself the document, so the
		// root's own name is checked next. When both are present, NF-e wins.
		Element nfe = XMLUtils.SimpleXPath.selectSingleNode(notaRecebida, ".//NFe");
		Element cte = XMLUtils.SimpleXPath.selectSingleNode(notaRecebida, ".//CTe");
		if (notaRecebida.getName().equals("NFe"))
			nfe = notaRecebida;
		else if (notaRecebida.getName().equals("CTe"))
			cte = notaRecebida;
		String tipoNota = "";

		if (nfe != null)
			tipoNota = TipoNota.NFE.getValue();
		else if (cte != null)
			tipoNota = TipoNota.CTE.getValue();

		// The key is derived from the root's name, through getTipoNota, not from the detection
		// above.
		final String chaveDoc = getChaveDocumento(notaRecebida);
		XMLOutputter out = new XMLOutputter(Format.getRawFormat());
		// The whole root element is stored, unformatted, in the XML property as a char array.
		final char[] xml = out.outputString(notaRecebida).toCharArray();
		final String tpNota = tipoNota;
		BigDecimal nuMail = null;

		// Starts as true, so CT-e files, NF-e files without CNPJs, and runs with the group flag
		// off are all saved without a company lookup.
		boolean cnpjNfeExistente = true;
		if (!tpNota.isEmpty()) {
			Collection<?> emails = null;
			FinderWrapper finderEmail = new FinderWrapper("EmailReciver", "this.TIPONOTA = ? AND this.CHAVEDOC = ?", new Object[] { tpNota, chaveDoc });
			emails = dwfFacade.findByDynamicFinder(finderEmail);

			// A duplicate type and key returns before anything is saved, so the portal import is
			// not attempted again.
			if (!emails.isEmpty())
				return false;

			result = true;

			// Verifica se o destinatário ou a transportadora da NF-e é uma empresa ativa do sistema
			Collection<String> cnpjsValidos = new ArrayList<String>();
			String cnpjDestinatarioNFe = TipoNota.NFE.getValue().equals(tpNota) ? buscaCnpjDestinatarioNFe(notaRecebida) : null;
			String cnpjTransportadoraNFe = TipoNota.NFE.getValue().equals(tpNota) ? buscaCnpjTransportadoraNFe(notaRecebida) : null;
			if (StringUtils.isNotEmpty(cnpjDestinatarioNFe)) {
				cnpjsValidos.add(cnpjDestinatarioNFe);
			}
			if (StringUtils.isNotEmpty(cnpjTransportadoraNFe)) {
				cnpjsValidos.add(cnpjTransportadoraNFe);
			}

			// Passes when at least one company has a CGC in the list, a CODEMP above zero and an
			// active financial record ('S').
			if (aprSomenteXMLNFeGrupo && TipoNota.NFE.getValue().equals(tpNota) && !cnpjsValidos.isEmpty()) {
				Collection<?> empresas = null;
				FinderWrapper finder = null;
				finder = new FinderWrapper("Empresa", "this.CGC inCollection[0] AND this.CODEMP > 0 AND EmpresaFinanceiro->ATIVO = 'S'");
				finder.setFinderArguments(new Object[] { cnpjsValidos });
				empresas = dwfFacade.findByDynamicFinder(finder);

				if (empresas.isEmpty()) {
					cnpjNfeExistente = false;
				}
			}

			if (cnpjNfeExistente) {
				final DynamicVO emailReciverVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EmailReciver");
				// Saves in its own session and transaction, separate from the handle that was
				// passed in.
				final JapeSession.SessionHandle hnd2 = JapeSession.open();
				hnd2.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						emailReciverVO.setProperty("DTDOWNLOAD", TimeUtils.getNow());
						emailReciverVO.setProperty("TIPONOTA", tpNota);
						emailReciverVO.setProperty("CHAVEDOC", chaveDoc);
						emailReciverVO.setProperty("XML", xml);
						EntityFacadeFactory.getDWFFacade().createEntity("EmailReciver", (EntityVO) emailReciverVO);
					}
				});
				// NUMAIL is read back after the entity is created. If it is not filled, nuMail
				// stays null and the portal block below is skipped.
				nuMail = emailReciverVO.asBigDecimal("NUMAIL");
				JapeSession.close(hnd2);
			}
		}
		// Portal import needs the flag to be on, a recognised type, and a record that was actually
		// created.
		if (inserirXMLPortalImportacao && (TipoNota.NFE.getValue().equals(tpNota) || TipoNota.CTE.getValue().equals(tpNota)) && nuMail != null) {

			// Insere o XML no Portal de Importação do XML
			BigDecimal codEmpresa = null;

			// For an NF-e, the recipient's CNPJ or CPF is tried first, then the carrier's CNPJ. A
			// CT-e uses the company of the service taker.
			if (TipoNota.NFE.getValue().equals(tpNota)) {
				codEmpresa = getCodEmp(buscaCnpjDestinatarioNFe(notaRecebida));
				if (codEmpresa == null)
					codEmpresa = getCodEmp(buscaCnpjTransportadoraNFe(notaRecebida));
			}

			final BigDecimal codEmp = TipoNota.NFE.getValue().equals(tpNota) ? codEmpresa : getEmpresaTomadoraServico(notaRecebida);
			final BigDecimal nuMailImp = nuMail;
			JapeSession.SessionHandle hnd3 = null;
			try {
				hnd3 = JapeSession.open();
				hnd3.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						try {
							// Reloads the record just saved so the import outcome can be written
							// to MENSAGEM, and to NUARQUIVO on success.
							PersistentLocalEntity emailReceiverPersistent = dwfFacade.findEntityByPrimaryKey("EmailReciver", nuMailImp);
							DynamicVO emailReceiverVO = (DynamicVO) emailReceiverPersistent.getValueObject();

							try {
								if (codEmp != null) {
									if (TipoNota.CTE.getValue().equals(tpNota)) {
										// Indica na sessão que o CT-e está sendo inserido a partir da caixa de e-mail
										JapeSession.putProperty("br.com.meldaria.mgecom.inserir.xml.cte.caixa.email", true);
									}
									ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, null, null, null, dwfFacade, null, null);
									Element retorno = importacaoHelper.saveArquivo(doc, nameFile, null, buildConfPortalImportacaoXML(), null);

									// Success means the returned element carries the attribute
									// inserido="S". The file number is then read from its
									// nuarquivo child.
									boolean inseridoPortal = retorno != null && "S".equals(XMLUtils.getAttributeAsString(retorno, "inserido"));
									if (inseridoPortal) {
										BigDecimal nuArquivo = XMLUtils.getContentAsBigDecimal(retorno.getChild("nuarquivo"));
										emailReceiverVO.setProperty("NUARQUIVO", nuArquivo);
										emailReceiverVO.setProperty("MENSAGEM", "XML inserido no portal de importação com sucesso.");
									} else if (retorno != null) {
										emailReceiverVO.setProperty("MENSAGEM", "Falha ao inserir XML no portal de importação: " + XMLUtils.getContentAsString(retorno));
									} else {
										emailReceiverVO.setProperty("MENSAGEM", "Falha ao inserir XML no portal de importação.");
									}

								} else if (TipoNota.NFE.getValue().equals(tpNota)) {
									emailReceiverVO.setProperty("MENSAGEM", "\"Falha ao inserir XML no portal de importação: Não há no sistema uma empresa compatível com o destinatário ou transportadora da NF-e.");
								} else {
									emailReceiverVO.setProperty("MENSAGEM", "\"Falha ao inserir XML no portal de importação: Não há no sistema uma empresa compatível com a tomadora do CT-e.");
									// Verifica CPF/CNPJ da tomadora do CT-e
									Element infCte = XMLUtils.SimpleXPath.selectSingleNode(notaRecebida, ".//infCte");
									if (infCte != null) {
										String cpfCnpj = CTeXMLUtils.getCpfCnpjTomador(infCte);
										emailReceiverVO.setProperty("MENSAGEM", emailReceiverVO.asString("MENSAGEM") + " CNPJ/CPF: " + cpfCnpj);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								// Any import error becomes the stored message. The outer
								// transaction still saves the record.
								emailReceiverVO.setProperty("MENSAGEM", "Falha ao inserir XML no portal de importação: " + e.getMessage());
							}

							emailReceiverPersistent.setValueObject((EntityVO) emailReceiverVO);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				JapeSession.close(hnd3);
			}
		}

		return result;
	}

	/**
	 * Returns null when the portal configuration row is missing (the FinderException is swallowed)
	 * or has no root. When codTipOpCte is non-zero, it appends paramsCte, which copies the name
	 * and text of each top-level child; attributes and nested elements are not copied. If an
	 * IllegalArgumentException is thrown, the configuration is returned without paramsCte.
	 */
	private Element buildConfPortalImportacaoXML() throws Exception {
		Element config = null;

		try {
			// Capturar as configurações do Portal de Importação de XML para usar na
			// integração automática
			DynamicVO confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
					new Object[] { "br.com.meldaria.cac.ImportacaoXMLNota.config", "T", BigDecimal.ZERO });

			if (confVO != null) {
				Document doc = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
				config = doc.detachRootElement();
				if (config != null) {
					try {
						BigDecimal codTipOperCTeTerceiro = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(config, "codTipOpCte"));
						if (codTipOperCTeTerceiro.intValue() != 0) {
							// Adicionar o elemento paramsCte com uma cópia dos parâmetros da configuração
							Element paramsCte = new Element("paramsCte");
							for (Iterator ite = config.getChildren().iterator(); ite.hasNext();) {
								Element param = (Element) ite.next();
								paramsCte.addContent(new Element(param.getName()).setText(param.getText()));
							}
							config.addContent(paramsCte);
						}

					} catch (IllegalArgumentException e) {
					}
				}
			}

		} catch (FinderException e) {
		}

		return config;
	}

	/**
	 * Joins the errors with " - ", so ["a", "b"] becomes "a - b"; with no errors, the success text
	 * is used. It writes the time, the count and the message in its own transaction and closes the
	 * session even on failure.
	 */
	public void processaLogEmailReciver() throws Exception {
		JapeSession.SessionHandle hnd = null;
		String msg = "Mensagens processadas com sucesso";
		if (!msgErros.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String message : msgErros) {
				if (sb.length() > 0)
					sb.append(" - ");
				sb.append(message);
			}
			msg = sb.toString();
		}
		String mensagem = msg;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					DynamicVO emailReciverVO = ((DynamicVO) dwfFacade.getDefaultValueObjectInstance("EmailReciverLog"));
					emailReciverVO.setProperty("DTCONSULTA", TimeUtils.getNow());
					emailReciverVO.setProperty("QTDDOCBAIXADO", new BigDecimal(msgProcessadas));
					emailReciverVO.setProperty("MENSAGEM", mensagem.toCharArray());
					dwfFacade.createEntity("EmailReciverLog", (EntityVO) emailReciverVO);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The match is case-sensitive. A root named "nfeProc" contains "nfe" and counts as NF-e, and
	 * "cteProc" counts as CT-e; otherwise the method returns an empty string.
	 */
	private String getTipoNota(Element elemento) {
		if (elemento.getName().equals(TipoNota.NFE.getValue()) || elemento.getName().contains("nfe")) {
			return TipoNota.NFE.getValue();
		} else if (elemento.getName().equals(TipoNota.CTE.getValue()) || elemento.getName().contains("cte")) {
			return TipoNota.CTE.getValue();
		}
		return "";
	}

	/**
	 * Takes the Id of infNFe or infCte and drops its first three characters, so an Id of "NFe123"
	 * gives "123". An empty Id gives an empty key.
	 */
	private String getChaveDocumento(Element elemento) {
		String id = "";
		if (getTipoNota(elemento).equals(TipoNota.NFE.getValue())) {
			id = XMLUtils.SimpleXPath.selectSingleNode(elemento, ".//infNFe").getAttributeValue("Id");
		} else if (getTipoNota(elemento).equals(TipoNota.CTE.getValue())) {
			id = XMLUtils.SimpleXPath.selectSingleNode(elemento, ".//infCte").getAttributeValue("Id");
		}
		return !id.isEmpty() ? id.substring(3) : "";
	}

	/**
	 * Each file's exceptions are caught by the processor: the message goes into msgErros and the
	 * file counts as not processed, so one bad XML does not stop the others. The finally block
	 * writes the log first, because it needs the count and the errors. It then marks the messages
	 * read and closes the inbox and the receiver, even when fetching failed.
	 */
	public void processaRecebimentoEmail(final JapeSession.SessionHandle hnd) throws Exception, MGEModelException {
		try {
			msgErros = new ArrayList<String>();

			PersistentLocalEntity persistentConf = dwfFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { CHAVE_CONFIGURACAO, "T", BigDecimal.ZERO });

			DynamicVO parametroVO = (DynamicVO) persistentConf.getValueObject();
			Element config = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) parametroVO.getProperty("CONFIG"))).getRootElement();

			// Both flags are on only when the configuration attribute is exactly "S".
			final boolean inserirXMLPortalImportacao = "S".equals(XMLUtils.getAttributeAsString(config, "inseriPortalImportacao"));
			final boolean aprSomenteXMLNFeGrupo = "S".equals(XMLUtils.getAttributeAsString(config, "aprSomenteXMLNFeGrupo"));

			verificaEmails(new FileMailProcessor() {
				@Override
				public boolean process(String nameFile, InputStream input, Timestamp receivedDate) throws Exception {
					boolean result = false;
					try {
						result = processaArquivoXmlRecebido(input, hnd, nameFile, inserirXMLPortalImportacao, aprSomenteXMLNFeGrupo);
					} catch (Exception e) {
						e.printStackTrace();
						msgErros.add(e.getMessage());
					}
					return result;
				}
			});
			// The next run is scheduled only when every message was handled without an exception
			// escaping.
			salvarProximaExecucao(hnd);
		} catch (Exception e) {
			msgErros.add(e.getMessage());
			// The error is added to msgErros before rethrowing, so the log written in finally
			// includes it.
			MGEModelException.throwMe(e);
		} finally {
			processaLogEmailReciver();
			marcaLidosEmailsProcessados();
			closeInbox();
			emailReciverClose();
		}
	}

	/**
	 * Rereads the configuration inside the given handle's transaction and writes proximaExec back.
	 * Every error is printed and swallowed, so scheduling never fails the caller.
	 */
	private void salvarProximaExecucao(final JapeSession.SessionHandle hnd) throws Exception {
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					try {
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						PersistentLocalEntity persistentConf = dwfEntityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { CHAVE_CONFIGURACAO, "T", BigDecimal.ZERO });
						DynamicVO parametroVO = (DynamicVO) persistentConf.getValueObject();
						Element config = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) parametroVO.getProperty("CONFIG"))).getRootElement();

						int intervaloConsulta = XMLUtils.getAttributeAsBigDecimalOrZero(config, "intervaloConsulta").intValue();

						// Se o atributo "convertidoEmMinutos" estiver null é porque está
						// no formato de horas, no padrão antigo. Portanto temos que converter para minutos.
						if (config.getAttribute("convertidoEmMinutos") == null) {
							intervaloConsulta = XMLUtils.getAttributeAsBigDecimalOrZero(config, "intervaloConsulta").intValue() * 60;
							config.setAttribute("convertidoEmMinutos", "S");
							config.setAttribute("intervaloConsulta", String.valueOf(intervaloConsulta));
						}

						// With the time now at 10:00 and an interval of 120, proximaExec becomes
						// the same day at 12:00:00, in dd/MM/yyyy HH:mm:ss format.
						long proximaExec = TimeUtils.add(TimeUtils.getNow().getTime(), intervaloConsulta, Calendar.MINUTE);
						SimpleDateFormat frmData = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						config.setAttribute("proximaExec", frmData.format(proximaExec));

						XMLOutputter out = new XMLOutputter(Format.getRawFormat());
						parametroVO.setProperty("CONFIG", out.outputString(config).toCharArray());
						persistentConf.setValueObject((EntityVO) parametroVO);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The connection type defaults to "S" when empty, and an empty certificate flag becomes null.
	 */
	public void setConfiguracao(Element configuracaoExecucao) {

		String servidorSMTP = XMLUtils.getAttributeAsString(configuracaoExecucao, "servidorEmail");
		String usuEmail = XMLUtils.getAttributeAsString(configuracaoExecucao, "usuarioEmail");
		String senhaEmail = XMLUtils.getAttributeAsString(configuracaoExecucao, "senhaEmail");
		String tipoConexao = XMLUtils.getAttributeAsString(configuracaoExecucao, "tipoConexao");
		String ignorarCertificado = XMLUtils.getAttributeAsString(configuracaoExecucao, "ignorarCertificado");
		int qtdDias = XMLUtils.getAttributeAsBigDecimalOrZero(configuracaoExecucao, "qtdDias").intValue();
		tipoConexao = StringUtils.isEmpty(tipoConexao) ? "S" : tipoConexao;
		ignorarCertificado = StringUtils.isEmpty(ignorarCertificado) ? null : ignorarCertificado;

		mailParam = new MailReciverParam(servidorSMTP, usuEmail, senhaEmail, tipoConexao, null, ignorarCertificado);
	}

	/**
	 * A port above zero is appended to the server, so "srv" with port 993 becomes "srv:993". The
	 * password column is decrypted with CryptUtil before use.
	 */
	public void setConfiguracao(DynamicVO config) throws Exception {

		String servidorSMTP = config.asString("SERVIDORSMTPXML");

		if (config.asInt("PORTASMTPXML") > 0)
			servidorSMTP = servidorSMTP + ":" + config.asInt("PORTASMTPXML");

		String usuEmail = config.asString("USUARIOSMTPXML");

		CryptUtil crypt = new CryptUtil();
		String senhaEmail = crypt.decrypt(config.asString("SENHASMTPXML"));

		String tipoConexao = config.asString("TIPCONEXSMTPXML");
		String ignorarCertificado = config.asString("IGCERTIFSMTPXML");

		int qtdDias = config.asBigDecimal("QTDDIAS").intValue();
		tipoConexao = StringUtils.isEmpty(tipoConexao) ? "S" : tipoConexao;
		ignorarCertificado = StringUtils.isEmpty(ignorarCertificado) ? null : ignorarCertificado;

		mailParam = new MailReciverParam(servidorSMTP, usuEmail, senhaEmail, tipoConexao, null, ignorarCertificado);
	}

	/**
	 * Falls back to the recipient's CPF when no CNPJ is present.
	 */
	public String buscaCnpjDestinatarioNFe(Element root) {
		String cgc = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(root, ".//dest/CNPJ"));
		if (StringUtils.isEmpty(cgc)) {
			cgc = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(root, ".//dest/CPF"));
		}
		return cgc;
	}

	/**
	 * Returns the CODEMP of the first company whose CGC matches, or null for an empty argument or
	 * no match. A null CODEMP gives zero, which is not null, so the carrier fallback in
	 * processaArquivoXmlRecebido is not tried.
	 */
	public BigDecimal getCodEmp(String cnpj) throws Exception {
		BigDecimal codEmp = null;
		if (StringUtils.isNotEmpty(cnpj)) {
			FinderWrapper finder = new FinderWrapper("Empresa", "this.CGC = ?");
			finder.setFinderArguments(new Object[] { cnpj });
			Collection<DynamicVO> empresas = dwfFacade.findByDynamicFinderAsVO(finder);
			if (empresas != null && !empresas.isEmpty()) {
				for (Iterator iterator = empresas.iterator(); iterator.hasNext();) {
					DynamicVO empVO = (DynamicVO) iterator.next();
					codEmp = empVO.asBigDecimalOrZero("CODEMP");
					break;
				}
			}
		}
		return codEmp;
	}

	/**
	 * Ordering by CODEMP and taking the first result picks the lowest positive code when several
	 * companies share the taker's document. Without infCte or a taker document, it returns null.
	 */
	private BigDecimal getEmpresaTomadoraServico(Element notaRecebida) throws Exception {
		BigDecimal codEmp = null;
		Element infCte = XMLUtils.SimpleXPath.selectSingleNode(notaRecebida, ".//infCte");
		if (infCte != null) {
			String cpfCnpj = CTeXMLUtils.getCpfCnpjTomador(infCte);
			if (StringUtils.isNotEmpty(cpfCnpj)) {
				FinderWrapper finder = new FinderWrapper("Empresa", "this.CGC = ? AND this.CODEMP > 0");
				finder.setFinderArguments(new Object[] { cpfCnpj });
				finder.setOrderBy("this.CODEMP ASC");
				Collection<DynamicVO> empresas = dwfFacade.findByDynamicFinderAsVO(finder);
				for (Iterator iterator = empresas.iterator(); iterator.hasNext();) {
					DynamicVO empVO = (DynamicVO) iterator.next();
					codEmp = empVO.asBigDecimal("CODEMP");
					break;
				}
			}
		}

		return codEmp;
	}

	public Collection<String> configProcessaRecebimentoEmail(Element config, final JapeSession.SessionHandle hnd, JdbcWrapper jdbc, boolean ehOAuth) throws Exception, MGEModelException {
		if (ehOAuth) {
			return buscaEmailsOauth(config, hnd);
		} else {
			return configProcessaRecebimentoEmail(config, hnd, jdbc);
		}
	}

	/**
	 * Loads the OAuth client by the id in the configOAuth attribute, then lets GetEmailOAuth fetch
	 * and process the mail, filling msgErros. The count comes from "msgProcessada"; the result is
	 * "retorno", or an empty list. Scheduling and the log still run when fetching throws.
	 */
	private Collection<String> buscaEmailsOauth(Element config, final JapeSession.SessionHandle hnd) throws Exception {
		HashMap<String, Object> retornoHash;

		msgErros = new ArrayList<String>();

		try {
			DynamicVO configOAuth = ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfigsOAuth", XMLUtils.getAttributeAsBigDecimalOrZero(config, "configOAuth")));
			GetEmailOAuth getMails = new GetEmailOAuth(XMLUtils.getAttributeAsString(config, "refreshToken"), XMLUtils.getAttributeAsString(config, "usuarioEmail"),
					configOAuth.asString("CLIENTID"), configOAuth.asString("CLIENTSECRET"));

			retornoHash = getMails.buscaEmails(config, configOAuth, hnd, msgErros);

			msgProcessadas = retornoHash.containsKey("msgProcessada") ? (int) retornoHash.get("msgProcessada") : 0;

		} finally {
			salvarProximaExecucao(hnd);
			processaLogEmailReciver();
		}
		return retornoHash.containsKey("retorno") ? (Collection<String>) retornoHash.get("retorno") : new ArrayList<String>();
	}

	/**
	 * Every ServidorSMTP account with UTILDOWNXML = 'S' is processed first. After that comes
	 * either each company with complete per-company mail settings, or the single account from the
	 * configuration element. Each call replaces mailParam before processaRecebimentoEmail runs.
	 */
	public Collection<String> configProcessaRecebimentoEmail(Element config, final JapeSession.SessionHandle hnd, JdbcWrapper jdbc) throws Exception, MGEModelException {
		String confEmailPorEmpresa = XMLUtils.getAttributeAsString(config, "confEmailPorEmpresa");
		Collection<String> mensagens = new ArrayList<String>();

		final Collection<DynamicVO> contasSMTP = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ServidorSMTP", "this.UTILDOWNXML = 'S'"));

		for (DynamicVO smtpVO : contasSMTP) {
			String servidor = smtpVO.asString("SERVIDORPOP");
			String porta = StringUtils.getEmptyAsNull(smtpVO.asBigDecimal("PORTAPOP"));
			String usuEmail = smtpVO.asString("USUARIO");
			// The stored password is Base64-decoded; a null column stays null.
			String senhaEmail = smtpVO.asString("SENHA") != null ? String.valueOf(Base64Impl.decode(StringUtils.getNullAsEmpty(smtpVO.asString("SENHA")))) : null;
			String tipoConexao = smtpVO.asString("TIPO");
			String ignorarCertificado = smtpVO.asString("IGNORACERTIFICADO");
			int qtdDias = XMLUtils.getAttributeAsBigDecimalOrZero(config, "qtdDias").intValue();
			tipoConexao = StringUtils.isEmpty(tipoConexao) ? "S" : tipoConexao;
			ignorarCertificado = StringUtils.isEmpty(ignorarCertificado) ? null : ignorarCertificado;

			if (StringUtils.isNotEmpty(porta))
				servidor = servidor + ":" + porta;

			mailParam = new MailReciverParam(servidor, usuEmail, senhaEmail, tipoConexao, null, ignorarCertificado);
			processaRecebimentoEmail(hnd);
		}

		// Per-company mode is on for any non-empty value other than "N".
		if (StringUtils.getEmptyAsNull(confEmailPorEmpresa) != null && !"N".equals(confEmailPorEmpresa)) {

			FinderWrapper findWrap = new FinderWrapper("EmpresaFinanceiro", "this.SERVIDORSMTPXML IS NOT NULL AND this.USUARIOSMTPXML IS NOT NULL AND this.SENHASMTPXML IS NOT NULL AND this.TIPCONEXSMTPXML IS NOT NULL");

			final Collection<DynamicVO> empresasSMTP = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(findWrap);
			Boolean temConfPorEmpresa = false;
			for (DynamicVO configEmpresa : empresasSMTP) {
				temConfPorEmpresa = true;
				// QTDDIAS is not a column of this entity, so it is added as a transient property
				// for setConfiguracao(DynamicVO) to read.
				configEmpresa.setAceptTransientProperties(true);
				configEmpresa.setProperty("QTDDIAS", XMLUtils.getAttributeAsBigDecimalOrZero(config, "qtdDias"));
				setConfiguracao(configEmpresa);
				processaRecebimentoEmail(hnd);
			}

			if (!temConfPorEmpresa) {
				// This is the only message that can be returned by this path.
				mensagens.add("Não existe nenhum cadastro de e-mail nas \npreferências da empresa na aba 'Conf.Leitura XML/E-mail'");
			}
		} else {
			setConfiguracao(config);
			processaRecebimentoEmail(hnd);
		}
		return mensagens;
	}

	/**
	 * Looks only for the carrier's CNPJ; a CPF is not checked here.
	 */
	public String buscaCnpjTransportadoraNFe(Element root) {
		return XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(root, ".//transporta/CNPJ"));
	}
}
