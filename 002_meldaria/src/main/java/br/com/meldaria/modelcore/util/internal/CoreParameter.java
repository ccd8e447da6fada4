/*
 * Declares read and write access to named configuration parameters: typed getters, lookups
 * narrowed by parameter group or user code, a metadata lookup that returns
 * ManutencaoPreferenciasSPBean.Parameter, and global or per-user saves. Every method may throw
 * Exception.
 */
package br.com.meldaria.modelcore.util.internal;

import br.com.meldaria.modelcore.facades.ManutencaoPreferenciasSPBean;

import java.math.BigDecimal;

public interface CoreParameter
{
    public int getParameterAsInt(String paramName) throws Exception;

    public boolean getParameterAsBoolean(String paramName) throws Exception;

    public String getParameterAsString(String paramName) throws Exception;

    public Object getParameter(String paramName) throws Exception;

    /**
     * The int user selects a per-user value; the implementation passes 0 for the global value.
     */
    public Object getParameter(String paramName, int user) throws Exception;

    public Object getParameter(String groupName, String paramName, int user) throws Exception;

    public Object getParameter(String groupName, String paramName) throws Exception;

    public ManutencaoPreferenciasSPBean.Parameter getParameterInfo(String name) throws Exception;

    public void saveParameter(String chave, String nomeCampo, Object value, String tipo, String descricao)
            throws Exception;

    public void saveParameter(String paramName, Object value) throws Exception;

    public void saveParameterByUser(String paramName, Object value, BigDecimal codusu) throws Exception;
}
