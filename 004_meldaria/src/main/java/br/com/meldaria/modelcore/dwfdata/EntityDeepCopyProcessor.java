/*
 * Deep-copies child records while a record copy is in progress. When the session marks a copy, it
 * takes the reference names listed in the session and finds the source record, either stored in
 * the session or looked up by primary-key values kept there. It then creates a clone of each child
 * under the new record. Session properties carry all state between the copy's caller and this
 * step.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EntityDeepCopyProcessor {

    public static void process(PersistenceEvent event) throws Exception {
        boolean isCopying = JapeSession.getPropertyAsBoolean("is.copying.record", false);

        if (isCopying) {
            EntityDAO dao = event.getTargetDAO();
            Map<String, Collection<ReferenceLink>> referenceByEntity = new HashMap<>();
            // An empty property splits into one empty name, so normally no reference matches and
            // nothing is copied.
            String[] entitiesToDeepCopy = ((String) JapeSession.getProperty("include.in.deep.copy", "")).split(",");

            Map<String, EntityReference> refs = dao.getEntity().getEntityReferences();

            for (String entityToCopy : entitiesToDeepCopy) {
                EntityReference ref = refs.get(entityToCopy);
                if (ref != null) {
                    // Names that are not among the target entity's references are skipped without
                    // error.
                    referenceByEntity.put(ref.getName(), ref.getMembers());
                }
            }

            if (!referenceByEntity.isEmpty()) {
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                DynamicVO sourceVO = (DynamicVO) JapeSession.getProperty("copied.record.source.vo");
                // Without a stored source record, each primary-key field's value is read from its
                // own session property; if any one is missing, the method returns without copying
                // anything.
                if (sourceVO == null) {
                    Collection<Object> pkValues = new ArrayList<>();
                    for (EntityPropertyDescriptor pkEpd : dao.getSQLProvider().getPkObjectUID().getFieldDescriptors()) {
                        EntityField pkField = pkEpd.getField();
                        String strValue = JapeSession.getPropertyAsString("copied.record.pk.field:" + pkField.getName());
                        if (strValue == null) {
                            return;
                        }
                        pkValues.add(dao.getFieldTypedValue(strValue, pkField.getName()));
                    }

                    sourceVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(event.getEntity().getName(), pkValues.toArray());
                }

                DynamicVO newVO;
                for (String refName : referenceByEntity.keySet()) {
                    Collection<ReferenceLink> relMembers = referenceByEntity.get(refName);
                    Collection<EntityVO> records = (Collection) sourceVO.asCollection(refName);
                    if (records == null) {
                        continue;
                    }
                    for (EntityVO copiedVO : records) {
                        // Each clone drops its references and primary key before creation, then
                        // takes its link fields from the new parent's local fields. For example, a
                        // local field holding 42 on the new parent sets the clone's target field
                        // to 42.
                        newVO = (DynamicVO) ((DynamicVO) copiedVO).buildClone();
                        newVO.clearReferences();
                        newVO.setPrimaryKey(null);
                        for (ReferenceLink link : relMembers) {
                            newVO.setProperty(link.getTargetField(), ((DynamicVO) event.getVo()).getProperty(link.getLocalField()));
                        }
                        // Overwrites the session's source record with the child being copied, so a
                        // call to process made during createEntity starts from that child; the
                        // property stays at the last child afterward.
                        JapeSession.putProperty("copied.record.source.vo", copiedVO);
                        dwfFacade.createEntity(refName, (EntityVO) newVO);
                    }
                }
            }
        }
    }
}
