package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Map;

public class MargemContribuicaoHelper {
	private static final Map<Integer, String>	tipoCusto;

	private JdbcWrapper					jdbc;

	private String						indItens;
	private String						cusVarVend;
	private String						cusVarParc;
	private String						cusVarReg;
	private String						cusVarTit;

	private String						icmsCFO;
	private String						icms;
	private String						substRecuperar;
	private String						custo;
	private String						custoSubSelect;
	private String						multaCusFix;
	private String						valor;
	private String						filtroData;

	private boolean						paramTemCusVarVend;
	private boolean						paramTemCusVarReg;
	private boolean						paramTemCusVarParc;
	private boolean						paramTemCusVarTit;
	private boolean						paramRegiaoPorVend;
	private boolean						paramCalculaICMSCompra;
	private boolean						paramICMSGastoVarVenda;
	private boolean						paramRegimeEspecialApuracaoICMS;
	private BigDecimal					paramComissao;
	private int							paramTipoCusto;
	private BigDecimal					paramPercCustoFixo;
	private BigDecimal					paramDataMargem;
	private BigDecimal					paramPercFabricacaoPropria;
	private BigDecimal					paramEmpFabricacaoPropria;

	private void inicializarExpressoes() throws Exception {
		DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();

		substRecuperar = "0";
		String catalog = jdbc.getConnection().getCatalog();
		String schema = dbMetadata.getUserName();
		if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0) {
			ResultSet rs = null;
			try {
				// Only dialect 0 looks for VGFULTCPASUBST, in the connection's catalog with the
				// user name as schema. If it is absent, or on any other dialect, substRecuperar
				// stays "0".
				rs = dbMetadata.getTables(catalog, schema, "VGFULTCPASUBST", null);
				if (rs.next()) {

					String strVLRICMS = MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms") ? "${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRICMS, 'VLRICMS')"
							: "ITE.VLRICMS";
					// Caps the recoverable substitution at the item's ICMS. For example,
					// VLRSUBSTUNIT 2 × QTDNEG 10 gives 20, and with VLRICMS 15 the result is 15.
					substRecuperar = "CASE WHEN ITE.VLRICMS > 0 THEN nullValue((SELECT CASE WHEN VLRSUBSTUNIT * ITE.QTDNEG > ITE.VLRICMS THEN " + strVLRICMS
							+ " ELSE VLRSUBSTUNIT * ITE.QTDNEG END FROM VGFULTCPASUBST VS WHERE VS.CODPROD=ITE.CODPROD),0) ELSE 0 END";
				}

			} finally {

				if (rs != null) {
					rs.close();
				}

			}

		}

		ResultSet rs = null;
		try {
			// indItens becomes "2" only when VGFCAB has an INDITENS2 column; otherwise it is the
			// empty string.
			rs = dbMetadata.getColumns(catalog, schema, "VGFCAB", "INDITENS2");
			if (rs.next()) {
				indItens = "2";
			} else {
				indItens = "";
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		if (paramTemCusVarVend) {
			cusVarVend = "TGFVEN.PERCCUSVAR";
		} else {
			cusVarVend = "0";
		}

		cusVarParc = "0";
		cusVarReg = "0";
		// On SQL Server the fragments name TGFPAR and REG directly, so preparaQueMargemSQLServer
		// must uncomment the matching joins under the same conditions. Other dialects use
		// correlated subselects instead.
		boolean ehSQLServer = (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1);

		// When the region comes from the partner, its percentage is added into cusVarParc and
		// cusVarReg stays "0", so the region is not counted twice.
		if (paramTemCusVarReg && !paramRegiaoPorVend) {
			if (paramTemCusVarParc) {
				if (ehSQLServer) {
					cusVarParc = "(nullValue(TGFPAR.PERCCUSVAR,0) + nullValue(REG.PERCCUSVAR,0))";
				} else {
					cusVarParc = "(SELECT nullValue(PAR.PERCCUSVAR,0) + nullValue(REG.PERCCUSVAR,0) FROM TGFPAR PAR, TSIREG REG WHERE PAR.CODPARC = TGFCAB.CODPARC AND PAR.CODREG = REG.CODREG)";
				}
			} else {
				if (ehSQLServer) {
					cusVarParc = "(nullValue(REG.PERCCUSVAR,0))";
				} else {
					cusVarParc = "(SELECT nullValue(REG.PERCCUSVAR,0) FROM TGFPAR PAR, TSIREG REG WHERE PAR.CODPARC = TGFCAB.CODPARC AND PAR.CODREG = REG.CODREG)";
				}
			}
		} else {
			if (paramTemCusVarParc) {
				if (ehSQLServer) {
					cusVarParc = "(TGFPAR.PERCCUSVAR)";
				} else {
					cusVarParc = "(SELECT PAR.PERCCUSVAR FROM TGFPAR PAR WHERE PAR.CODPARC = TGFCAB.CODPARC)";
				}
			}

			if (paramTemCusVarReg) {
				if (ehSQLServer) {
					cusVarReg = "(REG.PERCCUSVAR)";
				} else {
					cusVarReg = "(SELECT PERCCUSVAR FROM TSIREG WHERE CODREG = TGFVEN.CODREG)";
				}
			}
		}

		if (paramTemCusVarTit) {
			cusVarTit = "${user.name}.SNK_GET_CUS_VAR_TIT(TGFCAB.NUNOTA) / TGFCAB.VLRNOTA";
		} else {
			cusVarTit = "0";
		}

		if (paramCalculaICMSCompra && !paramICMSGastoVarVenda) {
			// icmsCFO stays null unless this holds, and that null decides both the THEN guard
			// below and how the CASE is closed.
			icmsCFO = " (TGFPRO.GRUPOICMS IS NULL OR ITE.CODCFO < 6000) ";
		}

		String functionGetVlrTGFDIN = " ${user.name}.Snk_GetVlrTGFDINSimples(ITE.NUNOTA, ITE.SEQUENCIA) ";
		// Verifica se possui regras de Simples Nacional
		boolean temSimplesNac;
		if (ehSQLServer) {
			NativeSql sql = null;
			ResultSet rset = null;
			try {
				sql = new NativeSql(jdbc);
				// This is only an existence check; the query returns 1 or no row.
				sql.appendSql("SELECT TOP 1 1 AS COLUNA FROM TGFDIN WHERE CODIMP = 1 AND CST <> 0");
				rset = sql.executeQuery();
				if (rset.next()) {
					temSimplesNac = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("COLUNA")).intValue() == 1;
				} else {
					temSimplesNac = false;
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
				NativeSql.releaseResources(sql);
			}
		} else {
			temSimplesNac = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("1", "TGFDIN ", "CODIMP = 1 AND CST <> 0 AND ROWNUM = 1")).intValue() == 1;
		}

		if (!temSimplesNac) {
			// With "0", the branch "WHEN 0 > 0" never matches, so the ICMS from TGFDIN is skipped.
			functionGetVlrTGFDIN = "0";
		}

		StringBuffer icmsBuff = new StringBuffer();

		icmsBuff.append("(CASE WHEN EMP.ICMSGERENCIA = 'N' OR (EMP.ICMSGERENCIA = 'P' AND TGFPRO.ICMSGERENCIA = 'N') THEN 0");
		// O ICMS do Simples Nacional (TGFDIN) tem prioridade: quando houver valor
		// para o item, ele é usado como ICMS
		icmsBuff.append(" WHEN ").append(functionGetVlrTGFDIN).append(" > 0");
		if (icmsCFO != null) {
			icmsBuff.append(" AND ").append(icmsCFO);
		}
		icmsBuff.append(" THEN ").append(functionGetVlrTGFDIN);
		icmsBuff.append(" WHEN TGFCAB.VLRICMS = 0 THEN 0");
		// The parameter is a percentage: 12 gives 0.12, which is appended as a literal. When it is
		// zero, the own-production branch is left out.
		double percFabPropria = paramPercFabricacaoPropria.doubleValue() / 100;
		if (percFabPropria != 0) {
			icmsBuff.append(" WHEN TGFCAB.CODEMP = ").append(paramEmpFabricacaoPropria.intValue());
			icmsBuff.append(" AND TGFPRO.USOPROD = 'V' THEN ROUND(ITE.BASEICMS * ").append(percFabPropria).append(",2)");
		}
		// This must pair with the closing at the end: ELSE ... END when icmsCFO is null, otherwise
		// WHEN icmsCFO THEN ... ELSE 0 END.
		if (icmsCFO == null) {
			icmsBuff.append(" ELSE ");
		} else {
			icmsBuff.append(" WHEN ").append(icmsCFO).append(" THEN ");
		}

		String strIcmsEspecialCab = "TGFCAB.VLRICMS";
		String strVLRREPRED = "nullValue(ITE.VLRREPRED,0)";
		String strVLRICMS = "ITE.VLRICMS";

		if (MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms")) {
			strIcmsEspecialCab = "${user.name}.SNK_GET_ICMS_ESPECIAL_CAB(TGFCAB.NUNOTA, TGFCAB.VLRICMS, 1)";
			strVLRREPRED = "CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END";
			strVLRICMS = "${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRICMS, 'VLRICMS')";
		}

		if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
			icmsBuff.append(" ((" + strVLRICMS + " - " + strVLRREPRED + ") * ");

			// Quando o divisor for zero, usa fator 1 para que o ICMS não fique NULL
			icmsBuff.append(" CASE WHEN (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE)=0 THEN 1 ELSE VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE) END )");
		} else {
			// Rateia o ICMS do cabeçalho proporcionalmente ao ICMS de cada item
			icmsBuff.append("( (" + strVLRICMS + " - " + strVLRREPRED + ") * ");
			// Example: item ICMS 30, sum of item ICMS 100, header ICMS 120 gives 36. When the sum
			// is 0 it divides by the header value, so the factor is 1. When the sum is NULL,
			// nullValue falls back to TGFCAB.VLRICMS.
			icmsBuff.append(strIcmsEspecialCab + " / ");
			icmsBuff.append("nullValue((SELECT CASE WHEN SUM(" + strVLRICMS + " - " + strVLRREPRED + ") = 0 ");
			icmsBuff.append(" THEN " + strIcmsEspecialCab);
			icmsBuff.append(" ELSE SUM(" + strVLRICMS + " - " + strVLRREPRED + ") END ");
			icmsBuff.append("FROM TGFITE ITE WHERE ITE.NUNOTA = TGFCAB.NUNOTA AND ITE.SEQUENCIA > 0), TGFCAB.VLRICMS) )");
		}
		if (icmsCFO == null) {
			icmsBuff.append(" END)");
		} else {
			icmsBuff.append(" ELSE 0 END)");
		}

		// se o Regime Especial de Apuração de ICMS estiver ativo, chama a função
		// SNK_getVlrREA para verificar se a nota passou pelo REA
		if (paramRegimeEspecialApuracaoICMS) {
			icms = String.format("${user.name}.SNK_getVlrREA(ITE.NUNOTA, ITE.SEQUENCIA, ITE.CODPROD, ITE.CODCFO, EMP.TEMREAICMS, %s, %s)",
					getTOT_ITE(), icmsBuff.toString());
		} else {
			icms = icmsBuff.toString();
		}

		// paramTipoCusto must be a key of tipoCusto, because the mapped column name is spliced
		// into the SQL text.
		String campoCusto = tipoCusto.get(paramTipoCusto);

		StringBuffer custoBuff = new StringBuffer();
		custoBuff.append("(").append(campoCusto).append("* ITE.QTDNEG)");

		custo = custoBuff.toString();

		StringBuffer custoSubSelectBuff = new StringBuffer();

		// No SQL Server usa a função getCustoProduto; nos demais, subselect em TGFCUS.
		if (jdbc.getDialect() == 1) {
			custoSubSelectBuff.append(" nullValue(((");
			custoSubSelectBuff.append("${user.name}.getCustoProduto(ITE.CODPROD, TGFCAB.DTNEG,${CONTROLE},${LOCAL},${EMP},'");
			custoSubSelectBuff.append(campoCusto);
			custoSubSelectBuff.append("') ) ");
		} else {
			custoSubSelectBuff.append(" nullValue(((SELECT MAX(").append(campoCusto).append(")");
			custoSubSelectBuff.append("    FROM TGFCUS CUS");
			custoSubSelectBuff.append(" WHERE");
			custoSubSelectBuff.append(" CUS.CODPROD = ITE.CODPROD");
			custoSubSelectBuff.append(" AND ITE.CONTROLE = CUS.CONTROLE");
			custoSubSelectBuff.append(" AND ITE.CODLOCALORIG = CUS.CODLOCAL");
			custoSubSelectBuff.append(" AND ITE.CODEMP = CUS.CODEMP");
			custoSubSelectBuff.append(" AND CUS.DTATUAL =");
			custoSubSelectBuff.append(" (SELECT MAX (CN.DTATUAL)");
			custoSubSelectBuff.append(" \tFROM TGFCUS CN");
			custoSubSelectBuff.append(" \tWHERE CN.CODPROD = CUS.CODPROD");
			custoSubSelectBuff.append(" \tAND CN.DTATUAL <= TGFCAB.DTNEG");
			custoSubSelectBuff.append(" \tAND CN.CONTROLE = CUS.CONTROLE");
			custoSubSelectBuff.append(" \tAND CN.CODLOCAl = CUS.CODLOCAL");
			custoSubSelectBuff.append(" \tAND CN.CODEMP = CUS.CODEMP )) ");
		}
		// When no cost is found, the unit value is derived from the item instead. For example,
		// (100 - 10 + 5 + 5) × INDITENS 1 / QTDNEG 4 = 25, then × 4 = 100. A QTDNEG of 0 divides
		// by 1.
		custoSubSelectBuff.append(" ), (ITE.VLRTOT - ITE.VLRDESC + ITE.VLRSUBST + ITE.VLRIPI) * VCA.INDITENS / (CASE WHEN ITE.QTDNEG=0 THEN 1 ELSE ITE.QTDNEG END) ) * ITE.QTDNEG");

		// This runs after both dialect branches, so it sees the complete expression.
		arrumarQueryCustoPor(custoSubSelectBuff, true);

		custoSubSelect = custoSubSelectBuff.toString();

		// Example: a fixed-cost parameter of 5 gives 0.05, plus the group's percentage for the
		// item's USOPROD divided by 100.
		multaCusFix = String.format(" (%s + %s) ", paramPercCustoFixo.doubleValue() / 100,
				"(nullValue(CASE WHEN ITE.USOPROD = 'S' THEN CGM.PERCCFSERVICO WHEN ITE.USOPROD = 'V' THEN CGM.PERCCFFAB ELSE CGM.PERCCFOUTROS END,0) / 100)");

		// 0 filters on DTNEG; 1 filters on DTENTSAI, falling back to DTNEG; any other value
		// filters on DHBAIXA and uses VLRBAIXA. :DTINI and :DTFIN must be bound by the caller.
		if (paramDataMargem.intValue() == 0) {
			valor = "VLRDESDOB";
			filtroData = " AND TGFFIN.DTNEG >= :DTINI AND TGFFIN.DTNEG <= :DTFIN";
		} else if (paramDataMargem.intValue() == 1) {
			valor = "VLRDESDOB";
			filtroData = " AND nullValue(TGFFIN.DTENTSAI , TGFFIN.DTNEG) >= :DTINI AND nullValue(TGFFIN.DTENTSAI , TGFFIN.DTNEG) <= :DTFIN";
		} else {
			valor = "VLRBAIXA";
			filtroData = " AND TGFFIN.DHBAIXA >= :DTINI AND TGFFIN.DHBAIXA <= :DTFIN";
		}
	}

	/**
	 * TGFVEN is still needed when commission mode is 2 or when cusVarVend or cusVarReg reference
	 * TGFVEN.
	 */
	private boolean podeEliminarTGFVEN() {
		return paramComissao.intValue() != 2 && !paramTemCusVarVend && !paramTemCusVarReg;
	}

	private NativeSql loadQueMargem(GerenteOnLineConfig config, String fieldsExp, String usoProdExp) throws Exception {
		return loadQueMargem(config, fieldsExp, usoProdExp, "DIA", null);
	}

	public NativeSql loadQueMargem(GerenteOnLineConfig config, String fieldsExp, String usoProdExp, String tipoAgrupamento, String groupBy) throws Exception {
		// No SQL Server a consulta usa join com GROUP BY em vez de subselect
		boolean usarSubSelect = (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1);
		return loadQueMargem(config, fieldsExp, usoProdExp, tipoAgrupamento, usarSubSelect, groupBy);
	}

	private void preparaQueMargemSQLServer(NativeSql queMargem) throws Exception {
		if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
			if (paramTemCusVarReg && !paramRegiaoPorVend) {
				queMargem.removeSQLComment("$INCLUIR_TGFPAR$");
				queMargem.removeSQLComment("$FROM_TSIREG$");
				queMargem.removeSQLComment("$WHERE_TSIREG$");
			} else {
				if (paramTemCusVarParc) {
					queMargem.removeSQLComment("$INCLUIR_TGFPAR$");
				}

				if (paramTemCusVarReg) {
					queMargem.removeSQLComment("$FROM_TSIREG$");
					queMargem.removeSQLComment("$WHERE_TSIREG_POR_VENDEDOR$");
				}
			}

		}
	}
}
