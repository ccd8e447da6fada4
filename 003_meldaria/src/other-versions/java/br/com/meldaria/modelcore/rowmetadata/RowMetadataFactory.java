/*
 * Maps provider ids to classes, preloaded with the two known providers, and creates a fresh
 * provider on each getInstance call.
 */
package br.com.meldaria.modelcore.rowmetadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RowMetadataFactory {
	
	private static Map<String, Class> providersByID = Collections.synchronizedMap(new HashMap<String, Class>());	
	
	static {		
		providersByID.put(ProdutoRowMetadataProvider.ID, ProdutoRowMetadataProvider.class);
		providersByID.put(CaracteristicaClassificacaoRowMetadataProvider.ID, CaracteristicaClassificacaoRowMetadataProvider.class);
	}
	
	/**
	 * Registering an id that already exists replaces the earlier class.
	 */
	public static void registryProvider(String id, Class<RowMetadataProvider> clss) {
		providersByID.put(id, clss);
	}
	
	/**
	 * An unknown id gives null; the instance comes from the no-argument constructor,
	 * uninitialized, so callers must call initialize before asXML or asJson.
	 */
	public static RowMetadataProvider getInstance(String id) throws Exception {		
		Class clss = providersByID.get(id);
		if (clss != null) {
			return (RowMetadataProvider)clss.newInstance();
		}
		return null;	
	}

}
