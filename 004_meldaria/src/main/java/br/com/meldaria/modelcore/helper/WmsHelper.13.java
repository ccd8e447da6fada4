package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EnderecoArmazenagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.helper.wms.IEstoqueEnderecoPK;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.Pair;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

/**
 * Splits warehouse item tasks into extra legs through vertical-movement addresses, and keeps
 * pending stock per address (EstoqueEndereco) in step with each change.
 */
public class WmsHelper implements IWmsHelper {

	/**
	 * Shared by all instances and used by every method without a null check, so it must be
	 * assigned before any call.
	 */
	private static EntityFacade dwfEntityFacade;

	/**
	 * Does nothing when the company does not use vertical movement, when the destination is a
	 * crossdock address, or when neither the origin exit nor the destination entry has a vertical
	 * connection.
	 */
	@Override
	public void insereMovimentacaoVertical(DynamicVO ittOriginalVO) throws Exception {
		boolean utilizaMovVertical = utilizaMovVertical(ittOriginalVO.asBigDecimalOrZero("CODEMP"));

		if (!utilizaMovVertical)
			return;

		BigDecimal codEndOrigem = ittOriginalVO.asBigDecimal("CODENDORIGEM");
		BigDecimal codEndDestino = ittOriginalVO.asBigDecimal("CODENDDESTINO");
		// Captured before atualizaItemTarefaOrigemMovVertical overwrites QTDDEST and CODVOLDEST on
		// ittOriginalVO. The final leg must use these original values.
		BigDecimal qtdDestino = ittOriginalVO.asBigDecimal("QTDDEST");
		String codVolDest = ittOriginalVO.asString("CODVOLDEST");
		DynamicVO endDestino = ittOriginalVO.asDymamicVO("EnderecoDestino");
		DynamicVO prodVO = ittOriginalVO.asDymamicVO("Produto");
		if (endDestino.asBoolean("CROSSDOCK"))
			return;

		String controleAdicionalEstoque = null;
		// CONTROLE narrows the lookup only when both product flags are "S" and the parameter is
		// on. Otherwise null is passed, even if the item has a control.
		boolean utilizaControlePorLista = "S".equals(prodVO.asString("TIPCONTESTWMS")) && "S".equals(prodVO.asString("TIPCONTEST"))
				&& MGECoreParameter.getParameterAsBoolean("com.utiliza.controle");
		if (utilizaControlePorLista && ittOriginalVO.asString("CONTROLE") != null) {
			controleAdicionalEstoque = ittOriginalVO.asString("CONTROLE");
		}

		DadosMovimentacaoVertical mv = buscaDadosMovimentacaoVertical(codEndOrigem, codEndDestino, ittOriginalVO.asBigDecimal("CODPROD"), controleAdicionalEstoque);
		if (!mv.conexaoSaidaOrigem && !mv.conexaoEntradaDestino)
			return;

		// Read before any leg or dependency is added, so only dependencies that existed beforehand
		// are moved to the last leg.
		Collection<PersistentLocalEntity> dependenciasTarefaOriginal = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("TarefaDependente", "this.NUTAREFA = ? and this.SEQUENCIA = ?",
						new Object[] { ittOriginalVO.asBigDecimal("NUTAREFA"), ittOriginalVO.asBigDecimal("SEQUENCIA") }));

		// The case where both flags are false has already returned, so exactly one branch runs.
		if (mv.conexaoSaidaOrigem && !mv.conexaoEntradaDestino) {
			// atualiza o item original para o destino ser o end de mov vertical e
			// adiciona tarefa a frente para entrar no endereco fisico destino
			// esta nova tarefa devera ser a nova prioritaria

			BigDecimal codEndMovVertical = getCodEndMovVertical(codEndOrigem, mv.codEndPrefOrig, mv.codEndSecOrig);

			atualizaItemTarefaOrigemMovVertical(ittOriginalVO, codEndMovVertical);

			DynamicVO ittPassagemVO = insereItemTarefaMovimentacaoVertical(ittOriginalVO, codEndDestino, qtdDestino, codVolDest);

			insereDependencia(ittPassagemVO.asBigDecimal("NUTAREFA"), ittPassagemVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("NUTAREFA"),
					ittOriginalVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("QTDDEST"), dwfEntityFacade);

			// remove todas as dependencias da tarefa original e atribui para a nova
			// tarefa para que esta possa ser executada somente depois da ultima pernada
			moveDependenciasParaTarefa(dependenciasTarefaOriginal, ittPassagemVO);

		} else if (!mv.conexaoSaidaOrigem && mv.conexaoEntradaDestino) {
			// atualiza o item original para o destino ser o end de mov vertical

			BigDecimal codEndMovVertical = getCodEndMovVertical(codEndDestino, mv.codEndPrefDest, mv.codEndSecDest);
			// atualiza item tarefa com endereco destino de mov vertical
			// e as entradas pendentes dos enderecos envolvidos
			atualizaItemTarefaOrigemMovVertical(ittOriginalVO, codEndMovVertical);
			// insere nova tarefa com origem de mov vertical destino final
			DynamicVO ittPassagemVO = insereItemTarefaMovimentacaoVertical(ittOriginalVO, codEndDestino, qtdDestino, codVolDest);

			insereDependencia(ittPassagemVO.asBigDecimal("NUTAREFA"), ittPassagemVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("NUTAREFA"),
					ittOriginalVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("QTDDEST"), dwfEntityFacade);

			// remove todas as dependencias da tarefa original e atribui para a nova
			// tarefa para que esta possa ser executada somente depois da ultima pernada
			moveDependenciasParaTarefa(dependenciasTarefaOriginal, ittPassagemVO);

		} else if (mv.conexaoSaidaOrigem && mv.conexaoEntradaDestino) {
			// atualiza o item original para o destino ser o end de mov vertical
			// adiciona tarefa a frente com origem end mov vertical e destino end mov
			// vertical destino

			BigDecimal codEndMovVerticalSaida = getCodEndMovVertical(codEndOrigem, mv.codEndPrefOrig, mv.codEndSecOrig);
			BigDecimal codEndMovVerticalEntrada = getCodEndMovVertical(codEndDestino, mv.codEndPrefDest, mv.codEndSecDest);

			// After this call, ittOriginalVO holds the updated QTDDEST/CODVOLDEST. The middle leg
			// below therefore reads the updated values, while the last leg uses
			// qtdDestino/codVolDest captured earlier.
			atualizaItemTarefaOrigemMovVertical(ittOriginalVO, codEndMovVerticalSaida);

			// inclui a pernada para a saida movimentacao vertical
			DynamicVO ittPassagemSaidaVO = insereItemTarefaMovimentacaoVertical(ittOriginalVO, codEndMovVerticalEntrada, ittOriginalVO.asBigDecimal("QTDDEST"),
					ittOriginalVO.asString("CODVOLDEST"));

			// Chain is original -> exit leg -> entry leg. The original dependencies go to the
			// entry leg, the last one.
			insereDependencia(ittPassagemSaidaVO.asBigDecimal("NUTAREFA"), ittPassagemSaidaVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("NUTAREFA"),
					ittOriginalVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("QTDDEST"), dwfEntityFacade);

			// inclui a pernada para a entrada movimentacao vertical
			DynamicVO ittPassagemEntradaVO = insereItemTarefaMovimentacaoVertical(ittPassagemSaidaVO, codEndDestino, qtdDestino, codVolDest);

			insereDependencia(ittPassagemEntradaVO.asBigDecimal("NUTAREFA"), ittPassagemEntradaVO.asBigDecimal("SEQUENCIA"),
					ittPassagemSaidaVO.asBigDecimal("NUTAREFA"), ittPassagemSaidaVO.asBigDecimal("SEQUENCIA"), ittPassagemSaidaVO.asBigDecimal("QTDDEST"),
					dwfEntityFacade);

			// remove todas as dependencias da tarefa original e atribui para a nova
			// tarefa para que esta possa ser executada somente depois da ultima pernada
			moveDependenciasParaTarefa(dependenciasTarefaOriginal, ittPassagemEntradaVO);

		}

	}

	/**
	 * Each dependency is cloned before removal so its values survive. Key and references are
	 * cleared so createEntity stores a new row that points at the new task. An empty collection
	 * changes nothing.
	 */
	private void moveDependenciasParaTarefa(Collection<PersistentLocalEntity> dependencias, DynamicVO novaIttPrioritariaVO) throws Exception {
		for (PersistentLocalEntity tdpEntity : dependencias) {
			DynamicVO tdpVO = (DynamicVO) tdpEntity.getValueObject();

			// cria objeto novo
			DynamicVO novaTdpVO = tdpVO.buildClone();
			novaTdpVO.setPrimaryKey(null);
			novaTdpVO.clearReferences();

			// remove a dependencia antiga
			tdpEntity.remove();
			// aponta a nova dependencia para a nova tarefa
			novaTdpVO.setProperty("NUTAREFA", novaIttPrioritariaVO.asBigDecimal("NUTAREFA"));
			novaTdpVO.setProperty("SEQUENCIA", novaIttPrioritariaVO.asBigDecimal("SEQUENCIA"));
			dwfEntityFacade.createEntity("TarefaDependente", (EntityVO) novaTdpVO);
		}
	}

	/**
	 * Order matters. The first PK is built while CODENDDESTINO still holds the old destination, so
	 * QTDDEST is withdrawn there (e.g. 10 becomes -10). The PK is rebuilt after persisting, so the
	 * new quantity is added at the vertical-movement address.
	 */
	private void atualizaItemTarefaOrigemMovVertical(DynamicVO itemTarefaOrigemVO, BigDecimal codEndMovVertical) throws Exception {
		EstoqueEnderecoPK estoquePK = EstoqueEnderecoPK.montaPorEndDestino(itemTarefaOrigemVO);
		// Saved before the reset so they can be written back unchanged on the restricted path.
		BigDecimal qtdDest = itemTarefaOrigemVO.asBigDecimal("QTDDEST");
		String codVolOrig = itemTarefaOrigemVO.asString("CODVOLDEST");
		atualizaEntradasPendentes(estoquePK, itemTarefaOrigemVO.asBigDecimal("QTDDEST").multiply(BigDecimal.valueOf(-1)), null);
		itemTarefaOrigemVO.setProperty("CODENDDESTINO", codEndMovVertical);
		boolean restringirUndCodBarraArm = MGECoreParameter.getParameterAsBoolean("wms.restringir.unidade.cod.barras.armazenamento");
		if (restringirUndCodBarraArm && itemTarefaOrigemVO.asInt("Tarefa.CODTAREFA") == 2) {
			itemTarefaOrigemVO.setProperty("QTDDEST", qtdDest);
			itemTarefaOrigemVO.setProperty("CODVOLDEST", codVolOrig);
		} else {
			itemTarefaOrigemVO.setProperty("QTDDEST", itemTarefaOrigemVO.asBigDecimal("QTDORIG"));
			itemTarefaOrigemVO.setProperty("CODVOLDEST", itemTarefaOrigemVO.asString("CODVOLORIG"));
		}

		PersistentLocalEntity ittEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa",
				new Object[] { itemTarefaOrigemVO.asBigDecimal("NUTAREFA"), itemTarefaOrigemVO.asBigDecimal("SEQUENCIA") });
		ittEntity.setValueObject((EntityVO) itemTarefaOrigemVO);
		// registra as entradas pendentes no endereco de movimentacao vertical

		estoquePK = EstoqueEnderecoPK.montaPorEndDestino(itemTarefaOrigemVO);
		atualizaEntradasPendentes(estoquePK, itemTarefaOrigemVO.asBigDecimal("QTDDEST"), null);
	}

	/**
	 * Returns the key (NUTAREFA, SEQUENCIA) of the first item task matching company, local,
	 * product, control, both addresses and both units, or null when none exists. The session is
	 * closed even on failure.
	 */
	@Override
	public Pair buscaTarefaParaSomarRessuprimento(DynamicVO itemTarefa) throws Exception {
		JdbcWrapper jdbc = null;
		try {

			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(WmsHelper.class, "queBuscaItemTarefaMesmoOrigemDestino.sql");

			sql.setNamedParameter("CODEMP", itemTarefa.asBigDecimal("CODEMP"));
			sql.setNamedParameter("CODLOCAL", itemTarefa.asBigDecimal("CODLOCAL"));
			sql.setNamedParameter("CODPROD", itemTarefa.asBigDecimal("CODPROD"));
			// Control is trimmed before binding, as elsewhere in this class.
			sql.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemTarefa.asString("CONTROLE")));
			sql.setNamedParameter("CODORIGEM", itemTarefa.asBigDecimal("CODENDORIGEM"));
			sql.setNamedParameter("CODDESTINO", itemTarefa.asBigDecimal("CODENDDESTINO"));
			sql.setNamedParameter("CODVOLORIG", itemTarefa.asString("CODVOLORIG"));
			sql.setNamedParameter("CODVOLDEST", itemTarefa.asString("CODVOLDEST"));

			ResultSet rset = sql.executeQuery();

			if (!rset.next())
				return null;

			return new Pair(rset.getBigDecimal("NUTAREFA"), rset.getBigDecimal("SEQUENCIA"));

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Builds the leg that starts at the previous leg's destination. If a matching task already
	 * exists, the quantities are added to it instead of creating another.
	 */
	private DynamicVO insereItemTarefaMovimentacaoVertical(DynamicVO itemTarefaAnteriorVO, BigDecimal codEndDestino, BigDecimal qtdDestino, String codVolDestino)
			throws Exception {
		DynamicVO ittPassagemVO = null;
		DynamicVO ittVerifica = itemTarefaAnteriorVO.buildClone();
		ittVerifica.setProperty("CODENDORIGEM", itemTarefaAnteriorVO.asBigDecimal("CODENDDESTINO"));
		ittVerifica.setProperty("CODENDDESTINO", codEndDestino);
		ittVerifica.setProperty("CODVOLDEST", codVolDestino);

		Pair tarefaSomaRessuprimento = buscaTarefaParaSomarRessuprimento(ittVerifica);
		if (tarefaSomaRessuprimento != null) {
			PersistentLocalEntity ittEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa",
					new Object[] { tarefaSomaRessuprimento.getFirst(), tarefaSomaRessuprimento.getSecond() });
			ittPassagemVO = (DynamicVO) ittEntity.getValueObject();
			ittPassagemVO.setProperty("QTDORIG", ittPassagemVO.asBigDecimal("QTDORIG").add(itemTarefaAnteriorVO.asBigDecimal("QTDORIG")));
			ittPassagemVO.setProperty("QTDDEST", ittPassagemVO.asBigDecimal("QTDDEST").add(qtdDestino));
			ittPassagemVO.setProperty("QTDVOLPAD", ittPassagemVO.asBigDecimal("QTDVOLPAD").add(itemTarefaAnteriorVO.asBigDecimal("QTDVOLPAD")));
			ittEntity.setValueObject((EntityVO) ittPassagemVO);
			// Only the added amounts are passed, so stock grows by this leg's share, not by the
			// merged total.
			atualizaEstoqueTarefa(ittPassagemVO, itemTarefaAnteriorVO.asBigDecimal("QTDORIG"), qtdDestino, null);
		} else {
			ittPassagemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa");
			ittPassagemVO = itemTarefaAnteriorVO.buildClone();
			// Clearing the key and SEQUENCIA while keeping NUTAREFA makes createEntity insert a
			// new item instead of overwriting the previous leg.
			ittPassagemVO.setPrimaryKey(null);
			ittPassagemVO.setProperty("SEQUENCIA", null);
			ittPassagemVO.setProperty("CODENDORIGEM", itemTarefaAnteriorVO.asBigDecimal("CODENDDESTINO"));
			ittPassagemVO.setProperty("QTDORIG", itemTarefaAnteriorVO.asBigDecimal("QTDDEST"));
			ittPassagemVO.setProperty("CODVOLORIG", itemTarefaAnteriorVO.asString("CODVOLDEST"));
			ittPassagemVO.setProperty("CODENDDESTINO", codEndDestino);
			ittPassagemVO.setProperty("QTDDEST", qtdDestino);
			ittPassagemVO.setProperty("CODVOLDEST", codVolDestino);
			PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) ittPassagemVO);
			// Re-read so the returned VO carries the SEQUENCIA that callers use for dependencies.
			ittPassagemVO = (DynamicVO) ittEntity.getValueObject();
			atualizaEstoqueTarefa(ittPassagemVO, ittPassagemVO.asBigDecimal("QTDORIG"), qtdDestino, null);
			// Verificar se há validade
			ProdutoVO produto = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", itemTarefaAnteriorVO.asBigDecimal("CODPROD"), ProdutoVO.class);

			// Expiry linking runs only for newly created legs and only when SHELFLIFE is above
			// zero. A missing SHELFLIFE counts as zero.
			if (produto.asBigDecimalOrZero("SHELFLIFE").longValue() > 0) {
				EstoqueDataValidadeHelper dtHelp = new EstoqueDataValidadeHelper(dwfEntityFacade, dwfEntityFacade.getJdbcWrapper());
				dtHelp.registraDataValidadeLigacaoTarefaMovimentacaoVertical((ItemTarefaVO) itemTarefaAnteriorVO.wrapInterface(ItemTarefaVO.class),
						(ItemTarefaVO) ittPassagemVO.wrapInterface(ItemTarefaVO.class));
			}

		}

		return ittPassagemVO;
	}

	/**
	 * The cast selects the interface overload; without it, this method would call itself.
	 */
	public void inserirEstoqueEndereco(EstoqueEnderecoPK pk, BigDecimal saidasPend, BigDecimal entradasPend,
	                                   BigDecimal estoque, Timestamp dtRec) throws Exception {
		inserirEstoqueEndereco((IEstoqueEnderecoPK) pk, saidasPend, entradasPend, estoque, dtRec);
	}

	@Override
	public void inserirEstoqueEndereco(IEstoqueEnderecoPK pk, BigDecimal saidasPend, BigDecimal entradasPend,
									   BigDecimal estoque, Timestamp dtRec) throws Exception {

		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", pk.getCodProd());

		BigDecimal estoqueVolPad = BigDecimal.ZERO;

		// Zero amounts skip conversion and leave the volume-pad value at zero. Comparing doubles
		// treats 0.00 as zero. Conversion goes from the PK unit to the product's CODVOL.
		if (estoque.doubleValue() != 0) {
			estoqueVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, estoque, pk.getControle(), pk.getCodVol(), prodVO.asString("CODVOL"));
		}

		BigDecimal saidasPendVolPad = BigDecimal.ZERO;
		if (saidasPend.doubleValue() != 0) {
			saidasPendVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, saidasPend, pk.getControle(), pk.getCodVol(), prodVO.asString("CODVOL"));
		}

		BigDecimal entradasPendVolPad = BigDecimal.ZERO;
		if (entradasPend.doubleValue() != 0) {
			entradasPendVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, entradasPend, pk.getControle(), pk.getCodVol(), prodVO.asString("CODVOL"));
		}

		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		// The updater comes from CacheCenter and is reused, so it is reset first to drop values
		// from a previous call.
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

		// Cleared so later reads within the session see the row just added.
		dwfEntityFacade.clearSessionCache("EstoqueEndereco");
	}

	@Override
	public Collection<ItemTarefaVO> reabastecerPelosPulmoes(EstoqueEnderecoVO estoqueVO, BigDecimal codUsu) throws Exception {
		ProdutoVO produtoVO = (ProdutoVO) ((DynamicVO) estoqueVO.getProduto()).wrapInterface(ProdutoVO.class);
		EnderecoArmazenagemVO enderecoVO = (EnderecoArmazenagemVO) ((DynamicVO) estoqueVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);
		// Control comes from estoqueVO, with no damaged-stock recovery and no required quantity.
		return reabastecerPelosPulmoes(produtoVO, estoqueVO, enderecoVO, ComercialUtils.trimControleEstoque(estoqueVO.getCONTROLE()), codUsu, false, null,false);
	}

	@Override
	public Collection<ItemTarefaVO> reabastecerPelosPulmoes(ProdutoVO produtoVO, EstoqueEnderecoVO estoqueVO, EnderecoArmazenagemVO enderecoVO, String controle, BigDecimal codUsu,
	                                                          boolean recuperacaoAvaria, BigDecimal qtdNecessAbastecer) throws Exception {
		return reabastecerPelosPulmoes(produtoVO, estoqueVO, enderecoVO, ComercialUtils.trimControleEstoque(estoqueVO.getCONTROLE()), codUsu, recuperacaoAvaria, qtdNecessAbastecer,true);
	}

	/**
	 * Removes entries in place from the caller's collection, through the iterator so the loop
	 * stays valid.
	 */
	private void removeForaDoPeriodoExpedicao(Collection<EstoqueEnderecoVO> enderecos, ProdutoVO produtoVO) throws Exception {
		Iterator<EstoqueEnderecoVO> ite = enderecos.iterator();
		while (ite.hasNext()) {
			EstoqueEnderecoVO estVO = ite.next();
			if (!dentroLimiteExpedicao(estVO.asTimestamp("DTVAL"), produtoVO))
				ite.remove();
		}
	}

    /**
     * Preferred and secondary vertical-movement addresses for origin and destination, plus whether
     * the origin exit and destination entry are connected.
     */
    private static class DadosMovimentacaoVertical {
        private BigDecimal codEndPrefOrig;
        private BigDecimal codEndSecOrig;
        private BigDecimal codEndPrefDest;
        private BigDecimal codEndSecDest;
        private boolean conexaoSaidaOrigem;
        private boolean conexaoEntradaDestino;
    }

}
