/*
 * Builds the menu item for the one ISS rate registration resource ID and returns null for any
 * other ID. Within a session and an open JDBC connection, it asks WorkspaceHelper for the controls
 * registered under that ID. It builds the item from each control that passes both the access check
 * and the license check, labelled with the control's parent path. When several controls pass, the
 * last one wins. Errors are printed, and whatever item was built by then is returned.
 */
package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.ArrayList;
import java.util.Map;

public class AliquotaIssItemMenu implements DynamicMenuManager.DynamicItemMenu {

	private static final String aliquotaISSresourceID = "br.com.meldaria.core.cad.aliquotasIss";
	
	@Override
	public WorkspaceHelper.ItemMenu getItemMenu(String resourceID, Map<String, String> pk) {
		
		WorkspaceHelper.ItemMenu itemMenu = null;
		
		if(aliquotaISSresourceID.equals(resourceID)) {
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
				// Each accessible control overwrites the previous result, so the item comes from
				// the last qualifying control in list order.
				for(WorkspaceHelper.Controle controle : controles) {
					if (workspaceHelper.hasAccess(controle, false) && workspaceHelper.hasLicenseAccess(controle)) {
						path = workspaceHelper.getParentPath(controle.nuControle);
						itemMenu = workspaceHelper.buildItemMenu(controle, path.pathWithDescricao.toString());
					}
				}
				
			} catch (Exception ignored) {
				ignored.printStackTrace();
			} finally {
				// The helper is released before the session it was opened under is closed, and
				// both run even after an exception.
				WorkspaceHelper.releaseResources(workspaceHelper);
				JapeSession.close(hnd);
			}
		}
		
		return itemMenu;
	}

}
