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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class CentralFinanceiro {

    private DynamicVO cabVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;
    private EntityFacade dwfEntityFacade;

    private boolean paramUsaSimulacaoFormasPagamento;

    /**
     * Compara o total do financeiro da nota com o valor da nota, quando o parametro de validacao
     * estiver habilitado. Retorna a mensagem da divergencia encontrada ou null.
     */
    public static String validarTotalFinanceiro(BigDecimal nuNota, boolean throwException) throws Exception {
        String result = null;
        boolean paramValida = MGECoreParameter.getParameterAsBoolean("com.validar.total.financeiro.com.vlrnota");
        if (paramValida) {
            JdbcWrapper jdbcWrapper = null;
            ResultSet rs = null;
            NativeSql queTotalFinanceiroVlrNota = null;
            try {
                jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                queTotalFinanceiroVlrNota = new NativeSql(jdbcWrapper, CentralFinanceiro.class, "queTotalFinanceiroVlrNota.sql");
                BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
                queTotalFinanceiroVlrNota.setNamedParameter("NUNOTA", nuNota);
                queTotalFinanceiroVlrNota.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);
                rs = queTotalFinanceiroVlrNota.executeQuery();
                // When no row comes back or the operation type does not update the financial
                // (ATUALFIN 0), nothing is compared and null is returned.
                if (rs.next() && rs.getBigDecimal("ATUALFIN").intValue() != 0) {
                    // Both sides are rounded to 2 places, so differences below one cent are not
                    // reported.
                    BigDecimal vlrNota = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRNOTA")), 2);
                    BigDecimal totalFin = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("TOTALFIN")), 2);
                    String permfinmenorvlrnota = rs.getString("PERMFINMENORVLRNOTA");
                    // With "S" only a financial total above the note value is reported; with "N"
                    // any difference is. Any other value of PERMFINMENORVLRNOTA skips the check.
                    if ("S".equals(permfinmenorvlrnota) && (vlrNota.compareTo(totalFin) == -1)) {
                        result = String.format("Nota com número único %d está com o total do financeiro (%s) maior do total da nota (%s).\n" +
                                "Validação habilitada pelo parâmetro 'VALTOTFINNOT - Valida total dos financeiros da nota'", nuNota.intValue(), totalFin.toString(), vlrNota.toString());
                        if (throwException) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E06032", new Exception(result));
                        }
                    } else if ("N".equals(permfinmenorvlrnota) && vlrNota.compareTo(totalFin) != 0) {
                        result = String.format("Nota com número único %d está com o total do financeiro (%s) diferente do total da nota (%s).\n" +
                                "Validação habilitada pelo parâmetro 'VALTOTFINNOT - Valida total dos financeiros da nota'", nuNota.intValue(), totalFin.toString(), vlrNota.toString());
                        if (throwException) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E06032", new Exception(result));
                        }
                    }
                }
            } finally {
                NativeSql.releaseResources(queTotalFinanceiroVlrNota);
                JdbcUtils.closeResultSet(rs);
            }
        }
        // The message is returned even when throwException is false. It is null when the parameter
        // is off or the totals agree.
        return result;
    }

    public void checarTotal(boolean recalculaQuandoDiferente)
            throws Exception {
        // Operation types that do not update the financial have nothing to check.
        if (topVO.asInt("ATUALFIN") == 0) {
            return;
        }
        // Third-party item values are taken out of the note value before it is compared with the
        // installments.
        double vlrNot = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);
        double vendor = cabVO.asDouble("VLRVENDOR");

        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queTotal = new NativeSql(jdbcWrapper);
            FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?");
            parcelasFinder.setFinderArguments(new Object[]{tpvVO.asBigDecimal("CODTIPVENDA")});
            // This ordering decides which payment installment comes first. Only that first row
            // feeds seqParcela.
            parcelasFinder.setOrderBy("this.PRAZO, this.TIPOEMP , this.CODEMP , this.TIPOPAR, this.CODPARC");
            Collection<?> parcelas = dwfEntityFacade.findByDynamicFinderAsVO(parcelasFinder);

            DynamicVO parcelaVO = null;

            if (!parcelas.isEmpty()) {
                parcelaVO = (DynamicVO) parcelas.iterator().next();
            }

            BigDecimal seqParcela = BigDecimal.ZERO;
            BigDecimal qtdParcelas = BigDecimal.ZERO;
            if (parcelaVO != null) {
                seqParcela = parcelaVO.asBigDecimalOrZero("SEQUENCIA");
                // qtdParcelas stays zero when the sale type has no installment rows, even if
                // NROPARCELAS is set.
                qtdParcelas = tpvVO.asBigDecimalOrZero("NROPARCELAS");
            }

            boolean temSimulacoes = false;
            if (paramUsaSimulacaoFormasPagamento) {
                // Simulations count when they belong to this note or to the lowest original note
                // linked to it in TGFVAR.
                Collection<?> simulacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SimulacaoFormaPagamento", "this.CODTIPVENDA = ? AND (this.NUNOTA = ? OR this.NUNOTA = (SELECT MIN(NUNOTAORIG) FROM TGFVAR var WHERE var.NUNOTA = ?))", new Object[]{cabVO.asBigDecimal("CODTIPVENDA"), cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUNOTA")}));
                if (!simulacoes.isEmpty()) {
                    temSimulacoes = true;
                }
            }

            queTotal.loadSql(this.getClass(), temSimulacoes ? "queTotalComSimulacaoPgto.sql" : "queTotal.sql");

            BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
            BigDecimal codTipTitGnreCte = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.cte");
            queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));

            // SEQUENCIA is bound only for queTotal.sql. The simulation query gets no such
            // parameter.
            if (!temSimulacoes) {
                queTotal.setNamedParameter("SEQUENCIA", seqParcela);
            }

            queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);
            queTotal.setNamedParameter("CODTIPTITGNRECTE", codTipTitGnreCte);
            Boolean isFromPDVWeb = (Boolean)JapeSession.getProperty("mgecom.cac.origem.pdv.web", Boolean.valueOf(false));
            ResultSet rs = queTotal.executeQuery();
            RowSet rowSet = RowSet.buildFromResultSet(rs, isFromPDVWeb);
            RowSet.RowSetNavigator navigator = rowSet.navigator();
            double totDesdob = 0.0D;
            double totVendor = 0.0D;
            // No financial rows at all: this fails only when the note has a positive value, "N" is
            // configured, there are no simulations and the call does not come from PDV web.
            if (!navigator.hasNext()) {
                if (vlrNot > 0.0D) {
                    if (("N".equals(topVO.asString("PERMFINMENORVLRNOTA"))) && (!temSimulacoes)
                        && !isFromPDVWeb) {
                        StringBuffer where = new StringBuffer();
                        Collection<Object> parameters = new ArrayList<>();

                        where.append("this.NUNOTA = ?");
                        parameters.add(this.cabVO.asBigDecimal("NUNOTA"));

                        // A null GNRE title type counts as zero, so the CODTIPTIT alternative is
                        // added only for a configured type.
                        if (BigDecimalUtil.getValueOrZero(codTipTitGnre).intValue() != 0) {
                            where.append(" AND ");
                            where.append("(this.DESDOBDUPL IN('M','V','F','K','T') OR this.CODTIPTIT = ?)");
                            parameters.add(codTipTitGnre);
                        } else {
                            where.append(" AND ");
                            where.append("this.DESDOBDUPL IN('M','V','F','K','T')");
                        }

                        Collection financeiros = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", where.toString(), parameters.toArray()));

                        // The error is raised only when no matching title exists for the note
                        // either.
                        if (financeiros.isEmpty()) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E02782", new IllegalStateException("Total do financeiro diferente do total da nota. Não há titulos para a nota " + cabVO.asBigDecimal("NUNOTA")));
                        }
                    }

                }

            }

            while (navigator.hasNext()) {
                RowSet.Row row = navigator.next();
                totDesdob += row.getDouble("VLRDESDOB");
                // For origin "E" with embedded interest, the embedded interest and fine are
                // removed so the total is compared on the same basis as the note value.
                if (("E".equals(row.getString("ORIGEM"))) &&
                        (row.getBigDecimalOrZero("VLRJUROEMBUT").compareTo(BigDecimal.ZERO) > 0)) {
                    totDesdob -= row.getDouble("VLRJUROEMBUT");
                    totDesdob -= row.getDouble("VLRMULTAEMBUT");
                }

                String formula = null;
                // A formula is considered only for rows that carry SEQFIN. An empty formula counts
                // as no formula.
                if (row.getBigDecimal("SEQFIN") != null) {
                    formula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
                }
                int seqPPG = row.getInt("SEQPPG");

                // Vendor amounts are summed only for rows without a formula.
                if (formula == null) {
                    totVendor += row.getDouble("VLRVENDOR");
                }

                // Totals are checked, and then reset, only for rows with NUFIN above zero where
                // quebra returns true. Otherwise the accumulators carry into the next rows.
                if ((row.getLong("NUFIN") > 0L) && (quebra(navigator, true, !navigator.hasNext()))) {
                    if (formula != null) {
                        // Both values are rounded to 2 places before comparing, to avoid double
                        // noise.
                        double valorFormula = BigDecimalUtil.getRoundedDouble(avaliaFormula(formula, seqPPG), 2);
                        double desdobramento = BigDecimalUtil.getRoundedDouble(totDesdob, 2);

                        // When the sale type has an installment count, only a shortfall is
                        // rejected, and only under "N".
                        if (qtdParcelas.intValue() != 0) {
                            if ((desdobramento < valorFormula) &&
                                    ("N".equals(topVO.asString("PERMFINMENORVLRNOTA")))) {
                                throw SKError.registry(TSLevel.ERROR, "CORE_E02786",
                                        new IllegalStateException(
                                                "Total do financeiro diferente do total da nota (Tipo Negoc.possui Nro de Parcelas e Fórmula)."));
                            }

                        } else {

                            // A tolerance of 0.02 applies, and zero on either side is never
                            // rejected. For example, 100.00 against 100.02 passes, but 100.00
                            // against 100.03 fails.
                            if ((desdobramento != valorFormula) && (!((desdobramento < valorFormula) &&
                                    ("S".equals(topVO.asString("PERMFINMENORVLRNOTA"))))) &&
                                    (valorFormula != 0.0D) && (desdobramento != 0.0D) &&
                                    (BigDecimalUtil.getRoundedDouble(Math.abs(desdobramento - valorFormula), 2) > 0.02D)) {
                                throw SKError.registry(TSLevel.ERROR, "CORE_E02785",
                                        new IllegalStateException(
                                                "Parcela calculada pela fórmula não pode ter seu valor alterado."));
                            }

                        }

                    } else {

                        // This reads NROPARCELAS from the sale type directly, not qtdParcelas, so
                        // it applies even when no installment row was found.
                        if (tpvVO.asInt("NROPARCELAS") != 0) {
                            if ((
                                    (BigDecimalUtil.getRoundedDouble(totVendor, 2) < BigDecimalUtil.getRoundedDouble(vendor, 2)) ||
                                            (BigDecimalUtil.getRoundedDouble(totDesdob, 2) < BigDecimalUtil.getRoundedDouble(vlrNot, 2))
                            ) &&
                                    (BigDecimalUtil.getRoundedDouble(totDesdob, 2) <
                                            BigDecimalUtil.getRoundedDouble(vlrNot, 2))) {

                                if (("N".equals(topVO.asString("PERMFINMENORVLRNOTA")))) {
                                    throw SKError.registry(TSLevel.ERROR, "CORE_E02784",
                                            new IllegalArgumentException("Total do financeiro diferente do total da nota (Tipo Negoc.possui Nro de Parcelas)."));
                                }
                            }

                        } else if ((BigDecimalUtil.getRoundedDouble(totVendor, 2) != BigDecimalUtil.getRoundedDouble(vendor, 2)) ||
                                (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrNot, 2))) {
                            // Under "S" a financial total below the note value is accepted, even
                            // if the vendor totals differ.
                            boolean permiteFinanceiroDiferente = (BigDecimalUtil.getRoundedDouble(totDesdob, 2) < BigDecimalUtil.getRoundedDouble(vlrNot, 2)) &&
                                    ("S".equals(topVO.asString("PERMFINMENORVLRNOTA")));
                            if (!permiteFinanceiroDiferente) {
                                throw SKError.registry(TSLevel.ERROR, "CORE_E02783",
                                        new IllegalArgumentException(
                                                "Total do financeiro diferente do total da nota. Total fin: " + BigDecimalUtil.getRoundedDouble(totDesdob, 2) +
                                                        ", Vlr.nota: " + BigDecimalUtil.getRoundedDouble(vlrNot, 2)));
                            }
                        }

                    }
                    // Accumulators restart for the next group of rows.
                    totDesdob = 0.0D;
                    totVendor = 0.0D;
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    private void ajustarSimulacoes(BigDecimal nuNota)
            throws Exception {
        JdbcWrapper jdbc = null;

        try {
            // While a simulation is being selected, the simulation values are left untouched.
            boolean selecionandoSimulacao = ((Boolean) JapeSession.getProperty("Cabecalho.selecionando.simulacao.forma.pgto", Boolean.FALSE)).booleanValue();
            if (selecionandoSimulacao) {
                return;
            }

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            // A zero note value removes every simulation of the note, for all sale types. Setting
            // max results to -1 lets the removal cover all rows.
            if (this.cabVO.asDouble("VLRNOTA") == 0.0D) {
                FinderWrapper toRemove = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[]{this.cabVO.asBigDecimal("NUNOTA")});
                toRemove.setMaxResults(-1);
                dwfFacade.removeByCriteria(toRemove);
                return;
            }

            // The second value is a placeholder. It is filled with each sale type before every
            // search below.
            FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?", new Object[]{nuNota == null ? this.cabVO.asBigDecimal("NUNOTA") : nuNota, null});
            finderSim.setOrderBy("this.PARCELA");

            jdbc = dwfFacade.getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT CODTIPVENDA FROM TGFSFP WHERE NUNOTA = :NUNOTA");
            sql.setNamedParameter("NUNOTA", nuNota == null ? this.cabVO.asBigDecimal("NUNOTA") : nuNota);

            ResultSet rset = sql.executeQuery();
            // Divisions use 128 digits HALF_UP. Values are rounded to 2 places only when they are
            // written to installments.
            MathContext roundPolicy = new MathContext(128, RoundingMode.HALF_UP);
            BigDecimal indiceEmUso = ComercialUtils.getIndiceSimulacaoFormaPgto(nuNota == null ? this.cabVO.asBigDecimal("NUNOTA") : nuNota, this.cabVO.asBigDecimal("CODTIPVENDA"));
            // The note value times the index of the simulation in use gives the value without
            // interest. For example, 1100 × (1/1.1) = 1000.
            BigDecimal vlrNotaAtualSemJuros = this.cabVO.asBigDecimal("VLRNOTA").multiply(indiceEmUso, roundPolicy);

            while (rset.next()) {
                BigDecimal codTipVenda = rset.getBigDecimal(1);
                finderSim.getValues()[1] = codTipVenda;

                Collection<?> c = dwfFacade.findByDynamicFinder(finderSim);
                BigDecimal totalSemJuros = BigDecimal.ZERO;
                BigDecimal totalComJuros = BigDecimal.ZERO;

                for (Iterator ite = c.iterator(); ite.hasNext(); ) {
                    PersistentLocalEntity simParcela = (PersistentLocalEntity) ite.next();
                    DynamicVO parcelaVO = (DynamicVO) simParcela.getValueObject();
                    totalSemJuros = totalSemJuros.add(parcelaVO.asBigDecimal("VALOR"));
                    totalComJuros = totalComJuros.add(parcelaVO.asBigDecimal("VALORLIQUIDO"));
                }

                // If the sale type has no rows or its VALOR sum is zero, this division throws
                // ArithmeticException.
                BigDecimal txJuroSim = totalComJuros.divide(totalSemJuros, roundPolicy);
                BigDecimal difVlrLiquido = null;
                BigDecimal difVlr = null;

                // For the sale type in use, the net difference is measured directly against the
                // note value. For the others, it is the gross difference scaled by that type's own
                // interest rate. Example: gross sum 900 and net sum 990 give a rate of 1.1, so a
                // target of 1000 gives difVlr 100 and difVlrLiquido 110.
                if (codTipVenda.intValue() == this.cabVO.asInt("CODTIPVENDA")) {
                    difVlrLiquido = this.cabVO.asBigDecimal("VLRNOTA").subtract(totalComJuros);
                    BigDecimal novoValorSemJuros = this.cabVO.asBigDecimal("VLRNOTA").multiply(indiceEmUso, roundPolicy);
                    difVlr = novoValorSemJuros.subtract(totalSemJuros, roundPolicy);
                } else {
                    difVlr = vlrNotaAtualSemJuros.subtract(totalSemJuros);
                    difVlrLiquido = difVlr.multiply(txJuroSim);
                }

                BigDecimal indice = txJuroSim.doubleValue() != 0.0D ? totalSemJuros.divide(totalComJuros, roundPolicy) : BigDecimal.ONE;
                BigDecimal ratearValorSemJuroTot = difVlr;
                BigDecimal aRatearValorSemJuro = ratearValorSemJuroTot;
                BigDecimal ratearValorComJuroTot = difVlrLiquido;
                BigDecimal aRatearValorComJuro = ratearValorComJuroTot;

                // Rateia a diferenca pelo peso de cada parcela; a ultima recebe o residuo do arredondamento
                for (Iterator ite1 = c.iterator(); ite1.hasNext(); ) {
                    PersistentLocalEntity simParcela = (PersistentLocalEntity) ite1.next();
                    DynamicVO parcelaVO = (DynamicVO) simParcela.getValueObject();
                    if (ite1.hasNext()) {
                        // Weights use the sums taken before this loop, so the updates made along
                        // the way do not shift them.
                        BigDecimal pesoSemJuros = parcelaVO.asBigDecimal("VALOR").divide(totalSemJuros, roundPolicy);
                        BigDecimal pesoComJuros = parcelaVO.asBigDecimal("VALORLIQUIDO").divide(totalComJuros, roundPolicy);

                        // Example: a difference of 10.00 over three equal installments gives 3.33,
                        // 3.33 and 3.34 for the last one.
                        BigDecimal rateioSemJuros = BigDecimalUtil.getRounded(ratearValorSemJuroTot.multiply(pesoSemJuros, roundPolicy), 2);
                        BigDecimal rateioComJuros = BigDecimalUtil.getRounded(ratearValorComJuroTot.multiply(pesoComJuros, roundPolicy), 2);

                        parcelaVO.setProperty("VALOR", parcelaVO.asBigDecimal("VALOR").add(rateioSemJuros));
                        parcelaVO.setProperty("VALORLIQUIDO", parcelaVO.asBigDecimal("VALORLIQUIDO").add(rateioComJuros));

                        aRatearValorSemJuro = aRatearValorSemJuro.subtract(rateioSemJuros);
                        aRatearValorComJuro = aRatearValorComJuro.subtract(rateioComJuros);
                    } else {
                        parcelaVO.setProperty("VALOR", parcelaVO.asBigDecimal("VALOR").add(BigDecimalUtil.getRounded(aRatearValorSemJuro, 2)));
                        parcelaVO.setProperty("VALORLIQUIDO", parcelaVO.asBigDecimal("VALORLIQUIDO").add(BigDecimalUtil.getRounded(aRatearValorComJuro, 2)));
                    }

                    // Each installment is written back as it is adjusted.
                    simParcela.setValueObject((EntityVO) parcelaVO);
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

}
