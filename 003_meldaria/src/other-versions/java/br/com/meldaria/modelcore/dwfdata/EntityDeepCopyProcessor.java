/*
 * Copies the related records of a freshly inserted record, but only when the session marks the
 * insert as a record copy. It reads the reference names to copy from the session. It finds the
 * source record either as a session value object or through primary-key strings stored in the
 * session. It clones each related record of the source, points the clone at the new record through
 * the reference link fields and creates it through the DWF facade. Before each create, the copied
 * child is stored as the session source, so a nested call for that child insert reads it instead
 * of looking up a key.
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
	
	public EntityDeepCopyProcessor() {
	}
	
	public static void process(PersistenceEvent event) throws Exception {
		if (!JapeSession.getPropertyAsBoolean("is.copying.record", false))
			return;
		
		EntityDAO dao = event.getTargetDAO();
		Map<String, Collection<ReferenceLink>> referenceByEntity = new HashMap<>();
		// Reference names arrive as a comma-separated list, and names with no matching reference
		// on this entity are skipped. For example, "ItemOrdemServico,Foo" on an entity that only
		// references ItemOrdemServico leaves one entry.
		String[] entitiesToDeepCopy = ((String) JapeSession.getProperty("include.in.deep.copy", "")).split(",");
		Map<String, EntityReference> refs = dao.getEntity().getEntityReferences();
		for (String entityToCopy: entitiesToDeepCopy) {
			EntityReference ref = refs.get(entityToCopy);
			if (ref!=null) {
				referenceByEntity.put(ref.getName(), ref.getMembers());
			}
		}
		
		if (referenceByEntity.isEmpty())
			return;
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO sourceVO = (DynamicVO) JapeSession.getProperty("copied.record.source.vo");
		if (sourceVO==null) {
			Collection<Object> pkValues = new ArrayList<>();
			// Every primary-key field needs a stored string value, and if any one is missing the
			// copy is abandoned. Each string is converted to its field's type before the lookup.
			for (EntityPropertyDescriptor pkEpd: dao.getSQLProvider().getPkObjectUID().getFieldDescriptors()) {
				EntityField pkField = pkEpd.getField();
				String strValue = JapeSession.getPropertyAsString("copied.record.pk.field:"+pkField.getName());
				if (strValue==null)
					return;
				
				pkValues.add(dao.getFieldTypedValue(strValue, pkField.getName()));
			}
		
			sourceVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(event.getEntity().getName(), pkValues.toArray());
		}
		
		for (String refName: referenceByEntity.keySet()) {
			Collection<ReferenceLink> relMembers = referenceByEntity.get(refName);
			Collection<EntityVO> records = sourceVO.asCollection(refName);
			for (EntityVO copiedVO: records) {
				DynamicVO newVO = ((DynamicVO) copiedVO).buildClone();
				newVO.clearReferences();
				// The clone keeps the source's field values but carries neither its references nor
				// its key. Its link fields are then overwritten with values from the new parent.
				newVO.setPrimaryKey(null);
				for (ReferenceLink link: relMembers) {
					newVO.setProperty(link.getTargetField(), ((DynamicVO) event.getVo()).getProperty(link.getLocalField()));
				}
				
				JapeSession.putProperty("copied.record.source.vo", copiedVO);
				dwfFacade.createEntity(refName, newVO);
			}
		}
	}
}
