/*
 * Reads one row of the ConfigsOAuth entity by primary key and copies its columns into
 * ConfigsOAuthUtil.ConfigsOAuth, returning null when the lookup yields no row.
 */
package br.com.meldaria.modelcore.senders;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;

import java.math.BigDecimal;

public class ConfigsOAuthUtilDAO {
	/**
	 * Bound to the ConfigsOAuth entity when the instance is created and used for every lookup.
	 */
	private final JapeWrapper ConfigsOAuthDAO = JapeFactory.dao("ConfigsOAuth");

	public ConfigsOAuthUtilDAO() {
		this(new JapeFactory());
	}
	/**
	 * The factory argument is ignored; the entity binding comes from the field initializer.
	 */
	public ConfigsOAuthUtilDAO(JapeFactory japeFactory) {
	}


	public ConfigsOAuthUtil.ConfigsOAuth getConfigsOAuthFromInstance(final BigDecimal codConfigsOAuth) throws Exception {
		DynamicVO vo = (DynamicVO) this.ConfigsOAuthDAO.findByPK(new Object[] { codConfigsOAuth });
		return buildConfigsOAuth(vo);
	}

	/**
	 * Columns map one-to-one onto constructor arguments in the same order, so adding a column
	 * means changing both the reads here and the ConfigsOAuth constructor.
	 */
	protected ConfigsOAuthUtil.ConfigsOAuth buildConfigsOAuth(DynamicVO configsOAuth) {
		if (configsOAuth == null) {
			return null;
		}
		String nome = configsOAuth.asString("NOME");
		String provedor = configsOAuth.asString("PROVEDOR");
		String clientID = configsOAuth.asString("CLIENTID");
		String clientSecret = configsOAuth.asString("CLIENTSECRET");
		String urlAPIGoogle = configsOAuth.asString("URLAPIGOOGLE");
		String urlGetAccessToken = configsOAuth.asString("URLGETACCESSTOKEN");
		String urlGooglePeople = configsOAuth.asString("URLGOOGLEPEOPLE");
		String redirectURI =  configsOAuth.asString("REDIRECTURI");
		String tenant = configsOAuth.asString("TENANT");
		String scopes = configsOAuth.asString("SCOPES");

		return new ConfigsOAuthUtil.ConfigsOAuth(nome, provedor, clientID, clientSecret, urlAPIGoogle, 
												 urlGetAccessToken, urlGooglePeople, redirectURI, tenant,
												 scopes);
	}

}
