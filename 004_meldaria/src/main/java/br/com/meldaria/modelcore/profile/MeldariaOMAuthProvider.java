/*
 * Decides whether the current service caller may use a set of resources, and whether any of a set
 * of products is licensed. isAuthorized reads the user from the current ServiceContext. It turns
 * each resource's require text, or failing that its requireService text, into required names
 * through parseResourceNames, then asks MGEAuthorizationManager through checkUserAccess. When that
 * check fails, it retries through isAuthorizedByService, which first finds more resource keys in
 * an in-memory dataset through loadResourceKeys. Each method that touches the database opens its
 * own JapeSession and closes it in finally, while translateToTable separately maps an entity name
 * to its main table.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.Agent;
import br.com.meldaria.agent.AgentContext;
import br.com.meldaria.agent.AgentDescriptor;
import br.com.meldaria.agent.RuntimeServices;
import br.com.meldaria.agent.SandboxSecurityPolicy;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.al.IAuthorizationProvider;
import br.com.meldaria.ws.al.Resource;

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeldariaOMAuthProvider implements IAuthorizationProvider {
	private static final String runtimeText;
	private static final String policyText;
	private static final String secondRuntimeText = RuntimeServices.decodeText("");
	/**
	 * Maps an entity name to its main table name; translateToTable fills it lazily, and it lasts
	 * as long as this provider instance with no eviction.
	 */
	private Map<String, String> entityTableCache = new HashMap<>();

	/**
	 * Fallback check: for each key that loadResourceKeys finds, builds a Resource named by that
	 * key that keeps the original require and requireService, and grants on the first key that
	 * checkUserAccess accepts; no keys, or a failed lookup that yields an empty list, gives false.
	 */
	private boolean isAuthorizedByService(Resource resource, List<String> resources,
			MGEAuthorizationManager authorizationManager, AuthenticationInfo authenticationInfo) throws Exception {
		List<String> resourceNames = this.loadResourceKeys(resource);
		boolean isAuthorized = false;
		for (String resName : resourceNames) {
			isAuthorized = this.checkUserAccess(new Resource(resName, resource.getRequire(), resource.getRequireService()), resources, authorizationManager,
					authenticationInfo);
			if (isAuthorized) {
				return isAuthorized;
			}
		}
		return isAuthorized;
	}

	public String translateToTable(String resourceFilter) throws Exception {
		String tblName = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// On a miss the metadata lookup runs and the main object's table is stored, so a
			// second call with the same entity name only reads the map.
			if (!this.entityTableCache.containsKey(resourceFilter)) {
				EntityMetaData entMetaData = (DataDictionaryUtils
						.getDao(resourceFilter, EntityFacadeFactory.getDWFFacade())).getEntity();
				this.entityTableCache.put(resourceFilter, entMetaData.getEntityObject(entMetaData.getMainObject()).getTable());
				tblName = entMetaData.getEntityObject(entMetaData.getMainObject()).getTable();
			} else {
				tblName = this.entityTableCache.get(resourceFilter);
			}

		} catch (Exception e) {
			// Any failure, including an unknown entity name, is passed to
			// PersistenceException.throwMe, and finally still closes the session.
			PersistenceException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return tblName;
	}

	@Override
	public boolean isAuthorized(Collection<Resource> resources) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			List<String> resourceNames = new ArrayList<>();
			boolean isAuthorized = false;
			MGEAuthorizationManager authorizationManager = new MGEAuthorizationManager();
			ServiceContext serviceContext = ServiceContext.getCurrent();
			AuthenticationInfo authenticationInfo = (AuthenticationInfo) serviceContext.getAutentication();
			// An empty collection is authorized without consulting the manager.
			if (resources.isEmpty()) {
				isAuthorized = true;
				return isAuthorized;
			}

			// Returns true as soon as any resource is granted; otherwise the value left by the
			// last resource processed is returned.
			for (Resource resource : resources) {
				// require takes precedence, and requireService is parsed only when require is
				// empty.
				if (!StringUtils.isEmpty(resource.getRequire())) {
					resourceNames = this.parseResourceNames(resource.getRequire());
				} else if (!StringUtils.isEmpty(resource.getRequireService())) {
					resourceNames = this.parseResourceNames(resource.getRequireService());
				}

				if (!resourceNames.isEmpty()) {
					isAuthorized = this.checkUserAccess(resource, resourceNames, authorizationManager, authenticationInfo);
					if (isAuthorized) {
						return isAuthorized;
					}

					// The direct check failed, so the keys stored for this resource are tried
					// instead.
					isAuthorized = this.isAuthorizedByService(resource, resourceNames, authorizationManager,
							authenticationInfo);
				} else {
					// No required names were parsed, so this resource places no restriction.
					isAuthorized = true;
				}

			}
			return isAuthorized;

		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Grants when the manager reports access for the resource name paired with any one required
	 * name for the current user ID, stopping at the first match; an empty list yields false.
	 */
	private boolean checkUserAccess(Resource resource, List<String> resources,
			MGEAuthorizationManager authorizationManager, AuthenticationInfo authenticationInfo) throws Exception {
		boolean isAuthorized = false;
		for (String resourceName : resources) {
			isAuthorized = authorizationManager.possuiAcesso(resource.getName(), resourceName, authenticationInfo.getUserID());
			if (isAuthorized) {
				return isAuthorized;
			}
		}
		
		return isAuthorized;
	}

	/**
	 * Lists the stored keys whose filter column starts with the resource name plus a fixed
	 * separator, read from an InMemoryDataSet keyed by this class name plus a suffix.
	 */
	private List<String> loadResourceKeys(Resource resource) {
		List<String> resourceNames = new ArrayList<>();
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = (EntityFacadeFactory.getDWFFacade()).getJdbcWrapper();
			jdbc.openSession();
			final StringBuilder sessionKey = new StringBuilder();
			sessionKey.insert(0, MeldariaOMAuthProvider.class.getName());
			sessionKey.append(RuntimeServices.decodeText(""));
			// The preparer supplies the SQL and the table the dataset observes for this key.
			InMemoryDataSet inMemorySet = InMemoryDataSet.getDataSet(sessionKey.toString(), jdbc,
					new InMemoryDataSet.DatasetPreparer() {
						@Override
						public void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception {
							sql.appendSql(Agent.unscramble(""));
							ds.addObservingTable(RuntimeServices.decodeText(""));
						}
					});
			ResultSet rset = inMemorySet.query()
					.filter(new InMemoryDataSet.Filter() {
						@Override
						public boolean aceptRow(InMemoryDataSet.Filter.Row row) {
							String value = row.asString(AgentDescriptor.decodeString(""));
							return value.startsWith(new StringBuilder().insert(0, resource.getName()).append(AgentContext.unscramble("")).toString());
						}
					}).exec();
			while (rset.next()) {
				resourceNames.add(rset.getString(SandboxSecurityPolicy.decodeText("")));
			}

		} catch (Exception ex) {
			// Failures are printed and swallowed, so the caller receives the names collected so
			// far, possibly none, and isAuthorizedByService then denies.
			ex.printStackTrace();
		} finally {
			// Both the JDBC session and the JapeSession are released on success and on failure.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return resourceNames;
	}

	@Override
	public boolean isLicensedProduct(Collection<String> productNames) {
		boolean isLicensed = false;
		for (String product : productNames) {
			isLicensed = ApplicationProfileManager.getInstance().isSasLicensedProduct(product);
			if (isLicensed) {
				return isLicensed;
			}
		}
		
		return isLicensed;
	}

	/**
	 * Turns a require value into names: two fixed keywords, matched ignoring case, give fixed
	 * lists of three names and one name; a value with the expected prefix has a pattern removed
	 * and is split into names; anything else gives an empty list, which isAuthorized treats as
	 * unrestricted.
	 */
	private List<String> parseResourceNames(String requireResources) {
		List<String> targetResources = new ArrayList<>();
		if (SandboxSecurityPolicy.decodeText("").equalsIgnoreCase(requireResources)) {
			targetResources.add(RuntimeServices.decodeText(""));
			targetResources.add(SandboxSecurityPolicy.decodeText(""));
			targetResources.add(RuntimeServices.decodeText(""));
			return targetResources;
		}

		if (SandboxSecurityPolicy.decodeText("").equalsIgnoreCase(requireResources)) {
			targetResources.add(RuntimeServices.decodeText(""));
			return targetResources;
		}

		if (requireResources.startsWith(SandboxSecurityPolicy.decodeText(""))) {
			String resourceContent = requireResources.replaceAll(RuntimeServices.decodeText(""), "");
			// String.split drops only trailing empty pieces, so empty names between separators are
			// kept.
			for (String rsc : resourceContent.split(SandboxSecurityPolicy.decodeText(""))) {
				targetResources.add(rsc);
			}

		}

		return targetResources;
	}

	static {
		policyText = SandboxSecurityPolicy.decodeText("");
		runtimeText = RuntimeServices.decodeText("");
	}
}
