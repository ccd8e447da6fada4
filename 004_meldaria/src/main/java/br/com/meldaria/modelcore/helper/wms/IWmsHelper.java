/*
 * Declares the main helper contract of this package: stock adjustment, pending input and output
 * updates keyed by IEstoqueEnderecoPK, transfers and refills that yield ItemTarefaVO records, task
 * creation and completion, separation cancellation, dock checks and release, exit reversal and
 * recount from XML elements. Every method throws Exception, so each call needs handling or
 * propagation. Many operations come as overloads whose shorter form leaves out a Timestamp, a
 * flag, a controle or a company code.
 */
package br.com.meldaria.modelcore.helper.wms;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EnderecoArmazenagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.helper.WmsHelper;

import com.meldaria.util.Pair;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public abstract interface IWmsHelper {
	/**
	 * The two ajustaEstoqueMgeWms overloads both return an int: one takes codEmp and codProd, the
	 * other codEmp with an IChaveEstoqueMGE key and a dtAjusteMax Timestamp bound.
	 */
	public abstract int ajustaEstoqueMgeWms(BigDecimal codEmp, BigDecimal codProd) throws Exception;

	public abstract int ajustaEstoqueMgeWms(BigDecimal codEmp, IChaveEstoqueMGE chave, Timestamp dtAjusteMax)
			throws Exception;

	/**
	 * This form adds vlrOld after vlrLock, while the overload below takes only vlrLock.
	 */
	public abstract void atualizaEntradasPendentes(IEstoqueEnderecoPK estqKey, BigDecimal qtdPend, Timestamp vlrLock,
			Timestamp vlrOld) throws Exception;

	public abstract void atualizaEntradasPendentes(IEstoqueEnderecoPK estqKey, BigDecimal qtdPend, Timestamp vlrLock)
			throws Exception;

	/**
	 * The task arrives as an untyped DynamicVO, so its field names are resolved at run time rather
	 * than checked by the compiler.
	 */
	public abstract void atualizaEstoqueTarefa(DynamicVO tarefaVO, BigDecimal qtdTarPend, BigDecimal qtdAtePrev,
			Timestamp vlrSession) throws Exception;

	public abstract void atualizaSaidasPendentes(IEstoqueEnderecoPK estqKey, BigDecimal qtdAExpedir, Timestamp vlrSession)
			throws Exception;

	public abstract void cancelarSeparacaoWms(BigDecimal nuNota) throws Exception;

	public abstract boolean ehEnderecoMultiProduto(BigDecimal codEnd) throws Exception;

	/**
	 * There are three overloads: this one takes five arguments, the next adds an urgente flag, and
	 * the eight-argument form adds nroUnico and processaPendPrio.
	 */
	public abstract ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, IEstoqueEnderecoPK estqKeyOrigem,
			IEstoqueEnderecoPK estqKeyDestino, BigDecimal quantidade, BigDecimal separacao) throws Exception;

	public abstract ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, IEstoqueEnderecoPK estqKeyOrigem,
			IEstoqueEnderecoPK estqKeyDestino, BigDecimal quantidade, BigDecimal separacao, boolean urgente)
			throws Exception;

	/**
	 * Returns a boxed Boolean, so an implementation may return null, and unboxing that into a
	 * boolean throws NullPointerException.
	 */
	public abstract Boolean isVolTgwestIgualVolProdutoEDiferenteEstPK(IEstoqueEnderecoPK estqKey, String pCodVol)
			throws Exception;

	public abstract ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, IEstoqueEnderecoPK estqKeyOrigem,
			IEstoqueEnderecoPK estqKeyDestino, BigDecimal quantidade, BigDecimal separacao, boolean urgente,
			BigDecimal nroUnico, BigDecimal processaPendPrio) throws Exception;

	public abstract IEnderecosEspeciais getEnderecosEspeciais(BigDecimal codEmp) throws Exception;

	/**
	 * The second overload adds a controle String before the JdbcWrapper, and both let the caller
	 * supply the JDBC wrapper.
	 */
	public abstract boolean validaDisponibilidadeEnderecosMovimentacaoVertical(BigDecimal codEmp, BigDecimal codTipoMov,
			BigDecimal codEndOrigem, BigDecimal nroUnicoProduto, JdbcWrapper jdbcWrapper) throws Exception;

	public abstract boolean validaDisponibilidadeEnderecosMovimentacaoVertical(BigDecimal codEmp, BigDecimal codTipoMov,
			BigDecimal codEndOrigem, BigDecimal nroUnicoProduto, String controle, JdbcWrapper jdbcWrapper)
			throws Exception;

	/**
	 * Takes the same first four arguments as the validation above but no JdbcWrapper, and returns
	 * a DynamicVO instead of a boolean.
	 */
	public abstract DynamicVO buscaEnderecoMovimentacaoVertical(BigDecimal codEmp, BigDecimal codTipoMov,
			BigDecimal codEndOrigem, BigDecimal nroUnicoProduto) throws Exception;

	public abstract void insereDepPickingPicking(DynamicVO tarefaVO) throws Exception;

	public abstract void insereMovimentacaoVertical(DynamicVO tarefaVO) throws Exception;

	/**
	 * Returns a raw Pair with no type arguments, so its element types are unchecked and need casts
	 * at the call site.
	 */
	public abstract Pair buscaTarefaParaSomarRessuprimento(DynamicVO divergenciaVO) throws Exception;

	/**
	 * Entry, exit and stock quantities are passed separately, with vlrLock as the Timestamp.
	 */
	public abstract void inserirEstoqueEndereco(IEstoqueEnderecoPK estEndPk, BigDecimal qtdEntrada,
			BigDecimal qtdSaida, BigDecimal estoque, Timestamp vlrLock) throws Exception;

	/**
	 * There are three overloads: this one takes only the EstoqueEnderecoVO and a quantity, the
	 * seven-argument form adds product, picking address, codVolPad, a boolean and separacao, and
	 * the eight-argument form adds lockEnderecosPick; the shared boolean slot is named
	 * devePedirTarefa in one and tarefaUrgente in the other.
	 */
	public abstract Collection<ItemTarefaVO> reabastecerPelosPulmoes(EstoqueEnderecoVO estEndVO, BigDecimal qtdNess)
			throws Exception;

	public abstract Collection<ItemTarefaVO> reabastecerPelosPulmoes(ProdutoVO produtoVO, EstoqueEnderecoVO estEndVO,
			EnderecoArmazenagemVO endArmVOPicking, String codVolPad, BigDecimal qtdNecessaria, boolean devePedirTarefa,
			BigDecimal separacao) throws Exception;

	public abstract Collection<ItemTarefaVO> reabastecerPelosPulmoes(ProdutoVO produtoVO, EstoqueEnderecoVO estEndVO,
			EnderecoArmazenagemVO endArmVOPicking, String codVolPad, BigDecimal qtdNess, boolean tarefaUrgente,
			BigDecimal separacao, boolean lockEnderecosPick) throws Exception;

	public abstract void registraTarefaCriada(DynamicVO tarefaVO, Timestamp vlrSession) throws Exception;

	public abstract boolean validaCancelamentoWMS(BigDecimal nuNota, boolean fromSeparacao) throws Exception;

	/**
	 * One overload takes only empresaParamVO, and the other also takes codEmp explicitly.
	 */
	public abstract BigDecimal buscaDestinoSeparacao(DynamicVO empresaParamVO) throws Exception;

	public abstract BigDecimal buscaDestinoSeparacao(DynamicVO empresaParamVO, BigDecimal codEmp) throws Exception;

	public abstract void cancelaDependencias(DynamicVO separacaoVO) throws Exception;

	public abstract boolean processarRetornoSeparacaoCancelada(BigDecimal nuSeparacao) throws Exception;

	/**
	 * Same as the single-argument overload above, with an added forceCancel flag.
	 */
	public abstract boolean processarRetornoSeparacaoCancelada(BigDecimal nuSeparacao, boolean forceCancel)
			throws Exception;

	public abstract void excluiEtiquetasVolume(DynamicVO separacaoVO) throws Exception;

	/**
	 * The cancellation methods differ in input: nuNota with oc and codEmp here, then a note
	 * DynamicVO with a caller-supplied JdbcWrapper, a DynamicVO separation record, and nuSeparacao
	 * with codEmp.
	 */
	public abstract void cancelarSeparacaoNaoIniciadaWms(BigDecimal nuNota, BigDecimal oc, BigDecimal codEmp)
			throws Exception;

	public abstract void cancelarSeparacaoAgrupadaLigacao(DynamicVO notaVO, JdbcWrapper jdbc) throws Exception;

	public abstract void cancelarSeparacaoAgrupada(DynamicVO separacaoMaeVO) throws Exception;

	public abstract void cancelarSeparacaoMae(BigDecimal nuSeparacao, BigDecimal codEmp) throws Exception;

	/**
	 * docaReservadaOrdemCarga and docaReUtilizada take the same three arguments and both return a
	 * boolean.
	 */
	public abstract boolean docaReservadaOrdemCarga(BigDecimal nuNota, BigDecimal codDoca, BigDecimal codEmp)
			throws Exception;

	public abstract boolean docaReUtilizada(BigDecimal nuNota, BigDecimal codDoca, BigDecimal codEmp) throws Exception;

	/**
	 * Both checks take a single nuNotaOc number and return a boolean.
	 */
	public abstract boolean existeTarefaEmAndamento(BigDecimal nuNotaOc) throws Exception;

	public abstract boolean existeTarefaIniciada(BigDecimal nuNotaOc) throws Exception;

	public abstract void finalizaTarefa(BigDecimal nuTarefa) throws Exception;

	/**
	 * Items arrive as a List of untyped DynamicVO records together with the tipoTarefa and the
	 * BigDecimal task number.
	 */
	public abstract void insereItensTarefa(WmsHelper.TipoTarefa tipoTarefa, BigDecimal nuTarefa,
			List<DynamicVO> domainEntityList) throws Exception;

	public abstract PersistentLocalEntity insereTarefa(WmsHelper.TipoTarefa tipoTarefa, BigDecimal nuNota,
			BigDecimal codEmp, BigDecimal codUsuOrigem) throws Exception;

	/**
	 * Same as the overload above, with numReservaST added as a fifth argument.
	 */
	public abstract PersistentLocalEntity insereTarefa(WmsHelper.TipoTarefa tipoTarefa, BigDecimal nuNota,
			BigDecimal codEmp, BigDecimal codUsuOrigem, BigDecimal numReservaST) throws Exception;

	public abstract boolean ordemCargaEnviadaWMS(BigDecimal nuNota, BigDecimal codEmp) throws Exception;

	public abstract void setaDocaLiberada(BigDecimal codDoca) throws Exception;

	/**
	 * The two overloads identify the note either by nuNotaOrigem or by a DynamicVO, and both also
	 * take dtCancelamento and codEmp.
	 */
	public abstract void processarEstornoSaidaWMS(BigDecimal nuNotaOrigem, Timestamp dtCancelamento, BigDecimal codEmp)
			throws Exception;

	public abstract void processarEstornoSaidaWMS(DynamicVO notaVO, Timestamp dtCancelamento, BigDecimal codEmp)
			throws Exception;

	public abstract BigDecimal criaNotaParaEstonoWMS(BigDecimal nuNotaOrigem, BigDecimal codEmp) throws Exception;

	/**
	 * Recount and dock data arrive as collections of org.jdom Element nodes, so their structure is
	 * checked only at run time.
	 */
	public abstract void geraRecontagemDaConferencia(BigDecimal nuNota, BigDecimal nuSeparacao, BigDecimal codEmp,
			BigDecimal codUsu, Collection<Element> dadosRecontagem) throws Exception;

	public abstract boolean processarLiberacaoDoca(Collection<Element> dadosDoca) throws Exception;

	/**
	 * Takes four BigDecimal values plus a controle String and returns a boolean.
	 */
	public abstract boolean existeTarefaRecontagem(BigDecimal codEmp, BigDecimal nuNota, BigDecimal sequencia,
			BigDecimal controleConf, String controle) throws Exception;
}
