package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import net.sf.jasperreports.engine.JasperPrint;

public class ArmazensGeraisHelper {

    /**
     * Resolved once when the class loads, and compared with the TIPO text in
     * buildQuebrasDataSource, so that text must match this localized label exactly or every row is
     * taken as an exit.
     */
    private static final String ENTRADA = I18nServerSideBundle.getString("msgEntrada", ArmazensGeraisHelper.class);
    private static final String NAO_FOI_POSSIVEL_REALIZAR_A_IMPRESSAO = I18nServerSideBundle.getString("msgNaoFoiPossivelImprimir", ArmazensGeraisHelper.class);

    /**
     * Nota complemento
     */
    public static BigDecimal criarNotaComplemento(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato, Map<String, Object> paramsGerarNota, Float valorTotal, BigDecimal valorUnitario, ServiceContext ctx, BigDecimal notaOrigem, BigDecimal vlrTotalComplemento, BigDecimal valorNotaVar) throws Exception {
        // Creates a complement note for the contract: header, a single item of the contract's
        // product, conditional confirmation, then gerarNaVar. Returns the new NUNOTA. CODTIPOPER
        // must be present as a BigDecimal, DTEMISSAO, if present, must be a java.util.Date, and
        // the contract must exist, or this throws before anything is saved.
        CACHelper cacHelper = new CACHelper();

        // Without DTEMISSAO, all four note dates fall back to the same "now" instant.
        Timestamp dateEmissao = paramsGerarNota.get("DTEMISSAO") != null ? new Timestamp(((Date) paramsGerarNota.get("DTEMISSAO")).getTime()) : null;
        DynamicVO top = getTop(((BigDecimal) paramsGerarNota.get("CODTIPOPER")).intValue(), jdbc);
        String serie = (String) paramsGerarNota.get("SERIE");
        BigDecimal codLocal = (BigDecimal) paramsGerarNota.get("CODLOCAL");

        DynamicVO cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
        Timestamp now = TimeUtils.getNow();

        DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{numContrato});

        cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
        cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
        cabVO.setProperty("DTNEG", dateEmissao != null ? dateEmissao : now);
        cabVO.setProperty("DTFATUR", dateEmissao != null ? dateEmissao : now);
        cabVO.setProperty("DTENTSAI", dateEmissao != null ? dateEmissao : now);
        cabVO.setProperty("DTMOV", dateEmissao != null ? dateEmissao : now);
        // Always the current clock time, even when DTEMISSAO gives another day.
        cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
        cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
        // Ties the note to the operation-type version returned by getTop.
        cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
        cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
        cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
        cabVO.setProperty("CODUSU", authInfo.getUserID());
        cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
        cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
        cabVO.setProperty("STATUSNOTA", "L");
        cabVO.setProperty("NUMCONTRATO", numContrato);
        cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
        cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
        cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));
        cabVO.setProperty("VOLUME", "KILOS");
        cabVO.setProperty("CODTIPVENDA", contratoVO.getProperty("CODTIPVENDA"));
        cabVO.setProperty("SERIENOTA", serie);

        // NUNOTA is read from cabVO only after this call, so the items, confirmation and
        // gerarNaVar all depend on the header being persisted first.
        cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));
        CentralItemNota centralItemNota = new CentralItemNota();

        BigDecimal vlrUnit = valorUnitario;
        // The item quantity is the complement total that was passed in, not a count derived from
        // valorUnitario.
        BigDecimal qtdNeg = vlrTotalComplemento;
        BigDecimal codProd = contratoVO.asBigDecimal("CODPROD");

        createItensNota(centralItemNota, cacHelper, dwfFacade,  cabVO, vlrUnit, BigDecimal.ZERO, qtdNeg, codProd, codLocal, " ");

        // Reads NAOINCCONF from the latest DHALTER version of the operation type; only "N"
        // confirms the note here, while any other value or no row leaves it with the "L" status
        // set on the header.
        String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?", top.asBigDecimal("CODTIPOPER"));
        if ("N".equals(atuaEst)) {
            boolean confirmarMesmoComAvisos = true;
            BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());

            // The previous value is captured so the finally block can put it back, even when it
            // was null; without the restore, approval limits would stay bypassed for the rest of
            // the session after this note is confirmed.
            Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");
            try {
                if (confirmarMesmoComAvisos) {
                    JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.valueOf(true));
                }
                ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
            } finally {

                // This runs even if confirmarNota throws, so a failed confirmation never leaves
                // the bypass flag set.
                if (confirmarMesmoComAvisos) {
                    JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
                }
            }
        }
        // Runs whether or not the note was confirmed above.
        gerarNaVar(dwfFacade, cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO, BigDecimalUtil.valueOf(1L), notaOrigem, BigDecimalUtil.valueOf(1L));
        return cabVO.asBigDecimal("NUNOTA");
    }

    /**
     * Builds a return note with the same steps as criarNotaComplemento; the only difference is
     * that the item quantity comes from vlrTotalDevolucao. The same input rules apply.
     */
    public static BigDecimal criarNotaDevolucao(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato, Map<String, Object> paramsGerarNota, Float valorTotal, BigDecimal valorUnitario, ServiceContext ctx, BigDecimal notaOrigem, BigDecimal vlrTotalDevolucao, BigDecimal valorNotaVar) throws Exception {
        CACHelper cacHelper = new CACHelper();

        Timestamp dateEmissao = paramsGerarNota.get("DTEMISSAO") != null ? new Timestamp(((Date) paramsGerarNota.get("DTEMISSAO")).getTime()) : null;
        DynamicVO top = getTop(((BigDecimal) paramsGerarNota.get("CODTIPOPER")).intValue(), jdbc);
        String serie = (String) paramsGerarNota.get("SERIE");
        BigDecimal codLocal = (BigDecimal) paramsGerarNota.get("CODLOCAL");

        DynamicVO cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
        Timestamp now = TimeUtils.getNow();

        DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{numContrato});

        cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
        cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
        cabVO.setProperty("DTNEG", dateEmissao != null ? dateEmissao : now);
        cabVO.setProperty("DTFATUR", dateEmissao != null ? dateEmissao : now);
        cabVO.setProperty("DTENTSAI", dateEmissao != null ? dateEmissao : now);
        cabVO.setProperty("DTMOV", dateEmissao != null ? dateEmissao : now);
        cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
        cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
        cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
        cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
        cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
        cabVO.setProperty("CODUSU", authInfo.getUserID());
        cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
        cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
        cabVO.setProperty("STATUSNOTA", "L");
        cabVO.setProperty("NUMCONTRATO", numContrato);
        cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
        cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
        cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));
        cabVO.setProperty("VOLUME", "KILOS");
        cabVO.setProperty("CODTIPVENDA", contratoVO.getProperty("CODTIPVENDA"));
        cabVO.setProperty("SERIENOTA", serie);

        cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));

        CentralItemNota centralItemNota = new CentralItemNota();
        BigDecimal vlrUnit = valorUnitario;
        // The return total that was passed in is used as the item quantity.
        BigDecimal qtdNeg = vlrTotalDevolucao;
        BigDecimal codProd = contratoVO.asBigDecimal("CODPROD");

        createItensNota(centralItemNota, cacHelper, dwfFacade, cabVO, vlrUnit, BigDecimal.ZERO, qtdNeg, codProd, codLocal, " ");

        // Only "N" in the latest version of the operation type triggers confirmation; any other
        // value or no row skips it.
        String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?", top.asBigDecimal("CODTIPOPER"));
        if ("N".equals(atuaEst)) {
            boolean confirmarMesmoComAvisos = true;
            BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());

            // Same save-and-restore of the approval-limit bypass as in criarNotaComplemento; the
            // finally block restores the previous value, null included, even when confirmation
            // fails.
            Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");
            try {
                if (confirmarMesmoComAvisos) {
                    JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.valueOf(true));
                }
                ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
            } finally {
                if (confirmarMesmoComAvisos) {
                    JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
                }
            }
        }
        // Runs whether or not the note was confirmed above.
        gerarNaVar(dwfFacade, cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO, BigDecimalUtil.valueOf(1L), notaOrigem, BigDecimalUtil.valueOf(1L));
        return cabVO.asBigDecimal("NUNOTA");
    }

    /**
     * Plain holder for one impurity line: product, quantity, unit value and total; nothing here
     * keeps vlrTotal consistent with qtd times vlrUnit.
     */
    public static class DadosImpureza{

        BigDecimal codProd;
        BigDecimal qtd;
        BigDecimal vlrUnit;
        BigDecimal vlrTotal;

        public BigDecimal getCodProd() {
            return codProd;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public BigDecimal getQtd() {
            return qtd;
        }

        public void setQtd(BigDecimal qtd) {
            this.qtd = qtd;
        }

        public BigDecimal getVlrUnit() {
            return vlrUnit;
        }

        public void setVlrUnit(BigDecimal vlrUnit) {
            this.vlrUnit = vlrUnit;
        }

        public BigDecimal getVlrTotal() {
            return vlrTotal;
        }

        public void setVlrTotal(BigDecimal vlrTotal) {
            this.vlrTotal = vlrTotal;
        }
    }

    /**
     * Sends the Jasper report as a single copy to PrintManager and raises CORE_E05131 when print
     * reports failure.
     */
    public static void imprimirRelatorioExtrato(ServiceContext ctx, JasperPrint relatorio) throws Exception {
        // The name comes from the current AuthenticationInfo while the ID comes from ctx, so both
        // must refer to the same user.
        String userName = AuthenticationInfo.getCurrent().getName();
        BigDecimal userID = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

        byte[] conteudo = PrintConversionService.getInstance().convert(relatorio, byte[].class);

        // The current milliseconds are appended to the job name, so jobs differ unless two start
        // in the same millisecond.
        PrintInfo printInfo = new PrintInfo(conteudo,
                DocTaste.JASPER,
                DocType.RELATORIO,
                "Extrato do Produtor",
                "Extrato do Produtor",
                1,
                userID,
                userName,
                null,
                "TESTE_IMP_" + System.currentTimeMillis());

        boolean imprimiu = PrintManager.getInstance().print(printInfo);

        if(!imprimiu){
            throw SKError.registry(TSLevel.ERROR, "CORE_E05131",
                    new Exception(NAO_FOI_POSSIVEL_REALIZAR_A_IMPRESSAO));
        }
    }

    public static class Quebra{

        String movimento;
        String dataMovimento;
        BigDecimal nunota;
        BigDecimal entradas;
        BigDecimal saidas;
        BigDecimal quebras;
        BigDecimal quebraIsenta;
        BigDecimal quebraAcu;
        BigDecimal umiConsi;
        BigDecimal quebraTrans;
        BigDecimal saldo;


        /**
         * quebraIsenta is the last parameter even though its field follows quebras, so callers
         * passing values by position must keep to this order.
         */
        public Quebra(String movimento, String dataMovimento, BigDecimal nunota, BigDecimal entradas, BigDecimal saidas, BigDecimal quebras, BigDecimal quebraAcu, BigDecimal umiConsi, BigDecimal quebraTrans, BigDecimal saldo, BigDecimal quebraIsenta) {
            this.movimento = movimento;
            this.dataMovimento = dataMovimento;
            this.nunota = nunota;
            this.entradas = entradas;
            this.saidas = saidas;
            this.quebras = quebras;
            this.quebraIsenta = quebraIsenta;
            this.quebraAcu = quebraAcu;
            this.umiConsi = umiConsi;
            this.quebraTrans = quebraTrans;
            this.saldo = saldo;
        }

        /**
         * Same as the full constructor with quebraIsenta set to zero.
         */
        public Quebra(String movimento, String dataMovimento, BigDecimal nunota, BigDecimal entradas, BigDecimal saidas, BigDecimal quebras, BigDecimal quebraAcu, BigDecimal umiConsi, BigDecimal quebraTrans, BigDecimal saldo) {
            this(movimento, dataMovimento, nunota, entradas, saidas, quebras, quebraAcu, umiConsi, quebraTrans, saldo, BigDecimal.ZERO);
        }

        public String getMovimento() {
            return movimento;
        }

        public void setMovimento(String movimento) {
            this.movimento = movimento;
        }

        public String getDataMovimento() {
            return dataMovimento;
        }

        public void setDataMovimento(String dataMovimento) {
            this.dataMovimento = dataMovimento;
        }

        public BigDecimal getNunota() {
            return nunota;
        }

        public void setNunota(BigDecimal nunota) {
            this.nunota = nunota;
        }

        public BigDecimal getEntradas() {
            return entradas;
        }

        public void setEntradas(BigDecimal entradas) {
            this.entradas = entradas;
        }

        public BigDecimal getSaidas() {
            return saidas;
        }

        public void setSaidas(BigDecimal saidas) {
            this.saidas = saidas;
        }

        public BigDecimal getQuebras() {
            return quebras;
        }

        public void setQuebras(BigDecimal quebras) {
            this.quebras = quebras;
        }

        public BigDecimal getQuebraAcu() {
            return quebraAcu;
        }

        public void setQuebraAcu(BigDecimal quebraAcu) {
            this.quebraAcu = quebraAcu;
        }

        public BigDecimal getUmiConsi() {
            return umiConsi;
        }

        public void setUmiConsi(BigDecimal umiConsi) {
            this.umiConsi = umiConsi;
        }

        public BigDecimal getQuebraTrans() {
            return quebraTrans;
        }

        public void setQuebraTrans(BigDecimal quebraTrans) {
            this.quebraTrans = quebraTrans;
        }

        public BigDecimal getSaldo() {
            return saldo;
        }

        public void setSaldo(BigDecimal saldo) {
            this.saldo = saldo;
        }

        public BigDecimal getQuebraIsenta() {
            return quebraIsenta;
        }

        public void setQuebraIsenta(BigDecimal quebraIsenta) {
            this.quebraIsenta = quebraIsenta;
        }
    }

    /**
     * Builds one Quebra per entry of "servicosItens", shaped by tipoContrato (B, M, T or I); any
     * other type returns an empty collection. Outside type T, a missing key makes get return null
     * and the call that follows throws.
     */
    private static Collection buildQuebrasDataSource(BigDecimal numContrato, String tipoContrato, Date data, Boolean projetarQuebraTecnica, Timestamp dataProjetada) throws Exception {

        Collection result = new ArrayList();
        // The discount percentage comes from the contract's PERDESC in TCSCON.
        JsonObject list = ArmazensGeraisHelper.getDetailFatContQuebraTec(numContrato,data,new Date(),null, NativeSql.getString("PERDESC","TCSCON", "NUMCONTRATO = :NUMCONTRATO", numContrato), projetarQuebraTecnica, dataProjetada);
        JsonArray listQuebrasss = list.getAsJsonArray("servicosItens");
        for (JsonElement jsonElement : listQuebrasss) {
            JsonObject ultQuebra = jsonElement.getAsJsonObject();
            if("B".equals(tipoContrato)){
                 // TIPO equal to the entry label fills entradas; any other value fills saidas, so
                 // each row counts on one side only.
                 if(ENTRADA.equals(ultQuebra.get("TIPO").getAsString())){
                     // Positional mapping: TRASTOTAL goes to quebras, QUEBRACUM to quebraAcu,
                     // VLQUEBRA to quebraTrans, and umiConsi is zero.
                     result.add(new Quebra(ultQuebra.get("TIPO").getAsString(),ultQuebra.get("DTMOV").getAsString(),ultQuebra.get("NUMNOTA").getAsBigDecimal()
                         ,ultQuebra.get("QUANTIDADE").getAsBigDecimal(),BigDecimalUtil.ZERO_VALUE,ultQuebra.get("TRASTOTAL").getAsBigDecimal()
                         ,ultQuebra.get("QUEBRACUM").getAsBigDecimal(), BigDecimalUtil.ZERO_VALUE,ultQuebra.get("VLQUEBRA").getAsBigDecimal()
                         ,ultQuebra.get("SALDO").getAsBigDecimal()));
                 }else{
                     result.add(new Quebra(ultQuebra.get("TIPO").getAsString(),ultQuebra.get("DTMOV").getAsString(),ultQuebra.get("NUMNOTA").getAsBigDecimal()
                             ,BigDecimalUtil.ZERO_VALUE,ultQuebra.get("QUANTIDADE").getAsBigDecimal(),ultQuebra.get("TRASTOTAL").getAsBigDecimal()
                             ,ultQuebra.get("QUEBRACUM").getAsBigDecimal(), BigDecimalUtil.ZERO_VALUE,ultQuebra.get("VLQUEBRA").getAsBigDecimal()
                             ,ultQuebra.get("SALDO").getAsBigDecimal()));
                 }
            }else if("M".equals(tipoContrato)){
                // Total entry and exit weights come straight from the row, and only humidity
                // (UMICONSID) and the balance are carried; all break fields are zero.
                result.add(new Quebra(ultQuebra.get("TIPO").getAsString(),ultQuebra.get("DTMOV").getAsString(),ultQuebra.get("NUMNOTA").getAsBigDecimal()
                        ,ultQuebra.get("PESOTOTALENTRADAS").getAsBigDecimal(),ultQuebra.get("PESOTOTALSAIDAS").getAsBigDecimal(),BigDecimalUtil.ZERO_VALUE
                        ,BigDecimalUtil.ZERO_VALUE, ultQuebra.get("UMICONSID").getAsBigDecimal(),BigDecimalUtil.ZERO_VALUE
                        ,ultQuebra.get("SALDO").getAsBigDecimal()));
            }else if("T".equals(tipoContrato)){
                // This type reads MOVIMENTO instead of TIPO and goes through validJson for every
                // number, and it is the only one that fills quebraIsenta through the 11-argument
                // constructor.
                result.add(new Quebra(ultQuebra.get("MOVIMENTO").getAsString(),ultQuebra.get("DTMOV").getAsString(),validJson(ultQuebra.get("NUMNOTA"))
                        ,validJson(ultQuebra.get("PESOTOTALENTRADAS")),validJson(ultQuebra.get("PESOTOTALSAIDAS")),validJson(ultQuebra.get("QUEBRA"))
                        ,validJson(ultQuebra.get("QUEBRACUM")), BigDecimalUtil.ZERO_VALUE,BigDecimalUtil.ZERO_VALUE
                        ,validJson(ultQuebra.get("SALDO")),validJson(ultQuebra.get("QUEBRAISENTA"))));
            }
            else if("I".equals(tipoContrato)){
                // Uses total weights as B does, but leaves quebras zero and takes the break from
                // QUEBRACUM and VLQUEBRA.
                result.add(new Quebra(ultQuebra.get("TIPO").getAsString(),ultQuebra.get("DTMOV").getAsString(),ultQuebra.get("NUMNOTA").getAsBigDecimal()
                        ,ultQuebra.get("PESOTOTALENTRADAS").getAsBigDecimal(),ultQuebra.get("PESOTOTALSAIDAS").getAsBigDecimal(),BigDecimalUtil.ZERO_VALUE
                        ,ultQuebra.get("QUEBRACUM").getAsBigDecimal(), BigDecimalUtil.ZERO_VALUE,ultQuebra.get("VLQUEBRA").getAsBigDecimal()
                        ,ultQuebra.get("SALDO").getAsBigDecimal()));
            }
        }
        return result;
    }

}
