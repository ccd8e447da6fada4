package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ImportadorDadosHelper;
import br.com.meldaria.modelcore.model.importadordados.Pesquisa;
import br.com.meldaria.modelcore.model.importadordados.Tabela;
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
import java.util.Collection;
import java.util.Date;
import java.util.List;
import javax.ejb.SessionBean;

import org.apache.commons.codec.binary.Base64;

public class ImportadorDadosSPBean extends BaseSPBean implements SessionBean {

    private String nomeArquivoImportado = "";
    private Date dataArquivoImportado;
    private String IMP_LEGACY_ACESSOS = "ImportacaoLegacyAcessos";
    private String IMP_LEGACY_ACESSOS_TABELAS = "ImportacaoLegacyAcessosTabelas";
    private String CODGRUPO = "CODGRUPO";
    private static String COLUNA_CODLIL = "CODLIL";
    private String CODUSU = "CODUSU";
    private static String DESCRICAO = "DESCRICAO";
    private String COLUNA = "COLUNA";
    private String ENTIDADE_ = "ENTIDADE_";
    private String TABELA_ = "TABELA_";

    /**
     * Saves one detail line of the import log. A null line number is stored as null, and the event
     * time is taken at save.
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
     * Builds the CSV for log CODLIL = codLog. It has a fixed header plus one ';'-separated row per
     * event, and the fields are not quoted.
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
                    // getInt returns 0 when the column is SQL NULL, so a missing user, total or
                    // line number is written as 0.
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
                    // Line breaks are removed from the message because each record ends with
                    // "\r\n", so a message with a break would be split across two CSV rows.
                    mensagem = mensagem != null && !mensagem.isEmpty() ? mensagem.replace("\r", "").replace("\n", "") : mensagem;

                    // The target name comes from the file name. For example, "clientes.csv" gives
                    // "TABELA_CLIENTES" and "Pedidos.ZIP" gives "ENTIDADE_PEDIDOS". Only a
                    // lowercase ".csv" is matched, so "X.CSV" falls to the else branch and gives
                    // "ENTIDADE_X.CSV".
                    if (nomeArquivo.endsWith(".csv")) {
                        nomeArquivoImportado = TABELA_ + nomeArquivo.replace(".csv", "").toUpperCase();
                    } else {
                        nomeArquivoImportado = ENTIDADE_ + nomeArquivo.replace(".zip", "").replace(".ZIP", "").toUpperCase();
                    }

                    // These fields are overwritten for every row, so once the loop ends they hold
                    // the values of the last row read.
                    dataArquivoImportado = new Date(dataEvento.getTime());

                    JapeWrapper usuarioDAO = JapeFactory.dao("Usuario");
                    // One user lookup runs per log row to fill the name column.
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

        // Resources are released in the reverse order of opening: statement, then JDBC session,
        // then Jape session.
        NativeSql.releaseResources(sql);
        JdbcWrapper.closeSession(jdbcWrapper);
        JapeSession.close(hnd);

        // Puts a byte order mark (U+FEFF, written as EF BB BF in UTF-8) in front of the text so
        // spreadsheet programs read the accented header and messages as UTF-8. The check keeps a
        // second mark from being added.
        if (conteudo.charAt(0) != (char) 65279) { // BOM
            conteudo.insert(0, (char) 65279);
        }
        return conteudo.toString().getBytes(StandardCharsets.UTF_8);
    }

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
                // AD_IDEXTERNO is always the first column. The loop skips it so it does not appear
                // twice.
                linha1.append("AD_IDEXTERNO;");
                while (result.next()) {
                    String nomeCampo = result.getString(COLUNA);
                    if (!nomeCampo.equalsIgnoreCase("AD_IDEXTERNO")) {
                        linha1.append(nomeCampo + ";");
                    }
                }
                // Drops the trailing ';'. For example, columns CODPARC and NOMEPARC give
                // "AD_IDEXTERNO;CODPARC;NOMEPARC". When the result is null the returned array is
                // empty.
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

        // getBytes() with no argument uses the platform default charset, unlike the UTF-8 log
        // export.
        return linha1.toString().getBytes();
    }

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

                    // Table names are compared without regard to case, and the loop stops at the
                    // first match.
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
     * Creates a system notice of type "P" for codUsu. It uses its own session with low priority
     * and no timeout, and the insert runs inside a transaction. Failures are printed and rethrown.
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
     * The resource ID is Base64-encoded into the "#app/" fragment. For example, "abc" gives <a
     * href="#app/YWJj">text</a>.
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
     * Keeps only the templates the user may access. Access is the union of rows granted directly
     * to CODUSU and rows granted to the user's groups.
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
            finderAcesso = new FinderWrapper("Usuario", CODUSU + "=?", new Object[] { codUsu });
            Collection<DynamicVO> usuariosVO = (Collection<DynamicVO>) EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);
            StringBuilder codGrupo = new StringBuilder();
            for (DynamicVO usuarioVO : usuariosVO) {
                // The group list is the user's primary CODGRUPO followed by the groups from
                // GruposPorUsuario. For example, 5 plus 7 and 9 gives "5,7,9", which becomes the
                // filter "CODGRUPO IN (5,7,9)".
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
                    // Group grants already given directly to the user are not added a second time.
                    if (!acessoList.contains(tabela.asString(DESCRICAO))) {
                        acessoList.add(tabela.asString(DESCRICAO));
                    }
                }
            }

            ImportadorDadosHelper helper = new ImportadorDadosHelper();
            for (Pesquisa pesquisa : pesquisaFiltrada) {
                // A template is matched by the description of its JSON table, or by its own name
                // when no table is found.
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
            // Any failure is rethrown as MGEModelException, and the session is still closed.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

        return pesquisaResult;
    }

    /**
     * Accepts "HH:mm" or "HH:mm:ss" with exactly two digits per part. For example, "08:30" and
     * "08:30:15" pass but "8:30" fails. Value ranges are not checked, so "99:99" passes.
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
     * A date field ("D") must not hold a time-only value, and a time field ("T") must hold one.
     * Any other type is accepted without a check.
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
