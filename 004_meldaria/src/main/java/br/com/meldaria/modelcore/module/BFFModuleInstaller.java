/*
 * Queries a package repository for BFF modules and decides, per module, whether a newer build fits
 * the installed system version. It downloads the recommended package to the temp directory with
 * retries and installs it through ModuleInstaller. The static async entry points list module names
 * and queue one AsyncAction task per module; each task builds its own installer and runs
 * installAndUpdateBffModule, which installs only when the repository asks for an upgrade. Each
 * returnInASingleConnection call runs its work inside a JapeSession transaction with one JDBC
 * connection. Failures inside a queued task are logged, not rethrown.
 */
package br.com.meldaria.modelcore.module;

import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.SystemBinaryInfo;
import br.com.meldaria.skw.environment.builder.HttpRequestBuilder;
import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.upd.Pkg;
import br.com.meldaria.skw.environment.upd.PkgProperties;
import br.com.meldaria.skw.environment.upd.module.DeploymentFilterClient;
import br.com.meldaria.skw.environment.upd.module.ModuleDTO;
import br.com.meldaria.skw.environment.upd.module.ModuleEarFileFilter;
import br.com.meldaria.skw.environment.upd.module.ModuleInstaller;
import br.com.meldaria.skw.environment.upd.module.ModuleParamsHelper;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skw.environment.utils.PkgRepositoryHttpClient;
import br.com.meldaria.skw.environment.utils.StandaloneDownload;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class BFFModuleInstaller {

    /**
     * Read once at class load and passed to setTimeoutInMinutes, so the unit is minutes; it
     * defaults to 2, and a non-numeric property makes Integer.parseInt fail the class
     * initialization.
     */
    private static final int BOOTLOADER_WAIT_TIMEOUT = Integer.parseInt(System.getProperty("skw.bootloader.bff.wait.timeout", "2"));

    /**
     * True only when the property is exactly "true"; then the module listing always sends
     * onlyPublic=false, overriding the caller's flag.
     */
    private static final boolean BFF_MODULE_INTERNAL = "true".equals(System.getProperty("skw.bff.module.internal"));

    private static final Logger LOGGER = Logger.getLogger(BFFModuleInstaller.class);
    private final ModuleParamsHelper paramsHelper;
    /**
     * Shared by all instances: its deployment directory is scanned for installed EAR packages, and
     * it is handed to ModuleInstaller.
     */
    private static final Server server = Server.instance(new File(System.getProperty("jboss.home.dir")));

    /**
     * Decides whether an install registers BFFModuleBinaryListener to push the binary to the
     * cluster; it defaults to true for instances built directly, while the async path sets it from
     * its argument.
     */
    @Setter
    private boolean notifyCluster = true;
    
    public BFFModuleInstaller() {
        this.paramsHelper = new ModuleParamsHelper();
    }

    /**
     * Queues a background task and returns before any network or database work. Each task uses a
     * fresh installer, so the notifyCluster setting stays per task. Any exception from the install
     * is logged with the module name instead of reaching the caller.
     */
    public static void asyncInstallAndUpdateBFFModule(String moduleName, boolean notifyCluster) throws Exception {
        AsyncAction.AsyncTask task = new AsyncAction.AsyncTask(String.format("BFF Moduler Installer: %s", moduleName), false, false);
        task.setTaskBody(() -> {
            try {
                BFFModuleInstaller bffModuleInstaller = new BFFModuleInstaller();
                bffModuleInstaller.setNotifyCluster(notifyCluster);
                bffModuleInstaller.installAndUpdateBffModule(moduleName);
            }catch (Exception e) {
                error(String.format("Erro ao atualizar/instalar módulo %s", moduleName), e);
            }
        });

        AsyncAction.addTask(task);
    }
    
    /**
     * Passes notifyCluster=false, so modules queued through here, including every module queued by
     * both bulk methods, are installed without the cluster listener.
     */
    public static void asyncInstallAndUpdateBFFModule(String moduleName) throws Exception {
        asyncInstallAndUpdateBFFModule(moduleName, false);
    }

    public static void asyncInstallAndUpdateBFFModules() throws Exception {
        asyncInstallAndUpdateBFFModules(true);
    }
    
    public static void asyncInstallIfNotExistsBFFModules() throws Exception {
        asyncInstallIfNotExistsBFFModules(true);
    }

    /**
     * Queues installs only for repository modules that have no EAR package in the deployment
     * directory, matched by module name. For example, available {a,b} with deployed {a} queues
     * only b. Nothing is queued when all are present or the repository lists none.
     */
    public static void asyncInstallIfNotExistsBFFModules(boolean onlyPublic) throws Exception {
        Set<String> moduleNames = fetchAvailableModulesNames(onlyPublic, "bff");
        List<PkgProperties> pkgProperties = ModuleEarFileFilter.listEarPkgProperties(server.getDeploymentDir());

        Set<String> existingModules = pkgProperties
            .stream()
            .map(PkgProperties::getPkgModule)
            .collect(Collectors.toSet());

        Set<String> nonExistingModules = moduleNames
            .stream()
            .filter(moduleName -> !existingModules.contains(moduleName))
            .collect(Collectors.toSet());
        
        for (String nonExistingModule : nonExistingModules) {
            asyncInstallAndUpdateBFFModule(nonExistingModule);
        }
    }

    /**
     * Queues one task for every listed module, installed or not; each task later decides whether
     * an upgrade is needed.
     */
    private static void asyncInstallAndUpdateBFFModules(boolean onlyPublic) throws Exception {
        Set<String> moduleNames = fetchAvailableModulesNames(onlyPublic, "bff");
        log(String.format("Mdulos BFF disponveis no package-repository: %s", moduleNames));

        for (String moduleName : moduleNames) {
            asyncInstallAndUpdateBFFModule(moduleName);
        }
    }

    /**
     * GETs the module catalog filtered by type and deserializes the JSON array through the
     * TypeToken, since List<AvailableModule> loses its element type at runtime.
     */
    private static List<AvailableModule> fetchAvailableModules(boolean onlyPublic, String type) throws Exception {
        return PkgRepositoryHttpClient
                .newRequest("/api/v1/package/modules")
                .parameter("onlyPublic", BFF_MODULE_INTERNAL ? "false" : Boolean.toString(onlyPublic))
                .parameter("types", type)
                .call(HttpRequestBuilder.HttpMethod.GET)
                .get(new TypeToken<List<AvailableModule>>(){}.getType());
    }

    /**
     * Collecting into a set drops duplicate names from the repository, so each module is queued
     * once.
     */
    private static Set<String> fetchAvailableModulesNames(boolean onlyPublic, String type) throws Exception {
        return fetchAvailableModules(onlyPublic, type).stream().map(AvailableModule::getModule).collect(Collectors.toSet());
    }

    /**
     * Fetches the suggestion first and installs only when the repository answers "upgrade"; any
     * other action is just logged. The suggestion fetch and the install each open their own
     * session.
     */
    public void installAndUpdateBffModule(String moduleName) throws Exception {
        runInASingleConnection(connection -> {
           PackageSugestion packageSugestion = fetchPackageUpdateSugestion(moduleName);

           if (packageSugestion.needsUpgrade()) {
               doInstallRecommendedVersion(moduleName, packageSugestion.getRecommended());
           }else {
               log(String.format("O módulo %s já se encontra com a última versão disponível instalada.", moduleName));
           }
        });
    }

    /**
     * Gathers the two versions the repository needs: the installed system version, read through
     * the connection, and the module's current version, which is null when nothing is installed.
     */
    public PackageSugestion fetchPackageUpdateSugestion(String moduleName) throws Exception {
        return returnInASingleConnection(connection -> {
            log(String.format("Iniciando verificação do módulo %s.", moduleName));
            SystemBinaryInfo systemBinaryInfo = EnvironmentUtil.getSystemBinaryInfo(connection);
            log(String.format("Versão instalada do MeldariaOm: %s.", systemBinaryInfo.getSkwVersion()));

            String bffCurrentVersion = fetchCurrentVersionOf(moduleName, connection);
            if (StringUtils.isNotEmpty(bffCurrentVersion)) {
                log(String.format("Versão instalada do módulo %s: %s.", moduleName, bffCurrentVersion));
            }else {
                log(String.format("Não foi encontrada versão instalada para o módulo %s.", moduleName));
            }

            return fetchPackageUpdateSugestion(moduleName, bffCurrentVersion, systemBinaryInfo.getSkwVersion());
        });
    }

    /**
     * Sends a body shaped like {params:{restrictToRequirementChannel:true, onlyPublic:true},
     * package:{module, version}, requirement:{module:"mge", version:skwVersion}} so the answer is
     * tied to the installed system version. onlyPublic is always true here, whatever
     * BFF_MODULE_INTERNAL says.
     */
    private PackageSugestion fetchPackageUpdateSugestion(String moduleName, String moduleVersion, String skwVersion) throws Exception {
        JsonObject paramsJson = new JsonObject();
        paramsJson.addProperty("restrictToRequirementChannel", true);
        paramsJson.addProperty("onlyPublic", true);

        JsonObject packageJson = new JsonObject();
        packageJson.addProperty("module", moduleName);
        packageJson.addProperty("version", moduleVersion);

        JsonObject requirementJson = new JsonObject();
        requirementJson.addProperty("module", "mge");
        requirementJson.addProperty("version", skwVersion);

        JsonObject payload = new JsonObject();
        payload.add("params", paramsJson);
        payload.add("package", packageJson);
        payload.add("requirement", requirementJson);

        log("Consultando nova versão disponível no package-repository...");
        debug(String.format("Payload de requisição: %s", payload));

        HttpRequestBuilder.Response response =  PkgRepositoryHttpClient
                                .newRequest("/api/v1/version/update")
                                .header("Content-Type", "application/json")
                                .body(JsonUtils.getGson().toJson(payload))
                                .call(HttpRequestBuilder.HttpMethod.POST);

        // An error status from the repository surfaces as a registered SKError thrown by
        // handleResponse, not as a null suggestion.
        PackageSugestion packageSugestion = handleResponse(moduleName, response);
        debug(String.format("Resposta da requisição: %s", packageSugestion));
        return packageSugestion;
    }


    /**
     * In a cluster the version comes from the EAR in this server's deployment directory; otherwise
     * it comes from the installed-module records read over the connection. In both cases null
     * means no installed version.
     */
    private String fetchCurrentVersionOf(String module, Connection connection) throws Exception {
        boolean clusterConfigured = ClusterFactory.isClusterConfigured();

        return clusterConfigured ? fetchModuleVersionFromServer(module) : fetchModuleVersionFromDatabase(module, connection);
    }


    private String fetchModuleVersionFromDatabase(String module, Connection connection) throws Exception {
        Map<String, ModuleDTO> installedModules = paramsHelper.fetchInstalledModules(server, connection);
        if (installedModules.containsKey(module)) {
            return installedModules.get(module).getPkgVersion();
        }else {
            return null;
        }
    }

    private String fetchModuleVersionFromServer(String module) throws Exception {
        PkgProperties pkgProperties = ModuleEarFileFilter.listEarPkgProperties(server.getDeploymentDir(), module);
        return pkgProperties == null ? null : pkgProperties.getPkgVersion();
    }

    /**
     * Downloads the recommended package into java.io.tmpdir under the file name the repository
     * supplies, then installs it in a new session.
     */
    public void doInstallRecommendedVersion(String module, RecommendedPackage recommended) throws Exception {
        String pkgFilename = recommended.getPackageFile();
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        File pkgFile = new File(tmpDir, pkgFilename);
        // Canonicalizing resolves ".." and similar parts, so a name such as ../x, or one that
        // resolves to the temp directory itself, fails the prefix test and is refused before any
        // download.
        if (!pkgFile.getCanonicalPath().startsWith(tmpDir.getCanonicalPath() + File.separator)) {
            throw new Exception(String.format("Nome de arquivo de pacote inválido: %s", pkgFilename));
        }

        log(String.format("Iniciando download do pacote %s.", pkgFilename));
        String pkgUrl = recommended.getPackageUrl();
        StandaloneDownload downloader = new StandaloneDownload(pkgUrl, pkgFile);

        int tentativa = 1;
        int maxTentativas = 10;
        int baseEsperaSegundos = 2;
        int maxEsperaSegundos = 32;

        // Retries the download up to maxTentativas times; the exception from the tenth failed
        // attempt is rethrown, and nothing is installed.
        while (true) {
            try {
                log(String.format("Executando download do pacote: %s, tentativa: %s/%s", pkgFilename, tentativa, maxTentativas));
                downloader.execute();
                break; // Se sucesso, sai do loop
            } catch (Exception e) {
                if (tentativa >= maxTentativas) {
                    log(String.format("Erro ao tentar fazer download do pacote: %s", pkgFilename));
                    throw e; // Lança exceção se tentativas chegarem a 10/10
                }

                // Calcula o tempo de espera progressivo, com limite máximo
                long esperaSegundos = (long) Math.min(Math.pow(baseEsperaSegundos, tentativa), maxEsperaSegundos);
                
                log(String.format("Falha ao tentar fazer download do pacote: %s, com mensagem: %s", pkgFilename, e.getMessage()));
                log(String.format("Esperando: %s, segundos para a prxima tentativa...", esperaSegundos));
                long esperaMilisegundos = esperaSegundos * 1000;
                // Blocks the calling thread, which is the task's thread when queued; an interrupt
                // ends the retries with InterruptedException.
                Thread.sleep(esperaMilisegundos);
                tentativa++;
            }
        }

        log("Download finalizando.");
        try {
            // The installer reports through MsgHandlerLoggerWrapper and gets its bootloader wait
            // flag, with the timeout in minutes from BOOTLOADER_WAIT_TIMEOUT.
            runInASingleConnection(connection -> {
                MsgHandlerLoggerWrapper loggerWrapper = new MsgHandlerLoggerWrapper();
                Pkg pkg = new Pkg(pkgFile);
                ModuleInstaller moduleInstaller = new ModuleInstaller(pkg, server, loggerWrapper, connection);
                moduleInstaller.setCheckForSankhyaw(false);
                moduleInstaller.setWaitBootloader(true);
                moduleInstaller.setTimeoutInMinutes(BOOTLOADER_WAIT_TIMEOUT);
                // The cluster listener is attached only when notifyCluster is set.
                if (notifyCluster){
                    moduleInstaller.setModuleBinListener(new BFFModuleBinaryListener());
                }
                moduleInstaller.run();
            });
        }catch (Exception e) {
            throw e;
        }finally {
            // Runs after both success and failure of the install, so the downloaded package does
            // not stay in the temp directory.
            if (pkgFile.exists()) {
                FileUtil.delete(pkgFile);
            }
        }
    }
    
    private void notifyDeploymentFilter(String moduleName, DeploymentFilterClient.DeploymentStatus status) {
        try {
            DeploymentFilterClient.changeModuleStatus(moduleName, status, server);
        }catch (Exception e) {
            log("Erro ao notificar filter do undertow: " + e.getMessage());
        }
    }

    /**
     * Opens a JapeSession and runs the function inside execEnsuringTX with a connection from a
     * freshly opened JdbcWrapper session, then returns the result. The result passes through a
     * FinalWrapper because the anonymous TXBlock cannot assign a local variable. The JDBC session
     * and then the JapeSession are closed in finally blocks, so both are released when the
     * function throws, and the exception still reaches the caller.
     */
    private <T> T returnInASingleConnection(ConnectionFunction<T> consumer) throws Exception {
        JapeSession.SessionHandle hnd = null;
        FinalWrapper<T> valueWrapper = new FinalWrapper<>();
        try {
            hnd = JapeSession.open();
            hnd.execEnsuringTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    JdbcWrapper jdbc = null;
                    try {
                        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        jdbc.openSession();
                        valueWrapper.setWrapperReference(consumer.apply(jdbc.getConnection()));
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            });
            return valueWrapper.getWrapperReference();
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Adapts a body with no result to returnInASingleConnection by returning null.
     */
    private void runInASingleConnection(ConnectionConsumer consumer) throws Exception {
        returnInASingleConnection(connection -> {
            consumer.consume(connection);
            return null;
        });
    }

    /**
     * Gson target for one entry of the module catalog; only module is read here, to build the set
     * of names.
     */
    @ToString
    public static class AvailableModule {
        @Getter
        private int id;
        @Getter
        private String module;
        @Getter
        private String packageKey;
        @Getter
        private String description;
        @Getter
        private String gitlabProjectName;
        @Getter
        private String gitlabPathWithNamespace;
        @Getter
        private String visibility;
        @Getter
        private String type;

        public void setId(final int id) {
            this.id = id;
        }

        public void setModule(final String module) {
            this.module = module;
        }

        public void setPackageKey(final String packageKey) {
            this.packageKey = packageKey;
        }

        public void setDescription(final String description) {
            this.description = description;
        }

        public void setGitlabProjectName(final String gitlabProjectName) {
            this.gitlabProjectName = gitlabProjectName;
        }

        public void setGitlabPathWithNamespace(final String gitlabPathWithNamespace) {
            this.gitlabPathWithNamespace = gitlabPathWithNamespace;
        }

        public void setVisibility(final String visibility) {
            this.visibility = visibility;
        }

        public void setType(final String type) {
            this.type = type;
        }
    }

    /**
     * Gson target for the update endpoint's answer; recommended carries the file name and URL that
     * doInstallRecommendedVersion uses.
     */
    @ToString  
    public static class PackageSugestion {
        @Getter
        private String name;
        @Getter
        private String module;
        @Getter
        private String packageKey;
        @Getter
        private String actionNeeded;
        @Getter
        private RecommendedPackage recommended;
        @Getter
        private ResponseMessage responseMessage;

        /**
         * Exact, case-sensitive match, so a null or any other actionNeeded means nothing is
         * installed.
         */
        public boolean needsUpgrade(){
            return "upgrade".equals(actionNeeded);
        }

    }

    @ToString   
    public static class RecommendedPackage {
        @Getter
        private String version;
        @Getter
        private String packageFile;
        @Getter
        private String packageUrl;
    }

    @ToString
    public static class ResponseMessage {
        @Getter
        private String level;
        @Getter
        private String title;
        @Getter
        private String userMessage;

    }

    /**
     * Sends ModuleInstaller messages to the info log as [BFF] - [type] - text; a cause's stack
     * trace goes to standard error, not to the logger.
     */
    private static class MsgHandlerLoggerWrapper implements MsgHandler {
        public void showMsg(MsgType type, String message) {
            showMsg(type, message, null);
        }

        @Override
        public void showMsg(MsgType type, String message, Throwable cause) {
            BFFModuleInstaller.log(String.format("[%s] - %s", type, message));
            if (cause != null) {
                cause.printStackTrace();
            }
        }

    }

    /**
     * log and debug add the [BFF] - prefix; the two-argument error does not.
     */
    private static void log(String msg) {
        LOGGER.info("[BFF] - " + msg);
    }

    private static void debug(String msg) {
        LOGGER.debug("[BFF] - " + msg);
    }

    private static void error(String msg) {
        LOGGER.error("[BFF] - " + msg);
    }

    private static void error(String msg, Throwable e) {
        LOGGER.error(msg, e);
    }

    /**
     * Deserializes the suggestion. When the request failed, it reads errorCode and message from
     * the error body and throws a registered SKError. PKGUPD00001 means the package was not found,
     * and PKGUPD00002 means no module version fits the installed system version. Any other code
     * carries the server message or, when that is absent, the exception's own message.
     */
    private PackageSugestion handleResponse(String module, HttpRequestBuilder.Response response) throws Exception {
        try {
            return (PackageSugestion) response.get(PackageSugestion.class);
        }catch (HttpRequestBuilder.HttpRequestException requestException) {
            JsonObject errorDetails = requestException.getReponseBody().getAsJsonObject();
            // Null becomes empty so the String switch cannot throw NullPointerException; a missing
            // code falls to the default case.
            String errorCode = StringUtils.getNullAsEmpty(JsonUtils.getString(errorDetails, "errorCode"));
            String errorMessage = JsonUtils.getString(errorDetails, "message");

            switch (errorCode) {
                case "PKGUPD00001":
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07694", new Exception(String.format("Pacote não encontrado. Mensagem técnica: %s", errorMessage)));
                case "PKGUPD00002":
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07695", new Exception(String.format("Não há versão do módulo %s disponível para a versão atual do MeldariaOm. Mensagem técnica: %s", module, errorMessage)));
                default:
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07673", new Exception(errorMessage != null ? errorMessage :requestException.getMessage()));
            }
        }
    }
    
    /**
     * Own functional interfaces, because the java.util.function types cannot throw checked
     * exceptions.
     */
    private interface ConnectionConsumer {
        void consume(Connection connection) throws Exception;
    }
    private interface ConnectionFunction<T> {
        T apply(Connection connection) throws  Exception;
    }

}
