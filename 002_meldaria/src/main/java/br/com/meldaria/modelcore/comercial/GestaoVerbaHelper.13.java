package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class GestaoVerbaHelper {

    private static final List<String> COLUNAS_ADICIONAIS_GERENCIA_VERBAS_DET_DESTINACAO = Arrays.asList(new String[] { "DHALTER", "TIPO" });

	public static void validarSaldoRebaixaDesconto(DynamicVO itemVO, DynamicVO oldItemVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal nuPromocao = itemVO.asBigDecimal("NUPROMOCAO");

		if (!BigDecimalUtil.isNullOrZero(nuPromocao)) {
			Collection<DynamicVO> destinacoesPorDesconto = getDestinacoesPorDesconto(new Object[] { nuPromocao });

			// Only promotions that have destinations, and at least one with status DESTINADO, are
			// limited. Otherwise any discount is accepted.
			if (CollectionUtils.isEmpty(destinacoesPorDesconto)) {
				return;
			}

			Collection<DynamicVO> destinacoesConcretizadas = filterDestinacoesByStatus(destinacoesPorDesconto,
					StatusDestinacaoEnum.DESTINADO);

			if (CollectionUtils.isEmpty(destinacoesConcretizadas)) {
				return;
			}

//			Valor de desconto atual do item
			BigDecimal totalDesconto = itemVO.asBigDecimal("VLRDESC");
			
//			Verificando o valor máximo autorizado pela promoção 
			BigDecimal limiteTotalDestinacao = getTotalPromocaoDestinacao(nuPromocao);

//			Somando o valor de desconto atual aos descontos já utilizados por essa promocao
			BigDecimal totalConsumido = getTotalConsumoPromocao(dwfFacade, nuPromocao).add(totalDesconto);

			if (oldItemVO != null && !BigDecimalUtil.isNullOrZero(oldItemVO.asBigDecimal("VLRDESC"))) {
				totalConsumido = totalConsumido.subtract(oldItemVO.asBigDecimal("VLRDESC"));
			}

			// On an update the stored VLRDESC is already counted in the promotion's consumption,
			// so it is removed here. Only the change in discount is added. Example: limit 100,
			// consumption 90 (including an old 5), new discount 20 gives 90 + 20 - 5 = 105, which
			// exceeds the limit.
			if (totalConsumido.compareTo(limiteTotalDestinacao) > 0) {

//				Código do produto 
				String produto = itemVO.asBigDecimal("CODPROD").toString();
				
//				Numero da promoção 
				String promocao = nuPromocao.toString();


				// This turns totalDesconto into the change in discount, so the next line gets back
				// the consumption before this edit. In the example 20 - 5 = 15 and 105 - 15 = 90,
				// leaving 100 - 90 = 10 available.
				if (oldItemVO != null && !BigDecimalUtil.isNullOrZero(oldItemVO.asBigDecimal("VLRDESC"))) {
					totalDesconto = totalDesconto.subtract(oldItemVO.asBigDecimal("VLRDESC"));
				}

//				Total consumido por essa promocao sem considerar o total que está sendo incluso no momento 
				BigDecimal totalConsumoSemDesconto = totalConsumido.subtract(totalDesconto);

//				O disponivel é o valor que a promocao autoriza rebaixar subtrai a quantidade descontada sem considerar o valor de desconto que provocou barreira
				BigDecimal totalDisponivel = limiteTotalDestinacao.subtract(totalConsumoSemDesconto);
				
//				Calcula o valor de desconto por unidade
				BigDecimal valorDescontoUnidade = itemVO.asBigDecimal("VLRUNIT").multiply(itemVO.asBigDecimal("PERCDESC")).divide(BigDecimalUtil.CEM_VALUE, 2);

//				Quantidade de itens a ser realmente afetado 
				BigDecimal quantItens = BigDecimal.ZERO;
				// A null or zero unit discount would divide by zero, so the quantity stays 0 in
				// the message.
				if(BigDecimalUtil.getValueOrZero(valorDescontoUnidade).compareTo(BigDecimal.ZERO) > 0) {
					// This is the number of units the remaining balance still covers. With 10
					// available and 0.50 per unit it gives 20, rounded up with the dividend's
					// scale.
					quantItens = totalDisponivel.divide(valorDescontoUnidade, 2);					
				} 

//				Construção da msg de erro 
				String totalDisponivelMsg = "";

				// compareTo ignores scale, so both 1 and 1.00 take the singular form.
				if (totalDisponivel.compareTo(BigDecimal.ONE) == 0) {
					totalDisponivelMsg = BigDecimalUtil.formatCurrency(totalDisponivel, 2) + " real";
				}else {
					totalDisponivelMsg = BigDecimalUtil.formatCurrency(totalDisponivel, 2) + " reais";
				}

				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07582",
						new Exception(
								I18nServerSideBundle.getString("msgErrRestringirDescontoSaldo", GestaoVerbaHelper.class,
										null, new Object[] { produto, promocao, totalDisponivelMsg, quantItens.toString() })));
			}
		}
	}

	private static BigDecimal getTotalConsumoPromocao(EntityFacade dwfFacade, BigDecimal nuPromocao) throws Exception {
		NativeSql queVerbasVinculadas = null;
		ResultSet result = null;
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

		try {
			queVerbasVinculadas = new NativeSql(jdbc);
			queVerbasVinculadas.loadSql(GestaoVerbaHelper.class, "queConsumoPromocao.sql");
			queVerbasVinculadas.setNamedParameter("NUPROMOCAO", nuPromocao);

			result = queVerbasVinculadas.executeQuery();

			// Only the first row's CONSUMO is read. With no rows the consumption is zero.
			if (result.next()) {
				return result.getBigDecimal("CONSUMO");
			}
		} finally {
			NativeSql.releaseResources(queVerbasVinculadas);
			JdbcUtils.closeResultSet(result);
			// The session taken from the facade is closed here after every call.
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return BigDecimal.ZERO;
	}

	private static BigDecimal getTotalPromocaoDestinacao(BigDecimal nuPromocao) throws Exception {
		// A missing TGFDVP value counts as zero, so any positive consumption then exceeds the
		// limit.
		return BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("VALOR", "TGFDVP", "NUPROMOCAO = ?", new Object[] { nuPromocao }));
	}

	public static void filtrarGerenciaVerbas(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
		Element filtros = XMLUtils.getChild(params, "filtros");

		// Without a filtros element the request is left without a result.
		if (filtros != null) {
			GestaoVerbaHelper.filtrarVerbas(ctx);
		}
	}

	private static NativeSql buildSqlGerenciaVerbas(JdbcWrapper jdbc, Element params) throws Exception {
		NativeSql queVerbas = buildNativeSql(jdbc, "GerenciaVerbas");
		Element filtros = XMLUtils.getChild(params, "filtros");

		if (filtros != null) {

			buildFiltrosSqlGerenciaVerbas(queVerbas, filtros);

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODEMP");
			// Each filter runs only for a positive value. The comment marker is removed and the
			// placeholder replaced before the parameter is bound, so the parameter exists only
			// when its clause was added.
			if (codEmp.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_CODEMP");
				StringUtils.replaceString("${FILTRO_CODEMP}", " AND GEV.CODEMP = :CODEMP ", queVerbas.getSqlBuf(),
						true);
				queVerbas.setNamedParameter("CODEMP", codEmp);
			}

			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODPARC");
			if (codParc.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_CODPARC");
				StringUtils.replaceString("${FILTRO_CODPARC}", " AND GEV.CODPARC = :CODPARC ", queVerbas.getSqlBuf(),
						true);
				queVerbas.setNamedParameter("CODPARC", codParc);
			}

			BigDecimal codResp = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODRESP");
			if (codResp.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_CODRESP");
				StringUtils.replaceString("${FILTRO_CODRESP}", " AND GEV.CODRESP = :CODRESP ", queVerbas.getSqlBuf(),
						true);
				queVerbas.setNamedParameter("CODRESP", codResp);
			}

			String filtroId = XMLUtils.getAttributeAsString(filtros, "FILTROPERSONID");
			if (StringUtils.isNotEmpty(filtroId)) {
                // Personalized filters apply only when FILTROPERSONID is non-empty. They are added
                // after the fixed filters above.
                fillNativeSqlWithPersonalizedFilter(queVerbas, filtroId, "filtroVerba");
			}

		}

		return queVerbas;

	}
	
	public static void buildFiltrosSqlGerenciaVerbas(NativeSql queVerbas, Element filtros) {
		if ((queVerbas != null) && (filtros != null)) {
		BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUVERBA");

		// A positive NUVERBA replaces all other filters in this method: operation and date ranges
		// are ignored when it is given.
		if (nuVerba.compareTo(BigDecimal.ZERO) > 0) {
			queVerbas.removeSQLComment("FILTRO_NUVERBA");
			StringUtils.replaceString("${FILTRO_NUVERBA}", " AND GEV.NUVERBA = :NUVERBA ", queVerbas.getSqlBuf(),
					true);
			queVerbas.setNamedParameter("NUVERBA", nuVerba);

		} else {

			String operac = XMLUtils.getAttributeAsString(filtros, "OPERAC");

			if (StringUtils.isNotEmpty(operac)) {
				queVerbas.removeSQLComment("FILTRO_OPERAC");
				StringUtils.replaceString("${FILTRO_OPERAC}", " AND GEV.OPERAC = :OPERAC ", queVerbas.getSqlBuf(),
						true);
				// "0" binds 0. Any other non-empty value binds 1.
				queVerbas.setNamedParameter("OPERAC", "0".equals(operac) ? 0 : 1);
			}

			Timestamp dtAcordoIni = XMLUtils.getAttributeAsTimestamp(filtros, "DTACORDOINI");
			Timestamp dtAcordoFim = XMLUtils.getAttributeAsTimestamp(filtros, "DTACORDOFIM");

			// The acordo range is applied only when both ends are present. A single bound is
			// ignored. onlyDate compares the date part only.
			if (dtAcordoIni != null && dtAcordoFim != null) {
				queVerbas.removeSQLComment("FILTRO_DTACORD");
				StringUtils.replaceString("${FILTRO_DTACORD}",
						" AND onlyDate(GEV.DTACORD) BETWEEN :DTACORDOINI AND :DTACORDOFIM ", queVerbas.getSqlBuf(),
						true);

				queVerbas.setNamedParameter("DTACORDOINI", dtAcordoIni);
				queVerbas.setNamedParameter("DTACORDOFIM", dtAcordoFim);
			}

			Timestamp dtLimiteIni = XMLUtils.getAttributeAsTimestamp(filtros, "DTLIMITINI");
			Timestamp dtLimiteFim = XMLUtils.getAttributeAsTimestamp(filtros, "DTLIMITFIM");

			// Like the acordo range, the limit range needs both ends and compares dates only.
			if (dtLimiteIni != null && dtLimiteFim != null) {
				queVerbas.removeSQLComment("FILTRO_DTLIMIT");
				StringUtils.replaceString("${FILTRO_DTLIMIT}",
						" AND onlyDate(GEV.DTLIMIT) BETWEEN :DTLIMITINI AND :DTLIMITFIM ", queVerbas.getSqlBuf(),
						true);

				queVerbas.setNamedParameter("DTLIMITINI", dtLimiteIni);
				queVerbas.setNamedParameter("DTLIMITFIM", dtLimiteFim);
			}
		}
	}
	}

	public static void restringirAlterarFinanceiro(BigDecimal nuVerba) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07583",
				new Exception(I18nServerSideBundle.getString("msgValidarVinculoFinanceiroVerba",
						GestaoVerbaHelper.class, null, new Object[] { nuVerba.toString() })));
	}

    public static void validarDescontoComDestinacao(BigDecimal nuPromocao) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		ResultSet rs = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			query = new NativeSql(jdbc);

			query.appendSql(" SELECT DVP.NUDESTINACAO FROM TGFDES DES ");
			// With the LEFT JOIN, a promotion with no TGFDVP row yields a null NUDESTINACAO. That
			// null is treated as zero and does not block the discount.
			query.appendSql(" LEFT JOIN TGFDVP DVP ON DES.NUPROMOCAO = DVP.NUPROMOCAO ");
			query.appendSql(" WHERE DES.NUPROMOCAO = :NUPROMOCAO ");
			
			query.setNamedParameter("NUPROMOCAO", nuPromocao);
			
			rs = query.executeQuery();
			
			while(rs.next()) {
				BigDecimal nuDestinacao = rs.getBigDecimal(1);
				
				// The first row with a positive destination throws. Later rows are not read.
				if(BigDecimalUtil.getValueOrZero(nuDestinacao).compareTo(BigDecimal.ZERO) > 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07584",
							new Exception(I18nServerSideBundle.getString("msgDescontoPromocionalComDestinacao",
									GestaoVerbaHelper.class, nuDestinacao)));
				}
			}
			
		} finally {
			NativeSql.releaseResources(query);
			JapeSession.close(hnd);
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	
	}

	public static void filtrarGerenciaVerbasDetDestinacao(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");

		BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimal(params, "NUVERBA");

		NativeSql queDetDestinacao = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		List<String> colunasAdicionais = new ArrayList<>();
		
        Element detDestinacao = new Element("detDestinacao");

        String lblRebaixaPreco = I18nServerSideBundle.getString("lblRebaixaPreco", GestaoVerbaHelper.class);
        String lblFinanceiro = I18nServerSideBundle.getString("lblFinanceiro", GestaoVerbaHelper.class);
        String lblRebaixaCusto = I18nServerSideBundle.getString("lblRebaixaCusto", GestaoVerbaHelper.class);
        
        try {
        	
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            queDetDestinacao = new NativeSql(jdbc);
            queDetDestinacao.appendSql("SELECT");
            queDetDestinacao.appendSql("\tDVV.NUDESTINACAO AS NUDESTINACAO,");
            queDetDestinacao.appendSql("\tDVV.VALOR AS VALOR,");
            queDetDestinacao.appendSql("\tDVM.DHALTER AS DHALTER,");
            queDetDestinacao.appendSql("\tCASE ");
            queDetDestinacao.appendSql("\t\tWHEN DVM.TIPODEST = 'P' THEN '${LBL_REBAIXA_PRECO}' ");
            queDetDestinacao.appendSql("\t\tWHEN DVM.TIPODEST = 'F' THEN '${LBL_FINANCEIRO}' ");
            queDetDestinacao.appendSql("\t\tELSE '${LBL_REBAIXA_CUSTO}' ");
            queDetDestinacao.appendSql("\tEND AS TIPO");
            queDetDestinacao.appendSql(" FROM ");
            queDetDestinacao.appendSql("\tTGFDVV DVV");
            queDetDestinacao.appendSql(" LEFT JOIN ");
            queDetDestinacao.appendSql("\tTGFDVM DVM");
            queDetDestinacao.appendSql(" ON ");
            queDetDestinacao.appendSql("\tDVV.NUDESTINACAO = DVM.NUDESTINACAO");
            queDetDestinacao.appendSql(" WHERE ");
            queDetDestinacao.appendSql("\tDVV.NUVERBA = :NUVERBA");
            queDetDestinacao.appendSql(" ORDER BY ");
            queDetDestinacao.appendSql("\tNUDESTINACAO ");
            
            // The translated labels are written into the SQL as literals. They must replace the
            // placeholders before executeQuery, or the placeholder text itself would be returned
            // as TIPO.
            StringUtils.replaceString("${LBL_REBAIXA_PRECO}", lblRebaixaPreco, queDetDestinacao.getSqlBuf(),
					true);
            StringUtils.replaceString("${LBL_FINANCEIRO}", lblFinanceiro, queDetDestinacao.getSqlBuf(),
					true);
            StringUtils.replaceString("${LBL_REBAIXA_CUSTO}", lblRebaixaCusto, queDetDestinacao.getSqlBuf(),
					true);
            
            queDetDestinacao.setNamedParameter("NUVERBA", nuVerba);
            
            // These names match the DHALTER and TIPO aliases in the query. They are copied from
            // the raw row onto each destination element.
            colunasAdicionais = COLUNAS_ADICIONAIS_GERENCIA_VERBAS_DET_DESTINACAO;
            
			if (queDetDestinacao != null) {

		        Map<String, String> descrFKs = fillRelationship(EntityFacadeFactory.getDWFFacade(),
						"DestinacaoVerbas");

				GestaoVerbaParams paramsGV = new GestaoVerbaParams();
				paramsGV.setEntityName("DestinacaoVerbas");
				paramsGV.setElemName("destinacao");
				paramsGV.setFks(descrFKs);
				
				rs = queDetDestinacao.executeQuery();
				
				while (rs.next()) {
					
					Element row = buildElement(rs, "row");
		            Element destinacao = atualizarRelacoes(row, paramsGV);
		            fillColunasAdicionais(row, destinacao, colunasAdicionais);
		            
					detDestinacao.addContent(destinacao);
				}

			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		} finally {
			NativeSql.releaseResources(queDetDestinacao);
			JdbcUtils.closeResultSet(rs);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		ctx.getBodyElement().addContent(detDestinacao);
    }
    
    /**
	 * Lista as destinações/verbas vinculadas a uma destinação (Tabela TGFDVV).
	 * 
	 * @param nuDestinacao
	 * @return elementos "verba" com NUVERBA e VALOR, ou null em caso de erro
	 */
	public static Collection<Element> listDestinacaoByNudestinacao(BigDecimal nuDestinacao) {

		JdbcWrapper jdbc = null;
		NativeSql query = null;
		ResultSet rs = null;
		
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			query = new NativeSql(jdbc);
			query.appendSql("SELECT NUVERBA, VALOR FROM TGFDVV WHERE NUDESTINACAO = :NUDESTINACAO");
			query.setNamedParameter("NUDESTINACAO", nuDestinacao);

			rs = query.executeQuery();

        	Collection<Element> verbas = new ArrayList<>();
        	
            // No matching rows gives an empty collection. A failure returns null, so callers must
            // tell the two apart.
            while (rs.next()) {
				Element verba = new Element("verba");

				verba.setAttribute("NUVERBA", rs.getBigDecimal("NUVERBA").toString());
				verba.setAttribute("VALOR", rs.getBigDecimal("VALOR").toString());
				
                verbas.add(verba);
            }

            return verbas;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			NativeSql.releaseResources(query);
			JdbcUtils.closeResultSet(rs);
		}
	}
    
	/**
	 * Calcula o saldo de estoque atual para a referencia controle combinando os
	 * saldos de TGFEST e TGFESE
	 * 
	 * @param ctx
	 * @return BigDecimal saldo.
	 * @throws Exception
	 *             Lança exceção generica detalhada conforme o erro.
	 */
	public static BigDecimal getSaldoEstoquePorReferencia(ServiceContext ctx) throws Exception {
		DestinacaoVerbasParams params = buildParamsParaEstoque(ctx);

		// This overload loads the local and controle cost flags from parameters. The overload
		// taking params relies on the caller to have set them.
		params.setControlaCustoControle(MGECoreParameter.getParameterAsBoolean("controla.custo.controle"));
		params.setControlaCustoLocal(MGECoreParameter.getParameterAsBoolean("controla.custo.local"));
		
		BigDecimal estoqueTGFEST = BigDecimalUtil.getValueOrZero(getEstoqueTGFEST(params));
		BigDecimal estoqueTGFESE = BigDecimalUtil.getValueOrZero(getEstoqueTGFESE(params));
		
		// The balance is TGFEST minus TGFESE, with a null from either query counted as zero.
		return estoqueTGFEST.subtract(estoqueTGFESE);
	}
	
	/**
	 * Calcula o saldo de estoque atual para a referencia controle combinando os
	 * saldos de TGFEST e TGFESE
	 * 
	 * @param destinacaoVerbasParams
	 * @return BigDecimal saldo.
	 * @throws Exception
	 *             Lança exceção generica detalhada conforme o erro.
	 */
	public static BigDecimal getSaldoEstoquePorReferencia(DestinacaoVerbasParams destinacaoVerbasParams) throws Exception {
		BigDecimal estoqueTGFEST = BigDecimalUtil.getValueOrZero(getEstoqueTGFEST(destinacaoVerbasParams));
		BigDecimal estoqueTGFESE = BigDecimalUtil.getValueOrZero(getEstoqueTGFESE(destinacaoVerbasParams));
		
		return estoqueTGFEST.subtract(estoqueTGFESE);
	}
	
	/**
	 * Returns false when company or product is null or zero, or when a reference date is required
	 * but missing. It also returns false when local cost control is on without a local, or
	 * controle cost control is on with a null or empty controle.
	 */
	public static boolean possuiParametrosConsultaEstoque(DestinacaoVerbasParams params, boolean usaDataRef) {
		if((BigDecimalUtil.getValueOrZero(params.getCodEmp()).compareTo(BigDecimal.ZERO) == 0)
				|| BigDecimalUtil.getValueOrZero(params.getCodProd()).compareTo(BigDecimal.ZERO) == 0
				||
				(usaDataRef && params.getDtRef() == null)) {
			return false;
		}
		
		if(params.isControlaCustoLocal() && params.getCodLocal() == null) {
			return false;
		}
		
		if(params.isControlaCustoControle() && (params.getControle() == null || params.getControle().length() == 0)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only the request attributes are copied here. The cost-control flags stay unset until the
	 * caller fills them.
	 */
	public static DestinacaoVerbasParams buildParamsParaEstoque(ServiceContext ctx) throws Exception {
		BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody(), "codProd");
		String controle = XMLUtils.getAttributeAsString(ctx.getRequestBody(), "controle", true);
		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody(), "codEmp");
		BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody(), "codLocal");
		Timestamp dtRef = XMLUtils.getAttributeAsTimestamp(ctx.getRequestBody(), "dtRef");

		DestinacaoVerbasParams params = new DestinacaoVerbasParams();
		params.setCodEmp(codEmp);
		params.setCodLocal(codLocal);
		params.setCodProd(codProd);
		params.setControle(controle);
		params.setDtRef(dtRef);
		
		return params;
	}
	
}
