/*
 * Finds ConfiguracaoRecurso rows keyed by resource name, config type and user code, with fallbacks
 * for variation resources and for user code zero. getConfig discards lookup errors and returns
 * null. getConfigForVariation tries the exact key first. Unless the call is for saving or
 * deleting, it then tries, in order, the original resource (the name before "__") for the same
 * user, the exact name for user zero, and the original name for user zero, stopping at the first
 * hit. The char-array readers and the remover build on it, and the remover passes forSaveOrDelete
 * so that only the exact row is deleted.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.facades.DynaformBuilderBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class ConfiguracaoRecursoHelper{
	private static final String VARIATION_SEPARATOR = "__";
	/**
	 * User code zero is the shared fallback level used when a user has no row of their own.
	 */
	private static final BigDecimal ID_SUP = BigDecimalUtil.ZERO_VALUE;
	private static final String TELA = "T";

	public static PersistentLocalEntity getConfig(String configName, BigDecimal codUsu, String configType){
		PersistentLocalEntity configRecursoEntity = null;

		try{
			// Any exception from the lookup is discarded, so a failed lookup and a missing row
			// both yield null.
			configRecursoEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[]
			{ configName, configType, codUsu });
		}catch (Exception e){
		}

		return configRecursoEntity;
	}

	public static PersistentLocalEntity getConfig(String configName, BigDecimal codUsu){
		return getConfig(configName, codUsu, TELA);
	}

	public static PersistentLocalEntity getConfigForVariation(DynaformBuilderBean.DynaformMetaData metadata, String configType){
		return getConfigForVariation(metadata.getResourceID(), metadata.getUserID(), Boolean.valueOf(metadata.getIsVariacao()), configType);
	}

	public static PersistentLocalEntity getConfigForVariation(String configName, BigDecimal codUsu, Boolean isVariacao){
		return getConfigForVariation(configName, codUsu, isVariacao, TELA);
	}

	public static PersistentLocalEntity getConfigForVariation(String configName, BigDecimal codUsu, Boolean isVariacao, String configType){
		return getConfigForVariation(configName, codUsu, isVariacao, configType, false);
	}

	public static PersistentLocalEntity getConfigForVariation(String configName, BigDecimal codUsu, Boolean isVariacao, String configType, boolean forSaveOrDelete){
		PersistentLocalEntity configRecursoEntity = null;

		configRecursoEntity = getConfig(configName, codUsu, configType);

		// consulta para o recurso original
		if (!forSaveOrDelete && (configRecursoEntity == null)){
			String originalResourceID = null;

			// A name counts as a variation only if "__" appears after its first character. For
			// example, "GRADE__2" gives "GRADE", while "__2" gives no original.
			if (Boolean.TRUE.equals(isVariacao) && (configName.indexOf(VARIATION_SEPARATOR) > 0)){
				originalResourceID = StringUtils.getEmptyAsNull(configName.substring(0, configName.indexOf(VARIATION_SEPARATOR)));
			}

			if (originalResourceID != null){
				// This lookup uses the default type T, not configType.
				configRecursoEntity = getConfig(originalResourceID, codUsu);
			}

			if (configRecursoEntity == null){
				configRecursoEntity = getConfig(configName, ID_SUP, configType);
			}

			if ((configRecursoEntity == null) && (originalResourceID != null)){
				configRecursoEntity = getConfig(originalResourceID, ID_SUP, configType);
			}
		}

		return configRecursoEntity;
	}

	public static char[] getConfigAsCharArray(String configName, BigDecimal codUsu) throws Exception{
		return getConfigAsCharArray(configName, codUsu, null);
	}

	public static char[] getConfigAsCharArray(String configName, BigDecimal codUsu, Boolean isVariacao) throws Exception{
		char[] config = null;
		DynamicVO configRecursoVO = null;

		PersistentLocalEntity entity = getConfigForVariation(configName, codUsu, isVariacao);

		if (entity != null){
			configRecursoVO = (DynamicVO) entity.getValueObject();
			// Returns the raw CONFIG property as a char array, or null when no row is found at any
			// fallback level.
			config = (char[]) configRecursoVO.getProperty("CONFIG");
		}

		return config;
	}

	public static void removeConfigVariacao(String gridConfigName, String configType, BigDecimal codUsu) throws Exception{
		// forSaveOrDelete is true, so only the exact (name, type, user) row is removed, never a
		// fallback row.
		PersistentLocalEntity configRecursoEntity = getConfigForVariation(gridConfigName, codUsu, true, configType, true);

		if (configRecursoEntity != null){
			configRecursoEntity.remove();
		}
	}

}
