/*
 * Builds sales-forecast training requests for a remote prediction service, records each request as
 * execution rows, and stores the results that come back. postTest reads a request body, splits its
 * products by forecast horizon with redoProductsJson, and calls postTrain once per horizon.
 * postTrain persists execution and variable rows, gathers sales and external series through
 * collectData (cached in a temporary session file), and posts everything to the service.
 * doGetTrain polls the service and persists each returned product in its own transaction, and
 * resyncProducts sends stored results for a directory back to the service.
 */
package br.com.meldaria.modelcore.labs.previsao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean.TempFileUtil;
import br.com.meldaria.modelcore.labs.previsao.execution.ExecutionData;
import br.com.meldaria.modelcore.labs.previsao.execution.ExecutionMeta;
import br.com.meldaria.modelcore.labs.previsao.execution.ExecutionVar;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sascomm.SASComm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.SessionFile;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.Header;
import org.apache.commons.lang.time.DateUtils;

public class Prediction {

	/**
	 * Forecast horizon keys. Products are bucketed by whether their tipo contains a key, and
	 * postTest and the public persistExecutions walk the horizons in this order.
	 */
	public final static String[] PREVISIONTYPES = new String[] {"mensal", "bimestral", "trimestral"};
	
	/**
	 * External variable categories. persistExecutionVars reads each of these keys as an array from
	 * every product, and redoProductsJson always adds all three keys, possibly as empty arrays.
	 */
	public final static String[] PREVISION_EXTERNAL_TYPES = new String[] {"external_daily", "external_monthly", "bcb"};

	/**
	 * Pause in milliseconds between polls in doGetTrain, so 6000 ms. Combined with MAXTRIES the
	 * default overloads wait up to 1000 × 6 s, about 100 minutes, on pending responses.
	 */
	public static final int CLOCK = 100 * 60;
	public static final int MAXTRIES = 1000;

	/**
	 * FORMATTER_MONTH reads the year-month directory strings used as previsionDate. FORMATTER_DAY
	 * writes the end date of the sales window.
	 */
	public static final SimpleDateFormat FORMATTER_MONTH = new SimpleDateFormat("yyyy-MM");
	public static final SimpleDateFormat FORMATTER_DAY = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Returns the number of days spanned by 1, 2 or 3 months starting at the parsed month, or -1
	 * if the date does not parse or the type matches no horizon. Matching uses contains, so a
	 * prefixed type such as "teste/mensal" still counts as monthly. For example, a trimestral
	 * forecast starting in January of a non-leap year gives 31 + 28 + 31 = 90.
	 */
	private static int getPrevisionDays(String previsionType, String stringDate) {
		Date previsionDate = null;
		try {
			previsionDate = FORMATTER_MONTH.parse(stringDate);
		} catch (ParseException e) {
			e.printStackTrace();
			return -1;
		}
		
		if (previsionType.contains("mensal")) {
            long diff = DateUtils.addMonths(previsionDate, 1).getTime() - previsionDate.getTime();
            int days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            return days;
		} else if (previsionType.contains("bimestral")) {
            long diff = DateUtils.addMonths(previsionDate, 2).getTime() - previsionDate.getTime();
            int days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            return days;
		} else if (previsionType.contains("trimestral")) {
            long diff = DateUtils.addMonths(previsionDate, 3).getTime() - previsionDate.getTime();
            int days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            return days;
		} else {
			return -1;
		}
	}

	/**
	 * Gathers the sales, external and staffing series for one horizon into {"data": {...}}. The
	 * series are refreshed with UpdateUtils.updateAll before the cache lookup, so the refresh runs
	 * even on a cache hit. A cached result is returned as is, so on a hit dtInit, dtFim, maxProds
	 * and addProducts have no effect.
	 */
	public static JsonObject collectData(SessionHandle hnd, JdbcWrapper jdbc, String dtInit, String dtFim, int maxProds,
			String previsionType, String previsionDate, ArrayList<BigDecimal> addProducts) throws Exception {
		JsonObject toSend = new JsonObject();
		
		// Computed from the unsplit type, which works because getPrevisionDays matches by
		// substring.
		int previsionDays = getPrevisionDays(previsionType, previsionDate);
		JsonObject data = new JsonObject();
		
		boolean oracle = PredictionUtils.isOracleDb();
		
		UpdateUtils.updateAll(jdbc, oracle);
		
		// Keeps only the last path segment, so "teste/mensal" and "mensal" share the same cache
		// key for a given date.
		String[] splits = previsionType.split("/");
		previsionType = splits[splits.length - 1];
		// Verifica se existe arquivo já armazenado
		String chave = "cachedData" + previsionDate + previsionType;
		SessionFile cachedData = TempFileUtil.getFile(chave);
				
		if (cachedData != null) {
			JsonParser parser = new JsonParser();
			toSend = parser.parse(cachedData.getString()).getAsJsonObject();
			return toSend;
		}
		
		// The product list chosen here (top sellers plus addProducts) restricts both the daily and
		// the monthly sales series below.
		String prods = DataUtils.getTopProds(jdbc, dtInit, dtFim, maxProds, oracle, addProducts);
		
		String vendasDiarias = DataUtils.getVendasDiarias(jdbc, dtInit, dtFim, prods, previsionDays, oracle);
		data.addProperty("data_daily", vendasDiarias);
		
		String vendasMensais = DataUtils.getVendasMensais(jdbc, dtInit, dtFim, prods, oracle);
		data.addProperty("data_monthly", vendasMensais);
		
		String externalMonthly = DataUtils.getExternalMonthly(jdbc, oracle);
		data.addProperty("external_monthly", externalMonthly);
		
		String externalDaily = DataUtils.getExternalDaily(jdbc, oracle);
		data.addProperty("external_daily", externalDaily);
		
		String numVendedores = DataUtils.getNumVendedores(jdbc, dtInit, dtFim, previsionDays, oracle);
		data.addProperty("num_salesman", numVendedores);
		
		String numFuncionarios = DataUtils.getNumFuncionarios(jdbc, dtInit, dtFim, oracle);
		data.addProperty("num_employees", numFuncionarios);
		
		// New-client counts are only collected on Oracle databases, so the "new_clients" key is
		// missing otherwise.
		if(oracle) {
			String novosClientes = DataUtils.getNovosClientes(jdbc, dtInit, dtFim, previsionDays, oracle);
			data.addProperty("new_clients", novosClientes);
		}
		
		toSend.add("data", data);
				
		byte[] fileBytes = toSend.toString().getBytes();
		SessionFile file = SessionFile.createSessionFile("dados_" + previsionDate + previsionType, "text/plain", fileBytes);
		// The cache entry lives 3 × 7 × 24 × 3600 × 1000 = 1,814,400,000 ms, three weeks; the long
		// literals keep the product out of int arithmetic.
		TempFileUtil.addFile(chave, file, 3l * 7l * 24l * 3600l * 1000l);

		return toSend;
	}

	/**
	 * Returns the CHAVE values of the PrevisaoVariaveisAdicionais rows for one execution and
	 * variable category, as an empty array when there are none.
	 */
	private static JsonArray getExternal(SessionHandle hnd, BigDecimal codexec, String tipo) throws Exception {		
		JapeWrapper agendamentoDAO = JapeFactory.dao("PrevisaoVariaveisAdicionais");
		ArrayList<DynamicVO> dynamicVOs =
				(ArrayList<DynamicVO>) agendamentoDAO.find("CODEXEC = ? AND TIPO = ?", new Object[] {codexec, tipo});
		
		JsonArray externalMonthly = new JsonArray();
		for (DynamicVO vo : dynamicVOs) {
			externalMonthly.add(new JsonPrimitive(vo.asString("CHAVE")));
		}	
		
		return externalMonthly;
	}

	/**
	 * Converts request products whose values are wrapped as {"$": value} into one flat product
	 * list per horizon key. A product goes into every horizon whose key its tipo contains, and
	 * codprod gains the "PD_" prefix.
	 */
	private static HashMap<String, JsonArray> redoProductsJson(JsonArray products) {
		HashMap<String, JsonArray> mapa = new HashMap<String, JsonArray>();
		for (String key : PREVISIONTYPES) {
			JsonArray productsToTrain = new JsonArray();
			for (JsonElement prod : products) {		
				JsonObject product = prod.getAsJsonObject();
				JsonObject newProduct = new JsonObject();
				newProduct.addProperty("codprod", "PD_" + product.getAsJsonObject("codprod").get("$").getAsString());
				String tipo = product.getAsJsonObject("tipo").get("$").getAsString();				
				newProduct.addProperty("tipo", tipo);
				// The filter runs after codprod and tipo are read, so a product missing either
				// field throws even when it belongs to no horizon.
				if(!tipo.contains(key))
					continue;
				JsonArray externalDaily = new JsonArray();
				if(product.has("external_daily")) {
					// A category may arrive as an array of wrapped values or as a single wrapped
					// object. getAsJsonArray throws ClassCastException for the object form, and
					// the catch reads that single value instead.
					try {
						for (JsonElement i : product.getAsJsonArray("external_daily")) {
							externalDaily.add(new JsonPrimitive(i.getAsJsonObject().get("$").getAsString()));
						}
					} catch(ClassCastException e) {
						externalDaily.add(new JsonPrimitive(product.getAsJsonObject("external_daily").get("$").getAsString()));
					}
				}
				newProduct.add("external_daily", externalDaily);
				JsonArray externalMonthly = new JsonArray();
				if(product.has("external_monthly")) {
					try {
						for (JsonElement i : product.getAsJsonArray("external_monthly")) {
							externalMonthly.add(new JsonPrimitive(i.getAsJsonObject().get("$").getAsString()));
						}
					} catch(ClassCastException e) {
						externalMonthly.add(new JsonPrimitive(product.getAsJsonObject("external_monthly").get("$").getAsString()));
					}
				}
				newProduct.add("external_monthly", externalMonthly);
				
				JsonArray externalBCB = new JsonArray();
				if(product.has("bcb")) {
					try {
						for (JsonElement i : product.getAsJsonArray("bcb")) {
							externalBCB.add(new JsonPrimitive(i.getAsJsonObject().get("$").getAsString()));
						}
					} catch(ClassCastException e) {
						externalBCB.add(new JsonPrimitive(product.getAsJsonObject("bcb").get("$").getAsString()));
					}
				}
				newProduct.add("bcb", externalBCB);
				
				productsToTrain.add(newProduct);
			}
			mapa.put(key, productsToTrain);
		}		
		return mapa;
	}

    /**
     * Loads one ExecutionMeta per TSLIPX row joined to TSLISC. LIKE with wildcards on both sides
     * means "mensal" also matches test rows typed "teste/mensal".
     */
    private static ArrayList<ExecutionMeta> getProducts(JdbcWrapper jdbc, String previsionType) throws Exception {
    	ArrayList<ExecutionMeta> execucoes = new ArrayList<>();
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("SELECT IPX.* FROM TSLISC IPV INNER JOIN TSLIPX IPX ON IPV.CODEXEC = IPX.CODEXEC WHERE TIPO LIKE :TIPO");
		query.setNamedParameter("TIPO", "%" + previsionType + "%");
		ResultSet rSet = query.executeQuery();
		while (rSet.next()) {
			BigDecimal codexec = rSet.getBigDecimal("CODEXEC");
			BigDecimal codprod = rSet.getBigDecimal("CODPROD");
			BigDecimal codgrupo = rSet.getBigDecimal("CODGRUPO");
			String dir = rSet.getString("DIRETORIO");
			execucoes.add(new ExecutionMeta(codexec, codprod, dir, previsionType, codgrupo));
		}
    	return execucoes;
    }

	/**
	 * Builds the product list for a horizon from stored executions, attaching the three external
	 * variable arrays of each execution. A product with several matching executions appears once
	 * per execution.
	 */
	public static JsonArray getProductsToTrain(SessionHandle hnd, JdbcWrapper jdbc, String previsionType) throws Exception {
		JsonArray productsToTrain = new JsonArray();
		ArrayList<ExecutionMeta> execucoes = new ArrayList<>();
		execucoes = getProducts(jdbc, previsionType);

		for (ExecutionMeta exec : execucoes) {			
			String codprod = exec.getCodprod().toPlainString();
			JsonObject prod = new JsonObject();
			prod.addProperty("codprod", "PD_" + codprod);
			
			BigDecimal codexec = exec.getCodexec();
			
			prod.add("external_monthly", getExternal(hnd, codexec, "external_monthly"));
			prod.add("external_daily", getExternal(hnd, codexec, "external_daily"));
			prod.add("bcb", getExternal(hnd, codexec, "bcb"));
			
			productsToTrain.add(prod);
		}
		return productsToTrain;
	}

	/**
	 * Writes one ExecutionVar row per external value of the product, for each of the three
	 * categories in PREVISION_EXTERNAL_TYPES.
	 */
	private static void persistExecutionVars(JdbcWrapper jdbc, JsonObject product, BigDecimal codexec) throws Exception {
		for (String ext : PREVISION_EXTERNAL_TYPES) {
			JsonArray  external = product.get(ext).getAsJsonArray();
			for (JsonElement ele : external) {
				new ExecutionVar(codexec, ext, ele.getAsString()).persistData();
			}
		}
	}	

	/**
	 * Creates one execution row per product and returns the codes that were created. The products
	 * array is modified, because each product receives a "codexec" property, and postTrain later
	 * sends these same objects to the service.
	 */
	private static ArrayList<BigDecimal> persistExecutions(JdbcWrapper jdbc, JsonArray products, String previsionType, String previsionDate, BigDecimal codgrupo) throws Exception {
		ArrayList<BigDecimal> codexecs = new ArrayList<>();
		boolean test = previsionType.contains("teste");
		for (JsonElement prod : products) {
			JsonObject product = prod.getAsJsonObject();
			// Strips every non-digit, so "PD_123" becomes 123.
			BigDecimal codprod = new BigDecimal(product.get("codprod").getAsString().replaceAll("\\D+", ""));
			BigDecimal codexec = new ExecutionMeta(jdbc, codprod, previsionDate, previsionType, codgrupo).persistData(test)[0];
			product.addProperty("codexec", codexec);
			
			// A negative code means no execution was created. The code stays on the product JSON,
			// but the product is left out of the result and gets no variable rows.
			if(codexec.compareTo(BigDecimal.ZERO) < 0)
				continue;

			codexecs.add(codexec);
			persistExecutionVars(jdbc, product, codexec);
		}
		return codexecs;
	}

	/**
	 * Persists executions for every horizon from a raw request body without contacting the
	 * service. products.get never returns null here because redoProductsJson stores a list for
	 * each key.
	 */
	public static ArrayList<BigDecimal> persistExecutions(JdbcWrapper jdbc, JsonObject requestBody) throws Exception{
		BigDecimal codgrupo = null;
		ArrayList<BigDecimal> executions = new ArrayList<>();
		String previsionDate = requestBody.get("diretorio").getAsJsonObject().get("$").getAsString();
		JsonArray productsToTrain = PredictionUtils.getJsonArray(requestBody.get("products_to_train"));
		if (requestBody.has("codgrupo"))
			codgrupo = requestBody.get("codgrupo").getAsJsonObject().get("$").getAsBigDecimal();
		HashMap<String, JsonArray> products = redoProductsJson(productsToTrain);
		for (String previsionType : PREVISIONTYPES) {
			executions.addAll(persistExecutions(jdbc, products.get(previsionType), previsionType, previsionDate, codgrupo));
		}
		return executions;
	}

	/**
	 * Persists executions for one horizon, then posts the collected data and the products to the
	 * service. Nothing is sent when the product list is empty or when no execution was created.
	 */
	public static void postTrain(SessionHandle hnd, final JdbcWrapper jdbc, String codparc, final String previsionType, final String previsionDate,
			String dtInit, String dtFim, int maxProds, final JsonArray products, JsonArray bcbArray, BigDecimal codgrupo) throws Exception {
		
		ArrayList<BigDecimal> execs = new ArrayList<>();
		
		if(products == null || products.size() == 0)
			return;
		
		execs = persistExecutions(jdbc, products, previsionType, previsionDate, codgrupo);
		
		if(execs.isEmpty())
			return;
		
		ArrayList<BigDecimal> addProducts = new ArrayList<>();
		// Every product's digits are forced into the product selection of collectData, even those
		// whose execution was not created.
		for (JsonElement e : products) {
			addProducts.add(new BigDecimal(e.getAsJsonObject().get("codprod").getAsString().replaceAll("\\D+", "")));
		}
		
		JsonObject toSend = collectData(hnd, jdbc, dtInit, dtFim, maxProds, previsionType, previsionDate, addProducts);
		toSend.add("products", products);
		toSend.add("bcb", bcbArray);
		
		if (codgrupo != null)
			toSend.addProperty("codgrupo", codgrupo);

		// With a test type such as "teste/mensal", the slash adds an extra segment to the URL
		// path.
		PredictionConnection.doPost("train/" + codparc + "/" + previsionDate + "/" + previsionType, toSend);
	}	
	
	/**
	 * Entry point for a forecast request. When "persist" is true the plain horizon types are used;
	 * otherwise (including when the flag is absent) each type gets a "teste/" prefix, which
	 * persistExecutions treats as a test run.
	 */
	public static void postTest(SessionHandle hnd, JdbcWrapper jdbc, JsonObject requestBody, BigDecimal codgrupo) throws Exception {
		String previsionPath = requestBody.get("diretorio").getAsJsonObject().get("$").getAsString();
		
		boolean persist; 
		if(requestBody.has("persist"))
			persist = requestBody.get("persist").getAsJsonObject().get("$").getAsBoolean();
		else
			persist = false;

		// One millisecond before the start of the requested month falls on the last day of the
		// previous month, so the sales window ends just before the forecast month.
		Date dateEnd = new Date(FORMATTER_MONTH.parse(previsionPath).getTime() - 1);
		
		String codparc = SASComm.getPatternInfo().getClientId();
		String dtInit = "2013-01-01";
		String dtFim = FORMATTER_DAY.format(dateEnd);
		int maxProds = 230;
		
		JsonArray productsToTrain = PredictionUtils.getJsonArray(requestBody.get("products_to_train"));
		
		HashMap<String, JsonArray> products = redoProductsJson(productsToTrain);
		JsonArray bcbArray = null;
		if(requestBody.has("bcb")) {
			bcbArray = new JsonArray();
			for (JsonElement i : requestBody.get("bcb").getAsJsonArray()) {
				bcbArray.add(new JsonPrimitive(i.getAsJsonObject().get("$").getAsString()));
			}
		}
		
		if (persist) {
			for(String previsionType : PREVISIONTYPES) {
				postTrain(hnd, jdbc, codparc, previsionType, previsionPath, dtInit, dtFim, maxProds, products.get(previsionType), bcbArray, codgrupo);
			}
		} else {
			for(String previsionType : PREVISIONTYPES) {
				postTrain(hnd, jdbc, codparc, "teste/" + previsionType, previsionPath, dtInit, dtFim, maxProds, products.get(previsionType), bcbArray, codgrupo);
			}
		}
	}
	
	/**
	 * Same as the four-argument form, with no product group.
	 */
	public static void postTest(SessionHandle hnd, JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
		postTest(hnd, jdbc, requestBody, null);
	}
	
	// Polls the training endpoint until results arrive, then persists each returned product
	public static PredictionConnection.HttpResponse doGetTrain(SessionHandle hnd, final String url, final int clock, final int maxTries, final Integer numProdsTotal, final Integer numProdsFixo) throws Exception {
		int tries = 0;	
		PredictionConnection.HttpResponse response = null;
		
		JsonParser jsonParser = new JsonParser();
		while (tries < maxTries) {
			// A header slot stays null when its count is not given.
			Header[] headers = new Header[2];
			headers[0] = (numProdsTotal == null)? null : new Header("prodsNoSkwTotal", numProdsTotal.toString());
			headers[1] = (numProdsFixo == null)? null : new Header("prodsNoSkwFixo", numProdsFixo.toString());
			response = PredictionConnection.doGet(url, headers);
			
			// A null response ends polling at once and is reported as an empty 200 response.
			if(response == null) {
				return new PredictionConnection.HttpResponse("", 200);
			} else if(response.isOk()) {
				JsonArray responseBody = jsonParser.parse(response.getResponseBody()).getAsJsonArray();

				for (JsonElement product : responseBody) {
					JsonObject prod = product.getAsJsonObject();
					ExecutionData produto = new ExecutionData(prod);
					// Each product is persisted in its own transaction, so products saved before a
					// failure stay saved.
					hnd.execWithTX(new TXBlock() {
						
						@Override
						public void doWithTx() throws Exception {
							produto.persistData();
						}
					});
				}
				break;
			} else if(response.isAccepted() || response.isNoContent()) {
				tries += 1;
			} else if(response.isConflict()) {
				// A conflict returns immediately, without the sleep.
				return response;
			} else {
				System.out.println("Servidor retornou status: " + response.getStatus());				
			}
			Thread.sleep(clock);
		}
		// After maxTries pending responses, this returns the last pending response rather than a
		// result.
		return response;
		
	}
	/**
	 * Uses the default CLOCK interval and passes both product counts as headers.
	 */
	public static PredictionConnection.HttpResponse doGetTrain(SessionHandle hnd, final String url, final int maxTries, final Integer numProds, final Integer numProdsFixo) throws Exception {
		return doGetTrain(hnd, url, CLOCK, maxTries, numProds, numProdsFixo);
	}
	public static PredictionConnection.HttpResponse doGetTrain(SessionHandle hnd, final String url, final int maxTries) throws Exception {
		return doGetTrain(hnd, url, CLOCK, maxTries, null, null);
	}
	public static PredictionConnection.HttpResponse doGetTrain(SessionHandle hnd, final String url) throws Exception {
		return doGetTrain(hnd, url, CLOCK, MAXTRIES, null, null);
	}
	
	/**
	 * Returns the parsed array of a successful response, or an empty array for any other status.
	 */
	public static JsonArray doGetAvailableVariables(final String url) {
		JsonArray responseBody = new JsonArray();
		JsonParser jsonParser = new JsonParser();
		PredictionConnection.HttpResponse response = PredictionConnection.doGet(url);
		if(response.isOk()) {
			responseBody = jsonParser.parse(response.getResponseBody()).getAsJsonArray();
		}
		return responseBody;
		
	}	
	
	/**
	 * Reads the stored sales and margin results of every execution in one directory. It opens its
	 * own session and JDBC wrapper and closes both in finally. On any exception it returns
	 * whatever was built so far, which may lack "produtos".
	 */
	private static JsonObject getPredictionsData(final String diretorio) {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
	
		JsonObject toSend = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
	
			NativeSql query = new NativeSql(jdbc);
			String sql = "SELECT IPX.CODEXEC,\r\n" + 
					"       IPX.CODPROD,\r\n" + 
					"       IPX.DIRETORIO,\r\n" + 
					"       IPX.TIPO,\r\n" + 
					"       IPV.VENDAS,\r\n" + 
					"       IPV.MARGEM\r\n" + 
					"FROM TSLIPX IPX INNER JOIN TSLIPV IPV ON IPX.CODEXEC = IPV.CODEXEC\r\n" + 
					"WHERE DIRETORIO = :DIRETORIO";
			query.appendSql(sql);
			query.setNamedParameter("DIRETORIO", diretorio);
			ResultSet rSet = query.executeQuery();
			
			JsonArray prods = new JsonArray();
			while(rSet.next()) {
				JsonObject json = new JsonObject();
				BigDecimal codexec = rSet.getBigDecimal("CODEXEC");
				BigDecimal codprod = rSet.getBigDecimal("CODPROD");
				rSet.getString("DIRETORIO");
				String tipo = rSet.getString("TIPO");
				BigDecimal vendas = rSet.getBigDecimal("VENDAS");
				BigDecimal margem = rSet.getBigDecimal("MARGEM");
				
				// Unlike the training payloads, codprod is sent here as a plain number without the
				// "PD_" prefix.
				json.addProperty("codexec", codexec);
				json.addProperty("codprod", codprod);
				json.addProperty("tipo", tipo);
				json.addProperty("vendas", vendas);
				json.addProperty("margem", margem);
				
				prods.add(json);
				}
			toSend.add("produtos", prods);
		} catch (Exception e) {
			e.printStackTrace();
			return toSend;
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	
		
		return toSend;
		
	}	

	/**
	 * Posts the stored results of a directory to "resync/<codparc>/<diretorio>" and returns the
	 * service response unchanged.
	 */
	public static PredictionConnection.HttpResponse resyncProducts(final String codparc, final String diretorio) {
		JsonObject toSend = getPredictionsData(diretorio);
		PredictionConnection.HttpResponse response = PredictionConnection.doPost("resync/" + codparc + "/" + diretorio, toSend);
		
		if(response.isOk()) {
			System.out.println("Sincronização realizada com sucesso.");
		}
		
		return response;
		
	}	

	/**
	 * Returns the distinct product codes of a group's non-test executions as numeric JSON values.
	 */
	public static JsonArray getProductsFromGroup(JdbcWrapper jdbc, BigDecimal codgrupo) throws Exception {
		JsonArray codprods = new JsonArray();
		
		NativeSql query = new NativeSql(jdbc);
		String sql = "SELECT DISTINCT IPX.CODPROD\r\n" + 
				"FROM TSLIPX IPX INNER JOIN TSLISC ISC ON IPX.CODEXEC = ISC.CODEXEC\r\n" + 
				"WHERE TIPO NOT LIKE '%teste%'\r\n" + 
				"AND IPX.CODGRUPO = :CODGRUPO";
		query.appendSql(sql);
		query.setNamedParameter("CODGRUPO", codgrupo);
		ResultSet rSet = query.executeQuery();
		
		while(rSet.next()) {
			JsonElement codprod = new JsonPrimitive(rSet.getBigDecimal(1));
			codprods.add(codprod);
		}
		
		return codprods;
		
	}
	
}
