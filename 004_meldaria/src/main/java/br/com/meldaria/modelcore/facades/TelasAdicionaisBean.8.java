package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import org.jdom.Element;

public class TelasAdicionaisBean implements SessionBean {

	/**
	 * Grava ou retorna as propriedades da instancia (ordenacao e limite).
	 *
	 * @throws MGEModelException
	 */
	public void managesInstanceProperties(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;

		JapeSession.SessionHandle hnd = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			Element campoXml = ctx.getRequestBody().getChild("params");
			Boolean save = XMLUtils.getAttributeAsBoolean(campoXml, "save");
			Element result = new Element("propriedades");
			if (save) {
				saveProperties(ctx, jdbc, hnd, result, campoXml);
			} else {
				returnProperties(ctx, jdbc, result);
			}

			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			// Every failure reaches the caller as an MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);

			JapeSession.close(hnd);
		}

	}

	private static void returnProperties(ServiceContext ctx, JdbcWrapper jdbc, Element result)
			throws Exception, SQLException {
		String nomeTab = XMLUtils.getContentChildAsString(
				XMLUtils.getChild(ctx.getRequestBody(), "params"), "NOMETAB");
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql("   PROP.* ");
		sql.appendSql(" FROM TDDINS INS ");
		sql.appendSql("     INNER JOIN TDDPIN PROP ON (INS.NUINSTANCIA = PROP.NUINSTANCIA) ");
		// Properties are found by table name through the instance, not by nuInstancia.
		sql.appendSql(" WHERE INS.NOMETAB = :NOMETAB");

		sql.setNamedParameter("NOMETAB", nomeTab);
		ResultSet rset = sql.executeQuery();

		Map<String, String> objectValues = new HashMap<String, String>();

		objectValues = DataDictionaryUtils.configureParams(rset, objectValues, "", "");

		// The element is added only when orderBy or limit is non-empty. Otherwise the response
		// holds an empty propriedades element.
		if (!objectValues.get("orderBy").equals("") || !objectValues.get("limit").equals("")) {
			Element attr = new Element("atributo");
			XMLUtils.setAttibuteValue(attr, "ORDERBY", objectValues.get("orderBy"));
			XMLUtils.setAttibuteValue(attr, "LIMIT", objectValues.get("limit"));
			result.addContent(attr);
		}
	}

	/**
	 * Assigning hnd and jdbc here rebinds only the parameters, so the session and connection
	 * opened below are closed in this method's finally, not the caller's.
	 */
	private void saveProperties(ServiceContext ctx, JdbcWrapper jdbc, JapeSession.SessionHandle hnd,
			Element result, Element campoXml)
			throws MGEModelException, IllegalStateException, SystemException {
		Transaction tx = null;
		try {

			String nuInstancia = XMLUtils.getAttributeAsString(campoXml, "nuInstancia");
			String nomeInstancia = XMLUtils.getAttributeAsString(campoXml, "nomeInstancia");
			String orderBy = XMLUtils.getAttributeAsString(campoXml, "orderBy");
			String limit = XMLUtils.getAttributeAsString(campoXml, "limit");
			// recupera sessão
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// inicia uma transaction do SessionHandle
			tx = hnd.beginTransaction();

			JapeWrapper propsInstanciaDAO = JapeFactory.dao("PropriedadesDeInstancia");

			// The value and name are placeholders that distinctValues fills per property. FROMUSER
			// is always written as "S".
			InstancePropertiesContext instantePropsCtx = buildContext(null, propsInstanciaDAO, "",
					"S", nuInstancia, "", null, "NUINSTANCIA = ? AND NOME = ?");

			distinctValues("orderBy", orderBy, instantePropsCtx);
			distinctValues("limit", limit, instantePropsCtx);

			// Committing first lets restartEntity see the saved properties.
			tx.commit();

			EntityFacadeFactory.getDWFFacade().restartEntity(nomeInstancia);

		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			// Any failure in either property rolls back both, so orderBy and limit are saved
			// together or not at all.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05795",
					new IllegalStateException(e));
		} finally {

			JdbcWrapper.closeSession(jdbc);
			// fecha a sessão pegando o escopo do SessionHandle
			JapeSession.close(hnd);

		}
	}

	private void distinctValues(String fieldName, String fieldValue,
			InstancePropertiesContext instantePropsCtx) throws Exception {
		// The same context is reused for each property, so every field that depends on the name is
		// overwritten here before the lookup.
		instantePropsCtx.fieldName = fieldName;
		instantePropsCtx.fieldValue = fieldValue;
		// The key order (nuInstancia, name) must match the placeholder order of whereForPKs,
		// "NUINSTANCIA = ? AND NOME = ?".
		instantePropsCtx.primaryKeys = new Object[] { instantePropsCtx.nuInstancia,
				instantePropsCtx.fieldName };
		instantePropsCtx.propsInstanciaVOs = instantePropsCtx.propsInstanciaDAO
				.find(instantePropsCtx.whereForPKs, instantePropsCtx.primaryKeys);

		operateAttribute(instantePropsCtx);
	}

	// Remove, atualiza ou cria a propriedade conforme o valor informado e a existencia do registro.
	private void operateAttribute(InstancePropertiesContext instantePropsCtx) throws Exception {
		// A null value deletes an existing row, and with no row it does nothing. A non-null value,
		// including an empty string, updates the row or creates one.
		if (!instantePropsCtx.propsInstanciaVOs.isEmpty()) {
			if (instantePropsCtx.fieldValue == null) {
				instantePropsCtx.propsInstanciaDAO.deleteByCriteria(instantePropsCtx.whereForPKs,
						instantePropsCtx.primaryKeys);
			} else {
				instantePropsCtx.propsInstanciaDAO
						.prepareToUpdateByPK(instantePropsCtx.primaryKeys)
						.set("VALOR", instantePropsCtx.fieldValue)
						.set("FROMUSER", instantePropsCtx.fromUser).update();
			}
		} else {
			if (instantePropsCtx.fieldValue != null) {
				instantePropsCtx.propsInstanciaDAO.create()
						.set("VALOR", instantePropsCtx.fieldValue)
						.set("FROMUSER", instantePropsCtx.fromUser)
						.set("NUINSTANCIA", new BigDecimal(instantePropsCtx.nuInstancia))
						.set("NOME", instantePropsCtx.fieldName).save();
			}
		}

	}

	private static class InstancePropertiesContext {
		Collection<DynamicVO> propsInstanciaVOs;
		JapeWrapper propsInstanciaDAO;
		String fieldValue;
		String fromUser;
		String nuInstancia;
		String fieldName;
		Object[] primaryKeys;
		String whereForPKs;
	}

	private InstancePropertiesContext buildContext(Collection<DynamicVO> propsInstanciaVOs,
			JapeWrapper propsInstanciaDAO, String fieldValue, String fromUser, String nuInstancia,
			String fieldName, Object[] primaryKeys, String whereForDelete) {
		InstancePropertiesContext instantePropsCtx = new InstancePropertiesContext();
		instantePropsCtx.propsInstanciaVOs = propsInstanciaVOs;
		instantePropsCtx.propsInstanciaDAO = propsInstanciaDAO;
		instantePropsCtx.fieldValue = fieldValue;
		instantePropsCtx.fromUser = fromUser;
		instantePropsCtx.nuInstancia = nuInstancia;
		instantePropsCtx.fieldName = fieldName;
		instantePropsCtx.primaryKeys = primaryKeys;
		instantePropsCtx.whereForPKs = whereForDelete;
		return instantePropsCtx;
	}

}
