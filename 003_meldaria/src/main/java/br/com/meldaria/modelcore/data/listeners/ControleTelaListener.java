/*
 * Attaches a sub-control to each screen control as it is loaded, chosen by the control's type.
 * Type DS gets a dd.Tela, CP a dd.CampoTela and GR a dd.GridTela, each fetched through the core
 * facade with the control's own number as primary key. A grid is also linked to the root instance
 * of the screen named by its presentation control, and that instance is looked up once per screen
 * id through a synchronized cache. Controls of any other type get no sub-control.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.GridTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.TelaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class ControleTelaListener extends PersistenceEventAdapter
{
    /**
     * Maps a screen id (BigDecimal) to its root InstanciaVO. Access is synchronized on the map
     * itself.
     */
    private Map rootInstancesCache;
    
    
    
    public ControleTelaListener()
    {
        rootInstancesCache = new HashMap();
    }
    /**
     * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterLoadValueObject(br.com.meldaria.jape.event.PersistenceEvent)
     */
    public void afterLoadValueObject(PersistenceEvent event) throws Exception
    {
        ControleTelaVO vo = (ControleTelaVO) event.getVo();
                        
        if ("DS".equals(vo.getTipo()))
        {
            try
            {
                EntityFacade efacade = EntityFacadeFactory.getCoreFacade();
                PersistentLocalEntity tela = efacade.findEntityByPrimaryKey("dd.Tela", new Object[] { vo.getNumero() });

                vo.setSubControle(tela.getValueObject());
            }
            catch (FinderException e)
            {
                throw new PersistenceException("Subcontrole não encontrado para o Controle " + 
                        vo.getNumero() + " (" + vo.getDescricao() + ").");
            }
            catch (Exception e)
            {
                PersistenceException.throwMe(e);
            }

            
        }
        else if ("CP".equals(vo.getTipo()))
        {
            try
            {
                EntityFacade efacade = EntityFacadeFactory.getCoreFacade();
                PersistentLocalEntity campo = efacade.findEntityByPrimaryKey("dd.CampoTela", new Object[] { vo.getNumero() });

                vo.setSubControle(campo.getValueObject());
            }
            catch (FinderException e)
            {
                throw new PersistenceException("Subcontrole não encontrado para o Controle " + 
                        vo.getNumero() + " (" + vo.getDescricao() + ").");
            }
            catch (Exception e)
            {
                PersistenceException.throwMe(e);
            }
            
        }
        else if ("GR".equals(vo.getTipo()))
        {
            try
            {
                EntityFacade efacade = EntityFacadeFactory.getCoreFacade();
                PersistentLocalEntity grid = efacade.findEntityByPrimaryKey("dd.GridTela", new Object[] { vo.getNumero() });

                GridTelaVO gridVO = (GridTelaVO) grid.getValueObject();
                // A grid must name the screen that presents it, because that id is the only route
                // to a root instance.
                if (gridVO.getNumeroControleApres() == null)
                {
                    throw new PersistenceException("Componente de grid sem controle de apresentação:" + gridVO.getNumeroControle());
                }
                
                
                
                // Returns null when no dd.Tela exists for that id, which the check below reports
                // as an undefined or non-DS screen.
                InstanciaVO rootInstVO = getInstanciaRootTela(gridVO.getNumeroControleApres());
                if (rootInstVO == null)
                {
                    throw new PersistenceException("Componente Grid (" + gridVO.getNumeroControle() + ") faz referência à uma tela não definida ou não configurada como DS: " + gridVO.getNumeroControleApres());
                }
                
                // The grid VO gets its root instance before it becomes the sub-control.
                gridVO.setInstancia(rootInstVO);
                
                vo.setSubControle(gridVO);
            }
            catch (FinderException e)
            {
                throw new PersistenceException("Subcontrole não encontrado para o Controle " + 
                        vo.getNumero() + " (" + vo.getDescricao() + ").");
            }
            catch (Exception e)
            {
                PersistenceException.throwMe(e);
            }
        }       
    }
    
        
    private InstanciaVO getInstanciaRootTela(BigDecimal idTela) throws Exception
    {
        InstanciaVO vo = null;
        
        synchronized (rootInstancesCache)
        {
            vo = (InstanciaVO) rootInstancesCache.get(idTela);

            // The lookup and the put happen under one lock, so concurrent loads of one screen
            // query the facade once. A screen that is not found yields null and leaves no entry,
            // so the next call queries the facade again.
            if (vo == null)
            {
                try
                {
                    EntityFacade efacade = EntityFacadeFactory.getCoreFacade();
                    vo = ((TelaVO) efacade.findEntityByPrimaryKey("dd.Tela", new Object[] {idTela}).getValueObject()).getInstancia();
                    
                    rootInstancesCache.put(idTela, vo);
                }
                catch (FinderException e)
                {
                    //faz nada;
                }
            }            
        }
        
        return vo;
    }
    
    
}
