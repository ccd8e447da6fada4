/*
 * Remote facade over ControleTelaVO metadata and form state. For a codTela it reads and updates
 * field configuration, context values, default values and additional-table data. Against an
 * EntityPrimaryKey it evaluates conditional fields, data-bind and visibility expressions, and it
 * also runs control scripts for a codTela. Form state and form XML are stored per form name, and
 * global parameters can be read or updated. Like DWFCRUDFacade it extends MGEModelModule, and its
 * home builds each instance for an AuthenticationInfo caller.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.DataDictionaryException;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.util.FieldConfig;
import br.com.meldaria.modelcore.util.MGEModelModule;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

import org.jdom.Document;

public interface DWFFacade extends MGEModelModule {
    Collection getConfiguracaoCampos(BigDecimal codTela) throws DataDictionaryException, RemoteException;

    Collection getConfiguracaoCampos(BigDecimal codTela, boolean flag) throws DataDictionaryException, RemoteException;

    Map getContextoTela(BigDecimal codTela, EntityPrimaryKey pk) throws DataDictionaryException, RemoteException;

    Collection getDadosTabelaAdiconal(BigDecimal codTela, String nomeTabela) throws MGEModelException, RemoteException;

    /**
     * getFormState with saveFormState, and getFormXMLDocument with saveFormXMLDocument, form read
     * and write pairs keyed by the same formName string; one pair carries a Map, the other a JDOM
     * Document.
     */
    Map getFormState(String formName) throws MGEModelException, RemoteException;

    Document getFormXMLDocument(String formName) throws DataDictionaryException, RemoteException;

    Collection getItensMovimentoTabAdicional(BigDecimal nuNota, String nomeTabela, String filtro) throws MGEModelException, RemoteException;

    Object getMGEParameter(String name) throws MGEModelException, RemoteException;

    /**
     * Returns the mask for a named parameter as an int array rather than a string.
     */
    int[] getMascaraByParameter(String name) throws MGEModelException, RemoteException;

    Collection getMovimentoTabelasAdicionais(BigDecimal codTela, BigDecimal nuNota) throws MGEModelException, RemoteException;

    Collection getOpcoesCampo(String entityName, String fieldName) throws MGEModelException, RemoteException;

    Collection getParameterDescriptors(String module, String group) throws DataDictionaryException, RemoteException;

    String getPropriedadeContexto(BigDecimal codTela, String property) throws DataDictionaryException, RemoteException;

    Map getResultInstApresentacao(ControleTelaVO tela) throws DataDictionaryException, RemoteException;

    DynamicVO getRowTabelaAdicional(BigDecimal codTela, String nomeTabela, String pk) throws MGEModelException, RemoteException;

    Collection getTabelasAdicionais(BigDecimal codTela) throws MGEModelException, RemoteException;

    /**
     * A ControleTelaVO can be fetched either by numeric codTela or by a String resourceId.
     */
    ControleTelaVO getTela(BigDecimal codTela) throws DataDictionaryException, RemoteException;

    ControleTelaVO getTela(String resourceId) throws DataDictionaryException, RemoteException;

    Map getValoresPadraoCampos(BigDecimal codTela) throws DataDictionaryException, RemoteException;

    /**
     * The single-config update returns a FieldConfig, while the Collection form below returns
     * nothing.
     */
    FieldConfig atualizaConfiguracaoCampo(BigDecimal codTela, FieldConfig config) throws DataDictionaryException, RemoteException;

    void atualizaConfiguracaoCampos(BigDecimal codTela, Collection configs) throws DataDictionaryException, RemoteException;

    void atualizaValorContexto(BigDecimal codTela, BigDecimal value, String property) throws DataDictionaryException, RemoteException;

    /**
     * Three evaluators share the (codTela, pk) signature and each returns a Map.
     */
    Map avaliaCamposCondicionais(BigDecimal codTela, EntityPrimaryKey pk) throws DataDictionaryException, RemoteException;

    Map avaliaExpressaoDataBind(BigDecimal codTela, EntityPrimaryKey pk) throws DataDictionaryException, RemoteException;

    Map avaliaExpressaoVisibilidadeCampos(BigDecimal codTela, EntityPrimaryKey pk) throws DataDictionaryException, RemoteException;

    /**
     * Takes a script string for codTela and returns its result as an untyped Object.
     */
    Object executarScriptControle(BigDecimal codTela, String script) throws DataDictionaryException, RemoteException;

    /**
     * Redeclared with only RemoteException, so implementations may throw no other checked
     * exception from it.
     */
    @Override
    void pingModule() throws RemoteException;

    void saveFormState(String formName, Map state) throws DataDictionaryException, RemoteException;

    void saveFormXMLDocument(String formName, Document document) throws DataDictionaryException, RemoteException;

    /**
     * Declares plain Exception, so callers must catch Exception itself; the three-argument form
     * adds a codUsu argument.
     */
    void updateGlobalParameterValues(Map values, String module) throws Exception, RemoteException;

    void updateGlobalParameterValues(Map values, String module, BigDecimal codUsu) throws Exception, RemoteException;
}
