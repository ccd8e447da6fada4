package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.modelcore.cfg.metas.util.ConfiguracaoMetasUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlanejamentoOrcamentarioHelpperComercial extends PlanejamentoOrcamentarioHelpper {

	private static Map<String,String> camposMetasOrcamento = new HashMap<String,String>();
	
	private void liberarPlanejamento(EntityFacade entityFacade, List<Object> camposChave, Periocidade periocidade, JdbcWrapper jdbc, Timestamp hoje, DynamicVO configMetaVO) throws Exception {

		NativeSql queryDelete = null;
		try {
			int periodo = Periocidade.getPeriodo(periocidade);
			boolean isOracle = entityFacade.getJdbcWrapper().getDialect() == 0;

			// Varre todos registros incluir/alterar alteraçãometaorçamento
			StringBuffer whereAltMeta = new StringBuffer();
			whereAltMeta.append(" CODMETA = ? ");
			whereAltMeta.append(" AND CODSOLICITANTE = ? ");
			whereAltMeta.append(" AND NUSOLICITACAO = ? ");
			whereAltMeta.append(" AND EXISTS (SELECT 1 FROM TGMSLO SLO WHERE SLO.CODMETA = this.CODMETA ");
			whereAltMeta.append("    \t\t   AND SLO.CODSOLICITANTE = this.CODSOLICITANTE AND SLO.NUSOLICITACAO = this.NUSOLICITACAO ");
			whereAltMeta.append("    \t\t   AND ( SLO.STATUS = 'P' OR SLO.DHAPROVACAO IS NULL)) ");
			FinderWrapper finder = new FinderWrapper("AlteracaoMetaOrcamento",whereAltMeta.toString(), camposChave.toArray());

			Collection<PersistentLocalEntity> alteracaoVOS = entityFacade.findByDynamicFinder(finder);

			StringBuffer where = null;
			for (PersistentLocalEntity persistentMeta : alteracaoVOS) {
				DynamicVO alteracaometaVO = (DynamicVO) persistentMeta.getValueObject();
				Map<String, Object> atributosFiltro = new HashMap<String, Object>();
				for (String campo : camposMetasOrcamento.values()) {
					Object value = alteracaometaVO.getProperty(campo);
					if (value == null) {
						continue;
					}

					if ("MARCA".equals(campo) && StringUtils.getEmptyAsNull(value) == null && isOracle) {
						value = " ";
					}

					atributosFiltro.put(campo, value);
				}

				if (where == null) {
					where = new StringBuffer();
					for (Iterator iterator = atributosFiltro.keySet().iterator(); iterator.hasNext();) {
						String name = (String) iterator.next();
						if (where.length() > 0) {
							where.append(" AND ");
						}
						where.append(name).append(" = ?");
					}

					where.append(" AND DTREF = ?");
				}

				int aux = 1;
				String campoPrevisto = "";
				for (int i = 0; i < 12; i = i + periodo) {
					BigDecimal previsto = (BigDecimal) alteracaometaVO.asBigDecimal("PREVISTO" + aux);
					aux++;

					Timestamp dtRef = alteracaometaVO.asTimestamp("DHINTUNICO");
					if (dtRef == null) {
						dtRef = TimeUtils.buildData(1, i, alteracaometaVO.asBigDecimalOrZero("ANO").intValue());
					}

					ArrayList<Object> valoresFiltro = new ArrayList<Object>();
					valoresFiltro.addAll(atributosFiltro.values());
					valoresFiltro.add(dtRef);

					if (previsto != null) {
						Map<String, Object> camposMap = new HashMap<String, Object>();
						if (configMetaVO != null) {
							if (configMetaVO.containsProperty("METAPORQTD") && "S".equalsIgnoreCase(configMetaVO.asString("METAPORQTD"))) {
								campoPrevisto = "QTDPREV";
							} else {
								campoPrevisto = "R".equals(alteracaometaVO.asString("RECDESP")) ? "PREVREC" : "PREVDESP";
							}
						}
						camposMap.put(campoPrevisto, previsto);
						camposMap.put("DTREF", dtRef);
						camposMap.put("DHALTER", hoje);
						incluirAlterarMeta(entityFacade, atributosFiltro, where.toString(), valoresFiltro, camposMap);
					} else {
						if (queryDelete == null) {
							queryDelete = new NativeSql(jdbc);
							queryDelete.setReuseStatements(true);
							queryDelete.setBatchUpdateSize(300);
							queryDelete.appendSql(" DELETE FROM TGMMET WHERE ");
							queryDelete.appendSql(where.toString());
						}

						queryDelete.addParameter(valoresFiltro);
						queryDelete.addBatch();
						queryDelete.cleanParameters();
					}
				}
			}

			if (queryDelete != null) {
				queryDelete.flushBatchTail();
			}

		} finally {
			NativeSql.releaseResources(queryDelete);
		}
	}

	private void gerarAvisoSistema(BigDecimal codUsuRemetente, BigDecimal codUsu, String mensagem) throws Exception {
		// Envia a mensagem ao usuário como notificação do sistema.
		PlatformService servicoNotification = PlatformServiceFactory.getInstance().lookupService("@core:system.notification.service");
		servicoNotification.set("titulo", I18nServerSideBundle.getString("aprovacaoplanejamento", PlanejamentoOrcamentarioUtils.class));
		servicoNotification.set("descricao", mensagem);
		servicoNotification.set("codUsuRemetente", codUsuRemetente);
		servicoNotification.set("codUsu", codUsu);
		servicoNotification.execute();
	}

	@Override
    protected Configuracaoes getConfig(DynamicVO configMetaVO) throws Exception {
        Configuracaoes config = new Configuracaoes();

        // Configuração que indica se é para validar o valor previsto
        // conforme a periodicidade deste
        config.addOption("validaPrevisto", configMetaVO.asBoolean("VALPREVIGOR"));

        // Configuração que indica se é requerida a aprovação
        // do plenajemento de acordo com as configurações do usuário
        config.addOption("exigeaprovacao", exigeAprovacaoOrcamento(configMetaVO, ConfiguracaoMetasUtils.getCodUsuarioLogado()));

        DynamicVO limitacoesIntervaloUnicoVO = configMetaVO.asDymamicVO("LimitacoesIntervaloUnico");
        if (limitacoesIntervaloUnicoVO != null) {
            config.addOption("intervalounico", TimeUtils.formataDDMMYYYY(limitacoesIntervaloUnicoVO.asTimestamp("DTINIC")));
        }

        return config;
    }

	@Override
	public void salvarCenario(JsonObject params, EntityFacade dwfEntityFacade) throws Exception {
		Gson gson = new Gson();
		Map<String, Object> dados = (Map<String, Object>) gson.fromJson(JsonUtils.getJsonObject(params, "dados"), Map.class);
		BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
		BigDecimal codUsu = ConfiguracaoMetasUtils.getCodUsuarioLogado();
		Boolean isSemanalOrDiaria = JsonUtils.getBoolean(params, "isSemanalOrDiaria");
		BigDecimal mes = JsonUtils.getBigDecimal(params, "mes");
		Double codCenario = (Double) dados.get("CODCENARIO");
		if(codCenario != null){
			Object[] pkTgmfct = new Object[]{codCenario.intValue(), codMeta, codUsu};
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ForecastMeta", "this.CODCENARIO = ? AND this.CODMETA = ? AND this.CODUSU = ?", pkTgmfct));
		}
		
		// Dados da grade
		RowBox box = (RowBox) gson.fromJson(params, RowBox.class);

		// Dados adicionais
		BigDecimal ano = JsonUtils.getBigDecimal(params, "ano");
		BigDecimal qtdPeriodo = JsonUtils.getBigDecimalOrZero(params, "qtdPeriodo");
		String campoDetalhe = JsonUtils.getString(params, "detalhe");
		Timestamp intervalounico = JsonUtils.getTimestamp(params, "intervalounico");

		Map<String, Object> filter = gson.fromJson(JsonUtils.getJsonObject(params, "filter"), Map.class);
		String nomeCenario = (String) dados.get("NOMECENARIO");
		DynamicVO forecastVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ForecastMeta");
		forecastVO.setProperty("CODUSU", codUsu);
		forecastVO.setProperty("CODMETA", codMeta);
		forecastVO.setProperty("CAMPODETALHE", campoDetalhe);
		forecastVO.setProperty("NOMECENARIO", nomeCenario);
		forecastVO.setProperty("OBSERVACAO", dados.get("OBSERVACAO"));
		forecastVO.setProperty("MES", mes);
		
		for (String campo : filter.keySet()) {
			if ("MARCA".equals(campo) || "CONTROLE".equals(campo)) {
				forecastVO.setProperty(campo, filter.get(campo));
			} else {
				forecastVO.setProperty(camposMetasOrcamento.get(campo), BigDecimalUtil.valueOf((double) filter.get(campo)).setScale(0));
			}
		}

		if (isSemanalOrDiaria) {
			DynamicVO configMetaVO = getConfigMetaVO(codMeta);
			Periocidade periocidade = getPeriocidade(configMetaVO);
			if (Periocidade.SEMANAL.equals(periocidade)) {
				qtdPeriodo = new BigDecimal(TimeUtils.getWeeksOfMonth(ano.intValue(), mes.intValue()));
			} else if (Periocidade.DIARIA.equals(periocidade)) {
				qtdPeriodo = new BigDecimal(TimeUtils.getWeeksOfMonth(ano.intValue(), mes.intValue()));
			}
		}

		// Cria o cabeçalho
		forecastVO = (DynamicVO) dwfEntityFacade.createEntity("ForecastMeta", (EntityVO) forecastVO).getValueObject();

		// Cria o detalhe
		DynamicVO detailVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DetailMetaForecast");
		detailVO.setProperty("CODUSU", codUsu);
		detailVO.setProperty("CODMETA", codMeta);
		detailVO.setProperty("CODCENARIO", forecastVO.asBigDecimal("CODCENARIO"));

		// Indica se algum detalhe do cenário foi criado
		boolean isCreateDetalil = false;
		for (Row row : box.getRows()) {
			if ("S".equals(row.analitico)) {
				detailVO.setProperty("RECDESP", row.recDesp);
				for (int i = 1; i <= qtdPeriodo.intValue(); i++) {
					Field field = row.getClass().getDeclaredField("PREVISTO" + i);
					BigDecimal previsto = (BigDecimal) field.get(row);

					if (previsto != null) {
						Timestamp dtRef = null;
						if (intervalounico != null) {
							dtRef = intervalounico;
						} else {
							dtRef = TimeUtils.buildData(1,i - 1, ano.intValue());
						}

						DynamicVO newDetailVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DetailMetaForecast");
						ValueObjectManager.getSingleton().copyValueObject(detailVO, newDetailVO);

						newDetailVO.setPrimaryKey(null);
						newDetailVO.clearReferences();
						newDetailVO.setProperty("VALUEDETAIL", row.getPk());
						newDetailVO.setProperty("PREVISTO", BigDecimalUtil.getRounded(previsto, 2));
						newDetailVO.setProperty("DTREF", dtRef);
						dwfEntityFacade.createEntity("DetailMetaForecast", (EntityVO) newDetailVO);

						isCreateDetalil = true;
					}

				}
			}

		}

		if (!isCreateDetalil) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01017", new BusinessException("Não existe dados para salvar como cenários"));
		}
	}

	@Override
	public JsonObject aplicarCenario(JsonObject params, EntityFacade dwfEntityFacade) throws Exception {
        Collection<BigDecimal> cenarios = JsonUtils.getChildrenAsBigDecimalCollection(params, "codCenarios");
        BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
        BigDecimal codUsuario = JsonUtils.getBigDecimal(params, "codUsuario");

        DynamicVO configMetaVO = getConfigMetaVO(codMeta);

        JsonObject json = new JsonObject();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            query = new NativeSql(jdbc);

            query.appendSql(" SELECT ");
            query.appendSql("     * ");
            query.appendSql(" FROM ");
            query.appendSql("     TGMFCT ");
            query.appendSql(" WHERE ");
            query.appendSql(SQLUtils.buildINClauseByValues("CODCENARIO", cenarios));
            query.appendSql("     AND CODMETA = :CODMETA ");
            query.appendSql("     AND CODUSU = :CODUSU");

            query.setNamedParameter("CODMETA", codMeta);
            query.setNamedParameter("CODUSU", codUsuario);

            String[] totalFields = new String[cenarios.size()];
            Map<BigDecimal, String> cenariosMap = new HashMap<BigDecimal, String>();
            Map<String, String> camposSignificativos = null;
            String detalhe = null;
            int i = 0;
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                if (detalhe == null) {
                    detalhe = StringUtils.getEmptyAsNull(rs.getString("CAMPODETALHE"));
                    camposSignificativos = getCamposSignificativos(rs);
                }

                BigDecimal codCenario = rs.getBigDecimal("CODCENARIO");
                cenariosMap.put(codCenario, StringUtils.getEmptyAsNull(rs.getString("NOMECENARIO")));
                totalFields[i] = getNameField(codCenario, null);
                i++;
            }

            ArrayList<FiltroEntidade> filtros = getFiltros(configMetaVO, detalhe, null);
            json.add("filtrosEntidades", getFiltrosEntidades(filtros));
            json.add("filtrosOpcoes", getFiltrosOpcoes(filtros));
            json.add("configuracoes", getConfiguracoes(configMetaVO, detalhe));
            json.add("columnDefs", getColumnDefsCenario(configMetaVO, cenariosMap));
            json.add("columnDefsTotalizador", getColumnDefsCenario(configMetaVO, cenariosMap));
            json.add("totalFields", JsonUtils.convertArrayStringToJsonArray(totalFields));
            json.add("configMeta", getConfigMetafiltros(camposSignificativos, detalhe, codMeta));

        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }

        return json;
	}

	/**
	 * Retorna, para cada campo de configuração, o valor preenchido no registro
	 * do cenário, ignorando CODMETA, marcas vazias e valores zerados.
	 */
	private Map<String, String> getCamposSignificativos(ResultSet rs) throws Exception {
		Map<String, String> camposSignificativos = new HashMap<String, String>();
		for (String fieldTGMCFG : camposMetasOrcamento.keySet()) {
			String fieldTGMMET = camposMetasOrcamento.get(fieldTGMCFG);
			if ("CODMETA".equals(fieldTGMMET)) {
				continue;
			} else if ("MARCA".equals(fieldTGMMET)) {
				if (StringUtils.getEmptyAsNull(rs.getString(fieldTGMMET)) != null) {
					camposSignificativos.put(fieldTGMCFG, rs.getString(fieldTGMMET));
				}
			} else {
				if (BigDecimal.ZERO.compareTo(rs.getBigDecimal(fieldTGMMET)) != 0) {
					camposSignificativos.put(fieldTGMCFG, rs.getBigDecimal(fieldTGMMET).toString());
				}
			}
		}
		return camposSignificativos;
	}

	/**
	 * Retorna a estrutura no seguinte formato para ser utilizado no init dos
	 * filtros
	 * 
	 * { filtros: { dataProvider: {}, valuesCombobox: {}, tipoMeta: 'R' },
	 * detalhe: campo, codMeta: codigo }
	 */
	private JsonObject getConfigMetafiltros(Map<String, String> camposSignificativos, String detalhe, BigDecimal codMeta) throws Exception {
		JsonObject dataProviderJs = new JsonObject();
		JsonObject valuesComboboxJs = new JsonObject();
		Map<String, FiltroEntidade> filtro = getEntidades(codMeta);
		for (String campo : camposSignificativos.keySet()) {
			FiltroEntidade entidade = filtro.get(campo);
			if (entidade.opcoes != null) {
				valuesComboboxJs.addProperty(entidade.entity, camposSignificativos.get(campo));
			} else {
				JsonObject checkBox = new JsonObject();
				checkBox.addProperty("checked", "S");
				checkBox.addProperty("selected", "S");
				checkBox.addProperty("data", camposSignificativos.get(campo));
				dataProviderJs.add(entidade.entity, checkBox);
			}
		}

		JsonObject filtrosJs = new JsonObject();
		filtrosJs.add("dataProvider", dataProviderJs);
		filtrosJs.add("valuesCombobox", valuesComboboxJs);
		filtrosJs.addProperty("tipoMeta", "R");

		JsonObject js = new JsonObject();
		js.add("filtros", filtrosJs);
		js.addProperty("detalhe", detalhe);
		js.addProperty("codMeta", codMeta);
		return js;
	}
	
	/**
	 * Retorna os columsDefs dos cenários
	 */
	private JsonElement getColumnDefsCenario(DynamicVO configMetaVO, Map<BigDecimal, String> campos) throws Exception {

		JsonArray jsonArray = new JsonArray();
		Periocidade periocidade = getPeriocidade(configMetaVO);

		if (Periocidade.MENSAL.equals(periocidade)) {
			for (int i = 0; i < MESES.length; i++) {
				ColumnDefs colunaMes = new ColumnDefs(I18nServerSideBundle.getString(MESES[i], PlanejamentoOrcamentarioUtils.class), MESES[i].toUpperCase());
				colunaMes.setChildren(getColumnDefsChildrensCenario(i + 1, campos));
				jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(colunaMes)));
			}

		} else if (Periocidade.BIMESTRAL.equals(periocidade)) {
			gerarColumnsDefsCenario(6, "bimestre", jsonArray, campos);
		} else if (Periocidade.TRIMESTRAL.equals(periocidade)) {
			gerarColumnsDefsCenario(4, "trimestre", jsonArray, campos);
		} else if (Periocidade.QUADRIMESTRAL.equals(periocidade)) {
			gerarColumnsDefsCenario(3, "quadrimestre", jsonArray, campos);
		} else if (Periocidade.SEMESTRAL.equals(periocidade)) {
			gerarColumnsDefsCenario(2, "semestre", jsonArray, campos);
		} else if (Periocidade.ANUAL.equals(periocidade)) {
			gerarColumnsDefsCenario(1, "ano", jsonArray, campos);
		} else if (Periocidade.INTERVALO_UNICO.equals(periocidade)) {
			gerarColumnsDefsCenario(1, "intervalo", jsonArray, campos);
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01018",
					new Exception("Não é possível gerar um planejamento com esta periodicidade."));
		}

		return jsonArray;
	}
	
	/**
	 * Retorna as colunas conforme o número de childrnes esteja agrupado por
	 * mês,bimestre , trimestre etc
	 * 
	 * @param quantidade
	 * @param nome
	 * @param jsonArray
	 * @param campos
	 */
	protected void gerarColumnsDefsCenario(int quantidade, String nome, JsonArray jsonArray, Map<BigDecimal, String> campos) {
		String descricao;
		ColumnDefs columnDefs;
		for (int i = 1; i <= quantidade; i++) {
			descricao = I18nServerSideBundle.getString(nome, PlanejamentoOrcamentarioUtils.class);
			if(("intervalo-ano".indexOf(nome)) < 0){
				descricao = String.valueOf(i) + "º " + descricao;
			}
			columnDefs = new ColumnDefs(descricao, nome + String.valueOf(i));
			columnDefs.setChildren(getColumnDefsChildrensCenario(i, campos));
			jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(columnDefs)));
		}

	}
	
	/**
	 * Retorna a coluna de cada campo
	 * 
	 * @param order
	 * @param campos
	 */
	private List<ColumnDefs> getColumnDefsChildrensCenario(int order, Map<BigDecimal, String> campos) {
		List<ColumnDefs> childrens = new ArrayList<ColumnDefs>();
		int i = 1;
		for (BigDecimal codCenario : campos.keySet()) {
			ColumnDefs field = new ColumnDefs(campos.get(codCenario), getNameField(codCenario, BigDecimalUtil.valueOf(order)), false, false);
			field.setHeaderTooltip(campos.get(codCenario));
			childrens.add(field);
			i++;
		}
		return childrens;
	}

	/**
	 * Retorna o nome do campo
	 * 
	 * @param codCenario
	 * @param order
	 */
	private String getNameField(BigDecimal codCenario, BigDecimal order) {
		return "C" + codCenario + "PREVISTO" + StringUtils.getNullAsEmpty(order);
	}
}
