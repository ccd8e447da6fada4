/*
 * Downloads mail from the configured mailboxes and pulls out XML attachments, either sent directly
 * or packed in zip archives. Each NF-e or CT-e document is recorded once in EmailReciver and can
 * also be sent to the XML import portal. configProcessaRecebimentoEmail sets mailParam for each
 * mailbox and calls processaRecebimentoEmail, which walks messages through verificaEmails and
 * processaAnexos and passes each matching stream to processaArquivoXmlRecebido through a
 * FileMailProcessor. Instance state links these steps: msgErros and msgProcessadas feed the
 * EmailReciverLog row, and menssagensLidas holds the fetched messages that are flagged as seen
 * before the inbox closes.
 */
package br.com.meldaria.modelcore.recivers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CTeXMLUtils;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.enuns.TipoNota;
import br.com.meldaria.nfe.util.CryptUtil;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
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
     * Receiver shared by every mailbox in a run; the constructor attaches MultPartFilter to it, so
     * that filter decides which fetched messages reach verificaEmails.
     */
    private EmailReceiver emailReciver = new EmailReceiver();
    /**
     * Connection parameters of the mailbox being read; they stay null until a setConfiguracao
     * overload or configProcessaRecebimentoEmail assigns them, and getMessages and connectionTest
     * pass them on as they are.
     */
    private MailReciverParam mailParam;
    /**
     * Holds ".xml": zip entries must end with it, while plain attachments only need to contain it
     * anywhere in the lowercased name.
     */
    private String prefixoArquivo;
    /**
     * Every message returned by getMessages is added here, whether or not an attachment was
     * processed, so marcaLidosEmailsProcessados flags all of them; nothing in the class ever
     * clears the list.
     */
    private Collection<Message> menssagensLidas;
    private EntityFacade dwfFacade;
    /**
     * Counts files, not messages: it goes up once per attachment or zip entry for which the
     * processor returned true, and verificaEmails resets it to zero.
     */
    private int msgProcessadas = 0;
    /**
     * Created anew by each processaRecebimentoEmail call; processaLogEmailReciver reads it, so
     * that method depends on this list being set first.
     */
    private List<String> msgErros;
    /**
     * First part of the ConfiguracaoRecurso key, which is completed by "T" and zero in every
     * lookup of this class.
     */
    public static final String CHAVE_CONFIGURACAO = "br.com.meldaria.ConfiguracaoEmail.conf";

    /**
     * Sets the attachment suffix, the empty list of read messages, the message filter and the DWF
     * facade used by all entity lookups and writes.
     */
    public EmailJobHelpper() throws Exception {
        prefixoArquivo = ".xml";
        menssagensLidas = new ArrayList<Message>();
        emailReciver.addMessageFilter(new MultPartFilter());
        dwfFacade = EntityFacadeFactory.getDWFFacade();
    }

    /**
     * Fetches the filtered messages, registers each for later SEEN flagging and walks its MIME
     * tree; a message without a received date is stamped with the current time so the processor
     * always gets a timestamp.
     */
    public void verificaEmails(FileMailProcessor processFileMail) throws Exception {
        Collection<Message> messages = getMessages();
        msgProcessadas = 0;
        Iterator<Message> iter = messages.iterator();
        while (iter.hasNext()) {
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
     * Recurses through nested multiparts until it reaches leaf body parts. Only parts with
     * disposition "attachment" and a non-empty file name are handled, so inline parts and
     * top-level non-multipart messages are skipped.
     */
    private void processaAnexos(Part p, Date receivedData, FileMailProcessor processFileMail) throws Exception {
        if (p.getContent() instanceof Multipart) {
            Multipart multipart = (Multipart) p.getContent();
            int count = multipart.getCount();
            for (int i = 0; i < count; i++) {
                processaAnexos(multipart.getBodyPart(i), receivedData, processFileMail);
            }
        } else if (p instanceof BodyPart) {
            BodyPart bodyPart = (BodyPart) p;
            String nomeArquivo = StringUtils.getEmptyAsNull(bodyPart.getFileName());
            if ("attachment".equalsIgnoreCase(bodyPart.getDisposition()) && nomeArquivo != null) {
                // For a zip, each entry whose lowercased name ends in ".xml" is handed to the
                // processor. The name passed is the zip's attachment name, not the entry's, so
                // "notas.zip" holding a.xml and b.xml yields two calls named "notas.zip".
                if (nomeArquivo.toLowerCase().endsWith(".zip")) {
                    ZipInputStream zip = new ZipInputStream(bodyPart.getInputStream());
                    ZipEntry zipEntry = null;
                    while ((zipEntry = zip.getNextEntry()) != null) {
                        if (zipEntry.getName().toLowerCase().endsWith(prefixoArquivo)) {
                            // The wrapper turns close() into closeEntry(), so a processor that
                            // closes its stream ends only the current entry and the zip stream
                            // stays readable for getNextEntry.
                            FilterInputStream fis = new FilterInputStream(zip) {
                                public void close() throws IOException {
                                    zip.closeEntry();
                                }
                            };
                            if (processFileMail.process(nomeArquivo, fis, new Timestamp(receivedData.getTime()))) {
                                msgProcessadas++;
                            }
                            // Closes the entry again when the processor left it open; any error
                            // here is swallowed, since the entry may already be closed through the
                            // wrapper.
                            try {
                                zip.closeEntry();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } else if (nomeArquivo.toLowerCase().contains(prefixoArquivo)) {
                    if (processFileMail.process(nomeArquivo, bodyPart.getInputStream(), new Timestamp(receivedData.getTime()))) {
                        msgProcessadas++;
                    }
                }
            }
        }
    }

    /**
     * Relies on mailParam having been set first, by a setConfiguracao overload or by
     * configProcessaRecebimentoEmail.
     */
    public Collection<Message> getMessages() throws Exception {
        return emailReciver.reciveMail(mailParam);

    }

    public void connectionTest() throws Exception {
        emailReciver.connectionTest(mailParam);
    }

    /**
     * Flags every message gathered by verificaEmails as seen; a failure on one message is printed
     * and the loop moves on to the next one.
     */
    public void marcaLidosEmailsProcessados() {
        Iterator<Message> iter = menssagensLidas.iterator();
        while (iter.hasNext()) {
            Message message = (Message) iter.next();
            try {
                message.setFlag(Flags.Flag.SEEN, true);
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same hardened parse as getDocument, returning only the root element.
     */
    public static Element getElementRoot(InputStream input) throws Exception {

        SAXBuilder builder = new SAXBuilder();
        // XML recebido por e-mail: não resolve entidades externas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document document = builder.build(input);
        return document.getRootElement();
    }

    public static Document getDocument(InputStream input) throws Exception {

        SAXBuilder builder = new SAXBuilder();
        // XML recebido por e-mail: não resolve entidades externas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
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
     * Because && binds tighter than ?:, this reads as (multipart and flags present) ? not seen :
     * true. Unseen multipart messages pass, seen multipart messages are dropped, and non-multipart
     * messages or ones without flags always pass; a MessagingException rejects the message.
     */
    private class MultPartFilter implements EmailReceiver.MessageFilter {
        public boolean filter(Message message) {
            try {
                Flags flags = message.getFlags();
                return message.isMimeType("multipart/*") && flags != null ? !flags.contains(Flags.Flag.SEEN) : true;
            } catch (MessagingException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Callback for each XML attachment or zip entry. A true result counts one processed document
     * in msgProcessadas, and closing the stream is allowed.
     */
    public interface FileMailProcessor {
        public boolean process(String nameFile, InputStream input, Timestamp receivedDate) throws Exception;
    }


    /**
     * Same as the five-argument overload with the company-group restriction turned off.
     */
    public boolean processaArquivoXmlRecebido(final InputStream input, final JapeSession.SessionHandle hnd, final String nameFile, final boolean inserirXMLPortalImportacao) throws Exception {
        return processaArquivoXmlRecebido(input, hnd, nameFile, inserirXMLPortalImportacao, false);
    }

    /**
     * Parses the XML, works out whether it is an NF-e or CT-e and its key, and stores it once in
     * EmailReciver. Returns false for a duplicate or an unknown document type, and true for a new
     * NF-e or CT-e even when the company-group check keeps it from being saved. The portal step
     * runs only when a new record was saved.
     */
    public boolean processaArquivoXmlRecebido(final InputStream input, final JapeSession.SessionHandle hnd, final String nameFile, final boolean inserirXMLPortalImportacao, final boolean aprSomenteXMLNFeGrupo) throws Exception {
        boolean result = false;
        Document doc = getDocument(input);
        final Element notaRecebida = doc.getRootElement();
        // A nested NFe or CTe element is searched first; the root-name checks below then cover a
        // file whose root is that element itself.
        Element nfe = XMLUtils.SimpleXPath.selectSingleNode(notaRecebida, ".//NFe");
        Element cte = XMLUtils.SimpleXPath.selectSingleNode(notaRecebida, ".//CTe");
        if (notaRecebida.getName().equals("NFe")) {
            nfe = notaRecebida;
        } else if (notaRecebida.getName().equals("CTe")) {
            cte = notaRecebida;
        }
        String tipoNota = "";
        if (nfe != null) {
            tipoNota = TipoNota.NFE.getValue();
        } else if (cte != null) {
            tipoNota = TipoNota.CTE.getValue();
        }
        // The key comes from getChaveDocumento, which decides the type from the root name alone,
        // so a wrapped document can have a type here but an empty key.
        String chaveDoc = getChaveDocumento(notaRecebida);
        XMLOutputter out = new XMLOutputter(Format.getRawFormat());
        // Raw format keeps the stored XML exactly as it was parsed, with no pretty-printing
        // whitespace added.
        final char[] xml = out.outputString(notaRecebida).toCharArray();
        final String tpNota = tipoNota;
        BigDecimal nuMail = null;
        boolean cnpjNfeExistente = true;
        if (!tpNota.isEmpty()) {
            Collection<?> emails = null;
            // Looks for an earlier record with the same type and key; any match makes the method
            // return false at once and skips the portal step.
            FinderWrapper finderEmail = new FinderWrapper("EmailReciver", "this.TIPONOTA = ? AND this.CHAVEDOC = ?", new Object[]{tpNota, chaveDoc});
            emails = dwfFacade.findByDynamicFinder(finderEmail);
            if (!emails.isEmpty()) {
                return false;
            } else {
                result = true;
                Collection<String> cnpjsValidos = new ArrayList<String>();
                // These CNPJs are looked up only for NF-e, so for a CT-e the list stays empty and
                // the group restriction below never applies.
                String cnpjDestinatarioNFe = TipoNota.NFE.getValue().equals(tpNota) ? buscaCnpjDestinatarioNFe(notaRecebida) : null;
                String cnpjTransportadoraNFe = TipoNota.NFE.getValue().equals(tpNota) ? buscaCnpjTransportadoraNFe(notaRecebida) : null;
                if (StringUtils.isNotEmpty(cnpjDestinatarioNFe)) {
                    cnpjsValidos.add(cnpjDestinatarioNFe);
                }
                if (StringUtils.isNotEmpty(cnpjTransportadoraNFe)) {
                    cnpjsValidos.add(cnpjTransportadoraNFe);
                }
                // With the restriction on, the NF-e is saved only when its recipient or carrier
                // CNPJ matches an active company with CODEMP above zero. If neither matches,
                // cnpjNfeExistente goes false, nothing is written and nuMail stays null.
                if (aprSomenteXMLNFeGrupo && TipoNota.NFE.getValue().equals(tpNota) && !cnpjsValidos.isEmpty()) {
                    Collection<?> empresas = null;
                    FinderWrapper finder = null;
                    finder = new FinderWrapper("Empresa", "this.CGC inCollection[0] AND this.CODEMP > 0 AND EmpresaFinanceiro->ATIVO = 'S'");
                    finder.setFinderArguments(new Object[]{cnpjsValidos});
                    empresas = dwfFacade.findByDynamicFinder(finder);
                    if (empresas.isEmpty()) {
                        cnpjNfeExistente = false;
                    }
                }
                if (cnpjNfeExistente) {
                    // The value object is built outside the transaction and filled inside it, so
                    // NUMAIL can be read from the same object once the block finishes.
                    final DynamicVO emailReciverVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EmailReciver");
                    JapeSession.SessionHandle hnd2 = JapeSession.open();
                    hnd2.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            emailReciverVO.setProperty("DTDOWNLOAD", TimeUtils.getNow());
                            emailReciverVO.setProperty("TIPONOTA", tpNota);
                            emailReciverVO.setProperty("CHAVEDOC", chaveDoc);
                            emailReciverVO.setProperty("XML", xml);
                            EntityFacadeFactory.getDWFFacade().createEntity("EmailReciver", (EntityVO) emailReciverVO);
                        }
                    });
                    // nuMail is the link to the portal step below, which only runs when it is
                    // non-null.
                    nuMail = emailReciverVO.asBigDecimal("NUMAIL");
                    JapeSession.close(hnd2);
                }
            }
        }
        if (inserirXMLPortalImportacao) {
            // Needs a stored record; duplicates, unknown types and NF-e rejected by the group
            // check never reach the portal.
            if ((TipoNota.NFE.getValue().equals(tpNota) || TipoNota.CTE.getValue().equals(tpNota)) && nuMail != null) {
                BigDecimal codEmpresa = null;
                // For NF-e the company is matched on the recipient CNPJ/CPF first and on the
                // carrier CNPJ when that finds nothing; for CT-e it is the lowest CODEMP matching
                // the service taker.
                if (TipoNota.NFE.getValue().equals(tpNota)) {
                    codEmpresa = getCodEmp(buscaCnpjDestinatarioNFe(notaRecebida));
                    if (codEmpresa == null) {
                        codEmpresa = getCodEmp(buscaCnpjTransportadoraNFe(notaRecebida));
                    }
                }
                final BigDecimal codEmp = TipoNota.NFE.getValue().equals(tpNota) ? codEmpresa : getEmpresaTomadoraServico(notaRecebida);
                final BigDecimal nuMailImp = nuMail;
                JapeSession.SessionHandle hnd3 = JapeSession.open();
                hnd3.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        try {
                            PersistentLocalEntity emailReceiverPersistent = dwfFacade.findEntityByPrimaryKey("EmailReciver", nuMailImp);
                            DynamicVO emailReceiverVO = (DynamicVO) emailReceiverPersistent.getValueObject();
                            try {
                                if (codEmp != null) {
                                    if (TipoNota.CTE.getValue().equals(tpNota)) {
                                        // The session flag is set only for CT-e, right before
                                        // saveArquivo, so the import helper can tell a CT-e that
                                        // arrived through the mail box.
                                        JapeSession.putProperty("br.com.meldaria.mgecom.inserir.xml.cte.caixa.email", true);
                                    }
                                    ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, null, null, null, dwfFacade, null, null);
                                    Element retorno = importacaoHelper.saveArquivo(doc, nameFile, null, buildConfPortalImportacaoXML(), null);
                                    // Success counts only when the returned element has
                                    // inserido="S"; in that case its nuarquivo child is stored in
                                    // NUARQUIVO.
                                    boolean inseridoPortal = (retorno != null && "S".equals(XMLUtils.getAttributeAsString(retorno, "inserido")));
                                    if (inseridoPortal) {
                                        BigDecimal nuArquivo = XMLUtils.getContentAsBigDecimal(retorno.getChild("nuarquivo"));
                                        emailReceiverVO.setProperty("NUARQUIVO", nuArquivo);
                                        emailReceiverVO.setProperty("MENSAGEM", "XML inserido no portal de importação com sucesso.");
                                    } else {
                                        if (retorno != null) {
                                            emailReceiverVO.setProperty("MENSAGEM", "Falha ao inserir XML no portal de importação: " + XMLUtils.getContentAsString(retorno));
                                        } else {
                                            emailReceiverVO.setProperty("MENSAGEM", "Falha ao inserir XML no portal de importação.");
                                        }
                                    }
                                } else {
                                    // With no matching company, the message names the missing
                                    // party, and for CT-e the taker's CPF/CNPJ from infCte is
                                    // appended so the record shows which document to register.
                                    if (TipoNota.NFE.getValue().equals(tpNota)) {
                                        emailReceiverVO.setProperty("MENSAGEM", "\"Falha ao inserir XML no portal de importação: Não há no sistema uma empresa compatível com o destinatário ou transportadora da NF-e.");
                                    } else {
                                        emailReceiverVO.setProperty("MENSAGEM", "\"Falha ao inserir XML no portal de importação: Não há no sistema uma empresa compatível com a tomadora do CT-e.");
                                        Element infCte = XMLUtils.SimpleXPath.selectSingleNode(notaRecebida, ".//" + "infCte");
                                        if (infCte != null) {
                                            String cpfCnpj = CTeXMLUtils.getCpfCnpjTomador(infCte);
                                            emailReceiverVO.setProperty("MENSAGEM", emailReceiverVO.asString("MENSAGEM") + " CNPJ/CPF: " + cpfCnpj);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                emailReceiverVO.setProperty("MENSAGEM", "Falha ao inserir XML no portal de importação: " + e.getMessage());
                            }
                            // Writes the message and any NUARQUIVO back to the stored EmailReciver
                            // record; errors in this block are only printed, so the method's
                            // result is not affected.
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
     * Loads the import portal configuration, or returns null when no record exists. If codTipOpCte
     * is non-zero, it appends a paramsCte element holding copies of every direct child, name and
     * text only.
     */
    private Element buildConfPortalImportacaoXML() throws Exception {
        Element config = null;
        try {
            DynamicVO confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{"br.com.meldaria.cac.ImportacaoXMLNota.config", "T", BigDecimal.ZERO});
            if (confVO != null) {
                Document doc = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
                config = doc.detachRootElement();
                if (config != null) {
                    try {
                        BigDecimal codTipOperCTeTerceiro = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(config, "codTipOpCte"));
                        if (codTipOperCTeTerceiro.intValue() != 0) {
                            Element paramsCte = new Element("paramsCte");
                            // The copies are collected in a new element and added after the loop,
                            // so config's live child list is not changed while it is being
                            // iterated. Children <codTipOpCte>5</codTipOpCte><x>a</x> produce
                            // paramsCte containing those same two elements.
                            Iterator<?> ite = config.getChildren().iterator();
                            while (ite.hasNext()) {
                                Element param = (Element) ite.next();
                                paramsCte.addContent(new Element(param.getName()).setText(param.getText()));
                            }
                            config.addContent(paramsCte);
                        }
                    } catch (IllegalArgumentException ignored) { }
                }
            }
        } catch (FinderException ignored) { }
        return config;
    }

    /**
     * Writes one EmailReciverLog row per mailbox run with the time, the processed-file count and
     * either the success text or all errors joined by " - ". For example, errors "a" and "b" give
     * "a - b".
     */
    public void processaLogEmailReciver() throws Exception {
        String msg;
        JapeSession.SessionHandle hnd = null;
        msg = "Mensagens processadas com sucesso";
        // A null exception message is appended as the text "null".
        if (!msgErros.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String message : msgErros) {
                if (sb.length() > 0) {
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
        } finally {
            // The session is closed even when the insert fails; the exception still propagates to
            // the caller.
            JapeSession.close(hnd);
        }
    }

    /**
     * Compares the element's name only: an exact match with the enum value, or the lowercase
     * substrings "nfe" and "cte", which are case-sensitive. Any other name gives the empty string.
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
     * Returns the Id attribute of infNFe or infCte without its first three characters, so an Id of
     * "ABC123" gives "123"; an empty Id or an unknown type gives "".
     */
    private String getChaveDocumento(Element elemento) {
        String id = "";
        if (getTipoNota(elemento).equals(TipoNota.NFE.getValue())) {
            id = XMLUtils.SimpleXPath.selectSingleNode(elemento, ".//" + "infNFe").getAttributeValue("Id");
        } else if (getTipoNota(elemento).equals(TipoNota.CTE.getValue())) {
            id = XMLUtils.SimpleXPath.selectSingleNode(elemento, ".//" + "infCte").getAttributeValue("Id");
        }
        return !id.isEmpty() ? id.substring(3) : "";
    }

    /**
     * Runs one mailbox: reads the two portal flags from the configuration record, processes every
     * attachment and schedules the next run. A failure on one file is caught in the callback,
     * added to msgErros and counted as unprocessed, so the other files still run.
     */
    public void processaRecebimentoEmail(final JapeSession.SessionHandle hnd) throws Exception, MGEModelException {
        try {
            msgErros = new ArrayList<String>();
            PersistentLocalEntity persistentConf = dwfFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[]{CHAVE_CONFIGURACAO, "T", BigDecimal.ZERO});
            final DynamicVO parametroVO = (DynamicVO) persistentConf.getValueObject();
            Element config = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) parametroVO.getProperty("CONFIG"))).getRootElement();
            final boolean inserirXMLPortalImportacao = "S".equals(XMLUtils.getAttributeAsString(config, "inseriPortalImportacao"));
            final boolean aprSomenteXMLNFeGrupo = "S".equals(XMLUtils.getAttributeAsString(config, "aprSomenteXMLNFeGrupo"));
            verificaEmails(new FileMailProcessor() {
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
            // Reached only when reading mail succeeded; after an exception, the catch records the
            // message and hands the exception to MGEModelException.throwMe.
            salvarProximaExecucao(hnd);
        } catch (Exception e) {
            msgErros.add(e.getMessage());
            MGEModelException.throwMe(e);
        } finally {
            // Runs even after a failure, in this order: the log row, then SEEN flags while the
            // inbox is still open, since JavaMail needs the folder open to change flags, then the
            // inbox and the receiver are closed.
            processaLogEmailReciver();
            marcaLidosEmailsProcessados();
            closeInbox();
            emailReciverClose();
        }
    }

    /**
     * Stores the next execution time as "dd/MM/yyyy HH:mm:ss" in the configuration XML. Every
     * error is printed and swallowed, so a scheduling failure never fails the mail run.
     */
    private void salvarProximaExecucao(JapeSession.SessionHandle hnd) throws Exception {
        try {
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    try {
                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                        PersistentLocalEntity persistentConf = dwfEntityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[]{CHAVE_CONFIGURACAO, "T", BigDecimal.ZERO});
                        DynamicVO parametroVO = (DynamicVO) persistentConf.getValueObject();
                        Element config = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) parametroVO.getProperty("CONFIG"))).getRootElement();
                        int intervaloConsulta = XMLUtils.getAttributeAsBigDecimalOrZero(config, "intervaloConsulta").intValue();
                        // Converts the stored interval once: without the convertidoEmMinutos
                        // marker the value is multiplied by 60 and written back with the marker. A
                        // stored 2 becomes 120, and later runs read 120 directly.
                        if (config.getAttribute("convertidoEmMinutos") == null) {
                            intervaloConsulta = XMLUtils.getAttributeAsBigDecimalOrZero(config, "intervaloConsulta").intValue() * 60;
                            config.setAttribute("convertidoEmMinutos", "S");
                            config.setAttribute("intervaloConsulta", String.valueOf(intervaloConsulta));
                        }
                        // Adds intervaloConsulta minutes to the current time, as set by the
                        // Calendar.MINUTE unit; a missing or zero interval schedules the next run
                        // for now.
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
     * Builds mailParam from configuration attributes: an empty connection type defaults to "S", an
     * empty certificate flag becomes null, and a missing qtdDias becomes zero.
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
        mailParam = new MailReciverParam(servidorSMTP, usuEmail, senhaEmail, tipoConexao, null, ignorarCertificado, qtdDias);
    }

    /**
     * Builds mailParam from a TGFEMP row. The port is appended only when above zero, and JDBC
     * getInt returns 0 for SQL NULL, so server "srv" with port 995 gives "srv:995" and a null port
     * leaves "srv".
     */
    public void setConfiguracao(ResultSet rsConfig) throws Exception {
        String servidorSMTP = rsConfig.getString("SERVIDORSMTPXML");
        if (rsConfig.getInt("PORTASMTPXML") > 0) {
            servidorSMTP += ":" + rsConfig.getInt("PORTASMTPXML");
        }
        String usuEmail = rsConfig.getString("USUARIOSMTPXML");
        CryptUtil crypt = new CryptUtil();
        // The stored password is passed through CryptUtil.decrypt before it goes into mailParam.
        String senhaEmail = crypt.decrypt(rsConfig.getString("SENHASMTPXML"));
        String tipoConexao = rsConfig.getString("TIPCONEXSMTPXML");
        String ignorarCertificado = rsConfig.getString("IGCERTIFSMTPXML");
        int qtdDias = rsConfig.getInt("QTDDIAS");
        tipoConexao = StringUtils.isEmpty(tipoConexao) ? "S" : tipoConexao;
        ignorarCertificado = StringUtils.isEmpty(ignorarCertificado) ? null : ignorarCertificado;
        mailParam = new MailReciverParam(servidorSMTP, usuEmail, senhaEmail, tipoConexao, null, ignorarCertificado, qtdDias);
    }

    /**
     * Returns the recipient CNPJ, falling back to the recipient CPF when the CNPJ node is missing
     * or empty.
     */
    public String buscaCnpjDestinatarioNFe(Element root) {
        String cgc = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(root, ".//dest/CNPJ"));
        if (StringUtils.isEmpty(cgc)) {
            cgc = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(root, ".//dest/CPF"));
        }
        return cgc;
    }

    /**
     * Returns the CODEMP of the first company whose CGC equals the argument, or null for an empty
     * argument or no match; a match without CODEMP gives zero, not null.
     */
    public BigDecimal getCodEmp(String cnpj) throws Exception {
        BigDecimal codEmp = null;
        if (StringUtils.isNotEmpty(cnpj)) {
            FinderWrapper finder = new FinderWrapper("Empresa", "this.CGC = ?", new Object[]{cnpj});
            Collection<DynamicVO> empresas = dwfFacade.findByDynamicFinderAsVO(finder);
            if (empresas != null && !empresas.isEmpty()) {
                Iterator<DynamicVO> iterator = empresas.iterator();
                if (iterator.hasNext()) {
                    DynamicVO empVO = (DynamicVO) iterator.next();
                    codEmp = empVO.asBigDecimalOrZero("CODEMP");
                }
            }
        }
        return codEmp;
    }

    /**
     * Finds the CT-e service taker's CPF/CNPJ in infCte and returns the lowest CODEMP above zero
     * registered with it, or null when there is no infCte, no document number or no company.
     */
    private BigDecimal getEmpresaTomadoraServico(Element notaRecebida) throws Exception {
        BigDecimal codEmp = null;
        Element infCte = XMLUtils.SimpleXPath.selectSingleNode(notaRecebida, ".//" + "infCte");
        if (infCte != null) {
            String cpfCnpj = CTeXMLUtils.getCpfCnpjTomador(infCte);
            if (StringUtils.isNotEmpty(cpfCnpj)) {
                FinderWrapper finder = new FinderWrapper("Empresa", "this.CGC = ? AND this.CODEMP > 0");
                finder.setFinderArguments(new Object[]{cpfCnpj});
                finder.setOrderBy("this.CODEMP ASC");
                Collection<DynamicVO> empresas = dwfFacade.findByDynamicFinderAsVO(finder);
                Iterator<DynamicVO> iterator = empresas.iterator();
                if (iterator.hasNext()) {
                    DynamicVO empVO = (DynamicVO) iterator.next();
                    codEmp = empVO.asBigDecimal("CODEMP");
                }
            }
        }
        return codEmp;
    }

    /**
     * Reads every TSISMTP account marked UTILDOWNXML = 'S' and runs processaRecebimentoEmail for
     * each, then reads either each TGFEMP mailbox or the config's own mailbox. The returned
     * messages hold only the notice that no per-company setup exists.
     */
    public Collection<String> configProcessaRecebimentoEmail(Element config, JapeSession.SessionHandle hnd, JdbcWrapper jdbc) throws Exception, MGEModelException {
        String confEmailPorEmpresa = XMLUtils.getAttributeAsString(config, "confEmailPorEmpresa");
        Collection<String> mensagens = new ArrayList<String>();
        ResultSet rsContasSMTP = null;
        NativeSql queContasSMTP = new NativeSql(jdbc);
        try {
            queContasSMTP.appendSql("SELECT TIPO ");
            queContasSMTP.appendSql("\t, USUARIO ");
            queContasSMTP.appendSql("\t, SENHA ");
            queContasSMTP.appendSql("\t, REMETENTE ");
            queContasSMTP.appendSql("\t, IGNORACERTIFICADO ");
            queContasSMTP.appendSql("\t, SERVIDORPOP ");
            queContasSMTP.appendSql("\t, PORTAPOP ");
            queContasSMTP.appendSql("\t, TIPO ");
            queContasSMTP.appendSql("FROM TSISMTP ");
            queContasSMTP.appendSql("WHERE UTILDOWNXML = 'S' ");
            rsContasSMTP = queContasSMTP.executeQuery();
            while (rsContasSMTP.next()) {
                String servidor = rsContasSMTP.getString("SERVIDORPOP");
                String porta = rsContasSMTP.getString("PORTAPOP");
                String usuEmail = rsContasSMTP.getString("USUARIO");
                // TSISMTP passwords are Base64-decoded, unlike the TGFEMP passwords, which go
                // through CryptUtil in setConfiguracao(ResultSet).
                String senhaEmail = new String(Base64Impl.decode(rsContasSMTP.getString("SENHA")));
                String tipoConexao = rsContasSMTP.getString("TIPO");
                String ignorarCertificado = rsContasSMTP.getString("IGNORACERTIFICADO");
                // qtdDias comes from the XML config, not from the account row, so every account
                // uses the same day range.
                int qtdDias = XMLUtils.getAttributeAsBigDecimalOrZero(config, "qtdDias").intValue();
                tipoConexao = StringUtils.isEmpty(tipoConexao) ? "S" : tipoConexao;
                ignorarCertificado = StringUtils.isEmpty(ignorarCertificado) ? null : ignorarCertificado;
                if (StringUtils.isNotEmpty(porta)) {
                    servidor = servidor + ":" + porta;
                }
                mailParam = new MailReciverParam(servidor, usuEmail, senhaEmail, tipoConexao, null, ignorarCertificado, qtdDias);
                processaRecebimentoEmail(hnd);
            }
        } finally {
            JdbcUtils.closeResultSet(rsContasSMTP);
            NativeSql.releaseResources(queContasSMTP);
        }
        // Any non-empty value other than "N" switches to per-company mailboxes; otherwise the
        // mailbox described by config's own attributes is read.
        if (StringUtils.getEmptyAsNull(confEmailPorEmpresa) != null && !"N".equals(confEmailPorEmpresa)) {
            ResultSet rs = null;
            NativeSql sqlConfEmp = new NativeSql(jdbc);
            try {
                Boolean temConfPorEmpresa = false;
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT SERVIDORSMTPXML,PORTASMTPXML,USUARIOSMTPXML,SENHASMTPXML,TIPCONEXSMTPXML,IGCERTIFSMTPXML");
                // qtdDias is added as a literal QTDDIAS column so that setConfiguracao(ResultSet)
                // can read it the same way as the mailbox columns.
                sql.append(", " + XMLUtils.getAttributeAsBigDecimalOrZero(config, "qtdDias").intValue() + " AS QTDDIAS");
                sql.append(" FROM TGFEMP ");
                sql.append(" WHERE ");
                // Only rows with server, user, password and connection type all filled are used;
                // the port and certificate flag may be null.
                sql.append(" SERVIDORSMTPXML IS NOT NULL ");
                sql.append(" AND USUARIOSMTPXML IS NOT NULL ");
                sql.append(" AND SENHASMTPXML IS NOT NULL ");
                sql.append(" AND TIPCONEXSMTPXML IS NOT NULL ");
                sqlConfEmp.appendSql(sql.toString());
                rs = sqlConfEmp.executeQuery();
                while (rs.next()) {
                    temConfPorEmpresa = true;
                    setConfiguracao(rs);
                    processaRecebimentoEmail(hnd);
                }
                if (!temConfPorEmpresa) {
                    mensagens.add("Não existe nenhum cadastro de e-mail nas \npreferências da empresa na aba 'Conf.Leitura XML/E-mail'");
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
                NativeSql.releaseResources(sqlConfEmp);
            }
        } else {
            setConfiguracao(config);
            processaRecebimentoEmail(hnd);
        }
        return mensagens;
    }

    /**
     * Carrier lookup covers CNPJ only; unlike the recipient lookup, it has no CPF fallback.
     */
    public String buscaCnpjTransportadoraNFe(Element root) {
        return XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(root, ".//transporta/CNPJ"));
    }
}
