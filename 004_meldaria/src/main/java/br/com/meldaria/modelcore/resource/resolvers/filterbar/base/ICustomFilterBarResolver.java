/*
 * Contract for custom filter-bar handlers. Its default helpers copy attribute values from an XML
 * element into the filter bar's values, keyed by item id. Each helper sets a value and marks the
 * item visible only when it finds something usable. processBinarySelect is the one helper that may
 * also write a null value. Implementations supply handle and can use these helpers for the fields
 * they map.
 */
package br.com.meldaria.modelcore.resource.resolvers.filterbar.base;

import br.com.meldaria.modelcore.filterbar.FilterBarConfig;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

public interface ICustomFilterBarResolver {

	void handle(FilterBarConfig filterBarConfig) throws Exception;

	/**
	 * Processa um seletor Binário. Se os dois atributos estiverem marcados com "S", o valor fica nulo.
	 */
	default void processBinarySelect(FilterBarConfig filterBarConfig, Element element, String id, String keyOne, String valOne, String keyTwo, String valTwo) {
		String value = null;
		boolean foundOne = false;
		boolean foundTwo = false;
		
		Attribute attrOne = element.getAttribute(keyOne);
		// Only the exact value "S" counts as marked. Any other value, or a missing attribute,
		// leaves that side unset.
		if (attrOne != null && attrOne.getValue().equals("S")) {
			value = valOne;
			foundOne = true;
		}
		
		Attribute attrTwo = element.getAttribute(keyTwo);
		if (attrTwo != null && attrTwo.getValue().equals("S")) {
			value = valTwo;
			foundTwo = true;
		}
		
		if(foundOne && foundTwo) {
			value = null;
		}
		
		// The value is written even when it is null. Visibility is turned on only for a non-null
		// value and is never turned off here.
		filterBarConfig.setValue(id, value);
		if(value != null) {
			filterBarConfig.setVisible(id, true);
		}
	}

	/**
	 * Processa um período.
	 */
	default void processPeriod(FilterBarConfig filterBarConfig, Element element, String id, String startKey, String endKey) {
		String start = element.getAttributeValue(startKey);
		String end = element.getAttributeValue(endKey);

		Map<String, String> value = new HashMap<>();

		boolean hasValue = false;

		// Both keys are always present in the map. Example: a period with only a start attribute
		// is stored with end set to null.
		value.put("start", null);
		value.put("end", null);

		if (StringUtils.isNotEmpty(start)) {
			// The attribute text is parsed into a date and written back in RFC 3339 form.
			value.put("start", TimeUtils.formataRFC3339(TimeUtils.buildTimeawareDate(start)));
			hasValue = true;
		}

		if (StringUtils.isNotEmpty(end)) {
			value.put("end", TimeUtils.formataRFC3339(TimeUtils.buildTimeawareDate(end)));
			hasValue = true;
		}

		// When both attributes are empty or missing, nothing is written and visibility is
		// unchanged.
		if (hasValue) {
			filterBarConfig.setValue(id, value);
			filterBarConfig.setVisible(id, true);
		}
	}

	default void processSimpleValue(FilterBarConfig filterBarConfig, Element element, String id, String key) {
		processSimpleValue(filterBarConfig, element, id, key, null);
	}
	
	/**
	 * With a processor, its result alone decides. The raw attribute value, even null or empty,
	 * goes to the processor without the emptiness check, and a null result sets nothing.
	 */
	default void processSimpleValue(FilterBarConfig filterBarConfig, Element element, String id, String key, ValueProcessor valueProcessor) {
		String value = element.getAttributeValue(key);
		
		if(valueProcessor != null) {
			Object processedValue = valueProcessor.processValue(value);
			if(processedValue != null) {
				filterBarConfig.setValue(id, processedValue);
				filterBarConfig.setVisible(id, true);
			}
			
			return;
		}
		
		if (StringUtils.isNotEmpty(value)) {
			filterBarConfig.setValue(id, value);
			filterBarConfig.setVisible(id, true);
		}
	}
	
	public static interface ValueProcessor {
		Object processValue(String value);
	}

}
