/*
 * Keeps a user's scheduled events (EventoAgendado rows) and a remote Office calendar in step over
 * bearer-token REST calls. synchronizeAllCalendars loads the accounts that qualify, and
 * synchronizeCalendar runs one account under a per-user lock. It refreshes the token when near
 * expiry, pushes new, changed, child and cancelled local events out, then pulls remote events and
 * recurring exceptions back into the database. Each local row carries its sync state in IDOFFICE,
 * SINCRONIZAR, FALHASINC and DHALTERSINC; the account row keeps SINCSTATUS and the token fields.
 * Requests go through serviceDispatch (GET and POST), servicePATCH or serviceDELETE, each with the
 * account's current access token.
 */
package br.com.meldaria.modelcore.oauth;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.sincagenda.SSLSocketTimeoutFactory;
import br.com.meldaria.modelcore.sincagenda.SincronizadorAgendaUtil;
import br.com.meldaria.modelcore.sincagenda.office.CalendarEventList;
import br.com.meldaria.modelcore.sincagenda.office.CalendarJson;
import br.com.meldaria.modelcore.sincagenda.office.CalendarsResponseJson;
import br.com.meldaria.modelcore.sincagenda.office.EventJson;
import br.com.meldaria.modelcore.sincagenda.office.EventRecurrencePattern;
import br.com.meldaria.modelcore.sincagenda.office.EventRecurrenceRange;
import br.com.meldaria.modelcore.sincagenda.office.JsonEntity;
import br.com.meldaria.modelcore.sincagenda.office.OfficeUrlBuilder;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.sps.util.Strings;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gdata.util.common.base.Joiner;
import com.google.gson.Gson;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.TimeUtils;

import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthBearerClientRequest;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;
import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.message.types.GrantType;

/**
 * Only the OAuth client credentials, token URL and timezone live on the instance, so one instance
 * can serve every account; per-account token state is read from and saved to CalendarAcountData.
 */
public class OfficeCalendarAcess {

	/**
	 * Negative because refreshToken adds it to the computed expiry, pulling the deadline two
	 * minutes earlier so a token is renewed before it really lapses.
	 */
	private final static int MINUTOS_MARGEM_TOKEN = -2;
	public final static String CALENDAR_NAME_MELDARIA = "MeldariaW";
	public final static String CALENDAR_NAME_JIVA = "JivaW";
	/**
	 * Passed to SSLSocketTimeoutFactory before each token request and each serviceDispatch call,
	 * and cleared again in their finally blocks.
	 */
	public final static long HTTP_TIMEOUT = 30000;
	/**
	 * Shared by serviceDispatch for request bodies and response parsing and by servicePATCH for
	 * request bodies; servicePATCH builds a fresh instance to parse its responses.
	 */
	private final static Gson gson = JsonEntity.buildGson();
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, since Calendar numbers Sunday as 1 and Saturday
	 * as 7; the names are fed to EventRecurrencePattern.DayOfWeek.fromString.
	 */
	private final static String[] DAYS_OF_WEEK = new String[] { "Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
	
	/**
	 * Callback used only by setupSkwCalendar, and only when it had to create a new remote
	 * calendar, so the caller can store the new calendar id.
	 */
	public interface CalendarHandler{
		void onCreated(CalendarAcountData contaAgenda, String calendarId) throws Exception;
	}
	
	private String tokenLocatorUrl;
	private String appId;
	private String appSecret;
	/**
	 * Read once in the constructor and stays null if the parameter lookup throws; it is copied
	 * into every built event and into the Prefer header of each GET, POST and PATCH.
	 */
	private String timezone;
	
	public OfficeCalendarAcess(String appId, String appSecret, String tokenLocatorUrl ) {
		this.appId = appId;
		this.appSecret = appSecret;
		this.tokenLocatorUrl = tokenLocatorUrl;
		// A failing parameter lookup is swallowed so the object can still be built; timezone is
		// then left null.
		try {
			timezone = (String)MGECoreParameter.getParameter("mge.msagenda.timezone");
		} catch (Exception ex) {
			// Ignora falha
		}
	}
	
	/**
	 * Returns the same account object, renewed in place only when needed. With no stored token
	 * time or lifetime it always renews; otherwise expiry is DHTOKEN plus EXPIREIN seconds minus
	 * the margin. Example: token stamped at 10:00:00 with EXPIREIN 3600 gives 11:00:00, pulled
	 * back to 10:58:00, so a call at 10:58:30 renews and one at 10:57:00 does not. Because it is
	 * cheap when nothing is due, callers invoke it at the start of each step and even per row.
	 */
	private CalendarAcountData refreshToken( CalendarAcountData contaAgenda ) throws Exception {
		Calendar currentCal = new GregorianCalendar();
		currentCal.setTimeInMillis( System.currentTimeMillis() );
		
		boolean atualizarToken = true;
		Timestamp dhToken = contaAgenda.getDhToken();
		BigDecimal expireIn = contaAgenda.getExpireIn();
		if( dhToken != null && expireIn != null ) {
			Calendar expireCal = new GregorianCalendar();
			expireCal.setTimeInMillis( dhToken.getTime() );
			expireCal.add( Calendar.SECOND, expireIn.intValue() );

			// Margem de segurança de 2 minutos
			expireCal.add( Calendar.MINUTE, MINUTOS_MARGEM_TOKEN );
			
			// Renew only when the adjusted expiry already lies before the time captured at the top
			// of the method.
			atualizarToken = expireCal.before( currentCal );
		}
		
		if( atualizarToken ) {
			SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				// Installed just before the token request and removed in the finally block, so the
				// timeout is in effect only around this call.
				SSLSocketTimeoutFactory.createSocketTimeoutFactory(HTTP_TIMEOUT);
				OAuthClientRequest.TokenRequestBuilder tokenReqBuilder = OAuthClientRequest.tokenLocation( tokenLocatorUrl );
				tokenReqBuilder.setGrantType( GrantType.REFRESH_TOKEN );
				tokenReqBuilder.setClientId( appId );
				tokenReqBuilder.setClientSecret( appSecret );
				// The stored authorization code is sent along with the refresh token in the
				// refresh_token grant body.
				tokenReqBuilder.setCode( contaAgenda.getAuthCode() );
				tokenReqBuilder.setRefreshToken( contaAgenda.getRefreshToken() );

				OAuthClientRequest cliRequest = tokenReqBuilder.buildBodyMessage();
				OAuthClient oAuthClient = new OAuthClient( new URLConnectionClient() );
				OAuthAccessTokenResponse oAuthResponse = oAuthClient.accessToken( cliRequest );

				contaAgenda.setAccessToken( oAuthResponse.getAccessToken() );
				// The new token is stamped with the time taken before the request was sent, so its
				// computed expiry lands slightly earlier than the server's, erring toward renewing
				// too soon.
				contaAgenda.setDhToken( new Timestamp( currentCal.getTimeInMillis() ) );
				contaAgenda.setExpireIn( new BigDecimal( oAuthResponse.getExpiresIn() ) );
				// The refresh token is replaced with the one returned, and save persists all four
				// token fields in this method's own session so the next run starts from them.
				contaAgenda.setRefreshToken( oAuthResponse.getRefreshToken() );
				
				contaAgenda.save( hnd );
			} finally {
				JapeSession.close(hnd);
				SSLSocketTimeoutFactory.clearTimeout();
			}			
		}

		return contaAgenda;
	}
	
	/**
	 * Selects accounts with SINCAGENDA 'M' and a token whose user has no access limit date or one
	 * not yet past, closes that query session, then syncs each account in turn.
	 * synchronizeCalendar catches its own failures, so one failing account does not stop the rest
	 * of the loop.
	 */
	public void synchronizeAllCalendars() throws Exception  {
		SessionHandle hnd = null;
		Collection<DynamicVO> contas = null;
		try {
			hnd = JapeSession.open();
			StringBuilder where = new StringBuilder();
			where.append(" this.SINCAGENDA = '");
			where.append( "M" );
			where.append( "'" );
			where.append(" AND this.TOKEN IS NOT NULL");
			where.append(" AND EXISTS( ");
			where.append(" 	SELECT ");
			where.append(" 		1 ");
			where.append(" 	FROM ");
			where.append(" 		TSIUSU USU ");
			where.append(" 	WHERE ");
			where.append(" 		USU.CODUSU = this.CODUSU ");
			where.append(" 		AND (USU.DTLIMACESSO IS NULL OR USU.DTLIMACESSO >= dbDate()))");
			JapeWrapper contasSincDAO = JapeFactory.dao("ContaSincAgenda");
			
			contas = contasSincDAO.find(where.toString());
			SincronizadorAgendaUtil.showLog("[Office365] Inicializando sincronização...");
		} finally {
			JapeSession.close(hnd);
		}

		// Only a null result stops here; an empty collection just skips the loop without this log
		// line.
		if(contas == null) {
			SincronizadorAgendaUtil.showLog("[Office365] Não há agendas para sincronizar!");
			return;
		}

		for( DynamicVO contaVO : contas ) {
			CalendarAcountData contaAgenda = new CalendarAcountData(contaVO);
			synchronizeCalendar(contaAgenda);
			// Yields between accounts so other threads get a chance to run during a long batch.
			Thread.yield();
		}
	}
	
	/**
	 * Order matters: local pending changes are pushed before the merge because saveEvent
	 * overwrites every matching row with the remote copy, which would otherwise discard unsent
	 * local edits. Any exception ends the run for this account, is printed only in debug mode, and
	 * the lock is still released. SINCSTATUS is cleared first and salvarStatusSincronizacao writes
	 * a status only while it is empty, so the first status written in the run wins: if a send
	 * fails with "N", the final "S" call only updates DHULTSINCAGENDA.
	 */
	public void synchronizeCalendar( CalendarAcountData contaAgenda ) {
		ResourceLock.LockHandle lock = null;
		try
		{
			// Held for the whole run for this user code and released in the finally block, even
			// when a step throws.
			lock = CalendarAcountData.getLock(contaAgenda.getCodUsu());
			contaAgenda = refreshToken( contaAgenda );
			// Sets the session's logged user to the account owner before any event rows are
			// written.
			JapeSession.putProperty("usuario_logado", contaAgenda.getCodUsu());
			
			SincronizadorAgendaUtil.showLog("[Office365] Sincronizando conta: " + contaAgenda.getEmailAddress());
			
			iniciaProcessoAtualização(contaAgenda.getCodUsu());
			sendNewEventsToOffice(contaAgenda);
			updateEventsInOffice(contaAgenda);
			createOrUpdateChildEvents(contaAgenda);
			deleteEventsOnOffice( contaAgenda );
			deleteOcurrencesOnOffice(contaAgenda);
			
			mergeEventsFromOffice365( contaAgenda );
			mergeRecurringExcetptionFromOffice( contaAgenda );
			
			salvarStatusSincronizacao(contaAgenda.getCodUsu(), "S");
			SincronizadorAgendaUtil.showLog("[Office365] Sincronização finalizada para o usuário: " + contaAgenda.getCodUsu());
			
		} catch(Exception e){
			if( SincronizadorAgendaUtil.debugMode ) {
				SincronizadorAgendaUtil.showLog("[Office365] Erro ao sincronizar agenda do usuário: " + contaAgenda.getCodUsu());
				e.printStackTrace();
			}
		} finally {
			if( lock != null ) {
				lock.release();
			}
		}
	}
	
	/**
	 * Handles cancelled child occurrences still flagged for sync, oldest DHALTERSINC first. For
	 * each, it asks the remote calendar for the parent series' instances inside the child's
	 * start/end window and deletes each one found. The row is marked SINCRONIZAR 'N' when no
	 * instance is left or when a delete answers 204. Rows whose parent has no IDOFFICE are skipped
	 * and stay flagged for a later run.
	 */
	private void deleteOcurrencesOnOffice( CalendarAcountData contaAgenda ) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			BigDecimal codUsu = contaAgenda.getCodUsu();
			EntityFacade facade = EntityFacadeFactory.getDWFFacade();
			jdbc = facade.getJdbcWrapper();
			jdbc.openSession();
			
			StringBuilder where = new StringBuilder();
			where.append(" CODUSU = ? ");
			where.append( " AND NUEVENTOPAI IS NOT NULL ");
			where.append(" AND CANCELADO = 'S' ");
			where.append(" AND SINCRONIZAR = 'S' ");
			
			FinderWrapper finder = new FinderWrapper("EventoAgendado", where.toString(),codUsu);
			finder.setOrderBy("DHALTERSINC ASC");
			finder.setMaxResults( - 1 );
			Collection<PersistentLocalEntity> entities = facade.findByDynamicFinder(finder);
			for(PersistentLocalEntity entity : entities)
			{
				final DynamicVO eventVo = (DynamicVO) entity.getValueObject();
				DynamicVO eventoPaiVo = eventVo.asDymamicVO("EventoAgendadoPai");
				if( eventoPaiVo == null || eventoPaiVo.asString("IDOFFICE") == null ) {
					continue;
				}

				Timestamp start = eventVo.asTimestamp("DHINICIO");
				Timestamp end = eventVo.asTimestamp("DHFINAL");
				// Local wall-clock time with seven literal zero fraction digits, e.g.
				// 2024-03-05T14:30:00.0000000; no timezone is appended.
				String startDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000").format(start);
				String endDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000").format(end);
				String url = OfficeUrlBuilder.getInstances( eventoPaiVo.asString("IDOFFICE"), startDateTime, endDateTime );

				try
				{
					CalendarEventList instanceList = serviceGET( url, contaAgenda.getAccessToken(), CalendarEventList.class );
					
					// No instance in the window means the occurrence is already gone remotely, so
					// the row is simply marked as done.
					if( instanceList.getEvents().length == 0 ) {
						hnd.execWithTX(new TXBlock()
						{
							@Override
							public void doWithTx() throws Exception
							{
								eventVo.setProperty("SINCRONIZAR", "N");
								entity.setValueObject((EntityVO) eventVo);
							}
						});						
					}
					
					for( EventJson instance : instanceList.getEvents() ) {
						String eventUrl = OfficeUrlBuilder.event( instance.getId() );
						// Only a 204 answer counts as deleted; any other code leaves SINCRONIZAR
						// 'S' so the row is retried on the next run.
						if( serviceDELETE( eventUrl, contaAgenda.getAccessToken() ) ) {
							hnd.execWithTX(new TXBlock()
							{
								@Override
								public void doWithTx() throws Exception
								{
									eventVo.setProperty("SINCRONIZAR", "N");
									entity.setValueObject((EntityVO) eventVo);
								}
							});
						}
					}
				} catch(Exception e) {
					// A failure for one occurrence is printed in debug mode only and the loop
					// moves on; the row stays flagged.
					StringBuilder msg = new StringBuilder();
					if( SincronizadorAgendaUtil.debugMode ) {
						msg.append("[Office365] AVISO: Ocorreu uma falha ao obter as instâncias do evento: ");
						msg.append(eventoPaiVo.asBigDecimal("NUEVENTO"));
						msg.append(" do usuário ");
						msg.append(eventVo.asBigDecimal("CODUSU"));
						System.out.println(msg.toString());
						e.printStackTrace();
					}					
				}
			}
		} finally {
			JapeSession.close(hnd);
		}
		
	}

	private void sendNewEventsToOffice( CalendarAcountData contaAgenda ) throws Exception {
		// All rows sent in this run get the same DHALTERSINC stamp, taken once here.
		sendNewEventsToOffice(contaAgenda, TimeUtils.getNow());
	}
	
	/**
	 * Sends top-level events that have no remote id yet, are not cancelled and do not start or end
	 * in 2012. For each row it builds the JSON, checks podeEnviarEvento, POSTs when allowed, then
	 * in a transaction copies the response back (which sets IDOFFICE) and clears the sync flags. A
	 * row that may not be sent is still marked 'N' but keeps IDOFFICE null, so this query selects
	 * it again on later runs. A failure on one row bumps its FALHASINC and writes a partial or
	 * failed status, and the loop continues.
	 */
	private void sendNewEventsToOffice( CalendarAcountData contaAgenda, final Timestamp dhAlterSinc ) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			contaAgenda = refreshToken( contaAgenda );
			
			BigDecimal codUsu = contaAgenda.getCodUsu();			
			EntityFacade facade = EntityFacadeFactory.getDWFFacade();
			jdbc = facade.getJdbcWrapper();
			jdbc.openSession();
			
			StringBuilder where = new StringBuilder();
			where.append(" CODUSU = ? ");
			where.append( " AND IDOFFICE IS NULL");
			where.append( " AND NUEVENTOPAI IS NULL ");
			where.append(" AND CANCELADO = 'N' ");
			where.append(" AND getYear(DHINICIO) <> 2012 ");
			where.append(" AND getYear(DHFINAL) <> 2012 ");
				
			FinderWrapper finder = new FinderWrapper("EventoAgendado", where.toString(),codUsu);
			// Rows never stamped (DHALTERSINC null sorts as 0) come first, then stamped rows
			// oldest first, so rows that failed recently are tried last.
			finder.setOrderBy("(CASE WHEN DHALTERSINC IS NOT NULL THEN 1 ELSE 0 END), DHALTERSINC ASC");
			finder.setMaxResults( - 1 );
			Collection<PersistentLocalEntity> entities = facade.findByDynamicFinder(finder);
			String url = OfficeUrlBuilder.getEvents();			
			int eventosSincronizados = 0;
			String statusSinc = "S";
			
			for(PersistentLocalEntity entity : entities)
			{
				final PersistentLocalEntity f = entity;
				final DynamicVO eventVo = (DynamicVO) f.getValueObject();
				
				try {
					EventJson eventJsonToSend = buildEventJson( eventVo );
					// Decided before the request so events outside the allowed window are never
					// posted.
					boolean podeEnviarEvento = podeEnviarEvento( eventJsonToSend );
					
					EventJson eventJsonResponse = null;
					if(podeEnviarEvento) {
						eventJsonResponse = servicePOST( url, contaAgenda.getAccessToken(), eventJsonToSend );
					}						

					final EventJson eventJson = eventJsonResponse;
					hnd.execWithTX(new TXBlock()
					{
						@Override
						public void doWithTx() throws Exception
						{
							//eventJson será nulo quando não podermos enviar o evento para o Office
							if(podeEnviarEvento) {
								// Overwrites the row with what the service returned, including the
								// new IDOFFICE and CHANGEKEY.
								fillEventVo(eventJson, eventVo);
							}
							
							eventVo.setProperty("CODUSU", codUsu);
							eventVo.setProperty("SINCRONIZAR", "N");
							// A successful send resets the failure counter that
							// incrementaTentativas builds up.
							eventVo.setProperty("FALHASINC", new BigDecimal(0));
							eventVo.setProperty("DHALTERSINC", dhAlterSinc);
							f.setValueObject((EntityVO) eventVo);
						}
					});						
					
				} catch(Exception e) {
					StringBuilder msg = new StringBuilder();
					if( SincronizadorAgendaUtil.debugMode ) {
						msg.append("[Office365] AVISO: Ocorreu uma falha ao enviar o evento ");
						msg.append(eventVo.asBigDecimal("NUEVENTO"));
						msg.append(" do usuário ");
						msg.append(eventVo.asBigDecimal("CODUSU"));
						System.out.println(msg.toString());
						e.printStackTrace();
					}
				
					jdbc.getConnection().setAutoCommit(true);
					// Runs in its own session; it also stamps DHALTERSINC with the current time,
					// moving the row behind never-stamped rows in the next run's order.
					incrementaTentativas(eventVo.asBigDecimal("NUEVENTO"));
					
					if( (e.getMessage() != null) && (e.getMessage().indexOf("<sem mensagem") < 0) ) {
						msg.append(e.getMessage());
					}
					
					// The counter counts iterations already processed, failed ones included,
					// because the increment sits after the catch. Example: a failure on the first
					// row writes "N"; a failure on the third writes "P".
					if (eventosSincronizados > 0) {
						statusSinc = "P";
					} else {
						statusSinc = "N";
					}
					salvarStatusSincronizacao(codUsu, statusSinc);
				}
				
				eventosSincronizados++;
			}
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Loads the event by primary key in a fresh session and, in one transaction, adds one to
	 * FALHASINC and stamps DHALTERSINC with the current time.
	 */
	private void incrementaTentativas(final BigDecimal nuEvento) throws Exception {
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			// The same session flag is set before the sync-side writes in
			// salvarStatusSincronizacao and deleteEventsOnOffice.
			JapeSession.putProperty("sync.agenda.eventos", Boolean.TRUE);
			PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("EventoAgendado", nuEvento);
			final PersistentLocalEntity f = entity;
			final DynamicVO eventVo = (DynamicVO)  f.getValueObject();
			
			hnd.execWithTX(new TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					eventVo.setProperty("DHALTERSINC", new Timestamp(System.currentTimeMillis() ));
					int tentativas = eventVo.asInt("FALHASINC");
					tentativas++;
					eventVo.setProperty("FALHASINC", new BigDecimal(tentativas));
					f.setValueObject((EntityVO) eventVo);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Writes status only while SINCSTATUS is null or empty, so within a run the first call fixes
	 * the status; DHULTSINCAGENDA is updated on every call. Any exception is printed and
	 * swallowed, so a status write never aborts the calling step.
	 */
	private void salvarStatusSincronizacao(final BigDecimal codUsu, final String status) {
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			JapeSession.putProperty("sync.agenda.eventos", true);
			hnd.execWithTX(new TXBlock() {
				
				@Override
				public void doWithTx() throws Exception {
					PersistentLocalEntity agendaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ContaSincAgenda", codUsu);
					final DynamicVO agendaVo = (DynamicVO) agendaEntity.getValueObject();
					if(Strings.isNullOrEmpty(agendaVo.asString("SINCSTATUS"))) {
						agendaVo.setProperty("SINCSTATUS", status);
					}
					agendaVo.setProperty("DHULTSINCAGENDA", new Timestamp( System.currentTimeMillis() ));
					agendaEntity.setValueObject((EntityVO) agendaVo);
				}
				
			});
		} catch (Exception ignored) {
			System.out.println(ignored.getMessage());
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns false in three cases: an end-date recurrence whose end precedes its start; an
	 * end-date recurrence shorter than seven days whose days contain none of the pattern's
	 * weekdays; or a start strictly between 2012-01-01 00:00 and 2013-01-01 00:00. Recurrences of
	 * seven days or more, and events with no end-date recurrence, go straight to the year check.
	 */
	private boolean podeEnviarEvento( EventJson eventJsonToSend ) {
		
		if(eventJsonToSend.getRecurrence() != null 
			&& eventJsonToSend.getRecurrence().getRange().getType() == EventRecurrenceRange.RangeType.EndDate) {
			
			if(eventJsonToSend.getRecurrence().getRange().getEndDate().before(eventJsonToSend.getRecurrence().getRange().getStartDate())) {
				return false;
			}
			
			//Eventos que duram mais de 7 dias são considerados eventos não semanais
			int qtdDiasRange = (int) Math.ceil(( eventJsonToSend.getRecurrence().getRange().getEndDate().getTime() - eventJsonToSend.getRecurrence().getRange().getStartDate().getTime() ) / (1000 * 60 * 60 * 24));
			
			// The division is on longs before Math.ceil, so the day count is truncated: a span of
			// 6.5 days counts as 6.
			if(qtdDiasRange < 7) {
				Calendar c = Calendar.getInstance();
				List<EventRecurrencePattern.DayOfWeek > days = Arrays.asList(eventJsonToSend.getRecurrence().getPattern().getDaysOfWeek());
				
				// Walks every day from the range start through start plus qtdDiasRange days
				// inclusive. Example: Monday to Wednesday gives 2, checking Mon, Tue and Wed; with
				// a Friday-only pattern none match and the method returns false.
				for( int i = 0; i <= qtdDiasRange; i++ ) {
					Timestamp tmpDay = new Timestamp( (eventJsonToSend.getRecurrence().getRange().getStartDate().getTime() + (1000 * 60 * 60 * 24 * i)) );
					c.setTime( tmpDay );
					// Calendar reports Sunday as 1, hence the minus one to index DAYS_OF_WEEK.
					EventRecurrencePattern.DayOfWeek dayOfWeek = EventRecurrencePattern.DayOfWeek.fromString( DAYS_OF_WEEK[c.get( Calendar.DAY_OF_WEEK ) -1] );

					if ( days.contains( dayOfWeek ) ) {
						return true;
					}
				}
				
				return false;
			}
				
		}
		//Não podemos enviar eventos no ano de 2012
		if(eventJsonToSend.getDhInicio().after(Timestamp.valueOf("2012-01-01 00:00:00"))
			&& eventJsonToSend.getDhInicio().before(Timestamp.valueOf("2013-01-01 00:00:00"))) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Pushes child occurrences that are not cancelled and either flagged for sync or never linked,
	 * skipping 2012 dates. The parent must already have a remote id; otherwise the child's failure
	 * count is bumped and it waits. A child without its own IDOFFICE is resolved by listing the
	 * master's instances from DHINICIOPAI. The occurrence is then PATCHed, and only a non-null
	 * answer writes the id back and clears SINCRONIZAR. A null PATCH answer leaves the row
	 * untouched and flagged, without bumping FALHASINC.
	 */
	private void createOrUpdateChildEvents( CalendarAcountData contaAgenda ) throws Exception {
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			BigDecimal codUsu = contaAgenda.getCodUsu();			
			EntityFacade facade = EntityFacadeFactory.getDWFFacade();
			StringBuilder where = new StringBuilder();
			where.append(" CODUSU = ? ");
			where.append( " AND NUEVENTOPAI IS NOT NULL ");
			where.append(" AND CANCELADO = 'N' ");
			where.append(" AND (SINCRONIZAR = 'S' OR IDOFFICE IS NULL) ");
			where.append(" AND getYear(DHINICIO) <> 2012 ");
			where.append(" AND getYear(DHFINAL) <> 2012 ");
			
			
			FinderWrapper finder = new FinderWrapper("EventoAgendado", where.toString(),codUsu);
			Collection<PersistentLocalEntity> entities = facade.findByDynamicFinder(finder);
			
			for(PersistentLocalEntity entity : entities)
			{
				// Checked per row because this loop makes several requests per row; refreshToken
				// returns at once while the token is still valid.
				contaAgenda = refreshToken( contaAgenda );
				final DynamicVO eventoVo = (DynamicVO) entity.getValueObject();

				try {
					DynamicVO eventoPaiVo = eventoVo.asDymamicVO("EventoAgendadoPai");
					String masterId = eventoPaiVo.asString("IDOFFICE");
					if( masterId == null ) {
						incrementaTentativas( eventoVo.asBigDecimal("NUEVENTO") );
						continue;
					}
					
					EventJson param = buildEventJson( eventoVo );
					param.setMasterId( masterId );					
					
					String eventId = eventoVo.asString("IDOFFICE");
					if( eventId == null ) {
						// Starts the instance listing at the parent start recorded on the child,
						// which saveEvent sets from the occurrence's own start.
						String url = OfficeUrlBuilder.getInstances( masterId, eventoVo.asTimestamp("DHINICIOPAI") );
						eventId = requestOcurrenceIdByMasterId( contaAgenda, masterId, url );						
					}
					
					final String officeId = eventId;
					// The resolved id is both sent in the body and stored on the row, so later
					// runs take the direct path and skip the lookup.
					param.setId(officeId);
					
					String eventUrl = OfficeUrlBuilder.event( eventId );
					EventJson eventJson = servicePATCH( eventUrl, contaAgenda.getAccessToken(), param );
					if( eventJson != null ) {
						hnd.execWithTX(new TXBlock() {
							@Override
							public void doWithTx() throws Exception {
								fillEventVo(eventJson, eventoVo);
								eventoVo.setProperty( "IDOFFICE", officeId );
								eventoVo.setProperty("CODUSU", codUsu);
								eventoVo.setProperty("SINCRONIZAR", "N");
								eventoVo.setProperty( "DHALTERSINC", TimeUtils.getNow() );
								entity.setValueObject((EntityVO) eventoVo);
							}
						});
					}						
				} catch(Exception e){
					if( SincronizadorAgendaUtil.debugMode ) {
						StringBuilder msg = new StringBuilder();
						msg.append("[Office365] AVISO: Ocorreu uma falha ao enviar o evento filho ");
						msg.append(eventoVo.asBigDecimal("NUEVENTO"));
						msg.append(" do usuário ");
						msg.append(eventoVo.asBigDecimal("CODUSU"));
						System.out.println(msg.toString());
						e.printStackTrace();
					}
				}
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the id of the first listed instance whose master id equals masterId. When none
	 * matches, it registers error CORE_E03482 with the master id and URL and throws it as
	 * IllegalStateException, which the caller's per-row catch absorbs.
	 */
	private String requestOcurrenceIdByMasterId( CalendarAcountData contaAgenda, String masterId, String url ) throws Exception {
		CalendarEventList eventList = serviceGET( url, contaAgenda.getAccessToken(), CalendarEventList.class );
		for( EventJson event : eventList.getEvents() ) {
			if( masterId.equals( event.getMasterId() ) ) {
				return event.getId(); 
			}
		}
		
		StringBuilder err = new StringBuilder();
		err.append("Não encontramos a ocorrência para o evento master '");
		err.append(masterId);
		err.append("' através da URL: \n");
		err.append(url);
		throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03482", new IllegalStateException(err.toString()));
	}
	
	/**
	 * PATCHes top-level linked events that are flagged for sync and not cancelled, oldest
	 * DHALTERSINC first. A thrown exception bumps FALHASINC and writes a partial or failed status,
	 * and the loop continues. When servicePATCH returns null because the service reported an error
	 * in the body, the row is still marked 'N' with FALHASINC 0; only the copy-back of the
	 * response is skipped.
	 */
	private void updateEventsInOffice( CalendarAcountData contaAgenda ) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			contaAgenda = refreshToken( contaAgenda );
			
			BigDecimal codUsu = contaAgenda.getCodUsu();
			EntityFacade facade = EntityFacadeFactory.getDWFFacade();
			StringBuilder where = new StringBuilder();

			where.append(" CODUSU = ? ");
			where.append( " AND IDOFFICE IS NOT NULL");
			where.append(" AND SINCRONIZAR = 'S' ");
			where.append(" AND CANCELADO = 'N'");
			where.append( " AND NUEVENTOPAI IS NULL ");
						
			FinderWrapper finder = new FinderWrapper("EventoAgendado", where.toString(), codUsu);
			finder.setOrderBy("DHALTERSINC ASC");
			Collection<PersistentLocalEntity> entities = facade.findByDynamicFinder( finder );
			int eventosAtualizados = 0;
			String statusSinc = "S";
			
			for(PersistentLocalEntity entity : entities)
			{
				final PersistentLocalEntity f = entity;
				final DynamicVO eventVo = (DynamicVO) f.getValueObject();
				EventJson param = buildEventJson( eventVo );
				// The URL is built from IDOFFICE first; the id and change key are then removed
				// from the body, so only the event fields travel in the PATCH.
				String url = OfficeUrlBuilder.event( param.getId() );
				param.setId( null );
				param.setChangeKey(null);
				
				try {
					final EventJson eventJson = servicePATCH( url, contaAgenda.getAccessToken(), param );
					hnd.execWithTX(new TXBlock()
					{
				
						@Override
						public void doWithTx() throws Exception
						{
							if( eventJson != null ) {
								fillEventVo(eventJson, eventVo);
							}
							
							eventVo.setProperty( "CODUSU", codUsu );
							eventVo.setProperty( "SINCRONIZAR", "N" );
							eventVo.setProperty( "FALHASINC", new BigDecimal(0) );
							eventVo.setProperty( "DHALTERSINC",  TimeUtils.getNow() );
							f.setValueObject((EntityVO) eventVo);
						}
					});						

				} catch(Exception e) {
					incrementaTentativas( eventVo.asBigDecimal( "NUEVENTO" ) );
					// Counts every processed iteration, failed ones included, as in
					// sendNewEventsToOffice: a failure on the first row writes "N", a later one
					// "P".
					if (eventosAtualizados > 0) {
						statusSinc = "P";
					} else {
						statusSinc = "N";
					}
					salvarStatusSincronizacao(codUsu, statusSinc);
				}
				
				eventosAtualizados++;
			}
		} finally { 
			JapeSession.close(hnd);
			jdbc.closeSession();
		}
	}
	
	/**
	 * Runs the query and all deletes inside one transaction. The filter has no NUEVENTOPAI
	 * condition, so linked child rows are included as well as top-level ones. A 204 answer clears
	 * SINCRONIZAR; any other code leaves the row flagged. An exception from a request leaves the
	 * transaction block and this method, which ends the account's run in synchronizeCalendar.
	 */
	private void deleteEventsOnOffice( CalendarAcountData contaAgenda ) throws Exception {
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			JapeSession.putProperty("sync.agenda.eventos", true);
			contaAgenda = refreshToken( contaAgenda );
			final BigDecimal codUsu = contaAgenda.getCodUsu();
			// Read once before the loop; unlike createOrUpdateChildEvents, the token is not
			// refreshed between deletes.
			final String token = contaAgenda.getAccessToken();

			hnd.execWithTX(new TXBlock()
			{

				@Override
				public void doWithTx() throws Exception
				{
					EntityFacade facade = EntityFacadeFactory.getDWFFacade();
					StringBuilder where = new StringBuilder();
					where.append(" CODUSU = ? ");
					where.append(" AND IDOFFICE IS NOT NULL ");
					where.append( " AND SINCRONIZAR = 'S' ");
					where.append(" AND CANCELADO = 'S' ");

					FinderWrapper finder = new FinderWrapper("EventoAgendado", where.toString(), codUsu);
					finder.setMaxResults(-1);
					Collection<PersistentLocalEntity> entities = facade.findByDynamicFinder( finder );

					for( PersistentLocalEntity entity : entities ) {
						DynamicVO eventVo = (DynamicVO) entity.getValueObject();
						String eventUrl = OfficeUrlBuilder.event( eventVo.asString("IDOFFICE") );
						if( serviceDELETE( eventUrl, token ) ) {
							eventVo.setProperty( "SINCRONIZAR", "N" );
							entity.setValueObject( (EntityVO) eventVo );
						}
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Collects the remote ids of the user's non-cancelled local events, then pages through every
	 * remote event, saving each page in one transaction and noting the ids seen. Local ids the
	 * service did not return are then marked cancelled, with DHALTERSINC set to the method's start
	 * time, using native UPDATEs of at most 1000 ids each. Child rows are never cancelled here,
	 * because the UPDATE requires NUEVENTOPAI IS NULL.
	 */
	private void mergeEventsFromOffice365( CalendarAcountData contaAgenda ) throws Exception {
		contaAgenda = refreshToken( contaAgenda );
		final String token = contaAgenda.getAccessToken();
		final BigDecimal codUsu = contaAgenda.getCodUsu();
		final Collection<String> idsOffice = new ArrayList<>();
		final Collection<String> idsSkw = new ArrayList<>();
		int qtdEventosCancelados = 0;
		long horarioDelecaoEventos = System.currentTimeMillis();
		
		FinderWrapper finder = new FinderWrapper("EventoAgendado", "this.CODUSU = ? AND this.IDOFFICE IS NOT NULL AND this.CANCELADO = 'N' ", new Object[] { codUsu });
		finder.setMaxResults( -1 );
		
		Collection<PersistentLocalEntity> eventsSkw = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		
		for( PersistentLocalEntity eventSkw : eventsSkw ) {
			DynamicVO eventVO = (DynamicVO) eventSkw.getValueObject();
			idsSkw.add( eventVO.asString("IDOFFICE") );
		}
		
		// Asks for 500 events per page; each response's nextLink drives the loop, which ends when
		// the service returns no further link.
		String nextLink = OfficeUrlBuilder.getEvents() + "?$top=500";
		while( nextLink != null ) {
			final CalendarEventList eventList = serviceGET(nextLink, token, CalendarEventList.class);
			SessionHandle hnd = null;
	
			try
			{
				hnd = JapeSession.open();
				hnd.execWithTX(new TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						for( EventJson eventToUpd : eventList.getEvents() ) {
							idsOffice.add( eventToUpd.getId() );
							saveEvent( eventToUpd, codUsu );
						}
					}
				});
			} finally {
				JapeSession.close( hnd );
			}
			
			nextLink = eventList.getNextLink();
		}
		
		// Fim da sync, temos que remover os eventos que tem IDs no banco de dados mas não existem no office
		// Implica que os eventos existiam no Office, mas foram deletados fora do Meldaria
		Collection<String> idsToCancel = idsSkw;
		// idsToCancel is the same list as idsSkw, so this leaves the ids present locally but
		// absent remotely. Example: local {A, B, C} and remote {A, C, D} leave {B}.
		idsToCancel.removeAll(idsOffice);
		int qtdIdsParaCancelar = idsToCancel.size();
		
		// 1000 em 1000 eventos, vamos atualizando o banco de dados! (Pois não dá pra passar tudo em uma query)
		while (qtdIdsParaCancelar > 0) {
			// Batches of at most 1000 ids. Example: 2500 ids run as 1000, 1000 and 500; each batch
			// is removed from the list after its update, so the loop ends when the list is empty.
			int size = 1000;
			if (idsToCancel.size() < 1000) {
				size = idsToCancel.size();
			}
			List<Object> idsToCancelSubList = Arrays.asList(idsToCancel.toArray()).subList(0, size);

			Object[] idsArray = idsToCancelSubList.toArray();
			int qnts = idsToCancelSubList.size();
			// One bind placeholder per id in the batch, e.g. "?, ?, ?" for three ids, matched by
			// the addParameter loop below.
			String inClause = Joiner.on(", ").join(Collections.nCopies(qnts, "?").toArray());

			JdbcWrapper jdbc = null;
			SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				
				NativeSql sqlCancel = new NativeSql(jdbc);
				// Every batch shares horarioDelecaoEventos; the day/month/year text matches the
				// dd/mm/yyyy mask of the TO_DATE call.
				String dhAlterSinc = new SimpleDateFormat("dd/MM/yyy HH:mm:ss").format(new Timestamp(horarioDelecaoEventos));
				
				sqlCancel.appendSql(" UPDATE TCSEAG SET");
				sqlCancel.appendSql("     DHALTERSINC = TO_DATE('" + dhAlterSinc + "','dd/mm/yyyy hh24:mi:ss'),");
				sqlCancel.appendSql("     CANCELADO = 'S' ");
				sqlCancel.appendSql(" WHERE ");
				sqlCancel.appendSql("     CODUSU = " + codUsu);
				sqlCancel.appendSql("     AND CANCELADO = 'N'");
				sqlCancel.appendSql(" 	  AND NUEVENTOPAI IS NULL");
				sqlCancel.appendSql("     AND IDOFFICE IN (" + inClause + ")"); // Só atualiza os que não estiverem CANCELADOS
				for (Object idOffice : idsArray) {
					sqlCancel.addParameter(idOffice);
				}
				
				// executeUpdate yields only a boolean, so the counter adds the batch size rather
				// than the number of rows actually changed.
				boolean qtdAtualizada = sqlCancel.executeUpdate();
				if (qtdAtualizada) {
					qtdEventosCancelados += qnts;
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
			
			idsToCancel.removeAll(idsToCancelSubList);
			qtdIdsParaCancelar = idsToCancel.size();
		}
		
		
		// The summary is logged only in debug mode and only when at least one batch reported an
		// update.
		if (SincronizadorAgendaUtil.debugMode && qtdEventosCancelados > 0) {
			StringBuilder deletedMsg = new StringBuilder();
			deletedMsg.append("Marcamos ");
			deletedMsg.append(qtdEventosCancelados);
			deletedMsg.append(" evento(s) como CANCELADO, porque");
			deletedMsg.append(" temos o ID aqui no banco de dados e este ID não existe no Office (Foi deletado no Office!).");
			deletedMsg.append("\nHorário de sincronização destes eventos: ");
			deletedMsg.append(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(horarioDelecaoEventos));
			SincronizadorAgendaUtil.showLog(deletedMsg.toString());
		}
	}
	
	/**
	 * Matches the remote event to a row by user and IDOFFICE. More than one match logs the
	 * duplicate and skips it; exactly one is overwritten through fillEventVo; none creates a row.
	 * A new occurrence (master id set) is linked to the first TCSEAG row with the master's
	 * IDOFFICE, looked up without a user filter. When no parent is found the occurrence is not
	 * stored. Callers supply the transaction.
	 */
	private void saveEvent( EventJson eventJson, BigDecimal codUsu ) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		StringBuilder eventWhere = new StringBuilder();
		eventWhere.append(" CODUSU = ? ");
		eventWhere.append(" AND IDOFFICE = ? ");

		Object[] params = new Object[]{ codUsu, eventJson.getId() };
		FinderWrapper finder = new FinderWrapper("EventoAgendado", eventWhere.toString(), params);

		Collection<PersistentLocalEntity> entities = dwfEntityFacade.findByDynamicFinder(finder);
		
		if (entities.size() > 1) {
			StringBuilder msg = new StringBuilder();
			msg.append("ERRO: Existe mais de um evento com o  id '");
			msg.append(eventJson.getId());
			msg.append("' após remover a duplicidade a sincronização voltará ao normal.");
			SincronizadorAgendaUtil.showLog(msg.toString());
			return;
		}		

		if( entities.size() == 1 ) {
			PersistentLocalEntity eventoEntity = entities.iterator().next();
			DynamicVO eventVo = (DynamicVO) eventoEntity.getValueObject();
			fillEventVo(eventJson, eventVo);
			eventoEntity.setValueObject((EntityVO) eventVo);				
		} else {
			DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EventoAgendado");
			fillEventVo( eventJson, vo );
			if ( eventJson.getMasterId() != null ) {
				JdbcWrapper jdbc = null;
				ResultSet rs = null;
				
				try {
					jdbc = dwfEntityFacade.getJdbcWrapper();
					NativeSql nSql = new NativeSql( jdbc );
					nSql.appendSql(" SELECT ");
					nSql.appendSql(	"	NUEVENTO, ");
					nSql.appendSql(	"	DHINICIO ");
					nSql.appendSql(" FROM ");
					nSql.appendSql( "	TCSEAG ");
					nSql.appendSql(" WHERE ");
					nSql.appendSql( "	IDOFFICE = ? ");
					nSql.addParameter( eventJson.getMasterId() );
					rs = nSql.executeQuery();

					if( rs.next() ) {
						vo.setProperty("NUEVENTOPAI", rs.getBigDecimal( 1 ) );
						// The occurrence's own start becomes DHINICIOPAI;
						// createOrUpdateChildEvents later uses that value to start its instance
						// lookup.
						vo.setProperty("DHINICIOPAI", eventJson.getDhInicio() );
					} else {
						if( SincronizadorAgendaUtil.debugMode ) {
							StringBuilder msg = new StringBuilder();
							msg.append("[Office365] Não encontramos o evento pai da ocorrência em ");
							msg.append( eventJson.getDhInicio() != null ? new SimpleDateFormat("yyyy-MM-dd").format(eventJson.getDhInicio()) : null );
							msg.append("do evento \"");
							msg.append( eventJson.getDescrAbrev() );
							msg.append("\"");
							SincronizadorAgendaUtil.showLog(msg.toString());
						}
						// Sem o evento pai a ocorrência não é gravada
						return;
					}					
				} finally {
					EnvironmentUtil.close(rs);
					JdbcWrapper.closeSession(jdbc);
				}
			}
			// The owner is set after fillEventVo so the new row always belongs to the syncing
			// user.
			vo.setProperty( "CODUSU", codUsu );
			dwfEntityFacade.createEntity( "EventoAgendado", (EntityVO) vo );					
		}		
	}
	
	/**
	 * Pages through the recurrence exceptions the service lists for the account; each page opens a
	 * session, refreshes the token if due, and saves each event in its own transaction, so one bad
	 * event does not undo the others on the page. The same handle variable is reopened per page
	 * and closed in the finally block of each iteration.
	 */
	private void mergeRecurringExcetptionFromOffice( CalendarAcountData contaAgenda ) throws Exception {
		String nextLink = OfficeUrlBuilder.getExceptions( contaAgenda );
		SessionHandle hnd = null;
		
		while( nextLink != null ) {
			try {
				hnd = JapeSession.open();
				contaAgenda = refreshToken( contaAgenda );
				final BigDecimal codUsu = contaAgenda.getCodUsu();
				final CalendarEventList list = serviceGET( nextLink, contaAgenda.getAccessToken(), CalendarEventList.class );
				for( final EventJson event : list.getEvents() ) {
					hnd.execWithTX(new TXBlock()
					{
						@Override
						public void doWithTx() throws Exception
						{
							saveEvent( event, codUsu );
						}
					});
				}
				
				nextLink = list.getNextLink();	
			} finally {
				JapeSession.close(hnd);
			}
		}
	}
	
	/**
	 * Copies the event columns into a fresh EventJson along with the instance timezone; IDOFFICE
	 * and CHANGEKEY are included, and updateEventsInOffice clears them again after building its
	 * URL.
	 */
	private EventJson buildEventJson( DynamicVO vo ) throws Exception {
		EventJson event = new EventJson();
		event.setTimeZone( timezone );
		event.setDiaTodo( vo.asBoolean( "DIATODO" ) );
		event.setDhInicio( vo.asTimestamp("DHINICIO") );
		event.setDhFinal( vo.asTimestamp("DHFINAL") );
		event.setConfirmado( vo.asBoolean("CONFIRMADO") );
		event.setCancelado( vo.asBoolean("CANCELADO") );
		event.setDescrAbrev( vo.asString("DESCRABREV") );
		event.setDescrLonga( vo.asString("DESCRLONGA") );
		event.setIcalExp( vo.asString("ICALEXP") ); 
		event.setId( vo.asString("IDOFFICE") );
		event.setLocalEvento( vo.asString("LOCALEVENTO") );
		event.setChangeKey( vo.asString("CHANGEKEY") );
		return event;
	}
	
	/**
	 * Reverse of buildEventJson: booleans become "S"/"N", the short description is trimmed, and
	 * the long description is cut to its first 4000 characters, so a 4500-character body keeps
	 * 4000. DHALTERSINC takes the remote last-change time; the send and update paths overwrite it
	 * afterwards with their own stamp.
	 */
	private void fillEventVo( EventJson eventJson, DynamicVO vo ) throws Exception {
		vo.setProperty( "CONFIRMADO", eventJson.isConfirmado() ? "S" : "N" );
		vo.setProperty( "CANCELADO", eventJson.isCancelado() ? "S" : "N" );
		
		String descrAbreviada = eventJson.getDescrAbrev();
		if(descrAbreviada != null)
			descrAbreviada = descrAbreviada.trim();
		vo.setProperty( "DESCRABREV", descrAbreviada);
		
		if( eventJson.getDescrLonga() != null && eventJson.getDescrLonga().length() > 4000 ) {
			vo.setProperty( "DESCRLONGA", eventJson.getDescrLonga().substring(0,4000) );
		} else {
			vo.setProperty( "DESCRLONGA", eventJson.getDescrLonga() );
		}
		
		vo.setProperty( "ICALEXP", eventJson.buildIcalExp() );
		vo.setProperty( "IDOFFICE", eventJson.getId() );
		vo.setProperty( "DIATODO", eventJson.isDiaTodo() ? "S" : "N" );
		vo.setProperty( "DHINICIO", eventJson.getDhInicio() );
		vo.setProperty( "DHFINAL", eventJson.getDhFinal() );
		vo.setProperty( "DHLCTO", eventJson.getDhLancamento() );
		vo.setProperty( "LOCALEVENTO", eventJson.getLocalEvento().getDisplayName() );
		vo.setProperty( "CHANGEKEY", eventJson.getChangeKey() );
		vo.setProperty( "DHALTERSINC", eventJson.getUltimaAlteracao() );
	}

	/**
	 * Clears SINCSTATUS to an empty string at the start of a run, which lets the first
	 * salvarStatusSincronizacao call of that run write its status.
	 */
	private void iniciaProcessoAtualização(final BigDecimal codUsu) throws Exception{
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new TXBlock() {
				
				@Override
				public void doWithTx() throws Exception {
					PersistentLocalEntity pe = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ContaSincAgenda", codUsu);
					DynamicVO vo = (DynamicVO)pe.getValueObject();
					vo.setProperty("SINCSTATUS", "");
					
					pe.setValueObject((EntityVO)vo);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public <T extends JsonEntity> T servicePOST( final String serviceUrl, final String token, final T param ) throws Exception {
		// The response is parsed into the runtime class of param, so the caller gets back the same
		// JSON type it sent.
		return serviceDispatch( serviceUrl, token, param, param.getClass(), OAuth.HttpMethod.POST );
	}
		
	public <T extends JsonEntity> T serviceGET( final String serviceUrl, final String token, final Class<T> target ) throws Exception {
		// No body is sent; the target class tells serviceDispatch how to parse the response.
		return (T) serviceDispatch( serviceUrl, token, null, target, OAuth.HttpMethod.GET );
	}

	/**
	 * Uses a plain HttpURLConnection with only the bearer header and returns true only for a 204
	 * answer; the connection is always disconnected.
	 */
	public boolean serviceDELETE( final String serviceUrl, final String token ) throws Exception {
		HttpURLConnection httpsConn = null;
		
		try {
			URL url = new URL( serviceUrl );
			httpsConn = (HttpURLConnection) url.openConnection();
			httpsConn.setRequestProperty( "Authorization", "Bearer " + token );
			httpsConn.setRequestMethod("DELETE");
			httpsConn.setDoInput( true );
			return httpsConn.getResponseCode() == 204;
		} finally {
			if( httpsConn != null ) {
				httpsConn.disconnect();
			}			
		}
	}
	
	/**
	 * HttpURLConnection.setRequestMethod rejects PATCH, so this goes through commons-httpclient
	 * with PatchMehod. The body is the JSON of param encoded as UTF-8, and the response is parsed
	 * into param's class. An error object in the response is logged with the URL and the
	 * pretty-printed body, and null is returned instead of throwing; transport failures propagate
	 * to the caller.
	 */
	public <T extends JsonEntity> T servicePATCH( final String serviceUrl, final String token, T param  ) throws Exception {
		HttpURLConnection httpsConn = null;
		DataOutputStream dos = null;
	
		try {
		    HttpClient hc = new HttpClient();
		    PatchMehod method = new PatchMehod(serviceUrl);
		    method.addRequestHeader("Authorization", "Bearer " + token);
		    method.addRequestHeader("Content-Type", "application/json;");
		    method.addRequestHeader("Accept", "application/json");
		    method.addRequestHeader("Prefer",  "outlook.timezone=\""+ timezone + "\"");
		    RequestEntity requestEntity = new StringRequestEntity( gson.toJson( param ), "application/json", "utf-8" );
		    method.setRequestEntity(requestEntity);
		    hc.executeMethod(method);
	
			String json = new String(method.getResponseBody(),"utf-8");
			T response = (T) JsonEntity.buildGson().fromJson( json, param.getClass() );
			JsonEntity.ResponseError error = response.getResponseError();
			
			if( error != null ) {
				StringBuilder errorLog = new StringBuilder();
				errorLog.append("[Office365][ERRO] Falha em chamada de serviço (PATCH):\nURL: ");
				errorLog.append(serviceUrl);
				errorLog.append("\nMethod: PATCH \nParam:\n\n");				
				Gson pretty = JsonEntity.buildPrettyGson();
				errorLog.append( pretty.toJson( param ) );
				errorLog.append("\n");
				errorLog.append( error.getCode() ); 
				errorLog.append(": ");
				errorLog.append( error.getMessage() );
				SincronizadorAgendaUtil.showLog( errorLog.toString() );
				return null;
			}
			
			return response;
		} finally {
			if( httpsConn != null ) {
				httpsConn.disconnect();
			}
			
			if( dos != null ) {
				dos.close();
			}
		}
	}

	/**
	 * Keeps PostMethod's request-body handling and changes only the method name sent on the
	 * request line.
	 */
	public static class PatchMehod extends PostMethod {
		public PatchMehod(String url) {
			super(url);
		}
		
		@Override
		public String getName() {
			return "PATCH";
		}
	}
	
	
	/**
	 * Builds a bearer-header request with the timezone Prefer header and, when param is given, a
	 * JSON body. It runs the request through the OAuth client with the given HTTP method and
	 * parses a non-null body into target. A null body returns null. An error object in the
	 * response is registered as CORE_E03483 with the URL, method and pretty-printed parameter,
	 * then thrown as IllegalStateException. The socket timeout is cleared in every case.
	 */
	@SuppressWarnings("unchecked")
	private <T extends JsonEntity> T serviceDispatch( final String serviceUrl, final String token, final T param, final Class<?> target, final String httpMethod ) throws Exception {
			try {
				SSLSocketTimeoutFactory.createSocketTimeoutFactory(HTTP_TIMEOUT);
				OAuthBearerClientRequest bearer = new OAuthBearerClientRequest( serviceUrl );
				bearer.setAccessToken( token );

				OAuthClientRequest request = null;
				request = bearer.buildHeaderMessage();
				if( param != null ) {
					request.setBody( gson.toJson( param ) );
					// The Content-Type names the JVM default charset, and only requests that carry
					// a body get it.
					request.addHeader("Content-Type", "application/json;charset=" + Charset.defaultCharset().name());
				}
				
				request.addHeader("Prefer",  "outlook.timezone=\""+timezone+"\"");
				request.addHeader("Accept", "application/json");
				
				OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
				OAuthResourceResponse resourceResponse;

				resourceResponse = oAuthClient.resource( request, httpMethod, OAuthResourceResponse.class );
				if( resourceResponse.getBody() == null ) {
					return null;
				}
				
				T response = (T) gson.fromJson( resourceResponse.getBody(), target );
				JsonEntity.ResponseError error = response.getResponseError();
				if( error != null ) {
					StringBuilder detail = new StringBuilder();
					detail.append("Erro ao processar requsição para serviço: ");
					detail.append(serviceUrl);
					detail.append("\nMethod: ");
					detail.append(httpMethod);
					detail.append("\nParam:\n\n");
					
					if( param == null ) {
						detail.append("nulo");
					} else {
						Gson pretty = JsonEntity.buildPrettyGson();
						detail.append( pretty.toJson( param ) );
					}
					
					detail.append("\n");
					detail.append( error.getCode() ); 
					detail.append(": ");
					detail.append( error.getMessage() );
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03483", new IllegalStateException(detail.toString()));					
				}
				
				return response;
			} finally {
				SSLSocketTimeoutFactory.clearTimeout();
			}
	}
	
	@Deprecated
	protected CalendarJson setupSkwCalendar( CalendarAcountData contaAgenda ) throws Exception {
		// Same lookup with no creation callback.
		return setupSkwCalendar(contaAgenda, null);
	}
	
	/**
	 * Returns the remote calendar whose id matches the account's stored calendar id, else the
	 * first one named after the default-name parameter. If neither exists it creates a calendar
	 * with that name by POST and passes the new id to the handler when one is given.
	 */
	@Deprecated
	protected CalendarJson setupSkwCalendar( CalendarAcountData contaAgenda, CalendarHandler handler ) throws Exception {
		JdbcWrapper jdbc = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			CalendarsResponseJson calendarsResponse = serviceGET( OfficeUrlBuilder.getCalendars(), contaAgenda.getAccessToken(), CalendarsResponseJson.class);
			String nomePadraoAgenda = (String)MGECoreParameter.getParameter("mge.os.nome.padrao.agenda.sinc");

			// On the JivaW profile, the default name MeldariaW is replaced by JivaW.
			if(CALENDAR_NAME_MELDARIA.equals(nomePadraoAgenda) && ApplicationProfileManager.getInstance().isJivaW()) {
				nomePadraoAgenda = CALENDAR_NAME_JIVA;
			}
			
			for( CalendarJson calendar : calendarsResponse.getCalendars() ) {
				if( calendar.getId().equals( contaAgenda.getCalendarId() ) ) {
					return calendar;
				}
			}
			for( CalendarJson calendar : calendarsResponse.getCalendars() ) {
				if( nomePadraoAgenda.equals( calendar.getName() ) ) {
					return calendar;
				}
			}
	
			CalendarJson newCalendar = new CalendarJson();
			newCalendar.setName(nomePadraoAgenda);
	
			newCalendar = servicePOST( OfficeUrlBuilder.getCalendars(), contaAgenda.getAccessToken(), newCalendar );
			if( handler != null ) {
				handler.onCreated( contaAgenda, newCalendar.getId() );
			}
			
			return newCalendar;
		} finally {
			JdbcWrapper.closeSession( jdbc );
		}
	}
}
