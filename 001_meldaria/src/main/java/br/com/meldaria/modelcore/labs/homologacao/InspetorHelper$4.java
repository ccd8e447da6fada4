/*
 * Stores a Dashboard in the caller's map under getNuDsb cut to scale 0 with rounding mode 1,
 * toward zero, so 12.50 becomes key 12, and returns that map.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.modelcore.homologacao.model.Dashboard;

import java.math.BigDecimal;
import java.util.HashMap;

final class InspetorHelper$4 implements InspetorUtils.InspetorFileReader 
{       
	public HashMap<Object, Object> readAndBuildMap(final HashMap<Object, Object> mapHashcode, final Object s)
	{
		final Dashboard dashboard = (Dashboard)s;
		final BigDecimal nuDsb = dashboard.getNuDsb().setScale(0, 1);
		mapHashcode.put(nuDsb, dashboard);
		return mapHashcode;
	}
}
