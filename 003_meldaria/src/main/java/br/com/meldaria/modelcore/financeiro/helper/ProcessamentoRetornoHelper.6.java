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
 * Holds the settings and state of one return import. mapDeCampos holds the current record's
 * fields, and possuiErro records that at least one occurrence failed.
 */
public class ProcessamentoRetornoHelper {
    private Map<String,String> mapDeCampos;
    private String paramDescontoAlfa;
    private boolean paramConciliaMovimentoBancario;
    private boolean isFebraban;
    //Atributos de Controle Interno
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


    /**
     * Settles one return-file occurrence against its Financeiro record. Each validation failure
     * logs, sets possuiErro and returns before anything is written.
     */
    private void baixar (Ocorrencia ocorrencia) throws Exception {
        BigDecimal banco = BigDecimal.ZERO;
        BigDecimal valorTitulo = BigDecimal.ZERO,valorBaixaArq = getValueParamListaDeCampos("VALORBAIXA","Valor da Baixa","ValorBaixa",ocorrencia);
        BigDecimal valorJurosArq = getValueParamListaDeCampos("VALORJUROS","Valor Juros","ValorJuros",ocorrencia);
        BigDecimal valorDescontosArq = getValueParamListaDeCampos("VALORDESCONTOS","Valor Descontos","ValorDescontos",ocorrencia);
        BigDecimal valorMultaArq = getValueParamListaDeCampos("VALORMULTA","Valor Multa","ValorMulta",ocorrencia);
        BigDecimal valorAbatimentosArq = BigDecimal.ZERO;

        Timestamp dataBaixa = getDataBaixa(ocorrencia), dataCredito = getDataCredito(ocorrencia);

        BigDecimal taxaAdminArq = BigDecimal.ZERO;
        DynamicVO financeiroVO = null;
        boolean temBaixaObrig = false;

        BigDecimal valorTotalTitulos = BigDecimal.ZERO;

        try {
            financeiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",new Object[]{ocorrencia.getNuFin()});
        } catch (FinderException fe) {
            String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, TÍTULO NÃO ENCONTRADO.",
                                        ocorrencia.getNuFin().intValue(),mapDeCampos.get("NOSSONUMERO"),mapDeCampos.get("VALORTITULO"),mapDeCampos.get("VALORBAIXA"));

            new LogEntry(14).oco(ocorrencia).getCamposMap().msg(msg).save();
            possuiErro = true;

            return;
        }

        if (obterValorTituloDoProprioTitulo && !ocorrencia.isPossuiTitAgrupados()) {
            valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");
        } else {

            if (paramManterJuroMultaRetornoEdi && financeiroVO.asTimestamp("DTVENCINIC") != null && TimeUtils.compareOnlyDates(financeiroVO.asTimestamp("DTVENC"), financeiroVO.asTimestamp("DTVENCINIC")) > 0) {
                if(ocorrencia.possuiTitAgrupados) {
                    valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");
                } else {
                    valorTitulo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);
                    //Para os casos isolados, não considera o valor do juro e multa no valor de baixa, caso esteja indicando que é para manter.
                    // Caso for maior ou menor que o valor do titulo, vai considerar a baixa a que vem no arquivo, ja estara considerando os juros e multa que foi informado.
                    if(valorTitulo.doubleValue() == getValorTituloVO(financeiroVO)) {
                        // Only the interest and fine stored in the title are removed here.
                        // Example: file value 110.00 equal to the title, with interest 7.00 and
                        // fine 3.00, leaves 100.00.
                        valorTitulo = valorTitulo.subtract(financeiroVO.asBigDecimal("VLRJURO")).subtract(financeiroVO.asBigDecimal("VLRMULTA"));
                    }
                }
            } else {
                valorTitulo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);
            }
        }

        // When BANCO does not parse, the error is logged, banco stays zero and processing
        // continues.
        try {
            banco = BigDecimalUtil.valueOf(mapDeCampos.get("BANCO"));
        } catch (NumberFormatException nfe) {
            gravaErroConversao("Banco","Banco",ocorrencia);
        }

        // Optional field, read only when not empty, otherwise zero.
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORABATIMENTOS")) != null) {
            valorAbatimentosArq = getValueParamListaDeCampos("VALORABATIMENTOS","Valor Abatimentos","ValorAbatimentos",ocorrencia);
        }

        // The settlement date is always required. The credit date is required only when bank
        // reconciliation is on.
        if (dataBaixa == null) {
            new LogEntry(30).oco(ocorrencia).getCamposMap().msg(
                    String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA BAIXA NÃO INFORMADA.",ocorrencia.getNuFin().intValue(),mapDeCampos.get("NOSSONUMERO"))).save();
            possuiErro = true;

            return;
        }

        if (paramConciliaMovimentoBancario) {
            if (dataCredito == null) {
                new LogEntry(30).oco(ocorrencia).getCamposMap().msg(
                        String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA CONCILIAÇÃO NÃO INFORMADA.",ocorrencia.getNuFin().intValue(),mapDeCampos.get("NOSSONUMERO"))).save();
                possuiErro = true;

                return;
            }
        }

        // RECDESP 0 is treated as a renegotiated title and rejected.
        if (financeiroVO.asInt("RECDESP") == 0) {
            new LogEntry(30).oco(ocorrencia).getCamposMap().msg(
                    String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, TÍTULO RENEGOCIADO.",
                                  ocorrencia.getNuFin().intValue(),mapDeCampos.get("NOSSONUMERO"),mapDeCampos.get("VALORTITULO"),mapDeCampos.get("VALORBAIXA"))).save();
            possuiErro = true;

            return;
        }

        // A filled DHBAIXA means the title is already settled, so it is not settled twice.
        if (financeiroVO.asTimestamp("DHBAIXA") != null) {
            new LogEntry(30).oco(ocorrencia).getCamposMap().msg(
                    String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, TÍTULO JÁ BAIXADO.",
                                  ocorrencia.getNuFin().intValue(),mapDeCampos.get("NOSSONUMERO"),mapDeCampos.get("VALORTITULO"),mapDeCampos.get("VALORBAIXA"))).save();
            possuiErro = true;

            return;
        }

        if (StringUtils.getEmptyAsNull(mapDeCampos.get("TAXAADMIN")) != null) {
            taxaAdminArq = getValueParamListaDeCampos("TAXAADMIN","Taxa Administrativa","TaxaAdmin",ocorrencia);
        }

        //Titulos agrupados: distribui juros, multa, descontos, abatimentos e taxa do arquivo proporcionalmente ao valor de cada titulo;
        //o ultimo titulo do grupo recebe o restante.
        if (ocorrencia.isPossuiTitAgrupados()) {
            // Up to here valorTitulo holds the value chosen above for the whole group. From here
            // on it is this title's own VLRDESDOB.
            valorTotalTitulos = valorTitulo;
            valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");
            // Share of this title in the group as a percentage rounded to 2 places. Example:
            // VLRDESDOB 250 over a total of 1000 gives 25.00, so interest 8.00 becomes 2.00. A
            // zero total makes divide throw ArithmeticException.
            BigDecimal proporcao = BigDecimalUtil.getRounded(valorTitulo.multiply(BigDecimalUtil.CEM_VALUE).divide(valorTotalTitulos,BigDecimalUtil.MATH_CTX),2);
            // From here valorTotalTitulos holds the total paid in the file. A fee may be added to
            // it below, and it becomes the amount of the group's bank movement.
            valorTotalTitulos = valorBaixaArq;
            if (valorJurosArq.compareTo(BigDecimal.ZERO) == 0 && valorDescontosArq.compareTo(BigDecimal.ZERO) == 0 && valorMultaArq.compareTo(BigDecimal.ZERO) == 0 && valorAbatimentosArq.compareTo(BigDecimal.ZERO) == 0 && taxaAdminArq.compareTo(BigDecimal.ZERO) == 0) {
                // When the file carries no interest, fine, discount, abatement or fee, each
                // grouped title is settled for exactly its own amount.
                valorBaixaArq = valorTitulo;
            } else {
                // The last title of a group, or any title when the last one is unknown, takes the
                // file totals minus what earlier titles already used, so the rounding leftover
                // ends up here and the parts add back to the file. Example: interest 10.00 over
                // three equal titles gives 3.33, 3.33, and then 10.00 - 6.66 = 3.34 for the last.
                if (ocorrencia.getUltNuFinAgrup() == null || ocorrencia.getUltNuFinAgrup().equals(financeiroVO.asBigDecimal("NUFIN"))) {
                    valorJurosArq = valorJurosArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaJuros());
                    valorMultaArq = valorMultaArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaMulta());
                    valorDescontosArq = valorDescontosArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaDescontos());
                    valorAbatimentosArq = valorAbatimentosArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaAbatimentos());
                    taxaAdminArq = taxaAdminArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaTaxa());
                    valorBaixaArq = valorTitulo.add(valorJurosArq).add(valorMultaArq).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq);
                } else {

                    valorJurosArq = BigDecimalUtil.getRounded(valorJurosArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE,BigDecimalUtil.MATH_CTX)),2);
                    valorMultaArq = BigDecimalUtil.getRounded(valorMultaArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE,BigDecimalUtil.MATH_CTX)),2);
                    valorDescontosArq = BigDecimalUtil.getRounded(valorDescontosArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE,BigDecimalUtil.MATH_CTX)),2);
                    valorAbatimentosArq = BigDecimalUtil.getRounded(valorAbatimentosArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE,BigDecimalUtil.MATH_CTX)),2);
                    taxaAdminArq = BigDecimalUtil.getRounded(taxaAdminArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE,BigDecimalUtil.MATH_CTX)),2);
                    valorBaixaArq = valorTitulo.add(valorJurosArq).add(valorMultaArq).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq);
                    //Guardar os valores dos proporcionais para os próximos
                    ocorrencia.getDadosTitulosAgrupados().setVlrSomaJuros(ocorrencia.getDadosTitulosAgrupados().getVlrSomaJuros().add(valorJurosArq));
                    ocorrencia.getDadosTitulosAgrupados().setVlrSomaMulta(ocorrencia.getDadosTitulosAgrupados().getVlrSomaMulta().add(valorMultaArq));
                    ocorrencia.getDadosTitulosAgrupados().setVlrSomaDescontos(ocorrencia.getDadosTitulosAgrupados().getVlrSomaDescontos().add(valorDescontosArq));
                    ocorrencia.getDadosTitulosAgrupados().setVlrSomaAbatimentos(ocorrencia.getDadosTitulosAgrupados().getVlrSomaAbatimentos().add(valorAbatimentosArq));
                    ocorrencia.getDadosTitulosAgrupados().setVlrSomaTaxa(ocorrencia.getDadosTitulosAgrupados().getVlrSomaTaxa().add(taxaAdminArq));
                }
            }
        }

        BigDecimal vlrTitFin = financeiroVO.asBigDecimalOrZero("VLRDESDOB"), vlrDescFin = financeiroVO.asBigDecimalOrZero("VLRDESC"),
                vlrJuroFin = financeiroVO.asBigDecimalOrZero("VLRJURO"), vlrMultaFin = financeiroVO.asBigDecimalOrZero("VLRMULTA"),
                vlrVendorFin = financeiroVO.asBigDecimalOrZero("VLRVENDOR"),vlrJuroNegocFin = BigDecimal.ZERO, vlrMultaNegocFin = BigDecimal.ZERO;

        //Deve-se ser verificado o parâmetro do helper, se tem que ser considerado
        // além os juros e multa negociado, para que não sejam gravado juros de bancos a maior.
        if(considerarJuroMultaNegociado){
            vlrJuroNegocFin = financeiroVO.asBigDecimalOrZero("VLRJURONEGOC");
            vlrMultaNegocFin = financeiroVO.asBigDecimalOrZero("VLRMULTANEGOC");
        }

        String strNossoNum = financeiroVO.asString("NOSSONUM");

        BigDecimal codCtaBcoInt = getCodCtaBcoInt(banco,ocorrencia);
        BigDecimal codLancamento = getCodLancamento(financeiroVO.asBigDecimal("CODEMP"),financeiroVO.asInt("RECDESP"),ocorrencia);
        BigDecimal topBaixa = null;

        // The payment TOP is used only for payables and only when it is nonzero. Every other case
        // uses the receivable TOP.
        if (financeiroVO.asInt("RECDESP") == -1 && BigDecimalUtil.getValueOrZero(paramTopBaixaPag).intValue() != 0) {
            topBaixa = paramTopBaixaPag;
        } else {
            topBaixa = paramTopBaixaRec;
        }

        getDataHoraTopBaixa(dataBaixa,topBaixa,ocorrencia);

        boolean correspondenteBancario = false;
        // The correspondent path applies only to payables (RECDESP -1), and only when the table
        // exists and the feature is on.
        if (possuiTabelaCorrespondenteBancario && utilizaCorrespondenteBancario && financeiroVO.asInt("RECDESP") == -1) {
            JdbcWrapper jdbc = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();

                sqlPolicb2 = new NativeSql(jdbc);
                sqlPolicb2.appendSql("SELECT * FROM POLICB WHERE NOSSONUM = :NOSSONUM AND NUFIN = :NUFIN");
                sqlPolicb2.setReuseStatements(true);
                sqlPolicb2.setNamedParameter("NOSSONUM",mapDeCampos.get("NOSSONUMERO"));
                sqlPolicb2.setNamedParameter("NUFIN",financeiroVO.asBigDecimal("NUFIN"));

                sqlUpdatePolicb = new NativeSql(jdbc);
                sqlUpdatePolicb.appendSql("UPDATE POLICB SET DHBAIXA = :DHBAIXA WHERE NOSSONUM = :NOSSONUM");
                sqlUpdatePolicb.setReuseStatements(true);

                ResultSet rs = sqlPolicb2.executeQuery();
                
                if (rs.next()) {
                    // Valida se o valor da baixa informada no EDI "foi pago através do correspondente", é maior ou menor que o valor que está
                    // "no banco/correspondente" que teria de ser baixado.
                    if(BigDecimalUtil.getValueOrZero(valorBaixaArq).doubleValue() != rs.getDouble("VALOR")){
                        new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NOSSONUM (POLICB) = %s, Valor da baixa maior ou menor do que o valor do título.",rs.getString("NOSSONUM"))).save();
                        return;
                    }

                    // The update filters by NOSSONUM only, so every POLICB row with this number
                    // gets DHBAIXA.
                    sqlUpdatePolicb.setNamedParameter("NOSSONUM",rs.getBigDecimal("NOSSONUM"));
                    sqlUpdatePolicb.setNamedParameter("DHBAIXA",dataBaixa);
                    sqlUpdatePolicb.executeUpdate();
                    correspondenteBancario = true;

                    // Processamento de baixa do correpondente bancário
                    if (!mapTitulosCorrespondenteBancario.containsKey(financeiroVO.asBigDecimal("NUFIN"))) {
                        TituloCorrespondenteBancario titulo = new TituloCorrespondenteBancario();
                        titulo.setNuFin(financeiroVO.asBigDecimal("NUFIN"));
                        titulo.setCodCtaBcoInt(codLancamento);
                        titulo.setDataBaixa(dataBaixa);
                        titulo.setNumNota(financeiroVO.asBigDecimal("NUMNOTA"));
                        titulo.setHistorico(financeiroVO.asString("Parceiro.RAZAOSOCIAL"));
                        titulo.setRecDesp(financeiroVO.asBigDecimal("RECDESP"));
                        titulo.setTopBaixa(topBaixa);
                        titulo.setDhtop(getDataHoraTopBaixa(dataBaixa,topBaixa,ocorrencia));
                        titulo.setCodCtaBcoInt(codCtaBcoInt);
                        titulo.setDataCredito(dataCredito);
                        titulo.setValorTitulo(financeiroVO.asBigDecimal("VLRLIQUIDO"));
                        titulo.setValorBaixa(titulo.getValorBaixa().add(BigDecimalUtil.getValueOrZero(valorBaixaArq)));
                        mapTitulosCorrespondenteBancario.put(financeiroVO.asBigDecimal("NUFIN"), titulo);
                    } else {
                        TituloCorrespondenteBancario titulo = mapTitulosCorrespondenteBancario.get(financeiroVO.asBigDecimal("NUFIN"));
                        titulo.setValorBaixa(titulo.getValorBaixa().add(BigDecimalUtil.getValueOrZero(valorBaixaArq)));
                    }

                }

                rs.close();
            } finally {
                // Runs even on the early return above.
                JdbcWrapper.closeSession(jdbc);
            }
        }

        if (!correspondenteBancario) {
            // The alphanumeric discount query is used only for receivables (RECDESP 1) and only
            // when the parameter is filled.
            boolean hasDescAlfaNum = (financeiroVO.asInt("RECDESP") == 1) && (StringUtils.getEmptyAsNull(paramDescontoAlfa) != null);

            if (hasDescAlfaNum) {
                ResultSet pWs;

                queParamAlfa.setNamedParameter("NOSSONUM",strNossoNum);
                queParamAlfa.setNamedParameter("DATABAIXA",dataBaixa);

                pWs = queParamAlfa.executeQuery();

                if (pWs.next()) {
                    vlrDescFin = pWs.getBigDecimal(1);
                    valorTitulo = BigDecimalUtil.getValueOrZero(valorTitulo).subtract(BigDecimalUtil.getValueOrZero(vlrDescFin));
                    valorDescontosArq = vlrDescFin;

                    // A mandatory discount exists only when the queried discount is positive.
                    temBaixaObrig = BigDecimalUtil.getValueOrZero(vlrDescFin).doubleValue() > 0;
                }

                pWs.close();
            }

            DynamicVO retornoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("RetornoMovimentoBancario",new Object[]{codLayoutInformadoUsuario});
            String configTaxaAdmin = retornoVO.asString("CONFIGTAXAADMIN");

            //Se a configuração for vazio, considerará o parâmetro
            boolean somaTaxa = paramSomaTaxaBoleto;
            boolean subtraiTaxa = paramSubtraiTaxaBoleto;
            //Neste caso será considerado pela configuração contida no importador deste documento de retorno
            if ("+".equalsIgnoreCase(configTaxaAdmin)) {
                somaTaxa = Boolean.TRUE;
                subtraiTaxa = Boolean.FALSE;
            } else if ("-".equalsIgnoreCase(configTaxaAdmin)) {
                somaTaxa = Boolean.FALSE;
                subtraiTaxa = Boolean.TRUE;
            } else if ("N".equalsIgnoreCase(configTaxaAdmin)) {
                somaTaxa = Boolean.FALSE;
                subtraiTaxa = Boolean.FALSE;
            }

            // Caso a configuração do importador seja para somar a taxa à baixa.
            if (somaTaxa && taxaAdminArq.doubleValue() != 0) {

                // A single title has its fee folded into the settled amount and cleared, so it is
                // not also recorded as a fee. Clearing the map entry affects later reads of
                // TAXAADMIN.
                if (!ocorrencia.isPossuiTitAgrupados()) {
                    // Se a taxa existe, será somada ao valor da baixa
                    valorBaixaArq = valorBaixaArq.add(taxaAdminArq);

                    // Limpar o valor agora que não será tratado como taxa.
                    taxaAdminArq = BigDecimal.ZERO;
                    mapDeCampos.put("TAXAADMIN", null);

                } else {
                    // Retira As taxa para somar manualmente
                    BigDecimal taxaAdminTotal = null;
                    if (StringUtils.getEmptyAsNull(mapDeCampos.get("TAXAADMIN")) != null) {
                        taxaAdminTotal = getValueParamListaDeCampos("TAXAADMIN", "Taxa Administrativa", "TaxaAdmin", ocorrencia);
                    } else {
                        taxaAdminTotal = BigDecimal.ZERO;
                    }
                    // Se a taxa existe, será somada ao valor da baixa
                    valorBaixaArq = valorBaixaArq.add(taxaAdminArq);
                    // Limpar o valor agora que não será tratado como taxa.
                    taxaAdminArq = BigDecimal.ZERO;

                    // For a group, the full file fee is added to the total used for the group's
                    // bank movement.
                    valorTotalTitulos = valorTotalTitulos.add(taxaAdminTotal);
                }
            } else if (subtraiTaxa && taxaAdminArq.doubleValue() != 0){
                // Se a taxa existe, será deduzida ao valor da baixa
                valorBaixaArq = valorBaixaArq.subtract(taxaAdminArq);
            }

            double vlrJurosBaixa = 0, vlrDescontoBaixa = (temBaixaObrig ? vlrDescFin : BigDecimal.ZERO).doubleValue(),
                    vlrTaxaAdmBaixa = 0, vlrMultaBaixa = 0;

            if (isFebraban) {
                vlrTitFin = valorTitulo;

                // RECDESP 0 was already rejected above, so under Febraban the initial VLRDESC is
                // always set to zero here.
                if (financeiroVO.asInt("RECDESP") != 0
                        || !valorTitulo.equals(valorBaixaArq)) {
                    //Desconsidera o valor de desconto inicial obtido do VLRDESC
                    vlrDescFin = BigDecimal.ZERO;
                }
            }

            if (financeiroVO.asInt("RECDESP") == -1 && valorTitulo.equals(valorBaixaArq)) {
                vlrDescontoBaixa = vlrDescFin.doubleValue();
                vlrJurosBaixa = vlrJuroFin.doubleValue();
                vlrMultaBaixa = vlrMultaFin.doubleValue();
                vlrTaxaAdmBaixa = financeiroVO.asDouble("CARTAODESC");
            } else if (isFebraban) {
                // Overpaid. A HistoricoJuroMulta row with exactly this total gives the interest
                // and fine. Otherwise the excess goes to interest. With a mandatory discount, the
                // discount is first added back. Example: 95.00 after a 5.00 discount and 98.00
                // paid gives 100.00 and a discount of 2.00.
                if (valorBaixaArq.doubleValue() > valorTitulo.doubleValue()) {
                    //Verifica se possui registro no histórico de juros e multas, e seta os valores.
                    Collection historicos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("HistoricoJuroMulta","this.NUFIN = ? AND this.VLRTOTAL = ?",new Object[]{financeiroVO.asBigDecimal("NUFIN"),valorBaixaArq}));

                    if (!historicos.isEmpty()) {
                        DynamicVO historicoVO = (DynamicVO)historicos.iterator().next();

                        vlrMultaBaixa = historicoVO.asDouble("VLRMULTA");
                        vlrJurosBaixa = historicoVO.asDouble("VLRJURO");
                    } else if (temBaixaObrig) {
                        valorTitulo = valorTitulo.add(vlrDescFin);
                        if (valorBaixaArq.doubleValue() > valorTitulo.doubleValue()) {
                            vlrJurosBaixa = BigDecimalUtil.getRounded(valorBaixaArq.subtract(valorTitulo),2).doubleValue();
                        } else {
                            vlrDescontoBaixa = BigDecimalUtil.getRounded(valorTitulo.subtract(valorBaixaArq),2).doubleValue();
                        }
                    } else {
                        vlrJurosBaixa = valorBaixaArq.subtract(valorTitulo).doubleValue();
                    }
                } else if (ocorrencia.isBaixaParcial() && valorBaixaArq.doubleValue() < vlrTitFin.add(vlrJuroFin).add(vlrMultaFin).add(vlrVendorFin).subtract(vlrDescFin).doubleValue()) {
                    if (vlrJuroFin.add(vlrMultaFin).subtract(vlrDescFin).doubleValue() > valorBaixaArq.doubleValue()) {
                        String msg = String.format("ERRO: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s, V.JURO=%s, V.MULTA=%s, V.DESC=%s, Juro + Multa - Desconto > Valor da Baixa.",
                                financeiroVO.asInt("NUFIN"),mapDeCampos.get("VALORTITULO"),mapDeCampos.get("VALORBAIXA"),vlrJuroFin.toString(),vlrMultaFin.toString(),vlrDescFin.toString());

                        new LogEntry(30).oco(ocorrencia).nufin(financeiroVO.asBigDecimal("NUFIN")).vlrTitulo(BigDecimalUtil.valueOf(mapDeCampos.get("VALORTITULO"))).vlrBaixa(BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA"))).vlrJuro(vlrJuroFin)
                                .vlrMulta(vlrMultaFin).vlrDesc(vlrDescFin).msg(msg).save();

                        possuiErro = true;
                        return;
                    } else if (vlrTitFin.add(vlrJuroFin).add(vlrMultaFin).add(vlrVendorFin).subtract(vlrDescFin).subtract(valorBaixaArq).doubleValue() > 0){
                        try {
                            // The session property is set only around the update. The finally
                            // removes it even if the update throws, so it does not reach other
                            // operations in the session.
                            JapeSessionContext.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.TRUE);

                            atualizaVlrDesdob(financeiroVO.asBigDecimal("NUFIN"),valorBaixaArq,ocorrencia);
                            // Reload so that later reads, including VLRDESDOB in the total at the
                            // end, see the updated record.
                            financeiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",new Object[]{financeiroVO.asBigDecimal("NUFIN")});
                        } finally {
                            JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
                        }
                    }
                } else if (valorBaixaArq.doubleValue() == vlrTitFin.add(valorJurosArq).add(valorMultaArq).add(vlrVendorFin).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq).doubleValue()) {
                    //Os descontos e abatimentos jogar na baixa como descontos
                    vlrDescontoBaixa = valorDescontosArq.add(valorAbatimentosArq).doubleValue();
                    vlrJurosBaixa = vlrJuroFin.doubleValue() + valorJurosArq.doubleValue();
                    vlrMultaBaixa = vlrMultaFin.doubleValue() + valorMultaArq.doubleValue();
                    vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();
                } else if (valorBaixaArq.doubleValue() < valorTitulo.doubleValue()) {
                    vlrDescontoBaixa = valorTitulo.subtract(valorBaixaArq).doubleValue();
                }
            } else {
                if ((Boolean)MGECoreParameter.getParameter("fin.gravar.diferenca.baixa.juro")) {
                    vlrDescontoBaixa = vlrDescFin.doubleValue();
                    // The whole difference goes to interest, and it is negative when less than the
                    // title is paid. Example: title 100.00 and payment 97.00 with no vendor or
                    // discount give -3.00.
                    vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin).add(vlrVendorFin).subtract(vlrDescFin).doubleValue();
                } else {
                    BigDecimal valorOutrosImpostos = getValorOutrosImpostos(financeiroVO.asBigDecimal("NUFIN"));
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

                    // Expected amount: title plus negotiated interest and fine (zero unless
                    // considerarJuroMultaNegociado), file interest, fine and vendor, minus
                    // discounts, abatements and fee, plus other taxes, minus retained IRF, ISS and
                    // INSS. Example: 100 + 2 - 1 - 5 of retained ISS gives 96.
                    if (valorBaixaArq.doubleValue() == vlrTitFin.add(vlrJuroNegocFin).add(vlrMultaNegocFin).add(valorJurosArq).add(valorMultaArq).add(vlrVendorFin).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq).add(valorOutrosImpostos).subtract(valorImpostosRetidos).doubleValue()) {
                        vlrDescontoBaixa = valorDescontosArq.add(valorAbatimentosArq).doubleValue();
                        vlrJurosBaixa = valorJurosArq.doubleValue();
                        vlrMultaBaixa = valorMultaArq.doubleValue();
                        vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();
                    } else if (valorBaixaArq.doubleValue() < vlrTitFin.add(vlrVendorFin).doubleValue()) {
                        if (ocorrencia.isBaixaParcial()) {

                            try {
                                JapeSessionContext.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.TRUE);

                                atualizaVlrDesdob(financeiroVO.asBigDecimal("NUFIN"),valorBaixaArq,ocorrencia);
                                financeiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",new Object[]{financeiroVO.asBigDecimal("NUFIN")});
                            } finally {
                                JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
                            }

                        } else if (valorBaixaArq.subtract(vlrTitFin).subtract(vlrDescFin).doubleValue() > 0) {
                            vlrDescontoBaixa = vlrDescFin.doubleValue();
                            vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin).add(vlrVendorFin).subtract(vlrDescFin).doubleValue();
                        } else {
                            vlrDescontoBaixa = vlrTitFin.add(vlrVendorFin).subtract(valorBaixaArq).doubleValue();
                        }
                    } else {
                        Collection historicos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("HistoricoJuroMulta","this.NUFIN = ? AND this.VLRTOTAL = ?",new Object[]{financeiroVO.asBigDecimal("NUFIN"),valorBaixaArq}));
                        if (!historicos.isEmpty()) {
                            DynamicVO historicoVO = (DynamicVO)historicos.iterator().next();

                            vlrMultaBaixa = historicoVO.asDouble("VLRMULTA");
                            vlrJurosBaixa = historicoVO.asDouble("VLRJURO");
                        } else {
                            vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin.add(vlrVendorFin)).doubleValue();
                        }
                    }
                }
            }
            BaixaHelper baixaHelper = new BaixaHelper(financeiroVO.asBigDecimal("NUFIN"), AuthenticationInfo.getCurrent().getUserID());
            DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dataBaixa,false);

            baixaHelper.setBaixandoPeloEDI(true);

            dadosBaixa.getDadosBancarios().setCodConta(codCtaBcoInt);
            dadosBaixa.getDadosBancarios().setConciliado(paramConciliaMovimentoBancario ? "S" : "N");
            dadosBaixa.getDadosBancarios().setDataConciliacao(paramConciliaMovimentoBancario ? dataCredito : null);
            dadosBaixa.getDadosBancarios().setCodLancamento(codLancamento);
            dadosBaixa.getDadosBancarios().setNumDocumento(financeiroVO.asBigDecimal("NUMNOTA"));
            dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixa);
            dadosBaixa.getValoresBaixa().setVlrDesconto(vlrDescontoBaixa);
            dadosBaixa.getValoresBaixa().setTaxaAdm(vlrTaxaAdmBaixa);


            // Same test as when the title value was chosen: the due date was moved past the
            // initial one. The fine always comes from the title. Positive interest has the title's
            // fine taken out (12.50 - 2.00 = 10.50); otherwise the title's interest is used.
            if(paramManterJuroMultaRetornoEdi && financeiroVO.asTimestamp("DTVENCINIC") != null && TimeUtils.compareOnlyDates(financeiroVO.asTimestamp("DTVENC"), financeiroVO.asTimestamp("DTVENCINIC")) > 0){
                // SE ENTROU NESSE PARAMETRO DE PEGAR DIRETAMENTE DO FINANCEIRO O VALOR DA MULTA E JUROS, ENTAO ATRIBIU O VALORES
                vlrMultaBaixa = vlrMultaFin.doubleValue();

                if(vlrJurosBaixa > 0){
                    // CASO O VALOR DE JUROS SEJA MAIOR QUE 0, APENAS SUBTRAI A MULTA DO FINANCEIRO
                    vlrJurosBaixa = BigDecimalUtil.getRoundedDouble(vlrJurosBaixa - vlrMultaFin.doubleValue(), 2);
                } else {
                    // CASO CONTRARIO, USA O VALOR DE JUROS DO FINANCEIRO
                    vlrJurosBaixa = vlrJuroFin.doubleValue();
                }

            }
            // Caso o valor da multa seja maior que 0 ou nao esteja usando o parametro ManterJuroMultaRetornoEdi entao redefine o valor da multa
            if(!paramManterJuroMultaRetornoEdi || vlrMultaBaixa > 0){
                dadosBaixa.getValoresBaixa().setVlrMulta(vlrMultaBaixa);
            }
            // Caso o valor de juros seja maior que 0 ou nao esteja usando o parametro ManterJuroMultaRetornoEdi entao redefine o valor da juros
            if(!paramManterJuroMultaRetornoEdi ||  vlrJurosBaixa > 0){
                dadosBaixa.getValoresBaixa().setVlrJuros(vlrJurosBaixa);
            }



            // Only the first title of a group creates the bank movement, for the group total.
            // Later titles reuse its NUBCO and do not create their own movement.
            if (ocorrencia.isPossuiTitAgrupados()) {
                if (ocorrencia.getNuBcoTitAgrupados() == null) {
                    //Inclui o movimento bancário com o valor total do somatório dos títulos, será usado como agrupador.
                    MovimentoBancarioVO movBancoVO = baixaHelper.incluirMovimentoBancario(dadosBaixa,new BigDecimal(dadosBaixa.getRecdesp()),valorTotalTitulos,dadosBaixa.getDadosBancarios().getCodLancamento(),dataBaixa,topBaixa,dataBaixa);

                    ocorrencia.setNuBcoTitAgrupados(movBancoVO.getNUBCO());
                }
                dadosBaixa.setGerarMBCTitRecAgrupados(false);
                dadosBaixa.setNuBco(ocorrencia.getNuBcoTitAgrupados());
            }

            if (!ignorarNossoNum.contains(financeiroVO.asBigDecimal("NUFIN"))) {
                dadosBaixa.setNossoNum(StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null ? strNossoNum : mapDeCampos.get("NOSSONUMERO"));
            }
            // The total is computed from the values set above, so it has to come after all of them
            // and before the settlement.
            dadosBaixa.getValoresBaixa().setVlrTotal(BaixaHelper.calculaValorBaixa(dadosBaixa,financeiroVO.asDouble("VLRDESDOB"),dadosBaixa.getImpostos().getOutrosImpostos(),financeiroVO.asInt("CODMOEDA")));

            JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // The procedure is set to "S" around the settlement, and the finally sets it back to
            // "N" even when the settlement fails.
            CallableStatement callStpSetIgnoreOcorrBaixa = jdbc.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");

            try {
                callStpSetIgnoreOcorrBaixa.setString(1,"S");
                callStpSetIgnoreOcorrBaixa.execute();

                JapeSessionContext.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.TRUE);
                baixaHelper.baixar(dadosBaixa);

                Collection liberacoes = baixaHelper.getLiberacoesSolicitadas();

                if (!liberacoes.isEmpty()) {
                    new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NUFIN=%d. Aguardando liberação para pagamento.",ocorrencia.getNuFin().intValue())).save();
                }


                // Reload so the log reports the discount, interest, fee and fine as they were
                // actually saved.
                financeiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",new Object[]{ocorrencia.getNuFin()});

                String msg = String.format("TÍTULO BAIXADO: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s, V.DESC=%s, V.JURO=%s, V.TXADM=%s, V.MULTA=%s",ocorrencia.getNuFin().intValue(),vlrTitFin.toString(),
                                           valorBaixaArq.toString(),financeiroVO.asBigDecimalOrZero("VLRDESC").toString(),financeiroVO.asBigDecimalOrZero("VLRJURO").toString(),
                                           financeiroVO.asBigDecimalOrZero("CARTAODESC").toString(),financeiroVO.asBigDecimalOrZero("VLRMULTA"));

                new LogEntry(16).oco(ocorrencia).msg(msg).getCamposMap().nossoNum(StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null ? strNossoNum : mapDeCampos.get("NOSSONUMERO"))
                           .nufin(ocorrencia.getNuFin()).vlrTitulo(vlrTitFin).vlrBaixa(valorBaixaArq).vlrDesc(financeiroVO.asBigDecimalOrZero("VLRDESC")).vlrJuro(financeiroVO.asBigDecimalOrZero("VLRJURO"))
                           .vlrTxAdm(financeiroVO.asBigDecimalOrZero("CARTAODESC")).vlrMulta(financeiroVO.asBigDecimalOrZero("VLRMULTA")).dtBaixa(dadosBaixa.getDataBaixa()).dtVencimento(dadosBaixa.getDataVencimento())
                           .dtCredito(dataCredito).codCtaBco(mapDeCampos.get("CONTADIGITO")).save();



            } catch (Exception e) {
                // A failure is logged and flagged, and the exception is then passed to
                // verificarDeadLock.
                new LogEntry(35).oco(ocorrencia).vlrTitulo(valorTitulo).msg(String.format("ERRO NA BAIXA: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s. %s",
                                ocorrencia.getNuFin().intValue(),BigDecimalUtil.toCurrency(valorTitulo),mapDeCampos.get("VALORBAIXA"),e.getMessage())).save();

                possuiErro = true;

                verificarDeadLock(e);

            } finally {
                callStpSetIgnoreOcorrBaixa.setString(1,"N");
                callStpSetIgnoreOcorrBaixa.execute();
                callStpSetIgnoreOcorrBaixa.close();

                JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
            }
        }
    }
}
