/*
 * Session bean for reading, saving and testing login-related system parameters, with each handler
 * opening a JapeSession and closing it in finally. getParameter returns a parameter's value in a
 * "param" element. saveParameterValue matches a name against the "mge.core" parameter descriptors,
 * can run a validator class loaded by name, and then updates or creates the ParametroSistema row
 * in the column that fits the parameter's type. testConfigLogin parses a login configuration from
 * JSON, tries an LDAP user validation and reports true or false, with a cleaned error message on
 * failure. A failed save marks the transaction rollback-only through the inherited context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.AuthenticateLDAP;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.LoginConfiguration;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.validator.ParamValidator;
import br.com.meldaria.parameter.client.ParameterDescriptor;
import br.com.meldaria.parameter.client.ParameterManager;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.parameter.xml.ParameterElement;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.Collection;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.naming.NamingException;

import org.jdom.Element;

public class ConfiguracoesLoginSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	public void getParameter(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			Element request = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String name = XMLUtils.getAttributeAsString(request, "name");
			Element param = buildParamElement(name);
			ctx.getBodyElement().addContent(param);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	private Element buildParamElement(String name) throws Exception {
		Object param = null;
		param = MGECoreParameter.getParameter(name, 0);

		// A BigDecimal equal to zero at any scale, such as 0.00, is replaced by BigDecimal.ZERO,
		// so the response shows "0" instead of "0.00".
		if (param instanceof BigDecimal && BigDecimalUtil.strToBigDecimalDef(param.toString(), BigDecimal.ZERO).compareTo(BigDecimal.ZERO) == 0) {
			return buildParamXML(BigDecimal.ZERO, name);
		} else {
			return buildParamXML(param, name);
		}

	}

	/**
	 * When the value is null, the element has neither name nor value, so the caller gets an empty
	 * "param" rather than an error.
	 */
	private Element buildParamXML(Object paramObj, String name) {
		Element param = new Element("param");

		if (paramObj != null) {
			param.setAttribute("value", paramObj.toString());
			param.setAttribute("name", name);
		}
		return param;
	}

	public void saveParameterValue(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String name = XMLUtils.getRequiredAttributeAsString(param, "name");
			// The name is read from an attribute but the value from the content of a child
			// element.
			String value = XMLUtils.getRequiredContentChildAsString(param, "value");
			String validatorClassName = XMLUtils.getAttributeAsString(param, "validator");

			ParamValidator validator = null;
			if (validatorClassName != null) {
				Class<?> validatorClass = ClasspathUtils.getClassFromContextClassLoader(validatorClassName);
				// Unknown classes and classes that do not implement ParamValidator are rejected
				// before any lookup; newInstance also needs an accessible no-argument constructor.
				if (validatorClass == null || !ParamValidator.class.isAssignableFrom(validatorClass)) {
					throw new IllegalArgumentException(String.format("Classe de validacao invalida: \"%s\".", validatorClassName));
				}
				validator = (ParamValidator) validatorClass.newInstance();
			}

			ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager("mge.core");
			Collection<ParameterDescriptor> params = manager.getParameterDescriptors();

			ParameterElement pElem = null;
			for (ParameterDescriptor p : params) {
				ParameterElement pSource = p.getParameterElement();
				// The request name may match either the descriptor's name or its key, and the
				// first match in iteration order is used.
				if (name.equals(pSource.getName()) || name.equals(pSource.getKey())) {
					pElem = p.getParameterElement();
					break;
				}
			}

			if (pElem == null) {
				// The registered CORE_E05707 error is caught by the outer handler, which marks the
				// rollback and rethrows.
				throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05707", new javax.resource.spi.IllegalStateException(String.format(("Erro interno: Impossï¿½vel salvar o valor do parï¿½metro \"%s\" pois ele nï¿½o estï¿½ mapeado."), name)));
			}

			String paramName = pElem.getName();
			String key = pElem.getKey();
			String columnName = getColumnName(pElem.getType());

			try {
				// Rows are keyed by the parameter key and user code zero, the same CODUSU value
				// the create branch writes.
				PersistentLocalEntity ple = entityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { key, BigDecimal.ZERO });
				DynamicVO vo = (DynamicVO) ple.getValueObject();
				if (validator != null) {
					validator.validate(paramName, null, null);
				}
				vo.setProperty(columnName, value);
				ple.setValueObject((EntityVO) vo);

			} catch (FinderException e) {
				if (validator != null) {
					validator.validate(paramName, null, null);
				}
				DynamicVO vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ParametroSistema");
				// A new row gets the fixed CLASSE and ABA "Diversas", the descriptor's
				// description, and a TIPO converted from the descriptor type by
				// typeXMLForTypeTSIPAR.
				vo.setProperty("CHAVE", key);
				vo.setProperty("DESCRICAO", pElem.getDescription());
				vo.setProperty("CODUSU", BigDecimal.ZERO);
				vo.setProperty("TIPO", MGECoreParameter.typeXMLForTypeTSIPAR(pElem.getType()));
				vo.setProperty("CLASSE", "Diversas");
				vo.setProperty("ABA", "Diversas");
				vo.setProperty(columnName, value);

				entityFacade.createEntity("ParametroSistema", (EntityVO) vo);
			}
		} catch (Exception e) {
			// Any failure, including a validator error or the unmapped-parameter error, marks the
			// transaction rollback-only before it is rethrown.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Coluna de ParametroSistema que guarda o valor conforme o tipo do parametro
	private String getColumnName(int type) {
		// Type 2 and any code other than 0, 1, 3 and 4 fall through to TEXTO.
		switch (type) {
		case 0:
			return "INTEIRO";
		case 1:
			return "NUMDEC";
		case 3:
			return "DATA";
		case 4:
			return "LOGICO";
		default:
			return "TEXTO";
		}
	}

	/**
	 * Checks a login configuration sent as JSON by validating the given user and password over
	 * LDAP against the configuration's default network group, and writes a "result" element set to
	 * true or false.
	 */
	public void testConfigLogin(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		Element result = null;
		Element resultErro = null;
		
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String configLoginJson = XMLUtils.getAttributeAsString(param, "config");

			String user = XMLUtils.getAttributeAsString(param, "user");
			String password = XMLUtils.getAttributeAsString(param, "pass");

			LoginConfiguration loginConfig = LoginConfiguration.fromJSON(configLoginJson);
			AuthenticateLDAP Ldap = new AuthenticateLDAP(loginConfig);

			Ldap.validateUserLdap(user,loginConfig.getGrupoRedePadrao(), password);
			result = buildParamResult("true");
			
		} catch (NamingException ne) {
			result = buildParamResult("false");
			String msgErro = Normalizer.normalize(ne.getMessage(), Normalizer.Form.NFKD).replaceAll("[^(A-Z)(a-z)(\\s)(0-9)(\\-)(\\:)(\\.)]", "");
			resultErro = XMLUtils.buildCDATAElement("msg", msgErro);
			
		} catch (Exception e) {
			result = buildParamResult("false");
			// This filter keeps the same characters as the NamingException branch except ".", and
			// the exception is then rethrown.
			String msgErro = Normalizer.normalize(e.getMessage(), Normalizer.Form.NFKD).replaceAll("[^(A-Z)(a-z)(\\s)(0-9)(\\-)(\\:)]", "");
			resultErro = XMLUtils.buildCDATAElement("msg", msgErro);
			MGEModelException.throwMe(e);
		} finally {

			// The finally block runs on every path, so even when an exception is rethrown, the
			// body already holds the false result and the message.
			ctx.getBodyElement().addContent(result);

			if (resultErro != null) {
				ctx.getBodyElement().addContent(resultErro);
			}

			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds a "result" element whose name attribute is always "result" and whose value is the
	 * given string.
	 */
	private Element buildParamResult(String value) {
		Element result = null;
		result = new Element("result");
		result.setAttribute("name", "result");
		result.setAttribute("value", value);
		return result;
	}
}
