package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class CentralFinanceiro {
    private DynamicVO cabVO;
    private DynamicVO tpvVO;
    private EntityFacade dwfEntityFacade;
    private int paramCodBcoPadrao;
    private int paramContaPadraoFinanceiro;
    private Boolean paramGerarImpostosNoFinanceiro;
    private Boolean paramConsideraImpRetidoNota;
    private boolean paramReterImpostosParceiroNota;
    private boolean isConfirmacaoCentral;

    private void ajustarFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp, String provisao, BigDecimal codUsuLogado) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        if (ComercialUtils.temM2()) {
            // Fórmula para a inclusão do m2 no financeiro
            // -------------------------------------------
            // Somatório do produto da quantidade vendida com o m3 dos produtos,
            // proporcional ao valor do financeiro sobre o valor da nota
            JdbcWrapper jdbcWrapper = null;
            try {
                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbcWrapper);
                // Sums quantity times M3, counting a null M3 as zero, over items with positive
                // SEQUENCIA only.
                sql.appendSql("SELECT SUM(ITE.QTDNEG * CASE WHEN PRO.M3 IS NULL THEN 0 ELSE PRO.M3 END) ");
                sql.appendSql("FROM TGFITE ITE ");
                sql.appendSql(", TGFPRO PRO ");
                sql.appendSql("WHERE ITE.NUNOTA = ? ");
                sql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
                sql.appendSql("AND ITE.SEQUENCIA > 0 ");
                sql.addParameter(finVO.getProperty("NUNOTA"));
                ResultSet rset = sql.executeQuery();
                if (rset.next()) {
                    // A zero sum sets zero and skips the proportional formula.
                    if (rset.getDouble(1) == 0.00) {
                        finVO.setProperty("M2", BigDecimal.ZERO);
                    } else {
                        // The share of the note applies to the sum. For example, sum 12 with
                        // VLRDESDOB 250 of VLRNOTA 1000 gives 3.000000.
                        finVO.setProperty("M2", BigDecimalUtil.getRounded((finVO.asDouble("VLRDESDOB") / cabVO.asDouble("VLRNOTA")) * rset.getDouble(1), 6));
                    }

                }
            } finally {
                JdbcWrapper.closeSession(jdbcWrapper);
            }
        }

        if (finVO.asDouble("VLRVENDOR") < 0.0) {
            finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
        }

        // Usa a conta padrão do financeiro quando nenhuma conta foi informada
        if (finVO.asInt("CODCTABCOINT") == 0 && paramContaPadraoFinanceiro != 0) {
            // The default bank is set together with the default account.
            finVO.setProperty("CODCTABCOINT", BigDecimalUtil.valueOf(paramContaPadraoFinanceiro));
            finVO.setProperty("CODBCO", BigDecimalUtil.valueOf(paramCodBcoPadrao));
        }

        // Testa se a conta esta ligada a empresa
        DynamicVO contaBancariaVO = null;
        try {
            contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{finVO.asBigDecimalOrZero("CODCTABCOINT")});
            // An exclusive account may only be used by its own company. A missing account is
            // ignored by the catch below.
            if ("S".equals(contaBancariaVO.asString("EXCLUSIVA")) && contaBancariaVO.asInt("CODEMP") != finVO.asInt("CODEMP")) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02804", new IllegalStateException(String.format("A conta %s, é exclusiva da empresa %s.", contaBancariaVO.asBigDecimal("CODCTABCOINT"), contaBancariaVO.asInt("CODEMP"))));
            }
        } catch (FinderException ignored) {}

        // data de vencimento
        if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), finVO.asTimestamp("DTNEG")) < 0) {
            DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");
            // An earlier due date is accepted only for TIPMOV C or O with due date equal to the
            // billing date and SUBTIPOVENDA "1". In that case it becomes DTNEG; otherwise an error
            // is raised.
            if ((("C".equals(cabVO.asString("TIPMOV")) || "O".equals(cabVO.asString("TIPMOV"))) && TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), cabVO.asTimestamp("DTFATUR")) == 0 && "1".equals(tpvVO.asString("SUBTIPOVENDA")))) {
                finVO.setProperty("DTVENC", finVO.getProperty("DTNEG"));
            } else {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02805", new IllegalStateException("A data de vencimento deve ser maior ou igual a data de negociação."));
            }
        }
        // With this parameter the note's values always overwrite the installment's.
        if ((Boolean) MGECoreParameter.getParameter("com.usa.cr.prj.nat.nota")) {
            finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
            finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
            finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
        } else {
            // centro de custo, natureza e projeto não informados
            if (finVO.asInt("CODVEND") > 0 && finVO.asLong("CODCENCUS") == 0) {
                DynamicVO vendVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[]{finVO.getProperty("CODVEND")});
                finVO.setProperty("CODCENCUS", vendVO.getProperty("CODCENCUSPAD"));
            }

            if (finVO.asLong("CODCENCUS") == 0) {
                DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{finVO.getProperty("CODUSU")});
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
        // Set only when empty, after DTVENC may have been moved above.
        if (finVO.getProperty("DTVENCINIC") == null) {
            finVO.setProperty("DTVENCINIC", finVO.getProperty("DTVENC"));
        }

        // taxa boleta
        calcularTaxaBoleta(finVO, recDesp);

        gerarImpostosNoFinanceiro(finVO);

        finVO.setProperty("VLRMOEDA", cabVO.getProperty("VLRMOEDA"));
        // A contact is kept only when the installment's partner is the note's partner.
        if (finVO.asInt("CODPARC") != cabVO.asInt("CODPARC")) {
            finVO.setProperty("CODCONTATO", null);
        }
    }

    /**
     * Seta centro de custo, natureza e projeto da nota nos financeiros da nota.
     */
    public void atualizaDadosFromNota(final DynamicVO cabVO) throws Exception {
        // Overwrites cost center, nature and project on every installment of the note, only when
        // the parameter is on.
        if ((Boolean) MGECoreParameter.getParameter("com.usa.cr.prj.nat.nota")) {
            Collection financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? ", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
            Iterator ite = financeiros.iterator();
            while (ite.hasNext()) {
                final PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
                final DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
                finVO.setProperty("CODCENCUS", cabVO.asBigDecimal("CODCENCUS"));
                finVO.setProperty("CODNAT", cabVO.asBigDecimal("CODNAT"));
                finVO.setProperty("CODPROJ", cabVO.asBigDecimal("CODPROJ"));
                financeiroEntity.setValueObject((EntityVO) finVO);
            }
        }
    }

    /**
     * Stores the length of each run of '9' in order. A run is recorded only when a non-'9' follows
     * it, and runs beyond the array are dropped. For example, "99.999.9" gives [2, 3].
     */
    private void qtdDigitosPorGrau(String mascara, long[] vetGraus) {
        int vez = 0;
        long noves = 0L;

        for (int i = 0; i < mascara.length(); i++) {
            if (mascara.charAt(i) == '9') {
                noves++;
            } else if (noves > 0L) {
                if (vez < (vetGraus.length)) {
                    vetGraus[vez] = noves;
                }
                vez++;
                noves = 0;
            }
        }
    }

    /**
     * Returns true when the grouping key (TIPOEMP, TIPOPAR, CODEMP, CODPARC, FORMULA) differs on
     * the next row. The navigator is advanced, and it is moved back only when asked.
     */
    private boolean quebra(RowSet.RowSetNavigator queTotal, boolean manterLinhaAtualNavigator, boolean eOF) throws Exception {
        if (eOF) {
            return true;
        }
        RowSet.Row oldRow = queTotal.getActualLine();

        String tipoEmp = oldRow.getString("TIPOEMP");
        String tipoPar = oldRow.getString("TIPOPAR");
        int codEmp = oldRow.getInt("CODEMP");
        int codParc = oldRow.getInt("CODPARC");
        String exprFormula = StringUtils.getNullAsEmpty(oldRow.getString("FORMULA"));
        RowSet.Row row = queTotal.next();

        boolean result = (
                !tipoEmp.equals(row.getObject("TIPOEMP"))
                        || !tipoPar.equals(row.getObject("TIPOPAR"))
                        || (codEmp != row.getInt("CODEMP"))
                        || (codParc != row.getInt("CODPARC"))
                        || !exprFormula.equals(StringUtils.getNullAsEmpty(row.getString("FORMULA")))
        );

        // A next row with the same formula and all four key columns null is not treated as a
        // break.
        if (result && exprFormula.equals(StringUtils.getNullAsEmpty(row.getString("FORMULA")))) {
            if (row.getObject("TIPOEMP") == null && row.getObject("TIPOPAR") == null && row.getObject("CODEMP") == null && row.getObject("CODPARC") == null) {
                result = false;
            }
        }
        if (manterLinhaAtualNavigator) {
            queTotal.previous();
        }
        return result;
    }

    private void recalcularImpostosNoFinanceiro(boolean ajustarIndividual) throws Exception {
        final CalculoInssIrpf calculoInssIrpf = new CalculoInssIrpf(this.cabVO);
        final boolean ehOrigEstAplcTabProg = calculoInssIrpf.isOrigEstoqueAplicTabProgressiva();

        if (ehOrigEstAplcTabProg || this.paramGerarImpostosNoFinanceiro) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            BigDecimal codParc = BigDecimal.ZERO;

            if (this.paramReterImpostosParceiroNota) {
                codParc = this.cabVO.asBigDecimalOrZero("CODPARC");
            }

            // codParc is bound twice. Zero matches every partner of the note, and any other value
            // restricts the search to the note's partner.
            FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND (? = 0 OR this.CODPARC = ?)",
                    new Object[]{this.cabVO.getProperty("NUNOTA"), codParc, codParc});
            // This order decides which installment receives the rounding remainder: the one with
            // the latest due date, then the highest DESDOBRAMENTO and SEQUENCIA.
            finder.setOrderBy("this.DTVENC, this.DESDOBRAMENTO, this.SEQUENCIA");
            Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(finder);

            if (financeiros.isEmpty()) {
                return;
            }

            String issRetido, irfRetido, inssRetido;
            double vlrIrf, vlrInss, vlrIss;

            // With the progressive table, CalculoInssIrpf computes INSS and IRPF per installment,
            // and not during confirmation from the central. Their flags stay "N" and their values
            // stay zero here.
            if (ehOrigEstAplcTabProg) {// Calcular
                calculoInssIrpf.setRecalculoPelaCentral(true);
                irfRetido = "N";
                inssRetido = "N";
                vlrIrf = vlrInss = 0.00;
            } else {
                boolean temFunrural = ((Boolean) MGECoreParameter.getParameter("com.tem.funrural")).booleanValue();
                // This matches TIPMOV O, C or E. With funrural, the INSS retained flag follows the
                // note's IRFRETIDO.
                if (("O,C,E".indexOf(this.cabVO.asString("TIPMOV")) != -1) && temFunrural) {
                    inssRetido = this.cabVO.asString("IRFRETIDO");
                } else {
                    inssRetido = "S";
                }
                irfRetido = "S";
                vlrInss = this.cabVO.asDouble("VLRINSS");
                vlrIrf = this.cabVO.asDouble("VLRIRF");
            }

            issRetido = "N";
            vlrIss = 0.00;
            if (this.paramGerarImpostosNoFinanceiro) {
                issRetido = this.cabVO.asString("ISSRETIDO");
                vlrIss = this.cabVO.asDouble("VLRISS");
            }

            double percentual;

            // INSS and ISS count only when retained. IRF always counts, but it is zero in the
            // progressive-table branch.
            double impostos = (
                    "S".equals(inssRetido) ? vlrInss : 0.00
            ) + (
                    "S".equals(issRetido) ? vlrIss : 0.00
            ) + vlrIrf;

            // Shares are taken against the note value without third-party items, with the retained
            // taxes added back when the parameter asks for it.
            double vlrNota = this.cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(this.cabVO)
                    + (this.paramConsideraImpRetidoNota ? impostos : 0.00);

            double somaVLRINSS = 0.00, somaVLRISS = 0.00, somaVLRIRF = 0.00;

            PersistentLocalEntity finEntity = null;
            DynamicVO finVO = null;
            Iterator<?> ite = financeiros.iterator();

            while (ite.hasNext()) {
                finEntity = (PersistentLocalEntity) ite.next();
                finVO = (DynamicVO) finEntity.getValueObject();

                // Any settled installment that is not a provision stops the recalculation with an
                // error.
                if ((finVO.asTimestamp("DHBAIXA") != null) && !"S".equals(finVO.asString("PROVISAO"))) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02806", new Exception("A nota " + finVO.asInt("NUNOTA") + " não pode ser alterada. Existe financeiros baixados."));
                }

                if (impostos != 0.00) {
                    // This is the installment's share of the note. For example, VLRDESDOB 250
                    // against vlrNota 1000 gives 0.25 of each tax.
                    percentual = finVO.asDouble("VLRDESDOB") / vlrNota;
                } else {
                    percentual = 0.00;
                }

                finVO.setProperty("ISSRETIDO", issRetido);
                finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(vlrIss * percentual, 2));
                somaVLRISS += finVO.asDouble("VLRISS");

                if (ehOrigEstAplcTabProg) {
                    if (!this.isConfirmacaoCentral) {
                        calculoInssIrpf.calculaINSS(finVO, ehOrigEstAplcTabProg);
                        calculoInssIrpf.calculaIRPF(finVO, ehOrigEstAplcTabProg);
                        calculoInssIrpf.setFinParaRecalculo(finVO.asBigDecimal("NUFIN").toString());
                    }
                } else {
                    finVO.setProperty("INSSRETIDO", inssRetido);
                    finVO.setProperty("IRFRETIDO", irfRetido);
                    finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(vlrInss * percentual, 2));
                    finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(vlrIrf * percentual, 2));
                    somaVLRINSS += finVO.asDouble("VLRINSS");
                    somaVLRIRF += finVO.asDouble("VLRIRF");
                }

                finEntity.setValueObject((EntityVO) finVO);
            }

            // The last installment absorbs the rounding difference so the installments add up
            // exactly to the note's INSS and IRF. finVO is never null here, because an empty
            // result returned earlier.
            if (!ehOrigEstAplcTabProg) {// Ajusta arredondamento...
                somaVLRINSS -= finVO.asDouble("VLRINSS");
                somaVLRIRF -= finVO.asDouble("VLRIRF");
                finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(vlrInss - somaVLRINSS, 2));
                finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(vlrIrf - somaVLRIRF, 2));
            }

            // ISS gets the same remainder adjustment in both branches. For example, ISS 10.00
            // split into three equal shares gives 3.33 each, so the last one becomes 10.00 - 6.66
            // = 3.34.
            somaVLRISS -= finVO.asDouble("VLRISS");
            finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(vlrIss - somaVLRISS, 2));
            finEntity.setValueObject((EntityVO) finVO);
        }
    }
}
