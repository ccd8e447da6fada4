package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * classe usada para conter vários helpers estáticos utilizados nas análises do BIA
 */
public class BiaHelper {

	/**
	 * formato de data utilizado nas mensagens para o usuário
	 */
	public static final String DATE_FORMAT = "dd/MM/yyyy";
	
	/**
	 * Passed as the first argument of the permission check in hasAccess.
	 */
	public static final String GERENTE_ON_LINE = "br.com.meldaria.comercial.analise.con.gerente.online";
	public static final String CICLO_OPERACIONAL_FINANCEIRO = "ciclofin";
	public static final String IMPOSTOS = "imp";
	public static final String MARGEM_CONTRIBUICAO = "margcont";
	public static final String PRAZO_COMPRAS_VENDAS = "prazocv";
	public static final String PREFERENCIAS = "pref";
	public static final String RECEITAS_DESPESAS = "recdesp";
	public static final String RECEITAS_DESPESAS_VENCIDAS_VENCER = "recdespven";
	public static final String RESULTADOS_GERAIS = "resger";
	public static final String VENDAS_GRUPO = "vengrup";
	public static final String VENDAS_MARCA = "venmarca";
	public static final String VENDAS_PARCEIROS = "venparc";
	public static final String VENDAS_PRODUTO = "vendprod";
	public static final String VENDAS_SUBTIPO = "vendsub";
	public static final String VENDAS_VENDEDOR = "vendven";
	public static final String COMPRAS_VENDAS = "compvend";
	public static final String COMPRAS_VENDAS_DEVOLUCOES = "compvendev";

	/**
	 * método usado para organizar o conteúdo da requisição no ServiceContext,
	 * é necessário devido a forma hibrida de funcionamento das análises:
	 * 	comunicando tanto por xml como json, é necessário converter os objetos
	 * 
	 * após a conversão, o conteúdo substitui o corpo da requisição e o bodyElement é limpo
	 * 
	 * @param ctx o ServiceContextda análise
	 * @param element o elemento a ser criado
	 * @param request o conteúdo do elemento
	 */
	public static void prepareForRequest(ServiceContext ctx, String element, JsonObject request) {
		// Old content is removed before the converted element is added, so the element is the only
		// content of the request body.
		ctx.getRequestBody().removeContent();
		ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement(element, request));
		ctx.getBodyElement().removeContent();
	}

	/**
	 * transforma um double em uma string de dinheiro
	 * 
	 * @param decimal o valor a ser formatado
	 * @return uma string com o valor formatado como dinheiro
	 */
	public static String getReais(double decimal) {
		return getReais(decimal, true);
	}

	/**
	 * transforma um double em uma string de valor
	 * 
	 * @param decimal o valor a ser formatado
	 * @param symbol se o valor deve ser formatado como dinheiro com o símbolo da moeda
	 * @return uma string com o valor formatado
	 */
	public static String getReais(double decimal, boolean symbol) {
		// The sign is written by hand and the absolute value is formatted, giving "-R$..." for
		// negatives; grouping and decimal marks follow the JVM default locale.
		double abs = Math.abs(decimal);
		
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb, Locale.getDefault());

		if (symbol) {
			formatter.format((decimal < 0 ? "-" : "") + "R$%,.2f", abs);
		} else {
			// Without the symbol the whole part is floored and followed by "reais", and any
			// fraction becomes centavos: 12.5 gives "12 reais e 50 centavos", 3.0 gives "3 reais".
			formatter.format((decimal < 0 ? "-" : "") + "%,.0f", Math.floor(abs));
        
			sb.append(" reais");
			//verifica se há decimais
			if (abs % 1 != 0) {
				sb.append(" e ").append((int)((abs % 1) * 100)).append(" centavos");
			}
		}

		// Closing the Formatter leaves sb readable; its text is returned after.
		formatter.close();

		return sb.toString();
	}
	
	public static String getPercentFormat(double decimal) {
		// At most two decimals with no trailing zeros, and the input is already a percentage: 12.5
		// gives "12.5%", 12.0 gives "12%".
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(decimal) + "%";
	}


	/**
	 * classe usada para montagem dos períodos das análises
	 * 
	 * @see Period#fromQuestion(String)
	 */
	public static class Period {

		private boolean past;
		private Date perini;
		private Date perfin;
		private String complement;

		public boolean isPast() {
			return past;
		}

		private void setPast(boolean past) {
			this.past = past;
		}

		public Date getPerini() {
			return perini;
		}

		private void setPerini(Date perini) {
			this.perini = perini;
		}

		public Date getPerfin() {
			return perfin;
		}

		private void setPerfin(Date perfin) {
			this.perfin = perfin;
		}

		/**
		 * texto utilizado para mensagens
		 * 
		 * @return o texto que complementa o período - exemplo: "nessa semana"
		 */
		public String getComplement() {
			return complement;
		}

		private void setComplement(String complement) {
			this.complement = complement;
		}

		/**
		 * usa uma pergunta do usuário para montar um período
		 * 
		 * verifica a pergunta por diferentes termos, como "semana", "mês" e "ano"
		 * 
		 * também verifica se há nomes de meses e anos com quatro dígitos
		 * 
		 * @param question a pergunta
		 * @return o período montado
		 */
		public static Period fromQuestion(String question) {

			Period period = new Period();

			//calculo para a data inicial
			Date perIni = new Date();
			//calculo para a data final
			Date perFin = new Date();

			//complemento padrão para mensagens
			period.setComplement("hoje");

			// These checks use the question as given, case and accents included, while getPer
			// lowercases it; "semana" is tested first and wins over any month name.
			if (question.contains("semana")) {
				if (question.contains("semana passada")) {
					// Going back 7 days before snapping to the week start gives the whole previous
					// calendar week.
					perIni = add(perIni, new SimpleEntry<>(Calendar.DATE, -7));
					period.setComplement("na semana passada");
					period.setPast(true);
				} else {
					period.setComplement("nessa semana");
					if (question.contains("até hoje")) {
						period.setComplement(" até hoje");
					}
				}
				perIni = getFirstDayOfWeek(perIni);
				// perFin is taken from the already snapped perIni so both ends fall in the same
				// week; the first weekday follows the default locale.
				perFin = getLastDayOfWeek(perIni);
			} else {
				//procura um mês na pergunta
				perIni = getPer(question, null);

				//se a data inicial não tiver sido encontrada e não mencionarem outros parâmetros de mês
				if (perIni == null && !(question.contains("mês"))) {
					//verifica se o usuário quer de um ano especificamente ou acumulado
					if (question.contains("ano")
							|| question.contains("acumulad")
							|| question.contains("até hoje")) {
						//extrai o ano no texto
						Calendar c = Calendar.getInstance();
						c.setTime(new Date());

						// The first four-digit run is taken: "vendas de 2019 e 2020" gives 2019.
						Pattern p = Pattern.compile("\\d{4}");
						Matcher m = p.matcher(question);

						//pega o primeiro valor encontrado
						String output = null;

						if (m.find()) {
							output = m.group(0);
						}

						//se o ano foi especificado
						if (output != null) {
							// Only the year changes here; month and day are reset by
							// getFirstDayOfYear.
							c.set(Calendar.YEAR, Integer.parseInt(output));
						}

						//seleciona o primeiro dia do ano
						perIni = getFirstDayOfYear(c.getTime());

						boolean untilnow = false;

						//se o ano do período é o ano atual, ajusta
						if (areSameYear(perIni, new Date())) {
							//verifica se foi especificado que o período vai ate hoje
							if (question.contains("até hoje") || question.contains("acumulad")) {
								untilnow = true;
								perFin = new Date();
							} else {
								//usa o ultimo dia do ano
								perFin = getLastDayOfYear(perIni);
							}
						} else {
							//o período não termina no presente
							period.setPast(true);
						}

						// Produces "no ano até hoje", "no ano de 2019", or just "no ano".
						period.setComplement("no ano" + (untilnow ? " até hoje" : (output != null ? " de " + output : "")));
					} else if (question.contains("ontem")) {
						// Both ends become the same instant, yesterday at the current time of day,
						// because add does not clear the time.
						perFin = add(perFin, new SimpleEntry<>(Calendar.DATE, -1));
						perIni = perFin;

						period.setComplement("ontem");
						period.setPast(true);
					} else {
						//data inicial vai ser a mesma da final por padrão
						perIni = new Date();
					}
				} else {
					// Reached when a month name was found or "mês" appears; with no month name the
					// current month is the start.
					if (perIni == null) {
						//usa o primeiro dia do mês atual
						perIni = getFirstDayOfMonth(new Date());
					}

					//recuperando a data final dentro da String - o mesmo método é reaproveitado
					perFin = getPer(question, perIni);

					// Message examples: "no mês de março" when both ends are in one month; "de
					// janeiro até março de 2019" otherwise, with the start year added only when
					// the years differ.
					boolean untilnow = false;

					//se o período é o mesmo do presente, ajusta
					if (areSameMonth(perFin, new Date())) {
						// Only a period that ends in the current month can be cut to today by "até
						// hoje".
						if (question.contains("até hoje")) {
							perFin = new Date();
							untilnow = true;
						}
					} else {
						//o período não termina no presente
						period.setPast(true);
					}

					//ajustando a mensagem
					period.setComplement(
							areSameMonth(perIni, perFin) ?
									("no mês de " + getDate(perIni, "MMMM")) :
									("de " +
											getDate(perIni, "MMMM") + ((!areSameYear(perIni, perFin) ? " de " + getDate(perIni, "yyyy") : "")) +
											" até " + (untilnow ? "hoje" : (getDate(perFin, "MMMM") + " de " + getDate(perFin, "yyyy"))))
					);
				}
			}

			// With no recognised term both ends stay at the current instant and the complement
			// stays "hoje".
			period.setPerini(perIni);
			period.setPerfin(perFin);

			return period;
		}

		/**
		 * método privado usado para determinar se existem nomes de meses a partir de uma data inicial
		 * 
		 * usada para encontrar datas em diferentes lugares no mesmo texto
		 * ou para encontrar apenas a data inicial.
		 * 
		 * @param question o texto para inspecionar
		 * @param dateIni a data do texto se ja foi determinada antes
		 * @return a data inicial, se dateIni for nulo, ou a data final do período
		 */
		private static Date getPer(String question, Date dateIni) {
			// With dateIni null, returns day 1 of the month named in the question, or null if
			// none; with dateIni, returns the last day of a month named after the start month.
			String toSplit = null;

			if (dateIni != null) {
				toSplit = getDate(dateIni, "MMMM").toLowerCase();
			}

			String[] split;
			Date toReturn;
			question = question.toLowerCase();

			//determinando os meses a serem utilizados
			int[] months = new int[]{
					GregorianCalendar.JANUARY,
					GregorianCalendar.FEBRUARY,
					GregorianCalendar.MARCH,
					GregorianCalendar.APRIL,
					GregorianCalendar.MAY,
					GregorianCalendar.JUNE,
					GregorianCalendar.JULY,
					GregorianCalendar.AUGUST,
					GregorianCalendar.SEPTEMBER,
					GregorianCalendar.OCTOBER,
					GregorianCalendar.NOVEMBER,
					GregorianCalendar.DECEMBER
			};

			//para casos onde o usuário quer um período
			if (toSplit != null) {
				// The start month's name is used as the split pattern; split[1] is the text after
				// its first occurrence, up to a second one if the name repeats. Example: "de
				// janeiro a março de 2019" with start janeiro finds março in " a março de 2019"
				// and gives 31/03/2019.
				if ((split = question.split(toSplit)).length > 1) {
					for (int month : months) {
						Calendar c = new GregorianCalendar();
						c.set(Calendar.MONTH, month);

						//pegando o nome do mês a partir da instância do Calendar
						String month_name = new SimpleDateFormat("MMMM", new Locale("pt", "BR")).
								format(c.getTime());

						//apenas em casos onde exista o nome do mês no período
						if (split[1].contains(month_name.toLowerCase())) {
							return getLastDayOfMonth(new Date(c.getTimeInMillis()), split[1]);
						}
					}
				}
			}

			toReturn = null;

			// Months are tested from January to December, so the earliest month in calendar order
			// wins, not the first one written: "março e janeiro" gives January.
			for (int month : months) {
				Calendar c = new GregorianCalendar();
				c.set(Calendar.MONTH, month);

				//pegando o nome do mês a partir da instância do Calendar
				String month_name = new SimpleDateFormat("MMMM", new Locale("pt", "BR")).
						format(c.getTime());

				//se o nome do mês já existe no texto
				if (question.contains(month_name.toLowerCase())) {
					//extrai o ano do texto
					if (toSplit == null) {
						//em casos que o usuário quer uma data unica
						toReturn = getFirstDayOfMonth(new Date(c.getTimeInMillis()), question);
					} else {
						//em casos que o usuário quer um período
						toReturn =
								(question.split(toSplit)).length > 1 ? getLastDayOfMonth(new Date(c.getTimeInMillis()), question.split(toSplit)[1]) :
										getLastDayOfMonth(new Date(c.getTimeInMillis()));
					}
					break;
				}
			}

			// With a start month but no later month name, the end is the last day of the current
			// month, taking a year found after the start month if there is one.
			if (toReturn != null) {
				return toReturn;
			} else if (toSplit == null) {
				return null;
			} else {
				return ((question.split(toSplit)).length > 1 ? getLastDayOfMonth(new Date(), question.split(toSplit)[1]) :
						getLastDayOfMonth(new Date()));
			}

		}

		/**
		 * define se são do mesmo mês baseado no objeto Calendar dos dois datas
		 * 
		 * @param first
		 * @param second
		 * @return
		 */
		private static boolean areSameMonth(Date first, Date second) {
			// Year and month are both compared, so March 2018 and March 2019 differ.
			Calendar c1 = Calendar.getInstance();
			c1.setTime(first);

			Calendar c2 = Calendar.getInstance();
			c2.setTime(second);

			if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
					&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) {
				return true;
			}

			return false;
		}
		
		/**
		 * define se as datas são de mesmo ano baseado no objeto Calendar
		 * 
		 * @param first 
		 * @param second
		 * @return
		 */
		private static boolean areSameYear(Date first, Date second) {
			Calendar c1 = Calendar.getInstance();
			c1.setTime(first);

			Calendar c2 = Calendar.getInstance();
			c2.setTime(second);

			if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
				return true;
			}

			return false;
		}
	}

	/**
	 * formata uma data com o formato fornecido, usando o Locale pt-BR
	 * 
	 * @param date a data
	 * @param format formato a ser utilizado
	 * @return uma string com a data formatada
	 */
	public static String getDate(Date date, String format) {
		// Always pt-BR, so month names come out in Portuguese, e.g. "MMMM" gives "março".
		return new SimpleDateFormat(format, new Locale("pt", "BR")).format(date);
	}

	/**
	 * tenta converter uma String em uma data utilizando o formato fornecido
	 * 
	 * e retorna a data
	 * 
	 * @param date string para converter em data
	 * @param format formato a ser utilizado
	 * @return a data ou null
	 */
	public static Date getDate(String date, String format) {
		try {
			// Parses with the default locale, unlike the formatter above; any exception, including
			// a null input, returns null.
			return new SimpleDateFormat(format, Locale.getDefault()).parse(date);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * pega o primeiro dia de um mês
	 * 
	 * @param date os dados da data a ser a base
	 * @param question uma string opcional com a inclusão de um ano "aaaa"
	 * @return a data do primeiro dia no mês
	 */
	private static Date getFirstDayOfMonth(Date date, String... question) {
		// The year is the last four-digit run in question[0], unlike the year branch of
		// fromQuestion, which takes the first.
		Date result = date;

		if (question.length != 0) {
			Pattern p = Pattern.compile("\\d{4}");
			Matcher m = p.matcher(question[0]);
			String output = null;

			//pega o último valor 
			while (m.find()) {
				output = m.group(0);
			}

			//se o ano foi definido
			if (output != null) {
				result = set(result, new SimpleEntry<>(Calendar.YEAR, Integer.parseInt(output)));
			}
		}

		//define o dia mínimo e limpa o horário deixando todas as datas com 00h:00m:00s
		result = clear(set(result, new SimpleEntry<>(Calendar.DAY_OF_MONTH, (getCalendar(date)).getActualMinimum(Calendar.DAY_OF_MONTH))));

		return result;
	}

	/**
	 * define a data para o último dia do mês e retorna a nova data
	 * 
	 * @param date data original
	 * @param question uma string com um ano opcional
	 * @return o último dia do mês
	 */
	private static Date getLastDayOfMonth(Date date, String... question) {
		// The year is set before the month's maximum day is read, so February with "2020" gives
		// 29/02/2020.
		Date result = date;

		//se há um ano especificado
		if (question.length != 0) {
			Pattern p = Pattern.compile("\\d{4}");
			Matcher m = p.matcher(question[0]);
			String output = null;

			//pega o último valor 
			while (m.find()) {
				output = m.group(0);
			}

			//se o ano foi encontrado
			if (output != null) {
				result = set(result, new SimpleEntry<>(Calendar.YEAR, Integer.parseInt(output)));
			}
		}

		//define o último dia do mês e limpa o horário deixando todas as datas com 00h:00m:00s
		result = clear(set(result, new SimpleEntry<>(Calendar.DAY_OF_MONTH, (getCalendar(result)).getActualMaximum(Calendar.DAY_OF_MONTH))));

		return result;
	}

	/**
	 * padroniza uma data para o primeiro dia do ano
	 * 
	 * remove todos os horário e coloca o mês como janeiro e o dia como primeiro
	 * 
	 * ex: 13/01/2017 12h:00m:00s vira 01/01/2017 0h:0m:0s
	 * 
	 * @param date a data base
	 * @return uma nova instância de Date com o valor readequado
	 */
	private static Date getFirstDayOfYear(Date date) {
		return clear(set(date, new SimpleEntry<>(Calendar.DAY_OF_YEAR, 1)));
	}

	/**
	 * padroniza uma data para o último dia do ano
	 * 
	 * @param date a data base
	 * @return uma nova instância de Date com o valor readequado
	 */
	private static Date getLastDayOfYear(Date date) {
		// December always has 31 days, so fixed values need no calendar maximum; month is set
		// before day.
		return clear(
				set(date,
						new SimpleEntry<>(Calendar.MONTH, 11),
						new SimpleEntry<>(Calendar.DAY_OF_MONTH, 31)));
	}
	
	/**
	 * pega a data do primeiro dia da semana do contexto da data base
	 * 
	 * @param date uma data base
	 * @return uma nova instância de Date com o valor readequado
	 */
	private static Date getFirstDayOfWeek(Date date) {
		//retornando o primeiro dia da semana e
		//limpando o horário
		return clear(set(date, new SimpleEntry<>(Calendar.DAY_OF_WEEK, getCalendar(date).getFirstDayOfWeek())));
	}

	/**
	 * pega a data do último dia da semana do contexto da data base
	 * 
	 * @param date a data base
	 * @return uma nova instância de Date com o valor readequado
	 */
	private static Date getLastDayOfWeek(Date date) {
		//retornando o primeiro dia da semana para contexto
		Date result = set(date, new SimpleEntry<>(Calendar.DAY_OF_WEEK, getCalendar(date).getFirstDayOfWeek()));

		//adiciona 1 semana e retira 1 dia, pegando o ultimo dia da semana
		result = clear(
				add(result, 
					new SimpleEntry<>(Calendar.WEEK_OF_YEAR, 1), 
					new SimpleEntry<>(Calendar.DAY_OF_MONTH, -1)));
        
		return result;
	}

    /**
     * limpa alguns atributos da data para clarear o conteúdo
     * 
     * deixa o dia com 00h:00m:00s
     * 
     * @param date a data base
     * @param args conteúdo específicos a ser limpo
     * @return uma nova instância de Date com o valor readequado
     */
    private static Date clear(Date date, int... args) {
        // With no fields given, recurses once with the six time fields, giving midnight of the
        // same day in the default time zone.
        Calendar c = new GregorianCalendar();
        c.setTime(date);

        if (args.length == 0) {
            //remove ampm, hora, hora do dia, milissegundo, segundo e minuto
            return clear(date, 
            		Calendar.AM_PM, 
            		Calendar.HOUR, 
            		Calendar.HOUR_OF_DAY,
                    Calendar.MILLISECOND,
                    Calendar.SECOND,
                    Calendar.MINUTE);
        }
        
        //remove os argumentos específicos deles
        for (int arg : args) {
            c.clear(arg);
        }
        
        //retorna uma nova instância
        return new Date(c.getTimeInMillis());
    }

	/**
	 * faz a alteração direta de alguns dados da data
	 * 
	 * @param date a data base
	 * @param args as alterações e seus respectivos valores
	 * @return uma nova instância de Date com o valor readequado
	 */
	private static Date set(Date date, SimpleEntry<Integer, Integer>... args) {
		// Fields are set in argument order on a lenient calendar, so out-of-range values roll
		// over: DAY_OF_MONTH 32 in January gives 1 February.
		Calendar c = new GregorianCalendar();
		c.setTime(date);

		for (SimpleEntry<Integer, Integer> arg : args) {
			c.set(arg.getKey(), arg.getValue());
		}

		return new Date(c.getTimeInMillis());
	}

	/**
	 * adiciona ou subtrai as datas baseado no método add do Calendar
	 * 
	 * para subtrair deve ser usado a variável com valor negativo
	 * 
	 * 
	 * @param date a data base
	 * @param args as alterações e seus respectivos valores
	 * @return uma nova instância de Date com o valor readequado
	 */
	private static Date add(Date date, SimpleEntry<Integer, Integer>... args) {
		// Calendar.add carries into larger fields: 3 March minus 7 days gives 24 February in a
		// non-leap year.
		Calendar c = new GregorianCalendar();
		c.setTime(date);

		for (SimpleEntry<Integer, Integer> arg : args) {
			c.add(arg.getKey(), arg.getValue());
		}

		return new Date(c.getTimeInMillis());
	}

	/**
	 * retorna o um Calendar setado com a data especificada
	 * 
	* @param date a data base
	 * @return a instância do Calendar com a data definida
	 */
	private static Calendar getCalendar(Date date) {
		Calendar c = new GregorianCalendar();
		c.setTime(date);
		return c;
	}
	/**
	 * bubble sort utilizado com um array de JsonObjects
	 * 
	 * @param list lista de dados
	 * @param comparator comparação para o sort
	 */
	public static void sort(ArrayList<JsonObject> list, Comparator<JsonObject> comparator) {
		// Always runs n full passes with no early exit; only strictly greater pairs swap, so equal
		// elements keep their order. Sorts in place.
		for (int i = 0; i < list.size(); i++) {
	        for (int j = 0; j < list.size() - 1; j++) {
	            if (comparator.compare(list.get(j), list.get(j + 1)) > 0) {
	                JsonObject aux = list.get(j);
	                list.set(j, list.get(j + 1));
	                list.set(j + 1, aux);
	            }
	        }
		}
	}
	/**
	 * classe usada para padronizar as chamadas de análises, 
	 * ou seja, Tasks que executam os métodos principais e
	 * gerenciamento de estados de espera.
	 * 
	 */
	public static class Analysis {

		//padrão do robô
		private String regex;
		//titulo da análise
		private String title;
		//exemplo utilizado
		private String example;
		//explicação da análise
		private String more;
		//Task para rodar a análise
		private Task task;
		//sigla para permissões de acesso
		private String sigla;
		//state machine
		//	null: nenhuma verificação feita ainda, ou em andamento
		//	false: problema na verificação
		//	true: verificação ok
		private Boolean working;
		//mensagem de erro da verificação
		private String error;
		//verificação em andamento
		private boolean verifying;
		
		public String getRegex() {
			return regex;
		}
		
		public Analysis setRegex(String regex) {
			this.regex = regex;
			return this;
		}
		
		public String getTitle() {
			return title;
		}
		
		public Analysis setTitle(String title) {
			this.title = title;
			return this;
		}
		
		public String getExample() {
			return example;
		}
		
		public Analysis setExample(String example) {
			this.example = example;
			return this;
		}
		
		public String getMore() {
			return more;
		}
		
		public Analysis setMore(String more) {
			this.more = more;
			return this;
		}
		
		public Task getTask() {
			return task;
		}
		
		public Analysis setTask(Task task) {
			this.task = task;
			return this;
		}
		
		public String getSigla() {
			return sigla;
		}

		public Analysis setSigla(String sigla) {
			this.sigla = sigla;
			return this;
		}
		
		public Boolean isWorking() {
			return working;
		}

		public void setWorking(Boolean working) {
			synchronized (this) {
				this.working = working;
			}
		}
		
		public String getError() {
			return error;
		}

		public void setError(String error) {
			// A null error becomes "", so the error is never null once set.
			this.error = error == null ? "" : error;
		}
		
		public boolean isVerifying() {
			return verifying;
		}
		
		public void setVerifying(boolean verifying) {
			this.verifying = verifying;
		}

		
		/**
		 * este método é feito para verificar a disponibilidade
		 * da análise, ou seja, caso não haja verificação em andamento
		 * e a análise ainda não tenha sucesso na verificação,
		 * deve criar uma nova Thread para executar o método 
		 * $Analysis#execute(ctx, q) com o exemplo da análise. O objetivo de criar uma nova Thread é
		 * para não comprometer o tempo de resposta da Thread principal,
		 * ou da requisição.
		 * 
		 * vale lembrar, que é necessário utilizar as informações
		 * de autenticação e o contexto da requisição no callback da
		 * nova Thread.
		 * 
		 * a Thread principal espera por até 1500ms pela resposta da Thread
		 * callback. Se a verificação ainda estiver em andamento, a análise
		 * é considerada apta.
		 * 
		 * caso a verificação falhe, a mensagem é guardada
		 * como erro ($Analysis#setError).
		 * 
		 * @param ctx o contexto da requisição
		 */
		public void verify(ServiceContext ctx) {
			// A new check starts only when none is running and the last result was not success, so
			// after a failure the next call tries again.
			if (!isVerifying() && (isWorking() == null || !isWorking())) {

				//esperar processamento
				setWorking(null);

				//inicia a verificação
				setVerifying(true);

				// Authentication is captured on the request thread and made current inside the new
				// thread before the example runs with the same context.
				AuthenticationInfo authenticationInfo = AuthenticationInfo.getCurrent();
				Thread callback = new Thread(
						new Runnable() {
							@Override
							public void run() {
								synchronized (this) {
									try {
										//usar as sessões do usuário
										authenticationInfo.makeCurrent();
										ctx.makeCurrent();
										
										execute(ctx, getExample());
										setWorking(true);
									} catch (Exception e) {
										//apenas propagar erros que não tenham resolução ainda
										if (isWorking() == null) {
											// Only record the failure while no result exists; if
											// the waiting caller already declared the analysis
											// working after its timeout, a late failure does not
											// overwrite that.
											setWorking(false);
											setError(e.getMessage());
										}
									} finally {
										//avisa à todas as threads que o estado foi atualizado
										notifyAll();
										setVerifying(false);
									}
								}
							}
						}
						);

				callback.start();
			}

			synchronized (this) {
				//espera até 1500ms pela verificação
				try {
					if (isVerifying() && isWorking() == null) {
						// Waits only while a check is running with no result yet, and for at most
						// 1500 ms.
						wait(1500);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// A check still running after the wait counts as working, so a slow example
					// question never holds the request longer than about 1500 ms.
					if (isVerifying()) {
						//ainda verificando: considera a análise apta
						setWorking(true);
						notifyAll();
					} else if (!isWorking()) {
						//problemas no processamento inicial: mostra o erro
						System.out.println(getError());
					}
				}
			}
		}

		/**
		 * executa a Task da análise e, se a resposta json tiver "speak" e "write",
		 * converte a resposta para o bodyElement do contexto
		 * 
		 * @param ctx o contexto de serviço
		 * @param question a pergunta
		 * @throws Exception exceção em caso de mensagem de erro
		 */
		public void execute(ServiceContext ctx, String question) throws Exception {
			try {
				// Task errors are rethrown with the analysis title in the message; the original
				// exception type and stack trace are not kept.
				getTask().execute(question, ctx);
			} catch (Exception e) {
				throw new Exception("Análise \"" + getTitle() + "\": " + e.getMessage());
			}

			//checar retornos
			if (ctx.getJsonResponse() == null || !(ctx.getJsonResponse().has("speak") && ctx.getJsonResponse().get("speak").getAsJsonObject().has("$") && ctx.getJsonResponse().has("write") && ctx.getJsonResponse().get("write").getAsJsonObject().has("$"))) {
				// Reached when there is no json response, or "speak" or "write" lacks a "$"
				// member.
				throw new Exception("Análise \"" + getTitle() + "\" não respondeu corretamente");
			} else {
				//finaliza o processamento da requisição mantendo a resposta
				JsonObject responseBody = ctx.getJsonResponse();
				// The json response is cleared on the context and its content becomes the body
				// element, under "response".
				ctx.setJsonResponse(null);
				ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement("response", responseBody));
			}
		}

		public void writeWorkingResponse(JsonObject response) {
			// "working" is written as the string "true" or "false", and "error" only when it is
			// false.
			if (isWorking()) {
				response.addProperty("working", "true");
			} else {
				response.addProperty("working", "false");
				response.addProperty("error", getError());
			}
		}


		/**
		 * Interface de callback para chamada a cada análise do BIA
		 *
		 */
		public interface Task {
			void execute(String question, ServiceContext ctx) throws Exception;
		}

		public boolean hasAccess(ServiceContext ctx) {
			MGEAuthorizationManager mgeAuthorizationManager = new MGEAuthorizationManager();
			JapeSession.SessionHandle hnd = null;
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			try {
				// A session is opened just for the permission lookup and closed in finally; any
				// exception gives false.
				hnd = JapeSession.open();
				return mgeAuthorizationManager.possuiAcesso(GERENTE_ON_LINE, getSigla(), codUsu);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				JapeSession.close(hnd);
			}

			return false;
		}
	}
}
