/*
 * Before a header update, adds a warning to the rule bus, without blocking the save, when the
 * note's first due date is missing or falls after the limit. The limit is the due-date base from
 * ComercialUtils plus the negotiation type's PRAZOMAXPRIPARC days. It applies only when the
 * operation type has a nonzero ATUALFIN and the term is nonzero. Confirmation of complement notes
 * skips it.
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

    public void beforeUpdate(ContextoRegra ctx) throws Exception {
    	boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota",false);
	    boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento",false);
	    
	    if (confirmando && ehNotaComplemento){
	    	return;
	    } 
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        // Populates the detached header so its TipoNegociacao and TipoOperacao references can be
        // read below.
        dao.populateDeattachedValueObject(cabVO, null, true);
        DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        int prazoMaximoParc = tipoNegociacaoVO.asInt("PRAZOMAXPRIPARC");
        if (topVO.asDouble("ATUALFIN") != 0 && prazoMaximoParc != 0) {
            Timestamp dataBase = ComercialUtils.dataBaseVencimento(cabVO);
            Timestamp dataVenc = ComercialUtils.getPrimeiroVencimento(cabVO.asBigDecimal("NUNOTA"));
            
            Calendar calDataMaxima = new GregorianCalendar();
            calDataMaxima.setTimeInMillis(dataBase.getTime());    
            // Adds the term as calendar days, rolling into later months as needed and keeping the
            // base's time of day. For example, a base on the 25th plus 10 days lands on the 4th or
            // 5th of the next month.
            calDataMaxima.add(Calendar.DAY_OF_MONTH, prazoMaximoParc);
            
            Timestamp dataMaxima = new Timestamp(calDataMaxima.getTimeInMillis());
        	// A due date equal to the limit passes; only a later date, or no date at all, adds the
        	// message.
        	if(dataVenc == null || dataVenc.getTime() > dataMaxima.getTime()) {
            	// Dates are shown as day/month/year in the default time zone.
            	SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
            	ctx.getBarramentoRegra().addMensagem("Data da primeira parcela deve estar entre " + dateFormatter.format(dataBase) + " e " + dateFormatter.format(dataMaxima) + ".");
        	}
        }
    }
}
