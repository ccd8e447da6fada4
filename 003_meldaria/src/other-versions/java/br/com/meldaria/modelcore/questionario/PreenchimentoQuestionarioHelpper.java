/*
 * Builds the XML form a respondent fills in for a questionnaire, and saves a filled-in form back
 * as a survey with its answer rows. getDadosPreenchimentoQuestionario finds the questionnaire,
 * directly or through a planning record, and buildQuestionarioElement loads its top-level
 * questions. preencheListaPerguntas expands each question into its dependent questions, and the
 * result is split into "passo" steps either by question group or by a fixed page size.
 * saveRespostasQuestionario does the reverse: it creates one Pesquisa row for the respondent, one
 * RespostaPerguntaPesquisa row per answer, and can mark a matching EnvioQuestionario record as
 * answered. PerguntaNode carries each question's display order through the build, including dotted
 * orders for dependent questions.
 */
package br.com.meldaria.modelcore.questionario;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

public class PreenchimentoQuestionarioHelpper {
	/**
	 * Question TIPO codes that buildStepElement renders as a table: answer columns ("opcoes") plus
	 * row questions ("topicos"), instead of a flat list of answers.
	 */
	private static String TIPO_PERGUNTA_TABELA_UNICA_ESCOLHA = "7";
	private static String TIPO_PERGUNTA_TABELA_VARIAS_ESCOLHA = "8";

	public static Element getDadosPreenchimentoQuestionario(BigDecimal nuPla, BigDecimal codUsu, BigDecimal codUsu2, BigDecimal codEmp, BigDecimal codQuest, String tipo, EntityFacade dwfEntityFacade)
			throws Exception {
		// Same as the full overload with preVisualizacao set to false.
		return getDadosPreenchimentoQuestionario(nuPla, codUsu, codUsu2, codEmp, codQuest, tipo, dwfEntityFacade, false);
	}

	/**
	 * Returns null, not an element, when the questionnaire comes from a planning record whose
	 * DTFIM is before today; callers must handle that case.
	 */
	public static Element getDadosPreenchimentoQuestionario(BigDecimal nuPla, BigDecimal codUsu, BigDecimal codUsu2, BigDecimal codEmp, BigDecimal codQuest, String tipo, EntityFacade dwfEntityFacade, boolean preVisualizacao)
			throws Exception {
		// With no questionnaire code, the planning number is required and the questionnaire is
		// taken from the planning record's CODQUEST.
		if (codQuest == null) {
			if (nuPla == null) {
				throw new IllegalArgumentException("Número do planejamento deve ser informado!");
			}

			DynamicVO planejamentoVO = null;
			try {
				planejamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Planejamento", new Object[] { nuPla });
				Timestamp dtFinalPla = (Timestamp) planejamentoVO.getProperty("DTFIM");
				if (dtFinalPla.before(new Timestamp(TimeUtils.getToday()))) {
					return null;
				}
			} catch (FinderException e) {
			}

			if (planejamentoVO == null) {
				throw new IllegalArgumentException("Planejamento não encontrado pelo número: " + nuPla);
			}

			codQuest = (BigDecimal) planejamentoVO.getProperty("CODQUEST");
		}

		Element questionario = buildQuestionarioElement(codQuest, dwfEntityFacade);
		if (nuPla != null) {
			questionario.setAttribute("nuPla", getValueOrEmpty(nuPla));
		}
		questionario.setAttribute("preVisualizacao", String.valueOf(preVisualizacao));

		// The respondent ("instancia") element is added only when a type and at least one of the
		// company or user codes are given; getEntidade then resolves the respondent's name.
		if (((codEmp != null) || (codUsu != null)) && (tipo != null)) {
			Element instancia = getEntidade(tipo, codUsu, codUsu2, codEmp, dwfEntityFacade);
			questionario.addContent(instancia);
		}

		return questionario;
	}

	public static Element buildQuestionarioElement(BigDecimal codigoQuestionario, EntityFacade dwfFacade) throws Exception {
		Element questionario = new Element("questionario");
		XMLUtils.setAttibuteValue(questionario, "codQuest", codigoQuestionario);

		DynamicVO questionarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Questionario", new Object[] { codigoQuestionario });

		Element descricaoQuestionario = new Element("descricao");
		descricaoQuestionario.setText(questionarioVO.asString("DESCRQUEST"));
		questionario.addContent(descricaoQuestionario);

		Collection<DynamicVO> perguntasQuestionario = null;

		// Only top-level questions are loaded: rows of a table question (those with CODPERGTAB
		// set) are built later under their master question, and TIPO '9' questions are left out.
		FinderWrapper finder = new FinderWrapper("PerguntaQuestionario",
				"this.CODQUEST = ? AND " + "Pergunta->CODPERGTAB IS NULL AND Pergunta->TIPO <> '9'", new Object[] { codigoQuestionario });
		finder.setOrderBy("this.ORDEM");
		perguntasQuestionario = new ArrayList(dwfFacade.findByDynamicFinderAsVO(finder));

		if (perguntasQuestionario.isEmpty()) {
			throw new Exception("Não existem perguntas para este questionário: " + codigoQuestionario);
		}

		// A shuffle replaces the ORDEM sort, but the ordinal numbers are assigned after shuffling,
		// so the displayed numbering still runs 1, 2, 3 in the new order.
		if ("S".equals(questionarioVO.getProperty("ORDEMALEATORIA"))) {
			Collections.shuffle((List) perguntasQuestionario);
		}

		Collection<PerguntaNode> perguntaNodeTotais = new ArrayList();
		int ordemGlobal = 1;
		// Top-level questions get consecutive orders ("1", "2", ...). preencheListaPerguntas then
		// appends each question's dependents right after it, so the list is in depth-first order.
		for (DynamicVO perguntaQuestionarioVO : perguntasQuestionario) {
			DynamicVO perguntaVO = (DynamicVO) perguntaQuestionarioVO.getProperty("Pergunta");

			PerguntaNode perguntaNode = new PerguntaNode(perguntaVO);
			perguntaNode.setOrdem(Integer.toString(ordemGlobal++));
			preencheListaPerguntas(perguntaNodeTotais, perguntaNode);
		}

		// Group mode makes one step per question group. Otherwise NROPERGPORPAG sets the page
		// size, and a missing value becomes 0.
		if ("S".equals(questionarioVO.asString("PERGUNTASPORGRUPO"))) {
			buildStepsByGroup(questionario, perguntaNodeTotais, codigoQuestionario, dwfFacade);
		} else {
			buildSteps(questionario, perguntaNodeTotais, questionarioVO.asBigDecimalOrZero("NROPERGPORPAG").intValue(), codigoQuestionario, dwfFacade);
		}
		return questionario;
	}

	private static void buildStepsByGroup(Element questionario, Collection<PerguntaNode> perguntas, BigDecimal codQuestionario, EntityFacade dwfFacade) throws Exception {
		// LinkedHashMap keeps groups in the order their first question appears in the list.
		// Questions without a group all fall under key zero, because asBigDecimalOrZero is used.
		Map<BigDecimal, Collection<PerguntaNode>> groups = new LinkedHashMap();
		for (PerguntaNode perg : perguntas) {
			BigDecimal codGroup = perg.getPerguntaVO().asBigDecimalOrZero("CODGRUPOPERG");
			Collection<PerguntaNode> group = (Collection) groups.get(codGroup);
			if (group == null) {
				group = new ArrayList();
				groups.put(codGroup, group);
			}
			group.add(perg);
		}

		int i = 1;
		for (Collection<PerguntaNode> group : groups.values()) {
			// The step name comes from the group description of the first question in each group.
			// Every group holds at least one question, because a group is only created when a
			// question is added to it.
			String groupName = ((PerguntaNode) group.iterator().next()).getPerguntaVO().asString("GrupoPergunta.DESCRGRUPOPERG");
			questionario.addContent(buildStepElement(groupName, i++, group, codQuestionario, dwfFacade));
		}
	}

	/**
	 * Splits the questions into consecutive pages of numeroPerguntasPagina each and writes the
	 * page size on the questionnaire element.
	 */
	private static void buildSteps(Element questionario, Collection<PerguntaNode> perguntas, int numeroPerguntasPagina, BigDecimal codQuestionario, EntityFacade dwfFacade) throws Exception {
		int nroDePerguntas = perguntas.size();
		int qtdPassos = nroDePerguntas;

		XMLUtils.setAttibuteValue(questionario, "nroPergPag", numeroPerguntasPagina);

		// Ceiling division: for example, 7 questions at 3 per page gives 7/3 = 2 plus 1 for the
		// remainder, so 3 steps holding 3, 3 and 1 questions. With a page size of 1, each question
		// becomes its own step.
		if (numeroPerguntasPagina > 1) {
			qtdPassos = nroDePerguntas / numeroPerguntasPagina;
			if ((nroDePerguntas % numeroPerguntasPagina) > 0) {
				qtdPassos++;
			}
		}

		// A single iterator is shared across all steps, so each inner loop continues where the
		// previous step stopped.
		Iterator<PerguntaNode> itePerguntas = perguntas.iterator();
		for (int i = 0; i < qtdPassos; i++) {
			Collection<PerguntaNode> step = new ArrayList();
			for (int j = 0; (j < numeroPerguntasPagina) && (itePerguntas.hasNext()); j++) {
				step.add(itePerguntas.next());
			}
			questionario.addContent(buildStepElement(null, i + 1, step, codQuestionario, dwfFacade));
		}
	}

	/**
	 * Renders the given questions as "pergunta" elements inside one numbered "passo". The name
	 * attribute is written only in group mode.
	 */
	private static Element buildStepElement(String stepName, int number, Collection<PerguntaNode> perguntas, BigDecimal codQuestionario, EntityFacade dwfFacade) throws Exception {
		Element passo = new Element("passo");
		if (stepName != null) {
			passo.setAttribute("name", stepName);
		}
		passo.setAttribute("number", String.valueOf(number));

		for (PerguntaNode pergunta : perguntas) {
			DynamicVO perguntaVO = pergunta.getPerguntaVO();
			BigDecimal codPerg = (BigDecimal) perguntaVO.getProperty("CODPERG");
			String tipo = (String) perguntaVO.getProperty("TIPO");
			try {
				// If the question is linked to this questionnaire and has an APELIDO, that alias
				// replaces its computed order. Dependent questions reached only through answer
				// relations may have no link row, and they keep their dotted order.
				DynamicVO perguntaQuestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PerguntaQuestionario", new Object[] { codQuestionario, codPerg });
				String apelidoPergunta = (String) perguntaQuestVO.getProperty("APELIDO");
				if (StringUtils.getEmptyAsNull(apelidoPergunta) != null) {
					pergunta.setOrdem(apelidoPergunta);
				}
			} catch (ObjectNotFoundException e) {
			}

			Element perguntaEle = new Element("pergunta");
			perguntaEle.setAttribute("ordem", getValueOrEmpty(pergunta.getOrdem()));
			perguntaEle.setAttribute("codPerg", getValueOrEmpty(codPerg));
			perguntaEle.setAttribute("tipo", getValueOrEmpty(tipo));
			perguntaEle.setAttribute("obrigatoria", "S".equals(perguntaVO.getProperty("OBRIGATORIA")) ? "true" : "false");
			perguntaEle.setAttribute("aceitaObservacao", "S".equals(perguntaVO.getProperty("ACEITAOBSERVACAO")) ? "true" : "false");
			perguntaEle.setAttribute("qtdMaxLinhas", getValueOrEmpty(perguntaVO.getProperty("QTDMAXLINHAS")));
			perguntaEle.setAttribute("qtdMaxEscolhas", getValueOrEmpty(perguntaVO.getProperty("QTDMAXESCOLHAS")));

			XMLUtils.addContentElement(perguntaEle, "descricao", perguntaVO.getProperty("DESCRPERG"));

			// Only active answers are listed, sorted by CODRESP.
			FinderWrapper finderResp = new FinderWrapper("RespostaPergunta", "this.CODPERG = ? AND this.ATIVO = 'S'", new Object[] { codPerg });
			finderResp.setOrderBy("this.CODRESP");
			Collection<DynamicVO> respostasPergunta = dwfFacade.findByDynamicFinderAsVO(finderResp);

			if ((TIPO_PERGUNTA_TABELA_UNICA_ESCOLHA.equals(tipo)) || (TIPO_PERGUNTA_TABELA_VARIAS_ESCOLHA.equals(tipo))) {
				// Maps each column description to its answer code. buildPerguntasTabulares needs
				// it to link each row answer to its column, so the options must be built first.
				Map<String, BigDecimal> labelOpcoes = new HashMap();

				perguntaEle.addContent(buildOpcoesPerguntaTabular(labelOpcoes, respostasPergunta));
				perguntaEle.addContent(buildPerguntasTabulares(codPerg, labelOpcoes, dwfFacade));
			} else {
				for (DynamicVO relacaoPerguntaVO : respostasPergunta) {
					buildResposta(relacaoPerguntaVO, perguntaEle, dwfFacade);
				}
			}

			// A question with no "resposta" elements is left out of the step. For table questions
			// the check looks at the answers under the topico node selected here; for the others
			// it looks at the answers directly under the question.
			Element topico = (Element) XMLUtils.SimpleXPath.selectSingleNode(perguntaEle, ".//topico");
			Collection<Element> respostaElem = null;
			if (topico != null) {
				respostaElem = topico.getChildren("resposta");
			} else {
				respostaElem = perguntaEle.getChildren("resposta");
			}

			if (!respostaElem.isEmpty()) {
				passo.addContent(perguntaEle);
			}

		}

		return passo;
	}

	/**
	 * Reads the PesquisaOrdemServico records for a service order number through the facade from
	 * EntityFacadeFactory, not one passed in by the caller.
	 */
	public static Collection<DynamicVO> getQuestionarioOS(BigDecimal numOS) throws Exception {
		FinderWrapper finder = new FinderWrapper("PesquisaOrdemServico", "this.NUMOS = ?", new Object[] { numOS });

		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}

	/**
	 * Reads a filled-in questionnaire element back, which needs "instancia" and "perguntas"
	 * children, and returns the NUPESQ of the Pesquisa row it creates.
	 */
	public static BigDecimal saveRespostasQuestionario(Element questionario, EntityFacade dwfEntityFacade) throws Exception {
		Element instancia = XMLUtils.getRequiredChild(questionario, "instancia");
		String tipo = instancia.getAttributeValue("tipo");
		String nome = XMLUtils.getContentAsString(instancia);

		BigDecimal nuPla = XMLUtils.getAttributeAsBigDecimal(questionario, "nuPla");
		BigDecimal nuInst = XMLUtils.getAttributeAsBigDecimal(instancia, "nuInstancia");
		BigDecimal codigo = XMLUtils.getAttributeAsBigDecimal(instancia, "codigo");
		BigDecimal codigo2 = XMLUtils.getAttributeAsBigDecimal(instancia, "codigo2");
		BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(instancia, "sequencia");
		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(instancia, "codEmp");

		// An employee respondent needs a company, either in codEmp or in codigo, before anything
		// is written.
		if (("F".equals(tipo)) && (codigo == null) && (codEmp == null)) {
			throw new IllegalArgumentException("Empresa do funcionário deve ser informada!");
		}

		Element observPesquisa = questionario.getChild("observacao");
		String obsPesquisa = XMLUtils.getContentAsString(observPesquisa);

		DynamicVO pesquisaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Pesquisa");
		pesquisaVO.setProperty("NUPLA", nuPla);
		pesquisaVO.setProperty("TIPOPESQ", tipo);
		pesquisaVO.setProperty("NOMEPESQ", nome);
		pesquisaVO.setProperty("OBSERVACAO", obsPesquisa);
		// The application date is stored with its time cleared, and the time of day is stored
		// separately as a decimal hour.
		pesquisaVO.setProperty("DTAPLICACAO", new Timestamp(TimeUtils.clearTime(System.currentTimeMillis())));
		BigDecimal horaAplicacao = TimeUtils.getHoraDecimal(new Timestamp(System.currentTimeMillis()));
		pesquisaVO.setProperty("HORAAPLICACAO", horaAplicacao);

		// Each respondent type fills its own Pesquisa column(s). Types with a single key set
		// codigo2 to zero because codigo and codigo2 later form part of the EnvioQuestionario key.
		if ("U".equals(tipo)) {
			pesquisaVO.setProperty("CODUSUPESQ", codigo);
			codigo2 = BigDecimal.ZERO;
		} else if ("P".equals(tipo)) {
			pesquisaVO.setProperty("CODPARCPESQ", codigo);
			codigo2 = BigDecimal.ZERO;
		} else if ("F".equals(tipo)) {
			// For employees the codes are shifted when codEmp is given: for example, codigo=15 and
			// codEmp=2 become codigo2=15 (employee) and codigo=2 (company), and that shifted pair
			// is what the EnvioQuestionario key uses below.
			if (!StringUtils.isEmpty(codEmp)) {
				codigo2 = codigo;
				codigo = codEmp;
			}

			pesquisaVO.setProperty("CODFUNCPESQ", codigo2);
			pesquisaVO.setProperty("CODEMPFUNPESQ", codigo);
		} else if ("C".equals(tipo)) {
			pesquisaVO.setProperty("NUCURRICULOPESQ", codigo);
			codigo2 = BigDecimal.ZERO;
		} else if ("R".equals(tipo)) {
			pesquisaVO.setProperty("CODPAPPESQ", codigo);
			codigo2 = BigDecimal.ZERO;
		} else if ("CE".equals(tipo)) {
			pesquisaVO.setProperty("CODPAPPESQ", codigo);
			pesquisaVO.setProperty("CODCONTATOPESQ", codigo2);
		} else if ("CP".equals(tipo)) {
			pesquisaVO.setProperty("CODPARCPESQ", codigo);
			pesquisaVO.setProperty("CODCONTATOPESQ", codigo2);
		} else if ("S".equals(tipo)) {
			pesquisaVO.setProperty("CODPRODPESQ", codigo);
			codigo2 = BigDecimal.ZERO;
		} else if ("CO".equals(tipo)) {
			pesquisaVO.setProperty("CODPARCPESQ", codigo);
			pesquisaVO.setProperty("CODCONTATOPESQ", codigo2);
		} else if ("PP".equals(tipo)) {
			pesquisaVO.setProperty("CODPAPPESQ", codigo);
			codigo2 = BigDecimal.ZERO;
		} else {
			StringBuffer errorBuf = new StringBuffer(128);
			errorBuf.append("Tipo de destinatário inválido!\n");
			errorBuf.append("Destinatário deve ser uma das seguintes instâncias:\n");
			errorBuf.append("\t* Usuário\n");
			errorBuf.append("\t* Parceiro\n");
			errorBuf.append("\t* Funcionário\n");
			errorBuf.append("\t* Candidato\n");
			errorBuf.append("\t* Prospect\n");
			errorBuf.append(" \t* ContatoProspect\n");
			errorBuf.append("\t* ContatoParceiro\n");
			errorBuf.append("\t* Serviço\n");
			errorBuf.append("\t* Contato\n");
			errorBuf.append("\t* ParceiroProspect\n");
			throw new IllegalArgumentException(errorBuf.toString());
		}

		// The created entity's value object is read back so that the NUPESQ assigned on creation
		// can be used for the answer rows.
		pesquisaVO = (DynamicVO) dwfEntityFacade.createEntity("Pesquisa", (EntityVO) pesquisaVO).getValueObject();

		Element perguntas = XMLUtils.getRequiredChild(questionario, "perguntas");

		BigDecimal nuPesq = (BigDecimal) pesquisaVO.getProperty("NUPESQ");
		salvarPerguntas(nuPesq, perguntas, dwfEntityFacade);

		DynamicVO planejamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Planejamento", nuPla);
		// The send record is updated only when the planning's FORMADEAPLICAR is "4" and a non-zero
		// instance number was given; in every other case the survey number is returned at this
		// point.
		if ((!"4".equals(planejamentoVO.asString("FORMADEAPLICAR"))) || (nuInst.intValue() == 0)) {
			return nuPesq;
		}

		// Key order is planning, instance, the normalized codigo and codigo2 from above, and
		// sequence.
		EntityPrimaryKey pk = new EntityPrimaryKey(new Object[] { nuPla, nuInst, codigo, codigo2, sequencia });

		DynamicVO envQuestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnvioQuestionario", pk);

		// The flag is set on a value-object copy and then written through the persistent entity
		// found by the same key.
		envQuestVO.setProperty("RESPONDIDO", "S");
		PersistentLocalEntity entityNaoEnviado = dwfEntityFacade.findEntityByPrimaryKey("EnvioQuestionario", pk);
		entityNaoEnviado.setValueObject((EntityVO) envQuestVO);

		return nuPesq;
	}

	/**
	 * Builds the table's column headers from the master question's answers and fills labelOpcoes
	 * with description to CODRESP. If two answers share a description, the later one wins.
	 */
	private static Element buildOpcoesPerguntaTabular(Map<String, BigDecimal> labelOpcoes, Collection<DynamicVO> respostasPergunta) throws Exception {
		Element opcoesEle = new Element("opcoes");

		for (DynamicVO relacaoPerguntaVO : respostasPergunta) {
			Element opcaoEle = new Element("opcao");

			BigDecimal codPerg = (BigDecimal) relacaoPerguntaVO.getProperty("CODRESP");
			String descrResp = (String) relacaoPerguntaVO.getProperty("DESCRRESP");

			opcaoEle.setAttribute("id", codPerg.toString());

			XMLUtils.addContentElement(opcaoEle, "descricao", relacaoPerguntaVO.getProperty("DESCRRESP"));

			labelOpcoes.put(descrResp, codPerg);

			opcoesEle.addContent(opcaoEle);
		}

		return opcoesEle;
	}

	/**
	 * Builds one "topico" per row question (CODPERGTAB equal to the master), ordered by ORDEMTAB.
	 * Each row answer's "opcao" attribute is the column code found by matching its DESCRRESP text
	 * against labelOpcoes.
	 */
	private static Element buildPerguntasTabulares(BigDecimal codPergMaster, Map<String, BigDecimal> labelOpcoes, EntityFacade dwfEntityFacade) throws Exception {
		FinderWrapper finderPergTab = new FinderWrapper("Pergunta", "this.CODPERGTAB = ?", new Object[] { codPergMaster });
		finderPergTab.setOrderBy("this.ORDEMTAB");

		Collection<DynamicVO> perguntasTabulares = dwfEntityFacade.findByDynamicFinderAsVO(finderPergTab);

		Element topicosEle = new Element("topicos");

		for (DynamicVO perguntaTabular : perguntasTabulares) {
			Element topicoEle = new Element("topico");

			BigDecimal codPerg = (BigDecimal) perguntaTabular.getProperty("CODPERG");
			topicoEle.setAttribute("codPerg", getValueOrEmpty(codPerg));

			XMLUtils.addContentElement(topicoEle, "descricao", perguntaTabular.getProperty("DESCRPERG"));

			FinderWrapper finderResp = new FinderWrapper("RespostaPergunta", "this.CODPERG = ?", new Object[] { codPerg });
			Collection<DynamicVO> respostasTabular = dwfEntityFacade.findByDynamicFinderAsVO(finderResp);
			for (DynamicVO respostaTabular : respostasTabular) {
				Element respostaEle = new Element("resposta");

				respostaEle.setAttribute("codResp", getValueOrEmpty(respostaTabular.getProperty("CODRESP")));
				respostaEle.setAttribute("opcao", ((BigDecimal) labelOpcoes.get(respostaTabular.getProperty("DESCRRESP"))).toString());

				topicoEle.addContent(respostaEle);
			}

			topicosEle.addContent(topicoEle);
		}

		return topicosEle;
	}

	/**
	 * Appends one answer element. If the answer triggers other questions, it also appends a
	 * "pergsDep" list with the CODPERGDEP of each relation.
	 */
	private static void buildResposta(DynamicVO respostaVO, Element perguntaEle, EntityFacade dwfEntityFacade) throws Exception {
		Element respostaEle = new Element("resposta");
		respostaEle.setAttribute("codResp", getValueOrEmpty(respostaVO.getProperty("CODRESP")));
		respostaEle.setAttribute("tamanhoMax", getValueOrEmpty(respostaVO.getProperty("TAMANHOMAX")));
		respostaEle.setAttribute("valorMax", getValueOrEmpty(respostaVO.getProperty("VALORMAX")));
		respostaEle.setAttribute("valorMin", getValueOrEmpty(respostaVO.getProperty("VALORMIN")));
		XMLUtils.addContentElement(respostaEle, "descricao", respostaVO.getProperty("DESCRRESP"));
		perguntaEle.addContent(respostaEle);

		Collection<DynamicVO> relacoesPergunta = (Collection) respostaVO.getProperty("RelacaoPergunta");
		if (relacoesPergunta.isEmpty()) {
			return;
		}
		Element pergsDepElem = new Element("pergsDep");

		for (DynamicVO relacaoPerguntaVO : relacoesPergunta) {
			BigDecimal codPergDep = (BigDecimal) relacaoPerguntaVO.getProperty("CODPERGDEP");
			XMLUtils.addContentElement(pergsDepElem, "pergDep", getValueOrEmpty(codPergDep));
		}
		respostaEle.addContent(pergsDepElem);
	}

	/**
	 * Looks up the respondent's display name with a native query chosen by type, and returns an
	 * "instancia" element carrying the type, codes and name. Only U, P, F, C, R, CP and CE are
	 * accepted here.
	 */
	private static Element getEntidade(String tipo, BigDecimal codigo, BigDecimal codigo2, BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		String nome = null;
		String valor = null;

		Element instancia = new Element("instancia");

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbcWrapper);
			StringBuffer query = new StringBuffer();

			if ("U".equals(tipo)) {
				nome = "Usuário";
				query.append("SELECT NOMEUSU AS NOME FROM TSIUSU WHERE CODUSU = ?");
				nativeSql.addParameter(codigo);
			} else if ("P".equals(tipo)) {
				nome = "Parceiro";
				query.append("SELECT NOMEPARC AS NOME FROM TGFPAR WHERE CODPARC = ?");
				nativeSql.addParameter(codigo);
			} else if ("F".equals(tipo)) {
				// Employees are keyed by employee code and company, so the company is required.
				if (codEmp == null) {
					throw new IllegalArgumentException("Para o tipo Funcionário o código da empresa deve ser informado!");
				}
				nome = "Funcionário";
				query.append("SELECT NOMEFUNC AS NOME FROM TFPFUN WHERE CODFUNC = ?  AND CODEMP = ?");
				nativeSql.addParameter(codigo);
				nativeSql.addParameter(codEmp);
			} else if ("C".equals(tipo)) {
				nome = "Candidato";
				query.append("SELECT NOMECANDIDATO AS NOME FROM TFCBCO WHERE NUCURRICULO = ?");
				nativeSql.addParameter(codigo);
			} else if ("R".equals(tipo)) {
				nome = "Prospect";
				query.append("SELECT NOMEPAP AS NOME FROM TCSPAP WHERE CODPAP = ?");
				nativeSql.addParameter(codigo);
			} else if ("CP".equals(tipo)) {
				nome = "ContatoParceiro";
				query.append("SELECT NOMECONTATO AS NOME FROM TGFCTT WHERE CODPARC = ? AND CODCONTATO = ?");
				nativeSql.addParameter(codigo);
				nativeSql.addParameter(codigo2);
			} else {
				if (!"CE".equals(tipo)) {
					throw new IllegalArgumentException("Tipo desconhecido!");
				}

				nome = "ContatoProspect";
				query.append("SELECT NOMECONTATO AS NOME FROM TCSCTT WHERE CODPAP = ? AND CODCONTATO = ?");
				nativeSql.addParameter(codigo);
				nativeSql.addParameter(codigo2);
			}

			ResultSet rs = nativeSql.executeQuery(query);
			// Only the first row is read. A missing row is an error for every type except
			// candidates ("C"), which are returned with empty text.
			if (rs.next()) {
				valor = rs.getString("NOME");
			}
			else if (!"C".equals(tipo)) {
				throw new IllegalArgumentException("Não foi possível encontrar o " + nome + " pelo código: " + codigo);
			}
		}
		finally {
			// The JDBC session is closed whether or not the query succeeded.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}

		instancia.setAttribute("name", getValueOrEmpty(nome));
		instancia.setAttribute("tipo", getValueOrEmpty(tipo));
		instancia.setAttribute("codigo", getValueOrEmpty(codigo));
		instancia.setAttribute("codigo2", getValueOrEmpty(codigo2));
		instancia.setAttribute("codEmp", getValueOrEmpty(codEmp));
		instancia.setText(getValueOrEmpty(valor));

		return instancia;
	}

	/**
	 * Turns null into "" so that setAttribute always receives a string.
	 */
	private static String getValueOrEmpty(Object obj) {
		return obj != null ? obj.toString() : "";
	}

	/**
	 * Adds the question and then, depth-first, each question linked from its active answers. A
	 * child's order is its position among the parent's relations, and getOrdem prefixes it with
	 * the parent's order (for example "3.1", "3.2").
	 */
	private static void preencheListaPerguntas(Collection<PerguntaNode> lista, PerguntaNode pergunta) throws Exception {
		lista.add(pergunta);
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection respostas = (Collection) pergunta.getPerguntaVO().getProperty("RespostaPergunta");

		int ordemFilha = 1;

		// The duplicate check covers only this parent's relations: a question linked from two
		// answers of this parent is added once, but the same question under another parent is
		// added again. The child counter still advances for a skipped duplicate, so numbering can
		// skip a value.
		Collection<BigDecimal> setCodPergunta = new HashSet();
		for (Iterator ite = respostas.iterator(); ite.hasNext();) {
			DynamicVO respostaVO = (DynamicVO) ite.next();

			if ("S".equals(respostaVO.getProperty("ATIVO"))) {
				Collection<DynamicVO> relacoesPergunta = (Collection) respostaVO.getProperty("RelacaoPergunta");

				for (Iterator ite2 = relacoesPergunta.iterator(); ite2.hasNext();) {
					DynamicVO relacaoPerguntaVO = (DynamicVO) ite2.next();

					BigDecimal codPergDep = (BigDecimal) relacaoPerguntaVO.getProperty("CODPERGDEP");
					DynamicVO perguntaDepVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Pergunta", new Object[] { codPergDep });

					PerguntaNode perguntaFilha = new PerguntaNode(perguntaDepVO);
					perguntaFilha.setOrdem(Integer.toString(ordemFilha++));
					perguntaFilha.setParentNode(pergunta);
					if (!setCodPergunta.contains(codPergDep)) {
						setCodPergunta.add(codPergDep);
						preencheListaPerguntas(lista, perguntaFilha);
					}
				}
			}
		}
	}

	/**
	 * Writes one answer row per "resposta" element and enforces mandatory questions. Those come
	 * from the PerguntasObrigatorias.sql resource as CODPERG to parent description for this survey
	 * number.
	 */
	private static void salvarPerguntas(BigDecimal nuPesq, Element perguntas, EntityFacade dwfEntityFacade) throws Exception {
		Map<BigDecimal, String> perguntasObrigatorias = new HashMap();

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql query = new NativeSql(jdbc);
			query.loadSql(PreenchimentoQuestionarioHelpper.class, "PerguntasObrigatorias.sql");
			query.setNamedParameter("NUPESQ", nuPesq);

			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				perguntasObrigatorias.put(rs.getBigDecimal("CODPERG"), rs.getString("DESCRICAOPAI"));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		Collection<Element> perguntasEle = perguntas.getChildren();
		for (Element pergunta : perguntasEle) {
			BigDecimal codPerg = XMLUtils.getAttributeAsBigDecimal(pergunta, "codPerg");

			for (Iterator ite = pergunta.getChildren("resposta").iterator(); ite.hasNext();) {
				// Any answer under a question counts as answering it, so its code is crossed off
				// the mandatory map.
				if (perguntasObrigatorias.containsKey(codPerg)) {
					perguntasObrigatorias.remove(codPerg);
				}

				Element resposta = (Element) ite.next();
				BigDecimal codResp = XMLUtils.getAttributeAsBigDecimal(resposta, "codResp");
				BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(resposta, "valor");

				DynamicVO respostaPergVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RespostaPerguntaPesquisa");
				respostaPergVO.setProperty("NUPESQ", nuPesq);
				respostaPergVO.setProperty("CODPERG", codPerg);
				respostaPergVO.setProperty("CODRESP", codResp);
				respostaPergVO.setProperty("VALOR", valor);

				Element textoEl = resposta.getChild("texto");
				if (textoEl != null) {
					respostaPergVO.setProperty("TEXTO", XMLUtils.getContentAsString(textoEl));
				}

				// The question-level observation is copied onto every answer row of that question.
				Element observacaoEl = pergunta.getChild("observacao");
				if (observacaoEl != null) {
					respostaPergVO.setProperty("OBSERVACAO", XMLUtils.getContentAsString(observacaoEl));
				}

				dwfEntityFacade.createEntity("RespostaPerguntaPesquisa", (EntityVO) respostaPergVO);
			}

		}

		// This check runs only after all answer rows have been passed to createEntity. The message
		// names the parent description of one question still unanswered.
		if (perguntasObrigatorias.size() > 0) {
			String descricaoPerguntaPai = (String) perguntasObrigatorias.values().iterator().next();
			throw new IllegalStateException(
					"Atenção: Suas respostas NÃO FORAM SALVAS. Responda a todos os tópicos da pergunta \"" + descricaoPerguntaPai + "\" antes de salvar.");
		}
	}

	/**
	 * Plain holder for a planning number, description and application date.
	 */
	public static class QuestionarioOS {
		private BigDecimal numPla;
		private String descricao;
		private Timestamp dtAplicacao;

		public String getDescricao() {
			return this.descricao;
		}

		public Timestamp getDtAplicacao() {
			return this.dtAplicacao;
		}

		public BigDecimal getNumPla() {
			return this.numPla;
		}

		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}

		public void setDtAplicacao(Timestamp dtAplicacao) {
			this.dtAplicacao = dtAplicacao;
		}

		public void setNumPla(BigDecimal numPla) {
			this.numPla = numPla;
		}

	}

	/**
	 * Tree node pairing a question value object with its parent and its own order, so that
	 * dependent questions get dotted numbers.
	 */
	private static class PerguntaNode {
		private DynamicVO perguntaVO;
		private PerguntaNode parentNode;
		private String ordem;

		public PerguntaNode(DynamicVO perguntaDepVO) {
			setPerguntaVO(perguntaDepVO);
		}

		/**
		 * Computed on each call by recursing through parents. An alias set later on a parent, in
		 * buildStepElement, therefore shows up in the orders of its children rendered after that.
		 */
		public String getOrdem() {
			if (this.parentNode != null) {
				return this.parentNode.toString() + "." + this.ordem;
			}
			return this.ordem;
		}

		public PerguntaNode getParentNode() {
			return this.parentNode;
		}

		public DynamicVO getPerguntaVO() {
			return this.perguntaVO;
		}

		public void setOrdem(String ordem) {
			this.ordem = ordem;
		}

		public void setParentNode(PerguntaNode parentNode) {
			this.parentNode = parentNode;
		}

		public void setPerguntaVO(DynamicVO perguntaVO) {
			this.perguntaVO = perguntaVO;
		}

		@Override
		public String toString() {
			return getOrdem();
		}
	}
}
