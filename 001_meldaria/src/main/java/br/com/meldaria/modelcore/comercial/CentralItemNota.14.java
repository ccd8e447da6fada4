package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.util.VariacaoPrecoUtil;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;

import javax.ejb.FinderException;

public class CentralItemNota {

    /**
     * This holds 64 digits with half-up rounding for intermediate division; final values are
     * rounded to their own places.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100);

    private DynamicVO prodVO;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private boolean ehCompra;
    private boolean paramArredondaDesconto2CasasDecimais;

    /**
     * Every field starts at zero, so an unset one reads as no amount.
     */
    public static class CalculoDescontoInfo {
        public BigDecimal curDesc = BigDecimal.ZERO;
        public BigDecimal curDescDistribuido = BigDecimal.ZERO;
        public BigDecimal curDescMax = BigDecimal.ZERO;
        public BigDecimal curDif = BigDecimal.ZERO;
        public BigDecimal curTotTab = BigDecimal.ZERO;
    }

    /**
     * Checks event 68, the item's unit price against the order it came from. It asks for release
     * when the variation exceeds the TOP tolerance and the user's limit.
     */
    public static void validarVariacaoVlrUnit(
            EntityFacade dwfEntityFacade, DynamicVO topVO, DynamicVO itemVO, ContextoRegra ctx) throws Exception {
        JdbcWrapper jdbc = null;
        ResultSet rsNotaOrigem = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql queNotaOrigem = new NativeSql(jdbc);
            queNotaOrigem.loadSql(CentralItemNota.class, "queNotaOrigemPedido.sql");
            queNotaOrigem.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
            queNotaOrigem.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
            VariacaoPrecoUtil.CampoVariacaoPreco vp = VariacaoPrecoUtil.buildVariacaoPreco();
            String campoOrigem = "VLRUNIT", campoDestino = "VLRUNIT";
            // For ORIGEM and ORIGEM_DESTINO the query placeholder becomes the configured origin
            // field aliased VLRUNITLIQ, and the origin side reads that column. ORIGEM_DESTINO also
            // reads the configured destination field on the item instead of VLRUNIT.
            if (vp.getTipoVariacao() == VariacaoPrecoUtil.TipoVariacaoPreco.ORIGEM) {
                StringUtils.replaceString("/*CAMPO_VALIDACAOEVT68*/", buildExpressaoOrigem(dwfEntityFacade, jdbc, vp.getCampoOrigem()), queNotaOrigem.getSqlBuf(), true);
                campoOrigem = "VLRUNITLIQ";
            } else if (vp.getTipoVariacao() == VariacaoPrecoUtil.TipoVariacaoPreco.ORIGEM_DESTINO) {
                StringUtils.replaceString("/*CAMPO_VALIDACAOEVT68*/", buildExpressaoOrigem(dwfEntityFacade, jdbc, vp.getCampoOrigem()), queNotaOrigem.getSqlBuf(), true);
                campoOrigem = "VLRUNITLIQ";
                campoDestino = vp.getCampoDestino();
            }
            rsNotaOrigem = queNotaOrigem.executeQuery();
            // An item with no origin order returns before any open request is cleared.
            if (!rsNotaOrigem.next()) {
                return;
            }
            // Open requests for event 68 on this item are cleared before the new check. This runs
            // even when the difference turns out to be zero, so an item back in range keeps no old
            // request.
            LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(itemVO.asBigDecimal("NUNOTA"), "TGFITE", itemVO.asBigDecimal("SEQUENCIA"), 68);
            BigDecimal valorUnitOrigem = rsNotaOrigem.getBigDecimal(campoOrigem);
            // Rounding to 2 places makes a variation below half a cent count as zero.
            BigDecimal diferencaVlrUnit = BigDecimalUtil.getRounded(itemVO.asBigDecimal(campoDestino).subtract(valorUnitOrigem), 2);
            if (diferencaVlrUnit.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            BigDecimal percVarVlrUnit = BigDecimal.ZERO;
            MathContext math = BigDecimalUtil.MATH_CTX;
            if (topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT").compareTo(BigDecimal.ZERO) > 0) {
                if (BigDecimal.ZERO.compareTo(valorUnitOrigem) != 0) {
                    // This is the signed percent relative to the origin price: origin 20.00 and a
                    // difference of -1.00 give -5. A zero origin price counts as 100 because the
                    // division cannot be made.
                    percVarVlrUnit = diferencaVlrUnit.divide(valorUnitOrigem, math).multiply(BigDecimalUtil.CEM_VALUE, math);
                } else {
                    percVarVlrUnit = BigDecimalUtil.CEM_VALUE;
                }
                // A variation within tolerance needs no release. Here "< 1" means at most the TOP
                // tolerance, and both sides are rounded to 9 places. For example, origin 10.00,
                // item 10.50 and tolerance 5 return here.
                if (BigDecimalUtil.getRounded(percVarVlrUnit, 9).abs().compareTo(BigDecimalUtil.getRounded(topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT"), 9)) < 1) {
                    return;
                }
                Integer validaDiferencaPara = topVO.asInt("CONFVALEVENT68");
                int validaMaior = 1, validaMenor = 2;
                // CONFVALEVENT68 of 1 checks only increases and 2 checks only decreases. A
                // variation the other way returns with no request. Any other value checks both
                // directions.
                if ((percVarVlrUnit.signum() == -1 && validaDiferencaPara == validaMaior) ||
                        (percVarVlrUnit.signum() == 1 && validaDiferencaPara == validaMenor)) {
                    return;
                }
            }

            // Only the size matters from here on; the sign was already used for the direction
            // check.
            diferencaVlrUnit = diferencaVlrUnit.abs();

            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

            String tipoEvento = "V";
            BigDecimal valorLimite = BigDecimal.ZERO;
            try {
                // The limit is read per user for event 68, with the middle key fixed at zero. If
                // there is no record, type V with limit zero stays in force, and that always asks
                // for release.
                DynamicVO limiteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LimiteLiberacao", new Object[]{codUsu, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(68)});
                tipoEvento = limiteVO.asString("TIPOEVENTO");
                valorLimite = limiteVO.asBigDecimalOrZero("LIMITE");
            } catch (FinderException fe) {
            }
            if ("P".equals(tipoEvento)) {
                // For type P the limit is a percent of the origin unit price: 5 on an origin of
                // 40.00 gives 2.00.
                valorLimite = BigDecimalUtil.getRounded(valorLimite.multiply(valorUnitOrigem, BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);
            }

            // Release is asked when there is no limit (zero) or when the absolute difference
            // exceeds it. A difference equal to the limit passes.
            if (valorLimite.compareTo(BigDecimal.ZERO) == 0 || valorLimite.compareTo(diferencaVlrUnit) <= -1) {
                StringBuffer mensagemObs = new StringBuffer();
                mensagemObs.append("Nro Único do Pedido de Origem: " + rsNotaOrigem.getBigDecimal("NUNOTAORIG"));
                mensagemObs.append(" Produto: " + itemVO.asBigDecimalOrZero("CODPROD"));
                mensagemObs.append(" - " + itemVO.asString("Produto.DESCRPROD"));
                if (!StringUtils.isEmpty(itemVO.asString("Produto.COMPLDESC"))) {
                    mensagemObs.append(" - " + itemVO.asString("Produto.COMPLDESC"));
                }
                mensagemObs.append(" Houve uma variação de ");

                if ("P".equals(tipoEvento)) {
                    mensagemObs.append(percVarVlrUnit + "%");
                } else {
                    mensagemObs.append("R$ " + BigDecimalUtil.formatCurrency(diferencaVlrUnit, 2));
                }

                // The limit sent with the request is the TOP tolerance in money, not the user
                // limit: origin 40.00 with tolerance 5 gives 2.00.
                BigDecimal vlrLimiteLiberacao = valorUnitOrigem.multiply(topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT")).divide(BigDecimalUtil.CEM_VALUE, math);
                LiberacaoSolicitada ls = new LiberacaoSolicitada(itemVO.asBigDecimal("NUNOTA"), "TGFITE", 68, itemVO.asBigDecimal("SEQUENCIA"));
                ls.setVlrLimite(vlrLimiteLiberacao);
                ls.setVlrAtual(diferencaVlrUnit);
                ls.setVlrTotal(valorUnitOrigem);
                ls.setDescricao(mensagemObs.toString());
                ls.setLiberador(BigDecimal.ZERO);
                ls.setCodTipOper(topVO.asBigDecimal("CODTIPOPER"));
                ls.setSolicitante(codUsu);
                ls.setCodCenCus(BigDecimalUtil.getValueOrZero(rsNotaOrigem.getBigDecimal("CODCENCUS")));
                LiberacaoAlcadaHelper.processarLiberacao(ls);
                // Only a request still pending after processing is added to the rule bus with its
                // message.
                if (ls.isPendente()) {
                    ctx.getBarramentoRegra().addLiberacaoSolicitada(ls);
                    ctx.getBarramentoRegra().addMensagem("Aguardando liberação para variação do vlr. unitário acima do permitido.");
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsNotaOrigem);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private class InfoAlteracaoVar {
        private BigDecimal nuNota = BigDecimal.ZERO;
        private BigDecimal sequenciaOrig = BigDecimal.ZERO;
        private BigDecimal nuNotaOrig = BigDecimal.ZERO;
        private double qtdAlt = 0;

        public BigDecimal getNuNota() {
            return nuNota;
        }

        public BigDecimal getSequenciaOrig() {
            return sequenciaOrig;
        }

        public BigDecimal getNuNotaOrig() {
            return nuNotaOrig;
        }

        public double getQtdAlt() {
            return qtdAlt;
        }

        public void setNuNota(BigDecimal nuNota) {
            this.nuNota = nuNota;
        }

        public void setSequenciaOrig(BigDecimal sequenciaOrig) {
            this.sequenciaOrig = sequenciaOrig;
        }

        public void setNuNotaOrig(BigDecimal nuNotaOrig) {
            this.nuNotaOrig = nuNotaOrig;
        }

        public void setQtdAlt(double qtdAlt) {
            this.qtdAlt = qtdAlt;
        }
    }

    /**
     * No header entity is given, so taxes reload the note.
     */
    public void calcularDescQtdeGrupoProd(DynamicVO cabVO) throws Exception {
        calcularDescQtdeGrupoProd(cabVO, null);
    }

    /**
     * Applies quantity discounts by product discount group. It sums quantities per group and
     * active promotion, picks the tier, and rewrites VLRUNIT, PRECOBASE and VLRTOT on each
     * matching item. ICMS is then recalculated for the whole note.
     */
    public void calcularDescQtdeGrupoProd(DynamicVO cabVO, PersistentLocalEntity cabEntity) throws Exception {
        JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);

        JdbcWrapper jdbcWrapper = null;
        NativeSql sql = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql("SELECT ITE.SEQUENCIA, DPQ.PERCDESC, DPQ.TIPDESC, GDP.NUPROMOCAO, GDP.QTDITE ");
            sql.appendSql("		FROM TGFDPQ DPQ ");
            sql.appendSql("					   , TGFITE ITE ");
            sql.appendSql("					   , TGFPRO PRO ");
            sql.appendSql("		   , (SELECT PRO.GRUPODESCPROD, DES.NUPROMOCAO, SUM(ITE.QTDNEG) AS QTDITE ");
            sql.appendSql("		      FROM TGFPRO PRO ");
            sql.appendSql("					         , TGFITE ITE ");
            sql.appendSql(", TGFDES DES ");
            sql.appendSql(", TGFCAB CAB ");
            sql.appendSql(" LEFT JOIN TGFCPL CPL ON CPL.CODPARC = CAB.CODPARC ");
            sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
            sql.appendSql("AND PRO.CODPROD = ITE.CODPROD ");
            sql.appendSql("AND PRO.GRUPODESCPROD IS NOT NULL ");
            sql.appendSql("AND DES.GRUPODESCPROD = PRO.GRUPODESCPROD ");
            sql.appendSql("AND DES.USADESCQTD = 'G' ");
            sql.appendSql("AND DES.DTINICIAL <= ONLYDATE(DBDATE()) ");
            sql.appendSql("AND DES.DTFINAL >= ONLYDATE(DBDATE()) ");
            // A zero company, location or partner on the promotion matches any value.
            sql.appendSql("AND (DES.CODEMP = 0 OR DES.CODEMP = ITE.CODEMP) ");
            sql.appendSql("AND (DES.CODLOCAL = 0 OR DES.CODLOCAL = ITE.CODLOCALORIG) ");
            sql.appendSql("AND CAB.NUNOTA = ITE.NUNOTA ");
            sql.appendSql("AND (DES.CODPARC = 0 OR DES.CODPARC = CAB.CODPARC) ");
            sql.appendSql("AND (DES.GRUPODESCPARC = '***************' OR DES.GRUPODESCPARC = CPL.GRUPODESCPARC) ");
            sql.appendSql("GROUP BY PRO.GRUPODESCPROD, DES.NUPROMOCAO) GDP ");
            sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
            sql.appendSql("AND PRO.CODPROD = ITE.CODPROD ");
            sql.appendSql("AND PRO.GRUPODESCPROD = GDP.GRUPODESCPROD ");
            sql.appendSql("AND DPQ.NUPROMOCAO = GDP.NUPROMOCAO ");
            // The tier comes from the group total. It is the smallest tier quantity at or above
            // that total, or the largest tier when no tier lies above it. For example, tiers 10,
            // 20 and 50 give 20 for a total of 15 and 50 for a total of 60. nullValue turns a
            // missing tier into 0, so that branch matches no row.
            sql.appendSql("AND (DPQ.QTDE = nullValue((SELECT MIN(M.QTDE) ");
            sql.appendSql("FROM TGFDPQ M ");
            sql.appendSql("WHERE M.NUPROMOCAO = GDP.NUPROMOCAO ");
            sql.appendSql("AND M.QTDE >= GDP.QTDITE), 0) OR ");
            sql.appendSql("DPQ.QTDE = nullValue((SELECT MAX(M.QTDE) AS QTDE ");
            sql.appendSql("FROM TGFDPQ M ");
            sql.appendSql("WHERE M.NUPROMOCAO = GDP.NUPROMOCAO ");
            sql.appendSql("AND NOT EXISTS(SELECT 1 FROM TGFDPQ P WHERE P.NUPROMOCAO = GDP.NUPROMOCAO AND P.QTDE > GDP.QTDITE)), 0) ");
            sql.appendSql(")");
            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            ResultSet rset = sql.executeQuery();
            BigDecimal precoBase = BigDecimalUtil.ZERO_VALUE, vlrunit = BigDecimalUtil.ZERO_VALUE;
            boolean temDescontoQtde = false;
            while (rset.next()) {
                temDescontoQtde = true;
                PersistentLocalEntity itemNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{cabVO.asBigDecimal("NUNOTA"), rset.getBigDecimal("SEQUENCIA")});
                DynamicVO itemVO = (DynamicVO) itemNotaEntity.getValueObject();
                // Open requests for event 25 are cleared for each item that gets a tier.
                LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemVO.asBigDecimal("SEQUENCIA"), 25);
                posicionaProduto(itemVO.asBigDecimal("CODPROD"));
                // TIPDESC P means PERCDESC is a percent off VLRCUS, so cost 50.00 and 10 give
                // 45.00 at DECVLR places. Otherwise PERCDESC holds the price itself.
                if ("P".equals(rset.getString("TIPDESC"))) {

                    precoBase = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(BigDecimal.ONE.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCDESC")).divide(BIGD_100, mathCtx))), prodVO.asInt("DECVLR"));
                } else {
                    precoBase = rset.getBigDecimal("PERCDESC");
                }

                // The comparison uses double values, so a change of scale alone (45.0 against
                // 45.00) is not treated as a new base. When the base does change, VLRUNIT is first
                // scaled by VLRCUS/PRECOBASE and the tier percent is then applied. For example,
                // VLRUNIT 90, PRECOBASE 90, VLRCUS 100 and 10 percent give 100 and then 90.
                if (precoBase.doubleValue() != itemVO.asBigDecimal("PRECOBASE").doubleValue()) {
                    vlrunit =
                            BigDecimalUtil.safetyDivision(
                                    itemVO.asBigDecimal("VLRUNIT"),
                                    BigDecimalUtil.safetyDivision(itemVO.asBigDecimal("PRECOBASE"), itemVO.asBigDecimal("VLRCUS"), mathCtx), mathCtx);
                    if ("P".equals(rset.getString("TIPDESC"))) {
                        itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrunit.multiply(BigDecimal.ONE.subtract(rset.getBigDecimal("PERCDESC").divide(BIGD_100, mathCtx))), prodVO.asInt("DECVLR")));
                    } else {
                        itemVO.setProperty("VLRUNIT", precoBase);
                    }
                } else {
                    itemVO.setProperty("VLRUNIT", precoBase);
                }
                itemVO.setProperty("PRECOBASE", precoBase);
                itemVO.setProperty("VLRTOT", getVlrTotal(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), prodVO.asInt("DECVLR"))));
                itemNotaEntity.setValueObject((EntityVO) itemVO);
                // While confirming, discount checks are skipped, and so is the error below for a
                // note with no promotion.
                if (!confirmando) {
                    CalculoDescontoInfo descItem = calculaDesconto(itemVO, false);
                    validaDescontoMensagens(descItem, itemVO);
                }
            }

            if (rset != null) {
                rset.close();
            }

            if (!temDescontoQtde && !confirmando) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02015", new Exception("Não existe desconto promocional de Grupo de Desconto do Produto definido para os produtos da nota."));
            }

            if (temDescontoQtde) {
                ImpostosHelpper helper = new ImpostosHelpper();
                // During confirmation a given header entity is reused instead of loading the note
                // again.
                if (confirmando && cabEntity != null) {
                    helper.referenciarNota(cabVO, cabEntity);
                } else {
                    helper.carregarNota(cabVO);
                }

                helper.setForcarRecalculo(true);
                helper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));
            }
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * VLRDESC is rounded to the global price decimals for purchases. Otherwise it uses 2 places
     * when that parameter is on, or the product decimals for the volume. PERCDESC is recomputed
     * from the rounded value, so 1.234 off 12.00 at 2 places gives 1.23 and 10.25. A zero base
     * leaves PERCDESC as it was.
     */
    private void ajustarCasasDecimaisDesconto(DynamicVO itemVO, boolean volumeAlternativo) throws Exception {
        if (ehCompra) {
            itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), ComercialUtils.getDecimaisPrecoGlobal()));
        } else if (paramArredondaDesconto2CasasDecimais) {
            itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), 2));
        } else {
            itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), getCasasDecimais(volumeAlternativo)));
        }
        BigDecimal totalParaDesc = getValorTotalParaDesconto(itemVO);
        if (totalParaDesc.doubleValue() != 0) {
            itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(totalParaDesc, mathCtx).multiply(BIGD_100), 2));
        }
    }

    /**
     * Builds the VLRUNITLIQ column for the origin query. A plain field goes by name. A calculated
     * field uses its expression, with the type marker removed and TGFITE replaced by the ITE
     * alias. Macros are then translated for the database dialect.
     */
    private static String buildExpressaoOrigem(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, String nomeCampoOrigem) throws Exception {
        EntityDAO dao = DataDictionaryUtils.getDao("ItemNota", dwfEntityFacade);
        EntityPropertyDescriptor epd = (EntityPropertyDescriptor) dao.getSQLProvider().getAllFieldsByName().get(nomeCampoOrigem);
        if (epd == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02016", new Exception("Campo " + nomeCampoOrigem + " definido no parâmetro CAMPRECLIQEVT68 não existe."));
        }
        String expressaoVlrUnitLiq = null;
        if (StringUtils.getEmptyAsNull(epd.getField().getExpression()) == null) {
            expressaoVlrUnitLiq = " , ( " + nomeCampoOrigem + " ) VLRUNITLIQ ";
        } else {
            expressaoVlrUnitLiq = " , ( " + epd.getField().getExpression() + " ) VLRUNITLIQ ";
            expressaoVlrUnitLiq = expressaoVlrUnitLiq.replaceAll("#type.sql#", "");
            expressaoVlrUnitLiq = expressaoVlrUnitLiq.replaceAll("TGFITE", "ITE");
        }
        StringBuffer expressaoVlrUnitLiqBuff = new StringBuffer(expressaoVlrUnitLiq);
        MacroTranslator.translate(jdbc.getDialect(), expressaoVlrUnitLiqBuff);
        return expressaoVlrUnitLiqBuff.toString();
    }
}
