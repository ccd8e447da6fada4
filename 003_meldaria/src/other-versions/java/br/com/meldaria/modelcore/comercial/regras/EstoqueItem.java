/*
 * Validates stock for a note item before insert (editando false) and before update (editando
 * true). validaEstoque loads the item's header, operation type, product and product group, then
 * takes one of two paths. The first is a full check through EstoqueHelpper, whose callback adjusts
 * the available quantity and can keep release requests from being deleted. The second, for
 * products with a substitute, is a plain quantity check that sends the client an event to swap the
 * product. Afterwards it may reject an expired control, then deletes event-10 release requests
 * unless the callback turned that off.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

import org.jdom.Element;

public class EstoqueItem extends RegraAdapter {
    /**
     * Shared between validaEstoque and the handler's apagarSolicitacoesEvento; it is reset to true
     * at the start of each call, so a false set by the handler affects only that call's final
     * step.
     */
    private boolean apagarSolicitacaoEvento = true;

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        validaEstoque(ctx, false);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        validaEstoque(ctx, true);
    }

    private void validaEstoque(ContextoRegra ctx, boolean editando) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            apagarSolicitacaoEvento = true;
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // This session is the one later passed to CentralFaturamento.getEstControle and is
            // closed in the finally block.
            jdbc.openSession();
            DynamicVO iteVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
                    new Object[] { iteVO.getProperty("NUNOTA") });
            DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
            DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                    iteVO.asBigDecimal("CODPROD"));
            DynamicVO grupoProdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto",
                    new Object[] { Integer.valueOf(((DynamicVO) prodVO).asInt("CODGRUPOPROD")) });

            // For every TIPMOV except 'F', ComercialUtils.atualizarAtualEstoque runs on the item
            // before ATUALESTOQUE is read in the condition below.
            if (!"F".equals(tipoOperacaoVO.asString("TIPMOV"))) {
                ComercialUtils.atualizarAtualEstoque(iteVO, cabVO);
            }

            boolean ehProdutoSubstituido = iteVO.asDymamicVO("Produto").asInt("CODPRODSUBST") > 0;

            // Stock is checked unless automatic lot is on for this header and item and CONTROLE is
            // empty; a filled CONTROLE always forces the check.
            boolean validarEstoque = !LoteAutomaticoHelper.temLoteAutomaticoLigado(cabVO, iteVO)
                    || StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) != null;

            boolean atualizaEstoqueServico = MGECoreParameter.getParameterAsBoolean("com.atualiza.estoque.servico");
            // Full validation needs three things: the check enabled, USOPROD other than 'S' unless
            // com.atualiza.estoque.servico is on, and either a negative ATUALESTOQUE times QTDNEG
            // (for example -1 and 5 give -5) or RESERVA 'S' with a VALEST other than 'N'.
            if (validarEstoque
                    && (!"S".equals(iteVO.asString("USOPROD")) || atualizaEstoqueServico)
                    && ((iteVO.asInt("ATUALESTOQUE") * iteVO.asDouble("QTDNEG") < 0.0) || ("S".equals(iteVO.asString("RESERVA")) && !"N".equals(tipoOperacaoVO.asString("VALEST")))) ) {
                EstoqueHelpper estoqueHelpper = new EstoqueHelpper();
                boolean paramAceitaComSenha = MGECoreParameter.getParameterAsBoolean("com.aceita.liberacao.estoque.com.senha");
                EstoqueHelpper.ParamValidaEstoque params = estoqueHelpper.new ParamValidaEstoque(
                        iteVO.asBigDecimal("NUNOTA"),
                        iteVO.asBigDecimal("SEQUENCIA"),
                        iteVO.asBigDecimal("CODEMP"),
                        iteVO.asBigDecimal("CODPROD"),
                        iteVO.asBigDecimal("CODLOCALORIG"),
                        iteVO.asString("CONTROLE"),
                        iteVO.asBigDecimal("QTDNEG"),
                        paramAceitaComSenha,
                        iteVO.asBigDecimal("CabecalhoNota.CODCENCUS"),
                        iteVO.asString("STATUSLOTE"),
                        tipoOperacaoVO,
                        cabVO.asString("STATUSNOTA"));

                // Transfer mode is set only on insert, for TIPMOV 'T' with different origin and
                // destination locals; null locals count as zero, so a null origin equals a
                // destination of 0.
                params.setTransferenciaDeLocais(!editando && "T".equals(tipoOperacaoVO.asString("TIPMOV"))
                        && iteVO.asBigDecimalOrZero("CODLOCALORIG").longValue() != iteVO.asBigDecimalOrZero("CODLOCALDEST").longValue());

                // The alternative-product flag is set only when the item carries that property;
                // otherwise params keeps whatever value it already had.
                if (iteVO.containsProperty("PRODUTOALTERNATIVO")) {
                    params.setValidarProdutoAlternativo("S".equals(iteVO.asString("PRODUTOALTERNATIVO")));
                }

                estoqueHelpper.validarEstoque(params, ctx.getBarramentoRegra().getLiberacoesSolicitadas(), ctx.getBarramentoRegra()
                        .getMensagens(), new EstoqueHelpper.ValidacoesEstoqueHandler() {

                    @Override
                    public boolean utilizaEventListenerEstoqueInsuf() {
                        return true;
                    }

                    @Override
                    public BigDecimal getQuantidadeEstoque(BigDecimal qtdEstoque, String valEst) {
                        // On update, the item's previous QTDNEG is added to the quantity the
                        // helper passes in: 8 in stock and an old quantity of 3 give 11. The old
                        // quantity counts as zero when zerarEstoqAnterior reports that product,
                        // control or a relevant location changed.
                        if (editando) {
                            BigDecimal oldQtdNeg = (BigDecimal) ctx.getPrePersistEntityState().getModifingFields().getOldValue("QTDNEG");
                            if (zerarEstoqAnterior(valEst, ctx.getPrePersistEntityState().getModifingFields()))
                                oldQtdNeg = BigDecimal.ZERO;
                            qtdEstoque = qtdEstoque.add(oldQtdNeg);
                        }

                        return qtdEstoque;
                    }

                    @Override
                    public void apagarSolicitacoesEvento(boolean apagarSolicitacoes) {
                        // Lets the helper switch off the final deletion of release requests for
                        // this call only.
                        EstoqueItem.this.apagarSolicitacaoEvento = apagarSolicitacoes;
                    }
                });
            } else if (ehProdutoSubstituido && !"S".equals(iteVO.asString("USOPROD"))
                    && "P-V".indexOf(tipoOperacaoVO.asString("TIPMOV")) > -1 && !"N".equals(grupoProdVO.asString("VALEST"))) {
                // Verifica se o produto tem estoque suficiente; se não houver,
                // abre o evento para troca-lo por um produto substituto.
                ComercialUtils.ResultadoValidaEstoque valEst = ComercialUtils.validaEstoque(cabVO.asBigDecimal("CODEMP"),
                        iteVO.asBigDecimal("CODLOCALORIG"), iteVO.asBigDecimal("CODPROD"), iteVO.asString("CONTROLE"),
                        null, true);

                // Compares stock with the negotiated quantity: 4 in stock against QTDNEG 5
                // triggers the swap, while 5 against 5 passes.
                boolean produtoSemEstoque = valEst.getQtdEst().doubleValue() < iteVO.asDouble("QTDNEG");
                if (produtoSemEstoque) {
                    Element eventElement = new Element("event");
                    String codProd = iteVO.asBigDecimal("CODPROD").toString();
                    String referencia = iteVO.asDymamicVO("Produto").asString("REFERENCIA");
                    eventElement.setAttribute("codProd", codProd);
                    eventElement.setAttribute("codEmp", cabVO.asBigDecimal("CODEMP").toString());
                    eventElement.setAttribute("descrProd", prodVO.asString("DESCRPROD"));
                    eventElement.setAttribute("referencia", StringUtils.getNullAsEmpty(referencia));
                    // While the duplication session property is set, the item fails with a message
                    // naming the product, and the reference when it is not empty, instead of
                    // raising the swap event.
                    if (JapeSession.getPropertyAsString("Cabecalho.nunota.duplicando") != null) {
                        String identificaProduto = !StringUtils.isEmpty(referencia)
                                ? "<b>[Produto: " + codProd + " / Referência: " + referencia + "]</b>"
                                : "<b>[Produto: " + codProd + "]</b>";
                        throw new Exception("Não foi possível duplicar o documento pois o item\n" + identificaProduto
                                + "\nnão tem estoque e deve ser substituído.");
                    }
                    // Otherwise the client gets the swap event with product, company, description
                    // and reference, and ServiceCanceledException stops the operation.
                    ServiceContext.getCurrent().addClientEvent(
                            "br.com.meldaria.mgecom.event.troca.item.por.produto.substituto", eventElement);
                    throw new ServiceCanceledException();
                }
            }

            // When the operation type has BLOQESTVENC set, the control record is fetched using the
            // FIFO location, the stock-minus-reservation option and the parent-report validity
            // parameters, together with the item's product, location, company, lot status and
            // control.
            if (tipoOperacaoVO.asBoolean("BLOQESTVENC")) {
                CentralFaturamento.ParamsEstControle params = new CentralFaturamento.ParamsEstControle();
                params.paramCodLocalFatFIFO = ((BigDecimal) MGECoreParameter
                        .getParameter("com.local.faturamento.com.fifo"));
                params.paramEstoqueMenosReserva = ((Boolean) MGECoreParameter
                        .getParameter("com.usar.estoque.menos.reserva.fat.estoque"));
                params.paramQtdDiasValidadeLaudoPai = ((BigDecimal) MGECoreParameter
                        .getParameter("com.qtd.dias.validade.laudo.pai"));
                params.codProd = iteVO.asBigDecimal("CODPROD");
                params.codLocal = iteVO.asBigDecimalOrZero("CODLOCALORIG");
                params.codEmp = iteVO.asBigDecimal("CODEMP");
                params.validaVencimentoLaudoEst = tipoOperacaoVO.asBoolean("VALVCTLAUDOEST");
                params.statusLote = EstoqueHelpper.getStatusLote(iteVO.asString("STATUSLOTE"));
                params.controle = iteVO.asString("CONTROLE");

                Map<String, Object> result = CentralFaturamento.getEstControle(jdbc, params);

                if (result != null) {
                    Timestamp dtVal = (Timestamp) result.get("DTVAL");
                    Timestamp today = new Timestamp(TimeUtils.getToday());

                    // A missing validity date counts as expired, as does any date before today's
                    // timestamp; a date equal to it passes.
                    if (dtVal == null || dtVal.compareTo(today) < 0) {
                        String labelControleEstoque = prodVO.asString("TITCONTEST");
                        String tipControleEstoque = prodVO.asString("TIPCONTEST");
                        // The label comes from the product's TITCONTEST unless TIPCONTEST is 'P',
                        // 'L' or 'V', which get fixed labels.
                        if ("P".equals(tipControleEstoque)) {
                            labelControleEstoque = "Parceiro";
                        } else if ("L".equals(tipControleEstoque)) {
                            labelControleEstoque = "Lote";
                        } else if ("V".equals(tipControleEstoque)) {
                            labelControleEstoque = "Data de Validade";
                        }

                        throw new Exception(String.format("Produto %s com data de validade vencida para o %s [%s].", params.codProd,
                                labelControleEstoque, result.get("CONTROLE")));
                    }
                }
            }


            // Reached only when nothing above threw; deletes event-10 requests for this note and
            // item sequence.
            if (apagarSolicitacaoEvento){
                LiberacaoAlcadaHelper.apagaSolicitacoEvento(10, cabVO.asBigDecimal("NUNOTA"), "TGFCAB", iteVO.asBigDecimal("SEQUENCIA"));
            }

        } finally {
            // Closes the session opened at the start on every exit, including the validation
            // exceptions thrown above.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns true when the previous quantity should be ignored on update: when product or control
     * changed, or when company or origin location changed and valEst occurs in "A-L-E", or when
     * origin location changed and valEst is 'S'. For example, VALEST 'S' with only CODEMP changed
     * returns false.
     */
    private boolean zerarEstoqAnterior(String valEst, ModifingFields modifingFields) {

        if (modifingFields.isModifing("CODPROD") || modifingFields.isModifing("CONTROLE"))
            return true;

        if ("A-L-E".indexOf(valEst) > -1) {
            if (modifingFields.isModifing("CODEMP") || modifingFields.isModifing("CODLOCALORIG"))
                return true;
        } else if ("S".equals(valEst)) {
            if (modifingFields.isModifing("CODLOCALORIG"))
                return true;
        }

        return false;
    }
}
