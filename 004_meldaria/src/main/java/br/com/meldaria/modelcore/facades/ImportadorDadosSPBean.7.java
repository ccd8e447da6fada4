package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.helper.ImportadorDadosHelper;
import br.com.meldaria.modelcore.model.importadordados.Entidade;
import br.com.meldaria.modelcore.model.importadordados.Pesquisa;
import br.com.meldaria.modelcore.model.importadordados.Tabela;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.CancelProcessException;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.ejb.SessionBean;
import org.apache.commons.fileupload.FileItem;

public class ImportadorDadosSPBean extends BaseSPBean implements SessionBean {

    private int numLinhasErro = 0;
    private int numLinhasAtualizadas = 0;
    private int qtdRegistros = 0;
    private int qtdRegistrosIteracaoAnterior = 0 ;
    private int qtdLinhasErroIteracaoAnterior = 0;
    private boolean isErroCsvVazio = false;
    private boolean isErro = false;
    private boolean isCanceled = false;
    private boolean isPararProcesso = false;
    private static BigDecimal codlil;
    private StringBuilder msgProgresso = new StringBuilder();
    private List<String> demaisTabelas = new ArrayList<>();
    private String msgNenhumRegistro ="Nenhum registro importado, favor verificar conteúdo do arquivo.";

    private String msgNaoInserida = "Não inserida. ERRO: ";

    private String msgFalhaDiretorio = "Falha ao criar diretório ";

    private String AGENCIAS_BANCARIAS = "Agências bancárias";
    private String EMPRESAS = "Empresas";
    private String PARCEIROS = "Parceiros";

    private String CODBAI = "CODBAI";
    private String CODCID = "CODCID";
    private String CODEND = "CODEND";

    private String ENTIDADE_ = "ENTIDADE_";

    private String ID_EXTERNO_ = "ID_EXTERNO_";

    private String NUMERO = "NUMERO";
    private String TEXTO = "TEXTO";

    private void buildVOtoUpdateVO(DynamicVO voAntigo, FluidUpdateVO updateVO, Map<Integer, String> columnNames, Map<Integer, String> columnTypes, Tabela tabelaPersistencia) {

        for (Map.Entry<Integer, String> column : columnNames.entrySet()) {

            String nomeColuna = column.getValue();
            String tipo = columnTypes.get(column.getKey());

            if (nomeColuna.startsWith(ID_EXTERNO_)) {
                // Strips "ID_EXTERNO_", which is 11 characters, so "ID_EXTERNO_CODPARC" becomes
                // "CODPARC" and is read as a number.
                nomeColuna = nomeColuna.substring(11);
                tipo = NUMERO;
            }

            try {
                // Columns starting with "CPL_" and "TAB_" are not copied by this method.
                if (!nomeColuna.startsWith("CPL_") && !nomeColuna.startsWith("TAB_")) {

                    if (nomeColuna.startsWith("NTA_")) {
                        // Strips the 4-character "NTA_" prefix.
                        nomeColuna = nomeColuna.substring(4);
                    }

                    if (NUMERO.equalsIgnoreCase(tipo)) {
                        updateVO.set(nomeColuna, voAntigo.asBigDecimal(nomeColuna));
                    } else if (TEXTO.equalsIgnoreCase(tipo)) {
                        // UF is read as a number even though it is typed as text. The continue
                        // skips the string copy.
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

        // For these four tables the address codes are carried over from the old record whenever
        // they are non-null, even if the CSV has no such column.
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
     * Only columns starting with the prefix are copied. replace removes every occurrence of the
     * prefix, not just the leading one.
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
     * Import order is JSON-sequence tables first, then numbered tables, then the rest. If any
     * table lacks permission, no CSV is imported at all.
     */
    private void importaZIP(String nomeArquivo, InputStream conteudoArquivo, BigDecimal codUsu, Boolean isLogFinal, Boolean isAtualizar, Boolean isRegras, String regraEndereco) throws Exception {
        HashMap<String, File> mapFiles = converteZipParaMap(conteudoArquivo);
        LinkedHashMap<String,File> mapFilesOrdenado = new LinkedHashMap<>();
        List<String> tabelasSemAcesso = new ArrayList<>();

        executaTabelasComPadrao(mapFiles, mapFilesOrdenado);

        List<String> sequenciaOrdenada = new ArrayList<>();
        List<String> sequenciaFinal = new ArrayList<>();
        dividirOrdenacao(mapFiles, sequenciaOrdenada, sequenciaFinal);

        executaTabelasSemPadrao(mapFiles, sequenciaOrdenada, mapFilesOrdenado, true);
        executaTabelasSemPadrao(mapFiles, sequenciaFinal, mapFilesOrdenado, false);

        // Verifica se tem acesso de importar as tabelas
        for (Map.Entry<String,File> mapOrdenado : mapFilesOrdenado.entrySet()) {
            // A user code of 0 skips the permission check.
            if (codUsu.intValue() != 0){
                if (!pesquisarPermissaoAcesso(mapOrdenado.getKey(), codUsu)) {
                    tabelasSemAcesso.add(mapOrdenado.getKey());
                }
            }
        }

        if (tabelasSemAcesso.isEmpty()) {
            for (Map.Entry<String,File> mapOrdenado : mapFilesOrdenado.entrySet()) {
                try{
                    importaCSV(mapOrdenado.getKey(), new FileInputStream(mapOrdenado.getValue()), codUsu, isLogFinal, true, isAtualizar, isRegras, regraEndereco);
                }
                catch (CancelProcessException e){
                    break;
                }
                verificaCsvVazioNoZip(mapOrdenado.getKey());
            }
            // Zero records and zero error lines across the whole ZIP log the file as empty.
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
     * Numbered files like "10-name.csv", whose bare name is not a JSON table but is in
     * demaisTabelas, are sorted by number through the TreeMap. So "2-a.csv" comes before
     * "10-b.csv". If two files share a number, only one is kept, and which one depends on HashMap
     * order. A non-numeric prefix, or a name missing from demaisTabelas, sends the file to
     * sequenciaFinal. Files whose bare name is a JSON table are left to executaTabelasComPadrao.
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
                    String nomeCSVSemNumero = nomeArquivo.split("-", 2)[1].trim();
                    // DESCOBRE O NOME DO CSV E REALIZA BUSCA DE SE É PADRÃO JSON OU NÃO
                    tabela = importadorDadosHelper.buscarTabelaJSON(nomeCSVSemNumero);
                    if (tabela == null) {
                        try {
                            Integer numero = Integer.parseInt(numeroEmTexto);
                            // VERIFICA SE O CSV ESTÁ NA LISTA DE DEMAIS TABELAS
                            if (demaisTabelas.contains(nomeCSVSemNumero.replace(".csv", "").toUpperCase())) {
                                mapOrdenacao.put(numero, nomeArquivo);
                            } else {
                                sequenciaFinal.add(nomeArquivo);
                            }
                        } catch (Exception e) {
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
     * Each sequence name must resolve to a Tabela. The exact CSV name is tried first, then any
     * "N-name" file matching case-insensitively. The map key is always the bare CSV name.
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
     * Numbered names lose their "N-" prefix in the key; the others stay as they are. Putting a key
     * that already exists keeps its original position in the LinkedHashMap but replaces the file.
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
     * Extracts every entry into the repository's "Importacao" folder, overwriting any file already
     * there with the same name.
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
            // Keys are bare file names, lower-cased except "TGFIPI.csv", and every lookup into
            // this map depends on that case rule. Entries with the same name in different folders
            // overwrite each other. Directory entries are stored too.
            mapFiles.put(newFile.getName().equals("TGFIPI.csv") ? newFile.getName() : newFile.getName().toLowerCase(), newFile);
            zipEntry = zis.getNextEntry();
        }
        zis.closeEntry();
        zis.close();

        return mapFiles;
    }

    /**
     * Turns the running totals into counts for the CSV just imported, so it must run once after
     * each importaCSV, in order. For example, totals of 5 and then 8 records give 5 for the first
     * CSV and 3 for the second. A CSV is logged as empty only when both its records and its error
     * lines come to zero.
     */
    private void verificaCsvVazioNoZip(String nomeCSV) throws Exception {
        int qtdRegistrosPorCsv = 0;
        int qtdLinhasErroPorCsv = 0;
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
        if ((qtdRegistrosPorCsv - qtdLinhasErroPorCsv) == 0 && qtdLinhasErroPorCsv == 0) {
            isErroCsvVazio = true;
            gravaDetalheLog(codlil, nomeCSV, null, null, "ERRO", msgNenhumRegistro);
        }
    }

    /**
     * The counters are instance fields, so they must be reset before each import.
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
     * Looks up the row whose AD_IDEXTERNO equals the value in ID_EXTERNO_<campo>, then copies
     * campo, or campoAlvo when given. With no property, no value or no match, vo is left
     * unchanged.
     */
    private void setIDMeldaria(DynamicVO vo, String dynamicName, String campo, String campoAlvo) throws Exception {

        JapeWrapper dao = JapeFactory.dao(dynamicName);
        if (vo.containsProperty(ID_EXTERNO_+campo)) {
            DynamicVO entityVO = (vo.asString(ID_EXTERNO_+campo) != null) ?dao.findOne("AD_IDEXTERNO = ?",new Object[]{vo.asString(ID_EXTERNO_+campo)}  ):null;
            if (entityVO != null) {
                if (campoAlvo == null){
                    vo.setProperty(campo, entityVO.asBigDecimal(campo));
                }else vo.setProperty(campo, entityVO.asBigDecimal(campoAlvo));
            }
        }

    }

    /**
     * A comma becomes a decimal point, so "1,5" gives 1.5, while "1.234,5" fails. Any invalid or
     * null input returns null instead of throwing.
     */
    private BigDecimal getValidNumber(String column) {

        try {
            column = column.replace(",", ".").replace("\n", "");
            return new BigDecimal(StringUtils.getNullAsEmpty(column));
        } catch (Exception e) {
            return null;
        }
    }

    private Timestamp getValidTimestamp(String column) throws Exception {
        try {
            String formatTimeStamp = validTimestamp(column);
            return TimeUtils.toTimestamp(formatTimeStamp, "dd/MM/yyyy HH:mm:ss");
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Keeps the first four digits: "23:59" gives 2359 and "08:30:15" gives 830, while "8:30" has
     * only three digits and is rejected.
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
     * A value without ":" gets " 00:00:00" appended, so "01/02/2020" becomes "01/02/2020
     * 00:00:00". A value without "/" is rejected.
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
     * Only the last path component of the uploaded name is used. A failed write is printed and the
     * File is still returned.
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
     * "ENTIDADE_" is removed wherever it appears in the name. Returns null when no entity matches.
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
     * "Notas fiscais, itens/produtos" becomes "notas_fiscais_itens_produtos.zip".
     */
    private String createNameZIP(String nome) {
        return nome.toLowerCase().replace(" ", "_").replace(",", "").replace("/", "_") + ".zip";
    }

    /**
     * Resolves the entry against the destination and compares canonical paths, so a name such as
     * "../x.csv" that resolves outside the folder is rejected. The trailing separator keeps a
     * sibling folder like "Importacao2" from passing the prefix test.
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
     * "log" gives HH:mm:ss; any other type gives 12 digits running from year to minute.
     */
    private String getData(Date date, String tipo){
        String formato = "";
        if("log".equalsIgnoreCase(tipo)){
            formato = "HH:mm:ss";
        }else formato = "yyyyMMddHHmm";
        DateFormat dateFormat = new SimpleDateFormat(formato);
        return dateFormat.format(date);
    }
}
