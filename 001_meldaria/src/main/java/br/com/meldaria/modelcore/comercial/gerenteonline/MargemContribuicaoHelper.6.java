package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class MargemContribuicaoHelper {

    private JdbcWrapper jdbc;

	private String icms;
	private String substRecuperar;
	private String custo;
	private String custoSubSelect;
	private String multaCusFix;

	private boolean paramSemTGFDIN;
	private boolean paramCustoPorEmpresa;
	private boolean paramControleCusto;
	private boolean paramUsaLocalCusto;
	private boolean paramTemCusVarVend;
	private boolean paramTemCusVarReg;
	private boolean paramTemCusVarParc;
	private boolean paramTemCusVarTit;
	private boolean paramRegiaoPorVend;
	private boolean paramCalculaICMSCompra;
	private boolean paramICMSGastoVarVenda;
	private boolean paramExtraGastVar;
	private boolean paramRegimeEspecialApuracaoICMS;
	private boolean paramUsaComissaoMultipla;
	private boolean paramConsideraImpostoRetidoNota;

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

	private DynamicVO notaParaCalculoComissaoVO;

	private boolean buscarCompras = false;

	/**
	 * Spreads note-level expenses (packaging, VLRDESTAQUE, freight) over the item by its share of
	 * VCA.VLRITENS. Example: item base 100, VLRITENS 400 and VLREMB 20 gives 100 * 20 / 400 = 5.
	 */
	public String buildOutrosGastos() {
		StringBuffer outrosGastosBuff = new StringBuffer();

		// In this branch a zero VLRITENS makes the whole share 0, and freight ICMS is taken off
		// inside the same share.
		if (paramExtraGastVar) {
			outrosGastosBuff.append("(").append("(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)");
			outrosGastosBuff.append(" * CASE WHEN VCA.VLRITENS = 0 THEN 0 ");
			outrosGastosBuff.append("ELSE ( VLREMB + IPIEMB - CASE WHEN TIPIPIEMB = 'I' THEN 0 ELSE VLRICMSEMB END + ");
			outrosGastosBuff.append(" VLRDESTAQUE + ");
			outrosGastosBuff.append(
					"CASE WHEN TIPFRETE =  'S' THEN VLRFRETE WHEN CIF_FOB IN ('C', 'R') THEN VLRFRETE - ICMSFRETE ELSE 0 END ) ");
			outrosGastosBuff.append(" / VCA.VLRITENS END ) ");
		} else {
			outrosGastosBuff.append("((").append("(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)");
			outrosGastosBuff.append(" * (CASE WHEN TIPIPIEMB = 'I' THEN VLREMB + IPIEMB + VLRICMSEMB ELSE 0 END + ");
			outrosGastosBuff.append("VLRDESTAQUE + ");
			outrosGastosBuff.append("CASE WHEN TIPFRETE =  'S' OR CIF_FOB IN ('C', 'R') THEN VLRFRETE ELSE 0 END)");
			// A zero VLRITENS divides by 1 instead, so the term stays defined and falls to 0 only
			// because the item base is then 0 as well.
			outrosGastosBuff.append("/ CASE WHEN VCA.VLRITENS = 0 THEN 1 ELSE VCA.VLRITENS END) + ");

			outrosGastosBuff.append(" (").append("(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)");
			// Freight ICMS is a separate negative share. It is scaled by VLRNOTA / (VLRNOTA -
			// VLRJURO + VLRDESCTOT - VLRDESTAQUE), and that factor is 1 when the denominator is 0.
			outrosGastosBuff.append(" * (CASE WHEN VCA.VLRITENS <> 0 AND TIPFRETE =  'N' AND CIF_FOB IN ('C', 'R') THEN ICMSFRETE * -1 ELSE 0 END) ");
			outrosGastosBuff.append(" / CASE WHEN VCA.VLRITENS = 0 THEN 1 ELSE VCA.VLRITENS END ");
			outrosGastosBuff.append(" * CASE WHEN (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE) = 0 THEN 1 ELSE (VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE)) END ) )");
		}

		return outrosGastosBuff.toString();
	}

	/**
	 * Returns "0" unless commission is enabled. Otherwise it returns item base * percentage / 100,
	 * where GOL-COMISSAO picks the percentage source. Example: percentage 5 and base 200 give 10.
	 */
	public String buildComissao() throws Exception {
		StringBuffer comissaoBuff = new StringBuffer();
		if (paramTemComissao.intValue() > 0) {
			comissaoBuff.append("((").append("((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)").append(" * ");
			switch (paramComissao.intValue()) {
			case 0:
				comissaoBuff.append("(").append(paramPercComissao.doubleValue()).append(")");
				break;
			case 1:
				// Source order: multiple commission, then the per-item percentage, then a
				// percentage computed from the note, and last the header COMISSAO.
				if (paramUsaComissaoMultipla) {
					comissaoBuff.append("(nullValue(CCM.PERCCOM,0))");
				} else {
					if ((Boolean) MGECoreParameter.getParameter("com.atualiza.comissao.item")) {
						comissaoBuff.append("(nullValue(ABS(ITE.PERCCOM),0))");
					} else {
						BigDecimal percCom = null;
						if (notaParaCalculoComissaoVO != null && percCom == null) {
							percCom = calculaComissao(notaParaCalculoComissaoVO);
						}
						if (percCom != null) {
							// Here the percentage goes into the SQL as a literal number instead of
							// a column.
							comissaoBuff.append(percCom.abs());
						} else {
							comissaoBuff.append("(nullValue(ABS(TGFCAB.COMISSAO),0))");
						}
					}
				}
				break;
			case 2:
				comissaoBuff.append("(nullValue(TGFVEN.COMVENDA,0))");
				break;
			case 3:
				comissaoBuff.append("(nullValue(TGFPRO.COMVEND,0) + nullValue(TGFPRO.COMGER,0))");
				break;
			case 4:
				comissaoBuff.append("(nullValue(TGFTPV.COMISSAO,0))");
				break;
			// Any other GOL-COMISSAO value is rejected. The -1 set when commission is off never
			// reaches this switch, because of the check above.
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05644", new Exception(
						"Valor desconhecido para o parâmetro 'GOL-COMISSAO': " + paramComissao.intValue()));
			}
			comissaoBuff.append(") / 100)");
		} else {
			comissaoBuff.append("0");
		}

		return comissaoBuff.toString();
	}

	public String buildMargem() throws Exception {
		return buildMargem(false);
	}

	/**
	 * usarSubselect picks custoSubSelect over custo. The formula is (base * bonus factor) - (taxes
	 * + icms - substRecuperar + other costs + commission) - cost. A bonus operation earns no
	 * revenue but still carries its costs.
	 */
	public String buildMargem(boolean usarSubselect) throws Exception {
		String campoCusto = usarSubselect ? custoSubSelect : custo;
		String margem = processImpostoRetidoNota(
				String.format(" ((%s * %s) - (%s + %s - %s + %s + %s) - %s) * TGFTOP.GOLDEV ",
				"((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END", buildImpostos(),
				icms, substRecuperar, buildOutrosGastos(), buildComissao(), campoCusto));
		return buildFieldComCompras(margem, "MARGEMCONTRIB");
	}

	public String buildLucro() throws Exception {
		return buildLucro(false);
	}

	/**
	 * Same as the margin, except cost moves inside the subtracted sum and base * multaCusFix (the
	 * fixed-cost share) is taken off too. The format arguments must stay in the order of the
	 * placeholders.
	 */
	public String buildLucro(boolean usarSubselect) throws Exception {
		String campoCusto = usarSubselect ? custoSubSelect : custo;
		String lucro = processImpostoRetidoNota(String.format(
				"((%s * %s) - (%s + %s - %s + %s + %s + %s) - (%s * %s)) * TGFTOP.GOLDEV ",
				"((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)",
				"CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END", buildImpostos(), icms, substRecuperar, buildOutrosGastos(),
				campoCusto, buildComissao(), "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", multaCusFix));
		return buildFieldComCompras(lucro, "LUCRO");
	}

	public String buildCustoGerencial() {
		return buildCustoGerencial(false);
	}

	public String buildCustoGerencial(boolean usarSubselect) {
		String campoCusto = usarSubselect ? custoSubSelect : custo;
		String custoGerencial = String.format(" %s * TGFTOP.GOLDEV ", processImpostoRetidoNota(campoCusto));
		return buildFieldComCompras(custoGerencial, "CUSTOGERENCIAL");
	}

	public String buildCustoVariavel() throws Exception {
		String custoVariavel = processImpostoRetidoNota(String.format(" (%s + %s - %s + %s + %s) * TGFTOP.GOLDEV ", buildImpostos(), icms, substRecuperar, buildOutrosGastos(), buildComissao()));
		return buildFieldComCompras(custoVariavel, "CUSTOVARIAVEL");
	}

	public String buildCustoFixo() throws Exception {
		String custoFixo = processImpostoRetidoNota(String.format(" %s * %s * %s * TGFTOP.GOLDEV ",
				"((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", multaCusFix,
				"CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"));
		return buildFieldComCompras(custoFixo,"PARTCUSTOFIXO");
	}

	public String buildVenda() {
		String venda = processImpostoRetidoNota(String.format(" %s * %s * TGFTOP.GOLDEV ",
				"((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"));
		return buildFieldComCompras(venda, "VALORVENDA");
	}

	/**
	 * Unlike the sales fields, this one has no bonus factor. When purchases are not fetched it is
	 * a constant 0 without SUM, so the column still exists.
	 */
	public String buildCompra() {
		String compra = processImpostoRetidoNota(
				String.format(" %s * TGFTOP.GOLDEV ",
				"((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)"));
		if (buscarCompras) {
			compra = "SUM( CASE WHEN TGFTOP.GOLSINAL = -1 THEN 0 ELSE (" + compra + ") END )";
		} else {
			compra = " 0 ";
		}
		return compra + " AS VALORCOMPRA ";
	}

	/**
	 * Wraps a per-row expression in SUM and gives it an alias. When purchases are fetched too,
	 * rows whose operation has GOLSINAL = 1 add 0 here, while buildCompra zeroes rows with
	 * GOLSINAL = -1 instead, so one query can total sales and purchases apart.
	 */
	private String buildFieldComCompras(final String field, final String alias) {
		String fieldBuilded = field;
		if (buscarCompras) {
			fieldBuilded = "SUM( CASE WHEN TGFTOP.GOLSINAL = 1 THEN 0 ELSE (" + fieldBuilded + ") END )";
		} else {
			fieldBuilded = "SUM(" + fieldBuilded + ")";
		}
		return fieldBuilded + " AS " + alias;
	}

	/**
	 * Swaps every VCA.INDITENS for VCA.INDITENSBRUTO by plain text replacement. It has to run on
	 * the fully assembled expression so the fragments from buildImpostos, icms and the others are
	 * switched as well.
	 */
	private String processImpostoRetidoNota(final String select) {
		if (paramConsideraImpostoRetidoNota) {
			return select.replace("VCA.INDITENS", "VCA.INDITENSBRUTO");
		} else {
			return select;
		}
	}

	/**
	 * Lists products that have no row at all in TGFCUS. A null or non-positive CODPROD is skipped.
	 */
	public void getProdutosSemCusto(JsonObject requestBody) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		JsonArray produtos = new JsonArray();

		sql.appendSql("SELECT PRO.CODPROD, PRO.DESCRPROD");
		sql.appendSql(" FROM TGFPRO PRO");
		sql.appendSql(" WHERE PRO.CODPROD NOT IN (");
		sql.appendSql(" \tSELECT DISTINCT CN.CODPROD");
		sql.appendSql("\t\tFROM TGFCUS CN)");

		ResultSet rset = sql.executeQuery();

		while (rset.next()) {
			if ((rset.getBigDecimal("CODPROD") != null) && (rset.getBigDecimal("CODPROD").compareTo(BigDecimal.ZERO) == 1)) {
				JsonObject produto = new JsonObject();
				produto.addProperty("codigo", rset.getString("CODPROD"));
				produto.addProperty("descricao", rset.getString("DESCRPROD"));
				produtos.add(produto);
			}
		}

		requestBody.add("result", produtos);
	}

	/**
	 * Creates a zero cost row, dated 01/01/1900, for each product the query returns, and returns
	 * how many were created.
	 */
	public int atualizarCustos() throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		if (paramCustoPorEmpresa || paramControleCusto || paramUsaLocalCusto) {
			sql.loadSql(this.getClass(), "queCustos.sql");
			arrumarQueryCustoPor(sql);

			// The column removals must match the text in queCustos.sql exactly, leading comma
			// included. This keeps the select list in step with the flags read in the loop below.
			if (!paramCustoPorEmpresa) {
				StringUtils.replaceString(",ITE.CODEMP", "", sql.getSqlBuf(), true);
			}

			if (!paramControleCusto) {
				StringUtils.replaceString(",ITE.CONTROLE", "", sql.getSqlBuf(), true);
			}

			if (!paramUsaLocalCusto) {
				StringUtils.replaceString(",ITE.CODLOCALORIG", "", sql.getSqlBuf(), true);
			}
		} else {
			sql.appendSql("SELECT PRO.CODPROD");
			sql.appendSql(" FROM TGFPRO PRO");
			sql.appendSql(" WHERE PRO.CODPROD NOT IN (");
			sql.appendSql(" \tSELECT DISTINCT CN.CODPROD");
			sql.appendSql("\t\tFROM TGFCUS CN");
			sql.appendSql("\t\tWHERE DTATUAL = :DTATUAL)");
		}

		// DTATUAL is bound in both branches. Each new row gets this same date, and the simple
		// query uses it to find products still missing that row.
		Timestamp dtAtualizacao = TimeUtils.toTimestamp("01/01/1900");
		sql.setNamedParameter("DTATUAL", dtAtualizacao);
		ResultSet rset = sql.executeQuery();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO custoVO;
		int custos = 0;
		while (rset.next()) {
			 // A failing insert is skipped so the rest still run. Only successful inserts are
			 // counted.
			 try {
					custoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Custo");
					custoVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));
					// With the flags off, the defaults are company 1, CONTROLE " " and local 0.
					custoVO.setProperty("CODEMP", paramCustoPorEmpresa ? rset.getBigDecimal("CODEMP") : BigDecimal.ONE);
					custoVO.setProperty("CONTROLE", (paramControleCusto && StringUtils.getEmptyAsNull(rset.getString("CONTROLE")) != null) ? rset.getString("CONTROLE") : " ");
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
				} catch (Exception ignored) { }
		}

		return custos;
	}

	/**
	 * Parameters come from the global settings when config is null, and otherwise from config with
	 * nulls turned into zero. Commission type and percentage are read only when commission is
	 * enabled. If it is not, GOL-COMISSAO is set to -1, and on the config == null path the
	 * percentage stays null.
	 */
	private void inicializarParametros(GerenteOnLineConfig config) throws Exception {
		paramSemTGFDIN = !((Boolean) MGECoreParameter.getParameter("com.gol.debito.impostos.mc"));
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

		if (config == null) {
			paramTipoCusto = ((BigDecimal) MGECoreParameter.getParameter("com.tipo.custo")).intValue();
			paramTipoCustoFixo =(BigDecimal) MGECoreParameter.getParameter("com.gol.tipo.custo.fixo");
			paramDataMargem = (BigDecimal) MGECoreParameter.getParameter("com.gol.data.margem");
			paramRateio = (BigDecimal) MGECoreParameter.getParameter("com.gol.rateio");
			paramConsideraImpostoRetidoNota = (Boolean) MGECoreParameter.getParameter("mge.com.considera.imposto.retido.nota");
			paramPercCustoFixo = (BigDecimal) MGECoreParameter.getParameter("com.custo.fixo", getUserID());
			paramTemComissao = (BigDecimal) MGECoreParameter.getParameter("com.gol.tem.comissao");
			if (paramTemComissao.intValue() > 0) {
				paramComissao = (BigDecimal) MGECoreParameter.getParameter("com.gol.comissao");
				paramPercComissao = (BigDecimal) MGECoreParameter.getParameter("com.per.comissao", getUserID());
			} else {
				paramComissao = BigDecimal.valueOf(-1);
			}
		} else {
			paramTipoCusto = config.getParamTipoCusto();
			paramTipoCustoFixo = BigDecimalUtil.getValueOrZero(config.getParamTipoCustoFixo());
			paramDataMargem = BigDecimalUtil.getValueOrZero(config.getParamDataMargem());
			paramRateio = BigDecimalUtil.getValueOrZero(config.getParamRateio());
			paramConsideraImpostoRetidoNota = config.isConsideraImpostoRetidoNota();
			paramPercCustoFixo = BigDecimalUtil.getValueOrZero(config.getParamPercCustoFixo());
			paramTemComissao = BigDecimalUtil.getValueOrZero(config.getParamTemComissao());
			if (paramTemComissao.intValue() > 0) {
				paramComissao = BigDecimalUtil.getValueOrZero(config.getParamComissao());
				paramPercComissao = BigDecimalUtil.getValueOrZero(config.getParamPercComissao());
			} else {
				paramComissao = BigDecimal.valueOf(-1);
			}
		}

		paramPercFabricacaoPropria = (BigDecimal) MGECoreParameter.getParameter("com.gol.perc.fabricacao.propria");
		paramEmpFabricacaoPropria = (BigDecimal) MGECoreParameter.getParameter("com.gol.emp.fabricacao.propria");
	}

	/**
	 * Returns 0 when no user is authenticated, and that 0 is then used for the per-user parameter
	 * lookups.
	 */
	private int getUserID() {
		int userID = 0;
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		if (authInfo != null) {
			userID = BigDecimalUtil.getValueOrZero(authInfo.getUserID()).intValue();
		}

		return userID;
	}
}
