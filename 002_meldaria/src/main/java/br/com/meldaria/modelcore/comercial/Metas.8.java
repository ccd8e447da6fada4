package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;

public class Metas {
    private EntityFacade dwfEntityFacade;
    private double valor;
    private String strUsuarioBanco;
    private BigDecimal vlrRealizado = BigDecimal.ZERO;
    /**
     * Both totals are added to by vlrRealizado(...) rather than reassigned, so they accumulate
     * across calls.
     */
    private BigDecimal vlrRealizadoAno = BigDecimal.ZERO;

    /**
     * Classe interna para informar se o campoSubstituto será ajustado para a tabela onde o filtro opcional está relacionado.
     */
    public static class CampoSubstituto {
        private String nome;
        private int grau;

        private CampoSubstituto(String nome, int grau) {
            this.nome = nome;
            this.grau = grau;
        }
    }

    /**
     * Calculo realizado
     */
    public double vlrRealizado(ParametrosTGFMET parTGFMET,
            ResultSet rsetTGMCFG,
            BigDecimal nuNota,
            BigDecimal nuFin,
            Map<String, CampoSubstituto> campoSubstitutoPorCampo,
            boolean calcularAno,
            Timestamp dtAnoIni,
            Timestamp dtAnoFim, boolean isAcumulado)
            throws Exception {
        // Up to four sums run on one query text that is edited in place: titles without
        // apportionment, criterion apportionment when temCriterio is set, header-origin
        // apportionment and title-origin apportionment. Each step's value is added to the result
        // and to vlrRealizado.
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
            // True when an operation type tied to the meta has ATUALFIN = 0. In that case
            // getRealReq is added after each sum step.
            temReq = rset.next();
            sql.cleanParameters();

            rset = sql.executeQuery(queCriterio);
            if (rset.next()) { //Se tiver critério automático, cria um rateio virtual
                // With approval levels there is no virtual apportionment, whatever the count.
                temCriterio = !temNivAprov() && rset.getInt("QTD") > 0;
            }

            StringBuffer queRealFin = new StringBuffer();

            // With VALORBRUTO other than 'S', amounts are summed as they are.
            if ("S".equals(rsetTGMCFG.getString("VALORBRUTO"))) {
                if (jdbcWrapper.getDialect() == 1) {
                    if (isAcumulado) {
                        queRealFin.append("SELECT SUM(FIN.VLRDESDOB / ");
                    } else {
                        // Outside the accumulated case, a zero VLRDESDOB falls back to
                        // VLRALIBERAR.
                        queRealFin.append("SELECT SUM(CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END / ");
                    }
                    // Dialect 1 computes the same divisor with functions in the schema named by
                    // strUsuarioBanco.
                    queRealFin.append("CASE WHEN FIN.NUNOTA > 0 THEN ").append(strUsuarioBanco).append(".MULT_IMPOST_RETIDO_CAB(FIN.NUNOTA) ELSE 1 END + ");
                    queRealFin.append(strUsuarioBanco).append(".MULT_IMPOST_RETIDO_FIN(FIN.NUFIN)) AS VALOR ");
                } else {
                    if (isAcumulado) {
                        queRealFin.append("SELECT SUM((FIN.VLRDESDOB / ");
                    } else {
                        queRealFin.append("SELECT SUM((CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END / ");
                    }
                    queRealFin.append("CASE WHEN FIN.NUNOTA > 0 ");
                    // Grosses each amount up by retained taxes. For example, VLRNOTA 900 with 100
                    // of TIPIMP -1 taxes gives 900/1000 = 0.9, so a VLRDESDOB of 450 with no
                    // title-level retention counts as 500.
                    queRealFin.append("THEN (SELECT (VLRNOTA / ");
                    queRealFin.append("             (VLRNOTA /* ${IMP_RETIDO_NOTA} */ + nullValue((SELECT SUM(VALOR) FROM TGFIMN I WHERE I.NUNOTA = FIN.NUNOTA AND I.TIPIMP = -1),0))) ");

                    // The placeholder is an SQL comment, so the query stays valid whether it is
                    // filled with the header's retained INSS, IRF and ISS or emptied.
                    if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")) {
                        StringUtils.replaceString("/* ${IMP_RETIDO_NOTA} */", " + CASE WHEN IRFRETIDO = 'S' THEN VLRINSS ELSE 0 END + VLRIRF + CASE WHEN ISSRETIDO = 'S' THEN VLRISS ELSE 0 END ", queRealFin, false);
                    } else {
                        StringUtils.replaceString("/* ${IMP_RETIDO_NOTA} */", "", queRealFin, false);
                    }

                    queRealFin.append("      FROM TGFCAB WHERE NUNOTA = FIN.NUNOTA) ");
                    queRealFin.append("ELSE 1 END + ");
                    queRealFin.append("nullValue((SELECT SUM(VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN AND I.TIPIMP = -1),0))) AS VALOR ");
                }
            } else {
                if (isAcumulado) {
                    queRealFin.append("SELECT SUM(FIN.VLRDESDOB) AS VALOR ");
                } else {
                    queRealFin.append("SELECT SUM(CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END) AS VALOR ");
                }
            }

            queRealFin.append("FROM  TGFFIN FIN ");
            queRealFin.append(", TGFTME TME ");
            if (rsetTGMCFG.getInt("PERIODO") == 10) {
                queRealFin.append(", TGMCFGI MI ");
            }

            StringBuffer where = new StringBuffer();
            // Each test includes the ones below it, so the alias chain PAR, then CID, then UFS is
            // always complete when UF or PAIS is filtered.
            if ((rsetTGMCFG.getInt("REGIAO") != 0) || (rsetTGMCFG.getInt("CIDADE") != 0) || (rsetTGMCFG.getInt("UF") != 0) || (rsetTGMCFG.getInt("PAIS") != 0) || (rsetTGMCFG.getInt("PERFIL") != 0)) {
                queRealFin.append(" , TGFPAR PAR ");
                where.append(" AND FIN.CODPARC = PAR.CODPARC ");
            }

            if ((rsetTGMCFG.getInt("UF") != 0) || (rsetTGMCFG.getInt("PAIS") != 0)) {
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
            // V, L and E pick DTVENC, DHMOV and DTENTSAI. Any other value falls back to DTNEG.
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

            // Clears the meta code bound for the first query. From here on, positional values must
            // be added in the order their '?' marks are appended. DTINI and DTFIM are bound by
            // name.
            sql.cleanParameters();
            Timestamp dtIni = parTGFMET.parDtRef;
            // The range starts at parDtRef itself. Its end is derived from PERIODO and parDtRef.
            Timestamp dtFim = getEndOfDayTime(ComercialUtils.dataToFimPeriodo(rsetTGMCFG.getInt("PERIODO"), parTGFMET.parDtRef));

            sql.setNamedParameter("DTINI", dtIni);
            sql.setNamedParameter("DTFIM", dtFim);

            queRealFin.append(" AND FIN.CODTIPOPER = TME.CODTIPOPER ");

            queRealFin.append(" AND TME.CODMETA = ? ");
            sql.addParameter(parTGFMET.parCodMeta);
            queRealFin.append(where);

            queRealFin.append(this.filtroOpcional("EMPRESA", " AND FIN.CODEMP = ", parTGFMET.parCodEmp, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("NATUREZA", " AND FIN.CODNAT = ", parTGFMET.parCodNat, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("CENTRORESULTADO", " AND FIN.CODCENCUS = ", parTGFMET.parCodCenCus, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("PROJETO", " AND FIN.CODPROJ = ", parTGFMET.parCodProj, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("CODGER", " AND VEN.CODGER = ", parTGFMET.parCodGer, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("VENDEDOR", " AND FIN.CODVEND = ", parTGFMET.parCodVend, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("CODPARC", " AND FIN.CODPARC = ", parTGFMET.parCodParc, rsetTGMCFG, campoSubstitutoPorCampo));

            queRealFin.append(this.filtroOpcional("CIDADE", " AND PAR.CODCID = ", parTGFMET.parCodCid, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("UF", " AND CID.UF = ", parTGFMET.parCodUf, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("PAIS", " AND UFS.CODPAIS = ", parTGFMET.parCodPais, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("PERFIL", " AND PAR.CODTIPPARC = ", parTGFMET.parCodTipParc, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("REGIAO", " AND PAR.CODREG = ", parTGFMET.parCodReg, rsetTGMCFG, campoSubstitutoPorCampo));

            // Only text built so far is rewritten. Clauses appended later keep their prefixes.
            StringUtils.replaceString("TGFCAB.", "FIN.", queRealFin, true);

            // Applied only when both the configuration and the parameter are nonzero. The value is
            // concatenated into the text, not bound.
            if (rsetTGMCFG.getInt("GRUPONAT") != 0 && BigDecimalUtil.getValueOrZero(parTGFMET.parCodGrupoNat).intValue() != 0) {
                queRealFin.append(" AND EXISTS (SELECT 1 FROM TGFNAT NAT WHERE NAT.CODNAT = FIN.CODNAT AND NAT.CODGRUPONAT = " + parTGFMET.parCodGrupoNat + ")");
            }

            if (!isAcumulado) {
                // In the non-accumulated case the title given by nuFin is left out.
                queRealFin.append("/* SoFin */ AND FIN.NUFIN <> ? ");
                sql.addParameter(nuFin);
            }

            queRealFin.append("/* SoFin */ AND FIN.RECDESP = -1 ");

            // The document nuNota is excluded only when not accumulated and nuFin is null or zero.
            // A null NUNOTA compares as 0.
            if (!isAcumulado && BigDecimalUtil.getValueOrZero(nuFin).compareTo(BigDecimal.ZERO) == 0) {
                queRealFin.append("/* SoFin */ AND nullValue(FIN.NUNOTA,0) <> ? ");
                sql.addParameter(nuNota);
            }

            // With approval levels, when the run is accumulated or nuFin is nonzero, only
            // non-provisional titles count and the TGMTRA block with its fifteen values is
            // skipped.
            if (temNivAprov() && (isAcumulado || BigDecimalUtil.getValueOrZero(nuFin).compareTo(BigDecimal.ZERO) != 0)) {
                queRealFin.append("/* SoFin */ AND FIN.PROVISAO = 'N' ");
            } else {
                if ("V".equals(rsetTGMCFG.getString("TIPODATA")) && MGECoreParameter.getParameterAsBoolean("com.orcamento.filtro.compromisso.aprovado")) {
                    queRealFin.append("/* SoFin */ AND FIN.PROVISAO = 'N' ");
                    queRealFin.append(" AND TME.COMPROMISSO = 'N' ");
                } else if (MGECoreParameter.getParameterAsBoolean("com.orcamento.filtro.provisao.pendete")) {
                    queRealFin.append("/* SoFin */ AND FIN.PROVISAO = 'N' ");
                } else {
                    // By default a provisional title still counts while DHBAIXA is null.
                    queRealFin.append("/* SoFin */ AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL) ");
                }

                // These markers and the "SoFin" comments stay in the query text that is passed to
                // getRealReq.
                queRealFin.append(" /*BEGINTGMTRA*/  ");
                // The fifteen values added below must follow this order of '?' marks, from CODMETA
                // to CODGRUPONAT.
                queRealFin.append(" AND NOT EXISTS (SELECT 1 FROM TGMTRA TRA WHERE TRA.CODMETA = ?  ");
                queRealFin.append(" AND TRA.DTREF = ? AND TRA.CODEMP = ? AND TRA.CODGER = ?  ");
                queRealFin.append(" AND TRA.CODVEND = ?  AND TRA.CODCENCUS = ? AND TRA.CODNAT = ?  ");
                queRealFin.append(" AND TRA.CODREG  = ?  AND TRA.CODPROJ = ?  ");
                queRealFin.append(" AND TRA.CODPARC = ?  AND TRA.CODCID = ?   ");
                queRealFin.append(" AND TRA.CODUF   = ?   AND TRA.CODPAIS = ? AND TRA.CODTIPPARC = ? ");
                queRealFin.append(" AND TRA.CODGRUPONAT = ? ");
                queRealFin.append(" AND TRA.STATUS <> 'R'  AND TRA.TIPO = 'C' AND TRA.SINAL <> 0 ");
                queRealFin.append(" AND TRA.VALOR > 0 ");
                queRealFin.append(" AND TRA.NUNOTA = FIN.NUNOTA ) ");
                queRealFin.append(" /*ENDTGMTRA*/  ");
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
                sql.addParameter(parTGFMET.parCodGrupoNat);
            }

            // Desconsiderar títulos de origem
            queRealFin.append(" AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)");

            // Desconsiderar cabeçalhos de origem
            queRealFin.append(" AND (FIN.NUNOTA IS NULL OR NOT EXISTS (SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E' AND R2.NUFIN = FIN.NUNOTA))");

            // Desconsiderar financeiros de Origem de Nova Renegociação
            boolean solicitRenegociacao = JapeSession.getPropertyAsBoolean("mov.financeiro.renegociacao", false);
            if (solicitRenegociacao) {
                ArrayList<BigDecimal> titulosOrigemNufin = (ArrayList<BigDecimal>) JapeSession.getProperty("mov.financeiro.renegociacao.titulos.origem");
                // A missing or empty list adds no clause, so no empty IN list is built.
                if (titulosOrigemNufin != null && !titulosOrigemNufin.isEmpty())
                    queRealFin.append(" AND NOT " + SQLUtils.buildINClauseByValues("FIN.NUFIN", titulosOrigemNufin));
            }

            // The criterion-apportionment step later rewrites this exact text.
            if (temCriterio) {
                //ESSE CODIGO É JUSTAMENTE PARA EXCLUIR A MESMA CONDIÇÃO MANTIDA NAS QUERY DE RATEIO. CASO VOCÊ ALTERE A CONDIÇÃO, ALTERE AQUI TAMBÉM
                queRealFin.append(" AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = FIN.CODNAT AND C1.CODCENCUS = FIN.CODCENCUS AND C1.CODPROJ = FIN.CODPROJ)");
            }


            String filtroRealizado = this.getFiltroRealizado();
            if (filtroRealizado != null) {
                queRealFin.append(" AND ");
                queRealFin.append(filtroRealizado);
            }

            rset = sql.executeQuery(queRealFin);
            if (rset.next()) {
                resultado = resultado + rset.getDouble("VALOR");
                // resultado is still 0 before this step, so only this query's value is added.
                vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(resultado));
                printVLRRealizado("1", resultado);
            }
            // The commitment value goes into the returned result but not into vlrRealizado.
            if (!isAcumulado && temNivAprov()) {
                resultado = resultado + vlrCompromisso(nuNota, nuFin, parTGFMET);
                printVLRRealizado("2", resultado);
            }

            if (temReq) {
                Double realReq = this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
                resultado += realReq;
                vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(realReq));
                printVLRRealizado("3", resultado);
            }

            // The year total reruns the same text with the year bounds. The period bounds must be
            // restored afterwards because the later runs reuse the bound named parameters.
            if (isAcumulado && calcularAno) {
                sql.setNamedParameter("DTINI", dtAnoIni);
                sql.setNamedParameter("DTFIM", dtAnoFim);
                rset = sql.executeQuery(queRealFin);
                if (rset.next()) {
                    // SUM over no rows yields NULL, so only a non-null value is added.
                    if (rset.getBigDecimal("VALOR") != null)
                        vlrRealizadoAno = vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
                    if (temReq)
                        vlrRealizadoAno = vlrRealizadoAno.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
                }
                sql.setNamedParameter("DTINI", dtIni);
                sql.setNamedParameter("DTFIM", dtFim);
            }

            // Every "SUM(" in the text is prefixed with the apportionment percentage, for example
            // PERCRATEIO 40 on VLRDESDOB 1000 adds 400. From here on, the nature, cost-center and
            // project filters compare the TGFRAT codes instead of the title's codes.
            StringUtils.replaceString("SUM(", "SUM (RAT.PERCRATEIO/100.00* ", queRealFin, true);
            StringUtils.replaceString("FIN.CODCENCUS", "RAT.CODCENCUS", queRealFin, true);
            StringUtils.replaceString("FIN.CODNAT", "RAT.CODNAT", queRealFin, true);
            StringUtils.replaceString("FIN.CODPROJ", "RAT.CODPROJ", queRealFin, true);

            if (temCriterio) {
                // Relies on the two spaces in "FROM  TGFFIN FIN ". It adds both TGFRAT and TGFCRI
                // to the FROM list.
                StringUtils.replaceString("FROM  TGFFIN FIN ", "FROM TGFFIN FIN, TGFRAT RAT, TGFCRI CRI", queRealFin, true);
                // The searched text is the automatic-criterion exclusion as it reads after the
                // FIN-to-RAT renames above. If either that exclusion or the renames change, this
                // swap stops matching. When it matches, the exclusion becomes a join to the
                // criterion apportionment with origin 'C'.
                StringUtils.replaceString("AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = RAT.CODNAT AND C1.CODCENCUS = RAT.CODCENCUS AND C1.CODPROJ = RAT.CODPROJ)", "AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'", queRealFin, true);
                rset = sql.executeQuery(queRealFin);

                if (rset.next()) {
                    Double valor = rset.getDouble("VALOR");
                    resultado = resultado + valor;
                    vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor));
                    printVLRRealizado("4", resultado);
                }

                if (temReq) {
                    double realReq = this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
                    resultado = resultado + realReq;
                    vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(realReq));
                    printVLRRealizado("5", resultado);
                }

                if (isAcumulado && calcularAno) {
                    sql.setNamedParameter("DTINI", dtAnoIni);
                    sql.setNamedParameter("DTFIM", dtAnoFim);
                    rset = sql.executeQuery(queRealFin);
                    if (rset.next()) {
                        if (rset.getBigDecimal("VALOR") != null)
                            vlrRealizadoAno = vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
                        if (temReq)
                            vlrRealizadoAno = vlrRealizadoAno.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
                    }
                    sql.setNamedParameter("DTINI", dtIni);
                    sql.setNamedParameter("DTFIM", dtFim);
                }

                // Removes the criterion table and its join, so FROM ends as "TGFFIN FIN, TGFRAT
                // RAT" just as in the else branch. The two origin runs below then behave the same
                // whichever branch ran.
                StringUtils.replaceString(", TGFCRI CRI", " ", queRealFin, true);
                StringUtils.replaceString("AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'", " ", queRealFin, true);
            } else {
                StringUtils.replaceString("FROM  TGFFIN FIN ", " FROM TGFFIN FIN, TGFRAT RAT ", queRealFin, true);
            }

            // Must match the header-origin exclusion text exactly. It turns that exclusion into a
            // join, so this run sums only titles whose NUNOTA was apportioned with origin 'E'. The
            // 'F' exclusion is still in place here.
            StringUtils.replaceString("AND (FIN.NUNOTA IS NULL OR NOT EXISTS (SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E' AND R2.NUFIN = FIN.NUNOTA))", "AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", queRealFin, true);
            rset = sql.executeQuery(queRealFin);
            if (rset.next()) {
                Double valor = rset.getDouble("VALOR");
                resultado = resultado + valor;
                vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor));
                printVLRRealizado("6", resultado);
            }

            if (isAcumulado && calcularAno) {
                sql.setNamedParameter("DTINI", dtAnoIni);
                sql.setNamedParameter("DTFIM", dtAnoFim);
                rset = sql.executeQuery(queRealFin);
                if (rset.next()) {
                    if (rset.getBigDecimal("VALOR") != null)
                        vlrRealizadoAno = vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
                    if (temReq) {
                        // Guards the addition below against a null year total.
                        if (vlrRealizadoAno == null) vlrRealizadoAno = BigDecimal.ZERO;
                        vlrRealizadoAno = vlrRealizadoAno.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
                    }
                }
                sql.setNamedParameter("DTINI", dtIni);
                sql.setNamedParameter("DTFIM", dtFim);
            }

            StringUtils.replaceString("AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", " ", queRealFin, true);
            // The 'E' join is dropped and the 'F' exclusion becomes a join on NUFIN, so this run
            // sums the titles apportioned under origin 'F'.
            StringUtils.replaceString("AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)", "AND (RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN)", queRealFin, true);
            rset = sql.executeQuery(queRealFin);
            if (rset.next()) {
                Double valor = rset.getDouble("VALOR");
                resultado = resultado + valor;
                vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor));
                printVLRRealizado("7", resultado);
            }

            if (temReq) {
                Double realReq = this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
                resultado += realReq;
                vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(realReq));
                printVLRRealizado("8", resultado);
            }

            if (isAcumulado && calcularAno) {
                sql.setNamedParameter("DTINI", dtAnoIni);
                sql.setNamedParameter("DTFIM", dtAnoFim);
                rset = sql.executeQuery(queRealFin);
                if (rset.next()) {
                    if (rset.getBigDecimal("VALOR") != null)
                        vlrRealizadoAno = vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
                    if (temReq) {
                        if (vlrRealizadoAno == null) vlrRealizadoAno = BigDecimal.ZERO;
                        vlrRealizadoAno = vlrRealizadoAno.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
                    }
                }
                sql.setNamedParameter("DTINI", dtIni);
                sql.setNamedParameter("DTFIM", dtFim);
            }

            printVLRRealizado("9", resultado);
            return resultado;
        } finally {
            // Runs even when a query throws, so the session is always closed.
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }
}
