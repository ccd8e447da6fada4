package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralFaturamento {
	private Collection<String> produtosContagem;
	private Collection<String> servicosContagem;
	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private JdbcWrapper jdbcWrapper;
	private Map<BigDecimal, BigDecimal> cenCusVendPorCodParc;
	private Map<BigDecimal, BigDecimal> naturezaPPGPorCodTipVenda;

	private boolean paramAgruparControle;
	private boolean paramDescIndenizacao;
	private boolean temItensAProcessar;
	private int paramTopBrinde;
	private Map<String, ResumoItemFaturado> resumoOrigemRemessa;

	/**
	 * Verifica se o item pode ser incluído na nota, respeitando a quantidade máxima de produtos e serviços por nota.
	 */
	private Pair<Boolean, String> podeIncluir(ResultSet queSomaITE, int totalServicosNota, int totalItensNota) throws Exception {
		// The second value of the returned Pair is the key that was counted. It stays empty when
		// no key applies.
		String nomeContagem = "";
		boolean result = true;

		/* Componente com desconto igual ao valor total (indenização): é incluído sem entrar na contagem. */
		if (this.paramDescIndenizacao && "D".equals(queSomaITE.getString("USOPROD"))
				&& (queSomaITE.getDouble("VLRTOT") == queSomaITE.getDouble("VLRDESC") && queSomaITE.getDouble("VLRDESC") != 0d)) {
			return new Pair<>(result, nomeContagem);
		}

		/*Quando nota estiver com a Top de Brinde Faturamento, o item de Uso "D" deve ser ignorado justamente para não
		contar ele no total dos produtos a serem faturados */
		if (paramTopBrinde == 0 || !"D".equals(queSomaITE.getString("USOPROD")) || temItensAProcessar) {
			// This runs before any counting, so a remessa sequence with nothing left to bill is
			// refused without taking a slot. It applies only when a product or service limit is
			// set.
			if ((totalItensNota > 0 || totalServicosNota > 0)
					/* Em faturamento de remessa, não inclui sequências que não têm saldo a faturar. */
					&& !cfg.isAtualizarQtdAtendida() && cfg.isFaturamentoRemessa()) {

				String keySequenciaFaturada = this.getKeySequenciaFaturada(queSomaITE);

				if (this.resumoOrigemRemessa.containsKey(keySequenciaFaturada) && !this.resumoOrigemRemessa.get(keySequenciaFaturada).podeTentarFaturar()) {
					return new Pair<>(false, "");
				}
			}

			if ("S".equals(queSomaITE.getString("USOPROD"))) {
				if (totalServicosNota > 0) {
					nomeContagem = String.valueOf(queSomaITE.getLong("CODPROD"));
					if (!this.servicosContagem.contains(nomeContagem)) {
						this.servicosContagem.add(nomeContagem);
					}
					// The rejected code stays in the set. With a limit of 3, the fourth distinct
					// CODPROD makes the size 4 > 3, so the item is refused and temItensAProcessar
					// tells the caller another note is needed.
					if (totalServicosNota < this.servicosContagem.size()) {
						this.temItensAProcessar = true;
						result = false;
					}
				}
			} else if (totalItensNota > 0) {
				if (this.paramAgruparControle && !cfg.isFaturarDestinatario()) {
					// When grouping by control, lines with the same product and unit price share
					// one key and take one slot. Otherwise each NUNOTA plus SEQUENCIA pair is its
					// own key.
					nomeContagem = StringUtils.stringZero(queSomaITE.getBigDecimal("CODPROD"), 9) + queSomaITE.getDouble("VLRUNIT");
				} else {
					nomeContagem = StringUtils.stringZero(queSomaITE.getBigDecimal("NUNOTA"), 9) + StringUtils.stringZero(queSomaITE.getBigDecimal("SEQUENCIA"), 9);
				}

				int tipoImpKit = ComercialUtils.getTipoImpressaoItensNota(topFaturaVO.asString("TIPOIMPKIT"), cfg.getSerie());
				boolean ehComponente = "D".equals(queSomaITE.getString("USOPROD"));
				// Which lines take a slot depends on TIPOIMPKIT. With 0, only non-component lines
				// count. With 2, every line counts. With 1, components and lines that are not kits
				// count. ehKit runs its query only under mode 1, for a non-component whose key is
				// not already counted.
				if (!produtosContagem.contains(nomeContagem) && (((tipoImpKit == 0 && !ehComponente)
						|| (tipoImpKit == 2))
						|| (tipoImpKit == 1 && (ehComponente || !ehKit(queSomaITE))))) {
					produtosContagem.add(nomeContagem);
				}
				// The limit counts distinct keys, not lines. Repeated keys never push the count
				// past totalItensNota.
				if (totalItensNota < this.produtosContagem.size()) {
					this.temItensAProcessar = true;
					result = false;
				}
			}
		}

		return new Pair<>(result, nomeContagem);
	}

	/**
	 * The line counts as a kit when TGFVAR links it to itself within the same note (NUNOTA equal
	 * to NUNOTAORIG).
	 */
	private boolean ehKit(ResultSet queSomaITE) throws SQLException, Exception {
		NativeSql queryVar = new NativeSql(jdbcWrapper);
		queryVar.appendSql(" SELECT COUNT( 1 ) ");
		queryVar.appendSql(" FROM   TGFITE ");
		queryVar.appendSql(" WHERE  TGFITE.NUNOTA = :NUNOTA AND ");
		queryVar.appendSql("        TGFITE.CODPROD = :CODPROD AND ");
		queryVar.appendSql("        TGFITE.SEQUENCIA = :SEQUENCIA AND ");
		queryVar.appendSql("        EXISTS ");
		queryVar.appendSql("        ( SELECT VAR.SEQUENCIAORIG ");
		queryVar.appendSql("          FROM   TGFVAR VAR ");
		queryVar.appendSql("          WHERE  VAR.NUNOTA = :NUNOTA AND ");
		queryVar.appendSql("                 VAR.NUNOTAORIG = :NUNOTA AND ");
		queryVar.appendSql("                 VAR.SEQUENCIAORIG = :SEQUENCIA ) ");

		queryVar.setReuseStatements(true);
		queryVar.setNamedParameter("CODPROD", queSomaITE.getBigDecimal("CODPROD"));
		queryVar.setNamedParameter("NUNOTA", queSomaITE.getBigDecimal("NUNOTA"));
		queryVar.setNamedParameter("SEQUENCIA", queSomaITE.getBigDecimal("SEQUENCIA"));

		ResultSet rset = null;
		boolean ehKit = false;
		try {
			rset = queryVar.executeQuery();
			if (rset.next()) {
				ehKit = (rset.getInt(1) > 0);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queryVar);
		}
		return ehKit;

	}

	private void processaCabFaturaDestinatario(DynamicVO cabVO) throws Exception {
		cabVO.setProperty("NUMNOTA", cabOrigemVO.getProperty("NUMNOTA"));
		cabVO.setProperty("DTENTSAI", cfg.getDtEntSai());
		cabVO.setProperty("DTNEG", cfg.getDtEntSai());
		// DTFATUR copies the DTMOV already on the new header, so DTMOV must be set before this
		// call.
		cabVO.setProperty("DTFATUR", cabVO.asTimestamp("DTMOV"));

		// Usa o parceiro destinatário da origem como parceiro da nota.
		if ((cabOrigemVO.asInt("CODPARC") != cabOrigemVO.asInt("CODPARCDEST")) && (cabOrigemVO.asInt("CODPARCDEST") != 0)) {
			cabVO.setProperty("CODPARC", cabOrigemVO.getProperty("CODPARCDEST"));
			cabVO.setProperty("CODPARCDEST", BigDecimal.ZERO);
		}

		// Atualiza tipo de negociação de acordo com a sugestão de tipo de negociação cadastrada no parceiro.
		BigDecimal codTpv = BigDecimal.ZERO;
		try {
			DynamicVO complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cabVO.getProperty("CODPARC")});
			// TIPMOV P, D or V takes the outgoing suggestion and O, C or E the incoming one. Any
			// other type keeps zero.
			if ("P-D-V".indexOf(cabVO.asString("TIPMOV")) > -1) {
				if (complementoParcVO.asInt("SUGTIPNEGSAID") != 0) {
					codTpv = complementoParcVO.asBigDecimalOrZero("SUGTIPNEGSAID");
				}
			} else if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1) {
				if (complementoParcVO.asInt("SUGTIPNEGENTR") != 0) {
					codTpv = complementoParcVO.asBigDecimalOrZero("SUGTIPNEGENTR");
				}
			}
		} catch (FinderException e) {
		}

		if (cabVO.asInt("CODTIPVENDA") != codTpv.intValue()) {
			cabVO.setProperty("CODTIPVENDA", codTpv);
			cabVO.setProperty("DHTIPVENDA", getDataTpv(codTpv));
		}

		// Define a natureza associada a parcela de pagamento de acordo com o tipo de negociação.
		if (this.naturezaPPGPorCodTipVenda.containsKey(codTpv)) {
			cabVO.setProperty("CODNAT", this.naturezaPPGPorCodTipVenda.get(codTpv));
		} else {
			FinderWrapper ppgsFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ? AND this.CODNATPAD <> 0", new Object[]{codTpv});
			// Only the first row is used, so the shortest PRAZO wins, with ties broken by the
			// remaining columns.
			ppgsFinder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
			Collection<?> ppgs = dwfEntityFacade.findByDynamicFinderAsVO(ppgsFinder);
			BigDecimal codNatPad = null;
			if (!ppgs.isEmpty()) {
				DynamicVO ppgVO = ((DynamicVO) ppgs.iterator().next());
				codNatPad = ppgVO.asBigDecimal("CODNATPAD");
				cabVO.setProperty("CODNAT", codNatPad);
			}
			this.naturezaPPGPorCodTipVenda.put(codTpv, codNatPad);
		}

		// Se for faturamento para destinatário não devemos trazer estes valores do cabeçalho de origem
		cabVO.setProperty("CODVEND", cfg.vendedor);
		cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
		cabVO.setProperty("VLRFRETE", BigDecimal.ZERO);
		cabVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESTAQUE", BigDecimal.ZERO);
		cabVO.setProperty("VLRSEG", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMSSEG", BigDecimal.ZERO);
		cabVO.setProperty("VLREMB", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMSEMB", BigDecimal.ZERO);
		cabVO.setProperty("IPIEMB", BigDecimal.ZERO);
		cabVO.setProperty("BASEICMSFRETE", BigDecimal.ZERO);
		cabVO.setProperty("ICMSFRETE", BigDecimal.ZERO);
	}

	private void processaCabFaturaParcMatriz(DynamicVO cabVO) throws Exception {
		// A null or zero destination partner leaves CODPARC as it came from the origin.
		if (BigDecimalUtil.getValueOrZero(cfg.getCodParcDestino()).intValue() != 0) {
			cabVO.setProperty("CODPARC", cfg.getCodParcDestino());
		}
	}

	private void processaCabFaturaTransbordo(DynamicVO cabVO) throws Exception {
		BigDecimal codTipVenda = null;

		DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{cfg.getCodParcDestino()});

		// Intercompany keeps the origin negotiation type. Otherwise the route destination and its
		// SUGTIPNEGSAID are required, and their absence aborts the header.
		if (cfg.isInterCompany()) {
			codTipVenda = cabOrigemVO.asBigDecimal("CODTIPVENDA");
			cabVO.setProperty("NUTRANSF", cfg.getNuTransf());
		} else {
			cabVO.setProperty("ORDEMCARGA", cfg.getOrdemCarga());
			if (cfg.getCodParcDestino() == null) {
				throw new Exception("Parceiro de destino da rota não informado.");
			}

			DynamicVO cplParcVO = null;
			try {
				cplParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cfg.getCodParcDestino()});
			} catch (FinderException e) {
				// Dados não encontrados
			}

			if ((cplParcVO == null) || (cplParcVO.getProperty("SUGTIPNEGSAID") == null)) {
				throw new Exception("Tipo de negociação não informado no parceiro para destino da rota.");
			} else {
				codTipVenda = cplParcVO.asBigDecimal("SUGTIPNEGSAID");
			}
		}

		cabVO.setProperty("CODPARC", cfg.getCodParcDestino());
		cabVO.setProperty("CODEMP", cfg.getCodEmpOrdemCarga());
		cabVO.setProperty("CODEMPNEGOC", cfg.getCodEmpOrdemCarga());
		cabVO.setProperty("SEQCARGA", cfg.getSeqCarga());
		cabVO.setProperty("CODPARCTRANSP", cfg.getCodParcTransportadora());
		cabVO.setProperty("CODVEND", parcVO.getProperty("CODVEND"));
		cabVO.setProperty("CODTIPVENDA", codTipVenda);
		cabVO.setProperty("DHTIPVENDA", getDataTpv(codTipVenda));
		cabVO.setProperty("CODVEICULO", cfg.getCodVeiculo());

		// This caches the default cost center of the destination's first active seller, storing
		// null when there is none.
		if (this.cenCusVendPorCodParc.containsKey(cfg.codParcDestino)) {
			cabVO.setProperty("CODCENCUS", this.cenCusVendPorCodParc.get(cfg.codParcDestino));
		} else {
			Collection<?> vendedores = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("Vendedor", "this.CODVEND <> 0 and this.CODPARC = ? and this.ATIVO = 'S'", new Object[]{cfg.codParcDestino}));
			BigDecimal codCenCusPad = null;
			if (!vendedores.isEmpty()) {
				DynamicVO vendVO = ((DynamicVO) vendedores.iterator().next());
				codCenCusPad = vendVO.asBigDecimal("CODCENCUSPAD");
				cabVO.setProperty("CODCENCUS", codCenCusPad);
			}
			this.cenCusVendPorCodParc.put(cfg.codParcDestino, codCenCusPad);
		}
	}

	/**
	 * Copia a previsão de entrega (TGFDTP) do pedido de origem para a nota gerada, localizando a sequência da nota pela ligação TGFVAR.
	 */
	private void incluiPrevisaoEntrega(DynamicVO cabVO) throws Exception {
		// Each delivery forecast of the order is recreated on the new note under the note sequence
		// that TGFVAR links to the order sequence.
		Collection<DynamicVO> previsaoEntregaVOs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("PrevisaoEntrega",
				"this.NUNOTA = ?", new Object[]{cabOrigemVO.asBigDecimal("NUNOTA")}));
		DynamicVO previsaoVONova = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PrevisaoEntrega");

		NativeSql query = new NativeSql(jdbcWrapper);
		query.appendSql(" SELECT ");
		query.appendSql("    SEQUENCIA ");
		query.appendSql(" FROM ");
		query.appendSql("    TGFVAR ");
		query.appendSql(" WHERE ");
		query.appendSql("    NUNOTA = :NOTA ");
		query.appendSql("    AND NUNOTAORIG = :PEDIDO ");
		query.appendSql("    AND SEQUENCIAORIG = :SEQUENCIAPEDIDO ");
		query.setNamedParameter("NOTA", cabVO.asBigDecimal("NUNOTA"));
		// One statement serves every forecast, with only PEDIDO and SEQUENCIAPEDIDO rebound. It is
		// released after the loop.
		query.setReuseStatements(true);

		for (DynamicVO previsaoEntregaVO : previsaoEntregaVOs) {
			query.setNamedParameter("PEDIDO", previsaoEntregaVO.asBigDecimal("NUNOTA"));
			query.setNamedParameter("SEQUENCIAPEDIDO", previsaoEntregaVO.asBigDecimal("SEQUENCIA"));
			ResultSet rs = query.executeQuery();
			if (!rs.next()) {
				throw new IllegalStateException("Erro interno: Não é possível copiar a previsão de entrega (TGFDTP). A ligação (TGFVAR) entre Pedido e Nota de entrega futura não foi localizada.");
			}
			previsaoVONova.setProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
			rs.close();

			previsaoVONova.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			previsaoVONova.setProperty("SEQPREV", previsaoEntregaVO.asBigDecimal("SEQPREV"));
			previsaoVONova.setProperty("DTPREV", previsaoEntregaVO.asTimestamp("DTPREV"));
			previsaoVONova.setProperty("QTD", previsaoEntregaVO.asBigDecimal("QTD"));
			previsaoVONova.setProperty("QTDENTREGUE", previsaoEntregaVO.asBigDecimal("QTDENTREGUE"));
			dwfEntityFacade.createEntity("PrevisaoEntrega", (EntityVO) previsaoVONova);
		}
		NativeSql.releaseResources(query);
	}

	/**
	 * Pair is an immutable holder of two values, used here for the inclusion result and its
	 * counting key.
	 */
	public static class Pair<F, S> {
		private F first;
		private S second;

		public Pair(F first, S second) {
			this.first = first;
			this.second = second;
		}

		public F getFirst() {
			return first;
		}

		public S getSecond() {
			return second;
		}
	}
}
