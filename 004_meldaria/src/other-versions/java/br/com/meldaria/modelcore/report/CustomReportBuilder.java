/*
 * Builds a PDF for a stored report layout by turning the layout saved in TSIIMP for codRel into a
 * JasperReports design, compiling it and filling it from the caller's data source. Callers
 * register field metadata with addField and parameter types with addParamType before buildPDF
 * runs. buildPDF calls getCompiledReport, which calls getDesign, which reads the layout and can
 * add a logo through ajustarLogo. The fields map is shared state: getDesign adds an entry for each
 * result column that no registered field covers, and the converter then reads the whole map.
 */
package br.com.meldaria.modelcore.report;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioHierarquicoVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.report.quickreport.util.MGEReportFieldMetadata;
import br.com.meldaria.modelcore.report.quickreport.util.QR2JasperReportsConverter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.JRDataSetMeldaria;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEReportBuilder;
import br.com.meldaria.modelcore.util.ThreadProperties;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.StringUtils;

import java.io.InputStreamReader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.compilers.JRBshCompiler;
import net.sf.jasperreports.compilers.JRGroovyCompiler;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRCompiler;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.jdom.Element;

/**
 * Serializable, so every field below travels with an instance; the compiled report is kept between
 * calls to buildPDF.
 */
public class CustomReportBuilder implements Serializable, MGEReport.JasperReportsBuilder {

	/**
	 * Key of the TSIIMP row whose GRAFIC column holds the stored layout.
	 */
	private BigDecimal codRel;

	/**
	 * Compiled report kept by getCompiledReport and reused while its compiler class string matches
	 * the requested compiler.
	 */
	private JasperReport compiledReport;

	/**
	 * Keyed by the upper-cased description from addField, or by the upper-cased column label for
	 * columns getDesign adds itself.
	 */
	private Map<String, MGEReportFieldMetadata> fields = new HashMap<String, MGEReportFieldMetadata>();

	private boolean showFilter;

	private boolean showDetail;

	/**
	 * Key for the RelatoriosEstaticos lookup that supplies the field aliases passed to the
	 * converter.
	 */
	private String tipo;

	/**
	 * Read from a thread property at compile time, and printed only when filling fails and the
	 * fallback compiler is disabled.
	 */
	private String quickReportInstance;

	/**
	 * Handed to the converter so report parameters get these declared classes.
	 */
	private Map<String, Class> paramTypes;

	public static final String CLIENT_EVENT_INCLUIR_LOGO = "br.com.client.event.incluir.logo.report";

	public CustomReportBuilder(BigDecimal codRel, String tipo, boolean showFilter, boolean showDetail) throws Exception {
		super();
		this.tipo = tipo;
		this.codRel = codRel;
		this.showFilter = showFilter;
		this.showDetail = showDetail;
		paramTypes = new HashMap<String, Class>();
	}

	public void addParamType(String paramName, Class type) {
		paramTypes.put(paramName, type);
	}

	public void addField(MGEReportBuilder.MGECampoRelatorioWrapper campo) {
		RelatorioHierarquicoVO relatorioVO = campo.getCampoRelatorioVO();
		// Two fields whose descriptions differ only in letter case share one key, so the later one
		// replaces the earlier.
		fields.put(relatorioVO.getDESCRICAO().toUpperCase(),
				new MGEReportFieldMetadata(campo.getSQLName(), relatorioVO.getDESCRICAO(), relatorioVO.getMASCARA(),
						relatorioVO.getTIPO(), relatorioVO.getEXPRESSAO()));
	}

	/**
	 * Fills with a BeanShell-compiled report first; if that throws and
	 * "mge.relatorio.contingencia" is true, it compiles again with Groovy and retries once,
	 * otherwise it rethrows.
	 */
	@Override
	public byte[] buildPDF(Map params, JRDataSetMeldaria dataSource) throws Exception {

		JasperPrint print;
		try {
			print = net.sf.jasperreports.engine.JasperFillManager.fillReport(
					getCompiledReport(dataSource.getResultSetMetaData(), new JRBshCompiler()), params, dataSource);
		} catch (Exception e) {
			// The parameter is cast straight to Boolean, so it must be set to a Boolean value
			// here.
			if (!((Boolean) MGECoreParameter.getParameter("mge.relatorio.contingencia"))) {
				System.out.println("QuickReport: " + quickReportInstance);
				throw e;
			}
			// The compiler class differs from the first attempt, so getCompiledReport rebuilds the
			// design and compiles it again before this fill.
			print = net.sf.jasperreports.engine.JasperFillManager.fillReport(
					getCompiledReport(dataSource.getResultSetMetaData(), new JRGroovyCompiler()), params, dataSource);
		}

		// A filled report with zero pages is raised as error CORE_E00250 instead of producing an
		// empty PDF.
		if (print != null && print.getPages().size() == 0)
			MGEModelException.throwMe((Exception) SKError.registry(TSLevel.ERROR, "CORE_E00250",
					new Exception("Não há dados a serem exibidos nesse relatório")));
		byte[] exportedReport = net.sf.jasperreports.engine.JasperExportManager.exportReportToPdf(print);
		return exportedReport;
	}

	@Override
	public JasperDesign getDesign(ResultSetMetaData metaData) throws Exception {
		// Builds a second index of the same metadata objects, keyed by upper-cased SQL column
		// name, so result-set labels can be matched to registered fields.
		Map<String, MGEReportFieldMetadata> fieldsBySQLName = new HashMap<String, MGEReportFieldMetadata>();

		for (MGEReportFieldMetadata f : fields.values())
			fieldsBySQLName.put(f.getSqlColumnName().toUpperCase(), f);

		// Prepara os campos já existentes, incluindo tipo de dado e escala decimal
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			String columnLabel = metaData.getColumnLabel(i).toUpperCase();

			// For example, a column labelled "vlrtotal" is looked up as "VLRTOTAL".
			MGEReportFieldMetadata fieldMetadata = (MGEReportFieldMetadata) fieldsBySQLName.get(columnLabel);

			// A column without a registered field gets metadata that uses its label as both SQL
			// name and description, and is added to fields so the converter sees it.
			if (fieldMetadata == null) {
				fieldMetadata = new MGEReportFieldMetadata(columnLabel, columnLabel, null, null, null);
				fields.put(columnLabel, fieldMetadata);
			}

			// Type and scale are written onto the metadata held in fields, so every field, old or
			// new, carries its database type when converted.
			fieldMetadata.setFieldDBType(metaData.getColumnType(i));
			fieldMetadata.setFieldDBNumericScale(metaData.getScale(i));
		}

		Map<String, String> apelidosPorCampo = null;
		// Null when no static report was loaded for this tipo; the converter then gets null
		// aliases.
		RelatoriosEstaticos.RelatorioEstaticoInfo relEstatico = RelatoriosEstaticos.getRelatorioInfo(this.tipo);
		if (relEstatico != null) {
			apelidosPorCampo = relEstatico.getApelidosPorCampo();
		}

		JasperDesign design = null;
		InputStreamReader inputStreamReader = null;
		QR2JasperReportsConverter converter = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql nativeSql = new NativeSql(jdbc);
			// Reads both the stored layout and the extra parameters string from the same row.
			nativeSql.appendSql("SELECT GRAFIC, PARAMSGEN FROM TSIIMP WHERE CODREL = :CODREL");
			nativeSql.setNamedParameter("CODREL", this.codRel);
			ResultSet rs = nativeSql.executeQuery();

			// When no row exists for codRel, design stays null and null is returned.
			if (rs.next()) {
				try {
					inputStreamReader = new InputStreamReader(rs.getBinaryStream("GRAFIC"));
					converter = new QR2JasperReportsConverter(inputStreamReader, apelidosPorCampo, paramTypes);
					design = converter.buildJasperDesign(this.showFilter, this.fields, this.showDetail);

					// PARAMSGEN is read together with the models directory parameter; printLogo
					// decides whether the header logo step runs.
					ReportExtraParams extraParams = new ReportExtraParams(rs.getString("PARAMSGEN"),
							(String) MGECoreParameter.getParameter("os.diretorio.modelos"));

					// Se o relatório está marcado para incluir logo, adiciona o logo ao topo da página.
					if (extraParams.printLogo()) {
						ajustarLogo(design, extraParams);
					}
				} finally {
					if (inputStreamReader != null) {
						inputStreamReader.close();
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return design;
	}

	/**
	 * Reuses the first image already in the page header, or creates one only after the client has
	 * confirmed with "S", then points the image at the configured logo file.
	 */
	private void ajustarLogo(JasperDesign design, ReportExtraParams params) throws Exception {
		JRDesignBand pageHeader = (JRDesignBand) design.getPageHeader();

		JRDesignImage logo = null;

		if (pageHeader != null) {
			for (JRElement element : pageHeader.getElements()) {
				if (element instanceof JRDesignImage) {
					logo = (JRDesignImage) element;
					break;
				}
			}
		}

		// The checks below run only when the header holds no image yet.
		if (logo == null) {
			if (pageHeader == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00253", (Exception) new IllegalStateException(
						"Erro interno: Não foi possível encontrar o header para inclusão da logomarca."));
			}

			if (!StringUtils.isNotEmpty(params.getLogoFilePath())) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00251", (Exception) new IllegalStateException(
						"Erro interno: O relatório está marcado para inclur logomarca porém o caminho da mesma não foi específicado."));
			}

			// Without a current service context no image is created, and the method ends without
			// changes.
			if (ServiceContext.getCurrent() != null) {
				String confirmacaoInclusaoLogo = (String) ServiceContext.getCurrent()
						.getAttribute("br.com.client.event.incluir.logo.report");

				// First pass: the client is sent an event under the same attribute name and the
				// service is cancelled; the answer is expected as that attribute on a later call.
				if (confirmacaoInclusaoLogo == null) {
					ServiceContext.getCurrent().addClientEvent("br.com.client.event.incluir.logo.report",
							new Element("event"));
					throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E00252", (Exception) new ServiceCanceledException());
				}

				// Any answer other than "S" leaves logo null, so the report gets no logo.
				if ("S".equals(confirmacaoInclusaoLogo)) {
					logo = new JRDesignImage(design);

					try {
						// Height and width come from the extra parameters; a value that is not an
						// integer is ignored and the image keeps its default size.
						if (params.getAttribute("AlturaLogomarca") != null) {
							logo.setHeight(Integer.valueOf(params.getAttribute("AlturaLogomarca")).intValue());
						}
					} catch (NumberFormatException localNumberFormatException) {
					}
					try {
						if (params.getAttribute("LarguraLogomarca") != null) {
							logo.setWidth(Integer.valueOf(params.getAttribute("LarguraLogomarca")).intValue());
						}
					} catch (NumberFormatException localNumberFormatException1) {
					}

					pageHeader.addElement((JRElement) logo);
				}
			}
		}

		if (logo != null) {
			if (params.isClipImage()) {
				logo.setScaleImage((byte) 1);
			}
			JRDesignExpression pathExpression = new JRDesignExpression();
			pathExpression.setValueClass(String.class);
			logo.setExpression(pathExpression);
			// The path is wrapped in double quotes so the expression is a string literal; a path
			// logo.png becomes the text "logo.png".
			pathExpression.setText('"' + params.getLogoFilePath() + '"');
		}
	}

	/**
	 * Recompiles when nothing is held or when the held report's compiler class string differs from
	 * comp.getClass().toString(); each recompile runs getDesign again, including its database
	 * query.
	 */
	private JasperReport getCompiledReport(ResultSetMetaData metaData, JRCompiler comp) throws Exception {
		if ((this.compiledReport == null) || (!this.compiledReport.getCompilerClass().equals(comp.getClass().toString()))) {
			JasperDesign design = getDesign(metaData);

			JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
			reportProfile.environment = ApplicationProfileManager.getInstance().isJivaW()
					? JasperReportsUtils.JasperReportProfile.Environment.JIVA
					: JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;

			this.compiledReport = JasperReportsUtils.compileReport(design, reportProfile, comp);

			// Captured only when a compile happens, so a report held from an earlier call keeps
			// the instance recorded then.
			quickReportInstance = (String) ThreadProperties.getThreadProperty("QUICK_REPORT_INSTANCE");
		}
		// Runs on every call, for a newly compiled report and for one that is reused.
		ReportUtil.setMaxPages(this.compiledReport);
		return this.compiledReport;
	}

}
