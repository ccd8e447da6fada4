/*
 * Builds JDOM action elements from BotaoAcao rows, and through getSource alone from event rows
 * too. loadActions queries an entity's buttons in ORDEM order and filters each by its RESOURCEID
 * pattern. When access control applies, it also filters by the current user's authorization, then
 * appends getSource's element for each remaining row. The type constants are matched against the
 * TIPO column, and only LAUNCHER changes how the element is built.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.menu.ResourceIdFilter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.util.Collection;

import org.jdom.Element;

public class ActionsButtonLoader {
	public static final String LAUNCHER = "LC";
	public static final String STORED_PROCEDURE = "SP";
	public static final String SCRIPT = "SC";
	public static final String ROTINA_JAVA = "RJ";

	public static Element getSource(DynamicVO vo) throws Exception {
		return getSource(vo, false);
	}

	public static Element getSource(DynamicVO vo, boolean isEvento)
			throws Exception {
		String tipo = vo.asString("TIPO");

		Element source = new Element("action");
		source.setAttribute("description", vo.asString("DESCRICAO"));
		source.setAttribute("type", tipo);

		// IDBTNACAO is read only when isEvento is false, so event rows get no actionID attribute.
		if (!isEvento)
			source.setAttribute("actionID", vo.asBigDecimal("IDBTNACAO")
					.toString());

		char[] sourceConfig = (char[]) vo.getProperty("CONFIG");
		// Without CONFIG, the action carries only description, type and, for buttons, actionID.
		if (sourceConfig != null) {
			Element configElem = XMLUtils.buildDocumentFromString(
					new String(sourceConfig)).getRootElement();

			if (LAUNCHER.equals(tipo)) {
				// Launcher configs must contain a laucher child with a resourceID attribute, which
				// is copied up onto the action; if either is missing, these required lookups
				// throw.
				Element launcherElem = XMLUtils.getRequiredChild(
						configElem, "laucher");
				source.setAttribute("resourceID", XMLUtils
						.getRequiredAttributeAsString(launcherElem,
								"resourceID"));
			}

			// detach removes the root from its parsed Document, because JDOM refuses to add an
			// element that still has a parent.
			source.addContent(configElem.detach());
		}

		return source;
	}

	public static Element loadActions(EntityFacade dwfFacade, String resourceID,
			String entityName, String accessResourceID) throws Exception {
		return loadActions(dwfFacade, resourceID, entityName, accessResourceID,
				false);
	}

	public static Element loadActions(EntityFacade dwfFacade, String resourceID,
			String entityName, String accessResourceID,
			boolean ignoreControleAcesso) throws Exception {
		Collection<DynamicVO> actions = null;
		// A null entityName skips the query and returns an empty actions element.
		if (entityName != null) {
			FinderWrapper finder = new FinderWrapper("BotaoAcao",
					" this.NOMEINSTANCIA = ? ", new Object[] { entityName });
			finder.setOrderBy("ORDEM");
			actions = dwfFacade.findByDynamicFinderAsVO(finder);
		}

		Element actionsElem = new Element("actions");
		if (actions != null) {
			for (DynamicVO act : actions) {
				ResourceIdFilter filter = new ResourceIdFilter(
						StringUtils.getEmptyAsNull(act
								.asString("RESOURCEID")));

				// Rows with an empty RESOURCEID pass null to the filter; whatever the filter
				// rejects is dropped before any access check.
				if (filter.acept(resourceID)) {
					if ((ignoreControleAcesso)
							|| (!(act.asBoolean("CONTROLAACESSO")))) {
						actionsElem.addContent(getSource(act));
					} else {
						// The permission key is accessResourceID, or resourceID when that is null,
						// plus the button id: "app.x" with IDBTNACAO 12 gives "app.x.12". The
						// button is added only if the current user holds "C" on that key.
						String resourceAccess = (accessResourceID != null) ? accessResourceID
								: resourceID;
						resourceAccess = resourceAccess + "."
								+ act.asInt("IDBTNACAO");
						MGEAuthorizationManager.MGEResourceAuthorization auth = MGEAuthorizationManager
								.getMGEResourceAuthorization(
										resourceAccess, AuthenticationInfo
										.getCurrent().getUserID());
						if (auth.hasAuthorization("C"))
							actionsElem.addContent(getSource(act));
					}
				}
			}
		}

		return actionsElem;
	}
}
