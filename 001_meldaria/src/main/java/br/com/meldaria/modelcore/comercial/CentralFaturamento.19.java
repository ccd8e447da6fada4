package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralFaturamento {

    /**
     * Holds two values. podeIncluir returns the include decision and its counting key with it.
     */
    public static class Pair<KEY, VALUE> {

        private KEY first;
        private VALUE second;

        public Pair(KEY first, VALUE second) {
            this.first = first;
            this.second = second;
        }

        public KEY getFirst() {

            return first;
        }

        public VALUE getSecond() {
            return second;
        }
    }

    /**
     * Distinct counting keys already charged against totalItensNota.
     */
    private Collection<String> produtosContagem;
    /**
     * Distinct CODPROD values already charged against totalServicosNota.
     */
    private Collection<String> servicosContagem;

    private Map<String, ResumoItemFaturado> resumoOrigemRemessa;

    private ConfiguracaoFaturamento cfg;

    private DynamicVO cabOrigemVO;
    private DynamicVO topFaturaVO;

    private EntityFacade dwfEntityFacade;

    private JdbcWrapper jdbcWrapper;

    private boolean paramDescIndenizacao;

    private boolean paramAgruparControle;

    /**
     * Set once a per-note limit is exceeded. Components then enter the counting in podeIncluir.
     */
    private boolean temItensAProcessar;

    private int paramTopBrinde;

    private Map<BigDecimal, BigDecimal> cenCusVendPorCodParc;

    private Map<BigDecimal, BigDecimal> naturezaPPGPorCodTipVenda;

    /**
     * Verifica se um determinado item deve ser incluído na nota desta iteração
     *
     * @param queSomaITE contendo informações do item
     * @return true se deve incluir, false do contrário
     */
    private Pair<Boolean, String> podeIncluir(ResultSet queSomaITE, int totalServicosNota, int totalItensNota) throws Exception {
        String nomeContagem = "";
        boolean result = true;
        // Componente totalmente descontado com indenização: é incluído sem entrar na contagem
        if (paramDescIndenizacao && ("D".equals(queSomaITE.getString("USOPROD"))) && queSomaITE.getDouble("VLRTOT") == queSomaITE.getDouble("VLRDESC") && queSomaITE.getDouble("VLRDESC") != 0) {
            return new Pair<>(result, nomeContagem);
        }

        // With a brinde TOP set (paramTopBrinde not 0), a component (USOPROD "D") skips the limit
        // checks below and is included while temItensAProcessar is still false. Once a limit has
        // overflowed, components are counted like any other item.
        if (paramTopBrinde == 0 || (!"D".equals(queSomaITE.getString("USOPROD")) || temItensAProcessar)) {

            // Em faturamento de remessa, descarta itens que não podem mais ser faturados
            if ((totalItensNota > 0 || totalServicosNota > 0) && !cfg.isAtualizarQtdAtendida() && cfg.isFaturamentoRemessa()) {
                String keySequenciaFaturada = getKeySequenciaFaturada(queSomaITE);
                if (resumoOrigemRemessa.containsKey(keySequenciaFaturada) && !resumoOrigemRemessa.get(keySequenciaFaturada).podeTentarFaturar()) {
                    return new Pair<>(false, "");
                }
            }
            // -->> Processo de contagem dos itens e Serviços que serão faturados na nota
            if ("S".equals(queSomaITE.getString("USOPROD"))) { // Serviço
                if (totalServicosNota > 0) {
                    nomeContagem = String.valueOf(queSomaITE.getLong("CODPROD"));
                    if (!servicosContagem.contains(nomeContagem)) {
                        servicosContagem.add(nomeContagem);
                    }
                    // Limits are on distinct keys. With a limit of 2, the third distinct service
                    // makes the size 3, so the item is rejected and temItensAProcessar flags that
                    // another note is needed.
                    if (totalServicosNota < servicosContagem.size()) {
                        temItensAProcessar = true;
                        result = false;
                    }
                }
            } else { // Item Normal
                if (totalItensNota > 0) {
                    // When grouping by control, lines with the same CODPROD and VLRUNIT share one
                    // key and take one slot. Otherwise every origin line (NUNOTA plus SEQUENCIA)
                    // takes its own slot.
                    if (paramAgruparControle && !cfg.isFaturarDestinatario()) {
                        nomeContagem = StringUtils.stringZero(queSomaITE.getBigDecimal("CODPROD"), 9) + queSomaITE.getDouble("VLRUNIT");
                    } else {
                        nomeContagem = StringUtils.stringZero(queSomaITE.getBigDecimal("NUNOTA"), 9) + StringUtils.stringZero(queSomaITE.getBigDecimal("SEQUENCIA"), 9);
                    }
                    // verifica de acordo com o TIPIMPKIT se adiciona o item na contagem
                    int tipoImpKit = ComercialUtils.getTipoImpressaoItensNota(topFaturaVO.asString("TIPOIMPKIT"), cfg.getSerie());
                    boolean ehComponente = "D".equals(queSomaITE.getString("USOPROD"));
                    if (!produtosContagem.contains(nomeContagem)) {
                        // TIPOIMPKIT decides what counts toward the item limit. 0 counts only
                        // non-components, 2 counts everything, and 1 counts components and lines
                        // that are not kit headers. Other values count nothing. ehKit runs its
                        // query only in the last case and only for keys not yet counted.
                        if ((tipoImpKit == 0 && !ehComponente) || tipoImpKit == 2 || (tipoImpKit == 1 && (ehComponente || !ehKit(queSomaITE)))) {
                            produtosContagem.add(nomeContagem);
                        }
                    }
                    // The size check runs even when this item's key was not added, so once a limit
                    // has been exceeded, every later item is rejected, including ones whose key is
                    // already counted.
                    if (totalItensNota < produtosContagem.size()) {
                        temItensAProcessar = true;
                        result = false;
                    }
                }
            }
        }

        // nomeContagem stays empty when no limit applied to this item.
        return new Pair<>(result, nomeContagem);
    }

    private boolean ehKit(ResultSet queSomaITE) throws SQLException, Exception {

        return ehKit(queSomaITE.getBigDecimal("CODPROD"), queSomaITE.getBigDecimal("NUNOTA"), queSomaITE.getBigDecimal("SEQUENCIA"));
    }

    private boolean ehKit(BigDecimal codProd, BigDecimal nuNota, BigDecimal sequencia) throws SQLException, Exception {

        // True when the note line is referenced as origin (NUNOTAORIG = NUNOTA, SEQUENCIAORIG =
        // SEQUENCIA) by TGFVAR rows of the same note, which is how a kit header is recognised
        // here.
        NativeSql queryVar = new NativeSql(jdbcWrapper);
        queryVar.appendSql(" SELECT COUNT( 1 ) ");
        queryVar.appendSql(" FROM   TGFITE ");
        queryVar.appendSql(" WHERE  TGFITE.NUNOTA = :NUNOTA AND ");
        queryVar.appendSql("        TGFITE.CODPROD = :CODPROD AND ");
        queryVar.appendSql("        TGFITE.SEQUENCIA = :SEQUENCIA AND ");
        queryVar.appendSql("        EXISTS ");
        queryVar.appendSql("        ( SELECT VAR.SEQUENCIAORIG ");
        queryVar.appendSql("          FROM   TGFVAR VAR ");
        queryVar.appendSql("          WHERE  VAR.NUNOTA = :NUNOTA AND ");
        queryVar.appendSql("                 VAR.NUNOTAORIG = :NUNOTA AND ");
        queryVar.appendSql("                 VAR.SEQUENCIAORIG = :SEQUENCIA ) ");

        queryVar.setReuseStatements(true);
        queryVar.setNamedParameter("CODPROD", codProd);
        queryVar.setNamedParameter("NUNOTA", nuNota);
        queryVar.setNamedParameter("SEQUENCIA", sequencia);

        ResultSet rset = null;
        boolean ehKit = false;

        try {
            rset = queryVar.executeQuery();
            if (rset.next()) {
                ehKit = rset.getInt(1) > 0;
            }
        } finally {
            // Result set and statement are released even when the query fails.
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queryVar);
        }

        return ehKit;
    }

    /**
     * Processa o cabeçalho em casos de "FaturaDestinatario".
     *
     * @param cabVO VO do cabeçalho.
     * @throws Exception Erro de processamento.
     */
    private void processaCabFaturaDestinatario(DynamicVO cabVO) throws Exception {
        cabVO.setProperty("NUMNOTA", cabOrigemVO.getProperty("NUMNOTA"));
        cabVO.setProperty("DTENTSAI", cfg.getDtEntSai());
        cabVO.setProperty("DTNEG", cfg.getDtEntSai());
        cabVO.setProperty("DTFATUR", cabVO.asTimestamp("DTMOV"));

        // CODPARCDEST replaces the partner only when it is non-zero and differs from CODPARC. It
        // is then zeroed on the new header.
        if (cabOrigemVO.asInt("CODPARC") != cabOrigemVO.asInt("CODPARCDEST") && cabOrigemVO.asInt("CODPARCDEST") != 0) {
            cabVO.setProperty("CODPARC", cabOrigemVO.getProperty("CODPARCDEST"));
            cabVO.setProperty("CODPARCDEST", BigDecimal.ZERO);
        }

        // Seta as informações referentes a venda 
        BigDecimal codTpv = BigDecimal.ZERO;

        try {
            DynamicVO complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cabVO.getProperty("CODPARC")});
            // Define o TPV da nota
            if ("P-D-V".indexOf(cabVO.asString("TIPMOV")) > -1) {
                if (complementoParcVO.asInt("SUGTIPNEGSAID") != 0) {
                    codTpv = complementoParcVO.asBigDecimalOrZero("SUGTIPNEGSAID");
                }
            } else if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1) {
                if (complementoParcVO.asInt("SUGTIPNEGENTR") != 0) {
                    codTpv = complementoParcVO.asBigDecimalOrZero("SUGTIPNEGENTR");
                }
            }
        } catch (FinderException ex) {
            // não possui dados no complemento do parceiro
        }

        // Se as informações do TPV são distintas das atuais, pega as novas informações.
        if (cabVO.asInt("CODTIPVENDA") != codTpv.intValue()) {
            cabVO.setProperty("CODTIPVENDA", codTpv);
            cabVO.setProperty("DHTIPVENDA", getDataTpv(codTpv));
        }

        // Seta as informacoes referentes a natureza
        if (naturezaPPGPorCodTipVenda.containsKey(codTpv)) {
            cabVO.setProperty("CODNAT", naturezaPPGPorCodTipVenda.get(codTpv));
        } else {
            // Recupera a parcela de pagamento que contém uma natureza no TPV informado
            FinderWrapper ppgsFinder = new FinderWrapper("ParcelaPagamento",
                    "this.CODTIPVENDA = ? AND this.CODNATPAD <> 0",
                    new Object[]{codTpv}
            );
            // This ordering decides which parcel's CODNATPAD is used: the shortest PRAZO comes
            // first.
            ppgsFinder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
            Collection<?> ppgs = dwfEntityFacade.findByDynamicFinderAsVO(ppgsFinder);
            BigDecimal codNatPad = null;
            // Se localizou alguma parcela de pagamento, pega a primeira da lista para ajustar a natureza no cabeçalho
            if (!ppgs.isEmpty()) {
                DynamicVO ppgVO = (DynamicVO) ppgs.iterator().next();
                codNatPad = ppgVO.asBigDecimal("CODNATPAD");
                cabVO.setProperty("CODNAT", codNatPad);
            }
            naturezaPPGPorCodTipVenda.put(codTpv, codNatPad);
        }

        cabVO.setProperty("CODVEND", cfg.vendedor);

        // Zera valores para nota ser recalculada
        cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
        cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
        cabVO.setProperty("VLRFRETE", BigDecimal.ZERO);
        cabVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
        cabVO.setProperty("VLRDESTAQUE", BigDecimal.ZERO);
        cabVO.setProperty("VLRSEG", BigDecimal.ZERO);
        cabVO.setProperty("VLRICMSSEG", BigDecimal.ZERO);
        cabVO.setProperty("VLREMB", BigDecimal.ZERO);
        cabVO.setProperty("VLRICMSEMB", BigDecimal.ZERO);
        cabVO.setProperty("IPIEMB", BigDecimal.ZERO);
        cabVO.setProperty("BASEICMSFRETE", BigDecimal.ZERO);
        cabVO.setProperty("ICMSFRETE", BigDecimal.ZERO);
    }

    /**
     * Substitui o parceiro do cabeçalho pelo parceiro de destino, quando informado.
     *
     * @param cabVO VO do cabeçalho.
     * @throws Exception Erro de processamento.
     */
    private void processaCabFaturaParcMatriz(DynamicVO cabVO) throws Exception {
        // A null or zero destination keeps the partner copied from the origin.
        if (BigDecimalUtil.getValueOrZero(cfg.getCodParcDestino()).intValue() != 0) {
            cabVO.setProperty("CODPARC", cfg.getCodParcDestino());
        }
    }

    /**
     * Processa o cabeçalho em casos de "Transbordo".
     *
     * @param cabVO VO do cabeçalho.
     * @throws Exception Erro de processamento.
     */
    private void processaCabFaturaTransbordo(DynamicVO cabVO) throws Exception {
        // Tipo de negociação
        BigDecimal codTipVenda = null;

        // Recupera as informações do parceiro de destino
        DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{cfg.getCodParcDestino()});

        // Preenchendo as informações de acordo com o tipo de nota (Inter ou Intra)
        if (cfg.isInterCompany()) {
            // Inter-company notes keep the origin's sale type and carry the transfer number.
            // Intra-company notes require the destination partner and its outgoing sale-type
            // suggestion, and fail with CORE_E04674 or CORE_E04675 otherwise.
            codTipVenda = cabOrigemVO.asBigDecimal("CODTIPVENDA");
            cabVO.setProperty("NUTRANSF", cfg.getNuTransf());
        } else {
            cabVO.setProperty("ORDEMCARGA", cfg.getOrdemCarga());
            if (cfg.getCodParcDestino() == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR,
                        "CORE_E04674",
                        new Exception("Parceiro de destino da rota não informado.")
                );
            }
            DynamicVO cplParcVO = null;
            try {
                cplParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cfg.getCodParcDestino()});
            } catch (FinderException ex) {
                // não há o complemento do parceiro
            }
            if (cplParcVO == null || cplParcVO.getProperty("SUGTIPNEGSAID") == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR,
                        "CORE_E04675",
                        new Exception("Tipo de negociação não informado no parceiro para destino da rota.")
                );
            }
            codTipVenda = cplParcVO.asBigDecimal("SUGTIPNEGSAID");
        }

        cabVO.setProperty("CODPARC", cfg.getCodParcDestino());
        cabVO.setProperty("CODEMP", cfg.getCodEmpOrdemCarga());
        cabVO.setProperty("CODEMPNEGOC", cfg.getCodEmpOrdemCarga());
        cabVO.setProperty("SEQCARGA", cfg.getSeqCarga());
        cabVO.setProperty("CODPARCTRANSP", cfg.getCodParcTransportadora());
        cabVO.setProperty("CODVEND", parcVO.getProperty("CODVEND"));
        cabVO.setProperty("CODTIPVENDA", codTipVenda);
        cabVO.setProperty("DHTIPVENDA", getDataTpv(codTipVenda));
        cabVO.setProperty("CODVEICULO", cfg.getCodVeiculo());

        // Recupera o centro de custo padrão do vendedor
        if (cenCusVendPorCodParc.containsKey(cfg.codParcDestino)) {
            cabVO.setProperty("CODCENCUS", cenCusVendPorCodParc.get(cfg.codParcDestino));
        } else {
            Collection<?> vendedores = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("Vendedor", "this.CODVEND <> 0" + " and this.CODPARC = ?" + " and this.ATIVO = 'S'", new Object[]{cfg.codParcDestino}));
            BigDecimal codCenCusPad = null;
            if (!vendedores.isEmpty()) {
                DynamicVO vendVO = (DynamicVO) vendedores.iterator().next();
                codCenCusPad = vendVO.asBigDecimal("CODCENCUSPAD");
                cabVO.setProperty("CODCENCUS", codCenCusPad);
            }
            cenCusVendPorCodParc.put(cfg.codParcDestino, codCenCusPad);
        }
    }

    /**
     * Copia as previsões de entrega do pedido de origem para a nota gerada.
     *
     * @param cabVO VO com dados para cabeçalho.
     * @throws Exception Erro de processamento.
     */
    private void incluiPrevisaoEntrega(DynamicVO cabVO) throws Exception {

        Collection<DynamicVO> previsaoEntregaVOs = dwfEntityFacade.findByDynamicFinderAsVO(
                new FinderWrapper("PrevisaoEntrega", "this.NUNOTA = ?",
                        new Object[]{cabOrigemVO.asBigDecimal("NUNOTA")}
                )
        );

        // One VO instance is reused for every forecast. Each iteration sets all copied fields
        // before createEntity.
        DynamicVO previsaoVONova = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PrevisaoEntrega");
        NativeSql query = new NativeSql(jdbcWrapper);
        query.appendSql(
                " SELECT " +
                        "    SEQUENCIA " +
                        " FROM " +
                        "    TGFVAR " +
                        " WHERE " +
                        "    NUNOTA = :NOTA " +
                        "    AND NUNOTAORIG = :PEDIDO " +
                        "    AND SEQUENCIAORIG = :SEQUENCIAPEDIDO "
        );

        // NOTA is the same for all forecasts. Only PEDIDO and SEQUENCIAPEDIDO change per
        // iteration.
        query.setNamedParameter("NOTA", cabVO.asBigDecimal("NUNOTA"));
        query.setReuseStatements(true);
        ResultSet rs;

        for (DynamicVO previsaoEntregaVO : previsaoEntregaVOs) {
            query.setNamedParameter("PEDIDO", previsaoEntregaVO.asBigDecimal("NUNOTA"));
            query.setNamedParameter("SEQUENCIAPEDIDO", previsaoEntregaVO.asBigDecimal("SEQUENCIA"));
            rs = query.executeQuery();
            // Maps the order line to the line of the new note through TGFVAR. Only the first match
            // is used.
            if (rs.next()) {
                previsaoVONova.setProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
            } else {
                // A forecast without a link aborts the copy. Forecasts created in earlier
                // iterations are not removed here.
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                        "CORE_E04676",
                        new IllegalStateException("Erro interno: Não é possível copiar a previsão de entrega (TGFDTP). A ligação (TGFVAR) entre Pedido e Nota de entrega futura não foi localizada.")
                );
            }
            rs.close();
            previsaoVONova.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            previsaoVONova.setProperty("SEQPREV", previsaoEntregaVO.asBigDecimal("SEQPREV"));
            previsaoVONova.setProperty("DTPREV", previsaoEntregaVO.asTimestamp("DTPREV"));
            previsaoVONova.setProperty("QTD", previsaoEntregaVO.asBigDecimal("QTD"));
            previsaoVONova.setProperty("QTDENTREGUE", previsaoEntregaVO.asBigDecimal("QTDENTREGUE"));
            dwfEntityFacade.createEntity("PrevisaoEntrega", (EntityVO) previsaoVONova);
        }

        NativeSql.releaseResources(query);
    }

}
