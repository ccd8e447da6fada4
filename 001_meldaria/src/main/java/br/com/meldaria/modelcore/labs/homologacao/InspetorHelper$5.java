/*
 * Stores a Relatorio in the caller's map under its getNuRfe number and returns that map.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.modelcore.homologacao.model.Relatorio;

import java.math.BigDecimal;
import java.util.HashMap;

final class InspetorHelper$5 implements InspetorUtils.InspetorFileReader 
{       
	public HashMap<Object, Object> readAndBuildMap(final HashMap<Object, Object> mapHashcode, final Object s)
	{
		final Relatorio relatorio = (Relatorio)s;
		// Dropping the fraction makes 3.0 and 3 the same key, because BigDecimal equality also
		// compares scale.
		final BigDecimal nuRfe = relatorio.getNuRfe().setScale(0, 1);
		mapHashcode.put(nuRfe, relatorio);
		return mapHashcode;
	}
}
