/*
 * Reports whether the entity behind a dynaform is a database view, under the key
 * "<resourceID>.isView". loadConfig short-circuits to false when no entity name is given.
 * Otherwise isView opens a Jape session, loads the entity's DAO from the DWF facade and reads its
 * metadata flag. isView also returns false whenever any lookup step throws.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO;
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
        // Without an entity name there is nothing to inspect, so no session is opened.
        if (entityName == null) return new DynaformConfig(resourceID + "." + CONFIG_KEY, new JsonPrimitive(false));

        return new DynaformConfig(resourceID + "." + CONFIG_KEY, new JsonPrimitive(isView(entityName)));
    }

    /**
     * Any exception, such as an entity name with no DAO, gives false instead of propagating. The
     * finally block closes the session on both the success and the failure paths.
     */
    public boolean isView(String entityName) {
            SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                EntityDAO entityDao = dwfEntityFacade.getDAOInstance(entityName);
                return entityDao.getEntity().isView();
            } catch (Exception e) {
                return false;
            } finally {
                JapeSession.close(hnd);
            }
    }
}
