package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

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

@SuppressWarnings("unchecked")
public class WmsHelper {

	/**
	 * getCodTarefa returns the fixed code, not the ordinal. Codes skip values, so
	 * CONFERENCIA_PEDIDO is 13 and REABASTECIMENTO_CORRETIVO is 15; reordering constants does not
	 * change them.
	 */
	public enum TipoTarefa {
		CONFERENCIA(1), ARMAZENAGEM(2), SEPARACAO(3), REABASTECIMENTO(4), TRANSFERENCIA(5), INVENTARIO(6), CONFERENCIA_PEDIDO(13), REABASTECIMENTO_CORRETIVO(15);

		private final int codTarefa;

		private TipoTarefa(int codTarefa) {
			this.codTarefa = codTarefa;
		}

		public int getCodTarefa() {
			return this.codTarefa;
		}
	}

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	/**
	 * When false, validaCancelamentoWMS skips the undefined-checkout check and
	 * buscaDestinoSeparacao always returns the dock address CODENDDOCA.
	 */
	private boolean paramSeparacaoPorAreaConferencia;

	public void registraTarefaCriada(DynamicVO ittVO, Timestamp dtRec) throws Exception {
		// The origin address gets a pending output of QTDORIG and the destination a pending input
		// of QTDDEST. Each side uses its own quantity column, so both addresses are updated even
		// when the two values differ.
		EstoqueEnderecoPK origPK = EstoqueEnderecoPK.montaPorEndOrigem(ittVO);
		atualizaSaidasPendentes(origPK, ittVO.asBigDecimal("QTDORIG"), dtRec);

		EstoqueEnderecoPK destPK = EstoqueEnderecoPK.montaPorEndDestino(ittVO);
		atualizaEntradasPendentes(destPK, ittVO.asBigDecimal("QTDDEST"), dtRec);
	}

	/**
	 * Valida a possibilidade de cancelamento de uma nota que usa WMS.
	 * 
	 * Para notas de compra: Verifica se há recebimentos pendentes ou em andamento.
	 * Para notas de venda: Verifica se há separações pendentes ou em andamento.
	 * 
	 * @param nuNota Número único da nota
	 * @return boolean indicando se o cancelamento é permitido
	 * @throws Exception
	 */
	public boolean validaCancelamentoWMS(final BigDecimal nuNota, boolean validarProcessosEmAndamento) throws Exception {
		final DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

		// Notes that do not use WMS can always be cancelled.
		if (notaUsaWMS(cabVO) == false)
			return true;

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// Valida se é uma nota de venda
			if ("B".equals(cabVO.asString("TipoOperacao.TIPATUALWMS"))) {
				// Consulta se existem itens de separação pendentes ou em andamento
				final NativeSql queSeparacao = new NativeSql(jdbc);
				queSeparacao.loadSql(WmsHelper.class, "queSeparacoes.sql");
				queSeparacao.setNamedParameter("NUNOTA", nuNota);
				ResultSet rsetSep = queSeparacao.executeQuery();

				while (rsetSep.next()) {
					// The undefined-checkout and open-conference checks below throw even when
					// validarProcessosEmAndamento is false. The caller cannot opt out of them.
					if (paramSeparacaoPorAreaConferencia && rsetSep.getInt("NUNOTA") != 0
							&& existeTarefaCheckoutIndefinidoEmAndamento(rsetSep.getBigDecimal("NUTAREFA"), rsetSep.getBigDecimal("CODEMPOC")))
						throw new Exception("Para a nota com nro. \u00fanico " + nuNota + " da separa\u00e7\u00e3o " + rsetSep.getInt("NUSEPARACAO") + ": h\u00e1 tarefas no WMS com checkout indefinido em andamento neste momento. Aguarde finaliza\u00e7\u00e3o.");

					// A conference in status 4 or lower blocks cancellation with an error, not a
					// false return.
					if (rsetSep.getInt("NUCONFERENCIA") != 0 && rsetSep.getInt("SITUACAO") <= 4)
						throw new Exception("Para a nota com nro. \u00fanico " + nuNota + " da separa\u00e7\u00e3o " + rsetSep.getInt("NUSEPARACAO") + ": h\u00e1 confer\u00eancia no WMS em andamento neste momento. Aguarde finaliza\u00e7\u00e3o.");

					// Status above 1, or status 1 with a started task, counts as in progress. The
					// first such row ends the method with false, so later rows are never checked.
					if ((rsetSep.getInt("SITUACAO") > 1 || (rsetSep.getInt("SITUACAO") == 1 && existeTarefaIniciada(rsetSep.getBigDecimal("NUTAREFA")))) && validarProcessosEmAndamento)
						return false;
				}
			}

			// Valida se é uma nota de compra
			if (validarProcessosEmAndamento && "E".equals(cabVO.asString("TipoOperacao.TIPATUALWMS"))) {
				// Consulta se existem itens de recebimento pendentes ou em andamento
				final NativeSql queRecebimentos = new NativeSql(jdbc);
				queRecebimentos.loadSql(WmsHelper.class, "queRecebimentos.sql");
				queRecebimentos.setNamedParameter("NUNOTA", nuNota);
				ResultSet rsetRec = queRecebimentos.executeQuery();

				while (rsetRec.next()) {
					// For receipts, the threshold is 4. Status above 4 always blocks; status
					// exactly 4 blocks only while its task is in progress.
					if ((rsetRec.getInt("SITUACAO") > 4 || (rsetRec.getInt("SITUACAO") == 4 && existeTarefaEmAndamento(rsetRec.getBigDecimal("NUTAREFA"))))) {
						return false;
					}
				}
			}
		} finally {
			// Runs on every exit path, including the early false returns and thrown exceptions.
			JdbcWrapper.closeSession(jdbc);
		}

		return true;
	}

	/**
	 * Builds new storage items for task items still in status 'E', grouped by CODPROD and
	 * CONTROLE. An empty task yields an empty list.
	 */
	private List<DynamicVO> armazenaItensEmAndamento(BigDecimal nuTarefa) throws Exception {
		final FinderWrapper finder = new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO = 'E'", new Object[] { nuTarefa });
		finder.setOrderBy("this.CODPROD, this.CONTROLE");
		final Collection<DynamicVO> itensTarefasEmAndamento = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		final List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();
		final Iterator<DynamicVO> ite = itensTarefasEmAndamento.iterator();
		while (ite.hasNext()) {
			final DynamicVO ittVO = ite.next();

			BigDecimal qtdeArmazenar = ittVO.asBigDecimal("QTDORIG");
			// Converts QTDORIG from the item's CODVOLORIG unit to the product's standard unit
			// CODVOL before it is stored as qtdeArmazenarVolPad.
			BigDecimal qtdeArmazenarVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(ittVO.asDymamicVO("Produto"), qtdeArmazenar, ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")), ittVO.asString("CODVOLORIG"), ittVO.asString("Produto.CODVOL"));

			BigDecimal codEmp = ittVO.asBigDecimal("CODEMP");

			ArmazenagemWmsHelper.ProdutoArmazenar produtoArmazenar = new ArmazenagemWmsHelper.ProdutoArmazenar();
			produtoArmazenar.setQtdeArmazenarVolPad(qtdeArmazenarVolPad);
			// The address the item was moved to becomes the origin of the new storage.
			produtoArmazenar.setCodEndOrigem(ittVO.asBigDecimal("CODENDDESTINO"));
			produtoArmazenar.setCodVol(ittVO.asString("CODVOLDEST"));
			produtoArmazenar.setCodEmp(codEmp);
			produtoArmazenar.setCodEndPai(getCodEndPai(codEmp));
			produtoArmazenar.setCodLocal(ittVO.asBigDecimal("CODLOCAL"));
			produtoArmazenar.setCodProd(ittVO.asBigDecimal("CODPROD"));
			produtoArmazenar.setCodVolCompra(ittVO.asString("CODVOLCOMPRA"));
			produtoArmazenar.setControle(ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")));
			produtoArmazenar.setIdPalete(ittVO.asBigDecimal("IDPALETE"));

			final ArmazenagemWmsHelper armazenagemHelper = new ArmazenagemWmsHelper(produtoArmazenar);
			// Unlike armazenaItensSeparados, storage here is restricted to this single location,
			// built from the item's CODENDORIGEM, and to the volumes that address accepts.
			final ArmazenagemWmsHelper.LocalArmazenagemProduto localArmazenagem = new ArmazenagemWmsHelper.LocalArmazenagemProduto(ittVO.asBigDecimal("CODPROD"), ittVO.asBigDecimal("CODENDORIGEM"),
					qtdeArmazenarVolPad);
			localArmazenagem.addVolumesPermitidos(armazenagemHelper.buscarUnidadesValidasEndereco(localArmazenagem));

			itensTarefasGerados.addAll(armazenagemHelper.gerarArmazenagem(Arrays.asList(localArmazenagem)));
		}
		return itensTarefasGerados;
	}

	private List<DynamicVO> armazenaItensSeparados(BigDecimal nuTarefa) throws Exception {
		// Takes every item not in status 'C' or 'E', so in-progress items are left to
		// armazenaItensEmAndamento.
		final FinderWrapper finderTarefas = new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO NOT IN ('C','E')", new Object[] { nuTarefa });
		finderTarefas.setOrderBy("this.CODPROD, this.CONTROLE");
		final Collection<DynamicVO> itensTarefasSeparadas = dwfEntityFacade.findByDynamicFinderAsVO(finderTarefas);

		final List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();
		final Iterator<DynamicVO> ite = itensTarefasSeparadas.iterator();
		while (ite.hasNext()) {
			final DynamicVO ittVO = ite.next();

			BigDecimal qtdeArmazenar = ittVO.asBigDecimal("QTDORIG");
			BigDecimal qtdeArmazenarVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(ittVO.asDymamicVO("Produto"), qtdeArmazenar, ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")), ittVO.asString("CODVOLORIG"), ittVO.asString("Produto.CODVOL"));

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

			final ArmazenagemWmsHelper armazenagemHelper = new ArmazenagemWmsHelper(produtoArmazenar);
			itensTarefasGerados.addAll(armazenagemHelper.gerarArmazenagem());
		}
		return itensTarefasGerados;
	}

	private BigDecimal armazenaNotaCancelada(BigDecimal nuNota, BigDecimal nuSeparacao) throws Exception {
		final NativeSql queItensSeparacao = new NativeSql(CacheCenter.getJdbc());
		queItensSeparacao.loadSql(WmsHelper.class, "queItensSeparacao.sql");
		queItensSeparacao.setNamedParameter("NUNOTA", nuNota);
		queItensSeparacao.setNamedParameter("NUSEPARACAO", nuSeparacao);
		queItensSeparacao.setNamedParameter("SEQNOTA", BigDecimal.ZERO);

		final ResultSet rsetItens = queItensSeparacao.executeQuery();

		final DynamicVO sepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao", nuSeparacao);

		// Goods return to storage from wherever the separation delivered them: the dock or the
		// conference-area address.
		final BigDecimal CodEndOrigem = buscaDestinoSeparacao(sepVO);

		final List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();
		// Midnight of the current day, used as the receipt date of every generated item.
		final Timestamp dtHoje = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
		while (rsetItens.next()) {
			// QTDE is used as is, with no unit conversion, unlike the item-based methods that
			// convert QTDORIG.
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
			produtoArmazenar.setIdPalete(null);
			produtoArmazenar.setDtRecebimento(dtHoje);

			final ArmazenagemWmsHelper armazenagemHelper = new ArmazenagemWmsHelper(produtoArmazenar);
			itensTarefasGerados.addAll(armazenagemHelper.gerarArmazenagem());
		}

		// The task is inserted only after all items were generated, so a failure in
		// gerarArmazenagem leaves no task. With no rows, a task is still created with no items.
		final PersistentLocalEntity tarEntity = insereTarefa(TipoTarefa.ARMAZENAGEM);
		final DynamicVO tarVO = (DynamicVO) tarEntity.getValueObject();
		final BigDecimal nuTarefa = tarVO.asBigDecimal("NUTAREFA");

		insereItensTarefa(TipoTarefa.ARMAZENAGEM, nuTarefa, itensTarefasGerados);

		return nuTarefa;
	}

	public BigDecimal buscaDestinoSeparacao(DynamicVO sepVO) throws Exception {
		return buscaDestinoSeparacao(sepVO, null);
	}

	/**
	 * Returns CODENDDOCA when the conference-area parameter is off, the separation has no note, or
	 * its conference has DESTFINAL = 'S'. Otherwise it returns the destination of a task item that
	 * is not the undefined-checkout address. sequenciaTarefa, when given, limits the search to
	 * that sequence.
	 */
	public BigDecimal buscaDestinoSeparacao(DynamicVO sepVO, BigDecimal sequenciaTarefa) throws Exception {
		BigDecimal codEndOrigem = BigDecimal.ZERO;
		if (paramSeparacaoPorAreaConferencia && sepVO.asInt("NUNOTA") != 0) {
			boolean destFinal = false;
			if (sepVO.asBigDecimalOrZero("NUCONFERENCIA").intValue() != 0) {
				final DynamicVO conVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega", sepVO.asBigDecimal("NUCONFERENCIA"));
				destFinal = "S".equals(conVO.asString("DESTFINAL")); // Destino final ao invés da área de conferência.
			}

			final BigDecimal nuTarefa = sepVO.asBigDecimal("NUTAREFA");

			if (destFinal == false) {
				BigDecimal codEndCheckOutIndefinido = getEnderecoCheckoutIndefinido(sepVO.asBigDecimal("CODEMPOC"), dwfEntityFacade);
				Collection<DynamicVO> itensTarefas = null;
				if (sequenciaTarefa != null) {
					itensTarefas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SEQUENCIA = ? AND this.CODENDDESTINO <> ?  ", new Object[] { nuTarefa, sequenciaTarefa, codEndCheckOutIndefinido }));
				} else {
					itensTarefas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.CODENDDESTINO <> ?  ", new Object[] { nuTarefa, codEndCheckOutIndefinido }));
				}
				// No item outside the undefined-checkout address means no destination can be
				// chosen, so this fails instead of returning zero.
				if (itensTarefas.isEmpty())
					throw new Exception("A tarefa '" + nuTarefa + "' n\u00e3o foi encontrada para a separa\u00e7\u00e3o '" + sepVO.asBigDecimal("NUSEPARACAO") + "'.");
				// Takes the first item the finder returns. No order is set, so with several
				// matches any one may be used.
				final DynamicVO ittVO = itensTarefas.iterator().next();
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
	 * Follows vertical-movement connections. Origin connected and destination not connected: the
	 * row's CODENDDESTINO is the answer. Both connected: it recurses into the item named by the
	 * row's NUTAREFA and SEQUENCIA. No row, or any other case: the item's own CODENDDESTINO.
	 */
	public static BigDecimal getEnderecoFinalTarefa(DynamicVO ittVO) throws Exception {
		NativeSql queInfoMovVerticalTarefa = CacheCenter.getInstance().getSQLFromCache("queInfoMovVerticalTarefa.sql");

		// The statement is cached once and reused. Parameters are set again on every call, so no
		// value is carried over between calls.
		if (queInfoMovVerticalTarefa == null) {
			queInfoMovVerticalTarefa = new NativeSql(CacheCenter.getJdbc());
			queInfoMovVerticalTarefa.setReuseStatements(true);
			queInfoMovVerticalTarefa.loadSql(WmsHelper.class, "queInfoMovVerticalTarefa.sql");
			CacheCenter.getInstance().putSQLOnCache("queInfoMovVerticalTarefa.sql", queInfoMovVerticalTarefa);
		}

		queInfoMovVerticalTarefa.setNamedParameter("NUTAREFA", ittVO.asBigDecimal("NUTAREFA"));
		queInfoMovVerticalTarefa.setNamedParameter("SEQUENCIA", ittVO.asBigDecimal("SEQUENCIA"));

		ResultSet rset = null;
		try {
			rset = queInfoMovVerticalTarefa.executeQuery();
			if (rset.next()) {
				if ("S".equals(rset.getString("CONEXAO_ORIGEM")) && !"S".equals(rset.getString("CONEXAO_DESTINO"))) {
					return rset.getBigDecimal("CODENDDESTINO");
				} else if ("S".equals(rset.getString("CONEXAO_ORIGEM")) && "S".equals(rset.getString("CONEXAO_DESTINO"))) {
					DynamicVO ittConexaoVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[] { rset.getBigDecimal("NUTAREFA"), rset.getBigDecimal("SEQUENCIA") });
					return getEnderecoFinalTarefa(ittConexaoVO);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		return ittVO.asBigDecimal("CODENDDESTINO");
	}

	/**
	 * A company value counts only when above zero. Otherwise the global parameter is used, and an
	 * unset parameter yields zero, never null.
	 */
	public static BigDecimal getEnderecoCheckoutIndefinido(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// Primeiro tentamos buscar das configurações da própria empresa:
		if (codEmp != null && codEmp.intValue() != 0) {
			final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			final BigDecimal wmsCodEndGar = empresaVO.asBigDecimalOrZero("ENDECKTINDEF");
			if (wmsCodEndGar.intValue() > 0) {
				return wmsCodEndGar;
			}
		}

		// Se ainda não foi encontrado, tentamos buscar da configuração geral:
		return BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("wms.endereco.checkout.indefinido"));
	}

	/**
	 * Any non-null company value wins, including zero. The global fallback is returned without a
	 * null default.
	 */
	public static BigDecimal imprimirEtiquetasVolume(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// Primeiro tentamos buscar das configurações da própria empresa:
		if (codEmp != null && codEmp.intValue() != 0) {
			final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			final BigDecimal impEtiqVol = empresaVO.asBigDecimal("IMPETQVOL");
			if (impEtiqVol != null) {
				return impEtiqVol;
			}
		}

		// Se ainda não foi encontrado, tentamos buscar da configuração geral:
		return (BigDecimal) MGECoreParameter.getParameter("wms.impressao.etiquetas.volume");
	}

	/**
	 * Once the company field is set, any value other than "S" means false. Only a null field falls
	 * back to the global parameter.
	 */
	public static boolean imprimirEtiquetaVolConf(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// Primeiro tentamos buscar das configurações da própria empresa:
		if (codEmp != null && codEmp.intValue() != 0) {
			final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			final String impEtiqVol = empresaVO.asString("IMPETIQVOLCONF");
			if (impEtiqVol != null) {
				return impEtiqVol.equals("S");
			}
		}

		// Se ainda não foi encontrado, tentamos buscar da configuração geral:
		return MGECoreParameter.getParameterAsBoolean("wms.imprime.etiqueta.volumes.conferencia");
	}

	/**
	 * No global parameter here: a null or zero codEmp, or an unset field, gives false.
	 */
	public static boolean utilizaExplosaoLote(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// Primeiro tentamos buscar das configurações da própria empresa:
		if (codEmp != null && codEmp.intValue() != 0) {
			final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			final String utilizaExplosaoLote = empresaVO.asString("UTILIZAEXPLOTE");
			if (utilizaExplosaoLote != null) {
				return utilizaExplosaoLote.equals("S");
			}
		}

		return false;
	}

	/**
	 * As with utilizaExplosaoLote, there is no global fallback. Anything but "S" on the company
	 * gives false.
	 */
	public static boolean usaInformacaoAdicionalConferenciaPedido(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// Primeiro tentamos buscar das configurações da própria empresa:
		if (codEmp != null && codEmp.intValue() != 0) {
			final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			final String usaInfoAdicional = empresaVO.asString("USAINFOADCONFPED");
			if (usaInfoAdicional != null) {
				return usaInfoAdicional.equals("S");
			}
		}

		return false;
	}

	/**
	 * A company field that is set decides alone. The global parameter applies only when codEmp is
	 * null or zero, or the field is null.
	 */
	public static boolean usaImpressaoEtiquetaPalete(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// Primeiro tentamos buscar das configurações da própria empresa:
		if (codEmp != null && codEmp.intValue() != 0) {
			final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			final String usaEtiquetaPalete = empresaVO.asString("WMSUSAETIQPAL");
			if (usaEtiquetaPalete != null) {
				return usaEtiquetaPalete.equals("S");
			}
		}

		// Se ainda não foi encontrado, tentamos buscar da configuração geral:
		return MGECoreParameter.getParameterAsBoolean("wms.usa.etiqueta.palete");
	}

}
