package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.ejb.FinderException;

public class Metas {
    private BigDecimal nuFin;
    private BigDecimal nuNota;
    private EntityFacade dwfEntityFacade;
    private double valor;
    private BigDecimal vlrRealizado = BigDecimal.ZERO;

    /**
     * The constructor is private, so only Metas creates these.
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
     * Builds one line per filter of the goal; a code of 0 adds nothing.
     */
    private String montaMensagem(Metas.ParametrosTGFMET parTGFMET) throws Exception {
        StringBuffer msg = new StringBuffer();
        if (parTGFMET.parCodProd.intValue() != 0) {
            // A missing record only drops its line; FinderException is swallowed.
            try {
                DynamicVO empresaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{parTGFMET.parCodProd});
                msg.append("\nEmpresa: ").append(empresaVO.asString("NOMEFANTASIA"));
            } catch (FinderException e) {
            }
        }

        if (parTGFMET.parCodCenCus.intValue() != 0) {
            // The finder lookups only match active rows (or, for result centers, non-analytic
            // ones), so an inactive record adds no line.
            Collection<?> custos = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CentroResultado", "this.CODCENCUS = ? and (this.ATIVO = 'S' OR this.ANALITICO = 'N')", new Object[]{parTGFMET.parCodCenCus}));
            if (!custos.isEmpty()) {
                DynamicVO cenCusVO = (DynamicVO)custos.iterator().next();
                msg.append("\nC.R.: ").append(cenCusVO.asString("DESCRCENCUS"));
            }
        }

        if (parTGFMET.parCodNat.intValue() != 0) {
            Collection<?> naturezas = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Natureza", "this.CODNAT = ? and this.ATIVA = 'S'", new Object[]{parTGFMET.parCodNat}));
            if (!naturezas.isEmpty()) {
                DynamicVO naturezaVO = (DynamicVO)naturezas.iterator().next();
                msg.append("\nNatureza: ").append(naturezaVO.asString("DESCRNAT"));
            }
        }

        if (parTGFMET.parCodProj.intValue() != 0) {
            Collection<?> projetos = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Projeto", "this.CODPROJ = ? and this.ATIVO = 'S'", new Object[]{parTGFMET.parCodProj}));
            if (!projetos.isEmpty()) {
                DynamicVO projetoVO = (DynamicVO)projetos.iterator().next();
                msg.append("\nProjeto: ").append(projetoVO.asString("IDENTIFICACAO"));
            }
        }

        // parCodParc is the only code checked for null; the other codes are dereferenced directly.
        if (parTGFMET.parCodParc != null && parTGFMET.parCodParc.intValue() != 0) {
            Collection<?> parceiros = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CODPARC = ? and this.ATIVO = 'S'", new Object[]{parTGFMET.parCodParc}));
            if (!parceiros.isEmpty()) {
                DynamicVO parceiroVO = (DynamicVO)parceiros.iterator().next();
                msg.append("\nParceiro: ").append(parceiroVO.asString("NOMEPARC"));
            }
        }

        if (parTGFMET.parCodReg.intValue() != 0) {
            Collection<?> regioes = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Regiao", "this.CODREG = ? and this.ATIVA = 'S'", new Object[]{parTGFMET.parCodReg}));
            if (!regioes.isEmpty()) {
                DynamicVO regiaoVO = (DynamicVO)regioes.iterator().next();
                msg.append("\nRegião: ").append(regiaoVO.asString("NOMEREG"));
            }
        }

        if (parTGFMET.parCodVend.intValue() != 0) {
            Collection<?> vendedores = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Vendedor", "this.CODVEND = ? and this.ATIVO = 'S'", new Object[]{parTGFMET.parCodVend}));
            if (!vendedores.isEmpty()) {
                DynamicVO vendedorVO = (DynamicVO)vendedores.iterator().next();
                msg.append("\nVendedor: ").append(vendedorVO.asString("APELIDO"));
            }
        }

        if (parTGFMET.parCodProd.intValue() != 0) {
            try {
                DynamicVO produtoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{parTGFMET.parCodProd});
                msg.append("\nProduto: ").append(produtoVO.asString("DESCRPROD"));
            } catch (FinderException e) {
            }
        }

        if (parTGFMET.parCodGrupoProd.intValue() != 0) {
            try {
                DynamicVO grupoProdutoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", new Object[]{parTGFMET.parCodGrupoProd});
                msg.append("\nProduto: ").append(grupoProdutoVO.asString("DESCRGRUPOPROD"));
            } catch (FinderException e) {
            }
        }

        if (parTGFMET.parCodCid.intValue() != 0) {
            try {
                DynamicVO cidadeVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{parTGFMET.parCodCid});
                // A city without UF is shown by its name only.
                if (cidadeVO.getProperty("UF") != null) {
                    DynamicVO ufVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[]{cidadeVO.getProperty("UF")});
                    msg.append("\nCidade: ").append(cidadeVO.asString("NOMECID").trim()).append(" - ").append(ufVO.asString("UF"));
                } else {
                    msg.append("\nCidade: ").append(cidadeVO.asString("NOMECID").trim());
                }
            } catch (FinderException e) {
            }
        }

        if (parTGFMET.parCodUf.intValue() != 0) {
            try {
                DynamicVO ufVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[]{parTGFMET.parCodUf});
                msg.append("\nUF: ").append(ufVO.asString("DESCRICAO"));
            } catch (FinderException e) {
            }
        }

        if (parTGFMET.parCodPais.intValue() != 0) {
            try {
                DynamicVO paisVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pais", new Object[]{parTGFMET.parCodPais});
                msg.append("\nPaís: ").append(paisVO.asString("DESCRICAO"));
            } catch (FinderException e) {
            }
        }

        if (parTGFMET.parCodTipParc.intValue() != 0) {
            try {
                DynamicVO perfilVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Perfil", new Object[]{parTGFMET.parCodTipParc});
                msg.append("\nGerente: ").append(perfilVO.asString("DESCRTIPPARC"));
            } catch (FinderException e) {
            }
        }

        if (parTGFMET.parCodLocal.intValue() != 0) {
            try {
                DynamicVO localVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", new Object[]{parTGFMET.parCodLocal});
                msg.append("\nLocal: ").append(localVO.asString("DESCRLOCAL"));
            } catch (FinderException e) {
            }
        }

        if (StringUtils.getEmptyAsNull(parTGFMET.parMarca) != null) {
            msg.append("\nMarca: ").append(parTGFMET.parMarca);
        }

        if (StringUtils.getEmptyAsNull(parTGFMET.parControle) != null) {
            msg.append("\nControle: ").append(parTGFMET.parControle);
        }

        if (parTGFMET.parCodGrupoNat.intValue() != 0) {
            // The group code is printed as is, without a lookup.
            msg.append("\nGrupo de Natureza: ").append(parTGFMET.parCodGrupoNat);
        }

        return msg.toString();
    }

    /**
     * Builds an optional SQL filter fragment; a zero in column campo of the current row means no
     * filter at all.
     */
    private String filtroOpcional(String campo, String condicao, BigDecimal conteudo, ResultSet rsetQueTGFCME, Map<String, Metas.CampoSubstituto> campoSubstitutoPorCampo) throws Exception {
        if (rsetQueTGFCME.getInt(campo) == 0) {
            return "";
        } else {
            String strAux = null;
            // A null value is written as 0.
            conteudo = BigDecimalUtil.getValueOrZero(conteudo);
            if (campoSubstitutoPorCampo.get(campo) != null) {
                // A substitute column replaces condicao entirely, e.g. " AND X = 5 ".
                strAux = new StringBuilder(" AND ").append(campoSubstitutoPorCampo.get(campo).nome).append(" = ").append(conteudo).append(' ').toString();
            }

            // Without a substitute, condicao is expected to end in its operator, as the value is
            // appended directly after it.
            return strAux == null ? new StringBuilder(String.valueOf(condicao)).append(conteudo).toString() : strAux;
        }
    }

    private Timestamp getEndOfDayTime(Timestamp date) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(date.getTime());
        // Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so 10:15
        // becomes 23:59:59.999 of the same day, in the default time zone.
        cal.set(11, 23);
        cal.set(12, 59);
        cal.set(13, 59);
        cal.set(14, 999);
        return new Timestamp(cal.getTimeInMillis());
    }

    private double getRealReq(Metas.ParametrosTGFMET parTGFMET, ResultSet rsetQueTGFCME, StringBuffer queRealFin, BigDecimal nuNota) throws Exception {
        return this.getRealReq(parTGFMET, rsetQueTGFCME, queRealFin, nuNota, false);
    }

    // Adapts the financial query so that it reads the values from the note headers (TGFCAB)
    private double getRealReq(Metas.ParametrosTGFMET parTGFMET, ResultSet rsetQueTGFCME, StringBuffer queRealFin, BigDecimal nuNota, boolean ehAcumulado) throws Exception {
        StringBuffer queRealCab = new StringBuffer(queRealFin);
        StringUtils.replaceString("/* SoFin */ AND FIN.NUFIN <> ?", " ", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND FIN.RECDESP = -1", " ", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND FIN.PROVISAO = 'N'", " ", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL)", " ", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND FIN.NUNOTA <> ?", " ", queRealCab, false);
        // The alias FIN is kept and only the table changes, so every FIN column below must be
        // renamed to a TGFCAB column.
        StringUtils.replaceString("TGFFIN", "TGFCAB", queRealCab, true);
        if (!ehAcumulado) {
            // The note value gets the sign of TME.RECDESP when that is 1 or -1, otherwise 1 for
            // TIPMOV 'L' and -1 for 'Q', and then is negated: VLRNOTA 100 with RECDESP 1 gives
            // -100.
            StringUtils.replaceString("CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END", "VLRNOTA * CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END * -1", queRealCab, true);
        } else {
            // In accumulated mode only the FIN.VLRDESDOB column is swapped, so whatever expression
            // surrounds it in the query is kept.
            StringUtils.replaceString("FIN.VLRDESDOB", "VLRNOTA * CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END * -1", queRealCab, true);
        }

        StringUtils.replaceString("FIN.NUFIN", "FIN.NUNOTA", queRealCab, true);
        StringUtils.replaceString("FIN.DHMOV", "FIN.DTNEG", queRealCab, true);
        StringUtils.replaceString("FIN.DTVENC", "FIN.DTNEG", queRealCab, true);
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            // Parameters bind by position: reference date, end of the first day of the period,
            // goal code, then the note placeholder appended just below.
            sql.addParameter(parTGFMET.parDtRef);
            sql.addParameter(this.getEndOfDayTime(TimeUtils.getInicioPeriodo(parTGFMET.parDtRef, rsetQueTGFCME.getInt("PERIODO"))));
            sql.addParameter(parTGFMET.parCodMeta);
            // The original NUNOTA exclusion was removed with the SoFin fragments, so it is
            // appended again with its own placeholder, after the three parameters above.
            queRealCab.append(" AND FIN.NUNOTA <> ? ");
            sql.addParameter(nuNota);
            StringUtils.replaceString("ORIGEM = 'F'", "ORIGEM = 'E'", queRealCab, true);
            // Only notes whose operation type, at the version recorded on the note (DHALTER =
            // DHTIPOPER), has ATUALFIN = 0 are counted.
            queRealCab.append(" AND EXISTS (SELECT 1 FROM TGFTOP T WHERE T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER AND T.ATUALFIN = 0)");
            queRealCab.append(" AND FIN.STATUSNOTA = 'L'");
            queRealCab.append(" AND (FIN.PENDENTE = 'S' OR FIN.TIPMOV <> 'J' OR (TME.RECDESP <> 0 AND TME.COMPROMISSO = 'N'))");
            if (temNivAprov()) {
                // Notes with a non-rejected TGMTRA entry of type 'C' and non-zero value are left
                // out.
                queRealCab.append(" AND NOT EXISTS (SELECT 1 FROM TGMTRA TRA WHERE TRA.NUNOTA = FIN.NUNOTA AND TRA.STATUS <> 'R' AND TRA.TIPO = 'C' AND TRA.VALOR <> 0)");
            }

            ResultSet rset = sql.executeQuery(queRealCab);
            double valor = 0.0D;
            // With no row the result is 0.
            if (rset.next()) {
                valor = rset.getDouble("VALOR");
            }

            return valor;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Position 0 always yields a single blank, even when valor is set; otherwise null becomes an
     * empty string.
     */
    private String valorOuBranco(int posicao, String valor) {
        return posicao == 0 ? " " : (valor == null ? "" : valor);
    }

    /**
     * Position 0 always yields zero; otherwise null becomes zero.
     */
    private BigDecimal valorOuZero(int posicao, BigDecimal valor) {
        return posicao == 0 ? BigDecimal.ZERO : BigDecimalUtil.getValueOrZero(valor);
    }

    public double vlrCompromisso(BigDecimal nuNota, BigDecimal nuFin, Metas.ParametrosTGFMET parTGFMET) throws Exception {
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(this.getClass(), "Metas_queSumCompromisso.sql");
            parTGFMET.setParametersByName(sql);
            // A non-zero note number takes precedence; the financial number is used only when
            // there is no note.
            if (nuNota != null && nuNota.intValue() != 0) {
                // The current document is left out of the committed sum so that it is not counted
                // against itself.
                sql.appendSql(new StringBuilder(" AND TRA.NUNOTA <> ").append(nuNota).toString());
            } else if (nuFin != null && nuFin.intValue() != 0) {
                sql.appendSql(new StringBuilder(" AND TRA.NUFIN <> ").append(nuFin).toString());
            }

            double compromisso = 0.0D;
            ResultSet rset = sql.executeQuery();
            // With no row the commitment is 0.
            if (rset.next()) {
                compromisso = rset.getDouble(1);
            }

            return compromisso;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    private double vlrExtras(Metas.ParametrosTGFMET parTGFMET) throws Exception {
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(this.getClass(), "Metas_queSumTra.sql");
            parTGFMET.setParametersByName(sql);
            // Uses the instance fields, not values passed by a caller.
            sql.setNamedParameter("NUNOTA", this.nuNota);
            sql.setNamedParameter("NUFIN", this.nuFin);
            double extras = 0.0D;
            ResultSet rset = sql.executeQuery();
            if (rset.next()) {
                extras = rset.getDouble("VALOR");
            }

            return extras;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public double vlrRealizado(Metas.ParametrosTGFMET parTGFMET, ResultSet rsetTGMCFG, BigDecimal nuNota, BigDecimal nuFin, Map<String, Metas.CampoSubstituto> campoSubstitutoPorCampo) throws Exception {
        return this.vlrRealizado(parTGFMET, rsetTGMCFG, nuNota, nuFin, campoSubstitutoPorCampo, false, null, null, false);
    }

}
