/*
 * Declares the remote interface of the DWF facade: it extends MGEModelModule and every method also
 * declares RemoteException, so each call can fail in transport and callers must handle that. Most
 * methods take a BigDecimal screen code, some with an EntityPrimaryKey picking a record; others
 * are keyed by a form name, a module or parameter name, or a BigDecimal user number. Collections
 * and maps are raw types, so the signatures fix no element types and callers cast what they read.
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

public interface DWFFacade extends MGEModelModule
{
	public abstract Collection getConfiguracaoCampos(BigDecimal codigoTela)
			throws DataDictionaryException, RemoteException;

	/**
	 * Overload of getConfiguracaoCampos with an extra boolean flag; both return a raw Collection
	 * and fail with DataDictionaryException.
	 */
	public abstract Collection getConfiguracaoCampos(BigDecimal codigoTela, boolean incluirOcultos)
			throws DataDictionaryException, RemoteException;

	public abstract void atualizaConfiguracaoCampos(BigDecimal codigoTela, Collection configuracoes)
			throws DataDictionaryException, RemoteException;

	/**
	 * Unlike atualizaConfiguracaoCampos, which takes a whole collection and returns nothing, this
	 * takes one FieldConfig and hands a FieldConfig back to the caller.
	 */
	public abstract FieldConfig atualizaConfiguracaoCampo(BigDecimal codigoTela, FieldConfig config)
			throws DataDictionaryException, RemoteException;

	public abstract Map getContextoTela(BigDecimal codigoTela, EntityPrimaryKey chave)
			throws DataDictionaryException, RemoteException;

	public abstract void atualizaValorContexto(BigDecimal codigoTela, BigDecimal numeroRegistro, String nomeCampo)
			throws DataDictionaryException, RemoteException;

	public abstract Object executarScriptControle(BigDecimal codigoTela, String nomeAcao)
			throws DataDictionaryException, RemoteException;

	public abstract Map avaliaCamposCondicionais(BigDecimal codigoTela, EntityPrimaryKey chavePrimaria)
			throws DataDictionaryException, RemoteException;

	public abstract Map avaliaExpressaoDataBind(BigDecimal codigoTela, EntityPrimaryKey chavePrimaria)
			throws DataDictionaryException, RemoteException;

	public abstract Map avaliaExpressaoVisibilidadeCampos(BigDecimal codigoTela, EntityPrimaryKey chave)
			throws DataDictionaryException, RemoteException;

	public abstract Document getFormXMLDocument(String nomeForm)
			throws DataDictionaryException, RemoteException;

	public abstract void saveFormXMLDocument(String nomeForm, Document document)
			throws DataDictionaryException, RemoteException;

	/**
	 * getFormState declares MGEModelException while saveFormState declares
	 * DataDictionaryException, so code that reads and then saves a form state must catch both
	 * types.
	 */
	public abstract Map getFormState(String nomeForm)
			throws MGEModelException, RemoteException;

	public abstract void saveFormState(String nomeForm, Map formState)
			throws DataDictionaryException, RemoteException;

	public abstract Collection getParameterDescriptors(String nomeModulo, String nomeParametro)
			throws DataDictionaryException, RemoteException;

	/**
	 * Both overloads declare plain Exception, so callers must catch Exception rather than a
	 * model-specific type; the second adds a BigDecimal company code.
	 */
	public abstract void updateGlobalParameterValues(Map parameterValues, String nomeModulo)
			throws Exception, RemoteException;

	public abstract void updateGlobalParameterValues(Map parameterValues, String nomeModulo, BigDecimal codigoEmpresa)
			throws Exception, RemoteException;

	public abstract int[] getMascaraByParameter(String nomeParametro)
			throws MGEModelException, RemoteException;

	public abstract Object getMGEParameter(String parameterName)
			throws MGEModelException, RemoteException;

	/**
	 * Overload that adds a BigDecimal user code; both versions return a plain Object that the
	 * caller must cast.
	 */
	public abstract Object getMGEParameter(String parameterName, BigDecimal codigoUsuario)
			throws MGEModelException, RemoteException;

	public abstract  Map getResultInstApresentacao( ControleTelaVO tela ) throws DataDictionaryException, RemoteException;

	/**
	 * Takes and returns nothing; apart from a RemoteException it gives the caller no result.
	 */
	public abstract void pingModule()
			throws RemoteException;

	public abstract Collection getDadosTabelaAdiconal(BigDecimal nuUsu, String nomeTipoTabela)
		throws MGEModelException, RemoteException;

	/**
	 * The record key pk is a String here, unlike the EntityPrimaryKey used by the screen methods.
	 */
	public abstract DynamicVO getRowTabelaAdicional(BigDecimal nuUsu, String nomeTipoTabela, String pk)
		throws MGEModelException, RemoteException;

	public abstract Collection getItensMovimentoTabAdicional(BigDecimal nuUsu, String nomeItemTipoTabela, String tabelaAdicional)
		throws MGEModelException, RemoteException;

	public abstract Collection getTabelasAdicionais(BigDecimal nuUsu)
		throws MGEModelException, RemoteException;

	public abstract Collection getMovimentoTabelasAdicionais(BigDecimal nuUsu, BigDecimal sequencia)
		throws MGEModelException, RemoteException;

	public abstract String getPropriedadeContexto(BigDecimal codigoTela, String nome)
		throws DataDictionaryException, RemoteException;

	public abstract Collection getOpcoesCampo(String nomeCampo, String nomeTipoCampo)
		throws MGEModelException, RemoteException;

	public abstract Map getValoresPadraoCampos(BigDecimal codigoTela)
		throws DataDictionaryException, RemoteException;

	/**
	 * getTela is overloaded on the key type, a String wizard id or a BigDecimal screen code; both
	 * return a ControleTelaVO.
	 */
	public abstract ControleTelaVO getTela(String wizardId)
		throws DataDictionaryException, RemoteException;

	public abstract ControleTelaVO getTela(BigDecimal codigoTela)
		throws DataDictionaryException, RemoteException;

}
