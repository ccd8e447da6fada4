/*
 * Validates release-limit records on insert and update through one shared routine. It refuses some
 * combinations of event type and limit, and stores one event's limit as a negative number.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.eventos.liberacao.EventosLiberacao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

public class LimiteLiberacaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		
		validacoes(vo);

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		
		validacoes(vo);

	}
	
	private void validacoes(DynamicVO vo)throws Exception{
		int evento = vo.asBigDecimal("EVENTO").intValue();
		
		String tipoEvento = vo.asString("TIPOEVENTO");
		
		ArrayList<Integer> eventosPercentual = new ArrayList<Integer>();
		
		// Events below 1000 may use type "P" only if they are in this list, and events from 1000
		// up are not bound by it. The error lists every allowed event with its description, taken
		// from the database when the cached one is null.
		eventosPercentual.addAll(Arrays.asList(new Integer[] { 1, 2, 19, 21, 25, 27, 29, 30, 31, 43, 48, 49, 58, 65, 67, 68, 69, 70, 71, 73, 80, 81 }));

		if (evento < 1000 && !eventosPercentual.contains(evento) && "P".equals(tipoEvento)) {
			StringBuffer error = new StringBuffer();
			error.append("Somente os eventos abaixo podem ser do tipo Percentual:\n");
			for (Integer i : eventosPercentual) {
				String descricao = EventosLiberacao.getDescricao(i);
				descricao = descricao == null ? EventosLiberacao.getDescricao(i,EntityFacadeFactory.getDWFFacade().getJdbcWrapper()) : descricao;
				error.append(i).append("-").append(descricao).append("\n");
			}

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04458",new Exception(error.toString()));
		}
		
		float limite = vo.asBigDecimal("LIMITE").floatValue();
		
		// Only the first matching branch applies, and "P" with TIPOLIMITE "M" is refused before
		// anything else.
		if ("P".equals(tipoEvento) && "M".equals(vo.asString("TIPOLIMITE"))) {

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04459",new Exception("Eventos do tipo Percentual não podem ser mensais."));
			
		} else if (evento == 17 && limite > 0) {

			// Event 17 must be entered as a positive value and is stored negated, e.g. 250 becomes
			// -250; an input of 0 or -250 falls through to the next branch and is refused.
			vo.setProperty("LIMITE", new BigDecimal(limite * (-1)));
			
		} else if (limite <= 0 && (evento != 13 && evento != 19 && evento != 48)) {
			
			// Limits of zero or below are refused, except for events 13, 19 and 48.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04460",new Exception("Valor Limite deve ser maior que zero."));
			
		}
		
	}
}
