/*
 * Turns an XML schedule stored in a record's AGENDAMENTO field into report runs and queued
 * e-mails, and computes when a schedule next fires. montaAgendamentoInfo parses that XML into
 * parallel lists of parameter sets and recipient sets. The SQL path makes one pair per query row;
 * the static path makes a single pair. The public enviarRelatorio walks both lists by the same
 * index, fills the report through getPrintableReport, and hands the bytes to the private
 * enviarRelatorio. That method stores the file as an attachment and creates one message-queue row
 * per recipient, plus CC and attachment-link rows. getProximoDisparo reads the same XML into a
 * TimeUtils.Schedule to find the next firing time.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoRelatorioHelper;
import br.com.meldaria.modelcore.comercial.processors.EMailProcessor;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.facades.VirtualizedReportSession;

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

public class AgendamentoRelatorioHelper {

	public static final String SHOW_ERROR_ON_DATE_CONFLICT="viz.rel.show.error.on.date.conflict";

	/**
	 * Verifica se o agendamento está ativo (entre o timestamp inicio e fim)
	 */
	public static boolean agendamentoEstaAtivo(Timestamp dhInicio, Timestamp dhFim)
	{
		// Both bounds are optional, and a null one leaves that side open. Because before/after are
		// strict, the bounds themselves count as active. For example, if now equals dhInicio
		// exactly, the method returns true.
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		if ((dhInicio != null) && (agora.before(dhInicio)))
			return false;
		if ((dhFim != null) && (agora.after(dhFim))){
			return false;
		}
		return true;
	}

	/**
	 * One named report parameter. classe holds a class name as text and selects how valor is
	 * parsed: BigDecimal, Timestamp and (static path only) Boolean are recognised, and anything
	 * else is kept as a String. getPrintableReport copies nome to valor into the fill parameters
	 * only when valor is non-null.
	 */
	public static class ParametroRelatorio
	{
		private String nome;
		private String classe;
		private Object valor;

		public ParametroRelatorio(String nome, String classe, Object valor) {
			this.nome = nome;
			this.classe = classe;
			this.valor = valor;
		}

		public ParametroRelatorio() {
		}

		public String getNome() {
			return this.nome;
		}
		public String getClasse() {
			return this.classe;
		}
		public Object getValor() {
			return this.valor;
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
	}

	/**
	 * Fields are set directly by this class's builders. A recipient is identified either by codCon
	 * (a registered contact) or, when codCon is absent, by a raw e-mail address.
	 */
	public static class DestinatarioRelatorio
	{
		private BigDecimal codCon;
		private String email;
		private String nomeCon;

		public BigDecimal getCodCon() {
			return this.codCon;
		}
		public String getEmail() {
			return this.email;
		}

		public String getNomeCon() {
			return nomeCon;
		}
	}

	/**
	 * parametros and destinatarios are parallel. Entry i of one belongs with entry i of the other,
	 * and enviarRelatorio depends on that alignment.
	 */
	public static class AgendamentoRelatorio
	{
		private List<List<DestinatarioRelatorio>> destinatarios = new ArrayList<List<DestinatarioRelatorio>>();
		private List<List<ParametroRelatorio>> parametros = new ArrayList<List<ParametroRelatorio>>();
		private Element configElem;

		public List<List<DestinatarioRelatorio>> getDestinatarios() {
			return this.destinatarios;
		}

		public List<List<ParametroRelatorio>> getParametros() {
			return this.parametros;
		}

		public Element getConfigElem() {
			return this.configElem;
		}
	}

	public static AgendamentoRelatorio montaAgendamentoInfo(DynamicVO agendamentoVO)
			throws Exception
	{
		// Parses the record's AGENDAMENTO XML and keeps the record, so the static path can read
		// its recipient collection.
		return montaAgendamentoInfo(getConfigAgendamento(agendamentoVO), agendamentoVO);
	}

	public static AgendamentoRelatorio montaAgendamentoInfo(Element agendamento)
			throws Exception
	{
		// Without a record, the static path adds no recipient list. Only parametros gets an entry.
		return montaAgendamentoInfo(agendamento, null);
	}

	public static AgendamentoRelatorio montaAgendamentoInfo(Element agendamento, DynamicVO agendamentoRelatorioVO)
			throws Exception
	{
		AgendamentoRelatorio ar = new AgendamentoRelatorio();
		ar.configElem = agendamento;
		Element sqlElem = ar.configElem.getChild("sql");
		// A non-blank sql element wins. Its query supplies both recipients and parameters, and any
		// static parametros element is then ignored.
		if((sqlElem != null) && (!sqlElem.getTextTrim().isEmpty())){
			processaSQLElement(ar, sqlElem);
		}else{
			processaElementsStaticos(ar, agendamentoRelatorioVO);
		}
		return ar;
	}

	/**
	 * Runs the configured query and builds one recipient plus one parameter list per row. CODCON,
	 * EMAIL and NOMECON columns describe the recipient. Any other column becomes a parameter only
	 * if camposObrigatorios lists a parametro with the same nome, and unlisted columns are
	 * dropped. Column names are matched exactly as the driver reports them.
	 */
	private static void processaSQLElement(AgendamentoRelatorio ar, Element sqlElem)
			throws Exception {

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sqlElem.getTextTrim());
			ResultSet rset = pstm.executeQuery();
			ResultSetMetaData rsMd = rset.getMetaData();
			int columsNumber = rsMd.getColumnCount();
			// Keyed by the nome attribute. If two parametro elements share a name, the later one
			// replaces the earlier.
			Map paramsObrigatorios = new HashMap();
			Element paramsObrigElem = ar.configElem.getChild("camposObrigatorios");
			if(paramsObrigElem != null){
				Iterator ite = paramsObrigElem.getChildren("parametro").iterator();
				while(ite.hasNext()){
					Element param = (Element) ite.next();
					paramsObrigatorios.put(param.getAttributeValue("nome"), param);
				}
			}
			while(rset.next())
			{
				// getInt yields 0 for a SQL null, so a row without CODCON falls through to the
				// e-mail branch.
				int codCon = 0;
				String email = null;
				String nomeCon = null;
				List<ParametroRelatorio> params = new ArrayList<ParametroRelatorio>();
				for(int i = 1; i <= columsNumber; i++){
					String columnName = rsMd.getColumnName(i);
					if("CODCON".equals(columnName)){
						codCon = rset.getInt(i);
					}else if("EMAIL".equals(columnName)){
						// An empty EMAIL becomes null. A row with neither a positive CODCON nor an
						// e-mail therefore yields a recipient whose fields are all null.
						email = StringUtils.getEmptyAsNull(rset.getString(i));
					}else if("NOMECON".equals(columnName)){
						nomeCon = rset.getString(i);
					}else if(paramsObrigatorios.containsKey(columnName)){
						Element param = (Element) paramsObrigatorios.get(columnName);
						ParametroRelatorio pr = new ParametroRelatorio();
						pr.classe = XMLUtils.getAttributeAsString(param, "classe");
						pr.nome = columnName;
						// If conversion fails, the error is printed and the parameter is still
						// added with a null valor. getPrintableReport later skips it, so the
						// report's own default applies.
						try{
							if("java.math.BigDecimal".equals(pr.classe)){
								pr.valor = rset.getBigDecimal(i);
							}else if("java.sql.Timestamp".equals(pr.classe)){
								pr.valor = rset.getTimestamp(i);
							}else{
								pr.valor = rset.getString(i);
							}
						}catch(Exception e){
							System.out.println("Erro ao converter o valor para o parametro '" + pr.nome + "' tipo '" + pr.classe + "' na constru\u00e7\u00e3o do relat\u00f3rio :" + e.getMessage());
						}
						params.add(pr);
					}
				}
				DestinatarioRelatorio dr = new DestinatarioRelatorio();
				// A positive CODCON takes priority, and the row's EMAIL and NOMECON are then
				// ignored. The name comes from the MSDDestinatario record. It falls back to ""
				// when the lookup throws or finds nothing.
				if(codCon > 0){
					dr.codCon = BigDecimal.valueOf(codCon);
					DynamicVO conVO = null;
					try{
						conVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
								.findEntityByPrimaryKeyAsVO("MSDDestinatario", dr.codCon);
					}catch(Exception e){}
					if(conVO != null){
						dr.nomeCon = conVO.asString("NOMECON");
					}else{
						dr.nomeCon = "";
					}
				}else if(email != null){
					dr.email = email;
					dr.nomeCon = nomeCon;
				}
				// Each row's recipient gets its own one-element list, so destinatarios and
				// parametros grow in step, one entry per row.
				List<DestinatarioRelatorio> destList = new ArrayList<DestinatarioRelatorio>();
				destList.add(dr);
				ar.destinatarios.add(destList);
				ar.parametros.add(params);
			}
		}finally{
			// Runs on success and failure alike, so the session opened above is always released.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	@SuppressWarnings("unchecked")
	private static void processaElementsStaticos(AgendamentoRelatorio ar,
			DynamicVO agendamentoRelatorioVO) throws Exception {

		// Builds exactly one parameter list from parametros/parametro elements. If the element is
		// absent, an empty list is added instead, so parametros always holds one entry on this
		// path.
		if(ar.configElem.getChild("parametros") != null){
			List<?> parametros = ar.configElem.getChild("parametros").getChildren("parametro");
			List<ParametroRelatorio> params = new ArrayList<ParametroRelatorio>();
			Iterator<?> ite = parametros.iterator();
			while(ite.hasNext()){
				Element param = (Element) ite.next();
				ParametroRelatorio pr = new ParametroRelatorio();
				pr.classe = XMLUtils.getAttributeAsString(param, "classe");
				pr.nome = XMLUtils.getAttributeAsString(param, "nome");
				try{
					if("java.math.BigDecimal".equals(pr.classe)){
						pr.valor = XMLUtils.getAttributeAsBigDecimal(param, "valor");
					}else if("java.sql.Timestamp".equals(pr.classe)){
						pr.valor = XMLUtils.getAttributeAsTimestamp(param, "valor");
					}else if("java.lang.Boolean".equals(pr.classe)){
						pr.valor = XMLUtils.getAttributeAsBoolean(param, "valor");
					}else{
						pr.valor = XMLUtils.getAttributeAsString(param, "valor");
					}
				}catch(Exception e){
					System.out.println("Erro ao converter o valor para o parametro '" + pr.nome + "' tipo '" + pr.classe + "' na constru\u00e7\u00e3o do relat\u00f3rio :" + e.getMessage());
				}
				params.add(pr);
			}
			ar.parametros.add(params);
		}else{
			ar.parametros.add(Collections.EMPTY_LIST);
		}

		// Recipients come from the record's DestinatarioRelatorioFormatado collection. A contact
		// whose ATIVO flag is false is skipped, and all remaining contacts share one list.
		if(agendamentoRelatorioVO != null){
			List<DestinatarioRelatorio> lstDest = new ArrayList<DestinatarioRelatorio>();
			for(DynamicVO destinatarioVO: (Collection<DynamicVO>) agendamentoRelatorioVO.asCollection("DestinatarioRelatorioFormatado")){
				DestinatarioRelatorio dr = new DestinatarioRelatorio();
				DynamicVO msdDestinatarioVO = (DynamicVO) destinatarioVO.getProperty("MSDDestinatario");
				if(!msdDestinatarioVO.asBoolean("ATIVO")){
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
	 * Returns null when AGENDAMENTO is null or empty. Otherwise it returns a clone of the root
	 * element, detached from the parsed Document.
	 */
	public static Element getConfigAgendamento(DynamicVO agendamentoVO)
			throws Exception {

		String configAgendamentoSource = StringUtils.getEmptyAsNull((String) agendamentoVO.getProperty("AGENDAMENTO"));
		if(configAgendamentoSource != null){
			InputSource input = new InputSource(new StringReader(configAgendamentoSource));
			SAXBuilder sax = new SAXBuilder();
			// With this feature on, any document containing a DOCTYPE declaration is rejected by
			// the parser.
			sax.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = sax.build(input);
			return (Element) document.getRootElement().clone();
		}
		return null;
	}

	/**
	 * Delegates with an empty map, so no extra primary-key parameters are added.
	 */
	public static byte[] getPrintableReport(BigDecimal nuRfe,
			List<?> parametrosList, BigDecimal codUsuLogado,
			EntityFacade dwfFacade)
					throws Exception {
		return getPrintableReport(nuRfe, parametrosList, codUsuLogado, dwfFacade, new HashMap<String, Object>());
	}

	/**
	 * Reuses the report held by the current VirtualizedReportSession when there is one; otherwise
	 * it loads the report by nuRfe. Parameters are layered in order: fixed system values first,
	 * then parametrosPK, then PDIR_MODELO, then each non-null ParametroRelatorio. Each later put
	 * overrides an earlier one. For example, a parameter named PCODUSULOGADO in parametrosList
	 * replaces codUsuLogado.
	 */
	public static byte[] getPrintableReport(BigDecimal nuRfe, List<?> parametrosList, BigDecimal codUsuLogado,
			EntityFacade dwfFacade, Map parametrosPK) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			final Report report;
			VirtualizedReportSession vrs = VirtualizedReportSession.getCurrent();
			if((vrs != null) && (vrs.getReport() != null)){
				report = VirtualizedReportSession.getCurrent().getReport();
			}else{
				report = ReportManager.getInstance().getReport(nuRfe, dwfFacade);
			}

			byte[] result = null;
			final Map<String, Object> parameters = new HashMap<String, Object>();
			JdbcWrapper jdbcWrapper = dwfFacade.getJdbcWrapper();
			// ISORACLE is true when getDialect() returns 0.
			parameters.put("ISORACLE", jdbcWrapper.getDialect() == 0);
			parameters.put("USERNAME", jdbcWrapper.getUserName());
			parameters.put("PCODUSULOGADO", codUsuLogado);
			parameters.put("PDATSIS", new java.util.Date(TimeUtils.getToday()));
			parameters.put("PDHSIS", new java.util.Date());
			parameters.putAll(parametrosPK);
			String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
			parameters.put("PDIR_MODELO", pastaModelos);
			if(parametrosList != null){
				Iterator<?> ite = parametrosList.iterator();
				while(ite.hasNext()){
					ParametroRelatorio pr = (ParametroRelatorio)ite.next();
					if(pr.getValor() != null){
						parameters.put(pr.getNome(), pr.getValor());
					}
				}
			}
			try{
				// Reports flagged runWithTX are filled inside a new transaction, but only when
				// none is active. The anonymous block cannot assign a local variable, so
				// FinalWrapper carries the bytes out of it.
				if(report.getRootNode().runWithTX && !JapeSession.getCurrentSession().hasTransaction()){
					final FinalWrapper<byte[]> fResult = new FinalWrapper<>();
					hnd.execWithTX(new JapeSession.TXBlock(){
						@Override
						public void doWithTx() throws Exception {
							fResult.setWrapperReference(fillReport(report, parameters));
						}
					});
					result = fResult.getWrapperReference();
				}else{
					result = fillReport(report, parameters);
				}
				return result;
			}catch(Exception e){
				// Wraps any failure with nuRfe in the message and keeps the original as the cause.
				// This lets callers still find EmptyDataSourceException through the cause chain.
				Exception wrapException = new Exception("Erro ao processar agendamento do relat\u00f3rio: " + nuRfe);
				wrapException.initCause(e);
				throw wrapException;
			}
		}finally{
			// Closes the JapeSession handle opened at the start, even when filling fails.
			JapeSession.close(hnd);
		}
	}

	public static byte[] getPrintableReport(Report reportLoades, Map<String, Object> parameters,
			BigDecimal codUsuLogado, EntityFacade dwfFacade) throws Exception {
		// Delegates with a null data source, so the report is filled from its own query over the
		// connection.
		return getPrintableReport(reportLoades, parameters, codUsuLogado, dwfFacade, null);
	}

	/**
	 * Same flow as the nuRfe variant, but the report is supplied by the caller. System parameters
	 * are written into the caller's map, overwriting any entries with those names. No primary-key
	 * map is merged, and dataSource is passed through to the fill.
	 */
	public static byte[] getPrintableReport(final Report reportLoades, final Map<String, Object> parameters,
			BigDecimal codUsuLogado, EntityFacade dwfFacade, JRDataSource dataSource) throws Exception {

		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			byte[] result = null;
			JdbcWrapper jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			parameters.put("ISORACLE", jdbcWrapper.getDialect() == 0);
			parameters.put("USERNAME", jdbcWrapper.getUserName());
			parameters.put("PCODUSULOGADO", codUsuLogado);
			parameters.put("PDATSIS", new java.util.Date(TimeUtils.getToday()));
			parameters.put("PDHSIS", new java.util.Date());
			String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
			parameters.put("PDIR_MODELO", pastaModelos);
			try{
				if(reportLoades.getRootNode().runWithTX && !JapeSession.getCurrentSession().hasTransaction()){
					final FinalWrapper<byte[]> fResult = new FinalWrapper<>();
					hnd.execWithTX(new JapeSession.TXBlock(){
						@Override
						public void doWithTx() throws Exception {
							fResult.setWrapperReference(fillReport(reportLoades, parameters, dataSource));
						}
					});
					result = fResult.getWrapperReference();
				}else{
					result = fillReport(reportLoades, parameters, dataSource);
				}
				return result;
			}catch(Exception e){
				Exception wrapException = new Exception("Erro ao processar o relat\u00f3rio.");
				wrapException.initCause(e);
				throw wrapException;
			}
		}finally{
			JapeSession.close(hnd);
		}
	}

	private static byte[] fillReport(Report report, Map<String, Object> parameters) throws Exception {
		return fillReport(report, parameters, null);
	}

	/**
	 * Chooses the connection by the report's data source name. The default source uses the DWF
	 * facade's wrapper; any other name gets a wrapper for that source. The session is closed in
	 * finally after fill returns the rendered bytes.
	 */
	private static byte[] fillReport(Report report, Map<String, Object> parameters, JRDataSource dataSource) throws Exception {
		JdbcWrapper jdbc = null;
		try{
			if(DataSourceDescriptor.isDefaultDs(report.getDsName())){
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			}else{
				jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(report.getDsName());
			}
			jdbc.openSession();
			return report.fill(parameters, jdbc.getConnection(), dataSource);
		}finally{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static Timestamp getProximoDisparo(DynamicVO agendamentoVO,
			Timestamp dtBase) throws Exception{
		TimeUtils.Schedule sc = new TimeUtils.Schedule();
		String configAgendamentoSource = StringUtils.getEmptyAsNull((String) agendamentoVO.getProperty("AGENDAMENTO"));
		if(configAgendamentoSource != null){
			InputSource input = new InputSource(new StringReader(configAgendamentoSource));
			SAXBuilder sax = new SAXBuilder();
			sax.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = sax.build(input);
			Element agendamentoXML = (Element) document.getRootElement().clone();

			Element horaElem = agendamentoXML.getChild("hora");
			Element mesesElem = agendamentoXML.getChild("meses");
			Element diasElem = agendamentoXML.getChild("dias");
			if(!Boolean.parseBoolean(diasElem.getAttributeValue("todoDia"))){
				if(Boolean.parseBoolean(diasElem.getAttributeValue("semanal")))
				{
					sc.setType(1); // semanal
					for(Element diaElem: (List<Element>) diasElem.getChildren("dia")){
						sc.addDayOfWeek(Integer.parseInt(diaElem.getText()));
					}
				}else
				{
					sc.setType(2); // mensal
					for(Element diaElem: (List<Element>) diasElem.getChildren("dia")){
						sc.addDayOfMonth(Integer.parseInt(diaElem.getText()));
					}
				}
			}else{
				sc.setType(0); // diario
			}
			sc.setHoras(Integer.parseInt(horaElem.getAttributeValue("horas")));
			sc.setMinutos(Integer.parseInt(horaElem.getAttributeValue("min")));
			for(Element mes: (List<Element>) mesesElem.getChildren("mes")){
				sc.addMonth(Integer.parseInt(mes.getText()));
			}

		}
		return sc.getNextTimeout(dtBase);
	}

	/**
	 * Daily schedules advance one day only when the base date and the candidate fall in the same
	 * month. Other schedules add the gap from getQtdDiasProxEnvio, then move to an allowed month
	 * without resetting the day. Calendar.add treats DAY_OF_WEEK like a day count, so both fields
	 * advance whole days.
	 */
	private static void ajustarProxDia(Element configAgendamento,
			Calendar calDtProxEnvio, Calendar calDtBase) {
		Element diasEnvioElem = configAgendamento.getChild("dias");
		if(XMLUtils.getAttributeAsBoolean(diasEnvioElem, "todoDia")){
			if(calDtBase.get(Calendar.MONTH) == calDtProxEnvio.get(Calendar.MONTH)){
				calDtProxEnvio.add(Calendar.DAY_OF_MONTH, 1);
			}
		}else{
			boolean ehDiasSemanais = XMLUtils.getAttributeAsBoolean(diasEnvioElem, "semanal");
			int campoTempo = ehDiasSemanais ? Calendar.DAY_OF_WEEK: Calendar.DAY_OF_MONTH;
			int qtdDiasProxEnvio = getQtdDiasProxEnvio(calDtBase, diasEnvioElem);
			calDtProxEnvio.add(campoTempo, qtdDiasProxEnvio);

			ajustarProxMes(configAgendamento, calDtProxEnvio, false);
		}
	}

	/**
	 * Sets only hour and minute. Seconds and milliseconds of the calendar stay as they were.
	 */
	private static void ajustarProxHora(Element configAgendamento,
			Calendar calDtProxEnvio) {
		Element horaEnvio= configAgendamento.getChild("hora");
		BigDecimal horas = XMLUtils.getAttributeAsBigDecimal(horaEnvio, "horas");
		BigDecimal minutos = XMLUtils.getAttributeAsBigDecimal(horaEnvio, "min");
		calDtProxEnvio.set(Calendar.HOUR_OF_DAY, horas.intValue());
		calDtProxEnvio.set(Calendar.MINUTE, minutos.intValue());
	}

	/**
	 * getMesProxEnvio returns a 0-based Calendar month. If the calendar is already past that
	 * month, a year is added first. For example, with months {3, 6} and the calendar in August
	 * (MONTH 7), the target is 2. Because 7 > 2, the date moves to March of the next year. When
	 * resetarDiaMes is true and the month changes, the day is set to 1 first.
	 */
	private static void ajustarProxMes(Element configAgendamento,
			Calendar calDtProxEnvio, boolean resetarDiaMes) {
		Element mesesEnvioElem = configAgendamento.getChild("meses");
		if(mesesEnvioElem != null){
			int proxMesEnvio = getMesProxEnvio(calDtProxEnvio, mesesEnvioElem);
			if(resetarDiaMes && (calDtProxEnvio.get(Calendar.MONTH) != proxMesEnvio)){
				calDtProxEnvio.set(Calendar.DAY_OF_MONTH, 1);
			}
			if(calDtProxEnvio.get(Calendar.MONTH) > proxMesEnvio) {
				calDtProxEnvio.add(Calendar.YEAR, 1); // o mês de envio já passou neste ano: avança para o próximo ano
			}
			calDtProxEnvio.set(Calendar.MONTH, proxMesEnvio);
		}
	}

	@SuppressWarnings("unchecked")
	private static int getMesProxEnvio(Calendar calDtBase, Element tagMesesEnvioElem) {
		Collection<Element> mesesEnvioElem = tagMesesEnvioElem.getChildren();
		List<BigDecimal> mesesEnvio = new ArrayList<BigDecimal>();
		for(Element mesEnvioElem: mesesEnvioElem){
			mesesEnvio.add(XMLUtils.getContentAsBigDecimal(mesEnvioElem));
		}
		Collections.sort(mesesEnvio);
		BigDecimal proxMesEnvio = null;
		int mesBase = calDtBase.get(Calendar.MONTH) + 1;
		for(BigDecimal mesEnvio: mesesEnvio)
		{
			if(mesBase <= mesEnvio.intValue()){
				proxMesEnvio = mesEnvio;
				break;
			}
		}
		if(proxMesEnvio == null){
			for(BigDecimal mesEnvio: mesesEnvio){
				if(mesBase > mesEnvio.intValue()){
					proxMesEnvio = mesEnvio;
					break;
				}
			}
			return proxMesEnvio.intValue() - 1;
		}
		return proxMesEnvio.intValue() - 1;
	}

	@SuppressWarnings("unchecked")
	private static int getQtdDiasProxEnvio(Calendar calDtBase, Element diasEnvioElem) {
		List<BigDecimal> diasEnvio = new ArrayList<BigDecimal>();
		for(Object diaEnvioElem : diasEnvioElem.getChildren()){
			diasEnvio.add(XMLUtils.getContentAsBigDecimal((Element)diaEnvioElem));
		}
		Collections.sort(diasEnvio);
		int qtdDiasProxEnvio = 0;
		BigDecimal proxDiaEnvio = null;
		boolean ehDiasSemanais = XMLUtils.getAttributeAsBoolean(diasEnvioElem, "semanal");
		int diaBase = calDtBase.get(Calendar.DAY_OF_MONTH);
		if(ehDiasSemanais) {
			diaBase = calDtBase.get(Calendar.DAY_OF_WEEK);
		}
		for(BigDecimal diaEnvio : diasEnvio)
		{
			if(diaBase < diaEnvio.intValue()){
				proxDiaEnvio = diaEnvio;
				break;
			}
		}
		if(proxDiaEnvio == null){
			for(BigDecimal diaEnvio : diasEnvio){
				if(diaBase > diaEnvio.intValue()){
					proxDiaEnvio = diaEnvio;
					break;
				}
			}
		}
		if(proxDiaEnvio != null){
			qtdDiasProxEnvio = proxDiaEnvio.intValue() - diaBase;
			int maxDias = ehDiasSemanais ? 7 : calDtBase.getActualMaximum(Calendar.DAY_OF_MONTH);
			if(qtdDiasProxEnvio < 0) {
				qtdDiasProxEnvio = (maxDias - diaBase) + proxDiaEnvio.intValue();
			}
		}
		return qtdDiasProxEnvio;
	}

	/**
	 * For each index i, fills the report with parameter set i as user 0 and mails the result to
	 * recipient list i. When EmptyDataSourceException appears anywhere in the cause chain, that
	 * entry is skipped and the loop continues.
	 */
	public static void enviarRelatorio(Timestamp dtAgora, EntityFacade dwfFacade, DynamicVO agendamentoVencidoVO, BigDecimal nuRfe) throws Exception{
		AgendamentoRelatorio agendamentoRel = montaAgendamentoInfo(agendamentoVencidoVO);
		List<?> parametrosList = agendamentoRel.getParametros();
		List<?> destinatariosList = agendamentoRel.getDestinatarios();
		for(int i = 0; i < parametrosList.size(); i++){
			List<ParametroRelatorio> paramsRelatorio = (List<ParametroRelatorio>) parametrosList.get(i);

			try{
				byte[] printReport = getPrintableReport(nuRfe, paramsRelatorio, BigDecimalUtil.valueOf(0L), dwfFacade);
				enviarRelatorio(agendamentoVencidoVO, printReport, dtAgora, (Collection<DestinatarioRelatorio>)destinatariosList.get(i));
			}catch(Exception e){
				// Any other failure stops the loop, so later entries are neither filled nor sent.
				if(!ExceptionIterator.isCausedBy(e, EmptyDataSourceException.class))
					throw e;
			}
		}
	}

	/**
	 * Stores the rendered file once, then queues one e-mail per recipient. Each queued e-mail has
	 * CC rows and links to every attachment collected so far.
	 */
	private static void enviarRelatorio(DynamicVO agendamentoRelatorioVO, byte[] print, Timestamp agora, Collection<DestinatarioRelatorio> destinatarios) throws Exception {
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		String formato = (String) agendamentoRelatorioVO.asString("Relatorio.FORMATO");
		// A null FORMATO becomes a space, so charAt(0) is safe and falls to the PDF default. The
		// first letter alone picks the label, file extension and MIME type.
		formato = formato != null ? formato : " ";
		String descrFormato;
		String extensao;
		String mimeType;
		switch(formato.charAt(0)){
		case 'W':
			descrFormato = "Excel";
			extensao = "docx";
			mimeType = "application/msword";
			break;
		case 'X': // Excel
			descrFormato = "Excel";
			extensao = "xls";
			mimeType = "application/vnd.ms-excel";
			break;
		case 'Z': // PDF
		default:
			descrFormato = "PDF";
			extensao = "pdf";
			mimeType = "application/pdf";
		}

		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String strDataAgora = dtFormat.format(agora);

		String assunto = null;
		String mensagem = null;
		// Subject and body come from the first available source. ARQMODEMAIL is a template
		// rendered per recipient in the loop. EMAILMANUAL is XML with ASSUNTO and an optional MSG.
		// If neither exists, a default text with the report name and timestamp is used.
		String modeloEMail = agendamentoRelatorioVO.asString("ARQMODEMAIL");
		String emailManual = null;
		if(agendamentoRelatorioVO.asClob("EMAILMANUAL") != null){
			emailManual = new String(agendamentoRelatorioVO.asClob("EMAILMANUAL"));
		}

		String nomeRelatorio = (String) ((DynamicVO) agendamentoRelatorioVO.getProperty("Relatorio")).getProperty("DESCRICAO");
		if(modeloEMail != null){
			// assunto e mensagem são gerados por destinatário a partir do modelo de e-mail
		}else if(emailManual != null){
			InputSource input = new InputSource(new StringReader(emailManual));
			SAXBuilder sax = new SAXBuilder();
			sax.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = sax.build(input);
			Element emailXML = (Element) document.getRootElement().clone();
			Element assuntoElem = emailXML.getChild("ASSUNTO");
			Element mensagemElem = emailXML.getChild("MSG");
			// MSG is serialised with its child markup, then its own start and end tags are
			// stripped, leaving the inner content as the body. Without MSG, mensagem stays null.
			assunto = assuntoElem.getValue();
			if(mensagemElem != null){
				XMLOutputter oup = new XMLOutputter();
				mensagem = oup.outputString(mensagemElem).replace("<MSG>", "").replace("</MSG>","");
			}
		}else{
			assunto = "Relat\u00f3rio '" + nomeRelatorio + "' " + strDataAgora;
			StringBuffer msgBuff = new StringBuffer();
			msgBuff.append("Em anexo consta o relat\u00f3rio '");
			msgBuff.append(nomeRelatorio);
			msgBuff.append("' em formato " + descrFormato + " gerado em ");
			msgBuff.append(strDataAgora);
			msgBuff.append(".\n\nVoc\u00ea est\u00e1 recebendo esta mensagem por que faz parte da lista de destinat\u00e1rios deste relat\u00f3rio autom\u00e1tico.");
			msgBuff.append("\nPara n\u00e3o receber mais esta mensagem entre em contato com o administrador do sistema MeldariaW.");
			mensagem = msgBuff.toString();
		}

		// Builds the attachment file name by turning spaces into underscores and appending the
		// extension. For example, "Vendas Mensais" becomes "Vendas_Mensais.pdf" before the two
		// StringUtils clean-ups run.
		nomeRelatorio = nomeRelatorio.replaceAll(" ", "_");
		nomeRelatorio = nomeRelatorio + "." + extensao;
		nomeRelatorio = StringUtils.removerCaracteresEspeciais(nomeRelatorio);
		nomeRelatorio = StringUtils.replaceAccentuatedChars(nomeRelatorio);

		// The report is stored as a single AnexoMensagem row. Every recipient's queue entry links
		// to it by the NUANEXO key read back after creation.
		DynamicVO anexoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
		anexoVO.setProperty("NOMEARQUIVO", nomeRelatorio);
		anexoVO.setProperty("TIPO", mimeType);
		anexoVO.setProperty("ANEXO", print);
		PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);
		anexoVO = (DynamicVO) anexoEntity.getValueObject();

		// Starts with the report attachment. Template images stored inside the loop are appended
		// to this same collection.
		Collection<BigDecimal> anexosEmail = new ArrayList<BigDecimal>();
		anexosEmail.add(anexoVO.asBigDecimal("NUANEXO"));

		for(DestinatarioRelatorio destinatario: destinatarios){

			Collection<String> emailCC = new ArrayList<String>();

			BigDecimal codDestinatario = BigDecimalUtil.getValueOrZero(destinatario.getCodCon());
			String nomeCon = StringUtils.getNullAsEmpty(destinatario.getNomeCon());
			String email = StringUtils.getNullAsEmpty(destinatario.getEmail());
			// One field may hold several addresses separated by ';' or ','. The first becomes the
			// main address and the rest become CC. For example, "a@x;b@y,c@z" gives main a@x and
			// CC b@y, c@z. An empty field splits to one empty string with no CC.
			String[] listaEmails = email.replace(";", ",").split(",");
			email = (listaEmails.length > 0) ? listaEmails[0] : email;

			if(listaEmails.length > 0){
				for(int i = 1; i < listaEmails.length; i++){
					emailCC.add(listaEmails[i]);
				}
			}

			if(modeloEMail != null){
				// The template is rendered with this recipient's name, so subject and body can
				// differ per recipient. Each inline image is saved as an attachment, with its map
				// key stored as CID.
				AmbienteImpressaoRelatorioHelper ambienteImpressao = AmbienteImpressaoRelatorioHelper.build(agendamentoRelatorioVO, nomeCon, agora, nomeRelatorio, descrFormato);
				EMailProcessor eMailProcessor = new EMailProcessor(ambienteImpressao.getEnvironment());
				EMailProcessor.Message msgProcessada = eMailProcessor.process(modeloEMail);
				assunto = msgProcessada.getSubject();
				mensagem = msgProcessada.getBody();
				if (msgProcessada.getImages() != null) {
					for (Map.Entry<String, EMailProcessor.Attachment> img  : msgProcessada.getImages().entrySet()) {
						DynamicVO anexoMsgVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
						EMailProcessor.Attachment attachment = img.getValue();
						anexoMsgVO.setProperty("NOMEARQUIVO", attachment.getFileName());
						anexoMsgVO.setProperty("ANEXO", attachment.getData());
						anexoMsgVO.setProperty("TIPO", attachment.getMimeType());
						anexoMsgVO.setProperty("CID", img.getKey());
						PersistentLocalEntity anexoImgEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
						anexoMsgVO = (DynamicVO) anexoImgEntity.getValueObject();
						BigDecimal nuAnexo = anexoMsgVO.asBigDecimal("NUANEXO");
						anexosEmail.add(nuAnexo);
					}

				}
			}

			//Criando fila de mensagem
			MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfFacade
					.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
			filaVO.setCODCON(codDestinatario);
			// A zero code marks an address-only recipient from the SQL path, with no contact
			// record.
			if(codDestinatario.intValue() == 0){
				filaVO.setEMAIL(email);
			}
			filaVO.setCODMSG(null);
			filaVO.setSTATUS("Pendente");
			filaVO.setTIPOENVIO("E");
			// The entry is queued as Pendente, allows at most 3 send attempts, and uses the
			// record's SMTP code and responsible user.
			filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
			// Round-trips the body through ISO-8859-1. Characters outside that charset come back
			// as '?'.
			filaVO.setMENSAGEM(new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
			filaVO.setASSUNTO(assunto);
			filaVO.setCODUSU(agendamentoRelatorioVO.asBigDecimalOrZero("CODUSURESP"));
			filaVO.setCODSMTP(agendamentoRelatorioVO.asBigDecimal("CODSMTP"));
			filaVO.setEMAIL(email);
			PersistentLocalEntity filaEntity = dwfFacade.createEntity("MSDFilaMensagem", filaVO);

			// The generated CODFILA key of the new queue row ties the CC rows and attachment links
			// below to this message.
			BigDecimal codFila = (BigDecimal) ((DynamicVO) filaEntity.getValueObject()).getProperty("CODFILA");
			if(!emailCC.isEmpty()) {
				for (String emailCCDest : emailCC) {
					DynamicVO emailDestCCVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
					emailDestCCVO.setProperty("CODFILA", codFila);
					emailDestCCVO.setProperty("EMAIL", emailCCDest);
					dwfFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailDestCCVO);
				}
			}

			// Links every collected attachment (the report plus any stored template images) to
			// this queue entry.
			for(BigDecimal nuAnexo: anexosEmail){
				DynamicVO anexoPorMsgVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
				anexoPorMsgVO.setProperty("CODFILA", codFila);
				anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);
				dwfFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
			}
		}
	}
}
