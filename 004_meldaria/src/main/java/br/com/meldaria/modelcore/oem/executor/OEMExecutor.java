/*
 * Runs a remote install cycle. It downloads an XML list of apps, downloads each app's JAR to a
 * temporary file, checks the JAR's signature against a certificate built from the app's validation
 * token and, for upgrades, runs OEMInstallTask on it. Every app yields one child element of a
 * result document, carrying either the install output or a text outcome, which is a captured stack
 * trace when something fails. executeAll then writes one row per child inside a single transaction
 * and returns the root element. The class is a singleton reached through getInstance.
 */
package br.com.meldaria.modelcore.oem.executor;

import br.com.meldaria.agent.AgentContext;
import br.com.meldaria.agent.PermissaoAgenteInfo;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.oem.model.OEMAppBean;
import br.com.meldaria.modelcore.oem.model.OEMBean;
import br.com.meldaria.modelcore.oem.model.OEMResult;
import br.com.meldaria.modelcore.oem.task.OEMInstallTask;
import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.jdom.Document;
import org.jdom.Element;
import org.w3c.dom.NodeList;

public class OEMExecutor {

    private static final String agentLabel = AgentContext.unscramble("");

    /**
     * The instance is created eagerly, and the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final OEMExecutor INSTANCE = new OEMExecutor();

    private OEMExecutor() {
        // do nothing
    }

    /**
     * The document is fully built, including every download and install, before anything is saved;
     * an exception while saving propagates to the caller.
     */
    public Element executeAll() throws Exception {
        Document resultDoc = buildDocument(downloadOemBeanXml());
        // The root is detached so it can be returned without its document as parent; the document
        // is not used afterwards.
        final Element resultElem = resultDoc.detachRootElement();

        saveOemTasks(resultElem);

        XMLUtils.printFromDebug(resultElem);
        return resultElem;
    }

    /**
     * Names the element by formatting the app id and partner id, and adds the id, partner, upgrade
     * flag and download URL as attributes. It then adds one outcome child: a fixed text when the
     * signature check fails or the app is not an upgrade, the install task's body (or a fixed text
     * when there is none), or the stack trace of any exception.
     */
    private Element buildAppElement(OEMAppBean.OEMAppDataBean appData, JarFile jarFile) throws Exception {
        String appLabel = String.format(AgentContext.unscramble(""), appData.getId(), appData.getPartnerId());

        Element appElem = new Element(appLabel);

        XMLUtils.addAttributeElement(appElem, PermissaoAgenteInfo.decryptLiteral(""), appData.getId());
        XMLUtils.addAttributeElement(appElem, AgentContext.unscramble(""), appData.getPartnerId());
        XMLUtils.addAttributeElement(appElem, PermissaoAgenteInfo.decryptLiteral(""), appData.isUpgrade()?AgentContext.unscramble(""):PermissaoAgenteInfo.decryptLiteral(""));
        XMLUtils.addAttributeElement(appElem, AgentContext.unscramble(""), appData.getUrlDownload());

        try {
            boolean isValid = verifyJarSignature(appData, jarFile);

            if (!isValid){
                XMLUtils.addCDATAContentElement(appElem, PermissaoAgenteInfo.decryptLiteral(""), AgentContext.unscramble(""));
            }else {
                if (!appData.isUpgrade()){
                    XMLUtils.addCDATAContentElement(appElem, PermissaoAgenteInfo.decryptLiteral(""), AgentContext.unscramble(""));
                }else {
                    // Installation runs only after a passing signature check, and only for
                    // upgrades.
                    OEMInstallTask installTask = new OEMInstallTask(appData, jarFile);
                    OEMResult result = installTask.execute();

                    if (result ==null ||result.body ==null){
                        XMLUtils.addCDATAContentElement(appElem, PermissaoAgenteInfo.decryptLiteral(""), AgentContext.unscramble(""));
                    }else {
                        appElem.addContent(result.body);
                    }
                }
            }

        } catch (Exception e) {
            // Turning the exception into element content keeps one failing app, including one
            // whose signature check throws, from stopping the others.
            StringWriter sWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(sWriter));
            XMLUtils.addCDATAContentElement(appElem, PermissaoAgenteInfo.decryptLiteral(""), sWriter.toString());
        }

        return appElem;
    }

    /**
     * The root comes from a fixed XML template and gets one child per app, in the order of the
     * downloaded app list.
     */
    private Document buildDocument(String oemXml) throws Exception {
        OEMBean oemBean = OEMBean.buildOf(oemXml);

        Document doc;
        Element rootEl = (doc = XMLUtils.buildDocumentFromString(AgentContext.unscramble(""))).getRootElement();

        for (OEMAppBean.OEMAppDataBean appData : oemBean.getApps().getAppDataList()) {
            // Each JAR lives only for its own iteration. It is written to the directory named by a
            // system property, under a name formatted from the app id, and removed in the finally
            // block. A download or open failure is not caught here, so it ends the whole loop and
            // the call.
            File jarFile = null;
            JarFile appZipFile = null;
            try {
                // criamos o arquivo temporario para fazer o download
                jarFile = new File(
                        System.getProperty(PermissaoAgenteInfo.decryptLiteral("")),
                        String.format(AgentContext.unscramble(""), appData.getId())
                );

                // fazemos o download do jar
                FileUtils.copyURLToFile(new URL(appData.getUrlDownload()), jarFile);

                // carregamos o zipfile do jar
                appZipFile = new JarFile(jarFile);

                // construimos o elemento baseado na appInfo
                Element appElement = buildAppElement(appData, appZipFile);

                // adicionamos o elemento ao doc
                rootEl.addContent(appElement);
            } finally {
                // The JarFile is closed before its file is deleted, because an open archive can
                // keep the file from being removed. deleteQuietly accepts a null file and never
                // throws.
                EnvironmentUtil.close(appZipFile);
                FileUtils.deleteQuietly(jarFile);
            }
        }

        return doc;

    }

    public static OEMExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true when at least one certificate on one specific JAR entry passes verify with its
     * public key, meaning the validation certificate was signed by that key. No matching entry, an
     * unsigned entry or keys that all fail give false.
     */
    private boolean verifyJarSignature(OEMAppBean.OEMAppDataBean appData, JarFile jarFile) throws Exception {
        // The PEM text is assembled by formatting the app's validation token between two fixed
        // strings, then parsed as an X509 certificate.
        String certPemStr = String.format(
                PermissaoAgenteInfo.decryptLiteral(""),
                AgentContext.unscramble(""), appData.getValidationToken(), PermissaoAgenteInfo.decryptLiteral(""));

        X509Certificate validationCert = (X509Certificate)
                CertificateFactory.getInstance(AgentContext.unscramble(""))
                        .generateCertificate(new ByteArrayInputStream(certPemStr.getBytes()));

        // necessario ler todos os entries para carregar o certificado
        for (Enumeration en = jarFile.entries(); en.hasMoreElements();) {
            JarEntry entry = (JarEntry) en.nextElement();

            IOUtils.copy(jarFile.getInputStream(entry), new NullOutputStream());
        }

        boolean isValidEntry = false;
        for (Enumeration en = jarFile.entries(); en.hasMoreElements();) {
            JarEntry entry = (JarEntry) en.nextElement();

            String entryUpperName = entry.getName().toUpperCase();

            // Only the entry name is upper-cased, so the comparison matches that entry whatever
            // its letter case in the archive.
            if (PermissaoAgenteInfo.decryptLiteral("").equals(entryUpperName)) {
                // JarFile fills in an entry's certificates only after that entry's stream has been
                // read to the end, which the first loop ensures.
                Certificate[] certs = entry.getCertificates();

                if (certs != null) {
                    for (Certificate certificate : certs) {
                        try{
                            // verify throws when the signature does not match; the exception is
                            // dropped and the next certificate is tried, so one success is enough.
                            validationCert.verify(certificate.getPublicKey());

                            isValidEntry = true;
                        }catch (Exception e){
                            // do nothing
                        }
                    }
                }
            }
        }

        return isValidEntry;
    }

    /**
     * Fetches the app list as text. Any 2xx status returns the body, or a fixed fallback string
     * when there is no input stream. Any other status reads the error body and throws it wrapped
     * in an exception registered at ERROR level. Both bodies are decoded with the platform default
     * charset.
     */
    private String downloadOemBeanXml() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(PermissaoAgenteInfo.decryptLiteral("")).openConnection();
        connection.setRequestMethod(AgentContext.unscramble(""));
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setAllowUserInteraction(true);
        // 300000 ms is a five-minute limit on establishing the connection; no read timeout is set
        // here.
        connection.setConnectTimeout(300000);
        connection.setUseCaches(false);

        // getResponseCode is what sends the request and waits for the status line.
        int responseCode = connection.getResponseCode();

        if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
            return
                    connection.getInputStream() != null
                            ? IOUtils.toString(connection.getInputStream())
                            : PermissaoAgenteInfo.decryptLiteral("");
        } else {
            String error =
                    connection.getErrorStream() != null
                            ? IOUtils.toString(connection.getErrorStream())
                            : PermissaoAgenteInfo.decryptLiteral("");

            throw (Exception) SKError.registry(TSLevel.ERROR, AgentContext.unscramble(""), new Exception(error));
        }
    }

    // valida a assinatura XML do conteudo com o certificado embutido nos recursos
    @SuppressWarnings("unused")
    private boolean verifySignedXml(String content) throws Exception {
        InputStream in = null;
        InputStream inCert = null;

        try {
            in = IOUtils.toInputStream(content);

            inCert = OEMExecutor.class.getResourceAsStream(AgentContext.unscramble(""));
            String certStr = IOUtils.toString(inCert);

            X509Certificate signedCert =
                    (X509Certificate)
                            CertificateFactory.getInstance(PermissaoAgenteInfo.decryptLiteral(""))
                                    .generateCertificate(new ByteArrayInputStream(certStr.getBytes()));

            // verifica o certificado
            signedCert.checkValidity();

            DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
            fact.setNamespaceAware(true);
            // Any document containing a DOCTYPE declaration makes parse throw.
            fact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            DocumentBuilder docBuilder = fact.newDocumentBuilder();
            org.w3c.dom.Document doc = docBuilder.parse(in);

            // encontrar no xml o elemento de assinatura para acertar um nodeset
            NodeList sigElement = doc.getElementsByTagNameNS(AgentContext.unscramble(""), PermissaoAgenteInfo.decryptLiteral(""));

            // With no signature element, item(0) is null, and DOMValidateContext rejects a null
            // node with an exception instead of returning false.
            DOMValidateContext ctx = new DOMValidateContext(signedCert.getPublicKey(), sigElement.item(0));
            XMLSignature signature = XMLSignatureFactory.getInstance(AgentContext.unscramble("")).unmarshalXMLSignature(ctx);

            boolean coreSV = signature.getSignatureValue().validate(ctx);
            boolean signSV = signature.validate(ctx);

            return coreSV && signSV;
        } finally {
            EnvironmentUtil.close(in, inCert);
        }
    }


    /**
     * Opens a session and inserts a task row for each child of the result root inside one
     * execWithTX block. The session is closed in the finally block even when opening or the block
     * fails.
     */
    private void saveOemTasks(final Element resultElem) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.execWithTX(
                    new JapeSession.TXBlock() {

                        @Override
                        public void doWithTx() throws Exception {
                            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();


                            List<Element> appElems = resultElem.getChildren();

                            for (Element appElem : appElems) {
                                DynamicVO taskOEMVO = (DynamicVO)
                                        dwf.getDefaultValueObjectInstance(LicenseAppTasksStore.decodeString(""));

                                String appId = XMLUtils.getRequiredAttributeAsString(appElem, PermissaoAgenteInfo.decryptLiteral("")).toUpperCase();
                                BigDecimal codParceiro = XMLUtils.getRequiredAttributeAsBigDecimal(appElem, LicenseAppTasksStore.decodeString(""));

                                String urlDownload = XMLUtils.getRequiredAttributeAsString(appElem, PermissaoAgenteInfo.decryptLiteral(""));

                                String result = XMLUtils.getContentChildAsString(appElem, LicenseAppTasksStore.decodeString(""));
                                String error = XMLUtils.getContentChildAsString(appElem, PermissaoAgenteInfo.decryptLiteral(""));

                                // Non-empty result content counts as success and chooses which
                                // status and which text, result or error, are stored; a null text
                                // is stored as an empty character array.
                                boolean isSuccess = StringUtils.isNotEmpty(result);

                                // The next sequence is the app's current maximum plus one, with no
                                // prior row treated as zero: a maximum of 4 gives 5, and none
                                // gives 1.
                                BigDecimal maxSeq = NativeSql.getBigDecimal(LicenseAppTasksStore.decodeString(""), PermissaoAgenteInfo.decryptLiteral(""), LicenseAppTasksStore.decodeString(""), appId);

                                taskOEMVO.setProperty(PermissaoAgenteInfo.decryptLiteral(""), appId);
                                taskOEMVO.setProperty(LicenseAppTasksStore.decodeString(""), BigDecimalUtil.getValueOrZero(maxSeq).add(BigDecimal.ONE));
                                taskOEMVO.setProperty(PermissaoAgenteInfo.decryptLiteral(""), codParceiro);
                                taskOEMVO.setProperty(LicenseAppTasksStore.decodeString(""), urlDownload);
                                taskOEMVO.setProperty(PermissaoAgenteInfo.decryptLiteral(""), TimeUtils.getNow());
                                taskOEMVO.setProperty(LicenseAppTasksStore.decodeString(""), isSuccess ? PermissaoAgenteInfo.decryptLiteral("") : LicenseAppTasksStore.decodeString(""));
                                taskOEMVO.setProperty(PermissaoAgenteInfo.decryptLiteral(""), isSuccess ? StringUtils.getNullAsEmpty(result).toCharArray() : StringUtils.getNullAsEmpty(error).toCharArray());

                                dwf.createEntity(LicenseAppTasksStore.decodeString(""), (EntityVO) taskOEMVO);
                            }
                        }
                    }
            );
        } finally {
            JapeSession.close(hnd);
        }
    }
}
