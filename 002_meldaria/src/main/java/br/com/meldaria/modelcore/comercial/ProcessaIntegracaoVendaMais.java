/*
 * Decides which Venda Mais authorization step runs before a note is confirmed. The feature needs
 * the global parameter plus the Venda Mais flags on both the negotiation type and the operation
 * type. TIPMOV P always triggers processing. TIPMOV V validates an existing authorization, or
 * processes one when none is found through the note's CompraVendavariosPedido link to its
 * CabecalhoNotaVendaMais origin.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Objects;

public class ProcessaIntegracaoVendaMais {

    public static boolean vendaMaisHabilitado(DynamicVO cabVO) throws Exception {
        // The parameter is read first, so when the feature is off the VO fields are never read.
        return MGECoreParameter.getParameterAsBoolean("fin.habilitar.servico.venda.mais") &&
                cabVO.asBoolean("TipoNegociacao.EXVENDAMAIS") &&
                cabVO.asBoolean("TipoOperacao.USAVENDAMAIS");
    }

    public static void antesConfirmacaoNota(DynamicVO cabVO) throws Exception {
        if (!vendaMaisHabilitado(cabVO)) {
            return;
        }

        // Any TIPMOV other than P or V leaves the note untouched.
        if ("P".equals(cabVO.asString("TIPMOV"))) {
            VendaMaisHelper.processaAuthorizationVendaMais(cabVO.asBigDecimal("NUNOTA"));
        } else if ("V".equals(cabVO.asString("TIPMOV"))) {
            if (autorizacaoProcessada(cabVO.asBigDecimal("NUNOTA"))) {
                VendaMaisHelper.validaAuthorizationVendaMais(cabVO.asBigDecimal("NUNOTA"));
            } else {
                VendaMaisHelper.processaAuthorizationVendaMais(cabVO.asBigDecimal("NUNOTA"));
            }
        }
    }

    public static boolean autorizacaoProcessada(BigDecimal nuNota) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Only one link row is fetched, and its NUNOTAORIG names the header whose authorization
        // code is checked.
        FinderWrapper finderCompraVendaVariosPedido = new FinderWrapper("CompraVendavariosPedido", "NUNOTA = ?", new Object[]{nuNota});
        finderCompraVendaVariosPedido.setMaxResults(1);
        Collection<DynamicVO> retornoCompraVendaVariosPedido = dwfEntityFacade.findByDynamicFinderAsVO(finderCompraVendaVariosPedido);

        if (retornoCompraVendaVariosPedido.isEmpty()) {
            return false;
        }
        DynamicVO compraVenda = retornoCompraVendaVariosPedido.iterator().next();

        try {
            PersistentLocalEntity cabVendaMaisEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNotaVendaMais", new Object[]{compraVenda.asBigDecimal("NUNOTAORIG")});
            DynamicVO cabVendaMaisVO = (DynamicVO) cabVendaMaisEntity.getValueObject();
            return Objects.nonNull(cabVendaMaisVO.asString("CODAUTORIZACAOVENDAMAIS"));
        }
        catch (Exception e)
        {
            // Any failure while loading that header counts as not processed, so a V note falls
            // back to processing.
            return false;
        }

    }
}
