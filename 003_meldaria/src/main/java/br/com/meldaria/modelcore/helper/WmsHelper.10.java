package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EnderecoArmazenagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.Pair;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class WmsHelper { 

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade(); 

	public Pair buscaTarefaParaSomarRessuprimento(DynamicVO itemTarefa) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			sql = new NativeSql(jdbc);
			sql.loadSql(WmsHelper.class, "queBuscaItemTarefaMesmoOrigemDestino.sql");

			sql.setNamedParameter("CODEMP", itemTarefa.asBigDecimal("CODEMP"));
			sql.setNamedParameter("CODLOCAL", itemTarefa.asBigDecimal("CODLOCAL"));
			sql.setNamedParameter("CODPROD", itemTarefa.asBigDecimal("CODPROD"));
			// CONTROLE is trimmed before binding, so values that differ only in trimmed characters
			// match the same row.
			sql.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemTarefa.asString("CONTROLE")));
			sql.setNamedParameter("CODORIGEM", itemTarefa.asBigDecimal("CODENDORIGEM"));
			sql.setNamedParameter("CODDESTINO", itemTarefa.asBigDecimal("CODENDDESTINO"));
			sql.setNamedParameter("CODVOLORIG", itemTarefa.asString("CODVOLORIG"));
			sql.setNamedParameter("CODVOLDEST", itemTarefa.asString("CODVOLDEST"));

			rset = sql.executeQuery();

			// Only the first row is used; null means no task with the same origin and destination
			// exists.
			if (!rset.next()) {
				return null;
			}

			return new Pair(rset.getBigDecimal("NUTAREFA"), rset.getBigDecimal("SEQUENCIA"));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}	

	private DynamicVO insereItemTarefaMovimentacaoVertical(DynamicVO itemTarefaAnteriorVO,
			BigDecimal codEndDestino, BigDecimal qtdDestino, String codVolDestino) throws Exception {
		DynamicVO ittPassagemVO = null;
		
		// procura uma tarefa que faz uma movimentação igual
		DynamicVO ittVerifica = (DynamicVO) itemTarefaAnteriorVO.buildClone();
		ittVerifica.setProperty("CODENDORIGEM", itemTarefaAnteriorVO.asBigDecimal("CODENDDESTINO"));
		ittVerifica.setProperty("CODENDDESTINO", codEndDestino);
		ittVerifica.setProperty("CODVOLDEST", codVolDestino);
		Pair tarefaSomaRessuprimento = buscaTarefaParaSomarRessuprimento(ittVerifica);

		if (tarefaSomaRessuprimento != null) {
			// atualiza a tarefa encontrada
			PersistentLocalEntity ittEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa",
					new Object[] {(BigDecimal) tarefaSomaRessuprimento.getFirst(),
							(BigDecimal) tarefaSomaRessuprimento.getSecond()}
					);

			ittPassagemVO = (DynamicVO) ittEntity.getValueObject();

			// Merge into the existing task: origin and standard-unit quantities grow by the
			// previous item's amounts, and destination grows by qtdDestino.
			ittPassagemVO.setProperty("QTDORIG", ittPassagemVO.asBigDecimal("QTDORIG").add(
					itemTarefaAnteriorVO.asBigDecimal("QTDORIG")));
			ittPassagemVO.setProperty("QTDDEST", ittPassagemVO.asBigDecimal("QTDDEST").add(
					qtdDestino));
			ittPassagemVO.setProperty("QTDVOLPAD", ittPassagemVO.asBigDecimal("QTDVOLPAD").add(
					itemTarefaAnteriorVO.asBigDecimal("QTDVOLPAD")));

			ittEntity.setValueObject((EntityVO) ittPassagemVO);

			// The stock update gets only the quantities added by this call, not the merged totals,
			// so stock that is already reserved for the task is not counted twice.
			atualizaEstoqueTarefa(ittPassagemVO, itemTarefaAnteriorVO.asBigDecimal("QTDORIG"),
					qtdDestino, null);
		} else {
			ittPassagemVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa");
	
			ittPassagemVO = (DynamicVO) itemTarefaAnteriorVO.buildClone();
	
			// Clearing the key and SEQUENCIA makes createEntity insert a new item instead of
			// reusing the cloned item's identity.
			ittPassagemVO.setPrimaryKey(null);
	
			ittPassagemVO.setProperty("SEQUENCIA", null);
			// The new leg starts where the previous item ends, so its origin quantity and volume
			// are that item's destination values.
			ittPassagemVO.setProperty("CODENDORIGEM",
					itemTarefaAnteriorVO.asBigDecimal("CODENDDESTINO"));
			ittPassagemVO.setProperty("QTDORIG",
					itemTarefaAnteriorVO.asBigDecimal("QTDDEST"));
			ittPassagemVO.setProperty("CODVOLORIG",
					itemTarefaAnteriorVO.asString("CODVOLDEST"));
	
			ittPassagemVO.setProperty("CODENDDESTINO", codEndDestino);
			ittPassagemVO.setProperty("QTDDEST", qtdDestino);
			ittPassagemVO.setProperty("CODVOLDEST", codVolDestino);
	
			PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa",
					(EntityVO) ittPassagemVO);
			// Re-read after creation so the returned VO carries the values assigned on insert,
			// such as SEQUENCIA.
			ittPassagemVO = (DynamicVO) ittEntity.getValueObject();
	
			atualizaEstoqueTarefa(ittPassagemVO, ittPassagemVO.asBigDecimal("QTDORIG"), qtdDestino, null);
		}

		return ittPassagemVO;
	}

	public void inserirEstoqueEndereco(EstoqueEnderecoPK pk, BigDecimal saidasPend, BigDecimal entradasPend,
			BigDecimal estoque, Timestamp dtRec) throws Exception {
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
				"Produto", pk.getCodProd());

		/*
		 * Se as unidades da linha que esta sendo incluida for diferente da
		 * unidade padrao do produto, precisa converter para a unidade padrao,
		 * caso contrario o estoque esta errado.
		 */
		BigDecimal estoqueVolPad = BigDecimal.ZERO;
		// A zero quantity skips conversion and stays ZERO in the standard unit.
		if (estoque.doubleValue() != 0) {
			estoqueVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(
					prodVO, estoque, pk.getControle(), pk.getCodVol(),
					prodVO.asString("CODVOL"));
		}

		BigDecimal saidasPendVolPad = BigDecimal.ZERO;
		if (saidasPend.doubleValue() != 0) {
			saidasPendVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(
					prodVO, saidasPend, pk.getControle(), pk.getCodVol(),
					prodVO.asString("CODVOL"));
		}
		
		BigDecimal entradasPendVolPad = BigDecimal.ZERO;
		if (entradasPend.doubleValue() != 0) {
			entradasPendVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(
					prodVO, entradasPend, pk.getControle(), pk.getCodVol(),
					prodVO.asString("CODVOL"));
		}

		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		// The updater comes from a shared cache, so it is reset first; otherwise values left by an
		// earlier caller would be applied again.
		atualizador.reset();
		atualizador.setEstoque(estoque);
		atualizador.setSaiPend(saidasPend);
		atualizador.setEntPend(entradasPend);
		atualizador.setEstVolPad(estoqueVolPad);
		atualizador.setSaiPendVolPad(saidasPendVolPad);
		atualizador.setEntPendVolPad(entradasPendVolPad);
		atualizador.setDtRec(dtRec);
		atualizador.setPK(pk);
		atualizador.adicionarEstoque();

		// Clear cached EstoqueEndereco entities so later reads in this session see the stock just
		// added.
		dwfEntityFacade.clearSessionCache("EstoqueEndereco");
	}
	

	public Collection<ItemTarefaVO> reabastecerPelosPulmoes(EstoqueEnderecoVO estoqueVO, BigDecimal codUsu) throws Exception {
		ProdutoVO produtoVO = (ProdutoVO) ((DynamicVO)estoqueVO.getProduto()).wrapInterface(ProdutoVO.class);
		EnderecoArmazenagemVO enderecoVO = (EnderecoArmazenagemVO) ((DynamicVO)estoqueVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);

		// This entry point passes no damage recovery, no required quantity and false for the last
		// flag.
		return reabastecerPelosPulmoes(produtoVO, estoqueVO, enderecoVO,
				ComercialUtils.trimControleEstoque(estoqueVO.getCONTROLE()), codUsu, false, null, false);
	}

	public Collection<ItemTarefaVO> reabastecerPelosPulmoes(ProdutoVO produtoVO,
			EstoqueEnderecoVO estoqueVO, EnderecoArmazenagemVO enderecoVO, String controle,
			BigDecimal codUsu, boolean recuperacaoAvaria, BigDecimal qtdNecessAbastecer) throws Exception {
		return reabastecerPelosPulmoes(produtoVO, estoqueVO, enderecoVO,
				ComercialUtils.trimControleEstoque(estoqueVO.getCONTROLE()), codUsu, recuperacaoAvaria,
				qtdNecessAbastecer, true);
	}

	private void removeForaDoPeriodoExpedicao(Collection<EstoqueEnderecoVO> enderecos,
			ProdutoVO produtoVO) throws Exception {
		EstoqueEnderecoVO estVO;

		Iterator<EstoqueEnderecoVO> ite = enderecos.iterator();
		// Removal goes through the iterator so the collection can be changed while it is being
		// walked; the collection must support remove.
		while (ite.hasNext()) {
			estVO = (EstoqueEnderecoVO) ite.next();
			if (!dentroLimiteExpedicao(estVO.asTimestamp("DTVAL"), produtoVO)) {
				ite.remove();
			}
		}
	}

}
