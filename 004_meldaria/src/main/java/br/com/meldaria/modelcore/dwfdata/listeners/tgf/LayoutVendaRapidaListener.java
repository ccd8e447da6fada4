/*
 * Rejects saving a quick-sale layout as default while another default row exists in TGFLVR, and on
 * delete detaches the layout from the operation types that reference it. Insert and update both
 * send the saved row to validaLayoutPadrao, which counts other default rows with a native query on
 * the event's JDBC connection. Delete loads TipoOperacao entities by NULAYOUTCVR and clears that
 * link before the layout row is removed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class LayoutVendaRapidaListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validaLayoutPadrao((DynamicVO) event.getVo(), event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validaLayoutPadrao((DynamicVO) event.getVo(), event.getJdbcWrapper());
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO layoutNotaVO = (DynamicVO) event.getVo();
        
        // Finds each operation type whose NULAYOUTCVR references the layout being deleted; an
        // empty result leaves nothing to update.
        Collection<PersistentLocalEntity> topsEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
                new FinderWrapper("TipoOperacao", "this.NULAYOUTCVR = ?",
                        new Object[] { layoutNotaVO.getProperty("NULAYOUT") }));
        
        for (PersistentLocalEntity topEntity : topsEntity) {
            DynamicVO topVO = (DynamicVO) topEntity.getValueObject();
            // Clears the link and writes the VO back to the entity, so no operation type keeps
            // pointing at the removed layout.
            topVO.setProperty("NULAYOUTCVR", null);
            topEntity.setValueObject((EntityVO) topVO);
        }
    }

    private void validaLayoutPadrao(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
        // Only rows saved as default ('S') are checked; any other value, including null, skips the
        // query.
        if ("S".equals(vo.getProperty("PADRAO"))) {
            BigDecimal nuLayout = vo.asBigDecimal("NULAYOUT");
            
            NativeSql nativeSql = null;
            try {
                nativeSql = new NativeSql(jdbc);
                nativeSql.appendSql("SELECT COUNT(*) AS QTD FROM TGFLVR WHERE PADRAO = 'S'");
                // On insert NULAYOUT may still be null, and then no row is excluded. When it is
                // set, excluding it stops an update of the current default from counting itself.
                // Example: layout 5 is already default, so updating layout 5 counts defaults other
                // than 5 and gets 0.
                if (nuLayout != null) {
                    nativeSql.appendSql(" AND NULAYOUT <> :NULAYOUT");
                    nativeSql.setNamedParameter("NULAYOUT", nuLayout);
                }

                ResultSet rs = nativeSql.executeQuery();

                // Any other default row (QTD > 0) aborts the save with a registered persistence
                // error.
                if (rs.next() && rs.getInt("QTD") > 0) {
                    throw (PersistenceException) SKError
                            .registry(
                                    TSLevel.ERROR,
                                    "CORE_E07084",
                                    new PersistenceException(
                                            "Já existe um layout padrão."));
                }
            } finally {
                // Query resources are released whether the count passed or the exception was
                // thrown.
                NativeSql.releaseResources(nativeSql);
            }
        }
    }

}
