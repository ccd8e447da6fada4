/*
 * Generates Brazilian bank payment slips (boletos) for receivable financial records: it selects
 * the records, resolves the issuing bank account, assigns the bank's own number, derives the
 * barcode and typeable line through JBoleto, and then prints the slips, renders them to PDF or
 * queues them as e-mails. The main path is gerarBoleto, which runs one SQL template twice. The
 * first pass sums the value of each slip group, and the second pass fills every record, builds one
 * field map per row and hands the rows to JasperReports. Instance fields carry the run's state
 * between the private steps: configuration, current account, print queue, current record and
 * invoice header. A configuration must therefore be set through a generation entry point or
 * validarGeracaoBoleto before the PDF getter or the private generators run. The static helpers
 * compute slip amounts, formatted fields, sequence numbers and check digits, and other code also
 * calls them directly.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.util.EmptyDataSourceException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.meldaria.util.SQLUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import javax.ejb.FinderException;
import br.com.meldaria.jape.dao.TXLock;
import com.meldaria.util.TimeUtils;
import java.util.LinkedHashMap;
import org.jdom.Element;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import com.meldaria.util.StringFormat;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.DecimalFormat;
import java.sql.SQLException;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JasperDesign;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoBoletoHelper;
import br.com.meldaria.modelcore.comercial.processors.EMailProcessor;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import com.meldaria.util.XMLUtils;
import java.text.SimpleDateFormat;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.impressao.InfoImpressao;
import br.com.meldaria.modelcore.impressao.InfoImpressaoJRXML;
import br.com.meldaria.modelcore.util.ReportPrinter;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import com.meldaria.util.ObjectSerializer;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import br.com.meldaria.modelcore.helper.ContaBancariaHelper;
import org.jboleto.JBoletoBean;
import java.util.Objects;
import br.com.meldaria.modelcore.MGEModelException;
import org.jboleto.JBoleto;

/**
 * Instances are stateful: every public generation call overwrites the configuration, account and
 * record fields, while the counters, pending prints and unsent-e-mail list are kept across calls
 * on the same instance and never reset.
 */
public class BoletoHelper {

    /**
     * Holds the same "I" value that imprimirBoleto writes literally into Anexo.TIPO and uses when
     * deleting earlier print attachments.
     */
    private static final String TIPO_ANEXO_IMPRESSAO = "I";

    public static final String PATH_TEMPLATE = "br/com/meldaria/modelcore/templates/";

    public static final String BOLETO_JRXML = "boleto_template.jrxml";

    /**
     * Names the same relative folder that getPathOutputStream builds literally under the
     * repository base folder for merged PDFs.
     */
    public static final String DIR_BOLETOS_ANEXOS = "Sistema/boletos";

    public static final int CAMPOS_ADICIONAIS_TEMPLATE = 0;

    public static final int CAMPOS_ADICIONAIS_QUERY = 1;

    /**
     * Output mode read by gerarBoleto: 0 prints through the print manager, while any other value
     * keeps the rendered bytes in boletosPDF; getBoletosPDF accepts only 1.
     */
    public static final int SAIDA_BOLETO_VISUALIZACAO_PDF = 1;
    public static final int SAIDA_BOLETO_IMPRESSAO = 0;

    /**
     * Grouping modes handled by the literal cases of quebraAgrupamento and addOrdemSqlBoletos: 1
     * one record per slip, 2 partner plus due date, 3 adds duplicate number, 4 shared own number,
     * 5 partner only.
     */
    private static final int AGRUPAMENTO_BOLETO_POR_NUFIN = 1;
    private static final int AGRUPAMENTO_BOLETO_POR_PARCEIRO_VENCTO = 2;
    private static final int AGRUPAMENTO_BOLETO_POR_PARCEIRO_VENCTO_DUP = 3;
    private static final int AGRUPAMENTO_BOLETO_POR_NOSSO_NUMERO = 4;
    private static final int AGRUPAMENTO_BOLETO_POR_PARCEIRO = 5;

    /**
     * Partner ordering for the generated ORDER BY: 2 sorts by partner name, 3 by corporate name,
     * and any other value adds no partner column.
     */
    public static final int ORDEM_PARCEIRO_NENHUMA = 1;
    public static final int ORDEM_PARCEIRO_NOME = 2;
    public static final int ORDEM_PARCEIRO_RAZAO_SOCIAL = 3;

    /**
     * Column names that getParameter accepts; the chosen name is also the TSIPAR column that gets
     * selected.
     */
    private static final String TIPO_PARAMETRO_TEXTO = "TEXTO";
    private static final String TIPO_PARAMETRO_LOGICO = "LOGICO";
    private static final String TIPO_PARAMETRO_INTEIRO = "INTEIRO";

    /**
     * Values of the partner's TIPOGERBOLETO that route each row when procBoletoConfigParceiro is
     * set: print, e-mail, or only count as prepared.
     */
    private static String IMPRIMIR = "I";
    private static String ENVIAR_POR_EMAIL = "E";
    private static String PREPARAR = "P";

    /**
     * Filled by imprimirBoleto only when a slip could not be printed and the print service is
     * inactive, so the caller can retry on the client side.
     */
    private Collection<ImpressaoSolicitada> impressoesSolicitadas;

    /**
     * A single context object reused for every record of a run; gerarBoleto overwrites its
     * account, queue, record and partner before each slip, so it never describes more than the
     * current record.
     */
    private InfoBoleto infoBoleto;

    private EntityFacade dwfEntityFacade;
    private boolean emailEnviado = false;
    private ConfiguracaoBoleto configBoleto;
    /**
     * Set only by inicializaNota; gerarBoleto checks it for merged-PDF handling,
     * getPathOutputStream names the file after its NUNOTA and imprimirBoleto links pending prints
     * to it.
     */
    private DynamicVO cabVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;

    /**
     * Issuing account for the current slip; it is set by gerarBoleto(config), by the per-record
     * lookup or by atualizaContaBancaria, and stays from one record to the next when a record
     * resolves no new account.
     */
    private DynamicVO contaBancariaVO = null;

    /**
     * Print queue; when non-null, calcularNossoNumero takes the remittance counter and account
     * from the queue instead of from the account.
     */
    private DynamicVO filaImpressaoVO = null;

    /**
     * Current record of the generation loop; atualizaContaBancaria compares companies against it
     * and buildAnexosParceiro reads its company for a new bundle.
     */
    private DynamicVO finVO = null;
    private DynamicVO naturezaCtaBancariaVO = null;

    /**
     * Filled only by the PDF branch at the end of gerarBoleto; getBoletosPDF throws while it is
     * null.
     */
    private byte[] boletosPDF = null;

    /**
     * Partner records that had no recipient address; enviarEmails clears it at the start of each
     * call, so it reflects only the latest send.
     */
    private Collection emailsNaoEnviados;

    /**
     * Run counters exposed by getters; they only grow and are shared by every run on this
     * instance.
     */
    private int qtdEmailEnviados;
    private int qtdBoletosGerados;
    private int qtdBoletosPreparados;
    private int qtdBoletosEnviadosParaImpressao;

    /**
     * Labels for strZero error messages; initializeDescrCampos assigns this field itself and
     * returns the same map, so the labels exist before any static numbering method runs.
     */
    private static Map<String, String> descrCampos = initializeDescrCampos();

    private static final long serialVersionUID = 1L;

    /**
     * Obtains the data facade up front, so construction fails with the factory's exception when no
     * facade is available.
     */
    public BoletoHelper() throws Exception {

        this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        this.impressoesSolicitadas = new ArrayList<ImpressaoSolicitada>();

        this.infoBoleto = new InfoBoleto();

        this.emailsNaoEnviados = new ArrayList();
    }

    public boolean getEmailEnviado() {
        return this.emailEnviado;
    }

    /**
     * Meant to be called after a generation run in PDF mode (output 1); in print mode or before a
     * run it throws instead of returning null.
     */
    public byte[] getBoletosPDF() throws Exception {
        if (this.configBoleto.tipoSaidaBoleto != 1) {
            throw new Exception("Erro interno: impressão de boletos solicitada não houve geração de arquivos!");
        }

        if (this.boletosPDF == null) {
            throw new Exception("Visualização de boletos não gerada!");
        }

        return this.boletosPDF;
    }

    /**
     * Copies every property that the entity's DAO describes from vo into the row map, typed by its
     * Jape type. gerarBoleto calls it after buildMapFromResultSet, so entity values replace query
     * values that share a name.
     */
    private void buildMapFromEntity(String instanceName, DynamicVO vo, Map<String, Object> camposQueryBoletos) throws Exception {
        EntityDAO dao = this.dwfEntityFacade.getDAOInstance(instanceName);

        SQLProvider sqlProvider = dao.getSQLProvider();
        Map<String, EntityPropertyDescriptor> fieldsByName = sqlProvider.getAllFieldsByName();

        Iterator iterator = fieldsByName.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, EntityPropertyDescriptor> entry = (Map.Entry) iterator.next();
            // Keys are upper-cased so they line up with the upper-case column labels written by
            // buildMapFromResultSet.
            String fieldName = ((String) entry.getKey()).toUpperCase();

            // CODBARRA is never copied under its own name; its only source is the CODIGOBARRA
            // branch below, which also happens to skip the query's CODBARRA column.
            if (fieldName.equals("CODBARRA")) {
                continue;
            }

            // Aliases the stored barcode to the CODBARRA key; the loop then goes on and also
            // stores CODIGOBARRA under its own name through the type switch.
            if (fieldName.equals("CODIGOBARRA"))
            {
                String sValue = vo.asString(fieldName);

                camposQueryBoletos.put("CODBARRA", sValue);
            }

            EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();

            DBColumnMetadata cmd = epd.getColumnMetadata();

            // Jape type 0 is stored as a Timestamp, 1 as a String and 2 as a number; any other
            // type leaves the field out of the map.
            switch (cmd.getJapeType()) {
                case 0:
                    Timestamp tValue = vo.asTimestamp(fieldName);

                    camposQueryBoletos.put(fieldName, tValue);

                    break;

                case 1:
                    String sValue = vo.asString(fieldName);

                    camposQueryBoletos.put(fieldName, sValue);

                    break;

                case 2:
                    // SQL type codes 6, 7 and 8 are read through asDouble and wrapped as
                    // BigDecimal, so a value such as 12.75 keeps its fraction.
                    switch (cmd.getSqlDataType()) {
                        case 6:
                        case 7:
                        case 8:
                            BigDecimal bValue = BigDecimal.valueOf(vo.asDouble(fieldName));

                            camposQueryBoletos.put(fieldName, bValue);

                            break;

                        default:
                            // Type 3 on dialect 1 also goes through double; otherwise the column
                            // size picks long or int. Both drop any fraction, e.g. 12.75 in a
                            // size-12 column is stored as 12, while a size-9 column is read with
                            // asInt.
                            if ((cmd.getSqlDataType() == 3) && (this.dwfEntityFacade.getDSDescriptor().getDialect() == 1)) {
                                BigDecimal dValue = BigDecimal.valueOf(vo.asDouble(fieldName));

                                camposQueryBoletos.put(fieldName, dValue);
                            } else if (cmd.getColumnSize() > 9) {
                                Long lValue = new Long(vo.asBigDecimalOrZero(fieldName).longValue());

                                camposQueryBoletos.put(fieldName, BigDecimal.valueOf(lValue.longValue()));
                            } else {
                                Integer iValue = new Integer(vo.asInt(fieldName));

                                camposQueryBoletos.put(fieldName, BigDecimal.valueOf(iValue.intValue()));
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Copies every column of the current result-set row into the map under its label, choosing a
     * reader from the JDBC class name in the metadata. Classes that are not numbers, dates or
     * strings, such as byte arrays, are skipped.
     */
    private void buildMapFromResultSet(ResultSet rs, Map<String, Object> camposQueryBoletos) throws Exception {
        ResultSetMetaData metaData = rs.getMetaData();
        int numColumns = metaData.getColumnCount();

        for (int j = 0; j < numColumns; j++) {
            Class<?> type = Class.forName(metaData.getColumnClassName(j + 1));

            String coluna = metaData.getColumnLabel(j + 1);
            // The query's CODBARRA is dropped so that the key is filled only from the record's
            // CODIGOBARRA in buildMapFromEntity.
            if (coluna.equals("CODBARRA")) {
                continue;
            }
            if (Number.class.isAssignableFrom(type)) {
                // Floating columns are read with getDouble, so a SQL NULL becomes 0 in the map
                // rather than null.
                if ((type.equals(Double.class)) || (type.equals(Float.class))) {
                    camposQueryBoletos.put(metaData.getColumnLabel(j + 1), BigDecimalUtil.valueOf(rs.getDouble(j + 1)));
                } else {
                    // When the metadata reports scale 0 for a BigDecimal column, the value's own
                    // scale decides; a value 10.50 has scale 2 and is then read as a double
                    // instead of being truncated by getInt.
                    int scale = metaData.getScale(j + 1);

                    if (BigDecimal.class.isAssignableFrom(type)) {
                        BigDecimal b = rs.getBigDecimal(j + 1);
                        if ((b != null) && (scale == 0)) {
                            scale = b.scale();
                        }

                    }

                    // Integral values use getInt up to precision 9 and getLong above it; e.g.
                    // precision 10 holding 9876543210 needs the long path. NULL reads as 0 on
                    // either path.
                    if (scale == 0) {
                        if (metaData.getPrecision(j + 1) <= 9) {
                            camposQueryBoletos.put(metaData.getColumnLabel(j + 1), BigDecimalUtil.valueOf(rs.getInt(j + 1)));
                        } else {
                            camposQueryBoletos.put(metaData.getColumnLabel(j + 1), BigDecimalUtil.valueOf(rs.getLong(j + 1)));
                        }
                    } else {
                        camposQueryBoletos.put(metaData.getColumnLabel(j + 1), BigDecimalUtil.valueOf(rs.getDouble(j + 1)));
                    }
                }
            } else if ((Timestamp.class.isAssignableFrom(type)) || (Date.class.isAssignableFrom(type)) || (java.util.Date.class.isAssignableFrom(type))) {
                // Every date-like class is normalised to a Timestamp so that report fields can
                // declare a single date type.
                camposQueryBoletos.put(metaData.getColumnLabel(j + 1), rs.getTimestamp(j + 1));
            } else if (String.class.isAssignableFrom(type)) {
                camposQueryBoletos.put(metaData.getColumnLabel(j + 1), rs.getString(j + 1));
            }
        }
    }

    /**
     * Adds one group of rows to the partner's e-mail bundle: renders the group into one PDF and,
     * when configured, attaches each distinct invoice once. The bundle map is keyed by CODPARC, so
     * later groups of the same partner accumulate in one e-mail.
     */
    private void buildAnexosParceiro(Collection<Map<String, Object>> boletosAgrupados, Map<Object, BoletosAnexo> anexosParceiro) throws Exception {
        Map<BigDecimal, BigDecimal> nuNotas = new HashMap();

        BigDecimal codParc = null;

        // With invoices attached, the note set is either the whole faturamento list, used once
        // when it has more than one note, or each row's NUNOTA; the map serves as a set, so each
        // note appears once.
        if (this.configBoleto.isEnviarNotaJuntoComBoleto()) {
            for (Iterator localIterator = boletosAgrupados.iterator(); localIterator.hasNext(); ) {
                Map<String, Object> item = (Map) localIterator.next();

                // The bundle is filed under the first row's partner; the rows are grouped
                // upstream, so the group is expected to hold a single partner.
                if (codParc == null) {
                    codParc = (BigDecimal) item.get("CODPARC");
                }

                if ((this.configBoleto.notasGeradasFaturamento != null) && (this.configBoleto.notasGeradasFaturamento.size() > 1)) {
                    if (nuNotas.isEmpty()) {
                        for (BigDecimal nuNota : this.configBoleto.notasGeradasFaturamento) {
                            nuNotas.put(nuNota, nuNota);
                        }
                    }
                } else {
                    BigDecimal nuNota = (BigDecimal) item.get("NUNOTA");

                    nuNotas.put(nuNota, nuNota);
                }
            }

            // Rows without NUNOTA add a null key, which is removed here so that adicionaPDFNota is
            // never asked for an empty note.
            nuNotas.remove(null);
        } else {
            // Without invoice attachments only the partner is needed, taken from the first row;
            // the group passed in is non-empty in every call shown.
            codParc = (BigDecimal) ((Map) boletosAgrupados.iterator().next()).get("CODPARC");
        }

        DynamicVO relVO = null;

        // The report's PREFIXOANEXO names the slip files with spaces turned into underscores, e.g.
        // "Boleto Mensal" becomes "Boleto_Mensal"; it applies only when a new bundle is created
        // below.
        if (this.configBoleto.codigoRelatorio != null) {
            relVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[]{this.configBoleto.codigoRelatorio});
        }

        String prefixoAnexo = null;

        if ((relVO != null) && (StringUtils.getEmptyAsNull(relVO.asString("PREFIXOANEXO")) != null)) {
            prefixoAnexo = relVO.asString("PREFIXOANEXO").replaceAll(" ", "_");
        }

        BoletosAnexo anexos = null;
        // Reusing an existing bundle is what makes several slip groups of one partner go out in a
        // single message.
        if (anexosParceiro.containsKey(codParc)) {
            anexos = (BoletosAnexo) anexosParceiro.get(codParc);
        } else {
            anexos = new BoletosAnexo(this.finVO.asBigDecimal("CODEMP"), prefixoAnexo);
        }

        // The PDF uses the template of the account currently held in contaBancariaVO.
        byte[] pdfBoletoParceiro = gerarPdf(boletosAgrupados);

        anexos.addBoletos(pdfBoletoParceiro, boletosAgrupados);

        // For a partner that already had a bundle, a note whose number is already in it is skipped
        // (compared with intValue), so the same invoice is never attached twice.
        if (!nuNotas.isEmpty()) {
            for (BigDecimal nuNota : nuNotas.values()) {
                // A null lookup here means the bundle was created just above and is not in the map
                // yet, so it cannot already hold this note.
                if (anexosParceiro.get(codParc) == null) {
                    adicionaPDFNota(nuNota, anexos);
                } else {
                    boolean podeAdicionarNota = true;
                    for (BoletoHelper.NotaImpressa notaImp : anexosParceiro.get(codParc).notas) {
                        if (notaImp.nuNota.intValue() == nuNota.intValue()) {
                            podeAdicionarNota = false;
                            break;
                        }
                    }
                    if (podeAdicionarNota)
                        adicionaPDFNota(nuNota, anexos);
                }
            }
        }
        // Counts rows, not PDFs: a group of three records adds 3 even though it produced one file.
        this.qtdBoletosGerados += boletosAgrupados.size();

        anexosParceiro.put(codParc, anexos);
    }

    /**
     * Renders an invoice with ImpressaoNotaHelpper, exports it to PDF and adds it to the bundle,
     * then follows the report's chain of dependent reports and adds each one that has pages. A
     * missing data source anywhere in this process ends silently without a note.
     */
    private void adicionaPDFNota(BigDecimal nuNota, BoletosAnexo anexos) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            // A null or zero note number is ignored, so rows without an invoice cost no lookup.
            if (BigDecimalUtil.isEmpty(nuNota)) {
                return;
            }

            ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();

            impressaoNotaHelpper.setIgnorarCopias(true);

            impressaoNotaHelpper.inicializaNota(nuNota);

            impressaoNotaHelpper.validacoesImpressaoNota();

            Collection<DynamicVO> tsiAtaVOs = impressaoNotaHelpper.gerarJasperPrintAnexo();

            if (!tsiAtaVOs.isEmpty()) {
                // The display number prefers NUMNFSE and falls back to NUMNOTA; a blank NUMNFSE
                // with NUMNOTA 1234 yields "1234".
                DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

                DynamicVO tsiAtaVO = (DynamicVO) tsiAtaVOs.iterator().next();

                byte[] jasperPrintAsByteArray = tsiAtaVO.asBlob("CONTEUDO");

                String numeroNota = null;
                if (StringUtils.getEmptyAsNull(cabVO.asString("NUMNFSE")) != null)
                    numeroNota = cabVO.asString("NUMNFSE");
                else {
                    numeroNota = cabVO.asBigDecimalOrZero("NUMNOTA").toString();
                }

                JasperPrint jp = null;

                // An in-memory JasperPrint attached to the VO is preferred; otherwise the
                // serialized CONTEUDO blob is deserialized.
                if (tsiAtaVO.containsProperty("JASPERPRINT")) {
                    jp = (JasperPrint) tsiAtaVO.getProperty("JASPERPRINT");
                } else {
                    jp = (JasperPrint) new ObjectInputStream(new ByteArrayInputStream(jasperPrintAsByteArray)).readObject();
                }

                DynamicVO relVO = null;

                if (impressaoNotaHelpper.getNumeroRelatorioFormatado() != null) {
                    relVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[]{impressaoNotaHelpper.getNumeroRelatorioFormatado()});
                }

                String prefixoAnexo = null;

                if ((relVO != null) && (StringUtils.getEmptyAsNull(relVO.asString("PREFIXOANEXO")) != null)) {
                    prefixoAnexo = relVO.asString("PREFIXOANEXO").replaceAll(" ", "_");
                }

                anexos.addNota(JasperExportManager.exportReportToPdf(jp), numeroNota, nuNota, prefixoAnexo);

                // Each report's NURFEDEPENDENTE points to the next report and the loop ends at a
                // report whose value is zero. Files are named DESCRICAO_numero, e.g. "Romaneio
                // Entrega" and note 1234 give "Romaneio_Entrega_1234".
                if ((relVO != null) && (relVO.asInt("NURFEDEPENDENTE") > 0)) {
                    jdbc = this.dwfEntityFacade.getJdbcWrapper();
                    jdbc.openSession();

                    // buildMapParameters reads configBoleto, so the configuration must already be
                    // set when invoices are attached.
                    Map<String, Object> parameters = buildMapParameters(jdbc.getConnection());
                    parameters.put("NUNOTA", nuNota);

                    while (relVO.asInt("NURFEDEPENDENTE") > 0) {
                        relVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[]{relVO.asBigDecimal("NURFEDEPENDENTE")});

                        Report modeloImpressao = ReportManager.getInstance().getReport(relVO.asBigDecimal("NURFE"), this.dwfEntityFacade);

                        jp = modeloImpressao.buildJasperPrint(parameters, jdbc.getConnection());

                        if (jp.getPages().size() > 0) {
                            prefixoAnexo = new StringBuilder().append(relVO.asString("DESCRICAO").replaceAll(" ", "_")).append("_").append(numeroNota).toString();

                            // addOutrosRelatorios keys by name, so a later report with the same
                            // description and number replaces the earlier PDF.
                            anexos.addOutrosRelatorios(prefixoAnexo, JasperExportManager.exportReportToPdf(jp));
                        }
                    }

                }
            }
        } catch (Exception e) {
            // Only an EmptyDataSourceException anywhere in the cause chain is swallowed; the
            // finally block still closes the JDBC session opened for dependent reports.
            if (ExceptionIterator.isCausedBy(e, EmptyDataSourceException.class))
                return;
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public void gerarBoletoPorNota(BigDecimal nuNota) throws Exception {
        gerarBoletoPorNota(nuNota, false, null);
    }

    public void gerarBoletoPorNota(BigDecimal nuNota, ConfiguracaoBoleto configuracaoBoleto) throws Exception {
        gerarBoletoPorNota(nuNota, false, configuracaoBoleto);
    }

    public void gerarBoletoPorNota(BigDecimal nuNota, boolean ehPedidoWeb) throws Exception {
        gerarBoletoPorNota(nuNota, ehPedidoWeb, null);
    }

    /**
     * Per-invoice entry: forces usaContaBcoFinanceiros so each record's own account is used, loads
     * the invoice header, lets validation pick the on-credit records, then generates. A
     * configuration passed in is reused and modified, not copied.
     */
    public void gerarBoletoPorNota(BigDecimal nuNota, boolean ehPedidoWeb, ConfiguracaoBoleto configuracaoBoleto) throws Exception {
        if (configuracaoBoleto == null) {
            this.configBoleto = new ConfiguracaoBoleto();
        } else {

            this.configBoleto = configuracaoBoleto;
        }

        // This overrides whatever the caller set, so per-invoice generation always uses the
        // records' accounts.
        this.configBoleto.usaContaBcoFinanceiros = true;

        inicializaNota(nuNota);

        // Validation runs with cash installments ignored: when no record qualifies it returns
        // quietly, and gerarBoleto then returns at its empty-selection check.
        validacoesImpressaoBoleta(true, ehPedidoWeb);

        gerarBoleto();
    }

    /**
     * Only ATIVO equal to "N" rejects a title type; a null or other value passes. A missing type
     * surfaces as the finder's exception.
     */
    private void validaTipoTitulo(BigDecimal tipoTitulo) throws Exception {
        DynamicVO titVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{tipoTitulo});

        if ("N".equals(titVO.asString("ATIVO"))) {
            throw new Exception(new StringBuilder().append("Tipo de título '").append(titVO.asInt("CODTIPTIT")).append("-").append(titVO.asString("DESCRTIPTIT")).append("' não está ativo.").toString());
        }
    }

    /**
     * Checks the title types: without a configured type each selected record's own type is
     * checked, otherwise only the configured one. With the account-only parameter set and an
     * account resolved, every selected record must carry that same account.
     */
    private void validarGeracaoBoletoGrafico() throws Exception {
        if ((this.configBoleto.tipoTitulo == null) || (this.configBoleto.tipoTitulo.intValue() <= 0)) {
            DynamicVO finVO;
            for (Iterator<?> ite = this.configBoleto.financeirosSelecionados.iterator(); ite.hasNext(); ) {
                finVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{(BigDecimal) ite.next()});

                validaTipoTitulo(finVO.asBigDecimal("CODTIPTIT"));
            }
        } else {
            validaTipoTitulo(this.configBoleto.tipoTitulo);
        }

        // The parameter value is cast straight to Boolean, so it must be defined as a logical
        // parameter.
        boolean paramBolContaFin = (Boolean) MGECoreParameter.getParameter("fin.gerar.boleto.apenas.conta.financeiro");
        if (paramBolContaFin) {
            if (this.contaBancariaVO != null) {
                DynamicVO finVO;
                for (Iterator<?> ite = this.configBoleto.financeirosSelecionados.iterator(); ite.hasNext(); ) {
                    finVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{(BigDecimal) ite.next()});

                    if (paramBolContaFin) {
                        if (finVO.asInt("CODCTABCOINT") != this.contaBancariaVO.asInt("CODCTABCOINT")) {
                            throw new Exception(new StringBuilder().append("Conta bancária do título diferente da conta bancária '").append(this.contaBancariaVO.asInt("CODCTABCOINT")).append("-").append(this.contaBancariaVO.asString("DESCRICAO")).append("' para gerar nosso número.").toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Entry point for an explicit selection: rejects a null configuration or an empty list, loads
     * the configured account only when numbers will be generated, validates, chooses the print
     * queue and runs the generation.
     */
    public void gerarBoleto(ConfiguracaoBoleto configuracaoBoleto) throws Exception {
        if (configuracaoBoleto == null) {
            throw new Exception("Erro Interno! Configuração Boleto nula!");
        }

        this.configBoleto = configuracaoBoleto;

        if (this.configBoleto.financeirosSelecionados.isEmpty()) {
            throw new Exception("Financeiros não encontrados para imprimir boleta!");
        }

        if ((this.configBoleto.gerarNumeroBoleto) && (this.configBoleto.codCtaBcoInt != null) && (this.configBoleto.codCtaBcoInt.intValue() != 0)) {
            // An account code of null or 0 leaves contaBancariaVO as it was, so a later per-record
            // lookup must supply it.
            this.contaBancariaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", this.configBoleto.codCtaBcoInt);
        }

        validarGeracaoBoletoGrafico();

        // The queue chosen here feeds calcularNossoNumero, which then draws remittance numbers
        // from the queue instead of the account.
        this.filaImpressaoVO = ImpressaoUtils.getFilaImpressao(this.dwfEntityFacade);

        gerarBoleto();
    }

    // Fills the entries of other financial records that have no value yet with the group total.
    private void preencheTotaisAgrupamento(Map<BigDecimal, BigDecimal> totaisAgrupamento, BigDecimal nufin, double vlrTotBoleto) throws Exception {
        // Example: A (100) and B (50) share a group and C (30) starts the next one. When C arrives
        // the total is 150, so A and B get 150 while C, being the current record, stays empty
        // until the next break or the final call.
        Iterator<?> ite = totaisAgrupamento.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<?, ?> entry = (Map.Entry) ite.next();
            BigDecimal nunico = (BigDecimal) entry.getKey();
            BigDecimal vlrBoleto = (BigDecimal) entry.getValue();

            // Records are compared with intValue, and only still-empty entries are filled, so
            // totals of closed groups are never overwritten.
            if ((nunico.intValue() != nufin.intValue()) && (vlrBoleto == null)) {
                totaisAgrupamento.put(nunico, BigDecimal.valueOf(vlrTotBoleto));
            }
        }
    }

    /**
     * One rendered invoice for an e-mail: PDF bytes, display number, internal key and an optional
     * file prefix; enviarEmails names it prefix_number.pdf or Nota_fiscal_number.pdf.
     */
    private static class NotaImpressa {
        private byte[] pdf;
        private String numeroNota;
        private BigDecimal nuNota;
        private String prefixoAnexo;

        public NotaImpressa(byte[] pdf, String numeroNota, BigDecimal nuNota)
        {
            this.pdf = pdf;
            this.numeroNota = numeroNota;
            this.nuNota = nuNota;
        }

        public NotaImpressa(byte[] pdf, String numeroNota, BigDecimal nuNota, String prefixoAnexo) {
            this.pdf = pdf;
            this.numeroNota = numeroNota;
            this.nuNota = nuNota;
            this.prefixoAnexo = prefixoAnexo;
        }
    }

    /**
     * Result carrier for one slip: calcularNossoNumero fills the own number and the account used,
     * and calcularLinDigitavelCodBarra fills the barcode and typeable line.
     */
    public static class Boleto {
        private String codBarra;
        private String linhaDigitavel;
        private String nossoNumero;
        private BigDecimal codContaUtilizada;

        public String getNossoNumero() {
            return nossoNumero;
        }

        public void setNossoNumero(String nossoNumero) {
            this.nossoNumero = nossoNumero;
        }

        public String getCodBarra() {
            return codBarra;
        }

        public void setCodBarra(String codBarra) {
            this.codBarra = codBarra;
        }

        public String getLinhaDigitavel() {
            return linhaDigitavel;
        }

        public void setLinhaDigitavel(String linhaDigitavel) {
            this.linhaDigitavel = linhaDigitavel;
        }

        public BigDecimal getCodContaUtilizada() {
            return codContaUtilizada;
        }

		/**
		 * verificarContaBoleto copies this value into the record's CODCTABCOINT when the matching
		 * parameter is on, so the saved account matches the one that issued the number.
		 */
		public void setCodContaUtilizada(BigDecimal codNossoNumero) {
			this.codContaUtilizada = codNossoNumero;
		}
    }

    /**
     * Core generation run. A first pass computes group totals; a second pass loads each record,
     * resolves its account, assigns or reuses the own number, derives the codes, checks that all
     * three are filled and builds the row map. At the end the rows are routed to partner-specific
     * handling, e-mail, print or PDF.
     */
    private void gerarBoleto() throws Exception {
        JdbcWrapper jdbc = null;
        try {
            // Puts a boleto-printing flag into the Jape session; it is not removed when the method
            // returns.
            JapeSession.putProperty("br.com.meldaria.mgecore.impressao.boletos", true);

            // An empty selection returns without error, which the per-invoice path relies on when
            // only cash installments exist.
            if (configBoleto.financeirosSelecionados.size() < 1) return;

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            // The same NativeSql is executed twice, once per pass, so both passes see the same
            // filter and ORDER BY.
            NativeSql sqlBoletos = buildSqlBoletos(SQLUtils.buildINClauseByValues("FIN.NUFIN", configBoleto.financeirosSelecionados), jdbc);
            // Only output mode 0 prints; every other mode reaches the PDF branch at the end.
            boolean imprimirBoleto = (configBoleto.tipoSaidaBoleto == 0);
            boolean firstRegister = true;
            boolean temQuebraAgrupamento = false;
            // The "previous row" trackers start with values that force a break on the first row in
            // most modes, e.g. NUFIN 0 differs from any real record in mode 1 and an empty own
            // number breaks mode 4.
            BigDecimal codParc = BigDecimal.ZERO;
            Timestamp dtVenc = null;
            BigDecimal numDupl = BigDecimal.ZERO;
            String nossoNumAgrupamento = "";
            String codBarraAgrupamento = "";
            String linhaDigAgrupamento = "";
            String nossoNum = "";
            String linhaDig = "";
            String codBarra = "";
            BigDecimal nufin = BigDecimal.ZERO;
            Collection<Map<String, Object>> todosBoletos = new ArrayList();

            Map<BigDecimal, BigDecimal> totaisAgrupamento = new HashMap();
            double vlrTotBoleto = 0;
            ResultSet rsTotaisQuebra = null;
            try {
                // Primeira leitura: acumula o valor total de cada agrupamento de boletos
                if (configBoleto.gerarNumeroBoleto || reimprimirComMesmoNossoNumero()) {
                    // Totals are needed only when own numbers are generated or reprinted, because
                    // only that branch reads totaisAgrupamento; otherwise the pass is skipped and
                    // the map stays empty.
                    rsTotaisQuebra = sqlBoletos.executeQuery();
                    while (rsTotaisQuebra.next()) {
                        // Break detection compares this row with the trackers holding the previous
                        // row's values, exactly as the second pass does, so both passes form the
                        // same groups.
                        temQuebraAgrupamento = quebraAgrupamento(codParc, dtVenc, numDupl, nossoNum, linhaDig, codBarra, nufin, rsTotaisQuebra);
                        // Each record is registered with a null total so that
                        // preencheTotaisAgrupamento can fill it when its group closes.
                        totaisAgrupamento.put(rsTotaisQuebra.getBigDecimal("NUFIN"), null);

                        // Inside a group the record's total is added; on a break the closed
                        // group's sum is written to its records and the sum restarts with this
                        // record, e.g. 100 + 50 becomes 150, then restarts at 30.
                        if (!firstRegister && !temQuebraAgrupamento) {
                            vlrTotBoleto += getTotDupl(jdbc.getConnection(), rsTotaisQuebra.getBigDecimal("NUFIN")).doubleValue();
                        } else {
                            if (!firstRegister && temQuebraAgrupamento) {
                                preencheTotaisAgrupamento(totaisAgrupamento, rsTotaisQuebra.getBigDecimal("NUFIN"), vlrTotBoleto);
                            }
                            vlrTotBoleto = getTotDupl(jdbc.getConnection(), rsTotaisQuebra.getBigDecimal("NUFIN")).doubleValue();
                        }

                        codParc = BigDecimalUtil.getValueOrZero(rsTotaisQuebra.getBigDecimal("CODPARC"));
                        dtVenc = rsTotaisQuebra.getTimestamp("DTVENC");
                        numDupl = BigDecimalUtil.getValueOrZero(rsTotaisQuebra.getBigDecimal("NUMDUPL"));
                        nossoNum = StringUtils.getNullAsEmpty(rsTotaisQuebra.getString("NOSSONUM"));
                        nufin = BigDecimalUtil.getValueOrZero(rsTotaisQuebra.getBigDecimal("NUFIN"));
                        linhaDig = rsTotaisQuebra.getString("LINHADIGITAVEL");
                        codBarra = rsTotaisQuebra.getString("CODIGOBARRA");
                        firstRegister = false;
                    }
                }
                // Trackers are reset so the second pass starts from the same state as the first
                // one.
                codParc = BigDecimal.ZERO;
                dtVenc = null;
                numDupl = BigDecimal.ZERO;
                nossoNum = "";
                nufin = BigDecimal.ZERO;
                linhaDig = "";
                codBarra = "";
            } finally {
                if (rsTotaisQuebra != null) rsTotaisQuebra.close();
            }
            // Closes the last group: NUFIN 0 matches no record, so every entry still empty
            // receives the final sum, e.g. C gets 30.
            preencheTotaisAgrupamento(totaisAgrupamento, BigDecimal.ZERO, vlrTotBoleto);

            Collection<Map<String, Object>> boletosAgrupados = new ArrayList();
            boolean hasRegister;
            ResultSet rsBoletos = sqlBoletos.executeQuery();
            hasRegister = rsBoletos.next();

            // The second execution can still return no rows even though the selection was
            // non-empty, which is reported as an error.
            if (!hasRegister) throw new Exception("Nenhum registro encontrado para gerar o boleto.");

            Map<Object, BoletosAnexo> anexosParceiro = new HashMap<>();
            firstRegister = true;
            temQuebraAgrupamento = false;
            BigDecimal codEmp = null;

            try {
                do {
                    // The entity is loaded for update; finVO is the shared field that
                    // atualizaContaBancaria and buildAnexosParceiro read for the current record.
                    PersistentLocalEntity entityFinVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{rsBoletos.getBigDecimal("NUFIN")});
                    finVO = (DynamicVO) entityFinVO.getValueObject();

                    // A record that belongs to a card invoice aborts the whole run rather than
                    // being skipped.
                    if (finVO.asBigDecimal("NUFTC") != null) {
                        throw new Exception(new StringBuilder()
                                .append("Financeiro nro único: [ ")
                                .append(finVO.asBigDecimal("NUFIN"))
                                .append(" ] pertence a uma fatura de cartão de crédito. " + "\nBoleto deve ser gerado pelo tela 'Financeiro » Rotinas » Operações de Crédito » Resumo de Conta Cartão de Crédito'.")
                                .toString()
                        );
                    }

                    // Optional overrides of title type and account are written before account
                    // resolution, so the lookup below already sees them.
                    if ((configBoleto.alterarTipo) && (configBoleto.tipoTitulo != null) && (configBoleto.tipoTitulo.intValue() > 0)) {
                        finVO.setProperty("CODTIPTIT", configBoleto.tipoTitulo);
                    }

                    if ((configBoleto.registraConta) && (configBoleto.codCtaBcoInt != null) && (configBoleto.codCtaBcoInt.intValue() > 0) && (configBoleto.codBco != null)) {
                        finVO.setProperty("CODCTABCOINT", configBoleto.codCtaBcoInt);
                        finVO.setProperty("CODBCO", configBoleto.codBco);
                    }

                    // Saves the overrides back to the entity before any numbering happens.
                    entityFinVO.setValueObject((EntityVO) finVO);
                    // Account resolution: the record's own account is used when it emits slips;
                    // otherwise the bank's default emitting account is searched. Setting one code
                    // to -1 decides which search can match: with account 12 that does not emit,
                    // the bank is -1 and nothing is found; with account 0 and bank 237, the bank's
                    // default account is searched.
                    if ((configBoleto.usaContaBcoFinanceiros) || (configBoleto.visualizaPDFBoleto) || reimprimirComMesmoNossoNumero()) {
                        int codConta = finVO.asInt("CODCTABCOINT");
                        int codBco = finVO.asInt("CODBCO");
                        if (codConta == 0) {
                            codConta = -1;
                        } else {
                            codBco = -1;
                        }

                        boolean contaEncontrada = false;
                        try {
                            if (codConta > 0) {
                                DynamicVO ctaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", BigDecimal.valueOf(codConta));
                                if (ctaVO.asBoolean("EMITEBOLETA") == true) {
                                    contaBancariaVO = ctaVO;
                                    contaEncontrada = true;
                                }
                            }
                        } catch (FinderException e) {}

                        if (!contaEncontrada) {
                            FinderWrapper finderConta = new FinderWrapper("ContaBancaria", "CODBCO = ? AND CTADEFEMIBOL = 'S'", new Object[]{BigDecimal.valueOf(codBco)});
                            finderConta.setMaxResults(-1);

                            Collection<DynamicVO> contasBancariasVO = dwfEntityFacade.findByDynamicFinderAsVO(finderConta);
                            // With no default account the record is skipped. Inside a do-while,
                            // continue jumps to the loop test, so the cursor must be advanced
                            // first or the same row would be read again.
                            if (contasBancariasVO.isEmpty()) {
                                hasRegister = rsBoletos.next();
                                continue;
                            }
                            // atualizaContaBancaria prefers an account of the record's company
                            // over a global one.
                            atualizaContaBancaria(contasBancariasVO);
                        }
                    }

                    boolean contaEmiteBoleta = false;
                    // Whenever numbers are generated or the records' accounts are used, an account
                    // is mandatory; it must not have code 0 and must be marked as emitting slips.
                    if ((configBoleto.gerarNumeroBoleto) || (configBoleto.usaContaBcoFinanceiros)) {
                        if (contaBancariaVO == null) {
                            if (configBoleto.usaContaBcoFinanceiros) {
                                throw new Exception(new StringBuilder()
                                        .append("Cód. Conta Bancária ou Cód. Banco não informados para o financeiro: ")
                                        .append(finVO.asBigDecimal("NUFIN"))
                                        .toString()
                                );
                            }
                            throw new Exception(new StringBuilder()
                                    .append("Cód. Conta Bancária inexistente: ")
                                    .append(configBoleto.codCtaBcoInt)
                                    .toString()
                            );
                        }
                        if (contaBancariaVO.asInt("CODCTABCOINT") == 0) {
                            throw new Exception("Não é permitido imprimir boletos com conta 0");
                        }

                        contaEmiteBoleta = contaBancariaVO.asBoolean("EMITEBOLETA");
                        if (!contaEmiteBoleta) {
                            throw new Exception(new StringBuilder()
                                    .append("Conta '")
                                    .append(contaBancariaVO.asString("DESCRICAO"))
                                    .append("' não configurada para impressão de boletos.")
                                    .toString()
                            );
                        }
                    }

                    if ((!configBoleto.usaContaBcoFinanceiros) || (contaEmiteBoleta)) {
                        Boleto boleto = new Boleto();

                        // The shared context is refreshed for this record before any numbering or
                        // code calculation reads it.
                        infoBoleto.setContaBancariaVO(contaBancariaVO);
                        infoBoleto.setFilaImpressaoVO(filaImpressaoVO);
                        infoBoleto.setFinVO(finVO);
                        infoBoleto.setNaturezaCtaBancariaVO(naturezaCtaBancariaVO);

                        infoBoleto.setPersistentFinVO(entityFinVO);

                        infoBoleto.setCodParc(finVO.asBigDecimalOrZero("CODPARC").intValue());

                        // Computed before the trackers move, so it describes whether this row
                        // starts a new slip.
                        temQuebraAgrupamento = quebraAgrupamento(codParc, dtVenc, numDupl, nossoNum, linhaDig, codBarra, nufin, rsBoletos);

                        // Three modes: using the records' accounts delegates to
                        // preparaCalculoNossoNumero; generating or reprinting gives a group's
                        // first row a new or kept number while later rows reuse the group's
                        // number, barcode and line; any other mode keeps the record's stored
                        // values.
                        if (configBoleto.usaContaBcoFinanceiros) {
                            preparaCalculoNossoNumero(boleto, infoBoleto);
                        } else if ((configBoleto.gerarNumeroBoleto) || (reimprimirComMesmoNossoNumero())) {
                            if (firstRegister || temQuebraAgrupamento) {
                                // On reprint the leader keeps its stored number but its codes are
                                // cleared, so they are recalculated below from current data.
                                if (configBoleto.reimprimirBoleta) {
                                    boleto.setNossoNumero(finVO.asString("NOSSONUM"));
                                } else {
                                    boleto.setNossoNumero(null);
                                }
                                boleto.setCodBarra(null);
                                boleto.setLinhaDigitavel(null);
                            } else {
                                boleto.setNossoNumero(nossoNumAgrupamento);
                                boleto.setCodBarra(codBarraAgrupamento);
                                boleto.setLinhaDigitavel(linhaDigAgrupamento);
                            }
                            // Every row of a group receives the group's total, so one slip carries
                            // the sum of all its records; a missing entry means the record was not
                            // seen in the first pass.
                            BigDecimal vlrBoleto = totaisAgrupamento.get(rsBoletos.getBigDecimal("NUFIN"));
                            if (vlrBoleto == null) throw new Exception("Erro interno: Valor do boleto nulo!");
                            infoBoleto.setVlrTotBoleto(vlrBoleto);
                            // Only a group leader without a kept number consumes a remittance
                            // number; followers already carry the leader's number.
                            if (boleto.getNossoNumero() == null) calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);

                            finVO.setProperty("NOSSONUM", boleto.getNossoNumero());
                            // May replace the record's account with the one that issued the
                            // number, depending on a parameter.
                            verificarContaBoleto(boleto, finVO);
                            entityFinVO.setValueObject((EntityVO) finVO);
                        }

                        // Codes are calculated only when both are missing, which happens for group
                        // leaders; followers inherit the leader's codes.
                        if (boleto.getNossoNumero() != null) {
                            if ((boleto.getCodBarra() == null) && (boleto.getLinhaDigitavel() == null)) {
                                calcularLinDigitavelCodBarra(infoBoleto, boleto);
                            }
                            finVO.setProperty("CODIGOBARRA", boleto.getCodBarra());
                            finVO.setProperty("LINHADIGITAVEL", boleto.getLinhaDigitavel());
                            entityFinVO.setValueObject((EntityVO) finVO);
                        }

                        // In e-mail mode a break means the previous group is complete, so it is
                        // flushed into its partner's bundle before the current row starts a new
                        // group; the last group is flushed after the loop.
                        if ((configBoleto.enviarEmail) && (!firstRegister) && (temQuebraAgrupamento)) {
                            buildAnexosParceiro(boletosAgrupados, anexosParceiro);
                            boletosAgrupados.clear();
                        }

                        // After processing, the record must hold barcode, typeable line and own
                        // number, or the whole run stops; the message lists each missing field and
                        // %s is replaced by the record's NUFIN.
                        StringBuffer msgErro = new StringBuffer();

                        if (StringUtils.getEmptyAsNull(finVO.asString("CODIGOBARRA")) == null) {
                            msgErro.append("\nCampo 'Cód. Barras Receb.' está com valor nulo;");
                        }
                        if (StringUtils.getEmptyAsNull(finVO.asString("LINHADIGITAVEL")) == null) {
                            msgErro.append("\nCampo 'Linha Dig. Receb.' está com valor nulo;");
                        }
                        if (StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")) == null) {
                            msgErro.append("\nCampo 'Nosso Número' está com valor nulo;");
                        }

                        if (msgErro.length() > 0) {
                            msgErro.insert(0, "Não foi possível gerar o boleto para o financeiro de Nro Único: %s.");

                            throw new Exception(String.format(msgErro.toString(), finVO.asBigDecimal("NUFIN")));
                        }

                        // The row map is built from query columns first and entity fields second,
                        // so entity values win on shared names.
                        Map<String, Object> camposQueryBoletos = new HashMap();

                        buildMapFromResultSet(rsBoletos, camposQueryBoletos);
                        buildMapFromEntity("Financeiro", finVO, camposQueryBoletos);

                        // Templates get the bank account number even when the query does not
                        // select it.
                        if ((contaBancariaVO != null) && (!camposQueryBoletos.containsKey("CODCTABCO"))) {
                            camposQueryBoletos.put("CODCTABCO", contaBancariaVO.asString("CODCTABCO"));
                        }

                        // The first emitted record's company is later used for every print job of
                        // the run.
                        if (codEmp == null) {
                            codEmp = finVO.asBigDecimal("CODEMP");
                        }

                        // The row joins both the current group and the full list; the trackers
                        // then take this row's stored values for the next break test, while the
                        // group codes come from the computed slip.
                        boletosAgrupados.add(camposQueryBoletos);
                        todosBoletos.add(camposQueryBoletos);
                        codParc = BigDecimalUtil.getValueOrZero(rsBoletos.getBigDecimal("CODPARC"));
                        dtVenc = rsBoletos.getTimestamp("DTVENC");
                        numDupl = BigDecimalUtil.getValueOrZero(rsBoletos.getBigDecimal("NUMDUPL"));
                        nossoNum = StringUtils.getNullAsEmpty(rsBoletos.getString("NOSSONUM"));
                        linhaDig = StringUtils.getNullAsEmpty(rsBoletos.getString("LINHADIGITAVEL"));
                        codBarra = StringUtils.getNullAsEmpty(rsBoletos.getString("CODIGOBARRA"));
                        nossoNumAgrupamento = StringUtils.getNullAsEmpty(boleto.getNossoNumero());
                        codBarraAgrupamento = StringUtils.getNullAsEmpty(boleto.getCodBarra());
                        linhaDigAgrupamento = StringUtils.getNullAsEmpty(boleto.getLinhaDigitavel());
                        nufin = BigDecimalUtil.getValueOrZero(rsBoletos.getBigDecimal("NUFIN"));
                        firstRegister = false;
                    }
                    // Advancing here, rather than in the loop condition, mirrors the skip path
                    // above, which also advances before continue.
                    hasRegister = rsBoletos.next();
                }
                while (hasRegister);
            } finally {
                if (rsBoletos != null) rsBoletos.close();
            }
            // Prepare-only runs stop after numbering and saving the records: nothing is rendered,
            // printed or sent.
            if (configBoleto.apenasPreparar) return;
            // Routes each row by its partner's TIPOGERBOLETO: "E" gets its own one-row PDF in the
            // partner's bundle, so three rows make three files in one e-mail; "I" rows are printed
            // together; "P" rows are only counted; other values are ignored.
            if (configBoleto.procBoletoConfigParceiro) {
                Map<Object, BoletosAnexo> boletosEnviarEmail = new HashMap();
                Collection<Map<String, Object>> boletosImprimir = new ArrayList();
                for (Map<String, Object> itemBoleto : todosBoletos) {
                    codParc = (BigDecimal) itemBoleto.get("CODPARC");
                    DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
                    if (ENVIAR_POR_EMAIL.equals(parcVO.asString("TIPOGERBOLETO"))) {
                        Collection<Map<String, Object>> boletos = new ArrayList();
                        boletos.add(itemBoleto);
                        buildAnexosParceiro(boletos, boletosEnviarEmail);
                    } else if (IMPRIMIR.equals(parcVO.asString("TIPOGERBOLETO"))) {
                        boletosImprimir.add(itemBoleto);
                    } else if (PREPARAR.equals(parcVO.asString("TIPOGERBOLETO")))
                        qtdBoletosPreparados += 1;
                }
                if (!boletosEnviarEmail.isEmpty()) {
                    emailEnviado = enviarEmails(boletosEnviarEmail);
                }

                if (!boletosImprimir.isEmpty()) {
                    qtdBoletosEnviadosParaImpressao = boletosImprimir.size();
                    // The combined print job uses the account last resolved in the loop for every
                    // row.
                    imprimirBoleto(boletosImprimir, codEmp);
                }
                
                return;
            } else
                if (configBoleto.enviarEmail) {
                    if (!boletosAgrupados.isEmpty()) {
                        buildAnexosParceiro(boletosAgrupados, anexosParceiro);
                    }

                    if (!anexosParceiro.isEmpty()) {
                        emailEnviado = enviarEmails(anexosParceiro);
                    }
                    return;
                }        
            if (!todosBoletos.isEmpty()) {
                if (imprimirBoleto) {
                    // Print mode renders one job per account so that each account's template is
                    // used; the map keeps the order in which accounts first appear.
                    Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = getBoletosAgrupadosPorConta(todosBoletos);
                    // cabVO is set only on the per-invoice path. Partners whose TIPGERBOLCENT is
                    // "E" or "A" also get one merged PDF file; for "E" the run stops after writing
                    // it, while "A" also prints.
                    if ((cabVO != null) && (Arrays.asList(new String[]{"E", "A"}).contains(cabVO.asString("Parceiro.TIPGERBOLCENT")))) {
                        List<InputStream> list = new ArrayList<>();
                        for (BigDecimal conta : agrupamento.keySet()) {
                            list.add(buildPDFBoletos(agrupamento.get(conta), getContaVo(conta)));
                        }
                        mergePdf(list);
                        if (ENVIAR_POR_EMAIL.equals(cabVO.asString("Parceiro.TIPGERBOLCENT"))) return;
                    }
                    for (BigDecimal conta : agrupamento.keySet()) {
                        imprimirBoleto(agrupamento.get(conta), codEmp, getContaVo(conta));
                    }
                } else {
                    // The PDF branch renders every row with the last resolved account and keeps
                    // the bytes for getBoletosPDF.
                    boletosPDF = gerarPdf(todosBoletos);
                }
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Writes to the repository folder "Sistema/boletos", creating it if needed, as
     * boleto_NUNOTA.pdf; e.g. invoice 5678 gives boleto_5678.pdf, and a second run for the same
     * invoice overwrites the file. Needs cabVO to be set.
     */
    private OutputStream getPathOutputStream() throws FileNotFoundException {
        File dirBoletos = new File(SWRepositoryUtils.getBaseFolder(), "Sistema/boletos");
        if (!dirBoletos.exists()) {
            dirBoletos.mkdirs();
        }
        StringBuilder path = new StringBuilder();
        path.append("boleto_").append(String.valueOf(cabVO.asBigDecimal("NUNOTA"))).append(".pdf");
        File fileBoleto = new File(dirBoletos, path.toString());
        OutputStream outputStream = new FileOutputStream(fileBoleto);
        return outputStream;
    }

    /**
     * True only when both the recalculation parameter and the reprint flag are set; the parameter
     * is looked up on every call.
     */
    private boolean reimprimirComMesmoNossoNumero() throws Exception {
        boolean recalcLinhaDigitavelCoditoBarra = MGECoreParameter.getParameterAsBoolean("mgefin.recalcular.linhadigitavel.codigobarra.impressao.boleto");
        if(recalcLinhaDigitavelCoditoBarra && configBoleto.reimprimirBoleta) return true;        
        return false;
    }

    /**
     * Concatenates the pages of every stream, in list order, into one document; each imported page
     * is placed at the origin of a new page of the Document's default size.
     */
    private void mergePdf(List<InputStream> list) throws DocumentException, IOException {
        OutputStream outputStream = null;
        try {
            outputStream = getPathOutputStream();
            Document document = new Document();
            PdfWriter pdfWriter = PdfWriter.getInstance(document, outputStream);
            document.open();
            PdfContentByte pdfContentByte = pdfWriter.getDirectContent();

            for (InputStream inputStream : list) {
                PdfReader pdfReader = new PdfReader(inputStream);
                for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
                    document.newPage();
                    PdfImportedPage page = pdfWriter.getImportedPage(pdfReader, i);
                    pdfContentByte.addTemplate(page, 0f, 0f);
                }
            }

            // The stream is flushed before the document is closed, and the finally block closes it
            // again while ignoring errors, so a failure there never hides the result.
            outputStream.flush();
            document.close();
        } finally {
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
        }
    }

	/**
	 * Splits rows by CODCTABCOINT while keeping first-appearance order, e.g. accounts 3, 5, 3 give
	 * {3: [r1, r3], 5: [r2]}. A row without an account stops the run and names its NUFIN.
	 */
	private Map<BigDecimal, Collection<Map<String, Object>>> getBoletosAgrupadosPorConta(Collection<Map<String, Object>> boletos)
			throws Exception {
		Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = new LinkedHashMap<BigDecimal, Collection<Map<String, Object>>>();
		for (Map<String, Object> b : boletos) {
			BigDecimal conta = (BigDecimal) b.get("CODCTABCOINT");
			if (conta == null) {
				throw new Exception("Erro interno: Conta não preenchida no titulo financeiro de número: " + b.get("NUFIN"));
			}

			Collection<Map<String, Object>> grupo = agrupamento.get(conta);
			if (grupo == null) {
				grupo = new ArrayList<Map<String, Object>>();
				agrupamento.put(conta, grupo);
			}

			grupo.add(b);
		}

		return agrupamento;
	}

	/**
	 * Busca a conta bancaria pela chave primaria
	 */
	private DynamicVO getContaVo(BigDecimal codCtaBcoInt) throws Exception {
		return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] {codCtaBcoInt});
	}

	/**
	 * Chooses among the bank's default accounts. An emitting account of the record's company
	 * always wins, and among several such accounts the last one does. Until such a match exists,
	 * an emitting non-exclusive account is taken provisionally.
	 */
	private void atualizaContaBancaria(Collection<DynamicVO> contasBancariasVO) throws Exception {

		// Flag que marca que foi localizada uma conta da empresa do financeiro;
		// com ela o sistema dá preferência às contas da empresa em vez das contas globais
		boolean hasExclusiva = false;

		for (DynamicVO contaVO : contasBancariasVO) {
			// Se achou uma conta para esta empresa, então usa-a
			if (contaVO.asInt("CODEMP") == finVO.asInt("CODEMP") && "S".equals(contaVO.asString("EMITEBOLETA"))) {
				contaBancariaVO = contaVO;
				hasExclusiva = true;
			} else if (!hasExclusiva && "S".equals(contaVO.asString("EMITEBOLETA")) && "N".equals(contaVO.asString("EXCLUSIVA"))) {
				// Não achou uma conta da empresa então pega a global
				contaBancariaVO = contaVO;
			}
		}

		// Throws only when no account is set at all; an account chosen for an earlier record in
		// the same run still counts here.
		if (contaBancariaVO == null) {
			throw new Exception("Impossível gerar boleto, não foi encontrado conta bancária para o financeiro desta nota.");
		}
	}

	/**
	 * Renders the rows with the given account's template and returns the PDF as an in-memory
	 * stream for mergePdf.
	 */
	private InputStream buildPDFBoletos(Collection<Map<String, Object>> boletos, DynamicVO contaVO) throws Exception {
		if (boletos.isEmpty()) {
			throw new Exception("Erro interno: Não existem boletos para serem armazenados no repositório!");
		}

		JasperPrint jasperPrint = gerarJasperPrint(boletos, contaVO);

		ByteArrayInputStream bis = new ByteArrayInputStream(JasperExportManager.exportReportToPdf(jasperPrint));

		return bis;
	}

	/**
	 * Computes an own number for a revenue nature without any record. It takes the nature's
	 * account entry with the lowest REMBCO, locks that account, increments the nature's REMBCO and
	 * then calls calcularNossoNumero, whose numbering increments the account's counter.
	 */
	public static Boleto calcularPelaNatureza(BigDecimal codNat) throws Exception {

		BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finder = new FinderWrapper("NaturezaContaBancaria", "this.CODNAT = ?", new Object[] {codNat });
		finder.setOrderBy("this.REMBCO");

		Collection<?> naturezas = dwfEntityFacade.findByDynamicFinder(finder);

		if (naturezas.isEmpty()) {
			throw new Exception("Conta Bancária da Natureza não foi informada.");
		}

		PersistentLocalEntity persistentLocalNatCtaBanc = (PersistentLocalEntity) naturezas.iterator().next();
		DynamicVO naturezaCtaBancariaVO = (DynamicVO) persistentLocalNatCtaBanc.getValueObject();

		// The lock name includes the account code, so concurrent calls for the same account run
		// one after another.
		TXLock.getSingleton().lockResource("calcularPelaNatureza:" + naturezaCtaBancariaVO.asBigDecimal("CODCTABCOINT"));

		BigDecimal proxNum = naturezaCtaBancariaVO.asBigDecimal("REMBCO").add(BigDecimal.ONE);
		naturezaCtaBancariaVO.setProperty("REMBCO", proxNum);
		persistentLocalNatCtaBanc.setValueObject((EntityVO) naturezaCtaBancariaVO);

		DynamicVO contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
				new Object[] {naturezaCtaBancariaVO.asBigDecimal("CODCTABCOINT")});

		InfoBoleto infoBoleto = new InfoBoleto();

		infoBoleto.setCalcularPelaNatureza(true);
		infoBoleto.setContaBancariaVO(contaBancariaVO);
		infoBoleto.setFilaImpressaoVO(null);
		infoBoleto.setFinVO(null);
		infoBoleto.setNaturezaCtaBancariaVO(naturezaCtaBancariaVO);

		// No queue and no record are supplied, so numbering takes the account path and the
		// convenio comes from the nature.
		calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);

		return boleto;
	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoesSolicitadas;
	}

	public Element getImpressoesSolicitadasElement() {
		return ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoesSolicitadas);
	}

	/**
	 * True when at least one slip is waiting for client-side printing after the last run.
	 */
	public boolean hasImpressoesPendentes() {
		return !impressoesSolicitadas.isEmpty();
	}

	/**
	 * Loads the invoice header plus its operation type and negotiation type through relationships;
	 * a missing invoice raises the finder's exception.
	 */
	private void inicializaNota(BigDecimal nuNota) throws Exception {
		cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
		topVO = cabVO.asDymamicVO("TipoOperacao");
		tpvVO = cabVO.asDymamicVO("TipoNegociacao");
	}

	/**
	 * Applies the invoice-level rules, then replaces the configured selection with the invoice's
	 * eligible records. The invoice must be confirmed ("L"), and neither the operation type nor
	 * the negotiation type may forbid slips ("P"). The operation type must also update the
	 * financial module.
	 */
	private void validacoesImpressaoBoleta(boolean ingorarParcelasVista, boolean ehPedidoWeb) throws Exception {
		if (cabVO == null) {
			throw new Exception("Erro interno: Cabeçalho nota não inicializada!");
		}

		if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
			throw new IllegalArgumentException("Confirme a nota antes de imprimir.");
		}

		if ("P".equals(topVO.asString("EMITEBOLETA"))) {
			throw new IllegalArgumentException("TOP proíbe impressão de Boleto/Duplicata.");
		}

		if (topVO.asInt("ATUALFIN") == 0) {
			throw new IllegalArgumentException("TOP não atualiza financeiro.");
		}

		if ("P".equals(tpvVO.asString("EMITEBOLETA"))) {
			throw new IllegalArgumentException("Tipo de Negociação proíbe impressão de Boleto/Duplicata.");
		}

		// Only records of this invoice with no DESDOBDUPL and a non-zero NUMNOTA are considered,
		// ordered by company and due date.
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DESDOBDUPL IS NULL AND NUMNOTA <> 0",
				new Object[] {cabVO.asBigDecimal("NUNOTA")});
		finder.setOrderBy("this.CODEMP, this.DTVENC");
		finder.setMaxResults(-1);

		Collection<PersistentLocalEntity> financeirosPersistent = dwfEntityFacade.findByDynamicFinder(finder);

		if (financeirosPersistent != null && !financeirosPersistent.isEmpty()) {
			// Any earlier selection in the configuration is discarded here.
			configBoleto.financeirosSelecionados = new ArrayList<BigDecimal>();

			if (configBoleto.tipoTitulo != null && configBoleto.tipoTitulo.intValue() > 0) {
				validaTipoTitulo(configBoleto.tipoTitulo);
			}

			Iterator<?> ite = financeirosPersistent.iterator();
			while (ite.hasNext()) {
				DynamicVO finVO = (DynamicVO) ((PersistentLocalEntity) ite.next()).getValueObject();

				// Somente parcelas a prazo e ainda não baixadas
				if (TimeUtils.getDifference(finVO.asTimestamp("DTNEG"), finVO.asTimestamp("DTVENC")) > 0
						&& finVO.asTimestamp("DHBAIXA") == null) {
					// Keeps unsettled records whose TimeUtils difference between negotiation and
					// due date is positive; a record due on its negotiation date gives 0 and is
					// left out as a cash installment.
					configBoleto.financeirosSelecionados.add(finVO.asBigDecimal("NUFIN"));
				}

				// Sem tipo de título informado, valida o tipo de cada financeiro
				if (configBoleto.tipoTitulo == null || configBoleto.tipoTitulo.intValue() == 0) {
					validaTipoTitulo(finVO.asBigDecimal("CODTIPTIT"));
				}
			}

			// When nothing qualifies, the per-invoice path returns quietly, while other callers
			// get an error.
			if (configBoleto.financeirosSelecionados.isEmpty()) {
				if (ingorarParcelasVista) {
					return;
				}
				throw new Exception("Financeiros não encontrados para imprimir boleta!");
			}

			// The print queue is chosen and assigned to the selected records before generation
			// starts.
			filaImpressaoVO = ImpressaoUtils.getFilaImpressao(dwfEntityFacade);
			ImpressaoUtils.setFilaImpressao(dwfEntityFacade, filaImpressaoVO, configBoleto.financeirosSelecionados);
			return;
		}

		throw new Exception("O Financeiro não foi encontrado para imprimir boleta!");
	}

	/**
	 * Options for one generation run. The outer class reads these private fields directly, so
	 * setters and getters are only for external callers. Defaults: grouping 1, partner order 1,
	 * output 0 (print).
	 */
	public static class ConfiguracaoBoleto {

		// Tipos de envio de e-mail para o contato
		public static final String TIPOENVIOEMAILCONTATO_NAO_ENVIAR = "";
		public static final String TIPOENVIOEMAILCONTATO_USAFILTRO = "EMAIL_CONTATO_USAFILTRO";
		public static final String TIPOENVIOEMAILCONTATO_RECEBEMAILBOLETO = "EMAIL_CONTATO_RECEBEMBOLETOEMAIL";

		/**
		 * Grouping mode 1–5, as handled by quebraAgrupamento; it is also passed to the report as
		 * PTIPAGRUPAMENTO.
		 */
		private int agrupamentoBoleto = 1;
		private BigDecimal codigoConta;
		private BigDecimal codBco;
		private BigDecimal codEmp;
		private BigDecimal nossoNumComecando;
		private BigDecimal tipoTitulo;
		private BigDecimal codCtaBcoInt;
		private boolean gerarNumeroBoleto;
		private boolean alterarTipo;
		private boolean bcoIgualConta;
		private boolean empIgualConta;
		/**
		 * Reprint flag; combined with tipoReimpressao "T", groups are formed by identical stored
		 * codes instead of the grouping mode.
		 */
		private boolean reimprimirBoleta;
		private String tipoReimpressao;
		private String nroBoletoIni;
		private String nroBoletoFim;
		/**
		 * Record ids to process; gerarBoleto(config) requires it non-empty and
		 * validacoesImpressaoBoleta replaces it.
		 */
		private Collection<BigDecimal> financeirosSelecionados;
		/**
		 * When it holds more than one note, every slip bundle attaches all of these invoices
		 * instead of each row's own NUNOTA.
		 */
		private Collection<BigDecimal> notasGeradasFaturamento;
		/**
		 * Report used for attachment prefixes and for the template when the account's own model is
		 * not used.
		 */
		private BigDecimal codigoRelatorio;
		private int tipoOrdemParceiro = 1;
		private boolean gerarVarTitVencidos;
		private boolean registraConta;
		private boolean dupRenegociadas;
		private boolean enviarEmail;
		private boolean procBoletoConfigParceiro;
		private boolean usaContaBcoFinanceiros;
		private boolean enviarEmailParceiro;
		private boolean enviarNotaJuntoComBoleto;
		private boolean enviarTudoOuNada;
		/**
		 * One of the TIPOENVIOEMAILCONTATO constants: empty sends to no contacts, the filter mode
		 * uses personalizedFilter, and any other value uses contacts flagged to receive slips.
		 */
		private String tipoEnvioContatoParceiro;
		private Element personalizedFilter;
		/**
		 * Output mode, 0 print and 1 PDF, as read at the end of gerarBoleto.
		 */
		private int tipoSaidaBoleto = 0;
		/**
		 * Makes gerarBoleto resolve each record's account and makes gerarJasperPrint use the
		 * account's slip model.
		 */
		private boolean visualizaPDFBoleto;
		/**
		 * Stops gerarBoleto after numbering and saving, before any rendering or sending.
		 */
		private boolean apenasPreparar;

		public int getTipoSaidaBoleto() {
			return tipoSaidaBoleto;
		}

		public void setTipoSaidaBoleto(int tipoSaidaBoleto) {
			this.tipoSaidaBoleto = tipoSaidaBoleto;
		}

		public void setAgrupamentoBoleto(int agrupamentoBoleto) {
			this.agrupamentoBoleto = agrupamentoBoleto;
		}

		public int getAgrupamentoBoleto() {
			return agrupamentoBoleto;
		}

		public BigDecimal getCodigoConta() {
			return codigoConta;
		}

		public BigDecimal getCodBco() {
			return codBco;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getNossoNumComecando() {
			return nossoNumComecando;
		}

		public BigDecimal getTipoTitulo() {
			return tipoTitulo;
		}

		public BigDecimal getCodCtaBcoInt() {
			return codCtaBcoInt;
		}

		public boolean isGerarNumeroBoleto() {
			return gerarNumeroBoleto;
		}

		public boolean isAlterarTipo() {
			return alterarTipo;
		}

		public boolean isBcoIgualConta() {
			return bcoIgualConta;
		}

		public boolean isEmpIgualConta() {
			return empIgualConta;
		}

		public boolean isReimprimirBoleta() {
			return reimprimirBoleta;
		}

		public String getTipoReimpressao() {
			return tipoReimpressao;
		}

		public String getNroBoletoIni() {
			return nroBoletoIni;
		}

		public String getNroBoletoFim() {
			return nroBoletoFim;
		}

		public Collection<BigDecimal> getFinanceirosSelecionados() {
			return financeirosSelecionados;
		}

		public BigDecimal getCodigoRelatorio() {
			return codigoRelatorio;
		}

		public int getTipoOrdemParceiro() {
			return tipoOrdemParceiro;
		}

		public boolean isGerarVarTitVencidos() {
			return gerarVarTitVencidos;
		}

		public boolean isRegistraConta() {
			return registraConta;
		}

		public boolean isDupRenegociadas() {
			return dupRenegociadas;
		}

		public boolean isEnviarEmail() {
			return enviarEmail;
		}

		public boolean isProcBoletoConfigParceiro() {
			return procBoletoConfigParceiro;
		}

		public Element getPersonalizedFilter() {
			return personalizedFilter;
		}

		/**
		 * Static mirrors of the outer class's partner-order constants, returning the same 1, 2 and
		 * 3.
		 */
		public static int getORDEM_PARCEIRO_NENHUMA() {
			return 1;
		}

		public static int getORDEM_PARCEIRO_NOME() {
			return 2;
		}

		public static int getORDEM_PARCEIRO_RAZAO_SOCIAL() {
			return 3;
		}

		public boolean isVisualizaPDFBoleto() {
			return visualizaPDFBoleto;
		}

		public void setCodigoConta(BigDecimal codigoConta) {
			this.codigoConta = codigoConta;
		}

		public void setCodBco(BigDecimal codBco) {
			this.codBco = codBco;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setNossoNumComecando(BigDecimal nossoNumComecando) {
			this.nossoNumComecando = nossoNumComecando;
		}

		public void setTipoTitulo(BigDecimal tipoTitulo) {
			this.tipoTitulo = tipoTitulo;
		}

		public void setCodCtaBcoInt(BigDecimal codCtaBcoInt) {
			this.codCtaBcoInt = codCtaBcoInt;
		}

		public void setGerarNumeroBoleto(boolean gerarNumeroBoleto) {
			this.gerarNumeroBoleto = gerarNumeroBoleto;
		}

		public void setAlterarTipo(boolean alterarTipo) {
			this.alterarTipo = alterarTipo;
		}

		public void setBcoIgualConta(boolean bcoIgualConta) {
			this.bcoIgualConta = bcoIgualConta;
		}

		public void setEmpIgualConta(boolean empIgualConta) {
			this.empIgualConta = empIgualConta;
		}

		public void setReimprimirBoleta(boolean reimprimirBoleta) {
			this.reimprimirBoleta = reimprimirBoleta;
		}

		public void setTipoReimpressao(String tipoReimpressao) {
			this.tipoReimpressao = tipoReimpressao;
		}

		public void setNroBoletoIni(String nroBoletoIni) {
			this.nroBoletoIni = nroBoletoIni;
		}

		public void setNroBoletoFim(String nroBoletoFim) {
			this.nroBoletoFim = nroBoletoFim;
		}

		public void setFinanceirosSelecionados(Collection<BigDecimal> financeirosSelecionados) {
			this.financeirosSelecionados = financeirosSelecionados;
		}

		public void setCodigoRelatorio(BigDecimal codigoRelatorio) {
			this.codigoRelatorio = codigoRelatorio;
		}

		public void setTipoOrdemParceiro(int ordParceiro) {
			this.tipoOrdemParceiro = ordParceiro;
		}

		public void setGerarVarTitVencidos(boolean gerarVarTitVencidos) {
			this.gerarVarTitVencidos = gerarVarTitVencidos;
		}

		public void setRegistraConta(boolean registraConta) {
			this.registraConta = registraConta;
		}

		public void setDupRenegociadas(boolean dupRenegociadas) {
			this.dupRenegociadas = dupRenegociadas;
		}

		public void setEnviarEmail(boolean enviarEmail) {
			this.enviarEmail = enviarEmail;
		}

		public void setProcBoletoConfigParceiro(boolean procBoletoConfigParceiro) {
			this.procBoletoConfigParceiro = procBoletoConfigParceiro;
		}

		public void setPersonalizedFilter(Element personalizedFilter) {
			this.personalizedFilter = personalizedFilter;
		}

		public boolean isUsaContaBcoFinanceiros() {
			return usaContaBcoFinanceiros;
		}

		public void setUsaContaBcoFinanceiros(boolean usaContaBcoFinanceiros) {
			this.usaContaBcoFinanceiros = usaContaBcoFinanceiros;
		}

		public boolean isEnviarEmailParceiro() {
			return enviarEmailParceiro;
		}

		public void setEnviarEmailParceiro(boolean enviarEmailParceiro) {
			this.enviarEmailParceiro = enviarEmailParceiro;
		}

		public String getTipoEnvioContatoParceiro() {
			return tipoEnvioContatoParceiro;
		}

		public void setTipoEnvioContatoParceiro(String tipoEnvioContatoParceiro) {
			this.tipoEnvioContatoParceiro = tipoEnvioContatoParceiro;
		}

		public boolean isEnviarNotaJuntoComBoleto() {
			return enviarNotaJuntoComBoleto;
		}

		public void setEnviarNotaJuntoComBoleto(boolean enviarNotaJuntoComBoleto) {
			this.enviarNotaJuntoComBoleto = enviarNotaJuntoComBoleto;
		}

		public boolean isEnviarTudoOuNada() {
			return enviarTudoOuNada;
		}

		public void setEnviarTudoOuNada(boolean enviarTudoOuNada) {
			this.enviarTudoOuNada = enviarTudoOuNada;
		}

		public Collection<BigDecimal> getNotasGeradasFaturamento() {
			return this.notasGeradasFaturamento;
		}

		public void setNotasGeradasFaturamento(Collection<BigDecimal> notasGeradasFaturamento) {
			this.notasGeradasFaturamento = notasGeradasFaturamento;
		}

		public void setVisualizaPDFBoleto(boolean visualizaPDFBoleto) {
			this.visualizaPDFBoleto = visualizaPDFBoleto;
		}

		public void setApenasPreparar(boolean apenasPreparar) {
			this.apenasPreparar = apenasPreparar;
		}

		public boolean isApenasPreparar() {
			return this.apenasPreparar;
		}
	}

	/**
	 * Retorna true caso o registro deva se quebrar por: </br>
	 *
	 * Reimpressão do tipo "T" - Novo nosso nro. - Nova linha digitável - Novo código de barras
	 *
	 * 1 - Novo número do título
	 *
	 * 2 - Novo parceiro ou nova data de vencimento
	 *
	 * 3 - Novo parceiro, nova data de vencimento ou novo número da duplicata
	 *
	 * 4 - Novo nosso número
	 *
	 * 5 - Novo parceiro
	 *
	 * @param codParc
	 * @param dtVenc
	 * @param numDupl
	 * @param nossoNum
	 * @param linhaDig
	 * @param codBarra
	 * @param nuFin
	 * @param rs
	 * @return
	 * @throws Exception
	 */
	private boolean quebraAgrupamento(BigDecimal codParc, Timestamp dtVenc, BigDecimal numDupl, String nossoNum, String linhaDig,
			String codBarra, BigDecimal nuFin, ResultSet rs) throws Exception {

		// Starts as true, so a grouping mode outside 1–5 breaks on every row and puts each record
		// on its own slip.
		boolean result = true;

		// Reprint type "T" breaks whenever own number, barcode or typeable line differs, with null
		// treated as empty; addOrdemSqlBoletos sorts by those three columns so equal codes are
		// adjacent.
		if (configBoleto.reimprimirBoleta && "T".equalsIgnoreCase(configBoleto.tipoReimpressao)) {

			result = (!StringUtils.getNullAsEmpty(nossoNum).equals(StringUtils.getNullAsEmpty(rs.getString("NOSSONUM"))))
					|| (!StringUtils.getNullAsEmpty(codBarra).equals(StringUtils.getNullAsEmpty(rs.getString("CODIGOBARRA"))))
					|| (!StringUtils.getNullAsEmpty(linhaDig).equals(StringUtils.getNullAsEmpty(rs.getString("LINHADIGITAVEL"))));
		} else {

			switch (configBoleto.agrupamentoBoleto) {
			// Enviar 1 título por boleto: quebra a cada novo título
			case 1:
				// Compared with intValue; the first row breaks because the tracker starts at NUFIN
				// 0.
				result = (nuFin.intValue() != rs.getBigDecimal("NUFIN").intValue());
				break;

			// Quebra as linhas mudando o parceiro ou a data de vencimento.
			case 2:
				// Due dates are compared to the millisecond, so two records of the same partner
				// due on the same day but at different times still break; a null tracker (first
				// row) always breaks.
				result = (codParc.intValue() != rs.getBigDecimal("CODPARC").intValue()) || (dtVenc == null
						|| (dtVenc.getTime() != rs.getTimestamp("DTVENC").getTime()));
				break;

			// 3 - Agrupar boleto por duplicata
			case 3:
				result = (codParc.intValue() != rs.getBigDecimal("CODPARC").intValue()) || (dtVenc == null
						|| (dtVenc.getTime() != rs.getTimestamp("DTVENC").getTime()))
						|| (numDupl.intValue() != BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMDUPL")).intValue());
				break;

			// Mantém os títulos no mesmo boleto, até trocar o nosso número
			case 4:
				// An empty previous number or a null current number always breaks, so records
				// without an own number never share a slip.
				result = ("".equals(nossoNum)) || (rs.getString("NOSSONUM") == null) || (!nossoNum.equals(rs.getString("NOSSONUM")));
				break;

			// Agrupa os títulos de um mesmo parceiro mesmo que não sejam da mesma duplicata.
			case 5:
				result = codParc.intValue() != rs.getBigDecimal("CODPARC").intValue();
			}
		}

		return result;
	}

	private static class Endereco {
		String nomeEnd = "";
		String tipo = "";
	}

	/**
	 * Builds the report parameters: the live connection, current user, system date and time, model
	 * folder, plus renegotiation flag, grouping mode and net-value flag taken from configBoleto,
	 * which must already be set.
	 */
	private Map<String, Object> buildMapParameters(Connection conn)
			throws Exception {
		Map<String, Object> parameters = new HashMap<>();

		parameters.put("REPORT_CONNECTION", conn);
		parameters.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
		parameters.put("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());
		parameters.put("PDATSIS", new java.util.Date(TimeUtils.getToday()));
		parameters.put("PDHSIS", new java.util.Date());
		String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
		parameters.put("PDIR_MODELO", StringUtils.getEmptyAsNull(pastaModelos));
		parameters.put("PVER_RENEGOCIADAS", this.configBoleto.dupRenegociadas);
		parameters.put("PTIPAGRUPAMENTO", BigDecimal.valueOf(this.configBoleto.agrupamentoBoleto));
		parameters.put("PARAM_VLR_LIQ_BOLETA", ((Boolean) MGECoreParameter.getParameter("fin.calcula.valor.liquido.boleta")).booleanValue());
		return parameters;
	}

	/**
	 * Loads queBoletos.sql from the class's package, fills the extra-column placeholders, inserts
	 * the record IN list and adds the ORDER BY. The ORDER BY must suit the break rule, because
	 * quebraAgrupamento compares only adjacent rows.
	 */
	private NativeSql buildSqlBoletos(String inFinanceiros, JdbcWrapper jdbc)
			throws Exception {
		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.loadSql(BoletoHelper.class, "queBoletos.sql");
		addCamposAdicionaisQuery(nativeSql.getSqlBuf());

		StringUtils.replaceString("${titulos.lista}", inFinanceiros, nativeSql.getSqlBuf(), true);
		addOrdemSqlBoletos(nativeSql.getSqlBuf());
		return nativeSql;
	}

	/**
	 * Picks the ORDER BY for the grouping mode. Example: grouping 2 with partner order 2 gives
	 * "ORDER BY FIN.CODEMP, PAR.NOMEPARC, PAR.CODPARC, FIN.DTVENC, FIN.CODPARC". Mode 4 ignores
	 * partner order, mode 5 omits the company, and other modes replace nothing.
	 */
	private void addOrdemSqlBoletos(StringBuffer queBoletos) {
		String strOrdParceiro;
		if ((this.configBoleto.reimprimirBoleta) && ("T".equalsIgnoreCase(this.configBoleto.tipoReimpressao))) {
			StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.NOSSONUM,FIN.CODIGOBARRA,FIN.LINHADIGITAVEL, FIN.DTVENC, FIN.DESDOBRAMENTO", queBoletos, true);
		} else {
			switch (this.configBoleto.tipoOrdemParceiro) {
			case 2:
				strOrdParceiro = "PAR.NOMEPARC, PAR.CODPARC, ";
				break;
			case 3:
				strOrdParceiro = "PAR.RAZAOSOCIAL, PAR.CODPARC, ";
				break;
			default:
				strOrdParceiro = "";
			}

			switch (this.configBoleto.agrupamentoBoleto) {
			case 1:
				StringUtils.replaceString("${campos.ordem}",
						new StringBuilder().append("ORDER BY FIN.CODEMP, ").append(strOrdParceiro).append("FIN.DTVENC, FIN.CODPARC, FIN.NUFIN, FIN.DESDOBRAMENTO").toString(),
						queBoletos, true);

				break;
			case 2:
				StringUtils.replaceString("${campos.ordem}", new StringBuilder().append("ORDER BY FIN.CODEMP, ").append(strOrdParceiro).append("FIN.DTVENC, FIN.CODPARC").toString(),
						queBoletos, true);

				break;
			case 3:
				StringUtils.replaceString("${campos.ordem}",
						new StringBuilder().append("ORDER BY FIN.CODEMP, ").append(strOrdParceiro).append("FIN.DTVENC, FIN.CODPARC, FIN.NUMDUPL, FIN.DESDOBDUPL").toString(),
						queBoletos, true);

				break;
			case 4:
				StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.CODEMP, FIN.NOSSONUM, FIN.NUMNOTA, FIN.DESDOBRAMENTO", queBoletos, true);

				break;
			case 5:
				StringUtils.replaceString("${campos.ordem}", new StringBuilder().append("ORDER BY  ").append(strOrdParceiro).append("FIN.CODPARC, FIN.DTVENC").toString(), queBoletos, true);

			}
		}
	}

	/**
	 * Returns one field of an account as text. Account null or 0 selects the bank's default
	 * emitting account, otherwise the account itself. Only the first row is read, and an unknown
	 * field name or no row returns "".
	 */
	public static String buscaDadosConta(Connection conn, BigDecimal codBco,
			BigDecimal codConta, String campo) throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			if ((codConta == null) || (codConta.intValue() == 0)) {
				sqlBuf.append(" SELECT CARTEIRA,DESCRICAO,CODCTABCO,CONVENIO");
				sqlBuf.append(" FROM TSICTA");
				sqlBuf.append(new StringBuilder().append(" WHERE (CODBCO = ").append(codBco.intValue()).append(" AND CTADEFEMIBOL = 'S')").toString());
			} else {
				sqlBuf.append(" SELECT CARTEIRA,DESCRICAO,CODCTABCO,CONVENIO");
				sqlBuf.append(" FROM TSICTA");
				sqlBuf.append(new StringBuilder().append(" WHERE (CODCTABCOINT = ").append(codConta.intValue()).append(")").toString());
			}
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				if (campo.equals("CARTEIRA")) {
					// getInt already yields 0 for NULL, so a missing wallet is returned as "0".
					return String.valueOf(rset.getInt("CARTEIRA") == 0 ? 0 : rset.getInt("CARTEIRA"));
				}
				if (campo.equals("DESCRICAO")) {
					return StringUtils.getNullAsEmpty(rset.getString("DESCRICAO"));
				}
				if (campo.equals("CODCTABCO"))
					return StringUtils.getNullAsEmpty(rset.getString("CODCTABCO"));
				if (campo.equals("CONVENIO")) {
					return StringUtils.getNullAsEmpty(rset.getString("CONVENIO"));
				}

				return "";
			}

			return "";
		} finally {
			// Only the statement is closed; under JDBC that also closes its result set.
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
	}

	/**
	 * Returns the user's name, or "" when the code does not exist.
	 */
	public static String buscaUsuario(Connection conn, int codUsu)
			throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEUSU");
			sqlBuf.append(" FROM TSIUSU");
			sqlBuf.append(new StringBuilder().append(" WHERE CODUSU = ").append(codUsu).toString());
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				return rset.getString("NOMEUSU");
			}

			return "";
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
	}

	/**
	 * Fixed-width neighbourhood name through StringUtils.padr with width 20; a null or zero code
	 * and an unknown code both yield the blank 20-character value.
	 */
	public static String formataBairro(Connection conn, BigDecimal codBai)
			throws Exception {
		String bairro;
		if (codBai == null) {
			codBai = BigDecimal.ZERO;
		}
		if (codBai.intValue() == 0) {
			return StringUtils.padr("", 20);
		}
		bairro = buscaBairro(conn, codBai.intValue());
		if (bairro == null) {
			return StringUtils.padr("", 20);
		}
		bairro = StringUtils.padr(bairro, 20);
		return bairro;
	}

	/**
	 * Same pattern as formataBairro, with width 40 for the bank name.
	 */
	public static String formataBanco(Connection conn, BigDecimal codBco)
			throws Exception {
		String banco;
		if (codBco == null) {
			codBco = BigDecimal.ZERO;
		}
		if (codBco.intValue() == 0) {
			return StringUtils.padr("", 40);
		}
		banco = buscaBanco(conn, codBco.intValue());
		if (banco == null) {
			return StringUtils.padr("", 40);
		}
		banco = StringUtils.padr(banco, 40);
		return banco;
	}

	/**
	 * A null, zero or unknown code yields 20 blanks, while a found city name is returned as
	 * stored, without padding.
	 */
	public static String formataCidade(Connection conn, BigDecimal codCid)
			throws Exception {
		String cidade;
		if (codCid == null) {
			codCid = BigDecimal.ZERO;
		}
		if (codCid.intValue() == 0) {
			return StringUtils.padr("", 20);
		}
		cidade = buscaCidade(conn, codCid.intValue());
		if (cidade == null) {
			return StringUtils.padr("", 20);
		}
		return cidade;
	}

	/**
	 * Formats the partner code through StringFormat with the "#######" mask; null yields "".
	 */
	public static String formataCodParc(BigDecimal codParc) {
		return codParc != null ? new StringFormat().format(String.valueOf(codParc.intValue()), "#######") : "";
	}

	/**
	 * Reads the fee-included parameter and converts it to "S" or "N" for the four-argument
	 * overload.
	 */
	public static BigDecimal getValorBoleto(String tipJuro,
			BigDecimal vlrDesdob, BigDecimal vlrJuro) throws Exception {
		String paramtaxBolNot = ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.tipincluso")).booleanValue() ? "S" : "N";
		return getValorBoleto(tipJuro, paramtaxBolNot, vlrDesdob, vlrJuro);
	}

	/**
	 * Adds interest only when tipJuro is "2", the interest is positive and the fee is not
	 * included; e.g. 100 with interest 5 gives 105, and with tipJuro "1" stays 100. The sum passes
	 * through double.
	 */
	public static BigDecimal getValorBoleto(String tipJuro, String taxbol,
			BigDecimal vlrDesdob, BigDecimal vlrJuro) {
		double vlrBoleto = vlrDesdob.doubleValue();
		if ((tipJuro.equals("2")) && (vlrJuro.doubleValue() > 0.0D) && (taxbol.equals("N"))) {
			vlrBoleto = vlrJuro.doubleValue() + vlrDesdob.doubleValue();
		}
		return BigDecimal.valueOf(vlrBoleto);
	}

	/**
	 * Builds "TIPO NOME,NUM COMPL" padded to the configured width, e.g. "R Flores,10 ap 2"; a null
	 * or zero code, or an unknown one, leaves only the complement, padded.
	 */
	public static String formataEndereco(Connection conn, BigDecimal codEnd,
			String numEnd, String complemento) throws Exception {
		if (codEnd == null) {
			codEnd = BigDecimal.ZERO;
		}
		if (complemento == null) {
			complemento = StringUtils.getNullAsEmpty(complemento);
		}
		if (numEnd == null) {
			numEnd = StringUtils.getNullAsEmpty(numEnd);
		}
		int tamEndereco = MGECoreParameter.getParameterAsInt("com.tamanho.endereco.parceiro.txt");
		if (codEnd.intValue() == 0) {
			return StringUtils.padr(complemento, tamEndereco);
		}
		Endereco endereco = buscaEndereco(conn, codEnd.intValue());
		if (endereco == null) {
			return StringUtils.padr(complemento, tamEndereco);
		}
		return StringUtils.padr(new StringBuilder().append(endereco.tipo).append(" ").append(endereco.nomeEnd).append(",").append(numEnd).append(" ").append(complemento).toString(), tamEndereco);
	}

	/**
	 * A null or zero city gives two blanks; otherwise buscaEstado resolves the city's state code
	 * to its abbreviation, padded to 2.
	 */
	public static String formataEstado(Connection conn, BigDecimal codCid)
			throws Exception {
		if (codCid == null) {
			codCid = BigDecimal.ZERO;
		}
		if (codCid.intValue() == 0) {
			return StringUtils.padr("", 2);
		}
		String estado = buscaEstado(conn, codCid.intValue());
		if (estado == null) {
			return StringUtils.padr("", 2);
		}
		estado = StringUtils.padr(estado, 2);
		return estado;
	}

	/**
	 * Same pattern as formataBairro, width 20, for the region name.
	 */
	public static String formataRegiao(Connection conn, BigDecimal codReg)
			throws Exception {
		String regiao;
		if (codReg == null) {
			codReg = BigDecimal.ZERO;
		}
		if (codReg.intValue() == 0) {
			return StringUtils.padr("", 20);
		}
		regiao = buscaRegiao(conn, codReg.intValue());
		if (regiao == null) {
			return StringUtils.padr("", 20);
		}
		regiao = StringUtils.padr(regiao, 20);
		return regiao;
	}

	/**
	 * Percentage of the value formatted with two decimals and negatives in parentheses, e.g. 200
	 * with 5% gives 10.00 in the default locale's separators.
	 */
	public static String getDescontoFinParceiro(BigDecimal vlrDesdob,
			BigDecimal descFinPar) {
		return new DecimalFormat("#,##0.00;(#,##0.00)")
		.format(vlrDesdob.doubleValue() * descFinPar.doubleValue() / 100.0D);
	}

	/**
	 * A null duplicate number gives a single blank; otherwise the double text form is returned,
	 * e.g. 12 gives "12.0".
	 */
	public static String getDigito(BigDecimal numDupl) {
		return new String(numDupl == null ? " " : String.valueOf(numDupl.doubleValue()));
	}

	/**
	 * Only type "F" keeps the registration, padded to 16; every other type gets 16 blanks.
	 */
	public static String getInscEstadual(String tipPessoa, String inscEstad) {
		return tipPessoa.equals("F") ? StringUtils.padr(inscEstad == null ? "" : inscEstad, 16) : StringUtils.padr("", 16);
	}

	/**
	 * Daily interest as value times rate/100, e.g. 1000 at 0.33 gives 3.30; a null rate gives
	 * 0.00.
	 */
	public static String getJuroDia(BigDecimal vlrDesdob, BigDecimal taxaPerman) {
		double taxa = taxaPerman == null ? 0.0D : taxaPerman.doubleValue() / 100.0D;

		double vlrJuro = vlrDesdob.doubleValue() * taxa;
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(vlrJuro);
	}

	/**
	 * With tipJuro "1" the interest is reported as 0 here and as the full value in getJuroIncluso;
	 * any other code does the opposite.
	 */
	public static String getJuroExtraNota(String tipJuro, BigDecimal vlrJuro) {
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(tipJuro.equals("1") ? BigDecimalUtil.valueOf(0L).doubleValue() : vlrJuro.doubleValue());
	}

	public static String getJuroIncluso(String tipJuro, BigDecimal vlrJuro) {
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(tipJuro.equals("1") ? vlrJuro.doubleValue() : BigDecimalUtil.valueOf(0L).doubleValue());
	}

	/**
	 * Fine as value times percent/100, e.g. 500 at 2 gives 10.00; a null percent gives 0.00.
	 */
	public static String getMulta(BigDecimal vlrDesdob, BigDecimal percMulta) {
		double pMulta = percMulta == null ? 0.0D : percMulta.doubleValue() / 100.0D;
		double vlrMulta = vlrDesdob.doubleValue() * pMulta;
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(vlrMulta);
	}

	/**
	 * Discount as a share of the value, e.g. 15 of 300 gives 5.00; a zero value returns 0.00
	 * instead of dividing.
	 */
	public static String getPercDesconto(BigDecimal vlrDesdob,
			BigDecimal vlrDesc) {
		double percDesconto = 0.0D;
		if (vlrDesdob.doubleValue() != 0.0D) {
			percDesconto = vlrDesc.doubleValue() / vlrDesdob.doubleValue() * 100.0D;
		}
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(percDesconto);
	}

	public static String getVendaMaisJuro(BigDecimal vlrDesdob,
			BigDecimal vlrJuro) {
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(vlrDesdob.doubleValue() + vlrJuro.doubleValue());
	}

	/**
	 * With tipJuro "1" only the value is shown; otherwise value plus interest, the reverse of
	 * getVendaMaisJuroIncluso.
	 */
	public static String getVendaMaisJuroExtraNota(String tipJuro,
			BigDecimal vlrDesdob, BigDecimal vlrJuro) {
		double venComExtraNota = 0.0D;
		if (tipJuro.equals("1")) {
			venComExtraNota = vlrDesdob.doubleValue();
		} else {
			venComExtraNota = vlrDesdob.doubleValue() + vlrJuro.doubleValue();
		}
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(venComExtraNota);
	}

	public static String getVendaMaisJuroIncluso(String tipJuro,
			BigDecimal vlrDesdob, BigDecimal vlrJuro) {
		double venComJuroIncluso = 0.0D;
		if (tipJuro.equals("1")) {
			venComJuroIncluso = vlrDesdob.doubleValue() + vlrJuro.doubleValue();
		} else {
			venComJuroIncluso = vlrDesdob.doubleValue();
		}
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(venComJuroIncluso);
	}

	/**
	 * With the parameter on, writes the account that issued the number into the record; the caller
	 * still has to save the VO.
	 */
	public static void verificarContaBoleto(Boleto boleto, DynamicVO finVO)
			throws Exception {
		if (((Boolean) MGECoreParameter.getParameter("fin.grava.conta.boleto")).booleanValue()) {
			if (boleto.getCodContaUtilizada() == null)
				return;
			finVO.setProperty("CODCTABCOINT", boleto.getCodContaUtilizada());
		}
	}

	/**
	 * The integer code is appended into the SQL; null is returned when the row is missing so the
	 * formatter can fall back to blanks.
	 */
	private static String buscaBairro(Connection conn, int codBai)
			throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEBAI");
			sqlBuf.append(" FROM TSIBAI");
			sqlBuf.append(new StringBuilder().append(" WHERE CODBAI = ").append(codBai).toString());
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				return rset.getString("NOMEBAI");
			}

			return null;
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
	}

	private static String buscaBanco(Connection conn, int codBco)
			throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEBCO, ABREVIATURA");
			sqlBuf.append(" FROM TSIBCO");
			sqlBuf.append(new StringBuilder().append(" WHERE CODBCO = ").append(codBco).toString());
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				return rset.getString("NOMEBCO");
			}

			return null;
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
	}

	private static String buscaCidade(Connection conn, int codCid)
			throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMECID");
			sqlBuf.append(" FROM TSICID");
			sqlBuf.append(new StringBuilder().append(" WHERE CODCID = ").append(codCid).toString());
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				return rset.getString("NOMECID");
			}

			return null;
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
	}

	private static Endereco buscaEndereco(Connection conn, int codEnd)
			throws Exception {
		Endereco endereco = null;
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT TIPO, NOMEEND");
			sqlBuf.append(" FROM TSIEND");
			sqlBuf.append(new StringBuilder().append(" WHERE CODEND = ").append(codEnd).toString());
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				endereco = new Endereco();
				endereco.tipo = StringUtils.trim(rset.getString("TIPO"));
				endereco.nomeEnd = StringUtils.trim(rset.getString("NOMEEND"));
			}
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
		return endereco;
	}

	/**
	 * TSICID's UF holds a code that is then looked up in TSIUFS; the inner statement is closed in
	 * its own finally so the outer one can close afterwards.
	 */
	private static String buscaEstado(Connection conn, int codCid)
			throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT UF");
			sqlBuf.append(" FROM TSICID");
			sqlBuf.append(new StringBuilder().append(" WHERE CODCID = ").append(codCid).toString());
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				PreparedStatement sqlPreparedStatement2 = null;
				try {
					sqlBuf = new StringBuffer(128);
					sqlBuf.append(" SELECT UF");
					sqlBuf.append(" FROM TSIUFS");
					sqlBuf.append(new StringBuilder().append(" WHERE CODUF = ").append(rset.getString("UF")).toString());
					sqlPreparedStatement2 = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
					rset = sqlPreparedStatement2.executeQuery();
					if (rset.next()) {
						return rset.getString("UF");
					}
				} finally {
					if (sqlPreparedStatement2 != null)
						sqlPreparedStatement2.close();
				}
			}
			return null;
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
	}

	private static String buscaRegiao(Connection conn, int codReg)
			throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEREG");
			sqlBuf.append(" FROM TSIREG");
			sqlBuf.append(new StringBuilder().append(" WHERE CODREG = ").append(codReg).toString());
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				return rset.getString("NOMEREG");
			}

			return null;
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
	}

	/**
	 * Convenience form that reads the value stored for user code 0.
	 */
	private static Object getParameter(Connection conn, String chave,
			String tipo) throws Exception {
		return getParameter(conn, chave, BigDecimal.ZERO, tipo);
	}

	/**
	 * Callback invoked once per extra column found by iterateCamposAdicionais, with the column
	 * name, its type letter and its table.
	 */
	private interface CamposAdicionaisIterator
	{

		public void onNext(String campo, String tipo, String tabela) throws Exception;
	}

	private static Object getParameter(Connection conn, String chave, BigDecimal codigoUsuario, String tipo)
			throws IllegalArgumentException, SQLException
	{
		// tipo becomes the selected column name inside RTRIM, so it is checked before it reaches
		// the SQL; key and user are bound as parameters.
		if (StringUtils.getEmptyAsNull(tipo) == null)
		{
			throw new IllegalArgumentException("getParameter: 'tipo' não pode ser nulo ou vazio!");
		} else if ("TEXTO-LOGICO-INTEIRO".indexOf(tipo) < 0)
		{
			throw new IllegalArgumentException("getParameter: o tipo '" + tipo + "' é inválido atualmente!");
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		Object returnValue = null;

		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT ");
			sqlBuf.append(" RTRIM(" + tipo + ")");
			sqlBuf.append(" FROM TSIPAR");
			sqlBuf.append(" WHERE");
			sqlBuf.append(" CHAVE = ? AND CODUSU = ?");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			sqlPreparedStatement.setString(1, chave);
			sqlPreparedStatement.setBigDecimal(2, codigoUsuario);

			rset = sqlPreparedStatement.executeQuery();

			if (rset.next())
			{
				// TEXTO returns the raw string; LOGICO maps "S" and "N" to Boolean and any other
				// value to null; INTEIRO parses the text and throws on non-numeric content. A
				// missing row returns null.
				if ("TEXTO".equalsIgnoreCase(tipo))
				{
					returnValue = rset.getString(1);
				} else if ("LOGICO".equalsIgnoreCase(tipo))
				{
					String valorLogico = StringUtils.getEmptyAsNull(rset.getString(1));
					if ("S".equalsIgnoreCase(valorLogico))
					{
						returnValue = Boolean.TRUE;
					} else if ("N".equalsIgnoreCase(valorLogico))
					{
						returnValue = Boolean.FALSE;
					}
				} else if ("INTEIRO".equalsIgnoreCase(tipo))
				{
					returnValue = Integer.valueOf(rset.getString(1));
				}
			}
		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}

		return returnValue;
	}

	/**
	 * Returns the length of the stored name for city code 0, or 0 when that row is missing.
	 */
	public static int getTamanhoCidade(Connection conn) throws Exception
	{
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;

		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMECID");
			sqlBuf.append(" FROM TSICID");
			sqlBuf.append(" WHERE CODCID = 0");
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			rset = sqlPreparedStatement.executeQuery();

			if (!rset.next())
				return 0;
			return rset.getString("NOMECID").length();
		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}
	}

	/**
	 * Fills the two extra-column placeholders of the slip query. A name present in both tables
	 * gets a table alias so the row map has distinct keys, e.g. AD_OBS becomes ",FIN.AD_OBS AS
	 * TGFFIN_AD_OBS" and ",CAB.AD_OBS AS TGFCAB_AD_OBS".
	 */
	public static void addCamposAdicionaisQuery(StringBuffer sql) throws Exception
	{
		final StringBuffer camposFin = new StringBuffer();
		final StringBuffer camposCab = new StringBuffer();

		final Map camposPorNomeFin = new HashMap();
		final Map camposPorNomeCab = new HashMap();

		iterateCamposAdicionais(new CamposAdicionaisIterator()
		{
			@Override
			public void onNext(String nomeCampo, String tipo, String nomeTabela) throws Exception
			{
				// Any table other than TGFFIN is treated as the header table.
				if (("TGFFIN").equals(nomeTabela))
				{
					camposPorNomeFin.put(nomeCampo, nomeCampo);
				} else
				{
					camposPorNomeCab.put(nomeCampo, nomeCampo);
				}
			}
		});

		//financeiro
		Iterator ite = camposPorNomeFin.keySet().iterator();
		// The maps act as name sets, so a column reported twice for one table is emitted once.
		while (ite.hasNext())
		{
			String nomeCampo = (String) ite.next();

			boolean possuiMesmoNomeNaCAB = camposPorNomeCab.containsKey(nomeCampo);

			camposFin.append(",").append("FIN.").append(nomeCampo);

			if (possuiMesmoNomeNaCAB)
			{
				camposFin.append(" AS ").append("TGFFIN_").append(nomeCampo);
			}
		}

		Iterator ite1 = camposPorNomeCab.keySet().iterator();
		while (ite1.hasNext())
		{
			String nomeCampo = (String) ite1.next();

			boolean possuiMesmoNomeNaFIN = camposPorNomeFin.containsKey(nomeCampo);

			camposCab.append(",").append("CAB.").append(nomeCampo);

			if (possuiMesmoNomeNaFIN)
			{
				camposCab.append(" AS ").append("TGFCAB_").append(nomeCampo);
			}
		}

		StringUtils.replaceString("${campos.adicionais.tgfcab}", camposCab.toString(), sql, true);
		StringUtils.replaceString("${campos.adicionais.tgffin}", camposFin.toString(), sql, true);

	}

	/**
	 * Runs one lookup for TGFCAB and then TGFFIN: dictionary fields flagged as extra and not
	 * calculated, united with system-table columns that the dictionary does not already list as
	 * such. Resources and the JDBC session are always released.
	 */
	private static void iterateCamposAdicionais(CamposAdicionaisIterator iterator) throws Exception
	{
		NativeSql camposAdicionaisSql = null;
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

		try
		{
			String[] tabelas = new String[] { "TGFCAB", "TGFFIN" };

			camposAdicionaisSql = new NativeSql(jdbc);
			// The statement is reused with a new CODTAB value on each loop pass.
			camposAdicionaisSql.setReuseStatements(true);

			camposAdicionaisSql.appendSql("SELECT  C.NOMECAMPO AS COLUNA, ");
			camposAdicionaisSql.appendSql("C.TIPCAMPO AS TIPO ");
			camposAdicionaisSql.appendSql("FROM TDDCAM C ");
			camposAdicionaisSql.appendSql("WHERE C.ADICIONAL = 'S' AND C.CALCULADO = 'N' AND ");
			camposAdicionaisSql.appendSql("UPPER(C.NOMETAB) = :CODTAB ");
			camposAdicionaisSql.appendSql("UNION  ");
			camposAdicionaisSql.appendSql("SELECT COL.CODCOLUNA AS COLUNA, COL.TIPO ");
			camposAdicionaisSql.appendSql("FROM TSICOL COL  ");
			camposAdicionaisSql.appendSql("INNER JOIN TSITAB TAB ON (COL.NUTABSIS = TAB.NUTABSIS) ");
			camposAdicionaisSql.appendSql("WHERE UPPER(TAB.CODTABELA) = :CODTAB  ");
			camposAdicionaisSql.appendSql("AND NOT EXISTS   ");
			camposAdicionaisSql.appendSql("(SELECT 1  ");
			camposAdicionaisSql.appendSql("FROM TDDCAM C ");
			camposAdicionaisSql.appendSql("WHERE  ");
			camposAdicionaisSql.appendSql("C.ADICIONAL = 'S' AND C.CALCULADO = 'N' AND ");
			camposAdicionaisSql.appendSql("UPPER(TAB.CODTABELA) = C.NOMETAB AND ");
			camposAdicionaisSql.appendSql("C.NOMECAMPO = COL.CODCOLUNA) ");

			for (String nomeTabela : tabelas)
			{
				camposAdicionaisSql.setNamedParameter("CODTAB", nomeTabela);
				ResultSet rset = camposAdicionaisSql.executeQuery();

				while (rset.next())
				{
					iterator.onNext(rset.getString("COLUNA"), rset.getString("TIPO"), nomeTabela);
				}
			}
		} finally
		{
			NativeSql.releaseResources(camposAdicionaisSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Declares report fields for the extra columns with the same aliasing as
	 * addCamposAdicionaisQuery, so field names match the labels stored in the row maps.
	 */
	public static void addCamposAdicionaisTemplate(final JasperDesign design) throws Exception
	{
		final Map camposFin = new HashMap();
		final Map camposCab = new HashMap();

		iterateCamposAdicionais(new CamposAdicionaisIterator()
		{
			@Override
			public void onNext(String nome, String tipo, String nomeTabela) throws Exception
			{
				JRDesignField field = new JRDesignField();
				field.setName(nome);

				// The type letter picks the field class by membership in a small list: numeric
				// letters give BigDecimal, text letters give String, date letters give Timestamp,
				// anything else gives Object.
				if ("I-G-F".indexOf(tipo) > -1)
				{
					field.setValueClassName("java.math.BigDecimal");
				} else if ("M-C-T-S".indexOf(tipo) > -1)
				{
					field.setValueClassName("java.lang.String");
				} else if ("D-T-H".indexOf(tipo) > -1)
				{
					field.setValueClassName("java.sql.Timestamp");
				} else
				{
					field.setValueClassName("java.lang.Object");
				}

				// Each field records its source table, and below its final name, in the field's
				// property map.
				field.getPropertiesMap().setProperty("NOME_TABELA", nomeTabela);

				if (nomeTabela.equalsIgnoreCase("TGFFIN"))
				{
					camposFin.put(nome, field);
				} else
				{
					camposCab.put(nome, field);
				}
			}
		});

		Iterator ite = camposFin.entrySet().iterator();
		while (ite.hasNext())
		{
			JRDesignField field = (JRDesignField) ((Map.Entry) ite.next()).getValue();

			boolean possuiMesmoNomeNaCAB = camposCab.containsKey(field.getName());
			if (possuiMesmoNomeNaCAB)
			{
				field.setName("TGFFIN_" + field.getName());
			}

			field.getPropertiesMap().setProperty("NOME_CAMPO", field.getName());

			design.addField(field);
		}

		Iterator ite1 = camposCab.entrySet().iterator();
		while (ite1.hasNext())
		{
			JRDesignField field = (JRDesignField) ((Map.Entry) ite1.next()).getValue();

			boolean possuiMesmoNomeNaFIN = camposFin.containsKey(field.getName());
			if (possuiMesmoNomeNaFIN)
			{
				field.setName("TGFCAB_" + field.getName());
			}

			field.getPropertiesMap().setProperty("NOME_CAMPO", field.getName());

			design.addField(field);
		}
	}

	/**
	 * Same computation as getJuroDia: value times rate/100 formatted with two decimals.
	 */
	public static String getTotDuplLiq(BigDecimal vlrDesdob, BigDecimal taxaPerman)
	{
		double vlrJuro, taxa;

		taxa = (taxaPerman == null) ? 0 : taxaPerman.doubleValue() / 100;

		vlrJuro = (vlrDesdob.doubleValue() * taxa);

		DecimalFormat formato = new DecimalFormat("#,##0.00;(#,##0.00)");

		return (formato.format(vlrJuro));
	}

	/**
	 * Slip value for one record. With the net-value parameter it is getTotDuplLiquido; otherwise
	 * VLRDESDOB, plus VLRVARCAMBIAL under the other parameter, plus non-monthly taxes, e.g. 1000
	 * with taxes 12 gives 1012.
	 */
	public static BigDecimal getTotDupl(Connection conn, BigDecimal nuFin) throws Exception
	{
		boolean paramCalculaVlrLiqBoleto = (Boolean) MGECoreParameter.getParameter("fin.calcula.valor.liquido.boleta");
		if (paramCalculaVlrLiqBoleto)
		{
			return getTotDuplLiquido(conn, nuFin);
		} else
		{
			return BigDecimal.valueOf(getOutrosImpostos(conn, nuFin)).add(getTotVlrDesdobramento(conn, nuFin));
		}
	}

	/**
	 * Returns 0 in net-value mode; otherwise VLRJURO plus VLRJURONEGOC, with 0 for a missing
	 * record.
	 */
	public static BigDecimal getTotJuros(Connection conn, BigDecimal nuFin) throws Exception
	{
		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta"))
		{
			return BigDecimal.ZERO;
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double totJuros = 0;

		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRJURO, VLRJURONEGOC");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();

			if (rset.next())
			{
				totJuros = rset.getDouble("VLRJURO") + rset.getDouble("VLRJURONEGOC");
			}
		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}

		return BigDecimal.valueOf(totJuros);
	}

	/**
	 * Returns 0 in net-value mode; otherwise the record's VLRDESC.
	 */
	public static BigDecimal getTotDescontos(Connection conn, BigDecimal nuFin) throws Exception
	{
		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta"))
		{
			return BigDecimal.ZERO;
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double totJuros = 0;

		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRDESC");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();

			if (rset.next())
			{
				totJuros = rset.getDouble("VLRDESC");
			}
		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}

		return BigDecimal.valueOf(totJuros);
	}

	/**
	 * Returns 0 in net-value mode; otherwise VLRMULTA plus VLRMULTANEGOC, with nulls counted as
	 * zero.
	 */
	public static BigDecimal getTotMultas(Connection conn, BigDecimal nuFin) throws Exception
	{
		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta"))
		{
			return BigDecimal.ZERO;
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		BigDecimal totMultas = BigDecimal.ZERO;

		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRMULTA, VLRMULTANEGOC");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();

			if (rset.next())
			{
				totMultas = totMultas.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTA"))).add(
						BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTANEGOC")));
			}
		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}

		return totMultas;
	}

	/**
	 * In net-value mode only the slip value; otherwise slip value plus the absolute VLRJURO, e.g.
	 * 1000 and -5 gives 1005.
	 */
	public static BigDecimal getTotComJurl(Connection conn, BigDecimal nuFin) throws Exception
	{
		BigDecimal totDupl = getTotDupl(conn, nuFin);

		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta"))
		{
			return totDupl;
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double totJurl = 0;
		double totLiqComJuros = 0;

		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRJURO");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();

			if (rset.next())
			{
				if (rset.getDouble("VLRJURO") < 0)
				{
					totJurl = rset.getDouble("VLRJURO") * -1;
				} else
				{
					totJurl = rset.getDouble("VLRJURO");
				}
			}

			totLiqComJuros = (totDupl.doubleValue() + totJurl);

		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}

		return BigDecimal.valueOf(totLiqComJuros);
	}

	/**
	 * Net value as gross minus deductions. Fine and interest count only when their type is 1; IRF,
	 * ISS and INSS are deducted only when retained ("S"). Example: 1000 + fine 20 (type 1) + fees
	 * 5 - discount 30 - retained IRF 15 gives 980, before taxes. A missing record gives 0.
	 */
	public static BigDecimal getTotDuplLiquido(Connection conn, BigDecimal nuFin) throws Exception
	{
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		BigDecimal vlrLiquido = BigDecimal.ZERO;
		BigDecimal vlrBruto = BigDecimal.ZERO;
		BigDecimal vlrDescontos = BigDecimal.ZERO;
		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRDESDOB, TIPMULTA, VLRMULTA, TIPJURO, VLRJURO, DESPCART, VLRVENDOR, VLRMULTANEGOC, VLRJURONEGOC");
			sqlBuf.append(" ,VLRVARCAMBIAL, VLRDESC, IRFRETIDO, VLRIRF, ISSRETIDO, VLRISS, INSSRETIDO, VLRINSS, CARTAODESC, VLRMULTALIB, VLRJUROLIB");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();

			if (rset.next())
			{
				vlrBruto = vlrBruto.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB")))
						.add((rset.getInt("TIPMULTA") == 1 ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTA")) : BigDecimal.ZERO))
						.add((rset.getInt("TIPJURO") == 1 ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRJURO")) : BigDecimal.ZERO))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("DESPCART")))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRVENDOR")))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTANEGOC")))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRJURONEGOC")))
						.add(BigDecimalUtil.valueOf(getOutrosImpostos(conn, nuFin)))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRVARCAMBIAL")))
						.add(BigDecimalUtil.valueOf(getOutrosImpostosMensais(conn, nuFin)));

				vlrDescontos = vlrDescontos.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESC")))
						.add((("S".equals(rset.getString("IRFRETIDO"))) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRIRF")) : BigDecimal.ZERO))
						.add((("S".equals(rset.getString("ISSRETIDO"))) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRISS")) : BigDecimal.ZERO))
						.add((("S".equals(rset.getString("INSSRETIDO"))) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRINSS")) : BigDecimal.ZERO))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CARTAODESC")))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTALIB")))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRJUROLIB")));
			}

			vlrLiquido = vlrBruto.subtract(vlrDescontos);
		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}

		return vlrLiquido;
	}

	/**
	 * Sums VALOR multiplied by TIPIMP over the record's taxes, restricted either to taxes whose
	 * configuration has a monthly base or to all others; no rows give a NULL sum, read as 0.
	 */
	private static double getOutrosImpostos(Connection conn, BigDecimal nuFin, boolean mensal) throws Exception
	{
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double outrosImpostos = 0;

		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);

			sqlBuf.append(" SELECT SUM(VALOR * TIPIMP) AS VALOR");
			sqlBuf.append(" FROM TGFIMF");
			sqlBuf.append(" WHERE NUFIN = ? AND");

			if (mensal)
			{
				sqlBuf.append(" CODIMP IN ");
			} else
			{
				sqlBuf.append(" CODIMP NOT IN ");
			}

			sqlBuf.append("(SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S')");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();

			if (rset.next())
			{
				outrosImpostos = rset.getDouble("VALOR");
			}
		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}

		return outrosImpostos;
	}

	private static double getOutrosImpostos(Connection conn, BigDecimal nuFin) throws Exception
	{
		return getOutrosImpostos(conn, nuFin, false);
	}

	private static double getOutrosImpostosMensais(Connection conn, BigDecimal nuFin) throws Exception
	{
		return getOutrosImpostos(conn, nuFin, true);
	}

	/**
	 * Functions exposed to e-mail templates: TEM_ANEXO reports whether an attachment name exists,
	 * ignoring case; a trailing % turns it into a prefix test, so "Boleto%" matches
	 * "Boleto_1.pdf".
	 */
	public static class AnexosFunctions {
		Collection<String> porNome;

		public AnexosFunctions(Collection<String> c) {
			this.porNome = c;
		}

		public boolean TEM_ANEXO(String nome) {
			boolean startsWith = false;
			if (nome.endsWith("%")) {
				startsWith = true;
				nome = nome.substring(0, nome.length() - 1);
			}
			Iterator ite = porNome.iterator();
			while (ite.hasNext()) {
				String itemNome = (String) ite.next();
				if (startsWith) {
					if (itemNome.length() >= nome.length() && itemNome.substring(0, nome.length()).equalsIgnoreCase(nome))
						return true;
				}else{
					if (itemNome.equalsIgnoreCase(nome))
						return true;
				}
			}
			return false;
		}
	}

	/**
	 * VLRDESDOB of the record, plus VLRVARCAMBIAL when the civil-module parameter is on; a missing
	 * record gives 0.
	 */
	private static BigDecimal getTotVlrDesdobramento(Connection conn, BigDecimal nuFin) throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double totDuplicata = 0;

		boolean usaMeldariaCivil = (Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRDESDOB, VLRVARCAMBIAL");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ? ");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			int pos = 1;

			sqlPreparedStatement.setBigDecimal(pos++, nuFin);

			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				totDuplicata = rset.getDouble("VLRDESDOB");
				if (usaMeldariaCivil)
					totDuplicata += rset.getDouble("VLRVARCAMBIAL");
			}
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
		return BigDecimal.valueOf(totDuplicata);
	}

	/**
	 * Adds an overdue summary for the row's partner: count, total, and a month list split across
	 * two fields. Only unsettled, non-provisional receivables due before today are counted,
	 * grouped by month.
	 */
	private void buscaTitulosVencidos(Map<String, Object> row, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT");
			sqlBuf.append(" yearMonth(DTVENC) AS ANOMES,");
			sqlBuf.append(" COUNT(*) QTDE,");
			sqlBuf.append(" SUM(VLRDESDOB) TOTAL");
			sqlBuf.append(" FROM ");
			sqlBuf.append(" TGFFIN");
			sqlBuf.append(" WHERE ");
			sqlBuf.append(" CODPARC = :CODPARC");
			sqlBuf.append(" AND DHBAIXA IS NULL AND PROVISAO = 'N' AND RECDESP = 1");
			sqlBuf.append(" AND DTVENC < :HOJE ");
			sqlBuf.append(" GROUP BY yearMonth(DTVENC)");
			sqlBuf.append(" ORDER BY yearMonth(DTVENC)");
			sql = new NativeSql(jdbc);
			sql.appendSql(sqlBuf.toString());
			sql.setNamedParameter("CODPARC", row.get("CODPARC"));
			sql.setNamedParameter("HOJE", new Timestamp(TimeUtils.getToday()));

			ResultSet rset = sql.executeQuery();
			double curTotalVenc = 0;
			int qtdeTitulo = 0;
			StringBuffer mesesBuf = new StringBuffer();
			while (rset.next()) {
				// ANOMES is read as four year digits followed by two month digits; a month-3 group
				// with two titles becomes "2-Março/" followed by the year.
				int mes = Integer.valueOf(rset.getString("ANOMES").substring(4, 6));
				String ano = rset.getString("ANOMES").substring(0, 4);
				qtdeTitulo = qtdeTitulo + rset.getInt("QTDE");
				curTotalVenc = curTotalVenc + rset.getDouble("TOTAL");

				if (mesesBuf.length() > 0)
					mesesBuf.append(',');

				mesesBuf.append(rset.getInt("QTDE")).append("-").append(getMesExtenso(mes)).append("/").append(ano);
			}
			// The list is padded to 380 characters and cut into two fixed halves of 190, so each
			// report field gets a stable width.
			String montaMeses = StringUtils.pad(mesesBuf, 380);
			row.put("QTD_TIT_VENC", StringUtils.pad(qtdeTitulo, 3));
			row.put("TOT_TIT_VENC", StringUtils.formatNumeric(curTotalVenc));

			row.put("DATS_TIT_VENC01", montaMeses.substring(0, 190));
			row.put("DATS_TIT_VENC02", montaMeses.substring(190, 380));
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Maps 1–12 to Portuguese month names; any other number gives "".
	 */
	private String getMesExtenso(int mes) {
		String mesExt = "";
		if (mes == 1) {
			mesExt = "Janeiro";
		}
		if (mes == 2) {
			mesExt = "Fevereiro";
		}
		if (mes == 3) {
			mesExt = "Março";
		}
		if (mes == 4) {
			mesExt = "Abril";
		}
		if (mes == 5) {
			mesExt = "Maio";
		}
		if (mes == 6) {
			mesExt = "Junho";
		}
		if (mes == 7) {
			mesExt = "Julho";
		}
		if (mes == 8) {
			mesExt = "Agosto";
		}
		if (mes == 9) {
			mesExt = "Setembro";
		}
		if (mes == 10) {
			mesExt = "Outubro";
		}
		if (mes == 11) {
			mesExt = "Novembro";
		}
		if (mes == 12) {
			mesExt = "Dezembro";
		}
		return mesExt;
	}

	/**
	 * Compiles the user's contact filter only in the filter mode with a filter element present;
	 * the expression and its parameters come from that element, and null is returned otherwise.
	 */
	private EntityDAO.CompiledCriteria buildFilterContato() throws Exception {
		EntityDAO.CompiledCriteria compiledFilter = null;
		if ("EMAIL_CONTATO_USAFILTRO".equalsIgnoreCase(this.configBoleto.getTipoEnvioContatoParceiro())
				&& this.configBoleto.personalizedFilter != null) {
			String filterExpression = XMLUtils.getContentChildAsString(this.configBoleto.personalizedFilter,
					"expression");
			if (filterExpression != null) {
				Collection<Object> parameters = ParameterUtils.processParameters(
						this.configBoleto.personalizedFilter.getChild("parameters"));
				Map manualAlias = new HashMap();
				compiledFilter = this.dwfEntityFacade.getDAOInstance("Contato").buildCompiledCriteria(
						filterExpression, manualAlias, parameters.toArray());
			}
		}
		return compiledFilter;
	}

	/**
	 * Queues one message per partner bundle: resolves recipients, stores every PDF as an
	 * AnexoMensagem, chooses template and SMTP server, builds subject and body, then creates the
	 * queue row with its extra recipients, attachment links and record links. Messages are queued
	 * as pending, not sent here. Returns true when at least one was queued.
	 */
	private boolean enviarEmails(Map<Object, BoletosAnexo> anexosParceiro) throws Exception {
		boolean temAlgumEnvioEmail = false;
		if (anexosParceiro.isEmpty())
			return temAlgumEnvioEmail;

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			this.emailsNaoEnviados.clear();
			for (Iterator<?> ite = anexosParceiro.entrySet().iterator(); ite.hasNext();) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();
				Object chave = entry.getKey();
				BigDecimal codParc = (BigDecimal) chave;
				DynamicVO parcVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParc });
				BoletosAnexo anexos = (BoletosAnexo) entry.getValue();
				String emailDestinatario = null;

				Collection<String> emailsContatosDestinatarios = new ArrayList<>();

				// The partner's own address is used only when the configuration asks for it.
				if (this.configBoleto.isEnviarEmailParceiro()
						&& StringUtils.getEmptyAsNull(parcVO.asString("EMAIL")) != null) {
					emailDestinatario = parcVO.asString("EMAIL").trim();
				}
				if (StringUtils.getEmptyAsNull(this.configBoleto.getTipoEnvioContatoParceiro()) != null) {
					if ("EMAIL_CONTATO_USAFILTRO".equalsIgnoreCase(this.configBoleto.getTipoEnvioContatoParceiro())) {
						emailsContatosDestinatarios.addAll(buildEmailContatosUsaFiltro(codParc, jdbcWrapper));
					} else {
						emailsContatosDestinatarios.addAll(getEmailsContatosRecebemBoleto(parcVO));
					}
				}

				// A partner without any recipient is recorded as not sent and nothing is stored
				// for it.
				if (emailDestinatario == null && emailsContatosDestinatarios.isEmpty()) {
					this.emailsNaoEnviados.add(parcVO);
				} else {
					int count = 1;
					Collection<BigDecimal> anexosEmail = new ArrayList<>();
					for (Iterator<?> iteAnexo = anexos.getBoletos().iterator(); iteAnexo.hasNext();) {
						byte[] anexo = (byte[]) iteAnexo.next();

						// Slip files are named prefix_n.pdf with "Boleto" as the default prefix,
						// e.g. Boleto_1.pdf and Boleto_2.pdf for a bundle with two PDFs.
						String prefixo = StringUtils.getNullAsEmpty(anexos.getPrefixoBoletoAnexo());
						if (prefixo.length() == 0)
							prefixo = "Boleto";
						DynamicVO anexoMsgVO = (DynamicVO) this.dwfEntityFacade
								.getDefaultValueObjectInstance("AnexoMensagem");

						String nomeArq = new StringBuilder(String.valueOf(prefixo)).append("_").append(count)
								.append(".pdf").toString();
						anexoMsgVO.setProperty("NOMEARQUIVO", nomeArq);
						anexoMsgVO.setProperty("TIPO", "application/pdf");
						anexoMsgVO.setProperty("ANEXO", anexo);

						PersistentLocalEntity anexoEntity = this.dwfEntityFacade.createEntity("AnexoMensagem",
								(EntityVO) anexoMsgVO);
						anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();
						count++;
						anexosEmail.add(anexoMsgVO.asBigDecimal("NUANEXO"));
					}

					for (Iterator<NotaImpressa> iteNota = anexos.getNotas().iterator(); iteNota.hasNext();) {
						NotaImpressa anexo = iteNota.next();
						DynamicVO anexoMsgVO = (DynamicVO) this.dwfEntityFacade
								.getDefaultValueObjectInstance("AnexoMensagem");
						String nomeArq = null;

						if (anexo.prefixoAnexo != null)
							nomeArq = new StringBuilder(String.valueOf(anexo.prefixoAnexo)).append("_")
									.append(anexo.numeroNota).append(".pdf").toString();
						else {
							nomeArq = new StringBuilder("Nota_fiscal_").append(anexo.numeroNota).append(".pdf")
									.toString();
						}
						anexoMsgVO.setProperty("NOMEARQUIVO", nomeArq);
						anexoMsgVO.setProperty("TIPO", "application/pdf");
						anexoMsgVO.setProperty("ANEXO", anexo.pdf);

						PersistentLocalEntity anexoEntity = this.dwfEntityFacade.createEntity("AnexoMensagem",
								(EntityVO) anexoMsgVO);
						anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();
						anexosEmail.add(anexoMsgVO.asBigDecimal("NUANEXO"));
					}

					for (Iterator<?> iteOutros = anexos.getOutrosRelatorios().entrySet().iterator(); iteOutros
							.hasNext();) {
						Map.Entry<?, ?> item = (Map.Entry<?, ?>) iteOutros.next();
						String nomeArq = item.getKey() + ".pdf";
						byte[] anexo = (byte[]) item.getValue();
						DynamicVO anexoMsgVO = (DynamicVO) this.dwfEntityFacade
								.getDefaultValueObjectInstance("AnexoMensagem");
						anexoMsgVO.setProperty("NOMEARQUIVO", nomeArq);
						anexoMsgVO.setProperty("TIPO", "application/pdf");
						anexoMsgVO.setProperty("ANEXO", anexo);

						PersistentLocalEntity anexoEntity = this.dwfEntityFacade.createEntity("AnexoMensagem",
								(EntityVO) anexoMsgVO);
						anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();
						anexosEmail.add(anexoMsgVO.asBigDecimal("NUANEXO"));
					}

					String modeloEMail = null;
					BigDecimal codSMTP = null;
					// The bundle's company supplies template file and SMTP server; a missing
					// company record leaves both null and falls back to the fixed text below.
					try {
						DynamicVO empresaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
								anexos.getCodEmp());
						modeloEMail = empresaVO.asString("ARQMODBOLETO");
						codSMTP = empresaVO.asBigDecimal("CODSMTP");
					} catch (FinderException finderException) {
					}

					// An optional procedure, named by a parameter, may override the e-mail template and SMTP server
					String nomeProcConfigBoletoSmtp = StringUtils.getNullAsEmpty(
							MGECoreParameter.getParameter("mge.nome.procedure.configura.smtp.boleto"));
					String nufinBoletoProcedure = "";

					// The procedure receives the first row's NUFIN as its only input; its outputs
					// replace template and server only when both are non-empty.
					for (Map<String, Object> linha : anexos.getDados()) {
						if (nufinBoletoProcedure.isEmpty()) {
							nufinBoletoProcedure = ((BigDecimal) linha.get("NUFIN")).toString();
							break;
						}
					}
					
					if (!StringUtils.isEmpty(nomeProcConfigBoletoSmtp) && !StringUtils.isEmpty(nufinBoletoProcedure)) {
						ProcedureCaller procCaller = new ProcedureCaller(nomeProcConfigBoletoSmtp);
						procCaller.addInputParameter(nufinBoletoProcedure);
						procCaller.addOutputParameter(12, "ARQMODBOLETO");
						procCaller.addOutputParameter(3, "CODSMTP");
						try {
							procCaller.execute(jdbcWrapper.getConnection());
							if (!StringUtils.isEmpty(procCaller.resultAsString("ARQMODBOLETO"))
									&& !BigDecimalUtil.isEmpty(procCaller.resultAsBigDecimal("CODSMTP"))) {
								modeloEMail = StringUtils.getEmptyAsNull(procCaller.resultAsString("ARQMODBOLETO"));
								codSMTP = procCaller.resultAsBigDecimal("CODSMTP");
							}
							nufinBoletoProcedure = "";
						} catch (Exception e) {
							throw new Exception(new StringBuilder("Verifique a Procedure ")
									.append(nomeProcConfigBoletoSmtp).append(".").toString());
						}
					}

					String assunto;
					String mensagem;
					// With a template, the stored attachment names feed TEM_ANEXO, the rows and
					// partner names become template variables, and inline images from the
					// processed message are stored as attachments identified by their CID.
					if (modeloEMail != null) {
						Collection anexosPorNome = new ArrayList();

						for (Iterator<?> ite2 = this.dwfEntityFacade
								.findByDynamicFinderAsVO(new FinderWrapper("AnexoMensagem", "this.NUANEXO inCollection[]",
										new Object[] { anexosEmail }))
								.iterator(); ite2.hasNext();) {
							DynamicVO aneVO = (DynamicVO) ite2.next();
							anexosPorNome.add(aneVO.asString("NOMEARQUIVO"));
						}
						AnexosFunctions af = new AnexosFunctions(anexosPorNome);

						AmbienteImpressaoBoletoHelper ambienteImpressao = AmbienteImpressaoBoletoHelper
								.build(anexos.getDados());
						ambienteImpressao.getEnvironment().addInstanceFunctions(af);
						ambienteImpressao.getEnvironment().putVariable("nomeParc", parcVO.asString("NOMEPARC"));
						ambienteImpressao.getEnvironment().putVariable("razaoSocial", parcVO.asString("RAZAOSOCIAL"));

						EMailProcessor eMailProcessor = new EMailProcessor(ambienteImpressao.getEnvironment());

						EMailProcessor.Message msgProcessada = eMailProcessor.process(modeloEMail);
						assunto = msgProcessada.getSubject();
						mensagem = msgProcessada.getBody();

						if (msgProcessada.getImages() != null) {
							for (Map.Entry<String, EMailProcessor.Attachment> img : msgProcessada.getImages()
									.entrySet()) {
								DynamicVO anexoMsgVO = (DynamicVO) this.dwfEntityFacade
										.getDefaultValueObjectInstance("AnexoMensagem");
								EMailProcessor.Attachment attachment = img.getValue();
								anexoMsgVO.setProperty("NOMEARQUIVO", attachment.getFileName());
								anexoMsgVO.setProperty("ANEXO", attachment.getData());
								anexoMsgVO.setProperty("TIPO", attachment.getMimeType());
								anexoMsgVO.setProperty("CID", img.getKey());

								PersistentLocalEntity anexoEntity = this.dwfEntityFacade.createEntity("AnexoMensagem",
										(EntityVO) anexoMsgVO);
								anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();
								BigDecimal nuAnexo = anexoMsgVO.asBigDecimal("NUANEXO");
								anexosEmail.add(nuAnexo);
							}
						}
					} else {
						// Without a template, a fixed subject and a plain body stamped with the
						// current time in "dd/MM/yyyy HH:mm" are used.
						assunto = "Boleto(s) MeldariaW";
						SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
						String strDataAgora = dtFormat.format(new Timestamp(System.currentTimeMillis()));
						StringBuffer mensagemBuff = new StringBuffer();
						mensagemBuff.append("Em anexo consta o(s) boleto(s)");
						mensagemBuff.append(" em formato pdf gerado em ");
						mensagemBuff.append(strDataAgora);
						mensagemBuff.append(".\n\nEsta é um mensagem automática, favor não respondê-la.");
						mensagem = mensagemBuff.toString();
					}

					if (emailDestinatario == null && emailsContatosDestinatarios.isEmpty()) {
						continue;
					}
					DynamicVO filaVO = (DynamicVO) this.dwfEntityFacade
							.getDefaultValueObjectInstance("MSDFilaMensagem");

					// Without the partner's own address, the first contact becomes the main recipient
					if (emailDestinatario != null)
						filaVO.setProperty("EMAIL", emailDestinatario);
					else if (!emailsContatosDestinatarios.isEmpty()) {
						// The first contact becomes the main recipient and is removed from the
						// list, so it is not added again as an extra recipient below.
						Iterator<?> iteContatos = emailsContatosDestinatarios.iterator();
						filaVO.setProperty("EMAIL", iteContatos.next());
						iteContatos.remove();
					} else {
						throw new Exception("Não foi possível resolver os destinatários");
					}

					filaVO.setProperty("CODCON", BigDecimal.ZERO);
					filaVO.setProperty("CODMSG", null);
					filaVO.setProperty("STATUS", "Pendente");
					filaVO.setProperty("TIPOENVIO", "E");
					// The queue row is created as pending, typed as a slip document, limited to 3
					// send attempts and tied to the chosen SMTP server.
					filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
					filaVO.setProperty("ASSUNTO", assunto);
					filaVO.setProperty("TIPODOC", "B");
					filaVO.setProperty("CODSMTP", codSMTP);
					// The body passes through an ISO-8859-1 round trip and is stored as a
					// character array.
					filaVO.setProperty("MENSAGEM",
							new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
					// Only template messages are marked as HTML; the fixed text stays plain.
					if (modeloEMail != null)
						filaVO.setProperty("MIMETYPE", "text/html");

					PersistentLocalEntity filaEntity = this.dwfEntityFacade.createEntity("MSDFilaMensagem",
							(EntityVO) filaVO);
					filaVO = (DynamicVO) filaEntity.getValueObject();

					BigDecimal codFila = filaVO.asBigDecimal("CODFILA");

					if (!emailsContatosDestinatarios.isEmpty()) {
						for (String email : emailsContatosDestinatarios) {
							DynamicVO emailContatoVO = (DynamicVO) this.dwfEntityFacade
									.getDefaultValueObjectInstance("MSDDestFilaMensagem");
							emailContatoVO.setProperty("CODFILA", codFila);
							emailContatoVO.setProperty("EMAIL", email);
							this.dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailContatoVO);
						}
					}
					for (Iterator<?> iteAnexosEmail = anexosEmail.iterator(); iteAnexosEmail.hasNext();) {
						BigDecimal anexoEmail = (BigDecimal) iteAnexosEmail.next();
						DynamicVO anexoPorMsgVO = (DynamicVO) this.dwfEntityFacade
								.getDefaultValueObjectInstance("AnexoPorMensagem");
						anexoPorMsgVO.setProperty("CODFILA", codFila);
						anexoPorMsgVO.setProperty("NUANEXO", anexoEmail);
						this.dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
					}

					// Links every record of the bundle to the queue row, so each slip can be
					// traced to its e-mail.
					for (Map<String, Object> linha : anexos.getDados()) {
						BigDecimal nuFin = (BigDecimal) linha.get("NUFIN");
						DynamicVO ligacaoFinanceiroEmailVO = (DynamicVO) this.dwfEntityFacade
								.getDefaultValueObjectInstance("EmailBoletos");
						ligacaoFinanceiroEmailVO.setProperty("CODFILA", codFila);
						ligacaoFinanceiroEmailVO.setProperty("NUFIN", nuFin);
						this.dwfEntityFacade.createEntity("EmailBoletos", (EntityVO) ligacaoFinanceiroEmailVO);
					}

					this.qtdEmailEnviados++;
					temAlgumEnvioEmail = true;
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return temAlgumEnvioEmail;
	}

	/**
	 * Collects addresses of contacts that are active, have an e-mail and are flagged to receive
	 * slips.
	 */
	private Collection<String> getEmailsContatosRecebemBoleto(DynamicVO parceiroVO) {
		Collection contatos = parceiroVO.asCollection("Contato");
		Collection<String> emailsCotantosRecebemBoleto = new ArrayList();
		Iterator iteCtt = contatos.iterator();

		while (iteCtt.hasNext()) {
			DynamicVO contatoVO = (DynamicVO) iteCtt.next();
			if (StringUtils.getEmptyAsNull(contatoVO.asString("EMAIL")) != null && "S".equals(contatoVO.asString("ATIVO"))
					&& "S".equals(contatoVO.asString("RECEBEBOLETOEMAIL"))) {
				emailsCotantosRecebemBoleto.add(contatoVO.asString("EMAIL"));
			}
		}

		return emailsCotantosRecebemBoleto;
	}

	/**
	 * Runs the compiled contact filter against TGFCTT limited to the partner's active contacts
	 * with an e-mail. An empty filter is an error, so this mode never sends to every contact.
	 */
	private Collection<String> buildEmailContatosUsaFiltro(BigDecimal codParc, JdbcWrapper jdbcWrapper)
			throws Exception {
		Collection<String> listaDestinatarios = new ArrayList<String>();

		EntityDAO.CompiledCriteria criteriaContato = buildFilterContato();
		String from = null;
		String where = null;

		if (criteriaContato != null) {
			from = StringUtils.getEmptyAsNull(criteriaContato.getFrom());
			where = StringUtils.getEmptyAsNull(criteriaContato.getWhere());
		}

		if (StringUtils.getEmptyAsNull(where) == null) {
			throw new Exception("Filtro para contatos vazio ou não informado.");
		}

		Collection<Object> params = new ArrayList<Object>();
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT EMAIL FROM TGFCTT  ");

		if (from != null) {
			sql.append(from);
		}

		// Parameters are bound in order: partner code first, then the filter's own parameters,
		// matching the placeholder order in the SQL.
		sql.append("WHERE CODPARC = ? ");
		params.add(codParc);
		sql.append("AND ATIVO = 'S'  ");
		sql.append("AND EMAIL IS NOT NULL ");
		
		if (where != null) {
			sql.append(new StringBuilder(" AND ").append(where).toString());
			params.addAll(criteriaContato.getParams());
		}

		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
		int index = 1;

		for (Object param : params) {
			pstm.setObject(index++, param);
		}

		ResultSet rs = pstm.executeQuery();

		while (rs.next()) {
			if (StringUtils.getNullAsEmpty(rs.getString("EMAIL")) != null) {
				listaDestinatarios.add(rs.getString("EMAIL"));
			}
		}
		return listaDestinatarios;
	}

	private JasperPrint gerarJasperPrint(Collection<Map<String, Object>> boletos) throws Exception {
		return gerarJasperPrint(boletos, contaBancariaVO);
	}

	/**
	 * Renders the rows. The account's slip model is used when records' accounts or PDF preview are
	 * in play; otherwise the configured report is used. The data source iterates the row maps, and
	 * with overdue variables enabled each row is enriched just before the report reads it.
	 */
	private JasperPrint gerarJasperPrint(Collection<Map<String, Object>> boletos, DynamicVO contaBancariaVO) throws Exception {
		if (configBoleto == null) {
			throw new Exception("Erro Interno! Configuração Boleto nula!");
		}

		if (boletos == null) {
			throw new Exception("Erro Interno! Coleção boletos nulo!");
		}

		InfoImpressaoJRXML infoImpressao = null;
		if ((configBoleto.usaContaBcoFinanceiros) || (configBoleto.visualizaPDFBoleto)) {
			infoImpressao = (InfoImpressaoJRXML) ImpressaoUtils.getInfoImpressaoModeloBoleto(dwfEntityFacade, contaBancariaVO, filaImpressaoVO, true);
		} else {
			infoImpressao = (InfoImpressaoJRXML) ImpressaoUtils.getInfoImpressaoJRXML(configBoleto.codigoRelatorio,"PADRAO", "I");
		}

		if (infoImpressao == null) {
			throw new Exception("Informações do relatório de impressão não encontradas");
		}

		JdbcWrapper jdbcWrapper = null;
		JasperPrint jasperPrint = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			JRDataSource boletoDS = new DSCollection(boletos);
			Map<String, Object> parameters = buildMapParameters(jdbcWrapper.getConnection());

			if (configBoleto.gerarVarTitVencidos) {
				// The anonymous listener needs a final copy of the wrapper; it runs on the same
				// session, which stays open until the fill ends.
				final JdbcWrapper jdbc = jdbcWrapper;
				((DSCollection) boletoDS).setDatasourceIterationListener(new DatasourceIterationListener() {
					@Override
					public void onNext(Map<String, Object> row) throws Exception {
						buscaTitulosVencidos(row, jdbc);
					}
				});
			}
			Report modeloImpressao = ReportManager.getInstance().getReport(infoImpressao.getRelatorio(), dwfEntityFacade, "BL");
			jasperPrint = modeloImpressao.buildJasperPrint(parameters, boletoDS);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return jasperPrint;
	}

	/**
	 * Renders with the account held in contaBancariaVO and exports the result to PDF bytes.
	 */
	private byte[] gerarPdf(Collection<Map<String, Object>> boletos) throws Exception {
		JasperPrint jasperPrint = gerarJasperPrint(boletos);

		return JasperExportManager.exportReportToPdf(jasperPrint);
	}

	private void imprimirBoleto(Collection<Map<String, Object>> boletos, BigDecimal codEmp) throws Exception {
		imprimirBoleto(boletos, codEmp, contaBancariaVO);
	}

	/**
	 * Prints rows as one job keyed by the first row's NUFIN, e.g. rows 501 and 502 give job
	 * "Boleto 501". Earlier print attachments with the same key and description are replaced by
	 * the serialized JasperPrint. Printing is tried through the print manager and then on the
	 * server if allowed.
	 */
	private void imprimirBoleto(Collection<Map<String, Object>> boletos, BigDecimal codEmp, DynamicVO contaBancariaVO) throws Exception {
		if (boletos.isEmpty()) {
			throw new Exception("Erro interno: Não existem boletos para imprimir!");
		}

		InfoImpressao infoImpressao = null;
		if (configBoleto.usaContaBcoFinanceiros) {
			infoImpressao = ImpressaoUtils.getInfoImpressaoModeloBoleto(dwfEntityFacade, contaBancariaVO, filaImpressaoVO, true);
		} else {
			infoImpressao = ImpressaoUtils.getInfoImpressaoJRXML(configBoleto.codigoRelatorio, "PADRAO", "I");
		}

		if (infoImpressao == null) {
			throw new Exception("Informações do relatório de impressão não encontradas");
		}
			Map<String, Object> currentRow = boletos.iterator().next();
			// The first row's NUFIN serves as the attachment key and job identity for the whole
			// group.
			BigDecimal codAta = (BigDecimal) currentRow.get("NUFIN");
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Anexo",
					"this.CODATA = ? AND this.TIPO = ? AND this.DESCRICAO = ?",
					new Object[] { codAta, "I", infoImpressao.getDescricao() }));
			
			JasperPrint jasperPrint = gerarJasperPrint(boletos, contaBancariaVO);
			DynamicVO anexoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Anexo");
			byte[] serializedObj = ObjectSerializer.getByteArray(jasperPrint);
			anexoVO.setProperty("TIPO", "I");
			anexoVO.setProperty("CODATA", codAta);
			anexoVO.setProperty("DESCRICAO", infoImpressao.getDescricao());
			anexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
			anexoVO.setProperty("CONTEUDO", serializedObj);
			anexoVO.setProperty("ARQUIVO", infoImpressao.getImpressora());
			anexoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			dwfEntityFacade.createEntity("Anexo", (EntityVO) anexoVO);

			boolean imprimiu = false;
			byte[] conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
			String localPrinterName = infoImpressao.getImpressora();

			PrintManager printManager = PrintManager.getInstance();
			BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
			String userName = AuthenticationInfo.getCurrent().getName();
			int copies = infoImpressao.getNumeroCopias();
			String jobDescription = new StringBuilder("Boleto ").append(codAta.toString()).toString();

			PrintInfo printInfo = new PrintInfo(conteudo, DocTaste.JASPER, DocType.BOLETO, localPrinterName,
					jobDescription, copies, userId, userName, codEmp, codAta.toString());

			imprimiu = printManager.print(printInfo);

			if (!imprimiu) {
				boolean imprimirNoServidor = ((Boolean) MGECoreParameter.getParameter("fin.imprimir.boleta.servidor")).booleanValue();

				if (imprimirNoServidor) {
					try {
						ReportPrinter printer = new ReportPrinter(jasperPrint);
						imprimiu = printer.printPages(infoImpressao.getImpressora());
					} catch (Exception e) {
						imprimiu = false;
					}
				}
			}

			// A pending client print is recorded only when nothing printed and the print service
			// is inactive; on the per-invoice path it is linked to the invoice.
			if (!(imprimiu) && !(PrintManager.getInstance().isPrintServiceActive())) {
				ImpressaoSolicitada impressao = new ImpressaoSolicitada(codAta, infoImpressao.getDescricao(), infoImpressao.getImpressora(), "I");
				
				if (cabVO != null ) {
					impressao.setChave(cabVO.asBigDecimal("NUNOTA"));
				}
				
				impressoesSolicitadas.add(impressao);
			}
	}

	/**
	 * Truncates to len characters, e.g. ("12345", 3) gives "123"; shorter strings are returned
	 * unchanged.
	 */
	private static String substring(String s, int len) {
		String newStr = s;

		if (s.length() > len) {
			newStr = s.substring(0, len);
		}

		return newStr;
	}

	/**
	 * Removes hyphens, then zero-fills short values or keeps the leftmost characters, e.g.
	 * "1234-5" with 4 gives "1234" and "123-4" with 6 gives "001234".
	 */
	private static String formatAgenciaConta(String agencia, int len) {
		agencia = StringUtils.replaceString(agencia, "-", "");

		if (agencia.length() <= len) {
			agencia = StringUtils.stringZero(agencia, len);
		} else {
			agencia = agencia.substring(0, len);
		}

		return agencia;
	}

	private interface DatasourceIterationListener {
		public void onNext(Map<String, Object> row) throws Exception;
	}

	/**
	 * JasperReports data source over the row maps: next() moves to the following map and calls the
	 * listener before any field of that row is read; getFieldValue returns the map entry, or null
	 * for unknown names.
	 */
	private class DSCollection implements JRDataSource {
		private Iterator<?> rowsIterator = null;

		private Map<String, Object> currentRow;

		private DatasourceIterationListener listener;

		public DSCollection(Collection<Map<String, Object>> rows) throws Exception {
			this.rowsIterator = rows.iterator();
		}

		public void setDatasourceIterationListener(DatasourceIterationListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean next() throws JRException {
			try {
				boolean temProximo = rowsIterator.hasNext();

				if (temProximo) {
					currentRow = (Map<String, Object>) rowsIterator.next();

					if (listener != null) {
						listener.onNext(currentRow);
					}
				}

				return temProximo;
			} catch (Exception e) {
				// Listener failures are wrapped so that the report fill stops with the original
				// cause attached.
				JRException error = new JRException(e);
				throw error;
			}
		}

		@Override
		public Object getFieldValue(JRField jrField) throws JRException {
			Object valor = null;
			try {
				valor = currentRow.get(jrField.getName());
			} catch (Exception e) {
				// Field read errors are only printed, and the field then reads as null.
				System.out.println(new StringBuilder("Erro interno getFieldValue() em ").append(jrField.getName())
						.append(" ").append(e.getMessage()).toString());
			}
			return valor;
		}
	}

	/**
	 * Per-slip context handed to the static numbering and code methods: account, queue, record,
	 * nature, partner, group total and the remittance number used.
	 */
	public static class InfoBoleto {

		private boolean calcularPelaNatureza = false;
		private boolean calcularVariaveisTitulosVencidos = false;
		private int codParc = 0;
		/**
		 * Set by calcularNossoNumero and read by the code step for bank 85 to rebuild the own
		 * number.
		 */
		private int numRemessa = 0;

		private DynamicVO contaBancariaVO = null;
		private DynamicVO filaImpressaoVO = null;
		private DynamicVO finVO = null;
		private DynamicVO naturezaCtaBancariaVO = null;

		private BigDecimal vlrTotBoleto = null;
		/**
		 * Cached on first use so the parameter is read once per context.
		 */
		private Boolean usarConvenioParceiro = null;

		/**
		 * Set by getConvenioContaParceiro when a partner-specific convenio applies;
		 * calcularNossoNumero then takes the remittance counter from this record.
		 */
		private PersistentLocalEntity persistentConvenioConta = null;
		private PersistentLocalEntity persistentFinVO = null;
		private boolean contraApresentacao = false;		
		
		public boolean isContraApresentacao() {
			return contraApresentacao;
		}

		public void setContraApresentacao(boolean contraApresentacao) {
			this.contraApresentacao = contraApresentacao;
		}

		public PersistentLocalEntity getPersistentFinVO() {
			return persistentFinVO;
		}

		public void setPersistentFinVO(PersistentLocalEntity persistentFinVO) {
			this.persistentFinVO = persistentFinVO;
		}

		public BigDecimal getVlrTotBoleto() {
			return vlrTotBoleto;
		}

		public void setVlrTotBoleto(BigDecimal vlrTotBoleto) {
			this.vlrTotBoleto = vlrTotBoleto;
		}

		public DynamicVO getContaBancariaVO() {
			return contaBancariaVO;
		}

		public void setContaBancariaVO(DynamicVO contaBancariaVO) {
			this.contaBancariaVO = contaBancariaVO;
		}

		public DynamicVO getFilaImpressaoVO() {
			return filaImpressaoVO;
		}

		public void setFilaImpressaoVO(DynamicVO filaImpressaoVO) {
			this.filaImpressaoVO = filaImpressaoVO;
		}

		public DynamicVO getFinVO() {
			return finVO;
		}

		public void setFinVO(DynamicVO finVO) {
			this.finVO = finVO;
		}

		public DynamicVO getNaturezaCtaBancariaVO() {
			return naturezaCtaBancariaVO;
		}

		public void setNaturezaCtaBancariaVO(DynamicVO naturezaCtaBancariaVO) {
			this.naturezaCtaBancariaVO = naturezaCtaBancariaVO;
		}

		public int getCodParc() {
			return codParc;
		}

		public int getNumRemessa() {
			return numRemessa;
		}

		public boolean isCalcularPelaNatureza() {
			return calcularPelaNatureza;
		}

		public boolean isCalcularVariaveisTitulosVencidos() {
			return calcularVariaveisTitulosVencidos;
		}

		public void setCalcularPelaNatureza(boolean booCalcularPelaNatureza) {
			this.calcularPelaNatureza = booCalcularPelaNatureza;
		}

		public void setCalcularVariaveisTitulosVencidos(boolean calcularVariaveisTitulosVencidos) {
			this.calcularVariaveisTitulosVencidos = calcularVariaveisTitulosVencidos;
		}

		public void setCodParc(int codParc) {
			this.codParc = codParc;
		}

		public void setNumRemessa(int numRemessa) {
			this.numRemessa = numRemessa;
		}

		public PersistentLocalEntity getPersistentConvenioContaParceiro() {
			return persistentConvenioConta;
		}

		/**
		 * Convenio precedence: bank 341 wallet 175 on dialect 1 uses the partner convenio;
		 * nature-based numbering uses the nature's; bank 1 wallets 1621/1821 use the partner code
		 * itself, e.g. partner 345 gives 345; otherwise partner or account convenio. nuFin 0 skips
		 * both record-based rules.
		 */
		public long getConvenio(int nuFin) throws Exception {
			long convenio = 0;
			int carteira = contaBancariaVO.asInt("CARTEIRA");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			boolean isMSSQL = (dwfEntityFacade.getDSDescriptor().getDialect() == 1);

			if ((nuFin != 0) && (carteira == 175) && (contaBancariaVO.asInt("CODBCO") == 341) && isMSSQL) {
				convenio = getConvenioContaParceiro();
			} else if (calcularPelaNatureza) {
				convenio = naturezaCtaBancariaVO.asLong("CONVENIO");
			} else if ((nuFin != 0) && ((carteira == 1621) || (carteira == 1821))
					&& contaBancariaVO.asInt("CODBCO") == 1) {
				convenio = codParc;
			} else {
				convenio = getConvenioContaParceiro();
			}

			return convenio;
		}

		/**
		 * Starts from the account's convenio; with the parameter on and a partner set, a non-zero
		 * partner-account convenio replaces it and its ConvenioConta record is kept for numbering.
		 * A missing partner record is ignored and the account value stays.
		 */
		private long getConvenioContaParceiro() throws Exception {
			long convenio = contaBancariaVO.asLong("CONVENIO");
			if (usarConvenioParceiro == null) {
				usarConvenioParceiro = (Boolean) MGECoreParameter.getParameter("fin.usar.varios.convenio.parceiro");
			}
			
			if ((usarConvenioParceiro.booleanValue() == true) && (codParc != 0)) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				try {
					DynamicVO convenioContaParceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
							"ConvenioContaParceiro",
							new Object[] { BigDecimal.valueOf(codParc), contaBancariaVO.asBigDecimal("CODCTABCOINT") });

					if (convenioContaParceiroVO.asInt("CONVENIO") != 0) {
						convenio = convenioContaParceiroVO.asLong("CONVENIO");
						persistentConvenioConta = dwfEntityFacade.findEntityByPrimaryKey("ConvenioConta",
								new Object[] { contaBancariaVO.asBigDecimal("CODCTABCOINT"), BigDecimal.valueOf(convenio) });
					}
				} catch (FinderException e) {
					// ignore
				}
			}

			return convenio;
		}

	}

	/**
	 * Reads REMBCO + 1 from the given table for the VO's account, locking the row with FOR UPDATE
	 * on dialect 0 and with lock hints otherwise. It does not write the value back; the caller
	 * does. Returns 0 when the arguments are missing or no row exists.
	 */
	private static int getProxCodRemessa(DynamicVO vo, String table) throws Exception {
		NativeSql queProxCod = null;
		JdbcWrapper jdbc = null;
		int proxCod = 0;
		if ((vo == null) || (StringUtils.getEmptyAsNull(table) == null)) {
			return proxCod;
		}

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			queProxCod = new NativeSql(jdbc);
			queProxCod.appendSql("SELECT");
			queProxCod.appendSql("  (REMBCO + 1) AS REMBCO");
			queProxCod.appendSql(" FROM ").appendSql(table);
			boolean ehOracle = jdbc.getDialect() == 0;

			// locks the account row so concurrent callers get distinct numbers
			if (!ehOracle) {
				queProxCod.appendSql(" WITH(UPDLOCK,HOLDLOCK) ");
			}

			queProxCod.appendSql(" WHERE CODCTABCOINT = :CODCTABCOINT");

			if (ehOracle) {
				queProxCod.appendSql(" FOR UPDATE OF REMBCO");
			}

			queProxCod.setNamedParameter("CODCTABCOINT", vo.getProperty("CODCTABCOINT"));
			ResultSet rs = queProxCod.executeQuery();

			// With several rows the last one wins; the caller then substitutes the stored counter
			// + 1 when 0 comes back.
			while (rs.next()) {
				proxCod = rs.getInt("REMBCO");
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			NativeSql.releaseResources(queProxCod);
		}
		return proxCod;
	}

	/**
	 * Calcula o nosso numero de acordo com o banco e o grava no boleto
	 *
	 * @return o número de remessa utilizado
	 */
	public static int calcularNossoNumero(EntityFacade dwfEntityFacade, InfoBoleto infoBoleto, Boleto boleto) throws Exception {

		// Draws the next remittance number from the queue, the record, the account or the partner
		// convenio, and formats it into the bank's own number with its check digit. The result is
		// limited to 12 characters and stored in the slip with the account used. Returns the
		// remittance number.
		String nossoNumero = null;
		String dvNossoNumero = "";

		DynamicVO contaBancariaVO = infoBoleto.getContaBancariaVO();
		DynamicVO filaImpressaoVO = infoBoleto.getFilaImpressaoVO();
		DynamicVO finVO = infoBoleto.getFinVO();

		boolean isCarteiraNegativa = false;
		boolean aceitaDigZero = false;

		String strCodigo = "";

		int contaBancaria = contaBancariaVO.asInt("CODCTABCOINT"); // caso não use fila, será usado essa conta para o nosso numero
		int proxCodRemessa = 0;
		int carteira = 0;
		long convenio = 0;

		boolean isMSQL =  dwfEntityFacade.getDSDescriptor().getDialect() == 1;

		boolean isFilaImpressao = filaImpressaoVO != null;

		// Se for uma fila de impressão, o número de remessa vem da fila e é usada a conta bancária da fila
		if (isFilaImpressao) {
			String nomeFila = filaImpressaoVO.asString("NOMEFILA");

			contaBancaria = filaImpressaoVO.asInt("CODCTABCOINT");
			PersistentLocalEntity entityFilaVO = dwfEntityFacade.findEntityByPrimaryKey("FilaImpressaoBoleta", nomeFila);
			filaImpressaoVO = (DynamicVO) entityFilaVO.getValueObject();

			// The queue must name an account and, when REMFINAL is set, must still have numbers
			// left: REMFINAL 1000 with REMBCO 1000 is already exhausted.
			if (filaImpressaoVO.asInt("CODCTABCOINT") == 0)
				throw new Exception("Conta Bancária da Fila " + filaImpressaoVO.asString("NOMEFILA") + " não informada.");

			if ((filaImpressaoVO.asInt("REMFINAL") != 0) && (filaImpressaoVO.asInt("REMBCO") >= filaImpressaoVO.asInt("REMFINAL")))
				throw new Exception("Números disponíveis para impressão de boletas na Fila " + filaImpressaoVO.asString("NOMEFILA") + " esgotaram.");

			// The locked read returns the next number; if it gives 0, the stored REMBCO + 1 is
			// used. The queue is then saved with the new counter.
			proxCodRemessa = getProxCodRemessa(filaImpressaoVO, "TSIFIL");
			if (proxCodRemessa == 0)
				proxCodRemessa = filaImpressaoVO.asInt("REMBCO") + 1;

			filaImpressaoVO.setProperty("REMBCO", BigDecimal.valueOf(proxCodRemessa));
			filaImpressaoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

			entityFilaVO.setValueObject((EntityVO) filaImpressaoVO);
			// From here on the queue's account drives bank, wallet and convenio.
			contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", BigDecimal.valueOf(contaBancaria));
		}

		int codigoBanco = contaBancariaVO.asInt("CODBCO");


		// Banco 479, carteira 2, em MSSQL: o nosso número é o NUFIN com 9 dígitos
		if ((isMSQL) && (codigoBanco == 479) && (contaBancariaVO.asInt("CARTEIRA") == 2)
				&& finVO != null && finVO.asInt("NUFIN") != 0) {
			// Uses the record id padded to 9 digits, e.g. NUFIN 12345 gives "000012345". It is
			// stored in the record's NOSSNUM property and returned as 12345; no account is
			// recorded in the slip.
			nossoNumero = strZero(finVO.asInt("NUFIN"), 9, descrCampos.get("NUFIN"));

			PersistentLocalEntity entityFinVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
			finVO.setProperty("NOSSNUM", nossoNumero);
			entityFinVO.setValueObject((EntityVO) finVO);

			boleto.setNossoNumero(nossoNumero);
			return Integer.valueOf(nossoNumero);
		}

		carteira = contaBancariaVO.asInt("CARTEIRA");
		// The convenio is resolved before the remittance source is chosen, because it can attach
		// the partner convenio record used in the else branch.
		convenio = infoBoleto.getConvenio(finVO == null ? 0 : finVO.asInt("NUFIN"));

		if (((finVO != null) && (finVO.asInt("NUFIN") != 0) && (isMSQL)
				&& ((contaBancariaVO.asInt("CARTEIRA") == 175) && (codigoBanco == 341)))
				|| ((((contaBancariaVO.asInt("CARTEIRA") == 1621) || (contaBancariaVO.asInt("CARTEIRA") == 1821)) && (codigoBanco == 1)))) {

			// Itaú carteira 175 em MSSQL, ou Bco do Brasil carteiras 1621 e 1821: o nro. remessa não é alterado na conta ou fila, é utilizado o NUFIN do financeiro
			proxCodRemessa = finVO.asInt("NUFIN");
		} else if (!isFilaImpressao) {
			if (infoBoleto.getPersistentConvenioContaParceiro() == null) {
				// Atualiza o número de remessa da conta e obtém o proximo
				PersistentLocalEntity entityContaVO = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", BigDecimal.valueOf(contaBancaria));
				contaBancariaVO = (DynamicVO) entityContaVO.getValueObject();

				// obtém o próximo código remessa da conta
				proxCodRemessa = getProxCodRemessa(contaBancariaVO, "TSICTA");

				if (proxCodRemessa == 0)
					proxCodRemessa = contaBancariaVO.asInt("REMBCO") + 1;

				// Counter wrap: with REMBCOMAX 99999 a next value of 100000 restarts at 1 when
				// ZERARAUT is "S"; otherwise numbering fails with a message naming the account.
				if ((contaBancariaVO.asInt("REMBCOMAX") != 0) && (proxCodRemessa > contaBancariaVO.asInt("REMBCOMAX"))) {
					// Se estiver marcada a opção "Reiniciar Automaticamente" na conta bancária
					if (contaBancariaVO.asString("ZERARAUT").equals("S")) {
						proxCodRemessa = 1; // o valor volta para 1
					} else {
						throw new Exception("Números disponíveis para impressão de boletas da conta " + contaBancariaVO.asString("CODCTABCO") + " esgotaram.Verifique cadastro de contas, aba Intercâmbio Eletrônico de Dados (EDI)");
					}
				}

				contaBancariaVO.setProperty("REMBCO", BigDecimal.valueOf(proxCodRemessa));

				entityContaVO.setValueObject((EntityVO) contaBancariaVO);
			} else {
				// Se forem os parceiros, é atualizado em TGFCOC o numero de remessa, e atribuido a variavel remessa da conta
				DynamicVO convenioContaVO = (DynamicVO) infoBoleto.getPersistentConvenioContaParceiro().getValueObject();
				// obtém o próximo código remessa do convênio
				proxCodRemessa = getProxCodRemessa(convenioContaVO, "TGFCOC");
				if (proxCodRemessa == 0)
					proxCodRemessa = convenioContaVO.asInt("REMBCO") + 1;

				if ((convenioContaVO.asInt("REMBCOMAX") != 0) && (proxCodRemessa > convenioContaVO.asInt("REMBCOMAX"))) {
					// Se estiver marcada a opção "Reiniciar Automaticamente", coloca-se o valor 1, senão propaga exception informando
					if ("S".equals(convenioContaVO.asString("ZERARAUT")))
						proxCodRemessa = 1;
					else
						throw new Exception("Números disponíveis para impressão de boletas da conta " + contaBancariaVO.asString("CODCTABCO") + " esgotaram.Verifique cadastro de contas, aba Intercâmbio Eletrônico de Dados (EDI)");
				}
				convenioContaVO.setProperty("REMBCO", BigDecimal.valueOf(proxCodRemessa));
				infoBoleto.getPersistentConvenioContaParceiro().setValueObject((EntityVO) convenioContaVO);
			}
		}

		// Saved for calcularLinDigitavelCodBarra, which needs the raw remittance for bank 85.
		infoBoleto.setNumRemessa(proxCodRemessa);

		// A null or empty CLASSE becomes "", which indexOf finds in "X-Z" at position 0, so
		// accounts without a class also take the plain 7-digit branch.
		String classeConta = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CLASSE")).equals("")
				? ""
				: contaBancariaVO.asString("CLASSE");

		// Contas de classe X ou Z, ou sem classe, usam apenas o número de remessa com 7 dígitos
		if ("X-Z".indexOf(classeConta) > -1)
			nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
		else {
			JBoletoBean jBoletoBean = new JBoletoBean();

			// A configured own-number layout takes precedence over the built-in bank rules; when
			// ContaBancariaHelper rejects the layout, no number is built here.
			if ("S".equals(contaBancariaVO.asString("NOSSONUMATIVO"))) {
				ContaBancariaHelper contaHelper = new ContaBancariaHelper(contaBancariaVO);
				if (contaHelper.validaMontaNossoNum())
					nossoNumero = contaHelper.montaNossoNum(BigDecimal.valueOf(proxCodRemessa));
			} else {

				switch (codigoBanco) {
					case 237: // Bradesco
						// Wallet 19 with a convenio and an account listed in the parameter uses
						// wallet(2) + account convenio(4) + remittance(7); otherwise wallet(2) +
						// the first 4 digits of the agency + remittance(7). Example: wallet 9,
						// agency "1234-5", remittance 42 gives "0912340000042", then the check
						// digit, and the final trim keeps the last 12.
						if ((carteira == 19) && (convenio > 0) && contaBradescoUsaConvenio(contaBancaria)) {
							int convenioConta = contaBancariaVO.asInt("CONVENIO");
							nossoNumero = strZero(carteira, 2, descrCampos.get("CARTEIRA")) + strZero(convenioConta, 4, descrCampos.get("CONVENIO")) + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
						} else {
							String agencia = contaBancariaVO.asString("CODAGE");  // (3) + "-" + '9'(1 digito) ou tamanho = 5
							agencia = formatAgenciaConta(agencia, 5);
							nossoNumero = strZero(carteira, 2, descrCampos.get("CARTEIRA")) + agencia.substring(0, 4) + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
						}

						dvNossoNumero = String.valueOf(jBoletoBean.getModulo11_Bradesco(nossoNumero));

						nossoNumero = nossoNumero + dvNossoNumero;
						break;

					case 33: // Santander
						// A negative wallet is turned positive and flagged for the check-digit
						// routine; wallet 101 also allows a zero digit. The result is 12 digits
						// plus the digit.
						if (carteira < 0) {
							carteira = Math.abs(carteira);
							isCarteiraNegativa = true;
						}

						if (carteira == 101) {
							aceitaDigZero = true;
						}
						nossoNumero = strZero(proxCodRemessa, 12, false, descrCampos.get("NOSSONUMERO"));
						nossoNumero = nossoNumero + jBoletoBean.getModulo11_dv2(String.valueOf(nossoNumero), 9, isCarteiraNegativa, aceitaDigZero);
						break;

					case 104: // CAIXA
						// Wallets 24 and 14 give wallet + "000000" + 9-digit remittance + digit
						// (18 characters, trimmed to the last 12); wallets 80–82 give wallet + 8
						// digits + digit. 870 and 872 are tested before the generic "above 800"
						// rule.
						if ((carteira == 24) || (carteira == 14)) {
							nossoNumero = strZero(carteira, 2, descrCampos.get("CARTEIRA")) + "000000" + strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
							dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);

							nossoNumero = nossoNumero + dvNossoNumero;
						} else {
							if ((carteira == 80) || (carteira == 81) || (carteira == 82)) {
								nossoNumero = strZero(carteira, 2, descrCampos.get("CARTEIRA")) + strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));
								dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);

								nossoNumero = nossoNumero + dvNossoNumero;
							} else if (carteira == 870) {
								nossoNumero = "8000" + strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
								dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);

								nossoNumero = nossoNumero + dvNossoNumero;
							} else if(carteira == 872){
								nossoNumero = "8200" + strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
								dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);

								nossoNumero = nossoNumero + dvNossoNumero;
							} else if (carteira > 800) {
								nossoNumero = strZero(carteira, 3, descrCampos.get("CARTEIRA")) + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
								dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);

								nossoNumero = nossoNumero + dvNossoNumero;
							} else if (carteira == 12) {
								nossoNumero = "9" + strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
								dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);

								nossoNumero = nossoNumero + dvNossoNumero;
							} else {
								nossoNumero = strZero(proxCodRemessa, 10, false, descrCampos.get("NOSSONUMERO"));
								dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);

								nossoNumero = nossoNumero + dvNossoNumero;
							}
						}

						break;

					case 70: // Brasilia
						// "1" + numero de remessa (6 caracteres) + "070" + digito verificador calculado sobre "000" + agencia + conta + esse valor
						String agencia = contaBancariaVO.asString("CODAGE");
						String contaBco = contaBancariaVO.asString("CODCTABCO");
						// Example: remittance 42 gives "1000042070"; the check digit is computed
						// over "000", the 3-digit agency, the 7-digit account and this value.
						String nossoNumSemDigV = "1" + StringUtils.stringZero(proxCodRemessa, 6, false) + StringUtils.stringZero("70", 3);
						StringBuffer strCodigoBuff = new StringBuffer("000");
						strCodigoBuff.append(StringUtils.stringZero(agencia, 3));
						strCodigoBuff.append(StringUtils.stringZero(contaBco, 7));
						strCodigoBuff.append(nossoNumSemDigV);

						String strCodigo2 = strCodigoBuff.toString();
						nossoNumero = nossoNumSemDigV + jBoletoBean.getModulo_BancoBrasilia(strCodigo2);
						break;

					case 356: // Banco Real (ABN)
						// Bank 356 uses the 7-digit remittance with no check digit.
						nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
						break;

					case 341: // ITAU - usando JBoleto
						String codigo = "";
						// Wallets 126, 131, 146, 150 and 168 compute the digit over zeros + wallet
						// + number; other wallets use agency(4) + account(5) + wallet + number.
						// The result is wallet(3) + number(8) + digit, e.g. wallet 109 and
						// remittance 42 give "10900000042" plus the digit.
						nossoNumero = strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));
						String carteiraCom3Digitos = strZero(carteira, 3, descrCampos.get("CARTEIRA"));

						if ((carteira == 126) || (carteira == 131) || (carteira == 146) || (carteira == 150) || (carteira == 168))
							codigo = "000000000" + carteiraCom3Digitos + nossoNumero;
						else {
							String agencia_1 = contaBancariaVO.asString("CODAGE");
							String contaBco_1 = contaBancariaVO.asString("CODCTABCO");
							contaBco_1 = formatAgenciaConta(contaBco_1, 6);

							codigo = agencia_1.substring(0, 4) + contaBco_1.substring(0, 5) + carteiraCom3Digitos + nossoNumero;
						}

						// Com menos de 20 dígitos não é possível calcular o digito verificador
						if (codigo.length() < 20) {
							throw new Exception("Não foi possível gerar digito verificador para conta do Itaú. O código da agência deve possuir 3 digitos. Verifique o cadastro da conta.");
						}

						try {
							dvNossoNumero = jBoletoBean.getDv_Itau(codigo);
						} catch (NumberFormatException e) {
							throw new Exception("Não foi possível gerar digito verificador para conta do Itaú. Verifique o cadastro da conta.");
						}

						nossoNumero = carteiraCom3Digitos + nossoNumero + dvNossoNumero;
						break;

					case 1: // Bco do Brasil
						// Wallet 1835, or a 7-digit convenio with wallet 12/17/18/19, gives a
						// 10-digit remittance; 1621/1821 give convenio(8) + remittance(9), trimmed
						// to 12; 16/18 with modality 21 give 11 digits; otherwise convenio(6) +
						// remittance(5) + digit, e.g. 123456 and 42 give "12345600042" plus the
						// digit.
						int modalidadeCta = contaBancariaVO.asBigDecimalOrZero("MODALIDADE").intValue();

						if (carteira == 1835) {
							nossoNumero = strZero(proxCodRemessa, 10, false, descrCampos.get("NOSSONUMERO"));
							break;
						} else if ((convenio > 999999) && in(carteira, 12, 17, 18, 19)) {
							nossoNumero = strZero(proxCodRemessa, 10, false, descrCampos.get("NOSSONUMERO"));
							break;
						} else if ((in(carteira, 1621, 1821))) {
							// convenio mais 8 e remessa mais 9
							nossoNumero = strZero(convenio, 8, descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
							break;
						} else if ((in(carteira, 16, 18)) && (modalidadeCta == 21)) {
							nossoNumero = strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
							break;
						}

						nossoNumero = strZero(convenio, 6, descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 5, false, descrCampos.get("NOSSONUMERO"));
						dvNossoNumero = jBoletoBean.getModulo11_BancoBrasil(nossoNumero);
						nossoNumero = nossoNumero + dvNossoNumero;
						break;

					case 21: // BANESTES
						String agenciaBanestes = contaBancariaVO.asString("CODAGE");

						// Bank 21 uses an 8-digit remittance plus its check digit.
						String strCodigoBanestes = strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));
						dvNossoNumero = jBoletoBean.getModulo11_Banestes(strCodigoBanestes);
						nossoNumero = strCodigoBanestes + dvNossoNumero;
						break;

					case 41: // BANRISUL
						// Validated padding: a remittance longer than 8 digits stops numbering
						// instead of being cut.
						nossoNumero = strZero(proxCodRemessa, 8, descrCampos.get("NOSSONUMERO"));
						dvNossoNumero = jBoletoBean.getDivBanrisul(nossoNumero);
						nossoNumero = nossoNumero + dvNossoNumero;
						break;

					case 85: // Ailos (Cecred)
						// With the parameter on, only the 9-digit remittance is kept; otherwise
						// account(8) + remittance(9) is formed and the final trim keeps its last
						// 12 characters.
						if(MGECoreParameter.getParameterAsBoolean("fin.gravar.apenas.sequencial.nossonum.banco.cecred")){
							nossoNumero = strZero(proxCodRemessa, 9, descrCampos.get("NOSSONUMERO"));	
							break;
						}
						contaBco = contaBancariaVO.asString("CODCTABCO");
						nossoNumero = strZero(contaBco, 8, descrCampos.get("CODCTABCO")) + strZero(proxCodRemessa, 9, descrCampos.get("NOSSONUMERO"));
						break;
					case 748: // SICREDI
						// A zero convenio defaults to 7. The code is agency(4) + convenio(2) +
						// account(5) + two-digit current year + "2" + remittance(5); the own
						// number is its last 8 characters plus the check digit.
						if (convenio == 0)
							convenio = 7;
						String anoAtual = new SimpleDateFormat("yy").format(System.currentTimeMillis());
						String agenciaSic = contaBancariaVO.asString("CODAGE");
						contaBco = contaBancariaVO.asString("CODCTABCO");

						StringBuilder strCodigoSicredi = new StringBuilder(strZero(agenciaSic, 4, descrCampos.get("CODAGE")));
						strCodigoSicredi.append(strZero(convenio, 2, descrCampos.get("NUFIN")));
						strCodigoSicredi.append(strZero(contaBco, 5, descrCampos.get("CODCTABCO")));
						strCodigoSicredi.append(anoAtual);
						strCodigoSicredi.append("2");
						strCodigoSicredi.append(strZero(proxCodRemessa, 5, false, descrCampos.get("NOSSONUMERO")));
						strCodigo = strCodigoSicredi.toString();
						dvNossoNumero = jBoletoBean.getModulo11BanSicredi(strCodigo);
						nossoNumero = strCodigo.substring(strCodigo.length() - 8, strCodigo.length()) + dvNossoNumero;

						break;
					case 353: // Santander
						// Wallets from 10 up, except 101 and 102, compute the digit over 3 agency
						// digits + 6 account digits + 6 remittance digits; the others use 12
						// digits and the alternate digit routine.
						if (carteira < 0) {
							carteira = Math.abs(carteira);
							isCarteiraNegativa = true;
						}
						if ((carteira >= 10) && (carteira != 101) && (carteira != 102)) {
							String agenciaSantander = contaBancariaVO.asString("CODAGE");
							agenciaSantander = formatAgenciaConta(agenciaSantander, 4).substring(0, 3); // 3 primeiros dígitos sem o dígito verificador.
							contaBco = contaBancariaVO.asString("CODCTABCO");
							contaBco = strZero(contaBco, 8, descrCampos.get("CODCTABCO")).substring(0, 6); // Completa com zeros até 8 e usa somente os 6 primeiros.

							nossoNumero = strZero(proxCodRemessa, 6, false, descrCampos.get("NOSSONUMERO"));

							String calDig = agenciaSantander + contaBco + nossoNumero;

							nossoNumero = nossoNumero + jBoletoBean.getModulo11_Santander(calDig);
							break;
						} else {
							nossoNumero = strZero(proxCodRemessa, 12, false, descrCampos.get("NOSSONUMERO"));
							aceitaDigZero = (carteira == 101);
							nossoNumero = nossoNumero + jBoletoBean.getModulo11_dv2(String.valueOf(nossoNumero), 9, isCarteiraNegativa, aceitaDigZero);
							break;
						}
					case 399: // HSBC (Bamerindus)
						// Collection on presentation uses a fixed "000000" date in the digit with
						// type 5; wallet 8804 uses the due date as ddMMyy with type 4; 8805 a
						// fixed date with type 5; others give convenio(5) + remittance(5) plus a
						// digit.
						if (infoBoleto.isContraApresentacao()) {
							nossoNumero = strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
							dvNossoNumero = jBoletoBean.getDv_Hsbc(nossoNumero, String.valueOf(convenio), "000000", 5); // "000000" -> quer dizer contra-apresentação
							nossoNumero = nossoNumero + dvNossoNumero;
						} else if (carteira == 8804) {
							nossoNumero = strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));

							String dataVenc = new SimpleDateFormat("ddMMyy").format(finVO.asTimestamp("DTVENC"));
							if (infoBoleto.isCalcularPelaNatureza())
								dataVenc = "301299";

							dvNossoNumero = jBoletoBean.getDv_Hsbc(nossoNumero, String.valueOf(convenio), dataVenc, 4);
							nossoNumero = nossoNumero + dvNossoNumero;
						} else if (carteira == 8805) {
							nossoNumero = strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
							dvNossoNumero = jBoletoBean.getDv_Hsbc(nossoNumero, String.valueOf(convenio), "301299", 5);// Dia 30/12/1999
							nossoNumero = nossoNumero + dvNossoNumero;
						} else {
							nossoNumero = strZero(convenio, 5, descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 5, false, descrCampos.get("NOSSONUMERO"));

							dvNossoNumero = jBoletoBean.getDv_Bamerindus(nossoNumero);

							nossoNumero = nossoNumero + dvNossoNumero;
						}
						break;

					case 151: //BNB
						// The bank's extra information, derived by the bean from agency, account
						// and due date, is appended to the 7-digit remittance, and the result must
						// fit 10 digits.
						int modalidade = contaBancariaVO.asInt("CARTEIRA");
						agencia = contaBancariaVO.asString("CODAGE");

						String dvagencia = agencia.substring(agencia.length() - 1);
						agencia = formatAgenciaConta(agencia, 5).substring(0, 4);

						contaBco = contaBancariaVO.asString("CODCTABCO");


						String dvConta = contaBco.substring(contaBco.length() - 1);
						contaBco = strZero(contaBco, 7, descrCampos.get("CODCTABCO"));
						contaBco = strZero(modalidade, 2, descrCampos.get("CARTEIRA")) + " " + formatAgenciaConta(contaBco, 6);

						jBoletoBean.setValorBoleto(String.valueOf(0.0));
						jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

						jBoletoBean.setAgencia(agencia);
						jBoletoBean.setDvAgencia(dvagencia);
						jBoletoBean.setContaCorrente(contaBco);
						jBoletoBean.setDvContaCorrente(dvConta);

						nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
						jBoletoBean.setNossoNumero(nossoNumero);

						validaDadosBoleto(jBoletoBean, codigoBanco);

						nossoNumero = nossoNumero + jBoletoBean.getInformacaoBanco();
						nossoNumero = strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO"));
						break;

					case 707: //DAYCOVAL
						// Wallet(2) + remittance(11) + check digit is 14 characters; the final
						// trim keeps the last 12.
						strCodigo = StringUtils.stringZero(carteira, 2) + StringUtils.stringZero(proxCodRemessa, 11, false);
						dvNossoNumero = String.valueOf(jBoletoBean.getModulo11_Bradesco(strCodigo));

						nossoNumero = strCodigo + dvNossoNumero;
						break;

					case 409: // UNIBANCO - usando JBoleto
						// Wallet -20 is treated as 20 with the negative flag. Wallet 20 gives 11
						// digits plus a digit computed with a leading "0"; wallet 6 gives
						// convenio(1) + remittance(9) with two digits; other wallets give
						// convenio(6) + remittance(4) with two digits.
						if (carteira == -20) {
							carteira = 20;
							isCarteiraNegativa = true;
						}

						if (carteira == 20) {
							jBoletoBean.setNossoNumero(strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO")));
							nossoNumero = jBoletoBean.getNossoNumero() + jBoletoBean.getModulo11_dv2("0" + String.valueOf(jBoletoBean.getNossoNumero()), 9, isCarteiraNegativa);
							jBoletoBean.setNossoNumero(nossoNumero);
						} else if (carteira == 6) {   //UniBanco
							nossoNumero = strZero(convenio, 1, descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
							jBoletoBean.setNossoNumero(nossoNumero);
							String dv = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()), false);
							jBoletoBean.setNossoNumero("1" + nossoNumero + dv);
							String dv2 = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()), false);
							nossoNumero = nossoNumero + dv + dv2;
						} else {
							nossoNumero = strZero(convenio, 6, descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 4, false, descrCampos.get("NOSSONUMERO"));
							jBoletoBean.setNossoNumero(nossoNumero);
							String dv = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()), true);
							jBoletoBean.setNossoNumero("1" + nossoNumero + dv);
							String dv2 = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()), true);
							nossoNumero = nossoNumero + dv + dv2;
						}

						break;
					case 422: // Safra
						// The Safra check digit is computed on 8 digits. With wallet 9 or the
						// postal-code rule, a second digit over "09" + two-digit year + number is
						// saved both in the freshly loaded record and in the VO in hand.
						nossoNumero = strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));
						nossoNumero = nossoNumero + jBoletoBean.getModulo11_dv2(nossoNumero, 9, false);
						// Carteira 9 ou cálculo do Bradesco configurado: grava no financeiro o dígito Safra calculado pelo módulo 11 do Bradesco
						if ((carteira == 9) || usarCalcDigitoDoBradesco(BigDecimal.valueOf(infoBoleto.getCodParc()), BigDecimal.valueOf(contaBancaria))) {
							PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
							DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
							SimpleDateFormat sdf = new SimpleDateFormat("yy");
							String digSafra = jBoletoBean.getModulo11_Bradesco("09" + sdf.format(new Timestamp(System.currentTimeMillis())) + nossoNumero);
							financeiroVO.setProperty("DIGSAFRA", digSafra);
							persistentFinanceiro.setValueObject((EntityVO) financeiroVO);
							finVO.setProperty("DIGSAFRA", digSafra);
						}
						break;

					case 745:  // Citibank
						// Bank 745 gives 11 digits plus its check digit, 12 in total.
						nossoNumero = strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
						dvNossoNumero = jBoletoBean.getModulo11_Citibank(nossoNumero);

						nossoNumero = nossoNumero + dvNossoNumero;
						break;
					case 97://Sisprime
						// A client number is required; the own number is client(4) + remittance(6)
						// with no check digit.
						int numeroCliente = contaBancariaVO.asInt("NUMCLIENTE");
						if (numeroCliente == 0) {
							throw new Exception("Número do cliente não configurado para Conta bancária: " + contaBancariaVO.asInt("CODCTABCOINT") + ". Verifique o cadastro da conta.");
						}
						nossoNumero = strZero(numeroCliente, 4, descrCampos.get("NUMCLIENTE")) + StringUtils.stringZero(proxCodRemessa, 6);
						break;

					case 756: //Bancoob
						// The agency is cut to 4 digits when it is longer or hyphenated. The digit
						// covers agency(4) + convenio(10) + remittance(7), while only
						// remittance(7) + digit is kept.
						agencia = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CODAGE"));
						if (agencia.length() > 4 || agencia.contains("-")) {
							agencia = formatAgenciaConta(agencia, 5).substring(0, 4);
						}
						strCodigo = strZero(agencia, 4, descrCampos.get("CODAGE"));
						strCodigo = strCodigo + strZero(convenio, 10, descrCampos.get("NUFIN"));
						strCodigo = strCodigo + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));

						dvNossoNumero = jBoletoBean.getModulo11_Bancoob(strCodigo);

						nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO")) + dvNossoNumero;
						break;
					default:

						// Banks without a rule stop numbering and name the account, so no slip
						// goes out with an empty number.
						throw new Exception("Calculo de nosso número não implementado para o banco '" + codigoBanco + "'. Conta bancária: " + contaBancariaVO.asInt("CODCTABCOINT"));
				}
			}
		}
		// O nosso número fica limitado aos seus 12 últimos dígitos
		if (nossoNumero.length() >= 12) {
			int qtdCaracteresMaximaNossoNumero = 12;
			nossoNumero = nossoNumero.substring(nossoNumero.length() - qtdCaracteresMaximaNossoNumero, nossoNumero.length());
		}

		// The account recorded is the queue's account when a queue was used, otherwise the
		// context's account; verificarContaBoleto may copy it into the record.
		boleto.setCodContaUtilizada(new BigDecimal(contaBancaria));
		boleto.setNossoNumero(nossoNumero);
		return proxCodRemessa;
	}

	/**
	 * Método que informará se um valor está presente em um vetor.
	 * 
	 * @param agulha Valor que será procurado dentro do vetor.
	 * @param palheiro Vetor com inteiros sem limites que serão procurados.
	 * @return Verdadeiro se o valor de agulha for igual a um dos valores dentro do
	 *         palheiro.
	 */
	private static boolean in(final Integer agulha, final Integer... palheiro) {
		// Uses Objects.equals, so in(18, 12, 17, 18, 19) is true and a null value matches only a
		// null candidate.
		for (final Integer num : palheiro)
			if (Objects.equals(agulha, num))
				return true;

		return false;
	}

	/**
	 * Método que retornara o valor inserido em uma string, acompanhado de zeros a
	 * esquerda. Este método irá validar se o tamanho recebido por parâmetro é menor
	 * que o valor inserido, lançando uma exceção caso for verdadeiro.
	 * 
	 * @param value Valor que será inseridos zeros a esquerda.
	 * @param width Tamanho da string que deverá ser retornada.
	 * @param descrCampo descrição do campo
	 * @return String com o tamanho inserido e acompanhado de zeros.
	 * @throws Exception Caso o tamanho de width seja menor que o valor de value.
	 */
	private static String strZero(final Object value, final int width, final String descrCampo) throws Exception {
		return strZero(value, width, true, descrCampo);
	}

	/**
	 * Método que retornará o valor inserido em uma string, acompanhado de zeros a
	 * esquerda. Este método validará, de acordo com o parâmetro validarTamanho,
	 * se irá validar o tamanho do valor recebido, e caso verdadeiro, irá validar
	 * se o tamanho recebido por parãmetro é menor que o valor inserido, lançando
	 * uma exceção caso for verdadeiro. Caso validarTamanho for falso, ele apenas
	 * retornará os valores finais da string.
	 * 
	 * @param value           Valor que será inseridos zeros a esquerda.
	 * @param width           Tamanho da string que deverá ser retornada.
	 * @param validarTamanho  Flag que definirá se o método irá validar o tamanho do
	 *                        valor em relação ao tamanho do width.
	 * @param descrCampo descrição do campo
	 * @return String com o tamanho inserido e acompanhado de zeros.
	 * @throws Exception Caso o tamanho de width seja menor que o valor de value.
	 */
	private static String strZero(Object value, final int width, boolean validarTamanho, String descrCampo) throws Exception {
		// Example: ("123", 5) gives "00123"; ("1234567", 5) with validation throws "Valor do campo
		// Conta [1234567] maior que o número permitido: 99999" when labelled "Conta", and without
		// validation gives "34567".
		String valstr = (value == null ? "" : value.toString());

		if (String.valueOf(valstr).length() > width) {
			if (validarTamanho) {
				StringBuilder sb = new StringBuilder();
				sb.append("Valor ");
				if (descrCampo != null) {
					sb.append("do campo " + descrCampo + " [" + value + "]");
				}
				else {
					sb.append(value);
				}
				sb.append(" maior que o número permitido: " + StringUtils.replicate("9", width));
				throw new Exception(sb.toString());
			} else {
				value = valstr.substring(valstr.length() - width);
			}
		}

		return StringUtils.stringZero(value, width);
	}

	/**
	 * Quando a validação de CEPs está ativa, retorna verdadeiro se o parceiro não
	 * estiver em nenhuma faixa de CEP cadastrada para a conta bancária.
	 */
	private static boolean usarCalcDigitoDoBradesco(BigDecimal codParc, BigDecimal contaBancaria) throws Exception {
		// Runs BoletoHelper_queRangeCeps.sql for the partner and account; true means the parameter
		// is on and the query found no row.
		boolean validarCeps = (Boolean) MGECoreParameter.getParameter("fin.validar.ceps.boletas.banco.safra");
		boolean result = false;
		if (validarCeps) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				NativeSql queRangeCeps = new NativeSql(jdbc);
				queRangeCeps.loadSql(BoletoHelper.class, "BoletoHelper_queRangeCeps.sql");
				queRangeCeps.setNamedParameter("CODPARC", codParc);
				queRangeCeps.setNamedParameter("CODCTABCOINT", contaBancaria);
				ResultSet rs = queRangeCeps.executeQuery();
				if (!rs.next()) {
					result = true;
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return result;
	}

	/**
	 * Método que retorna o número da modalidade para o código de carteira inserido.
	 * A verificação é responsável por verificar a carteira em todos os bancos,
	 * utilizando apenas a ordem numérica com os bancos, sem padrão entre as
	 * carteiras.
	 * 
	 * @param carteira Código da carteira numérica para a identificação da modalidade.
	 * @return Número da modalidade, conforme o implementado nos leiautes dos bancos,
	 *         podendo retornar de 0 a 9, com os campos padrões inseridos diretamente 
	 *         em suas tratativas, enquanto os não implementados, retornará apenas zero, 
	 *         como código de modalidade.
	 */
	private static int getModalidade(int carteira) {
		// Example: wallet 13 gives 3 and 18 gives 8; any wallet not listed gives 0.
		int modalidade = 0;
		
		if (carteira == 1)
			modalidade = 1;
		if (carteira == 4)
			modalidade = 4;
		if (carteira == 9)
			modalidade = 9;
		if(carteira == 13)
			modalidade = 3;
		if(carteira == 16)
			modalidade = 6;
		if(carteira == 17)
			modalidade = 7;
		if(carteira == 18)
			modalidade = 8;

		return modalidade;
	}

    /**
     * Derives barcode and typeable line into the slip. The own number is read from the record's
     * NOSSONUM, not from the slip, so callers must write it to the VO first. The value is the
     * group total when set, otherwise the record's own total.
     */
    public static BoletoHelper.Boleto calcularLinDigitavelCodBarra(InfoBoleto infoBoleto, BoletoHelper.Boleto boleto) throws Exception {

        DynamicVO contaBancariaVO = infoBoleto.getContaBancariaVO();
        DynamicVO finVO = infoBoleto.getFinVO();

        int codigoParceiro = infoBoleto.getCodParc();

        double curValorBoleto = 0.0;

        if (infoBoleto.getVlrTotBoleto() == null) {
            JdbcWrapper jdbc = null;

            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();

                curValorBoleto = BigDecimalUtil.getValueOrZero(getTotDupl(jdbc.getConnection(), finVO.asBigDecimal("NUFIN")))
                    .doubleValue();
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }

            // With the civil-module parameter off, the exchange variation is removed from the
            // record total, e.g. 1050 with variation 50 gives 1000.
            boolean usaMeldariaCivil = (boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");

            if (!usaMeldariaCivil) {
                curValorBoleto -= finVO.asDouble("VLRVARCAMBIAL");
            }
        } else {
            curValorBoleto = infoBoleto.getVlrTotBoleto().doubleValue();
        }

        String classe = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CLASSE"));
        String nossoNumero = StringUtils.getNullAsEmpty(finVO.asString("NOSSONUM")).replaceAll("-", "");
        String codigoAgencia = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CODAGE")).replaceAll("-", "");
        String contaBanco = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CODCTABCO")).replaceAll("-", "");
        // Passing 0 skips the record-based convenio rules in getConvenio.
        long convenio = infoBoleto.getConvenio(0);

        int carteira = contaBancariaVO.asInt("CARTEIRA");

        // Cash accounts (class X or Z) cannot issue slips; an empty class also matches because
        // indexOf("") is 0.
        if ("X-Z".indexOf(classe) > -1) {
            throw new Exception("Não é possível geração de boleto para contas do tipo \n" + "Caixa-Tesouraria ou Caixa-PDV");
        }

        JBoletoBean jBoletoBean = new JBoletoBean();

        int codigoBanco = contaBancariaVO.asInt("CODBCO");

        // A configured typeable-line layout replaces the per-bank rules, and the bank switch below
        // is skipped entirely.
        if ("S".equals(contaBancariaVO.asString("LINHADIGATIVO"))) {
            linhaDigitavelConfigurada(nossoNumero, jBoletoBean, curValorBoleto, contaBancariaVO, finVO.asTimestamp("DTVENC"));
        } else {
            switch (codigoBanco) {
                case 1:// ====== BANCO DO BRASIL S A - 001
                    // "X" in the account becomes "0" and the account is padded to 9 digits; the
                    // agency drops its last character, e.g. "1234-5" becomes "12345" and then
                    // "1234".
                    contaBanco = BoletoHelper.strZero(StringUtils.replaceString(contaBanco.toUpperCase(), "X", "0"), 9, descrCampos.get("CODCTABCO"));

                    int modalidadeCta = contaBancariaVO.asBigDecimalOrZero("MODALIDADE").intValue();

                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setAgencia(BoletoHelper.formatAgenciaConta(codigoAgencia.substring(0, codigoAgencia.length() - 1), 4));
                    jBoletoBean.setContaCorrente(formatAgenciaConta(contaBanco, 8));

                    // The wallet chooses the free-field type: 1835 and 7-digit convenios use type
                    // 1 with a 10-digit number; 1621/1821 use type 2 with wallet 21 and the
                    // partner code; 16/18 with modality 21 use type 4; the rest use type 3 with 11
                    // digits.
                    if (carteira == 1835) {
                        jBoletoBean.setTipoCampoLivre(1);
                        jBoletoBean.setCarteira(strZero(String.valueOf(18), 2, descrCampos.get("CARTEIRA")));
                        jBoletoBean.setNumConvenio(StringUtils.padl(contaBancariaVO.asLong("CONVENIO"), 7));
                        jBoletoBean.setNossoNumero(nossoNumero.length() >= 10 ? nossoNumero.substring(0, 10)
                            : strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO")));
                    } else if ((contaBancariaVO.asInt("CONVENIO") > 999999) && in(carteira, 17, 18, 12, 19)) {
                        jBoletoBean.setTipoCampoLivre(1);
                        jBoletoBean.setCarteira(BoletoHelper.strZero(String.valueOf(carteira), 2, descrCampos.get("CARTEIRA")));
                        jBoletoBean.setNumConvenio(StringUtils.padl(contaBancariaVO.asLong("CONVENIO"), 7));
                        jBoletoBean.setNossoNumero(nossoNumero.length() >= 10 ? nossoNumero.substring(0, 10)
                            : BoletoHelper.strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO")));

                    } else if (BoletoHelper.in(carteira, 1621, 1821)) {
                        jBoletoBean.setTipoCampoLivre(2);
                        jBoletoBean.setCarteira(BoletoHelper.strZero(String.valueOf(21), 2, descrCampos.get("CARTEIRA")));
                        jBoletoBean.setNumConvenio(StringUtils.padl(contaBancariaVO.asLong("CONVENIO"), 6));
                        jBoletoBean.setCodCliente(BoletoHelper.strZero(codigoParceiro, 8, descrCampos.get("CODPARC")).substring(0, 5));
                        jBoletoBean.setNossoNumero(nossoNumero);
                    } else if (BoletoHelper.in(carteira, 16, 18) && (modalidadeCta == 21)) {
                        jBoletoBean.setTipoCampoLivre(4);

                        jBoletoBean.setNumConvenio(String.valueOf(convenio));
                        jBoletoBean.setCarteira(BoletoHelper.strZero(String.valueOf(carteira), 2, descrCampos.get("CARTEIRA")));
                        jBoletoBean.setNossoNumero(String.valueOf(StringUtils.getNullAsEmpty(convenio)) + nossoNumero);
                    } else {

                        jBoletoBean.setTipoCampoLivre(3);
                        jBoletoBean.setCarteira(BoletoHelper.strZero(String.valueOf(carteira), 2, descrCampos.get("CARTEIRA")));
                        jBoletoBean.setNossoNumero(nossoNumero.length() >= 11 ? nossoNumero.substring(0, 11)
                            : BoletoHelper.strZero(nossoNumero, 11, descrCampos.get("NOSSONUMERO")));
                    }

                    break;

                case 21: // BANCO BANESTES - 021

                    jBoletoBean.setAgencia(codigoAgencia);
                    jBoletoBean.setContaCorrente(BoletoHelper.strZero(contaBanco, 11, descrCampos.get("CODCTABCO")));

                    // A null wallet defaults to 2 before being padded to one digit.
                    if (contaBancariaVO.getProperty("CARTEIRA") == null)
                        carteira = 2;

                    jBoletoBean.setCarteira(BoletoHelper.strZero(Math.abs(carteira), 1, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setNossoNumero(BoletoHelper.strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO")));
                    jBoletoBean.setNumConvenio(String.valueOf(convenio));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 33: //// BANCO SANTANDER S A - 033
                    jBoletoBean.setAgencia(codigoAgencia);
                    jBoletoBean.setContaCorrente(contaBanco);
                    jBoletoBean.setCarteira(BoletoHelper.strZero(Math.abs(carteira), 3, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setCodCliente(BoletoHelper.strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
                    jBoletoBean.setIos("0");
                    jBoletoBean.setNossoNumero(BoletoHelper.strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

                    break;

                case 41:

                    jBoletoBean
                        .setAgencia(BoletoHelper.strZero(BoletoHelper.formatAgenciaConta(codigoAgencia, 4), 4, false, descrCampos.get("CODAGE")));
                    jBoletoBean.setNumConvenio(BoletoHelper.strZero(convenio, 7, false, descrCampos.get("CONVENIO")));

                    // The last two characters of the stored number are dropped before padding to
                    // 8.
                    jBoletoBean.setNossoNumero(
                        BoletoHelper.strZero(StringUtils.left(nossoNumero, nossoNumero.length() - 2), 8, descrCampos.get("NOSSONUMERO")));
                    jBoletoBean.setContaCorrente(BoletoHelper.strZero(contaBanco, 8, false, descrCampos.get("CODCTABCO")));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));

                    break;
                case 70:// ====== BANCO DE BRASILIA - 070

                    jBoletoBean.setNossoNumero(nossoNumero);
                    jBoletoBean.setAgencia(codigoAgencia);
                    jBoletoBean.setContaCorrente(StringUtils.stringZero(contaBanco, 7));

                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setNumConvenio(String.valueOf(convenio));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

                    break;

                case 104:// ====== CAIXA ECONOMICA FEDERAL - 104
                    String agencia = formatAgenciaConta(contaBancariaVO.asString("CODAGE"), 4);

                    String contaCed = contaBancariaVO.asString("CODCTABCO");
                    String contaCedDac = contaCed.substring(contaCed.length() - 1);
                    contaCed = formatAgenciaConta(contaBancariaVO.asString("CODCTABCO"), 8);

                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

                    // Wallets 14 and 24 use fixed agency and operation values, with a digit over
                    // convenio, agency, operation and the 9-digit number; the other wallet groups
                    // map convenio and account into operation and agency fields differently.
                    if (carteira == 14) {

                        jBoletoBean.setNossoNumero(strZero(convenio, 7, descrCampos.get("NOSSONUMERO")));
                        jBoletoBean.setAgencia("0001");
                        jBoletoBean.setCodigoOperacao("0004");

                        if (nossoNumero.length() >= 10) {
                            nossoNumero = nossoNumero.substring(nossoNumero.length() - 10, nossoNumero.length());
                            nossoNumero = nossoNumero.substring(0, 9);
                        }

                        jBoletoBean.setCodigoFornecidoAgencia(nossoNumero + jBoletoBean
                            .getModulo11_Hsbc(jBoletoBean.getNossoNumero() + jBoletoBean.getAgencia() + "0004" + nossoNumero));
                    } else if (carteira == 24) {

                        jBoletoBean.setNossoNumero(strZero(convenio, 7, descrCampos.get("NOSSONUMERO")));
                        jBoletoBean.setAgencia("0002");
                        jBoletoBean.setCodigoOperacao("0004");

                        if (nossoNumero.length() >= 10) {
                            nossoNumero = nossoNumero.substring(nossoNumero.length() - 10, nossoNumero.length());
                        }

                        nossoNumero = nossoNumero.substring(0, 9);

                        jBoletoBean.setCodigoFornecidoAgencia(nossoNumero + jBoletoBean
                            .getModulo11_Hsbc(jBoletoBean.getNossoNumero() + jBoletoBean.getAgencia() + "0004" + nossoNumero));
                    }

                    else if ((carteira == 80) || (carteira == 81) || (carteira == 82)) {
                        jBoletoBean.setNossoNumero(substring(nossoNumero, 10));
                        jBoletoBean.setAgencia(agencia);
                        jBoletoBean.setCodigoOperacao("870");
                        jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));
                        jBoletoBean.setCodigoFornecidoAgencia(strZero(convenio, 8, descrCampos.get("NOSSONUMERO")));
                    } else if ((carteira == 870) || (carteira == 872)) {
                        jBoletoBean.setNossoNumero(strZero(convenio, 5, descrCampos.get("NOSSONUMERO")));
                        jBoletoBean.setAgencia(agencia);
                        jBoletoBean.setCodigoOperacao(strZero(carteira, 3, descrCampos.get("CARTEIRA")) + "00");

                        if (nossoNumero.length() >= 11) {
                            nossoNumero = nossoNumero.substring(0, 11);
                        }

                        jBoletoBean.setCodigoFornecidoAgencia(nossoNumero);
                    } else if (carteira == 908) {
                        jBoletoBean.setNossoNumero(nossoNumero.substring(0, 10));
                        jBoletoBean.setAgencia(agencia);
                        jBoletoBean.setCodigoOperacao("870");
                        jBoletoBean.setCodigoFornecidoAgencia(strZero(convenio, 8, descrCampos.get("CONVENIO")));
                    } else if (carteira > 800) {
                        jBoletoBean.setNossoNumero(nossoNumero.substring(0, 10));
                        jBoletoBean.setAgencia(agencia);
                        jBoletoBean.setCodigoOperacao(strZero(convenio, 3, descrCampos.get("CONVENIO")));
                        contaCed = strZero(contaBancariaVO.asString("CODCTABCO"), 9, descrCampos.get("CODCTABCO"));
                        contaCed = contaCed.substring(0, 8);
                        jBoletoBean.setCodigoFornecidoAgencia(contaCed);
                    } else if (carteira == 12) {
                        // Wallet 12 refuses values above 9,999,999.99 and drops the convenio's
                        // last digit before padding it to 8.
                        if (curValorBoleto > 9999999.99) {
                            throw new Exception("Valor nominal do documento não poderá exceder \n" + "R$ 9.999.999,99.");
                        }
                        jBoletoBean.setNossoNumero(nossoNumero.substring(0, 10));
                        jBoletoBean.setAgencia(agencia);
                        jBoletoBean.setCodigoOperacao("870");

                        String convenioSemDV = String.valueOf(convenio);
                        convenioSemDV = convenioSemDV.substring(0, convenioSemDV.length() - 1);

                        jBoletoBean.setCodigoFornecidoAgencia(strZero(convenioSemDV, 8, descrCampos.get("CONVENIO")));
                    } else {
                        jBoletoBean.setNossoNumero("1" + strZero(convenio, 6, descrCampos.get("NOSSONUMERO")));
                        jBoletoBean.setAgencia("9");
                        jBoletoBean.setCodigoOperacao("000000");
                        jBoletoBean.setCodigoFornecidoAgencia(nossoNumero);
                    }

                    break;

                case 151:// ===== BANCO NOSSA CAIXA S A - 151
                    // Account field is modality + "0" + first 6 digits. The own number keeps the 7
                    // characters before the last one, e.g. "0000123456" gives "0012345".
                    int modalidade = getModalidade(contaBancariaVO.asInt("CARTEIRA"));
                    agencia = contaBancariaVO.asString("CODAGE");
                    String agenciaDac = agencia.substring(agencia.length() - 1);

                    agencia = formatAgenciaConta(agencia, 5).substring(0, 4);
                    contaCed = contaBancariaVO.asString("CODCTABCO");
                    contaCedDac = contaCed.substring(contaCed.length() - 1);

                    contaCed = strZero(contaCed, 7, descrCampos.get("CODCTABCO")).substring(0, 6);
                    contaCed = modalidade + "0" + contaCed;

                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

                    jBoletoBean.setAgencia(agencia);
                    jBoletoBean.setDvAgencia(agenciaDac);

                    jBoletoBean.setContaCorrente(contaCed);
                    jBoletoBean.setDvContaCorrente(contaCedDac);

                    if (nossoNumero.length() >= 8) {
                        nossoNumero = nossoNumero.substring(nossoNumero.length() - 8, nossoNumero.length() - 1);
                    }

                    jBoletoBean.setNossoNumero(nossoNumero);

                    break;

                case 237:// ===== BRADESCO - 237

                    // The last character of agency and account is taken as the check digit; the
                    // first 4 and 7 characters are the values.
                    agenciaDac = codigoAgencia.substring(codigoAgencia.length() - 1);
                    jBoletoBean.setDvAgencia(agenciaDac);
                    agencia = formatAgenciaConta(codigoAgencia, 5);
                    jBoletoBean.setAgencia(agencia.substring(0, 4));
                    contaCedDac = contaBanco.substring(contaBanco.length() - 1);
                    jBoletoBean.setDvContaCorrente(contaCedDac);
                    contaCed = formatAgenciaConta(contaBanco, 8);
                    jBoletoBean.setContaCorrente(contaCed.substring(0, 7));
                    jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setNossoNumero(substring(nossoNumero, 11));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 341://// ====== BANCO ITAU S/A - 341

                    agenciaDac = contaBancariaVO.asString("CODAGE");
                    agencia = formatAgenciaConta(agenciaDac, 4);

                    // The account is parsed as an integer, which drops leading zeros before its
                    // last digit is taken.
                    contaCed = Integer.valueOf(contaBancariaVO.asString("CODCTABCO")).toString();
                    contaCedDac = contaCed.substring(contaCed.length() - 1);

                    contaCed = formatAgenciaConta(contaCed, 6);

                    jBoletoBean.setAgencia(agencia);
                    jBoletoBean.setDvContaCorrente(contaCedDac);
                    jBoletoBean.setContaCorrente(contaCed);

                    jBoletoBean.setNossoNumero(nossoNumero);
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 353:// ====== SANTANDER - 353

                    jBoletoBean.setCarteira(BoletoHelper.strZero(Math.abs(carteira), 3, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setCodCliente(BoletoHelper.strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
                    jBoletoBean.setIos("0");
                    jBoletoBean.setNossoNumero(BoletoHelper.strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 356:// === BANCO REAL S.A - 356
                    agenciaDac = contaBancariaVO.asString("CODAGE");
                    agencia = formatAgenciaConta(agenciaDac, 4);

                    contaCed = contaBancariaVO.asString("CODCTABCO");
                    contaCedDac = contaCed.substring(contaCed.length() - 1);
                    contaCed = formatAgenciaConta(contaBancariaVO.asString("CODCTABCO"), 7);

                    jBoletoBean.setAgencia(agencia);
                    jBoletoBean.setContaCorrente(contaCed);
                    jBoletoBean.setDvContaCorrente(contaCedDac);

                    jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setNossoNumero(nossoNumero);

                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 409: // ===== BANCO UNIBANCO - 409
                    agenciaDac = contaBancariaVO.asString("CODAGE");
                    agencia = formatAgenciaConta(agenciaDac, 5);

                    contaCed = contaBancariaVO.asString("CODCTABCO");
                    contaCedDac = contaCed.substring(contaCed.length() - 1);
                    contaCed = formatAgenciaConta(contaBancariaVO.asString("CODCTABCO"), 7);

                    jBoletoBean.setAgencia(agencia);
                    jBoletoBean.setContaCorrente(contaCed);
                    jBoletoBean.setDvContaCorrente(contaCedDac);

                    jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));

                    // Wallet 20 or -20 uses free-field type 1 with the convenio as client; others
                    // use type 2 with the due date as yyMMdd in the client field.
                    if ((carteira == 20) || (carteira == -20)) {
                        jBoletoBean.setTipoCampoLivre(1);
                        jBoletoBean.setNossoNumero(nossoNumero);
                        jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
                        jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                        jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    } else {
                        jBoletoBean.setTipoCampoLivre(2);
                        jBoletoBean.setNossoNumero(nossoNumero);
                        jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                        jBoletoBean.setCodCliente(new SimpleDateFormat("yyMMdd").format(finVO.asTimestamp("DTVENC")));
                        jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

                    }

                    break;

                case 707:
                    jBoletoBean.setAgencia(StringUtils.stringZero(codigoAgencia, 5).substring(0, 4));
                    jBoletoBean.setCarteira(StringUtils.stringZero(carteira, 2));
                    jBoletoBean.setNossoNumero(StringUtils.left(nossoNumero, 11));
                    jBoletoBean.setContaCorrente(StringUtils.left(StringUtils.stringZero(contaBanco, 8), 7));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 399: // ==== HSBC BANK BRASIL S.A - 399
                    // Collection on presentation accepts only wallet 1 and uses value 0 and no due
                    // date; it and wallets 8804 and 8805 drop the last 3 characters of the stored
                    // number.
                    if (infoBoleto.isContraApresentacao()) {
                        if (contaBancariaVO.asInt("CARTEIRA") != 1)
                            throw new Exception(
                                "Carteira [ " + contaBancariaVO.asInt("CARTEIRA") + " ] não implementada para contra apresentação." +
                                    " Carteira esperada: 1");
                        jBoletoBean.setValorBoleto("0");
                        jBoletoBean.setDataVencimento("");
                        jBoletoBean.setTipoCampoLivre(4);
                        nossoNumero = nossoNumero.substring(0, nossoNumero.length() - 3);
                        jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
                        jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
                    } else {
                        jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                        jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                        if (contaBancariaVO.asInt("CARTEIRA") == 8804) {
                            jBoletoBean.setTipoCampoLivre(1);
                            nossoNumero = nossoNumero.substring(0, nossoNumero.length() - 3);
                            jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
                            jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
                        } else if (contaBancariaVO.asInt("CARTEIRA") == 8805) {
                            nossoNumero = nossoNumero.substring(0, nossoNumero.length() - 3);
                            jBoletoBean.setTipoCampoLivre(2);
                            jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
                            jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
                            jBoletoBean.setNumConvenio(strZero(convenio, 7, descrCampos.get("CONVENIO")));
                        } else {
                            agencia = formatAgenciaConta(contaBancariaVO.asString("CODAGE"), 4);
                            jBoletoBean.setTipoCampoLivre(3);
                            jBoletoBean.setAgencia(agencia);
                            jBoletoBean.setContaCorrente(strZero(contaBanco, 7, descrCampos.get("CODCTABCO")));
                            jBoletoBean.setNossoNumero(nossoNumero);
                        }
                    }
                    break;

                case 422:// ===== SAFRA - 422

                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    // Wallet 9 or the postal-code rule lays the slip out for bank 237, using the
                    // beneficiary agency and account when set and fixed values otherwise;
                    // codigoBanco is switched so validation uses that bank.
                    if ((carteira == 9) || (usarCalcDigitoDoBradesco(BigDecimal.valueOf((long) codigoParceiro),
                        contaBancariaVO.asBigDecimal("CODCTABCOINT")))) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yy");

                        if ((contaBancariaVO.asInt("CODAGEBENEF") != 0) && (contaBancariaVO.asInt("CODCTABENEF") != 0)) {
                            jBoletoBean
                                .setAgencia(strZero(contaBancariaVO.asInt("CODAGEBENEF"), 4, descrCampos.get("CODAGEBENEF")));
                            jBoletoBean.setCarteira("09");
                            jBoletoBean.setNossoNumero(sdf.format(new Timestamp(System.currentTimeMillis())) + substring(nossoNumero, 9));
                            jBoletoBean.setContaCorrente(
                                strZero(contaBancariaVO.asInt("CODCTABENEF"), 7, descrCampos.get("CODCTABENEF")));
                        } else {
                            jBoletoBean.setAgencia("3114");
                            jBoletoBean.setCarteira("09");
                            jBoletoBean.setNossoNumero(sdf.format(new Timestamp(System.currentTimeMillis())) + substring(nossoNumero, 9));
                            jBoletoBean.setContaCorrente("0176300");
                        }

                        codigoBanco = 237;
                    } else if (carteira == 6) {
                        jBoletoBean.setAgencia(strZero(convenio, 6, descrCampos.get("CONVENIO")));
                        jBoletoBean.setContaCorrente(strZero(0, 8, descrCampos.get("CARTEIRA")));
                        jBoletoBean.setNossoNumero(substring(nossoNumero, 9));
                        jBoletoBean.setCarteira("4");
                    } else {
                        jBoletoBean.setAgencia(strZero(contaBancariaVO.asString("CODAGE"), 5, descrCampos.get("CODAGE")));
                        jBoletoBean.setContaCorrente(strZero(contaBancariaVO.asString("CODCTABCO"), 9, descrCampos.get("CODCTABCO")));
                        jBoletoBean.setNossoNumero(substring(nossoNumero, 9));
                        jBoletoBean.setCarteira(StringUtils.right(carteira, 1));
                    }

                    break;

                case 745:

                    jBoletoBean.setAgencia(codigoAgencia);
                    jBoletoBean.setContaCorrente(contaBanco);
                    jBoletoBean.setCarteira(BoletoHelper.strZero(Math.abs(carteira), 3, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setNossoNumero(BoletoHelper.strZero(nossoNumero, 12, descrCampos.get("NOSSONUMERO")));
                    jBoletoBean.setNumConvenio(BoletoHelper.strZero(convenio, 9, descrCampos.get("CONVENIO")));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 85:

                    // The remittance comes from the context, or from the last 4 characters of the
                    // stored number, and is rebuilt as account(8) + remittance(9).
                    String proxCodRemessa = (infoBoleto.getNumRemessa() > 0) ? String.valueOf(infoBoleto.getNumRemessa())
                        : nossoNumero.substring(nossoNumero.length() - 4, nossoNumero.length());

                    nossoNumero = strZero(contaBanco, 8, descrCampos.get("CODCTABCO"))
                        + strZero(proxCodRemessa, 9, descrCampos.get("NOSSONUMERO"));

                    jBoletoBean.setContaCorrente(strZero(contaBanco, 8, descrCampos.get("CODCTABCO")));
                    jBoletoBean.setCarteira(strZero(Math.abs(carteira), 2, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setNossoNumero(strZero(nossoNumero, 17, descrCampos.get("NOSSONUMERO")));
                    jBoletoBean.setNumConvenio(strZero(convenio, 6, descrCampos.get("CONVENIO")));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));

                    break;

                case 748:// ======   SICREDI - 748                   

                    agencia = contaBancariaVO.asString("CODAGE");
                    contaCed = contaBancariaVO.asString("CODCTABCO");

                    // A zero convenio defaults to 7, as in numbering; wallet 1 uses free-field
                    // type 1 and all others type 3.
                    if (convenio == 0)
                        convenio = 7;

                    if (carteira == 1) {
                        jBoletoBean.setTipoCampoLivre(1);
                    } else {
                        jBoletoBean.setTipoCampoLivre(3);
                    }

                    String strConvenio = String.valueOf(convenio);

                    jBoletoBean.setCarteira(String.valueOf(carteira));
                    jBoletoBean.setNossoNumero(nossoNumero.substring(0, 9));
                    jBoletoBean.setAgencia(strZero(agencia, 4, descrCampos.get("CODAGE")));
                    jBoletoBean.setNumConvenio(strZero(strConvenio, 2, descrCampos.get("NUFIN")));
                    jBoletoBean.setContaCorrente(strZero(contaCed, 5, descrCampos.get("CODCTABCO")));

                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 756:// ======   SICOOB - 756

                    // An empty installment number defaults to "001".
                    String nroParcelas = finVO.asString("DESDOBRAMENTO");

                    if (StringUtils.isEmpty(nroParcelas)) {
                        jBoletoBean.setNroParcelas("001");
                    } else {
                        jBoletoBean.setNroParcelas(nroParcelas);
                    }

                    if ((codigoAgencia.length() > 4) || (codigoAgencia.contains("-"))) {
                        codigoAgencia = formatAgenciaConta(codigoAgencia, 5).substring(0, 4);
                    }

                    jBoletoBean.setAgencia(strZero(codigoAgencia, 4, descrCampos.get("CODAGE")));
                    jBoletoBean.setContaCorrente(contaBanco);
                    jBoletoBean.setCarteira(strZero(Math.abs(carteira), 1, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setNossoNumero(nossoNumero);
                    jBoletoBean.setNumConvenio(strZero(convenio, 7, descrCampos.get("CONVENIO")));

                    BigDecimal modalidadeBigDec = contaBancariaVO.asBigDecimalOrZero("MODALIDADE");
                    jBoletoBean.setModalidade(modalidadeBigDec == null ? "02"
                        : strZero(modalidadeBigDec, 2, descrCampos.get("MODALIDADE")));

                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

                    break;

                case 97:

                    jBoletoBean.setNossoNumero(nossoNumero);
                    jBoletoBean.setCarteira(StringUtils.stringZero(carteira, 2));

                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setNumConvenio(String.valueOf(convenio));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

                    break;

                default:

                    throw new Exception("Linha digitável não implementada para o banco '" + codigoBanco + "'");

            } // end switch band
            // Constructing JBoleto processes the filled bean; the barcode and line are then read
            // from the bean.
            validaDadosBoleto(jBoletoBean, codigoBanco);
        }

        boleto.setCodBarra(jBoletoBean.getCodigoBarras());
        boleto.setLinhaDigitavel(jBoletoBean.getLinhaDigitavel());

        return boleto;
    }

	private static void validaDadosBoleto(JBoletoBean jBoletoBean, int codigoBanco) {
		new JBoleto(jBoletoBean, codigoBanco);
	}

	/**
	 * Overload used for configured layouts, passing a default bank of 9999.
	 */
	private static void validaDadosBoleto(JBoletoBean jBoletoBean, int codigoBanco, int codBancoPadrao) {
		new JBoleto(jBoletoBean, codigoBanco, codBancoPadrao);
	}

	/**
	 * Gives the record a duplicate number: the highest NUMDUPL already used on the same invoice is
	 * reused, so the invoice's records share it; with none, the next number comes from the
	 * company's DUPLICATAS sequence. The record is saved.
	 */
	public static int atualizaNumDuplicata(EntityFacade dwfEntityFacade, DynamicVO finVO) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		PersistentLocalEntity entityFinVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
		ResultSet rsMaxDupl = null;

		int novoNumDupl = 0;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			String sql = "SELECT MAX(NUMDUPL) as NUMDUPL FROM TGFFIN WHERE NUNOTA = :NUNOTA  AND NUMDUPL IS NOT NULL";
			NativeSql queMaxDupl = new NativeSql(jdbcWrapper);
			queMaxDupl.appendSql(sql);
			queMaxDupl.setNamedParameter("NUNOTA", finVO.asBigDecimal("NUNOTA"));
			rsMaxDupl = queMaxDupl.executeQuery();

			if(rsMaxDupl.next()) {
				novoNumDupl = rsMaxDupl.getInt("NUMDUPL");
			}

			if (novoNumDupl == 0) {
				novoNumDupl = ComercialUtils.pegaCodigoTGFNUM("NUMDUPL", "Financeiro", "TGFFIN", "DUPLICATAS", finVO.asBigDecimal("CODEMP")).intValue();
			}

			finVO.setProperty("NUMDUPL", BigDecimal.valueOf(novoNumDupl));

			entityFinVO.setValueObject((EntityVO) finVO);

		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return novoNumDupl;
	}

	/**
	 * Per-record numbering for the records'-account mode. With account convenio -1 the duplicate
	 * number serves as remittance and no own number is computed. Otherwise the stored number is
	 * kept unless renumbering is on, and a missing one is calculated and saved. Returns the
	 * remittance, or 0.
	 */
	public static int preparaCalculoNossoNumero(Boleto boleto, InfoBoleto infoBoleto) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		boolean paramRenumeraNossoNumero = ((Boolean) MGECoreParameter.getParameter("renumera.nosso.numero"));

		int proxCodRemessa = 0;


		if (infoBoleto.getContaBancariaVO().asInt("CONVENIO") == -1) {

			if (infoBoleto.getFinVO().asInt("NUMDUPL") != 0) {
				proxCodRemessa = infoBoleto.getFinVO().asInt("NUMDUPL");
			}

			else {
				proxCodRemessa = atualizaNumDuplicata(dwfEntityFacade, infoBoleto.getFinVO());
			}

		} else {

			if (paramRenumeraNossoNumero) {
				// Renumbering also disables, for the session, the check that blocks changes to
				// settled titles, because their own number is rewritten.
				JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
				boleto.setNossoNumero(null);
			} else {
				boleto.setNossoNumero(StringUtils.getEmptyAsNull(infoBoleto.getFinVO().asString("NOSSONUM")));
			}

			if (boleto.getNossoNumero() == null) {

				proxCodRemessa = calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);
				infoBoleto.getFinVO().setProperty("NOSSONUM", boleto.getNossoNumero());

				verificarContaBoleto(boleto, infoBoleto.getFinVO());

				infoBoleto.getPersistentFinVO().setValueObject((EntityVO) infoBoleto.getFinVO());
			}
		}

		return proxCodRemessa;
	}

	/**
	 * Assigns conta1 to the invoice's records of companies 1–500 and conta2 to those of 501–999,
	 * each only when non-zero, inside its own Jape session; errors are rethrown through
	 * MGEModelException.
	 */
	public static void alterarContas(BigDecimal nuNota, BigDecimal conta1, BigDecimal conta2) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			if (BigDecimalUtil.getValueOrZero(conta1).intValue() != 0) {
				alterarConta(nuNota, conta1, new Object[] { nuNota, BigDecimal.ONE, BigDecimal.valueOf(500) }, dwfEntityFacade);
			}

			if (BigDecimalUtil.getValueOrZero(conta2).intValue() != 0) {
				alterarConta(nuNota, conta2, new Object[] { nuNota, BigDecimal.valueOf(501), BigDecimal.valueOf(999) }, dwfEntityFacade);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Validates the account against the invoice's companies, then writes the account and its bank
	 * into every matching record.
	 */
	private static void alterarConta(BigDecimal nuNota, BigDecimal conta, Object[] params, EntityFacade dwfEntityFacade)
			throws Exception {
		DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { conta });

		BoletoHelper.validarContaEmpresa(nuNota, contaVO, false);

		Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("Financeiro", "this.NUNOTA = ? and this.CODEMP >= ? and this.CODEMP <= ?", params));

		Iterator<?> ite = financeiros.iterator();

		while (ite.hasNext()) {
			PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
			DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

			finVO.setProperty("CODCTABCOINT", conta);
			finVO.setProperty("CODBCO", contaVO.asBigDecimal("CODBCO"));

			financeiroEntity.setValueObject((EntityVO) finVO);
		}
	}

	/**
	 * For an exclusive account, every distinct company of the invoice in the chosen range must be
	 * the account's company; contab selects 1–500, otherwise 501–999. Non-exclusive accounts pass
	 * without a check.
	 */
	private static void validarContaEmpresa(BigDecimal nuNota, DynamicVO contaVO, boolean contab) throws Exception {
		
		JdbcWrapper jdbc = null;
		
		try {
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
			jdbc.openSession();
	
			NativeSql queEmpresas = new NativeSql(jdbc);
	
			StringBuffer sql = new StringBuffer();
	
			sql.append("SELECT DISTINCT CODEMP ");
			sql.append("FROM  TGFFIN ");
			sql.append("WHERE NUNOTA =  :NUNOTA AND ");
			sql.append("      CODEMP >= :EMPINI AND ");
			sql.append("      CODEMP <= :EMPFIM ");
	
			queEmpresas.setNamedParameter("NUNOTA", nuNota);
	
			if (contab) {
				queEmpresas.setNamedParameter("EMPINI", BigDecimal.ONE);
				queEmpresas.setNamedParameter("EMPFIM", BigDecimal.valueOf(500));
			} else {
				queEmpresas.setNamedParameter("EMPINI", BigDecimal.valueOf(501));
				queEmpresas.setNamedParameter("EMPFIM", BigDecimal.valueOf(999));
			}
	
			ResultSet rset = queEmpresas.executeQuery(sql);
	
			if ("S".equals(contaVO.asString("EXCLUSIVA"))) {
				while (rset.next()) {
					if (contaVO.asInt("CODEMP") != rset.getInt("CODEMP")) {
						throw new Exception("Conta exclusiva de outra empresa.");
					}
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Parses the comma-separated parameter into account codes, e.g. "12, 15" contains 15; an
	 * invalid token leaves the list empty, so the result is false.
	 */
	private static boolean contaBradescoUsaConvenio(int conta) throws Exception {
		String paramContCorBradConv = StringUtils.getNullAsEmpty(MGECoreParameter.getParameter("conta.correspondente.bradesco.usa.convenio"));
		Collection<BigDecimal> contas = new ArrayList<BigDecimal>();

		try{
			contas = StringUtils.buildTokens(paramContCorBradConv, ",", new StringUtils.TokenBuilder() {
				public Object buildToken(String token) {
					if(token != null) token = token.trim();
					return new BigDecimal(token);
				}
			});
		} catch (Exception e1) { }
		return contas.contains(BigDecimal.valueOf(conta));
	}

	/**
	 * Per-partner e-mail bundle: slip PDFs with the rows they contain, invoice PDFs, dependent
	 * reports keyed by name, plus the company and file prefix used for naming and server
	 * selection.
	 */
	private class BoletosAnexo{
		private BigDecimal codEmp;
		private Collection<byte[]> boletos;
		private Collection<NotaImpressa> notas;
		private Map<String, byte[]> outrosRelatorios;
		private Collection<Map<String, Object>> dados;
		private String prefixoBoletoAnexo;

		public BoletosAnexo(BigDecimal codEmp){
			this.codEmp = codEmp;
			this.boletos = new ArrayList<byte[]>();
			this.notas = new ArrayList<NotaImpressa>();
			this.outrosRelatorios = new HashMap<String, byte[]>();
			this.dados = new ArrayList<Map<String,Object>>();
		}

		public BoletosAnexo(BigDecimal codEmp, String prefixoAnexo){
			this.codEmp = codEmp;
			this.boletos = new ArrayList<byte[]>();
			this.notas = new ArrayList<NotaImpressa>();
			this.outrosRelatorios = new HashMap<String, byte[]>();
			this.dados = new ArrayList<Map<String,Object>>();
			this.prefixoBoletoAnexo = prefixoAnexo;
		}

		public BigDecimal getCodEmp(){
			return this.codEmp;
		}

		public String getPrefixoBoletoAnexo(){
			return this.prefixoBoletoAnexo;
		}

		public Collection<byte[]> getBoletos(){
			return this.boletos;
		}

		public Collection<NotaImpressa> getNotas(){
			return this.notas;
		}

		public Map<String, byte[]> getOutrosRelatorios(){
			return this.outrosRelatorios;
		}

		public Collection<Map<String, Object>> getDados(){
			return this.dados;
		}

		/**
		 * The rows are kept alongside the PDF so the e-mail can link each record and the template
		 * can read its fields.
		 */
		public void addBoletos(byte[] pdfBoletos, Collection<Map<String, Object>> dadosBoletos){
			this.boletos.add(pdfBoletos);
			this.dados.addAll(dadosBoletos);
		}

		public void addNota(byte[] pdfNota, String numero, BigDecimal nuNota, String prefixoAnexo){
			this.notas.add(new NotaImpressa(pdfNota, numero, nuNota, prefixoAnexo));
		}

		public void addOutrosRelatorios(String descricao, byte[] pdf){
			this.outrosRelatorios.put(descricao, pdf);
		}
	}

	/**
	 * Only stores the configuration after the null check; no other validation happens here.
	 */
	public void validarGeracaoBoleto(ConfiguracaoBoleto configuracaoBoleto) throws Exception{
		if(configuracaoBoleto == null){
			throw new Exception("Erro Interno! Configuração Boleto nula!");
		}
		this.configBoleto = configuracaoBoleto;
	}

	public Collection getEmailsNaoEnviados(){
		return this.emailsNaoEnviados;
	}

	public int getQtdEmailEnviados() {
		return qtdEmailEnviados;
	}

	public int getQtdBoletosGerados() {
		return qtdBoletosGerados;
	}

	public int getQtdBoletosPreparados() {
		return qtdBoletosPreparados;
	}

	public int getQtdBoletosEnviadosParaImpressao() {
		return qtdBoletosEnviadosParaImpressao;
	}

	/**
	 * Unless the fee is charged on the invoice total, a receivable from origin "E" below the
	 * account's minimum value gets the account fee as interest, unless the partner is exempt.
	 * Example: minimum 50, fee 2.50, value 40 gives VLRJURO 2.50. The VO is changed but not saved.
	 */
	public static void calculaTaxaEmissaoBoleto(DynamicVO financeiroVO) throws Exception {

		boolean taxaDoBoletoNaNota = (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota");

		if (taxaDoBoletoNaNota) {
			return;
		}

		BigDecimal valorMinimoBoleto = financeiroVO.asBigDecimalOrZero("ContaBancaria.VLRMINBOLETA");
		BigDecimal taxaEmissaoBoleto = financeiroVO.asBigDecimalOrZero("ContaBancaria.TAXA");

		if (financeiroVO.asBigDecimal("VLRDESDOB").compareTo(valorMinimoBoleto) < 0
				&& taxaEmissaoBoleto.compareTo(BigDecimal.ZERO) > 0 
				&& (financeiroVO.asInt("RECDESP") == 1) 
				&& "E".equals(financeiroVO.asString("ORIGEM")) 
				&& !("S".equals(financeiroVO.asString("Parceiro.ComplementoParc.ISENTOTAXAMINBOLETA"))))
		{

			financeiroVO.setProperty("VLRJURO", taxaEmissaoBoleto);

			boolean juroIncluso = ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.tipincluso")).booleanValue();

			// The fee-included parameter decides the interest type: "1" when included, "2"
			// otherwise.
			financeiroVO.setProperty("TIPJURO", juroIncluso ? "1" : "2");
		}
	}

	/**
	 * Fills the bean from the account's configured free field; when the layout is rejected nothing
	 * is set and the bean stays empty.
	 */
	public static void linhaDigitavelConfigurada(String nossoNumero, JBoletoBean jBoletoBean, double curValorBoleto, DynamicVO contaBancariaVO, Timestamp dtVencto) throws Exception {
		ContaBancariaHelper contaHelper = new ContaBancariaHelper(contaBancariaVO);

		if (contaHelper.validaMontaLinhaDigitavel()) {
			String campoLivre = contaHelper.montaCampoLivre(nossoNumero);
			jBoletoBean.setCampoLivre(campoLivre);
			jBoletoBean.setNossoNumero(nossoNumero);

			jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
			jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(dtVencto));
			validaDadosBoleto(jBoletoBean, contaBancariaVO.asInt("CODBCO"), 9999);
		}
	}

	/**
	 * Runs during static initialization; the labels make strZero errors name the offending field,
	 * e.g. "Nosso Número".
	 */
	private static Map initializeDescrCampos(){
		descrCampos = new HashMap<String, String>();
		descrCampos.put("NOSSONUMERO", "Nosso Número");
		descrCampos.put("CODPARC", "Cód. Parceiro");
		descrCampos.put("CARTEIRA", "Carteira");
		descrCampos.put("CONVENIO", "Convênio");
		descrCampos.put("CODAGE", "Agência bancária");
		descrCampos.put("CODCTABCO", "Conta");
		descrCampos.put("NUFIN", "Nro Único");
		descrCampos.put("CODCLIENTE","Cód. Cliente");
		descrCampos.put("MODALIDADE","Modalidade");
		descrCampos.put("NUMCLIENTE","Número do cliente");
		return descrCampos;
	}
}
