/*
 * Runs the configurable business rules registered for a place in the system (onde) and a moment
 * (quando), and turns their outcomes into approval requests or errors. A caller builds the helper,
 * sets pk1 and pk2 through the setters, and then calls executarRegrasDaTop. That method reads the
 * matching rules from TGFRNG.sql and checks each rule's authorization. It then runs the rule as a
 * stored procedure, a Java class from a custom module, or a Rhino script, with telemetry around
 * the run. Each outcome goes to processaLiberacoes, which reads and writes LiberacaoLimite records
 * and adds to solicitacoesLiberacao whatever still awaits approval.
 */
package br.com.meldaria.modelcore;

import br.com.meldaria.extensions.regrasnegocio.RegraNegocioJava;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.actionbutton.ProgrammableUtils;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.regradinamica.ContextoRegraNota;
import br.com.meldaria.modelcore.telemetry.CustomizationTelemetry;
import br.com.meldaria.modelcore.telemetry.CustomizationTelemetryActionType;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.util.exception.SafeException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

import org.cranberry.project.ASDXFev;
import org.jdom.Element;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class RegraDinamicaHelper {
	
	/**
	 * Codes for where and when rules run. SALVAR_ITEM's value is the one executarRegrasDaTop
	 * compares against quando to report the telemetry entity as ItemNota instead of CabecalhoNota.
	 */
	public static String PORTAIS = "PORTAIS";
	public static String FINANCEIRO = "FINANC";
	public static String VENDAASSISTIDA = "VENDASSIS";
	public static String CONFIRMACAO = "CONFIRM";
	public static String SALVAR_CABECALHO = "SAVECAB";
	public static String SALVAR_ITEM = "SAVEITE";
	
	/**
	 * Values of the TIPOEXPRESSAO column that pick how a rule runs; any other value makes
	 * executarRegrasDaTop fail with CORE_E01363.
	 */
	public static String STORED_PROCEDURE = "STP";
	public static String JAVA = "JAVA";
	public static String SCRIPT = "SCRIPT";						
 	
	/**
	 * Session property key that executarRegrasDaTop sets to TRUE before any rule runs, so code
	 * reached from inside a rule can tell it was triggered here.
	 */
	public static final String FROM_REGRA_DINAMICA_PROPERTY = "FROM_REGRA_DINAMICA_PROPERTY";
	
	/**
	 * Approval requests that are still pending, collected across every rule of one
	 * executarRegrasDaTop call; entries are only ever added, never removed.
	 */
	private java.util.Collection<LiberacaoSolicitada> solicitacoesLiberacao = new java.util.ArrayList<>();
	
	/**
	 * Rule filter passed to the SQL query; it also selects the option description used in
	 * telemetry text.
	 */
	private String onde;
	
	private String quando;
	
	/**
	 * User ID taken from the current authentication when the helper is constructed; it is recorded
	 * as CODUSUSOLICIT and handed to Java and script rules.
	 */
	private BigDecimal usuarioLogado;
	
	/**
	 * pk1 is the record key: it becomes NUCHAVE and is the first procedure input. pk2 is optional:
	 * it becomes SEQUENCIA, with null stored as zero, and is passed to procedures only when
	 * non-null.
	 */
	private BigDecimal pk1;
	private BigDecimal pk2;
	
	private String nomeTabela;
	
	/**
	 * Per-row holder for one rule's columns plus the Java or script settings read from its CONFIG
	 * XML.
	 */
	private static final class DadosRegraDinamica {
		private String descricaoRegra;
		private String tipo;
		private BigDecimal nuRng;
		private BigDecimal evento;
		private BigDecimal codUsuLib;
		private String expressao;
		private String script;
		private String className;
		private BigDecimal moduleID;
		
		/**
		 * Reads the CONFIG clob as XML. A javaCall element gives the module and class used by JAVA
		 * rules, and a runScript element gives the source used by SCRIPT rules. An empty config
		 * leaves all three fields null.
		 */
		void parseConfig(java.sql.ResultSet rs) throws Exception {
			String config = StringUtils.getClobFromStream(rs, "CONFIG");
			if(StringUtils.isEmpty(config)) {
				return;
			}
			Element xml = XMLUtils.buildDocumentFromString(config).detachRootElement();
			Element javaCall = XMLUtils.getChild(xml, "javaCall");
			if(javaCall != null) {
				this.moduleID = XMLUtils.getAttributeAsBigDecimal(javaCall, "codModulo");
				this.className = XMLUtils.getAttributeAsString(javaCall, "className");
			}
			Element runScript = XMLUtils.getChild(xml, "runScript");
			if(runScript != null) {
				this.script = XMLUtils.getContentAsString(runScript);
			}
		}
	}
	
	/**
	 * Needs an authenticated current user, because the user ID is read here rather than on each
	 * call.
	 */
	public RegraDinamicaHelper(String nomeTabela, String onde, String quando) {
		this.nomeTabela = nomeTabela;
		this.onde = onde;
		this.quando = quando;
		this.usuarioLogado = br.com.meldaria.modelcore.auth.AuthenticationInfo.getCurrent().getUserID();
	}
	
    public void setPk1(BigDecimal value) {
    	this.pk1 = value;
    }
    
    public void setPk2(BigDecimal value) {
    	this.pk2 = value;
    }
	
	public Collection<LiberacaoSolicitada> getSolicitacoesLiberacao() {
		return this.solicitacoesLiberacao;
	}
	
	@SuppressWarnings("unchecked")
	public void executarRegrasDaTop(java.math.BigDecimal codTipOper, java.math.BigDecimal vlrSolicitado) throws Exception{
		JapeSession.putProperty( FROM_REGRA_DINAMICA_PROPERTY, Boolean.TRUE);
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// This outer connection stays open for the whole loop; it reads the rule rows and is
		// handed to processaLiberacoes for the SEQCASCATA lookup.
		try (JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper()) {
			NativeSql query = new NativeSql(jdbc);
			query.loadSql(this.getClass(), "TGFRNG.sql");
			query.setNamedParameter("ONDE", this.onde);
			query.setNamedParameter("QUANDO", this.quando);
			query.setNamedParameter("CODTIPOPER", codTipOper);
			
			ResultSet rs = query.executeQuery();
			// Domain string identifying the database, used for each rule's authorization check and
			// shown in its error message.
			String domain = jdbc.buildScriptDomain();
			while (rs.next()) {
				ResultadoExecucao resultado = null;
				DadosRegraDinamica ctx = new DadosRegraDinamica();
				ctx.descricaoRegra = rs.getString("DESCRICAO");
				ctx.tipo = rs.getString("TIPOEXPRESSAO");
				ctx.nuRng = rs.getBigDecimal("NURNG");
				ctx.evento = rs.getBigDecimal("EVENTO");
				ctx.expressao = rs.getString("EXPRESSAO");
				ctx.codUsuLib = rs.getBigDecimal("CODUSULIB");
				ctx.parseConfig(rs);
				
				// Authorization is checked before the rule runs, so an unauthorized rule stops the
				// whole loop without executing anything.
				this.validateAuthorization(domain, ctx.nuRng);

				String descrOpcOnde = DataDictionaryUtils.getFieldOptionPorValor("TGFRNG", "ONDE", onde).getDescription();
				String descrOpcQuando = DataDictionaryUtils.getFieldOptionPorValor("TGFRNG", "QUANDO", quando).getDescription();
				String entidade = ("SAVEITE".equals(quando) ? "ItemNota" : "CabecalhoNota");
				
				CustomizationTelemetry telemetry = new CustomizationTelemetry(); 
				
				// Each rule gets its own connection and session, closed once the rule finishes;
				// only this one is exposed to the rule code.
				try (JdbcWrapper ruleJdbc = dwfEntityFacade.getJdbcWrapper()) {
					ruleJdbc.openSession();
					StringBuilder detalhe;
					
					
					if (STORED_PROCEDURE.equals(ctx.tipo)) {
						detalhe = new StringBuilder("Regra de negócios do tipo stored procedure executada em ").append(descrOpcOnde)
								.append(" na ").append(descrOpcQuando);
						detalhe.append(" utilizando a procedure ").append(ctx.expressao);
						telemetry.init(ctx.nuRng.toString(), CustomizationTelemetryActionType.REGRA_NEGOCIO, ctx.descricaoRegra, detalhe.toString(), entidade); 
						// The procedure receives pk1 (and pk2 when set) and returns success,
						// message and approver through output parameters; see callProcedure.
						resultado = this.callProcedure(ruleJdbc.getConnection(), ctx.expressao);
					} else if (JAVA.equals(ctx.tipo)) {
						// The loaded class must implement RegraNegocioJava. If it does not, the
						// cast fails and the catch below reports it as CORE_E01364.
						RegraNegocioJava regraJava = (RegraNegocioJava) CustomModuleLoader.getClass(dwfEntityFacade, ctx.moduleID, ctx.className).newInstance();
						ContextoRegraNota ctxRegra = new ContextoRegraNota(this.pk1, this.pk2, this.usuarioLogado, ruleJdbc);
						detalhe = new StringBuilder("Regra de negócio do tipo Java executada em ").append(descrOpcOnde)
								.append(" na ").append(descrOpcQuando);
						detalhe.append(" utilizando a classe ").append(ctx.className).append(" do módulo Java ").append(ctx.moduleID);
						telemetry.init(ctx.nuRng.toString(), CustomizationTelemetryActionType.REGRA_NEGOCIO, ctx.descricaoRegra, detalhe.toString(), entidade);
						regraJava.executa(ctxRegra);
						// Java and script rules report their outcome by setting success, message
						// and approver on ContextoRegraNota.
						resultado = new ResultadoExecucao(ctxRegra.isSucesso(), ctxRegra.getMensagem(), ctxRegra.getCodUsuLib());
					} else if (SCRIPT.equals(ctx.tipo)){
						try{
							// Context.enter binds a Rhino context to this thread; the finally
							// block's Context.exit must pair with it on every path.
							Context scriptCtx = Context.enter();
							Scriptable scope = scriptCtx.initStandardObjects();
							
							ContextoRegraNota ctxRegra = new ContextoRegraNota(this.pk1, this.pk2, this.usuarioLogado, ruleJdbc);
			
							// Exposes the rule context to the script under the name contexto,
							// which every wrapper function in getJavascriptSource delegates to.
							ScriptableObject.putProperty(scope, "contexto", ctxRegra);
							detalhe = new StringBuilder("Regra de negócio do tipo Script executada em ").append(descrOpcOnde)
									.append(" na ").append(descrOpcQuando);
							detalhe.append(" utilizando a script ").append(ctx.script);
							telemetry.init(ctx.nuRng.toString(), CustomizationTelemetryActionType.REGRA_NEGOCIO, ctx.descricaoRegra, detalhe.toString(), entidade); 
							scriptCtx.evaluateString(scope, getJavascriptSource(ctx.script), "RegraDinamica", 1, null);
							// The wrapped script catches its own errors and stores the text in
							// mensagemErro, so a script failure shows up here rather than as a
							// Java exception.
							String errorMessage = StringUtils.getEmptyAsNull((String)ProgrammableUtils.unwrapValue(ScriptableObject.getProperty(scope, "mensagemErro")));
							//Verifica se script lançou erro
							if(errorMessage != null) {
								Double errorLine = (Double)ProgrammableUtils.unwrapValue(ScriptableObject.getProperty(scope, "errorLine"));
								if(errorLine!=null) {
									errorMessage += "\n\nLinha do Script: " + errorLine.intValue();
								}
								throw new Exception(errorMessage);
							}
							
							resultado = new ResultadoExecucao(ctxRegra.isSucesso(), ctxRegra.getMensagem(), ctxRegra.getCodUsuLib());
						} catch(ServiceCanceledException e) {
							throw e;
						} catch(Exception e) {
							//Erro de execução no script
							System.out.println(ctx.script.toString());
							throw e;
						} finally {
							Context.exit();
						}
					} else {
						throw SKError.registry(TSLevel.ERROR, "CORE_E01363", new IllegalStateException(String.format("O tipo de regra dinâmica \"%s\" ainda não é suportado aqui. [Regra: %s]", ctx.tipo, ctx.descricaoRegra)));
					}
					// Telemetry is closed as successful only when the branch completed without
					// throwing.
					telemetry.finish(false);
				} catch(Exception e) {
					telemetry.finish(true);; 
					// Every failure in a rule, including an unsupported type or a script error,
					// reaches the caller as CORE_E01364 with the rule number, description and
					// original message.
					throw SKError.registry(TSLevel.ERROR, "CORE_E01364", new Exception("Erro ao executar a Regra de negócio \"" + ctx.nuRng + "-" + ctx.descricaoRegra + "\".\n" + e.getMessage())); 
				}
			
				// Runs after the rule's own connection is closed; resultado is non-null here
				// because every branch either assigns it or throws.
				processaLiberacoes(vlrSolicitado, ctx, resultado, jdbc);
			}
		}
	}

	
	/**
	 * Rules with an EVENTO use the approval workflow; rules without one simply block the operation
	 * when they fail.
	 */
	private void processaLiberacoes(java.math.BigDecimal vlrSolicitado, DadosRegraDinamica ctx, ResultadoExecucao resultado, JdbcWrapper jdbc) throws Exception {
		if (ctx.evento != null) {
			// The approver comes from the rule's result, falling back to the rule's CODUSULIB when
			// the result gives zero, and to zero when that is null too.
			java.math.BigDecimal liberador = resultado.getCodUsuLib();
			if (liberador.intValue() == 0) {
				liberador = BigDecimalUtil.getValueOrZero(ctx.codUsuLib);
			}
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			// Finds the most relevant existing approval record for this rule, key, table, event
			// and sequence; it is null when there is none.
			PersistentLocalEntity liberacaoEntity = this.carregaLiberacao(dwfEntityFacade, ctx.nuRng, ctx.evento);
			DynamicVO liberacaoAnteriorVO = null;
			if(liberacaoEntity != null) {
				liberacaoAnteriorVO = (DynamicVO) liberacaoEntity.getValueObject();
			}
			
			try {
				
				// On success, an existing record survives only if it was already approved and not
				// rejected; its value is then refreshed. Any other existing record is deleted, so
				// a passing rule clears its stale pending request.
				if(resultado.isSucesso()){
					if(liberacaoAnteriorVO != null){
						boolean eventoJaLiberado = (liberacaoAnteriorVO.getProperty("DHLIB") != null && !"S".equals(liberacaoAnteriorVO.getProperty("REPROVADO")));
						if(eventoJaLiberado){
							liberacaoAnteriorVO.setProperty("VLRATUAL", vlrSolicitado);
							liberacaoEntity.setValueObject((EntityVO)liberacaoAnteriorVO);
						}else{
							liberacaoEntity.remove();
							liberacaoAnteriorVO = null;
						}
					}
				}else { 
					// The rule's message becomes the approval note; an empty message falls back to
					// the rule description.
					String msgObservacao = StringUtils.getEmptyAsNull(resultado.getMensagem());
					if(msgObservacao == null) {
						msgObservacao = ctx.descricaoRegra;
					}
					// When approval handling is switched off, a failed rule neither creates nor
					// updates a record nor adds a request.
					if (!LiberacaoAlcadaHelper.ignorarLiberacaoAlcada()) {
						if(liberacaoAnteriorVO == null) {
							liberacaoAnteriorVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite");
							liberacaoAnteriorVO.setProperty("NUCHAVE", this.pk1);
							liberacaoAnteriorVO.setProperty("TABELA", this.nomeTabela);
							liberacaoAnteriorVO.setProperty("EVENTO", ctx.evento);
							liberacaoAnteriorVO.setProperty("SEQUENCIA", BigDecimalUtil.getValueOrZero(this.pk2));
							liberacaoAnteriorVO.setProperty("CODUSUSOLICIT", this.usuarioLogado);
							liberacaoAnteriorVO.setProperty("NURNG", ctx.nuRng);
							// Cascade sequence for a new record, computed from the records already
							// stored for the same key, table, event and sequence.
							liberacaoAnteriorVO.setProperty("SEQCASCATA", this.getNextSeqCascata(ctx.evento, jdbc));
							liberacaoAnteriorVO.setProperty("DHSOLICIT", new Timestamp(System.currentTimeMillis()));
							liberacaoAnteriorVO.setProperty("VLRLIMITE", BigDecimal.ZERO);
							liberacaoAnteriorVO.setProperty("VLRATUAL", vlrSolicitado);
							liberacaoAnteriorVO.setProperty("CODUSULIB", liberador);
							liberacaoAnteriorVO.setProperty("OBSERVACAO", msgObservacao);
							// During invoicing, as flagged by this session property, the new
							// record is stamped with a release time immediately.
							if(JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.FALSE)) {
								liberacaoAnteriorVO.setProperty("DHLIB", new Timestamp(System.currentTimeMillis()));
							}
							liberacaoEntity = dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO)liberacaoAnteriorVO);
						} else {
							// An approver already set on the record is kept; the computed one only
							// fills a zero.
							if(liberacaoAnteriorVO.asBigDecimalOrZero("CODUSULIB").compareTo(BigDecimal.ZERO) == 0 ){
								liberacaoAnteriorVO.setProperty("CODUSULIB", liberador);
							}
	
							// A rejected record whose value changed goes back to pending. For
							// example, rejected at 100 and now requested at 120 gives REPROVADO N,
							// DHLIB null and approver 0, overriding the approver set just above.
							if(liberacaoAnteriorVO.asBoolean("REPROVADO") && liberacaoAnteriorVO.asBigDecimal("VLRATUAL").compareTo(vlrSolicitado) != 0){
								liberacaoAnteriorVO.setProperty("REPROVADO", "N");
								liberacaoAnteriorVO.setProperty("DHLIB", null);
								liberacaoAnteriorVO.setProperty("CODUSULIB", BigDecimal.ZERO);
							}
	
							liberacaoAnteriorVO.setProperty("VLRATUAL", vlrSolicitado);
							liberacaoAnteriorVO.setProperty("OBSERVACAO", msgObservacao);
							liberacaoEntity.setValueObject((EntityVO)liberacaoAnteriorVO);
						}
	
						if(liberacaoAnteriorVO != null){
							// Treated as released only when DHLIB is set and the current value
							// fits the released value. For example, with VLRLIBERADO 100, a
							// VLRATUAL of 120 stays pending and is added to solicitacoesLiberacao.
							boolean liberado = liberacaoAnteriorVO.getProperty("DHLIB") != null && liberacaoAnteriorVO.asDouble("VLRATUAL") <= liberacaoAnteriorVO.asDouble("VLRLIBERADO");
							if(!liberado){
								LiberacaoLimiteVO voTipado = (LiberacaoLimiteVO) ValueObjectManager.getSingleton().wrapInterface(liberacaoAnteriorVO, LiberacaoLimiteVO.class);
								this.solicitacoesLiberacao.add(LiberacaoSolicitada.createFromVo(voTipado));
							}
						}
					}
				}
			} catch(Exception e) {
				// Any failure while handling the approval record is rethrown as CORE_E01365,
				// keeping the rule description and original message.
				if(resultado != null){
					System.out.println("Resultado da procedure = " + resultado.toString());
					e.printStackTrace();
				}
				String message = String.format("Erro no mecanismo da regra dinâmica \"%s\". Mensagem Original: \"%s\"", ctx.descricaoRegra, e.getMessage());
				throw SKError.registry(TSLevel.ERROR, "CORE_E01365", new IllegalStateException(message));
			}
		} else {
			// With no event there is nothing to request, so a failing result stops the operation
			// with the rule description and its optional message.
			if (resultado.isSucesso() == false) {
				StringBuffer buf = new StringBuffer();
				buf.append("A regra \"").append(ctx.descricaoRegra).append("\" não permitiu a operação.");
				if(StringUtils.isNotEmpty(resultado.getMensagem())) {
					buf.append("\n\n").append(resultado.getMensagem());
				}
				throw SKError.registry(TSLevel.ERROR, "CORE_E01366", new IllegalStateException(buf.toString()));
			}
		}
	}


	private void validateAuthorization(String domain, java.math.BigDecimal ID) throws Exception {
		// Asks the rule authorization object for this domain whether the rule number is allowed;
		// otherwise it throws CORE_E07820 naming the rule and the domain.
		ASDXFev auth = ASDXFev.get(ASDXFev.TYPE.rule, domain);
		if (!auth.is(ID.toString())) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07820", new SafeException("Esta regra de negócio exige autorização pelo administrador do sistema! \n\n Código da regra: " + ID.toString() + "\n Base: " + domain));
		}
	}

	
	/**
	 * Returns MAX(SEQCASCATA) + 1 over the rows with NUCLL = 0 for this key, table, event and
	 * sequence, or 0 when no row exists. Stored values 0 and 1 give 2; no rows give 0.
	 */
	private java.math.BigDecimal getNextSeqCascata(java.math.BigDecimal evento, JdbcWrapper jdbc) throws Exception {
		java.math.BigDecimal decimal;
		try (NativeSql querySeqCascata = new NativeSql(jdbc)) {
			try (ResultSet rs = querySeqCascata.appendSql(" SELECT ")
					.appendSql("    MAX(SEQCASCATA), ")
					.appendSql("    COUNT(1) ")
					.appendSql(" FROM ")
					.appendSql("    TSILIB ")
					.appendSql(" WHERE ")
					.appendSql("    NUCHAVE = :NUCHAVE AND ")
					.appendSql("    TABELA = :TABELA AND ")
					.appendSql("    EVENTO = :EVENTO AND ")
					.appendSql("    SEQUENCIA = :SEQUENCIA AND ")
					.appendSql("    NUCLL = 0 ")
					.set("NUCHAVE", this.pk1)
					.set("TABELA", this.nomeTabela)
					.set("EVENTO", evento)
					.set("SEQUENCIA", BigDecimalUtil.getValueOrZero(this.pk2))
					.executeQuery()) {
				int seq = 0;
				// The COUNT distinguishes "no rows", which yields 0, from a maximum of 0, which
				// yields 1.
				if (rs.next() && (rs.getInt(2) > 0)) {
					seq = rs.getInt(1);
					seq++;
				}
				decimal = new java.math.BigDecimal(seq);
			}
		}
		return decimal;
	}
	
	/**
	 * Picks one record out of possibly several. The order puts the REPROVADO value that sorts
	 * highest first, then the highest SEQCASCATA, then the lowest released and current values.
	 * Only the first row is used.
	 */
	private PersistentLocalEntity carregaLiberacao(EntityFacade dwfEntityFacade, BigDecimal nuRng, BigDecimal evento) throws Exception {
		Object[] args = { nuRng, this.pk1, this.nomeTabela, evento, BigDecimalUtil.getValueOrZero(this.pk2) };
		FinderWrapper finder = new FinderWrapper("LiberacaoLimite",
				"this.NURNG = ? AND this.NUCHAVE = ? AND this.TABELA = ? and this.EVENTO = ? AND this.SEQUENCIA = ? ", args);
		finder.setOrderBy("this.REPROVADO DESC, this.SEQCASCATA DESC, this.VLRLIBERADO, this.VLRATUAL");
		@SuppressWarnings("rawtypes")
		Collection c = dwfEntityFacade.findByDynamicFinder(finder);
		PersistentLocalEntity liberacao = null;
		if (!c.isEmpty()) {
			liberacao = (PersistentLocalEntity) c.iterator().next();
		}
		return liberacao;
	}
	
	/**
	 * The procedure's parameter list depends on pk2. With pk2 null it gets pk1 plus the three
	 * outputs, four parameters in all; otherwise it gets five.
	 */
	private ResultadoExecucao callProcedure(Connection conn, String procedureName) throws Exception{
		ProcedureCaller p = new ProcedureCaller(procedureName);

		p.addInputParameter(this.pk1);

		if(this.pk2 != null){
			p.addInputParameter(this.pk2);
		}

		p.addOutputParameter(java.sql.Types.VARCHAR, "sucesso");
		p.addOutputParameter(java.sql.Types.VARCHAR, "mensagem");
		p.addOutputParameter(java.sql.Types.NUMERIC, "codUsuLib");

		p.execute(conn);
		ResultadoExecucao result = ResultadoExecucao.buildFromCaller(p);
		return result;
		
	}

	/**
	 * Wraps the rule source with helper functions that forward to contexto, declares the result
	 * variables read by executarRegrasDaTop, and puts the source inside try/catch.
	 */
	private String getJavascriptSource(String source) {
		StringBuilder script = new StringBuilder();
		script.append("function javaStaticMethod(clazz,methodName,types,args){\n");
		script.append("\treturn contexto.javaStaticMethod(clazz,methodName,types,args);\n");
		script.append("}\n");
		script.append("function newJava(classname){\n");
		script.append("\treturn contexto.newJava(classname);\n");
		script.append("}\n");
		script.append("function javaClass(classname){\n");
		script.append("\treturn contexto.javaClass(classname);\n");
		script.append("}\n");
		script.append("function getParametroSistema(nome){\n");
		script.append("\treturn contexto.getParametroSistema(nome);\n");
		script.append("}\n");
		script.append("function email(titulo, mensagem, destinatarios){\n");
		script.append("\treturn contexto.eMail(titulo, mensagem, destinatarios);\n");
		script.append("}\n");
		script.append("function getQuery(){\n");
		script.append("\treturn contexto.getQuery();\n");
		script.append("}\n\n");
		script.append("function getUsuarioLogado(){\n");
		script.append("\treturn contexto.getUsuarioLogado();\n");
		script.append("}\n\n");
		script.append("function getNunota(){\n");
		script.append("\treturn contexto.getNunota();\n");
		script.append("}\n\n");
		script.append("function getNuNota(){\n");
		script.append("\treturn contexto.getNunota();\n");
		script.append("}\n\n");
		script.append("function getSequencia(){\n");
		script.append("\treturn contexto.getSequencia();\n");
		script.append("}\n\n");
		script.append("function setMensagem(msg){\n");
		script.append("\tcontexto.setMensagem(msg);\n");
		script.append("}\n\n");
		script.append("function setSucesso(sucesso){\n");
		script.append("\tcontexto.setSucesso(sucesso);\n");
		script.append("}\n\n");
		script.append("function setCodUsuLib(codUsuLib){\n");
		script.append("\tcontexto.setCodUsuLib(codUsuLib);\n");
		script.append("}\n\n");
		script.append("function mostraErro(msg){\n");
		script.append("\tthrow new Error(msg);\n");
		script.append("}\n\n");
		script.append("var mensagem = null;\n");
		script.append("var mensagemErro = null;\n");
		script.append("var errorLine = null;\n");
		script.append("try{\n");
		// firstRow counts the prefix lines before the user source, so an error on the source's
		// first line has lineNumber firstRow + 1 and is reported as errorLine 1.
		int firstRow = script.toString().split("\n").length;
		script.append(source);
		script.append("\n} catch (err) {\n");
		// A thrown string becomes the message directly. Error objects give their message, or that
		// of the Java exception they wrap, with a default text when it is undefined.
		script.append("    if(typeof(err) == 'string'){\n");
		script.append("        mensagemErro = err;\n");
		script.append("    } else {\n");
		script.append("        if(err.hasOwnProperty('lineNumber') && err.lineNumber > " + firstRow + "){\n");
		script.append("            errorLine =  err.lineNumber - " + firstRow + ";\n");
		script.append("        }\n");
		script.append("        if(err.hasOwnProperty('javaException')){\n");
		script.append("            err = err.javaException\n");
		script.append("        }\n");
		script.append("        if(err.message == undefined){\n");
		script.append("            mensagemErro = 'Erro de execução no Script.'\n");
		script.append("        } else {\n");
		script.append("            mensagemErro = err.message;\n");
		script.append("        }\n");
		script.append("    }\n");
		script.append("}\n");
		return script.toString();
	}
	
}
