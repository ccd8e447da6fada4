package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.cfg.metas.util.ConfiguracaoMetasUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PlanejamentoOrcamentarioHelpperComercial extends PlanejamentoOrcamentarioHelpper {

	@Override
	protected Map<String, Timestamp> getMapDataReferencia( DynamicVO configMetaVO, int ano ) throws Exception {
		Map<String, Timestamp> periodos = new HashMap<>();
		Periocidade periocidade = getPeriocidade(configMetaVO);
		// "mes" must be set in the session; if it is absent, unboxing the cast value throws
		// NullPointerException.
		int mes = (Integer)JapeSession.getProperty("mes");
		
		boolean semanal = false;
		boolean diaria = false;
		// A single-interval goal yields only PREVISTO1, its start date, whatever the year and
		// month.
		if (Periocidade.INTERVALO_UNICO.equals(periocidade)) {
			DynamicVO limitacoesIntervaloUnicoVO = configMetaVO.asDymamicVO("LimitacoesIntervaloUnico");
			if(limitacoesIntervaloUnicoVO == null) {
				 throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E01013",new Exception(String.format("A Meta %s é de Intervalo Único e não foi preenchido a data inicial.", configMetaVO.asString("DESCRMETA"))));
			}
			periodos.put("PREVISTO1",  limitacoesIntervaloUnicoVO.asTimestamp("DTINIC"));
			return periodos;
		}
		
		int periodo = 0;
		if (Periocidade.DIARIA.equals(periocidade)) {
			periodo = TimeUtils.getDaysOfMonth(mes,ano);
			diaria = true;
		} else if (Periocidade.SEMANAL.equals(periocidade)) {
			periodo = TimeUtils.getWeeksOfMonth(ano, mes);
			semanal = true;
		} else if (Periocidade.MENSAL.equals(periocidade)) {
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
		if (semanal) {
			for (int i = 0; i < periodo; i ++) {
				periodos.put("PREVISTO" + aux, TimeUtils.buildDataWeek(mes, ano, aux));
				aux ++;
			}
		} else if (diaria) {
			for (int i = 0; i < periodo; i++) {
				periodos.put("PREVISTO" + aux, TimeUtils.getDay(ano,mes,aux));
				aux++;
			}
		} else {
			// Fixed periodicities step through the year by their month count; quarterly uses 3,
			// giving i = 0, 3, 6, 9 and so PREVISTO1..PREVISTO4.
			for (int i = 0; i < 12; i += periodo) {
				periodos.put("PREVISTO" + aux, TimeUtils.buildData(1, i, ano));
				aux++;
			}
		}	
		return periodos;
	}
	
	@Override
	protected ArrayList<FiltroEntidade> getFiltros( DynamicVO configMetaVO, String detalhe, JsonArray listaCampos) throws Exception {
		ArrayList<FiltroEntidade> filtros = new ArrayList<>();
		BigDecimal codMeta = configMetaVO.asBigDecimal("CODMETA");
		Map<Integer, String> campos = new HashMap<Integer, String>();
		// Only fields with a positive value take part, keyed by that value as their order; two
		// fields sharing a number leave only the last one seen. max ends as the highest order.
		int max = Integer.MIN_VALUE;
		Map<String, FiltroEntidade> entidades = getEntidades(codMeta); 
		for ( String field : entidades.keySet() ) {
			if (configMetaVO.asInt(field) > 0) {
				campos.put(configMetaVO.asInt(field), field);
				max = configMetaVO.asInt(field) > max ? configMetaVO.asInt(field) : max; 
			}
		}
		
		// With zero or one active field the result stays empty.
		if (campos.size() > 1) {
			boolean refazerFiltros = Boolean.TRUE;
			if (listaCampos != null ) {
				Collection<String> camposSelecionados = new ArrayList<String>(campos.values());
				// The first list entry holds the previous detail field; the real column order
				// starts at index 1.
				String oldDetalhe = JsonUtils.getString((JsonObject) listaCampos.get(0), "data");
				for(int i = 1 ; i < listaCampos.size(); i++) {
					String entidade = JsonUtils.getString((JsonObject) listaCampos.get(i), "data");
					// When this entry is the new detail, the old detail takes its slot, so the two
					// swap places. remove returns true only once, so no entity is added twice.
					if ( detalhe.equals(entidade) && camposSelecionados.remove(oldDetalhe)) {
						filtros.add(entidades.get(oldDetalhe));
						camposSelecionados.remove(entidade);
					} else if(camposSelecionados.remove(entidade)) {
						filtros.add(entidades.get(entidade));
					}
				}
				// Any active field missing from the list forces a rebuild from scratch.
				refazerFiltros = (camposSelecionados.size() > 0 );
			}
			if( refazerFiltros ) {
				filtros.clear();
				FiltroEntidade entidadeDetalhe = null;
				// The requested detail is used only if it is an active field; otherwise the
				// highest-order field becomes the detail.
				if( detalhe != null && campos.values().contains(detalhe)) {
					entidadeDetalhe = entidades.get(detalhe);
				} else {
					entidadeDetalhe = entidades.get(campos.get(max));
				}
				for ( Integer key : campos.keySet()) {
					FiltroEntidade filtro = entidades.get(campos.get(key));
					// The detail entity is left out; every other active entity becomes a filter.
					if (entidadeDetalhe != null && !entidadeDetalhe.equals(filtro)) {
						filtros.add(filtro);
					}
				}
			}
		}
		return filtros;
	}

	@Override
	public JsonObject getFiltrosEntidadesParaTransferencia(JsonObject param) throws Exception {
		JsonObject json = new JsonObject();
		BigDecimal codMeta = JsonUtils.getBigDecimal(param,"codMeta");
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		DynamicVO configMetaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
				"ConfiguracaoMeta",new Object[] {codMeta});
		JsonArray filtrosArray = new JsonArray();
		JsonArray dataProvider = new JsonArray();
		Gson gson = new Gson();
		Map<String, FiltroEntidade> entidades = getEntidades(codMeta);
		for (FiltroEntidade entidade : entidades.values()) {
			if (configMetaVO.asInt(entidade.field) > 0) {
				filtrosArray.add(JsonUtils.convertStringToJsonObject(gson.toJson(entidade)));
				dataProvider = getEntityDataProvider(codMeta, codUsuarioLogado, entidade, dataProvider);
			}
		}
		JsonObject periodo = new JsonObject();
		periodo.addProperty("periodo", configMetaVO.asInt("PERIODO"));
		json.add("filtros", filtrosArray);
		json.add("dataProvider", dataProvider);
		json.add("periodo", periodo);
		return json;
	}
	
	/**
	 * Appends to and returns the array passed in, so every entity builds up one shared provider.
	 */
	private JsonArray getEntityDataProvider(BigDecimal codMeta, BigDecimal codUsu, FiltroEntidade entidade, JsonArray dataProviderJs) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		try {
			CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsu, entidade.label, "M", entidade.fieldMET);
			jdbc = dwfFacade.getJdbcWrapper();
			query = new NativeSql(jdbc);
			query.appendSql(" SELECT DISTINCT M.");
			query.appendSql(entidade.fieldMET);
			query.appendSql(" FROM ");
			query.appendSql("   TGMMET M ");
			query.appendSql(" WHERE M.CODMETA = :CODMETA ");
			// The exclusion clause is appended before the user filter, and both start with AND
			// after the CODMETA condition.
			String whereExclusao = getWhereExclusaoLinhasPadrao(dwfFacade, entidade.entity, entidade.fieldMET);			
			if(StringUtils.getEmptyAsNull(whereExclusao) != null) {
				query.appendSql(whereExclusao);
			}			
			query.setNamedParameter("CODMETA", codMeta);
			
			if (filtro != null && StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
				query.appendSql(" AND (").appendSql(filtro.getWhere()).appendSql(")");
				// Filter parameters are positional and are bound after the named CODMETA.
				Object[] parameters = filtro.getParametros().toArray();

				if (!filtro.getParametros().isEmpty()) {
					for (int i = 0; i < parameters.length; i++) {
						query.addParameter(parameters[i]);
					}
				}
			}			
			ResultSet rs = query.executeQuery();
			JsonArray jsonArray = new JsonArray();
			while (rs.next()) {
				// MarcaProduto values go into one "options" object added after the loop; other
				// entities add one checked entry per value.
				if ("MarcaProduto".equals(entidade.entity)) {
					JsonObject values = new JsonObject();
					values.addProperty("entity", entidade.entity);
					values.addProperty("label", entidade.label);
					values.addProperty("field", entidade.field);
					values.addProperty("fieldMET", entidade.fieldMET);
					values.addProperty("data", rs.getString(entidade.fieldMET));
					values.addProperty("value", rs.getString(entidade.fieldMET));
					
					jsonArray.add(values);
				} else {
					JsonObject checkBox = new JsonObject();
					checkBox.addProperty("checked", "S");
					checkBox.addProperty("selected", "S");
					checkBox.addProperty("entity", entidade.entity);
					checkBox.addProperty("field", entidade.field);
					checkBox.addProperty("fieldMET", entidade.fieldMET);
					checkBox.addProperty("data", rs.getString(entidade.fieldMET));

					dataProviderJs.add(checkBox);
				}
			}
			// The options object is added only when at least one MarcaProduto row came back.
			if (jsonArray.size() > 0 ) {
				JsonObject options = new JsonObject();
				options.add("options", jsonArray);
				dataProviderJs.add(options);
			}
		} finally {
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}
		return dataProviderJs;
	} 
	
	/**
	 * Excludes zero numbers and blank text. An unknown entity, unknown field or other column type
	 * returns an empty string, so nothing is appended.
	 */
	private String getWhereExclusaoLinhasPadrao( EntityFacade dwfFacade, String entityName, String entityField ) throws Exception {		
		StringBuffer where = new StringBuffer();
		EntityDAO dao = dwfFacade.getDAOInstance(entityName);
		if(dao != null) {
			Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();
			EntityPropertyDescriptor epd = fields.get(entityField);
			if(epd != null ) {
				switch (epd.getColumnMetadata().getSqlDataType()){					
					case Types.DOUBLE:
					case Types.DECIMAL:					
					case Types.FLOAT:						
					case Types.INTEGER:					
					case Types.NUMERIC:						
					case Types.SMALLINT:						
					case Types.REAL:
						where.append(" AND M.").append(entityField).append(" <> 0");
						break;	
					case Types.CHAR:
					case Types.LONGNVARCHAR:						
					case Types.LONGVARCHAR:						
					case Types.NCHAR:						
					case Types.NVARCHAR:						
					case Types.VARCHAR:
						where.append(" AND M.").append(entityField).append(" <> ' '")
							  .append(" AND M.").append(entityField).append(" <> ''");
						break;						
				}
			}			
		}		
		return where.toString();		
	}
	
	@Override
	protected void carregarDadosMetas(EntityFacade entityFacade, Map<String,Row> mapDados, BigDecimal codMeta, String ano, String recDesp, FiltroEntidade entidade, int mes) throws Exception {
		JdbcWrapper jdbc = null;
		DynamicVO configMetaVO = getConfigMetaVO(codMeta);
		Periocidade periocidade = getPeriocidade(configMetaVO);		
		BigDecimal codUsuario = ConfiguracaoMetasUtils.getCodUsuarioLogado();		
		boolean exigeAprovacao = exigeAprovacaoOrcamento(configMetaVO, codUsuario);
		
		try {
			jdbc = entityFacade.getJdbcWrapper();
			// Goal rows load first so pending change requests can then overwrite them.
			carregaDadosTGMMET(mapDados, codMeta, ano, recDesp, entidade, jdbc, periocidade, mes);
			if(exigeAprovacao) { 
				carregaDadosTGMAPO(entityFacade, mapDados, codMeta, ano, recDesp, entidade, codUsuario);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void carregaDadosTGMAPO(EntityFacade entityFacade, Map<String, Row> mapDados, BigDecimal codMeta,
			String ano, String recDesp, FiltroEntidade entidade, BigDecimal codUsuario ) throws Exception {
		
		// Order must match the three placeholders: CODMETA, CODSOLICITANTE, ANO.
		ArrayList<Object> valoresFiltro = new ArrayList<Object>();
		
		valoresFiltro.add(codMeta);
		valoresFiltro.add(codUsuario);
		valoresFiltro.add(ano);
		
		StringBuffer where = new StringBuffer();
		
		where.append(" CODMETA = ? ");
		where.append(" AND CODSOLICITANTE = ? ");
		where.append(" AND (ANO = ? OR DHINTUNICO = (SELECT DTINIC FROM TGMCFGI WHERE CODMETA = this.CODMETA))");
		where.append(" AND EXISTS (SELECT 1 FROM TGMSLO SLO WHERE SLO.CODMETA = this.CODMETA ");
		where.append("    \t\t   AND SLO.CODSOLICITANTE = this.CODSOLICITANTE  ");
		where.append("    \t\t   AND SLO.NUSOLICITACAO = this.NUSOLICITACAO  ");
		where.append("    \t\t   AND ( SLO.STATUS <> 'A' or SLO.DHAPROVACAO IS NULL)) ");
		
		Collection<PersistentLocalEntity> metasVO = entityFacade.findByDynamicFinder( 
				new FinderWrapper("AlteracaoMetaOrcamento", where.toString(),
						valoresFiltro.toArray()));
		
		if( !metasVO.isEmpty()) {
			for( PersistentLocalEntity persistentLocalEntity : metasVO ) {
				DynamicVO vo = (DynamicVO)persistentLocalEntity.getValueObject();
				String key = montarRowKeyTGFMET( vo, ano);
				Row row = mapDados.get(key);
				// A request with no matching goal row still gets a row of its own.
				if (row == null) {
					row = new Row();
					mapDados.put(key, row);
				}
				// All twelve values are replaced, including with nulls, so the request fully
				// overrides the loaded row.
				row.PREVISTO1 = vo.asBigDecimal("PREVISTO1");
				row.PREVISTO2 = vo.asBigDecimal("PREVISTO2");
				row.PREVISTO3 = vo.asBigDecimal("PREVISTO3");
				row.PREVISTO4 = vo.asBigDecimal("PREVISTO4");
				row.PREVISTO5 = vo.asBigDecimal("PREVISTO5");
				row.PREVISTO6 = vo.asBigDecimal("PREVISTO6");
				row.PREVISTO7 = vo.asBigDecimal("PREVISTO7");
				row.PREVISTO8 = vo.asBigDecimal("PREVISTO8");
				row.PREVISTO9 = vo.asBigDecimal("PREVISTO9");
				row.PREVISTO10 = vo.asBigDecimal("PREVISTO10");
				row.PREVISTO11 = vo.asBigDecimal("PREVISTO11");
				row.PREVISTO12 = vo.asBigDecimal("PREVISTO12");
			}
		}		
	}
}
