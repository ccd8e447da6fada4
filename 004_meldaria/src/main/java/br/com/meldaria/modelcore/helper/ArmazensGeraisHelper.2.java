package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;

public class ArmazensGeraisHelper {

    /**
     * These are localized texts compared ignoring case against the charge type and the percentage
     * basis on the note.
     */
    private static final String ESTOQUE = I18nServerSideBundle.getString("msgEstoque", ArmazensGeraisHelper.class);
    private static final String PERCENTUAL = I18nServerSideBundle.getString("msgPercentual", ArmazensGeraisHelper.class);
    /**
     * This uses 64 significant digits with HALF_UP rounding, and applies only to the per-unit
     * division for type 1 fixed charges.
     */
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * This builds and includes a note header from the contract and the TOP. It then adds items
     * according to the billing type (0 to 4), links each item to its origin, computes taxes and
     * may confirm the note. It returns the header VO with its NUNOTA.
     */
    public static DynamicVO gerarNotaExpRecp(CentralItemNota centralItem, CACHelper cacHelper, ImpostosHelpper impHelper, NotaGerada nota, BigDecimal valorServ, BigDecimal pesoTotal) throws Exception {

        JdbcWrapper jdbc = null;
        DynamicVO cabVO;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            DynamicVO top = getTop(nota.getCodTop().intValue(), jdbc);

            cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");

            AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
            Timestamp now = TimeUtils.getNow();
            Date targetTime = new Date();

            // This clears hours, minutes and seconds to give today at midnight. Example: 14:37:52
            // becomes 00:00:00. DTMOV gets the date only, while DTNEG, DTFATUR and DTENTSAI keep
            // the current time.
            targetTime = DateUtils.setMinutes(targetTime, 0);
            targetTime = DateUtils.setHours(targetTime, 0);
            targetTime = DateUtils.setSeconds(targetTime, 0);

            Timestamp dataFormatadas =  TimeUtils.buildPrintableTimestamp(targetTime.getTime(),"yyyy-MM-dd HH:mm:ss");

            // The contract must exist, because its fields fill the header directly.
            DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{nota.getNumContrato()});


            //Cabecalho Nota
            cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
            cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
            cabVO.setProperty("DTNEG", now);
            cabVO.setProperty("DTFATUR", now);
            cabVO.setProperty("DTENTSAI", now);
            cabVO.setProperty("DTREF", nota.getDataFinal());
            cabVO.setProperty("DTMOV", dataFormatadas);
            cabVO.setProperty("SERIENOTA", nota.getSerie());
            // The time is stored as a number, so leading zeros are lost. Example: 14:37:52 becomes
            // 143752, and 09:05:00 becomes 90500.
            cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
            cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
            cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
            cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
            cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
            cabVO.setProperty("CODUSU", authInfo.getUserID());
            cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
            cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
            cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
            cabVO.setProperty("STATUSNOTA", "L");

            cabVO.setProperty("NUMCONTRATO", contratoVO.asBigDecimal("NUMCONTRATO"));

            // The billing type picks the contract's field set. Type 1 uses the EX fields, type 2
            // uses the AR fields, and any other type uses the plain ones.
            if (nota.getChkTipFat() == 1) {

                cabVO.setProperty("CODTIPVENDA", contratoVO.asBigDecimal("CODTIPVENDAEX"));
                cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUSEX"));
                cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNATEX"));

            }else if (nota.getChkTipFat() == 2) {

                    cabVO.setProperty("CODTIPVENDA", contratoVO.asBigDecimal("CODTIPVENDAAR"));
                    cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUSAR"));
                    cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNATAR"));

                }else {

                    cabVO.setProperty("CODTIPVENDA", contratoVO.asBigDecimal("CODTIPVENDA"));
                    cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
                    cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
                }


            cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));

            cabVO.setProperty("VOLUME", "KILOS");

            // Later steps read NUNOTA from cabVO, so the header must be included before any item
            // or link is created.
            cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));

//                Não remover
            getTopOrigem(top.asBigDecimal("CODTIPOPER"), top.asTimestamp("DHALTER"), dwfFacade);

            BigDecimal vlrUnit = BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtd = BigDecimalUtil.ZERO_VALUE;
            BigDecimal vlrTotal = BigDecimalUtil.ZERO_VALUE;
            BigDecimal codProd = BigDecimalUtil.ZERO_VALUE;

            switch (nota.getChkTipFat()){
//                Exportação
                case 1:{
                        if (PERCENTUAL.equalsIgnoreCase(nota.getTipCob())) {

                            if ( nota.getTipApurPerc() != null && !ESTOQUE.equalsIgnoreCase(nota.getTipApurPerc()) ){
                                
                                codProd = contratoVO.asBigDecimalOrZero("CODSERVEX");
                                qtd = BigDecimalUtil.getRounded(nota.getVlrTotal(), 2);

                                // This takes the quote on the most recent DTMOV for the currency
                                // of the contract. A null result means no quote exists and raises
                                // CORE_E07813.
                                BigDecimal ultCot = (BigDecimal) NativeSql.getBigDecimal("COTACAO", "TSICOT", "DTMOV = (SELECT MAX(COT.DTMOV) FROM TSICOT COT WHERE COT.CODMOEDA = (SELECT CON.CODMOEDA FROM TCSCON CON WHERE CON.NUMCONTRATO = :NUMCONTRATO))", contratoVO.asBigDecimalOrZero("NUMCONTRATO"));

                                if (ultCot == null) {
                                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07813", new Exception("Não foi encontrado um valor de cotação vigente para o cálculo do valor unitário do serviço. Verifique o campo Moeda do contrato."));
                                } else {
                                    // The unit value is the latest quote divided by UNICONVSC.
                                    // Example: quote 120 with UNICONVSC 60 gives 2, and qtd
                                    // 1500.00 then gives a vlrTotal of 3000. A zero UNICONVSC
                                    // throws ArithmeticException.
                                    vlrUnit = ultCot.divide(contratoVO.asBigDecimal("UNICONVSC"), BigDecimalUtil.MATH_CTX);
                                    vlrTotal = qtd.multiply(vlrUnit);
                                }

                            }else {
                                // In the stock-based percentage mode, only product and quantity
                                // are set here. Unit and total values are set per deposit note in
                                // the chkTipFat 1 block below.
                                codProd = contratoVO.asBigDecimalOrZero("CODSERVEX");
                                qtd = BigDecimalUtil.getRounded(nota.getVlrTotal(), 2);
                            }

                        } else {

                            codProd = contratoVO.asBigDecimalOrZero("CODSERVEX");
                            qtd = BigDecimalUtil.getRounded(nota.getVlrTotal(), 2);
                            vlrUnit = nota.getVlrUnitario().divide(nota.getVlrTotal(), MATH_CTX);
                            vlrTotal = nota.getVlrUnitario();

                        }

                        break;
                    }
//                    Recepção
                case 2:{

                        codProd = nota.getCodProd();
                        qtd = BigDecimalUtil.getRounded(pesoTotal, 2);
                        // The unit value is the service value per unit of weight, kept to 6
                        // places. Example: valorServ 1000 over pesoTotal 300 gives 3.333333, with
                        // qtd 300.00 and vlrTotal 1000.00. A zero pesoTotal throws
                        // ArithmeticException.
                        vlrUnit = BigDecimalUtil.getRounded(valorServ.divide(pesoTotal, BigDecimalUtil.MATH_CTX), 6);
                        vlrTotal = BigDecimalUtil.getRounded(valorServ, 2);

                        break;
                    }
                case 3:{

                    Collection<DynamicVO> prods = contratoVO.asCollection("ProdutoServicoContrato2");

                    // The contract must have at least one product. An empty collection throws
                    // NoSuchElementException.
                    DynamicVO prod = prods.iterator().next();

                    codProd = prod.asBigDecimalOrZero("CODPROD");

                    String tipoQuebra = getTipoQuebra(nota.getNumContrato(), jdbc);

                    JsonObject quebras = getInfoFatContQuebraTec(nota.getNumContrato(), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE);

                    JsonArray listQuebras = quebras.getAsJsonArray("contrato");

                    if(!listQuebras.isJsonNull()){
                        // Only the first entry of the "contrato" array is read. An empty array
                        // throws IndexOutOfBoundsException.
                        JsonObject ultQuebra = listQuebras.get(0).getAsJsonObject();

                        // The break type selects the field. "R" uses SALDO, "T" uses VALORQUEBRA,
                        // "B" uses TOTALQUEBRATRANS, and any other value uses TOTALQUEBRA.
                        if("R".equals(tipoQuebra)) {

                            qtd = BigDecimalUtil.getRounded(ultQuebra.get("SALDO").getAsBigDecimal(), 2);

                        } else if ("T".equals(tipoQuebra)) {

                            qtd = BigDecimalUtil.getRounded(ultQuebra.get("VALORQUEBRA").getAsBigDecimal(), 2);

                        } else if ("B".equals(tipoQuebra)) {

                            qtd = BigDecimalUtil.getRounded(ultQuebra.get("TOTALQUEBRATRANS").getAsBigDecimal(), 2);

                        } else {

                            qtd = BigDecimalUtil.getRounded(ultQuebra.get("TOTALQUEBRA").getAsBigDecimal(), 2);

                        }
                    }

                    break;
                }

            }

            if (nota.getChkTipFat() == 0){

                qtd = BigDecimalUtil.getRounded(nota.getQuantidade(), 2);
                vlrUnit = nota.getVlrUnitario();
                // Type 0 takes quantity and unit value from the note. The product is the highest
                // CODPROD linked to the contract.
                codProd = NativeSql.getBigDecimal("MAX(CODPROD)", "TCSPSC", "NUMCONTRATO = :NUMCONTRATO", nota.getNumContrato());
                vlrTotal = qtd.multiply(vlrUnit);
            }

//                Pedidos / Devoluções
            if (nota.getChkTipFat() == 3){

                boolean tipOperQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
                String tipQuebra = contratoVO.asString("TIPQUEBRA");
                BigDecimal qtdAtendida = BigDecimalUtil.ZERO_VALUE;
                int seq = 1;

                // This runs only when the parameter is on and the contract's TIPQUEBRA is "T".
                // Order breaks are consumed first, and qtdAtendida carries over into the deposit
                // loop below, so deposits cover only what is left of pesoTotal.
                if (tipOperQuebra && "T".equals(tipQuebra)) {

                    JsonArray pedidos = getMovimentacaoPedidos(nota.getNumContrato());

                    if (!pedidos.isJsonNull() && pedidos.size() > 0){

                        for (int i = 0; i < pedidos.size(); i++) {

                            JsonObject ultQuebra = pedidos.get(i).getAsJsonObject();

                            if (ultQuebra.get("SALDO") != null && ultQuebra.get("QUEBRA") != null){

                                if (ultQuebra.get("SALDO").getAsInt() > 0 && ultQuebra.get("QUEBRA").getAsBigDecimal().compareTo(BigDecimalUtil.ZERO_VALUE) > 0){

                                    if(pesoTotal.compareTo(qtdAtendida) > 0){

                                        BigDecimal quant = BigDecimalUtil.getRounded(ultQuebra.get("QUEBRA").getAsBigDecimal(), 2);
                                        BigDecimal quatA = BigDecimalUtil.getRounded(pesoTotal.subtract(qtdAtendida), 2);

                                        // Each allocation is capped at the remaining weight.
                                        // Example: pesoTotal 100 with breaks 60 and 70 gives 60,
                                        // then 40, and then nothing more.
                                        if (quatA.compareTo(quant) < 0){
                                            quant = quatA;
                                        }

                                        // The unit value is read from sequence 1 of the order
                                        // note.
                                        vlrUnit = (BigDecimal) NativeSql.getBigDecimal("VLRUNIT", "TGFITE", "NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA", ultQuebra.get("NUNOTA").getAsBigDecimal(), 1);

                                        vlrTotal = quant.multiply(vlrUnit);

                                        createItensNota( centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, quant, vlrTotal, codProd, nota.getCodLocal(), nota.getControle());
                                        gerarNaVar(dwfFacade, cabVO.asBigDecimalOrZero("NUNOTA"), quant, (new BigDecimal(seq)), ultQuebra.get("NUNOTA").getAsBigDecimal(),BigDecimalUtil.valueOf(1L));
                                        seq++;
                                        qtdAtendida = qtdAtendida.add(quant);

                                    }

                                }
                            }
                        }
                    }
                }

                List<NotaDifBal> listNotaDifBal = ValidarEstoqueNota(dwfFacade, nota.getNumContrato(), pesoTotal, false);

                seq = 1;
                codProd = (BigDecimal) NativeSql.getBigDecimal("MAX(CODPROD)", "TCSPSC", "NUMCONTRATO = :NUMCONTRATO", nota.getNumContrato());

                BigDecimal totalNotasDeposito = BigDecimal.ZERO;

                for (NotaDifBal notaDifBal : listNotaDifBal) {

                    totalNotasDeposito = totalNotasDeposito.add(BigDecimalUtil.getRounded(notaDifBal.getTotal(), 2));

                }

                // Deposit items are generated only when the deposit totals, each rounded to 2
                // places, add up to at least pesoTotal. Otherwise this step creates no items.
                if (totalNotasDeposito.compareTo(pesoTotal) >= 0) {

                    for (NotaDifBal notaDifBal : listNotaDifBal) {

                        // intValue() truncates, so a deposit total below 1, such as 0.75, is
                        // skipped.
                        if (notaDifBal.getTotal().intValue() > 0) {

                            if (pesoTotal.compareTo(qtdAtendida) > 0) {

                                BigDecimal quant = BigDecimalUtil.getRounded(notaDifBal.getTotal(), 2);
                                BigDecimal quatA = BigDecimalUtil.getRounded(pesoTotal.subtract(qtdAtendida), 2);

                                if (quatA.compareTo(quant) < 0) {

                                    quant = quatA;
                                }

                                vlrUnit = (BigDecimal) NativeSql.getBigDecimal("VLRUNIT", "TGFITE", "NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA", notaDifBal.getNuNota(), notaDifBal.getSequencia());

                                vlrTotal = quant.multiply(vlrUnit);

                                // The first consumed item's origin location is written into nota.
                                // Every later item reuses it, because nota is changed here.
                                if(nota.getCodLocal() == null) {
                                    nota.setCodLocal( (BigDecimal) NativeSql.getBigDecimal("CODLOCALORIG", "TGFITE", "NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA", notaDifBal.getNuNota(), notaDifBal.getSequencia()) );
                                }

                                createItensNota(centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, quant, vlrTotal, codProd, nota.getCodLocal(), nota.getControle() );
                                gerarNaVar(dwfFacade, cabVO.asBigDecimalOrZero("NUNOTA"), quant, (new BigDecimal(seq)), notaDifBal.getNuNota(), notaDifBal.getSequencia());
                                seq++;
                                qtdAtendida = qtdAtendida.add(quant);

                            }
                        }
                    }
                }
            }

//                Notas de Depósito
            else if (nota.getChkTipFat() == 4){

                // Each entry maps a deposit note NUNOTA to an edited quantity. The sign is dropped
                // with abs(), and the origin sequence is always linked as 1.
                BigDecimal seq = BigDecimalUtil.valueOf(1L);

                for(Map.Entry<BigDecimal, BigDecimal> entry : nota.getItensEditados().entrySet()) {

                    BigDecimal key = entry.getKey();
                    BigDecimal value = entry.getValue();
                    qtd = value.abs();

                    vlrUnit = (BigDecimal) NativeSql.getBigDecimal("VLRUNIT", "TGFITE", "NUNOTA = :NUNOTA", key);

                    vlrTotal = qtd.multiply(vlrUnit);

                    if(nota.getCodLocal() == null) {
                        nota.setCodLocal( (BigDecimal) NativeSql.getBigDecimal("CODLOCALORIG", "TGFITE", "NUNOTA = :NUNOTA", key));
                    }

                    createItensNota( centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, qtd, vlrTotal, (BigDecimal) NativeSql.getBigDecimal("CODPROD", "TGFITE", "NUNOTA = :NUNOTA", key), nota.getCodLocal(), nota.getControle());
                    gerarNaVar(dwfFacade, cabVO.asBigDecimal("NUNOTA"), qtd, seq,key, BigDecimalUtil.valueOf(1L));
                    seq =seq.add(BigDecimalUtil.valueOf(1L));
                }
            }
            else if(nota.getChkTipFat() == 1){

                // The stock-based percentage mode spreads qtd across the deposit notes in list
                // order, capping each at what remains. Entries whose share is zero create no item
                // but still count toward qtdAtendida.
                if (PERCENTUAL.equalsIgnoreCase(nota.getTipCob()) && ESTOQUE.equalsIgnoreCase(nota.getTipApurPerc())){

                    List<NotaDifBal> listNotaDifBal = ValidarEstoqueNota(dwfFacade, nota.getNumContrato(), qtd, false);

                    BigDecimal qtdAtendida = BigDecimalUtil.ZERO_VALUE;

                    int seq = 1;

                    for (NotaDifBal notaDifBal : listNotaDifBal) {

                        if(qtd.compareTo(qtdAtendida) > 0){

                            BigDecimal quant = notaDifBal.getTotal();
                            BigDecimal quatA = qtd.subtract(qtdAtendida);

                            if (quatA.compareTo(quant) < 0) {

                                quant = quatA;
                            }

                            vlrUnit = (BigDecimal) NativeSql.getBigDecimal("VLRUNIT", "TGFITE", "NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA", notaDifBal.getNuNota(), notaDifBal.getSequencia());

                            codProd = (BigDecimal) NativeSql.getBigDecimal("CODPROD", "TGFITE", "NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA", notaDifBal.getNuNota(), notaDifBal.getSequencia());

                            vlrTotal = qtd.multiply(vlrUnit);

                            if(quant.compareTo(BigDecimalUtil.ZERO_VALUE) > 0){

                                if(nota.getCodLocal() == null) {
                                    nota.setCodLocal( (BigDecimal) NativeSql.getBigDecimal("CODLOCALORIG", "TGFITE", "NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA", notaDifBal.getNuNota(), notaDifBal.getSequencia()) );
                                }

                                createItensNota(centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, quant, vlrTotal, codProd, nota.getCodLocal(), nota.getControle());
                                gerarNaVar(dwfFacade, cabVO.asBigDecimalOrZero("NUNOTA"), quant, (new BigDecimal(seq)), notaDifBal.getNuNota(), notaDifBal.getSequencia());
                                seq++;
                            }

                            qtdAtendida = qtdAtendida.add(quant);
                        }
                    }

                } else {
                    // Any other type 1 mode produces a single item with the values from the
                    // switch.
                    createItensNota(centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, qtd, vlrTotal, codProd, nota.getCodLocal(), nota.getControle());
                }
            }else{
                // Types 0 and 2, and any unhandled type, produce a single item.
                createItensNota(centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, qtd, vlrTotal, codProd, nota.getCodLocal(), nota.getControle());
            }

            // Taxes are computed once after all items exist, reloading the note by NUNOTA.
            impHelper.carregarNota(cabVO.asBigDecimal("NUNOTA"));
            impHelper.calculaICMS(true);

            // This reads NAOINCCONF from the most recent DHALTER version of the TOP. The note is
            // confirmed only when the value is "N", and only after taxes are computed.
            String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?", top.asBigDecimal("CODTIPOPER"));

            if("N".equals(atuaEst)){
                NotaRemessaHelper notrel = new NotaRemessaHelper();
                notrel.confirmaNotaRemessa(cabVO.asBigDecimal("NUNOTA"));
            }

        } finally {
            // The session is closed on every exit, including thrown errors.
            JdbcWrapper.closeSession(jdbc);
        }

        return cabVO;
    }

    /**
     * This links an item of nuNota to the origin note and sequence with the quantity met.
     */
    public static void gerarNaVar(EntityFacade dwfFacade, BigDecimal nuNota, BigDecimal qtd, BigDecimal seq, BigDecimal nuNotaOrig, BigDecimal seqOrig) throws Exception {

        DynamicVO compraVend = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
        compraVend.setProperty("NUNOTA", nuNota);
        compraVend.setProperty("NUNOTAORIG", nuNotaOrig);
        compraVend.setProperty("SEQUENCIA", seq);
        compraVend.setProperty("SEQUENCIAORIG", seqOrig);
        compraVend.setProperty("QTDATENDIDA", qtd);

        String statusNota = (String) NativeSql.getString("STATUSNOTA", "TGFCAB", "NUNOTA = ?", new Object[]{nuNota});

        // The header's status is copied when found. A null result leaves the instance's default
        // value.
        if (statusNota != null) {
            compraVend.setProperty("STATUSNOTA", statusNota);
        }

        dwfFacade.createEntity("CompraVendavariosPedido", (EntityVO) compraVend);
    }
}
