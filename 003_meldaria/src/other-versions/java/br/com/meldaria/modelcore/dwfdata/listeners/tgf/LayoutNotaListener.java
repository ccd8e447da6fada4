/*
 * Keeps layout rows consistent with each other and with the TipoOperacao records that reference
 * them through NULAYOUT. Inserts, and updates that change TIPMOV or PADRAO, go through
 * validaLayoutPadraoMovimento. That method rejects a second PADRAO "S" layout for the same TIPMOV
 * and MODULO. A TIPMOV change is refused while any TipoOperacao points at the layout, and a delete
 * first clears NULAYOUT on every such record.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public class LayoutNotaListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        this.validaLayoutPadraoMovimento((DynamicVO) event.getVo(), event.getJdbcWrapper());
    }

    private void validaLayoutPadraoMovimento(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
        // Only layouts being marked as default are checked; with PADRAO other than "S", there is
        // nothing to clash with.
        if ("S".equals(vo.getProperty("PADRAO"))) {
            BigDecimal nuLayout = (BigDecimal) vo.getProperty("NULAYOUT");
            String tipMov = (String) vo.getProperty("TIPMOV");
            BigDecimal modulo = (BigDecimal) vo.getProperty("MODULO");
            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.appendSql("SELECT 1 FROM TGFLAY WHERE TIPMOV = ? AND PADRAO = 'S' AND MODULO = ?");
            nativeSql.addParameter(tipMov);
            nativeSql.addParameter(modulo);
            // NULAYOUT may still be null on insert. When it is present, the row's own number is
            // excluded, so re-saving the current default is not seen as a duplicate.
            if (nuLayout != null) {
                nativeSql.appendSql(" AND NULAYOUT <> ?");
                nativeSql.addParameter(nuLayout);
            }
            if (nativeSql.executeQuery().next()) {
                throw new PersistenceException("Já existe padrão para este tipo de movimento.");
            }
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO layoutNotaVO = (DynamicVO) event.getVo();
        ModifingFields modifingFields = event.getModifingFields();

        // When TIPMOV and PADRAO both change, this branch already runs the default check, so
        // skipping the else-if below loses nothing.
        if (modifingFields.isModifing("TIPMOV")) {
            BigDecimal nuLayout = (BigDecimal) layoutNotaVO.getProperty("NULAYOUT");
            String tipMov = (String) layoutNotaVO.getProperty("TIPMOV");

            Collection<?> tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.NULAYOUT = ?", new Object[] {nuLayout}));

            if (!tops.isEmpty()) {
                throw new IllegalStateException(new StringBuilder().append("Existem TOPs vinculadas ao layout \"").append(nuLayout)
                                                                  .append("\" com o tipo de movimento \"").append(tipMov)
                                                                  .append("\". É necessário remover as TOPs para alterar o tipo de movimento.").toString());
            }
            // Reached only when no TipoOperacao references the layout, since the check above
            // throws otherwise.
            this.validaLayoutPadraoMovimento(layoutNotaVO, event.getJdbcWrapper());
        } else if (modifingFields.isModifing("PADRAO")) {
            this.validaLayoutPadraoMovimento(layoutNotaVO, event.getJdbcWrapper());
        }
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO layoutNotaVO = (DynamicVO) event.getVo();
        Collection<PersistentLocalEntity> topsEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.NULAYOUT = ?",
                new Object[] {layoutNotaVO.getProperty("NULAYOUT")}));
        // Each referencing TipoOperacao is written back with NULAYOUT null before the layout row
        // is removed, so none is left pointing at a deleted layout.
        for (PersistentLocalEntity topEntity : topsEntity) {
            DynamicVO topVO = (DynamicVO) topEntity.getValueObject();
            topVO.setProperty("NULAYOUT", null);
            topEntity.setValueObject((EntityVO) topVO);
        }
    }

}
