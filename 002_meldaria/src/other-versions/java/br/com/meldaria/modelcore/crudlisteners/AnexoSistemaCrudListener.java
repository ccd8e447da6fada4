/*
 * Adds the user authorization condition from AnexoSistemaHelper to every attachment search and,
 * once results are loaded, normalizes empty file names.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.AnexoSistemaHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.StringUtils;

import java.util.Collection;
import java.util.List;

public class AnexoSistemaCrudListener extends CRUDServiceListenerAdapter {

    @Override
    public void beforeFind(FinderWrapper finder)
            throws Exception {
        AnexoSistemaHelper.addUserAuthorizationAtFinder(finder);
    }

    @Override
	public void afterResult(Collection result) throws Exception {
		for (DynamicVO anexoSistemaVO : (List<DynamicVO>)result) {
			// An empty NOMEARQUIVO is replaced by null, so callers see a single form for a missing
			// file name.
			if (StringUtils.isEmpty(anexoSistemaVO.getProperty("NOMEARQUIVO"))) {
				anexoSistemaVO.setProperty("NOMEARQUIVO", null);
			}
		}
	}
    
}
