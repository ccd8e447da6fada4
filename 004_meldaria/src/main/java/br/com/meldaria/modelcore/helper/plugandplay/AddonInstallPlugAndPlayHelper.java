/*
 * Installs an add-on from an uploaded package by unpacking it, reading its extension.xml, checking
 * its appkey against the gateway and against registered extensions, then building, zipping and
 * deploying an EAR that is also pushed to the cluster. The instance fields hold values read from
 * extension.xml, so prepareInitalVariables must run before any validation that uses them. A static
 * map records which user started each installation. A receiver registered at class load reads that
 * map on "module.install"/"install" messages, notifies that user and drops the entry. Static
 * helpers remove a deployed add-on and back up its additional fields.
 */
package br.com.meldaria.modelcore.helper.plugandplay;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.modelcore.cluster.update.ClusterBinaryUpdater;
import br.com.meldaria.modelcore.cluster.update.ClusterUpdatePayloads;
import br.com.meldaria.modelcore.helper.plugandplay.model.DTO.AdditionalFieldsTableDTO;
import br.com.meldaria.modelcore.helper.plugandplay.util.AddonDataPopulator;
import br.com.meldaria.modelcore.helper.plugandplay.util.AddonPropertiesUtil;
import br.com.meldaria.modelcore.helper.plugandplay.util.EarGenerator;
import br.com.meldaria.modelcore.helper.plugandplay.util.ExtUtil;
import br.com.meldaria.modelcore.helper.plugandplay.util.MsgHolder;
import br.com.meldaria.modelcore.helper.plugandplay.util.RepositoryUtil;
import br.com.meldaria.modelcore.helper.plugandplay.util.XmlUtil;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.MetadataExporter;
import br.com.meldaria.modelcore.util.AddonLegadoException;
import br.com.meldaria.modelcore.util.DeployException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.InstalacaoPlaceException;
import br.com.meldaria.skw.environment.helper.WebServiceConsoleHelper;
import br.com.meldaria.skw.environment.pkgextension.ResponseGatewayAppkey;
import br.com.meldaria.skw.environment.pkgextension.SkWExtensionInstaller;
import br.com.meldaria.skw.environment.pkgextension.metadata.ObsoleteDDController;
import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.modules.ExternalModules;

import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import com.meldaria.util.message.MessageReceiver;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class AddonInstallPlugAndPlayHelper {

    /**
     * Resource folder holding the static files that generateConfigurationFilesEAR copies into the
     * EAR configuration.
     */
    private static final String DEFAULT_PATH_STATIC_FILES = "/br/com/meldaria/modelcore/helper/plugandplay/staticfiles/";
    /**
     * Prefix of the message shown for most install failures, followed by the exception message.
     */
    public static final String FALHA_INSTALACAO_MODO_ANTIGO = "Falha Instalação EAR. Instalado modo antigo \n Motivo: ";
    public static final String ERRO_INSTALACAO_PLACE = "Erro Instalação Place \n Motivo: ";
    public static final String FALHA_DESINSTALACAO = "Falha na desinstalação do ear. ";
    /**
     * Stays empty until prepareInitalVariables reads extension.xml, so error broadcasts sent
     * before that carry an empty id.
     */
    private String idAddon = "";

    private String descAddon = "";
    private String earDirectory = "";
    private String addonAppKey = "";
    private String extPath = "";
    private Element extensionXmlAddon = null;
    /**
     * Filled on the first deploy and reused by later calls on the same instance.
     */
    private Server server;
    private File systemEar;

    private static final String APPKEY = "appkey";

    private static final Logger logger = Logger.getLogger(AddonInstallPlugAndPlayHelper.class.getName());

    /**
     * Turns each broadcast message into a user notification through notifyUser.
     */
    static MessageReceiver receiver = msg -> notifyUser(msg);

    /**
     * Shared by all instances. It is keyed by lower-cased add-on id, and each value pairs the
     * installing user's code with the add-on description.
     */
    static Map<String, Pair> usersInstallation;

    static {
        // Runs once when the class loads, so every install message on this channel reaches
        // notifyUser.
        MessageBroadcaster.getSingleton().addReceiver("module.install", "install", receiver);
        usersInstallation = new HashMap<>();
    }

    /**
     * Full install flow: extract, read metadata, validate, build EAR, deploy, then update the
     * cluster. Each failure is shown to the user before it is rethrown. The temporary files and
     * the JDBC session are released on every path.
     */
    public void doDeploydExtPlugAndPlay(byte[] exts, String nomeArquivo, String idPacote, BigDecimal codUsuLogged)
            throws Exception {
        ExtUtil extUtil = new ExtUtil();
        JdbcWrapper jdbc = null;
        Connection conn = null;
        String earName = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            // The connection is used here only by uninstall, when a DeployException rolls back a
            // deployed EAR.
            conn = jdbc.getConnection();
            if (server == null) {
                server = Server.instance();
            }

            if (systemEar == null) {
                systemEar = server.getSystemEar();
            }
            File ext = extUtil.getExtFromExts(exts, nomeArquivo);

            prepareInitalVariables(ext);

            // An add-on already listed in the system EAR's extension.xml is treated as legacy and
            // aborts the install, which the first catch turns into an error_abort broadcast.
            if (XmlUtil.checkIfAddonExistsInExtensionXml(idAddon, systemEar)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E07715", new AddonLegadoException("ADDON LEGADO INSTALADO"));
            }
            addonAppKey = XmlUtil.getValuePropertyExtensionXml(extensionXmlAddon, APPKEY);
            if (StringUtils.isEmpty(addonAppKey)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E07717",
                        new MGEModelException("APPKEY não encontrado no arquivo extension.xml."));
            }

            MsgHolder msgHolder = new MsgHolder();

            ResponseGatewayAppkey propertiesAppkey = WebServiceConsoleHelper.getPropertiesAppkey(addonAppKey);
            // verifyApkKey fills msgHolder with the reason when it rejects the key, and that text
            // becomes the exception message.
            if(!SkWExtensionInstaller.verifyApkKey(addonAppKey, idAddon, msgHolder, propertiesAppkey)){
                throw SKError.registry(TSLevel.ERROR, "CORE_E07875",
                        new MGEModelException(msgHolder.getMessage()));
            }
            // Runs before addonAppKey is replaced, so registered extensions can be matched both by
            // the gateway's application id and by the raw appkey.
            validateDataExtesion(addonAppKey, propertiesAppkey.getIdAplicacao());
            // From here the application id returned by the gateway, not the appkey from
            // extension.xml, is what goes into the EAR.
            addonAppKey = propertiesAppkey.getIdAplicacao();
            EarGenerator.generateEARStructure(earDirectory);
            String contextAddon = AddonDataPopulator.populateEarStructure(earDirectory, extPath, addonAppKey, idPacote,
                    systemEar);
            earName = idAddon + ".ear";

            // Validates the context id returned by populateEarStructure, not the id field read
            // earlier.
            validateIdAddon(contextAddon);
            EarGenerator.generateConfigurationFilesEAR(contextAddon, earDirectory, extPath, DEFAULT_PATH_STATIC_FILES,
                    systemEar);
            File file = new File(earDirectory);
            // The archive is written inside the directory being zipped, e.g.
            // /x/pkg.ext.tmp/myaddon.ear for the id myaddon.
            Path destinationPath = Paths.get(file.getPath(), earName);
            FileUtil.zipDirectory(file, destinationPath.toString(), false);
            // The entry is stored before deploy so that an install message raised during
            // deployment finds the user. The key is lower-cased, and notifyUser looks the id up
            // exactly as the message carries it.
            usersInstallation.put(idAddon != null ? idAddon.toLowerCase() : idAddon,
                    new Pair(codUsuLogged, descAddon));
            server.deploy(destinationPath.toFile(), earName, Server.DeployFileOperation.MOVE);
            // Any failure here surfaces as DeployException and triggers the rollback branch below.
            verifyAndImportFields(earName);
        } catch (AddonLegadoException e) {
            MsgHandler msgHandler = new DefaultMsgHandler();
            msgHandler.showMsg(MsgHandler.MsgType.ERROR, ERRO_INSTALACAO_PLACE + e.getMessage(), e);
            MessageBroadcaster.getSingleton()
                    .sendMessage(new Message("module.install", "install", idAddon, "error_abort"));
            throw e;
        } catch(MGEModelException e){
            MsgHandler msgHandler = new DefaultMsgHandler();
            msgHandler.showMsg(MsgHandler.MsgType.ERROR, FALHA_INSTALACAO_MODO_ANTIGO + e.getMessage(), e);
            MGEModelException.throwMe(e);
        }  catch (InterruptedException e) {
            MsgHandler msgHandler = new DefaultMsgHandler();
            msgHandler.showMsg(MsgHandler.MsgType.ERROR, FALHA_INSTALACAO_MODO_ANTIGO + e.getMessage(), e);
            throw e;
        } catch (DeployException e) {
            MsgHandler msgHandler = new DefaultMsgHandler();
            try {
                uninstall(jdbc, conn, idAddon);
            } catch (Exception ex) {
                msgHandler.showMsg(MsgHandler.MsgType.ERROR, FALHA_DESINSTALACAO + e.getMessage(), e);
            }
            msgHandler.showMsg(MsgHandler.MsgType.ERROR, FALHA_INSTALACAO_MODO_ANTIGO + e.getMessage(), e);

            MessageBroadcaster.getSingleton()
                    .sendMessage(new Message("module.install", "install", idAddon, "error_abort"));
            MGEModelException.throwMe(e);
        } catch (Exception e) {
            MsgHandler msgHandler = new DefaultMsgHandler();
            msgHandler.showMsg(MsgHandler.MsgType.ERROR, FALHA_INSTALACAO_MODO_ANTIGO + e.getMessage(), e);
            MGEModelException.throwMe(e);
        } finally {
            // Runs after every outcome so the extracted package and the session never outlive the
            // call.
            extUtil.deleteTemp();
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }

    /**
     * Submits the deployed EAR to the cluster asynchronously. Every exception, including a failure
     * to build the payload, becomes DeployException CORE_E07876 so the caller rolls back.
     */
    private void verifyAndImportFields(String earName) throws DeployException, InterruptedException {
        try {
            ClusterBinaryUpdater.updateAsync(ClusterUpdatePayloads.ofSimpleEar(new File(server.getDeploymentDir(), earName)), earName);
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07876", new DeployException(e.getMessage(), e));
        }
    }

    /**
     * The parameter shadows the field. An empty or null value means no id could be derived for the
     * EAR.
     */
    private void validateIdAddon(String idAddon) throws MGEModelException {
        if (StringUtils.isEmpty(idAddon)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07716",
                    new MGEModelException("ID não encontrado no arquivo extension.xml."));
        }
    }

    /**
     * Derives all paths from the extracted file. For /tmp/x/pkg.ext, extension.xml is read from
     * /tmp/x and the EAR is built in /tmp/x/pkg.ext.tmp.
     */
    private void prepareInitalVariables(File ext) throws MGEModelException {
        this.extPath = ext.getParent();
        String nameArquivo = "extension.xml";
        this.extensionXmlAddon = XmlUtil.getElementFromInput(nameArquivo, extPath);
        this.idAddon = XmlUtil.getTextValue(extensionXmlAddon, "id");
        this.descAddon = XmlUtil.getTextValue(extensionXmlAddon, "description");
        this.earDirectory = extPath + File.separator + ext.getName() + ".tmp";
    }

    /**
     * Looks up a registered extension by application id, then by the raw appkey. The check passes
     * when neither lookup returns an entry with an appkey child.
     */
    private void validateDataExtesion(String appkey, String idAplicacao) throws MGEModelException {
        Element registeredExtensionsByAppKey = ExternalModules.getRegisteredExtensionsByAppKey(idAplicacao);
        if(registeredExtensionsByAppKey == null || registeredExtensionsByAppKey.getChild(APPKEY) == null){
            registeredExtensionsByAppKey = ExternalModules.getRegisteredExtensionsByAppKey(appkey);
            if(registeredExtensionsByAppKey == null || registeredExtensionsByAppKey.getChild(APPKEY) == null) {
                return;
            }
        }
        String addonId = registeredExtensionsByAppKey.getChild("id").getText();
        // A matching id means the same add-on is being installed again and is allowed. A null id
        // text is also let through.
        if(addonId != null && !addonId.equals(this.idAddon)){
            throw SKError.registry(TSLevel.ERROR, "CORE_E07718",
                    new MGEModelException("Já existe um add-on instalado com esta appkey."));
        }
    }

    /**
     * Removes an installed add-on. It fails first if the EAR is absent, then clears its data
     * dictionary entries, deletes the EAR and drops its script hashes. The jdbc argument is not
     * used.
     */
    public static void uninstall(JdbcWrapper jdbc, Connection connection, String idAddon) throws Exception {
        // Builds its own Server from the jboss.home.dir property rather than reusing an instance
        // field, so it can be called statically.
        Server server = Server.instance(new File(System.getProperty("jboss.home.dir")));
        String ear = idAddon + ".ear";
        File file = new File(server.getDeploymentDir(), ear);
        ErrorHandler errorHandler = new ErrorHandler();

        if (!file.exists()) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07722", new IllegalStateException("Erro ao desinstalar Addon."));
        }

        // Entries must be marked obsolete before deleteObsoletes runs, because that call removes
        // only marked entries. An ERROR message from the deletion throws through ErrorHandler and
        // stops the uninstall before the EAR is removed.
        ObsoleteDDController.markAllAsObsolete(connection, idAddon);
        ObsoleteDDController.deleteObsoletes(errorHandler, connection);

        server.removeDeployedFile(file);

        try {
            AddonPropertiesUtil.removeHashes(idAddon);
        } catch (Exception e) {
            // The message goes through ErrorHandler, whose three-argument form throws for every
            // type, so the exception leaving here comes from that handler.
            errorHandler.showMsg(MsgHandler.MsgType.INFO,
                    "Falha ao gravar hashes. O scripts sero processado novamente na prxima inicializao.", e);
            throw e;
        }
    }

    /**
     * Backs up each additional-field table listed for the add-on and updates its controls. One
     * full custom export is saved only when at least one row exists. Any failure is logged and
     * swallowed, so callers always continue.
     */
    public static void saveAdditionalFieldsAndUpdateControls(JdbcWrapper jdbc, String idAddon) throws Exception{
        try {
            MetadataExporter meta = new MetadataExporter();
            byte[] fileSave = null;
            List<AdditionalFieldsTableDTO> rsFields = RepositoryUtil.getDataBackupAdditionalFields(idAddon, jdbc);
            for(AdditionalFieldsTableDTO campsField : rsFields) {
                // A failed export of one field is only logged, and its control update below still
                // runs.
                tryToExportFields(jdbc, idAddon, campsField, meta);
                RepositoryUtil.updateControlsAddonToDelete(jdbc, campsField);
            }
            if(!rsFields.isEmpty()) {
                fileSave = meta.exportCustomFromEntity(jdbc);
                RepositoryUtil.saveInTableTDDADB(jdbc, fileSave, idAddon);
            }

        } catch (Exception e) {
            logger.error("Não foi possível realizar o backup de campos adicionais do add-on.\n"+e.getMessage(), e);
        }
    }

    /**
     * Isolates per-table export errors so one bad table does not stop the loop in the caller.
     */
    private static void tryToExportFields(JdbcWrapper jdbc, String idAddon, AdditionalFieldsTableDTO campsField, MetadataExporter meta){
        try {
            meta.exportCustomFromFieldEntity(jdbc, campsField.getNuInst(), idAddon);
        } catch (Exception e) {
            logger.error("Não foi possível exportar dados adicionais para a tabela "+campsField.getNomeTab()+" do add-on "+idAddon+". Erro: "+e.getMessage(), e);
        }
    }

    /**
     * Reads the add-on id from the message data and the status from the sender. An id with no
     * registered user produces no notification.
     */
    private static void notifyUser(Message msg) {
        String idAddon = msg.getData().toString();
        String status = msg.getSender().toString();

        if (usersInstallation.isEmpty())
            return;

        Pair pair = usersInstallation.get(idAddon);
        if (pair == null)
            return;

        // The first element is the user code stored at install time, and the second is the add-on
        // description.
        final BigDecimal user = (BigDecimal) pair.getFirst();
        final String name = (String) pair.getSecond();
        // Upper-casing maps a sender such as "error_abort" to the ERROR_ABORT case.
        final String descricao = buildDescriptionNotification(status.toUpperCase(), name);
        final String titulo = "Meldaria Place";

        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            // Runs the notification service inside a transaction on a freshly opened session.
            hnd.execEnsuringTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    PlatformService servicoNotification = PlatformServiceFactory.getInstance()
                            .lookupService("@core:system.notification.service");
                    servicoNotification.set("titulo", titulo);
                    servicoNotification.set("descricao", descricao);
                    // The same user is both sender and recipient.
                    servicoNotification.set("codUsuRemetente", user);
                    servicoNotification.set("codUsu", user);
                    servicoNotification.execute();
                }
            });

        } catch (Exception e) {
            System.out.println("Falha ao enviar notificação");
            e.printStackTrace();
        } finally {
            // Removed whether or not sending succeeded, so each registered install yields at most
            // one notification attempt.
            usersInstallation.remove(idAddon);
            JapeSession.close(hnd);
        }
    }

    /**
     * The idAddon parameter receives the add-on description from notifyUser. Any status other than
     * the three known ones yields a fixed fallback text.
     */
    private static String buildDescriptionNotification(String status, String idAddon) {
        String description;
        switch(status){
            case "SUCCESS":
                description = "A instalação do add-on <b>" + idAddon + "</b> foi concluída com sucesso e o mesmo já está disponível no seu Meldaria OM.";
                break;
            case "ERROR_ABORT":
                description = "Foi encontrado um erro no add-on <b>" + idAddon + "</b> e a instalação foi abortada." +
                        " Entre em contato com o parceiro desenvolvedor do mesmo através dos dados nos detalhes do add-on na loja de soluções e solicite que o mesmo verifique a solução.";
                break;
            case "ERROR_NO_ABORT":
                description = "A instalação do add-on <b>" + idAddon + "</b> foi finalizada com erros. " +
                        " Entre em contato com o parceiro desenvolvedor do mesmo através dos dados nos detalhes do add-on na loja de soluções e solicite que o mesmo verifique a solução.";
                break;
            default:
                description = "Cenário não identificado";
        }
        return description;
    }

    /**
     * Handler for data dictionary cleanup in uninstall. Two-argument ERROR messages throw
     * CORE_E07724 and other types are only logged. The three-argument form throws CORE_E07725 for
     * every type.
     */
    private static class ErrorHandler implements MsgHandler {

        public void showMsg(MsgType msgType, String s) {
            if (msgType == MsgType.ERROR) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E07724", new IllegalStateException(s));
            } else {
                logger.error(msgType + s);
            }
        }

        public void showMsg(MsgType msgType, String s, Throwable throwable) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07725", new IllegalStateException(s, throwable));
        }
    }
}
