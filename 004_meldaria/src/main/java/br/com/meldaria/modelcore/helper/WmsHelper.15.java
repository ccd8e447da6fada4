package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WmsHelper implements IWmsHelper {

	/**
	 * Static: shared by every instance and by the static helpers.
	 */
	private static EntityFacade dwfEntityFacade;
	/**
	 * When false, buscaDestinoSeparacao always returns CODENDDOCA and the indefinite-checkout
	 * check in validaCancelamentoWMS is skipped.
	 */
	private boolean paramSeparacaoPorAreaConferencia;

	/**
	 * The codes are not contiguous (13 and 15 follow 6), so persist getCodTarefa() and never
	 * ordinal().
	 */
	public enum TipoTarefa {
		CONFERENCIA(1), 
		ARMAZENAGEM(2), 
		SEPARACAO(3), 
		REABASTECIMENTO(4), 
		TRANSFERENCIA(5),
		INVENTARIO(6),
		CONFERENCIA_PEDIDO(13),
		REABASTECIMENTO_CORRETIVO(15);

		private final int codTarefa;

		TipoTarefa(int codTarefa) {
			this.codTarefa = codTarefa;
		}

		public int getCodTarefa() {
			return codTarefa;
		}
	}

	@Override
	public void registraTarefaCriada(DynamicVO ittVO, Timestamp dtRec) throws Exception {
		//Registra a quantidade de origem como saída pendente do endereço de origem
		EstoqueEnderecoPK origPK = EstoqueEnderecoPK.montaPorEndOrigem(ittVO);
		// QTDORIG and QTDDEST are recorded separately, since origin and destination units may
		// differ.
		atualizaSaidasPendentes(origPK, ittVO.asBigDecimal("QTDORIG"), dtRec);

		//Registra a quantidade de destino como entrada pendente do endereço de destino
		EstoqueEnderecoPK destPK = EstoqueEnderecoPK.montaPorEndDestino(ittVO);
		atualizaEntradasPendentes(destPK, ittVO.asBigDecimal("QTDDEST"), dtRec);
	}

	@Override
	public boolean validaCancelamentoWMS(BigDecimal nuNota, boolean validarProcessosEmAndamento) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		
		if (!notaUsaWMS(cabVO)) {
			return true;
		}

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			if ("B".equals(cabVO.asString("TipoOperacao.TIPATUALWMS"))) {
				//Valida as separações da nota
				NativeSql queSeparacao = new NativeSql(jdbc);
				queSeparacao.loadSql(WmsHelper.class, "queSeparacoes.sql");
				queSeparacao.setNamedParameter("NUNOTA", nuNota);
				ResultSet rsetSep = queSeparacao.executeQuery();

				while (rsetSep.next()) {
					if (paramSeparacaoPorAreaConferencia && (rsetSep.getInt("NUNOTA") != 0)) {
						if (existeTarefaCheckoutIndefinidoEmAndamento(rsetSep.getBigDecimal("NUTAREFA"), rsetSep.getBigDecimal("CODEMPOC"))) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05097", new Exception("Para a nota com nro. único " + nuNota + " da separação " + rsetSep.getInt("NUSEPARACAO") + ": há tarefas no WMS com checkout indefinido em andamento neste momento. Aguarde finalização."));
						}
					}
					// This check ignores validarProcessosEmAndamento: an open conference (SITUACAO
					// up to 4) always raises CORE_E05098.
					if (rsetSep.getInt("NUCONFERENCIA") != 0 && rsetSep.getInt("SITUACAO") <= 4) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05098", new Exception("Para a nota com nro. único " + nuNota + " da separação " + rsetSep.getInt("NUSEPARACAO") + ": há conferência no WMS em andamento neste momento. Aguarde finalização."));
					}
					// A separation past situation 1, or at 1 with a started task, blocks
					// cancellation only when validarProcessosEmAndamento is true; otherwise the
					// loop continues.
					if (rsetSep.getInt("SITUACAO") > 1 || (rsetSep.getInt("SITUACAO") == 1 && existeTarefaIniciada(rsetSep.getBigDecimal("NUTAREFA")))) {
						if (validarProcessosEmAndamento) {
							return false;
						}
					}
				}
			}

			// Receipts are checked only when validarProcessosEmAndamento is true, so with false an
			// "E" note never returns false.
			if (validarProcessosEmAndamento && "E".equals(cabVO.asString("TipoOperacao.TIPATUALWMS"))) {
				NativeSql queRecebimentos = new NativeSql(jdbc);
				queRecebimentos.loadSql(WmsHelper.class, "queRecebimentos.sql");
				queRecebimentos.setNamedParameter("NUNOTA", nuNota);
				ResultSet rsetRec = queRecebimentos.executeQuery();

				while (rsetRec.next()) {
					// Situation 5 or higher always blocks; situation 4 blocks only while its task
					// is in progress.
					if (rsetRec.getInt("SITUACAO") > 4 || (rsetRec.getInt("SITUACAO") == 4 && existeTarefaEmAndamento(rsetRec.getBigDecimal("NUTAREFA")))) {
						return false;
					}
				}
			}
		} finally {
			// Closes the session on every path, including the early returns and thrown errors.
			JdbcWrapper.closeSession(jdbc);
		}

		return true;
	}

	/**
	 * Re-stores items still in progress (SITUACAO 'E'). Each new storage starts at the item's
	 * current destination and is limited to the volumes valid for the item's original address.
	 */
	private List<DynamicVO> armazenaItensEmAndamento(BigDecimal nuTarefa) throws Exception {
		FinderWrapper finder = new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO = 'E'", new Object[]{nuTarefa});
		finder.setOrderBy("this.CODPROD, this.CONTROLE");
		Collection<?> itensTarefasEmAndamento = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();

		Iterator<?> ite = itensTarefasEmAndamento.iterator();
		while (ite.hasNext()) {
			DynamicVO ittVO = (DynamicVO) ite.next();

			BigDecimal qtdeArmazenar = ittVO.asBigDecimal("QTDORIG");
			
			//Realiza a conversão de unidades para a entrada da armazenagem ser feita em volume padrão
			BigDecimal qtdeArmazenarVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(
					ittVO.asDymamicVO("Produto"),
					qtdeArmazenar,
					ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")),
					ittVO.asString("CODVOLORIG"),
					ittVO.asString("Produto.CODVOL"));
			BigDecimal codEmp = ittVO.asBigDecimal("CODEMP");
			ArmazenagemWmsHelper.ProdutoArmazenar produtoArmazenar = new ArmazenagemWmsHelper.ProdutoArmazenar();
			
			produtoArmazenar.setQtdeArmazenarVolPad(qtdeArmazenarVolPad);
			// The new storage departs from where the current item delivers, not from its origin.
			produtoArmazenar.setCodEndOrigem(ittVO.asBigDecimal("CODENDDESTINO"));
			produtoArmazenar.setCodVol(ittVO.asString("CODVOLDEST"));
			produtoArmazenar.setCodEmp(codEmp);
			produtoArmazenar.setCodEndPai(getCodEndPai(codEmp));
			
			produtoArmazenar.setCodLocal(ittVO.asBigDecimal("CODLOCAL"));
			produtoArmazenar.setCodProd(ittVO.asBigDecimal("CODPROD"));
			produtoArmazenar.setCodVolCompra(ittVO.asString("CODVOLCOMPRA"));
			produtoArmazenar.setControle(ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")));
			produtoArmazenar.setIdPalete(ittVO.asBigDecimal("IDPALETE"));
			// A task without a partner yields zero rather than null.
			produtoArmazenar.setCodParc(ittVO.asDymamicVO("Tarefa").asBigDecimalOrZero("CODPARC"));

			
			ArmazenagemWmsHelper armazenagemHelper = new ArmazenagemWmsHelper(produtoArmazenar);
			ArmazenagemWmsHelper.LocalArmazenagemProduto localArmazenagem = new ArmazenagemWmsHelper.LocalArmazenagemProduto(
					ittVO.asBigDecimal("CODPROD"),
					ittVO.asBigDecimal("CODENDORIGEM"),
					qtdeArmazenarVolPad);

			localArmazenagem.addVolumesPermitidos(armazenagemHelper.buscarUnidadesValidasEndereco(localArmazenagem));

			itensTarefasGerados.addAll(armazenagemHelper.gerarArmazenagem(Arrays.asList(localArmazenagem)));
		}

		return itensTarefasGerados;
	}

	/**
	 * Same as armazenaItensEmAndamento for items neither cancelled nor in progress, but without
	 * the per-address volume restriction.
	 */
	private List<DynamicVO> armazenaItensSeparados(BigDecimal nuTarefa) throws Exception {
		//Itens da tarefa com situação diferente de 'C' e 'E'
		FinderWrapper finderTarefas = new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO NOT IN ('C','E')",
				new Object[]{nuTarefa});
		finderTarefas.setOrderBy("this.CODPROD, this.CONTROLE");
		Collection<?> itensTarefasSeparadas = dwfEntityFacade.findByDynamicFinderAsVO(finderTarefas);

		List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();

		Iterator<?> ite = itensTarefasSeparadas.iterator();
		while (ite.hasNext()) {
			DynamicVO ittVO = (DynamicVO) ite.next();

			BigDecimal qtdeArmazenar = ittVO.asBigDecimal("QTDORIG");
			
			//Realiza a conversão de unidades para a entrada da armazenagem ser feita em volume padrão
			BigDecimal qtdeArmazenarVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(
					ittVO.asDymamicVO("Produto"),
					qtdeArmazenar,
					ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")),
					ittVO.asString("CODVOLORIG"),
					ittVO.asString("Produto.CODVOL"));
			BigDecimal codEmp = ittVO.asBigDecimal("CODEMP");

			ArmazenagemWmsHelper.ProdutoArmazenar produtoArmazenar = new ArmazenagemWmsHelper.ProdutoArmazenar();
			produtoArmazenar.setQtdeArmazenarVolPad(qtdeArmazenarVolPad);
			produtoArmazenar.setCodEndOrigem(ittVO.asBigDecimal("CODENDDESTINO"));
			produtoArmazenar.setCodVol(ittVO.asString("CODVOLDEST"));
			produtoArmazenar.setCodEmp(codEmp);
			produtoArmazenar.setCodEndPai(getCodEndPai(codEmp));

			produtoArmazenar.setCodLocal(ittVO.asBigDecimal("CODLOCAL"));
			produtoArmazenar.setCodProd(ittVO.asBigDecimal("CODPROD"));
			produtoArmazenar.setCodVolCompra(ittVO.asString("CODVOLCOMPRA"));
			produtoArmazenar.setControle(ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")));
			produtoArmazenar.setIdPalete(ittVO.asBigDecimal("IDPALETE"));
			produtoArmazenar.setCodParc(ittVO.asDymamicVO("Tarefa").asBigDecimalOrZero("CODPARC"));

			ArmazenagemWmsHelper armazenagemHelper = new ArmazenagemWmsHelper(produtoArmazenar);
			itensTarefasGerados.addAll(armazenagemHelper.gerarArmazenagem());
		}

		return itensTarefasGerados;
	}

	/**
	 * Builds storage items for the separated quantities of a cancelled note, starting from the
	 * separation's destination address, and returns the number of the new storage task.
	 */
	private BigDecimal armazenaNotaCancelada(BigDecimal nuNota, BigDecimal nuSeparacao) throws Exception {
		NativeSql queItensSeparacao = new NativeSql(CacheCenter.getJdbc());
		queItensSeparacao.loadSql(WmsHelper.class, "queItensSeparacao.sql");
		queItensSeparacao.setNamedParameter("NUNOTA", nuNota);
		queItensSeparacao.setNamedParameter("NUSEPARACAO", nuSeparacao);
		// Zero is passed as SEQNOTA for the query.
		queItensSeparacao.setNamedParameter("SEQNOTA", BigDecimal.ZERO);
		ResultSet rsetItens = queItensSeparacao.executeQuery();

		DynamicVO sepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao", nuSeparacao);
		BigDecimal CodEndOrigem = buscaDestinoSeparacao(sepVO);
		List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();
		// Time is cleared, so the receipt date is today at midnight.
		Timestamp dtHoje = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
		
		while (rsetItens.next()) {
			BigDecimal qtdeArmazenarVolPad = rsetItens.getBigDecimal("QTDE");
			BigDecimal codEmp = rsetItens.getBigDecimal("CODEMPWMS");
			ArmazenagemWmsHelper.ProdutoArmazenar produtoArmazenar = new ArmazenagemWmsHelper.ProdutoArmazenar();
			produtoArmazenar.setQtdeArmazenarVolPad(qtdeArmazenarVolPad);
			produtoArmazenar.setCodEndOrigem(CodEndOrigem);
			produtoArmazenar.setCodVol(rsetItens.getString("CODVOL"));
			produtoArmazenar.setCodEmp(codEmp);
			produtoArmazenar.setCodEndPai(getCodEndPai(codEmp));

			produtoArmazenar.setCodLocal(rsetItens.getBigDecimal("CODLOCAL"));
			produtoArmazenar.setCodProd(rsetItens.getBigDecimal("CODPROD"));
			produtoArmazenar.setCodVolCompra(null);
			produtoArmazenar.setControle(ComercialUtils.trimControleEstoque(rsetItens.getString("CONTROLE")));
			// Items of a cancelled note carry no purchase unit or pallet, and partner zero.
			produtoArmazenar.setIdPalete(null);
			produtoArmazenar.setDtRecebimento(dtHoje);
			produtoArmazenar.setCodParc(BigDecimal.ZERO);

			ArmazenagemWmsHelper armazenagemHelper = new ArmazenagemWmsHelper(produtoArmazenar);
			itensTarefasGerados.addAll(armazenagemHelper.gerarArmazenagem());
		}

		//Gera uma tarefa de armazenagem da nota
		PersistentLocalEntity tarEntity = insereTarefa(TipoTarefa.ARMAZENAGEM);
		DynamicVO tarVO = (DynamicVO) tarEntity.getValueObject();
		BigDecimal nuTarefa = tarVO.asBigDecimal("NUTAREFA");

		insereItensTarefa(TipoTarefa.ARMAZENAGEM, nuTarefa, itensTarefasGerados);

		return nuTarefa;
	}

	@Override
	public BigDecimal buscaDestinoSeparacao(DynamicVO sepVO) throws Exception {
		return buscaDestinoSeparacao(sepVO, null);
	}

	@Override
	public BigDecimal buscaDestinoSeparacao(DynamicVO sepVO, BigDecimal sequenciaTarefa) throws Exception {
		// By default the origin is the separation's dock address (CODENDDOCA). It changes only
		// when separation by conference area is on and the separation belongs to a note.
		BigDecimal codEndOrigem = BigDecimal.ZERO;
		if (paramSeparacaoPorAreaConferencia && sepVO.asInt("NUNOTA") != 0) {
			boolean destFinal = false;
			if (sepVO.asBigDecimalOrZero("NUCONFERENCIA").intValue() != 0) {
				DynamicVO conVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega", sepVO.asBigDecimal("NUCONFERENCIA"));
				// A conference with DESTFINAL = 'S' sends the items straight to the dock, so task
				// items are not consulted.
				destFinal = "S".equals(conVO.asString("DESTFINAL"));
			}
			BigDecimal nuTarefa = sepVO.asBigDecimal("NUTAREFA");
			if (!destFinal) {
				//Desconsidera os itens destinados ao endereço de check-out indefinido da empresa
				BigDecimal codEndCheckOutIndefinido = getEnderecoCheckoutIndefinido(sepVO.asBigDecimal("CODEMPOC"), dwfEntityFacade);
				Collection<?> itensTarefas = null;
				// A null sequence searches every item of the task rather than a single one.
				if(sequenciaTarefa != null) {
					itensTarefas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", 
							"this.NUTAREFA = ? AND this.SEQUENCIA = ? AND this.CODENDDESTINO <> ?  ", 
							new Object[]{nuTarefa, sequenciaTarefa, codEndCheckOutIndefinido}));
				}else {
					itensTarefas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.CODENDDESTINO <> ?  ", new Object[]{nuTarefa, codEndCheckOutIndefinido}));
				}

				if (itensTarefas.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05099", new Exception("A tarefa '" + nuTarefa + "' não foi encontrada para a separação '" + sepVO.asBigDecimal("NUSEPARACAO") + "'."));
				}
				
				// Only the first item returned is read, and the finder sets no order, so that
				// item's destination becomes the origin address for the returned result.
				DynamicVO ittVO = (DynamicVO) itensTarefas.iterator().next();
				codEndOrigem = ittVO.asBigDecimal("CODENDDESTINO");

			} else {
				codEndOrigem = sepVO.asBigDecimal("CODENDDOCA");
			}
		} else {
			codEndOrigem = sepVO.asBigDecimal("CODENDDOCA");
		}

		return codEndOrigem;
	}

	/**
	 * Follows vertical connections. If the origin is a connection and the destination is not, the
	 * row's CODENDDESTINO is the end. If both are connections, it recurses on the linked item, one
	 * level per chained connection. With no row or no origin connection, it returns the item's own
	 * CODENDDESTINO.
	 */
	public static BigDecimal getEnderecoFinalTarefa(DynamicVO ittVO) throws Exception{
		NativeSql queInfoMovVerticalTarefa = CacheCenter.getInstance().getSQLFromCache("queInfoMovVerticalTarefa.sql");
		if (queInfoMovVerticalTarefa == null) {
			queInfoMovVerticalTarefa = new NativeSql(CacheCenter.getJdbc());
			// The statement is cached in CacheCenter and reused across calls, so both named
			// parameters must be set again before every execution.
			queInfoMovVerticalTarefa.setReuseStatements(true);
			queInfoMovVerticalTarefa.loadSql(WmsHelper.class, "queInfoMovVerticalTarefa.sql");
			CacheCenter.getInstance().putSQLOnCache("queInfoMovVerticalTarefa.sql", queInfoMovVerticalTarefa);
		}
		queInfoMovVerticalTarefa.setNamedParameter("NUTAREFA", ittVO.asBigDecimal("NUTAREFA"));
		queInfoMovVerticalTarefa.setNamedParameter("SEQUENCIA", ittVO.asBigDecimal("SEQUENCIA"));

		ResultSet rset = null;
		try {
			rset = queInfoMovVerticalTarefa.executeQuery();
			if (rset.next()){
				if ("S".equals(rset.getString("CONEXAO_ORIGEM")) && !"S".equals(rset.getString("CONEXAO_DESTINO"))) {
					return rset.getBigDecimal("CODENDDESTINO");
				}else if ("S".equals(rset.getString("CONEXAO_ORIGEM")) && "S".equals(rset.getString("CONEXAO_DESTINO"))){
					DynamicVO ittConexaoVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{rset.getBigDecimal("NUTAREFA"), rset.getBigDecimal("SEQUENCIA")});
					// The recursive call sets new parameters on the same cached statement before
					// this result set is closed in finally.
					return getEnderecoFinalTarefa(ittConexaoVO);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		return ittVO.asBigDecimal("CODENDDESTINO");
	}

	/**
	 * Walks the same connection chain but returns CODVOLDEST of the final item, not an address.
	 * With no row, or no origin connection, it uses the item given by nuTarefa and sequencia.
	 */
	public static String getEnderecoFinalTarefa(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception{
		NativeSql queInfoMovVerticalTarefa = CacheCenter.getInstance().getSQLFromCache("queInfoMovVerticalTarefa.sql");
		if (queInfoMovVerticalTarefa == null) {
			queInfoMovVerticalTarefa = new NativeSql(CacheCenter.getJdbc());
			queInfoMovVerticalTarefa.setReuseStatements(true);
			queInfoMovVerticalTarefa.loadSql(WmsHelper.class, "queInfoMovVerticalTarefa.sql");
			CacheCenter.getInstance().putSQLOnCache("queInfoMovVerticalTarefa.sql", queInfoMovVerticalTarefa);
		}
		queInfoMovVerticalTarefa.setNamedParameter("NUTAREFA", nuTarefa);
		queInfoMovVerticalTarefa.setNamedParameter("SEQUENCIA", sequencia);

		ResultSet rset = null;
		DynamicVO ittConexaoVO = null;
		
		try {
			rset = queInfoMovVerticalTarefa.executeQuery();
			if (!rset.next()){
				ittConexaoVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{nuTarefa, sequencia});
			}else{
				if ("S".equals(rset.getString("CONEXAO_ORIGEM")) && !"S".equals(rset.getString("CONEXAO_DESTINO"))){
					return rset.getString("CODVOLDEST");
				}else if ("S".equals(rset.getString("CONEXAO_ORIGEM")) && "S".equals(rset.getString("CONEXAO_DESTINO"))){
					ittConexaoVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{rset.getBigDecimal("NUTAREFA"), rset.getBigDecimal("SEQUENCIA")});
					return getEnderecoFinalTarefa(ittConexaoVO.asBigDecimal("NUTAREFA"), ittConexaoVO.asBigDecimal("SEQUENCIA"));
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		//Sem conexão vertical na origem, usa o próprio item da tarefa
		if (ittConexaoVO == null) {
			ittConexaoVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{nuTarefa, sequencia});
		}
		return ittConexaoVO.asString("CODVOLDEST");
	}

	public static BigDecimal getEnderecoCheckoutIndefinido(BigDecimal codEmp) throws Exception {
		EntityFacade dwfEntityFacade = getDwfEntityFacade();
		return getEnderecoCheckoutIndefinido(codEmp, dwfEntityFacade);
	}

	public static BigDecimal getEnderecoCheckoutIndefinido(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception  {
		// A null or zero company, or a company without a positive ENDECKTINDEF, falls back to the
		// global parameter. The result is zero when that parameter is unset.
		if (codEmp != null && codEmp.intValue() != 0) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			BigDecimal wmsCodEndGar = empresaVO.asBigDecimalOrZero("ENDECKTINDEF");
			if (wmsCodEndGar.intValue() > 0) {
				return wmsCodEndGar;
			}
		}
		return BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("wms.endereco.checkout.indefinido"));
	}

}
