/*
 * Reads and writes system parameters in two ways: through ParameterManager groups and through the
 * TSIPAR table via the "ParametroSistema" entity. The getParameter overloads ask a
 * ParameterManager for a value, using the "mge.core" group unless a group is passed, and user 0
 * when no user is given. The typed getters turn a null value into a default. getParameterInfo
 * joins the XML parameter definitions, found by name, with the stored TSIPAR row for the
 * definition's key, and falls back to the XML defaults. The save methods update the entity row for
 * a key and user, or insert a new one when the finder throws FinderException.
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

	@Override
	public int getParameterAsInt(String paramName) throws Exception {
		// A null value gives 0. Any non-null value must be a BigDecimal, or the cast throws
		// ClassCastException.
		Object param = getParameter(paramName);
		if (param == null) {
			return 0;
		}
		return ((BigDecimal) param).intValue();
	}

	@Override
	public boolean getParameterAsBoolean(String paramName) throws Exception {
		// A null value gives false. Any non-null value must be a Boolean.
		Object param = getParameter(paramName);
		if (param == null) {
			return false;
		}
		return ((Boolean) param).booleanValue();
	}

	@Override
	public String getParameterAsString(String paramName) throws Exception {
		// A null value gives the empty string. Any other value is cast to String.
		Object param = getParameter(paramName);
		if (param == null) {
			return "";
		}
		return (String) param;
	}

	@Override
	public Object getParameter(String paramName) throws Exception {
		// A JapeSession is opened only around this lookup and is closed in finally, even when the
		// lookup fails.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager("mge.core");
			return manager.getParameter(paramName);
		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		// Reached only if throwMe returns instead of throwing.
		return null;
	}

        @Override
        public Object getParameter(String paramName, int user) throws Exception {
            // Unlike the one-argument overload, this one opens no JapeSession.
            ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager("mge.core");
            return manager.getParameter(paramName, user);
        }        

	@Override
	public Object getParameter(String groupName, String paramName, int user) throws Exception {
		ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager(groupName);
		return manager.getParameter(paramName, user);
	}		
	
	@Override
	public Object getParameter(String groupName, String paramName) throws Exception {
		ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager(groupName);
		// User 0 is the same user code that the save methods use by default.
		return manager.getParameter(paramName, 0);
	}
        
    @Override
    public ManutencaoPreferenciasSPBean.Parameter getParameterInfo(String name) throws Exception {
        // The XML definitions are looked up by name and TSIPAR by key. A name missing from every
        // group gives null, even if a TSIPAR row exists for it.
        Map<String, ParameterElement> paramsXML = getParametersXML();
        ParameterElement pe = paramsXML.get(name);
        ManutencaoPreferenciasSPBean.Parameter param = null;
        if (pe != null) {
            // A stored row takes precedence, so the XML defaults below apply only when TSIPAR has
            // no row for the key.
            param = getParameterTSIPAR(pe.getKey());
            if (param == null) {
                param = new ManutencaoPreferenciasSPBean.Parameter();
                param.setKey(pe.getKey());
                param.setType(MGECoreParameter.typeXMLForTypeTSIPAR(pe.getType()));
                // Null XML fields are replaced: the empty string for the name and the value, and
                // "sem descrição" for the description.
                param.setName(pe.getName() == null ? "" : pe.getName());
                param.setValue(pe.getDefaultValue() == null ? "" : pe.getDefaultValue());
                param.setDescription(pe.getDescription() == null ? "sem descrição" : pe.getDescription());
            }

        }
        return param;
    }	
    
    private ManutencaoPreferenciasSPBean.Parameter getParameterTSIPAR(String key) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        ManutencaoPreferenciasSPBean.Parameter paramInfo = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queParams = new NativeSql(jdbcWrapper);
            // The query filters on CHAVE only, so when several user rows exist for a key, only the
            // first row returned is read.
            queParams.appendSql(" SELECT * FROM TSIPAR WHERE CHAVE = :CHAVE ");
            queParams.setNamedParameter("CHAVE", key);
            ResultSet rs = queParams.executeQuery();
            if (rs.next()) {
                paramInfo = new ManutencaoPreferenciasSPBean.Parameter();
                String desc = rs.getString("DESCRICAO");
                String type = rs.getString("TIPO");
                paramInfo.setKey(key);
                paramInfo.setType(type);
                paramInfo.setDescription(desc != null ? desc.trim() : "");
                if ("L".equalsIgnoreCase(type)) {
                    paramInfo.setValue(rs.getString("LOGICO"));
                } else if ("I".equalsIgnoreCase(type)) {
                    paramInfo.setValue(rs.getString("INTEIRO"));
                } else if ("F".equalsIgnoreCase(type)) {
                    paramInfo.setValue(rs.getString("NUMDEC"));
                } else if ("D".equalsIgnoreCase(type)) {
                    paramInfo.setValue(rs.getString("DATA"));
                } else if ("T".equalsIgnoreCase(type)) {
                    paramInfo.setValue(rs.getString("TEXTO"));
                } else if ("C".equalsIgnoreCase(type) && rs.getString("TEXTO") != null) {
                    // Parametro do tipo char com valor gravado na coluna textual
                    paramInfo.setValue(rs.getString("TEXTO"));
                } else {
                    paramInfo.setValue(rs.getString("TEXTO"));
                }

            }
        } catch (Exception e) {
            // The wrapper is closed in finally whether the query succeeds or not.
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
        return paramInfo;
    }
    
    private Map<String, ParameterElement> getParametersXML() throws Exception {
        // The no-argument call returns every manager in a map, and each map value is cast to
        // ParameterManager.
        final Map<?, ?> manager = ParameterManagerFactory.getInstance().getParameterManager();
        Map<String, ParameterElement> paramXML = new LinkedHashMap<>();
        for (final Iterator<?> ite = manager.entrySet().iterator(); ite.hasNext();) {
            ParameterManager paramManager = (ParameterManager) ((Map.Entry<?, ?>) ite.next()).getValue();
            for (final Iterator<?> itera = paramManager.getParameters().iterator(); itera.hasNext();) {
                ParameterElement elem = (ParameterElement) itera.next();
                String name = elem.getName();
                // Entries are keyed by name, so when two groups share a name, the one reached
                // later replaces the earlier one.
                paramXML.put(name, elem);
            }
        }
        return paramXML;
    }    
    
	/* 
		Grava o valor do parametro para o usuario zero, criando o registro na TSIPAR
	   caso ainda nao exista.
	*/
	@Override
	public void saveParameter(String chave, String nomeCampo, Object value, String tipo, String descricao) throws Exception {
		DynamicVO vo = null;
		PersistentLocalEntity param = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			// The key is the given chave with user code zero. A FinderException means no row
			// exists yet, and the catch below inserts one.
			param = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] {chave, BigDecimal.ZERO });
			vo = (DynamicVO) param.getValueObject();
			// On an existing row only the nomeCampo column changes, and the stored DESCRICAO and
			// TIPO are kept. The descricao and tipo arguments are used only on insert.
			vo.setProperty(nomeCampo, value);
			param.setValueObject((EntityVO) vo);
		} catch (FinderException ignored) {
			vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
			vo.setProperty("CHAVE", chave);
			vo.setProperty("CODUSU", BigDecimal.ZERO);
			vo.setProperty("DESCRICAO", descricao);
			vo.setProperty("TIPO", tipo);
			vo.setProperty(nomeCampo, value);
			dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) vo);
		}
	}    
    
	@Override
	public void saveParameterByUser(String paramName, Object value, BigDecimal codusu) throws Exception {
		// Delegates to the private overload with the caller's user code instead of zero.
		saveParameter(paramName, value, codusu);
	}
	
    @Override
    public void saveParameter(String paramName, Object value) throws Exception {
        // Writes the row for user code zero.
        saveParameter(paramName, value, BigDecimal.ZERO);
    }
  
    private void saveParameter(String paramName, Object value, BigDecimal codusu) throws Exception {
        DynamicVO vo = null;
        PersistentLocalEntity param = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // paramName must be declared in the parameter XML. Otherwise getParameterInfo returns null
        // and the getKey call below throws NullPointerException.
        ManutencaoPreferenciasSPBean.Parameter paramInfo = getParameterInfo(paramName);
        try {
            param = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[]{paramInfo.getKey(), codusu });
            vo = (DynamicVO) param.getValueObject();
            vo.setProperty(paramInfo.getFieldName(), value);
            param.setValueObject((EntityVO) vo);
        } catch (FinderException ignored) {
            // The new row copies its key, description and type from paramInfo. These come from the
            // stored TSIPAR row when one exists, and from the XML definition otherwise.
            vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
            vo.setProperty("CHAVE", paramInfo.getKey());
            vo.setProperty("CODUSU", codusu);
            vo.setProperty("DESCRICAO", paramInfo.getDescription());
            vo.setProperty("TIPO", paramInfo.getType());
            vo.setProperty(paramInfo.getFieldName(), value);
            dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) vo);
        }
    }	
}
