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
 * Instances keep running totals in vlrRealizado and vlrRealizadoAno. The shown code adds to them
 * on each call and never resets them.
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

		private CampoSubstituto(String campo, int grau) {
			this.nome = campo;
			this.grau = grau;
		}
	}



	/**
	 * 
	 * Retorna o valor realizado ate uma data de referencia
	 * 
	 * @param parTGFMET
	 * @param rsetTGMCFG
	 * @param nuNota
	 * @param nuFin
	 * @param campoSubstitutoPorCampo
	 * @param calcularAno
	 * @param dtAnoIni
	 * @param dtAnoFim
	 * @param isAcumulado
	 * @return double
	 * @throws Exception
	 */
	public double vlrRealizado(ParametrosTGFMET parTGFMET, ResultSet rsetTGMCFG, BigDecimal nuNota, BigDecimal nuFin,
			Map<String, Metas.CampoSubstituto> campoSubstitutoPorCampo,
			boolean calcularAno, Timestamp dtAnoIni, Timestamp dtAnoFim, boolean isAcumulado) throws Exception {
		StringBuffer queTemTOPReq = new StringBuffer();
		queTemTOPReq.append("SELECT TME.CODMETA ");
		queTemTOPReq.append("FROM TGMTME TME ");
		queTemTOPReq.append("WHERE TME.CODMETA = ? ");
		queTemTOPReq.append("AND EXISTS (SELECT 1 FROM TGFTOP WHERE CODTIPOPER = TME.CODTIPOPER AND ATUALFIN = 0) ");
		StringBuffer queCriterio = new StringBuffer();
		queCriterio.append("SELECT COUNT(1)  AS QTD ");
		queCriterio.append("FROM TGFCRI ");
		queCriterio.append("WHERE AUTOMATICO = 'S' ");

		JdbcWrapper jdbcWrapper = null;
		boolean temReq = false;
		boolean temCriterio = false;
		double resultado = 0;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.addParameter(parTGFMET.parCodMeta);
			ResultSet rset = sql.executeQuery(queTemTOPReq);
			// True when the goal has any operation type with ATUALFIN = 0. Those values come from
			// getRealReq.
			temReq = rset.next();
			sql.cleanParameters();

			rset = sql.executeQuery(queCriterio);
			if (rset.next()) {
				// Automatic criteria are only handled when there are no approval levels.
				temCriterio = !temNivAprov() && rset.getInt("QTD") > 0;
			}

			// Consulta financeiros
			StringBuffer queRealFin = new StringBuffer();
			// With VALORBRUTO 'S', each value is divided by a factor built from retained taxes.
			// Example: VLRDESDOB 900 on a note with VLRNOTA 900, 100 in TGFIMN with TIPIMP -1, and
			// no TGFIMF rows gives 900 / (900/1000 + 0) = 1000.
			if ("S".equals(rsetTGMCFG.getString("VALORBRUTO"))) {
				if (jdbcWrapper.getDialect() == 1) {
					// Accumulated totals use VLRDESDOB alone. Otherwise a zero VLRDESDOB falls
					// back to VLRALIBERAR.
					if (isAcumulado) {
						queRealFin.append("SELECT SUM(FIN.VLRDESDOB / ");
					} else {
						queRealFin.append(
								"SELECT SUM(CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END / ");
					}
					queRealFin.append("CASE WHEN FIN.NUNOTA > 0 THEN ").append(strUsuarioBanco)
							.append(".MULT_IMPOST_RETIDO_CAB(FIN.NUNOTA) ELSE 1 END + ");
					queRealFin.append(strUsuarioBanco).append(".MULT_IMPOST_RETIDO_FIN(FIN.NUFIN)) AS VALOR ");
				} else {
					if (isAcumulado) {
						queRealFin.append("SELECT SUM((FIN.VLRDESDOB / ");
					} else {
						queRealFin.append(
								"SELECT SUM((CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END / ");
					}
					queRealFin.append("CASE WHEN FIN.NUNOTA > 0 ");
					queRealFin.append("THEN (SELECT (VLRNOTA / ");
					queRealFin.append("             (VLRNOTA /* ${IMP_RETIDO_NOTA} */ + "
							+ "nullValue((SELECT SUM(VALOR) FROM TGFIMN I WHERE I.NUNOTA = FIN.NUNOTA AND I.TIPIMP = -1),0))) ");
					// The placeholder is replaced in both branches, so the marker never reaches
					// the database. With the parameter on, retained INSS, IRF and ISS also enlarge
					// the note's denominator.
					if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")) {
						StringUtils.replaceString("/* ${IMP_RETIDO_NOTA} */",
								" + CASE WHEN IRFRETIDO = 'S' THEN VLRINSS ELSE 0 END + "
										+ "VLRIRF + CASE WHEN ISSRETIDO = 'S' THEN VLRISS ELSE 0 END ",
								queRealFin, false);
					} else {
						StringUtils.replaceString("/* ${IMP_RETIDO_NOTA} */", "", queRealFin, false);
					}
					queRealFin.append("      FROM TGFCAB WHERE NUNOTA = FIN.NUNOTA) ");
					queRealFin.append("ELSE 1 END + ");
					queRealFin.append("nullValue((SELECT SUM(VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN "
							+ "AND I.TIPIMP = -1),0))) AS VALOR ");
				}
			} else {
				if (isAcumulado) {
					queRealFin.append("SELECT SUM(FIN.VLRDESDOB) AS VALOR ");
				} else {
					queRealFin
							.append("SELECT SUM(CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END) AS VALOR ");
				}
			}

			// The double space in "FROM  TGFFIN FIN " is matched exactly by the rewrites further
			// down. The same holds for every fragment later searched with replaceString, so
			// changing the text here means changing the search text there too.
			queRealFin.append("FROM  TGFFIN FIN ");

			queRealFin.append(", TGFTME TME ");

			if (rsetTGMCFG.getInt("PERIODO") == 10) {
				queRealFin.append(", TGMCFGI MI ");
			}

			// Join conditions are collected apart and appended after the date predicate, because
			// the FROM list must be closed by WHERE first and each condition begins with AND.
			StringBuffer where = new StringBuffer();
			// PAR is joined when any location or profile filter is set. CID (UF, PAIS) and UFS
			// (PAIS) are only added when PAR is too, since each join condition uses the previous
			// alias.
			if (rsetTGMCFG.getInt("REGIAO") != 0 || rsetTGMCFG.getInt("CIDADE") != 0 || rsetTGMCFG.getInt("UF") != 0
					|| rsetTGMCFG.getInt("PAIS") != 0 || rsetTGMCFG.getInt("PERFIL") != 0) {
				queRealFin.append(" , TGFPAR PAR ");

				where.append(" AND FIN.CODPARC = PAR.CODPARC ");
			}
			if (rsetTGMCFG.getInt("UF") != 0 || rsetTGMCFG.getInt("PAIS") != 0) {
				queRealFin.append(" , TSICID CID ");
				where.append(" AND PAR.CODCID = CID.CODCID ");
			}
			if (rsetTGMCFG.getInt("PAIS") != 0) {
				queRealFin.append(" , TSIUFS UFS ");
				where.append(" AND CID.UF = UFS.CODUF ");
			}
			if (rsetTGMCFG.getInt("CODGER") != 0) {
				queRealFin.append(" , TGFVEN ");
				where.append(" AND FIN.CODVEND = TGFVEN.CODVEND ");
			}
			queRealFin.append(" WHERE ");

			if ("V".equals(rsetTGMCFG.getString("TIPODATA"))) {
				queRealFin.append(" FIN.DTVENC ");
			} else if ("L".equals(rsetTGMCFG.getString("TIPODATA"))) {
				queRealFin.append(" FIN.DHMOV ");
			} else if ("E".equals(rsetTGMCFG.getString("TIPODATA"))) {
				queRealFin.append(" FIN.DTENTSAI ");
			} else {
				queRealFin.append(" FIN.DTNEG ");
			}
			queRealFin.append(" BETWEEN :DTINI AND :DTFIM ");
			// Drops the goal parameter bound for the earlier queries. From here, positional
			// parameters must be added in the order their ? marks appear: goal code, then nuFin,
			// then nuNota, then the fourteen TGMTRA keys.
			sql.cleanParameters();
			Timestamp dtIni = parTGFMET.parDtRef;
			// The period runs from the reference date to the end of day of the period's last date,
			// so rows late on the final day still match.
			Timestamp dtFim = getEndOfDayTime(ComercialUtils.dataToFimPeriodo(rsetTGMCFG.getInt("PERIODO"), parTGFMET.parDtRef));
			sql.setNamedParameter("DTINI", dtIni);
			sql.setNamedParameter("DTFIM", dtFim);

			queRealFin.append(" AND FIN.CODTIPOPER = TME.CODTIPOPER ");
			queRealFin.append(" AND TME.CODMETA = ? ");
			sql.addParameter(parTGFMET.parCodMeta);

			queRealFin.append(where);

			queRealFin.append(filtroOpcional("EMPRESA", " AND FIN.CODEMP = ", parTGFMET.parCodEmp, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("NATUREZA", " AND FIN.CODNAT = ", parTGFMET.parCodNat, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("CENTRORESULTADO", " AND FIN.CODCENCUS = ", parTGFMET.parCodCenCus,
					rsetTGMCFG, campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("PROJETO", " AND FIN.CODPROJ = ", parTGFMET.parCodProj, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("CODGER", " AND VEN.CODGER = ", parTGFMET.parCodGer, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("VENDEDOR", " AND FIN.CODVEND = ", parTGFMET.parCodVend, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("CODPARC", " AND FIN.CODPARC = ", parTGFMET.parCodParc, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("CIDADE", " AND PAR.CODCID = ", parTGFMET.parCodCid, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(
					filtroOpcional("UF", " AND CID.UF = ", parTGFMET.parCodUf, rsetTGMCFG, campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("PAIS", " AND UFS.CODPAIS = ", parTGFMET.parCodPais, rsetTGMCFG, campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("PERFIL", " AND PAR.CODTIPPARC = ", parTGFMET.parCodTipParc, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("REGIAO", " AND PAR.CODREG = ", parTGFMET.parCodReg, rsetTGMCFG,
					campoSubstitutoPorCampo));

			// Rewrites TGFCAB-qualified columns in the text built so far to the FIN alias, since
			// TGFCAB is not in this FROM list.
			StringUtils.replaceString("TGFCAB.", "FIN.", queRealFin, true);

			/**
			 * Olhando o grupo de natureza
			 */
			if (rsetTGMCFG.getInt("GRUPONAT") != 0
					&& BigDecimalUtil.getValueOrZero(parTGFMET.parCodGrupoNat).intValue() != 0) {
				queRealFin.append(" AND EXISTS (SELECT 1 FROM TGFNAT NAT WHERE NAT.CODNAT = FIN.CODNAT AND "
						+ "NAT.CODGRUPONAT = " + parTGFMET.parCodGrupoNat + ")");
			}

			// Leaves out the financial being evaluated.
			if (!isAcumulado) {
				/**
				 * Tiro o financeiro atual da consulta
				 */
				queRealFin.append("/* SoFin */ AND FIN.NUFIN <> ? ");
				sql.addParameter(nuFin);
			}

			queRealFin.append("/* SoFin */ AND FIN.RECDESP = -1 ");

			// Only when there is no financial (nuFin null or zero) are rows of the current note
			// left out. nullValue lets rows with no note pass the comparison.
			if (!isAcumulado && BigDecimalUtil.getValueOrZero(nuFin).compareTo(BigDecimal.ZERO) == 0) {
				queRealFin.append("/* SoFin */ AND nullValue(FIN.NUNOTA,0) <> ? ");
				sql.addParameter(nuNota);
			}

			// With approval levels, accumulated runs and runs for a financial count only
			// non-provisional rows. Otherwise, provisional rows without DHBAIXA are counted too,
			// except those with commitments in TGMTRA for this goal, date and dimension keys.
			if (temNivAprov() && (isAcumulado || BigDecimalUtil.getValueOrZero(nuFin).compareTo(BigDecimal.ZERO) != 0)) {
				queRealFin.append("/* SoFin */ AND FIN.PROVISAO = 'N' ");
			} else {
				queRealFin.append(
						"/* SoFin */ AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL) ");

				// Retira os compromissos indicados para esta meta e data de referencia
				queRealFin.append(" /*BEGINTGMTRA*/  ");
				queRealFin.append(" AND NOT EXISTS (SELECT 1 FROM TGMTRA TRA WHERE TRA.CODMETA = ?  ");
				queRealFin.append(" AND TRA.DTREF = ? AND TRA.CODEMP = ? AND TRA.CODGER = ?  ");
				queRealFin.append(" AND TRA.CODVEND = ?  AND TRA.CODCENCUS = ? AND TRA.CODNAT = ?  ");
				queRealFin.append(" AND TRA.CODREG  = ?  AND TRA.CODPROJ = ?  ");
				queRealFin.append(" AND TRA.CODPARC = ?  AND TRA.CODCID = ?   ");
				queRealFin.append(" AND TRA.CODUF   = ?   AND TRA.CODPAIS = ? AND TRA.CODTIPPARC = ? ");
				queRealFin.append(" AND TRA.STATUS <> 'R'  AND TRA.TIPO = 'C' AND TRA.SINAL <> 0 ");
				queRealFin.append(" AND TRA.VALOR > 0 ");
				queRealFin.append(" AND TRA.NUNOTA = FIN.NUNOTA ) ");
				queRealFin.append(" /*ENDTGMTRA*/  ");

				// Bound in the same order as the ? marks above.
				sql.addParameter(parTGFMET.parCodMeta);
				sql.addParameter(parTGFMET.parDtRef);
				sql.addParameter(parTGFMET.parCodEmp);
				sql.addParameter(parTGFMET.parCodGer);
				sql.addParameter(parTGFMET.parCodVend);
				sql.addParameter(parTGFMET.parCodCenCus);
				sql.addParameter(parTGFMET.parCodNat);
				sql.addParameter(parTGFMET.parCodReg);
				sql.addParameter(parTGFMET.parCodProj);
				sql.addParameter(parTGFMET.parCodParc);
				sql.addParameter(parTGFMET.parCodCid);
				sql.addParameter(parTGFMET.parCodUf);
				sql.addParameter(parTGFMET.parCodPais);
				sql.addParameter(parTGFMET.parCodTipParc);
			}

			// These two exclusions limit the first sum to financials with no origin F
			// apportionment whose note has no origin E apportionment. Each later stage swaps one
			// of them for the matching join.
			queRealFin.append(
					" AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 " + "WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)");
			queRealFin.append(" AND (FIN.NUNOTA IS NULL OR FIN.NUNOTA NOT IN "
					+ "(SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E'))");

			if (temCriterio) {
				queRealFin.append(" AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND "
						+ "C1.CODNAT = FIN.CODNAT AND C1.CODCENCUS = FIN.CODCENCUS AND C1.CODPROJ = FIN.CODPROJ)");
			}

			rset = sql.executeQuery(queRealFin);
			if (rset.next()) {
				// getDouble returns 0 for the NULL that SUM gives when no rows match. resultado is
				// still 0 here, so vlrRealizado receives exactly this query's value.
				resultado += rset.getDouble("VALOR");
				this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(resultado));
			}

			if (!isAcumulado) {
				// Nat. APROV - Soma valores pendentes dos criterios
				if (this.temNivAprov()) {
					// Pending commitments go into the returned value but not into vlrRealizado.
					resultado += this.vlrCompromisso(nuNota, nuFin, parTGFMET);
				}
			}

			if (temReq) {
				// getRealReq receives the current query text, so its result follows the stage
				// being run.
				Double realReq = this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
				resultado += realReq;
				this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(realReq));
			}

			if (isAcumulado && calcularAno) {
				// The same text and parameters are run again over the year range. The period dates
				// must be restored afterwards because later stages reuse this NativeSql.
				sql.setNamedParameter("DTINI", dtAnoIni);
				sql.setNamedParameter("DTFIM", dtAnoFim);

				rset = sql.executeQuery(queRealFin);
				if (rset.next()) {
					// Checked for null because getBigDecimal, unlike getDouble, returns null when
					// SUM has no rows.
					if (rset.getBigDecimal("VALOR") != null) {
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
					}
					if (temReq) {
						this.vlrRealizadoAno = this.vlrRealizadoAno
								.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota,
										isAcumulado)));
					}

				}

				sql.setNamedParameter("DTINI", dtIni);
				sql.setNamedParameter("DTFIM", dtFim);
			}

			// Consulta considerando o rateio
			StringUtils.replaceString("SUM(", "SUM (RAT.PERCRATEIO/100.00* ", queRealFin, true);
			StringUtils.replaceString("FIN.CODCENCUS", "RAT.CODCENCUS", queRealFin, true);
			StringUtils.replaceString("FIN.CODNAT", "RAT.CODNAT", queRealFin, true);
			StringUtils.replaceString("FIN.CODPROJ", "RAT.CODPROJ", queRealFin, true);
			// Criterion stage: joins origin C apportionments whose criterion matches the
			// financial's nature, cost center and project, replacing the NOT EXISTS that kept them
			// out of the first sum.
			if (temCriterio) {
				StringUtils.replaceString("FROM  TGFFIN FIN ",
						"FROM TGFFIN FIN, TGFRAT RAT, TGFCRI CRI", queRealFin, true);
				// This matches the criterion filter only in its form after the FIN-to-RAT rewrites
				// above. The replacement keeps FIN columns because it is inserted after those
				// rewrites ran.
				StringUtils.replaceString(
						"AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND "
								+ "C1.CODNAT = RAT.CODNAT AND C1.CODCENCUS = RAT.CODCENCUS AND C1.CODPROJ = RAT.CODPROJ)",
						"AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND "
								+ "CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'",
						queRealFin, true);

				rset = sql.executeQuery(queRealFin);
				if (rset.next()) {
					Double valor = rset.getDouble("VALOR");
					resultado += valor;
					this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(valor));
				}

				if (temReq) {
					Double realReq = this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
					resultado += realReq;
					this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(realReq));
				}

				if (isAcumulado && calcularAno) {

					sql.setNamedParameter("DTINI", dtAnoIni);
					sql.setNamedParameter("DTFIM", dtAnoFim);
					rset = sql.executeQuery(queRealFin);
					if (rset.next()) {
						if (rset.getBigDecimal("VALOR") != null) {
							this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
						}
						if (temReq) {
							this.vlrRealizadoAno = this.vlrRealizadoAno
									.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota,
											isAcumulado)));
						}

					}

					sql.setNamedParameter("DTINI", dtIni);
					sql.setNamedParameter("DTFIM", dtFim);

				}

				// Remove a juncao com os criterios
				StringUtils.replaceString(", TGFCRI CRI", " ", queRealFin, true);
				StringUtils.replaceString(
						"AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS "
								+ "AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'",
						" ", queRealFin, true);
			} else {
				StringUtils.replaceString("FROM  TGFFIN FIN ", " FROM TGFFIN FIN, TGFRAT RAT ", queRealFin, true);
			}
			// Note stage: only financials whose note has an origin E apportionment.
			StringUtils.replaceString("AND (FIN.NUNOTA IS NULL OR FIN.NUNOTA NOT IN "
					+ "(SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E'))",
					"AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", queRealFin, true);

			rset = sql.executeQuery(queRealFin);
			if (rset.next()) {
				Double valor = rset.getDouble("VALOR");
				resultado += valor;
				this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(valor));
			}

			if (isAcumulado && calcularAno) {

				sql.setNamedParameter("DTINI", dtAnoIni);
				sql.setNamedParameter("DTFIM", dtAnoFim);
				rset = sql.executeQuery(queRealFin);
				if (rset.next()) {
					if (rset.getBigDecimal("VALOR") != null) {
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
					}
					if (temReq) {
						if (this.vlrRealizadoAno == null) {
							this.vlrRealizadoAno = BigDecimal.ZERO;
						}
						this.vlrRealizadoAno = this.vlrRealizadoAno
								.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota,
										isAcumulado)));
					}

				}

				sql.setNamedParameter("DTINI", dtIni);
				sql.setNamedParameter("DTFIM", dtFim);

			}

			// Rateio dos proprios financeiros
			StringUtils.replaceString("AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", " ", queRealFin, true);
			StringUtils.replaceString(
					"AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)",
					"AND (RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN)", queRealFin, true);
			rset = sql.executeQuery(queRealFin);
			if (rset.next()) {
				Double valor = rset.getDouble("VALOR");
				resultado += valor;
				this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(valor));
			}

			if (temReq) {
				Double realReq = this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
				resultado += realReq;
				this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(realReq));
			}

			if (isAcumulado && calcularAno) {

				sql.setNamedParameter("DTINI", dtAnoIni);
				sql.setNamedParameter("DTFIM", dtAnoFim);
				rset = sql.executeQuery(queRealFin);

				if (rset.next()) {
					if (rset.getBigDecimal("VALOR") != null) {
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
					}
					if (temReq) {
						if (this.vlrRealizadoAno == null) {
							this.vlrRealizadoAno = BigDecimal.ZERO;
						}
						this.vlrRealizadoAno = this.vlrRealizadoAno
								.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota,
										isAcumulado)));
					}

				}

				sql.setNamedParameter("DTINI", dtIni);
				sql.setNamedParameter("DTFIM", dtFim);
			}

			return resultado;

		} finally {
			// Closes the session on every exit, including exceptions.
			JdbcWrapper.closeSession(jdbcWrapper);
		}

	}
}
