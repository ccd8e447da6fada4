/*
 * Reads a mailbox and stores received NFe and CTe XML attachments as EmailReciver records. It can
 * also send each NFe to the import portal, writes one EmailReciverLog entry per run and schedules
 * the next run. processaRecebimentoEmail drives the run: it checks mail through verificaEmails
 * with a callback into processaArquivoXmlRecebido, saves the next run time, then logs, flags
 * messages as seen and closes the inbox. setConfiguracao must come first, because mailParam stays
 * null until it is called. The run shares state through menssagensLidas, msgProcessadas and
 * msgErros.
 */
package br.com.meldaria.modelcore.recivers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.recivers.EmailReceiver.MessageFilter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.enuns.TipoNota;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Flags.Flag;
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
	
	private EmailReceiver emailReciver = new EmailReceiver();
	private MailReciverParam mailParam;
	/**
	 * Matched with contains on the lowercased file name, so "a.XML" and "a.xml.zip" both pass.
	 */
	private String prefixoArquivo = ".xml";
	/**
	 * Each message is added as it is read and the list is never cleared, so a reused helper flags
	 * older messages again.
	 */
	private Collection<Message> menssagensLidas = new ArrayList<Message>();
	private EntityFacade dwfFacade;
	/**
	 * Counts attachments that the processor accepted, not messages; verificaEmails resets it to
	 * zero.
	 */
	private int msgProcessadas = 0;
	/**
	 * Null until processaRecebimentoEmail creates it, and processaLogEmailReciver reads it.
	 */
	private List<String> msgErros;
	
	public static final String CHAVE_CONFIGURACAO = "br.com.meldaria.ConfiguracaoEmail.conf";
	
 	public EmailJobHelpper() throws Exception {
 		emailReciver.addMessageFilter(new MultPartFilter());
 		dwfFacade = EntityFacadeFactory.getDWFFacade();
 	}

 	/**
 	 * Adds every fetched message to menssagensLidas before looking at its content, so messages
 	 * without a matching attachment are flagged as seen too. A message with two accepted XML
 	 * attachments raises msgProcessadas by 2.
 	 */
 	public void verificaEmails(FileMailProcessor processFileMail) throws Exception{
 		Collection<Message> messages = getMessages();
 		msgProcessadas = 0;
		Iterator<Message> iter = messages.iterator();
		
		while (iter.hasNext()) {
			Message message = iter.next();
			menssagensLidas.add(message);
			if (message.getContent() instanceof Multipart) {
				Multipart multipart = (Multipart) message.getContent();
				for (int i = 0; i < multipart.getCount(); i++) {
					BodyPart mimeBodyPart = multipart.getBodyPart(i);
					String nomeArquivo = StringUtils.getEmptyAsNull(mimeBodyPart.getFileName());
					Date receivedData = message.getReceivedDate();
					message.getContent();
					// If the server gives no received date, the current time is passed to the
					// processor instead.
					if (receivedData==null)
						receivedData = new Date();
					// Only parts with an attachment disposition (any case) and a file name are
					// passed on; inline parts are skipped.
					if (Part.ATTACHMENT.equalsIgnoreCase(mimeBodyPart.getDisposition()) && nomeArquivo!=null
						&& nomeArquivo.toLowerCase().contains(prefixoArquivo)){
						if (processFileMail.process(nomeArquivo, mimeBodyPart.getInputStream(), new Timestamp(receivedData.getTime())))
							msgProcessadas++;
					}
				}
			}
		}
 	}
 	
 	public Collection<Message> getMessages() throws Exception {
 		return emailReciver.reciveMail(mailParam);
 	}
 	
 	public void connectionTest() throws Exception {
 		emailReciver.connectionTest(mailParam);
 	}
 	
 	/**
 	 * Catches flag failures per message and prints them, so one failure does not stop the rest
 	 * from being flagged.
 	 */
 	public void marcaLidosEmailsProcessados() {
 		Iterator<Message> iter = menssagensLidas.iterator();
 		while (iter.hasNext()) {
			Message message = iter.next();
			try {
				message.setFlag(Flag.SEEN, true);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
 	}
 	
 	public static Element getElementRoot(InputStream input) throws Exception {
 		SAXBuilder builder = new SAXBuilder();
 		// external entities and DTDs are not resolved
 		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
 		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
 		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
 		Document document = builder.build(input);
        return document.getRootElement();
 	}
 	
 	/**
 	 * Returns the whole Document rather than its root, because the portal import in
 	 * processaArquivoXmlRecebido needs the Document.
 	 */
 	public static Document getDocument(InputStream input) throws Exception {
 		SAXBuilder builder = new SAXBuilder();
 		// external entities and DTDs are not resolved
 		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
 		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
 		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
 		Document document = builder.build(input);
        return document;
 	}
 	
 	public void closeInbox() throws Exception {
 		if (emailReciver!=null)
 			emailReciver.closeInbox(true);
 	}
 	
 	public void emailReciverClose() throws Exception {
 		emailReciver.close();
 	}
	
	 /**
	  * A true return adds one to msgProcessadas; an exception propagates out of verificaEmails
	  * unless the implementation catches it.
	  */
	 public static interface FileMailProcessor {
			public boolean process(String nameFile, InputStream input, Timestamp receivedDate) throws Exception;

	 }
 	
 	 /**
 	  * Rejects a multipart message only when its flags contain SEEN. Non-multipart messages and
 	  * messages with null flags are accepted, and a MessagingException rejects the message.
 	  */
 	 private class MultPartFilter implements MessageFilter {
 		public boolean filter(Message message) {
			try {
				Flags flags = message.getFlags();
		        return (message.isMimeType("multipart/*") && flags!=null) ? !flags.contains(Flag.SEEN) : true;
			} catch (MessagingException e) {
				e.printStackTrace();
				return false;
			}
 		}
 	 }

	/**
	 * The root may be the NFe or CTe element itself, or a wrapper that holds one, so the root name
	 * is checked as well as the descendant search. NFe wins when both are present. Returns true
	 * only when a type was found and the EmailReciver record was written; the result of the portal
	 * step does not change the return value.
	 */
	public boolean processaArquivoXmlRecebido(InputStream input, final SessionHandle hnd, String nameFile,
			boolean inserirXMLPortalImportacao) throws Exception {
		boolean result = false;		
		Document doc = getDocument(input);
		Element notaRecebida = doc.getRootElement();
		Element nfe = XMLUtils.SimpleXPath.selectSingleNode(notaRecebida, ".//NFe");
	    Element cte = XMLUtils.SimpleXPath.selectSingleNode(notaRecebida, ".//CTe"); 
	    
	    if(notaRecebida.getName().equals("NFe")){
	    	nfe = notaRecebida;
	    } else if (notaRecebida.getName().equals("CTe")){
	    	cte = notaRecebida;
	    }
	    
	    String tipoNota = "";
	    
	    if(nfe != null){
	    	tipoNota = TipoNota.NFE.getValue();
	    } else if (cte != null) {
	    	tipoNota = TipoNota.CTE.getValue();
	    }
	    
	    // The key comes from getTipoNota on the root name, which is a separate test from the nfe
	    // and cte detection above.
	    final String chaveDoc = getChaveDocumento(notaRecebida);
	    XMLOutputter out = new XMLOutputter(Format.getRawFormat());
		// Raw format writes the XML without reformatting whitespace before it is stored in the XML
		// column.
		final char[] xml = out.outputString(notaRecebida).toCharArray();
		final String tpNota = tipoNota;
		BigDecimal nuMail = null;
		if(!tpNota.isEmpty()){
			result = true;
			final DynamicVO emailReciverVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EmailReciver");
			SessionHandle hnd2 = JapeSession.open();
			hnd2.execWithTX(new TXBlock() {
				
				@Override
				public void doWithTx() throws Exception {
					emailReciverVO.setProperty("DTDOWNLOAD", TimeUtils.getNow());
					emailReciverVO.setProperty("TIPONOTA", tpNota);
					emailReciverVO.setProperty("CHAVEDOC", chaveDoc);
					emailReciverVO.setProperty("XML", xml);
					EntityFacadeFactory.getDWFFacade().createEntity("EmailReciver", (EntityVO)emailReciverVO);
				}
			});
			
			// NUMAIL is read from the value object after the create; the portal step runs only
			// when it is not null.
			nuMail = emailReciverVO.asBigDecimal("NUMAIL");
			JapeSession.close(hnd2);
		}
		
		// Only NFe records go to the portal. The recipient CNPJ must match an Empresa, and codEmp
		// only decides whether the step runs; it is not passed on.
		if(inserirXMLPortalImportacao && TipoNota.NFE.getValue().equals(tpNota) && nuMail!=null){
			BigDecimal codEmp = getCodEmp(buscaCnpjDestinatarioNFe(notaRecebida));			
			final Document finalDoc = doc;
			final BigDecimal nuMailImp = nuMail; 
			if (codEmp!=null) {
				SessionHandle hnd3 = JapeSession.open();
				hnd3.execWithTX(new TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						try {
							PersistentLocalEntity emailReceiverPersistent = dwfFacade.findEntityByPrimaryKey("EmailReciver", nuMailImp);
				    		final DynamicVO emailReceiverVO = (DynamicVO) emailReceiverPersistent.getValueObject();
				    		
				    		// A failed import is still recorded: the error text goes into MENSAGEM
				    		// and is saved below. The outer catch only prints failures of the
				    		// lookup or the save.
				    		try {
				    			ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, null, null, null, dwfFacade, null, null);
				    			BigDecimal nuArquivo;
				    			Element retorno = importacaoHelper.saveArquivo(finalDoc, nameFile, null, null, null);
				    			//Tratar retorno
				    			boolean inseridoPortal = retorno!=null && "S".equals(XMLUtils.getAttributeAsString(retorno, "inserido"));
				    			if(inseridoPortal) {
				    				nuArquivo = XMLUtils.getContentAsBigDecimal(retorno.getChild("nuarquivo"));
				    				emailReceiverVO.setProperty("NUARQUIVO",nuArquivo);
				    				emailReceiverVO.setProperty("MENSAGEM", "XML inserido no portal de importa\u00e7\u00e3o com sucesso.");
				    			} else if(retorno!=null) {
				    				emailReceiverVO.setProperty("MENSAGEM", "Falha ao inserir XML no portal de importa\u00e7\u00e3o: "+XMLUtils.getContentAsString(retorno) );
				    			} else {
				    				emailReceiverVO.setProperty("MENSAGEM", "Falha ao inserir XML no portal de importa\u00e7\u00e3o.");
				    			}
				    		} catch(Exception e) {
				    			e.printStackTrace();
				    			emailReceiverVO.setProperty("MENSAGEM", "Falha ao inserir XML no portal de importa\u00e7\u00e3o: "+e.getMessage());
				    		}
				    		emailReceiverPersistent.setValueObject((EntityVO) emailReceiverVO);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
		
		return result;
	}

	/**
	 * Joins the errors with " - ", so ["a","b"] becomes "a - b"; with no errors the success text
	 * is stored. It needs msgErros to be set, so it must run after processaRecebimentoEmail has
	 * started.
	 */
	public void processaLogEmailReciver() throws Exception {
		SessionHandle hnd = null;
		
		String msg = "Mensagens processadas com sucesso";
		
		if(!msgErros.isEmpty()){
			StringBuilder sb = new StringBuilder();
			for (String message : msgErros) {
				if(sb.length() > 0){
					sb.append(" - ");
				}
				sb.append(message);
			}
			msg = sb.toString();
		}
		
		final String mensagem = msg;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					DynamicVO emailReciverVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EmailReciverLog");
					emailReciverVO.setProperty("DTCONSULTA", TimeUtils.getNow());
					emailReciverVO.setProperty("QTDDOCBAIXADO", new BigDecimal(msgProcessadas));
					emailReciverVO.setProperty("MENSAGEM", mensagem.toCharArray());
					dwfFacade.createEntity("EmailReciverLog", (EntityVO) emailReciverVO);
					
				}
			});
		} finally{
			// Closes in finally; if open itself threw, hnd is still null here.
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Matches a name equal to the enum value, or a name containing lowercase "nfe" or "cte". So
	 * "nfeProc" is NFe and "cteProc" is CTe, and any other name gives "".
	 */
	private String getTipoNota(Element elemento) {
		
		if(elemento.getName().equals(TipoNota.NFE.getValue()) || elemento.getName().contains("nfe"))
			return TipoNota.NFE.getValue();
		else if (elemento.getName().equals(TipoNota.CTE.getValue())|| elemento.getName().contains("cte"))
			return TipoNota.CTE.getValue();
		else
			return "";
	
	}
	
	private String getChaveDocumento(Element elemento){
		
		String id = "";
		
		if(getTipoNota(elemento).equals(TipoNota.NFE.getValue()))
			id = XMLUtils.SimpleXPath.selectSingleNode(elemento, ".//infNFe").getAttributeValue("Id");
		else if (getTipoNota(elemento).equals(TipoNota.CTE.getValue()))
			id = XMLUtils.SimpleXPath.selectSingleNode(elemento, ".//infCte").getAttributeValue("Id");
		
		// Drops the first three characters of the Id attribute, so "ABC123" becomes "123"; an
		// empty Id gives "".
		return (!id.isEmpty()) ? id.substring(3) : "";
		
	}
	
	/**
	 * Per-file exceptions are caught in the callback and added to msgErros, so one bad attachment
	 * does not stop the others. The finally block writes the log, flags messages as seen and
	 * closes the inbox and receiver even when the run fails.
	 */
	public void processaRecebimentoEmail(final SessionHandle hnd) throws Exception, MGEModelException {
		try {
			msgErros = new ArrayList<String>();
			PersistentLocalEntity persistentConf = dwfFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[]{CHAVE_CONFIGURACAO,"T", BigDecimal.ZERO});
			final DynamicVO parametroVO = (DynamicVO) persistentConf.getValueObject();
			Element config = XMLUtils.buildDocumentFromString(new String((char[])parametroVO.getProperty("CONFIG"))).getRootElement();
			// Portal insertion is on only when the configuration attribute inseriPortalImportacao
			// is "S".
			final boolean inserirXMLPortalImportacao = "S".equals(XMLUtils.getAttributeAsString(config, "inseriPortalImportacao"));
			verificaEmails(new FileMailProcessor() {
				@Override
				public boolean process(String nameFile, InputStream input, Timestamp receivedDate)
						throws Exception {
					boolean result = false;
					try {
						result = processaArquivoXmlRecebido(input, hnd, nameFile, inserirXMLPortalImportacao);
					} catch (Exception e) {
						e.printStackTrace();
						msgErros.add(e.getMessage());
					}
					return result;
				}
			});
			salvarProximaExecucao(hnd);
		} catch (Exception e) {
			msgErros.add(e.getMessage());
			MGEModelException.throwMe(e);
		} finally {
			processaLogEmailReciver();
			marcaLidosEmailsProcessados();
			closeInbox();
			emailReciverClose();
		}
		
    }

	/**
	 * Reads the configuration again inside its own transaction and prints any exception instead of
	 * throwing it, so a scheduling failure does not fail the run.
	 */
	private void salvarProximaExecucao(SessionHandle hnd) throws Exception {
		try {
			hnd.execWithTX(new TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					try {
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						PersistentLocalEntity persistentConf = dwfEntityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[]{CHAVE_CONFIGURACAO,"T", BigDecimal.ZERO});
						DynamicVO parametroVO = (DynamicVO) persistentConf.getValueObject();
						Element config = XMLUtils.buildDocumentFromString(new String((char[])parametroVO.getProperty("CONFIG"))).getRootElement();
						// A missing attribute reads as zero, so the next run would be now.
						int intervaloConsulta = XMLUtils.getAttributeAsBigDecimalOrZero(config, "intervaloConsulta").intValue();
						// Treats intervals without convertidoEmMinutos as hours and converts them
						// once. For example, 2 becomes 120, and the flag "S" is stored so later
						// runs use 120 minutes as is.
						if(config.getAttribute("convertidoEmMinutos") == null){
							intervaloConsulta = XMLUtils.getAttributeAsBigDecimalOrZero(config, "intervaloConsulta").intValue() * 60;
							config.setAttribute("convertidoEmMinutos", "S");
							config.setAttribute("intervaloConsulta", String.valueOf(intervaloConsulta));
						}
					    // Next run time = now + interval in minutes, stored in the proximaExec
					    // attribute as dd/MM/yyyy HH:mm:ss.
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
	 * Builds the mail parameters from the servidorEmail, usuarioEmail and senhaEmail attributes;
	 * getMessages and connectionTest use them.
	 */
	public void setConfiguracao(Element configuracaoExecucao) {
		String servidorSMTP = XMLUtils.getAttributeAsString(configuracaoExecucao, "servidorEmail");
		String usuEmail = XMLUtils.getAttributeAsString(configuracaoExecucao, "usuarioEmail");
		String senhaEmail = XMLUtils.getAttributeAsString(configuracaoExecucao, "senhaEmail");
		this.mailParam = new MailReciverParam(servidorSMTP, usuEmail, senhaEmail, "S", null);
	}

	public String buscaCnpjDestinatarioNFe(Element root) {
		// Returns the text of the first dest/CNPJ element anywhere under root.
		return XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(root, ".//dest/CNPJ"));
	}

	/**
	 * Returns the CODEMP of the first Empresa whose CGC equals the CNPJ, or zero if that field is
	 * empty. Returns null when the CNPJ is empty or nothing matches, and the portal step is then
	 * skipped.
	 */
	public BigDecimal getCodEmp(String cnpj) throws Exception {
		BigDecimal codEmp = null;
		if (StringUtils.isNotEmpty(cnpj)) {
			// quotes escaped: the CNPJ comes from a received XML
			Collection<PersistentLocalEntity> empresas = dwfFacade.findByDynamicFilter("Empresa", "this.CGC = '"+cnpj.replace("'", "''")+"'");
			if (empresas!=null && !empresas.isEmpty()) {
				for (Iterator iterator = empresas.iterator(); iterator.hasNext();) {
					PersistentLocalEntity emp = (PersistentLocalEntity) iterator.next();
					DynamicVO empVO = (DynamicVO) emp.getValueObject();
					codEmp = empVO.asBigDecimalOrZero("CODEMP");
					break;
				}
			}
		}
		return codEmp;
    }
}
