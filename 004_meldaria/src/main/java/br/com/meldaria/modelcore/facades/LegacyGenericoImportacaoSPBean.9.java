package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.model.legacygenerico.Pesquisa;
import br.com.meldaria.modelcore.model.legacygenerico.Tabela;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.ejb.SessionBean;

import org.apache.commons.codec.binary.Base64;

public class LegacyGenericoImportacaoSPBean extends BaseSPBean implements SessionBean {
    private static String nomeArquivoImportado = "";
    private static Date dataArquivoImportado;
    private static List<String> demaisTabelas = new ArrayList<>();

    private void salvaLinhaLog(BigDecimal codlil, String nomeTabela, Integer numeroLinha, String idExterno, String tipoEvento, String mensagem) throws Exception {
        try {
            JapeWrapper dao = JapeFactory.dao("ImportacaoLegacyDetalhe");
            dao.create()
                    .set("CODLIL", codlil)
                    .set("TABELA", nomeTabela)
                    .set("NROLINHA", numeroLinha == null ? null : new BigDecimal(numeroLinha))
                    .set("IDEXTERNO", idExterno)
                    .set("DHEVENTO", TimeUtils.getNow())
                    .set("EVENTO", tipoEvento)
                    .set("DESCRICAO", mensagem)
                    .save();
        } catch (Exception e) {
            // Errors reach the caller unchanged, so a failed log insert aborts the calling
            // operation.
            throw e;
        }
    }

    private byte[] geraLogCSV(BigDecimal codLog) throws Exception {
        StringBuilder conteudo = new StringBuilder();

        conteudo.append(
                "Data importação;" + "Arquivo processado;" + "Evento do log;" + "Total de registros;" + "Registros processados;" + "Registros rejeitados;" + "Tempo de execução;" + "Usuário;" + "Nome;"
                        + "Data evento;" + "Nome template;" + "Evento da linha;" + "Número da linha;" + "Id do sistema de origem;" + "Mensagem" + "\r\n");

        JapeSession.SessionHandle hnd = JapeSession.open();
        hnd.setCanTimeout(false);
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.openSession();

        NativeSql sql = new NativeSql(jdbcWrapper);
        sql.loadSql(getClass(), "sql/LegacyGenericoImportacaoSPBean_consultaLog.sql");
        sql.setNamedParameter("CODLIL", codLog);

        ResultSet result = sql.executeQuery();
        if (result != null) {

            while (result.next()) {
                Timestamp dataEvento = result.getTimestamp("DATAEVENTO");
                Integer codUsu = result.getInt("CODUSU");
                String eventoPrincipal = result.getString("EVENTOPRINCIPAL");
                String tempoExecucao = result.getString("TEMPOTOTAL");
                String nomeArquivo = result.getString("NOMEARQUIVO");
                Integer total = result.getInt("TOTREG");
                Integer totalProcessado = result.getInt("TOTREGPROC");
                Integer totalRejeitado = result.getInt("TOTREJEITADO");
                String nomeTemplate = result.getString("NOMETEMPLATE");
                // JDBC getInt returns 0 for SQL NULL, so a log row with no line number shows 0 in
                // the CSV.
                Integer numeroLinha = result.getInt("NROLINHA");
                String idExterno = result.getString("IDEXTERNO");
                Timestamp dataEventoLinha = result.getTimestamp("DATAEVENTOLINHA");
                String eventoLinha = result.getString("EVENTOLINHA");
                String mensagem = result.getString("MENSAGEM");
                // Carriage returns and line feeds are removed so each log record stays on a single
                // CSV line.
                mensagem = (mensagem != null && !mensagem.isEmpty()) ? mensagem.replace("\r", "").replace("\n", "") : mensagem;

                // Only a lowercase ".csv" ending gives the TABELA_ prefix, for example
                // "clientes.csv" becomes "TABELA_CLIENTES". Any other name gets ENTIDADE_ with
                // ".zip" or ".ZIP" removed, for example "Pedidos.ZIP" becomes "ENTIDADE_PEDIDOS".
                if (nomeArquivo.endsWith(".csv")) {
                    nomeArquivoImportado = "TABELA_" + nomeArquivo.replace(".csv", "").toUpperCase();
                } else {
                    nomeArquivoImportado = "ENTIDADE_" + nomeArquivo.replace(".zip", "").replace(".ZIP", "").toUpperCase();
                }

                // These static fields are rewritten on every row, so after the loop they hold the
                // values of the last row returned.
                dataArquivoImportado = new Date(dataEvento.getTime());

                JapeWrapper usuarioDAO = JapeFactory.dao("Usuario");
                DynamicVO usuarioVO = usuarioDAO.findOne("CODUSU = ?", new BigDecimal(codUsu));

                // Timestamps print in Timestamp.toString form, such as "2020-01-31 10:15:00.0".
                // Null columns print as "null", and no field is quoted.
                conteudo.append(
                        dataEvento + ";" + nomeArquivo + ";" + eventoPrincipal + ";" + total + ";" + totalProcessado + ";" + totalRejeitado + ";" + tempoExecucao + ";" + codUsu + ";"
                                + usuarioVO.asString("NOMEUSU") + ";" + dataEventoLinha + ";" + nomeTemplate + ";" + eventoLinha + ";" + numeroLinha + ";" + idExterno + ";" + mensagem + "\r\n");

            }
        }

        JdbcWrapper.closeSession(jdbcWrapper);
        JapeSession.close(hnd);

        // The header row is always appended first, so this check never finds a mark and the byte
        // order mark is always inserted. It becomes the three bytes EF BB BF after UTF-8 encoding
        // and tells readers the file is UTF-8.
        if (conteudo.charAt(0) != '\ufeff') {
            conteudo.insert(0, '\ufeff');
        }

        return conteudo.toString().getBytes(StandardCharsets.UTF_8);
    }

    private List<Pesquisa> buscarDemaisTabelas(String filtro) throws Exception {
        List<Pesquisa> resultList = new ArrayList<>();

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.openSession();


        NativeSql sql = new NativeSql(jdbcWrapper);

        sql.loadSql(getClass(), "sql/LegacyGenericoImportacaoSPBean_consultaDemaisTabelas.sql");

        // filtro must not be null, and an empty string means no filter. The table name is matched
        // against the uppercased filter, and the description is compared case-insensitively.
        if (!filtro.isEmpty()) {
            // Aspas simples duplicadas para não quebrar o literal SQL
            String filtroSeguro = filtro.replace("'", "''");
            sql.appendSql(" AND (NOMETAB LIKE '%" + filtroSeguro.toUpperCase() + "%' OR lower(DESCRINSTANCIA) LIKE lower('%" + filtroSeguro + "%'))");
        }

        // Deve trazer somente tabelas existentes que não são views
        if (isOracleDb()) {
            sql.appendSql("    AND NOT EXISTS (\r\n" +
                    "\t\tSELECT 1\r\n" +
                    "\t\tFROM USER_OBJECTS  O\r\n" +
                    "\t\tWHERE O.OBJECT_TYPE = 'VIEW' AND NOMETAB = O.OBJECT_NAME \r\n" +
                    "\t) \r\n" +
                    "\tAND EXISTS (\r\n" +
                    "\t\tSELECT 1\r\n" +
                    "\t\tFROM USER_OBJECTS  O\r\n" +
                    "\t\tWHERE NOMETAB = O.OBJECT_NAME \r\n" +
                    "\t)");
        } else {
            sql.appendSql(
                    "    AND NOT EXISTS ( \r\n" +
                            "\t\tSELECT 1 FROM SYS.OBJECTS O\r\n" +
                            "\t\tWHERE  O.TYPE = 'V' \r\n" +
                            "\t\tAND O.NAME =  NOMETAB) \r\n" +
                            "\tAND EXISTS ( \r\n" +
                            "\t\tSELECT 1 FROM SYS.OBJECTS O\r\n" +
                            "\t\tWHERE  O.NAME =  NOMETAB)"
            );
        }

        // ORDER BY must be the last clause, so it has to stay after every appended condition.
        sql.appendSql("\tORDER BY NOMETAB ASC");

        ResultSet result = sql.executeQuery();
        if (result != null) {

            while (result.next()) {
                String nomeTabela = result.getString("NOMETAB");
                String descricaoTabela = result.getString("DESCRINSTANCIA");

                resultList.add(new Pesquisa(nomeTabela, "Tabela", descricaoTabela, nomeTabela + ".zip", "Não"));
                // This static list is never cleared here, so names build up across calls and
                // instances, and repeated searches add the same name again.
                demaisTabelas.add(nomeTabela);
            }
        }
        JdbcWrapper.closeSession(jdbcWrapper);

        return resultList;
    }

    private byte[] geraCSVDemaisTabelas(String nomeTabela, String padraoLegacy) throws Exception {
        StringBuilder linha1 = new StringBuilder();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.openSession();
        Tabela tabela = new Tabela();
        tabela.setNome(nomeTabela);

        // Define labels de colunas na primeira linha
        ResultSet result = buscarCamposTabela(tabela, false, jdbcWrapper, padraoLegacy);
        if (result != null) {
            // The id column always comes first, so the header is never empty once the query
            // returns a result.
            linha1.append("AD_IDEXTERNO;"); // Coluna do id externo
            while (result.next()) {
                String nomeCampo = result.getString("COLUNA");
                linha1.append(nomeCampo + ";");
            }
            // Drops the trailing separator, for example "AD_IDEXTERNO;CODPARC;" becomes
            // "AD_IDEXTERNO;CODPARC". If the query returned null, an empty array is returned.
            if (!linha1.toString().isEmpty()) {
                linha1 = linha1.replace(linha1.length() - 1, linha1.length(), "");
            }
        }

        JdbcWrapper.closeSession(jdbcWrapper);

        // This uses the platform default charset, while the log export above always uses UTF-8.
        return linha1.toString().getBytes();
    }

    /**
     * Returns true as soon as one blocked table name matches the argument, ignoring case. It
     * returns false when the query has no rows.
     */
    private Boolean validaTabelasBloqueadas(String arquivo) throws Exception {
        Boolean result = false;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.openSession();
        NativeSql sql = new NativeSql(jdbcWrapper);
        sql.loadSql(getClass(), "sql/LegacyGenericoImportacaoSPBean_consultaTabelasBloqueadas.sql");

        ResultSet resultSet = sql.executeQuery();
        if (resultSet != null) {
            while (resultSet.next()) {
                String nomeTabela = resultSet.getString("NOMETAB");
                if (nomeTabela.equalsIgnoreCase(arquivo)) {
                    result = true;
                    break;
                }
            }
        }

        JdbcWrapper.closeSession(jdbcWrapper);
        return result;
    }


    /**
     * The notice is written in its own low-priority transaction. Failures are printed and
     * rethrown, and the session is closed in every case.
     */
    private static void enviarAviso(BigDecimal codUsu, String titulo, String descricao) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    DynamicVO avisoSistema = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");
                    avisoSistema.setProperty("IDENTIFICADOR", "LEGACY GENERICO");
                    avisoSistema.setProperty("TITULO", titulo);
                    avisoSistema.setProperty("DESCRICAO", descricao);
                    avisoSistema.setProperty("TIPO", "P");
                    avisoSistema.setProperty("DHCRIACAO", TimeUtils.getNow());
                    avisoSistema.setProperty("CODUSU", codUsu);
                    dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoSistema);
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
     * The target is "#app/" followed by Base64 of the resource id in the platform charset, for
     * example "abc" gives "#app/YWJj". The link text is inserted as-is.
     */
    private static String buildLinkAviso(String resourceID, String text) {
        try {
            StringBuffer sBuffer = new StringBuffer("<a href=\"");
            sBuffer.append("#app/");
            sBuffer.append(new String(Base64.encodeBase64(resourceID.getBytes())));
            sBuffer.append("\">");
            sBuffer.append(text);
            sBuffer.append("</a>");
            return sBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is registered under code CORE_E05169 and rethrown as an
            // IllegalStateException.
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05169", new IllegalStateException(e));
        }
    }
}
