/*
 * Sends a resource ID to the registered dynamic menu handlers and returns the first item one of
 * them builds, or null when none matches.
 */
package br.com.meldaria.modelcore.helper.workspace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicMenuManager {

	public interface DynamicItemMenu {
		WorkspaceHelper.ItemMenu getItemMenu(String resourceID, Map<String, String> pk);
	}

	/**
	 * Order matters: handlers are asked in this sequence and the first non-null result wins, so a
	 * later handler is never reached for an ID that an earlier one claims.
	 */
	private static List<DynamicItemMenu> items = new ArrayList<>();
	static {
		items.add(new DashboardViewerItemMenu());
		items.add(new CentralNotasItemMenu());
		items.add(new SimulacaoRenegociacaoItemMenu());
		items.add(new ReportLauncherItemMenu());
		items.add(new QuestionarioPreviewItemMenu());
		items.add(new AliquotaIssItemMenu());
		items.add(new GerenteOnlineItemMenu());
	}

	public static WorkspaceHelper.ItemMenu get(String resourceID) {
		return get(resourceID, null);
	}

	public static WorkspaceHelper.ItemMenu get(String resourceID, Map<String, String> pk) {
		for (DynamicItemMenu item : items) {
			WorkspaceHelper.ItemMenu itemMenu = item.getItemMenu(resourceID, pk);
			if (itemMenu != null)
				return itemMenu;
		}
		return null;
	}
}
