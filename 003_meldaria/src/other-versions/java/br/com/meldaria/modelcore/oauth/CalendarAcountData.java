/*
 * In-memory copy of one user's calendar-sync account: the ContaSincAgenda row keyed by CODUSU,
 * holding OAuth tokens, their timing, the calendar id and the email. The codUsu constructor reads
 * the row through a DAO and falls back to an empty account for that user when none exists. Setters
 * then change fields, and save writes every field back, inserting or updating inside a
 * transaction. getLock gives callers a per-user lock to hold around the load and the save.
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

import com.meldaria.util.ResourceLock;

import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.ejb.FinderException;

public class CalendarAcountData {
	
	/**
	 * Combined with the user code to name the lock. For example, codUsu 12 gives a key ending in
	 * "&codUsu=12", so different users get different locks.
	 */
	private static final String LOCK_ID_PREFIX = "br.com.meldaria.modelcore.oauth.CalendarAcountData&codUsu=";
	public static final String TIPO_SINCAGENDA_OFFICE365 = "M";
	
	private BigDecimal codUsu;
	private String authCode;
	private String siglaAgenda;
	private String accessToken;
	private String refreshToken;
	private String calendarId;
	private BigDecimal expireIn;
	private Timestamp dhToken;
	private Timestamp dhLastSync;
	private String emailAddress;
	private boolean emailEnviado;
	
	public static void releaseLock(BigDecimal codUsu) {
		
	}

	/**
	 * The caller releases the returned handle, as setAuthorizationResponse does in its finally
	 * block.
	 */
	public static ResourceLock.LockHandle getLock(BigDecimal codUsu) {
		return ResourceLock.getLock(LOCK_ID_PREFIX+codUsu);
	}
	
	public CalendarAcountData(DynamicVO vo) {
		loadData(vo);
	}

	/**
	 * Any lookup failure is rethrown as IllegalArgumentException naming the user. A missing row is
	 * not a failure and leaves every field except codUsu at its default.
	 */
	public CalendarAcountData(BigDecimal codUsu) {
		try {
			JapeWrapper dao = JapeFactory.dao("ContaSincAgenda");
			DynamicVO vo = dao.findByPK(new Object[] {codUsu});
			if (vo != null) {
				loadData(vo);
			} else 
				this.codUsu = codUsu;
		} catch (Exception e) {
			throw new IllegalArgumentException("Erro interno: Não foi possível carregar a conta de agenda do usuário "+ codUsu, e);
		}
	}
	
	/**
	 * Copies each column into its field. EMAILENVIADO is not read, so emailEnviado keeps its
	 * default of false.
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
			throw new IllegalStateException("Erro ao carregar as informações da conta do usuário: "+ this.codUsu.toString(), e);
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
	 * Writes inside execWithTX on the caller's session, so the lookup and the insert or update
	 * commit together; the session must already be open.
	 */
	public void save(JapeSession.SessionHandle hnd) throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		hnd.execWithTX(new JapeSession.TXBlock() {
			
			@Override
			public void doWithTx() throws Exception {
				PersistentLocalEntity syncAgendaEntity = null;
				DynamicVO syncAgendaVO = null;
				
				try {
					syncAgendaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaSincAgenda", new Object[] {codUsu});
					syncAgendaVO = (DynamicVO) syncAgendaEntity.getValueObject();
				} catch (FinderException fnd) {
					syncAgendaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ContaSincAgenda");
					syncAgendaVO.setProperty("CODUSU", codUsu);
				}
				
				
				// Every field is written, including nulls, so any value left unset in this object
				// replaces the stored one.
				syncAgendaVO.setProperty("TOKEN", accessToken);
				syncAgendaVO.setProperty("EXPIREIN", expireIn);
				syncAgendaVO.setProperty("DHTOKEN", dhToken);
				syncAgendaVO.setProperty("REFRESHTOKEN", refreshToken);
				syncAgendaVO.setProperty("AUTHCODE", authCode);
				syncAgendaVO.setProperty("CONTASINCAGENDA", calendarId);
				syncAgendaVO.setProperty("SINCAGENDA", siglaAgenda);
				// The boolean is stored as "S" or "N".
				syncAgendaVO.setProperty("EMAILENVIADO", emailEnviado ? "S" : "N");
				syncAgendaVO.setProperty("DHULTSINCAGENDA", dhLastSync);
				syncAgendaVO.setProperty("EMAIL", emailAddress);
				
				
				if (syncAgendaEntity == null) {
					dwfEntityFacade.createEntity("ContaSincAgenda", (EntityVO) syncAgendaVO);
				} else {
					syncAgendaEntity.setValueObject((EntityVO) syncAgendaVO);
				}
			}
		});
	}
}
