package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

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

public class Metas
{
    private BigDecimal nuFin, nuNota;
    private EntityFacade dwfEntityFacade;
    private double valor;
    private BigDecimal vlrRealizado = BigDecimal.ZERO;

    /**
     * Builds one line per non-zero dimension of the meta, each starting with "\n". Returns an
     * empty string when none is set.
     */
    private String montaMensagem(ParametrosTGFMET parTGFMET) throws Exception {
        StringBuffer msg = new StringBuffer();

        // /////// Empresa ///////
        if (parTGFMET.parCodProd.intValue() != 0) {
            try {
                DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { parTGFMET.parCodProd });
                msg.append("\nEmpresa: ").append(empresaVO.asString("NOMEFANTASIA"));
            } catch (FinderException e) {
                // Não faz nada;
            }
        }
        // The cost center is shown only if it is active or synthetic (ANALITICO = 'N'). The other
        // finders require the record to be active; when nothing matches, no line is added.
        if (parTGFMET.parCodCenCus.intValue() != 0) {
            Collection custos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CentroResultado", "this.CODCENCUS = ? and (this.ATIVO = 'S' OR this.ANALITICO = 'N')", new Object[] { parTGFMET.parCodCenCus }));
            if (!custos.isEmpty()) {
                DynamicVO cenCusVO = (DynamicVO) custos.iterator().next();
                msg.append("\nC.R.: ").append(cenCusVO.asString("DESCRCENCUS"));
            }
        }
        if (parTGFMET.parCodNat.intValue() != 0) {
            Collection naturezas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Natureza", "this.CODNAT = ? and this.ATIVA = 'S'", new Object[] { parTGFMET.parCodNat }));
            if (!naturezas.isEmpty()) {
                DynamicVO naturezaVO = (DynamicVO) naturezas.iterator().next();
                msg.append("\nNatureza: ").append(naturezaVO.asString("DESCRNAT"));
            }
        }
        if (parTGFMET.parCodProj.intValue() != 0) {
            Collection projetos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Projeto", "this.CODPROJ = ? and this.ATIVO = 'S'", new Object[] { parTGFMET.parCodProj }));
            if (!projetos.isEmpty()) {
                DynamicVO projetoVO = (DynamicVO) projetos.iterator().next();
                msg.append("\nProjeto: ").append(projetoVO.asString("IDENTIFICACAO"));
            }
        }
        // parCodParc may be null and is then treated as zero. The other codes are read with
        // intValue() directly.
        if (BigDecimalUtil.getValueOrZero(parTGFMET.parCodParc).intValue() != 0) {
            Collection parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CODPARC = ? and this.ATIVO = 'S'", new Object[] { parTGFMET.parCodParc }));
            if (!parceiros.isEmpty()) {
                DynamicVO parceiroVO = (DynamicVO) parceiros.iterator().next();
                msg.append("\nParceiro: ").append(parceiroVO.asString("NOMEPARC"));
            }
        }
        if (parTGFMET.parCodReg.intValue() != 0) {
            Collection regioes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Regiao", "this.CODREG = ? and this.ATIVA = 'S'", new Object[] { parTGFMET.parCodReg }));
            if (!regioes.isEmpty()) {
                DynamicVO regiaoVO = (DynamicVO) regioes.iterator().next();
                msg.append("\nRegião: ").append(regiaoVO.asString("NOMEREG"));
            }
        }
        if (parTGFMET.parCodVend.intValue() != 0) {
            Collection vendedores = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Vendedor", "this.CODVEND = ? and this.ATIVO = 'S'", new Object[] { parTGFMET.parCodVend }));
            if (!vendedores.isEmpty()) {
                DynamicVO vendedorVO = (DynamicVO) vendedores.iterator().next();
                msg.append("\nVendedor: ").append(vendedorVO.asString("APELIDO"));
            }
        }
        if (parTGFMET.parCodProd.intValue() != 0) {
            try {
                DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { parTGFMET.parCodProd });
               msg.append("\nProduto: ").append(produtoVO.asString("DESCRPROD"));
            } catch (FinderException e) {
                // Não faz nada;
            }
        }
        if (parTGFMET.parCodGrupoProd.intValue() != 0) {
            try {
                DynamicVO grupoProdutoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", new Object[] { parTGFMET.parCodGrupoProd });
                msg.append("\nProduto: ").append(grupoProdutoVO.asString("DESCRGRUPOPROD"));
            } catch (FinderException e) {
                // Não faz nada;
            }
        }

        // /////// Cidade ///////
        if (parTGFMET.parCodCid.intValue() != 0) {
            try {
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] { parTGFMET.parCodCid });
                // The state abbreviation is appended only when the city has a UF.
                if (cidadeVO.getProperty("UF") != null) {
                    DynamicVO ufVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[] { cidadeVO.getProperty("UF") });
                    msg.append("\nCidade: ").append(cidadeVO.asString("NOMECID").trim()).append(" - ").append(ufVO.asString("UF"));
                } else {
                    msg.append("\nCidade: ").append(cidadeVO.asString("NOMECID").trim());
                }
            } catch (FinderException e) {
                // Não faz nada;
            }
        }
        if (parTGFMET.parCodUf.intValue() != 0) {
            try {
                DynamicVO ufVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[] { parTGFMET.parCodUf });
                msg.append("\nUF: ").append(ufVO.asString("DESCRICAO"));
            } catch (FinderException e) {
                // Não faz nada;
            }
        }
        if (parTGFMET.parCodPais.intValue() != 0) {
            try {
                DynamicVO paisVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pais", new Object[] { parTGFMET.parCodPais });
                msg.append("\nPaís: ").append(paisVO.asString("DESCRICAO"));
            } catch (FinderException e) {
                // Não faz nada;
            }
        }
        if (parTGFMET.parCodTipParc.intValue() != 0) {
            try {
                DynamicVO perfilVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Perfil", new Object[] { parTGFMET.parCodTipParc });
                msg.append("\nGerente: ").append(perfilVO.asString("DESCRTIPPARC"));
            } catch (FinderException e) {
                // Não faz nada;
            }
        }

        // /////// Local Financeiro ///////
        if (parTGFMET.parCodLocal.intValue() != 0) {
            try {
                DynamicVO localVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", new Object[] { parTGFMET.parCodLocal });
                msg.append("\nLocal: ").append(localVO.asString("DESCRLOCAL"));
            } catch (FinderException e) {
                // Não faz nada;
            }
        }
        // Empty strings count as absent.
        if (StringUtils.getEmptyAsNull(parTGFMET.parMarca) != null) {
            msg.append("\nMarca: ").append(parTGFMET.parMarca);
        }
        if (StringUtils.getEmptyAsNull(parTGFMET.parControle) != null) {
            msg.append("\nControle: ").append(parTGFMET.parControle);
        }

        // Grupo de natureza da meta
        if (BigDecimalUtil.getValueOrZero(parTGFMET.parCodGrupoNat).compareTo(BigDecimal.ZERO) != 0) {
            Collection<DynamicVO> grupoNaturezas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("GrupoNaturezas", "this.CODGRUPONAT = ? and this.ATIVO = 'S'", new Object[] { parTGFMET.parCodGrupoNat }));
            if (!grupoNaturezas.isEmpty()) {
                DynamicVO naturezaVO = (DynamicVO) grupoNaturezas.iterator().next();
                msg.append("\nGrupo de Natureza: ").append(naturezaVO.asString("DESCRGRUPONAT"));
            }
        }

        return msg.toString();
    }

    private String filtroOpcional(String campo, String condicao, BigDecimal conteudo, ResultSet rsetQueTGFCME, Map<String, CampoSubstituto> campoSubstitutoPorCampo) throws Exception {
        // A zero in the configuration column means the filter is off, so nothing is added.
        if (rsetQueTGFCME.getInt(campo) == 0) {
            return "";
        }

        String strAux = null;
        // A null value is filtered as 0.
        conteudo = BigDecimalUtil.getValueOrZero(conteudo);
        if (campoSubstitutoPorCampo.get(campo) != null) {
            strAux = " AND " + campoSubstitutoPorCampo.get(campo).nome + " = " + conteudo + ' ';
        }

        // With no substitute field, condicao must end with its operator. For example, " AND CODNAT
        // = " with 10 gives " AND CODNAT = 10".
        if (strAux == null) {
            return condicao + conteudo;
        }

        return strAux;
    }

    /**
     * Pegar o último segundo do dia a partir de uma data e hora.
     */
    private Timestamp getEndOfDayTime(Timestamp date) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(date.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);

        return new Timestamp(cal.getTimeInMillis());
    }

    private double getRealReq(ParametrosTGFMET parTGFMET, ResultSet rsetQueTGFCME, StringBuffer queRealFin, BigDecimal nuNota) throws Exception {
        return getRealReq(parTGFMET, rsetQueTGFCME, queRealFin, nuNota, false);
    }

    /**
     * Rewrites a financial-title query into one over invoices (TGFCAB) so the same template can be
     * reused. The string replacements below run in order and match exact text in queRealFin.
     */
    private double getRealReq(ParametrosTGFMET parTGFMET, ResultSet rsetQueTGFCME, StringBuffer queRealFin, BigDecimal nuNota, boolean ehAcumulado) throws Exception {
        StringBuffer queRealCab = new StringBuffer(queRealFin);

        StringUtils.replaceString("/* SoFin */ AND FIN.NUFIN <> ?", " ", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND FIN.RECDESP = -1", " ", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND FIN.PROVISAO = 'N'", " ", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL)", " ", queRealCab, false);
        StringUtils.replaceString("/*BEGINTGMTRA*/", "/*BEGINTGMTRA", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND nullValue(FIN.NUNOTA,0) <> ?", " ", queRealCab, false);
        StringUtils.replaceString("TGFFIN", "TGFCAB", queRealCab, true);
        StringUtils.replaceString("WHEN FIN.NUNOTA > 0", "WHEN FIN.NUNOTA > 0 AND VLRNOTA <> 0", queRealCab, true);
        if (!ehAcumulado) {
            // The value becomes VLRNOTA times a sign, times -1. For example, VLRNOTA 100 with
            // RECDESP -1 gives 100 * -1 * -1 = 100. With RECDESP 0 and TIPMOV 'L' it gives 100 * 1
            // * -1 = -100.
            StringUtils.replaceString("CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END", "VLRNOTA * CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END * -1", queRealCab, true);
        } else {
            // In accumulated mode every FIN.VLRDESDOB is replaced, not just the CASE expression.
            StringUtils.replaceString("FIN.VLRDESDOB", "VLRNOTA * CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END * -1", queRealCab, true);
        }
        StringUtils.replaceString("FIN.NUFIN", "FIN.NUNOTA", queRealCab, true);
        StringUtils.replaceString("FIN.DHMOV", "FIN.DTNEG", queRealCab, true);
        StringUtils.replaceString("FIN.DTVENC", "FIN.DTNEG", queRealCab, true);

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);

            Timestamp dtInit = parTGFMET.parDtRef;
            Timestamp dtFim = TimeUtils.getFinalPeriodo(parTGFMET.parDtRef, rsetQueTGFCME.getInt("PERIODO"));

            sql.setNamedParameter("DTINI", dtInit);
            sql.setNamedParameter("DTFIM", dtFim);
            // Positional parameters must follow the order of the "?" marks: the meta code first,
            // then the invoice excluded by the clause appended next.
            sql.addParameter(parTGFMET.parCodMeta);

            queRealCab.append(" AND FIN.NUNOTA <> ? ");
            sql.addParameter(nuNota);

            StringUtils.replaceString("ORIGEM = 'F'", "ORIGEM = 'E'", queRealCab, true);
            // Only invoices whose operation type, matched by its version date DHALTER, has
            // ATUALFIN = 0 are counted.
            queRealCab.append(" AND EXISTS (SELECT 1 FROM TGFTOP T WHERE T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER AND T.ATUALFIN = 0)");
            queRealCab.append(" AND FIN.STATUSNOTA = 'L'");
            queRealCab.append(" AND (FIN.PENDENTE = 'S' OR FIN.TIPMOV <> 'J' OR (TME.RECDESP <> 0 AND TME.COMPROMISSO = 'N'))");

            // Invoices holding a non-rejected, non-zero transfer of type 'C' are left out.
            if (temNivAprov()) {
                queRealCab.append(" AND NOT EXISTS (SELECT 1 FROM TGMTRA TRA WHERE TRA.NUNOTA = FIN.NUNOTA AND TRA.STATUS <> 'R' AND TRA.TIPO = 'C' AND TRA.VALOR <> 0)");
            }

            ResultSet rset = sql.executeQuery(queRealCab);

            double valor = 0.0;
            // Returns 0.0 when the query yields no row.
            if (rset.next()) {
                valor = rset.getDouble("VALOR");
            }

            return valor;
        } finally {
            // The session is closed even when the query throws.
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Position 0 yields a single space, while a null value yields an empty string. Callers can
     * tell the two cases apart.
     */
    private String valorOuBranco(int posicao, String valor) {
        if (posicao == 0) {
            return " ";
        }

        return valor == null ? "" : valor;
    }

    /**
     * Position 0 forces zero whatever the value; otherwise a null value becomes zero.
     */
    private BigDecimal valorOuZero(int posicao, BigDecimal valor) {
        if (posicao == 0) {
            return BigDecimal.ZERO;
        }

        return BigDecimalUtil.getValueOrZero(valor);
    }

    // Soma o compromisso da meta, desconsiderando a nota ou o financeiro informado
    public double vlrCompromisso(BigDecimal nuNota, BigDecimal nuFin, ParametrosTGFMET parTGFMET) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(this.getClass(), "Metas_queSumCompromisso.sql");

            parTGFMET.setParametersByName(sql);
            if ((nuNota != null) && (nuNota.intValue() != 0)) {
                sql.appendSql(" AND TRA.NUNOTA <> " + nuNota);
            } else if ((nuFin != null) && (nuFin.intValue() != 0)) {
                sql.appendSql(" AND TRA.NUFIN <> " + nuFin);
            }
            // When this parameter is on, only approved transfers are summed.
            if (MGECoreParameter.getParameterAsBoolean("com.orcamento.filtro.compromisso.aprovado")) {
                sql.appendSql(" AND TRA.STATUS = 'A'");
            }
            double compromisso = 0.0;
            ResultSet rset = sql.executeQuery();
            // Returns 0.0 when the query yields no row.
            if (rset.next()) {
                compromisso = rset.getDouble(1);
            }
            return compromisso;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Reads the nuNota and nuFin fields, not arguments, so they must be set before the call.
     */
    private double vlrExtras(ParametrosTGFMET parTGFMET) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            // Soma todos as transferências que entraram para a nota e a meta.
            sql.loadSql(this.getClass(), "Metas_queSumTra.sql");

            parTGFMET.setParametersByName(sql);
            sql.setNamedParameter("NUNOTA", nuNota);
            sql.setNamedParameter("NUFIN", nuFin);

            double extras = 0.0;
            ResultSet rset = sql.executeQuery();
            if (rset.next()) {
                extras = rset.getDouble("VALOR");
            }

            return extras;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Only nome is read, by filtroOpcional. The private constructor allows instances to be created
     * only within Metas.
     */
    public static class CampoSubstituto
    {
        private String nome;
        @SuppressWarnings("unused")
        private int grau;

        private CampoSubstituto(String nome, int grau) {
            this.nome = nome;
            this.grau = grau;
        }
    }

    /**
     * Convenience overload with accumulation off and the remaining options null or false.
     */
    public double vlrRealizado(ParametrosTGFMET parTGFMET, ResultSet rsetTGMCFG, BigDecimal nuNota, BigDecimal nuFin, Map<String, CampoSubstituto> campoSubstitutoPorCampo) throws Exception {
        return vlrRealizado(parTGFMET, rsetTGMCFG, nuNota, nuFin, campoSubstitutoPorCampo, false, null, null, false);
    }
}
