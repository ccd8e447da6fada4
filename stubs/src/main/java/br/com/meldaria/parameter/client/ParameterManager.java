// Replacement for br.com.meldaria.parameter.client.ParameterManager (outside platform code), written from its callers.
package br.com.meldaria.parameter.client;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import br.com.meldaria.parameter.xml.ParameterElement;

/**
 * The parameters of one group. A parameter is asked for by its name or its key; its value is the TSIPAR row
 * of the key for the user, else the row of user 0 (shared by all users), else the declared default (for a
 * logical parameter without one, false). A name
 * that no declaration and no TSIPAR row knows is an error. Values are cached until clearCache.
 */
public class ParameterManager {

    private static final String SELECT_ROW = "SELECT TIPO, INTEIRO, NUMDEC, TEXTO, DATA, LOGICO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = ?";
    private static final Object NULL_VALUE = new Object();

    private final String groupName;
    private final List<ParameterElement> parameters;
    private final ParameterManagerFactory factory;
    private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

    ParameterManager(String groupName, List<ParameterElement> parameters, ParameterManagerFactory factory) {
        this.groupName = groupName;
        this.parameters = parameters;
        this.factory = factory;
    }

    public String getGroupName() {
        return groupName;
    }

    /** The value for all users (user 0). */
    public Object getParameter(String name) throws ParameterEngineException {
        return getParameter(name, 0);
    }

    public Object getParameter(String name, int user) throws ParameterEngineException {
        String cacheKey = name + "@" + user;
        Object cached = cache.get(cacheKey);
        if (cached != null) {
            return cached == NULL_VALUE ? null : cached;
        }
        ParameterElement element = findElement(name);
        String key = element != null ? element.getKey() : name;
        int type = element != null ? element.getType() : ParameterElement.TYPE_AS_ROW;
        Object value;
        try {
            Object[] row = readRow(key, user);
            if (row == null && user != 0) {
                row = readRow(key, 0);
            }
            if (row == null && element == null) {
                throw new ParameterEngineException("Parâmetro '" + name + "' não existe no grupo '" + groupName + "'.");
            }
            value = row != null ? valueOfRow(row, type) : valueOfText(element.getDefaultValue(), type);
        } catch (SQLException e) {
            throw new ParameterEngineException("Erro ao ler o parâmetro '" + name + "' (grupo '" + groupName + "').", e);
        }
        if (element == null || element.isCacheable()) {
            cache.put(cacheKey, value == null ? NULL_VALUE : value);
        }
        return value;
    }

    /** The declared parameters. */
    public Collection<ParameterElement> getParameters() {
        return Collections.unmodifiableList(parameters);
    }

    public Collection<ParameterDescriptor> getParameterDescriptors() {
        List<ParameterDescriptor> descriptors = new ArrayList<ParameterDescriptor>();
        for (ParameterElement element : parameters) {
            descriptors.add(new ParameterDescriptor(groupName, element));
        }
        return descriptors;
    }

    /** The declared parameters of a module (all of them for a null module). */
    public Collection<ParameterElement> getParameterDescriptors(String moduleName) {
        List<ParameterElement> result = new ArrayList<ParameterElement>();
        for (ParameterElement element : parameters) {
            if (moduleName == null || moduleName.equalsIgnoreCase(element.getModule())) {
                result.add(element);
            }
        }
        return result;
    }

    public void clearCache() {
        cache.clear();
    }

    private ParameterElement findElement(String name) {
        for (ParameterElement element : parameters) {
            if (name.equals(element.getName())) {
                return element;
            }
        }
        for (ParameterElement element : parameters) {
            if (name.equals(element.getKey())) {
                return element;
            }
        }
        return null;
    }

    /** TIPO, INTEIRO, NUMDEC, TEXTO, DATA, LOGICO of the row, or null. */
    private Object[] readRow(String key, int user) throws SQLException {
        ConnectionSupplier supplier = factory.getConnectionSupplier();
        Connection connection = supplier.getConnection();
        try {
            PreparedStatement stmt = connection.prepareStatement(SELECT_ROW);
            try {
                stmt.setString(1, key);
                stmt.setBigDecimal(2, BigDecimal.valueOf(user));
                ResultSet rs = stmt.executeQuery();
                try {
                    if (!rs.next()) {
                        return null;
                    }
                    return new Object[] { rs.getString(1), rs.getBigDecimal(2), rs.getBigDecimal(3), rs.getString(4),
                            rs.getTimestamp(5), rs.getString(6) };
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } finally {
            supplier.release(connection);
        }
    }

    private static Object valueOfRow(Object[] row, int type) {
        switch (type) {
        case ParameterElement.TYPE_INTEGER:
            return row[1];
        case ParameterElement.TYPE_DECIMAL:
            return row[2];
        case ParameterElement.TYPE_TEXT:
            return row[3];
        case ParameterElement.TYPE_DATE:
            return row[4];
        case ParameterElement.TYPE_LOGICAL:
            return row[5] == null ? null : Boolean.valueOf("S".equalsIgnoreCase(((String) row[5]).trim()));
        case ParameterElement.TYPE_LIST:
            return row[3] != null ? row[3] : row[1];
        default:
            int rowType = ParameterElement.typeOfTipo((String) row[0]);
            return rowType == ParameterElement.TYPE_AS_ROW ? row[3] : valueOfRow(row, rowType);
        }
    }

    private static Object valueOfText(String text, int type) throws ParameterEngineException {
        if (text == null) {
            // a logical parameter that no row and no default sets is off
            return type == ParameterElement.TYPE_LOGICAL ? Boolean.FALSE : null;
        }
        switch (type) {
        case ParameterElement.TYPE_INTEGER:
        case ParameterElement.TYPE_DECIMAL:
            return text.trim().length() == 0 ? null : new BigDecimal(text.trim());
        case ParameterElement.TYPE_DATE:
            if (text.trim().length() == 0) {
                return null;
            }
            try {
                return new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(text.trim()).getTime());
            } catch (ParseException e) {
                throw new ParameterEngineException("Data inválida no valor padrão: " + text, e);
            }
        case ParameterElement.TYPE_LOGICAL:
            return Boolean.valueOf("S".equalsIgnoreCase(text.trim()) || "true".equalsIgnoreCase(text.trim()));
        default:
            return text;
        }
    }
}
