package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.impoexpoplanilha.Aba;
import br.com.meldaria.modelcore.util.impoexpoplanilha.DTO_DadosEntidade;
import br.com.meldaria.modelcore.util.impoexpoplanilha.DTO_Dimensao;
import br.com.meldaria.modelcore.util.impoexpoplanilha.ImportExportConfig;
import br.com.meldaria.modelcore.util.impoexpoplanilha.ImportExportPlanilhaOrcamentariaHelper;
import br.com.meldaria.modelcore.util.impoexpoplanilha.LinhaImportada;
import br.com.meldaria.modelcore.util.impoexpoplanilha.NotificacaoImportacao;
import br.com.meldaria.modelcore.util.impoexpoplanilha.ValoresPeriodo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.fileupload.FileItem;

/**
 * Imports and exports budget planning spreadsheets. Imported entity codes are checked against the
 * database, and rows with unknown codes are removed.
 */
public class PlanejamentoOrcamentarioHelpperComercial extends PlanejamentoOrcamentarioHelpper {
	/**
	 * this method is responsible for importing budget planning spreadsheets
	 * 
	 * 
	 * @param params
	 * @param dwfEntityFacade
	 * @param resourceID
	 * @return
	 * @throws Exception
	 */
	@Override
	public JsonObject importarPlanilhaOrcamentaria(JsonObject params, EntityFacade dwfEntityFacade, String resourceID)
			throws Exception {
		JsonObject response = new JsonObject();
		String chaveArquivo = JsonUtils.getString(params, "chaveArquivo");
		// recupera o arquivo que foi feito o upload
		FileItem planilha = this.getArquivo(chaveArquivo);

		// When codConfig or codMeta is not positive, the response is returned empty, without
		// msgRetorno.
		if (planilha != null) {
			ImportExportPlanilhaOrcamentariaHelper.validarFormatoPlanilha(planilha);
			BigDecimal codConfigEstPlanilha = JsonUtils.getBigDecimalOrZero(params, "codConfig");
			BigDecimal codMeta = JsonUtils.getBigDecimalOrZero(params, "codMeta");
			String ano = JsonUtils.getString(params, "ano");

			// verifica se os codigos foram enviados via parametro
			if (codConfigEstPlanilha.compareTo(BigDecimal.ZERO) > 0 && codMeta.compareTo(BigDecimal.ZERO) > 0) {
				// recupera a configuração de estrutura de planilha
				DynamicVO configEstruturaPlanejamentoVO = this.getConfEstrImportVO(codConfigEstPlanilha, codMeta);

				// recupera a meta para recuperar o periodo para planejar (mensal,
				// trimestral,...)
				DynamicVO configMetaVO = this.getConfigMetaVO(codMeta);
				// PERIODO becomes 0 when it is absent.
				int periodo = configMetaVO.asBigDecimalOrZero("PERIODO").intValue();

				ImportExportConfig config = this.getConfigImportacaoExportacao(configEstruturaPlanejamentoVO, periodo);
				config.setArquivoImportacao(planilha);
				config.setDataInicialPlanejamento(configMetaVO.asInt("DTINICORC"));
				config.setAno(ano);

				// valida as configurações enviadas e se existe dados da config no bd
				// gera exceção se alguma informação for inválida ou estiver faltando
				ImportExportPlanilhaOrcamentariaHelper.validarConfiguracoesImportacaoPlanilha(config, resourceID);

				// realiza a importação da planilha
				ImportExportPlanilhaOrcamentariaHelper importador = new ImportExportPlanilhaOrcamentariaHelper();
				List<Aba> abas = importador.importarPlanilha(config);
				if (abas != null && abas.size() > 0) {
					// recupera as entidades que foram configuradas como campo significativo
					List<CampoSignificativo> camposSignificativos = this.getCamposSignificativos(params,
							dwfEntityFacade);
					// The order matters here. adicionarCampoSignificativoNaEntidade must fill
					// nomeCfg first, because validarCodigosEntidades looks up the filter by
					// nomeCfg and removes rows by comparing nomeCfg.
					for (Aba aba : abas) {
						this.adicionarCampoSignificativoNaEntidade(aba.getLinhas(), camposSignificativos);
						this.validarCodigosEntidades(importador, camposSignificativos, aba.getLinhas(), codMeta);
					}

					response.addProperty("codEstrImport", codConfigEstPlanilha.toString());
					response.add("dados", this.getDadosJson(abas));
					// Notifications gathered during import and code validation are sorted before
					// being sent to the screen.
					if (ImportExportPlanilhaOrcamentariaHelper.getNotificacoes().size() > 0) {
						ImportExportPlanilhaOrcamentariaHelper.ordenarNotificacoes();
						response.add("notificacoes", this
								.getNotificacoesJson(ImportExportPlanilhaOrcamentariaHelper.getNotificacoes()));
					}
				} else {
					response.addProperty("msgRetorno", "Não foram encontrados dados no arquivo.");
				}
			}
		} else {
			response.addProperty("msgRetorno", "Não foi possível encontrar o arquivo para realizar a importação.");
		}
		return response;
	}

	/**
	 * recupera a configuração de estrutura de planilha
	 * 
	 * @param codEstPlanilha
	 * @return
	 * @throws Exception
	 */
	private DynamicVO getConfEstrImportVO(BigDecimal codEstPlanilha, BigDecimal codMeta) throws Exception {
		// The key order is codMeta, then codEstPlanilha, which is the reverse of this method's
		// parameter order.
		return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoEstruturaPlanilha",
				new Object[] { codMeta, codEstPlanilha });
	}

	/**
	 * adiciona o nome da configuração na entidade para que possa ser enviado para a
	 * interface. Como no importador o nome vai ser buscado pela LABEL se faz
	 * necessário pegar o nome configurado pelo usuário
	 * 
	 * @param linhas
	 * @param camposSignificativo
	 */
	private void adicionarCampoSignificativoNaEntidade(List<LinhaImportada> linhas,
			List<CampoSignificativo> camposSignificativo) {
		for (LinhaImportada linha : linhas) {
			for (DTO_Dimensao dimensao : linha.getDimensoes()) {
				for (CampoSignificativo campo : camposSignificativo) {
					// The label match ignores case and the first match wins. A dimension with no
					// matching label keeps its current nomeCfg.
					if (dimensao.getFiltroEntidade().getLabel().toUpperCase()
							.equals(campo.getLabel().toUpperCase())) {
						dimensao.setNomeCfg(campo.getNomeCfg());
						break;
					}
				}
			}
		}
	}

	/**
	 * método resposável por validar se os códigos existem na base de dados
	 * 
	 * @param importador
	 * @param camposSignificativos
	 * @param linhas
	 * @param codMeta
	 * @throws Exception
	 */
	private void validarCodigosEntidades(ImportExportPlanilhaOrcamentariaHelper importador,
			List<CampoSignificativo> camposSignificativos, List<LinhaImportada> linhas, BigDecimal codMeta)
			throws Exception {
		List<Map<String, Object>> mapsEntidade = this.getCodigosEntidades(linhas);
		if (mapsEntidade.size() > 0) {
			Map<String, FiltroEntidade> filtros = this.getEntidades(codMeta);
			List<Object> codigosParaRemover = null;
			List<Object> codigosEncontrados = null;
			Map<String, Object> codigosImportados = null;
			FiltroEntidade filtro = null;
			DTO_Dimensao dimensao = null;
			for (Map<String, Object> mapEntidade : mapsEntidade) {
				dimensao = (DTO_Dimensao) mapEntidade.get("ENTIDADE");

				codigosImportados = (Map<String, Object>) mapEntidade.get("CODIGOS");
				// The filter is chosen by the nomeCfg of the first dimension stored for this
				// entity. When there is no filter for that name, the entity's codes are not
				// checked.
				filtro = filtros.get(dimensao.getNomeCfg());
				if (filtro != null) {
					codigosEncontrados = this.getCodigosEntidade(codigosImportados, filtro);
					codigosParaRemover = new ArrayList<Object>();

					for (Entry<String, Object> codigoImportado : codigosImportados.entrySet()) {
						boolean codigoExiste = false;
						for (Object codigoEncontrado : codigosEncontrados) {
							// Null imported values never match. Strings match only by exact
							// equals, and BigDecimals match by compareTo. For MarcaProduto the
							// found codes are uppercased and trimmed, so imported strings must
							// already be in that form to be found.
							if (codigoImportado.getValue() != null
									&& (codigoEncontrado instanceof String
											&& codigoImportado.getValue().toString().equals(codigoEncontrado)
											|| (codigoEncontrado instanceof BigDecimal && ((BigDecimal) codigoImportado
													.getValue()).compareTo((BigDecimal) codigoEncontrado) == 0))) {
								codigoExiste = true;
								break;
							}
						}

						// Only the first cell holding a given code is kept in CODIGOS, so the
						// notification points at that cell. The message asks the user to look for
						// the code in other cells as well.
						if (!codigoExiste) {
							codigosParaRemover.add(codigoImportado.getValue());
							ImportExportPlanilhaOrcamentariaHelper.criarNotificacao(dimensao.getNomeAba(),
									codigoImportado.getKey(),
									"Código não encontrado na base de dados. "
											+ "Verifique outras células que possam conter este código.");
						}
					}

					if (codigosParaRemover.size() > 0) {
						this.removerLinhasCodigosInvalidos(linhas, codigosParaRemover, dimensao.getNomeCfg());
					}
				}
			}
		}
	}

	/**
	 * método responsável por remover as linhas com o código inválido
	 * 
	 * @param linhas
	 * @param codigosParaRemover
	 * @param nomeCfg
	 */
	private void removerLinhasCodigosInvalidos(List<LinhaImportada> linhas, List<Object> codigosParaRemover,
			String nomeCfg) {
		// Rows are collected first and removed afterwards, so the list is never changed while it
		// is being iterated. A row may be collected more than once; a repeated remove simply finds
		// nothing.
		List<LinhaImportada> linhasRemover = new ArrayList<>();
		List<DTO_Dimensao> dimensoes = null;
		for (Object codigoRemover : codigosParaRemover) {
			for (LinhaImportada linha : linhas) {
				dimensoes = linha.getDimensoes();
				for (DTO_Dimensao dimensao : dimensoes) {
					// A row is dropped when its dimension for this configuration has a null code,
					// an empty String code, or a BigDecimal code equal to the one being removed.
					// The BigDecimal test uses compareTo, so 1.0 and 1 count as the same.
					if (dimensao.getNomeCfg().equals(nomeCfg) && (dimensao.getValorCodigoDimensao() == null
							|| (dimensao.getValorCodigoDimensao() instanceof BigDecimal && ((BigDecimal) dimensao
									.getValorCodigoDimensao()).compareTo((BigDecimal) codigoRemover) == 0)
							|| (dimensao.getValorCodigoDimensao() instanceof String && StringUtils
									.getEmptyAsNull((String) dimensao.getValorCodigoDimensao()) == null))) {
						linhasRemover.add(linha);
						break;
					}
				}
			}
		}

		for (LinhaImportada linhaRemover : linhasRemover) {
			linhas.remove(linhaRemover);
		}
	}

	/**
	 * método responsável por recuperar os códigos importados dentro de um map que
	 * vai ter o nome da entidade e os demais dados que serão utilizados para realizar
	 * a busca na base de dados se existem ou não
	 * 
	 * @param linhas
	 * @return
	 */
	private List<Map<String, Object>> getCodigosEntidades(List<LinhaImportada> linhas) {
		// Each map holds NOME_ENTIDADE, ENTIDADE (the first dimension seen) and CODIGOS. CODIGOS
		// maps a cell id to a code, and each distinct code is stored only once.
		List<Map<String, Object>> mapsEntidade = new ArrayList<>();
		Map<String, Object> mapDimensao = null;
		for (LinhaImportada linha : linhas) {
			for (DTO_Dimensao dimensao : linha.getDimensoes()) {
				// caso ja possua uma entidade adiciona os códigos
				if (mapsEntidade.size() > 0) {
					boolean entidadeJaAdicionada = false;
					for (Map<String, Object> mapEntidade : mapsEntidade) {
						// Entities are grouped by entity name, not by nomeCfg. The first dimension
						// seen for an entity is stored as ENTIDADE and later supplies nomeCfg and
						// the tab name for notifications.
						if (mapEntidade.get("NOME_ENTIDADE").equals(dimensao.getFiltroEntidade().getEntity())) {
							entidadeJaAdicionada = true;
							Map<String, Object> codigosAdicionados = (Map<String, Object>) mapEntidade.get("CODIGOS");
							if (dimensao.getValorCodigoDimensao() != null) {
								boolean codigoJaAdicionado = false;
								for (Entry<String, Object> codigoAdicionado : codigosAdicionados.entrySet()) {
									// A BigDecimal and a String are never treated as duplicates,
									// even when they print the same.
									if (dimensao.getValorCodigoDimensao() instanceof BigDecimal
											&& codigoAdicionado.getValue() instanceof BigDecimal) {
										if (((BigDecimal) codigoAdicionado.getValue())
												.compareTo((BigDecimal) dimensao.getValorCodigoDimensao()) == 0) {
											codigoJaAdicionado = true;
											break;
										}
									} else if (dimensao.getValorCodigoDimensao() instanceof String
											&& codigoAdicionado.getValue() instanceof String) {
										if (((String) codigoAdicionado.getValue())
												.equals(dimensao.getValorCodigoDimensao())) {
											codigoJaAdicionado = true;
											break;
										}
									}
								}

								if (!codigoJaAdicionado) {
									((Map<String, Object>) mapEntidade.get("CODIGOS")).put(dimensao.getIdCelula(),
											dimensao.getValorCodigoDimensao());
								}
							}
							break;
						}
					}

					// caso a entidade não tenha sido adicionada inclui mais uma
					// entidade no mapsEntidade
					if (!entidadeJaAdicionada) {
						mapDimensao = this.createMapEntidade(dimensao);
						if (mapDimensao != null) {
							mapsEntidade.add(mapDimensao);
						} else {
							// createMapEntidade returns null for a null code. This break then
							// skips the remaining dimensions of the current row, so they are not
							// collected from this row.
							break;
						}
					}
				} else {
					mapDimensao = this.createMapEntidade(dimensao);
					if (mapDimensao != null) {
						mapsEntidade.add(mapDimensao);
					} else {
						break;
					}
				}
			}
		}
		return mapsEntidade;
	}

	/**
	 * método responsável por criar o map para ser usado em getCodigosEntidades
	 * 
	 * @param dimensao
	 * @return
	 */
	private Map<String, Object> createMapEntidade(DTO_Dimensao dimensao) {
		Map<String, Object> mapEntidade = null;
		if (dimensao.getValorCodigoDimensao() != null) {
			mapEntidade = new HashMap<>();
			mapEntidade.put("NOME_ENTIDADE", dimensao.getFiltroEntidade().getEntity());
			// para não perder a referencia original para depois notificar o usuário
			mapEntidade.put("ENTIDADE", dimensao);
			Map<String, Object> codigos = new HashMap<>();
			codigos.put(dimensao.getIdCelula(), dimensao.getValorCodigoDimensao());
			mapEntidade.put("CODIGOS", codigos);
		}
		return mapEntidade;
	}

	/**
	 * método responsável por realizar o select no banco e recuperar os códigos
	 * existente
	 * 
	 * @param codigos
	 * @param filtro
	 * @return
	 * @throws Exception
	 */
	private List<Object> getCodigosEntidade(Map<String, Object> codigos, FiltroEntidade filtro) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		List<Object> codigosEncontrados = new ArrayList<>();
		// String codes are quoted with inner single quotes doubled. Numbers are written with
		// toString.
		String codigosWhere = "";
		int count = 0;
		for (Entry<String, Object> codigo : codigos.entrySet()) {
			if (codigo.getValue() != null) {
				if (codigo.getValue() instanceof String) {
					// aspas simples duplicadas para não quebrar o literal SQL
					codigosWhere += "'" + codigo.getValue().toString().replace("'", "''") + "'";
				} else {
					codigosWhere += codigo.getValue().toString();
				}

				// The comma check counts null entries too, so a null last value leaves a trailing
				// comma. For example, values {1, null} build "1,", which the strip below turns
				// into "1".
				if (count < codigos.size() - 1)
					codigosWhere += ",";
			}
			count++;
		}
		// An empty list means no non-null codes were given. In that case no query runs and an
		// empty list is returned.
		if (StringUtils.isNotEmpty(codigosWhere)) {
			if (codigosWhere.endsWith(","))
				codigosWhere = codigosWhere.substring(0, codigosWhere.length() - 1);
			try {
				String tableName = this.getTableName(dwfFacade, filtro.entity);
				// TGFMAR is special. When the parameter is off, codes are searched in TGFPRO using
				// the configured field. When it is on, the column CODIGO of TGFMAR is used.
				boolean usaCadastroMarcas = MGECoreParameter.getParameterAsBoolean("mge.core.usa.cadastro.marcas");
				String nomeCampo = filtro.fieldMET;
				if (tableName.equals("TGFMAR")) {
					if (!usaCadastroMarcas) {
						tableName = "TGFPRO";
					} else {
						nomeCampo = "CODIGO";
					}
				}

				if (!tableName.isEmpty()) {
					jdbc = dwfFacade.getJdbcWrapper();
					query = new NativeSql(jdbc);
					query.appendSql(" SELECT DISTINCT ");
					query.appendSql(nomeCampo);
					query.appendSql(" FROM ");
					query.appendSql(tableName);
					query.appendSql(" WHERE ");
					query.appendSql(nomeCampo + " IN (" + codigosWhere + ") ");
					ResultSet rs = query.executeQuery();
					while (rs.next()) {
						// Only MarcaProduto is read as text. Every other entity's codes are read
						// as BigDecimal.
						if (filtro.entity.equals("MarcaProduto")) {
							codigosEncontrados.add(rs.getString(1).toUpperCase().trim());
						} else {
							codigosEncontrados.add(rs.getBigDecimal(1));
						}
					}
				}
			} finally {
				// The query and the session are released even when the lookup throws.
				NativeSql.releaseResources(query);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return codigosEncontrados;
	}

	/**
	 * método responsável por recuperar o nome da tabela
	 * 
	 * @param dwfFacade
	 * @param entity
	 * @return
	 * @throws Exception
	 */
	private String getTableName(EntityFacade dwfFacade, String entity) throws Exception {
		// The table comes from the main object of the parent entity, not of the filter's own
		// entity.
		EntityDAO dao = dwfFacade.getDAOInstance(DataDictionaryUtils.getNomeEntidadePai(entity));
		EntityMetaData entityMetadata = dao.getEntity();
		String tableName = entityMetadata.getEntityObject(entityMetadata.getMainObject()).getTable();
		return tableName;
	}

	/**
	 * Atualiza o json para o formato esperado pela camada de tela, com as
	 * notificações geradas durante a importação.
	 * 
	 * @return JsonArray
	 */
	private JsonArray getNotificacoesJson(List<NotificacaoImportacao> notificacoes) {
		JsonArray notificacoesJson = new JsonArray();
		for (NotificacaoImportacao notificacao : notificacoes) {
			JsonObject registroJson = new JsonObject();
			registroJson.addProperty("nomeAba", notificacao.getNomeAba());
			registroJson.addProperty("idCelula", notificacao.getIdCelula());
			registroJson.addProperty("descNotificacao", notificacao.getDescricao());

			notificacoesJson.add(registroJson);
		}
		return notificacoesJson;
	}

	/**
	 * Adapta os dados que foram importados para o formato esperado pela camada de
	 * tela.
	 * 
	 * @return JsonArray
	 */
	private JsonArray getDadosJson(List<Aba> abas) {
		JsonArray dadosJson = new JsonArray();
		for (Aba aba : abas) {
			JsonObject abaJson = new JsonObject();
			abaJson.addProperty("nomeAba", aba.getNomeAba());
			abaJson.add("linhas", this.getLinhasJson(aba.getLinhas()));
			dadosJson.add(abaJson);
		}
		return dadosJson;
	}

	/**
	 * método responsável por recuperar as linhas conforme espero pela camada de
	 * tela
	 * 
	 * @param linhas
	 * @return
	 */
	private JsonArray getLinhasJson(List<LinhaImportada> linhas) {
		JsonArray linhasJson = new JsonArray();
		for (LinhaImportada linha : linhas) {
			JsonObject linhaJson = new JsonObject();
			JsonArray dimensoes = new JsonArray();
			for (DTO_Dimensao dimensao : linha.getDimensoes()) {
				JsonObject dimensaoJson = new JsonObject();
				dimensaoJson.addProperty("entidade", dimensao.getFiltroEntidade().getEntity());
				// The code is always sent as a string, whether it was stored as a BigDecimal or a
				// String.
				dimensaoJson.addProperty("valorCodigo",
						dimensao.getValorCodigoDimensao() instanceof BigDecimal
								? dimensao.getValorCodigoDimensao().toString()
								: (String) dimensao.getValorCodigoDimensao());
				dimensaoJson.addProperty("valorDescricao", dimensao.getValorDescDimensao());
				dimensaoJson.addProperty("detalharPor", dimensao.isUsarComoDetalhe());
				dimensaoJson.addProperty("nomeCfg", dimensao.getNomeCfg());
				dimensoes.add(dimensaoJson);
			}
			linhaJson.add("dimensoes", dimensoes);

			JsonArray valores = new JsonArray();
			for (ValoresPeriodo valoresPeriodoImportados : linha.getValoresPeriodo()) {
				// Periods with a null value are left out of the output.
				if (valoresPeriodoImportados.getValor() != null) {
					JsonObject valoresJson = new JsonObject();
					valoresJson.addProperty("periodo", valoresPeriodoImportados.getPeriodo());
					valoresJson.addProperty("periodoIndex", valoresPeriodoImportados.getPeridoIndex());
					valoresJson.addProperty("valor", valoresPeriodoImportados.getValor());
					valores.add(valoresJson);
				}
			}
			linhaJson.add("valores", valores);

			linhasJson.add(linhaJson);
		}

		return linhasJson;
	}

	/**
	 * exporta o arquivo
	 * 
	 * @param params
	 * @param dwfEntityFacade
	 * @param resourceId
	 * @param tempFolder
	 * @return
	 * @throws Exception
	 */
	@Override
	public File exportarPlanilhaOrcamentaria(JsonObject params, EntityFacade dwfEntityFacade, String resourceId,
			File tempFolder) throws Exception {
		BigDecimal codConfigEstPlanilha = JsonUtils.getBigDecimalOrZero(params, "codConfig");
		BigDecimal codMeta = JsonUtils.getBigDecimalOrZero(params, "codMeta");
		String expression = JsonUtils.getString(params, "expression");
		JsonObject filtros = JsonUtils.getJsonObject(params, "filtros");

		File xlsxFile = null;

		// verifica se os codigos foram enviados via parametro
		if (codConfigEstPlanilha.compareTo(BigDecimal.ZERO) > 0 && codMeta.compareTo(BigDecimal.ZERO) > 0) {
			// recupera a configuração de estrutura de planilha
			DynamicVO configEstPlanVO = this.getConfEstrImportVO(codConfigEstPlanilha, codMeta);
			DynamicVO configMetaVO = this.getConfigMetaVO(codMeta);

			String nomeArquivo = configEstPlanVO.asString("DESCRCSP");
			// The file name comes from DESCRCSP and must have at least 3 characters, otherwise the
			// export stops with CORE_E06265.
			if (nomeArquivo.length() < 3) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06265",
						new Exception("A descrição da configuração precisa ter pelo menos 3 caracteres."));
			}

			int periodo = configMetaVO.asBigDecimalOrZero("PERIODO").intValue();

			ImportExportConfig config = this.getConfigImportacaoExportacao(configEstPlanVO, periodo);
			config.setTempFolder(tempFolder);
			config.setNomeArquivo(nomeArquivo);
			config.setDataInicialPlanejamento(configMetaVO.asInt("DTINICORC"));
			// valida as configurações enviadas, gera exceção se alguma informação for
			// inválida
			// ou estiver faltando
			ImportExportPlanilhaOrcamentariaHelper.validarConfiguracoesExportacaoPlanilha(config, resourceId);

			List<DTO_DadosEntidade> dadosParaExportar = new ArrayList<DTO_DadosEntidade>();
			Map<String, Object> filtrosUsuario = JsonUtils.convertJsonObjectToMap(filtros);
			Map<String, FiltroEntidade> filtrosEntidade = this.getEntidades(codMeta);
			// User filters are optional; without them, only the detail dimension's data is
			// exported.
			if (filtrosUsuario != null) {
				this.getDadosFiltros(filtrosUsuario, filtrosEntidade, dadosParaExportar, config.getTipoMeta());
			}

			FiltroEntidade filtroEntidade = this.getEntidade(filtrosEntidade,
					config.getDimensaoDetalharPor().getFiltroEntidade().getEntity());

			// The data from the detail dimension is always added last to the export list.
			List<DTO_Dimensao> dadosDaBase = this.getCodigosEntidadeDetalhe(filtroEntidade, codMeta, expression);
			DTO_DadosEntidade dadosEntidade = new DTO_DadosEntidade(filtroEntidade.getField());
			dadosEntidade.setDadosDaBase(dadosDaBase);
			dadosParaExportar.add(dadosEntidade);
			xlsxFile = ImportExportPlanilhaOrcamentariaHelper.exportarPlanilha(config, dadosParaExportar);
		}
		return xlsxFile;
	}

	/**
	 * método responsável por recuperar o filtro pelo nome
	 * @param filtros
	 * @param entidade
	 * @return
	 * @throws Exception
	 */
	private FiltroEntidade getEntidade(Map<String, FiltroEntidade> filtros, String entidade) throws Exception {
		// Each entry is tried against four rules in turn before moving to the next entry: label,
		// field, label with inner words stripped, then entity name. All comparisons ignore case.
		// So an earlier entry that matches only by entity name wins over a later entry whose label
		// matches. The regex removes a space-delimited run of letters and spaces; for example,
		// "CENTRO DE RESULTADO" becomes "CENTRORESULTADO". Returns null when nothing matches.
		for (Entry<String, FiltroEntidade> entry : filtros.entrySet()) {
			if (entry.getValue().getLabel().toUpperCase().equals(entidade.toUpperCase())) {
				return entry.getValue();
			} else if (entry.getValue().getField().toUpperCase().equals(entidade.toUpperCase())) {
				return entry.getValue();
			} else if (entry.getValue().getLabel().toUpperCase().replaceAll(" [A-Z ]+ ", "")
					.equals(entidade.toUpperCase())) {
				return entry.getValue();
			} else if (entry.getValue().getEntity().toUpperCase().equals(entidade.toUpperCase())) {
				return entry.getValue();
			}
		}

		return null;
	}
}
