/*
 * Before a print-queue record is updated, checks that the queue named in NOMEFILA exists in the
 * FilaImpressaoBoleta entity, and rejects the update otherwise.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class FilaImpressaoBoletaCrudListener extends CRUDServiceListenerAdapter
{
	public void beforeUpdate(DynamicVO vo) throws MGEModelException
    {
    	try
    	{
			Collection<?> filaImpressaoList = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("FilaImpressaoBoleta", "this.NOMEFILA = ?", new Object[]{vo.asString("NOMEFILA")}));
			
			// An empty lookup registers error CORE_E05702 and throws it. The catch sends that
			// error, like any lookup failure, to MGEModelException.throwMe.
			if(filaImpressaoList.isEmpty())
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05702", new Exception("Fila selecionada não cadastrada"));
			
    	} 
    	catch (Exception e)
    	{
			MGEModelException.throwMe(e);
		}	
    }
}
