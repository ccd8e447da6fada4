/*
 * Collects a description of the local installation into a Base and keeps a remote service in step
 * with several kinds of customized database objects. Each sync method opens its own JDBC session,
 * reads rows and builds model objects that carry a hash. It compares them with a per-base JSON
 * cache read through InspetorUtils, posts only new or changed objects through
 * InspetorConnectionStream, and then rewrites the cache with what the service returned. The caches
 * are located by the base's connection URL, so callers first need a Base from getCurrentBase or
 * buildAndSendBase. Queries supplied by the service are also run locally, and their rows are
 * posted back.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.agent.Agent;
import br.com.meldaria.agent.AgentClassLoader;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.exportadorregistros.edi.ImportadorExportadorEDI;
import br.com.meldaria.modelcore.facades.InspetorDbJobBean;
import br.com.meldaria.modelcore.labs.homologacao.InspetorConnectionStream.InspetorResponse;
import br.com.meldaria.modelcore.homologacao.model.ArquivoRelatorio;
import br.com.meldaria.modelcore.homologacao.model.Base;
import br.com.meldaria.modelcore.homologacao.model.CampoAdicional;
import br.com.meldaria.modelcore.homologacao.model.CampoAdicionalCalculado;
import br.com.meldaria.modelcore.homologacao.model.Dashboard;
import br.com.meldaria.modelcore.homologacao.model.DashboardLog;
import br.com.meldaria.modelcore.homologacao.model.FormatadorRemessa;
import br.com.meldaria.modelcore.homologacao.model.FormatadorRemessaLog;
import br.com.meldaria.modelcore.homologacao.model.Gadget;
import br.com.meldaria.modelcore.homologacao.model.Item;
import br.com.meldaria.modelcore.homologacao.model.ItemRemessa;
import br.com.meldaria.modelcore.homologacao.model.Metadados;
import br.com.meldaria.modelcore.homologacao.model.ObjetoBanco;
import br.com.meldaria.modelcore.homologacao.model.Relatorio;
import br.com.meldaria.modelcore.homologacao.model.RelatorioLog;
import br.com.meldaria.modelcore.homologacao.model.ResponseItens;
import br.com.meldaria.modelcore.homologacao.model.RotinasInspetor;
import br.com.meldaria.modelcore.homologacao.model.RotinasInspetorResponse;
import br.com.meldaria.modelcore.homologacao.model.TelaAdicional;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.MetadataExporter;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import console.ServerInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import license.LicenseResumeInfo;

import org.apache.commons.io.IOUtils;

public class InspetorHelper {
    /**
     * These endpoint and label constants are resolved once, when the class initializes, and every
     * request made by this class shares them; other classes can read the public ones.
     */
    public static final String API_OBJ = Agent.decryptString("");
    private static final String defaultLabel = Agent.decryptString("");
    public static final String API_OBJ_BASE_MODELO = Agent.decryptString("");
    public static final String API_BASE = Agent.decryptString("");
    public static final String API_BASE_PARC = Agent.decryptString("");
    public static final String API_DATASYNC = Agent.decryptString("");
    public static final String API_CAMPOS_ADIC = Agent.decryptString("");
    public static final String API_CAMPOS_ADIC_CALC = Agent.decryptString("");
    public static final String API_GADGETS = Agent.decryptString("");
    public static final String API_DASHBOARDS = Agent.decryptString("");
    public static final String API_DASHBOARDS_LOG = Agent.decryptString("");
    public static final String API_TELA_ADICIONAL = Agent.decryptString("");
    public static final String API_RELATORIOS = Agent.decryptString("");
    public static final String API_RELATORIOS_LOG = Agent.decryptString("");
    public static final String API_FORMATADORES_REMESSA = Agent.decryptString("");
    public static final String API_FORMATADORES_REMESSA_LOG = Agent.decryptString("");
    public static final String API_ROTINAS = Agent.decryptString("");
    public static final String API_ROTINAS_RESP = Agent.decryptString("");
    public static final String API_PROD_TESTE = Agent.decryptString("");
    public static final String API_REGISTRO = Agent.decryptString("");
    public static final String API_OBJETOS_BANCO = Agent.decryptString("");
    /**
     * getCurrentBase copies this number into each Base as versaoInspetor, so it travels with every
     * Base posted to the service.
     */
    public static final double VERSAO = 6.4;
    /**
     * A single formatter instance is shared by all calls; buildAndSendRotinas uses it to render
     * timestamp columns as text before posting them.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(Agent.decryptString(""));

    // Type codes of the local JSON files (InspetorUtils.readFromJsonFile / getListTypeOf).
    private static final int OBJETOBANCO = 1;
    private static final int CAMPOADICIONALCALCULADO = 2;
    private static final int GADGET = 3;
    private static final int DASHBOARD = 4;
    private static final int RELATORIO = 5;
    private static final int FORMATADORREMESSA = 6;
    private static final int TELAADICIONAL = 7;
    private static final int CAMPOADICIONAL = 8;

    /**
     * Returns the process-wide Base from Base.getBaseInstance, either as it is or refilled in
     * place. When refazer is false, the object is returned untouched if it has a change time, both
     * identifiers are present and getTimestampDiffInDays reports less than one day since that
     * time. Otherwise every field is collected again from the license service, the database and
     * the system properties, and dtAlter is reset to now. Example: if it was refilled at 08:00 and
     * is asked again at 20:00 with refazer false, a reported difference of 0 days returns it
     * without running any query.
     */
    public static Base getCurrentBase(boolean refazer) throws MGEModelException {
        boolean isJivaW = false;
        String negocio = "";
        String idCliente = "";
        String codParc = "";
        Base base = Base.getBaseInstance();

        // The short-cut needs a previous complete refill, shown by dtAlter being set; a fresh
        // instance with no dtAlter falls through to a full collection.
        if (!refazer && base.getDtAlter() != null) {
            // baseCodParc holds the client id and baseCodEquipe holds the partner code. Both must
            // be non-empty, so a base whose partner lookup came back empty is refilled on every
            // call instead of being reused.
            String baseCodParc = StringUtils.getNullAsEmpty(base.getIdCliente());
            String baseCodEquipe = StringUtils.getNullAsEmpty(base.getCodParc());

            if (!(baseCodParc.isEmpty() || baseCodEquipe.isEmpty())) {
                long dateDiff = InspetorUtils.getTimestampDiffInDays(base.getDtAlter(), TimeUtils.getNow());

                if (dateDiff < 1L) {
                    return base;
                }
            }
        }

        // Each lookup below has its own catch, so a failing source only leaves its field at the
        // empty default and logs at level 3. Only failures outside those inner blocks reach the
        // outer catch and abort the refill.
        try {
            try {
                isJivaW = ApplicationProfileManager.getInstance().isJivaW();
                // The business label depends only on whether the profile manager reports the JivaW
                // profile. If that lookup throws, negocio keeps its empty initial value, and it is
                // stored upper-cased later.
                negocio = isJivaW ? Agent.decryptString("") : Agent.decryptString("");
            } catch (Exception e) {
                InspetorDbJobBean.addLogExec(3, Agent.decryptString("") + e.getMessage());
            }

            try {
                // An empty client id here also disables the license fallback for the partner code
                // below.
                idCliente = StringUtils.getNullAsEmpty(SASComm.getId());
            } catch (Exception e) {
                InspetorDbJobBean.addLogExec(3, Agent.decryptString("") + e.getMessage());
            }

            // The partner id normally comes from the SASComm pattern info. If that throws and a
            // client id was obtained, the client id from the server's license summary is used
            // instead. With no client id the fallback is skipped and codParc stays empty.
            try {
                // código para capturar o id do parceiro
                codParc = StringUtils.getNullAsEmpty(SASComm.getPatternInfo().getClientId());
            } catch (Exception e) {
                if (!idCliente.isEmpty()) {
                    try {
                        ServerInfo serverInfo = SASComm.getServerInfo();
                        LicenseResumeInfo licenseInfo = serverInfo.getLicenses();
                        codParc = licenseInfo.getClientID();
                    } catch (Exception e1) {
                        InspetorDbJobBean.addLogExec(3, Agent.decryptString("") + e.getMessage());
                        System.out.println(Agent.decryptString(""));
                    }
                } else {
                    InspetorDbJobBean.addLogExec(3, Agent.decryptString("") + e.getMessage());
                }
            }

            // Both counts run before any field of base is written, so a failing count query leaves
            // the previous values in place and escapes to the outer catch, which rethrows.
            HashMap<String, Integer> qtds = countPedidosAndNotas();
            HashMap<String, Integer> logs = countLogsAndLogins();
            // The connection URL set here later keys the registration record and the directory
            // that holds the JSON caches.
            base.setUrlConexao(InspetorUtils.getUrlConexao());
            base.setIdCliente(idCliente);
            base.setCodParc(codParc);

            try {
                base.setNomeFantasia(InspetorUtils.getNomeFantasia());
            } catch (Exception e) {
                InspetorDbJobBean.addLogExec(3, Agent.decryptString("") + e.getMessage());
            }

            try {
                base.setRazaoSocial(InspetorUtils.getRazaoSocial());
            } catch (Exception e) {
                InspetorDbJobBean.addLogExec(3, Agent.decryptString("") + e.getMessage());
            }

            // Unlike the two name lookups above, these calls have no guard of their own, so an
            // exception from any of them ends the refill through the outer catch.
            base.setNomeNoDatasync(InspetorUtils.getNomeNoDatasync());
            base.setVersaoDB(InspetorUtils.getVersaoDB());
            base.setNegocio(negocio.toUpperCase());
            base.setTipoBanco(InspetorUtils.isOracleDb() ? Agent.decryptString("") : Agent.decryptString(""));
            base.setVersaoSistema(SystemProperties.asString(Agent.decryptString("")));
            base.setVersaoInspetor(VERSAO);

            base.setQtdPedidos(qtds.get(Agent.decryptString("")));
            base.setQtdNotas(qtds.get(Agent.decryptString("")));
            base.setQtdUsuLog(logs.get(Agent.decryptString("")));
            base.setQtdLogins(logs.get(Agent.decryptString("")));
            // loadFiscalVersions writes the fiscal environments and versions straight into base
            // and leaves them untouched when its query finds no row.
            loadFiscalVersions(base);
            // dtAlter is stamped only after every collection step has run, and the short-cut at
            // the top checks it. A refill that throws therefore does not move the change time
            // forward.
            base.setDtAlter(TimeUtils.getNow());
            // The registration record is looked up by connection URL, which must already be set on
            // base at this point.
            base.setRegistroBase(RegistroBaseHelper.get(base.getUrlConexao()));
            return base;
        } catch (Exception e) {
            InspetorDbJobBean.addLogExec(3, Agent.decryptString("") + base);
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(3, Agent.decryptString("") + writer.toString());
            e.printStackTrace();
            MGEModelException.throwMe(e);
            return base;
        }
    }

    /**
     * Loads the line items of one remittance layout, matched by code and module through a dynamic
     * finder, and copies six attributes of each into an ItemRemessa. Any failure is logged at
     * level 7 and the items built so far are returned, so the caller gets an empty or partial list
     * rather than an exception.
     */
    protected static List<ItemRemessa> getItensRemessaByCodigoAndModulo(EntityFacade dwf, BigDecimal codigo, String modulo) throws Exception {
        List<ItemRemessa> itensList = new ArrayList<ItemRemessa>();
        try {
            Collection<DynamicVO> itensCollection = dwf.findByDynamicFinderAsVO(new FinderWrapper(Agent.decryptString(""),
                    Agent.decryptString(""), new Object[]{codigo, modulo}));
            // A raw Iterator with an explicit break walks the finder's collection once, in the
            // order the finder returned it.
            Iterator vo = itensCollection.iterator();
            while (true) {
                if (!vo.hasNext()) {
                    break;
                }
                DynamicVO vo1 = (DynamicVO) vo.next();
                ItemRemessa itemRemessa = new ItemRemessa();
                itemRemessa.setSequencia(vo1.asBigDecimal(Agent.decryptString("")));
                itemRemessa.setCampo(vo1.asString(Agent.decryptString("")));
                itemRemessa.setTamanho(vo1.asBigDecimal(Agent.decryptString("")));
                itemRemessa.setTipo(vo1.asString(Agent.decryptString("")));
                itemRemessa.setQtdDec(vo1.asBigDecimal(Agent.decryptString("")));
                itemRemessa.setModulo(vo1.asString(Agent.decryptString("")));
                itensList.add(itemRemessa);
            }
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(7, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
        }
        return itensList;
    }

    /**
     * Posts base to a lookup endpoint and returns the Base parsed from an OK response, or null for
     * any other status. Exceptions from doPost are not caught here and reach the caller.
     */
    public static Base getBasesPorURLAndNomeno(Base base) throws MGEModelException {
        Base retornoBase = null;

        InspetorResponse response = InspetorConnectionStream.doPost(Agent.decryptString("") + Agent.decryptString(""), base);

        if (response.isOk()) {
            Base inspetorPayload = (Base) response.getResource(Base.class);
            retornoBase = inspetorPayload;
        }

        return retornoBase;
    }


    /**
     * Syncs the exported metadata of each custom screen. For every row of the query it exports the
     * custom entity, unzips the export to text and hashes that text. It posts the screen only when
     * the screen is absent from the cached map or its hash differs from the cached one. The cache
     * is keyed by the instance number as a string and is rewritten at the end with the server's
     * copies. Failures outside the per-row guards are logged at level 9 and rethrown.
     */
    public static void buildAndSendTelasAdicionais(Base base) throws MGEModelException {
        ResultSet rs = null;
        JdbcWrapper wrapper = null;
        NativeSql sql = null;

        try {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            wrapper = dwf.getJdbcWrapper();
            wrapper.openSession();
            sql = new NativeSql(wrapper);
            HashMap<Object, Object> existentes = new HashMap<>();

            // A missing or unreadable cache file is ignored and leaves the map empty. Every screen
            // then looks new and is posted on this run.
            try {
                existentes = InspetorUtils.readFromJsonFile(base.getUrlConexao(), TelaAdicional.class, TELAADICIONAL, new InspetorUtils.InspetorFileReader() {
                    @Override
                    public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> map, Object arquivo) {
                        TelaAdicional telaAdicional = (TelaAdicional) arquivo;
                        map.put(telaAdicional.getNuInstancia(), telaAdicional);
                        return map;
                    }
                });
            } catch (Exception ignored) {
            }

            InspetorDbJobBean.addLogExec(9, Agent.decryptString(""));

            rs = sql.executeQuery(Agent.decryptString(""));
            InspetorDbJobBean.addLogExec(9, Agent.decryptString(""));
            // numLido counts every row read, including screens later skipped because their export
            // or unzip failed or their hash was unchanged.
            int numLido = 0;

            while (rs.next()) {
                TelaAdicional tela = new TelaAdicional();
                numLido++;
                BigDecimal nuInstancia = rs.getBigDecimal(Agent.decryptString(""));
                String label = rs.getString(Agent.decryptString(""));
                // Each row's export uses a new MetadataExporter and a fresh UIDGenerator id.
                MetadataExporter exporter = new MetadataExporter();
                String uid = UIDGenerator.getNextID();
                SessionFile sessionFile = null;

                // An export error is swallowed, and the null check below skips the row. Such a
                // screen is neither posted nor added to the cache.
                try {
                    sessionFile = exporter.exportCustomEntity(wrapper, nuInstancia, uid);
                } catch (Exception ignored) {
                }

                if (sessionFile == null) {
                    continue;
                }

                // The zipped bytes are sent as metadados, but the hash is taken from the text that
                // unzipToText returns after its final pattern removal. The hash therefore depends
                // on that text, not on the zip bytes.
                byte[] conteudo = sessionFile.get();
                String xml = null;
                try {
                    xml = unzipToText(conteudo);
                } catch (Exception ignored) {

                }
                if (xml == null) {
                    continue;
                }
                String hashcodeAtual = InspetorUtils.buildHashcodeTabelaAdicional(xml);
                tela.setNuInstancia(nuInstancia.toString());
                tela.setNomeInstancia(label);
                tela.setMetadados(conteudo);
                tela.setHashcode(hashcodeAtual);

                // A screen that is not yet cached is posted, and only a non-null reply is stored.
                // A failed post leaves it out of the cache, so it is tried again on the next run.
                if (!existentes.containsKey(tela.getNuInstancia())) {
                    TelaAdicional novo = sendTelaAdicional(base, tela);
                    if (novo != null) {
                        existentes.put(tela.getNuInstancia(), novo);
                    }
                } else {
                    TelaAdicional tela2 = (TelaAdicional) existentes.get(tela.getNuInstancia());
                    String hashcodeAnterior = StringUtils.getNullAsEmpty(tela2.getHashcode());

                    // A matching hash means this version equals the one last recorded, so nothing
                    // is posted.
                    if (hashcodeAnterior.equals(hashcodeAtual)) {
                        continue;
                    }

                    tela2.setHashcode(hashcodeAtual);
                    // The freshly built screen is posted, not the cached one. On success the
                    // server's reply replaces the cached entry.
                    tela2 = sendTelaAdicional(base, tela);

                    if (tela2 != null) {
                        existentes.put(tela.getNuInstancia(), tela2);
                    }
                }
            }

            rs.close();
            // The cache is written only after the whole result set has been read. An exception
            // earlier skips this call, so this method leaves the cache file as it was.
            InspetorUtils.writeListToJsonFile(base.getUrlConexao(), existentes.values(), TelaAdicional.class);
            InspetorDbJobBean.addLogExec(9, Agent.decryptString("") + numLido);
            InspetorDbJobBean.addLogExec(9, Agent.decryptString(""));
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(9, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(wrapper);
        }
    }

    /**
     * Posts one gadget and returns the server's version on an OK response. A non-OK response and
     * an exception both give null, and the exception is first logged at level 5. Callers do not
     * store a new cache entry when they get null.
     */
    private static Gadget sendGadget(Base base, Gadget gadget) {
        try {
            InspetorResponse response = InspetorConnectionStream.doObjectPost(Agent.decryptString(""), base, gadget);

            if (response.isOk()) {
                return (Gadget) response.getResource(Gadget.class);
            }

            return null;
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(5, Agent.decryptString("") + writer.toString());
            return null;
        }
    }

    /**
     * Runs the same cache-and-hash cycle for calculated additional fields. Each row becomes a
     * CampoAdicionalCalculado keyed by its field number as a string, and the hash comes from
     * buildHashcodeCampoAdicional over the whole object. Only new or changed entries are posted.
     * Errors outside the post step are logged at level 8 and rethrown.
     */
    public static void buildAndSendCamposAdicCalc(Base base) throws MGEModelException {
        ResultSet rs = null;
        JdbcWrapper wrapper = null;
        NativeSql sql = null;

        try {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            wrapper = dwf.getJdbcWrapper();
            wrapper.openSession();
            sql = new NativeSql(wrapper);
            HashMap<Object, Object> existentes = new HashMap<>();

            try {
                existentes = InspetorUtils.readFromJsonFile(base.getUrlConexao(), CampoAdicionalCalculado.class, CAMPOADICIONALCALCULADO, new InspetorUtils.InspetorFileReader() {
                    @Override
                    public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> map, Object arquivo) {
                        CampoAdicionalCalculado campoAdicionalCalculado = (CampoAdicionalCalculado) arquivo;
                        // Cached entries are keyed by the text field number stored in them, the
                        // same form the loop below builds with nuCampo.toString().
                        map.put(campoAdicionalCalculado.getNuCampo(), campoAdicionalCalculado);
                        return map;
                    }
                });
            } catch (Exception ignored) {
            }

            InspetorDbJobBean.addLogExec(8, Agent.decryptString(""));

            rs = sql.executeQuery(Agent.decryptString(""));
            InspetorDbJobBean.addLogExec(8, Agent.decryptString(""));
            int numLido = 0;

            // The number is turned into text because the cache map holds these keys as strings. A
            // null field number throws at toString and aborts the whole sync.
            while (rs.next()) {
                BigDecimal nuCampo = rs.getBigDecimal(Agent.decryptString(""));
                String nuCampoStr = nuCampo.toString();
                numLido++;
                CampoAdicionalCalculado campoAdd = new CampoAdicionalCalculado();
                campoAdd.setNuCampo(nuCampoStr);
                campoAdd.setNome(rs.getString(Agent.decryptString("")));
                campoAdd.setTabela(rs.getString(Agent.decryptString("")));
                campoAdd.setExpressao(StringUtils.getNullAsEmpty(rs.getString(Agent.decryptString(""))));
                String hashcodeAtual = InspetorUtils.buildHashcodeCampoAdicional(campoAdd);
                campoAdd.setHashcode(hashcodeAtual);

                if (!existentes.containsKey(nuCampoStr)) {
                    CampoAdicionalCalculado novo = sendCampoAdicionalCalculado(base, campoAdd);
                    if (novo != null) {
                        existentes.put(nuCampoStr, novo);
                    }
                } else {
                    CampoAdicionalCalculado campoAdd2 = (CampoAdicionalCalculado) existentes.get(nuCampoStr);
                    String hashcodeAnterior = StringUtils.getNullAsEmpty(campoAdd2.getHashcode());

                    if (hashcodeAnterior.equals(hashcodeAtual)) {
                        continue;
                    }

                    campoAdd2.setHashcode(hashcodeAtual);
                    campoAdd2 = sendCampoAdicionalCalculado(base, campoAdd);

                    if (campoAdd2 != null) {
                        existentes.put(nuCampoStr, campoAdd2);
                    }
                }
            }

            rs.close();
            InspetorUtils.writeListToJsonFile(base.getUrlConexao(), existentes.values(), CampoAdicionalCalculado.class);
            InspetorDbJobBean.addLogExec(8, Agent.decryptString("") + numLido);
            InspetorDbJobBean.addLogExec(8, Agent.decryptString(""));
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(8, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(wrapper);
        }
    }

    /**
     * Fetches a list of query routines from the service. For each routine it runs the variant for
     * this database, Oracle or SQL Server, and posts the column metadata and rows back. A routine
     * runs only when its text is non-empty and passes isExecutableSql. A failure in one routine is
     * logged at level 10 and the loop moves on; a failure while fetching the list is logged and
     * rethrown.
     */
    public static void buildAndSendRotinas(Base base) throws MGEModelException {
        try {
            InspetorResponse response = InspetorConnectionStream.doGet(Agent.decryptString(""), base);
            ArrayList<RotinasInspetor> retornoRotinaPayload = response.getResources(RotinasInspetor.class);
            // One response object is reused for every routine. Its fields are overwritten before
            // each post, and sequencia is set to 1 each time.
            RotinasInspetorResponse rotinaResponse = new RotinasInspetorResponse();

            for (RotinasInspetor rotina : retornoRotinaPayload) {
                List<Metadados> metadadosList = new ArrayList<>();
                String rotinaStr = null;

                if (InspetorUtils.isOracleDb()) {
                    rotinaStr = rotina.getRotinaOra();
                } else {
                    rotinaStr = rotina.getRotinaSqlSrv();
                }

                // A routine that fails any of these checks is skipped without a log entry and
                // without a post.
                if (rotinaStr != null && !StringUtils.getNullAsEmpty(rotinaStr).isEmpty() && isExecutableSql(rotinaStr)) {
                    ResultSet rs = null;
                    JdbcWrapper wrapper = null;

                    // Each routine gets its own session so that a failing query affects only that
                    // routine. The finally block below closes its result set and session.
                    try {
                        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
                        wrapper = dwf.getJdbcWrapper();
                        wrapper.openSession();
                        Statement statement = wrapper.getConnection().createStatement();
                        rs = statement.executeQuery(rotinaStr);
                        ResultSetMetaData rsmd = rs.getMetaData();
                        int columnsNumber = rsmd.getColumnCount();
                        // The typing of each column is worked out once from the result set
                        // metadata and reused for every row. JDBC column indexes start at 1, which
                        // is why both loops are 1-based.
                        Map<Integer, ColumnTypification> tiposColunas = new HashMap();
                        int i = 1;

                        while (i <= columnsNumber) {
                            ColumnTypification typification = new ColumnTypification(rsmd.getColumnType(i), rsmd.getScale(i), rsmd.getColumnClassName(i));
                            tiposColunas.put(i, typification);

                            // Name and description both take the column label, and order is the
                            // 1-based column position. For example, a query that selects two
                            // columns yields metadata entries with order 1 and 2.
                            Metadados metadados = new Metadados();
                            metadados.setDescription(rsmd.getColumnLabel(i));
                            metadados.setName(rsmd.getColumnLabel(i));
                            metadados.setOrder(i);
                            metadados.setUserType(typification.getUserType());
                            i++;
                            metadadosList.add(metadados);
                        }

                        List<ResponseItens> responseItensList = new ArrayList<>();

                        // Each row becomes a ResponseItens holding one Item per column, in column
                        // order. Each Item carries the column's user type and its value as text.
                        while (rs.next()) {
                            ResponseItens responseItens = new ResponseItens();
                            List<Item> itemList = new ArrayList<>();
                            i = 1;

                            while (i <= columnsNumber) {
                                Item item = new Item();
                                String tipo = (tiposColunas.get(Integer.valueOf(i))).getUserType();
                                String valor = "";
                                item.setTipo(tipo);

                                // When the type matches the first constant, the column is read as
                                // a timestamp, and its millisecond value is formatted with the
                                // shared dateFormat. A SQL null stays null.
                                if (Agent.decryptString("").equals(tipo)) {
                                    if (rs.getObject(i) == null) {
                                        valor = null;
                                    } else {
                                        valor = dateFormat.format(new Date(rs.getTimestamp(i).getTime()));
                                    }
                                } else if (Agent.decryptString("").equals(tipo)) {
                                        // In the binary branch the stream is read in 4096-byte
                                        // chunks, and the value is made from the buffer's bytes
                                        // using the platform charset. A null stream leaves the
                                        // buffer filled with zeros.
                                        InputStream input = rs.getBinaryStream(i);
                                        byte[] buffer = new byte[4096];

                                        if (input != null) {
                                            ByteArrayOutputStream output = new ByteArrayOutputStream();

                                            while ((input.read(buffer)) > 0) {
                                                output.write(buffer);
                                            }

                                            output.close();
                                        }

                                    valor = new String(buffer);
                                } else if (Agent.decryptString("").equals(tipo)) {
                                    // In the character branch the whole reader is copied into a
                                    // StringBuilder in 8192-char chunks. A null reader gives an
                                    // empty string, not null.
                                    int n = 8192;
                                    Reader reader = rs.getCharacterStream(i);
                                    char[] buffer = new char[n];
                                    StringBuilder builder = new StringBuilder();
                                    int count;

                                    if (reader == null) {
                                        valor = "";
                                    } else {
                                        while ((count = reader.read(buffer, 0, buffer.length)) != -1) {
                                            builder.append(buffer, 0, count);
                                        }

                                        reader.close();
                                        valor = builder.toString();
                                    }
                                } else if (rs.getObject(i) == null) {
                                    valor = null;
                                } else {
                                    valor = rs.getObject(i).toString();
                                }

                                i++;
                                item.setValor(valor);
                                itemList.add(item);
                            }

                            responseItens.setItem(itemList);
                            responseItensList.add(responseItens);
                        }

                        rotinaResponse.setBase(base);
                        rotinaResponse.setRotinaId(rotina.getId());
                        rotinaResponse.setSequencia(1);
                        rotinaResponse.setResponseMeta(metadadosList);
                        rotinaResponse.setResponseItens(responseItensList);
                        // The reply to this post is not checked, and nothing records which
                        // routines were posted.
                        InspetorConnectionStream.doObjectPost(Agent.decryptString(""), base, rotinaResponse);
                    } catch (Exception e) {
                        StringWriter writer = new StringWriter();
                        e.printStackTrace(new PrintWriter(writer));
                        InspetorDbJobBean.addLogExec(10, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
                    } finally {
                        JdbcUtils.closeResultSet(rs);
                        JdbcWrapper.closeSession(wrapper);
                    }
                }
            }
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(10, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
            MGEModelException.throwMe(e);
        }

    }

    /**
     * Returns false for null or blank text. Otherwise it removes every match of the first pattern,
     * trims the rest, and rejects the text when the second pattern is found anywhere in it. Both
     * patterns are compiled again, with the same flags, on each call.
     */
    private static boolean isExecutableSql(String sql) {
        if (sql != null && !"".equals(sql.trim())) {
            String s = Pattern.compile(Agent.decryptString(""), 106).matcher(sql).replaceAll("").trim();
            Pattern pattern = Pattern.compile(Agent.decryptString(""), 106);
            boolean find = pattern.matcher(s).find();
            return !find;
        } else {
            return false;
        }
    }

    /**
     * Posts one dashboard. It returns the server's copy on OK and null on any other status or
     * exception; exceptions are logged at level 5, the level the gadget posts also use.
     */
    private static Dashboard sendDashboard(Base base, Dashboard dashboard) {
        try {
            InspetorResponse response = InspetorConnectionStream.doObjectPost(Agent.decryptString(""), base, dashboard);

            if (response.isOk()) {
                return (Dashboard) response.getResource(Dashboard.class);
            }

            return null;
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(5, Agent.decryptString("") + writer.toString());
            return null;
        }
    }

    /**
     * Runs one count query whose date condition comes from InspetorUtils.getSqlDate and returns
     * two counters. Both keys start at 0 and are overwritten only from the first row, so an empty
     * result yields zeros. A database error is rethrown as MGEModelException after the finally
     * block has released the session.
     */
    private static HashMap<String, Integer> countLogsAndLogins() throws MGEModelException {
        ResultSet rs = null;
        JdbcWrapper wrapper = null;
        NativeSql sql = null;
        String dtExpSql = InspetorUtils.getSqlDate();
        StringBuilder sqls = new StringBuilder();
        sqls.append(Agent.decryptString(""));
        sqls.append(dtExpSql);
        sqls.append(Agent.decryptString(""));
        HashMap<String, Integer> countHash = new HashMap();
        countHash.put(Agent.decryptString(""), 0);
        countHash.put(Agent.decryptString(""), 0);

        try {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            wrapper = dwf.getJdbcWrapper();
            wrapper.openSession();
            sql = new NativeSql(wrapper);
            rs = sql.executeQuery(sqls.toString());

            if (rs.next()) {
                countHash.put(Agent.decryptString(""), rs.getInt(Agent.decryptString("")));
                countHash.put(Agent.decryptString(""), rs.getInt(Agent.decryptString("")));
            }

            rs.close();
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(wrapper);
        }

        return countHash;
    }

    /**
     * Appends one line with a report's old and new numbers to a log file under this installation's
     * connection URL. The file name is "relatoriolog", the lower-cased simple name of
     * RelatorioLog, followed by the formatted current time and a suffix. Errors are only printed,
     * so callers never see them; a null argument throws inside the try and is printed too.
     */
    public static void logRelatorio(BigDecimal atual, BigDecimal novo) {
        RandomAccessFile raf = null;

        try {
            // Each line starts with the current time formatted by TimeUtils, followed by the two
            // numbers and their separators.
            StringBuilder sb = new StringBuilder(TimeUtils.getNow(Agent.decryptString("")));
            String nomeLog = new StringBuilder().append(StringUtils.getNullAsEmpty(RelatorioLog.class.getSimpleName()).toLowerCase()).append(TimeUtils.getNow(Agent.decryptString(""))).append(Agent.decryptString("")).toString();
            raf = InspetorUtils.prepareLogFileToWrite(InspetorUtils.getUrlConexao(), nomeLog);
            sb.append(Agent.decryptString(""));
            sb.append(atual.toString());
            sb.append(Agent.decryptString(""));
            sb.append(novo.toString());
            sb.append(Agent.decryptString(""));
            raf.writeBytes(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The file is closed even when the write fails, and a failed close is printed and
            // ignored.
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }

        }
    }

    /**
     * Works like logRelatorio, but for dashboards: the file name starts with "dashboardlog" and
     * the line carries the old and new dashboard numbers. Any exception is printed and swallowed.
     */
    public static void logDashboard(BigDecimal atual, BigDecimal novo) {
        RandomAccessFile raf = null;

        try {
            StringBuilder sb = new StringBuilder(TimeUtils.getNow(Agent.decryptString("")));
            String nomeLog = new StringBuilder().append(StringUtils.getNullAsEmpty(DashboardLog.class
                    .getSimpleName()).toLowerCase()).append(TimeUtils.getNow(Agent.decryptString(""))).append(Agent.decryptString("")).toString();
            raf = InspetorUtils.prepareLogFileToWrite(InspetorUtils.getUrlConexao(), nomeLog);
            sb.append(Agent.decryptString(""));
            sb.append(atual.toString());
            sb.append(Agent.decryptString(""));
            sb.append(novo.toString());
            sb.append(Agent.decryptString(""));
            raf.writeBytes(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
    }

    /**
     * Exports the EDI layout of a single remittance code as package text, using the caller's JDBC
     * session. On failure it logs at level 7 and returns an empty string, which then feeds the
     * hash like any other package text.
     */
    protected static String getPkgRemessa(JdbcWrapper wrapper, String nome, BigDecimal codigo, String modulo) {
        String pkg = "";

        try {
            List<BigDecimal> codigos = new ArrayList<>();
            codigos.add(codigo);
            SessionFile sessionFile = ImportadorExportadorEDI.exportLayoutEDI(wrapper, codigos, nome, modulo, true);
            pkg = new String(sessionFile.getString());
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(7, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
        }

        return pkg;
    }

    /**
     * Syncs gadgets with the hash-compare-post cycle, keyed by gadget number. The hash is built
     * from the config text alone, so a change limited to title, thumbnail or other columns does
     * not trigger a post. Errors outside the post step are logged at level 5, printed and
     * rethrown.
     */
    private static void sendGadgets(Base base) throws MGEModelException {
        ResultSet rs = null;
        JdbcWrapper wrapper = null;
        NativeSql sql = null;

        try {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            wrapper = dwf.getJdbcWrapper();
            wrapper.openSession();
            sql = new NativeSql(wrapper);
            HashMap<Object, Object> existentes = new HashMap<>();

            try {
                existentes = InspetorUtils.readFromJsonFile(base.getUrlConexao(), Gadget.class, GADGET, new InspetorUtils.InspetorFileReader() {
                    @Override
                    public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> map, Object arquivo) {
                        Gadget gadget = (Gadget) arquivo;
                        // Cached numbers are set to scale 0 because BigDecimal.equals and hashCode
                        // include the scale. Without this, a cached 12.0 would never match a
                        // database 12 of scale 0.
                        map.put(gadget.getNuGdg().setScale(0, 1), gadget);
                        return map;
                    }
                });
            } catch (Exception ignored) {

            }

            InspetorDbJobBean.addLogExec(5, Agent.decryptString(""));

            rs = sql.executeQuery(Agent.decryptString(""));
            InspetorDbJobBean.addLogExec(5, Agent.decryptString(""));
            int numLido = 0;

            while (rs.next()) {
                Gadget gadget = new Gadget();
                numLido++;
                BigDecimal nuGdg = rs.getBigDecimal(Agent.decryptString(""));
                // The CLOB is fetched twice, once for the null test and once to read it. A null
                // CLOB gives a null config, and that null is what buildHashcodeGadget receives.
                String config = rs.getClob(Agent.decryptString("")) == null ? null : IOUtils.toString(rs.getClob(Agent.decryptString("")).getCharacterStream());
                String hashcodeAtual = InspetorUtils.buildHashcodeGadget(config);
                gadget.setNuGdg(nuGdg);
                gadget.setTitulo(rs.getString(Agent.decryptString("")));
                gadget.setDescricao(rs.getString(Agent.decryptString("")));
                gadget.setConfig(config);
                gadget.setThumbnail(rs.getBlob(Agent.decryptString("")) == null ? null : IOUtils.toByteArray(rs.getBlob(Agent.decryptString("")).getBinaryStream()));
                gadget.setCategoria(rs.getString(Agent.decryptString("")));
                // A null or empty active flag is replaced by a fixed default; otherwise the
                // column's own value is kept.
                gadget.setAtivo(StringUtils.getNullAsEmpty(rs.getString(Agent.decryptString(""))).isEmpty() ? Agent.decryptString("") : rs.getString(Agent.decryptString("")));
                gadget.setCodUsuInc(rs.getBigDecimal(Agent.decryptString("")));
                gadget.setCodUsu(rs.getBigDecimal(Agent.decryptString("")));
                gadget.setDhAlter(rs.getTimestamp(Agent.decryptString("")));
                gadget.setUrlComponente(rs.getString(Agent.decryptString("")));
                gadget.setHtml5(rs.getBlob(Agent.decryptString("")) == null ? null : IOUtils.toByteArray(rs.getBlob(Agent.decryptString("")).getBinaryStream()));
                gadget.setLayout(rs.getString(Agent.decryptString("")));
                gadget.setHashcode(hashcodeAtual);

                // The lookup uses the number as read from the database, so it finds a cached entry
                // only when that number also has scale 0, as the cache keys do.
                if (!existentes.containsKey(nuGdg)) {
                    Gadget novo = sendGadget(base, gadget);

                    if (novo != null) {
                        existentes.put(nuGdg, novo);
                    }
                } else {
                    Gadget gadget2 = (Gadget) existentes.get(nuGdg);
                    String hashcodeAnterior = StringUtils.getNullAsEmpty(gadget2.getHashcode());

                    if (hashcodeAnterior.equals(hashcodeAtual)) {
                        continue;
                    }

                    gadget2.setHashcode(hashcodeAtual);
                    gadget2 = sendGadget(base, gadget);

                    if (gadget2 != null) {
                        existentes.put(nuGdg, gadget2);
                    }
                }
            }

            rs.close();
            InspetorUtils.writeListToJsonFile(base.getUrlConexao(), existentes.values(), Gadget.class);
            InspetorDbJobBean.addLogExec(5, Agent.decryptString("") + numLido);
            InspetorDbJobBean.addLogExec(5, Agent.decryptString(""));
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(5, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
            e.printStackTrace();
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(wrapper);
        }

    }

    /**
     * Posts base and returns the Base parsed from an OK response, or null otherwise. Unlike
     * buildAndSendBase, it neither refreshes the base nor creates the cache directory or records
     * registration. Exceptions are rethrown through MGEModelException.
     */
    public static Base sendBase(Base base) throws MGEModelException {
        try {
            Base retornoBase = null;
            InspetorResponse response = InspetorConnectionStream.doPost(Agent.decryptString(""), base);

            if (response.isOk()) {
                Base inspetorPayload = (Base) response.getResource(Base.class);
                retornoBase = inspetorPayload;
            }

            return retornoBase;
        } catch (Exception e) {
            MGEModelException.throwMe(e);
            return null;
        }
    }

    /**
     * Lists the files attached to one report, found by report number. For each it builds an
     * ArquivoRelatorio with sequence, name, text, binary content and a per-file hash, and a null
     * CLOB becomes empty text. Finder errors are not caught here; they reach
     * buildAndSendRelatorios and abort the whole report sync.
     */
    protected static List<ArquivoRelatorio> getArquivosRelatorioByNuRfe(EntityFacade dwf, BigDecimal nuRfe) throws Exception {
        List<ArquivoRelatorio> arqsList = new ArrayList<>();
        Iterator iterator = dwf.findByDynamicFinderAsVO(new FinderWrapper(Agent.decryptString(""), Agent
                .decryptString(""), nuRfe)).iterator();

        while (iterator.hasNext()) {
            DynamicVO vo = (DynamicVO) iterator.next();
            ArquivoRelatorio arquivo = new ArquivoRelatorio();
            arquivo.setSequencia(vo.asBigDecimal(Agent.decryptString("")));
            arquivo.setNome(vo.asString(Agent.decryptString("")));
            arquivo.setArquivo(vo.asClob(Agent.decryptString("")) == null ? "" : String.valueOf(vo.asClob(Agent.decryptString(""))));
            arquivo.setArquivoBin(vo.asBlob(Agent.decryptString("")));
            arquivo.setHashcode(InspetorUtils.buildHashcodeArqRelatorio(arquivo));
            arqsList.add(arquivo);
        }

        return arqsList;
    }

    /**
     * Entry point for registering the installation. It gets the base, reusing one refilled within
     * the last day, checks registration and posts the base. On OK it creates the local cache
     * directory for the returned base and records its registration. It returns null without
     * sending anything when all four identifiers are empty.
     */
    public static Base buildAndSendBase() throws MGEModelException {
        try {
            Base base = getCurrentBase(false);
            String parceiro = StringUtils.getNullAsEmpty(base.getCodParc());
            String equipe = StringUtils.getNullAsEmpty(base.getIdCliente());
            String url = StringUtils.getNullAsEmpty(base.getUrlConexao());
            String nomeNoDatasync = StringUtils.getNullAsEmpty(base.getNomeNoDatasync());

            // The method stops only when all four are empty; a single non-empty identifier is
            // enough for the base to be sent.
            if (parceiro.isEmpty() && equipe.isEmpty() && url.isEmpty() && nomeNoDatasync.isEmpty()) {
                return null;
            }

            // checkRegistration may delete the local object caches or unregister the base before
            // this post. Sync methods that later read those caches then see the result.
            checkRegistration(base);
            InspetorResponse response = InspetorConnectionStream.doPost(Agent.decryptString(""), base);
            InspetorDbJobBean.addLogExec(3, Agent.decryptString(""));

            if (response.isOk()) {
                Base retornoBase = (Base) response.getResource(Base.class);
                InspetorDbJobBean.addLogExec(3, Agent.decryptString("") + retornoBase);
                // The directory is created for the connection URL of the returned base. The sync
                // methods read and write their JSON caches there when they are given that base.
                InspetorUtils.createBaseDir(retornoBase.getUrlConexao());
                retornoBase.setRegistroBase(RegistroBaseHelper.set(retornoBase));

                return retornoBase;
            }

            // On a non-OK status the response is still parsed as a Base and returned, without
            // creating the directory or recording registration.
            return (Base) response.getResource(Base.class);
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(3, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
            e.printStackTrace();
            MGEModelException.throwMe(e);
            return null;
        }
    }


    // Extracts the exported zip into a temporary folder and returns the text of the extracted file.
    private static String unzipToText(byte[] zipped) throws Exception {

        // listaFiles collects everything created in the temporary folder so it can be deleted
        // afterwards. The folder itself is added last, so it is deleted after its contents.
        List<File> listaFiles = new ArrayList<>();
        byte[] buffer = new byte[1024];
        StringBuilder sb = new StringBuilder();

        try {
            // Calling createTempFile, then delete, then mkdir turns a unique temporary file name
            // into an empty directory. If either of the last two steps fails, the failure is
            // registered as an error and thrown.
            File tempFolder = File.createTempFile(UIDGenerator.getNextID(),
                    Long.toString(System.nanoTime()));

            if (!tempFolder.delete()) {
                throw (IOException) SKError.registry(TSLevel.ERROR, Agent.decryptString(""), new IOException(Agent.decryptString("") + tempFolder.getAbsolutePath()));
            }

            if (!tempFolder.mkdir()) {
                throw (IOException) SKError.registry(TSLevel.ERROR, Agent.decryptString(""), new IOException(Agent.decryptString("") + tempFolder.getAbsolutePath()));
            }

            String tempFolderPath = tempFolder.getAbsolutePath();

            // The zip bytes are first written to a file inside the folder, then read back through
            // a ZipInputStream.
            File temp = new File(tempFolderPath + File.separator + Agent.decryptString(""));
            FileOutputStream fos = new FileOutputStream(tempFolderPath + File.separator + Agent.decryptString(""));
            fos.write(zipped);
            fos.close();
            listaFiles.add(temp);

            ZipInputStream in = new ZipInputStream(new FileInputStream(tempFolderPath + File.separator + Agent.decryptString("")));
            ZipEntry entry = in.getNextEntry();

            // Every entry is written to a file under the folder, and its parent directory is
            // created when needed. Only directories that mkdir actually created are recorded for
            // deletion, and each one is recorded after its file, so the file is deleted first.
            while (entry != null) {
                String fileName = entry.getName();
                File file = new File(tempFolderPath + File.separator + fileName);
                listaFiles.add(file);
                String parent = file.getParent();

                if (parent != null) {
                    File dirs = new File(parent);

                    if (dirs.mkdir()) {
                        listaFiles.add(dirs);
                    }
                }

                fos = new FileOutputStream(file);
                int len;

                while ((len = in.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }

                fos.close();
                entry = in.getNextEntry();
            }

            in.closeEntry();
            in.close();

            // After extraction, one named file is read with an explicit charset. Its lines are
            // joined with File.separator appended after each line, not a line break.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(tempFolderPath + File.separator + Agent.decryptString("")), Agent.decryptString("")));
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line + File.separator);
            }

            reader.close();
            listaFiles.add(tempFolder);
        } catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, Agent.decryptString(""), new Exception(e));
        }

        // The results of delete are ignored, so a file that cannot be deleted stays on disk.
        for (File file : listaFiles) {
            file.delete();
        }

        // With DOTALL the pattern can span the joined lines. The text left after the removal is
        // what the screen sync hashes and compares.
        Pattern pattern = Pattern.compile(Agent.decryptString(""), Pattern.DOTALL);
        return pattern.matcher(sb.toString()).replaceAll("");
    }

    /**
     * Returns only the gadget numbers linked to one dashboard, as bare Gadget objects with every
     * other field unset. Finder errors are not caught here.
     */
    protected static List<Gadget> getGadgetsByNuDsb(EntityFacade dwf, BigDecimal nuDsb) throws Exception {
        List<Gadget> gadgets = new ArrayList<>();
        Iterator iterator = dwf.findByDynamicFinderAsVO(new FinderWrapper(Agent.decryptString(""),
                Agent.decryptString(""), nuDsb)).iterator();

        while (iterator.hasNext()) {
            DynamicVO vo = (DynamicVO) iterator.next();
            Gadget gadget = new Gadget();
            gadget.setNuGdg(vo.asBigDecimal(Agent.decryptString("")));
            gadgets.add(gadget);
        }

        return gadgets;
    }

    /**
     * Returns the list of bases from a GET made with base, without filtering.
     * getProdBasesPorParceiro, by contrast, keeps only production bases and returns null on
     * failure.
     */
    public static List<Base> getBasesPorParceiro(Base base) throws MGEModelException {
        InspetorResponse response = InspetorConnectionStream.doGet(Agent.decryptString("") + Agent.decryptString(""), base);
        ArrayList<Base> basesList = response.getResources(Base.class);
        return basesList;
    }

    /**
     * Resets the statement buffer, loads a SQL script through NativeSql.loadSql relative to this
     * class, and executes it as an update. Any failure is only printed, so the caller carries on
     * even when the script did not run.
     */
    public static void checkAndCreateFunction(NativeSql sql) {
        try {
            Class clss = InspetorHelper.class;
            sql.resetSqlBuf();
            sql.loadSql(clss, Agent.decryptString(""));
            sql.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Gets both counts from a single query built from fixed pieces and two copies of
     * InspetorUtils.getSqlDate. Keys start at 0 and only the first row is read, so an empty result
     * gives zeros; errors are rethrown as MGEModelException.
     */
    private static HashMap<String, Integer> countPedidosAndNotas() throws MGEModelException {
        JdbcWrapper wrapper = null;
        ResultSet rs = null;
        NativeSql sql = null;
        StringBuilder sqls = new StringBuilder();
        sqls.append(Agent.decryptString(""));
        sqls.append(Agent.decryptString(""));
        sqls.append(Agent.decryptString(""));
        sqls.append(InspetorUtils.getSqlDate());
        sqls.append(Agent.decryptString(""));
        sqls.append(InspetorUtils.getSqlDate());
        sqls.append(Agent.decryptString(""));
        HashMap<String, Integer> countHash = new HashMap();
        countHash.put(Agent.decryptString(""), 0);
        countHash.put(Agent.decryptString(""), 0);

        try {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            wrapper = dwf.getJdbcWrapper();
            wrapper.openSession();
            sql = new NativeSql(wrapper);
            rs = sql.executeQuery(sqls.toString());

            if (rs.next()) {
                countHash.put(Agent.decryptString(""), rs.getInt(Agent.decryptString("")));
                countHash.put(Agent.decryptString(""), rs.getInt(Agent.decryptString("")));
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(wrapper);
        }

        return countHash;
    }

    /**
     * Syncs reports and their attached files with the hash-compare-post cycle, keyed by report
     * number. The hash combines description, config, two more columns and the attached files, so a
     * change in any of them causes a post. After the cache is written, the RelatorioLog file log
     * is sent with InspetorUtils.SendFileLog. Failures are logged at level 6 and rethrown.
     */
    public static void buildAndSendRelatorios(Base base) throws MGEModelException {
        ResultSet rs = null;
        JdbcWrapper wrapper = null;
        NativeSql sql = null;

        try {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            wrapper = dwf.getJdbcWrapper();
            wrapper.openSession();
            sql = new NativeSql(wrapper);
            HashMap<Object, Object> existentes = new HashMap<>();

            try {
                existentes = InspetorUtils.readFromJsonFile(base.getUrlConexao(), Relatorio.class, RELATORIO, new InspetorUtils.InspetorFileReader() {
                    @Override
                    public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> map, Object arquivo) {
                        Relatorio relatorio = (Relatorio) arquivo;
                        // Report numbers are set to scale 0 for the same reason as gadget numbers:
                        // keys that differ only in scale would not match.
                        map.put(relatorio.getNuRfe().setScale(0, 1), relatorio);
                        return map;
                    }
                });
            } catch (Exception ignored) {

            }

            InspetorDbJobBean.addLogExec(6, Agent.decryptString(""));

            rs = sql.executeQuery(Agent.decryptString(""));
            InspetorDbJobBean.addLogExec(6, Agent.decryptString(""));
            int numLido = 0;

            while (rs.next()) {
                Relatorio relatorio = new Relatorio();
                numLido++;
                BigDecimal nuRfe = rs.getBigDecimal(Agent.decryptString(""));
                String descricao = rs.getString(Agent.decryptString(""));
                // config is read once and used for both the object and the hash. A null CLOB keeps
                // it null.
                String config = rs.getClob(Agent.decryptString("")) == null ? null : IOUtils.toString(rs.getClob(Agent.decryptString("")).getCharacterStream());
                Timestamp dhAlter = rs.getTimestamp(Agent.decryptString(""));

                relatorio.setNuRfe(nuRfe);
                relatorio.setDescricao(descricao);
                relatorio.setDhAlter(dhAlter);
                relatorio.setCodUsu(rs.getBigDecimal(Agent.decryptString("")));
                relatorio.setNuInstancia(rs.getBigDecimal(Agent.decryptString("")));
                relatorio.setTipo(rs.getString(Agent.decryptString("")));
                relatorio.setConfig(config);
                relatorio.setFormato(rs.getString(Agent.decryptString("")));
                relatorio.setNuRfeDependente(rs.getBigDecimal(Agent.decryptString("")));
                relatorio.setExpFiltroInstancia(rs.getString(Agent.decryptString("")));
                relatorio.setIdTela(rs.getString(Agent.decryptString("")));
                relatorio.setCategoria(rs.getString(Agent.decryptString("")));
                relatorio.setDsName(rs.getString(Agent.decryptString("")));
                relatorio.setPrefixoAnexo(rs.getString(Agent.decryptString("")));
                // Attachments come from one finder query per report, and an error in that query
                // ends the whole sync.
                relatorio.setArquivosRelatorio(getArquivosRelatorioByNuRfe(dwf, nuRfe));
                // The two extra columns pass through getNullAsEmpty before hashing, so a null
                // value and an empty one hash the same.
                String hashcodeAtual = InspetorUtils.buildHashcodeRelatorio(descricao, config, StringUtils.getNullAsEmpty(rs.getString(Agent.decryptString(""))), StringUtils.getNullAsEmpty(rs.getString(Agent.decryptString(""))), relatorio.getArquivosRelatorio());
                relatorio.setHashcode(hashcodeAtual);

                if (!existentes.containsKey(nuRfe)) {
                    Relatorio novo = sendRelatorio(base, relatorio);

                    if (novo != null) {
                        existentes.put(nuRfe, novo);
                    }
                } else {
                    Relatorio relatorio2 = (Relatorio) existentes.get(nuRfe);
                    String hashcodeAnterior = StringUtils.getNullAsEmpty(relatorio2.getHashcode());

                    if (hashcodeAnterior.equals(hashcodeAtual)) {
                        continue;
                    }

                    relatorio2.setHashcode(hashcodeAtual);
                    relatorio2 = sendRelatorio(base, relatorio);

                    if (relatorio2 != null) {
                        existentes.put(nuRfe, relatorio2);
                    }
                }
            }

            rs.close();
            InspetorUtils.writeListToJsonFile(base.getUrlConexao(), existentes.values(), Relatorio.class);
            InspetorDbJobBean.addLogExec(6, Agent.decryptString("") + numLido);
            // The file log is sent only after the cache has been saved, but a failure here still
            // rethrows.
            InspetorUtils.SendFileLog(Agent.decryptString(""), base, RelatorioLog.class);
            InspetorDbJobBean.addLogExec(6, Agent.decryptString(""));
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(6, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(wrapper);
        }

    }

    /**
     * Posts one calculated field and returns the server's copy on OK. Any other status, or an
     * exception (logged at level 8), returns null, and the caller then does not store a new cache
     * entry for the field.
     */
    private static CampoAdicionalCalculado sendCampoAdicionalCalculado(Base base, CampoAdicionalCalculado campoAdicionalCalculado) {
        try {
            InspetorResponse response = InspetorConnectionStream.doObjectPost(Agent.decryptString(""), base, campoAdicionalCalculado);

            if (response.isOk()) {
                return (CampoAdicionalCalculado) response.getResource(CampoAdicionalCalculado.class);
            }

            return null;
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(8, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
            return null;
        }
    }

    /**
     * Posts one additional field. The contract matches the calculated variant, except that
     * exceptions are logged at level 11.
     */
    private static CampoAdicional sendCampoAdicional(Base base, CampoAdicional campoAdicional) {
        try {
            InspetorResponse response = InspetorConnectionStream.doObjectPost(Agent.decryptString(""), base, campoAdicional);

            if (response.isOk()) {
                return (CampoAdicional) response.getResource(CampoAdicional.class);
            }

            return null;
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(11, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
            return null;
        }
    }

    /**
     * Syncs additional fields in two steps. An outer query lists candidate fields; for each one, a
     * dialect-specific detail query fetches its attributes, bound through two named parameters
     * taken from the outer row. A field is counted, hashed and posted only if the detail query
     * returns a row. The hash is built from the observation column alone. Errors are logged at
     * level 11 and rethrown.
     */
    public static void buildAndSendCamposAdicionais(Base base) throws MGEModelException {
        ResultSet rs = null;
        JdbcWrapper wrapper = null;
        NativeSql sql = null;

        try {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            wrapper = dwf.getJdbcWrapper();
            wrapper.openSession();
            sql = new NativeSql(wrapper);
            HashMap<Object, Object> existentes = new HashMap<>();

            try {
                existentes = InspetorUtils.readFromJsonFile(base.getUrlConexao(), CampoAdicional.class, CAMPOADICIONAL, new InspetorUtils.InspetorFileReader() {
                    @Override
                    public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> map, Object arquivo) {
                        CampoAdicional campoAdicional = (CampoAdicional) arquivo;
                        // Cached entries are keyed by the text field number they carry, matching
                        // the nuCampoStr keys built in the loop.
                        map.put(campoAdicional.getNucampo(), campoAdicional);
                        return map;
                    }
                });
            } catch (Exception ignored) {
            }

            InspetorDbJobBean.addLogExec(11, Agent.decryptString(""));

            String sSql = Agent.decryptString("");
            String sSqlSrv = Agent.decryptString("");
            String sSqlOra = Agent.decryptString("");
            // The outer result set is opened before the buffer is reset and reloaded. The same
            // NativeSql then holds the detail query while the outer rows are still being read.
            rs = sql.executeQuery(sSql);
            sql.resetSqlBuf();

            if (InspetorUtils.isOracleDb()) {
                sql.appendSql(sSqlOra);
            } else {
                sql.appendSql(sSqlSrv);
            }

            InspetorDbJobBean.addLogExec(11, Agent.decryptString(""));
            int numLido = 0;

            // Only the first detail row is used. rs2 is closed at the end of every iteration,
            // including when it was empty.
            while (rs.next()) {
                sql.setNamedParameter(Agent.decryptString(""), rs.getString(Agent.decryptString("")));
                sql.setNamedParameter(Agent.decryptString(""), rs.getString(Agent.decryptString("")));
                ResultSet rs2 = sql.executeQuery();

                if (rs2.next()) {
                    // The field number comes from the outer row, not from the detail row.
                    BigDecimal nuCampo = rs.getBigDecimal(Agent.decryptString(""));
                    String nuCampoStr = nuCampo.toString();
                    numLido++;
                    CampoAdicional campoAdd = new CampoAdicional();
                    campoAdd.setNome(rs2.getString(Agent.decryptString("")));
                    campoAdd.setNucampo(nuCampoStr);
                    campoAdd.setTabela(rs2.getString(Agent.decryptString("")));
                    campoAdd.setTipo(rs2.getString(Agent.decryptString("")));
                    campoAdd.setTamanho(rs2.getString(Agent.decryptString("")));
                    campoAdd.setPrecisao(rs2.getString(Agent.decryptString("")));
                    String observacao = rs2.getString(Agent.decryptString(""));
                    String hashcodeAtual = InspetorUtils.buildHashcodeCampoAdicional(observacao);
                    campoAdd.setHashcode(hashcodeAtual);

                    if (!existentes.containsKey(nuCampoStr)) {
                        CampoAdicional novo = sendCampoAdicional(base, campoAdd);

                        if (novo != null) {
                            existentes.put(nuCampoStr, novo);
                        }
                    } else {
                        CampoAdicional campoAdd2 = (CampoAdicional) existentes.get(nuCampoStr);
                        String hashcodeAnterior = StringUtils.getNullAsEmpty(campoAdd2.getHashcode());

                        // The update path uses a negated test instead of continue, so execution
                        // still reaches the close of rs2 at the bottom of the loop.
                        if (!hashcodeAnterior.equals(hashcodeAtual)) {
                            campoAdd2.setHashcode(hashcodeAtual);
                            campoAdd2 = sendCampoAdicional(base, campoAdd);

                            if (campoAdd2 != null) {
                                existentes.put(nuCampoStr, campoAdd2);
                            }
                        }
                    }
                }

                JdbcUtils.closeResultSet(rs2);
            }

            rs.close();
            InspetorUtils.writeListToJsonFile(base.getUrlConexao(), existentes.values(), CampoAdicional.class);
            InspetorDbJobBean.addLogExec(11, Agent.decryptString("") + numLido);
            InspetorDbJobBean.addLogExec(11, Agent.decryptString(""));
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(11, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(wrapper);
        }

    }

    /**
     * Posts one database object. OK returns the server's copy; any other status, or an exception
     * logged at level 4, returns null.
     */
    private static ObjetoBanco sendObjetoBanco(Base base, ObjetoBanco objetoBanco) {
        try {
            InspetorResponse response = InspetorConnectionStream.doObjectPost(Agent.decryptString(""), base, objetoBanco);

            if (response.isOk()) {
                return (ObjetoBanco) response.getResource(ObjetoBanco.class);
            }

            return null;
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(4, Agent.decryptString("") + writer.toString());
            return null;
        }
    }

    /**
     * Appends a line with the old remittance code, its current description and the new code to a
     * log file whose name starts with "formatadorremessalog". The lookup and the write are guarded
     * separately: a failed lookup leaves the description empty and a failed write is printed.
     * Nothing is thrown, despite the declared IOException.
     */
    public static void logFormatadorRemessa(BigDecimal atual, BigDecimal novo) throws IOException {
        try {
            String descAtual = "";
            JapeWrapper wrapper = JapeFactory.dao(Agent.decryptString(""));

            try {
                // The description is looked up by the old code. A null result keeps descAtual
                // empty.
                DynamicVO vo = wrapper.findOne(Agent.decryptString(""), new Object[]{atual});

                if (vo != null) {
                    descAtual = vo.asString(Agent.decryptString(""));
                }
            } catch (Exception ignored) {

            }

            RandomAccessFile raf = null;

            try {
                StringBuilder sb = new StringBuilder(TimeUtils.getNow(Agent.decryptString("")));
                String nomeLog = new StringBuilder().append(StringUtils.getNullAsEmpty(FormatadorRemessaLog.class.getSimpleName()).toLowerCase()).append(TimeUtils.getNow(Agent.decryptString(""))).append(Agent.decryptString("")).toString();
                raf = InspetorUtils.prepareLogFileToWrite(InspetorUtils.getUrlConexao(), nomeLog);
                sb.append(Agent.decryptString(""));
                sb.append(atual.toString());
                sb.append(Agent.decryptString(""));
                sb.append(descAtual);
                sb.append(Agent.decryptString(""));
                sb.append(novo.toString());
                sb.append(Agent.decryptString(""));
                raf.writeBytes(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }

            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns only the production bases from a GET of bases made with base. A failed request is
     * printed and yields null, while a successful request with no production base yields an empty
     * list, so callers must handle both.
     */
    public static List<Base> getProdBasesPorParceiro(Base base) throws MGEModelException {
        InspetorResponse response = null;
        String urlConsultaBase = Agent.decryptString("") + Agent.decryptString("");
        ArrayList<Base> basesListResponse;

        try {
            response = InspetorConnectionStream.doGet(urlConsultaBase, base);
            basesListResponse = response.getResources(Base.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        List<Base> basesList = new ArrayList<Base>();
        Iterator iterator = basesListResponse.iterator();

        while (iterator.hasNext()) {
            Base base1 = (Base) iterator.next();

            // Enum constants are singletons, so comparing identities is enough here.
            if (base1.getTipoBase() == Base.TIPO_BASE.PRODUCAO) {
                basesList.add(base1);
            }
        }

        return basesList;
    }

    /**
     * Builds one query from fixed pieces and copies three environment strings and three version
     * numbers from its first row into base. With no row, base is left unchanged. Errors are
     * rethrown after the session is closed.
     */
    private static void loadFiscalVersions(Base base) throws MGEModelException {
        ResultSet rs = null;
        JdbcWrapper wrapper = null;
        NativeSql sql = null;

        try {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            wrapper = dwf.getJdbcWrapper();
            wrapper.openSession();
            sql = new NativeSql(wrapper);
            sql.appendSql(Agent.decryptString(""));
            sql.appendSql(Agent.decryptString(""));
            sql.appendSql(Agent.decryptString(""));
            sql.appendSql(Agent.decryptString(""));
            sql.appendSql(Agent.decryptString(""));
            sql.appendSql(Agent.decryptString(""));
            sql.appendSql(Agent.decryptString(""));
            sql.appendSql(Agent.decryptString(""));
            sql.appendSql(Agent.decryptString(""));
            sql.appendSql(Agent.decryptString(""));
            sql.appendSql(Agent.decryptString(""));
            sql.appendSql(Agent.decryptString(""));
            sql.appendSql(Agent.decryptString(""));
            sql.appendSql(Agent.decryptString(""));
            sql.appendSql(Agent.decryptString(""));
            sql.appendSql(Agent.decryptString(""));
            rs = sql.executeQuery();

            if (rs.next()) {
                base.setAmbientesFiscais(rs.getString(Agent.decryptString("")),
                        rs.getString(Agent.decryptString("")),
                        rs.getString(Agent.decryptString("")));
                base.setVersoesFiscais(rs.getBigDecimal(Agent.decryptString("")),
                        rs.getBigDecimal(Agent.decryptString("")),
                        rs.getBigDecimal(Agent.decryptString("")));
            }

            rs.close();
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(wrapper);
        }

    }

    /**
     * Gadgets are synced before dashboards. An exception in the gadget step propagates, so
     * dashboards are skipped on that run.
     */
    public static void buildAndSendDashboardsGadgets(Base base) throws MGEModelException {
        sendGadgets(base);
        sendDashboards(base);
    }

    /**
     * Registers base with the service. On OK the returned base gets its cache directory and
     * registration record and is returned. Otherwise the error message is printed and whatever
     * Base the error response parses to is returned. Only the local parameter is reassigned, so
     * the caller's object is not replaced.
     */
    public static Base sendBaseRegistro(Base base) throws MGEModelException {
        try {
            Base retornoBase = null;
            InspetorResponse response = InspetorConnectionStream.doPost(Agent.decryptString(""), base);

            if (response.isOk()) {
                base = (Base) response.getResource(Base.class);
                InspetorUtils.createBaseDir(base.getUrlConexao());
                base.setRegistroBase(RegistroBaseHelper.set(base));
                retornoBase = base;
            } else {
                System.out.println(Agent.decryptString("") + response.getErrorMessage());
                retornoBase = (Base) response.getResource(Base.class);
            }

            return retornoBase;
        } catch (Exception e) {
            MGEModelException.throwMe(e);
            return null;
        }
    }

    /**
     * Posts one custom screen. OK returns the server's copy; any other status, or an exception
     * logged at level 9, returns null.
     */
    private static TelaAdicional sendTelaAdicional(Base base, TelaAdicional tela) {
        try {
            InspetorResponse response = InspetorConnectionStream.doObjectPost(Agent.decryptString(""), base, tela);

            if (response.isOk()) {
                return (TelaAdicional) response.getResource(TelaAdicional.class);
            }

            return null;
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(9, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
            return null;
        }
    }

    /**
     * Posts one remittance layout with the same contract, logging exceptions at level 7.
     */
    private static FormatadorRemessa sendFormatadorRemessa(Base base, FormatadorRemessa formatadorRemessa) {
        try {
            InspetorResponse response = InspetorConnectionStream.doObjectPost(Agent.decryptString(""), base, formatadorRemessa);

            if (response.isOk()) {
                return (FormatadorRemessa) response.getResource(FormatadorRemessa.class);
            }

            return null;
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(7, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
            return null;
        }
    }

    /**
     * Posts one report with the same contract, logging exceptions at level 6.
     */
    private static Relatorio sendRelatorio(Base base, Relatorio relatorio) {
        try {
            InspetorResponse response = InspetorConnectionStream.doObjectPost(Agent.decryptString(""), base, relatorio);

            if (response.isOk()) {
                return (Relatorio) response.getResource(Relatorio.class);
            }

            return null;
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(6, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
            return null;
        }
    }

    /**
     * Syncs database objects read by a dialect-specific query. Each row becomes an ObjetoBanco
     * with cleaned name and type, an upper-cased script, validity and enabled flags, and a hash
     * over name, table and script. Entries are keyed by generateObjetoBancoMapKey and are posted
     * only when new or changed. Errors are logged at level 4 and rethrown.
     */
    public static void buildAndSendAssinaturaCliente(Base base) throws MGEModelException {
        ResultSet rs = null;
        JdbcWrapper wrapper = null;
        NativeSql sql = null;

        try {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            wrapper = dwf.getJdbcWrapper();
            wrapper.openSession();
            sql = new NativeSql(wrapper);
            HashMap<Object, Object> existentes = new HashMap<>();

            try {
                existentes = InspetorUtils.readFromJsonFile(base.getUrlConexao(), ObjetoBanco.class, OBJETOBANCO, new InspetorUtils.InspetorFileReader() {
                    @Override
                    public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> map, Object arquivo) {
                        ObjetoBanco objetoBanco = (ObjetoBanco) arquivo;
                        // The cache is keyed with the same generateObjetoBancoMapKey that the loop
                        // applies to each new row, so the two key forms match.
                        map.put(InspetorUtils.generateObjetoBancoMapKey(objetoBanco), objetoBanco);
                        return map;
                    }
                });
            } catch (Exception ignored) {
            }

            StringBuilder bSql = new StringBuilder();
            InspetorDbJobBean.addLogExec(4, Agent.decryptString(""));

            // On Oracle, the script loaded by checkAndCreateFunction runs first, and the buffer is
            // then reset. The query itself is passed to executeQuery as text, not through the
            // buffer.
            if (InspetorUtils.isOracleDb()) {
                checkAndCreateFunction(sql);
                sql.resetSqlBuf();
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
            } else {
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
                bSql.append(Agent.decryptString(""));
            }

            rs = sql.executeQuery(bSql.toString());
            InspetorDbJobBean.addLogExec(4, Agent.decryptString(""));
            int numLido = 0;

            while (rs.next()) {
                ObjetoBanco objetoBanco = new ObjetoBanco();
                numLido++;
                // Every match of a pattern is removed from name and type, and type and script are
                // upper-cased. Case differences in the script therefore do not change the hash.
                String nome = StringUtils.getNullAsEmpty(rs.getString(Agent.decryptString(""))).replaceAll(Agent.decryptString(""), "");
                String tipo = StringUtils.getNullAsEmpty(rs.getString(Agent.decryptString(""))).replaceAll(Agent.decryptString(""), "").toUpperCase();
                String script = StringUtils.getNullAsEmpty(rs.getString(Agent.decryptString(""))).toUpperCase();
                String tabela = StringUtils.getNullAsEmpty(rs.getString(Agent.decryptString("")));
                objetoBanco.setObjetoId(StringUtils.getNullAsEmpty(rs.getBigDecimal(Agent.decryptString(""))));
                objetoBanco.setNome(nome);
                objetoBanco.setTipo(tipo);
                objetoBanco.setTabela(tabela);
                objetoBanco.setDhCriacao(rs.getTimestamp(Agent.decryptString("")));
                objetoBanco.setDhModificacao(rs.getString(Agent.decryptString("")));
                objetoBanco.setScript(script);

                // Each flag is true only when its column equals a fixed marker exactly.
                if (Agent.decryptString("").equals(StringUtils.getNullAsEmpty(rs.getString(Agent.decryptString(""))))) {
                    objetoBanco.setObjValid(true);
                } else {
                    objetoBanco.setObjValid(false);
                }

                if (Agent.decryptString("").equals(StringUtils.getNullAsEmpty(rs.getString(Agent.decryptString(""))))) {
                    objetoBanco.setTrgEnable(true);
                } else {
                    objetoBanco.setTrgEnable(false);
                }

                String hashcodeAtual = InspetorUtils.buildHashcode(nome, tabela, script);
                objetoBanco.setHashcode(hashcodeAtual);
                // The key is computed from the finished object, the same way the cache reader keys
                // its entries, so lookups compare keys built the same way.
                String mapKey = InspetorUtils.generateObjetoBancoMapKey(objetoBanco);
                objetoBanco.setStatus(ObjetoBanco.StatusObjetoBanco.ADICIONAL);

                if (!existentes.containsKey(mapKey)) {
                    ObjetoBanco novo = sendObjetoBanco(base, objetoBanco);

                    if (novo != null) {
                        // The reply is stored under the key computed from the server's copy, not
                        // under mapKey.
                        existentes.put(InspetorUtils.generateObjetoBancoMapKey(novo), novo);
                    }
                } else {
                    ObjetoBanco objetoBanco2 = (ObjetoBanco) existentes.get(mapKey);
                    String hashcodeAnterior = StringUtils.getNullAsEmpty(objetoBanco2.getHashcode());

                    if (hashcodeAnterior.equals(hashcodeAtual)) {
                        continue;
                    }

                    objetoBanco2.setHashcode(hashcodeAtual);
                    ObjetoBanco novo = sendObjetoBanco(base, objetoBanco);

                    if (novo != null) {
                        existentes.put(InspetorUtils.generateObjetoBancoMapKey(novo), novo);
                    }
                }
            }

            rs.close();
            InspetorUtils.writeListToJsonFile(base.getUrlConexao(), existentes.values(), ObjetoBanco.class);
            InspetorDbJobBean.addLogExec(4, Agent.decryptString("") + numLido);
            InspetorDbJobBean.addLogExec(4, Agent.decryptString(""));
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(4, Agent.decryptString("") + writer.toString());
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(wrapper);
        }
    }

    /**
     * Asks the service about an already registered base. An OK reply whose base has reenviar set
     * deletes all local object caches, so later syncs treat every object as new and post it again.
     * A no-content reply unregisters the base locally. Unregistered bases skip the request, and
     * errors are only printed.
     */
    private static void checkRegistration(Base base) throws MGEModelException {
        try {
            if (!base.isRegistered()) {
                return;
            }

            InspetorResponse response = InspetorConnectionStream.doGet(Agent.decryptString(""), base);

            if (response.isOk()) {
                // Only the local reference changes; the caller's base stays as it was. The cache
                // deletion below uses the URL of the returned base.
                base = (Base) response.getResource(Base.class);

                if (base == null || !base.isReenviar()) {
                    return;
                }

                InspetorUtils.deleteAllObjectFiles(base.getUrlConexao());
                return;
            }

            // Statuses other than OK and no-content leave registration and caches untouched.
            if (!response.isNoContent()) {
                return;
            }

            RegistroBaseHelper.unregister(base.getUrlConexao());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Syncs dashboards with the hash-compare-post cycle, keyed by dashboard number, and attaches
     * their gadget numbers. The hash covers only the layout text, and a null layout becomes an
     * empty string. After the cache write, the DashboardLog file log is sent. Failures are logged
     * at level 5, printed and rethrown.
     */
    private static void sendDashboards(Base base) throws MGEModelException {
        ResultSet rs = null;
        JdbcWrapper wrapper = null;
        NativeSql sql = null;

        try {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            wrapper = dwf.getJdbcWrapper();
            wrapper.openSession();
            sql = new NativeSql(wrapper);
            HashMap<Object, Object> existentes = new HashMap<>();

            try {
                existentes = InspetorUtils.readFromJsonFile(base.getUrlConexao(), Dashboard.class, DASHBOARD, new InspetorUtils.InspetorFileReader() {
                    @Override
                    public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> map, Object arquivo) {
                        Dashboard dashboard = (Dashboard) arquivo;
                        // Dashboard numbers are set to scale 0 so that keys differing only in
                        // scale match.
                        map.put(dashboard.getNuDsb().setScale(0, 1), dashboard);
                        return map;
                    }
                });
            } catch (Exception ignored) {

            }

            InspetorDbJobBean.addLogExec(5, Agent.decryptString(""));

            String sSqlOra = Agent.decryptString("");
            rs = sql.executeQuery(sSqlOra);
            InspetorDbJobBean.addLogExec(5, Agent.decryptString(""));
            int numLido = 0;

            while (rs.next()) {
                Dashboard dashboard = new Dashboard();
                numLido++;
                BigDecimal nuDsb = rs.getBigDecimal(Agent.decryptString(""));
                String layout = rs.getClob(Agent.decryptString("")) == null ? "" : IOUtils
                        .toString(rs.getClob(Agent.decryptString("")).getCharacterStream());
                String hashcodeAtual = InspetorUtils.buildHashcodeDashboard(layout);
                dashboard.setNuDsb(nuDsb);
                // The gadget list comes from a separate finder query per dashboard. It is sent
                // with the dashboard but is not part of the hash, so a change limited to linked
                // gadgets does not cause a post.
                dashboard.setGadgets(getGadgetsByNuDsb(dwf, nuDsb));
                dashboard.setTitulo(rs.getString(Agent.decryptString("")));
                dashboard.setDescricao(rs.getString(Agent.decryptString("")));
                dashboard.setLayout(layout);
                dashboard.setGrupo(rs.getString(Agent.decryptString("")));
                dashboard.setCodUsuInc(rs.getBigDecimal(Agent.decryptString("")));
                dashboard.setCodUsu(rs.getBigDecimal(Agent.decryptString("")));
                dashboard.setDhAlter(rs.getTimestamp(Agent.decryptString("")));
                dashboard.setHashcode(hashcodeAtual);

                if (!existentes.containsKey(nuDsb)) {
                    Dashboard novo = sendDashboard(base, dashboard);

                    if (novo != null) {
                        existentes.put(nuDsb, novo);
                    }
                } else {
                    Dashboard dashboard2 = (Dashboard) existentes.get(nuDsb);
                    String hashcodeAnterior = StringUtils.getNullAsEmpty(dashboard2.getHashcode());

                    if (hashcodeAnterior.equals(hashcodeAtual)) {
                        continue;
                    }

                    dashboard2.setHashcode(hashcodeAtual);
                    dashboard2 = sendDashboard(base, dashboard);

                    if (dashboard2 != null) {
                        existentes.put(nuDsb, dashboard2);
                    }
                }
            }

            rs.close();
            InspetorUtils.writeListToJsonFile(base.getUrlConexao(), existentes.values(), Dashboard.class);
            InspetorDbJobBean.addLogExec(5, Agent.decryptString("") + numLido);
            InspetorDbJobBean.addLogExec(5, Agent.decryptString(""));
            InspetorUtils.SendFileLog(Agent.decryptString(""), base, DashboardLog.class);
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(5, new StringBuilder().append(Agent.decryptString("")).append(writer.toString()).toString());
            e.printStackTrace();
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(wrapper);
        }

    }

    /**
     * Syncs remittance layouts. Each row is filled from many columns plus its exported EDI package
     * and its line items, and is keyed by code and module joined by a separator. The hash covers
     * only the package text from getPkgRemessa, so a failed export hashes as an empty package.
     * Posting and caching follow the rules of the other syncs, and afterwards the
     * FormatadorRemessaLog file log is sent. Failures are logged at level 7 and rethrown.
     */
    public static void buildAndSendFormatadorRemessa(Base base) throws MGEModelException {
        ResultSet rs = null;
        JdbcWrapper wrapper = null;
        NativeSql sql = null;

        try {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            wrapper = dwf.getJdbcWrapper();
            wrapper.openSession();
            sql = new NativeSql(wrapper);
            HashMap<Object, Object> existentes = new HashMap<>();

            try {
                existentes = InspetorUtils.readFromJsonFile(base.getUrlConexao(),
                        FormatadorRemessa.class, FORMATADORREMESSA, new InspetorUtils.InspetorFileReader() {
                            @Override
                            public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> map, Object arquivo) {
                                FormatadorRemessa formatadorRemessa = (FormatadorRemessa) arquivo;
                                // The cached code is set to scale 0 before the text key is built,
                                // so a stored 12.0 gives the key text "12" instead of "12.0".
                                BigDecimal codigo = formatadorRemessa.getCodigo().setScale(0, 1);
                                String modulo = formatadorRemessa.getModulo();
                                map.put(codigo + AgentClassLoader.decryptString("") + modulo, formatadorRemessa);
                                return map;
                            }
                        });
            } catch (Exception ignored) {

            }

            InspetorDbJobBean.addLogExec(7, Agent.decryptString(""));

            String sql1 = Agent.decryptString("");
            rs = sql.executeQuery(sql1);
            InspetorDbJobBean.addLogExec(7, Agent.decryptString(""));
            int numLido = 0;

            while (rs.next()) {
                FormatadorRemessa formatadorRemessa = new FormatadorRemessa();
                numLido++;
                BigDecimal codigo = rs.getBigDecimal(Agent.decryptString(""));
                String modulo = rs.getString(Agent.decryptString(""));
                // The layout name is also passed to getPkgRemessa as the name for the export.
                String nome = rs.getString(Agent.decryptString(""));
                formatadorRemessa.setCodigo(codigo);
                formatadorRemessa.setTitulo(nome);
                formatadorRemessa.setTamRegistro(rs.getBigDecimal(Agent.decryptString("")));
                formatadorRemessa.setCodPai(rs.getBigDecimal(Agent.decryptString("")));
                formatadorRemessa.setAtivo(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setAnalitico(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setGrau(rs.getBigDecimal(Agent.decryptString("")));
                formatadorRemessa.setFiltro(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setComOrderBy(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setComSelect(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setNomeArq(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setComHaving(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setComGroupBy(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setModulo(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setUtilizaSeqAlt(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setUtilizaSeqInfo(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setSeqInfo(rs.getBigDecimal(Agent.decryptString("")));
                formatadorRemessa.setOrdenar(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setFicha(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setArqPorLinha(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setInicArqRem(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setConf(rs.getString(Agent.decryptString("")));
                formatadorRemessa.setConsultaSqlLote(rs.getString(Agent.decryptString("")));
                // Each layout triggers one package export and one finder query for its items, both
                // inside the row loop and using this method's session and facade.
                String pkgRemessa = getPkgRemessa(wrapper, nome, codigo, modulo);
                formatadorRemessa.setPkgRemessa(pkgRemessa);
                List<ItemRemessa> itensRemessaList = getItensRemessaByCodigoAndModulo(dwf, codigo, modulo);
                formatadorRemessa.setItensRemessa(itensRemessaList);
                String hashcodeAtual = InspetorUtils.buildHashcodeFormatadorRemessa(pkgRemessa);
                formatadorRemessa.setHashcode(hashcodeAtual);
                // The key is built from the code as read from the database. It matches a cached
                // key when the code's text has no fractional part, for example 12 rather than
                // 12.0.
                String mapKey = codigo + Agent.decryptString("") + modulo;

                if (!existentes.containsKey(mapKey)) {
                    FormatadorRemessa novo = sendFormatadorRemessa(base, formatadorRemessa);

                    if (novo != null) {
                        existentes.put(mapKey, novo);
                    }
                } else {
                    FormatadorRemessa formatadorRemessa2 = (FormatadorRemessa) existentes.get(mapKey);
                    String hashcodeAnterior = StringUtils.getNullAsEmpty(formatadorRemessa2.getHashcode());

                    if (hashcodeAnterior.equals(hashcodeAtual)) {
                        continue;
                    }

                    formatadorRemessa2.setHashcode(hashcodeAtual);
                    formatadorRemessa2 = sendFormatadorRemessa(base, formatadorRemessa);

                    if (formatadorRemessa2 != null) {
                        existentes.put(mapKey, formatadorRemessa2);
                    }
                }
            }

            rs.close();
            InspetorUtils.writeListToJsonFile(base.getUrlConexao(), existentes.values(), FormatadorRemessa.class);
            InspetorDbJobBean.addLogExec(7, Agent.decryptString("") + numLido);
            InspetorUtils.SendFileLog(Agent.decryptString(""), base, FormatadorRemessaLog.class);
            InspetorDbJobBean.addLogExec(7, Agent.decryptString(""));
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            InspetorDbJobBean.addLogExec(7, Agent.decryptString("") + writer.toString());
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(wrapper);
        }
    }

    /**
     * Maps a JDBC column type, scale and Java class name to the userType text. buildAndSendRotinas
     * sends this text with each item and uses it to choose how to read the value. Numeric types
     * split into two results depending on whether the scale is 0 and the class name is non-empty.
     * Date, time and timestamp share one result, BLOB and CLOB each have their own, and any other
     * type falls to the default.
     */
    private static class ColumnTypification {
        /**
         * sqlType keeps the raw java.sql.Types code for getSqlType.
         */
        int sqlType;
        String userType;

        public ColumnTypification(int sqlType, int scale, String clsName) {
            this.sqlType = sqlType;

            switch (sqlType) {
                case Types.TINYINT:
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.DOUBLE:
                    // Example: a NUMERIC column with scale 0 and a non-empty class name takes the
                    // first result, while the same column with scale 2 takes the second.
                    if (scale == 0 && !"".equals(clsName)) {
                        this.userType = "";
                    } else {
                        this.userType = "";
                    }

                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    this.userType = "";
                    break;
                case Types.BLOB:
                    this.userType = "";
                    break;
                case Types.CLOB:
                    this.userType = "";
                    break;
                default:
                    this.userType = "";
            }

        }

        public int getSqlType() {
            return this.sqlType;
        }

        public String getUserType() {
            return this.userType;
        }
    }
}
