package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class ArmazensGeraisHelper {

    /**
     * These messages are resolved once, when the class is initialized, and reused for every error
     * raised here.
     */
    private static final String DATA_DA_NOTA_SAIDA_DEVE_SER_MAIOR_OU =
            I18nServerSideBundle.getString("msgDtNfSaiMaiorIgual", ArmazensGeraisHelper.class);
    private static final String NAO_E_PERMITIDA_A_PESAGEM_DE_CONTRATOS_COM_A_TABELA =
            I18nServerSideBundle.getString("msgNaoPermitePesaComTabela", ArmazensGeraisHelper.class);
    private static final String QUANTIDADE_SOLICITADA_MAIOR_QUE_O_SALDO =
            I18nServerSideBundle.getString("msgQtdMaiorSaldo", ArmazensGeraisHelper.class);

    // Copia o NUMPESAGEM da pesagem múltipla da nota para os laudos de classificação da mesma nota.
    public static void aplicarPesagem(BigDecimal nuNota) throws Exception {

        JdbcWrapper jdbc = null;

        try {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            // The session is opened before any finder call and closed in the finally block on
            // every exit, including exceptions.
            jdbc.openSession();

            // A null or non-positive nuNota does nothing, but the session is still opened and
            // closed.
            if (nuNota != null && nuNota.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {

                Collection<PersistentLocalEntity> itensAnalisadosLaudoEntity =
                        dwfFacade.findByDynamicFinder(
                                new FinderWrapper("LaudoClassificacao", "this.NUNOTA = ? ", new Object[]{nuNota}));

                if (!itensAnalisadosLaudoEntity.isEmpty()) {

                    for (PersistentLocalEntity itemPesagemEntity : itensAnalisadosLaudoEntity) {

                        DynamicVO laudoEntityVO = (DynamicVO) itemPesagemEntity.getValueObject();

                        // This lookup depends only on nuNota, so every laudo receives the
                        // NUMPESAGEM of the first PesagemMultipla row returned.
                        Collection<DynamicVO> laudoEntity = dwfFacade.findByDynamicFinderAsVO(
                                new FinderWrapper("PesagemMultipla", "this.NUNOTA = ? ", new Object[]{nuNota}));

                        if (!laudoEntity.isEmpty()) {

                            // A null NUMPESAGEM is written as zero.
                            laudoEntityVO.setProperty("NUMPESAGEM",
                                    ((DynamicVO) laudoEntity.iterator().next()).asBigDecimalOrZero("NUMPESAGEM"));
                        }
                    }
                }
            }

        } finally {

            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Método responsável por Atualizar Retenção
     *
     * @param nunLaudo Numero Laudo
     * @param numPesagem Numero Pesagem
     * @param pesLiq Peso Liquido
     * @param desco Desconto
     * @return Valor Retenção
     */
    public static BigDecimal atualizarRetencao(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal nunLaudo,
                                               BigDecimal numPesagem, BigDecimal pesLiq, BigDecimal desco) throws Exception {

        // Stays zero when the weighing has no items or the retention conditions are not met.
        BigDecimal vlrRetencao = BigDecimalUtil.ZERO_VALUE;
        Collection<DynamicVO> pesagemItens = dwfFacade
                .findByDynamicFinderAsVO(new FinderWrapper("ItensPesagem", " this.NUMPESAGEM = ? ", new Object[]{numPesagem}));

        if (pesagemItens != null && !pesagemItens.isEmpty()) {

            String tipCobranca = "";
            String formFat = "";
            DynamicVO contratoVO;
            BigDecimal tipoApor = BigDecimalUtil.ZERO_VALUE;
            BigDecimal codTab = BigDecimalUtil.ZERO_VALUE;
            // Every conflict in type, table or format is reported with this same message under
            // CORE_E07048.
            String erro = NAO_E_PERMITIDA_A_PESAGEM_DE_CONTRATOS_COM_A_TABELA;

            for (DynamicVO pesagemItemVO : pesagemItens) {

                contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral",
                        new Object[]{pesagemItemVO.asBigDecimal("NUMCONTRATO")});

                if (contratoVO != null) {

                    // tipoApor ends with the DIACARENCEX of the last contract found, and the
                    // retention check below depends on that contract alone.
                    tipoApor = contratoVO.asBigDecimalOrZero("DIACARENCEX");

                    // The first contract found fixes tipCobranca, and later contracts must match
                    // it. A mismatch fails only when one side is "P" and the current contract has
                    // DIACARENCEX 1. Other mismatches keep the first value.
                    if ("".equals(tipCobranca) || tipCobranca.equals(contratoVO.asString("TIPCOBR"))) {

                        tipCobranca = contratoVO.asString("TIPCOBR");
                    } else {

                        if (!tipCobranca.equals(contratoVO.asString("TIPCOBR")) && ((tipCobranca.equals("P")) || (
                                "P".equals(contratoVO.asString("TIPCOBR")))) && contratoVO.asInt("DIACARENCEX") == 1) {

                            throw (Exception) SKError
                                    .registry(TSLevel.ERROR, "CORE_E07048", new Exception(erro));
                        }
                    }

                    // A codTab of zero means no table taken yet, so a contract without TABPRECUMI
                    // does not lock the value for later ones.
                    if (codTab.compareTo(BigDecimalUtil.ZERO_VALUE) == 0 ||
                            codTab.compareTo(contratoVO.asBigDecimalOrZero("TABPRECUMI")) == 0) {

                        codTab = contratoVO.asBigDecimalOrZero("TABPRECUMI");
                    } else {

                        if (codTab.compareTo(contratoVO.asBigDecimalOrZero("TABPRECUMI")) != 0 &&
                                ((tipCobranca.equals("P")) || ("P".equals(contratoVO.asString("TIPCOBR")))) &&
                                contratoVO.asInt("DIACARENCEX") == 1) {

                            throw (Exception) SKError
                                    .registry(TSLevel.ERROR, "CORE_E07048", new Exception(erro));
                        }
                    }

                    // A null FORMFATEXPREC is treated as "" so the comparison cannot fail on null.
                    // An empty value also counts as not yet set.
                    if ("".equals(formFat) || formFat
                            .equals(contratoVO.asString("FORMFATEXPREC") == null ? "" : contratoVO.asString("FORMFATEXPREC"))) {

                        formFat = contratoVO.asString("FORMFATEXPREC") == null ? "" : contratoVO.asString("FORMFATEXPREC");
                    } else {

                        if (!formFat.equals(contratoVO.asString("FORMFATEXPREC") == null ? "" : contratoVO.asString("FORMFATEXPREC")) &&
                                ((tipCobranca.equals("P")) || ("P".equals(contratoVO.asString("TIPCOBR")))) &&
                                contratoVO.asInt("DIACARENCEX") == 1) {

                            throw (Exception) SKError
                                    .registry(TSLevel.ERROR, "CORE_E07048", new Exception(erro));
                        }
                    }
                }
            }

            // Retention is computed only when the final type is "P" and the last contract's
            // DIACARENCEX is 1. Otherwise zero is returned.
            if (("P".equals(tipCobranca)) && tipoApor.compareTo(new BigDecimal(1)) == 0) {

                BigDecimal percent = getValorTotalContrato(jdbc, nunLaudo, codTab, tipCobranca);

                if ("S".equals(formFat)) {

                    // With "S" the percentage applies to the gross weight. Otherwise the discount
                    // is taken first. Example: pesLiq 1000, desco 50 and percent 2 give 20 here
                    // and 19 in the other branch, before getTruncarValores with 0.
                    vlrRetencao = getTruncarValores(pesLiq.multiply(percent, BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE), 0);
                } else {

                    vlrRetencao = getTruncarValores(
                            pesLiq.subtract(desco).multiply(percent, BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE), 0);
                }
            }
        }

        return vlrRetencao;
    }

    /**
     * Método responsável por atualizar o controle de portaria
     *
     * @param numContPort Código da Portaria
     * @param campo Campo a atualizar: L para NUCLL, senão NUMPESAGEM
     * @param valor Valor Campo
     */
    public static void atualizarControlePortaria(BigDecimal numContPort, String campo, BigDecimal valor) throws Exception {

        JdbcWrapper jdbc = null;

        try {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            if (numContPort != null && numContPort.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {

                Collection<PersistentLocalEntity> controlesPortariaEntity =
                        dwfFacade.findByDynamicFinder(
                                new FinderWrapper("ControlePortaria", "this.CODPORT = ? ", new Object[]{numContPort}));

                if (!controlesPortariaEntity.isEmpty()) {

                    for (PersistentLocalEntity itemPortariaEntity : controlesPortariaEntity) {

                        DynamicVO controlePortariaVO = (DynamicVO) itemPortariaEntity.getValueObject();

                        // Any campo other than "L", including null, writes NUMPESAGEM.
                        if ("L".equals(campo)) {

                            controlePortariaVO.setProperty("NUCLL", valor);
                        } else {

                            controlePortariaVO.setProperty("NUMPESAGEM", valor);
                        }

                        // Writes the changed value object back to the entity so the new field
                        // value is kept.
                        itemPortariaEntity.setValueObject((EntityVO) controlePortariaVO);
                    }
                }
            }

        } finally {

            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Método responsável por Validar Estoque Movimentação
     *
     * @param numContrato Número Contrato
     * @param dtMovi Data da movimentação
     * @param qtdTotal Quantidade Total
     * @param codTipOper Top
     */
    public static void ValidarEstoqueMovimentacao(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, BigDecimal numContrato,
                                                  Timestamp dtMovi, BigDecimal qtdTotal, BigDecimal codTipOper) throws Exception {

        Timestamp dtContrato = NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = ?", numContrato);

        // A movement dated before the contract is rejected, and equal dates pass. When the
        // contract has no date, the check is skipped.
        if (dtContrato != null && dtMovi.compareTo(dtContrato) < 0) {

            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07049", new Exception(DATA_DA_NOTA_SAIDA_DEVE_SER_MAIOR_OU));
        }

        BigDecimal estoque = BigDecimalUtil.ZERO_VALUE;
        // TGFTOP keeps several versions per operation type, and the subquery picks the one with
        // the latest DHALTER. Only ATUALEST "B" runs the balance check.
        String atuaEst = NativeSql.getString("TGFTOP.ATUALEST ", "TGFTOP",
                " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?",
                codTipOper);

        if ("B".equals(atuaEst)) {

            estoque = getSaldoEstoquePorContrato(jdbc, dwfEntityFacade, numContrato);

            BigDecimal totalAtendida = BigDecimalUtil.ZERO_VALUE;
            BigDecimal totalNeg = BigDecimalUtil.ZERO_VALUE;

            JsonObject difBalan = getDetailFatContDiferencaBalanca(numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE);
            JsonArray listDifBal = difBalan.getAsJsonArray("contrato");

            if (!listDifBal.isJsonNull()) {

                for (JsonElement jsonElement : listDifBal) {

                    JsonObject ultDifBal = jsonElement.getAsJsonObject();
                    totalAtendida = totalAtendida.add(ultDifBal.get("QTDATENDIDA").getAsBigDecimal());
                    totalNeg = totalNeg.add(ultDifBal.get("QTDNEG").getAsBigDecimal());
                }
            }

            BigDecimal qtdVinculo = BigDecimalUtil.ZERO_VALUE;

            // The requested quantity must not exceed the contract balance. Example: a balance of
            // 500 and qtdTotal 520 give -20, which raises CORE_E07050, while an exact match leaves
            // zero and passes.
            estoque = estoque.subtract(qtdVinculo).subtract(qtdTotal);

            if (estoque.compareTo(BigDecimalUtil.ZERO_VALUE) < 0) {

                throw (Exception) SKError
                        .registry(TSLevel.ERROR, "CORE_E07050", new Exception(QUANTIDADE_SOLICITADA_MAIOR_QUE_O_SALDO));
            }
        }
    }

    public static void removerReferenciaArmazenagemExpedicao(DynamicVO cabVO) throws Exception {

        JdbcWrapper jdbc = null;

        try {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            DynamicVO contratoVO;
            BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

            contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[]{cabVO.asBigDecimal("NUMCONTRATO")});

            // Because && binds tighter than ||, TIPMOV "4" always qualifies, while "3" qualifies
            // only when the contract's TIPCOBR is "P". The contract is read only when TIPMOV is
            // not "4".
            if ("4".equalsIgnoreCase(cabVO.asString("TIPMOV")) ||
                    "3".equalsIgnoreCase(cabVO.asString("TIPMOV")) && "P".equalsIgnoreCase(contratoVO.asString("TIPCOBR"))) {

                atualizarReferencia(jdbc, dwfFacade, "6", cabVO.asBigDecimal("NUMCONTRATO"), nuNota);
            }

        } finally {

            JdbcWrapper.closeSession(jdbc);
        }
    }

    private static void atualizarReferencia(JdbcWrapper jdbc, EntityFacade dwfFacade, String tipoApu,
                                            BigDecimal numContrato, BigDecimal nuNota) throws Exception {

        Collection<DynamicVO> pesagemItensVO = dwfFacade.findByDynamicFinderAsVO(
                new FinderWrapper("ApuracaoContratoItens", "TGAAPCI.NUNOTA = ? ", new Object[]{nuNota}));

        for (DynamicVO dynamicVO : pesagemItensVO) {

            Collection<PersistentLocalEntity> pesagemEntity = null;

            // Only a positive CODFATCONT is looked up. For other items pesagemEntity stays null
            // and nothing is removed or adjusted.
            if (dynamicVO.asBigDecimalOrZero("CODFATCONT") != null &&
                    BigDecimalUtil.ZERO_VALUE.compareTo(dynamicVO.asBigDecimalOrZero("CODFATCONT")) < 0) {

                pesagemEntity = dwfFacade.findByDynamicFinder(
                        new FinderWrapper("ApuracaoContratoItens", "this.CODFATCONT = ? ",
                                new Object[]{dynamicVO.asBigDecimalOrZero("CODFATCONT")}));
            }

            boolean isApagarRef = false;

            if (pesagemEntity != null && !pesagemEntity.isEmpty()) {

                // When this item is the only one under its CODFATCONT, the header and the note's
                // items are both removed. Otherwise the header is reduced by the returned amount
                // and only this note's items are removed.
                if (pesagemEntity.size() == 1) {

                    //apaga o resumo (Cabeçalho do Resumo)
                    dwfFacade.removeByCriteria(new FinderWrapper("ApuracaoContratoArmarzenagem", "this.CODFATCONT = ?",
                            new Object[]{dynamicVO.asBigDecimalOrZero("CODFATCONT")}));
                    //apaga os itens do resumo
                    dwfFacade.removeByCriteria(new FinderWrapper("ApuracaoContratoItens", "this.NUNOTA = ? and this.CODFATCONT = ?",
                            new Object[]{nuNota, dynamicVO.asBigDecimalOrZero("CODFATCONT")}));
                    isApagarRef = true;
                } else {
                    for (PersistentLocalEntity itemPesagem : pesagemEntity) {

                        DynamicVO pesagemVO = (DynamicVO) itemPesagem.getValueObject();

                        // Only items of the same CODFATCONT that belong to this note reduce the
                        // header. Example: VLRFATURADO 1000, VLRLIQ 800 and item VLRLIQFAT 300
                        // give 700, 500 and 500.
                        if (pesagemVO.asBigDecimalOrZero("NUNOTA").compareTo(nuNota) == 0) {

                            Collection<PersistentLocalEntity> fatCotEntity =
                                    dwfFacade.findByDynamicFinder(
                                            new FinderWrapper("ApuracaoContratoArmarzenagem", "this.CODFATCONT = ? "
                                                    , new Object[]{dynamicVO.asBigDecimalOrZero("CODFATCONT")}));

                            if (!fatCotEntity.isEmpty()) {

                                DynamicVO fatVO = (DynamicVO) fatCotEntity.iterator().next().getValueObject();
                                BigDecimal vlrFatur = fatVO.asBigDecimalOrZero("VLRFATURADO");
                                BigDecimal vlrRetu = pesagemVO.asBigDecimalOrZero("VLRLIQFAT");
                                BigDecimal vlrLiq = fatVO.asBigDecimalOrZero("VLRLIQ");
                                BigDecimal vlrServ = fatVO.asBigDecimalOrZero("VALORSERVICO");

                                fatVO.setProperty("VLRFATURADO", vlrFatur.subtract(vlrRetu));
                                fatVO.setProperty("VLRLIQ", vlrLiq.subtract(vlrRetu));
                                // VLRLIQFAT on the header is set to the new VLRLIQ, not to its own
                                // previous value reduced.
                                fatVO.setProperty("VLRLIQFAT", vlrLiq.subtract(vlrRetu));
                                // STATUS compares VALORSERVICO with VLRLIQ as read before the
                                // subtraction. It is "A" when they were equal and "P" otherwise.
                                fatVO.setProperty("STATUS", vlrServ.compareTo(vlrLiq) == 0 ? "A" : "P");

                                fatCotEntity.iterator().next().setValueObject((EntityVO) fatVO);
                            }
                        }
                    }

                    // apaga o item que está sendo retornado
                    dwfFacade.removeByCriteria(
                            new FinderWrapper("ApuracaoContratoItens", "this.NUNOTA = ? AND this.CODFATCONT = ? ",
                                    new Object[]{nuNota, dynamicVO.asBigDecimalOrZero("CODFATCONT")}));
                }


            }
        }
    }

    /**
     * Método responsável por Gravar o Status TRANS
     *
     * @param dwfFacade Entidade Core
     * @param codTra Código CODTRA da apuração
     */
    public static void gravarStatusTrans(EntityFacade dwfFacade, BigDecimal codTra) throws Exception {

        Collection<PersistentLocalEntity> contratoEntity =
                dwfFacade.findByDynamicFinder(new FinderWrapper("ApuracaoArmazenagemTrans", "this.CODTRA = ? ", new Object[]{codTra}));

        if (!contratoEntity.isEmpty()) {

            // Every row with this CODTRA is marked "F". No match leaves nothing changed. This
            // method uses the caller's facade and opens no session.
            for (PersistentLocalEntity itemPesagem : contratoEntity) {

                DynamicVO pesagemVO = (DynamicVO) itemPesagem.getValueObject();
                pesagemVO.setProperty("STATUS", "F");
                itemPesagem.setValueObject((EntityVO) pesagemVO);
            }
        }
    }
}
