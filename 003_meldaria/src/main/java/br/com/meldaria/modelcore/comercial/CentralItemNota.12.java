package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;

public class CentralItemNota {
    private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

    private DynamicVO prodVO;


    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    /**
     * 64 digits with HALF_UP keep intermediate ratios exact enough before the final rounding to
     * DECVLR.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    public static class CalculoDescontoInfo {

        public BigDecimal curDesc = BigDecimal.ZERO;
        public BigDecimal curDescDistribuido = BigDecimal.ZERO;
	    public BigDecimal curDescMax = BigDecimal.ZERO;
	    public BigDecimal curDif = BigDecimal.ZERO;
	    public BigDecimal curTotTab = BigDecimal.ZERO;
    }

    /**
     * Reprices each note item covered by a group quantity promotion. Without matches it throws
     * unless the note is being confirmed.
     */
    public void calcularDescQtdeGrupoProd(DynamicVO cabVO, PersistentLocalEntity cabEntity) throws Exception {
        JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);

        JdbcWrapper jdbcWrapper = null;
        NativeSql sql = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            sql = new NativeSql(jdbcWrapper);

            // Busca, para cada item da nota, a faixa de desconto por quantidade do seu grupo de desconto
            sql.appendSql("SELECT ITE.SEQUENCIA, DPQ.PERCDESC, DPQ.TIPDESC, GDP.NUPROMOCAO, GDP.QTDITE ");
            sql.appendSql("\t\tFROM TGFDPQ DPQ ");
            sql.appendSql("\t\t\t\t\t   , TGFITE ITE ");
            sql.appendSql("\t\t\t\t\t   , TGFPRO PRO ");
            // Quantities are summed per discount group and promotion across the whole note, so the
            // tier depends on all items of the group, not on each item alone.
            sql.appendSql("\t\t   , (SELECT PRO.GRUPODESCPROD, DES.NUPROMOCAO, SUM(ITE.QTDNEG) AS QTDITE ");
            sql.appendSql("\t\t      FROM TGFPRO PRO ");
            sql.appendSql("\t\t\t\t\t         , TGFITE ITE ");
            sql.appendSql(", TGFDES DES ");
            sql.appendSql(", TGFCAB CAB ");
            sql.appendSql(", TGFCPL CPL ");
            sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
            sql.appendSql("AND PRO.CODPROD = ITE.CODPROD ");
            sql.appendSql("AND PRO.GRUPODESCPROD IS NOT NULL ");
            sql.appendSql("AND DES.GRUPODESCPROD = PRO.GRUPODESCPROD ");
            sql.appendSql("AND DES.USADESCQTD = 'G' ");
            sql.appendSql("AND DES.DTINICIAL <= ONLYDATE(DBDATE()) ");
            sql.appendSql("AND DES.DTFINAL >= ONLYDATE(DBDATE()) ");
            sql.appendSql("AND (DES.CODEMP = 0 OR DES.CODEMP = ITE.CODEMP) ");
            sql.appendSql("AND (DES.CODLOCAL = 0 OR DES.CODLOCAL = ITE.CODLOCALORIG) ");
            sql.appendSql("AND CAB.NUNOTA = ITE.NUNOTA ");
            sql.appendSql("AND (DES.CODPARC = 0 OR DES.CODPARC = CAB.CODPARC) ");
            sql.appendSql("AND CPL.CODPARC = CAB.CODPARC ");
            sql.appendSql("AND (DES.GRUPODESCPARC = '***************' OR DES.GRUPODESCPARC = CPL.GRUPODESCPARC) ");
            sql.appendSql("GROUP BY PRO.GRUPODESCPROD, DES.NUPROMOCAO) GDP ");
            sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
            sql.appendSql("AND PRO.CODPROD = ITE.CODPROD ");
            sql.appendSql("AND PRO.GRUPODESCPROD = GDP.GRUPODESCPROD ");
            sql.appendSql("AND DPQ.NUPROMOCAO = GDP.NUPROMOCAO ");
            // The tier picked is the smallest QTDE above the group's summed quantity, or the
            // largest tier when none is above it. With tiers 10, 20 and 50, a total of 15 picks 20
            // and a total of 60 picks 50.
            sql.appendSql("AND (DPQ.QTDE = nullValue((SELECT MIN(M.QTDE) ");
            sql.appendSql("FROM TGFDPQ M ");
            sql.appendSql("WHERE M.NUPROMOCAO = GDP.NUPROMOCAO ");
            sql.appendSql("AND M.QTDE > GDP.QTDITE), 0) OR ");
            sql.appendSql("DPQ.QTDE = nullValue((SELECT MAX(M.QTDE) AS QTDE ");
            sql.appendSql("FROM TGFDPQ M ");
            sql.appendSql("WHERE M.NUPROMOCAO = GDP.NUPROMOCAO ");
            sql.appendSql("AND NOT EXISTS(SELECT 1 FROM TGFDPQ P WHERE P.NUPROMOCAO = GDP.NUPROMOCAO AND P.QTDE > GDP.QTDITE)), 0) ");
            sql.appendSql(")");


            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

            ResultSet rset = sql.executeQuery();

            BigDecimal precoBase = BigDecimalUtil.ZERO_VALUE;
            BigDecimal vlrunit = BigDecimalUtil.ZERO_VALUE;
            boolean temDescontoQtde = false;

            while (rset.next()) {
                temDescontoQtde = true;

                PersistentLocalEntity itemNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{cabVO.asBigDecimal("NUNOTA"), rset.getBigDecimal("SEQUENCIA")});
                DynamicVO itemVO = (DynamicVO) itemNotaEntity.getValueObject();

                // remove as solicitações de liberação ainda não liberadas do item antes de recalcular o desconto
                LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemVO.asBigDecimal("SEQUENCIA"), 25);

                posicionaProduto(itemVO.asBigDecimal("CODPROD"));
                if ("P".equals(rset.getString("TIPDESC"))) {
                    // Type P takes PERCDESC as a percentage off VLRCUS. VLRCUS 50 with PERCDESC 10
                    // gives 45, rounded to the product's DECVLR.
                    precoBase = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(BigDecimal.ONE.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCDESC")).divide(BIGD_100, mathCtx))), prodVO.asInt("DECVLR"));
                } else {
                    // Any other type uses PERCDESC directly as the new base price.
                    precoBase = rset.getBigDecimal("PERCDESC");
                }

                // Comparing as double ignores scale, so 45.0 and 45.00 count as unchanged.
                if (precoBase.doubleValue() != itemVO.asBigDecimal("PRECOBASE").doubleValue()) {
                    // The current unit price is rescaled by VLRCUS over the old PRECOBASE. VLRUNIT
                    // 90, PRECOBASE 100 and VLRCUS 100 give 90, and type P with 10 then gives 81.
                    vlrunit = BigDecimalUtil.safetyDivision(itemVO.asBigDecimal("VLRUNIT"), BigDecimalUtil.safetyDivision(itemVO.asBigDecimal("PRECOBASE"), itemVO.asBigDecimal("VLRCUS"), mathCtx), mathCtx);

                    if ("P".equals(rset.getString("TIPDESC"))) {
                        itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrunit.multiply(BigDecimal.ONE.subtract(rset.getBigDecimal("PERCDESC").divide(BIGD_100, mathCtx))), prodVO.asInt("DECVLR")));
                    } else {
                        itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(BigDecimalUtil.safetyDivision(precoBase, itemVO.asBigDecimal("PRECOBASE"), mathCtx), prodVO.asInt("DECVLR")));
                    }
                } else {
                    itemVO.setProperty("VLRUNIT", precoBase);
                }

                // This must follow the VLRUNIT update, which still reads the old PRECOBASE.
                itemVO.setProperty("PRECOBASE", precoBase);

                // VLRTOT is taken from the unit price rounded to DECVLR.
                itemVO.setProperty("VLRTOT", getVlrTotal(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), prodVO.asInt("DECVLR"))));

                itemNotaEntity.setValueObject((EntityVO) itemVO);

                //Refaz os calculos novamente
                if (!confirmando) {
                    CalculoDescontoInfo descItem = calculaDesconto(itemVO, false);

                    validaDescontoMensagens(descItem, itemVO);
                }
            }

            if (rset != null) {
                rset.close();
            }

            // Valida se foi encontrado algum desconto promocional da qtde para os itens da nota
            if ((temDescontoQtde == false) && !confirmando) {
                throw new Exception("N\u00e3o existe desconto promocional de Grupo de Desconto do Produto definido para os produtos da nota.");

            }

            if (temDescontoQtde) {
                ImpostosHelpper helper = new ImpostosHelpper();

                // The caller's entity is reused only when confirming. Otherwise the note is loaded
                // again.
                if (confirmando && (cabEntity != null)) {
                    helper.referenciarNota(cabVO, cabEntity);
                } else {
                    helper.carregarNota(cabVO);
                }

                // Recalculation is forced so ICMS follows the new item prices.
                helper.setForcarRecalculo(true);
                helper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));

            }

        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

}
