// Replacement for br.com.meldaria.ws.transformer.json.Json2XMLParser (outside platform code), written from its callers.
package br.com.meldaria.ws.transformer.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Converts between XML elements and JSON objects.
 * <ul>
 * <li>an attribute is a property with a string value (or a boolean, when its path is registered as BOOLEAN);</li>
 * <li>a child element is a property whose value is an object, or an array of objects when the name repeats
 * or its path is registered as ARRAY;</li>
 * <li>the text of an element is the property "$".</li>
 * </ul>
 * Paths start at the converted element's name: "root/child/grandchild" for elements, "root/child@attr" for
 * attributes.
 */
public class Json2XMLParser {

    public static final String TEXT_PROPERTY = "$";

    public enum JsonType {
        ARRAY, BOOLEAN
    }

    /** The JSON types of the paths that do not follow the default mapping. */
    public static class Types {
        private final Map<String, JsonType> types = new HashMap<String, JsonType>();

        public void registerType(String path, JsonType type) {
            types.put(path, type);
        }

        public JsonType getType(String path) {
            return types.get(path);
        }
    }

    public static JsonObject elementToJson(Element element) {
        return elementToJson(element, null);
    }

    public static JsonObject elementToJson(Element element, Types types) {
        if (element == null) {
            return null;
        }
        return toJson(element, element.getName(), types);
    }

    private static JsonObject toJson(Element element, String path, Types types) {
        JsonObject json = new JsonObject();
        for (Object o : element.getAttributes()) {
            Attribute attr = (Attribute) o;
            if (typeOf(types, path + "@" + attr.getName()) == JsonType.BOOLEAN) {
                json.addProperty(attr.getName(), toBoolean(attr.getValue()));
            } else {
                json.addProperty(attr.getName(), attr.getValue());
            }
        }
        Map<String, List<Element>> byName = new LinkedHashMap<String, List<Element>>();
        for (Object o : element.getChildren()) {
            Element child = (Element) o;
            List<Element> same = byName.get(child.getName());
            if (same == null) {
                same = new ArrayList<Element>();
                byName.put(child.getName(), same);
            }
            same.add(child);
        }
        for (Map.Entry<String, List<Element>> entry : byName.entrySet()) {
            String childPath = path + "/" + entry.getKey();
            JsonType type = typeOf(types, childPath);
            if (entry.getValue().size() > 1 || type == JsonType.ARRAY) {
                JsonArray array = new JsonArray();
                for (Element child : entry.getValue()) {
                    array.add(toJson(child, childPath, types));
                }
                json.add(entry.getKey(), array);
            } else if (type == JsonType.BOOLEAN) {
                json.addProperty(entry.getKey(), toBoolean(entry.getValue().get(0).getTextTrim()));
            } else {
                json.add(entry.getKey(), toJson(entry.getValue().get(0), childPath, types));
            }
        }
        String text = element.getTextTrim();
        if (text.length() > 0) {
            json.addProperty(TEXT_PROPERTY, element.getText());
        }
        return json;
    }

    private static JsonType typeOf(Types types, String path) {
        return types == null ? null : types.getType(path);
    }

    private static boolean toBoolean(String value) {
        return "true".equalsIgnoreCase(value) || "S".equalsIgnoreCase(value);
    }

    public static Element jsonToElement(String name, JsonObject json) {
        Element element = new Element(name);
        fill(element, json);
        return element;
    }

    static void fill(Element element, JsonObject json) {
        if (json == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull()) {
                continue;
            }
            if (TEXT_PROPERTY.equals(key)) {
                element.addContent(asText(value));
            } else if (value.isJsonPrimitive()) {
                element.setAttribute(key, value.getAsString());
            } else if (value.isJsonObject()) {
                element.addContent(jsonToElement(key, value.getAsJsonObject()));
            } else {
                for (JsonElement item : value.getAsJsonArray()) {
                    element.addContent(itemToElement(key, item));
                }
            }
        }
    }

    private static Element itemToElement(String name, JsonElement item) {
        Element element = new Element(name);
        if (item.isJsonObject()) {
            fill(element, item.getAsJsonObject());
        } else if (item.isJsonArray()) {
            for (JsonElement inner : item.getAsJsonArray()) {
                element.addContent(itemToElement(name, inner));
            }
        } else if (!item.isJsonNull()) {
            element.setText(item.getAsString());
        }
        return element;
    }

    private static String asText(JsonElement value) {
        if (value.isJsonPrimitive()) {
            return ((JsonPrimitive) value).getAsString();
        }
        return value.toString();
    }
}
