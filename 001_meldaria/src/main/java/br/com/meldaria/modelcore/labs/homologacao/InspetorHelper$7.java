/*
 * Stores a TelaAdicional in the caller's map under its getNuInstancia string; a later item with an
 * equal string replaces the earlier one. Returns the map it was given.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.modelcore.homologacao.model.TelaAdicional;

import java.util.HashMap;

final class InspetorHelper$7 implements InspetorUtils.InspetorFileReader 
{       
	public HashMap<Object, Object> readAndBuildMap(final HashMap<Object, Object> mapHashcode, final Object s)
	{
		final TelaAdicional tAdicional = (TelaAdicional)s;
		final String nuInstancia = tAdicional.getNuInstancia();
		mapHashcode.put(nuInstancia, tAdicional);
		return mapHashcode;
	}
}
