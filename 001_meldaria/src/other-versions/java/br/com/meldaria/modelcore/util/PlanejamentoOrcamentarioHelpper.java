/*
 * Backs the budget planning screens: it builds the grid setup (filters, period columns, settings),
 * loads a tree of rows with planned, official and realized values per period, keeps each user's
 * unsaved edits in a PlanejamentoMetaOrcamento draft record, and turns those drafts into goals.
 * getPlanejamentoOrcamentarioHelpper picks the commercial or accounting subclass by screen
 * resource ID. The abstract methods supply that subclass's entity names, queries, period type and
 * row-key format. Rows are matched across loading, saving and goal generation by one row key built
 * from the filter JSON, the detail field and its PK, the year or period, the RECDESP flag and, for
 * period goals, the company. Drafts are stored as JSON in CONFIG under the key
 * resourceID#codMeta#userID. Hierarchical SQL is built from template files whose placeholders are
 * replaced with column names, mask prefix rules, criteria filters and certification rules.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.HtmlParser;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

public abstract class PlanejamentoOrcamentarioHelpper {

	/**
	 * Screen resource IDs that getPlanejamentoOrcamentarioHelpper compares against; they also open
	 * the draft keys built by montarPkPlanejamentoOrcamento, so changing them orphans existing
	 * drafts.
	 */
	protected static final String RESOURCE_ID_COMERCIAL = "br.com.meldaria.com.cfg.planejamentoOrcamentario";
	protected static final String RESOURCE_ID_CONTABIL = "br.com.meldaria.PlanejamentoOrcamentarioContabil";

	/**
	 * Entity name compared with FiltroEntidade.entity to switch on the RECDESP column, expense
	 * negation, the root row's recDesp and the NATUREZA blocks of the SQL templates.
	 */
	protected static final String NATUREZA = "Natureza";
	protected static final String RECEITA = "R";
	/**
	 * Month keys in calendar order: each is used as an i18n key for the column label and,
	 * upper-cased, as the column field, while its index plus one gives the period number in
	 * PREVISTO1..PREVISTO12.
	 */
	protected static final String[] MESES = new String[]{"janeiro", "fevereiro", "marco", "abril", "maio", "junho",
			"julho", "agosto", "setembro", "outubro", "novembro", "dezembro"};

	protected Map<BigDecimal, Map<String, FiltroEntidade>> entidadesFiltro;

	/**
	 * Maps an upper-cased entity name to the field code that getQueryHierarquica looks up in
	 * TGMSUB.CODCAMPO to read the configured depth limit for that entity.
	 */
	private static Map<String, String> camposSubstPorEntidade = new HashMap<>();

	static {
		camposSubstPorEntidade.put("NATUREZA", "NATUREZA");
		camposSubstPorEntidade.put("LOCALESTOQUE", "LOCAL");
		camposSubstPorEntidade.put("GRUPOPRODUTO", "GRUPO");
		camposSubstPorEntidade.put("PERFIL", "PERFIL");
		camposSubstPorEntidade.put("CENTRORESULTADO", "CENTRORESULTADO");
		camposSubstPorEntidade.put("GRUPONATUREZAS", "GRUPONAT");
		camposSubstPorEntidade.put("PROJETO", "PROJETO");
		camposSubstPorEntidade.put("REGIAO", "REGIAO");
		camposSubstPorEntidade.put("MARCAPRODUTO", "MARCA");
		camposSubstPorEntidade.put("EXECUTANTE", "EXECUTANTE");
		camposSubstPorEntidade.put("VENDEDORITEM", "VENDITEM");
		camposSubstPorEntidade.put("VENDEDOR", "VENDEDOR");
		camposSubstPorEntidade.put("GERENTE", "CODGER");
		camposSubstPorEntidade.put("EMPRESA", "EMPRESA");
		camposSubstPorEntidade.put("PARCEIRO", "CODPARC");
		camposSubstPorEntidade.put("PRODUTO", "PRODUTO");
		camposSubstPorEntidade.put("UNIDADEFEDERATIVA", "UF");
		camposSubstPorEntidade.put("CIDADE", "CIDADE");
		camposSubstPorEntidade.put("PAIS", "PAIS");
	}

	/**
	 * Lookup is case-insensitive on the entity name, e.g. "LocalEstoque" gives "LOCAL"; an entity
	 * missing from the map gives null, and a null name throws NullPointerException from
	 * toUpperCase.
	 */
	public static String getCampoSubstituto(String entidadeName) {
		return camposSubstPorEntidade.get(entidadeName.toUpperCase());
	}

	/** 
	 * Identifica qual classe deve ser utilizada conforme o resourceID.
	 * 
	 * @param resourceID TELA que chamou a funcionalidade.
	 * @return Classe que deve ser utilizada para aoção
	 * @throws Exception
	 */
	public static PlanejamentoOrcamentarioHelpper getPlanejamentoOrcamentarioHelpper(String resourceID) throws Exception {

		// Only the two known resource IDs produce a helper; any other value, null included, is
		// registered through SKError as CORE_E02486 and thrown.
		if (RESOURCE_ID_COMERCIAL.equals(resourceID)) {
			return new PlanejamentoOrcamentarioHelpperComercial();
		} else if (RESOURCE_ID_CONTABIL.equals(resourceID)) {
			return new PlanejamentoOrcamentarioHelpperContabil();
		}

		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02486", new Exception("Não foi encontrado um PlanejamentoOrcamentarioHelpper para esta tela."));
	}

	/** 
	 * Busca o codUsu logado.
	 * 
	 * @return
	 */
	public static BigDecimal getCodUsuarioLogado() {
		// Returns ZERO when no authentication context exists, so callers comparing user IDs see no
		// match with any real user instead of failing; montarPkPlanejamentoOrcamento, by contrast,
		// calls getCurrent directly.
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		if (authInfo != null) {
			return authInfo.getUserID();
		}
		return BigDecimal.ZERO;
	}

	/** 
	 * Resgata as configurações da tela
	 * 
	 * @param param
	 * @param jdbc
	 * @return
	 * @throws Exception
	 */
	public JsonObject buscarConfiguracoesTela(JsonObject param, JdbcWrapper jdbc) throws Exception {

		// codMeta selects the goal configuration, detalhe the entity the grid breaks down by, and
		// listaCampos is passed through to the subclass's getFiltros.
		BigDecimal codMeta = JsonUtils.getBigDecimal(param, "codMeta");
		String detalhe = JsonUtils.getString(param, "detalhe");
		JsonArray listaCampos = param.getAsJsonArray("listaCampos");

		JsonObject json = new JsonObject();

		DynamicVO configMetaVO = getConfigMetaVO(codMeta);
		// Validation runs before any part of the response is built, so an invalid configuration
		// fails the whole request rather than returning partial settings.
		validarConfiguracaoMeta(configMetaVO);

		ArrayList<FiltroEntidade> filtros = getFiltros(configMetaVO, detalhe, listaCampos);

		json.add("filtrosEntidades", getFiltrosEntidades(filtros));
		json.add("filtrosOpcoes", getFiltrosOpcoes(filtros));
		json.add("columnDefs", getColumnDefs(configMetaVO));
		// The same column builder runs twice: once for the main grid, with difference columns and
		// a TOTAL group, and once for the totalizer grid, without them.
		json.add("columnDefsTotalizador", getColumnDefs(configMetaVO, true));
		json.add("configuracoes", getConfiguracoes(configMetaVO, detalhe));
		json.add("anoAterior", getPlanejamentoAnoAnterior(codMeta, jdbc));

		return json;
	}

	/** 
	 * Resgata entidades que não tem não tem opçãoo no filtro. 
	 * 
	 * @param filtros
	 * @return
	 */
	protected JsonElement getFiltrosEntidades(ArrayList<FiltroEntidade> filtros) {
		// Only filters whose opcoes is null land here; filters with a non-empty opcoes list go to
		// getFiltrosOpcoes, and a filter with an empty but non-null list appears in neither array.
		JsonArray jsonArray = new JsonArray();
		Gson gson = new Gson();
		for (FiltroEntidade filtro : filtros) {
			if (filtro.opcoes == null) {
				// Each filter goes through a Gson string and back into a JsonObject, so the JSON
				// keys follow the FiltroEntidade field names.
				jsonArray.add(JsonUtils.convertStringToJsonObject(gson.toJson(filtro)));
			}
		}
		return jsonArray;
	}

	/** 
	 * Resgata entidades que tem opçãoo no filtro. 
	 * 
	 * @param filtros
	 * @return
	 */
	protected JsonElement getFiltrosOpcoes(ArrayList<FiltroEntidade> filtros) {
		JsonArray jsonArray = new JsonArray();
		Gson gson = new Gson();
		for (FiltroEntidade filtro : filtros) {
			if (filtro.opcoes != null && !filtro.opcoes.isEmpty()) {
				jsonArray.add(JsonUtils.convertStringToJsonObject(gson.toJson(filtro)));
			}
		}
		return jsonArray;
	}

	public JsonObject carregarPlanejamento(JsonObject params) throws Exception {

		JsonObject filter = params.getAsJsonObject("filter");
		BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
		String expression = JsonUtils.getString(params, "expression");
		// Period goals read the year from "periodo" and others from "ano"; the value must be
		// numeric because it is later passed to Integer.parseInt for the reference dates.
		String ano = ehMetaPorPeriodo() ? JsonUtils.getString(params, "periodo") : JsonUtils.getString(params, "ano");
		String recDesp = JsonUtils.getString(params, "recDesp");
		String detalhe = JsonUtils.getString(params, "detalhe");
		BigDecimal codEmp = JsonUtils.getBigDecimal(params, "codEmp");
		JsonObject cenario = params.getAsJsonObject("cenarios");

		if (StringUtils.isEmpty(ano)) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02487", new BusinessException("E necessário que seja informado o ano do planejamento."));
		}

		if (StringUtils.isEmpty(detalhe)) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02488", new BusinessException("E necessário que seja informado o campo a detalhar."));
		}

		// The detail entity is looked up by its field name among the subclass's entities for this
		// goal.
		FiltroEntidade entidadeDetalhe = getEntidades(codMeta).get(detalhe);

		JsonObject json = new JsonObject();
		JsonArray jsonArray = new JsonArray();

		// A "cenarios" object switches to the subclass's scenario loading; without it the saved
		// goals, drafts and hierarchy are merged by carregarDadosEntidadeDetalhe.
		if (cenario != null) {
			carregarDadosEntidadeModoCenario(entidadeDetalhe, filter, jsonArray, codMeta, expression, cenario, detalhe);
		} else {
			carregarDadosEntidadeDetalhe(entidadeDetalhe, filter, jsonArray, codMeta, expression, ano, recDesp, codEmp);
		}

		json.add("dados", jsonArray);

		// The reference date ranges for the chosen year are serialized as a map from key to
		// Timestamp under "referencia".
		json.add("referencia", new Gson().toJsonTree(getMapDataReferencia(getConfigMetaVO(codMeta), Integer.parseInt(ano))));

		return json;
	}

	/** 
	 * Salva uma linha do planejamento temporário
	 * 
	 * @param param
	 * @param resourceID
	 * @param jdbc
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public JsonElement saveRow(JsonObject param, String resourceID, JdbcWrapper jdbc) throws Exception {
		// Saves the edited rows into the current user's draft, creating the draft on first save,
		// and returns every draft row plus the other users editing the same rows.
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity planejamentoPersistent = null;
		DynamicVO planejamentoVO = null;

		JsonArray rows = param.getAsJsonArray("rows");
		BigDecimal codMeta = JsonUtils.getBigDecimal(param, "codMeta");
		String detalhe = JsonUtils.getString(param, "detalhe");
		FiltroEntidade entidadeDetalhe = getEntidadeDetalhe(codMeta, detalhe);

		JsonObject filter = param.getAsJsonObject("filter");
		String ano = JsonUtils.getString(param, "ano");
		String periodo = JsonUtils.getString(param, "periodo");
		String codEmp = JsonUtils.getString(param, "codEmp");

		// The draft key is resourceID#codMeta#userID, so each user keeps a separate draft per
		// screen and goal.
		String pkPlanejMetaOrcamento = montarPkPlanejamentoOrcamento(resourceID, codMeta);
		Map<String, Row> mapDados = null;

		JsonObject jsonDados = new JsonObject();

		try {
			// An existing draft is loaded with its stored rows; a FinderException means no draft
			// yet, so a fresh value object is created with only CHAVE set and an empty row map.
			planejamentoPersistent = entityFacade.findEntityByPrimaryKey("PlanejamentoMetaOrcamento", new Object[]{pkPlanejMetaOrcamento});
			planejamentoVO = (DynamicVO) planejamentoPersistent.getValueObject();
			mapDados = getMapDados(planejamentoVO);
		} catch (FinderException e) {
			mapDados = new HashMap<>();
			planejamentoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("PlanejamentoMetaOrcamento");
			planejamentoVO.setProperty("CHAVE", pkPlanejMetaOrcamento);
		}

		for (JsonElement jsonElement : rows) {
			Row row = new Gson().fromJson(jsonElement.getAsJsonObject(), Row.class);
			// The year and company are stamped on each row before its key is built, because
			// montarRowKey reads row.ano and row.codEmp; a row whose key already exists replaces
			// the stored one.
			row.ano = ehMetaPorPeriodo() ? periodo : ano;
			row.codEmp = codEmp;
			String rowKey = montarRowKey(filter, entidadeDetalhe.field, row);
			mapDados.put(rowKey, row);
		}

		// The whole map is stored as {"dados": {rowKey: row}} in CONFIG, the same shape that
		// getMapDados and getJsonUsuarioAlterandoPlanejamento read back.
		jsonDados.add("dados", JsonUtils.convertStringToJsonObject(new Gson().toJson(mapDados)));

		planejamentoVO.setProperty("CONFIG", jsonDados.toString().toCharArray());

		// A draft that was not found is created here; an existing one is updated with the modified
		// value object.
		if (planejamentoPersistent == null) {
			planejamentoPersistent = entityFacade.createEntity("PlanejamentoMetaOrcamento", (EntityVO) planejamentoVO);
		} else {
			planejamentoPersistent.setValueObject((EntityVO) planejamentoVO);
		}

		JsonObject json = getRows(mapDados);

		// Only keys present in this draft count when looking for other users, so the warning
		// covers rows this user has touched so far.
		json.add("usuarioalterandoplanejamento", getJsonUsuarioAlterandoPlanejamento(codMeta, jdbc, resourceID, mapDados));

		return json;
	}

	private JsonObject getJsonUsuarioAlterandoPlanejamento(BigDecimal codMeta, JdbcWrapper jdbc, String resourceID, Map<String, Row> mapDados) throws Exception {
		// Captures the digits after the last '#' in a draft key, e.g. "X#15#7" gives 7, the ID of
		// the user who owns that draft.
		Pattern PATTERN = Pattern.compile("^.*#(\\d+)$");

		JsonObject usuarios = new JsonObject();

		NativeSql query = new NativeSql(jdbc);

		query.appendSql(" SELECT ");
		query.appendSql(" 		* ");
		query.appendSql(" FROM ");
		query.appendSql("      TGFPMO");
		query.appendSql(" WHERE");
		query.appendSql(" 		chave like :CHAVE");
		// The pattern resourceID#codMeta#% matches every user's draft for this goal; the '#' after
		// codMeta keeps goal 15 from also matching "X#150#7".
		query.setNamedParameter("CHAVE", resourceID + "#" + String.valueOf(codMeta) + "#%");

		BigDecimal codUsuarioLogado = getCodUsuarioLogado();
		Collection<BigDecimal> codUsuarios = new ArrayList<>();
		ResultSet rs = query.executeQuery();
		while (rs.next()) {
			JsonObject dados = JsonUtils.convertStringToJsonObject(StringUtils.clobAsString(rs.getClob("CONFIG")));

			Map<String, Row> map = new Gson().fromJson(dados.get("dados").toString(), new TypeToken<Map<String, Row>>() {
			}.getType());

			// A draft is counted once, on its first row key shared with the current draft, and
			// only when its owner is not the logged user, whose own draft also matches the
			// pattern.
			for (String chave : map.keySet()) {
				if (mapDados.containsKey(chave)) {

					Matcher m = PATTERN.matcher(rs.getString("CHAVE"));

					if (m.find()) {
						BigDecimal codUsuario = BigDecimalUtil.valueOf(m.group(1));

						if (codUsuarioLogado.compareTo(codUsuario) != 0) {
							codUsuarios.add(codUsuario);
							break;
						}
					}
				}
			}
		}
		rs.close();

		if (!codUsuarios.isEmpty()) {
			query.resetSqlBuf();
			query.appendSql("SELECT NOMEUSU FROM TSIUSU WHERE ");
			query.appendSql(SQLUtils.buildINClauseByValuesWithQuotes("CODUSU", codUsuarios, 10));

			String nomes = "";
			int qdtNomes = 0;
			ResultSet rsUsuario = query.executeQuery();
			while (rsUsuario.next()) {
				// Each name is put before the ones already read, so reading A then B gives "B, A,
				// "; qtd counts the names returned.
				nomes = rsUsuario.getString("NOMEUSU") + ", " + nomes;
				qdtNomes++;
			}
			rsUsuario.close();

			usuarios.addProperty("nomes", nomes);
			usuarios.addProperty("qtd", String.valueOf(qdtNomes));

		}

		return usuarios;
	}

	protected JsonElement getConfiguracoes(DynamicVO configMetaVO, String detalhe) throws Exception {
		// Both the period count and the column builder depend on the subclass's period type; any
		// type outside the seven handled ones raises CORE_E02489.
		Periocidade periocidade = getPeriocidade(configMetaVO);
		// The subclass may return no saved configuration, in which case defaults from a new
		// Configuracaoes are used.
		Configuracaoes config = getConfig(configMetaVO);

		if (config == null) {
			config = new Configuracaoes();
		}

		if (detalhe != null && ehDetalhe(configMetaVO, detalhe)) {
			// The goal code is read from CODMETA when the value object has it and from CODCCO
			// otherwise, so one path serves both configuration entities.
			config.detalhe = getEntidades(configMetaVO.asBigDecimal(configMetaVO.containsProperty("CODMETA") ? "CODMETA" : "CODCCO")).get(detalhe);
		} else {
			config.detalhe = getEntidadeDetalhe(configMetaVO);
		}

		// Number of period columns per year: 12 monthly, 6 bimonthly, 4 quarterly, 3 four-monthly,
		// 2 half-yearly, 1 yearly or single interval; e.g. TRIMESTRAL gives 4, matching the four
		// trimestre columns from getColumnDefs.
		if (Periocidade.MENSAL.equals(periocidade)) {
			config.quantidadePeriodos = 12;
		} else if (Periocidade.BIMESTRAL.equals(periocidade)) {
			config.quantidadePeriodos = 6;
		} else if (Periocidade.TRIMESTRAL.equals(periocidade)) {
			config.quantidadePeriodos = 4;
		} else if (Periocidade.QUADRIMESTRAL.equals(periocidade)) {
			config.quantidadePeriodos = 3;
		} else if (Periocidade.SEMESTRAL.equals(periocidade)) {
			config.quantidadePeriodos = 2;
		} else if (Periocidade.ANUAL.equals(periocidade)) {
			config.quantidadePeriodos = 1;
		} else if (Periocidade.INTERVALO_UNICO.equals(periocidade)) {
			config.quantidadePeriodos = 1;
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02489", new Exception("Não é possível gerar um planejamento com esta periocidade."));
		}

		config.periocidade = Periocidade.getPeriodo(periocidade);

		return JsonUtils.convertStringToJsonObject(new Gson().toJson(config));
	}

	/** 
	 * Gera as colunas conforme o configMetaVO
	 * 
	 * @param configMetaVO
	 * @return
	 * @throws Exception
	 */
	private JsonElement getColumnDefs(DynamicVO configMetaVO) throws Exception {
		return getColumnDefs(configMetaVO, false);
	}

	/** 
	 * Gera as colunas conforme o configMetaVO
	 * 
	 * @param configMetaVO
	 * @param totalizador define se o retorno será o totalizador
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	private JsonElement getColumnDefs(DynamicVO configMetaVO, boolean totalizador) throws Exception {
		JsonArray jsonArray = new JsonArray();
		Periocidade periocidade = getPeriocidade(configMetaVO);

		// Monthly columns use month names; every other type uses numbered columns from
		// gerarColumnsDefsDinamico, whose count must agree with quantidadePeriodos set in
		// getConfiguracoes.
		if (Periocidade.MENSAL.equals(periocidade)) {
			gerarColumnsDefsMensal(jsonArray, totalizador);
		} else if (Periocidade.BIMESTRAL.equals(periocidade)) {
			gerarColumnsDefsDinamico(6, "bimestre", jsonArray, totalizador);
		} else if (Periocidade.TRIMESTRAL.equals(periocidade)) {
			gerarColumnsDefsDinamico(4, "trimestre", jsonArray, totalizador);
		} else if (Periocidade.QUADRIMESTRAL.equals(periocidade)) {
			gerarColumnsDefsDinamico(3, "quadrimestre", jsonArray, totalizador);
		} else if (Periocidade.SEMESTRAL.equals(periocidade)) {
			gerarColumnsDefsDinamico(2, "semestre", jsonArray, totalizador);
		} else if (Periocidade.ANUAL.equals(periocidade)) {
			gerarColumnsDefsDinamico(1, "ano", jsonArray, totalizador);
		} else if (Periocidade.INTERVALO_UNICO.equals(periocidade)) {
			gerarColumnsDefsDinamico(1, "intervalo", jsonArray, totalizador);
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02490", new Exception("Não é possível gerar um planejamento com esta periocidade."));
		}

		return jsonArray;
	}

	/** 
	 * Gera as colunas para o modo mensal.
	 * 
	 * @param jsonArray
	 * @param totalizador 
	 */
	protected void gerarColumnsDefsMensal(JsonArray jsonArray, boolean totalizador) {

		for (int i = 0; i < MESES.length; i++) {
			// The label is the translated month and the field is the upper-cased key, e.g.
			// "JANEIRO", with children PREVISTO1, PREVISTOOFICIAL1, REALIZADO1 and DIFERENCA1 for
			// i = 0.
			ColumnDefs colunaMes = new ColumnDefs(I18nServerSideBundle.getString(MESES[i], PlanejamentoOrcamentarioUtils.class), MESES[i].toUpperCase());
			colunaMes.setChildren(this.getColumnDefsChildrens(i + 1, totalizador));
			jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(colunaMes)));
		}

		// The TOTAL group is appended only to the main grid, never to the totalizer grid.
		if (!totalizador) {
			addColumnDefsTotal(jsonArray, totalizador);
		}

	}

	/** 
	 * Adiciona as colunas de Total
	 * 
	 * @param totalizador 
	 * 
	 * @param jsonArray
	 */
	protected void addColumnDefsTotal(JsonArray jsonArray, boolean totalizador) {
		// Builds the TOTAL group with the PREVISTOTOTAL, PREVISTOOFICIALTOTAL and REALIZADOTOTAL
		// children, plus DIFERENCATOTAL when totalizador is false.
		ColumnDefs total = new ColumnDefs(I18nServerSideBundle.getString("total", PlanejamentoOrcamentarioUtils.class), "TOTAL");

		List<ColumnDefs> filhos = new ArrayList<>();

		ColumnDefs previsto = new ColumnDefs(I18nServerSideBundle.getString("previsto", PlanejamentoOrcamentarioUtils.class), "PREVISTOTOTAL", false, false);
		filhos.add(previsto);

		ColumnDefs atual = new ColumnDefs(I18nServerSideBundle.getString("lblPrevOficial", PlanejamentoOrcamentarioUtils.class), "PREVISTOOFICIALTOTAL", false, true);
		filhos.add(atual);

		ColumnDefs realizado = new ColumnDefs(I18nServerSideBundle.getString("realizado", PlanejamentoOrcamentarioUtils.class), "REALIZADOTOTAL", false, true);
		filhos.add(realizado);

		if (!totalizador) {
			ColumnDefs diferenca = new ColumnDefs(I18nServerSideBundle.getString("diferenca", PlanejamentoOrcamentarioUtils.class), "DIFERENCATOTAL", false, true);
			filhos.add(diferenca);
		}

		total.setChildren(filhos);

		jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(total)));
	}

	/** 
	 * @param order sequencial do previsto, quantidade de repetições do periodo.
	 * @param totalizador 
	 * @return
	 */
	protected List<ColumnDefs> getColumnDefsChildrens(int order, boolean totalizador) {
		List<ColumnDefs> childrens = new ArrayList<>();

		// Child field names end in the period number, so order 3 gives PREVISTO3, PREVISTOOFICIAL3
		// and REALIZADO3, the Row fields that the totals and negation code work on; the previsto
		// column's third argument is the negation of totalizador.
		ColumnDefs previsto = new ColumnDefs(I18nServerSideBundle.getString("previsto", PlanejamentoOrcamentarioUtils.class), "PREVISTO" + String.valueOf(order), !totalizador, false);
		previsto.setHeaderTooltip(I18nServerSideBundle.getString("lblprevisto", PlanejamentoOrcamentarioUtils.class));
		childrens.add(previsto);

		ColumnDefs atual = new ColumnDefs(I18nServerSideBundle.getString("lblPrevOficial", PlanejamentoOrcamentarioUtils.class), "PREVISTOOFICIAL" + String.valueOf(order));
		atual.setHeaderTooltip(I18nServerSideBundle.getString("lblprevistoOficial", PlanejamentoOrcamentarioUtils.class));
		childrens.add(atual);

		ColumnDefs realizado = new ColumnDefs(I18nServerSideBundle.getString("realizado", PlanejamentoOrcamentarioUtils.class), "REALIZADO" + String.valueOf(order));
		realizado.setHeaderTooltip(I18nServerSideBundle.getString("lblRealizado", PlanejamentoOrcamentarioUtils.class));
		childrens.add(realizado);

		// The difference child is left out of the totalizer grid, matching the TOTAL group built
		// by addColumnDefsTotal.
		if (!totalizador) {
			ColumnDefs diferenca = new ColumnDefs(I18nServerSideBundle.getString("diferenca", PlanejamentoOrcamentarioUtils.class), "DIFERENCA" + String.valueOf(order));
			diferenca.setHeaderTooltip(I18nServerSideBundle.getString("lblDiferenca", PlanejamentoOrcamentarioUtils.class));
			childrens.add(diferenca);
		}

		return childrens;
	}

	/** 
	 * Gera as colunas para o trimestral e outros periodos.
	 * 
	 * @param order
	 * @param nome
	 * @param totalizador 
	 * @return
	 */
	private ColumnDefs getColumnDefsDinamico(int order, String nome, boolean totalizador) {
		String descricao = I18nServerSideBundle.getString(nome, PlanejamentoOrcamentarioUtils.class);
		// "ano" and "intervalo" are substrings of "intervalo-ano", so their single column keeps
		// the plain label; other names get an ordinal, e.g. order 2 of "trimestre" becomes "2º "
		// plus the translated label, with field "trimestre2".
		if ("intervalo-ano".indexOf(nome) < 0)
			descricao = String.valueOf(order) + "º " + descricao;

		ColumnDefs columnDefs = new ColumnDefs(descricao, nome + String.valueOf(order));
		columnDefs.setChildren(getColumnDefsChildrens(order, totalizador));

		return columnDefs;
	}

	/** 
	 * Gera as colunas para o modo trimestral e outros periodos.
	 * 
	 * @param quantidade
	 * @param nome
	 * @param jsonArray
	 * @param totalizador 
	 */
	protected void gerarColumnsDefsDinamico(int quantidade, String nome, JsonArray jsonArray, boolean totalizador) {
		// Columns are numbered from 1, so quantidade 4 produces trimestre1..trimestre4 with
		// children PREVISTO1..PREVISTO4.
		for (int i = 1; i <= quantidade; i++) {
			jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(getColumnDefsDinamico(i, nome, totalizador))));
		}

		if (!totalizador) {
			addColumnDefsTotal(jsonArray, totalizador);
		}
	}

	/** 
	 * @return Classe que armazena a configuração da META
	 * @throws Exception
	 */
	protected DynamicVO getConfigMetaVO(BigDecimal codigo) throws Exception {
		// The entity name comes from the subclass, so the same lookup reads either configuration
		// type by its primary key.
		return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(getEntityConfigMeta(), new Object[]{codigo});
	}

	/** 
	 * Resgata o nome do campo detalhe da META
	 * 
	 * @return nome do campo detalhe.
	 * @throws Exception
	 */
	protected String getEntidadeDetalheName(DynamicVO configMetaVO) throws Exception {
		String entidadeDetalheName = null;

		FiltroEntidade entidadeDetalhe = getEntidadeDetalhe(configMetaVO);

		if (entidadeDetalhe != null) {
			// Returns null when the subclass finds no detail entity.
			entidadeDetalheName = entidadeDetalhe.entity;
		}

		return entidadeDetalheName;
	}

	/** 
	 * Gera o json com a relação dos dados hieriarquicos do planejamento orçamentário
	 * 
	 * @param entidade descrição da entidade.
	 * @param filter
	 * @param jsonArray
	 * @param codMeta
	 * @param expression
	 * @param ano
	 * @param recDesp
	 * @param codEmp 
	 * @throws Exception
	 */
	private void carregarDadosEntidadeDetalhe(FiltroEntidade entidade, JsonObject filter, JsonArray jsonArray, BigDecimal codMeta, String expression, String ano, String recDesp, BigDecimal codEmp) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		Map<String, Row> mapDados = new HashMap<>();

		DynamicVO configMetaVO = getConfigMetaVO(codMeta);
		// APRESCOD decides whether descriptions are prefixed with the bracketed code.
		boolean apresentarCodigo = configMetaVO.asBoolean("APRESCOD");

		// Natureza and PlanoConta rows carry their own RECDESP value from the query, and only
		// these two entities have expense values negated.
		boolean ehEntidadeComRecDesp = NATUREZA.equals(entidade.entity) || "PlanoConta".equals(entidade.entity);

		// Saved goals are loaded first and the user's draft is merged over them, so draft planned
		// values win for rows present in both.
		carregarDadosMetas(entityFacade, mapDados, codMeta, ano, recDesp, entidade);

		carregarDadosTemporarios(entityFacade, mapDados, codMeta);

		// Keys are compared as strings, so "10" sorts before "9" and the root key "-999999999"
		// sorts before any all-digit key, because '-' orders before '0'.
		Map<String, Row> rows = new TreeMap(new Comparator() {
			@Override
			public int compare(Object c1, Object c2) {
				return ((String) c1).compareTo((String) c2);
			}
		});

		JdbcWrapper jdbc = null;
		try {
			jdbc = entityFacade.getJdbcWrapper();
			NativeSql query = getQueryEntidade(entidade.entity, jdbc, expression, apresentarCodigo, codEmp);

			// The named parameter is bound only when the SQL has :CODMETA, which
			// getQueryHierarquica adds for the commercial helper's depth limit.
			if (query.getSqlBuf().indexOf(":CODMETA") > 0) {
				query.setNamedParameter("CODMETA", codMeta);
			}

			ResultSet rs = query.executeQuery();

			// The root row is in the map before any data row so that rows whose parent is
			// "-999999999" can build their path from the entity name.
			Row rowPai = getRowPai(entidade.entity);
			rows.put(rowPai.getPk(), rowPai);

			// An empty result set raises CORE_E02491; the first row has already been read here,
			// hence the do-while below.
			if (!rs.next()) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02491", new BusinessException("Não foi possivel montar estrutura da grade, verifique o campo detalhe"));
			}

			Map<String, RegistroPai> registrosGeral = new HashMap<>();
			Map<String, RegistroPai> registrosPais = new HashMap<>();
			Map<String, RegistroPai> lineWithOutFather = new HashMap<>();

			do {
				Row row = new Row();
				// Only analytic rows (ANALITICA "S") pick up saved or draft values by row key;
				// synthetic rows start empty and only receive the sums of their children.
				if ("S".equals(rs.getString("ANALITICA")) && mapDados != null) {
					if (ehEntidadeComRecDesp) {
						recDesp = rs.getString("RECDESP");
					}

					// The key must be built from the same pieces as in saveRow (filter, detail
					// field, PK, year, RECDESP and company as text) or saved values will not be
					// found.
					String rowKey = montarRowKey(filter, entidade.field, rs.getString("PK"), ano, recDesp, StringUtils.getNullAsEmpty(codEmp).toString());

					if (mapDados.containsKey(rowKey)) {
						row = mapDados.get(rowKey);
					}
				}

				row.setPk(rs.getString("PK"));
				row.descricao = montarDescricao(apresentarCodigo, rs.getString("PK"), rs.getString("DESCRICAO"), entidade);
				row.setPkPai(rs.getString("PK_PAI"));
				row.analitico = rs.getString("ANALITICA");
				// The path is the parent's path plus '#' and this row's description, so parents
				// must come before their children in the result set or getRowPah raises
				// CORE_E02493.
				row.path = getRowPah(rows, row, entidade.entity);
				row.recDesp = ehEntidadeComRecDesp ? rs.getString("RECDESP") : recDesp;

				// For Natureza or PlanoConta rows with RECDESP "D", values are negated before
				// totalling, so parents sum expenses as negative amounts.
				if ((NATUREZA.equals(entidade.entity) || "PlanoConta".equals(entidade.entity)) && "D".equals(row.recDesp)) {
					negativaValores(row);
				}

				rows.put(row.getPk(), row);

				RegistroPai regPai = new RegistroPai(row);
				registrosGeral.put(row.getPk(), regPai);

				// A PK_PAI starting with '-' marks a top-level row that is totalled into the root;
				// a parent already read gets this row as a child; otherwise the row is set aside.
				if (row.getPkPai().startsWith("-")) {
					registrosPais.put(row.getPk(), regPai);
				} else if (registrosGeral.containsKey(row.getPkPai())) {
					registrosGeral.get(row.getPkPai()).addFilhos(regPai, entidade.entity);
				} else {
					lineWithOutFather.put(row.getPk(), regPai);
				}

			} while (rs.next());

			// Rows set aside because their parent had not been read yet are processed here, after
			// the whole result set is in registrosGeral; a key that is not there raises
			// CORE_E02492.
			if (!lineWithOutFather.isEmpty()) {
				for (String key : lineWithOutFather.keySet()) {
					RegistroPai rowCurrent = lineWithOutFather.get(key);

					if (registrosGeral.containsKey(key)) {
						registrosGeral.get(key).addFilhos(rowCurrent, entidade.entity);
					} else {
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02492", new IllegalArgumentException("Não foi possível construir a hierarquia. " + key));
					}
				}
			}

			RegistroPai regPai = new RegistroPai(rowPai);
			// Totals are built bottom-up: each top-level subtree first, then every top-level row
			// is added into the root.
			totalizaValores(regPai, registrosPais);

			// Adiciona as linhas rank
			for (String key : rows.keySet()) {
				Row rowCurrent = rows.get(key);
				jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(rowCurrent)));
			}

			// Adiciona a linha pai
			jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(rowPai)));

		} finally {
			// The session is closed in finally so a failure while building the hierarchy does not
			// leave the connection open.
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/** 
	 * Como o resultado da natureza está positivado, caso a apresentação for no relatorio, os valores modificam.
	 * Então neste caso para finalidades de apresentação de valores a natureza é negativada para as despesas.
	 * 
	 * @param row
	 */
	private void negativaValores(Row row) {
		// Each of the 36 values is negated only when it is above zero, e.g. 150 becomes -150 while
		// -20, zero and null are left as they are, so a second call changes nothing.
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO1).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO1 = row.PREVISTO1.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO2).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO2 = row.PREVISTO2.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO3).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO3 = row.PREVISTO3.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO4).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO4 = row.PREVISTO4.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO5).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO5 = row.PREVISTO5.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO6).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO6 = row.PREVISTO6.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO7).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO7 = row.PREVISTO7.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO8).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO8 = row.PREVISTO8.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO9).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO9 = row.PREVISTO9.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO10).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO10 = row.PREVISTO10.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO11).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO11 = row.PREVISTO11.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO12).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO12 = row.PREVISTO12.negate();
		}

		if (BigDecimalUtil.getValueOrZero(row.REALIZADO1).compareTo(BigDecimal.ZERO) > 0) {
			row.REALIZADO1 = row.REALIZADO1.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO2).compareTo(BigDecimal.ZERO) > 0) {
			row.REALIZADO2 = row.REALIZADO2.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO3).compareTo(BigDecimal.ZERO) > 0) {
			row.REALIZADO3 = row.REALIZADO3.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO4).compareTo(BigDecimal.ZERO) > 0) {
			row.REALIZADO4 = row.REALIZADO4.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO5).compareTo(BigDecimal.ZERO) > 0) {
			row.REALIZADO5 = row.REALIZADO5.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO6).compareTo(BigDecimal.ZERO) > 0) {
			row.REALIZADO6 = row.REALIZADO6.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO7).compareTo(BigDecimal.ZERO) > 0) {
			row.REALIZADO7 = row.REALIZADO7.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO8).compareTo(BigDecimal.ZERO) > 0) {
			row.REALIZADO8 = row.REALIZADO8.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO9).compareTo(BigDecimal.ZERO) > 0) {
			row.REALIZADO9 = row.REALIZADO9.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO10).compareTo(BigDecimal.ZERO) > 0) {
			row.REALIZADO10 = row.REALIZADO10.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO11).compareTo(BigDecimal.ZERO) > 0) {
			row.REALIZADO11 = row.REALIZADO11.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO12).compareTo(BigDecimal.ZERO) > 0) {
			row.REALIZADO12 = row.REALIZADO12.negate();
		}

		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL1).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL1 = row.PREVISTOOFICIAL1.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL2).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL2 = row.PREVISTOOFICIAL2.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL3).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL3 = row.PREVISTOOFICIAL3.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL4).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL4 = row.PREVISTOOFICIAL4.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL5).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL5 = row.PREVISTOOFICIAL5.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL6).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL6 = row.PREVISTOOFICIAL6.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL7).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL7 = row.PREVISTOOFICIAL7.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL8).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL8 = row.PREVISTOOFICIAL8.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL9).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL9 = row.PREVISTOOFICIAL9.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL10).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL10 = row.PREVISTOOFICIAL10.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL11).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL11 = row.PREVISTOOFICIAL11.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL12).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL12 = row.PREVISTOOFICIAL12.negate();
		}
	}

	/** 
	 * Totaliza os valores do previsto e realizado
	 * 
	 * @param registroPai
	 * @param registroFilho
	 */
	private void totalizarPrevistoRealizado(RegistroPai registroPai, RegistroPai registroFilho) {
		// Coluna de previsto
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO1).compareTo(BigDecimal.ZERO) != 0) {
			// The child's value is added only when it is non-zero and non-null, so a parent with
			// null stays null when no child has a value, e.g. null plus 10 gives 10 and null plus
			// null stays null.
			registroPai.row.PREVISTO1 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO1).add(registroFilho.row.PREVISTO1);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO2).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO2 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO2).add(registroFilho.row.PREVISTO2);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO3).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO3 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO3).add(registroFilho.row.PREVISTO3);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO4).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO4 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO4).add(registroFilho.row.PREVISTO4);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO5).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO5 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO5).add(registroFilho.row.PREVISTO5);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO6).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO6 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO6).add(registroFilho.row.PREVISTO6);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO7).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO7 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO7).add(registroFilho.row.PREVISTO7);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO8).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO8 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO8).add(registroFilho.row.PREVISTO8);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO9).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO9 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO9).add(registroFilho.row.PREVISTO9);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO10).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO10 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO10).add(registroFilho.row.PREVISTO10);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO11).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO11 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO11).add(registroFilho.row.PREVISTO11);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO12).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO12 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO12).add(registroFilho.row.PREVISTO12);
		}

		// Coluna de Realizado
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO1).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO1 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO1).add(registroFilho.row.REALIZADO1);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO2).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO2 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO2).add(registroFilho.row.REALIZADO2);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO3).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO3 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO3).add(registroFilho.row.REALIZADO3);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO4).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO4 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO4).add(registroFilho.row.REALIZADO4);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO5).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO5 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO5).add(registroFilho.row.REALIZADO5);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO6).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO6 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO6).add(registroFilho.row.REALIZADO6);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO7).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO7 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO7).add(registroFilho.row.REALIZADO7);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO8).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO8 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO8).add(registroFilho.row.REALIZADO8);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO9).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO9 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO9).add(registroFilho.row.REALIZADO9);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO10).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO10 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO10).add(registroFilho.row.REALIZADO10);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO11).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO11 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO11).add(registroFilho.row.REALIZADO11);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO12).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO12 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO12).add(registroFilho.row.REALIZADO12);
		}

		// Coluna Previsto oficial
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL1).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL1 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL1).add(registroFilho.row.PREVISTOOFICIAL1);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL2).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL2 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL2).add(registroFilho.row.PREVISTOOFICIAL2);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL3).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL3 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL3).add(registroFilho.row.PREVISTOOFICIAL3);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL4).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL4 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL4).add(registroFilho.row.PREVISTOOFICIAL4);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL5).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL5 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL5).add(registroFilho.row.PREVISTOOFICIAL5);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL6).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL6 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL6).add(registroFilho.row.PREVISTOOFICIAL6);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL7).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL7 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL7).add(registroFilho.row.PREVISTOOFICIAL7);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL8).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL8 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL8).add(registroFilho.row.PREVISTOOFICIAL8);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL9).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL9 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL9).add(registroFilho.row.PREVISTOOFICIAL9);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL10).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL10 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL10).add(registroFilho.row.PREVISTOOFICIAL10);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL11).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL11 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL11).add(registroFilho.row.PREVISTOOFICIAL11);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL12).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL12 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL12).add(registroFilho.row.PREVISTOOFICIAL12);
		}
	}

	/** 
	 * Totaliza todos os valores do nó filho pro registro Pai.
	 * 
	 * @param registroPai
	 * @param filhos
	 */
	private void totalizaValores(RegistroPai registroPai, Map<String, RegistroPai> filhos) {
		// Each top-level subtree is totalled before any of them is added to the root, so the root
		// receives complete subtree sums.
		for (String key : filhos.keySet()) {
			totalizaFilhos(filhos.get(key));
		}

		for (String key : filhos.keySet()) {
			RegistroPai filho = filhos.get(key);
			totalizarPrevistoRealizado(registroPai, filho);
		}
	}

	/** 
	 * Totaliza todos os valores do nó filho pro registro Pai, do primeiro nivel de filhos.
	 * 
	 * @param registroPai
	 */
	private void totalizaFilhos(RegistroPai registroPai) {
		// Post-order recursion: each child first sums its own descendants, so a parent with child
		// B (10) whose own child C has 5 ends up with 15 from B's updated value.
		if (!registroPai.filhos.isEmpty()) {

			for (RegistroPai filho : registroPai.filhos) {
				totalizaFilhos(filho);
			}

			for (RegistroPai filho : registroPai.filhos) {
				totalizarPrevistoRealizado(registroPai, filho);
			}
		}
	}

	/** 
	 * Monta a descrição do registro.
	 * 
	 * @param apresentaCodigo define se o código será apresentado
	 * @param codigo código registro
	 * @param descricao descrição registro
	 * @param entidade entidade registro
	 * 
	 * @return Codigo + descrição
	 * @throws Exception 
	 */
	protected String montarDescricao(boolean apresentaCodigo, String codigo, String descricao, FiltroEntidade entidade) throws Exception {
		StringBuilder stb = new StringBuilder();
		if (apresentaCodigo) {

			// PlanoConta codes are shown as returned; other entities with a mask parameter have
			// the code padded with leading zeros to the mask's total length and then formatted by
			// the mask.
			if (entidade.parameterMasc != null && !"PlanoConta".equals(entidade.entity)) {
				String maskFormat = (String) MGECoreParameter.getParameter(entidade.parameterMasc);

				if (StringUtils.isNotEmpty(maskFormat)) {
					int[] mask = BuilderHierarqUtil.buildMascara(maskFormat);
					codigo = BuilderHierarqUtil.toMaskedString(mask, StringUtils.padl(codigo, BuilderHierarqUtil.maskLength(mask), '0'));
				}
			}

			// Produces "[code] description" when codes are shown and the plain description
			// otherwise, then passes the text through replaceNonHtmlTags.
			stb.append("[");
			stb.append(codigo);
			stb.append("] ");
		}

		stb.append(descricao);

		// Trata as tags que não são html
		return HtmlParser.replaceNonHtmlTags(stb.toString());
	}

	@SuppressWarnings("deprecation")
	private void carregarDadosTemporarios(EntityFacade entityFacade, Map<String, Row> mapDados, BigDecimal codMeta) throws Exception {
		try {
			// The draft key uses the subclass's own resource ID, not a caller-supplied one, and
			// the logged user's ID.
			DynamicVO planejamentoVO = (DynamicVO) entityFacade.findEntityByPrimaryKey("PlanejamentoMetaOrcamento", new Object[]{montarPkPlanejamentoOrcamento(getResourceID(), codMeta)}).getValueObject();
			Map<String, Row> mapDadosTemporarios = getMapDados(planejamentoVO);

			for (String key : mapDadosTemporarios.keySet()) {
				// For rows that also have saved goals only PREVISTO1..PREVISTO12 are taken from
				// the draft, keeping official and realized values from the goals; draft rows
				// without a saved goal are added whole.
				if (mapDados.containsKey(key)) {
					Row row = mapDados.get(key);
					Row rowTemporario = mapDadosTemporarios.get(key);

					row.PREVISTO1 = rowTemporario.PREVISTO1;
					row.PREVISTO2 = rowTemporario.PREVISTO2;
					row.PREVISTO3 = rowTemporario.PREVISTO3;
					row.PREVISTO4 = rowTemporario.PREVISTO4;
					row.PREVISTO5 = rowTemporario.PREVISTO5;
					row.PREVISTO6 = rowTemporario.PREVISTO6;
					row.PREVISTO7 = rowTemporario.PREVISTO7;
					row.PREVISTO8 = rowTemporario.PREVISTO8;
					row.PREVISTO9 = rowTemporario.PREVISTO9;
					row.PREVISTO10 = rowTemporario.PREVISTO10;
					row.PREVISTO11 = rowTemporario.PREVISTO11;
					row.PREVISTO12 = rowTemporario.PREVISTO12;
				}else {
					mapDados.put(key, mapDadosTemporarios.get(key));
				}
			}

		} catch (FinderException e) {
			// Sem dados temporários para o usuário
		}

	}

	/** 
	 * Cria a linha pai.
	 * 
	 * @param entidadeDetalhe Nome da entidade
	 * 
	 * @return Linha pai básica
	 */
	private Row getRowPai(String entidadeDetalhe) {
		Row rowPai = new Row();
		rowPai.descricao = entidadeDetalhe;
		rowPai.path = entidadeDetalhe;
		// The root key "-999999999" is what getRowPah recognises as the parent of top-level rows,
		// so both must stay the same.
		rowPai.setPk("-999999999");
		rowPai.analitico = "N";

		// Only a Natureza root gets recDesp "S".
		if (NATUREZA.equals(entidadeDetalhe)) {
			rowPai.recDesp = "S";
		}

		return rowPai;
	}

	/** 
	 * Gera o endereço da callHierarquica.
	 * 
	 * @param rows
	 * @param row
	 * @param entidadeDetalhe 
	 * @return
	 * @throws Exception 
	 */
	private String getRowPah(Map<String, Row> rows, Row row, String entidadeDetalhe) throws Exception {
		StringBuilder stb = new StringBuilder();

		// Top-level rows get the path entityName#description, e.g. "Natureza#[1] Receitas"; a
		// child "Vendas" of that row then gets "Natureza#[1] Receitas#Vendas".
		if ("-999999999".equals(row.getPkPai())) {
			stb.append(entidadeDetalhe);
			stb.append("#");
			stb.append(row.descricao);
			return stb.toString();
		}

		Row rowPai = rows.get(row.getPkPai());

		if (rowPai == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Não foi encontrado o elemento pai, verifique os filtros");
			sb.append(row.toString());
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02493", new BusinessException(sb.toString()));
		}

		stb.append(rowPai.path);
		stb.append("#");
		stb.append(row.descricao);
		return stb.toString();
	}

	/** 
	 * Resgata o dados armazenados.
	 * 
	 * @param planejamentoVO
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Row> getMapDados(DynamicVO planejamentoVO) throws Exception {

		// Reads the CONFIG JSON written by saveRow and maps its "dados" object back to row key and
		// Row.
		JsonObject dados = JsonUtils.convertStringToJsonObject(String.valueOf(planejamentoVO.asClob("CONFIG")));

		Type listType = new TypeToken<Map<String, Row>>() {
		}.getType();

		return new Gson().fromJson(dados.get("dados").toString(), listType);

	}

	/** 
	 * Retorna apenas as linhas de dados.
	 * 
	 * @param mapDados
	 * @return
	 */
	private JsonObject getRows(Map<String, Row> mapDados) {
		JsonObject retorno = new JsonObject();

		JsonArray rowsJsonArray = new JsonArray();

		// Rows are listed in the map's iteration order under "rows", the shape saveRow returns to
		// the screen.
		for (String key : mapDados.keySet()) {
			rowsJsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(mapDados.get(key))));
		}

		retorno.add("rows", rowsJsonArray);

		return retorno;
	}

	/** 
	 * Monta chave única para poder associar os dados cadastrados.
	 * 
	 * @param filter
	 * @param detalhe
	 * @param row
	 * @return
	 * @throws Exception 
	 */
	private String montarRowKey(JsonObject filter, String detalhe, Row row) throws Exception {
		// Uses the row's own PK, year, RECDESP and company, which saveRow sets before calling
		// this.
		return montarRowKey(filter, detalhe, row.getPk(), row.ano, row.recDesp, row.codEmp);
	}

	/** 
	 * Monta chave única para poder associar os dados cadastrados.
	 * 
	 * @param filter 
	 * @param detalhe 
	 * @param pk
	 * @param ano
	 * @param recDesp 
	 * @param codEmp 
	 * @return
	 * @throws Exception 
	 */
	protected String montarRowKey(JsonObject filter, String detalhe, String pk, String ano, String recDesp, String codEmp) throws Exception {
		Map<String, String> mapFilter = new HashMap<>();
		ObjectMapper mapper = new ObjectMapper();

		// The filter JSON is read as a flat string map, so the filter fields become part of the
		// key and nested objects in the filter are not expected.
		mapFilter = mapper.readValue(filter.toString(), new TypeReference<Map<String, String>>() {
		});

		// Period goals add the company as EMPPART, so the same PK in two companies gets two
		// distinct keys.
		if (ehMetaPorPeriodo()) {
			mapFilter.put("EMPPART", codEmp);
		}

		// The accounting account filter holds CODCTACTB, but the key uses the matching CTACTB from
		// TCBPLA; an unknown code becomes null.
		if (mapFilter.get("CTACTBPART") != null) {
			mapFilter.put("CTACTBPART", getContaContabil(mapFilter.get("CTACTBPART")));
		}

		// These entries are written last and override any filter entry of the same name; the
		// detail field maps to the row's PK.
		mapFilter.put("ANO", ano);
		mapFilter.put("RECDESP", recDesp);
		mapFilter.put(detalhe, pk);

		return montarRowKey(mapFilter);
	}

	/** 
	 * Como o CODCTACTB do TCBPLA está sendo usado como o filtro, e está baseado no codigo da CTACTB, é preciso descobrir
	 * Quem é a CTACTB para poder usar como filtro.
	 * 
	 * @param codctactb
	 * @return
	 * @throws Exception 
	 */
	private String getContaContabil(String codctactb) throws Exception {
		// Returns the CTACTB of the first matching TCBPLA row, or null when there is none.
		String contaContabil = null;

		JdbcWrapper jdbc = null;
		ResultSet rsQueTCBPLA = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queTCBPLA = new NativeSql(jdbc);
			queTCBPLA.appendSql("SELECT CTACTB FROM TCBPLA WHERE CODCTACTB = :CODCTACTB");
			queTCBPLA.setNamedParameter("CODCTACTB", codctactb);

			rsQueTCBPLA = queTCBPLA.executeQuery();

			if (rsQueTCBPLA.next()) {
				contaContabil = rsQueTCBPLA.getString("CTACTB");
			}
		} finally {
			JdbcUtils.closeResultSet(rsQueTCBPLA);
		}

		return contaContabil;
	}

	/** 
	 * Se o nome do campo exisitir no filtro, monta a chave pra este item
	 * 
	 * @param nameFilter
	 * @param stb
	 */
	protected void addFilterRowKey(String nameFilter, Map<String, String> mapFilter, StringBuilder stb) {
		if (mapFilter.containsKey(nameFilter)) {
			// Pieces are joined with '#' and written as NAME=value, e.g. two filters give
			// "CODEMP=1#CODNAT=1001"; names missing from the map add nothing.
			stb.append(stb.toString().isEmpty() ? "" : "#");
			stb.append(nameFilter);
			stb.append("=");

			if ("CTACTBPART".equals(nameFilter)) {
				stb.append(mapFilter.get(nameFilter));
			} else {
				// All values except CTACTBPART have ".0" removed, so a number written as 1001.0
				// gives the same key as 1001.
				stb.append(StringUtils.replaceString(String.valueOf(mapFilter.get(nameFilter)), ".0", ""));
			}
		}
	}

	/** 
	 * Retorna a chave Primaria para pesquisa na TGFPMO.
	 * 
	 * @param resoureID
	 * @param codMeta
	 * @return
	 * @throws Exception 
	 */
	protected static String montarPkPlanejamentoOrcamento(String resoureID, BigDecimal codMeta) throws Exception {
		// Builds resourceID#codMeta#userID, e.g. resource "X", goal 15 and user 7 give "X#15#7"; a
		// null resource ID or goal raises CORE_E02494.
		StringBuilder stb = new StringBuilder();
		if (resoureID != null && codMeta != null) {
			stb.append(resoureID);
			stb.append("#");
			stb.append(codMeta.toString());
			stb.append("#");
			stb.append(AuthenticationInfo.getCurrent().getUserID().toString());
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02494", new Exception("Para montar a chave da meta e necessário ter o resourceID da tela e o código da meta."));
		}

		return stb.toString();
	}

	/** 
	 * Encontra Entidade do detalhamento
	 * 
	 * @param codMeta 
	 * @param detalhe
	 * @return
	 * @throws Exception
	 */
	protected FiltroEntidade getEntidadeDetalhe(BigDecimal codMeta, String detalhe) throws Exception {
		// With a detail name the entity comes from the goal's entity map, otherwise from the
		// configuration's default; either way a missing entity raises CORE_E02495.
		FiltroEntidade entidadeDetalhe = detalhe != null ? getEntidades(codMeta).get(detalhe) : getEntidadeDetalhe(getConfigMetaVO(codMeta));

		if (entidadeDetalhe == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02495", new IllegalStateException("Erro interno: Não foi possível carregar entidade do campo detalhe"));
		}

		return entidadeDetalhe;
	}

	/** 
	 * Gera estrurura hieriarquica
	 * 
	 * @param jdbc
	 * @param expression
	 * @param fieldNamePK chave primaria do elemento
	 * @param fieldNameDescricao descrição do elemento
	 * @param fieldNamePKPai
	 * @param fieldNameAnalitica define se é um elemento sintetico
	 * @param fieldNameGrau define o grau
	 * @param tableName nome da tabela
	 * @param entidadeName nome da entidade
	 * @param nameParamMask nome do parametro de mascara
	 * @param instPrincipal nome da instancia principal, utilizada na certificação
	 * @param fieldNameAtivo define se o campo está ativo
	 * @return
	 * @throws Exception
	 */
	protected NativeSql getQueryHierarquica(JdbcWrapper jdbc, String expression, String fieldNamePK, String fieldNameDescricao, String fieldNamePKPai, String fieldNameAnalitica,
			String fieldNameGrau, String tableName, String entidadeName, String nameParamMask, String instPrincipal, String fieldNameAtivo) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		// Templates are loaded relative to the runtime class, so each subclass reads the SQL files
		// from its own location.
		query.loadSql(getClass(), "queDadosHierarquico.sql");

		String queryAncora = getQueryAncora(jdbc, expression, fieldNamePK, fieldNameDescricao, fieldNamePKPai, fieldNameAnalitica, fieldNameGrau, tableName, entidadeName, instPrincipal,
				fieldNameAtivo);
		String subQueryAncora = getSubQueryAncora(jdbc, nameParamMask, fieldNamePK, fieldNameAnalitica, fieldNameGrau, tableName, entidadeName, fieldNameAtivo);

		// For Natureza the NATUREZA section of the template is kept through removeSQLComment; for
		// other entities removeSQLBlock drops it.
		if (NATUREZA.equals(entidadeName)) {
			query.removeSQLComment("NATUREZA");
		} else {
			query.removeSQLBlock("NATUREZA");
		}

		StringUtils.replaceString("${NAME_PK}", fieldNamePK, query.getSqlBuf());
		StringUtils.replaceString("${NAME_DESCRICAO}", fieldNameDescricao, query.getSqlBuf());
		StringUtils.replaceString("${NAME_PK_PAI}", fieldNamePKPai, query.getSqlBuf());
		StringUtils.replaceString("${NAME_ANALITICA}", fieldNameAnalitica, query.getSqlBuf());
		StringUtils.replaceString("${NAME_GRAU}", fieldNameGrau, query.getSqlBuf());
		StringUtils.replaceString("${NAME_TABLE}", tableName, query.getSqlBuf());
		StringUtils.replaceString("${QUERY_ANCORA}", queryAncora, query.getSqlBuf());
		StringUtils.replaceString("${QUERY_ANCORA_INTERNA}", subQueryAncora, query.getSqlBuf());
		StringUtils.replaceString("${HIERARQUIA}", getHierarquia(fieldNamePK, nameParamMask, fieldNameGrau), query.getSqlBuf());
		// Dialect code 1 concatenates strings with "+", every other dialect with "||".
		StringUtils.replaceString("${CONCAT}", jdbc.getDialect() == 1 ? "+" : "||", query.getSqlBuf());
		StringUtils.replaceString("${NAME_ATIVO}", fieldNameAtivo, query.getSqlBuf());

		String grauNumber = "999";
		// Only the commercial helper reads a depth limit from TGMSUB for this goal and entity
		// field; when none is set above zero, and for other helpers, the limit is 999.
		if (this.getClass().getName().equals(PlanejamentoOrcamentarioHelpperComercial.class.getName())) {
			grauNumber = "CASE WHEN EXISTS(SELECT 1 FROM TGMSUB WHERE UPPER(CODCAMPO) = UPPER('" + getCampoSubstituto(entidadeName)
					+ "') AND CODMETA = :CODMETA AND nullValue(GRAU,0) > 0) THEN (SELECT GRAU FROM TGMSUB WHERE UPPER(CODCAMPO) = UPPER('" + getCampoSubstituto(entidadeName)
					+ "') AND CODMETA = :CODMETA) ELSE 999 END";
		}
		String whereGrau = "WHERE GRAU <= " + grauNumber;
		StringUtils.replaceString("${WHERE_GRAU}", whereGrau, query.getSqlBuf());
		StringUtils.replaceString("${NRO_GRAU}", grauNumber, query.getSqlBuf());

		return query;

	}

	/** 
	 * Monta a Query Âncora da Hierarquia
	 * 
	 * @param jdbc
	 * @param expression 
	 * @param fieldNamePK chave primaria do elemento
	 * @param fieldNameDescricao descrição do elemento
	 * @param fieldNamePKPai chave pai do elemento
	 * @param fieldNameAnalitica define se é um elemento sintetico
	 * @param fieldNameGrau define o grau
	 * @param tableName nome da tabela
	 * @param entidadeName nome da entidade 
	 * @param instPrincipal nome da instancia principal, utilizada na certificação
	 * @param fieldNameAtivo
	 * 
	 * @return Query Âncora da Hierarquia
	 * @throws Exception
	 */
	protected String getQueryAncora(JdbcWrapper jdbc, String expression, String fieldNamePK, String fieldNameDescricao, String fieldNamePKPai, String fieldNameAnalitica,
			String fieldNameGrau, String tableName, String entidadeName, String instPrincipal, String fieldNameAtivo) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.loadSql(getClass(), "queAncora.sql");

		if (NATUREZA.equals(entidadeName)) {
			query.removeSQLComment("NATUREZA");
		}

		StringUtils.replaceString("${NAME_PK}", fieldNamePK, query.getSqlBuf());
		StringUtils.replaceString("${NAME_DESCRICAO}", fieldNameDescricao, query.getSqlBuf());
		StringUtils.replaceString("${NAME_PK_PAI}", fieldNamePKPai, query.getSqlBuf());
		StringUtils.replaceString("${NAME_ANALITICA}", fieldNameAnalitica, query.getSqlBuf());
		StringUtils.replaceString("${NAME_GRAU}", fieldNameGrau, query.getSqlBuf());
		StringUtils.replaceString("${NAME_TABLE}", tableName, query.getSqlBuf());
		StringUtils.replaceString("${NAME_ATIVO}", fieldNameAtivo, query.getSqlBuf());

		// The criteria filter is appended before the certification rule, and each adds WHERE or
		// AND depending on what the buffer already holds.
		this.adicionarCriteria(query, entidadeName, expression, tableName);

		if (instPrincipal != null) {
			adicionarFiltroCentralCertificacao(query, instPrincipal, tableName, fieldNamePK);
		}

		return query.getSqlBuf().toString();
	}

	/** 
	 * Monta a Sub Query Âncora da Hierarquia
	 * 
	 * @param jdbc
	 * @param nameParamMask nome do parametro de mascara 
	 * @param fieldNamePK chave primaria do elemento
	 * @param fieldNameAnalitica define se é um elemento sintetico
	 * @param fieldNameGrau define o grau
	 * @param tableName nome da tabela
	 * @param entidadeName nome da entidade
	 * @param fieldNameAtivo 
	 * @return Query Âncora da Hierarquia
	 * @throws Exception
	 */
	protected String getSubQueryAncora(JdbcWrapper jdbc, String nameParamMask, String fieldNamePK, String fieldNameAnalitica, String fieldNameGrau, String tableName, String entidadeName,
			String fieldNameAtivo) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.loadSql(getClass(), "queSubAncora.sql");

		if (NATUREZA.equals(entidadeName)) {
			query.removeSQLComment("NATUREZA");
		}

		StringUtils.replaceString("${NAME_PK}", fieldNamePK, query.getSqlBuf());
		StringUtils.replaceString("${NAME_ANALITICA}", fieldNameAnalitica, query.getSqlBuf());
		StringUtils.replaceString("${NAME_TABLE}", tableName, query.getSqlBuf());
		StringUtils.replaceString("${NAME_ATIVO}", fieldNameAtivo, query.getSqlBuf());
		StringUtils.replaceString("${HIERARQUIA}", getHierarquia(fieldNamePK, nameParamMask, fieldNameGrau), query.getSqlBuf());
		StringUtils.replaceString("${CONCAT}", jdbc.getDialect() == 1 ? "+" : "||", query.getSqlBuf());

		return query.getSqlBuf().toString();
	}

	/** 
	 * Resgata as condições da hierarquia
	 * 
	 * @param fieldNamePK chave primaria do elemento
	 * @param nameParamMask nome do parametro de mascara
	 * @param fieldNameGrau define o grau
	 * @return condições usadas para identificar a hierarquia
	 * @throws Exception
	 */
	protected String getHierarquia(String fieldNamePK, String nameParamMask, String fieldNameGrau) throws Exception {
		StringBuilder stbHierarquia = new StringBuilder();

		// An empty mask parameter yields an empty string, leaving the placeholder with no WHEN
		// branches.
		String maskFormat = (String) MGECoreParameter.getParameter(nameParamMask);

		if (StringUtils.isNotEmpty(maskFormat)) {
			int[] mask = BuilderHierarqUtil.buildMascara(maskFormat);

			int tamanho = 0;

			int grau = 0;

			// Each branch keeps the prefix of the PK up to that level, with lengths summed over
			// the mask; e.g. mask {1, 2, 3} gives grau 1 length 1, grau 2 length 3 and grau 3
			// length 6; only WHEN clauses are produced.
			for (int i : mask) {
				grau++;
				tamanho = tamanho + i;

				stbHierarquia.append("WHEN P.");
				stbHierarquia.append(fieldNameGrau);
				stbHierarquia.append(" = ");
				stbHierarquia.append(grau);
				stbHierarquia.append("  THEN substring(CAST (P.");
				stbHierarquia.append(fieldNamePK);
				stbHierarquia.append(" AS VARCHAR(10)), 1, ");
				stbHierarquia.append(tamanho);
				stbHierarquia.append(")");
			}

		}
		return stbHierarquia.toString();
	}

	/** 
	 * Adiciona filtro de Certificação.
	 * 
	 * @param query
	 * @param instancia nome da entidade
	 * @param alias 
	 * @param fk
	 * @throws Exception
	 */
	protected void adicionarFiltroCentralCertificacao(NativeSql query, String instancia, String alias, String fk) throws Exception {
		// The rule is built for the logged user; a null rule or a null WHERE leaves the query
		// unchanged.
		CentralCertificacaoUtils.FiltroCentral filtroCertificacao = CentralCertificacaoUtils.buildRegraCentral(AuthenticationInfo.getCurrent().getUserID(), instancia, alias, fk);

		if (filtroCertificacao != null && filtroCertificacao.getWhere() != null) {
			// The check looks for "WHERE" anywhere in the buffer, including subqueries, to choose
			// between WHERE and AND.
			if (query.getSqlBuf().toString().indexOf("WHERE") < 0) {
				query.appendSql(" WHERE ");
			} else {
				query.appendSql(" AND ");
			}
			query.appendSql(filtroCertificacao.getWhere());
		}

	}

	/** 
	 * Adiciona o filtro do CRITERIA
	 * 
	 * @param query
	 * @param instancia nome da entidade
	 * @param expression filtro FIQL
	 * @throws Exception
	 */
	protected void adicionarCriteria(NativeSql query, String instancia, String expression) throws Exception {
		adicionarCriteria(query, instancia, expression, null);
	}

	/** 
	 * Adiciona o filtro do CRITERIA
	 * 
	 * @param query
	 * @param instancia nome da entidade
	 * @param expression filtro FIQL
	 * @param table 
	 * @throws Exception
	 */
	protected void adicionarCriteria(NativeSql query, String instancia, String expression, String table) throws Exception {
		// An empty expression adds no filter; otherwise the FIQL expression is compiled against
		// the entity's DAO into a SQL condition.
		if (StringUtils.isNotEmpty(expression)) {
			EntityDAO naturezaDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance(instancia);
			CriteriaCompiler criteriaCompiler = new CriteriaCompiler(naturezaDAO, expression);
			criteriaCompiler.compile();

			FinderWrapper japeFinder = criteriaCompiler.buildFinder(null, null);
			String filtro = japeFinder.getWhere();

			if (StringUtils.isNotEmpty(filtro)) {
				if ("PlanoConta".equals(instancia)) {
					String strWhere = StringUtils.replaceString(filtro, "TCBPLA", "F");
					StringUtils.replaceString("/*CRITERIA*/", " AND " + strWhere, query.getSqlBuf());
				} else {
					if (query.getSqlBuf().toString().contains("WHERE") == false)
						query.appendSql(" WHERE ");
					else
						query.appendSql(" AND ");

					// With a table name, its occurrences are replaced by alias QA so the condition
					// matches the alias used in the anchor query.
					if (StringUtils.isNotEmpty(table)) {
						query.appendSql(StringUtils.replaceString(filtro, table, "QA"));
					} else {
						query.appendSql(filtro);
					}
				}
			}
		}
	}

	/** 
	 *  Gera as metas no org
	 * 
	 * @param params
	 * @param resourceID 
	 * @param entityFacade
	 * @return
	 * @throws Exception
	 */
	public JsonObject gerarMetas(JsonObject params, String resourceID, EntityFacade entityFacade) throws Exception {
		BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
		JsonObject js = new JsonObject();
		DynamicVO planejamentoVO = null;
		try {
			// Looks up the logged user's draft for this goal; without one the status is "N" and
			// nothing is generated.
			planejamentoVO = (DynamicVO) entityFacade.findEntityByPrimaryKey("PlanejamentoMetaOrcamento", new Object[]{montarPkPlanejamentoOrcamento(resourceID, codMeta)}).getValueObject();
		} catch (FinderException e) {
			js.addProperty("status", "N");
		}
		if (planejamentoVO != null) {
			try {
				// The subclass turns the draft rows into goals, and the draft is removed only
				// after that succeeds, so a failed generation keeps the user's edits.
				processarDadosPlanejamentoMeta(params, entityFacade, getMapDados(planejamentoVO));
				js.addProperty("status", "S");

				entityFacade.removeByCriteria(
						new FinderWrapper("PlanejamentoMetaOrcamento", "this.CHAVE = ?", new Object[]{montarPkPlanejamentoOrcamento(resourceID, codMeta)}));
			} catch (Exception e) {
                e.printStackTrace();

				// Any failure, including in the removal, sets status "E" with the exception
				// message or a default text when it is empty.
				js.addProperty("status", "E");
				String mensagem = StringUtils.getEmptyAsNull(e.getMessage());

				if (mensagem == null) {
					mensagem = "Verique o log para mais informações";
				}

				js.addProperty("msgErro", mensagem);
			}
		}
		return js;
	}

	/**
	 * Called by buscarConfiguracoesTela before any settings are built; an exception here aborts
	 * the request.
	 */
	protected abstract void validarConfiguracaoMeta(DynamicVO configMetaVO) throws Exception;

	/** 
	 * Resgata as entidades que podem ser utilizadas como filtros, estas regras serão definidas conforme cada tipo.
	 * 
	 * @param codMeta
	 * @return
	 * 
	 * @throws Exception
	 */
	protected abstract Map<String, FiltroEntidade> getEntidades(BigDecimal codMeta) throws Exception;

	/** 
	 * Resgata a entidade detalhe utilizada pela tela
	 * 
	 * @param configMetaVO
	 * @return
	 * @throws Exception
	 */
	protected abstract FiltroEntidade getEntidadeDetalhe(DynamicVO configMetaVO) throws Exception;

	/**
	 * Decides the period columns and their count; types other than the seven handled raise an
	 * error in both getConfiguracoes and getColumnDefs.
	 */
	protected abstract Periocidade getPeriocidade(DynamicVO configMetaVO) throws Exception;

	/**
	 * Name of the entity whose primary key is the goal code, read by getConfigMetaVO.
	 */
	protected abstract String getEntityConfigMeta();

	/**
	 * The query must return PK, DESCRICAO, PK_PAI and ANALITICA, plus RECDESP for Natureza and
	 * PlanoConta, which carregarDadosEntidadeDetalhe reads by name.
	 */
	protected abstract NativeSql getQueryEntidade(String entidadeName, JdbcWrapper jdbc, String expression, boolean apresentarCodigo, BigDecimal codEmp) throws Exception ;

	/**
	 * Receives the draft rows keyed by row key from gerarMetas; an exception leaves the draft in
	 * place and is reported as status "E".
	 */
	public abstract void processarDadosPlanejamentoMeta(JsonObject params, EntityFacade entityFacade, Map<String, Row> mapDados) throws Exception;

	public abstract JsonElement limparPlanejamento(JsonObject params, String resourceID, EntityFacade entityFacade) throws Exception;

	public abstract JsonElement descartarAlteracoes(JsonObject params, String resourceID, EntityFacade entityFacade) throws Exception;

	public abstract void importarPlanejamentoAnterior(JsonObject params, JdbcWrapper jdbc) throws Exception;

	/** 
	 * @return Itens que ficam no filtro conforme a parametrização
	 * @throws Exception 
	 */
	protected abstract ArrayList<FiltroEntidade> getFiltros(DynamicVO configMetaVO, String detalhe, JsonArray listaCampos) throws Exception;

	/** 
	 * Resgata as metas do org
	 * 
	 * @param entityFacade
	 * @param mapDados
	 * @param codMeta
	 * @param ano
	 * @param recDesp
	 * @param entidade 
	 * @throws Exception
	 */
	protected abstract void carregarDadosMetas(EntityFacade entityFacade, Map<String, Row> mapDados, BigDecimal codMeta, String ano, String recDesp, FiltroEntidade entidade)
			throws Exception;

	/** 
	 * Retorna a chave da meta conforme a parametrização
	 * 
	 * @param mapFilter
	 * @return
	 */
	protected abstract String montarRowKey(Map<String, String> mapFilter);

	/** 
	 * Resgata os intervalos de datas (inicio e fim) conforme a periocidade
	 * 
	 * @param configMetaVO
	 * @param ano 
	 * @return
	 * @throws Exception 
	 */
	protected abstract Map<String, Timestamp> getMapDataReferencia(DynamicVO configMetaVO, int ano) throws Exception;

	/**
	 * Resource ID used to find the user's draft in carregarDadosTemporarios.
	 */
	protected abstract String getResourceID();

	/** 
	 * Retorna se uma entidade é um detalhamente
	 * 
	 * @param configMetaVO
	 * @param detalhe
	 * @return
	 */
	protected abstract boolean ehDetalhe(DynamicVO configMetaVO, String detalhe);

	/**
	 * Public entry point returning column settings for the given resource ID.
	 */
	public abstract JsonObject getConfiguracoesColumns(JsonObject params, String resourceID, EntityFacade entityFacade) throws Exception;

	/**
	 * When true, the year comes from "periodo" and row keys include the company as EMPPART.
	 */
	protected abstract boolean ehMetaPorPeriodo();

	/** 
	 * @param configMetaVO
	 * 
	 * @return configurações do planejamento
	 * @throws Exception 
	 */
	protected abstract Configuracaoes getConfig(DynamicVO configMetaVO) throws Exception;

	/** 
	 * Salva os valores do cenário no planejamento atual.
	 * 
	 * @param params
	 * @param entityFacade
	 * @throws Exception
	 */
	public abstract void salvarCenario(JsonObject params, EntityFacade entityFacade) throws Exception;

	/**
	 * Public entry point applying a scenario with the given parameters.
	 */
	public abstract JsonObject aplicarCenario(JsonObject params, EntityFacade entityFacade) throws Exception;

	/** 
	 * Carrega o planejamento com base nos valores do cenário.
	 * 
	 * @param entidade
	 * @param filter
	 * @param jsonArray
	 * @param codMeta
	 * @param expression
	 * @param cenario 
	 * @param detalhe 
	 * @throws Exception
	 */
	public abstract void carregarDadosEntidadeModoCenario(FiltroEntidade entidade, JsonObject filter, JsonArray jsonArray, BigDecimal codMeta, String expression, JsonObject cenario, String detalhe)
			throws Exception;

	/** 
	 * Carrega o cenário armazenado na meta
	 * 
	 * @param params
	 * @param entityFacade
	 * @param resortceID
	 * @return
	 * @throws Exception 
	 */
	public abstract JsonObject resgatarCenario(JsonObject params, EntityFacade entityFacade, String resortceID) throws Exception;

	/** 
	 * Retorna o planejamento do ano anterior correspondente.
	 * 
	 * @param codMeta
	 * @param jdbc 
	 * @return
	 * @throws Exception 
	 */
	protected abstract JsonElement getPlanejamentoAnoAnterior(BigDecimal codMeta, JdbcWrapper jdbc) throws Exception;

}
