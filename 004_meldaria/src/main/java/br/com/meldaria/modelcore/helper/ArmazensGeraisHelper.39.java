package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {

    /**
     * This is a plain holder for contract billing values. It does no validation, and its fields
     * are package-visible, so code in this package may bypass the setters.
     */
    public static class FaturamentoContratos {
        BigDecimal codFatCont;
        BigDecimal numContrato;
        BigDecimal nuNota;
        BigDecimal codParc;
        BigDecimal totalSacas;
        String     nome;
        String     tipCobr;
        String     perConbr;
        Timestamp  dataInicio;
        Timestamp  dataFinal;
        BigDecimal valorServ;
        BigDecimal pesoTotal;
        BigDecimal codServ;
        BigDecimal vlrFat;
        BigDecimal vlrDes;
        BigDecimal vlrTrans;
        BigDecimal vlrLiq;
        BigDecimal codTransOrig;
        BigDecimal codMovOrig;
        BigDecimal qtdTransOrig;

        public BigDecimal getNumContrato() {
            return numContrato;
        }

        public BigDecimal getCodFatCont() {
            return codFatCont;
        }

        public void setCodFatCont(BigDecimal codFatCont) {
            this.codFatCont = codFatCont;
        }

        public void setNumContrato(BigDecimal numContrato) {
            this.numContrato = numContrato;
        }

        public BigDecimal getNuNota() {
            return nuNota;
        }

        public void setNuNota(BigDecimal nuNota) {
            this.nuNota = nuNota;
        }

        public BigDecimal getCodParc() {
            return codParc;
        }

        public void setCodParc(BigDecimal codParc) {
            this.codParc = codParc;
        }

        public String getNome() {
            return nome;
        }

        public void setNome(String nome) {
            this.nome = nome;
        }

        public String getTipCobr() {
            return tipCobr;
        }

        public void setTipCobr(String tipCobr) {
            this.tipCobr = tipCobr;
        }

        public Timestamp getDataInicio() {
            return dataInicio;
        }

        public void setDataInicio(Timestamp dataInicio) {
            this.dataInicio = dataInicio;
        }

        public Timestamp getDataFinal() {
            return dataFinal;
        }

        public void setDataFinal(Timestamp dataFinal) {
            this.dataFinal = dataFinal;
        }

        public BigDecimal getValorServ() {
            return valorServ;
        }

        public void setValorServ(BigDecimal valorServ) {
            this.valorServ = valorServ;
        }

        public BigDecimal getPesoTotal() {
            return pesoTotal;
        }

        public void setPesoTotal(BigDecimal pesoTotal) {
            this.pesoTotal = pesoTotal;
        }

        public BigDecimal getTotalSacas() {
            return totalSacas;
        }

        public void setTotalSacas(BigDecimal totalSacas) {
            this.totalSacas = totalSacas;
        }

        public BigDecimal getCodServ() {
            return codServ;
        }

        public void setCodServ(BigDecimal codServ) {
            this.codServ = codServ;
        }

        public String getPerConbr() {
            return perConbr;
        }

        public void setPerConbr(String perConbr) {
            this.perConbr = perConbr;
        }

        public BigDecimal getVlrFat() {
            return vlrFat;
        }

        public void setVlrFat(BigDecimal vlrFat) {
            this.vlrFat = vlrFat;
        }

        public BigDecimal getVlrDes() {
            return vlrDes;
        }

        public void setVlrDes(BigDecimal vlrDes) {
            this.vlrDes = vlrDes;
        }

        public BigDecimal getVlrTrans() {
            return vlrTrans;
        }

        public void setVlrTrans(BigDecimal vlrTrans) {
            this.vlrTrans = vlrTrans;
        }

        public BigDecimal getVlrLiq() {
            return vlrLiq;
        }

        public void setVlrLiq(BigDecimal vlrLiq) {
            this.vlrLiq = vlrLiq;
        }

        public BigDecimal getCodTransOrig() {
            return codTransOrig;
        }

        public void setCodTransOrig(BigDecimal codTransOrig) {
            this.codTransOrig = codTransOrig;
        }

        public BigDecimal getCodMovOrig() {
            return codMovOrig;
        }

        public void setCodMovOrig(BigDecimal codMovOrig) {
            this.codMovOrig = codMovOrig;
        }

        public BigDecimal getQtdTransOrig() {
            return qtdTransOrig;
        }

        public void setQtdTransOrig(BigDecimal qtdTransOrig) {
            this.qtdTransOrig = qtdTransOrig;
        }
    }

    /**
     * Objeto utilizado na rotina de Faturamento de Pedidos (NFs)
     */
    public static class FaturamentoPedido {
        /**
         * itensEditados and notasFaturar start empty instead of null. The setters store the
         * reference they are given, so a caller that passes null brings null back.
         */
        private BigDecimal                                  numContrato;
        private BigDecimal                                  codParcDest;
        private BigDecimal                                  valor;
        Map<String, BigDecimal> itensEditados = new HashMap<>();
        Collection<BigDecimal> notasFaturar   = new ArrayList<>();

        public BigDecimal getNumContrato() {
            return numContrato;
        }

        public void setNumContrato(BigDecimal numContrato) {
            this.numContrato = numContrato;
        }

        public BigDecimal getValor() {
            return valor;
        }

        public void setValor(BigDecimal valor) {
            this.valor = valor;
        }

        public BigDecimal getCodParcDest() {
            return codParcDest;
        }

        public void setCodParcDest(BigDecimal codParcDest) {
            this.codParcDest = codParcDest;
        }

        public Map<String, BigDecimal> getItensEditados() {
            return itensEditados;
        }

        public void setItensEditados(Map<String, BigDecimal> itensEditados) {
            this.itensEditados = itensEditados;
        }

        public Collection<BigDecimal> getNotasFaturar() {
            return notasFaturar;
        }

        public void setNotasFaturar(Collection<BigDecimal> notasFaturar) {
            this.notasFaturar = notasFaturar;
        }
    }

    /**
     * Objeto usado como parâmetros para Rotina de Faturamento de Notas
     */
    public static class ParamFaturamento {
        /**
         * Parameters for note billing. Unlike FaturamentoPedido, itensEditados starts null here,
         * and nuNota is package-visible.
         */
        private ServiceContext                              serviceCtx;
        private JapeSession.SessionHandle                   hnd;
        Collection<BigDecimal>                 nuNota;
        private BigDecimal                                  codTipOper;
        private BigDecimal                                  codLocal;
        private Map<String, BigDecimal> itensEditados;
        private String                                      serie;
        private Timestamp                                   dtemissao;
        private BigDecimal                                  codObsPadrao;
        private BigDecimal numPesagem;

        private BigDecimal parceiroDest;

        public ServiceContext getServiceCtx() {
            return serviceCtx;
        }

        public void setServiceCtx(ServiceContext serviceCtx) {
            this.serviceCtx = serviceCtx;
        }

        public JapeSession.SessionHandle getHnd() {
            return hnd;
        }

        public void setHnd(JapeSession.SessionHandle hnd) {
            this.hnd = hnd;
        }

        public Collection<BigDecimal> getNuNota() {
            return nuNota;
        }

        public void setNuNota(Collection<BigDecimal> nuNota) {
            this.nuNota = nuNota;
        }

        public BigDecimal getCodTipOper() {
            return codTipOper;
        }

        public void setCodTipOper(BigDecimal codTipOper) {
            this.codTipOper = codTipOper;
        }

        public BigDecimal getCodLocal() {
            return codLocal;
        }

        public void setCodLocal(BigDecimal codLocal) {
            this.codLocal = codLocal;
        }

        public Map<String, BigDecimal> getItensEditados() {
            return itensEditados;
        }

        public void setItensEditados(Map<String, BigDecimal> itensEditados) {
            this.itensEditados = itensEditados;
        }

        public String getSerie() {
            return serie;
        }

        public void setSerie(String serie) {
            this.serie = serie;
        }

        public Timestamp getDtemissao() {
            return dtemissao;
        }

        public void setDtemissao(Timestamp dtemissao) {
            this.dtemissao = dtemissao;
        }

        public BigDecimal getCodObsPadrao() {
            return codObsPadrao;
        }

        public void setCodObsPadrao(BigDecimal codObsPadrao) {
            this.codObsPadrao = codObsPadrao;
        }

        public BigDecimal getNumPesagem() {
            return numPesagem;
        }

        public void setNumPesagem(BigDecimal numPesagem) {
            this.numPesagem = numPesagem;
        }

        public BigDecimal getParceiroDest() {
            return parceiroDest;
        }

        public void setParceiroDest(BigDecimal parceiroDest) {
            this.parceiroDest = parceiroDest;
        }
    }

    /**
     * Carries either a value object or an error message; both start null.
     */
    public static class Dinamic{
        DynamicVO    vo;
        String erro;
        public DynamicVO getVo() {
            return vo;
        }
        public void setVo(DynamicVO vo) {
            this.vo = vo;
        }
        public String getErro() {
            return erro;
        }
        public void setErro(String erro) {
            this.erro = erro;
        }

    }

    /**
     * Builds one JSON object with three keys: "contrato", "lancamentos" and "difFisicoFiscal". The
     * contract lookup receives the caller's jdbc and facade, but the listing opens its own
     * session.
     */
    public static JsonObject getContratoComercializacao(JdbcWrapper jdbc, EntityFacade dwfEntityFacade,
                                                        BigDecimal numContrato, String sitCont) throws Exception{
        JsonObject list = new JsonObject();
        list.add("contrato", getInfoContrato(jdbc, dwfEntityFacade, numContrato, sitCont, true));
        list.add("lancamentos", getLancamentoContratosComercializacao(numContrato));
        list.add("difFisicoFiscal", getDifFisicoFiscalComercializacao(numContrato));
        return list;
    }


    /**
     * Lists the stock-moving notes of one contract and appends a totals object as the last array
     * element, so readers must treat the final element as the summary, not as a note. It opens and
     * closes its own JDBC session from the DWF facade and does not use any session the caller
     * holds.
     */
    public static JsonArray getLancamentoContratosComercializacao(BigDecimal numContrato) throws Exception{
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;

        JsonArray listTaskArray = new JsonArray();
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            new BigDecimal(MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codTipOper"));
            sql = new NativeSql(jdbc);
            DynamicVO contrato = getInfoContrato(numContrato);

            // Only confirmed notes (STATUSNOTA 'L') are selected. The operation type is matched on
            // both code and version (DHTIPOPER = DHALTER), so each note uses the TOP version it
            // was issued with. Sales contracts take TIPMOV V/D, and C/B contracts take C/E. ORDER
            // BY 2 sorts by NUNOTA. The weighing and lab joins are outer joins, so notes without a
            // weighing still appear, with null weights.
            sql.appendSql(
                    " SELECT CAB.NUMNOTA, " +
                            "        CAB.NUNOTA, " +
                            "        CAB.DTNEG, " +
                            "        ITE.QTDNEG, " +
                            "        CAB.TIPMOV, " +
                            "        ITE.CODLOCALORIG, " +
                            " \t   LOC.DESCRLOCAL, " +
                            "        ITE.CONTROLE, " +
                            " \t   VEI.PLACA, " +
                            "        CAB.CODMOTORISTA,  " +
                            " \t   PAR.NOMEPARC AS MOTORISTA,  " +
                            "        TIO.ATUALEST,  " +
                            " \t   PES.PESOLIQ, " +
                            " \t   PES.PESODESCONTO, " +
                            " \t   PES.PESOCORRIGIDO, " +
                            " \t   LAU.TRANSGENIA,  " +
                            " \t   PESI.PESOROMANEIO, " +
                            " \t   TIO.ARMTIPAPU, " +
                            " \t   ITE.VLRTOT ," +
                            " \t   ITE.VLRUNIT ," +
                            " \t   TIO.ATUALLIVFIS ," +
                            " \t   TIO.COMPLEMENTO ," +
                            " \t   (SELECT COUNT(*) FROM TGAPESI WHERE NUMPESAGEM = PES.NUMPESAGEM) AS TOTAL " +
                            " FROM TGFCAB CAB " +
                            " \t INNER JOIN TCSCON CON ON (CON.NUMCONTRATO = CAB.NUMCONTRATO) " +
                            " \t LEFT JOIN TGFPAR PAR ON (PAR.CODPARC = CAB.CODMOTORISTA) " +
                            " \t LEFT JOIN TGFVEI VEI ON (VEI.CODVEICULO = CAB.CODVEICULO), " +
                            "      TGFTOP TIO, " +
                            " \t TGFLOC LOC, " +
                            " \t TGFITE ITE  " +
                            " \t LEFT JOIN TGAPESI PESI ON (ITE.NUNOTA = PESI.NUNOTA) " +
                            " \t LEFT JOIN TGAPES PES ON ( PES.NUMPESAGEM = PESI.NUMPESAGEM ) " +
                            " \t LEFT JOIN TGACLL LAU ON ( LAU.NUNOTA = PESI.NUNOTA ) " +
                            " WHERE ITE.NUNOTA = CAB.NUNOTA " +
                            "   AND ((CON.TIPCON = 'V' AND CAB.TIPMOV IN ('V', 'D')) OR (CON.TIPCON IN ('C', 'B') AND CAB.TIPMOV IN ('C', 'E'))) " +
                            "   AND CAB.STATUSNOTA = 'L' " +
                            "   AND CAB.CODTIPOPER = TIO.CODTIPOPER " +
                            "   AND CAB.DHTIPOPER = TIO.DHALTER " +
                            "   AND TIO.ARMTIPAPU IN ('V', 'C', '1')" +
                            "   AND CAB.NUMCONTRATO = :NUMCONTRATO " +
                            "   AND LOC.CODLOCAL = ITE.CODLOCALORIG " +
                            " ORDER BY 2 ");
            sql.setNamedParameter("NUMCONTRATO", numContrato);
            rset = sql.executeQuery();
            BigDecimal qtdEntregue = BigDecimalUtil.ZERO_VALUE;
            BigDecimal valtTotEntregue = BigDecimalUtil.ZERO_VALUE;
            BigDecimal entradaFiscal = BigDecimalUtil.ZERO_VALUE;
            BigDecimal saidaFiscal = BigDecimalUtil.ZERO_VALUE;
            // This is true when TIPCON is "C" or "B", the same contract types the query pairs with
            // TIPMOV C/E.
            boolean isContratoCompra = "C-B".indexOf(contrato.asString("TIPCON")) >= 0;
            // The formatter is created per call, so concurrent calls never share one instance.
            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
            while (rset.next()) {
                // Rows whose operation does not move stock (ATUALEST N) are left out of the
                // listing but can still feed the totals below.
                if (!"N".equals(rset.getString("ATUALEST"))) {
                    JsonObject listTask = new JsonObject();
                    listTask.addProperty("TIPO", getDescrByTipMov(rset.getString("TIPMOV"), rset.getString("ARMTIPAPU")));
                    listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
                    listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                    listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTNEG")));
                    listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
                    listTask.addProperty("CODLOCALORIG", rset.getString("CODLOCALORIG"));
                    listTask.addProperty("DESCRLOCAL", rset.getString("DESCRLOCAL"));
                    listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));
                    listTask.addProperty("PLACA", rset.getString("PLACA"));
                    listTask.addProperty("CODMOTORISTA", rset.getString("CODMOTORISTA"));
                    listTask.addProperty("MOTORISTA", rset.getString("MOTORISTA"));
                    listTask.addProperty("VLRTOT", rset.getString("VLRTOT"));
                    listTask.addProperty("VLRUNIT", rset.getString("VLRUNIT"));
                    ArmazensGeraisHelper.Pesagem pesagem = new ArmazensGeraisHelper.Pesagem();

                    // TOTAL counts the TGAPESI rows that share this weighing, so TOTAL > 1 means
                    // one weighing is split across several notes. In that case the weights are
                    // prorated by this row's PESOROMANEIO. This branch divides by PESOLIQ and
                    // PESOCORRIGIDO, so a null or zero in either throws instead of defaulting to
                    // zero. Example: PESOLIQ 30000, PESOCORRIGIDO 28000, PESOROMANEIO 14000 and
                    // PESODESCONTO 2000 give PESOLIQ 15000, PESODESCONTO 1000, and PESOCORRIGIDO
                    // 28000 * (1 + 2000/30000) ≈ 29866.67.
                    if(rset.getBigDecimal("TOTAL").compareTo(new BigDecimal(1))>=1){
                        BigDecimal mediaPeso = rset.getBigDecimal("PESOLIQ").subtract(rset.getBigDecimal("PESOCORRIGIDO")).divide(rset.getBigDecimal("PESOLIQ"), BigDecimalUtil.MATH_CTX);
                        BigDecimal mediaPesow = rset.getBigDecimal("PESOLIQ").multiply(rset.getBigDecimal("PESOROMANEIO")).divide(rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);
                        BigDecimal mediaPesoww = rset.getBigDecimal("PESODESCONTO").multiply(rset.getBigDecimal("PESOROMANEIO")).divide(rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);
                        pesagem.setPesoLiq(mediaPesow);
                        pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO").add(rset.getBigDecimal("PESOCORRIGIDO").multiply(mediaPeso)));
                        pesagem.setPesoDesc(mediaPesoww);
                    }else{
                        // A single weighing, or none, uses the stored weights as they are, with
                        // null read as zero.
                        pesagem.setPesoLiq(rset.getBigDecimal("PESOLIQ") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("PESOLIQ"));
                        pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("PESOCORRIGIDO"));
                        pesagem.setPesoDesc(rset.getBigDecimal("PESODESCONTO") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("PESODESCONTO"));
                    }

                    // A missing lab result is stored as an empty marker before being passed to
                    // getTransgenia.
                    pesagem.setTrangenia(rset.getString("TRANSGENIA") == null ? "" : rset.getString("TRANSGENIA"));
                    listTask.addProperty("TRANGENIA", getTransgenia(pesagem.getTrangenia()));
                    listTask.addProperty("PESOLIQ", pesagem.getPesoLiq());
                    listTask.addProperty("PESODESCONTO", pesagem.getPesoDesc());
                    listTask.addProperty("PESOCORRIGIDO", pesagem.getPesoCorr());

                    listTaskArray.add(listTask);
                }

                // Fiscal totals only apply to purchase contracts. Fiscal entries (TIPMOV C writing
                // E to the fiscal book) add, and fiscal exits (TIPMOV E writing S) subtract. This
                // check does not look at ATUALEST, so notes that skip stock still count.
                if (isContratoCompra) {
                    if ("C".equals(rset.getString("TIPMOV")) && "C".equals(rset.getString("ARMTIPAPU")) && "E".equals(rset.getString("ATUALLIVFIS"))) {
                        entradaFiscal = entradaFiscal.add(rset.getBigDecimal("QTDNEG"));
                    } else if ("E".equals(rset.getString("TIPMOV")) && "C".equals(rset.getString("ARMTIPAPU")) && "S".equals(rset.getString("ATUALLIVFIS"))) {
                        saidaFiscal = saidaFiscal.add(rset.getBigDecimal("QTDNEG"));
                    }
                }
                // The first test reverses a movement: purchase-type returns (ARMTIPAPU C, TIPMOV
                // E, ATUALEST B) and sales-type returns (V, D, E) subtract quantity and value. Any
                // other row that moves stock adds to both. A sales complement that does not move
                // stock (ATUALEST N, COMPLEMENTO S) adds value only, never quantity. This runs for
                // every row, including rows left out of the listing above.
                if (("C".equals(rset.getString("ARMTIPAPU")) && "E".equals(rset.getString("TIPMOV")) && "B".equals(rset.getString("ATUALEST")))
                        || ("V".equals(rset.getString("ARMTIPAPU")) && "D".equals(rset.getString("TIPMOV")) && "E".equals(rset.getString("ATUALEST")))) {
                    qtdEntregue = qtdEntregue.subtract(rset.getBigDecimal("QTDNEG"));
                    valtTotEntregue = valtTotEntregue.subtract(rset.getBigDecimal("VLRTOT"));
                } else if (!"N".equals(rset.getString("ATUALEST"))) {
                    qtdEntregue = qtdEntregue.add(rset.getBigDecimal("QTDNEG"));
                    valtTotEntregue = valtTotEntregue.add(rset.getBigDecimal("VLRTOT"));
                } else if ("N".equals(rset.getString("ATUALEST")) &&
                        "S".equals(rset.getString("COMPLEMENTO")) &&
                        "V".equals(rset.getString("ARMTIPAPU"))) {
                    valtTotEntregue = valtTotEntregue.add(rset.getBigDecimal("VLRTOT"));
                }
            }


            // Every total is rounded to two places. The pending values are negotiated minus
            // delivered, so an over-delivery gives a negative result rather than being clamped at
            // zero.
            JsonObject total = new JsonObject();
            total.addProperty("QTDENTREGUE", BigDecimalUtil.getRounded(qtdEntregue, 2));
            total.addProperty("QTDNEGOCIADA", BigDecimalUtil.getRounded(contrato.asBigDecimal("QTDNEG"), 2));
            total.addProperty("QTDPENDENTE", BigDecimalUtil.getRounded(contrato.asBigDecimal("QTDNEG").subtract(qtdEntregue), 2));
            total.addProperty("VLRTOTENTREGUE", BigDecimalUtil.getRounded(valtTotEntregue, 2));
            total.addProperty("VLRTOTNEG", BigDecimalUtil.getRounded(contrato.asBigDecimal("TOTNEG"), 2));
            total.addProperty("VLRTOTPENDENTE", BigDecimalUtil.getRounded(contrato.asBigDecimal("TOTNEG").subtract(valtTotEntregue), 2));
            // The fiscal fields exist only for purchase contracts. DIFFISICOFISCAL is physical
            // minus fiscal. Example: 1000 delivered, 900 fiscal in and 50 fiscal out give
            // QTDFISCALENTREGUE 850 and DIFFISICOFISCAL 150.
            if (isContratoCompra) {
                BigDecimal qtdFiscalEntregue = entradaFiscal.subtract(saidaFiscal);
                total.addProperty("QTDFISCALENTREGUE", BigDecimalUtil.getRounded(qtdFiscalEntregue, 2));
                total.addProperty("DIFFISICOFISCAL", BigDecimalUtil.getRounded(qtdEntregue.subtract(qtdFiscalEntregue), 2));
            }
            listTaskArray.add(total);

        } finally {
            // Resources are released even when the query or a row fails. closeSession pairs with
            // the openSession above.
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }

        return listTaskArray;
    }

}
