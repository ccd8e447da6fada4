/*
 * Builds a menu entry that opens the dashboard viewer for one gadget. The gadget number comes from
 * the digits after preview_ in the resource ID, and the title comes from the TITULO of the Gadget
 * entity.
 */
package br.com.meldaria.modelcore.helper.workspace;

import static java.util.regex.Pattern.CASE_INSENSITIVE;
import static java.util.regex.Pattern.DOTALL;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.workspace.DynamicMenuManager.DynamicItemMenu;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper.ItemMenu;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DashboardViewerItemMenu implements DynamicItemMenu {

	private static final String ONCLICK = "/mge/DashboardViewer.flex?resourceID={0}&nuGdg={1}&mgeSession=${mge.session.id}";
	private static final Pattern regexResourceID = Pattern.compile("br.com.meldaria.dashboard.preview_([0-9]+)", CASE_INSENSITIVE | DOTALL );

	@Override
	public ItemMenu getItemMenu(String resourceID, Map<String, String> pk) {
		Matcher m = regexResourceID.matcher(resourceID);
		// find() allows text around the match; for ...dashboard.preview_42 the gadget number is
		// 42, and the URL gets nuGdg=42.
		if(m.find()) {
			BigDecimal nuGadget = new BigDecimal(m.group(1));
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				DynamicVO gadgetVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Gadget", new Object[] { nuGadget });
				ItemMenu menu = new ItemMenu();
				menu.id = new BigDecimal(-1);
				menu.controlResourceID = resourceID;
				menu.resourceID = menu.controlResourceID;
				menu.descricao = "Gadget ["+gadgetVO.asString("TITULO")+"]";
				menu.onclick = ONCLICK.replace("{0}", resourceID).replace("{1}", nuGadget.toString());
				menu.contexto = "mge";
				return menu;
			} catch (Exception e) {
			}  finally {
				// Closes the Jape session on every path; a lookup failure or any exception while
				// building the menu ends in the return null below.
				JapeSession.close(hnd);
			}
		}
		return null;
	}
}
