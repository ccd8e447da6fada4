/*
 * Renders the DANFE PDF for an import record that carries the note XML. buildPdf opens a JDBC
 * session and stores the record in impVO via inicializaVO. buildInfoImpressaoNFe then builds one
 * JRXML print descriptor with user, date, logo and NUARQUIVO parameters, taking the report number
 * from the CONFIGURACAOMDE parameter XML. For that descriptor the report model is loaded and
 * checked by validaParamsImpressaoJRXML for a NUARQUIVO parameter, then filled over the session's
 * connection and exported to PDF. impVO is instance state shared by these steps, so inicializaVO
 * must run before the descriptor builders.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.impressao.InfoImpressao;
import br.com.meldaria.modelcore.impressao.InfoImpressaoJRXML;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Document;
import org.jdom.Element;

public class DanfeUtilsImportacao {

    private EntityFacade dwfEntityFacade;
    /**
     * Import record of the current buildPdf call; buildJrxmlInfo and buildInfoImpressaoNFe read
     * NUARQUIVO, CHAVEACESSO and the logo path from it.
     */
    private DynamicVO impVO;
    /**
     * Template directory, resolved once in the constructor and passed to every report as
     * PDIR_MODELO.
     */
    private String pastaModelos;

    public DanfeUtilsImportacao(EntityFacade dwfEntityFacade) throws Exception {
        this.dwfEntityFacade = dwfEntityFacade;
        pastaModelos = ArquivoModeloUtils.getDiretorioModelos();
    }

    /**
     * Returns the PDF bytes of the last JRXML descriptor processed, or null if there is no JRXML
     * descriptor; the session opened here is closed in the finally block even when validation or
     * filling throws.
     */
    public byte[] buildPdf(DynamicVO importacaoVO) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        byte[] conteudo = null;
        try {
            jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            // Must run before buildInfoImpressaoNFe, which reads impVO.
            inicializaVO(importacaoVO);
            Collection<InfoImpressao> informacoesImpressao = null;
            if (impVO == null) {
                throw new IllegalArgumentException("Não encontramos informações para visualizar o DANFE");
            }
            informacoesImpressao = buildInfoImpressaoNFe(jdbcWrapper);
            if (!informacoesImpressao.isEmpty()) {
                for (InfoImpressao infoImpressao : informacoesImpressao) {
                    if (infoImpressao instanceof InfoImpressaoJRXML) {
                        InfoImpressaoJRXML jrxmlInfo = (InfoImpressaoJRXML) infoImpressao;
                        Report modeloImpressao = ReportManager.getInstance().getReport(jrxmlInfo.getRelatorio(), dwfEntityFacade);
                        modeloImpressao.setPostProcessorXml(new ImpressaoNotaHelpper.PostProcessorXmlImpl());
                        // Checked before filling, so a model without NUARQUIVO fails with a
                        // message naming the report number instead of producing a wrong document.
                        validaParamsImpressaoJRXML(modeloImpressao);
                        JasperPrint jasperPrint = modeloImpressao.buildJasperPrint(jrxmlInfo.getReportParams(), jdbcWrapper.getConnection());
                        // Each JRXML descriptor overwrites conteudo; buildInfoImpressaoNFe returns
                        // exactly one, so one PDF results.
                        conteudo = JasperExportManager.exportReportToPdf(jasperPrint);
                    }
                }
                return conteudo;
            } else {
                return conteudo;
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    private void inicializaVO(DynamicVO importacaoVO) throws Exception {
        impVO = importacaoVO;
        // impVO is already assigned when this throws; a record whose XML clob is null is rejected
        // here.
        if (impVO.asClob("XML") == null) {
            throw new Exception("Esta importação não possui o XML da nota");
        }
    }

    /**
     * Always returns a single-element collection, or throws when no DANFE model is configured.
     */
    private Collection<InfoImpressao> buildInfoImpressaoNFe(JdbcWrapper aJdbc) throws Exception {
        Collection<InfoImpressao> infoImpressaoNFe = new ArrayList<InfoImpressao>();
        InfoImpressaoJRXML infoImpressao = buildJrxmlInfo();
        BigDecimal relatorioFormatado = getModeloDanfe(aJdbc);
        if (relatorioFormatado == null) {
            throw new IllegalArgumentException("Não existe modelo de DANFE configurado na tela Configuração MD-e.");
        }
        infoImpressao.setRelatorio(relatorioFormatado);
        infoImpressao.setDescricao(relatorioFormatado.toString());
        BigDecimal paramIMPITENSNFE = (BigDecimal) MGECoreParameter.getParameter("imprimir.itens.nota.nfe");
        infoImpressao.putReportParam("IMPITENSNFE", paramIMPITENSNFE);
        String arquivoLogoPath = ComercialNFEUtils.getPathLogotipoDanfe(impVO);
        infoImpressao.putReportParam("ARQUIVO_LOGO", arquivoLogoPath);
        // Job name uses the access key when present, otherwise the file number: NUARQUIVO 45 with
        // no CHAVEACESSO gives "DANFE_45".
        infoImpressao.setJobName(new StringBuilder("DANFE_").append(impVO.asString("CHAVEACESSO") != null ? impVO.asString("CHAVEACESSO") : impVO.asBigDecimal("NUARQUIVO")).toString());
        infoImpressaoNFe.add(infoImpressao);
        return infoImpressaoNFe;
    }

    /**
     * Reads the global parameter row (CODUSU = 0) and takes only the first row; any failure,
     * including unparsable XML, is printed and swallowed, leaving null, which
     * buildInfoImpressaoNFe turns into the "no model configured" error.
     */
    private BigDecimal getModeloDanfe(JdbcWrapper aJdbc) throws Exception {
        BigDecimal modeloDanfe = null;
        ResultSet rs = null;
        try {
            NativeSql sqlParam = new NativeSql(aJdbc);
            sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'CONFIGURACAOMDE' AND CODUSU = 0");
            rs = sqlParam.executeQuery();
            if (rs.next()) {
                Document doc = XMLUtils.buildDocumentFromString(rs.getString(1));
                Element resultConfig = doc.detachRootElement();
                // The model number is an attribute of the root element, e.g. modeloDanfe="12"
                // yields 12; a missing attribute is returned as whatever XMLUtils yields for it.
                modeloDanfe = XMLUtils.getAttributeAsBigDecimal(resultConfig, "modeloDanfe");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return modeloDanfe;
    }

    private InfoImpressaoJRXML buildJrxmlInfo() {
        InfoImpressaoJRXML infoImpressao = new InfoImpressaoJRXML();
        // User id and name come from the authentication bound to the current thread at call time.
        infoImpressao.putReportParam("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
        infoImpressao.putReportParam("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());
        infoImpressao.putReportParam("PDATSIS", new Date(TimeUtils.getToday()));
        infoImpressao.putReportParam("PDHSIS", new Date());
        infoImpressao.putReportParam("PDIR_MODELO", pastaModelos);
        infoImpressao.putReportParam("NUARQUIVO", impVO.asBigDecimal("NUARQUIVO"));
        return infoImpressao;
    }

    /**
     * Throws when the report design has no NUARQUIVO parameter, or when its SQL query, or its
     * xpath query property, exists but does not reference $P{NUARQUIVO}; each message includes the
     * model number from getNuRfe.
     */
    private void validaParamsImpressaoJRXML(Report modeloImpressao) throws Exception {
        JRParameter[] params = modeloImpressao.getRootNode().getDesign().getParameters();
        boolean contemNuNota = false;
        for (JRParameter jrParam : params) {
                // Upper-cased before comparing, so a parameter named "nuArquivo" also passes.
                if ("NUARQUIVO".equals(jrParam.getName().toUpperCase())) {
                    contemNuNota = true;
                    break;
                }
        }
        if (!contemNuNota) {
            throw new Exception(
                "Modelo de impressão de notas/pedidos formatados pelo Ireport deve possuir parâmetro com nome NUARQUIVO do tipo numérico. " +
                "Corrija o modelo e tente novamente." +
                " (Modelo do Relatório Formatado = " + modeloImpressao.getNuRfe() + ")");
        }

        JRQuery query = modeloImpressao.getRootNode().getDesign().getQuery();
        // A design without a query is accepted after the parameter check alone.
        if (query != null) {
            String lang = query.getLanguage().toLowerCase();
            if ("sql".equals(lang)) {
                // Blank query text counts as missing.
                String strQuery = StringUtils.getEmptyAsNull(query.getText());
                if (strQuery == null) {
                    throw new Exception(
                        "Modelo de impressão do iReport não possui uma query definida." +
                        " (Modelo do Relatório Formatado = " + modeloImpressao.getNuRfe() + ")");
                } else {
                    // Plain substring test on the query text, so any occurrence of the literal
                    // token is enough.
                    if (strQuery.indexOf("$P{NUARQUIVO}") == -1) {
                        throw new Exception(
                            "A query do modelo de impressão de notas/pedidos formatados pelo Ireport não usa o parâmetro $P{NUARQUIVO}. " +
                            "Corrija o modelo e tente novamente." +
                            " (Modelo do Relatório Formatado = " + modeloImpressao.getNuRfe() + ")");
                    }
                }
            } else if ("xpath".equals(lang)) {
                // For xpath reports the query lives in a design property; when that property is
                // absent or empty the check is skipped.
                JRPropertiesMap rootProperties = modeloImpressao.getRootNode().getDesign().getPropertiesMap();
                String xmlQuery = StringUtils.getEmptyAsNull(rootProperties.getProperty("br.com.meldaria.datasource.xml.query"));
                if (xmlQuery != null && xmlQuery.indexOf("$P{NUARQUIVO}") == -1) {
                    throw new Exception(
                        "A query do modelo de impressão de notas/pedidos formatados pelo Ireport não usa o parâmetro $P{NUARQUIVO}. " +
                        "Corrija o modelo e tente novamente." +
                        " (Modelo do Relatório Formatado = " + modeloImpressao.getNuRfe() + ")");
                }
            }
        }
    }
}
