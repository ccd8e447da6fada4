/*
 * Builds a JSON object under the key dynaform.default.values that maps each default-value tag
 * (current user, user's company, salesperson, default result center) to its value for the given
 * user. loadConfig opens one session around the whole loop and resolves each tag on its own
 * branch. The user record is read through getUsuarioVO where a tag needs it. A tag whose value is
 * null, or whose lookup throws, is left out of the object, so the result can be empty but is never
 * null.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * Classe que retorna os valores default a serem utilizados nos formulários. Os valores default são as tags definidas na CHAVES_DEFAULT
 * 
 * 
 */
public class DynaformDefaultValuesInitConfig implements DynaformInitializeConfigLoader {

    // Chave da configuração relativa aos valores default
    private final static String CHAVE_CONFIG = "dynaform.default.values";
    // Tags default
    private final static List<String> CHAVES_DEFAULT = Arrays.asList("${usuario}", "${usuario.empresa}",
	    "${usuario.vendedor}", "${usuario.centroresultado}");

    @Override
    public String getKey(BigDecimal userID, String resourceID, String entityName) {

	return CHAVE_CONFIG;
    }

    @Override
    public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName,
	    DynaformInitMetadata metadata) {

	// Collects only the tags that resolved. It is created before the session, so a failure outside
	// the loop still leaves no partial object returned.
	JsonObject jsDefaultValues = new JsonObject();
	String value;
	DynamicVO usuVO;
	BigDecimal codPar;

	SessionHandle hnd = null;
	try {
	    hnd = JapeSession.open();

	    // Para cada tag
	    for (String chaveConfig : CHAVES_DEFAULT) {
		// Each tag is resolved inside its own try block. A failure on one tag, such as a failed
		// user lookup, drops only that tag and the loop moves on.
		try {
		    value = null;

		    // usuário logado
		    if ("${usuario}".equalsIgnoreCase(chaveConfig)) {
			value = userID.toString();
		    }
		    // empresa do usuário logado
		    else if ("${usuario.empresa}".equalsIgnoreCase(chaveConfig)) {
			// The user record is fetched separately for the company tag and again for the
			// result-center tag. Nothing is cached between iterations.
			usuVO = getUsuarioVO(userID);
			codPar = usuVO.asBigDecimal("CODEMP");
			value = codPar == null ? null : codPar.toString();
		    }
		    // vendedor do usuário logado
		    else if ("${usuario.vendedor}".equalsIgnoreCase(chaveConfig)) {
			codPar = ComercialUtils.getVendedorUsuLogado(userID);
			value = codPar == null ? null : codPar.toString();
		    }
		    // centro de resultado padrão do usuário
		    else if ("${usuario.centroresultado}".equalsIgnoreCase(chaveConfig)) {
			usuVO = getUsuarioVO(userID);
			codPar = usuVO.asBigDecimal("CODCENCUSPAD");
			value = codPar == null ? null : codPar.toString();
		    }

		    // Only non-null values become properties. For example, user 5 with company 1, no
		    // salesperson and no default result center yields
		    // {"${usuario}":"5","${usuario.empresa}":"1"}.
		    if (value != null) {
			jsDefaultValues.addProperty(chaveConfig, value);
		    }
		} catch (Exception e) {
		    System.out.println("Não foi possível carregar o valor padrão de " + chaveConfig);
		    e.printStackTrace();
		}
	    }
	} finally {
	    JapeSession.close(hnd);
	}

	// Returned even when every lookup failed, in which case it carries an empty object.
	return new DynaformConfig(CHAVE_CONFIG, jsDefaultValues);
    }

    /**
     * Finds the Usuario entity by the user code as its single primary-key value and casts the
     * result to DynamicVO. Exceptions propagate to the per-tag handler in loadConfig.
     */
    private DynamicVO getUsuarioVO(BigDecimal codUsu) throws Exception {
	return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
    }

}
