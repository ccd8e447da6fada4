package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

public class ComercialUtils {
    public static Map<BigDecimal, String> campoCustoGerenteOnLine;
    public static Map<String, String> campoCustoTipoNegociacao;

    /**
     * Deletes every note returned by the freight-billing query for this order's NUNOTAPEDFRET,
     * number, negotiation date and value. Zero rows deletes nothing. NUMNOTA is bound as text, or
     * as null when absent.
     */
    public static void excluirFaturamentoFrete(DynamicVO cabVO, EntityFacade entityFacade) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = entityFacade.getJdbcWrapper();
            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.loadSql(ComercialUtils.class, "queBuscaFaturaPedFrete.sql");
            nativeSql.setNamedParameter("NUNOTAORIG", cabVO.getProperty("NUNOTAPEDFRET"));
            nativeSql.setNamedParameter("NUMERO", cabVO.getProperty("NUMNOTA") != null ? cabVO.getProperty("NUMNOTA").toString() : null);
            nativeSql.setNamedParameter("DTEMISSAO", cabVO.getProperty("DTNEG"));
            nativeSql.setNamedParameter("VLRNOTA", cabVO.getProperty("VLRNOTA"));
            ResultSet rs = nativeSql.executeQuery();
            while (rs.next()) {
                entityFacade.removeEntity("CabecalhoNota", new Object[]{rs.getBigDecimal("NUNOTA")});
            }
        } finally {
            // Runs even when a removal throws, so the session taken from the facade is always
            // released.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public static void removeRelacionamentosCTe(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
        // Each removal below matches rows by this note's NUNOTA. A table with no matching rows is
        // left unchanged.
        Object[] params = {cabVO.asBigDecimal("NUNOTA")};
        dwfEntityFacade.removeByCriteria(new FinderWrapper("UnidadeMedida", "this.NUNOTA = ?", params));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("SeguroTransporte", "this.NUNOTA = ?", params));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("MotoristaCTe", "this.NUNOTA = ?", params));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("UnidadeMedida", "this.NUNOTA = ?", params));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("DocumentoAnterior", "this.NUNOTA = ?", params));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", params));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("ComplementosGTVE", "this.NUNOTA = ?", params));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("InformacoesGTVE", "this.NUNOTA = ?", params));
    }

    public static void removerHistCabProcessoAdm(BigDecimal nuNota, EntityFacade dwfEntityFacade) throws Exception {
        // Removes all administrative or judicial process history rows for the note. Nothing
        // happens when none exist.
        dwfEntityFacade.removeByCriteria(new FinderWrapper("HistCabProcessoAdmJudicial", "NUNOTA = ?", nuNota));
    }

    public static DefaultTreeNode getArvoreVendedores(BigDecimal codVendedor) throws Exception {
        return getArvoreVendedores(codVendedor, null, null);
    }

    public static DefaultTreeNode getArvoreVendedores(BigDecimal codVendedor, BigDecimal codCentroCusto, String sql) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            // The session must be open before the tree is built, and the finally block closes it
            // whether building succeeds or throws.
            jdbcWrapper.openSession();
            return (new ArvoreVendedores(codVendedor, codCentroCusto, jdbcWrapper, sql)).montaArvore();
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public static BigDecimal getBonificacaoMaximaGrupoProduto(BigDecimal codEmp, BigDecimal codGrupoProd, Timestamp data, BigDecimal nuTab) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql queDescMaxGrupo = new NativeSql(jdbc);
            queDescMaxGrupo.appendSql(" SELECT BONIFMAX");
            queDescMaxGrupo.appendSql(" FROM TGFDMG");
            queDescMaxGrupo.appendSql(" WHERE CODEMP = :CODEMP");
            queDescMaxGrupo.appendSql(" AND CODGRUPOPROD = :CODGRUPOPROD");
            // The price table is resolved to the smallest CODTAB registered under NUTAB.
            queDescMaxGrupo.appendSql(" AND CODTAB = (SELECT MIN(CODTAB) FROM TGFTAB WHERE NUTAB = :NUTAB)");
            // Both date bounds are inclusive. A negotiation on DTFINAL still matches.
            queDescMaxGrupo.appendSql(" AND DTINICIAL <= :DTNEG");
            queDescMaxGrupo.appendSql(" AND DTFINAL >= :DTNEG");
            queDescMaxGrupo.appendSql(" ORDER BY DESCMAX");
            queDescMaxGrupo.setNamedParameter("CODEMP", codEmp);
            queDescMaxGrupo.setNamedParameter("CODGRUPOPROD", codGrupoProd);
            queDescMaxGrupo.setNamedParameter("NUTAB", nuTab);
            queDescMaxGrupo.setNamedParameter("DTNEG", data);
            ResultSet rset = queDescMaxGrupo.executeQuery();
            // Returns null, not zero, when no range covers the date. Callers must treat null as
            // "no limit configured". When several rows match, only the first is read.
            if (!rset.next()) 
                return null; 
            return rset.getBigDecimal(1);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public static String getCampoCustoGerenteOnLine() throws Exception {
        // The "com.tipo.custo" parameter value is the key into campoCustoGerenteOnLine. That map
        // must be populated before this runs.
        BigDecimal tipoCustoGerenteOnLine = (BigDecimal) MGECoreParameter.getParameter("com.tipo.custo");
        String campoCusto = campoCustoGerenteOnLine.get(tipoCustoGerenteOnLine);
        // An unmapped parameter value is a configuration error and is raised rather than
        // defaulted.
        if (campoCusto == null) 
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02658", new IllegalStateException("Par\u00c3\u00a2metro 'GOL-TIPOCUSTO' com valor desconhecido: " + tipoCustoGerenteOnLine)); 
        return campoCusto;
    }

    public static String getCampoCustoTipoOperacao(String topUSARPRECOCUSTO) throws Exception {
        // A null or unknown operation setting has no cost field and raises IllegalStateException.
        String campoCusto = campoCustoTipoNegociacao.get(topUSARPRECOCUSTO);
        if (campoCusto == null) 
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02659", new IllegalStateException(I18nServerSideBundle.getString("configPrecoVlrDesc", ComercialUtils.class) + topUSARPRECOCUSTO)); 
        return campoCusto;
    }

    private static DynamicVO getCidadeParceiroColeta(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
        // Uses only the first matching partner from the note's collection records (TIPO 'C',
        // TIPOTRANSP 0). Returns null when there is none, so the caller falls back to another
        // source.
        Collection<?> parceiros = dwfFacade.findByDynamicFinder(new FinderWrapper("Parceiro", "this.CODPARC in (SELECT CODPARC FROM TGFNCE WHERE NUNOTA = ? AND TIPO = 'C' AND TIPOTRANSP = 0)", new Object[]{nuNota}));
        if (!parceiros.isEmpty()) {
            DynamicVO parcVO = (DynamicVO) ((PersistentLocalEntity) parceiros.iterator().next()).getValueObject();
            return (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{parcVO.asBigDecimal("CODCID")});
        }
        return null;
    }

    private static DynamicVO getCidadeParceiroEntrega(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
        // Only delivery records with a real partner (CODPARC > 0) are considered, and only the
        // first is used.
        Collection<?> entregas = dwfFacade.findByDynamicFinder(new FinderWrapper("ColetaEntregaPorNota", "this.NUNOTA = ? AND this.TIPO = 'E' AND this.TIPOTRANSP = 0 AND this.CODPARC > 0", new Object[]{nuNota}));
        DynamicVO cidadeVO = null;
        if (!entregas.isEmpty()) {
            DynamicVO entregaVO = (DynamicVO) ((PersistentLocalEntity) entregas.iterator().next()).getValueObject();
            BigDecimal codParc = entregaVO.asBigDecimal("CODPARC");
            DynamicVO parcVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});
            // A partner's delivery city in ComplementoParc wins over its registered city when that
            // code is positive.
            if (parcVO.asDymamicVO("ComplementoParc") != null && parcVO.asInt("ComplementoParc.CODCIDENTREGA") > 0) {
                cidadeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{parcVO.asBigDecimal("ComplementoParc.CODCIDENTREGA")});
            } else {
                cidadeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{parcVO.asBigDecimal("CODCID")});
            }
        }
        return cidadeVO;
    }

    public static DynamicVO getCidadeInicioCTe(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
        return getCidadeInicioCTe(nuNota, dwfFacade, true);
    }

    /**
     * Loads the note by primary key and delegates to the value-object overload with the same flag.
     */
    public static DynamicVO getCidadeInicioCTe(BigDecimal nuNota, EntityFacade dwfFacade, boolean lancarErroCodModDoc8) throws Exception {
        DynamicVO cteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
        return getCidadeInicioCTe(cteVO, dwfFacade, lancarErroCodModDoc8);
    }

    public static DynamicVO getCidadeInicioCTe(DynamicVO notaVO, EntityFacade dwfFacade) throws Exception {
        return getCidadeInicioCTe(notaVO, dwfFacade, true);
    }

    /**
     * Start city resolution order: the explicit CODCIDINICTE on the note, then the collection
     * partner's city, then the city of a partner picked by the operation's TIPSERVCTE.
     */
    public static DynamicVO getCidadeInicioCTe(DynamicVO notaVO, EntityFacade dwfFacade, boolean lancarErroCodModDoc8) throws Exception {
        DynamicVO cidParcRemVO = null;
        if (notaVO.asBigDecimal("CODCIDINICTE") != null) {
            cidParcRemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{notaVO.asBigDecimal("CODCIDINICTE")});
        } else {
            cidParcRemVO = getCidadeParceiroColeta(notaVO.asBigDecimal("NUNOTA"), dwfFacade);
            if (cidParcRemVO == null) {
                int tipoServico = notaVO.asInt("TipoOperacao.TIPSERVCTE");
                BigDecimal codParcRem = null;
                String tipoParceiro = null;
                // Service types 2, 3 and 4 take the start city from the consignee. Every other
                // type uses the sender.
                if (tipoServico == 3 || tipoServico == 4) {
                    codParcRem = notaVO.asBigDecimalOrZero("CODPARCCONSIGNATARIO");
                    tipoParceiro = I18nServerSideBundle.getString("consignatarioExpedido", ComercialUtils.class);
                } else if (tipoServico == 2) {
                    codParcRem = notaVO.asBigDecimalOrZero("CODPARCCONSIGNATARIO");
                    tipoParceiro = I18nServerSideBundle.getString("consignatarioExpedido", ComercialUtils.class);
                } else {
                    codParcRem = notaVO.asBigDecimalOrZero("CODPARCREMETENTE");
                    tipoParceiro = I18nServerSideBundle.getString("remetente", ComercialUtils.class);
                }
                // A missing partner (null read as zero) or a non-positive code stops resolution
                // here.
                if (codParcRem.intValue() <= 0) {
                    // With the flag false, a note whose operation has CODMODDOC 8 returns null
                    // instead of failing. The default overloads pass true, so they always raise.
                    if (!lancarErroCodModDoc8 && notaVO.asInt("TipoOperacao.CODMODDOC") == 8) 
                        return null; 
                    // CT-e notes get a message naming the partner role. Other notes get the
                    // generic missing-city error.
                    if (ehCTE(notaVO) || ehCTeTerceiro(notaVO)) 
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02661", new Exception("O parceiro " + tipoParceiro + " " + I18nServerSideBundle.getString("parcNaoInf", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + ".")); 
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02660", new Exception(I18nServerSideBundle.getString("codCidNaoInformado", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + "."));
                }
                DynamicVO parcRemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParcRem});
                BigDecimal codCidRem = parcRemVO.asBigDecimalOrZero("CODCID");
                // A partner without a registered city fails the same way as a missing partner.
                if (codCidRem.intValue() == 0) {
                    if (!lancarErroCodModDoc8 && notaVO.asInt("TipoOperacao.CODMODDOC") == 8) 
                        return null; 
                    if (ehCTE(notaVO) || ehCTeTerceiro(notaVO)) 
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02662", new Exception(I18nServerSideBundle.getString("cidParc", ComercialUtils.class) + tipoParceiro + I18nServerSideBundle.getString("cidNaoInf", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + ".")); 
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02660", new Exception(I18nServerSideBundle.getString("codCidNaoInformado", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + "."));
                }
                cidParcRemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{codCidRem});
            }
        }
        return cidParcRemVO;
    }

    public static DynamicVO getCidadeFimCTe(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
        return getCidadeFimCTe(nuNota, dwfFacade, true);
    }

    public static DynamicVO getCidadeFimCTe(BigDecimal nuNota, EntityFacade dwfFacade, boolean lancarErroCodModDoc8) throws Exception {
        DynamicVO cteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
        return getCidadeFimCTe(cteVO, dwfFacade, lancarErroCodModDoc8);
    }

    public static DynamicVO getCidadeFimCTe(DynamicVO notaVO, EntityFacade dwfFacade) throws Exception {
        return getCidadeFimCTe(notaVO, dwfFacade, true);
    }

    /**
     * End city resolution mirrors the start: explicit CODCIDFIMCTE, then the delivery partner's
     * city, then a partner picked by TIPSERVCTE.
     */
    public static DynamicVO getCidadeFimCTe(DynamicVO notaVO, EntityFacade dwfFacade, boolean lancarErroCodModDoc8) throws Exception {
        DynamicVO cidParcDestVO = null;
        if (notaVO.asBigDecimal("CODCIDFIMCTE") != null) {
            cidParcDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{notaVO.asBigDecimal("CODCIDFIMCTE")});
        } else {
            cidParcDestVO = getCidadeParceiroEntrega(notaVO.asBigDecimal("NUNOTA"), dwfFacade);
            if (cidParcDestVO == null) {
                int tipoServico = notaVO.asInt("TipoOperacao.TIPSERVCTE");
                BigDecimal codParcDest = null;
                String tipoParceiro = null;
                // Service types 3 and 4 end at the redispatch receiver. All other types end at the
                // recipient.
                if (tipoServico == 3 || tipoServico == 4) {
                    codParcDest = notaVO.asBigDecimalOrZero("CODPARCREDESPACHO");
                    tipoParceiro = "Redespacho (Recebedor)";
                } else if (tipoServico == 2) {
                    codParcDest = notaVO.asBigDecimalOrZero("CODPARCDEST");
                    tipoParceiro = "Destinat\u00c3\u00a1rio";
                } else {
                    codParcDest = notaVO.asBigDecimalOrZero("CODPARCDEST");
                    tipoParceiro = "Destinat\u00c3\u00a1rio";
                }
                // The same CODCIDFIMCTE-8 escape applies as for the start city. Otherwise a
                // CT-e-specific or generic error is raised.
                if (codParcDest.intValue() <= 0) {
                    if (!lancarErroCodModDoc8 && notaVO.asInt("TipoOperacao.CODMODDOC") == 8) 
                        return null; 
                    if (ehCTE(notaVO) || ehCTeTerceiro(notaVO)) 
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02664", new Exception("O parceiro " + tipoParceiro + I18nServerSideBundle.getString("parcNaoInf", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + ".")); 
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02663", new Exception(I18nServerSideBundle.getString("codCidFimNaoInformado", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + "."));
                }
                DynamicVO parcDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcDest);
                // As in delivery lookup, a positive ComplementoParc.CODCIDENTREGA overrides the
                // partner's registered city. In that case CODCID is not checked at all.
                if (parcDestVO.asDymamicVO("ComplementoParc") != null && parcDestVO.asInt("ComplementoParc.CODCIDENTREGA") > 0) {
                    cidParcDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{parcDestVO.asBigDecimal("ComplementoParc.CODCIDENTREGA")});
                } else {
                    BigDecimal codCidDest = parcDestVO.asBigDecimalOrZero("CODCID");
                    // The registered city is only required when no delivery city override exists.
                    if (codCidDest.intValue() == 0) {
                        if (!lancarErroCodModDoc8 && notaVO.asInt("TipoOperacao.CODMODDOC") == 8) 
                            return null; 
                        if (ehCTE(notaVO) || ehCTeTerceiro(notaVO)) 
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02666", new Exception("A cidade do parceiro " + tipoParceiro + I18nServerSideBundle.getString("cidNaoInf", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + ".")); 
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02665", new Exception(I18nServerSideBundle.getString("codCidNaoInformado", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + "."));
                    }
                    cidParcDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{parcDestVO.asBigDecimal("CODCID")});
                }
            }
        }
        return cidParcDestVO;
    }

    public static BigDecimal getCodEmp(String tipoEmpresa, DynamicVO ppgVO, DynamicVO cabVO) {
        // "C" prefers the company from ppgVO and falls back to the note's company when that is
        // zero. A null or empty type skips to the checks below and ends at the note's CODEMP.
        if (StringUtils.getEmptyAsNull(tipoEmpresa) != null) 
            if ("C".equals(tipoEmpresa)) {
                if (ppgVO.asInt("CODEMP") != 0) 
                    return ppgVO.asBigDecimal("CODEMP"); 
                return cabVO.asBigDecimal("CODEMP");
            }  
        if ("N".equals(tipoEmpresa)) 
            return cabVO.asBigDecimal("CODEMPNEGOC"); 
        if ("E".equals(tipoEmpresa)) 
            return cabVO.asBigDecimal("CODEMP"); 
        // "X" keeps the company only when note and ppgVO agree. Otherwise it returns -1, meaning
        // no match.
        if ("X".equals(tipoEmpresa)) {
            if (cabVO.asInt("CODEMP") == ppgVO.asInt("CODEMP")) 
                return ppgVO.asBigDecimal("CODEMP"); 
            return BigDecimal.valueOf(-1L);
        } 
        // Any unrecognised type defaults to the note's company.
        return cabVO.asBigDecimal("CODEMP");
    }

    public static BigDecimal getCodParc(String tipoParceiro, DynamicVO ppgVO, DynamicVO cabVO) throws Exception {
        // "C" prefers the partner from ppgVO and falls back to the note's partner when that is
        // zero.
        if (StringUtils.getEmptyAsNull(tipoParceiro) != null) 
            if ("C".equals(tipoParceiro)) {
                if (ppgVO.asInt("CODPARC") != 0) 
                    return ppgVO.asBigDecimal("CODPARC"); 
                return cabVO.asBigDecimal("CODPARC");
            } 
        if ("N".equals(tipoParceiro)) 
            return cabVO.asBigDecimal("CODPARC"); 
        // "T" yields the carrier when set. A zero carrier falls through to -1 below.
        if ("T".equals(tipoParceiro)) {
            if (cabVO.asInt("CODPARCTRANSP") != 0) 
                return cabVO.asBigDecimal("CODPARCTRANSP"); 
        } else if ("X".equals(tipoParceiro)) {
            // "X" yields the partner only when note and ppgVO agree. Otherwise the result is -1.
            if (cabVO.asInt("CODPARC") == ppgVO.asInt("CODPARC")) 
                return ppgVO.asBigDecimal("CODPARC"); 
        } else if ("V".equals(tipoParceiro)) {
            // "V" yields the seller's own partner code. A note without a seller, or a seller with
            // partner zero, ends at -1.
            if (cabVO.asInt("CODVEND") != 0) {
                DynamicVO vendedorVO = cabVO.asDymamicVO("Vendedor");
                if (vendedorVO.asInt("CODPARC") != 0) 
                    return vendedorVO.asBigDecimal("CODPARC"); 
            } 
        } else {
            // "F" returns the financial-control partner of the negotiation type, or zero when
            // unset. Zero here, unlike -1 elsewhere, is a possible result.
            if ("F".equals(tipoParceiro)) {
                DynamicVO tipNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
                DynamicVO ctrlFinanceiraVO = tipNegociacaoVO.asDymamicVO("ControleFinanceira");
                return ctrlFinanceiraVO.asBigDecimalOrZero("CODPARC");
            } 
            // Unrecognised, null and empty types default to the note's partner.
            return cabVO.asBigDecimal("CODPARC");
        } 
        // no matching partner for the requested type
        return BigDecimal.valueOf(-1L);
    }
}
