/*
 * Stores a FormatadorRemessa in the caller's map under a string key made from its truncated code
 * and its module, and returns that map.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.modelcore.homologacao.model.FormatadorRemessa;

import java.math.BigDecimal;
import java.util.HashMap;

final class InspetorHelper$6 implements InspetorUtils.InspetorFileReader 
{       
	public HashMap<Object, Object> readAndBuildMap(final HashMap<Object, Object> mapHashcode, final Object s)
	{
		final FormatadorRemessa formatador = (FormatadorRemessa)s;
		final BigDecimal codigo = formatador.getCodigo().setScale(0, 1);
		final String modulo = formatador.getModulo();
		// For code 15.80 and module "X" the key is "15-X"; a null module gives "15-null".
		final String key = codigo + "-" + modulo;
		mapHashcode.put(key, formatador);
		return mapHashcode;
	}
}
