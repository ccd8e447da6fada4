/*
 * Stores a CampoAdicionalCalculado in the caller's map under its getNuCampo value, replacing any
 * earlier entry with an equal key, and returns that same map.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.modelcore.homologacao.model.CampoAdicionalCalculado;

import java.util.HashMap;

final class InspetorHelper$2 implements InspetorUtils.InspetorFileReader 
{       
	public HashMap<Object, Object> readAndBuildMap(final HashMap<Object, Object> mapHashcode, final Object s)
	{
		final CampoAdicionalCalculado campoAdicCalc = (CampoAdicionalCalculado)s;
		mapHashcode.put(campoAdicCalc.getNuCampo(), campoAdicCalc);
		return mapHashcode;
	}
}
