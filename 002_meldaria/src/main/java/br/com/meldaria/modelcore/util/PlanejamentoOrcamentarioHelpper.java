/*
 * Serves a budget and goal planning grid. A factory picks the commercial or the accounting
 * subclass from the screen's resource id, and the subclasses supply data through abstract hooks.
 * This base class builds the grid's column definitions, filter metadata, hierarchical row tree and
 * per-user drafts. Loading runs the subclass query for the detail entity, overlays stored goal
 * values and then the current user's draft, links rows through PK and PK_PAI, and sums leaf values
 * up to a synthetic root row. saveRow merges grid edits into a draft PlanejamentoMetaOrcamento
 * record whose CONFIG holds a JSON map of row key to Row; gerarMetas later hands that map to the
 * subclass and deletes the draft. The load and save paths build row keys and draft keys with the
 * same helpers, so the filter normalisation and key formats must stay identical in both.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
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
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.HtmlParser;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

/**
 * Implementação base da classe, contendo a implementação padrão do uso da
 * tela.
 */
public abstract class PlanejamentoOrcamentarioHelpper {

	/**
	 * Resource ids that getPlanejamentoOrcamentarioHelpper recognises; the factory rejects any
	 * other id.
	 */
	protected final static String RESOURCE_ID_COMERCIAL = "br.com.meldaria.com.cfg.planejamentoOrcamentario";
	protected final static String RESOURCE_ID_CONTABIL = "br.com.meldaria.PlanejamentoOrcamentarioContabil";

	/**
	 * Detail entity that gets receita/despesa handling: its rows read RECDESP from the query,
	 * debit rows are negated, its SQL templates keep the NATUREZA section, and its root row gets
	 * recDesp "S".
	 */
	protected static final String NATUREZA = "Natureza";
	protected static final String RECEITA = "R";

	/**
	 * recDesp value used when the meta is configured by quantity (METAPORQTD = "S"). It replaces
	 * the request's recDesp in row keys and makes Produto rows read DECQTD.
	 */
	protected static final String QUANTIDADE = "Q";

	/**
	 * Month keys in calendar order: index i is month i+1. Each key is used as the i18n header key
	 * and, uppercased, as the column field; for example index 3 gives "ABRIL" with children
	 * numbered 4.
	 */
	protected static final String[] MESES = { "janeiro", "fevereiro", "marco", "abril", "maio", "junho",
			"julho", "agosto", "setembro", "outubro", "novembro", "dezembro" };

	/**
	 * Header prefix for weekly columns ("SEMANA 1", "SEMANA 2", ...) and also the field name that
	 * every weekly column shares.
	 */
	protected static final String SEMANA = "SEMANA ";

	protected Map<BigDecimal, Map<String, FiltroEntidade>> entidadesFiltro;

	/**
	 * Maps an uppercased entity name to the code that the commercial level-limit SQL matches
	 * against TGMSUB.CODCAMPO to cap the hierarchy depth.
	 */
	private static Map<String, String> camposSubstPorEntidade;

	static {
		camposSubstPorEntidade = new HashMap<String, String>();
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
	 * The lookup ignores case because the name is uppercased first; for example "GrupoProduto"
	 * gives "GRUPO". An unmapped name yields null, and a null name throws NullPointerException.
	 */
	public static String getCampoSubstituto(String entidadeName) {
		return camposSubstPorEntidade.get(entidadeName.toUpperCase());
	}

	/**
	 * Chooses the subclass by exact resource id and returns a new instance on each call; an
	 * unknown id is registered as error CORE_E02486 and thrown.
	 */
	public static PlanejamentoOrcamentarioHelpper getPlanejamentoOrcamentarioHelpper(String resourceID) throws Exception {
		if (PlanejamentoOrcamentarioHelpper.RESOURCE_ID_COMERCIAL.equals(resourceID)) {
			return new PlanejamentoOrcamentarioHelpperComercial();
		} else if (PlanejamentoOrcamentarioHelpper.RESOURCE_ID_CONTABIL.equals(resourceID)) {
			return new PlanejamentoOrcamentarioHelpperContabil();
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02486",
					new Exception("Não foi encontrado um PlanejamentoOrcamentarioHelpper para esta tela."));
		}
	}

	/**
	 * Carregar os campos significativos
	 *
	 * @return
	 */
	public JsonObject carregarCamposSignificativos(JsonObject param, EntityFacade dwfEntityFacade) throws Exception {
		// Each CampoSignificativo is serialised by Gson and reparsed into a JsonObject, so the
		// client receives its fields as properties, in the position order getCamposSignificativos
		// produced, inside the "campos" array.
		JsonArray jsonArray = new JsonArray();
		Gson gson = new Gson();

		JsonObject json = new JsonObject();
		List<CampoSignificativo> camposSignificativos = getCamposSignificativos(param, dwfEntityFacade);
		for (int i = 0; i < camposSignificativos.size(); i++) {
			jsonArray.add(JsonUtils.convertStringToJsonObject(gson.toJson(camposSignificativos.get(i))));
		}

		json.add("campos", jsonArray);

		return json;

	}

	/**
	 * Builds the candidate significant fields for the meta and keeps only those with a positive
	 * position, sorted ascending by it. A TIPMETA of "C" takes seller, partner and item fields
	 * from sales-document sources; any other value takes seller, partner and company from the
	 * financial alias. CODGER can be added more than once, and each copy goes through the same
	 * position filter.
	 */
	protected static List<CampoSignificativo> getCamposSignificativos(JsonObject param, EntityFacade dwfEntityFacade)
			throws Exception {

		BigDecimal codMeta = JsonUtils.getBigDecimal(param, "codMeta");
		// The config record is read by primary key. TIPMETA must be present, or the equals call
		// below throws NullPointerException.
		DynamicVO cfgMetaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", codMeta);

		String tipMeta = cfgMetaVO.asString("TIPMETA");
		boolean isComercial = tipMeta.equals("C");

		List<CampoSignificativo> camposSignificativos = new ArrayList<CampoSignificativo>();
		// Each entry pairs a configuration column with a table alias and the selected expression;
		// for example REGIAO is read as CODREG through alias PAR.
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "REGIAO", "PAR", "CODREG"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CIDADE", "PAR", "CODCID"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "UF", "CID", "UF"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PAIS", "UFS", "CODPAIS"));

		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PERFIL", "PAR", "CODTIPPARC"));

		// Non-commercial metas take seller and partner from the financial alias FIN; commercial
		// metas take them from the document header TGFCAB.
		if (!isComercial) {
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDEDOR", "FIN", "CODVEND"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODPARC", "FIN", "CODPARC"));
		} else {
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDEDOR", "TGFCAB", "CODVEND"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODPARC", "TGFCAB", "CODPARC"));
		}

		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CENTRORESULTADO", "TGFCAB", "CODCENCUS"));

		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "NATUREZA", "FIN", "CODNAT"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "GRUPONAT", "TGFNAT", "CODGRUPONAT"));

		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PROJETO", "TGFCAB", "CODPROJ"));

		// Same test as isComercial. Commercial metas add item-level fields (company, control,
		// location, product, group, brand, item seller, executor); other metas add the company
		// from FIN instead.
		if ("C".equals(tipMeta)) {

			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "ITE", "CODEMP"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CONTROLE", "ITE", "CONTROLE"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "LOCAL", "ITE", "CODLOCALORIG"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PRODUTO", "ITE", "CODPROD"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "GRUPO", "PRO", "CODGRUPOPROD"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "MARCA", "PRO", "MARCA"));

			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDITEM", "ITE", "CODVEND"));

			// When either VENDITEM or EXECUTANTE is disabled (0), the executor column is aliased
			// AS CODVEND so it fills the seller column's role. When both are enabled, the executor
			// column keeps its own name.
			if (cfgMetaVO.asInt("VENDITEM") == 0 || cfgMetaVO.asInt("EXECUTANTE") == 0) {
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EXECUTANTE", "ITE", "CODEXEC AS CODVEND"));
			} else {
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EXECUTANTE", "ITE", "CODEXEC"));
			}

			// The manager entry is added only when CODGER is enabled. With both seller sources
			// enabled it also selects the executor's manager as GEREXEC. With neither enabled, no
			// extra CODGER entry is added in this branch.
			if (cfgMetaVO.asInt("CODGER") != 0) {
				if (cfgMetaVO.asInt("VENDITEM") != 0 && cfgMetaVO.asInt("EXECUTANTE") != 0) {
					camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER, VEX.CODGER AS GEREXEC"));
				} else if (cfgMetaVO.asInt("VENDITEM") != 0) {
					camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
				} else if (cfgMetaVO.asInt("EXECUTANTE") != 0) {
					camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
				}
			}
		} else {
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "FIN", "CODEMP"));
		}

		// Removendo campos significativos sem posição
		Iterator<CampoSignificativo> ite = camposSignificativos.iterator();
		while (ite.hasNext()) {
			CampoSignificativo c = ite.next();

			// Position 0 or below means the field is not used; for example positions 3, 0 and 1
			// leave two entries.
			if (c.getPosicao() <= 0) {
				ite.remove();
			}
		}

		// Ascending by position, so entries at 3 and 1 come out as 1, 3. After the filter all
		// positions are positive, so the subtraction gives the correct sign.
		Collections.sort(camposSignificativos, new Comparator<CampoSignificativo>() {
			@Override
			public int compare(CampoSignificativo o1, CampoSignificativo o2) {
				return o1.getPosicao() - o2.getPosicao();
			}
		});

		return camposSignificativos;
	}

	/**
	 * Returns the logged user's id, or zero when getCurrentOrNull returns null. Callers compare
	 * the result with user codes taken from draft keys.
	 */
	public static BigDecimal getCodUsuarioLogado() {
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		if (authInfo != null) {
			return authInfo.getUserID();
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Retorna as entidades/configurações da meta.
	 */
	public JsonObject buscarConfiguracoesTela(JsonObject param, JdbcWrapper jdbc) throws Exception {

		BigDecimal codMeta = JsonUtils.getBigDecimal(param, "codMeta");
		String detalhe = JsonUtils.getString(param, "detalhe");
		JsonArray listaCampos = param.getAsJsonArray("listaCampos");
		JsonObject json = new JsonObject();

		DynamicVO configMetaVO = this.getConfigMetaVO(codMeta);

		// Validation runs before any metadata is built, so an invalid meta fails before anything
		// is written to the response.
		validarConfiguracaoMeta(configMetaVO);

		// monta os filtros para a meta
		ArrayList<FiltroEntidade> filtros = getFiltros(configMetaVO, detalhe, listaCampos);

		// The same filter list feeds two arrays: filters with a null options list go to
		// filtrosEntidades, and filters with a non-empty options list go to filtrosOpcoes.
		json.add("filtrosEntidades", getFiltrosEntidades(filtros));
		json.add("filtrosOpcoes", getFiltrosOpcoes(filtros));

		// Column definitions are built twice: once for the main grid, with DIFERENCA children and
		// a TOTAL column, and once for the totalizer grid, without them.
		json.add("columnDefs", getColumnDefs(configMetaVO, false, param));
		json.add("columnDefsTotalizador", getColumnDefs(configMetaVO, true, param));
		json.add("configuracoes", getConfiguracoes(configMetaVO, detalhe, param));
		// The previous-year planning comes from the subclass and uses the caller's JDBC wrapper
		// rather than opening a new one.
		json.add("anoAterior", getPlanejamentoAnoAnterior(codMeta, jdbc));

		return json;
	}

	/**
	 * A filter whose opcoes is null is an entity filter. A filter with a non-null but empty
	 * options list appears in neither this array nor the getFiltrosOpcoes array.
	 */
	protected JsonElement getFiltrosEntidades(ArrayList<FiltroEntidade> filtros) {
		JsonArray jsonArray = new JsonArray();

		Gson gson = new Gson();
		for (FiltroEntidade filtro : filtros) {
			if (filtro.opcoes == null) {
				jsonArray.add(JsonUtils.convertStringToJsonObject(gson.toJson(filtro)));
			}
		}
		return jsonArray;
	}

	/**
	 * Only filters that carry at least one option are sent as option filters.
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

	/**
	 * Método que monta o planejamento das metas.
	 */
	public JsonObject carregarPlanejamento(JsonObject params) throws Exception {

		JsonObject filter = params.getAsJsonObject("filter");
		
		// The client sends the brand filter as MarcaProduto. It is renamed to MARCA and trimmed so
		// that row keys built from this filter match the keys saveRow stores, since saveRow
		// applies the same rename.
		if ( filter.has("MarcaProduto") ) {
			String marca = filter.get("MarcaProduto").getAsString(); 
			filter.remove("MarcaProduto");
			filter.addProperty("MARCA", marca.trim());
		}
		
		BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
		String expression = JsonUtils.getString(params, "expression");
		// For metas by period, the period value is read into ano. It must still parse as an
		// integer later, when reference dates are requested.
		String ano = ehMetaPorPeriodo() ? JsonUtils.getString(params, "periodo") : JsonUtils.getString(params, "ano");
		String recDesp = JsonUtils.getString(params, "recDesp");
		String detalhe = JsonUtils.getString(params, "detalhe");
		BigDecimal codEmp = JsonUtils.getBigDecimal(params, "codEmp");
		// -1 means no month was sent. montarPkPlanejamentoOrcamento leaves -1 out of the draft
		// key, so this load reads the draft saved without a month.
		int mes = -1;
		if (JsonUtils.getJsonElement(params, "mes") != null) {
			mes = JsonUtils.getInt(params, "mes");
		}
		JsonObject cenario = params.getAsJsonObject("cenarios");

		// Year and detail field are both mandatory, and each missing one raises its own business
		// error code (CORE_E02487 or CORE_E02488).
		if (StringUtils.isEmpty(ano)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02487",
					new BusinessException("E necessário que seja informado o ano do planejamento."));
		}

		if (StringUtils.isEmpty(detalhe)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02488",
					new BusinessException("E necessário que seja informado o campo a detalhar."));
		}

		// The detail entity comes from the subclass's entity map. An unknown detalhe yields null
		// here and is passed on, unlike in saveRow, which rejects it through getEntidadeDetalhe.
		FiltroEntidade entidadeDetalhe = getEntidades(codMeta).get(detalhe);

		JsonObject json = new JsonObject();
		JsonArray jsonArray = new JsonArray();

		// A cenarios object switches to the scenario loader, which fills the same jsonArray.
		// Otherwise the grid is rebuilt from the entity query plus stored and draft values.
		if (cenario != null) {
			carregarDadosEntidadeModoCenario(entidadeDetalhe, filter, jsonArray, codMeta, expression, cenario, detalhe);
		} else {
			carregarDadosEntidadeDetalhe(entidadeDetalhe, filter, jsonArray, codMeta, expression, ano, recDesp, codEmp, mes);
		}


		// disponibiliza o mês na sessão
		JapeSession.putProperty("mes", mes);

		JsonArray avisoRealizado = new JsonArray();
		JsonParser parser = new JsonParser();
		// The flag is sent as a string with one space on each side of the boolean, for example "
		// true ".
		avisoRealizado.add(parser.parse("{\"isRealizado\": \" "+ verificaRealizado()+ " \"}").getAsJsonObject());
		json.add("realizado", avisoRealizado);

		json.add("dados", jsonArray);
		// Reference dates come from the subclass for the parsed year; a non-numeric ano throws
		// NumberFormatException at this point, after the rows have been built.
		json.add("referencia", new Gson().toJsonTree(getMapDataReferencia(getConfigMetaVO(codMeta), Integer.parseInt(ano))));
		// diasMes holds the subclass's day or week count for the month. It is called with mes
		// equal to -1 when no month was sent.
		json.addProperty("diasMes", getDiaOrSemanasMes(ano, mes, codMeta));

		return json;
	}

	/**
	 * Chamado para salvar alterações feitas na grid.
	 *
	 * @param param
	 */
	public JsonElement saveRow(JsonObject param, String resourceID, JdbcWrapper jdbc) throws Exception {
		// Merges the posted grid rows into the current user's draft for this meta and month. It
		// returns every draft row plus the names of other users whose drafts contain overlapping
		// row keys.
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		PersistentLocalEntity planejamentoPersistent = null;
		DynamicVO planejamentoVO = null;

		JsonArray rows = param.getAsJsonArray("rows");
		BigDecimal codMeta = JsonUtils.getBigDecimal(param, "codMeta");
		String detalhe = JsonUtils.getString(param, "detalhe");

		// Resolved before any write, so an unknown detail field aborts with CORE_E02495 and
		// nothing is stored.
		FiltroEntidade entidadeDetalhe = getEntidadeDetalhe(codMeta, detalhe);

		JsonObject filter = param.getAsJsonObject("filter");
		
		// Same MARCA normalisation as carregarPlanejamento. Without it, keys saved here would not
		// match the keys built at load time, and edits would not reappear.
		if ( filter.has("MarcaProduto") ) {
			String marca = filter.get("MarcaProduto").getAsString(); 
			filter.remove("MarcaProduto");
			filter.addProperty("MARCA", marca.trim());
		}
		
		String ano = JsonUtils.getString(param, "ano");
		String periodo = JsonUtils.getString(param, "periodo");
		String codEmp = JsonUtils.getString(param, "codEmp");
		// A missing mes gives null, which leaves the month out of the draft key.
		BigDecimal mes = JsonUtils.getBigDecimal(param, "mes");

		String pkPlanejMetaOrcamento = montarPkPlanejamentoOrcamento(resourceID, codMeta, mes);

		Map<String, Row> mapDados = null;
		JsonObject jsonDados = new JsonObject();
		try {
			// An existing draft is loaded and extended. FinderException means this user has no
			// draft yet, so an empty map and a new default value object keyed by CHAVE are
			// prepared instead.
			planejamentoPersistent = entityFacade.findEntityByPrimaryKey("PlanejamentoMetaOrcamento", new Object[] { pkPlanejMetaOrcamento });
			planejamentoVO = (DynamicVO) planejamentoPersistent.getValueObject();
			mapDados = getMapDados(planejamentoVO);

		} catch (FinderException e) {
			mapDados = new HashMap<String, Row>();
			planejamentoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("PlanejamentoMetaOrcamento");
			planejamentoVO.setProperty("CHAVE", pkPlanejMetaOrcamento);
		}

		// Each posted row is stamped with ano (or periodo for metas by period) and the company
		// before it is keyed, so the key carries them. A later row with the same key overwrites an
		// earlier one, including a row already stored in the draft.
		for (JsonElement jsonElement : rows) {
			Row row = new Gson().fromJson(jsonElement.getAsJsonObject(), Row.class);

			row.ano = !ehMetaPorPeriodo() ? ano : periodo;
			row.codEmp = codEmp;
			String rowKey = montarRowKey(filter, entidadeDetalhe.field, row);

			mapDados.put(rowKey, row);
		}

		jsonDados.add("dados", JsonUtils.convertStringToJsonObject(new Gson().toJson(mapDados)));
		// CONFIG stores {"dados": {rowKey: row}} as characters, which is the shape getMapDados
		// reads back.
		planejamentoVO.setProperty("CONFIG", jsonDados.toString().toCharArray());

		// planejamentoPersistent is still null only when the finder failed, so a new entity is
		// created; otherwise the loaded entity is updated in place.
		if (planejamentoPersistent == null) {
			planejamentoPersistent = entityFacade.createEntity("PlanejamentoMetaOrcamento", (EntityVO) planejamentoVO);
		} else {
			planejamentoPersistent.setValueObject((EntityVO) planejamentoVO);
		}

		// The response lists every row of the draft, not only the rows posted in this call.
		JsonObject json = getRows(mapDados);

		json.add("usuarioalterandoplanejamento", getJsonUsuarioAlterandoPlanejamento(codMeta, jdbc, resourceID, mapDados, mes));

		return json;
	}

	/**
	 * buscar usuários realizando alteracoes no planejamento
	 * @param codMeta
	 * @param jdbc
	 * @param resourceID
	 * @param mapDados
	 * @param mes
	 * @return
	 * @throws Exception
	 */
	private JsonObject getJsonUsuarioAlterandoPlanejamento(BigDecimal codMeta, JdbcWrapper jdbc, String resourceID,
			Map<String, Row> mapDados, BigDecimal mes) throws Exception {
		// Captures the digits after the last '#' at the end of CHAVE; for example a key ending in
		// "#42" yields user code 42.
		Pattern PATTERN = Pattern.compile("^.*#(\\d+)$");

		JsonObject usuarios = new JsonObject();

		NativeSql query = new NativeSql(jdbc);

		query.appendSql(" SELECT ");
		query.appendSql(" \t\t* ");
		query.appendSql(" FROM ");
		query.appendSql("      TGFPMO");
		query.appendSql(" WHERE");
		// Selects draft records whose CHAVE starts with resourceID#codMeta, plus #mes when a month
		// is given, followed by '#' and any suffix.
		query.appendSql(" \t\tchave like '").appendSql(resourceID).appendSql("#").appendSql(String.valueOf(codMeta));

		if (mes != null) {
			query.appendSql("#");
			query.appendSql(mes.toString());
		}
		query.appendSql("#%'");

		BigDecimal codUsuarioLogado = getCodUsuarioLogado();

		Collection<BigDecimal> codUsuarios = new ArrayList<BigDecimal>();

		ResultSet rs = query.executeQuery();
		// A draft record counts when any of its row keys is also in the current draft. Its user
		// code is then added once and the key loop stops. Records belonging to the logged user are
		// never added.
		while (rs.next()) {
			JsonObject dados = JsonUtils.convertStringToJsonObject(StringUtils.clobAsString(rs.getClob("CONFIG")));
			Map<String, Row> map = new Gson().fromJson(dados.get("dados").toString(), new TypeToken<Map<String, Row>>() {
			}.getType());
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

		// The name query runs only when another user was found. Otherwise the result is an empty
		// object with neither nomes nor qtd.
		if (!codUsuarios.isEmpty()) {
			query.resetSqlBuf();
			query.appendSql("SELECT NOMEUSU FROM TSIUSU WHERE ");
			query.appendSql(SQLUtils.buildINClauseByValuesWithQuotes("CODUSU", codUsuarios, 10));

			String nomes = "";
			int qdtNomes = 0;
			ResultSet rsUsuario = query.executeQuery();
			while (rsUsuario.next()) {
				// Each name is prepended, so names come out in reverse read order with a trailing
				// separator; for example A then B gives "B, A, ". qtd counts the names read.
				nomes = rsUsuario.getString("NOMEUSU") + ", " + nomes;
				qdtNomes++;
			}
			rsUsuario.close();
			usuarios.addProperty("nomes", nomes);
			usuarios.addProperty("qtd", String.valueOf(qdtNomes));
		}

		return usuarios;
	}

	/**
	 * Overload for callers that have no request parameters.
	 */
	protected JsonElement getConfiguracoes(DynamicVO configMetaVO, String detalhe) throws Exception {
		return getConfiguracoes(configMetaVO, detalhe, null);
	}

	/**
	 * Builds the grid settings JSON from the subclass config (or an empty one): detail entity,
	 * number of period columns, inverse-deviation flag, periodicity label and a daily flag.
	 */
	protected JsonElement getConfiguracoes(DynamicVO configMetaVO, String detalhe, JsonObject params) throws Exception {

		Periocidade periocidade = getPeriocidade(configMetaVO);

		Configuracaoes config = this.getConfig(configMetaVO);
		if (config == null) {
			config = new Configuracaoes();
		}

		// When the requested field is the configured detail, its entity is taken from the entity
		// map, keyed by CODMETA or, when the VO lacks that property, by CODCCO. Otherwise the
		// configured detail entity is used.
		if (detalhe != null && ehDetalhe(configMetaVO, detalhe)) {
			config.detalhe = getEntidades(configMetaVO.asBigDecimal(configMetaVO.containsProperty("CODMETA") ? "CODMETA" : "CODCCO")).get(detalhe);
		} else {
			config.detalhe = getEntidadeDetalhe(configMetaVO);
		}

		// Period counts are: daily 31, weekly 6, monthly 12, bimonthly 6, quarterly 4,
		// four-monthly 3, half-yearly 2, annual and single interval 1. None exceeds the 31
		// numbered value slots that negativaValores and totalizarPrevistoRealizado handle. Any
		// other periodicity raises CORE_E02489.
		if (Periocidade.DIARIA.equals(periocidade)) {
			config.quantidadePeriodos = 31;
		} else if (Periocidade.SEMANAL.equals(periocidade)) {
			config.quantidadePeriodos = 6;
		} else if (Periocidade.MENSAL.equals(periocidade)) {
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
			throw SKError.registry(TSLevel.ERROR, "CORE_E02489",
					new Exception("Não é possível gerar um planejamento com esta periodicidade."));
		}

		// Defaults to "N" when the configuration entity has no CALDESINRECDESP property, as on
		// screens whose config lacks it.
		config.calculoDesvioInverso = configMetaVO.containsProperty("CALDESINRECDESP") ? configMetaVO.asString("CALDESINRECDESP") : "N";
		config.periocidade = Periocidade.getPeriodo(periocidade);
		config.isDiaria = Periocidade.DIARIA.equals(periocidade);

		return JsonUtils.convertStringToJsonObject(new Gson().toJson(config));
	}

	/**
	 * Montar as colunas da grid de acordo com o período da meta.
	 *
	 * @param configMetaVO
	 * @return
	 * @throws Exception
	 */
	protected JsonElement getColumnDefs(DynamicVO configMetaVO, boolean totalizador, JsonObject param) throws Exception {
		JsonArray jsonArray = new JsonArray();

		// getDataInicio is asked before the periodicity is tested, so the subclass is consulted
		// even for non-monthly metas.
		Periocidade periocidade = getPeriocidade(configMetaVO);

		BigDecimal mesInicio = getDataInicio(configMetaVO);

		// A DTINICORC of -1 is rejected before dispatch, whatever the periodicity, with error
		// CORE_E06955.
		if(configMetaVO.asBigDecimalOrZero("DTINICORC").intValue() == -1) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E06955",
					new IllegalStateException("Esta meta possui a Periodicidade do tipo 'Mensal' e o campo 'Data Início' encontra-se em branco! " + 
					"Acesse a tela 'Configuração da Estrutura de Metas/Orçamentos' e configure o campo 'Data Início'."));
		}

		// Daily and weekly columns depend on the request's ano and mes. Monthly columns start at
		// the configured month when one is set. All other periodicities get numbered columns
		// through gerarColumnsDefsDinamico, and an unknown one raises CORE_E02490.
		if (Periocidade.DIARIA.equals(periocidade)) {
			gerarColumnsDefsDiaria(jsonArray, totalizador, param);
		} else if (Periocidade.SEMANAL.equals(periocidade)) {
			gerarColumnsDefsSemanal(jsonArray, totalizador, param);
		} else if (Periocidade.MENSAL.equals(periocidade)) {
			// An empty start month keeps January as the first column.
			if (!BigDecimalUtil.isEmpty(mesInicio)) {
				gerarColumnsDefsMensalInicio(jsonArray, totalizador, mesInicio);
			} else {
				gerarColumnsDefsMensal(jsonArray, totalizador);
			}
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
			throw SKError.registry(TSLevel.ERROR, "CORE_E02490",
					new Exception("Não é possível gerar um planejamento com esta periodicidade."));
		}

		return jsonArray;
	}

	/**
	 * gera as colunas do tipo mensais sem mes de inicio
	 *
	 * @param jsonArray
	 * @param totalizador
	 */
	protected void gerarColumnsDefsMensal(JsonArray jsonArray, boolean totalizador) {
		// Twelve month columns with children numbered 1 to 12. The TOTAL column is appended only
		// for the main grid.
		for (int i = 0; i < PlanejamentoOrcamentarioHelpper.MESES.length; i++) {
			ColumnDefs colunaMes = new ColumnDefs(I18nServerSideBundle.getString(PlanejamentoOrcamentarioHelpper.MESES[i], PlanejamentoOrcamentarioUtils.class), PlanejamentoOrcamentarioHelpper.MESES[i].toUpperCase());
			colunaMes.setChildren(getColumnDefsChildrens(i + 1, totalizador));
			jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(colunaMes)));
		}

		if (!totalizador) {
			addColumnDefsTotal(jsonArray, totalizador);
		}
	}

	/**
	 * Rotates the months so that index inicio comes first; for example inicio 3 gives abril
	 * through dezembro, then janeiro through marco. Children keep the calendar number (abril uses
	 * PREVISTO4), so rotation changes only the display order. With inicio 12 the first loop is
	 * empty; a value above 12 throws ArrayIndexOutOfBoundsException in the second loop.
	 */
	protected void gerarColumnsDefsMensalInicio(JsonArray jsonArray, boolean totalizador, BigDecimal inicio) {
		for (int i = inicio.intValue(); i < PlanejamentoOrcamentarioHelpper.MESES.length; i++) {
			ColumnDefs colunaMes = new ColumnDefs(I18nServerSideBundle.getString(PlanejamentoOrcamentarioHelpper.MESES[i], PlanejamentoOrcamentarioUtils.class), PlanejamentoOrcamentarioHelpper.MESES[i].toUpperCase());
			colunaMes.setChildren(getColumnDefsChildrens(i + 1, totalizador));
			jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(colunaMes)));
		}

		for (int j = 0; j < inicio.intValue(); j++) {
			ColumnDefs colunaMes = new ColumnDefs(I18nServerSideBundle.getString(PlanejamentoOrcamentarioHelpper.MESES[j], PlanejamentoOrcamentarioUtils.class), PlanejamentoOrcamentarioHelpper.MESES[j].toUpperCase());
			colunaMes.setChildren(getColumnDefsChildrens(j + 1, totalizador));
			jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(colunaMes)));
		}

		if (!totalizador) {
			addColumnDefsTotal(jsonArray, totalizador);
		}

	}

	/**
	 * Adiciona a coluna total à coleção jsonArray
	 *
	 * @param jsonArray
	 * @param totalizador
	 */
	protected void addColumnDefsTotal(JsonArray jsonArray, boolean totalizador) {
		// The TOTAL group binds PREVISTOTOTAL, PREVISTOOFICIALTOTAL, REALIZADOTOTAL and, when
		// totalizador is false, DIFERENCATOTAL. Every caller here passes false, so the difference
		// child is always present.
		ColumnDefs total = new ColumnDefs(I18nServerSideBundle.getString("total", PlanejamentoOrcamentarioUtils.class), "TOTAL");
		List<ColumnDefs> filhos = new ArrayList<ColumnDefs>();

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
	 * monta as colunas filhas da coluna mes/semana/dinamico
	 *
	 * @param order
	 * @param totalizador
	 * @return
	 */
	protected List<ColumnDefs> getColumnDefsChildrens(int order, boolean totalizador) {
		// Child fields are suffixed with order; for example order 4 gives PREVISTO4,
		// PREVISTOOFICIAL4, REALIZADO4 and DIFERENCA4, in line with Row's numbered fields such as
		// PREVISTO4. Only the previsto child gets !totalizador as its third constructor flag. The
		// totalizer grid omits the difference child.
		List<ColumnDefs> childrens = new ArrayList<ColumnDefs>();

		ColumnDefs previsto = new ColumnDefs(I18nServerSideBundle.getString("previsto", PlanejamentoOrcamentarioUtils.class), "PREVISTO" + String.valueOf(order), !totalizador, false);
		previsto.setHeaderTooltip(I18nServerSideBundle.getString("lblprevisto", PlanejamentoOrcamentarioUtils.class));
		childrens.add(previsto);

		ColumnDefs atual = new ColumnDefs(I18nServerSideBundle.getString("lblPrevOficial", PlanejamentoOrcamentarioUtils.class), "PREVISTOOFICIAL" + String.valueOf(order));
		atual.setHeaderTooltip(I18nServerSideBundle.getString("lblprevistoOficial", PlanejamentoOrcamentarioUtils.class));
		childrens.add(atual);

		ColumnDefs realizado = new ColumnDefs(I18nServerSideBundle.getString("realizado", PlanejamentoOrcamentarioUtils.class), "REALIZADO" + String.valueOf(order));
		realizado.setHeaderTooltip(I18nServerSideBundle.getString("lblRealizado", PlanejamentoOrcamentarioUtils.class));
		childrens.add(realizado);

		if (!totalizador) {
			ColumnDefs diferenca = new ColumnDefs(I18nServerSideBundle.getString("diferenca", PlanejamentoOrcamentarioUtils.class), "DIFERENCA" + String.valueOf(order));
			diferenca.setHeaderTooltip(I18nServerSideBundle.getString("lblDiferenca", PlanejamentoOrcamentarioUtils.class));
			childrens.add(diferenca);
		}

		return childrens;
	}

	/**
	 * "intervalo-ano".indexOf(nome) is non-negative for "ano" and "intervalo", so those single
	 * columns show only the translated name. Other names get an ordinal prefix; for example order
	 * 2 of "trimestre" gives "2º " plus the translation, with field "trimestre2".
	 */
	private ColumnDefs getColumnDefsDinamico(int order, String nome, boolean totalizador) {
		String descricao = I18nServerSideBundle.getString(nome, PlanejamentoOrcamentarioUtils.class);

		if ("intervalo-ano".indexOf(nome) < 0) {
			descricao = String.valueOf(order) + "º " + descricao;
		}

		ColumnDefs columnDefs = new ColumnDefs(descricao, nome + String.valueOf(order));

		columnDefs.setChildren(getColumnDefsChildrens(order, totalizador));

		return columnDefs;
	}

	/**
	 * gera as colunas do jsonarray com os atributos dinamicamente
	 *
	 * @param quantidade
	 * @param nome
	 * @param jsonArray
	 */
	protected void gerarColumnsDefsDinamico(int quantidade, String nome, JsonArray jsonArray, boolean totalizador) {
		// Columns are numbered from 1 to match the child suffixes. Each quantidade passed in
		// equals the quantidadePeriodos that getConfiguracoes sets for the same periodicity.
		for (int i = 1; i <= quantidade; i++) {
			jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(getColumnDefsDinamico(i, nome, totalizador))));
		}

		if (!totalizador) {
			addColumnDefsTotal(jsonArray, totalizador);
		}
	}

	/**
	 * Gera as columns do semana
	 *
	 * @param jsonArray
	 * @param totalizador
	 */
	protected void gerarColumnsDefsSemanal(JsonArray jsonArray, boolean totalizador, JsonObject param) {
		// The week count comes from the request parameters. Every weekly column has the header
		// "SEMANA n" but the same field SEMANA; its children carry the week number.
		int semanasMes = PlanejamentoOrcamentarioUtils.getWeeks(param);
		for (int i = 0; i < semanasMes; i++) {
			ColumnDefs colunaSemana = new ColumnDefs(SEMANA + (i + 1), SEMANA);
			colunaSemana.setChildren(getColumnDefsChildrens(i + 1, totalizador));
			jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(colunaSemana)));
		}

		if (!totalizador) {
			addColumnDefsTotal(jsonArray, totalizador);
		}
	}

	private void gerarColumnsDefsDiaria(JsonArray jsonArray, boolean totalizador, JsonObject param) {

		// mes is treated as zero-based: diasPorMes receives mes + 1, while getDay receives mes
		// itself and the 1-based day. The method produces one column per day of that month, with
		// children numbered by day.
		int mes = JsonUtils.getInt(param, "mes");
		int ano = JsonUtils.getInt(param, "ano");

		int diasMes = TimeUtils.diasPorMes(ano , mes + 1);

		for (int i = 0; i < diasMes; i ++) {
			String dia = PlanejamentoOrcamentarioUtils.getDay(ano, mes, i +1);
			ColumnDefs colunaSemana = new ColumnDefs(dia, dia);
			colunaSemana.setChildren(getColumnDefsChildrens(i + 1, totalizador));
			jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(colunaSemana)));
		}

		if (!totalizador) {
			addColumnDefsTotal(jsonArray, totalizador);
		}
	}

	/**
	 * Reads the subclass's configuration entity by primary key, through a new DWF facade lookup on
	 * each call.
	 */
	protected DynamicVO getConfigMetaVO(BigDecimal codigo) throws Exception {
		return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(getEntityConfigMeta(), new Object[] { codigo });
	}

	/**
	 * Returns null when the subclass reports no detail entity.
	 */
	protected String getEntidadeDetalheName(DynamicVO configMetaVO) throws Exception {

		String entidadeDetalheName = null;
		FiltroEntidade entidadeDetalhe = getEntidadeDetalhe(configMetaVO);

		if (entidadeDetalhe != null) {
			entidadeDetalheName = entidadeDetalhe.entity;
		}

		return entidadeDetalheName;
	}

	/**
	 * Método que monta a hierarquia da entidade
	 *
	 * @param entidade
	 * @throws Exception
	 */
	protected void carregarDadosEntidadeDetalhe(FiltroEntidade entidade, JsonObject filter, JsonArray jsonArray, BigDecimal codMeta, String expression, String ano,
			String recDesp, BigDecimal codEmp, int mes) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		// Holds stored and draft values by row key; the query rows look up their values here by
		// the same key format that saveRow uses.
		Map<String, Row> mapDados = new HashMap<String, Row>();

		DynamicVO configMetaVO = getConfigMetaVO(codMeta);

		// Quantity metas force recDesp to Q for the whole load, overriding the request value.
		if (configMetaVO.containsProperty("METAPORQTD") && "S".equals(configMetaVO.asString("METAPORQTD"))) {
			recDesp = PlanejamentoOrcamentarioHelpper.QUANTIDADE;
		}

		boolean apresentarCodigo = configMetaVO.asBoolean("APRESCOD");
		// Only Natureza and PlanoConta rows carry their own RECDESP column. Other entities use the
		// single recDesp value of the request.
		boolean ehEntidadeComRecDesp = NATUREZA.equals(entidade.entity) || "PlanoConta".equals(entidade.entity);

		// Order matters: stored meta values are loaded first, then the current user's draft
		// replaces their PREVISTO values, so the user's unsaved edits are the ones shown.
		carregarDadosMetas(entityFacade, mapDados, codMeta, ano, recDesp, entidade, mes);

		carregarDadosTemporarios(entityFacade, mapDados, codMeta, mes);

		Row row = null;

		// Rows are ordered by PK compared as strings, so "10" sorts before "9", and the root key
		// "-999999999" sorts ahead of keys made only of digits.
		Map<String, Row> rows = new TreeMap<String, Row>(new Comparator() {

			public int compare(Object c1, Object c2) {
				return ((String) c1).compareTo((String) c2);
			}
		});

		JdbcWrapper jdbc = null;

		try {
			jdbc = entityFacade.getJdbcWrapper();

			NativeSql query = getQueryEntidade(entidade.entity, jdbc, expression, apresentarCodigo, codEmp);

			// The level-limit SQL built for the commercial helper references :CODMETA, so the
			// parameter is bound only when the text contains it.
			if (query.getSqlBuf().indexOf(":CODMETA") > 0) {
				query.setNamedParameter("CODMETA", codMeta);
			}

			ResultSet rs = query.executeQuery();

			// The synthetic root row enters the sorted map and is emitted with the other rows.
			Row rowPai = getRowPai(entidade.entity);
			rows.put(rowPai.getPk(), rowPai);

			// An empty result raises CORE_E02491, because there is no structure to show.
			if (!rs.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02491",
						new BusinessException("Não foi possivel montar estrutura da grade, verifique o campo detalhe"));
			}

			Map<String, RegistroPai> registrosGeral = new HashMap<String, RegistroPai>();
			Map<String, RegistroPai> registrosPais = new HashMap<String, RegistroPai>();
			Map<String, RegistroPai> lineWithOutFather = new HashMap<String, RegistroPai>();

			// Aqui estamos pegando todo o resultado da nossa query e dividindo em registros
			// classificados em 3 grupos diferentes, a saber: registros com pais, registros
			// pais e registros sem pais

			do {
				row = new Row();

				// Only analytic rows look up stored values. Synthetic rows start empty and receive
				// their values from totalizaValores.
				if ("S".equals(rs.getString("ANALITICA"))) {
					if (mapDados != null) {
						if (ehEntidadeComRecDesp) {
							if (configMetaVO.containsProperty("METAPORQTD") && ("S".equals(configMetaVO.asString("METAPORQTD")))) {
								recDesp = PlanejamentoOrcamentarioHelpper.QUANTIDADE;
							} else {
								recDesp = rs.getString("RECDESP");
							}
						}

						// The key is built with the same montarRowKey as saveRow, so stored and
						// draft rows are found. recDesp is the row's own RECDESP for Natureza and
						// PlanoConta, or Q for quantity metas. The company is passed as text,
						// empty when null.
						String rowKey = montarRowKey(filter, entidade.field, entidade.field == "MARCA" ? StringUtils.trim(rs.getString("PK")) : rs.getString("PK"), ano, recDesp, StringUtils.getNullAsEmpty(codEmp).toString());

						if (mapDados.containsKey(rowKey)) {
							row = mapDados.get(rowKey);
						}
					}
				}

				// Metadata is always overwritten from the query, even on rows taken from mapDados,
				// so stored rows show the current description, parent and analytic flag.
				row.setPk(rs.getString("PK"));
				row.descricao = montarDescricao(apresentarCodigo, rs.getString("PK"), rs.getString("DESCRICAO"), entidade);
				row.setPkPai(rs.getString("PK_PAI"));
				row.analitico = rs.getString("ANALITICA");
				// The path must be built after setPkPai because it is derived from the parent's
				// path. A parent not yet in rows raises CORE_E02493, so the query has to return
				// parents before their children. For example, a row "Receitas" whose parent is the
				// root gets "Natureza&!&Receitas".
				row.path = getRowPah(rows, row, entidade.entity);
				row.recDesp = ehEntidadeComRecDesp ? rs.getString("RECDESP") : recDesp;

				// DECQTD is read only for Produto rows of quantity metas, and the result set must
				// have that column in that case.
				if ("Produto".equals(entidade.entity) && PlanejamentoOrcamentarioHelpper.QUANTIDADE.equals(recDesp)) {
					row.decQtd = rs.getString("DECQTD");
				}

				// Debit rows of Natureza and PlanoConta have positive values flipped to negative
				// before summing, so parent totals add receitas and despesas with opposite signs.
				if ((PlanejamentoOrcamentarioHelpper.NATUREZA.equals(entidade.entity) || "PlanoConta".equals(entidade.entity)) && "D".equals(row.recDesp)) {
					negativaValores(row, configMetaVO);
				}

				rows.put(row.getPk(), row);

				RegistroPai regPai = new RegistroPai(row);

				registrosGeral.put(row.getPk(), regPai);

				// A PK_PAI starting with '-' (the root key) marks a top-level row. A row whose
				// parent was already read becomes that parent's child. All other rows are set
				// aside in lineWithOutFather.
				if (row.getPkPai().startsWith("-")) {
					registrosPais.put(row.getPk(), regPai);
				} else if (registrosGeral.containsKey(row.getPkPai())) {
					registrosGeral.get(row.getPkPai()).addFilhos(regPai, entidade.entity);
				} else {
					lineWithOutFather.put(row.getPk(), regPai);
				}

			} while (rs.next());

			// Trata as linhas que vieram no SQL antes do pai: depois que todos os registros
			// estao cadastrados, procura a posicao onde cada uma deve ser incluida

			if(!lineWithOutFather.isEmpty()) {
				for(String key : lineWithOutFather.keySet()) {
					RegistroPai rowCurrent = lineWithOutFather.get(key);
					if(registrosGeral.containsKey(key)) {
						registrosGeral.get(key).addFilhos(rowCurrent, entidade.entity);
					}else {
						throw SKError.registry(TSLevel.ERROR, "CORE_E02492",
								new IllegalArgumentException("Não foi possível construir a hierarquia. " + key));
					}
				}
			}

			// Totals run after all rows are linked: each top-level subtree is summed bottom-up,
			// then the top-level rows are added into the root. Rows change in place, so the map
			// entries serialised next already carry the sums.
			RegistroPai regPai = new RegistroPai(rowPai);
			totalizaValores(regPai, registrosPais);

			for (String key : rows.keySet()) {
				Row rowCurrent = rows.get(key);
				jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(rowCurrent)));
			}

			// The root row is serialised once more at the end of the array; it is the same object
			// already emitted from the map.
			jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(rowPai)));

		} finally {
			// The JDBC session is closed even when building the hierarchy throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Os valores de debito irão ser considerados negativos
	 *
	 * @param row
	 */
	private void negativaValores(Row row, DynamicVO configMetaVO) {

		// Flips only positive values: 150 becomes -150, while -20, zero and null stay as they are.
		// The method covers PREVISTO1 to 31, REALIZADO1 to 12 and PREVISTOOFICIAL1 to 31.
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
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO13).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO13 = row.PREVISTO13.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO14).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO14 = row.PREVISTO14.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO15).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO15 = row.PREVISTO15.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO16).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO16 = row.PREVISTO16.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO17).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO17 = row.PREVISTO17.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO18).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO18 = row.PREVISTO18.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO19).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO19 = row.PREVISTO19.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO20).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO20 = row.PREVISTO20.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO21).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO21 = row.PREVISTO21.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO22).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO22 = row.PREVISTO22.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO23).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO23 = row.PREVISTO23.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO24).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO24 = row.PREVISTO24.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO25).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO25 = row.PREVISTO25.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO26).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO26 = row.PREVISTO26.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO27).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO27 = row.PREVISTO27.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO28).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO28 = row.PREVISTO28.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO29).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO29 = row.PREVISTO29.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO30).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO30 = row.PREVISTO30.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO31).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO31 = row.PREVISTO31.negate();
		}

		boolean inverteTodosRealizados = false;
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO1).compareTo(BigDecimal.ZERO) > 0 || (inverteTodosRealizados && row.REALIZADO1 != null)) {
			row.REALIZADO1 = row.REALIZADO1.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO2).compareTo(BigDecimal.ZERO) > 0 || (inverteTodosRealizados && row.REALIZADO2 != null)) {
			row.REALIZADO2 = row.REALIZADO2.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO3).compareTo(BigDecimal.ZERO) > 0 || (inverteTodosRealizados && row.REALIZADO3 != null)) {
			row.REALIZADO3 = row.REALIZADO3.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO4).compareTo(BigDecimal.ZERO) > 0 || (inverteTodosRealizados && row.REALIZADO4 != null)) {
			row.REALIZADO4 = row.REALIZADO4.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO5).compareTo(BigDecimal.ZERO) > 0 || (inverteTodosRealizados && row.REALIZADO5 != null)) {
			row.REALIZADO5 = row.REALIZADO5.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO6).compareTo(BigDecimal.ZERO) > 0 || (inverteTodosRealizados && row.REALIZADO6 != null)) {
			row.REALIZADO6 = row.REALIZADO6.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO7).compareTo(BigDecimal.ZERO) > 0 || (inverteTodosRealizados && row.REALIZADO7 != null)) {
			row.REALIZADO7 = row.REALIZADO7.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO8).compareTo(BigDecimal.ZERO) > 0 || (inverteTodosRealizados && row.REALIZADO8 != null)) {
			row.REALIZADO8 = row.REALIZADO8.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO9).compareTo(BigDecimal.ZERO) > 0 || (inverteTodosRealizados && row.REALIZADO9 != null)) {
			row.REALIZADO9 = row.REALIZADO9.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO10).compareTo(BigDecimal.ZERO) > 0 || (inverteTodosRealizados && row.REALIZADO10 != null)) {
			row.REALIZADO10 = row.REALIZADO10.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO11).compareTo(BigDecimal.ZERO) > 0 || (inverteTodosRealizados && row.REALIZADO11 != null)) {
			row.REALIZADO11 = row.REALIZADO11.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.REALIZADO12).compareTo(BigDecimal.ZERO) > 0 || (inverteTodosRealizados && row.REALIZADO12 != null)) {
			row.REALIZADO12 = row.REALIZADO12.negate();
		}

		if (BigDecimalUtil.getValueOrZero(row.PREVISTO13).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO13 = row.PREVISTO13.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO14).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO14 = row.PREVISTO14.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO15).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO15 = row.PREVISTO15.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO16).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO16 = row.PREVISTO16.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO17).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO17 = row.PREVISTO17.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO18).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO18 = row.PREVISTO18.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO19).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO19 = row.PREVISTO19.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO20).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO20 = row.PREVISTO20.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO21).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO21 = row.PREVISTO21.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO22).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO22 = row.PREVISTO22.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO23).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO23 = row.PREVISTO23.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO24).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO24 = row.PREVISTO24.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO25).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO25 = row.PREVISTO25.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO26).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO26 = row.PREVISTO26.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO27).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO27 = row.PREVISTO27.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO28).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO28 = row.PREVISTO28.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO29).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO29 = row.PREVISTO29.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO30).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO30 = row.PREVISTO30.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTO31).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTO31 = row.PREVISTO31.negate();
		}

		// Official forecast slots follow the same rule: only positive values are negated.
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
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL13).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL13 = row.PREVISTOOFICIAL13.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL14).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL14 = row.PREVISTOOFICIAL14.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL15).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL15 = row.PREVISTOOFICIAL15.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL16).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL16 = row.PREVISTOOFICIAL16.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL17).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL17 = row.PREVISTOOFICIAL17.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL18).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL18 = row.PREVISTOOFICIAL18.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL19).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL19 = row.PREVISTOOFICIAL19.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL20).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL20 = row.PREVISTOOFICIAL20.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL21).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL21 = row.PREVISTOOFICIAL21.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL22).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL22 = row.PREVISTOOFICIAL22.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL23).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL23 = row.PREVISTOOFICIAL23.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL24).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL24 = row.PREVISTOOFICIAL24.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL25).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL25 = row.PREVISTOOFICIAL25.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL26).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL26 = row.PREVISTOOFICIAL26.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL27).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL27 = row.PREVISTOOFICIAL27.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL28).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL28 = row.PREVISTOOFICIAL28.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL29).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL29 = row.PREVISTOOFICIAL29.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL30).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL30 = row.PREVISTOOFICIAL30.negate();
		}
		if (BigDecimalUtil.getValueOrZero(row.PREVISTOOFICIAL31).compareTo(BigDecimal.ZERO) > 0) {
			row.PREVISTOOFICIAL31 = row.PREVISTOOFICIAL31.negate();
		}

	}

	/**
	 * Adds each child slot into the matching parent slot, treating a null parent slot as zero.
	 * Zero or null child slots are skipped, so a parent slot stays null when none of its children
	 * has a value. Example: parent null with children 10 and -4 gives 6.
	 */
	private void totalizarPrevistoRealizado(RegistroPai registroPai, RegistroPai registroFilho) {
		// Totalizando previsto, realizado e previsto oficial
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO1).compareTo(BigDecimal.ZERO) != 0) {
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

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO13).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO13 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO13).add(registroFilho.row.PREVISTO13);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO14).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO14 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO14).add(registroFilho.row.PREVISTO14);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO15).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO15 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO15).add(registroFilho.row.PREVISTO15);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO16).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO16 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO16).add(registroFilho.row.PREVISTO16);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO17).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO17 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO17).add(registroFilho.row.PREVISTO17);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO18).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO18 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO18).add(registroFilho.row.PREVISTO18);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO19).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO19 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO19).add(registroFilho.row.PREVISTO19);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO20).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO20 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO20).add(registroFilho.row.PREVISTO20);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO21).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO21 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO21).add(registroFilho.row.PREVISTO21);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO22).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO22 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO22).add(registroFilho.row.PREVISTO22);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO23).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO23 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO23).add(registroFilho.row.PREVISTO23);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO24).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO24 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO24).add(registroFilho.row.PREVISTO24);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO25).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO25 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO25).add(registroFilho.row.PREVISTO25);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO26).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO26 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO26).add(registroFilho.row.PREVISTO26);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO27).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO27 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO27).add(registroFilho.row.PREVISTO27);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO28).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO28 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO28).add(registroFilho.row.PREVISTO28);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO29).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO29 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO29).add(registroFilho.row.PREVISTO29);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO30).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO30 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO30).add(registroFilho.row.PREVISTO30);
		}

		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTO31).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTO31 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTO31).add(registroFilho.row.PREVISTO31);
		}

		// Realizado slots 1 to 31 are summed the same way, so daily periodicities also total their
		// realised values.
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
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO13).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO13 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO13).add(registroFilho.row.REALIZADO13);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO14).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO14 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO14).add(registroFilho.row.REALIZADO14);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO15).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO15 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO15).add(registroFilho.row.REALIZADO15);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO16).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO16 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO16).add(registroFilho.row.REALIZADO16);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO17).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO17 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO17).add(registroFilho.row.REALIZADO17);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO18).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO18 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO18).add(registroFilho.row.REALIZADO18);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO19).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO19 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO19).add(registroFilho.row.REALIZADO19);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO20).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO20 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO20).add(registroFilho.row.REALIZADO20);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO21).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO21 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO21).add(registroFilho.row.REALIZADO21);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO22).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO22 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO22).add(registroFilho.row.REALIZADO22);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO23).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO23 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO23).add(registroFilho.row.REALIZADO23);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO24).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO24 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO24).add(registroFilho.row.REALIZADO24);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO25).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO25 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO25).add(registroFilho.row.REALIZADO25);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO26).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO26 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO26).add(registroFilho.row.REALIZADO26);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO27).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO27 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO27).add(registroFilho.row.REALIZADO27);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO28).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO28 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO28).add(registroFilho.row.REALIZADO28);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO29).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO29 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO29).add(registroFilho.row.REALIZADO29);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO30).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO30 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO30).add(registroFilho.row.REALIZADO30);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.REALIZADO31).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.REALIZADO31 = BigDecimalUtil.getValueOrZero(registroPai.row.REALIZADO31).add(registroFilho.row.REALIZADO31);
		}
		// Official forecast slots 1 to 31 are summed likewise.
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
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL13).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL13 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL13).add(registroFilho.row.PREVISTOOFICIAL13);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL14).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL14 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL14).add(registroFilho.row.PREVISTOOFICIAL14);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL15).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL15 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL15).add(registroFilho.row.PREVISTOOFICIAL15);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL16).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL16 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL16).add(registroFilho.row.PREVISTOOFICIAL16);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL17).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL17 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL17).add(registroFilho.row.PREVISTOOFICIAL17);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL18).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL18 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL18).add(registroFilho.row.PREVISTOOFICIAL18);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL19).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL19 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL19).add(registroFilho.row.PREVISTOOFICIAL19);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL20).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL20 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL20).add(registroFilho.row.PREVISTOOFICIAL20);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL21).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL21 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL21).add(registroFilho.row.PREVISTOOFICIAL21);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL22).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL22 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL22).add(registroFilho.row.PREVISTOOFICIAL22);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL23).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL23 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL23).add(registroFilho.row.PREVISTOOFICIAL23);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL24).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL24 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL24).add(registroFilho.row.PREVISTOOFICIAL24);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL25).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL25 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL25).add(registroFilho.row.PREVISTOOFICIAL25);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL26).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL26 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL26).add(registroFilho.row.PREVISTOOFICIAL26);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL27).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL27 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL27).add(registroFilho.row.PREVISTOOFICIAL27);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL28).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL28 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL28).add(registroFilho.row.PREVISTOOFICIAL28);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL29).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL29 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL29).add(registroFilho.row.PREVISTOOFICIAL29);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL30).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL30 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL30).add(registroFilho.row.PREVISTOOFICIAL30);
		}
		if (BigDecimalUtil.getValueOrZero(registroFilho.row.PREVISTOOFICIAL31).compareTo(BigDecimal.ZERO) != 0) {
			registroPai.row.PREVISTOOFICIAL31 = BigDecimalUtil.getValueOrZero(registroPai.row.PREVISTOOFICIAL31).add(registroFilho.row.PREVISTOOFICIAL31);
		}
	}

	/**
	 * Totalizando os valores dos pais fazendo varredura até chegar ao último filho
	 *
	 * ATENCAO: UTILIZADO APENAS PARA MONTAGEM DA LINHA DE TOTAIS.
	 *
	 */
	private void totalizaValores(RegistroPai registroPai, Map<String, RegistroPai> filhos) {

		// Runs two passes: first every top-level subtree is totalled internally, then each
		// top-level row, now holding its subtree sum, is added into the root. A second call on the
		// same rows would add the sums again, because the totals are written into the rows
		// themselves.
		for (String key : filhos.keySet()) {
			totalizaFilhos(filhos.get(key));
		}

		for (String key : filhos.keySet()) {
			RegistroPai filho = filhos.get(key);
			totalizarPrevistoRealizado(registroPai, filho);
		}
	}

	/**
	 * Totalizar valores dos filhos que possuem seus próprios filhos.
	 *
	 * @param registroPai
	 */
	private void totalizaFilhos(RegistroPai registroPai) {
		// Totalizando
		if (!registroPai.filhos.isEmpty()) {

			// Post-order recursion: grandchildren are folded into each child before that child is
			// added to this row. Example with synthetic rows starting null: a leaf of 2 under a
			// middle row under a top row makes the middle row 2, then the top row 2.
			for (RegistroPai filho : registroPai.filhos) {
				totalizaFilhos(filho);
			}

			for (RegistroPai filho : registroPai.filhos) {
				totalizarPrevistoRealizado(registroPai, filho);
			}
		}
	}

	protected String montarDescricao(boolean apresentaCodigo, String codigo, String descricao, FiltroEntidade entidade) throws Exception {

		// With apresentaCodigo, the code is padded left with '0' to the mask length and formatted
		// by the mask read from the entity's system parameter. This step is skipped for PlanoConta
		// and when the parameter is empty. The result is "[code] description", passed through
		// replaceNonHtmlTags.
		StringBuilder stb = new StringBuilder();

		if (apresentaCodigo) {
			if (entidade.parameterMasc != null && !"PlanoConta".equals(entidade.entity)) {
				String maskFormat = (String) MGECoreParameter.getParameter(entidade.parameterMasc);
				if (StringUtils.isNotEmpty(maskFormat)) {
					int[] mask = BuilderHierarqUtil.buildMascara(maskFormat);
					codigo = BuilderHierarqUtil.toMaskedString(mask, StringUtils.padl(codigo, BuilderHierarqUtil.maskLength(mask), '0'));
				}
			}

			stb.append("[");
			stb.append(codigo);
			stb.append("] ");
		}
		stb.append(descricao);

		return HtmlParser.replaceNonHtmlTags(stb.toString());
	}

	private void carregarDadosTemporarios(EntityFacade entityFacade, Map<String, Row> mapDados, BigDecimal codMeta, int mes) throws Exception {

		try {
			// Reads the current user's draft for this meta and month. mes -1 drops the month from
			// the key, which matches drafts saved without one.
			DynamicVO planejamentoVO = (DynamicVO) entityFacade.findEntityByPrimaryKey("PlanejamentoMetaOrcamento", new Object[] { montarPkPlanejamentoOrcamento(getResourceID(), codMeta, new BigDecimal(mes)) })
					.getValueObject();

			Map<String, Row> mapDadosTemporarios = getMapDados(planejamentoVO);

			// INICIO - INSERE OS DADOS TEMPORARIOS NO MAPA DE DADOS
			for (String key : mapDadosTemporarios.keySet()) {
				// For keys already loaded, only the PREVISTO slots are copied from the draft, so
				// realizado and official values come from the stored data. Keys that exist only in
				// the draft are added whole.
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
					row.PREVISTO13 = rowTemporario.PREVISTO13;
					row.PREVISTO14 = rowTemporario.PREVISTO14;
					row.PREVISTO15 = rowTemporario.PREVISTO15;
					row.PREVISTO16 = rowTemporario.PREVISTO16;
					row.PREVISTO17 = rowTemporario.PREVISTO17;
					row.PREVISTO18 = rowTemporario.PREVISTO18;
					row.PREVISTO19 = rowTemporario.PREVISTO19;
					row.PREVISTO20 = rowTemporario.PREVISTO20;
					row.PREVISTO21 = rowTemporario.PREVISTO21;
					row.PREVISTO22 = rowTemporario.PREVISTO22;
					row.PREVISTO23 = rowTemporario.PREVISTO23;
					row.PREVISTO24 = rowTemporario.PREVISTO24;
					row.PREVISTO25 = rowTemporario.PREVISTO25;
					row.PREVISTO26 = rowTemporario.PREVISTO26;
					row.PREVISTO27 = rowTemporario.PREVISTO27;
					row.PREVISTO28 = rowTemporario.PREVISTO28;
					row.PREVISTO29 = rowTemporario.PREVISTO29;
					row.PREVISTO30 = rowTemporario.PREVISTO30;
					row.PREVISTO31 = rowTemporario.PREVISTO31;
				} else {
					mapDados.put(key, mapDadosTemporarios.get(key));
				}
			}
			// FIM - INSERE OS DADOS TEMPORARIOS NO MAPA DE DADOS
		} catch (FinderException e) {
			// sem dados temporários para esta meta
		}
	}

	protected Row getRowPai(String entidadeDetalhe) {

		// The root row has the fixed PK "-999999999", which getRowPah and the top-level test in
		// carregarDadosEntidadeDetalhe recognise. Its path and description are the entity name,
		// and a Natureza root gets recDesp "S".
		Row rowPai = new Row();
		rowPai.descricao = entidadeDetalhe;
		rowPai.path = entidadeDetalhe;
		rowPai.setPk("-999999999");
		rowPai.analitico = "N";

		if (NATUREZA.equals(entidadeDetalhe)) {
			rowPai.recDesp = "S";
		}
		return rowPai;
	}

	/**
	 * Builds the display path by appending "&!&" and the row description to the parent's path. For
	 * example, parent path "Natureza&!&Receitas" with description "Vendas" gives
	 * "Natureza&!&Receitas&!&Vendas". Rows directly under the root start from the entity name.
	 */
	private String getRowPah(Map<String, Row> rows, Row row, String entidadeDetalhe) throws Exception {

		StringBuilder stb = new StringBuilder();

		if ("-999999999".equals(row.getPkPai())) {

			stb.append(entidadeDetalhe);
			stb.append("&!&");
			stb.append(row.descricao);

			return stb.toString();

		}

		Row rowPai = rows.get(row.getPkPai());

		// The parent must already be in rows; otherwise the row is rejected with CORE_E02493, and
		// the message includes the row's text.
		if (rowPai == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Não foi encontrado o elemento pai, verifique os filtros");
			sb.append(row.toString());
			throw SKError.registry(TSLevel.ERROR, "CORE_E02493", new BusinessException(sb.toString()));
		}

		stb.append(rowPai.path);
		stb.append("&!&");
		stb.append(row.descricao);

		return stb.toString();
	}

	protected Map<String, Row> getMapDados(DynamicVO planejamentoVO) throws Exception {

		// Parses CONFIG as JSON and deserialises its "dados" member into a map of row key to Row,
		// the structure saveRow writes. A CONFIG without "dados" throws NullPointerException.
		JsonObject dados = JsonUtils.convertStringToJsonObject(String.valueOf(planejamentoVO.asClob("CONFIG")));
		Type listType = new TypeToken<Map<String, Row>>() {
		}.getType();
		return new Gson().fromJson(dados.get("dados").toString(), listType);

	}

	/**
	 * The rows come out in the map's iteration order; for the HashMap built in saveRow that order
	 * is unspecified.
	 */
	private JsonObject getRows(Map<String, Row> mapDados) {

		JsonObject retorno = new JsonObject();

		JsonArray rowsJsonArray = new JsonArray();

		for (String key : mapDados.keySet()) {
			rowsJsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(mapDados.get(key))));
		}

		retorno.add("rows", rowsJsonArray);

		return retorno;
	}

	/**
	 * Monta a chave do row com base no seu conteúdo.
	 *
	 * @param row
	 */
	protected String montarRowKey(JsonObject filter, String detalhe, Row row) throws Exception {
		// Delegates with the row's own PK, year, recDesp and company, which are the fields saveRow
		// stamped on it.
		return montarRowKey(filter, detalhe, row.getPk(), row.ano, row.recDesp, row.codEmp);
	}

	/**
	 * Copies the filter into a string map, adds EMPPART for metas by period, and replaces a
	 * CTACTBPART code with its account number. It then sets ANO, RECDESP and the detail field to
	 * the PK before the subclass renders the key. The detail entry overwrites any filter with the
	 * same name.
	 */
	protected String montarRowKey(JsonObject filter, String detalhe, String pk, String ano, String recDesp, String codEmp) throws Exception {

		Map<String, String> mapFilter = new HashMap<String, String>();

		ObjectMapper mapper = new ObjectMapper();
		// Jackson needs every filter value to be a JSON scalar that converts to String; a nested
		// object or array makes this call throw.
		mapFilter = mapper.readValue(filter.toString(), new TypeReference<Map<String, String>>() {
		});

		if (ehMetaPorPeriodo()) {
			mapFilter.put("EMPPART", codEmp);
		}

		// An unknown account code becomes null, because getContaContabil returns null when TCBPLA
		// has no matching row.
		if (mapFilter.get("CTACTBPART") != null) {
			mapFilter.put("CTACTBPART", getContaContabil(mapFilter.get("CTACTBPART")));
		}

		mapFilter.put("ANO", ano);
		mapFilter.put("RECDESP", recDesp);
		mapFilter.put(detalhe, pk);

		return montarRowKey(mapFilter);
	}

	private String getContaContabil(String codctactb) throws Exception {
		// Looks up CTACTB for a CODCTACTB and returns null when no row matches.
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
	 * Subclasses turn the prepared filter map into the final key string; addFilterRowKey is the
	 * helper provided for appending each entry.
	 */
	protected abstract String montarRowKey(Map<String, String> mapFilter);

	protected void addFilterRowKey(String nameFilter, Map<String, String> mapFilter, StringBuilder stb) {
		// Appends name=value, preceded by "&!&" unless the builder is empty; absent names add
		// nothing. Values other than CTACTBPART have ".0" removed, so a number sent as "10.0" keys
		// the same as "10". Account numbers are kept exactly as given.
		if (mapFilter.containsKey(nameFilter)) {
			stb.append(stb.toString().isEmpty() ? "" : "&!&");
			stb.append(nameFilter);
			stb.append("=");
			if ("CTACTBPART".equals(nameFilter)) {
				stb.append(mapFilter.get(nameFilter));
			} else {
				stb.append(StringUtils.replaceString(String.valueOf(mapFilter.get(nameFilter)), ".0", ""));
			}
		}
	}

	/**
	 * Returns the reference timestamps for the year; carregarPlanejamento serialises them into
	 * "referencia".
	 */
	protected abstract Map<String, Timestamp> getMapDataReferencia(DynamicVO configMetaVO, int ano) throws Exception;

	/**
	 * Monta a chave do planejamento orçamento, baseado no código da meta e também no resourceID para ser diferente se o acesso for pela tela comercial ou contábil.
	 *
	 * @param codMeta
	 * @return
	 * @throws Exception
	 */
	protected static String montarPkPlanejamentoOrcamento(String resoureID, BigDecimal codMeta) throws Exception {
		// Overload for keys without a month.
		return montarPkPlanejamentoOrcamento(resoureID, codMeta, null);
	}

	/**
	 * The key format is resourceID&!&codMeta[&!&mes]&!&userId. For example, meta 15, month 3 and
	 * user 42 give "<resourceID>&!&15&!&3&!&42", and mes null or -1 gives
	 * "<resourceID>&!&15&!&42". The user suffix makes drafts per user and requires
	 * AuthenticationInfo.getCurrent to return a user.
	 */
	protected static String montarPkPlanejamentoOrcamento(String resoureID, BigDecimal codMeta, BigDecimal mes) throws Exception {

		StringBuilder stb = new StringBuilder();

		// Both the resource id and the meta code are required; if either is null, CORE_E02494 is
		// raised.
		if (resoureID != null && codMeta != null) {
			stb.append(resoureID);
			stb.append("&!&");
			stb.append(codMeta.toString());
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02494",
					new Exception("Para montar a chave da meta e necessário ter o resourceID da tela e o código da meta."));
		}

		if (mes != null && new BigDecimal(-1).compareTo(mes) != 0) {
			stb.append("&!&");
			stb.append(mes.toString());
		}

		stb.append("&!&");
		stb.append(AuthenticationInfo.getCurrent().getUserID().toString());

		return stb.toString();
	}

	/**
	 * Resource id used to build the draft key when loading draft values.
	 */
	protected abstract String getResourceID();

	/**
	 * True for metas keyed by period. For these metas the period value replaces ano, and EMPPART
	 * joins the row key.
	 */
	protected abstract boolean ehMetaPorPeriodo();

	/**
	 * Retorna o FiltroEntidade que refere-se ao campo detalhe.
	 *
	 * @param codMeta
	 * @param detalhe
	 * @return
	 * @throws Exception
	 */
	protected FiltroEntidade getEntidadeDetalhe(BigDecimal codMeta, String detalhe) throws Exception {

		// With detalhe, the entity map decides; without it, the configured detail entity is used.
		// A null result from either path raises CORE_E02495.
		FiltroEntidade entidadeDetalhe = detalhe != null ? getEntidades(codMeta).get(detalhe) : getEntidadeDetalhe(getConfigMetaVO(codMeta));

		if (entidadeDetalhe == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02495",
					new IllegalStateException("Erro interno: Não foi possível carregar entidade do campo detalhe"));
		}

		return entidadeDetalhe;
	}

	protected int getMaskLength(String nameParamMask) throws Exception {
		// Reads the mask format from the system parameter and returns the length that
		// BuilderHierarqUtil computes from it. The length is used to pad PKs in SQL and in
		// descriptions.
		String maskFormat = (String) MGECoreParameter.getParameter(nameParamMask);

		int maskLength = BuilderHierarqUtil.getMaskLength(BuilderHierarqUtil.buildMascara(maskFormat));

		return maskLength;
	}

	/**
	 * Retorna o SQL para buscar os dados da entidade, hierarquicamente.<br>
	 * <br>
	 * As seguintes marcações serão substituídas em tempo de execução:<br>
	 * ${NAME_PK}: código (chave primária) da entidade;<br>
	 * ${NAME_DESCRICAO}: descrição da entidade;<br>
	 * ${NAME_PK_PAI}: código da entidade pai (PK-PAI);<br>
	 * ${NAME_ANALITICA}: flag que indica se é analítica ou se exibe nulo;<br>
	 * ${NAME_GRAU}: grau (número do nível hierárquico);<br>
	 * ${NAME_TABLE}: nome da tabela física da entidade;<br>
	 * ${QUERY_ANCORA}: SQL do processo de âncora;<br>
	 * ${HIERARQUIA}: captura hierarquicamente os códigos com base na quantidade de níveis configurados na máscara e seu tamanho;<br>
	 *
	 * CONCAT é o símbolo de concatenação de string, conforme o dialeto;<br>
	 *
	 * @param jdbc - para identificar o dialeto de BD;
	 * @param expression - usada para compilar o expression para responder necessidade da tela contábil;
	 * @param fieldNamePK - nome do campo no BD que é chave;
	 * @param fieldNameDescricao - nome do campo no BD que é descrição da chave;
	 * @param fieldNamePKPai - nome do campo no BD que é chave do caso seja hierárquico;
	 * @param fieldNameAnalitica - nome do campo no BD que indica se é sintético;
	 * @param fieldNameGrau - nome do campo no BD que indica o nível hierarquico;
	 * @param tableName - nome da tabela no BD que contém os dados;
	 * @param entidadeName - nome da entidade Java; Ex.: LocalFinanceiro
	 * @param nameParamMask - nome do parâmetro de sistema da máscara hierárquica;
	 * @param instPrincipal - nome da instância principal da central de certificação; nulo para não filtrar dados;
	 * @param fieldNameAtivo - nome do campo no BD que indica se a chave está ativa ou não Ex.: LocalFinanceiro: ATIVO.
	 * @return
	 */
	protected NativeSql getQueryHierarquica(JdbcWrapper jdbc, String expression, String fieldNamePK, String fieldNameDescricao, String fieldNamePKPai, String fieldNameAnalitica,
											String fieldNameGrau, String tableName, String entidadeName, String nameParamMask, String instPrincipal, String fieldNameAtivo) throws Exception {
		// Loads the hierarchical template and fills its placeholders. The anchor and sub-anchor
		// SQL are built first because their text replaces ${QUERY_ANCORA} and
		// ${QUERY_ANCORA_INTERNA}.
		NativeSql query = new NativeSql(jdbc);

		query.loadSql(getClass(), "queDadosHierarquico.sql");

		String queryAncora = getQueryAncora(jdbc, expression, fieldNamePK, fieldNameDescricao, fieldNamePKPai, fieldNameAnalitica, fieldNameGrau, tableName, entidadeName, instPrincipal,
				fieldNameAtivo);
		String subQueryAncora = getSubQueryAncora(jdbc, nameParamMask, fieldNamePK, fieldNameAnalitica, fieldNameGrau, tableName, entidadeName, fieldNameAtivo);

		// For Natureza the NATUREZA section is uncommented and kept; for every other entity it is
		// removed.
		if (PlanejamentoOrcamentarioHelpper.NATUREZA.equals(entidadeName)) {
			query.removeSQLComment("NATUREZA");
		} else {
			query.removeSQLBlock("NATUREZA");
		}

		int maskLength = getMaskLength(nameParamMask);

		StringUtils.replaceString("${NAME_PK}", fieldNamePK, query.getSqlBuf());
		StringUtils.replaceString("${NAME_PK_LPAD}", "leftpad(CAST(QA." + fieldNamePK + " AS VARCHAR(10)), 0, " + maskLength + ")", query.getSqlBuf());
		StringUtils.replaceString("${NAME_DESCRICAO}", fieldNameDescricao, query.getSqlBuf());
		StringUtils.replaceString("${NAME_PK_PAI}", fieldNamePKPai, query.getSqlBuf());
		StringUtils.replaceString("${NAME_ANALITICA}", fieldNameAnalitica, query.getSqlBuf());
		StringUtils.replaceString("${NAME_GRAU}", fieldNameGrau, query.getSqlBuf());
		StringUtils.replaceString("${NAME_TABLE}", tableName, query.getSqlBuf());
		StringUtils.replaceString("${QUERY_ANCORA}", queryAncora, query.getSqlBuf());
		StringUtils.replaceString("${QUERY_ANCORA_INTERNA}", subQueryAncora, query.getSqlBuf());
		StringUtils.replaceString("${HIERARQUIA}", getHierarquia(fieldNamePK, nameParamMask, fieldNameGrau), query.getSqlBuf());
		// Dialect 1 concatenates strings with '+'; any other dialect uses '||'.
		StringUtils.replaceString("${CONCAT}", jdbc.getDialect() == 1 ? "+" : "||", query.getSqlBuf());
		StringUtils.replaceString("${NAME_ATIVO}", fieldNameAtivo, query.getSqlBuf());

		// 999 means no level limit. Only when this object is exactly
		// PlanejamentoOrcamentarioHelpperComercial does the limit become a CASE expression. That
		// expression reads GRAU from TGMSUB for the entity's substitute code and :CODMETA when a
		// positive level is configured, and otherwise falls back to 999. The value fills both
		// ${WHERE_GRAU} and ${NRO_GRAU}.
		String grauNumber = "999";
		if (this.getClass().getName().equals(PlanejamentoOrcamentarioHelpperComercial.class.getName())) {
			grauNumber = "CASE WHEN EXISTS(SELECT 1 FROM TGMSUB WHERE UPPER(CODCAMPO) = UPPER('" + getCampoSubstituto(entidadeName) + "')"
					+ " AND CODMETA = :CODMETA AND nullValue(GRAU,0) > 0) THEN (SELECT GRAU FROM TGMSUB WHERE UPPER(CODCAMPO) = UPPER('"
					+ getCampoSubstituto(entidadeName) + "') AND CODMETA = :CODMETA) ELSE 999 END";
		}

		String whereGrau = "WHERE GRAU <= " + grauNumber;
		StringUtils.replaceString("${WHERE_GRAU}", whereGrau, query.getSqlBuf());

		StringUtils.replaceString("${NRO_GRAU}", grauNumber, query.getSqlBuf());

		return query;
	}

	/**
	 * Este SQL servirá como âncora da consulta hierárquica<br>
	 * As seguintes marcações serão substituídas em tempo de execução:<br>
	 * ${NAME_PK}: nome do campo que é chave no BD;<br>
	 * ${NAME_DESCRICAO}: nome do campo que é descrição da chave no BD;<br>
	 * ${NAME_PK_PAI}: nome do campo que é chave do caso seja hierárquico;<br>
	 * ${NAME_ANALITICA}: flag que indica se é analítica ou se exibe nulo;<br>
	 * ${NAME_GRAU}: grau (número do nível hierárquico);<br>
	 * ${NAME_TABLE}: nome da tabela no BD que contém os dados;<br>
	 * ${NAME_ATIVO}: nome do campo no BD que indica se a chave está ativa ou não Ex.: LocalFinanceiro: ATIVO.<br>
	 *
	 * @param jdbc - para identificar o dialeto de BD;
	 * @param fieldNamePK - nome do campo no BD que é chave;
	 * @param fieldNameAnalitica - nome do campo no BD que indica se é sintético;
	 * @param fieldNameGrau - nome do campo no BD que indica o nível hierarquico;
	 * @return
	 * @throws Exception
	 */
	protected String getQueryAncora(JdbcWrapper jdbc, String expression, String fieldNamePK, String fieldNameDescricao, String fieldNamePKPai, String fieldNameAnalitica, String fieldNameGrau,
									String tableName, String entidadeName, String instPrincipal, String fieldNameAtivo) throws Exception {
		// Loads the anchor template and fills the column and table names. It then appends the
		// compiled criteria and, when instPrincipal is given, the certification filter on alias
		// QA, and returns the text for embedding.
		NativeSql query = new NativeSql(jdbc);

		query.loadSql(getClass(), "queAncora.sql");

		if (PlanejamentoOrcamentarioHelpper.NATUREZA.equals(entidadeName)) {
			query.removeSQLComment("NATUREZA");
		}

		StringUtils.replaceString("${NAME_PK}", fieldNamePK, query.getSqlBuf());
		StringUtils.replaceString("${NAME_DESCRICAO}", fieldNameDescricao, query.getSqlBuf());
		StringUtils.replaceString("${NAME_PK_PAI}", fieldNamePKPai, query.getSqlBuf());
		StringUtils.replaceString("${NAME_ANALITICA}", fieldNameAnalitica, query.getSqlBuf());
		StringUtils.replaceString("${NAME_GRAU}", fieldNameGrau, query.getSqlBuf());
		StringUtils.replaceString("${NAME_TABLE}", tableName, query.getSqlBuf());
		StringUtils.replaceString("${NAME_ATIVO}", fieldNameAtivo, query.getSqlBuf());

		// Criteria are added after placeholder replacement, so their WHERE/AND test sees the final
		// SQL text.
		this.adicionarCriteria(query, entidadeName, expression, tableName);

		if (instPrincipal != null) {
			this.adicionarFiltroCentralCertificacao(query, instPrincipal, "QA", fieldNamePK);// QA de queDadosHierarquico
		}

		return query.getSqlBuf().toString();
	}

	/**
	 * Este SQL servirá como subconsulta da âncora<br>
	 * As seguintes marcações serão substituídas em tempo de execução:<br>
	 * ${NAME_PK}: nome do campo que é chave no BD;<br>
	 * ${NAME_ANALITICA}: flag que indica se é analítica ou se exibe nulo;<br>
	 * ${NAME_TABLE}: nome da tabela no BD que contém os dados;<br>
	 * ${NAME_ATIVO}: nome do campo no BD que indica se a chave está ativa ou não Ex.: LocalFinanceiro: ATIVO.<br>
	 * ${HIERARQUIA}: captura hierarquicamente os códigos com base na quantidade de níveis configurados na máscara e seu tamanho;<br>
	 *
	 * @param jdbc - para identificar o dialeto de BD;
	 * @param nameParamMask - nome do parâmetro de sistema da máscara hierárquica;
	 * @param fieldNamePK - nome do campo no BD que é chave;
	 * @param fieldNameAnalitica - nome do campo no BD que indica se é sintético;
	 * @param fieldNameGrau - nome do campo no BD que indica o nível hierarquico;
	 * @param tableName - nome da tabela no BD que contém os dados;
	 * @return
	 * @throws Exception
	 */
	protected String getSubQueryAncora(JdbcWrapper jdbc, String nameParamMask, String fieldNamePK, String fieldNameAnalitica, String fieldNameGrau, String tableName, String entidadeName,
									   String fieldNameAtivo) throws Exception {
		// In this template ${NAME_PK} becomes alias QA's PK cast to text and left-padded to the
		// mask length, not the bare column name.
		NativeSql query = new NativeSql(jdbc);

		query.loadSql(getClass(), "queSubAncora.sql");

		if (PlanejamentoOrcamentarioHelpper.NATUREZA.equals(entidadeName)) {
			query.removeSQLComment("NATUREZA");
		}

		int maskLength = getMaskLength(nameParamMask);

		StringUtils.replaceString("${NAME_PK}", "leftpad(CAST(QA." + fieldNamePK + " AS VARCHAR(10)), 0, " + maskLength + ")", query.getSqlBuf());
		StringUtils.replaceString("${NAME_ANALITICA}", fieldNameAnalitica, query.getSqlBuf());
		StringUtils.replaceString("${NAME_TABLE}", tableName, query.getSqlBuf());
		StringUtils.replaceString("${NAME_ATIVO}", fieldNameAtivo, query.getSqlBuf());
		StringUtils.replaceString("${HIERARQUIA}", getHierarquia(fieldNamePK, nameParamMask, fieldNameGrau), query.getSqlBuf());
		StringUtils.replaceString("${CONCAT}", jdbc.getDialect() == 1 ? "+" : "||", query.getSqlBuf());

		return query.getSqlBuf().toString();
	}

	/**
	 * Obtém a lógica de recuperação da hierarquia a partir da máscara
	 *
	 * @param fieldNamePK
	 * @return
	 * @throws Exception
	 */
	protected String getHierarquia(String fieldNamePK, String nameParamMask, String fieldNameGrau) throws Exception {

		// Produces one WHEN branch per mask level; each branch takes a prefix of the padded PK
		// whose length is the running sum of the level sizes. For example, a mask array {1, 2, 3}
		// yields branches for levels 1, 2 and 3 with prefix lengths 1, 3 and 6. An empty mask
		// parameter yields an empty string.
		StringBuilder stbHierarquia = new StringBuilder();

		String maskFormat = (String) MGECoreParameter.getParameter(nameParamMask);
		if (StringUtils.isNotEmpty(maskFormat)) {
			int[] mask = BuilderHierarqUtil.buildMascara(maskFormat);

			int maskLength = this.getMaskLength(nameParamMask);

			int tamanho = 0;
			int grau = 0;

			for (int i : mask) {
				grau++;
				tamanho += i;
				stbHierarquia.append("WHEN P.");
				stbHierarquia.append(fieldNameGrau);
				stbHierarquia.append(" = ");
				stbHierarquia.append(grau);
				stbHierarquia.append("  THEN substring(");
				stbHierarquia.append("leftpad(CAST(P." + fieldNamePK + " AS VARCHAR(10)), '0', " + maskLength + ")");
				stbHierarquia.append(", 1, ");
				stbHierarquia.append(tamanho);
				stbHierarquia.append(")");
			}
		}
		return stbHierarquia.toString();
	}

	protected void adicionarFiltroCentralCertificacao(NativeSql query, String instancia, String alias, String fk) throws Exception {

		// The logged user's certification rule is appended only when it has a where clause. WHERE
		// or AND is chosen by whether the text "WHERE" already occurs anywhere in the SQL.
		CentralCertificacaoUtils.FiltroCentral filtroCertificacao = CentralCertificacaoUtils.buildRegraCentral(AuthenticationInfo.getCurrent().getUserID(), instancia, alias, fk);

		if (filtroCertificacao != null && filtroCertificacao.getWhere() != null) {
			if (query.getSqlBuf().toString().indexOf("WHERE") < 0) {
				query.appendSql(" WHERE ");
			} else {
				query.appendSql(" AND ");
			}

			query.appendSql(filtroCertificacao.getWhere());
		}
	}

	/**
	 * Overload that renames no table to an alias.
	 */
	protected void adicionarCriteria(NativeSql query, String instancia, String expression) throws Exception {
		this.adicionarCriteria(query, instancia, expression, null);
	}

	protected void adicionarCriteria(NativeSql query, String instancia, String expression, String table) throws Exception {

		if (StringUtils.isNotEmpty(expression)) {

			EntityDAO naturezaDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance(instancia);

			CriteriaCompiler criteriaCompiler = new CriteriaCompiler(naturezaDAO, expression);
			criteriaCompiler.compile();
			FinderWrapper japeFinder = criteriaCompiler.buildFinder(null, null);

			String filtro = japeFinder.getWhere();

			if (StringUtils.isNotEmpty(filtro)) {
				if ("PlanoConta".equals(instancia)) {
					filtro = StringUtils.replaceString(filtro, "TCBPLA", "F");
					StringUtils.replaceString("/*CRITERIA*/", " AND " + filtro, query.getSqlBuf());
				} else {
					if (!query.getSqlBuf().toString().contains("WHERE")) {
						query.appendSql(" WHERE ");
					} else {
						query.appendSql(" AND ");
					}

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
	 * Processa o planejamento temporário da meta e, em caso de sucesso, remove o registro temporário.
	 *
	 * @param params
	 * @param resourceID
	 * @param entityFacade
	 * @return status do processamento (N: sem planejamento, S: processado, E: erro)
	 * @throws Exception
	 */
	public JsonObject gerarMetas(JsonObject params, String resourceID, EntityFacade entityFacade) throws Exception {
		BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
		BigDecimal mes = JsonUtils.getBigDecimal(params, "mes");

		// The month is also stored in the session before processing, as carregarPlanejamento does.
		JapeSession.putProperty("mes", JsonUtils.getInt(params, "mes"));

		JsonObject js = new JsonObject();
		DynamicVO planejamentoVO = null;

		// When this user has no draft for this meta and month, the status is N and nothing else
		// happens.
		try {
			planejamentoVO = (DynamicVO) entityFacade.findEntityByPrimaryKey("PlanejamentoMetaOrcamento",
					new Object[] { montarPkPlanejamentoOrcamento(resourceID, codMeta, mes) }).getValueObject();
		} catch (FinderException e) {
			js.addProperty("status", "N");
		}

		if (planejamentoVO != null) {
			// The draft is deleted only after processing returns normally. On failure the draft
			// stays, the status is E, and msgErro carries the exception message or a default text.
			try {
				processarDadosPlanejamentoMeta(params, entityFacade, getMapDados(planejamentoVO));
				js.addProperty("status", "S");

				entityFacade.removeByCriteria(new FinderWrapper("PlanejamentoMetaOrcamento", "this.CHAVE = ?",
						new Object[] { montarPkPlanejamentoOrcamento(resourceID, codMeta, mes) }));
			} catch (Exception e) {
				e.printStackTrace();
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
	 * Processa os dados de um determinado planejamento, para atualizar as entidades referenciadas (limites de metas/orçamentos de naturezas, centros de resultado, etc...).
	 *
	 * @param params - JSON vindo via post
	 * @param entityFacade - utilizada para salvar os dados na base
	 * @param mapDados - dados inseridos via grid
	 */
	public abstract void processarDadosPlanejamentoMeta(JsonObject params, EntityFacade entityFacade, Map<String, Row> mapDados) throws Exception;

	/**
	 * Recupera as configurações necessárias para a construção da tela de acordo com a configuração da meta. O conteúdo dessas configurações é basicamente metadado.
	 *
	 * @return
	 * @throws Exception
	 */
	protected abstract ArrayList<FiltroEntidade> getFiltros(DynamicVO configMetaVO, String detalhe, JsonArray listaCampos) throws Exception;

	/**
	 * Recupera um map de entidades possíveis na tela, com as quais é possível filtrar dados.
	 *
	 * @param codMeta
	 * @return
	 * @throws Exception
	 */
	protected abstract Map<String, FiltroEntidade> getEntidades(BigDecimal codMeta) throws Exception;

	/**
	 * Retorna a entidade de configuração da meta/orçamento.
	 *
	 * @return
	 */
	protected abstract String getEntityConfigMeta();

	/**
	 * Retorna SQL para buscar dados das entidades.
	 *
	 * @param entidade - entidade alvo
	 * @param jdbc - para identificar o dialeto de BD
	 * @param expression - usada para compilar o expression para responder necessidade da tela contábil
	 *
	 * @see #getQueryHierarquica
	 * @see CriteriaCompiler
	 */
	protected abstract NativeSql getQueryEntidade(String entidade, JdbcWrapper jdbc, String expression, boolean apresentarCodigo, BigDecimal codEmp) throws Exception;

	/**
	 * Carrega os dados das entidades para serem mostrados no grid
	 *
	 * @param entityFacade
	 * @param mapDados
	 * @param codMeta
	 * @param ano
	 * @param recDesp
	 * @param entidade
	 * @param mes
	 * @throws Exception
	 */
	protected abstract void carregarDadosMetas(EntityFacade entityFacade, Map<String, Row> mapDados, BigDecimal codMeta, String ano, String recDesp, FiltroEntidade entidade, int mes)
			throws Exception;

	/**
	 * Limpa o planejamento.
	 *
	 * @param param
	 * @param resourceID
	 * @param entityFacade
	 * @return
	 * @throws Exception
	 */
	public abstract JsonElement limparPlanejamento(JsonObject param, String resourceID, EntityFacade entityFacade) throws Exception;

	/**
	 * Descartar alterações não salvas na base de dados pelo usuário
	 *
	 * @param param
	 * @param resourceID
	 * @param entityFacade
	 * @return
	 * @throws Exception
	 */
	public abstract JsonElement descartarAlteracoes(JsonObject param, String resourceID, EntityFacade entityFacade) throws Exception;

	/**
	 * Configurações das colunas do planejamento.
	 *
	 * @param param
	 * @param resourceID
	 * @param entityFacade
	 * @return
	 * @throws Exception
	 */
	public abstract JsonObject getConfiguracoesColumns(JsonObject param, String resourceID, EntityFacade entityFacade) throws Exception;

	/**
	 * Importa o planejamento anterior.
	 *
	 * @param params
	 * @param jdbc
	 * @throws Exception
	 */
	public abstract void importarPlanejamentoAnterior(JsonObject params, JdbcWrapper jdbc) throws Exception;

	/**
	 * Retorna o planejamento do ano anterior baseado no código da meta.
	 */
	protected abstract JsonElement getPlanejamentoAnoAnterior(BigDecimal codMeta, JdbcWrapper jdbc) throws Exception;

	/**
	 *
	 * @param configMetaVO
	 * @return Retorna a periodicidade da meta
	 * @throws Exception
	 */
	protected abstract Periocidade getPeriocidade(DynamicVO configMetaVO) throws Exception;

	/**
	 * Start month index used by gerarColumnsDefsMensalInicio; an empty value keeps calendar order.
	 */
	protected abstract BigDecimal getDataInicio(DynamicVO configMetaVO) throws Exception;

	public JsonObject carregarColumnsDefs(JsonObject params, EntityFacade dwfEntityFacade, String resourceId) throws Exception {
		// Returns the same two column sets as buscarConfiguracoesTela, without validating the meta
		// or building the other metadata.
		JsonObject json = new JsonObject();

		BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
		DynamicVO configMetaVO = getConfigMetaVO(codMeta);

		json.add("columnDefs", getColumnDefs(configMetaVO, false, params));
		json.add("columnDefsTotalizador", getColumnDefs(configMetaVO, true, params));

		return json;
	}

	/**
	 *
	 * Valida configurações da meta antes de carregar o grid na tela. Caso alguma validação falhe, deve disparar uma exception.
	 *
	 * @param configMetaVO
	 * @throws Exception
	 */
	protected abstract void validarConfiguracaoMeta(DynamicVO configMetaVO) throws Exception;

	/**
	 * Verifica se o campo detalhe é o selecionado como campo a detalhar o planejamento.
	 *
	 * @param configMetaVO
	 * @param detalhe
	 * @return true se é o campo detalhado ou false se não.
	 */
	protected abstract boolean ehDetalhe(DynamicVO configMetaVO, String detalhe);

	/**
	 * Retorna um objeto contendo as configurações do planejamento.
	 *
	 * @param configMetaVO
	 * @return
	 * @throws Exception
	 */
	protected abstract Configuracaoes getConfig(DynamicVO configMetaVO) throws Exception;

	/**
	 * Retorna a entidade que está sendo detalhada, informada na configuração da meta/orçamento.
	 *
	 * @param configMetaVO
	 * @return
	 * @throws Exception
	 */
	protected abstract FiltroEntidade getEntidadeDetalhe(DynamicVO configMetaVO) throws Exception;

	/**
	 * Salva um cenário do planejamento.
	 *
	 * @param params
	 * @param entityFacade - utilizado para salvar dados na base
	 */
	public abstract void salvarCenario(JsonObject params, EntityFacade entityFacade) throws Exception;

	public abstract JsonObject aplicarCenario(JsonObject params, EntityFacade entityFacade) throws Exception;

	/**
	 * Carrega os dados da entidade detalhe a partir de um cenário.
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
	public abstract void carregarDadosEntidadeModoCenario(FiltroEntidade entidade, JsonObject filter, JsonArray jsonArray, BigDecimal codMeta, String expression, JsonObject cenario,
			String detalhe) throws Exception;

	public abstract JsonObject resgatarCenario(JsonObject params, EntityFacade entityFacade, String resourceID) throws Exception;

	public abstract JsonObject getFiltrosEntidadesParaTransferencia(JsonObject params) throws Exception;

	public abstract JsonObject isSemanalOrDiaria(JsonObject params, EntityFacade entityFacade, String resourceID) throws Exception;

	/**
	 * Its result is returned as diasMes by carregarPlanejamento, which calls it with mes equal to
	 * -1 when no month was sent.
	 */
	public abstract int getDiaOrSemanasMes(String ano, int mes, BigDecimal codMeta) throws Exception;

	public abstract JsonObject importarPlanilhaOrcamentaria(JsonObject params, EntityFacade entityFacade, String resourceID) throws Exception;

	public abstract File exportarPlanilhaOrcamentaria(JsonObject params, EntityFacade entityFacade, String resourceID, File file) throws Exception;

	public abstract JsonObject buscarConfiguracoes(JsonObject params, EntityFacade entityFacade) throws Exception;

	public abstract JsonObject incluirDadosImportacaoPlanilha(JsonObject params, EntityFacade entityFacade, String resourceID) throws Exception;

	/**
	 * Retorna false quando existe agendamento de metas inativo cuja última execução não terminou com erro.
	 *
	 * @return
	 * @throws Exception
	 */
	public static boolean verificaRealizado() throws Exception {
		// Returns false as soon as one TGFTAG schedule of type MET is inactive and its last run
		// did not end with status E; with no such row the result stays true. Only the first row is
		// checked.
		JdbcWrapper jdbc = null;
		ResultSet executeQuery = null;
		boolean realizado = true;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql query = new NativeSql(jdbc);
			query.appendSql("\tSELECT\t\t\t\t\t\t\t");
			query.appendSql("\t\tNUAGENDAMENTO,\t\t\t\t");
			query.appendSql("\t\tTIPOAGE,\t\t\t\t\t");
			query.appendSql("\t\tATIVO,\t\t\t\t\t\t");
			query.appendSql("\t\tSTATUSULTEXEC\t\t\t\t");
			query.appendSql("\tFROM\t\t\t\t\t\t\t");
			query.appendSql("\t\tTGFTAG\t\t\t\t\t\t");
			query.appendSql("\tWHERE\t\t\t\t\t\t\t");
			query.appendSql("\t\tTIPOAGE = 'MET' \t\t\t");
			query.appendSql("\t\tAND ATIVO <> 'S'\t\t\t");
			query.appendSql("\t\tAND STATUSULTEXEC <> 'E'\t");

			executeQuery = query.executeQuery();

			if (executeQuery.next()) {
				realizado = false;
			}
		} finally {
			JdbcUtils.closeResultSet(executeQuery);
		}

		return realizado;
	}

}
