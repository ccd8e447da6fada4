/*
 * Turns a stored report schedule into queued e-mails and computes when a schedule should fire
 * next. The public enviarRelatorio parses the XML held in the AGENDAMENTO field into an
 * AgendamentoRelatorio. It then fills the report once per distinct parameter set through
 * getPrintableReport and fillReport. Finally it writes one message-queue entry per recipient, each
 * linked to a stored attachment. AgendamentoRelatorio keeps two index-aligned lists: entry i of
 * getParametros is filled and sent to the recipients at entry i of getDestinatarios.
 * getProximoDisparo turns the same XML into a TimeUtils.Schedule, and getParameterList describes a
 * report's prompting parameters as XML.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoRelatorioHelper;
import br.com.meldaria.modelcore.comercial.processors.EMailProcessor;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioVO;
import br.com.meldaria.modelcore.facades.VirtualizedReportSession;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Holds only static methods and three nested value types; apart from one string constant it keeps
 * no state between calls.
 */
public class AgendamentoRelatorioHelper {

    public static final String SHOW_ERROR_ON_DATE_CONFLICT = "viz.rel.show.error.on.date.conflict";

    /**
     * Treats the window as closed at both ends and a null bound as unbounded. With start 08:00 and
     * end 18:00, a call at 18:00 exactly returns true, and at 18:00:01 it returns false.
     */
    public static boolean agendamentoEstaAtivo(Timestamp dhInicio, Timestamp dhFim) {

        // The current time is read once, so both bounds are checked against the same instant.
        Timestamp agora = new Timestamp(System.currentTimeMillis());
        if (dhInicio != null) {
            if (agora.before(dhInicio)) {
                // A data/hora Atual é antes da data/hora de inicio de execução do agendamento
                return false;
            }
        }

        if (dhFim != null) {
            if (agora.after(dhFim)) {
                // A data/hora Atual é depois da data/hora de final de execução do agendamento
                return false;
            }
        }

        return true;
    }

    /**
     * Reads and parses the AGENDAMENTO field first, then passes the VO along so that the static
     * path can also collect the schedule's registered recipients.
     */
    @SuppressWarnings("unchecked")
    public static AgendamentoRelatorio montaAgendamentoInfo(DynamicVO agendamentoVO) throws Exception {
        return montaAgendamentoInfo(getConfigAgendamento(agendamentoVO), agendamentoVO);
    }

    /**
     * With no VO, the static path adds no recipient list, so getDestinatarios stays empty while
     * getParametros gets one entry.
     */
    public static AgendamentoRelatorio montaAgendamentoInfo(Element agendamento) throws Exception {
        return montaAgendamentoInfo(agendamento, null);
    }

    /**
     * Chooses between two ways of building the run list. A <sql> child with non-blank text gives
     * one run per result row. Otherwise the static <parametros> and the VO's recipients give a
     * single run.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static AgendamentoRelatorio montaAgendamentoInfo(Element agendamento, DynamicVO agendamentoRelatorioVO) throws Exception {

        AgendamentoRelatorio ar = new AgendamentoRelatorio();
        // configElem must be set before either processor runs, because both read their child
        // elements from it.
        ar.configElem = agendamento;

        Element sqlElem = ar.configElem.getChild("sql");
        if (sqlElem != null && !sqlElem.getTextTrim().isEmpty())
            processaSQLElement(ar, sqlElem);
        else
            processaElementsStaticos(ar, agendamentoRelatorioVO);

        return ar;
    }

    /**
     * Runs the configured query and turns each row into one run. The CODCON, EMAIL and NOMECON
     * columns build that row's single recipient. Any other column becomes a report parameter only
     * when a <camposObrigatorios>/<parametro> with that nome exists. Columns that match neither
     * are ignored.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void processaSQLElement(AgendamentoRelatorio ar, Element sqlElem) throws Exception {
        // Declared outside the try so that the finally block can close the session opened below on
        // every exit path.
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sqlElem.getTextTrim());
            ResultSet rset = pstm.executeQuery();
            ResultSetMetaData rsMd = rset.getMetaData();
            int columsNumber = rsMd.getColumnCount();

            // Keyed by the nome attribute. If two entries share a name, the later one replaces the
            // earlier, and its classe decides the column's conversion.
            Map paramsObrigatorios = new HashMap();
            Element paramsObrigElem = ar.configElem.getChild("camposObrigatorios");
            if (paramsObrigElem != null) {
                Iterator ite = paramsObrigElem.getChildren("parametro").iterator();
                while (ite.hasNext()) {
                    Element param = (Element) ite.next();
                    paramsObrigatorios.put(param.getAttributeValue("nome"), param);
                }
            }

            while (rset.next()) {
                int codCon = 0;
                String email = null;
                String nomeCon = null;

                List<ParametroRelatorio> params = new ArrayList<ParametroRelatorio>();

                for (int i = 1; i <= columsNumber; i++) {
                    String columnName = rsMd.getColumnName(i);
                    // Column names are matched exactly as the driver reports them, so a column
                    // must come back as CODCON, not codcon, to be recognised.
                    if ("CODCON".equals(columnName)) {
                        // JDBC getInt returns 0 for SQL NULL, so a null CODCON falls through to
                        // the e-mail branch below.
                        codCon = rset.getInt(i);
                    } else if ("EMAIL".equals(columnName)) {
                        email = StringUtils.getEmptyAsNull(rset.getString(i));
                    } else if ("NOMECON".equals(columnName)) {
                        nomeCon = rset.getString(i);
                    } else if (paramsObrigatorios.containsKey(columnName)) {

                        Element param = (Element) paramsObrigatorios.get(columnName);

                        ParametroRelatorio pr = new ParametroRelatorio();
                        pr.classe = XMLUtils.getAttributeAsString(param, "classe");
                        pr.nome = columnName;
                        // The conversion uses the classe declared in the config. If it fails,
                        // valor stays null but the parameter is still added, and
                        // getPrintableReport then skips it, so the report's own default applies.
                        try {
                            if ("java.math.BigDecimal".equals(pr.classe)) {
                                pr.valor = rset.getBigDecimal(i);
                            } else if ("java.sql.Timestamp".equals(pr.classe)) {
                                pr.valor = rset.getTimestamp(i);
                            } else {
                                pr.valor = rset.getString(i);
                            }
                        } catch (Exception e) {
                            System.out.println(
                                    "Erro ao converter o valor para o parametro '" + pr.nome + "' tipo '" + pr.classe + "' na construção do relatório :" + e.getMessage());
                        }
                        params.add(pr);
                    }
                }

                DestinatarioRelatorio dr = new DestinatarioRelatorio();
                // A positive CODCON wins over EMAIL. If the row has neither, the recipient is
                // added with all fields null.
                if (codCon > 0) {
                    dr.codCon = BigDecimal.valueOf(codCon);

                    DynamicVO conVO = null;
                    // Lookup failures are swallowed. An unknown contact code still yields a
                    // recipient, with an empty name.
                    try {
                        conVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("MSDDestinatario", dr.codCon);
                    } catch (Exception ignore) {
                    }
                    if (conVO != null) {
                        dr.nomeCon = conVO.asString("NOMECON");
                    } else {
                        dr.nomeCon = "";
                    }

                } else if (email != null) {
                    dr.email = email;
                    dr.nomeCon = nomeCon;
                }

                // Wrapping each row's recipient in its own one-element list keeps destinatarios
                // the same length as parametros. For example, 3 rows give 3 recipient lists and 3
                // parameter lists.
                List<DestinatarioRelatorio> destList = new ArrayList<DestinatarioRelatorio>();
                destList.add(dr);

                ar.destinatarios.add(destList);

                ar.parametros.add(params);

            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Builds exactly one parameter set from the static XML, plus, when a VO is given, one
     * recipient list holding every active recipient.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void processaElementsStaticos(AgendamentoRelatorio ar, DynamicVO agendamentoRelatorioVO) throws Exception {
        // With no <parametros> element an empty set is still added, so the report runs once using
        // only the system parameters.
        if (ar.configElem.getChild("parametros") != null) {
            List<?> parametros = ar.configElem.getChild("parametros").getChildren("parametro");
            List<ParametroRelatorio> params = new ArrayList<ParametroRelatorio>();
            Iterator<?> ite = parametros.iterator();

            while (ite.hasNext()) {
                Element param = (Element) ite.next();
                ParametroRelatorio pr = new ParametroRelatorio();
                pr.classe = XMLUtils.getAttributeAsString(param, "classe");
                pr.nome = XMLUtils.getAttributeAsString(param, "nome");
                try {
                    if ("java.math.BigDecimal".equals(pr.classe)) {
                        // Each typed read goes through XMLUtils on the valor attribute. The
                        // java.lang.Boolean case exists only on this path and not on the SQL path.
                        pr.valor = XMLUtils.getAttributeAsBigDecimal(param, "valor");
                    } else if ("java.sql.Timestamp".equals(pr.classe)) {
                        pr.valor = XMLUtils.getAttributeAsTimestamp(param, "valor");
                    } else if ("java.lang.Boolean".equals(pr.classe)) {
                        pr.valor = XMLUtils.getAttributeAsBoolean(param, "valor");
                    } else {
                        pr.valor = XMLUtils.getAttributeAsString(param, "valor");
                    }
                } catch (Exception e) {
                    System.out.println(
                            "Erro ao converter o valor para o parametro '" + pr.nome + "' tipo '" + pr.classe + "' na construção do relatório :" + e.getMessage());
                }

                params.add(pr);
            }

            ar.parametros.add(params);
        } else {
            // Collections.EMPTY_LIST is immutable, so callers must not add to this entry.
            ar.parametros.add(Collections.EMPTY_LIST);
        }

        if (agendamentoRelatorioVO != null) {
            List<DestinatarioRelatorio> lstDest = new ArrayList<DestinatarioRelatorio>();
            for (DynamicVO destinatarioVO : agendamentoRelatorioVO.asCollection("DestinatarioRelatorioFormatado")) {
                DestinatarioRelatorio dr = new DestinatarioRelatorio();
                DynamicVO msdDestinatarioVO = (DynamicVO) destinatarioVO.getProperty("MSDDestinatario");
                // Inactive recipients are skipped. A schedule whose recipients are all inactive
                // still adds an empty list, and the run then queues no message.
                if (!msdDestinatarioVO.asBoolean("ATIVO")) {
                    continue;
                }
                dr.codCon = (BigDecimal) msdDestinatarioVO.getProperty("CODCON");
                dr.nomeCon = msdDestinatarioVO.asString("NOMECON");
                dr.email = msdDestinatarioVO.asString("EMAIL");

                lstDest.add(dr);
            }
            ar.destinatarios.add(lstDest);
        }
    }

    /**
     * Returns null when AGENDAMENTO is null or empty; otherwise it returns the parsed root
     * element.
     */
    public static Element getConfigAgendamento(DynamicVO agendamentoVO) throws Exception {

        String configAgendamentoSource = StringUtils.getEmptyAsNull((String) agendamentoVO.getProperty("AGENDAMENTO"));
        if (configAgendamentoSource != null) {
            InputSource input = new InputSource(new StringReader(configAgendamentoSource));
            SAXBuilder sax = criarSAXBuilder();
            Document document = sax.build(input);

            // Cloning gives an element detached from its Document, so callers can keep it or
            // attach it elsewhere.
            return (Element) document.getRootElement().clone();
        }
        return null;
    }

    /**
     * Every XML parse in this class uses this builder: the schedule config in two places and the
     * manual e-mail body.
     */
    private static SAXBuilder criarSAXBuilder() {
        SAXBuilder sax = new SAXBuilder();
        // Impede a resolução de entidades e DTDs externas
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return sax;
    }

    /**
     * Delegates with an empty primary-key map, and through the next overload with format set to
     * false.
     */
    @SuppressWarnings("unchecked")
    public static byte[] getPrintableReport(BigDecimal nuRfe, List<?> parametrosList, BigDecimal codUsuLogado, EntityFacade dwfFacade) throws Exception {
        return getPrintableReport(nuRfe, parametrosList, codUsuLogado, dwfFacade, new HashMap());
    }

    @SuppressWarnings("unchecked")
    public static byte[] getPrintableReport(BigDecimal nuRfe, List<?> parametrosList, BigDecimal codUsuLogado, EntityFacade dwfFacade, Map parametrosPK) throws Exception {
        return getPrintableReport(nuRfe, parametrosList, codUsuLogado, dwfFacade, parametrosPK, false);
    }

    /**
     * Builds the parameter map in a fixed order: system values first, then parametrosPK, then the
     * non-null values from parametrosList. Because later puts win, a schedule parameter named
     * PDHSIS would replace the system value.
     */
    @SuppressWarnings("unchecked")
    public static byte[] getPrintableReport(BigDecimal nuRfe, List<?> parametrosList, BigDecimal codUsuLogado, EntityFacade dwfFacade, Map parametrosPK, boolean format) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            // Retorna o próprio relatório.
            // Caso invocado virtualmente o report estará lá.
            VirtualizedReportSession vrs = VirtualizedReportSession.getCurrent();
            // final so that the anonymous TXBlock below can read it.
            final Report report;
            // A report already held by the current VirtualizedReportSession takes priority, and
            // nuRfe is then used only in the error message.
            if ((vrs != null) && (vrs.getReport() != null)) {
                report = VirtualizedReportSession.getCurrent().getReport();
            } else {
                report = ReportManager.getInstance().getReport(nuRfe, dwfFacade);
            }

            byte[] result = null;

            final Map<String, Object> parameters = new HashMap<String, Object>();
            JdbcWrapper jdbcWrapper = dwfFacade.getJdbcWrapper();
            // The flag is true only when the wrapper's dialect code is 0.
            parameters.put("ISORACLE", jdbcWrapper.getDialect() == 0);
            parameters.put("USERNAME", jdbcWrapper.getUserName());
            parameters.put("PCODUSULOGADO", codUsuLogado);
            parameters.put("PDATSIS", new Date(TimeUtils.getToday()));
            parameters.put("PDHSIS", new Date());
            // Put after the system keys, so a key in parametrosPK can replace any of them.
            parameters.putAll(parametrosPK);

            String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
            parameters.put("PDIR_MODELO", pastaModelos);

            if (parametrosList != null) {
                Iterator<?> ite = parametrosList.iterator();
                while (ite.hasNext()) {
                    ParametroRelatorio pr = (ParametroRelatorio) ite.next();
                    // Null values are skipped, so a parameter whose conversion failed does not
                    // hide the report's own default.
                    if (pr.getValor() != null)
                        parameters.put(pr.getNome(), pr.getValor());
                }
            }

            try {
                // A new transaction is opened only when the report asks for one and none is
                // already active. FinalWrapper carries the bytes out of the anonymous block. This
                // path always passes the 'J' output format.
                if (report.getRootNode().runWithTX && !JapeSession.getCurrentSession().hasTransaction()) {
                    final FinalWrapper<byte[]> fResult = new FinalWrapper<byte[]>();
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            fResult.setWrapperReference(fillReport(report, parameters, (JRDataSource) null, 'J'));
                        }
                    });
                    result = fResult.getWrapperReference();
                } else {
                    // The userAgent session property may be absent, so it defaults to an empty
                    // string before the contains check.
                    String userAgent = "";
                    if ((String) JapeSession.getProperty("userAgent") != null) {
                        userAgent = (String) JapeSession.getProperty("userAgent");
                    }
                    // The 'J' format is used outside a transaction only when the caller passed
                    // format=true and the user agent contains Electron; otherwise the default fill
                    // applies.
                    if (!userAgent.isEmpty() && userAgent.contains("Electron") && format) {
                        result = fillReport(report, parameters, (JRDataSource) null, 'J');
                    } else {
                        result = fillReport(report, parameters);
                    }
                }
                return result;
            } catch (Exception e) {
                // Every fill failure is rethrown as a registered CORE_E02510 error that names
                // nuRfe and keeps the original exception as its cause.
                Exception wrapException = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02510", new Exception("Erro ao processar agendamento do relatório: " + nuRfe));
                wrapException.initCause(e);
                throw wrapException;
            }
        } finally {
            // Runs on success and failure alike, so the handle opened above is always released.
            JapeSession.close(hnd);
        }

    }

    /**
     * Gera o relatório a partir de uma instância de {@link Report}
     * 
     * @param reportLoades
     *            Instância de {@link Report}
     * @param parameters
     *            Parâmetros a serem usados na construção do relatório
     * @param codUsuLogado
     *            Código do usuário logado
     * @param dwfFacade
     *            Facade do JAPE
     * @return Dados do relatório gerado
     * @throws Exception
     *             Erro na geração do relatório
     */
    public static byte[] getPrintableReport(final Report reportLoades, final Map<String, Object> parameters, BigDecimal codUsuLogado, EntityFacade dwfFacade) throws Exception {
        return getPrintableReport(reportLoades, parameters, codUsuLogado, dwfFacade, null);
    }

    /**
     * Gera o relatório a partir de uma instância de {@link Report}, usando o dataSource informado.
     *
     * @param reportLoades
     *            Instância de {@link Report}
     * @param parameters
     *            Parâmetros a serem usados na construção do relatório
     * @param codUsuLogado
     *            Código do usuário logado
     * @param dwfFacade
     *            Facade do JAPE
     * @param dataSource
     *            DataSource a ser usando no relatório caso o mesmo use um modelo baseado em DataSource.
     * @return Dados do relatório gerado
     * @throws Exception
     *             Erro na geração do relatório
     */
    public static byte[] getPrintableReport(final Report reportLoades, final Map<String, Object> parameters, BigDecimal codUsuLogado, EntityFacade dwfFacade, final JRDataSource dataSource)
            throws Exception {
        // Unlike the nuRfe overload, this one writes the system keys straight into the caller's
        // map. The map must therefore be mutable, and any caller values under ISORACLE, USERNAME,
        // PCODUSULOGADO, PDATSIS, PDHSIS or PDIR_MODELO are overwritten.
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            byte[] result = null;
            JdbcWrapper jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            parameters.put("ISORACLE", jdbcWrapper.getDialect() == 0);
            parameters.put("USERNAME", jdbcWrapper.getUserName());
            parameters.put("PCODUSULOGADO", codUsuLogado);
            parameters.put("PDATSIS", new Date(TimeUtils.getToday()));
            parameters.put("PDHSIS", new Date());

            String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
            parameters.put("PDIR_MODELO", pastaModelos);
            try {

                // Same transaction rule as the nuRfe overload, but no output format is forced, so
                // fillReport calls the three-argument fill.
                if (reportLoades.getRootNode().runWithTX && !JapeSession.getCurrentSession().hasTransaction()) {
                    final FinalWrapper<byte[]> fResult = new FinalWrapper<byte[]>();
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            fResult.setWrapperReference(fillReport(reportLoades, parameters, dataSource));
                        }
                    });
                    result = fResult.getWrapperReference();
                } else {
                    result = fillReport(reportLoades, parameters, dataSource);
                }
                return result;
            } catch (Exception e) {
                // Failures are registered as CORE_E02511 with a generic message, keeping the
                // original exception as the cause.
                Exception wrapException = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02511", new Exception("Erro ao processar o relatório."));
                wrapException.initCause(e);
                throw wrapException;
            }
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Shortcut for reports that take their data from the connection alone, with no JRDataSource.
     */
    private static byte[] fillReport(final Report report, final Map<String, Object> parameters) throws Exception {
        return fillReport(report, parameters, (JRDataSource) null);
    }

    private static byte[] fillReport(final Report report, final Map<String, Object> parameters, final JRDataSource dataSource) throws Exception {
        // '\0' marks "no explicit format"; the four-argument fillReport checks for this value to
        // decide which Report.fill overload to call.
        return fillReport(report, parameters, dataSource, '\0');
    }

    /**
     * Picks the connection from the report's data source name: the default one goes through the
     * DWF facade, and any other name through getJdbcWrapperFromOtherDataSource. The session is
     * closed in finally, after fill has returned its bytes.
     */
    private static byte[] fillReport(final Report report, final Map<String, Object> parameters, final JRDataSource dataSource, char outputFormat) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            if (DataSourceDescriptor.isDefaultDs(report.getDsName())) {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            } else {
                jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(report.getDsName());
            }
            jdbc.openSession();
            if (outputFormat == '\0') {
                return report.fill(parameters, jdbc.getConnection(), dataSource);
            }
            return report.fill(parameters, jdbc.getConnection(), dataSource, outputFormat);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Obtem o timestamp em que o relatório em questão deve ser processado. O XML deve ter a seguinte estrutura:
     *
     * {@code <agendamento>

        <hora horas="..." min="..." />

        <meses>
            <mes>...</mes>
        </meses>

        <dias todoDia="false" semanal="true">
            <dia>...</dia>
        </dias>

    </agendamento>}

     * @param agendamentoVO
     *            Agendamento cujo campo AGENDAMENTO contém o XML de configuração
     * @param dtBase
     *            Data base para o cálculo do próximo disparo
     * @return <code>Timestamp</code> do momento em que o agendamento deve ser processado.
     * @throws Exception
     *             Erro na estrutura do XML
     */
    @SuppressWarnings("unchecked")
    public static Timestamp getProximoDisparo(DynamicVO agendamentoVO, Timestamp dtBase) throws Exception {
        // If AGENDAMENTO is empty, the Schedule is used unconfigured, so the result depends only
        // on TimeUtils' defaults and dtBase.
        TimeUtils.Schedule sc = new TimeUtils.Schedule();
        String configAgendamentoSource = StringUtils.getEmptyAsNull((String) agendamentoVO.getProperty("AGENDAMENTO"));
        if (configAgendamentoSource != null) {

            InputSource input = new InputSource(new StringReader(configAgendamentoSource));
            SAXBuilder sax = criarSAXBuilder();
            Document document = sax.build(input);

            Element agendamentoXML = (Element) document.getRootElement().clone();

            Element horaElem = agendamentoXML.getChild("hora");
            Element mesesElem = agendamentoXML.getChild("meses");
            Element diasElem = agendamentoXML.getChild("dias");

            if (Boolean.parseBoolean(diasElem.getAttributeValue("todoDia"))) {
                // diário
                sc.setType(0);
            } else {
                if (Boolean.parseBoolean(diasElem.getAttributeValue("semanal"))) {
                    // semanal
                    sc.setType(1);
                    for (Element diaElem : (List<Element>) diasElem.getChildren("dia"))
                        sc.addDayOfWeek(Integer.parseInt(diaElem.getText()));
                } else {
                    // mensal
                    sc.setType(2);
                    for (Element diaElem : (List<Element>) diasElem.getChildren("dia"))
                        sc.addDayOfMonth(Integer.parseInt(diaElem.getText()));
                }
            }

            // The horas and min attributes are required; parseInt(null) throws
            // NumberFormatException.
            sc.setHoras(Integer.parseInt(horaElem.getAttributeValue("horas")));
            sc.setMinutos(Integer.parseInt(horaElem.getAttributeValue("min")));

            // Month numbers are passed on exactly as written in the XML.
            for (Element mes : (List<Element>) mesesElem.getChildren("mes"))
                sc.addMonth(Integer.parseInt(mes.getText()));
        }

        return sc.getNextTimeout(dtBase);
    }

    /**
     * Moves calDtProxEnvio to the next configured day. In daily mode it adds one day only while
     * the date is still in the base date's month. Otherwise it adds the offset from
     * getQtdDiasProxEnvio and then realigns the month without resetting the day. Example, monthly
     * days {5,20} with base day 10: offset 10, so the date moves to day 20.
     */
    private static void ajustarProxDia(Element configAgendamento, Calendar calDtProxEnvio, Calendar calDtBase) {
        Element diasEnvioElem = configAgendamento.getChild("dias");

        if (XMLUtils.getAttributeAsBoolean(diasEnvioElem, "todoDia")) {
            // No mesmo mês da data base, avança um dia
            if (calDtBase.get(Calendar.MONTH) == calDtProxEnvio.get(Calendar.MONTH)) {
                calDtProxEnvio.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            boolean ehDiasSemanais = XMLUtils.getAttributeAsBoolean(diasEnvioElem, "semanal");
            int campoTempo = ehDiasSemanais ? Calendar.DAY_OF_WEEK : Calendar.DAY_OF_MONTH;

            // Calendar.add on DAY_OF_WEEK moves the date by whole days just like DAY_OF_MONTH, and
            // both roll into the next month when needed.
            calDtProxEnvio.add(campoTempo, getQtdDiasProxEnvio(calDtBase, diasEnvioElem));

            // Ajusta o mês sem resetar o dia do mês
            ajustarProxMes(configAgendamento, calDtProxEnvio, false);
        }
    }

    /**
     * Only hour and minute are set. Seconds and milliseconds keep whatever values calDtProxEnvio
     * already had.
     */
    private static void ajustarProxHora(Element configAgendamento, Calendar calDtProxEnvio) {
        Element horaEnvio = configAgendamento.getChild("hora");

        BigDecimal horas = XMLUtils.getAttributeAsBigDecimal(horaEnvio, "horas");
        BigDecimal minutos = XMLUtils.getAttributeAsBigDecimal(horaEnvio, "min");

        calDtProxEnvio.set(Calendar.HOUR_OF_DAY, horas.intValue());
        calDtProxEnvio.set(Calendar.MINUTE, minutos.intValue());
    }

    /**
     * Leaves the date unchanged when there is no <meses> element. Otherwise it sets the month to
     * the next configured one, moving to the next year when that month is earlier than the current
     * one. Example: November (10) with months {2} gives target 1, so the year goes up by 1 and the
     * month becomes February.
     */
    private static void ajustarProxMes(Element configAgendamento, Calendar calDtProxEnvio, boolean resetarDiaMes) {
        Element mesesEnvioElem = configAgendamento.getChild("meses");

        if (mesesEnvioElem != null) {
            int proxMesEnvio = getMesProxEnvio(calDtProxEnvio, mesesEnvioElem);

            // Se o mês próximo for diferente do atual e a flag resetarDiaMes == true, então o dia deve ser resetado para 1 não herdando o dia aterior Dia 31 -> Mes sem 31 dias -> Dia 1
            if (resetarDiaMes && (calDtProxEnvio.get(Calendar.MONTH) != proxMesEnvio))
                calDtProxEnvio.set(Calendar.DAY_OF_MONTH, 1);

            if (calDtProxEnvio.get(Calendar.MONTH) > proxMesEnvio) {
                calDtProxEnvio.add(Calendar.YEAR, 1);
            }

            calDtProxEnvio.set(Calendar.MONTH, proxMesEnvio);
        }
    }

    /**
     * Reads every child of <meses> regardless of tag name and sorts the values. It picks the first
     * month at or after the base month, counted 1 to 12. If there is none, it wraps to the
     * earliest month. It returns a 0-based month for Calendar, and at least one month must be
     * listed.
     */
    private static int getMesProxEnvio(Calendar calDtBase, Element tagMesesEnvioElem) {
        Collection<Element> mesesEnvioElem = tagMesesEnvioElem.getChildren();
        List<BigDecimal> mesesEnvio = new ArrayList<BigDecimal>();
        for (Element mesEnvioElem : mesesEnvioElem) {
            mesesEnvio.add(XMLUtils.getContentAsBigDecimal(mesEnvioElem));
        }

        Collections.sort(mesesEnvio);

        BigDecimal proxMesEnvio = null;
        // Calendar usa meses de 0 a 11; o XML, de 1 a 12
        int mesBase = calDtBase.get(Calendar.MONTH) + 1;
        for (BigDecimal mesEnvio : mesesEnvio) {
            if (mesBase <= mesEnvio.intValue()) {
                proxMesEnvio = mesEnvio;
                break;
            }
        }

        if (proxMesEnvio == null) {
            // Since the list is sorted, the first month below mesBase is the smallest one, so the
            // schedule wraps into next year's earliest month. Example: mesBase 11 with months
            // {2,5} returns 1.
            for (BigDecimal mesEnvio : mesesEnvio) {
                if (mesBase > mesEnvio.intValue()) {
                    proxMesEnvio = mesEnvio;
                    break;
                }
            }
        }

        return (proxMesEnvio.intValue() - 1);

    }

    /**
     * Returns how many days to add to reach the next configured day strictly after the base day.
     * Weekly mode compares against DAY_OF_WEEK (1 to 7) and monthly mode against DAY_OF_MONTH. It
     * returns 0 when no other day qualifies, for example when only the base day itself is listed.
     */
    private static int getQtdDiasProxEnvio(Calendar calDtBase, Element diasEnvioElem) {
        List<BigDecimal> diasEnvio = new ArrayList<BigDecimal>();
        for (Object diaEnvioElem : diasEnvioElem.getChildren())
            diasEnvio.add(XMLUtils.getContentAsBigDecimal((Element) diaEnvioElem));

        Collections.sort(diasEnvio);

        int qtdDiasProxEnvio = 0;
        BigDecimal proxDiaEnvio = null;
        boolean ehDiasSemanais = XMLUtils.getAttributeAsBoolean(diasEnvioElem, "semanal");

        int diaBase = calDtBase.get(Calendar.DAY_OF_MONTH);

        if (ehDiasSemanais)
            diaBase = calDtBase.get(Calendar.DAY_OF_WEEK);

        for (BigDecimal diaEnvio : diasEnvio) {
            // The comparison is strict, unlike the months' <=, so the base day itself is never
            // picked and the result is never a zero-day move to today.
            if (diaBase < diaEnvio.intValue()) {
                proxDiaEnvio = diaEnvio;
                break;
            }
        }

        if (proxDiaEnvio == null) {
            for (BigDecimal diaEnvio : diasEnvio) {
                if (diaBase > diaEnvio.intValue()) {
                    proxDiaEnvio = diaEnvio;
                    break;
                }
            }
        }

        if (proxDiaEnvio != null) {
            qtdDiasProxEnvio = proxDiaEnvio.intValue() - diaBase;

            // The wrap length is 7 for weeks, or the number of days in the base date's own month.
            int maxDias = ehDiasSemanais ? 7 : calDtBase.getActualMaximum(Calendar.DAY_OF_MONTH);

            if (qtdDiasProxEnvio < 0) {
                // Wraps past the end of the week or month. Weekly example: base Friday (6) with
                // days {2} gives 2-6=-4, so (7-6)+2=3 days later, a Monday. Monthly example: base
                // day 25 of a 30-day month with days {10} gives (30-25)+10=15, landing on day 10
                // of the next month.
                qtdDiasProxEnvio = ((maxDias - diaBase) + proxDiaEnvio.intValue());
            }
        }

        return qtdDiasProxEnvio;
    }

    /**
     * Result of montaAgendamentoInfo. The two lists are index-aligned: run i fills the report with
     * parametros.get(i) and sends it to destinatarios.get(i). The getters return the internal
     * lists themselves, so changes made by callers are seen by everyone.
     */
    public static class AgendamentoRelatorio {

        /**
         * Recipients per run: one list per SQL row, or on the static path a single list of all
         * active recipients.
         */
        private List<List<DestinatarioRelatorio>> destinatarios = new ArrayList<List<DestinatarioRelatorio>>();
        /**
         * Parameter set per run; enviarRelatorio iterates over this list, so its size sets the
         * number of runs.
         */
        private List<List<ParametroRelatorio>> parametros = new ArrayList<List<ParametroRelatorio>>();
        /**
         * The parsed schedule XML that the lists were built from.
         */
        private Element configElem;

        public List<List<DestinatarioRelatorio>> getDestinatarios() {
            return destinatarios;
        }

        public List<List<ParametroRelatorio>> getParametros() {
            return parametros;
        }

        public Element getConfigElem() {
            return configElem;
        }

    }

    /**
     * A recipient is either a registered contact (codCon, with the name taken from the contact) or
     * a bare e-mail address with an optional name. Only this helper sets the fields.
     */
    public static class DestinatarioRelatorio {
        private BigDecimal codCon;
        private String email;
        private String nomeCon;

        public BigDecimal getCodCon() {
            return codCon;
        }

        public String getEmail() {
            return email;
        }

        public String getNomeCon() {
            return nomeCon;
        }

    }

    /**
     * One report parameter: the name it is put under in the fill map, the Java class name that
     * decided how its value was read, and the value itself. Lists of these serve as HashMap keys
     * in enviarRelatorio, so equals and hashCode decide when a filled report is reused.
     */
    public static class ParametroRelatorio {

        private String nome;
        private String classe;
        private Object valor;

        public ParametroRelatorio() {
            super();
        }

        public ParametroRelatorio(String nome, String classe, Object valor) {
            super();
            this.nome = nome;
            this.classe = classe;
            this.valor = valor;
        }

        public String getNome() {
            return nome;
        }

        public String getClasse() {
            return classe;
        }

        public Object getValor() {
            return valor;
        }

        public void setNome(String nome) {
            this.nome = nome;
        }


        public void setClasse(String classe) {
            this.classe = classe;
        }

        public void setValor(Object valor) {
            this.valor = valor;
        }

        @Override
        public int hashCode() {
            // Combines classe, nome and valor with the usual 31-multiplier scheme, counting a null
            // field as 0.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((classe == null) ? 0 : classe.hashCode());
            result = prime * result + ((nome == null) ? 0 : nome.hashCode());
            result = prime * result + ((valor == null) ? 0 : valor.hashCode());
            return result;
        }

        /**
         * Accepts subclasses, then compares nome and classe, then compares valor by its runtime
         * type. BigDecimal and Timestamp use compareTo, so 1.0 equals 1.00. Boolean and String
         * compare by value. Any other type delegates to other.valor.equals(valor).
         */
        @Override
        public boolean equals(Object obj) {

            if (obj == null)
                return false;

            if (!ParametroRelatorio.class.isAssignableFrom(obj.getClass()))
                return false;
            ParametroRelatorio other = (ParametroRelatorio) obj;
            if (nome == null ? other.nome != null : !nome.equals(other.nome))
                return false;
            if (classe == null ? other.classe != null : !classe.equals(other.classe))
                return false;
            if (valor == null) {
                if (other.valor != null)
                    return false;
            } else if (valor instanceof BigDecimal) {
                if (!(other.valor instanceof BigDecimal) || (((BigDecimal) valor).compareTo((BigDecimal) other.valor) != 0))
                    return false;
            } else if (valor instanceof Timestamp) {
                if (!(other.valor instanceof Timestamp) || (((Timestamp) valor).compareTo((Timestamp) other.valor) != 0))
                    return false;
            } else if (valor instanceof Boolean) {
                if (!(other.valor instanceof Boolean) || (((Boolean) valor).booleanValue() != ((Boolean) other.valor).booleanValue()))
                    return false;
            } else if (valor instanceof String) {
                if (!(other.valor instanceof String) || (!((String) valor).equals((String) other.valor)))
                    return false;
            } else {
                return other.valor.equals(valor);
            }

            return true;
        }
    }

    /**
     * Sends every run of an overdue schedule. Equal parameter sets are filled only once. For
     * example, three SQL rows with identical parameters produce one fill and three queued message
     * batches.
     */
    @SuppressWarnings("unchecked")
    public static void enviarRelatorio(Timestamp dtAgora, EntityFacade dwfFacade, DynamicVO agendamentoVencidoVO, BigDecimal nuRfe) throws Exception {
        AgendamentoRelatorioHelper.AgendamentoRelatorio agendamentoRel = AgendamentoRelatorioHelper.montaAgendamentoInfo(agendamentoVencidoVO);

        List<?> parametrosList = agendamentoRel.getParametros();
        List<?> destinatariosList = agendamentoRel.getDestinatarios();

        // List equality compares elements pairwise with ParametroRelatorio.equals, so the lookup
        // hits whenever a run's parameters match an earlier run's in the same order.
        final HashMap<List<AgendamentoRelatorioHelper.ParametroRelatorio>, byte[]> printableReportList = new HashMap<List<AgendamentoRelatorioHelper.ParametroRelatorio>, byte[]>();
        for (int i = 0; i < parametrosList.size(); i++) {
            List<ParametroRelatorio> paramsRelatorio = (List<ParametroRelatorio>) parametrosList.get(i);

            try {
                byte[] printReport = null;
                try {
                    // Any exception from the lookup is treated as a cache miss, and the report is
                    // then filled.
                    printReport = printableReportList.get(paramsRelatorio);
                } catch (Exception e) {
                }
                if (printReport == null) {
                    // Passes 0 as the logged-in user code, because scheduled runs have no
                    // interactive user.
                    printReport = AgendamentoRelatorioHelper.getPrintableReport(nuRfe, paramsRelatorio, BigDecimalUtil.valueOf(0L), dwfFacade);
                    printableReportList.put(paramsRelatorio, printReport);
                }
                // Uses the recipient list at the same index as the parameter set, which depends on
                // the alignment kept by montaAgendamentoInfo.
                enviarRelatorio(agendamentoVencidoVO, printReport, dtAgora, (Collection<DestinatarioRelatorio>) destinatariosList.get(i));


            } catch (Exception e) {
                // A run whose report has no data is skipped and the loop goes on. Any other
                // failure stops the remaining runs and propagates.
                if (!ExceptionIterator.isCausedBy(e, EmptyDataSourceException.class)) {
                    throw e;
                }
            }
        }
    }

    /**
     * Creates the report attachment once, then for each recipient creates a message-queue entry,
     * its CC rows and its attachment links. Subject and body come from the ARQMODEMAIL model
     * first, then from the EMAILMANUAL XML, and otherwise from the built-in text.
     */
    @SuppressWarnings("unchecked")
    private static void enviarRelatorio(DynamicVO agendamentoRelatorioVO, byte[] print, Timestamp agora, Collection<DestinatarioRelatorio> destinatarios) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        String descrFormato;
        String extensao;
        String mimeType;
        String formato = agendamentoRelatorioVO.asString("Relatorio.FORMATO");
        // A null format becomes a space so that charAt(0) can be read; it falls into the PDF
        // default.
        formato = (formato != null) ? formato : " ";
        switch (formato.charAt(0)) {
        case 'X':
            descrFormato = "Excel";
            extensao = "xls";
            mimeType = "application/vnd.ms-excel";
            break;
        case 'W':
            descrFormato = "Excel";
            extensao = "docx";
            mimeType = "application/msword";
            break;
        default:
            descrFormato = "PDF";
            extensao = "pdf";
            mimeType = "application/pdf";
            break;
        }

        SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String strDataAgora = dtFormat.format(agora);
        String assunto = null;
        String mensagem = null;

        String modeloEMail = agendamentoRelatorioVO.asString("ARQMODEMAIL");

        String emailManual = null;
        if (agendamentoRelatorioVO.asClob("EMAILMANUAL") != null) {
            emailManual = new String(agendamentoRelatorioVO.asClob("EMAILMANUAL"));
        }
        String nomeRelatorio = (String) ((DynamicVO) agendamentoRelatorioVO.getProperty("Relatorio")).getProperty("DESCRICAO");
        if (modeloEMail == null) {

            // The manual body is XML whose root has an ASSUNTO child, which is required because
            // getValue is called on it, and an optional MSG child.
            if (emailManual != null) {

                InputSource input = new InputSource(new StringReader(emailManual));
                SAXBuilder sax = criarSAXBuilder();
                Document document = sax.build(input);
                Element emailXML = (Element) document.getRootElement().clone();

                Element assuntoElem = emailXML.getChild("ASSUNTO");
                Element mensagemElem = emailXML.getChild("MSG");

                assunto = assuntoElem.getValue();

                if (mensagemElem != null) {
                    XMLOutputter oup = new XMLOutputter();
                    // MSG is serialized with its markup and the wrapper tags removed, so inline
                    // HTML survives. For example, <MSG><b>Oi</b></MSG> becomes <b>Oi</b>.
                    mensagem = oup.outputString(mensagemElem).replace("<MSG>", "").replace("</MSG>", "");
                }

            } else {

                assunto = "Relatório '" + nomeRelatorio + "' " + strDataAgora;
                StringBuffer msgBuff = new StringBuffer();
                msgBuff.append("Em anexo consta o relatório '");
                msgBuff.append(nomeRelatorio);
                msgBuff.append("' em formato " + descrFormato + " gerado em ");
                msgBuff.append(strDataAgora);
                msgBuff.append(".\n\nVocê está recebendo esta mensagem por que faz parte da lista de destinatários deste relatório automático.");
                msgBuff.append("\nPara não receber mais esta mensagem entre em contato com o administrador do sistema MeldariaW.");

                mensagem = msgBuff.toString();
            }
        }
        // Builds the attachment file name only after the subject and body are set, so those keep
        // the original description. For example, a description "Vendas Anuais" gives
        // Vendas_Anuais.pdf before the StringUtils clean-ups run.
        nomeRelatorio = nomeRelatorio.replaceAll(" ", "_") + "." + extensao;
        nomeRelatorio = StringUtils.removerCaracteresEspeciais(nomeRelatorio);
        nomeRelatorio = StringUtils.replaceAccentuatedChars(nomeRelatorio);

        DynamicVO anexoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

        anexoVO.setProperty("NOMEARQUIVO", nomeRelatorio);
        anexoVO.setProperty("TIPO", mimeType);
        anexoVO.setProperty("ANEXO", print);

        // Created once and read back to get NUANEXO, so every recipient's queue entry links the
        // same stored report bytes.
        PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem", anexoVO);
        anexoVO = (DynamicVO) anexoEntity.getValueObject();
        // Reused across recipients and cleared at the start of each iteration.
        Collection<String> emailCC = new ArrayList<>();

        List<BigDecimal> anexosEmail;

        for (DestinatarioRelatorio destinatario : destinatarios) {

            // As cópias valem apenas para o destinatário atual
            emailCC.clear();

            anexosEmail = new ArrayList<>();

            anexosEmail.add(anexoVO.asBigDecimal("NUANEXO"));

            BigDecimal codDestinatario = BigDecimalUtil.getValueOrZero(destinatario.getCodCon());
            String nomeCon = StringUtils.getNullAsEmpty(destinatario.getNomeCon());

            String email = StringUtils.getNullAsEmpty(destinatario.getEmail());

            // Semicolons and commas both separate addresses. The first becomes the main address
            // and the rest become CC rows, so "a@x;b@y,c@z" gives main a@x and CC b@y and c@z. An
            // empty address splits to one empty string, and "," splits to nothing, which keeps the
            // original text.
            String[] listaEmails = email.replace(";", ",").split(",");
            email = listaEmails.length > 0 ? listaEmails[0] : email;
            if (listaEmails.length > 0) {
                for (int i = 1; i < listaEmails.length; i++) {
                    emailCC.add(listaEmails[i]);
                }
            }
            // The model is processed again for each recipient because its environment includes
            // that recipient's name. Each inline image becomes its own attachment, keyed by CID
            // and linked only to this recipient's message.
            if (modeloEMail != null) {

                AmbienteImpressaoRelatorioHelper ambienteImpressao = AmbienteImpressaoRelatorioHelper.build(agendamentoRelatorioVO, nomeCon, agora, nomeRelatorio, descrFormato);
                EMailProcessor eMailProcessor = new EMailProcessor(ambienteImpressao.getEnvironment());

                EMailProcessor.Message msgProcessada = eMailProcessor.process(modeloEMail);
                assunto = msgProcessada.getSubject();
                mensagem = msgProcessada.getBody();


                if (msgProcessada.getImages() != null) {
                    for (Map.Entry<String, EMailProcessor.Attachment> img : msgProcessada.getImages().entrySet()) {

                        DynamicVO anexoMsgVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
                        EMailProcessor.Attachment attachment = img.getValue();
                        anexoMsgVO.setProperty("NOMEARQUIVO", attachment.getFileName());
                        anexoMsgVO.setProperty("ANEXO", attachment.getData());
                        anexoMsgVO.setProperty("TIPO", attachment.getMimeType());
                        anexoMsgVO.setProperty("CID", img.getKey());
                        PersistentLocalEntity anexoImgEntity = dwfFacade.createEntity("AnexoMensagem", anexoMsgVO);
                        anexoMsgVO = (DynamicVO) anexoImgEntity.getValueObject();
                        BigDecimal nuAnexo = anexoMsgVO.asBigDecimal("NUANEXO");
                        anexosEmail.add(nuAnexo);

                    }
                }



            }

            MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);

            filaVO.setCODCON(codDestinatario);
            // The EMAIL field is written again below for every recipient, so a registered
            // contact's entry also carries the first address.
            if (codDestinatario.intValue() == 0)
                filaVO.setEMAIL(email);
            filaVO.setCODMSG(null);
            filaVO.setSTATUS("Pendente");
            filaVO.setTIPOENVIO("E");
            filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
            // The round trip through ISO-8859-1 replaces characters outside Latin-1 with '?'. For
            // example, a euro sign is stored as '?'.
            filaVO.setMENSAGEM(new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
            filaVO.setASSUNTO(assunto);
            filaVO.setCODUSU(agendamentoRelatorioVO.asBigDecimalOrZero("CODUSURESP"));
            filaVO.setCODSMTP(agendamentoRelatorioVO.asBigDecimal("CODSMTP"));
            filaVO.setEMAIL(email);



            // CODFILA is read from the created entity because the CC rows and attachment links
            // below must reference it.
            PersistentLocalEntity filaEntity = dwfFacade.createEntity("MSDFilaMensagem", filaVO);
            BigDecimal codFila = (BigDecimal) ((DynamicVO) filaEntity.getValueObject()).getProperty("CODFILA");

            if (!emailCC.isEmpty()) {
                for (String emailCCDest : emailCC) {
                    DynamicVO emailDestCCVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
                    emailDestCCVO.setProperty("CODFILA", codFila);
                    emailDestCCVO.setProperty("EMAIL", emailCCDest);

                    dwfFacade.createEntity("MSDDestFilaMensagem", emailDestCCVO);
                }
            }

            // Always includes the shared report attachment, plus any inline images created for
            // this recipient.
            for (BigDecimal nuAnexo : anexosEmail) {

                DynamicVO anexoPorMsgVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
                anexoPorMsgVO.setProperty("CODFILA", codFila);
                anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);

                dwfFacade.createEntity("AnexoPorMensagem", anexoPorMsgVO);

            }

        }
    }

    /**
     * Builds a <parametros descricao=...> element with one <parametro> per prompting parameter of
     * the report. Each carries its class, description, search and required flags, data-dictionary
     * options, and root table instance. The NativeSql is built once and rerun for each parameter
     * that has a table name.
     */
    public static Element getParameterList(BigDecimal nuRfe, EntityFacade dwfFacade, JdbcWrapper jdbc) throws Exception {
        Element parametrosElement;
        NativeSql queryInstancia;

        parametrosElement = new Element("parametros");
        Report report = ReportManager.getInstance().getReport(nuRfe, dwfFacade);

        Map<String, ReportParameter> parametros = report.getPromptingParameters();

        Collection<?> relatorios = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Relatorio", "this.NURFE = ?", new Object[] { nuRfe }));

        if (relatorios.isEmpty()) {
            // The error is registered as CORE_E02512 before it is thrown, so a missing NURFE row
            // is reported instead of producing an element without a description.
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02512", new IllegalArgumentException("Erro interno: o relatório com NURFE=" + nuRfe + " não foi encontrado."));
        }

        RelatorioVO relatorioVO = (RelatorioVO) ((DynamicVO) relatorios.iterator().next()).wrapInterface(RelatorioVO.class);
        parametrosElement.setAttribute("descricao", relatorioVO.getDESCRICAO());

        queryInstancia = new NativeSql(jdbc);
        // Instâncias raiz vêm primeiro
        queryInstancia.appendSql(" SELECT NUINSTANCIA, NOMEINSTANCIA,");
        // The ORDEM column sorts root instances (RAIZ = 'S') first, and only the first row is read
        // below, so a root instance is preferred when one exists.
        queryInstancia.appendSql("\t\t  CASE WHEN RAIZ = 'S' THEN 1 ELSE 2 END AS ORDEM");
        queryInstancia.appendSql(" FROM TDDINS");
        queryInstancia.appendSql(" WHERE NOMETAB = :NOMETAB AND");
        queryInstancia.appendSql("\t\t NUINSTANCIAPAI IS NULL");
        queryInstancia.appendSql(" ORDER BY ORDEM");
        // The statement is reused, and only the NOMETAB value changes between parameters.
        queryInstancia.setReuseStatements(true);

        Iterator<Map.Entry<String, ReportParameter>> ite = parametros.entrySet().iterator();

        while (ite.hasNext()) {
            ReportParameter parametro = ite.next().getValue();
            Element parametroElement = new Element("parametro");

            parametroElement.setAttribute("classe", parametro.getClassName());
            // Falls back to the parameter name when the description is null or empty.
            parametroElement.setAttribute("descricao", StringUtils.getEmptyAsNull(parametro.getDescription()) == null ? parametro.getName() : parametro.getDescription());
            parametroElement.setAttribute("nome", parametro.getName());
            parametroElement.setAttribute("pesquisa", Boolean.valueOf(parametro.isPesquisa()).toString());
            // A parameter counts as required exactly when it has no default value.
            parametroElement.setAttribute("requerido", Boolean.valueOf(!parametro.isDefaultValue()).toString());

            if (parametro.getNomeCampo() != null) {
                // The field reference is split on a literal dot. For example, tab.campo gives TAB
                // and CAMPO; any other number of parts adds no options.
                String[] tabelaCampo = parametro.getNomeCampo().split("\\.");

                if (tabelaCampo.length == 2) {
                    Collection<FieldOption> opcoes = DataDictionaryUtils.getFieldOptions(tabelaCampo[0].toUpperCase(), tabelaCampo[1].toUpperCase());
                    if ((opcoes != null) && (!opcoes.isEmpty())) {
                        for (FieldOption fieldOption : opcoes) {
                            Element opcaoElement = new Element("opcao");
                            opcaoElement.setAttribute("valor", fieldOption.getValue());
                            opcaoElement.setAttribute("descricao", fieldOption.getDescription());
                            parametroElement.addContent(opcaoElement);
                        }

                    }
                }
            }

            if (parametro.getNomeTabela() != null) {
                queryInstancia.setNamedParameter("NOMETAB", parametro.getNomeTabela());

                ResultSet resultInstancia = queryInstancia.executeQuery();

                // Only the first row is used, and with no row the instancia attribute is left out.
                if (resultInstancia.next()) {
                    parametroElement.setAttribute("instancia", resultInstancia.getString("NOMEINSTANCIA"));
                }

                // expressao is added only for parameters that also have a table name.
                if (parametro.getExpressao() != null) {
                    parametroElement.setAttribute("expressao", parametro.getExpressao());
                }
            }

            parametrosElement.addContent(parametroElement);
        }
        return parametrosElement;
    }
}
