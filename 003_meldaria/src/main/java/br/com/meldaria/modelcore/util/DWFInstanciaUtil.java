/*
 * Static helpers around data-dictionary instances, both reached through EntityFacadeFactory. One
 * looks up field links between an origin instance and a destination instance. The other registers
 * an entity's metadata in memory through the DWF facade, with a fixed listener and fixed runtime
 * settings. Errors during the lookup are passed to DataDictionaryException.throwMe.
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

/**
 * Essa classe encapsula algumas rotinas relacionadas aos Dicionário de Dados (instância de Tela, menu, etc)
 * 
 */
public class DWFInstanciaUtil
{

	/**
	 * Returns an empty list when numeroInstDestino is null, without querying. Otherwise it loads
	 * the origin instance first, so that its parent number, when present, replaces its own number
	 * in the filter. For example, origin 15 with parent 10 searches numInstanciaOrigem = 10. Each
	 * matching entity is unwrapped to its value object.
	 */
	@SuppressWarnings("unchecked")
	public static Collection getLigacoes(BigDecimal numeroInstOrigem, BigDecimal numeroInstDestino)
			throws DataDictionaryException
	{
		try
		{
			Collection result = new ArrayList();
			if (numeroInstDestino != null)
			{
				InstanciaVO instOrigVO = (InstanciaVO) EntityFacadeFactory.getCoreFacade().findEntityByPrimaryKey(
						"dd.Instancia", numeroInstOrigem).getValueObject();
				FinderWrapper finder = new FinderWrapper("dd.LigacaoCampo", null,
						"this.numInstanciaOrigem = ? and this.numInstanciaDestino = ?", new Object[] {
								(instOrigVO.getNumeroPai() == null ? instOrigVO.getNumero() : instOrigVO.getNumeroPai()),
								numeroInstDestino });
				Collection ligacoes = EntityFacadeFactory.getCoreFacade().findByDynamicFinder(finder);
				Iterator ite = ligacoes.iterator();
				while (ite.hasNext())
				{
					result.add(((PersistentLocalEntity) ite.next()).getValueObject());
				}
			}
			return result;
		} catch (Exception e)
		{
			DataDictionaryException.throwMe(e);
		}
		return null;
	}

	/**
	 * Registra a entidade em memória.
	 */
	@SuppressWarnings("unchecked")
	public static void registrarInstancia(String nomeEntidade)
	{
		// Anonymous listener descriptor that only supplies the TabelasAdicionaisDefaultListener
		// class name. It returns null for the include map, the exclude map and the listener
		// instance, and it ignores setListenerInstance.
		EventListener tabAdicionaisEventListenerElem = new EventListener()
		{
			@Override
			public String getClassName()
			{
				return TabelasAdicionaisDefaultListener.class.getName();
			}

			@Override
			public Map getExcludeMethods()
			{
				return null;
			}

			@Override
			public Map getIncludeMethods()
			{
				return null;
			}

			@Override
			public PersistenceEventListener getListenerInstance()
			{
				return null;
			}

			@Override
			public void setListenerInstance(PersistenceEventListener pel)
			{
			}
		};

		// The same name is used as both the metadata name and its main object.
		EntityMetadataImpl entity = new EntityMetadataImpl(nomeEntidade);
		entity.setMainObject(nomeEntidade);
		entity.setUseEntityBean(false);
		entity.setCommitType(1);

		entity.setRuntime(new EntityRuntimeImpl(true, 500, 20));
		entity.getEventListeners().add(tabAdicionaisEventListenerElem);
		// Registration happens after the listener is added, so the registered metadata already
		// carries it.
		EntityFacadeFactory.getDWFFacade().registryEntity(entity);

	}
}
