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
import java.util.TimeZone;

import net.fortuna.ical4j.model.component.VEvent;

/**
 * Classe que obtêm, cria e envia os eventos do Meldaria-W para o Google Agenda.
 * Para chamar este método, é preciso ter um token de acesso do Agendamento de Recursos
 * para essa classe se autenticar no Google Calendar.
 */

public class GoogleCalendarSync {
	
	/**
	 * Called with the new calendar id only when createOrLoadCalendar creates a calendar.
	 */
	public interface CalendarHandler{
	    void onCreated(String calendarSimpleID) throws Exception;
	  }
		
	public static final String GOOGLE_AGENDA = "G";
	
	/**
	 * "{0}" is replaced by the user code. This gives one lock name per user, shared by
	 * createOrLoadCalendar, retrieveEvents and sendEvents.
	 */
	private static final String RESOURCE_LOCK_ID = "br.com.meldaria.mge.GoogleCalendarSync_{0}";
	private static final String APPLICATION_NAME = "MeldariaW";
	private static final String CALENDAR_BATCH_FEED_URL = "https://www.google.com/calendar/feeds/${calendar.id}/private/full/batch";
	
	/**
	 * "_" and "#" are placeholders, replaced by "T" and "Z" after formatting.
	 */
	private static final DateFormat dateFormatUTCZ = new SimpleDateFormat("yyyyMMdd_HHmmss#"); 
	final static SimpleDateFormat onlyDateConvertFormat = new SimpleDateFormat("yyyy-MM-dd");	
	
	/**
	 * A change from Google to any of these fields triggers the access check in
	 * validarAlteracoesGoogle.
	 */
	private static final String MONITORED_FIELDS = "DESCRABREV,DESCRLONGA,CANCELADO,DHINICIO,DHFINAL,DIATODO,ICALEXP,LOCALEVENTO";
	
	private static final String CANCELED  = "cancelled";
	private static final String CONFIRMED = "confirmed";
	public static final String DTSTART = "DTSTART;";
	public static final String DTEND   = "DTEND;";
	private static long SERVICE_TIMEOUT = 30000;
	private static final DateFormat dateFormatOnlyDateZ = new SimpleDateFormat("yyyyMMdd"); //Formato dos eventos de um dia inteiro.
	//Event not found.
	private static final Integer NOTFOUND = 404;
	
	static{
		// Timed instance ids built in doUpdateEvents depend on this zone. Changing it changes
		// every derived id, and the get request would then address a different instance.
		dateFormatUTCZ.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * The delete response writes nothing on success, and failures are logged only in debug mode.
	 */
	static class CallBackCancelEvents extends JsonBatchCallback<Void>
	{
		private BigDecimal codUsuSnk;

		public CallBackCancelEvents(
				BigDecimal codUsuSnk)
		{
			this.codUsuSnk = codUsuSnk;
		}

		public CallBackCancelEvents()
		{
		}

		@Override
		public void onSuccess(Void content, HttpHeaders responseHeaders) throws IOException
		{
		}

		@Override
		public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException
		{
			if(SincronizadorAgendaUtil.debugMode){
			SincronizadorAgendaUtil.showLog(new StringBuilder("[ Usuário: ").append(this.codUsuSnk).append(" ] - Não foi possível enviar o evento . Mensagem: \n(").append(e.getMessage()).append(")").toString());
			e.toPrettyString();
			}
		}
	}
	
	/**
	 * Handles each get response in its own session and transaction. It rebuilds the Google event
	 * from the local record and queues a delete when the record is cancelled locally, or an update
	 * otherwise.
	 */
	static class CallBackGetEvents extends JsonBatchCallback<Event>
	{
		BigDecimal codUsuSnk;
		com.google.api.services.calendar.Calendar service;
		String          calendarSimpleID; 
		final BatchRequest batchUpdate;
		final BatchRequest batchCancel;
		final CallBackUpdateEvents callBackUpdateEvents;
		final CallBackCancelEvents callBackCancelEvents;
		private String sequencia;
		Map<String, PersistentLocalEntity> eventosByBatchID;
		String eventID;
		boolean isEventCancel;
		boolean isEventUpdate;
		private Collection<String> eventsUpdated;
		
		public CallBackGetEvents(
				BigDecimal codUsuSnk,
				com.google.api.services.calendar.Calendar service,
				String calendarSimpleID, 
				final BatchRequest batchUpdate,
				final CallBackUpdateEvents callBackUpdateEvents,
				final BatchRequest batchCancel,
				final CallBackCancelEvents callBackCancelEvents)
		{
			this.codUsuSnk = codUsuSnk;
			this.service = service;
			this.calendarSimpleID = calendarSimpleID;
			this.batchUpdate     = batchUpdate;
			this.batchCancel     = batchCancel;
			this.callBackUpdateEvents = callBackUpdateEvents;
			this.callBackCancelEvents = callBackCancelEvents;
			
			sequencia = null;
			eventID = null;
			this.eventosByBatchID = new HashMap<String, PersistentLocalEntity>();
			this.isEventCancel = Boolean.FALSE;
			this.isEventUpdate = Boolean.FALSE;
			this.eventsUpdated = new ArrayList<String>();
		}

		@Override
		public void onSuccess(Event event, HttpHeaders responseHeaders) throws IOException
		{
			eventID = event.getId();
			sequencia = event.getSequence().toString();
			   boolean canceledAtGoogle = CANCELED.equals(event.getStatus());
			   // Any id returned by the get counts as existing at Google, even if the local record
			   // is gone or the later update fails. atualizarEventosNaoExistentes looks only at
			   // ids that are absent from this list.
			   eventsUpdated.add(eventID);

			   SessionHandle handle = null;
			  try {
				SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);
				handle = JapeSession.open();
			    handle.execWithTX(new TXBlock() 
			    {
				    public void doWithTx() throws Exception 
				    {
					     // The local record may be gone. Nothing is written for this id then, but
					     // it still counts as found at Google.
					     PersistentLocalEntity eventoEntity = eventosByBatchID.get(eventID);
					     //Evento pode ter sido excluído no MeldariaW
					     if(eventoEntity!=null){
					     
						     DynamicVO eventoVO = (DynamicVO) eventoEntity.getValueObject();
						     try {
						    	JapeSession.putProperty("usuario_logado", codUsuSnk);
						    	JapeSession.putProperty("sync.agenda.eventos", Boolean.TRUE);
							    if (!canceledAtGoogle) {
							    	com.google.api.services.calendar.model.Event event = new com.google.api.services.calendar.model.Event();
								    event.setSummary(eventoVO.asString("DESCRABREV"));
								    event.setDescription(eventoVO.asString("DESCRLONGA"));
								    
							    	String localEvento = StringUtils.getEmptyAsNull(eventoVO.asString("LOCALEVENTO"));
							    	if(localEvento != null){
							    		event.setLocation(localEvento);
							    	}else{
							    		
							    	//Envia o local vazio para limpar o campo no Google.
								    event.setLocation("");
							    	}
							    	
								    if("S".equals(eventoVO.asString("CANCELADO"))){
									    event.setStatus(CANCELED);
								    }else{
									    event.setStatus(CONFIRMED);
								    }
								    
								    String recurenceRule = null;
								    if (StringUtils.getEmptyAsNull(eventoVO.asString("ICALEXP")) != null) {
								    	String iCalExp = eventoVO.asString("ICALEXP");
								    	recurenceRule = StringUtils.getEmptyAsNull(replaceExpressionICal(iCalExp));
								    }
								    
							    	boolean ehDiaTodo        = "S".equals(eventoVO.asString("DIATODO"));
								    DateTime start;
								    DateTime end;
								    if(ehDiaTodo){
								    	/*
								    	 * E utilizado o atributo setDate(), poderiamos aqui usar somente  new DateTime(eventoVO.asTimestamp("DHINICIO")),
								    	 * porem fazendo isso passariamos a data corretamente, mas o horario 00:00 seria relativo ao TimeZone dessa data, 
								    	 * ou seja, os eventos de dia "inteiro" não estariam em uma data "correta" exemplo:
								    	 * 
								    	 * Evento do Carnaval 2016 - Terça Feira 09/02/2016 todo o dia.
								    	 * 
								    	 * DH_INICIO: 2016-02-09 00:00:00.0 +00:00
									     * DH_FINAL:  2016-02-09 00:00:00.0 +00:00
										 * DIATODO: S
								    	 * 
								    	 * Agora converteremos este evento para o formato do google, o GoogleCalendar 
								    	 * espera que haja uma data de início e uma data de final, sendo esta agora
								    	 * no dia de início maios um período para concluir o evento, com as informações
								    	 * acima teremos:
								    	 * 
								    	 * start-date: 2016-02-09
								    	 * end-date: 2016-02-10
								    	 * 
								    	 * Porem DH_FINAL: 2016-02-09, o evento tem que ter um período positivo
								    	 * na data "day-full", caso tivessemos a conversão sendo feita somente como
								    	 * new DateTime(eventoVO.asTimestamp("DHINICIO")) teriamos nessa conversão:
								    	 * 
								    	 * start: 2016-02-09
								    	 * end:   2016-02-09, o que gera um erro de período.
								    	 * 
								    	 * */
								    	GregorianCalendar endCalendar = new GregorianCalendar();
								    	// Locally DHFINAL is inclusive, while Google expects an
								    	// exclusive end date, so one day is added: a DHFINAL on
								    	// day D gives an end date of D+1. GregorianCalendar is
								    	// lenient, so the last day of a month rolls into the first
								    	// day of the next. Only the yyyy-MM-dd text is used
								    	// afterwards, so the time fields set below never reach
								    	// Google.
								    	endCalendar.setTime(eventoVO.asTimestamp("DHFINAL"));
								    	//um período para concluir o evento.
								    	endCalendar.set(GregorianCalendar.DAY_OF_MONTH, endCalendar.get(GregorianCalendar.DAY_OF_MONTH) + 1);
								    	endCalendar.set(GregorianCalendar.HOUR, 0);
								    	endCalendar.set(GregorianCalendar.MINUTE, 0);
								    	endCalendar.set(GregorianCalendar.SECOND, 0);
								    	endCalendar.set(GregorianCalendar.MILLISECOND, 0);
								    	String startDateStr = onlyDateConvertFormat.format(new Date(eventoVO.asTimestamp("DHINICIO").getTime()));
								    	String endDateStr   = onlyDateConvertFormat.format(endCalendar.getTime());
								    	// Parsing yyyy-MM-dd text yields a date-only DateTime,
								    	// which is the form setDate needs. The start date is the
								    	// date of DHINICIO in the default zone.
								    	start = new DateTime(startDateStr);
									    end   = new DateTime(endDateStr);
								    }else{
									    // Timed events are sent as instants that carry the JVM
									    // default zone offset.
									    start = new DateTime(eventoVO.asTimestamp("DHINICIO"), TimeZone.getDefault());
									    end   = new DateTime(eventoVO.asTimestamp("DHFINAL") , TimeZone.getDefault());
								    }
									
								    EventDateTime startEvent = null;
								    EventDateTime endEvent   = null;
									if(ehDiaTodo){
										startEvent = new EventDateTime().setDate(start);
										endEvent   = new EventDateTime().setDate(end);
									} else {
										startEvent = new EventDateTime().setDateTime(start);
										endEvent   = new EventDateTime().setDateTime(end);
									}
									
									// Only recurring events get an explicit zone id on start and
									// end here. Non-recurring timed events rely on the offset
									// inside the DateTime.
									if(recurenceRule!=null){
										startEvent.setTimeZone(TimeZone.getDefault().getID());
										endEvent.setTimeZone(TimeZone.getDefault().getID());
			    						//evento de recorrencia
			    						event.setRecurrence(Arrays.asList(recurenceRule));
								    }
									
								    event.setStart(startEvent);
								    event.setEnd(endEvent);
								    
								    if("S".equals(eventoVO.asString("CANCELADO"))){
								    	CallBackGetEvents.this.isEventCancel = Boolean.TRUE;
									    service.events().delete(calendarSimpleID, eventID).queue(batchCancel, callBackCancelEvents);
								    }else{
								    	CallBackGetEvents.this.isEventUpdate = Boolean.TRUE;
			    		            	service.events().update(calendarSimpleID, eventID, event).queue(batchUpdate, callBackUpdateEvents);
								    }
								    
				    				// The link to Google is cleared before the update is even
				    				// sent. CallBackUpdateEvents writes IDSINC and DHALTERSINC
				    				// back, and sets SINCRONIZAR to N, only when the update
				    				// succeeds. After a delete these stay cleared, since
				    				// CallBackCancelEvents writes nothing.
				    				eventoVO.setProperty("SINCRONIZAR", "S");
				    				eventoVO.setProperty("IDSINC", null);
				    				eventoVO.setProperty("DHALTERSINC", null);
								    
								    DynamicVO eventoPaiVO = null;
								    // A child whose parent is already cancelled and no longer
								    // synced is not marked for sending again.
								    if (eventoVO.asBigDecimal("NUEVENTOPAI") != null) {
										eventoPaiVO = eventoVO.asDymamicVO("EventoAgendadoPai");
										//Pai cancelado e já sincronizado: o filho não precisa mais ser sincronizado.
										if("N".equals(eventoPaiVO.asString("SINCRONIZAR")) && "S".equals(eventoPaiVO.asString("CANCELADO"))){
											eventoVO.setProperty("SINCRONIZAR", "N");
										}
								    }
								}
								else { 
									// The event is cancelled at Google, so the local record is
									// cancelled too and is no longer sent, whatever was changed
									// locally.
									eventoVO.setProperty("SINCRONIZAR", "N");
							        eventoVO.setProperty("CANCELADO", "S");
								}
							    eventoEntity.setValueObject((EntityVO) eventoVO);
						     } catch (Exception e) {
						    	 if(SincronizadorAgendaUtil.debugMode){
						    			SincronizadorAgendaUtil.showLog(new StringBuilder("[ Usuário: ").append(codUsuSnk).append(" ] - Não foi possível enviar o evento . Mensagem: \n(").append(e.getMessage()).append(")").toString());
						    			e.printStackTrace();
							    	}
						    	 
								//Algum erro ocorreu e o evento não foi atualizado apropriadamente, futuramente será feita uma nova tentativa...
								eventoVO.setProperty("SINCRONIZAR", "S");
								eventoEntity.setValueObject((EntityVO) eventoVO);
						     }
					     }
				    }
			      });
			  } catch (Exception e) {
					if(SincronizadorAgendaUtil.debugMode){
						SincronizadorAgendaUtil.showLog(new StringBuilder("[ Usuário: ").append(codUsuSnk).append(" ] - Não foi possível enviar o evento . Mensagem: \n(").append(e.getMessage()).append(")").toString());
						e.printStackTrace();
						}
					}
			  finally
			  {
				JapeSession.close(handle);
				SSLSocketTimeoutFactory.clearTimeout();
			  }
		}
		
		@Override
		public void onFailure(GoogleJsonError error, HttpHeaders responseHeaders) throws IOException
		{
			if(SincronizadorAgendaUtil.debugMode){
			SincronizadorAgendaUtil.showLog(new StringBuilder("[ Usuário: ").append(codUsuSnk).append(" ] - Não foi possível enviar o evento . Mensagem: \n(").append(error.getMessage()).append(")").toString());
			error.toPrettyString();
			}
		}

		public void setEventosByBatchID(
				Map<String, PersistentLocalEntity> eventosByBatchID)
		{
			this.eventosByBatchID = eventosByBatchID;
		}
		
		public boolean isCancelEvent(){
			return isEventCancel;
		}

		public boolean isUpdateEvent(){
			return isEventUpdate;
		}

		public Collection<String> getEventsUpdated()
		{
			return eventsUpdated;
		}

		public void setEventsUpdated(Collection<String> eventsUpdated)
		{
			this.eventsUpdated = eventsUpdated;
		}
				
	}
	
	/**
	 * Stores the Google id and update time and clears SINCRONIZAR after a successful update. Each
	 * response opens its own session and transaction.
	 */
	static class CallBackUpdateEvents extends JsonBatchCallback<Event>
	{
		BigDecimal codUsuSnk;
		Map<String, PersistentLocalEntity> eventosByBatchID;
		private String sequencia;
		String eventID;
		long updated;
		
		public CallBackUpdateEvents(
				BigDecimal codUsuSnk,
				com.google.api.services.calendar.Calendar service,
				String calendarSimpleID) {
			this.codUsuSnk = codUsuSnk;
			eventosByBatchID = new HashMap<String, PersistentLocalEntity>();
			sequencia = null;
			eventID = null;
			updated = 0;
		}

		@Override
		public void onSuccess(Event content, HttpHeaders responseHeaders) throws IOException
		{
			 SessionHandle handle = null;
			 sequencia = content.getSequence().toString();
			 eventID = content.getId();
			 updated = content.getUpdated().getValue();
			  try {
				    handle = JapeSession.open();
				    handle.execWithTX(new TXBlock() {
					public void doWithTx() throws Exception {
						JapeSession.putProperty("usuario_logado", codUsuSnk);
						JapeSession.putProperty("sync.agenda.eventos", Boolean.TRUE);
						
					
						// The key is the id that was requested. For a recurring instance, that is
						// the id derived from the parent.
						PersistentLocalEntity eventoEntity = (PersistentLocalEntity) eventosByBatchID.get(eventID);
			    		DynamicVO eventoVO = (DynamicVO) eventoEntity.getValueObject();
			    		
			    		try {
		    				eventoVO.setProperty("SINCRONIZAR", "N");
		    				eventoVO.setProperty("IDSINC", eventID);
							eventoVO.setProperty("DHALTERSINC", new Timestamp(updated));
							eventoEntity.setValueObject((EntityVO) eventoVO);
						} catch (Exception e) {
							if(SincronizadorAgendaUtil.debugMode){
								SincronizadorAgendaUtil.showLog(new StringBuilder("[ Usuário: ").append(codUsuSnk).append(" ] - Não foi possível enviar o evento . Mensagem: \n(").append(e.getMessage()).append(")").toString());
								e.printStackTrace();
								}
							//Algum erro ocorreu e o evento não foi atualizado apropriadamente, futuramente será feita uma nova tentativa...
							eventoVO.setProperty("SINCRONIZAR", "S");
							eventoEntity.setValueObject((EntityVO) eventoVO);
						}
					}
				    });
			  } catch (Exception e) {
					if(SincronizadorAgendaUtil.debugMode){
						SincronizadorAgendaUtil.showLog(new StringBuilder("[ Usuário: ").append(codUsuSnk).append(" ] - Não foi possível enviar o evento . Mensagem: \n(").append(e.getMessage()).append(")").toString());
						e.printStackTrace();
						}
					}
			  finally
			  {
				JapeSession.close(handle);
			  }
		}

		@Override
		public void onFailure(GoogleJsonError error, HttpHeaders responseHeaders) throws IOException
		{
			if(SincronizadorAgendaUtil.debugMode){
			SincronizadorAgendaUtil.showLog(new StringBuilder("[ Usuário: ").append(codUsuSnk).append(" ] - Não foi possível enviar o evento . Mensagem: \n(").append(error.getMessage()).append(")").toString());
			error.toPrettyString();
			}
		}

		public void setEventosByBatchID(
				Map<String, PersistentLocalEntity> eventosByBatchID)
		{
			this.eventosByBatchID = eventosByBatchID;
		}
	}
	
	private com.google.api.services.calendar.Calendar service;
	
	private String calendarSimpleID; 
	private BigDecimal codUsuSnk;
	private String googleAccount;
	private String googleSecret;
	private HttpTransport httpTransport;
	private JacksonFactory jsonFactory;
	private Credential credential;
	private List<Event> addedUsingBatch;
	private String token;
	private String refreshToken;
	
	/**
	 * Construtor da classe.
	 * 
	 * @param codUsuSnk
	 * 		Código do usuário.
	 * @param token
	 * 		Token de acesso do usuário que concedeu permissão aos recursos do Meldaria-W.
	 * @param refreshToken
	 * 		Token usado para renovar o acesso.
	 * @throws Exception
	 */
	public GoogleCalendarSync(BigDecimal codUsuSnk, String token, String refreshToken) throws Exception{
		this.codUsuSnk = codUsuSnk;
		this.googleAccount = ((MGECoreParameter.getParameter("mge.id.client.calendar")).toString());
		this.googleSecret = ((MGECoreParameter.getParameter("mge.senha.client.calendar")).toString());
		this.token        = token;
		this.refreshToken = refreshToken;
		
		String versionID = (String) MGECoreParameter.getParameter("sankhyaw.core.version");
	    if (StringUtils.isEmpty(versionID)) {
	      versionID = "Desenvolvimento";
	    }
		
		SincronizadorAgendaUtil.showLog("Conectando ao Google Agenda...");
		httpTransport = GoogleNetHttpTransport.newTrustedTransport();
		jsonFactory = JacksonFactory.getDefaultInstance();
	    
	    //Monta a credencial de acesso à agenda com o token do usuário.
	    credential = new GoogleCredential.Builder().setTransport(httpTransport)
	    									 .setJsonFactory(jsonFactory)
	    									 .setClientSecrets(googleAccount, googleSecret).build().setAccessToken(token);
	    
	    //Abre um novo serviço de Agenda.
		service = new com.google.api.services.calendar.Calendar.Builder(httpTransport, jsonFactory, credential).setApplicationName(APPLICATION_NAME).build();
		addedUsingBatch = Lists.newArrayList();
		SincronizadorAgendaUtil.showLog("Pronto, conexão com o Google Agenda realizada!");
	}
	
	/**
	 * Obtêm o ID da agenda.
	 * 
	 * @return
	 * 		String contendo o ID da agenda.
	 */
	public String getCalendarID(){
		return calendarSimpleID;
	}
	
	/**
	 * Obtêm ou cria uma agenda Meldaria-W para o usuário.
	 * 
	 * @param calendarID
	 * 		Código referente a agenda do usuário no Google, caso possua.
	 * @param calendarName
	 * 		Nome da agenda que será criada.
	 * @return
	 * 		String contendo o ID da agenda.
	 * @throws Exception
	 * @throws ServiceException
	 */
	public String createOrLoadCalendar(String calendarID, String calendarName, String emailEnviado, CalendarHandler handler) throws Exception, ServiceException {
		// Returns null, not the id, when an existing calendar is reused; the id is then read with
		// getCalendarID(). handler.onCreated runs only when a calendar is created, and in that
		// case the new id is returned.
		if(StringUtils.isEmpty(calendarName)){
			throw new GoogleCalendarSyncException("É necessário informar o nome padrão da agenda no parâmetro \"NOMEAGENDASINC\" para sincronização!");
		}
		
		/**
		 * Bloqueia este recurso para que ele não seja executado multiplas vezes
		 */
		ResourceLock.LockHandle lockExecutorHandle = null;
		try
		{
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);
			lockExecutorHandle = ResourceLock.getLock(RESOURCE_LOCK_ID.replace("{0}", this.codUsuSnk.toString()), true);
			
			/**
			 * o calendarID é buscado no Google, esse ID é salvo na VO do Calendario e é unica por usuário.
			 * Se esse ID está conectado a um calendario do Google, ele é carregado e utilizado.
			 */
			if(!StringUtils.isEmpty(calendarID)){
				/*a variavel count sera 0 ou 1, sendo usada para tentar fazer o get 2 vezes no Agenda,
				 * se na primeira a agenda for encontrada, então a 2 vezes nunca ocorrerá,
				 * caso contrario ele tentara mais uma vez, e se na segunda nada vier, iremos criar uma 
				 * nova agenda.*/
				for(int count = 0; count <= 1; count++){
					// The second pass happens only after a 401 with a refresh token. If both
					// passes list calendars without finding the id, a new calendar is created
					// below.
					try{
						// Retries the list up to five times, one second apart, but only while it
						// returns no items. A non-null list ends the loop whether or not the id
						// was found.
						for(int i = 0; i < 5; i ++){
							CalendarList entry = service.calendarList().list().setShowHidden(Boolean.TRUE).execute();
							if (entry.getItems() != null){
								for (CalendarListEntry calendarEntry : entry.getItems()) {
									if(calendarEntry.getId().equals(calendarID)){
										calendarSimpleID = calendarEntry.getId();
										SincronizadorAgendaUtil.showLog("A agenda Meldaria-W existe no Google, iremos utiliza-la!");
										return null;
									}
								}
								break;
							}
							Thread.sleep(1000);
						}
					}catch (GoogleJsonResponseException ge){
						// A first 401 with a refresh token rebuilds the credential and service
						// with that token and retries. Any other status, a second 401, or a
						// missing refresh token goes to the notice branch and aborts.
						if ((401 == ge.getStatusCode()) && count!=1 && refreshToken!=null) {
							//Tenta gerar um novo accessToken
							credential = new GoogleCredential.Builder().setTransport(httpTransport)
						    									   .setJsonFactory(jsonFactory)
						    									   .setClientSecrets(googleAccount, googleSecret).build().setAccessToken(token).setRefreshToken(refreshToken);						
							
							if (credential == null) {
								StringBuffer msg = new StringBuffer();
								msg.append("Conta Google ");
								msg.append(googleAccount);
								msg.append(" não está autorizada no Google Calendar (");
								msg.append(ge.getMessage());
								msg.append(")");
								
								SincronizadorAgendaUtil.showLog(msg.toString());
							}else{
								//Abre um novo serviço de Agenda.
								service = new com.google.api.services.calendar.Calendar.Builder(httpTransport, jsonFactory, credential).setApplicationName(APPLICATION_NAME).build();
							}
							
						}else{
								/*
								 * Notifica o usuário que a autorização de acesso ao google expirou.(Só
								 *  deve ser notificado uma vez)
								 */
							    SessionHandle txHandle = null;
								try {
									txHandle = JapeSession.open();
									txHandle.execWithTX(new TXBlock() {
										public void doWithTx() throws Exception {
											// "S" means the user was already told. The flag is
											// written before the message is queued, and any
											// failure in this block is ignored, so the exception
											// below is always thrown.
											if("S".equals(emailEnviado)){
											}else{
												EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
												PersistentLocalEntity contaSincAgendaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaSincAgenda", codUsuSnk);
												DynamicVO contaSincAgendaVO                 = (DynamicVO) contaSincAgendaEntity.getValueObject();
												contaSincAgendaVO.setProperty("EMAILENVIADO", "S");
												contaSincAgendaEntity.setValueObject((EntityVO) contaSincAgendaVO);
												enviarEmail(dwfEntityFacade);
											}
										}
									});
								} catch (Throwable e) {
									
								}
								finally{
									JapeSession.close(txHandle);
								}				
								throw new GoogleCalendarSyncException("Não foi possível sincronizar agenda, a autorização de acesso expirou realize uma nova autorização para sincronizar a agenda.");
						}
					}
				}
			}
			/*
			 * Noticia que não está conectado a uma agenda google, então criamos uma nova.
			 */
			DynamicVO usuarioVO = null;
			 SessionHandle handle = null;
			
			 try
			  {
				handle = JapeSession.open();
				usuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", this.codUsuSnk);
			  }
			 finally
			  {
				JapeSession.close(handle);
			  }
			
			StringBuffer descricaoAgenda = new StringBuffer();
			descricaoAgenda.append("Agenda de Compromissos sincronizada com o Meldaria-W [Criada por ");
			descricaoAgenda.append(usuarioVO.asString("NOMEUSU"));
			descricaoAgenda.append(", enviada às ");
			descricaoAgenda.append(TimeUtils.getNow("dd/MM/yyyy HH:mm"));
			descricaoAgenda.append("].");
			com.google.api.services.calendar.model.Calendar calendar = new com.google.api.services.calendar.model.Calendar();
			calendar.setSummary(calendarName);
			calendar.setDescription(descricaoAgenda.toString());
			// The calendar uses the JVM default zone, the same zone applied to event times.
			calendar.setTimeZone(TimeZone.getDefault().getID());
			calendar = service.calendars().insert(calendar).execute();
			this.calendarSimpleID   = calendar.getId();
			handler.onCreated(calendarSimpleID);
		}
		finally
		{
			if(lockExecutorHandle != null)
			{
				lockExecutorHandle.release();
			}
			SSLSocketTimeoutFactory.clearTimeout();
		}
		return calendarSimpleID;
	}
	
	/**
	 * Método que envia um email via fila MSD informando que a autorização de acesso ao google 
	 * expirou para sincronizar a agenda, solicitando uma nova autorização ao usuario em questão.
	 *
	 */
	private void enviarEmail(EntityFacade dwfEntityFacade) throws Exception{
		// Queues a message in MSDFilaMensagem only when the user has an EMAIL, with at most three
		// send attempts. Nothing is queued otherwise.
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			//Informa o Usuário logado no Agendamento de Recurso para receber a Notificação de erro Google.
			DynamicVO usuVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", this.codUsuSnk);
			if(usuVO.asString("EMAIL")!=null){
				DynamicVO filaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
				filaVO.setProperty("EMAIL", usuVO.asString("EMAIL").trim());
				filaVO.setProperty("CODCON",     BigDecimal.ZERO);
				filaVO.setProperty("CODMSG", null);
				filaVO.setProperty("STATUS", "Pendente");
				filaVO.setProperty("TIPOENVIO",      "E");
				filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
				filaVO.setProperty("ASSUNTO", "MeldariaW - Falha ao sincronizar agenda");
				filaVO.setProperty("TIPODOC", "E");
				StringBuffer msgBuf = new StringBuffer();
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
		} finally{
			if(jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}
		}
	}
	
	//Metodo para converter DataTime em Only Date
	private long getOnlyDate(DateTime dateTime) throws Exception{
		// DateFormat.parse reads from the start of the text and may leave trailing text unread.
		// This format has no zone set, so the result is midnight of that date in the JVM default
		// zone.
		return ((onlyDateConvertFormat.parse(dateTime.toString())).getTime());
	}
	
	/**
	 * Método que obtêm os eventos da agenda Meldaria-W do Google.
	 * 
	 * @throws Exception
	 */
	public void retrieveEvents() throws Exception{
		if(service==null){
			throw new GoogleCalendarSyncException("Não é possível receber os eventos do Google Agenda sem carregar um calendário. Execute o método \"createOrLoadCalendar()\".");
		}

		SincronizadorAgendaUtil.showLog("Verificando eventos a serem buscados do Google...");
		
		ResourceLock.LockHandle lockExecutorHandle = null;
		try{
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);
		
			lockExecutorHandle = ResourceLock.getLock(RESOURCE_LOCK_ID.replace("{0}", this.codUsuSnk.toString()), true);
		
			//Conta de sincronização de agenda do usuário.
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity contaSincAgendaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaSincAgenda", this.codUsuSnk);
			DynamicVO contaSincAgendaVO = (DynamicVO) contaSincAgendaEntity.getValueObject();
			
			//Data da ultima sincronização
			Timestamp lastDtSinc = contaSincAgendaVO.asTimestamp("DHULTSINCAGENDA");
			// On the first sync, with no stored date, the date starts 60 days before today.
			if (lastDtSinc == null){
				java.util.Calendar cal = java.util.Calendar.getInstance();
				cal.setTimeInMillis(TimeUtils.getToday());
				cal.add(java.util.Calendar.DAY_OF_YEAR, -60);
				
				lastDtSinc = new Timestamp(cal.getTimeInMillis());
			}
			
			String pageToken  = null;
			//Atualização em Batch divididas por eventos pais e filhos (evento pai deve ser atualizado primeiro):
			Collection<Event> rootCalendarEvents  = new ArrayList<Event>();
			Collection<Event> childCalendarEvents = new ArrayList<Event>();
	
			/*
			 * Momento da busca dos eventos, gravado ao final como data da última sincronização.
			 */
			Timestamp updateTime = null;
			
			// When the parameter N is positive, listing starts at 00:00 on January 1 of the year N
			// years back; with N = 2 that is January 1 two years before the current year. Zero or
			// a negative value lists with no lower bound.
			int anosRetroativos = MGECoreParameter.getParameterAsInt("mge.agenda.google.sync.anos.retroativos");
			DateTime dtTimeLimitSync = null;
			if(anosRetroativos > 0){
				java.util.Calendar calendar = GregorianCalendar.getInstance();
				TimeUtils.clearTime(calendar);
				calendar.set(java.util.Calendar.DAY_OF_YEAR, 1);
				calendar.add(java.util.Calendar.YEAR, -anosRetroativos);
				dtTimeLimitSync = new DateTime(calendar.getTime());				
			}
			
			do{
				Events events = null;
				Calendar.Events.List eventList = service.events().list(calendarSimpleID); 
				
				if(dtTimeLimitSync != null){
					eventList.setTimeMin(dtTimeLimitSync);
				}
				
				// Deleted events are listed as well, with status "cancelled", so that
				// processRetrievedEvent can mark them CANCELADO = "S".
				eventList.setShowDeleted(Boolean.TRUE);
				eventList.setPageToken(pageToken);
				
				events = eventList.execute();
				// Taken after each page is fetched, so the stored sync date is the moment the last
				// page was fetched.
				updateTime = new Timestamp(System.currentTimeMillis());
				List<Event> items = events.getItems();
				
				for (Event event : items) {
					
				   // Overwrites Google's modification time with the last sync date. As a result,
				   // the DHALTERSINC that processRetrievedEvent reads from getUpdated() is that
				   // date, not the moment the event changed at Google.
				   event.setUpdated((new DateTime(lastDtSinc, TimeZone.getDefault())));
					
				   // Instances of a recurring series carry originalStartTime. They are kept apart
				   // so every parent is processed before any child, because a child finds its
				   // parent by IDSINC and throws when it is not yet stored.
				   if (event.getOriginalStartTime() != null) {
					   childCalendarEvents.add(event);
				   }
				   else {
					   rootCalendarEvents.add(event);
				   }
				} 
				
				pageToken = events.getNextPageToken();
			}while(pageToken!=null);
			
			// All fetched events are imported in one transaction. The sync date is saved
			// afterwards, in a separate transaction.
			SessionHandle txHandle = null;
			  try
			  {
			    txHandle = JapeSession.open();
			    txHandle.execWithTX(new TXBlock() 
			    {
			    public void doWithTx() throws Exception 
			    {
			    	JapeSession.putProperty("usuario_logado", codUsuSnk);
			    	JapeSession.putProperty("sync.agenda.eventos", Boolean.TRUE);
					
					//Atualiza os eventos filtrados, bem como, os pais, trataremos os filhos após todos os pais serem atualizados:
					for (Event rootCalendarEvent : rootCalendarEvents) {
						processRetrievedEvent(rootCalendarEvent);
					}
					for (Event childCalendarEvent : childCalendarEvents) {
						processRetrievedEvent(childCalendarEvent);
					}
			    }
			  });
			  }
			  finally
			  {
				  JapeSession.close(txHandle);
			  }
			SincronizadorAgendaUtil.showLog("Todos os eventos foram atualizados!");
			
			final Timestamp updateTimeSync = updateTime;
			
			/**
			 * A data de sincronização é atualizada com o momento da busca de eventos.
			 */
			txHandle = null;
			  try
			  {
			    txHandle = JapeSession.open();
			    txHandle.execWithTX(new TXBlock() 
			    {
			    public void doWithTx() throws Exception 
			    {
			    	JapeSession.putProperty("usuario_logado", codUsuSnk);
			    	JapeSession.putProperty("sync.agenda.eventos", Boolean.TRUE);
			    	
					// The VO and entity were loaded before the list calls, and the per-user lock
					// has been held the whole time.
					contaSincAgendaVO.setProperty("DHULTSINCAGENDA", updateTimeSync);
					contaSincAgendaEntity.setValueObject((EntityVO) contaSincAgendaVO);
					SincronizadorAgendaUtil.showLog(new StringBuilder("Atualizando data de sincronização da agenda para ").append(updateTimeSync).toString());				
			    }
			  });
			  }
			  finally
			  {
				  JapeSession.close(txHandle);
			  }						
		}finally{
			if(lockExecutorHandle != null){
				lockExecutorHandle.release();
			}
			SSLSocketTimeoutFactory.clearTimeout();
		}
	}
	
	/**
	 * Verifica se o usuário da sessão tem acesso ao registro de acordo com o código do usuário lançador/proprietário.
	 * 
	 * @throws Exception
	 */
	private boolean checkAccess(BigDecimal codUsuLogado, BigDecimal codUsuLancador) throws Exception {
		//Checa a permissão do usuário logado para sincronizar o evento filho:
		if (codUsuLancador != null && codUsuLogado.intValue() != codUsuLancador.intValue()) {
			// No launcher, or the same user compared by intValue, grants access. Otherwise access
			// requires the service-manager relationship.
			if(!RelacionamentoUsuarioUtils.ehGerenteServicos(codUsuLogado, codUsuLancador)){
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Processa encapsula o evento do Google para evento do Meldaria-W.
	 * 
	 * @param calendarEvent
	 * 		
	 * @throws Exception
	 */
	private void processRetrievedEvent(Event calendarEvent) throws Exception {
		try {
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			String eventSimpleID = calendarEvent.getId();
			// Records are matched by Google id and user. With no match a new record is built; with
			// several matches, the first one is updated.
			Collection<PersistentLocalEntity> eventosEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EventoAgendado", "this.IDSINC = ? AND this.CODUSU = ?", new Object[] { eventSimpleID, this.codUsuSnk}));
			boolean inserir = eventosEntity.isEmpty();
			
			DynamicVO eventoVO = null;
			PersistentLocalEntity eventoEntity = null;
			
			Map<String, Object> updateFields = new HashMap<String, Object>();
			if(inserir){
				eventoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EventoAgendado");
				eventoVO.setProperty("IDSINC", eventSimpleID);
				eventoVO.setProperty("CODUSU", this.codUsuSnk);
			}else{
				eventoEntity = (PersistentLocalEntity) eventosEntity.iterator().next();
				eventoVO = (DynamicVO) eventoEntity.getValueObject();
				/*
				 * Um evento existe tanto no MeldariaW quanto no Google, mas os dados do evento podem ter 
				 * sido alterados no MeldariaW, para evitar duplicação de dados com dados inválidos, teremos 
				 * que prestar muita atenção com a ordem que está sincronizando os eventos pais e filhos, dos
				 * dois lados do sincronizador.
				 */
			}
			
			String descrAbrev = StringUtils.getEmptyAsNull(calendarEvent.getSummary());
			// The summary is cut to 400 characters; the description and location are cut to 4000.
			if(descrAbrev != null && descrAbrev.length() > 400){
				descrAbrev = descrAbrev.substring(0, 400);
			}
			
			String descrLonga = StringUtils.getEmptyAsNull(calendarEvent.getDescription());
			if(descrLonga != null && descrLonga.length() > 4000){
				descrLonga = descrLonga.substring(0, 4000);
			}
			
	    	String localEvento = null;
	    	//Alguns locais podem vir vazios o que resulta em erros na hora de inserir no meldaria W
	    	//Para evitar isso tratamos esses erros
	    	String locations = calendarEvent.getLocation();
	    	// An empty location is stored as null, just like an empty summary or description
	    	// passed through getEmptyAsNull.
	    	if(locations!=null && !locations.isEmpty()){
	    		//Limita o tamanho do campo a 4000 caracteres.
	    		if(locations != null && locations.length() > 4000){
	    			locations = locations.substring(0, 4000);
	    		}
	    		localEvento = locations;
	    	}
			
			eventoVO.setProperty("DESCRABREV", descrAbrev);
			eventoVO.setProperty("DESCRLONGA", descrLonga);
			eventoVO.setProperty("LOCALEVENTO", localEvento);
			eventoVO.setProperty("DHALTERSINC", new Timestamp(calendarEvent.getUpdated().getValue()));
			
			updateFields.put("DESCRABREV", descrAbrev);
			updateFields.put("DESCRLONGA", descrLonga);
			updateFields.put("LOCALEVENTO", localEvento);
			
			if(CANCELED.equals(calendarEvent.getStatus())){
			    eventoVO.setProperty("CANCELADO", "S");
			}else{
			    eventoVO.setProperty("CANCELADO", "N");
			}
			updateFields.put("CANCELADO", eventoVO.getProperty("CANCELADO"));
			
			EventDateTime start = null;
			EventDateTime   end = null;
			//Eventos sem dados não trazem início e fim.
			if(!calendarEvent.isEmpty()){
				start = calendarEvent.getStart();
				end   = calendarEvent.getEnd();
				
				// All-day event. Google's end date is exclusive, so one day is taken off to get
				// the inclusive DHFINAL. For start day D and end day D+1, both DHINICIO and
				// DHFINAL become day D at local midnight.
				if(start.getDateTime() == null && start.getDate()!=null){
					/*subtrai um dia, pois o início e o fim não podem ser no mesmo dia,
					 * pois os eventos são todos no mesmo dia é preciso pular um dia para termina-lo.
					 * É feita primeiro a subtração pois se o mês for de 30 dias para pular o dia certo é preciso ampliar o mês.*/
					GregorianCalendar calEnd = new GregorianCalendar();	
					calEnd.setTime( new Date(getOnlyDate(end.getDate())) );
					calEnd.add(java.util.Calendar.DAY_OF_MONTH, -1);

					eventoVO.setProperty("DHINICIO", new Timestamp(getOnlyDate(start.getDate())));
					eventoVO.setProperty("DHFINAL", new Timestamp(calEnd.getTime().getTime()));
					eventoVO.setProperty("DIATODO", "S");
				}else{
					eventoVO.setProperty("DHINICIO", new Timestamp(start.getDateTime().getValue()));
					eventoVO.setProperty("DHFINAL", new Timestamp(end.getDateTime().getValue()));
					eventoVO.setProperty("DIATODO", "N");
				}
				updateFields.put("DHINICIO", eventoVO.getProperty("DHINICIO"));
				updateFields.put("DHFINAL", eventoVO.getProperty("DHFINAL"));
				updateFields.put("DIATODO", eventoVO.getProperty("DIATODO"));
			}
			
		    if (calendarEvent.getOriginalStartTime() != null) {
		    	String eventSimpleIDPai = calendarEvent.getRecurringEventId();
		    	// Instances of all-day series carry a date here, and timed ones carry a date-time.
		    	DateTime startTimePai = calendarEvent.getOriginalStartTime().getDate(); //Eventos de dia inteiro estão armazenados nesse formato.
		    	if(startTimePai == null){
		    		startTimePai = calendarEvent.getOriginalStartTime().getDateTime();
		    	}
		    	
		    	// DHINICIOPAI is the instance's original start. doUpdateEvents later formats this
		    	// value into the instance id.
		    	if(startTimePai.isDateOnly()){ //Eventos de dia inteiro:
		    		eventoVO.setProperty("DHINICIOPAI", new Timestamp( getOnlyDate(startTimePai ) ));
		    	}else{
		    		eventoVO.setProperty("DHINICIOPAI", new Timestamp(startTimePai.getValue()));
		    	}
		    	
		    	//Obtêm o eventoPai.
				Collection<DynamicVO> eventoPaiList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoAgendado", "this.IDSINC = ?", new Object[]{eventSimpleIDPai}));
				//Caso o evento pai ainda não tenha sido importado, devemos estourar uma exceção.
				if(eventoPaiList.isEmpty()){
					throw new GoogleCalendarSyncException(new StringBuilder("Não é possível trazer o evento \"").append(calendarEvent.getSummary()).append("\" do Google para o MeldariaW pois o evento pai de ID \"").append(eventSimpleIDPai).append("\" ainda não foi sincronizado.").toString());
				}
				DynamicVO eventoPaiVO = (DynamicVO) eventoPaiList.iterator().next();
				eventoVO.setProperty("NUEVENTOPAI", eventoPaiVO.asBigDecimal("NUEVENTO"));
				updateFields.put("DHINICIOPAI", eventoVO.getProperty("DHINICIOPAI"));
				updateFields.put("NUEVENTOPAI", eventoVO.getProperty("NUEVENTOPAI"));
				
		    }
			if (calendarEvent.getRecurrence() != null) {
				eventoVO.setProperty("ICALEXP", ICalendarUtils.googleRecurrenceToCalendarText(calendarEvent.getRecurrence(), calendarEvent.getStart(), calendarEvent.getEnd()));
				
				updateFields.put("ICALEXP", eventoVO.getProperty("ICALEXP"));
			}

			// For an existing record, only the keys left in updateFields are written, and they are
			// applied to a VO reloaded from the entity. Anything else set on eventoVO above, such
			// as DHALTERSINC, is dropped. validarAlteracoesGoogle may replace these values with
			// the stored ones.
			if(!inserir){
				/**
				 * Valida as alterações feitas no google, o método montará um mapa com apenas os
				 * dados que podem ser alterados na VO, os dados que não devem ser alterados
				 * devem ser retirados do mapa.
				 * */
				validarAlteracoesGoogle(eventoVO, updateFields);
				eventoEntity = dwfEntityFacade.findEntityByPrimaryKey("EventoAgendado", (EntityPrimaryKey) eventoVO.getPrimaryKey());
				eventoVO = (DynamicVO) eventoEntity.getValueObject();
				for (Iterator<Map.Entry<String,Object>> iterator = updateFields.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String,Object> entry = iterator.next();
					eventoVO.setProperty(entry.getKey(), entry.getValue());
				}
				eventoEntity.setValueObject((EntityVO) eventoVO);
				// The existing-record path must end here so it never reaches createEntity below.
				return; //precisa sair do método aqui...
			}
			
			// Only new records reach this point. If the user may not change the parent, the parent
			// is cancelled and marked for resend, and the new child is stored as cancelled.
			if(eventoVO.asBigDecimal("NUEVENTOPAI") != null){
				//Caso não tenha acesso ao evento pai, não teremos acesso ao evento filho, pois os IDs são mesclados e é necessário que ambos estejam presentes.
				//Obtem o evento pai:
				PersistentLocalEntity eventoPaiEntity = dwfEntityFacade.findEntityByPrimaryKey("EventoAgendado", eventoVO.asBigDecimal("NUEVENTOPAI"));
				DynamicVO eventoPaiVO = (DynamicVO) eventoPaiEntity.getValueObject();
				BigDecimal codUsuLancadorPai = eventoPaiVO.asBigDecimal("CODUSULANCADOR");
				if(!this.checkAccess(this.codUsuSnk, codUsuLancadorPai)){
					/*Se o usuário não possuir permissão para alterar o evento pai, significa que ele não possui nenhuma
					 * permissão para alterar o filho, sendo necessário avisar no google que a alteração foi cancelada, bem
					 * como marcar ambos os eventos para serem sincronizados com o google.
					 */
					eventoPaiVO.setProperty("CANCELADO", "S");
					eventoPaiVO.setProperty("SINCRONIZAR", "S");
					this.validarAlteracoesGoogle(eventoPaiVO, null);
					// The cancellation is applied again after validation, because
					// validarAlteracoesGoogle may copy the stored values back over the VO's
					// fields.
					eventoPaiVO = (DynamicVO) eventoPaiEntity.getValueObject();
					eventoPaiVO.setProperty("CANCELADO", "S");
					eventoPaiVO.setProperty("SINCRONIZAR", "S");
					eventoPaiEntity.setValueObject((EntityVO) eventoPaiVO);
					eventoVO.setProperty("CANCELADO", "S");
				}
			}
			dwfEntityFacade.createEntity("EventoAgendado", (EntityVO) eventoVO);
		} finally{
			SSLSocketTimeoutFactory.clearTimeout();
		}
	}
	
	/**
	 * Valida as atualizações do Evento.
	 * */
	private void validarAlteracoesGoogle(DynamicVO eventoVO, Map<String, Object> updateFields) throws Exception {
		// Compares the incoming VO with the stored copy. Nothing changes unless a monitored field
		// differs and checkAccess denies the user for the record's launcher.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO eventoAgendadoDAO = dwfEntityFacade.getDAOInstance("EventoAgendado");
		DynamicVO oldEventoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EventoAgendado", eventoVO.asBigDecimal("NUEVENTO"));
		ModifingFields mf = eventoAgendadoDAO.buildModifingFields(eventoVO, oldEventoVO);
		BigDecimal codUsuLancador = eventoVO.asBigDecimal("CODUSULANCADOR");
		if(mf.isModifingAny(MONITORED_FIELDS) && !this.checkAccess(this.codUsuSnk, codUsuLancador)){
			//Caso o evento tenha sido cancelado no google, abrimos uma cópia do mesmo como um novo evento.
			if(mf.isModifing("CANCELADO") && "S".equals(eventoVO.asString("CANCELADO"))){
					//Verifica se é um evento pai, se sim, cria uma cópia dele e de todos os seus filhos
					if(eventoVO.asBigDecimal("NUEVENTOPAI") == null){												
						// The event was cancelled at Google by a user without access. The stored
						// version is cloned as a new record with no id and no IDSINC, so it will
						// be inserted at Google again. Each child is cloned under the new parent,
						// and each old child is cancelled and no longer sent. The incoming record
						// itself stays cancelled.
						DynamicVO newEventoVO = (DynamicVO) oldEventoVO.buildClone();
						newEventoVO.setProperty("NUEVENTO", null);
						newEventoVO.setProperty("IDSINC", null);
						newEventoVO.setProperty("SINCRONIZAR", "S");
						newEventoVO = (DynamicVO) dwfEntityFacade.createEntity("EventoAgendado", (EntityVO) newEventoVO).getValueObject();
						//Cria uma copia dos filhos e atualiza seus vínculos com o evento pai 
						Collection<PersistentLocalEntity> childrenEventoEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EventoAgendado", "this.NUEVENTOPAI = ?", eventoVO.asBigDecimal("NUEVENTO")));
						for (PersistentLocalEntity childEventoEntity : childrenEventoEntity) {
							DynamicVO oldChildEventoVO = (DynamicVO) childEventoEntity.getValueObject();
							DynamicVO newChildEventoVO = (DynamicVO) oldChildEventoVO.buildClone();
							newChildEventoVO.setProperty("NUEVENTO", null);
							newChildEventoVO.setProperty("IDSINC", null);
							newChildEventoVO.setProperty("SINCRONIZAR", "S");
							newChildEventoVO.setProperty("NUEVENTOPAI", newEventoVO.asBigDecimal("NUEVENTO"));
							dwfEntityFacade.createEntity("EventoAgendado", (EntityVO) newChildEventoVO);
							oldChildEventoVO.setProperty("CANCELADO", "S");
							oldChildEventoVO.setProperty("SINCRONIZAR", "N");
							childEventoEntity.setValueObject((EntityVO) oldChildEventoVO);
						}
					} else {
						//Cancela também o evento pai
						PersistentLocalEntity eventoPaiEntity = dwfEntityFacade.findEntityByPrimaryKey("EventoAgendado", eventoVO.asBigDecimal("NUEVENTOPAI"));
						DynamicVO eventoPaiVO = (DynamicVO) eventoPaiEntity.getValueObject();
						eventoPaiVO.setProperty("CANCELADO", "S");
						eventoPaiVO.setProperty("SINCRONIZAR", "S");
						// The parent goes through the same check. When the parent has no
						// NUEVENTOPAI, its CANCELADO changes, and the user lacks access to it, the
						// call takes the cloning branch above.
						this.validarAlteracoesGoogle(eventoPaiVO, null);
						// Re-applied for the same reason: the recursive validation may have reset
						// the parent's fields to their stored values.
						eventoPaiVO = (DynamicVO) eventoPaiEntity.getValueObject();
						eventoPaiVO.setProperty("CANCELADO", "S");
						eventoPaiVO.setProperty("SINCRONIZAR", "S");
						eventoPaiEntity.setValueObject((EntityVO) eventoPaiVO);
					}
			}else{
				/*Valida a modificação da descrição (descrições vazias ou em branco
				 * são consideradas iguais):
				 * */
				boolean onlyModifingDescrlonga = ((mf.size() == 1 && mf.isModifing("DESCRLONGA")));
				boolean onlyWhitespaceDif = false;
				if(onlyModifingDescrlonga && (StringUtils.isEmpty( eventoVO.asString("DESCRLONGA")) && StringUtils.isEmpty( oldEventoVO.asString("DESCRLONGA")))){
					onlyWhitespaceDif = true;
				}
				if(!onlyWhitespaceDif){
					/*
					 * Resetar eventuais modificações no evento, pois estas não estão sendo permitidas,
					 * sendo necessário que o usuário gere uma nova recorrencia ou evento, pois um dos 
					 * valores do evento não é permitido.
					 */
					//Resetar todos os valores alterados pelo google:
					EntityDAO eventoDAO = dwfEntityFacade.getDAOInstance("EventoAgendado");
					Map<String, ?> fields = eventoDAO.getSQLProvider().getAllFieldsByName();
					// Every field except the key goes back to its stored value. updateFields is
					// then overwritten with those values, so the caller writes the original data
					// back and resends it to Google.
					for (Map.Entry<String, ?> entry : fields.entrySet()) {
						if(!"NUEVENTO".equals(entry.getKey())){
							eventoVO.setProperty(entry.getKey(), oldEventoVO.getProperty(entry.getKey()));
						}
					}
		
					eventoVO.setProperty("SINCRONIZAR", "S"); //Reenvia ao Google os dados originais do evento.
		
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
	  	
	
	 /*
	  * Buscar os eventos são duas etapas que será realizada sequencialmente
	  * Buscaremos todos que não possuem IDSINC
	  * Em seguida buscaremos os que possuem IDSINC
	  * */
    public void sendEvents() throws Exception
    {
        ResourceLock.LockHandle lockExecutorHandle = null;
        try
        {
        	// Inserts run before updates. A child's update needs its parent's IDSINC, and for a
        	// parent inserted in this call, the insert callback is what stores it.
        	lockExecutorHandle = ResourceLock.getLock(RESOURCE_LOCK_ID.replace("{0}", this.codUsuSnk.toString()), true);
        	if(service==null){
        		throw new GoogleCalendarSyncException("Não é possível enviar os eventos para o Google Agenda sem carregar um calendário. Execute o método \"createOrLoadCalendar()\".");
        	}
    		SincronizadorAgendaUtil.showLog("Verificando eventos a serem enviados para o Google...");
        	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        	Collection<PersistentLocalEntity> eventosToInsert = null;
        	Collection<PersistentLocalEntity> eventosToUpdate = null;
        	StringBuffer whereEventosToInsert = new StringBuffer();
        	// Insert candidates are this user's records that are marked for sync, not cancelled,
        	// never sent and have no parent. Every other marked record that has an IDSINC or a
        	// parent takes the update path.
        	whereEventosToInsert.append(" this.CODUSU = ? AND");
        	whereEventosToInsert.append(" this.SINCRONIZAR = 'S' AND");
        	whereEventosToInsert.append(" this.CANCELADO = 'N' AND");
        	whereEventosToInsert.append(" this.IDSINC IS NULL AND");
        	whereEventosToInsert.append(" this.NUEVENTOPAI IS NULL");
        	eventosToInsert = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EventoAgendado", whereEventosToInsert.toString(), this.codUsuSnk));
        	this.doInsertEvents(eventosToInsert);
       
        	StringBuffer whereEventosToUpdate = new StringBuffer();
        	whereEventosToUpdate.append(" this.CODUSU = ? AND ");
        	whereEventosToUpdate.append(" this.SINCRONIZAR = 'S' AND ");
        	whereEventosToUpdate.append(" (this.IDSINC IS NOT NULL OR this.NUEVENTOPAI IS NOT NULL)");
        	eventosToUpdate = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EventoAgendado", whereEventosToUpdate.toString(), this.codUsuSnk));
        	this.doUpdateEvents(eventosToUpdate);
        }
        finally
        {
          if(lockExecutorHandle != null)
          {
            lockExecutorHandle.release();
          }
        }
    }
	
	/**
	 * Trata exclusivamente sobre a atualização de eventos.
	 * 
	 * @param eventosToUpdate
	 * 		Coleção de PersistentLocalEntity contendo o EventoAgendado.
	 * @throws Exception
	 */
	private void doUpdateEvents(final Collection<PersistentLocalEntity> eventosToUpdate) throws Exception{

		// Empty input returns before any batch or session is created.
		if(eventosToUpdate.isEmpty()){
			return;
		}
		
    	//Mapa de PersistentLocalEntitys por BatchID.
    	Map<String, PersistentLocalEntity> eventosByBatchID = new HashMap<String, PersistentLocalEntity>();
    	Collection<String> eventsUpdated = new ArrayList<String>();
    	
		final BatchRequest batchGet = service.batch();
		final BatchRequest batchUpdate = service.batch();
		final BatchRequest batchCancel = service.batch();
		final CallBackUpdateEvents callBackUpdateEvents = new CallBackUpdateEvents(codUsuSnk, service, calendarSimpleID);
		final CallBackCancelEvents callBackCancelEvents = new CallBackCancelEvents(codUsuSnk);
		final CallBackGetEvents callBackGetEvents       = new CallBackGetEvents(codUsuSnk, service, calendarSimpleID, batchUpdate, callBackUpdateEvents, batchCancel, callBackCancelEvents);
		
		SessionHandle handle = null;
		try
		{	
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);
			handle = JapeSession.open();
	
			handle.execWithTX(new TXBlock() 
			{
		     public void doWithTx() throws Exception 
		     {
		    	JapeSession.putProperty("usuario_logado", codUsuSnk);
		    	JapeSession.putProperty("sync.agenda.eventos", Boolean.TRUE);
		     
			    for (PersistentLocalEntity eventoEntity : eventosToUpdate) {

			    	DynamicVO eventoVO = (DynamicVO) eventoEntity.getValueObject();
			    	try {					
						String batchID = eventoVO.asBigDecimal("NUEVENTO").toString();

					    String eventSimpleID = StringUtils.getEmptyAsNull(eventoVO.asString("IDSINC"));
					    com.google.api.services.calendar.model.Event event = new com.google.api.services.calendar.model.Event();
					    
				    	// A record with an IDSINC is addressed by it directly. A child without one
				    	// gets an id derived from its parent's IDSINC and its original start.
				    	if(eventSimpleID!=null){
				    		event.setId(eventSimpleID);
				    		// This object only carries the id for the get request; its other
				    		// fields are not sent.
				    		event.setSequence(eventoVO.asInt("NUEVENTO"));
						}else{				    		
						    BigDecimal nuEventoPai = eventoVO.asBigDecimal("NUEVENTOPAI");
						    Timestamp dhInicioPai  = eventoVO.asTimestamp("DHINICIOPAI");
						    
						    if(nuEventoPai == null){
						    	// A failure here is caught below, and the record stays marked for
						    	// sync so it is retried on the next run.
						    	throw new GoogleCalendarSyncException(new StringBuilder("Não é possível atualizar o evento pai \"").append(batchID).append("\" sem \"IDSINC\" e sem \"NUEVENTOPAI\"!").toString());
						    }
						    if(dhInicioPai == null){
						    	throw new GoogleCalendarSyncException(new StringBuilder("Não é possível atualizar o evento filho \"").append(batchID).append("\" sem \"DHINICIOPAI\"!").toString());
						    }
						    
						    //Obtem o evento pai mesmo...
						    DynamicVO eventoPaiVO = eventoVO.asDymamicVO("EventoAgendadoPai");
						    
						    String idSincPai = StringUtils.getEmptyAsNull(eventoPaiVO.asString("IDSINC"));
						    if(idSincPai == null){
						    	//Pai cancelado e nunca sincronizado: o filho deixa de ser sincronizado.
						    	if("S".equals(eventoPaiVO.asString("CANCELADO"))){
							    	eventoVO.setProperty("SINCRONIZAR", "N");
									eventoEntity.setValueObject((EntityVO) eventoVO);
									continue;
						    	}else{
						    		throw new GoogleCalendarSyncException(new StringBuilder("Não é possível atualizar o evento filho \"").append(batchID).append("\" sem o evento pai \"").append(nuEventoPai).append("\" ser sincronizado!").toString());
						    	}
						    }

						    String strDhInicioUTCZ = null;
						    if("S".equals(eventoVO.asString("DIATODO"))){
						    	// The date-only pattern has no zone set, so it formats in the JVM
						    	// default zone. The timed branch always formats in UTC.
						    	strDhInicioUTCZ = dateFormatOnlyDateZ.format(dhInicioPai);
						    }else{
						    	//Data e hora em UTC
						    	strDhInicioUTCZ = dateFormatUTCZ.format(dhInicioPai);
						    }
						    // Turns the formatted parent start into the suffix of a
						    // recurring-instance id. A timed start at 13:30:00 UTC formats as
						    // "yyyyMMdd_133000#" and becomes "yyyyMMddT133000Z", so the id is the
						    // parent IDSINC + "_" + that text. All-day children use "yyyyMMdd",
						    // which has no separators, so the replacements leave it unchanged.
						    strDhInicioUTCZ = strDhInicioUTCZ.replace("_", "T").replace("#", "Z");
						    
						    eventSimpleID = new StringBuilder(idSincPai).append("_").append(strDhInicioUTCZ).toString();

				    		event.setId(eventSimpleID);
				    		event.setSequence(eventoVO.asInt("NUEVENTO"));
						}
				    	// The key is the Google id. A second record that maps to the same id is
				    	// skipped and left untouched.
				    	if(!eventosByBatchID.containsKey(event.getId())){
					    	eventosByBatchID.put(event.getId(), eventoEntity);
	        				service.events().get(calendarSimpleID, event.getId()).queue(batchGet, callBackGetEvents);
							/*ao invés de inserir os eventos diretamente em uma fila de atualizações,
					    	 * eles serão atualizados apenas se obter uma resposta do Google (200:OK)
					    	 * caso contrario serão ignorados.
					    	 * */
				    	}
			    	}catch(Exception e){	
						if(SincronizadorAgendaUtil.debugMode){
								SincronizadorAgendaUtil.showLog(new StringBuilder("[ Usuário: ").append(codUsuSnk).append(" ] - Não foi possível enviar o evento . Mensagem: \n(").append(e.getMessage()).append(")").toString());
								e.printStackTrace();
							}
						
				    	//A atualização não foi muito bem sucedida, tentaremos mais tarde.
				    	continue;
				    }
		    }
	
			}
		});
	}
	finally
	{
	  JapeSession.close(handle);
	  SSLSocketTimeoutFactory.clearTimeout();
	}
	
	if(eventosByBatchID.size()>0){
		callBackGetEvents.setEventosByBatchID(eventosByBatchID);
		callBackGetEvents.setEventsUpdated(eventsUpdated);
		// This is the same list instance that was just handed to the callback. It is filled while
		// batchGet executes, so after that call it holds every id that Google returned.
		Collection<String> eventsUpdatedConfirmed = callBackGetEvents.getEventsUpdated();
		//Atualiza eventos que possuem IDSINC
		callBackUpdateEvents.setEventosByBatchID(eventosByBatchID);
		// Order matters here. The get callbacks are what queue requests into batchCancel and
		// batchUpdate, so those batches can only run after this one has finished. The not-found
		// check below also needs the ids that the get callbacks collected.
		batchGet.execute();
		// Runs only when some get response queued a delete, so an empty batch is never executed.
		// The same holds for the update batch below.
		if(callBackGetEvents.isCancelEvent()){
			batchCancel.execute();
		}
		if(callBackGetEvents.isUpdateEvent()){
	    	batchUpdate.execute();
		}		
		//Trata os eventos que não foram encontrados no Google.
		atualizarEventosNaoExistentes(eventsUpdatedConfirmed, eventosByBatchID);
	}
}

	private void atualizarEventosNaoExistentes(
			Collection<String> eventsUpdatedConfirmed,
			Map<String, PersistentLocalEntity> eventosByBatchID) throws IOException	{
		// Every queued id that the get batch did not return is fetched once more. Only a 404
		// changes the record; a successful fetch or any other error leaves it as it is.
		for (Iterator<Map.Entry<String,PersistentLocalEntity>> iterator = eventosByBatchID.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String,PersistentLocalEntity> entry = iterator.next();
		    if(!eventsUpdatedConfirmed.contains(entry.getKey())){
		    	//evento não confirmado pelo batch, verifica se ainda existe no Google
		    	try{
		    		Event event1 = (Event)service.events().get(calendarSimpleID, entry.getKey()).execute();
		    	}catch(GoogleJsonResponseException ge){
		    		if(ge.getStatusCode() == NOTFOUND.intValue()){
						//Apagamos referência com o Google e marcamos para reenviar futuramente.
						final PersistentLocalEntity eventoEntity = entry.getValue();
						if(eventoEntity!=null){
							SessionHandle handle = null;
						     try
						     {
						       // Each record is written in its own transaction, so one failure
						       // does not undo the others.
						       handle = JapeSession.open();
						       handle.execWithTX(new TXBlock() 
						       {
						         public void doWithTx() throws Exception 
						         {
						        	 DynamicVO eventoVO = (DynamicVO) eventoEntity.getValueObject();
						        	 // A missing event that is cancelled locally needs no further
						        	 // sync. Otherwise the Google id is cleared so the record is
						        	 // sent again, as an insert when it has no parent.
						        	 if("S".equals(eventoVO.asString("CANCELADO"))){
						        		 eventoVO.setProperty("SINCRONIZAR", "N");
						        	 }else{
										eventoVO.setProperty("SINCRONIZAR", "S"); //marca para subir novamente.									
										eventoVO.setProperty("IDSINC", null);
										eventoVO.setProperty("DHALTERSINC", null);
						        	 }
									eventoEntity.setValueObject((EntityVO) eventoVO);
						        }
							 });
						     }catch(Exception e){	
								if(SincronizadorAgendaUtil.debugMode){
									SincronizadorAgendaUtil.showLog(new StringBuilder("[ Usuário: ").append(codUsuSnk).append(" ] - Não foi possível atualizar o evento no MeldariaW. Mensagem: \n(").append(e.getMessage()).append(")").toString());
									e.printStackTrace();
								}
							 }finally{
						    	JapeSession.close(handle);
						     }
						}
		    		}
		    	}
		    }
		}
	}
      
	/**
	 * Trata exclusivamente sobre a inserção de eventos.
	 * 
	 * @param eventosToInsert
	 * 		Coleção de PersistentLocalEntity contendo o EventoAgendado.
	 * @throws Exception
	 */
	private void doInsertEvents(final Collection<PersistentLocalEntity> eventosToInsert) throws Exception{

		// Empty input returns before any session or batch is opened.
		if(eventosToInsert.isEmpty()){
			return;
		}
		SessionHandle handle = null;
		try
		{		
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);
			handle = JapeSession.open();
	
			//Todo o trabalho exige que a Session tenha uma transação iniciada!
			//Para chamar o Entity Beans e realizar a transação de atualização é necessário iniciar uma transação JAPE!
			handle.execWithTX(new TXBlock() 
			{
		     public void doWithTx() throws Exception 
		     {
		    	JapeSession.putProperty("usuario_logado", codUsuSnk);	
		    	JapeSession.putProperty("sync.agenda.eventos", Boolean.TRUE);
		    	
		    	SincronizadorAgendaUtil.showLog(new StringBuilder("Iniciando o envio de ").append(eventosToInsert.size()).append(" para o Google...").toString());
		    	
					new URL(CALENDAR_BATCH_FEED_URL.replace("${calendar.id}", calendarSimpleID));
					
			    	//Mapa de PersistentLocalEntitys por BatchID.
			    	Map<String, PersistentLocalEntity> eventosByBatchID = new HashMap<String, PersistentLocalEntity>();
					BatchRequest batch = service.batch();
					//Grava o IDSINC retornado pelo Google em cada evento inserido.
					JsonBatchCallback<Event> callback = new JsonBatchCallback<Event>() 
					{
					  @Override
					  public void onSuccess(com.google.api.services.calendar.model.Event event, HttpHeaders responseHeaders) throws IOException
					  {
						  	// The map is keyed by NUEVENTO as text, and each request carried
						  	// NUEVENTO as its sequence. The sequence in the response is therefore
						  	// what ties it back to the local record. If no record matches, nothing
						  	// is written and the record stays marked for sync.
						  	PersistentLocalEntity eventoEntity = eventosByBatchID.get(event.getSequence().toString());
				    		if(eventoEntity != null){
				    			DynamicVO eventoVO        = null;
								try {
									eventoVO = (DynamicVO) eventoEntity.getValueObject();
								} catch (Exception e) {
									if(SincronizadorAgendaUtil.debugMode){
										SincronizadorAgendaUtil.showLog(new StringBuilder("[ Usuário: ").append(codUsuSnk).append(" ] - Não foi possível enviar o evento . Mensagem: \n(").append(e.getMessage()).append(")").toString());
										e.printStackTrace();
										}
								}
								
								try {
									//O NUEVENTO enviado como sequence identifica o evento na resposta.
									eventoVO.setProperty("IDSINC", event.getId());
									eventoVO.setProperty("DHALTERSINC", new Timestamp(event.getUpdated().getValue()));
									eventoVO.setProperty("SINCRONIZAR", "N");
									eventoEntity.setValueObject((EntityVO) eventoVO);
								} catch (Exception e) {
									if(SincronizadorAgendaUtil.debugMode){
										SincronizadorAgendaUtil.showLog(new StringBuilder("[ Usuário: ").append(codUsuSnk).append(" ] - Não foi possível enviar o evento . Mensagem: \n(").append(e.getMessage()).append(")").toString());
										e.printStackTrace();
										}
									
									//Algum erro ocorreu e o evento não foi atualizado apropriadamente, futuramente será feita uma nova tentativa...
				    				eventoVO.setProperty("SINCRONIZAR", "S");
								    try {
										eventoEntity.setValueObject((EntityVO) eventoVO);
									} catch (PersistenceException pe) {
										SincronizadorAgendaUtil.showLog(new StringBuilder("[ Usuário: ").append(codUsuSnk).append(" ] - Não foi possível enviar o evento . Mensagem: \n(").append(pe.getMessage()).append(")").toString());
										pe.printStackTrace();
									}
								}		
				    		}
					  }

					  @Override
					  public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException
					  {
						if(SincronizadorAgendaUtil.debugMode){
						SincronizadorAgendaUtil.showLog(new StringBuilder("[ Usuário: ").append(codUsuSnk).append(" ] - Não foi possível enviar o evento . Mensagem: \n(").append(e.getMessage()).append(")").toString());
						e.toPrettyString();
						}
					  }
					};
					
					for (PersistentLocalEntity eventoEntity : eventosToInsert) {

						DynamicVO eventoVO= (DynamicVO) eventoEntity.getValueObject();
						
						try {		
						    com.google.api.services.calendar.model.Event event = new com.google.api.services.calendar.model.Event();
						    event.setSummary(eventoVO.asString("DESCRABREV"));
						    event.setDescription(eventoVO.asString("DESCRLONGA"));
						    // This is also the lookup key for the batch callback, so it must stay
						    // equal to the key put into eventosByBatchID below.
						    event.setSequence(eventoVO.asInt("NUEVENTO"));
						    
					    	String localEvento = StringUtils.getEmptyAsNull(eventoVO.asString("LOCALEVENTO"));
					    	if(localEvento != null){
					    		event.setLocation(localEvento);
					    	}

						    String iCalExpression = StringUtils.getEmptyAsNull(eventoVO.asString("ICALEXP"));
						    if(iCalExpression != null){
					    		String recurenceRule = StringUtils.getEmptyAsNull(replaceExpressionICal(iCalExpression)); //pode retornar null.
					    		event.setRecurrence(Arrays.asList(recurenceRule));
						    }
						    
					    	DateTime start = null;
					    	DateTime end   = null;
					    	
			    	    	boolean ehDiaTodo        = "S".equals(eventoVO.asString("DIATODO"));
			    	    	if(ehDiaTodo){
				    	    	/*
						    	 * E utilizado o atributo setDate(), poderiamos aqui usar somente  new DateTime(eventoVO.asTimestamp("DHINICIO")),
						    	 * porem fazendo isso passariamos a data corretamente, mas o horario 00:00 seria relativo ao TimeZone dessa data, 
						    	 * ou seja, os eventos de dia "inteiro" não estariam em uma data "correta" exemplo:
						    	 * 
						    	 * Evento do Carnaval 2016 - Terça Feira 09/02/2016 todo o dia.
						    	 * 
						    	 * DH_INICIO: 2016-02-09 00:00:00.0 +00:00
							     * DH_FINAL:  2016-02-09 00:00:00.0 +00:00
								 * DIATODO: S
						    	 * 
						    	 * Agora converteremos este evento para o formato do google, o GoogleCalendar 
						    	 * espera que haja uma data de início e uma data de final, sendo esta agora
						    	 * no dia de início maios um período para concluir o evento, com as informações
						    	 * acima teremos:
						    	 * 
						    	 * start-date: 2016-02-09
						    	 * end-date: 2016-02-10
						    	 * 
						    	 * Porem DH_FINAL: 2016-02-09, o evento tem que ter um período positivo
						    	 * na data "day-full", caso tivessemos a conversão sendo feita somente como
						    	 * new DateTime(eventoVO.asTimestamp("DHINICIO")) teriamos nessa conversão:
						    	 * 
						    	 * start: 2016-02-09
						    	 * end:   2016-02-09, o que gera um erro de período.
						    	 * 
						    	 * */
					    	    	
				    	    	GregorianCalendar endCalendar = new GregorianCalendar();
					        	endCalendar.setTime(eventoVO.asTimestamp("DHFINAL"));
						    	//um período para concluir o evento.
					        	endCalendar.set(GregorianCalendar.DAY_OF_MONTH, endCalendar.get(GregorianCalendar.DAY_OF_MONTH) + 1);
					        	endCalendar.set(GregorianCalendar.HOUR, 0);
					        	endCalendar.set(GregorianCalendar.MINUTE, 0);
					        	endCalendar.set(GregorianCalendar.SECOND, 0);
					        	endCalendar.set(GregorianCalendar.MILLISECOND, 0);
						    	String startDateStr = onlyDateConvertFormat.format(new Date(eventoVO.asTimestamp("DHINICIO").getTime()));
						    	String endDateStr   = onlyDateConvertFormat.format(endCalendar.getTime());
						    	
						    	start = new DateTime(startDateStr);
						    	end   = new DateTime(endDateStr);
			    	    	}else{
						    	if(eventoVO.asTimestamp("DHINICIO") !=null ){
						    		start = new DateTime(eventoVO.asTimestamp("DHINICIO"), TimeZone.getDefault());
						    	}
						    	if(eventoVO.asTimestamp("DHFINAL") !=null ){
						    		end   = new DateTime(eventoVO.asTimestamp("DHFINAL") , TimeZone.getDefault());	    				    		
						    	}
			    	    	}
			    	    	
			    			// A timed event missing DHINICIO or DHFINAL takes that value from the
			    			// stored iCal expression. Each value is replaced only when it is
			    			// missing.
			    			if(iCalExpression!=null && (start==null || end==null)){ 
			    				//Iremos utilizar as datas obtidas da expressão se elas forem nulas.
			    				VEvent vEvent = ICalendarUtils.getVEvent(iCalExpression);
			    				if(vEvent.getStartDate() != null && start==null){
			    					start = new DateTime(vEvent.getStartDate().getDate());
			    				}
			    				if(vEvent.getEndDate() != null && end==null){
			    					end = new DateTime(vEvent.getEndDate().getDate());
			    				}
			    			}
			    			
					    	if(start != null){
					    		EventDateTime startEvent = null;
				    			if(ehDiaTodo){	    				
				    				startEvent = new EventDateTime().setDate(start);
				    			} else {	    								
									startEvent = new EventDateTime().setDateTime(start).setTimeZone(TimeZone.getDefault().getID());
								}
							    event.setStart(startEvent);
					    	}
					    	if(end != null){
					    		EventDateTime endEvent = null;
								if(ehDiaTodo){	    				
									endEvent = new EventDateTime().setDate(end);
				    			} else {	    								
				    				endEvent = new EventDateTime().setDateTime(end).setTimeZone(TimeZone.getDefault().getID());
				    			}
							    event.setEnd(endEvent);
					    	}

							String batchID = eventoVO.asBigDecimal("NUEVENTO").toString();
					    	// Records with the same NUEVENTO are queued only once. addedUsingBatch
					    	// still grows for every event built, across all calls on this
					    	// instance, and the log below reports that running total.
					    	if(!eventosByBatchID.containsKey(batchID)){
				        		service.events().insert(calendarSimpleID, event).queue(batch, callback);
					    		eventosByBatchID.put(batchID, eventoEntity);
					    	}
				        	addedUsingBatch.add(event);
						} catch(Exception e){	
							if(SincronizadorAgendaUtil.debugMode){
								SincronizadorAgendaUtil.showLog(new StringBuilder("[ Usuário: ").append(codUsuSnk).append(" ] - Não foi possível enviar o evento . Mensagem: \n(").append(e.getMessage()).append(")").toString());
								e.printStackTrace();
								}
					    	//A atualização não foi muito bem sucedida, tentaremos mais tarde.
					    	continue;
					    }
					  }
		    	if(eventosByBatchID.size()>0){
		    		// Executed inside this transaction, so the callback's writes to the records
		    		// happen within it.
		    		batch.execute();
		    	}
		    	SincronizadorAgendaUtil.showLog(new StringBuilder("Foram criados ").append(addedUsingBatch.size()).append(" CalendarEvent para envio pro Google...").toString());
		    }
			});
		}
		finally
		{
			JapeSession.close(handle);
			SSLSocketTimeoutFactory.clearTimeout();
		}
	} 
	
	/**
	 * Keeps only the lines that contain "RRULE", each preceded by "\n". With no such line the
	 * result is an empty string, so callers pass it through getEmptyAsNull.
	 */
	public static String replaceExpressionICal(String s) throws Exception {
		
		StringReader sr = new StringReader(s.toString());
		BufferedReader reader = new BufferedReader(sr);
		String line = null;
		StringBuilder newValue =  new StringBuilder();
		
		while ((line = reader.readLine()) != null) {
			if(line.indexOf("RRULE")>-1){
				newValue.append("\n"+line);
			}
		}
		return newValue.toString();
	}
}
