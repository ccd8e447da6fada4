/*
 * Keeps the SEQITP order of items within a package (NUPAC). A new item is numbered one past the
 * highest existing sequence. An update flagged through session properties moves an item one place
 * up or down by swapping sequence numbers with a neighbour. The move flags are read from the
 * session, so the caller sets them before the update; when neither is set, updates pass through
 * unchanged.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class ItensPacoteCRUDListener extends CRUDServiceListenerAdapter {

    @Override
    public void beforeInsert(DynamicVO vo) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql queUltimoItem = new NativeSql(jdbc);
            // MAX over an empty package returns one row holding SQL NULL, which getInt reads as 0,
            // so the first item gets 1; the else branch runs only if no row is returned.
            queUltimoItem.appendSql("SELECT MAX(SEQITP) FROM TSSITP WHERE NUPAC = :NUPAC");
            queUltimoItem.setNamedParameter("NUPAC", vo.asBigDecimal("NUPAC"));
            ResultSet rsQueUltimoItem = queUltimoItem.executeQuery();
            if (rsQueUltimoItem.next()) {
                vo.setProperty("SEQITP", new BigDecimal(rsQueUltimoItem.getInt(1) + 1));
            } else {
                vo.setProperty("SEQITP", BigDecimal.ONE);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    @Override
    public void beforeUpdate(DynamicVO vo) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Move up: the item takes SEQITP - 1, and the item currently holding that number is given
        // the old SEQITP, e.g. items 2 and 3 swap places when 3 moves up. If no item holds SEQITP
        // - 1, nothing changes.
        if (JapeSession.getPropertyAsBoolean("ItensPacote.MOVE_UP", Boolean.FALSE)) {
            BigDecimal nupac = vo.asBigDecimal("NUPAC");
            BigDecimal ordemCorrente = vo.asBigDecimal("SEQITP");
            BigDecimal novaOrdem = ordemCorrente.subtract(BigDecimal.ONE);
            FinderWrapper finder = new FinderWrapper("ItensPacote", "this.NUPAC = ? AND this.SEQITP <= ?", new Object[] { nupac,  novaOrdem});
            finder.setOrderBy("this.SEQITP DESC");
            Collection<PersistentLocalEntity> entitys = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItensPacote", "this.NUPAC = ? AND this.SEQITP = ?", new Object[] { nupac, novaOrdem }));
            if (!entitys.isEmpty()) {
                vo.setProperty("SEQITP", novaOrdem);
                PersistentLocalEntity itemAnteriorEntity = entitys.iterator().next();
                DynamicVO itemAnteriorVO = (DynamicVO) itemAnteriorEntity.getValueObject();
                itemAnteriorVO.setProperty("SEQITP", ordemCorrente);
                // The neighbour is written through its own entity, while the moved item's new
                // number is left in vo for the update in progress.
                itemAnteriorEntity.setValueObject((EntityVO) itemAnteriorVO);
            }
        } else if (JapeSession.getPropertyAsBoolean("ItensPacote.MOVE_DOWN", Boolean.FALSE)) {
            BigDecimal nupac = vo.asBigDecimal("NUPAC");
            BigDecimal ordemCorrente = vo.asBigDecimal("SEQITP");
            BigDecimal novaOrdem = ordemCorrente.add(BigDecimal.ONE);
            // Move down looks for the nearest item at or after SEQITP + 1, ordered ascending, and
            // swaps with the first one found; the moved item always takes SEQITP + 1, even when
            // that neighbour has a higher number.
            FinderWrapper finder = new FinderWrapper("ItensPacote", "this.NUPAC = ? AND this.SEQITP >= ?", new Object[] { nupac,  novaOrdem});
            finder.setOrderBy("this.SEQITP");
            Collection<PersistentLocalEntity> entitys = dwfEntityFacade.findByDynamicFinder(finder);
            if (!entitys.isEmpty()) {
                vo.setProperty("SEQITP", novaOrdem);
                PersistentLocalEntity itemAnteriorEntity = entitys.iterator().next();
                DynamicVO itemAnteriorVO = (DynamicVO) itemAnteriorEntity.getValueObject();
                itemAnteriorVO.setProperty("SEQITP", ordemCorrente);
                itemAnteriorEntity.setValueObject((EntityVO) itemAnteriorVO);
            }
        }
    }
}
