/*
 * Stores sampled thread data in two tables through Jape DAOs, prunes old rows, and reads the rows
 * back as JSON timelines and per-thread details. saveThreadsData opens a session and, inside the
 * block passed to execWithTX, handles each map entry: it first inserts or updates the thread row,
 * then appends to or extends that thread's status history. cleanThreadsData deletes statistics
 * older than a cutoff and then deletes threads left with no statistics. monitoringThreadsJson runs
 * a joined query through executeQueryObject, which hands the rows to the overridden
 * resultSetToList to build DTOs with end times. manageThreadInfo loads one thread row and decodes
 * its stored stack trace.
 */
package br.com.meldaria.modelcore.repository;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.monitor.ThreadStatistic;
import br.com.meldaria.modelcore.monitor.ThreadTimeLine;
import br.com.meldaria.modelcore.monitor.ThreadsMonitorI18n;
import br.com.meldaria.modelcore.telemetry.DomainStateThread;
import br.com.meldaria.modelcore.telemetry.SystemThreadInformation;
import br.com.meldaria.modelcore.telemetry.ThreadStatisticDTO;
import br.com.meldaria.modelcore.util.TelemetryCacheManager;
import br.com.meldaria.modelcore.util.jape.TelemetriaHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

public class ThreadsRepository extends TelemetriaHelper
{
    static Logger logger = Logger.getLogger("br.com.meldaria.modelcore.facades.TelemetriaDaAplicacaoSPBean");
    /**
     * Anonymous subclass that gives ThreadsRepository.class as its getClazz; manageThreadInfo uses
     * it to build the stack trace conversion error message.
     */
    final static ThreadsMonitorI18n i18n = new ThreadsMonitorI18n(){

        @Override
        protected Class<?> getClazz() {
            return ThreadsRepository.class;
        }
        
    };

    /**
     * A null map writes nothing. Any exception is logged and printed and not rethrown, so callers
     * get no failure signal, and the session handle is closed in finally even when open itself
     * failed.
     */
    public void saveThreadsData(Map<String, ThreadStatistic> liveThreads)
	{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
                    String key = null;
                    ThreadStatistic threadStatistic = null;
					if(liveThreads != null){
                        for (Map.Entry<String, ThreadStatistic> pair : liveThreads.entrySet()) {
                            key = pair.getKey();
                            threadStatistic = pair.getValue();
                            // The thread row is inserted or updated before the statistic rows for
                            // the same key are written.
                            updateThreadTable(key, threadStatistic);
                            updateThreadStatisticTable(key, threadStatistic);
                        }
                        
					}
				}
			});
		} catch (Exception ex) {
            logger.info("Erro ao salvar threads: " + ex.getMessage());
            ex.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
    }

    /**
     * statSysTime is a number of hours as text, for example "24" gives a cutoff of now minus 24
     * hours; a non-numeric value fails inside the block and is only logged.
     */
    public void cleanThreadsData(String statSysTime) throws SQLException
    {
        JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
			    @Override
			    public void doWithTx() throws Exception {
                      Date cutDate = DateUtils.addHours(new Date(), -Integer.parseInt(statSysTime));
                      // Statistics are deleted first so that the following delete also removes
                      // threads whose last statistic row fell before the cutoff.
                      createAndExecuteDeleteThreadStatisticLessThanDate(cutDate);
                      createAndExecuteDeleteThreadWithoutThreadStatistic();
                   }
                });
		} catch (Exception ex) {
            logger.info("Erro ao limpar threads do banco de dados: " + ex.getMessage());
            ex.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
    }

    /**
     * minDateTime is optional and must match yyyy-MM-dd HH:mm:ss. A value that is absent, null or
     * empty returns all rows, and a time not before now is rejected with a registered
     * DateParseException.
     */
    public JsonObject monitoringThreadsJson(JsonObject json) throws Exception
    {
        Map<String,Object> params = new HashMap<String,Object>();
        List<Object> result = new ArrayList<Object>();
        JsonElement jElmt = json.get("minDateTime");
        String body = (jElmt != null && !jElmt.isJsonNull())? jElmt.getAsString(): null;

        StringBuilder sql = new StringBuilder("select t.id, e.status, e.dhinsert from tsieth e join tsithd t on t.id = e.idthread");
        // Ordering by thread id and then statistic id keeps each thread's rows consecutive, which
        // resultSetToList relies on to pair a row with the next one.
        String order = " order by t.id, e.id";
        if(StringUtils.isNotEmpty(body)){
            Date minDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(body);
            if(minDateTime.before(new Date()))
            {
                sql.append(" where e.dhinsert >= :dhinsert").append(order);
                params.put("dhinsert", new Timestamp(minDateTime.getTime()));
                result = executeQueryObject(sql.toString(), params);
            }
            else
                throw (DateParseException) SKError.registry(TSLevel.ERROR, "CORE_E06931", new DateParseException("[TEAPP] - Data informada est\u00e1 com o valor maior que a data atual."));
        }
        else{
            sql.append(order);
            result = executeQueryObject(sql.toString(), params);
        }

        // No rows gives an empty JsonObject. Otherwise the map is serialized and parsed back so
        // that Gson turns it into a JsonObject with threads, legends and lastDate.
        if(!result.isEmpty()){
            Map<String, Object> response = new HashMap<String, Object>();
            response.put("threads", result);
            response.put("legends", DomainStateThread.getLegends());
            response.put("lastDate", findLastDate(result));
            String sThreads = new Gson().toJson(response);
            jElmt = new Gson().fromJson(sThreads, JsonElement.class);
        }else{
            jElmt = new JsonObject();
        }

        return jElmt.getAsJsonObject();
    }

    /**
     * An update only replaces STACKTRACE, so NAME and the first DHINSERT of an existing thread are
     * kept.
     */
    private void updateThreadTable(String key, ThreadStatistic threadStatistic) throws Exception{
        if (!threadExists(key))
            createAndExecuteInsertThread(key, threadStatistic);
        else
            createAndExecuteUpdateThread(key, threadStatistic);
    }

    /**
     * Merges new timeline entries into the stored history, starting from the most recent stored
     * row for the key. Entries not newer than the stored date are skipped. An entry with the same
     * state as the previous one moves the stored row's DHINSERT forward instead of adding a row.
     * Example: stored RUNNING at 10:00 with entries RUNNING 10:05 and WAITING 10:10 moves that row
     * to 10:05 and then inserts WAITING at 10:10.
     */
    private void updateThreadStatisticTable(String key, ThreadStatistic threadStatistic) throws Exception{
        List<ThreadTimeLine> timeLines = threadStatistic.getTimeLines();
        if(timeLines == null || timeLines.size() == 0) return;

        DynamicVO lastStat = getLastStat(key);
        Date lastDhInsert = lastStat != null ? lastStat.asTimestamp("DHINSERT") : null;
        DomainStateThread lastState = lastStat != null ? DomainStateThread.getStateByValue(lastStat.asString("STATUS")) : null;

        if(timeLines != null && timeLines.size() > 0){
            Iterator<ThreadTimeLine> itTl = timeLines.iterator();
            while (itTl.hasNext()) {
                ThreadTimeLine tl = itTl.next();
                if(lastDhInsert == null || tl.getDhinsert().compareTo(lastDhInsert) > 0)
                {
                    if(lastDhInsert != null && tl.getState().compareTo(lastState) == 0)
                        createUpdateThreadStatisticByDate(lastStat.asBigDecimal("ID"), tl.getDhinsert());
                    else
                        createAndExecuteInsertThreadStatistic(key, tl);
                    // The state and date just handled become the reference for the next entry,
                    // which keeps skipping and merging in order.
                    lastState = tl.getState();
                    lastDhInsert = tl.getDhinsert();
                }
            }
        }
        // Empties the list returned by getTimeLines once its entries have been handled.
        timeLines.clear();
    }

    /**
     * Columns are read in select order: thread id, status and insert time. Each row becomes a DTO
     * with start set to the insert time in milliseconds and end set to null. When the previous DTO
     * has the same thread and a different state, its end is set to this row's start. For example,
     * A RUNNING 10:00 followed by A WAITING 10:05 gives the first DTO an end of 10:05. If the
     * state does not change, end stays null.
     */
    @Override
	public List<Object> resultSetToList(ResultSet rs) throws Exception {
        List<ThreadStatisticDTO> statistics = new ArrayList<ThreadStatisticDTO>();
        while (rs.next())
        {// loop through the result set
            String  id_thread = rs.getString(1);
            DomainStateThread state = DomainStateThread.getStateByValue(rs.getString(2));
            Long dhinsert_statistic = rs.getTimestamp(3).getTime();

            ThreadStatisticDTO beforeDTO = (ThreadStatisticDTO) getLastRegisterOfList(new ArrayList<>(statistics));
            if(beforeDTO != null && beforeDTO.compareToId(id_thread) && !beforeDTO.compareToState(state)){
                beforeDTO.setEnd(dhinsert_statistic);
            }
            statistics.add(new ThreadStatisticDTO(id_thread, state, dhinsert_statistic, null));
        }

		return new ArrayList<Object>(statistics);
    }

    /**
     * Returns the largest start time formatted as yyyy-MM-dd HH:mm:ss, or "Empty" when no start is
     * above zero.
     */
    private String findLastDate(List<Object> result){
        Long lDate = 0L;
        for(Object o : result){
            ThreadStatisticDTO dto = (ThreadStatisticDTO) o;
            if(dto.getStart() > lDate){
                lDate = dto.getStart();
            }
        }
        return lDate > 0L ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lDate)) : "Empty"; 
    }

    /**
     * findOne returning null and an ObjectNotFoundException both count as the thread being absent.
     */
    private boolean threadExists(String id) throws Exception{
        try{
            JapeWrapper threadDAO = JapeFactory.dao("ThreadsDoSistema");
            return threadDAO.findOne("ID = ?", new Object[] {id}) != null;
        }catch(ObjectNotFoundException e){
            return false;
        }
    }
    
    /**
     * The criteria keeps only rows whose DHINSERT equals the maximum for this thread. Equal
     * maximum times can match several rows, so the result is ordered by DHINSERT and the last
     * element is taken. Returns null when the thread has no statistics.
     */
    private DynamicVO getLastStat(String key) throws Exception{
        JapeWrapper estatisticThreadDAO = JapeFactory.dao("EstatisticasDeThreads");
            Collection stats = estatisticThreadDAO.findAndOrderBy("DHINSERT = ( SELECT MAX(ETH2.DHINSERT) FROM TSIETH ETH2 WHERE TSIETH.IDTHREAD = ETH2.IDTHREAD AND TSIETH.IDTHREAD = ? )", "DHINSERT", new Object[]
            {
                key
            });

            if(stats.size() > 0){
                Object[] statsArr = stats.toArray();
                return (DynamicVO) statsArr[statsArr.length - 1];
            }
            else
                return null;
    }

    /**
     * The stack trace is stored as bytes from String.getBytes(), and DHINSERT is the time of the
     * insert, not the time of the sample.
     */
    private void createAndExecuteInsertThread(String key, ThreadStatistic threadStatistic) throws Exception{
        JapeWrapper threadDAO = JapeFactory.dao("ThreadsDoSistema");
        ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) threadDAO.create()
            .set("ID", key))
            .set("NAME", threadStatistic.gettName()))
            .set("STACKTRACE", threadStatistic.gettTrace() != null ? threadStatistic.gettTrace().getBytes(): null))
            .set("DHINSERT", new Timestamp(new Date().getTime())))
            .save();
    }

    private void createAndExecuteUpdateThread(String key, ThreadStatistic threadStatistic) throws Exception{
        JapeWrapper threadDAO = JapeFactory.dao("ThreadsDoSistema");
        ((FluidUpdateVO) threadDAO.prepareToUpdateByPK(new Object[]
        {  key })
            .set("STACKTRACE", threadStatistic.gettTrace() != null ? threadStatistic.gettTrace().getBytes(): null))
            .update();
    }

    /**
     * Inserts one statistic row per entry in list order, without the date and state checks of
     * updateThreadStatisticTable.
     */
    private void createAndExecuteInsertThreadStatistic(String key, List<ThreadTimeLine> timeLines) throws Exception{
        for (ThreadTimeLine threadTimeLine : timeLines) {
            createAndExecuteInsertThreadStatistic(key, threadTimeLine);
        }
    }
    
    /**
     * STATUS holds the value mapped from the state by DomainStateThread.getValueByState, and
     * DHINSERT holds the time of the entry.
     */
    private void createAndExecuteInsertThreadStatistic(String key, ThreadTimeLine tl) throws Exception{
        JapeWrapper statsThreadDAO = JapeFactory.dao("EstatisticasDeThreads");
        ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) statsThreadDAO.create()
            .set("STATUS", DomainStateThread.getValueByState(tl.getState())))
            .set("DHINSERT", new Timestamp(tl.getDhinsert().getTime())))
            .set("IDTHREAD", key))
            .save();
    }

    /**
     * Moves the insert time of an existing statistic row so that an unchanged state extends that
     * row instead of adding a new one.
     */
    private void createUpdateThreadStatisticByDate(BigDecimal id, Date date) throws Exception
    {
        JapeWrapper threadDAO = JapeFactory.dao("EstatisticasDeThreads");
        ((FluidUpdateVO) threadDAO.prepareToUpdateByPK(new Object[]
        {  id })
            .set("DHINSERT", new Timestamp(date.getTime())))
            .update();
    }

    private void createAndExecuteDeleteThreadStatisticLessThanDate(Date date) throws Exception
    {
        JapeWrapper esatatisticasDAO = JapeFactory.dao("EstatisticasDeThreads");
        // The comparison uses <=, so rows stamped exactly at the cutoff are deleted as well.
        esatatisticasDAO.deleteByCriteria("DHINSERT <= ?", new Object[] {new Timestamp(date.getTime())});
    }
    
    private void createAndExecuteDeleteThreadWithoutThreadStatistic() throws Exception
    {
        JapeWrapper esatatisticasDAO = JapeFactory.dao("ThreadsDoSistema");
        // Removes thread rows that have no statistic row referencing their ID; the criteria has no
        // placeholders, so the parameter array is empty.
        esatatisticasDAO.deleteByCriteria("NOT EXISTS ( SELECT 1 FROM TSIETH ETH WHERE  ETH.IDTHREAD = TSITHD.ID)", new Object[]{ });
    }

    /**
     * Returns null when the STACKTRACE blob is null, and otherwise decodes the bytes as UTF-8.
     */
    private static String extractStackTrace(DynamicVO threadVO) throws UnsupportedEncodingException {
		String stackTrace = "";
		try {
			byte[] blob = threadVO.asBlob("STACKTRACE");

			if (blob == null) {
				logger.info("Thread stackTrace was not found");
				return null;
			}

			stackTrace = new String(blob, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			logger.error("stackTrace was not saved correctly", e);
			throw e;
		}
		return stackTrace;
	}

    /**
     * A missing row gives an information object whose message includes the cached STATSYSTIME
     * value. A decoding or reading failure gives the i18n error message. Any other exception is
     * printed and the method returns null.
     */
    public SystemThreadInformation manageThreadInfo(String tid) throws Exception
    {
        try {
            DynamicVO threadVO = ThreadsRepository.getEntityByID("ThreadsDoSistema", tid);

            if (threadVO == null){

                return new SystemThreadInformation("A thread id " + tid + " n\u00e3o foi encontrada no banco de dados, pode ser que ela j\u00e1 esteja em estado de espera a mais de " + TelemetryCacheManager.getValueTeleCache("STATSYSTIME") + " horas.");
            }

            try {
				String stacktrace = extractStackTrace(threadVO);

                // A null DHINSERT makes toString throw here, which the inner catch turns into the
                // i18n error message.
                return new SystemThreadInformation(threadVO.asString("ID"), threadVO.asString("NAME"), stacktrace, threadVO.asTimestamp("DHINSERT").toString());
                
			} catch (Exception e) {
                return new SystemThreadInformation(i18n.i18n("msgStackTraceConvertError", e));
			}

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
