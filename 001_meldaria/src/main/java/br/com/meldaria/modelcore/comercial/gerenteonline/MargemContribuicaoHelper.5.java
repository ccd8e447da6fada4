package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

public class MargemContribuicaoHelper {

	private JdbcWrapper jdbc;
	private String indItens;
	private String cusVarVend;
	private String cusVarParc;
	private String cusVarReg;
	private String cusVarTit;
	private boolean paramSemTGFDIN;
	private boolean paramCustoPorEmpresa;
	private boolean paramControleCusto;
	private boolean paramUsaLocalCusto;
	private BigDecimal paramComissao;
	private BigDecimal paramTipoCustoFixo;
	private BigDecimal paramPercCustoFixo;
	private BigDecimal paramRateio;

	private static class DadosGastoFixo {
        public double totalPontoEquilibrio;
        public double totalServico;
        public double totalFabricacaoPropria;
        public double totalOutros;
        public double totalComum;
        public double gastoFixoComum;
        public double depreciacaoComum;
        public double provisaoComum;
        public double gastoFixoServico;
        public double depreciacaoServico;
        public double provisaoServico;
        public double gastoFixoFabricacaoPropria;
        public double depreciacaoFabricacaoPropria;
        public double provisaoFabricacaoPropria;
        public double gastoFixoOutros;
        public double depreciacaoOutros;
        public double provisaoOutros;
    }
	
	/**
	 * Value 1 counts calendar days between the two dates; any other value counts business days
	 * through FeriadoUtil. A null paramRateio throws here.
	 */
	private int getQtdDias(Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		int qtdDias;
		if (this.paramRateio.intValue() == 1) {
			qtdDias = TimeUtils.getDifference(dtFinal, dtInicial);
		} else {
			qtdDias = FeriadoUtil.getDiasUteis(dtInicial, dtFinal);
		}
		return qtdDias;
	}

	/**
	 * Validar se um dia é útil, ou seja, não é folga nem feriado
	 * 
	 * @param dia  - Dia
	 * @param df - Formato
	 * @return boolean
	 */
	private boolean isDiaUtil(String dia, DateFormat df) throws Exception {
		Date date = df.parse(dia);
		return isDiaUtil(date);
	}
	
	/**
	 * Validar se um dia é útil, ou seja, não é folga nem feriado
	 * 
	 * @param date - Dia
	 * @return boolean
	 * @throws Exception 
	 */
	private boolean isDiaUtil(Date date) throws Exception {
		// The calendar uses the default time zone, so the weekday tested for a rest day is the
		// local weekday of the instant.
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		return !FeriadoUtil.isFolga(cal.get(GregorianCalendar.DAY_OF_WEEK)) && !FeriadoUtil.isFeriado(new Timestamp(date.getTime()));
	}
	
	public Collection<Object[]> getDistribuicaoGastoFixo(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		double totalServico = 0;
		double totalFabricacaoPropria = 0;
		double totalOutros = 0;
		double totalComum = 0;
		// Type 0 derives the fixed cost from the sales queries below; any other type takes the
		// totals from processarGastoFixo.
		if (this.paramTipoCustoFixo.intValue() == 0) {
			// The setting is a percentage, so 15 becomes 0.15.
			double custoFixo = this.paramPercCustoFixo.doubleValue() / 100;
			String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
			String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
			// Rows whose operation has GOLSINAL = -1 and GOLDEV = -1 are dated by the return date
			// type; all others use the sale date type.
			String dateExpression = new StringBuffer()
					.append(" onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ")
					.append(dtQueryDev).append(" ELSE ").append(dtQuery).append(" END ) ").toString();
			// The same field list feeds all four queries. The loops read the columns PARTCUSTOFIXO
			// and VALORVENDA, so the fragments must keep those aliases.
			StringBuffer fieldsBuff = new StringBuffer();
			fieldsBuff.append(dateExpression).append(" AS DATA");
			fieldsBuff.append(", ").append(buildCustoFixo());
			fieldsBuff.append(", ").append(buildVenda());
			// Serviço
			NativeSql sqlServico = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD = 'S'");
			sqlServico.setNamedParameter("DTINI", dtInicial);
			sqlServico.setNamedParameter("DTFIN", dtFinal);
			ResultSet rsetServico = sqlServico.executeQuery();
			while (rsetServico.next()) {
				// Each row adds its fixed-cost share minus the fixed percentage of its sale value.
				// For example, 200 - 1000 * 0.15 = 50.
				totalServico += rsetServico.getDouble("PARTCUSTOFIXO") - (rsetServico.getDouble("VALORVENDA") * custoFixo);
			}
			// Fabricação Própria
			NativeSql sqlFabricacaoPropria = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD = 'V'");
			sqlFabricacaoPropria.setNamedParameter("DTINI", dtInicial);
			sqlFabricacaoPropria.setNamedParameter("DTFIN", dtFinal);
			ResultSet rsetFabricacaoPropria = sqlFabricacaoPropria.executeQuery();
			while (rsetFabricacaoPropria.next()) {
				totalFabricacaoPropria += rsetFabricacaoPropria.getDouble("PARTCUSTOFIXO") - (rsetFabricacaoPropria.getDouble("VALORVENDA") * custoFixo);
			}
			// Outros
			NativeSql sqlOutros = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD NOT IN ('S', 'V', 'D')");
			sqlOutros.setNamedParameter("DTINI", dtInicial);
			sqlOutros.setNamedParameter("DTFIN", dtFinal);
			ResultSet rsetOutros = sqlOutros.executeQuery();
			while (rsetOutros.next()) {
				totalOutros += rsetOutros.getDouble("PARTCUSTOFIXO") - (rsetOutros.getDouble("VALORVENDA") * custoFixo);
			}

			// Comum
			NativeSql sqlComum = loadQueMargem(config, fieldsBuff.toString(),
					"AND (NOT EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ITE.NUNOTA AND VAR.NUNOTAORIG = VAR.NUNOTA AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA))");
			sqlComum.setNamedParameter("DTINI", dtInicial);
			sqlComum.setNamedParameter("DTFIN", dtFinal);
			ResultSet rsetComum = sqlComum.executeQuery();
			while (rsetComum.next()) {
				totalComum += rsetComum.getDouble("PARTCUSTOFIXO");
			}
			// Comum adds the gross PARTCUSTOFIXO and then removes what the three categories
			// already took. For example, 500 - (50 + 30 + 20) = 400. It can go negative.
			totalComum -= totalServico + totalFabricacaoPropria + totalOutros;
		} else {
			DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);
			totalServico = dadosGF.totalServico;
			totalFabricacaoPropria = dadosGF.totalFabricacaoPropria;
			totalOutros = dadosGF.totalOutros;
			totalComum = dadosGF.totalComum;
		}
		// The rows always come in the order S, FP, O, C. These codes are the tipo values that
		// getDetalhamentoGastoFixo accepts. Each value is rounded to 2 decimals.
		Collection<Object[]> data = new ArrayList<Object[]>();
		data.add(new Object[] { "S", "Serviço", BigDecimalUtil.getRoundedDouble(totalServico, 2) });
		data.add(new Object[] { "FP", "Fabricação Própria", BigDecimalUtil.getRoundedDouble(totalFabricacaoPropria, 2) });
		data.add(new Object[] { "O", "Outros", BigDecimalUtil.getRoundedDouble(totalOutros, 2) });
		data.add(new Object[] { "C", "Comum", BigDecimalUtil.getRoundedDouble(totalComum, 2) });
		return data;
	}
	
	/**
	 * This always runs processarGastoFixo, whatever paramTipoCustoFixo says. An unknown or null
	 * tipo returns an empty collection.
	 */
	public Collection<Object[]> getDetalhamentoGastoFixo(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, String tipo) throws Exception {
		DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);
		Collection<Object[]> data = new ArrayList<Object[]>();
		if ("S".equals(tipo)) {
			data.add(new Object[] { "Gasto Fixo Serviço", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoServico, 2) });
			data.add(new Object[] { "Depreciação Serviço", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoServico, 2) });
			data.add(new Object[] { "Provisão Serviço", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoServico, 2) });
		} else if ("FP".equals(tipo)) {
			data.add(new Object[] { "Gasto Fixo Fabricação Própria", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoFabricacaoPropria, 2) });
			data.add(new Object[] { "Depreciação Fabricação Própria", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoFabricacaoPropria, 2) });
			data.add(new Object[] { "Provisão Fabricação Própria", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoFabricacaoPropria, 2) });
		} else if ("O".equals(tipo)) {
			data.add(new Object[] { "Gasto Fixo Outros", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoOutros, 2) });
			data.add(new Object[] { "Depreciação Outros", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoOutros, 2) });
			data.add(new Object[] { "Provisão Outros", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoOutros, 2) });
		} else if ("C".equals(tipo)) {
			data.add(new Object[] { "Gasto Fixo Comum", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoComum, 2) });
			data.add(new Object[] { "Depreciação Comum", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoComum, 2) });
			data.add(new Object[] { "Provisão Comum", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoComum, 2) });
		}
		return data;
	}
	
	/**
	 * This edits the statement's own buffer in place and replaces only as far as replaceAll =
	 * false allows.
	 */
	public void arrumarQueryCustoPor(NativeSql sql) throws Exception {
		arrumarQueryCustoPor(sql.getSqlBuf(), false);
	}

	private void arrumarQueryCusto(StringBuffer sql, boolean replaceAll) throws Exception {
		if (!this.paramCustoPorEmpresa) {
			StringUtils.replaceString("AND ITE.CODEMP = CUS.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODEMP = ITE.CODEMP", "", sql, replaceAll);
		}
		if (!this.paramControleCusto) {
			StringUtils.replaceString("AND ITE.CONTROLE = CUS.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CONTROLE = ITE.CONTROLE", "", sql, replaceAll);
		}
		if (!this.paramUsaLocalCusto) {
			StringUtils.replaceString("AND ITE.CODLOCALORIG = CUS.CODLOCAL", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODLOCAL = ITE.CODLOCALORIG", "", sql, replaceAll);
		}
	}
	
	/**
	 * When a dimension is switched off, its join conditions are removed and its placeholder
	 * becomes NULL. When it is on, the placeholder becomes the item column. Every ${EMP},
	 * ${CONTROLE} and ${LOCAL} must be resolved here before the SQL runs.
	 */
	public void arrumarQueryCustoPor(StringBuffer sql, boolean replaceAll) throws Exception {
		if (!this.paramCustoPorEmpresa) {
			StringUtils.replaceString("AND ITE.CODEMP = CUS.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODEMP = ITE.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODEMP = CUS.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("${EMP}", "NULL", sql, replaceAll);
		} else {
			StringUtils.replaceString("${EMP}", "ITE.CODEMP", sql, replaceAll);
		}
		if (!this.paramControleCusto) {
			StringUtils.replaceString("AND ITE.CONTROLE = CUS.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CONTROLE = ITE.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CONTROLE = CUS.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("${CONTROLE}", "NULL", sql, replaceAll);
		} else {
			StringUtils.replaceString("${CONTROLE}", "ITE.CONTROLE", sql, replaceAll);
		}
		if (!this.paramUsaLocalCusto) {
			StringUtils.replaceString("AND ITE.CODLOCALORIG = CUS.CODLOCAL", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODLOCAL = ITE.CODLOCALORIG", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODLOCAL = CUS.CODLOCAL", "", sql, replaceAll);
			StringUtils.replaceString("${LOCAL}", "NULL", sql, replaceAll);
		} else {
			StringUtils.replaceString("${LOCAL}", "ITE.CODLOCALORIG", sql, replaceAll);
		}

	}
	
	/**
	 * ",TGFVEN VEN" and ", TGFVEN VEN" are removed before ", TGFVEN". In the reverse order the
	 * bare alias VEN would be left in the FROM list.
	 */
	public void atualizarQuery(NativeSql sql, boolean manterTGFVEN) {
		if (!manterTGFVEN && podeEliminarTGFVEN()) {
			StringUtils.replaceString(",TGFVEN VEN", "", sql.getSqlBuf(), false);
			StringUtils.replaceString(", TGFVEN VEN", "", sql.getSqlBuf(), false);
			StringUtils.replaceString(", TGFVEN", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("AND TGFCAB.CODVEND = VEN.CODVEND", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("AND TGFCAB.CODVEND = TGFVEN.CODVEND", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("AND ITE.CODVEND = TGFVEN.CODVEND", "", sql.getSqlBuf(), false);
		}
		// The TGFTPV table and its join are kept only when paramComissao is 4.
		if (this.paramComissao.intValue() != 4) {
			StringUtils.replaceString(",TGFTPV", "", sql.getSqlBuf(), true);
			StringUtils.replaceString(", TGFTPV", "", sql.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA", "", sql.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER", "", sql.getSqlBuf(), true);
		}
	}
	
	public void atualizarQuery(NativeSql sql) {
		atualizarQuery(sql, false);
	}
	
	public String buildImpostos() throws Exception {
		String margemExpr = null;
		String impostosExpr = null;
		// Dialect 0 checks TGFDIN with correlated subqueries. Other dialects read TDIN columns and
		// a schema function, so the outer query must then supply a TDIN alias.
		boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0;
		// When the item already has a TGFDIN value for this tax, the percentage adds 0. That value
		// is counted in totimp, so adding the percentage too would count it twice.
		String pis = usarSubSelect
				? "CASE WHEN " + " EXISTS (SELECT(1)" + " FROM TGFDIN DIN" + " WHERE DIN.CODIMP = 6"
						+ " AND DIN.NUNOTA = ITE.NUNOTA" + " AND DIN.SEQUENCIA = ITE.SEQUENCIA)"
						+ " THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS, 0) ELSE 0 END"
				: "CASE WHEN nullValue((TDIN.PIS), 0) > 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS, 0) ELSE 0 END";
		String csl = usarSubSelect
				? "CASE WHEN " + " EXISTS (SELECT(1)" + " FROM TGFDIN DIN" + " WHERE DIN.CODIMP = 9"
						+ " AND DIN.NUNOTA = ITE.NUNOTA" + " AND DIN.SEQUENCIA = ITE.SEQUENCIA)"
						+ " THEN 0 WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL, 0) ELSE 0 END"
				: "CASE WHEN nullValue((TDIN.CSL), 0) > 0 THEN 0 WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL, 0) ELSE 0 END";
		String cofins = usarSubSelect
				? "CASE WHEN " + " EXISTS (SELECT(1)" + " FROM TGFDIN DIN" + " WHERE DIN.CODIMP = 7"
						+ " AND DIN.NUNOTA = ITE.NUNOTA" + " AND DIN.SEQUENCIA = ITE.SEQUENCIA)"
						+ " THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS, 0) ELSE 0 END"
				: "CASE WHEN nullValue((TDIN.COFINS), 0) > 0 THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS, 0) ELSE 0 END";
		String irpj = usarSubSelect
				? "CASE WHEN " + " EXISTS (SELECT(1)" + " FROM TGFDIN DIN" + " WHERE DIN.CODIMP = 10"
						+ " AND DIN.NUNOTA = ITE.NUNOTA" + " AND DIN.SEQUENCIA = ITE.SEQUENCIA)"
						+ " THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ, 0) ELSE 0 END"
				: "CASE WHEN nullValue((TDIN.IRPJ), 0) > 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ, 0) ELSE 0 END";
		String cpp = usarSubSelect
				? "CASE WHEN " + " EXISTS (SELECT(1)" + " FROM TGFDIN DIN" + " WHERE DIN.CODIMP = 11"
						+ " AND DIN.NUNOTA = ITE.NUNOTA" + " AND DIN.SEQUENCIA = ITE.SEQUENCIA)"
						+ " THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCCPP, 0) ELSE 0 END"
				: "CASE WHEN nullValue((TDIN.CPP), 0) > 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCCPP, 0) ELSE 0 END";
		// For CODIMP 1 the DIFAL and FCP columns are summed instead of VALOR. Null amounts, or no
		// rows at all, give 0.
		String totimp = (usarSubSelect ? "(" + "nullValue((SELECT SUM(CASE WHEN DIN.CODIMP = 1"
				+ " THEN nullValue(DIN.VLRDIFALDEST,0) + nullValue(DIN.VLRDIFALREM,0) + nullValue(DIN.VLRFCP,0) + nullValue(DIN.VLRFCPINT,0)"
				+ " ELSE nullValue(DIN.VALOR,0) END)" + " FROM TGFDIN DIN" + " WHERE DIN.NUNOTA = ITE.NUNOTA"
				+ " AND DIN.SEQUENCIA = ITE.SEQUENCIA" + " AND DIN.CODIMP IN (1, 4, 5, 6, 7, 8, 9, 10, 11)), 0)) "
				: "${user.name}.Snk_GetVlrPisCofinsCSLL(TGFCAB.NUNOTA, ITE.SEQUENCIA)");
		String functionGetSomaPartilha = "SNK_GetSomaPartilha(ITE.NUNOTA, ITE.SEQUENCIA)";
		// This checks the connection's dialect rather than the DSDescriptor used above. Under
		// dialect 1 the function is qualified with the connecting user's name.
		if (jdbc.getDialect() == 1) {
			functionGetSomaPartilha = jdbc.getConnection().getMetaData().getUserName() + "." + functionGetSomaPartilha;
		}
		String percPartilhaSimples = String.format(
				"CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN nullValue(%s, 0 ) ELSE 0 END", functionGetSomaPartilha);
		// With paramSemTGFDIN set, "1 = 1" holds, so every tax takes its flat percentage and
		// impostosExpr becomes 0. TGFDIN is then ignored. CGM.TEMPERCPARTSIMP = 'S' has the same
		// effect.
		String paramSQL = this.paramSemTGFDIN ? "1" : "0";
		// indItens is appended to the column name as is. The result is still a percentage amount:
		// a net value of 1000 with INDITENS 1 and rates summing to 9.25 gives 9250.
		margemExpr = String.format("((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED) * VCA.INDITENS%s * (%s + %s + %s + %s + %s + %s))",
				this.indItens,
				(String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)", paramSQL, "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS,0) ELSE 0 END", pis)), 
				(String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)", paramSQL, "CASE WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL,0) ELSE 0 END", csl)), 
				(String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)", paramSQL, "CASE WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS,0) ELSE 0 END", cofins)), 
				(String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)", paramSQL, "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ,0) ELSE 0 END", irpj)),
				(String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)", paramSQL, "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCCPP,0) ELSE 0 END", cpp)),
				(percPartilhaSimples));
		// Impostos
		impostosExpr = String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)", paramSQL, 0, totimp);
		// Unlike the margin, this base also includes VLRSUBST and VLRIPI. The cusVar* strings are
		// inserted as SQL expressions, and each is wrapped so that null counts as 0.
		String custoExpr = String.format("(%s * VCA.INDITENS%s * (nullValue(CGM.PERCCUSVAR,0) + nullValue(CGM.PERCMARGEM,0) + nullValue(%s,0) + nullValue(%s,0) + nullValue(%s,0) + nullValue(%s,0)))",
				"(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)", this.indItens,
				this.cusVarVend, 
				this.cusVarParc, 
				this.cusVarReg, 
				this.cusVarTit);
		// Only the percentage amounts are divided by 100. VLRSUBST, VLRIPI and the tax values are
		// already money. For example, (9250 + 3000) / 100.0000 + 10 + 5 + 0 = 137.50. The decimal
		// literal avoids integer division.
		return String.format("( ((%s + %s) / 100.0000)" + " + ITE.VLRSUBST" + " + ITE.VLRIPI" + " + %s )",
				margemExpr, custoExpr, impostosExpr);
	}
}
