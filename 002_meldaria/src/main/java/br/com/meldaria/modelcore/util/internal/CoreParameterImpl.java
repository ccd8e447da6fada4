/*
 * Resolves configuration parameters through the ParameterManager groups held by
 * ParameterManagerFactory, and stores changes as ParametroSistema entities through the DWF entity
 * facade. Reads by name try every group except mge.core first and fall back to mge.core, and the
 * typed getters turn a missing value into 0, false or an empty string. The save methods take the
 * key, type and target column from metadata built from the managers' XML elements merged with the
 * stored TSIPAR row, then update or create the row keyed by key and user code.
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
import java.util.Set;

import javax.ejb.FinderException;

public class CoreParameterImpl implements Serializable, CoreParameter
{
    private static final long serialVersionUID = 1L;
    /**
     * Group that getParameter(String, int) searches only after all other groups.
     */
    private static final String MGE_CORE_GROUP_NAME = "mge.core";

    @Override
    public int getParameterAsInt(String paramName) throws Exception {
        // Assumes a BigDecimal value; intValue truncates, so 12.7 yields 12, and any other type
        // raises ClassCastException.
        Object param = getParameter(paramName);
        if (param == null) return 0;
        return ((BigDecimal) param).intValue();
    }

    @Override
    public boolean getParameterAsBoolean(String paramName) throws Exception {
        Object param = getParameter(paramName);
        if (param == null) return false;
        // Assumes a Boolean value; any other type raises ClassCastException.
        return (Boolean) param;
    }

    @Override
    public String getParameterAsString(String paramName) throws Exception {
        Object param = getParameter(paramName);
        if (param == null) return "";
        return (String) param;
    }

    @Override
    public Object getParameter(String paramName) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            // The lookup runs in its own JapeSession, which the finally block closes even on
            // failure, and it always reads user 0, the global value.
            hnd = JapeSession.open();
            return getParameter(paramName, 0);
        } catch(Exception e) {
            // Failures are rethrown through DataDictionaryException.throwMe; the null return is
            // reached only if that call returns normally.
            DataDictionaryException.throwMe(e);

            return null;
        } finally {
            JapeSession.close(hnd);
        }
    }

    @Override
    public Object getParameter(String paramName, int user) throws Exception {
        Set<String> groupNames = ParameterManagerFactory.getInstance().getParameterManager().keySet();
        // With mge.core taken out of the set, the loop never visits it, so a value defined there
        // is used only when no other group yields one.
        groupNames.remove(MGE_CORE_GROUP_NAME);

        for(String groupName : groupNames) {
            // getParameterOrNull turns errors into null, so a group that lacks the name does not
            // stop the search; the first non-null value wins, in the map's key order.
            Object parameter = getParameterOrNull(groupName, paramName, user);
            if(parameter != null) return parameter;
        }

        // Se nao achar em outros parameter managers, procura no mge.core.
        return getParameter(MGE_CORE_GROUP_NAME, paramName, user);
    }

    @Override
    public Object getParameter(String groupName, String paramName, int user) throws Exception {
        ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager(groupName);
        return manager.getParameter(paramName, user);
    }

    @Override
    public Object getParameter(String groupName, String paramName) throws Exception {
        ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager(groupName);
        return manager.getParameter(paramName, 0);
    }

    @Override
    public ManutencaoPreferenciasSPBean.Parameter getParameterInfo(String name) throws Exception {
        // Index of every XML parameter definition by name, built again on each call.
        Map<String, ParameterElement> paramsXML = getParametersXML();
        ParameterElement pe = paramsXML.get(name);
        ManutencaoPreferenciasSPBean.Parameter param = null;
        if (pe != null) {
            // A stored TSIPAR row for the element's key takes precedence over the XML defaults.
            param = getParameterTSIPAR(pe.getKey());
            if(param == null) {
                param = new ManutencaoPreferenciasSPBean.Parameter();
                param.setKey(pe.getKey());
                // With no stored row, the XML type is translated to a TSIPAR type code, and the
                // default value and description come from the XML, with empty text or a fixed
                // placeholder when absent.
                param.setType(MGECoreParameter.typeXMLForTypeTSIPAR(pe.getType()));
                param.setValue(pe.getDefaultValue() == null ? "" : pe.getDefaultValue());
                param.setDescription(pe.getDescription() == null ? "sem descrição" : pe.getDescription());
            }
            // getParameterTSIPAR does not set name or list content, so both are filled from the
            // XML in either case.
            if (param.getName() == null) param.setName(pe.getName() == null ? "" : pe.getName());
            if (param.getListContent() == null) param.setListContent(pe.getListContent() == null ? "" : pe.getListContent());
        }

        // Null when no parameter manager defines the name.
        return param;
    }

    /**
     * Reads the TSIPAR row for a key and returns null when none exists; only the first matching
     * row is read.
     */
    private ManutencaoPreferenciasSPBean.Parameter getParameterTSIPAR(String key) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        ManutencaoPreferenciasSPBean.Parameter paramInfo = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queParams = new NativeSql(jdbcWrapper);
            queParams.appendSql(" SELECT * FROM TSIPAR WHERE CHAVE = :CHAVE ");
            queParams.setNamedParameter("CHAVE", key);
            ResultSet rs = queParams.executeQuery();
            if (rs.next()) {
                paramInfo = new ManutencaoPreferenciasSPBean.Parameter();
                String desc = rs.getString("DESCRICAO");
                String type = rs.getString("TIPO");
                paramInfo.setKey(key);
                paramInfo.setType(type);
                paramInfo.setDescription(desc != null ? desc.trim(): "");
                // TIPO picks the value column: L reads LOGICO, I INTEIRO, F NUMDEC, D DATA, and T,
                // C or any other code reads TEXTO. Case is ignored, so TIPO 'i' also reads
                // INTEIRO.
                if (("L".equalsIgnoreCase(type)))
                    paramInfo.setValue(rs.getString("LOGICO"));
                else if (("I".equalsIgnoreCase(type)))
                    paramInfo.setValue(rs.getString("INTEIRO"));
                else if (("F".equalsIgnoreCase(type)))
                    paramInfo.setValue(rs.getString("NUMDEC"));
                else if (("D".equalsIgnoreCase(type)))
                    paramInfo.setValue(rs.getString("DATA"));
                else if (("T".equalsIgnoreCase(type)))
                    paramInfo.setValue(rs.getString("TEXTO"));
                else if ("C".equalsIgnoreCase(type) && (rs.getString("TEXTO") != null))
                    paramInfo.setValue(rs.getString("TEXTO"));
                else
                    paramInfo.setValue(rs.getString("TEXTO"));
            }
        } catch(Exception e) {
            // Errors are rethrown through MGEModelException.throwMe, and the finally block closes
            // the JDBC session either way.
            MGEModelException.throwMe(e);
            return paramInfo;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
        return paramInfo;
    }

    /**
     * Flattens all managers' parameters into one map keyed by element name; when two managers
     * define the same name, the one iterated later replaces the value, while LinkedHashMap keeps
     * the first insertion position.
     */
    private Map<String, ParameterElement> getParametersXML() throws Exception {
        Map<?, ?> manager = ParameterManagerFactory.getInstance().getParameterManager();
        Map<String, ParameterElement> paramXML = new LinkedHashMap<>();

        Iterator<?> ite = manager.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) ite.next();
            ParameterManager paramManager = (ParameterManager) e.getValue();
            Iterator<?> itera = paramManager.getParameters().iterator();
            while (itera.hasNext()) {
                ParameterElement elem = (ParameterElement) itera.next();
                String name = elem.getName();
                paramXML.put(name, elem);
            }
        }

        return paramXML;
    }


    /**
     * Writes value into column nomeCampo of the global ParametroSistema row (CODUSU 0) for chave.
     * An existing row is updated and tipo and descricao are ignored; on FinderException a new row
     * is built from the entity defaults using all five values.
     */
    @Override
    public void saveParameter(String chave, String nomeCampo, Object value, String tipo, String descricao) throws Exception {
        DynamicVO vo = null;
        PersistentLocalEntity param = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            param = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { chave,
                    BigDecimal.ZERO });
            vo = (DynamicVO) param.getValueObject();
            vo.setProperty(nomeCampo, value);
            param.setValueObject((EntityVO) vo);
        } catch(FinderException ignored) {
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
        // The row is keyed by the parameter's key and codusu.
        saveParameter(paramName, value, codusu);
    }

    @Override
    public void saveParameter(String paramName, Object value) throws Exception {
        saveParameter(paramName, value, BigDecimal.ZERO);
    }

    /**
     * Same update-or-create flow as the five-argument save, but the key, type, description and
     * target column come from getParameterInfo. The name must be defined by some parameter
     * manager, otherwise paramInfo is null and the first getKey call throws NullPointerException.
     */
    private void saveParameter(String paramName, Object value, BigDecimal codusu) throws Exception {
        DynamicVO vo = null;
        PersistentLocalEntity param = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        ManutencaoPreferenciasSPBean.Parameter paramInfo = getParameterInfo(paramName);
        try {
            param = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] {
                    paramInfo.getKey(), codusu });
            vo = (DynamicVO) param.getValueObject();
            vo.setProperty(paramInfo.getFieldName(), value);
            param.setValueObject((EntityVO) vo);
        } catch(FinderException ignored) {
            vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
            vo.setProperty("CHAVE", paramInfo.getKey());
            vo.setProperty("CODUSU", codusu);
            vo.setProperty("DESCRICAO", paramInfo.getDescription());
            vo.setProperty("TIPO", paramInfo.getType());
            vo.setProperty(paramInfo.getFieldName(), value);
            dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) vo);
        }
    }


    /**
     * Swallows every exception, so callers cannot tell a failed lookup from a missing value.
     */
    private Object getParameterOrNull(String groupName, String paramName, int user) {
        try {
            return getParameter(groupName, paramName, user);
        } catch(Exception e) {
            return null;
        }
    }
}
