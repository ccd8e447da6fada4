/*
 * Answers management questions written in natural language. Each question is matched against a
 * fixed, ordered list of analyses, and each analysis has a title, a case-insensitive regex, an
 * example, optional help text and a Task. getResponseForQuestion reads the question from the
 * request body, picks the first accessible analysis whose regex matches, runs it and appends an
 * 'info' element. getAvailableQuestions lists the analyses that have help text. Each Task loads a
 * request into the shared ServiceContext, clears its body element, calls a service bean, reads the
 * body back as JSON and sets a JSON response with a spoken ('speak') and a written ('write') text.
 * The list is static and built once in the static initializer, so a list position is both a
 * priority and the id that clients see.
 */
package br.com.meldaria.modelcore.labs.bia.engines.gerenteonline;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.facades.DynaGadgetBuilderSPBean;
import br.com.meldaria.modelcore.facades.GerenteOnLineSPBean;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;
import br.com.meldaria.modelcore.labs.bia.Period;
import br.com.meldaria.modelcore.labs.bia.engines.gerenteonline.model.Analysis;
import br.com.meldaria.modelcore.labs.bia.engines.gerenteonline.model.Analysis.Task;
import br.com.meldaria.modelcore.labs.bia.util.BiaStringUtil;
import br.com.meldaria.modelcore.labs.bia.util.BiaTimeUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.ResultSet;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances hold no state of their own. Both public methods read the static analysisList, so every
 * instance sees the same analyses in the same order.
 */
public class BiaGerenteOnlineEngine {
	/**
	 * Loads one service call into the shared context. The request body is emptied and given the
	 * JSON converted to an element named after element. The body element is emptied so that, after
	 * the bean call, elementToJson(ctx.getBodyElement()) reads only that bean's output. Several
	 * tasks below do the same three steps inline rather than through this helper.
	 */
	private static void prepareForRequest(ServiceContext ctx, String element, JsonObject request) {
		ctx.getRequestBody().removeContent();
		ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement(element, request));
		ctx.getBodyElement().removeContent();
	}

	/**
	 * Pattern for every period start and end sent to the service beans: two-digit day, two-digit
	 * month and four-digit year, separated by slashes.
	 */
	public static final String DATE_FORMAT = "dd/MM/yyyy";
	public static final String GERENTE_ON_LINE = "br.com.meldaria.comercial.analise.con.gerente.online";
	/**
	 * Short codes that match the literal strings passed to setSigla in the static block below. For
	 * instance, 'imp' is given to both the Impostos and PIS/COFINS analyses, and 'prazocv' to all
	 * three deadline analyses. The setSigla calls use literals, not these constants, so editing a
	 * value here does not change them.
	 */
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
	 * Builds the question catalogue. It produces one JSON object per analysis that has help text
	 * and passes hasAccess for this context, in list order. Analyses created with setMore(null),
	 * such as 'Prazos de Compra' or the rentabilidade rankings, are never listed here, although
	 * getResponseForQuestion can still answer them. It returns an empty array when nothing
	 * qualifies.
	 */
	public JsonArray getAvailableQuestions(ServiceContext ctx) {
		JsonArray availableQuestions = new JsonArray();
		for (Analysis analysis : analysisList) {
			// Only analyses with help text are listed
			if (analysis.getMore() != null && analysis.hasAccess(ctx)) {
				JsonObject question = new JsonObject();
				// The id of an analysis is its position in the static list, written as a decimal
				// string. getResponseForQuestion puts the same value in its info element, so
				// inserting or reordering entries in the static block changes the ids clients
				// receive.
				question.addProperty("analysis", String.valueOf(analysisList.indexOf(analysis)));
				// Every catalogue entry built here carries origin '0'.
				String ORIGIN_GERENTE_ONLINE = "0";
				question.addProperty("origin", ORIGIN_GERENTE_ONLINE);
				question.addProperty("title", analysis.getTitle());
				question.addProperty("example", analysis.getExample());
				question.addProperty("more", analysis.getMore());
				availableQuestions.add(question);
			}
		}
		return availableQuestions;
	}

	/**
	 * Answers one question and returns whether an analysis handled it. The text is read from
	 * request body -> question -> '$'. If that member is missing, or question is not an object, it
	 * returns false and sets no response. On a match it runs the analysis, whose task sets the
	 * JSON response, and then appends an 'info' element. If the task throws, it sets a response
	 * holding only that info and rethrows, so the caller can still see which analysis was tried.
	 */
	public boolean getResponseForQuestion(ServiceContext ctx) throws Exception {
		JsonObject requestBody = Json2XMLParser.elementToJson(ctx.getRequestBody());
		if (requestBody.has("question") && requestBody.get("question").isJsonObject()
				&& requestBody.get("question").getAsJsonObject().has("$")) {
			String question = requestBody.get("question").getAsJsonObject().get("$").getAsString();

			// First accessible analysis whose regex matches the question
			Analysis analysis = null;
			// The scan runs in list order and stops at the first hit, so a broad regex placed
			// earlier would hide narrower ones below it. Access is checked before the pattern, so
			// an inaccessible analysis is passed over even when it would match, and the next
			// matching one wins instead.
			for (Analysis item : analysisList) {
				try {
					if (!item.hasAccess(ctx)) {
						continue;
					}
					// matches() must cover the whole question, which is why every regex has (.*)
					// at both ends. The pattern is compiled again on every call. Because '.' does
					// not match line terminators without DOTALL, a question containing a line
					// break matches no pattern. (?i) folds only ASCII case here, so accented
					// letters such as the é in 'médi' or the í in 'equilíbrio' must appear in that
					// exact case.
					Matcher m = Pattern.compile(item.getRegex()).matcher(question);
					if (m.matches()) {
						analysis = item;
						break;
					}
				} catch (Exception e) {
					// Skip analyses whose access check or regex fails
				}
			}

			// Describes the chosen analysis. 'more' is left out when the analysis has no help
			// text, which is the same test getAvailableQuestions uses to hide an entry.
			JsonObject info = new JsonObject();
			if (analysis != null) {
				info.addProperty("analysis", String.valueOf(analysisList.indexOf(analysis)));
				info.addProperty("title", analysis.getTitle());
				info.addProperty("regex", analysis.getRegex());
				info.addProperty("example", analysis.getExample());
				if (analysis.getMore() != null) {
					info.addProperty("more", analysis.getMore());
				}
				try {
					// Analysis.execute takes (ctx, question), the reverse of the (question, ctx)
					// order of Task.execute. The info element is added only after execute returns,
					// and it is appended to the body element as the task left it, without clearing
					// it first.
					analysis.execute(ctx, question);
					ctx.getBodyElement().addContent(Json2XMLParser.jsonToElement("info", info));
					return true;
				} catch (Exception e) {
					// On failure, a JSON response holding only 'info' is set, and the original
					// exception then propagates unchanged to the caller.
					JsonObject responseBody = new JsonObject();
					responseBody.add("info", info);
					ctx.setJsonResponse(responseBody);
					throw e;
				}
			}
			// A question was present, but no accessible analysis matched, or every candidate threw
			// during the access check or regex compilation.
			return false;
		}
		return false;
	}

	// Analysis
	private static ArrayList<Analysis> analysisList = new ArrayList<Analysis>();
	// Vendas por Marca
	static {
		// Entries are added in priority order: the first accessible match wins, and the index
		// becomes the id. Specific patterns therefore come before broad ones. 'Receitas por
		// vencimento' precedes 'Receitas e Despesas', the (rent|margem|contrib) rankings precede
		// the plain 'Margem de Contribuição', and 'Compras e Vendas', which takes any question
		// containing compra or venda, comes last. The analysisList declaration sits above this
		// block so the list exists when the first add runs.
		analysisList.add(new Analysis().setTitle("Vendas por Marca").setRegex("(?i)(.*)(rank|vend|fatura)(.*)marca(.*)")
				.setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Handles brand questions such as 'Como está o ranking de vendas por
						// marca?', where 'rank' fills the first group and 'marca' comes later. The
						// Period is built from the whole question, with flag true. It supplies the
						// start and end dates, the phrase inserted by getComplement, and the verb
						// tense through isPast, which chooses forms such as 'estava' or 'está'.
						// The other tasks use it the same way.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();
						VendasGOLSPBean vendasGolSP = new VendasGOLSPBean();
						// Call vendas gol sp for brands distribution
						JsonObject vendasRequest = new JsonObject();
						vendasRequest.addProperty("PERIODO.INI", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						vendasRequest.addProperty("PERIODO.FIN", BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
						vendasRequest.addProperty("TIPO", "MARCA");
						// Request for getVendasFaturamento: the period bounds in DATE_FORMAT,
						// grouping TIPO 'MARCA' and the fixed _id. It is converted to an element
						// named 'vendas'.
						vendasRequest.addProperty("_id", "-70");

						// These are the same three steps prepareForRequest performs. The body
						// element must be empty before the bean call because the answer is read
						// back from it.
						ctx.getRequestBody().removeContent();
						ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement("vendas", vendasRequest));

						ctx.getBodyElement().removeContent();
						vendasGolSP.getVendasFaturamento(ctx);

						// The bean returns a JSON string in json -> '$'. It is parsed again, and
						// its 'result' object holds one member per brand. The member keys are not
						// used; only the values are copied into dataArray.
						JsonObject vendasResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());
						JsonObject data = new JsonParser()
								.parse(vendasResponse.get("json").getAsJsonObject().get("$").getAsString())
								.getAsJsonObject().get("result").getAsJsonObject();

						JsonArray dataArray = new JsonArray();
						for (Entry<String, JsonElement> entry : data.entrySet()) {
							dataArray.add(entry.getValue());
						}

						// Sort array
						ArrayList<JsonObject> groups = new ArrayList<JsonObject>();
						// The values are copied into a list and sorted by columnValueMap.total,
						// descending, because o2 is compared with o1. Totals arrive as strings and
						// are parsed on every comparison, so a non-numeric total throws
						// NumberFormatException out of the task.
						for (JsonElement element : dataArray) {
							groups.add(element.getAsJsonObject());
						}
						BiaStringUtil.sort(groups, new Comparator<JsonObject>() {
							@Override
							public int compare(JsonObject o1, JsonObject o2) {
								return Double.compare(
										Double.parseDouble(
												o2.get("columnValueMap").getAsJsonObject().get("total").getAsString()),
										Double.parseDouble(o1.get("columnValueMap").getAsJsonObject().get("total")
												.getAsString()));
							}
						});

						// The spoken sentence starts with the first-place phrase. Brand names are
						// appended in rank order below.
						String text = "Em primeiro lugar " + period.getComplement() + " "
								+ (period.isPast() ? "estava" : "está") + " a marca ";
						boolean hasData = false;
						// Speech names at most the top three brands. Because the list is sorted in
						// descending order, the first total that is not positive ends the loop, so
						// brands with zero or negative totals are never named. Example: totals
						// 500, 300 and 0 give 'Em primeiro lugar <complement> está a marca A, em
						// segundo lugar B', and hasData becomes true.
						for (int i = 0; i < groups.size() && i < 3; i++) {
							double value = Double.parseDouble(
									groups.get(i).get("columnValueMap").getAsJsonObject().get("total").getAsString());
							if (value > 0) {
								hasData = true;
							} else {
								break;
							}

							if (i == 0) {
								text += groups.get(i).get("descricao").getAsString();
							} else if (i == 1) {
								text += ", em segundo lugar " + groups.get(i).get("descricao").getAsString();
							} else if (i == 2) {
								text += " e em terceiro lugar " + groups.get(i).get("descricao").getAsString();
							}
						}
						// When no brand has a positive total, including an empty result, the whole
						// sentence is replaced by the no-sales message. That message also becomes
						// the written text, because the written ranking below is skipped.
						if (!hasData) {
							text = "Não há vendas registradas " + period.getComplement();
						}
						// speak and write each carry their text in a '$' member, the same key
						// under which getResponseForQuestion reads the question text.
						speak.addProperty("$", text);

						// The written text lists every brand with a positive total. Each entry is
						// numbered from 1, shows its getReais amount and starts its own paragraph.
						// The loop stops at the first total that is not positive.
						if (hasData) {
							text = "Faturamento / Marca";
							for (int i = 0; i < groups.size(); i++) {
								double value = Double.parseDouble(groups.get(i).get("columnValueMap").getAsJsonObject()
										.get("total").getAsString());
								if (value > 0) {
									text += "\n\n" + (i + 1) + "º - " + groups.get(i).get("descricao").getAsString()
											+ " (" + BiaStringUtil.getReais(value) + ")";
								} else {
									break;
								}
							}
						}
						write.addProperty("$", text);

						responseBody.add("speak", speak);
						responseBody.add("write", write);

						// The task's result is the JSON response set here. The body element still
						// holds the bean output, and getResponseForQuestion appends 'info' to it
						// afterwards.
						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("venmarca").setExample("Como está o ranking de vendas por marca?")
				.setMore("Você pode fazer a mesma pergunta variando os períodos."
						+ "\n\nExemplos:" + "\n-Como está o ranking de vendas por marca hoje, de ontem, da semana, do mês, do ano\u0085"
						+ "\n-Como está o ranking de vendas por marca de Janeiro à Março, de 01/Fev à 20/Nov de 2018 etc."
						+ "\n\nExperimente!"));

		// Compras/Vendas e suas Devoluções
		analysisList.add(new Analysis().setTitle("Compras/Vendas e suas Devoluções").setRegex("(?i)(.*)devolu(.*)")
				.setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Chosen for any question containing 'devolu'. It sits ahead of 'Compras e
						// Vendas', so 'devoluções de vendas' lands here. The compra and venda
						// checks below use case-sensitive String.contains, unlike the (?i) regex,
						// so 'Compra' with a capital C counts as neither.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();
						// Query purchases ('-57') first and sales ('-67') next when both or neither are asked
						boolean compra = question.contains("compra");
						boolean venda = question.contains("venda");
						String tipo = "-67";
						String novoTipo = "";
						// If the question has neither word or both words, tipo is '-57' and a
						// second call follows with '-67'. If it has only 'compra', tipo is '-57'
						// alone. If it has only 'venda', tipo stays '-67', the initial value.
						// Example: 'Como estão as devoluções?' has neither word, so both calls run
						// and both sentences appear.
						if ((!compra && !venda) || (compra && venda)) {
							tipo = "-57";
							novoTipo = "-67";
						} else if (compra) {
							tipo = "-57";
						}
						// Copies used by the comparisons below. finalNovoTipo stays empty unless a
						// second call is needed.
						final String finalTipo = tipo;
						final String finalNovoTipo = novoTipo;
						// Call dyna gadget sp for return compras/vendas
						DynaGadgetBuilderSPBean dynaGadgetBuilderSP = new DynaGadgetBuilderSPBean();
						// Request for resolveGadgetLevel. NUGADGET selects what is resolved, the
						// level id and path are '1', and the period goes in two prompt parameters
						// with ids PERIODO.INI and PERIODO.FIN.
						JsonObject devolucoesRequest = new JsonObject();
						devolucoesRequest.addProperty("NUGADGET", tipo);
						devolucoesRequest.addProperty("LEVEL-ID", "1");
						devolucoesRequest.addProperty("LEVEL-PATH", "1");
						devolucoesRequest.addProperty("REPLACE-TAG", "true");
						devolucoesRequest.addProperty("DATE-UTC", "true");

						JsonArray parameter = new JsonArray();
						JsonObject periodoini = new JsonObject();
						periodoini.addProperty("$", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						periodoini.addProperty("id", "PERIODO.INI");
						parameter.add(periodoini);
						JsonObject periodofin = new JsonObject();
						periodofin.addProperty("$", BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
						periodofin.addProperty("id", "PERIODO.FIN");
						parameter.add(periodofin);

						JsonObject promptParameters = new JsonObject();
						promptParameters.add("parameter", parameter);
						devolucoesRequest.add("prompt-parameters", promptParameters);

						ctx.getRequestBody().removeContent();
						ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement("parameters", devolucoesRequest));

						ctx.getBodyElement().removeContent();
						dynaGadgetBuilderSP.resolveGadgetLevel(ctx);

						// The resolved gadget is read back from the body element that
						// resolveGadgetLevel filled.
						JsonObject devolucoesResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

						// The answer is read at resolved-gadget -> chart -> data-provider -> row,
						// and row must be a single object here. If a step is missing or row is an
						// array, Gson access throws and the exception leaves the task.
						JsonObject data = devolucoesResponse.get("resolved-gadget").getAsJsonObject().get("chart")
								.getAsJsonObject().get("data-provider").getAsJsonObject().get("row").getAsJsonObject();

						// DEVOLUCAOACUM is read from the '$' of the row. A positive amount gives
						// the 'estavam/estão em' sentence, and zero or less gives the no-records
						// sentence. The spoken text uses getReais(value, false) and the written
						// text uses getReais(value), the same split used throughout this class.
						if ("-57".equals(finalTipo)) {
							Double devolucoesCompra = data.getAsJsonObject().get("DEVOLUCAOACUM").getAsJsonObject()
									.get("$").getAsDouble();
							String textSpeak = devolucoesCompra > 0
									? "As devoluções de compras " + period.getComplement() + " "
											+ (period.isPast() ? "estavam" : "estão") + " em "
											+ BiaStringUtil.getReais(devolucoesCompra, false)
									: "Não há registros de devoluções de compras " + period.getComplement();
							String textWrite = devolucoesCompra > 0
									? "As devoluções de compras " + period.getComplement() + " "
											+ (period.isPast() ? "estavam" : "estão") + " em "
											+ BiaStringUtil.getReais(devolucoesCompra)
									: "Não há registros de devoluções de compras " + period.getComplement();

							// Second call for the both-or-neither case. The same request object is
							// reused with NUGADGET overwritten, since JsonObject.addProperty
							// replaces an existing member. The parameter array is also attached at
							// the top level under 'parameter', next to prompt-parameters. The
							// context is cleared again before resolveGadgetLevel.
							if ("-67".equals(finalNovoTipo)) {
								devolucoesRequest.addProperty("NUGADGET", finalNovoTipo);
								devolucoesRequest.add("parameter", parameter);

								ctx.getRequestBody().removeContent();
								ctx.getRequestBody()
										.addContent(Json2XMLParser.jsonToElement("parameters", devolucoesRequest));

								ctx.getBodyElement().removeContent();
								dynaGadgetBuilderSP.resolveGadgetLevel(ctx);

								devolucoesResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

								data = devolucoesResponse.get("resolved-gadget").getAsJsonObject().get("chart")
										.getAsJsonObject().get("data-provider").getAsJsonObject().get("row")
										.getAsJsonObject();

								// The second amount is read from the row of the new answer. Its
								// sentence is appended to both texts after a blank line.
								Double devolucoesVenda = data.get("DEVOLUCAOACUM").getAsJsonObject().get("$").getAsDouble();
								textSpeak += devolucoesVenda > 0
										? "\n\nAs devoluções de vendas " + period.getComplement() + " "
												+ (period.isPast() ? "estavam" : "estão") + " em "
												+ BiaStringUtil.getReais(devolucoesVenda, false)
										: "\n\nNão há registros de devoluções de vendas " + period.getComplement();
								textWrite += devolucoesVenda > 0
										? "\n\nAs devoluções de vendas " + period.getComplement() + " "
												+ (period.isPast() ? "estavam" : "estão") + " em "
												+ BiaStringUtil.getReais(devolucoesVenda)
										: "\n\nNão há registros de devoluções de vendas " + period.getComplement();
							}
							speak.addProperty("$", textSpeak);
							write.addProperty("$", textWrite);
						} else if ("-67".equals(finalTipo)) {
							// Single '-67' case: only one call is made, and its sentences speak of
							// devoluções de vendas.
							Double devolucoesCompra = data.get("DEVOLUCAOACUM").getAsJsonObject().get("$")
									.getAsDouble();
							String textSpeak = devolucoesCompra > 0
									? "As devoluções de vendas " + period.getComplement() + " "
											+ (period.isPast() ? "estavam" : "estão") + " em "
											+ BiaStringUtil.getReais(devolucoesCompra, false)
									: "Não há registros de devoluções de vendas " + period.getComplement();
							String textWrite = devolucoesCompra > 0
									? "As devoluções de vendas " + period.getComplement() + " "
											+ (period.isPast() ? "estavam" : "estão") + " em "
											+ BiaStringUtil.getReais(devolucoesCompra)
									: "Não há registros de devoluções de vendas " + period.getComplement();
							speak.addProperty("$", textSpeak);
							write.addProperty("$", textWrite);
						}
						responseBody.add("speak", speak);
						responseBody.add("write", write);

						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("compvendev").setExample("Como estão as devoluções?")
				.setMore("Você pode fazer a mesma pergunta variando os períodos."
						+ "\n\nExemplos:" + "\n-Como estão as devoluções hoje, de ontem, da semana, do mês, do ano\u0085"
						+ "\n-Como foram as devoluções de Janeiro à Março, de 01/Fev à 20/Nov de 2018 etc."
						+ "\n\nExperimente!"));
		
		// Impostos
		analysisList.add(new Analysis().setTitle("Impostos").setRegex("(?i)(.*)((livro(.*)fisc)|icms|ipi|imposto)(.*)")
				.setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Matches fiscal-book, ICMS, IPI or 'imposto' questions. It comes before
						// PIS/COFINS, so a question such as 'imposto de pis' is answered here.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();
						GerenteOnLineSPBean gerenteOnLineSP = new GerenteOnLineSPBean();
						JsonObject livrosRequest = new JsonObject();
						livrosRequest.addProperty("dtIni", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						livrosRequest.addProperty("dtFin", BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
						// getLivrosFiscais reads dtIni, dtFin and the fixed _id from an element
						// named 'gol'. Its answer comes back under 'livros' as SALDOICMS and
						// SALDOIPI.
						livrosRequest.addProperty("_id", "-55");

						ctx.getRequestBody().removeContent();
						ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement("gol", livrosRequest));

						ctx.getBodyElement().removeContent();
						gerenteOnLineSP.getLivrosFiscais(ctx);

						JsonObject livrosResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());
						JsonObject data = livrosResponse.get("livros").getAsJsonObject();
						Double icms = data.get("SALDOICMS").getAsJsonObject().get("$").getAsDouble();
						Double ipi = data.get("SALDOIPI").getAsJsonObject().get("$").getAsDouble();

						// Amounts are shown without their sign. The sign instead chooses 'crédito'
						// (zero or more) or 'débito' (negative). Example: SALDOICMS of -1200 gives
						// 'Seu débito de ICMS <complement> é ' followed by the getReais form of
						// 1200.
						String saldoICMSSpeak = BiaStringUtil.getReais(Math.abs(icms), false);
						String saldoICMSWrite = BiaStringUtil.getReais(Math.abs(icms));
						String saldoIPISpeak = BiaStringUtil.getReais(Math.abs(ipi), false);
						String saldoIPIWrite = BiaStringUtil.getReais(Math.abs(ipi));

						// Lower-casing makes these checks match capitals too, unlike the compra
						// and venda checks elsewhere in this class.
						final String sp = question.toLowerCase();
						boolean ctICMS = sp.contains("icms");
						boolean ctIPI = sp.contains("ipi");
						String textSpeak = "";
						String textWrite = "";
						
						// Speech is narrowed to what was asked. ICMS is spoken unless the question
						// names IPI without ICMS, and IPI is spoken unless it names ICMS without
						// IPI. Example: 'qual o icms?' speaks only ICMS, while 'como está o livro
						// fiscal?' speaks both.
						if (!ctIPI || ctICMS) {
							textSpeak += (icms >= 0
									? "Seu crédito de ICMS " + period.getComplement() + " "
											+ (period.isPast() ? "era" : "é") + " " + saldoICMSSpeak + ".\n\n"
									: "Seu débito de ICMS " + period.getComplement() + " "
											+ (period.isPast() ? "era" : "é") + " " + saldoICMSSpeak + ".\n\n");
						}
						// The written text always contains the ICMS sentence, whatever the
						// question names.
						textWrite += (icms >= 0
								? "Seu crédito de ICMS " + period.getComplement() + " "
										+ (period.isPast() ? "era" : "é") + " " + saldoICMSWrite + ".\n\n"
								: "Seu débito de ICMS " + period.getComplement() + " "
										+ (period.isPast() ? "era" : "é") + " " + saldoICMSWrite + ".\n\n");

						if (!ctICMS || ctIPI) {
							textSpeak += (ipi >= 0
									? "Seu crédito de IPI " + period.getComplement() + " "
											+ (period.isPast() ? "era" : "é") + " " + saldoIPISpeak + ".\n\n"
									: "Seu débito de IPI " + period.getComplement() + " "
											+ (period.isPast() ? "era" : "é") + " " + saldoIPISpeak + ".\n\n");
						}
						
						// The IPI sentence is likewise always written, so the written answer
						// covers both taxes while speech may cover one.
						textWrite += (ipi >= 0
								? "Seu crédito de IPI " + period.getComplement() + " "
										+ (period.isPast() ? "era" : "é") + " " + saldoIPIWrite + ".\n\n"
								: "Seu débito de IPI " + period.getComplement() + " "
										+ (period.isPast() ? "era" : "é") + " " + saldoIPIWrite + ".\n\n");

						speak.addProperty("$", textSpeak);
						write.addProperty("$", textWrite);
						
						if(!"".equals(textSpeak)) {
							responseBody.add("speak", speak);
							responseBody.add("write", write);							
						}
						
						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("imp").setExample("Como está o livro fiscal?")
				.setMore("Você pode fazer a mesma pergunta variando os períodos."
						+ "\n\nExemplos:" + "\n-Como está o livro fiscal hoje, de ontem, da semana, do mês, do ano\u0085"
						+ "\n-Como está o livro fiscal de Janeiro à Março, de 01/Fev à 20/Nov de 2018 etc."
						+ "\n\nExperimente!"));

		
		// Prazos Compras/Vendas
		analysisList.add(new Analysis().setTitle("Prazos Compras e Vendas").setRegex("(?i)(.*)(prazo(.*)médi)(.*)")
				.setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Needs 'prazo' followed later by 'médi', so 'Qual o prazo médio de compra
						// e venda?' is answered here rather than by the compra and venda deadline
						// entries listed after it.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();

						// Call dyna gadget sp for return compras/vendas
						DynaGadgetBuilderSPBean dynaGadgetBuilderSP = new DynaGadgetBuilderSPBean();
						JsonArray parameter = new JsonArray();
						JsonObject perIni = new JsonObject();
						perIni.addProperty("$", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						perIni.addProperty("id", "PERIODO.INI");
						parameter.add(perIni);
						JsonObject perFin = new JsonObject();
						perFin.addProperty("$", BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
						perFin.addProperty("id", "PERIODO.FIN");
						parameter.add(perFin);
						JsonObject promptParameters = new JsonObject();
						promptParameters.add("parameter", parameter);
						JsonObject prazosRequest = new JsonObject();
						prazosRequest.add("prompt-parameters", promptParameters);
						// This uses the same gadget id as the two deadline breakdowns below, but
						// this task reads a different part of the answer.
						prazosRequest.addProperty("NUGADGET", "-61");
						prazosRequest.addProperty("LEVEL-ID", "1");
						prazosRequest.addProperty("LEVEL-PATH", "1");
						prazosRequest.addProperty("REPLACE-TAG", "true");
						prazosRequest.addProperty("DATE-UTC", "true");

						ctx.getRequestBody().removeContent();
						ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement("parameters", prazosRequest));
						ctx.getBodyElement().removeContent();

						dynaGadgetBuilderSP.resolveGadgetLevel(ctx);

						JsonObject prazosResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

						// Path resolved-gadget -> container -> container[1] -> container: the
						// second nested container. Each of its children wraps a 'simple-value'
						// with an id and a value-field text. With fewer than two nested
						// containers, get(1) throws IndexOutOfBoundsException.
						JsonObject data = prazosResponse.get("resolved-gadget").getAsJsonObject().get("container")
								.getAsJsonObject().get("container").getAsJsonArray().get(1).getAsJsonObject();

						JsonArray dataArray = data.get("container").getAsJsonArray();

						String comprasMed = "";
						String vendasMed = "";
						for (JsonElement json : dataArray) {
							json = json.getAsJsonObject().get("simple-value");
							String id = json.getAsJsonObject().get("id").getAsString();
							String value = json.getAsJsonObject().get("value-field").getAsJsonObject().get("$")
									.getAsString();
							// The number is cut from the label text: everything between the label
							// and the first ' dia'. Example: 'Prazo Médio Compras: 32 dias' gives
							// '32'. Both the label and ' dia' must be present, because a -1 from
							// indexOf makes substring cut the wrong span or throw. Children with
							// other ids are ignored.
							if ("idpzcompras".equals(id)) {
								comprasMed = value.substring(value.indexOf("Prazo Médio Compras: ")
										+ "Prazo Médio Compras: ".length(), value.indexOf(" dia"));
							} else if ("idpzvendas".equals(id)) {
								vendasMed = value.substring(value.indexOf("Prazo Médio Vendas: ")
										+ "Prazo Médio Vendas: ".length(), value.indexOf(" dia"));
							}
						}
						// These contains checks are case-sensitive, as in the returns entry. No
						// word produces both sentences, 'compra' produces purchases only, 'venda'
						// produces sales only, and both words produce both sentences.
						boolean isCompra = question.contains("compra");
						boolean isVenda = question.contains("venda");
						String text = "";
						// text accumulates, and each branch rewrites both '$' values with the
						// whole text so far. When both sentences are wanted, the second branch
						// leaves the combined text in speak and write. At least one branch always
						// runs, so neither value is left unset.
						if ((!isCompra && !isVenda) || isCompra) {
							text += "O prazo médio de compras " + period.getComplement() + " "
									+ (period.isPast() ? "era" : "é") + " de " + comprasMed + " dias.\n\n";
							speak.addProperty("$", text);
							write.addProperty("$", text);
						}
						if ((!isCompra && !isVenda) || isVenda) {
							text += "O prazo médio de vendas " + period.getComplement() + " "
									+ (period.isPast() ? "era" : "é") + " de " + vendasMed + " dias.";
							speak.addProperty("$", text);
							write.addProperty("$", text);
						}
						responseBody.add("speak", speak);
						responseBody.add("write", write);
						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("prazocv").setExample("Qual o prazo médio de compra e venda?")
				.setMore("Você pode fazer a mesma pergunta variando os períodos."
						+ "\n\nExemplos:" + "\n-Qual o prazo médio de compra e venda hoje, de ontem, da semana, do mês, do ano\u0085"
						+ "\n-Qual foi o prazo médio de compra e venda de Janeiro à Março, de 01/Fev à 20/Nov de 2018 etc."
						+ "\n\nExperimente!"));

		// Prazos de Compra
		analysisList.add(new Analysis().setTitle("Prazos de Compra").setRegex("(?i)(.*)prazo(.*)(compra)(.*)")
				.setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Reached by 'prazo ... compra' questions that lack 'médi', because the
						// previous entry takes those. It sends the same request as the
						// average-deadline entry but reads the chart rows of the first nested
						// container: one row per deadline type, each with VLRCOMPRA and DESCRICAO.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();

						// Call dyna gadget sp for return compras/vendas
						DynaGadgetBuilderSPBean dynaGadgetBuilderSP = new DynaGadgetBuilderSPBean();
						JsonArray parameter = new JsonArray();
						JsonObject perIni = new JsonObject();
						perIni.addProperty("$", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						perIni.addProperty("id", "PERIODO.INI");
						parameter.add(perIni);
						JsonObject perFin = new JsonObject();
						perFin.addProperty("$", BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
						perFin.addProperty("id", "PERIODO.FIN");
						parameter.add(perFin);
						JsonObject promptParameters = new JsonObject();
						promptParameters.add("parameter", parameter);
						JsonObject prazosRequest = new JsonObject();
						prazosRequest.add("prompt-parameters", promptParameters);
						prazosRequest.addProperty("NUGADGET", "-61");
						prazosRequest.addProperty("LEVEL-ID", "1");
						prazosRequest.addProperty("LEVEL-PATH", "1");
						prazosRequest.addProperty("REPLACE-TAG", "true");
						prazosRequest.addProperty("DATE-UTC", "true");

						ctx.getRequestBody().removeContent();
						ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement("parameters", prazosRequest));
						ctx.getBodyElement().removeContent();

						dynaGadgetBuilderSP.resolveGadgetLevel(ctx);

						JsonObject prazosResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

						// container[0] -> chart -> data-provider. The 'row' member below must be
						// an array here.
						JsonObject data = prazosResponse.get("resolved-gadget").getAsJsonObject().get("container")
								.getAsJsonObject().get("container").getAsJsonArray().get(0).getAsJsonObject()
								.get("chart").getAsJsonObject().get("data-provider").getAsJsonObject();

						JsonArray dataArray = data.get("row").getAsJsonArray();
						// The sum of VLRCOMPRA over all rows is the denominator of every share. It
						// also decides between the breakdown and the no-purchases message: a sum
						// of zero or less, including when there are no rows, gives the message.
						double total = 0;
						for (JsonElement type : dataArray) {
							total += Double.parseDouble(type.getAsJsonObject().get("VLRCOMPRA").getAsJsonObject()
									.get("$").getAsString());
						}

						if (total > 0) {
							// Sort array
							ArrayList<JsonObject> types = new ArrayList<JsonObject>();
							for (JsonElement element : dataArray) {
								types.add(element.getAsJsonObject());
							}
							// Rows are sorted by VLRCOMPRA in descending order, so the spoken list
							// starts with the largest share.
							BiaStringUtil.sort(types, new Comparator<JsonObject>() {
								@Override
								public int compare(JsonObject o1, JsonObject o2) {
									return Double.compare(
											Double.parseDouble(
													o2.get("VLRCOMPRA").getAsJsonObject().get("$").getAsString()),
											Double.parseDouble(
													o1.get("VLRCOMPRA").getAsJsonObject().get("$").getAsString()));
								}
							});

							String text = "Os prazos de compra " + period.getComplement() + " "
									+ (period.isPast() ? "estavam" : "estão") + " distribuídos da seguinte forma:";
							// Each share is value*100/total and is passed to getPercentFormat as a
							// percentage. Example: rows of 600 and 400 give a total of 1000, so
							// getPercentFormat receives 60.0 and then 40.0. Speech stops after
							// three types or at the first value that is not positive.
							for (int i = 0; i < types.size() && i < 3; i++) {
								double value = Double.parseDouble(
										types.get(i).get("VLRCOMPRA").getAsJsonObject().get("$").getAsString()) * 100;
								if (value > 0) {
									text += (i == 0 ? " " : ", ")
											+ BiaStringUtil.getPercentFormat(value / total) + " " + types.get(i)
													.get("DESCRICAO").getAsJsonObject().get("$").getAsString();
								} else {
									break;
								}
							}
							speak.addProperty("$", text);

							// The written list restarts from the same heading and goes through
							// every positive value, one paragraph each, with the same share
							// arithmetic.
							text = "Os prazos de compra " + period.getComplement() + " "
									+ (period.isPast() ? "estavam" : "estão") + " distribuídos da seguinte forma:";
							for (int i = 0; i < types.size(); i++) {
								double value = Double.parseDouble(
										types.get(i).get("VLRCOMPRA").getAsJsonObject().get("$").getAsString()) * 100;
								if (value > 0) {
									text += "\n\n" + BiaStringUtil.getPercentFormat(value / total) + " " + types.get(i)
											.get("DESCRICAO").getAsJsonObject().get("$").getAsString();
								} else {
									break;
								}
							}
							write.addProperty("$", text);
						} else {
							// Shared message for a total of zero or less; speak and write carry
							// the same text.
							String text = "Não há registros de compras " + period.getComplement();
							speak.addProperty("$", text);
							write.addProperty("$", text);
						}

						responseBody.add("write", write);
						responseBody.add("speak", speak);
						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("prazocv").setExample("Como estão os prazos de compra?").setMore(null));

		// Prazos de Venda
		analysisList.add(new Analysis().setTitle("Prazos Venda").setRegex("(?i)(.*)prazo(.*)venda(.*)").setTask(
				new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Mirror of the purchase-deadline task using VLRVENDA. It is reached by
						// 'prazo ... venda' questions without 'médi'. It comes after 'Prazos de
						// Compra', so a question containing 'prazo ... compra ... venda' is
						// answered as purchases.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();

						// Call dyna gadget sp for return compras/vendas
						DynaGadgetBuilderSPBean dynaGadgetBuilderSP = new DynaGadgetBuilderSPBean();
						JsonArray parameter = new JsonArray();
						JsonObject perIni = new JsonObject();
						perIni.addProperty("$", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						perIni.addProperty("id", "PERIODO.INI");
						parameter.add(perIni);
						JsonObject perFin = new JsonObject();
						perFin.addProperty("$", BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
						perFin.addProperty("id", "PERIODO.FIN");
						parameter.add(perFin);
						JsonObject promptParameters = new JsonObject();
						promptParameters.add("parameter", parameter);
						JsonObject prazosRequest = new JsonObject();
						prazosRequest.add("prompt-parameters", promptParameters);
						prazosRequest.addProperty("NUGADGET", "-61");
						prazosRequest.addProperty("LEVEL-ID", "1");
						prazosRequest.addProperty("LEVEL-PATH", "1");
						prazosRequest.addProperty("REPLACE-TAG", "true");
						prazosRequest.addProperty("DATE-UTC", "true");

						ctx.getRequestBody().removeContent();
						ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement("parameters", prazosRequest));
						ctx.getBodyElement().removeContent();

						dynaGadgetBuilderSP.resolveGadgetLevel(ctx);

						JsonObject prazosResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

						JsonObject data = prazosResponse.get("resolved-gadget").getAsJsonObject().get("container")
								.getAsJsonObject().get("container").getAsJsonArray().get(0).getAsJsonObject()
								.get("chart").getAsJsonObject().get("data-provider").getAsJsonObject();

						JsonArray dataArray = data.get("row").getAsJsonArray();
						// The sum of VLRVENDA over all rows is the denominator for every
						// percentage below and the test for the no-sales message.
						double total = 0;
						for (JsonElement type : dataArray) {
							total += Double.parseDouble(type.getAsJsonObject().get("VLRVENDA").getAsJsonObject()
									.get("$").getAsString());
						}

						if (total > 0) {
							// Sort array
							ArrayList<JsonObject> types = new ArrayList<JsonObject>();
							for (JsonElement element : dataArray) {
								types.add(element.getAsJsonObject());
							}
							BiaStringUtil.sort(types, new Comparator<JsonObject>() {
								@Override
								public int compare(JsonObject o1, JsonObject o2) {
									return Double.compare(
											Double.parseDouble(
													o2.get("VLRVENDA").getAsJsonObject().get("$").getAsString()),
											Double.parseDouble(
													o1.get("VLRVENDA").getAsJsonObject().get("$").getAsString()));
								}
							});

							String text = "Os prazos de venda " + period.getComplement() + " "
									+ (period.isPast() ? "estavam" : "estão") + " distribuídos da seguinte forma:";
							// Up to three shares are spoken, computed as value*100/total. Example:
							// 300 out of a total of 1200 gives 25.0.
							for (int i = 0; i < types.size() && i < 3; i++) {
								double value = Double.parseDouble(
										types.get(i).get("VLRVENDA").getAsJsonObject().get("$").getAsString()) * 100;
								if (value > 0) {
									text += (i == 0 ? " " : ", ")
											+ BiaStringUtil.getPercentFormat(value / total) + " " + types.get(i)
													.get("DESCRICAO").getAsJsonObject().get("$").getAsString();
								} else {
									break;
								}
							}
							speak.addProperty("$", text);

							text = "Os prazos de venda " + period.getComplement() + " "
									+ (period.isPast() ? "estavam" : "estão") + " distribuídos da seguinte forma:";
							for (int i = 0; i < types.size(); i++) {
								double value = Double.parseDouble(
										types.get(i).get("VLRVENDA").getAsJsonObject().get("$").getAsString()) * 100;
								if (value > 0) {
									text += "\n\n" + BiaStringUtil.getPercentFormat(value / total) + " " + types.get(i)
											.get("DESCRICAO").getAsJsonObject().get("$").getAsString();
								} else {
									break;
								}
							}
							write.addProperty("$", text);
						} else {
							String text = "Não há registros de vendas " + period.getComplement();
							speak.addProperty("$", text);
							write.addProperty("$", text);
						}

						responseBody.add("write", write);
						responseBody.add("speak", speak);
						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("prazocv").setExample("Como estão os prazos de venda?").setMore(null));

		// Como estão as receitas por vencimento?
		analysisList.add(new Analysis().setTitle("Como estão as receitas por vencimento?")
				.setRegex("(?i)(.*)((venc|entr|cai)|receita)(.*)(receita|(venc|entr|cai))(.*)").setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// The regex needs two keyword hits in order: a due-date word (venc, entr,
						// cai) or 'receita', then 'receita' or a due-date word. 'receitas por
						// vencimento' matches, while 'como estão as receitas?' has only one hit
						// and falls through to 'Receitas e Despesas'.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();

						// Call dyna gadget sp for receitas por vencimento
						DynaGadgetBuilderSPBean dynaGadgetBuilderSP = new DynaGadgetBuilderSPBean();
						// The request carries no dates, so the Period only shapes the wording of
						// the no-rows message below.
						JsonObject prazosRequest = new JsonObject();
						prazosRequest.addProperty("NUGADGET", "-66");
						prazosRequest.addProperty("LEVEL-ID", "lvl_mqwt3y");
						prazosRequest.addProperty("LEVEL-PATH", "lvl_mqwt3y");
						prazosRequest.addProperty("REPLACE-TAG", "true");

						ctx.getRequestBody().removeContent();
						ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement("parameters", prazosRequest));
						ctx.getBodyElement().removeContent();

						dynaGadgetBuilderSP.resolveGadgetLevel(ctx);

						// The gadget answer is read step by step as resolved-gadget -> chart ->
						// data-provider; a missing step makes Gson access throw.
						JsonObject prazosResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

						JsonObject resolvedGadget = prazosResponse.get("resolved-gadget").getAsJsonObject();
						JsonObject chart = resolvedGadget.get("chart").getAsJsonObject();
						JsonObject dataProvider = chart.get("data-provider").getAsJsonObject();
						String text = "Receitas / Vencimento";
						// 'row' may be missing from the answer. In that case the no-records
						// message is both spoken and written. When it is present, row is read as
						// an array.
						if (dataProvider.has("row")) {
							JsonArray row = dataProvider.get("row").getAsJsonArray();
							for (JsonElement elem : row) {
								JsonObject obj = elem.getAsJsonObject();
								double receita = Double.parseDouble(
										obj.get("VLRRECEITA").getAsJsonObject().get("$").getAsString());
								// Only a row whose DESCRICAO is exactly 'Hoje' sets the spoken
								// text: the no-records-today sentence when its value is 0,
								// otherwise today's total. If no row has that description, speak
								// gets no '$' value.
								if ("Hoje".equals(obj.get("DESCRICAO").getAsJsonObject().get("$").getAsString())) {
									speak.addProperty("$", receita == 0
											? "Nao há registros de receitas a vencer hoje"
											: "O total de receitas vencendo hoje é de "
													+ BiaStringUtil.getReais(receita, false));
								}
								// Every row, including 'Hoje', adds a paragraph to the written
								// text with its getReais amount and DESCRICAONIVEL2.
								text += "\n\n" + BiaStringUtil.getReais(receita) + " " + obj.get("DESCRICAONIVEL2")
										.getAsJsonObject().get("$").getAsString();
							}

						} else {
							text = "Não há registros de receitas " + period.getComplement();
							speak.addProperty("$", text);
						}

						write.addProperty("$", text);

						responseBody.add("write", write);
						responseBody.add("speak", speak);
						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("recdespven").setExample("Como estão as receitas por vencimento?")
				.setMore("Você pode fazer a mesma pergunta variando os períodos."
						+ "\n\nExemplos:" + "\n-Como estão as receitas por vencimento hoje, de ontem, da semana, do mês, do ano\u0085"
						+ "\n-Me traga as receitas por vencimento de Janeiro à Março, de 01/Fev à 20/Nov de 2018 etc."
						+ "\n\nExperimente!"));
		
		// Como estão as despesas por vencimento?
		analysisList.add(new Analysis().setTitle("Despesas por Vencimento")
				.setRegex("(?i)(.*)(venc|despesa)(.*)(despesa|venc)(.*)").setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Same gadget and level as the receitas-by-due-date entry, reading
						// VLRDESPESA instead of VLRRECEITA. The regex needs two hits among venc
						// and despesa, as in 'despesas por vencimento'. A question that pairs
						// 'receita' with a due-date word is taken by the receitas entry above
						// first.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();

						// Call dyna gadget sp for despesas por vencimento
						DynaGadgetBuilderSPBean dynaGadgetBuilderSP = new DynaGadgetBuilderSPBean();
						JsonObject prazosRequest = new JsonObject();
						prazosRequest.addProperty("NUGADGET", "-66");
						prazosRequest.addProperty("LEVEL-ID", "lvl_mqwt3y");
						prazosRequest.addProperty("LEVEL-PATH", "lvl_mqwt3y");
						prazosRequest.addProperty("REPLACE-TAG", "true");

						ctx.getRequestBody().removeContent();
						ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement("parameters", prazosRequest));
						ctx.getBodyElement().removeContent();

						dynaGadgetBuilderSP.resolveGadgetLevel(ctx);

						JsonObject prazosResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

						JsonObject resolvedGadget = prazosResponse.get("resolved-gadget").getAsJsonObject();
						JsonObject chart = resolvedGadget.get("chart").getAsJsonObject();
						JsonObject dataProvider = chart.get("data-provider").getAsJsonObject();
						String text = "Despesas / Vencimento";
						if (dataProvider.has("row")) {
							JsonArray row = dataProvider.get("row").getAsJsonArray();
							for (JsonElement elem : row) {
								JsonObject obj = elem.getAsJsonObject();
								double receita = Double.parseDouble(
										obj.get("VLRDESPESA").getAsJsonObject().get("$").getAsString());
								// As in the receitas task, only the 'Hoje' row sets speech, and
								// every row adds a written paragraph.
								if ("Hoje".equals(obj.get("DESCRICAO").getAsJsonObject().get("$").getAsString())) {
									speak.addProperty("$", receita == 0
											? "Nao há registros de despesas a vencer hoje"
											: "O total de despesas vencendo hoje é de "
													+ BiaStringUtil.getReais(receita, false));
								}
								text += "\n\n" + BiaStringUtil.getReais(receita) + " " + obj.get("DESCRICAONIVEL2")
										.getAsJsonObject().get("$").getAsString();
							}

						} else {
							// With no rows, both texts become the no-records message worded with
							// the period.
							text = "Não há registros de despesas " + period.getComplement();
							speak.addProperty("$", text);
						}

						write.addProperty("$", text);

						responseBody.add("write", write);
						responseBody.add("speak", speak);
						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("recdespven").setExample("Como estão as despesas por vencimento?").setMore(null));

		// Receitas e Despesas
		analysisList.add(new Analysis().setTitle("Receitas e Despesas").setRegex("(?i)(.*)(receita|despesa)(.*)")
				.setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Catches any remaining question containing 'receita' or 'despesa'. A
						// single call returns both accumulated values in one row object,
						// VLRRECEITAACUMULADA and VLRDESPESAACUMULADA.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();

						// Call dyna gadget sp for return receitas/despesas
						DynaGadgetBuilderSPBean dynaGadgetBuilderSP = new DynaGadgetBuilderSPBean();

						JsonArray parameter = new JsonArray();
						JsonObject perIni = new JsonObject();
						perIni.addProperty("$", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						perIni.addProperty("id", "PERIODO.INI");
						parameter.add(perIni);
						JsonObject perFin = new JsonObject();
						perFin.addProperty("$", BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
						perFin.addProperty("id", "PERIODO.FIN");
						parameter.add(perFin);
						JsonObject promptParameters = new JsonObject();
						promptParameters.add("parameter", parameter);
						JsonObject prazosRequest = new JsonObject();
						prazosRequest.add("prompt-parameters", promptParameters);
						// The gadget id and the 'lvl_1' level are sent with the period as prompt
						// parameters.
						prazosRequest.addProperty("NUGADGET", "-64");
						prazosRequest.addProperty("LEVEL-ID", "lvl_1");
						prazosRequest.addProperty("LEVEL-PATH", "lvl_1");
						prazosRequest.addProperty("REPLACE-TAG", "true");
						prazosRequest.addProperty("DATE-UTC", "true");

						ctx.getRequestBody().removeContent();
						ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement("parameters", prazosRequest));

						ctx.getBodyElement().removeContent();
						dynaGadgetBuilderSP.resolveGadgetLevel(ctx);

						JsonObject prazosResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

						// row is read as a single object here, as in the returns and
						// compras/vendas tasks.
						JsonObject data = prazosResponse.get("resolved-gadget").getAsJsonObject().get("chart")
								.getAsJsonObject().get("data-provider").getAsJsonObject().get("row").getAsJsonObject();

						Double receitaAcumulada = data.getAsJsonObject().get("VLRRECEITAACUMULADA").getAsJsonObject()
								.get("$").getAsDouble();
						Double despesaAcumulada = data.getAsJsonObject().get("VLRDESPESAACUMULADA").getAsJsonObject()
								.get("$").getAsDouble();

						String textSpeak = "";
						String textWrite = "";
						// Which sentences appear depends on the lower-cased question: 'receita'
						// only, 'despesa' only, or both, separated by a blank line. The regex
						// guarantees at least one of the words, so the texts are never empty.
						// Example: 'Qual foi o total de receitas e despesas?' gives the receita
						// sentence, a blank line, then the despesa sentence.
						if (question.toLowerCase().contains("receita")) {
							textSpeak = "A receita acumulada " + period.getComplement() + " "
									+ (period.isPast() ? "era" : "é") + " de "
									+ BiaStringUtil.getReais(receitaAcumulada, false);
							textWrite = "A receita acumulada " + period.getComplement() + " "
									+ (period.isPast() ? "era" : "é") + " de "
									+ BiaStringUtil.getReais(receitaAcumulada);

						}
						if (question.toLowerCase().contains("despesa")) {
							if (question.toLowerCase().contains("receita")) {
								textSpeak += "\n\n";
								textWrite += "\n\n";
							}
							textSpeak += "A despesa acumulada " + period.getComplement() + " "
									+ (period.isPast() ? "era" : "é") + " de "
									+ BiaStringUtil.getReais(despesaAcumulada, false);
							textWrite += "A despesa acumulada " + period.getComplement() + " "
									+ (period.isPast() ? "era" : "é") + " de " + BiaStringUtil.getReais(despesaAcumulada);
						}

						speak.addProperty("$", textSpeak);
						write.addProperty("$", textWrite);

						responseBody.add("write", write);
						responseBody.add("speak", speak);
						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("recdesp").setExample("Como estão as receitas e despesas?")
				.setMore("Você pode fazer a mesma pergunta variando os períodos."
						+ "\n\nExemplos:" + "\n-Como estão as receitas e despesas hoje, de ontem, da semana, do mês, do ano\u0085"
						+ "\n-Qual foi o total de receitas e despesas de Janeiro à Março, de 01/Fev à 20/Nov de 2018 etc."
						+ "\n\nExperimente!"));

		// Ranking de rentabilidade por Grupo de Produtos
		analysisList.add(new Analysis().setTitle("Ranking de rentabilidade por Grupo de Produtos")
				.setRegex("(?i)(.*)(rent|margem|contrib)(.*)grup(.*)").setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Matches rent, margem or contrib followed later by 'grup'. Unlike most
						// tasks, it opens a JDBC session to read the product-group mask before
						// calling the sales bean. The finally block releases the NativeSql and
						// closes the session whether the task succeeds or throws; the catch only
						// rethrows.
						JdbcWrapper jdbc = null;
						EntityFacade dwfFacade = null;
						NativeSql nSql = null;

						try {
							dwfFacade = EntityFacadeFactory.getDWFFacade();
							jdbc = dwfFacade.getJdbcWrapper();
							nSql = new NativeSql(jdbc);

							Period period = new Period(question, true);
							JsonObject responseBody = new JsonObject();
							JsonObject speak = new JsonObject();
							JsonObject write = new JsonObject();
							// Reads the TSIPAR parameter MASCGRUPOPROD. If no row exists, the task
							// sets no JSON response at all and returns normally.
							nSql.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MASCGRUPOPROD'");
							ResultSet resultSet = nSql.executeQuery();
							if (resultSet.next()) {
								// Backslashes are removed, and only the text before the first ';'
								// is kept. Example: 'A\B;C' becomes 'AB'.
								String mascara = resultSet.getString("TEXTO").replaceAll("\\\\", "").split(";")[0];
								// Call vendas gol sp
								JsonObject vendasRequest = new JsonObject();
								vendasRequest.addProperty("PERIODO.INI",
										BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
								vendasRequest.addProperty("PERIODO.FIN",
										BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
								// getVendasMC request grouped by product group, with the mask
								// passed as AGRUPAMENTO_GRUPO_PRODUTO.
								vendasRequest.addProperty("_id", "-53");
								vendasRequest.addProperty("TIPO", "GRUPO_PRODUTO");
								vendasRequest.addProperty("AGRUPAMENTO_GRUPO_PRODUTO", mascara);

								ctx.getRequestBody().removeContent();
								ctx.getRequestBody()
										.addContent(Json2XMLParser.jsonToElement("vendas", vendasRequest));
								ctx.getBodyElement().removeContent();

								VendasGOLSPBean vendasGOLSP = new VendasGOLSPBean();
								vendasGOLSP.getVendasMC(ctx);

								JsonObject vendasResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

								// As with the brand ranking, result values become one list entry
								// each, and their keys are ignored.
								JsonObject data = new JsonParser()
										.parse(vendasResponse.get("json").getAsJsonObject().get("$").getAsString())
										.getAsJsonObject().get("result").getAsJsonObject();

								JsonArray dataArray = new JsonArray();
								for (Entry<String, JsonElement> entry : data.entrySet()) {
									dataArray.add(entry.getValue());
								}

								// Sort array
								ArrayList<JsonObject> groups = new ArrayList<JsonObject>();
								for (JsonElement element : dataArray) {
									groups.add(element.getAsJsonObject());
								}
								// Groups are sorted by columnValueMap.percTotal in descending
								// order. That field orders the list and gates the spoken top
								// three.
								BiaStringUtil.sort(groups, new Comparator<JsonObject>() {
									@Override
									public int compare(JsonObject o1, JsonObject o2) {
										return Double.compare(Double.parseDouble(o2.get("columnValueMap")
												.getAsJsonObject().get("percTotal").getAsString()),
												Double.parseDouble(o1.get("columnValueMap").getAsJsonObject()
														.get("percTotal").getAsString()));
									}
								});

								// Default message, kept when the result is empty.
								String text = "Não há registros de vendas " + period.getComplement();
								if (groups.size() > 0) {
									text = "Em primeiro lugar " + period.getComplement() + " "
											+ (period.isPast() ? "estava" : "está") + " o grupo de produtos ";
									for (int i = 0; i < groups.size() && i < 3; i++) {
										double value = Double.parseDouble(groups.get(i).get("columnValueMap")
												.getAsJsonObject().get("percTotal").getAsString());
										if (value > 0) {
											if (i == 0) {
												// Only the part after the first ' - ' of each
												// description is spoken. Example: '10 - Bebidas'
												// gives 'Bebidas'. A description without ' - ' makes
												// split return one element, and index 1 then throws
												// ArrayIndexOutOfBoundsException.
												text += groups.get(i).get("descricao").getAsString().split(" - ")[1];
											} else if (i == 1) {
												text += ", em segundo lugar "
														+ groups.get(i).get("descricao").getAsString().split(" - ")[1];
											} else if (i == 2) {
												text += " e em terceiro lugar "
														+ groups.get(i).get("descricao").getAsString().split(" - ")[1];
											}

										} else {
											break;
										}
									}
									speak.addProperty("$", text);

									// The written list keeps the percTotal order but gates and
									// labels each entry with columnValueMap.total. It stops at the
									// first entry whose total is not positive, even if later
									// entries in that order are positive.
									text = "Margem de Contribuição / Grupo de Produtos";
									for (int i = 0; i < groups.size(); i++) {
										double value = Double.parseDouble(groups.get(i).get("columnValueMap")
												.getAsJsonObject().get("total").getAsString());
										if (value > 0) {
											text += "\n\n" + (i + 1) + "º - "
													+ groups.get(i).get("descricao").getAsString().split(" - ")[1]
													+ " (" + BiaStringUtil.getReais(value) + ")";
										} else {
											break;
										}
									}
								} else {
									// Empty result: the no-sales message is spoken and, through
									// text, also written.
									speak.addProperty("$", text);
								}
								write.addProperty("$", text);

								responseBody.add("write", write);
								responseBody.add("speak", speak);

								ctx.setJsonResponse(responseBody);
							}
							// The result set is closed here only when no exception occurs. The
							// finally block releases the other resources in every case.
							resultSet.close();
						} catch (Exception e) {
							throw e;
						} finally {
							// Query resources are released first, then the session taken from the
							// DWF facade is closed.
							NativeSql.releaseResources(nSql);
							JdbcWrapper.closeSession(jdbc);
						}

					}
				}).setSigla("vengrup").setExample("Como está a margem de contribuição por grupo de produtos?")
				.setMore(null));

		// Vendas por Grupo
		analysisList.add(new Analysis().setTitle("Vendas por Grupo").setRegex("(?i)(.*)(rank|vend|fatura)(.*)grup(.*)")
				.setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Matches rank, vend or fatura followed later by 'grup'. A question that
						// also has rent, margem or contrib before 'grup' is taken by the previous
						// entry. The body repeats that entry step by step, including the
						// getVendasMC call, the percTotal ranking and the 'Margem de Contribuição
						// / Grupo de Produtos' heading.
						JdbcWrapper jdbc = null;
						EntityFacade dwfFacade = null;
						NativeSql nSql = null;

						try {
							dwfFacade = EntityFacadeFactory.getDWFFacade();
							jdbc = dwfFacade.getJdbcWrapper();
							nSql = new NativeSql(jdbc);

							Period period = new Period(question, true);
							JsonObject responseBody = new JsonObject();
							JsonObject speak = new JsonObject();
							JsonObject write = new JsonObject();
							nSql.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MASCGRUPOPROD'");
							ResultSet resultSet = nSql.executeQuery();
							if (resultSet.next()) {
								// The mask is cleaned in the same way as in the previous entry:
								// backslashes removed, text after the first ';' dropped.
								String mascara = resultSet.getString("TEXTO").replaceAll("\\\\", "").split(";")[0];
								// Call vendas gol sp
								JsonObject vendasRequest = new JsonObject();
								vendasRequest.addProperty("PERIODO.INI",
										BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
								vendasRequest.addProperty("PERIODO.FIN",
										BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
								vendasRequest.addProperty("_id", "-53");
								vendasRequest.addProperty("TIPO", "GRUPO_PRODUTO");
								vendasRequest.addProperty("AGRUPAMENTO_GRUPO_PRODUTO", mascara);

								ctx.getRequestBody().removeContent();
								ctx.getRequestBody()
										.addContent(Json2XMLParser.jsonToElement("vendas", vendasRequest));
								ctx.getBodyElement().removeContent();

								VendasGOLSPBean vendasGOLSP = new VendasGOLSPBean();
								vendasGOLSP.getVendasMC(ctx);

								JsonObject vendasResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

								JsonObject data = new JsonParser()
										.parse(vendasResponse.get("json").getAsJsonObject().get("$").getAsString())
										.getAsJsonObject().get("result").getAsJsonObject();

								JsonArray dataArray = new JsonArray();
								for (Entry<String, JsonElement> entry : data.entrySet()) {
									dataArray.add(entry.getValue());
								}

								// Sort array
								ArrayList<JsonObject> groups = new ArrayList<JsonObject>();
								for (JsonElement element : dataArray) {
									groups.add(element.getAsJsonObject());
								}
								BiaStringUtil.sort(groups, new Comparator<JsonObject>() {
									@Override
									public int compare(JsonObject o1, JsonObject o2) {
										return Double.compare(Double.parseDouble(o2.get("columnValueMap")
												.getAsJsonObject().get("percTotal").getAsString()),
												Double.parseDouble(o1.get("columnValueMap").getAsJsonObject()
														.get("percTotal").getAsString()));
									}
								});

								String text = "Não há registros de vendas " + period.getComplement();
								if (groups.size() > 0) {
									text = "Em primeiro lugar " + period.getComplement() + " "
											+ (period.isPast() ? "estava" : "está") + " o grupo de produtos ";
									for (int i = 0; i < groups.size() && i < 3; i++) {
										double value = Double.parseDouble(groups.get(i).get("columnValueMap")
												.getAsJsonObject().get("percTotal").getAsString());
										if (value > 0) {
											if (i == 0) {
												// Same ' - ' split as above, so every description
												// reached by the loop must contain that separator.
												text += groups.get(i).get("descricao").getAsString().split(" - ")[1];
											} else if (i == 1) {
												text += ", em segundo lugar "
														+ groups.get(i).get("descricao").getAsString().split(" - ")[1];
											} else if (i == 2) {
												text += " e em terceiro lugar "
														+ groups.get(i).get("descricao").getAsString().split(" - ")[1];
											}

										} else {
											break;
										}
									}
									speak.addProperty("$", text);

									text = "Margem de Contribuição / Grupo de Produtos";
									for (int i = 0; i < groups.size(); i++) {
										double value = Double.parseDouble(groups.get(i).get("columnValueMap")
												.getAsJsonObject().get("total").getAsString());
										if (value > 0) {
											text += "\n\n" + (i + 1) + "º - "
													+ groups.get(i).get("descricao").getAsString().split(" - ")[1]
													+ " (" + BiaStringUtil.getReais(value) + ")";
										} else {
											break;
										}
									}
								} else {
									speak.addProperty("$", text);
								}
								write.addProperty("$", text);

								responseBody.add("write", write);
								responseBody.add("speak", speak);

								ctx.setJsonResponse(responseBody);
							}
							resultSet.close();
						} catch (Exception e) {
							throw e;
						} finally {
							NativeSql.releaseResources(nSql);
							JdbcWrapper.closeSession(jdbc);
						}

					}
				}).setSigla("vengrup").setExample("Como estão as vendas por grupo de produtos?")
				.setMore("Você pode fazer a mesma pergunta variando os períodos."
						+ "\n\nExemplos:" + "\n-Como estão as vendas por grupo de produtos hoje, de ontem, da semana, do mês, do ano\u0085"
						+ "\n-Como foram as vendas por grupo de produtos de Janeiro à Março, de 01/Fev à 20/Nov de 2018 etc."
						+ "\n\nExperimente!"));

		// Ciclo Operacional Financeiro
		analysisList.add(new Analysis().setTitle("Ciclo Operacional Financeiro").setRegex("(?i)(.*)ciclo financeiro(.*)")
				.setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Matches the exact phrase 'ciclo financeiro', with a single space.
						// getCicloOperacional takes an element named 'gol' with only dtRef, the
						// period start; the period end is not sent.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();
						// Call ciclo operacional gol sp
						JsonObject cicloRequest = new JsonObject();
						cicloRequest.addProperty("dtRef", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						ctx.getRequestBody().removeContent();
						ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement("gol", cicloRequest));
						ctx.getBodyElement().removeContent();

						GerenteOnLineSPBean gerenteOnLineSP = new GerenteOnLineSPBean();
						gerenteOnLineSP.getCicloOperacional(ctx);

						JsonObject cicloResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

						// The answer sits under 'cicloOperacional', and each count is read from
						// the '$' member of its field.
						JsonObject data = cicloResponse.get("cicloOperacional").getAsJsonObject();
						String pmpc = data.get("pmpc").getAsJsonObject().get("$").getAsString();
						String pme = data.get("pme").getAsJsonObject().get("$").getAsString();
						String pmrv = data.get("pmrv").getAsJsonObject().get("$").getAsString();

						// The three day counts must be integer strings; Integer.parseInt throws on
						// decimals or blanks. The derived values are CO = PME + PMRV and CF = CO -
						// PMPC. Example: PME 30, PMRV 45 and PMPC 40 give CO 75 and CF 35 days. CF
						// goes negative when PMPC exceeds CO.
						int pmpcInt = Integer.parseInt(pmpc);
						int pmeInt = Integer.parseInt(pme);
						int pmrvInt = Integer.parseInt(pmrv);
						int coInt = pmeInt + pmrvInt;
						int cfInt = coInt - pmpcInt;
						String text = "O ciclo  financeiro " + period.getComplement() + " "
								+ (period.isPast() ? "era" : "é") + " de " + cfInt + " dias";
						// Only the CF sentence is spoken. The written text then appends CO and the
						// three inputs, each in its own paragraph.
						speak.addProperty("$", text);

						text += "\n\nCO: " + coInt + " dias";
						text += "\n\nPME: " + pmeInt + "  dias";
						text += "\n\nPMRV: " + pmrvInt + " dias";
						text += "\n\nPMPC: " + pmpcInt + " dias";

						write.addProperty("$", text);

						responseBody.add("write", write);
						responseBody.add("speak", speak);
						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("ciclofin").setExample("Como está o ciclo financeiro?")
				.setMore("Você pode fazer a mesma pergunta variando os períodos."
						+ "\n\nExemplos:" + "\n-Como está o ciclo financeiro hoje, de ontem, da semana, do mês, do ano\u0085"
						+ "\n-Qual foi o ciclo financeiro de Janeiro à Março, de 01/Fev à 20/Nov de 2018 etc."
						+ "\n\nExperimente!"));

		// Capital de Giro
		analysisList.add(
				new Analysis().setTitle("Capital de Giro").setRegex("(?i)(.*)(capital|giro)(.*)").setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Matches 'capital' or 'giro' anywhere. It uses the same ciclo call and CF
						// formula as the previous task, plus vendasDia read as a double.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();
						// Call ciclo operacional gol sp
						JsonObject cicloRequest = new JsonObject();
						cicloRequest.addProperty("dtRef", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						ctx.getRequestBody().removeContent();
						ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement("gol", cicloRequest));
						ctx.getBodyElement().removeContent();

						GerenteOnLineSPBean gerenteOnLineSP = new GerenteOnLineSPBean();
						gerenteOnLineSP.getCicloOperacional(ctx);

						JsonObject cicloResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

						JsonObject data = cicloResponse.get("cicloOperacional").getAsJsonObject();
						String pmpc = data.get("pmpc").getAsJsonObject().get("$").getAsString();
						String pme = data.get("pme").getAsJsonObject().get("$").getAsString();
						String vendasDia = data.get("vendasDia").getAsJsonObject().get("$").getAsString();
						String pmrv = data.get("pmrv").getAsJsonObject().get("$").getAsString();

						int pmpcInt = Integer.parseInt(pmpc);
						int pmeInt = Integer.parseInt(pme);
						double vendasDiaDouble = Double.parseDouble(vendasDia);
						int pmrvInt = Integer.parseInt(pmrv);
						int coInt = pmeInt + pmrvInt;
						int cfInt = coInt - pmpcInt;
						// NCG = vendasDia * CF. Example: vendasDia of 1000.5 and CF of 35 give
						// 35017.5. The spoken text uses the int cast, which drops the fraction
						// toward zero and says 35017 reais. The written text formats the full
						// double with getReais.
						double ncgDouble = vendasDiaDouble * cfInt;
						int ncgInt = (int) ncgDouble;

						String vendasDiaReais = BiaStringUtil.getReais(vendasDiaDouble);
						String ncgReais = BiaStringUtil.getReais(ncgDouble);

						String text = "A necessidade de capital de giro " + period.getComplement() + " "
								+ (period.isPast() ? "era" : "é") + " de " + ncgInt + " reais";
						speak.addProperty("$", text);

						text = "A necessidade de capital de giro " + period.getComplement() + " "
								+ (period.isPast() ? "era" : "é") + " de " + ncgReais;
						// The written text adds CF in days and the daily sales amount that
						// produced the figure.
						text += "\n\nCF: " + cfInt + " dias";
						text += "\n\nVendas/dia: " + vendasDiaReais;

						write.addProperty("$", text);

						responseBody.add("write", write);
						responseBody.add("speak", speak);
						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("ciclofin").setExample("Como está o capital de giro?").setMore(null));

		// Perfil de Compra
		analysisList.add(
				new Analysis().setTitle("Perfil de Compra").setRegex("(?i)(.*)(((tipo|perfil)(.*)compra)|(compra(.*)(tipo|perfil)))(.*)")
				.setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Needs tipo or perfil together with compra, in either order. Like the
						// deadline breakdowns, it sums the VLR of each row and reports each row as
						// a share of that total.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();

						// Call dyna gadget sp for return compras/vendas
						DynaGadgetBuilderSPBean dynaGadgetBuilderSP = new DynaGadgetBuilderSPBean();

						JsonObject perfilRequest = new JsonObject();
						// The gadget id and level '1' are sent with the period as prompt
						// parameters, as in the returns request.
						perfilRequest.addProperty("NUGADGET", "-59");
						perfilRequest.addProperty("LEVEL-ID", "1");
						perfilRequest.addProperty("LEVEL-PATH", "1");
						perfilRequest.addProperty("REPLACE-TAG", "true");
						perfilRequest.addProperty("DATE-UTC", "true");

						JsonArray parameter = new JsonArray();
						JsonObject periodoini = new JsonObject();
						periodoini.addProperty("$", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						periodoini.addProperty("id", "PERIODO.INI");
						parameter.add(periodoini);
						JsonObject periodofin = new JsonObject();
						periodofin.addProperty("$", BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
						periodofin.addProperty("id", "PERIODO.FIN");
						parameter.add(periodofin);

						JsonObject promptParameters = new JsonObject();
						promptParameters.add("parameter", parameter);
						perfilRequest.add("prompt-parameters", promptParameters);

						ctx.getRequestBody().removeContent();
						ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement("parameters", perfilRequest));

						ctx.getBodyElement().removeContent();
						dynaGadgetBuilderSP.resolveGadgetLevel(ctx);

						JsonObject perfilResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

						JsonObject data = perfilResponse.get("resolved-gadget").getAsJsonObject().get("chart")
								.getAsJsonObject().get("data-provider").getAsJsonObject();

						JsonArray dataArray = data.get("row").getAsJsonArray();
						double total = 0;
						for (JsonElement type : dataArray) {
							total += Double.parseDouble(
									type.getAsJsonObject().get("VLR").getAsJsonObject().get("$").getAsString());
						}

						// A total of zero or less, including when there are no rows, gives the
						// no-records message for both texts.
						if (total > 0) {
							// Sort array
							ArrayList<JsonObject> types = new ArrayList<JsonObject>();
							for (JsonElement element : dataArray) {
								types.add(element.getAsJsonObject());
							}
							BiaStringUtil.sort(types, new Comparator<JsonObject>() {
								@Override
								public int compare(JsonObject o1, JsonObject o2) {
									return Double.compare(
											Double.parseDouble(
													o2.get("VLR").getAsJsonObject().get("$").getAsString()),
											Double.parseDouble(
													o1.get("VLR").getAsJsonObject().get("$").getAsString()));
								}
							});

							String text = "As compras " + period.getComplement() + " "
									+ (period.isPast() ? "estavam" : "estão") + " distribuídas da seguinte forma:";
							// Speech names up to three types. Zero values are still spoken here
							// because the check is >= 0, while the written list below stops at the
							// first value that is not positive. The share is value/total*100.
							// Example: 750 and 250 give a total of 1000, so the shares are 75.0
							// and 25.0.
							for (int i = 0; i < types.size() && i < 3; i++) {
								double value = Double.parseDouble(
										types.get(i).get("VLR").getAsJsonObject().get("$").getAsString());
								if (value >= 0) {
									text += (i == 0 ? " " : ", ") + BiaStringUtil.getPercentFormat(value / total * 100)
											+ " "
											+ types.get(i).get("DESCRICAO").getAsJsonObject().get("$").getAsString();
								} else {
									break;
								}
							}
							speak.addProperty("$", text);

							text = ("As compras " + period.getComplement() + " "
									+ (period.isPast() ? "estavam" : "estão") + " distribuídas da seguinte forma:");
							for (int i = 0; i < types.size(); i++) {
								double value = Double.parseDouble(
										types.get(i).get("VLR").getAsJsonObject().get("$").getAsString());
								if (value > 0) {
									text += "\n\n" + BiaStringUtil.getPercentFormat(value / total * 100) + " "
											+ types.get(i).get("DESCRICAO").getAsJsonObject().get("$").getAsString();
								} else {
									break;
								}
							}
							write.addProperty("$", text);
						} else {
							String text = "Não há regitros de compras " + period.getComplement();
							speak.addProperty("$", text);
							write.addProperty("$", text);
						}

						responseBody.add("write", write);
						responseBody.add("speak", speak);
						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("compvend").setExample("Como está o perfil de compra?")
				.setMore(null));

		// Ponto de Equilíbrio
		analysisList.add(new Analysis().setTitle("Ponto de Equilíbrio")
				.setRegex("(?i)(.*)equilíbrio(.*)").setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Matches 'equilíbrio' with its accent. Two bean calls share one
						// GerenteOnLineSPBean: getPontoEquilibrio decides the sentence, then
						// getMargemContribuicao adds the written breakdown.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();

						// Call ponto de equilibrio gol sp for the daily fixed costs and contribution margin
						JsonObject pontoRequest = new JsonObject();
						pontoRequest.addProperty("PERIODO.INI", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						pontoRequest.addProperty("PERIODO.FIN", BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
						// The period, the fixed _id and LISTA 'M' go in an element named
						// 'pontoEquilibrioElem'.
						pontoRequest.addProperty("_id", "-54");
						pontoRequest.addProperty("LISTA", "M");

						ctx.getRequestBody().removeContent();
						ctx.getRequestBody()
								.addContent(Json2XMLParser.jsonToElement("pontoEquilibrioElem", pontoRequest));
						ctx.getBodyElement().removeContent();

						GerenteOnLineSPBean gerenteOnLineSP = new GerenteOnLineSPBean();
						gerenteOnLineSP.getPontoEquilibrio(ctx);

						JsonObject pontoResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

						String text = null;// text with the day the contribution margin reached the fixed costs
						// The answer is a JSON array of per-day arrays read by position: [0] a
						// 'dd/MM' day label, [1] fixed cost, [2] contribution margin, and [3] the
						// value the second pass compares with the fixed cost.
						JsonArray data = new JsonParser()
								.parse(pontoResponse.get("json").getAsJsonObject().get("$").getAsString())
								.getAsJsonArray();
						// First pass: finds the first day whose margin is at least its fixed cost,
						// reading JSON nulls as 0. A day where both values are null (0 >= 0)
						// therefore also counts. The day label is parsed with 'dd/MM' and rendered
						// again with pattern 'd' for the sentence.
						for (int i = 0; i < data.size(); i++) {
							JsonArray day = data.get(i).getAsJsonArray();
							double vlrGastoFixo = day.get(1).isJsonNull() ? 0 : day.get(1).getAsDouble();
							double vlrMargemContribuicao = day.get(2).isJsonNull() ? 0 : day.get(2).getAsDouble();
							if (vlrMargemContribuicao >= vlrGastoFixo) {
								text = "O ponto de equilíbrio foi atingido no dia "
										+ BiaTimeUtil.getDate(
												BiaTimeUtil.getDate(day.get(0).getAsString(), "dd/MM"), "d");
								speak.addProperty("$", text);
								break;
							}
						}
						if (text == null) {
							// Text with the day the point of equilibrium is forecast to be reached
							for (int i = 0; i < data.size(); i++) {
								JsonArray day = data.get(i).getAsJsonArray();
								double vlrGastoFixo = day.get(1).getAsDouble();
								JsonElement elem = data.get(i).getAsJsonArray().get(3);
								if (!elem.isJsonNull() && elem.getAsDouble() > vlrGastoFixo) {
									text = "O ponto de equilíbrio ainda não foi atingido. Nesse rítimo a previsão é ser atingido no dia "
											+ BiaTimeUtil.getDate(
													BiaTimeUtil.getDate(day.get(0).getAsString(), "dd/MM"), "d");
									speak.addProperty("$", text);
									text = "O ponto de equilíbrio ainda não foi atingido, nesse rítimo a previsão é ser atingido no dia "
											+ BiaTimeUtil.getDate(
													BiaTimeUtil.getDate(day.get(0).getAsString(), "dd/MM"), "d");
									break;
								}
							}

							// When no day qualifies in either pass, a past period gets the plain
							// not-reached sentence, and a current one adds 'ainda' and the loss
							// forecast.
							if (text == null) {
								text = "O ponto de equilíbrio " + (period.isPast() ? "" : "ainda")
										+ " não foi atingido" + (period.isPast() ? ""
												: ". Nesse rítimo a previsão é fecharmos com prejuízo.");
								speak.addProperty("$", text);
								text = "O ponto de equilíbrio " + (period.isPast() ? "" : "ainda")
										+ " não foi atingido" + (period.isPast() ? ""
												: ", nesse rítimo a previsão é fecharmos com prejuízo");
							}
						}

						// Second call with the same period, _id and LISTA, now under an element
						// named 'mcElem'. The parsed result is an object; only its first entry is
						// read, and that entry's key is used only to look the entry up.
						JsonObject margemRequest = new JsonObject();
						margemRequest.addProperty("PERIODO.INI", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						margemRequest.addProperty("PERIODO.FIN", BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
						margemRequest.addProperty("_id", "-54");
						margemRequest.addProperty("LISTA", "M");

						ctx.getRequestBody().removeContent();
						ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement("mcElem", margemRequest));
						ctx.getBodyElement().removeContent();

						gerenteOnLineSP.getMargemContribuicao(ctx);
						JsonObject margemResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

						JsonObject callData = new JsonParser()
								.parse(margemResponse.get("json").getAsJsonObject().get("$").getAsString())
								.getAsJsonObject();

						// An empty object skips the breakdown, so the written text is just the
						// sentence from the two passes.
						if (!callData.entrySet().isEmpty()) {
							Map.Entry<String, JsonElement> entry = callData.entrySet().iterator().next();
							double faturamento = Double.parseDouble(
									callData.get(entry.getKey()).getAsJsonObject().get("FATURAMENTO").getAsString());
							// The breakdown is appended only to the written text, and only when
							// FATURAMENTO is positive, which also keeps the divisions below away
							// from zero. Each percentage is the amount over FATURAMENTO times 100,
							// and FAT itself is fixed at 100. Example: FATURAMENTO of 10000 and
							// CUSTOGERENCIAL of 6000 put 60.0 into the CMV percentage.
							if (faturamento > 0) {
								double custoGerencial = Double.parseDouble(
										callData.get(entry.getKey()).getAsJsonObject().get("CUSTOGERENCIAL")
										.getAsString());
								double custoVariavel = Double.parseDouble(callData.get(entry.getKey())
										.getAsJsonObject().get("CUSTOVARIAVEL").getAsString());
								double margemContrib = Double.parseDouble(callData.get(entry.getKey())
										.getAsJsonObject().get("MARGEMCONTRIB").getAsString());
								double gastoFixo = Double.parseDouble(callData.get(entry.getKey()).getAsJsonObject()
										.get("PARTCUSTOFIXO").getAsString());
								double lucro = Double.parseDouble(
										callData.get(entry.getKey()).getAsJsonObject().get("LUCRO").getAsString());

								text += "\n\nFAT: " + BiaStringUtil.getReais(faturamento) + " ("
										+ BiaStringUtil.getPercentFormat(100) + ")";
								text += "\n\nCMV: " + BiaStringUtil.getReais(custoGerencial) + " ("
										+ BiaStringUtil.getPercentFormat(custoGerencial / faturamento * 100) + ")";
								text += "\n\nGV: " + BiaStringUtil.getReais(custoVariavel) + " ("
										+ BiaStringUtil.getPercentFormat(custoVariavel / faturamento * 100) + ")";
								text += "\n\nMC: " + BiaStringUtil.getReais(margemContrib) + " ("
										+ BiaStringUtil.getPercentFormat(margemContrib / faturamento * 100) + ")";
								text += "\n\nGF: " + BiaStringUtil.getReais(gastoFixo) + " ("
										+ BiaStringUtil.getPercentFormat(gastoFixo / faturamento * 100) + ")";
								// The sign of LUCRO chooses the letter L (zero or more) or P. The
								// absolute value is used both for the amount and for its
								// percentage.
								text += "\n\n" + (lucro >= 0 ? "L" : "P") + ": "
										+ BiaStringUtil.getReais(Math.abs(lucro)) + " ("
										+ BiaStringUtil.getPercentFormat(Math.abs(lucro) / faturamento * 100) + ")";
							}
						}

						// text is never null here, because the two passes always assign it.
						write.addProperty("$", text);
						responseBody.add("write", write);
						responseBody.add("speak", speak);
						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("margcont").setExample("Como está o ponto de equilíbrio?").setMore(null));


		// PIS COFINS
		analysisList.add(new Analysis().setTitle("PIS/COFINS")
				.setRegex("(?i)(.*)(pis|cof|conf)(.*)")
				.setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Matches pis, cof or conf anywhere. It comes after Impostos, so a
						// question that also names imposto, ICMS or IPI is answered there.
						// getPISCOFINS answers under 'impostos' with SALDOPIS and SALDOCOFINS.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();
						JsonObject pisCofinsRequest = new JsonObject();
						pisCofinsRequest.addProperty("dtIni", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						pisCofinsRequest.addProperty("dtFin", BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
						pisCofinsRequest.addProperty("_id", "-55");

						ctx.getRequestBody().removeContent();
						ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement("gol", pisCofinsRequest));

						ctx.getBodyElement().removeContent();
						GerenteOnLineSPBean gerenteOnLineSP = new GerenteOnLineSPBean();
						gerenteOnLineSP.getPISCOFINS(ctx);

						JsonObject pisCofinsResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());
						JsonObject data = pisCofinsResponse.get("impostos").getAsJsonObject();
						Double pis = data.get("SALDOPIS").getAsJsonObject().get("$").getAsDouble();
						Double cofins = data.get("SALDOCOFINS").getAsJsonObject().get("$").getAsDouble();

						// As with ICMS and IPI, amounts are shown without sign, and the sign
						// chooses crédito or débito below.
						String saldoPISSpeak = BiaStringUtil.getReais(Math.abs(pis), false);
						String saldoPISWrite = BiaStringUtil.getReais(Math.abs(pis));
						String saldoIPISpeak = BiaStringUtil.getReais(Math.abs(cofins), false);
						String saldoIPIWrite = BiaStringUtil.getReais(Math.abs(cofins));

						// The filter checks the full word 'cofins', while the regex accepts 'cof'
						// or 'conf'. A question matched only through 'conf' therefore has neither
						// flag and gets both taxes. Unlike Impostos, both speak and write are
						// filtered. Example: 'qual o pis?' gives PIS only, while 'pis e cofins'
						// gives both.
						final String sp = question.toLowerCase();
						boolean ctPIS = sp.contains("pis");
						boolean ctCOFINS = sp.contains("cofins");
						String textSpeak = "";
						String textWrite = "";
						
						if (!ctCOFINS || ctPIS) {

							textSpeak += (pis >= 0
									? "O crédito de PIS " + period.getComplement() + " "
											+ (period.isPast() ? "era" : "é") + " " + saldoPISSpeak + ".\n\n"
									: "O débito de PIS " + period.getComplement() + " "
											+ (period.isPast() ? "era" : "é") + " " + saldoPISSpeak + ".\n\n");

							textWrite += (pis >= 0
									? "O crédito de PIS " + period.getComplement() + " "
											+ (period.isPast() ? "era" : "é") + " " + saldoPISWrite + ".\n\n"
									: "O débito de PIS " + period.getComplement() + " "
											+ (period.isPast() ? "era" : "é") + " " + saldoPISWrite + ".\n\n");
						}
						
						if (!ctPIS || ctCOFINS) {

							textSpeak += (cofins >= 0
									? "O crédito de COFINS " + period.getComplement() + " "
											+ (period.isPast() ? "era" : "é") + " " + saldoIPISpeak + ".\n\n"
									: "O débito de COFINS " + period.getComplement() + " "
											+ (period.isPast() ? "era" : "é") + " " + saldoIPISpeak + ".\n\n");

							textWrite += (cofins >= 0
									? "O crédito de COFINS " + period.getComplement() + " "
											+ (period.isPast() ? "era" : "é") + " " + saldoIPIWrite + ".\n\n"
									: "O débito de COFINS " + period.getComplement() + " "
											+ (period.isPast() ? "era" : "é") + " " + saldoIPIWrite + ".\n\n");
						}

						if(!"".equals(textSpeak)) {
							speak.addProperty("$", textSpeak);
							write.addProperty("$", textWrite);														
						}
						responseBody.add("write", write);
						responseBody.add("speak", speak);

						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("imp")
				.setExample("Como está o pis cofins?")
				.setMore(null));

		// Ranking de Rentabilidade por Vendedor
		analysisList
				.add(new Analysis().setTitle("Ranking de Rentabilidade por Vendedor")
				.setRegex("(?i)(.*)(((rent|margem|contrib)(.*)vend)|(vend(.*)(rent|margem|contrib)))(.*)").setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Matches rent, margem or contrib before 'vend', or the reverse order, so
						// 'rentabilidade por vendedor' lands here rather than in 'Vendas por
						// Vendedor'. It asks getVendasMC for data grouped by seller, with TIPO
						// VENDEDOR and TIPO_AGRUPAMENTO V.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();

						// Call vendas gol sp for contribution margin per seller
						JsonObject vendasRequest = new JsonObject();
						vendasRequest.addProperty("PERIODO.INI", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						vendasRequest.addProperty("PERIODO.FIN", BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
						vendasRequest.addProperty("TIPO", "VENDEDOR");
						vendasRequest.addProperty("_id", "-50");
						vendasRequest.addProperty("TIPO_AGRUPAMENTO", "V");

						prepareForRequest(ctx, "vendas", vendasRequest);

						VendasGOLSPBean vendasGOLSP = new VendasGOLSPBean();
						vendasGOLSP.getVendasMC(ctx);

						JsonObject vendasResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

						// The JSON string inside json -> '$' is parsed, and the values of its
						// 'result' object become the list below.
						JsonObject data = new JsonParser()
								.parse(vendasResponse.get("json").getAsJsonObject().get("$").getAsString())
								.getAsJsonObject().get("result").getAsJsonObject();

						JsonArray dataArray = new JsonArray();
						for (Entry<String, JsonElement> entry : data.entrySet()) {
							dataArray.add(entry.getValue());
						}

						// Sort array
						ArrayList<JsonObject> types = new ArrayList<JsonObject>();
						for (JsonElement element : dataArray) {
							types.add(element.getAsJsonObject());
						}
						// The comparator accepts two shapes. It uses percTotal inside
						// columnValueMap when both objects have one, otherwise a top-level
						// percTotal when both have that. Any other pair compares as equal (0 vs
						// 0). The order is descending because of v2.compareTo(v1).
						BiaStringUtil.sort(types, new Comparator<JsonObject>() {
							@Override
							public int compare(JsonObject o1, JsonObject o2) {
								Double v1 = 0.0;
								Double v2 = 0.0;
								if (o1.get("columnValueMap") != null && o2.get("columnValueMap") != null) {
									v1 = o1.get("columnValueMap").getAsJsonObject().get("percTotal").getAsDouble();
									v2 = o2.get("columnValueMap").getAsJsonObject().get("percTotal").getAsDouble();
								} else if (o1.get("percTotal") != null && o2.get("percTotal") != null) {
									v1 = o1.get("percTotal").getAsDouble();
									v2 = o2.get("percTotal").getAsDouble();
								}
								return v2.compareTo(v1);
							}
						});

						// One iterator walks the sorted list. The first three entries are taken
						// separately for the spoken sentence, then the while loop numbers the rest
						// from 4. There is no positive-value cutoff, and every entry must have
						// columnValueMap.total.
						Iterator<JsonObject> i = types.iterator();
						String text = "Não há registros de vendas " + period.getComplement();
						if (i.hasNext()) {
							JsonObject next = i.next();
							String first = next.get("descricao").getAsString();
							double firstValue = next.get("columnValueMap").getAsJsonObject().get("total")
									.getAsDouble();
							String second = null;
							double secondValue = 0;
							if (i.hasNext()) {
								next = i.next();
								second = next.get("descricao").getAsString();
								secondValue = next.get("columnValueMap").getAsJsonObject().get("total")
										.getAsDouble();
							}
							String third = null;
							double thirdValue = 0;
							if (i.hasNext()) {
								next = i.next();
								third = next.get("descricao").getAsString();
								thirdValue = next.get("columnValueMap").getAsJsonObject().get("total")
										.getAsDouble();
							}
							// Example: only sellers A and B give 'o vendedor A, em segundo, B',
							// and the 'e em terceiro' part is omitted because third is null.
							text = "Em primeiro lugar em margem de contribuição " + period.getComplement() + " "
									+ (period.isPast() ? "estava" : "está") + " o vendedor " + first
									+ (second != null ? ", em segundo, " + second
											+ (third != null ? " e em terceiro, " + third : "") : "");
							speak.addProperty("$", text);
							// The written ranking lists first, second and third with their
							// getReais totals, each in its own paragraph, and then continues with
							// the remaining entries.
							text = "Margem de Contribuição / Vendedor";
							text += "\n\n1º " + first + " (" + BiaStringUtil.getReais(firstValue) + ")";
							text += (second != null ? "\n\n2º " + second + " (" + BiaStringUtil.getReais(secondValue) + ")" : "");
							text += (third != null ? "\n\n3º " + third + " (" + BiaStringUtil.getReais(thirdValue) + ")" : "");
							int j = 4;
							while (i.hasNext()) {
								next = i.next();
								text += ("\n\n" + j + "º " + next.get("descricao").getAsString() + " ("
										+ BiaStringUtil.getReais(
												next.get("columnValueMap").getAsJsonObject().get("total").getAsDouble())
										+ ")");
								j++;
							}
						} else {
							speak.addProperty("$", text);
						}

						write.addProperty("$", text);
						responseBody.add("write", write);
						responseBody.add("speak", speak);
						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("vendven").setExample("Como está a rentabilidade por vendedor?")
				.setMore(null));

		// Vendas por Vendedor
		analysisList
				.add(new Analysis().setTitle("Vendas por Vendedor").setRegex("(?i)(.*)(rank|vend|fatura)(.*)vended(.*)")
						.setTask(new Task() {
							@Override
							public void execute(String question, ServiceContext ctx) throws Exception {
								// Needs rank, vend or fatura, then 'vended'. 'vendas por vendedor'
								// matches, with 'vend' from vendas and 'vended' from vendedor. A
								// lone 'vendedor' with no earlier keyword does not match. The
								// request and ranking are the same as in the previous entry but go
								// through getVendasFaturamento, and the wording says
								// 'faturamento'.
								Period period = new Period(question, true);
								JsonObject responseBody = new JsonObject();
								JsonObject speak = new JsonObject();
								JsonObject write = new JsonObject();

								// Call vendas gol sp for sales distribution
								JsonObject vendasRequest = new JsonObject();
								vendasRequest.addProperty("PERIODO.INI",
										BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
								vendasRequest.addProperty("PERIODO.FIN",
										BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
								vendasRequest.addProperty("TIPO", "VENDEDOR");
								vendasRequest.addProperty("_id", "-50");
								vendasRequest.addProperty("TIPO_AGRUPAMENTO", "V");

								// Same seller grouping as the margin ranking, loaded into the
								// context by the shared helper.
								prepareForRequest(ctx, "vendas", vendasRequest);

								VendasGOLSPBean vendasGOLSP = new VendasGOLSPBean();
								vendasGOLSP.getVendasFaturamento(ctx);

								JsonObject vendasResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

								JsonObject data = new JsonParser()
										.parse(vendasResponse.get("json").getAsJsonObject().get("$").getAsString())
										.getAsJsonObject().get("result").getAsJsonObject();

								JsonArray dataArray = new JsonArray();
								for (Entry<String, JsonElement> entry : data.entrySet()) {
									dataArray.add(entry.getValue());
								}

								// Sort array
								ArrayList<JsonObject> types = new ArrayList<JsonObject>();
								for (JsonElement element : dataArray) {
									types.add(element.getAsJsonObject());
								}
								BiaStringUtil.sort(types, new Comparator<JsonObject>() {
									@Override
									public int compare(JsonObject o1, JsonObject o2) {
										Double v1 = 0.0;
										Double v2 = 0.0;
										if (o1.get("columnValueMap") != null && o2.get("columnValueMap") != null) {
											v1 = o1.get("columnValueMap").getAsJsonObject().get("percTotal")
													.getAsDouble();
											v2 = o2.get("columnValueMap").getAsJsonObject().get("percTotal")
													.getAsDouble();
										} else if (o1.get("percTotal") != null && o2.get("percTotal") != null) {
											v1 = o1.get("percTotal").getAsDouble();
											v2 = o2.get("percTotal").getAsDouble();
										}
										return v2.compareTo(v1);
									}
								});

								// The same iterator walk as the margin ranking: three named
								// places, then entries numbered from 4 with their totals.
								Iterator<JsonObject> i = types.iterator();
								String text = "Não há registros de vendas " + period.getComplement();
								if (i.hasNext()) {
									JsonObject next = i.next();
									String first = next.get("descricao").getAsString();
									double firstValue = next.get("columnValueMap").getAsJsonObject().get("total")
											.getAsDouble();
									String second = null;
									double secondValue = 0;
									if (i.hasNext()) {
										next = i.next();
										second = next.get("descricao").getAsString();
										secondValue = next.get("columnValueMap").getAsJsonObject().get("total")
												.getAsDouble();
									}
									String third = null;
									double thirdValue = 0;
									if (i.hasNext()) {
										next = i.next();
										third = next.get("descricao").getAsString();
										thirdValue = next.get("columnValueMap").getAsJsonObject().get("total")
												.getAsDouble();
									}
									text = "Em primeiro lugar em faturamento " + period.getComplement() + " "
											+ (period.isPast() ? "estava" : "está") + " o vendedor " + first
											+ (second != null ? ", em segundo, " + second
													+ (third != null ? " e em terceiro, " + third : "") : "");
									speak.addProperty("$", text);
									text = "Faturamento / Vendedor";
									text += "\n\n1º " + first + " (" + BiaStringUtil.getReais(firstValue) + ")";
									text += (second != null
											? "\n\n2º " + second + " (" + BiaStringUtil.getReais(secondValue) + ")"
													: "");
									text += (third != null
											? "\n\n3º " + third + " (" + BiaStringUtil.getReais(thirdValue) + ")"
													: "");
									int j = 4;
									while (i.hasNext()) {
										next = i.next();
										text += ("\n\n" + j + "º " + next.get("descricao").getAsString() + " ("
												+ BiaStringUtil.getReais(next.get("columnValueMap").getAsJsonObject()
														.get("total").getAsDouble())
														+ ")");
										j++;
									}
								} else {
									speak.addProperty("$", text);
								}

								write.addProperty("$", text);
								responseBody.add("write", write);
								responseBody.add("speak", speak);
								ctx.setJsonResponse(responseBody);
							}
						}).setSigla("vendven").setExample("Como estão as vendas por vendedor?")
				.setMore("Você pode fazer a mesma pergunta variando os períodos."
						+ "\n\nExemplos:" + "\n-Como estão as vendas por vendedor hoje, de ontem, da semana, do mês, do ano\u0085"
						+ "\n-Como foram as vendas por vendedor de Janeiro à Março, de 01/Fev à 20/Nov de 2018 etc."
						+ "\n\nExperimente!"));

		// Rentabilidade por Produtos
		analysisList.add(
				new Analysis().setTitle("Ranking de rentabilidade por Produto")
						.setRegex("(?i)(.*)(rent|margem|contrib)(.*)prod(.*)").setTask(new Task() {
							@Override
							public void execute(String question, ServiceContext ctx) throws Exception {
								// Matches rent, margem or contrib before 'prod'. It calls
								// getVendasMC with TIPO PRODUTO. Both the spoken and the written
								// ranking use percTotal.
								Period period = new Period(question, true);
								JsonObject responseBody = new JsonObject();
								JsonObject speak = new JsonObject();
								JsonObject write = new JsonObject();

								// Call vendas gol sp for products distribution
								JsonObject vendasRequest = new JsonObject();
								vendasRequest.addProperty("PERIODO.INI",
										BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
								vendasRequest.addProperty("PERIODO.FIN",
										BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
								vendasRequest.addProperty("TIPO", "PRODUTO");
								vendasRequest.addProperty("_id", "-52");

								VendasGOLSPBean vendasGOLSP = new VendasGOLSPBean();

								// The bean instance is created first, but the context must be
								// loaded before getVendasMC is called.
								prepareForRequest(ctx, "vendas", vendasRequest);

								vendasGOLSP.getVendasMC(ctx);

								JsonObject vendasResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

								JsonObject data = new JsonParser()
										.parse(vendasResponse.get("json").getAsJsonObject().get("$").getAsString())
										.getAsJsonObject().get("result").getAsJsonObject();

								JsonArray dataArray = new JsonArray();
								for (Entry<String, JsonElement> entry : data.entrySet()) {
									dataArray.add(entry.getValue());
								}

								// Sort array
								ArrayList<JsonObject> groups = new ArrayList<JsonObject>();
								for (JsonElement element : dataArray) {
									groups.add(element.getAsJsonObject());
								}
								// Products are sorted by columnValueMap.percTotal, descending, and
								// the value is parsed from its string form on each comparison.
								BiaStringUtil.sort(groups, new Comparator<JsonObject>() {
									@Override
									public int compare(JsonObject o1, JsonObject o2) {
										return Double.compare(
												Double.parseDouble(o2.get("columnValueMap").getAsJsonObject()
														.get("percTotal").getAsString()),
												Double.parseDouble(o1.get("columnValueMap").getAsJsonObject()
														.get("percTotal").getAsString()));
									}
								});

								String text = "Não há registros de vendas " + period.getComplement();
								if (groups.size() > 0) {
									text = "Em primeiro lugar " + period.getComplement() + " "
											+ (period.isPast() ? "estava" : "está") + " o produto ";
									// Speech names up to three products and stops at the first
									// percTotal that is not positive.
									for (int i = 0; i < groups.size() && i < 3; i++) {
										double value = Double.parseDouble(groups.get(i).get("columnValueMap")
												.getAsJsonObject().get("percTotal").getAsString());
										if (value > 0) {
											if (i == 0) {
												text += groups.get(i).get("descricao").getAsString();
											} else if (i == 1) {
												text += ", em segundo lugar "
														+ groups.get(i).get("descricao").getAsString();
											} else if (i == 2) {
												text += " e em terceiro lugar "
														+ groups.get(i).get("descricao").getAsString();
											}

										} else {
											break;
										}
									}
									speak.addProperty("$", text);

									text = "Margem de Contribuição / Produto";
									// The written list shows percTotal through getPercentFormat
									// rather than a getReais amount, and stops at the first value
									// that is not positive.
									for (int i = 0; i < groups.size(); i++) {
										double value = Double.parseDouble(groups.get(i).get("columnValueMap")
												.getAsJsonObject().get("percTotal").getAsString());
										if (value > 0) {
											text += "\n\n" + (i + 1) + "º - "
													+ groups.get(i).get("descricao").getAsString() + " ("
													+ BiaStringUtil.getPercentFormat(value) + ")";
										} else {
											break;
										}
									}
								} else {
									speak.addProperty("$", text);
								}

								write.addProperty("$", text);
								responseBody.add("write", write);
								responseBody.add("speak", speak);
								ctx.setJsonResponse(responseBody);
							}
						}).setSigla("vendprod").setExample("Como está a rentabilidade por produto?")
						.setMore(null));

		// Vendas por Produto
		analysisList.add(
				new Analysis().setTitle("Vendas por Produto").setRegex("(?i)(.*)(rank|vend|fatura)(.*)prod(.*)")
						.setTask(new Task() {
							@Override
							public void execute(String question, ServiceContext ctx) throws Exception {
								// Matches rank, vend or fatura before 'prod'. The list is ranked
								// and spoken by percTotal, while the written list shows
								// columnValueMap.total in getReais form and stops on it.
								Period period = new Period(question, true);
								JsonObject responseBody = new JsonObject();
								JsonObject speak = new JsonObject();
								JsonObject write = new JsonObject();

								// Call vendas gol sp for products distribution
								JsonObject vendasRequest = new JsonObject();
								vendasRequest.addProperty("PERIODO.INI",
										BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
								vendasRequest.addProperty("PERIODO.FIN",
										BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
								vendasRequest.addProperty("TIPO", "PRODUTO");
								vendasRequest.addProperty("_id", "-52");

								prepareForRequest(ctx, "vendas", vendasRequest);

								VendasGOLSPBean vendasGOLSP = new VendasGOLSPBean();
								vendasGOLSP.getVendasFaturamento(ctx);

								JsonObject vendasResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

								JsonObject data = new JsonParser()
										.parse(vendasResponse.get("json").getAsJsonObject().get("$").getAsString())
										.getAsJsonObject().get("result").getAsJsonObject();

								JsonArray dataArray = new JsonArray();
								for (Entry<String, JsonElement> entry : data.entrySet()) {
									dataArray.add(entry.getValue());
								}

								// Sort array
								ArrayList<JsonObject> groups = new ArrayList<JsonObject>();
								for (JsonElement element : dataArray) {
									groups.add(element.getAsJsonObject());
								}
								BiaStringUtil.sort(groups, new Comparator<JsonObject>() {
									@Override
									public int compare(JsonObject o1, JsonObject o2) {
										return Double.compare(
												Double.parseDouble(o2.get("columnValueMap").getAsJsonObject()
														.get("percTotal").getAsString()),
												Double.parseDouble(o1.get("columnValueMap").getAsJsonObject()
														.get("percTotal").getAsString()));
									}
								});

								String text = "Não há registros de vendas " + period.getComplement();
								if (groups.size() > 0) {
									text = "Em primeiro lugar " + period.getComplement() + " "
											+ (period.isPast() ? "estava" : "está") + " o produto ";
									for (int i = 0; i < groups.size() && i < 3; i++) {
										double value = Double.parseDouble(groups.get(i).get("columnValueMap")
												.getAsJsonObject().get("percTotal").getAsString());
										if (value > 0) {
											if (i == 0) {
												text += groups.get(i).get("descricao").getAsString();
											} else if (i == 1) {
												text += ", em segundo lugar "
														+ groups.get(i).get("descricao").getAsString();
											} else if (i == 2) {
												text += " e em terceiro lugar "
														+ groups.get(i).get("descricao").getAsString();
											}

										} else {
											break;
										}
									}
									speak.addProperty("$", text);

									text = "Faturamento / Produto";
									// Written lines are numbered by their position in the
									// percTotal order, each showing the getReais form of total.
									for (int i = 0; i < groups.size(); i++) {
										double value = Double.parseDouble(groups.get(i).get("columnValueMap")
												.getAsJsonObject().get("total").getAsString());
										if (value > 0) {
											text += "\n\n" + (i + 1) + "º - "
													+ groups.get(i).get("descricao").getAsString() + " ("
													+ BiaStringUtil.getReais(value) + ")";
										} else {
											break;
										}
									}
								} else {
									speak.addProperty("$", text);
								}

								write.addProperty("$", text);
								responseBody.add("write", write);
								responseBody.add("speak", speak);
								ctx.setJsonResponse(responseBody);
							}
						}).setSigla("vendprod").setExample("Como estão as vendas por produto?")
						.setMore("Você pode fazer a mesma pergunta variando os períodos."
								+ "\n\nExemplos:" + "\n-Como estão as vendas por produto hoje, de ontem, da semana, do mês, do ano\u0085"
								+ "\n-Como foram as vendas por produto de Janeiro à Março, de 01/Fev à 20/Nov de 2018 etc."
								+ "\n\nExperimente!"));

		// Ranking de rentabilidade por Parceiro
		analysisList.add(
				new Analysis().setTitle("Ranking de rentabilidade por Parceiro")
						.setRegex("(?i)(.*)(rent|margem|contrib)(.*)(parceir|cliente)(.*)").setTask(new Task() {
							@Override
							public void execute(String question, ServiceContext ctx) throws Exception {
								// Matches rent, margem or contrib before parceir or cliente. It
								// sends TIPO PARCEIRO with TIPO_AGRUPAMENTO P to getVendasMC. The
								// written list shows percTotal, as in the product margin ranking.
								Period period = new Period(question, true);
								JsonObject responseBody = new JsonObject();
								JsonObject speak = new JsonObject();
								JsonObject write = new JsonObject();

								// Call vendas gol sp for partners distribution
								JsonObject vendasRequest = new JsonObject();
								vendasRequest.addProperty("PERIODO.INI",
										BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
								vendasRequest.addProperty("PERIODO.FIN",
										BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
								vendasRequest.addProperty("TIPO", "PARCEIRO");
								vendasRequest.addProperty("TIPO_AGRUPAMENTO", "P");
								vendasRequest.addProperty("_id", "-51");

								prepareForRequest(ctx, "vendas", vendasRequest);

								VendasGOLSPBean vendasGOLSP = new VendasGOLSPBean();
								vendasGOLSP.getVendasMC(ctx);

								JsonObject vendasResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

								JsonObject data = new JsonParser()
										.parse(vendasResponse.get("json").getAsJsonObject().get("$").getAsString())
										.getAsJsonObject().get("result").getAsJsonObject();

								JsonArray dataArray = new JsonArray();
								for (Entry<String, JsonElement> entry : data.entrySet()) {
									dataArray.add(entry.getValue());
								}

								// Sort array
								ArrayList<JsonObject> groups = new ArrayList<JsonObject>();
								for (JsonElement element : dataArray) {
									groups.add(element.getAsJsonObject());
								}
								BiaStringUtil.sort(groups, new Comparator<JsonObject>() {
									@Override
									public int compare(JsonObject o1, JsonObject o2) {
										return Double.compare(
												Double.parseDouble(o2.get("columnValueMap").getAsJsonObject()
														.get("percTotal").getAsString()),
												Double.parseDouble(o1.get("columnValueMap").getAsJsonObject()
														.get("percTotal").getAsString()));
									}
								});

								String text = "Não há registros de vendas " + period.getComplement();
								if (groups.size() > 0) {
									text = "Em primeiro lugar " + period.getComplement() + " "
											+ (period.isPast() ? "estava" : "está") + " o parceiro ";
									// Same top-three rule as the other rankings: up to three
									// names, stopping at the first percTotal that is not positive.
									for (int i = 0; i < groups.size() && i < 3; i++) {
										double value = Double.parseDouble(groups.get(i).get("columnValueMap")
												.getAsJsonObject().get("percTotal").getAsString());
										if (value > 0) {
											if (i == 0) {
												text += groups.get(i).get("descricao").getAsString();
											} else if (i == 1) {
												text += ", em segundo lugar "
														+ groups.get(i).get("descricao").getAsString();
											} else if (i == 2) {
												text += " e em terceiro lugar "
														+ groups.get(i).get("descricao").getAsString();
											}

										} else {
											break;
										}
									}
									speak.addProperty("$", text);

									text = "Margem de Contribuição / Parceiro";
									for (int i = 0; i < groups.size(); i++) {
										double value = Double.parseDouble(groups.get(i).get("columnValueMap")
												.getAsJsonObject().get("percTotal").getAsString());
										if (value > 0) {
											text += "\n\n" + (i + 1) + "º - "
													+ groups.get(i).get("descricao").getAsString() + " ("
													+ BiaStringUtil.getPercentFormat(value) + ")";
										} else {
											break;
										}
									}
								} else {
									speak.addProperty("$", text);
								}

								write.addProperty("$", text);
								responseBody.add("write", write);
								responseBody.add("speak", speak);
								ctx.setJsonResponse(responseBody);
							}
						}).setSigla("venparc").setExample("Como está a rentabilidade por parceiro?")
						.setMore(null));

		// Vendas por Parceiros
		analysisList.add(
				new Analysis().setTitle("Vendas por Parceiros").setRegex("(?i)(.*)(rank|vend|fatura)(.*)(parceir|cliente)(.*)")
						.setTask(new Task() {
							@Override
							public void execute(String question, ServiceContext ctx) throws Exception {
								// Matches rank, vend or fatura before parceir or cliente, as in
								// 'ranking de clientes'. This is the faturamento version, so
								// written amounts come from columnValueMap.total.
								Period period = new Period(question, true);
								JsonObject responseBody = new JsonObject();
								JsonObject speak = new JsonObject();
								JsonObject write = new JsonObject();

								// Call vendas gol sp for partners distribution
								JsonObject vendasRequest = new JsonObject();
								vendasRequest.addProperty("PERIODO.INI",
										BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
								vendasRequest.addProperty("PERIODO.FIN",
										BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
								vendasRequest.addProperty("TIPO", "PARCEIRO");
								vendasRequest.addProperty("TIPO_AGRUPAMENTO", "P");
								vendasRequest.addProperty("_id", "-51");

								prepareForRequest(ctx, "vendas", vendasRequest);

								VendasGOLSPBean vendasGOLSP = new VendasGOLSPBean();
								vendasGOLSP.getVendasFaturamento(ctx);

								JsonObject vendasResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

								JsonObject data = new JsonParser()
										.parse(vendasResponse.get("json").getAsJsonObject().get("$").getAsString())
										.getAsJsonObject().get("result").getAsJsonObject();

								JsonArray dataArray = new JsonArray();
								for (Entry<String, JsonElement> entry : data.entrySet()) {
									dataArray.add(entry.getValue());
								}

								// Sort array
								ArrayList<JsonObject> groups = new ArrayList<JsonObject>();
								for (JsonElement element : dataArray) {
									groups.add(element.getAsJsonObject());
								}
								BiaStringUtil.sort(groups, new Comparator<JsonObject>() {
									@Override
									public int compare(JsonObject o1, JsonObject o2) {
										return Double.compare(
												Double.parseDouble(o2.get("columnValueMap").getAsJsonObject()
														.get("percTotal").getAsString()),
												Double.parseDouble(o1.get("columnValueMap").getAsJsonObject()
														.get("percTotal").getAsString()));
									}
								});

								String text = "Não há registros de vendas " + period.getComplement();
								if (groups.size() > 0) {
									text = "Em primeiro lugar " + period.getComplement() + " "
											+ (period.isPast() ? "estava" : "está") + " o parceiro ";
									for (int i = 0; i < groups.size() && i < 3; i++) {
										double value = Double.parseDouble(groups.get(i).get("columnValueMap")
												.getAsJsonObject().get("percTotal").getAsString());
										if (value > 0) {
											if (i == 0) {
												text += groups.get(i).get("descricao").getAsString();
											} else if (i == 1) {
												text += ", em segundo lugar "
														+ groups.get(i).get("descricao").getAsString();
											} else if (i == 2) {
												text += " e em terceiro lugar "
														+ groups.get(i).get("descricao").getAsString();
											}

										} else {
											break;
										}
									}
									speak.addProperty("$", text);

									text = "Faturamento / Parceiro";
									// The written list stops at the first total that is not
									// positive, while the order follows percTotal.
									for (int i = 0; i < groups.size(); i++) {
										double value = Double.parseDouble(groups.get(i).get("columnValueMap")
												.getAsJsonObject().get("total").getAsString());
										if (value > 0) {
											text += "\n\n" + (i + 1) + "º - "
													+ groups.get(i).get("descricao").getAsString() + " ("
													+ BiaStringUtil.getReais(value) + ")";
										} else {
											break;
										}
									}
								} else {
									speak.addProperty("$", text);
								}

								write.addProperty("$", text);
								responseBody.add("write", write);
								responseBody.add("speak", speak);
								ctx.setJsonResponse(responseBody);
							}
						}).setSigla("venparc").setExample("Como estão as vendas por parceiro?")
						.setMore("Você pode fazer a mesma pergunta variando os períodos."
								+ "\n\nExemplos:" + "\n-Como estão as vendas por parceiro hoje, de ontem, da semana, do mês, do ano\u0085"
								+ "\n-Como foram as vendas por parceiro de Janeiro à Março, de 01/Fev à 20/Nov de 2018 etc."
								+ "\n\nExperimente!"));

		// Margem de Contribuição
		analysisList.add(
				new Analysis().setTitle("Margem de Contribuição").setRegex("(?i)(.*)(margem|contrib)(.*)")
						.setTask(new Task() {
							@Override
							public void execute(String question, ServiceContext ctx) throws Exception {
								// Broad fallback for 'margem' or 'contrib' questions that the
								// ranking entries earlier in the list (grupo, vendedor, produto,
								// parceiro) did not claim. It uses the same getMargemContribuicao
								// call and fields as the breakdown in 'Ponto de Equilíbrio'.
								Period period = new Period(question, true);
								JsonObject responseBody = new JsonObject();
								JsonObject speak = new JsonObject();
								JsonObject write = new JsonObject();

								// Call Margem de Contribuição sp for text with percents for cmv,
								// cvar,margemcontrib, partcustofixo and lucro
								JsonObject margemRequest = new JsonObject();
								margemRequest.addProperty("PERIODO.INI",
										BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
								margemRequest.addProperty("PERIODO.FIN",
										BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
								margemRequest.addProperty("LISTA", "M");
								margemRequest.addProperty("_id", "-54");

								prepareForRequest(ctx, "mcElem", margemRequest);

								GerenteOnLineSPBean gerenteOnLineSP = new GerenteOnLineSPBean();
								gerenteOnLineSP.getMargemContribuicao(ctx);

								JsonObject margemResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

								JsonObject data = new JsonParser()
										.parse(margemResponse.get("json").getAsJsonObject().get("$").getAsString())
										.getAsJsonObject();
								String text = null;
								if (!data.entrySet().isEmpty()) {
									Map.Entry<String, JsonElement> entry = data.entrySet().iterator().next();
									// The month name comes from the current date, not from the
									// period, and is rendered by BiaTimeUtil with pattern MMMM.
									String month = BiaTimeUtil.getDate(new Date(), "MMMM");
									double faturamento = Double.parseDouble(data.get(entry.getKey()).getAsJsonObject()
											.get("FATURAMENTO").getAsString());
									if (faturamento > 0) {
										// The spoken amount goes through a pt-BR integer
										// NumberFormat, which groups digits with '.' and rounds to
										// a whole number (HALF_EVEN by default). Example: 12345.67
										// becomes '12.346'.
										NumberFormat number = NumberFormat
												.getIntegerInstance(new Locale("pt", "BR"));
										double margemContrib = Double.parseDouble(data.get(entry.getKey())
												.getAsJsonObject().get("MARGEMCONTRIB").getAsString());
										text = "A margem de contribuição " + period.getComplement() + " "
												+ (period.isPast() ? "estava" : "está") + " em "
												+ number.format(margemContrib) + " reais, que representam "
												+ BiaStringUtil
												.getPercentFormat(margemContrib / faturamento * 100)
												+ " do total faturado em " + month;
										speak.addProperty("$", text);

										double custoGerencial = Double.parseDouble(data.get(entry.getKey())
												.getAsJsonObject().get("CUSTOGERENCIAL").getAsString());
										double custoVariavel = Double.parseDouble(data.get(entry.getKey())
												.getAsJsonObject().get("CUSTOVARIAVEL").getAsString());
										double gastoFixo = Double.parseDouble(data.get(entry.getKey())
												.getAsJsonObject().get("PARTCUSTOFIXO").getAsString());
										double lucro = Double.parseDouble(data.get(entry.getKey()).getAsJsonObject()
												.get("LUCRO").getAsString());

										// The written text repeats the headline with getReais and
										// appends the FAT, CMV, GV, MC, GF and L-or-P lines. Each
										// percentage is the amount divided by FATURAMENTO, times
										// 100.
										text = "A margem de contribuição " + period.getComplement() + " "
												+ (period.isPast() ? "estava" : "está") + " em "
												+ BiaStringUtil.getReais(margemContrib) + " que representam "
												+ BiaStringUtil
												.getPercentFormat(margemContrib / faturamento * 100)
												+ " do total faturado em " + month;
										text += "\n\nFAT: " + BiaStringUtil.getReais(faturamento) + " ("
												+ BiaStringUtil.getPercentFormat(100) + ")";
										text += "\n\nCMV: " + BiaStringUtil.getReais(custoGerencial) + " ("
												+ BiaStringUtil
												.getPercentFormat(custoGerencial / faturamento * 100)
												+ ")";
										text += "\n\nGV: " + BiaStringUtil.getReais(custoVariavel) + " ("
												+ BiaStringUtil
												.getPercentFormat(custoVariavel / faturamento * 100)
												+ ")";
										text += "\n\nMC: " + BiaStringUtil.getReais(margemContrib) + " ("
												+ BiaStringUtil
												.getPercentFormat(margemContrib / faturamento * 100)
												+ ")";
										text += "\n\nGF: " + BiaStringUtil.getReais(gastoFixo) + " ("
												+ BiaStringUtil
												.getPercentFormat(gastoFixo / faturamento * 100)
												+ ")";
										// The sign of LUCRO chooses L (zero or more) or P, and its
										// absolute value gives both the amount and the percentage.
										text += "\n\n" + (lucro >= 0 ? "L" : "P") + ": "
												+ BiaStringUtil.getReais(Math.abs(lucro)) + " ("
												+ BiaStringUtil
												.getPercentFormat(Math.abs(lucro) / faturamento * 100)
												+ ")";
										write.addProperty("$", text);
									} else {
										// When FATURAMENTO is zero or less, text becomes the
										// no-records message, which is written below. Because text
										// is then no longer null, speak gets no '$' value.
										text = "Não há registros " + period.getComplement();
									}
								}
								// Empty parsed result: text is still null, so the no-records
								// message is both spoken and written.
								if (text == null) {
									text = "Não há registros " + period.getComplement();
									speak.addProperty("$", text);
								}
								write.addProperty("$", text);
								responseBody.add("write", write);
								responseBody.add("speak", speak);
								ctx.setJsonResponse(responseBody);
							}
						}).setSigla("margcont").setExample("Como está a margem de contribuição?")
						.setMore("Você pode fazer a mesma pergunta variando os períodos."
								+ "\n\nExemplos:" + "\n-Como está a margem de contribuição hoje, de ontem, da semana, do mês, do ano\u0085"
								+ "\n-Qual foi a margem de contribuição de Janeiro à Março, de 01/Fev à 20/Nov de 2018 etc."
								+ "\n\nExperimente!"));

		// Perfil de Venda
		analysisList.add(
				new Analysis().setTitle("Perfil de Venda").setRegex("(?i)(.*)(((tipo|perfil)(.*)venda)|(venda(.*)(tipo|perfil)))(.*)")
				.setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// Needs tipo or perfil with venda, in either order. It comes after 'Perfil
						// de Compra', so a question naming perfil with both compra and venda is
						// answered as purchases. The gadget request is built as in the purchase
						// profile but loaded through prepareForRequest.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();
						// Call dyna gadget sp for return compras/vendas
						DynaGadgetBuilderSPBean dynaGadgetBuilderSP = new DynaGadgetBuilderSPBean();

						JsonObject perfilRequest = new JsonObject();
						perfilRequest.addProperty("NUGADGET", "-68");
						perfilRequest.addProperty("LEVEL-ID", "1");
						perfilRequest.addProperty("LEVEL-PATH", "1");
						perfilRequest.addProperty("REPLACE-TAG", "true");
						perfilRequest.addProperty("DATE-UTC", "true");

						JsonArray parameter = new JsonArray();
						JsonObject periodoini = new JsonObject();
						periodoini.addProperty("$", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						periodoini.addProperty("id", "PERIODO.INI");
						parameter.add(periodoini);
						JsonObject periodofin = new JsonObject();
						periodofin.addProperty("$", BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
						periodofin.addProperty("id", "PERIODO.FIN");
						parameter.add(periodofin);

						JsonObject promptParameters = new JsonObject();
						promptParameters.add("parameter", parameter);
						perfilRequest.add("prompt-parameters", promptParameters);

						prepareForRequest(ctx, "parameters", perfilRequest);

						dynaGadgetBuilderSP.resolveGadgetLevel(ctx);

						JsonObject perfilResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

						JsonObject data = perfilResponse.get("resolved-gadget").getAsJsonObject().get("chart")
								.getAsJsonObject().get("data-provider").getAsJsonObject();

						JsonArray dataArray = data.get("row").getAsJsonArray();
						double total = 0;
						for (JsonElement type : dataArray) {
							total += Double.parseDouble(
									type.getAsJsonObject().get("VLR").getAsJsonObject().get("$").getAsString());
						}

						// The sum of VLR over all rows is the denominator; a sum of zero or less
						// gives the no-sales message in both texts.
						if (total > 0) {
							// Sort array
							ArrayList<JsonObject> types = new ArrayList<JsonObject>();
							for (JsonElement element : dataArray) {
								types.add(element.getAsJsonObject());
							}
							BiaStringUtil.sort(types, new Comparator<JsonObject>() {
								@Override
								public int compare(JsonObject o1, JsonObject o2) {
									return Double.compare(
											Double.parseDouble(
													o2.get("VLR").getAsJsonObject().get("$").getAsString()),
											Double.parseDouble(
													o1.get("VLR").getAsJsonObject().get("$").getAsString()));
								}
							});

							String text = "As vendas " + period.getComplement() + " "
									+ (period.isPast() ? "estavam" : "estão") + " distribuídas da seguinte forma:";
							// Shares are computed as value*100 and then divided by total, which
							// gives the same numbers as value/total*100 in the purchase profile.
							// Unlike that task, speech here stops at the first value that is not
							// positive.
							for (int i = 0; i < types.size() && i < 3; i++) {
								double value = Double.parseDouble(
										types.get(i).get("VLR").getAsJsonObject().get("$").getAsString()) * 100;
								if (value > 0) {
									text += (i == 0 ? " " : ", ")
											+ BiaStringUtil.getPercentFormat(value / total) + " " + types.get(i)
													.get("DESCRICAO").getAsJsonObject().get("$").getAsString();
								} else {
									break;
								}
							}
							speak.addProperty("$", text);

							text = ("As vendas " + period.getComplement() + " "
									+ (period.isPast() ? "estavam" : "estão") + " distribuídas da seguinte forma:");
							for (int i = 0; i < types.size(); i++) {
								double value = Double.parseDouble(
										types.get(i).get("VLR").getAsJsonObject().get("$").getAsString()) * 100;
								if (value > 0) {
									text += "\n\n" + BiaStringUtil.getPercentFormat(value / total) + " " + types
											.get(i).get("DESCRICAO").getAsJsonObject().get("$").getAsString();
								} else {
									break;
								}
							}
							write.addProperty("$", text);
						} else {
							String text = "Não há registros de vendas " + period.getComplement();
							speak.addProperty("$", text);
							write.addProperty("$", text);
						}

						responseBody.add("write", write);
						responseBody.add("speak", speak);
						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("compvend").setExample("Como está o perfil de venda?").setMore(null));

		// Compras/Vendas
		analysisList.add(new Analysis().setTitle("Compras e Vendas").setRegex("(?i)(.*)(compra|venda)(.*)")
				.setTask(new Task() {
					@Override
					public void execute(String question, ServiceContext ctx) throws Exception {
						// This is the last entry and has the widest pattern: any remaining
						// question containing compra or venda, such as 'Como estão as vendas?'.
						// The flags and the choice of one or two calls follow the returns entry:
						// neither word or both words give the '-57' call and then '-67', and a
						// single word gives just its own call.
						Period period = new Period(question, true);
						JsonObject responseBody = new JsonObject();
						JsonObject speak = new JsonObject();
						JsonObject write = new JsonObject();
						// Query purchases ('-57') first and sales ('-67') next when both or neither are asked
						boolean compra = question.contains("compra");
						boolean venda = question.contains("venda");
						String tipo = "-67";
						String novoTipo = "";
						if ((!compra && !venda) || (compra && venda)) {
							tipo = "-57";
							novoTipo = "-67";
						} else if (compra) {
							tipo = "-57";
						}
						final String finalTipo = tipo;
						final String finalNovoTipo = novoTipo;
						// Call dyna gadget sp for return compras/vendas
						DynaGadgetBuilderSPBean dynaGadgetBuilderSP = new DynaGadgetBuilderSPBean();

						JsonObject comprasVendasRequest = new JsonObject();
						comprasVendasRequest.addProperty("NUGADGET", tipo);
						comprasVendasRequest.addProperty("LEVEL-ID", "1");
						comprasVendasRequest.addProperty("LEVEL-PATH", "1");
						comprasVendasRequest.addProperty("REPLACE-TAG", "true");
						comprasVendasRequest.addProperty("DATE-UTC", "true");

						JsonArray parameter = new JsonArray();
						JsonObject periodoini = new JsonObject();
						periodoini.addProperty("$", BiaTimeUtil.getDate(period.getPerini(), DATE_FORMAT));
						periodoini.addProperty("id", "PERIODO.INI");
						parameter.add(periodoini);
						JsonObject periodofin = new JsonObject();
						periodofin.addProperty("$", BiaTimeUtil.getDate(period.getPerfin(), DATE_FORMAT));
						periodofin.addProperty("id", "PERIODO.FIN");
						parameter.add(periodofin);

						JsonObject promptParameters = new JsonObject();
						promptParameters.add("parameter", parameter);
						comprasVendasRequest.add("prompt-parameters", promptParameters);

						// The request is loaded through prepareForRequest, which also empties the
						// body element before resolveGadgetLevel runs.
						prepareForRequest(ctx, "parameters", comprasVendasRequest);

						dynaGadgetBuilderSP.resolveGadgetLevel(ctx);

						JsonObject comprasVendasResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

						// row is read as a single object, so an array row, or a missing step in
						// the path, makes Gson access throw.
						JsonObject data = comprasVendasResponse.get("resolved-gadget").getAsJsonObject().get("chart")
								.getAsJsonObject().get("data-provider").getAsJsonObject().get("row").getAsJsonObject();

						// COMPRAACUMULADA from the row object is always reported, with no zero
						// check and no no-records message.
						if ("-57".equals(finalTipo)) {
							Double compraAcumulada = data.getAsJsonObject().get("COMPRAACUMULADA").getAsJsonObject()
									.get("$").getAsDouble();
							String textSpeak = "Suas compras " + period.getComplement() + " "
									+ (period.isPast() ? "estavam" : "estão") + " em "
									+ BiaStringUtil.getReais(compraAcumulada, false);
							String textWrite = "Suas compras " + period.getComplement() + " "
									+ (period.isPast() ? "estavam" : "estão") + " em "
									+ BiaStringUtil.getReais(compraAcumulada);

							// The second call reuses the request with NUGADGET replaced, and
							// prepareForRequest clears the context again. The sales amount is read
							// from VENDAACUMUL and appended after a space and a blank line.
							if ("-67".equals(finalNovoTipo)) {
								comprasVendasRequest.addProperty("NUGADGET", finalNovoTipo);
								prepareForRequest(ctx, "parameters", comprasVendasRequest);

								dynaGadgetBuilderSP.resolveGadgetLevel(ctx);

								comprasVendasResponse = Json2XMLParser.elementToJson(ctx.getBodyElement());

								data = comprasVendasResponse.get("resolved-gadget").getAsJsonObject().get("chart")
										.getAsJsonObject().get("data-provider").getAsJsonObject().get("row")
										.getAsJsonObject();

								Double vendaAcumulada = data.get("VENDAACUMUL").getAsJsonObject().get("$")
										.getAsDouble();

								textSpeak += " \n\nSuas vendas " + period.getComplement() + " "
										+ (period.isPast() ? "estavam" : "estão") + " em "
										+ BiaStringUtil.getReais(vendaAcumulada, false);
								textWrite += " \n\nSuas vendas " + period.getComplement() + " "
										+ (period.isPast() ? "estavam" : "estão") + " em "
										+ BiaStringUtil.getReais(vendaAcumulada);
							}
							speak.addProperty("$", textSpeak);
							write.addProperty("$", textWrite);
						} else if ("-67".equals(finalTipo)) {

							// Sales-only question: a single call is made, and the same sentence
							// goes into both speak and write.
							Double vendaAcumulada = data.get("VENDAACUMUL").getAsJsonObject().get("$").getAsDouble();
							String text = "Suas vendas " + period.getComplement() + " "
									+ (period.isPast() ? "estavam" : "estão") + " em "
									+ BiaStringUtil.getReais(vendaAcumulada);
							speak.addProperty("$", text);
							write.addProperty("$", text);
						}
						// The response always carries both speak and write, here added in that
						// order.
						responseBody.add("speak", speak);
						responseBody.add("write", write);
						ctx.setJsonResponse(responseBody);
					}
				}).setSigla("compvend").setExample("Como estão as vendas?")
		.setMore("Você pode fazer a mesma pergunta variando os períodos."
				+ "\n\nExemplos:" + "\n-Como estão vendas hoje, de ontem, da semana, do mês, do ano\u0085"
				+ "\n-Como foram as vendas de Janeiro à Março, de 01/Fev à 20/Nov de 2018 etc."
				+ "\n\nExperimente!"));
	}

}
