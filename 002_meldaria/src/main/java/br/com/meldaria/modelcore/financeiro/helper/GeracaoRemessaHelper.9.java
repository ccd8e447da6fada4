package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds the remittance queries, totals, file name and generation history for a bank account and
 * layout.
 */
public class GeracaoRemessaHelper  {

	private EntityFacade dwfEntityFacade;
	private BigDecimal codLayout;
	private BigDecimal numeroRemessa;
	private String nomeArquivoAgendador;
	private DynamicVO contaBancariaVO;
	
	
	private static void criaHistoricoRemessa(final GeracaoRemessaHelper helper, final String arquivoGerado, final Collection<Long> nuFins, final BigDecimal codLayout, final BigDecimal contaBancaria) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock(){
				public void doWithTx() throws Exception {
					try {
						// The total is read through its own session before the history record is
						// built inside this transaction.
						double valorTotal = gerarValorTotalHistorico(nuFins);
						EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
						DynamicVO historicoRemessaVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("HistoricoGerRemBanc");
						historicoRemessaVO.setProperty("NUREMESSA", helper.getNumeroRemessa());
						historicoRemessaVO.setProperty("NOMEARQ", helper.getNomeArquivo());
						// The title count is the size of nuFins, not the number of rows found when
						// summing.
						historicoRemessaVO.setProperty("QTDTITPROC", BigDecimal.valueOf(nuFins.size()));
						historicoRemessaVO.setProperty("DHGERACAO", helper.getDataGeracaoArquivo());
						historicoRemessaVO.setProperty("CODIGOLAYOUT", codLayout);
						historicoRemessaVO.setProperty("CODCTABCOINT", contaBancaria);
						historicoRemessaVO.setProperty("VLRTOTALREM", BigDecimal.valueOf(valorTotal));
						// The generated file content is stored as a char array.
						historicoRemessaVO.setProperty("ARQUIVO", arquivoGerado.toCharArray());
						dwfFacade.createEntity("HistoricoGerRemBanc", (EntityVO)historicoRemessaVO);						
					} catch (Exception e) {
						// Failures inside the transaction are registered as CORE_E07434, then
						// wrapped again by the outer handler as CORE_E07433.
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07434", new Exception(e));
					}
				}

			});
			
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07433", new Exception(e));
			
		} finally {
			JapeSession.close(hnd);
			hnd = null;
		}
	}
	
	private static double gerarValorTotalHistorico(final Collection<Long> nuFins) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		double valorTotal = 0d;
		double valor = 0d;
		try {
			hnd = JapeSession.open();
			// The collection must be an ArrayList. [10, 20] builds "(10,20)" for the IN clause.
			ArrayList<Long> nuFin = (ArrayList<Long>)nuFins;
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("(");
			for (int i = 0; i < nuFin.size(); i++) {
				strBuilder.append( nuFin.get(i) );
				if ((nuFins.size()-1) == i) {
					strBuilder.append(")");
				} else {
					strBuilder.append(",");
				}
			}
			FinderWrapper finder = new FinderWrapper("ViewFinanceiro", "this.NUFIN IN " + strBuilder.toString());
			Collection<DynamicVO> viewFinVo = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			for (DynamicVO viewFinVoCurrent: viewFinVo) {
				valor = viewFinVoCurrent.asDouble("VLRDESDOB");
				valorTotal += valor;
			}
			
			
		} catch (Exception e) {
			// Any failure ends the sum early and returns what was added up to that point, so the
			// history stores that value.
			return valorTotal;
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
		return valorTotal;
	}	
	
	
	public static NativeSql buildSQLFinanceiros( JdbcWrapper jdbc, EntityDAO.CompiledCriteria compiledCriteria, BigDecimal codConta, boolean replaceView, String strRecDesp) throws Exception {
		
		NativeSql sqlVGFFREM = new NativeSql(jdbc);
		sqlVGFFREM.appendSql(" SELECT * FROM ("  );
		
		// -------------------------------
		// -- OBTÉM INFORMAÇÕES SOLICITADAS NO CRITÉRIO ...
		// -------------------------------
		sqlVGFFREM.appendSql("	SELECT VGFFREM.*" );
		sqlVGFFREM.appendSql(" 	FROM VGFFREM  "  );
		// Extra joins from the criteria are appended right after VGFFREM, before the WHERE.
		if ( StringUtils.getEmptyAsNull( compiledCriteria.getFrom() ) != null ) {
			sqlVGFFREM.appendSql( compiledCriteria.getFrom() );		
		}
		sqlVGFFREM.appendSql(" 	WHERE "  );
		sqlVGFFREM.appendSql(" 	( "  );
		sqlVGFFREM.appendSql("	VGFFREM.TIPO = 'E' AND "  );
		sqlVGFFREM.appendSql((replaceView ? StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM.") : compiledCriteria.getWhere()) );
		sqlVGFFREM.appendSql(" 	) "  );
		sqlVGFFREM.appendSql(" UNION ALL " );
		sqlVGFFREM.appendSql(" 	SELECT VGFFREM.* "  );
		sqlVGFFREM.appendSql("	FROM VGFFREM " );
		if ( StringUtils.getEmptyAsNull( compiledCriteria.getFrom() ) != null ) {
			sqlVGFFREM.appendSql( compiledCriteria.getFrom() );		
		}
		sqlVGFFREM.appendSql(" 	WHERE "  );
		sqlVGFFREM.appendSql("     (VGFFREM.TIPO IN ('A','B') AND "  );	
		
		// Tratamento da renegociação ...
		if ("R".equals( strRecDesp ) ) strRecDesp = "1";
		else if ("D".equals( strRecDesp ) ) strRecDesp = "-1";
		else strRecDesp=null;

		String where = (replaceView ? StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM.") : compiledCriteria.getWhere());
		
		if (strRecDesp!=null) {
			where = (replaceView?where.replace("AND VGFFREM.RECDESP = " + strRecDesp, ""):where.replace("AND ViewFinanceiro.RECDESP = "+ strRecDesp , ""));
			// Effective sign: RECDESP when it is non-zero and NURENEG is null or 0. Otherwise -1
			// when RECDESP is 0 and NURENEG is negative, else 1. "R" maps to 1 and "D" to -1.
			sqlVGFFREM.appendSql(strRecDesp+" =  (CASE WHEN VGFFREM.RECDESP <> 0 AND NULLVALUE(VGFFREM.NURENEG,0) = 0 THEN VGFFREM.RECDESP ELSE (CASE WHEN VGFFREM.RECDESP = 0 AND VGFFREM.NURENEG < 0 THEN -1 ELSE 1 END) END ) AND ");
			
		}
		
		String filtroOR = 	(where.contains("ViewFinanceiro.") ? " OR ViewFinanceiro.MONIOCOREM = 'S'" : " OR VGFFREM.MONIOCOREM = 'S' ");
		
        //Tratamento padrão ...
		sqlVGFFREM.appendSql(where.replace("/*FILTROOR*/",filtroOR));
		
		sqlVGFFREM.appendSql(" AND VGFFREM.CODCTABCOINT = ? ) ");
		sqlVGFFREM.appendSql(" ) REM "  );
		sqlVGFFREM.appendSql(" ORDER BY REM.ORDEM, REM.DTALTER_RAF ");
		// The criteria WHERE text is appended once in each UNION ALL branch, so its parameters are
		// bound twice, in branch order. codConta goes last to fill the single CODCTABCOINT
		// placeholder at the end of the second branch.
		sqlVGFFREM.addParameter(compiledCriteria.getParams());
		sqlVGFFREM.addParameter(compiledCriteria.getParams());
		sqlVGFFREM.addParameter(codConta);
		
		return sqlVGFFREM;		
	}
	
	
	public static NativeSql buildSQLFinanceirosExcluidos( JdbcWrapper jdbc, BigDecimal codConta )  throws Exception {
		
		// No renegotiation filter applies in this overload.
		return buildSQLFinanceirosExcluidos(jdbc, codConta, null);
	}
	
	// -------------------------------
	// -- MONTA SQL PARA BUSCAR TÍTULOS "EXCLUÍDOS"
	// -------------------------------
	public static NativeSql buildSQLFinanceirosExcluidos( JdbcWrapper jdbc, BigDecimal codConta,String strRecDesp  )  throws Exception {
		
		NativeSql sqlTGFFIN_EXC = new NativeSql(jdbc);
		sqlTGFFIN_EXC.appendSql(" SELECT " );
		sqlTGFFIN_EXC.appendSql(" 		RAF.CAMPO, " );
		sqlTGFFIN_EXC.appendSql(" 		RAF.OCORRENCIA, " );
		sqlTGFFIN_EXC.appendSql(" 		RAF.TIPO, " );
		// ORDEM and DTALTER_RAF use the same names as the ORDER BY in buildSQLFinanceiros. With
		// RAF.TIPO = 'X' in the filter, these rows always get ORDEM 2.
		sqlTGFFIN_EXC.appendSql(" 		CASE WHEN RAF.TIPO IS NULL THEN 0 " );
		sqlTGFFIN_EXC.appendSql(" 			 WHEN RAF.TIPO = 'E' THEN 1 " );
		sqlTGFFIN_EXC.appendSql(" 			 ELSE 2 END AS ORDEM,   " );
		sqlTGFFIN_EXC.appendSql(" 		RAF.DTALTER AS DTALTER_RAF, " );
		// The net value is the split value while the title is open, and the settled value once
		// DHBAIXA is set.
		sqlTGFFIN_EXC.appendSql("		CAST( CASE WHEN DHBAIXA IS NULL THEN " );
		sqlTGFFIN_EXC.appendSql("		      VLRDESDOB ELSE VLRBAIXA END AS FLOAT ) AS VLRLIQUIDO, " );
		sqlTGFFIN_EXC.appendSql(" 		TGFFIN_EXC.* " );
		sqlTGFFIN_EXC.appendSql(" FROM   " );
		sqlTGFFIN_EXC.appendSql(" 		TGFFIN_EXC " );
		sqlTGFFIN_EXC.appendSql(" 		INNER JOIN TGFRAF RAF ON TGFFIN_EXC.NUFIN  = RAF.NUFIN " );
		sqlTGFFIN_EXC.appendSql(" WHERE " );
		sqlTGFFIN_EXC.appendSql(" 		(RAF.STATUS = 'A' AND RAF.TIPO = 'X' " );
		sqlTGFFIN_EXC.appendSql(" 		AND TGFFIN_EXC.CODCTABCOINT = ?");
		
		// Tratamento da renegociação ...
		if ("R".equals( strRecDesp ) ) strRecDesp = "1";
		else if ("D".equals( strRecDesp ) ) strRecDesp = "-1";
		else strRecDesp=null;
		
		if (strRecDesp!=null) {
			// This test uses NURENEG IS NULL, while the view queries treat a null NURENEG and 0
			// alike. A deleted title with NURENEG 0 therefore takes the inner CASE here.
			sqlTGFFIN_EXC.appendSql(" AND "+strRecDesp+" =  (CASE WHEN TGFFIN_EXC.RECDESP <> 0 AND TGFFIN_EXC.NURENEG IS NULL THEN TGFFIN_EXC.RECDESP ELSE (CASE WHEN TGFFIN_EXC.RECDESP = 0 AND TGFFIN_EXC.NURENEG < 0 THEN -1 ELSE 1 END) END ) ");
		}
		
		// Closes the parenthesis opened with the STATUS/TIPO filter.
		sqlTGFFIN_EXC.appendSql(" ) ");
		
		sqlTGFFIN_EXC.addParameter(codConta);
		return sqlTGFFIN_EXC;
	}		
	
	// -------------------------------
	// -- CALCULA E DEVOLVE A QTD DE ENTRADAS / BAIXAS / ALTERAÇÕES
	// -------------------------------	
	private static TotaisRemessa getTotais( JdbcWrapper jdbc, EntityDAO.CompiledCriteria compiledCriteria, BigDecimal contaBancaria, boolean replaceView, String strRecDesp )  throws Exception  {
		TotaisRemessa totais = new TotaisRemessa();
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			// The outer SUM merges the single row of each UNION ALL branch. Counts default to 0 in
			// SQL, and value sums may come back null and are zeroed when read.
			sql.appendSql("   nullValue(SUM (X.QTDTITULOSENTRADA), 0) AS QTDTITULOSENTRADA, ");
			sql.appendSql("   nullValue(SUM (X.QTDTITULOSALTERACAO), 0) AS QTDTITULOSALTERACAO, ");
			sql.appendSql("   nullValue(SUM (X.QTDTITULOSBAIXA), 0) AS QTDTITULOSBAIXA, ");
			sql.appendSql("   SUM (X.VLRDESDOBTOTAL) AS VLRDESDOBTOTAL, ");
			sql.appendSql("   SUM (X.VLRLIQUIDOTOTAL) AS VLRLIQUIDOTOTAL, ");
			sql.appendSql("   SUM (X.VLRDESDOBTOTALBAIXA) AS VLRDESDOBTOTALBAIXA, ");
			sql.appendSql("   SUM (X.VLRLIQUIDOTOTBAIXA) AS VLRLIQUIDOTOTBAIXA ");
			sql.appendSql("FROM ( ");
			sql.appendSql("   SELECT ");
			sql.appendSql(" 	nullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN 1 ELSE 0 END),0) AS QTDTITULOSENTRADA, ");
			sql.appendSql(" 	nullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'A') THEN 1 ELSE 0 END),0) AS QTDTITULOSALTERACAO, ");
			sql.appendSql(" 	nullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN 1 ELSE 0 END),0) AS QTDTITULOSBAIXA, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTAL, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTAL, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTALBAIXA, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTBAIXA ");
			sql.appendSql("   FROM VGFFREM ");
			if ( StringUtils.getEmptyAsNull( compiledCriteria.getFrom() ) != null ) {
				sql.appendSql( compiledCriteria.getFrom() );
			}
			sql.appendSql("   WHERE ");
			sql.appendSql("     ( VGFFREM.TIPO = 'E' AND ");
			sql.appendSql((replaceView?StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM."):compiledCriteria.getWhere()) );
			sql.appendSql("     ) ");

			sql.appendSql(" UNION ALL ");
			
			sql.appendSql("   SELECT ");
			sql.appendSql(" 	nullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN 1 ELSE 0 END),0) AS QTDTITULOSENTRADA, ");
			sql.appendSql(" 	nullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'A') THEN 1 ELSE 0 END),0) AS QTDTITULOSALTERACAO, ");
			sql.appendSql(" 	nullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN 1 ELSE 0 END),0) AS QTDTITULOSBAIXA, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTAL, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTAL, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTALBAIXA, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTBAIXA ");
			sql.appendSql("   FROM VGFFREM ");
			sql.appendSql("   WHERE " );
			sql.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
			
			// Tratamento da renegociação ...
			if ("R".equals( strRecDesp ) ) strRecDesp = "1";
			else if ("D".equals( strRecDesp ) ) strRecDesp = "-1";
			else strRecDesp=null;

			String where = (replaceView ? StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM.") : compiledCriteria.getWhere());
			
			if (strRecDesp!=null) {
				where = (replaceView?where.replace("AND VGFFREM.RECDESP = " + strRecDesp, ""):where.replace("AND ViewFinanceiro.RECDESP = "+ strRecDesp , ""));
				sql.appendSql(strRecDesp+" =  (CASE WHEN VGFFREM.RECDESP <> 0 AND NULLVALUE(VGFFREM.NURENEG,0) = 0 THEN VGFFREM.RECDESP ELSE (CASE WHEN VGFFREM.RECDESP = 0 AND VGFFREM.NURENEG < 0 THEN -1 ELSE 1 END) END ) AND ");
			}	
			
			String filtroOR = (where.contains("ViewFinanceiro.") ? " OR ViewFinanceiro.MONIOCOREM = 'S'" : " OR VGFFREM.MONIOCOREM = 'S' ");
			
			sql.appendSql(where.replace("/*FILTROOR*/",filtroOR));
			sql.appendSql(" AND VGFFREM.CODCTABCOINT = ? ) ");
			sql.appendSql(" ) X");
			// Same binding order as buildSQLFinanceiros: criteria parameters for the 'E' branch,
			// again for the 'A'/'B' branch, then the account for the closing placeholder.
			sql.addParameter(compiledCriteria.getParams());
			sql.addParameter(compiledCriteria.getParams());
			sql.addParameter(contaBancaria);

			ResultSet rs = null;
			try {
				rs = sql.executeQuery();
				// The aggregate returns one row. If no row comes back, every total keeps its
				// initial value.
				if (rs.next()) {
					totais.qtdTitulosEntrada = BigDecimalUtil.getValueOrZero( rs.getBigDecimal("QTDTITULOSENTRADA") );
					totais.qtdTitulosAlteracao = BigDecimalUtil.getValueOrZero( rs.getBigDecimal("QTDTITULOSALTERACAO") );
					totais.qtdTitulosBaixa = BigDecimalUtil.getValueOrZero( rs.getBigDecimal("QTDTITULOSBAIXA") );

					totais.vlrTotDesdobEntrada = BigDecimalUtil.getValueOrZero( rs.getBigDecimal("VLRDESDOBTOTAL") );
					totais.vlrTotLiquidoEntrada = BigDecimalUtil.getValueOrZero( rs.getBigDecimal("VLRLIQUIDOTOTAL") );
					
					totais.vlrTotDesdobBaixa = BigDecimalUtil.getValueOrZero( rs.getBigDecimal("VLRDESDOBTOTALBAIXA") );
					totais.vlrTotLiquidoBaixa = BigDecimalUtil.getValueOrZero( rs.getBigDecimal("VLRLIQUIDOTOTBAIXA") );
				}
			} finally {
				JdbcUtils.closeResultSet( rs );
			}
		} finally {
			NativeSql.releaseResources( sql );
		}
		return totais;
	}		
	
	// -------------------------------
	// -- MONTA O NOME DO ARQUIVO DE REMESSA
	// -------------------------------	
	private String buildNomeArquivo() throws Exception {
		// The layout is looked up by module "B" and codLayout.
		DynamicVO remessaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] { "B", codLayout});
		String nomeArq;
		
		// A name from the scheduler takes precedence over the layout's NOMEARQ.
		if (nomeArquivoAgendador == null) { 
			nomeArq = StringUtils.getEmptyAsNull( remessaVO.asString("NOMEARQ") ); 
		} else {
			nomeArq = nomeArquivoAgendador;
		}
		
		// The expression is applied only for module "B" with a non-null name. Otherwise the fixed
		// pattern is used, even when the scheduler supplied a name.
		if ( ("B".equals(remessaVO.asString("MODULO"))) && ((nomeArq != null)) ) {
			nomeArq = criarNomeArquivoPorExpressao(nomeArq);
		} else {
			BigDecimal convenio = contaBancariaVO.asBigDecimalOrZero("CONVENIO");
			// With INICARQREM "CB", CONVENIO 123 and remittance 42, the name is "CB_123_" plus 42
			// formatted to width 5, then ".REM". With CONVENIO 0 the separator is dropped, giving
			// "CB_0" followed directly by the number. A number of precision 5 or more, such as
			// 123456, is used as is.
			nomeArq = remessaVO.asString("INICARQREM") + "_" + convenio + ((convenio.intValue() == 0) ? "" : "_") + (numeroRemessa.precision() >= 5 ? numeroRemessa.toString() : StringUtils.stringZero(numeroRemessa, 5)) + ".REM";
		}
		return nomeArq;
	}	
}
