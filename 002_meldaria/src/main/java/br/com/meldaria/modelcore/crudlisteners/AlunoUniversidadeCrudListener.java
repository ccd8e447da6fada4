/*
 * Limits searches to records whose ParceiroUniversidade->CODPARC is among the partners
 * AlunoUniversidadeUtil returns for the current user, putting that IN clause in front of any
 * existing filter with AND. Loading of the found data is handed to ParallelDatasetLoader.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.AlunoUniversidadeUtil;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class AlunoUniversidadeCrudListener extends CRUDServiceListenerAdapter implements ParallelableDataSetLoader {
	
	@Override
	public void beforeFind(FinderWrapper finder)
		throws Exception {
		
		Collection<BigDecimal> parceiros = AlunoUniversidadeUtil.buscaParceirosCertificacaoUsuario();
		
		// An empty partner list adds no filter at all, so the search returns whatever the existing
		// where allows.
		if (!parceiros.isEmpty()) {
			String whereParceiros = SQLUtils.buildINClauseByValues("ParceiroUniversidade->CODPARC", parceiros);
			
			if (StringUtils.getEmptyAsNull(finder.getWhere()) != null) {
				finder.setWhere(whereParceiros + " AND " + finder.getWhere());
			} else {
				finder.setWhere(whereParceiros);
			}
		}
	}
	
	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		
		return new ParallelDatasetLoader().loadData(finder);
		
	}
	
}
