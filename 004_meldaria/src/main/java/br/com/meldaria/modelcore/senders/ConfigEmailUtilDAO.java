/*
 * Reads and writes mail settings kept in three places: the ServidorSMTP entity, a
 * semicolon-separated system parameter and a JSON OAuth parameter. Two buildConfigEmail overloads
 * map a server record or the parameter string onto the same ConfigEmailUtil.ConfigEMail value;
 * only the string path pulls OAuth tokens through getTokensOAuth. Each write opens and closes its
 * own JapeSession and runs in execEnsuringTX, unless the caller says a transaction is already
 * open. setParamServerSMTP updates the parameter row when it exists and creates it otherwise.
 */
package br.com.meldaria.modelcore.senders;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.Gson;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.MptsYcrUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionContext;

public class ConfigEmailUtilDAO {
	/**
	 * Bound to the ServidorSMTP entity when the instance is created; every record lookup and
	 * update here goes through it.
	 */
	private final JapeWrapper ServidorSmtpDAO = JapeFactory.dao("ServidorSMTP");

	public ConfigEmailUtilDAO() {
		this(new JapeFactory());
	}
	/**
	 * The factory argument is not stored; the no-argument constructor passes a fresh one only to
	 * reach this constructor.
	 */
	public ConfigEmailUtilDAO(JapeFactory japeFactory) {
	}

	public ConfigEmailUtil.ConfigEMail getConfigEMailFromParameter() throws Exception {
		String smtp = (String) MGECoreParameter.getParameter("br.com.meldaria.mge.configuracaoservidorsmtp");
		return buildConfigEmail(smtp);
	}
	
	public static String getConfigOAuthFromParameter() throws Exception {
		String tokensOAuth = (String) MGECoreParameter.getParameter("br.com.meldaria.mge.configuracaotokensauth");
		return tokensOAuth;
	}

	private ConfigEmailUtil.ConfigEMail buildConfigEmail(String smtpProp) {
		// An empty string or "NENHUM" yields null instead of a config.
		if ((smtpProp.isEmpty()) || (smtpProp.equals("NENHUM")))
			return null;

		// servidor;tipo;remetente;usuario;senha[;ignoraCertificado]
		String[] smtpConfig = smtpProp.split(";");

		String ignoraCertificado = null;
		// Fields are positional, and indices 0 to 3 must exist or the array access throws. If
		// index 4 is missing or MptsYcrUtil.z fails on it, the password stays null. Example:
		// "host;tipo;from;user;pw;true" gives ignoraCertificado "true", while
		// "host;tipo;from;user;pw" gives "false".
		String servSMTP = smtpConfig[0];
		String typeConnection = smtpConfig[1];
		String remetente = smtpConfig[2];
		String userEMail = smtpConfig[3];
		String passwordEMail = null;
		try {
			passwordEMail = MptsYcrUtil.z(smtpConfig[4]);
		} catch (Exception e) {
			new Exception("Não foi possível carregar a senha do E-mail.", e);
		}
		if ((smtpConfig.length > 5) && (StringUtils.getEmptyAsNull(smtpConfig[5]) != null)) {
			ignoraCertificado = smtpConfig[5];
		} else {
			ignoraCertificado = "false";
		}

		// When no OAuth data is found, a placeholder is used instead: useOAuth "N", zero codes and
		// empty token strings.
		TokensOAuth tokensOAuth = getTokensOAuth();
		if (tokensOAuth != null) {
			System.out.println(" [OAUTH] - TOKENS OAUTH OK PARA O SERVIDOR SMTP");
		} else {
			System.out.println(" [OAUTH] - NAO HA CONFIGURACAO DE OAUTH PARA O SERVIDOR SMTP NESSE MOMENTO");
			tokensOAuth = new TokensOAuth("N", BigDecimal.ZERO, BigDecimal.ZERO,
								"", "", "");
		}

		// The port is null here because the parameter format has no separate port field.
		return new ConfigEmailUtil.ConfigEMail(servSMTP, null, userEMail, passwordEMail, typeConnection, remetente,
				ignoraCertificado, tokensOAuth.useOAuth, tokensOAuth.codSMTP, tokensOAuth.codConfigsOAuth, tokensOAuth.accessToken, tokensOAuth.refreshToken, tokensOAuth.expiresIn);
	}

	public ConfigEmailUtil.ConfigEMail getConfigEMailFromSmtpInstance(final BigDecimal codSmtp) throws Exception {
		// buildConfigEmail returns null when the lookup yields no record, which lets
		// ConfigEmailUtil fall back to the default server.
		DynamicVO vo = (DynamicVO) this.ServidorSmtpDAO.findByPK(new Object[] { codSmtp });
		return buildConfigEmail(vo);
	}

	public ConfigEmailUtil.ConfigEMail getConfigEMailFromDefaultSmtpInstance() throws Exception {
		DynamicVO vo = getDefaultSmtpAsVo();
		return buildConfigEmail(vo);
	}

	public DynamicVO getDefaultSmtpAsVo() throws Exception {
		return (DynamicVO) this.ServidorSmtpDAO.findOne("PADRAO = 'S'");
	}

	public DynamicVO getServidorSmtpByRemetente(String remetente) throws Exception {
		return (DynamicVO) this.ServidorSmtpDAO.findOne("REMETENTE = ?", new Object[] { remetente });
	}
	
	public void saveContasSmtpTokenExpira(final BigDecimal codSmtp, String token, String expiraEm) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final String t = token;
			final String expira = expiraEm;
			// The two columns are updated by separate prepareToUpdateByPK calls inside the same
			// transaction block. The final copies let the anonymous block read the arguments.
			hnd.execEnsuringTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					((FluidUpdateVO) ConfigEmailUtilDAO.this.ServidorSmtpDAO.prepareToUpdateByPK(new Object[] { codSmtp })
							.set("ACCESSTOKEN", t)).update();
					((FluidUpdateVO) ConfigEmailUtilDAO.this.ServidorSmtpDAO.prepareToUpdateByPK(new Object[] { codSmtp })
							.set("EXPIRESIN", expira)).update();
				}
			});
		} finally {
			// Runs even when the block throws; the exception still propagates to ConfigEmailUtil.
			JapeSession.close(hnd);
		}
	}

	public FluidUpdateVO prepareToUpdate(DynamicVO vo) throws Exception {
		return this.ServidorSmtpDAO.prepareToUpdate(vo);
	}

	public void saveMailConfigInParameter(String mailConfig, final String parameterName,
			final String parameterDescription, Boolean txOpen) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// True means the caller already runs a transaction, so the write happens directly;
			// false wraps it in execEnsuringTX.
			if (txOpen) {
				setParamServerSMTP(mailConfig, parameterName, parameterDescription);
			} else {

				final String mailConfig1 = mailConfig;

				hnd.execEnsuringTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						ConfigEmailUtilDAO.this.setParamServerSMTP(mailConfig1, parameterName, parameterDescription);
					}
				});
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void setParamServerSMTP(String mailConfig, String parameterName, String parameterDescription)
			throws MGEModelException {
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			try {
				// User code zero is used for the lookup key and again as CODUSU on a newly created
				// row.
				PersistentLocalEntity paramEntity = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema",
						new Object[] { parameterName, BigDecimalUtil.ZERO_VALUE });
				DynamicVO paramVO = (DynamicVO) paramEntity.getValueObject();
				paramVO.setProperty("TEXTO", mailConfig.toString());
				paramEntity.setValueObject((EntityVO) paramVO);
			} catch (FinderException e) {
				// A FinderException means no row exists yet, so one is created with type "T" plus
				// the given key and description. TEXTO is set the same way in both branches.
				DynamicVO paramVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
				paramVO.setProperty("CHAVE", parameterName);
				paramVO.setProperty("DESCRICAO", parameterDescription);
				paramVO.setProperty("CODUSU", BigDecimalUtil.ZERO_VALUE);
				paramVO.setProperty("TIPO", "T");
				paramVO.setProperty("TEXTO", mailConfig.toString());
				dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) paramVO);
			}
		} catch (Exception e) {
			// Any other failure is printed and rethrown through MGEModelException.throwMe.
			e.printStackTrace();
			MGEModelException.throwMe(e);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
	}

	/**
	 * Example: SERVIDOR "mail.host" with PORTA 587 gives servSMTP "mail.host:587" and portSMTP
	 * 587. IGNORACERTIFICADO becomes the text "true" or "false".
	 */
	protected ConfigEmailUtil.ConfigEMail buildConfigEmail(DynamicVO servidorSMTP) {
		if (servidorSMTP == null) {
			return null;
		}

		String servSMTP = servidorSMTP.asString("SERVIDOR") + ":"
				+ servidorSMTP.asBigDecimal("PORTA").toString();
		BigDecimal portSMTP = servidorSMTP.asBigDecimalOrZero("PORTA");
		String remetente = servidorSMTP.asString("REMETENTE");
		String typeConnection = servidorSMTP.asString("TIPO");
		String senhaEMail = servidorSMTP.asString("SENHA");
		String usuEMail = servidorSMTP.asString("USUARIO");
		String ignoraCertificado = Boolean.toString(servidorSMTP.asBoolean("IGNORACERTIFICADO"));
		String useOAuth = servidorSMTP.asString("USEOAUTH");
		BigDecimal codSMTP = servidorSMTP.asBigDecimal("CODSMTP");
		BigDecimal codConfigsOAuth = servidorSMTP.asBigDecimal("CODATH");
		String accessToken = servidorSMTP.asString("ACCESSTOKEN");
		String refreshToken = servidorSMTP.asString("REFRESHTOKEN");
		String expiresIn = servidorSMTP.asString("EXPIRESIN");

		return new ConfigEmailUtil.ConfigEMail(servSMTP, portSMTP, usuEMail, senhaEMail, typeConnection, remetente,
				ignoraCertificado, useOAuth, codSMTP, codConfigsOAuth, accessToken, refreshToken, expiresIn);
	}

	/**
	 * Gson fills these public fields by name from the JSON in the OAuth parameter, so field names
	 * must match the JSON keys.
	 */
	public static class TokensOAuth {
		public String useOAuth;
		public BigDecimal codSMTP;
		public BigDecimal codConfigsOAuth;
		public String accessToken;
		public String refreshToken;
		public String expiresIn;

		public TokensOAuth(String useOAuth, BigDecimal codSMTP, BigDecimal codConfigsOAuth,
			String accessToken, String refreshToken, String expiresIn) {
			this.useOAuth = useOAuth;
			this.codSMTP = codSMTP;
			this.codConfigsOAuth = codConfigsOAuth;
			this.accessToken = accessToken;
			this.refreshToken = refreshToken;
			this.expiresIn = expiresIn;
		}
	}

	/**
	 * Parse failures are printed and leave the result null. When codSMTP is zero and both tokens
	 * are empty, the tokens come from the TokenOAuthOutlook row with key zero. That copy happens
	 * only if the linked ConfigsOAuth record has provider "O".
	 */
	public static TokensOAuth getTokensOAuth() {
		TokensOAuth tokensOAuth = null;
		Gson gsonResponse = new Gson();
		try {
			tokensOAuth = gsonResponse.fromJson(getConfigOAuthFromParameter(), TokensOAuth.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// BigDecimal.equals also compares scale, so a code parsed as 0.0 does not match ZERO and
		// skips the token lookup.
		if ((tokensOAuth != null) && (BigDecimal.ZERO.equals(tokensOAuth.codSMTP))) {
			JapeSession.SessionHandle hnd = null;
			try {
				if ((StringUtils.isEmpty(tokensOAuth.accessToken)) && (StringUtils.isEmpty(tokensOAuth.refreshToken))) {
					hnd = JapeSession.open();
					ConfigsOAuthUtilDAO configsOAuthUtilDAO = new ConfigsOAuthUtilDAO();
					ConfigsOAuthUtil.ConfigsOAuth configsOAuth = configsOAuthUtilDAO.getConfigsOAuthFromInstance(tokensOAuth.codConfigsOAuth);
					if ("O".equals(configsOAuth.getProvedor())) {
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						PersistentLocalEntity tokenOutlookEntity = dwfEntityFacade.findEntityByPrimaryKey("TokenOAuthOutlook",
								new Object[] { BigDecimalUtil.ZERO_VALUE });
						DynamicVO tokenOutlookVO = (DynamicVO) tokenOutlookEntity.getValueObject();
						tokensOAuth.accessToken = tokenOutlookVO.asString("ACCESSTOKEN");
						tokensOAuth.refreshToken = tokenOutlookVO.asString("REFRESHTOKEN");
					}
				}
			} catch (Exception e) {
				// Any failure in the lookup returns the object as parsed, with its tokens still
				// empty.
				return tokensOAuth;
			} finally {
				// hnd stays null when the token check is false, so close may receive null.
				JapeSession.close(hnd);
			}
		}
		return tokensOAuth;
	}
}
