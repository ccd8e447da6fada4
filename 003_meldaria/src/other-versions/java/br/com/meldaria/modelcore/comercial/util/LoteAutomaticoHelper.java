/*
 * Splits a note's items across stock lots before they are saved, and only does so when the lot
 * parameter is on and the operation's ATUALEST is B or R, unless it is R with VALEST N. Each item
 * with no CONTROLE whose product has TIPCONTEST "L" is replaced by clones, one per lot row from
 * queLoteAutomatico.sql, until its QTDNEG is covered. Each clone's values are recalculated through
 * the CentralItemNota set by setCentralItemNota, which must be called first. A client event is
 * then raised so the screen reloads its items. The static check answers the same question for one
 * item.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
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

	private static final String REFRESH_ITENS_EVENT_ID = "br.com.meldaria.mgecom.central.itens.refresh.itens";

	/**
	 * Injected through setCentralItemNota and used to recalculate values on every per-lot clone.
	 */
	private CentralItemNota centralItemNota;

	/**
	 * Returns true when lot control is on, the product's TIPCONTEST is "L", and either the item
	 * has ATUALESTOQUE -1 or it has RESERVA "S" on an operation whose VALEST is not "N".
	 */
	public static boolean temLoteAutomaticoLigado(DynamicVO notaVO, DynamicVO iteVO) throws Exception {
		boolean loteAutomatico = (boolean) MGECoreParameter.getParameter("com.controle.validade.lote");

		String tipContest = "";

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		try {
			// If the product is not found, tipContest stays empty and the method returns false.
			DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { iteVO.getProperty("CODPROD") });
			tipContest = produtoVO.asString("TIPCONTEST");
		} catch (FinderException e) {
			// produto inexistente: tipContest permanece vazio
		}

		// Example: parameter on, TIPCONTEST "L", ATUALESTOQUE 0, RESERVA "S", VALEST "S" gives
		// true; with VALEST "N" it gives false.
		if (loteAutomatico && "L".equals(tipContest) && (iteVO.asInt("ATUALESTOQUE") == -1 || ("S".equals(iteVO.getProperty("RESERVA")) && !"N".equals(notaVO.asString("TipoOperacao.VALEST"))))) {
			return true;
		}
		return false;
	}

	@Override
	public void beforeIncluirAlterar(DynamicVO notaVO, Collection<PrePersistEntityState> itensNota) throws Exception {

		if (itensNota.isEmpty()) {
			return;
		}

		boolean ehLoteAutomatico = (boolean) MGECoreParameter.getParameter("com.controle.validade.lote");
		if (!ehLoteAutomatico) {
			return;
		}

		// This matches values found in "B-R", such as B and R; any other ATUALEST leaves the items
		// untouched.
		boolean baixaEstoque = "B-R".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) > -1;
		boolean bloqueiaEstoqueVencido = notaVO.asBoolean("TipoOperacao.BLOQESTVENC");
		if (!baixaEstoque) {
			return;
		}

		// ATUALEST = R com TOP que nao valida estoque: itens nao sao desmembrados em lotes
		if ("R".equals(notaVO.asString("TipoOperacao.ATUALEST")) && "N".equals(notaVO.asString("TipoOperacao.VALEST"))) {
			return;
		}

		List<PrePersistEntityState> itensDesmembrados = new ArrayList<>();
		List<PrePersistEntityState> itensPorLote = new ArrayList<>();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		for (PrePersistEntityState item : itensNota) {
			DynamicVO itemVO = item.getNewVO();

			// Items that already carry a lot are kept as typed.
			if (!StringUtils.isEmpty(itemVO.asString("CONTROLE"))) {
				continue;
			}

			// CODEMP is copied from the note because buscarLotes filters lots by the item's
			// company.
			if (itemVO.asBigDecimal("CODEMP") == null) {
				itemVO.setProperty("CODEMP", notaVO.asBigDecimal("CODEMP"));
			}

			DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", itemVO.asBigDecimal("CODPROD"));

			// The original item is kept in a separate list so it can be swapped out for its clones
			// later.
			if (desmembrarItemEmLotes(produtoVO)) {
				itensPorLote.addAll(desmembraItemPorLotes(item, bloqueiaEstoqueVencido));
				itensDesmembrados.add(item);
			}
		}

		if (!itensPorLote.isEmpty()) {
			// The originals are replaced only when at least one clone exists; if no clones were
			// produced, the original items stay in the collection.
			itensNota.removeAll(itensDesmembrados);

			// Como as notas de transferência possuem Controle e ControleDest, ajustar o ControleDestino copiando do controle
			boolean ehTransf = "T".equals(notaVO.asString("TIPMOV"));

			for (PrePersistEntityState itemPorLote : itensPorLote) {
				DynamicVO itemVO = itemPorLote.getNewVO();

				if (ehTransf) {
					itemVO.setProperty("CONTROLEDEST", itemVO.asString("CONTROLE"));
				}

				/*
				 * O percentual de desconto digitado deve ser mantido entre os
				 * recálculos da QTDNEG quando difere do desconto promocional.
				 */
				boolean temDescontoPromocionalEDigitado = itemVO.asDouble("PERCDESCTGFDES") != 0
						&& itemVO.asDouble("PERCDESC") != 0.0
						&& itemVO.asDouble("PERCDESCTGFDES") != itemVO.asDouble("PERCDESC");
				// The typed discount is captured before the QTDNEG recalculation so it can be put
				// back afterwards.
				BigDecimal percDescNovo = itemVO.asBigDecimalOrZero("PERCDESC");
				this.centralItemNota.recalcularValores("QTDNEG", itemVO.asBigDecimal("QTDNEG").toString(), itemVO, itemVO.asBigDecimal("NUNOTA"));
				// When a typed discount differs from the promotional one, clearing of the typed
				// discount is turned off, the captured value is restored, and PERCDESC is
				// recalculated from the value left by the QTDNEG step.
				if (temDescontoPromocionalEDigitado) {
					this.centralItemNota.setPermiteLimparDescontoDigitado(false);
					BigDecimal percDescAnterior = itemVO.asBigDecimalOrZero("PERCDESC");
					itemVO.setProperty("PERCDESC", percDescNovo);
					this.centralItemNota.recalcularValores("PERCDESC", percDescAnterior.toString(), itemVO, itemVO.asBigDecimal("NUNOTA"));
				}
			}

			itensNota.addAll(itensPorLote);

			// The event is sent only when items were split.
			ServiceContext.getCurrent().addClientEvent(REFRESH_ITENS_EVENT_ID, new Element("loteAutomatico"));
		}
	}

	/**
	 * Returns one clone per lot used. The clones take lots in query order, and the method throws
	 * if the lots cannot cover the quantity.
	 */
	private List<PrePersistEntityState> desmembraItemPorLotes(PrePersistEntityState item, boolean bloqueiaEstoqueVencido) throws Exception {

		List<PrePersistEntityState> itensPorLote = new ArrayList<>();

		DynamicVO itemVO = item.getNewVO();

		BigDecimal codProd = itemVO.asBigDecimal("CODPROD");

		DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
		/*
		 * Grupo de produtos que nao valida estoque ('N' ou 'A') nao permite o lote automatico
		 */
		if ("N-A".indexOf(prodVO.asString("GrupoProduto.VALEST")) > -1) {
			throw new Exception("Não é possível inserir o produto sem informar o lote quando o parâmetro LOTAUTCENT estiver ligado e o grupo de produtos não estiver validando estoque.");
		}

		// Lots are consumed in the order the query returns them.
		Collection<EstoquePorLote> estoques = buscarLotes(itemVO);

		Iterator<EstoquePorLote> ite = estoques.iterator();
		BigDecimal qtdRestante;
		BigDecimal qtdNeg;
		// Utilizado caso exista diferença da unidade alternativa com a unidade padrão
		UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);

		// Each pass takes the smaller of the lot's stock and what remains. Example: QTDNEG 10 with
		// lots holding 4 and 8 gives clones of 4 and 6, and the remainder ends at 0. With lots of
		// 4 and 3, the remainder is 3 and the check below throws.
		for (qtdRestante = BigDecimalUtil.getValueOrZero(itemVO.asBigDecimal("QTDNEG")); ite.hasNext() && qtdRestante.doubleValue() > 0; qtdRestante = qtdRestante.subtract(qtdNeg)) {
			EstoquePorLote epl = ite.next();

			// One expired lot met before the quantity is covered stops the whole split, even if
			// later lots would cover it.
			if (bloqueiaEstoqueVencido && ehEstoqueVencido(epl)) {
				String msg = "Produto %s com data de validade vencida para o Lote [%s]";
				msg = String.format(msg, codProd, epl.controle);
				throw new Exception(msg);
			}

			BigDecimal qtdDisponivel = epl.disponivel;
			// For example, with 6 remaining and a lot of 8, qtdNeg is 6.
			qtdNeg = qtdDisponivel.doubleValue() <= qtdRestante.doubleValue() ? qtdDisponivel : qtdRestante;

			PrePersistEntityState novoItem;
			// The clone is taken after the unit conversion, so its QTDNEG is in the standard unit
			// until it is converted back below.
			novoItem = (PrePersistEntityState) item.clone();
			novoItem.getNewVO().setProperty("QTDNEG", qtdNeg);
			novoItem.getNewVO().setProperty("CONTROLE", epl.controle);

			// A quantidade do novo item está na unidade padrão, desta forma é necessário converter de volta para a unidade alternativa
			UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(novoItem.getNewVO());

			itensPorLote.add(novoItem);

		}
		// Caso exista diferença da unidade alternativa com a unidade padrão, na volta deve ser recalculado para unidade alternativa
		UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemVO);

		// The original item was already converted back, so the error leaves it in its alternative
		// unit.
		if (qtdRestante.doubleValue() > 0) {
			throw new Exception(String.format("Não foi possível concluir toda a movimentação.\nProduto \"%s - %s\" com estoque insuficiente.", prodVO.asBigDecimal("CODPROD"), prodVO.asString("DESCRPROD")));
		}

		return itensPorLote;

	}

	private boolean ehEstoqueVencido(EstoquePorLote estoqueVO) {
		// Only the date is compared, so a lot that expires today is not treated as expired.
		if (TimeUtils.compareOnlyDates(estoqueVO.dtVal, TimeUtils.getNow()) < 0) {
			return true;
		}

		return false;
	}

	private Collection<EstoquePorLote> buscarLotes(DynamicVO itemVO) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		Collection<EstoquePorLote> result = new ArrayList<>();
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc);

			// The SQL comes from a resource next to this class. The placeholder comment in it is
			// replaced by an ATIVO filter only when the parameter is on.
			sql.loadSql(this.getClass(), "queLoteAutomatico.sql");
			if (MGECoreParameter.getParameterAsBoolean("mgecom.nao.mostra.estoque.inativo.explosao.lotes")) {
				StringUtils.replaceString("/*${estoque_ativo}*/", " AND (this.ATIVO = 'S') ", sql.getSqlBuf(), false);
			}

			sql.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
			sql.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
			sql.setNamedParameter("CODEMP", itemVO.asBigDecimal("CODEMP"));
			// STATUSLOTE is mapped through EstoqueHelpper before it is bound.
			sql.setNamedParameter("STATUSLOTE", EstoqueHelpper.getStatusLote(itemVO.asString("STATUSLOTE")));

			ResultSet rset = sql.executeQuery();
			while (rset.next()) {
				EstoquePorLote el = new EstoquePorLote();
				el.controle = rset.getString("CONTROLE");
				el.dtVal = rset.getTimestamp("DTVAL");
				el.disponivel = rset.getBigDecimal("ESTOQUE");
				result.add(el);
			}

			return result;
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * One lot row: its CONTROLE, expiry date and available stock.
	 */
	private static class EstoquePorLote {
		String controle;
		Timestamp dtVal;
		BigDecimal disponivel;
	}

	private boolean desmembrarItemEmLotes(DynamicVO produtoVO) {
		return "L".equals(produtoVO.asString("TIPCONTEST"));
	}

	@Override
	public void setCentralItemNota(CentralItemNota centralItemNota) {
		this.centralItemNota = centralItemNota;
	}
}
