package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.RecebimentoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.SeparacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class WmsHelper {

    /**
     * Checks one conference at a time: pass either a separation or a receipt, never both. Returns
     * true only when every note line is matched by the conferred quantities; returns false on the
     * first mismatch.
     */
    public static boolean validaConferencia(SeparacaoVO sepVO, RecebimentoVO recVO) throws Exception {
        // Passing both is rejected up front, because the conference number below is taken from
        // only one of them.
        if (sepVO != null && recVO != null)
            throw new Exception("Erro interno: deve-se validar uma separação ou um recebimento por vez.");

        // Separações em flowrack são consideradas sempre válidas.
        if (sepVO != null && "S".equals(sepVO.getFLOWRACK()))
            return true;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        StringBuffer coiWhere = new StringBuffer();
        coiWhere.append("this.NUCONFERENCIA = ? ");
        coiWhere.append("AND this.RECONTAGEM = 'N' ");
        coiWhere.append("AND this.IGNORAR = 'N' ");
        // Only counted lines that are not recounts, not ignored, not zero and not flowrack
        // barcodes take part in the comparison.
        coiWhere.append("AND this.QTDECONF <> 0 ");
        coiWhere.append("AND this.CODBARRA <> 'FLOWRACK' ");

        Collection<Object> params = new ArrayList<Object>();
        params.add(sepVO != null ? sepVO.getNUCONFERENCIA() : recVO.getNUCONFERENCIA());

        // Partial conference applies only to receipts, and only when USACONFPARCIAL is set on the
        // receipt.
        boolean ehConferenciaParcial = (recVO != null && recVO.asBoolean("USACONFPARCIAL"));

        // Se estiver em uma conferência parcial de itens de um recebimento, deverá levar em consideração
        // apenas os itens de produtos que estão sendo conferidos no recebimento em questão.
        if (ehConferenciaParcial) {
            coiWhere.append("AND this.CODPROD IN (SELECT DISTINCT COI.CODPROD FROM TGWCOI COI WHERE COI.NUCONFERENCIA = ?) ");
            // The receipt's conference number is bound a second time, to fill the placeholder in
            // the subquery.
            params.add(recVO.getNUCONFERENCIA());
        }

        Collection<DynamicVO> itensConferencia = dwfEntityFacade
                .findByDynamicFinderAsVO(new FinderWrapper("ItemConferencia",
                        coiWhere.toString(), params.toArray()));

        // If nothing was counted, the conference is never valid, even when the note has no lines.
        if (itensConferencia.isEmpty())
            return false;

        // When the session property is absent it defaults to false, so lot explosion is off.
        boolean utilizaExplosaoLote = (Boolean) JapeSessionContext.getProperty(
                "br.com.meldaria.mgewms.utiliza.explosao.lote",
                Boolean.valueOf(false));

        CacheCenter cacheCodBarras = CacheCenter.getInstance();

        if (recVO != null) {
            JdbcWrapper jdbc = null;
            ResultSet rset = null;

            try {
                jdbc = dwfEntityFacade.getJdbcWrapper();
                NativeSql queQtdRec = new NativeSql(jdbc);
                queQtdRec.setReuseStatements(true);
                // The partial-conference section of the query is enabled only when its comment
                // marker is removed, so NUCONFERENCIA is bound only in that case.
                queQtdRec.loadSql(WmsHelper.class, "queProdVendConfRec.sql");

                if (ehConferenciaParcial) {
                    queQtdRec.removeSQLComment("$CONFPARCIAL$");
                    queQtdRec.setNamedParameter("NUCONFERENCIA", recVO.getNUCONFERENCIA());
                }

                queQtdRec.setNamedParameter("NURECEBIMENTO", recVO.getNURECEBIMENTO());

                // Computed once per call, so every shelf-life check in this pass uses the same
                // day.
                Timestamp dtHoje = new Timestamp(TimeUtils.getToday());

                rset = queQtdRec.executeQuery();

                boolean usaControlePesoVariavel = MGECoreParameter
                        .getParameterAsBoolean("wms.habilita.controle.prod.peso.variavel");

                while (rset.next()) {
                    BigDecimal qtdeConf = null;

                    // Lot explosion needs TIPCONTEST "L", while lot control also accepts "S". With
                    // explosion on, counted items are matched by product only, and every lot is
                    // summed into the same line.
                    boolean usaExplosaoLote = (utilizaExplosaoLote
                            && "S".equals(rset.getString("TIPCONTESTWMS")))
                            && "L".equals(rset.getString("TIPCONTEST"));

                    boolean utilizaControle = ("S"
                            .equals(rset.getString("TIPCONTESTWMS")))
                            && ("L".equals(rset.getString("TIPCONTEST")) ||
                            "S".equals(rset.getString("TIPCONTEST")));

                    boolean aceitarDiferenca = false;

                    Iterator<?> ite2 = itensConferencia.iterator();

                    while (ite2.hasNext()) {
                        DynamicVO coiVO = (DynamicVO) ite2.next();

                        // The control value must match after trimming, or the counted item belongs
                        // to another note line.
                        if (!usaExplosaoLote && utilizaControle) {
                            if (!ComercialUtils.trimControleEstoque(coiVO.asString("CONTROLE"))
                                    .equals(ComercialUtils.trimControleEstoque(rset.getString("CONTROLE"))))
                                continue;
                        }

                        CodProdCodVolPair codProdCodVolPair = cacheCodBarras
                                .buscaPorCodBarras(coiVO.asString("CODBARRA"));

                        // A barcode that resolves to no product aborts the whole check with an
                        // exception instead of returning false.
                        if (codProdCodVolPair == null || codProdCodVolPair.getCodProd() == null)
                            throw new Exception(
                                    "Não foi possível encontrar o produto para o código de barras '"
                                            + coiVO.asString("CODBARRA") + "'.");

                        DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                                codProdCodVolPair.codProd);

                        int shelfLife = prodVO.asInt("SHELFLIFE");
                        int shelfLifeMin = prodVO.asInt("SHELFLIFEMIN");
                        Timestamp dtVal = coiVO.asTimestamp("DTVAL");

                        // Shelf life is checked only for products with SHELFLIFE above zero and
                        // items that have a DTVAL.
                        if (shelfLife > 0 && dtVal != null) {
                            int shelfLifeAtual = TimeUtils.getDifference(dtVal, dtHoje, false);

                            // A short-dated item fails the whole conference only when its
                            // ACEITARDIF is "N". Any other value, null included, lets it through.
                            if (shelfLifeAtual < shelfLifeMin) {
                                // Não é possível aceitar produtos com validade inferior à mínima exigida.
                                if ("N".equals(coiVO.asString("ACEITARDIF")))
                                    return false;
                            }
                        }

                        if (codProdCodVolPair != null && BigDecimalUtil.getValueOrZero(codProdCodVolPair.getCodProd())
                                .longValue() == rset.getLong("CODPROD")) {
                            if (qtdeConf == null)
                                qtdeConf = BigDecimal.ZERO;

                            qtdeConf = qtdeConf.add(coiVO.asBigDecimalOrZero("QTDECONF"));
                            // Only the last matching item decides whether a quantity difference is
                            // accepted.
                            aceitarDiferenca = "S".equals(coiVO.asString("ACEITARDIF"));
                        }
                    }

                    // Com controle de peso variável, a diferença de quantidade só é aceita se o item permitir.
                    if (qtdeConf != null && qtdeConf.doubleValue() == rset.getDouble(
                            "QTDE")) {
                        // Quantidade conferida igual à da nota.
                    } else if (qtdeConf != null && usaControlePesoVariavel && "S".equals(rset.getString("USACONTPESOVAR"))) {
                        // With variable-weight control on for this product, an unequal quantity is
                        // accepted only when the matching item allowed a difference.
                        if (!aceitarDiferenca)
                            return false;
                    } else
                        return false;
                }
            } finally {
                // Both are closed even when the loop exits early through a return or an exception.
                JdbcUtils.closeResultSet(rset);
                JdbcWrapper.closeSession(jdbc);
            }
        } else if (sepVO != null) {
            JdbcWrapper jdbc = null;
            ResultSet rset = null;

            try {
                jdbc = dwfEntityFacade.getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbc);
                sql.loadSql(WmsHelper.class, "queProdVendConf.sql");
                sql.setNamedParameter("NUSEPARACAO", sepVO.getNUSEPARACAO());

                rset = sql.executeQuery();

                // Every line of the separation's note must be matched. One missing or unequal line
                // returns false.
                while (rset.next()) {
                    long codProd = rset.getLong("CODPROD");
                    DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                            new Object[]{BigDecimal.valueOf(codProd)});

                    // Verifica se o produto utiliza lote
                    boolean utilizaControle = ("S".equals(prodVO.asString("TIPCONTESTWMS")))
                            && ("L".equals(prodVO.asString("TIPCONTEST")));

                    double qtdeNota = rset.getDouble("QTDE");

                    int codLocal = rset.getInt("CODLOCAL");
                    String controleNota = ComercialUtils.trimControleEstoque(rset.getString("CONTROLE"));

                    BigDecimal qtdeConf = null;
                    Iterator<?> ite2 = itensConferencia.iterator();

                    while (ite2.hasNext()) {
                        DynamicVO coiVO = (DynamicVO) ite2.next();

                        // Lot matching here uses the product's own registration, not the query
                        // row.
                        if (utilizaControle) {
                            if (!ComercialUtils.trimControleEstoque(coiVO.asString("CONTROLE")).equals(controleNota))
                                continue;
                        }

                        CodProdCodVolPair codProdCodVolPair = cacheCodBarras
                                .buscaPorCodBarras(coiVO.asString("CODBARRA"));

                        // The barcode has to resolve to the same product and the same local as the
                        // note line. Both are compared as ints after null becomes zero.
                        if (codProdCodVolPair != null
                                && BigDecimalUtil.getValueOrZero(codProdCodVolPair.getCodProd()).intValue() == codProd
                                && BigDecimalUtil.getValueOrZero(codProdCodVolPair.getCodLocal()).intValue() == codLocal) {
                            if (qtdeConf == null)
                                qtdeConf = BigDecimal.ZERO;

                            qtdeConf = qtdeConf.add(coiVO.asBigDecimalOrZero("QTDECONF"));
                        }
                    }

                    // Exact equality is required, so there is no tolerance for separations.
                    if (qtdeConf == null || qtdeConf.doubleValue() != qtdeNota)
                        return false;
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
                JdbcWrapper.closeSession(jdbc);
            }
        }

        return true;
    }

    public static boolean validaConferenciaEntrada(RecebimentoVO recVO)
            throws Exception {
        return validaConferencia(null, recVO);
    }

    public static boolean validaConferenciaSaida(SeparacaoVO sepVO)
            throws Exception {
        return validaConferencia(sepVO, null);
    }

    /**
     * Returns true when either date is null or both are equal. For unknown DTVALDIF codes the
     * dates are also accepted. When lancarErro is true, a rejection throws instead of returning
     * false.
     */
    public static boolean validarDtVal(Timestamp dtValAntiga, Timestamp dtValNova, DynamicVO prodVO, BigDecimal codEnd, boolean lancarErro, EntityFacade dwfEntityFacade)
            throws DataValidadeDiferenteException, Exception {

        if (dtValAntiga != null && dtValNova != null && dtValAntiga.getTime() != dtValNova.getTime()) {
            String dtValDif = prodVO.asString("DTVALDIF");
            int diferencaEmDias = TimeUtils.getDifference(dtValAntiga, dtValNova);

            if ("N".equals(dtValDif)) {
                if (lancarErro)
                    throw new DataValidadeDiferenteException(
                            "O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade) + " não aceita datas de validade diferentes.");
                else return false;
            } else if ("S".equals(dtValDif)) {
                // Example: dates 9 days apart are rejected for "S" (more than 7), but accepted for
                // "Q" (limit 15) and "M" (limit 30).
                if (diferencaEmDias > 7) {
                    if (lancarErro)
                        throw new DataValidadeDiferenteException(
                                "O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade) + " não aceita datas de validade de semanas diferentes.");
                    else return false;
                }
            } else if ("Q".equals(dtValDif)) {
                if (diferencaEmDias > 15) {
                    if (lancarErro)
                        throw new DataValidadeDiferenteException(
                                "O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade) + " não aceita datas de validade de quinzenas diferentes.");
                    else return false;
                }
            } else if ("M".equals(dtValDif)) {
                if (diferencaEmDias > 30) {
                    if (lancarErro)
                        throw new DataValidadeDiferenteException(
                                "O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade) + " não aceita datas de validade de meses diferentes.");
                    else return false;
                }
            }
        }

        return true;
    }

    /**
     * Formats the description as "ENDERECO - DESCREND".
     */
    public static String getDescricaoEndereco(BigDecimal codEnd, EntityFacade dwfEntityFacade) throws Exception {
        DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEnd);
        return endVO.asString("ENDERECO") + " - " + endVO.asString("DESCREND");
    }

    /**
     * Thrown by validarDtVal when it is asked to raise an error instead of returning false.
     */
    public static class DataValidadeDiferenteException extends Exception {

        public DataValidadeDiferenteException() {
            super();
        }

        public DataValidadeDiferenteException(String message) {
            super(message);
        }

        public DataValidadeDiferenteException(String message, Throwable cause) {
            super(message, cause);
        }

        public DataValidadeDiferenteException(Throwable cause) {
            super(cause);
        }

    }

    /**
     * Blocks invoicing of the order while existemItensEnviarWMS reports items for it.
     */
    public static void validarFaturamentoWMS(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
        if (existemItensEnviarWMS(nuNota, jdbc)) {
            throw new Exception(
                    "O pedido número único: " + nuNota + " não está liberado para faturamento." +
                            "Existem itens que não foram enviados para Separação no WMS.");
        }
    }


    /**
     * Throws on the first receipt or separation that still blocks the note. Returning normally
     * means none blocks it. For other tipMov values the message prefix stays empty.
     */
    public static void validaSituacaoWMS(BigDecimal nuNota, String tipMov, String tipAtualWms, JdbcWrapper jdbc) throws Exception {
        String msg = "";

        if ("V-C-Q".indexOf(tipMov) >= 0)
            msg = "Nota nro único: " + nuNota + " não está liberada para devolução. ";
        else if ("P-O".indexOf(tipMov) >= 0)
            msg = "Pedido nro único: " + nuNota + " não está liberado para faturamento. ";
        else if ("J".equals(tipMov))
            msg = "Pedido nro único: " + nuNota + " não está liberado para entrega. ";

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Type "E" looks at the receipts linked to the note. Any other type looks at its
        // separations.
        if ("E".equals(tipAtualWms)) {
            NativeSql queRecMultiplasNotas = new NativeSql(jdbc);
            queRecMultiplasNotas.appendSql("SELECT DISTINCT NURECEBIMENTO FROM TGWRXN WHERE NUNOTA = :NUNOTA");
            queRecMultiplasNotas.setNamedParameter("NUNOTA", nuNota);

            ResultSet rset = queRecMultiplasNotas.executeQuery();

            while (rset.next()) {
                DynamicVO recVO = (DynamicVO) dwfEntityFacade
                        .findEntityByPrimaryKeyAsVO("Recebimento", new Object[]{rset.getBigDecimal("NURECEBIMENTO")});

                int situacao = recVO.asInt("SITUACAO");
                int nuRecebimento = recVO.asInt("NURECEBIMENTO");

                switch (situacao) {
                    case 0:
                        throw new Exception(msg + "Recebimento: " + nuRecebimento + " no WMS aguardando conferência.");
                    case 1:
                        throw new Exception(
                                msg + "Recebimento: " + nuRecebimento + " no WMS em processo de conferência.");
                    // Situation 2 always throws. Only the message changes: recount pending,
                    // divergent conference, or conference not finished.
                    case 2:
                        if (recVO.asInt("STATUSCONF") == 3) {
                            throw new Exception(
                                    msg + "Recebimento: " + nuRecebimento + " no WMS aguardando recontagem.");
                        } else if (!validaConferenciaEntrada((RecebimentoVO) recVO.wrapInterface(RecebimentoVO.class))) {
                            throw new Exception(msg + "Conferência do Recebimento: " + nuRecebimento
                                    + " no WMS com divergências.");
                        } else {
                            throw new Exception(msg + "Conferência do Recebimento: " + nuRecebimento
                                    + " no WMS não foi finalizada.");
                        }

                    case 3:
                        throw new Exception(msg + "Recebimento: " + nuRecebimento + " no WMS aguardando armazenagem.");
                    case 4:
                        throw new Exception(msg + "Recebimento: " + nuRecebimento
                                + ". Armazenagem das mercadorias no WMS ainda não foi concluído.");
                }
            }
        } else {
            // Read once, before the loop. It decides only whether situation 7 blocks.
            boolean permiteFaturarAntes = MGECoreParameter.getParameterAsBoolean("mgewms.faturar.antes.conferencia.volume");

            NativeSql queSeparacoes = new NativeSql(jdbc);
            queSeparacoes.appendSql(
                    "SELECT DISTINCT NUSEPARACAO FROM TGWSXN WHERE NUNOTA = :NUNOTA AND STATUSNOTA <> 'C'");
            queSeparacoes.setNamedParameter("NUNOTA", nuNota);

            ResultSet rset = queSeparacoes.executeQuery();

            while (rset.next()) {
                DynamicVO sepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao",
                        new Object[]{rset.getBigDecimal("NUSEPARACAO")});
                String destFinal = null;

                try {
                    DynamicVO conVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega",
                            new Object[]{sepVO.asBigDecimalOrZero("NUCONFERENCIA")});

                    destFinal = conVO.asString("DESTFINAL");
                } catch (FinderException e) {
                    // Separação sem conferência cega: destino final fica indefinido.
                }

                int situacao = sepVO.asInt("SITUACAO");
                int nuSeparacao = sepVO.asInt("NUSEPARACAO");

                // Situations 0 to 4 and 7 go through the switch. Situation 5 blocks only with a
                // conference whose DESTFINAL is "N". Situation 6 and values above 7 never block.
                if (situacao <= 4 || situacao == 7 || (situacao == 5 && (sepVO.asInt("NUCONFERENCIA") != 0 && "N".equals(destFinal)))) {
                    switch (situacao) {
                        case 0:
                            throw new Exception(
                                    msg + "Separação: " + nuSeparacao + " aguardando separação no WMS.");
                        case 1:
                            throw new Exception(
                                    msg + "Separação: " + nuSeparacao + " em processo de Separação no WMS.");
                        case 2:
                            throw new Exception(
                                    msg + "Separação: " + nuSeparacao + " aguardando conferência no WMS.");
                        case 3:
                            throw new Exception(
                                    msg + "Separação: " + nuSeparacao + " em processo de conferência no WMS.");
                        // Case 4 always throws. The message depends on the outcome of the
                        // conference check.
                        case 4:
                            if (situacao == 3) {
                                throw new Exception(
                                        msg + "Separação: " + nuSeparacao + " aguardando recontagem no WMS.");
                            } else if (!validaConferenciaSaida((SeparacaoVO) sepVO.wrapInterface(SeparacaoVO.class))) {
                                throw new Exception(msg + "Separação: " + nuSeparacao
                                        + ". Conferência no WMS com divergências.");
                            } else {
                                throw new Exception(msg + "Separação: " + nuSeparacao
                                        + ". Conferência no WMS não foi finalizada.");
                            }

                        case 5:
                            throw new Exception(msg + "Separação: " + nuSeparacao
                                    + ". Conferência no checkout ainda não foi enviada para Doca.");

                        case 7:
                            if (!permiteFaturarAntes)
                                throw new Exception(
                                        msg + "Separação: " + nuSeparacao + ". Aguardando conferência de Volumes.");
                    }
                }
            }
        }
    }

    /**
     * Copies the dependencies of the original task item onto the new one, scaling QTDDEP by the
     * ratio of quantities. qtdOrigBK must not be zero, or the division throws.
     */
    private static void ajustarDependencias(EntityFacade dwfEntityFacade, BigDecimal nuTarefa, BigDecimal sequencia,
                                            BigDecimal qtdOrigBK, DynamicVO ittNovoVO) throws Exception {
        Collection<DynamicVO> depOrig = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                "TarefaDependente", "this.NUTAREFADEP = ? AND this.SEQUENCIADEP = ?",
                new Object[]{nuTarefa, sequencia}));
        // The ratio is kept to 16 significant digits, rounding half up.
        MathContext mc16 = new MathContext(16, RoundingMode.HALF_UP);

        for (DynamicVO depVO : depOrig) {
            BigDecimal qtdDepOrig = depVO.asBigDecimal("QTDDEP");
            BigDecimal indDep = qtdDepOrig.divide(qtdOrigBK, mc16);
            // Example: QTDDEP 3 with an original quantity of 10 gives a ratio of 0.3. A new
            // QTDORIG of 4 gives 1.2, which rounds up to 2.
            BigDecimal novoQtdDep = BigDecimal.valueOf(
                    Math.ceil(ittNovoVO.asBigDecimal("QTDORIG").multiply(indDep, mc16).doubleValue()));

            // The scaled value never exceeds the new item's QTDORIG.
            novoQtdDep = novoQtdDep.min(ittNovoVO.asBigDecimal("QTDORIG"));

            DynamicVO novoDepVO = depVO.buildClone();

            // Clearing the key makes createEntity insert a new row. All other fields are carried
            // over from the original dependency.
            novoDepVO.setPrimaryKey(null);
            novoDepVO.setProperty("NUTAREFADEP", ittNovoVO.asBigDecimal("NUTAREFA"));
            novoDepVO.setProperty("SEQUENCIADEP", ittNovoVO.asBigDecimal("SEQUENCIA"));
            novoDepVO.setProperty("QTDDEP", novoQtdDep);

            dwfEntityFacade.createEntity("TarefaDependente", (EntityVO) novoDepVO);
        }
    }

}
