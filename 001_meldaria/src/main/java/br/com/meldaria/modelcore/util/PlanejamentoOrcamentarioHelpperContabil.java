/*
 * Accounting variant of the budget-planning helper, reading and writing goal values in TCBMET
 * against an accounting period rather than a calendar year. getEntidades defines four filter
 * entities per goal code, cached in the inherited entidadesFiltro map: cost center, project,
 * accounting account and company. carregarDadosMetas fills a map of Row objects keyed by a row
 * key. processarDadosPlanejamentoMeta splits those keys back into filter columns and, per period,
 * updates, creates or deletes MetaContabil records. The period list comes from
 * getReferenciasDoPeriodo, so the PREVISTOn keys, the SQL columns and the PERIODOn grid headers
 * all follow the same chronological order.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclass that fills in the base helper's hooks for accounting goals. The scenario, spreadsheet
 * and transfer hooks near the end of the class are empty and return empty results.
 */
public class PlanejamentoOrcamentarioHelpperContabil extends PlanejamentoOrcamentarioHelpper {

	/**
	 * Has no checks, so getConfiguracoesColumns accepts any configuration that getConfigMetaVO
	 * returns.
	 */
	@Override
	protected void validarConfiguracaoMeta(DynamicVO configMetaVO) throws Exception {
	}
	
	@Override
	protected Map<String, FiltroEntidade> getEntidades(BigDecimal codMeta) throws Exception {
		// Returns the cached map when one exists for this goal code, so the entities are built
		// once per codMeta and each later call sees the same instances.
		if (entidadesFiltro != null && entidadesFiltro.containsKey(codMeta) && entidadesFiltro.get(codMeta) != null) {
			return entidadesFiltro.get(codMeta);
		}
		
		// Keys are the row-key field names. On each entity, field is the flag column in the
		// configuration and the name used in row keys, and fieldMET is the matching column in
		// TCBMET.
		Map<String, FiltroEntidade> entidadesFiltroMap = new HashMap<String, FiltroEntidade>();
		
		FiltroEntidade centroResultado = new FiltroEntidade();
		centroResultado.label = "Centro de Resultado";
		centroResultado.entity = "CentroResultado";
		centroResultado.field = "CRPART";
		centroResultado.fieldMET = "CODCENCUS";
		// Only analytic, active cost centers with a non-zero code are offered.
		centroResultado.criteria = "this.CODCENCUS <> 0 and this.ANALITICO = 'S' and this.ATIVO = 'S'";
		centroResultado.parameterMasc = "MASCCENCUS";
		entidadesFiltroMap.put("CRPART", centroResultado);
		
		FiltroEntidade projeto = new FiltroEntidade();
		projeto.label = "Projeto";
		projeto.entity = "Projeto";
		projeto.field = "PROJPART";
		projeto.fieldMET = "CODPROJ";
		projeto.criteria = "this.CODPROJ <> 0 and this.ANALITICO = 'S' and this.ATIVO = 'S'";
		projeto.parameterMasc = "MASCPROJETO";
		entidadesFiltroMap.put("PROJPART", projeto);
		
		FiltroEntidade contaContabil = new FiltroEntidade();
		contaContabil.label = "Conta Contábil";
		contaContabil.entity = "PlanoConta";
		contaContabil.field = "CTACTBPART";
		contaContabil.fieldMET = "CODCTACTB";
		// Accounts must be analytic and active. They must also belong to groups 01–03, or to group
		// 04 with RECDESP set.
		contaContabil.criteria = "this.CODCTACTB <> 0 and this.ANALITICA = 'S' and this.ATIVA = 'S' and (this.CODGRUPOCTA in ('01','02','03') or (this.CODGRUPOCTA = '04' and this.RECDESP IS NOT NULL))";
		contaContabil.parameterMasc = "MASCPLANCTA";
		entidadesFiltroMap.put("CTACTBPART", contaContabil);
		
		// Company has no criteria and no mask parameter, unlike the other three entities.
		FiltroEntidade empresa = new FiltroEntidade();
		empresa.label = "Empresa";
		empresa.entity = "Empresa";
		empresa.field = "EMPPART";
		empresa.fieldMET = "CODEMP";
		entidadesFiltroMap.put("EMPPART", empresa);

		// The cache is created lazily on the first call for any goal.
		if (entidadesFiltro == null) {
			entidadesFiltro = new HashMap<BigDecimal, Map<String, FiltroEntidade>>();
		}
		
		entidadesFiltro.put(codMeta, entidadesFiltroMap);
		
		return entidadesFiltroMap;
	}
	
	/**
	 * Maps the configuration's DETALHARPOR letter to a key in getEntidades. Any letter outside C,
	 * G, R and P leaves the result null.
	 */
	@Override
	protected FiltroEntidade getEntidadeDetalhe(DynamicVO configMetaVO) throws Exception {
		FiltroEntidade entidadeDetalhe = null;
		
		String detalharPor = configMetaVO.asString("DETALHARPOR");
		if ("C".equals(detalharPor)) {
			entidadeDetalhe = getEntidades(configMetaVO.asBigDecimal("CODCCO")).get("CTACTBPART");
		} else if ("G".equals(detalharPor)) {
			entidadeDetalhe = getEntidades(configMetaVO.asBigDecimal("CODCCO")).get("GRUCTACTBPART");	
		} else if ("R".equals(detalharPor)) {
			entidadeDetalhe = getEntidades(configMetaVO.asBigDecimal("CODCCO")).get("CRPART");
		} else if ("P".equals(detalharPor)) {
			entidadeDetalhe = getEntidades(configMetaVO.asBigDecimal("CODCCO")).get("PROJPART");	
		}
		
		return entidadeDetalhe;
	}
	
	@Override
	protected Periocidade getPeriocidade(DynamicVO configMetaVO) throws Exception {
		Periocidade periocidade = null;
		String tipoPeriodo = configMetaVO.asString("PERIODIC");
				
		if ("A".equals(tipoPeriodo)) {
			periocidade = Periocidade.ANUAL;	
		} else if ("B".equals(tipoPeriodo)) {
			periocidade = Periocidade.BIMESTRAL;	
		} else if ("M".equals(tipoPeriodo)) {
			periocidade = Periocidade.MENSAL;	
		} else if ("S".equals(tipoPeriodo)) {
			periocidade = Periocidade.SEMESTRAL;			
		} else if ("T".equals(tipoPeriodo)) {
			periocidade = Periocidade.TRIMESTRAL;
		}
		
		if (periocidade == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00873", new Exception("Periocidade da meta não pode ser usado no planejamento."));
		}
		
		return periocidade;
	}
	
	@Override
	protected String getEntityConfigMeta() {
		return "ConfigContOrcamentarioContabil";
	}
	
	/**
	 * Chooses the query by entity name. Cost center and project share the hierarchical query
	 * builder, each with its own column, table and parameter names. Accounts use
	 * getQueryContaContabil, which is the only branch that uses codEmp. Any other name, Empresa
	 * included, raises CORE_E00874.
	 */
	@Override
	protected NativeSql getQueryEntidade(String entidadeDetalhe, JdbcWrapper jdbc, String expression, boolean ordenarPelaPK, BigDecimal codEmp) throws Exception {
		if ("CentroResultado".equals(entidadeDetalhe)) {
			return getQueryHierarquica(jdbc, expression, "CODCENCUS", "DESCRCENCUS", "CODCENCUSPAI", "ANALITICO", "GRAU", "TSICUS", "CentroResultado", "MASCCENCUS", null, "ATIVO");
		} else if ("PlanoConta".equals(entidadeDetalhe)) {
			return getQueryContaContabil(jdbc, expression, codEmp);
		} else if ("Projeto".equals(entidadeDetalhe)) {
			return getQueryHierarquica(jdbc, expression, "CODPROJ", "ABREVIATURA", "CODPROJPAI", "ANALITICO", "GRAU", "TCSPRJ", "Projeto", "MASCPROJETO", null, "ATIVO");
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00874", new Exception("Planejamento Orçamento não esta preparado para a Entidade " + entidadeDetalhe + " como detalhe."));
		}
	}
	
	/**
	 * Clears the saved plan: it deletes this goal's TCBMET rows for one accounting period and
	 * company, then drops the pending planning record.
	 */
	@Override
	public JsonElement limparPlanejamento(JsonObject param, String resourceID, EntityFacade dwfEntityFacade) throws Exception {
		BigDecimal codMeta = JsonUtils.getBigDecimal(param, "codMeta");
		// The period arrives under the "periodo" key here and in processarDadosPlanejamentoMeta,
		// while getConfiguracoesColumns reads it from "codPeriodo".
		BigDecimal codPeriodo = JsonUtils.getBigDecimal(param, "periodo");
		BigDecimal codEmp = JsonUtils.getBigDecimal(param, "codEmp");
		
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		NativeSql deleteTGMMET = null;
		JsonObject js = new JsonObject();
		try {
			deleteTGMMET = new NativeSql(jdbcWrapper);
			deleteTGMMET.appendSql("DELETE FROM TCBMET WHERE CODCCO = :CODCCO AND NUPERIODOCTB = :CODPERIODO AND CODEMP = :CODEMP");
			deleteTGMMET.setNamedParameter("CODCCO", codMeta);
			deleteTGMMET.setNamedParameter("CODPERIODO", codPeriodo);
			deleteTGMMET.setNamedParameter("CODEMP", codEmp);
			deleteTGMMET.executeUpdate();
			
			deletaPlanejamento(codMeta, dwfEntityFacade);
			
			js.addProperty("msg", "Planejamento foi excluido com sucesso");
		} finally {
			NativeSql.releaseResources(deleteTGMMET);
			jdbcWrapper.closeSession();
		}
		
		return js;
	}
	
	@Override
	public JsonElement descartarAlteracoes(JsonObject param, String resourceID, EntityFacade dwfEntityFacade) throws Exception {
		BigDecimal codigo = JsonUtils.getBigDecimal(param, "codMeta");
		JsonObject js = new JsonObject();
		
		deletaPlanejamento(codigo, dwfEntityFacade);
		js.addProperty("msg", "Alterações foram descartadas com sucesso");
		
		return js;
	}
	
	/**
	 * Removes the PlanejamentoMetaOrcamento rows whose CHAVE is built from the same resource ID
	 * that getResourceID returns, plus the goal code.
	 */
	private void deletaPlanejamento(BigDecimal codigo, EntityFacade dwfEntityFacade) throws Exception {
		dwfEntityFacade.removeByCriteria(new FinderWrapper("PlanejamentoMetaOrcamento", "this.CHAVE = ?", new Object[] { montarPkPlanejamentoOrcamento("br.com.meldaria.PlanejamentoOrcamentarioContabil", codigo) }));
	}
	
	/**
	 * Left empty for accounting goals.
	 */
	@Override
	public void importarPlanejamentoAnterior(JsonObject param, JdbcWrapper jdbc) throws Exception {
		
	}
	
	@Override
	public JsonElement getPlanejamentoAnoAnterior(BigDecimal codMeta, JdbcWrapper jdbc) throws Exception {
		return null;
	}
	
	@Override
	protected ArrayList<FiltroEntidade> getFiltros(DynamicVO configMetaVO, String detalhe, JsonArray listaCampos) throws Exception {
		ArrayList<FiltroEntidade> filtros = new ArrayList<FiltroEntidade>();
		
		Map<String, FiltroEntidade> entidadesDisponiveis = getEntidades(configMetaVO.asBigDecimal("CODCCO"));
		if(detalhe == null){
			detalhe = getEntidadeDetalhe(configMetaVO).field;
		}
		
		for (String key : entidadesDisponiveis.keySet()) {
			FiltroEntidade entidade = entidadesDisponiveis.get(key);
			if (configMetaVO.asBoolean(entidade.field) && !detalhe.equals(entidade.field)) {
				filtros.add(entidade);
			}
		}
		
		return filtros;
	}

	@Override
	protected void carregarDadosMetas(EntityFacade entityFacade, Map<String, Row> mapDados, BigDecimal codMeta, String ano, String recDesp, FiltroEntidade entidade, int mes) throws Exception{
		JdbcWrapper jdbc = null;
		// Buscar a configuração conforme o cod Meta
		DynamicVO configMetaVO = getConfigMetaVO(codMeta);
		// Busca o periodo contabil informado.
		DynamicVO periodoContabilVO = getPeriodoContabilVO(new BigDecimal(ano));
		
		try {
			jdbc = entityFacade.getJdbcWrapper();
			NativeSql queTCBMET = new NativeSql(jdbc);
			// The SQL comes from the class-path resource queDadosTCBMET.sql and holds an
			// ${INTERVALOS} placeholder that is filled below.
			queTCBMET.loadSql(this.getClass(), "queDadosTCBMET.sql");
			queTCBMET.setNamedParameter("CODCCO", codMeta);
			queTCBMET.setNamedParameter("DTINICIAL", periodoContabilVO.asTimestamp("INICIOPERIODO"));
			queTCBMET.setNamedParameter("DTFINAL", periodoContabilVO.asTimestamp("FIMPERIODO"));
			// Keys are PREVISTO1..PREVISTOn in chronological order of the period's references.
			Map<String, Timestamp> referencias = getMapDataReferenciaPorPeriodo(configMetaVO, periodoContabilVO);
			
			int aux = 0;
			// Aplica a lista de datas na query e separa os intervalos do PREVISTO e REALIZADO de acordo com o periodo.
			StringBuilder stbIntervalos = new StringBuilder();
			// For each key PREVISTOk this emits two columns, PREVISTOk and REALIZADOk. Each sums
			// its column for rows whose DTREF equals the bind DTPERIODOk, and DTPERIODOk is bound
			// to that period's date. Columns are matched by name, so the HashMap's iteration order
			// does not matter. aux ends as the number of periods.
			for (String key : referencias.keySet()) {
				aux++;
				String chavePrevisto = key;
				String chaveRealizado = StringUtils.replaceString(chavePrevisto, "PREVISTO", "REALIZADO");
				String chaveDtPeriodo = StringUtils.replaceString(chavePrevisto, "PREVISTO", "DTPERIODO");
				StringBuilder stb = new StringBuilder();
				stb.append(", SUM(CASE WHEN MET.DTREF =  :");
				stb.append(chaveDtPeriodo);
				stb.append(" THEN MET.PREVISTO ELSE NULL END) AS ");
				stb.append(chavePrevisto);
				stb.append(", SUM(CASE WHEN MET.DTREF = :");
				stb.append(chaveDtPeriodo);
				stb.append(" THEN MET.REALIZADO ELSE NULL END) AS ");
				stb.append(chaveRealizado);
				stb.append(" ");
				stbIntervalos.append(stb.toString());
				queTCBMET.setNamedParameter(chaveDtPeriodo, referencias.get(key));
			}
			// Puts the generated column list into the loaded SQL buffer in place of ${INTERVALOS}.
			StringUtils.replaceString("${INTERVALOS}", stbIntervalos.toString(), queTCBMET.getSqlBuf());
			
			// Verifica se e meta de Desp para fazer as montagens necessarias na query.
			if ("R".equals(recDesp)) {
				queTCBMET.removeSQLComment("RECEITA");
			}else {
				queTCBMET.removeSQLComment("DESPESA");
			}
			
			ResultSet rsQueTCBMET = queTCBMET.executeQuery();
			while(rsQueTCBMET.next()) {
				Row row = new Row();
				// PREVISTOk and PREVISTOOFICIALk both start from the loaded value.
				row.PREVISTO1 = row.PREVISTOOFICIAL1 = rsQueTCBMET.getBigDecimal("PREVISTO1");
				row.REALIZADO1 = rsQueTCBMET.getBigDecimal("REALIZADO1");
				
				// Columns are read only up to aux, because the query has only that many pairs and
				// reading an absent column would fail. Example: a semestral goal over one full
				// year gives aux = 2, so pairs 1 and 2 are read and slots 3–12 stay null.
				if (aux >= 2) {
					row.PREVISTO2 = row.PREVISTOOFICIAL2 = rsQueTCBMET.getBigDecimal("PREVISTO2");
					row.REALIZADO2 = rsQueTCBMET.getBigDecimal("REALIZADO2");
				}
				
				if (aux >= 3) {
					row.PREVISTO3 = row.PREVISTOOFICIAL3 = rsQueTCBMET.getBigDecimal("PREVISTO3");
					row.REALIZADO3 = rsQueTCBMET.getBigDecimal("REALIZADO3");
				}
				
				if (aux >= 4) {
					row.PREVISTO4 = row.PREVISTOOFICIAL4 = rsQueTCBMET.getBigDecimal("PREVISTO4");
					row.REALIZADO4 = rsQueTCBMET.getBigDecimal("REALIZADO4");
				}
				
				if (aux >= 5) {
					row.PREVISTO5 = row.PREVISTOOFICIAL5 = rsQueTCBMET.getBigDecimal("PREVISTO5");
					row.REALIZADO5 = rsQueTCBMET.getBigDecimal("REALIZADO5");
				}
				
				if (aux >= 6) {
					row.PREVISTO6 = row.PREVISTOOFICIAL6 = rsQueTCBMET.getBigDecimal("PREVISTO6");
					row.REALIZADO6 = rsQueTCBMET.getBigDecimal("REALIZADO6");
				}
				
				if (aux >= 7) {
					row.PREVISTO7 = row.PREVISTOOFICIAL7 = rsQueTCBMET.getBigDecimal("PREVISTO7");
					row.REALIZADO7 = rsQueTCBMET.getBigDecimal("REALIZADO7");
				}
				
				if (aux >= 8) {
					row.PREVISTO8 = row.PREVISTOOFICIAL8 = rsQueTCBMET.getBigDecimal("PREVISTO8");
					row.REALIZADO8 = rsQueTCBMET.getBigDecimal("REALIZADO8");
				}
				
				if (aux >= 9) {
					row.PREVISTO9 = row.PREVISTOOFICIAL9 = rsQueTCBMET.getBigDecimal("PREVISTO9");
					row.REALIZADO9 = rsQueTCBMET.getBigDecimal("REALIZADO9");
				}
				
				if (aux >= 10) {
					row.PREVISTO10 = row.PREVISTOOFICIAL10 = rsQueTCBMET.getBigDecimal("PREVISTO10");
					row.REALIZADO10 = rsQueTCBMET.getBigDecimal("REALIZADO10");
				}
				
				if (aux >= 11) {
					row.PREVISTO11 = row.PREVISTOOFICIAL11 = rsQueTCBMET.getBigDecimal("PREVISTO11");
					row.REALIZADO11 = rsQueTCBMET.getBigDecimal("REALIZADO11");
				}
				
				if (aux >= 12) {
					row.PREVISTO12 = row.PREVISTOOFICIAL12 = rsQueTCBMET.getBigDecimal("PREVISTO12");
					row.REALIZADO12 = rsQueTCBMET.getBigDecimal("REALIZADO12");
				}
				
				// Cria a RowKey 
				mapDados.put(montarRowKeyTCBMET(rsQueTCBMET, ano), row);
			}
		} finally {
			// Closes the session even when the query or reading a row throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Rebuilds the row key from the result row. ANO and RECDESP are always set. A company, project
	 * or cost center is added only when non-zero, and getDouble returns 0 for SQL NULL, so nulls
	 * are skipped too. The account is compared as the string "0" instead. Example: EMPPART 1,
	 * CTACTBPART "0", PROJPART 0, CRPART 10 gives a key with ANO, RECDESP, CRPART and EMPPART.
	 */
	private String montarRowKeyTCBMET(ResultSet rsQueTCBMET, String ano) throws SQLException {
		Map<String, String> mapFilter = new HashMap<String, String>();
		mapFilter.put("ANO", ano);
		mapFilter.put("RECDESP", rsQueTCBMET.getString("RECDESP"));
		if (rsQueTCBMET.getDouble("EMPPART") != 0) {
			mapFilter.put("EMPPART", rsQueTCBMET.getString("EMPPART"));
		}
		
		if (!"0".equals(rsQueTCBMET.getString("CTACTBPART"))) {
			mapFilter.put("CTACTBPART", rsQueTCBMET.getString("CTACTBPART"));
		}
		
		if (rsQueTCBMET.getDouble("PROJPART") != 0) {
			mapFilter.put("PROJPART", rsQueTCBMET.getString("PROJPART"));
		}
		
		if (rsQueTCBMET.getDouble("CRPART") != 0) {
			mapFilter.put("CRPART", rsQueTCBMET.getString("CRPART"));
		}
		
		return montarRowKey(mapFilter);
	}
	
	@Override
	protected String getResourceID() {
		return "br.com.meldaria.PlanejamentoOrcamentarioContabil";
	}
	
	@Override
	protected String montarRowKey(Map<String, String> mapFilter) {
		StringBuilder stbKey = new StringBuilder();
		
		// ANO SEMPRE DEVE SER O PRIMEIRO FILTRO PARA PERMITIR A MANUTENCAO DO CONTROLE DO CAMPO REMOVER DO  GRID.
		// VERIFICAR TODOS METODOS QUE UTILIZAM A ROWKEY.
		addFilterRowKey("ANO", mapFilter, stbKey);
		addFilterRowKey("RECDESP", mapFilter, stbKey);
		addFilterRowKey("CRPART", mapFilter, stbKey);
		addFilterRowKey("PROJPART", mapFilter, stbKey);
		addFilterRowKey("CTACTBPART", mapFilter, stbKey);
		addFilterRowKey("EMPPART", mapFilter, stbKey);
		addFilterRowKey("GRUCTACTBPART", mapFilter, stbKey);
		
		return stbKey.toString();
	}
	
	@Override
	public void processarDadosPlanejamentoMeta(JsonObject params, EntityFacade entityFacade, Map<String, Row> mapDados) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql deleteTGMMET = null;
				
		try {
			jdbc = entityFacade.getJdbcWrapper();
							
			BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
			BigDecimal codPeriodo = JsonUtils.getBigDecimal(params, "periodo");
			BigDecimal codEmp = JsonUtils.getBigDecimal(params, "codEmp");
			// Same PREVISTOn to reference-date map that carregarDadosMetas uses, so the Row field
			// names line up with these keys.
			Map<String, Timestamp> periodos = getMapDataReferenciaPorPeriodo(getConfigMetaVO(codMeta), codPeriodo);
			StringBuffer where = null;
			
			Map<String, FiltroEntidade> entidadeMap = this.getEntidades(codMeta);
								
			for (String key : mapDados.keySet()) {
				String recDesp = null;
				Map<String, Object> atributosFiltro = new HashMap<String, Object>();
				
				// Reads the key as '#'-separated name=value pairs. ANO is skipped, and RECDESP is
				// taken apart, with an empty value becoming null. Names with no entity are
				// ignored, and every other value becomes a TCBMET filter column.
				for (String campo : key.split("#")) {
					String[] campoValor = campo.split("=");
					String nomeCampo = campoValor[0];
					
					if ("RECDESP".equals(nomeCampo)) {
						recDesp = StringUtils.getEmptyAsNull(campoValor[1]);
					} else if ("ANO".equals(nomeCampo)) {
						continue;
					} else {
						FiltroEntidade entidade = entidadeMap.get(nomeCampo);
						// The row key holds the account code, not its id. It is resolved to
						// CODCTACTB in TCBPLA under the company that owns the chart of accounts
						// (CODEMPPLACTA), and an unknown code raises CORE_E00875.
						if (entidade != null && "PlanoConta".equals(entidade.entity)) {
							ResultSet rsQueCodCtaCtb = null;
							try {
								NativeSql queCodCtaCtb = new NativeSql(entityFacade.getJdbcWrapper());
								queCodCtaCtb.appendSql("SELECT CODCTACTB ");
								queCodCtaCtb.appendSql("FROM TCBPLA ");
								queCodCtaCtb.appendSql(" WHERE CODEMP = (SELECT EMP.CODEMPPLACTA ");
								queCodCtaCtb.appendSql(" 				 FROM TCBEMP EMP ");
								queCodCtaCtb.appendSql(" 				 WHERE EMP.CODEMP = :CODEMP) ");
								queCodCtaCtb.appendSql("      AND CTACTB = :CTACTB");
								queCodCtaCtb.setNamedParameter("CODEMP", codEmp);
								queCodCtaCtb.setNamedParameter("CTACTB", campoValor[1]);
	
								rsQueCodCtaCtb = queCodCtaCtb.executeQuery();
								if (rsQueCodCtaCtb.next()) {
									atributosFiltro.put(entidade.fieldMET, rsQueCodCtaCtb.getBigDecimal("CODCTACTB"));
								} else {
									throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00875", new Exception("Conta Contábil " + campoValor[1] + " da Empresa " + codEmp.toString() + " não foi encontrada."));
								}
							} finally {
								rsQueCodCtaCtb.close();
							}
						} else if (entidade != null) {
							// Other entities hold numeric codes, which are parsed straight to
							// BigDecimal.
							atributosFiltro.put(entidade.fieldMET, BigDecimalUtil.valueOf(campoValor[1]));
						}
					}
				}
				
				// Every key must carry a non-empty RECDESP, otherwise CORE_E00876 stops the whole
				// save.
				if (recDesp == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00876", new Exception("Erro interno, 'Tipo Meta' não foi informado no planejamento."));
				}
				
				Row row = mapDados.get(key);
				Iterator<Map.Entry<String, Timestamp>> it = periodos.entrySet().iterator();

				while(it.hasNext()) {
					Map.Entry<String, Timestamp> entry = it.next();
					
					Timestamp dtRef = entry.getValue();
					// Bind values are in the order CODCCO, DTREF, RECDESP, then the filter values.
					// They must follow the placeholders of the shared WHERE clause.
					ArrayList<Object> valoresFiltro = new ArrayList<Object>();
					
					valoresFiltro.add(codMeta);
					valoresFiltro.add(dtRef);
					valoresFiltro.add(recDesp);
					valoresFiltro.addAll(atributosFiltro.values());

					// The WHERE text and delete statement are built only once, from the first
					// row's filter names, and reused for every row and period. Every key therefore
					// needs the same filter fields for the values to match the placeholders.
					if(where == null) {
						where = new StringBuffer();
						where.append(" CODCCO = ? ");
						where.append(" AND DTREF = ? ");
						where.append(" AND RECDESP = ? ");
						Iterator<String> iteMet = atributosFiltro.keySet().iterator();
						while(iteMet.hasNext()) {
							where.append(" AND ").append(iteMet.next()).append(" =  ?");
						}
						
						deleteTGMMET = new NativeSql(jdbc);
						// Deletes are reused and batched in groups of 100. The remainder is sent
						// by flushBatchTail after the loop.
						deleteTGMMET.setReuseStatements(true);
						deleteTGMMET.appendSql("DELETE FROM TCBMET WHERE ");
						deleteTGMMET.appendSql(where.toString());
						deleteTGMMET.setBatchUpdateSize(100);
					}
														
					// Reads the Row field named after the period key through reflection, e.g.
					// PREVISTO3. Row must declare a field for every key the period map can
					// produce.
					Field field = row.getClass().getDeclaredField(entry.getKey());
					BigDecimal previsto = (BigDecimal) field.get(row);

					// A non-null value is written. A null value deletes the stored row only when
					// the row's remover text contains this period's key.
					if (previsto != null) {
						incluirAlterarMetaContabil(entityFacade, codMeta, dtRef, atributosFiltro, previsto, where.toString(), valoresFiltro, recDesp, codEmp, codPeriodo);
					} else if (StringUtils.getEmptyAsNull(row.remover) != null && row.remover.indexOf(entry.getKey()) > -1) { 
						deleteTGMMET.cleanParameters();
						deleteTGMMET.addParameter(valoresFiltro);
						deleteTGMMET.executeUpdate();
					}
				}
			}
			
			if (deleteTGMMET != null) {
				deleteTGMMET.flushBatchTail();
			}
		} finally {
			NativeSql.releaseResources(deleteTGMMET);
			// The session is closed in finally, after the statement is released.
			jdbc.closeSession();
		}
	}
	
	@Override
	protected Map<String, Timestamp> getMapDataReferencia(DynamicVO configMetaVO, int ano) throws Exception {
		Map<String, Timestamp> periodos = new HashMap<String, Timestamp>();
		
		Periocidade periocidade = getPeriocidade(configMetaVO);
		int periodo = 0;
		if (Periocidade.MENSAL.equals(periocidade)) {
			periodo = 1;
		} else if (Periocidade.BIMESTRAL.equals(periocidade)) {
			periodo = 2;
		} else if (Periocidade.TRIMESTRAL.equals(periocidade)) {
			periodo = 3;
		} else if (Periocidade.QUADRIMESTRAL.equals(periocidade)) {
			periodo = 4;
		} else if (Periocidade.SEMESTRAL.equals(periocidade)) {
			periodo = 6;
		} else if (Periocidade.ANUAL.equals(periocidade)) {
			periodo = 12;
		}
		
		int aux = 1;
		for (int i = 0; i < 12; i = i+periodo) {
			periodos.put("PREVISTO" + aux, TimeUtils.buildData(1, i, ano));
			aux++;
		}
		
		return periodos;
	}
	
	/**
	 * Loads the accounting period by its code, then builds the reference map from it.
	 */
	protected Map<String, Timestamp> getMapDataReferenciaPorPeriodo(DynamicVO configMetaVO, BigDecimal codPeriodo) throws Exception {
		DynamicVO periodoContabilVO = getPeriodoContabilVO(codPeriodo);
		return getMapDataReferenciaPorPeriodo(configMetaVO, periodoContabilVO);
	}
	
	/**
	 * Numbers the references from getReferenciasDoPeriodo in order, so PREVISTOk is the k-th
	 * chronological reference and lines up with header PERIODOk from getColumnDefsPorPeriodo.
	 */
	protected Map<String, Timestamp> getMapDataReferenciaPorPeriodo(DynamicVO configMetaVO, DynamicVO periodoContabilVO) throws Exception {
		Map<String, Timestamp> periodos = new HashMap<String, Timestamp>();
		
		Periocidade periocidade = getPeriocidade(configMetaVO);
		List<Timestamp> referencias = getReferenciasDoPeriodo(periocidade, periodoContabilVO);
		
		int order = 1;
		for (Timestamp referencia : referencias) {
			periodos.put("PREVISTO" + order, referencia);
			order++;
		}
		
		return periodos;
	}

	private DynamicVO getPeriodoContabilVO(BigDecimal codPeriodo) throws Exception {
		// Looks up PeriodoContabil by primary key; its INICIOPERIODO and FIMPERIODO drive every
		// period list in this class.
		return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("PeriodoContabil", new Object[] { codPeriodo });
	}
	
	/**
	 * Upserts one MetaContabil record. It searches with the shared WHERE text and its bind values.
	 * If any match, only the first one gets the new PREVISTO and DHALTER. Otherwise a new record
	 * is created for the period.
	 */
	private void incluirAlterarMetaContabil(EntityFacade entityFacade, BigDecimal codMeta, Timestamp dtRef, Map<String, Object> atributosFiltro, BigDecimal valor, 
			String where, ArrayList<Object> valoresFiltro, String recDesp, BigDecimal codEmp, BigDecimal codPeriodo) throws Exception {
		
		FinderWrapper finder = new FinderWrapper("MetaContabil", where, valoresFiltro.toArray());
		
		Collection<PersistentLocalEntity> metasVO = entityFacade.findByDynamicFinder(finder);

		if (!metasVO.isEmpty()) {
			// Altera a meta para o valor que esta na tela.
			PersistentLocalEntity persistentMeta = metasVO.iterator().next();
			DynamicVO metaVO = (DynamicVO) persistentMeta.getValueObject();
			metaVO.setProperty("PREVISTO", valor);
			metaVO.setProperty("DHALTER", TimeUtils.getNow());
			persistentMeta.setValueObject((EntityVO) metaVO);
		} else {
			// Inclui uma nova meta para o mes informado.
			entityFacade.createEntity("MetaContabil",(EntityVO) criarMetaContabil(entityFacade, atributosFiltro, recDesp, valor, codMeta, dtRef, codPeriodo));
		}
	}
	
	/**
	 * Starts from the entity's default value object and sets the key columns, the value, the
	 * change time and the accounting period. It then copies each filter column except RECDESP, so
	 * the recDesp argument is what gets stored.
	 */
	private DynamicVO criarMetaContabil(EntityFacade entityFacade, Map<String, Object> atributosFiltro, String recDesp, BigDecimal valor, BigDecimal codMeta, Timestamp dtRef, BigDecimal codPeriodo) throws Exception {
		DynamicVO metaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("MetaContabil");
		metaVO.setProperty("DTREF", dtRef);
		metaVO.setProperty("PREVISTO", valor);
		metaVO.setProperty("CODCCO", codMeta);
		metaVO.setProperty("DHALTER", TimeUtils.getNow());
		metaVO.setProperty("RECDESP", recDesp);
		metaVO.setProperty("NUPERIODOCTB", codPeriodo);
		Iterator<String> iteMet = atributosFiltro.keySet().iterator();
		while(iteMet.hasNext()) {
			String campoTGMMET = iteMet.next();
			if ("RECDESP".equals(campoTGMMET)) {
				continue;
			}
			metaVO.setProperty(campoTGMMET, atributosFiltro.get(campoTGMMET));
		}
		
		return metaVO;
	}
	
	@Override
	protected boolean ehDetalhe(DynamicVO configMetaVO, String detalhe) {
		return configMetaVO.asBoolean(detalhe);
	}
	
	/**
	 * Builds one column group per reference. Each takes its label from getPeriodo and the field id
	 * PERIODO1..n, and its children come from getColumnDefsChildrens with the same order number.
	 * Each ColumnDefs goes through Gson into a JsonObject. Only the main grid, not the totalizer,
	 * gets the extra total column.
	 */
	private JsonElement getColumnDefsPorPeriodo(DynamicVO configMetaVO, boolean totalizador, BigDecimal codEmp, BigDecimal codPeriodo) throws Exception {
		JsonArray jsonArray = new JsonArray();
		
		Periocidade periocidade = getPeriocidade(configMetaVO);
		DynamicVO periodoContabilVO = getPeriodoContabilVO(codPeriodo);
		List<String> periodo = getPeriodo(periocidade, periodoContabilVO);
		
		int order = 1;
		for (String columnName : periodo) {
			ColumnDefs column = new ColumnDefs(columnName, "PERIODO" + String.valueOf(order));
			column.setChildren(getColumnDefsChildrens(order, totalizador));
			jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(column)));
			order++;
		}
		
		if (!totalizador) {
			addColumnDefsTotal(jsonArray, totalizador);
		}

		return jsonArray;
	}
	
	/**
	 * Turns each reference into a label, using Calendar's 0-based month. Semestral, quadrimestral,
	 * trimestral and bimestral get "n º <name>" by month range, and any other periodicity gets the
	 * month name. The year is appended. Example: a trimestral reference in July has mes 6, which
	 * falls in the mes <= 8 branch, giving "3 º Trimestre de " plus its year.
	 */
	private List<String> getPeriodo(Periocidade periocidade, DynamicVO periodoContabilVO) {
		List<String> periodo = new ArrayList<String>();
		List<Timestamp> referencias = getReferenciasDoPeriodo(periocidade, periodoContabilVO);
		for (Timestamp referencia : referencias) {
			Calendar referenciaCal = GregorianCalendar.getInstance();
			referenciaCal.setTimeInMillis(referencia.getTime());
			
			int mes = referenciaCal.get(GregorianCalendar.MONTH);
			StringBuilder stbReferencia = new StringBuilder();
						
			if (Periocidade.SEMESTRAL.equals(periocidade)) {
				if (mes <= 5){
					stbReferencia.append("1 º ");
				} else {
					stbReferencia.append("2 º ");
				}
				
				stbReferencia.append("Semestre");
			} else if (Periocidade.QUADRIMESTRAL.equals(periocidade)) {
				if (mes <= 3){
					stbReferencia.append("1 º ");
				} else if (mes <= 7) {
					stbReferencia.append("2 º ");
				} else {
					stbReferencia.append("3 º ");
				}
				
				stbReferencia.append("Quadrimestre");
			} else if (Periocidade.TRIMESTRAL.equals(periocidade)) {
				if (mes <= 2){
					stbReferencia.append("1 º ");
				} else if (mes <= 5) {
					stbReferencia.append("2 º ");
				} else if (mes <= 8) {
					stbReferencia.append("3 º ");
				} else {
					stbReferencia.append("4 º ");
				}
				
				stbReferencia.append("Trimestre");
			} else if (Periocidade.BIMESTRAL.equals(periocidade)) {
				if (mes <= 1){
					stbReferencia.append("1 º ");
				} else if (mes <= 3){
					stbReferencia.append("2 º ");
				} else if (mes <= 5){
					stbReferencia.append("3 º ");
				} else if (mes <= 7){
					stbReferencia.append("4 º ");
				} else if (mes <= 9){
					stbReferencia.append("5 º ");
				} else {
					stbReferencia.append("6 º ");
				}
				
				stbReferencia.append("Bimestre");
			} else {
				if (mes == Calendar.JANUARY) {
					stbReferencia.append("Janeiro");
				} else if (mes == Calendar.FEBRUARY) {
					stbReferencia.append("Fevereiro");
				} else if (mes == Calendar.MARCH) {
					stbReferencia.append("Março");
				} else if (mes == Calendar.APRIL) {
					stbReferencia.append("Abril");
				} else if (mes == Calendar.MAY) {
					stbReferencia.append("Maio");
				} else if (mes == Calendar.JUNE) {
					stbReferencia.append("Junho");
				} else if (mes == Calendar.JULY) {
					stbReferencia.append("Julho");
				} else if (mes == Calendar.AUGUST) {
					stbReferencia.append("Agosto");
				} else if (mes == Calendar.SEPTEMBER) {
					stbReferencia.append("Setembro");
				} else if (mes == Calendar.OCTOBER) {
					stbReferencia.append("Outubro");
				} else if (mes == Calendar.NOVEMBER) {
					stbReferencia.append("Novembro");
				} else {
					stbReferencia.append("Dezembro");
				}
			}
			
			stbReferencia.append(" de ");
			stbReferencia.append(referenciaCal.get(Calendar.YEAR));
			
			periodo.add(stbReferencia.toString());
		}
		
		return periodo;
	}
	
	/**
	 * Splits the accounting period into calendar years. The first year starts at the start month,
	 * middle years run 0..11, and the last year ends at the end month. Example: a monthly goal
	 * from March of one year to February of the next gives months 2..11 and then 0..1, twelve
	 * references in all.
	 */
	private List<Timestamp> getReferenciasDoPeriodo(Periocidade periocidade, DynamicVO periodoContabilVO) {
		List<Timestamp> referencias = new ArrayList<Timestamp>();
		Timestamp dtInicio = periodoContabilVO.asTimestamp("INICIOPERIODO");
		Calendar calInicial = GregorianCalendar.getInstance();
		calInicial.setTimeInMillis(dtInicio.getTime());
		int mesInicial = calInicial.get(GregorianCalendar.MONTH);
		int anoInicial = calInicial.get(GregorianCalendar.YEAR);
		
		Timestamp dtFim = periodoContabilVO.asTimestamp("FIMPERIODO");
		Calendar calFinal = GregorianCalendar.getInstance();
		calFinal.setTimeInMillis(dtFim.getTime());
		int mesFinal = calFinal.get(GregorianCalendar.MONTH);
		int anoFinal = calFinal.get(GregorianCalendar.YEAR);
		
		for (int anoCurrent = anoInicial; anoCurrent <= anoFinal; ++anoCurrent) {
			// Only the first year starts mid-year and only the last year ends early. A period
			// inside one year uses both its start and end months.
			int mesInicialAnoCurrent = anoCurrent > anoInicial ? 0 : mesInicial;
			int mesFinalAnoCurrent = anoCurrent < anoFinal ? 11 : mesFinal;
			referencias.addAll(getIntervaloPeriodoContabil(mesInicialAnoCurrent, mesFinalAnoCurrent, anoCurrent, periocidade));
		}
		
		return referencias;
	}
	
	/**
	 * Walks month blocks from January in steps of the interval length. Any periodicity other than
	 * the four listed uses a step of one month, and the loop stops once the block start passes
	 * month 11.
	 */
	private List<Timestamp> getIntervaloPeriodoContabil(int mesInicial, int mesFinal,  int ano, Periocidade periocidade) {
		List<Timestamp> intervalos = new ArrayList<Timestamp>();
		int qtdMesesIntervalo = 1;
		
		if (Periocidade.BIMESTRAL.equals(periocidade)) {
			qtdMesesIntervalo = 2;
		} else if (Periocidade.TRIMESTRAL.equals(periocidade)) {
			qtdMesesIntervalo = 3;
		}  else if (Periocidade.QUADRIMESTRAL.equals(periocidade)) {
			qtdMesesIntervalo = 4;
		} else if (Periocidade.SEMESTRAL.equals(periocidade)) {
			qtdMesesIntervalo = 6;
		} 
		
		int mesCurrent = 0;
		do {
			adicionarIntervalo(mesInicial, mesCurrent, mesFinal, ano, intervalos, periocidade, qtdMesesIntervalo);
			mesCurrent += qtdMesesIntervalo;
		} while (mesCurrent <= 11);
		
		return intervalos;
	}
	
	private void adicionarIntervalo(int mesInical, int mesCurrent, int mesFinal, int ano, List<Timestamp> referencias, Periocidade periocidade, int qtdMesesIntervalo) {
		// Adds a block when it overlaps [mesInical, mesFinal], that is, when its last month is on
		// or after the start and its first month is on or before the end. Example: trimestral with
		// months 4..11: block 0–2 is skipped, and blocks starting at 3, 6 and 9 are added.
		if (mesInical <= ((mesCurrent + qtdMesesIntervalo) - 1) && mesCurrent <= mesFinal) {
			int mesReferencia = 0;
			
			// Snaps the month to the start of its block. Block starts are multiples of the step
			// from 0, so for these periodicities this gives the block's first month.
			if (Periocidade.BIMESTRAL.equals(periocidade)) {
				if (mesCurrent <= 1) {
					mesReferencia = 0;
				} else if (mesCurrent <= 3) {
					mesReferencia = 2;
				} else if (mesCurrent <= 5) {
					mesReferencia = 4;
				} else if (mesCurrent <= 7) {
					mesReferencia = 6;
				} else if (mesCurrent <= 9) {
					mesReferencia = 8;
				} else if (mesCurrent <= 11) {
					mesReferencia = 10;
				}
			} else if (Periocidade.TRIMESTRAL.equals(periocidade)) {
				if (mesCurrent <= 2) {
					mesReferencia = 0;
				} else if (mesCurrent <= 5) {
					mesReferencia = 3;
				} else if (mesCurrent <= 8) {
					mesReferencia = 6;
				} else {
					mesReferencia = 9;
				}
			} else if (Periocidade.QUADRIMESTRAL.equals(periocidade)) {
				if (mesCurrent <= 3) {
					mesReferencia = 0;
				} else if (mesCurrent <= 7) {
					mesReferencia = 4;
				} else {
					mesReferencia = 8;
				}
			} else if (Periocidade.SEMESTRAL.equals(periocidade)) {
				if (mesCurrent <= 5) {
					mesReferencia = 0;
				} else {
					mesReferencia = 6;
				}
			} else {
				mesReferencia = mesCurrent;
			}
			
			// This java.sql.Date constructor takes the year minus 1900 and a 0-based month, so
			// each reference is the first day of the chosen month at local midnight.
			referencias.add(new Timestamp((new Date(ano - 1900, mesReferencia, 1)).getTime()));
		}
	}
	
	/**
	 * Builds the account query. The anchor SQL gets the caller's expression and the certification
	 * filter. The main SQL receives the anchor twice, a degree-to-code CASE taken from the account
	 * mask, the concatenation operator, and the plan company's code.
	 */
	protected NativeSql getQueryContaContabil(JdbcWrapper jdbc, String expression, BigDecimal codEmp) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		String SNK_TRIM = "${user.name}.SNK_TRIM";
		query.loadSql(this.getClass(),"queDadosContaContabil.sql");
		
		NativeSql queryAncora = new NativeSql(jdbc);
		queryAncora.loadSql(this.getClass(),"queAncoraContaContabil.sql");	
		adicionarCriteria(queryAncora, "PlanoConta", expression);
		adicionarFiltroCentralCertificacao(queryAncora, "PlanoConta", "F", "CODCTACTB");
		
		StringBuilder stbHierarquia = new StringBuilder();

		// Accounts belong to the company that owns the chart of accounts, which may differ from
		// codEmp, so that company's mask and code are used throughout.
		BigDecimal codEmpPlanoContas = getEmpresaPlanoContas(jdbc, codEmp);
		DynamicVO empPlaCtaVO = (DynamicVO) EntityFacadeFactory
				.getDWFFacade().findEntityByPrimaryKeyAsVO(
						"EmpresaContabilidade", codEmpPlanoContas);
		String maskFormat = empPlaCtaVO.asString("MASCCTA");

		if (StringUtils.isNotEmpty(maskFormat)) {
			int[] mask = BuilderHierarqUtil.buildMascara(maskFormat);
			int tamanho = 0;
			int grau = 0;
			
			// Adds one WHEN branch per mask level with a running prefix length of the level's size
			// plus one character. Example: if buildMascara returned {1, 2, 3}, the lengths would
			// be 2, 5 and 9 for degrees 1, 2 and 3.
			for (int i : mask) {
				grau++;
				tamanho = tamanho + i + 1;
				stbHierarquia.append("WHEN P.GRAU = ");
				stbHierarquia.append(grau);
				stbHierarquia.append("  THEN "+ SNK_TRIM +"(substring(P.CTACTB, 1, ");
				stbHierarquia.append(tamanho);
				stbHierarquia.append(")) ");
			}
		}

		// The anchor is substituted before removeSQLComment("FILHOS") is applied. ${QUERY_ANCORA}
		// gets the text as loaded, and only ${QUERY_FILHOS} gets the altered text, so these two
		// steps cannot be swapped.
		StringUtils.replaceString("${QUERY_ANCORA}", queryAncora.getSqlBuf().toString(), query.getSqlBuf());
	
		queryAncora.removeSQLComment("FILHOS");
		StringUtils.replaceString("${QUERY_FILHOS}", queryAncora.getSqlBuf().toString(), query.getSqlBuf());
		StringUtils.replaceString("${HIERARQUIA}", stbHierarquia.toString(), query.getSqlBuf());
		// Dialect 1 concatenates with "+", and any other dialect with "||".
		StringUtils.replaceString("${CONCAT}", jdbc.getDialect() == 1 ? "+" : "||", query.getSqlBuf());
		query.setNamedParameter("CODEMP", codEmpPlanoContas);
		
		return query;
	}

	/**
	 * Returns CODEMPPLACTA when the company has one, otherwise the company's own code. A company
	 * missing from TCBEMP raises CORE_E00877. The result set and statement are released, while the
	 * caller's session stays open.
	 */
	private BigDecimal getEmpresaPlanoContas(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
		NativeSql queCodEmpPlanoConta = null;
		ResultSet rsQueCodEmpPlanoConta = null;
		try {
			queCodEmpPlanoConta = new NativeSql(jdbc);
			queCodEmpPlanoConta.appendSql("SELECT CASE WHEN CODEMPPLACTA IS NOT NULL THEN CODEMPPLACTA ELSE CODEMP END AS CODEMP ");
			queCodEmpPlanoConta.appendSql("FROM TCBEMP ");
			queCodEmpPlanoConta.appendSql("WHERE CODEMP =:CODEMP ");
			queCodEmpPlanoConta.setNamedParameter("CODEMP", codEmp);
			
			rsQueCodEmpPlanoConta = queCodEmpPlanoConta.executeQuery();
			if (rsQueCodEmpPlanoConta.next()) {
				return rsQueCodEmpPlanoConta.getBigDecimal("CODEMP");
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00877", new Exception("Não foi possível encontrar o plano de contas."));
			}
		} finally {
			JdbcUtils.closeResultSet(rsQueCodEmpPlanoConta);
			NativeSql.releaseResources(queCodEmpPlanoConta);
		}
	}

	@Override
	public JsonObject getConfiguracoesColumns(JsonObject param, String resourceID, EntityFacade dwfEntityFacade) throws Exception {
		BigDecimal codMeta = JsonUtils.getBigDecimal(param, "codMeta");
		BigDecimal codPeriodo = JsonUtils.getBigDecimal(param, "codPeriodo");
		BigDecimal codEmp = JsonUtils.getBigDecimal(param, "codEmp");
		JsonUtils.getString(param, "detalhe");
		JsonObject json = new JsonObject();
		
		DynamicVO configMetaVO = getConfigMetaVO(codMeta);
		validarConfiguracaoMeta(configMetaVO);
		
		json.add("columnDefs", getColumnDefsPorPeriodo(configMetaVO, false, codEmp, codPeriodo));
		json.add("columnDefsTotalizador", getColumnDefsPorPeriodo(configMetaVO, true, codEmp, codPeriodo));
		return json;
	}
	
	@Override
	protected boolean ehMetaPorPeriodo() {
		return true;
	}
	
	@Override
	protected Configuracaoes getConfig(DynamicVO configMetaVO) throws Exception {
		return new Configuracaoes();
	}
	
	/**
	 * Saving a scenario does nothing.
	 */
	@Override
	public void salvarCenario(JsonObject param, EntityFacade dwfEntityFacade) throws Exception {}
	
	@Override
	public JsonObject aplicarCenario(JsonObject params, EntityFacade dwfEntityFacade) throws Exception { return new JsonObject(); }
	
	@Override
	public void carregarDadosEntidadeModoCenario(FiltroEntidade entidadeDetalhe, JsonObject filter, JsonArray jsonArray, BigDecimal codMeta, String expression, JsonObject cenario, String detalhe) throws Exception {}
	
	@Override
	public JsonObject resgatarCenario(JsonObject params, EntityFacade dwfEntityFacade, String resourceId) throws Exception { return new JsonObject(); }
	
	@Override
	public JsonObject incluirDadosImportacaoPlanilha(JsonObject params, EntityFacade entityFacade, String resourceID) throws Exception { return new JsonObject(); }
	
	@Override
	public JsonObject importarPlanilhaOrcamentaria(JsonObject params, EntityFacade entityFacade, String resourceID) throws Exception { return new JsonObject(); }
	
	@Override
	public File exportarPlanilhaOrcamentaria(JsonObject params, EntityFacade entityFacade, String resourceID, File file) throws Exception { return file; }
	
	@Override
	public JsonObject buscarConfiguracoes(JsonObject params, EntityFacade entityFacade) throws Exception { return new JsonObject(); }
	
	@Override
	public JsonObject getFiltrosEntidadesParaTransferencia(JsonObject params) throws Exception { return new JsonObject(); }
	
	// The accounting periodicities (getPeriocidade) are never weekly or daily.
	@Override
	public JsonObject isSemanalOrDiaria(JsonObject params, EntityFacade entityFacade, String resourceID) throws Exception {
		JsonObject jsonDados = new JsonObject();
		JsonUtils.addProperty(jsonDados, "isSemanalOrDiaria", false);
		return jsonDados;
	}
	
	/**
	 * Always 0, in line with isSemanalOrDiaria reporting false.
	 */
	@Override
	public int getDiaOrSemanasMes(String ano, int mes, BigDecimal codMeta) throws Exception { return 0; }
	
	// Zero: no budget start month is configured.
	@Override
	protected BigDecimal getDataInicio(DynamicVO configMetaVO) throws Exception { return BigDecimal.ZERO; }
	
}
