package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CentralFaturamento {
	public static class ParamsEstControle {
		public String statusLote;
		public boolean validaVencimentoLaudoEst;
		public BigDecimal codEmp;
		public BigDecimal codLocal;
		public BigDecimal codProd;
		public BigDecimal paramQtdDiasValidadeLaudoPai;
		public boolean paramEstoqueMenosReserva;
		public BigDecimal paramCodLocalFatFIFO;
		public String controle;
		public List<String> multiControles;
	}

	private ConfiguracaoFaturamento cfg;
	private DynamicVO contatoFaturamentoParceiroVO;
	private DynamicVO parceiroFaturamentoVO;
	private DynamicVO cabFaturamentoParceiroVO;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private JdbcWrapper jdbcWrapper;
	private boolean paramEstoqueMenosReserva;
	private Timestamp ultimaDtValidade;
	private BigDecimal paramCodLocalFatFIFO;
	private BigDecimal paramQtdDiasValidadeLaudoPai;
	private boolean paramUtilizaStatusLote;
	private boolean paramIgnorarValidacaoEstoqueLoteAutomatico;
	private boolean paramFaturamentoPorContato;

	/**
	 * Appends an EXISTS clause correlated on TGFITE.NUNOTA, so the outer query must expose TGFITE
	 * under that name. The partner address is matched when ENTREGAENDCONTATO is N or null, and the
	 * contact address when it is S. Nulls become 0 or '0' on both sides, so absent values match
	 * each other.
	 */
	private void inserirFiltroEnderecoEntrega(StringBuffer sb) throws Exception {
		if (isFaturamentoPorEnderecoEntrega()) {
			// Without a contact, the address is compared as 0, 0 and '0', which matches only
			// contacts whose address fields are empty.
			BigDecimal codEnd = contatoFaturamentoParceiroVO != null ? contatoFaturamentoParceiroVO.asBigDecimalOrZero("CODEND"): BigDecimal.ZERO;
			BigDecimal codBai = contatoFaturamentoParceiroVO != null ? contatoFaturamentoParceiroVO.asBigDecimalOrZero("CODBAI"): BigDecimal.ZERO;
			String numEnd = contatoFaturamentoParceiroVO != null && contatoFaturamentoParceiroVO.asString("NUMEND") != null ? contatoFaturamentoParceiroVO.asString("NUMEND") : "0";

			StringBuffer sbWhere = new StringBuffer();

			sbWhere.append(" AND EXISTS (");
			sbWhere.append("    SELECT 1");
			sbWhere.append("    FROM TGFCAB CAB");
			sbWhere.append("      INNER JOIN TGFPAR PAR ON(PAR.CODPARC = CAB.CODPARC)");
			sbWhere.append("      LEFT JOIN TGFCTT CTT ON(CTT.CODPARC = PAR.CODPARC AND CTT.CODCONTATO = CAB.CODCONTATO)");
			sbWhere.append("    WHERE");
			sbWhere.append("      CAB.NUNOTA = TGFITE.NUNOTA");
			// cabFaturamentoParceiroVO and parceiroFaturamentoVO must be non-null. Their numbers
			// are written straight into the SQL text.
			sbWhere.append("      AND CAB.CODPARC = ").append(String.valueOf(cabFaturamentoParceiroVO.asInt("CODPARC")));
			sbWhere.append(" \t  AND ((nullValue(PAR.ENTREGAENDCONTATO,'N') = 'N'");
			sbWhere.append(" \t        AND nullValue(PAR.CODEND,0) = ").append(parceiroFaturamentoVO.asBigDecimalOrZero("CODEND"));
			sbWhere.append("            AND nullValue(PAR.CODBAI,0) = ").append(parceiroFaturamentoVO.asBigDecimalOrZero("CODBAI"));
			sbWhere.append("            AND nullValue(PAR.NUMEND,'0') = '").append(textoLiteralSql(parceiroFaturamentoVO.asString("NUMEND") != null ? parceiroFaturamentoVO.asString("NUMEND") : "0")).append("'");
			sbWhere.append("           )");
			sbWhere.append("\t\t  OR (nullValue(PAR.ENTREGAENDCONTATO,'N') = 'S'");
			sbWhere.append("            AND nullValue(CTT.CODEND,0) = ").append(codEnd);
			sbWhere.append("\t\t\tAND nullValue(CTT.CODBAI,0) = ").append(codBai);
			sbWhere.append("\t\t\tAND nullValue(CTT.NUMEND,'0') = '").append(textoLiteralSql(numEnd)).append("'");
			sbWhere.append("\t\t  ))) ");

			sb.append(sbWhere.toString());
		}
	}

	/**
	 * Doubles single quotes so the value stays inside its SQL literal; for example, O'BRIEN
	 * becomes O''BRIEN. The value must be non-null, and the callers substitute "0".
	 */
	private static String textoLiteralSql(String valor) {
		return valor.replace("'", "''");
	}

	/**
	 * Applies only when billing is by partner, the by-contact parameter is on, the contact code is
	 * nonzero and the origin TIPMOV is "P". The outer query must have the alias CAB.
	 */
	private void inserirFiltroPorContato(StringBuffer sb) throws Exception {

		if (cfg.isFaturarPorParceiro() && paramFaturamentoPorContato && cabFaturamentoParceiroVO.asBigDecimalOrZero("CODCONTATO").intValue() != 0) {

			if (cabOrigemVO != null && "P".equals(cabOrigemVO.asString("TIPMOV"))) {
				sb.append(" AND CAB.CODCONTATO = ").append(String.valueOf(cabFaturamentoParceiroVO.asBigDecimal("CODCONTATO"))).append(" ");
			}
		}
	}

	private void ajustarSegundaFase(DynamicVO cabVO) {
		// 2ª fase: soma 500 ao CODEMP
		cabVO.setProperty("CODEMP", cabVO.asBigDecimalOrZero("CODEMP").add(BigDecimal.valueOf(500)));

	}

	/**
	 * Financial rows are split by company code. CODEMP 1 to 500 take conta1 and 501 to 999 take
	 * conta2, both bounds inclusive. ajustarSegundaFase adds 500, so company 3 becomes 503 and
	 * falls in the conta2 range. A zero or null account leaves its range untouched.
	 */
	private void alterarContas(BigDecimal nuNota) throws Exception {
		if (BigDecimalUtil.getValueOrZero(cfg.getConta1()).intValue() != 0) {
			DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { cfg.getConta1() });
			validarContaEmpresa(nuNota, contaVO, true);

			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("Financeiro", "this.NUNOTA = ? and this.CODEMP >= ? and this.CODEMP <= ?", new Object[] { nuNota, BigDecimal.ONE, BigDecimal.valueOf(500) }));

			Iterator<?> ite = financeiros.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
				finVO.setProperty("CODCTABCOINT", cfg.getConta1());
				finVO.setProperty("CODBCO", contaVO.asBigDecimal("CODBCO"));
				financeiroEntity.setValueObject((EntityVO) finVO);
			}
		}

		if (BigDecimalUtil.getValueOrZero(cfg.getConta2()).intValue() != 0) {
			DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { cfg.getConta2() });
			validarContaEmpresa(nuNota, contaVO, false);

			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? and this.CODEMP >= ? and this.CODEMP <= ?",
					new Object[] { nuNota, BigDecimal.valueOf(501), BigDecimal.valueOf(999) }));

			Iterator<?> ite = financeiros.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
				finVO.setProperty("CODCTABCOINT", cfg.getConta2());
				finVO.setProperty("CODBCO", contaVO.asBigDecimal("CODBCO"));
				financeiroEntity.setValueObject((EntityVO) finVO);
			}
		}
	}

	/**
	 * Copies the current row's CODCTABCOINT and CODBCO onto every financial row of the note,
	 * whatever its CODEMP. rset must be positioned on a row that has both columns.
	 */
	private void atualizaComContaPedido(ResultSet rset, BigDecimal nuNota) throws Exception {

		Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));

		Iterator<?> ite = financeiros.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
			DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
			finVO.setProperty("CODCTABCOINT", rset.getBigDecimal("CODCTABCOINT"));
			finVO.setProperty("CODBCO", rset.getBigDecimal("CODBCO"));
			financeiroEntity.setValueObject((EntityVO) finVO);
		}
	}

	/**
	 * Removes only open requests: value released 0, not reproved, keyed by either TGFCAB or
	 * TGFITE.
	 */
	private void apagaSolicitacoEvento(BigDecimal nuNota, int evento) throws Exception {
		dwfEntityFacade.removeByCriteria(new FinderWrapper("LiberacaoLimite",
				"this.NUCHAVE = ? and this.TABELA IN ('TGFCAB','TGFITE') and this.VLRLIBERADO = 0 and this.EVENTO = ? and this.REPROVADO = 'N'",
				new Object[] { nuNota, BigDecimal.valueOf(evento) }));
	}

	private void validarLoteVencido(DynamicVO itemVO) throws Exception {
		// Verificar flag de validar vencimento do produto.

		if (topFaturaVO.asBoolean("BLOQESTVENC")) {
			BigDecimal codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");

			// The FIFO local is sent to the lookup as 0. The comparison uses intValue, so any
			// fractional part is ignored, and paramCodLocalFatFIFO must be non-null.
			if (codLocal.intValue() == paramCodLocalFatFIFO.intValue()) {
				codLocal = BigDecimal.ZERO;
			}

			ParamsEstControle params = new ParamsEstControle();
			params.paramCodLocalFatFIFO = paramCodLocalFatFIFO;
			params.paramEstoqueMenosReserva = paramEstoqueMenosReserva;
			params.paramQtdDiasValidadeLaudoPai = paramQtdDiasValidadeLaudoPai;
			params.codProd = itemVO.asBigDecimal("CODPROD");
			params.codLocal = codLocal;
			params.codEmp = itemVO.asBigDecimal("CODEMP");
			params.validaVencimentoLaudoEst = topFaturaVO.asBoolean("VALVCTLAUDOEST");
			params.statusLote = EstoqueHelpper.getStatusLote(itemVO.asString("STATUSLOTE"));
			params.controle = itemVO.asString("CONTROLE");

			Map<String, Object> mapResultado = getEstControle(jdbcWrapper, params);

			// A null map means no lot was found, and that raises no error. Dates are compared
			// without time, so a lot expiring today still passes.
			if (mapResultado != null && TimeUtils.compareOnlyDates((Timestamp) mapResultado.get("DTVAL"), TimeUtils.getNow()) < 0) {
				throw new Exception(String.format("Produto %s com data de validade vencida para o Lote/Controle [%s].", itemVO.asBigDecimal("CODPROD"),
						(String) mapResultado.get("CONTROLE")));
			}
		}
	}

	private boolean isLoteDaConferencia() throws Exception {
		ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
		return confHelper.getConfiguracaoConferencia() == null ? false : confHelper.getConfiguracaoConferencia().asBoolean("EXPLODIRLOTE");
	}

	/**
	 * Returns false when stock covers only part of QTDNEG. The item keeps the available quantity,
	 * and the rest goes back into queSomaIte, which must be an updatable ResultSet positioned on
	 * this item's row. With QTDNEG 10 and stock 4, the item gets 4, campoQtd gets 6, and VLRTOT is
	 * computed from 6 and VLRUNIT.
	 */
	private boolean atualizaControle(String campoQtd, DynamicVO itemVO, ResultSet queSomaIte, DynamicVO cabVO) throws Exception {
		BigDecimal estoque = BigDecimal.ZERO;

		boolean result = true;
		BigDecimal codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");

		if (codLocal.intValue() == paramCodLocalFatFIFO.intValue()) {
			codLocal = BigDecimal.ZERO;
		}

		ParamsEstControle params = new ParamsEstControle();
		params.paramCodLocalFatFIFO = paramCodLocalFatFIFO;
		params.paramEstoqueMenosReserva = paramEstoqueMenosReserva;
		params.paramQtdDiasValidadeLaudoPai = paramQtdDiasValidadeLaudoPai;
		params.codProd = itemVO.asBigDecimal("CODPROD");
		params.codLocal = codLocal;
		params.codEmp = itemVO.asBigDecimal("CODEMP");
		params.validaVencimentoLaudoEst = topFaturaVO.asBoolean("VALVCTLAUDOEST");
		params.statusLote = EstoqueHelpper.getStatusLote(itemVO.asString("STATUSLOTE"));

		Map<String, Object> mapResultado = null;
		ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
		boolean considerarLoteDaConferencia = confHelper.getConfiguracaoConferencia() == null ? false : confHelper.getConfiguracaoConferencia().asBoolean("EXPLODIRLOTE");

		// Se o LOTE da CONFERENCIA deve prevalecer sobre o do item do Pedido.
		if (considerarLoteDaConferencia) {
			// Prevalecer o LOTE da Conferencia do DynamicVO do Pedido.
			mapResultado = getLoteConferencia(jdbcWrapper, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("QTDNEG"), params);

			if (mapResultado == null) {
				String msg = "A Configuração de Conferência do <b>Pedido Nro Único %s</b> está marcada para 'Detalhar lote pela conferência' e o <b>Produto %s</b> foi conferido com <b>Lote %s</b>, mas não encontramos estoque desse lote no <b>Local %s</b> que foi informado no pedido.";
				throw new MGEModelException(String.format(msg, cabOrigemVO.asBigDecimal("NUNOTA"), params.codProd, params.controle, params.codLocal));
			}
		}

		// Se não encontrou o LOTE no item da Conferencia.
		if (mapResultado == null) {

			// Lots are tried in this order: the conference lot, then the production lots of the
			// order item, then any lot with no control filter.
			params.controle = null;

			// processo de fabricacao propria
			params.multiControles = getLotesProducaoPedido(jdbcWrapper, queSomaIte.getBigDecimal("NUNOTA"), params.codProd, params.controle, queSomaIte.getBigDecimal("SEQUENCIA"));

			if ((params.multiControles != null) && (!params.multiControles.isEmpty())) {
				mapResultado = getEstControle(jdbcWrapper, params);
			}

			if (mapResultado == null) {
				params.controle = null;
				mapResultado = getEstControle(jdbcWrapper, params);
			}
		}

		if (mapResultado != null) {
			// This is reset on every call so it never keeps the previous item's date.
			ultimaDtValidade = (Timestamp) mapResultado.get("ultimaDtValidade");
		} else {
			ultimaDtValidade = null;
		}

		// Se não encontrou estoque suficiente.
		if ((mapResultado == null || BigDecimalUtil.getValueOrZero((BigDecimal) mapResultado.get("ESTOQUE")).doubleValue() <= 0.0)) {
			// When billing without stock is allowed, or the lot-stock check is ignored, the item
			// is zeroed instead of failing, and the result stays true.
			if (!cfg.isFaturaEmEstoque() && (!paramIgnorarValidacaoEstoqueLoteAutomatico)) {
				throw new Exception("Não é possível buscar lote automático, pois não há estoque suficiente para o produto: " + itemVO.asBigDecimalOrZero("CODPROD"));
			} else {
				itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
			}
		} else {
			// Verificar flag de validar vencimento do produto.
			if (topFaturaVO.asBoolean("BLOQESTVENC") && TimeUtils.compareOnlyDates((Timestamp) mapResultado.get("DTVAL"), TimeUtils.getNow()) < 0) {
				throw new Exception(String.format("Produto %s com data de validade vencida para o Lote/Controle [%s].", itemVO.asBigDecimal("CODPROD"),
						(String) mapResultado.get("CONTROLE")));
			}

			// Validar a data de validade do laudo vinculado ao controle do item antes de inclui-lo
			if (topFaturaVO.asBoolean("VALVCTLAUDOEST")) {
				validaValidadeLaudo(itemVO.asBigDecimal("CODPROD"), (String) mapResultado.get("CONTROLE"));
			}

			estoque = BigDecimalUtil.getValueOrZero((BigDecimal) mapResultado.get("ESTOQUE"));
			itemVO.setProperty("CONTROLE", mapResultado.get("CONTROLE"));

			// The FIFO local only stands in for a location. It is replaced by the CODLOCAL where
			// the lot was found.
			if (itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() == paramCodLocalFatFIFO.intValue()) {
				itemVO.setProperty("CODLOCALORIG", mapResultado.get("CODLOCAL"));
			}

			// compara estoque disponivel com o necessario
			if (itemVO.asDouble("QTDNEG") > estoque.doubleValue()) {
				result = false;
				BigDecimal resto = itemVO.asBigDecimalOrZero("QTDNEG").subtract(estoque);

				BigDecimal vlrUnitario = BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("VLRUNIT"));

				itemVO.setProperty("QTDNEG", estoque);
				queSomaIte.updateBigDecimal(campoQtd, resto);
				queSomaIte.updateBigDecimal("VLRTOT", getVlrTotal(cabVO, resto, vlrUnitario));
			}
		}

		return result;
	}

	/**
	 * Returns the finished-product lot numbers from production processes of this order item,
	 * excluding status C and C2. The list is never null, and it is empty when nothing is found.
	 */
	private List<String> getLotesProducaoPedido(JdbcWrapper jdbc, BigDecimal nuPedidoOrigem, BigDecimal codProdPA, String controle, BigDecimal seqnota) throws Exception {
		NativeSql sql = null;
		try {
			List<String> result = new ArrayList<String>();
			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT ");
			sql.appendSql(" IPA.NROLOTE ");
			sql.appendSql(" FROM TPRIPA IPA ");
			sql.appendSql(" INNER JOIN TPRIPROC IPROC ON(IPROC.IDIPROC = IPA.IDIPROC) ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" IPROC.NUNOTA = :NUNOTA ");
			sql.appendSql(" AND IPROC.SEQNOTA = :SEQUENCIA ");
			sql.appendSql(" AND IPA.CODPRODPA = :CODPRODPA ");
			sql.appendSql(" AND IPA.CONTROLEPA = :CONTROLEPA\t ");
			sql.appendSql(" AND IPROC.STATUSPROC NOT IN ('C', 'C2') ");
			sql.setNamedParameter("NUNOTA", nuPedidoOrigem);
			sql.setNamedParameter("CODPRODPA", codProdPA);
			sql.setNamedParameter("CONTROLEPA", ComercialUtils.trimControleEstoque(controle));
			sql.setNamedParameter("SEQUENCIA", seqnota);

			ResultSet rset = sql.executeQuery();

			while (rset.next()) {
				result.add(rset.getString("NROLOTE"));
			}

			return result;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Raises an error when the laudo row has LAUDOVENCIDO = 'S'. With the status-lot parameter on,
	 * it also raises one when DTVALIDADE is null and the second lookup finds no row. When the
	 * first query returns no row, there is no error.
	 */
	private void validaValidadeLaudo(BigDecimal codProd, String controle) throws Exception {
		// The time is cleared so the query compares by date only.
		Timestamp today = TimeUtils.clearTime(TimeUtils.getNow());

		// Validar a data de validade do laudo vinculado ao controle do item antes de inclui-lo
		NativeSql sqlDtLaudo = new NativeSql(jdbcWrapper);
		sqlDtLaudo.loadSql(this.getClass(), "CentralFaturamento_queDtValidLaudo.sql");
		sqlDtLaudo.setNamedParameter("TODAY", today);
		sqlDtLaudo.setNamedParameter("CODPROD", codProd);
		sqlDtLaudo.setNamedParameter("CONTROLE", controle);

		ResultSet rsLaudo = sqlDtLaudo.executeQuery();
		boolean possuiErro = false;
		if (rsLaudo.next()) {
			if (paramUtilizaStatusLote) {
				if (rsLaudo.getTimestamp("DTVALIDADE") == null) {
					NativeSql sqlTGAASL = new NativeSql(jdbcWrapper);
					sqlTGAASL.appendSql("");
					sqlTGAASL.setNamedParameter("CODPROD", codProd);
					sqlTGAASL.setNamedParameter("CONTROLE", controle);

					ResultSet rs = sqlTGAASL.executeQuery();

					possuiErro = !rs.next() ? true : false;
				}
			}

			if (!possuiErro) {
				possuiErro = "S".equals(rsLaudo.getString("LAUDOVENCIDO")) ? true : false;
			}
		}

		if (possuiErro) {
			throw new Exception(String.format("Produto %s com laudo vencido para o Lote/Controle [%s].", codProd, controle));
		}
	}

}
