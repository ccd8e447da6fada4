/*
 * Service that returns cash-flow card data as JSON embedded in the XML response. For the current
 * user it loads the cash-flow parameters and an optional saved card configuration, which it parses
 * with Gson when present. It then asks FluxoDeCaixaHelper for the chart and writes the chart,
 * serialized as JSON, into a CDATA json element of the body. The JDBC wrapper and the Jape session
 * are closed in finally, and errors are rewrapped by MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dashboard.Chart;
import br.com.meldaria.modelcore.dashboard.FluxoDeCaixaHelper;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Map;

import javax.ejb.SessionBean;

public class FluxoDeCaixaCardSPBean  extends BaseSPBean implements SessionBean{
    private static final long serialVersionUID = -7091946028339368335L;

    /**
     * Método que traz os dados do Card Flow.
     * @param ctx Service Context com as variáveis necessárias para a execução
     * @throws MGEModelException Exception com o tratamento de erros da classe MGE
     */
	public void getData(ServiceContext ctx) throws MGEModelException {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            // The current user's ID keys both the parameter lookup and the configuration lookup,
            // so each user sees their own settings.
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            Map<String, String> cashFlowConfig = FluxoDeCaixaHelper.getCashFlowParameters(codUsu);
            String config = ConfigUtils.getConfigAsString(codUsu, "br.com.meldaria.evo.cards.fluxoDeCaixa");
            SmartCardsHelper.Config cardConfig = null;
            
            // With no stored configuration, cardConfig stays null and the helper receives null.
            if (config != null)
                cardConfig = new Gson().fromJson(config, SmartCardsHelper.Config.class);
            
            Chart chart = FluxoDeCaixaHelper.getChartDataCard(cashFlowConfig, cardConfig);
            
            // Salva o resultado no bodyElement
            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", new Gson().toJson(chart));

        } catch (Exception e) { 
        	MGEModelException.throwMe(e);
        } finally {
            // The wrapper is closed before the session, the reverse of the order in which they
            // were obtained.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
}
