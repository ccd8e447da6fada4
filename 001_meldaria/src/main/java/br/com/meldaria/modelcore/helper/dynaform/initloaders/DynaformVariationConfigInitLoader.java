/*
 * Answers a dynaform startup query: whether the given resource is a variation, published under the
 * key "<resourceID>.isVariation". It opens a Jape session and a JDBC session on the DWF facade,
 * then asks DynaformInitializeHelper.isVariation. Any exception leaves the flag false, so the
 * loader always returns a config.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;

public class DynaformVariationConfigInitLoader implements DynaformInitializeConfigLoader {
    /**
     * Suffix appended to the resource ID to form the config key. For example, resource "abc" gives
     * "abc.isVariation".
     */
    private static final String IS_VARIATION_KEY = ".isVariation";

    @Override
    public String getKey(BigDecimal userID, String resourceID, String entityName) {
        return resourceID + IS_VARIATION_KEY;
    }

    @Override
    public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName, DynaformInitMetadata metadata) {
        // Starts false so that a failure at any step before the lookup still yields a false
        // config.
        boolean isVariation = false;
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The JDBC session must be opened before isVariation runs its query on this wrapper.
            jdbc.openSession();

            isVariation = DynaformInitializeHelper.isVariation(resourceID, jdbc);
        } catch (Exception e) {
        } finally {
            // Runs even when an exception was swallowed above, so the Jape session opened at the
            // start is closed on every path.
            JapeSession.close(hnd);
        }
        return new DynaformConfig(getKey(userID, resourceID, entityName), new JsonPrimitive(isVariation));
    }
}
