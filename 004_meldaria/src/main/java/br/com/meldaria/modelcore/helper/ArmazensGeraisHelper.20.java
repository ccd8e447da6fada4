package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {

    private static final String SAIDAS = I18nServerSideBundle.getString("msgSaida", ArmazensGeraisHelper.class);
    private static final String QUEBRA = I18nServerSideBundle.getString("msgQuebra", ArmazensGeraisHelper.class);
    private static final String ENTRADA = I18nServerSideBundle.getString("msgEntrada", ArmazensGeraisHelper.class);

    /**
     * Division of weights by the conversion unit needs a bounded precision, because a quotient
     * such as 100 / 3 does not terminate and would otherwise throw ArithmeticException. HALF_UP is
     * applied before the final two-decimal rounding.
     */
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Builds the JSON object "servicosItens" with one row per stock movement, plus one row per
     * break in balance mode. Only rows whose projected date is on or before dataFinal are
     * included, and they are sorted by movement date with a running balance.
     */
    public static JsonObject getDetailFatContArmazenagem(BigDecimal numContrato, Date dataInicio, Date dataFinal, String period, Date dtContrato) throws Exception {
        JdbcWrapper jdbc = null;
        JsonArray listTaskArray = new JsonArray();
        try {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            // When the contract's COBPROPORCAR is 'S', the balance query is used, which takes only
            // the reference end date. Otherwise the movements are taken between the reference
            // start and end dates.
            Boolean isSaldo = "S".equalsIgnoreCase(NativeSql.getString("COBPROPORCAR", "TCSCON", "NUMCONTRATO = ?", new Object[]{numContrato}));
            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
            // Starts at 1 and keeps the last non-null UNICONVSC across rows and references, so a
            // row with a null unit is divided by the previous row's unit. For example, 3000 / 60 =
            // 50 sacks, and at a service value of 2.50 the total is 125.00.
            BigDecimal vlrUniConv = new BigDecimal(1);
            BigDecimal saldo = BigDecimalUtil.ZERO_VALUE;

            // Outgoing notes with this operation type are labelled "Nota Quebra" and are not
            // subtracted from the first-pass balance.
            BigDecimal tipOperQuebra = (BigDecimal) MGECoreParameter.getParameter("mgearmazem.gerar.nf.top.quebra");

            List<ArmazenagemItens> list = new ArrayList<ArmazenagemItens>();
            List<Referencia> referenciasAux = apurarReferenciasArmazenagens(jdbc, numContrato, dataInicio, formatador, dataFinal);

            for (Referencia referencia : referenciasAux) {
                ResultSet rset = null;
                NativeSql sql = null;
                try {
                    if (isSaldo) {
                        sql = getResultApuracaoArmazenagemSaldo(numContrato, jdbc, referencia.getDtReferenciaFinal(), referencia.getCodServ(), null, null);
                        rset = sql.executeQuery();
                    } else {
                        sql = getResultApuracaoArmazenagem(numContrato, jdbc, referencia.getDtReferenciaFinal(), referencia.getDtReferenciaInicio(), referencia.getCodServ(), null, null);
                        rset = sql.executeQuery();
                    }
                    while (rset.next()) {
                        ArmazenagemItens armItens = new ArmazenagemItens();
                        if (rset.getBigDecimal("UNICONVSC") != null) {
                            vlrUniConv = rset.getBigDecimal("UNICONVSC");
                        }
                        BigDecimal pesoTotal = rset.getBigDecimal("PESOTOTAL");

                        // Any QTDPESAGEM above 1 recomputes the net weight with true and exactly 0
                        // keeps PESOTOTAL. Every other value, including 1 and fractions,
                        // recomputes with false.
                        if (rset.getString("FORMFATARMAZE") != null && "S".equals(rset.getString("FORMFATARMAZE"))) {
                            if (rset.getBigDecimal("QTDPESAGEM").compareTo(new BigDecimal(1)) > 0) {
                                pesoTotal = calcularPesoLiquidoPara2Pesagens(jdbc, rset.getBigDecimal("NUNOTA"), true);
                            } else if (rset.getBigDecimal("QTDPESAGEM").compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
                                pesoTotal = rset.getBigDecimal("PESOTOTAL");
                            } else {
                                pesoTotal = calcularPesoLiquidoPara2Pesagens(jdbc, rset.getBigDecimal("NUNOTA"), false);
                            }
                        }

                        armItens.setTipoQuebra(rset.getString("TIPQUEBRA"));
                        armItens.setNuNota(rset.getBigDecimal("NUNOTA"));
                        armItens.setNumNota(rset.getBigDecimal("NUMNOTA"));
                        armItens.setDtMov(rset.getDate("DTMOV"));
                        armItens.setPesoLiq(pesoTotal);
                        armItens.setPesoDesc(pesoTotal);
                        armItens.setPesoCor(pesoTotal);
                        armItens.setUniConvSc(rset.getBigDecimal("UNICONVSC"));
                        armItens.setSacos(BigDecimalUtil.getRounded(pesoTotal.divide(vlrUniConv, MATH_CTX), 2));
                        armItens.setVlrSaco(BigDecimalUtil.getRounded(referencia.getValorServ(), 2));
                        armItens.setTotal(BigDecimalUtil.getRounded(pesoTotal.divide(vlrUniConv, MATH_CTX).multiply(referencia.getValorServ()), 2));
                        // TIPMOV 'N' or '1' is an entry. Its projected date comes from the
                        // movement date, shifted by PERCOBRAAR and DIACARECAR. Every other
                        // movement is projected on its own movement date.
                        if ("N".equals(rset.getString("TIPMOV")) || "1".equals(rset.getString("TIPMOV"))) {
                            armItens.setTipo(ENTRADA);
                            saldo = saldo.add(pesoTotal);
                            Calendar dtProj = new GregorianCalendar();
                            dtProj.setTimeInMillis(rset.getDate("DTMOV").getTime());


                            armItens.setDtProj(getDataProjArmazenagem(rset.getString("PERCOBRAAR"), rset.getBigDecimal("DIACARECAR"), dtProj).getTime());

                        } else {
                            if (rset.getBigDecimal("CODTIPOPER") != null &&
                                    (tipOperQuebra.compareTo(rset.getBigDecimal("CODTIPOPER")) == 0)) {
                                armItens.setTipo("Nota Quebra");
                                if (rset.getString("TIPQUEBRA") != null && "T".equals(rset.getString("TIPQUEBRA"))) {
                                    //Caso seja quebra de Término, o total da nota fica zerado
                                    armItens.setTotal(BigDecimal.ZERO);
                                }
                            } else {
                                armItens.setTipo(SAIDAS);
                                saldo = saldo.subtract(pesoTotal);
                            }
                            armItens.setDtProj(rset.getDate("DTMOV"));
                        }

                        // This balance follows load order within each reference. The SALDO sent in
                        // the JSON is recomputed below in date order.
                        armItens.setSaldo(BigDecimalUtil.getRounded(saldo, 2));
                        list.add(armItens);
                    }

                    // This runs inside the reference loop. Each reference therefore appends its
                    // own set of break rows, priced at that reference's service value and
                    // converted with the current vlrUniConv.
                    if (isSaldo) {
                        JsonObject quebras = getDetailFatContQuebraTec(numContrato, NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = ?", numContrato), new Date(), null, "Q");
                        JsonArray listQuebras = quebras.getAsJsonArray("servicosItens");
                        String tipoQuebra = quebras.getAsJsonObject("TIPOQUEBRA").get("tipo").getAsString();
                        for (JsonElement quebra : listQuebras) {
                            JsonObject ultQuebra = quebra.getAsJsonObject();
                            if ((ultQuebra.get("MOVIMENTO") != null) && "QUEBRA".equalsIgnoreCase(ultQuebra.get("MOVIMENTO").getAsString())) {
                                ArmazenagemItens armItens = new ArmazenagemItens();
                                BigDecimal valor = ultQuebra.get("QUEBRA").getAsBigDecimal();
                                //Verificando se possui quebra isenta para caso possua subtrair do valor da quebra;
                                JsonElement quebraIsenta = ultQuebra.get("QUEBRAISENTA");
                                if (quebraIsenta != null) {
                                    valor = valor.subtract(quebraIsenta.getAsBigDecimal());
                                }

                                // Break rows carry zero note numbers, and their projected date
                                // equals the movement date, so the dataFinal filter below applies
                                // to them as it does to exits.
                                armItens.setNuNota(BigDecimalUtil.ZERO_VALUE);
                                armItens.setNumNota(BigDecimalUtil.ZERO_VALUE);
                                armItens.setDtMov(new SimpleDateFormat("dd/MM/yyyy").parse(ultQuebra.get("DTMOV").getAsString()));
                                armItens.setDtProj(new SimpleDateFormat("dd/MM/yyyy").parse(ultQuebra.get("DTMOV").getAsString()));
                                armItens.setPesoLiq(valor);
                                armItens.setPesoDesc(valor);
                                armItens.setPesoCor(valor);
                                armItens.setUniConvSc(vlrUniConv);
                                armItens.setSacos(BigDecimalUtil.getRounded(valor.divide(vlrUniConv, MATH_CTX), 2));
                                armItens.setVlrSaco(BigDecimalUtil.getRounded(referencia.getValorServ(), 2));
                                armItens.setTotal(BigDecimalUtil.getRounded(valor.divide(vlrUniConv, MATH_CTX).multiply(referencia.getValorServ()), 2));
                                armItens.setTipo(QUEBRA);
                                armItens.setTipoQuebra(tipoQuebra);
                                list.add(armItens);
                            }
                        }
                    }
                } finally {
                    // Both are released in the finally block so that a failed query or parse does
                    // not leave the statement open across later references.
                    NativeSql.releaseResources(sql);
                    JdbcUtils.closeResultSet(rset);
                }
            }

            // Collections.sort is stable, so rows on the same date keep their load order, with
            // movements before the break rows of the same reference. A row with a null DTMOV
            // compares equal to every other row.
            Collections.sort(list, new Comparator<ArmazenagemItens>() {
                public int compare(ArmazenagemItens o1, ArmazenagemItens o2) {
                    if (o1.getDtMov() == null || o2.getDtMov() == null) {
                        return 0;
                    }
                    return o1.getDtMov().compareTo(o2.getDtMov());
                }
            });

            // The balance is rebuilt from zero over the sorted rows that pass the dataFinal
            // filter. An entry projected after dataFinal neither appears nor adds to it. Entries
            // add, while breaks and exits subtract. A termination "Nota Quebra" leaves it
            // unchanged, and any other "Nota Quebra" falls to the last branch and subtracts.
            BigDecimal saldo2 = BigDecimalUtil.ZERO_VALUE;
            for (ArmazenagemItens itens : list) {
                JsonObject listTasks = new JsonObject();
                if (dataFinal.compareTo(itens.getDtProj()) >= 0) {
                    if (ENTRADA.equals(itens.getTipo())) {
                        saldo2 = saldo2.add(itens.getPesoLiq());
                        listTasks.addProperty("SALDO", BigDecimalUtil.getRounded(saldo2, 2));
                    } else if (QUEBRA.equals(itens.getTipo())) {
                        saldo2 = saldo2.subtract(itens.getPesoLiq());
                        listTasks.addProperty("SALDO", BigDecimalUtil.getRounded(saldo2, 2));
                    } else if ("Nota Quebra".equals(itens.getTipo()) && "T".equals(itens.getTipoQuebra())) { //Nota de quebra de término não influencia no saldo
                        listTasks.addProperty("SALDO", BigDecimalUtil.getRounded(saldo2, 2));
                    } else {
                        saldo2 = saldo2.subtract(itens.getPesoLiq());
                        listTasks.addProperty("SALDO", BigDecimalUtil.getRounded(saldo2, 2));
                    }

                    listTasks.addProperty("TIPO", itens.getTipo());
                    listTasks.addProperty("NUNOTA", itens.getNuNota());
                    listTasks.addProperty("NUMNOTA", itens.getNumNota());
                    listTasks.addProperty("DTMOV", formatador.format(itens.getDtMov()));
                    listTasks.addProperty("DATAPROJ", formatador.format(itens.getDtProj()));
                    listTasks.addProperty("PESOLIQ", itens.getPesoLiq());
                    listTasks.addProperty("PESODESCONTO", itens.getPesoDesc());
                    listTasks.addProperty("PESOCORRIGIDO", itens.getPesoCor());
                    listTasks.addProperty("UNICONVSC", itens.getUniConvSc());
                    listTasks.addProperty("VALORSACAS", itens.getVlrSaco());
                    listTasks.addProperty("SACOS", itens.getSacos());
                    listTasks.addProperty("TOTAL", itens.getTotal());

                    listTaskArray.add(listTasks);
                }
            }
        } finally {
            // The session is closed even when a reference query or date parse throws.
            JdbcWrapper.closeSession(jdbc);
        }

        JsonObject list = new JsonObject();
        list.add("servicosItens", listTaskArray);

        return list;
    }

    /**
     * In balance mode with a non-empty break map, this walks day by day from dataInicio to
     * dataFinal inclusive. It appends "QUEBRA APURADA" rows to the caller's listTaskArray and
     * returns saldo minus every break applied. Otherwise saldo is returned unchanged. Map keys are
     * found with Date.equals, so they must match the walked instants to the millisecond, which are
     * dataInicio's time of day plus whole days.
     */
    public static BigDecimal getSaldoArmazenagemPorData(Date dataInicio, Date dataFinal, JsonArray listTaskArray, boolean isSaldo, SimpleDateFormat formatador, BigDecimal vlrUniConv, BigDecimal saldo, Map<Date, BigDecimal> quebrasList, Date dataMov, Date dataMovAnterior){

        if(isSaldo){
            Date hoje = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(dataInicio);
            hoje = cal.getTime();

            if(quebrasList != null && quebrasList.size() > 0){

                while(dataFinal.compareTo(hoje) >= 0) {
                    //Verificando se realiza quebra apurada na data  hoje
                    if (quebrasList.containsKey(hoje)) {

                        // A break falls in the window from the previous movement (inclusive) to
                        // the current one (exclusive). It is applied once and removed from the
                        // caller's map, so later calls with other movement windows skip it.
                        if (dataMovAnterior.compareTo(hoje) <= 0 && dataMov.compareTo(hoje) > 0) {
                            BigDecimal valor = quebrasList.get(hoje);
                            JsonObject listTasks = new JsonObject();
                            listTasks.addProperty("TIPO", "QUEBRA APURADA");
                            // The note fields are empty strings here, not numbers as in the
                            // movement rows.
                            listTasks.addProperty("NUNOTA", "");
                            listTasks.addProperty("NUMNOTA", "");
                            listTasks.addProperty("DTMOV", formatador.format(hoje));
                            listTasks.addProperty("PESOLIQ", valor);
                            listTasks.addProperty("PESODESCONTO", valor);
                            listTasks.addProperty("PESOCORRIGIDO", valor);
                            listTasks.addProperty("UNICONVSC", vlrUniConv);

                            saldo = saldo.subtract(valor);
                            listTasks.addProperty("SALDO", BigDecimalUtil.getRounded(saldo, 2));

                            listTaskArray.add(listTasks);

                            //Remove a data já apurada para que a quebra não seja aplicada novamente
                            quebrasList.remove(hoje);
                        }

                        //Apura a quebra quando a movimentação anterior coincide com a atual e a data chegou ao fim do período
                        if (dataMovAnterior.compareTo(dataMov) == 0 && hoje.compareTo(dataMov) > 0 && dataFinal.compareTo(hoje) <= 0) {
                            // This is reachable only on the last day, because the loop stops once
                            // hoje passes dataFinal. Unlike the branch above, this date stays in
                            // the map.
                            BigDecimal valor = quebrasList.get(hoje);
                            JsonObject listTasks = new JsonObject();
                            listTasks.addProperty("TIPO", "QUEBRA APURADA");
                            listTasks.addProperty("NUNOTA", "");
                            listTasks.addProperty("NUMNOTA", "");
                            listTasks.addProperty("DTMOV", formatador.format(hoje));
                            listTasks.addProperty("PESOLIQ", valor);
                            listTasks.addProperty("PESODESCONTO", valor);
                            listTasks.addProperty("PESOCORRIGIDO", valor);
                            listTasks.addProperty("UNICONVSC", vlrUniConv);

                            saldo = saldo.subtract(valor);
                            listTasks.addProperty("SALDO", BigDecimalUtil.getRounded(saldo, 2));

                            listTaskArray.add(listTasks);
                        }
                    }
                    // Calendar.add rolls over month and year ends, so the walk covers every
                    // calendar day.
                    cal.add(Calendar.DATE, 1);
                    hoje = cal.getTime();
                }
            }
        }

        return saldo;
    }

    /**
     * Método responsável por receber uma coleção de CLL's, e retornar a partir dos itens das suas respectivas
     * características, os IDs de todos os laudos que possuem algum resultado de característica nulo ou negativo.
     *
     * @param dwFacade EntityFacade.
     * @param numLaudos CLL dos laudos para verificar os resultados.
     * @return IDs dos laudos com algum item sem resultado válido.
     * @throws Exception
     */
    public static Collection<BigDecimal> checarStatusLaudo(final EntityFacade dwFacade, Collection<BigDecimal> numLaudos) throws Exception {
        // The finder gets the whole collection as one parameter. The result holds each NUCLL at
        // most once, in item order. An empty result means every item has a result of zero or more.
        Collection<PersistentLocalEntity> itensSemResultado = dwFacade.findByDynamicFinder(new FinderWrapper("ItemLaudo", " this.NUCLL inCollection[0] ",new Object[] {numLaudos}));
        Collection<BigDecimal> codIntervalos = new ArrayList<>();

        for(PersistentLocalEntity persistentLocalEntity : itensSemResultado) {
            DynamicVO caracteristicasVO = (DynamicVO) persistentLocalEntity.getValueObject();

            // Only a present, non-negative RESULTADO is valid. Zero counts as valid, and a null or
            // negative result flags the report.
            if(!(caracteristicasVO.asBigDecimal("RESULTADO") != null && BigDecimalUtil.ZERO_VALUE.compareTo(caracteristicasVO.asBigDecimalOrZero("RESULTADO")) <= 0)) {
                // ArrayList.contains uses BigDecimal.equals, which is scale-sensitive, so 1 and
                // 1.0 would both be kept.
                if(!(codIntervalos.contains(caracteristicasVO.asBigDecimal("NUCLL")))) {
                    codIntervalos.add(caracteristicasVO.asBigDecimal("NUCLL"));
                }
            }
        }

        return codIntervalos;
    }

    /**
     * Método responsável por receber uma coleção de CLL's, e retornar a partir dos itens das suas respectivas
     * características, os IDs de todos os laudos que possuem algum resultado de característica com algum item de intervalo delimitado,
     * e por fim, se este possui alguma liberação de alçada qualquer.
     *
     * @param dwFacade EntityFacade.
     * @param numLaudos CLL dos laudos para verificar os resultados.
     * @return IDs dos laudos que possuem ao menos uma aprovação.
     * @throws Exception
     */
    public static Collection<BigDecimal> checarLaudoAprovados(final EntityFacade dwFacade, Collection<BigDecimal> numLaudos) throws Exception {
        // A report is returned when any interval-based characteristic has a result inside a range
        // flagged EXIBLIB 'S' and a release record exists for it. The release date is not checked,
        // so a pending request also counts.
        Collection<PersistentLocalEntity> laudosResultado = dwFacade.findByDynamicFinder(new FinderWrapper("LaudoClassificacao", " this.NUCLL inCollection[0] ", new Object[] {numLaudos}));
        Collection<BigDecimal> codIntervalos = new ArrayList<>();

        for(PersistentLocalEntity persistentLocalEntity : laudosResultado){
            DynamicVO laudoVO = (DynamicVO) persistentLocalEntity.getValueObject();

            for(DynamicVO dynamicVO : laudoVO.asCollection("ItemLaudo")){
                DynamicVO caracteristicaVO = dynamicVO.asDymamicVO("CaracteristicaClassificacao");

                if ((caracteristicaVO != null) && ("S".equals(caracteristicaVO.asString("USAINTERVALO")))) {

                    // A null RESULTADO is matched as zero, and both bounds are inclusive.
                    Collection<DynamicVO> intervalosVO = dwFacade.findByDynamicFinderAsVO(new FinderWrapper("PadCarIntervalo", "this.CODCLT = ? AND this.CODCLC = ? AND this.VALMIN <= ? AND this.VALMAX >= ?",
                            new Object[]{
                                    dynamicVO.asBigDecimal("CODCLT"), dynamicVO.asBigDecimal("CODCLC"), dynamicVO.asBigDecimalOrZero("RESULTADO"), dynamicVO.asBigDecimalOrZero("RESULTADO")
                            }
                    ));

                    for (DynamicVO dynamicVO2 : intervalosVO) {
                        if ("S".equals(dynamicVO2.asString("EXIBLIB"))) {
                            // The key is the report NUCLL, table TGAPCI, event 83 and the matched
                            // range code. The same key is used in laudosAprovadosForaPadrao.
                            LiberacaoLimiteVO liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(laudoVO.asBigDecimal("NUCLL"), "TGAPCI", 83, dynamicVO2.asBigDecimal("CODINT"));
                            if (liberacaoVO != null && !codIntervalos.contains(dynamicVO.asBigDecimal("NUCLL"))) {
                                codIntervalos.add(dynamicVO.asBigDecimal("NUCLL"));
                            }
                        }
                    }
                }
            }
        }

        return codIntervalos;
    }

    /**
     * Método responsável por receber uma coleção de CLL's, e retornar a partir dos itens das suas respectivas
     * características, os IDs de todos os laudos que possuem algum resultado de característica com um intervalo delimitado já liberado.
     * Quando a liberação ainda não foi feita e o usuário possui alçada, a liberação é inserida como liberada.
     *
     * @param jdbc jdbcWrapper.
     * @param dwFacade EntityFacade.
     * @param numLaudos CLL dos laudos para verificar os resultados.
     * @param codUsu usuário cuja alçada é verificada.
     * @return IDs dos laudos fora do padrão.
     * @throws Exception
     */
    public static Collection<BigDecimal> laudosAprovadosForaPadrao(final JdbcWrapper jdbc, final EntityFacade dwFacade, Collection<BigDecimal> numLaudos, BigDecimal codUsu) throws Exception {
        // Unlike checarLaudoAprovados, ranges come from the characteristic's own PadCarIntervalo
        // collection and are filtered in memory. A report is returned only when a matched release
        // record has a release date. This method can also insert a released request, so it writes
        // as well as reads.
        Collection<PersistentLocalEntity> laudosResultado = dwFacade.findByDynamicFinder(new FinderWrapper("LaudoClassificacao", " this.NUCLL inCollection[0] ", new Object[] {numLaudos}));
        Collection<BigDecimal> codIntervalos = new ArrayList<>();

        for(PersistentLocalEntity persistentLocalEntity : laudosResultado) {
            DynamicVO laudoVO = (DynamicVO) persistentLocalEntity.getValueObject();

            for(DynamicVO dynamicVO : laudoVO.asCollection("ItemLaudo")){
                DynamicVO caracteristicaVO = dynamicVO.asDymamicVO("CaracteristicaClassificacao");

                if( (caracteristicaVO != null) && ("S".equals(caracteristicaVO.asString("USAINTERVALO"))) ){
                    Collection<DynamicVO> intervalosVO = caracteristicaVO.asCollection("PadCarIntervalo");

                    for(DynamicVO dynamicVO2 : intervalosVO) {
                        // A range matches when it belongs to the same CODCLT and CODCLC and its
                        // bounds contain the result. Both bounds are inclusive, and a null result
                        // or bound is treated as zero.
                        if (
                                (dynamicVO.asBigDecimal("CODCLT").compareTo(dynamicVO2.asBigDecimal("CODCLT")) == 0) &&
                                    (dynamicVO.asBigDecimal("CODCLC").compareTo(dynamicVO2.asBigDecimal("CODCLC")) == 0) &&
                                    (dynamicVO2.asBigDecimalOrZero("VALMIN").compareTo(dynamicVO.asBigDecimalOrZero("RESULTADO")) <= 0) &&
                                    (dynamicVO2.asBigDecimalOrZero("VALMAX").compareTo(dynamicVO.asBigDecimalOrZero("RESULTADO")) >= 0)
                        ) {
                            LiberacaoLimiteVO liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(dynamicVO.asBigDecimal("NUCLL"), "TGAPCI", 83, dynamicVO2.asBigDecimal("CODINT"));
                            if (liberacaoVO != null) {
                                if (liberacaoVO.getDHLIB() == null) {
                                    try {
                                        // The user's authority is checked for event 83 with a zero
                                        // value. Without it the pending request is left untouched
                                        // and the report is not returned.
                                        if (LiberacaoHelper.usuarioPossuiAlcada(jdbc, codUsu, 83, BigDecimalUtil.ZERO_VALUE)) {
                                            LiberacaoSolicitada liberacao = new LiberacaoSolicitada(laudoVO.asBigDecimal("NUCLL"), "TGAPCI", 83, dynamicVO2.asBigDecimal("CODINT"),
                                                    "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO);
                                            LiberacaoAlcadaHelper.inserirSolicitacaoLiberada(liberacao);
                                            if (liberacaoVO != null && (liberacaoVO.getDHLIB() != null)) {
                                                if (!codIntervalos.contains(dynamicVO.asBigDecimal("NUCLL"))) {
                                                    codIntervalos.add(dynamicVO.asBigDecimal("NUCLL"));
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any failure from the authority check or the insert is
                                        // rethrown through MGEModelException.throwMe instead of
                                        // being swallowed.
                                        MGEModelException.throwMe(e);
                                    }
                                } else {
                                    if (liberacaoVO != null && (liberacaoVO.getDHLIB() != null)) {

                                        if (!codIntervalos.contains(dynamicVO.asBigDecimal("NUCLL"))) {
                                            codIntervalos.add(dynamicVO.asBigDecimal("NUCLL"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return codIntervalos;
    }

    //Sobrecarga sem projeção da quebra técnica.
    public static JsonObject getDetailFatContQuebraTec(BigDecimal numContrato, Date dataInicio, Date dataFinal, BigDecimal codServ, String perCobr) throws Exception {
        // Passes false and null for the two extra arguments.
        return getDetailFatContQuebraTec(numContrato, dataInicio, dataFinal, codServ, perCobr, false, null);
    }

}
