/*
 * Remote facade for generic entity persistence. It loads, creates, updates, saves and removes
 * entities addressed by entity name or by instance code, with keys given as Maps or
 * EntityPrimaryKey objects. It also runs finder queries and native SQL selects and maintains
 * additional tables and their fields. openVirtualDatasource returns handles, which the
 * getVirtualDatasource methods look up by a BigDecimal id or a name. Results come back as
 * EntityVO, DynamicVO, Collection, RowSet or JDOM Element. It extends MGEModelModule rather than
 * EJBObject directly, and its home creates each instance for an AuthenticationInfo caller.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;
import br.com.meldaria.modelcore.util.InstanciaInfo;
import br.com.meldaria.modelcore.util.MGEModelModule;
import br.com.meldaria.modelcore.util.ServiceResult;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

public interface DWFCRUDFacade extends MGEModelModule {
    /**
     * Additional-table operations take untyped Maps (campo, tabela, row) and return the resulting
     * row as a DynamicVO; the excluir methods take names or a pk Map and return nothing.
     */
    DynamicVO alterarCampoTabelaAdicional(Map campo) throws MGEModelException, RemoteException;

    DynamicVO alterarTabelaAdicional(Map tabela) throws MGEModelException, RemoteException;

    boolean canLoadEntity(BigDecimal codInstancia, EntityPrimaryKey pk) throws MGEModelException, RemoteException;

    EntityVO createEntity(Collection fields, Map context, BigDecimal codInstancia) throws MGEModelException, RemoteException;

    EntityVO createEntity(Collection fields, Map context, BigDecimal codInstancia, EntityPrimaryKey parentPk) throws MGEModelException, RemoteException;

    boolean ehInstanciaExtensao(String instancia, String entityName) throws MGEModelException, RemoteException;

    void excluirCampoTabelaAdicional(String nomeTabela, String nomeCampo) throws MGEModelException, RemoteException;

    void excluirLinhaTabelaAdicional(Map pk, String nomeTabela) throws MGEModelException, RemoteException;

    void excluirTabelaAdicional(String nomeTabela) throws MGEModelException, RemoteException;

    EntityDAO getEntityDAO(String entityName) throws MGEModelException, RemoteException;

    /**
     * This and several other lookups below declare PersistenceException instead of
     * MGEModelException, so callers of this interface must be ready to catch both types.
     */
    Collection getFieldData(BigDecimal codInstancia) throws PersistenceException, RemoteException;

    DBColumnMetadata getInfoCampo(String tableName, String fieldName) throws PersistenceException, RemoteException;


    InstanciaInfo getInstanciaInfo(String instancia) throws PersistenceException, RemoteException;


    Collection getPkFields(String entityName) throws PersistenceException, RemoteException;

    BigDecimal getPrecoTabelaProduto(BigDecimal codProd, BigDecimal codTab, BigDecimal codLocal, BigDecimal nuTab) throws PersistenceException, RemoteException;


    Collection getTabelasAdicionais(String nomeTabela) throws PersistenceException, RemoteException;

    Collection getTabelasAdicionais(String nomeTabela, boolean flag) throws PersistenceException, RemoteException;

    BigDecimal getUltimoCodigoArvore(BigDecimal codPai, String tableName, BigDecimal grau) throws PersistenceException, RemoteException;


    DWFVirtualDatasource.DWFVirtualDatasourceHandle getVirtualDatasourceHandle(BigDecimal handleId) throws PersistenceException, RemoteException;

    DWFVirtualDatasource.DWFVirtualDatasourceHandle getVirtualDatasourceHandle(String name) throws PersistenceException, RemoteException;

    /**
     * The two getVirtualDatasourceRows overloads differ in their declared checked exception: the
     * handle-id form throws MGEModelException, the name form PersistenceException.
     */
    Collection getVirtualDatasourceRows(BigDecimal handleId) throws MGEModelException, RemoteException;

    Collection getVirtualDatasourceRows(String name) throws PersistenceException, RemoteException;

    DynamicVO incluirAlterarLinhaTabelaAdicional(Map row, String nomeTabela) throws MGEModelException, RemoteException;

    DynamicVO incluirCampoTabelaAdicional(Map campo) throws MGEModelException, RemoteException;

    DynamicVO incluirTabelaAdicional(Map tabela) throws MGEModelException, RemoteException;

    /**
     * The five loadEntity overloads pair an entity address (name, instance code or InstanciaVO)
     * with a key given as a raw Map or an EntityPrimaryKey. Not every pairing exists: there is no
     * InstanciaVO with EntityPrimaryKey, for example.
     */
    EntityVO loadEntity(String entityName, Map pk) throws MGEModelException, RemoteException;

    EntityVO loadEntity(BigDecimal codInstancia, Map pk) throws MGEModelException, RemoteException;

    EntityVO loadEntity(InstanciaVO instancia, Map pk) throws MGEModelException, RemoteException;

    EntityVO loadEntity(BigDecimal codInstancia, EntityPrimaryKey pk) throws MGEModelException, RemoteException;

    EntityVO loadEntity(String entityName, EntityPrimaryKey pk) throws MGEModelException, RemoteException;

    /**
     * Returns a JDOM Element instead of an EntityVO; the overloads with a fields Collection take a
     * field list in addition to the key.
     */
    Element loadEntityAsXml(String entityName, Map pk) throws MGEModelException, RemoteException;

    Element loadEntityAsXml(String entityName, Map pk, Collection fields) throws MGEModelException, RemoteException;

    Element loadEntityAsXml(String entityName, EntityPrimaryKey pk) throws MGEModelException, RemoteException;

    Element loadEntityAsXml(String entityName, EntityPrimaryKey pk, Collection fields) throws MGEModelException, RemoteException;

    EntityVO loadFormEntity(BigDecimal codInstancia, Collection fields) throws MGEModelException, RemoteException;

    EntityVO loadFormEntity(BigDecimal codInstancia, EntityPrimaryKey pk) throws MGEModelException, RemoteException;

    DWFVirtualDatasource.DWFVirtualDatasourceHandle openVirtualDatasource(BigDecimal codInstancia) throws MGEModelException, RemoteException;

    DWFVirtualDatasource.DWFVirtualDatasourceHandle openVirtualDatasource(BigDecimal codInstancia, String query, Object[] params) throws MGEModelException, RemoteException;

    DWFVirtualDatasource.DWFVirtualDatasourceHandle openVirtualDatasource(String name, String query, Object[] params) throws MGEModelException, RemoteException;


    /**
     * Redeclared with only RemoteException, so implementations may throw no other checked
     * exception from it.
     */
    @Override
    void pingModule() throws RemoteException;

    void registerCurrentRow(BigDecimal codInstancia, EntityPrimaryKey pk) throws MGEModelException, RemoteException;

    /**
     * Removal comes in four forms: by FinderWrapper criteria, by entity name and pk Map, by a Map
     * of entities in batch, and by instance code with EntityPrimaryKey.
     */
    void removeByCritera(FinderWrapper finder) throws MGEModelException, RemoteException;

    void removeDWFEntity(String entityName, Map pk) throws MGEModelException, RemoteException;

    void removeDWFEntityBatch(Map entities) throws MGEModelException, RemoteException;

    void removeEntity(BigDecimal codInstancia, EntityPrimaryKey pk) throws MGEModelException, RemoteException;

    /**
     * runCoreFinder and runFinder return Collections, while runFinderAsXml returns a JDOM Element
     * and also takes a context Map, plus an optional fields Collection and a boolean flag.
     */
    Collection runCoreFinder(FinderWrapper finder) throws MGEModelException, RemoteException;

    Collection runFinder(FinderWrapper finder) throws MGEModelException, RemoteException;

    Collection runFinder(FinderWrapper finder, boolean flag) throws MGEModelException, RemoteException;

    Element runFinderAsXml(FinderWrapper finder, Map context) throws MGEModelException, RemoteException;

    Element runFinderAsXml(FinderWrapper finder, Map context, Collection fields) throws MGEModelException, RemoteException;

    Element runFinderAsXml(FinderWrapper finder, Map context, Collection fields, boolean flag) throws MGEModelException, RemoteException;

    /**
     * The three runNativeSelect overloads order their arguments differently. The
     * Collection-returning one takes sql first, and the two RowSet ones take params first. One
     * RowSet form adds a String option, and all three receive an int maxRows.
     */
    Collection runNativeSelect(String sql, Collection params, int maxRows) throws MGEModelException, RemoteException;

    RowSet runNativeSelect(Collection params, String sql, int maxRows, String option) throws MGEModelException, RemoteException;

    RowSet runNativeSelect(Collection params, String sql, int maxRows) throws MGEModelException, RemoteException;

    /**
     * Saves come in Core and DWF forms, each taking an entity name and a values Map. The batch
     * forms take a Map of entities and return a Map, a Collection for the AsXML variant, or a
     * ServiceResult.
     */
    EntityVO saveCoreEntity(String entityName, Map values) throws MGEModelException, RemoteException;

    Map saveCoreEntityBatch(Map entities) throws MGEModelException, RemoteException;

    EntityVO saveDWFEntity(String entityName, Map values) throws MGEModelException, RemoteException;

    EntityVO saveDWFEntity(String entityName, Map values, Runnable callback) throws MGEModelException, RemoteException;

    Map saveDWFEntityBatch(Map entities) throws MGEModelException, RemoteException;

    Collection saveDWFEntityBatchAsXML(Map entities) throws MGEModelException, RemoteException;

    ServiceResult saveDWFEntityBatchServiceResult(Map entities) throws MGEModelException, RemoteException;

    void setTXProperty(String name, Object value) throws PersistenceException, RemoteException;

    /**
     * One overload takes fields, a key and an instance code and returns an EntityVO; the other
     * takes a FinderWrapper with a values Map and returns nothing.
     */
    EntityVO updateEntity(Collection fields, EntityPrimaryKey pk, BigDecimal codInstancia) throws MGEModelException, RemoteException;

    void updateEntity(FinderWrapper finder, Map values) throws MGEModelException, RemoteException;
}
