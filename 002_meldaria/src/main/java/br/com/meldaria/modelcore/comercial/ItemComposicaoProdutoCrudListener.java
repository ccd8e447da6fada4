/*
 * Fills the composition-item grid with cost data and converts mixture quantities between units.
 * When the session carries a parent quantity, afterResult only scales each row's QTDMISTURA by it.
 * Otherwise it opens one JDBC session and prepares two cost queries once. It then hands them to
 * montaCamposCalc for every row, which writes absolute, unit and percentage cost fields, and
 * closes the session in finally. interceptMetadata hides a field depending on a parameter. Load,
 * insert and update run the quantity through ConversorUnidadeProduto.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ItemComposicaoProdutoCrudListener extends CRUDServiceListenerAdapter {
    /**
     * Sixty-four digits with HALF_UP rounding is used for every multiply and divide, so a
     * non-terminating quotient such as 1/3 is rounded instead of raising ArithmeticException.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    @Override
    public void afterResult(Collection result) throws Exception {
        // When this session property is set, rows only get their quantity scaled and the method
        // returns early: no JDBC session is opened and no CALC fields are filled. For example,
        // QTDMISTURA 0.25 with the property "4" becomes 1.00.
        String qtdNegStr = (String) JapeSession.getProperty("quantidade.neg.produto.pai");
        if (qtdNegStr != null) {
            // multiplica a qtde mistura pela quantidade do produto pai quando essa propriedade existe
            BigDecimal qtdNeg = BigDecimalUtil.valueOf(qtdNegStr);
            if (result != null && !result.isEmpty()) {
                Iterator ite = result.iterator();
                while (ite.hasNext()) {
                    DynamicVO vo = (DynamicVO) ite.next();
                    BigDecimal qtdMistura = ((BigDecimal) vo.getProperty("QTDMISTURA")).multiply(qtdNeg, mathCtx);
                    vo.setProperty("QTDMISTURA", qtdMistura);
                }
            }
            return;
        }
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The session is opened before the queries are prepared on it, and the finally block
            // closes it whether the loop succeeds or fails.
            jdbc.openSession();

            PrecoCustoHelper precoCusto = new PrecoCustoHelper();

            NativeSql queCustoMP = precoCusto.abreQueUltCus(jdbc);
            // Statement reuse matters because the same query runs once per row with new named
            // parameters.
            queCustoMP.setReuseStatements(true);

            NativeSql queSomaCusto = precoCusto.abreQueSomaCustoFormula(jdbc);
            queSomaCusto.setReuseStatements(true);

            // The cost company defaults to 1. The try block replaces it with the empCusto
            // attribute from the current user's saved screen state. Any failure there, such as no
            // config record, unparsable XML or a missing estadoTela element, is swallowed and
            // keeps the default.
            BigDecimal codEmpSaldo = BigDecimal.ONE;
            try {
                BigDecimal codigoUsuarioLogado = AuthenticationInfo.getCurrent().getUserID();

                DynamicVO confVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
                        new Object[]{"br.com.meldaria.formula.composicao.produto.PopUpAlteraEmpresaCusto_estado", "T",
                                codigoUsuarioLogado});

                Document doc = XMLUtils
                        .buildDocumentFromString(new String((char[]) confVO.getProperty("CONFIG")));
                Element rootElement = doc.detachRootElement();
                Element prefsElement = rootElement.getChild("estadoTela");
                codEmpSaldo = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(prefsElement, "empCusto"));
            } catch (Exception ignored) {
            }

            // This decimal count applies to every absolute and unit cost field, while the
            // percentage fields are rounded to a fixed 3 places.
            int fCustoDecimal = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();

            if (result != null && !result.isEmpty()) {
                Iterator ite = result.iterator();
                while (ite.hasNext()) {
                    DynamicVO vo = (DynamicVO) ite.next();
                    DynamicVO prodVo = (DynamicVO) vo.getProperty("ProdutoMateriaPrima");
                    // Display fields are copied from the joined raw-material product VO, with the
                    // active flag stored as "S" or "N".
                    if (prodVo.asBoolean("ATIVO")) {
                        vo.setProperty("CALCATIVO", "S");
                    } else {
                        vo.setProperty("CALCATIVO", "N");
                    }
                    vo.setProperty("CALCMARCA", prodVo.asString("MARCA"));
                    vo.setProperty("CALCCODVOLPRO", prodVo.asString("CODVOL"));
                    vo.setProperty("CALCREFERENCIA", prodVo.asString("REFERENCIA"));
                    this.montaCamposCalc(vo, queCustoMP, queSomaCusto, codEmpSaldo, fCustoDecimal);
                }
            }
        } catch (Exception e) {
            // Any failure, including one from the queries, is rethrown through
            // MGEModelException.throwMe after the finally block has run.
            MGEModelException.throwMe(e);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Binds the current row into both shared queries and then reads their results. The
     * raw-material query uses the material's keys (CODMATPRIMA, CODLOCALMP, CONTROLEMP). The sum
     * query uses the finished product's keys plus VARIACAO. Both get the same company and date.
     */
    private void montaCamposCalc(DynamicVO vo, NativeSql queCustoMP, NativeSql queSomaCusto, BigDecimal codEmpSaldo,
                                 int fCustoDecimal) throws Exception {

        // The end of the current day is the date bound to both queries.
        Timestamp dayEnd = new Timestamp(TimeUtils.getDayEnd(TimeUtils.getToday()));

        queCustoMP.setNamedParameter("CODPROD", vo.asBigDecimal("CODMATPRIMA"));
        queCustoMP.setNamedParameter("CODLOCAL", vo.asBigDecimal("CODLOCALMP"));
        queCustoMP.setNamedParameter("CONTROLE", vo.asString("CONTROLEMP"));
        queCustoMP.setNamedParameter("CODEMP", codEmpSaldo);
        queCustoMP.setNamedParameter("DT", dayEnd);

        queSomaCusto.setNamedParameter("CODPROD", vo.asBigDecimal("CODPROD"));
        queSomaCusto.setNamedParameter("CODLOCAL", vo.asBigDecimal("CODLOCAL"));
        queSomaCusto.setNamedParameter("CONTROLE", vo.asString("CONTROLE"));
        queSomaCusto.setNamedParameter("CODEMP", codEmpSaldo);
        queSomaCusto.setNamedParameter("VARIACAO", vo.asBigDecimal("VARIACAO"));
        queSomaCusto.setNamedParameter("DATA", dayEnd);

        ResultSet rsetCustoMP = queCustoMP.executeQuery();

        BigDecimal qtdMistura = vo.asBigDecimalOrZero("QTDMISTURA");

        // Each total is the unit cost times QTDMISTURA, rounded to the cost decimals, and each
        // UNID field is the unit cost alone. Null columns count as zero. Example: CUSGER 2.5,
        // QTDMISTURA 3 and 2 decimals give CALCCUSGER 7.50 and CALCCUSGERUNID 2.50.
        if (rsetCustoMP.next()) {// Custos da matéria-prima
            vo.setProperty("CALCCUSGER", BigDecimalUtil.getRounded(
                    BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSGER")).multiply(qtdMistura, mathCtx),
                    fCustoDecimal));
            vo.setProperty("CALCCUSREP", BigDecimalUtil.getRounded(
                    BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSREP")).multiply(qtdMistura, mathCtx),
                    fCustoDecimal));
            vo.setProperty("CALCCUSVAR", BigDecimalUtil.getRounded(
                    BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSVARIAVEL")).multiply(qtdMistura, mathCtx),
                    fCustoDecimal));
            vo.setProperty("CALCVLRVENDAFIXO", BigDecimalUtil.getRounded(BigDecimalUtil
                    .getValueOrZero(rsetCustoMP.getBigDecimal("VLRVENDAFIXO")).multiply(qtdMistura, mathCtx), fCustoDecimal));
            vo.setProperty("CALCCUSMED", BigDecimalUtil.getRounded(
                    BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSMED")).multiply(qtdMistura, mathCtx),
                    fCustoDecimal));

            vo.setProperty("CALCCUSGERUNID", BigDecimalUtil
                    .getRounded(BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSGER")), fCustoDecimal));
            vo.setProperty("CALCCUSREPUNID", BigDecimalUtil
                    .getRounded(BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSREP")), fCustoDecimal));
            vo.setProperty("CALCCUSVARUNID", BigDecimalUtil
                    .getRounded(BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSVARIAVEL")), fCustoDecimal));
            vo.setProperty("CALCVLRVENDAFIXOUNID", BigDecimalUtil
                    .getRounded(BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("VLRVENDAFIXO")), fCustoDecimal));
            vo.setProperty("CALCCUSMEDUNID", BigDecimalUtil
                    .getRounded(BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSMED")), fCustoDecimal));
        } else {
            // Valores zero
            vo.setProperty("CALCCUSGER", BigDecimalUtil.getRounded(0.0, fCustoDecimal));
            // With no cost row, all ten cost fields are still set, to zero at the cost scale, so
            // the percentage step below divides zero.
            vo.setProperty("CALCCUSREP", BigDecimalUtil.getRounded(0.0, fCustoDecimal));
            vo.setProperty("CALCCUSVAR", BigDecimalUtil.getRounded(0.0, fCustoDecimal));
            vo.setProperty("CALCVLRVENDAFIXO", BigDecimalUtil.getRounded(0.0, fCustoDecimal));
            vo.setProperty("CALCCUSMED", BigDecimalUtil.getRounded(0.0, fCustoDecimal));

            vo.setProperty("CALCCUSGERUNID", BigDecimalUtil.getRounded(0.0, fCustoDecimal));
            vo.setProperty("CALCCUSREPUNID", BigDecimalUtil.getRounded(0.0, fCustoDecimal));
            vo.setProperty("CALCCUSVARUNID", BigDecimalUtil.getRounded(0.0, fCustoDecimal));
            vo.setProperty("CALCVLRVENDAFIXOUNID", BigDecimalUtil.getRounded(0.0, fCustoDecimal));
            vo.setProperty("CALCCUSMEDUNID", BigDecimalUtil.getRounded(0.0, fCustoDecimal));
        }

        // The percentages give this item's share of the summed cost for the whole product. CUSMED
        // has no percentage field.
        ResultSet rsetSomaCusto = queSomaCusto.executeQuery();
        // Soma dos custos de todas as matérias primas do produto
        if (rsetSomaCusto.next()) {

            // The guard tests intValue, so a sum below 1, such as 0.40, truncates to 0 and the
            // percentage is not set at all. Example: CALCCUSGER 7.50 over a sum of 30 gives
            // 25.000.
            if (BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSGER")).intValue() != 0) {
                vo.setProperty("CALCPERCUSCGER", BigDecimalUtil.getRounded(
                        (vo.asBigDecimal("CALCCUSGER").divide(rsetSomaCusto.getBigDecimal("CUSGER"), mathCtx).multiply(
                                BigDecimal.valueOf(100), mathCtx)), 3));
            }

            if (BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSREP")).intValue() != 0) {
                vo.setProperty("CALCPERCCUSREP", BigDecimalUtil.getRounded(
                        (vo.asBigDecimal("CALCCUSREP").divide(rsetSomaCusto.getBigDecimal("CUSREP"), mathCtx).multiply(
                                BigDecimal.valueOf(100), mathCtx)), 3));
            }
            if (BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSVARIAVEL")).intValue() != 0) {
                vo.setProperty("CALCPERCCALCCUSVAR", BigDecimalUtil.getRounded(
                        (vo.asBigDecimal("CALCCUSVAR").divide(rsetSomaCusto.getBigDecimal("CUSVARIAVEL"), mathCtx)
                                .multiply(BigDecimal.valueOf(100), mathCtx)), 3));
            }
            if (BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("VLRVENDAFIXO")).intValue() != 0) {
                vo.setProperty("CALCPERCVLRVENDAFIXO", BigDecimalUtil.getRounded(
                        (vo.asBigDecimal("CALCVLRVENDAFIXO")
                                .divide(rsetSomaCusto.getBigDecimal("VLRVENDAFIXO"), mathCtx)
                                .multiply(BigDecimal.valueOf(100), mathCtx)), 3));
            }
        }

    }

    /**
     * Looks up the MANTEMQTD field of TGFICP in the data dictionary. When the parameter is false,
     * it sets that field's "visivel" attribute to "N" in the ItemComposicaoProduto metadata. It
     * returns the same DataSet, changed in place, and leaves it as is when the parameter is true.
     */
    @Override
    public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {

        // Manter a quantidade nos itens de mistura quando está alterando o produto
        // acabado
        Object[] params = new Object[]{"TGFICP", "MANTEMQTD"};
        Collection campos = EntityFacadeFactory.getCoreFacade()
                .findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));
        Boolean mantemQtd = (Boolean) MGECoreParameter.getParameter("mge.prod.mantem.quantidade.mp.altera.pa");

        Iterator ite = campos.iterator();
        while (ite.hasNext()) {
            CampoVO campoVO = (CampoVO) ite.next();
            Map attributesByField = ((DataSetEntity) dataSetMetadata.getEntities().get("ItemComposicaoProduto"))
                    .getAttributesByField();
            // Attributes are keyed by field number, and a field absent from this dataset is
            // skipped.
            Map referenciaAttributes = (Map) attributesByField.get(campoVO.getNumero());
            if (referenciaAttributes != null) {
                AtributoCampo ac = (AtributoCampo) referenciaAttributes.get("visivel");
                if ((ac != null) && (!mantemQtd)) {
                    ac.setValor("N");
                }
            }
        }
        return dataSetMetadata;
    }

    @Override
    public void beforeLoadRecord(DynamicVO vo) throws Exception {
        // The converter is configured from the raw material's product. Loading passes false, while
        // insert and update pass true, so the two paths convert in opposite modes of the same
        // conversion.
        ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
        conversor.configurarPeloItemVO(vo, "CODMATPRIMA");
        vo.setProperty("QTDMISTURA", conversor.converte(vo.asBigDecimalOrZero("QTDMISTURA"), false));
    }

    @Override
    public void beforeUpdate(DynamicVO vo) throws Exception {
        ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
        conversor.configurarPeloItemVO(vo, "CODMATPRIMA");
        vo.setProperty("QTDMISTURA", conversor.converte(vo.asBigDecimalOrZero("QTDMISTURA"), true));
    }

    @Override
    public void beforeInsert(DynamicVO vo) throws Exception {
        // Insert reuses the update conversion, so new rows store QTDMISTURA in the same form as
        // edited ones.
        beforeUpdate(vo);
    }
}
