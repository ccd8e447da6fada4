package br.com.meldaria.modelcore.resource.utils;

import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.meldaria.util.StringUtils;

import java.util.regex.Pattern;

public class ResourceKeyUtils {
    private static final int CHAVE_INDEX = 0;
    private static final int NAME_INDEX = 1;

    /**
     * Builds the key as "chave.configName", or just chave when the name segment is empty. For a
     * form URI whose name is a detail such as "dynaform.abc", the first path segment is ignored
     * and the key becomes "br.com.meldaria.dynaform.abc". "dynaform.a.b" is not a detail, because
     * only one segment may follow the dot.
     */
    public static String getResourceKey(ResourceURI uri) {
        String configName = StringUtils.getEmptyAsNull(uri.getPath(NAME_INDEX));
        boolean isForm = "form".equals(uri.getAuthority());
        boolean isDetail = (configName != null && Pattern.matches("dynaform\\.[^.]+", configName));
        String chave = isForm && isDetail ? "br.com.meldaria" : uri.getPath(CHAVE_INDEX);
        // The check runs after the detail substitution, so it only fails for non-detail URIs with
        // an empty first segment.
        if (StringUtils.isEmpty(chave)) {
            throw new IllegalArgumentException(I18nServerSideBundle.getString(
                    "msgLoadConfigNoResourceid", ResourceKeyUtils.class));
        }
        if (configName != null) {
            chave = String.format("%s.%s", chave, configName);
        }
        return chave;
    }

    /**
     * Drops everything up to and including the first colon: "a:b" gives "b", "a:" gives "", and
     * text without a colon is returned unchanged.
     */
    public static String stripPrefix(String chave) {
        int index = chave.indexOf(':');
        return index < 0 ? chave : chave.substring(Math.min(index + 1, chave.length()));
    }
}
