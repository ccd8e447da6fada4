/*
 * Checks, before a note header is updated, that the first instalment due date is not later than a
 * limit derived from the negotiation type. It skips notes being confirmed as complements. It loads
 * related entities onto the header value object, then compares the first due date against the base
 * date plus the allowed number of days. Violations are added as messages on the rule bus rather
 * than thrown.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DataPrimeiraParcela extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		
		// Both session flags must be true to skip, so a complement note that is not being
		// confirmed is still checked.
		if(confirmando && ehNotaComplemento) return;
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = ((DynamicVO) ctx.getPrePersistEntityState().getNewVO());
		final EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		// Fills the detached header VO with its related entities, so that the TipoNegociacao and
		// TipoOperacao lookups below resolve from the unsaved state.
		dao.populateDeattachedValueObject(cabVO, null, true);
		
		final DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
		final DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		int prazoMaximoParc = tipoNegociacaoVO.asInt("PRAZOMAXPRIPARC");
		
		// Runs only when the operation type updates finance and a maximum term is set; a zero term
		// means no limit.
		if(topVO.asDouble("ATUALFIN") != 0.0 && prazoMaximoParc != 0){
			Timestamp dataBase = ComercialUtils.dataBaseVencimento(cabVO);
			Timestamp dataVenc = ComercialUtils.getPrimeiroVencimento(cabVO.asBigDecimal("NUNOTA"));
	
			Calendar calDataMaxima = new GregorianCalendar();
	
			calDataMaxima.setTimeInMillis(dataBase.getTime());
			// The limit is the base date plus the term in days; for example, a 30-day term from
			// base day D gives D+30.
			calDataMaxima.add(Calendar.DATE, prazoMaximoParc);
	
			Timestamp dataMaxima = new Timestamp(calDataMaxima.getTimeInMillis());
	
			// A missing first due date is flagged the same as one past the limit, so a due date of
			// D+31 or none at all both add the message; only the upper bound is tested.
			if(dataVenc == null || dataVenc.getTime() > dataMaxima.getTime()){
				SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
	
				ctx.getBarramentoRegra().addMensagem(
						new StringBuilder("Data da primeira parcela deve estar entre ").append(dateFormatter.format(dataBase))
						.append(" e ").append(dateFormatter.format(dataMaxima)).append(".").toString());
			}
		}
	}
}
