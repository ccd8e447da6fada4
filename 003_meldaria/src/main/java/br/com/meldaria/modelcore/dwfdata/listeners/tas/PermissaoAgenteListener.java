package br.com.meldaria.modelcore.dwfdata.listeners.tas;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class PermissaoAgenteListener
  extends PersistenceEventAdapter
{
  public void afterUpdate(PersistenceEvent event)
    throws Exception
  {
    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    DynamicVO updateVO = (DynamicVO)event.getVo();
    
    // Fetches the permission rows whose ID matches the updated row's ID.
    Collection<DynamicVO> permissaoVOs = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("PermissaoAgente", "this.ID = ?", new Object[] { updateVO.asString("ID") }));
    
    // The agent is permitted when every row is S, and denied as soon as any row is N, which stops
    // the loop. S,S gives A and S,N gives I. S plus any other value with no N changes nothing. An
    // empty result leaves permitido true, so the agent becomes A.
    boolean permitido = true;
    boolean negado = false;
    for (DynamicVO permissaoVO : permissaoVOs) {
      if ("S".equals(permissaoVO.asString("AUTORIZADO"))) {
        continue;
      }
      permitido = false;
      if ("N".equals(permissaoVO.asString("AUTORIZADO")))
      {
        negado = true;
        break;
      }
    }
    


    if ((permitido) || (negado)) {
      PersistentLocalEntity agenteEntity = dwfFacade.findEntityByPrimaryKey("Agente", updateVO.asString("ID"));
      DynamicVO agenteVO = (DynamicVO)agenteEntity.getValueObject();
      agenteVO.setProperty("STATUS", permitido ? "A" : "I");
      agenteEntity.setValueObject((EntityVO)agenteVO);
    }
  }
}
