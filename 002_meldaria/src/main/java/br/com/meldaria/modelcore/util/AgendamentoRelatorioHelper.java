package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.sql.MacroTranslator;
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
import br.com.meldaria.modelcore.snkstore.app.ArmazenamentoAPP;
import br.com.meldaria.modelcore.snkstore.model.APPDTO;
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

public class AgendamentoRelatorioHelper {
	
	public static final String SHOW_ERROR_ON_DATE_CONFLICT = "viz.rel.show.error.on.date.conflict";
    /**
     * Report parameter name under which the extra key maps are passed.
     */
    public static final String OTHERS_PKS = "OTHERS_PKS";
    public static final String CHAVE_AVISO = "AVISO_RELATORIO_COMPILACAO";
    private static BigDecimal nuApp = null;
    
	/**
	 * Dado uma data inicial e final, verifica se o agendamento deve ser retornado
	 * 
	 * @param dhInicio data inicial do agendamento
	 * @param dhFim data final do agendamento
	 * @return true se o momento atual estiver dentro do período do agendamento
	 */
	public static boolean agendamentoEstaAtivo(Timestamp dhInicio, Timestamp dhFim){
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		// Retorna true se as datas forem nulas.
		// Se não for nulas, verifica se estão dentro do período para ser retornado.
		if(dhInicio != null){
			if(agora.before(dhInicio)){
				return false;
			}
		}
		
		if(dhFim != null){
			if(agora.after(dhFim)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Retorna um objeto <code>AgendamentoRelatorio</code> que contém as informações necessárias para 
	 * a geração do relatório agendado com base no XML do agendamento
	 * armazenado no campo AGENDAMENTO do DynamicVO <code>AgendamentoRelatorio</code>fornecido.
	 * 
	 * @param agendamentoVO DynamicVO da entidade <code>AgendamentoRelatorio</code> utilizado para a obtenção
	 * das informações de agendamento e parâmetros.
	 * @return AgendamentoRelatorio contendo os dados do agendamento fornecido.
	 * @throws Exception Se ocorrer algum problema na conversão.
	 */
	public static AgendamentoRelatorio montaAgendamentoInfo(DynamicVO agendamentoVO) throws Exception {
		return montaAgendamentoInfo(getConfigAgendamento(agendamentoVO), agendamentoVO);
	}
	
	/**
	 * Retorna um objeto <code>AgendamentoRelatorio</code> que contém as informações necessárias para 
	 * a geração do relatório agendado com base no elemento XML do agendamento fornecido. 
	 * 
	 * @param agendamento Element de agendamento com as informações de parâmetros.
	 * @return AgendamentoRelatorio contendo os dados do agendamento fornecido.
	 * @throws Exception
	 */
	public static AgendamentoRelatorio montaAgendamentoInfo(Element agendamento) throws Exception {
		return montaAgendamentoInfo(agendamento, null);
	}
	
	/**
	 * Retorna um objeto <code>AgendamentoRelatorio</code> que contém as informações necessárias para 
	 * a geração do relatório agendado com base no elemento XML do agendamento 
	 * fornecido e no DynamicVO do agendamento para cadastrados fixos.
	 * 
	 * @param agendamento Element de agendamento com as informações de parâmetros.
	 * @param agendamentoRelatorioVO DynamicVO da entidade <code>AgendamentoRelatorio</code> utilizado para 
	 * a obtenção dos destinatários fixos do agendamento. 
	 * @return AgendamentoRelatorio contendo os dados do agendamento fornecido.
	 * @throws Exception
	 */
	public static AgendamentoRelatorio montaAgendamentoInfo(Element agendamento, DynamicVO agendamentoRelatorioVO) throws Exception {
		AgendamentoRelatorio ar = new AgendamentoRelatorio();
		ar.configElem = agendamento;
		Element sqlElem = ar.configElem.getChild("sql");
		// A non-blank sql element replaces both the static parameters and the fixed recipients.
		if(sqlElem == null || sqlElem.getTextTrim().isEmpty()) {
			processaElementsStaticos(ar, agendamentoRelatorioVO);
		} else {
			processaSQLElement(ar, sqlElem);
		}
		return ar;
	}
	
	/**
	 * Runs the configured SQL and turns each row into one parameter list and one recipient list of
	 * a single recipient, added at the same index. Columns CODCON, EMAIL and NOMECON describe the
	 * recipient. Any other column is used only if it names a parameter under camposObrigatorios.
	 */
	private static void processaSQLElement(AgendamentoRelatorio ar, Element sqlElem) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer();
			buf.append(sqlElem.getTextTrim());
			// Macros in the SQL are translated for the current database dialect before the query
			// runs.
			MacroTranslator.translate(jdbcWrapper.getDialect(), buf);
			
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(buf.toString());
			ResultSet rset = pstm.executeQuery();
			ResultSetMetaData rsMd = rset.getMetaData();
						
			int columsNumber = rsMd.getColumnCount();
			Map paramsObrigatorios = new HashMap();
			
			// lê todos os parâmetros obrigatórios para validar na sql
			Element paramsObrigElem = ar.configElem.getChild("camposObrigatorios");
			if(paramsObrigElem != null) {
				Iterator ite = paramsObrigElem.getChildren("parametro").iterator();
				while(ite.hasNext()) {
					Element param = (Element) ite.next();
					paramsObrigatorios.put(param.getAttributeValue("nome"), param);
				}
			}
			
			while(rset.next()) {
				int codCon = 0;
				String email = null;
				String nomeCon = null;
				List<ParametroRelatorio> params = new ArrayList<ParametroRelatorio>(); 
				for(int i=1; i <= columsNumber; i++) {
					// Column names are matched exactly as the driver reports them, so aliases must
					// use the same case as the parameter names.
					String columnName = rsMd.getColumnName(i);
					if("CODCON".equals(columnName)) {
						codCon = rset.getInt(i);
					} else if("EMAIL".equals(columnName)) {
						email = StringUtils.getEmptyAsNull( (String) rset.getString(i) );
					} else if("NOMECON".equals(columnName)) {
						nomeCon = rset.getString(i);
					} else if(paramsObrigatorios.containsKey(columnName)) {
						Element param = (Element) paramsObrigatorios.get(columnName);
						ParametroRelatorio pr = new ParametroRelatorio();
						pr.classe = XMLUtils.getAttributeAsString(param,"classe");
						pr.nome = columnName;
						try {
							if("java.math.BigDecimal".equals(pr.classe)) {
								pr.valor = rset.getBigDecimal(i);
							} else if("java.sql.Timestamp".equals(pr.classe)) {
								pr.valor = rset.getTimestamp(i);
							} else {
								pr.valor = rset.getString(i);
							}
						} catch (Exception e) {
							System.out.println("Erro ao converter o valor para o parametro '"+pr.nome+"' tipo '"+pr.classe+"' na construção do relatório :"+e.getMessage());
							if("java.sql.Timestamp".equals(pr.classe)) {
								System.out.println("Para conversão correta de datas, favor utilizar a expressão: 'convertToTimestamp(DD/MM/AAAA)'.");
							}
						}
						params.add(pr);
					}
				}
				
				DestinatarioRelatorio dr = new DestinatarioRelatorio();
				// A positive CODCON wins over EMAIL. A row with neither yields a recipient whose
				// fields are all null.
				if(codCon > 0) {
					dr.codCon = BigDecimal.valueOf(codCon);
					DynamicVO conVO = null;
					try {
						 conVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("MSDDestinatario", dr.codCon);
					} catch (Exception e) {
					}
					if(conVO != null) {
						dr.nomeCon = conVO.asString("NOMECON");
					} else {
						dr.nomeCon = "";
					}
				} else if(email != null) {
					dr.email = email;
					dr.nomeCon = nomeCon;					
				}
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
	 * Builds exactly one parameter list and, when the VO is given, one recipient list, so both
	 * line up at index 0.
	 */
	private static void processaElementsStaticos(AgendamentoRelatorio ar, DynamicVO agendamentoRelatorioVO) throws Exception {
		// Cria conjunto de ParametroRelatorio com base no Element parametros do XML de
		// agendamento
		if(ar.configElem.getChild("parametros") != null) {
			List<?> parametros = ar.configElem.getChild("parametros").getChildren("parametro");
			List<ParametroRelatorio> params = new ArrayList<ParametroRelatorio>();
			
			Iterator<?> ite = parametros.iterator();
			while(ite.hasNext()) {
				Element param = (Element) ite.next();
				ParametroRelatorio pr = new ParametroRelatorio();
				pr.classe = XMLUtils.getAttributeAsString(param,"classe");
				pr.nome = XMLUtils.getAttributeAsString(param,"nome");
				try {
					if("java.math.BigDecimal".equals(pr.classe)) {
						pr.valor = XMLUtils.getAttributeAsBigDecimal(param, "valor");
					} else if("java.sql.Timestamp".equals(pr.classe)) {
						pr.valor = XMLUtils.getAttributeAsTimestamp(param, "valor");
					} else if("java.lang.Boolean".equals(pr.classe)) {
						pr.valor = XMLUtils.getAttributeAsBoolean(param, "valor");
					} else {
						pr.valor = XMLUtils.getAttributeAsString(param, "valor");
					}
				} catch (Exception e) {
					System.out.println("Erro ao converter o valor para o parametro '"+pr.nome+"' tipo '"+pr.classe+"' na construção do relatório :"+e.getMessage());
				}
				params.add(pr);
				
			}
			ar.parametros.add(params);
		} else {
			// An empty list is still added, so there is always one parameter set and the report is
			// generated once.
			ar.parametros.add(Collections.EMPTY_LIST);
		}
		
		// Cria conjunto de DestinatarioRelatorio com base nos destinatários formatados do 
		// agendamento
		if(agendamentoRelatorioVO != null) {
			List<DestinatarioRelatorio> lstDest = new ArrayList<DestinatarioRelatorio>();
			for(DynamicVO destinatarioVO :	(Collection<DynamicVO>) agendamentoRelatorioVO.asCollection("DestinatarioRelatorioFormatado")) {
				DestinatarioRelatorio dr = new DestinatarioRelatorio();
				DynamicVO msdDestinatarioVO = (DynamicVO) destinatarioVO.getProperty("MSDDestinatario");
				// Each formatted recipient is expected to reference an MSDDestinatario record.
				if(!msdDestinatarioVO.asBoolean("ATIVO")) {
					// Somente destinatários ativos. 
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
	 * Retorna um Element XML do agendamento com base no VO do agendamento fornecido.
	 * @param agendamentoVO DynamicVO da entidade <code>AgendamentoRelatorio</code> referente ao agendamento
	 * a ser construído.
	 * @return Element com o texto XML de configurações do agendamento ou <code>null</code> 
	 * caso não haja configuração do agendamento.
	 * @throws Exception Se ocorrer algum problema na conversão.
	 */
	public static Element getConfigAgendamento(DynamicVO agendamentoVO) throws Exception {
		Element agendamentoXML = null;
		// A null or empty AGENDAMENTO returns null without parsing.
		String configAgendamentoSource = StringUtils.getEmptyAsNull( (String) agendamentoVO.getProperty("AGENDAMENTO") );
		if(configAgendamentoSource != null){
			InputSource input = new InputSource(new StringReader(configAgendamentoSource));			
			SAXBuilder sax = new SAXBuilder();
			// Bloqueia entidades externas.
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final Document document = sax.build(input);
			// The root is cloned so the returned element has no parent document and can be
			// attached elsewhere.
			agendamentoXML = (Element) document.getRootElement().clone();
		}
		return agendamentoXML;
	}
	
	/**
	 * Retorna o relatório preenchido com base no código do relatório fornecido.
	 * 
	 * @param nuRfe
	 * @param parametrosList
	 * @param codUsuLogado
	 * @param dwfFacade
	 * @return Bytes representando o relatório.
	 * @throws Exception Se ocorrer algum problema durante a criação do relatório.
	 */
	public static byte[] getPrintableReport(BigDecimal nuRfe, 
			List<?> parametrosList, BigDecimal codUsuLogado, EntityFacade dwfFacade) throws Exception {

		return getPrintableReport(nuRfe, parametrosList, codUsuLogado, dwfFacade, new HashMap());
	}
	
	/**
	 * Retorna o relatório preenchido com base no código do relatório fornecido.
	 * 
	 * @param nuRfe
	 * @param parametrosList
	 * @param codUsuLogado
	 * @param dwfFacade
	 * @param parametrosPK
	 * @return Bytes representando o relatório.
	 * @throws Exception Se ocorrer algum problema durante a criação do relatório.
	 */
	public static byte[] getPrintableReport(BigDecimal nuRfe, 
			List<?> parametrosList, BigDecimal codUsuLogado, EntityFacade dwfFacade,
			Map parametrosPK) throws Exception {

		return getPrintableReport(nuRfe, parametrosList, codUsuLogado, dwfFacade, parametrosPK, false);
	}
	

	public static byte[] getPrintableReport(BigDecimal nuRfe,
			List<?> parametrosList, BigDecimal codUsuLogado,
			EntityFacade dwfFacade, Map parametrosPK, boolean format)
			throws Exception {
		return getPrintableReport(nuRfe, parametrosList, codUsuLogado, dwfFacade, parametrosPK, format, null, null);
		
	}
	
	public static byte[] getPrintableReport(BigDecimal nuRfe,
			List<?> parametrosList, BigDecimal codUsuLogado,
			EntityFacade dwfFacade, Map parametrosPK, boolean format, List<Map<String, Object>> othersPks, BigDecimal nuApp)
			throws Exception {
		return getPrintableReport(nuRfe, parametrosList, codUsuLogado, dwfFacade, parametrosPK, format, othersPks, nuApp, null);
	}
	
	/**
	 * Retorna o relatório preenchido com base no código do relatório fornecido.
	 * 
	 * @param nuRfe
	 * @param parametrosList
	 * @param codUsuLogado
	 * @param dwfFacade
	 * @param parametrosPK
	 * @param format
	 * @return Bytes representando o relatório.
	 * @throws Exception
	 *             Se ocorrer algum problema durante a criação do relatório.
	 */
	public static byte[] getPrintableReport(BigDecimal nuRfe, List<?> parametrosList, BigDecimal codUsuLogado, EntityFacade dwfFacade, Map parametrosPK, boolean format, List<Map<String, Object>> othersPks, BigDecimal nuApp, Report.LifeCycleListener lifeCycleListener) throws Exception {
		JapeSession.SessionHandle hnd=null;//NOSONAR
		try {
			
			hnd = JapeSession.open();
			// Guarantees that the OTHERS_PKS parameter is never null.
			if(othersPks == null) othersPks = new ArrayList<Map<String, Object>>();

			final Report report;
			// A report already held by the current VirtualizedReportSession wins; nuRfe and nuApp
			// are then not used to load it.
			VirtualizedReportSession vrs = VirtualizedReportSession.getCurrent();
			if(nuApp == null) {
				if (vrs != null && vrs.getReport() != null) {
					report = VirtualizedReportSession.getCurrent().getReport();
				} else {
					report = ReportManager.getInstance().getReport(nuRfe, dwfFacade, null, false, false, null, lifeCycleListener);
				}
			} else {
				if (vrs != null && vrs.getReport() != null) {
					report = VirtualizedReportSession.getCurrent().getReport();
				} else {
					report = ReportManager.getInstance().getReport(nuRfe, dwfFacade, null, false, false, nuApp, lifeCycleListener);
				}
			}
			byte[] result = null;
	
			Map<String, Object> parameters = new HashMap<String, Object>();
					
			JdbcWrapper jdbcWrapper = dwfFacade.getJdbcWrapper();
			// Dialect 0 sets ISORACLE to true; any other dialect sets it to false.
			parameters.put("ISORACLE", jdbcWrapper.getDialect() == 0);
			parameters.put("USERNAME", jdbcWrapper.getUserName());
			parameters.put("PCODUSULOGADO", codUsuLogado);
			parameters.put("PDATSIS", new Date(TimeUtils.getToday()));
			parameters.put("PDHSIS", new Date());
			// Order matters here. parametrosPK can override the fixed system parameters above, and
			// the loop below can override all of them, including OTHERS_PKS and PDIR_MODELO.
			parameters.putAll(parametrosPK);
			parameters.put(OTHERS_PKS, othersPks);
			// Inclui parâmetro baseado no parâmetro os.diretorio.modelos
			String pastaModelos = StringUtils.getEmptyAsNull( (String) MGECoreParameter.getParameter("os.diretorio.modelos") );
			parameters.put("PDIR_MODELO", pastaModelos);
			
			if(parametrosList != null){
				Iterator<?> ite = parametrosList.iterator();
				while(ite.hasNext()){
					ParametroRelatorio pr = (ParametroRelatorio) ite.next();
					// Null values are skipped so the report keeps its own default. Parameters
					// whose conversion failed while being read from the schedule arrive here with
					// null values.
					if(pr.getValor() != null){
						parameters.put(pr.getNome(), pr.getValor());
					}
				}
			}
					
			try {
				if(report.getRootNode().runWithTX && !JapeSession.getCurrentSession().hasTransaction()){
					
					final FinalWrapper<byte[]> fResult = new FinalWrapper<byte[]>();
					
					// FinalWrapper carries the bytes out of the anonymous TXBlock. A new
					// transaction is opened only when the report asks for one and none is active,
					// so an enclosing transaction is reused.
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							// The transactional path passes output format 'J', while the plain
							// path below passes none. The two branches can therefore reach
							// different Report.fill overloads.
							fResult.setWrapperReference(fillReport(report, parameters, null, 'J'));
						}
					});												
					
					result = (byte[]) fResult.getWrapperReference();					
					
				} else {
					result = fillReport(report, parameters);					
				}								
			} catch (Exception e){
				// The original exception is kept as the cause. enviarRelatorio relies on that
				// chain to detect EmptyDataSourceException through isCausedBy.
				final Exception wrapException = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02510", new Exception("Erro ao processar agendamento do relatório: " + nuRfe));//NOSONAR
				wrapException.initCause(e);
				throw wrapException;
			}
	
			return result;
		} finally {
			JapeSession.close(hnd);
		}
	
	}
	
	/**
	 * Retorna o relatório preenchido a partir de um Report já carregado.
	 * @param reportLoades 
	 * @param parameters 
	 * @param codUsuLogado
	 * @param dwfFacade
	 * @return Bytes representando o relatório.
	 */
	public static byte[] getPrintableReport(final Report reportLoades, final Map<String, Object> parameters, BigDecimal codUsuLogado, EntityFacade dwfFacade) throws Exception {//NOSONAR
		return getPrintableReport(reportLoades, parameters, codUsuLogado, dwfFacade, null);
	}

	public static byte[] getPrintableReport(final Report reportLoades, final Map<String, Object> parameters, BigDecimal codUsuLogado, EntityFacade dwfFacade, final JRDataSource dataSource) throws Exception {//NOSONAR
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			byte[] result = null;
			JdbcWrapper jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			// These puts write into the caller's map and overwrite any value the caller gave for
			// these keys.
			parameters.put("ISORACLE", jdbcWrapper.getDialect() == 0);
			parameters.put("USERNAME", jdbcWrapper.getUserName());
			parameters.put("PCODUSULOGADO", codUsuLogado);
			parameters.put("PDATSIS", new Date(TimeUtils.getToday()));
			parameters.put("PDHSIS", new Date());
			// Inclui parâmetro baseado no parâmetro os.diretorio.modelos
			String pastaModelos = StringUtils.getEmptyAsNull( (String) MGECoreParameter.getParameter("os.diretorio.modelos") );
			parameters.put("PDIR_MODELO", pastaModelos);
			
			try {
				if (reportLoades.getRootNode().runWithTX && !JapeSession.getCurrentSession().hasTransaction()) {
					final FinalWrapper<byte[]> fResult = new FinalWrapper<byte[]>();
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							fResult.setWrapperReference(fillReport(reportLoades, parameters, dataSource));
						}
					});
					result = (byte[]) fResult.getWrapperReference();
				} else {
					result = fillReport(reportLoades, parameters, dataSource);
				}
			} catch (Exception e) {
				final Exception wrapException = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02511", new Exception("Erro ao processar o relatório."));// NOSONAR
				wrapException.initCause(e);
				throw wrapException;
			}
			return result;
		} finally {
			JapeSession.close(hnd);
		}
	}

	private static byte[] fillReport(Report report, Map<String, Object> parameters) throws Exception {
		return fillReport(report, parameters, null);
	}

	private static byte[] fillReport(Report report, Map<String, Object> parameters, JRDataSource dataSource) throws Exception {
		return fillReport(report, parameters, dataSource, (char) 0);
	}
	
	private static byte[] fillReport(Report report, Map<String, Object> parameters, JRDataSource dataSource, char outputFormat) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			// A report on a non-default data source is filled over that data source's connection.
			// The session is closed in finally on both paths.
			if (DataSourceDescriptor.isDefaultDs(report.getDsName())) {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			} else {
				jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(report.getDsName());
			}
			
			jdbc.openSession();
			// 0 means no explicit output format and selects the fill overload without one.
			if (outputFormat == 0) {
				return report.fill(parameters, jdbc.getConnection(), dataSource);
			} else {
				return report.fill(parameters, jdbc.getConnection(), dataSource, outputFormat);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Carrega o agendamento fornecido no parâmetro 1 e returna o próximo disparo desse agendamento com base
	 * na data inicial e nos dados configurados para o agendamento do relatório.
	 * 
	 * @param agendamentoVO Agendamento para o qual se verificará o próximo disparo.
	 * @param dtBase Data base para calcular a próxima vez que deve ser enviado o relatório.
	 * @return Próximo disparo.
	 * @throws Exception
	 */
	public static Timestamp getProximoDisparo(DynamicVO agendamentoVO, Timestamp dtBase) throws Exception {
		
		TimeUtils.Schedule sc = new TimeUtils.Schedule();
		
		String configAgendamentoSource = StringUtils.getEmptyAsNull( (String) agendamentoVO.getProperty("AGENDAMENTO") );
		// With no AGENDAMENTO the schedule keeps its defaults, and only dtBase drives the result.
		if(configAgendamentoSource != null){
			InputSource input = new InputSource(new StringReader(configAgendamentoSource));			
			SAXBuilder sax = new SAXBuilder();
			// Bloqueia entidades externas.
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final Document document = sax.build(input);
			Element agendamentoXML = (Element) document.getRootElement().clone();
			
			// When AGENDAMENTO is set, the dias, hora and meses elements must all exist. Only
			// blank dia entries are skipped; every mes entry must be a number.
			Element horaElem = agendamentoXML.getChild("hora");
			Element mesesElem = agendamentoXML.getChild("meses");
			Element diasElem = agendamentoXML.getChild("dias");
			
			// Verifica os dias
			if(Boolean.parseBoolean(diasElem.getAttributeValue("todoDia"))){
				sc.setType(0);
			} else if(Boolean.parseBoolean(diasElem.getAttributeValue("semanal"))){
				sc.setType(1);
				for (Element diaElem : (List<Element>) diasElem.getChildren("dia")) {
					if("".equals(diaElem.getText())) {
						// Ignora dias em branco.
						continue;
					}
					sc.addDayOfWeek(Integer.parseInt(diaElem.getText()));
				}
			} else {
				sc.setType(2);
				for (Element diaElem : (List<Element>) diasElem.getChildren("dia")) {
					if("".equals(diaElem.getText())) {
						// Ignora dias em branco.
						continue;
					}
					sc.addDayOfMonth(Integer.parseInt(diaElem.getText()));
				}
			}
			
			// Seta Horas e Minutos.
			sc.setHoras( Integer.parseInt(horaElem.getAttributeValue("horas")) );
			sc.setMinutos( Integer.parseInt(horaElem.getAttributeValue("min")) );
			
			// Meses
			for (Element mes : (List<Element>) mesesElem.getChildren("mes")) {
				sc.addMonth( Integer.parseInt(mes.getText()) );
			}
		}
		
		return sc.getNextTimeout(dtBase);
		
	}
	
	private static void ajustarProxDia(Element configAgendamento, Calendar calDtProxEnvio, Calendar calDtBase) {
		Element diasEnvioElem = configAgendamento.getChild("dias");
		if(XMLUtils.getAttributeAsBoolean(diasEnvioElem, "todoDia")) {
			if(calDtBase.get(Calendar.MONTH) == calDtProxEnvio.get(Calendar.MONTH)) {
				// Avança mais um dia se ainda estiver no mesmo mês da data base.
				// Se o próximo envio já está em outro mês o dia já ficou correto e não precisa ser atualizado.
				calDtProxEnvio.add(Calendar.DAY_OF_MONTH,1);
			}
		} else {
			boolean ehDiasSemanais = XMLUtils.getAttributeAsBoolean(diasEnvioElem, "semanal");
			// Calendar.add on DAY_OF_WEEK moves the date by whole days, just as DAY_OF_MONTH does,
			// so the offset from getQtdDiasProxEnvio applies either way. The month is then
			// corrected without resetting the day.
			int campoTempo = ehDiasSemanais ? Calendar.DAY_OF_WEEK : Calendar.DAY_OF_MONTH;
			
			calDtProxEnvio.add(campoTempo, getQtdDiasProxEnvio(calDtBase, diasEnvioElem));
			ajustarProxMes(configAgendamento, calDtProxEnvio, false);
		}
	}
	
	private static void ajustarProxHora(Element configAgendamento, Calendar calDtProxEnvio) {
		Element horaEnvio = configAgendamento.getChild("hora");
		BigDecimal horas = XMLUtils.getAttributeAsBigDecimal(horaEnvio, "horas");
		BigDecimal minutos = XMLUtils.getAttributeAsBigDecimal(horaEnvio, "min");
		
		calDtProxEnvio.set(Calendar.HOUR_OF_DAY, horas.intValue());
		calDtProxEnvio.set(Calendar.MINUTE, minutos.intValue());
	}
	
	private static void ajustarProxMes(Element configAgendamento, Calendar calDtProxEnvio, boolean resetarDiaMes) {
		Element mesesEnvioElem = configAgendamento.getChild("meses");
		// Caso não tenha meses configurados, a data não é alterada.
		if(mesesEnvioElem != null){
			int proxMesEnvio = getMesProxEnvio(calDtProxEnvio, mesesEnvioElem);
			if(resetarDiaMes && calDtProxEnvio.get(Calendar.MONTH) != proxMesEnvio) {
				/*
				 * Se o mês seguinte é diferente do mês atual volte para o primeiro dia para calcular os dias a serem enviados.
				 */
				calDtProxEnvio.set(Calendar.DAY_OF_MONTH, 1);
			}

			// With the example above, month index 9 > 2, so the date moves to March of the
			// following year.
			if(calDtProxEnvio.get(Calendar.MONTH) > proxMesEnvio) {
				// Caso o mês seja o atual e o próximo envio seja menor, significa que deve ser avançado para o próximo ano.
				calDtProxEnvio.add(Calendar.YEAR, 1);
			}
			calDtProxEnvio.set(Calendar.MONTH, proxMesEnvio);
		}
	}
	
	private static int getMesProxEnvio(Calendar calDtBase, Element tagMesesEnvioElem) {
		// Buscando o próximo mês de envio
		Collection<Element> mesesEnvioElem = tagMesesEnvioElem.getChildren();
		List<BigDecimal> mesesEnvio = new ArrayList<BigDecimal>();
		for (Element mesEnvioElem : mesesEnvioElem) {
			mesesEnvio.add(XMLUtils.getContentAsBigDecimal(mesEnvioElem));
		}
		Collections.sort(mesesEnvio); // Ordena os meses
		
		BigDecimal proxMesEnvio = null;
		
		int mesBase = calDtBase.get(Calendar.MONTH) + 1;
		// Unlike the day search, a month equal to the base month is accepted, so the current month
		// is kept when it is configured.
		for (BigDecimal mesEnvio : mesesEnvio) {
			if(mesBase <= mesEnvio.intValue()) {
				proxMesEnvio = mesEnvio;
				break;
			}
		}
		
		// Example: months {3, 9} with base October (mesBase 10). Nothing is >= 10, so 3 is taken
		// and 2 is returned as the zero-based month.
		if(proxMesEnvio == null) {
			// Se o proxMesEnvio ainda for nulo, significa que todos os meses de envio são
			// anteriores ao mês base. Usa o primeiro mês de envio anterior ao mês base.
			for (BigDecimal mesEnvio : mesesEnvio) {
				if(mesBase > mesEnvio.intValue()) {
					proxMesEnvio = mesEnvio;
					break;
				}
			}		
		}
		
		// O Calendar usa o índice do mês a partir de zero, por isso é subtraído 1.
		// Ex se o usuário botou mês 1, Vai ser setado no mês zero(Janeiro)
		return proxMesEnvio.intValue() - 1;
	}
	
	private static int getQtdDiasProxEnvio(Calendar calDtBase, Element diasEnvioElem) {
		List<BigDecimal> diasEnvio = new ArrayList<BigDecimal>();
		for (Object diaEnvioElem : diasEnvioElem.getChildren()) {
			diasEnvio.add(XMLUtils.getContentAsBigDecimal((Element) diaEnvioElem));
		}
		Collections.sort(diasEnvio); // Ordena os dias
		
		int qtdDiasProxEnvio = 0;
		BigDecimal proxDiaEnvio = null;
		
		boolean ehDiasSemanais = XMLUtils.getAttributeAsBoolean(diasEnvioElem, "semanal");
		
		int diaBase = calDtBase.get(Calendar.DAY_OF_MONTH);
		if(ehDiasSemanais) {
			diaBase = calDtBase.get(Calendar.DAY_OF_WEEK);
		}
		
		// The comparison is strict, so a send day equal to the base day is only reached through
		// the fallback as a later day. If every configured day equals the base day, or none is
		// configured, the result is 0.
		for (BigDecimal diaEnvio : diasEnvio) {
			if(diaBase < diaEnvio.intValue()) {
				proxDiaEnvio = diaEnvio;
				break;
			}
		}
		
		if(proxDiaEnvio == null) {
			// Se o proxDiaEnvio ainda for nulo, significa que em todos os dias o dia base é
			// maior ou igual ao dia de envio. Usa o primeiro dia de envio anterior ao dia base,
			// que será no próximo período.
			for (BigDecimal diaEnvio : diasEnvio) {
				if(diaBase > diaEnvio.intValue()) {
					proxDiaEnvio = diaEnvio;
					break;
				}
			}		
		}
		
		if(proxDiaEnvio != null) {
			// Example for monthly days {5, 20}, base day 25, 30-day month: no day after 25 exists,
			// so the fallback picks 5. Then 5 - 25 = -20, and the count becomes 30 - 25 + 5 = 10
			// days. Weekly example: base DAY_OF_WEEK 6 with day {2} gives 7 - 6 + 2 = 3.
			qtdDiasProxEnvio = proxDiaEnvio.intValue() - diaBase;
			// Ajusta número de dias caso o próximo envio seja menor que o dia base
			int maxDias = ehDiasSemanais ? 7 : calDtBase.getActualMaximum(Calendar.DAY_OF_MONTH);
			if(qtdDiasProxEnvio < 0) {
				qtdDiasProxEnvio = maxDias - diaBase + proxDiaEnvio.intValue();
			}
		}
		
		return qtdDiasProxEnvio;
	}
	
	/**
	 * Wrapper contendo informações necessárias para o envio de um único relatório. 
	 * Informações estão organizadas em listas de modo que o primeiro item de parâmetros contém
	 * a lista de destinatários a receber o relatório com os parâmetros específicos.
	 */
	public static class AgendamentoRelatorio {
		/**
		 * Listas de destinatários para o envio do relatório.
		 */
		private List<List<DestinatarioRelatorio>> destinatarios;
		/**
		 * Listas de parâmetros a serem utilizados para gerar o relatório.
		 */
		private List<List<ParametroRelatorio>> parametros;
		/**
		 * Configuração XML do agendamento
		 */
		private Element configElem;
		
		public AgendamentoRelatorio() {
			destinatarios = new ArrayList<List<DestinatarioRelatorio>>();
			parametros = new ArrayList<List<ParametroRelatorio>>();
		}
		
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
	 * Wrapper das informações de destinatário a setar nas filas de mensagens para envio
	 * de relatórios agendados.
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
	 * Wrapper dos parâmetros usados pelo relatório.
	 */
	public static class ParametroRelatorio {
		private String nome;
		private String classe;
		private Object valor;
		
		public ParametroRelatorio() {
		
		}
		
		public ParametroRelatorio(String nome, String classe, Object valor) {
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

		/**
		 * Lists of these objects are used as HashMap keys in enviarRelatorio, so hashCode must
		 * cover the same fields as equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (( classe == null) ? 0 : classe.hashCode());
			result = prime * result + (( nome == null) ? 0 : nome.hashCode());
			result = prime * result + ((valor == null) ? 0 : valor.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			
			// isAssignableFrom also accepts subclasses of ParametroRelatorio.
			if(!ParametroRelatorio.class.isAssignableFrom(obj.getClass())) {
				return false;
			}
			
			ParametroRelatorio other = (ParametroRelatorio) obj;
			
			if(nome == null ? other.nome != null : !nome.equals(other.nome)) {
				return false;
			}
			
			if(classe == null ? other.classe != null : !classe.equals(other.classe)){
				return false;
			}
			
			if(valor == null){
				if(other.valor != null) return false;
			} else if(valor instanceof BigDecimal) {
				// BigDecimal values are compared with compareTo, so scale is ignored and 1.0
				// equals 1.00.
				if(!(other.valor instanceof BigDecimal) || ((BigDecimal)valor).compareTo((BigDecimal)other.valor) != 0) {
					return false;
				}
			} else if(valor instanceof Timestamp) {
				if(!(other.valor instanceof Timestamp) || ((Timestamp)valor).compareTo((Timestamp)other.valor) != 0) {
					return false;
				}
			} else if(valor instanceof Boolean) {
				if(!(other.valor instanceof Boolean) || ((Boolean)valor).booleanValue() != ((Boolean)other.valor).booleanValue()) {
					return false;
				}
			} else if(valor instanceof String) {
				if(!(other.valor instanceof String) || !((String)valor).equals((String)other.valor)) {
					return false;
				}
			} else {
				return other.valor.equals(valor);
			}
			return true;
		}
	}

	public static void enviarRelatorio(Timestamp dtAgora, EntityFacade dwfFacade,
			DynamicVO agendamentoVencidoVO, BigDecimal nuRfe) throws Exception {
		enviarRelatorio(dtAgora, dwfFacade, agendamentoVencidoVO, nuRfe, Boolean.FALSE);
	}
	
	public static void enviarRelatorio(final Timestamp dtAgora, final EntityFacade dwfFacade,
			DynamicVO agendamentoVencidoVO, BigDecimal nuRfe, Boolean veioVisualizador) throws Exception {
		
		AgendamentoRelatorio agendamentoRel = montaAgendamentoInfo(agendamentoVencidoVO);
		List<?> parametrosList = agendamentoRel.getParametros();
		List<?> destinatariosList = agendamentoRel.getDestinatarios();
		
		HashMap<List<ParametroRelatorio>, byte[]> printableReportList = new HashMap<List<ParametroRelatorio>, byte[]>();
		
		byte[] printReport;
		
		// Cada conjunto de parâmetros gera um relatório, enviado à lista de destinatários
		// de mesmo índice. Relatórios com parâmetros iguais são reaproveitados.
		for(int i = 0; i < parametrosList.size(); i++) {
			List<ParametroRelatorio> paramsRelatorio = (List<ParametroRelatorio>) parametrosList.get(i);
			try {
				printReport = null;
				try {
					printReport = printableReportList.get(paramsRelatorio);
				} catch (Exception e) { }				
				
				// The lookup relies on List.equals and ParametroRelatorio.equals, so rows with
				// equal parameter values share one rendered report. The report is rendered with
				// user code 0.
				if(printReport == null) {
					printReport = getPrintableReport(nuRfe, paramsRelatorio, BigDecimalUtil.valueOf(0l), dwfFacade);
					printableReportList.put(paramsRelatorio, printReport);
				}
				
				enviarRelatorio(agendamentoVencidoVO, printReport, dtAgora, (Collection<DestinatarioRelatorio>) destinatariosList.get(i));
			} catch (Exception e) {
				// An empty report is only logged and the next parameter set continues. When the
				// call came from the viewer, it is rethrown like any other error.
				if (ExceptionIterator.isCausedBy(e, EmptyDataSourceException.class) && !veioVisualizador) {
					System.out.println("[AgendamentoRelatorio] " + e.getMessage());
				} else {
					throw e;
				}
			}
		}
	}
	
	private static void enviarRelatorio(DynamicVO agendamentoRelatorioVO, 
		byte[] print, Timestamp agora, Collection<DestinatarioRelatorio> destinatarios) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
		String formato = agendamentoRelatorioVO.asString("Relatorio.FORMATO");
		// A missing format becomes a blank, so charAt(0) has a character to read and the switch
		// falls to PDF.
		formato = formato != null ? formato : " ";
		
		String descrFormato, extensao, mimeType;
		// 'E' gives xlsx, 'W' docx and 'X' legacy xls; any other value is sent as PDF.
		switch (formato.charAt(0)) {
			case 'E':
				descrFormato = "Excel";
				extensao = "xlsx";
				mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
				break;
				
			case 'W':
				descrFormato = "Word";
				extensao = "docx";
				mimeType = "application/msword";
				break;
				
			case 'X':
				descrFormato = "Excel";
				extensao = "xls";
				mimeType = "application/vnd.ms-excel";
				break;
				
			default:
				descrFormato = "PDF";
				extensao = "pdf";
				mimeType = "application/pdf";
		}
		
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String 	strDataAgora = dtFormat.format(agora);

		String assunto = null;
		String mensagem = null;
		
		String modeloEMail = agendamentoRelatorioVO.asString("ARQMODEMAIL");
		String emailManual = null;
		
		if(agendamentoRelatorioVO.asClob("EMAILMANUAL") != null){
			emailManual = new String(agendamentoRelatorioVO.asClob("EMAILMANUAL"));
		}
		
		String nomeRelatorio = (String) ((DynamicVO) agendamentoRelatorioVO.getProperty("Relatorio")).getProperty("DESCRICAO");

		// Without a template, subject and body are built once for all recipients: from the
		// EMAILMANUAL XML when present, otherwise from the fixed default text.
		if(modeloEMail == null){
			if(emailManual != null) {
				InputSource input = new InputSource(new StringReader(emailManual));
	
				SAXBuilder sax = new SAXBuilder();
				// Bloqueia entidades externas.
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				final Document document = sax.build(input);
				Element emailXML = (Element) document.getRootElement().clone();
				
				Element assuntoElem = emailXML.getChild("ASSUNTO");
				Element mensagemElem = emailXML.getChild("MSG");
				
				assunto = assuntoElem.getValue();
				if(mensagemElem != null) {
					XMLOutputter oup = new XMLOutputter();
					// The MSG element is serialized and its own tags stripped, so any markup
					// inside the message body is kept.
					mensagem = oup.outputString(mensagemElem).replace("<MSG>", "").replace("</MSG>", "");
				}
			} else {
				assunto = "Relatório '" + nomeRelatorio + "' " + strDataAgora;
				StringBuffer msgBuff = new StringBuffer();
				msgBuff.append("Em anexo consta o relatório '");
				msgBuff.append(nomeRelatorio);
				msgBuff.append("' em formato " + descrFormato + "(" + extensao + ") gerado em ");
				msgBuff.append(strDataAgora);
				msgBuff.append(".\n\nVocê está recebendo esta mensagem por que faz parte da lista de destinatários deste relatório automático.");
				msgBuff.append("\nPara não receber mais esta mensagem entre em contato com o administrador do sistema MeldariaW.");
				mensagem = msgBuff.toString();
			}
		}
		
		// Example: "Vendas Mes" in PDF becomes "Vendas_Mes.pdf" before special and accented
		// characters are cleaned.
		nomeRelatorio = nomeRelatorio.replaceAll(" ", "_") + "." + extensao; // Removendo espaços do nome do relatório
		nomeRelatorio = StringUtils.removerCaracteresEspeciais(nomeRelatorio);
		nomeRelatorio = StringUtils.replaceAccentuatedChars(nomeRelatorio);
		
		DynamicVO anexoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
		anexoVO.setProperty("NOMEARQUIVO", nomeRelatorio);
		anexoVO.setProperty("TIPO", mimeType);
		anexoVO.setProperty("ANEXO", print);
		
		// The report attachment is stored once, and the same NUANEXO is linked to every
		// recipient's queue entry.
		PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);
		anexoVO = (DynamicVO) anexoEntity.getValueObject();
		Collection<String> emailCC = new ArrayList<String>();
		
		AmbienteImpressaoRelatorioHelper ambienteImpressao;
		EMailProcessor eMailProcessor;
		EMailProcessor.Message msgProcessada;
		// Insere o email nas filas de envio de email.
		for (DestinatarioRelatorio destinatario : destinatarios) {
			// As cópias são próprias de cada destinatário.
			emailCC.clear();
			Collection<BigDecimal> anexosEmail = new ArrayList<BigDecimal>();
			
			anexosEmail.add(anexoVO.asBigDecimal("NUANEXO"));
			
			// A recipient without CODCON is queued with code 0 and reached through its e-mail
			// address.
			BigDecimal codDestinatario = BigDecimalUtil.getValueOrZero(destinatario.getCodCon());
			String nomeCon = StringUtils.getNullAsEmpty(destinatario.getNomeCon());
			
			String email = StringUtils.getNullAsEmpty(destinatario.getEmail());
			// Semicolons and commas both separate addresses. The first address becomes the main
			// one and the rest become copies, e.g. "A;B,C" sends to A with B and C as copies. An
			// empty value splits into one empty entry, so no copies are added.
			String[] listaEmails = email.replace(";", ",").split(",");				
			email = listaEmails.length > 0 ? listaEmails[0] : email;
			
			if(listaEmails.length > 0) {
				for (int i = 1; i < listaEmails.length; i++) {
					emailCC.add(listaEmails[i]);
				}
			}

			// The template is processed per recipient because its environment includes the
			// recipient's name. Subject, body and inline images are rebuilt each time, and each
			// image is stored as its own attachment with its CID.
			if(modeloEMail != null){
				ambienteImpressao = AmbienteImpressaoRelatorioHelper.build(agendamentoRelatorioVO, nomeCon, agora, nomeRelatorio, descrFormato);
				eMailProcessor = new EMailProcessor(ambienteImpressao.getEnvironment());
				msgProcessada = eMailProcessor.process(modeloEMail);
				assunto = msgProcessada.getSubject();
				mensagem = msgProcessada.getBody();
			
				if(msgProcessada.getImages() != null) {
					for(Map.Entry<String, EMailProcessor.Attachment> img : msgProcessada.getImages().entrySet()) {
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
			
			MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
			filaVO.setCODCON(codDestinatario);
			if(codDestinatario.intValue() == 0) {
				filaVO.setEMAIL(email);
			}
			filaVO.setCODMSG(null);
			filaVO.setSTATUS("Pendente");
			filaVO.setTIPOENVIO("E");
			// Each queue entry allows at most 3 send attempts.
			filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3l));
			// The round trip through ISO-8859-1 turns characters outside that charset into '?'
			// before the message is stored.
			filaVO.setMENSAGEM(new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
			filaVO.setASSUNTO(assunto);
			
			filaVO.setCODUSU(agendamentoRelatorioVO.asBigDecimalOrZero("CODUSURESP"));
			filaVO.setCODSMTP(agendamentoRelatorioVO.asBigDecimal("CODSMTP"));
			filaVO.setEMAIL(email);
			
			// Cria a entidade.
			PersistentLocalEntity filaEntity = dwfFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
			
			// Recupera o código associado a entidade criada.
			BigDecimal codFila = (BigDecimal) ((DynamicVO) filaEntity.getValueObject()).getProperty("CODFILA");
			
			// Copies and attachment links need CODFILA, so they are created only after the queue
			// entry exists.
			if(!emailCC.isEmpty()) {
				for (String emailCCDest : emailCC) {
					DynamicVO emailDestCCVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
					emailDestCCVO.setProperty("CODFILA", codFila);
					emailDestCCVO.setProperty("EMAIL", emailCCDest);	
					dwfFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailDestCCVO);
				}
			}
			
			// Cria uma associação entre o anexo e a fila de envio.
			for (BigDecimal nuAnexo : anexosEmail) {
				DynamicVO anexoPorMsgVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
				anexoPorMsgVO.setProperty("CODFILA", codFila);
				anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);
				dwfFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
			}		
		}
	}	
	
	/**
	 * Builds the parametros element describing the prompting parameters of a report. The report is
	 * loaded from the app store when nuApp is set, otherwise by NURFE.
	 */
	public static Element getParameterList(BigDecimal nuRfe, EntityFacade dwfFacade, JdbcWrapper jdbc) throws Exception {
		Element parametrosElement = new Element("parametros");
		
		Report report = null;
		Collection<?> relatorios = null ;
		RelatorioVO relatorioVO = null;

		if (nuApp == null){
			report 	 = ReportManager.getInstance().getReport(nuRfe, dwfFacade);
			relatorios = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Relatorio","this.NURFE = ?",new Object[]{nuRfe}));
			if (!relatorios.isEmpty()) {
				relatorioVO = (RelatorioVO)((DynamicVO)relatorios.iterator().next()).wrapInterface(RelatorioVO.class);
			}
		} else {
			report 	 = ReportManager.getInstance().getReport(nuRfe, dwfFacade, null, false, false, nuApp);
			relatorios = ArmazenamentoAPP.getAppByID(nuApp);
		}

		Map<String, ReportParameter> parametros = report.getPromptingParameters();

		// This check runs after the report is loaded. On the NURFE path a non-empty result is what
		// guarantees relatorioVO is set below.
		if(relatorios.isEmpty()) {
			String msg = (nuApp == null) ? "Erro interno: o relatório com NURFE=" + nuRfe + " não foi encontrado."
					: "Erro interno: o relatório com NUAPP=" + nuApp + " não foi encontrado.";
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02512", new IllegalArgumentException(msg));
		}
		
		String descricao = null;
		if (nuApp == null){
			descricao = relatorioVO.getDESCRICAO();	
		} else if(relatorios.iterator().hasNext()) {
			Iterator it = relatorios.iterator();
			// For apps, the last non-null title wins.
			while (it.hasNext()){
				APPDTO app = (APPDTO) it.next();
				if (app.getTitulo() != null){
					descricao = app.getTitulo();
				}
			}
		}
		parametrosElement.setAttribute("descricao", descricao);
		
		
		// Montando SQL para obtenção da instância.
		NativeSql queryInstancia = new NativeSql(jdbc);
		queryInstancia.appendSql(" SELECT NUINSTANCIA, NOMEINSTANCIA,");
		// Root instances (RAIZ = 'S') sort first and only the first row is read, so a root
		// instance is preferred when the table has several top-level instances.
		queryInstancia.appendSql("		  CASE WHEN RAIZ = 'S' THEN 1 ELSE 2 END AS ORDEM");
		queryInstancia.appendSql(" FROM TDDINS");
		queryInstancia.appendSql(" WHERE NOMETAB = :NOMETAB AND");
		queryInstancia.appendSql("		 NUINSTANCIAPAI IS NULL");
		queryInstancia.appendSql(" ORDER BY ORDEM");
		// The statement is reused for every parameter, with only NOMETAB rebound.
		queryInstancia.setReuseStatements(true);
		
		Iterator<Map.Entry<String, ReportParameter>> ite = parametros.entrySet().iterator();
		while(ite.hasNext()){
			ReportParameter parametro = ite.next().getValue();
			
			Element parametroElement = new Element("parametro");
			parametroElement.setAttribute("classe", parametro.getClassName());
			parametroElement.setAttribute("descricao", StringUtils.getEmptyAsNull(parametro.getDescription())==null?parametro.getName():parametro.getDescription());
			parametroElement.setAttribute("nome", parametro.getName());
			parametroElement.setAttribute("pesquisa", Boolean.valueOf(parametro.isPesquisa()).toString());
			// A parameter is marked as required when it has no default value.
			parametroElement.setAttribute("requerido", Boolean.valueOf(!parametro.isDefaultValue()).toString());
			
			if(parametro.getNomeCampo() != null) {
				String[] tabelaCampo = parametro.getNomeCampo().split("\\.");
				// Options are looked up only for names of the form TABELA.CAMPO; any other form
				// gets none.
				if (tabelaCampo.length == 2) {
					Collection<FieldOption> opcoes = DataDictionaryUtils.getFieldOptions(
						tabelaCampo[0].toUpperCase(),
						tabelaCampo[1].toUpperCase());
					
					if (opcoes != null && !opcoes.isEmpty()) {
						for (FieldOption fieldOption : opcoes) {
							Element opcaoElement = new Element("opcao");
							opcaoElement.setAttribute("valor", fieldOption.getValue());
							opcaoElement.setAttribute("descricao", fieldOption.getDescription());
							parametroElement.addContent(opcaoElement);
						}					
					}
				}
			}
			
			// Verificando se existe instância baseada na tabela do parâmetro.
			if(parametro.getNomeTabela() != null){
				queryInstancia.setNamedParameter("NOMETAB", parametro.getNomeTabela());
				ResultSet resultInstancia = queryInstancia.executeQuery();
				// Verifica se tem resultado e coloca o nome da instância no parâmetro.
				if(resultInstancia.next()) {
					String nomeInstancia = resultInstancia.getString("NOMEINSTANCIA");
					if (StringUtils.isNotEmpty(nomeInstancia)) {
						parametroElement.setAttribute("instancia", nomeInstancia);
						
						EntityDAO parentDAO = dwfFacade.getDAOInstance(nomeInstancia);
						
						if(parentDAO == null) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04073", new IllegalStateException("Erro interno: No foi localizada DAO para a instncia '"  + nomeInstancia));
						}
						
						Collection<EntityKeyMember> keyMembers = parentDAO.getEntity().getEntityKey().getMembers();
						// Only the first key member is used, so for a composite key only that
						// field is checked.
						EntityKeyMember keyMember = keyMembers.iterator().next();
						String pkField = keyMember.getFieldName();
						
						NativeSql queryTDDCAM = new NativeSql(jdbc);
						queryTDDCAM.appendSql(" SELECT NOMECAMPO, TIPCAMPO ");
						queryTDDCAM.appendSql(" FROM TDDCAM ");
						queryTDDCAM.appendSql(" WHERE NOMETAB = :NOMETAB");
						queryTDDCAM.appendSql(" AND NOMECAMPO = :NOMECAMPO");
						queryTDDCAM.appendSql(" ORDER BY NOMECAMPO ");
						queryTDDCAM.setNamedParameter("NOMETAB", parametro.getNomeTabela());
						queryTDDCAM.setNamedParameter("NOMECAMPO", pkField);
						queryTDDCAM.setReuseStatements(true);
						
						ResultSet resultTDDCAM = queryTDDCAM.executeQuery();
						if(resultTDDCAM.next()) {
							String nomeCampo = resultTDDCAM.getString("NOMECAMPO");
							String tipCampo = resultTDDCAM.getString("TIPCAMPO");
							
							// tipCampo is exposed only when its value is 'S'.
							if(StringUtils.isNotEmpty(nomeCampo) && StringUtils.isNotEmpty(tipCampo) && tipCampo.equalsIgnoreCase("S")) {
								parametroElement.setAttribute("tipCampo", tipCampo);
							}
						}
					}
				}
				
				// The expression is written only for parameters tied to a table.
				if(parametro.getExpressao() != null ) {
					parametroElement.setAttribute("expressao", parametro.getExpressao());
				}
			}
			nuApp = null;
			parametrosElement.addContent(parametroElement);
		}
		
		return parametrosElement;
	}

	public static BigDecimal getNuApp() {
		return nuApp;
	}

	/**
	 * getParameterList reads this value to choose the app store over the Relatorio lookup.
	 */
	public static void setNuApp(BigDecimal num) {
		nuApp = num;
	}
}
