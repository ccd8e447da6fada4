package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

/**
 * vlrRealizado and vlrRealizadoAno only grow across calls on the same instance and are never reset
 * here.
 */
public class Metas {
	private EntityFacade dwfEntityFacade;
	private double valor;
	private String strUsuarioBanco;
	private BigDecimal vlrRealizado = BigDecimal.ZERO;
	private BigDecimal vlrRealizadoAno = BigDecimal.ZERO;
	public static class CampoSubstituto {
		private String nome;
		private int grau;

		private CampoSubstituto(String nome, int grau){
			this.nome = nome;
			this.grau = grau;
		}
	}

	public double vlrRealizado(ParametrosTGFMET parTGFMET, ResultSet rsetTGMCFG, BigDecimal nuNota, BigDecimal nuFin, Map<String, CampoSubstituto> campoSubstitutoPorCampo, boolean calcularAno, Timestamp dtAnoIni, Timestamp dtAnoFim, boolean isAcumulado) throws Exception{
		NativeSql sql;
		ResultSet rset;
		Double   valor        = new Double( 0 );
		StringBuffer	queTemTOPReq = new StringBuffer();
		queTemTOPReq.append( 	"SELECT TME.CODMETA "								);
		queTemTOPReq.append(	"FROM TGMTME TME "									);
		queTemTOPReq.append(	"WHERE TME.CODMETA = ? "							);
		queTemTOPReq.append(	"AND EXISTS (SELECT 1 FROM TGFTOP WHERE CODTIPOPER = TME.CODTIPOPER AND ATUALFIN = 0) " );

		StringBuffer queCriterio = new StringBuffer();
		queCriterio.append( "SELECT COUNT(1)  AS QTD "							);
		queCriterio.append( "FROM TGFCRI " 									);
		queCriterio.append( "WHERE AUTOMATICO = 'S' " 						);

		JdbcWrapper	jdbcWrapper = null;

		boolean temReq      = false;
		boolean temCriterio = false;

		double resultado = 0;
		try{
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql( jdbcWrapper );
			sql.addParameter( parTGFMET.parCodMeta );

			rset = sql.executeQuery( queTemTOPReq );

			// True when any operation type of the goal has ATUALFIN = 0. Each pass then also adds
			// getRealReq.
			temReq = rset.next();

			sql.cleanParameters();
			rset = sql.executeQuery( queCriterio );
			if( rset.next() ){
				// Automatic criteria are excluded only when there is no approval level and at
				// least one automatic criterion exists.
				temCriterio = !Metas.temNivAprov() && rset.getInt("QTD") > 0;
			}

			//Monta o SOM(Vlr) que sera usado para pegar o Vlr Realizado do Financeiro.
			StringBuffer queRealFin = new StringBuffer();
			// Gross value divides each installment by the note's VLRNOTA / (VLRNOTA + retained
			// taxes) ratio, then adds the record's own retained taxes. With VLRNOTA 1000 and 100
			// retained, a 500 installment counts as 550.
			if ("S".equals(rsetTGMCFG.getString("VALORBRUTO"))) {
				// Dialect 1 uses functions qualified by strUsuarioBanco. Other dialects inline the
				// same calculation as subqueries.
				if (jdbcWrapper.getDialect() == 1) {
					// Accumulated mode sums VLRDESDOB as is. Otherwise VLRALIBERAR stands in when
					// VLRDESDOB is zero.
					if (isAcumulado) {
						queRealFin.append("SELECT SUM(FIN.VLRDESDOB / ");
					} else {
						queRealFin.append("SELECT SUM(CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END / ");
					}
					queRealFin.append("CASE WHEN FIN.NUNOTA > 0 THEN ").append(strUsuarioBanco).append(".MULT_IMPOST_RETIDO_CAB(FIN.NUNOTA) ELSE 1 END + ");
					queRealFin.append(strUsuarioBanco).append(".MULT_IMPOST_RETIDO_FIN(FIN.NUFIN)) AS VALOR ");
				} else {
					queRealFin.append("SELECT SUM((CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END / ");
					queRealFin.append("CASE WHEN FIN.NUNOTA > 0 ");
					queRealFin.append("THEN (SELECT (VLRNOTA / ");
					queRealFin.append("             (VLRNOTA /* ${IMP_RETIDO_NOTA} */ + nullValue((SELECT SUM(VALOR) FROM TGFIMN I WHERE I.NUNOTA = FIN.NUNOTA AND I.TIPIMP = -1),0))) ");
					// The placeholder sits inside a SQL comment, so an unreplaced one is harmless.
					// It must be replaced only after the line that appends it.
					if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota"))
						StringUtils.replaceString("/* ${IMP_RETIDO_NOTA} */"," + CASE WHEN IRFRETIDO = 'S' THEN VLRINSS ELSE 0 END + VLRIRF + CASE WHEN ISSRETIDO = 'S' THEN VLRISS ELSE 0 END ", queRealFin, false);
					else
						StringUtils.replaceString("/* ${IMP_RETIDO_NOTA} */","", queRealFin, false);
					queRealFin.append("      FROM TGFCAB WHERE NUNOTA = FIN.NUNOTA) ");
					queRealFin.append("ELSE 1 END + ");
					queRealFin.append("nullValue((SELECT SUM(VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN AND I.TIPIMP = -1),0))) AS VALOR ");
				}
			} else if (isAcumulado) {
				queRealFin.append("SELECT SUM(FIN.VLRDESDOB) AS VALOR ");
			} else	{
				queRealFin.append("SELECT SUM(CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END) AS VALOR ");
			}
			queRealFin.append( "FROM  TGFFIN FIN "								);
			queRealFin.append( ", TGFTME TME "									);
			if( rsetTGMCFG.getInt("PERIODO") == 10 ){
				queRealFin.append( ", TGMCFGI MI " 								);
			}

			StringBuffer where = new StringBuffer();

			// PAR is joined for any partner-based filter. CID needs PAR and UFS needs CID, which
			// is why PAIS appears in all three conditions.
			if( rsetTGMCFG.getInt("REGIAO") != 0 || rsetTGMCFG.getInt("CIDADE") != 0 || rsetTGMCFG.getInt("UF") != 0 ||
				rsetTGMCFG.getInt("PAIS") != 0 || rsetTGMCFG.getInt("PERFIL") != 0){
				queRealFin.append(" , TGFPAR PAR ");
				where.append(" AND FIN.CODPARC = PAR.CODPARC ");
			}
			if( rsetTGMCFG.getInt("UF") != 0 || rsetTGMCFG.getInt("PAIS") != 0){
				queRealFin.append(" , TSICID CID ");
				where.append(" AND PAR.CODCID = CID.CODCID ");
			}

			if( rsetTGMCFG.getInt("PAIS") != 0 ){
				queRealFin.append(" , TSIUFS UFS ");
				where.append( " AND CID.UF = UFS.CODUF " );
			}

			if( rsetTGMCFG.getInt("CODGER") != 0 ){
				queRealFin.append(" , TGFVEN ");
				where.append( " AND FIN.CODVEND = TGFVEN.CODVEND " );
			}

			queRealFin.append( " WHERE " );
			if( "V".equals( rsetTGMCFG.getString("TIPODATA") ) ){
				queRealFin.append( " FIN.DTVENC " );
			}
			else if( "L".equals( rsetTGMCFG.getString("TIPODATA") ) ){
				queRealFin.append( " FIN.DHMOV " );
			}
			else{
				queRealFin.append( " FIN.DTNEG " );
			}
			queRealFin.append( " BETWEEN :DTINI AND :DTFIM " );

			// Positional parameters bind in the order they are added: CODMETA, then nuFin, then
			// nuNota. Any new "?" must keep its addParameter call in step with its place in the
			// text.
			sql.cleanParameters();
			Timestamp dtIni = parTGFMET.parDtRef;
			//A coluna DTREF pode possuir horas, minutos e/ou segundos. Para contemplar todo o ultimo dia do periodo,
			// o fim do periodo e levado ao final do dia.
			Timestamp dtFim = getEndOfDayTime( ComercialUtils.dataToFimPeriodo( rsetTGMCFG.getInt("PERIODO"), parTGFMET.parDtRef ) );
			sql.setNamedParameter( "DTINI", dtIni );
			sql.setNamedParameter( "DTFIM", dtFim );
			queRealFin.append( " AND FIN.CODTIPOPER = TME.CODTIPOPER " 			);
			queRealFin.append( " AND TME.CODMETA = ? "  	   					);
			sql.addParameter( parTGFMET.parCodMeta	);

			queRealFin.append( where );

			queRealFin.append(this.filtroOpcional( "EMPRESA", " AND FIN.CODEMP = "		 	, parTGFMET.parCodEmp		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "NATUREZA", " AND FIN.CODNAT = "		 	, parTGFMET.parCodNat		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "CENTRORESULTADO", " AND FIN.CODCENCUS = "	, parTGFMET.parCodCenCus	, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "PROJETO", " AND FIN.CODPROJ = "	, parTGFMET.parCodProj	, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "CODGER", " AND VEN.CODGER = "			, parTGFMET.parCodGer		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "VENDEDOR", " AND FIN.CODVEND = "		, parTGFMET.parCodVend		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "CODPARC", " AND FIN.CODPARC = "		 	, parTGFMET.parCodParc		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "CIDADE", " AND PAR.CODCID = "		 	, parTGFMET.parCodCid		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "UF", " AND CID.UF = "			 	, parTGFMET.parCodUf		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "PAIS", " AND UFS.CODPAIS = "		 	, parTGFMET.parCodPais		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "PERFIL", " AND PAR.CODTIPPARC = "		, parTGFMET.parCodTipParc	, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "REGIAO", " AND PAR.CODREG = "			, parTGFMET.parCodReg		, rsetTGMCFG, campoSubstitutoPorCampo) );
			if( rsetTGMCFG.getInt("GRUPONAT") != 0 && BigDecimalUtil.getValueOrZero(parTGFMET.parCodGrupoNat).intValue() != 0 ){ //Identificador Grupo Natureza e um codGrupo informado
				queRealFin.append( " AND EXISTS (SELECT 1 FROM TGFNAT NAT WHERE NAT.CODNAT = FIN.CODNAT AND NAT.CODGRUPONAT = " + parTGFMET.parCodGrupoNat + ")"  );
			}

//			Fora do acumulado, o financeiro corrente nao e considerado.
			if (!isAcumulado) {
				queRealFin.append( "/* SoFin */ AND FIN.NUFIN <> ? " );
				sql.addParameter( nuFin 		);
			}

//			Financeiros a Receita não entram no cálculo, somente a Despesa.
			queRealFin.append( "/* SoFin */ AND FIN.RECDESP = -1 " );
			//Sem financeiro corrente, desconsidera os financeiros da propria nota
			if (!isAcumulado && BigDecimalUtil.getValueOrZero(nuFin).compareTo(BigDecimal.ZERO) == 0 ){
				queRealFin.append( "/* SoFin */ AND FIN.NUNOTA <> ? " );
				sql.addParameter( nuNota );
			}

			if(	!temNivAprov() || !isAcumulado && BigDecimalUtil.getValueOrZero(nuFin).compareTo(BigDecimal.ZERO) == 0 ) {
				queRealFin.append( "/* SoFin */ AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL) " 			);
			} else{
				queRealFin.append( "/* SoFin */ AND FIN.PROVISAO = 'N' " 			);
			}

			// The base sum skips financial records apportioned by NUFIN (origin F) or through
			// their note (origin E). The apportionment passes below count those records, so
			// nothing is counted twice.
			queRealFin.append( " AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)" );
			queRealFin.append( " AND (FIN.NUNOTA IS NULL OR FIN.NUNOTA NOT IN (SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E'))"	);
			if(temCriterio){
				queRealFin.append( " AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = FIN.CODNAT AND C1.CODCENCUS = FIN.CODCENCUS AND C1.CODPROJ = FIN.CODPROJ)"	);
			}

			// getDouble yields 0 for a NULL sum, so an empty result adds nothing.
			rset = sql.executeQuery( queRealFin );
			if (rset.next()){
				valor  = rset.getDouble( "VALOR" );
				resultado = resultado + valor.doubleValue();
				vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor.doubleValue()));
			}

//			Verifica se há nível de aprovação para somar o compromisso
			if (!isAcumulado && Metas.temNivAprov()) {
				valor = vlrCompromisso(nuNota, nuFin, parTGFMET);
				resultado = resultado + valor.doubleValue();
			}

			if( temReq ){
				valor  = getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
				resultado = resultado + valor.doubleValue();
				vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor.doubleValue()));
			}

			// Faz uma segunda consulta somente para calcular os valores do ano
			if (isAcumulado && calcularAno) {
				sql.setNamedParameter("DTINI", dtAnoIni);
				sql.setNamedParameter("DTFIM", dtAnoFim);
				rset = sql.executeQuery( queRealFin );

				if ( rset.next() ) {
					if (rset.getBigDecimal("VALOR") != null)
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
					if ( temReq )
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(BigDecimal.valueOf(getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
				}
				sql.setNamedParameter("DTINI", dtIni);
				sql.setNamedParameter("DTFIM", dtFim);
			}

			// Daqui em diante a consulta passa a ser feita sobre o rateio (TGFRAT)
			StringUtils.replaceString("SUM(", "SUM (RAT.PERCRATEIO/100.00* ", queRealFin, true);

			StringUtils.replaceString("FIN.CODCENCUS", "RAT.CODCENCUS", queRealFin, true);
			StringUtils.replaceString("FIN.CODNAT", "RAT.CODNAT", queRealFin, true);
			StringUtils.replaceString("FIN.CODPROJ", "RAT.CODPROJ", queRealFin, true);

			if(temCriterio){
				// The criterion pass joins TGFCRI. The exclusion of automatic criteria becomes an
				// inclusion of apportionment rows of origin C tied to the matching criterion.
				StringUtils.replaceString("FROM  TGFFIN FIN ", "FROM TGFFIN FIN, TGFRAT RAT, TGFCRI CRI", queRealFin, true);
				StringUtils.replaceString("AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = RAT.CODNAT AND C1.CODCENCUS = RAT.CODCENCUS AND C1.CODPROJ = RAT.CODPROJ)", "AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'", queRealFin, true);

				rset = sql.executeQuery(queRealFin);
				if (rset.next()) {
					valor = rset.getDouble("VALOR");
					resultado += valor;
					this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(valor));
				}

				if ( temReq ){
					valor = getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
					resultado = resultado + valor.doubleValue();
					this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(valor.doubleValue()));
				}

				// Faz uma segunda consulta somente para calcular os valores do ano
				if (isAcumulado && calcularAno) {
					sql.setNamedParameter("DTINI", dtAnoIni);
					sql.setNamedParameter("DTFIM", dtAnoFim);
					rset = sql.executeQuery( queRealFin );

					if ( rset.next() ) {
						if (rset.getBigDecimal("VALOR") != null)
							this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
						if ( temReq )
							this.vlrRealizadoAno = this.vlrRealizadoAno.add(BigDecimal.valueOf(getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
					}
					sql.setNamedParameter("DTINI", dtIni);
					sql.setNamedParameter("DTFIM", dtFim);
				}

				// The criterion join and its condition are removed so the origin E and F passes
				// match the plain statement.
				StringUtils.replaceString(", TGFCRI CRI", " ", queRealFin, true);
				StringUtils.replaceString("AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'", " ", queRealFin, true);
			}else{
				StringUtils.replaceString("FROM  TGFFIN FIN ", " FROM TGFFIN FIN, TGFRAT RAT ", queRealFin, true);
			}

			// This pass counts only rows apportioned through the note (origin E).
			StringUtils.replaceString("AND (FIN.NUNOTA IS NULL OR FIN.NUNOTA NOT IN (SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E'))", "AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", queRealFin, true);
			rset = sql.executeQuery( queRealFin );
			if (rset.next()){
				valor = rset.getDouble( "VALOR" );
				resultado += valor.doubleValue();
				vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor.doubleValue()));
			}

			// Faz uma segunda consulta somente para calcular os valores do ano
			if ( isAcumulado && calcularAno ) {
				sql.setNamedParameter("DTINI", dtAnoIni);
				sql.setNamedParameter("DTFIM", dtAnoFim);
				rset = sql.executeQuery( queRealFin );

				if ( rset.next() ) {
					if (rset.getBigDecimal("VALOR") != null)
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
					if (temReq) {
						if (this.vlrRealizadoAno == null)
							this.vlrRealizadoAno = BigDecimal.ZERO;
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(BigDecimal.valueOf(getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
				}
				}
				sql.setNamedParameter("DTINI", dtIni);
				sql.setNamedParameter("DTFIM", dtFim);
			}

			// This pass drops the origin E condition and counts rows apportioned by the financial
			// record itself (origin F).
			StringUtils.replaceString("AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", " ", queRealFin, true);
			StringUtils.replaceString("AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)", "AND (RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN)", queRealFin, true);

			rset = sql.executeQuery( queRealFin );
			if (rset.next()){
				valor = rset.getDouble( "VALOR" );
				resultado += valor.doubleValue();
				vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor.doubleValue()));
			}

			if( temReq ){
				valor  = getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
				resultado = resultado + valor.doubleValue();
				vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor.doubleValue()));
			}

			if ( isAcumulado && calcularAno ) {
				sql.setNamedParameter("DTINI", dtAnoIni);
				sql.setNamedParameter("DTFIM", dtAnoFim);
				rset = sql.executeQuery( queRealFin );

				if ( rset.next() ) {
					if (rset.getBigDecimal("VALOR") != null)
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
					if (temReq) {
						if (this.vlrRealizadoAno == null)
							this.vlrRealizadoAno = BigDecimal.ZERO;
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(BigDecimal.valueOf(getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
					}
				}
				sql.setNamedParameter("DTINI", dtIni);
				sql.setNamedParameter("DTFIM", dtFim);
			}

			return resultado;
		}
		finally {
			// The session is closed on every exit, including failures in any pass.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

    /**
     * Builds, without executing, the query for active goals of an operation type that filter by
     * nature, cost centre or project. The caller binds the operation type to the single "?".
     */
    public NativeSql getTGMTME(boolean isFinanceiro, JdbcWrapper jdbc) {
        NativeSql queTGMTME = new NativeSql(jdbc);
        queTGMTME.appendSql("SELECT TME.CODMETA");
        queTGMTME.appendSql("\tFROM TGMTME TME , TGMCFG CFG ");
        queTGMTME.appendSql("WHERE TME.CODTIPOPER = ? ");
        queTGMTME.appendSql(" AND TME.CODMETA = CFG.CODMETA ");
        queTGMTME.appendSql(" AND CFG.ATIVO = 'S' ");
        queTGMTME.appendSql(" AND (CFG.NATUREZA <> 0 OR CFG.CENTRORESULTADO <> 0 OR CFG.PROJETO <> 0) ");

        // Financial goals must also have no product-level dimension, and TIPOMSG must be L or S.
        if (isFinanceiro) {
            queTGMTME.appendSql(" AND (CFG.PRODUTO = 0 AND CFG.CONTROLE = 0 AND CFG.GRUPO = 0 AND CFG.LOCAL = 0 AND CFG.MARCA = 0) ");
            queTGMTME.appendSql(" AND CFG.TIPOMSG IN ('L','S') ");
        }
        return queTGMTME;
    }
}
