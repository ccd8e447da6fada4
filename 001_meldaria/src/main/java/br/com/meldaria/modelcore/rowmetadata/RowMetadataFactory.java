package br.com.meldaria.modelcore.rowmetadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Obtém uma instancia de RowMetadataProvider dado o "id",
 * sendo possivel registrar novos providers em {@link #registryProvider(String, Class)}.
 */
public class RowMetadataFactory {
	/**
	 * Synchronized so providers can be registered while other threads look them up.
	 */
	private static Map<String, Class> providersByID = Collections.synchronizedMap(new HashMap<String, Class>());
	static {
		providersByID.put(ProdutoRowMetadataProvider.ID, ProdutoRowMetadataProvider.class);
		providersByID.put("CLCRMP", CaracteristicaClassificacaoRowMetadataProvider.class);
		providersByID.put(LigacaoPedidoNotaRowMetadataProvider.ID, LigacaoPedidoNotaRowMetadataProvider.class);
	}
	
	/**
	 * Registra um provider pelo seu id.
	 * @param id id do provider
	 * @param clss a classe do provider
	 */
	public static void registryProvider(String id, Class<RowMetadataProvider> clss) {
		// Replaces any provider already registered under the same id.
		providersByID.put(id, clss);
	}
	
	/**
	 * @param id
	 * @return uma nova instancia de {@link RowMetadataProvider} registrada para o id, ou null se não houver
	 */
	public static RowMetadataProvider getInstance(String id) throws Exception{
		Class clss = providersByID.get(id);
		if(clss != null) {
			// Returns a new instance on every call. The class needs an accessible no-arg
			// constructor, and instantiation failures reach the caller.
			return (RowMetadataProvider)clss.newInstance();
		}
		return null;
	}
	
}
