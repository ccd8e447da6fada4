/*
 * Before note items are included or changed, this listener splits each item that has no lot
 * (CONTROLE) into one item per lot, drawn from the lots' available stock. beforeIncluirAlterar
 * checks the company parameters and the operation type, then calls desmembraItemPorLotes for each
 * item whose product is lot-controlled. That method reads the lots through buscarLotes and fills
 * the quantity lot by lot. It raises an error if the stock falls short. Each new item is then
 * recalculated through the CentralItemNota given to setCentralItemNota, so that setter must run
 * before any item is split.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;

import org.jdom.Element;

public class LoteAutomaticoHelper implements CACHelper.IncluirAlterarItemListener {

	/**
	 * Client event id sent after a split, with a "loteAutomatico" element, so the client reloads
	 * the item list.
	 */
	private static final String REFRESH_ITENS_EVENT_ID = "br.com.meldaria.mgecom.central.itens.refresh.itens";

	/**
	 * Set by setCentralItemNota and used to recalculate every item created by a split.
	 */
	private CentralItemNota centralItemNota;

	/**
	 * Indica se o lote automatico se aplica ao item da nota.
	 *
	 * @param notaVO
	 * @param iteVO
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean temLoteAutomaticoLigado(DynamicVO notaVO, DynamicVO iteVO) throws Exception {
		// If the company does not use automatic lots, the product's stock control type is never
		// looked up.
		boolean loteAutomatico = empUsaLoteAutomatico(notaVO);
		if (!loteAutomatico) {
			return false;
		}

		String tipContest = "";
		try {
			// When the product is not found, tipContest stays empty, so the method returns false.
			tipContest = ComercialUtils.getTipoControleEstoque(notaVO.asBigDecimal("CODEMP"), iteVO.asBigDecimal("CODPROD"));
		} catch (FinderException e) {
			//Produto não existe
		}

		// True only for lot-controlled products ("L") whose item either takes stock out
		// (ATUALESTOQUE -1) or is a reservation ("S") under an operation type whose VALEST is not
		// "N".
		return loteAutomatico && "L".equals(tipContest) &&
				(iteVO.asInt("ATUALESTOQUE") == -1 || ("S".equals(iteVO.getProperty("RESERVA")) && !"N".equals(notaVO.asString("TipoOperacao.VALEST"))));
	}

	public static boolean empUsaLoteAutomatico(DynamicVO notaVO) throws Exception {
		// The parameter value is cast straight to boolean, so it must hold a Boolean.
		boolean loteAutomatico = (boolean) MGECoreParameter.getParameter("com.controle.validade.lote");

		if (loteAutomatico) {
			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
			boolean ignoraExpLotAut = topVO.asBoolean("IGNEXPAUTLOT");

			String empUtilizaLoteAut = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("com.emp.utilizam.controle.validade.lote"));
			if (!ignoraExpLotAut) {
				// Commas are added at both ends so only whole codes match: with the list "1,3",
				// company 3 matches ",3," inside ",1,3,", but company 13 does not. An empty list
				// counts as null and enables every company.
				loteAutomatico = empUtilizaLoteAut == null || ("," + empUtilizaLoteAut + ",").indexOf("," + notaVO.asBigDecimal("CODEMP") + ",") >= 0;
			} else {
				loteAutomatico = false;
			}
		}
		return loteAutomatico;
	}

	@Override
	public void beforeIncluirAlterar(final DynamicVO notaVO,
	                                 Collection<PrePersistEntityState> itensNota)
			throws Exception {
		if (itensNota.isEmpty()) {
			return;
		}

		boolean ehLoteAutomatico = empUsaLoteAutomatico(notaVO);
		if (!ehLoteAutomatico) {
			return;
		}

		// "B" is found at index 0 and "R" at index 2, so only items that lower stock or reserve it
		// go on. "N" gives -1.
		boolean baixaEstoque = "B-R".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) > -1;
		boolean bloqueiaEstoqueVencido = notaVO.asBoolean("TipoOperacao.BLOQESTVENC");
		if (!baixaEstoque) {
			return;
		}

		// Reservations under an operation type that does not validate stock are left unsplit.
		if ("R".equals(notaVO.asString("TipoOperacao.ATUALEST")) && "N".equals(notaVO.asString("TipoOperacao.VALEST"))) {
			return;
		}

		List<PrePersistEntityState> itensDesmembrados = new ArrayList<>();
		Collection<PrePersistEntityState> itensNotaAux = new ArrayList<>();
		// The loop walks over a copy because itensNota loses and gains items inside it. Items
		// added by a split are never visited again.
		itensNotaAux.addAll(itensNota);

		Iterator<PrePersistEntityState> ite = itensNotaAux.iterator();
		while (ite.hasNext()) {
			PrePersistEntityState item = ite.next();
			DynamicVO itemVO = item.getNewVO();
			// Items that already carry a lot are left as they are.
			if (!StringUtils.isEmpty(itemVO.asString("CONTROLE"))) {
				continue;
			}

			// CODEMP is filled from the header because buscarLotes filters the lots by the item's
			// company.
			if (itemVO.asBigDecimal("CODEMP") == null) {
				itemVO.setProperty("CODEMP", notaVO.asBigDecimal("CODEMP"));
			}

			List<PrePersistEntityState> itensPorLote = new ArrayList<>();
			if (desmembrarItemEmLotes(itemVO, notaVO)) {
				itensPorLote.addAll(desmembraItemPorLotes(item, bloqueiaEstoqueVencido, notaVO));
				itensDesmembrados.add(item);
			}

			if (!itensPorLote.isEmpty()) {
				itensNota.remove(item);
				boolean ehTransf = "T".equals(notaVO.asString("TIPMOV"));
				// With a single lot whose quantity equals the original QTDNEG, quantity
				// recalculation is skipped. Example: 10 requested and one lot with 12 available
				// gives one item of 10, so alterouQuantidade is false.
				boolean unicoLote = itensPorLote.size() == 1;
				boolean alterouQuantidade = true;

				if (unicoLote) {
					DynamicVO newVO = itensPorLote.iterator().next().getNewVO();
					alterouQuantidade = itemVO.asDouble("QTDNEG") != newVO.asDouble("QTDNEG");
				}

				for (PrePersistEntityState itemPorLote : itensPorLote) {
					DynamicVO novoItemVO = itemPorLote.getNewVO();
					// Every split item is recalculated for the CONTROLE field, because its lot was
					// set on the clone.
					centralItemNota.recalcularValores("CONTROLE", " ", novoItemVO, novoItemVO.asBigDecimal("NUNOTA"));
					if (ehTransf) {
						novoItemVO.setProperty("CONTROLEDEST", novoItemVO.asString("CONTROLE"));
					}

					// Valores sendo desmembrados pela quantidade
					// se houver preco promocional
					// e houver valor digitado no preco promocional
					// recalcularValores da quantidade zera o desconto promocional digitado
					if (alterouQuantidade) {
						// PERCDESC is read before the quantity recalculation because that
						// recalculation may overwrite it. The value is restored below only when it
						// differs from PERCDESCTGFDES and both are non-zero.
						boolean temDescontoPromocionalEDigitado = novoItemVO.asDouble("PERCDESCTGFDES") != 0 &&
								novoItemVO.asDouble("PERCDESC") != 0 &&
								novoItemVO.asDouble("PERCDESCTGFDES") != novoItemVO.asDouble("PERCDESC");
						BigDecimal percDescNovo = novoItemVO.asBigDecimalOrZero("PERCDESC");

						centralItemNota.recalcularValores("QTDNEG", novoItemVO.asBigDecimal("QTDNEG").toString(), novoItemVO, novoItemVO.asBigDecimal("NUNOTA"));
						if (temDescontoPromocionalEDigitado) {
							/*
							 *  Apos recalculo da quantidade o Desconto promocional vira 0 caso tenha sido digitado anteriormente;
							 *  nao queremos que o valor digitado seja zerado por haver a flag Limpar Desconto Digitado;
							 *  excepcionalmente desabilitamos a flag para que possamos alterar o % Desconto
							 */
							centralItemNota.setPermiteLimparDescontoDigitado(false);

							BigDecimal percDescAnterior = novoItemVO.asBigDecimalOrZero("PERCDESC");
							novoItemVO.setProperty("PERCDESC", percDescNovo);
							centralItemNota.recalcularValores("PERCDESC", percDescAnterior.toString(), novoItemVO, novoItemVO.asBigDecimal("NUNOTA"));
						}
					}
				}
				// The split items take the original item's place in the collection the caller
				// persists.
				itensNota.addAll(itensPorLote);
				ServiceContext.getCurrent().addClientEvent(REFRESH_ITENS_EVENT_ID, new Element("loteAutomatico"));
			}
		}
	}

	private List<PrePersistEntityState> desmembraItemPorLotes(PrePersistEntityState item, boolean bloqueiaEstoqueVencido,
	                                                          DynamicVO notaVO) throws Exception {

		// The precision passed to the unit conversion depends on the database: 9 on SQL Server, 64
		// otherwise.
		int precisao = EntityFacadeFactory.getDWFFacade().getJdbcWrapper().isSQLServer() ? 9 : 64;
		List<PrePersistEntityState> itensPorLote = new ArrayList<>();

		// Returning an empty list keeps the item unsplit, because the caller only replaces items
		// when the list is not empty.
		if (JapeSession.getPropertyAsBoolean("gerando.nota.producao.encadeada", Boolean.FALSE)) {
			if ("E".equals(notaVO.asString("TIPMOV"))) {
				// Na geracao encadeada de producao, a entrada nao e desmembrada em lotes
				return itensPorLote;
			}
		}

		DynamicVO itemVO = item.getNewVO();
		BigDecimal codProd = itemVO.asBigDecimal("CODPROD");

		DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});

		// Product groups whose VALEST is "N" or "A" cannot receive an item without a lot.
		if ("N-A".indexOf(prodVO.asString("GrupoProduto.VALEST")) > -1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01165",
					new Exception("Não é possível inserir o produto sem informar o lote quando o parâmetro LOTAUTCENT estiver ligado e o grupo de produtos não estiver validando estoque."));
		}

		BigDecimal codLocalPadrao =  prodVO.asBigDecimal("CODLOCALPADRAO");
		Collection<EstoquePorLote> estoques = buscarLotes(itemVO, codLocalPadrao);
		Iterator<EstoquePorLote> ite = estoques.iterator();
		// QTDNEG is moved to the standard unit so it can be compared with the lot stock returned
		// by the query. The original item is converted back after the loop.
		UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);

		BigDecimal qtdRestante = BigDecimalUtil.getValueOrZero(itemVO.asBigDecimal("QTDNEG"));
		// The loop stops when the lots run out or the quantity is covered. Lots are used in the
		// order the query returns them.
		while (ite.hasNext() && qtdRestante.doubleValue() > 0) {
			EstoquePorLote epl = ite.next();
			if (bloqueiaEstoqueVencido && ehEstoqueVencido(epl)) {
				String msg = "Produto %s com data de validade vencida para o Lote [%s]";
				msg = String.format(msg, codProd, epl.controle);
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01166", new Exception(msg));
			}

			BigDecimal qtdDisponivel = epl.disponivel;
			BigDecimal qtdNeg;
			// Each lot gives the smaller of its available stock and the quantity still needed.
			// Example: 10 requested with lots of 4, 3 and 8 gives items of 4, 3 and 3.
			if (qtdDisponivel.doubleValue() <= qtdRestante.doubleValue()) {
				qtdNeg = qtdDisponivel;
			} else {
				qtdNeg = qtdRestante;
			}

			// The clone keeps every field of the original item, in the standard unit, and then
			// gets its own quantity and lot.
			PrePersistEntityState novoItem = (PrePersistEntityState) item.clone();
			novoItem.getNewVO().setProperty("QTDNEG", qtdNeg);
			novoItem.getNewVO().setProperty("CONTROLE", epl.controle);

			// The lot's location replaces CODLOCALORIG when the parameter is on, or otherwise when
			// the operation is not a reservation ("R").
			if (MGECoreParameter.getParameterAsBoolean("com.usa.local.estoque.explosao.lote")) {
				novoItem.getNewVO().setProperty("CODLOCALORIG", epl.codLocal);
			} else if (!"R".equals(notaVO.asDymamicVO("TipoOperacao").getProperty("ATUALEST"))) {
				novoItem.getNewVO().setProperty("CODLOCALORIG", epl.codLocal);
			}


			UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(novoItem.getNewVO(), precisao);
			itensPorLote.add(novoItem);

			qtdRestante = qtdRestante.subtract(qtdNeg);
		}

		UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemVO, precisao);

		// Any quantity left over means the lots did not hold enough stock. The error is raised, so
		// a partial split is never returned. With lots of 4 and 3 for 10, 3 is left.
		if (qtdRestante.doubleValue() > 0) {
			String msgErro = String.format("Não foi possível concluir toda a movimentação.\n" +
							"Produto \"%s - %s\" com estoque insuficiente.",
					prodVO.asBigDecimal("CODPROD"), prodVO.asString("DESCRPROD"));
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01167", new Exception(msgErro));
		}

		return itensPorLote;
	}

	private boolean ehEstoqueVencido(EstoquePorLote estoqueVO) {
		// Only dates are compared, so a lot whose validity date is today is not yet expired.
		return TimeUtils.compareOnlyDates(estoqueVO.dtVal, TimeUtils.getNow()) < 0;
	}

	private Collection<EstoquePorLote> buscarLotes(DynamicVO itemVO, BigDecimal codLocalPadrao) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		NativeSql sqlBuscaInfoLocal = null;
		Collection<EstoquePorLote> result = new ArrayList<>();
		// This flag and the parameter below only decide whether the product's default location is
		// used when the item has no location.
		boolean isOperacaoProducao = (Boolean) JapeSession.getProperty("br.com.mgeprod.isOperacaoProducao", Boolean.FALSE);
		boolean consideraLocalPadraoProduto = (Boolean) MGECoreParameter.getParameter("mge.com.producao.local.padrao");

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc);
			sqlBuscaInfoLocal = new NativeSql(jdbc);

			// The query is loaded from a resource next to this class. The parameters below remove
			// comment markers to switch on optional filters.
			sql.loadSql(getClass(), "queLoteAutomatico.sql");

			if (MGECoreParameter.getParameterAsBoolean("com.considera.lote.ativo")) {
				sql.removeSQLComment("$CONS_LOTE_ATIVO$");
			}

			if (MGECoreParameter.getParameterAsBoolean("com.desconsiderar.estoque.doca.wms")) {
				sql.removeSQLComment("SUBESTDOCAWMS");
			}
			if (MGECoreParameter.getParameterAsBoolean("wms.subtrair.wmsbloqueado.do.estoque.disponivel")) {
				sql.removeSQLComment("WMSDESCONESTBLQ");
			}

			if (MGECoreParameter.getParameterAsBoolean("mgecom.nao.mostra.estoque.inativo.explosao.lotes")) {
				StringUtils.replaceString("/*${estoque_ativo}*/", " AND (this.ATIVO = 'S') ", sql.getSqlBuf(), false);
			}

			// Stays "N" when the item has no location or when the location is not found in TGFLOC.
			String localValidaEstoqueIndependente = "N"; // Valor default

			BigDecimal codLocal = itemVO.asBigDecimal("CODLOCALORIG");

			if ((codLocal != null) && (codLocal.longValue() != 0L)) {

				// neste ponto, codLocal representa o campo CODLOCALORIG do item
				// se houver um local definido, vamos configurar a query com o parametro VALESTINDEP

				sqlBuscaInfoLocal.appendSql(
						"SELECT nullValue(VALESTINDEP,'N') AS VALESTINDEP FROM TGFLOC LOC WHERE CODLOCAL = :CODLOCAL "
				);
				// agora vamos extrair a informação de VALESTINDEP do CODLOCALORIG do item

				sqlBuscaInfoLocal.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));

				ResultSet rsetBuscaInfoLocal = sqlBuscaInfoLocal.executeQuery();

				if (rsetBuscaInfoLocal.next()) {
					// se houver informação para validação de estoque independente, vamos pegar e
					// gravar para o próximo passo utilizar no filtro
					localValidaEstoqueIndependente = rsetBuscaInfoLocal.getString("VALESTINDEP");
				}

				rsetBuscaInfoLocal.close();
			} else if (consideraLocalPadraoProduto && isOperacaoProducao && (codLocal == null || codLocal.longValue() == 0) && codLocalPadrao != null && codLocalPadrao.longValue() != 0) {
				codLocal = codLocalPadrao;
			}

			sql.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
			sql.setNamedParameter("CODLOCAL", codLocal);
			sql.setNamedParameter("CODEMP", itemVO.asBigDecimal("CODEMP"));
			sql.setNamedParameter("STATUSLOTE", EstoqueHelpper.getStatusLote(itemVO.asString("STATUSLOTE")));
			sql.setNamedParameter("VALESTINDEP", localValidaEstoqueIndependente);

			ResultSet rset = sql.executeQuery();

			while (rset.next()) {
				EstoquePorLote el = new EstoquePorLote();
				el.controle = rset.getString("CONTROLE");
				el.dtVal = rset.getTimestamp("DTVAL");
				el.disponivel = rset.getBigDecimal("ESTOQUE");
				el.codLocal = rset.getBigDecimal("CODLOCAL");
				result.add(el);
			}
		} finally {
			// Both statements and the JDBC session are released even when a query fails.
			NativeSql.releaseResources(sql);
			NativeSql.releaseResources(sqlBuscaInfoLocal);
			JdbcWrapper.closeSession(jdbc);
		}

		return result;
	}

	private boolean desmembrarItemEmLotes(DynamicVO iteVO, DynamicVO cabVO) throws Exception {
		// Unlike temLoteAutomaticoLigado, a FinderException for a missing product is not caught
		// here and reaches the caller.
		return "L".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), iteVO.asBigDecimal("CODPROD")));
	}

	@Override
	public void setCentralItemNota(CentralItemNota centralItemNota) {
		this.centralItemNota = centralItemNota;
	}

	/**
	 * One row of the lot query: the lot, its validity date, its available stock and its location.
	 */
	private static class EstoquePorLote {
		String controle;
		Timestamp dtVal;
		BigDecimal disponivel;
		BigDecimal codLocal;
	}

}
