/*
 * Adds a page-count numbering step to a JasperReports stock report: it asks the user whether to
 * record the numbering, reserves a print number, logs every detail row by page while the report
 * fills, and then saves those rows. afterLoadDesign adds the prompt, and beforeCompile or
 * beforeLoadCompiled call before(). before() checks the design, generates the number and hooks a
 * hidden print-when expression into the detail band. That expression calls canPrint for each row,
 * which fills produtoPorPagina. afterFill writes the collected rows as ContagemPagina entities and
 * then resets numeroImpressao and produtoPorPagina.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRStaticText;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JasperDesign;

public class CopiaEstoqueListener extends Report.LifeCycleAdapter implements JasperReportPrintWhenResolver {

    /**
     * Print number reserved by gerarNumeracao and later overwritten from the NUMERO_IMPRESSAO
     * value seen in canPrint; afterFill requires it to be non-null.
     */
    private BigDecimal numeroImpressao;
    /**
     * Products seen during the fill, grouped by the report PAGE_NUMBER at the moment each row was
     * evaluated.
     */
    private Map<Integer, List<Produto>> produtoPorPagina = new HashMap<Integer, List<Produto>>();

    @Override
    public void afterLoadDesign(Report report) {
        // Declares a prompted Boolean parameter, so the user decides per run whether canPrint
        // records rows.
        JRDesignParameter gerarNumeracaoParam = new JRDesignParameter();
        gerarNumeracaoParam.setForPrompting(true);
        gerarNumeracaoParam.setName("GERAR_NUMERACAO");
        gerarNumeracaoParam.setDescription("Deseja gravar esta numeração?");
        gerarNumeracaoParam.setValueClass(Boolean.class);

        try {
            report.getRootNode().design.addParameter(gerarNumeracaoParam);
        } catch (JRException e) {
            // A JRException from addParameter is registered under CORE_E03395 and rethrown as an
            // unchecked IllegalStateException.
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E03395",new IllegalStateException("Erro ao adicionar parâmetro: "+gerarNumeracaoParam.getName()));
        }

        // Also registered on the Report itself so it appears among the prompting parameters.
        report.getPromptingParameters().put(gerarNumeracaoParam.getName(),new ReportParameter(gerarNumeracaoParam));
    }

    @Override
    public void beforeLoadCompiled(Report report) throws Exception {
        before(report);
    }

    @Override
    public void beforeCompile(Report report) throws Exception {
        before(report);
    }

    /**
     * Runs on both the compile and the load-compiled paths, so a precompiled report gets the same
     * hook.
     */
    public void before(Report report) throws Exception {

        JasperDesign design = report.getRootNode().design;

        Map fieldsMap = design.getFieldsMap();
        // CODPROD, CODLOCAL and CONTROLE are required because the expression below always
        // references them, while CODVOL and QTDEST get literal fallbacks.
        if(!contemCamposObrigatorios(fieldsMap)) {
            throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E03396",new Exception("Os campos TGFCTE.CODPROD, TGFCTE.CODLOCAL e TGFCTE.CONTROLE são obrigatórios!"));
        }

        try {
            Map parametersMap = design.getParametersMap();

            // JasperDesign.addParameter rejects a duplicate name with a JRException, so the
            // resolver parameter is only added when the design does not already declare it.
            if(!parametersMap.containsKey("PPRINT_WHEN_RESOLVER")) {
                design.addParameter(PRINT_WHEN_RESOLVER_PARAM);
            }

            // The report must already declare NUMERO_IMPRESSAO, because gerarNumeracao fills that
            // name as a static parameter and the expression passes it to canPrint.
            if(!parametersMap.containsKey("NUMERO_IMPRESSAO")) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03397",new IllegalStateException(
                        "Relatório de contagem de página deve conter o parâmetro NUMERO_IMPRESSAO do tipo java.math.BigDecimal"));
            }

            gerarNumeracao(report);
        } catch (Exception e) {
            // Any failure in this block, including the missing-parameter error and key generation,
            // goes to ReportException.throwMe.
            ReportException.throwMe(e);
        }

        // For a design without CODVOL and QTDEST the text becomes
        // $P{PPRINT_WHEN_RESOLVER}.canPrint(new
        // Object[]{$P{GERAR_NUMERACAO},$P{NUMERO_IMPRESSAO},$V{PAGE_NUMBER},$F{CODPROD},$F{CODLOCAL},$F{CONTROLE},null,0.0}).
        // The argument order must match the indexes read in canPrint.
        JRDesignExpression expression = new JRDesignExpression();
        expression.setValueClass(Boolean.class);
        expression.addParameterChunk("PPRINT_WHEN_RESOLVER");
        expression.addTextChunk(".canPrint(new Object[]{");
        expression.addParameterChunk("GERAR_NUMERACAO");
        expression.addTextChunk(",");
        expression.addParameterChunk("NUMERO_IMPRESSAO");
        expression.addTextChunk(",");
        expression.addVariableChunk("PAGE_NUMBER");
        expression.addTextChunk(",");
        expression.addFieldChunk("CODPROD");
        expression.addTextChunk(",");
        expression.addFieldChunk("CODLOCAL");
        expression.addTextChunk(",");
        expression.addFieldChunk("CONTROLE");

        if(fieldsMap.containsKey("CODVOL")) {
            expression.addTextChunk(",");
            expression.addFieldChunk("CODVOL");
        } else {
            expression.addTextChunk(",null");
        }

        if(fieldsMap.containsKey("QTDEST")) {
            expression.addTextChunk(",");
            expression.addFieldChunk("QTDEST");
        } else {
            expression.addTextChunk(",0.0");
        }

        expression.addTextChunk("})");

        JRDesignStaticText textoInvisivel = new JRDesignStaticText();
        // Zero height means the element takes no space; it exists only so its print-when
        // expression runs once per detail row.
        textoInvisivel.setHeight(0);
        textoInvisivel.setPrintWhenExpression(expression);

        // Only the first detail band gets the hook, so the design needs at least one detail band.
        List<JRStaticText> children = design.getDetailSection().getBands()[0].getChildren();
        children.add(textoInvisivel);

        // Binds this listener instance as the value of the resolver parameter, so the expression
        // calls back into this object's state.
        report.putStaticParameter("PPRINT_WHEN_RESOLVER",this);
    }

    /**
     * Reserves the next NUIMP value for TGFCTP inside its own transaction and stores it in
     * numeroImpressao and in the NUMERO_IMPRESSAO static parameter. The session is closed in
     * finally even if generation fails.
     */
    private void gerarNumeracao(final Report report) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

                    TgfNumKeyGen keyGen= new TgfNumKeyGen("ContagemPagina","TGFCTP","NUIMP");
                    // Key generation is done with the transaction lock enabled.
                    keyGen.setUseTxLock(true);

                    KeyGenerateEvent event = new KeyGenerateEvent(dwfFacade.getDAOInstance("ContagemPagina"),dwfFacade.getJdbcWrapper(),null);

                    numeroImpressao = (BigDecimal)keyGen.generateKey(event);
                    report.putStaticParameter("NUMERO_IMPRESSAO",numeroImpressao);
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }

    private  boolean contemCamposObrigatorios(Map fieldsMap) {
        return fieldsMap.containsKey("CODPROD")
                && fieldsMap.containsKey("CODLOCAL")
                    && fieldsMap.containsKey("CONTROLE");
    }

    @Override
    public void beforFill(Report report) throws Exception {

    }

    /**
     * Persists one ContagemPagina row per recorded product per page, all sharing numeroImpressao,
     * in a single transaction.
     */
    @Override
    public void afterFill(Report other) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {

            // Thrown inside the try, so the finally block still resets the state and closes the
            // session (close receives a null handle here).
            if(numeroImpressao == null) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03398",new IllegalStateException("Número de impressão não pode ser nulo!"));
            }

            hnd    = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {

                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

                    // HashMap iteration, so pages are not written in numeric order.
                    for(Integer pagina:produtoPorPagina.keySet()) {
                        List<Produto> produtos = produtoPorPagina.get(pagina);

                        for(Produto p:produtos) {
                            DynamicVO paginacaoVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("ContagemPagina");

                            paginacaoVO.setProperty("NUIMP",numeroImpressao);
                            paginacaoVO.setProperty("PAGINA",BigDecimal.valueOf(pagina.longValue()));
                            paginacaoVO.setProperty("CODPROD", p.codigo);
                            paginacaoVO.setProperty("CODLOCAL", p.local);
                            paginacaoVO.setProperty("CONTROLE", p.controle);
                            paginacaoVO.setProperty("CODVOL",p.volume);
                            // Quantity goes through double; with no QTDEST field the literal 0.0
                            // arrives as a Double and is stored as 0.0.
                            paginacaoVO.setProperty("QTD",BigDecimal.valueOf(p.quantidade.doubleValue()));

                            dwfFacade.createEntity("ContagemPagina", (EntityVO)paginacaoVO);
                        }
                    }
                }
            });
        } finally {
            // Clears state whether persistence succeeded or not, so a later fill with this
            // listener does not write stale rows.
            numeroImpressao = null;
            produtoPorPagina = new HashMap<Integer, List<Produto>>();

            JapeSession.close(hnd);
        }
    }

    /**
     * Called by the hidden element for each detail row, with values in the order built in
     * before(): [0] GERAR_NUMERACAO, [1] NUMERO_IMPRESSAO, [2] PAGE_NUMBER, [3] CODPROD, [4]
     * CODLOCAL, [5] CONTROLE, [6] CODVOL or null, [7] QTDEST or 0.0. It always returns TRUE, so
     * the element never hides anything, and it records a product only when [0] is true.
     */
    @Override
    public Boolean canPrint(Object[] values) {
        Boolean gerarNumeracao = (Boolean)values[0];
        numeroImpressao = (BigDecimal)values[1];

        if(gerarNumeracao) {
            Integer numeroPagina = (Integer)values[2];

            List<Produto> produtos = produtoPorPagina.get(numeroPagina);
            if(produtos == null) {
                produtos = new ArrayList<Produto>();
                produtoPorPagina.put(numeroPagina,produtos);
            }

            Produto prod = new Produto();
            prod.codigo = (Number)values[3];
            prod.local  = (Number)values[4];
            // A null CONTROLE is stored as a one-space string and a null CODVOL as an empty
            // string.
            prod.controle = values[5] != null ? values[5].toString() : " ";
            prod.volume   = values[6] != null ? values[6].toString() : "";
            prod.quantidade = (Number)values[7];

            produtos.add(prod);
        }

        return Boolean.TRUE;
    }

    /**
     * Values captured by canPrint for one detail row and written by afterFill.
     */
    class Produto {
        Number codigo;
        Number local;
        String controle;
        String volume;
        Number quantidade;
    }
}
