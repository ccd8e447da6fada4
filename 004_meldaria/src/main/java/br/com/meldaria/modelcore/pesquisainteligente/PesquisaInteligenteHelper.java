/*
 * Coordinates the smart-search feature: it stores and checks the server configuration through a
 * repository, builds one search index per entity instance on a remote search server, and keeps
 * those indexes in step with database changes. registerChange records changes to tracked entities
 * in a queue, and onSchedule drains that queue per instance by deleting and reinserting documents.
 * Full rebuilds go through createFullIndexEntity, either on the calling thread or inside
 * AsyncAction tasks. After each run the instance row gets a status code, a row count, a start time
 * and any stack trace. buildURL and buildIndexName derive the server address and index names from
 * the stored configuration.
 */
package br.com.meldaria.modelcore.pesquisainteligente;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.PesquisaInteligenteManager;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.repository.PesquisaInteligenteRepositoryImpl;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExcecaoUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PesquisaInteligenteHelper extends PesquisaInteligenteI18n implements PesquisaInteligenteService {
    private static final Logger LOGGER = Logger.getLogger(PesquisaInteligenteHelper.class);

    /**
     * Job identifier passed to getAtivoJobByID in onSchedule; the job's active flag decides
     * whether queued changes are applied at all.
     */
    private static final String JOB_ID = "PesquisaInteligenteJob";

    /**
     * Entities that get an instance and an index when a configuration is first saved, tested or
     * started. The array is public, static and mutable, so a change here affects every helper in
     * the process.
     */
    public static String[] defaultEntities = {"Parceiro", "Funcionario"};

    private PesquisaInteligenteRepository pesquisaRepository = null;

    private ElasticSearchService elasticSearch = null;

    /**
     * Lazily filled cache of the system parameter read by isAtivo. It stays null until a read
     * succeeds, so a failed read is retried on the next call.
     */
    private static Boolean isAtivo = null;

    /**
     * Delegates with nulls so that both collaborators fall back to their default implementations.
     */
    public PesquisaInteligenteHelper() {
        this(null, null);
    }

    /**
     * Either argument may be null. The null one is replaced by a default, so tests can inject only
     * the collaborator they care about.
     */
    public PesquisaInteligenteHelper(
            PesquisaInteligenteRepository pesquisaRepository,
            ElasticSearchService elasticSearch
    ) {
        this.pesquisaRepository = (pesquisaRepository != null ?
                pesquisaRepository :
                new PesquisaInteligenteRepositoryImpl());
        this.elasticSearch = (elasticSearch != null ?
                elasticSearch :
                new ElasticSearchHelper());
    }

    /**
     * Loads the configuration, either only the active one or any stored one. When none exists and
     * allowEmpty is false, a 204-coded error is raised. Every failure inside the try, that one
     * included, leaves through the catch and is wrapped with the CORE_E07163 message plus the
     * original text.
     */
    @Override
    public PesquisaInteligente getPesquisaInteligente(final boolean onlyActive, final boolean allowEmpty) throws PesquisaInteligenteException {
        PesquisaInteligente pesquisa = null;
        try {
            pesquisa = pesquisaRepository.getPesquisaInteligente(onlyActive);
            if (pesquisa == null && !allowEmpty) {
                throw (PesquisaInteligenteException) SKError.registry(TSLevel.ERROR, "CORE_E07164",
                        new PesquisaInteligenteException(i18n("msgErrorNenhumaPI") + ".", 204));
            }
            return pesquisa;
        } catch (Exception e) {
            throw (PesquisaInteligenteException) SKError.registry(TSLevel.ERROR, "CORE_E07163", new PesquisaInteligenteException(i18n("msgErrorPesAtiva") + ".\n" + ExcecaoUtil.getMessageFromException(e) + ".", e));
        }
    }

    /**
     * Reads the feature switch from a system parameter once and caches it in the static field. If
     * the read throws, the trace is printed and false is returned without caching.
     */
    public static boolean isAtivo() {
        if (isAtivo == null) {
            try {
                isAtivo = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.utiliza.pesquisa.inteligente");
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return isAtivo;
    }

    /**
     * Uses the "valid" rules, so Cron is not required. It then asks the search service to test the
     * server and the index name of each default entity, and returns one DTO per entity holding the
     * raw response text.
     */
    @Override
    public List<PesquisaInteligenteDTO> validarConfiguracao(PesquisaInteligente pesquisaParam) throws Exception {
        try {
            validateData(pesquisaParam, "valid");

            List<PesquisaInteligenteDTO> pesquisas = new ArrayList<>();

            for (String instancia : defaultEntities) {
                String resp = elasticSearch.testConnectionAndConfiguration(buildURL(pesquisaParam), buildIndexName(instancia));

                pesquisas.add(new PesquisaInteligenteDTO(instancia, resp));
            }

            return pesquisas;

        } catch (Exception e) {
            // parseException turns connection-style messages into a localized connection error and
            // passes MGEModelException through unchanged.
            throw parseException(e);
        }
    }

    @Override
    public List<PesquisaInteligenteDTO> salvarPesquisaInteligente(PesquisaInteligente pesquisa) throws Exception {
        try {
            validateData(pesquisa, "add");

            BigDecimal codCfg = pesquisaRepository.salvarPesquisaInteligente(pesquisa);

            List<PesquisaInteligenteDTO> pesquisas = new ArrayList<>();

            // A null code on the incoming object marks a new configuration. Only then are the
            // default entity instances created under the returned code. Saving an existing
            // configuration returns an empty list.
            if (pesquisa.getCodCfg() == null) {
                for (String instancia : defaultEntities) {
                    pesquisaRepository.salvarInstanciaPesquisaInteligente(codCfg, instancia, false);

                    pesquisas.add(new PesquisaInteligenteDTO(instancia, "Configurado."));
                }
            }

            return pesquisas;
        } catch (Exception e) {
            throw parseException(e);
        }
    }

    @Override
    public void iniciarPesquisaInteligente() throws Exception {
        try {
            PesquisaInteligente pesquisa = getPesquisaInteligente(true, false);

            // URL and code are copied into final locals so that each anonymous task captures plain
            // values, not the configuration object.
            final String urlServer = buildURL(pesquisa);
            final BigDecimal codCfg = pesquisa.getCodCfg();

            for (final String instancia : defaultEntities) {
                AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("Reavaliando entidade [" + instancia + "] Pesquisa inteligente ", false, false);

                task.setTaskBody(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            createIndexAndPopulateData(urlServer, codCfg, instancia);
                        } catch (Exception e) {
                            // A failure in one entity is only logged, so the other queued tasks
                            // and the notification below still go ahead.
                            LOGGER.error(e);
                        }
                    }
                });

                AsyncAction.addTask(task);
            }

            // The notification task is queued right after the index tasks, in the same call. It
            // does not wait for those tasks to finish.
            sendMessageFinishIndex(i18n("msgTituloFimIniciarIndexacao"), i18n("msgDescricaoFimIniciarIndexacao"));

        } catch (Exception e) {
            throw parseException(e);
        }
    }

    @Override
    public List<UnidadeDadosDTO> getAllUnidadeDados() throws PesquisaInteligenteException {
        try {
            PesquisaInteligente pesquisa = pesquisaRepository.getPesquisaInteligente(false);
            if (pesquisa == null) {
                throw (PesquisaInteligenteException) SKError.registry(TSLevel.ERROR, "CORE_E07165", new PesquisaInteligenteException(i18n("msgErrorNenhumaPI") + ".", 204));
            }

            return getStatusInstanciaByPesquisaInteligente(pesquisa);

        } catch (Exception e) {
            throw PesquisaInteligenteException.prettyMsg(i18n("msgErrorObterUnidadeDados") + ".\n" + ExcecaoUtil.getMessageFromException(e), e);
        }
    }

    @Override
    public List<PesquisaInteligenteDTO> saveCustomInstance(BigDecimal nuInstancia) throws Exception {
        // Declared outside the try so the catch can tell whether the instance row already exists
        // and can record the failure on it.
        BigDecimal codInst = null;
        Timestamp begin = null;
        try {
            PesquisaInteligente pesquisa = pesquisaRepository.getPesquisaInteligente(true);
            if (pesquisa == null) {
                throw (PesquisaInteligenteException) SKError.registry(TSLevel.ERROR, "CORE_E07166", new PesquisaInteligenteException(i18n("msgErrorNenhumaPI") + ".", 204));
            }

            final String instanceName = pesquisaRepository.getNomeInstanciaByNuInstancia(nuInstancia);
            codInst = pesquisaRepository.salvarInstanciaPesquisaInteligente(pesquisa.getCodCfg(), instanceName, false);

            begin = TimeUtils.getNow();

            createFullIndexEntity(buildURL(pesquisa), codInst, instanceName, begin, false);

            List<PesquisaInteligenteDTO> pesquisaList = new ArrayList<PesquisaInteligenteDTO>();
            pesquisaList.add(new PesquisaInteligenteDTO(instanceName, i18n("msgIndexCriadoComSucesso")));

            return pesquisaList;

        } catch (Exception e) {
            // The failure is written back only when the instance row was saved. Status "I", the
            // stack trace, a zero count and the start time are stored before the exception is
            // rethrown.
            if (codInst != null)
                pesquisaRepository.updateInstanciaPesquisaInteligente(codInst, "I", StringUtils.parseStackTraceToString(e), BigDecimal.ZERO, begin, false);

            throw parseException(e);
        }
    }

    /**
     * Builds one status row per stored instance by comparing database row counts with document
     * counts on the server. All index counts come from a single getAllIndices call and are matched
     * by index name.
     */
    private List<UnidadeDadosDTO> getStatusInstanciaByPesquisaInteligente(final PesquisaInteligente pesquisa) throws PesquisaInteligenteException {
        List<InstanciaPesquisaInteligente> instancias;
        try {
            instancias = pesquisaRepository.getInstanciaPesquisaInteligenteByCodCfg(pesquisa.getCodCfg(), null);
        } catch (Exception e) {
            throw (PesquisaInteligenteException) SKError.registry(TSLevel.ERROR, "CORE_E07167",
                    new PesquisaInteligenteException(i18n("msgErroInstPesq") + ".\n" + ExcecaoUtil.getMessageFromException(e), e));
        }

        if (instancias == null || instancias.isEmpty()) {
            throw (PesquisaInteligenteException) SKError.registry(TSLevel.ERROR, "CORE_E07168", new PesquisaInteligenteException(i18n("msgErrorIntanciaConfig") + ".", 204));
        }

        Map<String, BigDecimal> qtdIndexs = getQtdIndex(buildURL(pesquisa));

        // This local shadows the static isAtivo cache. Here it reflects only the flag of the
        // configuration passed in.
        boolean isAtivo = "S".equals(pesquisa.getAtivo());

        List<UnidadeDadosDTO> lista = new ArrayList<UnidadeDadosDTO>();
        for (InstanciaPesquisaInteligente instancia : instancias) {

            String indexName = buildIndexName(instancia.getInstancia());
            BigDecimal qtdIndex = BigDecimalUtil.getValueOrZero(qtdIndexs.get(indexName));
            // An inactive configuration forces status "I" for every instance, whatever status is
            // stored.
            String status = (isAtivo ? instancia.getStatus() : "I");
            BigDecimal qtdItensTabela = getQtdItensTabela(instancia);
            BigDecimal qtdItensModificados = null;

            try {
                qtdItensModificados = pesquisaRepository.getCountModificadosByNomeInstancia(instancia.getInstancia());
            } catch (Exception e) {
                throw (PesquisaInteligenteException) SKError.registry(TSLevel.ERROR, "CORE_E07169",
                        new PesquisaInteligenteException(i18n("msgErrorObterQtdItensModificados") + ".\n" + ExcecaoUtil.getMessageFromException(e) + ".", e));
            }

            // A stored "A" becomes "D" when the counts disagree. For example, 120 table rows
            // against 118 indexed documents gives "D". Missing counts on either side are read as
            // zero before the comparison.
            if ("A".equals(status)) {
                BigDecimal qtdItensTabelaT = BigDecimalUtil.getValueOrZero(qtdItensTabela);
                BigDecimal qtdIndexT = BigDecimalUtil.getValueOrZero(qtdIndex);
                if (qtdItensTabelaT.compareTo(qtdIndexT) != 0) {
                    status = "D";
                }
            }

            lista.add(new UnidadeDadosDTO(status, instancia.getInstancia(),
                    instancia.getTabela(), qtdItensTabela, qtdIndex,
                    qtdItensModificados, instancia.getQtdLinhasProcessadas(),
                    instancia.getDtInicioUltimaSinc(),
                    instancia.getStackTrace()));
        }

        return lista;
    }

    /**
     * Counts the rows a full rebuild would index. It combines the instance's active-row filter
     * with its extra expression through AND, or uses whichever one exists, and passes both to the
     * repository count.
     */
    private BigDecimal getQtdItensTabela(InstanciaPesquisaInteligente instancia) throws PesquisaInteligenteException {
        try {
            String filtroAtivo = pesquisaRepository.buildFiltroAtivo(instancia.getInstancia());
            String expressao = pesquisaRepository.getExpressaoByNomeInstancia(instancia.getInstancia());

            String nomeTabela = instancia.getTabela();
            if (StringUtils.isNotEmpty(expressao)) {
                if (StringUtils.isNotEmpty(filtroAtivo)) {
                    filtroAtivo = filtroAtivo + " AND " + expressao;
                } else {
                    filtroAtivo = expressao;
                }

                // Occurrences of the instance name in the expression are rewritten to "this". Only
                // the check below reads the rewritten text, and when it contains "this" the table
                // name gets the alias "this" so the filter can reference it.
                if (expressao.contains(instancia.getInstancia())) {
                    expressao = expressao.replaceAll(instancia.getInstancia(), "this");
                }
                if (expressao.contains("this")) {
                    nomeTabela = nomeTabela + " this";
                }
            }

            return pesquisaRepository.getCountByNomeTabela(nomeTabela, filtroAtivo);
        } catch (Exception e) {
            throw (PesquisaInteligenteException) SKError.registry(TSLevel.ERROR, "CORE_E07170",
                    new PesquisaInteligenteException(i18n("msgErrorObterQtdItensTabela") + ".\n" + parseException(e).getMessage() + ".", e));
        }
    }

    /**
     * Maps each index name on the server to its document count. A null array gives an empty map,
     * and an entry without "docs.count" is stored as zero.
     */
    private Map<String, BigDecimal> getQtdIndex(String urlServer) throws PesquisaInteligenteException {
        Map<String, BigDecimal> qtdIndexs = new HashMap<String, BigDecimal>();

        try {
            JsonArray jsonArray = elasticSearch.getAllIndices(urlServer);

            if (jsonArray != null) {
                Iterator<JsonElement> iterator = jsonArray.iterator();
                while (iterator.hasNext()) {
                    JsonElement jsonObj = iterator.next();

                    String index = JsonUtils.getString((JsonObject) jsonObj, "index");
                    BigDecimal qtdIndex = JsonUtils.getBigDecimalOrZero((JsonObject) jsonObj, "docs.count");
                    qtdIndexs.put(index, qtdIndex);
                }
            }

            return qtdIndexs;
        } catch (Exception e) {
            throw (PesquisaInteligenteException) SKError.registry(TSLevel.ERROR, "CORE_E07171",
                    new PesquisaInteligenteException(i18n("msgErrorObterIndiceInt") + ".\n" + parseException(e).getMessage() + ".", e));
        }
    }

    /**
     * Rebuilds one existing instance's index from scratch, either on the calling thread or inside
     * a queued AsyncAction task. In both modes failures are recorded on the instance row and not
     * thrown.
     */
    public void createIndexSmartSearch(final String urlSever, final InstanciaPesquisaInteligente instancia, boolean execAsyncTask) throws Exception {
        if (!execAsyncTask) {
            executeCreateIndexSmartSearch(urlSever, instancia);
        } else {
            AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("Reavaliando entidade [" + instancia.getInstancia() + "] Pesquisa inteligente ", false, false);

            task.setTaskBody(new Runnable() {
                @Override
                public void run() {
                    executeCreateIndexSmartSearch(urlSever, instancia);
                }
            });

            AsyncAction.addTask(task);
        }
    }

    /**
     * Marks the instance row, deletes the old index and rebuilds it fully with commits. Any
     * failure is stored on the row as status "I" with the stack trace, and a failure while storing
     * that is only logged, so nothing propagates to the caller.
     */
    private void executeCreateIndexSmartSearch(String urlSever, InstanciaPesquisaInteligente instancia) {
        Timestamp begin = TimeUtils.getNow();
        try {
            //Set status processando
            pesquisaRepository.updateInstanciaPesquisaInteligente(instancia.getCodInst(), "M", "", null, null, true);

            elasticSearch.deleteIndex(urlSever, buildIndexName(instancia.getInstancia()));

            createFullIndexEntity(urlSever, instancia.getCodInst(), instancia.getInstancia(), begin, true);
        } catch (Exception e) {
            try {
                pesquisaRepository.updateInstanciaPesquisaInteligente(instancia.getCodInst(), "I", StringUtils.parseStackTraceToString(e), BigDecimal.ZERO, begin, true);
            } catch (Exception e1) {
                LOGGER.error("Erro interno ao atualizar intancia " + instancia.getInstancia() + " pesquisa inteligente", e1);
            }
        }
    }

    /**
     * Turns database rows into documents keyed by primary key. Field metadata for the instance
     * drives both the index mappings sent first and the values copied from each row.
     */
    private void createIndexJson(String urlServer, String instanceName, Collection<DynamicVO> resultVoList) throws Exception {
        List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList = pesquisaRepository.getListFieldMetadata(instanceName);

        Map<String, Map<String, Object>> mapIdsResultItem = new HashMap<String, Map<String, Object>>();

        elasticSearch.createProperties(urlServer, buildIndexName(instanceName), fieldMetadataList);

        for (DynamicVO vo : resultVoList) {
            Map<String, Object> resultItem = new LinkedHashMap<String, Object>();
            StringBuffer idStr = new StringBuffer();
            for (CartaoVisitaHelper.SearchFieldMetadata field : fieldMetadataList) {
                Object value = vo.getProperty(field.fieldName);

                // Values of fields with entityType 4 arrive as char arrays. They are converted to
                // String before being put in the document.
                if (value != null && field.entityType == 4) {
                    value = new String((char[]) (char[]) value);
                }

                resultItem.put(field.fieldName, value);

                // The document id is the primary key values joined with the "_§_" separator in
                // metadata order. For example, keys 10 and 2 give "10_§_2", and
                // parseIdElasticToPrimaryKey splits that back.
                if (field.isPrimaryKey) {
                    if (idStr.length() > 0) {
                        idStr.append("_§_");
                    }

                    idStr.append(value);
                }
            }

            // Rows that produce the same id overwrite each other in this map, so the last one read
            // is the one sent.
            mapIdsResultItem.put(idStr.toString(), resultItem);
        }

        // build index json
        elasticSearch.createIndex(urlServer, buildIndexName(instanceName), mapIdsResultItem, 500);
    }

    /**
     * Full rebuild of one instance's index. The steps run in this order: flag the instance's queue
     * entries with "1", read every active row, send the index settings, send mappings and
     * documents, refresh, delete the queue entries flagged 1, and store status "A" with the row
     * count. Any step that throws stops the sequence before the queue is cleared.
     */
    private void createFullIndexEntity(String urlServer, BigDecimal codInst, String instanceName, final Timestamp begin, boolean execAndCommit) throws Exception {
        pesquisaRepository.updateControlQueue(instanceName, "1", execAndCommit);

        String filtroAtivo = null;
        try {
            filtroAtivo = pesquisaRepository.buildFiltroAtivo(instanceName);
        } catch (NullPointerException e) {
            throw PesquisaInteligenteException.prettyMsg(i18n("msgErrorUnidadeDadosInconpativel") + ".\n" + ExcecaoUtil.getMessageFromException(e), e);
        }

        // Without an active-row filter, "1 = 1" is used so that every row of the entity is read.
        Collection<DynamicVO> result = pesquisaRepository.getResultVoList(instanceName, (StringUtils.isNotEmpty(filtroAtivo) ? filtroAtivo : "1 = 1"));

        elasticSearch.createSettings(urlServer, buildIndexName(instanceName));

        createIndexJson(urlServer, instanceName, result);

        // A search with a null query is used here as the refresh step after the documents are
        // written.
        elasticSearch.getInstancia(urlServer, buildIndexName(instanceName), null);

        pesquisaRepository.deleteSearchQueue(instanceName, 1, execAndCommit);

        // A null result stores a null count rather than zero.
        pesquisaRepository.updateInstanciaPesquisaInteligente(codInst, "A", "", (result != null ? BigDecimal.valueOf(result.size()) : null), begin, execAndCommit);
    }

    /**
     * Initial build for a default entity, used by the asynchronous start path. It returns a
     * message DTO and never rethrows build errors. An index that already exists is left untouched
     * and no instance row is created for it.
     */
    private PesquisaInteligenteDTO createIndexAndPopulateData(String urlServer, BigDecimal codCfg, String instanceName) throws Exception {
        if (elasticSearch.hasIndexCreated(urlServer, buildIndexName(instanceName))) {
            return new PesquisaInteligenteDTO(instanceName, i18n("msgIndexJaExiste"));
        }

        BigDecimal codInst = pesquisaRepository.salvarInstanciaPesquisaInteligente(codCfg, instanceName, true);

        Timestamp begin = TimeUtils.getNow();
        try {
            pesquisaRepository.updateInstanciaPesquisaInteligente(codInst, "M", null, null, null, true);

            createFullIndexEntity(urlServer, codInst, instanceName, begin, true);

            return new PesquisaInteligenteDTO(instanceName, i18n("msgIndexCriadoComSucesso"));
        } catch (Exception e) {
            // The failure is stored on the new instance row, and a generic localized error DTO is
            // returned in place of the exception.
            pesquisaRepository.updateInstanciaPesquisaInteligente(codInst, "I", StringUtils.parseStackTraceToString(e), BigDecimal.ZERO, begin, true);

            return new PesquisaInteligenteDTO(instanceName, i18n("msgErrorObterUnidadeDados"));
        }
    }

    /**
     * Collects the names of blank or missing connection fields and reports them all in one error.
     * For example, a blank protocol and port give "Protocol, Port". The "add" operation also
     * requires Cron, while other values such as "valid" do not.
     */
    private void validateData(PesquisaInteligente pesquisaParam, String typeOperation) throws Exception {
        StringBuilder erro = new StringBuilder();
        if (pesquisaParam.getProtocol() == null || pesquisaParam.getProtocol().trim().isEmpty()) {
            erro.append("Protocol");
        }
        if (pesquisaParam.getHost() == null || pesquisaParam.getHost().trim().isEmpty()) {
            if (erro.length() > 0) {
                erro.append(", ");
            }
            erro.append("Host");
        }
        if (pesquisaParam.getPort() == null || pesquisaParam.getPort().trim().isEmpty()) {
            if (erro.length() > 0) {
                erro.append(", ");
            }
            erro.append("Port");
        }
        if ("add".equalsIgnoreCase(typeOperation)) {
            if (pesquisaParam.getCron() == null || pesquisaParam.getCron().trim().isEmpty()) {
                if (erro.length() > 0) {
                    erro.append(", ");
                }
                erro.append("Cron");
            }
        }

        if (erro.length() > 0) {
            throw (PesquisaInteligenteException) SKError.registry(TSLevel.ERROR, "CORE_E07172", new PesquisaInteligenteException(i18n("msgErrorCamposInvalidos") + ": " + erro.toString()));
        }
    }

    @Override
    public void reavaliarEntidades(Collection<String> instanceNameList) throws Exception {
        PesquisaInteligente pesquisa = null;
        try {
            pesquisa = pesquisaRepository.getPesquisaInteligente(true);
        } catch (Exception e) {
            throw (PesquisaInteligenteException) SKError.registry(TSLevel.ERROR, "CORE_E07173",
                    new PesquisaInteligenteException(i18n("msgErrorPesAtiva") + ".\n" + ExcecaoUtil.getMessageFromException(e), e));
        }

        if (pesquisa == null) {
            throw (PesquisaInteligenteException) SKError.registry(TSLevel.ERROR, "CORE_E07174", new PesquisaInteligenteException(i18n("msgErrorNenhumaPI") + ".", 204));
        }

        List<InstanciaPesquisaInteligente> instanciasPI;
        try {
            instanciasPI = pesquisaRepository.getInstanciaPesquisaInteligenteByCodCfg(pesquisa.getCodCfg(), instanceNameList);
        } catch (Exception e) {
            throw (PesquisaInteligenteException) SKError.registry(TSLevel.ERROR, "CORE_E07175",
                    new PesquisaInteligenteException(i18n("msgErroInstPesq") + ".\n" + ExcecaoUtil.getMessageFromException(e), e));
        }

        if (instanciasPI == null || instanciasPI.isEmpty()) {
            throw (PesquisaInteligenteException) SKError.registry(TSLevel.ERROR, "CORE_E07176", new PesquisaInteligenteException(i18n("msgErrorIntanciaConfig") + ".", 204));
        }

        // The URL is rebuilt for each instance from the same configuration, so every task targets
        // the same server.
        for (InstanciaPesquisaInteligente instancia : instanciasPI) {
            createIndexSmartSearch(buildURL(pesquisa), instancia, true);
        }

        sendMessageFinishIndex(i18n("msgTituloFimReavaliacaoEntidades"), i18n("msgDescricaoFimReavaliacaoEntidades"));
    }

    /**
     * Queues a task that notifies the current user through the platform notification service.
     */
    private void sendMessageFinishIndex(final String titulo, final String descricao) throws Exception {
        // The user id is read before queuing, so the task uses the caller's id instead of looking
        // it up when it runs.
        final BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

        AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("Notificando fim da reavaliação Pesquisa inteligente ", true, true);

        task.setTaskBody(new Runnable() {
            @Override
            public void run() {
                try {
                    PlatformService servicoNotification = PlatformServiceFactory.getInstance().lookupService("@core:system.notification.service");
                    servicoNotification.set("titulo", titulo);
                    servicoNotification.set("descricao", descricao);
                    servicoNotification.set("codUsuRemetente", BigDecimal.ZERO);
                    servicoNotification.set("codUsu", codUsuLogado);
                    servicoNotification.set("resolverLinkTelas", false);
                    servicoNotification.execute();
                } catch (Exception e) {
                    // A notification failure is only logged and never reaches the operation that
                    // asked for it.
                    LOGGER.error("Erro ao enviar mensagem no fim da execução da pesquisa inteligente", e);
                }
            }
        });

        AsyncAction.addTask(task);
    }

    @Override
    public String getScheduleConfig() throws Exception {
        String cron = pesquisaRepository.getCronAtivo();
        if (cron == null) {
            return "0 * * ? * *";
        }

        return cron;
    }

    @Override
    public void onSchedule() throws Exception, MGEModelException {
        ServiceContext sctx = new ServiceContext(null);

        registrarAuthenticationInfo(sctx);

        final PesquisaInteligente pesquisa = pesquisaRepository.getPesquisaInteligente(true);

        if (pesquisa == null) {
            return;
        }

        String ativo = pesquisaRepository.getAtivoJobByID(JOB_ID);
        // Defaults to "I", which is written back whenever the job flag is not "S". The flag read
        // is stored alongside the status.
        String status = "I";
        if ("S".equals(ativo)) {
            List<InstanciaPesquisaInteligente> instancias = pesquisaRepository.getInstanciaPesquisaInteligenteByCodCfg(pesquisa.getCodCfg(), null);

            status = updateIndexes(pesquisa, instancias);
        }

        pesquisaRepository.updatePesquisaInteligente(pesquisa.getCodCfg(), status, ativo);
    }

    /**
     * Applies queued changes per instance and returns an overall status. It returns "A" when
     * nothing was queued or every instance succeeded, "I" when none succeeded, and "P" when only
     * some did. For example, three queued instances with two successes give "P".
     */
    private String updateIndexes(final PesquisaInteligente pesquisa, List<InstanciaPesquisaInteligente> instancias) throws Exception {

        int qtdSucess = 0;

        //Alterar tds registro da fila para 1
        pesquisaRepository.updateControlQueue(null, "1", true);

        //Busca da fila todos os códigos para processar
        Collection<DynamicVO> collection = pesquisaRepository.getVOsFromQueue();
        // Groups queue rows as instance name, then change type, then list of keys. This lets each
        // instance be processed once per run.
        Map<String, Map<String, List<String>>> mapInstancia = parseMapInstanciaTipoChave(collection);

        if (mapInstancia == null || mapInstancia.isEmpty()) {
            return "A";
        }

        for (Map.Entry<String, Map<String, List<String>>> entryInstancia : mapInstancia.entrySet()) {
            Timestamp dhIniSinc = TimeUtils.getNow();
            int qtdLinhasProcessadas = 0;
            int qtdLinhasAtualizadas = 0;
            int qtdLinhasRemovidas = 0;
            int qtdLinhasInseridas = 0;

            InstanciaPesquisaInteligente instancia = null;
            for (InstanciaPesquisaInteligente instanciaT : instancias) {
                if (entryInstancia.getKey().equalsIgnoreCase(instanciaT.getInstancia())) {
                    instancia = instanciaT;
                    break;
                }
            }

            // A queued instance name with no matching configured instance is skipped. The name
            // match ignores case. A skipped instance counts as not successful, so it can turn the
            // result into "P" or "I".
            if (instancia == null) {
                continue;
            }

            Map<String, List<String>> mapTipo = entryInstancia.getValue();
            List<String> listIDsToRemove = null;
            List<String> listIDsToInsert = null;
            List<String> listIDsToUpdate = null;

            if (mapTipo != null && !mapTipo.isEmpty()) {
                listIDsToRemove = mapTipo.get("D");
                listIDsToInsert = mapTipo.get("I");
                listIDsToUpdate = mapTipo.get("U");

                if (listIDsToRemove != null && !listIDsToRemove.isEmpty()) {
                    qtdLinhasRemovidas = listIDsToRemove.size();
                }

                if (listIDsToInsert != null && !listIDsToInsert.isEmpty()) {
                    qtdLinhasInseridas = listIDsToInsert.size();
                }
            }

            // Updates are applied as a delete followed by a reinsert. For example, D=[1], I=[2]
            // and U=[3] give removals [1, 3], inserts [2, 3], and 3 processed rows. The lists
            // taken from the map are extended in place.
            if (listIDsToUpdate != null && !listIDsToUpdate.isEmpty()) {
                qtdLinhasAtualizadas = listIDsToUpdate.size();

                if (listIDsToRemove == null) {
                    listIDsToRemove = new ArrayList<String>();
                }
                listIDsToRemove.addAll(listIDsToUpdate);

                if (listIDsToInsert == null) {
                    listIDsToInsert = new ArrayList<String>();
                }
                listIDsToInsert.addAll(listIDsToUpdate);
            }

            try {
                //Set status processando
                pesquisaRepository.updateInstanciaPesquisaInteligente(instancia.getCodInst(), "M", null, null, null, true);

                if (listIDsToRemove != null && !listIDsToRemove.isEmpty()) {
                    elasticSearch.deleteDocuments(buildURL(pesquisa), buildIndexName(instancia.getInstancia()), listIDsToRemove);
                }

                if (listIDsToInsert != null && !listIDsToInsert.isEmpty()) {
                    insertDocuments(buildURL(pesquisa), instancia.getInstancia(), listIDsToInsert);
                }

                if ((listIDsToRemove != null && !listIDsToRemove.isEmpty()) || (listIDsToInsert != null && !listIDsToInsert.isEmpty())) {
                    // refresh index
                    elasticSearch.getInstancia(buildURL(pesquisa), buildIndexName(instancia.getInstancia()), null);
                }

                qtdLinhasProcessadas = qtdLinhasInseridas + qtdLinhasAtualizadas + qtdLinhasRemovidas;

                // Queue entries are cleared only after the index work succeeds. When an instance
                // fails, its entries stay for the next run.
                pesquisaRepository.deleteSearchQueue(instancia.getInstancia(), 1, true);

                pesquisaRepository.updateInstanciaPesquisaInteligente(instancia.getCodInst(), "A", null, BigDecimal.valueOf(qtdLinhasProcessadas), dhIniSinc, true);

                qtdSucess++;
            } catch (Exception e) {
                pesquisaRepository.updateInstanciaPesquisaInteligente(instancia.getCodInst(), "I", StringUtils.parseStackTraceToString(e), BigDecimal.ZERO, dhIniSinc, true);
            }
        }

        // The first branch needs at least one queued instance. Otherwise the else branch compares
        // the number of queued instances with the number of successes.
        if (qtdSucess == 0 && mapInstancia.size() > 0) {
            return "I";
        } else if (mapInstancia.size() > qtdSucess) {
            return "P";
        }

        return "A";
    }

    /**
     * Returns null for a null collection, which updateIndexes treats like an empty queue.
     * Duplicate keys under the same instance and type are kept as separate list entries.
     */
    private Map<String, Map<String, List<String>>> parseMapInstanciaTipoChave(Collection<DynamicVO> collection) {
        if (collection == null) {
            return null;
        }

        Map<String, Map<String, List<String>>> mapInstancia = new HashMap<String, Map<String, List<String>>>();
        for (DynamicVO vo : collection) {
            String nomeInstanica = vo.asString("NOMEINSTANCIA");
            String tipo = vo.asString("TIPO");
            String chave = vo.asString("CHAVE");

            Map<String, List<String>> mapTipo = mapInstancia.get(nomeInstanica);
            if (mapTipo == null) {
                mapTipo = new HashMap<String, List<String>>();
                mapInstancia.put(nomeInstanica, mapTipo);
            }

            List<String> listChave = mapTipo.get(tipo);
            if (listChave == null) {
                listChave = new ArrayList<String>();
                mapTipo.put(tipo, listChave);
            }

            listChave.add(chave);
        }

        return mapInstancia;
    }

    /**
     * Reads the current rows for the given keys and writes them as documents. It reuses
     * createIndexJson, which also sends the field mappings again.
     */
    private void insertDocuments(String urlServer, String instanceName, List<String> keyValues) throws Exception {
        String filtroPK = pesquisaRepository.buildFiltroPK(instanceName, keyValues);

        Collection<DynamicVO> result = pesquisaRepository.getResultVoList(instanceName, filtroPK);

        createIndexJson(urlServer, instanceName, result);
    }

    /**
     * Installs a "SUP" authentication with zero ids as current and binds it to the service
     * context. A Jape session is opened only when none is current, and only that handle is closed
     * after SPBeanUtils.setupContext.
     */
    private void registrarAuthenticationInfo(ServiceContext sctx) throws Exception {
        AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0);
        auth.makeCurrent();

        sctx.setAutentication(auth);
        sctx.makeCurrent();

        JapeSession.SessionHandle hnd = null;
        try {
            if (!JapeSession.hasCurrentSession())
                hnd = JapeSession.open();

            SPBeanUtils.setupContext(sctx);
        } finally {
            JapeSession.close(hnd);
        }
    }

    @Override
    public Collection<DynamicVO> getInstanciaDynamicVO(String entityName, String query) throws Exception {
        PesquisaInteligente pesquisa = pesquisaRepository.getPesquisaInteligente(true);

        if (pesquisa == null) {
            return null;
        }

        boolean hasInstancia = pesquisaRepository.hasInstanciaAtiva(pesquisa.getCodCfg(), entityName);

        if (!hasInstancia) {
            return null;
        }

        JsonObject response = elasticSearch.getInstancia(buildURL(pesquisa), buildIndexName(entityName), query);

        JsonArray data = JsonUtils.parseJsonArray(JsonUtils.getJsonElementRecursive(response, "hits.hits"));

        if (data == null) {
            return null;
        }

        Gson gson = new Gson();
        List<DynamicVO> resultVoList = new ArrayList<DynamicVO>();

        for (JsonElement element : data) {
            JsonObject json = JsonUtils.parseJsonObject(element);
            JsonElement jsonData = JsonUtils.getJsonElement(json, "_source");

            // Gson reads the source into an untyped Map, so JSON numbers come back as Double and
            // nested objects as maps.
            Map<String, Object> dataMap = gson.fromJson(jsonData, Map.class);
            DynamicVO vo = new DynamicVOPojo();
            for (Map.Entry<String, Object> mapVo : dataMap.entrySet()) {
                vo.setProperty(mapVo.getKey(), mapVo.getValue());
            }

            String id = JsonUtils.getString(json, "_id");
            vo.setPrimaryKey(parseIdElasticToPrimaryKey(id));

            resultVoList.add(vo);
        }

        return (resultVoList.size() > 0 ? resultVoList : null);
    }

    /**
     * Reverses the id built in createIndexJson. The parts come back as strings, not as their
     * original types. A null id gives a one-element key.
     */
    private EntityPrimaryKey parseIdElasticToPrimaryKey(String id) {
        List<Object> key = new ArrayList<Object>();

        if (id == null) {
            key.add("");
        } else if (id.contains("_§_")) {
            String[] keys = id.split("_§_");

            for (String k : keys) {
                key.add(k);
            }
        } else {
            key.add(id);
        }

        return new EntityPrimaryKey(key.toArray());
    }

    @Override
    public void registerChange(PersistenceEvent event, String typeMethod) throws Exception {
        if (event.getTargetDAO() != null) {
            String entityName = event.getTargetDAO().getEntityName();
            // Verificar no registro de entidades ativas
            BigDecimal codCfg = pesquisaRepository.getCodCfgAtivo();
            if (codCfg == null) {
                return;
            }

            boolean hasInstancia = pesquisaRepository.hasInstancia(codCfg, entityName);

            if (hasInstancia) {
                DynamicVO vo = (DynamicVO) event.getVo();
                EntityPrimaryKey entityPk = (EntityPrimaryKey) vo.getPrimaryKey();

                String pkValuesAsString = PesquisaInteligenteManager.getPKField(entityPk.getValues());

                typeMethod = verifyChangeFieldActive(event, typeMethod, entityName);

                pesquisaRepository.persistData(entityName, pkValuesAsString, typeMethod);
            }
        }
    }

    /**
     * For updates, a change to the ATIVO or ATIVA field turns the update into an insert or a
     * delete, so activating a row adds it to the index and deactivating removes it. ATIVO is
     * checked first, and the first changed field that has metadata decides.
     */
    private String verifyChangeFieldActive(PersistenceEvent event, String typeMethod, String entityName) throws Exception {
        if ("U".equals(typeMethod)) {
            final String[] changeFilds = {"ATIVO", "ATIVA"};

            for (String fieldName : changeFilds) {
                if (event.getModifingFields().containsKey(fieldName)) {
                    FieldMetadata fmd = DataDictionaryUtils.getFieldMetadata(entityName, fieldName);

                    if (fmd == null) {
                        continue;
                    }

                    Object newValue = event.getModifingFields().getNewValue(fieldName);
                    Object oldValue = event.getModifingFields().getOldValue(fieldName);

                    // A null new value always counts as a change and leads to "D".
                    if (newValue == null || !newValue.equals(oldValue)) {
                        // Type 1 fields are active when the value is "S", and type 2 fields when
                        // it equals the Integer 1. For example, ATIVO changing from "N" to "S" on
                        // a type 1 field gives "I". Anything else gives "D".
                        if ((fmd.getEntityType() == 1 && "S".equals(newValue)) ||
                                (fmd.getEntityType() == 2 && newValue != null && newValue.equals(1))) {
                            typeMethod = "I";
                        } else {
                            typeMethod = "D";
                        }

                        break;
                    }
                }
            }
        }

        return typeMethod;
    }

    @Override
    public void updateAtivoPesquisaInteligente(BigDecimal codCfg, String ativo) throws Exception {
        if (codCfg == null || ativo == null || (!"S".equals(ativo) && !"N".equals(ativo))) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07177", new MGEModelException(i18n("msgErrorCamposInvalidos")));
        }

        String status = "A";
        if (!"S".equals(ativo)) {
            status = "I";
        }

        pesquisaRepository.updatePesquisaInteligente(codCfg, status, ativo);
    }

    private String buildURL(PesquisaInteligente pesquisa) {
        return buildURL(pesquisa.getProtocol(), pesquisa.getHost(), pesquisa.getPort());
    }

    private String buildURL(String protocol, String host, String port) {
        return new StringBuffer()
                .append(protocol)
                .append("://")
                .append(host)
                .append(":")
                .append(port)
                .toString();
    }

    /**
     * Index names combine a fixed "snk_" prefix, the base register info, the smart-search UID and
     * the lower-cased instance name. Instance "Parceiro" therefore ends in "_parceiro".
     */
    private String buildIndexName(String instanceName) {
        return "snk_" + PesquisaInteligenteUtils.getBaseRegisterInfo() + "_" + PesquisaInteligenteUtils.getUIDPesquisaInteligente() + "_" + instanceName.toLowerCase();
    }

    /**
     * MGEModelException passes through unchanged. Known connection-failure messages map to the
     * localized connection error, and an unreachable network maps to its own message. Any other
     * exception goes to MGEModelException.parse.
     */
    private MGEModelException parseException(Exception e) {
        if (e instanceof MGEModelException) {
            return (MGEModelException) e;
        } else if (e.getMessage() != null) {
            // "Conexão recusada" must match the whole message, while each of the other texts only
            // needs to appear within it.
            if ("Conexão recusada".equals(e.getMessage()) || e.getMessage().contains("Connection timed out") || e.getMessage().contains("Operação não autorizada")
                    || e.getMessage().contains("Connection refused") || e.getMessage().contains("Connection timeout")) {
                return MGEModelException.prettyMsg(i18n("msgErrorConRef"), e);
            } else if (e.getMessage().contains("Recurso não encontrado")) {
                return MGEModelException.prettyMsg(i18n("msgErrorConRef"), e);
            } else if (e.getMessage().contains("Método não permitido")) {
                return MGEModelException.prettyMsg(i18n("msgErrorConRef"), e);
            } else if (e.getMessage().contains("Unexpected end of file from server")) {
                return MGEModelException.prettyMsg(i18n("msgErrorConRef"), e);
            } else if (e.getMessage().contains("Network is unreachable")) {
                return MGEModelException.prettyMsg(i18n("msgErrorNetWork"), e);
            }
        }

        return MGEModelException.parse(e);
    }

    @Override
    public void deletePesquisaEntity(final String instanceName) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    PesquisaInteligente pesquisa = getPesquisaInteligente(true, false);

                    pesquisaRepository.deleteInstanciaPesquisaInteligente(instanceName);
                    pesquisaRepository.deleteSearchQueue(instanceName, null, false);

                    String urlServer = buildURL(pesquisa);
                    String indexName = buildIndexName(instanceName);

                    if (elasticSearch.hasIndexCreated(urlServer, indexName)) {
                        elasticSearch.deleteIndex(urlServer, indexName);
                    }
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }

    @Override
    public void deleteListPesquisaEntities(Collection<String> instanceNameList) throws Exception {
        for (String instanceName : instanceNameList) {
            deletePesquisaEntity(instanceName);
        }
    }
}
