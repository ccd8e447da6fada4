/*
 * Validates planning rows before insert and update, then stamps each accepted row with the current
 * time and the session user. Both hooks run the same date-range check and call
 * validaReenvioAutomatico, which either checks the automatic resend settings or clears them. The
 * update hook also blocks changing an already filled partner once a Pesquisa row refers to the
 * plan.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class PlanejamentoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
		DynamicVO vo = (DynamicVO) event.getVo();
		
		Timestamp dtFim = (Timestamp) vo.getProperty("DTFIM");
		Timestamp dtInicio = (Timestamp) vo.getProperty("DTINICIO");
		
		// The row is rejected only when both dates are present and TimeUtils.getDifference returns
		// a positive value, so a missing date skips the check.
		if(dtInicio != null && dtFim != null && TimeUtils.getDifference(dtInicio, dtFim, false) > 0) {
			throw new IllegalArgumentException("A data final do planejamento não pode ser menor que a data inicial."); 
		}
		
		this.validaReenvioAutomatico(event);
		
		// Stamping runs after every check, so a rejected row never gets here; CODUSU takes
		// whatever the session holds under usuario_logado.
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
		
	}
	
	/**
	 * On an update that touches none of the three resend fields it does nothing. Otherwise a
	 * FORMADEAPLICAR of "4" has its values checked, and any other value has both resend fields
	 * nulled.
	 */
	public void validaReenvioAutomatico(PersistenceEvent event) throws Exception {
		
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// Tipo 4 = atualização
		if(event.getType() == 4 && !event.getModifingFields().isModifingAny("FORMADEAPLICAR,MAXENVIO,INTERVALOENVIO"))
			return;
		
		if("4".equals(vo.asString("FORMADEAPLICAR"))) { // ENVIO AUTOMATICO
			
			BigDecimal intervaloReenvio = vo.asBigDecimal("INTERVALOENVIO");
			// A null MAXENVIO reads as zero, so it fails the check below whenever an interval is
			// filled.
			BigDecimal maxTentativas = vo.asBigDecimalOrZero("MAXENVIO");
			
			if(intervaloReenvio != null) {
				
				// intValue truncates, so an interval of 0.5 becomes 0 and is rejected just like 0
				// or a negative value.
				if(intervaloReenvio.intValue() <= 0) {
					throw new MGEModelException("O intervalo de envio automático não é obrigatório. Porém quando preenchido deve ser maior que zero.");
				}
				
				if(maxTentativas.intValue() <= 0) {
					throw new MGEModelException("Quando o intervalo de envio automático estiver preenchido, a quantidade máxima de envios deve ser maior que zero.");
				}
				
			}
			
		}else {
			
			vo.setProperty("INTERVALOENVIO", null);
			vo.setProperty("MAXENVIO", null);
			
			if(event.getType() == 4) {
				event.getModifingFields().setReavaliate(true);
			}
			
		}
		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		DynamicVO vo = (DynamicVO) event.getVo();
		
		Timestamp dtFim = (Timestamp) vo.getProperty("DTFIM");
		Timestamp dtInicio = (Timestamp) vo.getProperty("DTINICIO");
		
		if(dtInicio != null && dtFim != null && TimeUtils.getDifference(dtInicio, dtFim, false) > 0) {
			throw new IllegalArgumentException("A data final do planejamento não pode ser menor que a data inicial."); 
		}
		
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO oldVO = (DynamicVO) event.getOldVO();
		
		// Only a change away from a filled partner is guarded; setting the first partner is always
		// allowed. Any Pesquisa row with the same NUPLA blocks the change.
		if(modifingFields.isModifing("CODPARC")) {
			// Caso já haja alguma pesquisa, o campo parceiro não pode ser alterado.
			if(oldVO.asBigDecimal("CODPARC") != null) {
				
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				BigDecimal nuPla = vo.asBigDecimal("NUPLA");
				Collection itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Pesquisa", "this.NUPLA = ?", new Object[]{nuPla}));
				if(itens.size() > 0) {
					throw new IllegalArgumentException("Já existe alguma pesquisa respondida para este planejamento. Não é possível alterar o parceiro do planejamento."); 
				}
				
			}
		}
		
		this.validaReenvioAutomatico(event);
		
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
		
		// Requested on every update, since DHALTER and CODUSU were just overwritten.
		event.getModifingFields().setReavaliate(true);
		
	}	
	
}
