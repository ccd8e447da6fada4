/*
 * Builds a menu item for a dashboard preview resource ID. It takes the gadget number from the
 * digits after the preview prefix and opens a session to load the Gadget entity, whose TITULO goes
 * into the description. The click URL carries both the full resource ID and the gadget number. It
 * returns null when the ID does not match or when any lookup step throws.
 */
package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DashboardViewerItemMenu implements DynamicMenuManager.DynamicItemMenu {
	private static final String ONCLICK = "/mge/DashboardViewer.flex?resourceID={0}&nuGdg={1}&mgeSession=${mge.session.id}";

	/**
	 * find() is used, so the pattern may match anywhere inside the ID, and its unescaped dots
	 * match any character; group 1 holds only the digits.
	 */
	private static final Pattern regexResourceID = Pattern.compile(
			"br.com.meldaria.dashboard.preview_([0-9]+)", Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);

	@Override
	public WorkspaceHelper.ItemMenu getItemMenu(String resourceID, Map<String, String> pk) {
		Matcher m = regexResourceID.matcher(resourceID);

		if (m.find()) {
			BigDecimal nuGadget = new BigDecimal(m.group(1));

			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				
				DynamicVO gadgetVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Gadget", new Object[] { nuGadget });

				WorkspaceHelper.ItemMenu menu = new WorkspaceHelper.ItemMenu();
				menu.id = new BigDecimal(-1);
				menu.controlResourceID = resourceID;
				menu.resourceID = menu.controlResourceID;
				menu.descricao = "Gadget ["+gadgetVO.asString("TITULO")+"]";
				// Plain string replacement of the literal placeholders, so a resource ID ending in
				// preview_12 yields nuGdg=12 next to the unchanged resourceID.
				menu.onclick = ONCLICK.replace("{0}", resourceID).replace("{1}", nuGadget.toString());
				menu.contexto = "mge";

				return menu;
			} catch (Exception e) {
				return null;
			} finally {
				// The session is closed on every path out of the try, including the early returns.
				JapeSession.close(hnd);
			}
		}
		
		return null;
	}
}
