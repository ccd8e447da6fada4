package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CentralFaturamento {
    private ConfiguracaoFaturamento cfg;
    private DynamicVO cabOrigemVO;
    private DynamicVO topFaturaVO;

    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbcWrapper;
    private boolean paramEstoqueMenosReserva;
    private Timestamp ultimaDtValidade = null;
    private BigDecimal paramCodLocalFatFIFO;
    private BigDecimal paramQtdDiasValidadeLaudoPai;
    private boolean paramUtilizaStatusLote;
    private boolean paramIgnorarValidacaoEstoqueLoteAutomatico;
    private Map<BigDecimal, Collection<ConferenciaHelper.LoteConferencia>> lotesConferencia;

    /**
     * Filter set passed to the stock-by-control lookup. Either controle or multiControles narrows
     * the lots, and a null controle leaves the lot open.
     */
    public static class ParamsEstControle {
        public String statusLote;
        public boolean validaVencimentoLaudoEst;
        public BigDecimal codEmp;
        public BigDecimal codLocal;
        public BigDecimal codProd;
        public BigDecimal paramQtdDiasValidadeLaudoPai;
        public boolean paramEstoqueMenosReserva;
        public BigDecimal paramCodLocalFatFIFO;
        public String controle;
        public List<String> multiControles;
    }

    /**
     * Points every financial record of the note to the first configured account and its bank. An
     * account of zero means none is configured.
     */
    private void alterarContas(BigDecimal nuNota) throws Exception {

        int c1 = BigDecimalUtil.getValueOrZero(cfg.getConta1()).intValue();
        int c2 = BigDecimalUtil.getValueOrZero(cfg.getConta2()).intValue();

        if (c1 != 0) {
            DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { cfg.getConta1() });
            Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));

            Iterator<?> ite = financeiros.iterator();

            while (ite.hasNext()) {
                PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
                DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

                // An exclusive account may only be used by financial records of the same company
                // as the account.
                if ("S".equals(contaVO.asString("EXCLUSIVA"))) {
                    if (finVO.asInt("CODEMP") != contaVO.asInt("CODEMP")) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04641", new Exception("Conta exclusiva de outra empresa"));
                    }
                }

                finVO.setProperty("CODCTABCOINT", cfg.getConta1());
                finVO.setProperty("CODBCO", contaVO.asBigDecimal("CODBCO"));

                financeiroEntity.setValueObject((EntityVO) finVO);
            }
        }
        // A second account is accepted only when it is zero or equals the first. This check runs
        // after the first account has already been applied.
        if ((c2 != 0) && (c2 != c1)) {
            // Contas diferentes entre as configurações não são suportadas
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04642", new Exception("Erro SNK9898: Contas diferentes n\u00e3o suportado. Entre em contato com nosso suporte"));
        }
    }

    /**
     * Copies account and bank from the current row of rset to every financial record of the note,
     * so rset must already be positioned on a row.
     */
    private void atualizaComContaPedido(ResultSet rset, BigDecimal nuNota) throws Exception {
        Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));
        Iterator<?> ite = financeiros.iterator();

        while (ite.hasNext()) {
            PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
            DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
            finVO.setProperty("CODCTABCOINT", rset.getBigDecimal("CODCTABCOINT"));
            finVO.setProperty("CODBCO", rset.getBigDecimal("CODBCO"));
            financeiroEntity.setValueObject((EntityVO) finVO);
        }
    }

    /**
     * Removes only pending requests for this event on the note header or items: nothing released
     * yet and not reproved.
     */
    private void apagaSolicitacoEvento(BigDecimal nuNota, int evento) throws Exception {
        dwfEntityFacade.removeByCriteria(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and this.TABELA IN ('TGFCAB','TGFITE') and this.VLRLIBERADO = 0 and this.EVENTO = ? and this.REPROVADO = 'N'", new Object[] { nuNota, BigDecimal.valueOf(evento) }));
    }

    /**
     * Checks only the lot already set on the item, and only when the operation type blocks expired
     * stock. If the lookup finds nothing, no check is made.
     */
    private void validarLoteVencido(DynamicVO itemVO) throws Exception {
        if (topFaturaVO.asBoolean("BLOQESTVENC")) {
            BigDecimal codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");
            if (codLocal.intValue() == this.paramCodLocalFatFIFO.intValue())
                codLocal = BigDecimal.ZERO;

            ParamsEstControle params = new ParamsEstControle();
            params.paramCodLocalFatFIFO = this.paramCodLocalFatFIFO;
            params.paramEstoqueMenosReserva = this.paramEstoqueMenosReserva;
            params.paramQtdDiasValidadeLaudoPai = this.paramQtdDiasValidadeLaudoPai;
            params.codProd = itemVO.asBigDecimal("CODPROD");
            params.codLocal = codLocal;
            params.codEmp = itemVO.asBigDecimal("CODEMP");
            params.validaVencimentoLaudoEst = topFaturaVO.asBoolean("VALVCTLAUDOEST");
            params.statusLote = EstoqueHelpper.getStatusLote(itemVO.asString("STATUSLOTE"));
            params.controle = itemVO.asString("CONTROLE");

            Map<String, Object> mapResultado = getEstControle(jdbcWrapper, params);

            // Only a validity date earlier than the current date fails.
            if ((mapResultado != null) && (TimeUtils.compareOnlyDates((Timestamp) mapResultado.get("DTVAL"), TimeUtils.getNow()) < 0)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04643", new Exception(String.format("Produto %s com data de validade vencida para o Lote/Controle [%s].", itemVO.asBigDecimal("CODPROD"), (String) mapResultado.get("CONTROLE"))));
            }
        }
    }

    /**
     * Without a conference configuration the conference lot is never used.
     */
    private boolean isLoteDaConferencia() throws Exception {
        ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
        return confHelper.getConfiguracaoConferencia() == null ? false : confHelper.getConfiguracaoConferencia().asBoolean("EXPLODIRLOTE");
    }

    private boolean atualizaControle(String campoQtd, DynamicVO itemVO, ResultSet queSomaIte, DynamicVO cabVO) throws Exception {
        BigDecimal estoque = BigDecimal.ZERO;
        boolean result = true;

        // A local equal to the FIFO parameter is sent to the lookup as zero, and the local
        // actually found is written back to the item further down.
        BigDecimal codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");
        if (codLocal.intValue() == this.paramCodLocalFatFIFO.intValue())
            codLocal = BigDecimal.ZERO;

        ParamsEstControle params = new ParamsEstControle();
        params.paramCodLocalFatFIFO = this.paramCodLocalFatFIFO;
        params.paramEstoqueMenosReserva = this.paramEstoqueMenosReserva;
        params.paramQtdDiasValidadeLaudoPai = this.paramQtdDiasValidadeLaudoPai;
        params.codProd = itemVO.asBigDecimal("CODPROD");
        params.codLocal = codLocal;
        params.codEmp = itemVO.asBigDecimal("CODEMP");
        params.validaVencimentoLaudoEst = topFaturaVO.asBoolean("VALVCTLAUDOEST");
        params.statusLote = EstoqueHelpper.getStatusLote(itemVO.asString("STATUSLOTE"));

        Map<String, Object> mapResultado = null;

        ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
        boolean considerarLoteDaConferencia = confHelper.getConfiguracaoConferencia() == null ? false : confHelper.getConfiguracaoConferencia().asBoolean("EXPLODIRLOTE");
        if (considerarLoteDaConferencia) {
            mapResultado = getLoteConferencia(jdbcWrapper, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("QTDNEG"), params);

            // Lançar erro em caso de lote da conferência sem estoque
            if (mapResultado == null)
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04644", new MGEModelException(String.format("A Configura\u00e7\u00e3o de Confer\u00eancia do <b>Pedido Nro \u00danico %s</b> est\u00e1 marcada para 'Detalhar lote pela confer\u00eancia' e o <b>Produto %s</b> foi conferido com <b>Lote %s</b>, mas n\u00e3o encontramos estoque desse lote no <b>Local %s</b> que foi informado no pedido.", cabOrigemVO.asBigDecimal("NUNOTA"), params.codProd, params.controle, params.codLocal)));
        }

        // Lookup order is the conference lot, then the lots from the production of this order
        // item, and finally any lot with no controle filter.
        if (mapResultado == null) {
            params.controle = null;
            params.multiControles = getLotesProducaoPedido(this.jdbcWrapper, queSomaIte.getBigDecimal("NUNOTA"), params.codProd, params.controle, queSomaIte.getBigDecimal("SEQUENCIA"));
            if (params.multiControles != null && !params.multiControles.isEmpty()) {
                mapResultado = getEstControle(jdbcWrapper, params);
            }
            // Caso o número do lote não exista no estoque
            if (mapResultado == null) {
                params.controle = null;
                mapResultado = getEstControle(jdbcWrapper, params);
            }
        }

        if (mapResultado != null) {
            // The date is reset to null when nothing is found, so a value from a previous item
            // does not carry over.
            ultimaDtValidade = (Timestamp) mapResultado.get("ultimaDtValidade");
        } else {
            ultimaDtValidade = null;
        }

        // With no lot or no positive stock, the item is zeroed only when billing of items in stock
        // or the ignore-validation parameter allows it. Otherwise billing stops.
        if ((mapResultado == null) || (BigDecimalUtil.getValueOrZero((BigDecimal) mapResultado.get("ESTOQUE")).doubleValue() <= 0)) {
            if (cfg.isFaturaEmEstoque() || this.paramIgnorarValidacaoEstoqueLoteAutomatico) {
                itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04646", new Exception("N\u00e3o \u00e9 poss\u00edvel buscar lote autom\u00e1tico, pois n\u00e3o h\u00e1 estoque suficiente para o produto: " + itemVO.asBigDecimalOrZero("CODPROD")));
            }
        } else {
            if (topFaturaVO.asBoolean("BLOQESTVENC") && (TimeUtils.compareOnlyDates((Timestamp) mapResultado.get("DTVAL"), TimeUtils.getNow()) < 0)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04645", new Exception(String.format("Produto %s com data de validade vencida para o Lote/Controle [%s].", itemVO.asBigDecimal("CODPROD"), (String) mapResultado.get("CONTROLE"))));
            }

            if (topFaturaVO.asBoolean("VALVCTLAUDOEST")) {
                validaValidadeLaudo(itemVO.asBigDecimal("CODPROD"), (String) mapResultado.get("CONTROLE"));
            }

            estoque = BigDecimalUtil.getValueOrZero((BigDecimal) mapResultado.get("ESTOQUE"));
            itemVO.setProperty("CONTROLE", mapResultado.get("CONTROLE"));

            CentralItemNota cin = new CentralItemNota();
            // Values are recalculated after CONTROLE changes so the item stays consistent with the
            // chosen lot.
            cin.recalcularValores("CONTROLE", " ", itemVO, cabVO.asBigDecimal("NUNOTA"));

            // This compares the item's original local, not the zeroed one passed to the lookup.
            if (itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() == this.paramCodLocalFatFIFO.intValue()) {
                itemVO.setProperty("CODLOCALORIG", mapResultado.get("CODLOCAL"));
            }

            // When the lot holds less than the item asks for, the item is cut down to the stock
            // and the rest goes back into the summed row. For example, QTDNEG 10 and stock 4 leave
            // the item at 4, while campoQtd becomes 6 and VLRTOT is recomputed for those 6 at
            // VLRUNIT. A false result tells the caller that a remainder was written.
            if (itemVO.asDouble("QTDNEG") > estoque.doubleValue()) {
                result = false;

                BigDecimal resto = itemVO.asBigDecimalOrZero("QTDNEG").subtract(estoque);
                BigDecimal vlrUnitario = BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("VLRUNIT"));

                itemVO.setProperty("QTDNEG", estoque);

                // These updates change only the current row of the queSomaIte cursor, so the
                // result set must be updatable.
                queSomaIte.updateBigDecimal(campoQtd, resto);
                queSomaIte.updateBigDecimal("VLRTOT", getVlrTotal(cabVO, resto, vlrUnitario));
            }

        }
        return result;

    }

    /**
     * Lists the lot numbers produced for this order item and finished product, leaving out
     * processes with status C or C2. Resources are released even when the query fails.
     */
    private List<String> getLotesProducaoPedido(final JdbcWrapper jdbc, BigDecimal nuPedidoOrigem, BigDecimal codProdPA, String controle, BigDecimal seqnota) throws Exception {
        NativeSql sql = null;
        try {
            List<String> result = new ArrayList<>();
            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql(" IPA.NROLOTE ");
            sql.appendSql(" FROM TPRIPA IPA ");
            sql.appendSql(" INNER JOIN TPRIPROC IPROC ON(IPROC.IDIPROC = IPA.IDIPROC) ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" IPROC.NUNOTA = :NUNOTA ");
            sql.appendSql(" AND IPROC.SEQNOTA = :SEQUENCIA ");
            sql.appendSql(" AND IPA.CODPRODPA = :CODPRODPA ");
            sql.appendSql(" AND IPA.CONTROLEPA = :CONTROLEPA\t ");
            sql.appendSql(" AND IPROC.STATUSPROC NOT IN ('C', 'C2') ");
            sql.setNamedParameter("NUNOTA", nuPedidoOrigem);
            sql.setNamedParameter("CODPRODPA", codProdPA);
            sql.setNamedParameter("CONTROLEPA", ComercialUtils.trimControleEstoque(controle));
            sql.setNamedParameter("SEQUENCIA", seqnota);
            ResultSet rset = sql.executeQuery();
            while (rset.next()) {
                result.add(rset.getString("NROLOTE"));
            }
            return result;

        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * A product or lot with no row from the report query passes without error.
     */
    private void validaValidadeLaudo(BigDecimal codProd, String controle) throws Exception {
        Timestamp today = TimeUtils.clearTime(TimeUtils.getNow());
        NativeSql sqlDtLaudo = new NativeSql(jdbcWrapper);
        sqlDtLaudo.loadSql(this.getClass(), "CentralFaturamento_queDtValidLaudo.sql");
        sqlDtLaudo.setNamedParameter("TODAY", today);
        sqlDtLaudo.setNamedParameter("CODPROD", codProd);
        sqlDtLaudo.setNamedParameter("CONTROLE", controle);

        ResultSet rsLaudo = sqlDtLaudo.executeQuery();

        boolean possuiErro = false;
        if (rsLaudo.next()) {
            // When lot status is in use and the report has no validity date, the lot is rejected
            // if the second query returns no row.
            if (paramUtilizaStatusLote && rsLaudo.getTimestamp("DTVALIDADE") == null) {
                NativeSql sqlTGAASL = new NativeSql(jdbcWrapper);
                sqlTGAASL.appendSql("");

                sqlTGAASL.setNamedParameter("CODPROD", codProd);
                sqlTGAASL.setNamedParameter("CONTROLE", controle);

                ResultSet rs = sqlTGAASL.executeQuery();
                possuiErro = !rs.next();
            }

            // The expired-report flag is read only when the status check has not already failed.
            if (!possuiErro) {
                possuiErro = "S".equals(rsLaudo.getString("LAUDOVENCIDO"));
            }
        }

        if (possuiErro) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04647", new Exception(String.format("Produto %s com laudo vencido para o Lote/Controle [%s].", codProd, controle)));
        }
    }

    /**
     * Consumes lots from the conference, one lot per call, taking the first lot listed for the
     * product. If the lot has 10 and 4 are needed, 6 stay in it and 4 are reported. If the lot has
     * 3 and 4 are needed, the lot is dropped and only 3 are reported, so the caller splits the
     * item.
     */
    private Map<String, Object> getLoteConferencia(final JdbcWrapper jdbc, BigDecimal codProd, BigDecimal qtdNecessaria, ParamsEstControle params) throws Exception {
        // The per-product lot cache is built once per instance and then drained across calls. A
        // product with no lots yields null.
        if (lotesConferencia == null) {
            lotesConferencia = new HashMap<>();
            ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
            Collection<ConferenciaHelper.LoteConferencia> source = confHelper.getLotesDisponiveis(jdbc);
            for (ConferenciaHelper.LoteConferencia l : source) {
                Collection<ConferenciaHelper.LoteConferencia> lotes = lotesConferencia.get(l.getCodProd());
                if (lotes == null) {
                    lotes = new ArrayList<>();
                    lotesConferencia.put(l.getCodProd(), lotes);
                }
                lotes.add(l);
            }
        }

        Map<String, Object> mapResultado = null;

        Collection<ConferenciaHelper.LoteConferencia> lotes = lotesConferencia.get(codProd);
        if (lotes != null && !lotes.isEmpty()) {
            Iterator<ConferenciaHelper.LoteConferencia> iterator = lotes.iterator();
            ConferenciaHelper.LoteConferencia l = iterator.next();

            BigDecimal disponivel;
            if (l.getQtd().compareTo(qtdNecessaria) > 0) {
                // tirar os necessários
                l.setQtd(l.getQtd().subtract(qtdNecessaria));
                disponivel = qtdNecessaria;
            } else {
                // Remover o lote (pois acabou)
                iterator.remove();
                disponivel = l.getQtd();
            }

            // This overwrites controle on the caller's params, so the lot chosen here is what the
            // stock lookup and later error messages see.
            params.controle = l.getLote();
            mapResultado = getEstControle(jdbc, params);
            if (mapResultado != null)
                mapResultado.put("ESTOQUE", disponivel);
        }

        return mapResultado;
    }

}
