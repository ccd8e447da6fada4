/*
 * Before a find on partners, the finder is handed to ParceiroHellper. When the global paging
 * parameter is true, data is loaded through ParallelDatasetLoader; otherwise loadCustomData
 * returns null.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParceiroHellper;

import java.util.Collection;

@SuppressWarnings("rawtypes")
public class ParceiroCrudListener extends CRUDServiceListenerAdapter implements ParallelableDataSetLoader
{

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception
	{
		// A new helper is made for each find, so no state is carried between finds.
		ParceiroHellper helper = new ParceiroHellper();
		helper.doBeforeFind(finder);
	}

	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception
	{
		if (MGECoreParameter.getParameterAsBoolean("global.usar.paginacao.de.registros"))
		{
			return new ParallelDatasetLoader().loadData(finder);
		}

		return null;
	}

}
