/*
 * Fills the subcontrol of each loaded screen control according to its type, looking the record up
 * by the control's number through the core facade. DS controls get their dd.Tela record, CP
 * controls their dd.CampoTela record and GR controls their dd.GridTela record, and other types are
 * left unchanged. For grids it also attaches the root instance of the presentation screen,
 * obtained through getInstanciaRootTela, which keeps a per-listener cache guarded by
 * synchronization. Lookups that find nothing become registered PersistenceException errors.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class ControleTelaListener extends PersistenceEventAdapter {

	/**
	 * Maps a screen id to its root InstanciaVO. BigDecimal keys compare scale too, so 10 and 10.0
	 * are different entries, and the only access holds this map's lock.
	 */
	private Map rootInstancesCache = new HashMap();

	/**
	 * Método invocado logo após qualquer <code>VO</code> ter sido carregado. Este
	 * método traz a entidade subordinada ao controle caso este não seja um controle
	 * de tela apenas.
	 */
	public void afterLoadValueObject(PersistenceEvent event) throws Exception {

		// The event's VO is expected to be a ControleTelaVO; the cast fails with any other type.
		ControleTelaVO vo = (ControleTelaVO) event.getVo();
		if ("DS".equals(vo.getTipo())) {
			try {
				EntityFacade efacade = EntityFacadeFactory.getCoreFacade();
				PersistentLocalEntity tela = efacade.findEntityByPrimaryKey("dd.Tela", new Object[] { vo.getNumero() });
				vo.setSubControle(tela.getValueObject());
			} catch (FinderException e) {
				// CORE_E04986 marks a missing subcontrol in all three branches, and other
				// exceptions go through PersistenceException.throwMe.
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04986",
						new PersistenceException("Subcontrole não encontrado para o Controle " + vo.getNumero() + " ("
								+ vo.getDescricao() + ")."));
			} catch (Exception e) {
				PersistenceException.throwMe(e);
			}
		} else if ("CP".equals(vo.getTipo())) {
			try {
				EntityFacade efacade = EntityFacadeFactory.getCoreFacade();
				PersistentLocalEntity campo = efacade.findEntityByPrimaryKey("dd.CampoTela",
						new Object[] { vo.getNumero() });
				vo.setSubControle(campo.getValueObject());
			} catch (FinderException e) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04986",
						new PersistenceException("Subcontrole não encontrado para o Controle " + vo.getNumero() + " ("
								+ vo.getDescricao() + ")."));
			} catch (Exception e) {
				PersistenceException.throwMe(e);
			}
		} else if ("GR".equals(vo.getTipo())) {
			try {
				EntityFacade efacade = EntityFacadeFactory.getCoreFacade();
				PersistentLocalEntity grid = efacade.findEntityByPrimaryKey("dd.GridTela",
						new Object[] { vo.getNumero() });
				GridTelaVO gridVO = (GridTelaVO) grid.getValueObject();
				// A grid must name a presentation control; without one, loading fails with
				// CORE_E04987.
				BigDecimal controleApres = gridVO.getNumeroControleApres();
				if (controleApres == null) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04987",
							new PersistenceException("Componente de grid sem controle de apresentação:"
									+ gridVO.getNumeroControle()));
				}
				// Null here means the presentation screen was not found or has no instance, which
				// is reported as CORE_E04988.
				InstanciaVO rootInstVO = this.getInstanciaRootTela(controleApres);
				if (rootInstVO == null) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04988",
							new PersistenceException("Componente Grid (" + gridVO.getNumeroControle()
									+ ") faz referência à uma tela não definida ou não configurada como DS: "
									+ gridVO.getNumeroControleApres()));
				}
				gridVO.setInstancia(rootInstVO);
				vo.setSubControle(gridVO);
			} catch (FinderException e) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04986",
						new PersistenceException("Subcontrole não encontrado para o Controle " + vo.getNumero() + " ("
								+ vo.getDescricao() + ")."));
			} catch (Exception e) {
				PersistenceException.throwMe(e);
			}
		}
	}

	private InstanciaVO getInstanciaRootTela(BigDecimal idTela) throws Exception {

		InstanciaVO vo = null;

		// Lookup and insertion run under one lock, so concurrent loads of the same screen query
		// the entity only once.
		synchronized (rootInstancesCache) {

			vo = (InstanciaVO) rootInstancesCache.get(idTela);
			if (vo == null) {
				try {
					EntityFacade efacade = EntityFacadeFactory.getCoreFacade();
					PersistentLocalEntity tela = efacade.findEntityByPrimaryKey("dd.Tela", new Object[] { idTela });
					vo = ((TelaVO) tela.getValueObject()).getInstancia();
					// A null instance is stored, but it is still reloaded next time, since a null
					// from get counts as a miss.
					rootInstancesCache.put(idTela, vo);
				} catch (FinderException e) {
				}
			}
		}

		// A screen that cannot be found is not cached, so each later call looks it up again, and
		// the caller receives null.
		return vo;
	}
}
