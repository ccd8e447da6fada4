/*
 * Controls access to screens, launchers, apps and resources for the current user or a given one,
 * and throws a registered AuthorizationException when a check fails. Resource names are first
 * turned into IDs through a static map filled once at class load. Those IDs go to
 * MGEAuthorizationManager, and the result's hasAnyAuthorization decides the outcome. checkAccess
 * instead builds an MGEAcesso from user or group permission rows read through the DWF facade.
 * checkPermissionTela, checkAppPermission and checkListPermission open a JapeSession and close it
 * in finally, so the handle is released whether the check passes or throws; replaceInfo separately
 * checks a Base64 JSON payload against a digest it computes.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.agent.AgentContext;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.PermissaoAcessoVO;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.oem.model.OEMResult;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.MGEAcesso;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;

import util.SF;

public class MGEAuthorization implements Serializable
{
	/**
	 * Holds the extra value that replaceInfo appends to the string it hashes; it is filled only in
	 * the static block.
	 */
	private static Map<String, String> extraKeys;
	/**
	 * Maps the resource names that callers pass to the resource IDs used for authorization
	 * lookups; a name missing from the map yields null.
	 */
	private static Map<String, String> resourceIds;
	public static final String TDDPER = OEMResult.g("");
	private static final String tokenKey = AgentContext.g("");

	static
	{
		MGEAuthorization.resourceIds = new HashMap<String, String>();
		MGEAuthorization.extraKeys = new HashMap<String, String>();
		MGEAuthorization.resourceIds.put(OEMResult.g(""), AgentContext.g(""));
		MGEAuthorization.resourceIds.put(OEMResult.g(""), AgentContext.g(""));
		MGEAuthorization.resourceIds.put(OEMResult.g(""), AgentContext.g(""));
		MGEAuthorization.resourceIds.put(OEMResult.g(""), AgentContext.g(""));
		MGEAuthorization.resourceIds.put(OEMResult.g(""), AgentContext.g(""));
		MGEAuthorization.resourceIds.put(OEMResult.g(""), AgentContext.g(""));
		MGEAuthorization.resourceIds.put(OEMResult.g(""), AgentContext.g(""));
		MGEAuthorization.extraKeys.put(OEMResult.g(""), AgentContext.g(""));
	}

	/**
	 * One special resource name checks a fixed two-entry list instead, and passes if either entry
	 * is authorized. Any other name is checked against the current service context's resource ID
	 * when that ID is a variation, and otherwise as a screen.
	 */
	public static void checkPermissionLauncher(final String resource, final BigDecimal codUsu) throws Exception {
		if (resource.equals(OEMResult.g(""))) {
			checkListPermission(Arrays.asList(AgentContext.g(""), OEMResult.g("")));
			return;
		}
		if (DynaformInitializeHelper.isVariation(ServiceContext.getCurrent().getResourceId())) {
			checkPermissionLauncherVariation(ServiceContext.getCurrent().getResourceId(), codUsu);
		} else {
			// This path passes no user, so the current user is checked rather than codUsu; only
			// the variation path uses codUsu.
			checkPermissionTela(resource);
		}
	}

	public static void checkPermissionTela(final String resource) throws Exception {
		checkPermissionTela(resource, null);
	}

	/**
	 * Only two resource names are checked here; any other name returns without a check.
	 */
	public static void checkPemissionUploadRelatorio(final String resource, final BigDecimal codUsu) throws Exception {
		if (resource.equals(AgentContext.g("")) || resource.equals(OEMResult.g(""))) {
			checkPermissionTela(resource, codUsu);
		}
	}

	public static void checkAppPermission(final List<String> slist) throws Exception {
		JapeSession.SessionHandle local_hnd = null;
		final AuthenticationInfo local_auth = AuthenticationInfo.getCurrent();
		try {
			local_hnd = JapeSession.open();
			// fails only when the current app name matches none of the listed ones
			String msgrToDislpay = null;
			// The comparison ignores case because both sides are upper-cased. An empty list leaves
			// the message null, so the check passes.
			for (final String s : slist) {
				if (local_auth.getappName().toUpperCase().equals(s.toUpperCase())) {
					msgrToDislpay = null;
					break;
				}
				msgrToDislpay = AgentContext.g("") + local_auth.getappName() + OEMResult.g("");
			}
			if (msgrToDislpay != null) {
				throw (AuthorizationException)SKError.registry(TSLevel.ERROR, AgentContext.g(""), new AuthorizationException(msgrToDislpay));
			}
		}
		finally {
			JapeSession.close(local_hnd);
		}
	}

	/**
	 * Passes the argument straight to SF's method of the same name and returns its result.
	 */
	public static String u(final String resourceID) {
		return SF.u(resourceID);
	}

	public static void checkPermissionTela(final String resource, BigDecimal codUsu) throws Exception {
		// This shortcut runs before any session is opened, so a user it accepts triggers no
		// lookup.
		if (isSup(codUsu)) {
			return;
		}
		JapeSession.SessionHandle local_hnd = null;
		try {
			local_hnd = JapeSession.open();
			final String resourceID = MGEAuthorization.resourceIds.get(resource);
			// A null user means the currently authenticated user is checked.
			if (codUsu == null) {
				codUsu = AuthenticationInfo.getCurrent().getUserID();
			}
			final MGEResourceAuthorization pu = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, codUsu);
			if (!pu.hasAnyAuthorization()) {
				throw (AuthorizationException)SKError.registry(TSLevel.ERROR, OEMResult.g(""), new AuthorizationException(AgentContext.g("") + resource + OEMResult.g("")));
			}
		}
		finally {
			JapeSession.close(local_hnd);
		}
	}

	public static boolean isSup(final BigDecimal codUsu) {
		if (codUsu == BigDecimal.ZERO) {
			return true;
		}
		return false;
	}

	/**
	 * Wraps the single access type in a one-element array so both overloads share one loop.
	 */
	public static void checkAccess(final AuthenticationInfo authInfo, final String resourceID, final int accessType) throws Exception {
		checkAccess(authInfo, resourceID, new int[] { accessType });
	}

	/**
	 * Opens no JapeSession of its own and uses the variation ID directly, without the resourceIds
	 * translation.
	 */
	public static void checkPermissionLauncherVariation(final String variationID, final BigDecimal codUsu) throws Exception {
		final MGEResourceAuthorization pu = MGEAuthorizationManager.getMGEResourceAuthorization(variationID, codUsu);
		if (!pu.hasAnyAuthorization()) {
			throw (AuthorizationException)SKError.registry(TSLevel.ERROR, AgentContext.g(""), new AuthorizationException(OEMResult.g("")));
		}
	}

	public static void checkAccess(final AuthenticationInfo authInfo, final String resourceID, final int[] accessType) throws Exception {
		// Users whose ID is zero or negative skip the check entirely and are never refused here.
		if (authInfo.getUserID().intValue() > 0) {
			boolean hasAccess = false;
			int i = 0;
			final MGEAcesso acesso = load(authInfo, resourceID);
			// Stops at the first access type that MGEAcesso grants. An empty array leaves
			// hasAccess false and always throws.
			while (i < accessType.length) {
				if (acesso.getPermissao(accessType[i])) {
					hasAccess = true;
					break;
				}
				++i;
			}
			if (!hasAccess) {
				throw (AuthorizationException)SKError.registry(TSLevel.ERROR, AgentContext.g(""), new AuthorizationException(OEMResult.g("")));
			}
		}
	}

	public static void replaceInfo(final String info, final String exception) throws Exception {
		String messageDigest = "";
		String crs = "";
		if (StringUtils.getEmptyAsNull(info) != null) {
			// The payload is Base64-encoded JSON, and one named field carries the expected digest.
			final JsonObject jobj = (JsonObject)new JsonParser().parse(new String(Base64.decodeBase64(info.getBytes())));
			crs = jobj.get(AgentContext.g("")).getAsString();
			if (StringUtils.getEmptyAsNull(crs) != null) {
				// the character at position 7 names the field to hash and is removed from the expected digest
				final char nchar = crs.charAt(7);
				// The digest field must be at least 8 characters long, or charAt throws. For
				// example, "abcdefgXhij" selects the field suffix 'X' and leaves "abcdefghij" as
				// the digest to match.
				crs = crs.substring(0, 7) + crs.substring(8, crs.length());
				String hashme = jobj.get(AgentContext.g("") + nchar).getAsString();
				hashme = OEMResult.g("") + hashme + OEMResult.g("") + MGEAuthorization.extraKeys.get(AgentContext.g(""));
				final MessageDigest digest = MessageDigest.getInstance(OEMResult.g(""));
				digest.update(hashme.getBytes());
				// The digest is compared as lowercase hex, so the stored value must be lowercase
				// too.
				messageDigest = DatatypeConverter.printHexBinary(digest.digest()).toLowerCase();
			}
		}
		// A null info skips decoding and leaves both strings empty, so only the info == null test
		// makes it throw. The caller's message becomes the exception text.
		if (!crs.equals(messageDigest) || crs == null || info == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, AgentContext.g(""), new IllegalArgumentException(exception));
		}
	}

	public static void checkListPermission(final List<String> slist) throws Exception {
		JapeSession.SessionHandle local_hnd = null;
		try {
			local_hnd = JapeSession.open();
			// fails only when the user is authorized for none of the listed resources
			String msgrToDislpay = null;
			// Each listed name is translated through resourceIds and checked for the current user.
			// The loop stops at the first authorized one, and an empty list passes.
			for (final String s : slist) {
				final String partid = MGEAuthorization.resourceIds.get(s);
				final MGEResourceAuthorization pu = MGEAuthorizationManager.getMGEResourceAuthorization(partid, AuthenticationInfo.getCurrent().getUserID());
				if (pu.hasAnyAuthorization()) {
					msgrToDislpay = null;
					break;
				}
				// Rebuilt on every miss, so the message names the last resource checked.
				msgrToDislpay = OEMResult.g("") + s + AgentContext.g("");
			}

			if (msgrToDislpay != null) {
				throw (AuthorizationException)SKError.registry(TSLevel.ERROR, OEMResult.g(""), new AuthorizationException(msgrToDislpay));
			}
		}
		finally {
			JapeSession.close(local_hnd);
		}
	}

	public static MGEAcesso load(final AuthenticationInfo authInfo, final String resourceID) throws Exception {
		PermissaoAcessoVO permissao = null;
		PermissaoAcessoVO permissao_g = null;
		int iHasAccess = 0;
		if (resourceID == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, AgentContext.g(""), new IllegalArgumentException(OEMResult.g("")));
		}
		try {
			// Reads the user-specific row, whose key has 0 in the group position. A
			// FinderException means no row and leaves permissao null.
			permissao = (PermissaoAcessoVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(AgentContext.g(""), new Object[] { BigDecimalUtil.valueOf(0L), resourceID, authInfo.getUserID() }, PermissaoAcessoVO.class);

		}
		catch (FinderException ex) {}
		try {
			// Reads the group row, whose key has 0 in the user position; a missing row is ignored
			// in the same way.
			permissao_g = (PermissaoAcessoVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(OEMResult.g(""), new Object[] { authInfo.getGroupID(), resourceID, BigDecimalUtil.valueOf(0L) }, PermissaoAcessoVO.class);

		}
		catch (FinderException ex2) {}
		// A user row takes precedence even when its TIPOACESSO is null. For example, a user row
		// with null and a group row with 5 gives 0, not 5.
		if (permissao != null) {
			iHasAccess = (permissao.getTIPOACESSO() == null) ? 0 : permissao.getTIPOACESSO().intValue();
		}
		else if (permissao_g != null) {
			iHasAccess = (permissao_g.getTIPOACESSO() == null) ? 0 : permissao_g.getTIPOACESSO().intValue();
		}
		// With no row found, the access value stays 0, and that same value is passed for both
		// MGEAcesso arguments.
		return new MGEAcesso(iHasAccess, iHasAccess);
	}

	/**
	 * Passes the token straight to SF's method of the same name and returns its result.
	 */
	public static String f(final String unlockingToken) {
		return SF.f(unlockingToken);
	}
}
