/*
 * Supplies the Parceiro entity's criteria condition by passing the request map and a fixed list of
 * three column names to GatewayHelper.getCriteriaCondition. main shows the lookup through
 * EntidadesParaValidacao and prints the first resulting key and its parameters.
 */
package br.com.meldaria.modelcore.gateway.entity;

import br.com.meldaria.modelcore.gateway.entity.enuns.EntidadesParaValidacao;
import br.com.meldaria.modelcore.gateway.helper.GatewayHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParceiroValidation implements EntityValidation{

    /**
     * Columns passed to GatewayHelper, in the order listed here.
     */
    private final List<String> fields = new ArrayList<String>() {{
        add("NOMEPARC");
        add("CGC_CPF");
        add("IDENTINSCESTAD");
    }};

    @Override
    public Map<String, Object[]> getCriteriaCondition(final Map<String, Object> map) {
        return GatewayHelper.getCriteriaCondition(map, this.fields);
    }

	public static void main(String[] args) {
		EntityValidation validation = EntidadesParaValidacao.findByEntityName("Parceiro").getEntityValidation();
		
		Map<String, Object> map = new HashMap<>();
		map.put("NOMEPARC", "Parceiro Exemplo");
		map.put("CGC_CPF", "000000000");
		map.put("IDENTINSCESTAD", "00000000");
		
		Map<String, Object[]> newMap = validation.getCriteriaCondition(map);
		
		// Reads only the first entry; an empty result map would throw NoSuchElementException.
		String key = newMap.entrySet().iterator().next().getKey();
		Object[] params = newMap.entrySet().iterator().next().getValue();
		
		System.out.println(key);
		for (Object object : params) {
			System.out.println(object);
		}
	}
    
}
