/*
 * Stores a CampoAdicional in the caller's map under its getNucampo value and returns that same
 * map.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.modelcore.homologacao.model.CampoAdicional;

import java.util.HashMap;

final class InspetorHelper$8 implements InspetorUtils.InspetorFileReader 
{       
	public HashMap<Object, Object> readAndBuildMap(final HashMap<Object, Object> mapHashcode, final Object s)
	{
		final CampoAdicional campAdic = (CampoAdicional)s;
		mapHashcode.put(campAdic.getNucampo(), campAdic);
		return mapHashcode;
	}
}
