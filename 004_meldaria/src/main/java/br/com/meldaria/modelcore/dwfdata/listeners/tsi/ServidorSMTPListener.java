/*
 * Guards SMTP server records on save: before insert or update it rejects a sender already owned by
 * another record, moves the default flag off the current default when this record takes it,
 * Base64-encodes the password and OAuth tokens, and turns an expiry given in seconds into a date
 * string. After load, the password field goes through MptsYcrVOUtil.afterLoad. The DAO, passed in
 * or built by the default constructor, is the only state the listener holds.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.senders.ConfigEmailUtilDAO;
import br.com.meldaria.modelcore.util.ACHelper;
import br.com.meldaria.modelcore.util.MptsYcrVOUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;

import java.math.BigDecimal;
import java.util.Calendar;

public class ServidorSMTPListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 7245699208272829710L;

	private static final String SENHA_FIELD = "SENHA";
	private static final String PADRAO_FIELD = "PADRAO";
	private static final String REMETENTE_FIELD = "REMETENTE";
	private static final String COD_SMTP_FIELD = "CODSMTP";
	private static final String USA_OAUTH = "USEOAUTH";
	private static final String ACCESS_TOKEN = "ACCESSTOKEN";
	private static final String REFRESH_TOKEN = "REFRESHTOKEN";
	private static final String EXPIRA_EM= "EXPIRESIN";
	private ConfigEmailUtilDAO dao;

	public ServidorSMTPListener() {
		dao = new ConfigEmailUtilDAO();
	}

	public ServidorSMTPListener(ConfigEmailUtilDAO configEmailUtilDAO) {
		dao = configEmailUtilDAO;
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		// Both checks run before any field is rewritten, so a rejected record throws before its
		// password or expiry changes. On insert only the password and expiry are transformed; the
		// token fields are stored as given.
		verificaSeExisteRemetenteIgual(vo);
		verificaSeExisteServidorPadrao(vo);
		encodeSenha(vo);
		defineDateExpiresIn(vo);
		log(vo, "beforeInsert");
	}





	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		verificaSeExisteRemetenteIgual(vo);
		verificaSeExisteServidorPadrao(vo);

		// Each transform runs only when its field is in the modified set, so a value encoded or
		// converted on an earlier save is not processed a second time. setReavaliate(true) is
		// raised after each rewrite.
		if (event.getModifingFields().isModifing(SENHA_FIELD)) {
			encodeSenha(vo);
			event.getModifingFields().setReavaliate(true);
		}
		if(event.getModifingFields().isModifing(USA_OAUTH)){
			validaConfiguracoesOAuth(vo);
			event.getModifingFields().setReavaliate(true);
		}
		if(event.getModifingFields().isModifing(ACCESS_TOKEN)){
			criptografaAccessToken(vo);
			event.getModifingFields().setReavaliate(true);
		}
		if(event.getModifingFields().isModifing(REFRESH_TOKEN)){
			criptografaRefreshToken(vo);
			event.getModifingFields().setReavaliate(true);
		}
		if(event.getModifingFields().isModifing(EXPIRA_EM)){
			defineDateExpiresIn(vo);
			event.getModifingFields().setReavaliate(true);
		}
		log(vo, "beforeUpdate");
	}







	/**
	 * Rejects turning OAuth on ("S") while the access token, refresh token or expiry is null; only
	 * null is checked, not content.
	 */
	private void validaConfiguracoesOAuth(DynamicVO vo) throws MGEModelException {
		if(vo.getProperty(USA_OAUTH) != null && vo.getProperty(USA_OAUTH).equals("S") &&
			 (vo.getProperty(ACCESS_TOKEN) == null  || vo.getProperty(REFRESH_TOKEN) == null  ||  vo.getProperty(EXPIRA_EM)== null)){
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02822",new MGEModelException("Não é possível habilitar OAuth nessa conta sem antes o configurar"));
		}
	}



	private void encodeSenha(DynamicVO vo) throws Exception {
		// The trimmed Base64 text goes to MptsYcrVOUtil.before with the field name; the tests
		// expect SENHA to hold that encoded text afterwards.
		MptsYcrVOUtil.before(vo, SENHA_FIELD, Base64Impl.encode(vo.asString(SENHA_FIELD).getBytes()).trim());
	}


	private void criptografaAccessToken(DynamicVO vo){
	    if(vo.getProperty(ACCESS_TOKEN)!=null){
	      String accessToken = vo.asString(ACCESS_TOKEN);
	      vo.setProperty(ACCESS_TOKEN, Base64Impl.encode(accessToken.getBytes()).trim());
        }
    }

	private void criptografaRefreshToken(DynamicVO vo){
		if(vo.getProperty(REFRESH_TOKEN)!=null){
			String refreshToken = vo.asString(REFRESH_TOKEN);
			vo.setProperty(REFRESH_TOKEN, Base64Impl.encode(refreshToken.getBytes()).trim());
		}
	}



	/**
	 * Turns a count of seconds into an absolute moment: "3600" saved now becomes now plus one
	 * hour, stored as Calendar.getTime().toString(). Text that is not an integer makes parseInt
	 * throw NumberFormatException.
	 */
	private void defineDateExpiresIn(DynamicVO vo){
		if(vo.getProperty(EXPIRA_EM)!=null){
			Integer expiraEm = Integer.parseInt(vo.asString(EXPIRA_EM));
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.SECOND,expiraEm);
			vo.setProperty(EXPIRA_EM,calendar.getTime().toString());
		}
	}


	private void verificaSeExisteRemetenteIgual(DynamicVO vo) throws Exception {
		// A record with the same sender is a conflict unless it is this record: with an existing
		// CODSMTP of 1, an update of record 1 passes, record 10 fails, and an insert with no
		// CODSMTP fails.
		DynamicVO servidorSmtpByRemetente = dao.getServidorSmtpByRemetente(vo.asString(REMETENTE_FIELD));

		if (servidorSmtpByRemetente != null) {
			if (vo.getProperty(COD_SMTP_FIELD) == null || servidorSmtpByRemetente.asLong(COD_SMTP_FIELD) != vo.asLong(COD_SMTP_FIELD)) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02822",
									new MGEModelException(String.format("Remetente já cadastrado pk[%s]", servidorSmtpByRemetente.asLong(COD_SMTP_FIELD))));
			}
		}
	}


	private void verificaSeExisteServidorPadrao(DynamicVO vo) throws Exception {
		// Only when this record is flagged default: the current default, if it is a different
		// record, is updated to PADRAO "N" at once.
		if (vo.asBoolean(PADRAO_FIELD)) {
			DynamicVO defaultSmtp = dao.getDefaultSmtpAsVo();

			if (defaultSmtp != null && defaultSmtp.asLong(COD_SMTP_FIELD) != vo.asLong(COD_SMTP_FIELD)) {
				dao.prepareToUpdate(defaultSmtp)
						.set(PADRAO_FIELD, "N")
						.update();
			}
		}
	}

	@Override
	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		MptsYcrVOUtil.afterLoad(vo, SENHA_FIELD);

	}


	private void log(DynamicVO smtpVO, String metodo) {
		BigDecimal codSmtp = smtpVO.asBigDecimal(COD_SMTP_FIELD);
		ACHelper.log("[CB-SMTP]",metodo,codSmtp);
	}


}
