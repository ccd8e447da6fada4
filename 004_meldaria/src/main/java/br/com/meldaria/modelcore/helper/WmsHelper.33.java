package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang.time.DateUtils;

/**
 * Static helpers that keep address stock (TGWEST), validity stock (TGWESTVAL) and task items
 * (TGWITT) consistent for one stock key.
 */
public class WmsHelper implements IWmsHelper {

    /**
     * Reconciles the validity-dated quantities in TGWESTVAL for one stock key with the stock total
     * in estoque.getVlTotal(). Returns the last error message, or null.
     */
    private static String updateWestValEstoque(JdbcWrapper jdbc, EntityFacade dwFacade, DivergenciaEstoque chave, DivergenciaEstoque estoque) throws Exception {
        String erro = null;

        BigDecimal qtdEstoqueAteData = BigDecimalUtil.ZERO_VALUE, qtdEstoques = BigDecimalUtil.ZERO_VALUE, qtdAjustadas = BigDecimalUtil.ZERO_VALUE;
        Timestamp ultimaData = null;
        Timestamp menorData = new Timestamp(TimeUtils.getToday());
        Timestamp dataKey = new Timestamp(TimeUtils.getToday());
        boolean isMenorData = false;

        BigDecimal estoqueAjustar = estoque.getVlTotal();

        BigDecimal totalEstWestVal = NativeSql.getBigDecimal("SUM (QUANTIDADEVOLPAD)", "TGWESTVAL",
                "CODEMP = ? AND CODLOCAL = ? AND CONTROLE = ? AND CODEND = ? AND CODPROD = ? AND CODVOL = ? AND CODPARC = ? ",
                new Object[]{estoque.getCodEmp(), estoque.getCodLocal(), estoque.getControle(), estoque.getCodEnd(),
                estoque.getCodProd(), estoque.getCodVol(), estoque.getCodParc()});

        // Only the size of the gap is kept. A stock total of 10 against a validity sum of 14 gives
        // 4, and so does 14 against 10.
        totalEstWestVal = estoqueAjustar.subtract(totalEstWestVal);
        totalEstWestVal = totalEstWestVal.abs();

        // intValue truncates, so the loop runs only while the gap is at least one whole unit; a
        // gap of 0.6 ends it with no adjustment.
        while (totalEstWestVal.intValue() > 0) {

            Collection<PersistentLocalEntity> itensNotaFaturada = null;
            try {
                itensNotaFaturada = dwFacade.findByDynamicFinder(new FinderWrapper("EstoqueValidadeWMS", "this.CODEMP = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEND = ? AND this.CODPROD = ? AND this.CODVOL = ? AND this.CODPARC = ? ", new Object[]{estoque.getCodEmp(), estoque.getCodLocal(), estoque.getControle(), estoque.getCodEnd(), estoque.getCodProd(), estoque.getCodVol(), estoque.getCodParc()}));
                DynamicVO itemVO;

                for (PersistentLocalEntity itemEntity : itensNotaFaturada) {
                    itemVO = null;
                    itemVO = (DynamicVO) itemEntity.getValueObject();

                    qtdEstoques = qtdEstoques.add(itemVO.asBigDecimalOrZero("QUANTIDADEVOLPAD"));

                    // The first row seeds both the latest and the earliest date, and qtdAjustadas
                    // starts from its quantity.
                    if (ultimaData == null) {
                        ultimaData = itemVO.asTimestamp("DTVAL");
                        menorData = itemVO.asTimestamp("DTVAL");
                        qtdAjustadas = itemVO.asBigDecimalOrZero("QUANTIDADEVOLPAD");
                    } else {
                        // Rows dated the same as ultimaData change neither date nor quantity.
                        if ((itemVO.asTimestamp("DTVAL").compareTo(ultimaData) > 0) && (qtdEstoques.intValue() > 0)) {
                            ultimaData = itemVO.asTimestamp("DTVAL");
                            qtdEstoqueAteData = itemVO.asBigDecimalOrZero("QUANTIDADEVOLPAD");
                        } else if ((itemVO.asTimestamp("DTVAL").compareTo(ultimaData) < 0) && (qtdEstoques.intValue() > 0)) {
                            menorData = itemVO.asTimestamp("DTVAL");
                            qtdAjustadas = itemVO.asBigDecimalOrZero("QUANTIDADEVOLPAD");
                        }
                    }
                }

                // If the stock exceeds the summed validity quantities, the whole gap is added to
                // the latest-dated row and the loop ends. Otherwise the earliest-dated row absorbs
                // part of the gap.
                if (estoque.getEstoqueVolPad().compareTo(qtdEstoques) > 0) {
                    estoque.setEstoqueVolPad(qtdEstoqueAteData.add(totalEstWestVal));
                    estoque.setDtValidade(ultimaData);
                    dataKey = ultimaData;
                    totalEstWestVal = BigDecimalUtil.ZERO_VALUE;
                } else {
                    estoque.setEstoqueVolPad(estoque.getEstoqueVolPad().subtract(qtdAjustadas));
                    estoque.setDtValidade(menorData);
                    dataKey = menorData;
                    isMenorData = true;
                    // Clearing ultimaData makes the next pass re-seed the earliest and latest
                    // dates from its first row.
                    ultimaData = null;

                    // Worked case: with a gap of 4 and an earliest-dated quantity of 3, the gap
                    // becomes 1, the row is set to 0 and the loop repeats. With an earliest
                    // quantity of 6, the gap becomes -2, the row is set to 2 and the loop stops.
                    totalEstWestVal = totalEstWestVal.subtract(qtdAjustadas);

                    if (totalEstWestVal.intValue() < 0)
                        estoque.setEstoqueVolPad(totalEstWestVal.abs());
                    else
                        estoque.setEstoqueVolPad(BigDecimalUtil.ZERO_VALUE);
                }

                Collection<PersistentLocalEntity> itensSemResultado = null;
                try {
                    // This second search uses the chave key, not estoque. Only the row whose
                    // validity date equals dataKey is rewritten, rounded to 2 places.
                    itensSemResultado = dwFacade.findByDynamicFinder(new FinderWrapper("EstoqueValidadeWMS", " this.CODEMP = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEND = ? AND this.CODPROD = ? AND this.CODVOL = ? AND this.CODPARC = ?", new Object[]{chave.getCodEmp(), chave.getCodLocal(), chave.getControle(), chave.getCodEnd(), chave.getCodProd(), chave.getCodVol(), chave.getCodParc()}));
                    DynamicVO estoqueValidadeWMSVO;
                    for (PersistentLocalEntity persistentLocalEntity : itensSemResultado) {
                        estoqueValidadeWMSVO = (DynamicVO) persistentLocalEntity.getValueObject();
                        // The match is an exact timestamp comparison, so DTVAL must carry exactly
                        // the same time part as dataKey, milliseconds included.
                        if (estoqueValidadeWMSVO.asTimestamp("DTVAL").compareTo(dataKey) == 0) {
                            estoqueValidadeWMSVO.setProperty("QUANTIDADEVOLPAD", BigDecimalUtil.getRounded(estoque.getEstoqueVolPad(), 2));
                            persistentLocalEntity.setValueObject((EntityVO) estoqueValidadeWMSVO);
                        }
                    }
                } catch (Exception e) {
                    // Errors do not stop the loop. Only the last message is kept and returned.
                    erro = e.getMessage();
                    e.printStackTrace();
                }
            } catch (Exception e) {
                erro = e.getMessage();
            }
        }

        // After any earliest-date adjustment, the address stock's DTVAL is reset to the smallest
        // validity date that still has a positive quantity in TGWESTVAL.
        if (isMenorData) {
            estoque.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoque));
            updateTGWEST(dwFacade, chave, estoque, "data");
        }

        return erro;
    }

    /**
     * Creates an EstoqueEndereco row from estoque's key fields and returns the error message, or
     * null.
     */
    private static String insertTGWEST(EntityFacade dwFacade, DivergenciaEstoque estoque, int tipo) {
        String erro = null;
        DynamicVO estoqueValidadeWMSVO = null;
        try {
            estoqueValidadeWMSVO = (DynamicVO) dwFacade.getDefaultValueObjectInstance("EstoqueEndereco");
        } catch (Exception e) {
            erro = e.getMessage();
            e.printStackTrace();
        }

        estoqueValidadeWMSVO.setProperty("CODEMP", estoque.getCodEmp());
        estoqueValidadeWMSVO.setProperty("CODLOCAL", estoque.getCodLocal());
        estoqueValidadeWMSVO.setProperty("CODPROD", estoque.getCodProd());
        estoqueValidadeWMSVO.setProperty("CONTROLE", estoque.getControle());
        estoqueValidadeWMSVO.setProperty("CODEND", estoque.getCodEnd());
        estoqueValidadeWMSVO.setProperty("CODVOL", estoque.getCodVol());
        estoqueValidadeWMSVO.setProperty("CODPARC", estoque.getCodParc());
        // The validity date is stored truncated to the start of the day, or as null when it is
        // absent.
        estoqueValidadeWMSVO.setProperty("DTVAL", (estoque.getDtValidade() != null ? convertDataTimeStamp(estoque.getDtValidade()) : null));

        try {
            // For tipo 2, the stock fields are zeroed only when VlTotal is non-zero. Otherwise
            // they keep the defaults of the new instance.
            if (tipo == 2) {
                if (!BigDecimalUtil.isNullOrZero(estoque.getVlTotal())) {
                    estoqueValidadeWMSVO.setProperty("ESTOQUEVOLPAD", BigDecimalUtil.getRounded(BigDecimalUtil.ZERO_VALUE, 2));
                    estoqueValidadeWMSVO.setProperty("ESTOQUE", BigDecimalUtil.getRounded(BigDecimalUtil.ZERO_VALUE, 2));
                }
            } else {
                BigDecimal vlrConv = BigDecimalUtil.ZERO_VALUE;
                // VlTotal is converted to the product's standard volume, and a null conversion is
                // stored as zero.
                vlrConv = ConferenciaHelper.getVolumePadrao(estoque.getCodProd(), estoque.getControle(), estoque.getCodVol(), estoque.getVlTotal());
                if (vlrConv == null)
                    vlrConv = BigDecimalUtil.ZERO_VALUE;

                estoqueValidadeWMSVO.setProperty("ESTOQUEVOLPAD", BigDecimalUtil.getRounded(vlrConv, 2));
                estoqueValidadeWMSVO.setProperty("ESTOQUE", BigDecimalUtil.getRounded(estoque.getVlTotal(), 2));
            }
            if (!BigDecimalUtil.isNullOrZero(estoque.getSaidPend()))
                estoqueValidadeWMSVO.setProperty("SAIDASPEND", BigDecimalUtil.getRounded(estoque.getSaidPend(), 2));

            if (!BigDecimalUtil.isNullOrZero(estoque.getSaidPendPad()))
                estoqueValidadeWMSVO.setProperty("SAIDPENDVOLPAD", BigDecimalUtil.getRounded(ConferenciaHelper.getVolumePadrao(estoque.getCodProd(), estoque.getControle(), estoque.getCodVol(), estoque.getSaidPendPad()), 2));

            if (!BigDecimalUtil.isNullOrZero(estoque.getEntrPend()))
                estoqueValidadeWMSVO.setProperty("ENTRADASPEND", BigDecimalUtil.getRounded(estoque.getVlTotal(), 2));

            if (!BigDecimalUtil.isNullOrZero(estoque.getEntrPendPad()))
                estoqueValidadeWMSVO.setProperty("ENTRPENDVOLPAD", BigDecimalUtil.getRounded(ConferenciaHelper.getVolumePadrao(estoque.getCodProd(), estoque.getControle(), estoque.getCodVol(), estoque.getVlTotal()), 2));

            dwFacade.createEntity("EstoqueEndereco", (EntityVO) estoqueValidadeWMSVO);
        } catch (Exception e) {
            erro = e.getMessage();
            e.printStackTrace();
        }

        return erro;
    }

    /**
     * Updates one field group of the EstoqueEndereco row found by chave, using values from
     * estoque.
     */
    private static String updateTGWEST(EntityFacade dwFacade, DivergenciaEstoque chave, DivergenciaEstoque estoque, String tipAlter) {

        String erro = null;
        PersistentLocalEntity itemEntity = null;

        try {
            // The key order must match the entity's primary key: CODEMP, CODLOCAL, CONTROLE,
            // CODEND, CODPROD, CODVOL, CODPARC.
            itemEntity = dwFacade.findEntityByPrimaryKey("EstoqueEndereco", new Object[]{chave.getCodEmp(), chave.getCodLocal(), chave.getControle(), chave.getCodEnd(), chave.getCodProd(), chave.getCodVol(), chave.getCodParc()});
        } catch (Exception e) {
            erro = e.getMessage();
            e.printStackTrace();
        }

        try {
            DynamicVO estoqueValidadeWMSVO = (DynamicVO) itemEntity.getValueObject();

            // tipAlter is compared case-insensitively against "data", "entrada", "saida" and
            // "estoque". Any other value writes the row back unchanged.
            if ("data".equalsIgnoreCase(tipAlter)) {
                estoqueValidadeWMSVO.setProperty("DTVAL", convertDataTimeStamp(estoque.getDtValidade()));
            } else {
                BigDecimal vlrConv = BigDecimalUtil.ZERO_VALUE;
                vlrConv = ConferenciaHelper.getVolumePadrao(estoque.getCodProd(), estoque.getControle(), estoque.getCodVol(), estoque.getVlTotal());
                if (vlrConv == null)
                    vlrConv = BigDecimalUtil.ZERO_VALUE;

                if ("entrada".equalsIgnoreCase(tipAlter)) {
                    estoqueValidadeWMSVO.setProperty("ENTRADASPEND", BigDecimalUtil.getRounded(estoque.getVlTotal(), 2));
                    estoqueValidadeWMSVO.setProperty("ENTRPENDVOLPAD", BigDecimalUtil.getRounded(vlrConv, 2));
                } else if ("saida".equalsIgnoreCase(tipAlter)) {
                    estoqueValidadeWMSVO.setProperty("SAIDASPEND", BigDecimalUtil.getRounded(estoque.getVlTotal(), 2));
                    estoqueValidadeWMSVO.setProperty("SAIDPENDVOLPAD", BigDecimalUtil.getRounded(vlrConv, 2));
                } else if ("estoque".equalsIgnoreCase(tipAlter)) {
                    estoqueValidadeWMSVO.setProperty("ESTOQUE", BigDecimalUtil.getRounded(estoque.getVlTotal(), 2));
                    estoqueValidadeWMSVO.setProperty("ESTOQUEVOLPAD", BigDecimalUtil.getRounded(vlrConv, 2));
                }
            }

            itemEntity.setValueObject((EntityVO) estoqueValidadeWMSVO);

        } catch (Exception e) {
            erro = e.getMessage();
            e.printStackTrace();
        }

        return erro;
    }

    private static DivergenciaEstoque calcularDivergenciaTgwitt(JdbcWrapper jdbc, DivergenciaEstoque estoque) throws MGEModelException {
        DivergenciaEstoque estoqueE = new DivergenciaEstoque();
        ResultSet rset = null;
        NativeSql queEstoqueDivergente = new NativeSql(jdbc);

        try {
            // The SQL is loaded as a resource next to this class. Only CODEMP, CODLOCAL, CONTROLE,
            // CODEND and CODPROD are bound.
            queEstoqueDivergente.loadSql(WmsHelper.class, "queAjusteDeDivergenciasTGWITT.sql");
            queEstoqueDivergente.setNamedParameter("CODEMP", estoque.getCodEmp());
            queEstoqueDivergente.setNamedParameter("CODLOCAL", estoque.getCodLocal());
            queEstoqueDivergente.setNamedParameter("CONTROLE", estoque.getControle());
            queEstoqueDivergente.setNamedParameter("CODEND", estoque.getCodEnd());
            queEstoqueDivergente.setNamedParameter("CODPROD", estoque.getCodProd());

            rset = queEstoqueDivergente.executeQuery();

            // Only the first row is used. With no row, an empty DivergenciaEstoque is returned
            // with every field unset.
            if (rset.next()) {
                estoqueE.setVlTotal(rset.getBigDecimal("TOTAL"));
                estoqueE.setNuTaref(rset.getBigDecimal("NUTAREFA"));
                estoqueE.setNuSeq(rset.getBigDecimal("SEQUENCIA"));
                estoqueE.setCodEmp(rset.getBigDecimal("CODEMP"));
                estoqueE.setCodLocal(rset.getBigDecimal("CODLOCAL"));
                estoqueE.setControle(rset.getString("CONTROLE"));
                // The destination address of the task becomes the result's CODEND.
                estoqueE.setCodEnd(rset.getBigDecimal("CODENDDESTINO"));
                estoqueE.setCodProd(rset.getBigDecimal("CODPROD"));
            }

        } catch (Exception e) {
            // Any failure is rethrown as MGEModelException, and the finally block still releases
            // the result set and statement.
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queEstoqueDivergente);
        }

        return estoqueE;
    }

    /**
     * Zeroes the hours, minutes and seconds but keeps the milliseconds, so 14:35:20.250 becomes
     * 00:00:00.250. A null date makes DateUtils throw IllegalArgumentException.
     */
    public static Timestamp convertDataTimeStamp(Date date) {
        Date targetTime = date;
        targetTime = DateUtils.setMinutes(targetTime, 0);
        targetTime = DateUtils.setHours(targetTime, 0);
        targetTime = DateUtils.setSeconds(targetTime, 0);

        return new Timestamp(targetTime.getTime());
    }

    /**
     * IsTgwEstCal chooses TGWESTVAL and QUANTIDADEVOLPAD; otherwise it uses TGWEST and
     * ESTOQUEVOLPAD. Only rows with a positive quantity count.
     */
    private static Timestamp pegarMenorDataTGWESTs(JdbcWrapper jdbc, boolean IsTgwEstCal, DivergenciaEstoque estoque) throws Exception {
        Timestamp date = TimeUtils.getNow();
        NativeSql sql = null;
        ResultSet rset = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            // An aggregate without GROUP BY always returns one row. With no matching rows, MIN
            // yields null, so the method returns null rather than the current time.
            sql.appendSql(" \tMIN( W.DTVAL ) AS DTVAL");
            sql.appendSql(" FROM ");
            if (IsTgwEstCal)
                sql.appendSql(" \tTGWESTVAL W ");
            else
                sql.appendSql(" \tTGWEST W ");

            sql.appendSql(" WHERE ");

            if (IsTgwEstCal)
                sql.appendSql(" \tW.QUANTIDADEVOLPAD > 0");
            else
                sql.appendSql(" \tW.ESTOQUEVOLPAD > 0");

            sql.appendSql(" \tAND W.CODEMP =:CODEMP ");
            sql.appendSql(" \tAND W.CODLOCAL =:CODLOCAL ");
            sql.appendSql(" \tAND W.CONTROLE =:CONTROLE ");
            sql.appendSql(" \tAND W.CODEND =:CODEND ");
            sql.appendSql(" \tAND W.CODPROD =:CODPROD ");
            sql.appendSql(" \tAND W.CODVOL =:CODVOL ");
            sql.appendSql(" \tAND W.CODPARC =:CODPARC ");

            sql.setNamedParameter("CODEMP", estoque.getCodEmp());
            sql.setNamedParameter("CODLOCAL", estoque.getCodLocal());
            sql.setNamedParameter("CONTROLE", estoque.getControle());
            sql.setNamedParameter("CODEND", estoque.getCodEnd());
            sql.setNamedParameter("CODPROD", estoque.getCodProd());
            sql.setNamedParameter("CODVOL", estoque.getCodVol());
            sql.setNamedParameter("CODPARC", estoque.getCodParc());

            rset = sql.executeQuery();

            if (rset.next())
                date = rset.getTimestamp("DTVAL");

        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
        }

        return date;
    }

    /**
     * Maps each special address code of a company to that company. A null or zero codEmp reads
     * every company with CODEMP > 0.
     */
    private static Map<BigDecimal, BigDecimal> pegarExclusaoEndereco(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
        NativeSql sql = null;
        ResultSet rset = null;
        Map<BigDecimal, BigDecimal> exclusoes = new HashMap<BigDecimal, BigDecimal>();
        try {

            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql(" \tCODEMP,");
            sql.appendSql(" \tCODENDARMINDEF,");
            sql.appendSql(" \tCODENDDIVERG,");
            sql.appendSql(" \tCODENDPERDA,");
            sql.appendSql(" \tCODENDSOBRA,");
            sql.appendSql(" \tENDEMOVINDEF,");
            sql.appendSql(" \tCODENDRETEXP ");
            sql.appendSql(" FROM");
            sql.appendSql(" \tTGFEMP");
            sql.appendSql(" WHERE");
            sql.appendSql(" \tCODEMP > 0 ");

            if (!BigDecimalUtil.isNullOrZero(codEmp)) {
                sql.appendSql(" \tAND CODEMP = :CODEMP");
                sql.setNamedParameter("CODEMP", codEmp);
            }

            rset = sql.executeQuery();

            while (rset.next()) {

                // When companies share an address code, the last company read wins. Null address
                // columns all collide on the null key.
                exclusoes.put(rset.getBigDecimal("CODENDARMINDEF"), rset.getBigDecimal("CODEMP"));
                exclusoes.put(rset.getBigDecimal("CODENDDIVERG"), rset.getBigDecimal("CODEMP"));
                exclusoes.put(rset.getBigDecimal("CODENDPERDA"), rset.getBigDecimal("CODEMP"));
                exclusoes.put(rset.getBigDecimal("CODENDSOBRA"), rset.getBigDecimal("CODEMP"));
                exclusoes.put(rset.getBigDecimal("ENDEMOVINDEF"), rset.getBigDecimal("CODEMP"));
                exclusoes.put(rset.getBigDecimal("CODENDRETEXP"), rset.getBigDecimal("CODEMP"));
            }

        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
        }

        return exclusoes;
    }

    /**
     * Sums task quantities over tasks in situation A or E. Entries sum QTDDEST at the destination
     * address, and exits sum QTDORIG at the origin address.
     */
    private static BigDecimal pegarTotalTGWITT(JdbcWrapper jdbc, boolean IsEntrada, DivergenciaEstoque estoque) throws Exception {
        BigDecimal date = BigDecimalUtil.ZERO_VALUE;
        NativeSql sql = null;
        ResultSet rset = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");

            if (IsEntrada) {
                sql.appendSql(" \tSUM( W.QTDDEST ) AS TOTAL");
            } else {
                sql.appendSql(" \tSUM( W.QTDORIG ) AS TOTAL");
            }
            sql.appendSql(" FROM ");
            sql.appendSql(" \tTGWITT W ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" \tW.CODEMP = :CODEMP ");
            sql.appendSql(" \tAND W.CODLOCAL = :CODLOCAL ");
            sql.appendSql(" \tAND W.CONTROLE = :CONTROLE ");
            if (IsEntrada) {
                sql.appendSql(" \tAND W.CODENDDESTINO = :CODEND ");
            } else {
                sql.appendSql(" \tAND W.CODENDORIGEM = :CODEND ");
            }
            sql.appendSql(" \tAND W.CODPROD = :CODPROD ");
            sql.appendSql(" \tAND W.SITUACAO in( ");
            sql.appendSql(" \t\t'A', ");
            sql.appendSql(" \t\t'E' ");
            sql.appendSql(" \t) ");
            sql.setNamedParameter("CODEMP", estoque.getCodEmp());
            sql.setNamedParameter("CODLOCAL", estoque.getCodLocal());
            sql.setNamedParameter("CONTROLE", estoque.getControle());
            sql.setNamedParameter("CODEND", estoque.getCodEnd());
            sql.setNamedParameter("CODPROD", estoque.getCodProd());
            sql.setNamedParameter("CODVOL", estoque.getCodVol());
            sql.setNamedParameter("CODPARC", estoque.getCodParc());

            rset = sql.executeQuery();

            if (rset.next())
                date = (rset.getBigDecimal("TOTAL") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("TOTAL"));

        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
        }

        return date;
    }
}
