/*
 * Office 365 calendar OAuth2 provider, kept as one shared instance whose settings are reread from
 * system parameters on every getInstance call. getRequestAuthURL sends the user to the
 * authorization endpoint with a state value that names the provider and user, signed with the app
 * secret. On the callback, setAuthorizationResponse checks that signature, trades the code for
 * tokens, reads the account's mail with the new access token and saves it all as the user's
 * calendar account. Both calls read fields that initialize fills.
 */
package br.com.meldaria.modelcore.oauth;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.sincagenda.SSLSocketTimeoutFactory;
import br.com.meldaria.modelcore.sincagenda.office.OfficeUrlBuilder;
import br.com.meldaria.modelcore.sincagenda.office.UserJson;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.client.response.OAuthAuthzResponse;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;

public class OAuthProviderOffice implements OAuthProvider {
	
	public static final String PROVIDER_NAME = "Office365";
	private static final long serialVersionUID = 3370037204756855832L;
	
	private String authorizationUrl;
	private String tokenLocatorUrl;
	
	private String appId;
	private String appSecret;
	private String appRedirectUrl;
	
	private static OAuthProviderOffice instance;
	
	
	private OAuthProviderOffice() {
	}
	
	/**
	 * Runs initialize on every call, not only when the instance is created, so parameter changes
	 * apply on the next lookup; a missing required parameter makes this call throw.
	 */
	public static OAuthProviderOffice getInstance() throws Exception {
		if (instance == null) 
			instance = new OAuthProviderOffice();
		
		instance.initialize();
		
		return instance;
	}
	
	/**
	 * Loads the app id, secret and redirect URL, throwing IllegalStateException if any is empty.
	 * It then loads the two endpoint URLs, which get no emptiness check.
	 */
	public void initialize() throws Exception {
		appId = MGECoreParameter.getParameter("mge.msagenda.app.id").toString();
		if (StringUtils.getEmptyAsNull(appId) == null)
			throw new IllegalStateException("Parâmetro que especifica o ID do sistema para a Agenda Office365 não foi preenchido! (chave: 'MSAGENDAPPID' )");
		
		appSecret = MGECoreParameter.getParameter("mge.msagenda.secrets").toString();
		if (StringUtils.getEmptyAsNull(appSecret) == null)
			throw new IllegalStateException("Parâmetro que especifica a chave de autorização do sistema para a Agenda Office365 não foi preenchido! (chave: 'MSAGENDASECRET' )");
		
		appRedirectUrl = MGECoreParameter.getParameter("mge.msagenda.redirect.url").toString();
		if (StringUtils.getEmptyAsNull(appRedirectUrl) == null)
			throw new IllegalStateException("Parâmetro que especifica a URL de redirecionamento após a autenticação não foi preenchido! (chave: 'MSAGENDAREDURL' )");
		
		authorizationUrl = MGECoreParameter.getParameter("mge.msagenda.autorizador.url").toString();
		tokenLocatorUrl = MGECoreParameter.getParameter("mge.msagenda.token.url").toString();
		
	}
	
	@Override
	public String getRequestAuthURL(BigDecimal codUsu) throws OAuthSystemException {
		OAuthClientRequest.AuthenticationRequestBuilder requestBuilder = OAuthClientRequest.authorizationLocation(authorizationUrl);
		requestBuilder.setClientId(appId);
		requestBuilder.setParameter("scope", "https://outlook.office.com/Calendars.ReadWrite offline_access");
		requestBuilder.setParameter("response_type", "code");
		requestBuilder.setParameter("response_mode", "query");
		
		// The state is the Base64 form of the provider name, the user code and an HMAC of both
		// keyed by appSecret, so the callback can tell a state issued here from an altered one.
		OAuthStateData stateData = new OAuthStateData(PROVIDER_NAME, codUsu);
		requestBuilder.setState(stateData.toTransportFormat(appSecret));
		
		OAuthClientRequest cliRequest = requestBuilder.buildQueryMessage();
		return cliRequest.getLocationUri();
	    	
	}
	
	@Override
	public void setAuthorizationResponse(OAuthAuthzResponse authResponseFromRequestAuth, OAuthStateData stateData) throws Exception {
		// Rejects the callback before any network or database work when the state has no signature
		// or was signed with a different secret.
		if (stateData == null || !stateData.isSignedWith(appSecret))
			throw new IllegalStateException("Propriedade de estado da aplicação inválido!");
		
		ResourceLock.LockHandle lock = null;
		JapeSession.SessionHandle hnd = null;
		String authCode = authResponseFromRequestAuth.getCode();
		
		try {
			hnd = JapeSession.open();
			// A per-user lock keeps concurrent callbacks for the same user from interleaving the
			// load and save of the account record; it is released in finally.
			lock = CalendarAcountData.getLock(stateData.getCodUsu());
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(30000);
			
			// Captured before the token request goes out, so the saved token time comes before the
			// response arrives.
			long dhToken = System.currentTimeMillis();
			
			//Solicita o token como retorno da autenticação no OAuth2
			OAuthClientRequest.TokenRequestBuilder tokenReqBuilder = OAuthClientRequest.tokenLocation(tokenLocatorUrl);
			tokenReqBuilder.setGrantType(GrantType.AUTHORIZATION_CODE);
			tokenReqBuilder.setClientId(appId);
			tokenReqBuilder.setClientSecret(appSecret);
			tokenReqBuilder.setCode(authCode);
			
			OAuthClientRequest cliRequest = tokenReqBuilder.buildBodyMessage();
			OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
			OAuthAccessTokenResponse oAuthResponse = oAuthClient.accessToken(cliRequest);
			
			
			// Loads the user's existing account row if there is one, so fields not set below, such
			// as the calendar id and last sync time, keep their stored values.
			CalendarAcountData contaAgenda = new CalendarAcountData(stateData.getCodUsu());
			contaAgenda.setAuthCode(authCode);
			contaAgenda.setAccessToken(oAuthResponse.getAccessToken());
			contaAgenda.setDhToken(new Timestamp(dhToken));
			contaAgenda.setExpireIn(new BigDecimal(oAuthResponse.getExpiresIn().longValue()));
			contaAgenda.setRefreshToken(oAuthResponse.getRefreshToken());
			contaAgenda.setSiglaAgenda(CalendarAcountData.TIPO_SINCAGENDA_OFFICE365);
			
			// The new access token is used at once to fetch user info, whose mail becomes the
			// stored email address; a failure here throws before save.
			OfficeCalendarAcess office = new OfficeCalendarAcess(appId, appSecret, tokenLocatorUrl);
			UserJson userInfo = office.serviceGET(OfficeUrlBuilder.getUserInfo(), contaAgenda.getAccessToken(), UserJson.class);
			contaAgenda.setEmailAddress(userInfo.getMail());
			
			contaAgenda.save(hnd);
			
		} finally {
			// Cleanup runs even if the exchange or the save throws; lock is still null if opening
			// the session failed.
			if (lock != null) lock.release();
			JapeSession.close(hnd);
			SSLSocketTimeoutFactory.clearTimeout(); 
		}
	}

	/**
	 * Both page URL getters always return null.
	 */
	@Override
	public String getErrorPageUrl() {
		return null;
	}

	@Override
	public String getSucessPageUrl() {
		return null;
	}

	public String getAuthorizationUrl() {
		return authorizationUrl;
	}

	public String getTokenLocatorUrl() {
		return tokenLocatorUrl;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public String getAppRedirectUrl() {
		return appRedirectUrl;
	}

	
}
