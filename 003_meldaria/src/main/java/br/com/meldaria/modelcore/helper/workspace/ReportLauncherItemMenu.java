/*
 * Resolves a report-launcher resource ID that carries a report number into a menu item whose
 * caption is that report's description. getItemMenu parses the number, opens a Jape session, loads
 * the Relatorio entity with that number as its primary key, and builds the item. The session is
 * closed in the finally block on every path.
 */
package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportLauncherItemMenu implements DynamicMenuManager.DynamicItemMenu {
	private static final String ONCLICK = "/mge/ReportLauncher.flex?nuRfe={0}&resourceID=${resourceID}&mgeSession=${mge.session.id}";

	/**
	 * Group 1 is the launcher ID without its suffix, and group 2 is the report number. For
	 * example, "br.com.meldaria.controls.ReportLauncher_15" gives resourceID
	 * "br.com.meldaria.controls.ReportLauncher", the full string as controlResourceID, and
	 * nuRfe=15.
	 */
	private static final Pattern regexResourceID = Pattern.compile("(br.com.meldaria.controls.ReportLauncher)_([0-9]+)",
			Pattern.DOTALL + Pattern.CASE_INSENSITIVE);

	@Override
	public WorkspaceHelper.ItemMenu getItemMenu(String resourceID, Map<String, String> pk) {
		Matcher m = regexResourceID.matcher(resourceID);
		if (m.find()) {
			String origResourceID = m.group(1);
			BigDecimal nuRfe = new BigDecimal(m.group(2));

			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				// If the lookup throws, or the dereference of reportVO below fails, the catch
				// swallows the exception and the method ends with null, as it does when no match
				// is found.
				RelatorioVO reportVO = (RelatorioVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[]{nuRfe}, RelatorioVO.class);
				
				WorkspaceHelper.ItemMenu menu = new WorkspaceHelper.ItemMenu();
				menu.id = BigDecimal.valueOf(-1);
				menu.controlResourceID = resourceID;
				menu.resourceID = origResourceID;
				menu.descricao = reportVO.getDESCRICAO();
				// Only {0} is replaced here; the ${...} placeholders stay in the returned string
				// unchanged.
				menu.onclick = ONCLICK.replace("{0}", nuRfe.toString());
				menu.contexto = "mge";
				
				return menu;
			} catch (Exception ignore) {
			} finally {
				JapeSession.close(hnd);
			}
		}
		return null;
	}
}
