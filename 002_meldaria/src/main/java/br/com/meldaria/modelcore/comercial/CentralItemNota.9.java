package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Collection;
import java.util.Iterator;

public class CentralItemNota {
    /**
     * 64 digits with HALF_UP keeps price × quantity from losing precision before it is rounded to
     * 2 places.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private Collection liberacoesSolicitadas;
    private Collection mensagens;
    private br.com.meldaria.jape.vo.DynamicVO cabVO;
    private br.com.meldaria.jape.vo.DynamicVO prodVO;
    private br.com.meldaria.jape.vo.DynamicVO tpvVO;
    private boolean ehCupomFiscal;
    private boolean paramEditMPSomaExt;
    private boolean paramEditMPSomaPreco;
    private boolean paramUsaLiberacaoLimites;
    private int paramValidaDescMaximo;
    private boolean paramConfKitInd;
    private boolean paramInibirEventosSubtracaoStIpi;
    private boolean paramUsaMaiorDescontoPromocional;

    /**
     * All values start at zero, so comparisons never meet null.
     */
    public static class CalculoDescontoInfo {
        public BigDecimal curDesc;
        public BigDecimal curDescDistribuido;
        public BigDecimal curDescMax;
        public BigDecimal curDif;
        public BigDecimal curTotTab;

        public CalculoDescontoInfo() {
            this.curDesc = BigDecimal.ZERO;
            this.curDescDistribuido = BigDecimal.ZERO;
            this.curDescMax = BigDecimal.ZERO;
            this.curDif = BigDecimal.ZERO;
            this.curTotTab = BigDecimal.ZERO;
        }
    }

    public void validaDescontoMensagens(CalculoDescontoInfo descInfo, br.com.meldaria.jape.vo.DynamicVO itemNotaVO, boolean isValidar, BigDecimal liberador) throws Exception {
        BigDecimal pDescMax = BigDecimalUtil.getValueOrZero(descInfo.curDescMax);
        BigDecimal pCurDesc = BigDecimalUtil.getValueOrZero(descInfo.curDesc);
        // The check runs only when there is a limit or a discount. The session property can skip
        // it, unless the promotional parameter is set.
        if ((pDescMax.doubleValue() >= 0.0 || pCurDesc.doubleValue() != 0.0) && (this.paramUsaMaiorDescontoPromocional || !JapeSession.getPropertyAsBoolean("ignora.validacao.desconto.maximo", Boolean.FALSE))) {
            boolean validar = false;
            BigDecimal dif;
            if (pDescMax.doubleValue() > 0.0 && pCurDesc.doubleValue() > 0.0) {
                // The mode is switched to 2 only around the getMultDescMax call, so the
                // promotional ceiling is computed under mode 2, and then it is set back to 3. The
                // result is used only by the comparison on the next branch.
                if (this.paramValidaDescMaximo == 3 && this.paramUsaMaiorDescontoPromocional && itemNotaVO.asLong("NUPROMOCAO") > 0L) {
                    this.paramValidaDescMaximo = 2;
                    pDescMax = BigDecimalUtil.getRounded(descInfo.curTotTab.multiply(this.getMultDescMax(itemNotaVO)), 2);
                    this.paramValidaDescMaximo = 3;
                }

                if (this.paramUsaMaiorDescontoPromocional && pCurDesc.doubleValue() < pDescMax.doubleValue() && itemNotaVO.asLong("NUPROMOCAO") > 0L) {
                    this.criaLiberacaoSolicitada(descInfo, itemNotaVO, 66, liberador);
                } else {
                    // This resets the limit to the stored ceiling and drops the promotional value
                    // from above. pCurDesc is positive here, so the division is safe.
                    pDescMax = BigDecimalUtil.getValueOrZero(descInfo.curDescMax);
                    // The ratio is rounded to 4 significant digits before the subtraction. For
                    // example, a limit of 10 and a discount of 12 give 1 − 0.8333 = 0.1667, which
                    // is flagged. A discount of 10.00001 rounds the ratio to 1.000, giving 0,
                    // which passes.
                    dif = BigDecimal.ONE.subtract(pDescMax.divide(pCurDesc, new MathContext(4, RoundingMode.HALF_UP)));
                    dif = BigDecimalUtil.truncate(dif, 4);
                    validar = dif.doubleValue() > 0.0;
                }
            } else {
                // If either value is zero or negative, this falls back to a plain comparison.
                validar = descInfo.curDesc.doubleValue() > descInfo.curDescMax.doubleValue();
            }

            // A discount within the limit can still create an event 25 request through the
            // manual-discount check.
            if (!validar) {
                if (this.itemComDescontoManual(itemNotaVO, descInfo)) {
                    this.criaLiberacaoSolicitada(descInfo, itemNotaVO, 25, liberador);
                }

            } else {
                // Mode 1 only adds a message, and mode 4 does nothing. Any other mode raises an
                // error unless limit releases are in use.
                if (this.paramValidaDescMaximo == 1) {
                    this.mensagens.add("Desconto acima do permitido no cadastro.");
                } else if (this.paramValidaDescMaximo != 4) {
                    if (!this.paramUsaLiberacaoLimites) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02008", new Exception("Desconto acima do permitido no cadastro."));
                    }

                    // With this parameter set, TIPMOV "V" never creates a request.
                    if (!this.paramInibirEventosSubtracaoStIpi || !"V".equals(this.cabVO.asString("TIPMOV"))) {
                        this.criaLiberacaoSolicitada(descInfo, itemNotaVO, 25, liberador);
                    }
                }

                // This refreshes the previous value and percentage on every request collected so
                // far, not only on the one just made.
                Iterator iterator = this.liberacoesSolicitadas.iterator();

                while(iterator.hasNext()) {
                    Object o = iterator.next();
                    LiberacaoSolicitada ls = (LiberacaoSolicitada)o;
                    LiberacaoLimiteVO llVO = LiberacaoAlcadaHelper.carregaLiberacao(ls.getChave(), ls.getTabela(), ls.getEvento(), ls.getSequencia());
                    if (llVO != null) {
                        ls.setVlrSolicitadoAnterior(llVO.getVLRANTERIOR());
                        ls.setPorcentagemAnterior(llVO.getPERCANTERIOR());
                    }
                }

            }
        }
    }

    private boolean itemComDescontoManual(br.com.meldaria.jape.vo.DynamicVO itemNotaVO, CalculoDescontoInfo descInfo) throws Exception {
        // This is true when neither a typed value nor a typed percentage is set. In that case no
        // manual request is made.
        boolean descManual = itemNotaVO.asLong("VLRDESCDIGITADO") == 0L && itemNotaVO.asLong("PERCDESCDIGITADO") == 0L;
        if (descManual) {
            return false;
        } else {
            BigDecimal vlrUnit = itemNotaVO.asBigDecimal("VLRUNIT");
            BigDecimal percDescDigitado = itemNotaVO.asBigDecimal("PERCDESCDIGITADO");
            BigDecimal vlrDescDigitado = itemNotaVO.asBigDecimal("VLRDESCDIGITADO");
            BigDecimal qtdNeg = itemNotaVO.asBigDecimal("QTDNEG");
            BigDecimal precoTotDesc = vlrDescDigitado.compareTo(BigDecimal.ZERO) == 0 ? vlrUnit.subtract(percDescDigitado.multiply(vlrUnit.multiply(qtdNeg))) : vlrUnit.multiply(qtdNeg).subtract(vlrDescDigitado);
            BigDecimal custTot = itemNotaVO.asBigDecimal("VLRCUS").multiply(qtdNeg);
            BigDecimal perProdMax = NativeSql.getBigDecimal("DESCMAX", "TGFPRO", "CODPROD = " + itemNotaVO.asBigDecimal("CODPROD"));
            BigDecimal custTotSemDesc = custTot.subtract(precoTotDesc);
            // This divides by the total cost, so a zero VLRCUS or QTDNEG raises
            // ArithmeticException. For example, a cost of 100 and a discounted total of 80 give
            // 0.20 × 100 = 20.00.
            BigDecimal perDescon = custTotSemDesc.divide(custTot, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L));
            BigDecimal bPerDescon = perDescon.setScale(2);
            // A result of less than 1 means the product ceiling is at most the computed
            // percentage. Only then are the descInfo values replaced by cost-based ones.
            if (perProdMax != null && bPerDescon != null && perProdMax.compareTo(bPerDescon) < 1) {
                descInfo.curDesc = precoTotDesc;
                // The limit is the cost minus the ceiling share. For example, a cost of 100 with a
                // 15% ceiling gives 85.
                descInfo.curDescMax = custTot.subtract(custTot.multiply(perProdMax).divide(BigDecimal.valueOf(100L)));
                descInfo.curTotTab = custTot;
                descInfo.curDif = descInfo.curDescMax.subtract(descInfo.curDesc);
            }

            // A manual request is returned only in mode 3. It also needs a typed discount over the
            // product ceiling, and it is skipped for TIPMOV "V" when that parameter is set.
            return this.paramValidaDescMaximo == 3 && (itemNotaVO.asLong("VLRDESCDIGITADO") > 0L || itemNotaVO.asLong("PERCDESCDIGITADO") > 0L) && perProdMax != null && bPerDescon != null && perProdMax.compareTo(bPerDescon) < 1 && (!this.paramInibirEventosSubtracaoStIpi || !"V".equals(this.cabVO.asString("TIPMOV")));
        }
    }

    private void criaLiberacaoSolicitada(CalculoDescontoInfo descInfo, br.com.meldaria.jape.vo.DynamicVO itemNotaVO, int evento, BigDecimal liberador) throws Exception {
        LiberacaoSolicitada ls = new LiberacaoSolicitada(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", evento, itemNotaVO.asBigDecimal("SEQUENCIA"));
        ls.setVlrLimite(descInfo.curDescMax);
        ls.setVlrAtual(descInfo.curDesc);
        ls.setVlrTotal(descInfo.curTotTab);
        ls.setDescricao(this.getDescricaoLiberacaoProduto(itemNotaVO));
        ls.setLiberador(liberador);
        ls.setCodTipOper(this.cabVO.asBigDecimal("CODTIPOPER"));
        ls.setCodCenCus(this.cabVO.asBigDecimal("CODCENCUS"));
        ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
        LiberacaoAlcadaHelper.processarLiberacao(ls);
        if (ls.isPendente()) {
            // An equal entry already in the list is replaced by the new one, so the stored values
            // stay current. The waiting message is added only the first time.
            if (this.liberacoesSolicitadas.contains(ls)) {
                this.liberacoesSolicitadas.remove(ls);
            } else {
                this.mensagens.add("Aguardando liberação: desconto acima do permitido no cadastro.");
            }

            this.liberacoesSolicitadas.add(ls);
        }

    }

    public void validarDesconto(br.com.meldaria.jape.vo.DynamicVO itemNotaVO, br.com.meldaria.jape.vo.DynamicVO oldItemNotaVO) throws Exception {
        if (!JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.ajuste.ocorrencia", Boolean.FALSE) && !JapeSession.getPropertyAsBoolean("br.mgewms.enviando.expedicao.wms", Boolean.FALSE)) {
            this.inicializaNota(itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("CODPROD"));
            // Event 25 requests that are still pending are cleared before the discount is checked
            // again, so stale ones do not remain.
            LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 25);
            String controleNovo;
            String controleAnt;
            if (oldItemNotaVO != null) {
                // Null and empty lots compare as equal.
                controleNovo = StringUtils.getNullAsEmpty(StringUtils.getEmptyAsNull(itemNotaVO.asString("CONTROLE")));
                controleAnt = StringUtils.getNullAsEmpty(StringUtils.getEmptyAsNull(oldItemNotaVO.asString("CONTROLE")));
                // If the product, origin location or lot changes, the value already released for
                // event 25 is set to zero.
                if (oldItemNotaVO.asLong("CODPROD") != itemNotaVO.asLong("CODPROD") || oldItemNotaVO.asInt("CODLOCALORIG") != itemNotaVO.asInt("CODLOCALORIG") || !controleAnt.equals(controleNovo)) {
                    LiberacaoAlcadaHelper.zerarValorLiberado(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 25, this.prodVO.asString("DESCRPROD"));
                }
            }

            if (this.ehCupomFiscal && itemNotaVO.asDouble("VLRDESC") < 0.0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02009", new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo."));
            } else if (this.paramValidaDescMaximo != 0) {
                // Negative quantities are not checked.
                if (itemNotaVO.asDouble("QTDNEG") < 0.0) {
                    return;
                }

                // Only TIPMOV P, V or L goes on to be checked.
                if ("P-V-L".indexOf(this.cabVO.asString("TIPMOV")) < 0) {
                    return;
                }

                CalculoDescontoInfo calculoInfo = this.calculaDesconto(itemNotaVO, false);
                this.validaDescontoMensagens(calculoInfo, itemNotaVO);
                this.validarDescontoPorFormulaTipoNegociacao(itemNotaVO, oldItemNotaVO);
                // The bonus ceiling applies only to a positive bonus on a positive total. A null
                // ceiling means there is no limit.
                if (itemNotaVO.asDouble("VLRDESCBONIF") > 0.0 && itemNotaVO.asDouble("VLRTOT") > 0.0) {
                    BigDecimal maxBonifGrpProd = ComercialUtils.getBonificacaoMaximaGrupoProduto(this.cabVO.asBigDecimal("CODEMP"), this.prodVO.asBigDecimal("CODGRUPOPROD"), this.cabVO.asTimestamp("DTNEG"), itemNotaVO.asBigDecimalOrZero("NUTAB"));
                    if (maxBonifGrpProd != null && maxBonifGrpProd.doubleValue() < itemNotaVO.asDouble("PERCDESCBONIF")) {
                        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02010", new Exception("Bonificação maior que o % máximo permitido no Bonificação Máxima por Grupo/Tabela de Preço"));
                    }
                }

            }
        }
    }

    public void validarDescontoPorFormulaTipoNegociacao(br.com.meldaria.jape.vo.DynamicVO itemNotaVO, br.com.meldaria.jape.vo.DynamicVO oldItemNotaVO) throws Exception {
        this.inicializaNota(itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("CODPROD"));
        // This works like validarDesconto, but for event 27.
        LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 27);
        String controleNovo;
        String controleAnt;
        if (oldItemNotaVO != null) {
            controleNovo = StringUtils.getNullAsEmpty(itemNotaVO.asString("CONTROLE"));
            controleAnt = StringUtils.getNullAsEmpty(oldItemNotaVO.asString("CONTROLE"));
            if (oldItemNotaVO.asLong("CODPROD") != itemNotaVO.asLong("CODPROD") || oldItemNotaVO.asInt("CODLOCALORIG") != itemNotaVO.asInt("CODLOCALORIG") || !controleAnt.equals(controleNovo)) {
                LiberacaoAlcadaHelper.zerarValorLiberado(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 27, this.prodVO.asString("DESCRPROD"));
            }
        }

        if (this.ehCupomFiscal && itemNotaVO.asDouble("VLRDESC") < 0.0) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02011", new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo."));
        } else if (itemNotaVO.asDouble("QTDNEG") < 0.0) {
            return;
        } else if ("P-V-L".indexOf(this.cabVO.asString("TIPMOV")) < 0) {
            return;
        } else {
            // This check runs only when the negotiation type has a ceiling formula.
            if (this.tpvVO.asInt("CODFORMDESCMAXITENS") > 0) {
                BigDecimal descMax = this.avaliaFormulaDescontoMaximoItens(itemNotaVO);
                BigDecimal tabela = BigDecimal.ZERO;
                // The base is VLRCUS when it is not zero, and otherwise the table price. Without
                // NUTAB, or when the result is zero, VLRUNIT is used.
                if (itemNotaVO.getProperty("NUTAB") != null) {
                    if (itemNotaVO.asDouble("VLRCUS") == 0.0) {
                        ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(this.cabVO.asBigDecimal("CODEMP"), this.cabVO.asBigDecimal("CODPARC"), this.cabVO.asBigDecimal("CODVEND"), this.cabVO.asBigDecimal("CODTIPVENDA"), itemNotaVO.asBigDecimalOrZero("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), this.cabVO.asTimestamp("DTNEG"), itemNotaVO.asString("CONTROLE"), this.cabVO.asString("TIPMOV"), this.cabVO.asString("CIF_FOB"));
                        tabela = precoTabela.getValorVenda();
                    } else {
                        tabela = itemNotaVO.asBigDecimal("VLRCUS");
                    }
                }

                if (tabela.compareTo(BigDecimal.ZERO) == 0) {
                    tabela = itemNotaVO.asBigDecimal("VLRUNIT");
                }

                tabela = BigDecimalUtil.getRounded(tabela, this.prodVO.asInt("DECVLR"));
                // The total is always positive. For example, a base of 10.00 and a quantity of 3
                // give 30.00.
                BigDecimal totTab = BigDecimalUtil.getRounded(tabela.multiply(itemNotaVO.asBigDecimal("QTDNEG"), mathCtx), 2).abs();
                // Here the discount is subtracted from the absolute total.
                BigDecimal totUni = itemNotaVO.asBigDecimal("VLRTOT").abs().subtract(itemNotaVO.asBigDecimal("VLRDESC"));
                boolean travarPreco = (this.paramEditMPSomaPreco || this.paramEditMPSomaExt) && !this.paramConfKitInd && "M-D-S".indexOf(this.prodVO.asString("USOPROD")) < 0;
                // When the price is locked and cost equals the unit price, the computed discount
                // is zero.
                if (travarPreco && itemNotaVO.asDouble("VLRCUS") == itemNotaVO.asDouble("VLRUNIT")) {
                    totUni = totTab;
                }

                // For example, 30.00 − 27.00 gives 3.00, which is compared with the formula
                // ceiling.
                BigDecimal desc = BigDecimalUtil.getRounded(totTab.subtract(totUni), 2);
                descMax = BigDecimalUtil.getRounded(descMax, 2);
                if (desc.doubleValue() > descMax.doubleValue()) {
                    if (this.paramValidaDescMaximo == 1) {
                        this.mensagens.add("Desconto do item acima do permitido na fórmula do Tipo de Negociação!!");
                    } else if (!this.paramInibirEventosSubtracaoStIpi || !"V".equals(this.cabVO.asString("TIPMOV"))) {
                        // Unlike criaLiberacaoSolicitada, this does not replace an equal entry,
                        // and the approver is zero.
                        LiberacaoSolicitada ls = new LiberacaoSolicitada(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", 27, itemNotaVO.asBigDecimal("SEQUENCIA"));
                        ls.setVlrLimite(descMax);
                        ls.setVlrAtual(desc);
                        ls.setVlrTotal(totTab);
                        ls.setDescricao(this.getDescricaoLiberacaoProduto(itemNotaVO));
                        ls.setLiberador(BigDecimal.ZERO);
                        ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
                        ls.setCodTipOper(this.cabVO.asBigDecimal("CODTIPOPER"));
                        ls.setCodCenCus(this.cabVO.asBigDecimal("CODCENCUS"));
                        LiberacaoAlcadaHelper.processarLiberacao(ls);
                        if (ls.isPendente()) {
                            this.liberacoesSolicitadas.add(ls);
                            this.mensagens.add("Liberação pendente: desconto do item acima do permitido na fórmula do Tipo de Negociação.");
                        }
                    }
                }
            }

        }
    }

    private void adicionaQueryAvaliador(String nomeTipo, AvaliadorFormula avaliador, NativeSql sql) throws Exception {
        this.adicionaQueryAvaliador(nomeTipo, avaliador, sql, null);
    }

    /**
     * Both dialect blocks and the "NORMAL" comment are removed before running. Only the first row
     * creates the type. The statement is then cleared and released so it can be reused.
     */
    private void adicionaQueryAvaliador(String nomeTipo, AvaliadorFormula avaliador, NativeSql sql, ProcessorUtils.RegistryInfo regInfo) throws Exception {
        sql.removeSQLBlock("AVALFORM_SQL");
        sql.removeSQLBlock("AVALFORM_ORACLE");
        sql.removeSQLComment("NORMAL");
        ResultSet rset = sql.executeQuery();
        if (rset.next()) {
            ResultSetMetaData rsmd = rset.getMetaData();
            avaliador.instantiateType(nomeTipo, rsmd, rset, regInfo);
        }

        rset.close();
        sql.cleanParameters();
        sql.resetSqlBuf();
        NativeSql.releaseResources(sql);
    }
}
