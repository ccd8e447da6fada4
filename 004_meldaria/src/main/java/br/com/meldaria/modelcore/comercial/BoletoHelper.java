/*
 * Generates boletos (bank payment slips) for financial titles and delivers them as printer jobs,
 * PDFs, repository files or queued e-mails. gerarBoleto reads the selected titles twice through
 * queBoletos.sql. The first pass sums each group's total. The second pass assigns or reuses the
 * nosso número, barcode and digitable line, writes them back to each Financeiro entity and turns
 * every row into a field map that gerarImpressao renders later. The public entry points
 * (gerarBoletoPorNota, gerarBoleto, gerarBoletoAgrupado) first store a ConfiguracaoBoleto and note
 * and account state in instance fields, and the print, PDF and e-mail methods read those fields,
 * so they only work after a generation call on the same instance. Static helpers do the per-bank
 * number and barcode arithmetic with the JBoleto library, compute title totals from TGFFIN and
 * format text fields for slip layouts.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.util.EmptyDataSourceException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import com.meldaria.util.ExceptionIterator;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Iterator;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.util.CentralFinanceirosUtil;
import br.com.meldaria.ws.BusinessException;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import javax.ejb.FinderException;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.modelcore.comercial.enums.TipoApiBoletoEnum;
import br.com.meldaria.modelcore.comercial.enums.TipoBoletoEnum;
import br.com.meldaria.modelcore.helper.ApiBancosHelper;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import org.jdom.Element;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import com.meldaria.util.StringFormat;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.DecimalFormat;
import java.sql.SQLException;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JasperDesign;
import br.com.meldaria.modelcore.util.ParameterUtils;
import com.meldaria.util.XMLUtils;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoBoletoHelper;
import br.com.meldaria.modelcore.comercial.processors.EMailProcessor;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Map.Entry;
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
import net.sf.jasperreports.engine.JRField;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper;
import br.com.meldaria.modelcore.helper.ContaBancariaHelper;
import org.jboleto.JBoletoBean;
import br.com.meldaria.modelcore.MGEModelException;
import org.jboleto.JBoleto;

/**
 * Instances carry per-run state: configuration, current account, note, counters and output PDF.
 * One instance therefore serves one generation plus its follow-up output calls. The static facade
 * field is shared by every instance and is reset by each constructor.
 */
public class BoletoHelper {
	
	/**
	 * Holds one invoice PDF queued as an e-mail attachment. nuNota lets buildAnexosParceiro skip a
	 * note already attached for the same partner. prefixoAnexo, when set, replaces the default
	 * "Nota_fiscal" prefix in the file name that enviarEmails builds.
	 */
	private static class NotaImpressa {
		private byte[] pdf;
		private String numeroNota;
		private BigDecimal nuNota; 
		private String prefixoAnexo;
		
		/**
		 * Leaves prefixoAnexo null, so enviarEmails names the file "Nota_fiscal_<numeroNota>.pdf".
		 */
		public NotaImpressa(byte[] pdf, String numeroNota, BigDecimal nuNota) {
			this.pdf = pdf;
			this.numeroNota = numeroNota;
			this.nuNota = nuNota;
		}
		
		/**
		 * Used by BoletosAnexo.addNota, which passes the dependent report prefix from
		 * adicionaPDFNota; a null prefix behaves like the shorter constructor.
		 */
		public NotaImpressa(byte[] pdf, String numeroNota, BigDecimal nuNota, String prefixoAnexo) {
			this.pdf = pdf;
			this.numeroNota = numeroNota;
			this.nuNota = nuNota;
			this.prefixoAnexo = prefixoAnexo;
		}
	}
	
	
	private static final String TIPO_ANEXO_IMPRESSAO = "I";
	public static final String PATH_TEMPLATE = "br/com/meldaria/modelcore/templates/";
	public static final String BOLETO_JRXML = "boleto_template.jrxml";
	public static final String BOLETO_HIBRIDO_JRXML = "boleto_hibrido_template.jrxml";
	/**
	 * This path is relative to SWRepositoryUtils.getBaseFolder(); getPathOutputStream builds the
	 * same folder from an identical literal instead of reading this constant.
	 */
	public static final String DIR_BOLETOS_ANEXOS = "Sistema/boletos";
	public static final int CAMPOS_ADICIONAIS_TEMPLATE = 0;
	public static final int CAMPOS_ADICIONAIS_QUERY = 1;
	/**
	 * These are the values of ConfiguracaoBoleto.tipoSaidaBoleto. gerarBoleto treats 0 as
	 * printing, and getBoletosPDF only returns a PDF when the value is 1; other values lead to the
	 * non-print branches of gerarImpressao.
	 */
	public static final int SAIDA_BOLETO_VISUALIZACAO_PDF = 1;
	public static final int SAIDA_BOLETO_IMPRESSAO = 0;
	/**
	 * These are the values of ConfiguracaoBoleto.agrupamentoBoleto. quebraAgrupamento and
	 * addOrdemSqlBoletos switch on the literal numbers 1 to 5, not on these names, so the
	 * constants must keep their values for the grouping and the SQL order to stay in step.
	 */
	private static final int AGRUPAMENTO_BOLETO_POR_NUFIN = 1;
	public static final int AGRUPAMENTO_BOLETO_POR_PARCEIRO_VENCTO = 2;
	private static final int AGRUPAMENTO_BOLETO_POR_PARCEIRO_VENCTO_DUP = 3;
	private static final int AGRUPAMENTO_BOLETO_POR_NOSSO_NUMERO = 4;
	public static final int AGRUPAMENTO_BOLETO_POR_PARCEIRO = 5;
	
	//ORDEM do agrupamento (fichas compensacao)
	public static final int ORDEM_PARCEIRO_NENHUMA = 1;
	public static final int ORDEM_PARCEIRO_NOME = 2;
	public static final int ORDEM_PARCEIRO_RAZAO_SOCIAL = 3;
	public static final int ORDEM_DATA_VENCIMENTO = 4;

	/**
	 * These are the column names accepted by getParameter, which selects RTRIM of the TSIPAR
	 * column with the same name and converts it by that type.
	 */
	private static final String TIPO_PARAMETRO_TEXTO = "TEXTO";
	private static final String TIPO_PARAMETRO_LOGICO = "LOGICO";
	private static final String TIPO_PARAMETRO_INTEIRO = "INTEIRO";

	/**
	 * These are the values of the partner field TIPOGERBOLETO tested in gerarImpressao when
	 * procBoletoConfigParceiro is set: print the slip, e-mail it, or only count it as prepared.
	 */
	private static String IMPRIMIR = "I";
	private static String ENVIAR_POR_EMAIL = "E";
	private static String PREPARAR = "P";

	/**
	 * imprimirBoleto fills this when neither PrintManager nor the server fallback printed and the
	 * print service is inactive. Callers read it through getImpressoesSolicitadas, its XML element
	 * form or hasImpressoesPendentes.
	 */
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	/**
	 * gerarBoleto reuses this one instance for every row. The loop overwrites the account, queue,
	 * title, persistent entity and partner each row. vlrTotBoleto is only set in the numbering
	 * branch, so on other rows it keeps whatever an earlier row stored, and the value and line
	 * routines read that value when it is non-null.
	 */
	private InfoBoleto infoBoleto;
    /**
     * Static, so every BoletoHelper instance method shares the facade set by the most recent
     * constructor. Most static methods fetch their own facade through EntityFacadeFactory instead
     * of using this field.
     */
    private static EntityFacade dwfEntityFacade;
	/**
	 * Set only from the enviarEmails result inside gerarImpressao; it stays false for runs that
	 * only print or build PDFs.
	 */
	private boolean emailEnviado = false;
    /**
     * Set by each generation entry point, by gerarImpressao(ImpressaoBoleto) and by
     * validarGeracaoBoleto. Nearly every instance method dereferences it, so one of those calls
     * must come first.
     */
    private ConfiguracaoBoleto configBoleto;
	/**
	 * Filled by inicializaNota. It stays null for runs not started from a note, which skips the
	 * note compliance check, the repository PDF save, the print-skip for e-mail partners and the
	 * NUNOTA fill-in for mixed billing.
	 */
	private DynamicVO cabVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	/**
	 * Account of the current run. gerarBoleto may replace it for each row. The value left after
	 * the loop decides the PDF branch, hybrid detection and the account used by gerarImpressao
	 * when a group's account key is zero.
	 */
	private DynamicVO contaBancariaVO = null;
	/**
	 * Print queue record. When it is present, calcularNossoNumero takes both the account and the
	 * number sequence from the queue instead of from the account itself.
	 */
	private DynamicVO filaImpressaoVO = null;
	/**
	 * Last title touched by gerarBoleto or validarImpressaoBoletoVendaMais; atualizaContaBancaria
	 * and buildAnexosParceiro read CODEMP from it.
	 */
	private DynamicVO finVO = null;
	/**
	 * Passed into InfoBoleto for every row of gerarBoleto; calcularNossoNumero only reads a nature
	 * through InfoBoleto when calcularPelaNatureza is set.
	 */
	private DynamicVO naturezaCtaBancariaVO = null;
	/**
	 * Output of the visualization path. gerarPdf and imprimirBoleto also overwrite it as a side
	 * effect whenever they produce PDF bytes for rápido or VendaMais slips.
	 */
	private byte[] boletosPDF = null;
	/**
	 * Partner VOs for which enviarEmails found no recipient. Each enviarEmails call clears it
	 * first, so it only reflects the last call.
	 */
	private Collection emailsNaoEnviados;
	/**
	 * Increased once per queued message in enviarEmails; it is never reset, so it accumulates over
	 * calls on the same instance.
	 */
	private int qtdEmailEnviados;
	/**
	 * Only buildAnexosParceiro increases it, so it counts slips bundled for e-mail, not slips
	 * printed or turned into PDFs.
	 */
	private int qtdBoletosGerados;
	/**
	 * Counts slips whose partner asks only for preparation ("P") in the per-partner output mode.
	 */
	private int qtdBoletosPreparados;
	private int qtdBoletosEnviadosParaImpressao;

    /**
     * Labels used by strZero in its overflow message. initializeDescrCampos fills this static
     * field itself during class initialization and returns the same map.
     */
    private static Map<String, String> descrCampos = initializeDescrCampos();

	private static final long serialVersionUID = 1L;

	/**
	 * Switches PDF output to VendaMaisHelper and disables nosso número generation in gerarBoleto's
	 * numbering branches. gerarBoletoPorNota recomputes it from a parameter and the VendaMais note
	 * view.
	 */
	private boolean isBoletoVendaMais = false;
	
	/**
	 * Each construction reassigns the shared static facade. Counters start at zero and
	 * configBoleto stays null until a generation call stores one.
	 */
	public BoletoHelper() throws Exception {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		impressoesSolicitadas = new ArrayList<>();
		infoBoleto = new InfoBoleto();
		this.emailsNaoEnviados = new ArrayList();
		
	}
	

	/**
	 * True only when the last gerarImpressao queued at least one e-mail through enviarEmails.
	 */
	public boolean getEmailEnviado() {
		return emailEnviado;
	}
	
	/**
	 * gerarBoletoPorNota overwrites this value, so setting it only affects the other entry points.
	 */
	public void setBoletoVendaMais(boolean isBoletoVendaMais) {
		this.isBoletoVendaMais = isBoletoVendaMais;
	}

	/**
	 * Reads configBoleto, so it needs a previous generation call on this instance. It throws
	 * unless that run used tipoSaidaBoleto 1 (PDF view).
	 */
	public byte[] getBoletosPDF() throws Exception {
		if (configBoleto.tipoSaidaBoleto != SAIDA_BOLETO_VISUALIZACAO_PDF) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01373", new Exception(
					"Erro interno: impressão de boletos solicitada não houve geração de arquivos!"));
		}
		
		// A null PDF is returned without error only when the account has TIPOBOLETO "R" or
		// TIPOAPIBOLETO "B", whose paths may finish without filling boletosPDF here. Any other
		// null result, or a missing account, raises an error.
		if (boletosPDF == null && (contaBancariaVO == null || 
				(!"R".equals(contaBancariaVO.getProperty("TIPOBOLETO")) && !"B".equals(contaBancariaVO.getProperty("TIPOAPIBOLETO"))))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01374",
					new Exception("Visualização de boletos não gerada!"));
		}
		return boletosPDF;
	}

	/**
	 * Runs quePix.sql for the title's NUFIN and copies the first row's Pix data into the slip map.
	 * Blank text columns are skipped, so earlier keys with those names survive. The two percent
	 * keys are always written when a row exists, even when both sources are null.
	 */
	public static void buildMapFromPix(DynamicVO finVO, Map<String, Object> camposQueryBoletos) throws Exception {
		EntityFacade dwfFacade;
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;
		NativeSql sqlPix = null;
		try {
			// Opens a session of its own. The finally releases the statement and closes the
			// session even when the query fails.
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			sqlPix = new NativeSql(jdbcWrapper, BoletoHelper.class, "quePix.sql");
			sqlPix.setNamedParameter("NUFIN",finVO.asBigDecimal("NUFIN"));
			
			rs = sqlPix.executeQuery();
			try {
				if (rs.next()) {
					if(!StringUtils.isEmpty(rs.getString("IDTRANSACAO"))) {
						camposQueryBoletos.put("TXID", rs.getString("IDTRANSACAO"));
					}
					
					if(!StringUtils.isEmpty(rs.getString("EMVPIX"))) {
						camposQueryBoletos.put("QRCODE", rs.getString("EMVPIX"));
					}
					
					if(!StringUtils.isEmpty(rs.getString("CHAVEPIX"))) {
						camposQueryBoletos.put("CHAVEPIX", rs.getString("CHAVEPIX"));
					}
					if(!StringUtils.isEmpty(rs.getString("CHAVEPIXPARC"))) {
						camposQueryBoletos.put("CHAVEPIXPARC", rs.getString("CHAVEPIXPARC"));
					}
					
					// The title's own percentage wins over the parameter column. PERCMULTA null
					// with MULTA_PARAMETRO 2 gives PERCMULTAPAR 2; both null give a null entry.
					if(rs.getBigDecimal("PERCMULTA")!=null) {
						camposQueryBoletos.put("PERCMULTAPAR",rs.getBigDecimal("PERCMULTA"));
					}else {
						camposQueryBoletos.put("PERCMULTAPAR",rs.getBigDecimal("MULTA_PARAMETRO"));
					}
					
					if(rs.getBigDecimal("PERCJURO")!=null) {
						camposQueryBoletos.put("PERCJUROPAR",rs.getBigDecimal("PERCJURO"));
					}else {
						camposQueryBoletos.put("PERCJUROPAR",rs.getBigDecimal("JUROS_PARAMETRO"));
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}

		} finally {
			NativeSql.releaseResources(sqlPix);
			JdbcWrapper.closeSession(jdbcWrapper);
		}

	}


	/**
	 * Copies every field known to the entity's DAO from the VO into the map, under the upper-case
	 * field name and converted by Jape type. gerarBoleto calls this after buildMapFromResultSet,
	 * so entity values overwrite query columns of the same name.
	 */
	public static void buildMapFromEntity(String InstanceName, DynamicVO vo, Map<String, Object> camposQueryBoletos)
			throws Exception {
		EntityFacade dwfEntityFacade;
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = dwfEntityFacade.getDAOInstance(InstanceName);
		SQLProvider sqlProvider = dao.getSQLProvider();
		Map<String, EntityPropertyDescriptor> fieldsByName = sqlProvider.getAllFieldsByName();
		for (Map.Entry<String, EntityPropertyDescriptor> entry : fieldsByName.entrySet()) {
			String fieldName = entry.getKey().toUpperCase();
			// Skipped so that the CODBARRA key is filled from CODIGOBARRA below rather than from
			// an entity field with that name.
			if (fieldName.equals("CODBARRA"))
				continue;

			// CODIGOBARRA is also stored under CODBARRA, then falls through to the type switch,
			// which stores it again under its own name.
			if (fieldName.equals("CODIGOBARRA")) {
				String sValue = vo.asString(fieldName);
				camposQueryBoletos.put("CODBARRA", sValue);
			}
			EntityPropertyDescriptor epd = entry.getValue();
			DBColumnMetadata cmd = epd.getColumnMetadata();

			// Tipo jape: 0 = data/hora, 1 = texto, 2 = numerico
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

				switch (cmd.getSqlDataType()) {

				// Floating columns go through double and BigDecimal.valueOf, so a value such as
				// 0.1 keeps its shortest decimal text instead of the exact binary expansion.
				case java.sql.Types.FLOAT:
				case java.sql.Types.REAL:
				case java.sql.Types.DOUBLE:

					BigDecimal bValue = BigDecimal.valueOf(vo.asDouble(fieldName));
					camposQueryBoletos.put(fieldName, bValue);
					break;
				default:
					// On dialect 1 every DECIMAL column also goes through double and keeps its
					// fraction. On other dialects the column size below decides the reading.
					if (cmd.getSqlDataType() == java.sql.Types.DECIMAL
							&& dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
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
	 * Copies each column of the current row into the map by its label: numbers become BigDecimal,
	 * date types become Timestamp and text stays String. Columns of any other class are left out.
	 */
	public static void buildMapFromResultSet(ResultSet rs, Map<String, Object> camposQueryBoletos) throws Exception {
		ResultSetMetaData metaData = rs.getMetaData();
		int numColumns = metaData.getColumnCount();
		for (int j = 0; j < numColumns; j++) {
			// The class comes from the driver's metadata and is loaded by name, so a driver that
			// reports a class missing from the classpath makes this throw.
			Class<?> type = Class.forName(metaData.getColumnClassName(j + 1));
			String coluna = metaData.getColumnLabel(j + 1);
			// CODBARRA is left to buildMapFromEntity, which fills it from the title's CODIGOBARRA.
			if(!coluna.equals("CODBARRA")) {
				if (Number.class.isAssignableFrom(type)) {
					if (type.equals(Double.class) || type.equals(Float.class)) {
						camposQueryBoletos.put(metaData.getColumnLabel(j + 1), BigDecimalUtil.valueOf(rs.getDouble(j + 1)));
					} else {
						// Scale decides between integer and decimal reading. When metadata says 0
						// but the value itself has decimals, the value's own scale is used, so
						// 10.50 from an unscaled NUMBER column is read as a decimal.
						int scale = metaData.getScale(j + 1);
						
						if(BigDecimal.class.isAssignableFrom(type)) {
							BigDecimal b = rs.getBigDecimal(j + 1);
							
							if(b != null && scale == 0) {
								scale = b.scale();
							}
						}
						
						// Whole numbers with precision up to 9 are read with getInt and wider ones
						// with getLong. JDBC returns 0 for SQL NULL in both, so a null integer
						// column becomes BigDecimal 0 instead of null.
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
				} else if (Timestamp.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)
						|| java.util.Date.class.isAssignableFrom(type)) {
					// Every date-like column is read with getTimestamp, so DATE columns also
					// arrive as Timestamp for the report.
					camposQueryBoletos.put(metaData.getColumnLabel(j + 1), rs.getTimestamp(j + 1));
				} else if (String.class.isAssignableFrom(type))
					camposQueryBoletos.put(metaData.getColumnLabel(j + 1), rs.getString(j + 1));
			}
		}
	}

	
	/**
	 * Builds or extends the partner's BoletosAnexo. It renders one PDF for the given slip maps and
	 * stores it with the row data. When notes are sent with slips, it also adds invoice PDFs not
	 * yet attached. Callers pass rows of a single partner, because the bundle key is the first
	 * row's CODPARC.
	 */
	private void buildAnexosParceiro(Collection<Map<String, Object>> boletosAgrupados, Map<Object, BoletosAnexo> anexosParceiro) throws Exception {
		Map<BigDecimal, BigDecimal> nuNotas = new HashMap<BigDecimal, BigDecimal>();
		BigDecimal codParc = null;
		
		if (this.configBoleto.isEnviarNotaJuntoComBoleto()) {
		
			for (Map<String, Object> item : boletosAgrupados) {
				if (codParc == null) {
					codParc = (BigDecimal) item.get("CODPARC");
				}
	
				// When billing produced more than one note, every note of that billing is
				// attached, and the map is filled only once. Otherwise each row's own NUNOTA is
				// used, and the map keys remove duplicates.
				if (this.configBoleto.notasGeradasFaturamento != null && this.configBoleto.notasGeradasFaturamento.size() > 1) {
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
	
			// Rows without a note put a null key; removing it keeps adicionaPDFNota from being
			// called with null.
			nuNotas.remove(null);
		
		} else {
			// Without note sending only the partner is needed. An empty collection would make
			// iterator().next() throw NoSuchElementException, and callers check for emptiness
			// first.
			codParc = (BigDecimal) boletosAgrupados.iterator().next().get("CODPARC");
		} 
		
		DynamicVO relVO = null;
		// The report's PREFIXOANEXO becomes the slip file prefix, with spaces turned into
		// underscores. For example, "Boleto Mensal" gives "Boleto_Mensal_1.pdf" in enviarEmails.
		if (this.configBoleto.codigoRelatorio != null) {
			relVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio",
					new Object[] { this.configBoleto.codigoRelatorio });
		} 
		
		String prefixoAnexo = null;
		if (relVO != null && StringUtils.getEmptyAsNull(relVO.asString("PREFIXOANEXO")) != null)
			prefixoAnexo = relVO.asString("PREFIXOANEXO").replaceAll(" ", "_");

		BoletosAnexo anexos = null;
		// A partner seen before keeps its first bundle, prefix and company. A new bundle takes
		// CODEMP from this.finVO, the title processed last, and that company selects the e-mail
		// model in enviarEmails.
		if (anexosParceiro.containsKey(codParc)) {
			anexos = anexosParceiro.get(codParc);
		} else
			anexos = new BoletosAnexo(finVO.asBigDecimal("CODEMP"), prefixoAnexo);

		// gerarPdf may also store these bytes in boletosPDF.
		byte[] pdfBoletoParceiro = gerarPdf(boletosAgrupados);
		anexos.addBoletos(pdfBoletoParceiro, boletosAgrupados);
		if (!nuNotas.isEmpty()) {
			// On the partner's first bundle every collected note is added. On later calls, notes
			// whose nuNota (compared as int) is already in the bundle are skipped, so one partner
			// never receives the same invoice twice in a run.
			for (BigDecimal nuNota : nuNotas.values()) {
				if (anexosParceiro.get(codParc) == null) { 
					adicionaPDFNota(nuNota, anexos);
				} else {
					boolean podeAdicionarNota = true;
					for (NotaImpressa notaImp : anexosParceiro.get(codParc).notas) {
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

		// Counts every slip map bundled, once per call, so rows bundled twice would be counted
		// twice.
		this.qtdBoletosGerados += boletosAgrupados.size();
		anexosParceiro.put(codParc, anexos);
	}


    /**
     * Prints the note through ImpressaoNotaHelpper, exports its JasperPrint to PDF and adds it to
     * the bundle. It then follows the report's NURFEDEPENDENTE chain and adds each dependent
     * report that has pages. A note whose data source is empty is skipped silently.
     */
    private void adicionaPDFNota(BigDecimal nuNota, BoletosAnexo anexos) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			// A null or empty note number adds nothing and opens no session.
			if (BigDecimalUtil.isEmpty(nuNota))
				return;
			ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
			impressaoNotaHelpper.setIgnorarCopias(true);
			impressaoNotaHelpper.inicializaNota(nuNota);
			impressaoNotaHelpper.validacoesImpressaoNota();
			Collection<DynamicVO> tsiAtaVOs = impressaoNotaHelpper.gerarJasperPrintAnexo();

			if (!tsiAtaVOs.isEmpty()) {
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { nuNota });
				DynamicVO tsiAtaVO = (DynamicVO) tsiAtaVOs.iterator().next();
				byte[] jasperPrintAsByteArray = tsiAtaVO.asBlob("CONTEUDO");
				String numeroNota = null;
				// An NFS-e number, when filled, names the attachment instead of NUMNOTA.
				if (StringUtils.getEmptyAsNull(cabVO.asString("NUMNFSE")) != null) {
					numeroNota = cabVO.asString("NUMNFSE");
				} else {
					numeroNota = cabVO.asBigDecimalOrZero("NUMNOTA").toString();
				}

				JasperPrint jp = null;
				// Uses the in-memory JasperPrint when the attachment VO carries one; otherwise the
				// CONTEUDO blob is read back with Java serialization.
				if (tsiAtaVO.containsProperty("JASPERPRINT")) {
					jp = (JasperPrint) tsiAtaVO.getProperty("JASPERPRINT");
				} else {
					jp = (JasperPrint) new ObjectInputStream(new ByteArrayInputStream(jasperPrintAsByteArray))
							.readObject();
				}

				DynamicVO relVO = null;
				// The note report chosen by ImpressaoNotaHelpper supplies both the attachment
				// prefix and the start of the dependent chain.
				if (impressaoNotaHelpper.getNumeroRelatorioFormatado() != null)
					relVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio",
							new Object[] { impressaoNotaHelpper.getNumeroRelatorioFormatado() });

				String prefixoAnexo = null;
				if ((relVO != null) && (StringUtils.getEmptyAsNull(relVO.asString("PREFIXOANEXO")) != null))
					prefixoAnexo = relVO.asString("PREFIXOANEXO").replaceAll(" ", "_");

				anexos.addNota(JasperExportManager.exportReportToPdf(jp), numeroNota, nuNota, prefixoAnexo);

				// ADD ADICIONAIS DA NOTA
				if ((relVO != null) && (relVO.asInt("NURFEDEPENDENTE") > 0)) {
					// The session is opened only when dependent reports exist, and the finally
					// closes it; a null wrapper is passed to closeSession otherwise.
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();
					Map<String, Object> parameters = buildMapParameters(jdbc.getConnection());
					parameters.put("NUNOTA", nuNota);

					// Each pass loads the next report in the chain, and the loop only ends when a
					// report has NURFEDEPENDENTE 0. The same parameter map, with NUNOTA added,
					// serves every report in the chain.
					while (relVO.asInt("NURFEDEPENDENTE") > 0) {
						relVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio",
								new Object[] { relVO.asBigDecimal("NURFEDEPENDENTE") });

						Report modeloImpressao = ReportManager.getInstance().getReport(relVO.asBigDecimal("NURFE"),
								dwfEntityFacade);

						jp = modeloImpressao.buildJasperPrint(parameters, jdbc.getConnection());
						if (jp.getPages().size() > 0) {
							// The name is the report description plus the note number. For
							// example, "Recibo Entrega" for note 123 gives "Recibo_Entrega_123". A
							// repeated name replaces the earlier PDF in the map.
							prefixoAnexo = relVO.asString("DESCRICAO").replaceAll(" ", "_") + "_" + numeroNota;
							anexos.addOutrosRelatorios(prefixoAnexo, JasperExportManager.exportReportToPdf(jp));
						}
					}
				}
			}
		} catch (Exception e) {
			// Checks the whole cause chain, so an EmptyDataSourceException wrapped by report code
			// still counts as nothing to attach. Every other exception is rethrown.
			if (ExceptionIterator.isCausedBy(e, EmptyDataSourceException.class)) {
				return;
			} else {
				throw e;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Gerar boleto por nota, utilizando configuração padrão
	 * 
	 * @param nuNota - Nota
	 * @throws Exception Exception
	 */
	public void gerarBoletoPorNota(BigDecimal nuNota) throws Exception {
		// Same as the three-argument form with no web order and a fresh configuration.
		gerarBoletoPorNota(nuNota, false, null);
	}

	/**
	 * Gerar boleto com configuração de boleto personalizada.
	 * 
	 * @param nuNota - Nota
	 * @param configuracaoBoleto - Instância da classe ConfiguracaoBoleto
	 * @throws Exception Exception
	 */
	public void gerarBoletoPorNota(BigDecimal nuNota, ConfiguracaoBoleto configuracaoBoleto) throws Exception {
		gerarBoletoPorNota(nuNota, false, configuracaoBoleto);
	}

	public void gerarBoletoPorNota(BigDecimal nuNota, boolean ehPedidoWeb) throws Exception {
		gerarBoletoPorNota(nuNota, ehPedidoWeb, null);
	}

	/**
	 * The steps run in this order: store or create the configuration, force per-title accounts,
	 * load the note, stop for notes whose titles are grouped, set the VendaMais flag, select the
	 * eligible titles and generate. The method returns an ImpressaoBoleto only when the hybrid
	 * path defers output; otherwise it returns null.
	 */
	public ImpressaoBoleto gerarBoletoPorNota(BigDecimal nuNota, boolean ehPedidoWeb, ConfiguracaoBoleto configuracaoBoleto)
			throws Exception {
		if(configuracaoBoleto == null){
			configBoleto = new ConfiguracaoBoleto();
		}
		else{
			configBoleto = configuracaoBoleto;
		}
		// Forced on even for a caller's configuration, so each title's own account and bank choose
		// the slip account in gerarBoleto.
		configBoleto.usaContaBcoFinanceiros = true;
		inicializaNota(nuNota);
		
		// Notes marked AGRUPFINNOTA "S" get no slip here, and the method returns null before any
		// validation.
		if (cabVO != null && "S".equals(cabVO.asString("AGRUPFINNOTA"))) {
			return null;
		}
		
		// The local cabVO only tests whether the note exists in the CabecalhoNotaVendaMais view.
		// The flag is true only when that record exists and the parameter is on.
		boolean boletoVendaMais = (Boolean) MGECoreParameter.getParameter("br.com.meldaria.impressao.boleto.venda.mais");
		JapeWrapper cabDAO = JapeFactory.dao("CabecalhoNotaVendaMais");
		DynamicVO cabVO = cabDAO.findOne("NUNOTA  = ?", nuNota);
		isBoletoVendaMais = (cabVO != null && boletoVendaMais) ? true : false;
		
		// Passes true for ingorarParcelasVista. A note with no eligible titles therefore returns
		// quietly, and gerarBoleto then returns null for the empty selection.
		validacoesImpressaoBoleta(true, ehPedidoWeb);
		return gerarBoleto();
	}

	/**
	 * Only ATIVO "N" blocks; any other value, including null, passes. The finder throws when the
	 * title type does not exist.
	 */
	private void validaTipoTitulo(BigDecimal tipoTitulo) throws Exception {
		DynamicVO titVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo",
				new Object[] { tipoTitulo });
		if ("N".equals(titVO.asString("ATIVO")))
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01375", new Exception("Tipo de título '"
					+ titVO.asInt("CODTIPTIT") + "-" + titVO.asString("DESCRTIPTIT") + "' não está ativo."));
	}

	/**
	 * Checks the title type, using the configured override or else each selected title's own type.
	 * When the parameter requires it, it also checks that every title uses the account already
	 * loaded for numbering.
	 */
	private void validarGeracaoBoletoGrafico() throws Exception {
		if (configBoleto.tipoTitulo != null && configBoleto.tipoTitulo.intValue() > 0)
			validaTipoTitulo(configBoleto.tipoTitulo);
		else {
			Iterator<?> ite = configBoleto.financeirosSelecionados.iterator();
			while (ite.hasNext()) {
				DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
						new Object[] { (BigDecimal) ite.next() });
				validaTipoTitulo(finVO.asBigDecimal("CODTIPTIT"));
			}
		}

		// contaBancariaVO is only non-null here when gerarBoleto loaded it for gerarNumeroBoleto,
		// or when an earlier run on this instance left it set.
		boolean paramBolContaFin = (Boolean) MGECoreParameter.getParameter("fin.gerar.boleto.apenas.conta.financeiro");
		if (paramBolContaFin && contaBancariaVO != null) {
			Iterator<?> ite = configBoleto.financeirosSelecionados.iterator();
			while (ite.hasNext()) {
				DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
						new Object[] { (BigDecimal) ite.next() });
				if (paramBolContaFin && finVO.asInt("CODCTABCOINT") != contaBancariaVO.asInt("CODCTABCOINT"))
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01376", new Exception(
							"Conta bancária do título diferente da conta bancária '"
									+ contaBancariaVO.asInt("CODCTABCOINT") + "-"
									+ contaBancariaVO.asString("DESCRICAO") + "' para gerar nosso número."));
			}
		}
	}

	/**
	 * Gerar boleto de acordo com a configuração informada, inicializando
	 * antes a nota do cabeçalho quando houver.
	 * @param configuracaoBoleto
	 * @param cabVO
	 * @throws Exception
	 */
	public void gerarBoletoAgrupado(ConfiguracaoBoleto configuracaoBoleto, DynamicVO cabVO) throws Exception {
		// A note number above zero reloads cabVO and its relations. Otherwise cabVO keeps whatever
		// an earlier call on this instance set.
		BigDecimal nuNota = cabVO.asBigDecimalOrZero("NUNOTA");
		
		if (nuNota.compareTo(BigDecimal.ZERO) > 0)
			inicializaNota(nuNota);
		
		gerarBoleto(configuracaoBoleto, true, true);
	}

	/**
	 * Gerar boleto de acordo com a configuração informada.
	 * @param configuracaoBoleto
	 * @throws Exception
	 */
	public ImpressaoBoleto gerarBoletoHibridoSemEnvioMS(ConfiguracaoBoleto configuracaoBoleto) throws Exception {
		// Takes the same path as gerarBoleto(config, true, true). The returned ImpressaoBoleto is
		// non-null only for a first printing on an API account with emiteBlocoExecucao.
		return gerarBoleto(configuracaoBoleto, true, true);
	}

	/**
	 * Gerar boleto de acordo com a configuração informada.
	 * @param configuracaoBoleto
	 * @throws Exception
	 */
	public void gerarBoleto(ConfiguracaoBoleto configuracaoBoleto) throws Exception {
		// Runs the full validation and queue loading and discards the snapshot that the hybrid
		// path may return.
		gerarBoleto(configuracaoBoleto, true, true);
	}

	/**
	 * Stores the configuration and checks it, optionally loads the numbering account, validates,
	 * loads the print queue, then runs the core generation. financeirosSelecionados must be
	 * non-null, because isEmpty is called on it.
	 */
	public ImpressaoBoleto gerarBoleto(ConfiguracaoBoleto configuracaoBoleto, boolean validarGeracao, boolean carregarFilaImpressao) throws Exception {
		if (configuracaoBoleto == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01377", new Exception("Erro Interno! Configuração Boleto nula!"));

		configBoleto = configuracaoBoleto;
		if (configBoleto.financeirosSelecionados.isEmpty())
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01378",
					new Exception("Financeiros não encontrados para imprimir boleta!"));

		// In VendaMais mode, every title linked to a VendaMais note needs an approved operation
		// code; otherwise nothing is generated.
		if (configBoleto.isBoletoVendaMais && !validarImpressaoBoletoVendaMais(configBoleto.financeirosSelecionados))
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07757", new Exception("Alguns dos boletos selecionados não foram gerados. A Operação de Crédito Venda Mais deste(s) boleto(s) ainda não foi aprovada. Acesse a opção 'Ver Acompanhamentos' do Portal de Vendas para ver detalhes."));		

		// The numbering account is loaded only when numbers are generated for a non-zero account.
		// Otherwise contaBancariaVO keeps its previous value, and gerarBoleto resolves the account
		// per row.
		if (configBoleto.gerarNumeroBoleto && configBoleto.codCtaBcoInt != null
				&& configBoleto.codCtaBcoInt.intValue() != 0) {
			contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
					configBoleto.codCtaBcoInt);
			if (configuracaoBoleto.isBoletoRapido())
				configuracaoBoleto.codBco = contaBancariaVO.asBigDecimal("CODBCO");
		}

		if (validarGeracao)
			validarGeracaoBoletoGrafico();

		// When the queue is not reloaded, filaImpressaoVO keeps its previous value, which still
		// drives calcularNossoNumero.
		if (carregarFilaImpressao)
			filaImpressaoVO = ImpressaoUtils.getFilaImpressao(dwfEntityFacade);

		return gerarBoleto();
	}

	/**
	 * Returns false on the first title whose note is in the VendaMais view without
	 * CODOPERACAOVENDAMAIS; titles without a note pass. It also leaves this.finVO on the last
	 * title it read.
	 */
	private Boolean validarImpressaoBoletoVendaMais(Collection<BigDecimal> financeiros) throws Exception {
		for (BigDecimal nufin : financeiros) {
			PersistentLocalEntity entityFinVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nufin);
			finVO = (DynamicVO) entityFinVO.getValueObject();
			BigDecimal nuNota = finVO.asBigDecimal("NUNOTA");
			if(nuNota != null) {
				JapeWrapper cabDAO = JapeFactory.dao("CabecalhoNotaVendaMais");
				DynamicVO cabVO = cabDAO.findOne("NUNOTA  = ?", nuNota);
				if (cabVO != null && cabVO.asString("CODOPERACAOVENDAMAIS") == null)
					return false;
			} 
		}
		return true;
	}

	/**
	 * Gives every total that is still null the accumulated value, except the NUFIN passed in,
	 * which has just opened a new group. Trace: A and B share a group (100 and 50) and C starts
	 * another (70). At C the map holds A, B and C as null; A and B get 150 and C is skipped. After
	 * the loop, the call with ZERO gives C 70.
	 */
	private void preencheTotaisAgrupamento(Map<BigDecimal, BigDecimal> totaisAgrupamento, BigDecimal nufin,
			double vlrTotBoleto) throws Exception {
		Map.Entry<?, ?> entry;
		BigDecimal nunico, vlrBoleto;
		Iterator<?> ite = totaisAgrupamento.entrySet().iterator();
		while (ite.hasNext()) {
			entry = (Map.Entry<?, ?>) ite.next();
			nunico = (BigDecimal) entry.getKey();
			vlrBoleto = (BigDecimal) entry.getValue();
			// NUFIN values are compared as int, and only null entries are filled, so totals set at
			// an earlier break are never overwritten.
			if (nunico.intValue() != nufin.intValue() && vlrBoleto == null) {
				totaisAgrupamento.put(nunico, BigDecimal.valueOf(vlrTotBoleto));
			}
		}
	}

    /**
     * The core run. It checks compliance and registers the titles as in process, then totals each
     * group. For each row it resolves the account and report, assigns or reuses numbers, validates
     * the slip fields and builds the field map. Finally it hands the maps to preparation, hybrid
     * registration or gerarImpressao.
     */
    private ImpressaoBoleto gerarBoleto() throws Exception {

        JdbcWrapper jdbc = null;
        NativeSql sqlBoletos;

        // One UID serves the whole run, and every rápido slip created in the numbering branch
        // shares it as its group.
        String grupo = UIDGenerator.getNextID();

        String financeirosEmprocessamento = null;
        try {
            // Puts this key into the Jape session, where it stays for the rest of the session.
            JapeSession.putProperty("br.com.meldaria.mgecore.impressao.boletos", true);

            if (cabVO != null) {
                // The note is checked only when the run came from a note; the title list is
                // checked below in every case.
                ComplianceRegistrosHelper.isMovBloq("CAB", cabVO.asBigDecimal("NUNOTA"), "SKIP_JS");
            }

            //
            // Tela geral de financeiros; neste caso, caso a ação seja disparada sem nenhum financeiro
            // selecionado, nenhuma ação será executada.
            //
            if (configBoleto.financeirosSelecionados.size() < 1) {
                return null;
            }

            ComplianceRegistrosHelper.isMovBloq("FIN", configBoleto.financeirosSelecionados);

            // The key returned here goes to finalizaSessao in the finally, on every exit path
            // including exceptions.
            financeirosEmprocessamento = CentralFinanceirosUtil.registrarSessaoFinanceiros(configBoleto.financeirosSelecionados);

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // Builds the NUFIN IN list from the selected numbers; buildSqlBoletos substitutes it
            // into the template's title placeholder.
            String inCodFin = SQLUtils.buildINClauseByValues("FIN.NUFIN", configBoleto.financeirosSelecionados);

            sqlBoletos = buildSqlBoletos(inCodFin, jdbc);

            // tipoSaidaBoleto 0 means print; any other value leads to the e-mail, PDF or
            // repository outputs of gerarImpressao.
            boolean imprimirBoleto = configBoleto.tipoSaidaBoleto == 0;
            boolean firstRegister = true;
            boolean temQuebraAgrupamento = false;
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
            BigDecimal ultIdUnico = BigDecimal.ZERO;

            Collection<Map<String, Object>> todosBoletos = new ArrayList<Map<String, Object>>();

            Map<BigDecimal, BigDecimal> totaisAgrupamento = new HashMap<BigDecimal, BigDecimal>();
            double vlrTotBoleto = 0;

            ResultSet rsTotaisQuebra = null;
            try {

                // Ao gerar o número de boleto, ou reimprimir sem gerar novo número de boleto,
                // é necessário totalizar os títulos agrupados.
                //
                // Para gerar o número de boleto é necessário iterar até o fim da consulta para
                // que o total do agrupamento seja acumulado no HashMap de totaisAgrupamento.
                if (configBoleto.gerarNumeroBoleto || reimprimirComMesmoNossoNumero()) {

                    // The first pass runs only when numbers are generated or reprinted with the
                    // same number, because those are the only branches that read
                    // totaisAgrupamento.
                    rsTotaisQuebra = sqlBoletos.executeQuery();

                    while (rsTotaisQuebra.next()) {

                        // On the first row the previous values are the zero defaults, so this
                        // result is not used; firstRegister handles that case instead.
                        temQuebraAgrupamento = quebraAgrupamento(codParc, dtVenc, numDupl, nossoNum, linhaDig, codBarra, nufin, rsTotaisQuebra);

                        // Adicionar mesmo sem valor ainda. Garante que todos os nufin consultados estejam no map.
                        totaisAgrupamento.put(rsTotaisQuebra.getBigDecimal("NUFIN"), null);

                        // A row in the same group adds its title total. A break closes the
                        // previous group and restarts the sum with this row's total.
                        if (firstRegister == false && temQuebraAgrupamento == false) {

                            vlrTotBoleto += getTotDupl(jdbc.getConnection(), rsTotaisQuebra.getBigDecimal("NUFIN")).doubleValue();

                        } else {

                            if (firstRegister == false && temQuebraAgrupamento == true) {
                                preencheTotaisAgrupamento(totaisAgrupamento, rsTotaisQuebra.getBigDecimal("NUFIN"), vlrTotBoleto);
                            }

                            vlrTotBoleto = getTotDupl(jdbc.getConnection(), rsTotaisQuebra.getBigDecimal("NUFIN")).doubleValue();
                        }

                        // The values stored here are what the next row's break test compares
                        // against.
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

                // Reinicializa as variáveis de controle usadas depois.
                codParc = BigDecimal.ZERO;
                dtVenc = null;
                numDupl = BigDecimal.ZERO;
                nossoNum = "";
                nufin = BigDecimal.ZERO;
                linhaDig = "";
                codBarra = "";
            } finally {

                if (rsTotaisQuebra != null) {
                    rsTotaisQuebra.close();
                }
            }

            // Closes the last group. When the first pass did not run the map is empty, and this
            // call does nothing.
            preencheTotaisAgrupamento(totaisAgrupamento, BigDecimal.ZERO, vlrTotBoleto);

            Collection<Map<String, Object>> boletosAgrupados = new ArrayList<Map<String, Object>>();

            // Runs the same statement a second time. Rows must come back in the same order as in
            // the first pass, because groups and totals are matched by sequence and by NUFIN.
            ResultSet rsBoletos = sqlBoletos.executeQuery();

            boolean hasRegister = rsBoletos.next();

            // An empty second result aborts the run even when the selection was not empty.
            if (!hasRegister) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01379", new Exception("Nenhum registro encontrado para gerar o boleto."));
            }

            // Holds one BoletosAnexo per partner code, filled while rows are read and used later
            // by the e-mail paths.
            Map<Object, BoletosAnexo> anexosParceiro = new HashMap<Object, BoletosAnexo>();
            firstRegister = true;
            temQuebraAgrupamento = false;
            BigDecimal codEmp = null;
            ((Boolean) MGECoreParameter.getParameter("mgefin.agrupar.titulos.monitorados.remessa.edi")).booleanValue();

            try {
                do {

                    // The entity is loaded so every property change for this row can be written
                    // back with setValueObject.
                    PersistentLocalEntity entityFinVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { rsBoletos.getBigDecimal("NUFIN") });
                    finVO = (DynamicVO) entityFinVO.getValueObject();

                    // A title that belongs to a credit card invoice aborts the whole run, not just
                    // this row.
                    if (finVO.asBigDecimal("NUFTC") != null) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01380", new Exception("Financeiro nro único: [ " + finVO.asBigDecimal("NUFIN") + " ] pertence a uma fatura de cartão de crédito. \nBoleto deve ser gerado pelo tela 'Financeiro » Rotinas » Operações de Crédito » Resumo de Conta Cartão de Crédito'."));
                    }

                    // The configured title type replaces the title's own type only when
                    // alterarTipo is set and the type is above zero.
                    if (configBoleto.alterarTipo) {
                        if (configBoleto.tipoTitulo != null && configBoleto.tipoTitulo.intValue() > 0) {
                            finVO.setProperty("CODTIPTIT", configBoleto.tipoTitulo);
                        }
                    }

                    // The configured account and bank are written to the title only when both are
                    // filled and the account is above zero.
                    if (configBoleto.registraConta) {

                        if (configBoleto.codCtaBcoInt != null && configBoleto.codCtaBcoInt.intValue() > 0 && configBoleto.codBco != null) {

                            finVO.setProperty("CODCTABCOINT", configBoleto.codCtaBcoInt);
                            finVO.setProperty("CODBCO", configBoleto.codBco);
                        }
                    }

                    // Changes are written to the entity before the account is resolved, so the
                    // lookup below already sees the configured account and bank.
                    entityFinVO.setValueObject((EntityVO) finVO);

                    // The account comes from the title. With CODCTABCOINT 0, the bank's default
                    // emitting account is searched; otherwise the title's account is used and the
                    // bank is ignored. For example, account 0 with CODBCO 341 searches CODBCO 341
                    // with CTADEFEMIBOL 'S'.
                    if (configBoleto.usaContaBcoFinanceiros || configBoleto.visualizaPDFBoleto || reimprimirComMesmoNossoNumero() || configBoleto.isReimpressaoPeloModeloDaConta() || configBoleto.isReimprimirBoleta()) {

                        int codConta = finVO.asInt("CODCTABCOINT");
                        int codBco = finVO.asInt("CODBCO");

                        // Only one key is used for the search: a zero account turns into -1, and a
                        // non-zero account turns the bank into -1.
                        if (codConta == 0) {
                            codConta = -1;
                        } else {
                            codBco = -1;
                        }

                        boolean contaEncontrada = false;

                        // A missing account, or one not marked EMITEBOLETA, falls through to the
                        // default search; for a non-zero account that search runs with bank -1.
                        try {
                            if (codConta > 0) {
                                DynamicVO ctaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", BigDecimal.valueOf(codConta));
                                if (ctaVO.asBoolean("EMITEBOLETA")) {
                                    contaBancariaVO = ctaVO;
                                    contaEncontrada = true;
                                }
                            }
                        } catch (FinderException e) {
                            // Conta não encontrada: busca a conta padrão do banco abaixo.
                        }

                        if (!contaEncontrada) {

                            FinderWrapper finderConta = new FinderWrapper("ContaBancaria", "CODBCO = ? AND CTADEFEMIBOL = 'S'", new Object[] { BigDecimal.valueOf(codBco) });

                            finderConta.setMaxResults(-1);

                            Collection<DynamicVO> contasBancariasVO = dwfEntityFacade.findByDynamicFinderAsVO(finderConta);

                            // With no default account, the row is skipped entirely: no slip, no
                            // map, and the break-state variables still hold the previous row.
                            if (contasBancariasVO.isEmpty()) {
                                hasRegister = rsBoletos.next();
                                continue;
                            }

                            // Chooses among the defaults. It throws when none fits and no account
                            // was set earlier.
                            atualizaContaBancaria(contasBancariasVO);
                        }
                    }

                    boolean contaEmiteBoleta = false;

                    //
                    // Seta dados da conta bancária.
                    //
                    if (configBoleto.gerarNumeroBoleto || configBoleto.usaContaBcoFinanceiros) {

                        if (contaBancariaVO == null) {

                            if (configBoleto.usaContaBcoFinanceiros) {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01384", new Exception("Cód. Conta Bancária ou Cód. Banco não informados para o financeiro: " + finVO.asBigDecimal("NUFIN")));
                            } else if (configBoleto.isReimpressao() && configBoleto.isBoletoRapido()) {
                                if (finVO.asBigDecimalOrZero("CODCTABCOINT").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                                    contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", finVO.asBigDecimalOrZero("CODCTABCOINT"));
                                } else {
                                    DynamicVO bolRap = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("BoletoRapido", finVO.asBigDecimalOrZero("IDUNICO"));
                                    contaBancariaVO = bolRap.asDymamicVO("ContaBancaria");
                                }
                            } else {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01383", new Exception("Cód. Conta Bancária inexistente: " + configBoleto.codCtaBcoInt));
                            }
                        }

                        // Account code 0 is rejected even when such a record exists.
                        if (contaBancariaVO.asInt("CODCTABCOINT") == 0) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01385", new Exception("Não é permitido imprimir boletos com conta 0"));
                        }

                        contaEmiteBoleta = contaBancariaVO.asBoolean("EMITEBOLETA");

                        if (!contaEmiteBoleta) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01386", new Exception("Conta '" + contaBancariaVO.asString("DESCRICAO") + "' não configurada para impressão de boletos."));
                        }
                    }

                    // The default type is "A". Pix accounts give "I". "R" needs both TIPOBOLETO
                    // and TIPOAPIBOLETO equal to "R", so an "R" account with another API type
                    // stays "A".
                    String tipoBoleto = "A";

                    if (contaBancariaVO != null && contaBancariaVO.getProperty("TIPOBOLETO") != null && "I".indexOf(contaBancariaVO.asString("TIPOBOLETO")) > -1) {
                        tipoBoleto = contaBancariaVO.asString("TIPOBOLETO");
                    } else if (contaBancariaVO != null && "R".equals(contaBancariaVO.getProperty("TIPOBOLETO")) && "R".equals(contaBancariaVO.getProperty("TIPOAPIBOLETO"))) {
                        tipoBoleto = "R";
                    }

                    // Sem relatório informado, usa o modelo de boleto vinculado à conta.
                    if ("A-B".indexOf(tipoBoleto) > -1 && configBoleto.getCodigoRelatorio() == null) {
                        // For "A" slips without a report, the report comes from the account's slip
                        // model (TSICTA.MODBOLETA) and that model's NURFE in TGFMON. The account
                        // used here is the title's. The code is then kept in the configuration, so
                        // later rows skip this lookup.
                        BigDecimal codModelo = (BigDecimal) NativeSql.getColumnValue("MODBOLETA", "TSICTA", "CODCTABCOINT = ?", new Object[] { finVO.asInt("CODCTABCOINT") }, jdbc);

                        if (codModelo == null) {
                            throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01381", new BusinessException("A conta selecionada não possui modelo de boleto vinculado. Por favor informe um Modelo de boleto."));
                        }

                        BigDecimal nuRfe = (BigDecimal) NativeSql.getColumnValue("NURFE", "TGFMON", "CODMODNF = ?", new Object[] { codModelo }, jdbc);

                        if (nuRfe == null) {
                            throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01382", new BusinessException("O modelo de boleto da conta é incompatível. O modelo " + codModelo + " não possui \"Número do relatório modelo\" informado.\n\nPor favor preencha o campo \"Modelo de boleto\"."));
                        }

                        configBoleto.setCodigoRelatorio(nuRfe);
                    } else if ("I".equals(tipoBoleto) && configBoleto.getCodigoRelatorio() == null) {
                        BigDecimal nuRfe = contaBancariaVO.asBigDecimal("NURFEMODBOLETO");
                        if (nuRfe == null) {
                            throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E07261", new BusinessException("Número do relatório modelo não informado.\n\nPor favor preencha o campo \"Modelo Pix Cobrança\"."));
                        } else {
                            configBoleto.setCodigoRelatorio(nuRfe);
                        }
                    }

                    if (configBoleto.usaContaBcoFinanceiros && contaEmiteBoleta == false) {
                        hasRegister = rsBoletos.next();
                        continue;
                    }

                    // Creates a new Boleto for each row. infoBoleto is refreshed with the row's
                    // account, queue, title and partner before any calculation reads it.
                    Boleto boleto = new Boleto();
                    infoBoleto.setContaBancariaVO(contaBancariaVO);
                    infoBoleto.setFilaImpressaoVO(filaImpressaoVO);
                    infoBoleto.setFinVO(finVO);
                    infoBoleto.setNaturezaCtaBancariaVO(naturezaCtaBancariaVO);
                    infoBoleto.setPersistentFinVO(entityFinVO);
                    infoBoleto.setCodParc(finVO.asBigDecimalOrZero("CODPARC").intValue());

                    // Decides whether this row starts a new slip; the result depends on the ORDER
                    // BY built by addOrdemSqlBoletos.
                    temQuebraAgrupamento = quebraAgrupamento(codParc, dtVenc, numDupl, nossoNum, linhaDig, codBarra, nufin, rsBoletos);

                    //
                    // Gera número de boleto e linhas digitáveis.
                    //
                    if (configBoleto.usaContaBcoFinanceiros && isBoletoVendaMais == false) {

                        if ("R".equals(tipoBoleto)) {
                            boleto = BoletoRapidoHelper.gerarBoleto(contaBancariaVO, infoBoleto.getFinVO(), UIDGenerator.getNextID(), infoBoleto.getCodParc(), BigDecimalUtil.getRounded(getValorBoletos(infoBoleto), 2), temQuebraAgrupamento);
                        } else if ("I".equals(tipoBoleto)) {
                            boleto = PixComVencimentoHelper.gerarPix(infoBoleto.getFinVO().asBigDecimal("NUFIN"));
                        } else {
                            preparaCalculoNossoNumero(boleto, infoBoleto);
                        }
                    } else if (configBoleto.gerarNumeroBoleto || (reimprimirComMesmoNossoNumero() && isBoletoVendaMais == false)) {
                        if (firstRegister == false && temQuebraAgrupamento == false) {
                            boleto.setNossoNumero(nossoNumAgrupamento);
                            boleto.setCodBarra(codBarraAgrupamento);
                            boleto.setLinhaDigitavel(linhaDigAgrupamento);

                        } else {
                            if (configBoleto.reimprimirBoleta || (configBoleto.isReimpressao() && configBoleto.isBoletoRapido())) {
                                boleto.setNossoNumero(finVO.asString("NOSSONUM"));

                                if (configBoleto.isReimpressao() && configBoleto.isBoletoRapido()) {
                                    boleto.setCodBarra(finVO.asString("CODIGOBARRA"));
                                    boleto.setLinhaDigitavel(finVO.asString("LINHADIGITAVEL"));
                                }

                            } else {
                                boleto.setNossoNumero(null);
                            }

                            // A rápido title that already has IDUNICO, barcode and line keeps
                            // them. Other first rows clear barcode and line unless this is a
                            // rápido reprint.
                            if ("R".equals(tipoBoleto)
                                    && finVO.asBigDecimal("IDUNICO") != null
                                    && finVO.asString("CODIGOBARRA") != null
                                    && finVO.asString("LINHADIGITAVEL") != null) {
                                boleto.setCodBarra(finVO.asString("CODIGOBARRA"));
                                boleto.setLinhaDigitavel(finVO.asString("LINHADIGITAVEL"));
                            } else if (configBoleto.isReimpressao() == false || configBoleto.isBoletoRapido() == false) {
                                boleto.setCodBarra(null);
                                boleto.setLinhaDigitavel(null);
                            }
                        }

                        // The total comes from the first pass. A NUFIN missing from that pass
                        // makes this null and stops the run.
                        BigDecimal vlrBoleto = totaisAgrupamento.get(rsBoletos.getBigDecimal("NUFIN"));
                        if (vlrBoleto == null) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01387", new Exception("Erro interno: Valor do boleto nulo!"));
                        }
                        infoBoleto.setVlrTotBoleto(vlrBoleto);

                        // A number is created only when none was kept. "R" uses the run UID as
                        // group and remembers its IDUNICO, "I" creates the Pix, and other types
                        // use calcularNossoNumero, which advances a sequence.
                        if (boleto.getNossoNumero() == null) {

                            if ("R".equals(tipoBoleto)) {
                                boleto = BoletoRapidoHelper.gerarBoleto(contaBancariaVO, infoBoleto.getFinVO(), grupo, infoBoleto.getCodParc(), BigDecimalUtil.getRounded(getValorBoletos(infoBoleto), 2), temQuebraAgrupamento);
                                ultIdUnico = boleto.getIdUnico();
                            } else if ("I".equals(tipoBoleto)) {
                                boleto = PixComVencimentoHelper.gerarPix(infoBoleto.getFinVO().asBigDecimal("NUFIN"));
                            } else {
                                calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);
                            }
                        }
                        
                        // Reread from the entity so the new NOSSONUM applies to the stored state.
                        // verificarContaBoleto below may also replace CODCTABCOINT with the
                        // account the number was drawn from.
                        finVO = (DynamicVO) entityFinVO.getValueObject();
                        finVO.setProperty("NOSSONUM", boleto.getNossoNumero());
                        if("R".equals(tipoBoleto) && BigDecimalUtil.getValueOrZero(ultIdUnico).compareTo(BigDecimal.ZERO)!=0){
                            finVO.setProperty("IDUNICO", ultIdUnico);
                        }
                        //
                        // Verifica mensagens do boleto.
                        //
                        verificarContaBoleto(boleto, finVO);

                        entityFinVO.setValueObject((EntityVO) finVO);
                    }

                    // Barcode and line are computed only when both are missing, so values kept
                    // from the group or from a reprint are not recomputed.
                    if (boleto.getNossoNumero() != null) {

                        if (boleto.getCodBarra() == null && boleto.getLinhaDigitavel() == null) {
                            infoBoleto.setFinVO(finVO);
                            calcularLinDigitavelCodBarra(infoBoleto, boleto);

                            // DH_IMPRESSAO is filled only on the first printing. It stays empty
                            // only when reimprimirBoleta, isReimpressao and isBoletoRapido are all
                            // set.
                            Timestamp dhImpressao = finVO.asTimestamp("DH_IMPRESSAO");
                            if (dhImpressao == null) {
                                if (configBoleto.reimprimirBoleta == false || (configBoleto.isReimpressao() == false || configBoleto.isBoletoRapido() == false)) {
                                    finVO.setProperty("DH_IMPRESSAO", TimeUtils.getNow());
                                }
                            }
                        }

                        // Written even when null, so a row that has a number but no computed line
                        // stores nulls.
                        finVO.setProperty("CODIGOBARRA", boleto.getCodBarra());
                        finVO.setProperty("LINHADIGITAVEL", boleto.getLinhaDigitavel());

                        entityFinVO.setValueObject((EntityVO) finVO);
                    }

                    // A partir da segunda iteração, faz-se possível verificar se a anterior foi último título do cliente.
                    // Assim, garante-se que o anexo será enviado somente uma vez com todos os boletos agrupados.
                    if (configBoleto.enviarEmail && firstRegister == false && temQuebraAgrupamento && configBoleto.isMultiTransacional == false) {
                        // E-mail bundles are built when a group closes. The rows gathered so far
                        // belong to the previous group and are bundled before this row is added.
                        // The last group is bundled in gerarImpressao, and multi-transactional
                        // runs bundle there only.
                        buildAnexosParceiro(boletosAgrupados, anexosParceiro);
                        boletosAgrupados.clear();
                    }

                    //
                    // Verifica obrigatoriedade dos campos.
                    //
                    StringBuffer msgErro = new StringBuffer();

                    // Pix slips need no barcode or line, and neither rápido nor Pix slips need a
                    // nosso número. VendaMais slips never fail here.
                    if (tipoBoleto.equals("I") == false && StringUtils.getEmptyAsNull(finVO.asString("CODIGOBARRA")) == null) {
                        msgErro.append("\nCampo 'Cód. Barras Receb.' está com valor nulo;");
                    }

                    if (tipoBoleto.equals("I") == false && StringUtils.getEmptyAsNull(finVO.asString("LINHADIGITAVEL")) == null) {
                        msgErro.append("\nCampo 'Linha Dig. Receb.' está com valor nulo;");
                    }

                    if ("R".equals(tipoBoleto)==false && "I".equals(tipoBoleto)==false && StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")) == null) {
                        msgErro.append("\nCampo 'Nosso Número' está com valor nulo;");
                    }
                    if (msgErro.length() > 0 && isBoletoVendaMais == false) {
                        // String.format fills the %s with the title's NUFIN.
                        msgErro.insert(0, "Não foi possível gerar o boleto para o financeiro de Nro Único: %s.");
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01388", new Exception(String.format(msgErro.toString(), finVO.asBigDecimal("NUFIN"))));
                    }

                    // Map order matters: query columns go in first, entity fields then overwrite
                    // them, and Pix data is added last for "I" slips.
                    Map<String, Object> camposQueryBoletos = new HashMap<String, Object>();

                    buildMapFromResultSet(rsBoletos, camposQueryBoletos);

                    buildMapFromEntity("Financeiro", finVO, camposQueryBoletos);

                    if ("I".equals(tipoBoleto)) {
                        buildMapFromPix(finVO, camposQueryBoletos);
                    }

                    // CODCTABCO comes from the account only when the query did not supply it.
                    if (contaBancariaVO != null && !camposQueryBoletos.containsKey("CODCTABCO")) {
                        camposQueryBoletos.put("CODCTABCO", contaBancariaVO.asString("CODCTABCO"));
                    }

                    // Rápido and numbering runs force CODCTABCOINT to the account actually used.
                    // getBoletosAgrupadosPorConta needs this key in every map and throws without
                    // it.
                    if (contaBancariaVO != null && (configBoleto.isBoletoRapido() || configBoleto.isGerarNumeroBoleto())) {
                        camposQueryBoletos.put("CODCTABCOINT", contaBancariaVO.asBigDecimal("CODCTABCOINT"));
                    }

                    // With the mixed-billing parameter on, a title without a note gets the run's
                    // note number, so the later e-mail steps can link it.
                    if (MGECoreParameter.getParameterAsBoolean("mge.email.enviar.boleto.faturamista.automatico") && BigDecimalUtil.isNullOrZero((BigDecimal) camposQueryBoletos.get("NUNOTA")) && cabVO != null)
                        camposQueryBoletos.put("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

                    // Company of the first processed title; it is used for every print job of the
                    // run.
                    if (codEmp == null) {
                        codEmp = finVO.asBigDecimal("CODEMP");
                    }

                    // Mantém apenas os boletos rápidos que quebram agrupamento nas coleções de boletos.
                    if (temQuebraAgrupamento || configBoleto.isBoletoRapido() == false) {
                        // Rápido rows inside a group are dropped, leaving one map per rápido slip.
                        // Other slip types keep every row, even rows that share one slip.
                        boletosAgrupados.add(camposQueryBoletos);
                        todosBoletos.add(camposQueryBoletos);
                    }

                    // Saved for the next row's break test. The group values below let the
                    // following rows of the same group reuse this slip.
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
                    hasRegister = rsBoletos.next();

                } while (hasRegister);

            } finally {
                if (rsBoletos != null) {
                    rsBoletos.close();
                }
            }

            // In preparation mode the titles are already updated, and nothing is printed, mailed
            // or saved.
            if (configBoleto.apenasPreparar) {
                return null;
            }

            // First printing on an API account. The method either returns the state for a later
            // gerarImpressao(ImpressaoBoleto), or registers the hybrid slips through the API
            // before output.
            if (primeiraImpressaoBoletoHibrido()) {
                
                if (configBoleto.isEmiteBlocoExecucao()) {
                    ImpressaoBoleto configImpressao = new ImpressaoBoleto();
                    configImpressao.setTodosBoletos(todosBoletos);
                    configImpressao.setConfigboleto(configBoleto);
                    configImpressao.setImprimirBoleto(imprimirBoleto);
                    configImpressao.setBoletosAgrupados(boletosAgrupados);
                    configImpressao.setAnexosParceiro(anexosParceiro);
                    configImpressao.setFilaImpressaoVO(filaImpressaoVO);
                    configImpressao.setContaBancariaVO(contaBancariaVO);
                    configImpressao.setCodEmp(codEmp);
                    configImpressao.setCabVO(cabVO);
                    return configImpressao;

                } else {
                    envioBoletoMS(imprimirBoleto, todosBoletos);
                    gerarImpressao(imprimirBoleto, todosBoletos, boletosAgrupados, anexosParceiro, codEmp);
                }
            } else {
                gerarImpressao(imprimirBoleto, todosBoletos, boletosAgrupados, anexosParceiro, codEmp);
            }

            return null;

        } finally {
            // Runs on every exit, including exceptions, and releases both the in-process
            // registration and the session.
            CentralFinanceirosUtil.finalizaSessao(financeirosEmprocessamento);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Among the slips' titles, counts those with EMV data. Only a non-zero count leads to
     * registering the hybrid slips through ApiBancosHelper.
     */
    public void envioBoletoMS(boolean imprimirBoleto, Collection<Map<String, Object>> todosBoletos) throws Exception {
        Collection<BigDecimal> nufins = new ArrayList<>();

        for (Map<String, Object> boleto : todosBoletos) {
            nufins.add((BigDecimal) boleto.get("NUFIN"));
        }

        BigDecimal totalBoletos = BigDecimalUtil.ZERO_VALUE;
        // An empty list skips the query and keeps the zero count.
        if (nufins.size() > 0) {
            totalBoletos = getEmvBoletos(nufins);
        }

        if (!BigDecimalUtil.isNullOrZero(totalBoletos)) {
            ApiBancosHelper.registraBoletoHibridoApi(todosBoletos);
        }
    }

    /**
     * Restores the account, queue, note and configuration saved in an ImpressaoBoleto, so output
     * deferred by gerarBoleto can be finished later, possibly on another instance.
     * isBoletoVendaMais is not part of the snapshot.
     */
    public void gerarImpressao(ImpressaoBoleto boletoImpressaoApi) throws DocumentException, IOException, JRException, Exception {
        this.configBoleto = boletoImpressaoApi.getConfigboleto();
        this.filaImpressaoVO = boletoImpressaoApi.getFilaImpressaoVO();
        this.contaBancariaVO = boletoImpressaoApi.getContaBancariaVO();
        this.cabVO = boletoImpressaoApi.getCabVO();
        gerarImpressao(boletoImpressaoApi.isImprimirBoleto(), boletoImpressaoApi.getTodosBoletos(), boletoImpressaoApi.getBoletosAgrupados(), boletoImpressaoApi.getAnexosParceiro(), boletoImpressaoApi.getCodEmp());
    }

    /**
     * Picks one output path: per-partner settings, e-mail, or, for a non-empty result, printing, a
     * VendaMais PDF, a rápido PDF or a merged Jasper PDF stored in boletosPDF.
     */
    public void gerarImpressao(boolean imprimirBoleto, Collection<Map<String, Object>> todosBoletos, Collection<Map<String, Object>> boletosAgrupados, Map<Object, BoletosAnexo> anexosParceiro,
                               BigDecimal codEmp) throws Exception, DocumentException, IOException, JRException {
        // Each slip follows its partner's TIPOGERBOLETO: "E" bundles it for e-mail, "I" queues it
        // for printing and "P" only counts it. Other values do nothing.
        if (configBoleto.procBoletoConfigParceiro) {
            Map<Object, BoletosAnexo> boletosEnviarEmail = new HashMap<>();
            Collection<Map<String, Object>> boletosImprimir = new ArrayList<>();
            for (Map<String, Object> itemBoleto : todosBoletos) {
                BigDecimal codParc = (BigDecimal) itemBoleto.get("CODPARC");
                DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
                // The partner record is read once for every slip, even when several slips share a
                // partner.
                if (ENVIAR_POR_EMAIL.equals(parcVO.asString("TIPOGERBOLETO"))) {
                    // Preparar boleto para enviar por e-mail
                    Collection<Map<String, Object>> boletos = new ArrayList<>();
                    boletos.add(itemBoleto);
                    buildAnexosParceiro(boletos, boletosEnviarEmail);
                } else if (IMPRIMIR.equals(parcVO.asString("TIPOGERBOLETO"))) {
                    // Preparar boleto para imprimir
                    boletosImprimir.add(itemBoleto);
                } else if (PREPARAR.equals(parcVO.asString("TIPOGERBOLETO"))) {
                    this.qtdBoletosPreparados++;
                }
            }
            if (!boletosEnviarEmail.isEmpty()) {
                // Enviar por e-mail
                this.emailEnviado = enviarEmails(boletosEnviarEmail);
            }
            if (!boletosImprimir.isEmpty()) {
                // Imprimir
                this.qtdBoletosEnviadosParaImpressao = boletosImprimir.size();
                // With model-by-account reprints, each account prints with its own model;
                // otherwise one job uses the run account.
                if (configBoleto.isReimpressaoPeloModeloDaConta()) {
                    Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = getBoletosAgrupadosPorConta(boletosImprimir);
                    for (BigDecimal conta : agrupamento.keySet()) {
                        // A group keyed by account 0 prints with the run's current account.
                        imprimirBoleto(agrupamento.get(conta), codEmp, this.getContaVo(conta.compareTo(BigDecimalUtil.ZERO_VALUE) == 0 ? this.contaBancariaVO.asBigDecimalOrZero("CODCTABCOINT") : conta));
                    }
                } else {
                    imprimirBoleto(boletosImprimir, codEmp);
                }
            }
            // The merged repository PDF is saved only for note runs with the matching partner
            // setting.
            salvarPdfBoletoNoRepositorio(todosBoletos);
        } else if (configBoleto.enviarEmail) {
            // Bundles the group left open by gerarBoleto or, in multi-transactional mode, each
            // slip as a separate bundle.
            if (!boletosAgrupados.isEmpty()) {
                if (configBoleto.isMultiTransacional) {
                    for (Map<String, Object> boleto : boletosAgrupados) {
                        Collection<Map<String, Object>> collectionBoletoUnico = new ArrayList<>();
                        collectionBoletoUnico.add(boleto);
                        buildAnexosParceiro(collectionBoletoUnico, anexosParceiro);
                    }
                } else {
                    buildAnexosParceiro(boletosAgrupados, anexosParceiro);
                }
            }
            // With the mixed-billing parameter on, bundles are built but no e-mail is queued here.
            if (!anexosParceiro.isEmpty() && !MGECoreParameter.getParameterAsBoolean("mge.email.enviar.boleto.faturamista.automatico")) {
                emailEnviado = enviarEmails(anexosParceiro);
            }
            salvarPdfBoletoNoRepositorio(todosBoletos);
        } else if (!todosBoletos.isEmpty()) {
            // Print output saves the repository PDF first, so it exists even when printing is
            // skipped below.
            if (imprimirBoleto) {
                salvarPdfBoletoNoRepositorio(todosBoletos);
                // Note partners set to "E" get their repository PDF but no printout.
                if (cabVO != null && ENVIAR_POR_EMAIL.equals(cabVO.asString("Parceiro.TIPGERBOLCENT"))) {
                    return;
                }
                // One print job per account, in order of each account's first appearance.
                Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = getBoletosAgrupadosPorConta(todosBoletos);
                for (BigDecimal conta : agrupamento.keySet()) {
                    imprimirBoleto(agrupamento.get(conta), codEmp, this.getContaVo(conta.compareTo(BigDecimalUtil.ZERO_VALUE) == 0 ? this.contaBancariaVO.asBigDecimalOrZero("CODCTABCOINT") : conta));
                }
            } else if (this.isBoletoVendaMais) {
                // VendaMais slips get their PDF from VendaMaisHelper instead of Jasper.
                this.boletosPDF = VendaMaisHelper.getPdfBoletoVendaMais(todosBoletos);
            } else if (contaBancariaVO != null &&
                    TipoBoletoEnum.RAPIDO.getSigla().equals(contaBancariaVO.getProperty("TIPOBOLETO")) &&
                    TipoApiBoletoEnum.PJ_BANK.getSigla().equals(contaBancariaVO.getProperty("TIPOAPIBOLETO"))) {
                // "C" selects the "carne" layout; any other format selects the "simples" one.
                if ("C".equals(configBoleto.getFormatoImpressao())) {
                    boletosPDF = BoletoRapidoHelper.getPdfBoletoRapido(todosBoletos, contaBancariaVO, "carne");
                } else {
                    boletosPDF = BoletoRapidoHelper.getPdfBoletoRapido(todosBoletos, contaBancariaVO, "simples");
                }
            } else {
                // Builds one JasperPrint per account, each filled with that account's maps. Pages
                // of the later prints are appended to the first, and the merged print becomes
                // boletosPDF.
                Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = getBoletosAgrupadosPorConta(todosBoletos);
                JasperPrint jasperPrint = null;
                for (BigDecimal conta : agrupamento.keySet()) {
                    for (Map<String, Object> b : agrupamento.get(conta)) {
                        b.put("CODCTABCOINT", conta);
                    }
                    // The first group applies the zero-account fallback; every map's CODCTABCOINT
                    // is set to the group key before filling.
                    if (jasperPrint == null) {
                        jasperPrint = gerarJasperPrint(agrupamento.get(conta), this.getContaVo(conta.compareTo(BigDecimalUtil.ZERO_VALUE) == 0 ? this.contaBancariaVO.asBigDecimalOrZero("CODCTABCOINT") : conta));
                    } else {
                        // Later groups use their account key directly, without the zero fallback
                        // applied to the first group.
                        ArrayList l = (ArrayList) gerarJasperPrint(agrupamento.get(conta), this.getContaVo(conta)).getPages();
                        for (int j = 0; j < l.size(); j++) {
                            jasperPrint.addPage((JRPrintPage) l.get(j));
                        }
                    }
                }
                this.boletosPDF = JasperExportManager.exportReportToPdf(jasperPrint);
            }
        }
    }

    /**
     * True only on an API account and when the run is not a reprint.
     */
    private boolean primeiraImpressaoBoletoHibrido() {
        return isApiBanco(contaBancariaVO) && !configBoleto.isReimprimirBoleta();
    }

    /**
     * All four account flags must match; a missing VO gives false.
     */
    private static boolean isApiBanco(DynamicVO contaBancariaVO) {
        return contaBancariaVO != null
                        && "R".equals(contaBancariaVO.getProperty("TIPOBOLETO"))
                        && "B".equals(contaBancariaVO.getProperty("TIPOAPIBOLETO"))
                        && "S".equals(contaBancariaVO.getProperty("STATUSAPI"))
                        && "S".equals(contaBancariaVO.getProperty("INDICADORPIX"));
    }

    /**
     * A title counts as a slip when it is a receivable (RECDESP above 0) and has a number, a line
     * and a barcode. Its linked account must also be non-zero and emit slips.
     */
    public static boolean ehBoleto(DynamicVO finVO) throws Exception {
        DynamicVO contaBancariaVO = finVO.asDymamicVO("ContaBancaria");

        return finVO.asInt("RECDESP") > 0 && finVO.getProperty("NOSSONUM") != null
                        && finVO.getProperty("LINHADIGITAVEL") != null
                        && finVO.getProperty("CODIGOBARRA") != null
                        && contaBancariaVO != null
                        && contaBancariaVO.asBigDecimalOrZero("CODCTABCOINT").intValue() != 0
                        && contaBancariaVO.asBoolean("EMITEBOLETA");
    }

    /**
     * Only for note runs whose partner TIPGERBOLCENT is "E" or "A". It renders one PDF per account
     * and merges them into a single repository file.
     */
    private void salvarPdfBoletoNoRepositorio(Collection<Map<String, Object>> todosBoletos) throws Exception, DocumentException, IOException {
        Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = getBoletosAgrupadosPorConta(todosBoletos);
        // The grouping runs first, so a map without CODCTABCOINT throws even when no file is
        // written.
        if (cabVO != null && Arrays.asList("E", "A").contains(cabVO.asString("Parceiro.TIPGERBOLCENT"))) {
            List<InputStream> list = new ArrayList<>();

            for (BigDecimal conta : agrupamento.keySet()) {
                list.add(buildPDFBoletos(agrupamento.get(conta), getContaVo(conta)));
            }
            mergePdf(list);
        }
    }

    /**
     * The file name uses the note number: note 1234 writes "boleto_1234.pdf" and replaces any
     * earlier file with that name. This requires cabVO.
     */
    private OutputStream getPathOutputStream() throws FileNotFoundException {
        File dirBoletos = new File(SWRepositoryUtils.getBaseFolder(), "Sistema/boletos");
        if (!dirBoletos.exists()) {
            dirBoletos.mkdirs();
        }

        StringBuilder path = new StringBuilder();

        path.append("boleto_").append(String.valueOf(this.cabVO.asBigDecimal("NUNOTA"))).append(".pdf");

        File fileBoleto = new File(dirBoletos, path.toString());

        OutputStream outputStream = new FileOutputStream(fileBoleto);

        return outputStream;
    }

    /**
     * True only when the recalculation parameter is on and the configuration asks for a reprint.
     */
    private boolean reimprimirComMesmoNossoNumero() throws Exception {
        boolean recalcLinhaDigitavelCoditoBarra = MGECoreParameter.getParameterAsBoolean("mgefin.recalcular.linhadigitavel.codigobarra.impressao.boleto");

        return (recalcLinhaDigitavelCoditoBarra && configBoleto.reimprimirBoleta);
    }

    /**
     * Imports every page of every input PDF onto a new page, placed at the origin of a default
     * iText Document, so pages are not rescaled. The stream is closed in the finally, and errors
     * while closing are ignored.
     */
    private void mergePdf(List<InputStream> list) throws DocumentException, IOException {
        OutputStream outputStream = null;
        try {

            outputStream = this.getPathOutputStream();
            Document document = new Document();
            PdfWriter pdfWriter = PdfWriter.getInstance(document, outputStream);
            document.open();
            PdfContentByte pdfContentByte = pdfWriter.getDirectContent();
            for (InputStream inputStream : list) {
                PdfReader pdfReader = new PdfReader(inputStream);
                // PdfReader pages are numbered from 1, so the loop runs from 1 to getNumberOfPages
                // inclusive.
                for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
                    document.newPage();
                    PdfImportedPage page = pdfWriter.getImportedPage(pdfReader, i);
                    pdfContentByte.addTemplate(page, 0, 0);
                }
            }
            outputStream.flush();
            document.close();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Groups slip maps by CODCTABCOINT in first-seen order: rows with accounts 5, 7, 5 give {5:
     * [1st, 3rd], 7: [2nd]}. A map without the key aborts with an error naming its NUFIN.
     */
    private Map<BigDecimal, Collection<Map<String, Object>>> getBoletosAgrupadosPorConta(Collection<Map<String, Object>> boletos) throws Exception {
        Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = new LinkedHashMap<>();
        Collection<Map<String, Object>> grupo;
        for (Map<String, Object> b : boletos) {
            BigDecimal conta = (BigDecimal) b.get("CODCTABCOINT");
            if (conta == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01389", new Exception("Erro interno: Conta não preenchida no titulo financeiro de número: " + b.get("NUFIN")));
            }
            grupo = agrupamento.get(conta);
            if (grupo == null) {
                grupo = new ArrayList<>();
                agrupamento.put(conta, grupo);
            }
            grupo.add(b);
        }
        return agrupamento;
    }

    /**
     * The finder throws when the account code does not exist.
     */
    private DynamicVO getContaVo(BigDecimal codCtaBcoInt) throws Exception {
        return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codCtaBcoInt});
    }

    /**
     * Among the bank's default accounts, an emitting account of the title's company wins, and the
     * last one found wins if there are several. Without one, the last emitting non-exclusive
     * account is used. If none fits but an earlier row already set contaBancariaVO, that account
     * stays.
     */
    private void atualizaContaBancaria(Collection<DynamicVO> contasBancariasVO) throws Exception {
        boolean hasExclusiva = false;
        for (DynamicVO contaVO : contasBancariasVO) {
            if (contaVO.asInt("CODEMP") == this.finVO.asInt("CODEMP") && "S".equals(contaVO.asString("EMITEBOLETA"))) {
                this.contaBancariaVO = contaVO;
                hasExclusiva = true;
            } else if (!hasExclusiva && "S".equals(contaVO.asString("EMITEBOLETA")) && "N".equals(contaVO.asString("EXCLUSIVA"))) {
                this.contaBancariaVO = contaVO;
            }
        }
        if (this.contaBancariaVO == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01390", new Exception("Impossível gerar boleto, não foi encontrado conta bancária para o financeiro desta nota."));
        }
    }

    /**
     * Renders the slips of one account to a PDF stream: VendaMais, then rápido for "R"/"R"
     * accounts, otherwise Jasper, with the Pix report when the account's TIPOBOLETO is "I".
     */
    private InputStream buildPDFBoletos(Collection<Map<String, Object>> boletos, DynamicVO contaVO) throws Exception {

        if (boletos.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01391", new Exception("Erro interno: Não existem boletos para serem armazenados no repositório!"));
        }
        ByteArrayInputStream bis = null;

        if (this.isBoletoVendaMais) {
            bis = new ByteArrayInputStream(VendaMaisHelper.getPdfBoletoVendaMais(boletos));
        } else if ((this.contaBancariaVO != null) && "R".equals(this.contaBancariaVO.asString("TIPOBOLETO")) && "R".equals(this.contaBancariaVO.asString("TIPOAPIBOLETO"))) {
            if ("C".equals(this.configBoleto.getFormatoImpressao())) {
                bis = new ByteArrayInputStream(BoletoRapidoHelper.getPdfBoletoRapido(boletos, this.contaBancariaVO, "carne"));
            } else {
                bis = new ByteArrayInputStream(BoletoRapidoHelper.getPdfBoletoRapido(boletos, this.contaBancariaVO, "simples"));
            }
        } else {
            JasperPrint jasperPrint = gerarJasperPrint(boletos, contaVO, "I".equals(contaVO.asString("TIPOBOLETO")) ? "I" : null);
            bis = new ByteArrayInputStream(JasperExportManager.exportReportToPdf(jasperPrint));
        }
        return bis;
    }

    /**
     * Reserves a number for a nature without any title. It takes the nature-account link with the
     * lowest REMBCO, locks on its account, increments that REMBCO and computes a nosso número with
     * the nature's convênio.
     */
    public static Boleto calcularPelaNatureza(BigDecimal codNat) throws Exception {
        Boleto boleto = new Boleto();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        FinderWrapper finder = new FinderWrapper("NaturezaContaBancaria", "this.CODNAT = ?", new Object[]{codNat});
        // Ascending REMBCO order makes the first link the one with the lowest counter.
        finder.setOrderBy("this.REMBCO");
        Collection<?> naturezas = dwfEntityFacade.findByDynamicFinder(finder);
        if (naturezas.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01392", new Exception("Conta Bancária da Natureza não foi informada."));
        }
        PersistentLocalEntity persistentLocalNatCtaBanc = (PersistentLocalEntity) naturezas.iterator().next();
        DynamicVO naturezaCtaBancariaVO = (DynamicVO) persistentLocalNatCtaBanc.getValueObject();
        // Locks a resource named after the account code before the increment.
        TXLock.getSingleton().lockResource("calcularPelaNatureza:" + naturezaCtaBancariaVO.asBigDecimal("CODCTABCOINT"));
        BigDecimal proxNum = naturezaCtaBancariaVO.asBigDecimal("REMBCO").add(BigDecimal.ONE);
        naturezaCtaBancariaVO.setProperty("REMBCO", proxNum);
        persistentLocalNatCtaBanc.setValueObject((EntityVO) naturezaCtaBancariaVO);
        DynamicVO contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{naturezaCtaBancariaVO.asBigDecimal("CODCTABCOINT")});
        InfoBoleto infoBoleto = new InfoBoleto();
        infoBoleto.setCalcularPelaNatureza(true);
        infoBoleto.setContaBancariaVO(contaBancariaVO);
        infoBoleto.setFilaImpressaoVO(null);
        infoBoleto.setFinVO(null);
        infoBoleto.setNaturezaCtaBancariaVO(naturezaCtaBancariaVO);
        // With no queue and finVO null, calcularNossoNumero still draws its own sequence number
        // from the account or convênio, as in any call without a queue, apart from its special
        // carteira cases.
        calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);
        return boleto;
    }

    public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
        return impressoesSolicitadas;
    }

    /**
     * Converts the pending print requests into an XML element for the caller.
     */
    public Element getImpressoesSolicitadasElement() {
        return ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoesSolicitadas);
    }

    public boolean hasImpressoesPendentes()
    { 
    	return !impressoesSolicitadas.isEmpty(); 
    }

    /**
     * Loads the note with its operation type and negotiation type. The finder throws when the note
     * does not exist.
     */
    private void inicializaNota(BigDecimal nuNota) throws Exception
    {
    	cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
    	topVO = cabVO.asDymamicVO("TipoOperacao");
    	tpvVO = cabVO.asDymamicVO("TipoNegociacao");
    }

    /**
     * Validates the note and selects its eligible titles into a new financeirosSelecionados list,
     * replacing any list already in the configuration.
     */
    private void validacoesImpressaoBoleta(boolean ingorarParcelasVista, boolean ehPedidoWeb) throws Exception
    {
    	if(cabVO == null)
    	{
    		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01393", new Exception("Erro interno: Cabeçalho nota não inicializada!"));
    	}
    	// The note must have STATUSNOTA "L". Neither the operation type nor the negotiation type
    	// may have EMITEBOLETA "P", and the operation type must update the financial module.
    	if(!"L".equals(cabVO.asString("STATUSNOTA")))
        {
    		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01394", new IllegalArgumentException("Confirme a nota antes de imprimir."));
        }
        if("P".equals(topVO.asString("EMITEBOLETA")))
        {
        	throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01395", new IllegalArgumentException("TOP proíbe impressão de Boleto/Duplicata."));
        }
        if(topVO.asInt("ATUALFIN") == 0)
        {
        	throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01396", new IllegalArgumentException("TOP não atualiza financeiro."));
        }
        if("P".equals(tpvVO.asString("EMITEBOLETA")))
        {
        	throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01397", new IllegalArgumentException("Tipo de Negociação proíbe impressão de Boleto/Duplicata."));
        }
        // Selects titles of the note that are not split duplicates (DESDOBDUPL null) and have a
        // non-zero NUMNOTA, and whose title type does not forbid slip printing. They are ordered
        // by company and due date.
        FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DESDOBDUPL IS NULL AND NUMNOTA <> 0 AND nullValue((SELECT nullValue(T.PROIBIMPBOL, 'N') FROM TGFTIT T WHERE T.CODTIPTIT = this.CODTIPTIT), 'N') = 'N'", new Object[]{cabVO.asBigDecimal("NUNOTA")});
        finder.setOrderBy("this.CODEMP, this.DTVENC");
        finder.setMaxResults(-1);
        Collection<PersistentLocalEntity> financeirosPersistent = dwfEntityFacade.findByDynamicFinder(finder);
        // The list is replaced even when no title is found, so the configuration never keeps
        // titles from an earlier call.
        configBoleto.financeirosSelecionados = new ArrayList<BigDecimal>();
        if(financeirosPersistent != null && !financeirosPersistent.isEmpty())
        {
        	// valida o tipo de titulo configurado manualmente (se parametro passado em tela por exemplo)
        	if(configBoleto.tipoTitulo != null && configBoleto.tipoTitulo.intValue() > 0)
                validaTipoTitulo(configBoleto.tipoTitulo);

        	// Accounts are checked on every title found, including titles left out of the
        	// selection below.
        	boolean temContaQueImprime = false;
        	Map<Integer, String> contas = new HashMap<Integer, String>();
            for(Iterator<?> ite = financeirosPersistent.iterator(); ite.hasNext();)
            {
                // A title is selected only when TimeUtils.getDifference from DTNEG to DTVENC is
                // above zero and DHBAIXA is null.
                DynamicVO finVO = (DynamicVO)((PersistentLocalEntity)ite.next()).getValueObject();
                // Não imprimir títulos a vistas
                if(TimeUtils.getDifference(finVO.asTimestamp("DTNEG"), finVO.asTimestamp("DTVENC")) > 0 && finVO.asTimestamp("DHBAIXA") == null)
                	configBoleto.financeirosSelecionados.add(finVO.asBigDecimal("NUFIN"));
                // Titles on accounts that do not emit slips are collected for the error message; a
                // single emitting account is enough to continue.
                if (!BigDecimalUtil.isEmpty(finVO.asBigDecimal("CODCTABCOINT"))) {
                    DynamicVO cntBancVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{finVO.asBigDecimal("CODCTABCOINT")});
                    
                    if(!"S".equals(cntBancVO.asString("EMITEBOLETA"))) {
                    	contas.put(finVO.asInt("CODCTABCOINT"), cntBancVO.asString("DESCRICAO")); // contas que não emitem boleto
                    } else {
                    	temContaQueImprime = true;
                    }
                }
                
                // Each title's own type is checked only when the configuration does not override
                // it.
                if(configBoleto.tipoTitulo == null || configBoleto.tipoTitulo.intValue() == 0) // nao configurado manualmente
                	validaTipoTitulo(finVO.asBigDecimal("CODTIPTIT"));
            }
            
            // The queue's account also counts as emitting, so a note whose titles use non-emitting
            // accounts still passes when the queue account emits.
            filaImpressaoVO = ImpressaoUtils.getFilaImpressao(dwfEntityFacade);
            ImpressaoUtils.setFilaImpressao(dwfEntityFacade, filaImpressaoVO, configBoleto.financeirosSelecionados);
            if (filaImpressaoVO != null && filaImpressaoVO.asInt("CODCTABCOINT") != 0) {
                // Considera o valor contido na coluna de conta da fila de impressão
                DynamicVO contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", filaImpressaoVO.asBigDecimal("CODCTABCOINT"));
                if("S".equals(contaBancariaVO.asString("EMITEBOLETA"))) {
                	temContaQueImprime = true;
                }
            }
            // The NFe service path skips this check. The message lists accounts as "5 - Conta A, 7
            // - Conta B"; it is empty when no title has an account.
            if(!configBoleto.chamdoPeloServicoNFe && !temContaQueImprime)
	        {
	        	StringBuffer strContas = new StringBuffer();
	        	for(Map.Entry<Integer, String> conta : contas.entrySet()) {
	        		if(strContas.length() > 0) {
	        			strContas.append(", ");
	        		}
	        		strContas.append(conta.getKey().toString()).append(" - ").append(conta.getValue());
	        	}
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06610", new IllegalArgumentException("Conta(s) "+strContas.toString()+" utilizada(s) no lançamento, não está(â)o configurada(s) para emissão de boletos. VERIFIQUE (Configurações >> Cadastros >> Bancários >> Contas >> ABA: boletos/duplicatas: campo: EMITE)."));
	        }
            if(configBoleto.financeirosSelecionados.isEmpty())
            {
            	// gerarBoletoPorNota always passes true, so no eligible title means a silent
            	// return.
            	if(ingorarParcelasVista)
            		return;
            	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01399", new Exception("Financeiros não encontrados para imprimir boleta!"));
            }
        }
        else if (!configBoleto.chamdoPeloServicoNFe)
        {
        	// A note without any titles is an error, except for the NFe service.
        	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01398", new Exception("O Financeiro não foi encontrado para imprimir boleto!"));
        }
    }

    /**
     * Options for one run. BoletoHelper reads the private fields directly as well as through the
     * accessors. Defaults: one slip per title (agrupamentoBoleto 1), print output (tipoSaidaBoleto
     * 0) and order by partner code (tipoOrdemParceiro 1). financeirosSelecionados starts null and
     * must be set before gerarBoleto.
     */
    public static class ConfiguracaoBoleto
    {
        /**
         * Não envia e-mail para nenhum contato
         */
        public static final String TIPOENVIOEMAILCONTATO_NAO_ENVIAR 				= "";
        
        /**
         * Utiliza o filtro de e-mail para contato conforme utilizado no e-mail da nota.
         */
        public static final String TIPOENVIOEMAILCONTATO_USAFILTRO = "EMAIL_CONTATO_USAFILTRO";
        
        /**
         * Somente envia o e-mail para contato que está marcado para receber boleto/duplicata por e-mail.
         */
        public static final String TIPOENVIOEMAILCONTATO_RECEBEMAILBOLETO = "EMAIL_CONTATO_RECEBEMBOLETOEMAIL";

        private boolean bcoIgualConta;
        private boolean empIgualConta;
        /**
         * Creates numbers in gerarBoleto's numbering branch and triggers the first-pass totals.
         */
        private boolean gerarNumeroBoleto;
        private boolean alterarTipo;
        /**
         * Keeps stored numbers. With tipoReimpressao "T", slips are grouped by equal number,
         * barcode and line, and the query is ordered to match.
         */
        private boolean reimprimirBoleta;
        private boolean dupRenegociadas;
        private boolean enviarEmail;
        private boolean procBoletoConfigParceiro;
        /**
         * Resolves the account from each title and generates numbers per row; gerarBoletoPorNota
         * forces it on.
         */
        private boolean usaContaBcoFinanceiros;
        private boolean registraConta;
        private boolean enviarEmailParceiro;
        private boolean enviarNotaJuntoComBoleto;
        private boolean enviarTudoOuNada;
        private boolean visualizaPDFBoleto;
        /**
         * Makes gerarBoleto update the titles and then return null without any output.
         */
        private boolean apenasPreparar;
        /**
         * Makes enviarEmails queue a message even with no partner or contact address. It uses
         * destinatarios, or a list built from the partner and the flagged contacts.
         */
        private boolean destinatariosCompensacao;
        /**
         * Combined with boletoRapido, it selects the reprint handling that keeps stored barcode
         * and line.
         */
        private boolean reimpressao;
        /**
         * Changes account setup, how maps are grouped and how reprints are handled in gerarBoleto.
         */
        private boolean boletoRapido;
        private boolean reimpressaoPeloModeloDaConta;
        private String tipoEnvioContatoParceiro;
        /**
         * Only the value "T" is tested, and only together with reimprimirBoleta.
         */
        private String tipoReimpressao;
        private String nroBoletoIni;
        private String nroBoletoFim;
        private String destinatarios;
        /**
         * "C" selects the carne PDF layout of the rápido helper; any other value selects the
         * simple one.
         */
        private String formatoImpressao;
        /**
         * Must be set, even if empty, before gerarBoleto, which calls isEmpty and size on it.
         */
        private Collection<BigDecimal> financeirosSelecionados;
        /**
         * More than one entry makes buildAnexosParceiro attach all these notes to every partner
         * bundle.
         */
        private Collection<BigDecimal> notasGeradasFaturamento;
        private BigDecimal codigoRelatorio;
        private BigDecimal nossoNumComecando;
        private BigDecimal codEmp;
        private BigDecimal codBco;
        private BigDecimal codigoConta;
        private BigDecimal tipoTitulo;
        private BigDecimal codCtaBcoInt;
        /**
         * Filter XML with "expression" and "parameters" children, compiled against Contato when
         * tipoEnvioContatoParceiro is the filter option.
         */
        private Element personalizedFilter;
        private boolean gerarVarTitVencidos;
        /**
         * Defaults to grouping per title (value 1); values outside 1 to 5 make every row its own
         * slip.
         */
        private int agrupamentoBoleto = 1;
        /**
         * Defaults to 0, the print output.
         */
        private int tipoSaidaBoleto = 0;
        /**
         * Defaults to ordering by partner code.
         */
        private int tipoOrdemParceiro = 1;
        /**
         * Relaxes the account check and the missing-title check in validacoesImpressaoBoleta.
         */
        private boolean chamdoPeloServicoNFe = false;
        private boolean isBoletoVendaMais;
        /**
         * Makes gerarBoleto return an ImpressaoBoleto snapshot on the first API printing, instead
         * of registering and printing at once.
         */
        private boolean emiteBlocoExecucao;
        /**
         * Bundles each slip as a separate e-mail instead of one bundle per partner.
         */
        private boolean isMultiTransacional;
        
        public int getTipoSaidaBoleto()
        {
        	return tipoSaidaBoleto;
        }
        
        public void setTipoSaidaBoleto(int tipoSaidaBoleto) 
        {
			this.tipoSaidaBoleto = tipoSaidaBoleto;
		}
        
        public void setAgrupamentoBoleto(int agrupamentoBoleto)
        {
        	this.agrupamentoBoleto = agrupamentoBoleto;
        }
        
        public int getAgrupamentoBoleto()
        {
        	return agrupamentoBoleto;
        }
        
        public BigDecimal getCodigoConta()
        {
        	return codigoConta;
        }
        
        public BigDecimal getCodBco()
        {
        	return codBco;
        }
        
        public BigDecimal getCodEmp() 
        {
        	return codEmp;
        }

        public BigDecimal getNossoNumComecando() 
        {
        	return nossoNumComecando;
        }

        public BigDecimal getTipoTitulo() 
        {
        	return tipoTitulo;
        }

        public BigDecimal getCodCtaBcoInt() 
        {
        	return codCtaBcoInt;
        }

        public boolean isGerarNumeroBoleto() 
        {
        	return gerarNumeroBoleto;
        }

        public boolean isAlterarTipo() 
        {
        	return alterarTipo;
        }

        public boolean isBcoIgualConta() 
        {
        	return bcoIgualConta;
        }

        public boolean isEmpIgualConta() 
        {
        	return empIgualConta;
        }

        public boolean isReimprimirBoleta() 
        {
        	return reimprimirBoleta;
        }

        public String getTipoReimpressao() 
        {
        	return tipoReimpressao;
        }

        public String getNroBoletoIni() 
        {
        	return nroBoletoIni;
        }

        public String getNroBoletoFim() 
        {
        	return nroBoletoFim;
        }

        public Collection<BigDecimal> getFinanceirosSelecionados() 
        {
        	return financeirosSelecionados;
        }

        public BigDecimal getCodigoRelatorio() 
        {
        	return codigoRelatorio;
        }

        public int getTipoOrdemParceiro() 
        {
        	return tipoOrdemParceiro;
        }

        public boolean isGerarVarTitVencidos() 
        {
        	return gerarVarTitVencidos;
        }
        
        public boolean isRegistraConta() 
        {
        	return registraConta;
        }
        
        public boolean isDupRenegociadas() 
        {
        	return dupRenegociadas;
        }
        
        public boolean isEnviarEmail() 
        {
        	return enviarEmail;
        }
        
        public boolean isProcBoletoConfigParceiro() 
        {
        	return procBoletoConfigParceiro;
        }
        
        public Element getPersonalizedFilter() 
        {
        	return personalizedFilter;
        }

        /**
         * These return the same numbers as the outer ORDEM_PARCEIRO_* constants.
         */
        public static int getORDEM_PARCEIRO_NENHUMA()
        {
        	return 1;
        }
        
        public static int getORDEM_PARCEIRO_NOME()
        {
        	return 2;
        }
        
        public static int getORDEM_PARCEIRO_RAZAO_SOCIAL()
        {
        	return 3;
        }

        public boolean isVisualizaPDFBoleto()
        {
        	return visualizaPDFBoleto;
        }
        
        public void setCodigoConta(BigDecimal codigoConta) 
        {
        	this.codigoConta = codigoConta;
        }

        public void setCodBco(BigDecimal codBco) 
        {
        	this.codBco = codBco;
        }

        public void setCodEmp(BigDecimal codEmp) 
        {
        	this.codEmp = codEmp;
        }

        public void setNossoNumComecando(BigDecimal nossoNumComecando) 
        {
        	this.nossoNumComecando = nossoNumComecando;
        }

        public void setTipoTitulo(BigDecimal tipoTitulo) 
        {
        	this.tipoTitulo = tipoTitulo;
        }

        public void setCodCtaBcoInt(BigDecimal codCtaBcoInt) 
        {
        	this.codCtaBcoInt = codCtaBcoInt;
        }

        public void setGerarNumeroBoleto(boolean gerarNumeroBoleto) 
        {
        	this.gerarNumeroBoleto = gerarNumeroBoleto;
        }

        public void setAlterarTipo(boolean alterarTipo) 
        {
        	this.alterarTipo = alterarTipo;
        }

        public void setBcoIgualConta(boolean bcoIgualConta) 
        {
        	this.bcoIgualConta = bcoIgualConta;
        }

        public void setEmpIgualConta(boolean empIgualConta) 
        {
        	this.empIgualConta = empIgualConta;
        }

        public void setReimprimirBoleta(boolean reimprimirBoleta) 
        {
        	this.reimprimirBoleta = reimprimirBoleta;
        }

        public void setTipoReimpressao(String tipoReimpressao) 
        {
        	this.tipoReimpressao = tipoReimpressao;
        }

        public void setNroBoletoIni(String nroBoletoIni) 
        {
        	this.nroBoletoIni = nroBoletoIni;
        }

        public void setNroBoletoFim(String nroBoletoFim) 
        {
        	this.nroBoletoFim = nroBoletoFim;
        }

        public void setFinanceirosSelecionados(Collection<BigDecimal> financeirosSelecionados) 
        {
        	this.financeirosSelecionados = financeirosSelecionados;
        }

        public void setCodigoRelatorio(BigDecimal codigoRelatorio) 
        {
        	this.codigoRelatorio = codigoRelatorio;
        }

        public void setTipoOrdemParceiro(int ordParceiro) 
        {
        	this.tipoOrdemParceiro = ordParceiro;
        }

        public void setGerarVarTitVencidos(boolean gerarVarTitVencidos) 
        {
        	this.gerarVarTitVencidos = gerarVarTitVencidos;
        }
        
        public void setRegistraConta(boolean registraConta) 
        {
        	this.registraConta = registraConta;
        }

        public void setDupRenegociadas(boolean dupRenegociadas) 
        {
        	this.dupRenegociadas = dupRenegociadas;
        }

        public void setEnviarEmail(boolean enviarEmail) 
        {
        	this.enviarEmail = enviarEmail;
        }

        public void setProcBoletoConfigParceiro(boolean procBoletoConfigParceiro)
        {
        	this.procBoletoConfigParceiro = procBoletoConfigParceiro; 
        }

        public void setPersonalizedFilter(Element personalizedFilter) 
        {
        	this.personalizedFilter = personalizedFilter;
        }

		public boolean isUsaContaBcoFinanceiros() 
		{
			return usaContaBcoFinanceiros;
		}
		
		public void setUsaContaBcoFinanceiros(boolean usaContaBcoFinanceiros) 
		{
			this.usaContaBcoFinanceiros = usaContaBcoFinanceiros;
		}
		
		public boolean isEnviarEmailParceiro() 
		{
			return enviarEmailParceiro;
		}
		
		public void setEnviarEmailParceiro(boolean enviarEmailParceiro) 
		{
			this.enviarEmailParceiro = enviarEmailParceiro;
		}
		
		public String getTipoEnvioContatoParceiro()
		{
			return tipoEnvioContatoParceiro;
		}
		
		public void setTipoEnvioContatoParceiro(String tipoEnvioContatoParceiro)
		{
			this.tipoEnvioContatoParceiro = tipoEnvioContatoParceiro;
		}
		
		public boolean isEnviarNotaJuntoComBoleto()
		{
			return enviarNotaJuntoComBoleto;
		}
		
		public void setEnviarNotaJuntoComBoleto(boolean enviarNotaJuntoComBoleto)
		{
			this.enviarNotaJuntoComBoleto = enviarNotaJuntoComBoleto;
		}
		
		public boolean isEnviarTudoOuNada() 
		{
			return enviarTudoOuNada;
		}
		
		public void setEnviarTudoOuNada(boolean enviarTudoOuNada) 
		{
			this.enviarTudoOuNada = enviarTudoOuNada;
		}

		public Collection<BigDecimal> getNotasGeradasFaturamento() 
		{
			return notasGeradasFaturamento;
		}
		
		public void setNotasGeradasFaturamento(Collection<BigDecimal> notasGeradasFaturamento) 
		{
			this.notasGeradasFaturamento = notasGeradasFaturamento;
		}
		
		public void setVisualizaPDFBoleto(boolean visualizaPDFBoleto)
		{
			this.visualizaPDFBoleto = visualizaPDFBoleto;
		}
		
		public void setApenasPreparar(boolean apenasPreparar)
		{
			this.apenasPreparar = apenasPreparar;
		}
		
		public boolean isApenasPreparar() 
		{
			return apenasPreparar;
		}

		public boolean isDestinatariosCompensacao()
		{
			return destinatariosCompensacao;
		}

		public void setDestinatariosCompensacao(boolean destinatariosCompensacao)
		{
			this.destinatariosCompensacao = destinatariosCompensacao;
		}

		public String getDestinatarios()
		{
			return destinatarios;
		}

		public void setDestinatarios(String destinatarios)
		{
			this.destinatarios = destinatarios;
		}
		
		public boolean isBoletoRapido() 
		{
			return boletoRapido;
		}
		
		public void setBoletoRapido(boolean boletoRapido) 
		{
			this.boletoRapido = boletoRapido;
		}
		
		public String getFormatoImpressao() 
		{
			return formatoImpressao;
		}

		public void setFormatoImpressao(String formatoImpressao) 
		{
			this.formatoImpressao = formatoImpressao;
		}
		
		public boolean isReimpressaoPeloModeloDaConta() 
		{
			return reimpressaoPeloModeloDaConta;
		}
		
		public void setReimpressaoPeloModeloDaConta(boolean reimpressaoPeloModeloDaConta) 
		{
			this.reimpressaoPeloModeloDaConta = reimpressaoPeloModeloDaConta;
		}
		
		public boolean isReimpressao() 
		{
			return reimpressao;
		}
		
		public void setReimpressao(boolean reimpressao) 
		{
			this.reimpressao = reimpressao;
		}

		public boolean isChamdoPeloServicoNFe() 
		{
			return chamdoPeloServicoNFe;
		}

		public void setChamdoPeloServicoNFe(boolean chamdoPeloServicoNFe) 
		{
			this.chamdoPeloServicoNFe = chamdoPeloServicoNFe;
		}
		
		public boolean isBoletoVendaMais() {
			return isBoletoVendaMais;
		}
		
		public void setBoletoVendaMais(boolean isBoletoVendaMais) {
			this.isBoletoVendaMais = isBoletoVendaMais;
		}
		
		public void setEmiteBlocoExecucao(boolean emiteBlocoExecucao) {
			this.emiteBlocoExecucao = emiteBlocoExecucao;
		}
		
		public boolean isEmiteBlocoExecucao() {
			return emiteBlocoExecucao;
		}
		
		public boolean isMultiTransacional() {
			return isMultiTransacional;
		}
		
		public void setIsMultiTransacional(boolean isMultiTransacional) {
			this.isMultiTransacional = isMultiTransacional;
		}
    }

	/**
	 * Type and street name of an address, trimmed by buscaEndereco and joined by formataEndereco.
	 */
	private static class Endereco {
		String nomeEnd = "";
		String tipo = "";
	}

	// Tells whether the current row no longer belongs to the group of the previous boleto.
	private boolean quebraAgrupamento(BigDecimal codParc, Timestamp dtVenc, BigDecimal numDupl, String nossoNum, String linhaDig, String codBarra, BigDecimal nuFin, ResultSet rs) throws Exception {
		// Rules are tested in order: reprint by "T", then the row flag IMPAGRUPFIN, then the
		// configured grouping. Any grouping value other than 1 to 5 keeps true, so each row
		// becomes its own slip.
		boolean result = true;
		// With a "T" reprint, a row joins the previous slip only when number, barcode and line are
		// all equal; null and empty compare as equal.
		if (this.configBoleto.reimprimirBoleta && "T".equalsIgnoreCase(this.configBoleto.tipoReimpressao)) {
			result = (!StringUtils.getNullAsEmpty(nossoNum).equals(StringUtils.getNullAsEmpty(rs.getString("NOSSONUM"))) || !StringUtils.getNullAsEmpty(codBarra).equals(StringUtils.getNullAsEmpty(rs.getString("CODIGOBARRA"))) || !StringUtils.getNullAsEmpty(linhaDig).equals(StringUtils.getNullAsEmpty(rs.getString("LINHADIGITAVEL"))));
		} else if ("S".equals(rs.getString("IMPAGRUPFIN"))) {
			result = true;
		} else {
			switch(this.configBoleto.agrupamentoBoleto) {
			case 1:
				// Grouping 1 starts a new slip whenever NUFIN changes.
				result = (nuFin.intValue() != rs.getBigDecimal("NUFIN").intValue());
				break;
			case 2:
				// Under grouping 2, two rows of partner 10 with the same DTVENC share one slip. A
				// null previous date, as on the first row, always breaks.
				result = (codParc.intValue() != rs.getBigDecimal("CODPARC").intValue() || dtVenc == null || dtVenc.getTime() != rs.getTimestamp("DTVENC").getTime());
				break;
			case 3:
				// Grouping 3 also requires an equal duplicate number; a null number compares as 0.
				result = (codParc.intValue() != rs.getBigDecimal("CODPARC").intValue() || dtVenc == null || dtVenc.getTime() != rs.getTimestamp("DTVENC").getTime() || numDupl.intValue() != BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMDUPL")).intValue());
				break;
			case 4:
				// Under grouping 4, rows join only when both carry the same non-empty nosso
				// número.
				result = ("".equals(nossoNum) || rs.getString("NOSSONUM") == null || !nossoNum.equals(rs.getString("NOSSONUM")));
				break;
			case 5:
				// Grouping 5 makes one slip per partner, whatever the due date.
				result = (codParc.intValue() != rs.getBigDecimal("CODPARC").intValue());
			}
		}

		return result;
	}

	/**
	 * Report parameters shared by slip reports and dependent note reports: connection, logged
	 * user, today's date (PDATSIS), current time (PDHSIS), model folder, renegotiation flag,
	 * grouping code and net-value parameter.
	 */
	private Map<String, Object> buildMapParameters(Connection conn) throws Exception {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("REPORT_CONNECTION", conn);
		parameters.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
		parameters.put("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());
		parameters.put("PDATSIS", new java.util.Date(TimeUtils.getToday()));
		parameters.put("PDHSIS", new java.util.Date());
		// An empty folder parameter reaches the report as null.
		String pastaModelos = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("os.diretorio.modelos"));
		parameters.put("PDIR_MODELO", StringUtils.getEmptyAsNull(pastaModelos));
		parameters.put("PVER_RENEGOCIADAS", this.configBoleto.dupRenegociadas);
		parameters.put("PTIPAGRUPAMENTO", BigDecimal.valueOf(this.configBoleto.agrupamentoBoleto));
		parameters.put("PARAM_VLR_LIQ_BOLETA", MGECoreParameter.getParameter("fin.calcula.valor.liquido.boleta"));
		return parameters;
	}

	/**
	 * Loads queBoletos.sql and fills its three placeholders: additional fields, the IN list of
	 * titles and the ORDER BY that matches the grouping.
	 */
	private NativeSql buildSqlBoletos(String inFinanceiros, JdbcWrapper jdbc) throws Exception {
		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.loadSql(BoletoHelper.class, "queBoletos.sql");
		addCamposAdicionaisQuery(nativeSql.getSqlBuf());
		StringUtils.replaceString("${titulos.lista}", inFinanceiros, nativeSql.getSqlBuf(), true);
		addOrdemSqlBoletos(nativeSql.getSqlBuf());
		return nativeSql;
	}

	/**
	 * The ORDER BY must keep the rows of one slip adjacent, because quebraAgrupamento only
	 * compares each row with the previous one. Example: grouping 2 with order 2 gives "ORDER BY
	 * FIN.CODEMP, PAR.NOMEPARC, PAR.CODPARC, FIN.DTVENC, FIN.CODPARC".
	 */
	private void addOrdemSqlBoletos(StringBuffer queBoletos) {
		// The reprint branch applies only for "T" with an order outside 1 to 3. Order 4 sorts by
		// due date; other values sort by number, barcode and line.
		if (this.configBoleto.reimprimirBoleta && "T".equalsIgnoreCase(this.configBoleto.tipoReimpressao) && this.configBoleto.tipoOrdemParceiro != 3 && this.configBoleto.tipoOrdemParceiro != 2 && this.configBoleto.tipoOrdemParceiro != 1) {
			if (this.configBoleto.tipoOrdemParceiro == 4) {
				StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.DTVENC", queBoletos, true);
			} else {
				StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.NOSSONUM,FIN.CODIGOBARRA,FIN.LINHADIGITAVEL, FIN.DTVENC, FIN.DESDOBRAMENTO", queBoletos, true);
			}
		} else {
			// Partner columns come right after the company, except in grouping 5, which starts
			// with them.
			String strOrdParceiro;
			switch(this.configBoleto.tipoOrdemParceiro) {
			case 1:
				strOrdParceiro = "PAR.CODPARC, PAR.NOMEPARC, ";
				break;
			case 2:
				strOrdParceiro = "PAR.NOMEPARC, PAR.CODPARC, ";
				break;
			case 3:
				strOrdParceiro = "PAR.RAZAOSOCIAL, PAR.CODPARC, ";
				break;
			default:
				strOrdParceiro = "";
			}

			switch(this.configBoleto.agrupamentoBoleto) {
			case 1:
				StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.CODEMP, " + strOrdParceiro + "FIN.DTVENC, FIN.CODPARC, FIN.NUFIN, FIN.DESDOBRAMENTO", queBoletos, true);
				break;
			case 2:
				StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.CODEMP, " + strOrdParceiro + "FIN.DTVENC, FIN.CODPARC", queBoletos, true);
				break;
			case 3:
				StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.CODEMP, " + strOrdParceiro + "FIN.DTVENC, FIN.CODPARC, FIN.NUMDUPL, FIN.DESDOBDUPL", queBoletos, true);
				break;
			case 4:
				StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.CODEMP, " + strOrdParceiro + "FIN.NOSSONUM, FIN.NUMNOTA, FIN.DESDOBRAMENTO, FIN.DTVENC", queBoletos, true);
				break;
			case 5:
				StringUtils.replaceString("${campos.ordem}", "ORDER BY  " + strOrdParceiro + "FIN.CODPARC, FIN.DTVENC", queBoletos, true);
			}
		}

	}

	/**
	 * Reads one column of an account: by internal code when it is non-zero, otherwise from the
	 * bank's default emitting account. It returns "" when no row matches or campo is not one of
	 * the five handled names.
	 */
	public static String buscaDadosConta(Connection conn, BigDecimal codBco, BigDecimal codConta, String campo) throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;

		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			// codBco is only used when codConta is null or zero, and it must then be non-null.
			if (codConta != null && codConta.intValue() != 0) {
				sqlBuf.append(" SELECT CARTEIRA,DESCRICAO,CODCTABCO,CONVENIO,CODAGE");
				sqlBuf.append(" FROM TSICTA");
				sqlBuf.append(" WHERE (CODCTABCOINT = " + codConta.intValue() + ")");
			} else {
				sqlBuf.append(" SELECT CARTEIRA,DESCRICAO,CODCTABCO,CONVENIO,CODAGE");
				sqlBuf.append(" FROM TSICTA");
				sqlBuf.append(" WHERE (CODBCO = " + codBco.intValue() + " AND CTADEFEMIBOL = 'S')");
			}

			// 1003 and 1007 are the JDBC values of TYPE_FORWARD_ONLY and CONCUR_READ_ONLY, the
			// names the other lookups pass.
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				// A null CARTEIRA reads as 0 through getInt, which gives "0".
				if (campo.equals("CARTEIRA")) {
					return String.valueOf(rset.getInt("CARTEIRA") == 0 ? 0 : rset.getInt("CARTEIRA"));
				}

				if (campo.equals("DESCRICAO")) {
					return StringUtils.getNullAsEmpty(rset.getString("DESCRICAO"));
				}

				if (campo.equals("CODCTABCO")) {
					return StringUtils.getNullAsEmpty(rset.getString("CODCTABCO"));
				}

				if (campo.equals("CONVENIO")) {
					return StringUtils.getNullAsEmpty(rset.getString("CONVENIO"));
				}

				if (campo.equals("CODAGE")) {
					return StringUtils.getNullAsEmpty(rset.getString("CODAGE"));
				}
			}
		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}

		}

		return "";
	}

	/**
	 * Returns the user's name, null when the column is null, or "" when the user does not exist.
	 */
	public static String buscaUsuario(Connection conn, int codUsu) throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;

		String nomeUsuario;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEUSU");
			sqlBuf.append(" FROM TSIUSU");
			sqlBuf.append(" WHERE CODUSU = " + codUsu);
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				return rset.getString("NOMEUSU");
			}

			nomeUsuario = "";
		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}

		}

		return nomeUsuario;
	}

	/**
	 * Returns the neighbourhood name padded to 20. A null or 0 code, or a missing row, gives 20
	 * spaces.
	 */
	public static String formataBairro(Connection conn, BigDecimal codBai) throws Exception {
		if (codBai == null) {
			codBai = BigDecimal.ZERO;
		}

		if (codBai.intValue() == 0) {
			return StringUtils.padr("", 20);
		} else {
			String bairro = buscaBairro(conn, codBai.intValue());
			return bairro == null ? StringUtils.padr("", 20) : StringUtils.padr(bairro, 20);
		}
	}

	/**
	 * Same pattern as formataBairro, with width 40 for the bank name.
	 */
	public static String formataBanco(Connection conn, BigDecimal codBco) throws Exception {
		if (codBco == null) {
			codBco = BigDecimal.ZERO;
		}

		if (codBco.intValue() == 0) {
			return StringUtils.padr("", 40);
		} else {
			String banco = buscaBanco(conn, codBco.intValue());
			return banco == null ? StringUtils.padr("", 40) : StringUtils.padr(banco, 40);
		}
	}

	/**
	 * Unlike the other formatters, a city name that is found is returned as stored, without
	 * padding to 20.
	 */
	public static String formataCidade(Connection conn, BigDecimal codCid) throws Exception {
		if (codCid == null) {
			codCid = BigDecimal.ZERO;
		}

		if (codCid.intValue() == 0) {
			return StringUtils.padr("", 20);
		} else {
			String cidade = buscaCidade(conn, codCid.intValue());
			return cidade == null ? StringUtils.padr("", 20) : cidade;
		}
	}

	/**
	 * Null gives ""; otherwise the int value is formatted with the "#######" mask of StringFormat.
	 */
	public static String formataCodParc(BigDecimal codParc) {
		return codParc != null ? (new StringFormat()).format(String.valueOf(codParc.intValue()), "#######") : "";
	}

	/**
	 * Reads whether the slip fee is included and passes "S" or "N" to the four-argument form.
	 */
	public static BigDecimal getValorBoleto(String tipJuro, BigDecimal vlrDesdob, BigDecimal vlrJuro) throws Exception {
		String paramtaxBolNot = ((Boolean)MGECoreParameter.getParameter("com.taxa.boleta.tipincluso")).booleanValue() ? "S" : "N";
		return getValorBoleto(tipJuro, paramtaxBolNot, vlrDesdob, vlrJuro);
	}

	/**
	 * Interest is added only for tipJuro "2", a positive amount and a fee not included (taxbol
	 * "N"), so 100.00 with 3.50 gives 103.5. Any other combination returns VLRDESDOB alone,
	 * computed as a double.
	 */
	public static BigDecimal getValorBoleto(String tipJuro, String taxbol, BigDecimal vlrDesdob, BigDecimal vlrJuro) {
		double vlrBoleto = vlrDesdob.doubleValue();
		if (tipJuro.equals("2") && vlrJuro.doubleValue() > 0.0D && taxbol.equals("N")) {
			vlrBoleto = vlrJuro.doubleValue() + vlrDesdob.doubleValue();
		}

		return BigDecimal.valueOf(vlrBoleto);
	}

	/**
	 * Builds "<tipo> <nome>,<numero> <complemento>" and pads it to the width set in a parameter.
	 * With code 0 or a missing address, only the complement is used.
	 */
	public static String formataEndereco(Connection conn, BigDecimal codEnd, String numEnd, String complemento) throws Exception {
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
		} else {
			Endereco endereco = buscaEndereco(conn, codEnd.intValue());
			return endereco == null ? StringUtils.padr(complemento, tamEndereco) : StringUtils.padr(endereco.tipo + " " + endereco.nomeEnd + "," + numEnd + " " + complemento, tamEndereco);
		}
	}

	/**
	 * Returns the UF found through the city, padded to 2; null or 0 gives two spaces.
	 */
	public static String formataEstado(Connection conn, BigDecimal codCid) throws Exception {
		if (codCid == null) {
			codCid = BigDecimal.ZERO;
		}

		if (codCid.intValue() == 0) {
			return StringUtils.padr("", 2);
		} else {
			String estado = buscaEstado(conn, codCid.intValue());
			return estado == null ? StringUtils.padr("", 2) : StringUtils.padr(estado, 2);
		}
	}

	/**
	 * Returns the region name padded to 20; null or 0 gives 20 spaces.
	 */
	public static String formataRegiao(Connection conn, BigDecimal codReg) throws Exception {
		if (codReg == null) {
			codReg = BigDecimal.ZERO;
		}

		if (codReg.intValue() == 0) {
			return StringUtils.padr("", 20);
		} else {
			String regiao = buscaRegiao(conn, codReg.intValue());
			return regiao == null ? StringUtils.padr("", 20) : StringUtils.padr(regiao, 20);
		}
	}

	/**
	 * Returns the discount value as text: 1500.00 at 2% gives 30.00, formatted with "#,##0.00" in
	 * the default locale, with negatives in parentheses.
	 */
	public static String getDescontoFinParceiro(BigDecimal vlrDesdob, BigDecimal descFinPar) {
		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(vlrDesdob.doubleValue() * descFinPar.doubleValue() / 100.0D);
	}

	/**
	 * Returns the double form, so 15 gives "15.0"; null gives a single space.
	 */
	public static String getDigito(BigDecimal numDupl) {
		return new String(numDupl == null ? " " : String.valueOf(numDupl.doubleValue()));
	}

	/**
	 * Only tipPessoa "F" shows the registration, padded to 16; every other type gives 16 spaces.
	 */
	public static String getInscEstadual(String tipPessoa, String inscEstad) {
		return tipPessoa.equals("F") ? StringUtils.padr(inscEstad == null ? "" : inscEstad, 16) : StringUtils.padr("", 16);
	}

	/**
	 * Returns the interest per day as text: 1000.00 at 0.33 gives 3.30, and a null rate gives
	 * 0.00.
	 */
	public static String getJuroDia(BigDecimal vlrDesdob, BigDecimal taxaPerman) {
		double taxa = taxaPerman == null ? 0.0D : taxaPerman.doubleValue() / 100.0D;
		double vlrJuro = vlrDesdob.doubleValue() * taxa;
		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(vlrJuro);
	}

	/**
	 * tipJuro "1" means the interest is inside the value, so the extra amount shown is zero; any
	 * other type shows vlrJuro.
	 */
	public static String getJuroExtraNota(String tipJuro, BigDecimal vlrJuro) {
		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(tipJuro.equals("1") ? BigDecimalUtil.valueOf(0L).doubleValue() : vlrJuro.doubleValue());
	}

	/**
	 * Mirror of getJuroExtraNota: the amount shows only for tipJuro "1".
	 */
	public static String getJuroIncluso(String tipJuro, BigDecimal vlrJuro) {
		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(tipJuro.equals("1") ? vlrJuro.doubleValue() : BigDecimalUtil.valueOf(0L).doubleValue());
	}

	/**
	 * Returns the fine as text: 800.00 at 2% gives 16.00, and a null percentage gives 0.00.
	 */
	public static String getMulta(BigDecimal vlrDesdob, BigDecimal percMulta) {
		double pMulta = percMulta == null ? 0.0D : percMulta.doubleValue() / 100.0D;
		double vlrMulta = vlrDesdob.doubleValue() * pMulta;
		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(vlrMulta);
	}

	/**
	 * Returns the discount as a percentage of the value: 25 of 500 gives 5.00. A zero value gives
	 * 0.00 instead of dividing.
	 */
	public static String getPercDesconto(BigDecimal vlrDesdob, BigDecimal vlrDesc) {
		double percDesconto = 0.0D;
		if (vlrDesdob.doubleValue() != 0.0D) {
			percDesconto = vlrDesc.doubleValue() / vlrDesdob.doubleValue() * 100.0D;
		}

		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(percDesconto);
	}

	/**
	 * Returns value plus interest as text: 100 and 5 give 105.00.
	 */
	public static String getVendaMaisJuro(BigDecimal vlrDesdob, BigDecimal vlrJuro) {
		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(vlrDesdob.doubleValue() + vlrJuro.doubleValue());
	}

	/**
	 * tipJuro "1" shows only the value; other types add the interest.
	 */
	public static String getVendaMaisJuroExtraNota(String tipJuro, BigDecimal vlrDesdob, BigDecimal vlrJuro) {
		double venComExtraNota = 0.0D;
		if (tipJuro.equals("1")) {
			venComExtraNota = vlrDesdob.doubleValue();
		} else {
			venComExtraNota = vlrDesdob.doubleValue() + vlrJuro.doubleValue();
		}

		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(venComExtraNota);
	}

	/**
	 * tipJuro "1" adds the interest; other types show only the value.
	 */
	public static String getVendaMaisJuroIncluso(String tipJuro, BigDecimal vlrDesdob, BigDecimal vlrJuro) {
		double venComJuroIncluso = 0.0D;
		if (tipJuro.equals("1")) {
			venComJuroIncluso = vlrDesdob.doubleValue() + vlrJuro.doubleValue();
		} else {
			venComJuroIncluso = vlrDesdob.doubleValue();
		}

		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(venComJuroIncluso);
	}

	/**
	 * With the parameter on, the account that produced the number is written to the title's
	 * CODCTABCOINT. The caller persists the VO.
	 */
	public static void verificarContaBoleto(Boleto boleto, DynamicVO finVO) throws Exception {
		if ((Boolean)MGECoreParameter.getParameter("fin.grava.conta.boleto") && boleto.getCodContaUtilizada() != null) {
			finVO.setProperty("CODCTABCOINT", boleto.getCodContaUtilizada());
		}

	}

	/**
	 * Returns null when the neighbourhood does not exist, which formataBairro turns into spaces.
	 */
	private static String buscaBairro(Connection conn, int codBai) throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;

		String nomeBairro;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEBAI");
			sqlBuf.append(" FROM TSIBAI");
			sqlBuf.append(" WHERE CODBAI = " + codBai);
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				return rset.getString("NOMEBAI");
			}

			nomeBairro = null;
		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}

		}

		return nomeBairro;
	}

	/**
	 * Callback called once per additional-field row found by iterateCamposAdicionais, together
	 * with the table the field belongs to.
	 */
	private interface CamposAdicionaisIterator {
		public void onNext(String nome, String tipo, String nomeTabela) throws Exception;
	}

	/**
	 * Retorna o nome o banco a partir do código.
	 *
	 * @param conn
	 * @param codBco
	 * @throws Exception
	 * @return
	 */
	private static String buscaBanco(Connection conn, int codBco) throws Exception {
		// banco
		PreparedStatement sqlPreparedStatement = null;
		// Returns null when the bank code does not exist.
		ResultSet rset = null;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEBCO, ABREVIATURA");
			sqlBuf.append(" FROM TSIBCO");
			sqlBuf.append(" WHERE CODBCO = " + codBco);
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				// aS DUAS INFORMACOES, NOMEBCO E ABREVIATURA PARECEM SER A MESMA COISA, SETA NOMEBCO COMO NOME DO BANCO
				return rset.getString("NOMEBCO");
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}
		return null;
	}

	/**
	 * Retorna o nome da cidade a partir do código.
	 *
	 * @param conn
	 * @param codCid
	 * @throws Exception
	 * @return
	 */
	private static String buscaCidade(Connection conn, int codCid) throws Exception {
		// cidade
		PreparedStatement sqlPreparedStatement = null;
		// Returns null for a missing city.
		ResultSet rset = null;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMECID");
			sqlBuf.append(" FROM TSICID");
			sqlBuf.append(" WHERE CODCID = " + codCid);
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				return rset.getString("NOMECID");
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}

		return null;
	}

	/**
	 * Returns null when the address does not exist; both fields are trimmed.
	 */
	private static Endereco buscaEndereco(Connection conn, int codEnd) throws Exception {
		// endereco
		Endereco endereco = null;
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT TIPO, NOMEEND");
			sqlBuf.append(" FROM TSIEND");
			sqlBuf.append(" WHERE CODEND = " + codEnd);
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				endereco = new Endereco();
				endereco.tipo = StringUtils.trim(rset.getString("TIPO"));
				endereco.nomeEnd = StringUtils.trim(rset.getString("NOMEEND"));
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}
		return endereco;
	}

	/**
	 * Retorna o UF do estado atravez do código da cidade.
	 *
	 * @param conn
	 * @param codCid
	 * @throws Exception
	 * @return
	 */
	private static String buscaEstado(Connection conn, int codCid) throws Exception {
		// estado
		PreparedStatement sqlPreparedStatement = null;
		// Runs two lookups, first the city's UF code and then the UF abbreviation from TSIUFS, and
		// returns null when either is missing.
		ResultSet rset = null;

		try {
			// passo um: busca codigo em TSICID
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT UF");
			sqlBuf.append(" FROM TSICID");
			sqlBuf.append(" WHERE CODCID = " + codCid);
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				// passo dois: com o codigo busca UF em TSIUFS
				PreparedStatement sqlPreparedStatement2 = null;
				try {
					// monta sql
					sqlBuf = new StringBuffer(128);
					sqlBuf.append(" SELECT UF");
					sqlBuf.append(" FROM TSIUFS");
					sqlBuf.append(" WHERE CODUF = " + rset.getString("UF"));
					// executa query
					sqlPreparedStatement2 = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
							ResultSet.CONCUR_READ_ONLY);
					// The outer result variable is reused for the inner query, while the outer
					// statement stays open until its own finally.
					rset = sqlPreparedStatement2.executeQuery();

					if (rset.next()) {
						return rset.getString("UF");
					}
				} finally {
					if (sqlPreparedStatement2 != null) sqlPreparedStatement2.close();
				}
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}
		return null;
	}

	/**
	 * Retorna o nome da regiao a partir do código.
	 *
	 * @param conn
	 * @param codReg
	 * @throws Exception
	 * @return
	 */
	private static String buscaRegiao(Connection conn, int codReg) throws Exception {
		// regiao
		PreparedStatement sqlPreparedStatement = null;
		// Returns null for a missing region.
		ResultSet rset = null;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEREG");
			sqlBuf.append(" FROM TSIREG");
			sqlBuf.append(" WHERE CODREG = " + codReg);
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				return rset.getString("NOMEREG");
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}
		return null;
	}

	/**
	 * User code 0 reads the parameter row that is not tied to a user.
	 */
	private static Object getParameter(Connection conn, String chave, String tipo) throws Exception {
		return getParameter(conn, chave, BigDecimal.ZERO, tipo);
	}

	/**
	 * Busca o valor para a chave informada no parâmetros.
	 *
	 * @param conn
	 * @param chave O nome de grupo e chave do parâmetro. Ex.: 'INT_LIMITE'
	 * @param codigoUsuario
	 * @param tipo O tipo no formato 'TEXTO', 'LOGICO' ou 'INTEIRO'
	 * @throws IllegalArgumentException
	 * @throws SQLException
	 * @return O valor do parâmetro já convertido no tipo desejado ou NULL se não encontrado.
	 */
	private static Object getParameter(Connection conn, String chave, BigDecimal codigoUsuario, String tipo)
			throws IllegalArgumentException, SQLException {

		// tipo is accepted when it occurs, case-sensitively, inside "TEXTO-LOGICO-INTEIRO", and it
		// is then also used as the column name in the SELECT.
		if (StringUtils.getEmptyAsNull(tipo) == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01401", //$NON-NLS-1$
					new IllegalArgumentException("getParameter: 'tipo' não pode ser nulo ou vazio!")); //$NON-NLS-1$
		} else if ("TEXTO-LOGICO-INTEIRO".indexOf(tipo) < 0) { //$NON-NLS-1$
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01400", //$NON-NLS-1$
					new IllegalArgumentException("getParameter: o tipo '" + tipo + "' é inválido atualmente!")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		Object returnValue = null;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT "); //$NON-NLS-1$
			sqlBuf.append(" RTRIM(" + tipo + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			sqlBuf.append(" FROM TSIPAR"); //$NON-NLS-1$
			sqlBuf.append(" WHERE"); //$NON-NLS-1$
			// Binds only the key; the user code is appended to the SQL text.
			sqlBuf.append(" CHAVE = ? AND CODUSU = " + codigoUsuario); //$NON-NLS-1$

			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			sqlPreparedStatement.setString(1, chave);
			rset = sqlPreparedStatement.executeQuery();

			// No row gives null. LOGICO maps "S" and "N" to Boolean and leaves other values null.
			// INTEIRO uses Integer.valueOf and throws NumberFormatException on non-numeric text.
			if (rset.next()) {
				if ("TEXTO".equalsIgnoreCase(tipo)) { //$NON-NLS-1$
					returnValue = rset.getString(1);
				} else if ("LOGICO".equalsIgnoreCase(tipo)) { //$NON-NLS-1$
					String valorLogico = StringUtils.getEmptyAsNull(rset.getString(1));
					if ("S".equalsIgnoreCase(valorLogico)) { //$NON-NLS-1$
						returnValue = Boolean.TRUE;
					} else if ("N".equalsIgnoreCase(valorLogico)) { //$NON-NLS-1$
						returnValue = Boolean.FALSE;
					}
				} else if ("INTEIRO".equalsIgnoreCase(tipo)) { //$NON-NLS-1$
					returnValue = Integer.valueOf(rset.getString(1));
				}
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}

		return returnValue;
	}

	/**
	 * Retorna o tamanho do campo NOMECID, ser retornar 0 (zero) é porque ocorreu algum problema, cidade padrão não encontrada.
	 *
	 * @param conn
	 * @throws Exception
	 * @return
	 */
	public static int getTamanhoCidade(Connection conn) throws Exception {
		// cidade
		PreparedStatement sqlPreparedStatement = null;
		// Reads the stored name of city code 0 and returns its length; it returns 0 when that city
		// is missing.
		ResultSet rset = null;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMECID");
			sqlBuf.append(" FROM TSICID");
			sqlBuf.append(" WHERE CODCID = 0");
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				return rset.getString("NOMECID").length();
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}

		return 0;
	}

	/**
	 * <b>NÃO UTILIZE DIRETAMENTE ESTE MÉTODO.</b> Inclui na instrução SQL os campos adicionais de TGFCAB e TGFFIN.
	 * @param sql			Instrução SQL a ser alterada para inclusão dos campos adicionais.
	 * @throws Exception	Exceção caso algo ocorra durante este procedimento.
	 */
	public static void addCamposAdicionaisQuery(StringBuffer sql) throws Exception{
		// Fills the additional-field placeholders with ",FIN.x" and ",CAB.x" columns. A name
		// present in both tables gets aliases: AD_OBS becomes ",FIN.AD_OBS AS TGFFIN_AD_OBS" and
		// ",CAB.AD_OBS AS TGFCAB_AD_OBS", the same names addCamposAdicionaisTemplate gives the
		// report fields.
		final StringBuffer camposFin = new StringBuffer();
		final StringBuffer camposCab = new StringBuffer();
		
		final Map camposPorNomeFin = new HashMap();
		final Map camposPorNomeCab = new HashMap();
		
		// The maps serve as name sets per table; TGFFIN rows go to one map and every other table
		// to the other.
		iterateCamposAdicionais(new CamposAdicionaisIterator(){
			public void onNext(String nomeCampo, String tipo, String nomeTabela) throws Exception {
				if ("TGFFIN".equals(nomeTabela))
					camposPorNomeFin.put(nomeCampo, nomeCampo);
				else
					camposPorNomeCab.put(nomeCampo, nomeCampo);
			}
		});
		
		// Mesmo campo com o mesmo nome nas duas tabelas, às vezes ocorre.
		Iterator ite = camposPorNomeFin.keySet().iterator();
		while(ite.hasNext()){
			String nomeCampo = (String)ite.next();
			boolean possuiMesmoNomeNaCAB = camposPorNomeCab.containsKey(nomeCampo);
			camposFin.append(",").append("FIN.").append(nomeCampo);
			if (possuiMesmoNomeNaCAB)
				camposFin.append(" AS ").append("TGFFIN_").append(nomeCampo); // No caso de coincidir o nome com um campo da TGCAB, altera no SELECT o nome do campo para TGFFIN_NOME_CAMPO. Assim, a criação do campo é processada.
		}
		
		// Mesmo campo com o mesmo nome nas duas tabelas, às vezes ocorre.
		Iterator ite1 = camposPorNomeCab.keySet().iterator();
		while(ite1.hasNext()){
			String nomeCampo = (String)ite1.next();
			boolean possuiMesmoNomeNaFIN = camposPorNomeFin.containsKey(nomeCampo);
			camposCab.append(",").append("CAB.").append(nomeCampo);
			if (possuiMesmoNomeNaFIN)
				camposCab.append(" AS ").append("TGFCAB_").append(nomeCampo); // No caso de coincidir o nome com um campo da TGFFIN, altera no SELECT o nome do campo para TGFCAB_NOME_CAMPO. Assim, a criação do campo é processada.
		}
		
		StringUtils.replaceString("${campos.adicionais.tgfcab}", camposCab.toString(), sql, true);
		StringUtils.replaceString("${campos.adicionais.tgffin}", camposFin.toString(), sql, true);
	}

	/**
	 * Runs one union query per table, TGFCAB then TGFFIN. It returns additional, non-calculated
	 * fields from TDDCAM plus TSICOL columns not already listed there, reusing the statement with
	 * a new :CODTAB value.
	 */
	private static void iterateCamposAdicionais(CamposAdicionaisIterator iterator) throws Exception {
		NativeSql camposAdicionaisSql = null;
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		try {
			String[] tabelas = new String[]{"TGFCAB","TGFFIN"};
			camposAdicionaisSql = new NativeSql(jdbc);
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

			for (String nomeTabela: tabelas) {
				camposAdicionaisSql.setNamedParameter("CODTAB", nomeTabela);
				ResultSet rset = camposAdicionaisSql.executeQuery();
				while(rset.next()){
					iterator.onNext(rset.getString("COLUNA"), rset.getString("TIPO"), nomeTabela);
				}
			}
		} finally {
			NativeSql.releaseResources(camposAdicionaisSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * <b>NÃO UTILIZE DIRETAMENTE ESTE MÉTODO.</b> Inclui no template os campos adicionais de TGFCAB e TGFFIN.
	 * @param obj			Desenho principal do template.
	 * @throws Exception	Exceção caso algo ocorra durante este procedimento.
	 */
	public static void addCamposAdicionaisTemplate(final JasperDesign obj) throws Exception{
		// Adds one JRDesignField per additional field, typed by TIPCAMPO. Letters are tested in
		// order, so "T" matches the String group before the Timestamp group; unknown types become
		// Object.
		final Map camposFin = new HashMap();
		final Map camposCab = new HashMap();
		
		iterateCamposAdicionais(new CamposAdicionaisIterator(){
			public void onNext(String nome, String tipo, String nomeTabela) throws Exception {
				JRDesignField field = new JRDesignField();
				field.setName(nome);
				if ("I-G-F".indexOf(tipo) > -1)
					field.setValueClassName("java.math.BigDecimal");
				else if ("M-C-T-S".indexOf(tipo) > -1)
					field.setValueClassName("java.lang.String");
				else if ("D-T-H".indexOf(tipo) > -1)
					field.setValueClassName("java.sql.Timestamp");
				else
					field.setValueClassName("java.lang.Object");

				// NOME_TABELA and NOME_CAMPO record the origin and the final name, so a renamed
				// field still shows where it came from.
				field.getPropertiesMap().setProperty("NOME_TABELA", nomeTabela);
				if (nomeTabela.equalsIgnoreCase("TGFFIN"))
					camposFin.put(nome, field);
				else
					camposCab.put(nome, field);
			}
		});
		
		Iterator ite = camposFin.entrySet().iterator();
		while(ite.hasNext()){
			JRDesignField field = (JRDesignField)((Map.Entry)ite.next()).getValue();
			boolean possuiMesmoNomeNaCAB = camposCab.containsKey(field.getName());
			if (possuiMesmoNomeNaCAB)
				field.setName("TGFFIN_"+field.getName()); // No caso de coincidir o nome com um campo da TGCAB, modifica o nome do campo para TGFFIN_NOME_CAMPO. Assim, a criação do campo é processada. 
			field.getPropertiesMap().setProperty("NOME_CAMPO", field.getName());
			obj.addField(field);
		}
		
		Iterator ite1 = camposCab.entrySet().iterator();
		while(ite1.hasNext()){
			JRDesignField field = (JRDesignField)((Map.Entry)ite1.next()).getValue();
			boolean possuiMesmoNomeNaFIN = camposFin.containsKey(field.getName());
			if (possuiMesmoNomeNaFIN)
				field.setName("TGFCAB_"+field.getName()); // No caso de coincidir o nome com um campo da TGFFIN, modifica o nome do campo para TGFCAB_NOME_CAMPO. Assim, a criação do campo é processada.
			field.getPropertiesMap().setProperty("NOME_CAMPO", field.getName());
			obj.addField(field);
		}
	}

	/**
	 * Retorna o total de juros da duplicata.
	 *
	 * @param vlrDesdob
	 * @param taxaPerman
	 * @return
	 */
	public static String getTotDuplLiq(BigDecimal vlrDesdob, BigDecimal taxaPerman) {
		// Computes value times rate over 100, formatted like getJuroDia: 500.00 at 1% gives 5.00.
		final double taxa = (taxaPerman == null ? 0 : taxaPerman.doubleValue() / 100);
		final double vlrJuro = vlrDesdob.doubleValue() * taxa;
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(vlrJuro);
	}

	/**
	 * Retornando o Total da Duplicata a partir de um financeiro.
	 *
	 * @param conn
	 * @param nuFin
	 * @throws Exception
	 * @return
	 */
	public static BigDecimal getTotDupl(Connection conn, BigDecimal nuFin) throws Exception {
		// The net-value parameter decides which of the two totals the slip value uses.
		boolean isParamCalculaVlrLiqBoleto = (Boolean) MGECoreParameter.getParameter("fin.calcula.valor.liquido.boleta");
		return getTotDupl(conn, nuFin, isParamCalculaVlrLiqBoleto);
	}

	/**
	 * Retornando o Total da Duplicata a partir de um financeiro.
	 *
	 * @param conn
	 * @param nuFin
	 * @throws Exception
	 * @return Caso o parâmetro {@code isParamCalculaVlrLiqBoleto} esteja true, será calculado o total líquido da duplicata.
	 * Caso esteja false, soma os outros impostos ao total dos desdobramentos.
	 */
	public static BigDecimal getTotDupl(Connection conn, BigDecimal nuFin, boolean isParamCalculaVlrLiqBoleto) throws Exception {
		// Outside net mode: other non-monthly taxes plus VLRDESDOB, plus exchange variation when
		// the parameter in getTotVlrDesdobramento is on. For example, 12.50 + 1000.00 = 1012.50.
		if (isParamCalculaVlrLiqBoleto) {
			return getTotDuplLiquido(conn, nuFin);
		} else {
			return BigDecimal.valueOf(getOutrosImpostos(conn, nuFin)).add(getTotVlrDesdobramento(conn, nuFin));
		}
	}

	/**
	 * Retornando o Total de demais Juros a partir de um financeiro.
	 *
	 * @param conn
	 * @param nuFin
	 * @throws Exception
	 * @return
	 */
	public static BigDecimal getTotJuros(Connection conn, BigDecimal nuFin) throws Exception {

		// sensível ao valor líquido
		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta")) {
			return BigDecimal.ZERO;
		}

		// Net mode already includes interest in getTotDuplLiquido, so it returns zero there.
		// Otherwise it returns VLRJURO plus VLRJURONEGOC, or 0 when the title is missing.
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double totJuros = 0;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRJURO, VLRJURONEGOC");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			sqlPreparedStatement.setBigDecimal(1, nuFin);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				// a soma dos valores de juros
				totJuros = rset.getDouble("VLRJURO") + rset.getDouble("VLRJURONEGOC");
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}

		return BigDecimal.valueOf(totJuros);
	}

	/**
	 * Retornando o Total de Descontos a partir de um financeiro.
	 *
	 * @param conn
	 * @param nuFin
	 * @throws Exception
	 * @return
	 */
	public static BigDecimal getTotDescontos(Connection conn, BigDecimal nuFin) throws Exception {

		// sensível ao valor líquido
		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta")) {
			return BigDecimal.ZERO;
		}

		// Zero in net mode; otherwise VLRDESC, or 0 for a missing title.
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double totJuros = 0;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRDESC");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			sqlPreparedStatement.setBigDecimal(1, nuFin);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				// o valor do desconto
				totJuros = rset.getDouble("VLRDESC");
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}

		return BigDecimal.valueOf(totJuros);
	}

	/**
	 * Retornar o total de multa do titulo.
	 */
	public static BigDecimal getTotMultas(Connection conn, BigDecimal nuFin) throws Exception {
		// Zero in net mode; otherwise VLRMULTA plus VLRMULTANEGOC, with nulls counted as zero.
		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta")) {
			return BigDecimal.ZERO;
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		BigDecimal totMultas = BigDecimal.ZERO;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);

			sqlBuf.append(" SELECT VLRMULTA, VLRMULTANEGOC");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// Setando os parâmetros da consulta
			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {

				totMultas = totMultas.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTA"))).add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTANEGOC")));
			}
		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}
		}

		return totMultas;
	}

	/**
	 * Net mode returns the net total. Otherwise it returns the gross total plus the absolute
	 * VLRJURO, so 1000.00 with VLRJURO -15 gives 1015.00.
	 */
	public static BigDecimal getTotComJurl(Connection conn, BigDecimal nuFin) throws Exception {
		BigDecimal totDupl = getTotDupl(conn, nuFin);

		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta")) {
			return totDupl;
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double totJurl = 0;
		double totLiqComJuros = 0;

		try {
			StringBuffer sqlBuf = new StringBuffer(128);

			sqlBuf.append(" SELECT VLRJURO");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// Setando os param. de pesquisa.
			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				if (rset.getDouble("VLRJURO") < 0) {
					totJurl = rset.getDouble("VLRJURO") * -1;

				} else {
					totJurl = rset.getDouble("VLRJURO");
				}
			}
			totLiqComJuros = totDupl.doubleValue() + totJurl;

		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}
		}

		return BigDecimal.valueOf(totLiqComJuros);
	}

	/**
	 * Retorna o valor liquido do titulo.
	 */
	public static BigDecimal getTotDuplLiquido(Connection conn, BigDecimal nuFin) throws Exception {
		// Net value is gross minus deductions. Gross adds VLRDESDOB; fine and interest only when
		// their type is 1; card expenses; vendor; negotiated fine and interest; taxes; and
		// exchange variation. Deductions are discount; IRF, ISS and INSS only when retained "S";
		// card discount; and released fine and interest. With other fields zero, 1000 + 20
		// interest - 50 discount - 15 ISS = 955. A missing title gives 0.
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		BigDecimal vlrLiquido = BigDecimal.ZERO;
		BigDecimal vlrBruto = BigDecimal.ZERO;
		BigDecimal vlrDescontos = BigDecimal.ZERO;

		try {
			StringBuffer sqlBuf = new StringBuffer(128);

			sqlBuf.append(" SELECT VLRDESDOB, TIPMULTA, VLRMULTA, TIPJURO, VLRJURO, DESPCART, VLRVENDOR, VLRMULTANEGOC, VLRJURONEGOC");
			sqlBuf.append(" ,VLRVARCAMBIAL, VLRDESC, IRFRETIDO, VLRIRF, ISSRETIDO, VLRISS, INSSRETIDO, VLRINSS, CARTAODESC, VLRMULTALIB, VLRJUROLIB");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// Setando os parametros da consulta
			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {

				vlrBruto = vlrBruto.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"))).add((rset.getInt("TIPMULTA") == 1) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTA")) : BigDecimal.ZERO)
						.add((rset.getInt("TIPJURO") == 1) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRJURO")) : BigDecimal.ZERO).add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("DESPCART")))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRVENDOR"))).add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTANEGOC"))).add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRJURONEGOC")))
						.add(BigDecimalUtil.valueOf(getOutrosImpostos(conn, nuFin))).add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRVARCAMBIAL")))
						.add(BigDecimalUtil.valueOf(getOutrosImpostosMensais(conn, nuFin)));

				vlrDescontos = vlrDescontos.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESC"))).add("S".equals(rset.getString("IRFRETIDO")) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRIRF")) : BigDecimal.ZERO)
						.add("S".equals(rset.getString("ISSRETIDO")) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRISS")) : BigDecimal.ZERO)
						.add("S".equals(rset.getString("INSSRETIDO")) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRINSS")) : BigDecimal.ZERO)
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CARTAODESC"))).add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTALIB"))).add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRJUROLIB")));

			}

			vlrLiquido = vlrBruto.subtract(vlrDescontos);

		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}
		}

		return vlrLiquido;
	}

	/**
	 * Sums VALOR times TIPIMP from TGFIMF for the title, limited to taxes with CALCBASEMENSAL 'S'
	 * (mensal) or to the others. No rows give a NULL sum, which reads as 0.
	 */
	private static double getOutrosImpostos(Connection conn, BigDecimal nuFin, boolean mensal) throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double outrosImpostos = 0;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT SUM(VALOR * TIPIMP) AS VALOR");
			sqlBuf.append(" FROM TGFIMF");
			sqlBuf.append(" WHERE NUFIN = ? AND");
			if (mensal) {
				sqlBuf.append(" CODIMP IN ");
			} else {
				sqlBuf.append(" CODIMP NOT IN ");
			}
			sqlBuf.append("(SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S')");
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// Setando os parametros da consulta
			sqlPreparedStatement.setBigDecimal(1, nuFin);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				outrosImpostos = rset.getDouble("VALOR");

			}
		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}
		}

		return outrosImpostos;
	}

	private static double getOutrosImpostos(Connection conn, BigDecimal nuFin) throws Exception {
		return getOutrosImpostos(conn, nuFin, false);
	}

	private static double getOutrosImpostosMensais(Connection conn, BigDecimal nuFin) throws Exception {
		return getOutrosImpostos(conn, nuFin, true);
	}

	/**
	 * Retorna o total do desdobramento.
	 */
	private static BigDecimal getTotVlrDesdobramento(Connection conn, BigDecimal nuFin) throws Exception {

		// Returns VLRDESDOB, plus VLRVARCAMBIAL when the usaMeldariaCivil parameter is on; 0 for a
		// missing title.
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double totDuplicata = 0;
		final boolean usaMeldariaCivil = (Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");

		try {
			StringBuffer sqlBuf = new StringBuffer(128);

			sqlBuf.append(" SELECT VLRDESDOB, VLRVARCAMBIAL");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ? ");
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// Setando os parametros da consulta
			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				totDuplicata = rset.getDouble("VLRDESDOB");
				if (usaMeldariaCivil) {
					totDuplicata += rset.getDouble("VLRVARCAMBIAL");
				}
			}
		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}
		}
		return BigDecimal.valueOf(totDuplicata);
	}

	/**
	 * Metodo responsavel por buscar titulos vencidos de um parceiro
	 * 
	 * @param row
	 * @param jdbc
	 * @throws Exception
	 */
	private void buscaTitulosVencidos(Map<String, Object> row, JdbcWrapper jdbc) throws Exception {
		// Fills the overdue fields of one slip row while the report reads it: count, total and a
		// list such as "2-Março/<ano>,1-Abril/<ano>" of open receivables due before today, split
		// into two 190-character halves.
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
				// Expects ANOMES as text, with the year in the first four characters and the month
				// in the next two.
				int mes = Integer.valueOf(rset.getString("ANOMES").substring(4, 6));
				String ano = rset.getString("ANOMES").substring(0, 4);
				qtdeTitulo += rset.getInt("QTDE");
				curTotalVenc = curTotalVenc + rset.getDouble("TOTAL");
				if (mesesBuf.length() > 0) {
					mesesBuf.append(',');
				}
				mesesBuf.append(rset.getInt("QTDE")).append("-").append(getMesExtenso(mes)).append("/").append(ano);
			}

			// The list is padded to 380 before cutting, so both substrings have their full length.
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
	 * Metodo responsavel para retornar o nome do mes
	 * 
	 * @param mes
	 * @return mesExtenso
	 */

	private String getMesExtenso(int mes) {
		// Returns the Portuguese month name for 1 to 12; any other number gives "".
		String mesExt = "";
		if (mes == 1) {
			mesExt = "Janeiro";
		}
		if (mes == 2) {
			mesExt = "Fevereiro";
		}
		if (mes == 3) {
			mesExt = "Mar\u00e7o";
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
	 * Compiles the filter only in contact-filter mode, with a filter element that has an
	 * expression. Otherwise it returns null, which makes buildEmailContatosUsaFiltro throw.
	 */
	private EntityDAO.CompiledCriteria buildFilterContato() throws Exception {
		EntityDAO.CompiledCriteria compiledFilter = null;
		if ("EMAIL_CONTATO_USAFILTRO".equalsIgnoreCase(configBoleto.getTipoEnvioContatoParceiro()) && configBoleto.personalizedFilter != null) {
			String filterExpression = XMLUtils.getContentChildAsString(configBoleto.personalizedFilter, "expression");
			if (filterExpression != null) {
				Collection<Object> parameters = ParameterUtils.processParameters(configBoleto.personalizedFilter.getChild("parameters"));

				Map manualAlias = new HashMap();
				compiledFilter = dwfEntityFacade.getDAOInstance("Contato").buildCompiledCriteria(filterExpression, manualAlias, parameters.toArray());
			}
		}
		return compiledFilter;

	}

	/**
	 * Registered as instance functions of the e-mail template environment, so a model can test
	 * which attachment names exist.
	 */
	public static class AnexosFunctions{
		Collection porNome;
		public AnexosFunctions(Collection c) {
			this.porNome = c;
		}
		
		/**
		 * Case-insensitive name test. A trailing "%" turns it into a prefix test, so "Boleto%"
		 * matches "Boleto_1.pdf", while "Boleto" matches only that exact name.
		 */
		public boolean TEM_ANEXO(String nome) {
			boolean startsWith = false;
			if (nome.endsWith("%")) {
				startsWith = true;
				nome = nome.substring(0, nome.length() - 1);
			}
			for (Iterator ite = porNome.iterator(); ite.hasNext();) {
				String itemNome = (String) ite.next();
				if (startsWith) {
					if (nome.length() <= itemNome.length()) {
						if (itemNome.substring(0, nome.length()).equalsIgnoreCase(
								nome)) {
							return true;
						}
					}
				} else {
					if (itemNome.equalsIgnoreCase(nome)) {
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Queues one message per partner bundle. It resolves recipients, stores each PDF as
	 * AnexoMensagem, picks the model and SMTP from the company or a procedure and renders subject
	 * and body. It then creates the queue row, extra recipients, attachment links and EmailBoletos
	 * links, and returns true when at least one message was queued.
	 */
	private boolean enviarEmails(Map<Object, BoletosAnexo> anexosParceiro) throws Exception {
		boolean temAlgumEnvioEmail = false;
		if (anexosParceiro.isEmpty()) {
			return temAlgumEnvioEmail;
		}

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			emailsNaoEnviados.clear();
			Iterator<?> ite = anexosParceiro.entrySet().iterator();
			while (ite.hasNext()) {
				Entry<?, ?> entry = (Entry<?, ?>) ite.next();
				Object chave = entry.getKey();
				BigDecimal codParc = (BigDecimal) chave;
				
				DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });

				BoletosAnexo anexos = (BoletosAnexo) entry.getValue();
				
				DynamicVO filaVO;
				String emailDestinatario = null;
				// Contatos que vao receber o email
				Collection<String> emailsContatosDestinatarios = new ArrayList<String>();

				// The partner's own address is used only when the configuration enables it and the
				// field is not blank.
				if (configBoleto.isEnviarEmailParceiro() && StringUtils.getEmptyAsNull(parcVO.asString("EMAIL")) != null) {
					emailDestinatario = parcVO.asString("EMAIL").trim();
				}
				
				/*
				 * Contatos do parceiro conforme o tipo de envio configurado
				 */
				if (StringUtils.getEmptyAsNull(configBoleto.getTipoEnvioContatoParceiro()) != null) {
					if ("EMAIL_CONTATO_USAFILTRO".equalsIgnoreCase(configBoleto.getTipoEnvioContatoParceiro())) {
						emailsContatosDestinatarios.addAll(buildEmailContatosUsaFiltro(codParc, jdbcWrapper));
					} else {
						emailsContatosDestinatarios.addAll(getEmailsContatosRecebemBoleto(parcVO));
					}
				}
				
				// A partner without any recipient is recorded and skipped before any attachment is
				// stored, unless destinatariosCompensacao is set.
				if (!configBoleto.isDestinatariosCompensacao() && emailDestinatario == null && emailsContatosDestinatarios.isEmpty()) {
					emailsNaoEnviados.add(parcVO);
					continue;
				}

				// Slip files are numbered per partner, "Boleto_1.pdf", "Boleto_2.pdf" and so on,
				// with the report prefix replacing "Boleto" when one exists.
				int count = 1;
				Collection<BigDecimal> anexosEmail = new ArrayList<BigDecimal>();
				Iterator<?> iteAnexo = anexos.getBoletos().iterator();
				while (iteAnexo.hasNext()) {
					byte[] anexo = (byte[]) (byte[]) iteAnexo.next();
					
					String prefixo = StringUtils.getNullAsEmpty(anexos.getPrefixoBoletoAnexo());
					if(prefixo.length()==0)
						prefixo = "Boleto";

					DynamicVO anexoMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
					String nomeArq = prefixo + "_"+ (count) + ".pdf";
					anexoMsgVO.setProperty("NOMEARQUIVO", nomeArq);
					anexoMsgVO.setProperty("TIPO", "application/pdf");
					anexoMsgVO.setProperty("ANEXO", anexo);
					
					PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
					anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();
					count += 1;
					anexosEmail.add(anexoMsgVO.asBigDecimal("NUANEXO"));
				}
				
				
				Iterator<NotaImpressa> iteNota = anexos.getNotas().iterator();
				while (iteNota.hasNext()) {
					NotaImpressa anexo = iteNota.next();

					DynamicVO anexoMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
					
					String nomeArq = null;
					
					// Note files are named "<prefix>_<number>.pdf" or "Nota_fiscal_<number>.pdf".
					if (anexo.prefixoAnexo != null)
						nomeArq = anexo.prefixoAnexo + "_" + anexo.numeroNota +".pdf";
					else
						nomeArq = "Nota_fiscal_" + anexo.numeroNota +".pdf";
					
					anexoMsgVO.setProperty("NOMEARQUIVO", nomeArq);
					anexoMsgVO.setProperty("TIPO", "application/pdf");
					anexoMsgVO.setProperty("ANEXO", anexo.pdf);

					PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
					anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();
					anexosEmail.add(anexoMsgVO.asBigDecimal("NUANEXO"));
				}
				
				// Outros relatorios
				Iterator iteOutros = anexos.getOutrosRelatorios().entrySet().iterator();
				while (iteOutros.hasNext()) {
					Entry item = (Entry) iteOutros.next();
					// Other reports keep their map key as the file name, e.g.
					// "Recibo_Entrega_123.pdf".
					String nomeArq = item.getKey()+".pdf";
					byte[] anexo = (byte[]) (byte[]) item.getValue();

					DynamicVO anexoMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
					anexoMsgVO.setProperty("NOMEARQUIVO", nomeArq);
					anexoMsgVO.setProperty("TIPO", "application/pdf");
					anexoMsgVO.setProperty("ANEXO", anexo);

					PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
					anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();
					anexosEmail.add(anexoMsgVO.asBigDecimal("NUANEXO"));
				}

				/*
				 * Para boleto eh necessario encontrar o modelo de email na empresa
				 */
				String modeloEMail = null;
				BigDecimal codSMTP = null;
				// A company without an EmpresaFinanceiro record leaves model and SMTP null, which
				// selects the plain default text.
				try {
					DynamicVO empresaVO = (DynamicVO) dwfEntityFacade
							.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", anexos.getCodEmp());

					modeloEMail = empresaVO.asString("ARQMODBOLETO");
					codSMTP = empresaVO.asBigDecimal("CODSMTP");
				} catch (FinderException e) {}

				// A configured procedure receives the first NUFIN of the bundle and may replace
				// model and SMTP, but only when it returns both. Any failure becomes an error
				// naming the procedure.
				String nomeProcConfigBoletoSmtp = StringUtils
						.getNullAsEmpty(MGECoreParameter.getParameter("mge.nome.procedure.configura.smtp.boleto"));
				String nufinBoletoProcedure = "";

				for (Map<String, Object> linha : anexos.getDados()) {
					if (nufinBoletoProcedure.isEmpty()) {
						nufinBoletoProcedure = ((BigDecimal) linha.get("NUFIN")).toString();
						break;
					}
				}

				if (!StringUtils.isEmpty(nomeProcConfigBoletoSmtp) && !StringUtils.isEmpty(nufinBoletoProcedure)) {
					ProcedureCaller procCaller = new ProcedureCaller(nomeProcConfigBoletoSmtp);
					procCaller.addInputParameter(nufinBoletoProcedure);
					procCaller.addOutputParameter(Types.VARCHAR, "ARQMODBOLETO");
					procCaller.addOutputParameter(Types.DECIMAL, "CODSMTP");
					try {
						procCaller.execute(jdbcWrapper.getConnection());
						if (!StringUtils.isEmpty(procCaller.resultAsString("ARQMODBOLETO")) && !BigDecimalUtil.isEmpty(procCaller.resultAsBigDecimal("CODSMTP"))) {
							modeloEMail = StringUtils.getEmptyAsNull(procCaller.resultAsString("ARQMODBOLETO"));
							codSMTP = procCaller.resultAsBigDecimal("CODSMTP");
						}
						nufinBoletoProcedure = "";
					} catch (Exception e) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01402",
								new Exception("Verifique a Procedure " + nomeProcConfigBoletoSmtp + "."));
					}
				}

				String assunto;
				String mensagem;
				/* Quando nao houver modelo de email */
				if (modeloEMail == null) {
					assunto = "Boleto(s) Sistema Gestor";
					// Data atual formatada para a mensagem
					SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					String strDataAgora = dtFormat.format(new Timestamp(System.currentTimeMillis()));
			
					StringBuffer mensagemBuff = new StringBuffer();
					mensagemBuff.append("Em anexo consta o(s) boleto(s)");
					mensagemBuff.append(" em formato pdf gerado em ");
					mensagemBuff.append(strDataAgora);
					mensagemBuff.append(".\n\nEsta é uma mensagem automática, favor não respondê-la.");
					mensagem = mensagemBuff.toString();				
				} else {		
					// Template path: attachment names feed TEM_ANEXO, the environment is built
					// from the bundle rows, and the first slip's fields are exposed as single
					// variables, so BOLETOS must hold at least one entry.
					Collection anexosPorNome = new ArrayList();
					Iterator ite2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
								"AnexoMensagem",
								"$IN{this.NUANEXO}IN$ inCollection[]",
								new Object[]{ anexosEmail })).iterator();
				    while (ite2.hasNext()){
				    	DynamicVO aneVO = (DynamicVO) ite2.next();
				    	anexosPorNome.add(aneVO.asString("NOMEARQUIVO"));
				    }

				    AnexosFunctions af = new AnexosFunctions(anexosPorNome);
					AmbienteImpressaoBoletoHelper ambienteImpressao = AmbienteImpressaoBoletoHelper.build(anexos.getDados());
					ambienteImpressao.getEnvironment().addInstanceFunctions(af);
					ambienteImpressao.getEnvironment().putVariable("nomeParc", parcVO.asString("NOMEPARC"));
					ambienteImpressao.getEnvironment().putVariable("razaoSocial", parcVO.asString("RAZAOSOCIAL"));
					// Disponibiliza as variaveis do primeiro boleto para o modelo do email
					Map<String, Object> mapaBoletos = ambienteImpressao.getEnvironment().getVariables();
					ArrayList<Map<String,Object>> boletos = (ArrayList<Map<String, Object>>) mapaBoletos.get("BOLETOS");
					ambienteImpressao.getEnvironment().putVariable("codParc", boletos.get(0).get("codParc"));
					ambienteImpressao.getEnvironment().putVariable("vlrLiq", boletos.get(0).get("vlrLiq"));
					ambienteImpressao.getEnvironment().putVariable("dtVenc", boletos.get(0).get("dtVenc"));
					ambienteImpressao.getEnvironment().putVariable("dtNeg", boletos.get(0).get("dtNeg"));
					ambienteImpressao.getEnvironment().putVariable("nuFin", boletos.get(0).get("nuFin"));
					ambienteImpressao.getEnvironment().putVariable("obs", boletos.get(0).get("obs"));
					EMailProcessor eMailProcessor = new EMailProcessor(ambienteImpressao.getEnvironment());
					EMailProcessor.Message msgProcessada = eMailProcessor.process(modeloEMail);
					assunto = msgProcessada.getSubject();
					mensagem = msgProcessada.getBody();
					
					// Inline images produced by the template are saved as attachments with their
					// CID and linked to the message like the PDFs.
					if (msgProcessada.getImages() != null) {
						for (Entry<String, EMailProcessor.Attachment> img : msgProcessada.getImages().entrySet()) {
							DynamicVO anexoMsgVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
							EMailProcessor.Attachment attachment = img.getValue();
							anexoMsgVO.setProperty("NOMEARQUIVO", attachment.getFileName());
							anexoMsgVO.setProperty("ANEXO", attachment.getData());
							anexoMsgVO.setProperty("TIPO", attachment.getMimeType());
							anexoMsgVO.setProperty("CID", img.getKey());
							PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
							anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();

							BigDecimal nuAnexo = anexoMsgVO.asBigDecimal("NUANEXO");
							anexosEmail.add(nuAnexo);
						}
					}										
				}
				
				// In this mode the configured recipients are used. Without them, a comma list is
				// built from the partner address and the flagged contacts, without duplicates or
				// blanks. buf.toString() is never null, so this path always queues.
				if (configBoleto.isDestinatariosCompensacao()) {
					// usa os destinatarios configurados; sem eles, o email do parceiro e dos contatos
					emailDestinatario = configBoleto.destinatarios;		
					if (emailDestinatario == null) {
						Collection<String> listaEmail = new LinkedHashSet<String>();
						listaEmail.add(parcVO.asString("EMAIL"));
						listaEmail.addAll(getEmailsContatosRecebemBoleto(parcVO));
						
						StringBuffer buf = new StringBuffer();
						for (String e : listaEmail){
							e = StringUtils.getEmptyAsNull(e);
							if (e != null){
								if (buf.length() > 0)
									buf.append(",");
								buf.append(e);
							}
						}
						emailDestinatario = buf.toString();		
					}
				}

				// The queue row holds one address: the resolved partner address, or else the first
				// contact, which is removed so the rest become extra recipients. Contacts a, b and
				// c give EMAIL a and extra rows b and c.
				if (emailDestinatario != null || !emailsContatosDestinatarios.isEmpty()) {
					filaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
					if (emailDestinatario != null){
						filaVO.setProperty("EMAIL", emailDestinatario);
					}
					else{
						if (emailsContatosDestinatarios.isEmpty()){
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01403", new Exception("Não foi possível resolver os destinatários"));
						}
						else{
							Iterator iteContatos = emailsContatosDestinatarios.iterator();
							filaVO.setProperty("EMAIL", iteContatos.next());
							iteContatos.remove();
						}
					}
					filaVO.setProperty("CODCON", BigDecimal.ZERO);

					filaVO.setProperty("CODMSG", null);
					filaVO.setProperty("STATUS", "Pendente");			
					filaVO.setProperty("TIPOENVIO", "E");
					// The message is queued as pending, with up to three sending attempts and
					// document type "B".
					filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
					filaVO.setProperty("ASSUNTO", assunto);
					filaVO.setProperty("TIPODOC", "B");
					filaVO.setProperty("CODSMTP", codSMTP);
					// Encoding to ISO-8859-1 and decoding back replaces characters outside that
					// charset with "?".
					filaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
					
					/* Fixa o mime pra enviar como HTML */
					if (modeloEMail != null) {
						filaVO.setProperty("MIMETYPE", "text/html");
					}

					PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
					filaVO = (DynamicVO) filaEntity.getValueObject();
					BigDecimal codFila = filaVO.asBigDecimal("CODFILA");
					
					if (!emailsContatosDestinatarios.isEmpty()) {
						for (String email : emailsContatosDestinatarios) {
							DynamicVO emailContatoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
							emailContatoVO.setProperty("CODFILA", codFila);
							emailContatoVO.setProperty("EMAIL", email);
							dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailContatoVO);
						}
					}					
					Iterator<?> iteAnexosEmail = anexosEmail.iterator();
					
					while (iteAnexosEmail.hasNext()) {
						BigDecimal anexoEmail = (BigDecimal) iteAnexosEmail.next();
						DynamicVO anexoPorMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
						anexoPorMsgVO.setProperty("CODFILA", codFila);
						anexoPorMsgVO.setProperty("NUANEXO", anexoEmail);
						dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
					}
					
					/*
					 * Insere os boletos na tabela de controle de boletos acessados e
					 * envio de e-mail
					 */
					for (Map<String, Object> linha : anexos.getDados()) {
						BigDecimal nuFin = (BigDecimal) linha.get("NUFIN");
						DynamicVO ligacaoFinanceiroEmailVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EmailBoletos");
						ligacaoFinanceiroEmailVO.setProperty("CODFILA", codFila);						
						ligacaoFinanceiroEmailVO.setProperty("NUFIN", nuFin);
						dwfEntityFacade.createEntity("EmailBoletos", (EntityVO) ligacaoFinanceiroEmailVO);					
					}					
					qtdEmailEnviados++;
					temAlgumEnvioEmail = true;
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return temAlgumEnvioEmail;
	}

	/**
	 * DSCollection calls this after each row advance, before Jasper reads the row's fields.
	 */
	private interface DatasourceIterationListener {
		/**
		 * Chamado imediatamente ap\u00f3s o DSCollection avan\u00e7ar para a pr\u00f3xima linha
		 * 
		 * @param currentRow
		 *            linha retornada pelo iterator.next()
		 * @throws Exception
		 */
		void onNext(Map<String, Object> currentRow) throws Exception;
	}

	  /**
	   * Recupera todos os contatos habilitados a receber boleto por e-mail
	   * 
	   * @param parceiroVO
	   * @return Lista de e-mails de contatos a receber boleto
	   */
	  private Collection<String> getEmailsContatosRecebemBoleto(DynamicVO parceiroVO)
	  {
	    // Collects the addresses of contacts that have an address, ATIVO "S" and RECEBEBOLETOEMAIL
	    // "S".
	    Collection<DynamicVO> contatos = parceiroVO.asCollection("Contato");
	    Collection<String> emailsCotantosRecebemBoleto = new ArrayList<String>();
	    
	    Iterator<DynamicVO> iteCtt = contatos.iterator();
	    DynamicVO contatoVO;
	    while (iteCtt.hasNext())
	    {
	      contatoVO = iteCtt.next();
	      if ((StringUtils.getEmptyAsNull(contatoVO.asString("EMAIL")) != null) &&
	        ("S".equals(contatoVO.asString("ATIVO"))) && ("S".equals(contatoVO.asString("RECEBEBOLETOEMAIL")))) {
	        emailsCotantosRecebemBoleto.add(contatoVO.asString("EMAIL"));
	      }
	    }
	    return emailsCotantosRecebemBoleto;
	  }

	  /**
	   * Queries TGFCTT for active contacts of the partner that have an address, adding the
	   * compiled filter's FROM and WHERE. Parameters are bound with CODPARC first, then the
	   * filter's own, in order.
	   */
	  private Collection<String> buildEmailContatosUsaFiltro(BigDecimal codParc, JdbcWrapper jdbcWrapper)
	    throws Exception
	  {
	    Collection<String> listaDestinatarios = new ArrayList<String>();
	    
	    EntityDAO.CompiledCriteria criteriaContato = buildFilterContato();
	    
	    String from = null;
	    String where = null;
	    if (criteriaContato != null)
	    {
	      from = StringUtils.getEmptyAsNull(criteriaContato.getFrom());
	      where = StringUtils.getEmptyAsNull(criteriaContato.getWhere());
	    }
	    
	    // A filter without a WHERE part is an error, not an unfiltered query.
	    if (StringUtils.getEmptyAsNull(where) == null) {
	      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01404", new Exception("Filtro para contatos vazio ou n\u00e3o informado."));
	    }
	    Collection<Object> params = new ArrayList();
	    StringBuffer sql = new StringBuffer();
	    sql.append(" SELECT EMAIL FROM TGFCTT  ");
	    if (from != null) {
	      sql.append(from);
	    }
	    sql.append("WHERE CODPARC = ? ");
	    params.add(codParc);
	    sql.append("AND ATIVO = 'S'  ");
	    sql.append("AND EMAIL IS NOT NULL ");
	    if (where != null)
	    {
	      sql.append(" AND " + where);
	      params.addAll(criteriaContato.getParams());
	    }
	    PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
	    
	    int index = 1;
	    for (Iterator iteParams = params.iterator(); iteParams.hasNext();)
	    {
	      Object param = iteParams.next();
	      pstm.setObject(index++, param);
	    }
	    ResultSet rs = pstm.executeQuery();
	    while (rs.next()) {
	      if (StringUtils.getEmptyAsNull(rs.getString("EMAIL")) != null) {
	        listaDestinatarios.add(rs.getString("EMAIL"));
	      }
	    }
	    return listaDestinatarios;
	  }

	  private JasperPrint gerarJasperPrint(Collection<Map<String, Object>> boletos)
	    throws Exception
	  {
	    return gerarJasperPrint(boletos, contaBancariaVO);
	  }

	  private JasperPrint gerarJasperPrint(Collection<Map<String, Object>> boletos, DynamicVO contaBancariaVO)
	    throws Exception
	  {
	    return gerarJasperPrint(boletos, contaBancariaVO, null);
	  }

	  /**
	   * Picks the report and fills it. Pix slips and plain runs (no per-title account, no PDF
	   * preview, no model by account) use codigoRelatorio; the rest use the account's slip model
	   * through the queue.
	   */
	  private JasperPrint gerarJasperPrint(Collection<Map<String, Object>> boletos, DynamicVO contaBancariaVO, String tipoBol)
	    throws Exception
	  {
	    if (configBoleto == null) {
	      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01405", new Exception("Erro Interno! Configura\u00e7\u00e3o Boleto nula!"));
	    }
	    if (boletos == null) {
	      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01406", new Exception("Erro Interno! Cole\u00e7\u00e3o boletos nulo!"));
	    }
	    InfoImpressaoJRXML infoImpressao = null;
	    if (("I".equals(tipoBol)) || ((!configBoleto.usaContaBcoFinanceiros) && (!configBoleto.visualizaPDFBoleto) && (!configBoleto.isReimpressaoPeloModeloDaConta()))) {
	      infoImpressao = (InfoImpressaoJRXML)ImpressaoUtils.getInfoImpressaoJRXML(configBoleto.codigoRelatorio, "PADRAO", "I");
	    } else {
	      infoImpressao = (InfoImpressaoJRXML)ImpressaoUtils.getInfoImpressaoModeloBoleto(dwfEntityFacade, contaBancariaVO, filaImpressaoVO, true);
	    }
	    if (infoImpressao == null) {
	      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01407", new Exception("Informa\u00e7\u00f5es do relat\u00f3rio de impress\u00e3o n\u00e3o encontradas"));
	    }
	    JdbcWrapper jdbcWrapper = null;
	    JasperPrint jasperPrint = null;
	    try
	    {
	      jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
	      jdbcWrapper.openSession();
	      
	      // Field values come straight from the maps, so report field names must equal the map
	      // keys.
	      JRDataSource boletoDS = new DSCollection(boletos);
	      
	      Map<String, Object> parameters = buildMapParameters(jdbcWrapper.getConnection());
	      
	      // The listener adds the overdue summary to each row as Jasper reads it. It uses this
	      // same connection, which stays open until buildJasperPrint returns.
	      if (configBoleto.gerarVarTitVencidos) {
	        JdbcWrapper jdbc = jdbcWrapper;
	        ((DSCollection)boletoDS).setDatasourceIterationListener(new BoletoHelper.DatasourceIterationListener()
	        {
	          public void onNext(Map<String, Object> row)
	            throws Exception
	          {
	            buscaTitulosVencidos(row, jdbc);
	          }
	        });
	      }
	      Report modeloImpressao = ReportManager.getInstance().getReport(infoImpressao.getRelatorio(), dwfEntityFacade, "BL");
	      
	      jasperPrint = modeloImpressao.buildJasperPrint(parameters, boletoDS);
	    }
	    finally
	    {
	      JdbcWrapper.closeSession(jdbcWrapper);
	    }
	    return jasperPrint;
	  }

	  /**
	   * Order of choice: VendaMais, then rápido on "R"/"R" accounts, then model by account (one
	   * report per account, pages merged), else the default report. The first two also store the
	   * bytes in boletosPDF.
	   */
	  private byte[] gerarPdf(Collection<Map<String, Object>> boletos)
	    throws Exception
	  {
	    if (isBoletoVendaMais)
	    {
	      return boletosPDF = VendaMaisHelper.getPdfBoletoVendaMais(boletos);
	    }
	    if ((contaBancariaVO != null) && ("R".equals(contaBancariaVO.asString("TIPOBOLETO"))) && ("R".equals(contaBancariaVO.asString("TIPOAPIBOLETO")))) {
	      if ("C".equals(this.configBoleto.getFormatoImpressao())) {
	        return boletosPDF = BoletoRapidoHelper.getPdfBoletoRapido(boletos, contaBancariaVO, "carne");
	      }
	      return boletosPDF = BoletoRapidoHelper.getPdfBoletoRapido(boletos, contaBancariaVO, "simples");
	    }
	    if ((this.configBoleto != null) && (this.configBoleto.isReimpressaoPeloModeloDaConta()))
	    {
	      Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = getBoletosAgrupadosPorConta(boletos);
	      JasperPrint jasperPrint = null;
	      for (BigDecimal conta : agrupamento.keySet())
	      {
	        for (Map<String, Object> boleto : agrupamento.get(conta)) {
	          boleto.put("CODCTABCOINT", conta);
	        }
	        if (jasperPrint == null)
	        {
	          jasperPrint = gerarJasperPrint((Collection)agrupamento.get(conta), getContaVo(conta));
	        }
	        else
	        {
	          ArrayList<JRPrintPage> list = (ArrayList)gerarJasperPrint((Collection)agrupamento.get(conta), getContaVo(conta)).getPages();
	          for (int j = 0; j < list.size(); j++) {
	            jasperPrint.addPage((JRPrintPage)list.get(j));
	          }
	        }
	      }
	      return JasperExportManager.exportReportToPdf(jasperPrint);
	    }
	    JasperPrint jasperPrint = gerarJasperPrint(boletos);
	    return JasperExportManager.exportReportToPdf(jasperPrint);
	  }

	  private void imprimirBoleto(Collection<Map<String, Object>> boletos, BigDecimal codEmp)
	    throws Exception
	  {
	    imprimirBoleto(boletos, codEmp, contaBancariaVO);
	  }

	  /**
	   * Prints one slip set. It picks the report for "A" slips, replaces the previous print
	   * attachment of the first title and stores the new content. It sends the job to PrintManager
	   * and then, if that fails, to the server printer; jobs still unprinted while the print
	   * service is inactive become pending requests.
	   */
	  private void imprimirBoleto(Collection<Map<String, Object>> boletos, BigDecimal codEmp, DynamicVO contaBancariaVO)
	    throws Exception
	  {
	    if (boletos.isEmpty()) {
	      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01408", new Exception("Erro interno: N\u00e3o existem boletos para imprimir!"));
	    }
	    InfoImpressao infoImpressao = null;
	    

	    // Same rule as in gerarBoleto: "I" for Pix accounts, "R" only for "R"/"R" accounts,
	    // otherwise "A". Only "A" loads a report description and a printer.
	    String tipoBol = "A";
	    if ((contaBancariaVO != null) && (contaBancariaVO.getProperty("TIPOBOLETO") != null) && ("I".indexOf(contaBancariaVO.getProperty("TIPOBOLETO").toString()) > -1)) {
	      tipoBol = contaBancariaVO.getProperty("TIPOBOLETO").toString();
	    } else if ((contaBancariaVO != null) && ("R".equals(contaBancariaVO.asString("TIPOBOLETO"))) && ("R".equals(contaBancariaVO.asString("TIPOAPIBOLETO")))) {
	      tipoBol = "R";
	    }
	    if ("A".equals(tipoBol)) {
	      if ((!configBoleto.usaContaBcoFinanceiros) && (!configBoleto.isReimpressaoPeloModeloDaConta())) {
	        infoImpressao = ImpressaoUtils.getInfoImpressaoJRXML(configBoleto.codigoRelatorio, "PADRAO", "I");
	      } else {
	        infoImpressao = ImpressaoUtils.getInfoImpressaoModeloBoleto(dwfEntityFacade, contaBancariaVO, filaImpressaoVO, true);
	      }
	    }
	    Map<String, Object> currentRow = (Map)boletos.iterator().next();
	    
	    // The first slip's NUFIN keys the stored attachment and names the job.
	    BigDecimal codAta = (BigDecimal)currentRow.get("NUFIN");
	    
	    // Removing the old attachment first keeps one print attachment per title and description.
	    dwfEntityFacade.removeByCriteria(new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO = ? AND this.DESCRICAO = ?", new Object[] { codAta, "I", infoImpressao != null ? infoImpressao.getDescricao() : "Impress\u00e3o boletoRapido" }));
	    
	    JasperPrint jasperPrint = null;
	    byte[] serializedObj = null;
	    byte[] conteudo = null;
	    boolean isPjb = false;
	    if (isBoletoVendaMais)
	    {
	      serializedObj = VendaMaisHelper.getPdfBoletoVendaMais(boletos);
	      conteudo = serializedObj;
	      System.out.println(Arrays.toString(conteudo));
	    }
	    else if ("R".equals(tipoBol))
	    {
	      isPjb = true;
	      if ("C".equals(this.configBoleto.getFormatoImpressao())) {
	        serializedObj = boletosPDF = BoletoRapidoHelper.getPdfBoletoRapido(boletos, contaBancariaVO, "carne");
	      } else {
	        serializedObj = boletosPDF = BoletoRapidoHelper.getPdfBoletoRapido(boletos, contaBancariaVO, "simples");
	      }
	      conteudo = serializedObj;
	    }
	    else if ("I".equals(tipoBol))
	    {
	      // Jasper slips store the serialized JasperPrint and send converted bytes; VendaMais and
	      // rápido slips store and send the PDF itself.
	      jasperPrint = gerarJasperPrint(boletos, contaBancariaVO, tipoBol);
	      serializedObj = ObjectSerializer.getByteArray(jasperPrint);
	      conteudo = (byte[])PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
	    }
	    else
	    {
	      jasperPrint = gerarJasperPrint(boletos, contaBancariaVO);
	      serializedObj = ObjectSerializer.getByteArray(jasperPrint);
	      conteudo = (byte[])PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
	    }
	    DynamicVO anexoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Anexo");
	    anexoVO.setProperty("TIPO", "I");
	    anexoVO.setProperty("CODATA", codAta);
	    anexoVO.setProperty("DESCRICAO", infoImpressao != null ? infoImpressao.getDescricao() : "Impress\u00e3o boletoRapido");
	    anexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
	    anexoVO.setProperty("CONTEUDO", serializedObj);
	    anexoVO.setProperty("ARQUIVO", infoImpressao != null ? infoImpressao.getImpressora() : "Impress\u00e3o boletoRapido");
	    anexoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
	    dwfEntityFacade.createEntity("Anexo", (EntityVO)anexoVO);
	    
	    boolean imprimiu = false;
	    
	    String localPrinterName = infoImpressao != null ? infoImpressao.getImpressora() : "Impress\u00e3o boletoRapido";
	    PrintManager printManager = PrintManager.getInstance();
	    BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
	    String userName = AuthenticationInfo.getCurrent().getName();
	    // Without report info, as for rápido and VendaMais slips, one copy goes to a printer named
	    // by the placeholder text.
	    int copies = infoImpressao != null ? infoImpressao.getNumeroCopias() : 1;
	    String jobDescription = "Boleto " + codAta.toString();
	    
	    PrintInfo printInfo = null;
	    if ((isPjb) || (isBoletoVendaMais)) {
	      printInfo = new PrintInfo(conteudo, DocTaste.PDF, DocType.BOLETO, localPrinterName, jobDescription, copies, userId, userName, codEmp, codAta.toString());
	    } else {
	      printInfo = new PrintInfo(conteudo, DocTaste.JASPER, DocType.BOLETO, localPrinterName, jobDescription, copies, userId, userName, codEmp, codAta.toString());
	    }
	    imprimiu = printManager.print(printInfo);
	    // Server printing is tried for non-rápido slips when the parameter allows it; an exception
	    // counts as not printed.
	    if ((!imprimiu) && (!isPjb))
	    {
	      boolean imprimirNoServidor = ((Boolean)MGECoreParameter.getParameter("fin.imprimir.boleta.servidor")).booleanValue();
	      if (imprimirNoServidor) {
	        try
	        {
	          ReportPrinter printer = new ReportPrinter(jasperPrint);
	          imprimiu = printer.printPages(infoImpressao != null ? infoImpressao.getImpressora() : "Impress\u00e3o boletoRapido");
	        }
	        catch (Exception e)
	        {
	          imprimiu = false;
	        }
	      }
	    }
	    // Pending requests are created only while the print service is inactive; if the service is
	    // active and printing fails, nothing is left pending.
	    if ((!imprimiu) && (!PrintManager.getInstance().isPrintServiceActive()))
	    {
	      ImpressaoSolicitada impressao = new ImpressaoSolicitada(codAta, infoImpressao != null ? infoImpressao.getDescricao() : "Impress\u00e3o boletoRapido", infoImpressao != null ? infoImpressao.getImpressora() : "Impress\u00e3o boletoRapido", "I");
	      if (cabVO != null) {
	        impressao.setChave(cabVO.asBigDecimal("NUNOTA"));
	      }
	      impressoesSolicitadas.add(impressao);
	    }
	  }

	  /**
	   * Jasper data source over the slip maps. next() advances and notifies the listener, and
	   * getFieldValue reads the map by field name, returning null for unknown names.
	   */
	  private class DSCollection
	    implements JRDataSource
	  {
	    private Iterator<?> rowsIterator = null;
	    private Map<String, Object> currentRow;
	    private BoletoHelper.DatasourceIterationListener listener;
	    
	    public DSCollection(Collection<Map<String, Object>> rows)
	      throws Exception
	    {
	      this.rowsIterator = rows.iterator();
	    }
	    
	    public void setDatasourceIterationListener(BoletoHelper.DatasourceIterationListener listener)
	    {
	      this.listener = listener;
	    }
	    
	    public boolean next()
	      throws JRException
	    {
	      try
	      {
	        boolean temProximo = this.rowsIterator.hasNext();
	        if (temProximo)
	        {
	          this.currentRow = ((Map)this.rowsIterator.next());
	          if (this.listener != null) {
	            this.listener.onNext(this.currentRow);
	          }
	        }
	        return temProximo;
	      }
	      catch (Exception e)
	      {
	        // Listener failures are wrapped in JRException, so report filling stops with the cause
	        // attached.
	        JRException error = (JRException)SKError.registry(TSLevel.ERROR, "CORE_E01409", new JRException(e));
	        throw error;
	      }
	    }
	    
	    public Object getFieldValue(JRField jrField)
	      throws JRException
	    {
	      Object valor = null;
	      try
	      {
	        valor = this.currentRow.get(jrField.getName());
	      }
	      catch (Exception e)
	      {
	        System.out.println("Erro interno getFieldValue() em " + jrField.getName() + " " + e.getMessage());
	      }
	      return valor;
	    }
	  }

	  /**
	   * Loads BoletoHelper_queBoletosComEmv.sql, appends an AND with the NUFIN IN list and returns
	   * TOTAL from the first row. A failure to load the SQL file is printed and gives 0.
	   */
	  public static BigDecimal getEmvBoletos(Collection<BigDecimal> nufins)
	    throws Exception
	  {
	    JdbcWrapper jdbc = null;
	    NativeSql queDisponibilidadeRepo = null;
	    
	    BigDecimal boletosCont = BigDecimalUtil.ZERO_VALUE;
	    try
	    {
	      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	      jdbc = dwfFacade.getJdbcWrapper();
	      jdbc.openSession();
	      queDisponibilidadeRepo = new NativeSql(jdbc);
	      queDisponibilidadeRepo.setReuseStatements(true);
	      queDisponibilidadeRepo.loadSql(BoletoHelper.class, "BoletoHelper_queBoletosComEmv.sql");
	      if (nufins.size() > 0)
	      {
	        StringBuffer queryContas = new StringBuffer();
	        queryContas.append(" AND ").append(SQLUtils.buildINClauseByValues("FIN.NUFIN", nufins));
	        queDisponibilidadeRepo.appendSql(queryContas.toString());
	      }
	      ResultSet rs = queDisponibilidadeRepo.executeQuery();
	      if (rs.next()) {
	        boletosCont = rs.getBigDecimal("TOTAL");
	      }
	    }
	    catch (IOException e)
	    {
	      e.printStackTrace();
	    }
	    finally
	    {
	      NativeSql.releaseResources(queDisponibilidadeRepo);
	      JdbcWrapper.closeSession(jdbc);
	    }
	    return boletosCont;
	  }

	  public static Boolean validaBoletosEmail(Collection<BigDecimal> nufins, DynamicVO contaBancariaVO)
	    throws Exception
	  {
	    BigDecimal totalBoletos = BigDecimalUtil.ZERO_VALUE;
	    if ((isApiBanco(contaBancariaVO)) && (nufins.size() > 0)) {
	      totalBoletos = getEmvBoletos(nufins);
	    }
	    return Boolean.valueOf(!BigDecimalUtil.isNullOrZero(totalBoletos));
	  }

    // REMOVE O HIFEN E COMPLETA COM ZEROS OU TRUNCA ATE O TAMANHO INFORMADO
    private static String formatAgenciaConta(String agencia, int len) {
        agencia = StringUtils.replaceString(agencia, "-", "");
        if (agencia.length() <= len) {
            agencia = StringUtils.stringZero(agencia, len);
        } else {
            agencia = agencia.substring(0, len);
        }
        return agencia;
    }

    private static String substring(String s, int len) {
        String newStr = s;
        if (s.length() > len) {
            newStr = s.substring(0, len);
        }
        return newStr;
    }

    public static class Boleto {
        private String codBarra;
        private String linhaDigitavel;
        private String nossoNumero;
        private BigDecimal codContaUtilizada;
        private BigDecimal idUnico;

        public Boleto() {
        }

        public Boleto(BigDecimal codContaUtilizada, BigDecimal idUnico) {
            super();
            this.idUnico = idUnico;
            this.codContaUtilizada = codContaUtilizada;
        }

        public Boleto(String codBarra, String linhaDigitavel, String nossoNumero, BigDecimal codContaUtilizada,
                BigDecimal idUnico) {
            super();
            this.codBarra = codBarra;
            this.linhaDigitavel = linhaDigitavel;
            this.nossoNumero = nossoNumero;
            this.codContaUtilizada = codContaUtilizada;
            this.idUnico = idUnico;
        }

        public String getNossoNumero() {
            return nossoNumero;
        }

        public BigDecimal getIdUnico() {
            return idUnico;
        }

        public void setIdUnico(BigDecimal idUnico) {
            this.idUnico = idUnico;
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

        public void setCodContaUtilizada(BigDecimal codNumeroConta) {
            this.codContaUtilizada = codNumeroConta;
        }
    }

    public static class InfoBoleto {

        private boolean calcularPelaNatureza = false;
        private boolean calcularVariaveisTitulosVencidos = false;
        private int codParc = 0;
        private BigDecimal numRemessa = BigDecimal.ZERO;

        private DynamicVO contaBancariaVO = null;
        private DynamicVO filaImpressaoVO = null;
        private DynamicVO finVO = null;
        private DynamicVO naturezaCtaBancariaVO = null;
        private BigDecimal vlrTotBoleto = null;
        private Boolean usarConvenioParceiro = null;
        private PersistentLocalEntity persistentConvenioConta = null;
        private PersistentLocalEntity persistentFinVO = null;
        private boolean contraApresentacao = false;
        private String grupoPjb;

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

        public BigDecimal getNumRemessa() {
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

        public void setNumRemessa(BigDecimal numRemessa) {
            this.numRemessa = numRemessa;
        }

        public PersistentLocalEntity getPersistentConvenioContaParceiro() {
            return persistentConvenioConta;
        }

        public String getGrupoPjb() {
            return grupoPjb;
        }

        public void setGrupoPjb(String grupoPjb) {
            this.grupoPjb = grupoPjb;
        }

        public long getConvenio(int nuFin) throws Exception {
            long convenio = 0;
            int carteira = contaBancariaVO.asInt("CARTEIRA");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // DIALETO 1 = SQL SERVER
            boolean isMSSQL = dwfEntityFacade.getDSDescriptor().getDialect() == 1;

            // CONTA DO BANCO 341 NA CARTEIRA 175 (SQL SERVER) USA O CONVENIO DA CONTA/PARCEIRO
            if ((nuFin != 0) && (carteira == 175) && (contaBancariaVO.asInt("CODBCO") == 341) && isMSSQL) {
                convenio = this.getConvenioContaParceiro();

            } else {

                if (calcularPelaNatureza) {
                    convenio = naturezaCtaBancariaVO.asLong("CONVENIO");
                } else {
                    // SE A CONTA DO BB FOR DA CARTEIRA 1621 OU 1821 ENTÃO DEVE UTILIZAR O
                    // "CONVENIO PARCEIRO"
                    if ((nuFin != 0) && (carteira == 1621 || carteira == 1821) && contaBancariaVO.asInt("CODBCO") == 1) {
                        convenio = codParc;
                    } else {
                        convenio = this.getConvenioContaParceiro();
                    }
                }
            }
            return convenio;
        }

        private long getConvenioContaParceiro() throws Exception {
            long convenio;// CONVENIO
            convenio = contaBancariaVO.asLong("CONVENIO");
            if (usarConvenioParceiro == null) {
                usarConvenioParceiro = (Boolean) MGECoreParameter.getParameter("fin.usar.varios.convenio.parceiro");
            }

            if ((usarConvenioParceiro) && (codParc != 0)) {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                try {
                    DynamicVO convenioContaParceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                            "ConvenioContaParceiro",
                            new Object[] { BigDecimal.valueOf(codParc),
                                    contaBancariaVO.asBigDecimal("CODCTABCOINT") });
                    if (convenioContaParceiroVO.asInt("CONVENIO") != 0) {
                        // SE ENCONTRAR UM CONVENIO ESPEFICIQUE PARA O PARCEIRO, É USADO ESSE.
                        convenio = convenioContaParceiroVO.asLong("CONVENIO");
                        persistentConvenioConta = dwfEntityFacade.findEntityByPrimaryKey(
                                "ConvenioConta",
                                new Object[] { contaBancariaVO.asBigDecimal("CODCTABCOINT"),
                                        BigDecimal.valueOf(convenio) });

                    }
                } catch (FinderException e) {
                    // NENHUM CONVENIO ENCONTRADO
                }
            }
            return convenio;
        }

    }

    private static BigDecimal getProxCodRemessa(DynamicVO vo, String table) throws Exception {
        NativeSql queProxCod = null;
        JdbcWrapper jdbc = null;
        BigDecimal proxCod = BigDecimal.ZERO;
        if ((vo != null) && (StringUtils.getEmptyAsNull(table) != null)) {
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();

                queProxCod = new NativeSql(jdbc);
                queProxCod.appendSql("SELECT");
                queProxCod.appendSql("  (REMBCO + 1) AS REMBCO");
                queProxCod.appendSql(" FROM ").appendSql(table);
                // DIALETO 0 = ORACLE; BLOQUEIA A LINHA PARA A LEITURA DO PROXIMO CODIGO
                boolean ehOracle = jdbc.getDialect() == 0;
                if (!ehOracle) {
                    queProxCod.appendSql(" WITH(UPDLOCK,HOLDLOCK) ");
                }
                queProxCod.appendSql(" WHERE CODCTABCOINT = :CODCTABCOINT");
                if (ehOracle) {
                    queProxCod.appendSql(" FOR UPDATE OF REMBCO");
                }
                queProxCod.setNamedParameter("CODCTABCOINT", vo.getProperty("CODCTABCOINT"));

                ResultSet rs = queProxCod.executeQuery();
                while (rs.next()) {
                    proxCod = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("REMBCO"));
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
                NativeSql.releaseResources(queProxCod);
            }
            return proxCod;
        }
        return proxCod;
    }

    public static BigDecimal calcularNossoNumero(EntityFacade dwfEntityFacade, InfoBoleto infoBoleto, Boleto boleto) throws Exception
    {
        String nossoNumero = null;
        String dvNossoNumero = "";
        DynamicVO contaBancariaVO = infoBoleto.getContaBancariaVO();
        DynamicVO filaImpressaoVO = infoBoleto.getFilaImpressaoVO();
        DynamicVO finVO = infoBoleto.getFinVO();
        boolean isCarteiraNegativa = false;
        boolean aceitaDigZero = false;
        int contaBancaria = contaBancariaVO.asInt("CODCTABCOINT");
        BigDecimal proxCodRemessa = BigDecimal.ZERO;
        int carteira = 0;
        long convenio = 0;
        boolean isMSQL = dwfEntityFacade.getDSDescriptor().getDialect() == 1;
        boolean isFilaImpressao = (filaImpressaoVO != null);
        boolean stpNumRemessa = (MGECoreParameter.getParameterAsBoolean("mge.sempre.utilizar.procedure.nro.remessa.api.banco") && isApiBanco(contaBancariaVO)) || MGECoreParameter.getParameterAsBoolean("mge.usa.stp.buscar.proximo.numremessa.nossonumero");

        if (isFilaImpressao) {
            String nomeFila = filaImpressaoVO.asString("NOMEFILA");
            contaBancaria = filaImpressaoVO.asInt("CODCTABCOINT");
            PersistentLocalEntity entityFilaVO = dwfEntityFacade.findEntityByPrimaryKey("FilaImpressaoBoleta", nomeFila);
            filaImpressaoVO = (DynamicVO) entityFilaVO.getValueObject();
            if (filaImpressaoVO.asInt("CODCTABCOINT") == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01410", new Exception("Conta Bancária da Fila " + filaImpressaoVO.asString("NOMEFILA") + " não informada."));
            }
            if ((filaImpressaoVO.asInt("REMFINAL") != 0) && (filaImpressaoVO.asInt("REMBCO") >= filaImpressaoVO.asInt("REMFINAL"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01411", new Exception("Números disponíveis para impressão de boletas na Fila " + filaImpressaoVO.asString("NOMEFILA") + " esgotaram."));
            }

            if (stpNumRemessa) {
                proxCodRemessa = GeracaoRemessaHelper.gerarProximoNroStp("TSIFIL", "REMBCO", null, "CODCTABCOINT = " + filaImpressaoVO.asBigDecimal("CODCTABCOINT"));
            } else {
                proxCodRemessa = getProxCodRemessa(filaImpressaoVO, "TSIFIL");
            }

            if (proxCodRemessa.compareTo(BigDecimal.ZERO) == 0) {
                proxCodRemessa = filaImpressaoVO.asBigDecimalOrZero("REMBCO").add(BigDecimal.ONE);
            }

            if (!stpNumRemessa) {
                filaImpressaoVO.setProperty("REMBCO", proxCodRemessa);
                filaImpressaoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

                entityFilaVO.setValueObject((EntityVO) filaImpressaoVO);
            }
            contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", BigDecimal.valueOf(contaBancaria));
        }

        int codigoBanco = contaBancariaVO.asInt("CODBCO");

        if (isMSQL && (codigoBanco == 479) && (contaBancariaVO.asInt("CARTEIRA") == 2) && (finVO != null) && (finVO.asInt("NUFIN") != 0)) {
            nossoNumero = strZero(Integer.valueOf(finVO.asInt("NUFIN")), 9, descrCampos.get("NUFIN"));
            PersistentLocalEntity entityFinVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
            finVO.setProperty("NOSSNUM", nossoNumero);
            entityFinVO.setValueObject((EntityVO) finVO);
            boleto.setNossoNumero(nossoNumero);
            return BigDecimalUtil.valueOf(nossoNumero);
        }

        carteira = contaBancariaVO.asInt("CARTEIRA");
        convenio = infoBoleto.getConvenio(finVO == null ? 0 : finVO.asInt("NUFIN"));

        if ((finVO != null) && (finVO.asInt("NUFIN") != 0) && isMSQL && (contaBancariaVO.asInt("CARTEIRA") == 175) && (codigoBanco == 341) || ((contaBancariaVO.asInt("CARTEIRA") == 1621) || (contaBancariaVO.asInt("CARTEIRA") == 1821)) && (codigoBanco == 1)) {
            proxCodRemessa = finVO.asBigDecimalOrZero("NUFIN");
        } else if (!isFilaImpressao) {
            if (infoBoleto.getPersistentConvenioContaParceiro() == null) {
                PersistentLocalEntity entityContaVO = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", BigDecimal.valueOf(contaBancaria));
                contaBancariaVO = (DynamicVO) entityContaVO.getValueObject();
                if (stpNumRemessa) {
                    proxCodRemessa = GeracaoRemessaHelper.gerarProximoNroStp("TSICTA", "REMBCO", "REMBCOMAX", "CODCTABCOINT = " + contaBancariaVO.asBigDecimal("CODCTABCOINT"));
                } else {
                    proxCodRemessa = getProxCodRemessa(contaBancariaVO, "TSICTA");
                }
                if (proxCodRemessa.compareTo(BigDecimal.ZERO) == 0) {
                    proxCodRemessa = contaBancariaVO.asBigDecimalOrZero("REMBCO").add(BigDecimal.ONE);
                }

                if (!stpNumRemessa) {
                    if ((contaBancariaVO.asInt("REMBCOMAX") != 0)
                            && (proxCodRemessa.compareTo(contaBancariaVO.asBigDecimalOrZero("REMBCOMAX")) > 0)) {
                        if (!contaBancariaVO.asString("ZERARAUT").equals("S")) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01412",
                                    new Exception("Números disponíveis para impressão de boletas da conta "
                                            + contaBancariaVO.asString("CODCTABCO") + " esgotaram."
                                            + "Verifique cadastro de contas, aba Intercâmbio Eletrônico de Dados (EDI)"));
                        }

                        proxCodRemessa = BigDecimal.ONE;
                    }

                    contaBancariaVO.setProperty("REMBCO", proxCodRemessa);

                    entityContaVO.setValueObject((EntityVO) contaBancariaVO);
                }
            } else {
                DynamicVO convenioContaVO = (DynamicVO) infoBoleto.getPersistentConvenioContaParceiro().getValueObject();

                if (stpNumRemessa) {
                    proxCodRemessa = GeracaoRemessaHelper.gerarProximoNroStp("TGFCOC", "REMBCO", "REMBCOMAX", "CODCTABCOINT = " + convenioContaVO.asBigDecimal("CODCTABCOINT"));
                } else {
                    proxCodRemessa = getProxCodRemessa(convenioContaVO, "TGFCOC");
                }

                if (proxCodRemessa.compareTo(BigDecimal.ZERO) == 0) {
                    proxCodRemessa = convenioContaVO.asBigDecimalOrZero("REMBCO").add(BigDecimal.ONE);
                }

                if (!stpNumRemessa) {
                    if ((convenioContaVO.asInt("REMBCOMAX") != 0) && (proxCodRemessa.compareTo(convenioContaVO.asBigDecimalOrZero("REMBCOMAX")) > 0)) {
                        if (!"S".equals(convenioContaVO.asString("ZERARAUT"))) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01412",
                                    new Exception("Números disponíveis para impressão de boletas da conta "
                                            + contaBancariaVO.asString("CODCTABCO") + " esgotaram."
                                            + "Verifique cadastro de contas, aba Intercâmbio Eletrônico de Dados (EDI)"));
                        }
                        proxCodRemessa = BigDecimal.ONE;
                    }

                    convenioContaVO.setProperty("REMBCO", proxCodRemessa);

                    infoBoleto.getPersistentConvenioContaParceiro().setValueObject((EntityVO) convenioContaVO);
                }
            }
        }

        infoBoleto.setNumRemessa(proxCodRemessa);

        String classeConta = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CLASSE")).equals("") ? ""
                : contaBancariaVO.asString("CLASSE");
        String tipoboleto = contaBancariaVO.asString("TIPOBOLETO");
        String tipoApiBoleto = contaBancariaVO.asString("TIPOAPIBOLETO");
        String statusApi = contaBancariaVO.asString("STATUSAPI");
        BigDecimal ipibanco = contaBancariaVO.asBigDecimalOrZero("IDAPIBANCO");

        if ("X-Z".indexOf(classeConta) > -1) {
            nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
        } else {
            JBoletoBean jBoletoBean = new JBoletoBean();

            if ("S".equals(contaBancariaVO.asString("NOSSONUMATIVO"))) {
                ContaBancariaHelper contaHelper = new ContaBancariaHelper(contaBancariaVO);
                if (contaHelper.validaMontaNossoNum()) {
                    nossoNumero = contaHelper.montaNossoNum(proxCodRemessa);
                }
            } else {
                switch (codigoBanco) {
                    case 1:
                        int modalidadeCta = contaBancariaVO.asBigDecimalOrZero("MODALIDADE").intValue();

                        if ((ipibanco.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) && ("S".equals(statusApi))
                                && (("B".equals(tipoboleto)) || ("R".equals(tipoboleto))) && ("B".equals(tipoApiBoleto))) {
                            nossoNumero = strZero(proxCodRemessa, 10, false, descrCampos.get("NOSSONUMERO"));
                        } else if (carteira == 1835) {
                            nossoNumero = strZero(proxCodRemessa, 10, false, descrCampos.get("NOSSONUMERO"));
                        } else if ((convenio > 999999) && in(carteira, 11, 12, 17, 18, 19)) {
                            nossoNumero = strZero(proxCodRemessa, 10, false, descrCampos.get("NOSSONUMERO"));
                        } else if (in(carteira, 1621, 1821)) {
                            nossoNumero = strZero(Long.valueOf(convenio), 8, descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
                        } else if (in(carteira, 16, 18) && (modalidadeCta == 21)) {
                            nossoNumero = strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
                        } else {
                            nossoNumero = strZero(Long.valueOf(convenio), 6, descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 5, false, descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getModulo11_BancoBrasil(nossoNumero);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        }
                        break;
                    case 21:
                        String strCodigoBanestes = null;
                        String agenciaBanestes = contaBancariaVO.asString("CODAGE");

                        strCodigoBanestes = strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));
                        dvNossoNumero = jBoletoBean.getModulo11_Banestes(strCodigoBanestes);
                        nossoNumero = strCodigoBanestes + dvNossoNumero;
                        break;
                    case 33:
                        if (carteira < 0) {
                            isCarteiraNegativa = true;
                            carteira = Math.abs(carteira);
                        }
                        if (carteira == 101) {
                            aceitaDigZero = true;
                        }
                        nossoNumero = strZero(proxCodRemessa, 12, false, descrCampos.get("NOSSONUMERO"));
                        nossoNumero = nossoNumero
                                + jBoletoBean.getModulo11_dv2(String.valueOf(nossoNumero), 9, isCarteiraNegativa,
                                        aceitaDigZero);
                        break;
                    case 41:
                        nossoNumero = strZero(proxCodRemessa, 8, descrCampos.get("NOSSONUMERO"));
                        dvNossoNumero = jBoletoBean.getDivBanrisul(nossoNumero);
                        nossoNumero = nossoNumero + dvNossoNumero;
                        break;
                    case 70:
                        String agencia = contaBancariaVO.asString("CODAGE");
                        String contaBco = contaBancariaVO.asString("CODCTABCO");
                        String nossoNumSemDigV = "1" + StringUtils.stringZero(proxCodRemessa, 6, false)
                                + StringUtils.stringZero("70", 3);
                        StringBuffer strCodigoBuff = new StringBuffer("000");

                        strCodigoBuff.append(StringUtils.stringZero(agencia, 3));
                        strCodigoBuff.append(StringUtils.stringZero(contaBco, 7));
                        strCodigoBuff.append(nossoNumSemDigV);
                        String strCodigo = strCodigoBuff.toString();
                        nossoNumero = nossoNumSemDigV + jBoletoBean.getModulo_BancoBrasilia(strCodigo);
                        break;
                    case 85:
                        if (MGECoreParameter.getParameterAsBoolean("fin.gravar.apenas.sequencial.nossonum.banco.cecred")) {
                            nossoNumero = strZero(proxCodRemessa, 9, descrCampos.get("NOSSONUMERO"));
                        } else {
                            String contaBcoCecred = contaBancariaVO.asString("CODCTABCO");

                            nossoNumero = strZero(contaBcoCecred, 8,
                                    descrCampos.get("CODCTABCO")) + strZero(proxCodRemessa, 9,
                                            descrCampos.get("NOSSONUMERO"));
                        }
                        break;
                    case 97:
                        int numeroCliente = contaBancariaVO.asInt("NUMCLIENTE");

                        if (numeroCliente == 0) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01415",
                                    new Exception("Número do cliente não configurado para Conta bancária: "
                                            + contaBancariaVO.asInt("CODCTABCOINT") + ". Verifique o cadastro da conta."));
                        }

                        nossoNumero = strZero(Integer.valueOf(numeroCliente), 4, descrCampos.get("NUMCLIENTE"))
                                + StringUtils.stringZero(proxCodRemessa, 6);
                        break;
                    case 104:
                        if ((carteira == 24) || (carteira == 14)) {
                            nossoNumero = strZero(Integer.valueOf(carteira), 2, descrCampos.get("CARTEIRA"))
                                    + "000000" + strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        } else if ((carteira == 80) || (carteira == 81) || (carteira == 82)) {
                            nossoNumero = strZero(Integer.valueOf(carteira), 2, descrCampos.get("CARTEIRA"))
                                    + strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        } else if (carteira == 870) {
                            nossoNumero = "8000" + strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        } else if (carteira == 872) {
                            nossoNumero = "8200" + strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        } else if (carteira > 800) {
                            nossoNumero = strZero(Integer.valueOf(carteira), 3, descrCampos.get("CARTEIRA"))
                                    + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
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
                        break;
                    case 151:
                        int modalidade = contaBancariaVO.asInt("CARTEIRA");
                        String agenciaNovoNossoNumero = contaBancariaVO.asString("CODAGE");
                        String dvagenciaNovoNossoNumero = agenciaNovoNossoNumero.substring(agenciaNovoNossoNumero.length() - 1);

                        agenciaNovoNossoNumero = formatAgenciaConta(agenciaNovoNossoNumero, 5).substring(0, 4);

                        String contacorrenteNovoNossoNumero = contaBancariaVO.asString("CODCTABCO");
                        String dvContaNovoNossoNumero = contacorrenteNovoNossoNumero
                                .substring(contacorrenteNovoNossoNumero.length() - 1);

                        contacorrenteNovoNossoNumero = strZero(contacorrenteNovoNossoNumero, 7,
                                descrCampos.get("CODCTABCO"));
                        contacorrenteNovoNossoNumero = strZero(Integer.valueOf(modalidade), 2,
                                descrCampos.get("CARTEIRA")) + " " + formatAgenciaConta(contacorrenteNovoNossoNumero, 6);
                        jBoletoBean.setValorBoleto(String.valueOf(0.0D));
                        jBoletoBean.setDataVencimento(
                                new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                        jBoletoBean.setAgencia(agenciaNovoNossoNumero);
                        jBoletoBean.setDvAgencia(dvagenciaNovoNossoNumero);
                        jBoletoBean.setContaCorrente(contacorrenteNovoNossoNumero);
                        jBoletoBean.setDvContaCorrente(dvContaNovoNossoNumero);

                        nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
                        jBoletoBean.setNossoNumero(nossoNumero);

                        validaDadosBoleto(jBoletoBean, codigoBanco);

                        nossoNumero = nossoNumero + jBoletoBean.getInformacaoBanco();
                        nossoNumero = strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO"));
                        break;
                    case 237:
                        if ((carteira == 19) && (convenio > 0) && contaBradescoUsaConvenio((int) contaBancaria)) {
                            int convenioConta = contaBancariaVO.asInt("CONVENIO");

                            nossoNumero = strZero(Integer.valueOf(carteira), 2, descrCampos.get("CARTEIRA"))
                                    + strZero(Integer.valueOf(convenioConta), 4, descrCampos.get("CONVENIO"))
                                    + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
                        } else {
                            String agenciaBradesco = contaBancariaVO.asString("CODAGE");

                            agenciaBradesco = formatAgenciaConta(agenciaBradesco, 5);
                            nossoNumero = strZero(Integer.valueOf(carteira), 2, descrCampos.get("CARTEIRA"))
                                    + agenciaBradesco.substring(0, 4)
                                    + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
                        }
                        dvNossoNumero = String.valueOf(jBoletoBean.getModulo11_Bradesco(nossoNumero));
                        nossoNumero = nossoNumero + dvNossoNumero;
                        break;
                    case 341:
                        String codigo = "";
                        nossoNumero = strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));

                        String carteiraCom3Digitos = strZero(Integer.valueOf(carteira), 3,
                                descrCampos.get("CARTEIRA"));

                        if ((carteira == 126) || (carteira == 131) || (carteira == 146) || (carteira == 150)
                                || (carteira == 168)) {
                            codigo = "000000000";

                            codigo = codigo + carteiraCom3Digitos + nossoNumero;
                        } else {
                            String agenciaItau = contaBancariaVO.asString("CODAGE");
                            String ContaCorrenteItau = contaBancariaVO.asString("CODCTABCO");

                            ContaCorrenteItau = formatAgenciaConta(ContaCorrenteItau, 6);
                            codigo = agenciaItau.substring(0, 4) + ContaCorrenteItau.substring(0, 5)
                                    + carteiraCom3Digitos + nossoNumero;
                        }

                        if (codigo.length() < 20) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01413",
                                    new Exception(
                                            "Não foi possível gerar digito verificador para conta do Itaú. O código da agência deve possuir 3 digitos. Verifique o cadastro da conta."));
                        }
                        try {
                            dvNossoNumero = jBoletoBean.getDv_Itau(codigo);
                        } catch (NumberFormatException e) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01414",
                                    new Exception(
                                            "Não foi possível gerar digito verificador para conta do Itaú. Verifique o cadastro da conta."));
                        }
                        nossoNumero = carteiraCom3Digitos + nossoNumero + dvNossoNumero;
                        break;
                    case 353:
                        if (carteira < 0) {
                            isCarteiraNegativa = true;
                            carteira = Math.abs(carteira);
                        }
                        if ((carteira >= 10) && (carteira != 101) && (carteira != 102)) {
                            String agenciaSantander = contaBancariaVO.asString("CODAGE");
                            agenciaSantander = formatAgenciaConta(agenciaSantander, 4).substring(0, 3);
                            String contaBcoSantander = contaBancariaVO.asString("CODCTABCO");
                            contaBcoSantander = strZero(contaBcoSantander, 8, descrCampos.get("CODCTABCO"))
                                    .substring(0, 6);
                            nossoNumero = strZero(proxCodRemessa, 6, false, descrCampos.get("NOSSONUMERO"));
                            String calDig = agenciaSantander + contaBcoSantander + nossoNumero;
                            nossoNumero = nossoNumero + jBoletoBean.getModulo11_Santander(calDig);
                        } else {
                            nossoNumero = strZero(proxCodRemessa, 12, false, descrCampos.get("NOSSONUMERO"));
                            aceitaDigZero = (carteira == 101);
                            nossoNumero = nossoNumero
                                    + jBoletoBean.getModulo11_dv2(String.valueOf(nossoNumero), 9, isCarteiraNegativa,
                                            aceitaDigZero);
                        }
                        break;
                    case 356:
                        nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
                        break;
                    case 399:
                        if (infoBoleto.isContraApresentacao()) {
                            nossoNumero = strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getDv_Hsbc(nossoNumero, String.valueOf(convenio), "000000", 5);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        } else if (carteira == 8804) {
                            nossoNumero = strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
                            String dataVenc = new SimpleDateFormat("ddMMyy").format(finVO.asTimestamp("DTVENC"));
                            if (infoBoleto.isCalcularPelaNatureza()) {
                                dataVenc = "301299";
                            }
                            dvNossoNumero = jBoletoBean.getDv_Hsbc(nossoNumero, String.valueOf(convenio), dataVenc, 4);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        } else if (carteira == 8805) {
                            nossoNumero = strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getDv_Hsbc(nossoNumero, String.valueOf(convenio), "301299", 5);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        } else {
                            nossoNumero = strZero(Long.valueOf(convenio), 5,
                                    descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 5, false,
                                            descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getDv_Bamerindus(nossoNumero);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        }
                        break;
                    case 409:
                        if (carteira == -20) {
                            isCarteiraNegativa = true;
                            carteira = 20;
                        }
                        if (carteira == 20) {
                            jBoletoBean.setNossoNumero(
                                    strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO")));
                            nossoNumero = jBoletoBean.getNossoNumero()
                                    + jBoletoBean.getModulo11_dv2("0" + String.valueOf(jBoletoBean.getNossoNumero()),
                                            9, isCarteiraNegativa);
                            jBoletoBean.setNossoNumero(nossoNumero);
                        } else if (carteira == 6) {
                            nossoNumero = strZero(Long.valueOf(convenio), 1, descrCampos.get("NUFIN"))
                                    + strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
                            jBoletoBean.setNossoNumero(nossoNumero);
                            String dv = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()),
                                    false);
                            jBoletoBean.setNossoNumero("1" + nossoNumero + dv);
                            String dv2 = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()),
                                    false);
                            nossoNumero = nossoNumero + dv + dv2;
                        } else {
                            nossoNumero = strZero(Long.valueOf(convenio), 6, descrCampos.get("NUFIN"))
                                    + strZero(proxCodRemessa, 4, false, descrCampos.get("NOSSONUMERO"));
                            jBoletoBean.setNossoNumero(nossoNumero);
                            String dv = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()),
                                    true);
                            jBoletoBean.setNossoNumero("1" + nossoNumero + dv);
                            String dv2 = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()),
                                    true);
                            nossoNumero = nossoNumero + dv + dv2;
                        }
                        break;
                    case 422:
                        nossoNumero = strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));
                        nossoNumero = nossoNumero + jBoletoBean.getModulo11_dv2(nossoNumero, 9, false);

                        if ((carteira == 9)
                                || usarCalcDigitoDoBradesco(BigDecimal.valueOf(infoBoleto.getCodParc()),
                                        BigDecimal.valueOf(contaBancaria))) {
                            PersistentLocalEntity persistentFinanceiro = dwfEntityFacade
                                    .findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
                            DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
                            // Calcular dígito Safra
                            SimpleDateFormat sdf = new SimpleDateFormat("yy");
                            String digSafra = jBoletoBean.getModulo11_Bradesco("09"
                                    + sdf.format(new Timestamp(System.currentTimeMillis())) + nossoNumero);
                            financeiroVO.setProperty("DIGSAFRA", digSafra);
                            persistentFinanceiro.setValueObject((EntityVO) financeiroVO);

                            finVO.setProperty("DIGSAFRA", digSafra);
                        }
                        break;
                    case 707:
                        // Calcular dígito verificador do nosso numero (DvNossoNumero)
                        // Consulta a agência para compor o cálculo
                        String agenciaDaggf = contaBancariaVO.asString("CODAGE");
                        agenciaDaggf = formatAgenciaConta(agenciaDaggf, 4);

                        String strCarteira = strZero(Integer.valueOf(carteira), 3, descrCampos.get("CARTEIRA"));
                        nossoNumero = strZero(proxCodRemessa, 10, false, descrCampos.get("NOSSONUMERO"));
                        String composicaoCaculaDvNossoNumero = agenciaDaggf + strCarteira + nossoNumero;
                        String multiplicadores = "21212121212121212";
                        int an = 0;
                        Integer coeficienteA;
                        Integer coeficienteB;
                        Integer produtoMultiplicacao;
                        String resultados = "";

                        // FOR 1 - Multiplicar cada número da cadeia de caracteres de "composicaoCaculaDvNossoNumero" por "multiplicadores"
                        for (char letra : composicaoCaculaDvNossoNumero.toCharArray()) {
                            // Verifica os número para realizar o calculo
                            coeficienteA = Integer.parseInt(String.valueOf(letra));
                            coeficienteB = Integer.parseInt(String.valueOf(multiplicadores.charAt(an)));
                            produtoMultiplicacao = coeficienteA * coeficienteB;
                            // Concatena os resultados
                            resultados = resultados.concat(produtoMultiplicacao.toString());
                            an++;
                        }

                        // FOR 2 - Somar 1 a 1 os numeros com resultado em "resultados"
                        Integer somaNumeros = 0;

                        for (char numero : resultados.toCharArray()) {
                            somaNumeros = somaNumeros + Integer.parseInt(String.valueOf(numero));
                        }

                        // Resto da divisão da soma "somaNumeros" por 10.
                        // O DV do nosso numero "DvNossoNumero" é 10 menos esse resto.
                        Integer restoDivisao = somaNumeros % 10;
                        Integer intDvNossoNumero = 10 - restoDivisao;
                        String dvNossoNumer = intDvNossoNumero.toString();

                        // Consulta a agência para mostrar no nosso numero
                        agenciaDaggf = contaBancariaVO.asString("CODAGE");
                        agenciaDaggf = formatAgenciaConta(agenciaDaggf, 5);

                        // Escreve o nosso número completo com agência, carteira e "DvNossoNumero" no fim
                        nossoNumero = agenciaDaggf + strCarteira + nossoNumero + dvNossoNumer;
                        break;
                    case 745:
                        nossoNumero = strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
                        dvNossoNumero = jBoletoBean.getModulo11_Citibank(nossoNumero);
                        nossoNumero = nossoNumero + dvNossoNumero;
                        break;
                    case 748:
                        if (convenio == 0) {
                            convenio = 7L;
                        }
                        String anoAtual = new SimpleDateFormat("yy")
                                .format(Long.valueOf(System.currentTimeMillis()));

                        String agenciaSicred = contaBancariaVO.asString("CODAGE");
                        String contaBcoSicred = contaBancariaVO.asString("CODCTABCO");
                        StringBuilder strCodigoSicredi = new StringBuilder(strZero(agenciaSicred, 4, descrCampos.get("CODAGE")));
                        strCodigoSicredi.append(strZero(Long.valueOf(convenio), 2, descrCampos.get("NUFIN")));
                        strCodigoSicredi.append(strZero(contaBcoSicred, 5, descrCampos.get("CODCTABCO")));
                        strCodigoSicredi.append(anoAtual);
                        strCodigoSicredi.append("2");
                        strCodigoSicredi.append(strZero(proxCodRemessa, 5, false, descrCampos.get("NOSSONUMERO")));

                        strCodigo = strCodigoSicredi.toString();
                        dvNossoNumero = jBoletoBean.getModulo11BanSicredi(strCodigo);
                        nossoNumero = strCodigo.substring(strCodigo.length() - 8, strCodigo.length()) + dvNossoNumero;
                        break;
                    case 756:
                        String agencia756 = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CODAGE"));
                        if (agencia756.length() > 4 || agencia756.contains("-")) {
                            agencia756 = formatAgenciaConta(agencia756, 5).substring(0, 4);
                        }
                        strCodigo = strZero(agencia756, 4, descrCampos.get("CODAGE"));
                        strCodigo = strCodigo + strZero(Long.valueOf(convenio), 10, descrCampos.get("NUFIN"));
                        strCodigo = strCodigo + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
                        dvNossoNumero = jBoletoBean.getModulo11_Bancoob(strCodigo);
                        nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO")) + dvNossoNumero;
                        break;
                    default:
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05634", new Exception(
                                "Calculo de nosso número não implementado para o banco '" + codigoBanco + "'. Conta bancária: " + contaBancariaVO.asInt("CODCTABCOINT")));
                }
            }
        }

        // Esse if é para pegar somente 12 digitos da direita para a esquerda.
        if (nossoNumero.length() >= 12) {
            nossoNumero = nossoNumero.substring(nossoNumero.length() - 12, nossoNumero.length());
        }

        boleto.setCodContaUtilizada(new BigDecimal(contaBancaria));
        boleto.setNossoNumero(nossoNumero);
        return proxCodRemessa;
    }

	private static boolean in(Integer agulha, Integer... palheiro) {
		for (Integer straw : palheiro) {
			if (agulha.equals(straw))
				return true;
		}
		return false;
	}

	private static String strZero(Object value, int width, String descrCampo) throws Exception {
		return strZero(value, width, true, descrCampo);
	}

	private static String strZero(Object value, int width, boolean validarTamanho, String descrCampo)
			throws Exception {
		String valstr = value == null ? "" : value.toString();
		if (String.valueOf(valstr).length() > width) {
			if (validarTamanho) {
				StringBuilder sb = new StringBuilder();
				sb.append("Valor ");
				if (descrCampo != null) {
					sb.append("do campo " + descrCampo + " [" + value + "]");
				} else {
					sb.append(value);
				}
				sb.append(" maior que o número permitido: " + StringUtils.replicate("9", width));
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01416", new Exception(sb.toString()));
			} else {
				value = valstr.substring(valstr.length() - width);
			}
		}
		return StringUtils.stringZero(value, width);
	}

	private static boolean usarCalcDigitoDoBradesco(BigDecimal codParc, BigDecimal contaBancaria) throws Exception {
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

				// no matching CEP range for the partner means the Bradesco digit calculation is used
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

	private static int getModalidade(int carteira) {
		int modalidade = 0;
		if (carteira == 0x1)
			modalidade = 1;
		if (carteira == 0x4)
			modalidade = 4;
		if (carteira == 0x9)
			modalidade = 9;
		if (carteira == 0xd)
			modalidade = 3;
		if (carteira == 0x10)
			modalidade = 6;
		if (carteira == 0x11)
			modalidade = 7;
		if (carteira == 0x12)
			modalidade = 8;
		return modalidade;
	}

	public static Boleto calcularLinDigitavelCodBarra(InfoBoleto infoBoleto, Boleto boleto) throws Exception {
		DynamicVO contaBancariaVO      = infoBoleto.getContaBancariaVO();
		DynamicVO finVO                = infoBoleto.getFinVO();
		int codigoParceiro             = infoBoleto.getCodParc();
		double valorDocumento          = 0;

		if (infoBoleto.getVlrTotBoleto() == null) {
			// Carrega o valor total do título
			JdbcWrapper jdbc = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				valorDocumento = BigDecimalUtil.getValueOrZero(getTotDupl(jdbc.getConnection(), finVO.asBigDecimal("NUFIN"))).doubleValue();

			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
			
			boolean isParamCalculaVlrLiqBoleto = (boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
			if(!isParamCalculaVlrLiqBoleto) {
				valorDocumento = valorDocumento - finVO.asDouble("VLRVARCAMBIAL");
			}
		} else {
			valorDocumento = infoBoleto.getVlrTotBoleto().doubleValue();
		}
		
		String classe                  = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CLASSE"));
		String nossoNumero             = StringUtils.getNullAsEmpty(finVO.asString("NOSSONUM")).replaceAll("-", "");
		String codigoAgencia           = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CODAGE")).replaceAll("-", "");
		String contaBanco              = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CODCTABCO")).replaceAll("-", "");
		long convenio                  = infoBoleto.getConvenio(0);
		int carteira                   = contaBancariaVO.asInt("CARTEIRA");

		if ("X-Z".indexOf(classe) > -1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01417", new Exception("Não é possível geração de boleto para contas do tipo \nCaixa-Tesouraria ou Caixa-PDV"));
		}
		JBoletoBean jBoletoBean = new JBoletoBean();
		
		// Verifica se existe algum banco configurado para utilizar a linha digitável.
		int codigoBanco = contaBancariaVO.asInt("CODBCO");

		if ("S".equals(contaBancariaVO.asString("LINHADIGATIVO"))) {
			linhaDigitavelConfigurada(nossoNumero, jBoletoBean, valorDocumento, contaBancariaVO, finVO.asTimestamp("DTVENC"));
		} else {
			switch(codigoBanco) {
			case 1:	//Banco do Brasil
				contaBanco = strZero(StringUtils.replaceString(contaBanco.toUpperCase(), "X", "0"), 9, descrCampos.get("CODCTABCO"));
				int modalidadeCta = contaBancariaVO.asBigDecimalOrZero("MODALIDADE").intValue();
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setAgencia(formatAgenciaConta(codigoAgencia.substring(0, codigoAgencia.length() - 1), 4));
				jBoletoBean.setContaCorrente(formatAgenciaConta(contaBanco, 8));
				if (carteira == 1835) {
					jBoletoBean.setTipoCampoLivre(1);
					jBoletoBean.setCarteira(strZero(String.valueOf(18), 2, descrCampos.get("CARTEIRA")));
					jBoletoBean.setNumConvenio(StringUtils.padl(contaBancariaVO.asLong("CONVENIO"), 7));
					jBoletoBean.setNossoNumero((nossoNumero.length() >= 10) ? nossoNumero.substring(0, 10) : strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO")));
					
				} else if (contaBancariaVO.asInt("CONVENIO") > 999999 && in(carteira, 11, 17, 18, 12, 19)) {
					jBoletoBean.setTipoCampoLivre(1);
					jBoletoBean.setCarteira(strZero(String.valueOf(carteira), 2, descrCampos.get("CARTEIRA")));
					jBoletoBean.setNumConvenio(StringUtils.padl(contaBancariaVO.asLong("CONVENIO"), 7));
					jBoletoBean.setNossoNumero((nossoNumero.length() >= 10) ? nossoNumero.substring(0, 10) : strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO")));
				} else if (in(carteira, 1621, 1821)) {
					jBoletoBean.setTipoCampoLivre(2);
					jBoletoBean.setCarteira(strZero(String.valueOf(21), 2, descrCampos.get("CARTEIRA")));
					jBoletoBean.setNumConvenio(StringUtils.padl(contaBancariaVO.asLong("CONVENIO"), 6));
					jBoletoBean.setCodCliente(strZero(codigoParceiro, 8, descrCampos.get("CODPARC")).substring(0, 5));
					jBoletoBean.setNossoNumero(nossoNumero);
				} else if (in(carteira, 16, 18) && (modalidadeCta == 21)) {
					jBoletoBean.setTipoCampoLivre(4);
					jBoletoBean.setNumConvenio(String.valueOf(convenio));
					jBoletoBean.setCarteira(strZero(String.valueOf(carteira), 2, descrCampos.get("CARTEIRA")));
					jBoletoBean.setNossoNumero(StringUtils.getNullAsEmpty(convenio) + nossoNumero);
				} else {
					jBoletoBean.setTipoCampoLivre(3);
					jBoletoBean.setCarteira(strZero(String.valueOf(carteira), 2, descrCampos.get("CARTEIRA")));
					jBoletoBean.setNossoNumero(nossoNumero.length() >= 11 ? nossoNumero.substring(0, 11) : strZero(nossoNumero, 11, descrCampos.get("NOSSONUMERO")));
				}
				break;
			case 21: //Banco do Estado do Espirito Santo
				jBoletoBean.setAgencia(codigoAgencia);
				jBoletoBean.setContaCorrente(strZero(contaBanco, 11, descrCampos.get("CODCTABCO")));
				if (contaBancariaVO.getProperty("CARTEIRA") == null) {
					carteira = 2;
				}
				jBoletoBean.setCarteira(strZero(Math.abs(carteira), 1, descrCampos.get("CARTEIRA")));
				jBoletoBean.setNossoNumero(strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO")));
				jBoletoBean.setNumConvenio(String.valueOf(convenio));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 33: //Banco Santander
				jBoletoBean.setAgencia(codigoAgencia);
				jBoletoBean.setContaCorrente(contaBanco);
				jBoletoBean.setCarteira(strZero(Math.abs(carteira), 3, descrCampos.get("CARTEIRA")));
				jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
				jBoletoBean.setIos("0");
				jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 41: //Banrisul
				jBoletoBean.setAgencia(strZero(formatAgenciaConta(codigoAgencia, 4), 4, false, descrCampos.get("CODAGE")));
				// Conforme ultimo manual do JBoleto, este campo é obrigatório e deve ser colocado o CONVENIO do banco.
				jBoletoBean.setNumConvenio(strZero(convenio, 7, false, descrCampos.get("CONVENIO")));
				jBoletoBean.setNossoNumero(strZero(StringUtils.left(nossoNumero, nossoNumero.length() - 2), 8, descrCampos.get("NOSSONUMERO")));	//O JBoleto montará com um número a mais
				jBoletoBean.setContaCorrente(strZero(contaBanco, 8, false, descrCampos.get("CODCTABCO")));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				break;
			case 70: //Brasilia
				jBoletoBean.setNossoNumero(nossoNumero);    
				jBoletoBean.setAgencia(codigoAgencia);
				jBoletoBean.setContaCorrente(StringUtils.stringZero(contaBanco, 7));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setNumConvenio(String.valueOf(convenio));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 85: //Besc
                int tamanhoNumRemessa = String.valueOf(contaBancariaVO.asBigDecimalOrZero("REMBCO")).length();
                String proxCodRemessa = infoBoleto.getNumRemessa().compareTo(BigDecimal.ZERO) > 0 ? String.valueOf(infoBoleto.getNumRemessa())
                        : nossoNumero.substring(nossoNumero.length() - tamanhoNumRemessa, nossoNumero.length());

                nossoNumero = strZero(contaBanco, 8, descrCampos.get("CODCTABCO"))
                        + strZero(proxCodRemessa, 9, descrCampos.get("NOSSONUMERO"));

				jBoletoBean.setContaCorrente(strZero(contaBanco, 8, descrCampos.get("CODCTABCO")));
				jBoletoBean.setCarteira(strZero(Math.abs(carteira), 2, descrCampos.get("CARTEIRA")));
				jBoletoBean.setNossoNumero(strZero(nossoNumero, 17, descrCampos.get("NOSSONUMERO")));
				jBoletoBean.setNumConvenio(strZero(convenio, 6, descrCampos.get("CONVENIO")));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				break;
			case 97: //Credisis
				jBoletoBean.setNossoNumero(nossoNumero);    
				jBoletoBean.setCarteira(StringUtils.stringZero(carteira, 2));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setNumConvenio(String.valueOf(convenio));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 104: //Caixa Economica Federal

				String agencia = formatAgenciaConta(contaBancariaVO.asString("CODAGE"), 4);

				String contaBco = contaBancariaVO.asString("CODCTABCO");
				// Calcula o DV da conta
				String dvConta = contaBco.substring(contaBco.length() - 1);
				contaBco = formatAgenciaConta(contaBancariaVO.asString("CODCTABCO"), 8);
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				if (carteira == 14) {

					jBoletoBean.setNossoNumero(strZero(convenio, 7, descrCampos.get("NOSSONUMERO")));
					jBoletoBean.setAgencia("0001");
					jBoletoBean.setCodigoOperacao("0004");
					if (nossoNumero.length() >= 10) {
						nossoNumero = nossoNumero.substring(nossoNumero.length() - 10, nossoNumero.length());
						nossoNumero = nossoNumero.substring(0, 9);
					}
					jBoletoBean.setCodigoFornecidoAgencia(nossoNumero + jBoletoBean.getModulo11_Hsbc(jBoletoBean.getNossoNumero() + jBoletoBean.getAgencia() + "0004" + nossoNumero));

				} else if (carteira == 24) {

					jBoletoBean.setNossoNumero(strZero(convenio, 7, descrCampos.get("NOSSONUMERO")));
					jBoletoBean.setAgencia("0002");
					jBoletoBean.setCodigoOperacao("0004");

					if (nossoNumero.length() >= 10) {
						nossoNumero = nossoNumero.substring(nossoNumero.length() - 10, nossoNumero.length());
					}
					nossoNumero = nossoNumero.substring(0, 9);
					jBoletoBean.setCodigoFornecidoAgencia(nossoNumero + jBoletoBean.getModulo11_Hsbc(jBoletoBean.getNossoNumero() + jBoletoBean.getAgencia() + "0004" + nossoNumero));

				} else if (carteira == 80 || carteira == 81 || carteira == 82) {
					jBoletoBean.setNossoNumero(substring(nossoNumero, 10));
					jBoletoBean.setAgencia(agencia);
					jBoletoBean.setCodigoOperacao("870");
					jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));
					jBoletoBean.setCodigoFornecidoAgencia(strZero(convenio, 8, descrCampos.get("NOSSONUMERO")));
				} else if (carteira==870||carteira==872) {
					jBoletoBean.setNossoNumero(strZero(convenio, 5, descrCampos.get("NOSSONUMERO")));
					jBoletoBean.setAgencia(agencia);
					jBoletoBean.setCodigoOperacao(strZero(carteira, 3, descrCampos.get("CARTEIRA"))+"00");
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
					contaBco = strZero(contaBancariaVO.asString("CODCTABCO"), 9, descrCampos.get("CODCTABCO"));
					contaBco = contaBco.substring(0, 8);
					jBoletoBean.setCodigoFornecidoAgencia(contaBco);

				} else if (carteira == 12) {

					if (valorDocumento > 9999999.99) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01419", new Exception("Valor nominal do documento não poderá exceder \nR$ 9.999.999,99."));
					}
					jBoletoBean.setNossoNumero(nossoNumero.substring(0, 10));
					jBoletoBean.setAgencia(agencia);
					jBoletoBean.setCodigoOperacao("870");
					// Convênio sem o dígito verificador
					String convenio_sem_DV = String.valueOf(convenio);
					convenio_sem_DV = convenio_sem_DV.substring(0, convenio_sem_DV.length() - 1);
					jBoletoBean.setCodigoFornecidoAgencia(strZero(convenio_sem_DV, 8, descrCampos.get("CONVENIO")));

				} else  {

					jBoletoBean.setNossoNumero("1" + strZero(convenio, 6, descrCampos.get("NOSSONUMERO")));
					jBoletoBean.setAgencia("9");
					jBoletoBean.setCodigoOperacao("000000");
					jBoletoBean.setCodigoFornecidoAgencia(nossoNumero);

				}

				break;
			case 151: //Nossa Caixa
                Integer modalidade = getModalidade(contaBancariaVO.asInt("CARTEIRA"));
                
				String agenciaSNK = contaBancariaVO.asString("CODAGE");
				String dvagenciaSNK = agenciaSNK.substring(agenciaSNK.length() - 1);	//DV da agência
				agenciaSNK = formatAgenciaConta(agenciaSNK, 5);

				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				jBoletoBean.setAgencia(agenciaSNK.substring(0, 4));
				jBoletoBean.setDvAgencia(dvagenciaSNK);
				contaBco = contaBancariaVO.asString("CODCTABCO");
				String dvcontaSNK = contaBco.substring(contaBco.length() - 1);
				contaBco = strZero(contaBco, 7, descrCampos.get("CODCTABCO")).substring(0, 6);
				contaBco = modalidade + "0" + contaBco;

				jBoletoBean.setContaCorrente(contaBco);
				jBoletoBean.setDvContaCorrente(dvcontaSNK);

				if (nossoNumero.length() >= 8) {
					nossoNumero = nossoNumero.substring(nossoNumero.length() - 8, nossoNumero.length() - 1);	//Mantém as 7 posições que antecedem o último dígito
				}

				jBoletoBean.setNossoNumero(nossoNumero);

                break; //Este layout serve para todas as carteiras

			case 237: //Bradesco				
				String dvagencia = codigoAgencia.substring(codigoAgencia.length() - 1);
				jBoletoBean.setDvAgencia(dvagencia);
				agencia = formatAgenciaConta(codigoAgencia, 5);
				jBoletoBean.setAgencia(agencia.substring(0, 4));

				//Calcular o DV da conta
				dvConta = contaBanco.substring(contaBanco.length() - 1);
				jBoletoBean.setDvContaCorrente(dvConta);
				contaBco = formatAgenciaConta(contaBanco, 8);
				jBoletoBean.setContaCorrente(contaBco.substring(0, 7));

				jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));
				jBoletoBean.setNossoNumero(substring(nossoNumero, 11));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 341: //Itau
				agencia = formatAgenciaConta(contaBancariaVO.asString("CODAGE"), 4);
				contaBco= Integer.valueOf(contaBancariaVO.asString("CODCTABCO")).toString();
				dvConta = contaBco.substring(contaBco.length() - 1);
				contaBco= formatAgenciaConta(contaBco, 6);

				jBoletoBean.setAgencia(agencia);
				jBoletoBean.setDvContaCorrente(dvConta);
				jBoletoBean.setContaCorrente(contaBco);
				jBoletoBean.setNossoNumero(nossoNumero);
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 353: //Banco Santander de Varzea
				jBoletoBean.setCarteira(strZero(Math.abs(carteira), 3, descrCampos.get("CARTEIRA")));
				jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
				jBoletoBean.setIos("0");
				jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 356: //Real
				agencia = formatAgenciaConta(contaBancariaVO.asString("CODAGE"), 4);
				contaBco = contaBancariaVO.asString("CODCTABCO");
				dvConta = contaBco.substring(contaBco.length() - 1);

				contaBco = formatAgenciaConta(contaBancariaVO.asString("CODCTABCO"), 7);
				jBoletoBean.setAgencia(agencia);
				jBoletoBean.setContaCorrente(contaBco);
				jBoletoBean.setDvContaCorrente(dvConta);

				jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));
				jBoletoBean.setNossoNumero(nossoNumero);
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 399: //HSBC
				if (infoBoleto.isContraApresentacao()) {
					if (contaBancariaVO.asInt("CARTEIRA") != 1) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01418", new Exception("Carteira [ " + contaBancariaVO.asInt("CARTEIRA") + " ] não implementada para contra apresentação. Carteira esperada: 1"));
					}
					
					jBoletoBean.setValorBoleto("0");
					
		            jBoletoBean.setDataVencimento("");
		            jBoletoBean.setTipoCampoLivre(4);
		            
		            nossoNumero = nossoNumero.substring(0, nossoNumero.length()-3);

		            jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
		            jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));

				} else {
					jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
					jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
					
					if (contaBancariaVO.asInt("CARTEIRA") == 8804) {
						jBoletoBean.setTipoCampoLivre(1);

						nossoNumero = nossoNumero.substring(0, nossoNumero.length()-3);

						jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
						jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));

					} else if (contaBancariaVO.asInt("CARTEIRA") == 8805) {
						
						nossoNumero = nossoNumero.substring(0, nossoNumero.length()-3);
						
						jBoletoBean.setTipoCampoLivre(2);
						
						jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
						jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
						jBoletoBean.setNumConvenio(strZero(convenio, 7, descrCampos.get("CONVENIO")));

					} else	{

						agencia = formatAgenciaConta(contaBancariaVO.asString("CODAGE"), 4);

						jBoletoBean.setTipoCampoLivre(3);
						jBoletoBean.setAgencia(agencia);
						jBoletoBean.setContaCorrente(strZero(contaBanco, 7, descrCampos.get("CODCTABCO")));
						jBoletoBean.setNossoNumero(nossoNumero);
					}
					
				}
                
				break;
			case 409: //Unibanco
				agencia = formatAgenciaConta(contaBancariaVO.asString("CODAGE"), 5);   
				contaBco = contaBancariaVO.asString("CODCTABCO");
				dvConta = contaBco.substring(contaBco.length() - 1);
				contaBco = formatAgenciaConta(contaBancariaVO.asString("CODCTABCO"), 7);
				jBoletoBean.setAgencia(agencia);
				jBoletoBean.setContaCorrente(contaBco);
				jBoletoBean.setDvContaCorrente(dvConta);
				jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));
				if(carteira == 20 || carteira == -20){
					jBoletoBean.setTipoCampoLivre(1);
					jBoletoBean.setNossoNumero(nossoNumero);
					jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
					jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
					jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				} else {
					jBoletoBean.setTipoCampoLivre(2);
					jBoletoBean.setNossoNumero(nossoNumero);
					jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
					jBoletoBean.setCodCliente(new SimpleDateFormat("yyMMdd").format(finVO.asTimestamp("DTVENC"))); //AAMMDD
					jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				}
				

				break;
			case 422: //Safra
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));

				// Utilizar a mesma lógica da emissão do banco Bradesco.
				if (carteira != 9 && !usarCalcDigitoDoBradesco(BigDecimal.valueOf(codigoParceiro), contaBancariaVO.asBigDecimal("CODCTABCOINT"))) {
					if (carteira == 6) {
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
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat("yy");
					if (contaBancariaVO.asInt("CODAGEBENEF") != 0 && contaBancariaVO.asInt("CODCTABENEF") != 0) {
						jBoletoBean.setAgencia(strZero(contaBancariaVO.asInt("CODAGEBENEF"), 4, descrCampos.get("CODAGEBENEF")));
						jBoletoBean.setCarteira("09");
						jBoletoBean.setNossoNumero(sdf.format(new Timestamp(System.currentTimeMillis())) + substring(nossoNumero, 9));
						jBoletoBean.setContaCorrente(strZero(contaBancariaVO.asInt("CODCTABENEF"), 7, descrCampos.get("CODCTABENEF")));
					} else {
						jBoletoBean.setAgencia("3114");
						jBoletoBean.setCarteira("09");
						jBoletoBean.setNossoNumero(sdf.format(new Timestamp(System.currentTimeMillis())) + substring(nossoNumero, 9));
						jBoletoBean.setContaCorrente("0176300");
					}

					codigoBanco = 237; //Alteramos o banco para 237 pois a lógica para geração dos boletos é a mesma do Bradesco
				}

				break;
			case 707: //Daycoval
				if (codigoAgencia != null && codigoAgencia.length() > 4) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06611",
							new IllegalStateException("Para o Banco Daycoval, a agência deve ser informada com 4 dígitos. \nVerifique o cadastro na tela 'Configurações » Cadastros » Bancários » Agências Bancárias'."));
				}

				jBoletoBean.setAgencia(StringUtils.stringZero(codigoAgencia,4).substring(0, 4));
				jBoletoBean.setCarteira(StringUtils.stringZero(carteira, 3));
				jBoletoBean.setNossoNumero(StringUtils.left(nossoNumero, 10));
				jBoletoBean.setContaCorrente(StringUtils.left(StringUtils.stringZero(contaBanco, 8), 7));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 745: //City Bank 
				jBoletoBean.setAgencia(codigoAgencia);
				jBoletoBean.setContaCorrente(contaBanco);
				jBoletoBean.setCarteira(strZero(Math.abs(carteira), 3, descrCampos.get("CARTEIRA")));
				jBoletoBean.setNossoNumero(strZero(nossoNumero, 12, descrCampos.get("NOSSONUMERO")));
				jBoletoBean.setNumConvenio(strZero(convenio, 9, descrCampos.get("CONVENIO")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 748: //Banco Cooperativo Sicredi
				agencia = contaBancariaVO.asString("CODAGE");
				contaBco = contaBancariaVO.asString("CODCTABCO");	
				if(convenio == 0) {
					convenio = 7L;
				}
				
				if (carteira == 1) {
					jBoletoBean.setTipoCampoLivre(1);
				} else {
					jBoletoBean.setTipoCampoLivre(3);
				}

				String strConvenio = String.valueOf(convenio);

				jBoletoBean.setCarteira(String.valueOf(carteira));
				jBoletoBean.setNossoNumero(nossoNumero.substring(0, 9));

				jBoletoBean.setAgencia(strZero(agencia,4,descrCampos.get("CODAGE")));
				jBoletoBean.setNumConvenio(strZero(strConvenio,2,descrCampos.get("NUFIN")));
				jBoletoBean.setContaCorrente(strZero(contaBco,5,descrCampos.get("CODCTABCO")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 756:
				String nroParcelas = finVO.asString("DESDOBRAMENTO");
				if (StringUtils.isEmpty(nroParcelas)) {
					jBoletoBean.setNroParcelas("001");
				} else {
					jBoletoBean.setNroParcelas(nroParcelas);
				}
				
				if (codigoAgencia.length() > 4 || codigoAgencia.contains("-")) {
					codigoAgencia = formatAgenciaConta(codigoAgencia, 5).substring(0, 4);
				}
				
				jBoletoBean.setAgencia(strZero(codigoAgencia,4, descrCampos.get("CODAGE")));
				jBoletoBean.setContaCorrente(contaBanco);
				jBoletoBean.setCarteira(strZero(Math.abs(carteira), 1, descrCampos.get("CARTEIRA")));
				jBoletoBean.setNossoNumero(nossoNumero);
				jBoletoBean.setNumConvenio(strZero(convenio, 7, descrCampos.get("CONVENIO")));
				BigDecimal modalidadeBigDec = contaBancariaVO.asBigDecimalOrZero("MODALIDADE");
				jBoletoBean.setModalidade((modalidadeBigDec == null) ? "02" : strZero(modalidadeBigDec, 2, descrCampos.get("MODALIDADE")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			default:
	            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05635", new Exception("Linha digitável não implementada para o banco '" + codigoBanco + "'"));
			}
		
			validaDadosBoleto(jBoletoBean, codigoBanco);
		}

		boleto.setCodBarra(jBoletoBean.getCodigoBarras());
		boleto.setLinhaDigitavel(jBoletoBean.getLinhaDigitavel());
		return boleto;
	}

	public static double getValorBoletos(InfoBoleto infoBoleto) throws java.sql.SQLException, Exception
	{
		DynamicVO finVO = infoBoleto.getFinVO();
		double curValorBoleto = 0;
		if (infoBoleto.getVlrTotBoleto() == null) {
			JdbcWrapper jdbc = null;
			try	{
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
	
				curValorBoleto = BigDecimalUtil.getValueOrZero(getTotDupl(jdbc.getConnection(), finVO.asBigDecimal("NUFIN"))).doubleValue();
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
			
			boolean usaMeldariaCivil = (Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
			if (!usaMeldariaCivil) {
				curValorBoleto -= finVO.asDouble("VLRVARCAMBIAL");
			}
		} else {
			curValorBoleto = infoBoleto.getVlrTotBoleto().doubleValue();
		}

		return curValorBoleto;
	}

	private static void validaDadosBoleto(JBoletoBean jBoletoBean, final int codigoBanco) {
		new JBoleto(jBoletoBean, codigoBanco);	
	}

	private static void validaDadosBoleto(JBoletoBean jBoletoBean, final int codigoBanco, int codBancoPadrao) {
		new JBoleto(jBoletoBean, codigoBanco, codBancoPadrao);
	}

	public static BigDecimal atualizaNumDuplicata(EntityFacade dwfEntityFacade, DynamicVO finVO) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		PersistentLocalEntity entityFinVO;
		entityFinVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
				finVO
				.asBigDecimal("NUFIN"));
		ResultSet rsMaxDupl = null;
		BigDecimal novoNumDupl = BigDecimal.ZERO;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			String sql = "SELECT MAX(NUMDUPL) as NUMDUPL FROM TGFFIN WHERE NUNOTA = :NUNOTA  AND NUMDUPL IS NOT NULL";
			NativeSql nativeSql = new NativeSql(jdbcWrapper);
			nativeSql.appendSql(sql);
			nativeSql.setNamedParameter("NUNOTA", finVO.asBigDecimal("NUNOTA"));
			rsMaxDupl = nativeSql.executeQuery();
			if (rsMaxDupl.next()) {
				novoNumDupl = BigDecimalUtil.getValueOrZero(rsMaxDupl
						.getBigDecimal("NUMDUPL"));
			}
			if (novoNumDupl.compareTo(BigDecimal.ZERO) == 0) {
				novoNumDupl = ComercialUtils.pegaCodigoTGFNUM("NUMDUPL",
						"Financeiro", "TGFFIN", "DUPLICATAS", finVO.asBigDecimal("CODEMP"));
			}
			finVO.setProperty("NUMDUPL", novoNumDupl);
			entityFinVO.setValueObject((EntityVO) finVO);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return novoNumDupl;
	}

	public static BigDecimal preparaCalculoNossoNumero(Boleto boleto, InfoBoleto infoBoleto) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		boolean paramRenumeraNossoNumero = (Boolean)MGECoreParameter.getParameter("renumera.nosso.numero");
		BigDecimal proxCodRemessa = BigDecimal.ZERO;
		
		if (infoBoleto.getContaBancariaVO().asInt("CONVENIO") == -1) {
			if (infoBoleto.getFinVO().asInt("NUMDUPL") != 0) {
				proxCodRemessa = infoBoleto.getFinVO().asBigDecimalOrZero("NUMDUPL");
			} else {
				proxCodRemessa = atualizaNumDuplicata(dwfEntityFacade, infoBoleto.getFinVO());
			}
		} else {
			if (paramRenumeraNossoNumero) {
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

	public static void alterarContas(BigDecimal nuNota, BigDecimal conta1, BigDecimal conta2)
			throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			int c1 = BigDecimalUtil.getValueOrZero(conta1).intValue();
			int c2 = BigDecimalUtil.getValueOrZero(conta2).intValue();

			if (c1 == 0 && c2 == 0) {
				return;
			}

			if (c1 == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01420",
						new Exception("Alteração de conta: Conta 1 não informada"));
			}
			if (c2 != 0 && c1 != c2) {
				throw (Exception) SKError.registry(
						TSLevel.ERROR,
						"CORE_E01421",
						new Exception(
								"Erro SNK9898: Contas diferentes não suportado. Entre em contato com nosso suporte"));
			}

			DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
					new Object[] { conta1 });
			Collection financeiros = dwfEntityFacade.findByDynamicFinder((new FinderWrapper("Financeiro","this.NUNOTA = ?",nuNota)));
			Iterator ite = financeiros.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

				if ("S".equals(contaVO.asString("EXCLUSIVA"))
						&& finVO.asInt("CODEMP") != contaVO.asInt("CODEMP")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01422",
							new Exception("Conta exclusiva de outra empresa"));
				}
				
				finVO.setProperty("CODCTABCOINT", conta1);
				finVO.setProperty("CODBCO", contaVO.asBigDecimal("CODBCO"));
				
				financeiroEntity.setValueObject((EntityVO) finVO);
			}
			
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/** Indica se a conta está entre as contas correspondentes Bradesco que usam convênio */
	private static boolean contaBradescoUsaConvenio(int conta) throws Exception {
		String paramContCorBradConv = StringUtils.getNullAsEmpty(MGECoreParameter.getParameter("conta.correspondente.bradesco.usa.convenio"));
		Collection<BigDecimal> contas = new ArrayList<BigDecimal>();
		try {
			contas = StringUtils.buildTokens(paramContCorBradConv, ",", new StringUtils.TokenBuilder() {
				@Override
				public Object buildToken(String token) {
					if (token != null) {
						token = token.trim();
					}
					return new BigDecimal(token);
				}
			});	
		} catch (Exception e1) {
			// ignore
		}
		return contas.contains(BigDecimal.valueOf(conta));
	}

	private class BoletosAnexo {

		private BigDecimal codEmp;
		private Collection<byte[]> boletos;
        private Collection<NotaImpressa> notas;

        /* Outros relatórios, além de notas e boletos */
        private Map<String, byte[]> outrosRelatorios;

		private Collection<Map<String, Object>> dados;
		private String prefixoBoletoAnexo;
		
		public BoletosAnexo(BigDecimal codEmp) {
			this.codEmp = codEmp;
			boletos = new ArrayList<byte[]>();
            notas = new ArrayList<NotaImpressa>();
            outrosRelatorios = new HashMap<String, byte[]>();

			dados = new ArrayList<Map<String, Object>>();
		}

		public BoletosAnexo(BigDecimal codEmp, String prefixoAnexo) {
			this.codEmp = codEmp;
			boletos = new ArrayList<byte[]>();
			notas = new ArrayList<NotaImpressa>();
			outrosRelatorios = new HashMap<String, byte[]>();

			dados = new ArrayList<Map<String, Object>>();
			prefixoBoletoAnexo = prefixoAnexo;
		}
		
		public BigDecimal getCodEmp() {
			return codEmp;
		}
		
		public String getPrefixoBoletoAnexo() {
			return prefixoBoletoAnexo;
		}
		
		public Collection<byte[]> getBoletos() {
			return boletos;
		}
		
		public Collection<NotaImpressa> getNotas() {
			return notas;
		}
		
		public Map<String, byte[]> getOutrosRelatorios() {
			return outrosRelatorios;
		}

		public Collection<Map<String, Object>> getDados() {
			return dados;
		}

		public void addBoletos(byte[] pdfBoletos, Collection<Map<String, Object>> dadosBoletos) {
			boletos.add(pdfBoletos);
			dados.addAll(dadosBoletos);
		}

		public void addNota(byte[] pdfNota, String numero, BigDecimal nuNota, String prefixoAnexo) {
			notas.add(new NotaImpressa(pdfNota, numero, nuNota, prefixoAnexo));
		}
		
		public void addOutrosRelatorios(String descricao, byte[] pdf) {
			outrosRelatorios.put(descricao, pdf);
		}
		
	}

	public void validarGeracaoBoleto(ConfiguracaoBoleto configuracaoBoleto) throws Exception {
		if (configuracaoBoleto == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01423", new Exception(
					"Erro Interno! Configura\u00e7\u00e3o Boleto nula!"));
		}

		this.configBoleto = configuracaoBoleto;
	}

	public Collection getEmailsNaoEnviados() {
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

	public static void calculaTaxaEmissaoBoleto(DynamicVO financeiroVO) throws Exception {
		boolean taxaDoBoletoNaNota = (Boolean)MGECoreParameter.getParameter("com.taxa.boleta.total.nota");

		if (taxaDoBoletoNaNota) {
			return;
		}

		BigDecimal valorMinimoBoleto = financeiroVO.asBigDecimalOrZero("ContaBancaria.VLRMINBOLETA");
		BigDecimal taxaEmissaoBoleto = financeiroVO.asBigDecimalOrZero("ContaBancaria.TAXA");
		if (financeiroVO.asBigDecimal("VLRDESDOB").compareTo(valorMinimoBoleto) < 0
				&& taxaEmissaoBoleto.compareTo(BigDecimal.ZERO) > 0
				&& financeiroVO.asInt("RECDESP") == 1
				&& "E".equals(financeiroVO.asString("ORIGEM"))
				&& !"S".equals(financeiroVO.asString("Parceiro.ComplementoParc.ISENTOTAXAMINBOLETA"))) {
			financeiroVO.setProperty("VLRJURO", taxaEmissaoBoleto);

			boolean juroIncluso = (boolean)MGECoreParameter.getParameter("com.taxa.boleta.tipincluso");
			
			financeiroVO.setProperty("TIPJURO", (juroIncluso) ? "1" : "2");		
		}
	}

	public static void linhaDigitavelConfigurada(String nossoNumero, JBoletoBean jBoletoBean, 
			double curValorBoleto, DynamicVO contaBancariaVO, Timestamp dtVencto) throws Exception
	{
		ContaBancariaHelper contaHelper = new ContaBancariaHelper(contaBancariaVO);
		
		if (contaHelper.validaMontaLinhaDigitavel()) {
			nossoNumero = StringUtils.replaceString(nossoNumero.toUpperCase(), "X", "0");
			
			String campoLivre = contaHelper.montaCampoLivre(nossoNumero);
			
			jBoletoBean.setCampoLivre(campoLivre);
			jBoletoBean.setNossoNumero(nossoNumero);
			jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
			jBoletoBean.setDataVencimento(new java.text.SimpleDateFormat("dd/MM/yyyy").format(dtVencto));
			
			validaDadosBoleto(jBoletoBean, contaBancariaVO.asInt("CODBCO"), 9999);
		}
	}

	private static Map initializeDescrCampos() {
		
		descrCampos = new HashMap();
		descrCampos.put("NOSSONUMERO","Nosso Número");
		descrCampos.put("CODPARC", "Cód. Parceiro");
		descrCampos.put("CARTEIRA", "Carteira");
		descrCampos.put("CONVENIO", "Convênio");
		descrCampos.put("CODAGE", "Agência bancária");
		descrCampos.put("CODCTABCO", "Conta");
		descrCampos.put("NUFIN", "Nro Único");
		descrCampos.put("CODCLIENTE", "Cód. Cliente");
		descrCampos.put("MODALIDADE", "Modalidade");
		descrCampos.put("NUMCLIENTE", "Número do cliente");
		
		return descrCampos;
	}

	public static class ImpressaoBoleto {
		
		private ConfiguracaoBoleto configboleto;
		
		private Collection<Map<String, Object>> todosBoletos = new ArrayList<Map<String, Object>>();
		private Collection<Map<String, Object>> boletosAgrupados = new ArrayList<Map<String, Object>>();
		private Map<Object, BoletosAnexo> anexosParceiro = new HashMap<Object, BoletosAnexo>();
		
		private DynamicVO contaBancariaVO;
		private DynamicVO filaImpressaoVO;
		
		private boolean imprimirBoleto;
		private BigDecimal codEmp;
		private DynamicVO cabVO;
		
		public ConfiguracaoBoleto getConfigboleto() {
			return configboleto;
		}
		
		public void setConfigboleto(ConfiguracaoBoleto configboleto) {
			this.configboleto = configboleto;
		}
		
		public Collection<Map<String, Object>> getTodosBoletos() {
			return todosBoletos;
		}
		
		public void setTodosBoletos(Collection<Map<String, Object>> todosBoletos) {
			this.todosBoletos = todosBoletos;
		}
		
		public Collection<Map<String, Object>> getBoletosAgrupados() {
			return boletosAgrupados;
		}
		
		public void setBoletosAgrupados(Collection<Map<String, Object>> boletosAgrupados) {
			this.boletosAgrupados = boletosAgrupados;
		}
		
		public Map<Object, BoletosAnexo> getAnexosParceiro() {
			return anexosParceiro;
		}
		
		public void setAnexosParceiro(Map<Object, BoletosAnexo> anexosParceiro) {
			this.anexosParceiro = anexosParceiro;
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
		
		public boolean isImprimirBoleto() {
			return imprimirBoleto;
		}
		
		public void setImprimirBoleto(boolean imprimirBoleto) {
			this.imprimirBoleto = imprimirBoleto;
		}
		
		public BigDecimal getCodEmp() {
			return codEmp;
		}
		
		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}
		
		public DynamicVO getCabVO() {
			return cabVO;
		}
		
		public void setCabVO(DynamicVO cabVO) {
			this.cabVO = cabVO;
		}

	}
}
