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

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class CentralFinanceiro {
    private DynamicVO cabVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;
    private EntityFacade dwfEntityFacade;
    private boolean paramUsaSimulacaoFormasPagamento;

    public void sincronizaSimulacao(BigDecimal nuNota) throws Exception {
        // Only runs with simulation of payment forms enabled and when TIPMOV is one of P, V, J or
        // Q.
        if (!paramUsaSimulacaoFormasPagamento || "P-V-J-Q".indexOf(cabVO.asString("TIPMOV")) <= -1) {
            return;
        }

        ajustarSimulacoes(nuNota);

        //ajusta os titulos do financeiro para que correspondam as parcelas da simulacao (criando ou removendo titulos)
        FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?", new Object[]{nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota, tpvVO.asBigDecimal("CODTIPVENDA")});
        finderSim.setOrderBy("this.PARCELA");
        Collection<?> simulacoes = dwfEntityFacade.findByDynamicFinderAsVO(finderSim);
        // With no simulation rows, the existing titles are left untouched.
        if (!simulacoes.isEmpty()) {
            FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? and this.SEQUENCIA > 0", new Object[]{cabVO.getProperty("NUNOTA")});
            finder.setOrderBy("this.DESDOBRAMENTO");
            Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(finder);
            if (financeiros.isEmpty()) {
                return;
            }

            BigDecimal totalSimulacoes = BigDecimal.ZERO;
            Iterator<?> finIte = financeiros.iterator();
            // Titles are walked in DESDOBRAMENTO order, in step with the simulation installments
            // ordered by PARCELA.
            PersistentLocalEntity finEntity = (PersistentLocalEntity)finIte.next();
            for (Iterator<?> simulacoesIte = simulacoes.iterator(); simulacoesIte.hasNext(); ) {
                DynamicVO simVO = (DynamicVO)simulacoesIte.next();
                DynamicVO finVO = (DynamicVO)finEntity.getValueObject();

                try {
                    // If no ParcelaPagamento exists for this sale type and installment, the title
                    // keeps its current CODTIPTIT.
                    DynamicVO ppg = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParcelaPagamento", new Object[]{simVO.asBigDecimal("CODTIPVENDA"), simVO.asBigDecimal("PARCELA")});
                    finVO.setProperty("CODTIPTIT", ppg.asBigDecimal("CODTIPTITPAD"));
                } catch (FinderException ignore) {}

                finVO.setProperty("DESDOBRAMENTO", simVO.asBigDecimal("PARCELA").toString());
                finVO.setProperty("DTVENC", simVO.asTimestamp("DTVENC"));
                finVO.setProperty("VLRDESDOB", simVO.asBigDecimal("VALORLIQUIDO"));

                totalSimulacoes = totalSimulacoes.add(simVO.asBigDecimal("VALORLIQUIDO"));

                // The last installment absorbs the rounding gap to VLRNOTA. For example, three
                // installments of 33.33 on a 100.00 note leave the last title at 33.34.
                if (!simulacoesIte.hasNext() && totalSimulacoes.compareTo(cabVO.asBigDecimal("VLRNOTA")) != 0) {
                    BigDecimal diff = cabVO.asBigDecimal("VLRNOTA").subtract(totalSimulacoes);
                    finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(diff));
                }

                // This is written before advancing, so a cloned title starts from this
                // installment's already adjusted values.
                finEntity.setValueObject((EntityVO)finVO);

                if (simulacoesIte.hasNext()) {
                    if (finIte.hasNext()) {
                        finEntity = (PersistentLocalEntity)finIte.next();
                    } else {
                        // There are more installments than titles, so this title is cloned. NUFIN,
                        // the key and the references are cleared so the clone is created as a new
                        // row.
                        DynamicVO newFinVO = finVO.buildClone();
                        newFinVO.setProperty("NUFIN", null);
                        newFinVO.setPrimaryKey(null);
                        newFinVO.clearReferences();

                        if (finVO.asInt("SEQUENCIA") != 0) {
                            newFinVO.setProperty("SEQUENCIA", finVO.asBigDecimal("SEQUENCIA").add(BigDecimal.ONE));
                        }

                        finEntity = dwfEntityFacade.createEntity("Financeiro", (EntityVO)newFinVO);
                    }
                }
            }

            // Titles left over after the last installment are removed, so the title count equals
            // the installment count.
            while (finIte.hasNext()) {
                ((PersistentLocalEntity)finIte.next()).remove();
            }
        }
    }

    private void ajustarSimulacoes(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            // This is skipped while the header is selecting a simulation, so the installments
            // being chosen are not rescaled.
            if ((Boolean)JapeSession.getProperty("Cabecalho.selecionando.simulacao.forma.pgto", Boolean.FALSE)) {
                return;
            }

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            // A zero-valued note drops every simulation of the header's NUNOTA instead of
            // rescaling them.
            if (cabVO.asDouble("VLRNOTA") == 0D) {
                FinderWrapper toRemove = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")});
                toRemove.setMaxResults(-1);
                dwfFacade.removeByCriteria(toRemove);
            } else {
                //o segundo parametro (CODTIPVENDA) e preenchido a cada tipo de venda lido abaixo
                FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?", new Object[]{nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota, null});
                finderSim.setOrderBy("this.PARCELA");
                jdbc = dwfFacade.getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql("SELECT DISTINCT CODTIPVENDA FROM TGFSFP WHERE NUNOTA = :NUNOTA");
                sql.setNamedParameter("NUNOTA", nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota);
                ResultSet rset = sql.executeQuery();
                // Ratios use 128 significant digits. Rounding to 2 decimals happens only on each
                // installment's share.
                MathContext roundPolicy = new MathContext(128, RoundingMode.HALF_UP);
                BigDecimal indiceEmUso = ComercialUtils.getIndiceSimulacaoFormaPgto(nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota, cabVO.asBigDecimal("CODTIPVENDA"));
                // This is the target total without interest that every sale type's simulation is
                // moved toward.
                BigDecimal vlrNotaAtualSemJuros = cabVO.asBigDecimal("VLRNOTA").multiply(indiceEmUso, roundPolicy);

                while (rset.next()) {
                    BigDecimal codTipVenda = rset.getBigDecimal(1);
                    finderSim.getValues()[1] = codTipVenda;
                    Collection c = dwfFacade.findByDynamicFinder(finderSim);
                    BigDecimal totalSemJuros = BigDecimal.ZERO;
                    BigDecimal totalComJuros = BigDecimal.ZERO;

                    for (Iterator ite = c.iterator(); ite.hasNext(); ) {
                        PersistentLocalEntity simParcela = (PersistentLocalEntity)ite.next();
                        DynamicVO parcelaVO = (DynamicVO)simParcela.getValueObject();
                        totalSemJuros = totalSemJuros.add(parcelaVO.asBigDecimal("VALOR"));
                        totalComJuros = totalComJuros.add(parcelaVO.asBigDecimal("VALORLIQUIDO"));
                    }

                    // The interest factor of this sale type's simulation. A zero VALOR total makes
                    // this divide throw ArithmeticException.
                    BigDecimal txJuroSim = totalComJuros.divide(totalSemJuros, roundPolicy);
                    BigDecimal difVlrLiquido = null;
                    BigDecimal difVlr = null;

                    // The header's own sale type must match VLRNOTA exactly in VALORLIQUIDO.
                    if (codTipVenda.intValue() == cabVO.asInt("CODTIPVENDA")) {
                        difVlrLiquido = cabVO.asBigDecimal("VLRNOTA").subtract(totalComJuros);
                        BigDecimal novoValorSemJuros = cabVO.asBigDecimal("VLRNOTA").multiply(indiceEmUso, roundPolicy);
                        difVlr = novoValorSemJuros.subtract(totalSemJuros, roundPolicy);
                    } else {
                        // Other sale types move toward the same base total, and their liquid
                        // difference is scaled by their own factor. For example, a target of 100
                        // against totals of 90 base and 99 liquid gives a factor of 1.1, difVlr 10
                        // and difVlrLiquido 11.
                        difVlr = vlrNotaAtualSemJuros.subtract(totalSemJuros);
                        difVlrLiquido = difVlr.multiply(txJuroSim);
                    }

                    BigDecimal indice = txJuroSim.doubleValue() != 0D ? totalSemJuros.divide(totalComJuros, roundPolicy) : BigDecimal.ONE;
                    // The ...Tot values stay fixed as the base for each share. The aRatear...
                    // values are the remainder still to spread.
                    BigDecimal ratearValorSemJuroTot = difVlr;
                    BigDecimal aRatearValorSemJuro = ratearValorSemJuroTot;
                    BigDecimal ratearValorComJuroTot = difVlrLiquido;
                    BigDecimal aRatearValorComJuro = ratearValorComJuroTot;

                    for (Iterator ite1 = c.iterator(); ite1.hasNext(); ) {
                        PersistentLocalEntity simParcela = (PersistentLocalEntity)ite1.next();
                        DynamicVO parcelaVO = (DynamicVO)simParcela.getValueObject();

                        // Every installment except the last gets the difference times its weight,
                        // rounded to 2 decimals. The last gets the remainder, so the added amounts
                        // sum to the difference exactly. For example, 10.00 spread over three
                        // equal installments gives 3.33, 3.33 and 3.34.
                        if (ite1.hasNext()) {
                            BigDecimal pesoSemJuros = parcelaVO.asBigDecimal("VALOR").divide(totalSemJuros, roundPolicy);
                            BigDecimal pesoComJuros = parcelaVO.asBigDecimal("VALORLIQUIDO").divide(totalComJuros, roundPolicy);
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

                        simParcela.setValueObject((EntityVO)parcelaVO);
                    }
                }
            }
        } finally {
            // This also runs on the early return and on the zero-value branch, where jdbc was
            // never opened.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Verifica se o total da nota é igual ao total do financeiro.
     *
     * @throws Exception
     */
    public void checarTotal(boolean recalculaQuandoDiferente) throws Exception {
        // Nothing is checked when the operation type has ATUALFIN = 0.
        if (topVO.asInt("ATUALFIN") == 0) {
            return;
        }

        // The note value compared against the titles excludes the value of third-party items.
        double vlrNot = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);
        double vendor = cabVO.asDouble("VLRVENDOR");

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queTotal = new NativeSql(jdbcWrapper);
            FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?");
            parcelasFinder.setFinderArguments(new Object[]{tpvVO.asBigDecimal("CODTIPVENDA")});
            parcelasFinder.setOrderBy("this.PRAZO, this.TIPOEMP , this.CODEMP , this.TIPOPAR, this.CODPARC");
            Collection<?> parcelas = dwfEntityFacade.findByDynamicFinderAsVO(parcelasFinder);
            DynamicVO parcelaVO = null;
            // The first ParcelaPagamento by PRAZO supplies the SEQUENCIA for queTotal.sql.
            // NROPARCELAS is read only when such a row exists.
            if (!parcelas.isEmpty()) {
                parcelaVO = (DynamicVO)parcelas.iterator().next();
            }
            BigDecimal seqParcela = BigDecimal.ZERO;
            BigDecimal qtdParcelas = BigDecimal.ZERO;
            if (parcelaVO != null) {
                seqParcela = parcelaVO.asBigDecimalOrZero("SEQUENCIA");
                qtdParcelas = tpvVO.asBigDecimalOrZero("NROPARCELAS");
            }

            boolean temSimulacoes = false;

            if (paramUsaSimulacaoFormasPagamento) {
                // A simulation counts if it belongs to this note or to the lowest origin note
                // recorded in TGFVAR.
                Collection<?> simulacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SimulacaoFormaPagamento", "this.CODTIPVENDA = ? AND (this.NUNOTA = ? OR this.NUNOTA = (SELECT MIN(NUNOTAORIG) FROM TGFVAR var WHERE var.NUNOTA = ?))", new Object[]{cabVO.asBigDecimal("CODTIPVENDA"), cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUNOTA")}));
                if (!simulacoes.isEmpty()) {
                    temSimulacoes = true;
                }
            }

            queTotal.loadSql(this.getClass(), temSimulacoes ? "queTotalComSimulacaoPgto.sql" : "queTotal.sql");
            BigDecimal codTipTitGnre = (BigDecimal)MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
            queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));
            // SEQUENCIA is bound only for queTotal.sql; the simulation query does not take it.
            if (!temSimulacoes) {
                queTotal.setNamedParameter("SEQUENCIA", seqParcela);
            }
            queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);
            ResultSet rs = queTotal.executeQuery();
            RowSet rowSet = RowSet.buildFromResultSet(rs);
            RowSet.RowSetNavigator navigator = rowSet.navigator();

            double totDesdob = 0D;
            double totVendor = 0D;

            // An empty result with a positive value is still accepted when the note has titles
            // with DESDOBDUPL in M, V, F, K or T, or titles of the GNRE title type when that
            // parameter is non-zero.
            if (!navigator.hasNext() && vlrNot > 0D && "N".equals(topVO.asString("PERMFINMENORVLRNOTA")) && !temSimulacoes) {
                StringBuffer where = new StringBuffer();
                Collection<Object> parameters = new ArrayList<Object>();
                where.append("this.NUNOTA = ?");
                parameters.add(cabVO.asBigDecimal("NUNOTA"));
                if (BigDecimalUtil.getValueOrZero(codTipTitGnre).intValue() != 0) {
                    where.append(" AND (this.DESDOBDUPL IN('M','V','F','K','T') OR this.CODTIPTIT = ?)");
                    parameters.add(codTipTitGnre);
                } else {
                    where.append(" AND this.DESDOBDUPL IN('M','V','F','K','T')");
                }

                Collection financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", where.toString(), parameters.toArray()));
                if (financeiros.isEmpty()) {
                    throw new IllegalStateException(new StringBuilder().append("Total do financeiro diferente do total da nota. Não há titulos para a nota ").append(cabVO.asBigDecimal("NUNOTA")).toString());
                }
            }

            // Totals accumulate across rows and are checked and reset each time quebra reports a
            // boundary. It is always called with true as the third argument on the last row.
            while (navigator.hasNext()) {
                RowSet.Row row = navigator.next();
                totDesdob += row.getDouble("VLRDESDOB");
                String formula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
                int seqPPG = row.getInt("SEQPPG");
                // Rows with a formula do not add to the vendor total.
                if (formula == null) {
                    totVendor += row.getDouble("VLRVENDOR");
                }
                if (quebra(navigator, true, !navigator.hasNext())) {
                    if (formula != null) {
                        // Both sides are rounded to 2 decimals before comparing, so double noise
                        // does not fail the check.
                        double valorFormula = BigDecimalUtil.getRoundedDouble(avaliaFormula(formula, seqPPG), 2);
                        double desdobramento = BigDecimalUtil.getRoundedDouble(totDesdob, 2);
                        // With a fixed number of installments, only a total below the formula
                        // value fails, and only when PERMFINMENORVLRNOTA = N.
                        if (qtdParcelas.intValue() != 0) {
                            if (desdobramento < valorFormula && "N".equals(topVO.asString("PERMFINMENORVLRNOTA"))) {
                                throw new IllegalStateException("Total do financeiro diferente do total da nota (Tipo Negoc.possui Nro de Parcelas e Fórmula).");
                            }
                        } else if (!(desdobramento == valorFormula || (desdobramento < valorFormula && "S".equals(topVO.asString("PERMFINMENORVLRNOTA"))) || valorFormula == 0D || desdobramento == 0D || (Math.abs(desdobramento - valorFormula) <= 0.02D))) {
                            throw new IllegalStateException("Parcela calculada pela fórmula não pode ter seu valor alterado.");
                        }
                    } else if (tpvVO.asInt("NROPARCELAS") != 0) {
                        // The OR reduces to its second term. Only a titles total below the note
                        // value with PERMFINMENORVLRNOTA = N fails; a vendor shortfall alone does
                        // not.
                        if ((BigDecimalUtil.getRoundedDouble(totVendor, 2) < BigDecimalUtil.getRoundedDouble(vendor, 2) || BigDecimalUtil.getRoundedDouble(totDesdob, 2) < BigDecimalUtil.getRoundedDouble(vlrNot, 2)) && BigDecimalUtil.getRoundedDouble(totDesdob, 2) < BigDecimalUtil.getRoundedDouble(vlrNot, 2) && "N".equals(topVO.asString("PERMFINMENORVLRNOTA"))) {
                            throw new IllegalArgumentException("Total do financeiro diferente do total da nota (Tipo Negoc.possui Nro de Parcelas).");
                        }
                    } else if (!((BigDecimalUtil.getRoundedDouble(totVendor, 2) == BigDecimalUtil.getRoundedDouble(vendor, 2)) && (BigDecimalUtil.getRoundedDouble(totDesdob, 2) == BigDecimalUtil.getRoundedDouble(vlrNot, 2))) && !(BigDecimalUtil.getRoundedDouble(totDesdob, 2) < BigDecimalUtil.getRoundedDouble(vlrNot, 2) && "S".equals(topVO.asString("PERMFINMENORVLRNOTA")))) {
                        throw new IllegalArgumentException(new StringBuilder().append("Total do financeiro diferente do total da nota. Total fin: ").append(BigDecimalUtil.getRoundedDouble(totDesdob, 2)).append(", Vlr.nota: ").append(BigDecimalUtil.getRoundedDouble(vlrNot, 2)).toString());
                    }
                    totDesdob = 0D;
                    totVendor = 0D;
                }
            }

        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

    }

    //Troca a conta bancária dos titulos cujo valor fica abaixo do valor mínimo de boleta da conta (TSICTA)
    //pela conta definida para valor mínimo
    public void checarVlrMinimoConta() throws Exception {
        StringBuffer whereTGFFIN = new StringBuffer();
        whereTGFFIN.append("this.NUNOTA = ? ");
        // This keeps titles of note 0 out even if NUNOTA is 0.
        whereTGFFIN.append("AND this.NUNOTA <> 0 ");
        whereTGFFIN.append("AND this.NUFIN > 0 ");
        whereTGFFIN.append("AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");
        FinderWrapper finderTGFFIN = new FinderWrapper("Financeiro", whereTGFFIN.toString(), new Object[]{cabVO.asBigDecimal("NUNOTA")});
        finderTGFFIN.setOrderBy("this.NUFIN");

        Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(finderTGFFIN);
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queTSICTAMin = new NativeSql(jdbcWrapper);

            queTSICTAMin.appendSql("SELECT ");
            queTSICTAMin.appendSql("  C.VLRMINBOLETA, ");
            queTSICTAMin.appendSql("  C.CTAMINBOLETA, ");
            queTSICTAMin.appendSql("  C2.CODBCO ");
            queTSICTAMin.appendSql("FROM TSICTA C ");
            queTSICTAMin.appendSql(", TSICTA C2 ");
            // C is either the bank's default boleto account or the title's own account. C2 is the
            // minimum-value account whose bank is copied.
            queTSICTAMin.appendSql("WHERE ((C.CODBCO = :CODBCO AND C.CTADEFEMIBOL = 'S') OR ");
            queTSICTAMin.appendSql("       (C.CODCTABCOINT = :CODCTABCOINT)) ");
            queTSICTAMin.appendSql("AND C.CTAMINBOLETA = C2.CODCTABCOINT ");

            for (Iterator<?> ite = financeiros.iterator(); ite.hasNext(); ) {
                PersistentLocalEntity finEntity = (PersistentLocalEntity)ite.next();
                DynamicVO finVO = (DynamicVO)finEntity.getValueObject();
                queTSICTAMin.cleanParameters();

                // Without an account, the title is matched by bank. The unused branch is disabled
                // with -1.
                if (finVO.asInt("CODCTABCOINT") == 0) {
                    queTSICTAMin.setNamedParameter("CODBCO", finVO.getProperty("CODBCO"));
                    queTSICTAMin.setNamedParameter("CODCTABCOINT", BigDecimal.valueOf(-1));
                } else {
                    queTSICTAMin.setNamedParameter("CODBCO", BigDecimal.valueOf(-1));
                    queTSICTAMin.setNamedParameter("CODCTABCOINT", finVO.getProperty("CODCTABCOINT"));
                }

                ResultSet rset = queTSICTAMin.executeQuery();
                // Only the first match is used. The title moves only when a positive minimum and a
                // target account exist and VLRDESDOB is below that minimum.
                if (rset.next() && rset.getDouble("VLRMINBOLETA") > 0 && rset.getInt("CTAMINBOLETA") != 0 && finVO.asDouble("VLRDESDOB") < rset.getDouble("VLRMINBOLETA")) {
                    finVO.setProperty("CODBCO", rset.getBigDecimal("CODBCO"));
                    finVO.setProperty("CODCTABCOINT", rset.getBigDecimal("CTAMINBOLETA"));
                    finEntity.setValueObject((EntityVO)finVO);
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

}
