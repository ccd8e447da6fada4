/*
 * Upserts one ConsolidarEventosBD entry for a command through the entity facade. It looks up rows
 * by MD5 and date, and creates a new entity filled from the command when none exists. Otherwise it
 * refills each match and writes it back. Errors are logged, not thrown.
 */
package br.com.meldaria.modelcore.telemetry;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.Timestamp;
import java.util.Collection;

import org.apache.log4j.Logger;

public class ConsolidateWithInsertUpdate 
implements ConsolidateRepository 
{
	static Logger logger = Logger.getLogger(ConsolidateWithInsertUpdate.class.getName());
					
	@Override
	public void consolidate(CommandToConsolid command) 
	{
		// Finder parameters follow the order of the placeholders: MD5 first, then the date as a
		// Timestamp.
		Object[] pk = new Object[] { command.getMd5(), new Timestamp(command.getDate().getTime())};
		
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		
		try 
		{	
			final Collection<PersistentLocalEntity> consolidateEventsPLEs = dwf.findByDynamicFinder(new FinderWrapper("ConsolidarEventosBD", "MD5 = ? and DATA = ?", pk));
			
			if (consolidateEventsPLEs.isEmpty()) 
			{
				EntityVO consolidateEventsEVO = dwf.getDefaultValueObjectInstance("ConsolidarEventosBD");
				DynamicVO consolidateEventsVO = (DynamicVO) consolidateEventsEVO;
				
				// The flag is true on this insert path and false on the update path below.
				command.convertToVO(command, consolidateEventsVO, true);
				
				dwf.createEntity("ConsolidarEventosBD", consolidateEventsEVO);									
			} 
			else 
			{
				for (PersistentLocalEntity consolidateEventsPLE : consolidateEventsPLEs) 
				{
					EntityVO consolidateEventsEVO = consolidateEventsPLE.getValueObject();
					DynamicVO consolidateEventsVO = (DynamicVO) consolidateEventsEVO;
					
					command.convertToVO(command, consolidateEventsVO, false);
										
					consolidateEventsPLE.setValueObject(consolidateEventsEVO);
				}
			}
		} catch (Exception e) 
		{
			// The exception is swallowed here, so callers cannot tell a failed consolidation from
			// a successful one.
			logger.error("Erro ao realizar insert/update na consolidação: " + e.getMessage(), e);
		}
	}
}
