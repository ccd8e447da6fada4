/*
 * Declares remote lookups over the data dictionary. These cover field lists and metadata for an
 * entity or screen instance, relationships and links between instances, finders, search criteria
 * and their results, macros, scripts and per-user screen preferences. Entities are named by
 * String, while instances arrive either as BigDecimal or as a numeric string, depending on the
 * method. Most methods declare DataDictionaryException; the two preference methods use
 * MGEModelException, and the last two declare plain Exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.DataDictionaryException;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.ScriptVO;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CriterioPesquisa;
import br.com.meldaria.modelcore.util.RelationshipMetadata;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

import javax.ejb.EJBObject;

public interface DWFUtilsFacade extends EJBObject
{
    public Collection getCampos( String nomeEntidade, boolean apenasVisiveis )
            throws DataDictionaryException, RemoteException;

    /**
     * Search-criteria fields come either by entity name or, in the overload below, by instance
     * number string together with the caller's AuthenticationInfo.
     */
    public Collection getCamposCriterioPesquisa( String nomeEntidade )
            throws DataDictionaryException, RemoteException;

    public Collection getCamposCriterioPesquisa( String nuInstanciaString, AuthenticationInfo authInfo )
            throws DataDictionaryException, RemoteException;

    public FieldMetadata getCampo( String nomeEntidade, String nomeCampo )
            throws DataDictionaryException, RemoteException;

    public Map getCampoApresRelacionamentosUmParaUm( String nomeEntidade )
            throws DataDictionaryException, RemoteException;

    /**
     * Key fields are offered per instance and per screen, and both methods take the same
     * BigDecimal nuInstancia parameter.
     */
    public Collection getCamposChavePorInstancia( BigDecimal nuInstancia )
            throws DataDictionaryException, RemoteException;

    public Collection getCamposChavePorTela( BigDecimal nuInstancia )
            throws DataDictionaryException, RemoteException;

    public EntityMetaData getMetadadosEntidade( String nomeEntidade )
            throws DataDictionaryException, RemoteException;

    public Collection getConfiguracaoCampos( BigDecimal nuInstancia, AuthenticationInfo authInfo )
            throws DataDictionaryException, RemoteException;

    public Object getParameter( String parametro, BigDecimal usuario )
            throws DataDictionaryException, RemoteException;

    /**
     * runDWFFinder and runMDFinder take the same FinderWrapper and return a raw Collection, so
     * callers must cast the elements themselves.
     */
    public Collection runDWFFinder( FinderWrapper finder )
            throws DataDictionaryException, RemoteException;
    
    public Collection runMDFinder( FinderWrapper finder )
    		 throws DataDictionaryException, RemoteException;

    /**
     * Loads one entity value object by entity name and primary key.
     */
    public EntityVO loadMDEntity( String entityName, EntityPrimaryKey primaryKey )
            throws DataDictionaryException, RemoteException;

    public ControleTelaVO buildControlePesquisa( String nuInstanciaString, String nuCamposTelaInterna,
            String parametro )
            throws DataDictionaryException, RemoteException;

    public Map getDadosTransferenciaPesquisa( RelationshipMetadata relationshipMetadata )
            throws DataDictionaryException, RemoteException;

    public Collection aplicaPesquisa( CriterioPesquisa pesquisa )
            throws DataDictionaryException, RemoteException;
    
    /**
     * Differs from the one-argument overload only by the extra parametro string passed with the
     * same CriterioPesquisa.
     */
    public Collection aplicaPesquisa( CriterioPesquisa pesquisa, String parametro )
            throws DataDictionaryException, RemoteException;
    
    public Map getMacrosDisponiveis()
            throws DataDictionaryException, RemoteException;
    
    public ScriptVO getScript( String tipo, String nuInstanciaString )
            throws DataDictionaryException, RemoteException;
    
    /**
     * Links can be requested either by destination instance and screen numbers or by a
     * RelationshipMetadata.
     */
    public Collection getLigacoes( BigDecimal nuInstanciaDestino, BigDecimal nuTela )
            throws DataDictionaryException, RemoteException;
    
    public Collection getLigacoes( RelationshipMetadata relationshipMetadata )
            throws DataDictionaryException, RemoteException;
    
    public Map getInstancesPathNodes( Collection collection, BigDecimal activeInstance )
            throws DataDictionaryException, RemoteException;
    
    /**
     * The extra boolean considerateLableOnly is the only difference from the two-argument
     * overload.
     */
    public Map getInstancesPathNodes( Collection collection, BigDecimal activeInstance,
            boolean considerateLableOnly )
            throws DataDictionaryException, RemoteException;
    
    /**
     * Preferences are read and saved as a String, per instance and per AuthenticationInfo.
     */
    public String getScreenPreference( String nuInstanciaString, AuthenticationInfo authInfo )
            throws MGEModelException, RemoteException;
    
    public void saveScreenPreference( String nuInstanciaString, String preference,
            AuthenticationInfo authInfo )
            throws MGEModelException, RemoteException;
    
    /**
     * Declaring Exception forces every caller to catch or rethrow a general Exception.
     */
    public boolean isAutoSearchRelation( String nomeEntidade, String nuInstanciaString )
            throws Exception, RemoteException;
    
    public String getResourceIdCadastro( String mascaraString )
            throws Exception, RemoteException;
}
