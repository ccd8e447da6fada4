package br.com.meldaria.modelcore.equifax;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe responsável por fazer correções na resposta dada pela Equifax.
 */
public class GoldResponseTransformer {

	/**
	 * Padrão que detecta tags XML dentro do XML retornado do Gold para determinar 
	 * o conteúdo do atributo "titulo" que estas devem ter.
	 * 
	 * Ex.: <data_atual_mais_1mes> vai virar <data_atual_mais_1mes titulo="2Q/Maio">
	 */
	private static Pattern tagsComportamentoPagamento = Pattern.compile(
			"<(dt_atual_menos_5m_1ano_dt_atual_menos_5m|"+
			  "data_atual_menos_4meses|"+
			  "data_atual_menos_3meses|"+
			  "data_atual_menos_2meses|"+
			  "data_atual_menos_1mes|"+
			  "data_atual_mais_1mes|"+
			  "data_atual_mais_2meses|"+
			  "data_atual_mais_3meses|"+
			  "data_atual)");
	
	
	/**
	 * Intercepta a resposta dada pelo servidor de modo a fazer correções que ainda são 
	 * necessárias na resposta antes que estas sejam exbidas ao usuário.<br/>
	 * Realiza as correções sobre o XML da resposta HTTP.
	 * @param response conteúdo do XML retornado pela Equifax.
	 */
	public static void interceptHTTPResponse(StringBuffer response) {
		// The matcher reads a snapshot, so the buffer can be cleared and reused as output.
		Matcher matcher = tagsComportamentoPagamento.matcher(response.toString());
		response.setLength(0);
		// Built per call, so titles follow today's date; a pattern tag without a key here would
		// get titulo="null".
		Map<String, String> titulos = buildTitulos();
		// data_atual is last in the pattern: as a prefix of the other tags, it would otherwise
		// match them first.
		while (matcher.find()) {
			// $0 keeps the matched tag name; closing tags begin with "</" and never match.
			matcher.appendReplacement(response, String.format("$0 titulo=\"%s\"", titulos.get(matcher.group(1))));
		}
		matcher.appendTail(response);
	}

	
	private static Map<String, String> buildTitulos() {
		
		String[] meses = new String[] {"Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"};
		
		Map<String, String> titulos = new HashMap<>();
		
		GregorianCalendar cal = new GregorianCalendar();
		
		// data atual
		titulos.put("data_atual", buildStrTitulo(cal, meses));

		// faixas a abaixo
		decrementaQuinzena(cal);
		// Each step moves one half-month; from the 20th of May: 1Q/Maio, 2Q/Abril, 1Q/Abril,
		// 2Q/Março.
		titulos.put("data_atual_menos_1mes", buildStrTitulo(cal, meses));
		decrementaQuinzena(cal);
		titulos.put("data_atual_menos_2meses", buildStrTitulo(cal, meses));
		decrementaQuinzena(cal);
		titulos.put("data_atual_menos_3meses", buildStrTitulo(cal, meses));
		decrementaQuinzena(cal);
		titulos.put("data_atual_menos_4meses", buildStrTitulo(cal, meses));

		// faixa "1 ano atrás"
    	String mes = meses[cal.get(Calendar.MONTH)].substring(0, 3);
    	// Uses the month and year reached after four steps back: Março gives "De Mar/Y-1 a Mar/Y".
    	int ano = cal.get(Calendar.YEAR);
    	titulos.put("dt_atual_menos_5m_1ano_dt_atual_menos_5m", String.format("De %s/%s a %s/%s", mes, ano - 1, mes, ano));
		
		// faixas a acima
		cal = new GregorianCalendar();
		incrementaQuinzena(cal);
		titulos.put("data_atual_mais_1mes", buildStrTitulo(cal, meses));
		incrementaQuinzena(cal);
		titulos.put("data_atual_mais_2meses", buildStrTitulo(cal, meses));
		incrementaQuinzena(cal);
		titulos.put("data_atual_mais_3meses", buildStrTitulo(cal, meses));
		
		return titulos;
	}
	
	private static void decrementaQuinzena(GregorianCalendar cal) {
		if (cal.get(Calendar.DAY_OF_MONTH) > 15) {
    		cal.set(Calendar.DAY_OF_MONTH, 1);
    	} else {
    		cal.add(Calendar.MONTH, -1);
    		cal.set(Calendar.DAY_OF_MONTH, 16);
    	}
	}

	private static void incrementaQuinzena(GregorianCalendar cal) {
		if (cal.get(Calendar.DAY_OF_MONTH) > 15) {
    		cal.add(Calendar.MONTH, 1);
    		cal.set(Calendar.DAY_OF_MONTH, 1);
    	} else {
    		cal.set(Calendar.DAY_OF_MONTH, 16);
    	}
	}

	private static String buildStrTitulo(GregorianCalendar cal, String[] meses) {
		return String.format("%sQ/%s", cal.get(Calendar.DAY_OF_MONTH) > 15? 2: 1, meses[cal.get(Calendar.MONTH)]);
	}

}
