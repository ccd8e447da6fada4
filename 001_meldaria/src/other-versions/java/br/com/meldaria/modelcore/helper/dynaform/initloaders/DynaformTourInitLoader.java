/*
 * Reads the user's "show dynaform tour" parameter and returns it as a dynaform config. The
 * parameter may be a Boolean flag or a numeric value. The base key can carry an optional suffix.
 * User 0 reads the ".sup" variant of the key, but the returned config is always named by getKey,
 * without ".sup". A numeric 0 is re-checked against the unsuffixed default flag. Any failure, or
 * any other value type, is registered as an SKError and rethrown as IllegalStateException.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;

public class DynaformTourInitLoader implements DynaformInitializeConfigLoader {

    public static final String VERSION = "version";
    public static final String HIERARCHY = "hierarchy";

    private static final String CHAVE_VIZUALIZACAO_TOUR = "mge.html5.show.dynaform.tour";
    /**
     * Optional qualifier set at construction. When it is null, the plain base key is used.
     */
    private String suffix;

    public DynaformTourInitLoader() {
        this(null);
    }

    public DynaformTourInitLoader(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public String getKey(BigDecimal userID, String resourceID, String entityName) {
        // For example, suffix "grid" yields "mge.html5.show.dynaform.tour.grid", and a null suffix
        // yields the base key alone.
        return suffix != null ? CHAVE_VIZUALIZACAO_TOUR + "." + suffix : CHAVE_VIZUALIZACAO_TOUR;
    }

    @Override
    public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName, DynaformInitMetadata metadata) {
        Object result = false;
        String chave = getKey(userID, resourceID, entityName);

        // o usuário 0 usa a chave com sufixo .sup
        if (userID.intValue() == 0) {
            chave += ".sup";
        }

        try {
            result = MGECoreParameter.getParameter(chave, userID.intValue());
            if (result instanceof Boolean) {
                // The config key comes from getKey again rather than from chave, so user 0 still
                // gets the name without ".sup".
                return new DynaformConfig(getKey(userID, resourceID, entityName), new JsonPrimitive((Boolean) result));
            } else if (result instanceof BigDecimal) {
                int intResult = ((BigDecimal) result).intValue();
                // A numeric 0 is not final. If the default, unsuffixed tour flag (".sup" for user
                // 0) is false, the value is raised to 1. For example, a stored 0 with the default
                // flag false returns 1, while a stored 0 with the default flag true returns 0.
                if (intResult == 0) {
                    String chavePadrao = CHAVE_VIZUALIZACAO_TOUR;
                    if (userID.intValue() == 0) {
                        chavePadrao += ".sup";
                    }

                    if (!(Boolean) MGECoreParameter.getParameter(chavePadrao, userID.intValue())) {
                        intResult = 1;
                    }
                }
                // Any non-zero numeric value is passed through unchanged as a JSON number.
                return new DynaformConfig(getKey(userID, resourceID, entityName), new JsonPrimitive(intResult));

            } else {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01785", new IllegalStateException("Formato inválido para o parâmetro: " + chave));
            }
        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01784", new IllegalStateException("Não foi possível obter a configuração de tour do usuário", e));
        }

    }
}
