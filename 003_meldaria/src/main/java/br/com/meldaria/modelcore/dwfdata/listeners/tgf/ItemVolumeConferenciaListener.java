/*
 * Runs after an item is deleted from a conference. It removes that conference's volumes that no
 * TGFIVC row references any more, then renumbers ORDEM on the volumes that remain. A JapeSession
 * property can keep the volume whose ORDEM matches it from being removed. Removal must run before
 * renumbering, so the new ORDEM values leave no gaps where deleted volumes were.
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

    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Remove os volumes da conferencia, caso ele não esteja vinculado a nenhum item
        BigDecimal nroVolume = (BigDecimal) JapeSession.getProperty("br.com.meldaria.volume.conferencia.atual", BigDecimal.valueOf(-1));
        FinderWrapper finderVolume = new FinderWrapper("VolumeConferencia", "this.NUCONF = ? AND (? = -1 OR this.ORDEM <> ?) AND " +
                "NOT EXISTS(SELECT 1 FROM TGFIVC IVC WHERE IVC.NUCONF = this.NUCONF AND IVC.SEQVOL = this.SEQVOL) ", 
                new Object[]{vo.asBigDecimal("NUCONF"), nroVolume, nroVolume});
        dwfEntityFacade.removeByCriteria(finderVolume);

        this.atualizarOrdemVolumes(vo.asBigDecimal("NUCONF"));
    }

    /**
     * Atualiza a ordem dos volumes de uma conferencia
     */
    private void atualizarOrdemVolumes(BigDecimal nuConf) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Busca todos os volumes da conferencia, ordenados pela sequencia.
        FinderWrapper finder = new FinderWrapper("VolumeConferencia", "this.NUCONF = ?", new Object[]{nuConf});
        finder.setOrderBy("this.SEQVOL");
        Collection volumes = dwfEntityFacade.findByDynamicFinder(finder);

        // The counter starts at 1 and goes up once per volume in SEQVOL order; for example,
        // surviving SEQVOL 1, 3 and 4 get ORDEM 1, 2 and 3.
        int sequenciaNroVolume = 1;
        DynamicVO volumeVO;
        PersistentLocalEntity persistentVolume;
        if (!volumes.isEmpty()) {
            //Corrigir a ordem do volume
            Iterator ite = volumes.iterator();
            while (ite.hasNext()) {
                persistentVolume = (PersistentLocalEntity) ite.next();
                volumeVO = (DynamicVO) persistentVolume.getValueObject();
                volumeVO.setProperty("ORDEM", BigDecimal.valueOf(sequenciaNroVolume));
                persistentVolume.setValueObject((EntityVO) volumeVO);
                sequenciaNroVolume++;
            }
        } 
    }
}
