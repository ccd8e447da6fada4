/*
 * Synchronizes one user's appointments, stored as EventoAgendado rows, with a Google Calendar in
 * both directions. The constructor builds a Calendar client from an access token.
 * createOrLoadCalendar finds or creates the remote calendar and sets calendarSimpleID, which the
 * later calls use. retrieveEvents pulls remote events into local rows, and sendEvents pushes rows
 * flagged with SINCRONIZAR = 'S' through batch insert, get, update and delete requests, with
 * nested callback classes writing the results back through a shared map of pending entities.
 * createOrLoadCalendar, retrieveEvents and sendEvents each hold a distributed lock keyed by the
 * user code. Remote changes to monitored fields made by a user without access to the launcher are
 * reverted or re-created locally, and the rows are flagged so the next send overwrites Google.
 */
package br.com.meldaria.modelcore.sincagenda;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.servicos.util.RelacionamentoUsuarioUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Lists;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.google.protobuf.ServiceException;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.ResourceLock.LockHandle;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import net.fortuna.ical4j.model.component.VEvent;

public class GoogleCalendarSync {

	public static final String GOOGLE_AGENDA = "G";
	/**
	 * Lock name template; {0} is replaced with the user code, so the sync operations of one user
	 * are serialized while different users can run at the same time.
	 */
	private static final String RESOURCE_LOCK_ID = "br.com.meldaria.mge.GoogleCalendarSync_{0}";

	private static final String APPLICATION_NAME = "MeldariaW";
	/**
	 * The ${calendar.id} placeholder is replaced with calendarSimpleID in doInsertEvents.
	 */
	private static final String CALENDAR_BATCH_FEED_URL = "https://www.google.com/calendar/feeds/${calendar.id}/private/full/batch";
	
	/**
	 * The '_' and '#' are literal markers that doUpdateEvents later turns into 'T' and 'Z';
	 * because the zone is set to UTC in the static block, an instant at 13:00:00 UTC renders as
	 * <yyyyMMdd>_130000# and ends up as <yyyyMMdd>T130000Z.
	 */
	private static final DateFormat dateFormatUTCZ = new SimpleDateFormat("yyyyMMdd_HHmmss#");
	/**
	 * Uses the JVM default zone, so dates parsed with it become local midnight; it also formats
	 * the yyyy-MM-dd strings sent for all-day events.
	 */
	private static final SimpleDateFormat onlyDateConvertFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Comma-separated list passed to ModifingFields.isModifingAny; a remote change to any of these
	 * fields by a user who fails checkAccess sends validarAlteracoesGoogle into its cancel or
	 * revert branches.
	 */
	private static final String MONITORED_FIELDS = "DESCRABREV,DESCRLONGA,CANCELADO,DHINICIO,DHFINAL,DIATODO,ICALEXP,LOCALEVENTO";
	/**
	 * Status Google reports for deleted events; retrieveEvents asks for deleted events, so they
	 * arrive with this value and become CANCELADO = 'S'.
	 */
	private static final String CANCELED = "cancelled";
	private static final String CONFIRMED = "confirmed";
	public static final String DTSTART = "DTSTART;";
	public static final String DTEND = "DTEND;";
	/**
	 * Socket timeout in milliseconds, installed through SSLSocketTimeoutFactory before each block
	 * of remote calls and cleared in the matching finally.
	 */
	private static long SERVICE_TIMEOUT = 30000L;
	/**
	 * Date-only pattern in the default zone, used to build the instance ID of all-day occurrences
	 * of a recurring series.
	 */
	private static final DateFormat dateFormatOnlyDateZ = new SimpleDateFormat("yyyyMMdd");
	/**
	 * HTTP status checked in atualizarEventosNaoExistentes to detect events that no longer exist
	 * in Google.
	 */
	private static final Integer NOTFOUND = 404;

	/**
	 * Replaced in createOrLoadCalendar after a 401 response, when a refresh token is available.
	 */
	private Calendar service;
	/**
	 * Null until createOrLoadCalendar finds or creates the calendar; every list, get, insert,
	 * update and delete call uses it.
	 */
	private String calendarSimpleID;
	private BigDecimal codUsuSnk;
	private String googleAccount;
	private String googleSecret;
	private HttpTransport httpTransport;
	private JacksonFactory jsonFactory;
	private Credential credential;
	/**
	 * Receives every Event built by doInsertEvents on this instance, including ones skipped as
	 * duplicates, so its logged size grows across repeated calls.
	 */
	private List<Event> addedUsingBatch;
	private String token;
	private String refreshToken;

	static {
		// Only dateFormatUTCZ gets UTC; dateFormatOnlyDateZ keeps the default zone, so timed
		// instance IDs use the UTC time while all-day ones use the local date.
		dateFormatUTCZ.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Reads the client ID and secret from system parameters and builds the client with the access
	 * token alone; the refresh token is kept and only attached to a credential in
	 * createOrLoadCalendar after a 401.
	 */
	public GoogleCalendarSync(final BigDecimal codUsuSnk, String token, String refreshToken) throws Exception {
		this.codUsuSnk = codUsuSnk;
		this.googleAccount = MGECoreParameter.getParameter("mge.id.client.calendar").toString();
		this.googleSecret = MGECoreParameter.getParameter("mge.senha.client.calendar").toString();
		this.token = token;
		this.refreshToken = refreshToken;
		String versionID = (String) MGECoreParameter.getParameter("sankhyaw.core.version");
		if (StringUtils.isEmpty(versionID)) {
			versionID = "Desenvolvimento";
		}
		SincronizadorAgendaUtil.showLog("Conectando ao Google Agenda...");
		this.httpTransport = GoogleNetHttpTransport.newTrustedTransport();
		this.jsonFactory = JacksonFactory.getDefaultInstance();
		credential = new GoogleCredential.Builder().setTransport(httpTransport).setJsonFactory(jsonFactory)
				.setClientSecrets(googleAccount , googleSecret).build().setAccessToken(token);
		service = new Calendar.Builder(httpTransport, jsonFactory, credential).setApplicationName(APPLICATION_NAME)
				.build();
		// Starts empty; doInsertEvents appends to it and never clears it.
		addedUsingBatch = Lists.newArrayList();
		SincronizadorAgendaUtil.showLog("Pronto, conexão com o Google Agenda realizada!");
	}

	/**
	 * 
	 * @return A identificação simples da agenda (ID da agenda).
	 */
	public String getCalendarID() {
		return this.calendarSimpleID;
	}

	/**
	 * Carrega uma agenda específica no Google ou cria uma caso ela não exista.
	 * 
	 * @param calendarID
	 *            O ID da agenda no Google.
	 * @param calendarName
	 *            Nome da agenda que será exibido no google.
	 * @return O ID da agenda criada, ou null se a agenda já existia no Google.
	 * @throws Exception
	 * @throws ServiceException
	 */
	public String createOrLoadCalendar(String calendarID, String calendarName, final String emailEnviado, CalendarHandler handler)
			throws Exception, ServiceException {
		// A missing calendar name is rejected before any lock or remote call.
		if (StringUtils.isEmpty(calendarName)) {
			throw (GoogleCalendarSyncException) SKError.registry(TSLevel.ERROR, "CORE_E00678",
					new GoogleCalendarSyncException(
							"É necessário informar o nome padrão da agenda no parâmetro \"NOMEAGENDASINC\" para sincronização!"));
		}
		LockHandle lockExecutorHandle = null;
		try {
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);
			// The lock and the socket timeout are released in the finally at the end, on every
			// exit including the early return and thrown errors.
			lockExecutorHandle = ResourceLock
					.getDistributedLock(RESOURCE_LOCK_ID.replace("{0}", codUsuSnk.toString()), true);
			// An empty calendarID skips the lookup entirely and goes straight to creating a new
			// calendar.
			if (!StringUtils.isEmpty(calendarID)) {
				// At most two passes; the second matters after the first hits a 401 while a
				// refresh token exists, because the catch block then rebuilds service with a
				// refreshable credential before the next pass.
				for (int count = 0; count <= 1; count++) {
					try {
						// Retries up to 5 times, one second apart, while the list call returns no
						// items; the first non-null item list ends the retries whether or not it
						// holds the ID.
						l1: for (int i = 0; i < 5; i++) {
							// Hidden calendars are included so a calendar the user hid in Google
							// is still matched instead of being created again.
							CalendarList entry = service.calendarList().list().setShowHidden(Boolean.TRUE).execute();
							if (entry.getItems() != null) {
								for (CalendarListEntry calendarEntry : entry.getItems()) {
									if (calendarEntry.getId().equals(calendarID)) {
										this.calendarSimpleID = calendarEntry.getId();
										SincronizadorAgendaUtil
												.showLog("A agenda Meldaria-W existe no Google, iremos utiliza-la!");
										// Null tells the caller the calendar already existed; only
										// the creation path returns an ID.
										return null;
									}
								}
								break l1;
							}
							Thread.sleep(1000L);
						}
					} catch (GoogleJsonResponseException ge) {
						// sem como renovar o acesso: avisa o usuário por e-mail (uma única vez) e aborta
						if (401 != ge.getStatusCode() || count == 1 || refreshToken == null) {
							// The EMAILENVIADO flag and the queued message are written in one
							// transaction, so once the flag is 'S' and the caller passes it back
							// as emailEnviado, no further message is queued.
							JapeSession.SessionHandle hnd1 = null;
							try {
								hnd1 = JapeSession.open();
								hnd1.execWithTX(new TXBlock() {
									@Override
									public void doWithTx() throws Exception {
										if (!"S".equals(emailEnviado)) {
											EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
											PersistentLocalEntity contaSincAgendaEntity = dwfEntityFacade
													.findEntityByPrimaryKey("ContaSincAgenda", codUsuSnk);
											DynamicVO contaSincAgendaVO = (DynamicVO) contaSincAgendaEntity
													.getValueObject();
											contaSincAgendaVO.setProperty("EMAILENVIADO", "S");
											contaSincAgendaEntity.setValueObject((EntityVO) contaSincAgendaVO);
											enviarEmail(dwfEntityFacade);
										}
									}
								});
							} catch (Throwable e2) {
								// Whether the transaction succeeds or fails, the session is closed
								// and the same CORE_E00679 expired-authorization error is raised,
								// so this branch never returns normally.
								JapeSession.close(hnd1);
								throw (GoogleCalendarSyncException) SKError.registry(TSLevel.ERROR, "CORE_E00679",
										new GoogleCalendarSyncException("Não foi possível sincronizar agenda, a autorização de acesso expirou realize uma nova autorização para sincronizar a agenda."));
							}
							JapeSession.close(hnd1);
							throw (GoogleCalendarSyncException) SKError.registry(TSLevel.ERROR, "CORE_E00679",
									new GoogleCalendarSyncException("Não foi possível sincronizar agenda, a autorização de acesso expirou realize uma nova autorização para sincronizar a agenda."));
						}
						// Adding the refresh token and client secrets lets the credential obtain a
						// new access token when the next request is rejected; the outer loop then
						// lists the calendars again with the rebuilt client.
						credential = new GoogleCredential.Builder().setTransport(httpTransport)
								.setJsonFactory(jsonFactory).setClientSecrets(googleAccount, googleSecret).build()
								.setAccessToken(token).setRefreshToken(refreshToken);
						if (credential == null) {
							StringBuffer msg = new StringBuffer();
							msg.append("Conta Google ");
							msg.append(googleAccount);
							msg.append(" não está autorizada no Google Calendar (");
							msg.append(ge.getMessage());
							msg.append(")");
							SincronizadorAgendaUtil.showLog(msg.toString());
						} else {
							// The new client replaces the old one for the rest of this instance's
							// life, so later sync calls also use the refreshable credential.
							this.service = new Calendar.Builder(httpTransport, jsonFactory, credential)
									.setApplicationName(APPLICATION_NAME).build();
						}
					}
				}
			}

			// Sua agenda não existe ainda no Google, vamos criar!
			DynamicVO usuarioVO = null;

			// The user row is read in its own short session only to put NOMEUSU in the calendar
			// description.
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				usuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario",
						codUsuSnk);
			} finally {
				JapeSession.close(hnd);
			}

			// Description text holds the user name and the current time formatted as dd/MM/yyyy
			// HH:mm.
			StringBuffer descricaoAgenda = new StringBuffer();
			descricaoAgenda.append("Agenda de Compromissos sincronizada com o Meldaria-W [Criada por ");
			descricaoAgenda.append(usuarioVO.asString("NOMEUSU"));
			descricaoAgenda.append(", enviada às ");
			descricaoAgenda.append(TimeUtils.getNow("dd/MM/yyyy HH:mm"));
			descricaoAgenda.append("].");
			com.google.api.services.calendar.model.Calendar calendar = new com.google.api.services.calendar.model.Calendar();
			calendar.setSummary(calendarName);
			calendar.setDescription(descricaoAgenda.toString());

			// The new calendar takes the server JVM's default zone, the same zone used for timed
			// start and end values sent later.
			calendar.setTimeZone(TimeZone.getDefault().getID());

			calendar = service.calendars().insert(calendar).execute();
			this.calendarSimpleID = calendar.getId();
			// The handler receives the Google-assigned ID while the lock is still held; if it
			// throws, the exception propagates even though the calendar already exists in Google.
			handler.onCreated(this.calendarSimpleID);
		} finally {
			if (lockExecutorHandle != null) {
				lockExecutorHandle.release();
			}
			SSLSocketTimeoutFactory.clearTimeout();
		}
		// Reached only on the creation path, since the found path returned null inside the loop.
		return this.calendarSimpleID;
	}

	
	/**
	 * Queues a plain-text notice about invalid authorization in MSDFilaMensagem for the user's
	 * e-mail; it runs inside the caller's transaction and opens and closes its own JDBC session
	 * around the work.
	 */
	private void enviarEmail(EntityFacade dwfEntityFacade) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsuSnk);
			// A user without e-mail gets no message, but the caller has already set EMAILENVIADO
			// to 'S' on the account row.
			if (usuVO.asString("EMAIL") != null) {
				DynamicVO filaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
				filaVO.setProperty("EMAIL", usuVO.asString("EMAIL").trim());
				filaVO.setProperty("CODCON", BigDecimal.ZERO);
				filaVO.setProperty("CODMSG", null);
				filaVO.setProperty("STATUS", "Pendente");
				filaVO.setProperty("TIPOENVIO", "E");
				// The message queue may try delivery up to 3 times.
				filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
				filaVO.setProperty("ASSUNTO", "MeldariaW - Falha ao sincronizar agenda");
				filaVO.setProperty("TIPODOC", "E");
				final StringBuffer msgBuf = new StringBuffer();
				msgBuf.append("Não foi possível sincronizar Agenda de Compromissos de: ");
				msgBuf.append(usuVO.asString("EMAIL"));
				msgBuf.append("\nMotivo: ");
				msgBuf.append("Autorização Inválida.\n");
				msgBuf.append("É necessário solicitar Autorização do Acesso para que seja realizada a sincronização.\n");
				msgBuf.append("A solicitação pode ser feita através do MeldariaW na tela ");
				msgBuf.append("Agenda de Recursos >> Configurar >> Autenticar Acesso.");
				filaVO.setProperty("MENSAGEM", msgBuf.toString());
				filaVO.setProperty("MIMETYPE", "text/plain");
				dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
			}
		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
	}

	// recebe um objeto DateTime e retorna timestamp do dia
	private long getOnlyDate(DateTime dateTime) throws Exception {
		// DateFormat.parse reads from the start and ignores trailing text, so any value whose text
		// begins with yyyy-MM-dd maps to local midnight of that day, the time part being
		// discarded.
		return onlyDateConvertFormat.parse(dateTime.toString()).getTime();
	}

	/**
	 * Recebe eventos do Google Agenda e cria/atualiza eventos gravando eles no
	 * repositório de dados do Meldaria-W
	 * 
	 * @throws Exception
	 */
	public void retrieveEvents() throws Exception {
		if (this.service == null) {
			throw (GoogleCalendarSyncException) SKError.registry(TSLevel.ERROR, "CORE_E00680",
					new GoogleCalendarSyncException(
							"Não é possível receber os eventos do Google Agenda sem carregar um calendário. Execute o método \"createOrLoadCalendar()\"."));
		}

		SincronizadorAgendaUtil.showLog("Verificando eventos a serem buscados do Google...");

		LockHandle lockExecutorHandle = null;
		try {
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);
			// Taken after the service check, so a missing client fails without touching the lock;
			// lock and timeout are released in the outer finally.
			lockExecutorHandle = ResourceLock
					.getDistributedLock(RESOURCE_LOCK_ID.replace("{0}", codUsuSnk.toString()), true);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// The account row is read outside any transaction; the same entity and VO are written
			// in the second transaction to store the new sync time.
			final PersistentLocalEntity contaSincAgendaEntity = dwfEntityFacade
					.findEntityByPrimaryKey("ContaSincAgenda", codUsuSnk);
			DynamicVO contaSincAgendaVO = (DynamicVO) contaSincAgendaEntity.getValueObject();
			// Used only to stamp each event's updated time below; it does not filter the list
			// request.
			Timestamp lastDtSinc = contaSincAgendaVO.asTimestamp("DHULTSINCAGENDA");
			if (lastDtSinc == null) {
				// sem sincronização anterior: usa 60 dias antes de hoje
				java.util.Calendar cal = java.util.Calendar.getInstance();
				cal.setTimeInMillis(TimeUtils.getToday());
				cal.add(java.util.Calendar.DAY_OF_YEAR, -60);
				lastDtSinc = new Timestamp(cal.getTimeInMillis());
			}

			String pageToken = null;
			java.util.Collection<Event> rootCalendarEvents = new ArrayList<Event>();
			java.util.Collection<Event> childCalendarEvents = new ArrayList<Event>();
			// Reassigned after every page, so the stored sync time is the moment the last page
			// arrived.
			Timestamp updateTime = null;

			// Limita a busca aos eventos a partir do início do ano, recuando os anos
			// configurados no parâmetro
			final int anosRetroativos = MGECoreParameter.getParameterAsInt("mge.agenda.google.sync.anos.retroativos");
			// Null means no lower bound; with anosRetroativos = 2 the calendar is cleared to
			// midnight, moved to the first day of the year and moved back two years, so only
			// events from the start of the year two years ago are listed, and zero or a negative
			// value keeps all events.
			DateTime dtTimeLimitSync = null;
			if (anosRetroativos > 0) {
				java.util.Calendar calendar = GregorianCalendar.getInstance();
				TimeUtils.clearTime(calendar);
				calendar.set(java.util.Calendar.DAY_OF_YEAR, 1);
				calendar.add(java.util.Calendar.YEAR, -anosRetroativos);
				dtTimeLimitSync = new DateTime(calendar.getTime());
			}

			// Each page request repeats the same filters with the previous page token; the loop
			// ends when Google returns no next token.
			do {
				Calendar.Events.List eventList = service.events().list(calendarSimpleID);
				if (dtTimeLimitSync != null) {
					eventList.setTimeMin(dtTimeLimitSync);
				}
				// Needed so events deleted in Google come back with status cancelled and mark the
				// local rows as CANCELADO = 'S'.
				eventList.setShowDeleted(Boolean.TRUE);
				eventList.setPageToken(pageToken);
				Events events = eventList.execute();
				updateTime = new Timestamp(System.currentTimeMillis());

				final List<Event> items = events.getItems();

				for (Event event : items) {
					// Overwrites Google's modification time with lastDtSinc, so
					// processRetrievedEvent stores that value, not the remote one, in DHALTERSINC.
					event.setUpdated(new DateTime(lastDtSinc, TimeZone.getDefault()));
					// Events with an original start time are occurrences of a recurring series;
					// they are kept apart so every series root is processed before any occurrence,
					// because processRetrievedEvent throws when the parent row is not found.
					if (event.getOriginalStartTime() != null) {
						childCalendarEvents.add(event);
					} else {
						rootCalendarEvents.add(event);
					}
				}

				pageToken = events.getNextPageToken();
			} while (pageToken != null);

			SessionHandle hnd1 = null;
			try {
				hnd1 = JapeSession.open();
				// All retrieved events are written in one transaction; if processing throws and
				// the exception leaves this method, the sync time below is not written and the
				// next run starts from the old one.
				hnd1.execWithTX(new TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						// Each transaction that writes events carries the acting user and a sync
						// marker as session properties.
						JapeSession.putProperty("usuario_logado", codUsuSnk);
						JapeSession.putProperty("sync.agenda.eventos", Boolean.TRUE);
						for (Event rootCalendarEvent : rootCalendarEvents) {
							processRetrievedEvent(rootCalendarEvent);
						}
						for (Event childCalendarEvent : childCalendarEvents) {
							processRetrievedEvent(childCalendarEvent);
						}
					}
				});
			} finally {
				JapeSession.close(hnd1);
			}

			SincronizadorAgendaUtil.showLog("Todos os eventos foram atualizados!");

			// Final copy so the anonymous transaction block can read the value.
			final Timestamp updateTimeSync = updateTime;
			SessionHandle hnd2 = null;
			try {
				hnd2 = JapeSession.open();
				// The sync time is stored in a separate transaction, only after the event
				// transaction finished without an exception.
				hnd2.execWithTX(new TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						JapeSession.putProperty("usuario_logado", codUsuSnk);
						JapeSession.putProperty("sync.agenda.eventos", Boolean.TRUE);
						contaSincAgendaVO.setProperty("DHULTSINCAGENDA", updateTimeSync);
						contaSincAgendaEntity.setValueObject((EntityVO) contaSincAgendaVO);
						SincronizadorAgendaUtil.showLog("Atualizando data de sincronização da agenda para " + updateTimeSync);
					}
				});
			} finally {
				JapeSession.close(hnd2);
			}
		} finally {
			if (lockExecutorHandle != null) {
				lockExecutorHandle.release();
			}
			SSLSocketTimeoutFactory.clearTimeout();
		}
	}

	/**
	 * Verifica se o usuário possui permissão para alterar o evento com base no seu
	 * lançador, verificando o supervisor ou se o lançador 'e o mesmo usuário.
	 * 
	 * @param codUsuLogado
	 * @param codUsuLancador
	 * @return true se o usuário pode alterar o evento
	 * @throws Exception
	 */
	private boolean checkAccess(BigDecimal codUsuLogado, BigDecimal codUsuLancador) throws Exception {
		// Access is granted when the launcher is null, when both codes have the same intValue, or
		// when the logged user is service manager of the launcher; for example logged 10 and
		// launcher 10 gives true, while launcher 12 without that relation gives false.
		if (codUsuLancador != null && codUsuLogado.intValue() != codUsuLancador.intValue()
				&& !RelacionamentoUsuarioUtils.ehGerenteServicos(codUsuLogado, codUsuLancador)) {
			return false;
		}
		return true;
	}

	/**
	 * Tenta incluir ou atualizar um EventoAgendado com base nas informações
	 * retornadas pelo CalendarEvent do Google
	 * 
	 * @param calendarEvent
	 *            Dados do evento do lado do Google
	 * @throws Exception
	 */
	private void processRetrievedEvent(Event calendarEvent) throws Exception {
		try {
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			String eventSimpleID = calendarEvent.getId();
			// Rows are matched by Google ID and user, so the same Google event seen by two users
			// maps to two separate rows.
			Collection<PersistentLocalEntity> eventosEntity = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("EventoAgendado", "this.IDSINC = ? AND this.CODUSU = ?",
							new Object[] { eventSimpleID, codUsuSnk }));
			// No match means insert; with one or more matches, the first row returned is updated.
			boolean inserir = eventosEntity.isEmpty();
			DynamicVO eventoVO = null;
			PersistentLocalEntity eventoEntity = null;
			Map<String, Object> updateFields = new HashMap<>();
			// inserir o evento caso ele n seja encontrado no Meldaria
			if (inserir) {
				eventoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EventoAgendado");
				// A new row gets the Google ID and owner at once, so the next retrieval finds it
				// by the same finder.
				eventoVO.setProperty("IDSINC", eventSimpleID);
				eventoVO.setProperty("CODUSU", codUsuSnk);
			} else {
				// atualizar o evento caso ele ja exista
				eventoEntity = (PersistentLocalEntity) eventosEntity.iterator().next();
				eventoVO = (DynamicVO) eventoEntity.getValueObject();
			}

			// Lê os campos do evento recebido do google
			String descrAbrev = StringUtils.getEmptyAsNull(calendarEvent.getSummary());
			// Corrige descrAbrev caso esteja acima de 400 caracteres
			if (descrAbrev != null && descrAbrev.length() > 400) {
				descrAbrev = descrAbrev.substring(0, 400);
			}
			String descrLonga = StringUtils.getEmptyAsNull(calendarEvent.getDescription());
			// Corrige descrLongo caso esteja acima de 4000 caracteres
			if (descrLonga != null && descrLonga.length() > 4000) {
				descrLonga = descrLonga.substring(0, 4000);
			}
			// o local do evento vindo do Google não é gravado: LOCALEVENTO fica nulo
			String localEvento = null;
			String locations = calendarEvent.getLocation();
			if (locations != null && !locations.isEmpty() && locations != null && locations.length() > 4000) {
				locations = locations.substring(0, 4000);
			}

			eventoVO.setProperty("DESCRABREV", descrAbrev);
			eventoVO.setProperty("DESCRLONGA", descrLonga);
			eventoVO.setProperty("LOCALEVENTO", localEvento);
			// Holds the updated time that retrieveEvents wrote into the event, which is
			// lastDtSinc.
			eventoVO.setProperty("DHALTERSINC", new Timestamp(calendarEvent.getUpdated().getValue()));
			// updateFields collects the values taken from Google; on the update path they are
			// applied to a freshly loaded row, after validarAlteracoesGoogle may have replaced
			// them with the stored values.
			updateFields.put("DESCRABREV", descrAbrev);
			updateFields.put("DESCRLONGA", descrLonga);
			updateFields.put("LOCALEVENTO", localEvento);

			// status cancelled é usado para deletar eventos do meldaria
			if (CANCELED.equals(calendarEvent.getStatus())) {
				eventoVO.setProperty("CANCELADO", "S");
			} else {
				eventoVO.setProperty("CANCELADO", "N");
			}
			updateFields.put("CANCELADO", eventoVO.getProperty("CANCELADO"));

			com.google.api.services.calendar.model.EventDateTime start = null;
			EventDateTime end = null;
			// Start and end are read only when the event carries any data; otherwise the row keeps
			// its date fields.
			if (!calendarEvent.isEmpty()) {
				start = calendarEvent.getStart();
				end = calendarEvent.getEnd();
				// All-day events have a date and no dateTime; with a remote start of day D and an
				// exclusive end of D+1, both DHINICIO and DHFINAL become local midnight of D.
				if (start.getDateTime() == null && start.getDate() != null) {
					// evento de dia inteiro
					// ignora o horário incluso, setando horário 00:00:00 por default
					// a data final do Google é exclusiva, por isso subtrai um dia
					GregorianCalendar calEnd = new GregorianCalendar();
					calEnd.setTime(new Date(getOnlyDate(end.getDate())));
					calEnd.add(java.util.Calendar.DAY_OF_MONTH, -1);

					eventoVO.setProperty("DHINICIO", new Timestamp(getOnlyDate(start.getDate())));
					eventoVO.setProperty("DHFINAL", new Timestamp(calEnd.getTime().getTime()));
					eventoVO.setProperty("DIATODO", "S");
				} else {
					// evento com horário especificado
					eventoVO.setProperty("DHINICIO", new Timestamp(start.getDateTime().getValue()));
					eventoVO.setProperty("DHFINAL", new Timestamp(end.getDateTime().getValue()));
					eventoVO.setProperty("DIATODO", "N");
				}
				updateFields.put("DHINICIO", eventoVO.getProperty("DHINICIO"));
				updateFields.put("DHFINAL", eventoVO.getProperty("DHFINAL"));
				updateFields.put("DIATODO", eventoVO.getProperty("DIATODO"));
			}
			// se o evento tem um pai
			if (calendarEvent.getOriginalStartTime() != null) {
				// The recurring event ID is the Google ID of the series root; the original start
				// is read as a date for all-day series and as a date-time otherwise.
				String eventSimpleIDPai = calendarEvent.getRecurringEventId();
				DateTime startTimePai = calendarEvent.getOriginalStartTime().getDate();
				if (startTimePai == null) {
					startTimePai = calendarEvent.getOriginalStartTime().getDateTime();
				}
				// Date-only values go through getOnlyDate, giving local midnight, while timed
				// values keep their instant.
				if (startTimePai.isDateOnly()) {
					// evento de dia inteiro
					// Ignora o horário incluso, setando horário 00:00:00 por default
					eventoVO.setProperty("DHINICIOPAI", new Timestamp(getOnlyDate(startTimePai)));
				} else {
					// evento com horário específico
					eventoVO.setProperty("DHINICIOPAI", new Timestamp(startTimePai.getValue()));
				}

				// The parent is searched by Google ID only, without the user filter used for the
				// event itself.
				Collection<DynamicVO> eventoPaiList = dwfEntityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("EventoAgendado", "this.IDSINC = ?", new Object[] { eventSimpleIDPai }));
				// A parent not yet stored raises CORE_E00681; inside retrieveEvents this aborts
				// the whole batch of retrieved events.
				if (eventoPaiList.isEmpty()) {
					throw (GoogleCalendarSyncException) SKError.registry(TSLevel.ERROR, "CORE_E00681",
							new GoogleCalendarSyncException("Não é possível trazer o evento \""
									+ calendarEvent.getSummary()
									+ "\" do Google para o MeldariaW pois o evento pai de ID \""
									+ eventSimpleIDPai + "\" ainda não foi sincronizado."));
				}
				DynamicVO eventoPaiVO = eventoPaiList.iterator().next();
				// guarda o NUEVENTO do evento pai
				eventoVO.setProperty("NUEVENTOPAI", eventoPaiVO.asBigDecimal("NUEVENTO"));
				updateFields.put("DHINICIOPAI", eventoVO.getProperty("DHINICIOPAI"));
				updateFields.put("NUEVENTOPAI", eventoVO.getProperty("NUEVENTOPAI"));
			}

			if (calendarEvent.getRecurrence() != null) {
				// The Google recurrence lines are converted to iCal text together with the event's
				// start and end.
				eventoVO.setProperty("ICALEXP", ICalendarUtils.googleRecurrenceToCalendarText(calendarEvent.getRecurrence(),
						calendarEvent.getStart(), calendarEvent.getEnd()));
				updateFields.put("ICALEXP", eventoVO.getProperty("ICALEXP"));
			}

			// Insert path; when the new occurrence belongs to a parent whose launcher the user may
			// not change, the parent is cancelled and flagged for sending, and the new occurrence
			// is stored as cancelled.
			if (inserir) {
				// cria o EVENTOAGENDADO
				if (eventoVO.asBigDecimal("NUEVENTOPAI") != null) {

					// se o usuário não tem acesso ao evento pai, cancela o pai e o filho

					PersistentLocalEntity eventoPaiEntity = dwfEntityFacade
							.findEntityByPrimaryKey("EventoAgendado", eventoVO.asBigDecimal("NUEVENTOPAI"));
					DynamicVO eventoPaiVO = (DynamicVO) eventoPaiEntity.getValueObject();
					BigDecimal codUsuLancadorPai = eventoPaiVO.asBigDecimal("CODUSULANCADOR");
					if (!checkAccess(codUsuSnk, codUsuLancadorPai)) {
						// cancelar todos
						eventoPaiVO.setProperty("CANCELADO", "S");
						eventoPaiVO.setProperty("SINCRONIZAR", "S");
						// The parent's cancel rules in validarAlteracoesGoogle run first, then its
						// value object is read again and the cancel flags are set once more before
						// saving.
						validarAlteracoesGoogle(eventoPaiVO, null);
						eventoPaiVO = (DynamicVO) eventoPaiEntity.getValueObject();
						eventoPaiVO.setProperty("CANCELADO", "S");
						eventoPaiVO.setProperty("SINCRONIZAR", "S");
						eventoPaiEntity.setValueObject((EntityVO) eventoPaiVO);

						// cancelar o filho
						eventoVO.setProperty("CANCELADO", "S");
					}
				}

				dwfEntityFacade.createEntity("EventoAgendado", (EntityVO) eventoVO);
			} else {
				// valida e faz as alteracoes se necessário do evento
				validarAlteracoesGoogle(eventoVO, updateFields);
				// Reloaded by primary key because validarAlteracoesGoogle may have created or
				// changed other rows; only the keys in updateFields are copied onto the stored
				// values, so other columns keep what is in the database.
				eventoEntity = dwfEntityFacade.findEntityByPrimaryKey("EventoAgendado",
						(EntityPrimaryKey) eventoVO.getPrimaryKey());
				eventoVO = (DynamicVO) eventoEntity.getValueObject();
				for (Iterator<Entry<String, Object>> iterator = updateFields.entrySet().iterator(); iterator
						.hasNext();) {
					Entry<String, Object> entry = iterator.next();
					eventoVO.setProperty(entry.getKey(), entry.getValue());
				}
				eventoEntity.setValueObject((EntityVO) eventoVO);
			}
		} finally {
			// Clears the timeout installed at the start of this method, even when it throws.
			SSLSocketTimeoutFactory.clearTimeout();
		}
	}

	/**
	 * Compares the incoming values with the stored row of the same NUEVENTO; when a monitored
	 * field changed and the user fails checkAccess, a cancel either cancels the parent or
	 * re-creates the event under a new number, and any other change is undone and flagged to be
	 * sent back to Google.
	 */
	private void validarAlteracoesGoogle(final DynamicVO eventoVO, final Map<String, Object> updateFields)
			throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO eventoAgendadoDAO = dwfEntityFacade.getDAOInstance("EventoAgendado");
		DynamicVO oldEventoVO = (DynamicVO) dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("EventoAgendado", eventoVO.asBigDecimal("NUEVENTO"));
		// The diff between the new and stored values drives every decision below.
		ModifingFields mf = eventoAgendadoDAO.buildModifingFields(eventoVO, oldEventoVO);

		BigDecimal codUsuLancador = eventoVO.asBigDecimal("CODUSULANCADOR");

		// Users who pass checkAccess keep any Google change, and changes outside the monitored
		// fields are always kept.
		if (mf.isModifingAny(MONITORED_FIELDS) && !checkAccess(codUsuSnk, codUsuLancador)) {
			if (mf.isModifing("CANCELADO") && "S".equals(eventoVO.asString("CANCELADO"))) {
				// For an occurrence, the recursive call sees the parent's CANCELADO change; since
				// the parent has no NUEVENTOPAI, it takes the re-create branch below if the user
				// also lacks access to the parent's launcher.
				if (eventoVO.asBigDecimal("NUEVENTOPAI") != null) {
					// cancelar o evento pai
					PersistentLocalEntity eventoPaiEntity = dwfEntityFacade
							.findEntityByPrimaryKey("EventoAgendado", eventoVO.asBigDecimal("NUEVENTOPAI"));
					DynamicVO eventoPaiVO = (DynamicVO) eventoPaiEntity.getValueObject();
					eventoPaiVO.setProperty("CANCELADO", "S");
					eventoPaiVO.setProperty("SINCRONIZAR", "S");
					validarAlteracoesGoogle(eventoPaiVO, null);
					eventoPaiVO = (DynamicVO) eventoPaiEntity.getValueObject();
					eventoPaiVO.setProperty("CANCELADO", "S");
					eventoPaiVO.setProperty("SINCRONIZAR", "S");
					eventoPaiEntity.setValueObject((EntityVO) eventoPaiVO);

				} else {
					// The stored version is cloned as a new row with no number and no Google ID,
					// flagged to be sent, so sendEvents inserts it as a new Google event while the
					// user's cancel stays on the original row.
					DynamicVO newEventoVO = oldEventoVO.buildClone();
					newEventoVO.setProperty("NUEVENTO", null);
					newEventoVO.setProperty("IDSINC", null);
					newEventoVO.setProperty("SINCRONIZAR", "S");
					newEventoVO = (DynamicVO) dwfEntityFacade.createEntity("EventoAgendado", (EntityVO) newEventoVO)
							.getValueObject();

					// The occurrences linked to the cancelled event are found by its NUEVENTO and
					// each is copied under the new parent.
					Collection<PersistentLocalEntity> childrenEventoEntity = dwfEntityFacade.findByDynamicFinder(
							new FinderWrapper("EventoAgendado", "this.NUEVENTOPAI = ?", eventoVO.asBigDecimal("NUEVENTO")));
					for (PersistentLocalEntity childEventoEntity : childrenEventoEntity) {
						DynamicVO oldChildEventoVO = (DynamicVO) childEventoEntity.getValueObject();
						DynamicVO newChildEventoVO = oldChildEventoVO.buildClone();
						// copia o filho vinculando-o ao novo evento pai
						newChildEventoVO.setProperty("NUEVENTO", null);
						newChildEventoVO.setProperty("IDSINC", null);
						newChildEventoVO.setProperty("SINCRONIZAR", "S");
						newChildEventoVO.setProperty("NUEVENTOPAI", newEventoVO.asBigDecimal("NUEVENTO"));
						dwfEntityFacade.createEntity("EventoAgendado", (EntityVO) newChildEventoVO);
						// o filho antigo é cancelado
						oldChildEventoVO.setProperty("CANCELADO", "S");
						// Old occurrences are cancelled with SINCRONIZAR = 'N', so sendEvents does
						// not send them.
						oldChildEventoVO.setProperty("SINCRONIZAR", "N");

						childEventoEntity.setValueObject((EntityVO) oldChildEventoVO);
					}
				}
			} else {
				// A change limited to DESCRLONGA where both sides are empty per
				// StringUtils.isEmpty is ignored, so an empty versus null description does not
				// revert the event.
				boolean onlyModifingDescrlonga = mf.size() == 1 && mf.isModifing("DESCRLONGA");
				boolean onlyWhitespaceDif = false;
				if (onlyModifingDescrlonga && StringUtils.isEmpty(eventoVO.asString("DESCRLONGA"))
						&& StringUtils.isEmpty(oldEventoVO.asString("DESCRLONGA"))) {
					onlyWhitespaceDif = true;
				}

				// Se entrou aqui o evento não pode ser alterado no Google
				// Desfazer a alteração feita
				if (!onlyWhitespaceDif) {
					// Every column but NUEVENTO is copied back from the stored row, discarding the
					// Google values.
					EntityDAO eventoDAO = dwfEntityFacade.getDAOInstance("EventoAgendado");
					Map<String, ?> fields = eventoDAO.getSQLProvider().getAllFieldsByName();
					for (final Entry<String, ?> entry : fields.entrySet()) {
						if (!"NUEVENTO".equals(entry.getKey())) {
							eventoVO.setProperty(entry.getKey(), oldEventoVO.getProperty(entry.getKey()));
						}
					}

					// Flagged so the next sendEvents pushes the stored values back to Google,
					// overwriting the user's remote change.
					eventoVO.setProperty("SINCRONIZAR", "S");

					// processRetrievedEvent applies updateFields to the reloaded row, so the
					// reverted values must replace the Google ones here or the Google values would
					// be saved anyway.
					updateFields.put("DESCRABREV", eventoVO.getProperty("DESCRABREV"));
					updateFields.put("DESCRLONGA", eventoVO.getProperty("DESCRLONGA"));
					updateFields.put("LOCALEVENTO", eventoVO.getProperty("LOCALEVENTO"));
					updateFields.put("CANCELADO", eventoVO.getProperty("CANCELADO"));
					updateFields.put("ICALEXP", eventoVO.getProperty("ICALEXP"));
					updateFields.put("DHINICIO", eventoVO.getProperty("DHINICIO"));
					updateFields.put("DHFINAL", eventoVO.getProperty("DHFINAL"));
					updateFields.put("DIATODO", eventoVO.getProperty("DIATODO"));
					updateFields.put("DHINICIOPAI", eventoVO.getProperty("DHINICIOPAI"));
					updateFields.put("NUEVENTOPAI", eventoVO.getProperty("NUEVENTOPAI"));
					updateFields.put("SINCRONIZAR", eventoVO.getProperty("SINCRONIZAR"));
				}
			}
		}
	}

	/**
	 * Requisita a sincronização de todos os eventos com base nos Compromisso
	 * Agendados no Meldaria para o Google (Meldaria para a agenda do Google)
	 * 
	 * @throws Exception
	 */
	public void sendEvents() throws Exception {
		LockHandle lockExecutorHandle = null;
		try {
			lockExecutorHandle = ResourceLock
					.getDistributedLock(RESOURCE_LOCK_ID.replace("{0}", codUsuSnk.toString()), true);
			// Checked after the lock is taken; the finally still releases it when this throws.
			if (this.service == null) {

				throw (GoogleCalendarSyncException) SKError.registry(TSLevel.ERROR, "CORE_E00682",
						new GoogleCalendarSyncException(
								"Não é possível enviar os eventos para o Google Agenda sem carregar um calendário. Execute o método \"createOrLoadCalendar()\"."));
			}

			SincronizadorAgendaUtil.showLog("Verificando eventos a serem enviados para o Google...");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// eventos que ainda não foram incluídos no Google (novos)
			StringBuffer whereEventosToInsert = new StringBuffer();
			whereEventosToInsert.append(" this.CODUSU = ? AND");
			whereEventosToInsert.append(" this.SINCRONIZAR = 'S' AND");
			whereEventosToInsert.append(" this.CANCELADO = 'N' AND");
			whereEventosToInsert.append(" this.IDSINC IS NULL AND");
			whereEventosToInsert.append(" this.NUEVENTOPAI IS NULL");

			Collection<PersistentLocalEntity> eventosToInsert = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("EventoAgendado", whereEventosToInsert.toString(), codUsuSnk));

			// Inserts run before the update query, and successful inserts set SINCRONIZAR to 'N',
			// so new rows are not picked up again by the update query below.
			doInsertEvents(eventosToInsert);

			// eventos alterados
			StringBuffer whereEventosToUpdate = new StringBuffer();
			whereEventosToUpdate.append(" this.CODUSU = ? AND ");
			whereEventosToUpdate.append(" this.SINCRONIZAR = 'S' AND ");
			// Cancelled rows are included here, unlike in the insert query, so cancellations go
			// out as deletes; occurrences qualify even without their own Google ID, because their
			// ID is derived from the parent.
			whereEventosToUpdate.append(" (this.IDSINC IS NOT NULL OR this.NUEVENTOPAI IS NOT NULL)");

			Collection<PersistentLocalEntity> eventosToUpdate = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("EventoAgendado", whereEventosToUpdate.toString(), codUsuSnk));
			
			doUpdateEvents(eventosToUpdate);
		} finally {
			if (lockExecutorHandle != null) {
				lockExecutorHandle.release();
			}
		}
	}

	/**
	 * Works in three phases: queue one GET per event, let CallBackGetEvents queue an update or a
	 * delete for each event found, then execute those batches and check individually the events
	 * the GET did not confirm.
	 */
	private void doUpdateEvents(final Collection<PersistentLocalEntity> eventosToUpdate) throws Exception {
		if (eventosToUpdate.isEmpty())
			return;

		// Keyed by Google event ID, not by NUEVENTO; CallBackGetEvents and CallBackUpdateEvents
		// look rows up by the ID in each response.
		final Map<String, PersistentLocalEntity> eventosByBatchID = new HashMap<>();
		final Collection<String> eventsUpdated = new ArrayList<>();
		BatchRequest batchGet = service.batch();
		BatchRequest batchUpdate = service.batch();
		BatchRequest batchCancel = service.batch();
		final CallBackUpdateEvents callBackUpdateEvents = new CallBackUpdateEvents(codUsuSnk, service,
				calendarSimpleID);
		final CallBackCancelEvents callBackCancelEvents = new CallBackCancelEvents(codUsuSnk);
		final CallBackGetEvents callBackGetEvents = new CallBackGetEvents(codUsuSnk, service, calendarSimpleID,
				batchUpdate, callBackUpdateEvents, batchCancel, callBackCancelEvents);
		SessionHandle hnd1 = null;
		try {
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);
			hnd1 = JapeSession.open();
			// The GET requests are only queued inside this transaction; no network call happens
			// until batchGet.execute below.
			hnd1.execWithTX(new TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JapeSession.putProperty("usuario_logado", codUsuSnk);
					JapeSession.putProperty("sync.agenda.eventos", Boolean.TRUE);
					for (PersistentLocalEntity eventoEntity : eventosToUpdate) {
						DynamicVO eventoVO = (DynamicVO) eventoEntity.getValueObject();
						try {
							// NUEVENTO as text, used here only in error messages.
							String batchID = eventoVO.asBigDecimal("NUEVENTO").toString();
							String eventSimpleID = StringUtils.getEmptyAsNull(eventoVO.asString("IDSINC"));
							Event event = new Event();
							// A series root is addressed by its own Google ID; anything with a
							// parent, or without an ID, is treated as an occurrence.
							if (eventSimpleID != null && eventoVO.asBigDecimal("NUEVENTOPAI") == null) {
								event.setId(eventSimpleID);
								event.setSequence(eventoVO.asInt("NUEVENTO"));
							} else {
								// evento filho
								BigDecimal nuEventoPai = eventoVO.asBigDecimal("NUEVENTOPAI");
								Timestamp dhInicioPai = eventoVO.asTimestamp("DHINICIOPAI");
								// An occurrence needs both the parent number and the original
								// start; the errors raised here are caught below, so the row is
								// skipped and retried on the next send.
								if (nuEventoPai == null) {
									throw (GoogleCalendarSyncException) SKError.registry(TSLevel.ERROR, "CORE_E00683",
											new GoogleCalendarSyncException(
													"Não é possível atualizar o evento pai \"" + batchID + "\" sem \"IDSINC\" e sem \"NUEVENTOPAI\"!"));
								}
								if (dhInicioPai == null) {
									throw (GoogleCalendarSyncException) SKError.registry(TSLevel.ERROR, "CORE_E00684",
											new GoogleCalendarSyncException(
													"Não é possível atualizar o evento filho \"" + batchID + "\" sem \"DHINICIOPAI\"!"));
								}
								DynamicVO eventoPaiVO = eventoVO.asDymamicVO("EventoAgendadoPai");
								String idSincPai = StringUtils.getEmptyAsNull(eventoPaiVO.asString("IDSINC"));
								// When the parent has no Google ID yet, an occurrence of a
								// cancelled parent stops syncing; otherwise it is skipped with an
								// error until the parent is sent.
								if (idSincPai == null) {
									if ("S".equals(eventoPaiVO.asString("CANCELADO"))) {
										eventoVO.setProperty("SINCRONIZAR", "N");
										eventoEntity.setValueObject((EntityVO) eventoVO);
										continue;
									}
									throw (GoogleCalendarSyncException) SKError.registry(TSLevel.ERROR, "CORE_E00685",
											new GoogleCalendarSyncException(
													"Não é possível atualizar o evento filho \"" + batchID + "\" sem o evento pai \""
													+ nuEventoPai + "\" ser sincronizado!"));
								}
								String strDhInicioUTCZ = null;
								if ("S".equals(eventoVO.asString("DIATODO"))) {
									// remove o horário
									strDhInicioUTCZ = dateFormatOnlyDateZ.format(dhInicioPai);
								} else {
									strDhInicioUTCZ = dateFormatUTCZ.format(dhInicioPai);
								}

								// ID da ocorrência no Google: IDSINC do pai + início original
								strDhInicioUTCZ = strDhInicioUTCZ.replace("_", "T").replace("#", "Z");
								// For example, parent ID abc and a timed original start of
								// 13:00:00 UTC give abc_<yyyyMMdd>T130000Z, while an all-day
								// occurrence gives abc_<yyyyMMdd> from the local date.
								eventSimpleID = idSincPai + "_" + strDhInicioUTCZ;

								event.setId(eventSimpleID);
								event.setSequence(eventoVO.asInt("NUEVENTO"));
							}
							// Two rows resolving to the same Google ID would share one GET, so
							// only the first row is kept and queued.
							if (!eventosByBatchID.containsKey(event.getId())) {
								eventosByBatchID.put(event.getId(), eventoEntity);
								service.events().get(calendarSimpleID, event.getId()).queue(batchGet, callBackGetEvents);
							}
						} catch (Exception e) {
							if (SincronizadorAgendaUtil.debugMode) {
								SincronizadorAgendaUtil.showLog("[ Usuário: " + codUsuSnk + " ] - Não foi possível enviar o evento . Mensagem: \n(" + e.getMessage() + ")");
								e.printStackTrace();
							}
						}
					}
				}
			});
		} finally {
			JapeSession.close(hnd1);
			SSLSocketTimeoutFactory.clearTimeout();
		}
		// The batches run after the transaction closed; each callback opens its own session and
		// transaction.
		if (eventosByBatchID.size() > 0) {
			callBackGetEvents.setEventosByBatchID(eventosByBatchID);
			// After this call eventsUpdatedConfirmed refers to the same list the GET callback
			// fills, so it holds the IDs Google returned once batchGet has run.
			callBackGetEvents.setEventsUpdated(eventsUpdated);
			Collection<String> eventsUpdatedConfirmed = callBackGetEvents.getEventsUpdated();
			callBackUpdateEvents.setEventosByBatchID(eventosByBatchID);
			// GET responses run CallBackGetEvents, which fills batchCancel and batchUpdate and
			// sets the flags checked next.
			batchGet.execute();
			// checando se eh cancelado ou atualizar
			if (callBackGetEvents.isEventCancel) {
				batchCancel.execute();
			}
			if (callBackGetEvents.isEventUpdate) {
				batchUpdate.execute();
			}
			// IDs that failed the GET are checked one by one so rows deleted in Google can be
			// reset.
			atualizarEventosNaoExistentes(eventsUpdatedConfirmed, eventosByBatchID);
		}
	}

	/**
	 * For each queued ID the GET phase did not confirm, fetches the event again; on 404 a locally
	 * cancelled row stops syncing, while any other row loses its Google ID and stays flagged, so a
	 * series root is inserted again by the next sendEvents.
	 */
	private void atualizarEventosNaoExistentes(Collection<String> eventsUpdatedConfirmed, Map<String, PersistentLocalEntity> eventosByBatchID)
			throws IOException {
		for (final Iterator<Entry<String, PersistentLocalEntity>> iterator = eventosByBatchID.entrySet().iterator(); iterator.hasNext();) {
			Entry<String, PersistentLocalEntity> entry = iterator.next();
			if (!eventsUpdatedConfirmed.contains(entry.getKey())) {
				try {
					// A successful fetch leaves the row unchanged.
					Event event1 = service.events().get(calendarSimpleID, entry.getKey()).execute();
				} catch (GoogleJsonResponseException ge) {
					// Statuses other than 404 are ignored, leaving the row as it was.
					if (ge.getStatusCode() == NOTFOUND.intValue()) {
						final PersistentLocalEntity eventoEntity = entry.getValue();
						if (eventoEntity != null) {
							SessionHandle hnd = null;
							try {
								hnd = JapeSession.open();
								hnd.execWithTX(new TXBlock() {
									@Override
									public void doWithTx() throws Exception {
										DynamicVO eventoVO = (DynamicVO) eventoEntity.getValueObject();
										if ("S".equals(eventoVO.asString("CANCELADO"))) {
											eventoVO.setProperty("SINCRONIZAR", "N");
										} else {
											eventoVO.setProperty("SINCRONIZAR", "S");
											// With IDSINC and DHALTERSINC cleared, a root row that
											// is not cancelled matches the insert query of
											// sendEvents on the next run.
											eventoVO.setProperty("IDSINC", null);
											eventoVO.setProperty("DHALTERSINC", null);
										}
										eventoEntity.setValueObject((EntityVO) eventoVO);
									}
								});
							} catch (Exception e) {
								// Failures to update the row are logged in debug mode only, and
								// the remaining IDs are still checked.
								if (SincronizadorAgendaUtil.debugMode) {
									SincronizadorAgendaUtil.showLog("[ Usuário: " + codUsuSnk + " ] - Não foi possível atualizar o evento no MeldariaW. Mensagem: \n(" + e.getMessage() + ")");
									e.printStackTrace();
								}
							} finally {
								JapeSession.close(hnd);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds one Google event per row and sends them all in a single batch inside one transaction,
	 * so the callback's writes to the rows join that same transaction.
	 */
	private void doInsertEvents(final Collection<PersistentLocalEntity> eventosToInsert) throws Exception {
		if (eventosToInsert.isEmpty())
			return;
		SessionHandle hnd = null;
		try {
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);
			hnd = JapeSession.open();
			hnd.execWithTX(new TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JapeSession.putProperty("usuario_logado", codUsuSnk);
					JapeSession.putProperty("sync.agenda.eventos", Boolean.TRUE);
					SincronizadorAgendaUtil.showLog("Iniciando o envio de " + eventosToInsert.size() + " para o Google...");
					URL batchUrl = new URL(CALENDAR_BATCH_FEED_URL.replace("${calendar.id}", calendarSimpleID));
					final Map<String, PersistentLocalEntity> eventosByBatchID = new HashMap<String, PersistentLocalEntity>();
					final BatchRequest batch = service.batch();
					final JsonBatchCallback<Event> callback = new JsonBatchCallback<Event>() {
						public void onSuccess(Event event, HttpHeaders responseHeaders) throws IOException {
							// Google echoes the sequence, which was set to NUEVENTO, so it is the
							// key back to the row that produced the event.
							final PersistentLocalEntity eventoEntity = eventosByBatchID.get(event.getSequence().toString());
							if (eventoEntity != null) {
								DynamicVO eventoVO = null;
								try {
									eventoVO = (DynamicVO) eventoEntity.getValueObject();
								} catch (Exception e) {
									if (SincronizadorAgendaUtil.debugMode) {
										SincronizadorAgendaUtil.showLog("[ Usuário: " + codUsuSnk + " ] - Não foi possível enviar o evento . Mensagem: \n(" + e.getMessage() + ")");
										e.printStackTrace();
									}
								}
								try {
									// Stores the Google ID and update time and clears SINCRONIZAR,
									// so the row is no longer selected for insert.
									eventoVO.setProperty("IDSINC", event.getId());
									eventoVO.setProperty("DHALTERSINC", new Timestamp(event.getUpdated().getValue()));
									eventoVO.setProperty("SINCRONIZAR", "N");
									eventoEntity.setValueObject((EntityVO) eventoVO);
								} catch (Exception e) {
									if (SincronizadorAgendaUtil.debugMode) {
										SincronizadorAgendaUtil.showLog("[ Usuário: " + codUsuSnk + " ] - Não foi possível enviar o evento . Mensagem: \n(" + e.getMessage() + ")");
										e.printStackTrace();
									}
									// On a failed write the row is flagged again so the next send
									// retries it.
									eventoVO.setProperty("SINCRONIZAR", "S");
									try {
										eventoEntity.setValueObject((EntityVO) eventoVO);
									} catch (PersistenceException e1) {
										SincronizadorAgendaUtil.showLog("[ Usuário: " + codUsuSnk + " ] - Não foi possível enviar o evento . Mensagem: \n(" + e1.getMessage() + ")");
										e1.printStackTrace();
									}
								}
							}
						}

						// A rejected insert leaves the row unchanged with SINCRONIZAR = 'S', so
						// the next send tries it again.
						public void onFailure(GoogleJsonError ge, HttpHeaders responseHeaders) throws IOException {
							if (SincronizadorAgendaUtil.debugMode) {
								SincronizadorAgendaUtil.showLog("[ Usuário: " + codUsuSnk + " ] - Não foi possível enviar o evento . Mensagem: \n(" + ge.getMessage() + ")");
								ge.toPrettyString();
							}
						}
					};
					for (PersistentLocalEntity eventoEntity : eventosToInsert) {
						DynamicVO eventoVO = (DynamicVO) eventoEntity.getValueObject();
						try {
							Event event = new Event();
							event.setSummary(eventoVO.asString("DESCRABREV"));
							event.setDescription(eventoVO.asString("DESCRLONGA"));
							// The sequence carries NUEVENTO for matching the batch response to the
							// row.
							event.setSequence(eventoVO.asInt("NUEVENTO"));
							String localEvento = StringUtils.getEmptyAsNull(eventoVO.asString("LOCALEVENTO"));
							if (localEvento != null) {
								event.setLocation(localEvento);
							}

							// Only the RRULE lines of the stored iCal text become the recurrence;
							// start and end are sent as separate fields.
							String iCalExpression = StringUtils.getEmptyAsNull(eventoVO.asString("ICALEXP"));
							if (iCalExpression != null) {
								final String recurenceRule = StringUtils
										.getEmptyAsNull(GoogleCalendarSync.replaceExpressionICal(iCalExpression));
								event.setRecurrence(Arrays.asList(recurenceRule));
							}
							DateTime start = null;
							DateTime end = null;
							// Google's all-day end date is exclusive, so one day is added to
							// DHFINAL; a row starting and ending on day D is sent as start D and
							// end D+1.
							boolean ehDiaTodo = "S".equals(eventoVO.asString("DIATODO"));
							if (ehDiaTodo) {
								GregorianCalendar endCalendar = new GregorianCalendar();
								endCalendar.setTime((Timestamp) eventoVO.asTimestamp("DHFINAL"));
								endCalendar.set(java.util.Calendar.DAY_OF_MONTH,
										endCalendar.get(java.util.Calendar.DAY_OF_MONTH) + 1);
								endCalendar.set(java.util.Calendar.HOUR, 0);
								endCalendar.set(java.util.Calendar.MINUTE, 0);
								endCalendar.set(java.util.Calendar.SECOND, 0);
								endCalendar.set(java.util.Calendar.MILLISECOND, 0);
								String startDateStr = onlyDateConvertFormat
										.format(new Date(eventoVO.asTimestamp("DHINICIO").getTime()));
								String endDateStr = onlyDateConvertFormat.format(endCalendar.getTime());
								start = new DateTime(startDateStr);
								end = new DateTime(endDateStr);
							} else {
								// A timed row may lack either date; the missing one is filled from
								// the iCal text below when there is one.
								if (eventoVO.asTimestamp("DHINICIO") != null) {
									start = new DateTime(eventoVO.asTimestamp("DHINICIO"), TimeZone.getDefault());
								}
								if (eventoVO.asTimestamp("DHFINAL") != null) {
									end = new DateTime(eventoVO.asTimestamp("DHFINAL"), TimeZone.getDefault());
								}
							}

							// DTSTART and DTEND from the iCal expression fill only the values
							// still missing.
							if (iCalExpression != null && (start == null || end == null)) {
								// pegando as datas da expressão icalendar
								VEvent vEvent = ICalendarUtils.getVEvent(iCalExpression);
								if (vEvent.getStartDate() != null && start == null) {
									start = new DateTime(vEvent.getStartDate().getDate());
								}
								if (vEvent.getEndDate() != null && end == null) {
									end = new DateTime(vEvent.getEndDate().getDate());
								}
							}
							if (start != null) {
								EventDateTime startEvent = null;
								// All-day values go out as dates; timed values go out as
								// date-times with the JVM default zone.
								if (ehDiaTodo)
									startEvent = new EventDateTime().setDate(start);
								else
									startEvent = new EventDateTime().setDateTime(start).setTimeZone(TimeZone.getDefault().getID());
								event.setStart(startEvent);
							}
							if (end != null) {
								EventDateTime endEvent = null;
								if (ehDiaTodo)
									endEvent = new EventDateTime().setDate(end);
								else
									endEvent = new EventDateTime().setDateTime(end)
											.setTimeZone(TimeZone.getDefault().getID());
								event.setEnd(endEvent);
							}

							String batchID = eventoVO.asBigDecimal("NUEVENTO").toString();
							// A repeated NUEVENTO is queued only once, since the callback could
							// not tell the responses apart.
							if (!eventosByBatchID.containsKey(batchID)) {
								service.events().insert(calendarSimpleID, event).queue(batch, callback);
								eventosByBatchID.put(batchID, eventoEntity);
							}

							addedUsingBatch.add(event);
						} catch (Exception e) {
							if (SincronizadorAgendaUtil.debugMode) {
								SincronizadorAgendaUtil.showLog("[ Usuário: " + codUsuSnk + " ] - Não foi possível enviar o evento . Mensagem: \n(" + e.getMessage() + ")");
								e.printStackTrace();
							}
						}
					}
					// processamento de todos os Events CalendarEvents contidos na lista em um
					// unico POST
					if (eventosByBatchID.size() > 0)
						batch.execute();
					// The count comes from an instance field, so it includes events built by
					// earlier calls on the same instance.
					SincronizadorAgendaUtil.showLog("Foram criados " + addedUsingBatch.size() + " CalendarEvent para envio pro Google...");
				}
			});
		} finally {
			JapeSession.close(hnd);
			SSLSocketTimeoutFactory.clearTimeout();
		}
	}

	/**
	 * Handles GET responses: for each event Google still has, rebuilds it from the local row and
	 * queues a delete when the row is cancelled or an update otherwise; an event Google reports as
	 * cancelled is marked cancelled locally and no longer synced.
	 */
	private static class CallBackGetEvents extends JsonBatchCallback<Event> {

		private BigDecimal codUsuSnk;
		private Calendar service;
		private String calendarSimpleID;
		private final BatchRequest batchUpdate;
		private final BatchRequest batchCancel;

		private final CallBackUpdateEvents callBackUpdateEvents;
		private final CallBackCancelEvents callBackCancelEvents;
		private String sequencia;
		private Map<String, PersistentLocalEntity> eventosByBatchID;
		private String eventID;
		/**
		 * Turns true once a delete is queued, and tells doUpdateEvents whether batchCancel needs
		 * executing.
		 */
		private boolean isEventCancel;
		private boolean isEventUpdate;
		/**
		 * Starts as an internal list, but doUpdateEvents replaces it with its own before the batch
		 * runs.
		 */
		private Collection<String> eventsUpdated;

		public CallBackGetEvents(final BigDecimal codUsuSnk, Calendar service, String calendarSimpleID,
				final BatchRequest batchUpdate, CallBackUpdateEvents callBackUpdateEvents, final BatchRequest batchCancel,
				CallBackCancelEvents callBackCancelEvents) {
			this.codUsuSnk = codUsuSnk;
			this.service = service;
			this.calendarSimpleID = calendarSimpleID;
			this.batchUpdate = batchUpdate;
			this.batchCancel = batchCancel;
			this.callBackUpdateEvents = callBackUpdateEvents;
			this.callBackCancelEvents = callBackCancelEvents;
			this.sequencia = null;
			this.eventID = null;
			this.eventosByBatchID = new HashMap<>();
			this.isEventCancel = Boolean.FALSE;
			this.isEventUpdate = Boolean.FALSE;
			this.eventsUpdated = new ArrayList<>();
		}

		@Override
		public void onSuccess(final Event event, HttpHeaders responseHeaders) throws IOException {
			SessionHandle hnd2 = null;
			// The ID is kept in a field so the anonymous transaction block can look up the row for
			// this response.
			this.eventID = event.getId();
			this.sequencia = event.getSequence().toString();
			final boolean canceledAtGoogle = CANCELED.equals(event.getStatus());
			// guarda os eventos encontrados no Google
			eventsUpdated.add(this.eventID);
			try {
				SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);
				hnd2 = JapeSession.open();
				hnd2.execWithTX(new TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						// IDs here match the keys doUpdateEvents put in the map, root IDs or
						// derived occurrence IDs.
						final PersistentLocalEntity eventoEntity = eventosByBatchID.get(eventID);
						if (eventoEntity != null) {
							DynamicVO eventoVO = (DynamicVO) eventoEntity.getValueObject();
							try {
								JapeSession.putProperty("usuario_logado", codUsuSnk);
								JapeSession.putProperty("sync.agenda.eventos", Boolean.TRUE);

								if (!canceledAtGoogle) {
									Event event = new Event();
									event.setSummary(eventoVO.asString("DESCRABREV"));
									event.setDescription(eventoVO.asString("DESCRLONGA"));
									String localEvento = StringUtils.getEmptyAsNull(eventoVO.asString("LOCALEVENTO"));
									if (localEvento != null) {
										event.setLocation(localEvento);
									} else {
										// An empty location is sent instead of none, so clearing
										// the local location also clears it in Google.
										event.setLocation("");
									}
									if ("S".equals(eventoVO.asString("CANCELADO"))) {
										event.setStatus("cancelled");
									} else {
										event.setStatus("confirmed");
									}
									String recurenceRule = null;
									if (StringUtils.getEmptyAsNull(eventoVO.asString("ICALEXP")) != null) {
										String iCalExp = eventoVO.asString("ICALEXP");
										recurenceRule = StringUtils
												.getEmptyAsNull(GoogleCalendarSync.replaceExpressionICal(iCalExp));
									}
									boolean ehDiaTodo = "S".equals(eventoVO.asString("DIATODO"));

									DateTime startDT;
									DateTime endDT;
									// Dia inteiro configurado no EventoAgendado?
									if (ehDiaTodo) {
										GregorianCalendar endCalendar = new GregorianCalendar();
										endCalendar.setTime((Timestamp) eventoVO.asTimestamp("DHFINAL"));
										endCalendar.set(java.util.Calendar.DAY_OF_MONTH,
												endCalendar.get(java.util.Calendar.DAY_OF_MONTH) + 1);
										// Truncando a hora
										endCalendar.set(java.util.Calendar.HOUR, 0);
										endCalendar.set(java.util.Calendar.MINUTE, 0);
										endCalendar.set(java.util.Calendar.SECOND, 0);
										endCalendar.set(java.util.Calendar.MILLISECOND, 0);
										String startDateStr = GoogleCalendarSync.onlyDateConvertFormat
												.format(new Date(eventoVO.asTimestamp("DHINICIO").getTime()));
										String endDateStr = onlyDateConvertFormat.format(endCalendar.getTime());
										startDT = new DateTime(startDateStr);
										endDT = new DateTime(endDateStr);
									} else {
										startDT = new DateTime(eventoVO.asTimestamp("DHINICIO"), TimeZone.getDefault());
										endDT = new DateTime(eventoVO.asTimestamp("DHFINAL"), TimeZone.getDefault());
									}
									EventDateTime startEvent = null;
									EventDateTime endEvent = null;
									if (ehDiaTodo) {
										startEvent = new EventDateTime().setDate(startDT);
										endEvent = new EventDateTime().setDate(endDT);
									} else {
										startEvent = new EventDateTime().setDateTime(startDT);
										endEvent = new EventDateTime().setDateTime(endDT);
									}
									// The zone is set on start and end only when a recurrence rule
									// is sent.
									if (recurenceRule != null) {
										startEvent.setTimeZone(TimeZone.getDefault().getID());
										endEvent.setTimeZone(TimeZone.getDefault().getID());
										event.setRecurrence(Arrays.asList(recurenceRule));
									}
									event.setStart(startEvent);
									event.setEnd(endEvent);

									// Verificar se as atualizações são de cancelamento do evento ou de update
									if ("S".equals(eventoVO.asString("CANCELADO"))) {
										// Batch cancel
										isEventCancel = Boolean.TRUE;
										service.events().delete(calendarSimpleID, eventID).queue(batchCancel,
												callBackCancelEvents);
									} else {
										// Batch update normal
										isEventUpdate = Boolean.TRUE;
										service.events().update(calendarSimpleID, eventID, event).queue(batchUpdate,
												callBackUpdateEvents);
									}
									// Until the update answer arrives the row is flagged with no
									// Google ID; CallBackUpdateEvents restores the ID on success,
									// while a deleted root keeps IDSINC null and CANCELADO = 'S',
									// so neither query of sendEvents selects it again.
									eventoVO.setProperty("SINCRONIZAR", "S");
									eventoVO.setProperty("IDSINC", null);
									eventoVO.setProperty("DHALTERSINC", null);
									DynamicVO eventoPaiVO = null;
									// An occurrence whose parent is cancelled and no longer
									// syncing stops syncing too.
									if (eventoVO.asBigDecimal("NUEVENTOPAI") != null) {
										eventoPaiVO = eventoVO.asDymamicVO("EventoAgendadoPai");
										if ("N".equals(eventoPaiVO.asString("SINCRONIZAR")) && "S".equals(eventoPaiVO.asString("CANCELADO"))) {
											eventoVO.setProperty("SINCRONIZAR", "N");
										}
									}
								} else {
									// Cancelled in Google wins: the row becomes cancelled locally
									// and is not sent again.
									eventoVO.setProperty("SINCRONIZAR", "N");
									eventoVO.setProperty("CANCELADO", "S");
								}
								eventoEntity.setValueObject((EntityVO) eventoVO);
							} catch (Exception e) {
								if (SincronizadorAgendaUtil.debugMode) {
									SincronizadorAgendaUtil.showLog("[ Usuário: " + codUsuSnk + " ] - Não foi possível enviar o evento . Mensagem: \n(" + e.getMessage() + ")");
									e.printStackTrace();
								}
								// If the local write fails, the row is flagged again so the next
								// send retries it.
								eventoVO.setProperty("SINCRONIZAR", "S");
								eventoEntity.setValueObject((EntityVO) eventoVO);
							}
						}
					}
				});
			} catch (Exception e) {
				// Errors outside the row handling are logged in debug mode only, so the rest of
				// the GET batch still runs.
				if (SincronizadorAgendaUtil.debugMode) {
					SincronizadorAgendaUtil.showLog("[ Usuário: " + codUsuSnk + " ] - Não foi possível enviar o evento . Mensagem: \n(" + e.getMessage() + ")");
					e.printStackTrace();
				}
			} finally {
				JapeSession.close(hnd2);
				SSLSocketTimeoutFactory.clearTimeout();
			}
		}

		/**
		 * A failed GET, such as a 404, leaves the ID out of eventsUpdated, so
		 * atualizarEventosNaoExistentes checks it afterwards.
		 */
		public void onFailure(GoogleJsonError error, HttpHeaders responseHeaders) throws IOException {
			if (SincronizadorAgendaUtil.debugMode) {
				SincronizadorAgendaUtil.showLog("[ Usuário: " + codUsuSnk + " ] - Não foi possível enviar o evento . Mensagem: \n(" + error.getMessage() + ")");
				error.toPrettyString();
			}
		}

		/**
		 * Must be called before batchGet runs; the constructor's empty map would make every lookup
		 * return null.
		 */
		public void setEventosByBatchID(Map<String, PersistentLocalEntity> eventosByBatchID) {
			this.eventosByBatchID = eventosByBatchID;
		}

		public boolean isCancelEvent() {
			return isEventCancel;
		}

		public boolean isUpdateEvent() {
			return isEventUpdate;
		}

		public Collection<String> getEventsUpdated() {
			return eventsUpdated;
		}

		/**
		 * After this call getEventsUpdated returns the caller's list, which the GET responses then
		 * fill.
		 */
		public void setEventsUpdated(Collection<String> eventsUpdated) {
			this.eventsUpdated = eventsUpdated;
		}
	}

	/**
	 * After an update succeeds, stores Google's ID and update time on the row and clears
	 * SINCRONIZAR; the constructor's service and calendar parameters are not kept.
	 */
	private static class CallBackUpdateEvents extends JsonBatchCallback<Event> {

		private BigDecimal codUsuSnk;
		private Map<String, PersistentLocalEntity> eventosByBatchID;
		private String sequencia;
		private String eventID;
		private long updated;

		public CallBackUpdateEvents(final BigDecimal codUsuSnk, Calendar service, String calendarSimpleID) {
			this.codUsuSnk = codUsuSnk;
			this.eventosByBatchID = new HashMap<>();
			this.sequencia = null;
			this.eventID = null;
			this.updated = 0;
		}

		@Override
		public void onSuccess(final Event event, HttpHeaders responseHeaders) throws IOException {
			SessionHandle hnd3 = null;
			this.sequencia = event.getSequence().toString();
			this.eventID = event.getId();
			this.updated = event.getUpdated().getValue();
			try {
				hnd3 = JapeSession.open();
				hnd3.execWithTX(new TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						JapeSession.putProperty("usuario_logado", codUsuSnk);
						JapeSession.putProperty("sync.agenda.eventos", Boolean.TRUE);
						// Looks the row up by the response ID in the map doUpdateEvents set before
						// the batches ran.
						final PersistentLocalEntity eventoEntity = eventosByBatchID.get(eventID);
						DynamicVO eventoVO = (DynamicVO) eventoEntity.getValueObject();
						try {
							eventoVO.setProperty("SINCRONIZAR", "N");
							eventoVO.setProperty("IDSINC", eventID);
							eventoVO.setProperty("DHALTERSINC", new Timestamp(updated));
							eventoEntity.setValueObject((EntityVO) eventoVO);
						} catch (Exception e) {
							if (SincronizadorAgendaUtil.debugMode) {
								SincronizadorAgendaUtil.showLog("[ Usuário: " + codUsuSnk + " ] - Não foi possível enviar o evento . Mensagem: \n(" + e.getMessage() + ")");
								e.printStackTrace();
							}
							// A failed write leaves the row flagged for another attempt.
							eventoVO.setProperty("SINCRONIZAR", "S");
							eventoEntity.setValueObject((EntityVO) eventoVO);
						}
					}
				});
			} catch (Exception e) {
				if (SincronizadorAgendaUtil.debugMode) {
					SincronizadorAgendaUtil.showLog("[ Usuário: " + codUsuSnk + " ] - Não foi possível enviar o evento . Mensagem: \n(" + e.getMessage() + ")");
					e.printStackTrace();
				}
			} finally {
				JapeSession.close(hnd3);
			}
		}

		/**
		 * On a rejected update the row keeps what the GET callback wrote: SINCRONIZAR = 'S' and no
		 * Google ID.
		 */
		public void onFailure(GoogleJsonError error, HttpHeaders responseHeaders) throws IOException {
			if (SincronizadorAgendaUtil.debugMode) {
				SincronizadorAgendaUtil.showLog("[ Usuário: " + codUsuSnk + " ] - Não foi possível enviar o evento . Mensagem: \n(" + error.getMessage() + ")");
				error.toPrettyString();
			}
		}

		public void setEventosByBatchID(Map<String, PersistentLocalEntity> eventosByBatchID) {
			this.eventosByBatchID = eventosByBatchID;
		}
	}

	/**
	 * Keeps only the lines containing RRULE, each preceded by a newline; text holding DTSTART,
	 * DTEND and RRULE:FREQ=WEEKLY lines yields a newline followed by RRULE:FREQ=WEEKLY, and text
	 * without RRULE yields an empty string, which callers turn into null.
	 */
	public static String replaceExpressionICal(String expression) throws Exception {
		StringReader sr = new StringReader(expression.toString());
		BufferedReader reader = new BufferedReader(sr);
		String line = null;
		StringBuilder newValue = new StringBuilder();
		while ((line = reader.readLine()) != null) {
			// mantém apenas as linhas RRULE; as datas do evento são enviadas à parte
			if (line.indexOf("RRULE") > -1) {
				newValue.append("\n").append(line);
			}
		}
		return newValue.toString();
	}
	
	/**
	 * Delete answers have no body, so success needs no local write; the row already holds what
	 * CallBackGetEvents stored.
	 */
	private static class CallBackCancelEvents extends JsonBatchCallback<Void> {
		
		private BigDecimal codUsuSnk;

		public CallBackCancelEvents(final BigDecimal codUsuSnk) {
			this.codUsuSnk = codUsuSnk;
		}

		/**
		 * With this constructor codUsuSnk stays null, and the log line shows null as the user.
		 */
		public CallBackCancelEvents() {
			
		}

		@Override
		public void onSuccess(Void arg0, HttpHeaders arg1) throws IOException {
		}

		public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
			if (SincronizadorAgendaUtil.debugMode) {
				SincronizadorAgendaUtil.showLog("[ Usuário: " + codUsuSnk + " ] - Não foi possível enviar o evento . Mensagem: \n(" + e.getMessage() + ")");
				e.toPrettyString();
			}
		}
	}

	/**
	 * Called by createOrLoadCalendar only when a new calendar was created, with its Google ID,
	 * while the user's lock is still held.
	 */
	public static interface CalendarHandler {
		public void onCreated(String calendarId) throws Exception;
	}
}
