package br.com.meldaria.modelcore.dwfdata.listeners.tci;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.listeners.tgf.ProdutoListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Calendar;

public class TaxaDepreciacaoListener extends PersistenceEventAdapter
{
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO taxaDepreciacaoVO = (DynamicVO)event.getVo();
		
		// A null DTINICIO is left as is. Otherwise only the day-of-month field is set to 1, so the
		// 17th of March becomes the 1st of March.
		if (taxaDepreciacaoVO.asTimestamp("DTINICIO") != null){
			taxaDepreciacaoVO.setProperty("DTINICIO", new Timestamp(TimeUtils.set(taxaDepreciacaoVO.asTimestamp("DTINICIO").getTime(), 1, Calendar.DAY_OF_MONTH)));
		}
		
		boolean inserirTCIBEM;
		Object existeTCIBEM = NativeSql.getColumnValue("1", "TCIBEM", "CODPROD=? AND CODBEM='<TODOS>'", new Object[] { taxaDepreciacaoVO.getProperty("CODPROD")}, dwfEntityFacade.getJdbcWrapper());
		inserirTCIBEM = (existeTCIBEM == null);
		
		
		if(inserirTCIBEM){
			// The VO is built only to pass CODPROD and USOPROD "I" to the shared helper, which
			// does the insert.
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Produto"); 
			produtoVO.setProperty("CODPROD", taxaDepreciacaoVO.getProperty("CODPROD"));
			produtoVO.setProperty("USOPROD", "I");
			ProdutoListener.inserirImobilizadoTodos(produtoVO);
		}
		
	}
	

	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		ModifingFields modifingFields =  event.getModifingFields();
		// The date is normalised only when the update touches DTINICIO; other updates leave it
		// alone.
		if(modifingFields.isModifing("DTINICIO")){
			DynamicVO taxaDepreciacaoVO = (DynamicVO)event.getVo();
			if (taxaDepreciacaoVO.asTimestamp("DTINICIO") != null){
				taxaDepreciacaoVO.setProperty("DTINICIO", new Timestamp(TimeUtils.set(taxaDepreciacaoVO.asTimestamp("DTINICIO").getTime(), 1, Calendar.DAY_OF_MONTH)));
			}
			
			// The field set is flagged for re-evaluation because DTINICIO was rewritten inside the
			// listener after the change was recorded.
			modifingFields.setReavaliate(true);
		}
	}
	
}
