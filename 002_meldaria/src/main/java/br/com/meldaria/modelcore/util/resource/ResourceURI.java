/*
 * Parses a URI string into scheme, authority, path segments, query parameters and fragment, and
 * rebuilds URI text from them. The factory of stores a snapshot of the parsed parts in
 * originalURI. Formatting reads only that snapshot, while getParam and addParam work on the live
 * params map. Typed getters convert single parameter values with standard parsers.
 */
package br.com.meldaria.modelcore.util.resource;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode
public class ResourceURI {

    @Getter
    @Setter
    private String schema;
    @Getter
    @Setter
    private String authority;
    @Getter
    @Setter
    private String fragment;
    /**
     * Set by of to a copy made at parse time; later setters and addParam don't change formatted
     * output.
     */
    private ResourceURI originalURI;
    @Getter
    private List<String> levels;
    /**
     * Insertion-ordered, so rebuilt queries keep the order in which parameters were parsed.
     */
    @Getter
    private Map<String, String> params;

    private ResourceURI(String schema, String authority) {
        this.schema = schema;
        this.authority = authority;
        this.levels = new ArrayList<String>();
        this.params = new LinkedHashMap<String, String>();
    }

    private void addPath(String level) {
        levels.add(level);
    }

    /**
     * Returns null when the index is past the last segment, e.g. getPath(2) with segments [a, b].
     */
    public String getPath(int level) {
        return levels.size() > level ? levels.get(level) : null;
    }

    public ResourceURI addParam(String name, String value) throws Exception {
        params.put(name, value);
        return this;
    }

    public String getParam(String name) {
        return params.get(name);
    }

    @Override
    public String toString() {
        return getFormatedURI();
    }

    public String getFormatedURI() {
        return buildFormatedURI(false);
    }

    public String getFormatedBasicURI() {
        return buildFormatedURI(true);
    }

    private String buildFormatedURI(boolean basic) {
        final StringBuilder buf = new StringBuilder(512);
        buf.append(originalURI.schema).append("://").append(originalURI.authority);
        for (String l : originalURI.levels) {
            buf.append("/");
            buf.append(l);
        }

        if (!basic) {
            if (!originalURI.params.isEmpty()) {
                buf.append("?").append(buildQuery());
            }

            if (originalURI.fragment != null) {
                try {
                    buf.append("#").append(URLEncoder.encode(originalURI.fragment, "UTF-8"));
                } catch (Throwable t) {
                	throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E07464", new RuntimeException(t));
                }
            }
        }

        return buf.toString();
    }

    /**
     * Joins URL-encoded key=value pairs with &, e.g. {x=1, y=2} gives x=1&y=2.
     */
    private String buildQuery() {
        try {
            final StringBuilder buf = new StringBuilder();
            for (String key : originalURI.params.keySet()) {
                if (buf.length() > 0)
                    buf.append("&");
                buf.append(URLEncoder.encode(key, "UTF-8"));
                buf.append("=");
                buf.append(URLEncoder.encode(originalURI.params.get(key), "UTF-8"));
            }
            return buf.toString();
        } catch (Throwable t) {
        	throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E07465", new RuntimeException(t));
        }
    }

    /**
     * The copy gets fresh levels and params containers holding the same entries, so adding to one
     * does not affect the other.
     */
    public static ResourceURI copy(ResourceURI uri) throws Exception {
        final ResourceURI u = new ResourceURI(uri.schema, uri.authority);
        u.fragment = uri.fragment;
        u.levels.addAll(uri.levels);
        u.params.putAll(uri.params);
        return u;
    }

    public static ResourceURI of(String uri) throws Exception {
        final URI u = new URI(uri);
        final ResourceURI resource = new ResourceURI(u.getScheme(), u.getAuthority());
        final String strLevels = u.getPath();
        // A path of just / has length 1 and yields no segments; otherwise the leading slash is
        // dropped and the rest split, so /a/b gives [a, b].
        if (strLevels != null && strLevels.length() > 1) {
            for (String l : strLevels.substring(1).split("/")) {
                resource.addPath(l);
            }
        }

        resource.fragment = u.getFragment();
        final String strParams = u.getQuery();
        // Queries shorter than two characters are ignored.
        if (strParams != null && strParams.length() > 1) {
            final Map<String, String> params = parseURIQuery(strParams);
            resource.params.putAll(params);
        }

        // The snapshot is taken after all parts are filled, so it holds the complete parsed URI.
        resource.originalURI = copy(resource);
        return resource;
    }

    private static Map<String, String> parseURIQuery(String query) throws Exception {
        Map<String, String> vars = new LinkedHashMap<String, String>();
        final String pairs[] = query.split("&");
        for (String pair : pairs) {
            // Each pair splits at its first =, so a=b=c gives key a and value b=c; both sides are
            // URL-decoded.
            final int i = pair.indexOf("=");
            vars.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return vars;
    }

    public boolean getParamAsBoolean(String key) {
        return StringUtils.toBoolean(this.getParam(key));
    }

    /**
     * A missing parameter gives null, which Integer.parseInt rejects with NumberFormatException.
     */
    public int getParamAsInteger(String key) {
        return Integer.parseInt(this.getParam(key));
    }

    public float getParamAsFloat(String key) {
        return Float.parseFloat(this.getParam(key));
    }

    /**
     * Timestamp.valueOf expects yyyy-[m]m-[d]d hh:mm:ss[.f...] text, so a date alone is rejected.
     */
    public Timestamp getParamAsDate(String key) {
        return Timestamp.valueOf(this.getParam(key));
    }

    public String getParamAsString(String key) {
        return this.getParam(key);
    }

    /**
     * Parses a sample URI: scheme param, authority application and no fragment. The path / gives
     * no segments, so getPath(0) prints null. The params value is then split on commas into two
     * entries.
     */
    public static void main(String[] args) throws Exception {
        ResourceURI r1 = of("param://application/?params=MODREGCENTRAL,USATABPRECO");
        System.out.println(r1.getAuthority());
        System.out.println(r1.getFragment());
        System.out.println(r1.getSchema());
        System.out.println(r1.getPath(0));
        System.out.println((String) r1.getParams().get("params"));
        String paramsToSplit = (String) r1.getParams().get("params");
        List<String> params = Arrays.asList(paramsToSplit.split(","));
        params.forEach(p -> System.out.println(p));
    }
}
