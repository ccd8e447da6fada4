/*
 * Keeps a scheduled edit record's SITUACAO in step with its DHAGENDAMENTO and DHEXECUCAO
 * timestamps. Insert always checks that the schedule date is not before today and then derives the
 * status. Update repeats the date check only when DHAGENDAMENTO changes, so an unchanged past date
 * still saves, but it always recomputes the status.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class AgendamentoEdicaoCadastroListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		this.validaDataAgendamento(vo);
		this.ajustaSituacao(vo);
	}
	
	@Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		DynamicVO vo = (DynamicVO) event.getVo();
				
		if (event.getModifingFields().isModifing("DHAGENDAMENTO")) {
            this.validaDataAgendamento(vo);
        }
		
		this.ajustaSituacao(vo);
		
		event.getModifingFields().setReavaliate(true);
		
	}
	
	private void ajustaSituacao(DynamicVO vo) throws Exception {
		
		// When there is a schedule date, the status becomes "A" and DHEXECUCAO is cleared if there
		// is no execution time or if getDifferenceInMinutes gives a negative result for these two
		// timestamps. Otherwise both keep their values. With no schedule date, the status is "N".
		if (vo.asTimestamp("DHAGENDAMENTO") != null) {
			Timestamp dhExecucao = vo.asTimestamp("DHEXECUCAO"); 
			if (dhExecucao == null || TimeUtils.getDifferenceInMinutes(vo.asTimestamp("DHEXECUCAO"), vo.asTimestamp("DHAGENDAMENTO"), false) < 0) {
				vo.setProperty("DHEXECUCAO", null);
				vo.setProperty("SITUACAO", "A");
			}
		}
		else {
			vo.setProperty("SITUACAO", "N");
		}
		
	}
	
	private void validaDataAgendamento(DynamicVO vo) throws Exception {
		
		if (vo.asTimestamp("DHAGENDAMENTO") != null) {
			if (TimeUtils.compareOnlyDates(vo.asTimestamp("DHAGENDAMENTO"), TimeUtils.getNow()) < 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04529", new Exception("O agendamento não pode ser feito com data inferior a data atual."));
			}
		}		
	}
}
