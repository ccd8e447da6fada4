/*
 * Scheduled job that condenses and prunes telemetry data. On each run, onTime reads two retention
 * parameters into fields and then runs two steps, each in its own session and transaction. The
 * first step processes events older than the day cutoff and then deletes them. The second deletes
 * summaries older than the month cutoff. The cutoff helpers read the fields, so they rely on
 * onTime having set them first.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.process.telemetry.TelemetryEventHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Calendar;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class TelemetryScheduledAction implements ScheduledAction {


    /**
     * Days of raw events to keep; set at the start of each run and never below 1.
     */
    private int dayForCleanTablesTelemetry;
    /**
     * Months of summaries to keep; set at the start of each run and never below 1.
     */
    private int monthForCleanTablesTelemetry;

    @Override
    public void onTime(ScheduledActionContext context) {
        try {
            dayForCleanTablesTelemetry = MGECoreParameter.getParameterAsInt("br.com.meldaria.quantity.days.clean.tables.telemetry");
            // A value of zero or less becomes 1; for example, 0 gives a cutoff one day before now.
            if(dayForCleanTablesTelemetry <= 0) {
            	dayForCleanTablesTelemetry = 1;
            }
            
            monthForCleanTablesTelemetry = MGECoreParameter.getParameterAsInt("br.com.meldaria.quantity.month.clean.tables.telemetry");
            if(monthForCleanTablesTelemetry <= 0) {
            	monthForCleanTablesTelemetry = 1;
            }
            
            // generateResume runs before cleanTables. Each catches its own exceptions, so a
            // failure in the first step does not stop the second; an exception while reading the
            // parameters skips both.
            generateResume();
            cleanTables();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs searchEvents and then cleanServEvent in one transaction with the same cutoff, so both
     * steps see the same boundary and succeed or roll back together.
     */
    private void generateResume(){
        EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper wrapper = null;

        try {
            hnd = JapeSession.open();
            wrapper = entityFacade.getJdbcWrapper();
            final TelemetryEventHelpper  resumeEventTelemetry = new TelemetryEventHelpper(entityFacade, wrapper);
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {

                    // The cutoff is computed once and reused, so time passing between the two
                    // calls cannot move the boundary.
                    Timestamp dateCleanServEvent = getDateCleanServEvent();
                    resumeEventTelemetry.searchEvents(dateCleanServEvent);
                    resumeEventTelemetry.cleanServEvent(dateCleanServEvent);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);

        }
    }

    /**
     * Deletes summaries older than the month cutoff in its own transaction, separate from the one
     * used by generateResume.
     */
    public void cleanTables(){
        EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper wrapper = null;

        try {
            hnd = JapeSession.open();
            wrapper = entityFacade.getJdbcWrapper();
            final TelemetryEventHelpper  cleanTablesTelemetry = new TelemetryEventHelpper(entityFacade, wrapper);
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    Timestamp dateCleanServEventResume = 	getDateCleanServEventResume();
                    cleanTablesTelemetry.cleanServEventResume(dateCleanServEventResume);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }
    }

    private Timestamp getDateCleanServEvent() {
        // Subtracts dayForCleanTablesTelemetry days from the current time; with 7, the cutoff is
        // the same moment seven days earlier.
        long time = TimeUtils.add(new Timestamp(System.currentTimeMillis()).getTime(), -dayForCleanTablesTelemetry, Calendar.DAY_OF_MONTH);
        return new Timestamp(time);
    }

    private Timestamp getDateCleanServEventResume(){
        // Subtracts monthForCleanTablesTelemetry calendar months from the current time; with 3,
        // the cutoff is three months before now.
        long time = TimeUtils.add(new Timestamp(System.currentTimeMillis()).getTime(), -monthForCleanTablesTelemetry, Calendar.MONTH);
        return new Timestamp(time);
    }
}
