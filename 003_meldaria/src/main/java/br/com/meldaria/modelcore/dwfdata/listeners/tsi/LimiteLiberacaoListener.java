/*
 * Validates a limit record before each insert and update, with both hooks passing the event's
 * value object to one shared check. For event codes below 1000 that are not in a fixed list, the
 * check rejects type "P". It also rejects type "P" together with TIPOLIMITE "M", and requires a
 * positive LIMITE except for events 13, 19 and 48. For event 17 it rewrites a positive LIMITE to
 * its negative in the value object, so the value that gets persisted differs from the one that was
 * entered.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.eventos.liberacao.EventosLiberacao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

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
	
	private void validacoes(DynamicVO vo) throws Exception {
		
		int evento = vo.asBigDecimal("EVENTO").intValue();
		String tipoEvento = vo.asString("TIPOEVENTO");
		
		//Eventos que aceitam limite do tipo Percentual
		//@formatter:off
		ArrayList<Integer> eventosPercentual = new ArrayList<Integer>();
		eventosPercentual.addAll(Arrays.asList(
				 1,
				 2,
				19,
				21,
				25,
				27,
				29,
				30,
				31,
				42,
				43,
				48,
				49,
				58,
				65,
				67,
				68,
				69,
				70,
				71,
				73));
		//@formatter:on
		
		if( (evento < 1000) && (!eventosPercentual.contains(evento)) ) {
			// Reached only for codes under 1000 that are missing from the list; for example, event
			// 3 with type "P" fails here, while event 1000 never reaches this check and may be of
			// any type.
			if("P".equals(tipoEvento)) {
				StringBuffer error = new StringBuffer();
				error.append("Somente os eventos abaixo podem ser do tipo Percentual:\n");
				for(Integer i : eventosPercentual) {
					String descricao = EventosLiberacao.getDescricao(i);
					
					// When the in-memory description is null, this falls back to a lookup through
					// the DWF facade's JDBC wrapper, so every listed code gets a description in
					// the message.
					descricao = (descricao == null ? EventosLiberacao.getDescricao(i, EntityFacadeFactory.getDWFFacade().getJdbcWrapper()) : descricao);
					
					error.append(i).append("-").append(descricao).append("\n");
				}
				
				throw new Exception(error.toString());
			}
		}
		
		// LIMITE passes through float here, so the negated value stored for event 17 is built from
		// that float and not from the original BigDecimal.
		float limite = vo.asBigDecimal("LIMITE").floatValue();
		
		if( ( "P".equals(tipoEvento) ) && ( "M".equals(vo.asString("TIPOLIMITE")) ) ) {
			throw new Exception("Eventos do tipo Percentual não podem ser mensais.");
		}
		
		// Event 17 must arrive positive: 250 is stored as -250, while 0 or -5 fall into the else
		// branch and throw, because 17 is not one of the excluded codes.
		if( evento == 17 && limite > 0 ) {
			vo.setProperty("LIMITE",  new BigDecimal(limite * -1));
		} else if( limite <= 0 && evento != 13 && evento != 19 && evento != 48 ) {
			throw new Exception("Valor Limite deve ser maior que zero.");
		}
	}
}
