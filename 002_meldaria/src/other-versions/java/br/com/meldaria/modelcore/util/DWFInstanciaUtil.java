/*
 * Provides two static helpers over the entity facades. One reads the field-link value objects
 * between an origin instance and a destination instance; when the origin has a parent, the lookup
 * goes through that parent. The other builds in-memory entity metadata for a given name, attaches
 * a default listener to it, and registers it with the DWF facade.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.metadata.EntityMetadataImpl;
import br.com.meldaria.jape.metadata.EntityRuntimeImpl;
import br.com.meldaria.jape.metadata.EventListener;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.DataDictionaryException;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.dwfdata.listeners.TabelasAdicionaisDefaultListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class DWFInstanciaUtil {
	/**
	 * Returns an empty list when the destination is null, without touching the origin. Otherwise
	 * it loads the origin by primary key and converts each matching link entity into its value
	 * object. Any exception is handed to DataDictionaryException.throwMe, and the null return only
	 * runs if that call returns normally.
	 */
	public static Collection getLigacoes(BigDecimal numeroInstOrigem, BigDecimal numeroInstDestino) throws DataDictionaryException {
		try {
			Collection result = new ArrayList();
			if (numeroInstDestino != null) {
				InstanciaVO instOrigVO = (InstanciaVO) EntityFacadeFactory.getCoreFacade().findEntityByPrimaryKey("dd.Instancia",numeroInstOrigem).getValueObject();
				// The origin side of the query is the parent number when one exists. For example,
				// origin 7 with parent 3 searches links whose origin is 3; origin 7 with no parent
				// searches with 7.
				FinderWrapper finder = new FinderWrapper("dd.LigacaoCampo",null,"this.numInstanciaOrigem = ? and this.numInstanciaDestino = ?",new Object[]{instOrigVO.getNumeroPai() == null ? instOrigVO.getNumero() : instOrigVO.getNumeroPai(), numeroInstDestino });
				Collection ligacoes = EntityFacadeFactory.getCoreFacade().findByDynamicFinder(finder);
				Iterator ite = ligacoes.iterator();
				while (ite.hasNext()) {
					result.add(((PersistentLocalEntity) ite.next()).getValueObject());
				}
			}
			
			return result;
		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
			return null;
		}	
	}
	
	/**
	 * Builds metadata whose main object is the entity's own name, with entity beans turned off,
	 * commit type 1 and a runtime of (true, 500, 20). It then adds the listener and registers the
	 * result.
	 */
	public static void registrarInstancia(String nomeEntidade) {		
				
		//Criando Listener
		EventListener tabAdicionaisEventListenerElem = new EventListener() {

			public String getClassName() {					
				return TabelasAdicionaisDefaultListener.class.getName();			
			}

			public Map getExcludeMethods() {
				return null;
			}

			public Map getIncludeMethods() {
				return null;
			}
			
			public PersistenceEventListener getListenerInstance(){
				return null;
			}
			
			public void setListenerInstance(PersistenceEventListener listener){}
		};
		
		//Criando Entidade
		EntityMetadataImpl entity = new EntityMetadataImpl(nomeEntidade);		
		entity.setMainObject(nomeEntidade);
		entity.setUseEntityBean(false);
		entity.setCommitType(1);   
		entity.setRuntime(new EntityRuntimeImpl(true, 500, 20));		
		entity.getEventListeners().add((EventListener)tabAdicionaisEventListenerElem);
		
		//Registrando entidade no Jape
		EntityFacadeFactory.getDWFFacade().registryEntity(entity);
	}
	
}
