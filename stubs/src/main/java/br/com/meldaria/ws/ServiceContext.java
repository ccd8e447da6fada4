// Replacement for br.com.meldaria.ws.ServiceContext (outside platform code), written from its callers.
package br.com.meldaria.ws;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import br.com.meldaria.ws.conversation.ConversationHandler;
import br.com.meldaria.ws.gateway.Stamper;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

/**
 * The context of one service call: the request body (XML and/or JSON), the response body, the status, the
 * client events, the user's authentication and the HTTP request/session of the call. The context of the
 * call running on a thread is {@link #getCurrent()}.
 * <p>
 * Request, as read by {@link #fromRequest(String)}:
 * XML {@code <serviceRequest serviceName="X.m"><requestBody>...</requestBody></serviceRequest>} or
 * JSON {@code {"serviceName":"X.m","requestBody":{...}}}; optional client events the caller handles:
 * {@code <clientEventList><clientEvent>name</clientEvent></clientEventList>} or
 * {@code "clientEventList":["name",...]}; other attributes of the root (XML) or plain members (JSON) are the
 * request attributes ({@link #getAttribute(String)}).
 * <p>
 * Response, as written by {@link #getResponseText()} in the request's format:
 * XML {@code <serviceResponse serviceName="X.m" status="1" ...><responseBody>...</responseBody></serviceResponse>}
 * or JSON {@code {"serviceName":"X.m","status":"1",...,"responseBody":{...}}}. Status: 1 ok, 0 error,
 * 2 ok with a message, 3 canceled (the client events say why); services may also set HTTP codes.
 */
public class ServiceContext {

    public static final int STATUS_ERROR = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_INFO = 2;
    public static final int STATUS_CANCELED = 3;

    private static final ThreadLocal<ServiceContext> CURRENT = new ThreadLocal<ServiceContext>();
    private static final InheritableThreadLocal<Stamper> INHERITABLE_STAMPER = new InheritableThreadLocal<Stamper>();

    private final HttpServletRequest httpRequest;
    private final String transactionId = UUID.randomUUID().toString();
    private final Map<String, Object> localSessionAttributes = Collections.synchronizedMap(new HashMap<String, Object>());
    private String localSessionId;

    private String serviceName;
    private String resourceId;
    private boolean jsonRequest;
    private Element requestBody;
    private JsonObject jsonRequestBody;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    private final Set<String> registeredClientEvents = new LinkedHashSet<String>();

    private final Element bodyElement = new Element("responseBody");
    private JsonObject jsonResponse;
    private Object responseData;
    private int status = STATUS_OK;
    private String statusMessage;
    private final Map<String, Element> clientEvents = new LinkedHashMap<String, Element>();
    private final List<String> transactionsWithLocalPrint = new ArrayList<String>();
    private boolean pendingPrinting;
    private boolean canceledSilently;

    private Object autentication;
    private Stamper stamper;
    private ConversationHandler conversationHandler;

    /** A context for the given HTTP request (null when the call does not come from HTTP). */
    public ServiceContext(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    // ---------------------------------------------------------------- building from a request text

    /** Reads a request text (XML or JSON, see the class comment), with a local HTTP request and session. */
    public static ServiceContext fromRequest(String requestText) throws JDOMException, IOException {
        return fromRequest(requestText,
                LocalServletObjects.newRequest(LocalServletObjects.newSession(), null, null));
    }

    /** Reads a request text (XML or JSON, see the class comment) that came with the given HTTP request. */
    public static ServiceContext fromRequest(String requestText, HttpServletRequest httpRequest)
            throws JDOMException, IOException {
        ServiceContext ctx = new ServiceContext(httpRequest);
        String text = requestText == null ? "" : requestText.trim();
        if (text.startsWith("{")) {
            ctx.readJsonRequest(JsonParser.parseString(text).getAsJsonObject());
        } else {
            Document doc = new SAXBuilder().build(new StringReader(text));
            ctx.readXmlRequest(doc.getRootElement());
        }
        return ctx;
    }

    private void readJsonRequest(JsonObject root) {
        jsonRequest = true;
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if ("serviceName".equals(key)) {
                serviceName = value.getAsString();
            } else if ("requestBody".equals(key)) {
                jsonRequestBody = value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
            } else if ("clientEventList".equals(key)) {
                readJsonClientEvents(value);
            } else if (value.isJsonPrimitive()) {
                attributes.put(key, value.getAsString());
            }
        }
        if (jsonRequestBody == null) {
            jsonRequestBody = new JsonObject();
        }
        if (resourceId == null && attributes.get("resourceID") != null) {
            resourceId = String.valueOf(attributes.get("resourceID"));
        }
    }

    private void readJsonClientEvents(JsonElement value) {
        if (value.isJsonPrimitive()) {
            registeredClientEvents.add(value.getAsString());
        } else if (value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) {
                readJsonClientEvents(item);
            }
        } else if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                if (Json2XMLParser.TEXT_PROPERTY.equals(entry.getKey()) || "clientEvent".equals(entry.getKey())) {
                    readJsonClientEvents(entry.getValue());
                }
            }
        }
    }

    private void readXmlRequest(Element root) {
        jsonRequest = false;
        serviceName = root.getAttributeValue("serviceName");
        for (Object o : root.getAttributes()) {
            org.jdom.Attribute attr = (org.jdom.Attribute) o;
            if (!"serviceName".equals(attr.getName())) {
                attributes.put(attr.getName(), attr.getValue());
            }
        }
        Element body = root.getChild("requestBody");
        requestBody = body == null ? new Element("requestBody") : (Element) body.detach();
        Element events = root.getChild("clientEventList");
        if (events != null) {
            for (Object o : events.getChildren("clientEvent")) {
                registeredClientEvents.add(((Element) o).getTextTrim());
            }
        }
        if (attributes.get("resourceID") != null) {
            resourceId = String.valueOf(attributes.get("resourceID"));
        }
    }

    // ---------------------------------------------------------------- current context

    public static ServiceContext getCurrent() {
        return CURRENT.get();
    }

    public void makeCurrent() {
        CURRENT.set(this);
    }

    public static void makeCurrent(ServiceContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    /** Stops being the current context of this thread. */
    public void unregistry() {
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }

    public static InheritableThreadLocal<Stamper> getInheritableThreadLocalStamper() {
        return INHERITABLE_STAMPER;
    }

    // ---------------------------------------------------------------- request

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getResourceId() {
        if (resourceId == null && httpRequest != null) {
            return httpRequest.getParameter("resourceID");
        }
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public boolean isJsonRequest() {
        return jsonRequest;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /** The XML request body; for a JSON request, the body converted with {@link Json2XMLParser}. */
    public Element getRequestBody() {
        if (requestBody == null) {
            requestBody = jsonRequestBody == null ? new Element("requestBody")
                    : Json2XMLParser.jsonToElement("requestBody", jsonRequestBody);
        }
        return requestBody;
    }

    public void setRequestBody(Element requestBody) {
        this.requestBody = requestBody;
        if (!jsonRequest) {
            this.jsonRequestBody = null;
        }
    }

    /** The JSON request body; for an XML request, the body converted with {@link Json2XMLParser}. */
    public JsonObject getJsonRequestBody() {
        if (jsonRequestBody == null) {
            jsonRequestBody = requestBody == null ? new JsonObject() : Json2XMLParser.elementToJson(requestBody);
        }
        return jsonRequestBody;
    }

    public void setJsonRequestBody(JsonObject jsonRequestBody) {
        this.jsonRequestBody = jsonRequestBody;
        this.jsonRequest = true;
        this.requestBody = null;
    }

    /**
     * A request attribute: from the request text, else the HTTP request's attribute or parameter, else the HTTP session's
     * attribute (where an uploaded file waits under its session key).
     */
    public Object getAttribute(String name) {
        Object value = attributes.get(name);
        if (value == null && httpRequest != null) {
            value = httpRequest.getAttribute(name);
            if (value == null) {
                value = httpRequest.getParameter(name);
            }
            if (value == null && httpRequest.getSession(false) != null) {
                value = httpRequest.getSession(false).getAttribute(name);
            }
        }
        return value;
    }

    /** Sets a context attribute (null removes it); getAttribute reads it first. */
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    /** Whether the caller declared that it handles the named client event. */
    public boolean clientEventIsRegistered(String name) {
        return registeredClientEvents.contains(name);
    }

    public void registerClientEvent(String name) {
        registeredClientEvents.add(name);
    }

    // ---------------------------------------------------------------- response

    /** The XML response body ({@code <responseBody>}). */
    public Element getBodyElement() {
        return bodyElement;
    }

    public JsonObject getJsonResponse() {
        return jsonResponse;
    }

    public void setJsonResponse(JsonObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

    public Object getResponseData() {
        return responseData;
    }

    public void setResponseData(Object responseData) {
        this.responseData = responseData;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /** Cancels the call without telling the user why (the call ends as canceled, with no message). */
    public void cancelSilently() {
        canceledSilently = true;
    }

    public boolean isCanceledSilently() {
        return canceledSilently;
    }

    /**
     * Records a failed call: status 3 for a ServiceCanceledException (or a silent cancel, then with no
     * message), else 0, with the error's message.
     */
    public void serviceFailed(Throwable error) {
        if (canceledSilently) {
            status = STATUS_CANCELED;
            statusMessage = null;
            return;
        }
        Throwable cause = error;
        while (cause != null && !(cause instanceof ServiceCanceledException) && cause.getCause() != null
                && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        if (cause instanceof ServiceCanceledException) {
            status = STATUS_CANCELED;
            statusMessage = cause.getMessage();
        } else {
            status = STATUS_ERROR;
            statusMessage = error.getMessage() != null ? error.getMessage() : error.toString();
        }
    }

    /** Adds an event for the client to handle (replacing one of the same name). */
    public void addClientEvent(String name, Element event) {
        clientEvents.put(name, event);
    }

    public boolean hasClientEvent(String name) {
        return clientEvents.containsKey(name);
    }

    /** The events added for the client, by name. */
    public Map<String, Element> getClientEvents() {
        return clientEvents;
    }

    public void removeClientEvent(String name) {
        clientEvents.remove(name);
    }

    public void removeAllClientEvent() {
        clientEvents.clear();
    }

    /** Marks that the call left print jobs pending. */
    public void hasPendingPrinting() {
        pendingPrinting = true;
    }

    public boolean isPendingPrinting() {
        return pendingPrinting;
    }

    public void addTransactionWithLocalPrint(String transaction) {
        if (transaction != null && !transactionsWithLocalPrint.contains(transaction)) {
            transactionsWithLocalPrint.add(transaction);
        }
    }

    public List<String> getTransactionsWithLocalPrint() {
        return transactionsWithLocalPrint;
    }

    /** Drops the response built so far (body, status, client events), so the call can start over. */
    public void reset() {
        bodyElement.removeContent();
        bodyElement.getAttributes().clear();
        jsonResponse = null;
        responseData = null;
        status = STATUS_OK;
        statusMessage = null;
        clientEvents.clear();
        transactionsWithLocalPrint.clear();
        pendingPrinting = false;
    }

    /** The whole response (see the class comment), in the format of the request. */
    public String getResponseText() {
        return jsonRequest ? buildJsonResponse().toString() : buildXmlResponse();
    }

    private String buildXmlResponse() {
        Element root = new Element("serviceResponse");
        if (serviceName != null) {
            root.setAttribute("serviceName", serviceName);
        }
        root.setAttribute("status", String.valueOf(status));
        root.setAttribute("pendingPrinting", String.valueOf(pendingPrinting));
        root.setAttribute("transactionId", transactionId);
        if (statusMessage != null) {
            // in Base64, as the host's broker sends it (its callers decode it)
            root.addContent(new Element("statusMessage").setText(
                    java.util.Base64.getEncoder().encodeToString(statusMessage.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
        }
        Element body;
        if (jsonResponse != null && bodyElement.getContentSize() == 0 && bodyElement.getAttributes().isEmpty()) {
            body = Json2XMLParser.jsonToElement("responseBody", jsonResponse);
        } else {
            body = (Element) bodyElement.clone();
            body.setName("responseBody");
        }
        root.addContent(body);
        if (!clientEvents.isEmpty()) {
            Element events = new Element("clientEvents");
            for (Map.Entry<String, Element> entry : clientEvents.entrySet()) {
                Element event = new Element("clientEvent").setAttribute("name", entry.getKey());
                if (entry.getValue() != null) {
                    event.addContent((Element) entry.getValue().clone());
                }
                events.addContent(event);
            }
            root.addContent(events);
        }
        return new XMLOutputter(Format.getPrettyFormat()).outputString(new Document(root));
    }

    private JsonObject buildJsonResponse() {
        JsonObject root = new JsonObject();
        if (serviceName != null) {
            root.addProperty("serviceName", serviceName);
        }
        root.addProperty("status", String.valueOf(status));
        root.addProperty("pendingPrinting", String.valueOf(pendingPrinting));
        root.addProperty("transactionId", transactionId);
        if (statusMessage != null) {
            root.addProperty("statusMessage", statusMessage);
        }
        JsonObject body = jsonResponse != null ? jsonResponse : Json2XMLParser.elementToJson(bodyElement);
        root.add("responseBody", body);
        if (!clientEvents.isEmpty()) {
            JsonArray events = new JsonArray();
            for (Map.Entry<String, Element> entry : clientEvents.entrySet()) {
                JsonObject event = new JsonObject();
                event.add("name", new JsonPrimitive(entry.getKey()));
                if (entry.getValue() != null) {
                    event.add(entry.getValue().getName(), Json2XMLParser.elementToJson(entry.getValue()));
                }
                events.add(event);
            }
            root.add("clientEvents", events);
        }
        return root;
    }

    // ---------------------------------------------------------------- user, HTTP request and session

    public Object getAutentication() {
        return autentication;
    }

    public void setAutentication(Object autentication) {
        this.autentication = autentication;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    private HttpSession getSession() {
        return httpRequest == null ? null : httpRequest.getSession();
    }

    public String getHttpSessionId() {
        HttpSession session = getSession();
        if (session != null) {
            return session.getId();
        }
        synchronized (localSessionAttributes) {
            if (localSessionId == null) {
                localSessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            }
            return localSessionId;
        }
    }

    /** The attributes of the HTTP session (a copy; change them with putHttpSessionAttribute). */
    public Map<String, Object> getHttpSessionAttributes() {
        HttpSession session = getSession();
        if (session == null) {
            synchronized (localSessionAttributes) {
                return new HashMap<String, Object>(localSessionAttributes);
            }
        }
        Map<String, Object> copy = new HashMap<String, Object>();
        for (Enumeration<String> names = session.getAttributeNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            copy.put(name, session.getAttribute(name));
        }
        return copy;
    }

    public void putHttpSessionAttribute(String name, Object value) {
        HttpSession session = getSession();
        if (session == null) {
            localSessionAttributes.put(name, value);
        } else {
            session.setAttribute(name, value);
        }
    }

    public Object getRequestSessionAttribute(String name) {
        HttpSession session = getSession();
        return session == null ? localSessionAttributes.get(name) : session.getAttribute(name);
    }

    public void removeRequestSessionAttribute(String name) {
        HttpSession session = getSession();
        if (session == null) {
            localSessionAttributes.remove(name);
        } else {
            session.removeAttribute(name);
        }
    }

    public ServletContext getServletContext() {
        if (httpRequest != null && httpRequest.getServletContext() != null) {
            return httpRequest.getServletContext();
        }
        return LocalServletObjects.getServletContext();
    }

    /** The temporary folder of the web application. */
    public File getTempFolder() {
        Object dir = getServletContext().getAttribute("javax.servlet.context.tempdir");
        File folder = dir instanceof File ? (File) dir : new File(System.getProperty("java.io.tmpdir"), "meldaria");
        folder.mkdirs();
        return folder;
    }

    // ---------------------------------------------------------------- stamper and conversation

    public Stamper getStamper() {
        return stamper;
    }

    public void setStamper(Stamper stamper) {
        this.stamper = stamper;
    }

    /** The stack of application keys of this call (the stamper). */
    public Stamper getPilhaCarimbador() {
        return stamper;
    }

    /** The conversation with the client, or null when the caller cannot converse. */
    public ConversationHandler getConversationHandler() {
        return conversationHandler;
    }

    public void setConversationHandler(ConversationHandler conversationHandler) {
        this.conversationHandler = conversationHandler;
    }
}
