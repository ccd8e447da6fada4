/*
 * Drives a spoken, turn-based dialogue that turns a user's question into dashboard queries and a
 * text answer. Each call to process either searches the knowledge base for matching questions or,
 * when a dialogue step is pending, hands the utterance to the public handler stored in the method
 * field, so every prompt-producing method must also set that field to the handler for the reply.
 * Once a single question is settled, its gadget prompt parameters are loaded, seeded from saved
 * preferences, inferred from the utterance, and any missing required ones are asked for one at a
 * time. Every matching information then runs on its own thread, the texts are joined into the
 * reply and the Data model, and the chosen filter values are saved back as the user's preferences
 * for the next run.
 */
package br.com.meldaria.modelcore.labs.bia.engines.dashboard;

import br.com.meldaria.DashboardDecriptUtils;
import br.com.meldaria.bialucene.model.Information;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.DynaGadgetBuilderSPBean;
import br.com.meldaria.modelcore.facades.GadgetResolver;
import br.com.meldaria.modelcore.facades.PesquisaSPBean;
import br.com.meldaria.modelcore.facades.SystemUtilsSPBean;
import br.com.meldaria.modelcore.labs.bia.Period;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Chart;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.ChartType;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Choice;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Column;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Component;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Data;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Parameter;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Question;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Result;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Simple;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Table;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Variable;
import br.com.meldaria.modelcore.labs.bia.util.BiaRegexUtil;
import br.com.meldaria.modelcore.labs.bia.util.BiaStringUtil;
import br.com.meldaria.modelcore.labs.bia.util.BiaTimeUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import bsh.Interpreter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.naming.InitialContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.sql.DataSource;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Keeps all conversation state in fields that each turn reads and rewrites, so one instance
 * follows one conversation from question to results and later filter changes.
 */
public class BiaDashboardExecutingService {
	
	/**
	 * Reflected handler for the user's next utterance; null means no step is pending and the next
	 * utterance is treated as a fresh question. Handlers are found with getMethod, which only sees
	 * public methods, so each handler must stay public and take a single String.
	 */
	private Method method;
	/**
	 * Returned with every reply so the caller can end the conversation; set by cancelarExecucao.
	 */
	private boolean terminate;
	/**
	 * Knowledge entries matched by the last fresh question, narrowed to the informations of the
	 * chosen question before anything runs.
	 */
	private ArrayList<Information> results;
	/**
	 * Prompt parameters by upper-cased id, in insertion order; the option-index loops in
	 * infereFiltros rely on this order staying the same between building and reading the index.
	 */
	private Map<String, Parameter> parameters;
	/**
	 * Values read from the user's stored preference: date periods use the keys ID.INI and ID.FIN,
	 * and multi-list values are lists of quoted option keys.
	 */
	private Map<String, Object> saved;
	/**
	 * Ids of required parameters without duplicates; this order sets which missing value is asked
	 * first and the numbering shown by exibeParametros.
	 */
	private ArrayList<String> required;
	/**
	 * Ids of optional parameters without duplicates, listed after the required ones wherever
	 * parameters are numbered.
	 */
	private ArrayList<String> optional;
	/**
	 * Values actually put into the SQL, keyed like saved: the plain id, or ID.INI and ID.FIN for a
	 * date period; multi-list values are lists of quoted, escaped keys.
	 */
	private Map<String, Object> selected;
	/**
	 * Parameter whose value is being asked; aplicaParametro stores the reply into it.
	 */
	private Parameter current;
	/**
	 * Last prompt text; handlers return it again when a reply cannot be understood, and
	 * standByApply returns it on a repeat request.
	 */
	private String response;
	/**
	 * Set once results have been delivered; afterwards answering a parameter echoes its value and
	 * offers another change instead of re-running validation.
	 */
	private boolean afterExecution;
	/**
	 * Text of each finished information, added by worker threads; also the monitor on which
	 * respondeInfos waits for them.
	 */
	private ArrayList<String> executed;
	/**
	 * First error message reported by a worker; it also ends the wait in respondeInfos.
	 */
	private String executionError;
	/**
	 * Gadget variables per gadget number, built once per run and shared by all informations of
	 * that gadget, so a resolved value is reused.
	 */
	private Map<Integer, Map<String, Variable>> variables;
	/**
	 * Components already executed in this run, keyed by the Base64 text of their SQL after fixed
	 * arguments, so informations with identical SQL share one execution.
	 */
	private Map<String, Component> components;
	private boolean microphoneOn;
	/**
	 * Structured answer (simple values, charts, tables, inferred filters), recreated at the start
	 * of every process call.
	 */
	private Data data;
	/**
	 * Options offered with the current prompt, or null; cleared at the start of every process
	 * call.
	 */
	private Choice choice;
	/**
	 * Extra phrase appended to the heading of the reply built by respondeInfos, such as the
	 * inferred list filter.
	 */
	private String complement;
	private BiaDashboardEngine biaDashboard;
	/**
	 * Question whose share of uses passed half, awaiting the user's confirmation.
	 */
	private Question questionSuggested;
	/**
	 * Text of the chosen question, passed to the knowledge finder when filter words are stripped
	 * from the utterance.
	 */
	private String question;
	/**
	 * The single date or date-period parameter whose value can be read from the utterance and is
	 * shown as the reply's heading; null when a gadget declares none or more than one.
	 */
	private Parameter header;
	/**
	 * Distinct candidate questions among the results, each holding its informations.
	 */
	private ArrayList<Question> questions;

	/**
	 * The engine supplies the request context, user code, option index and knowledge finder used
	 * throughout.
	 */
	public BiaDashboardExecutingService(BiaDashboardEngine biaDashboard) {
		this.biaDashboard = biaDashboard;
	}
	
	/**
	 * Entry point for each utterance. Returns null for empty input, otherwise a pair of reply text
	 * and the terminate flag. Cancel words only count while a step is pending, so a fresh question
	 * containing one is still searched. When the search finds nothing the pair is (null, true).
	 * Data and choice are reset first so each reply carries only what this turn produced.
	 */
	public AbstractMap.SimpleEntry<String,Boolean> process(String spoken) throws Exception {
		
		cleanData();
		cleanChoice();
		
		if(spoken == null || spoken.isEmpty()) {
			return null;
		} else if(method != null && BiaStringUtil.regexTest("(?i)(.*)(encerrar|sair|terminar|cancelar)(.*)", spoken)) {
			return new AbstractMap.SimpleEntry<String,Boolean>(cancelarExecucao(),terminate);
		}
		
		try {
			
			if(method == null) {
				
				// SE É UMA PERGUNTA FORA DOS ESTADOS DA CONVERSA,
				// VAI DIRETO TENTAR BUSCAR RESPOSTA!
				
				results = getResults(spoken);
				if(results.isEmpty()) {
					return new AbstractMap.SimpleEntry<String,Boolean>(null,true);
				}
				
				return new AbstractMap.SimpleEntry<String,Boolean>(processaInformacao(spoken),terminate);
				
			} else {
				
				// The microphone is switched on before a pending handler runs; handlers that end a
				// step switch it off again.
				setMicrophoneOn(true);
				// Invokes the stored handler on this instance with the raw utterance; an exception
				// inside it arrives wrapped in InvocationTargetException and is rethrown as is.
				return new AbstractMap.SimpleEntry<String,Boolean>((String) method.invoke(this, spoken),terminate);
				
			}
			
		} catch(Exception x) {
			throw x;
		}
		
	}
	
	public boolean isMicroPhoneOn() {
		return microphoneOn;
	}
	
	private void setMicrophoneOn(boolean microphoneOn) {
		this.microphoneOn = microphoneOn;
	}

	public Data getData() {
		return data;
	}
	
	public void cleanData() {
		data = new Data();
	}
	
	public Choice getChoice() {
		return choice;
	}
	
	public void cleanChoice() {
		choice = null;
	}
	
	/**
	 * Marks the conversation as finished and returns the standby phrase.
	 */
	private String cancelarExecucao() {
		terminate = true;
		return "Ok, estou à sua disposição";
	}
	
	/**
	 * With more than one candidate question it asks the user first and returns. Otherwise the
	 * steps must run in this order: parameters are loaded, preferences seed them, the utterance
	 * overrides those seeds, and validation either asks for the first missing required value or
	 * executes.
	 */
	public String processaInformacao(String spoken) throws Exception {
		// ENCONTROU VARIAS PERGUNTAS NO CONHECIMENTO
		if(questions != null && questions.size() > 1) {
			if(temPerguntaParaSugerir()) {
				// SE TEM UMA PERGUNTA SUGERIDA PELO ALGORITMO
				// PERGUNTA SE ELE QUER EXECUTAR ESSA PERGUNTA
				return sugerePergunta();
			} else {
				// PERGUNTA LISTA, DE DENTRE AS PERGUNTAS ENCONTRADAS PELO TRAP
				// DE QUAL ELE DESEJA
				return qualPergunta();
			}
		}
		
		// ENCONTROU SÓ UMA PERGUNTA, EXECUTA NATURALMENTE
		question = results.get(0).getQuestion();
		
		// PREENCHE OS PARAMETROS
		carregaParametros();
		// Works on the maps that carregaParametros just rebuilt.
		preencheParametros();
		// INFERE OS FILTROS (VERIFICA SPOKEN, PERIODOS NO HEADER E PROPRIO VALUE DO PARAMETRO)
		infereFiltros(spoken);	
		// VALIDA SE TODOS OS FILTROS OBRIGATORIOS FORAM PREENCHIDOS (SE NÃO TIVER FALTANDO ALGO, EXECUTA)
		return validaRequeridos();
	}

	/**
	 * Suggests a question when its share of uses, each count raised by one so unused questions
	 * still weigh, is above 50 percent. Example: uses 5, 0 and 0 give a total of 6+1+1 = 8, and
	 * the first gets 6*100/8 = 75, so it is suggested; uses 1 and 1 give 50 each and neither is.
	 */
	private boolean temPerguntaParaSugerir() throws Exception {
		int totalUso = 0;
		for(Question question: questions) {
			// INCREMENTA EM UM TODOS OS USOS
			// SE ALGUMA EM ESPEFICIO TIVER USO
			// DAÍ CASO ALGUM ITEM TENHA UM USO MUITO 
			// ACIMA DOS OUTROS, EM PORCENTAGEM
			// VAI DARUMA PROBABILIDADE LÁ ABAIXO
			totalUso += question.getQtdUso()+1;
		}
		
		// Guards the division below against a zero total.
		if(totalUso == 0) {
			return false;
		}
		
		questionSuggested = null;
		for(Question question: questions) {
			double porcentagem = (question.getQtdUso()+1)*100/totalUso;
		    if(porcentagem > 50) {
		    	questionSuggested = question;
		    	break;
		    }
		}
				
		return questionSuggested != null;
	}

	/**
	 * Asks the user to confirm the suggested question and routes the answer to
	 * processaPerguntaSugerida.
	 */
	private String sugerePergunta () throws Exception {
		method = getClass().getMethod("processaPerguntaSugerida",String.class);
		microphoneOn = true;
		
		String result;
		result = "Encontrei a pergunta \""+questionSuggested.getQuestion()+"\", está correta?";
		choice = Choice.confirmation(result);
		return result;
	}
	
	/**
	 * A "no" lowers the question's stored use count, drops it and its informations from the
	 * candidates and lists the rest as a second round; a "yes" keeps only that question and
	 * continues as if it had been the only match. Any other reply ends the step.
	 */
	public String processaPerguntaSugerida(String spoken) throws Exception {
		
		if(BiaRegexUtil.saidNo(spoken)) {
			// REMOVE AS INFOS ENCONTRADAS AO RESPONDER QUESTÕES COM A SUGESTÃO
			// POIS, SE ELE DISSER QUE NAO DESEJA, É PQ ESTA PROCURANDO OUTRA PERGUNTA
			// PORTANTKO PODE TIRAR AS INFOS DA MEMÓRIA, POIS
			// JÁ SERÃO ENCONTRADAS AGORA
			decrementaUsoPergunta(questionSuggested);
			// The informations are removed before the question itself while questionSuggested
			// still points to it.
			results.removeAll(questionSuggested.getInformations());
			questions.remove(questionSuggested);
			questionSuggested = null;
			return qualPergunta(true);
		} else if(BiaRegexUtil.saidYes(spoken)) {
			// Substitui as perguntas encontrando somente a sugerida
			// e continua o processamento
			results.clear();
			results.addAll(questionSuggested.getInformations());
			questions.clear();
			questions.add(questionSuggested);
			spoken = questionSuggested.getQuestion();
			// The handler is cleared before re-entering so processaInformacao can set the next
			// one.
			method = null;
			questionSuggested = null;
			return processaInformacao(spoken);
		}
		
		method = null;
		questionSuggested = null;
		return "Desculpa, não entendi";
	}

	private String qualPergunta() throws Exception {
		return qualPergunta(false);
	}
	
	/**
	 * With one question left it asks a yes/no confirmation; with several it lists them numbered
	 * from 1, puts the choice options in the same order and routes the answer to
	 * processaQualPergunta. The flag only changes the wording for the round after a rejected
	 * suggestion.
	 */
	private String qualPergunta(boolean segundaSugestao) throws Exception {
		method = getClass().getMethod("processaQualPergunta",String.class);
		microphoneOn = true;
		
		String response;
		if(questions.size() == 1) {
			if(segundaSugestao) {
				response = "Encontrei outra pergunta \""+questions.get(0).getQuestion()+"\", está correta?";
			} else {
				response = "Encontrei a pergunta \""+questions.get(0).getQuestion()+"\", está correta?";
			}
			choice = Choice.confirmation(response);
		} else {
			if(segundaSugestao) {
				response = "Encontrei mais algumas perguntas:\n";
			} else {
				response = "Encontrei algumas perguntas:\n";
			}
			choice = Choice.single(response.replace("\n", ""));
			ArrayList<Object> options = new ArrayList<Object>();		
			for(int i = 0; i < questions.size(); i++) {
				response += "\n"+(i+1)+"ª - \""+questions.get(i).getQuestion()+"\".";
				options.add(questions.get(i).getQuestion());
				choice.addOption(questions.get(i).getQuestion(), String.valueOf(i+1));
			}
			// Index positions follow the list order, so positions returned by getIndex can be used
			// directly as indexes into questions.
			biaDashboard.indexOptions(options);
			response += "\n\nQual delas você deseja?";
		}
		
		return response;
	}
	
	/**
	 * For a single question only an explicit yes continues. For several, the index lookup must
	 * yield exactly one position: none or a failed lookup ends the step, more than one repeats the
	 * list. The picked question's use count is raised before executing, which makes
	 * temPerguntaParaSugerir favour it next time.
	 */
	public String processaQualPergunta(String spoken) throws Exception {
		
		ArrayList<Integer> selected;
		Question question;
		
		if(questions.size() == 1) {
			if(BiaRegexUtil.saidNo(spoken)) {
				// NÃO É A PERGUNTA SUGERIDA,
				// FINALIZA A TENTATIVA
				method = null;
				microphoneOn = false;
				return "Ok, estou à sua disposição";
			} else if(!BiaRegexUtil.saidYes(spoken)) {
				method = null;
				microphoneOn = false;
				return "Desculpa, não entendi";
			}
		} else {
			if(BiaRegexUtil.saidNone(spoken)) {
				// NÃO DESEJA NENHUMA DELAS
				method = null;
				microphoneOn = false;
				return "Ok, estou à sua disposição";
			}
			
			try { 
				// A lookup failure is treated like no match.
				selected = biaDashboard.getIndex(spoken); 
			} catch(Exception x) {
				selected = null; 
			}
			if(selected == null || selected.isEmpty()) {
				method = null;
				microphoneOn = false;
				return "Desculpa, não entendi";
			} else if(selected.size() > 1) {
				String response = "Por favor, escolha apenas uma pergunta\n";
				choice = Choice.single(response.replace("\n", ""));
				ArrayList<Object> options = new ArrayList<Object>();		
				for(int i = 0; i < questions.size(); i++) {
					response += "\n"+(i+1)+"ª - \""+questions.get(i).getQuestion()+"\".";
					options.add(questions.get(i).getQuestion());
					choice.addOption(questions.get(i).getQuestion(), String.valueOf(i+1));
				}
				biaDashboard.indexOptions(options);
				return response;
			}
			
			// ELE SELECIONOU MAIS DE VÁRIAS, SOMENTE UMA DELAS 
			// LIMPA AS OUTRAS PERGUNTAS DO CONTEXTO
			// MANTENDO SOMENTE A QUE ELE ESCOLHEU
			// E AS INFOS DA PERGUNTA ESCOLHIDA
			question = questions.get(selected.get(0));
			// Only the picked question and its informations stay, so carregaParametros reads the
			// right dashboard from results.get(0).
			results.clear();
			results.addAll(question.getInformations());
			questions.clear();
			questions.add(question);
		}
		
		// ESCOLHEU APENAS UMA, VAI CONTINUAR NORMALMENTE
		spoken = questions.get(0).getQuestion();
		
		incrementaUsoPergunta(questions.get(0));
		method = null;
		return processaInformacao(spoken);
	}
	
	/**
	 * Adds one to QTDUSO of the knowledge row with the question's code, inside its own session;
	 * when the row is missing nothing is written.
	 */
	private void incrementaUsoPergunta(Question question) throws Exception {
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			BigDecimal codgbc = new BigDecimal(question.getCodGbc());
			JapeWrapper gadgetBiaConhecimentoDAO = JapeFactory.dao("GadgetBiaConhecimento");
			DynamicVO conhecimento = gadgetBiaConhecimentoDAO.findByPK(codgbc);
			if(conhecimento == null) {
				return;
			}
			
			// INCREMENTA UM USO E ATUALIZA
			BigDecimal qtdUso = conhecimento.asBigDecimal("QTDUSO");
			qtdUso = qtdUso.add(new BigDecimal(1)); 
			gadgetBiaConhecimentoDAO
				.prepareToUpdateByPK(codgbc)
				.set("QTDUSO", qtdUso)
				.update();
			
		} finally {
			JapeSession.close(hnd);
		}
	}
	
/**
 * Mirrors incrementaUsoPergunta, subtracting one from QTDUSO of the rejected question.
 */
private void decrementaUsoPergunta(Question question) throws Exception {
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			BigDecimal codgbc = new BigDecimal(question.getCodGbc());
			JapeWrapper gadgetBiaConhecimentoDAO = JapeFactory.dao("GadgetBiaConhecimento");
			DynamicVO conhecimento = gadgetBiaConhecimentoDAO.findByPK(codgbc);
			if(conhecimento == null) {
				return;
			}
			
			// DECREMENTA UM USO E ATUALIZA
			BigDecimal qtdUso = conhecimento.asBigDecimal("QTDUSO");
			qtdUso = qtdUso.subtract(new BigDecimal(1)); 
			gadgetBiaConhecimentoDAO
				.prepareToUpdateByPK(codgbc)
				.set("QTDUSO", qtdUso)
				.update();
			
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Rebuilds parameters, required, optional and saved for the chosen question. Gadgets of the
	 * first result's dashboard are walked from last to first, and a gadget's prompt parameters are
	 * read once, on the first result that belongs to it; the break after that leaves only the
	 * inner loop, so later gadgets are still read and an id already taken is skipped. Then the
	 * user's stored preference fills saved, for known ids only.
	 */
	private void carregaParametros() throws Exception {
		
		saved = new HashMap<String, Object>();
		parameters = new LinkedHashMap<String, Parameter>();
		required = new ArrayList<String>();
		optional = new ArrayList<String>();
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade dwfFacade = null;
		NativeSql nSql = null;
		
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			nSql = new NativeSql(jdbc);
			
			JapeWrapper dashboardGadgetDAO = JapeFactory.dao("DashboardGadget");
			
			Collection<DynamicVO> dashboardGadgets = dashboardGadgetDAO.find("NUDSB = ?", new Object[] {new BigDecimal(results.get(0).getNudsb()) });
			// The collection is turned into an array on each pass to read it by index in reverse.
			for(int i = dashboardGadgets.size()-1; i >= 0; i--) {
				DynamicVO dashboardGadget = (DynamicVO) dashboardGadgets.toArray()[i];
				BigDecimal nugdg = dashboardGadget.asBigDecimal("NUGDG");
				for(Information info : results) {	
					// Skips informations of other gadgets; only a result belonging to this gadget
					// triggers reading its configuration.
					if(info.getNugdg() != nugdg.intValue()) {
					// SÓ PODE FAZER PARA INFOS COM O SEU NUGDG
					// MAS VAI AGRUPANDO PARAMETROS DE INFOS COM MESMOS FILTROS
					continue;
				}
			
				JapeWrapper gadgetDao = JapeFactory.dao("Gadget");
				DynamicVO gadget = gadgetDao.findByPK(nugdg);
				
				// The gadget CONFIG is decrypted and parsed as XML; its root holds the
				// prompt-parameters element.
				Element gadElem = XMLUtils.buildDocumentFromString(DashboardDecriptUtils.dashboardDecript(gadget.asClob("CONFIG"))).getRootElement();
				
				Element promptParamsElem = gadElem.getChild("prompt-parameters");
				if(promptParamsElem != null) {
					
					DynaGadgetBuilderSPBean dynaGadgetBuilderSPBean = new DynaGadgetBuilderSPBean();
					// getSpecificDatasource is reached by reflection on a non-public method, so
					// setAccessible is needed before invoking it.
					Method getSpecificDatasource = dynaGadgetBuilderSPBean.getClass().getDeclaredMethod("getSpecificDatasource",JdbcWrapper.class,BigDecimal.class);
					getSpecificDatasource.setAccessible(true);
					
					String datasource = (String) getSpecificDatasource.invoke(dynaGadgetBuilderSPBean, jdbc, nugdg);
					GadgetResolver resolver = new GadgetResolver(gadElem, jdbc, gadget.asString("TITULO"), datasource, false);
					// The element is detached from the gadget document, resolved by GadgetResolver
					// against the gadget's data source, and the resolved element replaces it.
					promptParamsElem = resolver.resolvePromptParamsExp((Element) promptParamsElem.detach());
					
					boolean foundHeader = false;
					ArrayList<Element> promptParams = new ArrayList<Element>();
					for(Object obj: promptParamsElem.getContent()) {
						if(obj.getClass() == Element.class) {
							promptParams.add((Element) obj);
						}
					}

					// Sorts by the numeric order attribute, a missing one counting as 0; a
					// non-numeric value throws NumberFormatException. Example: orders 2, none and
					// 1 sort as none, 1, 2.
					Collections.sort(promptParams, new Comparator<Element>() {
						@Override
						public int compare(Element obj1, Element obj2) {
							String order1 = obj1.getAttributeValue("order");
							String order2 = obj2.getAttributeValue("order");
							return Integer.parseInt(order1 == null ? "0" : order1) - Integer.parseInt(order2 == null ? "0" : order2);
						}
					});
					
					for(Element param: promptParams) {
						// Ids are compared upper-cased, so ids differing only in case from an
						// earlier gadget count as the same parameter.
						if(parameters.containsKey(param.getAttributeValue("id").toUpperCase())) {
							// PARAMETRO JA PREENCHIDO, PULA P ESTE
							continue;
						}
						Parameter parameter = new Parameter();
						parameter.setId(param.getAttributeValue("id").toUpperCase());
						parameter.setDescription(param.getAttributeValue("description"));
						parameter.setMetadata(param.getAttributeValue("metadata"));
						if("true".equals(param.getAttributeValue("required"))) {
							if(!required.contains(parameter.getId())) {
								required.add(parameter.getId());
							}
							parameter.setRequired(true);
						} else {
							if(!optional.contains(parameter.getId())) {
								optional.add(parameter.getId());
							}
						}
						parameter.setKeepLast("true".equals(param.getAttributeValue("keep-last")));
						if(param.getAttributeValue("keep-date") != null) {
							parameter.setKeepDate("true".equals(param.getAttributeValue("keep-date")));
						}
						// Range bounds are parsed as doubles when present and stay null otherwise.
						parameter.setRangeIni(param.getAttributeValue("range-ini") != null 
							? Double.parseDouble(param.getAttributeValue("range-ini"))
								: null);
						parameter.setRangeFin(param.getAttributeValue("range-fin") != null 
							? Double.parseDouble(param.getAttributeValue("range-fin"))
								: null);
								
						// Child elements become fixed options, value to label, in document order;
						// options stays null when there are none.
						for(Object obj: param.getContent()) {
							if(obj.getClass() == Element.class) {
								if(parameter.getOptions() == null) {
									parameter.setOptions(new LinkedHashMap<String, String>());
								}
								Element item = (Element) obj;
								parameter.getOptions().put(item.getAttributeValue("value"), item.getAttributeValue("label"));
							}
						}
						
						// For metadata of the form "entity:NAME@FIELD" the options are rebuilt
						// from a search through PesquisaSPBean, page by page with 500 rows each,
						// reusing the engine context's request and body elements; each row adds
						// FIELD as key and its description field as label. A page with fewer than
						// 500 rows, or a reply without data, ends the loop. Example: 1200 rows
						// come as pages 0, 1 and 2 with 500, 500 and 200 rows.
						if(parameter.getMetadata().startsWith("entity")) {
							parameter.setOptions(new LinkedHashMap<String, String>());
							int currentPage = 0;
							do {
								String entity = parameter.getMetadata().replace("entity:", "");
								String name = entity.split("@")[0];
								String field = entity.split("@")[1];
								JsonObject criteria = new JsonObject();
								criteria.addProperty("entityName", name);
								criteria.addProperty("limit", 500);
								criteria.addProperty("currentPage", currentPage);
								PesquisaSPBean pesquisaSPBean = new PesquisaSPBean();
								biaDashboard.getContext().getRequestBody().removeContent();
								biaDashboard.getContext().getRequestBody().addContent(Json2XMLParser.jsonToElement("criteria", criteria));
								biaDashboard.getContext().getBodyElement().removeContent();
								pesquisaSPBean.getSuggestion(biaDashboard.getContext());								
								JsonObject responseBody = Json2XMLParser.elementToJson(biaDashboard.getContext().getBodyElement());
								
								if(responseBody.has("json")) {
									// The reply carries a JSON string as the "$" text of its
									// "json" element, so it is parsed a second time.
									JsonObject json = new JsonParser().parse(responseBody.get("json").getAsJsonObject().get("$").getAsString()).getAsJsonObject();									
									if(json.has("data")) {
										String descriptionField = json.get("descriptionField").getAsString();
										JsonElement data = json.get("data");
										JsonArray dataArray;
										// A single row may come as an object rather than an array;
										// wrapping it lets one loop handle both.
										if(data.isJsonArray()) {
											dataArray = data.getAsJsonArray();
										} else {
											dataArray = new JsonArray();
											dataArray.add(data);
										}										
										for(JsonElement elem: dataArray) {
											JsonObject option = elem.getAsJsonObject();
											if(option.has(field) && option.has(descriptionField)) {
												parameter.getOptions().put(option.get(field).getAsString(), option.get(descriptionField).getAsString());
											}
										}
										if(dataArray.size() < 500) {
											currentPage = -1;
										} else {
											currentPage++;
										}
									} else {
										currentPage = -1;
									}
								} else {
									currentPage = -1;
								}
								
							} while(currentPage > 0);
						}
						
						// The first date or date-period parameter of a gadget becomes the header;
						// a second one in the same gadget clears it, so no period is then inferred
						// from the utterance.
						if("datePeriod".equals(parameter.getMetadata()) || "date".equals(parameter.getMetadata())) {
							if(foundHeader) {
								if(header != null) {
									header = null;
								}
							} else {
								foundHeader = true;
								header = parameter;
							}
						}
						
						parameters.put(parameter.getId(), parameter);
					}
				}		
				
				// TÃO LOGO ENCONTRAR OS PARAMETROS DAS INFOS, VAI SAIR
				break;
				
			}
			
		}
			
		// BUSCA SE PREFERENCIA RECURSO
		JapeWrapper configuracaoRecursoDAO = JapeFactory.dao("ConfiguracaoRecurso");
		// The preference row is keyed by the first result's resource id plus "prompt-values", type
		// "T" and the user code, the same key respondeInfos saves under.
		DynamicVO cfg = configuracaoRecursoDAO.findByPK(
				results.get(0).getResourceid()+"prompt-values",
				"T", 
				biaDashboard.getCodUsu()
		);
			
		// SE ENCONTRAR RECURSO PREFERENCIA
		if(cfg != null) {
		
			// CONFIG is read as a char array, parsed as XML and converted to JSON, where element
			// text arrives under "$".
			Document doc = XMLUtils.buildDocumentFromString(new String((char[]) cfg.getProperty("CONFIG")));
			if(doc != null) {
		
				JsonObject config = Json2XMLParser.elementToJson(doc.detachRootElement());
				if(config.has("param")) {
		
					JsonElement param = config.getAsJsonObject().get("param");
					JsonArray params;
					// A single stored parameter comes as an object; it is wrapped so the loop
					// treats both shapes alike.
					if(param.isJsonArray()) {
						params = param.getAsJsonArray();
					} else {
						params = new JsonArray();
						params.add(param);
					}
					 
					for(JsonElement prefElem: params) {
		
						JsonObject pref = prefElem.getAsJsonObject();
						
						// Only ids declared by the gadgets are taken from the preference; others
						// are ignored.
						if(!parameters.containsKey(pref.get("id").getAsString().toUpperCase())) { 
							// PROPRIEDADE PRECISA SER ENCONTRADA POR VIAS TRADICIONAIS, NÃO SERÁ FORÇADA POR PROPRIEDADE
							continue;
						}
		
						Parameter parameter = parameters.get(pref.get("id").getAsString().toUpperCase());
		
						// A plain value is kept for free parameters, but for entity and
						// single-list parameters only while it is still a known option key.
						if(pref.has("$")) {
							if(!parameter.getMetadata().startsWith("entity") && !parameter.getMetadata().startsWith("singleList")) {
								saved.put(parameter.getId(), pref.get("$").getAsString());
							} else if(parameter.getOptions().containsKey(pref.get("$").getAsString())) {
								saved.put(parameter.getId(), pref.get("$").getAsString());
							}
						}
		
						if(pref.has("ini")) {
							saved.put(parameter.getId()+".INI", pref.get("ini").getAsJsonObject().get("$").getAsString());
						}
						
						if(pref.has("fin")) {
							saved.put(parameter.getId()+".FIN", pref.get("fin").getAsJsonObject().get("$").getAsString());
						}
						
						if(pref.has("value")) {
							
							JsonArray values;
							if(pref.get("value").isJsonArray()) {
								values = pref.get("value").getAsJsonArray();
							} else {
								values = new JsonArray();
								values.add(pref.get("value").getAsJsonObject());
							}
						
							ArrayList<String> options = new ArrayList<String>();
							
							for(JsonElement elem: values) {
								JsonObject value = elem.getAsJsonObject();
								// Stored multi-list values are quoted keys such as "'7'"; the
								// first and last characters are stripped to check the key is still
								// an option, while the quoted form is kept for the SQL list.
								if(parameter.getOptions().containsKey(value.get("$").getAsString().substring(1,value.get("$").getAsString().length()-1))) {
									options.add(value.get("$").getAsString());
								}
							}
							
							if(!options.isEmpty()) {
								saved.put(parameter.getId(), options);
							}
							
						}
					
					}
					
				}
				
			}	
			
		}
		
		} catch(Exception e) {
		
			throw e;
			
		} finally {
		
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			
		}
		
	}
	
	/**
	 * Seeds selected from saved and the keep-last and keep-date flags before the utterance is
	 * read. For a date period with keep-last, a saved start is used or today's date when keep-date
	 * is set, and the end is today with keep-date or else the saved end; keep-date alone sets both
	 * ends to today. A single date takes the saved value with keep-last, or today with keep-date
	 * alone. Other parameters take the saved value only with keep-last. Dates are written
	 * dd/MM/yyyy.
	 */
	private void preencheParametros() { 
		
		selected = new HashMap<String, Object>();
		
		for(String param: required) {
			Parameter parameter = parameters.get(param);
			if("datePeriod".equals(parameter.getMetadata())) {
				if(parameter.isKeepLast()) {
					if(saved.containsKey(parameter.getId()+".INI")) {
						selected.put(parameter.getId()+".INI", saved.get(parameter.getId()+".INI"));
					} else if(parameter.isKeepDate()) {
						selected.put(parameter.getId()+".INI", BiaTimeUtil.getDate(new Date(), "dd/MM/yyyy"));
					}
					if(parameter.isKeepDate()) {
						selected.put(parameter.getId()+".FIN", BiaTimeUtil.getDate(new Date(), "dd/MM/yyyy"));
					} else if(saved.containsKey(parameter.getId()+".FIN")) {
						selected.put(parameter.getId()+".FIN", saved.get(parameter.getId()+".FIN"));
					}
				} else if(parameter.isKeepDate()) {
					selected.put(parameter.getId()+".INI", BiaTimeUtil.getDate(new Date(), "dd/MM/yyyy"));
					selected.put(parameter.getId()+".FIN", BiaTimeUtil.getDate(new Date(), "dd/MM/yyyy"));
				}
			} else if("date".equals(parameter.getMetadata())) {
				if(parameter.isKeepLast()) {
					if(saved.containsKey(parameter.getId())) {
						selected.put(parameter.getId(), saved.get(parameter.getId()));
					}
				} else if(parameter.isKeepDate()) {
					selected.put(parameter.getId(), BiaTimeUtil.getDate(new Date(), "dd/MM/yyyy"));
				}
			} else if(parameter.isKeepLast() && saved.containsKey(parameter.getId())) { 
				selected.put(parameter.getId(), saved.get(parameter.getId()));
			}
		}
		// Same rules for optional parameters, plus one: an optional single-list parameter with
		// options and no kept value defaults to its first option.
		for(String param: optional) {
			Parameter parameter = parameters.get(param);
			if("datePeriod".equals(parameter.getMetadata())) {
				if(parameter.isKeepLast()) {
					if(saved.containsKey(parameter.getId()+".INI")) {
						selected.put(parameter.getId()+".INI", saved.get(parameter.getId()+".INI"));
					} else if(parameter.isKeepDate()) {
						selected.put(parameter.getId()+".INI", BiaTimeUtil.getDate(new Date(), "dd/MM/yyyy"));
					}
					if(parameter.isKeepDate()) {
						selected.put(parameter.getId()+".FIN", BiaTimeUtil.getDate(new Date(), "dd/MM/yyyy"));
					} else if(saved.containsKey(parameter.getId()+".FIN")) {
						selected.put(parameter.getId()+".FIN", saved.get(parameter.getId()+".FIN"));
					}
				} else if(parameter.isKeepDate()) {
					selected.put(parameter.getId()+".INI", BiaTimeUtil.getDate(new Date(), "dd/MM/yyyy"));
					selected.put(parameter.getId()+".FIN", BiaTimeUtil.getDate(new Date(), "dd/MM/yyyy"));
				}
			} else if("date".equals(parameter.getMetadata())) {
				if(parameter.isKeepLast()) {
					if(saved.containsKey(parameter.getId())) {
						selected.put(parameter.getId(), saved.get(parameter.getId()));
					}
				} else if(parameter.isKeepDate()) {
					selected.put(parameter.getId(), BiaTimeUtil.getDate(new Date(), "dd/MM/yyyy"));
				}
			} else if(parameter.isKeepLast() && saved.containsKey(parameter.getId())) {
				selected.put(parameter.getId(), saved.get(parameter.getId()));
			} else if(parameter.getMetadata().startsWith("singleList") && !parameter.getOptions().isEmpty()) {
				for(Entry<String, String> entry : parameter.getOptions().entrySet()) {
					// SE NA VERDADE, É OPCIONAL
					// PEGA O PRIMEIRO ITEM
					selected.put(parameter.getId(), entry.getKey());
					break;
				}
			}
		}
		
	}
	
	/**
	 * Reads filter values out of the utterance. Filter words reported by the knowledge finder are
	 * removed first so they cannot be taken as dates or option labels. Then a recognized period
	 * fills the header's dates, and the option labels of every list parameter are indexed and
	 * matched against the remaining text.
	 */
	private void infereFiltros(String spoken) {
		String filtered = spoken;
		
		// REMOVE OS POSSIVEIS FILTROS
		for(String filter : BiaDashboardEngine.getKnowledgeFinder().getPossibleFilters(spoken, question)) {
			// Each filter is used as a regex and only its first occurrence is removed, together
			// with the rest of its word through "\\S*", so a plural ending goes too.
			filtered = filtered.replaceFirst("(?i)"+filter+"\\S*", "");
		}
		
		// SE É UM PARAMETRO DATA, BUSCA PERIODO 
		if(header != null) {
			Period period = new Period(filtered);
			if(period.isSet()) {
				if("datePeriod".equals(header.getMetadata())) {
					complement = period.getComplement();
					selected.put(header.getId()+".INI", BiaTimeUtil.getDate(period.getPerini(), "dd/MM/yyyy"));
					selected.put(header.getId()+".FIN", BiaTimeUtil.getDate(period.getPerfin(), "dd/MM/yyyy"));
					// The month words of the period are removed so they do not match option labels
					// below.
					filtered = filtered.replaceFirst("(?i)"+period.getPeriniMonth(), "");
					filtered = filtered.replaceFirst("(?i)"+period.getPerfinMonth(), "");
				} else if("date".equals(header.getMetadata())) {
					selected.put(header.getId(), BiaTimeUtil.getDate(period.getPerini(), "dd/MM/yyyy"));
				}
			}
		}
		
		// Any period complement is cleared here, so only the list filter below can set it for the
		// reply.
		complement = null;
		
		// Index positions run over all options of entity, single-list and multi-list parameters in
		// parameters' order, with digits removed from the labels. Example: parameter A with two
		// options and B with three give positions 0 and 1 for A and 2 to 4 for B, so a match at 3
		// is B's second option.
		ArrayList<Object> options = new ArrayList<Object>(); // TEMP PARA COLOCAR NO INDICE
		for(Entry<String, Parameter> entry : parameters.entrySet()) {
			Parameter parameter = entry.getValue();
			if(!parameter.getMetadata().startsWith("entity") 
			 && !parameter.getMetadata().startsWith("singleList") 
			 && !parameter.getMetadata().startsWith("multiList")) {
				continue;
			}
			for(Entry<String, String> option : parameter.getOptions().entrySet()) {
				// REMOVE NUMEROS 
				options.add(option.getValue().replaceAll("[0-9]", ""));
			}
		}
		
		if(!options.isEmpty()) {
			biaDashboard.indexOptions(options);
			
			// SE ACHOU ALGO QUE SE REFERE A ALGUMA DESCRIÇÃO DO INDICE
			ArrayList<Integer> matches = biaDashboard.getIndex(filtered, true);
			if(!matches.isEmpty()) {
								
				String chave = null;
				ArrayList<String> chosen = new ArrayList<String>();
				
				int i = 0;
				// Walks parameters and options in exactly the order used to build the index, so
				// counter i names the same option; both loops must keep the same skip rule.
				for(Entry<String, Parameter> entry : parameters.entrySet()) {
					Parameter parameter = entry.getValue();
					if(!parameter.getMetadata().startsWith("entity") 
						&& !parameter.getMetadata().startsWith("singleList") 
						&& !parameter.getMetadata().startsWith("multiList")) {
						continue;
					}
					for(Entry<String, String> option : parameter.getOptions().entrySet()) {
						
						for(int match : matches) {
							if(match == i) {
								// All matches must fall in one parameter, and more than one only
								// for a multi-list; otherwise the method returns without applying
								// any inferred list filter, leaving the seeded values.
								if(chave == null) {
									chave = parameter.getId();
								} else if(parameter.getMetadata().startsWith("multiList") && chave.equals(parameter.getId())) {
									// É MULTI LIST E É A MESMA LISTA, PERMITIDO MULTIPLOS FILTROS
								} else {
									// PERMITE SOMENTE 1 VALOR POR LISTA
									return;
								}
								chosen.add(option.getKey());
							}
						}
						
						i++;
					}
				}
				
				if(chave != null) {
				
					// Builds the complement and the inferred-filter text, separating items with
					// commas and " e " before the last: options x, y and z give "x", "y" e "z".
					complement = "com o filtro \""+parameters.get(chave).getDescription()+"\" igual a ";
					
					String inferredFilters = "";
					
					for(String option: chosen) {
						
						complement += "\""+parameters.get(chave).getOptions().get(option)+"\"" + 
								(chosen.indexOf(option) == chosen.size()-1 ? "" : (chosen.indexOf(option) == chosen.size()-2 ? " e " : ", "));
				
						inferredFilters += parameters.get(chave).getOptions().get(option)+
									(chosen.indexOf(option) == chosen.size()-1 ? "" : (chosen.indexOf(option) == chosen.size()-2 ? " e " : ", "));
						
						// For a multi-list, each key is replaced by its quoted, escaped form after
						// its label was read, matching what aplicaParametro and saved store.
						if(parameters.get(chave).getMetadata().startsWith("multiList")) {
							// SE É UM MULTI LIST, PRECISA PREENCHER VÁRIOS VALORES
							chosen.set(chosen.indexOf(option), "'"+option.replace("'", "''")+"'");
						}
						
					}
					
					data.addInferredFilter(new Simple(parameters.get(chave).getDescription(),inferredFilters));
										
					// Single-value lists keep only the first chosen key.
					selected.put(chave, parameters.get(chave).getMetadata().startsWith("multiList") ? chosen : chosen.get(0));
				
				}
			}
		}
		
	}
	
	/**
	 * Asks for the first required parameter, in required order, that has no value; a date period
	 * needs both ends. A parameter whose options map exists but is empty is never asked for, while
	 * one without an options map is. When nothing is missing the informations run.
	 */
	public String validaRequeridos() throws NoSuchMethodException, SecurityException, MGEModelException {
		for(String param: required) {
			Parameter parameter = parameters.get(param);
			if("datePeriod".equals(parameter.getMetadata())) {
				if(!selected.containsKey(parameter.getId()+".INI") || !selected.containsKey(parameter.getId()+".FIN")) {
					perguntaParametro(parameter);
					return response;
				}
			} else if(!selected.containsKey(parameter.getId()) 
			 && (parameter.getOptions() == null || !parameter.getOptions().isEmpty())) {
				perguntaParametro(parameter);
				return response;
			}
		}
		return respondeInfos();
	}

	/**
	 * Builds the question for one parameter, numbering its options from 1 and indexing their
	 * labels so aplicaParametro can match the reply, and routes that reply to aplicaParametro.
	 */
	private void perguntaParametro(Parameter parameter) throws NoSuchMethodException, SecurityException {
		if("boolean".equals(parameter.getMetadata())) {
			response = "\""+parameter.getDescription()+"\" marcar ou desmarcar?";
		} else {
			response = "Qual \""+parameter.getDescription()+"\"?";
			if(parameter.getOptions() != null) {
				response += " Tenho as opções:";
				
				
				choice = Choice.single(response);
				ArrayList<Object> options = new ArrayList<Object>();
				int i = 1;
				for(Entry<String, String> option : parameter.getOptions().entrySet()) {
					options.add(option.getValue());
					response += "\n "+i+"ª - \""+option.getValue()+"\".";
					choice.addOption(option.getValue(), String.valueOf(i));
					i++;
				}
				biaDashboard.indexOptions(options);
			}
		}
		current = parameter;
		setMicrophoneOn(true);
		method = getClass().getMethod("aplicaParametro",String.class);
	}
	
	/**
	 * Offers another filter change after one was applied; the answer goes to
	 * processaModificaParametros.
	 */
	private String modificaParametros() throws NoSuchMethodException, SecurityException {
		method = getClass().getMethod("processaModificaParametros",String.class);
		response = "Deseja aplicar outro filtro?";
		return response;
	}
	
	/**
	 * A "no" re-runs the informations with the new values and a "yes" lists the parameters. "no"
	 * is tested first, so a reply matching both counts as no; anything else repeats the question.
	 */
	public String processaModificaParametros(String spoken) throws NoSuchMethodException, SecurityException, MGEModelException {		
		if(BiaStringUtil.regexTest("(?i)(.*)n(a|ã)o(.*)",spoken)) {
			return respondeInfos();
		} else if(BiaStringUtil.regexTest("(?i)(.*)(sim|claro|corret|está)(.*)", spoken)) {
			return exibeParametros();
		}
		return "Responda sim ou não. "+response;
	}
	
	/**
	 * Runs every information in parallel and builds the reply. It waits on executed until each
	 * worker has added its text or one reported an error, then throws that error registered
	 * through SKError. Non-null texts are joined with blank lines, the selected values are saved
	 * as the user's preference, and the reply gets a heading with the header's dates and the
	 * inferred filter. From then on standByApply handles the next utterance.
	 */
	public String respondeInfos() throws NoSuchMethodException, SecurityException, MGEModelException {
		
		response = "";
		
		// Fresh collections per run; the worker threads read and write them.
		executed = new ArrayList<String>();
		components = new HashMap<String, Component>();
		variables = new HashMap<Integer, Map<String,Variable>>();
		
		executionError = null;
		
		for(Information info : results) {
			executaQuery(info);
		}
		
		synchronized(executed) {
			// The loop rechecks after each wake-up; a failing worker adds nothing to executed, so
			// the error check is what ends the wait in that case.
			while(executionError == null && executed.size() < results.size()) {
				try {
					executed.wait();
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(executionError != null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03716", new MGEModelException(executionError));
		}
		
		// Counts informations that returned rows; those without rows were added as null.
		int i = 0;
		for(String info : executed) {
			if(info != null) {
				response += (i == 0 ? "" : "\n\n") + info;
				i++;
			}
		}
		
		method = getClass().getMethod("standByApply", String.class);
		afterExecution = true;
		setMicrophoneOn(false);
		
		// Preference document in the shape carregaParametros reads: per parameter an id with "$"
		// text, "ini" and "fin" objects for periods, or a "value" array for multi-lists.
		JsonObject config = new JsonObject();
		
		config.addProperty("chave", results.get(0).getResourceid()+"prompt-values");
		config.addProperty("tipo", "T");
		
		JsonArray param = new JsonArray();
		
		for(Entry<String, Object> entry: selected.entrySet()) {
			
			JsonObject p = new JsonObject();
			Parameter parameter;
			// Period ends resolve to their parameter through the id before the dot.
			if(entry.getKey().endsWith(".INI") || entry.getKey().endsWith(".FIN")) {
				parameter = parameters.get(entry.getKey().split("\\.")[0]);
			} else {
				parameter = parameters.get(entry.getKey());
			}
			p.addProperty("id", parameter.getId());
			
			if("datePeriod".equals(parameter.getMetadata())) {
				
				if(selected.containsKey(parameter.getId()+".INI")) {
					JsonObject ini = new JsonObject();
					ini.addProperty("$", (String) selected.get(parameter.getId()+".INI"));
					p.add("ini",ini);
				}
				
				if(selected.containsKey(parameter.getId()+".FIN")) {
					JsonObject fin = new JsonObject();
					fin.addProperty("$", (String) selected.get(parameter.getId()+".FIN"));
					p.add("fin",fin);
				}
				
			} else if(parameter.getMetadata().startsWith("multiList")) {
				
				ArrayList<String> chosen = (ArrayList<String>) entry.getValue();
				JsonArray value = new JsonArray();
				for(String c : chosen) {
					
					JsonObject v = new JsonObject();
					v.addProperty("$", c);
					value.add(v);
					
				}
				p.add("value",value);
				
			} else {
				
				p.addProperty("$", (String) entry.getValue());
				
			}
			
			param.add(p);
			
		}
		
		config.add("param", param);
		
		SystemUtilsSPBean systemUtilsSPBean = new SystemUtilsSPBean();
		biaDashboard.getContext().getRequestBody().removeContent();
		biaDashboard.getContext().getRequestBody().addContent(Json2XMLParser.jsonToElement("config", config));
		// A failure to save the preference is printed and does not change the reply.
		try {
			systemUtilsSPBean.saveConf(biaDashboard.getContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		biaDashboard.getContext().getBodyElement().removeContent();
		
		// When no information returned rows, the reply is only the no-data phrase, without
		// heading.
		if(i == 0) {
			response = "Não há informações para os filtros aplicados.";
		} else {
			String allComplement = null;
			if(header != null) {
				allComplement = "datePeriod".equals(header.getMetadata()) 
					? "Informações de "+selected.get(header.getId()+".INI")+" até "+selected.get(header.getId()+".FIN")
					: "Informações no dia "+selected.get(header.getId());				
					
				// The header's dates also go into the inferred filters with the flag set to true.
				if("datePeriod".equals(header.getMetadata())) {
					allComplement = "Informações de "+selected.get(header.getId()+".INI")+" até "+selected.get(header.getId()+".FIN");
					data.addInferredFilter(new Simple("Período",selected.get(header.getId()+".INI")+" até "+selected.get(header.getId()+".FIN")), true);
				} else {
					allComplement = "Informações no dia "+selected.get(header.getId());
					data.addInferredFilter(new Simple("Data",selected.get(header.getId()).toString()), true);
				}
			}
			if(complement != null) {
				if(allComplement == null) {
					allComplement = "Informações";
				}
				allComplement += " " + complement;
			}
			if(allComplement != null) {
				return allComplement + ":\n\n" + response;
			}			
		}
				
		return response;
	}

	/**
	 * Runs one information on a new thread. The caller's authentication and the engine context are
	 * made current inside the thread so the facades used there find them. It loads the
	 * information's gadget row, builds the component's SQL from fixed arguments, prompt values and
	 * gadget variables, runs it on the component's data source and turns the rows into text and
	 * Data entries. It always notifies executed at the end: on success it has added its text, on
	 * failure it records the first error.
	 */
	private void executaQuery(final Information info) {
				
		final AuthenticationInfo authenticationInfo = AuthenticationInfo.getCurrent();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {

				JdbcWrapper jdbc = null;
				EntityFacade dwfFacade = null;
				NativeSql nSql = null;
				ResultSet infoResultSet = null;
				ResultSet resultSet = null;
				PreparedStatement pstmt = null;
				Connection connection = null;
				
				try {
					
					authenticationInfo.makeCurrent();
					biaDashboard.getContext().makeCurrent();
					
					dwfFacade = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfFacade.getJdbcWrapper();
					nSql = new NativeSql(jdbc);
					
					String executedInfo = info.getName()+": ";
					 
					nSql.appendSql("SELECT GBI.NUGDG, "
							+ "GBI.IDLVL, "
							+ "GBI.IDCMP, "
							+ "GBI.CAMPOVALOR, "
							+ "GBI.CAMPOAGRUP, "
							+ "GDG.CONFIG "
							+ "FROM TSIGBI GBI "
							+ "INNER JOIN TSIGDG GDG ON GDG.NUGDG = GBI.NUGDG "
							+ "WHERE GBI.CODGBI = "+info.getCodgbi());
					
					infoResultSet = nSql.executeQuery();
					
					if(infoResultSet.next()) { 
						
						int nuGdg = infoResultSet.getBigDecimal("NUGDG").intValue();
						// The value field name loses its first character here; the grouping field
						// keeps it and loses it where it is used below.
						String campoValor = infoResultSet.getString("CAMPOVALOR").substring(1);
						String campoAgrup = infoResultSet.getString("CAMPOAGRUP");
						String conf = infoResultSet.getString("CONFIG");
						
						// Configurations beginning with the word "criptografado" are decrypted
						// before use.
						if("criptografado".equals(conf.trim().substring(0,13))) {
							conf = DashboardDecriptUtils.dashboardDecript(conf.toCharArray());
						}
						
						if(!variables.containsKey(nuGdg)) {
							variables.put(nuGdg, Variable.getVariables(conf, biaDashboard.getCodUsu()));
						}
						
						Component component = Component.getComponent(conf, infoResultSet.getString("IDLVL"), infoResultSet.getString("IDCMP"), biaDashboard.getCodUsu());
						
						if(component != null) {
							
							component.setNugdg(nuGdg);
							
							component.setBusy(true);

							component.setFixedArguments(new HashMap<String, String>());
							
							nSql.resetSqlBuf();
							
							nSql.appendSql("SELECT GBP.CHAVE, "
									+ "GBP.TIPO, "
									+ "TO_CHAR(GBP.VLRDAT, 'DD/MM/YYYY HH:MI:SS') AS VLRDAT, "
									+ "GBP.VLRTXT, "
									+ "GBP.VLRDEC "
									+ "FROM TSIGBP GBP "
									+ "WHERE GBP.CODGBI = "+info.getCodgbi());
							
							resultSet = nSql.executeQuery();
							
							while(resultSet.next()) {
								
								// VARRE TODOS OS PARAMETROS FIXOS, E SUBSTITUI POR SEUS VALORES
								
								String chave = resultSet.getString("CHAVE");
								String tipo = resultSet.getString("TIPO");
								
								// Fixed arguments become SQL literals by type: D a TO_DATE or
								// NULL, T a text with quotes doubled or NULL, N the number or
								// NULL, SD the current time as TO_DATE, UL the user code, NU NULL,
								// NN NOT NULL, VA an empty text; other types are ignored.
								if("D".equals(tipo)) {
									
									String date = resultSet.getString("VLRDAT");
									component.getFixedArguments().put(chave, date == null ? "NULL" : "TO_DATE('"+resultSet.getString("VLRDAT")+"', 'DD/MM/YYYY HH:MI:SS')");
									
								} else if("T".equals(tipo)) {
									
									String text = resultSet.getString("VLRTXT");
									component.getFixedArguments().put(chave, text == null ? "NULL" : "'"+text.replace("'", "''")+"'");
									
								} else if("N".equals(tipo)) {
									
									BigDecimal decimal = resultSet.getBigDecimal("VLRDEC");
									component.getFixedArguments().put(chave, decimal == null ? "NULL" : String.valueOf(decimal));
									
								} else if("SD".equals(tipo)) {
									
									// SYSDATE
									component.getFixedArguments().put(chave, "TO_DATE('"+BiaTimeUtil.getDate(new Date(), "dd/MM/yyyy HH:mm:ss")+"'"+", " + "'DD/MM/YYYY HH:MI:SS')");
									
								} else if("UL".equals(tipo)) {
									
									// CODUSU.ULTIMO.ACESSOU
									component.getFixedArguments().put(chave, String.valueOf(biaDashboard.getCodUsu()));
									
								} else if("NU".equals(tipo)) {
									
									// NULL
									component.getFixedArguments().put(chave, "NULL");
									
								} else if("NN".equals(tipo)) {
									
									// NOT NULL
									component.getFixedArguments().put(chave, "NOT NULL");
									
								} else if("VA".equals(tipo)) {
									
									// VAZIO
									component.getFixedArguments().put(chave, "''");
									
								}

							}
							
							JdbcUtils.closeResultSet(resultSet);
							
							String query = component.getExpression();

							for(Entry<String, String> entry : component.getFixedArguments().entrySet()) {
								query = BiaStringUtil.replaceParam(query, entry.getKey(), entry.getValue());
							}
							
							// VERIFICA SE JA EXECUTOU UM COM OS MESMOS PARAMETROS
							String key = new String(Base64.encodeBase64(query.getBytes()));
							if(!components.containsKey(key)) { 
								
								// Registered before running so other workers find it; the
								// component stays busy from setBusy(true) above until this worker
								// has read its rows.
								components.put(key, component);
								
								query = getWithFilledParameters(component, query);
								
								// Placeholders left after prompt values are resolved from gadget
								// variables: an "sql" variable runs its own SQL, with unknown
								// parameters as NULL, on the JNDI data source "java:/NAME" and
								// takes the first column of the first row as quoted text; a "bsh"
								// variable is evaluated with BeanShell. A resolved value stays on
								// the shared variable for later informations of the same gadget;
								// anything unresolved becomes NULL.
								for(String param : component.getParameters()) {
									if(variables.get(nuGdg).containsKey(param)) {
										Variable variable = variables.get(nuGdg).get(param);
										
										if(variable.getValue() == null) {
											
											if("sql".equals(variable.getType())) {
												variable.setExpression(getWithFilledParameters(component, variable.getExpression(), true));
												connection = ((DataSource) new InitialContext().lookup("java:/"+variable.getDataSource())).getConnection();
												pstmt = connection.prepareStatement(variable.getExpression());
												resultSet = pstmt.executeQuery();
												if(resultSet.next()) {
													variable.setValue("'"+resultSet.getString(1).replace("'", "''")+"'");
												}
												JdbcUtils.closeResultSet(resultSet);
												JdbcUtils.closeStatement(pstmt);
												JdbcUtils.closeConnection(connection);
												
											} else if("bsh".equals(variable.getType())) {
												variable.setValue("'"+getBshResult(jdbc, variable.getExpression()).replaceAll("'", "''")+"'");
											}
											
										}
										
										if(variable.getValue() != null) {
											query = BiaStringUtil.replaceParam(query, param, variable.getValue());
											continue;
										}
									}
									
									query = BiaStringUtil.replaceParam(query, param, "NULL");
									
								}
								
								connection = ((DataSource) new InitialContext().lookup("java:/"+component.getDataSource())).getConnection();
								pstmt = connection.prepareStatement(query);
								
								resultSet = pstmt.executeQuery();
								
								component.setResult(new Result(resultSet));
								
								JdbcUtils.closeStatement(pstmt);
								JdbcUtils.closeConnection(connection);
								
							} else {
								
								// Waits on the component's monitor until the first worker clears
								// busy, then claims it to read the shared result.
								component = components.get(key);
								
								synchronized(component) {
									while(component.isBusy()) {
										try {
											component.wait();
										} catch(InterruptedException e) {
											e.printStackTrace();
										}
									}
									component.setBusy(true);
								}
								
							}		
							
							Result result = component.getResult();
							if(result.next()) {
								
								// MONTA CHART AUTOMATICAMENTE
								Chart chart = new Chart(info.getName(), ChartType.HORIZONTAL_BAR);
								Table table = null;
								
								// With a grouping field both a chart and a table are built; which
								// one is kept is decided after all rows.
								if(!BiaStringUtil.isEmpty(campoAgrup)) {
									table = new Table(info.getName());
									table.addColumn(component.getColumns().get(campoAgrup.substring(1)).getLabel());
									table.addColumn(component.getColumns().get(campoValor).getLabel());
								}
															
								do {
									
									Column column = (Column) component.getColumns().get(campoValor);
									
									String calculated = null;
									// The formula is computed per row: each non-formula column
									// whose name appears in it has "$NAME" replaced by this row's
									// value, longest names first so that "$VLR" cannot cut into
									// "$VLRTOTAL", and the text is evaluated with the JavaScript
									// script engine.
									if(column.getFormula() != null) {
										
										// CALCULA A FORMULA, SUBSTITUINDO AS COLUNAS DAS QUAIS ELA DEPENDE
										calculated = column.getFormula();
										ArrayList<String> dependencies = new ArrayList<String>();
										for(Entry<String, Column> entry : component.getColumns().entrySet()) {
											Column c = entry.getValue();
											if(c.getFormula() == null && column.getFormula().contains(c.getValue())) {
												dependencies.add(c.getValue());
											}
										}
										
										// NOMES MAIORES PRIMEIRO
										Collections.sort(dependencies, new Comparator<String>() {
											@Override
											public int compare(String str1, String str2) {
												return str2.length() - str1.length();
											}
										});
										
										for(String dependency : dependencies) {
											calculated = calculated.replace("$"+dependency, result.getString(dependency));
										}
										
										ScriptEngineManager mgr = new ScriptEngineManager();
										ScriptEngine engine = mgr.getEngineByName("JavaScript");
										calculated = engine.eval(calculated).toString();
										
									}
									
									// Without a grouping field only the first row is read, since
									// the loop condition stops after it.
									if(BiaStringUtil.isEmpty(campoAgrup)) {
										
										// VAI MOSTRAR APENAS O 1 REGISTRO, TODAS ESSSAS INFOS ABAIXO DÃO NO MESMO!!
										
										String value = calculated == null ? result.getString(campoValor) : calculated;
										
										String formattedValue = BiaStringUtil.applyMask(value, column);
										
										executedInfo += formattedValue;
										
										data.addSimple(new Simple(info.getName(), formattedValue));
										
									} else {
										
										String label = result.getString(campoAgrup.substring(1));
										
										String value = calculated == null ? result.getString(campoValor) : calculated;
										
										String formattedValue = BiaStringUtil.applyMaskForChart(value, column);
										
										executedInfo += "\n" + result.getString(campoAgrup.substring(1)) + ": "+formattedValue;
										
										// Only numeric values become chart points, while the table
										// gets every row.
										if(BiaStringUtil.isNumeric(value)) {
											chart.addData(label, Double.parseDouble(value), formattedValue);
										}
										
										if(table != null) {
											List<String> row = new ArrayList<String>();
											row.add(label);
											row.add(formattedValue);
											table.addRow(row);
										}
										
									}
									
								} while(!BiaStringUtil.isEmpty(campoAgrup) && result.next());
								
								if(table != null) {
									// The chart is kept only when every row gave a point;
									// otherwise the table is shown.
									if(chart.getData().size() == table.getRows().size()) {
										data.addChart(chart);
									} else {
										data.addTable(table);
									}
								}
								
							} else {
								// DATASET VAZIO
								executedInfo = null; 		
								// executedInfo was set to null just above, so respondeInfos leaves
								// this information out of the text while Data still shows the
								// no-records note.
								data.addSimple(new Simple(info.getName(), "Não há registros!"));
							}
							
							// Releases the component for workers waiting on it.
							component.setBusy(false);
							
						}
						
					}		
				
					// When no information row or no component was found, the bare "name: " prefix
					// is added as the text.
					executed.add(executedInfo);
					
				} catch(Exception x) {
						
					JdbcUtils.closeResultSet(resultSet);
					JdbcUtils.closeStatement(pstmt);
					JdbcUtils.closeConnection(connection);
					x.printStackTrace();
					
					// Only the first error is kept; later ones are just printed.
					if(executionError == null) {
						executionError = "Erro ao executar informação \""+info.getName()+"\":\n  > "+x.getMessage();
					}
					
				} finally {
					
					// Notifies from finally so the waiting thread rechecks after success and
					// failure alike.
					synchronized(executed) {
						executed.notify();
					}
						
					JdbcUtils.closeResultSet(infoResultSet);
					NativeSql.releaseResources(nSql);
					JdbcWrapper.closeSession(jdbc);
					
				}
			
			}

		}).start();
		
	}
	
	public String getWithFilledParameters(Component component, String sql) throws Exception {
		return getWithFilledParameters(component, sql, false);
	}
	
	/**
	 * Replaces placeholders for every selected value, then handles the component's remaining
	 * parameters. Date and date-period values become TO_DATE with DD/MM/YYYY, a period's ends
	 * being filled through the keys ID.INI and ID.FIN; multi-lists become a parenthesized list of
	 * the stored quoted keys, so ["'1'","'2'"] gives ('1','2'); booleans become 'S' or 'N';
	 * metadata ending in "ext" gets quoted, escaped text; anything else goes in raw.
	 */
	public String getWithFilledParameters(Component component, String sql, boolean nullIfNotFound) throws Exception {
		
		String query = sql;
		
		for(Entry<String, Object> entry : selected.entrySet()) {
			
			// Period keys resolve to their parameter through the part before the dot.
			Parameter parameter = parameters.get(entry.getKey().split("\\.")[0]);
			
			if(parameter.getMetadata().startsWith("date")) { 
				// VALOR COM ASPAS COMPLETO, JA TEM A PARTE "TO_DATE"
				query = BiaStringUtil.replaceParam(query, entry.getKey(), "TO_DATE('"+((String) entry.getValue())+"', 'DD/MM/YYYY')");
			} else if(parameter.getMetadata().startsWith("multiList")) {
				// PARA O SQL CUSTOMIZADO
				// POREM DESSA FORMA, SÓ É POSSIVEL PREENCHER UM MESMO MULTILIST PARA TODOS OS PARAMETROS DE UMA MESMA CONFIG POR VEZ
				// PARA PREENCHER PARAMETROS DE LISTAS DIFERENTES
				// PRECISA FAZER INFORMAÇÕES(QUERIES) DIFERENTES PARA CADA PARAMETRO
				ArrayList<String> options = (ArrayList<String>) entry.getValue();
				String list = "(";
				for(String option : options) {
					list += ("(".equals(list) ? "" : ",") + option;
				}
				list += ")";
				query = BiaStringUtil.replaceParam(query, entry.getKey(), list);
			} else if("boolean".equals(parameter.getMetadata())) {
				query = BiaStringUtil.replaceParam(query, entry.getKey(), "true".equals(entry.getValue()) ? "'S'" : "'N'");
			} else {
				query = BiaStringUtil.replaceParam(query, entry.getKey(), parameter.getMetadata().endsWith("ext") ? "'"+((String) entry.getValue()).replace("'","''")+"'" : (String) entry.getValue());
			}
		}
		
		// Each component parameter naming a multi-list with options is replaced by the list of all
		// its option keys, quoted when the metadata ends in "Text". With nullIfNotFound, as used
		// for variable SQL in executaQuery, every other component parameter is replaced by NULL.
		for(String param : component.getParameters()) {
			if(parameters.containsKey(param)) {
				Parameter parameter = parameters.get(param);
				if(parameter.getOptions() != null && !parameter.getOptions().isEmpty()) {
					if(parameter.getMetadata().startsWith("multiList")) {
						// PARA O SQL CUSTOMIZADO
						String list = "(";
						for(Entry<String, String> entry : parameter.getOptions().entrySet()) {
							list += ("(".equals(list) ? "" : ",") + (parameter.getMetadata().endsWith("Text") ? "'"+entry.getKey().replace("'", "''")+"'" : entry.getKey());
						}
						list += ")";
						query = BiaStringUtil.replaceParam(query, param, list);
						continue;
					}
				}
			}
			if(nullIfNotFound) {
				query = BiaStringUtil.replaceParam(query, param, "NULL");
			}
		}

		return query;
	}

	/**
	 * Lists the changeable parameters, required first and then optional, numbered from 1, skipping
	 * those with an empty options map, and indexes their descriptions; processaExibeParametros
	 * maps the answer back with the same order and skip rule.
	 */
	public String exibeParametros() throws NoSuchMethodException, SecurityException {
		method = getClass().getMethod("processaExibeParametros",String.class);
		response = "Qual desses parâmetros você deseja modificar?";
		
		choice = Choice.single(response);
		ArrayList<Object> options = new ArrayList<Object>();
		int i = 1;
		for(String param: required) {
			Parameter parameter = parameters.get(param);
			if(parameter.getOptions() != null && parameter.getOptions().isEmpty()) {
				continue;
			}
			options.add(parameter.getDescription());
			response += "\n"+i+"º - \""+parameter.getDescription()+"\".";
			choice.addOption(parameter.getDescription(), String.valueOf(i));
			i++;
		}
		for(String param: optional) {
			Parameter parameter = parameters.get(param);
			if(parameter.getOptions() != null && parameter.getOptions().isEmpty()) {
				continue;
			}
			options.add(parameter.getDescription());
			response += "\n"+i+"º - \""+parameter.getDescription()+"\".";
			choice.addOption(parameter.getDescription(), String.valueOf(i));
			i++;
		}
		
		biaDashboard.indexOptions(options);
		
		return response;
	}

	/**
	 * A "não" or "nenhum" cancels. Index positions are 0-based while the list shows numbers from
	 * 1, and the counter advances only over listed parameters. More than one match asks again; no
	 * match returns the last prompt and stays on this step.
	 */
	public String processaExibeParametros(String spoken) throws NoSuchMethodException, SecurityException {
		ArrayList<Integer> chosen;
		
		if(BiaStringUtil.regexTest("(?i)(.*)(n(a|ã)o|nenhum)(.*)", spoken)) {
			return cancelarExecucao();
		}
		
		chosen = biaDashboard.getIndex(spoken);
		
		if(chosen.size() > 1) {
			return "Escolha apenas um. "+response;
		} else if(!chosen.isEmpty()) {
			int i = 0;
			for(String param: required) {
				Parameter parameter = parameters.get(param);
				if(parameter.getOptions() != null && parameter.getOptions().isEmpty()) {
					continue;
				}
				if(i == chosen.get(0)) {
					perguntaParametro(parameter);
					return response;
				}
				i++;
			}
			for(String param: optional) {
				Parameter parameter = parameters.get(param);
				if(parameter.getOptions() != null && parameter.getOptions().isEmpty()) {
					continue;
				}
				if(i == chosen.get(0)) {
					perguntaParametro(parameter);
					return response;
				}
				i++;
			}
		}
		
		return response;		
	}

	/**
	 * Stores the reply as the value of current. A reply that cannot be read returns the last
	 * question so it is asked again; once stored, the flow either continues validation or, after
	 * results were shown, echoes the new value and offers another change.
	 */
	public String aplicaParametro(String spoken) throws NoSuchMethodException, SecurityException, MGEModelException {
		
		// Clearing is allowed for optional parameters and for multi-lists even when required;
		// removing the value makes the parameter count as unset.
		if(!current.isRequired() || current.getMetadata().startsWith("multiList")) {
			if(BiaStringUtil.regexTest("(?i)(.*)(nenhum|limpar)(.*)",spoken)) {
				// CASO NÃO DESEJE FILTRAR COM ALGUM OPCIONAL, FAZ DA FORMA COMO SE NÃO TIVERA COLOCADO
				// EXCEUÇÃO PARA O MULTI LIST PQ ELE, SE DESMARCAR TODOS, AÍ SIM VAI SER UMA LISTA VAZIA
				selected.remove(current.getId());
				return afterExecution ? "\""+current.getDescription()+"\" "+getParameterValue(current)+" "+modificaParametros() : validaRequeridos();
			}
		}
		
		if("datePeriod".equals(current.getMetadata())) {
			
			Period period = new Period(spoken);
			if(!period.isSet()) {
				return response;
			}
			
			selected.put(current.getId()+".INI", BiaTimeUtil.getDate(period.getPerini(), "dd/MM/yyyy"));
			selected.put(current.getId()+".FIN", BiaTimeUtil.getDate(period.getPerfin(), "dd/MM/yyyy"));
			
		} else if("date".equals(current.getMetadata())) {
		
			Period period = new Period(spoken);
			if(!period.isSet()) {
				return response;
			}
			
			selected.put(current.getId(), BiaTimeUtil.getDate(period.getPerini(), "dd/MM/yyyy"));
			
		} else if(current.getMetadata().startsWith("entity") || current.getMetadata().startsWith("singleList") || current.getMetadata().startsWith("multiList")) {
			
			// PODE SELECIONAR TUDO
			if(BiaStringUtil.regexTest("(?i)(.*)tod(o|a)s(.*)", spoken)) {
				if(!current.getMetadata().startsWith("multiList")) {
					return "Escolha apenas uma opção. "+response;
				} else {
					List<String> chosen = new ArrayList<String>();
					for(Entry<String, String> option : current.getOptions().entrySet()) {
						chosen.add(option.getKey());
					}
					selected.put(current.getId(), chosen);
				}
			} else {
			
				ArrayList<Integer> chosen;
				int i;
				
				// Positions follow the option order indexed by perguntaParametro.
				chosen = biaDashboard.getIndex(spoken);
				
				if((current.getMetadata().startsWith("entity") || current.getMetadata().startsWith("singleList")) && chosen.size() > 1) { 
						return "Escolha apenas uma opção. "+response;
				}
				
				i = 0;
				boolean notFound = true;
				
				if(current.getMetadata().startsWith("multiList")) {
					
					// A multi-list reply replaces the previous list instead of adding to it.
					selected.put(current.getId(), new ArrayList<String>());
					
				}
				
				for(Entry<String, String> option : current.getOptions().entrySet()) {
					for(int index : chosen) {
						if(index == i) { 
							if(current.getMetadata().startsWith("entity") || current.getMetadata().startsWith("singleList")) {
								selected.put(current.getId(), option.getKey());
							} else {
								((ArrayList<String>) selected.get(current.getId())).add(current.getMetadata().endsWith("Text") ? "'"+option.getKey().replace("'", "''")+"'" : option.getKey());
							}
							notFound = false;
						}				
					}
					i++;
				}
				
				// When no option matched, the old value is removed as well and the question
				// repeated.
				if(notFound) {
					selected.remove(current.getId());
					return response;
				}
				
			}
			
		} else if("integer".equals(current.getMetadata()) || "decimal".equals(current.getMetadata()) || "text".equals(current.getMetadata())) {
			
			// Integer and decimal replies only need to parse as a double; the spoken text itself
			// is stored.
			if(!"text".equals(current.getMetadata())) {
				try {
					Double.parseDouble(spoken);
				} catch(Exception x) {
					return response;
				}
			}
			
			selected.put(current.getId(), spoken);
			
		} else if("boolean".equals(current.getMetadata())) {
			
			// "desmarc" is tested before "marc" because any word containing the first also
			// contains the second.
			if(BiaStringUtil.regexTest("(?i)(.*)desmar(c|q)(.*)", spoken)) {
				selected.put(current.getId(), "false");
			} else if(BiaStringUtil.regexTest("(?i)(.*)mar(c|q)(.*)", spoken)) {
				selected.put(current.getId(), "true");
			} else {
				return response;
			}
			
		} else {
			
			return "Eu não consigo preencher o filtro de \""+current.getDescription()+"\"";
			
		}
		
		return afterExecution ? "\""+current.getDescription()+"\" "+getParameterValue(current)+" "+modificaParametros() : validaRequeridos();
		
	}
	
	/**
	 * Handles utterances after results were shown. The change pattern is tested before the plain
	 * parameter pattern, which also matches it; a repeat request returns the last reply. Anything
	 * else returns null, leaving this handler in place.
	 */
	public String standByApply(String spoken) throws NoSuchMethodException, SecurityException {
		
		if(BiaStringUtil.regexTest("(?i)(.*)(modifi|alter)(.*)(parâm|filtr)(.*)",spoken)) {
			complement = "atualizadas";
			return exibeParametros();
		}
		
		if(BiaStringUtil.regexTest("(?i)(.*)(parâm|filtr)(.*)",spoken)) {
			return detalhaParametros();
		}
		
		if(BiaStringUtil.regexTest("(?i)(.*)(repete|repita)(.*)",spoken)) {
			setMicrophoneOn(false);
			return response;
		}

		//CANCELA
		return null;
		
	}

	/**
	 * Lists the current value of every listed parameter, with the same skip rule as
	 * exibeParametros, and asks whether to change one; the answer goes to
	 * processaDetalhaParametros.
	 */
	public String detalhaParametros() throws NoSuchMethodException, SecurityException {
		method = getClass().getMethod("processaDetalhaParametros",String.class);
		
		String detelhes = "Seguem os filtros aplicados:";
		
		for(String param: required) {
			Parameter parameter = parameters.get(param);
			if(parameter.getOptions() != null && parameter.getOptions().isEmpty()) {
				continue;
			}
			detelhes += "\n\n\""+parameter.getDescription()+"\" "+getParameterValue(parameter);
		}
		for(String param: optional) {
			Parameter parameter = parameters.get(param);
			if(parameter.getOptions() != null && parameter.getOptions().isEmpty()) {
				continue;
			}
			detelhes += "\n\n\""+parameter.getDescription()+"\" "+getParameterValue(parameter);
		}
		detelhes += "\n\nDeseja modificar algum parâmetro?";
		
		return detelhes;
	}

	/**
	 * Phrases a parameter's value for the reply. Multi-list values are stored quoted, so the
	 * quotes are stripped before labels are looked up. A multi-list holding as many values as
	 * options, or none with several options, reads as all values, in line with the full list
	 * getWithFilledParameters puts into the SQL; an unset one with a single option reads as that
	 * option.
	 */
	private String getParameterValue(Parameter parameter) {
		if("datePeriod".equals(parameter.getMetadata())) {
			if(selected.containsKey(parameter.getId()+".INI") || selected.containsKey(parameter.getId()+".FIN")) {
				return "de \""+selected.get(parameter.getId()+".INI")+"\" até \""+selected.get(parameter.getId()+".FIN")+"\".";
			}
		} else if(parameter.getMetadata().startsWith("multiList")) {
			
			ArrayList<String> chosen = (ArrayList<String>) selected.get(parameter.getId());
			
			if(chosen != null && !chosen.isEmpty()) {
			
				if(chosen.size() < parameter.getOptions().size()) {
					String value = "";
					for(String option : chosen) {
						value += 
							("".equals(value) ? (chosen.size() == 1 ? "igual a" : "com os valores:") : ",")+
							" \""+parameter.getOptions().get(option.substring(1, option.length()-1))+"\"";
					}
					value += ".";
					return value;
				} else {
					return "preenchido com todos os valores.";
				}
				
			} else {
			
				if(parameter.getOptions() == null) {
					return "vazio.";
				} else if(parameter.getOptions().size() != 1) {
					return "preenchido com todos os valores.";
				} else {
					for(Entry<String, String> entry : parameter.getOptions().entrySet()) {
						return "igual a \""+entry.getValue()+"\".";
					}
				}
			
			}
		} else if(parameter.getMetadata().startsWith("entity") || parameter.getMetadata().startsWith("singleList")) {
			if(selected.containsKey(parameter.getId())) {
				if(parameter.getOptions() != null && !parameter.getOptions().isEmpty()) {
					if(parameter.getOptions().containsKey(selected.get(parameter.getId()))) {
						return "igual a \""+parameter.getOptions().get(selected.get(parameter.getId()))+"\".";
					}
				}
			}
		} else if("boolean".equals(parameter.getMetadata())) {
			if(selected.containsKey(parameter.getId()) && "true".equals(selected.get(parameter.getId()))) {
				return " marcado.";
			}
			return "desmarcado.";
		} else if(selected.containsKey(parameter.getId())) {
			return "igual a "+selected.get(parameter.getId());
		}
		return "vazio.";
	}

	/**
	 * A "no" returns to waiting for commands about the results, a "yes" lists the parameters, and
	 * anything else repeats the question.
	 */
	public String processaDetalhaParametros(String spoken) throws NoSuchMethodException, SecurityException {
		if(BiaStringUtil.regexTest("(?i)(.*)n(a|ã)o(.*)",spoken)) {
			method = getClass().getMethod("standByApply",String.class);
			setMicrophoneOn(false);
			return "Ok, estou à sua disposição";
		} else if(BiaStringUtil.regexTest("(?i)(.*)(sim|claro|corret|está)(.*)", spoken)) {
			complement = "atualizadas";
			return exibeParametros();
		}
		return "Responda sim ou não. Deseja modificar algum parâmetro?";
	}
	
	/**
	 * Searches the knowledge finder with the utterance minus a trailing question mark, limited to
	 * the context's resource filter and the user; a search failure is printed and yields an empty
	 * list. The results are then grouped into questions.
	 */
	private ArrayList<Information> getResults(String spoken) {
		
		ArrayList<Information> results = new ArrayList<Information>();
		
		// ENCONTRA POTENCIAIS PERGUNTAS
		try {
		
			results.addAll(
					BiaDashboardEngine
						.getKnowledgeFinder()
						.queryExecution(
								spoken.endsWith("?") ? spoken.substring(0, spoken.length()-1) : spoken, 
								100,
								BiaDashboardEngine.getFiltroResourceID(biaDashboard.getContext()), 
								biaDashboard.getCodUsu())
			);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		carregaPerguntas(results);
		
		return results;
		
	}
	
	/**
	 * Groups informations into questions: each information whose knowledge code is not yet in a
	 * question starts one and collects every later information with the same question text. If all
	 * later informations share the first one's text, the loop stops after that single question.
	 * Example: texts A, A, B with codes 1, 1, 2 give A with two informations and B with one.
	 */
	private void carregaPerguntas(ArrayList<Information> results) {
		
		questions = new ArrayList<Question>();
		Boolean onlyQuestion = true;
		
		ArrayList<Question> questionsTemp = new ArrayList<Question>();
		
		for(int i = 0; i < results.size(); i++) {
			
			// VERIFICA SE UMA DETERMINADA PERGUNTA É DIFERENTE DE TODAS AS OUTRAS
			if(questionsTemp.size() == 0 || !alreadyHaveAQuestion(questionsTemp, results.get(i))) {
				
				// SE FOR DIFERENTE CADASTRA ELA NO ARRAY
				Question question = new Question();
				question.setCodGbc(results.get(i).getCodgbc());
				question.setQuestion(results.get(i).getQuestion());
				question.setQtdUso(results.get(i).getQtduso());
				question.addInformation(results.get(i));
				
				// E COMEÇA A VERIFICAR A PARTIR DO SEGUINTE, POIS O ATUAL SERA SALVO
				for(int j=i+1; j < results.size(); j++) {
					
					// AGRUPA AS INFOS DA MESMA PERGUNTA
					if(question.getQuestion().equals(results.get(j).getQuestion())) {
						question.addInformation(results.get(j));
					} else {
						onlyQuestion = false;
					}
					
				}
				
				questionsTemp.add(question);
				
				if(onlyQuestion) {
					break;
				}
				
			}
			
		}
		
		if(!questionsTemp.isEmpty()) {
			questions.addAll(questionsTemp);
		}
	}
	
	/**
	 * Matches by knowledge code, not by question text.
	 */
	private boolean alreadyHaveAQuestion(ArrayList<Question> questions, Information info) {
		for(Question question: questions) {
			if(question.getCodGbc() == info.getCodgbc()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Evaluates a BeanShell expression with "sql", an EasySQL on the given wrapper, and "jdbc"
	 * bound, and returns the result as text.
	 */
	private String getBshResult(JdbcWrapper jdbc, String expression) throws Exception {
		Interpreter bsh = new Interpreter();
		EasySQL sql = new EasySQL(jdbc);

		bsh.set("sql", sql);
		bsh.set("jdbc", jdbc);

		return bsh.eval(expression).toString();
	}
	
	/**
	 * Drops the engine reference; every method that uses the engine needs it set, so none of them
	 * can run after this.
	 */
	public void clearReference() {
		biaDashboard = null;
	}
	
}
