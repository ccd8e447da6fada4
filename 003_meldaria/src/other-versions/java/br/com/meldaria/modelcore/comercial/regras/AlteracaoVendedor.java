/*
 * Reprices a note's items when CODVEND on its header changes during an update. The items are
 * reloaded from ItemNota by NUNOTA, recalculated one by one through CentralItemNota and written
 * back to their entities. The header's flex discount or surcharge is then recomputed through
 * CentralCabecalhoNota.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class AlteracaoVendedor extends RegraAdapter
{
  @Override
  public void beforeUpdate(ContextoRegra ctx)
    throws Exception
  {
    if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODVEND"))
    {
      DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
      BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
      // A TIPMOV of P, V or D counts as a sale, because the test is a substring match on "P-V-D".
      boolean ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) > -1;
      // An unset parameter reads as 0, which matches neither 1 nor 7, so then only dynamic pricing
      // on a sale triggers the repricing.
      int tipTabPreco = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
      if ((tipTabPreco == 1) || (tipTabPreco == 7) || ((ehVenda) && (CalculoPrecoDinamico.isCalcularPrecoDinamico())))
      {
        Collection<PersistentLocalEntity> itensNota = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));

        for (PersistentLocalEntity itemNotaEntity : itensNota)
        {
          DynamicVO itemNotaVO = (DynamicVO)itemNotaEntity.getValueObject();

          CentralItemNota centralItemNota = new CentralItemNota();

          centralItemNota.inicializaNota(cabVO, itemNotaVO.asBigDecimal("CODPROD"));
          // CODVEND is named as the changed field, and the next line writes the recalculated VO
          // back to its entity.
          centralItemNota.recalcularValores("CODVEND", null, itemNotaVO, nuNota);
          itemNotaEntity.setValueObject((EntityVO)itemNotaVO);
        }
      }

      // This runs whenever CODVEND changed, whether or not the items were repriced.
      CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
      centralCabecalhoNota.inicializaNota(cabVO);
      centralCabecalhoNota.calculaDescontoAcrescimoFlex(cabVO);
    }
  }
}
