package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Collection;
import java.util.Iterator;

/**
 * Validates the discounts of one note header using the header, partner, operation type and sale
 * type records held here. Warnings go into mensagens, and pending limit releases go into
 * liberacoesSolicitadas.
 */
public class CentralCabecalhoNota {

	/**
	 * Used for the proration divide. Without a MathContext, a non-terminating quotient such as 1/3
	 * would throw.
	 */
	private static final MathContext mathCtx = new MathContext(64,RoundingMode.HALF_UP);
	private Collection liberacoesSolicitadas;
	private Collection mensagens;
	private DynamicVO cabVO;
	private DynamicVO parcVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private boolean paramAceitarDescontoNotaTroca;
	private boolean paramUsaLiberacaoLimites;
	private boolean usaDescontoBonificacao ;
	private int     paramValidaDescMaximo;
	

	public void validarDesconto(boolean recalcularDescontoPorFormulaItens, boolean validarDescontos) throws Exception
	{
	    // When this session property is set, the whole validation is skipped, including the cupom
	    // fiscal check below.
	    if ( JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.ajuste.ocorrencia", false ) )
	    {
	        return;
	    }
		// This check runs before the parameter test, so a negative discount on a cupom fiscal
		// operation is rejected even when the maximum-discount validation is off.
		if ("S".equals(topVO.asString("CUPOMFISCAL")) && (cabVO.asDouble("VLRDESCSERV") < 0 || cabVO.asDouble("VLRDESCTOTITEM") < 0 || cabVO.asDouble("PERCDESC") < 0))
			throw new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo.");
		if (! (paramValidaDescMaximo != 0) )
			return;
		// Only movement types P, V and L go on to the limit checks.
		if ("P-V-L".indexOf(topVO.asString("TIPMOV")) == -1)
			return;
	    
	    CentralItemNota centralItem = new CentralItemNota();   
	    	    
	    // Instancia do objeto (item) centralItem, para validação dos descontos
	    centralItem.inicializaNota(cabVO.asBigDecimal("NUNOTA"));
	    
	    // Calcula o desconto dos produtos e dos serviços
	    CentralItemNota.CalculoDescontoInfo descProduto = centralItem.calculaDescontoProdutos(validarDescontos, false);
	    CentralItemNota.CalculoDescontoInfo descServico = centralItem.calculaDescontoServicos(validarDescontos, false);
	    
	    // The total discount is the item discounts plus the header service and total discounts.
	    // For example, 10 + 5 + 2 + 3 gives 20.
	    BigDecimal descTot = descProduto.curDesc.add(descServico.curDesc).add(cabVO.asBigDecimalOrZero("VLRDESCSERV")).add(cabVO.asBigDecimalOrZero("VLRDESCTOT"));
	    
	    // Se desconto na nota não é permitido, valida se tem algum item de troca
	    if (! paramAceitarDescontoNotaTroca &&  descTot.doubleValue() != 0 ) {
			// Exchange items are real item lines (SEQUENCIA > 0) with a negative negotiated
			// quantity.
			FinderWrapper findItensTroca = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.QTDNEG < 0", new Object[]{cabVO.asBigDecimal("NUNOTA")});
			if (!dwfEntityFacade.findByDynamicFinder(findItensTroca).isEmpty()) {
				throw new Exception("Não pode ser dado desconto em nota de troca.");
			}
	    }
	
	    // Absolute values make differences of opposite sign add up instead of cancelling. For
	    // example, -3 and 2 give 5, not -1.
	    descProduto.curDif = descProduto.curDif.abs();
	    descServico.curDif = descServico.curDif.abs();
	    // Soma das diferenças de desconto de produtos e serviços
	    BigDecimal descDif = descProduto.curDif.add(descServico.curDif);
	    LiberacaoLimiteVO liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(cabVO.asBigDecimal("NUNOTA"),"TGFCAB", 2, BigDecimal.ZERO);
	    String obsLib = null;
	
	    // A request that was denied earlier for a higher value is deleted here, and its note is
	    // carried into the new request. No note is kept when the discount is zero or negative.
	    if ( liberacaoVO != null && "S".equals(liberacaoVO.getREPROVADO()) && descTot.doubleValue() < liberacaoVO.getVLRATUAL().doubleValue() ) {           
	      	if (descTot.doubleValue() > 0.0) {
				obsLib = new StringBuilder("Solicitação previamente NEGADA [Valor: ").append(liberacaoVO.getVLRATUAL()).append("]\n").append(liberacaoVO.getOBSLIB()).toString();
				// The note is cut to 255 characters.
				obsLib = obsLib.substring(0,obsLib.length() > 255 ? 255 : obsLib.length());
	        }
	      	FinderWrapper delCriteria = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and upper(this.TABELA) = ? and this.EVENTO = ? and this.SEQUENCIA = nullValue(?,0) and this.REPROVADO = 'S'");
			delCriteria.setFinderArguments(new Object[]{cabVO.asBigDecimal("NUNOTA"),"TGFCAB", 2, BigDecimal.ZERO});
			EntityFacadeFactory.getDWFFacade().removeByCriteria(delCriteria);
	
	    }        
	    // This runs after the denied request is removed and before a new request may be created,
	    // so each pass leaves at most the request built below for event 2.
	    LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"),"TGFCAB",BigDecimal.ZERO, 2);
	    
	    // Somente com validação do tipo 4 ou com desconto de serviço/total no cabeçalho
	    // compara o desconto total da nota com o máximo permitido e,
	    // se ultrapassar, solicita liberação (se for permitido pela empresa)
	    if (paramValidaDescMaximo == 4 || cabVO.asDouble("VLRDESCSERV") + cabVO.asDouble("VLRDESCTOT") > 0) {
		    BigDecimal descMax = descProduto.curDescMax.add(descServico.curDescMax);
		    BigDecimal descDistribuido = descProduto.curDescDistribuido.add(descServico.curDescDistribuido);
		
		    // Any distributed discount forces a request even when the total stays under the
		    // maximum.
		    if ((descTot.doubleValue() > descMax.doubleValue()) || descDistribuido.doubleValue() > 0) {
				// Mode 1 only warns and never blocks or requests a release.
				if (paramValidaDescMaximo == 1)
					mensagens.add("Desconto acima do permitido no cadastro.");
				else {
			        if (!paramUsaLiberacaoLimites)
			        	throw new Exception("Desconto acima do permitido no cadastro de produto.");
			
			        BigDecimal total = descProduto.curTotTab.add(descServico.curTotTab);
			        // The note value is used when there is no table total. Freight is added only
			        // to a table total, and only when TIPFRETE is true.
			        if (total.doubleValue() == 0)
			            total = cabVO.asBigDecimal("VLRNOTA");
			        else if (cabVO.asBoolean("TIPFRETE"))
			            total = total.add(cabVO.asBigDecimalOrZero("VLRFRETE"));
			
			        BigDecimal descTotLib;
			        // When the total is within the maximum, the request is for the distributed
			        // amount against a limit of zero.
			        if (descTot.doubleValue() > descMax.doubleValue()) {
			        	descTotLib = descTot;
			        } else {
			        	descTotLib = descDistribuido;
			        	descMax = BigDecimal.ZERO;
			        }
			        LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"),"TGFCAB", 2, BigDecimal.ZERO);
			        ls.setVlrLimite(descMax);
			        ls.setVlrAtual(descTotLib);
			        ls.setVlrTotal(total);
			        ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			        ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
			        ls.setLiberador(BigDecimal.ZERO);
			        ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
			        ls.setDescricao("");
			        ls.setObsLiberador(obsLib);
			
			        LiberacaoAlcadaHelper.processarLiberacao(ls);
			        // Only requests still pending are collected. A request the helper resolves at
			        // once is not kept.
			        if (ls.isPendente()) {
			        	liberacoesSolicitadas.add(ls);
			        }
				}
		    }
	    }
	
	    
	    // Fórmula para tipo de negociação 
	    validarFormulaDescMaxTipoNegociacao(descProduto.curTotTab, descServico.curTotTab, descTot);
	    // Fórmula para tipo de negociação 
	    validarDescMaxTipoNeg(descDif, descProduto.curDescDistribuido, descServico.curDescDistribuido, descTot);

	    // Item discounts are recomputed only after all the header checks have passed.
	    if (recalcularDescontoPorFormulaItens) {
	    	centralItem.refazerDescontoPorFormulaTipoNegociacao();
	    }
	
	    mensagens.addAll(centralItem.getMensagens());
	    liberacoesSolicitadas.addAll(centralItem.getLiberacoesSolicitadas());
	}

	/**
	 * Unreleased event 23 requests are cleared before the early return, so stale ones are removed
	 * even when the check is disabled.
	 */
	public void validarLimiteDescontoBonificado() throws Exception{
		// Remove solicitações de liberação ainda não liberadas
		LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"),"TGFCAB",BigDecimal.ZERO, 23);
		
		if ( !paramUsaLiberacaoLimites || !usaDescontoBonificacao || "V-P".indexOf( cabVO.asString("TIPMOV") ) < 0 ) {
			return ;
		}

		BigDecimal curTotal = BigDecimal.ZERO;
		
		// Recupera valor total de descontos de bonificação dos itens
		JdbcWrapper jdbc = null;
		try {
			// For a bonification operation, the whole note value counts as the bonified discount.
			if ("S".equals(topVO.asString("BONIFICACAO"))) {
				curTotal = cabVO.asBigDecimalOrZero("VLRNOTA");	
			} else {
				// Recupera valor total de desconto por bonificação de todos os itens
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT SUM(VLRDESCBONIF) AS VLRDESCBONIF");
				sql.appendSql(" FROM TGFITE");
				sql.appendSql(" WHERE NUNOTA = :NUNOTA");
				sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));					
				ResultSet rset = sql.executeQuery();			
				if (rset.next()) {
					// SUM returns null when no item matches, and that is treated as zero.
					curTotal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
				}	
			}
			
			// Valida se possui desconto por bonificação
			if ( curTotal.doubleValue() == 0 ) {
				return;
			}
			
			// Cria a liberação de limite caso possua desconto por Bonificação
	      LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"),"TGFCAB", 23, BigDecimal.ZERO);
	      ls.setLiberador(BigDecimal.ZERO);
	      ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
	      ls.setCodCenCus(cabVO.asBigDecimalOrZero("CODCENCUS"));
	      ls.setCodTipOper(cabVO.asBigDecimalOrZero("CODTIPOPER"));
	      ls.setVlrLimite(BigDecimal.ZERO);
	      ls.setVlrAtual(curTotal);
	      ls.setVlrTotal(BigDecimal.ZERO);
	      
	      LiberacaoAlcadaHelper.processarLiberacao(ls);
	      
	      // Insere o registro da liberação
	      if (ls.isPendente()) {
	          liberacoesSolicitadas.add(ls);
	      }
		}
		finally {
			// This also runs on the early return when there is no bonified discount.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * The type is registered in the evaluator only when the query returns a row. Resetting the
	 * parameters and the SQL buffer lets the caller reuse the same NativeSql for the next query
	 * without appending to the old text.
	 */
	private void adicionaQueryAvaliador(String nomeTipo, AvaliadorFormula avaliador, NativeSql sql) throws Exception {
		ResultSet rset = sql.executeQuery();
		if (rset.next()) {
			ResultSetMetaData rsmd = rset.getMetaData();
			avaliador.registryType(nomeTipo, rsmd);
			avaliador.instantiateType(nomeTipo, rsmd, rset);
		}
		sql.cleanParameters();
		sql.resetSqlBuf();
		NativeSql.releaseResources(sql);
	}

	/**     
	 * Avalia a fórmula de desconto máximo do tipo de negociação para cada item
	 * da nota e retorna a soma dos resultados.
	 */
	private BigDecimal avaliaFormulaDescontoMaximo() throws Exception
	{
		AvaliadorFormula avaliador = new AvaliadorFormula();
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		BigDecimal descontoMax = BigDecimal.ZERO;
		// With no formula, the maximum discount is zero.
		DynamicVO formulaVO = tpvVO.asDymamicVO("FormulaCalcDescMax");
		if (formulaVO == null || StringUtils.isEmpty(formulaVO.asString("FORMULA")))
			return descontoMax;
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			// Busca cabeçalho da nota.
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT TGFCAB.*, TGFPAR.CODTIPPARC, TPO.TEMPIS, TPO.TEMCOFINS ");
			sql.appendSql("FROM TGFCAB, TGFPAR, TGFTOP TPO ");
			sql.appendSql("WHERE TGFCAB.NUNOTA = ? ");
			sql.appendSql("AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
			sql.appendSql("AND TGFCAB.CODTIPOPER = TPO.CODTIPOPER ");
			// The operation type version is chosen by the header's DHTIPOPER.
			sql.appendSql("AND TGFCAB.DHTIPOPER = TPO.DHALTER ");
			sql.addParameter(nuNota);
			adicionaQueryAvaliador("queCab",avaliador,sql);

			// Busca o percentual de custo da empresa
			sql.appendSql("SELECT PERCPIS, PERCCSL, PERCCOFINS, PERCCUSVAR, PERCMARGEM, PERCCFSERVICO, PERCCFFAB, PERCCFOUTROS, CODEMP ");
			sql.appendSql("FROM TGFCGM ");
			sql.appendSql("WHERE CODEMP = ? ");
			// CODEMP is bound twice, once for the filter and once as the function's first
			// argument. The order of addParameter calls must follow the placeholders.
			sql.appendSql("AND DTREF = ${user.name}.Snk_Get_DTREFCustoGOL(?, ?)");
			sql.addParameter(cabVO.asBigDecimal("CODEMP"));
			sql.addParameter(cabVO.asBigDecimal("CODEMP"));
			sql.addParameter(cabVO.asTimestamp("DTNEG"));
			adicionaQueryAvaliador("queEmp",avaliador,sql);

			// Busca o usuário
			sql.appendSql("SELECT * FROM TSIUSU WHERE CODUSU = ?");
			sql.addParameter(cabVO.asBigDecimal("CODUSU"));
			adicionaQueryAvaliador("queUsuario",avaliador,sql);

			// Busca o parceiro
			sql.appendSql("SELECT * FROM TGFPAR WHERE CODPARC = ?");
			sql.addParameter(cabVO.asBigDecimal("CODPARC"));
			adicionaQueryAvaliador("queParcDM",avaliador,sql);

			// Busca o vendedor
			sql.appendSql("SELECT COMVENDA, COMGER, CODGER, TIPVEND, CODEMP FROM TGFVEN WHERE CODVEND = ?");
			sql.addParameter(cabVO.asBigDecimal("CODVEND"));
			adicionaQueryAvaliador("queVendDM",avaliador,sql);

			// Busca a versão do tipo de venda
			sql.appendSql("SELECT * FROM TGFTPV WHERE CODTIPVENDA = ? AND DHALTER = ?");
			sql.addParameter(cabVO.asBigDecimal("CODTIPVENDA"));
			sql.addParameter(cabVO.asTimestamp("DHTIPVENDA"));
			adicionaQueryAvaliador("queTipNeg",avaliador,sql);

			// Busca a região
			sql.appendSql("SELECT * FROM TSIREG WHERE CODREG = ?");
			sql.addParameter(parcVO.asBigDecimal("CODREG"));
			adicionaQueryAvaliador("queRegiao",avaliador,sql);

			// Busca a cidade
			sql.appendSql("SELECT * FROM TSICID WHERE CODCID = ?");
			sql.addParameter(parcVO.asBigDecimal("CODCID"));
			adicionaQueryAvaliador("queCidade",avaliador,sql);

			// Buscar tabela de preço mínimo da região, se tiver tabela de preço mínimo.
			DynamicVO regVO = parcVO.asDymamicVO("Regiao");
			// -1 marks "no minimum price table", and it stays so when the region has none.
			BigDecimal nuTab = BigDecimal.valueOf(-1);
			if (regVO.asBigDecimal("CODTABMIN") != null){
				sql.appendSql("SELECT T.NUTAB ");
				sql.appendSql("FROM TGFTAB T ");
				sql.appendSql("WHERE T.CODTAB = :CODTAB ");
				// This picks the table version in force on the negotiation date, which is the
				// latest DTVIGOR not after DTNEG.
				sql.appendSql("  AND T.DTVIGOR = (SELECT MAX(M.DTVIGOR) ");
				sql.appendSql("                   FROM TGFTAB M ");
				sql.appendSql("                   WHERE T.CODTAB = M.CODTAB ");
				sql.appendSql("                   AND M.DTVIGOR <= :DTNEG) ");
				sql.setNamedParameter("CODTAB", regVO.asBigDecimal("CODTABMIN"));
				sql.setNamedParameter("DTNEG", cabVO.asTimestamp("DTNEG"));
				ResultSet rset = sql.executeQuery();
				if (rset.next()) {
					// A null NUTAB keeps the -1 marker.
					nuTab = (rset.getBigDecimal("NUTAB") == null ? nuTab : rset.getBigDecimal("NUTAB"));
				}
				sql.cleanParameters();
				sql.resetSqlBuf();
				NativeSql.releaseResources(sql);
			}

			Collection<?> queItens = cabVO.asCollection("ItemNota");
			// Instancia e registra os DAOs no avaliador
			EntityDAO itemNotaDAO = dwfEntityFacade.getDAOInstance("ItemNota");
			EntityDAO produtoDAO = dwfEntityFacade.getDAOInstance("Produto");
			EntityDAO grupoProdutoDAO = dwfEntityFacade.getDAOInstance("GrupoProduto");
			avaliador.registryType("queItens", itemNotaDAO);
			avaliador.registryType("queProd", produtoDAO);
			avaliador.registryType("queGrupo",grupoProdutoDAO);

			for(Iterator<?> ite = queItens.iterator(); ite.hasNext();) {
				DynamicVO itemNotaVO = (DynamicVO)ite.next();
				DynamicVO prodVO = itemNotaVO.asDymamicVO("Produto");
				DynamicVO grupoProdVO = prodVO.asDymamicVO("GrupoProduto");

				avaliador.instantiateType("queItens",itemNotaDAO, itemNotaVO);
				avaliador.instantiateType("queProd",produtoDAO, prodVO);
				avaliador.instantiateType("queGrupo",grupoProdutoDAO, grupoProdVO);

				BigDecimal precoMin = BigDecimal.ZERO;
                // Without a minimum table, MIN is zero.
                if (BigDecimal.valueOf(-1).compareTo(nuTab) != 0) {
                    precoMin = ComercialUtils.obtemPreco3(nuTab, itemNotaVO.asBigDecimal("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"),itemNotaVO.asString("CONTROLE"));
                }

				
				CentralItemNota.VariaveisDesconto variaveisDesconto = new CentralItemNota.VariaveisDesconto();
				variaveisDesconto.CPROV = prodVO.asDouble("COMVEND");
				variaveisDesconto.CPROG = prodVO.asDouble("COMGER");
				variaveisDesconto.MIN = BigDecimalUtil.getValueOrZero(precoMin).doubleValue();
				variaveisDesconto.TAB = itemNotaVO.asDouble("VLRCUS");

        // Cálculo do LIQ: líquido do item com rateio do desconto total da nota.
        BigDecimal liq= itemNotaVO.asBigDecimal("VLRTOT").add(itemNotaVO.asBigDecimal("VLRIPI")).add(itemNotaVO.asBigDecimal("VLRSUBST")).subtract(itemNotaVO.asBigDecimal("VLRDESC"));
        // The header total discount is prorated onto each item. For example, with VLRNOTA 900 and
        // VLRDESCTOT 100 the factor is 1 - 100/1000 = 0.9, so an item worth 200 counts as 180. The
        // guard keeps the divisor positive.
        if (cabVO.asDouble("VLRNOTA") + cabVO.asDouble("VLRDESCTOT") > 0) {
            liq = liq.multiply(BigDecimal.ONE.subtract(cabVO.asBigDecimal("VLRDESCTOT").divide(cabVO.asBigDecimal("VLRNOTA").add(cabVO.asBigDecimal("VLRDESCTOT")), mathCtx)));
        }
        variaveisDesconto.LIQ = liq.doubleValue();

				// The item variables are loaded into the evaluator before each evaluation, so the
				// formula sees the current item.
				avaliador.setPlainFields(variaveisDesconto, CentralItemNota.VariaveisDesconto.class);

				// The formula result for each item is added to the running maximum.
				descontoMax = descontoMax.add(BigDecimalUtil.valueOf(avaliador.avalia(formulaVO.asString("FORMULA")).toString()));
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return descontoMax;
	}

	
}
