/*
 * Keeps events stored in TCSEAG in step with an Office 365 calendar in both directions, using
 * OAuth-protected REST calls. synchronizeAllCalendars selects eligible accounts and passes each
 * one to synchronizeCalendar. Under a per-user lock, synchronizeCalendar refreshes the access
 * token and then runs fixed steps: push new events, patch changed ones, push recurrence children,
 * and delete cancelled events and occurrences remotely. It then pulls Office events and recurrence
 * exceptions back and cancels local events whose ids no longer exist remotely. Each step opens its
 * own JapeSession and writes rows in transactions, so the IDOFFICE, SINCRONIZAR, FALHASINC and
 * DHALTERSINC columns carry the shared state from one run to the next. The account's SINCSTATUS is
 * cleared at the start and keeps the first status written during the run.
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
import org.apache.oltu.oauth2.common.message.types.GrantType;

/**
 * Each instance holds one application's OAuth client id, secret and token endpoint, plus the
 * Office timezone read at construction, and uses them for every account it synchronizes.
 */
public class OfficeCalendarAcess {
    
    /**
     * Negative on purpose: refreshToken adds it to the expiry instant, so a token counts as
     * expired two minutes before the server's deadline and is renewed early.
     */
    private static final int MINUTOS_MARGEM_TOKEN = -2;
    public static final String CALENDAR_NAME_MELDARIA = "MeldariaW";
    public static final String CALENDAR_NAME_JIVA = "JivaW";
    /**
     * 30 000 ms, passed to SSLSocketTimeoutFactory around the token request and around
     * serviceDispatch calls; servicePATCH and serviceDELETE do not set it.
     */
    public static final long HTTP_TIMEOUT = 1000L * 30;
    /**
     * One shared instance built by JsonEntity.buildGson serializes request bodies and parses
     * responses in serviceDispatch and servicePATCH.
     */
    private static final Gson gson = JsonEntity.buildGson();
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because java.util.Calendar numbers SUNDAY as 1
     * and SATURDAY as 7, so index 0 is "Sunday".
     */
    private static final String[] DAYS_OF_WEEK = new String[]{ //
            "Sunday",  "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
    
    private String tokenLocatorUrl;
    private String appId;
    private String appSecret;
    /**
     * Sent in the outlook.timezone Prefer header and copied into each EventJson; it stays null if
     * the parameter lookup in the constructor throws.
     */
    private String timezone;
    
    /**
     * Stores the OAuth client credentials and token endpoint used by refreshToken; no network call
     * happens here.
     */
    public OfficeCalendarAcess(String appId, String appSecret, String tokenLocatorUrl) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.tokenLocatorUrl = tokenLocatorUrl;
        
        try {
            // Any exception from the parameter lookup is swallowed, so construction never fails on
            // a missing timezone setting.
            this.timezone = (String) MGECoreParameter.getParameter("mge.msagenda.timezone");
        } catch (Exception e) {
            
        }
       
    }

    /**
     * Returns the same account object, renewing its access token first when the stored one has
     * expired or its issue time or lifetime is unknown, and persisting the new token data through
     * contaAgenda.save.
     */
    private CalendarAcountData refreshToken(CalendarAcountData contaAgenda) throws Exception {
        
        Calendar currentCal = new GregorianCalendar();
        currentCal.setTimeInMillis(System.currentTimeMillis());
        
        boolean atualizarToken = true;
        
        Timestamp dhToken = contaAgenda.getDhToken();
        BigDecimal expireIn = contaAgenda.getExpireIn();
        
        // When either the token timestamp or its lifetime is null, atualizarToken stays true and a
        // refresh is forced.
        if (dhToken != null && expireIn != null) {
            
            Calendar expireCal = new GregorianCalendar();
            expireCal.setTimeInMillis(dhToken.getTime());
            // Worked example: dhToken 10:00:00 and expireIn 3600 give 11:00:00, and the two-minute
            // margin moves it to 10:58:00; a run at 10:58:30 finds that instant before now and
            // refreshes.
            expireCal.add(Calendar.SECOND, expireIn.intValue());
            expireCal.add(Calendar.MINUTE, MINUTOS_MARGEM_TOKEN );
            
            atualizarToken = expireCal.before(currentCal);
        }
        
        if (atualizarToken) {
            SessionHandle hnd = null;
            
            try {
                hnd = JapeSession.open();
                // The socket timeout is set only for the duration of this request and cleared in
                // the finally block, even when the token call throws.
                SSLSocketTimeoutFactory.createSocketTimeoutFactory(HTTP_TIMEOUT);
                
                OAuthClientRequest.TokenRequestBuilder tokenReqBuilder = OAuthClientRequest.tokenLocation(tokenLocatorUrl);
                tokenReqBuilder.setGrantType(GrantType.REFRESH_TOKEN);
                tokenReqBuilder.setClientId(this.appId);
                tokenReqBuilder.setClientSecret(this.appSecret);
                // Both the stored authorization code and the refresh token are sent in the body of
                // a refresh_token grant.
                tokenReqBuilder.setCode(contaAgenda.getAuthCode());
                tokenReqBuilder.setRefreshToken(contaAgenda.getRefreshToken());
                
                OAuthClientRequest cliRequest = tokenReqBuilder.buildBodyMessage();
                
                OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
                OAuthAccessTokenResponse oAuthResponse = oAuthClient.accessToken(cliRequest);
                
                contaAgenda.setAccessToken(oAuthResponse.getAccessToken());
                // The new issue time is currentCal, taken before the HTTP call, so the computed
                // expiry errs slightly early rather than late.
                contaAgenda.setDhToken(new Timestamp(currentCal.getTimeInMillis()));
                contaAgenda.setExpireIn(new BigDecimal(oAuthResponse.getExpiresIn()));
                contaAgenda.setRefreshToken(oAuthResponse.getRefreshToken());
                
                // Saved inside the session opened above, so later steps and later runs read the
                // new token, timestamp, lifetime and refresh token.
                contaAgenda.save(hnd);
            } finally {
                JapeSession.close(hnd);
                SSLSocketTimeoutFactory.clearTimeout();
            }
        }
        
        return contaAgenda;
    }

    /**
     * Loads all accounts that qualify for Office synchronization and synchronizes them one after
     * another; failures in one account do not stop the others because synchronizeCalendar catches
     * its own exceptions.
     */
    public void synchronizeAllCalendars() throws Exception {

        SessionHandle hnd = null;
        Collection<DynamicVO> contas = null;
        try {
            hnd = JapeSession.open();

            // Qualifying accounts have SINCAGENDA 'M', a non-null TOKEN, and a TSIUSU user whose
            // access limit date is either absent or not yet past the database date.
            StringBuilder where = new StringBuilder();
            where.append(" this.SINCAGENDA = '").append("M").append("'");
            where.append(" AND this.TOKEN IS NOT NULL");

            where.append(" AND EXISTS( ");
            where.append(" \tSELECT ");
            where.append(" \t\t1 ");
            where.append(" \tFROM ");
            where.append(" \t\tTSIUSU USU ");
            where.append(" \tWHERE ");
            where.append(" \t\tUSU.CODUSU = this.CODUSU ");
            where.append(" \t\tAND (USU.DTLIMACESSO IS NULL OR USU.DTLIMACESSO >= dbDate()))");
            
            JapeWrapper contasSincDAO = JapeFactory.dao("ContaSincAgenda");
            contas = contasSincDAO.find(where.toString());
            SincronizadorAgendaUtil.showLog("[Office365] Inicializando sincronização...");
        } finally {
            // The lookup session is closed before the loop, so each account's synchronization
            // opens its own sessions.
            JapeSession.close(hnd);
        }
        
        // A null result ends the run with a log line; an empty collection simply skips the loop.
        if (contas == null) {
            SincronizadorAgendaUtil.showLog("[Office365] Não há agendas para sincronizar!");
            return;
        }

        for (DynamicVO contaVO : contas) {
            CalendarAcountData contaAgenda = new CalendarAcountData(contaVO);
            synchronizeCalendar(contaAgenda);
        }
    }

    /**
     * Runs the whole synchronization for one account. Any exception ends the remaining steps for
     * that account, is printed only in debug mode, and never reaches the caller, while the
     * per-user lock is always released.
     */
    @SuppressWarnings("resource")
    public void synchronizeCalendar(CalendarAcountData contaAgenda) {
        
        ResourceLock.LockHandle lock = null;
        
        try {
            // Lock keyed by CODUSU, so two runs for the same user do not interleave their reads
            // and writes of that user's events.
            lock = CalendarAcountData.getLock(contaAgenda.getCodUsu());
            contaAgenda = refreshToken(contaAgenda);

            // The account's user code is stored as the session's usuario_logado property before
            // any event rows are touched.
            JapeSession.putProperty("usuario_logado", contaAgenda.getCodUsu());

            SincronizadorAgendaUtil.showLog("[Office365] Sincronizando conta: " + contaAgenda.getEmailAddress());
            
            // Clearing SINCSTATUS first is what allows salvarStatusSincronizacao to record a new
            // status in this run.
            iniciaProcessoAtualização(contaAgenda.getCodUsu());
            // Local changes are pushed before remote ones are pulled, so merges start from Office
            // data that already contains this run's sends, patches and deletions.
            sendNewEventsToOffice(contaAgenda);
            updateEventsInOffice(contaAgenda);
            createOrUpdateChildEvents(contaAgenda);
            deleteEventsOnOffice(contaAgenda);
            deleteOcurrencesOnOffice(contaAgenda);
            mergeEventsFromOffice365(contaAgenda);
            mergeRecurringExcetptionFromOffice(contaAgenda);
            // Writes "S" only if no earlier step already stored "P" or "N"; DHULTSINCAGENDA is
            // updated in either case.
            salvarStatusSincronizacao(contaAgenda.getCodUsu(), "S");
           
            SincronizadorAgendaUtil.showLog("[Office365] Sincronização finalizada para o usuário: " + contaAgenda.getCodUsu());
        } catch (Exception e) {
            // Outside debug mode the failure leaves no log here; the partial status from an
            // earlier step, or an empty SINCSTATUS, is what remains.
            if (SincronizadorAgendaUtil.debugMode) {
                SincronizadorAgendaUtil.showLog("[Office365] Erro ao sincronizar agenda do usuário: " + contaAgenda.getCodUsu());
                e.printStackTrace();
            }
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }
    
    /**
     * Deletes, on Office, the occurrences behind locally cancelled recurrence children that still
     * need synchronizing, and clears their SINCRONIZAR flag once nothing is left remotely or a
     * delete succeeds.
     */
    private void deleteOcurrencesOnOffice( //
            CalendarAcountData contaAgenda) throws Exception {
        
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        
        try {
            hnd = JapeSession.open();
            BigDecimal codUsu = contaAgenda.getCodUsu();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            
            jdbc = facade.getJdbcWrapper();
            jdbc.openSession();
            
            // Children only (NUEVENTOPAI set), cancelled and pending; the finder binds the single
            // placeholder to the account's CODUSU.
            StringBuilder where = new StringBuilder();
            where.append(" CODUSU = ? ");
            where.append(" AND NUEVENTOPAI IS NOT NULL ");
            where.append(" AND CANCELADO = 'S' ");
            where.append(" AND SINCRONIZAR = 'S' ");
            
            FinderWrapper finder = new FinderWrapper("EventoAgendado", where.toString(), codUsu);

            // Oldest pending changes are processed first, and setMaxResults(-1) is passed so the
            // finder is not held to a smaller page.
            finder.setOrderBy("DHALTERSINC ASC");
            finder.setMaxResults(-1);
            
            Collection<PersistentLocalEntity> entities = // 
                    facade.findByDynamicFinder(finder);
            
            for (PersistentLocalEntity entity: entities) {
                
                final DynamicVO eventVo = (DynamicVO) entity.getValueObject();
                
                DynamicVO eventoPaiVo = eventVo.asDymamicVO("EventoAgendadoPai");
                
                // Without a parent that has an Office id there is no series to search, so the row
                // is left pending for a later run.
                if (eventoPaiVo == null || eventoPaiVo.asString("IDOFFICE") == null) {
                    continue;
                }
                
                Timestamp start = eventVo.asTimestamp("DHINICIO");
                Timestamp end = eventVo.asTimestamp("DHFINAL");
                
                // Formats the child's start and end with seven zero fraction digits to build the
                // instance window; SimpleDateFormat uses the JVM's default timezone here.
                String startDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000").format(start);
                String endDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000").format(end);
                
                // Asks Office for the parent's instances within the child's own start/end window,
                // so normally only the occurrence matching this child is returned.
                String url = OfficeUrlBuilder.getInstances( //
                        eventoPaiVo.asString("IDOFFICE"), startDateTime, endDateTime);
                
                try {
                    CalendarEventList instanceList = serviceGET(url, contaAgenda.getAccessToken(), CalendarEventList.class);
                    
                    // No instance in the window means the occurrence is already gone, so the row
                    // is simply marked as synchronized.
                    if (instanceList.getEvents().length == 0) {
                        hnd.execWithTX(new TXBlock() {
                            @Override
                            public void doWithTx() throws Exception {
                                eventVo.setProperty("SINCRONIZAR", "N");
                                entity.setValueObject((EntityVO) eventVo);
                            }
                        });
                    }
                    
                    // Every returned instance is deleted; the row is marked synchronized after
                    // each DELETE that answers 204, and a failed one leaves it pending.
                    for (final EventJson instance : instanceList.getEvents()) {
                        
                        // deleta todo
                        String eventUrl = OfficeUrlBuilder.event(instance.getId());
                        // serviceDELETE returns false on any status other than 204 and throws on
                        // connection errors, which fall into the catch below.
                        boolean deletado = serviceDELETE(eventUrl, contaAgenda.getAccessToken());
                        
                        if (deletado) {
                            hnd.execWithTX(new TXBlock() {
                                @Override
                                public void doWithTx() throws Exception {
                                    eventVo.setProperty("SINCRONIZAR", "N");
                                    entity.setValueObject((EntityVO) eventVo);
                                }
                            });
                        }
                    }
                    
                } catch (Exception e) {

                    // A failure for one child is only printed in debug mode and the loop continues
                    // with the next row.
                    StringBuilder msg = new StringBuilder();
                    if (SincronizadorAgendaUtil.debugMode) {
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
    
    /**
     * Uses the current time as the DHALTERSINC stamp written to every event sent in this call.
     */
    private void sendNewEventsToOffice(CalendarAcountData contaAgenda) throws Exception {
       sendNewEventsToOffice(contaAgenda, TimeUtils.getNow());
    }

    /**
     * Creates on Office each top-level, not cancelled local event that has no Office id yet, then
     * writes the Office id and data back. Failures increment FALHASINC and set a partial or failed
     * account status.
     */
    private void sendNewEventsToOffice(CalendarAcountData contaAgenda, Timestamp dhAlterSinc) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        
        try {
            hnd = JapeSession.open();
            // The token is checked again, because earlier steps or a long event list can outlast
            // it.
            contaAgenda = refreshToken(contaAgenda);
            BigDecimal codUsu = contaAgenda.getCodUsu();
           
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            
            jdbc = facade.getJdbcWrapper();
            jdbc.openSession();
            
            // Selects top-level events (no NUEVENTOPAI) with no IDOFFICE and CANCELADO 'N',
            // excluding any whose start or end year is 2012.
            StringBuilder where = new StringBuilder();

            where.append(" CODUSU = ? ");
            where.append(" AND IDOFFICE IS NULL");
            where.append(" AND NUEVENTOPAI IS NULL ");
            where.append(" AND CANCELADO = 'N' ");

            where.append(" AND getYear(DHINICIO) <> 2012 ");
            where.append(" AND getYear(DHFINAL) <> 2012 ");

            FinderWrapper finder = new FinderWrapper( "EventoAgendado", where.toString(), codUsu);

            // Rows never stamped (DHALTERSINC null) sort first as 0; stamped rows follow from
            // oldest to newest.
            finder.setOrderBy("(CASE WHEN DHALTERSINC IS NOT NULL THEN 1 ELSE 0 END), DHALTERSINC ASC");
            finder.setMaxResults(-1);
            
            Collection<PersistentLocalEntity> entities = // 
                    facade.findByDynamicFinder(finder);
            
            String url = OfficeUrlBuilder.getEvents();
            int eventosSincronizados = 0;
            String statusSinc = "S";
            // Each event is sent and saved on its own, so one failure affects only that row and
            // the status bookkeeping.
            for (PersistentLocalEntity entity: entities) {
                final DynamicVO eventVo = (DynamicVO) entity.getValueObject();
                try {
                    EventJson eventJsonToSend = buildEventJson(eventVo);
                    
                    // An event rejected by podeEnviarEvento is not posted, but the transaction
                    // below still clears SINCRONIZAR and FALHASINC. Its IDOFFICE stays null, so
                    // the finder selects it again on the next run.
                    boolean podeEnviarEvento = podeEnviarEvento(eventJsonToSend);
                    EventJson eventJsonResponse = null;
                    if (podeEnviarEvento) {
                        eventJsonResponse = servicePOST(url, contaAgenda.getAccessToken(), eventJsonToSend);
                    }
                    
                    final EventJson eventJson = eventJsonResponse;
                    // The write happens in its own transaction after the POST; if the POST throws,
                    // nothing here runs and control goes to the catch block.
                    hnd.execWithTX(new TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            if (podeEnviarEvento) {
                                // fillEventVo copies Office's last-modified time into DHALTERSINC,
                                // and the property set after it replaces that value with this
                                // call's dhAlterSinc, so the order of these lines matters.
                                fillEventVo(eventJson, eventVo);
                            }
                            
                            eventVo.setProperty("CODUSU", codUsu);
                            eventVo.setProperty("SINCRONIZAR", "N");
                            eventVo.setProperty("FALHASINC", new BigDecimal(0));
                            eventVo.setProperty("DHALTERSINC", dhAlterSinc);
                            entity.setValueObject((EntityVO) eventVo);
                        }
                    });
                } catch (Exception e) {
                    // The message is printed only in debug mode; the retry counter and status
                    // updates below run in every case.
                    StringBuilder msg = new StringBuilder();
                    if (SincronizadorAgendaUtil.debugMode) {
                        msg.append("[Office365] AVISO: Ocorreu uma falha ao enviar o evento ");
                        msg.append(eventVo.asBigDecimal("NUEVENTO"));
                        msg.append(" do usuário ");
                        msg.append(eventVo.asBigDecimal("CODUSU"));

                        System.out.println(msg.toString());
                        e.printStackTrace();
                    }
                    
                    
                    // Switches the wrapper's connection to auto-commit before the retry counter is
                    // updated in its own session.
                    jdbc.getConnection().setAutoCommit(true);
                    
                    BigDecimal nuEvento = eventVo.asBigDecimal("NUEVENTO");
                    // Stamps DHALTERSINC with the failure time, which pushes this row behind
                    // never-stamped rows on the next run.
                    incrementaTentativas(nuEvento);
                    
                    if(e.getMessage() != null && e.getMessage().indexOf("<sem mensagem") < 0) {
                        msg.append(e.getMessage());
                    }
                    
                    // eventosSincronizados counts every row already processed, failed ones
                    // included. A failure on the first row stores "N", and a failure on the third
                    // stores "P", but only if SINCSTATUS was still empty.
                    if(eventosSincronizados > 0) {
                        statusSinc = "P";
                    }else {
                        statusSinc = "N";
                    }
                    
                    salvarStatusSincronizacao(codUsu, statusSinc);
                }
                
                
                // Incremented after success and after failure alike, so it is the position in the
                // loop rather than a success count.
                eventosSincronizados++;
            }
        } finally {
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Loads one event by primary key in a fresh session and, in a transaction, stamps DHALTERSINC
     * with now and adds one to FALHASINC; for example, a count of 2 becomes 3.
     */
    private void incrementaTentativas(final BigDecimal nuEvento) throws Exception {
        SessionHandle hnd = null;
        final DynamicVO eventVo;
        
        try {
            hnd = JapeSession.open();
            JapeSession.putProperty("sync.agenda.eventos", Boolean.TRUE);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("EventoAgendado", nuEvento);
            eventVo = (DynamicVO) entity.getValueObject();
            
            hnd.execWithTX(new TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    eventVo.setProperty("DHALTERSINC", new Timestamp(System.currentTimeMillis()));
                    // asInt reads the current FALHASINC count before it is incremented.
                    int tentativas = eventVo.asInt("FALHASINC");
                    tentativas++;
                    eventVo.setProperty("FALHASINC", new BigDecimal(tentativas));
                    entity.setValueObject((EntityVO) eventVo);
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
        
    }
    
    /**
     * Records a status on the account row and the time of the last synchronization; exceptions are
     * printed and not rethrown, so status bookkeeping never aborts the caller's step.
     */
    private void salvarStatusSincronizacao(final BigDecimal codUsu, String status) {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            JapeSession.putProperty("sync.agenda.eventos", true);
            
            hnd.execWithTX(new TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    PersistentLocalEntity agendaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaSincAgenda", codUsu);
                    DynamicVO agendaVo = (DynamicVO) agendaEntity.getValueObject();
                    // Only the first status written after iniciaProcessoAtualização cleared the
                    // field survives; later calls in the same run, including the final "S", leave
                    // it unchanged.
                    if(Strings.isNullOrEmpty(agendaVo.asString("SINCSTATUS"))) {
                        agendaVo.setProperty("SINCSTATUS", status);
                    }
                    // The last-synchronization time is updated on every call, whether or not the
                    // status was written.
                    agendaVo.setProperty("DHULTSINCAGENDA", new Timestamp(System.currentTimeMillis()));
                    
                    agendaEntity.setValueObject((EntityVO) agendaVo);
                }
            });
        }catch(Exception ignored) {
            // Only the message is printed; the stack trace is discarded.
            System.out.println(ignored.getMessage());
        }finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Decides whether a built event may be posted to Office. It rejects an end-dated recurrence
     * whose end is before its start, and a recurrence shorter than a week that touches none of its
     * weekdays. It also rejects any event starting within 2012.
     */
    private boolean podeEnviarEvento(EventJson eventJsonToSend) {
        
        // Only recurrences with an end date are range-checked; non-recurring events and
        // recurrences without an end date go straight to the 2012 test.
        if (eventJsonToSend.getRecurrence() != null //
                && eventJsonToSend.getRecurrence().getRange().getType() == EventRecurrenceRange.RangeType.EndDate) {
            
            // Evento entre DatasInvalidas (data final menor que a data inicial).
            if (eventJsonToSend.getRecurrence().getRange().getEndDate() //
                    .before(eventJsonToSend.getRecurrence().getRange().getStartDate())) {
                // A range ending before it starts is never sent.
                return false;
            }
            
            // The millisecond difference is divided as a long, so the result is already truncated
            // before Math.ceil; 3 days and 20 hours give 3.
            int qtdDiasRange = (int) Math.ceil((eventJsonToSend.getRecurrence().getRange().getEndDate().getTime() //
                    - eventJsonToSend.getRecurrence().getRange().getStartDate().getTime()) / (1000 * 60 * 60 * 24));

            // Ranges of seven days or more contain every weekday and skip this check, though they
            // still go through the 2012 test.
            if (qtdDiasRange < 7) {
                // Verifica se algum dia do intervalo cai em um dos dias da semana da recorrência.
                Calendar c = Calendar.getInstance();
                List<EventRecurrencePattern.DayOfWeek> days = Arrays.asList(eventJsonToSend.getRecurrence().getPattern().getDaysOfWeek());
                
                
                // Inclusive bound, so a 3-day range checks the start day and the next three days,
                // four dates in all.
                for (int i = 0; i <= qtdDiasRange; i++) {
                    
                    // The offset is int arithmetic; with i at most 6 it peaks at 518 400 000 ms,
                    // well inside the int range.
                    Timestamp tmpDay = new Timestamp(eventJsonToSend.getRecurrence().getRange().getStartDate().getTime() + (1000*60*60*24*i));
                    
                    c.setTime(tmpDay);
                    
                    // The Calendar weekday becomes an English name through DAYS_OF_WEEK and then a
                    // recurrence enum value; a match on any date returns true at once and bypasses
                    // the 2012 test.
                    EventRecurrencePattern.DayOfWeek dayOfWeek = EventRecurrencePattern.DayOfWeek.fromString(DAYS_OF_WEEK[c.get(Calendar.DAY_OF_WEEK) - 1]);
                    if (days.contains(dayOfWeek)) {
                        return true;
                    }
                }
                
                return false;
            }
        }

        // Verifica se o evento está em 2012.
        if (eventJsonToSend.getDhInicio().after(Timestamp.valueOf("2012-01-01 00:00:00")) &&
                eventJsonToSend.getDhInicio().before(Timestamp.valueOf("2013-01-01 00:00:00"))) {
            // Both bounds are strict, so a start exactly at 2012-01-01 00:00:00 is not rejected by
            // this test.
            return false;
        }

        return true;
    }

    /**
     * Pushes changes to occurrences of recurring series that exist locally as child rows. It
     * resolves each child's Office occurrence id when it is missing, patches the occurrence, and
     * stores the response.
     */
    private void createOrUpdateChildEvents(CalendarAcountData contaAgenda) throws Exception {
       SessionHandle hnd = null; 
       
       try {
           hnd = JapeSession.open();
           BigDecimal codUsu = contaAgenda.getCodUsu();
           EntityFacade facade = EntityFacadeFactory.getDWFFacade();
           
           // Children that are not cancelled and either need synchronizing or have never received
           // an Office id, again excluding rows whose start or end year is 2012.
           StringBuilder where = new StringBuilder();
           where.append(" CODUSU = ? ");
           where.append(" AND NUEVENTOPAI IS NOT NULL ");
           where.append(" AND CANCELADO = 'N' ");
           where.append(" AND (SINCRONIZAR = 'S' OR IDOFFICE IS NULL) ");

           where.append(" AND getYear(DHINICIO) <> 2012 ");
           where.append(" AND getYear(DHFINAL) <> 2012 ");

           FinderWrapper finder = new FinderWrapper( //
                   "EventoAgendado", where.toString(), codUsu);
           
           Collection<PersistentLocalEntity> entities = // 
                   facade.findByDynamicFinder(finder);
           
           for (PersistentLocalEntity entity: entities) {
               
               // The token is checked before each child, since each one can cost one GET and one
               // PATCH.
               contaAgenda = refreshToken(contaAgenda);
               final DynamicVO eventoVo = (DynamicVO) entity.getValueObject();
               
               try {
                   DynamicVO eventoPaiVo = eventoVo.asDymamicVO("EventoAgendadoPai");
                   String masterId = eventoPaiVo.asString("IDOFFICE");
                   
                   // A parent not yet on Office leaves the child unsent; the failure counter grows
                   // and the row stays selected for the next run.
                   if (masterId == null) {
                       
                       incrementaTentativas(eventoVo.asBigDecimal("NUEVENTO"));
                       continue;
                   }
                   
                   EventJson param = buildEventJson(eventoVo);
                   // The master id ties the patched occurrence to its series in the request body.
                   param.setMasterId(masterId);
                   
                   String eventId = eventoVo.asString("IDOFFICE");
                   
                   // The occurrence is located through the parent's instances at the child's
                   // original parent start (DHINICIOPAI); a missing match throws
                   // IllegalStateException into the catch below.
                   if (eventId == null) {
                       String url = OfficeUrlBuilder.getInstances(masterId, eventoVo.asTimestamp("DHINICIOPAI"));
                       eventId = requestOcurrenceIdByMasterId(contaAgenda, masterId, url);
                   }
                   
                   final String officeId = eventId;
                   param.setId(officeId);
                   
                   String eventUrl = OfficeUrlBuilder.event(eventId);
                   final EventJson eventJson = servicePATCH(eventUrl, contaAgenda.getAccessToken(), param);
                   
                   // servicePATCH returns null after logging an Office error, in which case
                   // nothing is saved and the child stays pending.
                   if (eventJson != null) {
                       hnd.execWithTX(new TXBlock() {
                           
                           @Override
                           public void doWithTx() throws Exception {
                               fillEventVo(eventJson, eventoVo);
                               eventoVo.setProperty("IDOFFICE", officeId);
                               eventoVo.setProperty("CODUSU", codUsu);
                               eventoVo.setProperty("SINCRONIZAR", "N");
                               eventoVo.setProperty("DHALTERSINC", TimeUtils.getNow());
                               
                               entity.setValueObject((EntityVO) eventoVo);
                           }
                       });
                   }
               } catch (Exception e) {
                   // Failures for a child are only printed in debug mode; unlike top-level sends,
                   // FALHASINC is not incremented here.
                   if (SincronizadorAgendaUtil.debugMode) {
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
     * Fetches the instance list at url and returns the id of the first instance whose master id
     * equals masterId. It throws IllegalStateException naming the master id and URL when none
     * matches.
     */
    private String requestOcurrenceIdByMasterId(CalendarAcountData contaAgenda,
            String masterId, String url) throws Exception {
                
        CalendarEventList eventList = serviceGET(url, contaAgenda.getAccessToken(), CalendarEventList.class);
        
        // masterId.equals is used, so null master ids on returned instances simply do not match.
        for (EventJson event : eventList.getEvents()) {
            if (masterId.equals(event.getMasterId())) {
                return event.getId();
            }
        }
        
        StringBuilder err = new StringBuilder();
        err.append("Não encontramos a ocorrência para o evento master '");
        err.append(masterId);
        err.append("' através da URL: \n");
        err.append(url);

        throw new IllegalStateException(err.toString());
    }

    /**
     * Patches on Office every top-level, non-cancelled event that has an Office id and is flagged
     * for synchronization, then writes Office's response back and clears the flag.
     */
    private void updateEventsInOffice(CalendarAcountData contaAgenda) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                
            contaAgenda = refreshToken(contaAgenda);
            BigDecimal codUsu = contaAgenda.getCodUsu();

            EntityFacade facade = EntityFacadeFactory.getDWFFacade();

            // Children are excluded here because createOrUpdateChildEvents handles rows with
            // NUEVENTOPAI.
            StringBuilder where = new StringBuilder();
            where.append(" CODUSU = ? ");
            where.append(" AND IDOFFICE IS NOT NULL");
            where.append(" AND SINCRONIZAR = 'S' ");
            where.append(" AND CANCELADO = 'N'");
            where.append(" AND NUEVENTOPAI IS NULL ");

            FinderWrapper finder = new FinderWrapper("EventoAgendado", where.toString(), codUsu);
            finder.setOrderBy("DHALTERSINC ASC");

            Collection<PersistentLocalEntity> entities = 
                    facade.findByDynamicFinder(finder);

            // Used like eventosSincronizados: failures on the first row store "N", failures on
            // later rows store "P".
            int eventosAtualizados = 0;
            String statusSinc = "S";
            for (PersistentLocalEntity entity: entities) {
                
                final DynamicVO eventVo = (DynamicVO) entity.getValueObject();

                EventJson param = buildEventJson(eventVo);

                // The Office id goes into the URL, and it and the change key are then removed from
                // the body.
                String url = OfficeUrlBuilder.event(param.getId());
                
                // no update não podemos ter o id e a changekey!!
                param.setId(null);
                param.setChangeKey(null);
                
                try {
                    // A null result (an Office error logged by servicePATCH) still leads to the
                    // row being marked synchronized, with only the local fields updated.
                    final EventJson eventJson = servicePATCH(url, contaAgenda.getAccessToken(), param);
                    hnd.execWithTX(new TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            if (eventJson != null) {
                                fillEventVo(eventJson, eventVo);
                            }
                            eventVo.setProperty("CODUSU", codUsu);
                            eventVo.setProperty("SINCRONIZAR", "N");
                            eventVo.setProperty("FALHASINC", new BigDecimal(0));
                            eventVo.setProperty("DHALTERSINC", TimeUtils.getNow());
                            entity.setValueObject((EntityVO) eventVo);
                        }
                    });
                }catch(Exception e) {
                    // Transport or parsing failures from servicePATCH land here and raise
                    // FALHASINC while leaving SINCRONIZAR 'S' for a retry.
                    incrementaTentativas(eventVo.asBigDecimal("NUEVENTO"));
                    if(eventosAtualizados > 0) {
                        statusSinc = "P";
                    }else {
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
     * Deletes on Office the whole event for each locally cancelled row that still has an Office id
     * and is flagged for synchronization, clearing the flag after each 204 answer.
     */
    private void deleteEventsOnOffice(CalendarAcountData contaAgenda) throws Exception {
                    
        SessionHandle hnd = null;
        
        try {
            hnd = JapeSession.open();
            JapeSession.putProperty("sync.agenda.eventos", true);
                
            contaAgenda = refreshToken(contaAgenda);
            final BigDecimal codUsu = contaAgenda.getCodUsu();
            final String token = contaAgenda.getAccessToken();
            
            // The lookup, every DELETE and every row update run inside one transaction, and an
            // exception from serviceDELETE is not caught inside this block.
            hnd.execWithTX(new TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    EntityFacade facade = EntityFacadeFactory.getDWFFacade();

                    StringBuilder where = new StringBuilder();

                    where.append(" CODUSU = ? ");
                    where.append(" AND IDOFFICE IS NOT NULL ");
                    where.append(" AND SINCRONIZAR = 'S' ");
                    where.append(" AND CANCELADO = 'S' ");

                    FinderWrapper finder = new FinderWrapper(
                            "EventoAgendado", where.toString(), codUsu);

                    finder.setMaxResults(-1);

                    Collection<PersistentLocalEntity> entities = 
                            facade.findByDynamicFinder(finder);

                    for (PersistentLocalEntity entity: entities) {
                        DynamicVO eventVo = (DynamicVO) entity.getValueObject();

                        // deleta todo
                        String eventUrl = OfficeUrlBuilder.event(eventVo.asString("IDOFFICE"));
                        // The token was captured before the transaction, so it is reused for every
                        // delete in the loop.
                        boolean deletado = serviceDELETE(eventUrl, token);
                        
                        // Any answer other than 204 leaves SINCRONIZAR 'S', so the delete is tried
                        // again on the next run.
                        if (deletado) {
                            eventVo.setProperty("SINCRONIZAR", "N");
                            entity.setValueObject((EntityVO) eventVo);
                        }
                    }
                    
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Imports every event of the Office calendar page by page, creating or updating local rows. It
     * then cancels local top-level events whose Office ids did not appear in any page.
     */
    private void mergeEventsFromOffice365( //
            CalendarAcountData contaAgenda) throws Exception {
        
        String nextLink;
        
        contaAgenda = refreshToken(contaAgenda);

        String token = contaAgenda.getAccessToken();
        final BigDecimal codUsu = contaAgenda.getCodUsu();
        
        // idsSkw holds the Office ids of this user's non-cancelled local rows, children included;
        // idsOffice collects every id Office returns.
        final Collection<String> idsOffice = new ArrayList<String>();
        final Collection<String> idsSkw = new ArrayList<String>();
        int qtdEventosCancelados = 0;
        // Taken once, so every batch cancelled in this call gets the same DHALTERSINC.
        long horarioDelecaoEventos = System.currentTimeMillis();

        // Buscamos todos os IDs locais 
        // (que estão sendo sincronizados atualmente).
        FinderWrapper finder = new FinderWrapper("EventoAgendado", //
                "this.CODUSU = ? AND this.IDOFFICE IS NOT NULL AND this.CANCELADO = 'N' ", //
                new Object[] { codUsu });
        
        finder.setMaxResults(-1);
        
        Collection<PersistentLocalEntity> eventsSkw = // 
                EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
        
         for (PersistentLocalEntity eventSkw: eventsSkw) {
            DynamicVO eventVO = (DynamicVO) eventSkw.getValueObject();
            idsSkw.add(eventVO.asString("IDOFFICE"));
        }
        
        // Salvamos todos os eventos que estão hoje no Office365.
        String nextLinkBase = OfficeUrlBuilder.getEvents();
        // Pages of up to 500 events are requested, and paging continues with each response's next
        // link until it is null.
        nextLinkBase += "?$top=500";
        nextLink = nextLinkBase;
        
        while (nextLink != null) {
            final CalendarEventList eventList = serviceGET(nextLink, token, CalendarEventList.class);
            SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                // Each page is saved in its own session and transaction; saveEvent creates,
                // updates or skips rows per returned event.
                hnd.execWithTX(new TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        for (EventJson eventToUpd : eventList.getEvents()) {
                            idsOffice.add(eventToUpd.getId());
                            saveEvent(eventToUpd, codUsu);
                        }
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
            
            nextLink = eventList.getNextLink();
        }

        // removemos todos os IDs em comum. (Resultado = eventos para deletar)
        Collection<String> idsToCancel = idsSkw;
        // idsToCancel is the same list object as idsSkw; removeAll drops every occurrence of each
        // id Office returned, leaving ids known only locally.
        idsToCancel.removeAll(idsOffice);
        
        int qtdIdsParaCancelar = idsToCancel.size();
        
        // Works in batches of at most 1000 ids per IN clause; 2350 ids, for example, give batches
        // of 1000, 1000 and 350.
        while (qtdIdsParaCancelar > 0) {
            int size = 1000;
            if (idsToCancel.size() < 1000) {
                size = idsToCancel.size();
            }

            // The sublist is taken from a copied array, so the later removeAll on idsToCancel does
            // not disturb the list being iterated.
            List<Object> idsToCancelSubList = 
                    Arrays.asList(idsToCancel.toArray()).subList(0, size);

            // cancela eventos que não vieram do Office365
            Object[] idsArray = idsToCancelSubList.toArray();
            int qnts = idsToCancelSubList.size();
            String inClause = Joiner.on(", ").join(Collections.nCopies(qnts, "?"));
            
            JdbcWrapper jdbc = null;
            SessionHandle hnd = null;
            
            try {
                hnd = JapeSession.open();
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();
                NativeSql sqlCancel = new NativeSql(jdbc);

                // Formats the deletion time for the TO_DATE mask; the Office ids themselves are
                // bound as parameters.
                String dhAlterSinc = new SimpleDateFormat("dd/MM/yyy HH:mm:ss").format(new Timestamp(horarioDelecaoEventos));
                
                sqlCancel.appendSql(" UPDATE TCSEAG SET");
                sqlCancel.appendSql("     DHALTERSINC = " + "TO_DATE('" + dhAlterSinc +"','dd/mm/yyyy hh24:mi:ss')" + ",");
                sqlCancel.appendSql("     CANCELADO = 'S' ");
                sqlCancel.appendSql(" WHERE ");
                // Only non-cancelled top-level rows are updated, so children whose ids vanished on
                // Office keep their current state.
                sqlCancel.appendSql("     CODUSU = " + codUsu);
                sqlCancel.appendSql("     AND CANCELADO = 'N'");
                sqlCancel.appendSql(" \t  AND NUEVENTOPAI IS NULL");
                sqlCancel.appendSql("     AND IDOFFICE IN (" + inClause + ")");
                
                for (Object idOffice : idsArray) {
                    sqlCancel.addParameter(idOffice);
                }
                
                // The counter grows by the batch size when executeUpdate reports true, so it
                // counts ids submitted rather than rows changed.
                if (sqlCancel.executeUpdate()) {
                    qtdEventosCancelados = qtdEventosCancelados + qnts;
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
            }
            
            // Removing the submitted batch shrinks the list, and the loop ends when it is empty.
            idsToCancel.removeAll(idsToCancelSubList);
            qtdIdsParaCancelar = idsToCancel.size();
        }
        
        // The summary line is logged only in debug mode and only when at least one batch counted.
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
     * Stores one Office event for a user: it updates the single local row matching CODUSU and
     * IDOFFICE, creates a row when none matches, and skips with a log when several match. It runs
     * inside the caller's transaction.
     */
    private void saveEvent(EventJson eventJson, final BigDecimal codUsu) throws Exception {
        
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        final DynamicVO vo;
        
        StringBuilder eventWhere = new StringBuilder();
        eventWhere.append(" CODUSU = ? ");
        eventWhere.append(" AND IDOFFICE = ? ");

        Object[] params = new Object[] { codUsu, eventJson.getId()};
        
        FinderWrapper finder = new FinderWrapper("EventoAgendado", eventWhere.toString(), params);
        Collection<PersistentLocalEntity> entities  = dwfEntityFacade.findByDynamicFinder(finder);
       
        // Duplicate rows for one Office id block that event from being merged until only one
        // remains.
        if (entities.size() > 1) {
            StringBuilder msg = new StringBuilder();
            msg.append("ERRO: Existe mais de um evento com o  id '");
            msg.append(eventJson.getId());
            msg.append("' após remover a duplicidade a sincronização voltará ao normal.");
            
            SincronizadorAgendaUtil.showLog(msg.toString());
            
            return ;
        } else if (entities.size() == 1) {
            
            // Overwrites the local fields with Office's values, including DHALTERSINC taken from
            // Office's last modification.
            PersistentLocalEntity eventoEntity = entities.iterator().next();
            DynamicVO eventVo = (DynamicVO) eventoEntity.getValueObject();
            
            fillEventVo(eventJson, eventVo);
            eventoEntity.setValueObject((EntityVO) eventVo);
        } else {
            
            // A new row starts from the entity's default value object before the Office data is
            // copied in.
            vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EventoAgendado");
            fillEventVo(eventJson, vo);
            
            // An occurrence from Office is attached to its local parent, found by the parent's
            // Office id in TCSEAG without a user filter.
            if (eventJson.getMasterId() != null) {
                
                JdbcWrapper jdbc = null;
                NativeSql nSql;
                ResultSet rs = null;
                
                try {
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    nSql = new NativeSql(jdbc);

                    nSql.appendSql(" SELECT ");
                    nSql.appendSql("\tNUEVENTO, ");
                    nSql.appendSql("\tDHINICIO ");
                    nSql.appendSql(" FROM ");
                    nSql.appendSql("\tTCSEAG ");
                    nSql.appendSql(" WHERE ");
                    nSql.appendSql("\tIDOFFICE = ? ");

                    nSql.addParameter(eventJson.getMasterId());

                    rs = nSql.executeQuery();

                    // Only the first matching row is used; DHINICIOPAI is set to the occurrence's
                    // own start, which createOrUpdateChildEvents later passes to
                    // OfficeUrlBuilder.getInstances.
                    if (rs.next()) {
                        vo.setProperty("NUEVENTOPAI", rs.getBigDecimal(1));
                        vo.setProperty("DHINICIOPAI", eventJson.getDhInicio());
                    } else {
                        if (SincronizadorAgendaUtil.debugMode) {
                            StringBuilder msg = new StringBuilder();
                            msg.append("[Office365] Não encontramos o evento pai da ocorrência em ");
                            msg.append(eventJson.getDhInicio() == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(eventJson.getDhInicio()));
                            msg.append("do evento \"");
                            msg.append(eventJson.getDescrAbrev());
                            msg.append("\"");

                            SincronizadorAgendaUtil.showLog(msg.toString());
                        }
                        // With no local parent, the occurrence is not created at all; it is tried
                        // again on the next merge.
                        return;
                    }
                } finally {
                    EnvironmentUtil.close(rs);
                    JdbcWrapper.closeSession(jdbc);
                }
            }
            
            // CODUSU is set last so the new row belongs to the synchronized user whatever
            // fillEventVo copied.
            vo.setProperty("CODUSU", codUsu);
            dwfEntityFacade.createEntity("EventoAgendado", (EntityVO) vo);
        }
        
    }

    /**
     * Imports recurrence exceptions from the list at OfficeUrlBuilder.getExceptions for this
     * account, following next links page by page and saving each event through saveEvent.
     */
    private void mergeRecurringExcetptionFromOffice(
            CalendarAcountData contaAgenda) throws Exception {
        String nextLink;
        
        nextLink = OfficeUrlBuilder.getExceptions(contaAgenda);
        
        SessionHandle hnd = null;
        while (nextLink != null) {
            try {
               hnd = JapeSession.open();
                
                // The token is checked before each page, and every page uses a new session that
                // the finally block closes.
                contaAgenda = refreshToken(contaAgenda);
                final BigDecimal codUsu = contaAgenda.getCodUsu();
                
                CalendarEventList list = serviceGET(nextLink, contaAgenda.getAccessToken(), CalendarEventList.class);
                
                
                for (final EventJson event : list.getEvents()) {
                    // Each event gets its own transaction, so an exception stops the loop only at
                    // the event that failed.
                    hnd.execWithTX(new TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            saveEvent(event, codUsu);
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
     * Maps local event columns onto a new EventJson for sending; IDOFFICE and CHANGEKEY are copied
     * too, and callers clear them when Office must not receive them.
     */
    private EventJson buildEventJson(DynamicVO vo) throws Exception {
        EventJson event = new EventJson();
        
        // The timezone read at construction goes with every event, null included.
        event.setTimeZone(this.timezone);
        event.setDiaTodo(vo.asBoolean("DIATODO"));
        event.setDhInicio(vo.asTimestamp("DHINICIO"));
        event.setDhFinal(vo.asTimestamp("DHFINAL"));
        event.setConfirmado(vo.asBoolean("CONFIRMADO"));
        event.setCancelado(vo.asBoolean("CANCELADO"));
        event.setDescrAbrev(vo.asString("DESCRABREV"));
        event.setDescrLonga(vo.asString("DESCRLONGA"));
        event.setIcalExp(vo.asString("ICALEXP"));
        event.setId(vo.asString("IDOFFICE"));
        event.setLocalEvento(vo.asString("LOCALEVENTO"));
        event.setChangeKey(vo.asString("CHANGEKEY"));
        
        return event;
    }


    /**
     * Copies an Office event into a local value object, turning booleans into 'S'/'N' flags and
     * applying column limits; callers set CODUSU and the sync flags afterwards.
     */
    private void fillEventVo(EventJson eventJson, DynamicVO vo) throws Exception {
        vo.setProperty("CONFIRMADO", eventJson.isConfirmado() ? "S" : "N");
        vo.setProperty("CANCELADO", eventJson.isCancelado() ? "S" : "N");
        String descrAbreviada = eventJson.getDescrAbrev();
        if(descrAbreviada != null) {
            descrAbreviada = descrAbreviada.trim();
        }
        vo.setProperty("DESCRABREV", descrAbreviada);
        // DESCRLONGA is cut to its first 4000 characters; a 4500-character body keeps characters 0
        // to 3999.
        if (eventJson.getDescrLonga() != null && eventJson.getDescrLonga().length() > 4000) {
            vo.setProperty("DESCRLONGA", eventJson.getDescrLonga().substring(0, 4000));
        } else {
        	vo.setProperty("DESCRLONGA", eventJson.getDescrLonga());
        }
        
        // The recurrence is stored as text built by EventJson.buildIcalExp.
        vo.setProperty("ICALEXP", eventJson.buildIcalExp());
        vo.setProperty("IDOFFICE", eventJson.getId());
        vo.setProperty("DIATODO", eventJson.isDiaTodo() ? "S" : "N");
        vo.setProperty("DHINICIO", eventJson.getDhInicio());
        vo.setProperty("DHFINAL", eventJson.getDhFinal());
        vo.setProperty("DHLCTO", eventJson.getDhLancamento());
        // Requires a non-null location object on the EventJson, since getDisplayName is called on
        // it directly.
        vo.setProperty("LOCALEVENTO", eventJson.getLocalEvento().getDisplayName());
        vo.setProperty("CHANGEKEY", eventJson.getChangeKey());
        // DHALTERSINC becomes Office's last modification time; sendNewEventsToOffice overrides it
        // after this call.
        vo.setProperty("DHALTERSINC", eventJson.getUltimaAlteracao());
    }
    
    /**
     * Resets the account's SINCSTATUS to an empty string in its own transaction at the start of a
     * run.
     */
    private void iniciaProcessoAtualização( final BigDecimal codUsu) throws Exception {
        SessionHandle hnd = null;
        
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new TXBlock() {

                    @Override
                    public void doWithTx() throws Exception {
                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                        PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("ContaSincAgenda", codUsu);
                        DynamicVO vo = (DynamicVO) entity.getValueObject();
                        // The empty value is what salvarStatusSincronizacao tests with
                        // Strings.isNullOrEmpty before it records the run's first status.
                        vo.setProperty("SINCSTATUS", "");
                        entity.setValueObject((EntityVO) vo);
                    }
                
            });
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    // * * * Services * * *
    
    public <T extends JsonEntity> T servicePOST(String serviceUrl,
            String token, T param)
            throws Exception {

        // The response is parsed into the request object's own class, so a posted EventJson comes
        // back as an EventJson.
        return serviceDispatch(serviceUrl, token, param, param.getClass(), "POST");
    }

    @SuppressWarnings("unchecked")
    public <T extends JsonEntity> T serviceGET(String serviceUrl,
            String token, Class<T> target)
            throws Exception {

        // GET requests send no body; a response with a null body yields null.
        return (T) serviceDispatch(serviceUrl, token, null, target, "GET");
    }
    
    /**
     * Sends an authenticated DELETE and reports success only for HTTP 204; other codes return
     * false and I/O errors propagate.
     */
    public boolean serviceDELETE(String serviceUrl, String token) throws Exception {
        HttpURLConnection httpsConn = null;
        
        try {
            URL url = new URL(serviceUrl);
            httpsConn = (HttpURLConnection) url.openConnection();
            
            httpsConn.setRequestProperty("Authorization", "Bearer " + token);
            httpsConn.setRequestMethod("DELETE");
            httpsConn.setDoInput(true);
            
            // getResponseCode performs the request; the connection is disconnected in finally
            // whatever the outcome.
            return httpsConn.getResponseCode() == 204;
        } finally {
            if (httpsConn != null) {
                httpsConn.disconnect();
            }
        }
    }
    
    /**
     * commons-httpclient builds the request line from getName, so this POST method is sent as
     * PATCH while keeping POST's request-body support.
     */
    public static class PatchMehod extends PostMethod {
        public PatchMehod(String url) {
          super(url); 
        }
        
        @Override
        public String getName() {
          // Only the method name changes; the body and headers are handled as they are for POST.
          return "PATCH";
        }
    }
    
    /**
     * Sends a PATCH with a UTF-8 JSON body and returns the parsed response. Unlike
     * serviceDispatch, an Office error is logged together with the pretty-printed request and
     * turned into a null return instead of an exception.
     */
    public <T extends JsonEntity> T servicePATCH(String serviceUrl,
            String token, T param)
            throws Exception {
        
        HttpURLConnection httpsConn = null;
        DataOutputStream dos = null;
        
        try {
            HttpClient hc = new HttpClient();
            // A new HttpClient and method are created per call, and no socket timeout is
            // configured on this path.
            PatchMehod method = new PatchMehod(serviceUrl);
            
            method.addRequestHeader("Authorization", "Bearer " + token);
            method.addRequestHeader("Content-Type", "application/json;");

            method.addRequestHeader("Accept", "application/json");
            method.addRequestHeader("Prefer", "outlook.timezone=\"" + this.timezone + "\"");
            
            // The body is serialized with the shared Gson and declared as application/json in
            // UTF-8.
            RequestEntity requestEntity = new StringRequestEntity(gson.toJson(param), "application/json", "utf-8");
            method.setRequestEntity(requestEntity);
            
            hc.executeMethod(method);
            
            // The full response body is decoded as UTF-8 and parsed into the request object's
            // class.
            String json = new String(method.getResponseBody(), "utf-8");
            
            @SuppressWarnings("unchecked")
            T response = (T) JsonEntity.buildGson().fromJson(json, param.getClass());

            // The Office error object is checked to tell an error reply from a normal one.
            JsonEntity.ResponseError error = response.getResponseError();
            
            if (error != null) {
                StringBuilder errorLog = new StringBuilder();
                errorLog.append("[Office365][ERRO] Falha em chamada de serviço (PATCH):");
                errorLog.append("\nURL: ");
                errorLog.append(serviceUrl);
                errorLog.append("\nMethod: PATCH \nParam:\n\n");
                
                Gson pretty = JsonEntity.buildPrettyGson();
                errorLog.append(pretty.toJson(param)).append("\n");
                errorLog.append(error.getCode()).append(": ");
                errorLog.append(error.getMessage());

                SincronizadorAgendaUtil.showLog(errorLog.toString());
                
                // Callers treat null as "nothing to store".
                return null;
            }
            
            return response;
        } finally {
            if (httpsConn != null) {
                httpsConn.disconnect();
            }
            
            if (dos != null) {
                dos.close();
            }
        }
    }

    /**
     * Common path for GET and POST through the OAuth client: it adds the bearer token, an optional
     * JSON body and the timezone preference, parses the reply into target, and throws
     * IllegalStateException when Office returns an error.
     */
    @SuppressWarnings("unchecked")
    private <T extends JsonEntity> T serviceDispatch(String serviceUrl,
            String token, T param, Class<?> target, String httpMethod)
            throws Exception {
        
        OAuthResourceResponse resourceResponse = null;
                
        try {
            // The 30-second SSL socket timeout applies for this request and is cleared in finally.
            SSLSocketTimeoutFactory.createSocketTimeoutFactory(HTTP_TIMEOUT);
            
            OAuthBearerClientRequest bearer = new OAuthBearerClientRequest(serviceUrl);
            bearer.setAccessToken(token);
            
            OAuthClientRequest request = null;
            request = bearer.buildHeaderMessage();
            
            // Only requests with a parameter get a body and Content-Type, which names the JVM's
            // default charset.
            if (param != null) {
                request.setBody(gson.toJson(param));
                request.addHeader("Content-Type", "application/json;charset=" + Charset.defaultCharset().name());
            }
            
            // Asks Office to express dates in the configured timezone, so returned times line up
            // with the locally stored ones.
            request.addHeader("Prefer", "outlook.timezone=\"" + this.timezone + "\"");
            request.addHeader("Accept", "application/json");
            
            OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
            resourceResponse = oAuthClient.resource(request, httpMethod, OAuthResourceResponse.class);
            
            // An empty reply returns null before parsing.
            if (resourceResponse.getBody() == null) {
                return null;
            }
            
            T response = (T) gson.fromJson(resourceResponse.getBody(), target);

            // The error message includes the URL, the HTTP method and the parameter as pretty
            // JSON, or "nulo" when there is none.
            JsonEntity.ResponseError error = response.getResponseError();
            
            if (error != null) {
                StringBuilder detail = new StringBuilder();
                detail.append("Erro ao processar requsição para serviço: ");
                detail.append(serviceUrl);
                detail.append("\nMethod: ");
                detail.append(httpMethod);
                detail.append("\nParam:\n\n");
                
                if (param == null) {
                    detail.append("nulo");
                } else {
                    Gson pretty = JsonEntity.buildPrettyGson();
                    detail.append(pretty.toJson(param));
                }
                
                detail.append("\n");
                detail.append(error.getCode()).append(": ");
                detail.append(error.getMessage());
                
                throw new IllegalStateException(detail.toString());
            }
            
            return response;
        } finally {
            SSLSocketTimeoutFactory.clearTimeout();
        }
        
    }

    /**
     * Callback invoked by setupSkwCalendar with the account and the new calendar's id right after
     * the calendar is created on Office.
     */
    public interface CalendarHandler {
        void onCreated(CalendarAcountData contaAgenda, String calendarId) throws Exception;
    }
    
    /**
     * Same as the two-argument form with no creation callback.
     */
    @Deprecated
    protected CalendarJson setupSkwCalendar(CalendarAcountData contaAgenda) throws Exception {
        return setupSkwCalendar(contaAgenda, null);
    }
    
    /**
     * Finds or creates the Office calendar to synchronize into. It matches first on the account's
     * stored calendar id, then on the configured default name, and otherwise creates a calendar
     * with that name and notifies the handler.
     */
    @Deprecated
    protected CalendarJson setupSkwCalendar(CalendarAcountData contaAgenda, CalendarHandler handler) throws Exception {
        JdbcWrapper jdbc = null;
        
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            // All calendars are fetched once; both searches below run over this same response.
            CalendarsResponseJson calendarsResponse = serviceGET(OfficeUrlBuilder.getCalendars(), contaAgenda.getAccessToken(), CalendarsResponseJson.class);
            
            String nomePadraoAgenda = (String)MGECoreParameter.getParameter("mge.os.nome.padrao.agenda.sinc");
            
            // The default name is swapped for the JivaW one only when the parameter holds the
            // MeldariaW name and the JivaW profile is active.
            if (CALENDAR_NAME_MELDARIA.equals(nomePadraoAgenda) && ApplicationProfileManager.getInstance().isJivaW()) {
                nomePadraoAgenda = CALENDAR_NAME_JIVA;
            }
            
            // A stored calendar id takes priority over any name match.
            for (CalendarJson calendar : calendarsResponse.getCalendars()) {
                if (calendar.getId().equals(contaAgenda.getCalendarId())) {
                    return calendar;
                }
            }

            // The name comparison is exact and case-sensitive, and calls equals on the configured
            // name, so that parameter must not be null.
            for (CalendarJson calendar : calendarsResponse.getCalendars()) {
                if (nomePadraoAgenda.equals(calendar.getName())) {
                    return calendar;
                }
            }

            // The calendar returned by Office after the POST replaces the local request object, so
            // the handler and the caller receive its id.
            CalendarJson newCalendar = new CalendarJson();
            newCalendar.setName(nomePadraoAgenda);
            newCalendar = servicePOST(OfficeUrlBuilder.getCalendars(), contaAgenda.getAccessToken(), newCalendar);

            // The callback runs only when a calendar was created here, not when an existing one
            // was found.
            if (handler != null) {
                handler.onCreated(contaAgenda, newCalendar.getId());
            }

            return newCalendar;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
    
}
