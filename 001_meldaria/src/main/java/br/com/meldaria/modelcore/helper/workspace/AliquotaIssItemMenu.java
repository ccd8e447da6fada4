/*
 * Resolves the menu item for the ISS rate resource ID and returns null for any other ID. It opens
 * a session and a JDBC session, loads the controls registered for that resource, and builds the
 * item from an accessible control. A control counts as accessible only when both the access check
 * and the license check pass. Exceptions are printed, and the method then returns whatever item
 * had been built so far. The helper and the session are released in finally.
 */
package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.ArrayList;
import java.util.Map;

/**
 * <p>
 * Monta o DxItemMenu da Aliquota de ISS
 * </p>
 */
public class AliquotaIssItemMenu implements DynamicMenuManager.DynamicItemMenu {
	private static final String aliquotaISSresourceID = "br.com.meldaria.core.cad.aliquotasIss" ;
	public AliquotaIssItemMenu() {}

	@Override
	public WorkspaceHelper.ItemMenu getItemMenu(String resourceID,Map<String,String> pk) {		
		WorkspaceHelper.ItemMenu itemMenu = null;
		if (aliquotaISSresourceID.equals(resourceID)) {
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			WorkspaceHelper workspaceHelper = null;
			try {
				hnd = JapeSession.open();

				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				workspaceHelper = new WorkspaceHelper(jdbc);
				workspaceHelper.setLoadPksItemsMenu(true);
				ArrayList<WorkspaceHelper.Controle> controles = workspaceHelper.getControlesByID(resourceID);
				WorkspaceHelper.ParentPath path = null;
				// Every control that passes both checks overwrites the item, so the last
				// accessible control in the list wins. With none, the result is null.
				for (WorkspaceHelper.Controle controle : controles) {
					if ((workspaceHelper.hasAccess(controle, false) && workspaceHelper.hasLicenseAccess(controle))) {
						path = workspaceHelper.getParentPath(controle.nuControle);
						itemMenu = workspaceHelper.buildItemMenu(controle, path.pathWithDescricao.toString());
					}
				}
			} catch (Exception ignored) {
				ignored.printStackTrace();
			} finally {
				// The helper's resources are released before the session is closed.
				WorkspaceHelper.releaseResources(workspaceHelper);
				JapeSession.close(hnd);
			}
		}
		return itemMenu;
	}

}
