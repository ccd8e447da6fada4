/*
 * Declares operations that create task records from an IEstoqueEnderecoPK stock key.
 * gerarTarefaTransferencia returns a TarefaVO, and three gerarItemTarefa overloads return an
 * ItemTarefaVO for a given nuTarefa. A separate lookup maps a String uma to a BigDecimal id.
 */
package br.com.meldaria.modelcore.helper.wms;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TarefaVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface ITarefaEstoqueHelper {
	public abstract TarefaVO gerarTarefaTransferencia(IEstoqueEnderecoPK estqKey,
			BigDecimal quantidade, boolean urgente, Timestamp vlrSession)
			throws Exception, PersistenceException;

	/**
	 * This overload takes codVol as its third argument, while the last overload takes it as its
	 * final argument, so check positions when switching between them.
	 */
	public abstract ItemTarefaVO gerarItemTarefa(IEstoqueEnderecoPK estqKey, BigDecimal nuTarefa,
			String codVol, BigDecimal codEndDestino, BigDecimal quantidade, boolean urgente,
			BigDecimal separacao, ProdutoVO produtoVO, Timestamp vlrSession,
			BigDecimal nroUnico) throws Exception;

	/**
	 * Same inputs as its neighbours but without a codVol argument.
	 */
	public abstract ItemTarefaVO gerarItemTarefa(IEstoqueEnderecoPK estqKey, BigDecimal nuTarefa,
			BigDecimal codEndDestino, BigDecimal quantidade, boolean urgente, BigDecimal separacao,
			ProdutoVO produtoVO, Timestamp vlrSession, BigDecimal nroUnico) throws Exception;

	/**
	 * codVol comes last here, after nroUnico.
	 */
	public abstract ItemTarefaVO gerarItemTarefa(IEstoqueEnderecoPK estqKey, BigDecimal nuTarefa,
			BigDecimal codEndDestino, BigDecimal quantidade, boolean urgente, BigDecimal separacao,
			ProdutoVO produtoVO, Timestamp vlrSession, BigDecimal nroUnico, String codVol)
			throws Exception;

	public abstract BigDecimal buscarIdPaletePorUma(String uma) throws Exception;
}
