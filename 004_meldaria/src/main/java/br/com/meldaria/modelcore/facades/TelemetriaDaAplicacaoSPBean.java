package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.monitor.ApplicationTelemetryMonitor;
import br.com.meldaria.modelcore.monitor.ThreadsLiveMonitor;
import br.com.meldaria.modelcore.monitor.ThreadsMonitorService;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.repository.LongOpsConfigRepository;
import br.com.meldaria.modelcore.repository.ThreadsRepository;
import br.com.meldaria.modelcore.telemetry.SampleElement;
import br.com.meldaria.modelcore.telemetry.SampleInfo;
import br.com.meldaria.modelcore.telemetry.SystemThreadInformation;
import br.com.meldaria.modelcore.telemetry.TelemetryObject;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.TelemetryCacheManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.SessionBean;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Classe de serviços relacionados aos recursos de telemetria da aplicação, ao monitor de threads
 * e ao Flight Recorder.
 */
public class TelemetriaDaAplicacaoSPBean extends BaseSPBean implements SessionBean {

    /**
     * Backs the thread-manager calls below, which look threads up by the "tid" string taken from
     * the request.
     */
    ThreadsMonitorService service = new ThreadsMonitorService();
    private static final long serialVersionUID = 4878790220651262742L;
    /**
     * Read once when the class loads, defaulting to false, so changing the system property later
     * has no effect here.
     */
    private static boolean log = Boolean.valueOf(System.getProperty("core.audit.telemetria.log", "false"));
    static Logger logger = Logger.getLogger("br.com.meldaria.modelcore.facades.TelemetriaDaAplicacaoSPBean");
    private ThreadsRepository threadsRepository = new ThreadsRepository();
    private LongOpsConfigRepository configRepository = new LongOpsConfigRepository();

    /**
     * Método utilizado para copiar os dados do {@link TelemetryObject} para o VO de telemetria
     * @param telemetryObject que contém os dados do monitoramento da aplicação via XML
     * @param telemetryVO que irá armazenar o objeto telemetryObject no BD
     */
    public static void setTelemetryObject(final TelemetryObject telemetryObject, DynamicVO telemetryVO) {
        // Without a CODTELE key the VO is left untouched. STATSYSFREQ and STATSYSTIME are copied
        // too, but saveTelemetry never fills them, so they keep their stored values.
        if (telemetryObject.codTele != null) {
            telemetryVO.setProperty("CODTELE", telemetryObject.codTele);
            saveNonNullValues(telemetryVO, "MONITORCPU", telemetryObject.monitorCPU);
            saveNonNullValues(telemetryVO, "MONITORMEMORY", telemetryObject.monitorMemory);
            saveNonNullValues(telemetryVO, "MONITORGC", telemetryObject.monitorGC);
            saveNonNullValues(telemetryVO, "MONITORLIVETHREADS", telemetryObject.monitorLiveThreads);
            saveNonNullValues(telemetryVO, "STATSYSFREQ", telemetryObject.statSysFreq);
            saveNonNullValues(telemetryVO, "STATSYSTIME", telemetryObject.statSysTime);
        }

    }

    /**
     * Método utilizado para atribuir um valor ao campo do VO somente quando o valor não for nulo.
     *
     * @param nameParam  que é o campo a ser atribuído
     * @param valueParam que é o valor a ser atribuído
     */
    private static void saveNonNullValues(DynamicVO telemetryVO, String nameParam, String valueParam) {
        // A null value means the attribute was not sent, so the stored column keeps its value
        // instead of being cleared.
        if (valueParam != null) {
            telemetryVO.setProperty(nameParam, valueParam);
        }

    }

    /**
     * Método oficial para realizar os monitoramentos da aplicação via XML
     *
     * @throws MGEModelException
     */
    public void saveTelemetry(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            // Timeout is turned off for this session, and the finally block always closes it, even
            // when the update fails.
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            // The request body must carry a telemetryParam element; each monitor attribute may be
            // absent and then stays null.
            Element telemetryParam = XMLUtils.getRequiredChild(ctx.getRequestBody(), "telemetryParam");
            TelemetryObject telemetryObject = new TelemetryObject();

            // The key comes from the telemetry cache as text; a null or non-numeric value makes
            // the BigDecimal constructor throw, which ends in MGEModelException.
            telemetryObject.codTele = new BigDecimal(TelemetryCacheManager.getValueTeleCache("CODTELE"));
            telemetryObject.monitorCPU = XMLUtils.getAttributeAsString(telemetryParam, "monitorCPU");
            telemetryObject.monitorMemory = XMLUtils.getAttributeAsString(telemetryParam, "monitorMemory");
            telemetryObject.monitorGC = XMLUtils.getAttributeAsString(telemetryParam, "monitorGC");
            telemetryObject.monitorLiveThreads = XMLUtils.getAttributeAsString(telemetryParam, "monitorLiveThreads");

            // "N" means no row exists yet, so one is inserted. Any other value is treated as an
            // existing row and updated by key. The cache must return a non-null value here.
            if (TelemetryCacheManager.getValueTeleCache("POPULATEDTABLE").equals("N")) {
                JapeWrapper empresaDAO = JapeFactory.dao("TelemetriaDaAplicacao");
                empresaDAO.create()
                        .set("CODTELE", (telemetryObject.codTele))
                        .set("MONITORCPU", telemetryObject.monitorCPU)
                        .set("MONITORMEMORY", telemetryObject.monitorMemory)
                        .set("MONITORGC", telemetryObject.monitorGC)
                        .set("MONITORLIVETHREADS", telemetryObject.monitorLiveThreads)
                        .save();
            } else {
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                // In this branch the row for codTele is expected to exist already.
                PersistentLocalEntity persistentLocalEntity = dwfFacade.findEntityByPrimaryKey("TelemetriaDaAplicacao", telemetryObject.codTele);
                EntityVO vo = persistentLocalEntity.getValueObject();
                DynamicVO dynamicVO = (DynamicVO) vo;
                setTelemetryObject(telemetryObject, dynamicVO);
                // Writing the VO back is what saves the copied columns.
                persistentLocalEntity.setValueObject(vo);
            }
            // Flags are "S" or anything else. Monitoring starts if any of the three is "S"; this
            // method never stops it when all are off.
            if ("S".equals(telemetryObject.monitorCPU) || "S".equals(telemetryObject.monitorMemory) || "S".equals(telemetryObject.monitorGC)) {
                ApplicationTelemetryMonitor.getSingleton().iniciaMonitoramento(
                        telemetryObject.isMonitorCPU(), telemetryObject.isMonitorMemory(), telemetryObject.isMonitorGC());
            }

            // Only switches forced persistence on; nothing here turns it off.
            if ("S".equals(telemetryObject.monitorLiveThreads)) {
                ThreadsLiveMonitor.getSingleton().setForcePersist(true);
            }
        } catch (Exception e) {
            // Every failure, including XML and cache errors, leaves as MGEModelException.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Método utilizado para retornar o conteúdo dos arquivos JSON de monitoramento da aplicação.
     *
     * @throws Exception
     */
    public void responseMonitoringFiles(ServiceContext ctx) throws Exception {
        File[] files = ApplicationTelemetryMonitor.getSingleton().jsonFileAll();
        Map<String, JsonArray> mapFiles = new HashMap<>();

        // Directories are skipped. Each file must contain a JSON array, otherwise getAsJsonArray
        // throws and the whole response fails.
        for (File f : files) {
            if (!f.isDirectory()) {
                JsonArray jFiles = new JsonParser().parse(FileUtils.readFileToString(f)).getAsJsonArray();
                // The key is the file name with ".json" removed, e.g. "heap.json" becomes "heap".
                mapFiles.put(f.getName().replace(".json", ""), jFiles);
            }
        }
        // The map is turned into a Gson string and parsed back to get the JsonObject that
        // setJsonResponse takes.
        String sFiles = new Gson().toJson(mapFiles);
        JsonObject jsonFiles = new JsonParser().parse(sFiles).getAsJsonObject();
        ctx.setJsonResponse(jsonFiles);
    }

    /**
     * Método utilizado para retornar as estatísticas de telemetria mantidas em cache
     *
     * @throws Exception
     */
    public void getTelemetryStats(ServiceContext ctx) throws Exception {
        ctx.setJsonResponse(TelemetryCacheManager.getSingleton().getTelemetryJson());
    }

    /**
     * Método utilizado para listar os monitoramentos e armazená-lo no objeto {@link JsonObject}
     *
     * @param ctx contém a requisição JSON com os parâmetros do monitoramento das threads
     * @throws Exception
     */
    public void monitoringThreads(ServiceContext ctx) throws Exception {
        JsonObject jsonThreads = threadsRepository.monitoringThreadsJson(ctx.getJsonRequestBody());
        ctx.setJsonResponse(jsonThreads);
    }

    /**
     * Método utilizado para recarregar o stacktrace da thread expecífica selecionada na tabela do gerenciador de threads
     *
     * @throws MGEModelException
     */
    public void reloadThreadStacktrace(ServiceContext ctx) throws MGEModelException {
        try {
            Element thread = XMLUtils.getRequiredChild(ctx.getRequestBody(), "thread");
            String threadID = XMLUtils.getAttributeAsString(thread, "tid");
            ctx.setJsonResponse(service.getStackTrace(threadID));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Método utilizado para setar a stacktrace da thread expecífica selecionada na tabela do gerenciador de threads
     * no {@link JsonObject} através do serviço {@link ServiceContext}
     *
     * @throws MGEModelException
     */
    public void getStacktraceFromThread(ServiceContext ctx) throws MGEModelException {
        try {
            Element thread = XMLUtils.getRequiredChild(ctx.getRequestBody(), "thread");
            String threadID = XMLUtils.getAttributeAsString(thread, "tid");
            ctx.setJsonResponse(service.getThreadInfo(threadID));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Método utilizado para parar a thread expecífica selecionada na tabela do gerenciador de threads
     *
     * @throws MGEModelException
     */
    public void stopThread(ServiceContext ctx) throws MGEModelException {
        try {
            Element thread = XMLUtils.getRequiredChild(ctx.getRequestBody(), "thread");
            String threadID = XMLUtils.getAttributeAsString(thread, "tid");
            JsonObject response = new JsonObject();
            // "signalSent" carries whatever stopThread reports for that tid.
            JsonUtils.addProperty(response, "signalSent", service.stopThread(threadID));
            ctx.setJsonResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Método utilizado para salvar as configurações de Flight Recorder recebidas na requisição
     *
     * @throws Exception
     */
    public void saveLongOpsConfig(ServiceContext ctx) throws Exception {
        configRepository.saveLongOpsConfig(ctx.getJsonRequestBody());
    }


    /**
     * Método utilizado para retornar a lista de todos os tipos de Flight Recorder registrados.
     *
     * @throws Exception
     */
    public void getMonitorTypes(ServiceContext ctx) throws Exception {
        // The list is converted to a JsonElement so it can be placed under "registeredTypes".
        List<String> registeredTypes = SnkFlightRecorder.getSingleton().getRegisteredTypes();
        String json = new Gson().toJson(registeredTypes);
        JsonElement element = new Gson().fromJson(json, JsonElement.class);
        ctx.setJsonResponse(buildJsonResponse("registeredTypes", element, null));
    }

    /**
     * Método utilizado para retornar os metadados dos samples relacionados à configuração informada.
     *
     * @throws MGEModelException
     */
    public void getSamplesMetadata(ServiceContext ctx) throws MGEModelException {
        try {
            Element op = XMLUtils.getRequiredChild(ctx.getRequestBody(), "op");

            // A missing cfgId gives an error response rather than an exception. A missing "op" or
            // a bad number falls into the catch, whose message replaces any response already set.
            if (XMLUtils.getAttributeAsString(op, "cfgId") == null) {
                setErrorResponse(ctx, "Por favor, insira o código cfgId corretamente");
            } else {
                getSamplesAndSetJsonResponse(ctx, op);
            }
        } catch (Exception e) {
            setErrorResponse(ctx, "Por favor, informe o elemento 'op' ou a estrutura da requisição não está em um formato válido");
            e.printStackTrace();
        }
    }

    /**
     * Método utilizado para fazer o download do arquivo zip contendo todos os samples relacionados à operação
     *
     * @throws MGEModelException
     */
    public void downloadSamplesByConfig(ServiceContext ctx) throws MGEModelException {
        try {
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

            if (XMLUtils.getAttributeAsString(param, "configId") == null) {
                setErrorResponse(ctx, "Por favor, insira o código cfgId corretamente");
            } else {
                BigDecimal configId = new BigDecimal(XMLUtils.getAttributeAsString(param, "configId"));
                // For configId 7 the name is "LongOps7" followed by the hash of the current date
                // and ".zip". The same name is sent back as "chave".
                String chave = "LongOps" + configId + generateHash(getCurrentDate()) + ".zip";
                FileOutputStream zipFile = getSamplesForDownload(ctx, configId, chave);

                // Null means no samples were found; the error response has already been set.
                if (zipFile != null) {
                    JsonObject jsonParam = new JsonObject();
                    jsonParam.addProperty("chave", chave);
                    ctx.setJsonResponse(jsonParam);
                }
            }
        } catch (Exception e) {
            setErrorResponse(ctx, "Não foi possível obter o arquivo zip contendo os samples desse ID");
            e.printStackTrace();
        }
    }

    /**
     * Método utilizado para montar o arquivo compactado em ZIP, de acordo com o nome informado
     *
     * @return O arquivo zip do diretorio onde foi gravado
     * @throws Exception
     */
    public static FileOutputStream createZip(ServiceContext ctx, File[] samplesFiles, String zipFileName) throws Exception {
        try {
            // The zip goes into the servlet container's temp directory, which comes from the
            // standard context attribute.
            File tempDir = (File) ctx.getHttpRequest().getSession().getServletContext().getAttribute("javax.servlet.context.tempdir");
            File zipFile  = new File(tempDir, zipFileName);

            logger.info(" [TEAPP] - Diretorio temporario: " + tempDir);
            logger.info(" [TEAPP] - Arquivo compactado: " + zipFile);
            FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(fos);
            // -1 is the Deflater default compression level.
            out.setLevel(-1);

            for (File file : samplesFiles) {
                try {
                    // The greedy pattern removes everything from the first to the last underscore,
                    // e.g. "cfg_12_a.json" becomes "cfga.json". If two files reduce to the same
                    // name, the second putNextEntry throws and the empty catch leaves that file
                    // out.
                    String nomeArquivo = file.getName().replaceAll("\\_.*\\_", "");
                    byte[] bytes = generateArrayBytes(file.getPath());
                    out.putNextEntry(new ZipEntry(nomeArquivo));
                    out.write(bytes);
                    out.closeEntry();
                } catch (Exception all) {
                }
            }
            // The stream is already closed when returned; callers only test it for null.
            out.close();
            fos.close();
            return fos;
        } catch (IllegalArgumentException iae) {
            // Only IllegalArgumentException is registered as CORE_E06609; other exceptions
            // propagate unchanged.
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06609", new Exception(iae));
        }
    }

    /**
     * Método utilizado para gerar um array de bytes a partir do de uma string path fornecida.
     *
     * @param srcFile Referencia para o arquivo no computador
     * @return an array of type byte
     */
    private static byte[] generateArrayBytes(String srcFile) {

        File fileToZip = new File(srcFile);
        try {
            // On a read error this returns null, and the write of null in createZip then throws,
            // so that file is left out of the zip.
            return Files.readAllBytes(fileToZip.toPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Método utilizado para obter a data atual no serviço de download dos samples
     *
     * @return a data atual do sistema
     */
    private Date getCurrentDate() {
        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return new Date(System.currentTimeMillis());
    }

    /**
     * Método utilizado para remover o arquivo zip da pasta temp
     *
     * @throws MGEModelException
     */
    public void removeFileTemp(ServiceContext ctx) throws MGEModelException {
        try {
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

            if (XMLUtils.getAttributeAsString(param, "fileName") == null) {
                setErrorResponse(ctx, "Por favor, insira o código cfgId corretamente");
            } else {
                File tempDir = (File) ctx.getHttpRequest().getSession().getServletContext().getAttribute("javax.servlet.context.tempdir");
                String fileName = XMLUtils.getAttributeAsString(param, "fileName");
                // Somente o nome do arquivo é usado, para não sair da pasta temp
                File file = new File(tempDir + "/" + new File(fileName).getName());
                // delete also returns false when the file does not exist. Either outcome is only
                // logged, and no response is set.
                if (file.delete()) {
                    logger.info("File (" + fileName + ") deleted successfully");
                } else {
                    logger.info("Failed to delete the file (" + fileName + ")");
                }
            }
        } catch (Exception e) {
            setErrorResponse(ctx, "Não foi possível obter o arquivo zip contendo os samples desse ID");
            e.printStackTrace();
        }
    }

    /**
     * Método utilizado para obter os samples através de um determinado configId em formato zip
     *
     * @param ctx
     * @param configId
     * @throws Exception
     * @throws JsonSyntaxException
     */
    private FileOutputStream getSamplesForDownload(ServiceContext ctx, BigDecimal configId, String chave) throws Exception, JsonSyntaxException {
        File[] samplesFiles = SnkFlightRecorder.getSingleton().getSamplesByConfig(configId);

        // Null or empty means nothing to zip: an error response is set and null is returned.
        if ((samplesFiles == null) || (samplesFiles.length == 0)) {
            setErrorResponse(ctx, "Ainda não foi gerado nenhum sample para esse monitoramento.");
        } else {
            if (samplesFiles.length > 0) {
                return createZip(ctx, samplesFiles, chave);
            }
        }
        return null;
    }

    /**
     * Método utilizado para obter os samples de uma determinada configuração através do seu cfgId,
     * e construir o json response on the fly.
     *
     * @throws Exception
     * @throws JsonSyntaxException
     */
    private void getSamplesAndSetJsonResponse(ServiceContext ctx, Element op) throws Exception, JsonSyntaxException {
        op = XMLUtils.getRequiredChild(ctx.getRequestBody(), "op");

        BigDecimal cfgId = new BigDecimal(XMLUtils.getAttributeAsString(op, "cfgId"));
        ArrayList<SampleInfo> samplesInfo = SnkFlightRecorder.getSampleInfosByCfgId(cfgId);

        // An empty list gets an error response instead of an empty "samples" array.
        if (!samplesInfo.isEmpty()) {
            try {
                samplesInfo = SnkFlightRecorder.rmObjectsIfFileDoesNotExist(samplesInfo);
            } catch (Exception e) {
                setErrorResponse(ctx, e.getMessage());
            }

            String samplesInfoJson = new Gson().toJson(samplesInfo);
            JsonElement element = new Gson().fromJson(samplesInfoJson, JsonElement.class);
            ctx.setJsonResponse(buildJsonResponse("samples", element, null));
        } else {
            setErrorResponse(ctx, "Não há nenhuma operação monitorada com esse ID");
        }
    }

    /**
     * Método utilizado por setar uma mensagem de erro para ser mostrado ao usuário.
     *
     * @throws JsonSyntaxException
     */
    private void setErrorResponse(ServiceContext ctx, String error) throws JsonSyntaxException {
        // The message is wrapped in SystemThreadInformation and serialized. Each call replaces
        // whatever response was set before.
        SystemThreadInformation samplesInfoNotFound = new SystemThreadInformation(error);
        String samplesInfoJson = new Gson().toJson(samplesInfoNotFound);
        JsonObject jsonResponse = new JsonParser().parse(samplesInfoJson).getAsJsonObject();
        ctx.setJsonResponse(jsonResponse);
    }

    /**
     * Método utilizado para retornar os stack samples validados a partir da requisição.
     *
     * @throws Exception
     */
    public void getStackSample(ServiceContext ctx) throws Exception {
        List<SampleElement> samples = SnkFlightRecorder.getSingleton().validateStackSample(ctx.getJsonRequestBody());
        String json = new Gson().toJson(samples);
        JsonElement element = new Gson().fromJson(json, JsonElement.class);
        ctx.setJsonResponse(buildJsonResponse("stackSample", element, null));
    }

    /**
     * Método utilizado para realizar a mudança de estado do Flight Recorder. Ou seja, desativa o monitoramento
     * Flight Recorder ou ativar, de acordo com o requerido.
     *
     * @throws Exception
     */
    public void changeMonitor(ServiceContext ctx) throws Exception {
        configRepository.changeMonitor(ctx.getJsonRequestBody());
    }

    /**
     * Método utilizado para remover todos os samples do disco relacionado a uma configuração específica.
     *
     * @throws Exception
     */
    public void deleteSamples(ServiceContext ctx) throws Exception {
        JsonElement jElmt = ctx.getJsonRequestBody().get("configId");
        // A missing or JSON-null configId is passed on as null.
        SnkFlightRecorder.getSingleton().removeSamplesOfConfig((jElmt == null || jElmt.isJsonNull()) ? null : jElmt.getAsBigDecimal());
    }

    /**
     * Método utilizado para construir um {@link JsonObject} com uma determinada chave e valor.
     *
     * @param property nome da propriedade
     * @param value    valor da propriedade
     * @param json     o objeto {@link JsonObject}
     * @return o objeto json construído
     */
    private JsonObject buildJsonResponse(String property, JsonElement value, JsonObject json) {
        // With a null json a new object is created. Otherwise the property is added to the given
        // object, replacing any existing property with the same name.
        if (json == null) {
            json = new JsonObject();
        }
        json.add(property, value);
        return json;
    }


    /**
     * Método utilizado para gerar o hash MD5 da data informada, usado no nome do arquivo exportado.
     *
     * @return hash criado em MD5
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    private String generateHash(Date date) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The hash is taken over Date.toString, which has one-second resolution, so two downloads
        // of the same config in the same second get the same file name.
        MessageDigest algorithm = MessageDigest.getInstance("MD5");
        byte[] messageDigest = algorithm.digest(date.toString().getBytes("UTF-8"));
        return StringUtils.toHexString(messageDigest);
    }
}
