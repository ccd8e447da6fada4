package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;

/**
 * Supplies the tour display setting, read from a core parameter whose name is the base key plus an
 * optional suffix.
 */
public class DynaformTourInitLoader implements DynaformInitializeConfigLoader
{
	public static final String VERSION = "version"; //$NON-NLS-1$
	public static final String HIERARCHY = "hierarchy"; //$NON-NLS-1$
	private final static String CHAVE_VIZUALIZACAO_TOUR = "mge.html5.show.dynaform.tour";
	private String suffix;

	public DynaformTourInitLoader()
	{
		this(null);
	}

	public DynaformTourInitLoader(String suffix)
	{
		this.suffix = suffix;
	}

	@Override
	public String getKey(BigDecimal userID, String resourceID, String entityName)
	{
		// A suffix "abc" gives "mge.html5.show.dynaform.tour.abc". A null suffix gives the base
		// key alone.
		return (this.suffix != null) ? CHAVE_VIZUALIZACAO_TOUR + '.' + this.suffix : CHAVE_VIZUALIZACAO_TOUR;
	}

	@Override
	public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName, DynaformInitMetadata metadata)
	{
		// essa é a configuração de fato sobre o usuário
		Object result = Boolean.FALSE;
		String chave = getKey(userID, resourceID, entityName);

		// User 0 reads the ".sup" variant of the parameter. The returned config is still keyed by
		// getKey, without ".sup". A null userID throws here, outside the try.
		if (userID.intValue() == 0)
		{
			chave += ".sup";
		}

		try
		{
			// obtem o parâmetro da chave
			result = MGECoreParameter.getParameter(chave, userID.intValue());

			// Only Boolean and BigDecimal values are accepted. Anything else, null included, fails
			// at the else branch. That exception is caught below and wrapped, so callers get the
			// outer message with it as cause.
			if (result instanceof Boolean)
			{
				// se for booleano, ele deve sair sempre como um valor binário
				return new DynaformConfig(getKey(userID, resourceID, entityName), new JsonPrimitive((Boolean) result));
			}
			
			else if (result instanceof BigDecimal)
			{
				// se for um número, será levado em conta o 0 como ativado
				// 1 desativado
				int intResult = ((BigDecimal) result).intValue();
				
				// A numeric 0 is turned into 1 when the base key, without suffix, is false. A base
				// value that is not Boolean, or is null, fails the cast or unboxing and is wrapped
				// by the catch.
				if (intResult == 0)
				{
					// se o valor retornado for 0 fará novamente a busca pela
					// chave padrão, se esta chave possuir valor == false será
					// alterado intResult para 1
					String chavePadrao = CHAVE_VIZUALIZACAO_TOUR;

					if (userID.intValue() == 0)
					{
						chavePadrao += ".sup";
					}
					
					Boolean res = (Boolean) MGECoreParameter.getParameter(chavePadrao, userID.intValue());

					if (!res)
						intResult = 1;
				}

				// Other numbers pass through unchanged, e.g. 2 stays 2. intValue truncates
				// fractions, so 0.5 counts as 0.
				return new DynaformConfig(getKey(userID, resourceID, entityName), new JsonPrimitive(intResult));
			}
			else
			{
				throw new IllegalStateException("Formato inválido para o parâmetro: " + chave);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Não foi possível obter a configuração de tour do usuário", e);
		}
	}
}
