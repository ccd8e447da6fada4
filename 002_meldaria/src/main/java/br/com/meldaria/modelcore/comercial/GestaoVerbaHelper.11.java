package br.com.meldaria.modelcore.comercial;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class GestaoVerbaHelper {

    private static final List<String> COLUNAS_ADICIONAIS_DEST_DESCONTOS_PROMOCIONAIS = Arrays
            .asList(new String[] {"NUDESTINACAO", "POSSUISALDO"});

    /**
     * Shared by every caller of this class. Requests queue here from validaLiberacaoLimite and
     * stay until aplicaLiberacoesSolicitadas writes and clears them.
     */
    private static Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();

    private static void validaValorDestinarVerba(List<Element> listaElementos) throws Exception {

        for (Element elemento : listaElementos) {
            BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NUVERBA");
            BigDecimal valorDestinar = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "VERBA_VLRDESTINAR");
            BigDecimal valorDisponivel = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "VERBA_VLRDISPONIVEL");

            // A missing attribute reads as 0 and is rejected here.
            if (valorDestinar.signum() <= 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07574",
                        new Exception(I18nServerSideBundle.getString("msgErrValorDestinar", GestaoVerbaHelper.class)));
            }

            if (valorDestinar.compareTo(valorDisponivel) > 0) {
                // The parameter only picks the message. The check itself is the same either way.
                boolean ligado = MGECoreParameter.getParameterAsBoolean("mgecom.destinar.verba.sem.recebimento");
                String chave = ligado ? "msgErrValidarValorDestinar" : "msgErrValidarValorDestinarFinanceiro";
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07575", new Exception(
                        I18nServerSideBundle.getString(chave, GestaoVerbaHelper.class, null, new Object[] {nuVerba.toString()})));
            }
        }

    }


    private static void validaValorUtilizarDespesa(List<Element> listaElementos) throws Exception {

        for (Element elemento : listaElementos) {
            BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NUFIN");
            // A missing NUFIN reads as 0. An unknown title gives a total of 0, so any positive
            // amount fails the check below.
            BigDecimal valorDespesa = getValorTotalDespesa(nuFin);
            BigDecimal valorUtilizar = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "DESPESA_VLRUTILIZAR");

            if (valorUtilizar.signum() <= 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07576",
                        new Exception(I18nServerSideBundle.getString("msgErrValorUtilizar", GestaoVerbaHelper.class)));
            }

            if (valorUtilizar.compareTo(valorDespesa) > 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07577",
                        new Exception(I18nServerSideBundle.getString("msgErrValiarValorUtilizar", GestaoVerbaHelper.class,
                                null, new Object[] {nuFin.toString()})));
            }
        }
    }


    /**
     * A missing or unreadable parameter yields zero, which turns off the limit check in
     * validaLiberacaoLimite.
     */
    private static BigDecimal getValorLimiteDestinacao() {
        try {
            return (BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mgecom.limite.dest.verba")));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private static BigDecimal getValorTotalDestinacao(BigDecimal nuDestinacao) {
        try {
            BigDecimal total = NativeSql.getBigDecimal("SUM(nullValue(VALOR,0))", "TGFDVV", "NUDESTINACAO = :NUDESTINACAO",
                    new Object[] {nuDestinacao});
            return total;
        } catch (Exception ex) {
            return BigDecimal.ZERO;
        }
    }


    private static String getDescricaoLiberacao(BigDecimal tipoDestinacao) {
        String descricao = "Destina\u00e7\u00e3o Tipo ";
        TipoDestinacaoEnum tipo = TipoDestinacaoEnum.getTipo(tipoDestinacao);

        // An unknown type keeps only the prefix, trailing space included.
        if (tipo == null) {
            return descricao.toString();
        }

        switch (tipo) {
            case FINANCEIRO:
                descricao += "Financeiro";
                break;
            case REBAIXA_PRECO:
                descricao += "Rebaixa de Pre\u00e7o";
                break;
            case REBAIXA_CUSTO:
                descricao += "Rebaixa de Custo";
                break;
        }
        return descricao.toString();
    }


    public static void aplicaLiberacoesSolicitadas(ServiceContext ctx) throws Exception {
        for (LiberacaoSolicitada liberacao : liberacoesSolicitadas) {
            ctx.getBodyElement().addContent(LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(liberacao));
        }

        // Clearing stops the same requests from being sent in a later response.
        liberacoesSolicitadas.clear();
    }



    // Decides the destination status, requesting a limit approval when the total exceeds the configured limit
    private static StatusDestinacaoEnum validaLiberacaoLimite(BigDecimal nuDestinacao, StatusDestinacaoEnum statusAtual,
            BigDecimal tipoDestinacao, BigDecimal valorTotalDestinar, Boolean isUpdate) throws Exception {

        BigDecimal valorLimite = getValorLimiteDestinacao();
        // intValue truncates, so a configured limit below 1 (for example 0.50) counts as no limit
        // at all. With a limit of 1000, a total of exactly 1000 still passes, because only a
        // strictly greater total requires approval.
        Boolean valorSuperiorAoLimite = valorLimite.intValue() > 0 && valorTotalDestinar.compareTo(valorLimite) == 1;
        Boolean nessecitaLiberacaoLimite = true;

        // A destination already marked DESTINADO is returned unchanged and never re-checked
        // against the limit.
        if (statusAtual == StatusDestinacaoEnum.DESTINADO) {
            return statusAtual;
        }

        if (statusAtual == null) {
            nessecitaLiberacaoLimite = valorSuperiorAoLimite;
        }

        if (statusAtual == StatusDestinacaoEnum.NEGADO) {
            if (!isUpdate) {
                return statusAtual;
            }
            nessecitaLiberacaoLimite = valorSuperiorAoLimite;
        }

        // An approved destination becomes DESTINADO on a plain save. An update re-checks it
        // against the limit.
        if (statusAtual == StatusDestinacaoEnum.LIBERADO) {
            if (!isUpdate) {
                return StatusDestinacaoEnum.DESTINADO;
            }
            nessecitaLiberacaoLimite = valorSuperiorAoLimite;
        }

        if (statusAtual == StatusDestinacaoEnum.AGUARDANDO_LIBERACAO) {

            if (!isUpdate) {
                return statusAtual;
            }
            nessecitaLiberacaoLimite = valorSuperiorAoLimite;

            // On update the pending request is deleted before a new one may be created, so a
            // destination never keeps two pending requests.
            LiberacaoAlcadaHelper.apagaSolicitacoEvento(84, nuDestinacao, "TGFDVM");
        }


        // A status not matched above keeps the initial true, so it always gets a new approval
        // request.
        if (nessecitaLiberacaoLimite) {
            // The request is processed right away inside criaLiberacaoSolicitada. Only its XML
            // waits for aplicaLiberacoesSolicitadas.
            LiberacaoSolicitada liberacao = criaLiberacaoSolicitada(nuDestinacao, valorTotalDestinar, tipoDestinacao);
            liberacoesSolicitadas.add(liberacao);
            return StatusDestinacaoEnum.AGUARDANDO_LIBERACAO;
        }

        return StatusDestinacaoEnum.DESTINADO;
    }


    public static void removeDestinacaoFromSession() {
        JapeSession.putProperty("JAPE_SESSION_DESTINACAO", null);
    }

    public static void setCreatingUpdatingDest(Boolean isCreatingOrUpdating) {
        JapeSession.putProperty("JAPE_SESSION_CREATING_UPDATING", isCreatingOrUpdating);
    }

    private static boolean isCreatingUpdatingDest() {
        // Reads as false while the property was never set.
        return (Boolean) JapeSession.getProperty("JAPE_SESSION_CREATING_UPDATING", Boolean.FALSE);
    }


    private static void putDestinacaoInSession(String nuDestinacao, String status) {
        Element elDestinacao = new Element("destinacao");
        elDestinacao.setAttribute("NUDESTINACAO", nuDestinacao);
        elDestinacao.setAttribute("STATUS", status);
        // Replaces any destination stored earlier in this session.
        JapeSession.putProperty("JAPE_SESSION_DESTINACAO", elDestinacao);
    }


    private static LiberacaoSolicitada criaLiberacaoSolicitada(BigDecimal nuDestinacao, BigDecimal vlrDestinacao,
            BigDecimal tipoDestinacao) throws Exception {
        // Event 84 and table TGFDVM must match the values passed to apagaSolicitacoEvento, or
        // pending requests created here are not removed.
        LiberacaoSolicitada ls = new LiberacaoSolicitada(nuDestinacao, "TGFDVM", 84, BigDecimal.ZERO);

        ls.setVlrLimite(getValorLimiteDestinacao());
        // Current and total value are both the whole destination total.
        ls.setVlrAtual(vlrDestinacao);
        ls.setVlrTotal(vlrDestinacao);
        ls.setDescricao(getDescricaoLiberacao(tipoDestinacao));
        ls.setLiberador(BigDecimal.ZERO);
        ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());

        LiberacaoAlcadaHelper.processarLiberacao(ls);

        return ls;
    }


    private static void removerLiberacaoSolicitada(BigDecimal nuDestinacao) {
        try {
            // A failed deletion is only printed, and the caller continues.
            LiberacaoAlcadaHelper.apagaSolicitacoEvento(84, nuDestinacao, "TGFDVM");
        } catch (Exception ignored) {
          ignored.printStackTrace();
        }
    }

    private static BigDecimal getValorTotalVerba(BigDecimal nuverba) throws Exception {
        // Reads the value from the highest NUREVIS of the verba, that is, its latest revision.
        BigDecimal total = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("VLRVERBA", "TGFGEV",
                "NUVERBA = :NUVERBA AND NUREVIS = (SELECT MAX(GEV2.NUREVIS) FROM TGFGEV GEV2 WHERE GEV2.NUVERBA = :NUVERBA)",
                new Object[] {nuverba, nuverba}));

        return total;
    }


    private static BigDecimal getValorDestinado(JdbcWrapper jdbc, BigDecimal nuDestinacao, BigDecimal nuVerba) {
        NativeSql query = null;
        ResultSet rs = null;
        BigDecimal vlrDestinado = BigDecimal.ZERO;

        try {
            query = new NativeSql(jdbc);
            query.appendSql("SELECT VALOR FROM TGFDVV WHERE NUDESTINACAO = :NUDESTINACAO AND NUVERBA = :NUVERBA");
            query.setNamedParameter("NUDESTINACAO", nuDestinacao);
            query.setNamedParameter("NUVERBA", nuVerba);
            rs = query.executeQuery();

            // With several matching rows the last VALOR wins. A SQL NULL VALOR returns null, and
            // no row or an error returns 0.
            while(rs.next()) {
                vlrDestinado = rs.getBigDecimal("VALOR");
            }
        } catch (Exception ignored) {
          ignored.printStackTrace();
        } finally {
            NativeSql.releaseResources(query);
            JdbcUtils.closeResultSet(rs);
        }

        return vlrDestinado;
    }



    private static BigDecimal getValorTotalDespesa(BigDecimal nufin) throws Exception {
        BigDecimal total = BigDecimalUtil.getValueOrZero(
                NativeSql.getBigDecimal("VLRDESDOB", "TGFFIN", "NUFIN = :NUFIN", new Object[] {nufin}));
        return total;
    }

    private static BigDecimal getUltimoVinculoVerba() throws Exception {
        // Returns 0 when no vinculo exists yet.
        return BigDecimalUtil
                .getValueOrZero(NativeSql.getBigDecimal("MAX(NUVINCULO)", "TGFVVV", "NUVINCULO IS NOT NULL"));
    }


    private static Collection<DynamicVO> getVinculos(BigDecimal nuVinculo, String entityName) throws Exception {
        FinderWrapper finder = new FinderWrapper(entityName, " this.NUVINCULO = ? ", new Object[] {nuVinculo});
        return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
    }

    private static Collection<DynamicVO> getVinculoBonificacaoVerba(Object[] values) throws Exception {
        FinderWrapper finder = new FinderWrapper("VinculoBonificacaoVerba", " this.NUNOTA = ? ", values);
        return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
    }


    public static void filtrarDescPromo(ServiceContext ctx) throws Exception {
        Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
        NativeSql queDescPromo = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;
        Element descPromo = new Element("descPromo");
        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            queDescPromo = buildSqlDestDescontoPromocional(jdbc, params);

            if (queDescPromo != null) {
                Map<String, String> descrFKs = fillRelationship(EntityFacadeFactory.getDWFFacade(), "Desconto");
                GestaoVerbaParams paramsGV = new GestaoVerbaParams();
                paramsGV.setEntityName("Desconto");
                paramsGV.setElemName("desc");
                paramsGV.setFks(descrFKs);

                rs = queDescPromo.executeQuery();

                while (rs.next()) {
                    Element row = buildElement(rs, "row");
                    Element desc = atualizarRelacoes(row, paramsGV);
                    fillColunasAdicionais(row, desc, COLUNAS_ADICIONAIS_DEST_DESCONTOS_PROMOCIONAIS);
                    // This reads NUPROMOCAO and VALOR from the current row, so it must run before
                    // the next rs.next().
                    sinalizarSaldoDesconto(rs, desc);
                    descPromo.addContent(desc);
                }

            }

        } catch (Exception ignored) {
          ignored.printStackTrace();
        } finally {
            NativeSql.releaseResources(queDescPromo);
            JdbcUtils.closeResultSet(rs);
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }

        ctx.getBodyElement().addContent(descPromo);
    }


    private static void sinalizarSaldoDesconto(ResultSet rs, Element desc) throws Exception {
        BigDecimal nuPromocao = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUPROMOCAO"));
        // POSSUISALDO is added only for rows with a promotion number. With VALOR 100 and 40
        // consumed the flag is S; with 0 or 100 consumed it is N.
        if (nuPromocao.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal valorDestinado = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR"));
            BigDecimal totalDescontoUtilizado = BigDecimalUtil
                    .getValueOrZero(getTotalConsumoPromocao(EntityFacadeFactory.getDWFFacade(), nuPromocao));

            if (totalDescontoUtilizado.compareTo(BigDecimal.ZERO) > 0
                    && valorDestinado.subtract(totalDescontoUtilizado).compareTo(BigDecimal.ZERO) > 0) {
                XMLUtils.addContentElement(desc, "POSSUISALDO", "S");
            } else {
                XMLUtils.addContentElement(desc, "POSSUISALDO", "N");
            }
        }
    }


    private static NativeSql buildSqlDestDescontoPromocional(JdbcWrapper jdbc, Element params) throws Exception {
        NativeSql queDescPromo = buildNativeSql(jdbc, "Desconto");
        queDescPromo.removeSQLComment("OTHER_COLUMNS");
        // Both substitutions reference the DVP alias, so they depend on the JOIN_TABLES
        // substitution below. The LEFT JOIN keeps discounts with no destination, and nullValue
        // turns their NUDESTINACAO and VALOR into 0.
        StringUtils.replaceString("${OTHER_COLUMNS}",
                ", nullValue(DVP.NUDESTINACAO, 0) as NUDESTINACAO, nullValue(DVP.VALOR, 0) as VALOR  ", queDescPromo.getSqlBuf(),
                true);

        queDescPromo.removeSQLComment("JOIN_TABLES");
        StringUtils.replaceString("${JOIN_TABLES}", " LEFT JOIN TGFDVP DVP ON DVP.NUPROMOCAO = DES.NUPROMOCAO ",
                queDescPromo.getSqlBuf(), true);

        Element filtros = XMLUtils.getChild(params, "filtros");
        if (filtros != null) {
            buildFiltrosSqlDesconto(queDescPromo, filtros);

            BigDecimal nuDest = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUDESTINACAO");
            // The personalized filter applies only when no destination number is given.
            if (nuDest.compareTo(BigDecimal.ZERO) == 0) {
                String filtroId = XMLUtils.getAttributeAsString(filtros, "FILTROPERSONID");
                if (StringUtils.isNotEmpty(filtroId)) {
                    fillNativeSqlWithPersonalizedFilter(queDescPromo, filtroId, "filtroDesconto");
                }
            }
        }

        return queDescPromo;
    }


    public static void buildFiltrosSqlDesconto(NativeSql queDescPromo, Element filtros) {
        if (queDescPromo != null && filtros != null) {
            BigDecimal nuDest = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUDESTINACAO");

            // A destination number takes precedence, and the promotion and date filters are then
            // ignored. Otherwise FILTRO_DESC_NAO_DEST is always enabled.
            if (nuDest.compareTo(BigDecimal.ZERO) > 0) {
                queDescPromo.removeSQLComment("FILTRO_NUDESTINACAO");
                StringUtils.replaceString("${FILTRO_NUDESTINACAO}", " AND DVP.NUDESTINACAO = :NUDESTINACAO ",
                        queDescPromo.getSqlBuf(), true);

                queDescPromo.setNamedParameter("NUDESTINACAO", nuDest);
            } else {
                queDescPromo.removeSQLComment("FILTRO_DESC_NAO_DEST");
                Timestamp dtInic = XMLUtils.getAttributeAsTimestamp(filtros, "DTINIC");
                Timestamp dtInicFin = XMLUtils.getAttributeAsTimestamp(filtros, "DTINICFIN");
                BigDecimal nuPromo = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUPROMOCAO");

                if (nuPromo.compareTo(BigDecimal.ZERO) > 0) {
                    queDescPromo.removeSQLComment("FILTRO_NUPROMOCAO");
                    StringUtils.replaceString("${FILTRO_NUPROMOCAO}", " AND DES.NUPROMOCAO = :NUPROMOCAO ",
                            queDescPromo.getSqlBuf(), true);
                    queDescPromo.setNamedParameter("NUPROMOCAO", nuPromo);
                } else if (dtInic != null && dtInicFin != null) {
                    queDescPromo.removeSQLComment("FILTRO_DTINIC");
                    StringUtils.replaceString("${FILTRO_DTINIC}",
                            " AND onlyDate(DES.DTINICIAL)  BETWEEN :DTINIC AND :DTINICFIN  ", queDescPromo.getSqlBuf(),
                            true);
                    queDescPromo.setNamedParameter("DTINIC", dtInic);
                    queDescPromo.setNamedParameter("DTINICFIN", dtInicFin);
                }
            }

        }
    }

    private static void verificarVerbaRepetida(List<Element> listaElementos) throws Exception {

        List<BigDecimal> nuVerbas = new ArrayList<>();

        for (Element elemento : listaElementos) {
            BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NUVERBA");

            // contains uses BigDecimal.equals, so 1 and 1.00 differ. Elements with no NUVERBA all
            // read as 0 and count as repeats of each other.
            if (nuVerbas.contains(nuVerba)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07578",
                        new Exception(I18nServerSideBundle.getString("msgErrVerbaRepetida", GestaoVerbaHelper.class)));
            }

            nuVerbas.add(nuVerba);
        }
    }


    private static void verificarRegistroExistente(Object[] pkValues, String entityName) throws Exception {
        String msgErr = "";
        Collection<DynamicVO> registrosExistentes = null;

        // Entity names other than these four leave the collection null, and no error is raised.
        if ("Financeiro".equals(entityName)) {
            registrosExistentes = getDestinacoesPorDespesa(pkValues);
            msgErr = "msgErrDespesaJaDestinada";
        }

        if ("CabecalhoNota".equals(entityName)) {
            registrosExistentes = getVinculoBonificacaoVerba(pkValues);
            msgErr = "msgErrNotaJaDestinada";
        }

        if ("Desconto".equals(entityName)) {
            registrosExistentes = getDestinacoesPorDesconto(pkValues);
            msgErr = "msgErrDescontoJaDestinado";
        }

        if ("RebaixaDeCusto".equals(entityName)) {
            registrosExistentes = getDestinacoesPorProduto(pkValues);
            msgErr = "msgErrProdutoJaDestinado";
        }

        if (CollectionUtils.isNotEmpty(registrosExistentes)) {

            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07579",
                    new Exception(I18nServerSideBundle.getString(msgErr, GestaoVerbaHelper.class, null,
                            new Object[] {pkValues[0].toString()})));
        }
    }
}
