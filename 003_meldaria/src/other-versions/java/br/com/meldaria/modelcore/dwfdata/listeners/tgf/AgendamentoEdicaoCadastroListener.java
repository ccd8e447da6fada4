/*
 * Validates a scheduling row and sets its SITUACAO from DHAGENDAMENTO and DHEXECUCAO before the
 * row is saved. An insert always checks that the scheduled day is not earlier than today. An
 * update checks this only when DHAGENDAMENTO changes, but it always recomputes the state and marks
 * the modified fields for re-evaluation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class AgendamentoEdicaoCadastroListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		validaDataAgendamento(vo);
		ajustaSituacao(vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		if(event.getModifingFields().isModifing("DHAGENDAMENTO")){
			validaDataAgendamento(vo);
		}
		ajustaSituacao(vo);
		
		event.getModifingFields().setReavaliate(true);
	}

	private void ajustaSituacao(DynamicVO vo) throws Exception {
		if(vo.asTimestamp("DHAGENDAMENTO") != null){
			Timestamp dhExecucao = vo.asTimestamp("DHEXECUCAO");
			if(dhExecucao == null || TimeUtils.getDifferenceInMinutes(vo.asTimestamp("DHEXECUCAO"), vo.asTimestamp("DHAGENDAMENTO"), false) < 0){ //Nunca foi executado ou a execução não corresponde ao agendamento atual
				// When an execution exists and this condition is false, DHEXECUCAO and SITUACAO
				// are left as they are. A row already run for its current schedule therefore keeps
				// its state.
				vo.setProperty("DHEXECUCAO", null);					
				vo.setProperty("SITUACAO", "A");
			}
		} else { //Se data de agendamento é null, está não agendada.
			vo.setProperty("SITUACAO", "N");
		}
	}
	
	private void validaDataAgendamento(DynamicVO vo) throws Exception {
		if(vo.asTimestamp("DHAGENDAMENTO") != null && TimeUtils.compareOnlyDates(vo.asTimestamp("DHAGENDAMENTO"), TimeUtils.getNow()) < 0){
			throw new Exception("O agendamento não pode ser feito com data inferior a data atual.");
		}
	}

}
