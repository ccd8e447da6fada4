/*
 * Reacts to a change of CODTIPVENDA on a note header, before insert and before update. Both hooks
 * initialize a CentralCabecalhoNota with the new header and apply the change from the old to the
 * new negotiation type. They then pass the approval requests and messages it collected to the
 * context's rule bus. The update also recomputes the flex discount or surcharge and calls
 * LiberacaoHelper.verificarLiberacaoEvento44.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;

public class AlteracaoTipVenda extends RegraAdapter
{
  @Override
  public void beforeInsert(ContextoRegra ctx)
    throws Exception
  {
    ModifingFields modFields = ctx.getPrePersistEntityState().getModifingFields();
    if (modFields.containsKey("CODTIPVENDA"))
    {
      CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
      centralCabecalhoNota.inicializaNota(ctx.getPrePersistEntityState().getNewVO());
      // The flag is true here and false in beforeUpdate; apart from that flag, the two calls
      // receive the same arguments.
      centralCabecalhoNota.alteraTipoNegociacao(ctx.getPrePersistEntityState().getNewVO(), ctx.getPrePersistEntityState().getOldVO(), true);

      ctx.getBarramentoRegra().addLiberacaoSolicitada(centralCabecalhoNota.getLiberacoesSolicitadas());
      ctx.getBarramentoRegra().addMensagem(centralCabecalhoNota.getMensagens());
    }
  }

  @Override
  public void beforeUpdate(ContextoRegra ctx)
    throws Exception
  {
    ModifingFields modFields = ctx.getPrePersistEntityState().getModifingFields();
    if (modFields.containsKey("CODTIPVENDA"))
    {
      DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

      CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();

      centralCabecalhoNota.inicializaNota(cabVO);
      centralCabecalhoNota.alteraTipoNegociacao(cabVO, ctx.getPrePersistEntityState().getOldVO(), false);
      centralCabecalhoNota.calculaDescontoAcrescimoFlex(ctx.getPrePersistEntityState().getNewVO());

      ctx.getBarramentoRegra().addLiberacaoSolicitada(centralCabecalhoNota.getLiberacoesSolicitadas());
      ctx.getBarramentoRegra().addMensagem(centralCabecalhoNota.getMensagens());

      // This runs only when CODTIPVENDA changed, and only after the messages and approval requests
      // have been passed to the bus.
      LiberacaoHelper.verificarLiberacaoEvento44(cabVO);
    }
  }
}
