// Replacement for br.com.meldaria.parameter.client.ParameterManagerFactory (outside platform code), written from its callers.
package br.com.meldaria.parameter.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.parameter.xml.ParameterElement;

/**
 * The parameter groups. Their declarations are read from every {@value #DECLARATIONS} on the class path:
 * {@code <parameters group="mge.core"><parameter name=".." key=".." type=".." .../>...</parameters>} (see
 * ParameterElement; a parameter with a group attribute belongs to that group); a group without declarations still reads TSIPAR rows by key. Values are read with
 * plain JDBC through the {@link ConnectionSupplier} set here; without one, on the thread's connection of the
 * persistence layer (br.com.meldaria.jape.core.Jape), so a read sees the running transaction.
 */
public class ParameterManagerFactory {

    public static final String DECLARATIONS = "META-INF/meldaria-parameters.xml";
    public static final String CORE_GROUP = "mge.core";

    private static final ParameterManagerFactory INSTANCE = new ParameterManagerFactory();

    private final Map<String, ParameterManager> managers = new LinkedHashMap<String, ParameterManager>();
    private Map<String, List<ParameterElement>> declarations;
    private volatile ConnectionSupplier connectionSupplier;

    public static ParameterManagerFactory getInstance() {
        return INSTANCE;
    }

    public void setConnectionSupplier(ConnectionSupplier connectionSupplier) {
        this.connectionSupplier = connectionSupplier;
    }

    /** The supplier set here, else the thread's connection of the persistence layer (shared: not closed). */
    public ConnectionSupplier getConnectionSupplier() {
        ConnectionSupplier supplier = connectionSupplier;
        if (supplier != null) {
            return supplier;
        }
        return new ConnectionSupplier() {
            public Connection getConnection() throws SQLException {
                return Jape.getSingleton().getConnection();
            }

            @Override
            public void release(Connection connection) {
                // the thread's connection belongs to the persistence layer, which closes it
            }
        };
    }

    public synchronized ParameterManager getParameterManager(String groupName) {
        ParameterManager manager = managers.get(groupName);
        if (manager == null) {
            List<ParameterElement> declared = getDeclarations().get(groupName);
            manager = new ParameterManager(groupName,
                    declared == null ? new ArrayList<ParameterElement>() : declared, this);
            managers.put(groupName, manager);
        }
        return manager;
    }

    /** All groups (the declared ones, mge.core and those asked for), by name; a copy. */
    public synchronized Map<String, ParameterManager> getParameterManager() {
        getParameterManager(CORE_GROUP);
        for (String groupName : getDeclarations().keySet()) {
            getParameterManager(groupName);
        }
        return new LinkedHashMap<String, ParameterManager>(managers);
    }

    public synchronized void clearAllCaches() {
        for (ParameterManager manager : managers.values()) {
            manager.clearCache();
        }
    }

    private synchronized Map<String, List<ParameterElement>> getDeclarations() {
        if (declarations == null) {
            Map<String, List<ParameterElement>> read = new LinkedHashMap<String, List<ParameterElement>>();
            try {
                ClassLoader loader = ParameterManagerFactory.class.getClassLoader();
                for (Enumeration<URL> urls = loader.getResources(DECLARATIONS); urls.hasMoreElements();) {
                    readDeclarations(urls.nextElement(), read);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Erro ao ler as declarações de parâmetros", e);
            }
            declarations = read;
        }
        return declarations;
    }

    private static void readDeclarations(URL url, Map<String, List<ParameterElement>> into) throws IOException {
        InputStream in = url.openStream();
        try {
            Document doc = new SAXBuilder().build(in);
            Element root = doc.getRootElement();
            String rootGroup = root.getAttributeValue("group", CORE_GROUP);
            for (Object o : root.getChildren("parameter")) {
                // a parameter of another group names it (group="mge.fin")
                String group = ((Element) o).getAttributeValue("group", rootGroup);
                List<ParameterElement> list = into.get(group);
                if (list == null) {
                    list = new ArrayList<ParameterElement>();
                    into.put(group, list);
                }
                list.add(ParameterElement.fromXml((Element) o));
            }
        } catch (JDOMException e) {
            throw new IOException("Declarações de parâmetros inválidas em " + url, e);
        } finally {
            in.close();
        }
    }
}
