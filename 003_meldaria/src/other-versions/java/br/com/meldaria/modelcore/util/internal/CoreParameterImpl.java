/*
 * Reads system parameters through the parameter client's managers, using the "mge.core" group
 * unless a group is given, and writes them as ParametroSistema entities. getParameterInfo combines
 * two sources. It finds the parameter's definition by name among the XML elements of every
 * registered manager, then prefers the stored TSIPAR row for that definition's key, and uses the
 * XML defaults only when no row exists. saveParameter updates the row for a key with user code
 * zero, or creates that row when the lookup throws FinderException. The class keeps no state, so
 * its methods can be called in any order.
 */
package br.com.meldaria.modelcore.util.internal;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.DataDictionaryException;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.facades.ManutencaoPreferenciasSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ParameterManager;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.parameter.xml.ParameterElement;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class CoreParameterImpl implements Serializable, CoreParameter {
	private static final long serialVersionUID = 1L;

	public CoreParameterImpl() {
	}

	public int getParameterAsInt(String paramName) throws Exception {
		Object param = getParameter(paramName);
		// A null parameter reads as 0; any other value must be a BigDecimal or the cast throws
		// ClassCastException, and the fraction is dropped, so 2.9 gives 2.
		return param == null ? 0 : ((BigDecimal) param).intValue();
	}

	public boolean getParameterAsBoolean(String paramName) throws Exception {
		Object param = getParameter(paramName);
		// Likewise, null reads as false, and any other value must be a Boolean.
		return param == null ? false : ((Boolean) param).booleanValue();
	}

	public Object getParameter(String paramName) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			// Only this overload wraps the lookup in a JapeSession, which is closed in finally;
			// the overloads below call the manager without opening one.
			hnd = JapeSession.open();
			ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager("mge.core");
			return manager.getParameter(paramName);
		} catch (Exception e) {
			// Any failure, including one while opening the session, is handed to
			// DataDictionaryException.throwMe.
			DataDictionaryException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return null;
	}

	public Object getParameter(String paramName, int user) throws Exception {
		ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager("mge.core");
		return manager.getParameter(paramName, user);
	}

	public Object getParameter(String groupName, String paramName, int user) throws Exception {
		ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager(groupName);
		return manager.getParameter(paramName, user);
	}

	public Object getParameter(String groupName, String paramName) throws Exception {
		ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager(groupName);
		return manager.getParameter(paramName, 0);
	}

	public ManutencaoPreferenciasSPBean.Parameter getParameterInfo(String name) throws Exception {
		// The XML map is rebuilt from every manager on each call; the lookup here is by name,
		// while the stored row is then found by the element's key.
		Map<String, ParameterElement> paramsXML = getParametersXML();
		ParameterElement pe = paramsXML.get(name);
		ManutencaoPreferenciasSPBean.Parameter param = null;
		if (pe != null) {
			param = getParameterTSIPAR(pe.getKey());
			// With no stored row, the info comes from the XML element: empty strings for a missing
			// name or default, "sem descrição" for a missing description, and the XML type
			// converted to the TSIPAR type code.
			if (param == null) {
				param = new ManutencaoPreferenciasSPBean.Parameter();
				param.setKey(pe.getKey());
				param.setType(MGECoreParameter.typeXMLForTypeTSIPAR(pe.getType()));
				param.setName(pe.getName() == null ? "" : pe.getName());
				param.setValue(pe.getDefaultValue() == null ? "" : pe.getDefaultValue());
				param.setDescription(pe.getDescription() == null ? "sem descri\u00e7\u00e3o" : pe.getDescription());
			}
		}
		return param;
	}

	private ManutencaoPreferenciasSPBean.Parameter getParameterTSIPAR(String key) throws Exception {
		NativeSql queParams = null;
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;
		ManutencaoPreferenciasSPBean.Parameter paramInfo = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			queParams = new NativeSql(jdbcWrapper);
			// The key is bound as a named parameter instead of being joined into the SQL text.
			String sqlBuilder = " SELECT * FROM TSIPAR WHERE CHAVE = :CHAVE ";
			queParams.appendSql(sqlBuilder);
			queParams.setNamedParameter("CHAVE", key);
			rs = queParams.executeQuery();
			// Only the first matching row is read; with no row paramInfo stays null, which makes
			// getParameterInfo fall back to the XML definition.
			if (rs.next()) {
				paramInfo = new ManutencaoPreferenciasSPBean.Parameter();
				String desc = rs.getString("DESCRICAO");
				String type = rs.getString("TIPO");
				paramInfo.setKey(key);
				paramInfo.setType(type);
				paramInfo.setDescription(desc != null ? desc.trim() : "");
				// The value column is chosen by TIPO, compared case-insensitively: L, I, F and D
				// read LOGICO, INTEIRO, NUMDEC and DATA, and every other type, including T, C and
				// null, reads TEXTO; each is read as a String.
				if ("L".equalsIgnoreCase(type))
					paramInfo.setValue(rs.getString("LOGICO"));
				else if ("I".equalsIgnoreCase(type))
					paramInfo.setValue(rs.getString("INTEIRO"));
				else if ("F".equalsIgnoreCase(type))
					paramInfo.setValue(rs.getString("NUMDEC"));
				else if ("D".equalsIgnoreCase(type))
					paramInfo.setValue(rs.getString("DATA"));
				else if ("T".equalsIgnoreCase(type))
					paramInfo.setValue(rs.getString("TEXTO"));
				else if ("C".equalsIgnoreCase(type) && rs.getString("TEXTO") != null)
					paramInfo.setValue(rs.getString("TEXTO"));
				else
					paramInfo.setValue(rs.getString("TEXTO"));
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return paramInfo;
	}

	private Map<String, ParameterElement> getParametersXML() throws Exception {
		Map<?, ?> manager = ParameterManagerFactory.getInstance().getParameterManager();
		Iterator<?> ite = null;
		Map<String, ParameterElement> paramXML = null;
		paramXML = new LinkedHashMap<String, ParameterElement>();
		ite = manager.entrySet().iterator();
		while (ite.hasNext()) {
			// Each map value is cast to ParameterManager, and the map keys are not used.
			ParameterManager paramManager = (ParameterManager) ((Map.Entry<?, ?>) ite.next()).getValue();
			for (Iterator<?> itera = paramManager.getParameters().iterator(); itera.hasNext();) {
				ParameterElement elem = (ParameterElement) itera.next();
				String name = elem.getName();
				// If two managers define the same name, the element seen later replaces the
				// earlier one but keeps the earlier one's place in the LinkedHashMap's order.
				paramXML.put(name, elem);
			}

		}
		return paramXML;
	}

	public void saveParameter(String chave, String nomeCampo, Object value, String tipo, String descricao) throws Exception {
		DynamicVO vo = null;
		PersistentLocalEntity param = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			// The primary key is the key plus zero, the same value the create path stores in
			// CODUSU.
			param = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { chave, BigDecimal.ZERO });
			// Only the nomeCampo property changes before the value object is written back, so
			// descricao and tipo have no effect on an existing row.
			vo = (DynamicVO) param.getValueObject();
			vo.setProperty(nomeCampo, value);
			param.setValueObject((EntityVO) vo);
		} catch (FinderException ignored) {
			// no parameter for this key yet: create it
			vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
			// A new row starts from the entity's default values and gets CHAVE, CODUSU zero,
			// DESCRICAO, TIPO and the value in nomeCampo; any exception from the lookup other than
			// FinderException reaches the caller instead.
			vo.setProperty("CHAVE", chave);
			vo.setProperty("CODUSU", BigDecimal.ZERO);
			vo.setProperty("DESCRICAO", descricao);
			vo.setProperty("TIPO", tipo);
			vo.setProperty(nomeCampo, value);
			dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) vo);
		}
	}
}
