/*
 * Blocks changes to a Venda Mais order that already has a credit authorization when the change
 * raises the order value or switches the partner's CGC_CPF. It does this by posting a client event
 * with a message and throwing a registered ServiceCanceledException. Both methods use the same
 * gate: the session property, the system parameter, negotiation flag "S" and TIPMOV "P".
 * calculaValorNotaVendaMais supplies the current order value, which validaAlteracaoPedidoVendaMais
 * compares with the caller's valorNotaOld.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Element;

public class CabecalhoVendaMais {
    /**
     * Returns normally when the gate fails, when the order has no authorization to replace, or
     * when the value did not grow and the partner is unchanged. Otherwise it always ends by
     * throwing, after one client event has been added.
     */
    public static void validaAlteracaoPedidoVendaMais(DynamicVO newCabVo, DynamicVO oldCabVo, BigDecimal valorNotaOld) throws Exception {
        if (JapeSession.getPropertyAsBoolean("showClientEventAlteracaoValorVendaMais", false)
                && MGECoreParameter.getParameterAsBoolean("fin.habilitar.servico.venda.mais")
                && "S".equals(newCabVo.asString("TipoNegociacao.EXVENDAMAIS"))
                && "P".equals(newCabVo.asString("TIPMOV"))) {
            JsonObject infoAuthorizationReplace = VendaMaisHelper.buscaInfoAuthorizationReplace(newCabVo.asBigDecimal("NUNOTA"));
            Boolean isAutorizacao = infoAuthorizationReplace.get("isAutorizacao").getAsBoolean();
            if (isAutorizacao) {
                BigDecimal valorNota = calculaValorNotaVendaMais(newCabVo);

                ServiceContext serviceContext = ServiceContext.getCurrent();
                // A rise in value or any change of CGC_CPF triggers the prompt. Example: old 500
                // and new 520 prompts; new 480 with the same CGC_CPF passes silently.
                if (valorNota.compareTo(valorNotaOld) > 0 || !newCabVo.asString("Parceiro.CGC_CPF").equals(oldCabVo.asString("Parceiro.CGC_CPF"))){
                    Element mensagem = new Element("mensagem");
                    // The partner's limit is fetched only after a change is detected, so unchanged
                    // saves make no limit lookup.
                    BigDecimal valorLimite = VendaMaisHelper.buscaValorLimiteApi(newCabVo.asString("Parceiro.CGC_CPF"));
                    // Example: limit 1000 and value 1200 gives the "sem.limite" message; limit
                    // 1500 gives the reversal warning instead.
                    if (valorLimite.compareTo(valorNota) < 0){
                        // Both keys of the pair are removed before one is added, so an event left
                        // from an earlier attempt under the other screen's key does not remain
                        // beside the new one.
                        serviceContext.removeClientEvent("br.com.meldaria.modelcore.comercial.centrais.alteracao.pedido.venda.mais.item.sem.limite");
                        serviceContext.removeClientEvent("br.com.meldaria.modelcore.comercial.centrais.alteracao.pedido.venda.mais.sem.limite");
                        mensagem.addContent("Ajuste o tipo de negociação ou mantenha o valor original do pedido. O novo valor do pedido não suporta o limite Venda mais disponível para esse parceiro.");
                        // The session property isItem selects the item-screen event key over the
                        // header key.
                        if (JapeSession.getPropertyAsBoolean("isItem", false)){
                            serviceContext.addClientEvent("br.com.meldaria.modelcore.comercial.centrais.alteracao.pedido.venda.mais.item.sem.limite", mensagem);
                        } else {
                            serviceContext.addClientEvent("br.com.meldaria.modelcore.comercial.centrais.alteracao.pedido.venda.mais.sem.limite", mensagem);
                        }
                    } else {
                        serviceContext.removeClientEvent("br.com.meldaria.modelcore.comercial.centrais.alteracao.pedido.venda.mais.item");
                        serviceContext.removeClientEvent("br.com.meldaria.modelcore.comercial.centrais.alteracao.pedido.venda.mais");
                        mensagem.addContent(" Ao confirmar as alterações, a autorização de crédito Venda Mais atual será estornada.");
                        if (JapeSession.getPropertyAsBoolean("isItem", false)){
                            serviceContext.addClientEvent("br.com.meldaria.modelcore.comercial.centrais.alteracao.pedido.venda.mais.item", mensagem);
                        } else {
                            serviceContext.addClientEvent("br.com.meldaria.modelcore.comercial.centrais.alteracao.pedido.venda.mais", mensagem);
                        }
                    }
                    // Reached from both branches, so the save is cancelled whether the limit is
                    // short or enough, and the client event carries the explanation.
                    throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E07814", new ServiceCanceledException());
                }
            }
        }
    }

    /**
     * Returns zero when the gate fails. Otherwise it sums VLRLIQUIDO of the Financeiro rows with
     * RECDESP 1, no DHBAIXA and a non-zero DESDOBRAMENTO. Example: rows (1, open, "1", 100), (1,
     * open, "0", 50) and (-1, open, "2", 30) give 100.
     */
    public static BigDecimal calculaValorNotaVendaMais(DynamicVO cabVo) throws Exception {
        BigDecimal valorNotaOld = BigDecimal.ZERO;
        if (JapeSession.getPropertyAsBoolean("showClientEventAlteracaoValorVendaMais", false)
                && MGECoreParameter.getParameterAsBoolean("fin.habilitar.servico.venda.mais")
                && "S".equals(cabVo.asString("TipoNegociacao.EXVENDAMAIS"))
                && "P".equals(cabVo.asString("TIPMOV"))) {

            Collection<DynamicVO> financeirosOld = cabVo.asCollection("Financeiro");
            valorNotaOld = financeirosOld.stream()
                    .filter(financeiro -> financeiro.asInt("RECDESP") == 1
                            && financeiro.asTimestamp("DHBAIXA") == null
                            && Integer.valueOf(financeiro.asString("DESDOBRAMENTO")) != 0)
                    .map(financeiro -> financeiro.asBigDecimal("VLRLIQUIDO"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        return valorNotaOld;
    }
}
