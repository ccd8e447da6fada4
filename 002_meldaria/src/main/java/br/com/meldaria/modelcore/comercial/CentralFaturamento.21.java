package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class CentralFaturamento {
    private static final Map<String, String> tipMov;
    private BigDecimal seq;
    private ConfiguracaoFaturamento cfg;
    private DynamicVO cabOrigemVO;
    private DynamicVO topFaturaVO;
    private EntityFacade dwfEntityFacade;
    private String statusNota;
    private boolean paramAgruparSempre;
    private boolean paramEditMPSomaApenasKit;
    private boolean paramConfKitInd;
    private boolean transfVendaCompra;
    private boolean paramUtilizaStatusLote;
    private boolean paramInibeValidacaoMP;
    private String serieEspecifica;
    private Map<String, Object> valoresMandatoriosFaturamento;
    private boolean faturarPelaConferencia;

    /**
     * Fills a new invoice item from its source row, applying the product, tax,
     * stock and lot rules of the billing operation.
     */
    private void inicializaItemNota(ResultSet queSomaIte, DynamicVO itemVO, DynamicVO cabVO) throws Exception {
        // The counter is bumped before use, so a run starting at 0 numbers its items 1, 2, 3 in
        // SEQUENCIA.
        seq = seq.add(BigDecimal.ONE);
        EntityDAO finDAO = dwfEntityFacade.getDAOInstance("ItemNota");
        Map<?, ?> fieldsDescriptors = finDAO.getSQLProvider().getPersistentFieldsByName();
        Iterator<?> iterator = fieldsDescriptors.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
            String fieldName = (String) entry.getKey();
            Object value;
            // Mandatory billing values, keyed "Item." plus the field name, always win over the
            // column read from the source row.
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
        // Validation is skipped only when the parameter is on and the item is a "D" usage
        // component.
        if (!paramInibeValidacaoMP || !"D".equals(itemVO.asString("USOPROD"))) {
            validarProduto(cabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimal("CODPROD"), prodVO.asBigDecimal("CODGRUPOPROD"), itemVO.asBigDecimal("CODLOCALORIG"));
        }

        // Lot-controlled products cannot be billed through conference while grouping is forced.
        if (faturarPelaConferencia && paramAgruparSempre && "L".equals(prodVO.asString("TIPCONTEST"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07879", new Exception("Encontramos um problema ao processar o seu pedido.\r\nO sistema identificou uma incompatibilidade com o parâmetro AGRUPFATSEMP durante a fase de faturamento. \r\nIsso ocorre especialmente quando os produtos necessitam de conferência e têm controle adicional de estoque por número do lote. \r\nEntre em contato com o administrador do sistema para verificação das configurações."));
        }

        tratarDescontoNegativoComoDestaqueDeNota(cabVO, itemVO);
        if ("D".equals(cabVO.asString("TIPMOV"))) {
            itemVO.setProperty("NUTAB", null);
        }

        // With ATUALTRANSG 0 the group is cleared. Otherwise an item value is kept and only a
        // missing one falls back to the product's.
        if (topFaturaVO.asInt("ATUALTRANSG") == 0) {
            itemVO.setProperty("GRUPOTRANSG", null);
        } else if (itemVO.getProperty("GRUPOTRANSG") == null) {
            itemVO.setProperty("GRUPOTRANSG", prodVO.getProperty("GRUPOTRANSG"));
        }

        itemVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
        itemVO.setProperty("SEQUENCIA", seq);
        if (!"D".equals(topFaturaVO.asString("CALCICMS")) && !"B".equals(topFaturaVO.asString("CALCICMS"))) {
            int tipoImpKitDestino = ComercialUtils.getTipoImpressaoItensNota(topFaturaVO.asString("TIPOIMPKIT"), cfg.getSerie());
            boolean ehComponente = "D".equals(itemVO.asString("USOPROD"));
            boolean ignoraAtualizacaoImpostos = false;
            // Taxes keep their source CODTRIB for a component when the print type is 0, and for a
            // kit parent when it is 1. Otherwise CODTRIB is zeroed.
            if (tipoImpKitDestino == 0) {
                if (ehComponente) {
                    ignoraAtualizacaoImpostos = true;
                }
            } else if (tipoImpKitDestino == 1 && !ehComponente && ehKit(queSomaIte)) {
                ignoraAtualizacaoImpostos = true;
            }

            if (!ignoraAtualizacaoImpostos) {
                itemVO.setProperty("CODTRIB", BigDecimal.ZERO);
            }
        } else if (itemVO.asInt("CODTRIB") == 0 && !precisaCopiarImpostos()) {
            itemVO.setProperty("CODTRIB", null);
        }

        itemVO.setProperty("CODCFO", BigDecimal.ZERO);
        boolean manterOrigProdDev = MGECoreParameter.getParameterAsBoolean("mge.com.manter.origem.prod.nota.origem.na.devolucao");
        // Origin is kept only when the parameter is on and the billing type is a sale or purchase
        // return.
        if (!manterOrigProdDev || !Arrays.asList(new String[]{tipMov.get("DEVOLUCAO_VENDA"), tipMov.get("DEVOLUCAO_COMPRA")}).contains(topFaturaVO.asString("TIPMOV"))) {
            itemVO.setProperty("ORIGPROD", null);
        }

        // Outside intercompany billing, the item always takes the header's company.
        if (!cfg.isInterCompany() || (!"D".equals(cabVO.asString("TIPMOV")) || !"V".equals(topFaturaVO.asString("TIPMOV"))) && (!"V".equals(cabVO.asString("TIPMOV")) || !"P".equals(topFaturaVO.asString("TipMov"))) && cabOrigemVO.asInt("CODEMP") != cabVO.asInt("CODEMP")) {
            itemVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
        }

        // A status of "X", or deferred third-party stock, leaves the item pending.
        if (!"X".equals(statusNota) && !adiarAtualizacaoEstoqueTerceiros()) {
            itemVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
        } else {
            itemVO.setProperty("STATUSNOTA", "P");
        }

        if ("R".equals(topFaturaVO.asString("ATUALEST"))) {
            itemVO.setProperty("RESERVA", "S");
        } else {
            itemVO.setProperty("RESERVA", "N");
        }

        boolean isSomaPrecoKit = false;
        KitIndependenteHelper kitInd;
        if (paramConfKitInd) {
            kitInd = new KitIndependenteHelper(itemVO.asBigDecimal("Produto.CODCONFKIT"));
            isSomaPrecoKit = kitInd.isSomaPrecoCompAoKit();
        }

        if ((paramEditMPSomaApenasKit || isSomaPrecoKit) && "D".equals(cabVO.asString("TIPMOV")) && "D".equals(itemVO.asString("USOPROD"))) {
            itemVO.setProperty("USOPROD", "M");
        }

        // This runs after the kit rule, so on a transfer it overrides any USOPROD set above.
        if (transfVendaCompra) {
            itemVO.setProperty("USOPROD", ComercialUtils.getUsoProd(prodVO.asBigDecimal("CODPROD"), cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV")));
        }

        // Under status "X" the item never moves stock.
        if ("X".equals(statusNota)) {
            itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
        } else if (ComercialUtils.usaAutalestMP(itemVO.asString("USOPROD"), itemVO.asString("RESERVA"))) {
            // An ATUALESTMP of 2 is stored as 1. Any other value, or 0 when absent, is copied as
            // is.
            itemVO.setProperty("ATUALESTOQUE", topFaturaVO.asBigDecimalOrZero("ATUALESTMP").compareTo(BigDecimal.valueOf(2L)) == 0 ? BigDecimal.ONE : topFaturaVO.asBigDecimalOrZero("ATUALESTMP"));
        } else {
            BigDecimal atualEst = null;
            // ATUALEST "B" gives -1, "R" or "E" gives 1, and anything else, including null, gives
            // 0.
            if ("B".equals(topFaturaVO.asString("ATUALEST"))) {
                atualEst = BigDecimal.valueOf(-1L);
            } else if (!"R".equals(topFaturaVO.asString("ATUALEST")) && !"E".equals(topFaturaVO.asString("ATUALEST"))) {
                atualEst = BigDecimal.ZERO;
            } else {
                atualEst = BigDecimal.ONE;
            }

            itemVO.setProperty("ATUALESTOQUE", atualEst);
        }

        // Deferred stock leaves the item pending with no movement. This must run before the
        // third-party block, because adiarAtualizacaoEstoque then reads the STATUSNOTA "P" and
        // RESERVA "N" set here.
        if ("S".equals(topFaturaVO.asString("ADIARATUALEST")) && !"L".equals(itemVO.asString("STATUSNOTA")) && itemVO.asInt("ATUALESTOQUE") != 0 && "N".equals(itemVO.asString("RESERVA"))) {
            itemVO.setProperty("STATUSNOTA", "P");
            itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
        }

        if (!"N".equals(topFaturaVO.asString("ATUALESTTERC")) && !"S".equals(itemVO.asString("USOPROD")) && !"S".equals(topFaturaVO.asString("COMPLEMENTO"))) {
            if (!"P".equals(topFaturaVO.asString("ATUALESTTERC")) && !"T".equals(topFaturaVO.asString("ATUALESTTERC"))) {
                if (adiarAtualizacaoEstoque(itemVO)) {
                    itemVO.setProperty("TERCEIROS", "N");
                    itemVO.setProperty("ATUALESTTERC", "N");
                } else {
                    ComercialUtils.preparaAtualizaoEstoqueTerceirosItemNota(itemVO, cabVO.asBigDecimal("CODPARC"), topFaturaVO.asString("ATUALESTTERC"), dwfEntityFacade);
                }
            } else if (adiarAtualizacaoEstoque(itemVO)) {
                itemVO.setProperty("TERCEIROS", "N");
                itemVO.setProperty("ATUALESTTERC", "N");
            } else {
                itemVO.setProperty("TERCEIROS", "S");
                itemVO.setProperty("ATUALESTTERC", topFaturaVO.asString("ATUALESTTERC"));
            }
        } else {
            itemVO.setProperty("TERCEIROS", "N");
            itemVO.setProperty("ATUALESTTERC", "N");
        }

        String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(itemVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODPROD"));
        // Automatic lot numbering applies to lot-controlled products: usage "M" needs MPNUMAUTLOTE
        // within "S-A", and usage "E" needs it within "E-A".
        if ("L".equals(tipoControleEstoque) && ("M".equals(prodVO.asString("USOPROD")) && "S-A".indexOf(topFaturaVO.asString("MPNUMAUTLOTE")) > -1 || "E".equals(prodVO.asString("USOPROD")) && "E-A".indexOf(topFaturaVO.asString("MPNUMAUTLOTE")) > -1)) {
            // The number is drawn only when stock is not deferred. Otherwise a blank placeholder
            // is kept.
            if ("N".equals(topFaturaVO.asString("ADIARATUALEST"))) {
                itemVO.setProperty("CONTROLE", NumeracaoNotaHelper.buscarNroLoteMPAutom());
            } else {
                itemVO.setProperty("CONTROLE", " ");
            }
        }

        if (paramUtilizaStatusLote && prodVO.asBoolean("USASTATUSLOTE") && "L".equals(tipoControleEstoque)) {
            String tipMov = cabVO.asString("TIPMOV");
            if (!tipMov.equals("D")) {
                // Type "O" or "C", or an item that neither reserves nor enters stock with
                // ATUALESTOQUE 1 while ATUALEST is not "E", gets "Q". Otherwise STATUSBAIXAEST is
                // used only when it is not empty. TIPMOV "D" leaves STATUSLOTE as read.
                if ("O-C".indexOf(tipMov) <= -1 && (itemVO.asBoolean("RESERVA") || itemVO.asInt("ATUALESTOQUE") != 1) && !"E".equals(topFaturaVO.asString("ATUALEST"))) {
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
        itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
        itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
        itemVO.setProperty("QTDWMS", BigDecimal.ZERO);
        itemVO.setProperty("QTDFIXADA", BigDecimal.ZERO);
        itemVO.setProperty("VLRTROCA", BigDecimal.ZERO);
        itemVO.setProperty("SEQUENCIAFISCAL", null);
        DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");
        DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
        // An entry with no CSOSN, from a partner outside Simples into a Simples company, gets 400.
        if (itemVO.asInt("CSOSN") == 0 && "E".equals(cabVO.asString("TIPMOV")) && NFeUtils.ehEmpresaOptantePeloSimples(empresaVO) && "N".equals(parceiroVO.asString("SIMPLES"))) {
            itemVO.setProperty("CSOSN", new BigDecimal(400));
        }
        // The reserved series is taken from the item and then cleared, so across several items the
        // last one processed sets serieEspecifica.
        this.serieEspecifica = itemVO.asString("NRSERIERESERVA");
        itemVO.setProperty("NRSERIERESERVA", null);
    }

    /**
     * Holds only when the operation defers stock and the item is pending and not a reservation.
     */
    private boolean adiarAtualizacaoEstoque(DynamicVO itemVO) {
        return "S".equals(topFaturaVO.asString("ADIARATUALEST")) && "P".equals(itemVO.asString("STATUSNOTA")) && "N".equals(itemVO.asString("RESERVA"));
    }

    /**
     * Depends only on the operation: deferral combined with third-party mode "P" or "T".
     */
    private boolean adiarAtualizacaoEstoqueTerceiros() {
        return "S".equals(topFaturaVO.asString("ADIARATUALEST")) && ("P".equals(topFaturaVO.asString("ATUALESTTERC")) || "T".equals(topFaturaVO.asString("ATUALESTTERC")));
    }
}
