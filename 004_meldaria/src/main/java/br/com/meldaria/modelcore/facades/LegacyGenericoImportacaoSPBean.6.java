package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.model.legacygenerico.Entidade;
import br.com.meldaria.modelcore.model.legacygenerico.EntidadeJSON;
import br.com.meldaria.modelcore.model.legacygenerico.Pesquisa;
import br.com.meldaria.modelcore.model.legacygenerico.SequenciaImportacao;
import br.com.meldaria.modelcore.model.legacygenerico.Tabela;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import javax.ejb.SessionBean;
import org.apache.commons.fileupload.FileItem;

/**
 * Helpers for the generic legacy import: lookups in the bundled JSON metadata under
 * /br/com/meldaria/json, placement of uploaded files in the repository's Importacao folder, value
 * parsing for CSV cells, and the HTML footer of the template page.
 */
public class LegacyGenericoImportacaoSPBean extends BaseSPBean implements SessionBean {

    /**
     * Substitui o valor do campo pelo código da entidade cujo AD_IDEXTERNO é o informado em ID_EXTERNO_<campo>.
     */
    private void setIDMeldaria(DynamicVO vo, String dynamicName, String campo, String campoAlvo) throws Exception {
        JapeWrapper dao = JapeFactory.dao(dynamicName);
        // The field is only touched when the row has an ID_EXTERNO_ column for it. A null external
        // id, or an id with no matching AD_IDEXTERNO, leaves the current value unchanged.
        if (vo.containsProperty("ID_EXTERNO_" + campo)) {
            DynamicVO entityVO = vo.asString("ID_EXTERNO_" + campo) != null ?
                    dao.findOne("AD_IDEXTERNO = ?", vo.asString("ID_EXTERNO_" + campo)) : null;
            if (entityVO != null) {
                // With no target field given, the value is read from the found entity under the
                // same field name.
                if (campoAlvo == null) {
                    vo.setProperty(campo, entityVO.asBigDecimal(campo));
                } else {
                    vo.setProperty(campo, entityVO.asBigDecimal(campoAlvo));
                }
            }
        }
    }

    private BigDecimal getValidNumber(String column) {
        try {
            // The comma is the decimal separator, so "1,5" becomes 1.5. A value with thousands
            // separators such as "1.234,56" becomes "1.234.56", fails to parse and yields null.
            // Line breaks inside a cell are dropped first.
            column = column.replace(",", ".").replace("\n", "");
            // Empty text makes the constructor throw, so an empty or null cell also ends as null
            // rather than zero.
            return new BigDecimal(StringUtils.getNullAsEmpty(column));
        } catch (Exception e) {
            return null;
        }
    }

    private Timestamp getValidTimestamp(String column) throws ParseException {
        try {
            column = column.replace("\n", "");
            // A date with no time gets midnight, so "07/07/2021" becomes "07/07/2021 00:00:00".
            // Any value that already contains a colon is passed unchanged and must match the full
            // pattern.
            if (!column.contains(":"))
                column = column + " 00:00:00";

            return TimeUtils.toTimestamp(column, "dd/MM/yyyy HH:mm:ss");
        } catch (ParseException e) {
            // A malformed date is rethrown so the caller can report it. Other failures, such as a
            // null column, return null instead.
            throw e;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The match ignores case and stops at the first hit. The result is never null.
     */
    private Boolean contemElemento(List<Pesquisa> tabelasResult, String nome) {
        for (Pesquisa pesquisa : tabelasResult) {
            if (pesquisa.getNome().equalsIgnoreCase(nome))
                return true;
        }
        return false;
    }

    /**
     * A função abaixo é utilizada para salvar na pasta do repositório no arquivo enviado pelo usuário.
     */
    private static File getOnRepoCsvFolder(FileItem fileItem) throws IOException {
        File base = SWRepositoryUtils.getBaseFolder();
        File csvFolder = new File(base, "Importacao");
        // The folder is created on first use. An existing folder is left as is.
        csvFolder.mkdirs();
        // Only the last path segment is kept, so a client path or any directory part in the
        // uploaded name cannot place the file outside Importacao.
        String fileName = new File(fileItem.getName()).getName();
        String filePath = csvFolder.getPath() + File.separator + fileName;
        File storeFile = new File(filePath);
        try {
            // A write failure is logged and not rethrown. The same path is returned either way.
            fileItem.write(storeFile);
        } catch (Exception e) {
            System.err.println("Erro ao gravar arquivo: " + e.getMessage());
            e.printStackTrace();
        }
        return storeFile;
    }

    /**
     * A função abaixo é utilizada para retornar o arquivo enviado pelo usuário com base no nome do arquivo.
     */
    private static File getFileFolder(String nomeArquivo) throws IOException {
        File base = SWRepositoryUtils.getBaseFolder();
        File csvFolder = new File(base, "Importacao");
        // This strips the name the same way as the upload, so a given name resolves to where
        // getOnRepoCsvFolder stored it. Existence is not checked.
        String fileName = new File(nomeArquivo).getName();
        String filePath = csvFolder.getPath() + File.separator + fileName;
        File storeFile = new File(filePath);

        return storeFile;
    }

    /**
     * A função abaixo é utilizada para carregar as entidades do arquivo JSON e retornar a lista de entidades contendo
     * as tabelas desta entidade.
     */
    private List<Entidade> buscarEntidades() throws Exception {
        List<EntidadeJSON> entidadeJSONList;
        List<Entidade> entidadeList;
        InputStream inputStream = getClass().getResourceAsStream("/br/com/meldaria/json/Entidades.json");
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        Gson gson = new Gson();
        TypeToken<List<EntidadeJSON>> token = new TypeToken<List<EntidadeJSON>>() {
        };
        entidadeJSONList = gson.fromJson(br, token.getType());
        entidadeList = new ArrayList<>();
        // A missing or empty JSON array gives an empty list, not null.
        if (entidadeJSONList != null && !entidadeJSONList.isEmpty()) {
            for (EntidadeJSON entidadeJSON : entidadeJSONList) {
                Entidade entidade = new Entidade();
                entidade.setChave(entidadeJSON.getChave());
                entidade.setNome(entidadeJSON.getNome());
                // The list must exist before tables are added to it below.
                if (entidade.getTabela() == null)
                    entidade.setTabela(new ArrayList<>());
                for (String nomeTabela : entidadeJSON.getTabela()) {
                    Tabela tabela = buscarTabelaJSON(nomeTabela);
                    // Table names with no match in Tabelas.json are skipped, so an entity can end
                    // up with fewer tables than listed, or none.
                    if (tabela != null)
                        entidade.getTabela().add(tabela);
                }
                entidadeList.add(entidade);
            }
        }

        return entidadeList;
    }

    /**
     * A função abaixo é utilizada para gerar a lista de sequências de importação dos arquivos CSV da tabela do arquivo
     * JSON que contém a sequência de importação.
     */
    private List<String> buscarSequenciaImportacaoJSON() throws Exception {
        SequenciaImportacao sequenciaImportacao;
        InputStream inputStream = getClass().getResourceAsStream("/br/com/meldaria/json/SequenciaImportacao.json");
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
        Gson gson = new Gson();
        TypeToken<SequenciaImportacao> token = new TypeToken<SequenciaImportacao>() {
        };
        sequenciaImportacao = gson.fromJson(br, token.getType());

        // The list order is the order in which the CSV files are imported.
        return sequenciaImportacao.getTabela();
    }

    /**
     * A função abaixo é utilizada para retornar a tabela do arquivo JSON a partir do nome do CSV, do nome do zip
     * ou do nome/descrição da tabela.
     */
    private Tabela buscarTabelaJSON(String filtro) throws Exception {
        // A zip name is first turned into its CSV name, so it is matched against the csv field
        // below.
        if (filtro.contains(".zip"))
            filtro = getNameCsvFromNameZip(filtro);
        // Tabelas.json is read and parsed again on every call.
        InputStream inputStream = getClass().getResourceAsStream("/br/com/meldaria/json/Tabelas.json");
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
        Gson gson = new Gson();
        TypeToken<List<Tabela>> token = new TypeToken<List<Tabela>>() {
        };
        List<Tabela> tabelaList = gson.fromJson(br, token.getType());

        for (Tabela tabela : tabelaList) {
            // CSV names match only the csv field. Any other filter matches either the name or the
            // description, ignoring case. The first table in file order wins.
            if (filtro.endsWith(".csv")) {
                if (tabela.getCsv().equalsIgnoreCase(filtro))
                    return tabela;
            } else if (tabela.getNome().equalsIgnoreCase(filtro)
                    || tabela.getDescricao().equalsIgnoreCase(filtro)) {
                return tabela;
            }
        }

        // Null means no table matched. Callers must check for it before use.
        return null;
    }

    /**
     * A função abaixo é utilizada para buscar apenas a lista de tabelas do arquivo JSON.
     */
    private List<Tabela> buscarListaTabelasJSON() throws Exception {
        InputStream inputStream = getClass().getResourceAsStream("/br/com/meldaria/json/Tabelas.json");
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
        Gson gson = new Gson();
        TypeToken<List<Tabela>> token = new TypeToken<List<Tabela>>() {
        };
        List<Tabela> tabelaList = gson.fromJson(br, token.getType());

        return tabelaList;
    }

    /**
     * A função abaixo é utilizada para retornar a lista de tabelas da entidade cujo nome de zip corresponde ao
     * informado.
     */
    private List<Tabela> getListTabelaToJson(String zipName) throws Exception {
        // This removes every occurrence of the prefix, not only a leading one. For example,
        // "ENTIDADE_parceiros.zip" is compared as "parceiros.zip".
        zipName = zipName.replace("ENTIDADE_", "");
        List<Entidade> entidades = buscarEntidades();
        for (Entidade entidade : entidades) {
            if (createNameZIP(entidade.getChave()).equalsIgnoreCase(zipName))
                return entidade.getTabela();
        }

        // Returns null, not an empty list, when no entity key produces this zip name.
        return null;
    }

    private String createNameZIP(String nome) {
        // The order of replacements matters. Spaces become "_" before commas are removed, so
        // "Parceiros, Contatos/Endereços" gives "parceiros_contatos_endereços.zip" with a single
        // underscore.
        return nome.toLowerCase().replace(" ", "_").replace(",", "").replace("/", "_") + ".zip";
    }

    /**
     * Resolve o arquivo de destino da entrada do zip, recusando entradas que saiam do diretório de destino.
     */
    private static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        // The entry name may carry directories or ".." segments, so this path is not trusted until
        // the check below.
        File destFile = new File(destinationDir, zipEntry.getName());

        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        // Comparing canonical paths resolves "..", "." and symbolic links before the check. The
        // trailing separator stops a sibling with the same prefix from passing: with destination
        // "/tmp/out", an entry resolving to "/tmp/out2/x" is rejected. An entry resolving to the
        // destination itself is rejected too.
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("A entrada está fora do diretório de destino: " + zipEntry.getName());
        }

        return destFile;
    }

    /**
     * A função abaixo é utilizada para formatar a data informada no formato yyyyMMddHHmm, caso tenha o tipo "log"
     * será retornada apenas a hora.
     */
    private String getData(Date date, String tipo) {
        String formato = "";
        // "log" gives a time such as 14:05:09. Anything else, including null, gives a stamp such
        // as 202107071405.
        if ("log".equalsIgnoreCase(tipo))
            formato = "HH:mm:ss";
        else
            formato = "yyyyMMddHHmm";
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat(formato);

        return dateFormat.format(date);
    }

    /**
     * A função abaixo é utilizada para gerar o footer HTML no layout correto conforme o padrão Legacy.
     */
    private String geraHtmlFooter(String padraoLegacy) {
        StringBuilder s = new StringBuilder();
        // "Sim", in any case, selects the entity examples. Any other value, including null,
        // selects the table examples.
        if ("Sim".equalsIgnoreCase(padraoLegacy)) {
            // Each example shows the semicolon-separated header, then <br>, then one sample data
            // row.
            s.append("  <div class=\"div002\">\r\n" +
                    "    <h2>Exemplos de <span class=\"italico\">templates</span> preenchidos</h2>\r\n" +
                    "    <p>A seguir estão apresentados três exemplos de <span class=\"italico\">templates</span>     " +
                    "preenchidos, sendo eles de empresas, parceiros e produtos.</p>\r\n\r\n" +
                    "    <p></p>\r\n" +
                    "    <p></p>\r\n" +
                    "    <p class=\"p002\"></p>\r\n\r\n" +
                    "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de empresas</h3>\r\n" +
                    "    <div class=\"scrollmenu\">\r\n\r\n" +
                    "        <p class=\"p001\">AD_IDEXTERNO;CGC;ID_EXTERNO_CODBAI;ID_EXTERNO_CODCID;NOMEFANTASIA;RAZAOABREV;RAZAOSOCIAL;EMAIL;\r\n" +
                    "            TELEFONE;INSCESTAD;ID_EXTERNO_CODEND;NUMEND;CEP;SIMPLES;CODREGTRIB\r\n" +
                    "            <br>\r\n" +
                    "            36;24753500000162;22;2;\r\n" +
                    "            Empresa Exemplo;Empresa Exemplo SA;Empresa Exemplo Comercial SA;contato@empresa.example;34999999999;44455566677;\r\n" +
                    "            31;121;38405000;N;3</p>\r\n\r\n" +
                    "    </div>\r\n\r\n" +
                    "           \r\n" +
                    "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de parceiros</h3>\r\n" +
                    "    <div class=\"scrollmenu\">\r\n\r\n\r\n" +
                    "        <p class=\"p001\">AD_IDEXTERNO;ID_EXTERNO_CODBAI;ID_EXTERNO_CODCID;ID_EXTERNO_CODEND;NOMEPARC;TIPPESSOA;\r\n" +
                    "            CEP;NUMEND;RAZAOSOCIAL;CGC_CPF;EMAIL;TELEFONE;IDENTINSCESTAD;ATIVO;FORNECEDOR;CLIENTE;OBSERVACOES;\r\n" +
                    "            CPL_ID_EXTERNO_CODBAIENTREGA;CPL_ID_EXTERNO_CODCIDENTREGA;CPL_ID_EXTERNO_CODENDENTREGA;CPL_CEPENTREGA;\r\n" +
                    "            CPL_NUMENTREGA\r\n" +
                    "            <br>\r\n" +
                    "            221292;24687;15555;23441;Beta Comercial;J;38400000;1678;Beta Comercial SA;40197471000156;\r\n" +
                    "            contato@beta.example;34999999999;00112233445;S;N;S;Importação teste;24687;15555;23441;38400000;1678</p>\r\n\r\n" +
                    "    </div>\r\n\r\n" +
                    "            \r\n" +
                    "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de produtos</h3>\r\n" +
                    "    <div class=\"scrollmenu\">\r\n\r\n" +
                    "        <p class=\"p001\">AD_IDEXTERNO;ID_EXTERNO_CODGRUPOPROD;CODVOL;DESCRPROD;UNIDADE;USACODBARRASQTD;REFERENCIA;\r\n" +
                    "            TEMIPICOMPRA;TEMIPIVENDA;MARCA;REFFORN\r\n" +
                    "            <br>\r\n" +
                    "            19921222;7000000;UN;Batata Chips;M;N;912831028;20052000;N;N;Btt;9004502</p>\r\n\r\n" +
                    "    </div>\r\n\r\n");
        } else {
            s.append("  <div class=\"div002\">\r\n" +
                    "    <h2>Exemplos de <span class=\"italico\">templates</span> preenchidos</h2>\r\n" +
                    "    <p>A seguir estão apresentados três exemplos de <span class=\"italico\">templates</span>     " +
                    "preenchidos, sendo eles das tabelas TGFVEI, TCBEMP e TGFCTB.</p>\r\n\r\n" +
                    "    <p></p>\r\n" +
                    "    <p></p>\r\n" +
                    "    <p class=\"p002\"></p>\r\n\r\n" +
                    "    <h3>Exemplo de <span class=\"italico\">template</span> da tabela TGFVEI</h3>\r\n" +
                    "    <div class=\"scrollmenu\">\r\n\r\n" +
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
                    "            AS5D46;10;;1;;;1;;0;;1;10;10;10;110</p>\r\n\r\n" +
                    "    </div>\r\n\r\n" +
                    "           \r\n" +
                    "    <h3>Exemplo de <span class=\"italico\">template</span> da tabela TCBEMP</h3>\r\n" +
                    "    <div class=\"scrollmenu\">\r\n\r\n\r\n" +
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
                    "            1;T;T;0;456;123;234;345;567;N;3;01/08/2021;L;03;L;1;MG;456;S</p>\r\n\r\n" +
                    "    </div>\r\n\r\n" +
                    "            \r\n" +
                    "    <h3>Exemplo de <span class=\"italico\">template</span> da tabela TGFCTB</h3>\r\n" +
                    "    <div class=\"scrollmenu\">\r\n\r\n" +
                    "        <p class=\"p001\">AD_IDEXTERNO;CENCUSCONST;CODTIPOPER;CTACTBCONST;CODCTACTB;DC;LANCAMENTO;PROJCONST;SEQUENCIA;SINTETIZA;\r\n" +
                    "            TIPDT;CODCENCUS;CODCTACTBTRANS;CODEMP;CODHISTCTB;CODPROJ;CTACTBCONSTTRANS;FORMULA;HISTORICO;TIPCTBZCOMPANY;\r\n" +
                    "            TIPEMPCOMPANY;TIPOEMPORIG\r\n" +
                    "            <br>\r\n" +
                    "            901;S;1000;S;0;C;123;N;4;S;B;010500;0;4;0;R;N;4000;TESTE;E;M;C</p>\r\n\r\n" +
                    "    </div>\r\n\r\n");
        }
        // This part closes the div002 opened above and the body and html elements. The footer must
        // therefore be the last fragment of the page.
        s.append(" <br>" +
                "     <h2>Maiores informações</h2>\r\n" +
                "        <p>Para mais informações consulte o <span class=\"negrito-sublinhado\">Manual do Sistema</span> na <span class=\"negrito-sublinhado\">Central de Ajuda</span> e os links abaixo:</p>\r\n" +
                "    \t\t  <ul>\r\n" +
                "    \t\t    <li><a href=\"https://ajuda.empresa.example/hc/pt-br/articles/1500005397701-Legacy-Gen%C3%A9rico-Importa%C3%A7%C3%A3o\">Central de Ajuda Legacy Genérico</a></li>\r\n" +
                "    \t\t    <li><a href=\"https://ajuda.empresa.example/hc/pt-br/articles/360044597294-Dicion%C3%A1rio-de-Dados\">Central de ajuda do dicionário de dados</a></li>\r\n" +
                "    \t\t    <li><a href=\"https://ajuda.empresa.example/hc/pt-br/articles/360044603894-DBExplorer\">Central de ajuda do DBExplorer</a></li>\r\n" +
                "    \t\t    <li><a href=\"https://www.youtube.com/watch?v=ZEJWGODXRAw\">[Vídeo] Criação da coluna AD_IDEXTERNO</a></li>\r\n" +
                "    \t\t    <li><a href=\"https://docs.google.com/document/d/1CaMV_ALUeHxXker2xe90iV4EC8Ifgdk0-cjNUQoMw6s/edit?usp=sharing\">Dúvidas frequentes</a></li>\r\n" +
                "    \t\t  </ul>" +
                "<img class=\"img-logo-meldaria\" src=\"https://www.empresa.example/wp-content/uploads/2021/02/logo-1.png\">  " +
                "</div>\r\n\r\n" +
                "</body>\r\n" +
                "</html>");

        return s.toString();
    }
}
