/*
 * Adds a low-importance incompatible-browser notice to the user's HTTP session, at most once per
 * session, when the session's stored user agent parses to the browser name "Mozilla". The method
 * executar reads and writes session attributes: one flag keyed by ID_AVISO, the "userAgent"
 * string, and the notice list kept by AvisoSistemaHelper. The notice text switches from a future
 * cut-off date to an already-unsupported message once the current year passes 2019. Its help link
 * differs according to the application profile.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.UserAgentUtils;

import java.util.Calendar;

public class AvisoDescontinuidadeIE implements IAvisoSistemaCtx {
    private static final String ID_AVISO = "SYS_VALIDACAO_NAV_IE";

    @Override
    public void executar(ServiceContext ctx) throws Exception {
        // A non-null flag means the notice was already queued in this session, so later calls stop
        // here and never add a duplicate.
        if(ctx.getHttpRequest().getSession().getAttribute(ID_AVISO) != null)
            return;
        String userAgent = null;
        // Without a stored user agent nothing is added and the flag stays unset, so a later call
        // with the attribute present will still evaluate the browser.
        if(ctx.getHttpRequest().getSession().getAttribute("userAgent") != null) {
            userAgent = (String) ctx.getHttpRequest().getSession().getAttribute("userAgent");
            UserAgentUtils.BrowserInfo bri = UserAgentUtils.getBrowserInfo(userAgent);
            if("Mozilla".equals(bri.getName())) {
                AvisoSistemaHelper.AvisoSistema aviso = new AvisoSistemaHelper.AvisoSistema();
                aviso.setTitulo("Navegador incompatível");
                StringBuilder descricaoHtml = new StringBuilder();
                descricaoHtml.append("Verificamos que a versão do seu navegador é incompatível.");
                if(isDiscontinued()) {
                    descricaoHtml.append(" <strong>O navegador Internet Explorer não é mais suportado</strong>.");
                }else{
                    descricaoHtml.append(" A partir de <strong>01/01/2020</strong> o Internet Explorer não será mais suportado.");
                }
                descricaoHtml.append("<br/> Para uma melhor experiência de uso recomendamos a utilização de um navegador homologado.");
                aviso.setDescricao(descricaoHtml.toString());
                aviso.setIdentificador(ID_AVISO);
                aviso.setImportancia(IAvisoSistema.Importancia.BAIXA.intValue());
                StringBuilder solucaoStb = new StringBuilder();
                solucaoStb.append(" Para saber mais acesse: <a target='_blank' href='");
                // The help link depends on the active application profile, so two installations of
                // different profiles show different solution URLs.
                if( ApplicationProfileManager.getInstance().isMeldariaW() ) {
                    solucaoStb.append("https://ajuda.produto-a.example/hc/pt-br/articles/360037225074");
                }
                else {
                    solucaoStb.append("https://ajuda.produto-b.example/hc/pt-br/articles/360037225254");
                }
                solucaoStb.append("'>Descontinuidade do Internet Explorer</a>");
                aviso.setSolucao(solucaoStb.toString());
                // Setting the flag makes any later executar call in this session return at the
                // first check.
                ctx.getHttpRequest().getSession().setAttribute(ID_AVISO, Boolean.TRUE);
                AvisoSistemaHelper.addAvisoSessao(aviso, ctx.getHttpRequest().getSession());
                ctx.getHttpRequest().getSession().setAttribute(ID_AVISO, Boolean.TRUE);
            }
        }
    }

    /**
     * The comparison uses the calendar year in the JVM's default time zone: in 2019 it returns
     * false, and in 2020 or any later year it returns true.
     */
    private boolean isDiscontinued() {
        Calendar calendarNow = Calendar.getInstance();
        return calendarNow.get(Calendar.YEAR) > 2019;
    }

    public static void main(String[] args) throws Exception {
    }
}
