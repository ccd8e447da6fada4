/*
 * Restores the current user's saved state of a filter bar. The state is a JSON list read from the
 * user's configuration under the key "FilterBarState:" followed by the resource ID. When that is
 * empty, the lookup is retried with a legacy resource ID built inside a JDBC session. Failures
 * while building or reading the legacy key are swallowed, and the session is closed in finally. A
 * non-empty JSON is parsed into FilterItemConfigState objects and set as the config's state.
 */
package br.com.meldaria.modelcore.resource.resolvers.filterbar;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.filterbar.FilterBarConfig;
import br.com.meldaria.modelcore.filterbar.FilterItemConfigState;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.base.FilterResolver;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.config.builders.ResourceIDResolver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.StringUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class FilterStateResolver extends FilterResolver {
	
	@Override
	public void onResolve(FilterBarConfig filterBarConfig) throws Exception {
		
		String resourceID = filterBarConfig.getResourceID();
		String configJSON = fechConfigResource(resourceID);
		
		// Procura pelo recurso legado
		if(StringUtils.getEmptyAsNull(configJSON) == null) {
			// The legacy retry only happens when the first read gave null or an empty string. It
			// reads again only when the legacy ID itself is non-empty.
			JdbcWrapper jdbc = null;
			String legacyResourceId = null;
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				try {
					jdbc.openSession();
					
					legacyResourceId = ResourceIDResolver.getResolver(resourceID).buildLegacyResourceID(jdbc);
					
					if(StringUtils.getEmptyAsNull(legacyResourceId) != null) {
						configJSON = fechConfigResource(legacyResourceId);
					}
				} catch(Exception e) {
					// ignorar
				}
			} finally {
				if (jdbc != null)
					jdbc.closeSession();
			}
		 }
		
		// If both reads are empty, the existing state is left untouched.
		if (StringUtils.getEmptyAsNull(configJSON) == null) return;
		
		processConfig(filterBarConfig, configJSON);
				
	}

	private void processConfig(FilterBarConfig filterBarConfig, String configJSON) {
		// The TypeToken keeps the generic element type, so Gson builds FilterItemConfigState
		// objects and not plain maps.
		Type type = new TypeToken<ArrayList<FilterItemConfigState>>(){}.getType();
		List<FilterItemConfigState> itemsState = new Gson().fromJson(configJSON, type);
		filterBarConfig.setState(itemsState);
	}

	private String fechConfigResource(String resourceID) throws Exception {
		
		// The key is read per user. Example: resource ID X is stored under "FilterBarState:X" for
		// the authenticated user's ID.
		BigDecimal userID = AuthenticationInfo.getCurrent().getUserID();
		String chave = "FilterBarState:" + resourceID;
		String configJSON = ConfigUtils.getConfigAsString(userID, chave, true);
		return configJSON;
	}
	
}
