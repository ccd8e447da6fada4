/*
 * Keeps a per-instance map of named variables for formula functions, with set, get and increment
 * operations, and copies single variables between that map and a configuration read and written
 * under chaveConf with BigDecimal.ZERO. The map starts empty for each instance. bdGetVar loads a
 * variable into it and bdSetVar saves one from it, so a variable must already be in memory before
 * bdSetVar stores anything. Every method that changes the map returns the value it replaced, not
 * the new one.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

import br.com.meldaria.MethodInfo.MethodInfo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ManutencaoVariaveis {
	
	/**
	 * Key passed to MGEUserConfigUtil for both the reads and the writes of the stored
	 * configuration.
	 */
	private String chaveConf;
	private Map<String, Object> variaveisMemoria;

	
	//Construtor
	public ManutencaoVariaveis(String chave){
		chaveConf = chave;
		variaveisMemoria = new HashMap<>();
		
	}	
	
	@MethodInfo(name = "", description = "Coloca o Valor na Variável.", arguments = {"variavel", "valor"}, category = "Outra")
	public Object memSetVar(String variavel, Object valor) {
		// Returns the value previously held under the name, or null if there was none.
		return variaveisMemoria.put(variavel, valor);
	}
	
	@MethodInfo(name = "", description = "Retorna o Valor da Variável.", arguments = { "variavel" }, category = "Outra")
	public Object memGetVar(String variavel) {
		return variaveisMemoria.get(variavel);
	}
	
	public String getChaveConf() {
		return chaveConf;
	}	
	
	@MethodInfo(name = "", description = "Incrementa o Valor na Variável.", arguments = {"variavel", "valor"}, category = "Outra")
	public Object memIncVar(String variavel, Object valor) throws Exception {
		
		// An absent name is simply set to valor; only a name already present is combined with it.
		if(variaveisMemoria.containsKey(variavel)) {
			
			Object oldValue = variaveisMemoria.get(variavel);
			Object newValue = null;
			
			if(valor != null) {
				// Stored text such as "5" is first coerced toward the class of valor, so "5" plus
				// Integer 3 gives 8. A String valor leaves it untouched, so "5" plus "x" gives
				// "5x". A null valor skips coercion and then falls into an exception below for
				// numeric or text values.
				oldValue  = convertForNumber(oldValue, valor.getClass());
			}
			
			if(oldValue instanceof Integer) {
				if(valor instanceof Integer) {
					newValue = ((Integer) oldValue) + ((Integer) valor);
				}else if(valor instanceof Double) {
					// Integer plus Double is promoted to Double, so 2 plus 0.5 stores 2.5.
					newValue = ((Integer) oldValue) + ((Double) valor);
				}else {
					throw new Exception("Tipo do novo valor imcompátivel com o tipo do valor antigo da variável: " + variavel);
				}
			}else if(oldValue instanceof Double) {
				if(valor instanceof Double) {
					newValue = ((Double) oldValue) + ((Double) valor);
				}else if(valor instanceof Integer) {
					newValue = ((Double) oldValue) + ((Integer) valor);
				}else {
					throw new Exception("Tipo do novo valor imcompátivel com o tipo do valor antigo da variável: " + variavel);
				}					
			}else if( oldValue instanceof String) {
				if(valor instanceof String) {
					newValue = ((String) oldValue) + ((String) valor);
				}else {
					throw new Exception("Tipo do novo valor imcompátivel com o tipo do valor antigo da variável: " + variavel);
				}
			}
			
			return variaveisMemoria.put(variavel, newValue);
		}
		
		return variaveisMemoria.put(variavel, valor);
	}
	
	@MethodInfo(name = "", description = "Edita o Valor da Variável.", arguments = {"variavel", "valor"}, category = "Outra")
	public Object memEdtVar(String variavel, Object valor) throws Exception{
		throw new Exception("Função 'memEdtVar' não suportada pelo avaliador de fórmulas: MEMEDTVAR");
	}
	
	@MethodInfo(name = "", description = "Busca o Valor da Variável no banco de dados.", arguments = {"variavel", "valorPadrao"}, category = "Outra")
	public Object bdGetVar(String variavel, Object valorPadrao) throws Exception{
			
		Map configuracao = MGEUserConfigUtil.read(chaveConf, BigDecimal.ZERO);

		if (configuracao.containsKey(variavel)) {
			// Returns the in-memory value that was replaced, not the one just loaded from the
			// configuration.
			return variaveisMemoria.put(variavel, configuracao.get(variavel));
		}
		
		return variaveisMemoria.put(variavel, valorPadrao);
	}
	
	@MethodInfo(name = "", description = "Coloca o Valor da Variável no banco de dados.", arguments = {"variavel", "valorPadrao"}, category = "Outra")
	public Object bdSetVar(String variavel) throws Exception{	
				
		Object valor = variaveisMemoria.get(variavel);
		
		if(valor != null) {
			Map configuracao = MGEUserConfigUtil.read(chaveConf, BigDecimal.ZERO);

			configuracao.put(variavel, valor);
	
			MGEUserConfigUtil.write(chaveConf, BigDecimal.ZERO, configuracao);
		}
		return valor;
	}
	
	private Object convertForNumber(Object value, Class clazz) {
		if (value != null && clazz != null) {
			try {
				BigDecimal bigDecimalValue = new BigDecimal(String.valueOf(value));
				String[] partsOfNumber = bigDecimalValue.toString().split("\\.");
				// A non-zero fraction forces Double. "2.50" splits into "2" and "50", so even an
				// Integer request yields 2.5, while "3.0" has fraction 0 and becomes Integer 3.
				boolean forceDoubleValue = partsOfNumber != null && partsOfNumber.length == 2 ? Integer.parseInt(partsOfNumber[1]) != 0 : false;
				if (clazz.isAssignableFrom(Integer.class)) {
					if (forceDoubleValue) {
						value = Double.parseDouble(String.valueOf(value));
					} else {
						value = Integer.parseInt(String.valueOf(value));
					}
				} else if (clazz.isAssignableFrom(Double.class)) {
					value = Double.parseDouble(String.valueOf(value));
				}
			} catch (Exception exception) {}
			return value;
		}
		return value;
	}
	
}
