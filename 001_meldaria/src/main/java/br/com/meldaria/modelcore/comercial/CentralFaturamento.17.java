package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds the items of a billed note from the summed source items and copies the source serial
 * numbers onto them; the settings of the billing operation type (topFaturaVO) decide most item
 * flags.
 */
public class CentralFaturamento {

    private static final Map<String, String> tipMov;
    private BigDecimal seq;
    private ConfiguracaoFaturamento cfg;
    private DynamicVO cabOrigemVO;
    private DynamicVO topFaturaVO;
    private EntityFacade dwfEntityFacade;
    private String statusNota;
    private boolean paramEditMPSomaApenasKit;
    private boolean paramConfKitInd;
    private boolean paramEditMPSomaExt;
    private boolean transfVendaCompra;
    private boolean paramUtilizaStatusLote;
    private boolean paramInibeValidacaoMP;
    private String serieEspecifica;


    private Map<String, Object> valoresMandatoriosFaturamento;
    private boolean paramUtilSmartCard;

    // ====================================================================================================
    // Cópia de Séries
    // ====================================================================================================

    private int incluirSerie(String tipMov,
                             BigDecimal nuNota,
                             BigDecimal sequencia,
                             BigDecimal nuNotaOrig,
                             BigDecimal sequenciaOrig) throws Exception {

        // Obtém as séries para cópia
        Collection<?> seriesOrigem = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNotaOrig, sequenciaOrig}));

        // Counts source serials, not rows written; a transfer writes two rows per serial but still
        // counts one.
        int qtdSeries = 0;

        Iterator<?> iterator = seriesOrigem.iterator();

        while (iterator.hasNext()) {
            DynamicVO serVO = (DynamicVO) iterator.next();

            // The reservation moves to the new note before its serial row is created, and only
            // when the parameter is on and ATUALEST is "B".
            if (MGECoreParameter.getParameterAsBoolean("reservar.nro.serie.em.pedido.venda") && "B".equals(topFaturaVO.asString("ATUALEST"))) {
                ControleSerieHelper.atualizarReservaPedidoFaturado(nuNotaOrig, sequenciaOrig, nuNota, sequencia, serVO.asString("SERIE"));
            }

            DynamicVO newSerVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SerieProduto");

            newSerVO.setProperty("NUNOTA", nuNota);
            newSerVO.setProperty("CODPROD", serVO.getProperty("CODPROD"));
            newSerVO.setProperty("SEQUENCIA", sequencia);
            newSerVO.setProperty("SERIE", serVO.getProperty("SERIE"));
            // Copied serials never move stock themselves.
            newSerVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);

            // Utiliza smartcard
            if (paramUtilSmartCard) {
                // Copia o SmartCard apenas se o produto utiliza SmartCard e tem TIPCONTEST "E"
                DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{serVO.getProperty("CODPROD")});
                // SMARTCARD is copied only when both product flags match; otherwise the default
                // value stays.
                if ("S".equals(prodVO.asString("UTILSMARTCARD")) && "E".equals(prodVO.asString("TIPCONTEST"))) {
                    newSerVO.setProperty("SMARTCARD", serVO.getProperty("SMARTCARD"));
                }
            }

            dwfEntityFacade.createEntity("SerieProduto", (EntityVO) newSerVO);

            // Caso for transferência, inclui também a série com sequência negativa
            if ("T".equals(tipMov)) {

                // The same VO is reused after its first insert, so only SEQUENCIA differs between
                // the two rows, e.g. sequence 3 also gets a row with -3.
                newSerVO.setProperty("SEQUENCIA", sequencia.multiply(BigDecimal.valueOf(-1)));
                dwfEntityFacade.createEntity("SerieProduto", (EntityVO) newSerVO);
            }

            qtdSeries++;
        }

        return qtdSeries;
    }


    // ====================================================================================================
    // Itens da Nota
    // ====================================================================================================

    private void inicializaItemNota(ResultSet queSomaIte, DynamicVO itemVO, DynamicVO cabVO) throws Exception {
        BigDecimal _0 = BigDecimal.ZERO;
        BigDecimal _1 = BigDecimal.ONE;

        // seq holds the last sequence used, so it is incremented before being assigned below;
        // starting from 0, the first item gets 1.
        seq = seq.add(_1);

        // Cria o item

        EntityDAO finDAO = dwfEntityFacade.getDAOInstance("ItemNota");

        Map<?, ?> fieldsDescriptors = finDAO.getSQLProvider().getPersistentFieldsByName();

        Iterator<?> iterator = fieldsDescriptors.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();

            String fieldName = (String) entry.getKey();

            Object value;

            // Mandatory billing values, keyed as "Item.<field>", take precedence over the summed
            // result set column.
            if (valoresMandatoriosFaturamento.containsKey("Item." + fieldName)) {

                value = valoresMandatoriosFaturamento.get("Item." + fieldName);

            } else {

                EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();

                value = finDAO.getColumnFromResultSet(queSomaIte, epd, fieldName);
            }

            itemVO.setProperty(fieldName, value);
        }

        itemVO.setProperty("SOLCOMPRA", "N");

        DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.getProperty("CODPROD")});

        // Validation is skipped only when the parameter is on and the item is a component ("D").
        if (!paramInibeValidacaoMP || !"D".equals(itemVO.asString("USOPROD"))) {

            validarProduto(cabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimal("CODPROD"), prodVO.asBigDecimal("CODGRUPOPROD"), itemVO.asBigDecimal("CODLOCALORIG"));
        }

        tratarDescontoNegativoComoDestaqueDeNota(cabVO, itemVO);

        if ("D".equals(cabVO.asString("TIPMOV")))
            itemVO.setProperty("NUTAB", null);

        // With ATUALTRANSG 0 the group is cleared; otherwise an existing group is kept and only a
        // missing one comes from the product.
        if (topFaturaVO.asInt("ATUALTRANSG") == 0) {

            itemVO.setProperty("GRUPOTRANSG", null);

        } else {

            if (itemVO.getProperty("GRUPOTRANSG") == null)
                itemVO.setProperty("GRUPOTRANSG", prodVO.getProperty("GRUPOTRANSG"));
        }

        itemVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
        itemVO.setProperty("SEQUENCIA", seq);

        // For CALCICMS "D" or "B", CODTRIB is kept unless it is 0 and taxes are not copied.
        // Otherwise it is reset to 0, except for components when kit printing type is 0, or for
        // non-component kits when it is 1.
        if ("D".equals(topFaturaVO.asString("CALCICMS")) || "B".equals(topFaturaVO.asString("CALCICMS"))) {
        	if(itemVO.asInt("CODTRIB") == 0 && !precisaCopiarImpostos())
        		itemVO.setProperty("CODTRIB", null);
        } else {
            int tipoImpKitDestino = ComercialUtils.getTipoImpressaoItensNota(topFaturaVO.asString("TIPOIMPKIT"), cfg.getSerie());
            boolean ehComponente = "D".equals(itemVO.asString("USOPROD"));

            boolean ignoraAtualizacaoImpostos = false;

            if (tipoImpKitDestino == 0) {
                if (ehComponente) {
                    ignoraAtualizacaoImpostos = true;
                }
            } else if (tipoImpKitDestino == 1) {
                if (!ehComponente && ehKit(queSomaIte)) {
                    ignoraAtualizacaoImpostos = true;
                }
            }

            if (!ignoraAtualizacaoImpostos) {
                itemVO.setProperty("CODTRIB", _0);
            }
        }

        itemVO.setProperty("CODCFO", _0);

        boolean manterOrigProdDev = MGECoreParameter.getParameterAsBoolean("mge.com.manter.origem.prod.nota.origem.na.devolucao");
        // ORIGPROD is kept only when the parameter is on and the target TIPMOV is one of the
        // return types in tipMov.
        if (!manterOrigProdDev || !Arrays.asList(tipMov.get("DEVOLUCAO_VENDA"), tipMov.get("DEVOLUCAO_COMPRA")).contains(topFaturaVO.asString("TIPMOV"))) {
            itemVO.setProperty("ORIGPROD", null);
        }

        // && binds tighter than ||, so this reads as: not intercompany, or (neither TIPMOV pair
        // applies and the source and target companies differ).
        if (!cfg.isInterCompany()
                || (!"D".equals(cabVO.asString("TIPMOV")) || !"V".equals(topFaturaVO.asString("TIPMOV")))
                && (!"V".equals(cabVO.asString("TIPMOV")) || !"P".equals(topFaturaVO.asString("TipMov")))
                && cabOrigemVO.asInt("CODEMP") != cabVO.asInt("CODEMP")) {
            itemVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
        }

        if ("X".equals(statusNota)) {

            itemVO.setProperty("STATUSNOTA", "P");

        } else {

            // Manter o mesmo status do cabecalho
            itemVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
        }

        if ("R".equals(topFaturaVO.asString("ATUALEST"))) {

            itemVO.setProperty("RESERVA", "S");

        } else {

            itemVO.setProperty("RESERVA", "N");
        }

        boolean isSomaPrecoKit = false;

        if (paramConfKitInd) {
            KitIndependenteHelper kitInd = new KitIndependenteHelper(itemVO.asBigDecimal("Produto.CODCONFKIT"));
            isSomaPrecoKit = kitInd.isSomaPrecoCompAoKit();
        }

        // The USOPROD rewrites run in this order and transfVendaCompra overrides both; the stock
        // flags below read the final USOPROD.
        if ((paramEditMPSomaApenasKit || isSomaPrecoKit) && "D".equals(cabVO.asString("TIPMOV")) && "D".equals(itemVO.asString("USOPROD"))) {

            itemVO.setProperty("USOPROD", "M");
        }

        if ((!paramConfKitInd) && paramEditMPSomaExt && "P".equals(cabVO.asString("TIPMOV")) && "D".equals(itemVO.asString("USOPROD"))) {

            itemVO.setProperty("USOPROD", "R");
        }

        if (this.transfVendaCompra) {
            itemVO.setProperty("USOPROD", ComercialUtils.getUsoProd(prodVO.asBigDecimal("CODPROD"), cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV")));
        }

        if ("X".equals(statusNota)) {

            itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);

        } else {

            if (ComercialUtils.usaAutalestMP(itemVO.asString("USOPROD"), itemVO.asString("RESERVA"))) {

                itemVO.setProperty("ATUALESTOQUE", topFaturaVO.getProperty("ATUALESTMP"));

            } else {

                // ATUALEST maps to ATUALESTOQUE as "B" gives -1, "R" or "E" give 1, anything else
                // 0.
                BigDecimal atualEst = null;

                if ("B".equals(topFaturaVO.asString("ATUALEST"))) {

                    atualEst = BigDecimal.valueOf(-1L);

                } else if ("R".equals(topFaturaVO.asString("ATUALEST")) || "E".equals(topFaturaVO.asString("ATUALEST"))) {

                    atualEst = BigDecimal.ONE;

                } else {

                    atualEst = BigDecimal.ZERO;
                }

                itemVO.setProperty("ATUALESTOQUE", atualEst);
            }
        }

        // Must run after ATUALESTOQUE and STATUSNOTA are set: a deferred, non-reserved item that
        // would move stock becomes pending with no stock effect, which adiarAtualizacaoEstoque
        // then detects.
        if ("S".equals(topFaturaVO.asString("ADIARATUALEST")) && !"L".equals(itemVO.asString("STATUSNOTA")) && itemVO.asInt("ATUALESTOQUE") != 0 && "N".equals(itemVO.asString("RESERVA"))) {
            itemVO.setProperty("STATUSNOTA", "P");
            itemVO.setProperty("ATUALESTOQUE", _0);
        }

        if ("N".equals(topFaturaVO.asString("ATUALESTTERC")) || "S".equals(itemVO.asString("USOPROD")) || "S".equals(topFaturaVO.asString("COMPLEMENTO"))) {

            itemVO.setProperty("TERCEIROS", "N");
            itemVO.setProperty("ATUALESTTERC", "N");

        } else {

            if ("P".equals(topFaturaVO.asString("ATUALESTTERC")) || "T".equals(topFaturaVO.asString("ATUALESTTERC"))) {

                if (adiarAtualizacaoEstoque(itemVO)) {
                    itemVO.setProperty("TERCEIROS", "N");
                    itemVO.setProperty("ATUALESTTERC", "N");
                } else {
                    itemVO.setProperty("TERCEIROS", "S");
                    itemVO.setProperty("ATUALESTTERC", topFaturaVO.asString("ATUALESTTERC"));
                }

            } else {

                if (adiarAtualizacaoEstoque(itemVO)) {
                    itemVO.setProperty("TERCEIROS", "N");
                    itemVO.setProperty("ATUALESTTERC", "N");
                } else {
                    ComercialUtils.preparaAtualizaoEstoqueTerceirosItemNota(itemVO, cabVO.asBigDecimal("CODPARC"), topFaturaVO.asString("ATUALESTTERC"), this.dwfEntityFacade);
                }
            }
        }

        if ("L".equals(prodVO.asString("TIPCONTEST"))) {

            // && binds before ||; each test is true when MPNUMAUTLOTE occurs inside the given
            // string, e.g. "S" or "A" for "S-A".
            if ("M".equals(prodVO.asString("USOPROD")) && "S-A".indexOf(topFaturaVO.asString("MPNUMAUTLOTE")) > -1 ||
                    "E".equals(prodVO.asString("USOPROD")) && "E-A".indexOf(topFaturaVO.asString("MPNUMAUTLOTE")) > -1) {

                if ("N".equals(topFaturaVO.asString("ADIARATUALEST"))) {
                    // The lot number is taken now only without deferral; a deferred item gets a
                    // single space as its CONTROLE.
                    itemVO.setProperty("CONTROLE", NumeracaoNotaHelper.buscarNroLoteMPAutom());
                } else {
                    itemVO.setProperty("CONTROLE", " ");
                }
            }
        }

        if (paramUtilizaStatusLote && prodVO.asBoolean("USASTATUSLOTE") && "L".equals(prodVO.asString("TIPCONTEST"))) {

            // This local shadows the static tipMov map.
            String tipMov = cabVO.asString("TIPMOV");

            // For TIPMOV "D" the STATUSLOTE copied from the source is left unchanged.
            if (!tipMov.equals("D")) {

                // True when TIPMOV does not occur inside "O-C".
                if ("O-C".indexOf(tipMov) <= -1 &&
                        (itemVO.asBoolean("RESERVA") || itemVO.asInt("ATUALESTOQUE") != 1) &&
                        !"E".equals(topFaturaVO.asString("ATUALEST"))) {

                    if (!StringUtils.isEmpty(topFaturaVO.asString("STATUSBAIXAEST"))) {
                        itemVO.setProperty("STATUSLOTE", topFaturaVO.asString("STATUSBAIXAEST"));
                    }

                } else {

                    itemVO.setProperty("STATUSLOTE", "Q");
                }
            }

        } else {

            itemVO.setProperty("STATUSLOTE", "N");
        }

        itemVO.setProperty("PENDENTE", cabVO.asString("PENDENTE"));

        itemVO.setProperty("FATURAR", "S");

        itemVO.setProperty("QTDCONFERIDA", _0);

        itemVO.setProperty("QTDENTREGUE", _0);

        itemVO.setProperty("QTDWMS", _0);

        itemVO.setProperty("QTDFIXADA", _0);
        itemVO.setProperty("VLRTROCA", _0);

        itemVO.setProperty("SEQUENCIAFISCAL", null);

        DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");
        DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

        // CSOSN is filled only when it is zero (not yet set) on an "E" note from a Simples company
        // to a non-Simples partner.
        if (itemVO.asInt("CSOSN") == 0 &&
                "E".equals(cabVO.asString("TIPMOV")) &&
                NFeUtils.ehEmpresaOptantePeloSimples(empresaVO) &&
                "N".equals(parceiroVO.asString("SIMPLES"))) {
            itemVO.setProperty("CSOSN", new BigDecimal(400));
        }

        // Read before it is cleared; each call overwrites it, so it holds the last item's value.
        serieEspecifica = itemVO.asString("NRSERIERESERVA");
        itemVO.setProperty("NRSERIERESERVA", null);
    }

    /**
     * True for a deferred, pending, non-reserved item; it relies on the STATUSNOTA and RESERVA
     * values already set on the item.
     */
    private boolean adiarAtualizacaoEstoque(DynamicVO itemVO) {
        return "S".equals(topFaturaVO.asString("ADIARATUALEST")) && "P".equals(itemVO.asString("STATUSNOTA")) && "N".equals(itemVO.asString("RESERVA"));
    }

}
