package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

	public static class Pair<F, S> {
		private F first; //first member of pair
		private S second; //second member of pair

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

	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	private Map<BigDecimal, BigDecimal> cenCusVendPorCodParc;
	private Map<BigDecimal, BigDecimal> naturezaPPGPorCodTipVenda;
	private Map<String, ResumoItemFaturado> resumoOrigemRemessa;

	private Collection<String> produtosContagem;
	private Collection<String> servicosContagem;
	private boolean paramAgruparControle;
	private boolean temItensAProcessar;
	private boolean paramDescIndenizacao;
	private int paramTopBrinde;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;
	private ConfiguracaoFaturamento cfg;

	/**
	 * Returns whether the item may enter the current note and the key it was counted under (empty
	 * when not counted). Updates produtosContagem, servicosContagem and temItensAProcessar as a
	 * side effect.
	 */
	private Pair<Boolean, String> podeIncluir(ResultSet queSomaITE, int totalServicosNota, int totalItensNota) throws Exception {
		String nomeContagem = "";
		boolean result = true;

		//Item de indenização (USOPROD = 'D') com desconto igual ao valor total é incluído sem entrar na contagem.
		if (paramDescIndenizacao && "D".equals(queSomaITE.getString("USOPROD")) && queSomaITE.getDouble("VLRTOT") == queSomaITE.getDouble("VLRDESC") && queSomaITE.getDouble("VLRDESC") != 0) {
			return new Pair(result, nomeContagem);
		}

		/* Se gerou brinde, não atualiza as informações dele na TGFITE.
		 * Primeiro processa os produtos, para depois gerar o brinde */
		if (paramTopBrinde == 0 || !"D".equals(queSomaITE.getString("USOPROD")) || temItensAProcessar) {
			/* O item não pode ser faturado se:
			 * - Estiver no grupo de itens faturados da remessa que não pode mais ser faturado. */
			if ((totalItensNota > 0 || totalServicosNota > 0) && !cfg.isAtualizarQtdAtendida() && cfg.isFaturamentoRemessa()) {
				// Only checked when a limit is set and quantities are not updated during
				// remittance billing; a group marked as no longer billable refuses the item with
				// an empty counting name.
				String keySequenciaFaturada = getKeySequenciaFaturada(queSomaITE);
				if (resumoOrigemRemessa.containsKey(keySequenciaFaturada) && !resumoOrigemRemessa.get(keySequenciaFaturada).podeTentarFaturar()) {
					return new Pair(false, "");
				}
			}

			/* INICIO - RESTRIÇÃO PARA SERVIÇOS */
			if ("S".equals(queSomaITE.getString("USOPROD"))) {
				/* Controla a quantidade de serviços faturados por nota. */
				if (totalServicosNota > 0) {
					nomeContagem = String.valueOf(queSomaITE.getLong("CODPROD"));
					if (!servicosContagem.contains(nomeContagem)) {
						servicosContagem.add(nomeContagem);
					}
					// A limit of zero means no limit. The key is added before the check, so the
					// item that pushes the count past the limit is refused and temItensAProcessar
					// marks that items remain for another note.
					if (totalServicosNota < servicosContagem.size()) {
						this.temItensAProcessar = true;
						result = false;
					}
				}
			} else {
				/* FIM - RESTRIÇÃO PARA SERVIÇOS */

				/* Controla a quantidade de itens por nota; ao agrupar controles, conta por produto/valor unitário. */
				if (totalItensNota > 0) {
					if (paramAgruparControle && !cfg.isFaturarDestinatario()) {
						// Grouping counts by CODPROD followed by VLRUNIT, so the same product at
						// two unit prices takes two slots; without grouping each NUNOTA and
						// SEQUENCIA pair is its own slot.
						nomeContagem = StringUtils.stringZero(queSomaITE.getBigDecimal("CODPROD"), 9) + queSomaITE.getDouble("VLRUNIT");
					} else {
						nomeContagem = StringUtils.stringZero(queSomaITE.getBigDecimal("NUNOTA"), 9)
								+ StringUtils.stringZero(queSomaITE.getBigDecimal("SEQUENCIA"), 9);
					}
					int tipoImpKit = ComercialUtils.getTipoImpressaoItensNota(topFaturaVO.asString("TIPOIMPKIT"), cfg.getSerie());
					boolean ehComponente = "D".equals(queSomaITE.getString("USOPROD"));
					// Counted items by TIPOIMPKIT: 0 counts only non-components, 2 counts every
					// item, 1 counts components and items that are not kits, so a kit parent is
					// left out of the count.
					if (!produtosContagem.contains(nomeContagem) && (((tipoImpKit == 0) && !ehComponente) || (tipoImpKit == 2) || ((tipoImpKit == 1) && (ehComponente || !ehKit(queSomaITE))))) {
						produtosContagem.add(nomeContagem);
					}
					// Keys already in produtosContagem are not counted again, so repeated lines of
					// the same key never push the count past the limit.
					if (totalItensNota < produtosContagem.size()) {
						this.temItensAProcessar = true;
						result = false;
					}
				}
			}

		}

		return new Pair(result, nomeContagem);
	}

	private boolean ehKit(ResultSet queSomaITE) throws SQLException, Exception {
		return ehKit(queSomaITE.getBigDecimal("CODPROD"), queSomaITE.getBigDecimal("NUNOTA"), queSomaITE.getBigDecimal("SEQUENCIA"));
	}

	/**
	 * An item is a kit when TGFVAR links another sequence of the same note back to it. Returns
	 * false when the query yields no row.
	 */
	private boolean ehKit(BigDecimal codProd, BigDecimal nuNota, BigDecimal sequencia) throws SQLException, Exception {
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

		queryVar.setNamedParameter("CODPROD", codProd);
		queryVar.setNamedParameter("NUNOTA", nuNota);
		queryVar.setNamedParameter("SEQUENCIA", sequencia);

		ResultSet rset = null;
		boolean ehKit = false;
		try {
			rset = queryVar.executeQuery();
			if (rset.next()) {
				ehKit = rset.getInt(1) > 0;
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queryVar);
		}
		return ehKit;
	}

	private void processaCabFaturaDestinatario(DynamicVO cabVO) throws Exception {
		cabVO.setProperty("NUMNOTA", this.cabOrigemVO.getProperty("NUMNOTA"));
		cabVO.setProperty("DTENTSAI", cfg.getDtEntSai());
		cabVO.setProperty("DTNEG", cfg.getDtEntSai());
		cabVO.setProperty("DTFATUR", cabVO.asTimestamp("DTMOV"));

		// The recipient becomes the partner only when it differs from the origin partner and is
		// nonzero; CODPARCDEST is cleared so it does not point to itself.
		if ((this.cabOrigemVO.asInt("CODPARC") != this.cabOrigemVO.asInt("CODPARCDEST")) && (this.cabOrigemVO.asInt("CODPARCDEST") != 0)) {
			cabVO.setProperty("CODPARC", this.cabOrigemVO.getProperty("CODPARCDEST"));
			cabVO.setProperty("CODPARCDEST", BigDecimal.ZERO);
		}

		//Atualiza o tipo de negociação conforme o complemento do parceiro e o tipo de movimento.
		BigDecimal codTpv = BigDecimal.ZERO;
		try {
			DynamicVO complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cabVO.getProperty("CODPARC")});
			if ("P-D-V".indexOf(cabVO.asString("TIPMOV")) > -1) {
				if (complementoParcVO.asInt("SUGTIPNEGSAID") != 0) {
					codTpv = complementoParcVO.asBigDecimalOrZero("SUGTIPNEGSAID");
				}
			} else if (("O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1) && (complementoParcVO.asInt("SUGTIPNEGENTR") != 0)) {
				codTpv = complementoParcVO.asBigDecimalOrZero("SUGTIPNEGENTR");
			}
		} catch (FinderException e) {
			//sem complemento do parceiro, codTpv fica zero.
		}

		// DHTIPVENDA is refreshed only when the negotiation type actually changes.
		if (cabVO.asInt("CODTIPVENDA") != codTpv.intValue()) {
			cabVO.setProperty("CODTIPVENDA", codTpv);
			cabVO.setProperty("DHTIPVENDA", getDataTpv(codTpv));
		}

		// codTpv stays zero when TIPMOV matches neither group or the suggested type is zero, and
		// zero is cached like any other key.
		if (naturezaPPGPorCodTipVenda.containsKey(codTpv)) { //Se tiver, obtem a natureza já registrada para o tipo de negociação.
			cabVO.setProperty("CODNAT", naturezaPPGPorCodTipVenda.get(codTpv));
		} else { //Se não tiver, busca a natureza padrão nas parcelas de pagamento.
			FinderWrapper ppgsFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ? AND this.CODNATPAD <> 0", new Object[]{codTpv});
			// Ordered by PRAZO first, so the nature comes from the shortest-term installment rule
			// found.
			ppgsFinder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
			Collection<?> ppgs = dwfEntityFacade.findByDynamicFinderAsVO(ppgsFinder);
			BigDecimal codNatPad = null;
			if (!ppgs.isEmpty()) { //Se tiver alguma ParcelaPagamento com alguma Natureza, então obtem alguma.
				DynamicVO ppgVO = (DynamicVO) ppgs.iterator().next();
				codNatPad = ppgVO.asBigDecimal("CODNATPAD");
				cabVO.setProperty("CODNAT", codNatPad);
			}
			// A null is stored when no default nature exists, so later notes with the same codTpv
			// skip the lookup and leave CODNAT as it was.
			naturezaPPGPorCodTipVenda.put(codTpv, codNatPad); //Independente se achou ou não, então registra esse codTpv.
		}
		//FIM BLOCO

		cabVO.setProperty("CODVEND", cfg.vendedor);

		//Sempre zera os totais do cabeçalho.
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
		// A null or zero destination partner keeps the CODPARC already on the header.
		if (BigDecimalUtil.getValueOrZero(cfg.getCodParcDestino()).intValue() != 0) {
			cabVO.setProperty("CODPARC", cfg.getCodParcDestino());
		}
	}

	private void processaCabFaturaTransbordo(DynamicVO cabVO) throws Exception {
		BigDecimal codTipVenda = null;
		DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{cfg.getCodParcDestino()});

		// Intercompany transfers keep the origin negotiation type; other routes require a
		// destination partner with a suggested outgoing type, or an error is raised.
		if (cfg.isInterCompany()) {
			codTipVenda = cabOrigemVO.asBigDecimal("CODTIPVENDA");
			cabVO.setProperty("NUTRANSF", cfg.getNuTransf());
		} else {
			cabVO.setProperty("ORDEMCARGA", cfg.getOrdemCarga());

			//Verifica se o codParcDestino é nulo, caso seja, retorna msg de erro.
			if (cfg.getCodParcDestino() == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04674", new Exception("Parceiro de destino da rota n\u00e3o informado."));
			}

			//Complemento do parceiro de destino; fica nulo se não for encontrado.
			DynamicVO cplParcVO = null;
			try{
				cplParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cfg.getCodParcDestino()});
			}catch(FinderException e){
			}

			//Se cplParcVO for nulo ou SUGTIPNEGSAID não foi informado, retorna mensagem de erro.
			if(cplParcVO == null || cplParcVO.getProperty("SUGTIPNEGSAID") == null){
				throw SKError.registry(TSLevel.ERROR, "CORE_E04675", new Exception("Tipo de negocia\u00e7\u00e3o n\u00e3o informado no parceiro para destino da rota."));
			}

			//Vincula o SUGTIPNEGSAID à variável codTipVenda
			BigDecimal sugTipNegSaid = cplParcVO.asBigDecimal("SUGTIPNEGSAID");
			codTipVenda = sugTipNegSaid;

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

		/* Centro de custo do vendedor guardado por parceiro de destino, para evitar buscas repetidas. */
		if (cenCusVendPorCodParc.containsKey(cfg.codParcDestino)) { //Se tiver, obtem o centro de custo já registrado para o parceiro.
			cabVO.setProperty("CODCENCUS", cenCusVendPorCodParc.get(cfg.codParcDestino));
		} else { //Se não tiver, busca o centro de custo padrão de um vendedor ativo do parceiro.
			Collection<?> vendedores = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Vendedor", "this.CODVEND <> 0 and this.CODPARC = ? and this.ATIVO = 'S'", new Object[]{cfg.codParcDestino}));
			BigDecimal codCenCusPad = null;
			if (!vendedores.isEmpty()) { //Se tiver algum vendedor com esse parceiro, então obtem o centro de custo dele.
				DynamicVO vendVO = (DynamicVO) vendedores.iterator().next();
				codCenCusPad = vendVO.asBigDecimal("CODCENCUSPAD");
				cabVO.setProperty("CODCENCUS", codCenCusPad);
			}
			// A null cost center is cached too, so partners without an active salesperson are not
			// queried again and CODCENCUS stays untouched.
			cenCusVendPorCodParc.put(cfg.codParcDestino, codCenCusPad); //Independente se achou ou não, então registra esse codParcDestino.
		}
	}

	private void incluiPrevisaoEntrega(DynamicVO cabVO) throws Exception {
		Collection<DynamicVO> previsaoEntregaVOs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("PrevisaoEntrega", "this.NUNOTA = ? AND SEQUENCIA IN (SELECT SEQUENCIAORIG FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = this.NUNOTA AND VAR.NUNOTA = ?)", new Object[]{cabOrigemVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUNOTA")}));
		// One value object is reused for every copy; each pass overwrites every field it sets
		// before createEntity, so a field set in one pass must be set in all.
		DynamicVO previsaoVONova = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PrevisaoEntrega");

		NativeSql query = new NativeSql(jdbcWrapper);
		query.appendSql(" SELECT ");
		query.appendSql("    SEQUENCIA ");
		query.appendSql(" FROM ");
		query.appendSql("    TGFVAR ");
		query.appendSql(" WHERE ");
		// NOTA is fixed for the whole loop; only the order and its sequence change per forecast.
		query.appendSql("    NUNOTA = :NOTA ");
		query.appendSql("    AND NUNOTAORIG = :PEDIDO ");
		query.appendSql("    AND SEQUENCIAORIG = :SEQUENCIAPEDIDO ");
		query.setNamedParameter("NOTA", cabVO.asBigDecimal("NUNOTA"));
		query.setReuseStatements(true);

		for (DynamicVO previsaoEntregaVO : previsaoEntregaVOs) {
			query.setNamedParameter("PEDIDO", previsaoEntregaVO.asBigDecimal("NUNOTA"));
			query.setNamedParameter("SEQUENCIAPEDIDO", previsaoEntregaVO.asBigDecimal("SEQUENCIA"));

			ResultSet rs = query.executeQuery();
			// Each delivery forecast of the order must map through TGFVAR to a sequence of the new
			// note, otherwise copying stops with an error.
			if (!rs.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04676", new IllegalStateException(
						"Erro interno: N\u00e3o \u00e9 poss\u00edvel copiar a previs\u00e3o de entrega (TGFDTP). A liga\u00e7\u00e3o (TGFVAR) entre Pedido e Nota de entrega futura n\u00e3o foi localizada."));
			}
			previsaoVONova.setProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
			// Closed before the next executeQuery because the statement is reused across
			// iterations.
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
}
