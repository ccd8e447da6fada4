/*
 * Serves per-user grid configurations stored as ConfiguracaoRecurso rows keyed by (configuration
 * name, type "T", user ID), with user ID 0 holding the default that lookups fall back to.
 * getGridConfig and saveGridConfig work on XML text, while getGridConfigFromJson and
 * saveGridConfigFromJSON work on JSON text; the restore methods delete the caller's row and then
 * answer through the matching get method. Each public method opens a JapeSession and closes it in
 * finally. When the caller is not user 0, the response also gets a restrict list of field names,
 * taken from the default configuration when that configuration sets restrictBySup. Save and
 * restore failures mark the container transaction for rollback through the context set by
 * setSessionContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Session Bean implementation class GridConfigSPBean
 */
public class GridConfigSPBean implements SessionBean {

	/**
	 * Set by setSessionContext and read only by throwsMGEExceptionRollingBack, so the container
	 * must call setSessionContext before a save or restore fails.
	 */
	private SessionContext context;

	/*
	 * Esse SP retornara a Configuração do Grid para o usuario determinado
	 * 
	 * Se essa grid não possuir config. para o usuario, será buscado a config.
	 * padrão, se a mesma existir
	 * 
	 * RequestBody:
	 * 	 	 <gridConfig configName="Tela.Com.Grid"/>
	 */

	public void getGridConfig(ServiceContext ctx) throws MGEModelException {
		// Declared outside the try so the finally block can close whatever handle was opened, on
		// both normal and exceptional exits.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element gridConfigElement = XMLUtils.getRequiredChild(
					ctx.getRequestBody(), GRIDCONFIG);
			String gridConfigName = XMLUtils.getAttributeAsString(
					gridConfigElement, "configName");
			String isVariacaoString = XMLUtils.getAttributeAsString(
					gridConfigElement, "isVariacao");
			
			String tipMov = XMLUtils.getAttributeAsString(gridConfigElement, "tipMov");
			
			// Only the exact value "S" selects the variation lookup; a missing attribute or any
			// other text leaves it false.
			boolean isVariacao = "S".equals(isVariacaoString);

			Timestamp validDateTime;
			// The attribute is first read as a timestamp; if that throws NumberFormatException it
			// is read again as epoch milliseconds, so "5000" becomes a Timestamp five seconds
			// after the epoch.
			try {
				validDateTime = XMLUtils.getAttributeAsTimestamp(
						gridConfigElement, "validDateTime");
			} catch (NumberFormatException e) {
				long time = Long.parseLong(XMLUtils.getAttributeAsString(
						gridConfigElement, "validDateTime"));
				validDateTime = new Timestamp(time);
			}

			// A null or empty name is rejected here, after the timestamp parse, so a malformed
			// validDateTime is reported before a missing configName; the catch block rethrows
			// through MGEModelException.
			if (StringUtils.getEmptyAsNull(gridConfigName) == null) {
				throw (IllegalArgumentException) SKError
						.registry(TSLevel.ERROR,
								"CORE_E04438",
								new IllegalArgumentException(
										"Erro interno: é necessário informar o atributo 'configName' na requisição."));
			}

			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication())
					.getUserID();

			// User ID 0 is the same ID that keys the default configuration, and that user gets no
			// restrict list.
			boolean isSup = codUsu.intValue() == 0;
			// When allowGridConfig denies the grid feature, the lookup uses user 0, so the caller
			// receives the default configuration; isSup is still based on the real user ID.
			Element gridConfig = getConfigByUser(gridConfigName,
					validDateTime, allowGridConfig(ctx, tipMov, codUsu) ? codUsu : BigDecimal.ZERO, isVariacao);

			if (!isSup) {
				addRestrictFields(gridConfig, gridConfigName, isVariacao);
			}

			// The response gets either the detached saved root or a new empty gridConfig element,
			// since getConfigByUser never returns null.
			ctx.getBodyElement().addContent(gridConfig);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/*
	 * Esse SP retornara a Configuração do Grid para o usuario determinado
	 * 
	 * Se essa grid não possuir config. para o usuario, será buscado a config.
	 * do tipo padrão, se essa existir
	 * 
	 * RequestBody:
	 * 	 	 <gridConfig configName="Tela.Com.Grid"/>
	 */

	public void getGridConfigFromJson(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// Expects a body shaped like
			// {"gridConfig":{"configName":"...","validDateTime":millis}}; configName keeps its
			// JSON quotes under toString, so "\"Tela.Grid\"" becomes Tela.Grid.
			JsonObject requestJson = ctx.getJsonRequestBody();
			
			//Recupera o objeto gridConfig do json 
			JsonObject gridConfigObject = requestJson.get(GRIDCONFIG).getAsJsonObject();
			//tira a  " " existente no texto do json 
			String gridConfigName = gridConfigObject.get("configName").toString().replaceAll("\"", "");

			// Unlike the XML path, validDateTime is optional here; when it is absent, no time
			// filter is applied to the stored configuration.
			Timestamp validDateTime = null;
			if(gridConfigObject.get("validDateTime") != null) {
				validDateTime =  new Timestamp(gridConfigObject.get("validDateTime").getAsLong());
			}

			if (StringUtils.getEmptyAsNull(gridConfigName) == null) {
				throw (IllegalArgumentException) SKError
						.registry(TSLevel.ERROR,
								"CORE_E04439",
								new IllegalArgumentException(
										"Erro interno: é necessário informar o atributo 'configName' na requisição."));
			}

			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			boolean isSup = codUsu.intValue() == 0;
			JsonObject configObject = getConfigByUserAsJson(gridConfigName,
					validDateTime, allowGridConfig(ctx, "", codUsu) ? codUsu : BigDecimal.ZERO);

			if (!isSup) {
				addRestrictFieldFromJson(configObject, gridConfigName);
			}

			// An empty gridConfig object means no JSON configuration was found or it failed the
			// time filter. The request's XML gridConfig child then has its name rewritten, for
			// example "GrdCfgHtml5:Tela.X" to "GrdCfg:Tela.X", and getGridConfig answers in XML,
			// opening its own session.
			if(new JsonObject().equals(configObject.get(GRIDCONFIG))) {
				Element gridConfigElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), GRIDCONFIG);
				XMLUtils.setAttibuteValue(gridConfigElement,"configName", gridConfigName.replace("GrdCfgHtml5:", "GrdCfg:"));
				getGridConfig(ctx);
			}else {
				ctx.setJsonResponse(configObject);
			}
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Non-variation form, used by saveGridConfig.
	 */
	private void addRestrictFields(Element gridConfig, String gridConfigName) throws Exception {
		addRestrictFields(gridConfig, gridConfigName, false);
	}

	private void addRestrictFields(Element gridConfig, String gridConfigName, boolean isVariacao) throws Exception {
		// Always reads user 0's configuration with no time filter; when none is stored, this is an
		// empty gridConfig element.
		Element gridConfigSup = getConfigByUser(gridConfigName, null, BigDecimal.ZERO, isVariacao);
		boolean restrictBySup = XMLUtils.getAttributeAsBoolean(gridConfigSup,
				"restrictBySup");

		if (restrictBySup == true) {
			// Each field of the default configuration is copied with only its name, so fields A
			// and B yield <restrict><field name="A"/><field name="B"/></restrict> appended to the
			// caller's element.
			Collection<Element> fieldsElem = gridConfigSup.getChildren("field");
			Element restrictElem = new Element("restrict");
			Element f;

			for (Element fieldElem : fieldsElem) {
				f = new Element("field");
				f.setAttribute("name", XMLUtils.getAttributeAsString(fieldElem,
						"name"));
				restrictElem.addContent(f);
			}

			gridConfig.addContent(restrictElem);
		}
	}

	/**
	 * JSON form of addRestrictFields. It rebuilds the default's field map under keys field0,
	 * field1 and so on, keeping only name, so {"x":{"name":"A","visible":true}} becomes
	 * {"field0":{"name":"A"}}. The result is placed under gridConfig.restrict of the caller's
	 * object, which is changed in place.
	 */
	private void addRestrictFieldFromJson(JsonObject gridConfigObject, String gridConfigName) throws Exception {
		JsonObject gridConfigSup = getConfigByUserAsJson(gridConfigName, null, BigDecimal.ZERO);
		if(gridConfigSup != null) {
			JsonElement gridConfigElement = gridConfigSup.get(GRIDCONFIG);
			// The fallback from getConfigByUserAsJson is an empty object, not JsonNull, so that
			// case passes here and then stops because restrictBySup is absent.
			if(!gridConfigElement.isJsonNull()) {
				JsonElement restrictBySupElement = gridConfigElement.getAsJsonObject().get("restrictBySup");
				if(restrictBySupElement != null) {
					boolean restrictBySup = restrictBySupElement.getAsBoolean();
					if(restrictBySup) {
						JsonObject userfieldsObject = gridConfigElement.getAsJsonObject().get("field").getAsJsonObject();
						JsonObject restrictFieldsObject = new JsonObject();
						int fieldCount = 0;
						for (Map.Entry<String, JsonElement> entry : userfieldsObject.entrySet()) {
							JsonObject nameObject = new JsonObject();
							JsonElement fieldElement = entry.getValue().getAsJsonObject().get("name");
							nameObject.add("name", fieldElement);
							restrictFieldsObject.add("field"+fieldCount++, nameObject);
						}

						JsonObject fieldsObject = new JsonObject();
						fieldsObject.add("field", restrictFieldsObject);
						JsonObject temp = gridConfigObject.get(GRIDCONFIG).getAsJsonObject();
						temp.add("restrict", fieldsObject);
						gridConfigObject.add(GRIDCONFIG, temp);
					}
				}
			}
		}
	}

	/**
	 * Loads the stored characters through ConfiguracaoRecursoHelper for the given user and
	 * variation flag, and parses them with external entities disabled. The saved root is kept only
	 * if its saveTime passes isValidTime. For example, with validDateTime at 10:00, a saveTime of
	 * 10:05 is returned, while 09:55 yields an empty gridConfig element.
	 */
	private Element getConfigByUser(String configName, Timestamp validDateTime,
			BigDecimal codUsu, boolean isVariacao) throws Exception {
		Element gridConfig = null;
		// se o arquivo xml de config. não existir para o user selecionado,
		// sera selecionado a config. padrao, se a mesma existir.
		
		char[] config = ConfiguracaoRecursoHelper.getConfigAsCharArray(configName,codUsu,isVariacao);
		if (config != null) {
			InputSource input = new InputSource(new CharArrayReader(config));
			SAXBuilder sax = new SAXBuilder();
			// impede a resolucao de entidades externas no xml salvo
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document resourceDocument = sax.build(input);
			Element savedGridConfig = resourceDocument.getRootElement();
			Timestamp savedTime = XMLUtils.getAttributeAsTimestamp(
					savedGridConfig, "saveTime");

			if (validDateTime == null
					|| isValidTime(validDateTime, savedTime)) {
				// The root is detached from its parsed Document so that it can be added to the
				// response body, because a JDOM element may have only one parent.
				gridConfig = (Element) savedGridConfig.detach();
			}
		}
		
		if (gridConfig == null) {
			gridConfig = new Element("gridConfig");
		}
		return gridConfig;
	}

	/**
	 * JSON form of getConfigByUser. It reads through getConfigAsCharArray, which tries the user's
	 * row and then the default, and strips quotes from saveTime before TimeUtils builds it. A
	 * FinderException is swallowed and gives {"gridConfig":{}}; other exceptions propagate.
	 */
	private JsonObject getConfigByUserAsJson(String configName, Timestamp validDateTime,
			BigDecimal codUsu) throws Exception {
		JsonObject gridConfig = null;

		try {


			char[] config = getConfigAsCharArray(configName, codUsu);
			JsonParser parser = new JsonParser();
			JsonObject configJson = (JsonObject) parser.parse(new String(config));

			JsonObject gridConfigObject = (JsonObject) configJson.getAsJsonObject(GRIDCONFIG);
			String valueAsString = gridConfigObject.get("saveTime").toString().replace("\"", "");
			Timestamp savedTime = TimeUtils.buildTimestamp(valueAsString);

			if (validDateTime == null
					|| isValidTime(validDateTime, savedTime)) {
				gridConfig = configJson;
			}

		} catch (FinderException e) {}

		if (gridConfig == null) {
			gridConfig = new JsonObject();
			gridConfig.add(GRIDCONFIG, new JsonObject());
		}

		return gridConfig;
	}

	/**
	 * Looks up (configName, "T", codUsu) and falls back to (configName, "T", 0) either when the
	 * result is null or when a FinderException is thrown; the default lookup's result is used as
	 * it is.
	 */
	private char[] getConfigAsCharArray(String configName, BigDecimal codUsu) throws Exception {
		DynamicVO configRecursoVO = null;
		try {
			configRecursoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().
					findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { configName, "T", codUsu });

			//Se não encontrar a configuracao para o usuario, busca a configuracao padrao
			if(configRecursoVO == null){
				configRecursoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().
						findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { configName, "T", BigDecimalUtil.ZERO_VALUE });
			}

		}catch (FinderException e) {
			//Se não encontrar a configuracao para o usuario, busca a configuracao padrao
			configRecursoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().
					findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { configName, "T", BigDecimalUtil.ZERO_VALUE });
		}

		return (char[])configRecursoVO.getProperty("CONFIG");
	}

	/**
	 * A name containing "__" after its first character has an original resource, the text before
	 * the first "__", so "Tela.A__2" gives "Tela.A". For save or delete only the exact (name,
	 * user) row is returned, so a save never overwrites the default or another name's row. For
	 * reads the order is: exact row, original name for this user, variation default, original
	 * default.
	 */
	private PersistentLocalEntity getConfigForVariation(String configName, BigDecimal codUsu, boolean forSaveOrDelete) {
		PersistentLocalEntity configRecursoEntity = null;
		String originalResourceID = null;

		if (configName.indexOf("__") > 0) {
			originalResourceID = StringUtils.getEmptyAsNull(configName.substring(0, configName.indexOf("__")));
		}

		// primeiro busca pelo codUsu. da requisicao configurada para a variacao
		configRecursoEntity = getConfig(configName, codUsu);

		if (!forSaveOrDelete && configRecursoEntity == null) {
			// se não encontrar pelo codUsu. e a variacao tiver restaurado e
			// tiver o original, tenta carregar a config. para o codUsu.
			// original
			if (originalResourceID != null) {
				configRecursoEntity = getConfig(originalResourceID, codUsu);
			}
			// se não encontrar pelo codUsu. específico, pega o padrão.
			if (configRecursoEntity == null) {
				configRecursoEntity = getConfig(configName, BigDecimalUtil.ZERO_VALUE);
			}
			// se não encontrar o padrão da tela de variacao, tenta o padrão
			// original
			if (configRecursoEntity == null && originalResourceID != null) {
				configRecursoEntity = getConfig(originalResourceID, BigDecimalUtil.ZERO_VALUE);
			}
		}

		return configRecursoEntity;
	}

	/**
	 * Any exception is swallowed and gives null, so callers cannot tell "not found" from a failed
	 * lookup.
	 */
	private PersistentLocalEntity getConfig(String configName, BigDecimal codUsu) {
		PersistentLocalEntity configRecursoEntity = null;
		try {
			configRecursoEntity = EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKey("ConfiguracaoRecurso",
							new Object[] { configName, "T", codUsu });
		} catch (Exception e) {}
		return configRecursoEntity;
	}
	
	/**
	 * True when startTime is null. Otherwise it is true only if the saved time is strictly after
	 * startTime, so an equal time or a null saved time gives false.
	 */
	private boolean isValidTime(Timestamp startTime, Timestamp time) {
		boolean isValid = true;
		if (startTime != null) {
			isValid = time != null ? startTime.compareTo(time) < 0 : false;
		}
		return isValid;
	}

	/*
	 * Esse SP gravará a Configuração desse Grid para o usuario
	 * 
	 * Nessa tabela será salva também a ultima atualização para futuras
	 * comparações (se necessário)
	 * 
	 * RequestBody Exemplo: <gridConfig configName="Tela.Com.Grid"> <field
	 * fieldName="Field1" visible="true" order="1" orderDirection="ASC"
	 * caption="Nome do Campo"/> <field fieldName="Field2" visible="false"
	 * order="2" orderDirection="DESC" caption="Nome do Campo"/> -- Fields que
	 * estarão no altera tela.. </gridConfig>
	 */

	public void saveGridConfig(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element gridConfigElem = XMLUtils.getRequiredChild(
					ctx.getRequestBody(), GRIDCONFIG);

			// The saveTime is stamped onto the request element before serialization, so the stored
			// XML carries it for the later isValidTime comparison in getConfigByUser.
			Timestamp saveTime = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			gridConfigElem.setAttribute("saveTime", dfDate.format(saveTime));

			String gridConfigName = XMLUtils.getAttributeAsString(
					gridConfigElem, "configName");
			// Only null is rejected here; an empty name passes, unlike on the get path.
			if (gridConfigName == null) {
				throw (IllegalArgumentException) SKError
						.registry(TSLevel.ERROR,
								"CORE_E04440",
								new IllegalArgumentException(
										"Erro interno: é necessário informar o nome da configuração do grid através do atributo 'configName'."));

			}

			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication())
					.getUserID();

			// Serialized before addRestrictFields runs, so the restrict list goes only into the
			// response and is never stored.
			XMLOutputter xout = new XMLOutputter();
			char[] gridConfigSource = xout.outputString(gridConfigElem)
					.toCharArray();
			doSaveGridConfig(gridConfigSource, gridConfigName, codUsu);

			boolean isSup = codUsu.intValue() == 0;
			if (!isSup) {
				addRestrictFields(gridConfigElem, gridConfigName);
			}

			// Detached from the request document so the same element can be added under the
			// response body.
			gridConfigElem.detach();
			ctx.getBodyElement().addContent(gridConfigElem);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/*
	 * Esse SP gravará a Configuração desse Grid para o usuario
	 * 
	 * Nessa tabela será salva também a ultima atualização para futuras
	 * comparações (se necessário)
	 */
	public void saveGridConfigFromJSON(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ctx.getJsonRequestBody();
			JsonObject gridConfigObject = ctx.getJsonRequestBody().get(GRIDCONFIG).getAsJsonObject();

			Timestamp saveTime = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			// Stored as a formatted string, which getConfigByUserAsJson later turns back into a
			// Timestamp with TimeUtils.buildTimestamp.
			gridConfigObject.addProperty("saveTime", dfDate.format(saveTime).toString());

			JsonElement gridConfigName = gridConfigObject.get("configName");

			if (gridConfigName == null) {
				throw (IllegalArgumentException) SKError
						.registry(TSLevel.ERROR,
								"CORE_E04441",
								new IllegalArgumentException(
										"Erro interno: é necessário informar o nome da configuração do grid através do atributo 'configName'."));
			}

			char[] gridConfigSource = gridConfigObject.toString().toCharArray();
			String configName = gridConfigName.toString().replaceAll("\"", "");

			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication())
					.getUserID();

			// The serialized object is wrapped as a string value, so toString escapes its inner
			// quotes; ajustJsonToSave then removes that escaping so the stored text has gridConfig
			// as a nested object again.
			JsonPrimitive p = new JsonPrimitive(new String(gridConfigSource));
			JsonObject gridConfigJsonObject = new JsonObject();
			gridConfigJsonObject.add(GRIDCONFIG, p);
			String gridConfigStringAdjusted = ajustJsonToSave(gridConfigJsonObject);

			gridConfigSource = gridConfigStringAdjusted.toCharArray();
			doSaveGridConfig(gridConfigSource, configName, codUsu);

			boolean isSup = codUsu.intValue() == 0;

			JsonParser parser = new JsonParser();
			// Parsed from the same adjusted text that was stored, so the response has the stored
			// shape plus any restrict list.
			JsonObject responseObject = (JsonObject) parser.parse(gridConfigStringAdjusted);

			if (!isSup) {
				addRestrictFieldFromJson(responseObject, configName);
			}

			ctx.setJsonResponse(responseObject);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Trace: {"gridConfig":"{\"a\":1}"} loses its backslashes and becomes
	 * {"gridConfig":"{"a":1}"}; "{ becomes { and }" becomes }, giving {"gridConfig":{"a":1}}.
	 */
	private String ajustJsonToSave(JsonObject jsonObject) {
		String str = jsonObject.toString().replaceAll("\\\\", "");
		str = str.replaceAll("\\\"\\{", "\\{");
		str = str.replaceAll("\\}\\\"", "\\}");

		return str;
	}

	/**
	 * Uses getConfigForVariation in save mode, so only the caller's exact row is updated;
	 * otherwise it creates a row whose CHAVE, CODUSU and TIPO match the key that the lookups use.
	 */
	private void doSaveGridConfig(char[] gridConfigSource, String gridConfigName, BigDecimal codUsu) throws Exception {
		PersistentLocalEntity configRecursoEntity = null;
		configRecursoEntity = getConfigForVariation(gridConfigName, codUsu,
				true);
		if (configRecursoEntity != null) {
			DynamicVO configRecursoVO = (DynamicVO) configRecursoEntity
					.getValueObject();
			configRecursoVO.setProperty("CONFIG", gridConfigSource);

			// The changed value object is handed back to the entity, which applies the new CONFIG
			// to it.
			configRecursoEntity.setValueObject((EntityVO) configRecursoVO);
		} else {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO configRecursoVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("ConfiguracaoRecurso");
			configRecursoVO.setProperty("CHAVE", gridConfigName);
			configRecursoVO.setProperty("CODUSU", codUsu);
			configRecursoVO.setProperty("TIPO", "T");
			
			configRecursoVO.setProperty("CONFIG", gridConfigSource);
			dwfEntityFacade.createEntity("ConfiguracaoRecurso",
					(EntityVO) configRecursoVO);
		}
	}

	/*
	 * RequestBody
	 * <gridConfig configName="Tela.Com.Grid" />
	 */
	public void restoreGridConfig(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element gridConfigSource = XMLUtils.getRequiredChild(ctx.getRequestBody(), GRIDCONFIG);
			String gridConfigName = XMLUtils.getRequiredAttributeAsString(gridConfigSource, "configName");

			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			// "T" is the same type used by every lookup and save in this class.
			String configType = "T";

			// Removal happens before getGridConfig, so the response reflects the lookup fallback
			// for whatever rows remain.
			ConfiguracaoRecursoHelper.removeConfigVariacao(gridConfigName, configType, codUsu);

			getGridConfig(ctx);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/*
	 * RequestBody
	 * <gridConfig configName="Tela.Com.Grid" />
	 */
	public void restoreGridConfigFromJson(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element gridConfigSource = XMLUtils.getRequiredChild(ctx.getRequestBody(), GRIDCONFIG);
			String gridConfigName = XMLUtils.getRequiredAttributeAsString(gridConfigSource, "configName");

			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			String configType = "T";

			// A FinderException, meaning the caller had no row of its own, is ignored so restore
			// still answers. The name comes from the XML body while getGridConfigFromJson reads
			// the JSON body, so the request must carry both.
			try {
				removeGridConfig(gridConfigName, configType, codUsu);
			} catch (FinderException e) {}

			getGridConfigFromJson(ctx);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void removeGridConfig(String gridConfigName,
								  String configType, BigDecimal codUsu) throws Exception {

		// Finds by exact key; a FinderException propagates to the caller, which ignores it.
		PersistentLocalEntity configRecursoEntity = EntityFacadeFactory
				.getDWFFacade().findEntityByPrimaryKey(
						"ConfiguracaoRecurso",
						new Object[] { gridConfigName, configType, codUsu });
		configRecursoEntity.remove();
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException,
	RemoteException {
		this.context = ctx;
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	/**
	 * The transaction is marked rollback-only before rethrowing, so the container undoes any saves
	 * or removals made in that call.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e)
			throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Remaps only the CentralNotas resource when tipMov is non-empty; an unrecognised tipMov
	 * leaves the ID unchanged, as does any other resource.
	 */
	private String resolveResourceAccessCentrais(String resourceID, String tipMov	) {
		String newResourceId = resourceID;
		if ("br.com.meldaria.com.mov.CentralNotas".equals(resourceID) && StringUtils.isNotEmpty(tipMov)) {
			if ("VENDA".equals(tipMov)) {
				newResourceId = "br.com.meldaria.mgecom.mov.selecaodedocumento";
			} else if ("COMPRA".equals(tipMov)) {
				newResourceId = "br.com.meldaria.mgecom.mov.PortalCompras";
			} else if ("MOVINTERNA".equals(tipMov)) {
				newResourceId = "br.com.meldaria.mgecom.mov.PortalMovInternas";
			} else if ("PRODUCAO".equals(tipMov)) {				
				newResourceId = "br.com.meldaria.producao.rotina.OrdemProducao";
			}				
		}
		return newResourceId;
	}
	
	/**
	 * With no resource ID in the request, access is granted; otherwise the (possibly remapped)
	 * resource must grant feature "G" to the user, and a denial makes callers read user 0's
	 * configuration.
	 */
	private boolean allowGridConfig(ServiceContext ctx, String tipMov, BigDecimal codUsu) throws Exception {
		
		if (StringUtils.isNotEmpty(ctx.getResourceId())) {
			String accessResourceID = resolveResourceAccessCentrais(ctx.getResourceId(), tipMov);
			return MGEAuthorizationManager.getMGEResourceAuthorization(accessResourceID, codUsu).hasAuthorization(GRID_CONFIGURATION_FEATURE_FOR_SKW);
		}
		return true;
	}
	
	private static final String GRID_CONFIGURATION_FEATURE_FOR_SKW = "G";
	/**
	 * Used as both the XML element name and the JSON key on every path.
	 */
	private static final String GRIDCONFIG = "gridConfig";
}
