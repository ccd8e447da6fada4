package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.FinderException;

import org.apache.commons.io.FileUtils;

public class ComercialUtils {

    private static MathContext mathCtx;

    public static String getSqlEhNFESaida() throws Exception {
        // Fragment expects the aliases GEMP, TPO and CAB in the enclosing query.
        return "(GEMP.NFE IS NOT NULL AND "
                + "GEMP.NFE IN ('1','2') AND "
                + "( (TPO.NFE IS NOT NULL AND "
                + "TPO.NFE IN ('N','C','A','D','E')) OR "
                + "(CAB.STATUSNFE IS NOT NULL AND "
                + "CAB.STATUSNFE = 'D') ) )";
    }

    public static String getSqlNfeAprovada() throws Exception {
        return "(CAB.STATUSNFE IS NOT NULL AND CAB.STATUSNFE = 'A')";
    }


    public static String getSqlNfeDenegada() throws Exception {
        return "(CAB.STATUSNFE IS NOT NULL AND CAB.STATUSNFE = 'D')";
    }

    public static String getSqlNfeDanfeSegurancaContingFSDAContingNFCE() throws Exception {
        return "(CAB.TPEMISNFE IS NOT NULL AND CAB.TPEMISNFE IN (2,5,9)) /* CNTGC_APROVADA */";
    }

    public static String getSqlNfeEnviadaDPEC() throws Exception {
        return "(CAB.TPEMISNFE IS NOT NULL AND CAB.TPEMISNFE = 4 AND CAB.STATUSNFE = 'S')";
    }

    private static String getSqlEhCteSaida() {
        StringBuffer sql = new StringBuffer();
        sql.append("(/* EH CTE */");
        // nullValue defaults make null columns fail each test: TPAMBCTE null becomes '0' and CTE
        // null becomes 'M'.
        sql.append(" nullValue(GEMP.TPAMBCTE,'0') IN ('1','2') AND ");
        sql.append("( (nullValue(TPO.CTE,'M') = 'N') OR");
        sql.append("       (nullValue(CAB.STATUSCTE,' ') = 'D') ) )");

        return sql.toString();
    }

    private static String getSqlEhCteIntegracao() {
        StringBuffer sql = new StringBuffer();
        sql.append("(TPO.CODMODDOC IN (57,67) AND CAB.NUMPROTOC IS NOT NULL ");
        sql.append("AND CAB.CHAVENFE IS NOT NULL)");
        return sql.toString();
    }

    private static String getSqlCteAmbienteProducao() {
        // Matches either a note in environment 1, or a company in environment 2 with the note also
        // in 2.
        return "(nullValue(CAB.TPAMBCTE,'0') = '1' OR " + "(GEMP.TPAMBCTE = '2' AND CAB.TPAMBCTE = 2))";
    }

    private static String getSqlCtePendente() {
        return "(nullValue(CAB.STATUSCTE,' ') IN ('I','E'))";
    }

    private static String getSqlCteAprovada() {
        return "(nullValue(CAB.STATUSCTE,' ') = 'A')";
    }

    private static String getSqlCteDenegada() {
        return "(nullValue(CAB.STATUSCTE,' ') = 'D')";
    }

    private static String getSqlCteContingFSDA() {
        return "(nullValue(CAB.TPEMISCTE,0) = 5)";
    }

    private static String getSqlCteEnviadaEPEC() {
        return "(nullValue(CAB.TPEMISCTE,0) = 4 AND " + "nullValue(CAB.STATUSCTE,' ') = 'S')";
    }

    /**
     * Builds the CT-e filter as one AND clause to append to an existing WHERE. The seven %s slots
     * are filled in argument order. A row passes when it is not a CT-e output, or when it is in
     * production and the CT-e is either approved or (not denied and in FSDA or EPEC emission), or
     * when it is an integration CT-e. Reordering the arguments silently changes the logic.
     */
    public static String getSqlCteCompleto() {
        StringBuffer sqlCteCompleto = new StringBuffer();
        // @formatter:off
        sqlCteCompleto.append("AND (NOT %s OR (%s AND (%s OR "
                                                    + "(NOT %s AND (%s OR %s)))"
                                                + ") OR %s)");
        // @formatter:on

        return String.format(sqlCteCompleto.toString(), getSqlEhCteSaida(), getSqlCteAmbienteProducao(),
                getSqlCteAprovada(), getSqlCteDenegada(), getSqlCteContingFSDA(), getSqlCteEnviadaEPEC(),
                getSqlEhCteIntegracao());
    }

    public static boolean ehVersaoNFe3(int codModDoc, int versao) throws Exception {
        // True when the returned version is 502 or higher.
        return getVersaoNFeEmpresa(codModDoc, versao) >= 502;
    }

    public static boolean ehTipoImpKitPersonalizado(String tipo) {
        boolean personalizado = false;

        // Null or empty counts as personalized, the same as "P".
        if (StringUtils.getEmptyAsNull(tipo) == null || "P".equals(tipo)) {
            personalizado = true;
        }

        return personalizado;
    }

    /**
     * Returns an AND fragment with the alias filled in, or an empty string when no filter applies.
     * A null TOP gives a null TIPOIMPKIT, which is treated as the personalized type.
     */
    public static String getFiltroTipoImpressaoKit(DynamicVO cabVO, DynamicVO tipoOperacaoVO,
            String alias) throws Exception {
        StringBuffer queryKit = new StringBuffer();
        queryKit.append("  AND %s.USOPROD <> 'D' ");

        StringBuffer queryComponentes = new StringBuffer();
        // Excludes items that are the origin of a TGFVAR link inside the same note, so only the
        // generated components are printed.
        queryComponentes.append(" AND NOT EXISTS (" + "SELECT 1 FROM TGFVAR VAR "
                + "WHERE VAR.NUNOTA = %s.NUNOTA " + " AND VAR.NUNOTAORIG = %s.NUNOTA "
                + " AND VAR.SEQUENCIAORIG = %s.SEQUENCIA) ");

        String queKit = String.format(queryKit.toString(), alias);
        // The alias appears three times in the components template and once in the kit template,
        // so the argument counts must stay in step.
        String queComponentes = String.format(queryComponentes.toString(), alias, alias, alias);

        String tipoImpKit = (tipoOperacaoVO != null ? tipoOperacaoVO.asString("TIPOIMPKIT")
                : null);
        String serie = (cabVO != null ? cabVO.asString("SERIENOTA") : null);

        String queTipoImp = "";

        // Busca o parâmetro para imprimir itens das notas de saída de NF-e.
        int paramImpItensNFE = MGECoreParameter.getParameterAsInt("imprimir.itens.nota.nfe");

        if (ehTipoImpKitPersonalizado(tipoImpKit)) {
            // In the personalized type the parameter picks the filter: 0 keeps kits, 1 keeps
            // components, and any other value applies no filter.
            if (paramImpItensNFE == 0) {
                queTipoImp = queKit;
            } else if (paramImpItensNFE == 1) {
                queTipoImp = queComponentes;
            }
        } else {

            // The "CF" series is rejected only with type T. The personalized branch above never
            // reaches this check.
            if ("CF".equals(serie) && "T".equals(tipoImpKit)) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02735", new IllegalStateException(
                        I18nServerSideBundle.getString("topCupomFiscalNaoImpKitEComp", ComercialUtils.class)));
            }

            if ("K".equals(tipoImpKit)) {
                queTipoImp = queKit;
            } else if ("C".equals(tipoImpKit)) {
                queTipoImp = queComponentes;
            }
        }

        return queTipoImp;
    }

    /**
     * Verifica a incidência do IPI na base do ICMS considerando também a configuração da empresa.
     */
    public static boolean getIpiIncideICMS(BigDecimal codEmp, DynamicVO topVO, DynamicVO parcVO)
            throws Exception {
        boolean result = getIpiIncideICMS(topVO, parcVO);

        // The company setting is read only after the TOP or partner says yes, so both must agree
        // for a true result.
        if (result) {
            // recuperar pela empresaFinaceiro a informação de IPIINCICMS
            DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                "EmpresaFinanceiro", new Object[] {codEmp});
            result = "S".equals(empVO.asString("IPIINCICMS"));
        }

        return result;
    }

    /**
     * Verifica a incidência do IPI na base do ICMS pela TOP ou, quando a TOP depende dele, pelo parceiro.
     */
    public static boolean getIpiIncideICMS(DynamicVO topVO, DynamicVO parcVO) throws Exception {

        boolean result;

        // A TOP value of "A" or null defers to the partner. A null TOP always yields false.
        if (topVO != null
                && ("A".equals(topVO.getProperty("IPIINCICMS")) || topVO
                        .getProperty("IPIINCICMS") == null)) {
            result = (parcVO != null && "S".equals(parcVO.getProperty("IPIINCICMS")));
        } else {
            result = (topVO != null && "S".equals(topVO.getProperty("IPIINCICMS")));
        }

        return result;
    }

    private static String getSoEstoque() {
        Object txProperty;
        String soEstoque = "N";
        // Any failure reading the transaction property falls back to "N", as does an unset
        // property.
        try {
            txProperty = JapeSession.getCurrentSession().getTxProperty("SOESTOQUE");
            soEstoque = txProperty == null ? "N" : (String) txProperty;

        } catch (Exception end) {
        }
        return soEstoque;
    }

    public static void validaAlteracaoCorte(DynamicVO vo, DynamicVO produtoVO) throws Exception {
        boolean valAgrupMinCorte = ((Boolean) MGECoreParameter
                .getParameter("com.valida.agrupamento.minimo.corte")).booleanValue();

        // Validates only when the parameter is on and a cut quantity is set. Example: QTDNEG 10
        // and QTDENTREGUE 4 leave 6 pending, so QTDCONFERIDA 8 is rejected. QTDCONFERIDA 2 leaves
        // 4, which fails for AGRUPMIN 3.
        if (valAgrupMinCorte && vo.asBigDecimalOrZero("QTDCONFERIDA").doubleValue() != 0) {
            BigDecimal qtdPendente = vo.asBigDecimalOrZero("QTDNEG").subtract(
                vo.asBigDecimalOrZero("QTDENTREGUE"));
            if (vo.asBigDecimalOrZero("QTDCONFERIDA").doubleValue() > qtdPendente.doubleValue()) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02736", new IllegalArgumentException(
                        "Quantidade para o corte "
                                + String.valueOf(vo.asBigDecimalOrZero("QTDCONFERIDA")).replaceAll("\\.",
                                    ",")
                                + I18nServerSideBundle.getString("naoPodeSerMaioQtd", ComercialUtils.class)
                                + String.valueOf(qtdPendente).replaceAll("\\.", ",") + " pendente."));
            }

            double agrupMin = produtoVO.asDouble("AGRUPMIN");
            BigDecimal qtdRestante = qtdPendente.subtract(vo.asBigDecimalOrZero("QTDCONFERIDA"));
            if (!agrupamentoMinimoValido(agrupMin, qtdRestante.doubleValue())) {
                StringBuffer msg = new StringBuffer(I18nServerSideBundle.getString(
                    "aposCorteQtdDeveRespAgrp", ComercialUtils.class)).append(agrupMin).append(".");

                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02737", new IllegalArgumentException(
                        msg.toString()));
            }
        }
    }

    public static void validaAgrupamentoMinimoNoCorte(DynamicVO proVO, double qtdCorte)
            throws Exception {
        boolean valAgrupMinCorte = ((Boolean) MGECoreParameter
                .getParameter("com.valida.agrupamento.minimo.corte")).booleanValue();

        if (valAgrupMinCorte && !agrupamentoMinimoValido(proVO.asDouble("AGRUPMIN"), qtdCorte)) {
            StringBuffer msg = new StringBuffer(I18nServerSideBundle.getString(
                "corteNaoDeAcordo", ComercialUtils.class));
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02738", new Exception(msg.toString()));
        }
    }

    /**
     * A zero grouping means no restriction. Otherwise qtd must be an exact multiple, e.g. agrupMin
     * 6: 18 gives remainder 0 and passes, 20 gives remainder 2 and fails.
     */
    public static boolean agrupamentoMinimoValido(double agrupMin, double qtd) throws Exception {
        if (agrupMin == 0)
            return true;

        BigDecimal resultado[] = BigDecimal.valueOf(qtd).divideAndRemainder(
            BigDecimal.valueOf(agrupMin), mathCtx);
        return (resultado[1].compareTo(BigDecimal.ZERO) == 0);
    }

    public static boolean aceitaVlrUnitZero(DynamicVO cabVO) throws Exception {

        boolean ehNotaComplemento = "S".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));
        boolean ehNotaAjuste = "A".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));
        boolean ehCteComplemento = "C".equals(cabVO.asString("TipoOperacao.TIPOCTE"));
        // Complement, adjustment and CT-e complement notes accept a zero unit price regardless of
        // parameters.
        if (ehNotaComplemento || ehNotaAjuste || ehCteComplemento) {
            return true;
        } 

        if (MGECoreParameter.getParameterAsBoolean("com.aceita.vlrunit.zero.venda")) {

            // The first matching document type decides. Types other than NF-e, NFS-e and CT-e
            // accept zero once the global parameter is on.
            if (ehNFE(cabVO)) {
                return MGECoreParameter.getParameterAsBoolean("permite.valor.unitario.zero.nfe");
            } else if (ehNFSE(cabVO)) {
                return MGECoreParameter.getParameterAsBoolean("permite.valor.unitario.zero.nfse");
            } else if (ehCTE(cabVO)) {
                return MGECoreParameter.getParameterAsBoolean("permite.valor.unitario.zero.cte");
            } 

            return true;
        }

        return false;

    }

    /**
     * Verifica se a nota de origem ligada à nota informada gerou notas de venda com a TOP de
     * impressão fiscal da empresa.
     * 
     * @param nuNota
     * @return true se for uma nota de acompanhamento.
     * @throws Exception
     */
    public static boolean isNotaAcompanhamentoCF(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;

        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            BigDecimal nuNotaVar = null;

            NativeSql queVar = new NativeSql(jdbc);

            queVar.appendSql(" SELECT VAR.NUNOTAORIG ");
            queVar.appendSql(" FROM TGFVAR VAR ");
            queVar.appendSql(" WHERE VAR.NUNOTA = :NUNOTA ");

            queVar.setReuseStatements(true);
            queVar.setNamedParameter("NUNOTA", nuNota);

            ResultSet rset = null;

            try {
                rset = queVar.executeQuery();
                // Only the first returned row is used. The query has no ORDER BY, so with several
                // links the chosen origin is not fixed by the SQL.
                if (rset.next()) {
                    nuNotaVar = rset.getBigDecimal("NUNOTAORIG");
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }

            if (nuNotaVar != null) {

                // Busca notas de venda geradas a partir da nota de origem
                // com a TOP de impressão fiscal
                NativeSql queVarOrig = new NativeSql(jdbc);

                queVarOrig.appendSql(" SELECT DISTINCT CAB.NUNOTA, CAB.NUMNOTA, CAB.DTNEG ");
                queVarOrig.appendSql(" FROM TGFVAR VAR, TGFCAB CAB ");
                queVarOrig.appendSql(" WHERE VAR.NUNOTAORIG = :NUNOTA ");
                // Skips the self-link so the origin note itself is not counted as a generated
                // sale.
                queVarOrig.appendSql(" AND VAR.NUNOTAORIG <> VAR.NUNOTA ");
                queVarOrig.appendSql(" AND VAR.NUNOTA = CAB.NUNOTA ");
                queVarOrig.appendSql(" AND CAB.CODTIPOPER = :CODTIPOPER ");
                queVarOrig.appendSql(" AND CAB.TIPMOV IN ('V') ");

                queVarOrig.setReuseStatements(true);

                DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                        .findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaVar);

                queVarOrig.setNamedParameter("NUNOTA", nuNotaVar);

                BigDecimal codTopImpFiscal = null;

                try {
                    codTopImpFiscal = ComercialUtils.getTopImpFiscal(notaVO.asBigDecimal("CODEMP"))
                            .asBigDecimal("CODTIPOPER");
                } catch (Exception e) {
                    codTopImpFiscal = BigDecimal.ZERO;
                }

                queVarOrig.setNamedParameter("CODTIPOPER", codTopImpFiscal);

                ResultSet rsetQueVarOrig = null;

                try {
                    rsetQueVarOrig = queVarOrig.executeQuery();
                    if (rsetQueVarOrig.next()) {
                        return true;
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsetQueVarOrig);
                }

            }
        } finally {
            // Runs on every path, including the early return true, so the session is always closed
            // here.
            JdbcWrapper.closeSession(jdbc);
        }

        return false;

    }

    /**
     * Recupera os anexos de boletos bancários gerados para uma nota
     * 
     * @return Collection<BigDecimal> listaAnexos
     */
    public static Collection<BigDecimal> getAnexosBoletos(EntityFacade dwfFacade, BigDecimal nuNota)
            throws Exception {
        Collection<BigDecimal> listaAnexos = new ArrayList<BigDecimal>();

        // The folder is created up front, so a note without a boleto still leaves the directory in
        // place.
        File dirBoletos = new File(SWRepositoryUtils.getBaseFolder(), "Sistema/boletos");

        // Se o diretorio não existir, cria
        if (!dirBoletos.exists()) {
            dirBoletos.mkdirs();
        }

        DynamicVO anexoBoletoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

        try {

            // For nuNota 123 the file is Sistema/boletos/boleto_123.pdf.
            String fileNameBoleto = "boleto_" + nuNota.toString() + ".pdf";
            File boletoPDF = SWRepositoryUtils.getFile("Sistema/boletos/" + fileNameBoleto);
            byte[] bytePDF = FileUtils.readFileToByteArray(boletoPDF);

            anexoBoletoVO.setProperty("TIPO", "application/pdf");
            anexoBoletoVO.setProperty("NOMEARQUIVO", boletoPDF.getName());
            anexoBoletoVO.setProperty("ANEXO", bytePDF);

            PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem",
                (EntityVO) anexoBoletoVO);
            anexoBoletoVO = (DynamicVO) anexoEntity.getValueObject();
            listaAnexos.add(anexoBoletoVO.asBigDecimal("NUANEXO"));

        } catch (FileNotFoundException e) {
        }

        return listaAnexos;
    }

    /**
     * Verifica se a nota de CF-SAT foi confirmada, ou seja, se já possui chave.
     *
     * @param cabVO
     * @return true ou false
     * @throws Exception
     */

    public static boolean validarNotaCFSATConfirmada(DynamicVO cabVO) throws Exception {

        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        // Confirmation requires both a CF-SAT TOP and a non-empty CHAVENFE.
        if (ehCFSAT(topVO) && (StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) != null)) {
            return true;
        }

        return false;
    }

    public static void ligaProvisaoFinBatch(JdbcWrapper jdbc) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("com.habilita.batch.provisao.financeira")) {
            // Opens a session on the caller's wrapper without closing it, so the caller owns
            // closing it.
            jdbc.openSession();

            ProcedureCaller procCaller = new ProcedureCaller("STP_LIGA_PROV_FIN_BATCH");
            try {
                procCaller.execute(jdbc.getConnection());
            } catch (Exception e) {
                e.printStackTrace();
                // The failure is rethrown as the registered error CORE_E02739 with the procedure
                // message appended.
                Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02739",
                        new Exception("Erro ao executar a Procedure STP_LIGA_PROV_FIN_BATCH "
                                + e.getMessage()));
                ex.initCause(e.getCause());
                throw ex;

            }
        }

    }

    public static void processaProvisaoFinBatch(JdbcWrapper jdbc) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("com.habilita.batch.provisao.financeira")) {
            // Same session ownership as ligaProvisaoFinBatch: the caller closes the wrapper.
            jdbc.openSession();

            ProcedureCaller procCaller = new ProcedureCaller("STP_PROC_PROV_FIN_BATCH");
            try {
                procCaller.execute(jdbc.getConnection());
            } catch (Exception e) {
                e.printStackTrace();
                Exception ex = (Exception) SKError.registry(
                    TSLevel.ERROR,
                    "CORE_E02740",
                    new Exception("Erro ao executar a Procedure STP_PROC_PROV_FIN_BATCH "
                            + e.getMessage()));
                ex.initCause(e.getCause());
                throw ex;

            }
        }
    }

    public static void validarReducaoFOB(DynamicVO cabVO) throws Exception {

        boolean paramUsaPercDescFOBVenda = MGECoreParameter
                .getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");

        boolean ehVenda = ehVenda(cabVO.asString("TIPMOV"));
        BigDecimal percDescFOB = cabVO.asBigDecimalOrZero("PERCDESCFOB");

        // Checked only for sales with a positive discount while the parameter is on.
        if (paramUsaPercDescFOBVenda && ehVenda && percDescFOB.doubleValue() > 0) {

            BigDecimal maxPercDescFOB = BigDecimal.ZERO;

            // The limit comes from the destination partner's region when CODPARCDEST is set,
            // otherwise from the note's partner.
            if (cabVO.asBigDecimalOrZero("CODPARCDEST").compareTo(BigDecimal.ZERO) != 0) {
                maxPercDescFOB = BigDecimalUtil.getValueOrZero(getDescontoFOBRegiao(cabVO
                        .asBigDecimal("CODPARCDEST")));
            } else {
                maxPercDescFOB = BigDecimalUtil.getValueOrZero(getDescontoFOBRegiao(cabVO
                        .asBigDecimal("CODPARC")));
            }

            // A missing limit counts as zero, so any positive discount fails. With limit 5, 5
            // passes and 5.5 throws.
            if (percDescFOB.compareTo(maxPercDescFOB) > 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02741",
                        new Exception("O limite para desconto FOB foi excedido."));
            }
        }
    }

    public static class InfoProdutoEmpresaParam {
        private int tipo;
        private int codEmp;
        private BigDecimal codProd;
        private DynamicVO produtoVO;
        private boolean usarImpostosPorEmpresa;

        public int getTipo() {
            return tipo;
        }

        public void setTipo(int tipo) {
            this.tipo = tipo;
        }

        public int getCodEmp() {
            return codEmp;
        }

        public void setCodEmp(int codEmp) {
            this.codEmp = codEmp;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public DynamicVO getProdutoVO() {
            return produtoVO;
        }

        public void setProdutoVO(DynamicVO produtoVO) {
            this.produtoVO = produtoVO;
        }

        public boolean isUsarImpostosPorEmpresa() {
            return usarImpostosPorEmpresa;
        }

        public void setUsarImpostosPorEmpresa(boolean usarImpostosPorEmpresa) {
            this.usarImpostosPorEmpresa = usarImpostosPorEmpresa;
        }
    }

    public static String getVersaoMDFe(int versao) throws Exception {
        // 300 gives "3.00", 299 gives "1.00".
        return (versao >= 300) ? "3.00" : "1.00";
    }

    public static String getVersaoMDe(int versao) throws Exception {
        // The comparison is strict: 101 gives "1.01", 102 gives "2.00".
        return (versao > 101) ? "2.00" : "1.01";
    }

    public static boolean isRastreamento(DynamicVO prodVO, BigDecimal codEmp) throws Exception {
        boolean result = false;
        DynamicVO impEmpProdVO = null;

        try {
            impEmpProdVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                "EmpresaProdutoImpostos", new Object[] {codEmp, prodVO.asBigDecimal("CODPROD")});
        } catch (FinderException e) {}

        // A company-product row with TEMRASTROLOTE set overrides the product. When that row is not
        // found or the field is null, the product value is used.
        if (impEmpProdVO != null && impEmpProdVO.asString("TEMRASTROLOTE") != null) {
            result = impEmpProdVO.asBoolean("TEMRASTROLOTE");
        } else {
            result = prodVO.asBoolean("TEMRASTROLOTE");
        }

        return result;
    }

    public static String getIndicadorPagamento(int atualFin, int codTipVenda,
            int indiceVersaoAtual, int indiceVersaoOutros, String subTipoVenda) {

        String indPag = "2";

        // Subtypes other than "1" and "2" keep "2", as does a zero atualFin or codTipVenda.
        if (!(atualFin == 0) && !(codTipVenda == 0)) {

            if ("1".equals(subTipoVenda)) {
                indPag = "0";
            } else if ("2".equals(subTipoVenda)) {
                indPag = "1";
            }
        }

        // Only an undecided "2" can become "9". Example: indices 3 and 4 give "9", while 4 and 4
        // keep "2".
        if ("2".equals(indPag) && (indiceVersaoAtual > 0) && (indiceVersaoOutros > 0)
                && (indiceVersaoAtual < indiceVersaoOutros)) {
            indPag = "9";
        }

        return indPag;
    }

    public static String getTipoCancelamentoNFSe(DynamicVO cabVO) {

        String tipoCancelamentoNFSe = null;

        // Returns null for notes that are not NFS-e.
        if (ehNFSE(cabVO)) {
            tipoCancelamentoNFSe = cabVO.asString("Empresa.Cidade.TIPCANCNFSE");
        }

        return tipoCancelamentoNFSe;
    }


}
