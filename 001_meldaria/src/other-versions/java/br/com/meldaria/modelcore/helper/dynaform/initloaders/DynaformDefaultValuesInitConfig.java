/*
 * Builds a JSON object of default values for form placeholders such as ${usuario}, taken from the
 * current user. loadConfig opens a JapeSession and resolves the placeholders in CHAVES_DEFAULT in
 * order. It adds a property only when a value is found. The result is stored under the fixed key
 * dynaform.default.values, whatever the resource or entity.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class DynaformDefaultValuesInitConfig implements DynaformInitializeHelper.DynaformInitializeConfigLoader {

	private static final String CHAVE_CONFIG = "dynaform.default.values";
	/**
	 * A placeholder added here also needs a matching branch in loadConfig. Otherwise its value
	 * stays null and it is skipped.
	 */
	private static final List<String> CHAVES_DEFAULT = Arrays.asList(				 
		"${usuario}",                                  
		"${usuario.empresa}",                                  
		"${usuario.vendedor}",                                  
		"${usuario.centroresultado}"                
	);

	@Override
	public String getKey(BigDecimal userID, String resourceID, String entityName) {
		return CHAVE_CONFIG;
	}

	@Override
	public DynaformInitializeHelper.DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName, DynaformInitializeHelper.DynaformInitMetadata metadata) {
		JsonObject jsDefaultValues = new JsonObject();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			for(String chaveConfig : CHAVES_DEFAULT) {
				// Each placeholder has its own try. A failure is printed, and the remaining
				// placeholders are still resolved.
				try {
					String value = null;
					if("${usuario}".equalsIgnoreCase(chaveConfig)) {
						value = userID.toString();
					}
					else if("${usuario.empresa}".equalsIgnoreCase(chaveConfig)) {
						// The Usuario record is looked up separately for each key that needs it;
						// the company and cost-center branches share no lookup.
						DynamicVO usuVO = getUsuarioVO(userID);
						BigDecimal codEmp = usuVO.asBigDecimal("CODEMP");
						value = (codEmp == null) ? null : codEmp.toString();
					}
					else if("${usuario.vendedor}".equalsIgnoreCase(chaveConfig)) {
						BigDecimal codVend = ComercialUtils.getVendedorUsuLogado(userID);
						value = (codVend == null) ? null : codVend.toString();
					}
					else if("${usuario.centroresultado}".equalsIgnoreCase(chaveConfig)) {
						DynamicVO usuVO = getUsuarioVO(userID);
						BigDecimal codCenCus = usuVO.asBigDecimal("CODCENCUSPAD");
						value = (codCenCus == null) ? null : codCenCus.toString();
					}
					// Null values leave the key out, so the returned object may be empty but is
					// never null.
					if(value != null) {
						jsDefaultValues.addProperty(chaveConfig, value);
					}
				}
				catch (Exception e) {
					System.out.println("Não foi possível carregar o valor padrão de " + chaveConfig);
					e.printStackTrace();
				}
			}
		}
		finally {
			JapeSession.close(hnd);
		}
		return new DynaformInitializeHelper.DynaformConfig(CHAVE_CONFIG, jsDefaultValues);
	}
	
	/**
	 * Finds the Usuario entity whose single-value primary key is the given user ID.
	 */
	private DynamicVO getUsuarioVO(BigDecimal codUsu) throws Exception {
		return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
	}

}
