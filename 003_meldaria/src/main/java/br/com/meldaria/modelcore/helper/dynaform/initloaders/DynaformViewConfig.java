/*
 * Reports to the dynaform initializer whether an entity is a database view, under the key
 * "<resourceID>.isView". When no entity name is given, loadConfig answers false without any
 * lookup. Otherwise isView opens a Jape session, gets the entity's DAO from the DWF facade and
 * reads the view flag from its entity metadata, closing the session in a finally block.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;

public class DynaformViewConfig implements DynaformInitializeConfigLoader {

	private static final String CONFIG_KEY = "isView";

	@Override
	public String getKey(BigDecimal userID, String resourceID, String entityName) {
		return resourceID + "." + CONFIG_KEY;
	}

	@Override
	public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName, DynaformInitMetadata metadata) {

		if (entityName == null)
			return new DynaformInitializeHelper.DynaformConfig(resourceID + "." + CONFIG_KEY,
					new JsonPrimitive(false));
		return new DynaformInitializeHelper.DynaformConfig(resourceID + "." + CONFIG_KEY,
				new JsonPrimitive(isView(entityName)));
	}

	/**
	 * Any exception from opening the session or looking up the DAO, for example an entity name the
	 * facade does not know, is turned into false rather than propagated, so callers cannot tell a
	 * failure from a real non-view.
	 */
	public boolean isView(String entityName) {
		// Obtém a instância do facade de entidades
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			EntityDAO entityDao = dwfEntityFacade.getDAOInstance(entityName);

			return entityDao.getEntity().isView();

		} catch (Exception e) {
			return false;
		}finally {
			JapeSession.close(hnd);
		}
	}

}
