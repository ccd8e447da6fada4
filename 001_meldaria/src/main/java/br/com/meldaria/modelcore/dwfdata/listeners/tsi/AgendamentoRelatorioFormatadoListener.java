/*
 * Fills in and checks the next run time (PROXEXEC) of a report schedule before it is inserted or
 * updated. Both paths read the start and end timestamps DHINI and DHFIM. They get the next trigger
 * time either straight from DHINI or from AgendamentoRelatorioHelper.getProximoDisparo with a base
 * instant. They then run the shared validaData gap check and write PROXEXEC only after it, so a
 * rejected record gets no new next run. On update all of this happens only when AGENDAMENTO is
 * among the modified fields.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.AgendamentoRelatorioHelper;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class AgendamentoRelatorioFormatadoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO agendamentoVO = (DynamicVO)event.getVo();

        // When DHINI is present it is taken directly as the next trigger time; the helper is
        // called only when DHINI is absent.
        Timestamp dtProxDisparo = (Timestamp) agendamentoVO.getProperty("DHINI");
        
        if(dtProxDisparo == null) {
        	dtProxDisparo = AgendamentoRelatorioHelper.getProximoDisparo(agendamentoVO, new Timestamp(System.currentTimeMillis()));
        }
        
        Timestamp dhIniTs = (Timestamp) agendamentoVO.getProperty("DHINI");
        Timestamp dhFimTs = (Timestamp) agendamentoVO.getProperty("DHFIM");
        if (dhIniTs == null) {
            // Both bounds are required on insert, each with its own error code; the start is
            // checked first, so a record missing both reports CORE_E00269.
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00269", new IllegalArgumentException(
                    I18nServerSideBundle.getString("msgHoraInicioAgendamentoNaoNula", AgendamentoRelatorioFormatadoListener.class)));
        }

        if (dhFimTs == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00270", new IllegalArgumentException(
                    I18nServerSideBundle.getString("msgHoraFinalAgendamentoNaoNula", AgendamentoRelatorioFormatadoListener.class)));
        }
        
        validaData(dhIniTs, dhFimTs);
        
        agendamentoVO.setProperty("PROXEXEC", dtProxDisparo);
        
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO agendamentoVO = (DynamicVO)event.getVo();

        if(event.getModifingFields().isModifing("AGENDAMENTO")) {
        	
    		Timestamp dtInicio = (Timestamp) agendamentoVO.getProperty("DHINI");
    		Timestamp dtFim = (Timestamp) agendamentoVO.getProperty("DHFIM");
    		Timestamp dtAgora = new Timestamp(System.currentTimeMillis());
    		Timestamp dtProxDisparo;

    		// The base for the next trigger is DHINI when getDifference of DHINI and now is
    		// positive, otherwise the current time; the helper computes the trigger from that
    		// base.
    		if (TimeUtils.getDifference(dtInicio, dtAgora) > 0) {
    			dtProxDisparo = AgendamentoRelatorioHelper.getProximoDisparo(agendamentoVO, dtInicio);
    		} else {
    			dtProxDisparo = AgendamentoRelatorioHelper.getProximoDisparo(agendamentoVO, dtAgora);
    		}

    		// A next trigger later than DHFIM is an error only when the session property
    		// viz.rel.show.error.on.date.conflict is true; with the default false the update goes
    		// on and PROXEXEC is still set to that later time.
    		if (dtProxDisparo.getTime() > dtFim.getTime() ) {
    			
    			if(JapeSession.getPropertyAsBoolean("viz.rel.show.error.on.date.conflict", false)) {
    			
	    			// Both times are formatted as day/month/year hour:minute and placed between
	    			// three localized message parts, so the error shows the computed trigger and
	    			// the end limit.
	    			String strDtProxDisparo = StringUtils.formatTimestamp(dtProxDisparo, "dd/MM/yyyy HH:mm");
	    			String strDtFim = StringUtils.formatTimestamp(dtFim, "dd/MM/yyyy HH:mm");
	    			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00271",
                        new IllegalStateException(I18nServerSideBundle.getString("msgBeforeUpdate1", AgendamentoRelatorioFormatadoListener.class) + strDtProxDisparo
                            + I18nServerSideBundle.getString("msgBeforeUpdate2", AgendamentoRelatorioFormatadoListener.class) + strDtFim
                            + I18nServerSideBundle.getString("msgBeforeUpdate3", AgendamentoRelatorioFormatadoListener.class)));
    			
    			}
    		}

    		Timestamp dhIniTs = agendamentoVO.asTimestamp("DHINI");
    		Timestamp dhFimTs = agendamentoVO.asTimestamp("DHFIM");
    		
    		validaData(dhIniTs, dhFimTs);
    		
    		event.getModifingFields().setReavaliate(true);
    		agendamentoVO.setProperty("PROXEXEC", dtProxDisparo);

        }

    }
    
    /**
     * Rejects a pair whose end, after both pass through TimeUtils.clear with the same argument, is
     * less than 120000 ms past the start. For example, cleared values 10:00:00 and 10:01:30 fail,
     * while 10:00:00 and 10:02:00 pass because the test is a strict less-than. A null bound skips
     * the check entirely, so callers that need both bounds must test for null themselves.
     */
    private void validaData(Timestamp dhIniTs, Timestamp dhFimTs) {
    	
        // a data final deve ficar pelo menos 2 minutos (120000 ms) depois da inicial
        if ((dhFimTs != null && dhIniTs != null) 
        		&& (TimeUtils.clear(dhFimTs.getTime(), 13) < (TimeUtils.clear(dhIniTs.getTime(), 13) + 120000L))) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00272",
                        new IllegalArgumentException(I18nServerSideBundle.getString("msgDataLimiteSuperior2Minutos", AgendamentoRelatorioFormatadoListener.class)));
        }

    }
    
}
