/*
 * Decides whether a resource id passes a comma-separated filter. A plain list accepts only the
 * listed ids, a list prefixed with "!" accepts all ids except the listed ones, and a null list
 * accepts everything.
 */
package br.com.meldaria.modelcore.menu;

import java.util.HashSet;
import java.util.Set;

public class ResourceIdFilter {
	
	private Set<String> vItems = new HashSet();
	
	private int type;
	
	private interface Type {		
		public static final int RULE   = 0;
		public static final int EXCEPT = 1;
	}
	
	public ResourceIdFilter(String resIdList) throws Exception {
		
		if (resIdList != null) {			
			type = Type.RULE;
			if (resIdList.startsWith("!")) {
				resIdList = resIdList.substring(1);
				type = Type.EXCEPT;
			}
			String[] vResId = resIdList.split(",");
			for (String resId: vResId){
				vItems.add(resId.trim().toLowerCase());
			}			
		}
	}
	
	public boolean isEmpty() {
		return vItems.isEmpty();
	}
	
	/**
	 * Matching ignores case, but the id passed in is not trimmed. For example, "!a,b" rejects "B"
	 * and accepts "c", and a null id is rejected whenever the list is non-empty.
	 */
	public boolean acept(String resourceId) throws Exception {
		
		if (!vItems.isEmpty()) {						
			if (resourceId != null) {				
				resourceId = resourceId.toLowerCase();
				boolean match = vItems.contains(resourceId);			
				if (type== Type.RULE && match) return true;
				if (type== Type.EXCEPT && !match) return true;				
			}	
			return false;
		}			
		return true;
	}
}
