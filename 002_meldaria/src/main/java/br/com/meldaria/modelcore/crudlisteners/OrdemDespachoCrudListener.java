/*
 * When the global record-paging parameter is true, dispatch orders are loaded through
 * ParallelDatasetLoader; otherwise loadCustomData returns null.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.Collection;

public class OrdemDespachoCrudListener extends CRUDServiceListenerAdapter implements ParallelableDataSetLoader
{

	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception
	{
		if(MGECoreParameter.getParameterAsBoolean("global.usar.paginacao.de.registros")){
			return new ParallelDatasetLoader().loadData(finder);
		} 
		return null;
	}

}
