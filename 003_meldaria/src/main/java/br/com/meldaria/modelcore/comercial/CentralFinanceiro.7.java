package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralFinanceiro {
    private DynamicVO cabVO;
    private DynamicVO oldCabVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;
    private EntityFacade dwfEntityFacade;
    private int paramCodBcoPadrao;
    private int paramContaPadraoFinanceiro;

    private boolean umaNotaPorPedido;

    private Map financeirosExcluidos;

    /**
     * Método que gera o financeiro do VO passado por parâmetro
     *
     * @param finVO -
     * @param ppgVO -
     * @param recDesp - 1 - receita 2 - despesa
     * @param provisao - S: Provisório N: Definitivo
     * @param codUsuLogado -
     * @param valorDesdobFormula -
     * @throws Exception -
     */
    private void popularFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp, String provisao, BigDecimal codUsuLogado, Double valorDesdobFormula) throws Exception {
        finVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));

        finVO.setProperty("CODEMP", ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, cabVO));

        finVO.setProperty("NUMNOTA", cabVO.getProperty("NUMNOTA"));
        finVO.setProperty("SERIENOTA", cabVO.getProperty("SERIENOTA"));
        finVO.setProperty("DTNEG", cabVO.getProperty("DTNEG"));
        if (finVO.getProperty("CODCENCUS") == null) {
            finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
        }
        if (finVO.getProperty("CODNAT") == null) {
            finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
        }
        if (finVO.getProperty("CODPROJ") == null) {
            finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
        }
        if (cabVO.getProperty("DTENTSAI") == null) {
            finVO.setProperty("DTENTSAI", null);
        } else {
            finVO.setProperty("DTENTSAI", cabVO.getProperty("DTENTSAI"));
        }
        finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(cabVO.asTimestamp("DTMOV"), cabVO.asBigDecimal("HRMOV")));
        if (!"D".equals(ppgVO.asString("TIPOPAR"))) {
            finVO.setProperty("CODPARC", ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO));
        } else {
            finVO.setProperty("CODPARC", cabVO.getProperty("CODPARC"));
        }
        // The contact carries over only when the installment's partner is the note's partner.
        if (finVO.asInt("CODPARC") == cabVO.asInt("CODPARC")) {
            finVO.setProperty("CODCONTATO", cabVO.getProperty("CODCONTATO"));
        } else {
            finVO.setProperty("CODCONTATO", null);
        }
        finVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
        finVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
        finVO.setProperty("CODVEND", cabVO.getProperty("CODVEND"));
        finVO.setProperty("CODMOEDA", cabVO.getProperty("CODMOEDA"));
        finVO.setProperty("VLRMOEDA", cabVO.getProperty("VLRMOEDA"));
        finVO.setProperty("ORDEMCARGA", cabVO.getProperty("ORDEMCARGA"));
        finVO.setProperty("NUMCONTRATO", cabVO.getProperty("NUMCONTRATO"));

        // "I" applies to revenue and to TIPMOV D; everything else gets "A".
        if ((recDesp == 1) || ("D".equals(cabVO.asString("TIPMOV")))) {
            finVO.setProperty("TIPMARCCHEQ", "I");
        } else {
            finVO.setProperty("TIPMARCCHEQ", "A");
        }

        finVO.setProperty("CODUSU", codUsuLogado);
        finVO.setProperty("PROVISAO", provisao);

        // A definitive installment on a note not in status L gets RECDESP 0.
        if (("L".equals(cabVO.asString("STATUSNOTA"))) || (!"N".equals(provisao))) {
            finVO.setProperty("RECDESP", BigDecimal.valueOf(recDesp));
        } else {
            finVO.setProperty("RECDESP", BigDecimal.ZERO);
        }

        finVO.setProperty("ORIGEM", "E");

        if (("4".equals(cabVO.asString("TIPMOV")))) {
            finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
            finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
            finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
        }


        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO financeiroVO = null;
        // Sequence 0 never looks up a previous financial. The search uses ABS(SEQUENCIA) because
        // formula-based installments are stored with a negative SEQUENCIA. It also excludes rows
        // whose DESDOBDUPL is M, V, F, K or T.
        if (ppgVO.asInt("SEQUENCIA") != 0) {
            StringBuffer where = new StringBuffer();
            where.append(" this.NUNOTA = ? ");
            where.append(" AND this.NUNOTA <> 0 ");
            where.append(" AND this.NUFIN > 0 ");
            where.append(" AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");
            where.append(" AND ABS(this.SEQUENCIA) = ?");
            FinderWrapper financeiroFinder = new FinderWrapper("Financeiro", where.toString(), new Object[]{cabVO.getProperty("NUNOTA"), ppgVO.asBigDecimal("SEQUENCIA").abs()});
            Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(financeiroFinder);

            // When one note per order applies and nothing is found for this note, the financial
            // under the previous header's NUNOTA is used instead.
            if ((financeiros.isEmpty()) && (oldCabVO != null) && (umaNotaPorPedido)) {
                FinderWrapper financeiroFinderPed = new FinderWrapper("Financeiro", where.toString(), new Object[]{oldCabVO.getProperty("NUNOTA"), ppgVO.asBigDecimal("SEQUENCIA").abs()});
                financeiros = dwfFacade.findByDynamicFinderAsVO(financeiroFinderPed);
            }

            if (!financeiros.isEmpty()) {
                financeiroVO = (DynamicVO) financeiros.iterator().next();
            }

            if ((financeiroVO == null) && (financeirosExcluidos != null) && (!financeirosExcluidos.isEmpty())) {
                // The key is NUNOTA, an underscore and the absolute sequence, e.g. "1234_2".
                financeiroVO = (DynamicVO) financeirosExcluidos.get(cabVO.getProperty("NUNOTA") + "_" + ppgVO.asBigDecimal("SEQUENCIA").abs());
            }
        }

        // Classification, bank, title type and history come from the existing financial, so
        // regenerating keeps what was set there. This runs after the TIPMOV 4 block and overrides
        // it.
        if (financeiroVO != null) {
            finVO.setProperty("CODNAT", financeiroVO.getProperty("CODNAT"));
            finVO.setProperty("CODCENCUS", financeiroVO.getProperty("CODCENCUS"));
            finVO.setProperty("CODPROJ", financeiroVO.getProperty("CODPROJ"));

            finVO.setProperty("CODPROJ", financeiroVO.getProperty("CODPROJ"));
            finVO.setProperty("CODTIPTIT", financeiroVO.getProperty("CODTIPTIT"));
            finVO.setProperty("CODBCO", financeiroVO.getProperty("CODBCO"));
            finVO.setProperty("HISTORICO", financeiroVO.getProperty("HISTORICO"));
            if (financeiroVO.asInt("CODCTABCOINT") != 0) {
                finVO.setProperty("CODCTABCOINT", financeiroVO.getProperty("CODCTABCOINT"));
            }

            // permite recalcular a data de vencimento do financeiro gerado
            boolean recalcularVenc;
            // R always recalculates and M always keeps the date. Otherwise the session property
            // decides, defaulting to false.
            if ("R".equals(topVO.getProperty("TIPALTDTVENC"))) {
                recalcularVenc = true;
            } else if ("M".equals(topVO.getProperty("TIPALTDTVENC"))) { // caso "M" mantém a data ja existente no financeiro
                recalcularVenc = false;
            } else {
                recalcularVenc = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.checarfinanceiro.RecalcularVencimento", Boolean.FALSE);
            }
            /**
             * Verifica se venda é a prazo e se a data de vencimento pode ser alterada
             */
            if ("1-2".indexOf(StringUtils.getNullAsEmpty(ppgVO.asString("DIGVENDA"))) >= 0) {
                // The existing due date is kept only when it is not before DTNEG and recalculation
                // is off.
                if ((financeiroVO.getProperty("DTVENC") != null) && financeiroVO.asTimestamp("DTVENC").compareTo(cabVO.asTimestamp("DTNEG")) >= 0) {
                    if (!recalcularVenc) {
                        finVO.setProperty("DTVENC", financeiroVO.getProperty("DTVENC"));
                    }
                }
            }
        } else if (!"4".equals(cabVO.asString("TIPMOV"))) {
            finVO.setProperty("CODNAT", ppgVO.getProperty("CODNATPAD"));
            finVO.setProperty("CODCENCUS", ppgVO.getProperty("CODCENCUSPAD"));
            finVO.setProperty("CODPROJ", ppgVO.getProperty("CODPROJPAD"));
            finVO.setProperty("CODTIPTIT", ppgVO.getProperty("CODTIPTITPAD"));
            finVO.setProperty("CODBCO", ppgVO.getProperty("CODBCOPAD"));
            BigDecimal natDevolucao = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.natureza.padrao.devvendas"));
            // The return-sales nature replaces the default only for TIPMOV D and only when the
            // parameter is non-zero.
            if (("D".equals(cabVO.asString("TIPMOV"))) && (natDevolucao.intValue() != 0))
                finVO.setProperty("CODNAT", natDevolucao);
        }

        ComercialUtils.inicializaCODCTABCOINT(finVO, cabVO, ppgVO);

        String exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));
        if (exprFormula != null) {
            // avalia formula
            if (valorDesdobFormula == null) {
                valorDesdobFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));
            }
            // Formula-based installments get a negative SEQUENCIA. Example: formula 1000 with
            // PERCENTUAL 33.33 gives VLRDESDOB 333.30.
            finVO.setProperty("SEQUENCIA", BigDecimal.valueOf(Math.abs(ppgVO.asInt("SEQUENCIA")) * -1));
            finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valorDesdobFormula * ppgVO.asDouble("PERCENTUAL") / 100, 2));
        } else {
            finVO.setProperty("SEQUENCIA", BigDecimal.valueOf(Math.abs(ppgVO.asInt("SEQUENCIA"))));
            // Third-party item value is left out. Example: VLRNOTA 1000, third-party items 200 and
            // PERCENTUAL 50 give 400.00.
            finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded((cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO)) * ppgVO.asDouble("PERCENTUAL") / 100, 2));
            finVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(cabVO.asDouble("VLRVENDOR") * ppgVO.asDouble("PERCENTUAL") / 100, 2));
        }
        // atualiza o ID do contato no financeiro
        if (cabVO.getProperty("CODCONTATO") != null)
            finVO.setProperty("CODCONTATO", cabVO.getProperty("CODCONTATO"));
    }

    /**
     * Atualista informaçoes do financeiro que sao comuns tanto num insert como numa atualizacao
     *
     * @param finVO -
     * @param ppgVO -
     * @param recDesp - 1 - receita 2 - despesa
     * @param provisao - S: Provisório N: Definitivo
     * @param codUsuLogado -
     * @throws Exception -
     */
    private void ajustarFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp, String provisao, BigDecimal codUsuLogado) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        /**
         * verificar campo M2 para medicao de pecas
         */
        if(ComercialUtils.temM2()){
            JdbcWrapper jdbcWrapper = null;
            try{
                jdbcWrapper = dwfFacade.getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbcWrapper);
                sql.appendSql( "SELECT SUM(ITE.QTDNEG * CASE WHEN PRO.M3 IS NULL THEN 0 ELSE PRO.M3 END) " );
                sql.appendSql( "FROM TGFITE ITE " );
                sql.appendSql( ", TGFPRO PRO " );
                sql.appendSql( "WHERE ITE.NUNOTA = ? " );
                sql.appendSql( "AND ITE.CODPROD = PRO.CODPROD " );
                sql.appendSql( "AND ITE.SEQUENCIA > 0 " );
                sql.addParameter( finVO.getProperty( "NUNOTA" ) );
                ResultSet rset = sql.executeQuery();
                if( rset.next() ){
                    if(rset.getDouble( 1 ) == 0){
                        finVO.setProperty( "M2", BigDecimal.ZERO);
                    }
                    else{
                        // M2 is the installment's share of the note value times the sum of QTDNEG
                        // × product M3 over positive item sequences. Example: VLRDESDOB 300,
                        // VLRNOTA 1000 and a sum of 50 give 15.000000.
                        finVO.setProperty("M2",BigDecimalUtil.getRounded((finVO.asDouble("VLRDESDOB") / cabVO.asDouble( "VLRNOTA" ) * rset.getDouble(1)),6));
                    }
                }
            }
            finally{
                // This runs even when the query throws, so the session is always released.
                JdbcWrapper.closeSession(jdbcWrapper);
            }
        }

        if (finVO.asDouble("VLRVENDOR") < 0.0) {
            finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
        }

        // The default account and bank are set together, only when no account is set and a default
        // account is configured.
        if ((finVO.asInt("CODCTABCOINT") == 0) && (paramContaPadraoFinanceiro != 0)) {
            finVO.setProperty("CODCTABCOINT", BigDecimalUtil.valueOf(paramContaPadraoFinanceiro));
            finVO.setProperty("CODBCO", BigDecimalUtil.valueOf(paramCodBcoPadrao));
        }

        DynamicVO contaBancariaVO = null;
        try {
            // If the account is not found, the exclusivity check is skipped instead of failing.
            contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
                    "ContaBancaria", new Object[]{finVO.asBigDecimalOrZero("CODCTABCOINT")});
            // An exclusive account may only be used by its own company; any other company stops
            // generation.
            if ("S".equals(contaBancariaVO.asString("EXCLUSIVA"))) {
                if (contaBancariaVO.asInt("CODEMP") != finVO.asInt("CODEMP")) {
                    throw new IllegalStateException(String.format("A conta %s, é exclusiva da empresa %s.",
                            contaBancariaVO.asBigDecimal("CODCTABCOINT"),
                            contaBancariaVO.asInt("CODEMP")));
                }
            }
        } catch (FinderException e) {
        }

        // A due date before DTNEG is accepted only for TIPMOV C or O with the due date equal to
        // DTFATUR and SUBTIPOVENDA 1. It is then moved to DTNEG; every other case aborts.
        if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), finVO.asTimestamp("DTNEG")) < 0) {
            DynamicVO tpvVO = (DynamicVO) cabVO.asDymamicVO("TipoNegociacao");
            if ((("C".equals(cabVO.asString("TIPMOV"))) || ("O".equals(cabVO.asString("TIPMOV")))) && (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), cabVO.asTimestamp("DTFATUR")) == 0) && ("1".equals(tpvVO.asString("SUBTIPOVENDA")))) {
                finVO.setProperty("DTVENC", finVO.getProperty("DTNEG"));
            } else {
                throw new IllegalStateException("A data de vencimento deve ser maior ou igual a data de negociação.");
            }
        }

        // With this parameter on, the note's center, nature and project overwrite every other
        // source.
        if ((Boolean) MGECoreParameter.getParameter("com.usa.cr.prj.nat.nota")) {
            finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
            finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
            finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
        } else {
            DynamicVO vendVO;
            // The cost center falls back in order: seller default, then user default, then the
            // note.
            if ((finVO.asInt("CODVEND") > 0) && (finVO.asLong("CODCENCUS") == 0)) {
                vendVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[]{finVO.getProperty("CODVEND")});

                finVO.setProperty("CODCENCUS", vendVO.getProperty("CODCENCUSPAD"));
            }

            if (finVO.asLong("CODCENCUS") == 0) {
                DynamicVO usuVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{finVO.getProperty("CODUSU")});

                finVO.setProperty("CODCENCUS", usuVO.getProperty("CODCENCUSPAD"));
            }
            if (finVO.asLong("CODCENCUS") == 0) {
                finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
            }
            if (finVO.asInt("CODNAT") == 0) {
                finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
            }

            if (finVO.asInt("CODPROJ") == 0) {
                finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
            }
        }

        finVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

        // This is set only once, so later updates keep the first due date.
        if (finVO.getProperty("DTVENCINIC") == null) {
            finVO.setProperty("DTVENCINIC", finVO.getProperty("DTVENC"));
        }

        calcularTaxaBoleta(finVO, recDesp);
        gerarImpostosNoFinanceiro(finVO);

        finVO.setProperty("VLRMOEDA", cabVO.getProperty("VLRMOEDA"));

        // The contact is dropped whenever the installment's partner differs from the note's.
        if (finVO.asInt("CODPARC") != cabVO.asInt("CODPARC")) {
            finVO.setProperty("CODCONTATO", null);
        }
    }

    /**
     * Funcao atualiza os codigos do centro de custos, natureza e projeto do financeiro a partir da nota.
     *
     * @param cabVO -
     * @throws Exception -
     */
    public void atualizaDadosFromNota(DynamicVO cabVO) throws Exception {
        // Does nothing when the parameter is off. Otherwise every financial of the note is updated
        // from the header passed in, not from this instance's cabVO.
        if ((Boolean) MGECoreParameter.getParameter("com.usa.cr.prj.nat.nota")) {
            Collection financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? ", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

            Iterator ite = financeiros.iterator();
            while (ite.hasNext()) {
                PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
                DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
                finVO.setProperty("CODCENCUS", cabVO.asBigDecimal("CODCENCUS"));
                finVO.setProperty("CODNAT", cabVO.asBigDecimal("CODNAT"));
                finVO.setProperty("CODPROJ", cabVO.asBigDecimal("CODPROJ"));
                financeiroEntity.setValueObject((EntityVO) finVO);
            }
        }
    }

    /**
     * Conta no textual de máscara a quantidade de dígitos.
     *
     * @param mascara -
     * @param vetGraus -
     */
    private void qtdDigitosPorGrau(String mascara, long[] vetGraus) {
        int vez = 0;
        long noves = 0;
        // A run of '9' is recorded only when a non-'9' character ends it. "99.999.99" stores 2 and
        // 3, and the trailing run is not stored. Runs past the array length still advance the
        // count but are not stored.
        for (int i = 0; i < mascara.length(); i++) {
            if (mascara.charAt(i) == '9') {
                noves++;
            } else if (noves > 0) {
                if (vez < vetGraus.length) {
                    vetGraus[vez] = noves;
                }
                vez++;
                noves = 0L;
            }
        }
    }

    /**
     * Determina se houve uma quebra por TIPOEMP, TIPOPAR, CODEMP, CODPARC e FORMULA
     *
     * @param queTotal -
     * @param manterLinhaAtualNavigator -
     * @param eOF -
     * @return -
     * @throws Exception -
     */
    private boolean quebra(RowSet.RowSetNavigator queTotal, boolean manterLinhaAtualNavigator, boolean eOF) throws Exception {
        // At end of data every open group is closed.
        if (eOF) {
            return true;
        } else {
            RowSet.Row oldRow = queTotal.getActualLine();
            String tipoEmp = oldRow.getString("TIPOEMP");
            String tipoPar = oldRow.getString("TIPOPAR");
            int codEmp = oldRow.getInt("CODEMP");
            int codParc = oldRow.getInt("CODPARC");
            String exprFormula = StringUtils.getNullAsEmpty(oldRow.getString("FORMULA"));

            // This moves the navigator forward. With manterLinhaAtualNavigator the step back below
            // returns it to the original row; otherwise it stays on the next row.
            RowSet.Row row = queTotal.next();

            // A break is any change in TIPOEMP, TIPOPAR, CODEMP, CODPARC or FORMULA between the
            // current row and the next one. A null FORMULA counts as empty on both sides.
            boolean result = ((!tipoEmp.equals(row.getObject("TIPOEMP"))) || (!tipoPar.equals(row.getObject("TIPOPAR"))) || (codEmp != row.getInt("CODEMP")) || (codParc != row.getInt("CODPARC")) || (!exprFormula.equals(StringUtils.getNullAsEmpty(row.getString("FORMULA")))));

            // If the next row has TIPOEMP, TIPOPAR, CODEMP and CODPARC all null and the same
            // formula, it continues the current group, so no break is reported.
            if ((result) && (exprFormula.equals(StringUtils.getNullAsEmpty(row.getString("FORMULA")))) && (row.getObject("TIPOEMP") == null) && (row.getObject("TIPOPAR") == null) && (row.getObject("CODEMP") == null) && (row.getObject("CODPARC") == null)) {
                result = false;
            }
            if (manterLinhaAtualNavigator) {
                queTotal.previous();
            }

            return result;
        }
    }
}
