/*
 * Stores an ObjetoBanco in the caller's map under the string key that
 * InspetorUtils.generateObjetoBancoMapKey builds from it, and returns that same map.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.modelcore.homologacao.model.ObjetoBanco;

import java.util.HashMap;

final class InspetorHelper$1 implements InspetorUtils.InspetorFileReader 
{       
	public HashMap<Object, Object> readAndBuildMap(final HashMap<Object, Object> mapHashcode, final Object s)
	{
		final ObjetoBanco objetoBanco = (ObjetoBanco)s;
		final String key = InspetorUtils.generateObjetoBancoMapKey(objetoBanco);
		mapHashcode.put(key, objetoBanco);
		return mapHashcode;
	}
}
