/*
 * Holds the ordered list of filter items for one resource's filter bar. Items enter through
 * addItem, which merges into an existing item with the same id instead of adding a duplicate. The
 * per-id setters and setState then change values and flags by id and ignore ids that match no
 * item. setState also reorders the list to follow the order of the saved state.
 */
package br.com.meldaria.modelcore.filterbar;

import br.com.meldaria.modelcore.resource.utils.ResourceKeyUtils;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterBarConfig {
	
	private ResourceURI resourceURI;
	private List<FilterItemConfig> items = new ArrayList<>();
	
	public FilterBarConfig(ResourceURI resourceURI) {
		this.resourceURI = resourceURI;
	}
	
	public ResourceURI getResourceURI() {
		return resourceURI;
	}
	
	public List<FilterItemConfig> getItems() {
		return items;
	}

	/**
	 * Resource key of the URI with its prefix removed by ResourceKeyUtils.
	 */
	public String getResourceID() {
		return ResourceKeyUtils.stripPrefix(ResourceKeyUtils.getResourceKey(resourceURI));
	}
	
	/**
	 * On a duplicate id, itemToAdd's non-empty fields are copied onto the existing item and
	 * itemToAdd itself is not stored, so the list keeps one item per id.
	 */
	public void addItem(FilterItemConfig itemToAdd) {
		FilterItemConfig itemConfig = findItemConfig(itemToAdd.getId());
		
		if (itemConfig != null) {
			itemConfig.merge(itemToAdd);
			
			return;
		}
		
		items.add(itemToAdd);
	}
	
	public void setValue(String id, Object value) {
		FilterItemConfig itemConfig = findItemConfig(id);
		
		if (itemConfig != null) {
			itemConfig.setValue(value);;
		}
	}
	
	public void setFixed(String id, Boolean fixed) {
		FilterItemConfig itemConfig = findItemConfig(id);
		
		if (itemConfig != null) {
			itemConfig.setFixed(fixed);
		}
	}
	
	public void setVisible(String id, Boolean visible) {
		FilterItemConfig itemConfig = findItemConfig(id);
		
		if (itemConfig != null) {
			itemConfig.setVisible(visible);;
		}
	}
	
	public void setDetailTitle(String id, String detailTitle) {
		FilterItemConfig itemConfig = findItemConfig(id);
		
		if (itemConfig != null) {
			itemConfig.setDetailTitle(detailTitle);
		}
	}
	
	/**
	 * Unlike merge, the setters copy value, fixed and visible as they are, so a null in the state
	 * clears the item's field; a null list changes nothing.
	 */
	public void setState(List<FilterItemConfigState> itemsState) {
		if (itemsState == null) {
			return;
		}

		Map<String, Integer> order = new HashMap<>();
		
		for (FilterItemConfigState filterItemConfigState : itemsState) {
			String id = filterItemConfigState.getId();
			
			// Position is the map size before insertion, so a repeated id gets a later position:
			// ids a, b, a give b=1, a=2.
			order.put(id, order.size());
			
			FilterItemConfig itemConfig = findItemConfig(id);
			
			if (itemConfig == null) {
				continue;
			}
			
			itemConfig.setValue(filterItemConfigState.getValue());
			itemConfig.setFixed(filterItemConfigState.getFixed());
			itemConfig.setVisible(filterItemConfigState.getVisible());
		}
		
		items.sort(new java.util.Comparator<FilterItemConfig>() {
			@Override
			public int compare(FilterItemConfig o1, FilterItemConfig o2) {
				// Items missing from the state get order.size(), placing them after all listed
				// ones; List.sort is stable, so they keep their relative order. Example: items
				// [a,b,c], state [c,a] gives c=0, a=1, b=2 and the result [c,a,b].
				int index1 = order.containsKey(o1.getId()) ? order.get(o1.getId()) : order.size();
				int index2 = order.containsKey(o2.getId()) ? order.get(o2.getId()) : order.size();
				
				return index1 - index2;
			}
		});
	}
	
	private FilterItemConfig findItemConfig(String id) {
		// Linear search needing a non-null id; returns null when no item matches.
		return items.stream().filter((itemConfig) -> id.equals(itemConfig.getId())).findAny().orElse(null);
	}
}
