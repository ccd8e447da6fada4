package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.RecebimentoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TarefaDependenteVO;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WmsHelper implements IWmsHelper {
	private static EntityFacade dwfEntityFacade;

	public static void validaProdutoExistenteNaNotaPorConferencia(BigDecimal codProd, String lote, BigDecimal nuConferencia, boolean isRecebimento) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Collection<?> movimentacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper((isRecebimento ? "Recebimento" : "Separacao"), "this.NUCONFERENCIA = ?", new Object[]{nuConferencia}), RecebimentoVO.class);
			// With no movement for the conference, nothing is checked and the method returns
			// normally.
			if (!movimentacoes.isEmpty()) {
				DynamicVO movimentacao = (RecebimentoVO) movimentacoes.iterator().next();
				Collection<Object> params = new ArrayList<Object>();
				StringBuffer wherePedidos = new StringBuffer();
				wherePedidos.append("this.NUNOTA IN (SELECT RXN.NUNOTA FROM ");
				if (isRecebimento) {
					wherePedidos.append(" TGWRXN RXN WHERE RXN.NURECEBIMENTO = ? ");
					params.add(movimentacao.asBigDecimal("NURECEBIMENTO"));
				} else {
					wherePedidos.append(" TGWSXN RXN WHERE RXN.NUSEPARACAO = ? ");
					params.add(movimentacao.asBigDecimal("NUSEPARACAO"));
				}
				// Only rows of the link table with STATUSNOTA 'N' count as orders of the movement.
				wherePedidos.append(" AND RXN.STATUSNOTA = 'N') and this.CODPROD = ? ");
				params.add(codProd);
				// Defaults to false when the session property is not set.
				boolean utilizaExplosaoLote = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.utiliza.explosao.lote", Boolean.valueOf(false));
				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
				boolean utilizaLote = ("S".equals(prodVO.asString("TIPCONTESTWMS")) && ("L".equals(prodVO.asString("TIPCONTEST")) || "S".equals(prodVO.asString("TIPCONTEST"))));
				// The lot filter applies only when the product is lot-controlled in WMS and lot
				// explosion is off. A lote of null or the text "null" counts as no lot.
				if (!utilizaExplosaoLote && utilizaLote && lote != null && !"null".equals(lote)) {
					wherePedidos.append(" AND this.CONTROLE = ? ");
					params.add(getControle(lote));
				}
				Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", wherePedidos.toString(), params.toArray()));
				if (CollectionUtils.isEmpty(itens)) {
					// The lot hint is added only when the lot filter was part of the search.
					String msgLote = (!utilizaExplosaoLote && utilizaLote && lote != null && !"null".equals(lote) ? "Verifique o lote/controle" : "");
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06733", new Exception("O produto contado n\u00e3o consta na nota/pedido. " + msgLote));
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public static void validaProdutoExistenteNaNota(BigDecimal codProd, BigDecimal nuNota) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			Collection<Object> params = new ArrayList<Object>();
			StringBuffer whereItensNota = new StringBuffer();
			whereItensNota.append("this.NUNOTA = ? AND this.CODPROD = ? ");
			params.add(nuNota);
			params.add(codProd);
			BigDecimal nunota = NativeSql.getBigDecimal("this.NUNOTA", "TGFITE this", whereItensNota.toString(), params.toArray());
			String descProd = NativeSql.getString("DESCRPROD", "TGFPRO", "CODPROD = ?", new Object[]{codProd});
			// getBigDecimal yields null when the note has no item for the product.
			if (nunota == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06734", new Exception("O produto " + codProd + " - " + descProd + " n\u00e3o pertence ao pedido/nota."));
			}
		} catch (Exception e) {
			// Every failure, including the registered error above, leaves as MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public static Collection<PersistentLocalEntity> buscarItensTarefaComMesmoUMA(DynamicVO itemTarefaVo, EntityFacade dwfEntityFacade) throws Exception {
		// A null or zero IDPALETE gives an empty list. Otherwise the item itself is excluded by
		// SEQUENCIA, as are closed or cancelled items.
		if (!BigDecimalUtil.isNullOrZero(itemTarefaVo.asBigDecimal("IDPALETE"))) {
			StringBuilder where = new StringBuilder();
			where.append(" this.NUTAREFA = ").append(itemTarefaVo.asBigDecimal("NUTAREFA"));
			where.append(" AND this.SEQUENCIA <> ").append(itemTarefaVo.asBigDecimal("SEQUENCIA"));
			where.append(" AND IDPALETE = ").append(itemTarefaVo.asBigDecimal("IDPALETE"));
			where.append(" AND EXISTS (SELECT 1 FROM TGWRUMA RUMA WHERE RUMA.IDPALETE = this.IDPALETE) ");
			where.append(" AND this.SITUACAO NOT IN ('C','F') ");
			return dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", where.toString()));
		}
		return new ArrayList<PersistentLocalEntity>();
	}

	/**
	 * Same search as above, returning the value objects.
	 */
	public static List<DynamicVO> buscarItensTarefaComMesmoUMAasVO(DynamicVO itemTarefaVo, EntityFacade dwfEntityFacade) throws Exception {
		List<DynamicVO> itensUMAVO = new ArrayList<DynamicVO>();
		Collection<PersistentLocalEntity> itensTarefaUMA = buscarItensTarefaComMesmoUMA(itemTarefaVo, dwfEntityFacade);
		for (PersistentLocalEntity ittUMA : itensTarefaUMA) {
			itensUMAVO.add((DynamicVO) ittUMA.getValueObject());
		}
		return itensUMAVO;
	}

	public static int quantidadeTarefasMovimentacaoUMAPendente(JdbcWrapper jdbc, BigDecimal idPalete) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		ResultSet rset = null;
		query.appendSql("Select COUNT(*) AS TOTAL ");
		query.appendSql("FROM TGWITT ITT INNER JOIN TGWTAR TAR on ITT.NUTAREFA = TAR.NUTAREFA ");
		query.appendSql("    INNER JOIN TGWRUMA RUMA ON RUMA.IDPALETE = ITT.IDPALETE ");
		query.appendSql("    INNER JOIN TGWEND EDO ON EDO.CODEND = ITT.CODENDORIGEM ");
		// Counts only active tasks whose item is open and whose origin address has ENDMOVVERTICAL
		// 'N'.
		query.appendSql("WHERE  TAR.PROATIVA = 'S' AND ITT.SITUACAO NOT IN ('F', 'C') AND EDO.ENDMOVVERTICAL = 'N' ");
		query.appendSql(" AND RUMA.IDPALETE = :IDPALETE ");
		query.setNamedParameter("IDPALETE", idPalete);
		try {
			rset = query.executeQuery();
			if (!rset.next()) {
				return 0;
			}
			return rset.getInt("TOTAL");
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(query);
		}
	}

	public static BigDecimal buscarIdPaleteUMAPorNuTarefa(JdbcWrapper jdbc, BigDecimal nuTarefa) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		ResultSet rset = null;
		query.appendSql("Select RUMA.IDPALETE From TGWITT ITT Inner Join TGWRUMA RUMA On ITT.IDPALETE = RUMA.IDPALETE ");
		query.appendSql("WHERE ITT.NUTAREFA = " + nuTarefa);
		try {
			rset = query.executeQuery();
			// Returns the pallet of the first matching row, or null when the task has no item with
			// a pallet in TGWRUMA.
			if (!rset.next()) {
				return null;
			}
			return rset.getBigDecimal("IDPALETE");
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(query);
		}
	}

	public static boolean verificaUmaNoDestino(JdbcWrapper jdbc, BigDecimal codEnd, BigDecimal idPalete) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		ResultSet rset = null;
		query.appendSql("Select COUNT(*) AS TOTAL From TGWEPL EPL ");
		query.appendSql("WHERE EPL.IDPALETE = " + idPalete);
		query.appendSql("  AND EPL.QTD > 0 AND EPL.CODEND = " + codEnd);
		try {
			rset = query.executeQuery();
			// COUNT always returns one row, so the result of next is not checked.
			rset.next();
			return rset.getBigDecimal("TOTAL").compareTo(BigDecimal.ZERO) > 0;
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(query);
		}
	}

	/**
	 * True when the pallet has a positive quantity at any other address of the same company and
	 * partner.
	 */
	public static boolean validaUmaOutrosEnd(JdbcWrapper jdbc, BigDecimal codEnd, BigDecimal idPalete, BigDecimal codEmp, BigDecimal codParc) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		ResultSet rset = null;
		query.appendSql("  Select COUNT(*) AS TOTAL From TGWEPL EPL ");
		query.appendSql("  WHERE EPL.IDPALETE = " + idPalete);
		query.appendSql("  AND EPL.QTD > 0 AND EPL.CODEND != " + codEnd);
		query.appendSql("  AND EPL.CODEMP = " + codEmp);
		query.appendSql("  AND EPL.CODPARC = " + codParc);
		try {
			rset = query.executeQuery();
			rset.next();
			return rset.getBigDecimal("TOTAL").compareTo(BigDecimal.ZERO) > 0;
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(query);
		}
	}

	public static class EntradaPendente {
		BigDecimal saldo;
		BigDecimal nuTarefa;
		BigDecimal sequencia;
	}

	/**
	 * Defaults are somenteSeparacao true and consideraArmazenagem false.
	 */
	public static void gerarDependenciaComEntradasPendentes(EstoqueEnderecoPK estPK, EntityFacade dwfEntityFacade) throws Exception {
		gerarDependenciaComEntradasPendentes(estPK, dwfEntityFacade, true);
	}

	public static void gerarDependenciaComEntradasPendentes(EstoqueEnderecoPK estPK, EntityFacade dwfEntityFacade, boolean somenteSeparacao)
			throws Exception {
		gerarDependenciaComEntradasPendentes(estPK, dwfEntityFacade, somenteSeparacao, false);
	}

	/**
	 * Links open items leaving the stock key (getTarefasEmAberto) to open items bringing the same
	 * product, company, volume and lot into that address, so the leaving items depend on those
	 * entries. Items with a TGWTRAN row are skipped on both sides.
	 */
	public static void gerarDependenciaComEntradasPendentes(EstoqueEnderecoPK estPK, EntityFacade dwfEntityFacade, boolean somenteSeparacao,
			boolean consideraArmazenagem) throws Exception {
		// The pending items' current dependencies are deleted first, so repeated calls rebuild
		// them rather than add duplicates.
		Collection<ItemTarefaVO> itensTarefaPendentesEndereco = getTarefasEmAberto(estPK, somenteSeparacao);
		for (ItemTarefaVO vo : itensTarefaPendentesEndereco) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("TarefaDependente", "this.NUTAREFADEP = ? and this.SEQUENCIADEP = ?", new Object[]{
					vo.getNUTAREFA(), vo.getSEQUENCIA()}));
		}
		StringBuffer filtroTarefasEntrada = new StringBuffer();
		filtroTarefasEntrada.append("this.CODENDDESTINO = ? AND this.CODPROD = ? AND ");
		filtroTarefasEntrada.append("this.CODEMP = ? AND this.CODVOLDEST = ? AND ");
		filtroTarefasEntrada.append("this.CONTROLE = ? AND this.SITUACAO NOT IN('F','C') AND ");
		filtroTarefasEntrada.append("NOT EXISTS (SELECT 1 FROM TGWTRAN trn WHERE trn.NUTAREFA = this.NUTAREFA AND trn.SEQUENCIA = this.SEQUENCIA) ");

		// Unless consideraArmazenagem is set, items of task type 2 are not counted as entries.
		if (!consideraArmazenagem) {
			filtroTarefasEntrada.append(" AND Tarefa->CODTAREFA <> ").append(2);
		}
		
		FinderWrapper finderEntradas = new FinderWrapper("ItemTarefa", filtroTarefasEntrada.toString(), new Object[]{estPK.getCodEnd(),
				estPK.getCodProd(), estPK.getCodEmp(), estPK.getCodVol(), estPK.getControle()});
		// Largest entries come first, so a need is covered by as few dependencies as possible.
		finderEntradas.setOrderBy("this.QTDDEST desc");
		Collection<DynamicVO> itensTarefaEntrada = dwfEntityFacade.findByDynamicFinderAsVO(finderEntradas);
		// With no entries, the dependencies deleted above are not recreated.
		if (itensTarefaEntrada.isEmpty()) {
			return;
		}
		Collection<EntradaPendente> entradasPendentes = new ArrayList<EntradaPendente>();
		for (DynamicVO itemEntradaVO : itensTarefaEntrada) {
			EntradaPendente ep = new EntradaPendente();
			ep.saldo = itemEntradaVO.asBigDecimal("QTDDEST");
			ep.nuTarefa = itemEntradaVO.asBigDecimal("NUTAREFA");
			ep.sequencia = itemEntradaVO.asBigDecimal("SEQUENCIA");
			DynamicVO endPicking = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem",
					new Object[]{itemEntradaVO.asBigDecimal("CODENDDESTINO")});
			// When the entry's destination has REABPICK, dependencies for that destination are
			// rebuilt recursively, not limited to task type 3. Each level only follows items still
			// open.
			if (endPicking.asBoolean("REABPICK")) {
				EstoqueEnderecoPK estPKDest = new EstoqueEnderecoPK(itemEntradaVO, true);
				gerarDependenciaComEntradasPendentes(estPKDest, dwfEntityFacade, false);
			}
			entradasPendentes.add(ep);
		}
		// Greedy split. Each pending item takes QTDORIG from the entries in QTDDEST desc order,
		// and the remaining balance of an entry carries over to the next pending item. Example:
		// need 10, entries 6 and 8, gives dependencies of 6 and 4, and the second entry keeps 4
		// for the next item.
		for (ItemTarefaVO ittPendenteVO : itensTarefaPendentesEndereco) {
			BigDecimal qtdNecessaria = ittPendenteVO.asBigDecimal("QTDORIG");
			for (EntradaPendente ep : entradasPendentes) {
				// A need of zero or less stops the allocation for this item. Entries with no
				// balance left are skipped.
				if (qtdNecessaria.doubleValue() <= 0.0) {
					break;
				}
				if (ep.saldo.doubleValue() <= 0.0) {
					continue;
				}
				BigDecimal qtdDep = null;
				if (qtdNecessaria.doubleValue() <= ep.saldo.doubleValue()) {
					qtdDep = qtdNecessaria;
				} else {
					qtdDep = ep.saldo;
				}
				TarefaDependenteVO tarefaDepVO = (TarefaDependenteVO) dwfEntityFacade.getDefaultValueObjectInstance("TarefaDependente",
						TarefaDependenteVO.class);
				tarefaDepVO.setNUTAREFADEP(ittPendenteVO.getNUTAREFA());
				tarefaDepVO.setSEQUENCIADEP(ittPendenteVO.getSEQUENCIA());
				tarefaDepVO.setNUTAREFA(ep.nuTarefa);
				tarefaDepVO.setSEQUENCIA(ep.sequencia);
				tarefaDepVO.setQTDDEP(qtdDep);
				dwfEntityFacade.createEntity("TarefaDependente", tarefaDepVO);
				qtdNecessaria = qtdNecessaria.subtract(qtdDep);
				ep.saldo = ep.saldo.subtract(qtdDep);
			}
		}
	}

	public static Collection<ItemTarefaVO> getTarefasEmAberto(EstoqueEnderecoPK estPK, boolean somenteSeparacao) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		StringBuffer ittWhere = new StringBuffer();
		ittWhere.append("this.CODENDORIGEM = ? and this.CODPROD = ? and ");
		ittWhere.append("this.CODEMP = ? and this.CODVOLORIG = ? and ");
		ittWhere.append("this.CONTROLE = ? and this.SITUACAO NOT IN('F','C') and ");
		ittWhere.append("not exists (select 1 from TGWTRAN trn where trn.NUTAREFA = this.NUTAREFA and trn.SEQUENCIA = this.SEQUENCIA) ");
		// With somenteSeparacao, only items of task type 3 are returned.
		if (somenteSeparacao) {
			ittWhere.append(" and Tarefa->CODTAREFA = ").append(3);
		}
		Object[] params = new Object[5];
		params[0] = estPK.getCodEnd();
		params[1] = estPK.getCodProd();
		params[2] = estPK.getCodEmp();
		params[3] = estPK.getCodVol();
		params[4] = estPK.getControle();
		return dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("ItemTarefa", ittWhere.toString(), params), ItemTarefaVO.class);
	}

	
	public static BigDecimal getQtdEntradasDeArmazenagens(BigDecimal codEnd, BigDecimal codProd, BigDecimal codLocal, String controle, String codVol)
			throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<?> armazenagens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa",
				"this.CODENDDESTINO = ? and this.CODPROD = ? and this.CODLOCAL = ? and this.CONTROLE = ? and this.CODVOLDEST = ? and this.SITUACAO NOT IN('C','F') and Tarefa->CODTAREFA = 2",
				new Object[]{codEnd, codProd, codLocal, controle, codVol}));
		BigDecimal qtdArmazenagens = BigDecimal.ZERO;
		// A null QTDDEST adds nothing. With no matches the result is zero.
		Iterator ite = armazenagens.iterator();
		while (ite.hasNext()) {
			DynamicVO ittVO = (DynamicVO) ite.next();
			qtdArmazenagens = qtdArmazenagens.add(ittVO.asBigDecimalOrZero("QTDDEST"));
		}
		return qtdArmazenagens;
	}

}
