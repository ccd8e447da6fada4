/*
 * Exports a custom-screen item as a metadata package. export opens a Jape session, passes the
 * item's NUINSTANCIA and a freshly generated unique file name to
 * MetadataExporter.exportCustomEntity, and returns the file's bytes. Both the JDBC and Jape
 * sessions are closed in finally, JDBC first.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.MetadataExporter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;

public class SSTelaAdicionalExporter extends SSTemplateExporter 
{
	@Override
	public byte[] export(DynamicVO itemVO)
			throws Exception 
	{
		JapeSession.SessionHandle hnd = null;
	    JdbcWrapper jdbc = null;
	    try
	    {
	        hnd = JapeSession.open();
	        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	        BigDecimal nuInstancia = itemVO.asBigDecimal("NUINSTANCIA");
	        
	        jdbc = dwfEntityFacade.getJdbcWrapper();
	        MetadataExporter exporter = new MetadataExporter();
	        String fileName = UIDGenerator.getNextID();
	        SessionFile file = exporter.exportCustomEntity(jdbc, nuInstancia, fileName);
	        
	        return file.get();
	    }
	    catch (Exception e)
	    {
	    	// Any failure goes through throwMe, so the null below is returned only if throwMe
	    	// returns without throwing.
	    	MGEModelException.throwMe(e);
	    } finally
	    {
	        JdbcWrapper.closeSession(jdbc);
	        JapeSession.close(hnd);
	    }
		
		return null;
	}

}
