/*
 * Runs one scheduled batch over the XML note files stored in TGFIXN. In save mode it loads up to
 * 500 rows and saves each file; otherwise it selects pending rows through a dynamic finder and
 * processes each file. The selected rows are first stamped with a fresh process ID. Each file then
 * goes to ImportacaoXMLNotasSPBean under a synthetic ServiceContext authenticated as that file's
 * importing user, and its ID is cleared again with a status update. Per-file exceptions kept in
 * arquivos become the success and error counts of a history record, written only when a schedule
 * row was given. Call setSaveArquivo before processar to choose the mode.
 */
package br.com.meldaria.modelcore.facades.importacaoxml;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.ImportacaoXMLNotasSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class ProcessamentoXMLJobHelper {
	
	private ImportacaoXMLNotasSPBean importacaoSpBean;
	private ConfiguracoesAgendamentoProcXML confAgendamentoXML;
	private String IDProcesso;
	/**
	 * Both counters are only incremented, by atualizarHistorico, so a second processar call on the
	 * same instance adds to the earlier totals.
	 */
	private BigDecimal qtdErro = BigDecimal.ZERO;
	private BigDecimal qtdSucesso = BigDecimal.ZERO;
	/**
	 * Comma-separated NUARQUIVO values such as "10,11,12", built while loading and spliced into
	 * the IN clause of atribuirIDProcessoNosArquivos.
	 */
	private StringBuilder listArquivos = new StringBuilder();
	private AuthenticationInfo auth;
	private boolean isSaveArquivo = false;
	private DynamicVO agendaVO;
	/**
	 * Maps each selected file to the exception that failed it; null means it has not failed.
	 * ArquivoXMLzip keeps Object equality, so each loaded row is its own key, and iteration order
	 * is unspecified.
	 */
	private HashMap<ArquivoXMLzip, Exception> arquivos = new HashMap<ArquivoXMLzip, Exception>();
	/**
	 * Reset to true at the start of each processar and set false once interactive processing is
	 * detected; it is the return value.
	 */
	private boolean processouSemAbortar = true;
	
	public ProcessamentoXMLJobHelper(ConfiguracoesAgendamentoProcXML confAgendamentoXML, DynamicVO agendaVO) throws Exception {
		this.confAgendamentoXML = confAgendamentoXML;
		this.agendaVO = agendaVO;
	}
	
	public boolean processar() throws Exception {
		processouSemAbortar = true;
		if(isSaveArquivo) {
			prepararArquivosParaSalvar();
		} else {
			prepararArquivosParaProcessar();
		}
		
		// With nothing loaded, no bean, context or process ID is created, but the history record
		// is still written.
		if(arquivos.size() > 0) {
			importacaoSpBean = new ImportacaoXMLNotasSPBean();
			PreferenciasImportacaoBean preferenciasBean = new PreferenciasImportacaoBean();
			// Builds a request body carrying the preference params and makes it the current
			// context, which the bean calls below receive.
			Element requesBody = new Element("requestBody");
			requesBody.addContent(preferenciasBean.params);
			ServiceContext fakeCtx = new ServiceContext(null);
			fakeCtx.setRequestBody(requesBody);
			fakeCtx.makeCurrent();
			// Stamps every loaded row before the loop, so the finder in getFiltroProcessamento
			// skips these rows until the stamp is six minutes old.
			atribuirIDProcessoNosArquivos();
			arquivos.entrySet().forEach((entry) -> {
				ArquivoXMLzip arquivo = entry.getKey();
				try {
					if(SemaforoProcessamentoXML.existeProcessamentoTela()) {
						processouSemAbortar = false;
						desatribuirIDProcessoNosArquivos(arquivo, null, true);
						return;
					}
					
					// Preferences and the AuthenticationInfo are rebuilt per file, because files
					// from different importing users can share one batch.
					preferenciasBean.buildPreferencias(arquivo.codUsuImp);
					preferenciasBean.setNuarquivo(arquivo.nuArquivo);
					
					auth = new AuthenticationInfo("XML", BigDecimal.ZERO, arquivo.codUsuImp, 0);
					auth.makeCurrent();
					fakeCtx.setAutentication(auth);
					
					if(isSaveArquivo) {
						salvarArquivo(fakeCtx, entry);
					} else {
						processarArquivo(fakeCtx, entry);						
					}
				} catch (Exception eDnp) {
					System.out.println("#ProcessamentoXMLFast nuArquivo " + BigDecimalUtil.getValueOrZero(arquivo.nuArquivo) + " " + eDnp.getMessage());
					eDnp.printStackTrace();
				}
		    });
		}
		
		if(agendaVO != null) {
			atualizarHistorico();
		}
		
		return processouSemAbortar;
	}

	/**
	 * On success the row is released with STATUSZIP 2. On failure the exception is recorded and
	 * STATUS is set to 4. Both paths add 1 to QTDPROCAG, which the finder compares against the
	 * configured retry limit.
	 */
	private void processarArquivo(ServiceContext fakeCtx, Map.Entry<ArquivoXMLzip, Exception> entry) throws Exception {
		ArquivoXMLzip arquivo = entry.getKey();
		try {
			importacaoSpBean.processarArquivo(fakeCtx);
			desatribuirIDProcessoNosArquivos(arquivo, null, false, true);
		} catch (Exception e) {
			entry.setValue(e);
			System.out.println(String.format("#ProcessamentoXMLFast erro ao processar arquivo %s %s", arquivo.nuArquivo, e.getMessage()));
			e.printStackTrace();
			desatribuirIDProcessoNosArquivos(arquivo, 4, false, true);
		}
	}
	
	/**
	 * On success the row is released with STATUSZIP 2 and no STATUS change, which puts a STATUS 0
	 * row in the finder's STATUSZIP = 2 case. On failure STATUS becomes 3. QTDPROCAG is never
	 * incremented here.
	 */
	private void salvarArquivo(ServiceContext fakeCtx, Map.Entry<ArquivoXMLzip, Exception> entry) throws Exception {
		ArquivoXMLzip arquivo = entry.getKey();
		try {
			importacaoSpBean.saveArquivoFast(arquivo.xml, arquivo.nomeArquivo, arquivo.nuArquivo, fakeCtx);
			desatribuirIDProcessoNosArquivos(arquivo, null, false);
		} catch (Exception e) {
			entry.setValue(e);
			System.out.println(String.format("#ProcessamentoXMLFast erro ao preparar arquivo %s %s", arquivo.nuArquivo, e.getMessage()));
			desatribuirIDProcessoNosArquivos(arquivo, 3, false);
		}
	}

	/**
	 * Builds a text report with a success section followed by an error section, then persists it.
	 * Any failure while building it is only logged, so the job result does not depend on the
	 * history.
	 */
	private void atualizarHistorico() throws Exception {
		StringBuffer stringSucesso = new StringBuffer("Arquivos processados:\n");
		StringBuffer stringErro = new StringBuffer("\nArquivos não processados:\n");
		StringBuffer mensagem = new StringBuffer();
		try {
			if(arquivos.size() > 0) {
				arquivos.entrySet().forEach((entry) -> {
					ArquivoXMLzip arquivo = entry.getKey();
					if(entry.getValue() != null) {
						stringErro.append(" Arquivo: ")
								  .append(arquivo.nuArquivo)
								  .append(" -> ")
								  .append(entry.getValue().getMessage())
								  .append(buildStackTrace(entry.getValue()))
								  .append("\n");
						qtdErro = qtdErro.add(BigDecimal.ONE);
					} else {
						stringSucesso.append(" Arquivo: ")
									 .append(arquivo.nuArquivo)
									 .append("\n");
						qtdSucesso = qtdSucesso.add(BigDecimal.ONE);
					}
				});
				mensagem.append(stringSucesso.append(stringErro));
			} else {
				mensagem.append("Nenhum arquivo para processamento\n");
			}

			DynamicVO historico = (DynamicVO) EntityFacadeFactory.getDWFFacade().
					getDefaultValueObjectInstance("HistoricoProcessamentoXMLAG");		

			historico.setProperty("NUAGENDPROC", agendaVO.getProperty("NUAGENDAMENTO"));
			historico.setProperty("TIPOAGE", agendaVO.getProperty("TIPOAGE"));
			historico.setProperty("DHEXEC", TimeUtils.getNow());
			historico.setProperty("MSG", mensagem.toString().toCharArray());
			historico.setProperty("QTDSUCESSO", qtdSucesso);
			historico.setProperty("QTDERRO", qtdErro);
			// The total is recomputed from the two counters, so for example 7 successes and 2
			// errors give QTDTOT 9.
			historico.setProperty("QTDTOT", qtdErro.add(qtdSucesso));
			
			persistirHistorico(historico);
		} catch (Exception e) {
			System.out.println("#ProcessamentoXMLFast Falha ao persistir histórico");
		}
	}
	
	/**
	 * Writes one line per stack frame. The "Thread" label actually holds the frame's class name. A
	 * null exception yields null, which atualizarHistorico avoids by only passing recorded
	 * exceptions.
	 */
	private String buildStackTrace(Exception exception) {
		if(exception != null) {
			StringBuffer stack = new StringBuffer();
			for(StackTraceElement stackTraceElement : exception.getStackTrace()) {
				stack.append("\n");
				stack.append("Thread: " + stackTraceElement.getClassName());
				stack.append(", Método: " + stackTraceElement.getMethodName());
				stack.append(", Linha: " + stackTraceElement.getLineNumber());
			}
			return stack.toString();
		}
		return null;
	}

	/**
	 * Saves the history entity inside its own transaction; any exception is printed and not
	 * propagated.
	 */
	private void persistirHistorico(final DynamicVO historico) {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					EntityFacadeFactory.getDWFFacade().saveEntity("HistoricoProcessamentoXMLAG", (EntityVO) historico);
				}
			});
		} catch(Exception eDnp) {
			eDnp.printStackTrace();
		}
	}

	/**
	 * Loads up to 500 rows with STATUSZIP 1, ordered by NUARQUIVO. Dialect 1 limits with TOP after
	 * SELECT, dialect 0 with ROWNUM in the WHERE clause, and any other dialect gets no limit.
	 */
	private void prepararArquivosParaSalvar() throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			if(jdbc.getDialect() == 1) {
				sql.appendSql(" TOP 500");
			}
			sql.appendSql(" NUARQUIVO, NOMEARQUIVO, XML, CODUSUIMP FROM TGFIXN");
			sql.appendSql(" WHERE STATUSZIP = 1");
			if(jdbc.getDialect() == 0) {
				sql.appendSql(" AND ROWNUM <= 500 ");
			}
			sql.appendSql("ORDER BY NUARQUIVO");
			rset = sql.executeQuery();
			while(rset.next()) {
				ArquivoXMLzip arquivo = new ArquivoXMLzip();
				arquivo.nuArquivo = rset.getBigDecimal("NUARQUIVO");
				arquivo.nomeArquivo = rset.getString("NOMEARQUIVO");
				arquivo.xml = rset.getString("XML");
				arquivo.codUsuImp = rset.getBigDecimal("CODUSUIMP");
				arquivos.put(arquivo, null);
				listArquivos.append(listArquivos.length() == 0 ? arquivo.nuArquivo : ("," + arquivo.nuArquivo));
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc); 
		}
	}

	/**
	 * Unless processarEnqntArq is set, the session's finder row cap is the configured file count,
	 * defaulting to 50 when it is null. Exceptions are only logged, so arquivos may be partial or
	 * empty afterwards.
	 */
	private void prepararArquivosParaProcessar() throws Exception {
		EntityFacade dwfFacade = null;
		JapeSession.SessionHandle hnd = null;
		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			if(!confAgendamentoXML.processarEnqntArq) {
				hnd.setFindersMaxRows(confAgendamentoXML.qtdArquivosPorExecucao != null ? confAgendamentoXML.qtdArquivosPorExecucao.intValue() : 50);
			}
			FinderWrapper finder = getFiltroProcessamento();
	        Collection<PersistentLocalEntity> filesXMLEntity = dwfFacade.findByDynamicFinder(finder);
	        for (PersistentLocalEntity fileEntity : filesXMLEntity) {
	            DynamicVO fileVO = (DynamicVO) fileEntity.getValueObject();
	            ArquivoXMLzip arquivo = new ArquivoXMLzip();
				arquivo.nuArquivo = fileVO.asBigDecimal("NUARQUIVO"); 
				arquivo.nomeArquivo = fileVO.asString("NOMEARQUIVO");
				arquivo.codUsuImp = fileVO.asBigDecimal("CODUSUIMP");
				arquivo.xml = fileVO.asString("XML");
	            arquivos.put(arquivo, null);
	            listArquivos.append(listArquivos.length() == 0 ? arquivo.nuArquivo : ("," + arquivo.nuArquivo));
	        }
		} catch(Exception eDnp) {
			System.out.println("#ProcessamentoXMLFast erro ao preparar arquivos para o processamento");
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Selects rows with STATUS 0 and STATUSZIP 2 or null/0, with fewer attempts than the limit (1
	 * when the limit is null or zero). A row also needs no process ID, or a stamp older than
	 * 360000 ms (six minutes), so rows left by an interrupted run become eligible again. A custom
	 * filter is ANDed in parentheses.
	 */
	private FinderWrapper getFiltroProcessamento() throws Exception {
		StringBuffer wherePadrao = new StringBuffer("(STATUSZIP = 2 OR NULLVALUE(STATUSZIP, 0) = 0) ");
		wherePadrao.append("AND STATUS = 0");
		wherePadrao.append(" AND NULLVALUE (QTDPROCAG, 0) < ?");
		wherePadrao.append(" AND (NULLVALUE(IDPROCESSO,'NULL') = 'NULL'");
		wherePadrao.append(" OR DHPROCAG < ?)");
		if(StringUtils.isNotEmpty(confAgendamentoXML.filtroPersonalizado)) {
			wherePadrao.append(" AND ( ");
			wherePadrao.append(confAgendamentoXML.filtroPersonalizado);
			wherePadrao.append(" ) ");
		}

		return new FinderWrapper("ImportacaoXMLNotas", wherePadrao.toString(), new Object[] { 					
				BigDecimalUtil.isNullOrZero(confAgendamentoXML.qtdTentativasProc) ? BigDecimal.ONE : confAgendamentoXML.qtdTentativasProc, 
						TimeUtils.addMilissegundos(TimeUtils.getNow(), -360000)							
		});
	}
	
	/**
	 * Expects listArquivos to be non-empty, since it forms the IN list; processar only calls this
	 * when files were loaded.
	 */
	public void atribuirIDProcessoNosArquivos() throws Exception {
		IDProcesso = UIDGenerator.getNextID().toUpperCase();
		NativeSql sql = null;
		JdbcWrapper jdbc = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TGFIXN ");
			sql.appendSql("SET IDPROCESSO = :IDPROCESSO,");
			sql.appendSql("DHPROCAG = :DHPROCAG ");
			sql.appendSql("WHERE NUARQUIVO IN (" + listArquivos + ")");
			sql.setNamedParameter("IDPROCESSO", IDProcesso);
			sql.setNamedParameter("DHPROCAG", TimeUtils.getNow());
			sql.executeUpdate();
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public void desatribuirIDProcessoNosArquivos(ArquivoXMLzip arquivo, Integer status, boolean todos) throws Exception {
		desatribuirIDProcessoNosArquivos(arquivo, status, todos, false);
	}

	private void desatribuirIDProcessoNosArquivos(ArquivoXMLzip arquivo, Integer status, boolean todos, boolean incrementarQtdProcAg) throws Exception {
		try {
			StringBuffer query = new StringBuffer("UPDATE TGFIXN SET IDPROCESSO = NULL, STATUSZIP = 2");
			if(status != null) {
				query.append(", STATUS =" + status);
			}
			if(incrementarQtdProcAg) {
				query.append(", QTDPROCAG = NULLVALUE(QTDPROCAG, 0) + 1");				
			}
			query.append(" WHERE ");
			if(todos) {
				query.append(" IDPROCESSO = '" + IDProcesso + "'");
			} else {
				query.append(" NUARQUIVO = " + arquivo.nuArquivo);
			}
			executarUpdateQuery(query.toString());
		} catch (Exception e) {
			System.out.println(String.format("#ProcessamentoXMLFast %s durante a remocao do IDPROCESSO devido a falha", arquivo.nuArquivo, e.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Opens its own JDBC session per statement and releases the SQL and session even when the
	 * update throws.
	 */
	private void executarUpdateQuery(String query) throws Exception {
		NativeSql sql = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.executeUpdate();
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Must be called before processar, which reads the flag both to choose the loading query and
	 * for each file.
	 */
	public void setSaveArquivo(boolean isSaveArquivo) {
		this.isSaveArquivo = isSaveArquivo;
	}
	
	public class ArquivoXMLzip {
		public BigDecimal nuArquivo;
		public String nomeArquivo;
		public BigDecimal codUsuImp;
		public String xml;
		public int statusZip;
	}
}
