/*
 * Keeps named variables for formula functions in a HashMap owned by one instance, read and written
 * by the mem* methods. bdGetVar and bdSetVar copy single variables between that map and the
 * user-configuration store, under chaveConf and user code zero. memIncVar adds numbers or joins
 * strings. It first converts the stored value to the numeric type of the increment. This matters
 * because values loaded by bdGetVar come back as Strings, since the store keeps text.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

import br.com.meldaria.MethodInfo.MethodInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ManutencaoVariaveis {
	private String chaveConf;
	private Map<String, Object> variaveisMemoria;

	public ManutencaoVariaveis(String chave) {
		chaveConf = chave;
		variaveisMemoria = new HashMap();
	}

	/**
	 * Returns the previous value, or null if the variable was unset, as Map.put does.
	 */
	@MethodInfo(name = "", description = "Coloca o Valor na Variável.", arguments = { "variavel", "valor" }, category = "Outra")
	public Object memSetVar(String variavel, Object valor) {
		return variaveisMemoria.put(variavel, valor);
	}

	@MethodInfo(name = "", description = "Retorna o Valor da Variável.", arguments = { "variavel" }, category = "Outra")
	public Object memGetVar(String variavel) {
		return variaveisMemoria.get(variavel);
	}

	public String getChaveConf() {
		return chaveConf;
	}

	/**
	 * If the variable is unset, valor is stored as is. Integer+Integer stays Integer, with int
	 * wraparound on overflow. Integer+Double and Double+either give Double. String+String
	 * concatenates. Any other mix, including a null valor against a numeric or String old value,
	 * throws CORE_E03721. Returns the previous stored value.
	 */
	@MethodInfo(name = "", description = "Incrementa o Valor na Variável.", arguments = { "variavel", "valor" }, category = "Outra")
	public Object memIncVar(String variavel, Object valor) throws Exception {
		if (variaveisMemoria.containsKey(variavel)) {
			Object oldValue = variaveisMemoria.get(variavel);
			Object newValue = null;

			if (valor != null) {
				// Example: bdGetVar loaded "5.5", and valor is Integer 1. The conversion gives
				// Double 5.5, so the Double branch stores 6.5. If "5" was loaded instead, it
				// becomes Integer 5 and the result is Integer 6.
				oldValue = convertForNumber(oldValue, valor.getClass());
			}
			if ((oldValue instanceof Integer)) {
				if ((valor instanceof Integer)) {
					newValue = Integer.valueOf(((Integer) oldValue).intValue() + ((Integer) valor).intValue());
				} else {
					if ((valor instanceof Double)) {
						newValue = Double.valueOf(((Integer) oldValue).intValue() + ((Double) valor).doubleValue());
					} else {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03721", new Exception("Tipo do novo valor imcompátivel com o tipo do valor antigo da variável: " + variavel));
					}
				}
			} else {
				if ((oldValue instanceof Double)) {
					if ((valor instanceof Double)) {
						newValue = Double.valueOf(((Double) oldValue).doubleValue() + ((Double) valor).doubleValue());
					} else {
						if ((valor instanceof Integer)) {
							newValue = Double.valueOf(((Double) oldValue).doubleValue() + ((Integer) valor).intValue());
						} else {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03721", new Exception("Tipo do novo valor imcompátivel com o tipo do valor antigo da variável: " + variavel));
						}
					}
				} else {
					if ((oldValue instanceof String)) {
						if ((valor instanceof String)) {
							newValue = (String) oldValue + (String) valor;
						} else {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03721", new Exception("Tipo do novo valor imcompátivel com o tipo do valor antigo da variável: " + variavel));
						}
					}
				}
			}
			return variaveisMemoria.put(variavel, newValue);
		}
		return variaveisMemoria.put(variavel, valor);
	}

	@MethodInfo(name = "", description = "Edita o Valor da Variável.", arguments = { "variavel", "valor" }, category = "Outra")
	public Object memEdtVar(String variavel, Object valor) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03722", new Exception("Função 'memEdtVar' não suportada pelo avaliador de fórmulas: MEMEDTVAR"));
	}

	/**
	 * Reads the whole configuration for chaveConf on every call. The found value (a String) or
	 * valorPadrao is also cached in memory, so a later bdSetVar can write it back.
	 */
	@MethodInfo(name = "", description = "Busca o Valor da Variável no banco de dados.", arguments = { "variavel", "valorPadrao" }, category = "Outra")
	public Object bdGetVar(String variavel, Object valorPadrao) throws Exception {
		Map configuracao = MGEUserConfigUtil.read(chaveConf, BigDecimal.ZERO);
		if (configuracao.containsKey(variavel)) {
			variaveisMemoria.put(variavel, configuracao.get(variavel));
			return configuracao.get(variavel);
		}
		variaveisMemoria.put(variavel, valorPadrao);
		return valorPadrao;
	}

	@MethodInfo(name = "", description = "Coloca o Valor da Variável no banco de dados.", arguments = { "variavel", "valorPadrao" }, category = "Outra")
	public Object bdSetVar(String variavel) throws Exception {
		Object valor = variaveisMemoria.get(variavel);
		if (valor != null) {
			Map configuracao = MGEUserConfigUtil.read(chaveConf, BigDecimal.ZERO);
			configuracao.put(variavel, valor);
			MGEUserConfigUtil.write(chaveConf, BigDecimal.ZERO, configuracao);
		}
		return valor;
	}

	/**
	 * Values that BigDecimal cannot parse throw inside the try and are returned unchanged. A class
	 * other than Integer or Double also leaves the value as is.
	 */
	private Object convertForNumber(Object value, Class clazz) {
		if ((value != null) && (clazz != null)) {
			try {
				BigDecimal bigDecimalValue = new BigDecimal(String.valueOf(value));
				String[] partsOfNumber = bigDecimalValue.toString().split("\\.");

				// This is true only when the value has a fractional part whose digits are not all
				// zero. Example: "5.5" splits into ["5","5"], which forces Double. "5" has one
				// part, so it stays eligible for Integer.
				boolean forceDoubleValue = (partsOfNumber != null) && (partsOfNumber.length == 2) ? Integer.parseInt(partsOfNumber[1]) != 0 : false;

				if (clazz.isAssignableFrom(Integer.class)) {
					if (forceDoubleValue) {
						value = Double.valueOf(Double.parseDouble(String.valueOf(value)));
					} else {
						value = Integer.valueOf(Integer.parseInt(String.valueOf(value)));
					}
				} else if (clazz.isAssignableFrom(Double.class)) {
					value = Double.valueOf(Double.parseDouble(String.valueOf(value)));
				}
			} catch (Exception ignored) {
			}
			return value;
		}
		return value;
	}
}
