/*
 * Builds and renders a tree of chart category values taken from SQL result rows.
 * buildMultiDimension walks a Cube's dimensions for one row, adding child nodes for the middle
 * dimensions and a plain value for the last. getCategoriesKey flattens the tree into dash-joined
 * keys, and getJSONCategories renders the same tree as a Gson array. Both rely on each node's list
 * holding either only Category children or only leaf values, because they test just the first
 * element.
 */
package br.com.meldaria.modelcore.analytics.dto;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Category {
	String name;
	String fieldName;
	/**
	 * Holds either child Category nodes or leaf values such as Strings or Timestamps, never a mix.
	 */
	List<Object> categories = new ArrayList<Object>();
	Gson gson = new Gson();

	public Category(String name) {
		this.name = name;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
	
	/**
	 * Keys are built by prefixing this node's name to each child's keys, turning a Timestamp into
	 * epoch milliseconds. For example, node "S" with child "03" holding leaves "X" and "Y" gives
	 * "S-03-X" and "S-03-Y". A node with no children yields just its name.
	 */
	public List<String> getCategoriesKey(){
		List<String> keys = new ArrayList<String>();
		if(categories.isEmpty()) {
			keys.add(name);
		}else {
			if (categories.get(0) instanceof Category) {
				List<String> seriesKey = new ArrayList<String>();
				for (Object obj : categories) {
					Category cat = (Category) obj;
					for (Object obj2 : cat.getCategoriesKey()) {
						if(obj2 instanceof Timestamp){
							seriesKey.add(name+"-"+((Timestamp)obj2).getTime());
						}else{
							seriesKey.add(name+"-"+obj2.toString());
						}
					}
				}
				return seriesKey;
			} else {
				for (Object obj : categories) {
					if(obj instanceof Timestamp){
						keys.add(name+"-"+((Timestamp)obj).getTime());
					}else{
						keys.add(name+"-"+obj.toString());
					}
				}
			}			
		}
		return keys;
	}

	/**
	 * Returns [name] for a node with no children. Child nodes become objects with name, categories
	 * and, when set, fieldName. Leaf lists are serialized directly by Gson.
	 */
	public JsonArray getJSONCategories() {
		if (categories.isEmpty()) {
			JsonArray b = new JsonArray();
			b.add(new JsonPrimitive(name));
			return b;
		} else if (categories.get(0) instanceof Category) {
			JsonArray x = new JsonArray();
			for (Object obj : categories) {
				Category cat = (Category) obj;
				JsonObject cat1 = new JsonObject();
				cat1.addProperty("name", cat.name);
				if (cat.fieldName != null) {
					cat1.addProperty("fieldName", cat.fieldName);
				}
				cat1.add("categories", cat.getJSONCategories());
				x.add(cat1);
			}
			return x;
		} else {
			return gson.toJsonTree(categories).getAsJsonArray();
		}
	}

	/**
	 * Index 0 of the dimensions is skipped, so this node must already stand for that dimension's
	 * value in the row. With one dimension the loop does nothing. For dimensions [Region, Month,
	 * Product] and the row (S, 03, X), i=1 descends into or creates child "03", and i=2 adds "X"
	 * as a leaf.
	 */
	public void buildMultiDimension(Map<String, Category> mapCategories, Cube cube,
			ResultSet rset) throws SQLException {
		SimpleDateFormat dtFormat = new SimpleDateFormat("ddMMyyyy HH:mm:ss");
		Category catAnt = this;
		for (int i = 1; i <= cube.getDimensions().size() - 1; i++) {
			CubeItem subDimension = cube.getDimensions().get(i);
			String subCategory = null;
			if ("Date".equals(subDimension.getType()) || "DateTime".equals(subDimension.getType())
					|| "Hora".equals(subDimension.getType())) {
				// Date and DateTime values are read as a Timestamp only when dateOption is empty
				// or contains "DD/MM/YYYY"; Hora values always pass this test. They are then
				// formatted, unless itemHO names a level other than "Dia". Every other case reads
				// the column as a string, with null becoming "".
				if (subDimension.getDateOption()
							.equals("")
					|| subDimension.getDateOption().contains("DD/MM/YYYY")
					|| !subDimension.getType().contains("Date")) {
					if (subDimension.getItemHO() == null
							|| "Dia".equals(subDimension.getItemHO().get("name").getAsString())) {
						Timestamp t = rset.getTimestamp(subDimension.getName());
						if (t == null) {
							subCategory = "";
						} else {
							subCategory = dtFormat.format(t);
						}
					} else {
						subCategory = StringUtils.getNullAsEmpty(rset.getString(subDimension.getName()));
					}									
				} else {
					subCategory = StringUtils.getNullAsEmpty(rset.getString(subDimension.getName()));
				}
			} else {
				subCategory = StringUtils.getNullAsEmpty(rset.getString(subDimension.getName()));
			}
			// Middle dimensions reuse the first child whose name matches, so rows that share a
			// prefix merge into one branch.
			if (i < cube.getDimensions().size() - 1) {
				boolean categoryExists = false;
				for (int j = 0; j < catAnt.categories.size(); j++) {
					Category cat = (Category) catAnt.categories.get(j);
					if (subCategory.equals(cat.name)) {
						catAnt = cat;
						categoryExists = true;
						break;
					}
				}
				if (!categoryExists) {
					Category newCat = new Category(subCategory);
					newCat.setFieldName(subDimension.getName());
					catAnt.addCategory(newCat);
					catAnt = newCat;
				}
			} else {
				catAnt.addCategory(subCategory);
			}
		}
	}

	/**
	 * Skips any value already present according to equals. Categories are compared by identity,
	 * since equals is not overridden, and Strings by value.
	 */
	public void addCategory(Object cat) {
		if (!categories.contains(cat)) {
			categories.add(cat);
		}
	}

	public String getName() {
		return name;
	}

	public List getCategories() {
		return categories;
	}

}
