package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class ComercialUtils {

    /**
     * Types 3 and 4 are always manual. Type 2 is manual only when the city limit is non-zero and
     * the note value is strictly above it: with a limit of 1000, a note of 1000.00 stays automatic
     * and 1000.01 is manual. A zero limit means type 2 is never manual.
     */
    public static boolean ehCancelamentoNFSeManual(DynamicVO cabVO) {
        boolean cancelamentoNFSeManual = false;
        String tipoCancelamentoNFSe = getTipoCancelamentoNFSe(cabVO);
        BigDecimal vlrLimiteCancelamento = cabVO.asBigDecimalOrZero("Empresa.Cidade.VLRLIMCANCNFSE");
        BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");
        if(("2".equals(tipoCancelamentoNFSe) && (vlrLimiteCancelamento.compareTo(BigDecimal.ZERO) != 0)
        		&& (vlrNota.compareTo(vlrLimiteCancelamento) > 0)) || ("3".equals(tipoCancelamentoNFSe)) || ("4".equals(tipoCancelamentoNFSe)))
            cancelamentoNFSeManual = true;
        return cancelamentoNFSeManual;
    }

    /**
     * Null or any code other than C or R gives false. A code can be neither CIF nor FOB.
     */
    public static boolean isFreteCIF(String tipoFrete) throws Exception {
        return ("C".equals(tipoFrete) || "R".equals(tipoFrete));
    }

    public static boolean isFreteFOB(String tipoFrete) throws Exception {
        return ("F".equals(tipoFrete) || "D".equals(tipoFrete));
    }

    /**
     * The checks run in a fixed order. A separation TOP on the origin TOP wins first. Then, when
     * the parameter selects criteria by items, any SeparacaoFaturamento row counts. Otherwise a
     * UsoSeparacao row for the TOP and company decides.
     */
    public static boolean temSeparacao(DynamicVO topOrigemVO, DynamicVO cabOrigemVO) throws Exception {

        if (topOrigemVO.asInt("CODTIPOPERSEPARACAO") != 0) {
            return true;
        } else if (isSeparacaoPorCriterioItens()) {
            Map<String, DynamicVO> separacoes = getSeparacaoFaturamentoVO(topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"));
            return !separacoes.isEmpty();
        } else {
            DynamicVO usoSeparacaoVO = getUsoSeparacaoVO(topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"));
            return usoSeparacaoVO != null;
        }
    }

    public static boolean isSeparacaoTradicional(DynamicVO topOrigemVO) throws Exception {
        return topOrigemVO.asInt("CODTIPOPERSEPARACAO") != 0;
    }

    public static boolean isSeparacaoPorCriterioItens() throws Exception {
        return 1 == MGECoreParameter.getParameterAsInt("mgecom.tipo.separacao.faturamento");
    }

    public static boolean isSeparacaoPorUsoProd(DynamicVO topOrigemVO) throws Exception {
        // Only parameter value 0 selects separation by product usage. Any other value sends
        // configurarSeparacaoNota to the criteria branch.
        return isSeparacaoTradicional(topOrigemVO) || 0 == MGECoreParameter.getParameterAsInt("mgecom.tipo.separacao.faturamento");
    }

    /**
     * Joins every criterion as a negated clause, so two criteria X and Y give "NOT(X) AND NOT(Y)".
     * Returns an empty string when none exist. The order follows HashMap iteration, which does not
     * change the AND result.
     */
    public static String getWhereSeparacaoCriterioPorItens(DynamicVO topOrigemVO, DynamicVO cabOrigemVO) throws Exception {
        Map<String, DynamicVO> separacoes = getSeparacaoFaturamentoVO(topOrigemVO.asBigDecimalOrZero("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"));
        StringBuffer where = new StringBuffer();
        if (!separacoes.isEmpty()) {
            Iterator<Map.Entry<String, DynamicVO>> it = separacoes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DynamicVO> entry = it.next();
                DynamicVO vo = entry.getValue();
                where.append("NOT(").append(vo.asString("CRITERIOSEP")).append(")");
                if (it.hasNext()) {
                    where.append(" AND ");
                }
            }
        }
        return where.toString();
    }

    public static boolean isUsaSeparacaPorTopEmpresa(DynamicVO topOrigemVO, DynamicVO cabOrigemVO) throws Exception {
        return getUsoSeparacaoVO(topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP")) != null;
    }

    public static String getUsoSeparacao(DynamicVO topOrigemVO, DynamicVO cabOrigemVO) throws Exception {
        DynamicVO usoSeparacaoVO = getUsoSeparacaoVO(topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"));
        return usoSeparacaoVO != null ? usoSeparacaoVO.asString("USOSEPARACAO") : topOrigemVO.asString("USOPRODSEPARACAO");
    }

    public static String getSerieSeparacao(DynamicVO topOrigemVO, DynamicVO cabOrigemVO, String seriePadrao) throws Exception {
        DynamicVO usoSeparacaoVO = getUsoSeparacaoVO(topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"));
        return usoSeparacaoVO != null ? usoSeparacaoVO.asString("SERIESEPARACAO") : seriePadrao;
    }

    public static void configurarSeparacaoNota(DynamicVO topOrigemVO, DynamicVO cabOrigemVO, DynamicVO cabDestVO, String criterio) throws Exception {
        if (isSeparacaoPorUsoProd(topOrigemVO)) {
            configurarSeparacaoNota(topOrigemVO, cabOrigemVO, cabDestVO);
        } else {
            // Cleared before the lookup, so a missing criterion leaves no value from an earlier
            // configuration.
            cabDestVO.setProperty("CONFIRMNOTAFAT", null);
            DynamicVO separacaoVO = getSeparacaoFaturamentoVO(topOrigemVO.asBigDecimalOrZero("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"), criterio);
            if (separacaoVO != null) {
                cabDestVO.setProperty("CONFIRMNOTAFAT", separacaoVO.asString("CONFIRMDOCFAT"));
            }
        }
    }

    public static void configurarSeparacaoNota(DynamicVO topOrigemVO, DynamicVO cabOrigemVO, DynamicVO cabDestVO) throws Exception {
        DynamicVO usoSeparacaoVO = getUsoSeparacaoVO(topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"));
        // Both fields are reset first, so a TOP/company without a UsoSeparacao row ends with both
        // null.
        cabDestVO.setProperty("CONFIRMNOTAFAT", null);
        cabDestVO.setProperty("AGRUPFINNOTA", null);
        if (usoSeparacaoVO != null) {
            cabDestVO.setProperty("CONFIRMNOTAFAT", usoSeparacaoVO.asString("CONFIRMNOTASFAT"));
            // Default when separation exists. It is replaced by S or N only when AGRUPFINNOTAS is
            // S and the origin note has items.
            cabDestVO.setProperty("AGRUPFINNOTA", "M");
            if ("S".equals(usoSeparacaoVO.asString("AGRUPFINNOTAS"))) {
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                Collection<DynamicVO> itensVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabOrigemVO.asBigDecimal("NUNOTA") }));
                if (itensVO.size() > 0) {
                    int usoProdPrincipal = 0;
                    int usoProdSeparacao = 0;
                    for (DynamicVO vo : itensVO) {
                        if (vo.asString("USOPROD").equals(usoSeparacaoVO.asString("USOSEPARACAO"))) {
                            usoProdSeparacao++;
                        } else {
                            usoProdPrincipal++;
                        }
                    }
                    // S only when the note mixes both groups. For example, 2 principal items and 1
                    // separation item give S; 3 separation items and 0 principal give N.
                    cabDestVO.setProperty("AGRUPFINNOTA", (usoProdPrincipal > 0) && (usoProdSeparacao > 0) ? "S" : "N");
                }
            }
        }
    }

    /**
     * With no items the result keeps CODTIPOPER zero and SERIE empty. A single item outside the
     * separation usage is enough to pick the principal TOP and series. Only a note made up
     * entirely of separation items gets the separation TOP.
     */
    public static Map<String, Object> getTOPSeriePorSeparacaoProdutos(DynamicVO usoSeparacaoVO, BigDecimal nuNota) throws Exception {
        Map<String, Object> topSerie = new HashMap<String, Object>();
        topSerie.put("CODTIPOPER", BigDecimal.ZERO);
        topSerie.put("SERIE", "");
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<DynamicVO> itensVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
        if (itensVO.size() > 0) {
            int usoProdPrincipal = 0;
            for (DynamicVO vo : itensVO) {
                if (!vo.asString("USOPROD").equals(usoSeparacaoVO.asString("USOSEPARACAO"))) {
                    usoProdPrincipal++;
                }
            }
            if (usoProdPrincipal > 0) {
                topSerie.put("CODTIPOPER", usoSeparacaoVO.asBigDecimalOrZero("CODTIPOPERPRINC"));
                topSerie.put("SERIE", StringUtils.getNullAsEmpty(usoSeparacaoVO.asString("SERIEPRINC")));
            } else {
                topSerie.put("CODTIPOPER", usoSeparacaoVO.asBigDecimalOrZero("CODTIPOPERSEP"));
                topSerie.put("SERIE", StringUtils.getNullAsEmpty(usoSeparacaoVO.asString("SERIESEPARACAO")));
            }
        }
        return topSerie;
    }

    /**
     * The UsoSeparacao row takes precedence over the TOP's own CODTIPOPERSEPARACAO. Returns null
     * when neither is set.
     */
    public static DynamicVO getTopSeparacaoVO(DynamicVO topOrigemVO, DynamicVO cabOrigemVO) throws Exception {
        DynamicVO topVO = null;
        DynamicVO usoSeparacaoVO = getUsoSeparacaoVO(topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"));
        if(usoSeparacaoVO != null) {
            topVO = usoSeparacaoVO.asDymamicVO("TopSeparacao");
        } else if(topOrigemVO.asBigDecimalOrZero("CODTIPOPERSEPARACAO").compareTo(BigDecimal.ZERO) != 0) {
            topVO = getTipoOperacao(topOrigemVO.asBigDecimal("CODTIPOPERSEPARACAO"));
        }
        return topVO;
    }

    /**
     * Cached per JapeSession under a key built from both codes. The containsKey check means a "not
     * found" null is also cached, so the entity is looked up at most once per session. Without a
     * current session every call queries again.
     */
    public static DynamicVO getUsoSeparacaoVO(BigDecimal codTipOper, BigDecimal codEmp) throws Exception {
        String cacheKey = ComercialUtils.class.getName() + ".getUsoSeparacaoVO_cache@" + codTipOper + ":" + codEmp;
        if (JapeSession.hasCurrentSession()) {
            if (JapeSession.getCurrentSession().getProperties().containsKey(cacheKey)) {
                return (DynamicVO) JapeSession.getCurrentSession().getProperty(cacheKey);
            }
        }
        DynamicVO usoSeparacaoVO = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            usoSeparacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("UsoSeparacao", new Object[] { codTipOper, codEmp });
        } catch (FinderException e) {
        }
        if (JapeSession.hasCurrentSession()) {
            JapeSession.getCurrentSession().putProperty(cacheKey, usoSeparacaoVO);
        }
        return usoSeparacaoVO;
    }

    public static DynamicVO getSeparacaoFaturamentoVO(BigDecimal codTipOper, BigDecimal codEmp, String criterio) throws Exception {
        final Map<String, DynamicVO> separacoes = getSeparacaoFaturamentoVO(codTipOper, codEmp);
        return separacoes.get(criterio);
    }

    /**
     * The same map instance is returned on every cached call within a session, so a caller that
     * changes it also changes the cache. If two rows share a CRITERIOSEP, the one read last
     * replaces the earlier one.
     */
    public static Map<String, DynamicVO> getSeparacaoFaturamentoVO(BigDecimal codTipOper, BigDecimal codEmp) throws Exception {
        String cacheKey = ComercialUtils.class.getName() + ".getSeparacaoFaturamentoVO_cache@" + codTipOper + ":" + codEmp;
        if (JapeSession.hasCurrentSession()) {
            if (JapeSession.getCurrentSession().getProperties().containsKey(cacheKey)) {
                return (Map<String, DynamicVO>) JapeSession.getCurrentSession().getProperty(cacheKey);
            }
        }
        final Map<String, DynamicVO> separacoes = new HashMap<String, DynamicVO>();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<DynamicVO> vos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("SeparacaoFaturamento", "this.CODTIPOPER = ? AND this.CODEMP = ?", new Object[] { codTipOper, codEmp }));
        for (DynamicVO vo : vos) {
            String chave = vo.asString("CRITERIOSEP");
            separacoes.put(chave, vo);
        }
        if (JapeSession.hasCurrentSession()) {
            JapeSession.getCurrentSession().putProperty(cacheKey, separacoes);
        }
        return separacoes;
    }

    /**
     * Company code T defers to the TOP flag. D applies to CT-e and NF-e, S only to CT-e, O only to
     * NF-e. Null or any other code gives false.
     */
    public static boolean isNFeCteDeduzPisCofinsBcPisCofins(CabecalhoNotaVO notaVO) {
        String redPisCofinsBcPisCofins = notaVO.asString("Empresa.EmpresaFinanceiro.REDPISBCPISCOFINS");
        if ("T".equals(redPisCofinsBcPisCofins)) {
            return notaVO.asBoolean("TipoOperacao.REDPISBCPISCOFINS");
        } else if (("D".equals(redPisCofinsBcPisCofins)) && (ehCTE(notaVO) || ehNFE(notaVO))) {
            return true;
        } else if (("S".equals(redPisCofinsBcPisCofins)) && ehCTE(notaVO)) {
            return true;
        } else if (("O".equals(redPisCofinsBcPisCofins)) && ehNFE(notaVO)) {
            return true;
        }
        return false;
    }

    public static boolean isNFeCTeDeduzIcmBCPisCofins(CabecalhoNotaVO notaVO) {
        return isNFeCTeDeduzIcmBCPisCofins(notaVO, null);
    }

    /**
     * Same company codes as the PIS/COFINS rule above. With T, the TOP flag must be set and the
     * TOP's DESCCSTBCPISCF setting must not exclude codTrib.
     */
    public static boolean isNFeCTeDeduzIcmBCPisCofins(CabecalhoNotaVO notaVO, BigDecimal codTrib) {
        String redIcmBcPisCofins = notaVO.asString("Empresa.EmpresaFinanceiro.REDICMSBCPISCONFINS");
        if ("T".equals(redIcmBcPisCofins)) {
            String redIcmBcPisCofinsTOP = notaVO.asString("TipoOperacao.REDICMSBCPISCONFINS");
            return StringUtils.toBoolean(redIcmBcPisCofinsTOP) && !isDesconsideraCstIcmsBcPisCofins(notaVO.asString("TipoOperacao.DESCCSTBCPISCF"), codTrib);
        } else if (("D".equals(redIcmBcPisCofins)) && (ehCTE(notaVO) || ehNFE(notaVO))) {
            return true;
        } else if (("S".equals(redIcmBcPisCofins)) && ehCTE(notaVO)) {
            return true;
        } else if (("O".equals(redIcmBcPisCofins)) && ehNFE(notaVO)) {
            return true;
        }
        return false;
    }

    /**
     * With company code T, any TOP value other than N, including null, deducts. Otherwise only
     * company code S deducts. Both paths still require NF-e, or an NF-e of own or third-party
     * issue.
     */
    public static boolean isNFeDeduzFcpPisCofins(CabecalhoNotaVO notaVO) {
        final String dedFcpPisCofins = notaVO.asString("Empresa.EmpresaFinanceiro.DEDUZFCPBCPISCOFINS");
        if ("T".equals(dedFcpPisCofins)) {
            final String dedFcpPisCofinsTOP = notaVO.asString("TipoOperacao.DEDFCPBCPISCOFINS");
            final boolean dedFCPTOP = (!"N".equals(dedFcpPisCofinsTOP)) && (ehNFE(notaVO) || ehNFEEmissaoPropriaOrTeceiros(notaVO));
            return dedFCPTOP;
        } else {
            final boolean dedFCPEmp = "S".equals(dedFcpPisCofins) && (ehNFE(notaVO) || ehNFEEmissaoPropriaOrTeceiros(notaVO));
            return dedFCPEmp;
        }
    }

    public static boolean isNFeCTeDeduzIcmSTBCPisCofins(CabecalhoNotaVO notaVO) {
        String redIcmBcSTPisCofins = notaVO.asString("Empresa.EmpresaFinanceiro.REDSTBCPISCOFINS");
        if ("T".equals(redIcmBcSTPisCofins)) {
            String redIcmBcSTPisCofinsTOP = notaVO.asString("TipoOperacao.REDSTBCPISCOFINS");
            return StringUtils.toBoolean(redIcmBcSTPisCofinsTOP);
        } else if (("D".equals(redIcmBcSTPisCofins)) && (ehCTE(notaVO) || ehNFE(notaVO))) {
            return true;
        } else if (("S".equals(redIcmBcSTPisCofins)) && ehCTE(notaVO)) {
            return true;
        } else if (("O".equals(redIcmBcSTPisCofins)) && ehNFE(notaVO)) {
            return true;
        }
        return false;
    }

    /**
     * There is no T code here. D covers NFS-e and NF-e, S only NFS-e, O only NF-e.
     */
    public static boolean isNFSeNFeDeduzIssBCPisCofins(CabecalhoNotaVO notaVO) {
        String redIssBcPisCofins = notaVO.asString("Empresa.EmpresaFinanceiro.REDISSBCPISCONF");
        if (("D".equals(redIssBcPisCofins)) && (ehNFSE(notaVO) || ehNFE(notaVO))) {
            return true;
        } else if (("S".equals(redIssBcPisCofins)) && ehNFSE(notaVO)) {
            return true;
        } else if (("O".equals(redIssBcPisCofins)) && ehNFE(notaVO)) {
            return true;
        }
        return false;
    }

    public static boolean isNFeDeduzSTCompraBCPisCofinsVenda(CabecalhoNotaVO notaVO) {
        String redIcmBcPisCofins = notaVO.asString("Empresa.EmpresaFinanceiro.REDSTCOMPBCPISCOFINS");
        if ("S".equals(redIcmBcPisCofins)) {
            return true;
        }
        return false;
    }

    public static boolean isConsRepasseBCPisConfins(CabecalhoNotaVO notaVO) {
        String redIcmBcPisCofins = notaVO.asString("Empresa.EmpresaFinanceiro.CONSREPICMSBASEPISCOF");
        if ("S".equals(redIcmBcPisCofins)) {
            return true;
        }
        return false;
    }

    /**
     * codEmp must be a BigDecimal, or the cast fails. A null codEmp gives null rather than the
     * default logo. A company with no row or no file name gets the default logo.
     */
    public static InputStream getLogoMarcaEmpresaCtb(ServiceContext ctx, Object codEmp) throws Exception {
        InputStream result = null;
        if (codEmp != null) {
            String arqLogoMarca = getEmpresaCtb((BigDecimal) codEmp);
            result = ComercialUtils.getLogoMarca(ctx, arqLogoMarca);
        }
        return result;
    }

    public static String getPathLogoMarcaEmpresaCtb(ServiceContext ctx, Object codEmp) throws Exception {
        String result = null;
        if (codEmp != null) {
            String arqLogoMarca = getEmpresaCtb((BigDecimal) codEmp);
            result = getPathLogoMarca(ctx, arqLogoMarca);
        }
        return result;
    }

    /**
     * Reads only the first matching row. Returns null when the company has no TCBEMP row.
     */
    public static String getEmpresaCtb(BigDecimal codEmp) throws Exception {
        JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        ResultSet rs = null;
        String arqLogoMarca = null;
        try {
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ARQLOGOMARCA FROM TCBEMP WHERE CODEMP = :CODEMP");
            sql.setNamedParameter("CODEMP", codEmp);
            rs = sql.executeQuery();
            if (rs.next())
                arqLogoMarca = rs.getString("ARQLOGOMARCA");
        } finally {
            JdbcUtils.closeResultSet(rs);
        }
        return arqLogoMarca;
    }

    /**
     * The caller owns the returned stream and must close it. The default resource yields null if
     * it is absent from the web application. A configured file that does not exist makes
     * FileInputStream throw.
     */
    public static InputStream getLogoMarca(ServiceContext ctx, String pathWithFileName) throws Exception {
        InputStream inputStreamDefault = null;
        if (StringUtils.isEmpty(pathWithFileName)) {
            String logoMarcaDefault = ApplicationProfileManager.getInstance().isMeldariaW() ? "logoMarcaMeldaria.png" : "logoMarcaJiva.png";
            inputStreamDefault = ctx.getServletContext().getResourceAsStream("WEB-INF/resources/" + logoMarcaDefault);
        } else {
            File arqLogo = ArquivoModeloUtils.getFile(pathWithFileName);
            inputStreamDefault = new FileInputStream(arqLogo);
        }
        return inputStreamDefault;
    }

    /**
     * The default path can be null when the servlet container cannot map the resource to a real
     * file.
     */
    public static String getPathLogoMarca(ServiceContext ctx, String pathWithFileName) throws Exception {
        String pathImage = null;
        if (StringUtils.isEmpty(pathWithFileName)) {
            String logoMarcaDefault = ApplicationProfileManager.getInstance().isMeldariaW() ? "logoMarcaMeldaria.png" : "logoMarcaJiva.png";
            pathImage = ctx.getServletContext().getRealPath("WEB-INF/resources/" + logoMarcaDefault);
        } else {
            File arqLogo = ArquivoModeloUtils.getFile(pathWithFileName);
            pathImage = arqLogo.getAbsolutePath();
        }
        return pathImage;
    }

    /**
     * Executar validacoes de produto, unidade, controle e volume.
     * 
     * @param vo
     *            VO contendo informacoes de produto, unidade e controle.
     * @param jdbc
     *            Jdbc
     */
    public static void validarVolumeProduto(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
        ComercialUtils.validarVolumeProduto(jdbc, vo.asBigDecimal("CODPROD"), vo.asString("CODVOL"), vo.asString("CONTROLE"));
    }

    public static void validarVolumeProduto(JdbcWrapper jdbc, BigDecimal codProd, String codVol, String controle) throws Exception {
        validarVolumeProduto(jdbc, codProd, codVol, controle, 0);
    }

}
