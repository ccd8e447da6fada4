/*
 * When the session property is.copying.record is true, copies the child records of a record being
 * copied. It takes each reference named in the comma-separated include.in.deep.copy property and
 * reads the source record's related records. Each one is cloned without references or primary key,
 * its link fields are set from the event's record, and it is created through the DWF facade. The
 * source record comes from copied.record.source.vo or, if absent, is found by primary key from
 * copied.record.pk.field:<name> properties. Just before each createEntity, the original child is
 * put into copied.record.source.vo, so code run during that creation reads it there.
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
    if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
      EntityDAO dao = event.getTargetDAO();
      String include = (String) JapeSession.getProperty("include.in.deep.copy", "");
      
      Map<String,Collection<ReferenceLink>> referenceByEntity = new HashMap<String,Collection<ReferenceLink>>(); 
      
      // Names are not trimmed: "a, b" looks up " b". An empty property yields one empty name.
      // Names with no matching reference are skipped.
      String[] entitiesToDeepCopy = include.split(",");
      
      Map<String,EntityReference> refs = dao.getEntity().getEntityReferences();
      String entityToCopy;
      EntityReference ref;
      for (int i=0, ien=entitiesToDeepCopy.length; i<ien; i++) {
        entityToCopy = entitiesToDeepCopy[i];
        ref = refs.get(entityToCopy);
        if (ref != null)
          referenceByEntity.put(ref.getName(), ref.getMembers());
      }
      
      // Nothing is copied unless at least one listed name matched a reference of this entity.
      if (referenceByEntity.isEmpty()) return;
      
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      DynamicVO sourceVO = (DynamicVO) JapeSession.getProperty("copied.record.source.vo");
      if (sourceVO == null) {
        Collection<Object> pkValues = new ArrayList<Object>();
        String strValue;
        for (EntityPropertyDescriptor pkEpd : dao.getSQLProvider().getPkObjectUID().getFieldDescriptors()) {
          EntityField pkField = pkEpd.getField();
          strValue = JapeSession.getPropertyAsString("copied.record.pk.field:" + pkField.getName());
          // If any primary-key value is missing, the deep copy is abandoned without error.
          if (strValue == null)
            return;
          
          // Each stored string is converted to the typed value of its key field before the lookup.
          pkValues.add(dao.getFieldTypedValue(strValue, pkField.getName()));
        }
        
        sourceVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(event.getEntity().getName(), pkValues.toArray());
      }
      
      Collection<ReferenceLink> relMembers;
      DynamicVO newVO;
      for (String refName : referenceByEntity.keySet()) {
        relMembers = referenceByEntity.get(refName); 
        Collection<EntityVO> records = sourceVO.asCollection(refName);
        for (EntityVO copiedVO : records) {
          newVO = ((DynamicVO) copiedVO).buildClone();
          // References and primary key are cleared so the clone carries neither the child's
          // related records nor the source key.
          newVO.clearReferences();
          newVO.setPrimaryKey(null);
          
          for (ReferenceLink link : relMembers) {
            // Example: if a link pairs local field ID with target field PARENT_ID, the clone's
            // PARENT_ID takes the event record's ID.
            newVO.setProperty(link.getTargetField(), ((DynamicVO) event.getVo()).getProperty(link.getLocalField()));
          }
          JapeSession.putProperty("copied.record.source.vo", copiedVO);
          dwfFacade.createEntity(refName, (EntityVO) newVO);
        }
      }
      
    }
  }
  
}
