/*
 * Builds the menu entry for the workflow form preview screen, accepted only for the exact preview
 * resource ID. Values from pk are copied into the numbered placeholders of the onclick URL. The
 * title is read through I18nManager inside a Jape session, which the finally block closes.
 */
package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper.ItemMenu;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Map;

public class FlowPreviewFormItemMenu implements DynamicMenuManager.DynamicItemMenu {

    /**
     * The {0} to {6} placeholders are replaced with String.replace, not a formatter, while
     * ${mge.session.id} is left untouched.
     */
    private static final String ONCLICK = "/workflow/FlowPreviewForm.xhtml5?resourceID={0}&codprn={1}&versao={2}&idElemento={3}&mgeSession=${mge.session.id}&processName={4}&taskName={5}&inicialization={6}";
    private static final String resourceIDFlow = "br.com.meldaria.forms.processo.preview";

    @Override
    public ItemMenu getItemMenu(String resourceID, Map<String, String> pk) {
        if (resourceIDFlow.equals(resourceID)) {
            SessionHandle hnd = null;
            JdbcWrapper jdbc = null;
            try {
                hnd = JapeSession.open();
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                BigDecimal codprn = BigDecimalUtil.getBigDecimal(pk.get("CODPRN"));
                BigDecimal versao = BigDecimalUtil.getBigDecimal(pk.get("VERSAO"));
                String processName = StringUtils.transformUTF8(pk.get("PROCESSNAME"));
                String taskName = StringUtils.transformUTF8(pk.get("TASKNAME"));
                // parseBoolean yields true only for the text true in any case; a missing or
                // different value gives false.
                Boolean inicializacao = Boolean.parseBoolean(pk.get("INICIALIZATION"));
                ItemMenu menu = new ItemMenu();
                menu.id = new BigDecimal(-1);
                menu.controlResourceID = resourceID;
                menu.resourceID = menu.controlResourceID;
                menu.descricao = I18nManager.getInstance().getDescricao(jdbc, "FlowFormsPreview", "Pré-visualização");;
                menu.contexto = "mgeworkflow";
                // intValue drops any fraction of CODPRN and VERSAO, so 3.5 becomes 3. A null
                // IDELEMENTO, PROCESSNAME or TASKNAME makes replace throw a NullPointerException.
                menu.onclick = ONCLICK
                        .replace("{0}", resourceID)
                        .replace("{1}", StringUtils.getEmptyAsNull(codprn.intValue()))
                        .replace("{2}", StringUtils.getEmptyAsNull(versao.intValue()))
                        .replace("{3}", pk.get("IDELEMENTO"))
                        .replace("{4}", processName)
                        .replace("{5}", taskName)
                        .replace("{6}", StringUtils.getEmptyAsNull(inicializacao));
                return menu;
            } catch (Exception ignored) {
                // Any exception, such as one from a missing pk entry, is printed, and the method
                // then returns null.
                ignored.printStackTrace();
            } finally {
                // Closes the JDBC session before the Jape session, the reverse of the order in
                // which they were obtained.
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
            }
        }
        return null;
    }

}
