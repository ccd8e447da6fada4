package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.TreeNavigator;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class ComercialUtils {

    /**
     * Retorna o código de usuário do vendedor; caso nenhum usuário tenha o vendedor cadastrado,
     * busca o usuário vinculado ao parceiro do vendedor.
     */
    public static BigDecimal getUsuarioFromVendedor(BigDecimal codVend)
            throws Exception {
        JdbcWrapper jdbcWrapper = null;
        BigDecimal codUsu = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // A seller linked directly on a user wins. If several users carry it, whichever the finder
        // returns first is used.
        Collection usuarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "this.CODVEND = ?", codVend));

        if (!usuarios.isEmpty()) {
            DynamicVO usuarioVO = (DynamicVO) usuarios.iterator().next();
            return usuarioVO.asBigDecimal("CODUSU");
        }

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT");
            sql.appendSql(" \tUSU.CODUSU");
            sql.appendSql(" FROM");
            sql.appendSql(" \tTSIUSU USU");
            sql.appendSql(" \tINNER JOIN TGFVEN VEN ON (VEN.CODPARC = USU.CODPARC)");
            sql.appendSql(" WHERE");
            sql.appendSql(" \tVEN.CODVEND = ? AND");
            // Users whose CODPARC is zero are left out, so the partner fallback never links them.
            // Returns null when neither path finds a user.
            sql.appendSql(" \tUSU.CODPARC > 0");

            sql.addParameter(codVend);

            ResultSet rs = sql.executeQuery();

            if (rs.next()) {
                codUsu = rs.getBigDecimal("CODUSU"); 
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return codUsu;
    }

    public static BigDecimal getValorEntrada(BigDecimal nuNota) throws Exception {

        JdbcWrapper jdbcWrapper = null;
        StringBuffer queEntrada = new StringBuffer();

        queEntrada.append("SELECT VLRDESDOB, DESDOBRAMENTO ");
        queEntrada.append("FROM TGFFIN ");
        // The entry installment is the one due on the negotiation date. With several, the lowest
        // DESDOBRAMENTO is taken. Returns zero when there is none or its value is null.
        queEntrada.append("WHERE DTNEG = DTVENC ");
        queEntrada.append("AND NUNOTA = ? ");
        queEntrada.append("ORDER BY DESDOBRAMENTO ");
        
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.addParameter(nuNota);
            ResultSet rset = sql.executeQuery(queEntrada);
            
            if(rset.next()){
                return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));
            }else{
                return BigDecimalUtil.ZERO_VALUE;
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public static BigDecimal getVendedorUsuLogado(BigDecimal codUsuLoagado) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        BigDecimal codVend = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLoagado});

        // A null or zero CODVEND on the user means "no seller"; the seller linked to the user's
        // partner is then looked up. Returns null when there is none.
        if (usuVO.asInt("CODVEND") != 0) {
            return usuVO.asBigDecimal("CODVEND");
        }

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT");
            sql.append(" \tVEN.CODVEND");
            sql.append(" FROM");
            sql.append(" \tTSIUSU USU");
            sql.append(" \tINNER JOIN TGFVEN VEN ON (VEN.CODPARC = USU.CODPARC)");
            sql.append(" WHERE");
            sql.append(" \tUSU.CODUSU = ? AND");
            sql.append(" \tUSU.CODPARC > 0");

            PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

            pstm.setBigDecimal(1, codUsuLoagado);

            ResultSet rs = pstm.executeQuery();

            if (rs.next()) {
                codVend = rs.getBigDecimal(1);
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return codVend;
    }

    /**
     * The given connection belongs to the caller and is not closed here; only the statement and
     * result set are released.
     */
    public static BigDecimal getCodRegVendedorUsuLogado(JdbcWrapper jdbc, BigDecimal codUsuLogado) throws Exception{
        BigDecimal codReg = null;

        BigDecimal codVend = getVendedorUsuLogado(codUsuLogado);

        // Null when the user resolves to no seller, or the seller row is not found.
        if(BigDecimalUtil.getValueOrZero(codVend).compareTo(BigDecimal.ZERO) != 0){

            NativeSql queRegiao = null;

            try{
                queRegiao = new NativeSql(jdbc);

                queRegiao.appendSql("SELECT CODREG FROM TGFVEN WHERE CODVEND = :CODVEND");
                queRegiao.setNamedParameter("CODVEND", codVend);

                ResultSet rs = null;

                try{
                    rs = queRegiao.executeQuery();

                    if(rs.next()){
                        codReg = rs.getBigDecimal("CODREG");
                    }
                }finally {
                    JdbcUtils.closeResultSet(rs);
                }

            }finally {
                NativeSql.releaseResources(queRegiao);
            }
        }

        return codReg;
    }

    public static Collection<BigDecimal> getVendedoresRestricaoParceiro(BigDecimal codUsuLogado) throws Exception {

        DynamicVO usuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", codUsuLogado);

        Collection<BigDecimal> vendedores = new ArrayList();

        // Without RESTRINGECART = 'S', or when no seller can be resolved, the result is empty.
        if ("S".equals(usuarioVO.asString("RESTRINGECART"))) {
            BigDecimal codVend = usuarioVO.asBigDecimalOrZero("CODVEND");

            if (codVend.intValue() == 0) {
                codVend = getVendedorUsuLogado(codUsuLogado);
            }

            if (codVend != null && codVend.intValue() > 0) {
                // The seller itself comes first, followed by its subordinates. The root is not
                // repeated because getVendedoresSubordinados leaves it out.
                vendedores.add(codVend);
                vendedores.addAll(getVendedoresSubordinados(codVend));
            }
        }

        return vendedores;
    }

    /**
     * Collects every node of the seller tree except the node whose ID equals codVendedor. The
     * HashSet keeps each seller once, even if it appears at several points in the tree.
     */
    public static Collection<BigDecimal> getVendedoresSubordinados(final BigDecimal codVendedor) throws Exception {
        DefaultTreeNode rootNode = getArvoreVendedores(codVendedor);

        final Collection<BigDecimal> vendedores = new HashSet();
        TreeNavigator treeNavigator = new TreeNavigator(new TreeNavigator.NodeVisitor() {
            @Override
            public void visitNode(DefaultTreeNode node, List path, int nivel) {
                if (node.getNodeId().equals(codVendedor))
                    return;

                vendedores.add(node.getNodeId());
            }
        });

        treeNavigator.navigate(rootNode);

        return vendedores;
    }

    public static Collection<BigDecimal> getVendedoresGerentes() throws Exception {

        JdbcWrapper jdbc = null;

        try{
            Collection<BigDecimal> result = new ArrayList();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT");
            sql.appendSql(" V.CODVEND");
            sql.appendSql(" FROM TGFVEN V");
            // Active sellers of type 'G' only, in no set order.
            sql.appendSql(" WHERE V.TIPVEND = 'G' ");
            sql.appendSql(" AND V.ATIVO = 'S' ");

            ResultSet rset = sql.executeQuery();

            while(rset.next())
                result.add(rset.getBigDecimal(1));

            return result;

        }finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Obtém os códigos dos vendedores subordinados aos times que este usuário gerencia
     */
    public static Collection<BigDecimal> getVendedoresSubordinadosGerenteServicos(BigDecimal codUsu) throws Exception {
        JdbcWrapper jdbc = null;

        try{
            Collection<BigDecimal> result = new ArrayList();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT");
            sql.appendSql(" V.CODVEND");
            sql.appendSql(" FROM TSIUSU U");
            sql.appendSql(" INNER JOIN TGFVEN V ON (");
            // Each related user is mapped to one seller: its own CODVEND when above zero,
            // otherwise the seller of its partner when CODVEND is zero and the partner is set. A
            // null CODVEND matches neither branch, so that user adds nothing.
            sql.appendSql("    \t\t   (U.CODVEND > 0 AND V.CODVEND = U.CODVEND) OR (U.CODVEND = 0 AND V.CODPARC = U.CODPARC AND U.CODPARC > 0)");
            sql.appendSql(" )");
            sql.appendSql(" WHERE");
            sql.appendSql(" U.CODUSU IN (");
            // Related users come from TCSRUS rows of type 'G' where the given user is the CODUSU
            // side.
            sql.appendSql("    SELECT RUS.CODUSUREL FROM TCSRUS RUS");
            sql.appendSql("    INNER JOIN TSIUSU USU ON (USU.CODUSU = RUS.CODUSU)");
            sql.appendSql("    WHERE");
            sql.appendSql("    RUS.TIPO = 'G' AND");
            sql.appendSql("    RUS.CODUSU = :CODUSU");
            sql.appendSql(")");

            sql.setNamedParameter("CODUSU", codUsu);

            ResultSet rset = sql.executeQuery();

            while(rset.next())
                result.add(rset.getBigDecimal(1));

            return result;

        }finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Retorna o valor total dos itens que sao bonificação
     * @param nuNota numero unico da nota
     * @return vlr bonificacao
     */
    public static double getVlrBonificacao(BigDecimal nuNota) throws  Exception{

        boolean separarItemCab = (Boolean) MGECoreParameter.getParameter("com.separa.itens.nota.faturamento");

        // When items are not split by the preference, bonus items are not counted at all.
        if (!separarItemCab) return 0;

        JdbcWrapper jdbcWrapper = null;

        try{
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            StringBuffer query = new StringBuffer();

            // Per item: VLRTOT + VLRIPI + VLRSUBST - VLRDESC, e.g. 100 + 10 + 5 - 15 = 100. A row
            // with any null column yields null and SUM skips it.
            query.append("SELECT SUM(VLRTOT + VLRIPI + VLRSUBST - VLRDESC) ");
            query.append("FROM TGFITE ");
            query.append("WHERE NUNOTA = ? ");
            query.append("AND USOPROD IN ('F','B') ");

            NativeSql queSumBonif = new NativeSql(jdbcWrapper);

            queSumBonif.addParameter(nuNota);

            ResultSet rset = queSumBonif.executeQuery(query);

            double total = 0;

            if(rset.next()){
                // SUM over no rows is SQL NULL, and getDouble returns 0 for it, so a note with no
                // such items gives 0.
                total = rset.getDouble(1);
            }

            return total;

        }finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

    }

    /**
     * Recupera o valor dos itens terceiros
     * @param cabVO cabeçalho da nota
     * @return soma com descontos de itens terceiro
     */
    public static double getVlrItensTerc(DynamicVO cabVO) throws Exception {


        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

        // Runs only when the operation type does not post third-party items to finance but does
        // not set ATUALESTTERC to 'N' (null counts as not 'N').
        if ("N".equals(topVO.asString("ATUALFINTERC")) && !"N".equals(topVO.asString("ATUALESTTERC"))) {
            JdbcWrapper jdbcWrapper = null;
            try {
                jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                NativeSql sql = new NativeSql(jdbcWrapper);

                // Per item: VLRTOT + VLRIPI - VLRDESC - VLRREPRED, e.g. 200 + 20 - 10 - 30 = 180.
                // Only rows with SEQUENCIA above zero are summed.
                sql.appendSql("SELECT SUM(VLRTOT + VLRIPI - VLRDESC - VLRREPRED) as SOMA ");
                sql.appendSql("FROM TGFITE ");
                sql.appendSql("WHERE NUNOTA = ? ");
                sql.appendSql("AND SEQUENCIA > 0 ");
                sql.appendSql("AND TERCEIROS = 'S' ");

                sql.addParameter((Object) cabVO.getProperty("NUNOTA"));

                ResultSet rset = sql.executeQuery();

                if (rset.next()) {
                    return rset.getDouble("SOMA");
                }

            } finally {
                JdbcWrapper.closeSession(jdbcWrapper);
            }
        }

        return 0;
    }

    public static void inicializaCODCTABCOINT(DynamicVO finVO, DynamicVO cabVO, DynamicVO ppgVO) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO tpvVO;

        final String nomeFunction = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mgecom.nome.procedure.para.buscar.conta.padrao"));

        if (nomeFunction != null) {
            BigDecimal codCtaBcoInt = execFuncBuscaContaBanco(nomeFunction, cabVO.asBigDecimal("NUNOTA"));
            // A null or zero result leaves the title's account as it was.
            if (BigDecimalUtil.getValueOrZero(codCtaBcoInt).compareTo(BigDecimal.ZERO) != 0) {
                DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codCtaBcoInt});
                finVO.setProperty("CODCTABCOINT", codCtaBcoInt);
                finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));
            }
        }

        // Any preset account, including one just returned by the configured function, is dropped
        // when it is exclusive to another company, so the default lookup below runs again for this
        // title.
        if (finVO.asInt("CODCTABCOINT") != 0) {
            DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{finVO.getProperty("CODCTABCOINT")});
            if ("S".equals(contaBancaria.asString("EXCLUSIVA")) && finVO.asInt("CODEMP") != contaBancaria.asInt("CODEMP")) {
                finVO.setProperty("CODCTABCOINT", null);
                finVO.setProperty("CODBCO", null);
            }
        }

        /**
         * Obtendo a conta bancaria padrão
         */
        if (finVO.asInt("CODCTABCOINT") == 0) {

            // Priority for the default account: the payment type's account, then the
            // com.conta.padrao.financeiro preference, then the partner's account, then a search
            // among bank accounts.
            if (ppgVO.asInt("CODCTABCOINT") == 0) {
                // Se a conta bancária não foi preenchida na forma de
                // pagamento, buscar o valor da preferência com.conta.padrao.financeiro.
                BigDecimal contaPadraoFin = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.conta.padrao.financeiro"));

                if (contaPadraoFin.intValue() != 0) {
                    DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{contaPadraoFin});
                    finVO.setProperty("CODCTABCOINT", contaPadraoFin);
                    finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));
                } else {

                    DynamicVO parVO = cabVO.asDymamicVO("Parceiro");
                    tpvVO = cabVO.asDymamicVO("TipoNegociacao");

                    if (parVO.getProperty("CODCTABCOINT") != null) {
                        finVO.setProperty("CODCTABCOINT", parVO.getProperty("CODCTABCOINT"));

                        DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{parVO.getProperty("CODCTABCOINT")});
                        finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));

                        /**
                         * A conta do parceiro puxada no cab não é da mesma empresa e ela e de uso exclusivo, ou seja, ela não pode ser usada em outra
                         * empresa diferente da original cadastrada, neste caso iremos limpar a conta bancaria, pois ela devera ser buscada de outra forma
                         * abaixo.
                         */
                        if (finVO.asInt("CODEMP") != contaBancaria.asInt("CODEMP") && "S".equals(contaBancaria.asString("EXCLUSIVA"))) {
                            // Only the account is cleared here; CODBCO keeps the partner account's
                            // bank, so the check at 438 then takes the else branch and looks for a
                            // boleto default account of that same bank.
                            finVO.setProperty("CODCTABCOINT", null);
                        }
                    }

                    if (finVO.asInt("CODCTABCOINT") == 0) {

                        /**
                         * Normaliza o EMITEBOLETA do tipo de negociação para S ou N, valor usado no finder
                         * e na consulta abaixo.
                         */
                        String emiteBoletaTpv = "S-N".indexOf(tpvVO.asString("EMITEBOLETA")) > -1 ? "S" : "N";

                        if (finVO.asInt("CODBCO") == 0) {

                            // With no bank known, only active accounts exclusive to the title's
                            // company with a matching EMITEBOLETA are candidates.
                            FinderWrapper contasFinder = new FinderWrapper("ContaBancaria", "this.CODEMP = ? AND this.EXCLUSIVA = 'S' AND this.EMITEBOLETA = ? AND this.ATIVA = 'S'", new Object[]{finVO.getProperty("CODEMP"), emiteBoletaTpv});
                            Collection<DynamicVO> contas = dwfEntityFacade.findByDynamicFinderAsVO(contasFinder);

                            if (!contas.isEmpty()) {

                                boolean hasContaPadraoEmissao = false;

                                // An account flagged CTADEFEMIBOL wins; otherwise the first one
                                // the finder returns is used.
                                for (DynamicVO contaBancaria : contas) {

                                    if ("S".equals(contaBancaria.asString("CTADEFEMIBOL"))) {
                                        finVO.setProperty("CODCTABCOINT", contaBancaria.getProperty("CODCTABCOINT"));
                                        finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));
                                        hasContaPadraoEmissao = true;
                                        break;
                                    }
                                }

                                if (!hasContaPadraoEmissao) {
                                    DynamicVO contaBancaria = contas.iterator().next();
                                    finVO.setProperty("CODCTABCOINT", contaBancaria.getProperty("CODCTABCOINT"));
                                    finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));
                                }

                                // When no account matches, CODCTABCOINT stays empty and no error
                                // is raised.
                                return;
                            }
                        } else {

                            NativeSql queBuscaCODCTABCOINT = new NativeSql(dwfEntityFacade.getJdbcWrapper());

                            queBuscaCODCTABCOINT.appendSql(" SELECT X.* FROM ( ");
                            queBuscaCODCTABCOINT.appendSql(" \tSELECT ");
                            queBuscaCODCTABCOINT.appendSql("   \t  CODCTABCOINT, ");
                            queBuscaCODCTABCOINT.appendSql("  \t\t  EXCLUSIVA, ");
                            /**
                             * Ordena primeiro as contas exclusivas da empresa, depois as compartilhadas da empresa e
                             * por fim as compartilhadas de outras empresas (ordem decrescente).
                             */
                            queBuscaCODCTABCOINT.appendSql("   \t  (CASE WHEN CODEMP = :CODEMP THEN 1 ELSE 0 END) AS ORDEM ");
                            queBuscaCODCTABCOINT.appendSql(" \tFROM TSICTA ");
                            queBuscaCODCTABCOINT.appendSql(" \tWHERE ");
                            queBuscaCODCTABCOINT.appendSql("   \t  CODBCO = :CODBCO ");
                            queBuscaCODCTABCOINT.appendSql("\t\t  AND CTADEFEMIBOL = 'S' ");
                            queBuscaCODCTABCOINT.appendSql("     \t  AND (CODEMP = :CODEMP OR EXCLUSIVA = 'N') ");
                            queBuscaCODCTABCOINT.appendSql(" \t      AND EMITEBOLETA = :EMITEBOLETA ");
                            queBuscaCODCTABCOINT.appendSql(" \t      AND ATIVA = 'S' ");
                            queBuscaCODCTABCOINT.appendSql(" ) X ");
                            queBuscaCODCTABCOINT.appendSql(" ORDER BY EXCLUSIVA DESC, ORDEM DESC ");

                            queBuscaCODCTABCOINT.setNamedParameter("CODBCO", finVO.asBigDecimal("CODBCO"));
                            queBuscaCODCTABCOINT.setNamedParameter("CODEMP", finVO.asBigDecimal("CODEMP"));
                            queBuscaCODCTABCOINT.setNamedParameter("EMITEBOLETA", emiteBoletaTpv);

                            ResultSet rsBuscaCODCTABCOINT = null;
                            try {
                                rsBuscaCODCTABCOINT = queBuscaCODCTABCOINT.executeQuery();

                                // Only the top row is taken. CODBCO is left unchanged because
                                // every candidate row already has that bank.
                                if (rsBuscaCODCTABCOINT.next()) {
                                    finVO.setProperty("CODCTABCOINT", rsBuscaCODCTABCOINT.getBigDecimal("CODCTABCOINT"));
                                }
                            } finally {
                                NativeSql.releaseResources(queBuscaCODCTABCOINT);
                                JdbcUtils.closeResultSet(rsBuscaCODCTABCOINT);
                            }

                        }

                    }

                }

            } else {
                finVO.setProperty("CODCTABCOINT", ppgVO.getProperty("CODCTABCOINT"));

                DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{ppgVO.getProperty("CODCTABCOINT")});

                finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));
            }

        }

    }

    private static BigDecimal execFuncBuscaContaBanco(String nomeFunc, BigDecimal nunota) {
        JdbcWrapper jdbc = null;
        NativeSql nativeSql = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            nativeSql = new NativeSql(jdbc);
            // The result column is aliased CODCTABCOINT in both query forms, so line 542 reads it
            // the same way.
            String strQuery = String.format("SELECT %s(%s) AS CODCTABCOINT FROM DUAL", nomeFunc, nunota);

            // Dialeto sem DUAL: qualifica a função com o usuário da conexão
            if (jdbc.getDialect() == 1) {
                DatabaseMetaData dbmd = jdbc.getConnection().getMetaData();
                strQuery = String.format("SELECT %s.%s(%s) AS CODCTABCOINT", dbmd.getUserName(), nomeFunc, nunota);
            }

            ResultSet rs = nativeSql.executeQuery(strQuery);

            if (rs.next()) {
                return rs.getBigDecimal("CODCTABCOINT");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            NativeSql.releaseResources(nativeSql);
            JdbcWrapper.closeSession(jdbc);
        }
        // Zero, not null, means "nothing found", matching the zero test at 380.
        return BigDecimal.ZERO;
    }

}
