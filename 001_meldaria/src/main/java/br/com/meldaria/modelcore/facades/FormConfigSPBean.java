/*
 * Loads, saves and resets a per-user XML form configuration kept as a ConfiguracaoRecurso record
 * of type "T", keyed by config name and user code. Reading goes through getConfigByUser, which
 * parses the stored XML and keeps it only if it was saved after the client's validDateTime, with a
 * second config name tried when the first yields nothing. Saving stamps a saveTime, serializes the
 * element and updates or creates the record through getConfigForVariation. Each public method
 * opens a JapeSession and closes it in finally. Save and restore mark the container transaction
 * rollback-only on failure, using the SessionContext that setSessionContext must have stored
 * first.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.CharArrayReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Bean responsável em salvar as configurações genéricas de um formulário de
 * acordo com o usuário conectado.
 */
public class FormConfigSPBean implements SessionBean {

	/**
	 * Set by the container through setSessionContext and used only to mark rollback when save or
	 * restore fails.
	 */
	private SessionContext context;

	/**
	 * Recupera a configuração do formulário associada ao usuário conectado.
	 */
	@SuppressWarnings("unchecked")
	public void getFormConfig(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			/*
			 * Extrai dados do elemento formConfig
			 */
			Element formConfigElement = XMLUtils.getRequiredChild(ctx
					.getRequestBody(), "formConfig");

			String formConfigName = XMLUtils.getAttributeAsString(
					formConfigElement, "configName");
			String formConfigNameFallback = XMLUtils.getAttributeAsString(
					formConfigElement, "configNameFallback");
			
			String isVariacaoString = XMLUtils.getAttributeAsString(formConfigElement,"isVariacao");
			// Only the exact value "S" turns this on; a missing attribute means false.
			boolean isVariacao = "S".equals(isVariacaoString);
			
			// validDateTime comes either as a formatted timestamp or, when that parse throws
			// NumberFormatException, as a plain count of milliseconds.
			Timestamp validDateTime;
			try {
				validDateTime = XMLUtils.getAttributeAsTimestamp(
						formConfigElement, "validDateTime");
			} catch (NumberFormatException e) {
				long time = Long.parseLong(XMLUtils.getAttributeAsString(
						formConfigElement, "validDateTime"));
				validDateTime = new Timestamp(time);
			}

			// An empty or missing configName is rejected, while configNameFallback stays optional.
			if (StringUtils.getEmptyAsNull(formConfigName) == null) {
				throw (IllegalArgumentException) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E01485",
								new IllegalArgumentException(
										"Erro interno: \u00e9 necess\u00e1rio informar o atributo 'configName' na requisi\u00e7\u00e3o."));
			}
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication())
					.getUserID();


			Element formConfig = getConfigByUser(formConfigName, validDateTime, codUsu, isVariacao);
			// getConfigByUser never returns null, so checking children works. The fallback name is
			// tried only when the first lookup gives a childless element, meaning nothing stored,
			// a save that is too old, or a stored root without children.
			if(formConfig.getChildren().size() == 0 && formConfigNameFallback != null) {
				formConfig = getConfigByUser(formConfigNameFallback, validDateTime, codUsu, isVariacao);
			}			
			// The element is already detached from any parsed Document, which JDOM requires before
			// an element can be added under a new parent.
			ctx.getBodyElement().addContent(formConfig);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the stored root element when one exists and passes the time check, and otherwise a
	 * new empty formConfig element.
	 */
	private Element getConfigByUser(String configName, Timestamp validDateTime,
			BigDecimal codUsu, boolean isVariacao) throws Exception {
		Element formConfig = null;

		// null here means the helper found nothing for this name and user.
		char[] config = ConfiguracaoRecursoHelper.getConfigAsCharArray(
				configName, codUsu, isVariacao);

		if (config != null) {
			InputSource input = new InputSource(new CharArrayReader(config));

			SAXBuilder sax = new SAXBuilder();
			// não carrega DTDs ou entidades externas
			sax.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document resourceDocument = sax.build(input);

			Element savedFormConfig = resourceDocument.getRootElement();

			Timestamp savedTime = XMLUtils.getAttributeAsTimestamp(
					savedFormConfig, "saveTime");

			// Example: a stored saveTime later than validDateTime is returned, while an equal or
			// earlier one gives an empty element. A stored root without saveTime is dropped unless
			// validDateTime is null.
			if (validDateTime == null || isValidTime(validDateTime, savedTime)) {
				formConfig = (Element) savedFormConfig.detach();
			}
		}

		if (formConfig == null) {
			formConfig = new Element("formConfig");
		}

		return formConfig;
	}

	/**
	 * Finds the record to update on save. Example: for "abc__x" the base name is "abc". Lookup
	 * order is (abc__x, user), then (abc, user), then, only when not saving or deleting and
	 * nothing was found, the same two names with user code zero. With forSaveOrDelete true, a save
	 * for "abc__x" without its own record updates the user's "abc" record if one exists.
	 */
	private PersistentLocalEntity getConfigForVariation(String configName,
			BigDecimal codUsu, boolean forSaveOrDelete) {
		PersistentLocalEntity configRecursoEntity = null;
		String originalResourceID = null;

		// indexOf > 0 means a name that starts with "__" has no base name.
		if (configName.indexOf("__") > 0) {
			originalResourceID = StringUtils.getEmptyAsNull(configName
					.substring(0, configName.indexOf("__")));
		}

		configRecursoEntity = getConfig(configName, codUsu);

		if (configRecursoEntity == null && originalResourceID != null) {
			configRecursoEntity = getConfig(originalResourceID, codUsu);
		}

		if (!(forSaveOrDelete || configRecursoEntity != null)) {

			if (configRecursoEntity == null) {
				configRecursoEntity = getConfig(configName,
						BigDecimalUtil.ZERO_VALUE);
			}

			if (configRecursoEntity == null && originalResourceID != null) {
				configRecursoEntity = getConfig(originalResourceID,
						BigDecimalUtil.ZERO_VALUE);
			}
		}

		return configRecursoEntity;

	}

	private PersistentLocalEntity getConfig(String configName, BigDecimal codUsu) {
		PersistentLocalEntity configRecursoEntity = null;

		try {
			// The key order (name, "T", user) matches the CHAVE, TIPO and CODUSU values written in
			// doSaveFormConfig. Any exception is swallowed, so a failed lookup looks the same as a
			// missing record.
			configRecursoEntity = EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKey(
							"ConfiguracaoRecurso",
							new Object[] { configName,
									"T", codUsu });
		} catch (Exception e) {
		}

		return configRecursoEntity;
	}

	/**
	 * Strict check: true only when time is after startTime. A null startTime always passes, and a
	 * null time fails whenever startTime is set.
	 */
	private boolean isValidTime(Timestamp startTime, Timestamp time) {
		boolean isValid = true;
		if (startTime != null) {
			isValid = (time != null ? startTime.compareTo(time) < 0 : false);
		}
		return isValid;
	}

	/**
	 * Salva esta configuração associada ao usuário conectado, de modo a
	 * podê-la recuperar posteriormente.
	 */
	public void saveFormConfig(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			/*
			 * Extrai dados do elemento formConfig
			 */
			Element formConfigElem = XMLUtils.getRequiredChild(ctx
					.getRequestBody(), "formConfig");

			/*
			 * escreve data/hora no servidor
			 */
			Timestamp saveTime = new Timestamp(System.currentTimeMillis());
			// The stamp is taken on the server and set before serializing, so the stored XML and
			// the echoed response both carry the saveTime that getConfigByUser later compares
			// against.
			SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			formConfigElem.setAttribute("saveTime", dfDate.format(saveTime));

			String formConfigName = XMLUtils.getAttributeAsString(
					formConfigElem, "configName");
			// Unlike getFormConfig, only a missing configName is rejected here, not an empty one.
			if (formConfigName == null) {
				throw (IllegalArgumentException) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E01486",
								new IllegalArgumentException(
										"Erro interno: \u00e9 necess\u00e1rio informar o nome da configura\u00e7\u00e3o do formu\u00e1rio atrav\u00e9s do "
												+ "atributo 'configName'."));
			}

			/*
			 * Salva configuração para um usuário em particular. Ou seja,
			 * salva uma configuração exclusiva para o usuário que a definir.
			 */
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication())
					.getUserID();

			XMLOutputter xout = new XMLOutputter();
			// The whole request element is stored, attributes included, such as configName and the
			// new saveTime.
			char[] formConfigSource = xout.outputString(formConfigElem)
					.toCharArray();

			doSaveFormConfig(formConfigSource, formConfigName, codUsu);

			// Detached from the request body so JDOM allows adding it to the response.
			formConfigElem.detach();
			ctx.getBodyElement().addContent(formConfigElem);

		} catch (Exception e) {
			// Failures set rollback-only, so a half-done update or create is not committed.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes the serialized XML into the CONFIG property of the record found by
	 * getConfigForVariation, or creates a new type "T" record for this exact name and user.
	 */
	private void doSaveFormConfig(char[] formConfigSource, String configName,
			BigDecimal codUsu) throws Exception {
		PersistentLocalEntity configRecursoEntity = null;
		configRecursoEntity = getConfigForVariation(configName, codUsu, true);

		if (configRecursoEntity != null) {
			DynamicVO configRecursoVO = (DynamicVO) configRecursoEntity
					.getValueObject();
			configRecursoVO.setProperty("CONFIG",
					formConfigSource);
			configRecursoEntity.setValueObject((EntityVO) configRecursoVO);
		} else {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO configRecursoVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("ConfiguracaoRecurso");

			configRecursoVO.setProperty("CHAVE", configName);
			configRecursoVO.setProperty("CODUSU", codUsu);
			configRecursoVO.setProperty("TIPO", "T");
			configRecursoVO.setProperty("CONFIG", formConfigSource);

			dwfEntityFacade.createEntity("ConfiguracaoRecurso",
					(EntityVO) configRecursoVO);
		}

	}

	/**
	 * Remove qualquer configuração salva para este usuário conectado (desfaz
	 * as personalizações feitas pelo usuário voltando para as configurações
	 * padrão salvas antes do usuário personalizá-las)
	 */
	public void restoreFormConfig(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element formConfigSource = XMLUtils.getRequiredChild(ctx
					.getRequestBody(), "formConfig");

			// configName is fetched with the required-attribute accessor, so its absence fails the
			// request before anything is removed.
			String configName = XMLUtils.getRequiredAttributeAsString(
					formConfigSource, "configName");
			String	formConfigNameFallback = XMLUtils.getAttributeAsString(formConfigSource, "configNameFallback");
		
			
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication())
					.getUserID();
			
			String isVariacaoString = XMLUtils.getAttributeAsString(formConfigSource,"isVariacao");
			boolean isVariacao = "S".equals(isVariacaoString);

			Timestamp validDateTime;
			try {
				validDateTime = XMLUtils.getAttributeAsTimestamp(
						formConfigSource, "validDateTime");
			} catch (NumberFormatException e) {
				long time = Long.parseLong(XMLUtils.getAttributeAsString(
						formConfigSource, "validDateTime"));
				validDateTime = new Timestamp(time);
			}

			// Removes the user's saved variation for this name, then reloads through the same path
			// as getFormConfig. The response carries whatever ConfiguracaoRecursoHelper still
			// returns, or an empty formConfig element.
			ConfiguracaoRecursoHelper.removeConfigVariacao(configName,
					"T", codUsu);

			Element formConfig = getConfigByUser(configName, validDateTime,
					codUsu, isVariacao);

			if (formConfig.getChildren().size() == 0
					&& formConfigNameFallback != null) {
				formConfig = getConfigByUser(formConfigNameFallback,
						validDateTime, codUsu, isVariacao);
			}
			ctx.getBodyElement().addContent(formConfig);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		context = ctx;

	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * setRollbackOnly must run before throwMe, because throwMe leaves by throwing. getFormConfig
	 * only reads and calls throwMe directly.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e)
			throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

}
