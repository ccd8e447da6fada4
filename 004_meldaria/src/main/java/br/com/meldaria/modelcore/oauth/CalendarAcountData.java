/*
 * Holds one user's calendar-sync account: OAuth access and refresh tokens, authorization code,
 * token time and expiry, calendar id, email and last sync time. An instance is loaded from a
 * ContaSincAgenda value object, either passed in or fetched by user code. It is changed through
 * setters and written back by save, which updates the existing row or creates one. getLock hands
 * out a distributed lock keyed by user code for callers that coordinate work on the same account.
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
	 * Joined with the user code to form a per-user lock name.
	 */
	private static final String LOCK_ID_PREFIX = "br.com.meldaria.modelcore.oauth.CalendarAcountData&codUsu=";
	public static final String TIPO_SINCAGENDA_OFFICE365 = "M";

	private BigDecimal codUsu;
	private String accessToken;
	private BigDecimal expireIn;
	private Timestamp dhToken;
	private Timestamp dhLastSync;
	private String refreshToken;
	private String authCode;
	private String siglaAgenda;
	private String calendarId;
	private String emailAddress;
	/**
	 * Not read by loadData, so it starts false on every load; save writes it as S or N.
	 */
	private boolean emailEnviado;

	public static void releaseLock(BigDecimal codUsu) {
		// Intentionally does nothing
	}

	/**
	 * The lock name uses the code's string form, so codes 7 and 7.0 give different names and
	 * therefore different locks.
	 */
	public static ResourceLock.LockHandle getLock(BigDecimal codUsu) {
		return ResourceLock.getDistributedLock(LOCK_ID_PREFIX + codUsu);
	}

	public CalendarAcountData(DynamicVO vo) {
		loadData(vo);
	}

	/**
	 * When no row exists for the code, only codUsu is set and the other fields stay null, so a
	 * later save takes the create path. Any lookup failure is rethrown as a registered CORE_E03073
	 * IllegalArgumentException.
	 */
	public CalendarAcountData(BigDecimal codUsu) {
		try {
			JapeWrapper dao = JapeFactory.dao("ContaSincAgenda");
			DynamicVO vo = dao.findByPK(new Object[] { codUsu });
			if (vo != null) {
				loadData(vo);
			} else {
				this.codUsu = codUsu;
			}
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03073", new IllegalArgumentException(
					"Erro interno: Não foi possível carregar a conta de agenda do usuário " + codUsu, e));
		}
	}

	/**
	 * Copies each ContaSincAgenda column into its field; any read failure is registered as
	 * CORE_E03074, wrapped in IllegalStateException.
	 */
	private void loadData(DynamicVO vo) {
		try {
			codUsu = vo.asBigDecimal("CODUSU");
			accessToken = vo.asString("TOKEN");
			expireIn = vo.asBigDecimal("EXPIREIN");
			dhToken = vo.asTimestamp("DHTOKEN");
			refreshToken = vo.asString("REFRESHTOKEN");
			siglaAgenda = vo.asString("SINCAGENDA");
			authCode = vo.asString("AUTHCODE");
			calendarId = vo.asString("CONTASINCAGENDA");
			emailAddress = vo.asString("EMAIL");
			dhLastSync = vo.asTimestamp("DHULTSINCAGENDA");
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03074", new IllegalStateException(
					"Erro ao carregar as informações da conta do usuário: " + codUsu.toString(), e));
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

	/**
	 * Runs in a transaction on the given session handle. It looks up the row by codUsu and, when
	 * the finder fails, falls back to a fresh default value object with CODUSU set. It then copies
	 * every field over, so null fields overwrite stored values, and finally updates the found
	 * entity or creates a new one.
	 */
	public void save(JapeSession.SessionHandle hnd) throws Exception {

		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		hnd.execWithTX(new JapeSession.TXBlock() {

			@Override
			public void doWithTx() throws Exception {
				PersistentLocalEntity syncAgendaEntity = null;
				DynamicVO syncAgendaVO = null;
				try {
					syncAgendaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaSincAgenda",
							new Object[] { codUsu });
					syncAgendaVO = (DynamicVO) syncAgendaEntity.getValueObject();

				} catch (FinderException e) {
					// Only CODUSU is set here; the properties below are set the same way for both
					// the new and the found row.
					syncAgendaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ContaSincAgenda");
					syncAgendaVO.setProperty("CODUSU", codUsu);
				}

				syncAgendaVO.setProperty("TOKEN", accessToken);
				syncAgendaVO.setProperty("EXPIREIN", expireIn);
				syncAgendaVO.setProperty("DHTOKEN", dhToken);
				syncAgendaVO.setProperty("REFRESHTOKEN", refreshToken);
				syncAgendaVO.setProperty("AUTHCODE", authCode);
				syncAgendaVO.setProperty("CONTASINCAGENDA", calendarId);
				syncAgendaVO.setProperty("SINCAGENDA", siglaAgenda);
				syncAgendaVO.setProperty("EMAILENVIADO", emailEnviado ? "S" : "N");
				syncAgendaVO.setProperty("DHULTSINCAGENDA", dhLastSync);
				syncAgendaVO.setProperty("EMAIL", emailAddress);

				// The entity is still null only when the finder threw, which is the create path.
				if (syncAgendaEntity == null) {
					dwfEntityFacade.createEntity("ContaSincAgenda", (EntityVO) syncAgendaVO);
				} else {
					syncAgendaEntity.setValueObject((EntityVO) syncAgendaVO);
				}

			}
		});
	}

}
