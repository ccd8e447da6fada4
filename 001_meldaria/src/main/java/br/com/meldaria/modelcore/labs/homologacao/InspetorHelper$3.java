/*
 * Stores a Gadget in the caller's map under getNuGdg truncated to scale 0, so 7.9 and 7.00 both
 * become key 7, and returns that map.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.modelcore.homologacao.model.Gadget;

import java.math.BigDecimal;
import java.util.HashMap;

final class InspetorHelper$3 implements InspetorUtils.InspetorFileReader 
{       
	public HashMap<Object, Object> readAndBuildMap(final HashMap<Object, Object> mapHashcode, final Object s)
	{
		final Gadget gadget = (Gadget)s;
		final BigDecimal nuGdg = gadget.getNuGdg().setScale(0, 1);
		mapHashcode.put(nuGdg, gadget);
		return mapHashcode;
	}
}
