/*
 * Holds a lazily created shared instance and a static, shared map from a BigDecimal key to its
 * last error text.
 */
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class AtualizadorMetasUtil {
	
	private static AtualizadorMetasUtil singleton;
	
	public static final Map<BigDecimal, String> ultimoErroPorMetas = new HashMap<BigDecimal, String>();
	
	public static AtualizadorMetasUtil getInstance() {
		if(singleton == null) {
			singleton = new AtualizadorMetasUtil();
		}
		return singleton;
	}
}
