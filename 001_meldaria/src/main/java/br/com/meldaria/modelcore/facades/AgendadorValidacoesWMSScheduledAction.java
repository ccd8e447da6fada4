/*
 * Runs as a scheduled action that checks WMS configuration data and mails a report of the
 * inconsistent rows it finds. It acts only when a stored configuration is marked active and either
 * the current minute matches the configured time or more than a day has passed since the last run.
 * The configuration is a JSON object, Base64-encoded inside an XML element of a
 * ConfiguracaoRecurso record. onTime loads it, checks isTime, runs validarConfiguracoesWMS, stamps
 * ultimaValidacao, writes the record back and then builds the report. Each of the five validators
 * opens its own Jape and JDBC session, joins its enabled SQL resources with UNION ALL and turns
 * every result row into a JSON object of strings; the mail step reads those arrays by the same
 * five keys and creates one MSDFilaMensagem record per recipient.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.hubclient.util.Base64;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.ValidaEnderecoProdutoUtil;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Classe: AgendadorValidacoesWMSScheduledAction.
 * 
 * Agendador que valida as configurações do WMS e envia email com as inconsistências encontradas.
 *
 */
public class AgendadorValidacoesWMSScheduledAction implements ScheduledAction {

	/**
	 * Together with TIPO and USER_ID this forms the composite primary key of the
	 * ConfiguracaoRecurso record, and loadConfig and saveConfig pass the same three values so the
	 * record written back is the record that was read.
	 */
	private static final String CHAVE = "br.com.meldaria.mgewms.rot.ValidaEnderecoProduto_agendamento";
	private static final String TIPO = "T";
	/**
	 * User part of the composite key, held as a BigDecimal zero and passed in the same key array
	 * by both load and save.
	 */
	private static final BigDecimal USER_ID = BigDecimal.ZERO;
	/**
	 * Used both for the ultimaValidacao stamp and for the e-mail subject; isTime reads the stamp
	 * back through buildTimestamp, so changing this pattern also changes what that call receives.
	 */
	private static final String DAY_TIME_FORMAT = "dd/MM/yyyy HH:mm";
	/**
	 * The four patterns let the stored horario match with or without a colon and with or without a
	 * leading zero on the hour; at 07:05 the values "0705", "07:05", "705" and "7:05" all match,
	 * while at 17:05 "1705" and "17:05" each match two patterns.
	 */
	private static final String TIME_FORMAT_HHMM = "HHmm";
	private static final String TIME_FORMAT_HH_MM = "HH:mm";
	private static final String TIME_FORMAT_HMM = "Hmm";
	private static final String TIME_FORMAT_H_MM = "H:mm";

	@Override
	public void onTime(ScheduledActionContext ctx) {
		// A null config, which loadConfig returns for a missing record or any decoding failure,
		// makes the whole run a no-op.
		JsonObject config = loadConfig();
		try {
			if (config != null) {
				// Both conditions must hold, and because of the short-circuit && isTime is
				// evaluated only when the ativo flag is true.
				if ((JsonUtils.getBoolean(config, "ativo")) && isTime(config)) {
					// The validations run before anything is stamped, so if a query throws,
					// ultimaValidacao keeps its previous value and the 24-hour fallback in isTime
					// still counts from the earlier run.
					JsonObject resultValidacoes = validarConfiguracoesWMS(config);
					config.addProperty("ultimaValidacao", TimeUtils.getNow(DAY_TIME_FORMAT));
					// Saving before mailing means the run is recorded even when the e-mail step
					// fails or finds nothing to report.
					saveConfig(config);
					// resultValidacoes carries the arrays keyed produto, endereco, usuario,
					// equipamento and empresa that the mail builder reads back by the same names.
					this.enviarEmailValidacaoConfiguracoesWMS(JsonUtils.getString(config, "email"),
							resultValidacoes);
				}
			}
		} catch (Exception e) {
			// Exceptions from validation, saving or mailing all end here and are only printed, so
			// onTime returns normally and later ticks run again.
			e.printStackTrace();
		}
	}

	private boolean isTime(JsonObject config) {
		// Starts false so that a thrown exception leaves the run skipped rather than forced.
		boolean is = false;
		// True when horario equals the current time in any of the four patterns, or when a
		// previous stamp exists and strictly more than 1440 minutes (24 hours) separate it from
		// now; a stamp taken 1441 minutes ago passes, one taken exactly 1440 minutes ago does not.
		// The patterns are tried in order and stop at the first match.
		try {
			is = (JsonUtils.getString(config, "horario").equals(TimeUtils.getNow(TIME_FORMAT_HHMM))) 
					|| (JsonUtils.getString(config, "horario").equals(TimeUtils.getNow(TIME_FORMAT_HH_MM)))
					|| (JsonUtils.getString(config, "horario").equals(TimeUtils.getNow(TIME_FORMAT_HMM)))
					|| (JsonUtils.getString(config, "horario").equals(TimeUtils.getNow(TIME_FORMAT_H_MM)))
					|| ((JsonUtils.getString(config, "ultimaValidacao") != null) && 
							(TimeUtils.getDifferenceInMinutes(TimeUtils.buildTimestamp(
									JsonUtils.getString(config, "ultimaValidacao")), TimeUtils.getNow()) > 1440));
		} catch (Exception e) {
			// Any exception inside the expression, for example from parsing the stored stamp, is
			// printed, and false is returned.
			e.printStackTrace();
		}
		return is;
	}

	private JsonObject loadConfig() {
		// Stays null unless every decoding step below succeeds.
		JsonObject config = null;
		try {
			// Looks up the record by the composite key; its CONFIG property holds a char array
			// whose text is an XML document.
			DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					"ConfiguracaoRecurso", new Object[] { CHAVE, TIPO, USER_ID });
			Document doc = XMLUtils.buildDocumentFromString(new String((char[]) confVO.getProperty("CONFIG")));
			// The root element is detached and its text content taken, and that text is the Base64
			// form of the JSON configuration.
			Element rootElement = doc.detachRootElement();
			String configBase64 = XMLUtils.getContentAsString(rootElement);
			// The decoded bytes become a String using the platform default charset, the same
			// default that getBytes in saveConfig uses when encoding, so the round trip matches on
			// one JVM.
			config = JsonUtils.convertStringToJsonObject(new String(Base64.decode(configBase64)));
		} catch (Exception e) {
			// Every failure, including a missing record or malformed XML, Base64 or JSON,
			// collapses into null, which onTime treats as nothing to do.
			config = null;
		}
		return config;
	}

	private void saveConfig(JsonObject config) throws Exception {
		PersistentLocalEntity configEntity = null;
		DynamicVO configVO = null;
		// Reverses loadConfig: JSON text to bytes, bytes to Base64, Base64 as the text of a config
		// element, then the element serialized to XML and stored as a char array.
		String configBase64 = Base64.encode(config.toString().getBytes());
		Element configElement = new Element("config").addContent(configBase64);
		// Fetches the existing entity by the same key as loadConfig; no create call is made here,
		// so this updates the record that was read.
		configEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ConfiguracaoRecurso",
				new Object[] { CHAVE, TIPO, USER_ID });
		configVO = (DynamicVO) configEntity.getValueObject();
		char[] configArray = XMLUtils.elementToString(configElement).toCharArray();
		configVO.setProperty("CONFIG", configArray);
		// The value object goes back to the entity after CONFIG is set, so its other properties
		// return as they were fetched.
		configEntity.setValueObject((EntityVO) configVO);
	}
	
	private JsonObject validarConfiguracoesWMS(JsonObject config) throws Exception {
		JsonObject resultValidacoes = new JsonObject();
		// Each section of the configuration holds one boolean flag per check, and the section
		// objects pass unchanged to the matching validator.
		JsonObject validacaoProduto = JsonUtils.getJsonObject(config, "validacaoProduto");
		JsonObject validacaoEndereco = JsonUtils.getJsonObject(config, "validacaoEndereco");
		JsonObject validacaoUsuario = JsonUtils.getJsonObject(config, "validacaoUsuario");
		JsonObject validacaoEquipamento = JsonUtils.getJsonObject(config, "validacaoEquipamento");
		JsonObject validacaoEmpresa = JsonUtils.getJsonObject(config, "validacaoEmpresa");
		// The validators run one after another, each opening and closing its own session; each
		// also receives a column map from ValidaEnderecoProdutoUtil that decides which result
		// columns become JSON properties and how they are converted.
		JsonArray resultProduto = this.validaConfiguracoesProduto(validacaoProduto, ValidaEnderecoProdutoUtil.fieldsProduto);
		JsonArray resultEndereco = this.validaConfiguracoesEndereco(validacaoEndereco, ValidaEnderecoProdutoUtil.fieldsEndereco);
		JsonArray resultUsuario = this.validaConfiguracoesUsuario(validacaoUsuario, ValidaEnderecoProdutoUtil.fieldsUser);
		JsonArray resultEquipamento = this.validaConfiguracoesEquipamento(validacaoEquipamento, ValidaEnderecoProdutoUtil.fieldsEquip);
		JsonArray resultEmpresa = this.validaConfiguracoesEmpresa(validacaoEmpresa, ValidaEnderecoProdutoUtil.fieldsEmpresa);
		// All five keys are added even when their arrays are empty, so the mail builder can call
		// size() on each one without a presence check.
		resultValidacoes.add("produto", resultProduto);
		resultValidacoes.add("endereco", resultEndereco);
		resultValidacoes.add("usuario", resultUsuario);
		resultValidacoes.add("equipamento", resultEquipamento);
		resultValidacoes.add("empresa", resultEmpresa);
		return resultValidacoes;
	}

	/**
	 * Metodo validaConfiguracoesProduto
	 *
	 * @param validacaoProduto
	 * @param fields
	 * @throws Exception
	 */
	private JsonArray validaConfiguracoesProduto(JsonObject validacaoProduto, Map<String, Integer> fields) throws Exception {
		// Builds a single query from the enabled product checks, runs it once and returns one JSON
		// object per row; with no check enabled it returns an empty array without running any
		// query.
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade entityFacade = null;
		NativeSql sql = null;
		try {
			// The Jape session opens first and closes last, in finally, and the JDBC session
			// obtained from the DWF facade lives inside it.
			hnd = JapeSession.open();
			entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Produtos sem código de barras cadastrado
			if (JsonUtils.getBoolean(validacaoProduto, "VerProdSemCodBar")) {
				// The first enabled check creates the NativeSql from its resource file, and each
				// later one appends UNION ALL plus the text of its own file. Every resource
				// therefore has to yield compatible columns, including all names in fields. With
				// only VerProdSemCodBar and VerProCodBarDuplicidade on, the query is the first
				// file, UNION ALL, then the duplicity file.
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaProduto_queProdSemCodBar.sql");
				} else {
					// UNION ALL keeps every row of every part without de-duplication, so rows
					// produced by different checks all reach the report.
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaProduto_queProdSemCodBar.sql").toString());
				}
			}
			// Produto com código de barras não informado na UN alternativa
			if (JsonUtils.getBoolean(validacaoProduto, "VerProdCodBarUnAlternativa")) {
				// Same build rule as the block above; the order of these blocks fixes the order of
				// the UNION ALL parts, but without an ORDER BY SQL does not guarantee that rows
				// come back in that order.
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaProduto_queProdSemCodBarAlter.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaProduto_queProdSemCodBarAlter.sql").toString());
				}
			}
			// Produto Controlado por Configuração de Picking sem Endereço
			// Otimizado Configurado
			if (JsonUtils.getBoolean(validacaoProduto, "VerProdSemPickingConf")) {
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaProduto_queProdSemPickConf.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaProduto_queProdSemPickConf.sql").toString());
				}
			}
			// Produto configurado em endereço que não é de picking
			if (JsonUtils.getBoolean(validacaoProduto, "VerProdConfEndQueNaoSaoPicking")) {
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaProduto_queProdConfigEndNaoPick.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class,	"ValidaProduto_queProdConfigEndNaoPick.sql").toString());
				}
			}
			// Código de barras duplicidade
			if (JsonUtils.getBoolean(validacaoProduto, "VerProCodBarDuplicidade")) {
				// Like every other block, this one depends only on its own flag, so any subset of
				// the checks can be combined in one run.
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaProduto_queProCodBarDuplicidade.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaProduto_queProCodBarDuplicidade.sql").toString());
				}
			}
			// EstoqueMáximo dos produtos deve ser maior que a caixa alternativa
			if (JsonUtils.getBoolean(validacaoProduto, "VerProdEstMaxUnPadMenorVolAltern")) {
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaProduto_queProdEstMaxUnPadMenorVolAlt.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaProduto_queProdEstMaxUnPadMenorVolAlt.sql").toString());
				}
			}
			// CONFIGURAR NORMA DE PALETIZAÇÃO DO PRODUTO
			if (JsonUtils.getBoolean(validacaoProduto, "VerProdSemNormaPaletizacao")) {
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaProduto_ProdSemNormaPalet.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaProduto_ProdSemNormaPalet.sql").toString());
				}
			}
			// NORMA DE PALETIZAÇÃO NÃO INFORMADA NA UNIDADE ALTERNATIVA DO PRODUTO
			if (JsonUtils.getBoolean(validacaoProduto, "VerProdutosSemNormaPaletUnAltern")) {
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaProduto_ProdSemNormaPaletUnAlt.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaProduto_ProdSemNormaPaletUnAlt.sql").toString());
				}
			}
			// APENAS TOP's PARAMETRIZADOS PODEM SER PROCESSADOS.
			if (JsonUtils.getBoolean(validacaoProduto, "VerPedidosNotasProdControladosWmsTop")) {
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaProduto_quePedidosSemTopWMS.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaProduto_quePedidosSemTopWMS.sql").toString());
				}
			}
			// PRODUTO SEM UNIDADE PADRÃO PARA RESUMO DE ENTREGA INFORMADA.
			if (JsonUtils.getBoolean(validacaoProduto, "VerProdSemUnResumoEntrega")) {
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaProduto_queProdSemUnResEntrega.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaProduto_queProdSemUnResEntrega.sql").toString());
				}
			}
			// É VALIDADO SE A NORMA DE PALETIZACAO E PESO DA UNIDADE ALTERNATIVA SE FOREM DIFERENTES DA UNIDADE PADRAO
			if (JsonUtils.getBoolean(validacaoProduto, "ValProdNNormaPaletUnAlternDifUnPad")) {
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaProduto_queProdNormaDif.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaProduto_queProdNormaDif.sql").toString());
				}
			}
			// É VALIDADO SE A NORMA DE PALETIZACAO  DA UNIDADE ALTERNATIVA SE FOREM IGUAIS DA UNIDADE PADRAO
			if (JsonUtils.getBoolean(validacaoProduto, "ValProdNormaPaletUnAlternIgualUnPad")) {
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaProduto_queProdNormaIgual.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaProduto_queProdNormaIgual.sql").toString());
				}
			}
			// A unidade de picking do tipo decimal sem conversão para unidade menor que 1
			if (JsonUtils.getBoolean(validacaoProduto, "VerProdUnidadePickMenorUnidadePad")) {
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaProduto_queProdSemDecimais.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaProduto_queProdSemDecimais.sql").toString());
				}
			}
			// Produto com unidade de conferência de Picking maior que a unidade de padrão
			if (JsonUtils.getBoolean(validacaoProduto, "ProdComUnidConfPickingMaiorUnidPadrao")) {
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaProduto_prodComUnidConfPickingMaiorUnidPadrao.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaProduto_prodComUnidConfPickingMaiorUnidPadrao.sql").toString());
				}
			}			
			
			// Stays empty when no flag was enabled, so the caller always receives an array, never
			// null.
			JsonArray registrosJson = new JsonArray();
			if (sql != null) {
				// A single executeQuery covers every enabled check at once.
				ResultSet rset = sql.executeQuery();

				while (rset.next()) {
					JsonObject registroJson = new JsonObject();
					// Every key in fields becomes a property of the row object; under JDBC a
					// column name absent from the result set makes getInt or getObject throw, and
					// that aborts the whole validation run in onTime.
					for (String campo : fields.keySet()) {
						Integer tipo = fields.get(campo);
						Object valor = null;
						String valueAsString = null;
						// ERRO is read as an integer code and replaced by its description from
						// getDescriptionErro, while every other column goes through
						// getValueAsString with the type code stored against its name in fields.
						if (campo.equals("ERRO")) {
							valueAsString = ValidaEnderecoProdutoUtil.getDescriptionErro(rset.getInt(campo));
						} else {
							valor = rset.getObject(campo);
							valueAsString = ValidaEnderecoProdutoUtil.getValueAsString(campo, tipo, valor);
						}
						// Every value is stored as a string, so the mail builder can place it into
						// HTML without further conversion.
						registroJson.addProperty(campo, valueAsString);
					}
					registrosJson.add(registroJson);
				}
				// The result set is closed here only on the normal path, and the releaseResources
				// call in finally runs whatever happens.
				rset.close();
			}
			return registrosJson;
		} finally {
			// Resources are released in the reverse order of acquisition, on both return and
			// exception; sql can still be null here when no check was enabled.
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Metodo validaConfiguracoesEndereco
	 *
	 * @param validacaoEndereco
	 * @param fields
	 * @throws Exception
	 */
	private JsonArray validaConfiguracoesEndereco(JsonObject validacaoEndereco, Map<String, Integer> fields) throws Exception {
		// Same build, run and convert sequence as the product validator, applied to three address
		// checks with the column map fieldsEndereco.
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade entityFacade = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Um endereço pode ser configurado com um ÚNICO produto
			if (JsonUtils.getBoolean(validacaoEndereco, "ValUnConfEndereco")) {
				// When ValUnConfEndereco is enabled its file heads the query and the other address
				// files are appended after it.
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaEndereco_queUnConfEndereco.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(
							NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaEndereco_queUnConfEndereco.sql").toString());
				}
			}
			// Validar se TODOS os endereços de PICKING possuem AreaSeparação configurada
			if (JsonUtils.getBoolean(validacaoEndereco, "VerEndPickingSemAreaSeparacao")) {
				// Appending uses the same UNION ALL rule, so this resource must return the same
				// columns as the other address resources.
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaEndereco_queEndPickSemAreaSep.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaEndereco_queEndPickSemAreaSep.sql").toString());
				}
			}
			// Endereço sem Produto Configurado
			if (JsonUtils.getBoolean(validacaoEndereco, "VerEndSemProdConf")) {
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaEndereco_queEndSemProdConf.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaEndereco_queEndSemProdConf.sql").toString());
				}
			}
			
			// Empty when none of the three address flags is set.
			JsonArray registrosJson = new JsonArray();
			if (sql != null) {
				ResultSet rset = sql.executeQuery();

				while (rset.next()) {
					JsonObject registroJson = new JsonObject();
					for (String campo : fields.keySet()) {
						Integer tipo = fields.get(campo);
						Object valor = null;
						String valueAsString = null;
						// ERRO is decoded here too, so every address resource must return ERRO as
						// an integer column.
						if (campo.equals("ERRO")) {
							valueAsString = ValidaEnderecoProdutoUtil.getDescriptionErro(rset.getInt(campo));
						} else {
							valor = rset.getObject(campo);
							valueAsString = ValidaEnderecoProdutoUtil.getValueAsString(campo, tipo, valor);
						}
						registroJson.addProperty(campo, valueAsString);
					}
					registrosJson.add(registroJson);
				}
				rset.close();
			}
			return registrosJson;
		} finally {
			// Cleanup runs in finally in the same order as in the other validators: query
			// resources, then the JDBC session, then the Jape session.
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Metodo validaConfiguracoesUsuario
	 *
	 * @param validacaoUsuario
	 * @param fields
	 * @throws Exception
	 */
	private JsonArray validaConfiguracoesUsuario(JsonObject validacaoUsuario, Map<String, Integer> fields) throws Exception {
		// Runs the enabled user checks with the same UNION ALL assembly; the rows it returns later
		// fill the CODUSU and NOMEUSU columns of the e-mail.
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade entityFacade = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Usuário deve possuir o campo UnidCad preenchido
			if (JsonUtils.getBoolean(validacaoUsuario, "UserSemUnidCad")) {
				// The first enabled user flag creates the query and any later ones are appended to
				// it.
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaUsuario_userSemUnidCad.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(
							NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaUsuario_userSemUnidCad.sql").toString());
				}
			}
			// Ao menos um usuário deve possuir uma tarefa do tipo CADASTRAR
			if (JsonUtils.getBoolean(validacaoUsuario, "UserSemTarefaCad")) {
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaUsuario_userSemTarefaCad.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaUsuario_userSemTarefaCad.sql").toString());
				}
			}
			// Produto com unidade de cadastro sem permissão para o usuário
			if (JsonUtils.getBoolean(validacaoUsuario, "ProdutoComUnidCadSemPermissaoUser")) {
				// This check concerns products but sits in the user group, so its rows are
				// converted with fieldsUser and appear in the user section of the report.
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaUsuario_prodComUnidCadSemPermissaoUser.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaUsuario_prodComUnidCadSemPermissaoUser.sql").toString());
				}
			}
			
			// An empty array results when no user flag is enabled.
			JsonArray registrosJson = new JsonArray();
			if (sql != null) {
				ResultSet rset = sql.executeQuery();

				while (rset.next()) {
					JsonObject registroJson = new JsonObject();
					for (String campo : fields.keySet()) {
						Integer tipo = fields.get(campo);
						Object valor = null;
						String valueAsString = null;
						// The error code is turned into text by the same getDescriptionErro call
						// the other validators use.
						if (campo.equals("ERRO")) {
							valueAsString = ValidaEnderecoProdutoUtil.getDescriptionErro(rset.getInt(campo));
						} else {
							valor = rset.getObject(campo);
							valueAsString = ValidaEnderecoProdutoUtil.getValueAsString(campo, tipo, valor);
						}
						registroJson.addProperty(campo, valueAsString);
					}
					registrosJson.add(registroJson);
				}
				rset.close();
			}
			return registrosJson;
		} finally {
			// Released on both return and exception paths.
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Metodo validaConfiguracoesEquipamento
	 *
	 * @param validacaoEquipamento
	 * @param fields
	 * @throws Exception
	 */
	private JsonArray validaConfiguracoesEquipamento(JsonObject validacaoEquipamento, Map<String, Integer> fields) throws Exception {
		// Runs the enabled equipment checks the same way, converting each row with fieldsEquip;
		// the rows later fill the CODEQUIP and DESCRICAO columns of the e-mail.
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade entityFacade = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Todo equipamento deve possuir ao menos uma tarefa permitida
			if (JsonUtils.getBoolean(validacaoEquipamento, "EquipSemTarefaPermitida")) {
				if (sql == null) {
					// The equipment resources are combined with UNION ALL just like the others, so
					// they must share one column layout.
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaEquipamento_equipSemTarefaPermitida.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(
							NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaEquipamento_equipSemTarefaPermitida.sql").toString());
				}
			}
			// Todo equipamento deve possuir ao menos uma unidade de medida permitida
			if (JsonUtils.getBoolean(validacaoEquipamento, "EquipSemUnidadePermitida")) {
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaEquipamento_equipSemUnidadePermitida.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(
							NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaEquipamento_equipSemUnidadePermitida.sql").toString());
				}
			}
			// Produto com unidade de cadastro sem permissão para o equipamento
			if (JsonUtils.getBoolean(validacaoEquipamento, "ProdutoComUnidCadSemPermissaoEquip")) {
				// This check looks at products but belongs to the equipment group, so its rows
				// appear in the equipment section of the report.
				if (sql == null) {
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaEquipamento_prodComUnidCadSemPermissaoEquip.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaEquipamento_prodComUnidCadSemPermissaoEquip.sql").toString());
				}
			}

			// Empty when none of the three equipment flags is set.
			JsonArray registrosJson = new JsonArray();
			if (sql != null) {
				ResultSet rset = sql.executeQuery();

				while (rset.next()) {
					JsonObject registroJson = new JsonObject();
					for (String campo : fields.keySet()) {
						Integer tipo = fields.get(campo);
						Object valor = null;
						String valueAsString = null;
						// ERRO is again resolved to descriptive text rather than kept as a number.
						if (campo.equals("ERRO")) {
							valueAsString = ValidaEnderecoProdutoUtil.getDescriptionErro(rset.getInt(campo));
						} else {
							valor = rset.getObject(campo);
							valueAsString = ValidaEnderecoProdutoUtil.getValueAsString(campo, tipo, valor);
						}
						registroJson.addProperty(campo, valueAsString);
					}
					registrosJson.add(registroJson);
				}
				rset.close();
			}
			return registrosJson;
		} finally {
			// Released in finally whether the query succeeded or threw.
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Metodo validaConfiguracoesEmpresa
	 *
	 * @param validacaoEmpresa
	 * @param fields
	 * @throws Exception
	 */
	private JsonArray validaConfiguracoesEmpresa(JsonObject validacaoEmpresa, Map<String, Integer> fields) throws Exception {
		// Only one company check exists, so the else branch that appends UNION ALL can never be
		// taken while this is the only block.
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade entityFacade = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Endereço de retorno não configurado.
			if (JsonUtils.getBoolean(validacaoEmpresa, "EnderecoReturnNaoConfig")) {
				if (sql == null) {
					// The query text comes entirely from this one resource file.
					sql = new NativeSql(jdbc, WmsHelper.class, "ValidaEmpresa_enderecoReturnNaoConfig.sql");
				} else {
					sql.appendSql(" UNION ALL ");
					sql.appendSql(NativeSql.getStringBufferSQLFromResource(WmsHelper.class, "ValidaEmpresa_enderecoReturnNaoConfig.sql").toString());
				}
			}

			// With the single flag off, this array stays empty and the company section is left out
			// of the e-mail.
			JsonArray registrosJson = new JsonArray();
			if (sql != null) {
				ResultSet rset = sql.executeQuery();

				while (rset.next()) {
					JsonObject registroJson = new JsonObject();
					for (String campo : fields.keySet()) {
						Integer tipo = fields.get(campo);
						Object valor = null;
						String valueAsString = null;
						// Same conversion rule: ERRO becomes text and the other columns use the
						// type codes in fieldsEmpresa.
						if (campo.equals("ERRO")) {
							valueAsString = ValidaEnderecoProdutoUtil.getDescriptionErro(rset.getInt(campo));
						} else {
							valor = rset.getObject(campo);
							valueAsString = ValidaEnderecoProdutoUtil.getValueAsString(campo, tipo, valor);
						}
						registroJson.addProperty(campo, valueAsString);
					}
					registrosJson.add(registroJson);
				}
				rset.close();
			}
			return registrosJson;
		} finally {
			// Released in finally, as in the other four validators.
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Metodo enviarEmailValidacaoConfiguracoesWMS
	 *
	 * @param destinatarios
	 * @param resultValidacoes
	 * @throws Exception
	 */
	private void enviarEmailValidacaoConfiguracoesWMS(String destinatarios, JsonObject resultValidacoes) throws Exception {
		// Nothing is built or queued unless getEmptyAsNull returns a non-null recipient string.
		if (StringUtils.getEmptyAsNull(destinatarios) != null) {
			// Recipients are separated by semicolons and are not trimmed, so a value such as "a;
			// b" yields " b" with a leading space; under String.split a trailing semicolon adds no
			// empty entry.
			String[] emails = destinatarios.split(";");
			// The subject carries the current time in the same dd/MM/yyyy HH:mm pattern as the
			// ultimaValidacao stamp, taken at send time.
			String assunto = "Valida\u00e7\u00e3o de Configura\u00e7\u00f5es do WMS (" + TimeUtils.getNow(DAY_TIME_FORMAT) + ")";
			// The body is assembled as HTML with inline styles, one section per non-empty result
			// array, in a fixed order: product, address, user, equipment, company.
			StringBuffer mensagem = new StringBuffer();
			// Each section opens with a localized heading and four localized column headers from
			// the ValidaEnderecoProdutoUtil bundle: code, description, error code and error text.
			if (JsonUtils.getJsonArray(resultValidacoes, "produto").size() > 0) {
				mensagem
						.append("<h4 style=\"font-family: Arial\">"
								+ I18nServerSideBundle.getString("lblProduto", ValidaEnderecoProdutoUtil.class) + "</h4>")
						.append("<table style=\"width:100%;border:1px solid #BDC3C7;border-collapse:collapse\"><tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\"><th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblCodProduto", ValidaEnderecoProdutoUtil.class) + "</th>")
						.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lbldescProduto", ValidaEnderecoProdutoUtil.class) + "</th>")
						.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblCodErro", ValidaEnderecoProdutoUtil.class) + "</th>")
						.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblErro", ValidaEnderecoProdutoUtil.class) + "</th></tr>");
				// Each product row fills its four cells from CODPROD, DESCRPROD, CODERRO and ERRO,
				// so those names must be among the columns the product validator copied from the
				// result set.
				for (JsonObject produto : JsonUtils.getJsonObjectList(JsonUtils.getJsonArray(resultValidacoes, "produto"))) {
					mensagem
							.append("<tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\"><td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(produto, "CODPROD") + "</td>")
							.append("<td align=\"left\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(produto, "DESCRPROD") + "</td>")
							.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(produto, "CODERRO") + "</td>")
							.append("<td align=\"left\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(produto, "ERRO") + "</td></tr>");
				}
				// The table is closed and followed by a line break before the next section starts.
				mensagem.append("</table><br/>");
			}
			// Address rows use CODEND and DESCREND for their first two cells.
			if (JsonUtils.getJsonArray(resultValidacoes, "endereco").size() > 0) {
				mensagem
						.append("<h4 style=\"font-family: Arial\">"
								+ I18nServerSideBundle.getString("lblEndereco", ValidaEnderecoProdutoUtil.class) + "</h4>")
						.append("<table style=\"width:100%;border:1px solid #BDC3C7;border-collapse:collapse\"><tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\"><th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblCodEnd", ValidaEnderecoProdutoUtil.class) + "</th>")
						.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblDescEndereco", ValidaEnderecoProdutoUtil.class) + "</th>")
						.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblCodErro", ValidaEnderecoProdutoUtil.class) + "</th>")
						.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblErro", ValidaEnderecoProdutoUtil.class) + "</th></tr>");
				for (JsonObject endereco : JsonUtils.getJsonObjectList(JsonUtils.getJsonArray(resultValidacoes, "endereco"))) {
					mensagem
							.append("<tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\"><td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(endereco, "CODEND") + "</td>")
							.append("<td align=\"left\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(endereco, "DESCREND") + "</td>")
							.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(endereco, "CODERRO") + "</td>")
							.append("<td align=\"left\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(endereco, "ERRO") + "</td></tr>");
				}
				mensagem.append("</table><br/>");
			}
			// User rows use CODUSU and NOMEUSU for their first two cells.
			if (JsonUtils.getJsonArray(resultValidacoes, "usuario").size() > 0) {
				mensagem
						.append("<h4 style=\"font-family: Arial\">"
								+ I18nServerSideBundle.getString("lblUsuario", ValidaEnderecoProdutoUtil.class) + "</h4>")
						.append("<table style=\"width:100%;border:1px solid #BDC3C7;border-collapse:collapse\"><tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\"><th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblCodUsu", ValidaEnderecoProdutoUtil.class) + "</th>")
						.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblNome", ValidaEnderecoProdutoUtil.class) + "</th>")
						.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblCodErro", ValidaEnderecoProdutoUtil.class) + "</th>")
						.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblErro", ValidaEnderecoProdutoUtil.class) + "</th></tr>");
				for (JsonObject usuario : JsonUtils.getJsonObjectList(JsonUtils.getJsonArray(resultValidacoes, "usuario"))) {
					mensagem
							.append("<tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\"><td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(usuario, "CODUSU") + "</td>")
							.append("<td align=\"left\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(usuario, "NOMEUSU") + "</td>")
							.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(usuario, "CODERRO") + "</td>")
							.append("<td align=\"left\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(usuario, "ERRO") + "</td></tr>");
				}
				mensagem.append("</table><br/>");
			}
			// Equipment rows use CODEQUIP and DESCRICAO for their first two cells.
			if (JsonUtils.getJsonArray(resultValidacoes, "equipamento").size() > 0) {
				mensagem
						.append("<h4 style=\"font-family: Arial\">"
								+ I18nServerSideBundle.getString("lblEquipamento", ValidaEnderecoProdutoUtil.class) + "</h4>")
						.append("<table style=\"width:100%;border:1px solid #BDC3C7;border-collapse:collapse\"><tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\"><th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblCodEquipamento", ValidaEnderecoProdutoUtil.class) + "</th>")
						.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblDescricao", ValidaEnderecoProdutoUtil.class) + "</th>")
						.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblCodErro", ValidaEnderecoProdutoUtil.class) + "</th>")
						.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblErro", ValidaEnderecoProdutoUtil.class) + "</th></tr>");
				for (JsonObject equipamento : JsonUtils.getJsonObjectList(JsonUtils.getJsonArray(resultValidacoes, "equipamento"))) {
					mensagem
							.append("<tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\"><td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(equipamento, "CODEQUIP") + "</td>")
							.append("<td align=\"left\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(equipamento, "DESCRICAO") + "</td>")
							.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(equipamento, "CODERRO") + "</td>")
							.append("<td align=\"left\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(equipamento, "ERRO") + "</td></tr>");
				}
				mensagem.append("</table><br/>");
			}
			// Company rows use CODEMP and NOMEFANTASIA for their first two cells.
			if (JsonUtils.getJsonArray(resultValidacoes, "empresa").size() > 0) {
				mensagem
						.append("<h4 style=\"font-family: Arial\">"
								+ I18nServerSideBundle.getString("lblEmpresa", ValidaEnderecoProdutoUtil.class) + "</h4>")
						.append("<table style=\"width:100%;border:1px solid #BDC3C7;border-collapse:collapse\"><tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\"><th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblCodEmp", ValidaEnderecoProdutoUtil.class) + "</th>")
						.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblNomeFantasia", ValidaEnderecoProdutoUtil.class) + "</th>")
						.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblCodErro", ValidaEnderecoProdutoUtil.class) + "</th>")
						.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
								+ I18nServerSideBundle.getString("lblErro", ValidaEnderecoProdutoUtil.class) + "</th></tr>");
				for (JsonObject empresa : JsonUtils.getJsonObjectList(JsonUtils.getJsonArray(resultValidacoes, "empresa"))) {
					mensagem
							.append("<tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\"><td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(empresa, "CODEMP") + "</td>")
							.append("<td align=\"left\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(empresa, "NOMEFANTASIA") + "</td>")
							.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(empresa, "CODERRO") + "</td>")
							.append("<td align=\"left\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
									+ JsonUtils.getString(empresa, "ERRO") + "</td></tr>");
				}
				mensagem.append("</table><br/>");
			}
			// An empty body means every array was empty, so no message is created, even though
			// onTime has already saved the new ultimaValidacao stamp.
			if (mensagem.length() > 0) {
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				for (String mailDest : emails) {
					// One MSDFilaMensagem record is created per recipient, each holding the full
					// report; this class only creates the records and does not send them itself.
					DynamicVO filaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
					filaVO.setProperty("EMAIL", mailDest);
					// Every record gets the same fixed values: CODCON zero, CODMSG null, STATUS
					// Pendente, TIPOENVIO E and MAXTENTENVIO 3.
					filaVO.setProperty("CODCON", BigDecimal.ZERO);
					filaVO.setProperty("CODMSG", null);
					filaVO.setProperty("STATUS", "Pendente");
					filaVO.setProperty("TIPOENVIO", "E");
					filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
					filaVO.setProperty("ASSUNTO", assunto);
					filaVO.setProperty("MIMETYPE", "text/html");
					// The body is stored as a char array, as CONFIG is in saveConfig, and MIMETYPE
					// text/html marks it as HTML.
					filaVO.setProperty("MENSAGEM", mensagem.toString().toCharArray());
					dwfFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
				}
			}
		}
	}
}
