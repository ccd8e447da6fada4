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

/*
 * Service entry points for listing and downloading import templates, saving
 * and validating uploaded import files, and writing their logs.
 */
public class ImportadorDadosSPBean extends BaseSPBean implements SessionBean {
    private static final long serialVersionUID = 1L;

    private static final String AD_IDEXTERNO = "AD_IDEXTERNO";
    private static final String NAME_PROCESS = "ImportadorDadosLegacy";

    /**
     * Per-run counters and flags are instance state. They persist between service calls on the
     * same instance until inicializarVariaveisGlobais resets them.
     */
    private int numLinhasErro = 0;
    private int numLinhasAtualizadas = 0;
    private int qtdRegistros = 0;
    private int qtdRegistrosIteracaoAnterior = 0;
    private int qtdLinhasErroIteracaoAnterior = 0;

    private boolean isErroCsvVazio = false;
    private boolean isErro = false;
    private boolean isCanceled = false;
    private boolean isPararProcesso = false;
    private boolean msgIdExterno = false;
    private boolean validaColunas = true;
    private boolean validaTabelas = true;
    private boolean verServico = false;

    private String nomeArquivoImportado = "";
    private Date dataArquivoImportado;
    /**
     * Static, so every instance of this bean shares one value. It is the log key passed to every
     * gravaDetalheLog and atualizaLog call below.
     */
    private static BigDecimal codlil;

    private StringBuilder msgProgresso = new StringBuilder();

    private List<String> demaisTabelas = new ArrayList<>();

    private String msgArqNaoEncontrado = "Arquivo de importação não encontrado.";
    private String msgNenhumRegistro = "Nenhum registro importado, favor verificar conteúdo do arquivo.";
    private String msgNaoInserida = "Não inserida. ERRO: ";
    private String msgNaoAtualizada = "Não atualizada. ERRO: ";
    private String msgFalhaDiretorio = "Falha ao criar diretório ";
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
    private String COLUNA = "COLUNA";
    private String ENTIDADE_ = "ENTIDADE_";
    private String ID_EXTERNO_ = "ID_EXTERNO_";
    private String TABELA_ = "TABELA_";
    private String CPL_ID_EXTERNO_ = "CPL_ID_EXTERNO_";
    private String TABLE_NAME = "TABLE_NAME";
    private String VARCHAR2 = "VARCHAR2";
    private String VARCHAR = "varchar";
    private String CHAVE_ARQUIVO = "chaveArquivo";
    private String FILENAME = "fileName";
    private String LEIA_ME = "LEIA-ME.html";
    private String NUMERO = "NUMERO";
    private String TEXTO = "TEXTO";
    private String TSICID = "TSICID";
    private String TGFCPL = "TGFCPL";
    private String TGFNTA = "TGFNTA";
    private String TGFTAB = "TGFTAB";
    private String COD_ERRO = "COM_E00438";

    public void getListaEntidades(ServiceContext ctx) throws Exception {
        JsonObject requestBody = ctx.getJsonRequestBody();
        // Matching is a case-insensitive substring test. An empty filter matches every entity and
        // table.
        String filtro = JsonUtils.getString(requestBody, "filtro").toLowerCase();
        List<Pesquisa> tabelasResult = new ArrayList<>();
        List<Pesquisa> entidadesResult = new ArrayList<>();
        BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

        ImportadorDadosHelper importadorDadosHelper = new ImportadorDadosHelper();
        List<Entidade> entidades = importadorDadosHelper.buscarEntidades();
        for (Entidade e : entidades)
            if (e.getNome().toLowerCase().contains(filtro))
                entidadesResult.add(new Pesquisa(e.getNome(), "Entidade", "Entidade de " + e.getNome().toLowerCase(), createNameZIPTemplate(e.getChave(), true), "Sim"));

        List<Tabela> tabelas = importadorDadosHelper.buscarListaTabelasJSON();
        for (Tabela t : tabelas) {
            // Tables are deduplicated by description, so two entries with the same description
            // appear once. Entities are not deduplicated.
            if (t.getDescricao().toLowerCase().contains(filtro) && !contemElemento(tabelasResult, t.getDescricao())) {
                tabelasResult.add(new Pesquisa(t.getDescricao(), "Tabela", "Tabela de " + t.getDescricao().toLowerCase(), createNameZIPTemplate(t.getCsv(), false), "Sim"));
            }
        }

        List<Pesquisa> demaisTabelasResult = importadorDadosHelper.buscarDemaisTabelas(filtro, demaisTabelas);

        // Result order is tables, then entities, then other tables.
        List<Pesquisa> resultList = new ArrayList<>();
        resultList.addAll(tabelasResult);
        resultList.addAll(entidadesResult);
        resultList.addAll(demaisTabelasResult);

        // A user id of 0 skips access filtering and sees the full list.
        if (codUsu.intValue() != 0) {
            resultList = acessoTemplates(resultList, codUsu);
        }

        JsonArray resultArray = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJsonTree(resultList).getAsJsonArray();
        JsonObject result = new JsonObject();
        result.add("listaPesquisa", resultArray);
        ctx.setJsonResponse(result);
    }

    public void downloadTemplate(ServiceContext ctx) throws Exception {
        JsonObject requestBody = ctx.getJsonRequestBody();
        JsonObject pesquisa = JsonUtils.getJsonObject(requestBody, "pesquisa");
        String padrao = JsonUtils.getString(pesquisa, "padrao");
        String template = JsonUtils.getString(pesquisa, "template");
        String nome = JsonUtils.getString(pesquisa, "nome");
        String detalhe = JsonUtils.getString(pesquisa, "detalhe");
        Boolean isObrigatorios = JsonUtils.getBoolean(requestBody, "obrigatorio");

        Collection<MDFeUtils.ZipEntryInfo> entryList = new ArrayList<>();

        // Any padrao other than "Sim" means a table outside the standard list. Its CSV comes from
        // geraCSVDemaisTabelas.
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
            List<Tabela> tabelasDaEntidade = getListTabelaToJson(template);

            // A null or empty table list still yields a ZIP, holding only LEIA-ME.
            if (tabelasDaEntidade != null && !tabelasDaEntidade.isEmpty()) {
                for (Tabela itemEntidade : tabelasDaEntidade) {
                    entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(itemEntidade.getCsv()), geraCSV(itemEntidade, isObrigatorios, padrao)));
                }
            }

            entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(LEIA_ME), montaHtmlEntidades(tabelasDaEntidade, isObrigatorios, padrao)));
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(output);

        for (MDFeUtils.ZipEntryInfo zipEntryInfo : entryList) {
            zipOut.putNextEntry(zipEntryInfo.zipEntry);
            zipOut.write(zipEntryInfo.content);
            zipOut.closeEntry();
        }

        // close writes the ZIP central directory. It must come before toByteArray, or the bytes
        // are not a complete archive.
        zipOut.close();

        // Any ".zip" is stripped before upper-casing so the name ends in exactly one lower-case
        // extension. For example, "tabela_x.zip" becomes "TABELA_X.zip".
        SessionFile sessionFile = SessionFile.createSessionFile(template.replace(".zip", "").toUpperCase() + ".zip", "application/zip", output.toByteArray());
        // A unique key per download lets several files sit in the session at once. The client
        // fetches the file using the key returned in the body.
        String sessionKey = "templateImp-" + UIDGenerator.getNextID();
        ctx.getHttpRequest().getSession().setAttribute(sessionKey, sessionFile);

        Element templateElement = new Element("template");
        XMLUtils.setAttibuteValue(templateElement, "key", sessionKey);
        ctx.getBodyElement().addContent(templateElement);
    }

    public void downloadLog(ServiceContext ctx) throws Exception {
        JsonObject requestBody = ctx.getJsonRequestBody();
        BigDecimal codLog = JsonUtils.getBigDecimal(requestBody, COLUNA_CODLIL);
        byte[] conteudo = geraLogCSV(codLog);

        // The file name and date come from instance fields set by earlier calls on this bean, not
        // from the request.
        String arquivo = nomeArquivoImportado;
        String userName = AuthenticationInfo.getCurrent().getName().toUpperCase().replace(" ", "_");
        String data = getData(dataArquivoImportado, "nomeArquivo");

        // An empty name adds no prefix. For file "PRODUTOS" and user "ADMIN USER", the entry is
        // "PRODUTOS_ADMIN_USER_<data>.csv". Without a file name, it is "ADMIN_USER_<data>.csv".
        if (!arquivo.isEmpty()) {
            arquivo = arquivo + "_";
        }

        Collection<MDFeUtils.ZipEntryInfo> entryList = new ArrayList<>();

        entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(arquivo + userName + "_" + data + ".csv"), conteudo));

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The charset is given explicitly so entry names carrying the user's name are encoded as
        // UTF-8.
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

    public void salvarArquivo(ServiceContext ctx) throws MGEModelException {
        try {
            String chave = XMLUtils.getRequiredContentChildAsString(ctx.getRequestBody(), "chave");
            // The session attribute under this key must be the uploaded FileItem. Any other type
            // fails the cast.
            FileItem csvFile = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chave);
            if (csvFile == null) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00161", new IllegalArgumentException("Arquivo " + chave + "não existe na sessão do usuário."));
            } else {
                File file = getOnRepoCsvFolder(csvFile);
                // The upload's temporary storage is released only after getOnRepoCsvFolder has
                // produced the file.
                csvFile.delete();
                Element arquivo = new Element("arquivo");
                arquivo.setText(file.getName());
                ctx.getBodyElement().addContent(arquivo);
            }
        } catch (Exception e) {
            // Every failure, including the missing-file error above, reaches the caller as
            // MGEModelException.
            MGEModelException.throwMe(e);
        }
    }

    public void validaNomeArquivo(ServiceContext ctx) throws Exception {
        // A non-empty id means an import is already in progress. Validation and the state reset
        // are skipped, and the response reports validaArquivo as true.
        String runningId = verificaProgresso();
        boolean validaNome = true;
        boolean validaArquivo = false;
        boolean validaTabelasBloqueadas = false;

        if (StringUtils.isEmpty(runningId)) {
            // The state reset happens only when no run is in progress, so a running import's
            // counters are never cleared.
            inicializarVariaveisGlobais();
            JsonObject requestBody = ctx.getJsonRequestBody();
            String chaveArquivo = JsonUtils.getString(requestBody, CHAVE_ARQUIVO);
            String fileName = JsonUtils.getString(requestBody, FILENAME);
            FileItem fileItem = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveArquivo);

            if (fileItem == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, COD_ERRO, new Exception(msgArqNaoEncontrado));
            }

            // The log header is written before any check, so the detail lines written by later
            // failures have a log to attach to.
            gravaLog(fileName);

            // Any name not ending in ".csv" is treated as a ZIP archive.
            if (!fileName.endsWith(".csv")) {
                String destPath = SWRepositoryUtils.getBaseFolder().getAbsolutePath() + File.separator + "Importacao";
                File destDir = new File(destPath);
                byte[] buffer = new byte[1024];
                ZipInputStream zis = new ZipInputStream(fileItem.getInputStream());
                ZipEntry zipEntry = zis.getNextEntry();

                while (zipEntry != null) {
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

                    // Extraction stops at the first CSV entry. Entries after it are never read or
                    // written to disk. Non-CSV entries before it are still extracted.
                    if (newFile.getName().endsWith(".csv")) {
                        validaArquivo = true;
                        break;
                    }
                    zipEntry = zis.getNextEntry();
                }

                // This also runs after the break, closing the entry that was left open.
                zis.closeEntry();
                zis.close();

                // A ZIP with no CSV entry is only logged here, not thrown. The caller sees
                // validaArquivo false.
                if (!validaArquivo) {
                    gravaDetalheLog(codlil, null, null, null, "INFO", "O arquivo ZIP selecionado não possui nenhum arquivo CSV esperado.");
                }

            } else {
                ImportadorDadosHelper importadorDadosHelper = new ImportadorDadosHelper();
                Tabela tabelaDeImportacao = importadorDadosHelper.buscarTabelaJSON(fileName);

                // Blocked tables are checked before the name check, so a blocked table is reported
                // as blocked even if its name is also unknown. replace removes every ".csv" in the
                // name, not just the suffix.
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

        Element validadorElement = new Element("validador");
        XMLUtils.setAttibuteValue(validadorElement, "validaNome", validaNome);
        XMLUtils.setAttibuteValue(validadorElement, "validaArquivo", validaArquivo);
        XMLUtils.setAttibuteValue(validadorElement, "validaTabelasBloqueadas", validaTabelasBloqueadas);
        ctx.getBodyElement().addContent(validadorElement);
    }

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

        HashMap<String, StringBuilder> mapColunasFaltantes = new HashMap<>();
        HashMap<String, Boolean> mapMsgIdExterno = new HashMap<>();
        HashMap<String, String> mapFileNames = new HashMap<>();
        // Accents are removed before the table name is derived, so accented file names map to the
        // same table as unaccented ones.
        fileName = removeAccents(fileName);
        String nomeTabela = getNomeTabelaNaValidacao(fileName);
        // Reset on each call so a failure from a previous call does not carry over.
        validaTabelas = true;

        if (fileName.endsWith(".csv")) {
            enriqueceMapsValidacao(fileName, fileItem.getInputStream(), nomeTabela, mapColunasFaltantes, mapMsgIdExterno, mapFileNames);
        } else {
            HashMap<String, File> mapFiles = converteZipParaMap(fileItem.getInputStream());
            // ZIP entries not ending in ".csv" are ignored. An unsupported table marks the run
            // invalid, but the loop continues so every file gets its own log line.
            for (Map.Entry<String, File> mapFile : mapFiles.entrySet()) {
                fileName = mapFile.getKey();
                nomeTabela = getNomeTabelaNaValidacao(fileName);
                if (fileName.endsWith(".csv")) {
                    if (validaTabelaBancoDados(nomeTabela)) {
                        enriqueceMapsValidacao(fileName, new FileInputStream(mapFile.getValue()), nomeTabela, mapColunasFaltantes, mapMsgIdExterno, mapFileNames);
                    } else {
                        gravaDetalheLog(codlil, fileName, null, null, "ERRO", "O arquivo " + fileName + " não é suportado para importação. Verifique a nomenclatura do arquivo e os templates permitidos na aba \"Baixar Templates\".");
                        validaTabelas = false;
                    }
                }
            }
        }

        // Reset here and recomputed from the collected maps alone.
        validaColunas = true;

        for (Map.Entry<String, StringBuilder> mapColunasFaltante : mapColunasFaltantes.entrySet()) {
            // An empty missing-column list means every template column exists. Only the
            // AD_IDEXTERNO flag is then checked. mapMsgIdExterno must hold a flag for every key in
            // this map, since it is unboxed directly.
            if (mapColunasFaltante.getValue() == null || mapColunasFaltante.getValue().toString().isEmpty()) {
                boolean validaColuna = mapMsgIdExterno.get(mapColunasFaltante.getKey());
                if (validaColuna) {
                    gravaDetalheLog(codlil, mapFileNames.get(mapColunasFaltante.getKey()), null, null, "ERRO", "A coluna \"" + AD_IDEXTERNO + "\" não existe na tabela " + mapColunasFaltante.getKey() + ". É necessário criá-la no dicionário de dados da tabela e preenchê-la corretamente no template, para que seja possível a importação e atualização de registros. Consulte o arquivo \"LEIA-ME\" ou a documentação do sistema na Central de Ajuda para mais detalhes.");
                    validaColunas = false;
                }
            } else {
                // Keys are table names. mapFileNames maps each one back to the template file name
                // shown in the message.
                gravaDetalheLog(codlil, mapFileNames.get(mapColunasFaltante.getKey()), null, null, "ERRO", "A(s) coluna(s) \"" + mapColunasFaltante.getValue().toString() + "\" presente(s) no template \"" + mapFileNames.get(mapColunasFaltante.getKey()) + "\" não existe(m) na tabela \"" + mapColunasFaltante.getKey() + "\". Favor conferir o arquivo.");
                validaColunas = false;
            }
        }

        // On any failure, the log is closed as an error with zero counts and a "0s" duration,
        // because no rows were processed.
        if (!validaColunas || !validaTabelas) {
            isErro = true;
            atualizaLog(codlil, "0s", 0, 0, 0, isAtualizar, isLogFinal, isRegrasNegocio, regraEndereco);
        }

        // The results are returned as attributes on the body element, not as child elements like
        // in validaNomeArquivo.
        ctx.getBodyElement().setAttribute("validaTabelas", String.valueOf(validaTabelas));
        ctx.getBodyElement().setAttribute("validaColunas", String.valueOf(validaColunas));
    }

}
