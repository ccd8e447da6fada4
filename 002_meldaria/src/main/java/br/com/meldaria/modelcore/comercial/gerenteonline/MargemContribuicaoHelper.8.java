package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class MargemContribuicaoHelper
{
	private JdbcWrapper jdbc;

	private String geraLivTitFrete;

	private boolean paramSemTGFDIN = false;
	private boolean paramCustoPorEmpresa = false;

	private boolean paramControleCusto = false;

	private boolean paramUsaLocalCusto = false;

	private boolean paramTemCusVarVend = false;

	private boolean paramTemCusVarReg = false;
	private boolean paramTemCusVarParc = false;
	private boolean paramTemCusVarTit = false;
	private boolean paramRegiaoPorVend = false;
	private boolean paramCalculaICMSCompra = false;
	private boolean paramICMSGastoVarVenda = false;
	private boolean paramExtraGastVar = false;
	private boolean paramRegimeEspecialApuracaoICMS = false;
	private boolean paramUsaComissaoMultipla = false;

	private boolean paramConsideraImpostoRetidoNota;

	private boolean paramAtivarCALGAVARCENPORGOL = false;

	private String paramCalCustoVariavelCentralPortal;

	private String strMontadaFuncaoGastoVariavel;

	private BigDecimal paramTemComissao;
	private BigDecimal paramComissao;
	private BigDecimal paramPercComissao;
	private int paramTipoCusto;
	private int paramCampoDtAtualizacaoCusto;
	private BigDecimal paramTipoCustoFixo;
	private BigDecimal paramPercCustoFixo;
	private BigDecimal paramDataMargem;
	private BigDecimal paramRateio;
	private BigDecimal paramPercFabricacaoPropria;

	private BigDecimal paramEmpFabricacaoPropria;
	private BigDecimal paramFatPersonalizado;

	private FiltersGOL filtersGOL;

	private boolean buscarCompras = false;

	public String buildVenda() throws Exception
	{
		String venda = null;

		// paramFatPersonalizado must already be set by inicializarParametros, or compareTo throws.
		// With 1 the item total loses ST and IPI, with 2 it loses the TGFDIN sum, and any other
		// value keeps the full total.
		if (this.paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0)
		{
			//desconta ST e IPI do total do item
			venda = processImpostoRetidoNota(
					String.format(" (%s - (%s)) * TGFTOP.GOLDEV * %s", MargemContribuicaoHelper.getTOT_ITE(), "ITE.VLRSUBST + ITE.VLRIPI", "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"));
		}
		else if (this.paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0)
		{
			//desconta a soma dos valores da TGFDIN do total do item
			venda = processImpostoRetidoNota(
					String.format(" (%s - (%s) )* TGFTOP.GOLDEV * %s", MargemContribuicaoHelper.getTOT_ITE(), "${user.name}.SNK_GETSOMAVLRTGFDIN(ITE.NUNOTA,ITE.SEQUENCIA)", "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"));
		}
		else
		{

			// In every branch a bonus operation (BONIFICACAO = 'S') multiplies the row by 0, and
			// GOLDEV is applied as a factor.
			venda = processImpostoRetidoNota(String.format(" %s * %s * TGFTOP.GOLDEV ", MargemContribuicaoHelper.getTOT_ITE(), "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"));
		}

		return buildFieldComCompras(venda, "VALORVENDA");
	}

	public String buildCompra()
	{
		// When purchases are not fetched this stays the literal 0, so the VALORCOMPRA column is
		// still present in the select list.
		String compra = " 0 ";
		if (buscarCompras)
		{
			// Purchases and sales split on TGFTOP.GOLSINAL. Rows with sign -1 count as 0 here, and
			// buildFieldComCompras zeroes rows with sign 1 on the sales side. Any other sign value
			// is summed on both sides.
			compra = "SUM( CASE WHEN TGFTOP.GOLSINAL = -1 THEN 0 ELSE " + processImpostoRetidoNota("((ITE.VLRTOT - ITE.VLRDESC - CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS) * TGFTOP.GOLDEV ") + " END )";
		}

		return compra + " AS VALORCOMPRA ";
	}

	private String buildFieldComCompras(String field, String alias)
	{
		if (buscarCompras)
		{
			// The field is parenthesised before it goes inside the CASE, so any operators in it
			// stay grouped.
			field = "SUM( CASE WHEN TGFTOP.GOLSINAL = 1 THEN 0 ELSE (" + field + ") END )";
		}
		else
		{
			field = "SUM(" + field + ")";
		}

		return field + " AS " + alias;
	}

	private String processImpostoRetidoNota(String select)
	{
		if (paramConsideraImpostoRetidoNota)
		{
			// This is a plain text replace, so it must run once per fragment. A second pass would
			// also match inside VCA.INDITENSBRUTO and turn it into VCA.INDITENSBRUTOBRUTO.
			return select.replace("VCA.INDITENS", "VCA.INDITENSBRUTO");
		}

		return select;
	}

	public void getProdutosSemCusto(JsonObject requestBody) throws Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		JsonArray produtos = new JsonArray();

		sql.appendSql("SELECT PRO.CODPROD, PRO.DESCRPROD");
		sql.appendSql(" FROM TGFPRO PRO");
		sql.appendSql(" WHERE EXISTS (SELECT 1 FROM TGFITE ITE WHERE ITE.CODPROD = PRO.CODPROD)");
		sql.appendSql(" AND NOT EXISTS (SELECT 1 FROM TGFCUS CN WHERE CN.CODPROD = PRO.CODPROD)");

		ResultSet rset = sql.executeQuery();

		while (rset.next())
		{
			// Null, zero and negative product codes are dropped. If nothing is left, "result" is
			// an empty array.
			if ((rset.getBigDecimal("CODPROD") != null) && (rset.getBigDecimal("CODPROD").compareTo(BigDecimal.ZERO) == 1))
			{
				JsonObject produto = new JsonObject();
				produto.addProperty("codigo", rset.getString("CODPROD"));
				produto.addProperty("descricao", rset.getString("DESCRPROD"));
				produtos.add(produto);
			}
		}

		requestBody.add("result", produtos);
	}

	public int atualizarCustos() throws Exception
	{
		NativeSql sql = new NativeSql(jdbc);

		// Cost rows are keyed by company, control and local only when the matching parameter is
		// on. Any of them switches to the column list loaded from queCustos.sql.
		if (paramCustoPorEmpresa || paramControleCusto || paramUsaLocalCusto)
		{
			sql.loadSql(this.getClass(), "queCustos.sql");

			arrumarQueryCustoPor(sql);

			if (!paramCustoPorEmpresa)
			{
				// Removing a column depends on the exact text with its leading comma. The reads of
				// CODEMP, CONTROLE and CODLOCALORIG below happen only under the same flags, so a
				// removed column is never read.
				StringUtils.replaceString(",ITE.CODEMP", "", sql.getSqlBuf(), true);
			}

			if (!paramControleCusto)
			{
				StringUtils.replaceString(",ITE.CONTROLE", "", sql.getSqlBuf(), true);
			}

			if (!paramUsaLocalCusto)
			{
				StringUtils.replaceString(",ITE.CODLOCALORIG", "", sql.getSqlBuf(), true);
			}

		}
		else
		{
			sql.appendSql("SELECT PRO.CODPROD");
			sql.appendSql(" FROM TGFPRO PRO");
			sql.appendSql(" WHERE EXISTS (SELECT 1 FROM TGFITE ITE WHERE ITE.CODPROD = PRO.CODPROD)");
			sql.appendSql(" AND NOT EXISTS (SELECT 1 FROM TGFCUS CN WHERE CN.CODPROD = PRO.CODPROD AND DTATUAL = :DTATUAL)");
		}

		// Every created cost uses this fixed date. The fallback query looks up the same date, so a
		// product that already has a row on it is not picked again.
		Timestamp dtAtualizacao = TimeUtils.toTimestamp("01/01/1900");

		sql.setNamedParameter("DTATUAL", dtAtualizacao);

		ResultSet rset = sql.executeQuery();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		int custos = 0;
		DynamicVO custoVO;

		while (rset.next())
		{
			try
			{

				custoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Custo");
				custoVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));
				// When a key part is off it gets a fixed value: company 1, control a single space
				// (also used for an empty control), and local 0.
				custoVO.setProperty("CODEMP", paramCustoPorEmpresa ? rset.getBigDecimal("CODEMP") : BigDecimal.ONE);
				custoVO.setProperty("CONTROLE", paramControleCusto && (StringUtils.getEmptyAsNull(rset.getString("CONTROLE")) != null) ? rset.getString("CONTROLE") : " ");
				custoVO.setProperty("CODLOCAL", paramUsaLocalCusto ? rset.getBigDecimal("CODLOCALORIG") : BigDecimal.ZERO);
				custoVO.setProperty("DTATUAL", dtAtualizacao);
				custoVO.setProperty("CUSMEDICM", BigDecimal.ZERO);
				custoVO.setProperty("CUSSEMICM", BigDecimal.ZERO);
				custoVO.setProperty("CUSREP", BigDecimal.ZERO);
				custoVO.setProperty("CUSVARIAVEL", BigDecimal.ZERO);
				custoVO.setProperty("CUSGER", BigDecimal.ZERO);
				custoVO.setProperty("CUSMED", BigDecimal.ZERO);
				custoVO.setProperty("VLRVENDAFIXO", BigDecimal.ZERO);
				custoVO.setProperty("ENTRADACOMICMS", BigDecimal.ZERO);
				custoVO.setProperty("ENTRADASEMICMS", BigDecimal.ZERO);
				dwfEntityFacade.createEntity("Custo", (EntityVO) custoVO);
				custos++;
			}
			catch (Exception e)
			{
				// custo que nao pode ser criado e ignorado
			}
		}

		return custos;
	}

	private void inicializarParametros(GerenteOnLineConfig config) throws Exception
	{
		// The parameter is stored inverted. This flag is true when the parameter is off.
		paramSemTGFDIN = !(Boolean) MGECoreParameter.getParameter("com.gol.debito.impostos.mc");
		paramCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
		paramControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
		paramUsaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");

		paramTemCusVarVend = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.vendedores");

		paramTemCusVarReg = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.regiao");
		paramTemCusVarParc = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.parceiros");
		paramTemCusVarTit = (Boolean) MGECoreParameter.getParameter("com.tem.custo.var.tit");
		paramRegiaoPorVend = (Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor");
		paramCalculaICMSCompra = (Boolean) MGECoreParameter.getParameter("com.calcula.icms.st.compra.inter-estadual");
		paramICMSGastoVarVenda = (Boolean) MGECoreParameter.getParameter("com.icms.gasto.variavel.para.venda.fora.estado");

		paramExtraGastVar = (Boolean) MGECoreParameter.getParameter("com.extra.gasto.var");

		paramRegimeEspecialApuracaoICMS = (Boolean) MGECoreParameter.getParameter("fin.regime.especial.apuracao.icms");
		paramUsaComissaoMultipla = (Boolean) MGECoreParameter.getParameter("com.comissao.multipla");
		paramCampoDtAtualizacaoCusto = MGECoreParameter.getParameterAsInt("com.data.para.atualizar.custo");

		geraLivTitFrete = MGECoreParameter.getParameterAsBoolean("liv.gerar.titulos.renegociados.de.frete") ? "S" : "N";
		paramFatPersonalizado = (BigDecimal) MGECoreParameter.getParameter("com.gol.faturamento.personalizado");

		// -----  VERIFICA SE FOI CHAMADO PELAS CENTRAIS  -----

		boolean chamadoPelasCentrais = (Boolean) (JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE));

		BigDecimal recebeParam = (BigDecimal) MGECoreParameter.getParameter("analise.rentabilidade.calculo.gasto.variavel.central.portal.gol");
		paramCalCustoVariavelCentralPortal = (String) MGECoreParameter.getParameter("analise.rentabilidade.calculo.gasto.variavel.central.portal");

		// -----  VERIFICA SE PERSONALIZACAO ESTA ATIVA
		// recebeParam -->   0 = Sempre    1 = Somente Centrais   2 = Somente fora das Centrais
		// chamadoPelasCentrais --> CHAMADO PELAS CENTRAIS = TRUE  SENAO FALSE

		Boolean ativarPersonalizacaoCalGaVar = (recebeParam.equals(BigDecimal.ZERO)) || ((recebeParam.equals(BigDecimal.ONE)) && (chamadoPelasCentrais))
							|| ((recebeParam.equals(BigDecimal.valueOf(2))) && (!chamadoPelasCentrais));

		if ((!StringUtils.isEmpty(paramCalCustoVariavelCentralPortal)) && (ativarPersonalizacaoCalGaVar))
		{
			paramAtivarCALGAVARCENPORGOL = true;

			StringBuffer buff = new StringBuffer();

			buff.append("( CASE WHEN TGFCAB.TIPMOV IN ('P','V','D') THEN ");
			// The parameter value is placed into the SQL as a function name. The CASE has no ELSE,
			// so movement types other than P, V and D give NULL.
			buff.append("nullvalue(${user.name}.").append(paramCalCustoVariavelCentralPortal).append("(ITE.NUNOTA,ITE.SEQUENCIA),0) ");
			buff.append("END ) ");

			strMontadaFuncaoGastoVariavel = buff.toString();

		}
		else
		{
			paramAtivarCALGAVARCENPORGOL = false;
			strMontadaFuncaoGastoVariavel = "";
		}

		// -----  FIM  -----

		if (config == null)
		{
			paramTipoCusto = ((BigDecimal) MGECoreParameter.getParameter("com.tipo.custo")).intValue();
			paramTipoCustoFixo = (BigDecimal) MGECoreParameter.getParameter("com.gol.tipo.custo.fixo");
			paramDataMargem = (BigDecimal) MGECoreParameter.getParameter("com.gol.data.margem");
			paramRateio = (BigDecimal) MGECoreParameter.getParameter("com.gol.rateio");

			paramConsideraImpostoRetidoNota = (Boolean) MGECoreParameter.getParameter("mge.com.considera.imposto.retido.nota");

			if ((filtersGOL == null) || (filtersGOL.isDadosOnline()))
			{
				// This reads the same parameter again, and the value from the consolidation config
				// replaces it only when the data is not online.
				paramFatPersonalizado = (BigDecimal) MGECoreParameter.getParameter("com.gol.faturamento.personalizado");
			}
			else
			{
				DynamicVO dyn = filtersGOL.getConfigConsolidacaoVO();
				if (dyn != null)
				{
					paramFatPersonalizado = dyn.asBigDecimalOrZero("TIPFATPER");
				}
			}

			paramPercCustoFixo = (BigDecimal) MGECoreParameter.getParameter("com.custo.fixo", getUserID());

			paramTemComissao = (BigDecimal) MGECoreParameter.getParameter("com.gol.tem.comissao");

			if (paramTemComissao.intValue() > 0)
			{
				paramComissao = (BigDecimal) MGECoreParameter.getParameter("com.gol.comissao");
				paramPercComissao = (BigDecimal) MGECoreParameter.getParameter("com.per.comissao", getUserID());
			}
			else
			{
				// -1 marks commission as disabled. paramPercComissao is left unchanged in that
				// case.
				paramComissao = BigDecimal.valueOf(-1);
			}
		}
		else
		{
			paramTipoCusto = config.getParamTipoCusto();
			paramTipoCustoFixo = BigDecimalUtil.getValueOrZero(config.getParamTipoCustoFixo());
			paramDataMargem = BigDecimalUtil.getValueOrZero(config.getParamDataMargem());
			paramRateio = BigDecimalUtil.getValueOrZero(config.getParamRateio());

			paramConsideraImpostoRetidoNota = config.isConsideraImpostoRetidoNota();

			if ((config.isConsolidacao()) || ((filtersGOL != null) && (!filtersGOL.isDadosOnline())))
			{
				paramFatPersonalizado = BigDecimalUtil.getValueOrZero(config.getParamFatPersonalizado());
			}
			else
			{
				paramFatPersonalizado = BigDecimalUtil.getValueOrZero(config.getParamRateio());
			}
			paramPercCustoFixo = BigDecimalUtil.getValueOrZero(config.getParamPercCustoFixo());

			paramTemComissao = BigDecimalUtil.getValueOrZero(config.getParamTemComissao());

			if (paramTemComissao.intValue() > 0)
			{
				paramComissao = BigDecimalUtil.getValueOrZero(config.getParamComissao());
				paramPercComissao = BigDecimalUtil.getValueOrZero(config.getParamPercComissao());
			}
			else
			{
				paramComissao = BigDecimal.valueOf(-1);
			}
		}

		paramPercFabricacaoPropria = (BigDecimal) MGECoreParameter.getParameter("com.gol.perc.fabricacao.propria");
		paramEmpFabricacaoPropria = (BigDecimal) MGECoreParameter.getParameter("com.gol.emp.fabricacao.propria");
	}

	private int getUserID()
	{
		// Without an authenticated session or user id, 0 is used as the user for per-user
		// parameter lookups.
		int userID = 0;
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		if (authInfo != null)
		{
			userID = BigDecimalUtil.getValueOrZero(authInfo.getUserID()).intValue();
		}
		return userID;
	}

}
