package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.MovimentoBancarioVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

/**
 * Applies occurrences from a bank return file to Financeiro titles, adding one log entry per
 * outcome to logEntryList. Most rejections and failed settlements set possuiErro.
 */
public class ProcessamentoRetornoHelper {
    private Collection<LogEntry> logEntryList;
    private Map<String, String> mapDeCampos;
    private String paramDescontoAlfa;
    private boolean paramConciliaMovimentoBancario;
    private boolean isFebraban;
    private boolean obterValorTituloDoProprioTitulo;
    private boolean considerarJuroMultaNegociado;
    private boolean utilizaCorrespondenteBancario;
    private boolean possuiTabelaCorrespondenteBancario;
    private boolean possuiErro;
    private BigDecimal paramTopBaixaPag;
    private BigDecimal paramTopBaixaRec;
    private BigDecimal codLayoutInformadoUsuario;
    private EntityFacade dwfEntityFacade;
    private NativeSql queParamAlfa;
    private NativeSql sqlPolicb2;
    private NativeSql sqlUpdatePolicb;
    private Map<BigDecimal, TituloCorrespondenteBancario> mapTitulosCorrespondenteBancario;
    private Set<BigDecimal> ignorarNossoNum;
    private boolean paramSomaTaxaBoleto;
    private boolean paramSubtraiTaxaBoleto;
    private boolean paramManterJuroMultaRetornoEdi;

    // Aplica uma ocorrencia do arquivo de retorno ao titulo correspondente, baixando-o e registrando o log.
    private void baixar(Ocorrencia ocorrencia) throws Exception {
        BigDecimal banco = BigDecimal.ZERO;
        BigDecimal valorTitulo = BigDecimal.ZERO;
        BigDecimal valorBaixaArq = getValueParamListaDeCampos("VALORBAIXA", "Valor da Baixa", "ValorBaixa", ocorrencia);
        BigDecimal valorJurosArq = getValueParamListaDeCampos("VALORJUROS", "Valor Juros", "ValorJuros", ocorrencia);
        BigDecimal valorDescontosArq = getValueParamListaDeCampos("VALORDESCONTOS", "Valor Descontos", "ValorDescontos", ocorrencia);
        BigDecimal valorMultaArq = getValueParamListaDeCampos("VALORMULTA", "Valor Multa", "ValorMulta", ocorrencia);
        BigDecimal valorAbatimentosArq = BigDecimal.ZERO;
        Timestamp dataBaixa = getDataBaixa(ocorrencia);
        Timestamp dataCredito = getDataCredito(ocorrencia);
        BigDecimal taxaAdminArq = BigDecimal.ZERO;
        DynamicVO financeiroVO = null;
        boolean temBaixaObrig = false;
        BigDecimal valorTotalTitulos = BigDecimal.ZERO;

        //VALIDA A EXISTENCIA DO TITULO
        try {
            // A missing title is logged and skipped, and nothing is written for it.
            financeiroVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{ocorrencia.getNuFin()});
        } catch (FinderException fe) {
            String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, T\u00cdTULO N\u00c3O ENCONTRADO.", Integer.valueOf(ocorrencia.getNuFin().intValue()), this.mapDeCampos.get("NOSSONUMERO"), this.mapDeCampos.get("VALORTITULO"), this.mapDeCampos.get("VALORBAIXA"));
            this.logEntryList.add(new LogEntry(14).oco(ocorrencia).getCamposMap().msg(msg));
            this.possuiErro = true;

            return;
        }

        //VALIDA SE EXISTE DIFERENCA NOS VALORES DO TITULO (REGISTRO E ARQUIVO)
        if (!ocorrencia.isPossuiTitAgrupados() && MGECoreParameter.getParameterAsBoolean("validar.valor.do.titulo.no.retorno.diferente.do.financeiro")) {
            // This runs only for titles outside a group when the parameter is on. compareTo
            // ignores scale, so 10.0 and 10.00 match.
            if (financeiroVO.asBigDecimal("VLRDESDOB").compareTo(
                    this.getValueParamListaDeCampos("VALORTITULO", "Valor do T\u00edtulo", "ValorTitulo", ocorrencia)) != 0) {

                this.logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap().msg(
                        String.format("ERRO: NUFIN=%d, NOSSONUM=%s, VALOR DO TITULO NO RETORNO (VALORTITULO=%.2f) ESTA DIFERENTE DO VALOR DO TITULO NO SISTEMA (VLRDESDOB=%.2f).",
                                Integer.valueOf(ocorrencia.getNuFin().intValue()),
                                this.mapDeCampos.get("NOSSONUMERO"),
                                this.getValueParamListaDeCampos("VALORTITULO", "Valor do T\u00edtulo", "ValorTitulo", ocorrencia),
                                financeiroVO.asBigDecimal("VLRDESDOB")
                        )));
                this.possuiErro = true;
                return;
            }
        }

        //SE NAO POSSUI TITULOS AGRUPADOS
        if (this.obterValorTituloDoProprioTitulo && !ocorrencia.isPossuiTitAgrupados()) {
            // The record value takes priority over the file only for titles outside a group.
            valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB"); //Dá prioridade ao valor do registro.
        }
        //VERIFICA SE DEVE CONSIDERAR O JURO E A MULTA ORIGINAIS NO CALCULO DO VALOR DO TITULO
         else if (this.paramManterJuroMultaRetornoEdi && financeiroVO.asTimestamp("DTVENCINIC") != null &&
                TimeUtils.compareOnlyDates(financeiroVO.asTimestamp("DTVENC"), financeiroVO.asTimestamp("DTVENCINIC")) > 0) {
            //TITULOS AGRUPADOS
            if (ocorrencia.possuiTitAgrupados) {
                valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");
            } else {
                valorTitulo = this.getValueParamListaDeCampos("VALORTITULO", "Valor do T\u00edtulo", "ValorTitulo", ocorrencia);
                //VALOR ORIGINAL DO TITULO (SEM JURO E MULTA)
                if (valorTitulo.doubleValue() == this.getValorTituloVO(financeiroVO)) {
                    valorTitulo = valorTitulo.subtract(financeiroVO.asBigDecimal("VLRJURO")).subtract(financeiroVO.asBigDecimal("VLRMULTA"));
                }
            }
        } else {
            // For grouped titles this file value is treated below as the total of the whole group.
            valorTitulo = this.getValueParamListaDeCampos("VALORTITULO", "Valor do T\u00edtulo", "ValorTitulo", ocorrencia);
        }
        // An unreadable bank code is logged but does not stop the settlement, and banco stays
        // zero.
        try {
            banco = BigDecimalUtil.valueOf(this.mapDeCampos.get("BANCO"));
        } catch (NumberFormatException nfe) {
            this.gravaErroConversao("Banco", "Banco", ocorrencia);
        }
        if (StringUtils.getEmptyAsNull(this.mapDeCampos.get("VALORABATIMENTOS")) != null) {
            valorAbatimentosArq = this.getValueParamListaDeCampos("VALORABATIMENTOS", "Valor Abatimentos", "ValorAbatimentos", ocorrencia);
        }
        // Each of these checks returns before anything is written.
        if (dataBaixa == null) {
            this.logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA BAIXA N\u00c3O INFORMADA.", Integer.valueOf(ocorrencia.getNuFin().intValue()), this.mapDeCampos.get("NOSSONUMERO"))));
            this.possuiErro = true;

            return;
        }
        if (this.paramConciliaMovimentoBancario && dataCredito == null) {
            this.logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA CONCILIA\u00c7\u00c3O N\u00c3O INFORMADA.", Integer.valueOf(ocorrencia.getNuFin().intValue()), this.mapDeCampos.get("NOSSONUMERO"))));
            this.possuiErro = true;

            return;
        }
        // RECDESP 0 is reported as a renegotiated title.
        if (financeiroVO.asInt("RECDESP") == 0) {
            this.logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, T\u00cdTULO RENEGOCIADO.", Integer.valueOf(ocorrencia.getNuFin().intValue()), this.mapDeCampos.get("NOSSONUMERO"), this.mapDeCampos.get("VALORTITULO"), this.mapDeCampos.get("VALORBAIXA"))));
            this.possuiErro = true;

            return;
        }
        if (financeiroVO.asTimestamp("DHBAIXA") != null) {
            this.logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, T\u00cdTULO J\u00c1 BAIXADO.", Integer.valueOf(ocorrencia.getNuFin().intValue()), this.mapDeCampos.get("NOSSONUMERO"), this.mapDeCampos.get("VALORTITULO"), this.mapDeCampos.get("VALORBAIXA"))));
            this.possuiErro = true;

            return;
        }
        if (StringUtils.getEmptyAsNull(this.mapDeCampos.get("TAXAADMIN")) != null) {
            taxaAdminArq = this.getValueParamListaDeCampos("TAXAADMIN", "Taxa Administrativa", "TaxaAdmin", ocorrencia);
        }
        if (ocorrencia.isPossuiTitAgrupados()) {
            valorTotalTitulos = valorTitulo;
            valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");
            //Responsavel por calcular a porcentagem que o titulo consome do total de todos os titulos dentro do grupo
            BigDecimal proporcao = BigDecimalUtil.getRounded(valorTitulo.multiply(BigDecimalUtil.CEM_VALUE).divide(valorTotalTitulos, BigDecimalUtil.MATH_CTX), 2);

            // From here on valorTotalTitulos holds the amount paid for the whole group. It becomes
            // the value of the single bank movement the group shares.
            valorTotalTitulos = valorBaixaArq;
            // When the file has no interest, fine, discount, rebate or fee, each title is settled
            // for exactly its own record value and the file amount is not split.
            if (valorJurosArq.compareTo(BigDecimal.ZERO) == 0 && valorDescontosArq.compareTo(BigDecimal.ZERO) == 0 && valorMultaArq.compareTo(BigDecimal.ZERO) == 0 && valorAbatimentosArq.compareTo(BigDecimal.ZERO) == 0 && taxaAdminArq.compareTo(BigDecimal.ZERO) == 0) {
                valorBaixaArq = valorTitulo;
            } else if (ocorrencia.getUltNuFinAgrup() != null && !ocorrencia.getUltNuFinAgrup().equals(financeiroVO.asBigDecimal("NUFIN"))) {
                //Calcula o juros/multa/desconto e abatimentos/taxa respectivo a fatia que ele possui
                valorJurosArq = BigDecimalUtil.getRounded(valorJurosArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
                valorMultaArq = BigDecimalUtil.getRounded(valorMultaArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
                valorDescontosArq = BigDecimalUtil.getRounded(valorDescontosArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
                valorAbatimentosArq = BigDecimalUtil.getRounded(valorAbatimentosArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
                taxaAdminArq = BigDecimalUtil.getRounded(taxaAdminArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);

                valorBaixaArq = valorTitulo.add(valorJurosArq).add(valorMultaArq).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq);
                ocorrencia.getDadosTitulosAgrupados().setVlrSomaJuros(ocorrencia.getDadosTitulosAgrupados().getVlrSomaJuros().add(valorJurosArq));
                ocorrencia.getDadosTitulosAgrupados().setVlrSomaMulta(ocorrencia.getDadosTitulosAgrupados().getVlrSomaMulta().add(valorMultaArq));
                ocorrencia.getDadosTitulosAgrupados().setVlrSomaDescontos(ocorrencia.getDadosTitulosAgrupados().getVlrSomaDescontos().add(valorDescontosArq));
                ocorrencia.getDadosTitulosAgrupados().setVlrSomaAbatimentos(ocorrencia.getDadosTitulosAgrupados().getVlrSomaAbatimentos().add(valorAbatimentosArq));
                ocorrencia.getDadosTitulosAgrupados().setVlrSomaTaxa(ocorrencia.getDadosTitulosAgrupados().getVlrSomaTaxa().add(taxaAdminArq));
            } else {
                //Subtrai os juros/multa/desconto e abatimentos/taxa com base no totalizador
                valorJurosArq = valorJurosArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaJuros());
                valorMultaArq = valorMultaArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaMulta());
                valorDescontosArq = valorDescontosArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaDescontos());
                valorAbatimentosArq = valorAbatimentosArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaAbatimentos());
                taxaAdminArq = taxaAdminArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaTaxa());

                valorBaixaArq = valorTitulo.add(valorJurosArq).add(valorMultaArq).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq);
            }
        }
        BigDecimal vlrTitFin = financeiroVO.asBigDecimalOrZero("VLRDESDOB");
        BigDecimal vlrDescFin = financeiroVO.asBigDecimalOrZero("VLRDESC");
        BigDecimal vlrJuroFin = financeiroVO.asBigDecimalOrZero("VLRJURO");
        BigDecimal vlrMultaFin = financeiroVO.asBigDecimalOrZero("VLRMULTA");
        BigDecimal vlrVendorFin = financeiroVO.asBigDecimalOrZero("VLRVENDOR");
        BigDecimal vlrJuroNegocFin = BigDecimal.ZERO;
        BigDecimal vlrMultaNegocFin = BigDecimal.ZERO;

        if (this.considerarJuroMultaNegociado) {
            vlrJuroNegocFin = financeiroVO.asBigDecimalOrZero("VLRJURONEGOC");
            vlrMultaNegocFin = financeiroVO.asBigDecimalOrZero("VLRMULTANEGOC");
        }
        String strNossoNum = financeiroVO.asString("NOSSONUM");
        BigDecimal codContaBaixa = null;
        BigDecimal codCtaBcoInt = null;
        // An account given on the occurrence is used as is. codContaBaixa then stays null, so
        // STP_SET_USA_CONTA_BAIXA is not called.
        if (ocorrencia.isAlterar() && ocorrencia.getCodContaBancaria() != null) {
            codCtaBcoInt = ocorrencia.getCodContaBancaria();
        } else {
            codContaBaixa = this.getCodContaBaixa(financeiroVO);
            codCtaBcoInt = (codContaBaixa == null) ? this.getCodCtaBcoInt(banco, ocorrencia) : codContaBaixa;
        }
        BigDecimal codLancamento = this.getCodLancamento(financeiroVO.asBigDecimal("CODEMP"), financeiroVO.asInt("RECDESP"), ocorrencia);
        BigDecimal topBaixa = null;
        // Payables use paramTopBaixaPag only when it is set and non-zero. Every other case uses
        // paramTopBaixaRec.
        if (financeiroVO.asInt("RECDESP") == -1 && BigDecimalUtil.getValueOrZero(this.paramTopBaixaPag).intValue() != 0) {
            topBaixa = this.paramTopBaixaPag;
        } else {
            topBaixa = this.paramTopBaixaRec;
        }
        this.getDataHoraTopBaixa(dataBaixa, topBaixa, ocorrencia);
        boolean correspondenteBancario = false;
        // Correspondent titles are handled only for payables, and only when the table exists and
        // the feature is on. A matching POLICB row replaces the normal settlement entirely.
        if (this.possuiTabelaCorrespondenteBancario && this.utilizaCorrespondenteBancario && financeiroVO.asInt("RECDESP") == -1) {
            JdbcWrapper jdbc = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();

                this.sqlPolicb2 = new NativeSql(jdbc);

                this.sqlPolicb2.appendSql("SELECT * FROM POLICB WHERE NOSSONUM = :NOSSONUM AND NUFIN = :NUFIN");
                this.sqlPolicb2.setReuseStatements(true);
                this.sqlPolicb2.setNamedParameter("NOSSONUM", this.mapDeCampos.get("NOSSONUMERO"));
                this.sqlPolicb2.setNamedParameter("NUFIN", financeiroVO.asBigDecimal("NUFIN"));

                this.sqlUpdatePolicb = new NativeSql(jdbc);
                this.sqlUpdatePolicb.appendSql("UPDATE POLICB SET DHBAIXA = :DHBAIXA WHERE NOSSONUM = :NOSSONUM");
                this.sqlUpdatePolicb.setReuseStatements(true);
                ResultSet rs = this.sqlPolicb2.executeQuery();

                if (rs.next()) {
                    // This is an exact double comparison, so any difference between the paid
                    // amount and the POLICB value stops here. This path logs the message without
                    // setting possuiErro.
                    if (BigDecimalUtil.getValueOrZero(valorBaixaArq).doubleValue() != rs.getDouble("VALOR")) {
                        this.logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NOSSONUM (POLICB) = %s, Valor da baixa maior ou menor do que o valor do t\u00edtulo.", rs.getString("NOSSONUM"))));
                        return;
                    }
                    this.sqlUpdatePolicb.setNamedParameter("NOSSONUM", rs.getBigDecimal("NOSSONUM"));
                    this.sqlUpdatePolicb.setNamedParameter("DHBAIXA", dataBaixa);

                    this.sqlUpdatePolicb.executeUpdate();

                    //Marca como gravado
                    correspondenteBancario = true;
                    // Several occurrences for the same NUFIN add their amounts into one entry
                    // rather than creating new ones.
                    if (!this.mapTitulosCorrespondenteBancario.containsKey(financeiroVO.asBigDecimal("NUFIN"))) {
                        TituloCorrespondenteBancario titulo = new TituloCorrespondenteBancario();
                        titulo.setNuFin(financeiroVO.asBigDecimal("NUFIN"));
                        titulo.setCodCtaBcoInt(codLancamento);
                        titulo.setDataBaixa(dataBaixa);
                        titulo.setNumNota(financeiroVO.asBigDecimal("NUMNOTA"));
                        titulo.setHistorico(financeiroVO.asString("Parceiro.RAZAOSOCIAL"));
                        titulo.setRecDesp(financeiroVO.asBigDecimal("RECDESP"));
                        titulo.setTopBaixa(topBaixa);
                        titulo.setDhtop(this.getDataHoraTopBaixa(dataBaixa, topBaixa, ocorrencia));
                        titulo.setCodCtaBcoInt(codCtaBcoInt);
                        titulo.setDataCredito(dataCredito);
                        titulo.setValorTitulo(financeiroVO.asBigDecimal("VLRLIQUIDO"));
                        titulo.setValorBaixa(titulo.getValorBaixa().add(BigDecimalUtil.getValueOrZero(valorBaixaArq)));

                        this.mapTitulosCorrespondenteBancario.put(financeiroVO.asBigDecimal("NUFIN"), titulo);
                    } else {
                        TituloCorrespondenteBancario titulo = this.mapTitulosCorrespondenteBancario.get(financeiroVO.asBigDecimal("NUFIN"));
                        titulo.setValorBaixa(titulo.getValorBaixa().add(BigDecimalUtil.getValueOrZero(valorBaixaArq)));
                    }
                }
                rs.close();
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }
        // A title recorded through the correspondent table is not settled here.
        if (correspondenteBancario) {
            return;
        }

        // This applies only to receivables, and only when paramDescontoAlfa is set. A discount
        // found by queParamAlfa for this nosso numero and date lowers the title value and replaces
        // the file discount. temBaixaObrig becomes true only for a positive discount.
        if ((financeiroVO.asInt("RECDESP") == 1) && StringUtils.getEmptyAsNull(this.paramDescontoAlfa) != null) {
            this.queParamAlfa.setNamedParameter("NOSSONUM", strNossoNum);
            this.queParamAlfa.setNamedParameter("DATABAIXA", dataBaixa);

            ResultSet rs = this.queParamAlfa.executeQuery();
            if (rs.next()) {
                vlrDescFin = rs.getBigDecimal(1);
                valorTitulo = BigDecimalUtil.getValueOrZero(valorTitulo).subtract(BigDecimalUtil.getValueOrZero(vlrDescFin));
                valorDescontosArq = vlrDescFin;
                temBaixaObrig = BigDecimalUtil.getValueOrZero(vlrDescFin).doubleValue() > 0;
            }
            rs.close();
        }
        DynamicVO retornoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("RetornoMovimentoBancario", new Object[]{this.codLayoutInformadoUsuario});
        String configTaxaAdmin = retornoVO.asString("CONFIGTAXAADMIN");
        boolean somaTaxa = this.paramSomaTaxaBoleto;
        boolean subtraiTaxa = this.paramSubtraiTaxaBoleto;
        // The layout setting overrides the two parameters: "+" adds the fee, "-" subtracts it, and
        // "N" and "D" do neither. Any other value keeps the parameters. Matching ignores case.
        if ("+".equalsIgnoreCase(configTaxaAdmin)) {
            somaTaxa = Boolean.TRUE.booleanValue();
            subtraiTaxa = Boolean.FALSE.booleanValue();
        } else if ("-".equalsIgnoreCase(configTaxaAdmin)) {
            somaTaxa = Boolean.FALSE.booleanValue();
            subtraiTaxa = Boolean.TRUE.booleanValue();
        } else if ("N".equalsIgnoreCase(configTaxaAdmin) || "D".equalsIgnoreCase(configTaxaAdmin)) {
            somaTaxa = Boolean.FALSE.booleanValue();
            subtraiTaxa = Boolean.FALSE.booleanValue();
        }
        // Adding the fee folds it into the paid amount and zeroes it, so it is not booked again as
        // an administrative fee. A single title also clears TAXAADMIN in the field map. A grouped
        // title instead adds the file's full fee to the group movement total, since each title
        // added only its share.
        if (somaTaxa && taxaAdminArq.doubleValue() != 0) {
            if (!ocorrencia.isPossuiTitAgrupados()) {
                valorBaixaArq = valorBaixaArq.add(taxaAdminArq);
                taxaAdminArq = BigDecimal.ZERO;
                this.mapDeCampos.put("TAXAADMIN", (String) null);
            } else {
                BigDecimal taxaAdminTotal = StringUtils.getEmptyAsNull(this.mapDeCampos.get("TAXAADMIN")) != null ? this.getValueParamListaDeCampos("TAXAADMIN", "Taxa Administrativa", "TaxaAdmin", ocorrencia) : BigDecimal.ZERO;

                valorBaixaArq = valorBaixaArq.add(taxaAdminArq);
                taxaAdminArq = BigDecimal.ZERO;
                valorTotalTitulos = valorTotalTitulos.add(taxaAdminTotal);
            }
        } else if (subtraiTaxa && taxaAdminArq.doubleValue() != 0) {
            valorBaixaArq = valorBaixaArq.subtract(taxaAdminArq);
        } else if ("D".equalsIgnoreCase(configTaxaAdmin)) {
            valorBaixaArq = valorBaixaArq.add(taxaAdminArq);
        }
        double vlrJurosBaixa = 0;
        // This is taken before the Febraban step below, so a positive discount from queParamAlfa
        // survives even though vlrDescFin is zeroed there.
        double vlrDescontoBaixa = (temBaixaObrig ? vlrDescFin : BigDecimal.ZERO).doubleValue();
        double vlrTaxaAdmBaixa = 0;
        double vlrMultaBaixa = 0;
        // RECDESP 0 has already returned above, so in Febraban mode the record discount is always
        // zeroed. The title value from the file replaces the record value.
        if (this.isFebraban) {
            vlrTitFin = valorTitulo;
            if (financeiroVO.asInt("RECDESP") != 0 || !valorTitulo.equals(valorBaixaArq)) {
                vlrDescFin = BigDecimal.ZERO;
            }
        }
        // BigDecimal.equals also compares scale, so 100.0 and 100.00 are not equal here. A payable
        // paid for exactly its value takes its discount, interest, fine and card fee from the
        // record.
        if (financeiroVO.asInt("RECDESP") == -1 && valorTitulo.equals(valorBaixaArq)) {
            vlrDescontoBaixa = vlrDescFin.doubleValue();
            vlrJurosBaixa = vlrJuroFin.doubleValue();
            vlrMultaBaixa = vlrMultaFin.doubleValue();
            vlrTaxaAdmBaixa = financeiroVO.asDouble("CARTAODESC");
        } else if (this.isFebraban) {
            // Overpayment: a HistoricoJuroMulta row with this NUFIN and a total equal to the paid
            // amount supplies the split. Otherwise the excess is booked as interest. With a
            // discount from queParamAlfa, the discount is first put back and the difference
            // becomes interest or discount.
            if (valorBaixaArq.doubleValue() > valorTitulo.doubleValue()) {
                Collection historicos = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("HistoricoJuroMulta", "this.NUFIN = ? AND this.VLRTOTAL = ?", new Object[]{financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq}));
                if (!historicos.isEmpty()) {
                    DynamicVO historicoVO = (DynamicVO) historicos.iterator().next();
                    vlrMultaBaixa = historicoVO.asDouble("VLRMULTA");
                    vlrJurosBaixa = historicoVO.asDouble("VLRJURO");
                } else if (temBaixaObrig) {
                    valorTitulo = valorTitulo.add(vlrDescFin);
                    if (valorBaixaArq.doubleValue() > valorTitulo.doubleValue()) {
                        vlrJurosBaixa = BigDecimalUtil.getRounded(valorBaixaArq.subtract(valorTitulo), 2).doubleValue();
                    } else {
                        vlrDescontoBaixa = BigDecimalUtil.getRounded(valorTitulo.subtract(valorBaixaArq), 2).doubleValue();
                    }
                } else {
                    vlrJurosBaixa = valorBaixaArq.subtract(valorTitulo).doubleValue();
                }

                // Unlike the layout checks above, this matches only an uppercase "D".
                if ("D".equals(configTaxaAdmin)) {
                    vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();
                }
            } else if (ocorrencia.isBaixaParcial() && valorBaixaArq.doubleValue() < vlrTitFin.add(vlrJuroFin).add(vlrMultaFin).add(vlrVendorFin).subtract(vlrDescFin).doubleValue()) {
                if (vlrJuroFin.add(vlrMultaFin).subtract(vlrDescFin).doubleValue() > valorBaixaArq.doubleValue()) {

                    String msg = String.format("ERRO: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s, V.JURO=%s, V.MULTA=%s, V.DESC=%s, Juro + Multa - Desconto > Valor da Baixa.", Integer.valueOf(financeiroVO.asInt("NUFIN")), this.mapDeCampos.get("VALORTITULO"), this.mapDeCampos.get("VALORBAIXA"), vlrJuroFin.toString(), vlrMultaFin.toString(), vlrDescFin.toString());

                    this.logEntryList.add(new LogEntry(30).oco(ocorrencia).nufin(financeiroVO.asBigDecimal("NUFIN")).vlrTitulo(BigDecimalUtil.valueOf(this.mapDeCampos.get("VALORTITULO"))).vlrBaixa(BigDecimalUtil.valueOf(this.mapDeCampos.get("VALORBAIXA"))).vlrJuro(vlrJuroFin).vlrMulta(vlrMultaFin).vlrDesc(vlrDescFin).msg(msg));

                    this.possuiErro = true;
                    return;
                }
                if (vlrTitFin.add(vlrJuroFin).add(vlrMultaFin).add(vlrVendorFin).subtract(vlrDescFin).subtract(valorBaixaArq).doubleValue() > 0) {
                    try {
                        JapeSessionContext.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.TRUE);
                        this.atualizaVlrDesdob(financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq, ocorrencia);

                        financeiroVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{financeiroVO.asBigDecimal("NUFIN")});
                    } finally {
                        JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
                    }
                }
            } else if (valorBaixaArq.doubleValue() == vlrTitFin.add(valorJurosArq).add(valorMultaArq).add(vlrVendorFin).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq).doubleValue()) {
                vlrDescontoBaixa = valorDescontosArq.add(valorAbatimentosArq).doubleValue();
                vlrJurosBaixa = vlrJuroFin.doubleValue() + valorJurosArq.doubleValue();
                vlrMultaBaixa = vlrMultaFin.doubleValue() + valorMultaArq.doubleValue();
                vlrTaxaAdmBaixa = (taxaAdminArq).doubleValue();
            } else if (valorBaixaArq.doubleValue() < valorTitulo.doubleValue()) {
                vlrDescontoBaixa = valorTitulo.subtract(valorBaixaArq).doubleValue();
            } else if (valorBaixaArq.doubleValue() == valorTitulo.doubleValue()) {
                if ("D".equals(configTaxaAdmin)) {
                    vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();
                }
            }
        } else if (((Boolean) MGECoreParameter.getParameter("fin.gravar.diferenca.baixa.juro")).booleanValue()) {
            vlrDescontoBaixa = vlrDescFin.doubleValue();
            vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin).add(vlrVendorFin).subtract(vlrDescFin).doubleValue();
        } else {
            BigDecimal valorOutrosImpostos = this.getValorOutrosImpostos(financeiroVO.asBigDecimal("NUFIN"));
            BigDecimal valorImpostosRetidos = BigDecimal.ZERO;
            if (financeiroVO.asBoolean("IRFRETIDO")) {
                valorImpostosRetidos = valorImpostosRetidos.add(financeiroVO.asBigDecimalOrZero("VLRIRF"));
            }

            if (financeiroVO.asBoolean("ISSRETIDO")) {
                valorImpostosRetidos = valorImpostosRetidos.add(financeiroVO.asBigDecimalOrZero("VLRISS"));
            }
            if (financeiroVO.asBoolean("INSSRETIDO")) {
                valorImpostosRetidos = valorImpostosRetidos.add(financeiroVO.asBigDecimalOrZero("VLRINSS"));
            }
            BigDecimal juroEmbutido = "1".equals(financeiroVO.asString("TIPJURO")) ? financeiroVO.asBigDecimalOrZero("VLRJURO") : BigDecimal.ZERO;

            BigDecimal multaEmbutida = "1".equals(financeiroVO.asString("TIPMULTA")) ? financeiroVO.asBigDecimalOrZero("VLRMULTA") : BigDecimal.ZERO;
            // The expected total is the record value, plus record interest and fine when TIPJURO
            // or TIPMULTA is "1", plus negotiated interest and fine when enabled, file interest
            // and fine, vendor value and other taxes. From that are taken the file discount,
            // rebate, fee and the retained taxes flagged on the title. It is compared as doubles,
            // so it must match to the cent.
            if (valorBaixaArq.doubleValue() == vlrTitFin.add(juroEmbutido).add(multaEmbutida).add(vlrJuroNegocFin).add(vlrMultaNegocFin).add(valorJurosArq).add(valorMultaArq).add(vlrVendorFin).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq).add(valorOutrosImpostos).subtract(valorImpostosRetidos).doubleValue()) {
                vlrDescontoBaixa = valorDescontosArq.add(valorAbatimentosArq).doubleValue();
                vlrJurosBaixa = juroEmbutido.add(valorJurosArq).doubleValue();
                vlrMultaBaixa = multaEmbutida.add(valorMultaArq).doubleValue();
                vlrTaxaAdmBaixa = (taxaAdminArq).doubleValue();
            } else if (valorBaixaArq.doubleValue() >= vlrTitFin.add(vlrVendorFin).doubleValue()) {
                Collection historicos = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("HistoricoJuroMulta", "this.NUFIN = ? AND this.VLRTOTAL = ?", new Object[]{financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq}));

                if (!historicos.isEmpty()) {
                    DynamicVO historicoVO = (DynamicVO) historicos.iterator().next();
                    vlrMultaBaixa = historicoVO.asDouble("VLRMULTA");
                    vlrJurosBaixa = historicoVO.asDouble("VLRJURO");
                } else {
                    vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin.add(vlrVendorFin)).doubleValue();
                }
            } else if (ocorrencia.isBaixaParcial()) {
                try {
                    JapeSessionContext.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.TRUE);
                    this.atualizaVlrDesdob(financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq, ocorrencia);

                    financeiroVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{financeiroVO.asBigDecimal("NUFIN")});
                } finally {
                    JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
                }
            } else if (valorBaixaArq.subtract(vlrTitFin).subtract(vlrDescFin).doubleValue() > 0) {
                vlrDescontoBaixa = vlrDescFin.doubleValue();
                vlrJurosBaixa = (valorBaixaArq.subtract(vlrTitFin).add(vlrVendorFin).subtract(vlrDescFin)).doubleValue();
            } else {
                // Any shortfall is booked as discount. For example, title 100.00, vendor value 0,
                // paid 95.00 gives a discount of 5.00.
                vlrDescontoBaixa = vlrTitFin.add(vlrVendorFin).subtract(valorBaixaArq).doubleValue();
            }
        }

        BaixaHelper baixaHelper = new BaixaHelper(financeiroVO.asBigDecimal("NUFIN"), AuthenticationInfo.getCurrent().getUserID());
        DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dataBaixa, Boolean.FALSE.booleanValue());
        baixaHelper.setBaixandoPeloEDI(true);

        dadosBaixa.getDadosBancarios().setCodConta(codCtaBcoInt);
        dadosBaixa.getDadosBancarios().setConciliado(this.paramConciliaMovimentoBancario ? "S" : "N");
        dadosBaixa.getDadosBancarios().setDataConciliacao(this.paramConciliaMovimentoBancario ? dataCredito : null);
        dadosBaixa.getDadosBancarios().setCodLancamento(codLancamento);
        dadosBaixa.getDadosBancarios().setNumDocumento(financeiroVO.asBigDecimal("NUMNOTA"));
        dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixa);
        dadosBaixa.getValoresBaixa().setVlrDesconto(vlrDescontoBaixa);
        dadosBaixa.getValoresBaixa().setTaxaAdm(vlrTaxaAdmBaixa);
        // This is the same condition used when the title value was chosen. The record fine is
        // always kept. A positive interest has that fine taken out of it, so 15.00 interest with a
        // 5.00 fine becomes 10.00; otherwise the record interest is used.
        if (this.paramManterJuroMultaRetornoEdi && financeiroVO.asTimestamp("DTVENCINIC") != null &&
                TimeUtils.compareOnlyDates(financeiroVO.asTimestamp("DTVENC"), financeiroVO.asTimestamp("DTVENCINIC")) > 0) {
            //SEMPRE MANTEM A MULTA ORIGINAL
            vlrMultaBaixa = vlrMultaFin.doubleValue();
            if (vlrJurosBaixa > 0) {
                //SUBTRAI A MULTA ORIGINAL DO JURO
                vlrJurosBaixa = BigDecimalUtil.getRoundedDouble(vlrJurosBaixa - vlrMultaFin.doubleValue(), 2);
            } else {
                vlrJurosBaixa = vlrJuroFin.doubleValue();
            }
        }

        //QUANDO CONFIGURADO PARA MANTER JURO E MULTA, INFORMA APENAS OS VALORES MAIORES QUE ZERO
        if (!this.paramManterJuroMultaRetornoEdi || vlrMultaBaixa > 0)
            dadosBaixa.getValoresBaixa().setVlrMulta(vlrMultaBaixa);
        if (!this.paramManterJuroMultaRetornoEdi || vlrJurosBaixa > 0)
            dadosBaixa.getValoresBaixa().setVlrJuros(vlrJurosBaixa);

        //TITULOS AGRUPADOS COMPARTILHAM UM UNICO MOVIMENTO BANCARIO
        if (ocorrencia.isPossuiTitAgrupados()) {
            //INDICA QUE O MOVIMENTO BANCARIO SÓ DEVE SER INCLUIDO APENAS UMA VEZ
            if (ocorrencia.getNuBcoTitAgrupados() == null) {
                //INCLUI O MOVIMENTO BANCARIO
                MovimentoBancarioVO movBancoVO = baixaHelper.incluirMovimentoBancario(dadosBaixa, new BigDecimal(dadosBaixa.getRecdesp()), valorTotalTitulos, dadosBaixa.getDadosBancarios().getCodLancamento(), dataBaixa, topBaixa, dataBaixa);
                ocorrencia.setNuBcoTitAgrupados(movBancoVO.getNUBCO());
            }
            dadosBaixa.setGerarMBCTitRecAgrupados(Boolean.FALSE.booleanValue());
            dadosBaixa.setNuBco(ocorrencia.getNuBcoTitAgrupados());
        }

        //INFORMA O NOSSO NUMERO, EXCETO PARA OS TITULOS QUE DEVEM IGNORA-LO
        if (!ignorarNossoNum.contains(financeiroVO.asBigDecimal("NUFIN")))
            dadosBaixa.setNossoNum(StringUtils.getEmptyAsNull(this.mapDeCampos.get("NOSSONUMERO")) == null ? strNossoNum : this.mapDeCampos.get("NOSSONUMERO"));
        // This is computed last, after every value above has been set on dadosBaixa.
        dadosBaixa.getValoresBaixa().setVlrTotal(BaixaHelper.calculaValorBaixa(dadosBaixa, financeiroVO.asDouble("VLRDESDOB"), dadosBaixa.getImpostos().getOutrosImpostos(), financeiroVO.asInt("CODMOEDA")));

        JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();
        jdbc.openSession();

        // The session flags are set to "S" just around the settlement and back to "N" in finally,
        // so they are reset whether the settlement succeeds or fails. STP_SET_USA_CONTA_BAIXA is
        // used only when the account came from getCodContaBaixa.
        CallableStatement callStpSetIgnoreOcorrBaixa = jdbc.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");
        CallableStatement callStpSetUsaContaBaixaBaixa = null;
        if (codContaBaixa != null) {
            callStpSetUsaContaBaixaBaixa = jdbc.getConnection().prepareCall("{call STP_SET_USA_CONTA_BAIXA(?)}");
        }
        try {
            callStpSetIgnoreOcorrBaixa.setString(1, "S");
            callStpSetIgnoreOcorrBaixa.execute();
            if (codContaBaixa != null) {
                callStpSetUsaContaBaixaBaixa.setString(1, "S");
                callStpSetUsaContaBaixaBaixa.execute();
            }
            JapeSessionContext.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.TRUE);
            baixaHelper.baixar(dadosBaixa);

            Collection liberacoes = baixaHelper.getLiberacoesSolicitadas();
            // Pending releases are logged as an error but do not set possuiErro, and the
            // settlement message is still logged.
            if (!liberacoes.isEmpty()) {
                this.logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NUFIN=%d. Aguardando libera\u00e7\u00e3o para pagamento.", Integer.valueOf(ocorrencia.getNuFin().intValue()))));
            }

            // The title is reloaded so the log shows the discount, interest, fee and fine as
            // actually recorded.
            financeiroVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{ocorrencia.getNuFin()});

            String msg = String.format("T\u00cdTULO BAIXADO: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s, V.DESC=%s, V.JURO=%s, V.TXADM=%s, V.MULTA=%s", Integer.valueOf(ocorrencia.getNuFin().intValue()), vlrTitFin.toString(), valorBaixaArq.toString(), financeiroVO.asBigDecimalOrZero("VLRDESC").toString(), financeiroVO.asBigDecimalOrZero("VLRJURO").toString(), financeiroVO.asBigDecimalOrZero("CARTAODESC").toString(), financeiroVO.asBigDecimalOrZero("VLRMULTA"));

            this.logEntryList.add(new LogEntry(16).oco(ocorrencia).msg(msg).getCamposMap().nossoNum(StringUtils.getEmptyAsNull(this.mapDeCampos.get("NOSSONUMERO")) == null ? strNossoNum : this.mapDeCampos.get("NOSSONUMERO")).nufin(ocorrencia.getNuFin()).vlrTitulo(vlrTitFin).vlrBaixa(valorBaixaArq).vlrDesc(financeiroVO.asBigDecimalOrZero("VLRDESC")).vlrJuro(financeiroVO.asBigDecimalOrZero("VLRJURO")).vlrTxAdm(financeiroVO.asBigDecimalOrZero("CARTAODESC")).vlrMulta(financeiroVO.asBigDecimalOrZero("VLRMULTA")).dtBaixa(dadosBaixa.getDataBaixa()).dtVencimento(dadosBaixa.getDataVencimento()).dtCredito(dataCredito).codCtaBco(this.mapDeCampos.get("CONTADIGITO")));
        } catch (Exception e) {
            this.logEntryList.add(new LogEntry(35).oco(ocorrencia).vlrTitulo(valorTitulo).msg(String.format("ERRO NA BAIXA: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s. %s", Integer.valueOf(ocorrencia.getNuFin().intValue()), BigDecimalUtil.toCurrency(valorTitulo), this.mapDeCampos.get("VALORBAIXA"), e.getMessage())));

            this.possuiErro = true;

            verificarDeadLock(e);

        } finally {
            callStpSetIgnoreOcorrBaixa.setString(1, "N");
            callStpSetIgnoreOcorrBaixa.execute();
            callStpSetIgnoreOcorrBaixa.close();
            if (codContaBaixa != null) {
                callStpSetUsaContaBaixaBaixa.setString(1, "N");
                callStpSetUsaContaBaixaBaixa.execute();
                callStpSetUsaContaBaixaBaixa.close();
            }
            JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
        }
    }

}
