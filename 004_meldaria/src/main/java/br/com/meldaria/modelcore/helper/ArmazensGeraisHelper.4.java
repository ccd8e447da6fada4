package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import org.jdom.Element;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Builds and confirms notes from weighing records, records the weighing against the note it
 * produced, and spreads a weighed quantity over the TGFVAR links of a note.
 */
public class ArmazensGeraisHelper {

    private static final String NAO_FOI_POSSIVEL_ATENDER_A_QUANTIDADE_PESADA = I18nServerSideBundle.getString("msgNaoFoiPossAtenderQtdPesada", ArmazensGeraisHelper.class);

    /**
     * Creates one header and one item from a weighing and recalculates ICMS. The note is confirmed
     * only when the operation type's NAOINCCONF is "N". Returns the header VO, which holds the
     * NUNOTA assigned on insert.
     */
    public static DynamicVO criarNota(CACHelper cacHelper,
                                      ImpostosHelpper helper,
                                      CentralItemNota centralItem,
                                      DynamicVO itemPesagemVO,
                                      boolean pesoRateado,
                                      JdbcWrapper jdbc,
                                      EntityFacade dwfFacade,
                                      int fTOPRomaneio,
                                      String serie,
                                      Date dateEmissao,
                                      DynamicVO pesagemVO,
                                      BigDecimal codLocal, boolean isRomaneio, Element dsRomaneio) throws Exception {

        // The flag is left false when this method returns. Unlike the alçada flag below, no
        // earlier value is restored.
        JapeSession.putProperty("CabecalhoNota.confirmando.nota", Boolean.valueOf(false));

        DynamicVO top = getTop(fTOPRomaneio, jdbc);

        DynamicVO cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
        Timestamp now = TimeUtils.getNow();
        DynamicVO contratoVO = itemPesagemVO.asDymamicVO("ContratoArmazenagemGeral");
        cabVO.setProperty("CODPARC", itemPesagemVO.asBigDecimal("CODPARC"));
        cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
        // A null dateEmissao makes all four dates the current time. HRMOV always takes the clock
        // time, even when a date is given.
        cabVO.setProperty("DTNEG", ((dateEmissao != null) ? dateEmissao : now));
        cabVO.setProperty("DTFATUR", ((dateEmissao != null) ? dateEmissao : now));
        cabVO.setProperty("DTENTSAI", ((dateEmissao != null) ? dateEmissao : now));
        cabVO.setProperty("DTMOV", ((dateEmissao != null) ? dateEmissao : now));
        // The time is read as a number, so 09:05:30 becomes 90530.
        cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
        cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
        // DHTIPOPER ties the header to the exact operation-type version that getTop returned.
        cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
        cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
        cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
        cabVO.setProperty("CODUSU", authInfo.getUserID());
        cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
        cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
        cabVO.setProperty("STATUSNOTA", "L");
        cabVO.setProperty("NUMCONTRATO", itemPesagemVO.asBigDecimal("NUMCONTRATO"));
        cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
        cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
        cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));
        cabVO.setProperty("VOLUME", "KILOS");
        cabVO.setProperty("CODTIPVENDA", contratoVO.getProperty("CODTIPVENDA"));
        cabVO.setProperty("SERIENOTA", serie);
        // The weighing's CODVEIC replaces the zero set above.
        cabVO.setProperty("CODVEICULO", pesagemVO.asBigDecimal("CODVEIC"));
        cabVO.setProperty("CODMOTORISTA", pesagemVO.asBigDecimal("CODMOTO"));


        // The header must be inserted before the item, because NUNOTA is read from cabVO
        // afterwards.
        cacHelper.incluirAlterarCabecalho(authInfo,
                PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));


        BigDecimal qtdNeg = BigDecimal.ZERO;

        BigDecimal vlrUnit = BigDecimal.ZERO;

        // Quantity source: a romaneio uses the weighing's PESOLIQ/PESOCORRIGIDO and passes the
        // item's PESOROMANEIO only when the weight is split. Otherwise a positive PESONF wins,
        // then split weights, then the weighing. Missing weights read as zero.
        if (isRomaneio) {
            if (pesoRateado) {
                qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), pesagemVO.asBigDecimalOrZero("PESOLIQ"), pesagemVO.asBigDecimalOrZero("PESOCORRIGIDO"), itemPesagemVO.asBigDecimalOrZero("PESOROMANEIO"), isRomaneio);
            } else {
                qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), pesagemVO.asBigDecimalOrZero("PESOLIQ"), pesagemVO.asBigDecimalOrZero("PESOCORRIGIDO"), BigDecimalUtil.ZERO_VALUE, isRomaneio);
            }
        } else if (itemPesagemVO.asBigDecimalOrZero("PESONF").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {

            qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), itemPesagemVO.asBigDecimalOrZero("PESONF"), itemPesagemVO.asBigDecimalOrZero("PESONF"), BigDecimalUtil.ZERO_VALUE, isRomaneio);

        } else if (pesoRateado) {
            qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), itemPesagemVO.asBigDecimalOrZero("PESOROMANEIO"), pesagemVO.asBigDecimalOrZero("PESOROMANEIO"), BigDecimalUtil.ZERO_VALUE, isRomaneio);
        } else {
            qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), pesagemVO.asBigDecimalOrZero("PESOLIQ"), pesagemVO.asBigDecimalOrZero("PESOCORRIGIDO"), BigDecimalUtil.ZERO_VALUE, isRomaneio);
        }

        // A positive VALUNIT on the item wins over the contract price. Zero or null falls back to
        // the contract. The romaneio data below can still override either.
        if (itemPesagemVO.asBigDecimalOrZero("VALUNIT").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
            vlrUnit = itemPesagemVO.asBigDecimalOrZero("VALUNIT");
        } else {
            vlrUnit = getValorUinitario(itemPesagemVO.asBigDecimal("NUMCONTRATO"), dwfFacade);
        }

        DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemPesagemVO.asBigDecimalOrZero("CODPROD")});

        // o valor unitário informado no romaneio para o contrato prevalece
        if (dsRomaneio != null) {
            // The loop scans dsRomaneio and all its siblings, and the first element whose
            // numContrato matches wins. A missing attribute fails with a NullPointerException, and
            // a non-numeric one fails on conversion.
            List<Element> elementosRomaneio = dsRomaneio.getParentElement().getChildren();
            for (Element lista : elementosRomaneio) {
                lista.getParentElement().getAttributes();
                if (lista.getAttribute("numContrato").getFloatValue() == itemPesagemVO.asInt("NUMCONTRATO")) {
                    // The price keeps float precision, so 1.1 arrives as
                    // 1.10000002384185791015625. The total below is rounded to two places.
                    vlrUnit = new BigDecimal(lista.getAttribute("vrunitario").getFloatValue());
                    break;
                }
            }
        }

        // VLRTOT is qtdNeg × vlrUnit rounded to two places: 1234.5 × 0.4567 = 563.79615, stored as
        // 563.80.
        createItensNota(centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, qtdNeg, BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, BigDecimalUtil.MATH_CTX), 2), prodVO
                .asBigDecimal("CODPROD"), codLocal, itemPesagemVO.asString("CONTROLE"));


        // Taxes are computed after the item exists and before confirmation, so confirmation sees
        // the ICMS values.
        helper.carregarNota(cabVO.asBigDecimal("NUNOTA"));
        helper.calculaICMS(true);

        // Reads the latest DHALTER version of the operation type. A null value or anything but "N"
        // leaves the note unconfirmed with status L.
        String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ",
                "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?",
                top.asBigDecimal("CODTIPOPER"));

        if ("N".equals(atuaEst)) {

            // This is always true here, so confirmation proceeds despite warnings.
            boolean confirmarMesmoComAvisos = true;

            BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
            // The earlier value, possibly null, is put back in finally even when confirmation
            // throws.
            Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");

            try {
                if (confirmarMesmoComAvisos) {
                    JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
                }
                ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
            } finally {
                if (confirmarMesmoComAvisos) {
                    JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
                }
            }
        }

        return cabVO;
    }

    /**
     * Opens its own JDBC session and always closes it. Any failure is rethrown through
     * MGEModelException.
     */
    public static void gravarNaVar(BigDecimal nuNota, BigDecimal nuNotaDest, ServiceContext ctx) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            BackgroundProcess.getInstance().isCanceledProcess();

            gerarNaVar(dwfFacade, nuNota, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(1L), nuNotaDest, BigDecimalUtil.valueOf(1L));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Copies the weighing into PesagemArmazem linked to nuNotaDest, which is used as both NUNOTA
     * and NUNOTADEST. Exceptions propagate unchanged and the session is always closed.
     */
    public static void gravarPesagem(DynamicVO pesagemVO, BigDecimal nuNotaDest) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            DynamicVO pesagemMGEVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("PesagemArmazem");
            pesagemMGEVO.setProperty("NUNOTA", nuNotaDest);
            pesagemMGEVO.setProperty("PESOBRUTO", pesagemVO.getProperty("PESOBRUTO"));
            pesagemMGEVO.setProperty("DHPESOBRUTO", pesagemVO.getProperty("DHPESOBRUTO"));
            pesagemMGEVO.setProperty("CODUSUPB", pesagemVO.getProperty("CODUSUPB"));
            pesagemMGEVO.setProperty("BALANCAPB", pesagemVO.getProperty("BALANCAPB"));
            pesagemMGEVO.setProperty("TARA", pesagemVO.getProperty("TARA"));
            pesagemMGEVO.setProperty("DHTARA", pesagemVO.getProperty("DHTARA"));
            pesagemMGEVO.setProperty("CODUSUTARA", pesagemVO.getProperty("CODUSUTARA"));
            pesagemMGEVO.setProperty("BALANCATARA", pesagemVO.getProperty("BALANCATARA"));
            pesagemMGEVO.setProperty("PESOLIQ", pesagemVO.getProperty("PESOLIQ"));
            pesagemMGEVO.setProperty("NUPESAGEM", pesagemVO.getProperty("NUMPESAGEM"));
            // Takes the highest item sequence of the note, so items must exist before this call.
            // With no items the value comes back empty.
            pesagemMGEVO.setProperty("SEQUENCIA", NativeSql.getBigDecimal("MAX(SEQUENCIA)", "TGFITE", "NUNOTA = ?", nuNotaDest));
            pesagemMGEVO.setProperty("PESAGEMMANUAL", pesagemVO.getProperty("PESAGEMMANUAL"));
            pesagemMGEVO.setProperty("NUNOTADEST", nuNotaDest);
            pesagemMGEVO.setProperty("CODVEICULO", pesagemVO.getProperty("CODVEIC"));

            dwfFacade.createEntity("PesagemArmazem", (EntityVO) pesagemMGEVO);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Redistributes pesoLig over the links of nuNota, oldest first by the origin header's DTNEG.
     * Pass one zeroes every item and link. Pass two fills them in order. Pass three applies the
     * remaining link quantities. Items and links left at zero are then deleted.
     */
    private static void atualizarDiferenca(BigDecimal nuNota, BigDecimal pesoLig, JdbcWrapper jdbc) throws Exception {
        EntityFacade dwFacade = EntityFacadeFactory.getDWFFacade();
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            // The same statement and parameter are executed three times.
            sql.setReuseStatements(true);
            sql.appendSql("SELECT ");
            sql.appendSql("  VAR.SEQUENCIA  ");
            sql.appendSql(" ,VAR.NUNOTAORIG ");
            sql.appendSql("\t,VAR.SEQUENCIAORIG ");
            sql.appendSql("\t,VAR.QTDATENDIDA ");
            // SALDO is the origin item's open quantity.
            sql.appendSql("\t,ITE.QTDNEG - ITE.QTDENTREGUE AS SALDO ");
            sql.appendSql(" FROM  ");
            sql.appendSql("  TGFVAR VAR  ");
            sql.appendSql("\t,TGFVAR VAR2 ");
            sql.appendSql("\t,TGFCAB CAB ");
            sql.appendSql("\t,TGFITE ITE ");
            sql.appendSql(" WHERE  ");
            sql.appendSql("  VAR.NUNOTA = :NUNOTA ");
            sql.appendSql("\tAND ITE.NUNOTA = VAR.NUNOTAORIG ");
            sql.appendSql("\tAND ITE.SEQUENCIA = VAR.SEQUENCIAORIG ");
            sql.appendSql("\tAND VAR2.NUNOTA = VAR.NUNOTAORIG ");
            sql.appendSql("\tAND VAR2.SEQUENCIA = VAR.SEQUENCIAORIG ");
            // Only origin items that have their own TGFVAR link are returned. Ordering uses the
            // DTNEG of the note those items came from.
            sql.appendSql("\tAND CAB.NUNOTA = VAR2.NUNOTAORIG ");
            sql.appendSql(" ORDER BY CAB.DTNEG ");

            sql.addParameter(nuNota);
            ResultSet rset = null;

            try {

                rset = sql.executeQuery();

                // Zeroing first makes pass two add onto 0 instead of onto old quantities.
                while (rset.next()) {

                    PersistentLocalEntity itemEntity = dwFacade.findEntityByPrimaryKey("ItemNota", new Object[]{nuNota, rset.getBigDecimal("SEQUENCIA")});
                    DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                    itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
                    itemVO.setProperty("VLRTOT", BigDecimal.ZERO);

                    itemEntity.setValueObject((EntityVO) itemVO);

                    PersistentLocalEntity varEntity = dwFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[]{nuNota, rset.getBigDecimal("SEQUENCIA"), rset
                            .getBigDecimal("NUNOTAORIG"), rset.getBigDecimal("SEQUENCIAORIG")});

                    DynamicVO varVO = (DynamicVO) varEntity.getValueObject();

                    varVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
                    varEntity.setValueObject((EntityVO) varVO);

                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }


            try {

                BigDecimal qntAtualizado = BigDecimal.ZERO;
                rset = sql.executeQuery();

                while (rset.next()) {

                    // Greedy fill example: pesoLig 30000 over balances 20000 and 15000 gives 20000
                    // and 10000. With balances 20000 and 5000, 5000 is left over and the error
                    // below is raised. A null SALDO reads as zero, so that link gets nothing.
                    if (pesoLig.doubleValue() > 0.0D) {

                        if (rset.getDouble("SALDO") > pesoLig.doubleValue()) {
                            qntAtualizado = pesoLig;
                        } else {
                            qntAtualizado = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALDO"));
                        }

                        PersistentLocalEntity varEntity = dwFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[]{nuNota, rset.getBigDecimal("SEQUENCIA"), rset
                                .getBigDecimal("NUNOTAORIG"), rset.getBigDecimal("SEQUENCIAORIG")});

                        DynamicVO varVO = (DynamicVO) varEntity.getValueObject();

                        BigDecimal qtdAtendida = varVO.asBigDecimal("QTDATENDIDA").add(qntAtualizado, BigDecimalUtil.MATH_CTX);

                        PersistentLocalEntity itemEntity = dwFacade.findEntityByPrimaryKey("ItemNota", new Object[]{nuNota, rset.getBigDecimal("SEQUENCIA")});
                        DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                        itemVO.setProperty("QTDNEG", qtdAtendida);
                        // Totals are computed in double. VLRDESC is qty × price × PERCDESC/100, so
                        // 10000 × 0.5 × 2.5% = 125.00.
                        itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRUNIT"), 2));
                        itemVO.setProperty("VLRDESC",
                                BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRUNIT") * (itemVO
                                        .asDouble("PERCDESC") / 100.0D), 2));

                        itemEntity.setValueObject((EntityVO) itemVO);

                        varVO.setProperty("QTDATENDIDA", qtdAtendida);
                        varEntity.setValueObject((EntityVO) varVO);
                        pesoLig = pesoLig.subtract(qntAtualizado, BigDecimalUtil.MATH_CTX);

                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }

            // Any weight that no link could absorb aborts with CORE_E07036.
            if (pesoLig.doubleValue() > 0.0D) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07036",
                        new Exception(NAO_FOI_POSSIVEL_ATENDER_A_QUANTIDADE_PESADA));
            }

			/* saneando valores zerados da variação */
            try {
                rset = sql.executeQuery();
                while (rset.next()) {
                    BigDecimal qtdAtendidade = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDATENDIDA"));
                    if (qtdAtendidade.doubleValue() > 0.0D) {
                        PersistentLocalEntity itemEntity = dwFacade.findEntityByPrimaryKey("ItemNota", new Object[]{nuNota, rset.getBigDecimal("SEQUENCIA")});
                        DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                        itemVO.setProperty("QTDNEG", qtdAtendidade);
                        itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRUNIT"), 2));
                        itemVO.setProperty("VLRDESC",
                                BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRUNIT") * (itemVO
                                        .asDouble("PERCDESC") / 100.0D), 2));

                        itemEntity.setValueObject((EntityVO) itemVO);

                        PersistentLocalEntity varEntity = dwFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[]{nuNota, rset.getBigDecimal("SEQUENCIA"), rset
                                .getBigDecimal("NUNOTAORIG"), rset.getBigDecimal("SEQUENCIAORIG")});

                        DynamicVO varVO = (DynamicVO) varEntity.getValueObject();

                        varVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
                        varEntity.setValueObject((EntityVO) varVO);
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }

            // Removes items and links that pesoLig ran out before reaching.
            dwFacade.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA =  ? AND this.QTDNEG = 0", new Object[]{nuNota}));
            dwFacade.removeByCriteria(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA =  ? AND this.QTDATENDIDA = 0", new Object[]{nuNota}));

            // ICMS is recalculated only after the quantities are final.
            ImpostosHelpper helper = new ImpostosHelpper();
            helper.carregarNota(nuNota);
            helper.calculaICMS(true);
        } finally {
            NativeSql.releaseResources(sql);

        }

    }

    /**
     * Sums the open quantity of the note's items with SEQUENCIA above zero. Failures are rethrown
     * through MGEModelException.
     */
    private static BigDecimal getSaldoPedidos(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
        try {
            return NativeSql.getBigDecimal("SUM(QTDNEG - QTDENTREGUE)", "TGFITE", "NUNOTA = :NUNOTA AND SEQUENCIA > 0", nuNota);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }

        return null;
    }


}
