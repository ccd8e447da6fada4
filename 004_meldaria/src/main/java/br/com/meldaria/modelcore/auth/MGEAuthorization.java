/*
 * Checks whether a user may use screens, resources or the running app, and validates a Base64 JSON
 * license token against date-bound hashes. Static maps filled in the class initializer translate
 * caller-supplied keys into resource IDs and hold one extra license fragment. The resource checks
 * open a JapeSession, ask MGEAuthorizationManager for the user's authorization and close the
 * session in finally. load and checkAccess instead read access rows through the DWF facade and
 * test permissions through MGEAcesso. The checks signal denial by throwing, mostly an
 * AuthorizationException wrapped by SKError.registry, and return normally on success.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.agent.SandboxSecurityPolicy;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager.MGEResourceAuthorization;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.PermissaoAcessoVO;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.MGEAcesso;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.ejb.FinderException;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;

import util.SF;

/**
 * Verifica autorização de usuário em recursos.
 */
public class MGEAuthorization implements Serializable {

	private static final String licenseKey;
	/**
	 * Maps keys given to checkPermissionTela and checkListPermission to the resource IDs sent to
	 * MGEAuthorizationManager; an unmapped key yields a null resource ID.
	 */
	private static Map<String, String> resourceIds;
	/**
	 * Holds a single entry, read by replaceInfo as an extra segment of each hashed license string.
	 */
	private static Map<String, String> extraPermissions;
	public static final String TDDPER = SandboxSecurityPolicy.decodeText("");

	static {
		// Filled once at class load; this class never modifies the maps afterwards.
		licenseKey = LicenseAppTasksStore.decodeString("");
		resourceIds = new HashMap<>();
		extraPermissions = new HashMap<>();
		resourceIds.put(SandboxSecurityPolicy.decodeText(""), LicenseAppTasksStore.decodeString(""));
		resourceIds.put(SandboxSecurityPolicy.decodeText(""), LicenseAppTasksStore.decodeString(""));
		resourceIds.put(SandboxSecurityPolicy.decodeText(""), LicenseAppTasksStore.decodeString(""));
		resourceIds.put(SandboxSecurityPolicy.decodeText(""), LicenseAppTasksStore.decodeString(""));
		resourceIds.put(SandboxSecurityPolicy.decodeText(""), LicenseAppTasksStore.decodeString(""));
		resourceIds.put(SandboxSecurityPolicy.decodeText(""), LicenseAppTasksStore.decodeString(""));
		resourceIds.put(SandboxSecurityPolicy.decodeText(""), LicenseAppTasksStore.decodeString(""));
		extraPermissions.put(SandboxSecurityPolicy.decodeText(""), LicenseAppTasksStore.decodeString(""));
	}

	public static boolean isSup(BigDecimal codusu)
	{
		return (codusu == BigDecimal.ZERO);
	}

	/**
	 * Only two specific keys trigger the screen check, and any other value returns without
	 * checking; paramStr must be non-null because equals is called on it.
	 */
	public static void checkPemissionUploadRelatorio(String paramStr, BigDecimal codusu) throws Exception
	{
		if (paramStr.equals(SandboxSecurityPolicy.decodeText("")) || paramStr.equals(LicenseAppTasksStore.decodeString(""))) {
			MGEAuthorization.checkPermissionTela(paramStr, codusu);
		}
	}

	/**
	 * Used for dynaform variations: the variation's own resource ID goes straight to
	 * MGEAuthorizationManager without the resourceIds mapping, and any authorization at all is
	 * enough.
	 */
	public static void checkPermissionLauncherVariation(String resourceID, BigDecimal userID) throws Exception
	{
		MGEResourceAuthorization mgeResourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, userID);
		boolean hasAuth = mgeResourceAuthorization.hasAnyAuthorization();
		if (!hasAuth) {
			throw new AuthorizationException(SandboxSecurityPolicy.decodeText(""));
		}
	}

	public static void checkPermissionTela(String paramStr, BigDecimal codusu) throws Exception {
	   /*Usuário Sup não deve ser verificado acesso*/
		if (isSup(codusu)) {
			return;
		}

		JapeSession.SessionHandle hnd = null;
		try {
			// The session covers the authorization lookup and is closed in finally even when the
			// check throws.
			hnd = JapeSession.open();

			// paramStr is a key into resourceIds, not a resource ID itself.
			String resourceID = resourceIds.get(paramStr);

			/*Verifica se existe acesso ao recurso*/
			if (codusu == null) {
				codusu = AuthenticationInfo.getCurrent().getUserID();
			}


			MGEResourceAuthorization mgeResourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, codusu);
			if (!mgeResourceAuthorization.hasAnyAuthorization()) {
				throw SKError.registry(TSLevel.ERROR, LicenseAppTasksStore.decodeString(""), new AuthorizationException(SandboxSecurityPolicy.decodeText("") + paramStr + LicenseAppTasksStore.decodeString("")));
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Passes when the current app name equals any entry ignoring case, so an empty list passes;
	 * the denial message is built at the first non-matching entry and cleared on a match. Example:
	 * app "crm" with entries "ERP","CRM" sets denied at ERP, clears it at CRM and returns.
	 */
	public static void checkAppPermission(List<String> pktmho) throws Exception {
		JapeSession.SessionHandle hnd = null;
		AuthenticationInfo aut = AuthenticationInfo.getCurrent();
		try {
			hnd = JapeSession.open();
			String denied = null;
			boolean first = true;

			for (String apk : pktmho) {
				if (aut.getappName().toUpperCase().equals(apk.toUpperCase())) {
					denied = null;
					break;
				}

				if (first) {
					denied = SandboxSecurityPolicy.decodeText("") + aut.getappName() + LicenseAppTasksStore.decodeString("");
					first = false;
				}
			}

			if (denied != null) {
				throw SKError.registry(TSLevel.ERROR, SandboxSecurityPolicy.decodeText(""), new AuthorizationException(denied));
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	public static String encodeText(String str)
	{
		return SF.encodeText(str);
	}

	public static String decodeText(String str)
	{
		return SF.decodeText(str);
	}

	public static String f(final String unlockingToken) {
		return SF.f(unlockingToken);
	}

	/**
	 * Verifica autorização do usuário sobre uma tela.
	 * @param resourceID
	 * @param codusu
	 * @throws Exception
	 */
	public static void checkPermissionLauncher(String resourceID, BigDecimal codusu) throws Exception {
		// Variações: quando tela é variação, a persmissão será validada com base na tela a ser executada
		if(resourceID.equals(LicenseAppTasksStore.decodeString(""))) {
			// This fixed key is satisfied by either of two alternative resources, checked through
			// checkListPermission.
			checkListPermission(Arrays.asList( new String[] { SandboxSecurityPolicy.decodeText(""), LicenseAppTasksStore.decodeString("") }));
		} else {
			// The variation test uses the resource ID of the current service call, not the
			// resourceID argument.
			String resourceAtual = ServiceContext.getCurrent().getResourceId();
			if (DynaformInitializeHelper.isVariation(resourceAtual)) {
				checkPermissionLauncherVariation(resourceAtual, codusu);
			} else {
				// codusu is not passed here, so checkPermissionTela falls back to the
				// authenticated user.
				checkPermissionTela(resourceID);
			}

		}
	}

	/**
	 * Throws IllegalArgumentException with LCStr as its message when the token is empty or its
	 * license field matches none of three expected hashes; success returns nothing.
	 */
	public static void replaceInfo(String tokenizedUsuario, String LCStr) throws Exception {
		if (StringUtils.isEmpty(tokenizedUsuario)) {
			throw SKError.registry(TSLevel.ERROR, SandboxSecurityPolicy.decodeText(""), new IllegalArgumentException(LCStr));
		}

		JsonParser parser = new JsonParser();
		// Bytes are decoded with the platform default charset; a non-object JSON root fails at the
		// cast.
		String value = new String(Base64.decodeBase64(tokenizedUsuario.getBytes()));
		JsonObject obj = (JsonObject) parser.parse(value);
		JsonElement licenca = obj.get(LicenseAppTasksStore.decodeString(""));

		String LC = licenca.getAsString();
		if (StringUtils.isEmpty(LC)) {
			throw SKError.registry(TSLevel.ERROR, SandboxSecurityPolicy.decodeText(""), new IllegalArgumentException(LCStr));
		}

		SimpleDateFormat sdf = new SimpleDateFormat(LicenseAppTasksStore.decodeString(""));
		// The eighth character is a selector removed before comparison; for example "abcdefgXhijk"
		// gives id 'X' and LC "abcdefghijk", so LC needs at least eight characters.
		Character id = LC.charAt(7);
		LC = LC.substring(0, 7) + LC.substring(8);

		// Hashes for yesterday, today and tomorrow are all accepted, so a token built within a day
		// of the server date still matches; 1000*60*60*24 is 86,400,000 ms, which fits in an int.
		Timestamp yesterday = new Timestamp(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
		Timestamp today = new Timestamp(System.currentTimeMillis());
		Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + 1000 * 60 * 60 * 24);
		final MessageDigest md = MessageDigest.getInstance(SandboxSecurityPolicy.decodeText(""));

		// digest() resets the shared MessageDigest, so each apply hashes only its own input;
		// output is lowercase hex, so LC must be lowercase to match.
		UnaryOperator<String> f = s -> {
			md.update(s.getBytes());
			return (DatatypeConverter.printHexBinary(md.digest())).toLowerCase();
		};

		// The selector chooses which JSON field supplies the code, the field name being a fixed
		// prefix plus that character.
		String code = obj.get(LicenseAppTasksStore.decodeString("") + id).getAsString();
		final String extraLc = extraPermissions.get(SandboxSecurityPolicy.decodeText(""));

		String[] hashList = new String[] {
				f.apply(SandboxSecurityPolicy.decodeText("") + code + LicenseAppTasksStore.decodeString("") + extraLc + LicenseAppTasksStore.decodeString("") + sdf.format(today)),
				f.apply(SandboxSecurityPolicy.decodeText("") + code + LicenseAppTasksStore.decodeString("") + extraLc + LicenseAppTasksStore.decodeString("") + sdf.format(yesterday)),
				f.apply(SandboxSecurityPolicy.decodeText("") + code + LicenseAppTasksStore.decodeString("") + extraLc + LicenseAppTasksStore.decodeString("") + sdf.format(tomorrow))
		};

		// valid is cleared on a match, so the exception below is thrown only when no hash matches.
		boolean valid = true;
		for (int i = 0; i < 3; i++) {
			if (LC.equals(hashList[i])) {
				valid = false;
				break;
			}
		}

		if (valid) {
			throw SKError.registry(TSLevel.ERROR, SandboxSecurityPolicy.decodeText(""), new IllegalArgumentException(LCStr));
		}
	}

	/**
	 * Verifica autorização do usuário em uma lista de recursos.
	 * @param resourceIDs
	 * @throws Exception
	 */
	public static void checkListPermission(List<String> resourceIDs) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			String denied = null;
			// Returns on the first resource the user may use; otherwise denied names the last key
			// tried. An empty list passes, and an unmapped key is looked up with a null resource
			// ID.
			for (String resouceID : resourceIDs) {
				MGEResourceAuthorization tResourceAuth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceIds.get(resouceID), AuthenticationInfo.getCurrent().getUserID());
				if (!(tResourceAuth.hasAnyAuthorization())) {
					denied = LicenseAppTasksStore.decodeString("") + resouceID + SandboxSecurityPolicy.decodeText("");
				} else {
					denied = null;
					break;
				}
			}

			if (denied != null)
				throw SKError.registry(TSLevel.ERROR, LicenseAppTasksStore.decodeString(""), new AuthorizationException(denied));
		} finally {
			JapeSession.close(hnd);
		}
	}

	public static MGEAcesso load(AuthenticationInfo auth, String resourceID)
			throws Exception {
		PermissaoAcessoVO usuVO = null;
		PermissaoAcessoVO grupoVO = null;
		if (resourceID == null) {
			throw SKError.registry(TSLevel.ERROR, SandboxSecurityPolicy.decodeText(""), new IllegalArgumentException(LicenseAppTasksStore.decodeString("")));
		} else {
			try {
				// User-specific row, keyed with group 0; a FinderException leaves it null.
				usuVO = (PermissaoAcessoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(SandboxSecurityPolicy.decodeText(""), new Object[] { BigDecimalUtil.valueOf(0L), resourceID, (auth.getUserID()) }, PermissaoAcessoVO.class);
			} catch (FinderException e) {

			}
			try {
				// Group row, keyed with user 0; also left null when not found.
				grupoVO = (PermissaoAcessoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(LicenseAppTasksStore.decodeString(""), new Object[] { (auth.getGroupID()), resourceID, BigDecimalUtil.valueOf(0L) }, PermissaoAcessoVO.class);
			} catch (FinderException e) {

			}
			int tipoAcesso = 0;

			// The user row wins over the group row even when its TIPOACESSO is null, which gives
			// 0; with no row at all the access value stays 0.
			if (usuVO != null) {
				tipoAcesso = usuVO.getTIPOACESSO() == null ? 0 : usuVO.getTIPOACESSO().intValue();
			} else if (grupoVO != null) {
				tipoAcesso = grupoVO.getTIPOACESSO() == null ? 0 : grupoVO.getTIPOACESSO().intValue();
			}
			final MGEAcesso mgeAcesso = new MGEAcesso(tipoAcesso, tipoAcesso);
			return mgeAcesso;
		}
	}

	/**
	 * Checks against the current authenticated user.
	 */
	public static void checkPermissionTela(String paramStr) throws Exception {
		checkPermissionTela(paramStr, null);
	}

	public static void checkAccess(AuthenticationInfo paramAuthenticationInfo, String paramString, int permission) throws Exception {
		checkAccess(paramAuthenticationInfo, paramString, new int[] { permission });
	}

	public static void checkAccess(AuthenticationInfo paramAuthenticationInfo, String paramString, int[] paramArray) throws Exception {
		// User IDs of zero or below skip the check entirely.
		if (paramAuthenticationInfo.getUserID().intValue() <= 0) {
			return;
		}
		MGEAcesso localMGEAcesso = load(paramAuthenticationInfo, paramString);
		boolean bool = false;
		// Holding any one of the requested permissions is enough; an empty array always leads to
		// the exception.
		for (int i = 0; i < paramArray.length; i++) {
			if (localMGEAcesso.getPermissao(paramArray[i])) {
				bool = true;
				break;
			}
		}
		if (!(bool)) {
			throw SKError.registry(TSLevel.ERROR, SandboxSecurityPolicy.decodeText(""), new AuthorizationException(LicenseAppTasksStore.decodeString("")));
		}
	}

}
