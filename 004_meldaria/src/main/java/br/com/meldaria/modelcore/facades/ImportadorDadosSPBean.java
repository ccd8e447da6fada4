/*
 * Serves the data importer's web requests: it lists the import templates a user may download,
 * builds each template as a ZIP that holds CSV header files and an HTML readme made from data
 * dictionary queries, saves and checks uploaded CSV or ZIP files kept in the HTTP session, and
 * imports their rows into entities. One run follows this order: validaNomeArquivo opens a log
 * header and stores its key in the static codlil, validaColunasArquivo compares the headers with
 * the dictionary, and iniciarProgresso starts a single background process. The import
 * (importarArquivo → importaCSV, or importaZIP → importaCSV for each file) turns every CSV record
 * into DynamicVOs, resolves ID_EXTERNO_ references and optional CEP lookups, then inserts or
 * updates through entity listeners or native SQL. Counters and flags on the instance gather the
 * totals, which are written to the log header; every error line becomes a detail row that
 * downloadLog later exports as a zipped CSV.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeUtils;
import br.com.meldaria.modelcore.helper.ImportadorDadosHelper;
import br.com.meldaria.modelcore.model.importadordados.Entidade;
import br.com.meldaria.modelcore.model.importadordados.Pesquisa;
import br.com.meldaria.modelcore.model.importadordados.Tabela;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.ejb.SessionBean;
import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.bean.ImportadorDadosBean;
import br.com.meldaria.modelcore.bean.ImportadorDadosProcess;
import br.com.meldaria.modelcore.model.importadordados.Coluna;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CancelProcessException;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.Arrays;
import javax.ejb.ObjectNotFoundException;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.PesquisaCepHelper;
import com.meldaria.util.TimeUtils;
import org.apache.log4j.Logger;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.text.DateFormat;
import java.util.LinkedHashMap;
import java.util.SortedMap;
import java.util.TreeMap;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import java.sql.SQLException;
import java.text.Normalizer;
import org.apache.commons.codec.binary.Base64;

/*
 * Service entry points for listing and downloading import templates, saving
 * and validating uploaded import files, and writing their logs.
 */
public class ImportadorDadosSPBean extends BaseSPBean implements SessionBean {
    private static final long serialVersionUID = 1L;

    /**
     * Used only in the text of the missing-column message; the rest of the class repeats the
     * literal "AD_IDEXTERNO" where it needs the external identifier column.
     */
    private static final String AD_IDEXTERNO = "AD_IDEXTERNO";
    /**
     * The same key appears as a literal in verificaProgresso and iniciarProgresso, where it names
     * the background process so that a running import can be found again.
     */
    private static final String NAME_PROCESS = "ImportadorDadosLegacy";

    /**
     * Counts rejected rows across every CSV of one run. The insert and update helpers increment it
     * as well as importaCSV; only inicializarVariaveisGlobais resets it.
     */
    private int numLinhasErro = 0;
    /**
     * Counts rows that were updated in place; atualizaLog subtracts it from the total to get the
     * number of new records.
     */
    private int numLinhasAtualizadas = 0;
    /**
     * Sum of the record numbers reached in each CSV, added in importaCSV's finally block, so after
     * a full read it equals the number of data rows.
     */
    private int qtdRegistros = 0;
    /**
     * Snapshots of qtdRegistros and numLinhasErro taken after the previous file of a ZIP;
     * verificaCsvVazioNoZip subtracts them to get the counts of the current file.
     */
    private int qtdRegistrosIteracaoAnterior = 0;
    private int qtdLinhasErroIteracaoAnterior = 0;

    /**
     * Set when a file, or a whole ZIP, had no data rows; it makes the run count as failed in
     * atualizaLog, importarArquivo and resultadoImportacao.
     */
    private boolean isErroCsvVazio = false;
    /**
     * Set by errors that stop a whole file (missing instance, permission denied, exceptions
     * outside row handling, failed validation) instead of one row.
     */
    private boolean isErro = false;
    /**
     * Set when importaCSV catches CancelProcessException; resultadoImportacao uses it together
     * with isPararProcesso to tell a user cancel apart from stop-on-error.
     */
    private boolean isCanceled = false;
    /**
     * Raised by pararProgresso when a row fails and the user chose to stop at the first error; the
     * row loop turns it into a CancelProcessException before the next record.
     */
    private boolean isPararProcesso = false;
    /**
     * Output flag of addIdExternoValidacao: true when no header column is missing but the table
     * itself lacks AD_IDEXTERNO. enriqueceMapsValidacao resets it before each file and reads it
     * afterwards.
     */
    private boolean msgIdExterno = false;
    /**
     * Results of validaColunasArquivo, reset at the start of that method and echoed to the client
     * as body attributes.
     */
    private boolean validaColunas = true;
    private boolean validaTabelas = true;
    /**
     * Recomputed for every row: true only while importing the table described as Produtos, so that
     * verificaServicoProduto looks at the USOPROD column.
     */
    private boolean verServico = false;

    /**
     * Filled as a side effect of geraLogCSV from the log rows (the last row read wins), and then
     * used by downloadLog to name the ZIP.
     */
    private String nomeArquivoImportado = "";
    private Date dataArquivoImportado;
    /**
     * Key of the current LogImportacaoLegacy header. It is static, so every instance of this class
     * shares it. gravaLog sets it and every detail log line written afterwards points to it.
     */
    private static BigDecimal codlil;

    /**
     * Progress text for the whole run. Each setProgressMsg call appends one line and republishes
     * all of it; inicializarVariaveisGlobais clears it.
     */
    private StringBuilder msgProgresso = new StringBuilder();

    /**
     * Starts empty and is passed to the helper's buscarDemaisTabelas; validaNomeArquivo and
     * dividirOrdenacao then test membership with upper-case table names that have no ".csv"
     * extension.
     */
    private List<String> demaisTabelas = new ArrayList<>();

    /**
     * User-facing messages reused by several log writers; msgNaoInserida and msgNaoAtualizada are
     * prefixes placed before the underlying error text.
     */
    private String msgArqNaoEncontrado = "Arquivo de importação não encontrado.";
    private String msgNenhumRegistro = "Nenhum registro importado, favor verificar conteúdo do arquivo.";
    private String msgNaoInserida = "Não inserida. ERRO: ";
    private String msgNaoAtualizada = "Não atualizada. ERRO: ";
    private String msgFalhaDiretorio = "Falha ao criar diretório ";
    /**
     * Table descriptions as returned by Tabela.getDescricao(); comparing against these strings
     * selects the per-table rules in enrichment, lookup, insert and update.
     */
    private String AGENCIAS_BANCARIAS = "Agências bancárias";
    private String CIDADES = "Cidades";
    private String CONTAS_BANCARIAS = "Contas bancárias";
    private String EMPRESAS_FINANCEIRO = "Empresas do financeiro";
    private String EMPRESAS = "Empresas";
    private String PARCEIROS = "Parceiros";
    private String PRECOS_POR_PRODUTO = "Preços por produto";
    private String PRODUTOS = "Produtos";
    private String TABELA_DE_PRECOS = "Tabela de preços";
    private String TIPOS_DE_NEGOCIACAO = "Tipos de negociação";
    private String TABELAPRECO = "TabelaPreco";
    private String IMP_LEGACY_ACESSOS = "ImportacaoLegacyAcessos";
    private String IMP_LEGACY_ACESSOS_TABELAS = "ImportacaoLegacyAcessosTabelas";
    /**
     * Database column names used when resolving external IDs, reading balances and building lookup
     * criteria.
     */
    private String CODBAI = "CODBAI";
    private String CODBCO = "CODBCO";
    private String CODCID = "CODCID";
    private String CODCTABCOINT = "CODCTABCOINT";
    private String CODEMP = "CODEMP";
    private String CODEND = "CODEND";
    private String CODGRUPO = "CODGRUPO";
    private String CODGRUPOPROD = "CODGRUPOPROD";
    private static String COLUNA_CODLIL = "CODLIL";
    private String CODPARC = "CODPARC";
    private String CODPROD = "CODPROD";
    private String CODTAB = "CODTAB";
    private String CODTIPVENDA = "CODTIPVENDA";
    private String CODUSU = "CODUSU";
    private String GRUPODESCPARC = "GRUPODESCPARC";
    private String GRUPODESCPROD = "GRUPODESCPROD";
    private static String DESCRICAO = "DESCRICAO";
    private String DTALTER = "DTALTER";
    private String SALDOBCO = "SALDOBCO";
    private String SALDOREAL = "SALDOREAL";
    private String NUTAB = "NUTAB";
    /**
     * Column aliases read from the result sets of the field-listing SQL files loaded in
     * buscarCamposTabela.
     */
    private String COLUNA = "COLUNA";
    /**
     * Prefixes that define the template conventions: ENTIDADE_ and TABELA_ start template ZIP
     * names, ID_EXTERNO_ and CPL_ID_EXTERNO_ start header columns that refer to another record by
     * its AD_IDEXTERNO.
     */
    private String ENTIDADE_ = "ENTIDADE_";
    private String ID_EXTERNO_ = "ID_EXTERNO_";
    private String TABELA_ = "TABELA_";
    private String CPL_ID_EXTERNO_ = "CPL_ID_EXTERNO_";
    private String TABLE_NAME = "TABLE_NAME";
    /**
     * Type labels shown in the readme for external-ID columns; the first is used on Oracle and the
     * second on other databases.
     */
    private String VARCHAR2 = "VARCHAR2";
    private String VARCHAR = "varchar";
    private String CHAVE_ARQUIVO = "chaveArquivo";
    private String FILENAME = "fileName";
    private String LEIA_ME = "LEIA-ME.html";
    /**
     * Type categories produced by converteTipo; importaCSV uses them, together with "DATA", to
     * decide how each CSV cell is converted.
     */
    private String NUMERO = "NUMERO";
    private String TEXTO = "TEXTO";
    /**
     * Physical table names: the city table gets special UF handling in the readme, while TGFCPL,
     * TGFNTA and TGFTAB are the secondary tables behind the CPL_, NTA_ and TAB_ column prefixes.
     */
    private String TSICID = "TSICID";
    private String TGFCPL = "TGFCPL";
    private String TGFNTA = "TGFNTA";
    private String TGFTAB = "TGFTAB";
    /**
     * Error code registered whenever the uploaded file is missing from the session.
     */
    private String COD_ERRO = "COM_E00438";

    /**
     * Answers the template search: returns standard tables, entities and the remaining tables
     * whose names contain the filter, and limits them to what the user may import unless the user
     * ID is zero.
     */
    public void getListaEntidades(ServiceContext ctx) throws Exception {
        JsonObject requestBody = ctx.getJsonRequestBody();
        // The filter is lower-cased and each name is lower-cased before a substring test, so the
        // match ignores case: "cid" matches "Cidades".
        String filtro = JsonUtils.getString(requestBody, "filtro").toLowerCase();
        List<Pesquisa> tabelasResult = new ArrayList<>();
        List<Pesquisa> entidadesResult = new ArrayList<>();
        BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

        ImportadorDadosHelper importadorDadosHelper = new ImportadorDadosHelper();
        List<Entidade> entidades = importadorDadosHelper.buscarEntidades();
        // Each entity becomes an item with padrao "Sim" whose template name is built by
        // createNameZIPTemplate, for example ENTIDADE_<KEY>.zip with spaces turned into
        // underscores.
        for (Entidade e : entidades)
            if (e.getNome().toLowerCase().contains(filtro))
                entidadesResult.add(new Pesquisa(e.getNome(), "Entidade", "Entidade de " + e.getNome().toLowerCase(), createNameZIPTemplate(e.getChave(), true), "Sim"));

        List<Tabela> tabelas = importadorDadosHelper.buscarListaTabelasJSON();
        for (Tabela t : tabelas) {
            // contemElemento compares case-insensitively against the names already added, so two
            // JSON tables with the same description produce only one item.
            if (t.getDescricao().toLowerCase().contains(filtro) && !contemElemento(tabelasResult, t.getDescricao())) {
                tabelasResult.add(new Pesquisa(t.getDescricao(), "Tabela", "Tabela de " + t.getDescricao().toLowerCase(), createNameZIPTemplate(t.getCsv(), false), "Sim"));
            }
        }

        List<Pesquisa> demaisTabelasResult = importadorDadosHelper.buscarDemaisTabelas(filtro, demaisTabelas);

        // Result order is standard tables first, then entities, then the other tables.
        List<Pesquisa> resultList = new ArrayList<>();
        resultList.addAll(tabelasResult);
        resultList.addAll(entidadesResult);
        resultList.addAll(demaisTabelasResult);

        // A user ID of zero skips filtering and sees every template; any other user keeps only the
        // items whose description appears in their own or their groups' access grants.
        if (codUsu.intValue() != 0) {
            resultList = acessoTemplates(resultList, codUsu);
        }

        // Gson is built with HTML escaping off, so accented letters and symbols reach the client
        // unchanged inside "listaPesquisa".
        JsonArray resultArray = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJsonTree(resultList).getAsJsonArray();
        JsonObject result = new JsonObject();
        result.add("listaPesquisa", resultArray);
        ctx.setJsonResponse(result);
    }

    /**
     * Builds the requested template in memory as a ZIP, stores it in the HTTP session and returns
     * only its key, which the client uses to fetch the file.
     */
    public void downloadTemplate(ServiceContext ctx) throws Exception {
        JsonObject requestBody = ctx.getJsonRequestBody();
        JsonObject pesquisa = JsonUtils.getJsonObject(requestBody, "pesquisa");
        String padrao = JsonUtils.getString(pesquisa, "padrao");
        String template = JsonUtils.getString(pesquisa, "template");
        String nome = JsonUtils.getString(pesquisa, "nome");
        String detalhe = JsonUtils.getString(pesquisa, "detalhe");
        // "obrigatorio" true asks for the essential columns only; false asks for every column of
        // the table.
        Boolean isObrigatorios = JsonUtils.getBoolean(requestBody, "obrigatorio");

        Collection<MDFeUtils.ZipEntryInfo> entryList = new ArrayList<>();

        // Any padrao other than "Sim" is a table outside the standard list: its CSV header lists
        // every dictionary column and the readme uses the non-standard text.
        if (!"Sim".equalsIgnoreCase(padrao)) {
            Tabela tabela = new Tabela();
            tabela.setNome(nome);
            tabela.setDescricao(detalhe);

            entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(nome + ".csv"), geraCSVDemaisTabelas(nome, padrao)));
            entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(LEIA_ME), montaHtml(tabela, isObrigatorios, padrao)));
        } else if (template.startsWith(TABELA_)) {
            ImportadorDadosHelper importadorDadosHelper = new ImportadorDadosHelper();
            Tabela tabela = importadorDadosHelper.buscarTabelaJSON(nome);

            entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(tabela.getCsv()), geraCSV(tabela, isObrigatorios, padrao)));
            entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(LEIA_ME), montaHtml(tabela, isObrigatorios, padrao)));
        } else {
            // Entity template: getListTabelaToJson finds the entity whose ZIP name matches and
            // returns its tables, and each table adds its own CSV entry.
            List<Tabela> tabelasDaEntidade = getListTabelaToJson(template);

            if (tabelasDaEntidade != null && !tabelasDaEntidade.isEmpty()) {
                for (Tabela itemEntidade : tabelasDaEntidade) {
                    entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(itemEntidade.getCsv()), geraCSV(itemEntidade, isObrigatorios, padrao)));
                }
            }

            // The entity readme covers every table of the entity in one HTML file.
            entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(LEIA_ME), montaHtmlEntidades(tabelasDaEntidade, isObrigatorios, padrao)));
        }

        // Entries are written in the order they were added to entryList, with the CSV files first
        // and the readme last.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(output);

        for (MDFeUtils.ZipEntryInfo zipEntryInfo : entryList) {
            zipOut.putNextEntry(zipEntryInfo.zipEntry);
            zipOut.write(zipEntryInfo.content);
            zipOut.closeEntry();
        }

        zipOut.close();

        // The download name is the template name without ".zip", upper-cased, with ".zip" added
        // again: "tabela_cidades.zip" becomes "TABELA_CIDADES.zip".
        SessionFile sessionFile = SessionFile.createSessionFile(template.replace(".zip", "").toUpperCase() + ".zip", "application/zip", output.toByteArray());
        // The UID makes each session key unique, so several downloads can wait in the same session
        // without overwriting each other.
        String sessionKey = "templateImp-" + UIDGenerator.getNextID();
        ctx.getHttpRequest().getSession().setAttribute(sessionKey, sessionFile);

        Element templateElement = new Element("template");
        XMLUtils.setAttibuteValue(templateElement, "key", sessionKey);
        ctx.getBodyElement().addContent(templateElement);
    }

    /**
     * Exports one import log as a zipped CSV whose name is made from the imported file, the user
     * and the import time.
     */
    public void downloadLog(ServiceContext ctx) throws Exception {
        JsonObject requestBody = ctx.getJsonRequestBody();
        BigDecimal codLog = JsonUtils.getBigDecimal(requestBody, COLUNA_CODLIL);
        // This call must come first: besides the bytes it sets nomeArquivoImportado and
        // dataArquivoImportado, which the following lines read.
        byte[] conteudo = geraLogCSV(codLog);

        String arquivo = nomeArquivoImportado;
        // Spaces in the user name become underscores so that the name can be part of a file name.
        String userName = AuthenticationInfo.getCurrent().getName().toUpperCase().replace(" ", "_");
        // The "nomeArquivo" mode formats the time as yyyyMMddHHmm.
        String data = getData(dataArquivoImportado, "nomeArquivo");

        // The separating underscore is added only when a file name exists, so no name starts with
        // "_".
        if (!arquivo.isEmpty()) {
            arquivo = arquivo + "_";
        }

        Collection<MDFeUtils.ZipEntryInfo> entryList = new ArrayList<>();

        // The entry is named <arquivo>_<USER>_<yyyyMMddHHmm>.csv, where <arquivo> is TABELA_X or
        // ENTIDADE_X as set by geraLogCSV.
        entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(arquivo + userName + "_" + data + ".csv"), conteudo));

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The ZIP is created with UTF-8 so that accented characters in entry names survive.
        ZipOutputStream zipOut = new ZipOutputStream(output, StandardCharsets.UTF_8);

        for (MDFeUtils.ZipEntryInfo zipEntryInfo : entryList) {
            zipOut.putNextEntry(zipEntryInfo.zipEntry);
            zipOut.write(zipEntryInfo.content);
            zipOut.closeEntry();
        }

        zipOut.close();

        SessionFile sessionFile = SessionFile.createSessionFile(arquivo + userName + "_" + data + ".zip", "application/zip", output.toByteArray());
        String sessionKey = "logImp-" + UIDGenerator.getNextID();
        ctx.getHttpRequest().getSession().setAttribute(sessionKey, sessionFile);

        Element templateElement = new Element("log");
        XMLUtils.setAttibuteValue(templateElement, "key", sessionKey);
        ctx.getBodyElement().addContent(templateElement);
    }

    /**
     * Copies an uploaded file from the session into the repository's Importacao folder and returns
     * the stored file name.
     */
    public void salvarArquivo(ServiceContext ctx) throws MGEModelException {
        try {
            String chave = XMLUtils.getRequiredContentChildAsString(ctx.getRequestBody(), "chave");
            // An earlier upload step stored the FileItem under this key; a missing key becomes a
            // registered IllegalArgumentException.
            FileItem csvFile = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chave);
            if (csvFile == null) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00161", new IllegalArgumentException("Arquivo " + chave + "não existe na sessão do usuário."));
            } else {
                // After the copy the item's own temporary storage is deleted; the session
                // attribute itself is not removed here.
                File file = getOnRepoCsvFolder(csvFile);
                csvFile.delete();
                Element arquivo = new Element("arquivo");
                arquivo.setText(file.getName());
                ctx.getBodyElement().addContent(arquivo);
            }
        } catch (Exception e) {
            // Any failure, including the missing-file case, is rethrown as MGEModelException.
            MGEModelException.throwMe(e);
        }
    }

    /**
     * First step of a run: opens the log header and checks the uploaded name, returning the flags
     * validaNome, validaArquivo and validaTabelasBloqueadas.
     */
    public void validaNomeArquivo(ServiceContext ctx) throws Exception {
        // When an import is already running, validation is skipped and validaArquivo is reported
        // as true, so the client goes on to iniciarProgresso, which attaches to that process.
        String runningId = verificaProgresso();
        boolean validaNome = true;
        boolean validaArquivo = false;
        boolean validaTabelasBloqueadas = false;

        if (StringUtils.isEmpty(runningId)) {
            // A new run starts here, so the counters and progress text are cleared before the log
            // header is created.
            inicializarVariaveisGlobais();
            JsonObject requestBody = ctx.getJsonRequestBody();
            String chaveArquivo = JsonUtils.getString(requestBody, CHAVE_ARQUIVO);
            String fileName = JsonUtils.getString(requestBody, FILENAME);
            FileItem fileItem = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveArquivo);

            if (fileItem == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, COD_ERRO, new Exception(msgArqNaoEncontrado));
            }

            // gravaLog must run before any detail log line: it sets the static codlil that this
            // and later steps attach their details to.
            gravaLog(fileName);

            // Any name that does not end in ".csv" is read as a ZIP archive.
            if (!fileName.endsWith(".csv")) {
                String destPath = SWRepositoryUtils.getBaseFolder().getAbsolutePath() + File.separator + "Importacao";
                File destDir = new File(destPath);
                byte[] buffer = new byte[1024];
                // This pass only checks that the archive holds a CSV: it extracts entries in order
                // and stops at the first entry whose name ends in ".csv".
                ZipInputStream zis = new ZipInputStream(fileItem.getInputStream());
                ZipEntry zipEntry = zis.getNextEntry();

                while (zipEntry != null) {
                    // newFile throws when the entry's canonical path would fall outside the
                    // destination folder.
                    File newFile = newFile(destDir, zipEntry);
                    if (zipEntry.isDirectory()) {
                        if (!newFile.isDirectory() && !newFile.mkdirs()) {
                            throw (IOException) SKError.registry(TSLevel.ERROR, "CORE_E07522", new IOException(msgFalhaDiretorio + newFile));
                        }
                    } else {
                        File parent = newFile.getParentFile();
                        if (!parent.isDirectory() && !parent.mkdirs()) {
                            throw (IOException) SKError.registry(TSLevel.ERROR, "CORE_E07521", new IOException(msgFalhaDiretorio + parent));
                        }

                        FileOutputStream fos = new FileOutputStream(newFile);

                        try {
                            int len;
                            while ((len = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        } finally {
                            fos.close();
                        }
                    }

                    // A directory entry whose name ends in ".csv" also ends the loop, because only
                    // the name is tested here.
                    if (newFile.getName().endsWith(".csv")) {
                        validaArquivo = true;
                        break;
                    }
                    zipEntry = zis.getNextEntry();
                }

                zis.closeEntry();
                zis.close();

                // A ZIP without any CSV only writes an INFO detail; the client learns of it
                // through validaArquivo being false.
                if (!validaArquivo) {
                    gravaDetalheLog(codlil, null, null, null, "INFO", "O arquivo ZIP selecionado não possui nenhum arquivo CSV esperado.");
                }

            } else {
                ImportadorDadosHelper importadorDadosHelper = new ImportadorDadosHelper();
                Tabela tabelaDeImportacao = importadorDadosHelper.buscarTabelaJSON(fileName);

                // Blocked tables are checked first and take priority over the name check: the file
                // name without ".csv" is compared, ignoring case, with each blocked table name.
                if (validaTabelasBloqueadas(fileName.replace(".csv", ""))) {
                    gravaDetalheLog(codlil, null, null, null, "INFO", "Importação não permitida para a tabela " + fileName.replace(".csv", "").toUpperCase());
                    validaTabelasBloqueadas = true;
                } else if (tabelaDeImportacao == null && !demaisTabelas.contains(fileName.replace(".csv", "").toUpperCase())) {
                    gravaDetalheLog(codlil, null, null, null, "INFO", "O arquivo: '" + fileName + "' está com a nomenclatura incorreta.");
                    validaNome = false;
                }
            }
        } else {
            validaArquivo = true;
        }

        // The three flags travel back as attributes of a "validador" element.
        Element validadorElement = new Element("validador");
        XMLUtils.setAttibuteValue(validadorElement, "validaNome", validaNome);
        XMLUtils.setAttibuteValue(validadorElement, "validaArquivo", validaArquivo);
        XMLUtils.setAttibuteValue(validadorElement, "validaTabelasBloqueadas", validaTabelasBloqueadas);
        ctx.getBodyElement().addContent(validadorElement);
    }

    /**
     * Second step: compares every CSV header with the data dictionary and logs each table whose
     * columns or AD_IDEXTERNO column are missing.
     */
    public void validaColunasArquivo(ServiceContext ctx) throws Exception {
        JsonObject requestBody = ctx.getJsonRequestBody();
        String chaveArquivo = JsonUtils.getString(requestBody, CHAVE_ARQUIVO);
        String fileName = JsonUtils.getString(requestBody, FILENAME);
        Boolean isLogFinal = JsonUtils.getBoolean(requestBody, "logFinal");
        Boolean isAtualizar = JsonUtils.getBoolean(requestBody, "atualizarRegistro");
        Boolean isRegrasNegocio = JsonUtils.getBoolean(requestBody, "regrasNegocio");
        String regraEndereco = JsonUtils.getString(requestBody, "regraEndereco");
        FileItem fileItem = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveArquivo);

        if (fileItem == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, COD_ERRO, new Exception(msgArqNaoEncontrado));
        }

        // The three maps share the table name as key and are filled together by
        // enriqueceMapsValidacao; when two files map to the same table, the last one processed
        // replaces the earlier entries.
        HashMap<String, StringBuilder> mapColunasFaltantes = new HashMap<>();
        HashMap<String, Boolean> mapMsgIdExterno = new HashMap<>();
        HashMap<String, String> mapFileNames = new HashMap<>();
        // Accents are removed first so that the name matches the ASCII names used in the JSON
        // definitions.
        fileName = removeAccents(fileName);
        String nomeTabela = getNomeTabelaNaValidacao(fileName);
        validaTabelas = true;

        if (fileName.endsWith(".csv")) {
            enriqueceMapsValidacao(fileName, fileItem.getInputStream(), nomeTabela, mapColunasFaltantes, mapMsgIdExterno, mapFileNames);
        } else {
            // For a ZIP every entry is extracted to disk; map keys are the file names in lower
            // case, except the exact name "TGFIPI.csv".
            HashMap<String, File> mapFiles = converteZipParaMap(fileItem.getInputStream());
            for (Map.Entry<String, File> mapFile : mapFiles.entrySet()) {
                fileName = mapFile.getKey();
                nomeTabela = getNomeTabelaNaValidacao(fileName);
                if (fileName.endsWith(".csv")) {
                    // A CSV whose table name is missing from TDDTAB is logged as unsupported and
                    // sets validaTabelas to false instead of being compared.
                    if (validaTabelaBancoDados(nomeTabela)) {
                        enriqueceMapsValidacao(fileName, new FileInputStream(mapFile.getValue()), nomeTabela, mapColunasFaltantes, mapMsgIdExterno, mapFileNames);
                    } else {
                        gravaDetalheLog(codlil, fileName, null, null, "ERRO", "O arquivo " + fileName + " não é suportado para importação. Verifique a nomenclatura do arquivo e os templates permitidos na aba \"Baixar Templates\".");
                        validaTabelas = false;
                    }
                }
            }
        }

        validaColunas = true;

        for (Map.Entry<String, StringBuilder> mapColunasFaltante : mapColunasFaltantes.entrySet()) {
            // An empty list of missing columns can still fail: that happens only when the table
            // itself lacks AD_IDEXTERNO, which addIdExternoValidacao records in the msgIdExterno
            // map.
            if (mapColunasFaltante.getValue() == null || mapColunasFaltante.getValue().toString().isEmpty()) {
                boolean validaColuna = mapMsgIdExterno.get(mapColunasFaltante.getKey());
                if (validaColuna) {
                    gravaDetalheLog(codlil, mapFileNames.get(mapColunasFaltante.getKey()), null, null, "ERRO", "A coluna \"" + AD_IDEXTERNO + "\" não existe na tabela " + mapColunasFaltante.getKey() + ". É necessário criá-la no dicionário de dados da tabela e preenchê-la corretamente no template, para que seja possível a importação e atualização de registros. Consulte o arquivo \"LEIA-ME\" ou a documentação do sistema na Central de Ajuda para mais detalhes.");
                    validaColunas = false;
                }
            } else {
                // A non-empty list names every header column missing from the dictionary;
                // "AD_IDEXTERNO" may be the last item when the table lacks that column too.
                gravaDetalheLog(codlil, mapFileNames.get(mapColunasFaltante.getKey()), null, null, "ERRO", "A(s) coluna(s) \"" + mapColunasFaltante.getValue().toString() + "\" presente(s) no template \"" + mapFileNames.get(mapColunasFaltante.getKey()) + "\" não existe(m) na tabela \"" + mapColunasFaltante.getKey() + "\". Favor conferir o arquivo.");
                validaColunas = false;
            }
        }

        // On any failure the log header is closed at once as ERRO, with time "0s" and zero counts,
        // because no import follows.
        if (!validaColunas || !validaTabelas) {
            isErro = true;
            atualizaLog(codlil, "0s", 0, 0, 0, isAtualizar, isLogFinal, isRegrasNegocio, regraEndereco);
        }

        ctx.getBodyElement().setAttribute("validaTabelas", String.valueOf(validaTabelas));
        ctx.getBodyElement().setAttribute("validaColunas", String.valueOf(validaColunas));
    }


	/**
	 * Metodo responsivel finalmente por iniciar o processo de importacao dos
	 * dados
	 *
	 * @param ctx Contexto da requisicao Ws
	 * @throws Exception
	 */
	public void iniciarProgresso(ServiceContext ctx) throws Exception {
		// The same request fields as importarArquivo are read here and packed into the bean that
		// the background process receives.
		JsonObject requestBody = ctx.getJsonRequestBody();

		String chaveArquivo = JsonUtils.getString(requestBody, CHAVE_ARQUIVO);
		String fileName = JsonUtils.getString(requestBody, FILENAME);
		Boolean isLogFinal = JsonUtils.getBoolean(requestBody, "logFinal");
		Boolean isAtualizar = JsonUtils.getBoolean(requestBody, "atualizarRegistro");
		Boolean isRegras = JsonUtils.getBoolean(requestBody, "regrasNegocio");
		String regraEndereco = JsonUtils.getString(requestBody, "regraEndereco");

		// With no file key the request only asks for the state of a running import, so a null
		// FileItem is accepted.
		FileItem fileItem = chaveArquivo != null ? ((FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveArquivo)) : null;
		// A file name with no matching session item means the upload is gone; the error uses the
		// shared missing-file code.
		if (fileItem == null && fileName != null)
			throw (Exception) SKError.registry(TSLevel.ERROR, COD_ERRO, new Exception(msgArqNaoEncontrado));

		BigDecimal codUsuario = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		// Only one importer process may run at a time: verificaProgresso returns the ID of a
		// running one by its screen key.
		String runningId = verificaProgresso();
		ImportadorDadosBean bean = null;
		if (StringUtils.isEmpty(runningId)) {
			String nomeUsu = ((AuthenticationInfo) ctx.getAutentication()).getName();
			bean = ImportadorDadosBean.buildOf(fileName, isLogFinal, isAtualizar, isRegras, regraEndereco, fileItem, codUsuario, nomeUsu);

			// A process is registered only when a file name was sent; otherwise the bean just
			// reports its fields.
			if (fileName != null && !fileName.isEmpty())
				BackgroundProcess.getInstance().addProcess(new ImportadorDadosProcess(bean), bean, bean.getType(), bean.getIdProc(), "ImportadorDadosLegacy");
		} else {
			// Attaches to the running import so that the client can show its options and progress
			// again.
			bean = ImportadorDadosProcess.getBean();
			bean.setInProgress(true);
		}

		// The attributes turn the bean's flags into the labels the client displays for the chosen
		// options.
		ctx.getBodyElement().setAttribute("idProc", bean.getIdProc());
		ctx.getBodyElement().setAttribute("inProgress", bean.getInProgress().toString());
		ctx.getBodyElement().setAttribute("fileNameInProgress", bean.getFileName());
		ctx.getBodyElement().setAttribute("nameAtualizar", bean.getIsAtualizar() ? "Atualizar registros existentes" : "Não atualizar registros existentes");
		ctx.getBodyElement().setAttribute("nameRegras", bean.getIsRegras() ? "Validar regras de negócio" : "Não validar regras de negócio");
		ctx.getBodyElement().setAttribute("nameLog", bean.getIsLogFinal() ? "Prosseguir com a importação até o fim" : "Interromper caso aconteça algum erro");
		ctx.getBodyElement().setAttribute("nameRegraEndereco", bean.getRegraEndereco() != null ? bean.getRegraEndereco() : "");
	}

	/**
	 * Metodo responsivel por enriquecer o map de validacao de arquivos
	 * previamente
	 *
	 * @param fileName   Nome do arquivo
	 * @param inputStream Arquivo WS
	 * @param nomeTabela Nome da tabela do arquivo
	 * @param mapColunasFaltantes Map com as colunas faltantes
	 * @param mapMsgIdExterno Map com as mensagens
	 * @param mapFileNames Guarda a referencia do nome dos arquivos
	 * @throws Exception
	 */
	private void enriqueceMapsValidacao(String fileName, InputStream inputStream, String nomeTabela, HashMap<String, StringBuilder> mapColunasFaltantes, HashMap<String, Boolean> mapMsgIdExterno, HashMap<String, String> mapFileNames) throws Exception {
		// msgIdExterno must be cleared before comparaArquivoComDD, which may set it, and it is
		// read right after, so its value belongs to this file only.
		msgIdExterno = false;
		StringBuilder colunasFaltantes = comparaArquivoComDD(inputStream, nomeTabela);

		mapColunasFaltantes.put(nomeTabela, colunasFaltantes);
		mapMsgIdExterno.put(nomeTabela, msgIdExterno);
		mapFileNames.put(nomeTabela, fileName);

	}

	/**
	 * Metodo que verifica se existe algum processo de importacao em execucao
	 */
	private String verificaProgresso() {

		// Returns the ID of the first running background process whose screen key is the
		// importer's, or null when none is running.
		for (BackgroundProcess.ProcessStatus runningProcess : BackgroundProcess.getInstance().getRunningInfo().values()) {
			if ("ImportadorDadosLegacy".equals(runningProcess.pkTela))
				return runningProcess.id;
		}

		return null;
	}

    /**
     * Metodo que interrompe o processo de importacao em execucao
     */
    private void pararProgresso() {
        // Only raises the flag; the row loop of importaCSV checks it before the next record and
        // cancels from there, so the current row finishes first.
        String runningId = verificaProgresso();
        if (runningId != null) {
            isPararProcesso = true;
        }
    }

	/**
	 * Metodo responsável por importar arquivo CSV
	 *
	 * @param fileName     Nome do arquivo
	 * @param isLogFinal   Exibe o resultado da importacao apenas ao final de todo
	 *                     processamento
	 * @param isAtualizar  Atualiza os registros na base, quando o mesmo é
	 *                     encontrado na importacao atual
	 * @param isRegras     Valida as regras de negocio
	 * @param regraEndereco Valida/Informa o tipo de regra ao qual o meldaria deve
	 *                      seguir
	 * @param fileItem     Arquivo a ser importado
	 * @param codUsu       Usuario logado
	 * @throws Exception
	 */
	public void importarArquivo(String fileName, Boolean isLogFinal, Boolean isAtualizar, Boolean isRegras, String regraEndereco, FileItem fileItem, final BigDecimal codUsu)
			throws Exception {

		// Resets the counters and flags but not codlil, so the log header opened earlier by
		// validaNomeArquivo receives this run's details and totals.
		inicializarVariaveisGlobais();
		long tempoInicial = System.currentTimeMillis();
		fileName = removeAccents(fileName);
		if (fileName.endsWith(".csv")) {
			// For a single CSV, users other than zero need a grant for the table; a ZIP checks
			// every file inside importaZIP instead.
			if (codUsu.intValue() != 0 && !pesquisarPermissaoAcesso(fileName, codUsu)) {
				isErro = true;
				// The message goes straight to the current background process, so this method
				// expects to run inside one.
				BackgroundProcess.getInstance().getCurrent().info.setMsgResult("Importação interrompida: Divergência entre acesso x usuário.");
				gravaDetalheLog(codlil, fileName, null, null, "ERRO", msgNaoInserida + "Usuário não possui permissão para importar esta tabela.");
			} else {
				// isZIP is false here, so importaCSV writes the final result message and the
				// empty-file check itself.
				importaCSV(fileName, fileItem.getInputStream(), codUsu, isLogFinal, false, isAtualizar, isRegras, regraEndereco);
			}
		} else {
			importaZIP(fileName, fileItem.getInputStream(), codUsu, isLogFinal, isAtualizar, isRegras, regraEndereco);
		}
		long tempoFinal = System.currentTimeMillis();
		// Elapsed time is rounded down to whole seconds: 2500 ms is logged as "2s".
		atualizaLog(codlil, ((tempoFinal - tempoInicial) / 1000) + "s", qtdRegistros, numLinhasAtualizadas, numLinhasErro, isAtualizar, isLogFinal, isRegras, regraEndereco);
		String titulo = "";
		String descricao = "";
		// Success requires no rejected rows, no empty file and no file-level error; any one of
		// them selects the "com falhas" notice.
		if (numLinhasErro == 0 && !isErroCsvVazio && !isErro) {
			titulo = "Importação finalizada com sucesso";
			descricao = "A importação do arquivo \"" + fileName + "\" foi finalizada com sucesso, pelo Importador de Dados. "
					+ "Consulte o histórico de importações para visualizar os detalhes. " + buildLinkAviso("br.com.meldaria.importadorDados", "Acesse o sistema.");
		} else {
			titulo = "Importação finalizada com falhas";
			descricao = "A importação do arquivo \"" + fileName + "\" foi finalizada com falhas, pelo Importador de Dados. "
					+ "Consulte o histórico de importações para visualizar os detalhes. " + buildLinkAviso("br.com.meldaria.importadorDados", "Acesse o sistema.");
		}
		// The result is also sent to the user as a system notice holding a link back to the
		// importer screen.
		enviarAviso(codUsu, titulo, descricao);
	}

	/**
	 * Metodo responsável por validar se o usuario logado possui permissao para
	 * Importar a tabela determinada
	 *
	 * @param fileName Nome do arquivo
	 * @param codUsu   Usuario logado
	 * @return true se possui acesso, false se nao possui
	 */
	@SuppressWarnings("unchecked")
	private boolean pesquisarPermissaoAcesso(String fileName, BigDecimal codUsu) throws Exception {

		// Decides whether a user may import a table: a direct grant for the user wins; otherwise
		// any of the user's groups must hold the grant.
		boolean retorno = false;
		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			ImportadorDadosHelper importadorDadosHelper = new ImportadorDadosHelper();
			Tabela tabela = importadorDadosHelper.buscarTabelaJSON(fileName);

			// Grants are stored by description: standard tables use their JSON description, others
			// the file name without ".csv" in upper case.
			String descricao = "";
			if (tabela != null) {
				descricao = tabela.getDescricao();
			} else {
				descricao = fileName.replace(".csv", "").toUpperCase();
			}

			FinderWrapper finderAcesso = new FinderWrapper(IMP_LEGACY_ACESSOS_TABELAS, "DESCRICAO=?", new Object[] { descricao });
			Collection<DynamicVO> tabelaAcessoVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

			BigDecimal codIta = null;
			// When several grant-table rows share the description, the CODITA of the last one read
			// is used.
			if ((tabelaAcessoVO != null) && (!tabelaAcessoVO.isEmpty())) {
				for (DynamicVO dynamicVO : tabelaAcessoVO) {
					codIta = dynamicVO.asBigDecimal("CODITA");
				}
			}

			// A table with no grant entry at all can never be imported by users other than zero.
			if (codIta != null) {
				// Verifica se o usuario logado possui permissao especifica
				finderAcesso = new FinderWrapper(IMP_LEGACY_ACESSOS, "CODITA=? AND CODUSU=?", new Object[] { codIta, codUsu });
				Collection<DynamicVO> acessosUsuarioVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

				if (acessosUsuarioVO != null && !acessosUsuarioVO.isEmpty()) {
					retorno = true;
				} else {
					// Verifica o acesso pelos grupos do usuario
					finderAcesso = new FinderWrapper("Usuario", CODUSU + "=?", new Object[] { codUsu });
					// The user's main group comes first, then every extra group from
					// GruposPorUsuario, separated by commas, for example "5,7,9".
					Collection<DynamicVO> usuariosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

					StringBuilder codGrupo = new StringBuilder();
					for (DynamicVO usuarioVO : usuariosVO) {
						codGrupo.append(String.valueOf(usuarioVO.asBigDecimal(CODGRUPO)));
					}

					finderAcesso = new FinderWrapper("GruposPorUsuario", CODUSU + "=?", new Object[] { codUsu });
					Collection<DynamicVO> gruposVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);
					if (gruposVO != null && !gruposVO.isEmpty()) {
						for (DynamicVO grupoVO : gruposVO) {
							codGrupo.append("," + grupoVO.asBigDecimal(CODGRUPO));
						}
					}

					// The group list is written straight into an IN clause together with CODITA.
					finderAcesso = new FinderWrapper(IMP_LEGACY_ACESSOS, "CODITA=" + codIta.intValue() + " AND CODGRUPO IN (" + codGrupo.toString() + ")");
					Collection<DynamicVO> acessosGrupoVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

					if ((acessosGrupoVO != null) && (!acessosGrupoVO.isEmpty())) {
						retorno = true;
					} else {
						retorno = false;
					}
				}
			} else {
				retorno = false;
			}
		} catch (Exception e) {
			// throwMe rethrows the failure as a model exception; the finally block still closes
			// the session.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return retorno;
	}

	/**
	 * Metodo responsável por montar a primeira linha base ao gerar o CSV; esta
	 * primeira linha e como um cabecalho
	 *
	 * @param tabela Objeto JSON
	 * @param isObrigatorios Verifica se sao obrigatorios os campos obter no body
	 */
	@SuppressWarnings("resource")
	private byte[] geraCSV(Tabela tabela, boolean isObrigatorios, String padrao) throws Exception {

		// Builds the header line of a standard template in this order: AD_IDEXTERNO, dictionary
		// columns that match the JSON definition, JSON columns missing from the dictionary, and
		// for full templates every remaining dictionary column.
		String nomeCampo = null;
		String nomeTabela = null;

		StringBuilder linha1 = new StringBuilder();
		// AD_IDEXTERNO goes first only when the JSON definition lists it.
		Coluna adIdexterno = existeCampoJSON(tabela, "AD_IDEXTERNO");
		if (adIdexterno != null) {
			linha1.append(adIdexterno.getNome() + ";");
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		// The JDBC session stays open for both queries below and is closed after the last one has
		// been read.
		jdbcWrapper.openSession();
		ResultSet result = buscarCamposTabela(tabela, true, jdbcWrapper, padrao);

		if (result != null) {
			while (result.next()) {
				nomeCampo = result.getString(COLUNA);
				nomeTabela = result.getString(TABLE_NAME);

				for (Coluna coluna : tabela.getColuna()) {
					// The match uses endsWith so that a JSON column "ID_EXTERNO_CODCID" matches
					// the dictionary column "CODCID".
					if (coluna.getNome().endsWith(nomeCampo)) {
						// In a full template the plain column is written before its external-ID
						// form: "CODCID;ID_EXTERNO_CODCID;"; for CPL_ID_EXTERNO_ entries the plain
						// part gets the CPL_ prefix.
						if (!isObrigatorios && coluna.getNome().startsWith(ID_EXTERNO_)) {
							linha1.append(nomeCampo + ";");
						} else if (!isObrigatorios && (coluna.getNome().startsWith(CPL_ID_EXTERNO_))) {
							linha1.append("CPL_" + nomeCampo + ";");
						}
						// A name already in the line, at its start or between semicolons, is not
						// repeated; TGFTAB's AD_IDEXTERNO is never added here.
						if ((nomeCampo.equalsIgnoreCase("AD_IDEXTERNO") && nomeTabela.equalsIgnoreCase(TGFTAB)) || (linha1.toString().contains(";" + coluna.getNome() + ";") || (linha1.toString().startsWith(coluna.getNome() + ";")))) {
							// Both branches stop at the first matching JSON column, so each
							// dictionary row adds at most one JSON name.
							break;
						} else {
							linha1.append(coluna.getNome() + ";");
							break;
						}
					}
				}
			}
		}

		// JSON columns that no dictionary row matched are still written, in JSON order, so the
		// template always holds every column the definition lists.
		for (Coluna coluna : tabela.getColuna()) {
			if ((!linha1.toString().contains(";" + coluna.getNome() + ";")) && (!linha1.toString().startsWith(coluna.getNome() + ";"))) {
				linha1.append(coluna.getNome() + ";");
			}
		}

		// Full templates add the remaining dictionary columns, prefixed CPL_, NTA_ or TAB_ by
		// their source table, except AD_IDEXTERNO, which keeps its name.
		if (!isObrigatorios) {
			result = buscarCamposTabela(tabela, isObrigatorios, jdbcWrapper, padrao);

			if (result != null) {
				while (result.next()) {
					nomeCampo = result.getString(COLUNA);
					nomeTabela = result.getString(TABLE_NAME);

					if (!nomeCampo.equalsIgnoreCase("AD_IDEXTERNO")) {
						if (nomeTabela.equalsIgnoreCase(TGFCPL))
							nomeCampo = "CPL_" + nomeCampo;
						else if (nomeTabela.equalsIgnoreCase(TGFNTA))
							nomeCampo = "NTA_" + nomeCampo;
						else if (nomeTabela.equalsIgnoreCase(TGFTAB))
							nomeCampo = "TAB_" + nomeCampo;
					}

					if ((!linha1.toString().contains(";" + nomeCampo + ";")) && (!linha1.toString().startsWith(nomeCampo + ";"))) {
						linha1.append(nomeCampo + ";");
					}
				}
			}
		}
		JdbcWrapper.closeSession(jdbcWrapper);
		// Drops the trailing ";". The file has only this header line and no data rows.
		linha1 = linha1.replace(linha1.length() - 1, linha1.length(), "");

		// getBytes() uses the platform's default charset, while the readme is encoded as UTF-8.
		return linha1.toString().getBytes();
	}

	/**
	 * Metodo responsavel por comparar o arquivo recebido com o dicionario de dados
	 *
	 * @param inputStream   Arquivo
	 * @param nomeTabela Nome da tabela do arquivo
	 * @return colunas faltantes
	 * @throws Exception
	 */
	private StringBuilder comparaArquivoComDD(InputStream inputStream, String nomeTabela) throws Exception {
		// Returns the header columns missing from the dictionary as "A, B" text, possibly ending
		// in "AD_IDEXTERNO" when the table lacks that column.
		StringBuilder colunasFaltantes = new StringBuilder();
		String line = "";
		// The regex "(;)" splits exactly like ";"; the limit -1 keeps trailing empty cells, so a
		// header ending in ";" also checks an empty column name.
		String cvsSplitBy = "(;)";
		BufferedReader br1 = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));

		// lê a primeira linha do arquivo (cabecalho)
		if ((line = br1.readLine()) != null) {
			// Only the first line is read; data rows are not checked.
			String[] columns = line.split(cvsSplitBy, -1);

			for (String column : columns) {
				String nomeColuna = column.trim().toUpperCase();
				// CPL_, NTA_ and TAB_ are cut before the lookup; existeCampoDD then also searches
				// the matching secondary table for TGFPAR and TGFNTA.
				if (nomeColuna.startsWith("CPL_") || nomeColuna.startsWith("NTA_") || (nomeColuna.startsWith("TAB_")))
					nomeColuna = nomeColuna.substring(4);
				// 'ID_EXTERNO_' não valida
				if (!nomeColuna.startsWith(ID_EXTERNO_)) {
					// Columns that start with ID_EXTERNO_ after the prefix cut, including
					// CPL_ID_EXTERNO_ ones, are references and are not looked up.
					if (!existeCampoDD(nomeColuna, nomeTabela)) {
						colunasFaltantes.append(nomeColuna + ", ");
					}
				}
			}
		}
		// Fixes the trailing ", ". With AD_IDEXTERNO already listed it is cut here; otherwise
		// addIdExternoValidacao appends "AD_IDEXTERNO" or cuts it: "FOO, " becomes "FOO,
		// AD_IDEXTERNO" or "FOO".
		if (!colunasFaltantes.toString().isEmpty()) {
			if (colunasFaltantes.toString().contains("AD_IDEXTERNO")) {
				colunasFaltantes = colunasFaltantes.replace(colunasFaltantes.length() - 2, colunasFaltantes.length(), "");
			} else {
				addIdExternoValidacao(colunasFaltantes, nomeTabela, false);
			}
		} else {
			// With nothing missing, the table's own AD_IDEXTERNO is still checked and only flagged
			// through msgIdExterno.
			addIdExternoValidacao(colunasFaltantes, nomeTabela, true);
		}

		return colunasFaltantes;
	}

	/**
	 * Metodo resposavel por validar AD_IDEXTERNO
	 *
	 * @param colunasFaltantes      - colunas faltantes
	 * @param nomeTabela      - nome da tabela do arquivo
	 * @param isColunasFaltantesVazio    - validar se o StringBuilder colunas faltantes esta vazio
	 * @throws Exception
	 */
	private void addIdExternoValidacao(StringBuilder colunasFaltantes, String nomeTabela, boolean isColunasFaltantesVazio) throws Exception {
		// The seven listed tables are exempt from the AD_IDEXTERNO requirement; for them a
		// non-empty list keeps its trailing ", ".
		if (!nomeTabela.equalsIgnoreCase("TGFVOL") && !nomeTabela.equalsIgnoreCase("TSIBCO") && !nomeTabela.equalsIgnoreCase("TSIAGE") && !nomeTabela.equalsIgnoreCase("TGFTIT") && !nomeTabela.equalsIgnoreCase("TGFEMP") && !nomeTabela.equalsIgnoreCase("TSICTA") && !nomeTabela.equalsIgnoreCase("TGFEXC")) {
			boolean existe = existeCampoDD("AD_IDEXTERNO", nomeTabela);

			if (!existe) {
				// With columns already missing, the absent AD_IDEXTERNO joins the list; with none
				// missing it only raises msgIdExterno.
				if (!isColunasFaltantesVazio) {
					colunasFaltantes.append("AD_IDEXTERNO");
				} else {
					msgIdExterno = true;
				}
			} else if (!isColunasFaltantesVazio) {
				// replace edits the caller's builder in place, so the trailing ", " disappears
				// from the list the caller returns.
				colunasFaltantes = colunasFaltantes.replace(colunasFaltantes.length() - 2, colunasFaltantes.length(), "");
			}
		}
	}

	/**
	 * Método responsavel por validar a coluna da tabela existe
	 *
	 * @param nomeColuna nome da coluna
	 * @param nomeTabela da tabela do arquivo
	 * @return true se existir ou false se nao existir
	 * @throws Exception
	 */
	private boolean existeCampoDD(String nomeColuna, String nomeTabela) throws Exception {

		// Checks TDDCAM for the field in the table, also searching TGFCPL for TGFPAR and TGFTAB
		// for TGFNTA, so prefixed template columns validate against the main table name.
		Boolean retorno = false;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		jdbcWrapper.openSession();
		String nomeTabs = ":NOMETAB";
		// The extra table name is written as a literal next to the :NOMETAB parameter inside the
		// IN list.
		if("TGFPAR".equalsIgnoreCase(nomeTabela)){
			nomeTabs = nomeTabs + ", 'TGFCPL'";
		} else if (TGFNTA.equalsIgnoreCase(nomeTabela)){
			nomeTabs = nomeTabs + ", 'TGFTAB'";
		}
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.appendSql("SELECT 1 ");
		sql.appendSql("FROM TDDCAM ");
		sql.appendSql("WHERE NOMECAMPO IN(:NOMECAMPO) ");
		sql.appendSql("AND NOMETAB IN(" + nomeTabs+ ") ");
		sql.appendSql("ORDER BY ORDEM");
		sql.setNamedParameter("NOMECAMPO", nomeColuna);
		sql.setNamedParameter("NOMETAB", nomeTabela);
		ResultSet result = sql.executeQuery();

		try {
			// Any row counts as found; the ordering does not change the answer.
			if (result.next()) {
				retorno = true;
			}
		} finally {
			result.close();
		}
		NativeSql.releaseResources(sql);
		JdbcWrapper.closeSession(jdbcWrapper);

		return retorno;
	}

	/**
	 * Metodo responsavel por validar se exite a tabela no banco de dados
	 *
	 * @param nomeTabela nome a ser validado
	 * @return true se existir || false se nao existir
	 */
	private boolean validaTabelaBancoDados(String nomeTabela) throws Exception {

		// True when TDDTAB has an exact row for the name; a ZIP file whose table is missing is
		// rejected before its columns are compared.
		Boolean retorno = false;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		jdbcWrapper.openSession();
		NativeSql sql = new NativeSql(jdbcWrapper);

		sql.appendSql("SELECT 1 ");
		sql.appendSql("FROM TDDTAB ");
		sql.appendSql("WHERE NOMETAB = :NOMETAB");
		sql.setNamedParameter("NOMETAB", nomeTabela);

		ResultSet result = sql.executeQuery();

		try {
			if (result.next()) {
				retorno = true;
			}
		} finally {
			result.close();
		}
		NativeSql.releaseResources(sql);
		JdbcWrapper.closeSession(jdbcWrapper);

		return retorno;

	}

	/**
	 * Metodo responsavel por localizar o nome da tabela do arquivo
	 *
	 * @param fileName - nome do arquivo
	 * @return nome da tabela
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private String getNomeTabelaNaValidacao(String fileName) throws Exception {
		// Turns a file name into a table name: a JSON match gives its table name; otherwise the
		// part after the first "-", or the whole name, without ".csv", in upper case.
		ImportadorDadosHelper importadorDadosHelper = new ImportadorDadosHelper();
		Tabela tabela = importadorDadosHelper.buscarTabelaJSON(fileName);

		// Numbered files such as "03 - tsicid.csv" are looked up as "tsicid.csv"; with no JSON
		// entry the result is "TSICID".
		if (tabela == null && fileName.contains("-")) {
			tabela = importadorDadosHelper.buscarTabelaJSON(fileName.split("-", 2)[1].trim());
		}
		return tabela != null ? tabela.getNome() : (fileName.contains("-") ? fileName.split("-", 2)[1].trim().replace(".csv", "").toUpperCase() : fileName.replace(".csv", "").toUpperCase());
	}

	/**
	 * Metodo responsavel por criar o stringbuilder de campos obrigatorios;
	 * @param colunasObrigatorias - Coluna obrigatoria do descritor
	 * @return StringBuilder result
	 */
	private StringBuilder getCamposObrigatorios(List<Coluna> colunasObrigatorias) {
		// Builds a quoted list for a SQL IN clause from JSON columns, cutting CPL_, NTA_, TAB_ or
		// ID_EXTERNO_ (11 characters): ["CPL_EMAIL","ID_EXTERNO_CODCID"] gives "'EMAIL','CODCID'".
		StringBuilder result = new StringBuilder();
		if(colunasObrigatorias != null && !colunasObrigatorias.isEmpty()) {

			for (Coluna coluna : colunasObrigatorias) {
				String nomeColuna = coluna.getNome().trim();

				if (nomeColuna.startsWith("CPL_"))
					nomeColuna = nomeColuna.substring(4);
				else if (nomeColuna.startsWith("NTA_"))
					nomeColuna = nomeColuna.substring(4);
				else if (nomeColuna.startsWith("TAB_"))
					nomeColuna = nomeColuna.substring(4);
				else if (nomeColuna.startsWith(ID_EXTERNO_))
					nomeColuna = nomeColuna.substring(11);
				result.append("'" + nomeColuna + "'" + ",");
			}
			// Removes the final comma; a null or empty list returns an empty builder.
			result = result.replace(result.length() - 1, result.length(), "");
		}
		return result;
	}

	/**
	 * Maps dictionary type codes to the three categories used by importaCSV; any other code gives
	 * "", and importaCSV then sets no property for that column.
	 */
	private String converteTipo(String tipo) {
		String result = "";
		if ("F".equalsIgnoreCase(tipo) || "I".equalsIgnoreCase(tipo))
			result = NUMERO;
		else if ("D".equalsIgnoreCase(tipo) || "H".equalsIgnoreCase(tipo)
				|| "T".equalsIgnoreCase(tipo))
			result = "DATA";
		else if ("S".equalsIgnoreCase(tipo))
			result = TEXTO;
		return result;
	}

	/**
	 * Returns the category of a field in a given table, taken from the first TDDCAM row by ORDEM,
	 * or null when the field is not in the dictionary.
	 */
	private String getTipoCampo(String nomeCampo, String tabela)
			throws Exception {
		String retorno = null;
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT TIPCAMPO AS TIPCAMPO ");
		sql.appendSql("FROM TDDCAM ");
		sql.appendSql("WHERE NOMECAMPO IN(:NOMECAMPO) ");
		sql.appendSql("AND NOMETAB IN(:NOMETAB) ");
		sql.appendSql("ORDER BY ORDEM");
		sql.setNamedParameter("NOMECAMPO", nomeCampo);
		sql.setNamedParameter("NOMETAB", tabela);
		

		ResultSet result = sql.executeQuery();
		try {
			if (result.next()) {
				String tipoCampo = result.getString("TIPCAMPO");
				retorno = converteTipo(tipoCampo);
			}

		} finally {
			result.close();
		}

		NativeSql.releaseResources(sql);
		JdbcWrapper.closeSession(jdbc);
		return retorno;
	}

	/**
	 * Imports one CSV: reads the header and types every column, then for each record builds the
	 * VOs, enriches them, looks for an existing record and inserts, updates or skips it, logging
	 * each rejected row.
	 */
	private void importaCSV(final String nomeArquivo,InputStream conteudoArquivo, BigDecimal codUsu, final boolean isLogFinal, boolean isZIP, boolean isAtualizar, boolean isRegras, String regraEndereco) throws Exception
	{
		ImportadorDadosHelper importadorDadosHelper = new ImportadorDadosHelper();
		Tabela tabelaDeImportacao;
		// JSON definition of the file; null for tables outside the standard list, which then get a
		// bare Tabela named after the file.
		tabelaDeImportacao = importadorDadosHelper.buscarTabelaJSON(nomeArquivo);
		BufferedReader br1 = null;
		setProgressMsg("Importando o template " + nomeArquivo);
		JapeSession.SessionHandle hnd = null;
		String line = "";
		String cvsSplitBy = "(;)";
		// Both maps are keyed by column position. columnNames keeps the upper-case header as
		// written, prefix included; columnTypes has no entry for columns of unknown type, which
		// are then ignored.
		Map<Integer, String> columnNames = new HashMap<Integer, String>();
		Map<Integer, String> columnTypes = new HashMap<Integer, String>();
		// HEADER is later given to commons-csv so that every record can be read by column name.
		String[] HEADER = {};
		int rownumber = 0;
		try
		{
			br1 = new BufferedReader(new InputStreamReader(conteudoArquivo,"UTF8"));
			hnd = JapeSession.open();
			// Timeouts are disabled because a large file keeps the sessions busy for a long time.
			hnd.setCanTimeout(false);
			if(tabelaDeImportacao == null )
			{
				tabelaDeImportacao = new Tabela();
				tabelaDeImportacao.setNome(nomeArquivo.replace(".csv", "").toUpperCase());
			}
			// The entity name comes from TDDINS (the instance with the lowest number); null means
			// no entity, which the row loop reports on the first record.
			tabelaDeImportacao.setDynamicName(getInstancia(tabelaDeImportacao.getNome()));
			
			
			
			// The header is read through the same reader, so the CSV parser below starts at the
			// first data row.
			if ((line = br1.readLine()) != null) {

				// split the header row on the delimiter
				 String[] columns = line.split(cvsSplitBy, -1);

				 HEADER = new String[columns.length];

				Integer columnPos = 0;
				for (String column : columns) {
					String nomeColuna = column.trim().toUpperCase();
					columnNames.put(columnPos, nomeColuna);
					HEADER[columnPos] = nomeColuna;
					// External IDs, UF and AD_IDEXTERNO are always read as text, whatever the
					// dictionary says, so codes keep leading zeros and UF may hold a state
					// abbreviation.
					if(nomeColuna.startsWith(ID_EXTERNO_)|| nomeColuna.startsWith(CPL_ID_EXTERNO_)||"UF".equalsIgnoreCase(nomeColuna) || "AD_IDEXTERNO".equalsIgnoreCase(nomeColuna)) {
						columnTypes.put(columnPos, TEXTO);
					}
					else {
						String tabela = tabelaDeImportacao.getNome();
						// Prefixed columns take their type from the secondary table:
						// "CPL_CEPENTREGA" is typed as CEPENTREGA of TGFCPL, while columnNames
						// still keeps the prefix.
						if(nomeColuna.startsWith("CPL_")) {
							nomeColuna = nomeColuna.substring(4);
							tabela = TGFCPL;
						}else if (nomeColuna.startsWith("NTA_")) {
							nomeColuna = nomeColuna.substring(4);
							tabela = TGFNTA;
						}else if (nomeColuna.startsWith("TAB_")) {
							nomeColuna = nomeColuna.substring(4);
							tabela = TGFTAB;
						}
						String tipoCampo = getTipoCampo(nomeColuna, tabela);
	
						if (tipoCampo != null) {
							columnTypes.put(columnPos, tipoCampo);
						}
					}
					columnPos++;
				}
			}
			JapeWrapper dao = JapeFactory.dao(tabelaDeImportacao.getDynamicName());
			// Default CSV rules with ";" as delimiter, so quoted cells may contain semicolons;
			// record numbers start at 1 for the first data row.
			Iterable<CSVRecord> records = CSVFormat.DEFAULT.withDelimiter(';').withHeader(HEADER).parse(br1);

			
			for (CSVRecord linha : records) 
			{
			
			// Before each record the background registry is consulted and the stop flag raised by
			// pararProgresso is turned into CancelProcessException, handled at the end of the
			// method.
			BackgroundProcess.getInstance().isCanceledProcess();
			if(isPararProcesso) throw (CancelProcessException)SKError.registry(TSLevel.ERROR, "CORE_E05018", new CancelProcessException("Importação interrompida: Foi encontrado um erro!"));
			// From the second record on, the Jape session is closed and reopened, so each record
			// works in a fresh session.
			if (rownumber+1 >= 2)
			{
				JapeSession.close(hnd);
				hnd = JapeSession.open();
				hnd.setCanTimeout(false);
			}
			// rownumber still holds the previous record's number here, so progress is reported
			// after every 1000 records.
			if (rownumber % 1000 == 0 && rownumber > 0)
			{
			setProgressMsg(rownumber + " registros processados");
			}
			rownumber = (int) linha.getRecordNumber();
			
			// Without an entity name nothing can be stored; the method returns after logging, and
			// the finally block still counts and reports.
			if(tabelaDeImportacao.getDynamicName() == null) 
			{
				gravaDetalheLog(codlil, nomeArquivo, rownumber+1, null, "ERRO", "instância do arquivo " + nomeArquivo + " não existe no sistema");
				isErro = true;
				return ;
			}
				
			// Fresh VOs are made for every record; transient properties are allowed so that
			// prefixed and ID_EXTERNO_ columns can be held before enrichment uses them.
			DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance(tabelaDeImportacao.getDynamicName());
			vo.setAceptTransientProperties(true);
			
			// voCPL and voTAB receive the complement and price-table parts for Parceiros and
			// Tabela de preços; for other tables they stay unused.
			DynamicVO voCPL = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("ComplementoParc");
			voCPL.setAceptTransientProperties(true);
			
			DynamicVO voTAB = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance(TABELAPRECO);
			voTAB.setAceptTransientProperties(true);
			verServico = false;
			if(PRODUTOS.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
				verServico = true;
			}
			// isConsistent is false when the record's field count differs from the header; such
			// rows are rejected in the else branch below.
			if(linha.isConsistent()) {
				// For Produtos the USOPROD column may switch the table's dynamic name between
				// "Servico" and "Produto".
				verificaServicoProduto(vo, dao, linha, tabelaDeImportacao);
				String nomeCampoData =null;
				String valorCampoData =null;
				try{
					for (Map.Entry<Integer, String> columnName : columnNames.entrySet()) {
						String column = linha.get(columnName.getValue());
						column = column.trim();
						
						String columnType = StringUtils.getNullAsEmpty(columnTypes.get(columnName.getKey()));
		
						// Numbers accept a decimal comma: "12,5" is stored as 12.5; a cell that
						// cannot be parsed, including an empty one, becomes null.
						if (NUMERO.equalsIgnoreCase(columnType)){
							
							vo.setProperty(columnNames.get(columnName.getKey()), getValidNumber(StringUtils.getNullAsEmpty(column).trim()));
		
						} else if (TEXTO.equalsIgnoreCase(columnType)){
		
							vo.setProperty(columnNames.get(columnName.getKey()), StringUtils.getNullAsEmpty(column).trim());
		
						} else if ("DATA".equalsIgnoreCase(columnType)){
		
							// Empty date cells are skipped so that entity defaults apply. The
							// dictionary user type is checked against the shape of the value
							// before it is converted.
							nomeCampoData = columnNames.get(columnName.getKey());
							valorCampoData = StringUtils.getNullAsEmpty(column).trim();
							if(!valorCampoData.isEmpty()) {
									
								FieldMetadata metadata = DataDictionaryUtils.getFieldMetadata(dao.getEntityName(), nomeCampoData);
								// A value such as "08:30" is stored as the number 830 through
								// getValidTime; anything else must be a dd/MM/yyyy date with an
								// optional time.
								boolean isOnlyTime = isOnlyTime(valorCampoData);
								if (metadata != null) {
									validateContent(nomeCampoData, metadata.getUserType(), isOnlyTime);
								}
								if (isOnlyTime) {

									vo.setProperty(nomeCampoData, getValidTime(valorCampoData));

								}
								else {
									vo.setProperty(nomeCampoData, getValidTimestamp(valorCampoData));		
								}							
							}
							
						}
					}
				}catch (ParseException e) {
					// A ParseException while reading the cells rejects only this record with the
					// expected-format message, counts it and moves on; with no matching JSON
					// column and an empty value it falls through instead.
					e.printStackTrace();
					Coluna coluna = existeCampoJSON(tabelaDeImportacao, nomeCampoData);
					if(coluna !=null || (valorCampoData != null && !valorCampoData.isEmpty())) {
						
						String nomeColuna = coluna !=null? coluna.getNome() :nomeCampoData;
						gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, vo.containsProperty("AD_IDEXTERNO")? vo.asString("AD_IDEXTERNO") : null, "ERRO", msgNaoInserida + "Campo " + nomeColuna + " preenchido incorretamente. (Formato esperado: 31/12/2021 23:59:59)");
						numLinhasErro++;
						if (!isLogFinal) {
							pararProgresso();
						}
						continue;
					}
				}
				
				// Enrichment failures reject the record; a message that mentions AD_IDEXTERNO is
				// replaced with a general one about that parameter.
				try{
					enriquecerParticularidadeVO(tabelaDeImportacao, dao, vo, voCPL, voTAB, columnNames, columnTypes, nomeArquivo,
							rownumber,hnd,regraEndereco);
				} catch (Exception e) {
					// When the exception has no message, the messages of its cause and of the
					// cause's cause are tried in turn.
					String mensagem = e.getMessage();
					if(mensagem != null && mensagem.contains("AD_IDEXTERNO") ) {
						mensagem = "Parametro \"AD_IDEXTERNO\" invalido na tabela importada ou na tabela ligação";
					}else if(mensagem == null && e.getCause() != null){
						mensagem = e.getCause().getMessage();
						 if(mensagem == null && e.getCause().getCause() != null)
							 mensagem = e.getCause().getCause().getMessage();
					}
					gravaDetalheLog(codlil, nomeArquivo, rownumber+1, vo.containsProperty("AD_IDEXTERNO")? vo.asString("AD_IDEXTERNO") : null, "ERRO", msgNaoInserida + mensagem);
					numLinhasErro++;
					if(!isLogFinal) {
						pararProgresso();
					}
					e.printStackTrace();
					continue;
				}
				
					DynamicVO entitySearch = null;
					
				try{
					// The lookup key depends on the table description; the finally block closes
					// the record's session even after a success, and the next record opens a new
					// one.
					entitySearch = buscaRegistroExistente(tabelaDeImportacao.getDescricao(), dao, vo,columnNames);
					
				} catch (Exception e) {
					String mensagem = e.getMessage();
					if(mensagem == null && e.getCause() != null){
						mensagem = e.getCause().getMessage();
						 if(mensagem == null && e.getCause().getCause() != null)
							 mensagem = e.getCause().getCause().getMessage();
					}
					gravaDetalheLog(codlil, nomeArquivo, rownumber+1, vo.containsProperty("AD_IDEXTERNO")? vo.asString("AD_IDEXTERNO") : null, "ERRO", msgNaoInserida + mensagem);
					numLinhasErro++;
					if (!isLogFinal) {
						pararProgresso();
					}
					e.printStackTrace();
					continue;
				}finally {
					JapeSession.close(hnd);
				}
	
							
				// Final copies are required because the insert and update helpers may use these
				// values inside anonymous transaction blocks.
				final Tabela tabelaPersistencia = tabelaDeImportacao;
				final DynamicVO entity = entitySearch;
				final int rowNumberCache = rownumber;
				StringBuilder mensagemErroPersistencia = new StringBuilder();
	
				// A new record is inserted with entity listeners when business rules are on, and
				// as a native INSERT otherwise; both helpers count their own failures.
				if (entity == null) {
					
					if(isRegras) {
						inserirRegistroComListener(tabelaPersistencia, vo, voCPL, voTAB, mensagemErroPersistencia,dao, codUsu);
					}else {
						inserirRegistroSemListener(vo, tabelaPersistencia, mensagemErroPersistencia,dao);
					}

					
					// Helpers report failures only through this builder, so a non-empty builder
					// means the record was rejected.
					if (!mensagemErroPersistencia.toString().isEmpty()) {
						
						gravaDetalheLog(codlil, nomeArquivo, rowNumberCache + 1, vo.containsProperty("AD_IDEXTERNO")? vo.asString("AD_IDEXTERNO") : null, "ERRO", mensagemErroPersistencia.toString());
						if (!isLogFinal) {
							pararProgresso();
						}
					}
	
				} else {
					// An existing record is updated only when the user chose to update; otherwise
					// it gets an INFO line and counts as neither an error nor an update.
					if(isAtualizar) {
						if(isRegras) {
							atualizarRegistroComListener(tabelaPersistencia, vo, voCPL, voTAB, nomeArquivo, rowNumberCache,
									mensagemErroPersistencia,dao, columnNames, columnTypes, entity, codUsu);	 
						}else {
							atualizarRegistroSemListener(vo, tabelaPersistencia, nomeArquivo, rowNumberCache,
									mensagemErroPersistencia);	
						}
	
						if (!mensagemErroPersistencia.toString().isEmpty()) {
							gravaDetalheLog(codlil, nomeArquivo, rowNumberCache + 1, vo.containsProperty("AD_IDEXTERNO")? vo.asString("AD_IDEXTERNO") : null, "ERRO", mensagemErroPersistencia.toString());
							if (!isLogFinal) {
								pararProgresso();
							}
						}
	
					}else {
						
						
						gravaDetalheLog(codlil, nomeArquivo, rowNumberCache+ 1, vo.containsProperty("AD_IDEXTERNO")? vo.asString("AD_IDEXTERNO") : null, "INFO", "Não inserida: Registro existente.");
	
					}
	
				}
	 
			}else {
				// The AD_IDEXTERNO shown comes from the VO, which was never filled for this
				// record, so it is normally empty.
				gravaDetalheLog(codlil, nomeArquivo, rownumber+1, vo.containsProperty("AD_IDEXTERNO")? vo.asString("AD_IDEXTERNO") : null, "ERRO", msgNaoInserida + "O registro não tem o mesmo número de campos que o mapeamento de cabeçalho.");
				numLinhasErro++;
				if (!isLogFinal) {
					pararProgresso();
				}
				
			}
			
			//fim FOR
			
		}


	} catch (FileNotFoundException fe) {
		// Errors at file level stop the whole file and set isErro; the finally block below still
		// runs.
		gravaDetalheLog(codlil, nomeArquivo, null, null, "ERRO", "O arquivo: '"+nomeArquivo+"', não foi encontrado - "+fe.getMessage());
		
		isErro = true;
		fe.printStackTrace();
	}catch (ObjectNotFoundException e) {
		gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, null, "ERRO", "O arquivo: '"+nomeArquivo+"', não foi encontrado - "+e.getMessage());
		
		isErro = true;
		e.printStackTrace();
		
	} catch (CancelProcessException e) {
		// isPararProcesso distinguishes a stop after a row error from a user cancel; inside a ZIP
		// the exception is rethrown so importaZIP leaves its loop.
		if(isPararProcesso) {
			gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, null, "ERRO", "Importação interrompida: Foi encontrado um erro");
		}else {
			gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, null, "INFO", "Operação Cancelada pelo Usuário");
		}
		isCanceled = true;
		e.printStackTrace();
		if(isZIP)
			throw e;
		
	} catch (Exception e) {
		// Any other exception ends this file with an "Erro interno" line built from the first
		// message found along the cause chain.
		String mensagem = e.getMessage();
		if(mensagem == null && e.getCause() != null){
			mensagem = e.getCause().getMessage();
			 if(mensagem == null && e.getCause().getCause() != null)
				 mensagem = e.getCause().getCause().getMessage();
		}
		gravaDetalheLog(codlil, nomeArquivo, rownumber+1, null, "ERRO", "Erro interno - "+mensagem);
		isErro = true;
		e.printStackTrace();
	}
	finally {	
		// The last record number reached is added, so a file of three data rows adds 3 and a
		// cancelled file adds only the rows reached.
		qtdRegistros += rownumber;
		setProgressMsg(rownumber + ((rownumber > 1) ? " registros processados" : " registro processado"));
		setProgressMsg("Importação do template " + nomeArquivo + " finalizada");
		
		// Only a single-CSV import checks for emptiness here; the condition reduces to
		// qtdRegistros being 0, as for a header-only file. In a ZIP the caller checks each file.
		if (!isZIP) {
			if (qtdRegistros - numLinhasErro == 0 && numLinhasErro == 0) {
				isErroCsvVazio = true;
				gravaDetalheLog(codlil, nomeArquivo, null, null, "ERRO", msgNenhumRegistro);
			} 
			
			resultadoImportacao(nomeArquivo,isLogFinal);
		}
	}				
}//final metodo

	/**
	 * True when mainString contains any of the given substrings; with no substrings it returns
	 * false.
	 */
	public boolean containsAny(String mainString, String... substrings) {

		return Arrays.stream(substrings).anyMatch(mainString::contains);

	}

	/**
	 * For product imports, picks the Servico or Produto entity from the record's USOPROD value
	 * ("S" selects Servico).
	 */
	private void verificaServicoProduto(DynamicVO vo, JapeWrapper dao, CSVRecord linha, Tabela tabelaDeImportacao) {
		try{
	       	// Any failure, such as a missing USOPROD column, is ignored and the dynamic name stays
	       	// as it was.
	       	if(verServico) {
	       		if("S".equalsIgnoreCase(linha.get("USOPROD"))){
					vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("Servico");
	    			vo.setAceptTransientProperties(true);
	    			dao = JapeFactory.dao("Servico");
	    			tabelaDeImportacao.setDynamicName("Servico");
				}else {
					vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("Produto");
					vo.setAceptTransientProperties(true);
	    			dao = JapeFactory.dao("Produto");
	    			tabelaDeImportacao.setDynamicName("Produto");
				}
	       	}
		}catch (Exception e) {
		}
	}

	/**
	 * Applies the per-table rules that run before lookup and persistence: resolving ID_EXTERNO_
	 * references, optional CEP lookups, default dates and copying prefixed columns into secondary
	 * VOs.
	 */
	private void enriquecerParticularidadeVO(Tabela tabelaDeImportacao, JapeWrapper dao, DynamicVO vo,
			DynamicVO voCPL, DynamicVO voTAB, Map<Integer, String> columnNames, Map<Integer, String> columnTypes,
			String nomeArquivo, int rownumber, JapeSession.SessionHandle hnd, String regraEndereco) throws Exception {
		// 0: somente planilha; 1: correios priorizando a planilha; 2: correios priorizando os correios
		Integer tipoConsultaCep = null;
		// The three option texts map to 0, 1 and 2; any other text leaves the value null.
		if ("Utilizar somente Planilha".equals(regraEndereco)) {
			tipoConsultaCep = 0;
		} else if ("Utilizar correios priorizando a planilha".equals(regraEndereco)) {
			tipoConsultaCep = 1;
		} else if ("Utilizar correios priorizando os correios".equals(regraEndereco)) {
			tipoConsultaCep = 2;
		}

		// Cities: a numeric UF is used as the code itself; a text such as "SP" is looked up in
		// UnidadeFederativa and replaced by its CODUF, and an unknown text is left as it is.
		if (CIDADES.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			BigDecimal codUF = getValidNumber(vo.asString("UF"));
			if (codUF == null) {
				FinderWrapper finderUf = new FinderWrapper("UnidadeFederativa", "this.UF = ?",
						new Object[] { vo.asString("UF") });
				Collection<DynamicVO> ufs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderUf);

				if (!ufs.isEmpty()) {
					DynamicVO ufVO = ufs.iterator().next();
					vo.setProperty("UF", ufVO.asBigDecimal("CODUF"));
				}
			} else {
				vo.setProperty("UF", codUF);
			}
		} else if ("Vendedores, representantes e compradores".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			// setIDMeldaria replaces an ID_EXTERNO_CODEMP value with the CODEMP of the company
			// whose AD_IDEXTERNO matches it.
			setIDMeldaria(vo, "Empresa", CODEMP, null);
		} else if (EMPRESAS.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Cidade", CODCID, null);
			setIDMeldaria(vo, "Bairro", CODBAI, null);
			setIDMeldaria(vo, "Endereco", CODEND, null);
			// A CEP lookup runs unless the rule is "spreadsheet only" (0).
			if (tipoConsultaCep != 0)
				buscarDadosPeloCepEPreencherVO(vo, nomeArquivo, rownumber, hnd, tipoConsultaCep);
			// A company without CODEMP reuses the code of the company with the same AD_IDEXTERNO,
			// or gets the highest CODEMP plus one: a maximum of 5 gives 6, and an empty table
			// reads 0 and gives 1.
			if (vo.asBigDecimal(CODEMP) == null) {
				DynamicVO empresa = dao.findOne("AD_IDEXTERNO = ?", new Object[] { vo.asString("AD_IDEXTERNO") });
				if (empresa == null) {
					JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					NativeSql sql = new NativeSql(jdbc);
					sql.appendSql("SELECT MAX(CODEMP) AS ULTIMOCODEMP FROM TSIEMP");
					ResultSet result = sql.executeQuery();
					try {
						if (result.next()) {
							Integer ultimoCodEmp = result.getInt("ULTIMOCODEMP");
							vo.setProperty(CODEMP, new BigDecimal(ultimoCodEmp.intValue() + 1));
						}
					} finally {
						result.close();
					}

					NativeSql.releaseResources(sql);
					JdbcWrapper.closeSession(jdbc);
				} else {
					vo.setProperty(CODEMP, empresa.asBigDecimal(CODEMP));
				}
			}
		} else if (EMPRESAS_FINANCEIRO.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Empresa", CODEMP, null);
		} else if ("Contatos de parceiros".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Cidade", CODCID, null);
			setIDMeldaria(vo, "Bairro", CODBAI, null);
			setIDMeldaria(vo, "Endereco", CODEND, null);
			setIDMeldaria(vo, "Parceiro", CODPARC, null);

			// Contacts and bank branches look up the CEP only when the record has one.
			if (tipoConsultaCep != 0)
				if ((vo.asString("CEP") != null) && (!vo.asString("CEP").isEmpty()))
					buscarDadosPeloCepEPreencherVO(vo, nomeArquivo, rownumber, hnd, tipoConsultaCep);
		} else if (PARCEIROS.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Cidade", CODCID, null);
			setIDMeldaria(vo, "Bairro", CODBAI, null);
			setIDMeldaria(vo, "Endereco", CODEND, null);

			if (tipoConsultaCep != 0)
				buscarDadosPeloCepEPreencherVO(vo, nomeArquivo, rownumber, hnd, tipoConsultaCep);

			// Registration and change dates default to now when the file leaves them empty.
			if (vo.asTimestamp("DTCAD") == null) {
				vo.setProperty("DTCAD", TimeUtils.getNow());
			}
			if (vo.asTimestamp(DTALTER) == null) {
				vo.setProperty(DTALTER, TimeUtils.getNow());
			}

			// Every column is copied into voCPL, and the CPL_ ones lose their prefix, so voCPL
			// holds the complement's fields under their real names.
			buildVOTable("CPL_", vo, voCPL, columnNames, columnTypes);

			// The complement's delivery codes resolve against the main entities' codes:
			// CODCIDENTREGA takes the CODCID of the city whose AD_IDEXTERNO matches.
			setIDMeldaria(voCPL, "Cidade", "CODCIDENTREGA", CODCID);
			setIDMeldaria(voCPL, "Bairro", "CODBAIENTREGA", CODBAI);
			setIDMeldaria(voCPL, "Endereco", "CODENDENTREGA", CODEND);

			setIDMeldaria(voCPL, "TipoNegociacao", "SUGTIPNEGSAID", CODTIPVENDA);
		} else if (PRODUTOS.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "GrupoProduto", CODGRUPOPROD, null);
			setIDMeldaria(vo, "Parceiro", "CODPARCFORN", CODPARC);

			setIDMeldaria(vo, "AliquotaIPI", "CODIPI", null);
		} else if (TABELA_DE_PRECOS.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			// Price tables: NTA_ columns are copied unprefixed into the main VO itself and TAB_
			// columns into voTAB, which also gets DTALTER and the row's AD_IDEXTERNO so it can be
			// found later.
			buildVOTable("NTA_", vo, vo, columnNames, columnTypes);

			buildVOTable("TAB_", vo, voTAB, columnNames, columnTypes);

			if (voTAB.asTimestamp(DTALTER) == null) {
				voTAB.setProperty(DTALTER, TimeUtils.getNow());
			}

			if (vo.asString("AD_IDEXTERNO") != null)
				voTAB.setProperty("AD_IDEXTERNO", vo.asString("AD_IDEXTERNO"));
		} else if (PRECOS_POR_PRODUTO.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, TABELAPRECO, NUTAB, null);
			setIDMeldaria(vo, "Produto", CODPROD, null);
		} else if ("Descontos promocionais".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Parceiro", CODPARC, null);
			setIDMeldaria(vo, "Produto", CODPROD, null);

			// Empty discount groups get a fixed placeholder string.
			if ((vo.asString(GRUPODESCPARC) == null) || (vo.asString(GRUPODESCPARC).isEmpty()))
				vo.setProperty(GRUPODESCPARC, "***************");

			if ((vo.asString(GRUPODESCPROD) == null) || (vo.asString(GRUPODESCPROD).isEmpty()))
				vo.setProperty(GRUPODESCPROD, "***************");
		} else if ("Descontos por quantidade".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Desconto", "NUPROMOCAO", null);
		} else if ("Centros de resultados".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Parceiro", CODPARC, null);
			setIDMeldaria(vo, "NomeTabelasPreco", CODTAB, null);
			setIDMeldaria(vo, "Usuario", "CODUSURESP", CODUSU);
		} else if (TIPOS_DE_NEGOCIACAO.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			if (vo.asTimestamp("DHALTER") == null) {
				vo.setProperty("DHALTER", TimeUtils.getNow());
			}
		} else if ("Unidades alternativas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Produto", CODPROD, null);
		} else if ("Itens de notas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "CabecalhoNota", "NUNOTA", null);
			setIDMeldaria(vo, "Produto", CODPROD, null);
			setIDMeldaria(vo, "Empresa", CODEMP, null);
		} else if ("Cabeçalhos de notas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Parceiro", CODPARC, null);
			setIDMeldaria(vo, "TipoNegociacao", CODTIPVENDA, null);
			setIDMeldaria(vo, "Empresa", CODEMP, null);
			setIDMeldaria(vo, "Vendedor", "CODVEND", null);
		} else if ("Impostos de itens de notas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "CabecalhoNota", "NUNOTA", null);
			setIDMeldaria(vo, "ItemNota", "SEQUENCIA", null);
		} else if ("Movimentações financeiras".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Parceiro", CODPARC, null);
			setIDMeldaria(vo, "Natureza", "CODNAT", null);
			setIDMeldaria(vo, "Empresa", CODEMP, null);
			setIDMeldaria(vo, "Vendedor", "CODVEND", null);
			setIDMeldaria(vo, "Usuario", CODUSU, null);
			setIDMeldaria(vo, "TipoTitulo", "CODTIPTIT", null);
		} else if (AGENCIAS_BANCARIAS.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Cidade", CODCID, null);
			setIDMeldaria(vo, "Bairro", CODBAI, null);
			setIDMeldaria(vo, "Endereco", CODEND, null);

			if (tipoConsultaCep != 0)
				if ((vo.asString("CEP") != null) && (!vo.asString("CEP").isEmpty()))
					buscarDadosPeloCepEPreencherVO(vo, nomeArquivo, rownumber, hnd, tipoConsultaCep);
		} else if ("Parcelas dos tipos de negociação".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "TipoNegociacao", CODTIPVENDA, null);
			setIDMeldaria(vo, "TipoTitulo", "CODTIPTITPAD", "CODTIPTIT");
		} else if (CONTAS_BANCARIAS.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
			setIDMeldaria(vo, "Empresa", CODEMP, null);
		} else if (vo.containsProperty("CONTROLE")) {
			vo.setProperty("CONTROLE", ComercialUtils.trimControleEstoque(vo.asString("CONTROLE")));
		}
	}

	/**
	 * Asks three external CEP providers in a fixed order and returns the first non-empty answer,
	 * or null when all fail or return nothing.
	 */
	private List<PesquisaCepHelper.Endereco> obterDadosCep(String cep, Boolean resolveFromLocal)
			throws MGEModelException {
		List<PesquisaCepHelper.Endereco> cepsResolved;
		Logger log;
		try {
			cepsResolved = new ArrayList<>();
			log = Logger.getLogger(PesquisaCepHelper.class.getName());

			// Each provider's failure is only logged as a warning, so the next provider is still
			// tried.
			try {
				cepsResolved = PesquisaCepHelper.obterDadosDoCepCorreios(cep, Boolean.valueOf(true));
			} catch (Exception e) {
				log.warn("Erro ao resolver cep pelo provedor Correios.", e);
			}
			if ((cepsResolved != null) && (cepsResolved.size() > 0))
				return cepsResolved;
			try {
				cepsResolved = PesquisaCepHelper.obterDadosDoCepRepublicaVirtual(cep, Boolean.valueOf(true));
			} catch (Exception e) {
				log.warn("Erro ao resolver cep pelo provedor RepublicaVirtual.", e);
			}
			if ((cepsResolved != null) && (cepsResolved.size() > 0)) {
				return cepsResolved;
			}

			try {
				cepsResolved = PesquisaCepHelper.obterDadosDoCepViaCep(cep, Boolean.valueOf(true));
			} catch (Exception e) {
				log.warn("Erro ao resolver cep pelo provedor ViaCep.", e);
			}

			if ((cepsResolved == null) || (cepsResolved.size() <= 0)) {
				return null;
			}
			return cepsResolved;
		} catch (Exception e) {
			// Only an unexpected failure outside the provider calls becomes a registered
			// MGEModelException.
			throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04348",
					new MGEModelException("Erro ao obter dados do CEP: " + e.getMessage())));
		}
	}

	/**
	 * Fills CODCID, CODBAI and CODEND from the record's CEP, searching the local base first and
	 * the external providers after that.
	 */
	private void buscarDadosPeloCepEPreencherVO(final DynamicVO vo, String nomeArquivo, int rownumber,
			JapeSession.SessionHandle hnd, final Integer tipoConsultaCep) throws Exception {
		final String cep = vo.asString("CEP");

		// A missing CEP is not an error: an INFO line is written and the VO is left as it is.
		if ((cep == null) || (cep.isEmpty())) {
			gravaDetalheLog(codlil, nomeArquivo, Integer.valueOf(rownumber + 1),
					vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
					"CEP não informado");
			return;
		}

		// Exactly 8 characters are required, so "38400-000" (9) fails; this throw sits outside the
		// try below, so enrichment's caller rejects the row.
		if (cep.length() != 8) {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E07298", new Exception("CEP inválido")));
		}

		try {

			// Mode 1 keeps the spreadsheet's codes and runs the lookup only when the condition
			// below finds code fields empty.
			if (tipoConsultaCep.intValue() == 1) {

				if (vo.asString(CODCID) == null || vo.asString(CODCID).isEmpty() && vo.asString(CODBAI) == null
						|| vo.asString(CODBAI).isEmpty() && vo.asString(CODEND) == null
						|| vo.asString(CODEND).isEmpty()) {

					hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							// The local base has priority; external providers are asked only when
							// it has nothing.
							List<PesquisaCepHelper.Endereco> cepsLocal = PesquisaCepHelper.obterDadosDoCepLocal(cep);

							List<PesquisaCepHelper.Endereco> cepsResult = null;
							if (cepsLocal.size() > 0) {
								cepsResult = cepsLocal;
							} else {
								cepsResult = ImportadorDadosSPBean.this.obterDadosCep(cep, Boolean.valueOf(true));
							}
							if ((cepsResult == null) || (cepsResult.isEmpty())) {
								return;
							}

							// Only empty fields take the first result's value; a code filled in
							// the file is written back unchanged.
							vo.setProperty(ImportadorDadosSPBean.this.CODCID,
									((vo.asString(ImportadorDadosSPBean.this.CODCID) == null)
											|| (vo.asString(ImportadorDadosSPBean.this.CODCID).isEmpty()))
													? (cepsResult.get(0)).getCodCid()
													: vo.asString(ImportadorDadosSPBean.this.CODCID));

							vo.setProperty(ImportadorDadosSPBean.this.CODBAI,
									((vo.asString(ImportadorDadosSPBean.this.CODBAI) == null)
											|| (vo.asString(ImportadorDadosSPBean.this.CODBAI).isEmpty()))
													? (cepsResult.get(0)).getCodBairro()
													: vo.asString(ImportadorDadosSPBean.this.CODBAI));

							vo.setProperty(ImportadorDadosSPBean.this.CODEND,
									((vo.asString(ImportadorDadosSPBean.this.CODEND) == null)
											|| (vo.asString(ImportadorDadosSPBean.this.CODEND).isEmpty()))
													? (cepsResult.get(0)).getCodEnd()
													: vo.asString(ImportadorDadosSPBean.this.CODEND));
						}
					});
				}

			} else if (tipoConsultaCep.intValue() == 2) {
				// Mode 2 always overwrites the three codes with the first result's values.
				hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						List<PesquisaCepHelper.Endereco> cepsLocal = PesquisaCepHelper.obterDadosDoCepLocal(cep);

						List<PesquisaCepHelper.Endereco> cepsResult = null;
						if (cepsLocal.size() > 0) {
							cepsResult = cepsLocal;
						} else {
							cepsResult = ImportadorDadosSPBean.this.obterDadosCep(cep, true);
						}
						if ((cepsResult == null) || (cepsResult.isEmpty())) {
							return;
						}

						vo.setProperty(ImportadorDadosSPBean.this.CODCID, cepsResult.get(0).getCodCid());

						vo.setProperty(ImportadorDadosSPBean.this.CODBAI, cepsResult.get(0).getCodBairro());

						vo.setProperty(ImportadorDadosSPBean.this.CODEND, cepsResult.get(0).getCodEnd());
					}
				});
			}

		} catch (Exception e) {
			// Lookup failures become INFO lines and the row goes on with the codes it already had.
			e.printStackTrace();

			gravaDetalheLog(codlil, nomeArquivo, Integer.valueOf(rownumber + 1),
					vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
					"Não foi possível fazer a busca pelo CEP - " + e.getMessage());
		}
	}

	/**
	 * Finds the record that an incoming row matches: fixed natural keys for five table
	 * descriptions, otherwise AD_IDEXTERNO when the header has that column, else null, which
	 * always means insert.
	 */
	private DynamicVO buscaRegistroExistente(String descricaoTabela, JapeWrapper dao, DynamicVO vo,
			Map<Integer, String> columnNames) throws Exception {
		DynamicVO entitySearch = null;

		if ("Unidades".equals(descricaoTabela)) {
			entitySearch = dao.findOne("CODVOL = ?", new Object[] { vo.asString("CODVOL") });
		} else if ("Bancos".equals(descricaoTabela)) {
			entitySearch = dao.findOne("CODBCO = ?", new Object[] { vo.asBigDecimal(CODBCO) });
		} else if (AGENCIAS_BANCARIAS.equals(descricaoTabela)) {
			entitySearch = dao.findOne("CODBCO = ? AND CODAGE = ?",
					new Object[] { vo.asBigDecimal(CODBCO), vo.asString("CODAGE") });
		} else if (EMPRESAS_FINANCEIRO.equals(descricaoTabela)) {
			entitySearch = dao.findOne("CODEMP = ?", new Object[] { vo.asBigDecimal(CODEMP) });
		} else if (CONTAS_BANCARIAS.equals(descricaoTabela)) {
			entitySearch = dao.findOne("CODCTABCOINT = ?", new Object[] { vo.asBigDecimal(CODCTABCOINT) });
		} else if (columnNames.containsValue("AD_IDEXTERNO")) {
			entitySearch = dao.findOne("AD_IDEXTERNO = ?", new Object[] { vo.asString("AD_IDEXTERNO") });
		}

		return entitySearch;
	}

	/**
	 * Each message adds a CRLF line, and the whole accumulated text is pushed again, so the client
	 * always sees the full history; a current background process is required.
	 */
	private void setProgressMsg(String msg) {
		this.msgProgresso.append(msg + "\r\n");
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(this.msgProgresso.toString());
	}

	/**
	 * Picks one final message, first match wins: stop on error, cancel, file error, nothing
	 * imported, an empty file, a partial result count, the first error, or full success.
	 */
	private void resultadoImportacao(String nomeArquivo, boolean isLogFinal) {
		if (isCanceled && isPararProcesso) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Importação interrompida: Foi encontrado um erro");
		} else if (isCanceled) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Operação Cancelada pelo Usuário");
		} else if (isErro) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Erro ao realizar importação");
		} else if (qtdRegistros - numLinhasErro == 0 && numLinhasErro == 0) {
			BackgroundProcess.getInstance().getCurrent().info.setMsgResult(msgProgresso.toString() + msgNenhumRegistro);
		} else if (isErroCsvVazio) {
			BackgroundProcess.getInstance().getCurrent().info.setMsgResult(msgProgresso.toString()
					+ "Alguns registros foram importados, porém o arquivo " + nomeArquivo + " contém arquivo(s) vazio(s).");
		} else if (isLogFinal && numLinhasErro > 0) {
			// With 10 rows and 2 rejected this reads "8 registros importados com sucesso e 2
			// registros não importados."; singular forms are used for a count of 1 or less.
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() 
						+ (qtdRegistros - numLinhasErro)
						+ ((qtdRegistros - numLinhasErro > 1) 
						? " registros importados com sucesso" : " registro importado com sucesso") 
						+ " e " + numLinhasErro 
						+ ((numLinhasErro > 1 ) 
						? " registros não importados." : " registro não importado."));
		} else if(!isLogFinal && numLinhasErro > 0) {
			BackgroundProcess.getInstance().getCurrent().info
			.setMsgResult(msgProgresso.toString() + "Foi encontrado um erro durante a importação.");
		} else if (numLinhasErro == 0) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Importação concluída com sucesso.");
		}
	}

	@SuppressWarnings({"deprecation" })
	private void inserirRegistroSemListener(final DynamicVO vo, Tabela tabelaPersistencia,
			StringBuilder mensagemErroPersistencia, JapeWrapper dao) {
		// Native INSERT that bypasses entity listeners; its failures are added to
		// mensagemErroPersistencia and numLinhasErro.
		try {
			JdbcWrapper jdbc = null;  
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();	    		  
			NativeSql sql = new NativeSql(jdbc);
			try {	
				String insert = montaInsertNativo(vo, tabelaPersistencia.getNome());			
				sql.appendSql(insert);
				sql.executeUpdate();
			} catch (Exception e) {	
				String mensagem = e.getMessage();
				if (mensagem == null && e.getCause() != null) {
					mensagem = e.getCause().getMessage();
					if (mensagem == null && e.getCause().getCause() != null)
						mensagem = e.getCause().getCause().getMessage();
				}
				mensagemErroPersistencia.append(msgNaoInserida + mensagem);
				numLinhasErro++;
				// On a duplicate error, the existing city, neighbourhood, address or product group
				// is found by its natural key, and its AD_IDEXTERNO is filled when empty so later
				// ID_EXTERNO_ references can resolve it.
				if (mensagem != null && mensagem.startsWith("Já existe")) {
					// Registro já existente: completa o id externo quando ainda não informado
					DynamicVO entityVO = null;
					if (CIDADES.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
						entityVO = dao.findOne("UF = ? AND NOMECID = ?",
								new Object[] { vo.asBigDecimal("UF"), vo.asString("NOMECID") });
					} else if ("Bairros".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
						entityVO = dao.findOne("NOMEBAI = ?", new Object[] { vo.asString("NOMEBAI") });
					} else if ("Endereços".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
						entityVO = dao.findOne("TIPO = ? AND NOMEEND = ?",
								new Object[] { vo.asString("TIPO"), vo.asString("NOMEEND") });
					} else if ("Grupos de produtos".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
						entityVO = dao.findOne("CODGRUPOPROD = ?", new Object[] { vo.asString(CODGRUPOPROD) });
					}
					if (entityVO != null && (entityVO.asString("AD_IDEXTERNO") == null || entityVO.asString("AD_IDEXTERNO").isEmpty())) {
						((FluidUpdateVO) dao.prepareToUpdate(entityVO).set("AD_IDEXTERNO", vo.asString("AD_IDEXTERNO"))).update();
					}
					e.printStackTrace();
				} else {
					if (mensagem != null) {
						e.printStackTrace();
						// This rethrow reaches the empty outer catch; the caller learns of the
						// failure only through the builder.
						throw e;
					} else {
						e.printStackTrace();
					}
				}
			} finally {
				// The native statement is released and the session closed whether the insert
				// worked or not.
				NativeSql.releaseResources(sql);
				JdbcWrapper.closeSession(jdbc);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Updates the partner complement (found by CODPARC) from the CPL_ columns; a failure is logged
	 * inside the caller's transaction, counted, and returned as true so the caller skips the main
	 * update.
	 */
	private boolean atualizaTabelaComplementoParceiros(DynamicVO vo, DynamicVO voCPL, DynamicVO entity,
			Map<Integer, String> columnNames, Map<Integer, String> columnTypes, String nomeArquivo, int rowNumberCache,
			boolean validaTGFPAR) throws Exception {
		try {
			JapeWrapper daoCPL = JapeFactory.dao("ComplementoParc");
			DynamicVO entityCPL = daoCPL.findOne("CODPARC = ?", new Object[] { entity.asBigDecimal(CODPARC) });
			FluidUpdateVO updateCPL = daoCPL.prepareToUpdate(entityCPL);
			buildVOtoUpdateVOPrefix("CPL_", voCPL, updateCPL, columnNames, columnTypes);
			updateCPL.update();
		} catch (Exception e) {
			salvaLinhaLog(codlil, nomeArquivo, rowNumberCache + 1, 
					vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null,
					"ERRO", msgNaoAtualizada + e.getMessage());
			numLinhasErro++;
			validaTGFPAR = true;
		}
		return validaTGFPAR;
	}

	/**
	 * Same pattern for the price table found by the row's AD_IDEXTERNO, using the TAB_ columns.
	 */
	private boolean atualizaTabelaTabelaPrecos(DynamicVO vo, DynamicVO voTAB, DynamicVO entity,
			Map<Integer, String> columnNames, Map<Integer, String> columnTypes, String nomeArquivo, int rowNumberCache,
			boolean validaTGFNTA) throws Exception {
		try {
			JapeWrapper daoTAB = JapeFactory.dao(TABELAPRECO);
			DynamicVO entityTAB = daoTAB.findOne("AD_IDEXTERNO = ?", new Object[] { vo.asString("AD_IDEXTERNO") });
			FluidUpdateVO updateTAB = daoTAB.prepareToUpdate(entityTAB);
			buildVOtoUpdateVOPrefix("TAB_", voTAB, updateTAB, columnNames, columnTypes);
			updateTAB.update();
		} catch (Exception e) {
			salvaLinhaLog(codlil, nomeArquivo, rowNumberCache + 1, 
					vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, 
					"ERRO", msgNaoAtualizada + e.getMessage());
			numLinhasErro++;
			validaTGFNTA = true;
		}
		return validaTGFNTA;
	}

	/**
	 * Updates the account's opening balance row (reference time 01/01/1900 00:00:00) with the
	 * balances of the stored account, using zero when they are null.
	 */
	private boolean atualizaTabelaContaBancaria(DynamicVO vo, DynamicVO entity, String nomeArquivo, int rowNumberCache,
			boolean validaTGFSBC) throws Exception {
		try {
			JapeWrapper daoSBC = JapeFactory.dao("SaldoBancario");
			DynamicVO entitySBC = daoSBC.findOne("CODCTABCOINT = ? AND REFERENCIA = ?",
					new Object[] { entity.asBigDecimal(CODCTABCOINT), getValidTimestamp("01/01/1900 00:00:00") });
			FluidUpdateVO updateSBC = daoSBC.prepareToUpdate(entitySBC);
			updateSBC.set(SALDOREAL,
					entity.asBigDecimal(SALDOREAL) != null ? entity.asBigDecimal(SALDOREAL) : new BigDecimal(0));
			updateSBC.set(SALDOBCO,
					(entity.asBigDecimal(SALDOBCO)) != null ? entity.asBigDecimal(SALDOBCO) : new BigDecimal(0));
			updateSBC.update();
		} catch (Exception e) {
			salvaLinhaLog(codlil, nomeArquivo, rowNumberCache + 1, 
					vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, 
					"ERRO", msgNaoAtualizada + e.getMessage());
			numLinhasErro++;
			validaTGFSBC = true;
		}
		return validaTGFSBC;
	}

	private void atualizarRegistroComListener(final Tabela tabelaPersistencia, final DynamicVO vo, final DynamicVO voCPL,
			final DynamicVO voTAB, final String nomeArquivo, final int rowNumberCache,
			final StringBuilder mensagemErroPersistencia, final JapeWrapper dao, final Map<Integer, String> columnNames,
			final Map<Integer, String> columnTypes, final DynamicVO entity, final BigDecimal codUsu) {
		// Updates through entity listeners in its own low-priority transaction; the session's user
		// context is set first so listeners see the importing user.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					boolean validaTGFPAR = false;
					boolean validaTGFNTA = false;
					boolean validaTGFSBC = false;
					JdbcWrapper jdbc = null;  
					try {
						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();	    		  
	                    jdbc.openSession();
						setPropertySession(tabelaPersistencia, codUsu);
						// The update starts from the stored record, so only the columns that
						// buildVOtoUpdateVO sets are changed.
						FluidUpdateVO update = dao.prepareToUpdate(entity);
						buildVOtoUpdateVO(vo, update, columnNames, columnTypes, tabelaPersistencia);
						if (PARCEIROS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {							
							validaTGFPAR = atualizaTabelaComplementoParceiros(vo, voCPL, entity, columnNames, columnTypes, nomeArquivo, rowNumberCache, validaTGFPAR);						
						} else if (TABELA_DE_PRECOS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTGFNTA = atualizaTabelaTabelaPrecos(vo, voTAB, entity, columnNames, columnTypes, nomeArquivo, rowNumberCache, validaTGFNTA);
						} else if ("Conta Bancária".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTGFSBC = atualizaTabelaContaBancaria(vo, entity, nomeArquivo, rowNumberCache, validaTGFSBC);
						}
						// The main record is updated only when its dependent table updated without
						// error.
						if (! validaTGFPAR && ! validaTGFNTA && ! validaTGFSBC) {	
							update.update();
							salvaLinhaLog(codlil, nomeArquivo, rowNumberCache + 1,
									vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
									"Registro existente: Atualizada conforme informações do arquivo.");
							numLinhasAtualizadas++;
						}
					} catch (Exception e) {
						String mensagem = e.getMessage();
						if (mensagem == null && e.getCause() != null) {
							mensagem = e.getCause().getMessage();
							if (mensagem == null && e.getCause().getCause() != null) {
								mensagem = e.getCause().getCause().getMessage();
							}
						}
						mensagemErroPersistencia.append(msgNaoAtualizada + mensagem);
						numLinhasErro++;
						e.printStackTrace();
						// A failure with a message is rethrown so the transaction rolls back; one
						// with no message is only counted, and the outer catch ignores the rethrow
						// either way.
						if (mensagem != null) {
							throw e;
						}
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				} 
			});
		} catch (Exception e) {
		} finally {
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings({"deprecation","rawtypes"})
	private void atualizarRegistroSemListener(DynamicVO vo, Tabela tabelaPersistencia, String nomeArquivo,
			int rowNumberCache, StringBuilder mensagemErroPersistencia) {
		// Native UPDATE without listeners; montaUpdateNativo picks the WHERE key by table
		// description and logs the row as updated on success.
		try {
			JdbcWrapper jdbc = null;  
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();	    		  
			NativeSql sql = new NativeSql(jdbc);
			try {	 
				String update = montaUpdateNativo(vo, tabelaPersistencia);
				sql.appendSql(update);
				sql.executeUpdate();
				gravaDetalheLog(codlil, nomeArquivo, rowNumberCache + 1,
						vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
						"Registro existente: Atualizada conforme informações do arquivo.");
				numLinhasAtualizadas++;
			} catch (Exception e) {
				String mensagem = e.getMessage();
				if (mensagem == null && e.getCause() != null) {
					mensagem = e.getCause().getMessage();
					if (mensagem == null && e.getCause().getCause() != null)
						mensagem = e.getCause().getCause().getMessage();
				}
				mensagemErroPersistencia.append(msgNaoAtualizada + mensagem);
				numLinhasErro++;
				e.printStackTrace();
				if (mensagem != null) {
					throw e;
				}
			} finally {
				NativeSql.releaseResources(sql);
				JdbcWrapper.closeSession(jdbc);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Inserts through entity listeners inside a transaction and creates the dependent record some
	 * tables need; if that dependent step fails, the main record is removed again.
	 */
	private void inserirRegistroComListener(final Tabela tabelaPersistencia, final DynamicVO vo, final DynamicVO voCPL, final DynamicVO voTAB, final StringBuilder mensagemErroPersistencia, final JapeWrapper dao, final BigDecimal codUsu) {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					boolean validaTabelaDependente = false;
					PersistentLocalEntity persistent = null;
					JdbcWrapper jdbc = null;
					try {
						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						jdbc.openSession();
						setPropertySession(tabelaPersistencia, codUsu);
						persistent = EntityFacadeFactory.getDWFFacade().createEntity(tabelaPersistencia.getDynamicName(), (EntityVO) vo);
						// Partners need a complement row, which receives the CODPARC the new
						// partner was given.
						if (PARCEIROS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTabelaDependente = true;
							DynamicVO parceiroSalvo = (DynamicVO) persistent.getValueObject();
							voCPL.setProperty(CODPARC, parceiroSalvo.asBigDecimal(CODPARC));
							EntityFacadeFactory.getDWFFacade().createEntity("ComplementoParc", (EntityVO) voCPL);
						} else if (EMPRESAS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTabelaDependente = true;
							DynamicVO empresaSalvo = (DynamicVO) persistent.getValueObject();
							DynamicVO voEmpresaFinanceiro = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("EmpresaFinanceiro");
							voEmpresaFinanceiro.setProperty(CODEMP, empresaSalvo.asBigDecimal(CODEMP));
							voEmpresaFinanceiro.setProperty("COMPLRESTITUICAOICMSST", "N");
							voEmpresaFinanceiro.setProperty("Empresa", empresaSalvo);
							EntityFacadeFactory.getDWFFacade().createEntity("EmpresaFinanceiro", (EntityVO) voEmpresaFinanceiro);
						} else if (TABELA_DE_PRECOS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTabelaDependente = true;
							if (voTAB.asBigDecimal(CODTAB) == null) {
								DynamicVO nomeTabelaPrecosSalvo = (DynamicVO) persistent.getValueObject();
								voTAB.setProperty(CODTAB, nomeTabelaPrecosSalvo.asBigDecimal(CODTAB));
							}
							EntityFacadeFactory.getDWFFacade().createEntity(TABELAPRECO, (EntityVO) voTAB);
						} else if (TIPOS_DE_NEGOCIACAO.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							JapeWrapper daoPPG = JapeFactory.dao("ParcelaPagamento");
							daoPPG.deleteByCriteria("CODTIPVENDA = ?", new Object[] { vo.asBigDecimal(CODTIPVENDA) });
						} else if ("Conta Bancária".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTabelaDependente = true;
							DynamicVO contaSalvo = (DynamicVO) persistent.getValueObject();
							DynamicVO voSaldo = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("SaldoBancario");
							voSaldo.setProperty(CODCTABCOINT, contaSalvo.asBigDecimal(CODCTABCOINT));
							voSaldo.setProperty(SALDOREAL, contaSalvo.asBigDecimal(SALDOREAL) != null ? contaSalvo.asBigDecimal(SALDOREAL) : new BigDecimal(0));
							voSaldo.setProperty(SALDOBCO, contaSalvo.asBigDecimal(SALDOBCO) != null ? contaSalvo.asBigDecimal(SALDOBCO) : new BigDecimal(0));
							voSaldo.setProperty("REFERENCIA", getValidTimestamp("01/01/1900 00:00:00"));
							EntityFacadeFactory.getDWFFacade().createEntity("SaldoBancario", (EntityVO) voSaldo);
						}
					} catch (Exception e) {
						String mensagem = e.getMessage();
						if (mensagem == null && e.getCause() != null) {
							mensagem = e.getCause().getMessage();
							if (mensagem == null && e.getCause().getCause() != null)
								mensagem = e.getCause().getCause().getMessage();
						}
						mensagemErroPersistencia.append(msgNaoInserida + mensagem);
						numLinhasErro++;
						// validaTabelaDependente is true only after createEntity succeeded, so
						// persistent is set when the main record is removed here.
						if (validaTabelaDependente)
							EntityFacadeFactory.getDWFFacade().removeEntity(tabelaPersistencia.getDynamicName(),
									(EntityPrimaryKey) persistent.getPrimaryKey());
						// For invoice headers, a header already stored with the row's AD_IDEXTERNO
						// is removed after a failure.
						if ("Cabeçalhos de notas".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							DynamicVO notaVO = dao.findOne("AD_IDEXTERNO = ?", new Object[] { vo.asString("AD_IDEXTERNO") });
							if (notaVO != null)
								EntityFacadeFactory.getDWFFacade().removeEntity(tabelaPersistencia.getDynamicName(),
										(EntityPrimaryKey) notaVO.getPrimaryKey());
						}
						if (mensagem != null && mensagem.startsWith("Já existe")) {
							DynamicVO entityVO = null;
							if (CIDADES.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
								entityVO = dao.findOne("UF = ? AND NOMECID = ?",
										new Object[] { vo.asBigDecimal("UF"), vo.asString("NOMECID") });
							} else if ("Bairros".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
								entityVO = dao.findOne("NOMEBAI = ?", new Object[] { vo.asString("NOMEBAI") });
							} else if ("Endereços".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
								entityVO = dao.findOne("TIPO = ? AND NOMEEND = ?",
										new Object[] { vo.asString("TIPO"), vo.asString("NOMEEND") });
							} else if ("Grupos de produtos".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
								entityVO = dao.findOne("CODGRUPOPROD = ?", new Object[] { vo.asString(CODGRUPOPROD) });
							}
							if (entityVO != null && (entityVO.asString("AD_IDEXTERNO") == null
									|| entityVO.asString("AD_IDEXTERNO").isEmpty()))
								((FluidUpdateVO) dao.prepareToUpdate(entityVO).set("AD_IDEXTERNO",
										vo.asString("AD_IDEXTERNO"))).update();
							e.printStackTrace();
						} else {
							if (mensagem != null) {
								e.printStackTrace();
								throw e;
							} else {
								e.printStackTrace();
							}
						}
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} catch (Exception e) {
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds an AuthenticationInfo for codUsu and makes it current in a new ServiceContext, so
	 * listeners run as that user; some table descriptions also get session properties.
	 */
	private void setPropertySession(final Tabela tabelaPersistencia, final BigDecimal codUsu) throws Exception {
		DynamicVO usuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
		StringBuilder authID = new StringBuilder();
		// The session ID is "time:user:hash" reduced to an int hash, so each call gets a different
		// value.
		authID.append(System.currentTimeMillis()).append(':').append(usuarioVO.asBigDecimal(CODUSU)).append(':')
				.append(hashCode());
		AuthenticationInfo authInfo = new AuthenticationInfo(usuarioVO.asString("NOMEUSU"),
				usuarioVO.asBigDecimalOrZero(CODUSU), usuarioVO.asBigDecimalOrZero(CODGRUPO),
				authID.toString().hashCode());
		authInfo.makeCurrent();
		ServiceContext sctx = new ServiceContext(null);
		sctx.setAutentication(authInfo);
		sctx.makeCurrent();
		SPBeanUtils.setupContext(sctx);
		JapeSessionContext.putProperty("usuario_logado", codUsu);
		if (TIPOS_DE_NEGOCIACAO.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			JapeSession.putProperty("TipoNegociacao.parcelas.prazoEntrada", "0");
			JapeSession.putProperty("TipoNegociacao.parcelas.prazoParcelas", "30");
			JapeSession.putProperty("TipoNegociacao.parcelas.qtdParcelas", "2");
		} else if ("Impostos de itens de notas".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			JapeSession.putProperty("validar.modificacao.nota.imposto.item", "true");
		} else if (PRODUTOS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			JapeSession.putProperty("save.metro.cubibo.menor.calculado", "true");
		}
	}

	/**
	 * Builds an INSERT from the VO's filled properties, skipping any name that contains
	 * ID_EXTERNO_ or starts with CPL_ or TAB_, and cutting NTA_; returns null when nothing is
	 * left.
	 */
	private String montaInsertNativo(DynamicVO modeloVO, String nomeTabela) throws Exception {
		ImportadorDadosHelper helper = new ImportadorDadosHelper();
		String insert = "INSERT INTO " + nomeTabela + "(:NOME_COLUNA) VALUES(:VALORES)";
		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();
		Iterator<VOProperty> iterator = modeloVO.iterator();
		while (iterator.hasNext()) {
			VOProperty property = iterator.next();
			if (property.getValue() != null && !property.getValue().toString().isEmpty()) {
				if (!property.getName().contains(ID_EXTERNO_) && !property.getName().startsWith("CPL_")
						&& !property.getName().startsWith("TAB_")) {
					if (property.getName().startsWith("NTA_"))
						columns.append(property.getName().substring(4) + ",");
					else
						columns.append(property.getName() + ",");
					if (property.getValue() instanceof BigDecimal) {
						// Numbers are written through doubleValue, so 3 becomes "3.0"; text
						// doubles its single quotes ("O'Brien" becomes 'O''Brien'); timestamps
						// keep only the date, in Oracle or SQL Server syntax.
						values.append(((BigDecimal) property.getValue()).doubleValue() + ",");
					} else if (property.getValue() instanceof String) {
						values.append("'" + ((String) property.getValue()).replace("'", "''") + "',");
					} else if (property.getValue() instanceof Timestamp) {
						String sData = new SimpleDateFormat("dd/MM/yyyy").format((Timestamp) property.getValue());
						values.append(((helper.isOracleDb())
								? "TO_DATE('" + sData + "','DD/MM/YYYY')"
								: "CONVERT(DATE,'" + sData + "', 103)")+ ",");
					}
				}
			}
		}
		if (!(columns.toString().isEmpty()) && !(values.toString().isEmpty())) {
			insert = insert.replace(":NOME_COLUNA", columns.replace(columns.length() - 1, columns.length(), "")).replace(":VALORES",
					values.replace(values.length() - 1, values.length(), ""));
			return insert;
		}
		return null;
	}

	/**
	 * Builds an UPDATE with the same column rules as montaInsertNativo, keyed by natural columns
	 * for six descriptions and by AD_IDEXTERNO otherwise.
	 */
	private String montaUpdateNativo(DynamicVO modeloVO, Tabela tabelaPersistencia) throws Exception {
		ImportadorDadosHelper helper = new ImportadorDadosHelper();
		String where = "";
		if ("Unidades".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODVOL = '" + escapaTexto(modeloVO.asString("CODVOL")) + "'";
		} else if ("Bancos".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODBCO = " + modeloVO.asBigDecimal(CODBCO);
		} else if (AGENCIAS_BANCARIAS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODBCO = " + modeloVO.asBigDecimal(CODBCO) + " AND CODAGE = '" + escapaTexto(modeloVO.asString("CODAGE")) + "'";
		} else if (EMPRESAS_FINANCEIRO.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODEMP = " + modeloVO.asBigDecimal(CODEMP);
		} else if (CONTAS_BANCARIAS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODCTABCOINT = " + modeloVO.asBigDecimal(CODCTABCOINT);
		} else if (PRECOS_POR_PRODUTO.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODPROD = " + modeloVO.asBigDecimal(CODPROD) + " AND NUTAB = " + modeloVO.asBigDecimal(NUTAB);
		} else {
			where = "AD_IDEXTERNO = '" + escapaTexto(modeloVO.asString("AD_IDEXTERNO")) + "'";
		}
		String update = "UPDATE " + tabelaPersistencia.getNome() + " SET :MUDANCA WHERE " + where;
		StringBuilder changes = new StringBuilder();
		Iterator<VOProperty> iterator = modeloVO.iterator();
		while (iterator.hasNext()) {
			VOProperty property = iterator.next();
			if (property.getValue() != null && !property.getValue().toString().isEmpty()) {
				if (!property.getName().contains(ID_EXTERNO_) && !property.getName().startsWith("CPL_")
						&& !property.getName().startsWith("TAB_")) {
					if (property.getName().startsWith("NTA_"))
						changes.append(property.getName().substring(4) + " = ");
					else
						changes.append(property.getName() + " = ");
					if (property.getValue() instanceof BigDecimal) {
						changes.append(((BigDecimal) property.getValue()).doubleValue() + ",");
					} else if (property.getValue() instanceof String) {
						changes.append("'" + ((String) property.getValue()).replace("'", "''") + "',");
					} else if (property.getValue() instanceof Timestamp) {
						String sData = new SimpleDateFormat("dd/MM/yyyy").format((Timestamp) property.getValue());
						changes.append(((helper.isOracleDb())
								? "TO_DATE('" + sData + "','DD/MM/YYYY')"
								: "CONVERT(DATE,'" + sData + "', 103)") + ",");
					}
				}
			}
		}
		if (!(changes.toString().isEmpty())) {
			update = update.replace(":MUDANCA", changes.replace(changes.length() - 1, changes.length(), ""));
			return update;
		}
		return null;
	}

	/**
	 * String.valueOf turns null into the text "null" before the quotes are doubled.
	 */
	private String escapaTexto(String valor) {
		return String.valueOf(valor).replace("'", "''");
	}

	/**
	 * Returns the entity name of the table's lowest-numbered instance in TDDINS, or null when the
	 * table has none.
	 */
	private String getInstancia(String nomeTabela) throws Exception {
		String result = null;
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT NOMEINSTANCIA FROM TDDINS\r\n"
				+ "\tWHERE NOMETAB = '" + escapaTexto(nomeTabela.toUpperCase()) + "'\r\n"
				+ "\tAND NUINSTANCIA = (SELECT MIN(NUINSTANCIA) FROM TDDINS\r\n"
				+ "\tWHERE NOMETAB = '" + escapaTexto(nomeTabela.toUpperCase()) + "')");
		ResultSet resultSet = sql.executeQuery();
		try {
			if (resultSet != null)
				while (resultSet.next())
					result = resultSet.getString("NOMEINSTANCIA");
		} finally {
			if (resultSet != null)
				resultSet.close();
		}
		NativeSql.releaseResources(sql);
		JdbcWrapper.closeSession(jdbc);
		return result;
	}

	/**
	 * Copies every column from voAntigo into voNovo by its type, taking the property name with the
	 * prefix cut: "CPL_CEPENTREGA" becomes "CEPENTREGA". Columns without the prefix are copied
	 * under the same name.
	 */
	private void buildVOTable(String prefixo, DynamicVO voAntigo, DynamicVO voNovo,
			Map<Integer, String> columnNames, Map<Integer, String> columnTypes) {
		for (Map.Entry<Integer, String> column : columnNames.entrySet()) {
			String nomeColuna = column.getValue();
			if (column.getValue().startsWith(prefixo)) {
				// replace removes every occurrence of the prefix, not only the leading one.
				nomeColuna = nomeColuna.replace(prefixo, "");
			}
			String tipo = columnTypes.get(column.getKey());
			try {
				if (NUMERO.equalsIgnoreCase(tipo)) {
					voNovo.setProperty(nomeColuna, voAntigo.asBigDecimal(column.getValue()));
				} else if (TEXTO.equalsIgnoreCase(tipo)) {
					voNovo.setProperty(nomeColuna, voAntigo.asString(column.getValue()));
				} else if ("DATA".equalsIgnoreCase(tipo)) {
					voNovo.setProperty(nomeColuna, voAntigo.asTimestamp(column.getValue()));
				}
			} catch (Exception e) {
				// A property that cannot be read or converted is skipped silently.
				e.getStackTrace();
			}
		}
	}

    /**
     * Copies the record's values into a fluid update: "ID_EXTERNO_CODCID" is written as CODCID,
     * read as a number, so the code that enrichment resolved is stored; CPL_ and TAB_ columns are
     * left for the dependent helpers.
     */
    private void buildVOtoUpdateVO(DynamicVO voAntigo, FluidUpdateVO updateVO, Map<Integer, String> columnNames, Map<Integer, String> columnTypes, Tabela tabelaPersistencia) {

        for (Map.Entry<Integer, String> column : columnNames.entrySet()) {

            String nomeColuna = column.getValue();
            String tipo = columnTypes.get(column.getKey());

            if (nomeColuna.startsWith(ID_EXTERNO_)) {
                nomeColuna = nomeColuna.substring(11);
                tipo = NUMERO;
            }

            try {
                if (!nomeColuna.startsWith("CPL_") && !nomeColuna.startsWith("TAB_")) {

                    if (nomeColuna.startsWith("NTA_")) {
                        nomeColuna = nomeColuna.substring(4);
                    }

                    if (NUMERO.equalsIgnoreCase(tipo)) {
                        updateVO.set(nomeColuna, voAntigo.asBigDecimal(nomeColuna));
                    } else if (TEXTO.equalsIgnoreCase(tipo)) {
                        // UF was turned into a numeric code by enrichment, so it is read as a
                        // number despite its text type.
                        if ("UF".equalsIgnoreCase(nomeColuna)) {
                            updateVO.set(nomeColuna, voAntigo.asBigDecimal(nomeColuna));
                            continue;
                        }
                        updateVO.set(nomeColuna, voAntigo.asString(nomeColuna));
                    } else if ("DATA".equalsIgnoreCase(tipo)) {
                        updateVO.set(nomeColuna, voAntigo.asTimestamp(nomeColuna));
                    }
                }

            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        // Address codes possibly filled by the CEP lookup are written even when the file had no
        // such column.
        if (EMPRESAS.equalsIgnoreCase(tabelaPersistencia.getDescricao()) ||
                "Contatos de parceiros".equalsIgnoreCase(tabelaPersistencia.getDescricao()) ||
                PARCEIROS.equalsIgnoreCase(tabelaPersistencia.getDescricao()) ||
                AGENCIAS_BANCARIAS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
            if (voAntigo.asBigDecimal(CODCID) != null) {
                updateVO.set(CODCID, voAntigo.asBigDecimal(CODCID));
            }
            if (voAntigo.asBigDecimal(CODBAI) != null) {
                updateVO.set(CODBAI, voAntigo.asBigDecimal(CODBAI));
            }
            if (voAntigo.asBigDecimal(CODEND) != null) {
                updateVO.set(CODEND, voAntigo.asBigDecimal(CODEND));
            }
        }

    }

    /**
     * Copies only the columns that carry the given prefix: "CPL_ID_EXTERNO_CODCIDENTREGA" becomes
     * CODCIDENTREGA, read as a number.
     */
    private void buildVOtoUpdateVOPrefix(String prefixo, DynamicVO voAntigo, FluidUpdateVO updateVO, Map<Integer, String> columnNames, Map<Integer, String> columnTypes) {

        for (Map.Entry<Integer, String> column : columnNames.entrySet()) {

            String nomeColuna = column.getValue();
            String tipo = columnTypes.get(column.getKey());

            try {
                if (nomeColuna.startsWith(prefixo)) {
                    if (nomeColuna.startsWith(prefixo + ID_EXTERNO_)) {
                        nomeColuna = nomeColuna.replace(prefixo + ID_EXTERNO_, "");
                        tipo = NUMERO;
                    } else if (nomeColuna.startsWith(prefixo)) {
                        nomeColuna = nomeColuna.replace(prefixo, "");
                    }

                    if (NUMERO.equalsIgnoreCase(tipo)) {
                        updateVO.set(nomeColuna, voAntigo.asBigDecimal(nomeColuna));
                    } else if (TEXTO.equalsIgnoreCase(tipo)) {
                        if ("UF".equalsIgnoreCase(nomeColuna)) {
                            updateVO.set(nomeColuna, voAntigo.asBigDecimal(nomeColuna));
                            continue;
                        }
                        updateVO.set(nomeColuna, voAntigo.asString(nomeColuna));
                    } else if ("DATA".equalsIgnoreCase(tipo)) {
                        updateVO.set(nomeColuna, voAntigo.asTimestamp(nomeColuna));
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Imports a ZIP in dependency order: standard tables in the JSON sequence, then numbered other
     * tables in ascending number, then the rest; nothing is imported when any file lacks a grant.
     */
    private void importaZIP(String nomeArquivo, InputStream conteudoArquivo, BigDecimal codUsu, Boolean isLogFinal, Boolean isAtualizar, Boolean isRegras, String regraEndereco) throws Exception {
        HashMap<String, File> mapFiles = converteZipParaMap(conteudoArquivo);
        LinkedHashMap<String,File> mapFilesOrdenado = new LinkedHashMap<>();
        List<String> tabelasSemAcesso = new ArrayList<>();

        // The standard files come first because the LinkedHashMap keeps insertion order; files
        // matched in none of the three passes, such as non-CSV entries, are not imported.
        executaTabelasComPadrao(mapFiles, mapFilesOrdenado);

        List<String> sequenciaOrdenada = new ArrayList<>();
        List<String> sequenciaFinal = new ArrayList<>();
        dividirOrdenacao(mapFiles, sequenciaOrdenada, sequenciaFinal);

        executaTabelasSemPadrao(mapFiles, sequenciaOrdenada, mapFilesOrdenado, true);
        executaTabelasSemPadrao(mapFiles, sequenciaFinal, mapFilesOrdenado, false);

        // Verifica se tem acesso de importar as tabelas
        for (Map.Entry<String,File> mapOrdenado : mapFilesOrdenado.entrySet()) {
            // Users other than zero need a grant for every file; the missing ones are gathered so
            // that all of them can be reported together.
            if (codUsu.intValue() != 0){
                if (!pesquisarPermissaoAcesso(mapOrdenado.getKey(), codUsu)) {
                    tabelasSemAcesso.add(mapOrdenado.getKey());
                }
            }
        }

        if (tabelasSemAcesso.isEmpty()) {
            for (Map.Entry<String,File> mapOrdenado : mapFilesOrdenado.entrySet()) {
                try{
                    // Each file runs in ZIP mode, so a cancel is rethrown and ends the loop here;
                    // the empty-file check then runs for each file that finished.
                    importaCSV(mapOrdenado.getKey(), new FileInputStream(mapOrdenado.getValue()), codUsu, isLogFinal, true, isAtualizar, isRegras, regraEndereco);
                }
                catch (CancelProcessException e){
                    break;
                }
                verificaCsvVazioNoZip(mapOrdenado.getKey());
            }
            // When the whole archive produced no rows, the ZIP itself is logged as empty.
            if ((qtdRegistros - numLinhasErro) == 0 && numLinhasErro == 0) {
                isErroCsvVazio = true;
                gravaDetalheLog(codlil, nomeArquivo, null, null, "ERRO", msgNenhumRegistro);
            }
        } else {
            isErro = true;
            for (String tabelaSemAcesso : tabelasSemAcesso) {
                setProgressMsg("Importação interrompida: Divergência entre acesso x usuário.");
                gravaDetalheLog(codlil, tabelaSemAcesso, null, null, "ERRO", msgNaoInserida + "Usuário não possui permissão para importar esta tabela.");
            }
        }
        resultadoImportacao(nomeArquivo, isLogFinal);
    }

    /**
     * Sorts the non-standard CSV files: "NN - name.csv" files of known other tables are ordered by
     * NN, and all others go to the end in map order.
     */
    private void dividirOrdenacao(HashMap<String, File> mapFiles, List<String> sequenciaOrdenada, List<String> sequenciaFinal) throws Exception {
        SortedMap<Integer, String> mapOrdenacao = new TreeMap<>();
        ImportadorDadosHelper importadorDadosHelper = new ImportadorDadosHelper();

        for (String nomeArquivo : mapFiles.keySet()) {
            if (nomeArquivo.endsWith(".csv")) {
                Tabela tabela = importadorDadosHelper.buscarTabelaJSON(nomeArquivo);
                if (nomeArquivo.contains("-")) {
                    // TABELAS QUE SÃO ORDENADAS PELA NUMERAÇÃO DO ARQUIVO
                    // FICAM SEPARADAS DA ORDENAÇÃO PADRÃO
                    String numeroEmTexto = nomeArquivo.split("-", 2)[0].trim();
                    // The part after the first "-" is the real file name; for example, "02 -
                    // tgfvei.csv" is ordered at 2 when TGFVEI is among demaisTabelas.
                    String nomeCSVSemNumero = nomeArquivo.split("-", 2)[1].trim();
                    // DESCOBRE O NOME DO CSV E REALIZA BUSCA DE SE É PADRÃO JSON OU NÃO
                    tabela = importadorDadosHelper.buscarTabelaJSON(nomeCSVSemNumero);
                    if (tabela == null) {
                        try {
                            Integer numero = Integer.parseInt(numeroEmTexto);
                            // VERIFICA SE O CSV ESTÁ NA LISTA DE DEMAIS TABELAS
                            if (demaisTabelas.contains(nomeCSVSemNumero.replace(".csv", "").toUpperCase())) {
                                // The TreeMap sorts by number; two files with the same number keep
                                // only the last one seen.
                                mapOrdenacao.put(numero, nomeArquivo);
                            } else {
                                sequenciaFinal.add(nomeArquivo);
                            }
                        } catch (Exception e) {
                            // A prefix that is not a number sends the file to the end of the list.
                            sequenciaFinal.add(nomeArquivo);
                        }
                    }
                } else {
                    // SE TABELA [ARQUIVO].CSV NÃO ESTIVER NO PADRÃO JSON VAI PARA O FIM DA SEQUÊNCIA
                    if (tabela == null) {
                        sequenciaFinal.add(nomeArquivo);
                    }
                }
            }
        }

        if (!mapOrdenacao.isEmpty()) {
            for(Map.Entry<Integer,String> ordem : mapOrdenacao.entrySet()){
                sequenciaOrdenada.add(ordem.getValue());
            }
        }
    }

    /**
     * For each table in the JSON import sequence, finds its CSV by exact name or by the part after
     * "-" (ignoring case) and adds it under the JSON CSV name.
     */
    private void executaTabelasComPadrao(HashMap<String, File> mapFiles, LinkedHashMap<String, File> mapFilesOrdenado) throws Exception {
        ImportadorDadosHelper importadorDadosHelper = new ImportadorDadosHelper();
        List<String> sequencia = importadorDadosHelper.buscarSequenciaImportacaoJSON();

        for (String nomeTabela : sequencia) {
            Tabela tabela = importadorDadosHelper.buscarTabelaJSON(nomeTabela);
            File arquivoCSV = mapFiles.get(tabela.getCsv());

            if (arquivoCSV == null) {
                for (Map.Entry<String,File> map : mapFiles.entrySet()) {
                    if (map.getKey().contains("-")) {
                        if (tabela.getCsv().equalsIgnoreCase(map.getKey().split("-", 2)[1].trim())) {
                            arquivoCSV = mapFiles.get(map.getKey());
                            break;
                        }
                    }
                }
            }

            if (arquivoCSV != null) {
                mapFilesOrdenado.put(tabela.getCsv(), arquivoCSV);
            }
        }
    }

    /**
     * Copies listed files in list order; numbered ones are stored under the name without the "NN -
     * " prefix.
     */
    private void executaTabelasSemPadrao(HashMap<String, File> mapFiles, List<String> sequencia, LinkedHashMap<String, File> mapFilesOrdenado, boolean isOrdenadas) {
        for (String nomeTabela : sequencia) {
            File arquivoCSV = mapFiles.get(nomeTabela);
            if (arquivoCSV != null) {
                if (isOrdenadas) nomeTabela = nomeTabela.split("-", 2)[1].trim();
                mapFilesOrdenado.put(nomeTabela, arquivoCSV);
            }
        }
    }

    /**
     * Extracts every entry into the repository's Importacao folder and maps file name to file;
     * directories are put in the map too.
     */
    private HashMap<String, File> converteZipParaMap(InputStream conteudoArquivo) throws Exception {

        String destPath = SWRepositoryUtils.getBaseFolder().getAbsolutePath() + File.separator + "Importacao";
        File destDir = new File(destPath);
        HashMap<String,File> mapFiles = new HashMap<>();

        byte[] buffer = new byte[1024];
        ZipInputStream zis = new ZipInputStream(conteudoArquivo);
        ZipEntry zipEntry = zis.getNextEntry();
        while (zipEntry != null) {
            File newFile = newFile(destDir, zipEntry);
            if (zipEntry.isDirectory()) {
                if (!newFile.isDirectory() && !newFile.mkdirs()) {
                    throw (IOException) SKError.registry(TSLevel.ERROR, "CORE_E07524", new IOException(msgFalhaDiretorio + newFile));
                }
            } else {
                File parent = newFile.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw (IOException) SKError.registry(TSLevel.ERROR, "CORE_E07523", new IOException(msgFalhaDiretorio + parent));
                }

                // write file content
                FileOutputStream fos = new FileOutputStream(newFile);
                int len;
                try{
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }finally {
                    fos.close();
                }
            }
            // Keys are lower-cased except the exact name "TGFIPI.csv"; entries with the same name
            // in different folders replace each other.
            mapFiles.put(newFile.getName().equals("TGFIPI.csv") ? newFile.getName() : newFile.getName().toLowerCase(), newFile);
            zipEntry = zis.getNextEntry();
        }
        zis.closeEntry();
        zis.close();

        return mapFiles;
    }

    /**
     * Logs a CSV of a ZIP as empty by comparing the running totals with the snapshots taken after
     * the previous file.
     */
    private void verificaCsvVazioNoZip(String nomeCSV) throws Exception {
        int qtdRegistrosPorCsv = 0;
        int qtdLinhasErroPorCsv = 0;
        // A zero snapshot means nothing was counted yet, so the whole total belongs to this file;
        // for example totals 5 and then 5 again give 5 and then 0 for the second file.
        if (qtdRegistrosIteracaoAnterior == 0){
            qtdRegistrosIteracaoAnterior = qtdRegistros;
            qtdRegistrosPorCsv = qtdRegistrosIteracaoAnterior;
        }
        else {
            qtdRegistrosPorCsv = qtdRegistros - qtdRegistrosIteracaoAnterior;
            qtdRegistrosIteracaoAnterior = qtdRegistros;
        }

        if (qtdLinhasErroIteracaoAnterior == 0){
            qtdLinhasErroIteracaoAnterior = numLinhasErro;
            qtdLinhasErroPorCsv = qtdLinhasErroIteracaoAnterior;
        }
        else {
            qtdLinhasErroPorCsv = numLinhasErro - qtdLinhasErroIteracaoAnterior;
            qtdLinhasErroIteracaoAnterior = numLinhasErro;
        }
        // The condition reduces to "this file added no records".
        if ((qtdRegistrosPorCsv - qtdLinhasErroPorCsv) == 0 && qtdLinhasErroPorCsv == 0) {
            isErroCsvVazio = true;
            gravaDetalheLog(codlil, nomeCSV, null, null, "ERRO", msgNenhumRegistro);
        }
    }

    /**
     * Clears the per-run counters, flags and progress text; codlil, the validation flags,
     * msgIdExterno and verServico are left as they are.
     */
    private void inicializarVariaveisGlobais() {
        numLinhasErro = 0;
        numLinhasAtualizadas = 0;
        qtdRegistros = 0 ;
        qtdRegistrosIteracaoAnterior = 0;
        qtdLinhasErroIteracaoAnterior = 0;
        isErroCsvVazio = false;
        isErro = false;
        isCanceled = false;
        isPararProcesso = false;
        msgProgresso.setLength(0);
    }

    /**
     * Replaces an ID_EXTERNO_<campo> value with the code of the dynamicName record whose
     * AD_IDEXTERNO matches; campoAlvo names the source column when it differs. With no match, the
     * VO is left unchanged.
     */
    private void setIDMeldaria(DynamicVO vo, String dynamicName, String campo, String campoAlvo) throws Exception {

        JapeWrapper dao = JapeFactory.dao(dynamicName);
        if (vo.containsProperty(ID_EXTERNO_+campo)) {
            // For example, ID_EXTERNO_CODCID = "15555" finds the Cidade whose AD_IDEXTERNO is
            // "15555" and copies its CODCID.
            DynamicVO entityVO = (vo.asString(ID_EXTERNO_+campo) != null) ?dao.findOne("AD_IDEXTERNO = ?",new Object[]{vo.asString(ID_EXTERNO_+campo)}  ):null;
            if (entityVO != null) {
                if (campoAlvo == null){
                    vo.setProperty(campo, entityVO.asBigDecimal(campo));
                }else vo.setProperty(campo, entityVO.asBigDecimal(campoAlvo));
            }
        }

    }

    /**
     * Parses a cell as a decimal, reading a comma as the decimal point and dropping newlines;
     * empty or invalid text returns null.
     */
    private BigDecimal getValidNumber(String column) {

        try {
            column = column.replace(",", ".").replace("\n", "");
            return new BigDecimal(StringUtils.getNullAsEmpty(column));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds " 00:00:00" when the value has no time, then parses it as dd/MM/yyyy HH:mm:ss.
     */
    private Timestamp getValidTimestamp(String column) throws Exception {
        try {
            String formatTimeStamp = validTimestamp(column);
            return TimeUtils.toTimestamp(formatTimeStamp, "dd/MM/yyyy HH:mm:ss");
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Keeps only digits and uses the first four as HHmm: "08:30" gives 830, "08:30:15" gives 830,
     * and "8:30" (three digits) is rejected.
     */
    public BigDecimal getValidTime(String column) throws Exception {
        String cleanColumn = column.replaceAll("[^0-9]", "");
        if (cleanColumn.length() < 4) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07975", new Exception("Campo Hora preenchido incorretamente. (Formato esperado: 23:59)"));
        }
        try {
            String firstFourDigits = cleanColumn.substring(0, 4);
            Long timeLong = Long.parseLong(firstFourDigits);
            return BigDecimal.valueOf(timeLong);
        } catch (NumberFormatException e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07976", new Exception("Campo Hora contém caracteres inválidos. Apenas números são permitidos.", e));
        }
    }

    /**
     * A value without "/" is not a date and is rejected with the expected-format message.
     */
    private String validTimestamp(String column) throws Exception {
        try {
            column = column.replace("\n", "");
            if (!column.contains(":")){
                column += " 00:00:00";
            }
            if (!column.contains("/")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07977", new Exception("Campo Hora preenchido incorretamente. (Formato esperado: 01/01/1900 23:59:59)"));
            }
            return column;
        } catch (Exception e) {
            throw e;
        }
    }

    private Boolean contemElemento(List<Pesquisa> tabelasResult, String nome) {
        for (Pesquisa pesquisa : tabelasResult) {
            if (pesquisa.getNome().equalsIgnoreCase(nome)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the upload under Importacao using only the last part of the client's name, replacing
     * any file of the same name; a write failure is only printed.
     */
    private static File getOnRepoCsvFolder(FileItem fileItem) throws IOException {
        File base = SWRepositoryUtils.getBaseFolder();
        File csvFolder = new File(base, "Importacao");
        csvFolder.mkdirs();
        
        String fileName = new File(fileItem.getName()).getName();
        String filePath = csvFolder.getPath() + File.separator + fileName;
        
        File storeFile = new File(filePath);
        try {
            fileItem.write(storeFile);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return storeFile;
    }

    /**
     * Finds an entity's tables from a template name: the ENTIDADE_ prefix is cut and the rest
     * compared, ignoring case, with each entity key after createNameZIP.
     */
    private List<Tabela> getListTabelaToJson(String zipName) throws Exception {
        ImportadorDadosHelper importadorDadosHelper = new ImportadorDadosHelper();
        zipName = zipName.replace(ENTIDADE_, "");
        List<Entidade> entidades = importadorDadosHelper.buscarEntidades();
        for (Entidade entidade : entidades) {
            if (createNameZIP(entidade.getChave()).equalsIgnoreCase(zipName)) {
                return entidade.getTabela();
            }
        }
        return null;
    }

    /**
     * Lower-cases the key, turns spaces and "/" into "_" and drops commas: "A, B/C" becomes
     * "a_b_c.zip".
     */
    private String createNameZIP(String nome) {
        return nome.toLowerCase().replace(" ", "_").replace(",", "").replace("/", "_") + ".zip";
    }

    /**
     * Resolves an entry inside destinationDir and throws when its canonical path falls outside
     * that folder, as "../x.csv" would.
     */
    private static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());

        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw (IOException) SKError.registry(TSLevel.ERROR, "CORE_E06915", new IOException("A entrada está fora do diretório de destino: " + zipEntry.getName()));
        }

        return destFile;
    }

    /**
     * "log" formats HH:mm:ss; any other mode formats yyyyMMddHHmm for file names.
     */
    private String getData(Date date, String tipo){
        String formato = "";
        if("log".equalsIgnoreCase(tipo)){
            formato = "HH:mm:ss";
        }else formato = "yyyyMMddHHmm";
        DateFormat dateFormat = new SimpleDateFormat(formato);
        return dateFormat.format(date);
    }

	// Closing HTML of the help page: "Sim" shows examples of the standard registers,
	// any other value shows examples of the TGFVEI, TCBEMP and TGFCTB tables.
	private String geraHtmlFooter(String padrao) {
	    StringBuilder s = new StringBuilder();

	    if ("Sim".equalsIgnoreCase(padrao)) {

	        s.append("  <div class=\"div002\">\r\n" +
	                "    <h2>Exemplos de <span class=\"italico\">templates</span> preenchidos</h2>\r\n" +
	                "    <p>A seguir estão apresentados três exemplos de <span class=\"italico\">templates</span>     preenchidos, sendo eles de empresas, parceiros e produtos.</p>\r\n" +

	                "\r\n" +
	                "<p></p>\r\n" +
	                "<p></p>\r\n" +
	                "    <p class=\"p002\"></p>\r\n" +
	                "\r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de cidades</h3>\r\n" +
	                "<div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;NOMECID;UF;CODMUNFIS\r\n" +
	                "<br> \r\n" +
	                "            12345;UBERLANDIA;47;147</p>\r\n" +
	                "\r\n" +
	                "</div>\r\n" +
	                "\r\n" +
	                "\r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de bairros</h3>\r\n" +
	                "<div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;NOMEBAI\r\n" +
	                "<br>\r\n" +
	                "            2222;LIBERDADE</p>\r\n" +
	                "\r\n" +
	                "</div>\r\n" +
	                "\r\n" +
	                "\r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de endereços</h3>\r\n" +
	                "<div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;NOMEEND;TIPO\r\n" +
	                "<br>\r\n" +
	                "            1234;das palmeiras;Rua</p>\r\n" +
	                "\r\n" +
	                "    </div>\r\n" +
	                "\r\n" +
	                "\r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de empresas</h3>\r\n" +
	                "    <div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;CGC;ID_EXTERNO_CODBAI;ID_EXTERNO_CODCID;NOMEFANTASIA;RAZAOABREV;RAZAOSOCIAL;EMAIL;\r\n" +
	                "            TELEFONE;INSCESTAD;ID_EXTERNO_CODEND;NUMEND;CEP;SIMPLES;CODREGTRIB\r\n" +
	                "<br>\r\n" +
	                "            36;24753500000162;22;2;\r\n" +
	                "            Exemplo;Exemplo LTDA;Exemplo Sistemas LTDA;exemplo@exemplo.example;34999999999;44455566677;\r\n" +
	                "            31;121;38405000;N;3</p>\r\n" +
	                "\r\n" +
	                "    </div>\r\n" +
	                "\r\n" +
	                "\r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de parceiros</h3>\r\n" +
	                "    <div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;ID_EXTERNO_CODBAI;ID_EXTERNO_CODCID;ID_EXTERNO_CODEND;NOMEPARC;TIPPESSOA;\r\n" +
	                "            CEP;NUMEND;RAZAOSOCIAL;CGC_CPF;EMAIL;TELEFONE;IDENTINSCESTAD;ATIVO;FORNECEDOR;CLIENTE;OBSERVACOES;\r\n" +
	                "            CPL_ID_EXTERNO_CODBAIENTREGA;CPL_ID_EXTERNO_CODCIDENTREGA;CPL_ID_EXTERNO_CODENDENTREGA;CPL_CEPENTREGA;\r\n" +
	                "            CPL_NUMENTREGA\r\n" +
	                "            <br>\r\n" +
	                "            221292;24687;15555;23441;Loja Modelo;J;38400000;1678;Loja Modelo LTDA;40197471000156;\r\n" +
	                "            modelo@modelo.example;34999999999;00112233445;S;N;S;Importação teste;24687;15555;23441;38400000;1678</p>\r\n" +
	                "\r\n" +
	                "    </div>\r\n" +
	                "\r\n" +
	                "            \r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de produtos</h3>\r\n" +
	                "    <div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;ID_EXTERNO_CODGRUPOPROD;CODVOL;DESCRPROD;UNIDADE;USACODBARRASQTD;REFERENCIA;\r\n" +
	                "            TEMIPICOMPRA;TEMIPIVENDA;MARCA;REFFORN\r\n" +
	                "            <br>\r\n" +
	                "            19921222;7000000;UN;Batata Chips;M;N;912831028;20052000;N;N;Btt;9004502</p>\r\n" +
	                "\r\n" +
	                "    </div>\r\n" +
	                "\r\n");
	    } else {
	        s.append("  <div class=\"div002\">\r\n" +
	                "    <h2>Exemplos de <span class=\"italico\">templates</span> preenchidos</h2>\r\n" +
	                "    <p>A seguir estão apresentados três exemplos de <span class=\"italico\">templates</span>     preenchidos, sendo eles das tabelas TGFVEI, TCBEMP e TGFCTB.</p>\r\n" +
	                "\r\n" +
	                "    <p></p>\r\n" +
	                "    <p></p>\r\n" +
	                "    <p class=\"p002\"></p>\r\n" +
	                "\r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> da tabela TGFVEI</h3>\r\n" +
	                "    <div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;AFERICAO;ATIVO;CODCID;CODMOTORISTA;CODPARC;CODQUEST;CODVEICULO;COMBUSTIVEL;EMITEEXPED;\r\n" +
	                "            EMPPARC;PESOMAX;PLACA;PROPRIO;RESTRICAO;TIPOAFERICAO;VIATRANSP;ANOFABRIC;ANOMOD;ANTT;CAPPOTCIL;\r\n" +
	                "            CATEGORIA;CHASSIS;CMKG;CODBEM;CODCENCUS;CODEMBARCACAO;CODEMPFOLHA;CODFORMFRETE;CODFUNC;\r\n" +
	                "            CODMARCAMOD;CODPARCPROPANTT;CODPROD;CONDVEI;CONDVIN;COR;CORDENATRAN;CORFAB;DISTEIXOS;ESPECIETIPO;\r\n" +
	                "            ESPVEI;MARCAMODELO;MAXLOTACAO;M3MAX;NOMEEMBARCACAO;NUMMOTOR;POTENCIA;RENAVAM;SERIAL;\r\n" +
	                "            TARA;TIPFORMFRETE;TIPINT;TIPO;TIPOCAR;TIPOCOMBUST;TIPOEMBARCACAO;TIPOPROP;TIPOROD;TIPOVEICULO;\r\n" +
	                "            TIPVEI;VLRDEPRECMENSAL;VLRSEGMENSAL;VOLTAGEM\r\n" +
	                "            <br>\r\n" +
	                "            2212;N;S;5357;0;0;0;3;F;S;P;0;HEX4714;S;0;K;R;2020;2020;TESTE;;;RTDIWHI123123;100;;0;2122;0;;;2150B;;;1;N;BRANCO;\r\n" +
	                "            120;BRANCO;1;CARRO;CARRO;FOX CONNECT;5;100;EMBARCAÇÃO;1245466469892;118;97795555451155;\r\n" +
	                "            AS5D46;10;;1;;;1;;0;;1;10;10;10;110</p>\r\n" +
	                "\r\n" +
	                "    </div>\r\n" +
	                "\r\n" +
	                "           \r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> da tabela TCBEMP</h3>\r\n" +
	                "    <div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;ACEITARHISTZERO;ACEITARVLRLANC;CODEMP;CODEMPPLACTA;CODINSTRESP;CONTADOR;CRC;DEREX;\r\n" +
	                "            DIFFCONT;DTABERTURA;DTFIMPERCTB;DTINICPERCTB;EMPCONSOLIDA;FORMATRIB;INDADMFUNCLU;INDALIQCSLL;INDAREACOM;INDATIVEXT;\r\n" +
	                "            INDATIVRURAL;INDCAPINF;INDCOMEXP;INDCOPADOMUNDO;INDDOAELEIT;INDECOMTI;INDFIN;INDINOVTEC;INDLUCEXP;INDOLIMPIADAS;\r\n" +
	                "            INDOPEXT;INDOPVINC;INDPADIS;INDPAISAPAIS;INDPARTCOLIG;INDPARTCONS;INDPARTEXT;INDPATVD;INDPGTOEXT;INDPGTOREM;\r\n" +
	                "            INDPJENQUAD;INDPJHAB;INDPOLOAM;INDRECAP;INDRECEXT;INDRECINE;INDRECOPA;INDRECRECEITA;INDREDISEN;INDREICOMP;INDREIDI;\r\n" +
	                "            INDREIF;INDRENDSERV;INDREPENEC;INDREPES;INDREPNBLREDES;INDRESIDUOSSOLID;INDRETAERO;INDRETID;INDROYPAG;INDROYREC;\r\n" +
	                "            INDVENDEXP;INDZONEXP;MASCCTA;NUMLOTESAUT;OPTEXTRTT;OPTPAES;OPTREFIS;PERCRATEIO;SIMBVLRNEG;TIPPERIODO;UTILCENCUS;\r\n" +
	                "            UTILPROJ;APURCSLL;ARQLOGOMARCA;CABDEM;CODCTACTBENCRES;CODEMPORIG;CTAREDAUT;DIGCTA;FORMAAPUR;FORMAAPURI;INDMUDANCPC;\r\n" +
	                "            NROLOTEMNUALFIM;NROLOTEMNUALINI;NROORDEM;NROORDEM_R;NUMDIARIO;PERALTQDCOM;PJSUJEITACSLL;REFERENCIA;TIPATUALSALDOS;\r\n" +
	                "            TIPENT;TIPESCPRE;TPOEMPRESA;UFCRCCONTADOR;ULTPAGDIARIO;USAEMPAUXCTBZ\r\n" +
	                "            <br>\r\n" +
	                "            TCBEMP 01;S;S;53;53;3;TESTE;0;S;N;07/07/2021 00:00:00;12/12/2021 00:00:00;07/07/2021 00:00:00;N;7;N;S;N;S;N;S;N;S;N;S;N;\r\n" +
	                "            S;N;S;N;S;N;S;N;S;N;S;N;S;N;S;N;S;N;S;N;1;S;N;S;N;S;N;S;N;S;N;S;N;S;N;S;123456;R;S;N;S;0.5;2;B;S;N;D;TESTE;TESTE;0;53;0;\r\n" +
	                "            1;T;T;0;456;123;234;345;567;N;3;01/08/2021;L;03;L;1;MG;456;S</p>\r\n" +
	                "\r\n" +
	                "    </div>\r\n" +
	                "\r\n" +
	                "            \r\n" +
	                "    <h3>Exemplo de <span class=\"italico\">template</span> da tabela TGFCTB</h3>\r\n" +
	                "    <div class=\"scrollmenu\">\r\n" +
	                "\r\n" +
	                "        <p class=\"p001\">AD_IDEXTERNO;CENCUSCONST;CODTIPOPER;CTACTBCONST;CODCTACTB;DC;LANCAMENTO;PROJCONST;SEQUENCIA;SINTETIZA;\r\n" +
	                "            TIPDT;CODCENCUS;CODCTACTBTRANS;CODEMP;CODHISTCTB;CODPROJ;CTACTBCONSTTRANS;FORMULA;HISTORICO;TIPCTBZCOMPANY;\r\n" +
	                "            TIPEMPCOMPANY;TIPOEMPORIG\r\n" +
	                "            <br>\r\n" +
	                "            901;S;1000;S;0;C;123;N;4;S;B;010500;0;4;0;R;N;4000;TESTE;E;M;C</p>\r\n" +
	                "\r\n" +
	                "    </div>\r\n" +
	                "\r\n");
	    }

	    // Both variants end with the same help list and close the body and html tags that
	    // geraHtmlHeader opened.
	    s
	            .append(" <br>     <h2>Maiores informações</h2>\r\n" +
	                    "        <p>Para mais informações consulte o <span class=\"negrito-sublinhado\">Manual do Sistema</span> na <span class=\"negrito-sublinhado\">Central de Ajuda</span> e os links abaixo:</p>\r\n" +
	                    "    \t\t  <ul>\r\n" +
	                    "    \t\t    <li><a href=\"https://ajuda.exemplo.example/hc/pt-br/articles/5874837664023-Importador-de-dados\">Central de Ajuda do Importador de Dados</a></li>\r\n" +
	                    "    \t\t    <li><a href=\"https://ajuda.exemplo.example/hc/pt-br/articles/360044597294-Dicion%C3%A1rio-de-Dados\">Central de Ajuda do Dicionário de Dados</a></li>\r\n" +
	                    "    \t\t    <li><a href=\"https://ajuda.exemplo.example/hc/pt-br/articles/360044603894-DBExplorer\">Central de Ajuda do DBExplorer</a></li>\r\n" +
	                    "    \t\t    <li><a href=\"https://www.youtube.com/watch?v=ZEJWGODXRAw\">[Vídeo] Criação da coluna AD_IDEXTERNO</a></li>\r\n" +
	                    "    \t\t    <li><a href=\"https://docs.google.com/document/d/1CaMV_ALUeHxXker2xe90iV4EC8Ifgdk0-cjNUQoMw6s/edit?usp=sharing\">Dúvidas frequentes</a></li>\r\n" +
	                    "    \t\t  </ul>" +
	                    "<img class=\"img-logo-meldaria\" src=\"https://www.exemplo.example/wp-content/uploads/2021/02/logoexemplo-1.png\"> " +
	                    " </div>\r\n" +
	                    "\r\n" +
	                    "</body>\r\n" +
	                    "</html>");

	    return s.toString();
	}

	/**
	 * Builds the start of the readme HTML for the data importer. The section on
	 * relationships between tables depends on whether the template follows the
	 * importer standard ("Sim").
	 */
	private String geraHtmlHeader(String padraoImportador) {
		
		StringBuilder builder = new StringBuilder();
		// Inline styles and the page title; the classes defined here are used by the help text,
		// montaTabela and the footer.
		builder.append("<!DOCTYPE html> \r\n" + 
				"<html>\r\n" + 
				"<head>\r\n" + 
				"    <link href='https://fonts.googleapis.com/css?family=Roboto' rel='stylesheet'>\r\n" + 
				"<style>\r\n" + 
				"\r\n" + 
				"    .div001 {\r\n" + 
				"        margin-left: 250px;\r\n" + 
				"     margin-bottom: 30px;\r\n" + 
				"     text-align: justify;\r\n" + 
				"        width: 70%;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .div003 {\r\n" + 
				"        margin-left: 100px;\r\n" + 
				"        margin-bottom: 30px;\r\n" + 
				"  text-align: justify;\r\n" + 
				"     width: 80%;\r\n" + 
				"        margin-top: 30px;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .div002 {\r\n" + 
				"        margin-left: auto;\r\n" + 
				"        margin-right: auto;\r\n" + 
				"  text-align: justify;\r\n" + 
				"     width: 80%;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .img-logo {\r\n" + 
				"        height: 300px;\r\n" + 
				"  width: 80%;\r\n" + 
				"     margin-left: 150px;\r\n" + 
				"        margin-top: 5%;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .img-logo-meldaria {\r\n" + 
				"        height: 50;\r\n" + 
				"        width: 200px;\r\n" + 
				"        margin-left: 150px;\r\n" + 
				"        margin-top: 10%;\r\n" + 
				"        float: right;\r\n" + 
				"        margin-bottom: 10%;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .s001 {\r\n" + 
				"     text-align: center;\r\n" + 
				"        margin-bottom: 50px;\r\n" + 
				"        color: #66cc66;\r\n" + 
				"        font-family: 'Roboto';\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .s002 {\r\n" + 
				"     text-align: left;\r\n" + 
				"        margin-bottom: 20px;\r\n" + 
				"        margin-left: auto;\r\n" + 
				"        margin-right: auto;\r\n" + 
				"     text-align: justify;\r\n" + 
				"        line-height: 1.5;\r\n" + 
				"     width: 80%;\r\n" + 
				"        font-family: 'Roboto';" + 
				"        font-size: 18px;" + 
				"        color: #2e3c50;" + 
				"}\r\n" + 
				"\r\n" + 
				"    .center-table {\r\n" + 
				"         margin-left: auto;\r\n" + 
				"         margin-right: auto;\r\n" + 
				"         margin-bottom: 50px;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    h2,h1,h3,h4 {\r\n" + 
				"        font-family: 'Roboto';\r\n" + 
				"        color: #66cc66;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    p {\r\n" + 
				"     font-family: arial, sans-serif;\r\n" + 
				"     font-size: 18px;\r\n" + 
				"        text-align: justify;\r\n" + 
				"        text-indent: 50px;\r\n" + 
				"        line-height: 1.5;\r\n" + 
				"        color: #2e3c50;\r\n" + 
				"        font-family: 'Roboto';" + 
				"}\r\n" + 
				"\r\n" + 
				"    li {\r\n" + 
				"     font-family: arial, sans-serif;\r\n" + 
				"        font-size: 18px;\r\n" + 
				"        text-align: justify;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .p001 {\r\n" + 
				"        font-family: arial, sans-serif;\r\n" + 
				"        font-size: 18px;\r\n" + 
				"        font-style: italic;  \r\n" + 
				"        text-align: justify;\r\n" + 
				"        text-indent: 0px;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .p002 {\r\n" + 
				"        margin-bottom: 50px;\r\n" + 
				"        text-align: justify;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    table {\r\n" + 
				"        font-family: arial, sans-serif;\r\n" + 
				"        border-collapse: collapse;\r\n" + 
				"     width: 80%;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    td, th {\r\n" + 
				"        border: 1px solid #0c0c0c;\r\n" + 
				"        text-align: left;\r\n" + 
				"        padding: 8px;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .th-center {\r\n" + 
				"        border: 1px solid #0c0c0c;\r\n" + 
				"        text-align: center;\r\n" + 
				"        padding: 8px;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    tr:nth-child(even) {\r\n" + 
				"        background-color:#f2f0ef;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .tr-white{\r\n" + 
				"        background-color: rgb(134, 45, 45);\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    div.scrollmenu {\r\n" + 
				"        background-color:#f2f0ef;\r\n" + 
				"        overflow: auto;\r\n" + 
				"        white-space: nowrap;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				".center-img {\r\n" + 
				"  display: block;\r\n" + 
				"  margin-left: auto;\r\n" + 
				"  margin-right: auto;\r\n" + 
				"  width: 95%;\r\n" + 
				"}\r\n" + 
				"    div.scrollmenu p {\r\n" + 
				"        display: inline-block;\r\n" + 
				"        color: #2b2727;\r\n" + 
				"        text-align: left;\r\n" + 
				"        padding: 14px;\r\n" + 
				"        text-decoration: none;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    div.scrollmenu a:hover {\r\n" + 
				"        background-color: #777;\r\n" + 
				"}\r\n" + 
				"\r\n" + 
				"    .verde {\r\n" + 
				"        color:#66cc66;\r\n" +
				"    font-weight: bold;\r\n" +
				"}\r\n" + 
				"\r\n" + 
				"    .negrito {\r\n" + 
				"        font-weight: bold;\r\n" + 
				"}\r\n" +
				"\r\n" + 
				"    .italico {\r\n" + 
				"        font-style: italic; \r\n" +
				"}\r\n" +
				"    .negrito-sublinhado {\r\n" + 
				"        font-weight: bold;\r\n" +
				"        text-decoration: underline;\r\n" +
				"}\r\n" +
				"    .margem30 {\r\n" + 
				"        margin-bottom: 30px;\r\n" + 
				"}\r\n" +
				"    .margem-left-150 {\r\n" + 
				"        margin-left: 150px;\r\n" + 
				"}\r\n" +
				"    .margem-left-100 {\r\n" +
				"        margin-left: 100px;\r\n" +
				"}\r\n" +
				"\r\n" + 
				"    .justo {\r\n" +
				"        text-align: justify;\r\n" + 
				"}\r\n" +
				"    .centralizado {\r\n" +
				"        text-align: center;\r\n"+
				"}\r\n" +
				"</style>\r\n" + 
				"</head>\r\n" + 
				"<body>\r\n" + 
				"\r\n" + 
				"    <img class=\"img-logo\" src=\"http://www.nexora.example/files-extras/lps/ind-manual/Topobanner.png\">\r\n" + 
				"\r\n" + 
				"    <div class=\"s001\">\r\n" + 
				"        <h2>Importador de Dados</h2>\r\n" + 
				"</div>");
		builder.append("<div class=\"s002\"> \r\n" + 
				"\r\n" + 
				"        <h2>Introdução</h2>\r\n" + 
				"\r\n" + 
				"        <p>Este documento tem por finalidade orientar quanto às regras e forma de preenchimento \r\n" + 
				"        das colunas dos <span class=\"italico\">templates</span> \r\n" + 
				"        disponíveis para serem baixados e importados no Importador de Dados.\r\n" + 
				"</p>\r\n" + 
				"        \r\n" + 
				"</div>");
		builder.append("<div class=\"s002\">\r\n");
		
		builder.append("\r\n" + 
				"        <h2>Padrão Importador</h2>\r\n" + 
				"\r\n" +
				"        <p>Os <span class=\"italico\">templates</span> disponíveis estão categorizados por dois padrões \r\n" + 
				"           de importação: Os que seguem do importador e os que não seguem. \r\n" + 
				"           Esta indicação está disponível na coluna \"Padrão\" da aba \"Baixar <span class=\"italico\">Templates</span>\" do \r\n" + 
				"           Importador de Dados.</p>\r\n" + 
				"\r\n" + 
				"        <p>Desta forma, os <span class=\"italico\">templates</span> que possuírem a informação \"Sim\", nesta coluna, seguem \r\n" + 
				"           o padrão do importador; já os <span class=\"italico\">templates</span> que possuírem a informação \"Não\", não \r\n" + 
				"           utilizam do padrão. Esta indicação deve ser observada, e seguida, para o correto \r\n" + 
				"           preenchimento dos <span class=\"italico\">templates</span>, e para o bom comportamento da importação de \r\n" + 
				"           dados em si.</p>\r\n" + 
				"\r\n" + 
				"        <p>A seguir estão as diferenças entre os dois tipos de padrão.</p>\r\n" + 
				"\r\n" + 
				"        <h3><span class=\"italico\">Templates</span> que seguem o padrão do importador</h3>\r\n" + 
				"\r\n" + 
				"        <p>Os <span class=\"italico\">templates</span> que seguem o padrão possuem tratativas específicas que \r\n" + 
				"           possibilitam, ao usuário, escolher entre importar <span class=\"italico\">templates</span> contendo apenas as colunas \r\n" + 
				"           essenciais, ou todas as colunas de um determinado cadastro ou movimentação.</p>\r\n" + 
				"\r\n" + 
				"        <p>Além desta, existem tratativas específicas para otimizar o preenchimento dos \r\n" + 
				"           <span class=\"italico\">templates</span> e a importação em si, no que tange o relacionamento de dados através das \r\n" + 
				"           colunas iniciadas com o prefixo  \"ID_EXTERNO_+[nome da coluna]\".</p>\r\n" + 
				"\r\n" + 
				"        <h3><span class=\"italico\">Templates</span> que NÃO seguem o padrão do importador</h3>\r\n" + 
				"\r\n" + 
				"        <p>Os <span class=\"italico\">templates</span> que NÃO seguem o padrão, não possuem as tratativas \r\n" + 
				"           específicas mencionadas para os <span class=\"italico\">templates</span> que seguem o padrão.</p>\r\n" + 
				"\r\n" + 
				"        <p>Estes <span class=\"italico\">templates</span> possuem apenas o \".csv\" contendo todas as colunas presentes na \r\n" + 
				"           respectiva tabela. Além disso, as tratativas para relacionamento de dados, que são as \r\n" + 
				"           colunas iniciadas com o prefixo \"ID_EXTERNO_+[nome da coluna]\", não estão disponíveis \r\n" + 
				"           para <span class=\"italico\">templates</span> que não possuem o padrão do importador.</p>\r\n" + 
				"\r\n" + 
				"        <p>Acesse o manual do Importador de Dados <a href=\"https://ajuda.nexora.example/hc/pt-br/articles/5874837664023-Importador-de-dados\">clicando aqui</a> para consultar mais detalhes.</p>\r\n" + 
				"\r\n");		
		
		// The standard variant explains AD_IDEXTERNO, ID_EXTERNO_ columns, template kinds and the
		// three address rules; the other variant explains only how to relate records by their
		// codes.
		if ("Sim".equalsIgnoreCase(padraoImportador)) { 
			builder.append("\r\n" + 
					"        <h2 class=\"margem30\">Relacionamento entre tabelas</h2>\r\n" + 
					"        <p>Caso o arquivo \".csv\" possua colunas que fazem referência a dados de outras tabelas, a seguir estão apresentadas \r\n" + 
					"           as formas disponíveis para uma correta importação dos arquivos.</p>\r\n" + 
					"\r\n");
			
			builder.append("        <h3>Coluna \"AD_IDEXTERNO\"</h3>\r\n" + 
					"\r\n" + 
					"        <p>Quando os registros do <span class=\"italico\">template</span> a ser importado \r\n" + 
					"        servirem de referência para relacionamento de dados \r\n" + 
					"        com registros de outros <span class=\"italico\">templates</span>, será necessário criar a coluna \"AD_IDEXTERNO\" \r\n" + 
					"        no dicionário de dados do Nexora ERP, bem como o seu índice no banco de dados.</p>\r\n" + 
					"\r\n" + 
					"        <p>Além disso, será necessário adicionar a coluna \"AD_IDEXTERNO\" aos arquivos \".csv\" quando os registros \r\n" + 
					"        dos <span class=\"italico\">templates</span> a serem importados servirem de referência para relacionamento de dados \r\n" + 
					"        com registros de outros <span class=\"italico\">templates</span>. A coluna deve ser criada de acordo com a imagem a seguir:</p>\r\n" + 
					"\r\n" +
					"     <img class=\"center-img\" style=\"border:2px solid black\" \r\n" +
					"        src=\"https://ajuda.nexora.example/hc/article_attachments/1500011197562/mceclip2.png\">\r\n" +
					"\r\n" +
					"        <p>A coluna \"AD_IDEXTERNO\" também será utilizada como chave para verificar se um \r\n" + 
					"        registro que será importado para uma determinada tabela já existe na base. Os registros já \r\n" + 
					"        existentes serão atualizados de acordo com os dados informados no <span class=\"italico\">template</span> \".csv\", caso \r\n" + 
					"        a opção \"Atualizar os registros\" tenha sido selecionada para a pergunta \"Deseja atualizar \r\n" + 
					"        os registros existentes?\" na aba \"Importar Dados\" do Importador de Dados.</p>\r\n" + 
					"\r\n" + 
					"        <p>Caso a opção \"Não atualizar\" tenha sido selecionada, os registros que possuírem o \r\n" + 
					"        valor da coluna \"AD_IDEXTERNO\", coincidente com algum valor na coluna de mesmo \r\n" + 
					"        nome no \".csv\", serão ignorados na importação e os dados já existentes na base serão \r\n" + 
					"        mantidos.</p>\r\n" + 
					"\r\n" + 
					"        <p>Esta coluna deve ser utilizada para preenchimento dos <span class=\"italico\">ID's</span> de cada um dos registros que serão importados \r\n" + 
					"        de acordo com o sistema legado. Estes <span class=\"italico\">ID's</span> serão a referência para a realização dos vínculos existentes \r\n" + 
					"        entre os cadastros e movimentações a serem importados, por isso devem ser corretamente preenchidos \r\n" +
					"        quando forem utilizados, caso contrário os vínculos não serão realizados e irão acarretar em \r\n" +
					"        problemas durante a importação ou inconsistências nos dados importados.</p>\r\n" + 
					"\r\n" + 
					"        <p><a href=\"https://www.youtube.com/watch?v=ZEJWGODXRAw\">Clique aqui</a> para visualizar um vídeo com o procedimento de criação da coluna \"AD_IDEXTERNO\".</p>\r\n" + 
					"\r\n" + 
					"        <p>Conforme mencionado neste documento, é recomendável criar também um índice \r\n" + 
					"        para as colunas \"AD_IDEXTERNO\". Este índice, ao ser criado, irá contribuir, \r\n" +
					"        consideravelmente para uma melhor performance da importação, reduzindo o tempo \r\n" +
					"        necessário para consulta de dados relacionados aos registros que serão processados.</p>\r\n" + 
					"\r\n" +
					"        <p>Abaixo, você poderá visualizar uma imagem com um exemplo de criação de índice \r\n" +
					"        para a coluna \"AD_IDEXTERNO\" na tabela \"TGFPAR\": </p>\r\n" + 
					"\r\n" +
					"     <img class=\"center-img\" style=\"border:2px solid black\" \r\n" +
					"        src=\"https://ajuda.nexora.example/hc/article_attachments/4410942854039/imagem.png\">\r\n" +
					"\r\n" +
					"        <p>Para mais informações sobre a criação de índice para a coluna \"AD_IDEXTERNO\", \r\n" +
					"        você pode consultar também um post na Comunidade Nexora, <a href=\"https://comunidade.nexora.example/t/dica-ja-criou-seu-indice-para-melhorar-a-performance-do-legacy-generico/1210\">clicando aqui</a>.</p>\r\n" +
					"\r\n" +
					"        <p>Para maiores informações sobre a criação de colunas no dicionário de \r\n" +
					"        dados <a href=\"https://ajuda.nexora.example/hc/pt-br/articles/360044597294-Dicion%C3%A1rio-de-Dados\">clique aqui</a> \r\n" +
					"        para acessar a <span class=\"negrito-sublinhado\">Central de Ajuda</span> do Nexora ERP.</p>\r\n" +
					"\r\n" +
					"    </div>");
			
			builder.append("<div class=\"s002\">\r\n" + 
					"\r\n" + 
					"        <h3>Colunas iniciadas com \"ID_EXTERNO\"</h3>\r\n" + 
					"\r\n" + 
					"        <p>Os <span class=\"italico\">templates</span> que possuírem colunas iniciadas com o prefixo  \"ID_EXTERNO_+[nome da coluna]\" \r\n" + 
					"        fazem referência a coluna \"AD_IDEXTERNO\" de outros <span class=\"italico\">templates</span> de tabela, por isso devem ser \r\n" + 
					"        preenchidos com o valor do \"AD_IDEXTERNO\" correspondente ao registro no qual deve ser realizado o vínculo.</p>\r\n" + 
					"\r\n" + 
					"        <p>Um exemplo para esta situação é o <span class=\"italico\">template</span> de empresas, que se relaciona \r\n" + 
					"        com os <span class=\"italico\">templates</span> de bairro,\r\n" + 
					"        cidade e endereço. Desta forma as colunas \"ID_EXTERNO_CODBAI\", \"ID_EXTERNO_CODCID\" e \"ID_EXTERNO_CODEND\" \r\n" + 
					"        do <span class=\"italico\">template</span> de empresas deve ser preenchido com os respectivos valores dos \r\n" + 
					"        registros na coluna \"AD_IDEXTERNO\" \r\n" + 
					"        dos <span class=\"italico\">templates</span> correspondentes.</p>\r\n" + 
					"\r\n" +
					"        <p>Caso seja necessário, é possível referenciar registros em um <span class=\"italico\">template</span> utilizando, \r\n" +
					"        como dado para o vínculo,\r\n" +
					"        o código do Nexora ERP. Para isso é necessário que a coluna iniciada com \"ID_EXTERNO_\", que não será \r\n" +
					"        utilizada, seja removida do arquivo \".csv\"; em seu lugar deverá ser inserida a coluna (com o mesmo nome \r\n" +
					"        no banco de dados) correspondente ao dado a ser vinculado, bastando preenchê-la com o código do Nexora ERP \r\n" +
					"        do registro em questão.</p>\r\n" +
					"\r\n" +
					"        <p>Utilizando novamente o <span class=\"italico\">template</span> de empresas para exemplificar essa situação, \r\n" +
					"        caso seja necessário \r\n" +
					"        utilizar o código de bairro, cidade e endereço do Nexora ERP ao invés dos <span class=\"italico\">ID's</span> externos \r\n" +
					"        nos <span class=\"italico\">templates</span> \r\n" +
					"        correspondentes, basta remover as colunas \"ID_EXTERNO_CODBAI\", \"ID_EXTERNO_CODCID\" e \"ID_EXTERNO_CODEND\" \r\n" +
					"        do arquivo \".csv\", adicionar as colunas \"CODBAI\", \"CODCID\" e \"CODEND\", e preencher as mesmas com os \r\n" +
					"        respectivos códigos de registros que serão utilizados para realizar os vínculos.</p>\r\n" +
					"\r\n" +
					"    </div>\r\n");
			
			builder.append("<div class=\"s002\">\r\n" + 
					"\r\n" + 
					"        <h2>Tipos de <span class=\"italico\">Templates</span></h2>\r\n" + 
					"        <p>Todos os arquivos baixados serão salvos com a extensão \".zip\" por contemplarem, \r\n" + 
					"        pelo menos, um arquivo \".csv\" separados por \";\" e um \"leia-me.html\". Vale destacar que dependendo \r\n" + 
					"        do tipo de <span class=\"italico\">template</span> selecionado haverá mais de um arquivo \".csv\", como veremos a seguir:</p>\r\n" + 
					"\r\n" + 
					"\r\n" + 
					"        <h3><span class=\"italico\">Templates</span> de tabelas</h3>\r\n" + 
					"        <p><span class=\"italico\">Templates</span> de tabelas são os arquivos \".zip\" compostos por um arquivo \".csv\" que \r\n" + 
					"        contém as colunas a serem preenchidas e um arquivo \".html\" com as \r\n" + 
					"        instruções para o preenchimento.</p>\r\n" + 
					"\r\n" + 
					"        <h3><span class=\"italico\">Templates</span> de entidades</h3>\r\n" + 
					"        <p><span class=\"italico\">Templates</span> de entidades são arquivos \".zip\" compostos  pelos arquivos \".csv\" \r\n" + 
					"        de um grupo de tabelas que compõem a entidade selecionada e o arquivo \".html\" \r\n" + 
					"        com as instruções para o preenchimento de cada um dos arquivos.</p>\r\n" + 
					"\r\n" + 
					"\r\n" + 
					"        <h3>Colunas dos <span class=\"italico\">templates</span></h3>\r\n" + 
					"        <p>No momento de baixar os <span class=\"italico\">templates</span>, o Importador de Dados oferece \r\n" + 
					"        duas opções de <span class=\"italico\">download</span> tanto para \r\n" + 
					"        <span class=\"italico\">templates</span> de tabela, quanto \r\n" + 
					"        para os <span class=\"italico\">templates</span> de entidades. São elas:</p>\r\n" + 
					"         \r\n" + 
					"        <h4><span class=\"italico\">Template</span> apenas com as colunas essenciais</h4>\r\n" + 
					"        <p>O arquivo \".zip\" baixado irá conter um arquivo leia-me \".html\" e o(s) \r\n" + 
					"        <span class=\"italico\">template(s)</span> \".csv\" com as colunas essenciais da tabela ou entidade selecionada.</p>\r\n" + 
					"         \r\n" + 
					"        <h4><span class=\"italico\">Template</span> com todas as colunas</h4>\r\n" + 
					"        <p>O arquivo \".zip\" irá conter um arquivo leia-me \".html\" e o(s) \r\n" + 
					"        <span class=\"italico\">template(s)</span> \".csv\" com todas as colunas da tabela ou entidade selecionada.</p>\r\n" + 
					"\r\n" + 
					"        <h2>Busca CEP</h2>\r\n" + 
					"        <p>A fim de se gerar ganho no processo de preenchimento e importação de dados, \r\n" + 
					"        os <span class=\"italico\">templates</span> marcados como \"Padrão\" poderão utilizar o serviço de Busca CEP para o preenchimento automático de dados de Endereço, Cidade e Bairro.</p>\r\n" + 
					"\r\n" + 
					"        <p>Através desta funcionalidade, as colunas referentes a endereço, bairro e cidade deixam de ser essenciais.</p>\r\n" + 
					"\r\n" + 
					"        <p>Assim, antes de realizar a importação, selecione primeiramente, qual regra abaixo será considerada para realizar a importação de endereço: <span class=\"negrito\">Como deseja realizar a importação de Endereço?</span></p>\r\n" + 
					"\r\n" + 
					"        <span class=\"negrito\">Utilizar Correios priorizando a planilha:</span>\r\n" + 
					"        O Importador de Dados utilizará dos dados preenchidos na planilha de importação. Caso não encontre, e o CEP esteja preenchido, irá aplicar o serviço Busca CEP do Correios.\r\n" + 
					"\r\n" + 
					" <br>        <span class=\"negrito\">Utilizar os Correios priorizando os Correios:</span>\r\n" + 
					"        O Importador de Dados aplicará o serviço Busca CEP dos Correios. Sempre que o serviço de Busca CEP dos Correios retornar informação, a mesma será utilizada.\r\n" + 
					"\r\n" + 
					" <br>        <span class=\"negrito\">Utilizar somente planilha:</span>\r\n" + 
					"         O Importador de Dados não utilizará do serviço Busca CEP dos Correios, realizando a importação conforme dados da planilha.\r\n" + 
					"\r\n");
			
		} else { 
			
			builder.append("\r\n" + 
					"        <h2 class=\"margem30\">Relacionamento entre tabelas</h2>\r\n" + 
					"        <p>Caso o arquivo \".csv\" possua colunas que fazem referência a dados de outras \r\n" + 
					"           tabelas, estes dados relacionados devem ser verificados e corretamente preenchidos no \r\n" + 
					"           arquivo para evitar erros na importação ou problemas no relacionamento de dados.</p>\r\n" + 
					"\r\n" + 
					"        <p>Para relacionar dados utilizando o código do Nexora ERP, é necessário que as \r\n" + 
					"           colunas que requerem este código sejam preenchidas com o valor correspondente \r\n" + 
					"           ao registro em questão.</p>\r\n" + 
					"\r\n");

			builder.append("        <h3>Coluna \"AD_IDEXTERNO\"</h3>\r\n" + 
					"\r\n" + 
					"        <p>Para que seja possível realizar a atualização de registros, será necessário criar a \r\n" + 
					"        coluna \"AD_IDEXTERNO\" no dicionário de dados do Nexora ERP, bem como o seu índice \r\n" + 
					"        no banco de dados.</p>\r\n" + 
					"\r\n" + 
					"        <p>Esta coluna será utilizada como chave para verificar se um registro que será \r\n" + 
					"        importado para uma determinada tabela já existe na base. Os registros já existentes serão \r\n" + 
					"        atualizados de acordo com os dados informados no <span class=\"italico\">template</span> \".csv\", caso a opção \r\n" + 
					"        \"Atualizar os registros\" tenha sido selecionada para a pergunta \"Deseja atualizar os \r\n" + 
					"        registros existentes?\" na aba \"Importar Dados\" do Importador de Dados.</p>\r\n" + 
					"\r\n" + 
					"        <p>Caso a opção \"Não atualizar\" tenha sido selecionada, os registros que possuírem o \r\n" + 
					"        valor da coluna \"AD_IDEXTERNO\", coincidente com algum valor na coluna de mesmo \r\n" + 
					"        nome no \".csv\", serão ignorados na importação e os dados já existentes na base serão mantidos. </p>\r\n" + 
					"\r\n" + 
					"        <p>A coluna \"AD_IDEXTERNO\" deve ser criada de acordo com a imagem a seguir:</p>\r\n" + 
					"\r\n" +
					"        <img class=\"center-img\" style=\"border:2px solid black\" \r\n" +
					"        src=\"https://ajuda.nexora.example/hc/article_attachments/1500011197562/mceclip2.png\">\r\n" +
					"\r\n" +
					"        <p><a href=\"https://www.youtube.com/watch?v=ZEJWGODXRAw\">Clique aqui</a> para visualizar um vídeo com o procedimento de criação da coluna \"AD_IDEXTERNO\".</p>\r\n" + 
					"\r\n" + 
					"        <p>Conforme mencionado neste documento, é recomendável criar também um índice \r\n" + 
					"        para as colunas \"AD_IDEXTERNO\". Este índice, ao ser criado, irá contribuir, \r\n" +
					"        consideravelmente para uma melhor performance da importação, reduzindo o tempo \r\n" +
					"        necessário para consulta de dados relacionados aos registros que serão processados.</p>\r\n" + 
					"\r\n" +
					"        <p>Abaixo, você poderá visualizar uma imagem com um exemplo de criação de índice \r\n" +
					"        para a coluna \"AD_IDEXTERNO\" na tabela \"TGFPAR\": </p>\r\n" + 
					"\r\n" +
					"        <img class=\"center-img\" style=\"border:2px solid black\" \r\n" +
					"        src=\"https://ajuda.nexora.example/hc/article_attachments/4410942854039/imagem.png\">\r\n" +
					"\r\n" +
					"        <p>Para mais informações sobre a criação de índice para a coluna \"AD_IDEXTERNO\", \r\n" +
					"        você pode consultar também um post na Comunidade Nexora, <a href=\"https://comunidade.nexora.example/t/dica-ja-criou-seu-indice-para-melhorar-a-performance-do-legacy-generico/1210\">clicando aqui</a>.</p>\r\n" +
					"\r\n" +
					"        <p>Para maiores informações sobre a criação de colunas no dicionário de \r\n" +
					"        dados <a href=\"https://ajuda.nexora.example/hc/pt-br/articles/360044597294-Dicion%C3%A1rio-de-Dados\">clique aqui</a> \r\n" +
					"        para acessar a <span class=\"negrito-sublinhado\">Central de Ajuda</span> do Nexora ERP.</p>\r\n" +
					"\r\n");
		}
		
		builder.append("        <h2>Arquivo Leia-me</h2>\r\n");

		builder.append("        <p> O arquivo leia-me fornece uma descrição completa de cada uma das colunas a serem preenchidas \r\n" + 
				"        no arquivo \".csv\" da tabela. No caso dos <span class=\"italico\">templates</span> de entidade \r\n" + 
				"        as informações abrangem cada \r\n" + 
				"        um dos arquivos que a compõem. Essa descrição inclui:</p> \r\n" + 
				"\r\n" + 
				"        <span class=\"negrito\">Coluna:</span>\r\n" + 
				"        Representa o nome da coluna na tabela.\r\n" + 
				"\r\n" + 
				" <br>        <span class=\"negrito\">Tipo:</span>\r\n" + 
				"        Representa o tipo de dado que deve ser preenchido na coluna.\r\n" + 
				"\r\n" + 
				" <br>        <span class=\"negrito\">Tamanho:</span>\r\n" + 
				"        Representa o limite máximo de caracteres que é permitido na coluna.\r\n" + 
				"\r\n" + 
				" <br>        <span class=\"negrito\">Descrição:</span>\r\n" + 
				"        Apresenta uma breve descrição da coluna.\r\n" + 
				"\r\n" + 
				" <br>        <span class=\"negrito\">Essencial:</span>\r\n" + 
				"        Se marcada com um \"X\", o preenchimento da coluna no \".csv\" é essencial.\r\n" + 
				"\r\n" + 
				" <br>        <span class=\"negrito\">Valor <span class=\"italico\">default</span>:</span>\r\n" + 
				"        Informa se existe um valor <span class=\"italico\">default</span> para a coluna caso não seja informado nenhum dado.\r\n" +
				"        Para as colunas que não possuem um valor padrão a linha da coluna estará vazia. \r\n" +
				"\r\n" + 
				" <br> \t   <span class=\"negrito\">Valores permitidos / Descrição:</span>\r\n" + 
				"        Quando existe uma lista de valores permitidos, o campo só poderá receber um dos valores listados." + 
						"\t\t   Esta coluna apresenta os valores seguidos de suas respectivas descrições (separados por \"->\"). " + 
						"\t\t   Exemplo: N -> Não. Apenas o valor deve ser preenchido no <span class=\"italico\">template</span> \".csv\".\r\n" ); 
		
		
		builder.append("\r\n" + 
				" <br>        <h2>Informações do(s) <span class=\"italico\">template(s)</span></h2>\r\n" +
				"        <p>A seguir estão as informações das colunas que compõem \r\n" + 
				"        a(s) tabela(s) do <span class=\"italico\">template</span> baixado.</p>\r\n" );
		
		// The returned HTML leaves the body open; the column tables and the footer complete it.
		builder.append("</div>\r\n" + 
				"    \r\n");

        return builder.toString();
	}

    /**
     * Readme of an entity: one header, one column table for each of its tables in order, one
     * footer, encoded as UTF-8.
     */
    private byte[] montaHtmlEntidades(List<Tabela> tabelas, boolean isObrigatorios, String padrao) throws Exception {

		StringBuilder s = new StringBuilder();
		s.append(geraHtmlHeader(padrao));
		for(Tabela tab : tabelas) {
			s.append(montaTabela(tab, isObrigatorios, padrao));
		}
		s.append(geraHtmlFooter(padrao));
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	private byte[] montaHtml(Tabela tabela, boolean isObrigatorios, String padrao) throws Exception {
		StringBuilder s = new StringBuilder();
		s.append(geraHtmlHeader(padrao));
		s.append(montaTabela(tabela, isObrigatorios, padrao));
		s.append(geraHtmlFooter(padrao));
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Builds the HTML column table of one template with the same column selection as geraCSV, so
	 * the readme lists the columns the CSV header holds.
	 */
	private String montaTabela(Tabela tabela, boolean isObrigatorios, String padrao) throws Exception {
		ImportadorDadosHelper helper = new ImportadorDadosHelper();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		jdbcWrapper.openSession();

		String nomeCampo = "";
		String siglaTipoCampo = "";
		String tipoCampo = "";
		String descricaoCampo = "";
		String nomeTabela = "";
		String tamCampo = "";
		String strObrigatorio = "";
		String strValorDefault = "";
		String strValoresPermitidos = "";

		StringBuilder s = new StringBuilder();
		s.append("    <div class=\"s002\">\r\n" + 
				 "        <h2><span class=\"italico\">Template</span> de " + 
				           (("Sim".equalsIgnoreCase(padrao)) ? tabela.getDescricao().toLowerCase() : tabela.getNome()) + 
				 "</h2>\r\n" + 
				 "\t\t   <p>A tabela a seguir apresenta as descrições das colunas " +
				 "\t\t\t  existentes no <span class=\"italico\">template</span> da tabela de " + 
				 		(("Sim".equalsIgnoreCase(padrao)) ? tabela.getDescricao().toLowerCase() : tabela.getNome()) + 
				 ":</p>" + 
				 "    </div>" );

		// TGFEXC adds a note on which external-ID columns identify an exception row to update.
		if (tabela.getNome().equalsIgnoreCase("TGFEXC")) {
			s.append(" <div class=\"s002\"> <p> <span class=\"negrito\">Nota:</span> Em casos onde for necessário realizar a atualização de um registro de exceção de tabela de preço, \r\n"
					+ "deve ser utilizado como referência as colunas \"ID_EXTERNO_COD_PROD\" e \"ID_EXTERNO_CODTAB\", \r\n"
					+ "preenchendo-as com os respectivos \"AD_IDEXTERNO\" do produto e da tabela de preços que deve ter \r\n"
					+ "o seu registro de exceção atualizado. </p> </div>");
		}
		
		s.append("<table class=\"center-table\">\r\n" + 
                 "  <tr>\r\n" +  
                 "        <th class=\"th-center\" colspan=\"7\">Tabela: "+ tabela.getNome() +" (" + tabela.getDescricao() + ") </td>\r\n" + 
                 "</tr>\r\n" +
                 "  <tr class=\"tr-white\">\r\n" +  
                 "    <th>Coluna</th>\r\n" + 
                 "    <th class=\"centralizado\">Tipo</th>\r\n" +  
                 "    <th>Tamanho</th>\r\n" +  
                 "    <th>Descrição</th>\r\n" +  
                 "    <th>Essencial</th>\r\n" + 
                 "    <th>Valor <span class=\"italico\">default</span></th>\r\n" +  
                 "    <th>Valores permitidos / Descrição</th>\r\n" +  
                 "</tr>\r\n");

		//Buscando os Campos Obrigatorios (ou todos, fora do padrao) das tabelas passadas por parametro
		ResultSet result = buscarCamposTabela(tabela, true, jdbcWrapper, padrao);
		 
		//Lista utilizada para validar os campos que já foram adicionados
		List<String> camposAdicionados = new ArrayList<String>();
	 
		/** Inclui linha do campo AD_IDEXTERNO */
		Coluna adIdexterno = existeCampoJSON(tabela, "AD_IDEXTERNO");
		// The AD_IDEXTERNO row comes first when the JSON lists it, and always for non-standard
		// tables; camposAdicionados then keeps later passes from repeating it.
		if (adIdexterno != null || !("Sim".equalsIgnoreCase(padrao))) {
			s.append(montaLinhaTabela("AD_IDEXTERNO", "", (helper.isOracleDb()) ? VARCHAR2 : VARCHAR, "256", "Id do Sistema de Origem", "x", "", ""));
			//Add Campo na lista para validar se ele já foi adicionado;
			camposAdicionados.add("AD_IDEXTERNO");
		}	

		//Monta Tabela (Linhas) para o resultSet
		montaTabelaResultSet(nomeCampo, siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos, nomeTabela, result, tabela, isObrigatorios, camposAdicionados, s, padrao);
		 
		/** Inclui linha JSON */
		if (((null != tabela.getColuna()) && (!tabela.getColuna().isEmpty()))) {
		 
			// Adds JSON columns no dictionary row covered; strings are passed by value, so these
			// rows show empty type and size unless the TIPGRUPO branch sets them.
			for (Coluna coluna : tabela.getColuna()) {
				 
				if (camposAdicionados.contains(coluna.getNome()))
					continue;
				if ((coluna.getNome().equalsIgnoreCase("TIPGRUPO")) || (coluna.getNome().equalsIgnoreCase("TIPGRUPOPROD"))) {
					
					tipoCampo = (helper.isOracleDb()) ? VARCHAR2 : VARCHAR;
					tamCampo = "1";
					
				}
				s.append(montaLinhaTabela(coluna.getNome(), siglaTipoCampo, tipoCampo, tamCampo, coluna.getDescricao(), "x", "", ""));
			}
		}
			 
		// Only full standard templates list the remaining dictionary columns after the essential
		// ones.
		if ((!isObrigatorios) && ("Sim".equalsIgnoreCase(padrao))) {
			//Buscando os Campos nao Obrigatorios das tabelas passadas por parametro
			result = buscarCamposTabela(tabela, false, jdbcWrapper, padrao);
			//Monta a montaTabelaResultSet
			montaTabelaResultSet(nomeCampo, siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos, nomeTabela, result, tabela, isObrigatorios, camposAdicionados, s, padrao);
		}
			
		JdbcWrapper.closeSession(jdbcWrapper);
		//Fecha table HTML
		s.append("</table>\r\n");	
		return s.toString();
	}

	/**
	 * Builds one HTML row; date and datetime columns get an example format in the description,
	 * chosen by the H (date and time) or D (date) code.
	 */
	private String montaLinhaTabela(String nomeCampo, String siglaTipoCampo, String tipoCampo, String tamCampo, String descricaoCampo, String strObrigatorio, String strValorDefault, String strValoresPermitidos) {
		StringBuilder s = new StringBuilder();	
		
		if((tipoCampo.equalsIgnoreCase("DATE") || tipoCampo.equalsIgnoreCase("datetime"))) {
			if((siglaTipoCampo.equalsIgnoreCase("H"))) {
				descricaoCampo += "<br>" +"(Exemplo: 31/12/2021 23:59:59)";
			}
			else if((siglaTipoCampo.equalsIgnoreCase("D"))){
				descricaoCampo += "<br>" +"(Exemplo: 31/12/2021)";
			}
		}
			
		s.append("  <tr>\r\n" +
				 "<td>" + nomeCampo + "</td> \r\n" +
				 "<td class=\"centralizado\">" + tipoCampo + "</td>\r\n" +  
				 "<td class=\"centralizado\">" + tamCampo + "</td>\r\n" +  
				 "<td>" + descricaoCampo + "</td>\r\n" +  
				 "<td class=\"centralizado\">" + strObrigatorio + "</td>\r\n" +  
				 "<td>" + strValorDefault + "</td>\r\n" +  
				 "<td>" + strValoresPermitidos + "</td>\r\n" +  
				 "  </tr>\r\n");
		
		return s.toString();		
	}

	/**
	 * Adds one HTML row per dictionary column; when the JSON has an ID_EXTERNO_ form of a column,
	 * the external-ID column is shown as text of size 256 and essential.
	 */
	private void montaTabelaResultSet(String nomeCampo, String siglaTipoCampo, String tipoCampo, String tamCampo, String descricaoCampo, String strObrigatorio, String strValorDefault, String strValoresPermitidos, String nomeTabela, ResultSet result, Tabela tabela, boolean isObrigatorios, List<String> camposAdicionados, StringBuilder table, String padrao) throws SQLException, MGEModelException {
		//Monta Tabela (Linhas de acordo com o resultado do banco)
		if (result != null) {

			while (result.next()) {

				nomeTabela = result.getString(TABLE_NAME);
				siglaTipoCampo = result.getString("TIPCAMPO");
				nomeCampo = result.getString(COLUNA);
				// The city table's UF is documented as a text abbreviation of size 5, matching how
				// importaCSV reads it as text.
				tipoCampo = (((nomeTabela.equalsIgnoreCase(TSICID)) && (nomeCampo.equals("UF"))) ? VARCHAR2 : result.getString("TIPO"));
				descricaoCampo = (((nomeTabela.equalsIgnoreCase(TSICID)) && (nomeCampo.equals("UF"))) ? "Sigla do Estado" : ((nomeCampo.equals("AD_IDEXTERNO")) ? "ID do sistema de origem" : result.getString(DESCRICAO)));
				// FLOAT columns show "10,2"; DATE and BLOB columns show no size.
				tamCampo = (((nomeTabela.equalsIgnoreCase(TSICID)) && (nomeCampo.equals("UF"))) ? "5" : ((!tipoCampo.equals("DATE") && (!tipoCampo.equals("BLOB"))) ? ((tipoCampo.equals("FLOAT")) ? "10,2" : result.getString("TAMANHO")) : ""));
				strValorDefault = result.getString("VALOR_DEFAULT");
				strValorDefault = (strValorDefault == null) ? "" : strValorDefault;
				strValoresPermitidos = result.getString("Valores_Permitidos");
				strValoresPermitidos = (strValoresPermitidos == null) ? "" : strValoresPermitidos;

				Coluna coluna = existeCampoJSON(tabela, ID_EXTERNO_ + nomeCampo);

				// Rows from the secondary tables get the CPL_, NTA_ or TAB_ prefix and look for
				// the prefixed external-ID form in the JSON.
				if (nomeTabela.equalsIgnoreCase(TGFCPL)) {
					coluna = existeCampoJSON(tabela, CPL_ID_EXTERNO_ + nomeCampo);
					nomeCampo = "CPL_" + nomeCampo;
				} else if (nomeTabela.equalsIgnoreCase(TGFNTA)) {
					if (!nomeCampo.equalsIgnoreCase("AD_IDEXTERNO")) {
						coluna = existeCampoJSON(tabela, "NTA_ID_EXTERNO_" + nomeCampo);
						nomeCampo = "NTA_" + nomeCampo;	
					}
					
				} else if (nomeTabela.equalsIgnoreCase(TGFTAB)) {
					
					coluna = existeCampoJSON(tabela, "TAB_ID_EXTERNO_" + nomeCampo);
					nomeCampo = "TAB_" + nomeCampo;
				}

				// Standard templates mark a column essential when the JSON lists it; other
				// templates use the dictionary's own OBRIGATORIO value.
				strObrigatorio = (("Sim".equalsIgnoreCase(padrao)) ? ((existeCampoJSON(tabela, nomeCampo) != null) ? "x" : "") : result.getString("OBRIGATORIO"));
				strValoresPermitidos = strValoresPermitidos.replace(";", "<br>");

				//Colunas Adicionais
				String cplGrafCampo = nomeCampo;

				// Every AD_IDEXTERNO variant is skipped here because its row is added separately.
				if (!(cplGrafCampo.equalsIgnoreCase("CPL_AD_IDEXTERNO")) && !(cplGrafCampo.equalsIgnoreCase("TAB_AD_IDEXTERNO")) && !(cplGrafCampo.equalsIgnoreCase("AD_IDEXTERNO"))) {
					//Verifica se é possivel incluir id externo para os campos Informados 
					if (coluna != null) {
						// A full template shows the plain column before its external-ID form, so
						// CODCID is followed by ID_EXTERNO_CODCID; an essential template shows
						// only the external-ID row.
						if (!isObrigatorios) {
							table.append(montaLinhaTabela(nomeCampo, siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos));
							camposAdicionados.add(nomeCampo);
						}

						nomeCampo = coluna.getNome();
						descricaoCampo = coluna.getDescricao();
						tipoCampo = (ImportadorDadosHelper.isOracleDb()) ? VARCHAR2 : VARCHAR;
						tamCampo = "256";
						strObrigatorio = "x";
					}

					if ((nomeTabela.equalsIgnoreCase("TSICUS") || nomeTabela.equalsIgnoreCase("TGFNAT") || nomeTabela.equalsIgnoreCase("TGFGRU")) && nomeCampo.equalsIgnoreCase("GRAU")) {
						descricaoCampo = "Grau Hierárquico (Valor referente ao nível hierárquico do registro)";
					}
					
					table.append(montaLinhaTabela(nomeCampo, siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos));
					camposAdicionados.add(nomeCampo);
					
				}
			}
		}
	}

	/**
	 * Finds a JSON column by name, ignoring case; returns null when the table has no columns or no
	 * match.
	 */
	private Coluna existeCampoJSON(Tabela tabela, String nomeCampo) {
		 
		if ((null != tabela.getColuna()) && (!tabela.getColuna().isEmpty())) {

			for (Coluna coluna : tabela.getColuna()) {
				if (coluna.getNome().equalsIgnoreCase(nomeCampo))
					return coluna;
			}
		}
		 
		return null;
	}

	private String createNameZIPTemplate(String nome, boolean isEntidade) {
		
		// "Tabela de preços" as an entity gives "ENTIDADE_TABELA_DE_PREÇOS.zip"; the table CSV
		// "tgfpar.csv" gives "TABELA_TGFPAR.zip" after ".CSV" is cut.
		if (isEntidade)
			return (ENTIDADE_ + nome.toUpperCase().replace(" ", "_").replace(",", "").replace("/", "_") + ".zip");
		else
			return (TABELA_ + nome.toUpperCase().replace(" ", "_").replace(",", "").replace("/", "_").replace(".CSV", "") + ".zip");
 	}

	/**
	 * Runs the vendor-specific column query for a table and returns its open result set; the
	 * caller owns the JDBC session.
	 */
	private ResultSet buscarCamposTabela(Tabela tabela, boolean isObrigatorios, JdbcWrapper jdbcWrapper, String padrao) throws Exception {

		ImportadorDadosHelper helper = new ImportadorDadosHelper();

		NativeSql sql = new NativeSql(jdbcWrapper);

		boolean isOracle = helper.isOracleDb();

		// The JSON column list (prefixes cut) filters columns in standard mode; in other modes
		// every column is returned.
		StringBuilder camposObrigatorios = getCamposObrigatorios(tabela.getColuna());

		String nomeTab = ":NOMETAB";
		
		// Partners also include TGFCPL columns and price tables also TGFTAB, which is why later
		// steps add prefixes by source table.
		if (PARCEIROS.equalsIgnoreCase(tabela.getDescricao())) {
			nomeTab += ", 'TGFCPL'";
		} else if (TABELA_DE_PRECOS.equalsIgnoreCase(tabela.getDescricao())) {
			nomeTab += ", 'TGFTAB'";
		}

		if (isOracle) {
			sql.loadSql(this.getClass(), "sql/ImportadorDadosSPBean_consultaCamposOracle.sql");

			if ("Sim".equalsIgnoreCase(padrao)) {
				if (isObrigatorios)
					sql.appendSql(" AND TAB.COLUMN_NAME IN (" + camposObrigatorios + ") ");
				else
					sql.appendSql(" AND TAB.COLUMN_NAME NOT IN (" + camposObrigatorios + ") ");
			}

			// The appended fragments end the query's last clause with ")" (Oracle) or ") T" (SQL
			// Server), so the loaded SQL text must leave that clause open.
			sql.appendSql(" AND TAB.TABLE_NAME IN (" + nomeTab + "))");
		} else {

			sql.loadSql(this.getClass(), "sql/ImportadorDadosSPBean_consultaCamposSqlServer.sql");

			if ("Sim".equalsIgnoreCase(padrao)) {
				if (isObrigatorios)
					sql.appendSql(" AND COL.NAME IN (" + camposObrigatorios + ") ");
				else
					sql.appendSql(" AND COL.NAME NOT IN (" + camposObrigatorios + ") ");
			}
			
			if (PARCEIROS.equalsIgnoreCase(tabela.getDescricao())) {
				sql.appendSql(" AND ( (COL.OBJECT_ID = OBJECT_ID('TGFPAR') AND TAB.TABLE_NAME = 'TGFPAR') OR ");
				sql.appendSql("\t(COL.OBJECT_ID = OBJECT_ID('TGFCPL') AND TAB.TABLE_NAME = 'TGFCPL')) ) T");
			} else if (TABELA_DE_PRECOS.equalsIgnoreCase(tabela.getDescricao())) {
				sql.appendSql(" AND ( (COL.OBJECT_ID = OBJECT_ID('TGFNTA') AND TAB.TABLE_NAME = 'TGFNTA') OR ");
				sql.appendSql("\t(COL.OBJECT_ID = OBJECT_ID('TGFTAB') AND TAB.TABLE_NAME = 'TGFTAB')) ) T");
			} else {
				sql.appendSql(" AND COL.OBJECT_ID = OBJECT_ID(" + nomeTab + ") ");
				sql.appendSql(" AND TAB.TABLE_NAME IN (" + nomeTab + ")) T ");
			}
		}

		// Ordena por tabela, obrigatoriedade e nome da coluna
		sql.appendSql(" ORDER BY TABLE_NAME DESC, OBRIGATORIO DESC, COLUNA ASC ");

		sql.setNamedParameter("NOMETAB", tabela.getNome());

		return sql.executeQuery();
	}

	/**
	 * Splits accented letters into base letter plus mark (NFD), then drops every non-ASCII
	 * character: "Preços.csv" becomes "Precos.csv".
	 */
	private String removeAccents(String str) {
	    str = Normalizer.normalize(str, Normalizer.Form.NFD);
	    str = str.replaceAll("[^\\p{ASCII}]", "");
	    return str;
	}

	/* Grava o log de importacao com nome do arquivo e data de inicio */
	private void gravaLog(final String nomeArquivo) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JapeWrapper dao = JapeFactory.dao("LogImportacaoLegacy");
					DynamicVO save = dao.create()
										.set("DHEVENTO", TimeUtils.getNow())
										.set(CODUSU, AuthenticationInfo.getCurrent().getUserID())
										.set("NOMEARQUIVO", nomeArquivo)
										.save();
					codlil = save.asBigDecimal(COLUNA_CODLIL);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/* Atualiza o log de importacao com o resultado da importacao */
	private void atualizaLog(final BigDecimal codlil, final String tempoTotal, final int totreg, final int totatualizadas, final int totrejeitado, final boolean isAtualizar, final boolean isLogFinal, final boolean isRegrasNegocio, final String regraEndereco) throws Exception {
		
		// Closes the header with the totals: EVENTO is SUCESSO only with no rejects, no empty file
		// and no file error; TOTREGPROC is total minus updated minus rejected (10, 3, 2 gives 5).
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JapeWrapper dao = JapeFactory.dao("LogImportacaoLegacy");
					dao.prepareToUpdateByPK(codlil)
							 .set("EVENTO", (((totrejeitado == 0) && (!isErroCsvVazio) && (!isErro)) ? "SUCESSO" : "ERRO"))
							 .set("TEMPOTOTAL", tempoTotal)
							 .set("TOTREG", new BigDecimal(totreg))
							 .set("TOTREGPROC", new BigDecimal(totreg - totatualizadas - totrejeitado))
							 .set("TOTATUALIZADO", new BigDecimal(totatualizadas))
							 .set("TOTREJEITADO", new BigDecimal(totrejeitado))
							 .set("ATUALIZAR", isAtualizar ? "Atualizar os registros" : "Não atualizar")
							 .set("LOGFINAL", isLogFinal ? "Prosseguir até o fim" : "Interromper em caso de erro")
							 .set("REGRAS", isRegrasNegocio ? "Validar regras de negócio" : "Não validar regras de negócio")
							 .set("REGRAENDERECO", regraEndereco)
							 .update();
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/* Grava detalhe do log, relacionado a um log existente */
	private void gravaDetalheLog(final BigDecimal codlil, final String nomeTabela, final Integer numeroLinha, final String idExterno, final String tipoEvento, final String mensagem) throws Exception {
		
		// Each detail line is saved in its own transaction, so it stays stored even when the row's
		// own transaction rolls back.
		JapeSession.SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					salvaLinhaLog(codlil, nomeTabela, numeroLinha, idExterno, tipoEvento, mensagem);
				}
			});
			
		} catch (Exception e) {			

			e.printStackTrace();
			throw e;

		} finally {
			
			JapeSession.close(hnd);
		}
	}

    /**
     * Saves one detail row inside whatever transaction is current; helpers already inside a
     * transaction call it directly.
     */
    private void salvaLinhaLog(final BigDecimal codlil, final String nomeTabela, final Integer numeroLinha, final String idExterno,
            final String tipoEvento, final String mensagem) throws Exception {
        JapeWrapper dao = JapeFactory.dao("ImportacaoLegacyDetalhe");

        dao.create() //
                .set(COLUNA_CODLIL, codlil) //
                .set("TABELA", nomeTabela) //
                .set("NROLINHA", numeroLinha == null ? null : new BigDecimal(numeroLinha)) //
                .set("IDEXTERNO", idExterno) //
                .set("DHEVENTO", TimeUtils.getNow()) //
                .set("EVENTO", tipoEvento) //
                .set(DESCRICAO, mensagem) //
                .save();
    }

    /**
     * Builds the log CSV, one row per detail line with the header's totals repeated, and also
     * records the file name and time used for the download name.
     */
    private byte[] geraLogCSV(final BigDecimal codLog) throws Exception {
        StringBuilder conteudo = new StringBuilder();
        conteudo //
                .append("Data importação;Arquivo processado;Evento do log;Total de registros;Registros processados;Registros rejeitados;") //
                .append("Tempo de execução;Usuário;Nome;Data evento;Nome template;Evento da linha;Número da linha;") //
                .append("Id do sistema de origem;Mensagem").append("\r\n");

        JapeSession.SessionHandle hnd = JapeSession.open();
        hnd.setCanTimeout(false);

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.openSession();

        NativeSql sql = new NativeSql(jdbcWrapper);
        sql.loadSql(this.getClass(), "sql/ImportadorDadosSPBean_consultaLog.sql");
        sql.setNamedParameter(COLUNA_CODLIL, codLog);
        ResultSet result = sql.executeQuery();

        try {
            if (result != null) {
                while (result.next()) {
                    Timestamp dataEvento = result.getTimestamp("DATAEVENTO");
                    // getInt returns 0 for NULL, so lines with no row number appear as 0.
                    Integer codUsu = result.getInt(CODUSU);
                    String eventoPrincipal = result.getString("EVENTOPRINCIPAL");
                    String tempoExecucao = result.getString("TEMPOTOTAL");
                    String nomeArquivo = result.getString("NOMEARQUIVO");
                    Integer total = result.getInt("TOTREG");
                    Integer totalProcessado = result.getInt("TOTREGPROC");
                    Integer totalRejeitado = result.getInt("TOTREJEITADO");
                    String nomeTemplate = result.getString("NOMETEMPLATE");
                    Integer numeroLinha = result.getInt("NROLINHA");
                    String idExterno = result.getString("IDEXTERNO");
                    Timestamp dataEventoLinha = result.getTimestamp("DATAEVENTOLINHA");
                    String eventoLinha = result.getString("EVENTOLINHA");
                    String mensagem = result.getString("MENSAGEM");
                    // Line breaks are removed from messages so each detail stays one CSV line.
                    mensagem = mensagem != null && !mensagem.isEmpty() ? mensagem.replace("\r", "").replace("\n", "") : mensagem;

                    // CSV files are named TABELA_<NAME> and ZIPs ENTIDADE_<NAME>; the last row
                    // read sets both fields.
                    if (nomeArquivo.endsWith(".csv")) {
                        nomeArquivoImportado = TABELA_ + nomeArquivo.replace(".csv", "").toUpperCase();
                    } else {
                        nomeArquivoImportado = ENTIDADE_ + nomeArquivo.replace(".zip", "").replace(".ZIP", "").toUpperCase();
                    }

                    dataArquivoImportado = new Date(dataEvento.getTime());

                    JapeWrapper usuarioDAO = JapeFactory.dao("Usuario");
                    // The user's name is looked up again for every row.
                    DynamicVO usuarioVO = usuarioDAO.findOne("CODUSU = ?", new Object[] { new BigDecimal(codUsu) });

                    conteudo.append(dataEvento + ";" + nomeArquivo + ";" + eventoPrincipal + ";" + total + ";" + totalProcessado + ";" //
                            + totalRejeitado + ";" + tempoExecucao + ";" + codUsu + ";" + usuarioVO.asString("NOMEUSU") + ";" //
                            + dataEventoLinha + ";" + nomeTemplate + ";" + eventoLinha + ";" + numeroLinha + ";" //
                            + idExterno + ";" + mensagem).append("\r\n");
                }
            }
        } finally {
            result.close();
        }

        NativeSql.releaseResources(sql);
        JdbcWrapper.closeSession(jdbcWrapper);
        JapeSession.close(hnd);

        // A UTF-8 byte order mark is added when not already present, so spreadsheet programs read
        // the accents correctly.
        if (conteudo.charAt(0) != (char) 65279) { // BOM
            conteudo.insert(0, (char) 65279);
        }
        return conteudo.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Header for a non-standard table: AD_IDEXTERNO first, then every dictionary column in query
     * order, with no filter because padrao is not "Sim".
     */
    private byte[] geraCSVDemaisTabelas(String nomeTabela, String padrao) throws Exception { // Vem como parâmetro o nome da tabela
                                                                                             // que será buscada no ImportadorDados
        StringBuilder linha1 = new StringBuilder();

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.openSession();

        Tabela tabela = new Tabela();
        tabela.setNome(nomeTabela);
        ResultSet result = buscarCamposTabela(tabela, false, jdbcWrapper, padrao);

        try {
            if (result != null) {
                linha1.append("AD_IDEXTERNO;");
                while (result.next()) {
                    String nomeCampo = result.getString(COLUNA);
                    if (!nomeCampo.equalsIgnoreCase("AD_IDEXTERNO")) {
                        linha1.append(nomeCampo + ";");
                    }
                }
                if (!linha1.toString().isEmpty()) {
                    linha1 = linha1.replace(linha1.length() - 1, linha1.length(), "");
                }

            }
        } finally {
            if (result != null) {
                result.close();
            }
        }

        JdbcWrapper.closeSession(jdbcWrapper);

        // Like geraCSV, this uses the platform's default charset.
        return linha1.toString().getBytes();
    }

    /**
     * Loads the whole blocked-table list and compares each name with the file name, ignoring case.
     */
    private boolean validaTabelasBloqueadas(String arquivo) throws Exception {
        Boolean result = false;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.openSession();

        NativeSql sql = new NativeSql(jdbcWrapper);
        sql.loadSql(this.getClass(), "sql/ImportadorDadosSPBean_consultaTabelasBloqueadas.sql");

        ResultSet resultSet = sql.executeQuery();

        try {
            if (resultSet != null) {
                while (resultSet.next()) {
                    String nomeTabela = resultSet.getString("NOMETAB");

                    if (nomeTabela.equalsIgnoreCase(arquivo)) {
                        result = true;
                        break;
                    }
                }
            }
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }

        NativeSql.releaseResources(sql);

        JdbcWrapper.closeSession(jdbcWrapper);

        return result;
    }

    /**
     * Stores a system notice for the user in its own transaction; failures are printed and
     * rethrown.
     */
    private static void enviarAviso(final BigDecimal codUsu, final String titulo, final String descricao) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

            JapeSession.TXBlock tx = new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    DynamicVO avisoSistema = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");

                    avisoSistema.setProperty("IDENTIFICADOR", "IMPORTADOR DE DADOS");
                    avisoSistema.setProperty("TITULO", titulo);
                    avisoSistema.setProperty(DESCRICAO, descricao);
                    avisoSistema.setProperty("TIPO", "P");
                    avisoSistema.setProperty("DHCRIACAO", TimeUtils.getNow());
                    avisoSistema.setProperty("CODUSU", codUsu);

                    dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoSistema);
                }
            };

            hnd.execWithTX(tx);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds an in-app link whose target is "#app/" followed by the Base64 of the resource ID's
     * bytes.
     */
    private static String buildLinkAviso(String resourceID, String text) {
        try {
            StringBuilder sBuffer = new StringBuilder("<a href=\"");
            sBuffer.append("#app/");
            sBuffer.append(new String(Base64.encodeBase64(resourceID.getBytes())));
            sBuffer.append("\">");
            sBuffer.append(text);
            sBuffer.append("</a>");
            return sBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05169", new IllegalStateException(e));
        }
    }

    /**
     * Returns only the templates the user may see: descriptions granted to the user directly or to
     * any of the user's groups, matched by JSON description or else by item name.
     */
    private List<Pesquisa> acessoTemplates(List<Pesquisa> pesquisaFiltrada, BigDecimal codUsu) throws MGEModelException {
        List<Pesquisa> pesquisaResult = new ArrayList<>();
        List<String> acessoList = new ArrayList<>();
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            FinderWrapper finderAcesso = new FinderWrapper(IMP_LEGACY_ACESSOS, CODUSU + "=?", new Object[] { codUsu });
            Collection<DynamicVO> acessosVO = (Collection<DynamicVO>) EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

            if (acessosVO != null && !acessosVO.isEmpty()) {
                for (DynamicVO acessoVO : acessosVO) {
                    DynamicVO tabela = acessoVO.asDymamicVO(IMP_LEGACY_ACESSOS_TABELAS);
                    acessoList.add(tabela.asString(DESCRICAO));
                }
            }
            // Same group list as in pesquisarPermissaoAcesso: the main group first, then extra
            // groups, separated by commas.
            finderAcesso = new FinderWrapper("Usuario", CODUSU + "=?", new Object[] { codUsu });
            Collection<DynamicVO> usuariosVO = (Collection<DynamicVO>) EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);
            StringBuilder codGrupo = new StringBuilder();
            for (DynamicVO usuarioVO : usuariosVO) {
                codGrupo.append(String.valueOf(usuarioVO.asBigDecimal(CODGRUPO)));
            }

            finderAcesso = new FinderWrapper("GruposPorUsuario", CODUSU + "=?", new Object[] { codUsu });
            acessosVO = (Collection<DynamicVO>) EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

            if (acessosVO != null && !acessosVO.isEmpty()) {
                for (DynamicVO acessoVO : acessosVO) {
                    codGrupo.append("," + acessoVO.asBigDecimal(CODGRUPO));
                }
            }

            finderAcesso = new FinderWrapper(IMP_LEGACY_ACESSOS, "CODGRUPO IN (" + codGrupo.toString() + ")");
            acessosVO = (Collection<DynamicVO>) EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

            if (acessosVO != null && !acessosVO.isEmpty()) {
                for (DynamicVO acessoVO : acessosVO) {
                    DynamicVO tabela = acessoVO.asDymamicVO(IMP_LEGACY_ACESSOS_TABELAS);
                    if (!acessoList.contains(tabela.asString(DESCRICAO))) {
                        acessoList.add(tabela.asString(DESCRICAO));
                    }
                }
            }

            ImportadorDadosHelper helper = new ImportadorDadosHelper();
            for (Pesquisa pesquisa : pesquisaFiltrada) {
                Tabela tabela = helper.buscarTabelaJSON(pesquisa.getNome());
                String filtro = "";
                if (tabela != null) {
                    filtro = tabela.getDescricao();
                } else {
                    filtro = pesquisa.getNome();
                }

                if (acessoList.contains(filtro)) {
                    pesquisaResult.add(pesquisa);
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

        return pesquisaResult;
    }

    /**
     * True for "HH:mm" or "HH:mm:ss" with two-digit parts: "08:30" matches, "8:30" does not.
     */
    private boolean isOnlyTime(String input) {

        String REGEX_HORA = "^\\d{2}:\\d{2}(:\\d{2})?$";

        // Check if the input matches the hour pattern
        if (input.matches(REGEX_HORA)) {
            return true;
        }

        return false;
    }

    /**
     * Checks a value against the field's dictionary user type: date fields (D) reject a bare time,
     * hour fields (T) require one, and other types are not checked.
     */
    private void validateContent(String fieldName, String userType, boolean isOnlyTime) throws Exception {

        String USER_TYPE_DATE = "D";
        String USER_TYPE_HOUR = "T";

        if (USER_TYPE_DATE.equals(userType) && isOnlyTime) {
            throw new Exception("Campo " + fieldName + " preenchido incorretamente");
        }
        if (USER_TYPE_DATE.equals(userType)) {
            return;
        }

        if (USER_TYPE_HOUR.equals(userType) && !isOnlyTime) {
            throw new Exception("Campo " + fieldName + " preenchido incorretamente");
        }
    }
}
