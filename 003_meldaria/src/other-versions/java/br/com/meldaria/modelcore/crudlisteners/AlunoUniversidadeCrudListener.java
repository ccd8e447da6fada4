/*
 * Limits university-student queries to the certification partners of the current user and loads
 * data through a parallel dataset loader.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.AlunoUniversidadeUtil;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class AlunoUniversidadeCrudListener extends CRUDServiceListenerAdapter implements ParallelableDataSetLoader
{
  public void beforeFind(FinderWrapper finder)
    throws Exception
  {
    Collection<BigDecimal> parceiros = AlunoUniversidadeUtil.buscaParceirosCertificacaoUsuario();
    // With no partners the finder is left untouched; otherwise the IN clause goes in front of any
    // existing where.
    if (!(parceiros.isEmpty()))
    {
      String whereParceiros = SQLUtils.buildINClauseByValues("ParceiroUniversidade->CODPARC", parceiros);

      if (StringUtils.getEmptyAsNull(finder.getWhere()) != null)
        finder.setWhere(whereParceiros + " AND " + finder.getWhere());
      else
        finder.setWhere(whereParceiros);
    }
  }

  public Collection loadCustomData(FinderWrapper finderWrapper)
    throws Exception
  {
    // Loading is delegated to a new ParallelDatasetLoader on each call.
    return new ParallelDatasetLoader().loadData(finderWrapper);
  }
}
