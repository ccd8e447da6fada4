// Replacement for br.com.meldaria.ws.conversation.ConversationSignal (outside platform code), written from its callers.
package br.com.meldaria.ws.conversation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A named message, with data, between a running service and its client. */
public class ConversationSignal implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Map<String, Object> data = new LinkedHashMap<String, Object>();

    public ConversationSignal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void putData(String key, Object value) {
        data.put(key, value);
    }

    public Object getData(String key) {
        return data.get(key);
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return name + data;
    }
}
