/*
 * Keeps route vehicle categories versioned rather than edited in place. On insert it checks the
 * category exists in TGFVEI, then deactivates the route's active rows for that category. On update
 * it inserts a clone holding the new values as a separate record and publishes its key in the
 * session. It then reverts the current row to its old values and marks it inactive. The IGNORE
 * session flag is the shared state that keeps these internal writes from re-entering the
 * versioning logic.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class CategoriasRotaListener extends PersistenceEventAdapter {

    /**
     * Session flag key; while it is TRUE, beforeUpdate returns without versioning.
     */
    public static final String IGNORE = CategoriasRotaListener.class.getName() + ".ignore.clone";

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        NativeSql nativeSQL = new NativeSql(event.getJdbcWrapper());
        StringBuffer sql = new StringBuffer("");
        sql.append("SELECT DISTINCT CATEGORIA ");
        sql.append("FROM TGFVEI ");
        sql.append("WHERE CATEGORIA = ? ");
        sql.append("ORDER BY 1 ");

        nativeSQL.addParameter(vo.getProperty("CATEGORIA"));
        nativeSQL.appendSql(sql.toString());
        ResultSet rs = nativeSQL.executeQuery();

        // No TGFVEI vehicle with this category means the category is rejected before anything is
        // written.
        if (!rs.next()) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03330", new PersistenceException("Categoria de veículo inválida"));
        }

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            // Raised around the deactivation loop so these updates are not themselves cloned by
            // beforeUpdate.
            JapeSession.putProperty(CategoriasRotaListener.IGNORE, Boolean.TRUE);

            // Inativa as categorias ativas já existentes para a mesma rota
            FinderWrapper finder = new FinderWrapper("CategoriasRota", "this.CODROTA = ? AND this.CATEGORIA = ? AND this.ATIVO = 'S' ", new Object[]{vo.getProperty("CODROTA"), vo.getProperty("CATEGORIA")});
            Collection<PersistentLocalEntity> entityCollection = dwfEntityFacade.findByDynamicFinder(finder);
            for (PersistentLocalEntity entity : entityCollection) {
                DynamicVO categoriaVO = (DynamicVO) entity.getValueObject();
                categoriaVO.setProperty("ATIVO", "N");
                entity.setValueObject((EntityVO) categoriaVO);
            }
        } finally {
            // The flag is reset to FALSE here rather than restored to its earlier value.
            JapeSession.putProperty(CategoriasRotaListener.IGNORE, Boolean.FALSE);
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        // A missing flag defaults to FALSE, so ordinary updates are versioned.
        if ((Boolean) JapeSession.getProperty(IGNORE, Boolean.FALSE)) {
            return;
        }

        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO vo = (DynamicVO) event.getVo();
        ModifingFields modifingFields = event.getModifingFields();

        // A alteração gera um novo registro com os dados novos; o registro atual volta aos dados antigos e é inativado
        DynamicVO cloneVO = vo.buildClone();
        // The alteration date and primary key are cleared so the clone is created as its own row
        // rather than targeting the current one.
        cloneVO.setProperty("DTALTER", null);
        cloneVO.setPrimaryKey(null);

        // The previous flag value, possibly null, is saved and put back afterwards so an enclosing
        // caller's setting survives.
        Boolean oldIgnoreProperty = (Boolean) JapeSession.getProperty(IGNORE);
        try {
            JapeSession.putProperty(IGNORE, Boolean.TRUE);
            PersistentLocalEntity catRatEntity = entityFacade.createEntity("CategoriasRota", (EntityVO) cloneVO);
            // The generated key of the new version is published under this session key.
            JapeSession.putProperty("CategoriasRota.NEW_KEY", catRatEntity.getPrimaryKey());
        } finally {
            JapeSession.putProperty(IGNORE, oldIgnoreProperty);
        }

        // Every property of the pre-update VO is copied onto the event VO, undoing the user's
        // edits on the current row.
        DynamicVO cloneVO2 = (DynamicVO) event.getOldVO();
        Iterator iterator = cloneVO2.iterator();
        while (iterator.hasNext()) {
            VOProperty voProperty = (VOProperty) iterator.next();
            vo.setProperty(voProperty.getName(), voProperty.getValue());
        }

        // ATIVO is set after the copy, since the copy would otherwise restore the old active
        // value.
        vo.setProperty("ATIVO", "N");
        modifingFields.setReavaliate(true);

    }

}
