/*
 * Re-prices sales order items from a header-level "Notex" discount and validates that discount,
 * using custom AD_ fields on the header, item, product, seller and negotiation type. Header fields
 * choose the discount kind (by the prefix "1-" or "2-" of AD_TIPONOTEX) and its percentage. Item
 * prices are always re-derived from a saved snapshot of the original prices. Separate methods run
 * native SQL over every TGFITE row of one NUNOTA to fill AD_QTDNEGNOTEX and then move it into or
 * out of QTDCONFERIDA. The header path aplicaDescNotexPrecoBase sets the JapeSession property
 * "houve.alteracao.cabecalho.nota", and validarAplicaDescPrecoBaseNotex reads it to skip
 * re-pricing an item a second time.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;

public class NotexUtils {
    /**
     * Kind of discount, chosen only by getTipoNotex from the text prefix; valor holds the matching
     * numeric code 0, 1 or 2.
     */
    public enum TipoNotex {
        NOTEX_NORMAL(0),
        NOTEX_INTEIRO(1),
        NOTEX_ESPECIAL(2);

        private final int valor;

        TipoNotex(int valorOpcao) {
            this.valor = valorOpcao;
        }

        public int getValor() {
            return this.valor;
        }
    }

    private static final BigDecimal SEPARACAO_VALIDADA = new BigDecimal(5);
    private static final BigDecimal CONCLUIDA = new BigDecimal(6);

    public static BigDecimal oldTipNeg = BigDecimal.ZERO;

    /**
     * Checks only that the VO carries all three custom header fields, not their values, so header
     * metadata missing any one of them turns the feature off.
     */
    public static boolean podeCriarNotex(DynamicVO cabVO) {
        if (cabVO.containsProperty("AD_TIPONOTEX") && cabVO.containsProperty("AD_DESCNOTEX")
                && cabVO.containsProperty("AD_TIPNEGNOTEX")) {
            return true;
        }

        return false;
    }

    /**
     * Needs the boolean parameter on, TIPMOV found as a substring of "P-V" (so "P" and "V" match),
     * and the custom fields present; a null TIPMOV makes String.indexOf throw a
     * NullPointerException.
     */
    public static boolean temNotex(DynamicVO cabVO) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("mge.empresa.junco") && "P-V".indexOf(cabVO.asString("TIPMOV")) != -1
                && podeCriarNotex(cabVO)) {
            return true;
        }

        return false;
    }

    /**
     * Null or empty text gives NOTEX_NORMAL, as does any other prefix, e.g. "2-ABC" gives
     * NOTEX_ESPECIAL, "1-X" gives NOTEX_INTEIRO and "3-X" gives NOTEX_NORMAL.
     */
    public static TipoNotex getTipoNotex(String notex) throws Exception {
        TipoNotex tipNotex = TipoNotex.NOTEX_NORMAL;
        if (StringUtils.getEmptyAsNull(notex) != null) {
            if (notex.startsWith("1-")) {
                tipNotex = TipoNotex.NOTEX_INTEIRO;
            } else if (notex.startsWith("2-")) {
                tipNotex = TipoNotex.NOTEX_ESPECIAL;
            }
        }

        return tipNotex;
    }

    /**
     * Loads the Produto by the item's CODPROD; the flag is compared case-insensitively, so "s"
     * also counts.
     */
    public static boolean prodUsaNotex(DynamicVO itemVO) throws Exception {
        boolean usaNotex = false;
        DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto",
                new Object[] { itemVO.asBigDecimal("CODPROD") });
        if ("S".equalsIgnoreCase(prodVO.asString("AD_USANOTEX"))) {
            usaNotex = true;
        }

        return usaNotex;
    }

    /**
     * Item prices are always rebuilt from AD_PRECOBASORIG and AD_VLRUNITORIG, so applying the
     * discount again does not compound it on already discounted prices.
     */
    public static void aplicarDescNotexPrecoBase(DynamicVO cabVO, DynamicVO itemVO, Boolean forcaRecalculo,
            boolean isInsertion) throws Exception {
        if (!temNotex(cabVO) || (itemVO == null)) {
            return;
        }

        // Items with zero QTDNEG are left completely untouched.
        if (BigDecimal.ZERO.compareTo(itemVO.asBigDecimal("QTDNEG")) != 0) {
            // By operator precedence this reads (isInsertion or forcaRecalculo) and (both
            // originals empty or forcaRecalculo): an insertion snapshots current prices only once,
            // while a forced recalculation always re-snapshots them.
            if ((isInsertion || forcaRecalculo)
                    && (BigDecimalUtil.isEmpty(itemVO.asBigDecimal("AD_PRECOBASORIG"))
                            && BigDecimalUtil.isEmpty(itemVO.asBigDecimal("AD_VLRUNITORIG")) || forcaRecalculo)) {
                itemVO.setProperty("AD_PRECOBASORIG", itemVO.asBigDecimal("PRECOBASE"));
                itemVO.setProperty("AD_VLRUNITORIG", itemVO.asBigDecimal("VLRUNIT"));
            }

            // Without both originals there is no base to discount from, so the current prices are
            // kept as they are.
            if (BigDecimalUtil.isEmpty(itemVO.asBigDecimal("AD_PRECOBASORIG"))
                    || BigDecimalUtil.isEmpty(itemVO.asBigDecimal("AD_VLRUNITORIG"))) {
                return;
            }

            TipoNotex tipNotex = getTipoNotex(cabVO.asString("AD_TIPONOTEX"));
            boolean prodUsaNotex = prodUsaNotex(itemVO);
            // A product DECVLR of 0 is treated as 2 decimal places for rounding the discount
            // amounts.
            int decimaisVlrProduto = itemVO.asInt("Produto.DECVLR");
            if (decimaisVlrProduto == 0) {
                decimaisVlrProduto = 2;
            }

            BigDecimal descNotex = BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_DESCNOTEX")) ? BigDecimal.ZERO
                    : cabVO.asBigDecimal("AD_DESCNOTEX");
            // The discount amount is the header percentage scaled by BigDecimalUtil.CEM_VALUE
            // times the original price, rounded to the product's decimals; if CEM_VALUE is 100, 10
            // on 25.00 gives 2.50 and PRECOBASE becomes 22.50.
            BigDecimal descPrecoBase = BigDecimalUtil.getRounded(
                    descNotex.divide(BigDecimalUtil.CEM_VALUE).multiply(itemVO.asBigDecimal("AD_PRECOBASORIG")),
                    decimaisVlrProduto);
            BigDecimal descVlrUnit = BigDecimalUtil.getRounded(
                    descNotex.divide(BigDecimalUtil.CEM_VALUE).multiply(itemVO.asBigDecimal("AD_VLRUNITORIG")),
                    decimaisVlrProduto);

            // Outcome table: NORMAL restores originals; ESPECIAL without product flag restores
            // originals; ESPECIAL or INTEIRO with product flag subtract the discount; INTEIRO
            // without product flag reaches the else branch and leaves current prices unchanged.
            if ((tipNotex == TipoNotex.NOTEX_NORMAL) || (!prodUsaNotex && tipNotex != TipoNotex.NOTEX_INTEIRO)) {
                itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal("AD_PRECOBASORIG"));
                itemVO.setProperty("VLRUNIT", itemVO.asBigDecimal("AD_VLRUNITORIG"));
            } else {
                if (tipNotex == TipoNotex.NOTEX_INTEIRO) {
                    if (prodUsaNotex) {
                        itemVO.setProperty("PRECOBASE",
                                itemVO.asBigDecimal("AD_PRECOBASORIG").subtract(descPrecoBase));
                        itemVO.setProperty("VLRUNIT", itemVO.asBigDecimal("AD_VLRUNITORIG").subtract(descVlrUnit));
                    }
                } else if (tipNotex == TipoNotex.NOTEX_ESPECIAL) {
                    itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal("AD_PRECOBASORIG").subtract(descPrecoBase));
                    itemVO.setProperty("VLRUNIT", itemVO.asBigDecimal("AD_VLRUNITORIG").subtract(descVlrUnit));
                }
            }
        }
    }

    /**
     * Marks every item of the note pending and sets QTDCONFERIDA to the open quantity minus
     * AD_QTDNEGNOTEX; e.g. QTDNEG 10, QTDENTREGUE 2, AD_QTDNEGNOTEX 3 gives 5, while a null or
     * zero AD_QTDNEGNOTEX falls to ELSE and gives 8.
     */
    public static void cortaDeixandoSoNotex(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            sql = new NativeSql(jdbc);
            sql.appendSql(" UPDATE TGFITE ");
            sql.appendSql("    SET PENDENTE = 'S', ");
            sql.appendSql(
                    "        QTDCONFERIDA = CASE WHEN AD_QTDNEGNOTEX > 0 THEN QTDNEG-QTDENTREGUE-nullValue(AD_QTDNEGNOTEX,0) ELSE QTDNEG-QTDENTREGUE END ");
            sql.appendSql("  WHERE NUNOTA =:NUNOTA");
            sql.setNamedParameter("NUNOTA", nuNota);
            sql.executeUpdate();

        } catch (Exception e) {
            throw new Exception(e.getMessage());
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * Adds AD_QTDNEGNOTEX back onto QTDCONFERIDA, so after cortaDeixandoSoNotex the example 5
     * becomes 8; PENDENTE is not touched, and each further call adds the quantity again.
     */
    public static void cortaTirandoNotex(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            sql = new NativeSql(jdbc);
            sql.appendSql(" UPDATE TGFITE SET QTDCONFERIDA = QTDCONFERIDA + nullValue(AD_QTDNEGNOTEX,0)");
            sql.appendSql("  WHERE NUNOTA =:NUNOTA");
            sql.setNamedParameter("NUNOTA", nuNota);
            sql.executeUpdate();

        } catch (Exception e) {
            throw new Exception(e.getMessage());
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * Writes the per-item value of the database function GET_QTDNOTEX for the note and sequence;
     * both cut methods read AD_QTDNEGNOTEX, so it must be current before they run.
     */
    public static void atualizaQtdNegNotex(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            sql = new NativeSql(jdbc);
            sql.appendSql(" UPDATE TGFITE SET AD_QTDNEGNOTEX = GET_QTDNOTEX(TGFITE.NUNOTA, TGFITE.SEQUENCIA)");
            sql.appendSql("  WHERE NUNOTA =:NUNOTA");
            sql.setNamedParameter("NUNOTA", nuNota);
            sql.executeUpdate();

        } catch (Exception e) {
            throw new Exception(e.getMessage());
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * True when a TGFVEN row for the header's CODVEND has AD_USANOTEX 'S'; returning true skips
     * rs.close(), leaving cleanup to releaseResources in finally.
     */
    public static boolean vendedorUsaNotex(DynamicVO cabVO) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql queryVendedor = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            queryVendedor = new NativeSql(jdbc);
            queryVendedor.appendSql("SELECT 1 FROM TGFVEN WHERE CODVEND = :CODVEND AND AD_USANOTEX = 'S'");
            queryVendedor.setNamedParameter("CODVEND", cabVO.asBigDecimal("CODVEND"));
            ResultSet rs = queryVendedor.executeQuery();
            if (rs.next()) {
                return true;
            }
            rs.close();
        } catch (Exception e) {
            // Errors whose message mentions NOTEX, such as a missing custom column, are rethrown
            // with a configuration hint in front of the original message.
            if (e.getMessage().toUpperCase().contains("NOTEX")) {
                throw new Exception(
                        "Implementação Notex não foi Configurada corretamente.\nErro ao buscar valor do campo 'AD_USANOTEX' na 'TGFVEN'\n"
                                + e.getMessage());
            } else {
                throw new Exception(e.getMessage());
            }
        } finally {
            NativeSql.releaseResources(queryVendedor);
        }

        return false;
    }

    /**
     * Loads TipoNegociacao by its composite key CODTIPVENDA plus DHTIPVENDA and returns
     * AD_TIPVENNOTEX only when AD_USANOTEX is exactly "S" (case-sensitive), otherwise zero, which
     * makes validarNotex reject any non-normal kind.
     */
    public static BigDecimal getTipNegDefaultNotex(DynamicVO cabVO) throws Exception {
        try {
            DynamicVO tpvVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                    "TipoNegociacao",
                    new Object[] { cabVO.asBigDecimal("CODTIPVENDA"), cabVO.asTimestamp("DHTIPVENDA") });
            return "S".equals(tpvVO.asString("AD_USANOTEX")) ? tpvVO.asBigDecimalOrZero("AD_TIPVENNOTEX")
                    : BigDecimal.ZERO;
        } catch (Exception e) {
            if (e.getMessage().toUpperCase().contains("NOTEX")) {
                throw new Exception(
                        "Implementação Notex não foi Configurada corretamente.\nErro ao buscar valor do campo 'AD_TIPVENNOTEX' na 'TGFTPV'\n"
                                + e.getMessage());
            } else {
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Runs queDescMaxNotex.sql for the item's NUTAB. If the row's CODTABFLEX is empty or equals
     * CODTAB, its AD_DESCMAXNOTEX is used. Otherwise CODTABFLEX is resolved to the table number
     * valid at DTNEG and queried once more. A chain deeper than one level is rejected. No row at
     * all yields zero.
     */
    public static BigDecimal getPercDescMaxNotex(DynamicVO cabVO, DynamicVO itemVO) throws Exception {
        JdbcWrapper jdbc = null;
        BigDecimal nuTabPrecoBase = null;
        BigDecimal descMaxNotex = BigDecimal.ZERO;
        NativeSql sqlMaxPercDesc = null;
        NativeSql sqlNuTabPrecoBase = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            sqlMaxPercDesc = new NativeSql(jdbc);
            sqlMaxPercDesc.loadSql(NotexUtils.class, "queDescMaxNotex.sql");

            sqlMaxPercDesc.setNamedParameter("NUTAB", itemVO.asBigDecimal("NUTAB"));
            ResultSet rs = sqlMaxPercDesc.executeQuery();

            if (rs.next()) {
                if (!BigDecimalUtil.isEmpty(rs.getBigDecimal("CODTABFLEX"))) {
                    if (rs.getBigDecimal("CODTABFLEX").compareTo(rs.getBigDecimal("CODTAB")) == 0) {
                        descMaxNotex = rs.getBigDecimal("AD_DESCMAXNOTEX");
                    } else {
                        nuTabPrecoBase = ComercialUtils.getNumeroUnicoTabela(cabVO.asTimestamp("DTNEG"),
                                rs.getBigDecimal("CODTABFLEX"));
                        // When the base table cannot be resolved for DTNEG, the first table's own
                        // limit is used instead.
                        if (BigDecimalUtil.isEmpty(nuTabPrecoBase)) {
                            descMaxNotex = rs.getBigDecimal("AD_DESCMAXNOTEX");
                        } else {
                            sqlNuTabPrecoBase = new NativeSql(jdbc);
                            sqlNuTabPrecoBase.loadSql(NotexUtils.class, "queDescMaxNotex.sql");

                            sqlNuTabPrecoBase.setNamedParameter("NUTAB", nuTabPrecoBase);
                            ResultSet rsNuTabPrecoBase = sqlNuTabPrecoBase.executeQuery();

                            // If the base table query finds no row, descMaxNotex stays zero, so
                            // any positive discount will later fail validation.
                            if (rsNuTabPrecoBase.next()) {
                                if (!BigDecimalUtil.isEmpty(rsNuTabPrecoBase.getBigDecimal("CODTABFLEX"))
                                        && rsNuTabPrecoBase.getBigDecimal("CODTABFLEX")
                                                .compareTo(rsNuTabPrecoBase.getBigDecimal("CODTAB")) != 0) {
                                    throw new Exception(
                                            "Implementação Notex não foi preparada para CODTABFLEX ser recursivo.");
                                }

                                descMaxNotex = rsNuTabPrecoBase.getBigDecimal("AD_DESCMAXNOTEX");
                            }
                        }
                    }
                } else {
                    descMaxNotex = rs.getBigDecimal("AD_DESCMAXNOTEX");
                }
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        } finally {
            NativeSql.releaseResources(sqlMaxPercDesc);
            NativeSql.releaseResources(sqlNuTabPrecoBase);
        }

        return descMaxNotex;
    }

    /**
     * Compares only the kind derived from the prefix plus the percentage, so "1-A" to "1-B" with
     * the same discount is no change; a null AD_TIPONOTEX on either side also reports no change.
     */
    public static boolean changeNotex(DynamicVO cabVO, DynamicVO cabOldVO) throws Exception {
        if (cabOldVO == null || cabVO == null || cabOldVO.asString("AD_TIPONOTEX") == null
                || cabVO.asString("AD_TIPONOTEX") == null) {
            return false;
        }

        if ((getTipoNotex(cabOldVO.asString("AD_TIPONOTEX")) == getTipoNotex(cabVO.asString("AD_TIPONOTEX")))
                && (cabOldVO.asBigDecimalOrZero("AD_DESCNOTEX")
                        .compareTo(cabVO.asBigDecimalOrZero("AD_DESCNOTEX")) == 0)) {
            return false;
        }

        return true;
    }

    /**
     * Checks run in this order: seller permission, FOB freight, discount needing a kind, table
     * maximum, default negotiation type, and required negotiation type; the first failure throws
     * with a user-facing message.
     */
    public static void validarNotex(DynamicVO cabVO, DynamicVO oldCabVO, DynamicVO itemVO, boolean isInsertion)
            throws Exception {
        // A seller without the flag may leave the kind empty but not fill it.
        if (!vendedorUsaNotex(cabVO) && StringUtils.getEmptyAsNull(cabVO.asString("AD_TIPONOTEX")) != null) {
            throw new Exception("Vendedor não pode Informar o "
                    + DataDictionaryUtils.getFieldMetadata("CabecalhoNota", "AD_TIPONOTEX").getDescription());
        }

        // Notex inteiro exige frete FOB
        if (!ComercialUtils.isFreteFOB(cabVO.asString("CIF_FOB"))
                && getTipoNotex(cabVO.asString("AD_TIPONOTEX")) == TipoNotex.NOTEX_INTEIRO) {
            throw new Exception(
                    DataDictionaryUtils.getFieldMetadata("CabecalhoNota", "AD_TIPONOTEX").getDescription() + " = "
                            + cabVO.asString("AD_TIPONOTEX") + ". \nSó pode ser usado quando frete for FOB.");
        }

        // A nonzero percentage with an empty or unprefixed kind is rejected; zero or empty
        // percentage passes.
        if (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_DESCNOTEX"))
                && BigDecimal.ZERO.compareTo(cabVO.asBigDecimal("AD_DESCNOTEX")) != 0
                && getTipoNotex(cabVO.asString("AD_TIPONOTEX")) == TipoNotex.NOTEX_NORMAL) {
            throw new Exception(DataDictionaryUtils.getFieldMetadata("CabecalhoNota", "AD_DESCNOTEX").getDescription()
                    + ". Só pode ser informado quando campo "
                    + DataDictionaryUtils.getFieldMetadata("CabecalhoNota", "AD_TIPONOTEX").getDescription()
                    + ". Iniciar com '1-' ou '2-'.");
        }

        BigDecimal percDescTab = BigDecimal.ZERO;

        // The table maximum is looked up only with a nonzero CODPARC and an item; with an item but
        // CODPARC zero the limit stays 0, so any positive discount then fails below.
        if (BigDecimal.ZERO.compareTo(cabVO.asBigDecimal("CODPARC")) != 0 && itemVO != null) {
            percDescTab = getPercDescMaxNotex(cabVO, itemVO);
            if (BigDecimalUtil.isEmpty(percDescTab)) {
                percDescTab = BigDecimal.ZERO;
            }
        }

        // Example: discount 12 against a table maximum of 10 throws; with no item this check is
        // skipped entirely.
        if ((itemVO != null && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_DESCNOTEX")))
                && (cabVO.asBigDecimal("AD_DESCNOTEX").compareTo(percDescTab) > 0)) {
            throw new Exception("Desconto Notex maior que o definido na tabela de preço ( " + percDescTab + "% ).");
        }

        // On insertion, or when CODTIPVENDA differs from the old header, AD_TIPNEGNOTEX is
        // overwritten with the negotiation type's default, replacing any value already set.
        if ((isInsertion) || (oldCabVO != null
                && oldCabVO.asBigDecimal("CODTIPVENDA").compareTo(cabVO.asBigDecimal("CODTIPVENDA")) != 0)) {
            cabVO.setProperty("AD_TIPNEGNOTEX", getTipNegDefaultNotex(cabVO));
        }

        // Any non-normal kind needs a nonzero negotiation type, which getTipNegDefaultNotex yields
        // only for a flagged negotiation type.
        if (getTipoNotex(cabVO.asString("AD_TIPONOTEX")) != TipoNotex.NOTEX_NORMAL
                && (BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_TIPNEGNOTEX"))
                        || BigDecimal.ZERO.compareTo(cabVO.asBigDecimal("AD_TIPNEGNOTEX")) == 0)) {

            throw new Exception("Tipo de negociação Notex é obrigatório.");
        }
    }

    /**
     * Marks all five Notex item fields read-only, but only when the item VO carries every one of
     * them; otherwise pui is left unchanged.
     */
    public static void camposReadOnly(DynamicVO itemVO, ComercialUtils.PrecoUnitarioInfo pui) {
        boolean temCamposNotex = (itemVO.containsProperty("AD_PRECOBASORIG")
                && itemVO.containsProperty("AD_QTDNEGNOTEX") && itemVO.containsProperty("AD_DESCNOTEX")
                && itemVO.containsProperty("AD_DESCBASNOTEX") && itemVO.containsProperty("AD_VLRUNITORIG"));

        if (temCamposNotex) {
            pui.setAd_precoBasOrigReadOnly(true);
            pui.setAd_qtdNegNotexReadOnly(true);
            pui.setAd_descNotexReadOnly(true);
            pui.setAd_descBasNotexReadOnly(true);
            pui.setAd_vlrUnitOrigReadOnly(true);

        }

    }

    /**
     * Header-change path: loads all items of NUNOTA and, if kind or percentage changed, validates
     * and re-prices each item from its snapshot, recomputes VLRTOT and writes the VO back to its
     * entity; otherwise only header rules are checked, without the table maximum.
     */
    public static void aplicaDescNotexPrecoBase(DynamicVO notaVO, DynamicVO notaOldVO)
            throws Exception, PersistenceException {
        final Collection<PersistentLocalEntity> itensNotaEntity = EntityFacadeFactory.getDWFFacade()
                .findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?",
                        new Object[] { notaVO.asBigDecimal("NUNOTA") }));
        if (changeNotex(notaVO, notaOldVO) && !itensNotaEntity.isEmpty()) {
            // Tells validarAplicaDescPrecoBaseNotex that items were already re-priced here; this
            // class never clears the flag.
            JapeSession.putProperty("houve.alteracao.cabecalho.nota", true);
            for (final PersistentLocalEntity itemNotaEntity : itensNotaEntity) {
                DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();

                validarNotex(notaVO, notaOldVO, itemNotaVO, false);
                // forcaRecalculo and isInsertion are false, so the existing snapshot is reused
                // rather than retaken from the current prices.
                aplicarDescNotexPrecoBase(notaVO, itemNotaVO, false, false);
                itemNotaVO.setProperty("VLRTOT", getVlrTotalItem(itemNotaVO.asBigDecimalOrZero("QTDNEG"),
                        itemNotaVO.asBigDecimalOrZero("VLRUNIT"), false /* ehCupomFiscal */, false /* paramTruncaVlrTotal */));
                itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
            }
        } else {
            validarNotex(notaVO, notaOldVO, null, false);
        }
    }

    /**
     * Multiplies with 64 significant digits and HALF_UP, then brings the total to 2 decimals.
     */
    private static BigDecimal getVlrTotalItem(BigDecimal qtd, BigDecimal vlrUnit, boolean ehCupomFiscal,
            boolean paramTruncaVlrTotal) {
        BigDecimal result = qtd.multiply(vlrUnit, new MathContext(64, RoundingMode.HALF_UP));
        return aplicarCasasDecimaisVlrTotal(result, ehCupomFiscal, paramTruncaVlrTotal);
    }

    private static BigDecimal aplicarCasasDecimaisVlrTotal(BigDecimal valor, boolean ehCupomFiscal,
            boolean paramTruncaVlrTotal) {
        // Truncation happens only when both flags are true; the caller in this class passes false
        // for both, so totals are rounded.
        if (ehCupomFiscal && paramTruncaVlrTotal) {
            valor = BigDecimalUtil.truncate(valor, 2);
        } else {
            valor = BigDecimalUtil.getRounded(valor, 2);
        }

        return valor;
    }

    /**
     * Item-level entry: on edition the conferred-quantity rule runs first; validarNotex gets a
     * null old header, so the default negotiation type is not reset; isEdition is passed as the
     * isInsertion argument, so an edited item lacking a snapshot gets one from its current prices.
     */
    public static void validarAplicaDescPrecoBaseNotex(DynamicVO itemVO, DynamicVO oldItemVO, DynamicVO cabVO,
            boolean isEdition) throws Exception {
        if (NotexUtils.temNotex(cabVO)) {
            if (isEdition) {
                NotexUtils.validaQtdConferidaNotex(cabVO, itemVO, oldItemVO);
            }

            NotexUtils.validarNotex(cabVO, null, itemVO, false);
            if (!JapeSession.getPropertyAsBoolean("houve.alteracao.cabecalho.nota", Boolean.FALSE)) {
                NotexUtils.aplicarDescNotexPrecoBase(cabVO, itemVO, false, isEdition);
            }
        }
    }

    /**
     * Blocks a change of QTDCONFERIDA on a pending item of a non-normal note whose AD_QTDNEGNOTEX
     * is positive, e.g. 5 changed to 8 with AD_QTDNEGNOTEX 3 throws; the containsProperty check
     * comes before the value is read.
     */
    public static void validaQtdConferidaNotex(DynamicVO cabVO, DynamicVO itemVO, DynamicVO oldItemVO)
            throws Exception {
        if (getTipoNotex(cabVO.asString("AD_TIPONOTEX")) != TipoNotex.NOTEX_NORMAL
                && itemVO.asBigDecimal("QTDCONFERIDA").compareTo(oldItemVO.asBigDecimal("QTDCONFERIDA")) != 0
                && "S".equals(itemVO.asString("PENDENTE")) && itemVO.containsProperty("AD_QTDNEGNOTEX")
                && BigDecimal.ZERO.compareTo(itemVO.asBigDecimal("AD_QTDNEGNOTEX")) < 0) {
            throw new Exception(
                    "Pedido/Nota já tem desconto \"Notex\" aplicado. Desfaça o \"Notex\" antes de alterar o corte.");
        }

    }

}
