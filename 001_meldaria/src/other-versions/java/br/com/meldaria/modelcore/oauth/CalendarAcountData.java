/*
 * Holds one user's calendar sync account, which is stored in the ContaSincAgenda entity and keyed
 * by the user code. An instance is filled either from a given VO or by a primary-key lookup,
 * changed through setters, and written back by save. save updates the row inside a transaction or
 * creates it when none exists. The static lock helper gives a per-user ResourceLock handle, which
 * callers hold while they rebuild and save an account.
 */
package br.com.meldaria.modelcore.oauth;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ResourceLock;

import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.ejb.FinderException;

public class CalendarAcountData {
	/**
	 * The user code is appended with BigDecimal.toString, so 5 and 5.0 produce different lock ids
	 * and do not exclude each other.
	 */
	private static final String LOCK_ID_PREFIX = "br.com.meldaria.modelcore.oauth.CalendarAcountData&codUsu=";
	/**
	 * Stored in SINCAGENDA to mark which calendar type the account syncs with.
	 */
	public static final String TIPO_SINCAGENDA_OFFICE365 = "M";

	/*
	 * Bloqueio para acesso ao recurso por codUsu
	 */
	public static void releaseLock(BigDecimal codUsu) {
	}

	/**
	 * The caller owns the returned handle and must release it. OAuthProviderOffice does this in a
	 * finally block.
	 */
	public static ResourceLock.LockHandle getLock(BigDecimal codUsu) {
		return ResourceLock.getLock(LOCK_ID_PREFIX + codUsu);
	}
	/*--------------------------------------*/

	private BigDecimal codUsu, expireIn;
	private String accessToken, refreshToken, authCode, siglaAgenda, calendarId, emailAddress;
	/**
	 * No column is read into this field, so it starts false on every instance. save writes it as
	 * "S" or "N".
	 */
	private boolean emailEnviado;
	private Timestamp dhToken, dhLastSync;

	public CalendarAcountData(DynamicVO vo) {
		loadData(vo);
	}
	/**
	 * When no row exists, only codUsu is set and every other field stays null, so a later save
	 * creates the row. Any lookup failure is rethrown as an IllegalArgumentException registered
	 * under CORE_E03073.
	 */
	public CalendarAcountData(BigDecimal codUsu) {
		try {
			JapeWrapper dao = JapeFactory.dao("ContaSincAgenda");
			DynamicVO vo = dao.findByPK(codUsu);
			if(vo != null) {
				loadData(vo);
			} else {
				this.codUsu = codUsu;
			}
		} catch (Exception e) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03073",
					new IllegalArgumentException("Erro interno: Não foi possível carregar a conta de agenda do usuário "+codUsu,e));
		}
	}

	/**
	 * Copies the stored columns into the fields. EMAILENVIADO is not copied, so emailEnviado keeps
	 * its default until setEmailEnviado is called.
	 */
	private void loadData(DynamicVO vo) {
		try {
			this.codUsu = vo.asBigDecimal("CODUSU");
			this.accessToken = vo.asString("TOKEN");
			this.expireIn = vo.asBigDecimal("EXPIREIN");
			this.dhToken = vo.asTimestamp("DHTOKEN");
			this.refreshToken = vo.asString("REFRESHTOKEN");
			this.siglaAgenda = vo.asString("SINCAGENDA");
			this.authCode = vo.asString("AUTHCODE");
			this.calendarId = vo.asString("CONTASINCAGENDA");
			this.emailAddress = vo.asString("EMAIL");
			this.dhLastSync = vo.asTimestamp("DHULTSINCAGENDA");
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03074",
				new IllegalStateException("Erro ao carregar as informações da conta do usuário: "+this.codUsu.toString(), e));
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getSiglaAgenda() {
		return siglaAgenda;
	}

	public void setSiglaAgenda(String siglaAgenda) {
		this.siglaAgenda = siglaAgenda;
	}

	public String getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}

	public BigDecimal getCodUsu() {
		return codUsu;
	}

	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public boolean isEmailEnviado() {
		return emailEnviado;
	}

	public void setEmailEnviado(boolean emailEnviado) {
		this.emailEnviado = emailEnviado;
	}

	public BigDecimal getExpireIn() {
		return expireIn;
	}

	public void setExpireIn(BigDecimal expireIn) {
		this.expireIn = expireIn;
	}

	public Timestamp getDhToken() {
		return dhToken;
	}

	public void setDhToken(Timestamp dhToken) {
		this.dhToken = dhToken;
	}

	public Timestamp getDhLastSync() {
		return dhLastSync;
	}

	public void setDhLastSync(Timestamp dhLastSync) {
		this.dhLastSync = dhLastSync;
	}

	public void save(JapeSession.SessionHandle hnd) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// All the work runs in a transaction on the caller's session. The anonymous block reads
		// the facade and the instance fields at the moment it executes.
		hnd.execWithTX(new JapeSession.TXBlock() {

			@Override
			public void doWithTx() throws Exception {
				final String ENTITY_NAME = "ContaSincAgenda";
				PersistentLocalEntity syncAgendaEntity = null;
				DynamicVO syncAgendaVO = null;
				try{
					// FinderException is the signal that the user has no row yet. It switches the
					// method to create mode.
					syncAgendaEntity = dwfEntityFacade.findEntityByPrimaryKey(ENTITY_NAME, new Object[]{codUsu});
					syncAgendaVO = (DynamicVO) syncAgendaEntity.getValueObject();
				} catch(FinderException e){
					// A new default VO gets only the key here. Every other column is overwritten
					// by the shared assignments below, in both modes.
					syncAgendaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(ENTITY_NAME);
					syncAgendaVO.setProperty("CODUSU", codUsu);
				}

				syncAgendaVO.setProperty("TOKEN", accessToken);
				syncAgendaVO.setProperty("EXPIREIN", expireIn);
				syncAgendaVO.setProperty("DHTOKEN", dhToken);
				syncAgendaVO.setProperty("REFRESHTOKEN", refreshToken);
				syncAgendaVO.setProperty("AUTHCODE", authCode);
				syncAgendaVO.setProperty("CONTASINCAGENDA", calendarId);
				syncAgendaVO.setProperty("SINCAGENDA", siglaAgenda);
				// The boolean is mapped to the "S"/"N" flag convention. For example, a false value
				// is written as "N".
				syncAgendaVO.setProperty("EMAILENVIADO", (emailEnviado? "S" : "N"));
				syncAgendaVO.setProperty("DHULTSINCAGENDA", dhLastSync);
				syncAgendaVO.setProperty("EMAIL", emailAddress);

				// A null entity means the lookup failed, so the VO is inserted as a new row.
				// Otherwise the loaded entity is updated in place.
				if(syncAgendaEntity == null){
					dwfEntityFacade.createEntity(ENTITY_NAME, (EntityVO) syncAgendaVO);
				}else{
					syncAgendaEntity.setValueObject((EntityVO) syncAgendaVO);
				}
			}
		});
	}

}
