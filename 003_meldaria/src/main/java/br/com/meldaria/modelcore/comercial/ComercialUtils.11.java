package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class ComercialUtils {

    private static final Map<String, Object> STATUS_NAO_PERMITIDOS_ALTERACAO_NFE;
    private static final Map<String, Object> STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE;
    private static MathContext mathCtx;

    /**
     * dtPrazo is read only by prazoMedio, and only when com.transf.venc.fimsemfer is on.
     */
    public static class DadosParcela {
        public BigDecimal valor;
        public Timestamp dtVenc;
        public Timestamp dtPrazo; //Data específica para estimativa de prazo médio
    }

    /**
     * Filled only by obtemPrecoTabelaZero; it has no setters.
     */
    public static class PrecoTabela {
        private BigDecimal nuTab;
        private BigDecimal valorVenda;

        public BigDecimal getNuTab() {
            return nuTab;
        }

        public BigDecimal getValorVenda() {
            return valorVenda;
        }
    }

    public static BigDecimal obtemPreco3(JdbcWrapper jdbc, BigDecimal nuTab, BigDecimal codProd, BigDecimal codLocal, Timestamp data, String controleEstoque) throws Exception {
        // Returns before touching the wrapper, so no session is opened when there is no table.
        if (nuTab == null)
            return BigDecimal.ZERO;

        BigDecimal result = BigDecimal.ZERO;
        CallableStatement cstmt = null;

        // Opens a session on the caller's wrapper and leaves it open; the overload without a
        // wrapper closes it.
        jdbc.openSession();

        // A null date means today.
        if (data == null)
            data = new Timestamp(TimeUtils.getToday());

        boolean usaPrecoPorControle = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
        boolean usaPrecoPorLocal = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");

        if ((!usaPrecoPorControle) && (!usaPrecoPorLocal)) {
            result = obtemPreco2(nuTab, codProd, data);
        } else {
            // Disabled features or missing inputs are sent to the procedure as neutral values: a
            // single space for controle and 0 for local.
            if ((!usaPrecoPorControle) || (controleEstoque == null))
                controleEstoque = " ";

            if ((!usaPrecoPorLocal) || (codLocal == null))
                codLocal = BigDecimal.ZERO;

            cstmt = jdbc.getConnection().prepareCall("{call STP_OBTEM_PRECO3(?,?,?,?,?,?)}");
            cstmt.setQueryTimeout(60);
            cstmt.setBigDecimal(1, nuTab);
            cstmt.setBigDecimal(2, codProd);
            cstmt.setBigDecimal(3, codLocal);
            cstmt.setString(4, controleEstoque);
            cstmt.setTimestamp(5, data);
            cstmt.registerOutParameter(6, Types.DOUBLE);

            cstmt.execute();
            // The out parameter is registered as DOUBLE and read as BigDecimal; a null result
            // becomes zero.
            result = BigDecimalUtil.getValueOrZero(cstmt.getBigDecimal(6));
        }

        return result;
    }

    public static BigDecimal obtemPreco3(BigDecimal nuTab, BigDecimal codProd, BigDecimal codLocal, Timestamp data, String controleEstoque) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            return obtemPreco3(jdbc, nuTab, codProd, codLocal, data, controleEstoque);
        } finally {
            if (jdbc != null)
                jdbc.closeSession();
        }
    }

    public static BigDecimal obtemPrecoCusto(String usarPrecoCusto, String controle, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd) throws Exception {
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);

            sql.loadSql(ComercialUtils.class, "queTGFCUS.sql");

            sql.setNamedParameter("CODEMP", empresaCusto(codEmp));
            sql.setNamedParameter("CODPROD", codProd);
            sql.setNamedParameter("CODLOCAL", getCodLocal(codLocal));
            sql.setNamedParameter("CONTROLE", getControle(controle));

            ResultSet rset = sql.executeQuery();

            // The letter picks which cost column is returned. An unknown letter or no matching row
            // gives zero, while a null column comes back as null.
            if (rset.next()) {
                if ("R".equals(usarPrecoCusto))
                    return rset.getBigDecimal("CUSREP");
                else if ("E".equals(usarPrecoCusto))
                    return rset.getBigDecimal("ENTRADACOMICMS");
                else if ("G".equals(usarPrecoCusto))
                    return rset.getBigDecimal("CUSMED");
                else if ("M".equals(usarPrecoCusto))
                    return rset.getBigDecimal("CUSMEDICM");
                else if ("L".equals(usarPrecoCusto))
                    return rset.getBigDecimal("CUSGER");
                else if ("Z".equals(usarPrecoCusto))
                    return rset.getBigDecimal("CUSSEMICM");
                else if ("S".equals(usarPrecoCusto))
                    return rset.getBigDecimal("ENTRADASEMICMS");
                else if ("V".equals(usarPrecoCusto))
                    return rset.getBigDecimal("CUSVARIAVEL");
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return BigDecimal.ZERO;
    }

    public static PrecoTabela obtemPrecoTabelaZero(BigDecimal codProduto, BigDecimal codLocal, Timestamp data, String controleEstoque) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbc);

            PrecoTabela result = new PrecoTabela();
            result.valorVenda = BigDecimalUtil.ZERO_VALUE;

            boolean usaPrecoPorControle = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
            boolean usaPrecoPorLocal = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");

            // An empty controle is treated like null and then replaced by a single space.
            controleEstoque = StringUtils.getEmptyAsNull(controleEstoque);

            if ((!usaPrecoPorControle) || (controleEstoque == null))
                controleEstoque = " ";

            if ((!usaPrecoPorLocal) || (codLocal == null))
                codLocal = BigDecimalUtil.ZERO_VALUE;

            StringBuffer sqlBuf = new StringBuffer();
            sqlBuf.append(" SELECT E1.VLRVENDA, E1.NUTAB, PRO.ARREDPRECO");
            sqlBuf.append(" FROM TGFEXC E1, TGFPRO PRO");
            sqlBuf.append(" WHERE E1.CODPROD  = ?");
            sql.addParameter(codProduto);
            // Parameters are added in the same order as their placeholders, so any new condition
            // must keep that pairing.
            if (usaPrecoPorLocal) {
                sqlBuf.append(" AND (E1.CODLOCAL = ?)");
                sql.addParameter(codLocal);
            }
            if (usaPrecoPorControle) {
                sqlBuf.append(" AND (E1.CONTROLE = ?)");
                sql.addParameter(controleEstoque);
            }
            // Uses the highest NUTAB of table code 0 in force on data that has an exception row
            // for the same product, local and controle. Unlike obtemPreco3, data is not defaulted
            // here.
            sqlBuf.append(" AND E1.NUTAB =");
            sqlBuf.append("    (SELECT MAX(M.NUTAB)");
            sqlBuf.append("     FROM TGFTAB M, TGFEXC E");
            sqlBuf.append("     WHERE M.DTVIGOR <= ?");
            sql.addParameter(data);
            sqlBuf.append("     AND M.CODTAB = 0");
            sqlBuf.append("     AND E.CODPROD  = E1.CODPROD");
            sqlBuf.append("     AND E.CODLOCAL = E1.CODLOCAL");
            sqlBuf.append("     AND E.CONTROLE = E1.CONTROLE");
            sqlBuf.append("     AND E.NUTAB    = M.NUTAB)");
            sqlBuf.append(" AND PRO.CODPROD = ?");
            sql.addParameter(codProduto);

            ResultSet rset = sql.executeQuery(sqlBuf);

            // Without a row, valorVenda stays zero and nuTab stays null.
            if (rset.next()) {
                double vlrVenda = rset.getDouble(1);
                result.nuTab = rset.getBigDecimal(2);
                double arredondaPreco = rset.getDouble(3);

                if ((vlrVenda != 0) && (arredondaPreco != 0)) {
                    // Rounds the price to the nearest multiple of ARREDPRECO, with an exact half
                    // rounding down. With step 0.05, 10.37 leaves 0.02 and becomes 10.35, and
                    // 10.38 leaves 0.03 and becomes 10.40. Double arithmetic can shift the
                    // remainder slightly.
                    double resto = vlrVenda - Math.floor(vlrVenda / arredondaPreco) * arredondaPreco;

                    if (resto > arredondaPreco / 2)
                        vlrVenda = vlrVenda - resto + arredondaPreco;
                    else
                        vlrVenda -= resto;
                }

                result.valorVenda = BigDecimalUtil.valueOf(vlrVenda);
            }

            return result;
        } finally {
            if (jdbc != null)
                jdbc.closeSession();
        }
    }

    public static BigDecimal pegaCodigoTGFNUM(String campo, String instancia, String tabela) throws Exception {
        // Defaults to no key and company 1.
        return pegaCodigoTGFNUM(campo, instancia, tabela, null, BigDecimalUtil.valueOf(1L));
    }

    public static BigDecimal pegaCodigoTGFNUM(String campo, String instancia, String tabela, String chave, BigDecimal codEmp) throws Exception {
        JdbcWrapper jdbcWrapper = null;

        try {
            final TgfNumKeyGen keyGen = new TgfNumKeyGen(instancia, tabela, campo, chave, codEmp);
            final EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(instancia);
            jdbcWrapper = dao.buildJdbcWrapper();
            // This copy is needed because jdbcWrapper is reassigned and cannot be captured by the
            // anonymous TXBlock.
            final JdbcWrapper finalJdbcWrapper = jdbcWrapper;

            final FinalWrapper<BigDecimal> key = new FinalWrapper<>();

            final JapeSession session = JapeSession.getCurrentSession();
            if (session.hasTransaction()) {
                key.setWrapperReference((BigDecimal) keyGen.generateKey(new KeyGenerateEvent(dao, jdbcWrapper, null)));
            } else {

                // Without an open transaction, the key is generated inside one started on the
                // top-most handle, so the number is always taken within a transaction.
                session.getTopMostHandle().execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        key.setWrapperReference((BigDecimal) keyGen.generateKey(new KeyGenerateEvent(dao, finalJdbcWrapper, null)));
                    }
                });
            }

            return key.getWrapperReference();
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public static boolean permiteAlteracaoNotaConfirmada(DynamicVO cabVO) throws Exception {
        EntityFacade dwfEntiyEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO usuVO = (DynamicVO) dwfEntiyEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{AuthenticationInfo.getCurrent().getUserID()});
        String contaAcesso = StringUtils.getEmptyAsNull(usuVO.asString("CONTACESSO"));

        if (!"S".equals(cabVO.asString("TipoOperacao.ALTNFCONF"))) {
            // A change is allowed when the operation type sets ALTNFCONF to S or the current
            // user's CONTACESSO contains A.
            if ((contaAcesso == null) || (contaAcesso.indexOf("A") <= -1)) {
                return false;
            }
        }
        return true;
    }

    public static boolean permiteExclusao(DynamicVO cabVO) throws Exception {
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        boolean ehCupomFiscal = ehCupomFiscal(cabVO.asBigDecimal("NUNOTA"));
        boolean podeExcluirCTe = (ehCTE(cabVO)) && (podeAlterarCTe(cabVO));

        // A note counts as generated only when it is released (L) and numbered, is either a fiscal
        // coupon or has ATUALLIVFIS set and not N, and is not a CT-e that may still be changed.
        boolean foiGerado = ("L".equals(cabVO.asString("STATUSNOTA")))
                && (cabVO.asInt("NUMNOTA") != 0)
                && ((ehCupomFiscal) || ((StringUtils.getEmptyAsNull(topVO.asString("ATUALLIVFIS")) != null)
                && (!"N".equals(topVO.asString("ATUALLIVFIS")))))
                && (!podeExcluirCTe);

        // Notes that were not generated can always be deleted. Generated ones can be deleted only
        // when they are not a cancellation case below.
        if (!foiGerado) {
            return true;
        }

        String topAtualLivFis = topVO.asString("ATUALLIVFIS");
        String baseNumeracao = topVO.asString("BASENUMERACAO");
        // && binds tighter than ||, so the E and V tests only pair with each other. The "S-A"
        // substring test accepts "S" or "A".
        boolean ehCancelamento = (ehCupomFiscal) || ("S-A".indexOf(topAtualLivFis) > -1) || ("E".equals(topAtualLivFis)) && ("V".equals(baseNumeracao));
        return !ehCancelamento;
    }

    public static boolean podeAlterarNFSe(DynamicVO cabVO) {
        String statusCab = cabVO.asString("STATUSNFSE");
        if (statusCab == null) {
            return true;
        }
        // Only map keys matter here; values are never read.
        return STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE.containsKey(statusCab) == false;
    }

    public static boolean podeAlterarNFe(DynamicVO cabVO) {
        String statusCab = cabVO.asString("STATUSNFE");
        if (statusCab == null) {
            return true;
        }
        return STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.containsKey(statusCab) == false;
    }

    public static boolean podeAlterarCTe(DynamicVO cabVO) {
        String statusCab = cabVO.asString("STATUSCTE");
        if (statusCab == null) {
            return true;
        }

        // The CT-e status is checked against the NF-e blocked map, not a separate one. TPEMISCTE 5
        // also blocks changes.
        boolean tipoEnvioPermitido = STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.containsKey(statusCab) == false;

        if (tipoEnvioPermitido && cabVO.asInt("TPEMISCTE") != 5) {
            return true;
        }
        return false;
    }

    /**
     * maximoMinimo 0 returns the largest day count, never below 0. Any other value returns the
     * smallest positive count; in that mode zero-day installments are counted as à vista and
     * negative ones are skipped. An empty collection returns 0.
     */
    public static int prazoMaxMin(DynamicVO cabVO, Collection<DadosParcela> dados, int maximoMinimo) throws Exception {
        int result = 0;
        int dias = 0;
        int parcelasAVista = 0;
        boolean paramTransfVenc = (Boolean) MGECoreParameter.getParameter("com.transf.venc.fimsemfer");
        Timestamp datBase = dataBaseVencimento(cabVO);
        Timestamp datVenc = null;

        //retorno não utilizado
        EntityFacadeFactory.getDWFFacade();

        for (DadosParcela dadosParcela : dados) {
            // Due dates pass through vctAjustado only when com.transf.venc.fimsemfer is on.
            if (paramTransfVenc)
                datVenc = vctAjustado(dadosParcela.dtVenc, maximoMinimo);
            else
                datVenc = dadosParcela.dtVenc;

            dias = TimeUtils.getDifference(datVenc, datBase);

            if (maximoMinimo == 0) {
                if (dias > result)
                    result = dias;
            } else if (dias > 0) {
                if ((result == 0) || (dias < result))
                    result = dias;
            } else if (dias == 0) {
                parcelasAVista++;
            }
        }

        // This fails only for a minimum request (1) with several installments that are all à
        // vista. A single à vista installment returns 0.
        if ((maximoMinimo == 1) && (dados.size() > 1) && (parcelasAVista == dados.size())) {
            throw new Exception("Impossível calcular prazo mínimo, pois todas as parcelas são à vista.");
        }

        return result;
    }

    /**
     * Loads the note's TGFFIN installments and uses only DTVENC and VLRDESDOB, with a null value
     * read as zero. Unlike prazoMedio, no DESDOBDUPL filter is applied and DTPRAZO is not read.
     */
    public static int prazoMaxMin(DynamicVO cabVO, EntityFacade dwfEntityFacade, int maximoMinimo) throws Exception {
        Collection<DadosParcela> dados = new ArrayList<>();
        StringBuffer quePrzMed = new StringBuffer();

        quePrzMed.append("SELECT F.VLRDESDOB, F.DTNEG, F.DTVENC, C.DTFATUR, C.TIPMOV ");
        quePrzMed.append("FROM TGFFIN F, TGFCAB C ");
        quePrzMed.append("WHERE F.NUNOTA = ? ");
        quePrzMed.append("AND C.NUNOTA = F.NUNOTA ");

        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);

            sql.addParameter(cabVO.asBigDecimal("NUNOTA"));
            ResultSet rset = sql.executeQuery(quePrzMed);

            while (rset.next()) {
                DadosParcela dadosParcela = new DadosParcela();

                dadosParcela.dtVenc = rset.getTimestamp("DTVENC");
                dadosParcela.valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));

                dados.add(dadosParcela);
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return prazoMaxMin(cabVO, dados, maximoMinimo);
    }

    /**
     * Average term in days, weighted by installment value: 100 due in 30 days and 300 due in 60
     * days give (3000 + 18000) / 400 = 52.5, returned as 52.
     */
    public static int prazoMedio(DynamicVO cabVO, Collection<DadosParcela> dados) throws Exception {
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal totalDias = BigDecimal.ZERO;
        boolean paramTransfVenc = (Boolean) MGECoreParameter.getParameter("com.transf.venc.fimsemfer");
        int dias = 0;
        Timestamp datBase = dataBaseVencimento(cabVO);
        Timestamp datVenc = null;

        //retorno não utilizado
        EntityFacadeFactory.getDWFFacade();

        for (DadosParcela dadosParcela : dados) {
            if (paramTransfVenc) {
                // With the parameter on, an explicit DTPRAZO wins over the adjusted due date; with
                // it off, DTPRAZO is ignored.
                if (dadosParcela.dtPrazo != null) {
                    datVenc = dadosParcela.dtPrazo;
                } else {
                    datVenc = vctAjustado(dadosParcela.dtVenc, 0);
                }
            } else {
                datVenc = dadosParcela.dtVenc;
            }
            dias = TimeUtils.getDifference(datVenc, datBase);

            total = total.add(dadosParcela.valor);
            totalDias = totalDias.add(dadosParcela.valor.multiply(BigDecimal.valueOf(dias), mathCtx));
        }

        // A zero or negative total returns 0 instead of dividing by zero.
        if (total.doubleValue() > 0) {
            // Weighted average rounded to one decimal with mode 0 (ROUND_UP), then truncated by
            // intValue: 52.5 gives 52, while 52.91 becomes 53.0 and gives 53.
            return totalDias.divide(total, mathCtx).setScale(1, 0).intValue();
        } else {
            return 0;
        }
    }

    public static int prazoMedio(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
        StringBuffer quePrzMed = new StringBuffer();

        quePrzMed.append("SELECT F.VLRDESDOB, F.DTNEG, F.DTVENC, C.DTFATUR, C.TIPMOV, F.DTPRAZO ");
        quePrzMed.append("FROM TGFFIN F, TGFCAB C ");
        quePrzMed.append("WHERE F.NUNOTA = ? ");
        quePrzMed.append("AND C.NUNOTA = F.NUNOTA ");
        // Installments with DESDOBDUPL K or F are left out of the average; a null DESDOBDUPL is
        // kept.
        quePrzMed.append("AND (F.DESDOBDUPL IS NULL OR F.DESDOBDUPL NOT IN ('K', 'F')) ");

        Collection<DadosParcela> dados = new ArrayList<>();

        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);

            sql.addParameter(cabVO.asBigDecimal("NUNOTA"));
            ResultSet rset = sql.executeQuery(quePrzMed);

            while (rset.next()) {
                DadosParcela dadosParcela = new DadosParcela();

                dadosParcela.dtVenc = rset.getTimestamp("DTVENC");
                dadosParcela.dtPrazo = rset.getTimestamp("DTPRAZO");
                dadosParcela.valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));

                dados.add(dadosParcela);
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return prazoMedio(cabVO, dados);
    }

    public static void preparaAtualizaoEstoqueTerceirosItemNota(DynamicVO itemVO, BigDecimal codParc, String atualEstTerc, EntityFacade dwfEntityFacade) throws Exception {
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queEstTerc = new NativeSql(jdbcWrapper);
            queEstTerc.loadSql(ComercialUtils.class, "queEstTerc.sql");

            queEstTerc.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
            queEstTerc.setNamedParameter("CODEMP", itemVO.asBigDecimal("CODEMP"));
            queEstTerc.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
            queEstTerc.setNamedParameter("CONTROLE", trimControleEstoque(itemVO.asString("CONTROLE")));
            queEstTerc.setNamedParameter("CODPARC", codParc);

            ResultSet rset = queEstTerc.executeQuery();

            // Forcing is checked only when the origin-local query finds no row.
            if ((rset.next()) || (forcarAtualizacaoEstoqueTerceiro(dwfEntityFacade, itemVO))) {
                itemVO.setProperty("TERCEIROS", "S");
                itemVO.setProperty("ATUALESTTERC", atualEstTerc);
            } else {
                // The second try keeps the other parameters and swaps only the local to
                // CODLOCALTERC.
                queEstTerc.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALTERC"));
                rset = queEstTerc.executeQuery();

                if (rset.next()) {
                    itemVO.setProperty("TERCEIROS", "S");
                    itemVO.setProperty("ATUALESTTERC", atualEstTerc);
                } else {
                    // Neither query matched, so both flags are N whatever atualEstTerc says.
                    itemVO.setProperty("TERCEIROS", "N");
                    itemVO.setProperty("ATUALESTTERC", "N");
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    private static boolean forcarAtualizacaoEstoqueTerceiro(EntityFacade dwfEntityFacade, DynamicVO itemVO) throws Exception {
        // An item without a saved note number, null or zero, is never forced.
        if ((itemVO == null) || (itemVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) == 0)) {
            return false;
        }

        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});

        String usoProd = getUsoProd(itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV"));

        // Third-party stock is forced when the product use for this movement type is T.
        return "T".equals(usoProd);
    }
}
