/*
 * After a conference item is deleted, removes that conference's volumes left without items and
 * renumbers the remaining ones.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class ItemVolumeConferenciaListener extends PersistenceEventAdapter {

	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Session property holding the volume currently in use; -1 when unset, which turns off the
		// exclusion in the finder below.
		BigDecimal nroVolume = (BigDecimal) JapeSession.getProperty("br.com.meldaria.volume.conferencia.atual", BigDecimal.valueOf(-1));
		
		// Deletes volumes of the same NUCONF with no TGFIVC row on their SEQVOL, except the one
		// whose ORDEM equals the current volume number. The "? = -1 OR" clause makes that
		// exception apply only when a number was set.
		FinderWrapper finderVolume = new FinderWrapper("VolumeConferencia", "this.NUCONF = ? AND (? = -1 OR this.ORDEM <> ?) AND NOT EXISTS(SELECT 1 FROM TGFIVC IVC WHERE IVC.NUCONF = this.NUCONF AND IVC.SEQVOL = this.SEQVOL) ",
				new Object[] { vo.asBigDecimal("NUCONF"), nroVolume, nroVolume });
		dwfEntityFacade.removeByCriteria(finderVolume);

		atualizarOrdemVolumes(vo.asBigDecimal("NUCONF"));
	}

	/**
	 * Rewrites ORDEM as 1, 2, 3 in SEQVOL order for all remaining volumes. For example, surviving
	 * SEQVOL 1, 3, 4 get ORDEM 1, 2, 3, closing gaps left by removals.
	 */
	private void atualizarOrdemVolumes(BigDecimal nuConf) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity persistentVolume;
		EntityVO volumeVO;

		FinderWrapper finder = new FinderWrapper("VolumeConferencia", "this.NUCONF = ?", new Object[] { nuConf });
		finder.setOrderBy("this.SEQVOL");

		Collection volumes = dwfEntityFacade.findByDynamicFinder(finder);

		int sequenciaNroVolume = 1;
		if (!volumes.isEmpty()) {
			for (Iterator ite = volumes.iterator(); ite.hasNext();) {
				persistentVolume = (PersistentLocalEntity) ite.next();
				volumeVO = (EntityVO) ((DynamicVO) persistentVolume.getValueObject());
				((DynamicVO) volumeVO).setProperty("ORDEM", BigDecimal.valueOf(sequenciaNroVolume));
				persistentVolume.setValueObject(volumeVO);
				sequenciaNroVolume++;
			}

		}
	}
}
