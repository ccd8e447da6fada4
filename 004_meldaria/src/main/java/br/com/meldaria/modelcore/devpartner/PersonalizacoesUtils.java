/*
 * Wraps a failure raised by a customization into an MGEModelException. Its message joins two HTML
 * parts with a fixed marker: first a Base64-encoded block naming the action type and the action's
 * name, then a localized subtitle followed by the exception's own message.
 */
package br.com.meldaria.modelcore.devpartner;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.ExcecaoUtil;

public class PersonalizacoesUtils {

    /**
     * The customization block comes first and is encoded, while the exception part after the
     * marker stays as plain HTML.
     */
    public static MGEModelException buildMsg(Personalizacao per, Throwable e) {
        return MGEModelException.prettyMsg(buildHtmlMoreMsg(per) + "____PERSONALIZATION____" + buildHtmlMsg(e), e);
    }

    private static String buildHtmlMsg(Throwable e) {
        StringBuffer html = new StringBuffer();
        html.append("<b>").append(I18nServerSideBundle.getString("msgSubTituloPersonalizacao", PersonalizacoesUtils.class)).append("</b>").append("<br>");
        html.append(ExcecaoUtil.getMessageFromException(e));
        return html.toString();
    }

    private static String buildHtmlMoreMsg(Personalizacao per) {
        StringBuffer html = new StringBuffer();
        String lblTipo = I18nServerSideBundle.getString("lblTipoPersonalizacao", PersonalizacoesUtils.class);
        String lblNome = I18nServerSideBundle.getString("lblNomePersonalizacao", PersonalizacoesUtils.class);
        String tipo = per.getTipo().getTipo();
        String nome = "";
        // The name shown depends on the action type: STORED_PROCEDURE shows procName, SCRIPT shows
        // the description and ROTINA_JAVA shows the class name.
        if (per.getTipo().equals(TipoAcao.STORED_PROCEDURE)) {
            nome = per.getProcName();
        } else if (per.getTipo().equals(TipoAcao.SCRIPT)) {
            nome = per.getDescricao();
        } else if (per.getTipo().equals(TipoAcao.ROTINA_JAVA)) {
            nome = per.getClasse();
        }

        html.append("<b>").append(lblTipo).append(":</b> ").append(tipo).append("<br/> <b>").append(lblNome).append(": </b> ").append(nome);
        // getBytes() without a charset encodes the text with the platform default encoding before
        // the Base64 step.
        return Base64Impl.encode(html.toString().getBytes());
    }

}
