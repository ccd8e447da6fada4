/*
 * Before update, keeps the release fields consistent with STATUS. Setting STATUS to "L" records
 * the logged-in user in CODUSULIBER and the current time in DTLIBER, while any other value clears
 * CODUSULIBER, DTLIBER and DTVALIDADE.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class LiberacaoAcessoPCListener extends PersistenceEventAdapter
{

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		if(event.getModifingFields().isModifing("STATUS"))
		{
			String status = (String) event.getModifingFields().getNewValue("STATUS");
			BigDecimal codUsuLogado = (BigDecimal)JapeSessionContext.getProperty("usuario_logado");
			DynamicVO vo = (DynamicVO) event.getVo();
			
			// The comparison ignores case, so "l" also counts as released.
			if(status.equalsIgnoreCase("L")){ //Liberado
				
				vo.setProperty("CODUSULIBER", codUsuLogado);
				vo.setProperty("DTLIBER", TimeUtils.getNow());
				
			} else { //Não liberado
				
				vo.setProperty("CODUSULIBER", null);
				vo.setProperty("DTLIBER", null);
				vo.setProperty("DTVALIDADE", null);
			}
			
		}
		
		// Runs after the STATUS block and reads the STATUS already in the VO, so a change to "N"
		// made together with a new DTVALIDADE still leaves DTVALIDADE null.
		if(event.getModifingFields().isModifing("DTVALIDADE")){
			
		    DynamicVO vo = (DynamicVO) event.getVo();
			
			String status = vo.asString("STATUS");
			
			if(!status.equalsIgnoreCase("L")){ //Não liberado
			
				vo.setProperty("DTVALIDADE", null);
				
			} 
			
		}
	}
	
}
