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
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

public class CentralFaturamento
{
	private ConfiguracaoFaturamento cfg;
	private DynamicVO contatoFaturamentoParceiroVO;
	private DynamicVO parceiroFaturamentoVO;
	private DynamicVO cabFaturamentoParceiroVO;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	private boolean paramEstoqueMenosReserva;
	private Timestamp ultimaDtValidade;
	private BigDecimal paramCodLocalFatFIFO;
	private BigDecimal paramQtdDiasValidadeLaudoPai;
	private boolean paramInibeValidacaoMP;
	private boolean paramIgnorarValidacaoEstoqueLoteAutomatico;
	private boolean paramFaturamentoPorContato;
	private boolean paramCalculaQtdeMinimaLoteFaturamento;
	
	
	/**
	 * Filters for the lot stock lookups. codLocal zero stands for the FIFO billing local;
	 * multiControles, when filled, lists the candidate lots.
	 */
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
		public BigDecimal quantidadeUnidadeAlt;
		public String divideMultiplica;
		public String codVolAlt;
		public boolean calculaQtdeMinimaLoteAutomatico;
	}
	
	/**
	 * Restricts TGFITE rows to notes of the billed partner whose delivery address matches. If
	 * ENTREGAENDCONTATO is 'N' or null, the partner's own address is used; if 'S', the note
	 * contact's address is used. TGFITE must appear unaliased in the outer query.
	 * cabFaturamentoParceiroVO and parceiroFaturamentoVO must be set.
	 */
	private void inserirFiltroEnderecoEntrega(StringBuffer sb) throws Exception {
		if (isFaturamentoPorEnderecoEntrega()) {
			// Without a contact, zero and "0" equal the nullValue defaults below, so only contacts
			// with no address match.
			BigDecimal codEnd = contatoFaturamentoParceiroVO != null ? contatoFaturamentoParceiroVO.asBigDecimalOrZero("CODEND") : BigDecimal.ZERO;
			BigDecimal codBai = contatoFaturamentoParceiroVO != null ? contatoFaturamentoParceiroVO.asBigDecimalOrZero("CODBAI") : BigDecimal.ZERO;
			String numEnd = (contatoFaturamentoParceiroVO != null && contatoFaturamentoParceiroVO.asString("NUMEND") != null) ? contatoFaturamentoParceiroVO.asString("NUMEND") : "0";
			
			StringBuffer sbWhere = new StringBuffer();
			sbWhere.append(" AND EXISTS (");
			sbWhere.append("    SELECT 1");
			sbWhere.append("    FROM TGFCAB CAB");
			sbWhere.append("      INNER JOIN TGFPAR PAR ON(PAR.CODPARC = CAB.CODPARC)");
			sbWhere.append("      LEFT JOIN TGFCTT CTT ON(CTT.CODPARC = PAR.CODPARC AND CTT.CODCONTATO = CAB.CODCONTATO)");
			sbWhere.append("    WHERE");
			sbWhere.append("      CAB.NUNOTA = TGFITE.NUNOTA");
			sbWhere.append("      AND CAB.CODPARC = ").append(String.valueOf(cabFaturamentoParceiroVO.asInt("CODPARC")));
			sbWhere.append( " \t  AND ((nullValue(PAR.ENTREGAENDCONTATO,'N') = 'N'");
			sbWhere.append( " \t        AND nullValue(PAR.CODEND,0) = ").append(parceiroFaturamentoVO.asBigDecimalOrZero("CODEND"));
			sbWhere.append("            AND nullValue(PAR.CODBAI,0) = ").append(parceiroFaturamentoVO.asBigDecimalOrZero("CODBAI"));
			// aspas simples duplicadas para o numero do endereco entrar como literal SQL
			sbWhere.append("            AND nullValue(PAR.NUMEND,'0') = '").append(parceiroFaturamentoVO.asString("NUMEND")!=null?parceiroFaturamentoVO.asString("NUMEND").replace("'", "''"):"0").append("'");
			sbWhere.append("           )");
			sbWhere.append("\t\t  OR (nullValue(PAR.ENTREGAENDCONTATO,'N') = 'S'");
			sbWhere.append("            AND nullValue(CTT.CODEND,0) = ").append(codEnd);
			sbWhere.append("\t\t\tAND nullValue(CTT.CODBAI,0) = ").append(codBai);
			sbWhere.append("\t\t\tAND nullValue(CTT.NUMEND,'0') = '").append(numEnd.replace("'", "''")).append("'");
			sbWhere.append("\t\t  ))) ");
			
			sb.append(sbWhere.toString());
		}
	}

	/**
	 * Applies only when billing per partner, the per-contact parameter is on, the header has a
	 * nonzero contact and the origin TIPMOV is 'P'. The outer query must alias TGFCAB as CAB.
	 */
	private void inserirFiltroPorContato(StringBuffer sb) throws Exception {
		if(cfg.isFaturarPorParceiro() && paramFaturamentoPorContato && cabFaturamentoParceiroVO.asBigDecimalOrZero("CODCONTATO").intValue() != 0
				&& cabOrigemVO!=null && "P".equals(cabOrigemVO.asString("TIPMOV"))) {
			sb.append(" AND CAB.CODCONTATO = ").append(String.valueOf(cabFaturamentoParceiroVO.asBigDecimal("CODCONTATO"))).append(" ");
		}
	}

	//FIXME: refatorar esse metodo
	private void ajustarSegundaFase(DynamicVO cabVO) {
	    Exception updateException=new IllegalStateException("Erro SNK9898: Favor entrar em contato com nosso suporte");
		throw (IllegalStateException) SKError.registry(TSLevel.ERROR , "CORE_E04640", updateException);
	}

	/**
	 * A zero or null conta1 leaves the financial rows untouched. The conta2 check runs only after
	 * conta1 has been written to every row.
	 */
	private void alterarContas(BigDecimal nuNota) throws Exception {
		int c1 = BigDecimalUtil.getValueOrZero(cfg.getConta1()).intValue();
		int c2 = BigDecimalUtil.getValueOrZero(cfg.getConta2()).intValue();
		
		if (c1 != 0) {
			DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { cfg.getConta1() });
			
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("Financeiro",	"this.NUNOTA = ?", new Object[] { nuNota }));
			
			Iterator<?> ite = financeiros.iterator();
			while(ite.hasNext()) {
				PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
				// Accounts not marked EXCLUSIVA 'S' may be used by any company.
				if ("S".equals(contaVO.asString("EXCLUSIVA")) && finVO.asInt("CODEMP") != contaVO.asInt("CODEMP")) {
					Exception domainException=new Exception("Conta exclusiva de outra empresa");
					throw (Exception) SKError.registry(TSLevel.ERROR , "CORE_E04641", domainException);
				}
				finVO.setProperty("CODCTABCOINT", cfg.getConta1());
				finVO.setProperty("CODBCO", contaVO.asBigDecimal("CODBCO"));
				financeiroEntity.setValueObject((EntityVO) finVO);
			}
		}
		
		if (c2 != 0 && c2 != c1) {
		    Exception domainException=new Exception("Erro SNK9898: Contas diferentes não suportado. Entre em contato com nosso suporte");
			throw (Exception) SKError.registry(TSLevel.ERROR , "CORE_E04642", domainException);
		}
	}

	
	/**
	 * Copies the bank account in the current rset row onto the note's financial rows. GNRE ST and
	 * FCP ST title types, and any type listed in TGFFPI for the partner's UF, are skipped.
	 */
	private void atualizaComContaPedido(ResultSet rset, DynamicVO cabVO)
			throws Exception {
		// A null parameter becomes 0, so type 0 is then excluded.
		int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
		int tipTitGnreFcpSt = cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");

		Collection<?> financeiros = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("Financeiro",
						"this.NUNOTA = ? AND this.CODTIPTIT NOT IN (?, ?)"
								+ "\t\t\t\tAND NOT EXISTS (SELECT 1 "
								+ "\t\t\t\t\t\t\t\tFROM TGFFPI FPI "
								+ "\t\t\t\t\t\t\t\tWHERE FPI.CODTIPTIT = this.CODTIPTIT"
								+ "\t\t\t\t\t\t\t\tAND FPI.CODUF = ?) ",
						new Object[] { cabVO.asBigDecimal("NUNOTA"),
								tipTitGNREST, tipTitGnreFcpSt, cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.CODUF")}));
		Iterator<?> ite = financeiros.iterator();
		while(ite.hasNext())
		{
			PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite
					.next();
			DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

			finVO.setProperty("CODCTABCOINT", rset.getBigDecimal("CODCTABCOINT"));
			finVO.setProperty("CODBCO", rset.getBigDecimal("CODBCO"));
			financeiroEntity.setValueObject((EntityVO) finVO);
		}
	}

	/**
	 * Removes only pending requests for this event: nothing released yet, not rejected, raised on
	 * the header or item table.
	 */
	private void apagaSolicitacoEvento(BigDecimal nuNota, int evento)
			throws Exception {
		dwfEntityFacade
				.removeByCriteria(new FinderWrapper(
						"LiberacaoLimite",
						"this.NUCHAVE = ? and this.TABELA IN ('TGFCAB','TGFITE') and this.VLRLIBERADO = 0 and this.EVENTO = ? and this.REPROVADO = 'N'",
						new Object[] { nuNota, BigDecimal.valueOf(evento) }));
	}

	/**
	 * Runs only when the TOP blocks expired stock. The FIFO billing local is sent as zero, so any
	 * local is searched. No lot found means no error.
	 */
	private void validarLoteVencido(DynamicVO itemVO) throws Exception {
		if(topFaturaVO.asBoolean("BLOQESTVENC")) {
			BigDecimal codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");
			if(codLocal.intValue() == paramCodLocalFatFIFO.intValue()) {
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
			
			// compareOnlyDates ignores the time, so a lot expiring today is still accepted.
			if ((mapResultado != null) && (TimeUtils.compareOnlyDates((Timestamp) mapResultado.get("DTVAL"), TimeUtils.getNow()) < 0)) {
					Exception erro = new Exception(String.format("Produto %s com data de validade vencida para o Lote/Controle [%s].", itemVO.asBigDecimal("CODPROD"), (String) mapResultado.get("CONTROLE")));
					throw (Exception) SKError.registry(TSLevel.ERROR , "CORE_E04643", erro);
			}
		}
	}

	// Indica se deve considerar incluir os lotes lidos pela conferência.
	private boolean isLoteDaConferencia() throws Exception {
		
		// No conference configuration means conference lots are not used.
		ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
		return (confHelper.getConfiguracaoConferencia() == null ? false : confHelper.getConfiguracaoConferencia().asBoolean("EXPLODIRLOTE"));
	}
//FIXME: refatorar esse metodo
	private boolean atualizaControle(
			String campoQtd,
			DynamicVO itemVO,
			DynamicVO prodVO,
			ResultSet queSomaIte,
			DynamicVO cabVO) throws Exception {
		// Picks a stock lot for the item and writes its CONTROLE onto itemVO. Returns false only
		// when the lot covers part of QTDNEG. In that case the item keeps the covered quantity,
		// and the remainder goes back into queSomaIte's campoQtd and VLRTOT columns so the caller
		// can bill it in another pass.
		BigDecimal estoque = BigDecimal.ZERO;
		boolean result = true;
		
		// O local FIFO de faturamento nao restringe o local na busca do estoque dos lotes
		BigDecimal codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");
		if(codLocal.intValue() == paramCodLocalFatFIFO.intValue()) {
			codLocal = BigDecimal.ZERO;
		}
		ParamsEstControle params = new ParamsEstControle();
		params.paramCodLocalFatFIFO = paramCodLocalFatFIFO;
		params.paramEstoqueMenosReserva = paramEstoqueMenosReserva;
		params.paramQtdDiasValidadeLaudoPai = paramQtdDiasValidadeLaudoPai;
		params.codProd =  itemVO.asBigDecimal("CODPROD");
		params.codLocal = codLocal;
		params.codEmp = itemVO.asBigDecimal("CODEMP");
		params.validaVencimentoLaudoEst = topFaturaVO.asBoolean("VALVCTLAUDOEST");
		params.statusLote = EstoqueHelpper.getStatusLote(itemVO.asString("STATUSLOTE"));
		
		params.calculaQtdeMinimaLoteAutomatico = paramCalculaQtdeMinimaLoteFaturamento;
	
		// With an alternative volume, the conversion factor and divide/multiply rule go to the
		// stock query so stock is measured in the item's unit.
		if (isVolumeAlternativo(itemVO, prodVO)) {
			DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(
					itemVO.asBigDecimal("CODPROD"),
					itemVO.asString("CODVOL"),
					itemVO.asString("CONTROLE"));

			params.codVolAlt = itemVO.asString("CODVOL");
			params.divideMultiplica = volAltVO.asString("DIVIDEMULTIPLICA");
			params.quantidadeUnidadeAlt = volAltVO.asBigDecimalOrZero("QUANTIDADE");
		}


		Map<String, Object> mapResultado = null;

		
		ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
		boolean considerarLoteDaConferencia = (confHelper.getConfiguracaoConferencia() == null ? false : confHelper.getConfiguracaoConferencia().asBoolean("EXPLODIRLOTE"));

		
		
		// When the conference explodes lots, a lot missing from stock is an error and does not
		// fall back to the other lookups.
		if (considerarLoteDaConferencia) {
			mapResultado = getLoteConferencia(jdbcWrapper, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("QTDNEG"), params);
			if (mapResultado == null) {
				Exception domainException=new MGEModelException(String.format("A Configuração de Conferência do <b>Pedido Nro Único %s</b> está marcada para 'Detalhar lote pela conferência' e o <b>Produto %s</b> foi conferido com <b>Lote %s</b>, mas não encontramos estoque desse lote no <b>Local %s</b> que foi informado no pedido. Verifique se o Produto e/ou Grupo de Produtos está configurado para validar estoque.", cabOrigemVO.asBigDecimal("NUNOTA"), params.codProd, params.controle, params.codLocal));
				throw (MGEModelException) SKError.registry(TSLevel.ERROR , "CORE_E04644", domainException);
			}
		}

		// Fallback order: first the production lots tied to this order item, then any lot of the
		// product with no controle filter.
		if (mapResultado == null) {
			params.controle = null;
			params.multiControles = getLotesProducaoPedido(jdbcWrapper, queSomaIte.getBigDecimal("NUNOTA"), params.codProd, params.controle, queSomaIte.getBigDecimal("SEQUENCIA"));
			if (params.multiControles != null && !params.multiControles.isEmpty()) {
				mapResultado = getEstControle(jdbcWrapper, params);
			}
			if (mapResultado == null) {
				params.controle = null;
				mapResultado = getEstControle(jdbcWrapper, params);
			}
		}
		
		if(mapResultado != null) {
			// Reset to null when nothing is found, so the previous item's validity date is not
			// carried over.
			ultimaDtValidade = (Timestamp) mapResultado.get("ultimaDtValidade");
		} else {
			ultimaDtValidade = null;
		}

		//estoque positivo encontrado
		if ((mapResultado != null) && (!(BigDecimalUtil.getValueOrZero((BigDecimal) mapResultado.get("ESTOQUE")).doubleValue() <= 0.0D))) {
			//Valida estoque vencido
			if(topFaturaVO.asBoolean("BLOQESTVENC")) {
				//bloquear se vencidas
				if(TimeUtils.compareOnlyDates((Timestamp) mapResultado.get("DTVAL"), TimeUtils.getNow()) < 0) {
					Exception erro = new Exception(String.format("Produto %s com data de validade vencida para o Lote/Controle [%s].", itemVO.asBigDecimal("CODPROD"), (String) mapResultado.get("CONTROLE")));
					throw (Exception) SKError.registry(TSLevel.ERROR , "CORE_E04645", erro);
				}
			}
			if(topFaturaVO.asBoolean("VALVCTLAUDOEST")) {
				// Validar validade do laudo
				validaValidadeLaudo(itemVO.asBigDecimal("CODPROD"), (String)mapResultado.get("CONTROLE"));
			}
			
			estoque = BigDecimalUtil.getValueOrZero((BigDecimal) mapResultado.get("ESTOQUE"));
			
			// seta o controle no item
			itemVO.setProperty("CONTROLE", mapResultado.get("CONTROLE"));

			// recalcula os valores do item apos a troca do controle
			CentralItemNota cin = new CentralItemNota();
			cin.recalcularValores("CONTROLE", " ", itemVO, cabVO.asBigDecimal("NUNOTA"));

			
			// An item on the FIFO billing local takes the local where the chosen lot was actually
			// found.
			if(itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() == paramCodLocalFatFIFO.intValue()) {
				itemVO.setProperty("CODLOCALORIG", mapResultado.get("CODLOCAL"));
			}
			
			// Revalida as restricoes da TOP para o local de origem do item
			boolean revalidaLocalOrig = MGECoreParameter.getParameterAsBoolean("com.revalida.restricao.excessao.top.local");
			// For USOPROD 'D' with paramInibeValidacaoMP set, the TOP restriction check is
			// skipped.
			if(revalidaLocalOrig && !(paramInibeValidacaoMP && "D".equals(itemVO.asString("USOPROD")))) {
				validarProduto(cabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimal("CODPROD"), prodVO.asBigDecimal("CODGRUPOPROD"), itemVO.asBigDecimal("CODLOCALORIG"));
			}
			// Worked split: QTDNEG 10 and estoque 6 leave the item with 6, write 4 into campoQtd,
			// and set VLRTOT to getVlrTotal for 4 units at vlrUnitario.
			if (itemVO.asDouble("QTDNEG") > estoque.doubleValue()) {
				result = false;
				BigDecimal resto = itemVO.asBigDecimalOrZero("QTDNEG").subtract(estoque);
				BigDecimal vlrUnitario = BigDecimal.ZERO;
				
				// With the parameter on, the unit value comes from the row's VLRTOT/QTDNEG (100 /
				// 10 = 10), and the item's VLRUNIT is overwritten with it. The QTDNEG > 0 check
				// keeps the division away from zero.
				if(MGECoreParameter.getParameterAsBoolean("br.com.meldaria.decvlr.desmembrar.lote.fatur") 
								&& BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("QTDNEG")).compareTo(BigDecimal.ZERO) > 0) {
					// MATH_CTX makes non-terminating quotients such as 100 / 3 round instead of
					// throwing ArithmeticException.
					vlrUnitario = BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("VLRTOT")).divide(queSomaIte.getBigDecimal("QTDNEG"), BigDecimalUtil.MATH_CTX);
					itemVO.setProperty("VLRUNIT", vlrUnitario);
				} else {
					vlrUnitario = BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("VLRUNIT"));
				}
				
				itemVO.setProperty("QTDNEG", estoque);
				
				queSomaIte.updateBigDecimal(campoQtd, resto);
				queSomaIte.updateBigDecimal("VLRTOT", getVlrTotal(cabVO, resto, vlrUnitario));
			}
		} else if (BigDecimal.ZERO.compareTo(itemVO.asBigDecimal("QTDNEG")) != 0 ) {
			if(!cfg.isFaturaEmEstoque() && !paramIgnorarValidacaoEstoqueLoteAutomatico) {
				Exception erro = new Exception("Não é possível buscar lote automático, pois não há estoque suficiente para o produto: "+itemVO.asBigDecimalOrZero("CODPROD"));
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04646", erro);
			}
			itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
		}
		return result;
	}

	/**
	 * Returns the NROLOTE values of production items linked to the order item, excluding processes
	 * with status C or C2. Returns an empty list when none match. The statement is released in
	 * finally, also when the query throws.
	 */
	private List<String> getLotesProducaoPedido(JdbcWrapper jdbc, BigDecimal nuPedidoOrigem,
			BigDecimal codProdPA, String controle, BigDecimal seqnota) throws Exception {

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
	
}
