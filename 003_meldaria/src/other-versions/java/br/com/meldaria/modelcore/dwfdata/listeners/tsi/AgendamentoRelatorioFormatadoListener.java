/*
 * Maintains PROXEXEC, the next-run time of formatted-report schedules. On insert, DHINI and DHFIM
 * are required, must be at least two minutes apart, and PROXEXEC is set. On update, work happens
 * only when AGENDAMENTO changes. The next firing is then recomputed by AgendamentoRelatorioHelper,
 * optionally checked against DHFIM, the interval is checked again and PROXEXEC is stored.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.AgendamentoRelatorioHelper;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class AgendamentoRelatorioFormatadoListener extends PersistenceEventAdapter {

    public void beforeInsert(PersistenceEvent event) throws Exception {
	DynamicVO agendamentoVO = (DynamicVO) event.getVo();

	Timestamp dtProxDisparo = (Timestamp) agendamentoVO.getProperty("DHINI");
	if (dtProxDisparo == null)
	    dtProxDisparo = AgendamentoRelatorioHelper.getProximoDisparo(agendamentoVO, new Timestamp(System.currentTimeMillis()));

	Timestamp dhIniTs = (Timestamp) agendamentoVO.getProperty("DHINI");
	Timestamp dhFimTs = (Timestamp) agendamentoVO.getProperty("DHFIM");
	if (dhIniTs == null)
	    throw new IllegalArgumentException("Hora de início do agendamento não pode ser nula");
	if (dhFimTs == null)
	    throw new IllegalArgumentException("Hora final do agendamento não pode ser nula");

	validaData(dhIniTs, dhFimTs);
	
	// DHINI must be present to get this far, so PROXEXEC receives that DHINI value.
	agendamentoVO.setProperty("PROXEXEC", dtProxDisparo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
	DynamicVO agendamentoVO = (DynamicVO) event.getVo();
	if (event.getModifingFields().isModifing("AGENDAMENTO")) {
	    Timestamp dtInicio = (Timestamp) agendamentoVO.getProperty("DHINI");
	    Timestamp dtFim = (Timestamp) agendamentoVO.getProperty("DHFIM");

	    Timestamp dtAgora = new Timestamp(System.currentTimeMillis());
	    Timestamp dtProxDisparo;
	    // When TimeUtils.getDifference(DHINI, now) is positive, the next firing is computed from
	    // DHINI; otherwise it is computed from the current time.
	    if (TimeUtils.getDifference(dtInicio, dtAgora) > 0) {
		dtProxDisparo = AgendamentoRelatorioHelper.getProximoDisparo(agendamentoVO, dtInicio);
	    } else {
		dtProxDisparo = AgendamentoRelatorioHelper.getProximoDisparo(agendamentoVO, dtAgora);
	    }

	    // The conflict is reported only when the session property
	    // viz.rel.show.error.on.date.conflict is true, and it defaults to false. Otherwise a next
	    // run later than DHFIM is stored without error.
	    if (dtProxDisparo.getTime() > dtFim.getTime() && JapeSession.getPropertyAsBoolean("viz.rel.show.error.on.date.conflict", false)) {
		String strDtProxDisparo = StringUtils.formatTimestamp(dtProxDisparo, "dd/MM/yyyy HH:mm");
		String strDtFim = StringUtils.formatTimestamp(dtFim, "dd/MM/yyyy HH:mm");

		throw new IllegalStateException(new StringBuilder("As configurações informadas geraram uma incoerência: a data do próximo envio (").append(strDtProxDisparo).append(") é superior à data limite de execução (").append(strDtFim).append(").\n").append("Por favor, verifique as configurações e tente novamente.").toString());
	    }

	    Timestamp dhIniTs = agendamentoVO.asTimestamp("DHINI");
	    Timestamp dhFimTs = agendamentoVO.asTimestamp("DHFIM");
	    validaData(dhIniTs, dhFimTs);

	    event.getModifingFields().setReavaliate(true);
	    agendamentoVO.setProperty("PROXEXEC", dtProxDisparo);
	}
    }

    private void validaData(Timestamp dhIniTs, Timestamp dhFimTs) {
	// Both times go through TimeUtils.clear with field 13 before they are compared, and DHFIM must
	// reach DHINI plus 120000 ms. For whole-minute values, DHINI 10:00 with DHFIM 10:01 fails and
	// with 10:02 passes. If either time is null, the check is skipped.
	if (dhFimTs != null && dhIniTs != null && TimeUtils.clear(dhFimTs.getTime(), 13) < TimeUtils.clear(dhIniTs.getTime(), 13) + 1000 * 60 * 2) {
	    throw new IllegalArgumentException("Data limite para a execução deve ser superior em 2 minutos a data inicial da execução");
	}
    }
}
