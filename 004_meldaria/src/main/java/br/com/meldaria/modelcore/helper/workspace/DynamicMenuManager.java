/*
 * Keeps a fixed list of menu providers and resolves a resource ID by asking each provider in
 * registration order. The first non-null ItemMenu wins, so the order decides which provider
 * handles an ID that several would accept.
 */
package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper.ItemMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicMenuManager {
	private static List<DynamicItemMenu> items = new ArrayList<DynamicMenuManager.DynamicItemMenu>();

	static {
		items.add(new DashboardViewerItemMenu());
        	items.add(new CentralNotasItemMenu());
        	items.add(new SimulacaoRenegociacaoItemMenu());
        	items.add(new ReportLauncherItemMenu());
		items.add(new QuestionarioPreviewItemMenu());
		items.add(new AliquotaIssItemMenu());
		items.add(new GerenteOnlineItemMenu());
		items.add(new FlowPreviewFormItemMenu());
	}
	
	public static ItemMenu get(String resourceID) {
		return get(resourceID, null);
	}

	/**
	 * Returns null when no provider matches; the one-argument form passes a null pk.
	 */
	public static ItemMenu get(String resourceID, Map<String, String> pk) {
		for(DynamicItemMenu item: items) {
			ItemMenu itemMenu = item.getItemMenu(resourceID, pk);
			if(itemMenu != null) {
				return itemMenu;
			}
		}
		return null;
	}

	public static interface DynamicItemMenu {
		public ItemMenu getItemMenu(String resourceID, Map<String, String> pk);
	}
}
