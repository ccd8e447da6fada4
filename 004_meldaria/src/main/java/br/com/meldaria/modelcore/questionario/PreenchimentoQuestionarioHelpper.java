/*
 * Builds the XML form used to fill in a questionnaire and stores the answers sent back from it.
 * getDadosPreenchimentoQuestionario resolves the questionnaire, either directly or through a
 * planning record. buildQuestionarioElement loads the top-level questions, and
 * preencheListaPerguntas adds each one's dependent questions depth-first into one flat list. That
 * list is split into "passo" steps, by group or by page size, and buildStepElement renders each
 * step with its answers or table options. saveRespostasQuestionario reads a submitted
 * "questionario" element, creates a Pesquisa for the respondent, stores one
 * RespostaPerguntaPesquisa per answer via salvarPerguntas and then marks the matching
 * EnvioQuestionario as answered.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
	 * Wraps a question record with its place in the dependency tree. ordem holds only the node's
	 * own segment, and getOrdem puts the parent's full label in front, so child 2 under top-level
	 * question 3 reports "3.2".
	 */
	private static class PerguntaNode {
		private DynamicVO perguntaVO;
		private PerguntaNode parentNode;
		private String ordem;
		public PerguntaNode(DynamicVO perguntaDepVO) {
			setPerguntaVO(perguntaDepVO);
		}
		public String getOrdem() {
			// The parent's toString calls its own getOrdem, so the recursion walks up to the root;
			// a grandchild numbered 1 under "3.2" yields "3.2.1".
			if (parentNode != null) {
				return parentNode.toString() + "." + ordem;
			}
			return ordem;
		}
		public PerguntaNode getParentNode() {
			return parentNode;
		}
		public DynamicVO getPerguntaVO() {
			return perguntaVO;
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

	/**
	 * Question type code that, like type "8", makes buildStepElement render a table of shared
	 * options and sub-question topics instead of a plain answer list.
	 */
	private static String TIPO_PERGUNTA_TABELA_UNICA_ESCOLHA = "7";

	private static String TIPO_PERGUNTA_TABELA_VARIAS_ESCOLHA = "8";

	/**
	 * Plain holder of a planning number, a description and an application date for a questionnaire
	 * tied to a service order.
	 */
	public static class QuestionarioOS {
		private BigDecimal numPla;
		private String descricao;
		private Timestamp dtAplicacao;

		public String getDescricao() {
			return descricao;
		}

		public Timestamp getDtAplicacao() {
			return dtAplicacao;
		}

		public BigDecimal getNumPla() {
			return numPla;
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
     * Same as the full overload with preVisualizacao set to false.
     */
    public static Element getDadosPreenchimentoQuestionario(BigDecimal nuPla, BigDecimal codUsu, BigDecimal codUsu2,
            BigDecimal codEmp, BigDecimal codQuest, String tipo, EntityFacade dwfEntityFacade) throws Exception {
        return getDadosPreenchimentoQuestionario(nuPla, codUsu, codUsu2, codEmp, codQuest, tipo, dwfEntityFacade, false);
    }
	/**
	 * Monta um Elemento XML com a estrutura do questionário e as perguntas
	 * @param nuPla Código do planejamento que a pesquisa pertence
	 * @param codUsu Código do usuário que está respondendo a pesquisa (caso o destinatário seja do tipo Usuario)
	 * @param codQuest Código do questionário. Se não informado, é obtido a partir do planejamento
	 * @param tipo Tipo de instância do destinatário. Ex."PP", "P", "F", etc
	 * @throws Exception
	 */
	public static Element getDadosPreenchimentoQuestionario(BigDecimal nuPla, BigDecimal codUsu, BigDecimal codUsu2,
			BigDecimal codEmp, BigDecimal codQuest, String tipo, EntityFacade dwfEntityFacade, boolean preVisualizacao) throws Exception {
        // When no questionnaire code is given, it is taken from the planning record, which then
        // must exist and must not have ended.
        if (codQuest == null) {
            if (nuPla == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02122",
                        new IllegalArgumentException("Número do planejamento deve ser informado!"));
            }
            DynamicVO planejamentoVO = null;
            try {
                planejamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Planejamento",
                        new Object[]{nuPla});
                Timestamp dtFinalPla = ((Timestamp) planejamentoVO.getProperty("DTFIM"));
                // A planning whose DTFIM is earlier than today yields null instead of a form, so
                // callers must handle a null result.
                if (dtFinalPla.before(new Timestamp(TimeUtils.getToday()))) {
                    return null;
                }
            } catch (FinderException e) {
                // do nothing fall down to IllegalArgumentException
            }
            // Also reached when the lookup threw FinderException, which is swallowed above, so
            // both "not found" paths end in this same error.
            if (planejamentoVO == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02123",
                        new IllegalArgumentException("Planejamento não encontrado pelo número: " + nuPla));
            }

            codQuest = (BigDecimal) planejamentoVO.getProperty("CODQUEST");
        }

        Element questionario = buildQuestionarioElement(codQuest, dwfEntityFacade);
		// nuPla is echoed so that the filled form carries it back to saveRespostasQuestionario,
		// which reads it to create the Pesquisa and to find the planning.
		if (nuPla != null) {
			questionario.setAttribute("nuPla", getValueOrEmpty(nuPla));
		}
		questionario.setAttribute("preVisualizacao", String.valueOf(preVisualizacao));
        // The respondent instance is added only when there is a type and at least one of codEmp or
        // codUsu; getEntidade throws for unknown types or missing records.
        if ((codEmp != null || codUsu != null) && (tipo != null)) {
            Element instancia = getEntidade(tipo, codUsu, codUsu2, codEmp, dwfEntityFacade);
            questionario.addContent(instancia);
        }

		return questionario;
	}

    /**
     * Builds the "questionario" root with its description and all steps. It fails with an error
     * when the questionnaire has no selectable questions.
     */
    public static Element buildQuestionarioElement(BigDecimal codigoQuestionario, EntityFacade dwfFacade)
            throws Exception {
        Element questionario = new Element("questionario");
        XMLUtils.setAttibuteValue(questionario, "codQuest", codigoQuestionario);

        DynamicVO questionarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Questionario",
                new Object[]{codigoQuestionario});
        Element descricaoQuestionario = new Element("descricao");
        descricaoQuestionario.setText(questionarioVO.asString("DESCRQUEST"));
        questionario.addContent(descricaoQuestionario);

        // Only top-level questions are selected: those that are not sub-questions of a table
        // (CODPERGTAB null) and whose type is not '9'.
        FinderWrapper finder = new FinderWrapper("PerguntaQuestionario",
                "this.CODQUEST = ? AND Pergunta->CODPERGTAB IS NULL AND Pergunta->TIPO <> '9'",
                new Object[]{codigoQuestionario});
        finder.setOrderBy("this.ORDEM");
        List<DynamicVO> perguntasQuestionario = new ArrayList<>(dwfFacade.findByDynamicFinderAsVO(finder));
        if (perguntasQuestionario.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E02124",
                    new Exception("Não existem perguntas para este questionário: " + codigoQuestionario));
        }
        // Shuffling happens before numbering, so the global numbers 1, 2, 3 follow the shuffled
        // order rather than ORDEM.
        if ("S".equals(questionarioVO.getProperty("ORDEMALEATORIA"))) {
            Collections.shuffle(perguntasQuestionario);
        }
        Collection<PerguntaNode> perguntaNodeTotais = new ArrayList<>();
        int ordemGlobal = 1;
        // Each top-level question takes the next global number and is added together with its
        // dependent questions. With two top-level questions where the first has one dependent, the
        // flat list reads "1", "1.1", "2".
        for (DynamicVO perguntaQuestionarioVO : perguntasQuestionario) {
            // preencherá a lista total de perguntas e respostas
            DynamicVO perguntaVO = (DynamicVO) perguntaQuestionarioVO.getProperty("Pergunta");
            PerguntaNode perguntaNode = new PerguntaNode(perguntaVO);
            perguntaNode.setOrdem(Integer.toString(ordemGlobal++));
            preencheListaPerguntas(perguntaNodeTotais, perguntaNode);
        }
        // perguntas
        if ("S".equals(questionarioVO.asString("PERGUNTASPORGRUPO"))) {
            buildStepsByGroup(questionario, perguntaNodeTotais, codigoQuestionario, dwfFacade);
        } else {
            buildSteps(questionario, perguntaNodeTotais, questionarioVO.asBigDecimalOrZero("NROPERGPORPAG").intValue(),
                    codigoQuestionario, dwfFacade);
        }

        return questionario;
    }

	/**
	 * LinkedHashMap keeps groups in the order of their first question, and questions without
	 * CODGRUPOPERG fall into group zero. Dependent questions are grouped by their own group code,
	 * so they can land in a different step from their parent.
	 */
	private static void buildStepsByGroup(Element questionario, Collection<PerguntaNode> perguntas,
			BigDecimal codQuestionario, EntityFacade dwfFacade) throws Exception {
		Map<BigDecimal, Collection<PerguntaNode>> groups = new LinkedHashMap<>();
		for (PerguntaNode perg : perguntas) {
			BigDecimal codGroup = perg.getPerguntaVO().asBigDecimalOrZero("CODGRUPOPERG");
			Collection<PerguntaNode> group = groups.get(codGroup);
			if (group == null) {
				group = new ArrayList<>();
				groups.put(codGroup, group);
			}
			group.add(perg);
		}
		int i = 1;
		for (Collection<PerguntaNode> group : groups.values()) {
			// The step name is the group description of the first question in the group. No group
			// is empty here, since each group is created only when a question is added to it.
			String groupName = group.iterator().next().getPerguntaVO().asString("GrupoPergunta.DESCRGRUPOPERG");
			questionario.addContent(buildStepElement(groupName, i++, group, codQuestionario, dwfFacade));
		}
	}

	/**
	 * For page sizes above one, the step count is the ceiling of the number of questions over the
	 * page size. For example, 7 questions with 3 per page give 7/3 = 2 plus one for the remainder,
	 * so steps of 3, 3 and 1 questions.
	 */
	private static void buildSteps(Element questionario, Collection<PerguntaNode> perguntas, int numeroPerguntasPagina,
			BigDecimal codQuestionario, EntityFacade dwfFacade) throws Exception {
		int nroDePerguntas = perguntas.size();
		int qtdPassos = nroDePerguntas;
		XMLUtils.setAttibuteValue(questionario, "nroPergPag", numeroPerguntasPagina);
		if (numeroPerguntasPagina > 1) {
			qtdPassos = nroDePerguntas / numeroPerguntasPagina;
			if (nroDePerguntas % numeroPerguntasPagina > 0) {
				qtdPassos++;
			}
		}

		Iterator<PerguntaNode> itePerguntas = perguntas.iterator();
		for (int i = 0; i < qtdPassos; i++) {
			Collection<PerguntaNode> step = new ArrayList<PerguntaNode>();
			// The single iterator carries over between steps, so the questions are dealt out in
			// list order and no question appears in two steps.
			for (int j = 0; j < numeroPerguntasPagina && itePerguntas.hasNext(); j++) {
				step.add(itePerguntas.next());
			}
			questionario.addContent(buildStepElement(null, i + 1, step, codQuestionario, dwfFacade));
		}
	}

    /**
     * Builds one "passo" element with a "pergunta" element per question, including its answers or
     * table. Questions with no answer to show are dropped.
     */
    private static Element buildStepElement(String stepName, int number, Collection<PerguntaNode> perguntas,
            BigDecimal codQuestionario, EntityFacade dwfFacade) throws Exception {
        Element passo = new Element("passo");
        if (stepName != null) {
            passo.setAttribute("name", stepName);
        }
        passo.setAttribute("number", String.valueOf(number));
        for (PerguntaNode pergunta : perguntas) {
            DynamicVO perguntaVO = pergunta.getPerguntaVO();
            BigDecimal codPerg = (BigDecimal) perguntaVO.getProperty("CODPERG");
            String tipo = (String) perguntaVO.getProperty("TIPO");
            // A per-questionnaire alias, when present, replaces the node's own order segment.
            // Dependent questions not linked to the questionnaire raise ObjectNotFoundException
            // and keep their numeric order. Children build their label from the parent's, so a
            // parent's alias also shows in the labels of its children, which are built later.
            try {
                DynamicVO perguntaQuestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PerguntaQuestionario",
                        new Object[]{codQuestionario, codPerg});
                String apelidoPergunta = (String) perguntaQuestVO.getProperty("APELIDO");
                if (StringUtils.getEmptyAsNull(apelidoPergunta) != null) {
                    pergunta.setOrdem(apelidoPergunta);
                }
            } catch (ObjectNotFoundException e) {
                // do nothing
            }

            Element perguntaEle = new Element("pergunta");
            perguntaEle.setAttribute("ordem", getValueOrEmpty(pergunta.getOrdem()));
            perguntaEle.setAttribute("codPerg", getValueOrEmpty(codPerg));
            perguntaEle.setAttribute("tipo", getValueOrEmpty(tipo));
            perguntaEle.setAttribute("obrigatoria", "S".equals(perguntaVO.getProperty("OBRIGATORIA")) ? "true" : "false");
            perguntaEle.setAttribute("aceitaObservacao",
                    "S".equals(perguntaVO.getProperty("ACEITAOBSERVACAO")) ? "true" : "false");
            perguntaEle.setAttribute("qtdMaxLinhas", getValueOrEmpty(perguntaVO.getProperty("QTDMAXLINHAS")));
            perguntaEle.setAttribute("qtdMaxEscolhas", getValueOrEmpty(perguntaVO.getProperty("QTDMAXESCOLHAS")));
            XMLUtils.addContentElement(perguntaEle, "descricao", perguntaVO.getProperty("DESCRPERG"));

            // Pesquisando Respostas
            FinderWrapper finderResp = new FinderWrapper("RespostaPergunta", "this.CODPERG = ? AND this.ATIVO = 'S'",
                    new Object[]{codPerg});
            finderResp.setOrderBy("this.ORDEM");
            Collection<DynamicVO> respostasPergunta = dwfFacade.findByDynamicFinderAsVO(finderResp);

            // For types 7 and 8, the question's own answers become column options and its
            // sub-questions become topics whose answers point at those options by id. labelOpcoes
            // carries the description-to-id link between the two builders.
            if (TIPO_PERGUNTA_TABELA_UNICA_ESCOLHA.equals(tipo) || TIPO_PERGUNTA_TABELA_VARIAS_ESCOLHA.equals(tipo)) {
                // Realiza uma associação entre a descrição da opção e seu CODRESP
                Map<String, BigDecimal> labelOpcoes = new HashMap<>();
                perguntaEle.addContent(buildOpcoesPerguntaTabular(labelOpcoes, respostasPergunta));
                perguntaEle.addContent(buildPerguntasTabulares(codPerg, labelOpcoes, dwfFacade));
            } else {
                for (DynamicVO relacaoPerguntaVO : respostasPergunta) {
                    buildResposta(relacaoPerguntaVO, perguntaEle, dwfFacade);
                }
            }

            // For tables, only the first topic is checked for answers; for other types, the direct
            // "resposta" children are checked. A question with nothing there is left out, though
            // the step keeps its number.
            Element topico = XMLUtils.SimpleXPath.selectSingleNode(perguntaEle, ".//topico");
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
	 * Retorna todos os questionários associados a um numero de OS.
	 * @param numOS
	 * @throws Exception
	 */
	public static Collection<DynamicVO> getQuestionarioOS(BigDecimal numOS) throws Exception {
		// Uses the facade from EntityFacadeFactory rather than a passed one, and returns the raw
		// PesquisaOrdemServico records for the service order.
		FinderWrapper finder = new FinderWrapper("PesquisaOrdemServico", "this.NUMOS = ?", new Object[] { numOS });
		return (EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder));
	}

	/**
	 * Método responsável pela gravação das respostas dadas pelo usuário.
	 * 
	 * @param questionario
	 * @throws Exception
	 */
    public static BigDecimal saveRespostasQuestionario(Element questionario, EntityFacade dwfEntityFacade)
            throws Exception {
        // 1º PASSO: Pegando dados do XML
        Element instancia = XMLUtils.getRequiredChild(questionario, "instancia");
        // The respondent comes from the required "instancia" child. Its codes, instance number and
        // sequence are used for the Pesquisa columns and later also as the EnvioQuestionario key.
        String tipo = instancia.getAttributeValue("tipo");
        String nome = XMLUtils.getContentAsString(instancia);
        BigDecimal nuPla = XMLUtils.getAttributeAsBigDecimal(questionario, "nuPla");
        BigDecimal nuInst = XMLUtils.getAttributeAsBigDecimal(instancia, "nuInstancia");
        BigDecimal codigo = XMLUtils.getAttributeAsBigDecimal(instancia, "codigo");
        BigDecimal codigo2 = XMLUtils.getAttributeAsBigDecimal(instancia, "codigo2");
        BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(instancia, "sequencia");
        BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(instancia, "codEmp");
        // An employee needs either a code or a company; with neither, the save is refused before
        // anything is written.
        if ("F".equals(tipo) && (codigo == null) && (codEmp == null)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E02125",
                    new IllegalArgumentException("Empresa do funcionário deve ser informada!"));
        }
        Element observPesquisa = questionario.getChild("observacao");
        String obsPesquisa = XMLUtils.getContentAsString(observPesquisa);
        // 2º PASSO: Criando Pesquisa
        DynamicVO pesquisaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Pesquisa");
        pesquisaVO.setProperty("NUPLA", nuPla);
        pesquisaVO.setProperty("TIPOPESQ", tipo);
        pesquisaVO.setProperty("NOMEPESQ", nome);
        pesquisaVO.setProperty("OBSERVACAO", obsPesquisa);
        // The application date is today with the time cleared, while the time of day goes
        // separately into HORAAPLICACAO.
        pesquisaVO.setProperty("DTAPLICACAO", new java.sql.Timestamp(TimeUtils.clearTime(System.currentTimeMillis())));
        BigDecimal horaAplicacao = TimeUtils.getHoraDecimal(new java.sql.Timestamp(System.currentTimeMillis()));
        pesquisaVO.setProperty("HORAAPLICACAO", horaAplicacao);
        // Each respondent type fills its own key columns. Single-key types reset codigo2 to zero,
        // so the EnvioQuestionario key built later has zero in that position. Contact types (CE,
        // CP, CO) keep codigo2 as the contact code.
        if ("U".equals(tipo)) { // Usuário
            pesquisaVO.setProperty("CODUSUPESQ", codigo);
            codigo2 = BigDecimal.ZERO;
        } else if ("P".equals(tipo)) { // Parceiro
            pesquisaVO.setProperty("CODPARCPESQ", codigo);
            codigo2 = BigDecimal.ZERO;
        } else if ("F".equals(tipo)) { // Funcionario
            /*
             * se a empresa foi informada, o código passa a ser a empresa e o
             * código2 passa a ser o código do funcionário
             */
            if (!StringUtils.isEmpty(codEmp)) {
                // Example: employee 10 sent with codEmp 1 becomes codigo 1 and codigo2 10, so
                // CODEMPFUNPESQ gets 1 and CODFUNCPESQ gets 10. The same swapped pair goes into
                // the EnvioQuestionario key.
                codigo2 = codigo;
                codigo = codEmp;
            }
            pesquisaVO.setProperty("CODFUNCPESQ", codigo2);
            pesquisaVO.setProperty("CODEMPFUNPESQ", codigo);
        } else if ("C".equals(tipo)) { // Candidato
            pesquisaVO.setProperty("NUCURRICULOPESQ", codigo);
            codigo2 = BigDecimal.ZERO;
        } else if ("R".equals(tipo)) { // Prospect
            pesquisaVO.setProperty("CODPAPPESQ", codigo);
            codigo2 = BigDecimal.ZERO;
        } else if ("CE".equals(tipo)) { // ContatoProspect
            pesquisaVO.setProperty("CODPAPPESQ", codigo);
            pesquisaVO.setProperty("CODCONTATOPESQ", codigo2);
        } else if ("CP".equals(tipo)) { // ContatoParceiro
            pesquisaVO.setProperty("CODPARCPESQ", codigo);
            pesquisaVO.setProperty("CODCONTATOPESQ", codigo2);
        } else if ("S".equals(tipo)) { // servico
            pesquisaVO.setProperty("CODPRODPESQ", codigo);
            codigo2 = BigDecimal.ZERO;
        } else if ("CO".equals(tipo)) { // Contato
            pesquisaVO.setProperty("CODPARCPESQ", codigo);
            pesquisaVO.setProperty("CODCONTATOPESQ", codigo2);
        } else if ("PP".equals(tipo)) { // Prospect
            pesquisaVO.setProperty("CODPAPPESQ", codigo);
            codigo2 = BigDecimal.ZERO;
        } else {
            // Any other type aborts before the Pesquisa is created, so nothing is written.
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
            throw SKError.registry(TSLevel.ERROR, "CORE_E02126", new IllegalArgumentException(errorBuf.toString()));
        }
        // The Pesquisa is created first because its generated NUPESQ is needed to link every
        // answer row.
        pesquisaVO = (DynamicVO) dwfEntityFacade.createEntity("Pesquisa", (EntityVO) pesquisaVO).getValueObject();

        // 3º Criando Pergunta
        Element perguntas = XMLUtils.getRequiredChild(questionario, "perguntas");
        BigDecimal nuPesq = (BigDecimal) pesquisaVO.getProperty("NUPESQ");
        salvarPerguntas(nuPesq, perguntas, dwfEntityFacade);
        // 4º PASSO: Atualizar registro no EnvioQuestionario, caso a forma de
        // aplicar do planejamento seja "4"
        DynamicVO planejamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Planejamento", nuPla);
        // Only plannings applied in form "4" with a nonzero instance number have a delivery record
        // to update.
        if ("4".equals(planejamentoVO.asString("FORMADEAPLICAR")) && (nuInst.intValue() != 0)) {
            // Key order is planning, instance, codigo, codigo2 and sequence, using the codes as
            // normalized by the type branch above.
            EntityPrimaryKey pk = new EntityPrimaryKey(new Object[]{nuPla, nuInst, codigo, codigo2, sequencia});
            /*
             * Marca o EnvioQuestionario correspondente à pesquisa como
             * respondido.
             */
            DynamicVO envQuestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnvioQuestionario", pk);
            envQuestVO.setProperty("RESPONDIDO", "S");
            PersistentLocalEntity entityNaoEnviado = dwfEntityFacade.findEntityByPrimaryKey("EnvioQuestionario", pk);
            entityNaoEnviado.setValueObject((EntityVO) envQuestVO);
        }
        return nuPesq;
    }

	private static Element buildOpcoesPerguntaTabular(Map<String, BigDecimal> labelOpcoes,
			Collection<DynamicVO> respostasPergunta) throws Exception {
		// Creates one "opcao" per answer with its CODRESP as id, and fills labelOpcoes from
		// description to CODRESP. When two answers share a description, the later one wins in the
		// map.
		Element opcoesEle = new Element("opcoes");
		for (DynamicVO relacaoPerguntaVO : respostasPergunta) {
			Element opcaoEle = new Element("opcao");
			// Holds the answer's CODRESP, which becomes the option id.
			BigDecimal codPerg = (BigDecimal) relacaoPerguntaVO.getProperty("CODRESP");
			String descrResp = (String) relacaoPerguntaVO.getProperty("DESCRRESP");
			opcaoEle.setAttribute("id", codPerg.toString());
			XMLUtils.addContentElement(opcaoEle, "descricao", relacaoPerguntaVO.getProperty("DESCRRESP"));
			labelOpcoes.put(descrResp, codPerg);// armazenar qual o número da
			// opção na tabela associada à
			// descrição da opção relevante
			opcoesEle.addContent(opcaoEle);
		}
		return opcoesEle;
	}

	private static Element buildPerguntasTabulares(BigDecimal codPergMaster, Map<String, BigDecimal> labelOpcoes,
			EntityFacade dwfEntityFacade) throws Exception {
		// Sub-questions are those whose CODPERGTAB points at the master question, ordered by
		// ORDEMTAB.
		FinderWrapper finderPergTab = new FinderWrapper("Pergunta", "this.CODPERGTAB = ?", new Object[] { codPergMaster });
		finderPergTab.setOrderBy("this.ORDEMTAB");
		Collection<DynamicVO> perguntasTabulares = dwfEntityFacade.findByDynamicFinderAsVO(finderPergTab);
		// criar subárvore tópicos
		Element topicosEle = new Element("topicos");
		// montar o formulário de tópicos
		for (DynamicVO perguntaTabular : perguntasTabulares) {
			// tópico
			Element topicoEle = new Element("topico");
			BigDecimal codPerg = (BigDecimal) perguntaTabular.getProperty("CODPERG");
			topicoEle.setAttribute("codPerg", getValueOrEmpty(codPerg));
			XMLUtils.addContentElement(topicoEle, "descricao", perguntaTabular.getProperty("DESCRPERG"));
			// resposta tópico, nesse caso é a opção
			FinderWrapper finderResp = new FinderWrapper("RespostaPergunta", "this.CODPERG = ?", new Object[] { codPerg });
			Collection<DynamicVO> respostasTabular = dwfEntityFacade.findByDynamicFinderAsVO(finderResp);
			for (DynamicVO respostaTabular : respostasTabular) {
				Element respostaEle = new Element("resposta");
				respostaEle.setAttribute("codResp", getValueOrEmpty(respostaTabular.getProperty("CODRESP")));
				// Topic answers are linked to columns by matching descriptions. Each DESCRRESP
				// here must equal one of the master's option descriptions, or the map lookup
				// yields null and the call fails.
				respostaEle.setAttribute("opcao", labelOpcoes.get(respostaTabular.getProperty("DESCRRESP")).toString());
				topicoEle.addContent(respostaEle);
			}
			topicosEle.addContent(topicoEle);
		}
		return topicosEle;
	}

	/**
	 * Adds the response element to the question element, listing the
	 * questions that depend on that response.
	 */
    private static void buildResposta(DynamicVO respostaVO, Element perguntaEle, EntityFacade dwfEntityFacade)
            throws Exception {
        // Respostas
        Element respostaEle = new Element("resposta");
        // Missing limits become empty attributes through getValueOrEmpty.
        respostaEle.setAttribute("codResp", getValueOrEmpty(respostaVO.getProperty("CODRESP")));
        respostaEle.setAttribute("tamanhoMax", getValueOrEmpty(respostaVO.getProperty("TAMANHOMAX")));
        respostaEle.setAttribute("valorMax", getValueOrEmpty(respostaVO.getProperty("VALORMAX")));
        respostaEle.setAttribute("valorMin", getValueOrEmpty(respostaVO.getProperty("VALORMIN")));
        XMLUtils.addContentElement(respostaEle, "descricao", respostaVO.getProperty("DESCRRESP"));
        perguntaEle.addContent(respostaEle);

        // Each related record names a question to show when this answer is chosen. Only the codes
        // are listed under "pergsDep", because preencheListaPerguntas already placed those
        // questions in the flat list.
        Collection<DynamicVO> relacoesPergunta = (Collection<DynamicVO>) respostaVO.getProperty("RelacaoPergunta");
        if (!relacoesPergunta.isEmpty()) {
            Element pergsDepElem = new Element("pergsDep");
            for (DynamicVO relacaoPerguntaVO : relacoesPergunta) {
                BigDecimal codPergDep = (BigDecimal) relacaoPerguntaVO.getProperty("CODPERGDEP");
                XMLUtils.addContentElement(pergsDepElem, "pergDep", getValueOrEmpty(codPergDep));
			}
			respostaEle.addContent(pergsDepElem);
		}
	}

	/**
	 * Looks up the respondent's display name with a native query chosen by type and returns it as
	 * the "instancia" element that saveRespostasQuestionario later expects back. Only types U, P,
	 * F, C, R, CP and CE are handled here.
	 */
	private static Element getEntidade(String tipo, BigDecimal codigo, BigDecimal codigo2, BigDecimal codEmp,
			EntityFacade dwfEntityFacade) throws Exception {
		String nome = null, valor = null;
		Element instancia = new Element("instancia");
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbcWrapper);
			StringBuffer query = new StringBuffer();

			if ("U".equals(tipo)) { // Usuário
				nome = "Usuário";
				query.append("SELECT NOMEUSU AS NOME FROM TSIUSU WHERE CODUSU = ?");
				nativeSql.addParameter(codigo);
			} else if ("P".equals(tipo)) { // Parceiro
				nome = "Parceiro";
				query.append("SELECT NOMEPARC AS NOME FROM TGFPAR WHERE CODPARC = ?");
				nativeSql.addParameter(codigo);
			} else if ("F".equals(tipo)) { // Funcionário
				if (codEmp == null) { // empresa do funcionário obrigatória
					throw SKError.registry(TSLevel.ERROR, "CORE_E02128", new IllegalArgumentException(
							"Para o tipo Funcionário o código da empresa deve ser informado!"));
				}
				nome = "Funcionário";
				query.append("SELECT NOMEFUNC AS NOME FROM TFPFUN WHERE CODFUNC = ?  AND CODEMP = ?");
				nativeSql.addParameter(codigo);
				nativeSql.addParameter(codEmp);
			} else if ("C".equals(tipo)) { // Candidato
				nome = "Candidato";
				query.append("SELECT NOMECANDIDATO AS NOME FROM TFCBCO WHERE NUCURRICULO = ?");
				nativeSql.addParameter(codigo);
			} else if ("R".equals(tipo)) { // Prospect
				nome = "Prospect";
				query.append("SELECT NOMEPAP AS NOME FROM TCSPAP WHERE CODPAP = ?");
				nativeSql.addParameter(codigo);
			} else if ("CP".equals(tipo)) { // ContatoParceiro
				nome = "ContatoParceiro";
				query.append("SELECT NOMECONTATO AS NOME FROM TGFCTT WHERE CODPARC = ? AND CODCONTATO = ?");
				nativeSql.addParameter(codigo);
				nativeSql.addParameter(codigo2);
			} else if ("CE".equals(tipo)) { // ContatoProspect
				nome = "ContatoProspect";
				query.append("SELECT NOMECONTATO AS NOME FROM TCSCTT WHERE CODPAP = ? AND CODCONTATO = ?");
				nativeSql.addParameter(codigo);
				nativeSql.addParameter(codigo2);
			} else {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02127", new IllegalArgumentException("Tipo desconhecido!"));
			}
			// A missing row is an error except for candidates, whose instance then carries empty
			// text.
			ResultSet rs = nativeSql.executeQuery(query);
			if (rs.next()) {
				valor = rs.getString("NOME");
			} else if (!"C".equals(tipo)) { // Exceção apenas se não for candidato
				throw SKError.registry(TSLevel.ERROR, "CORE_E02129",
						new IllegalArgumentException("Não foi possível encontrar o " + nome + " pelo código: " + codigo));
			}
		} finally {
			// The session is closed even when the type check or the query throws.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
		// The codes are echoed so the submitted form can identify the respondent again.
		instancia.setAttribute("name", getValueOrEmpty(nome));
		instancia.setAttribute("tipo", getValueOrEmpty(tipo));
		instancia.setAttribute("codigo", getValueOrEmpty(codigo));
		instancia.setAttribute("codigo2", getValueOrEmpty(codigo2));
		instancia.setAttribute("codEmp", getValueOrEmpty(codEmp));
		instancia.setText(getValueOrEmpty(valor));
		return instancia;
	}

	/**
	 * Turns null into "" so attribute and text setters never receive null.
	 */
	private static String getValueOrEmpty(Object obj) {
		return (obj == null) ? "" : obj.toString();
	}

	/**
	 * Adds the node, then walks depth-first through the dependent questions of its active answers.
	 * Each child therefore follows its parent and comes before the parent's next sibling in the
	 * list.
	 */
	private static void preencheListaPerguntas(Collection<PerguntaNode> lista, PerguntaNode pergunta) throws Exception {
		// Armazena todas perguntas da Pesquisa em uma lista
		lista.add(pergunta);

		// Dependent questions are loaded through the factory facade, not through the facade passed
		// to the builders.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection respostas = (Collection) pergunta.getPerguntaVO().getProperty("RespostaPergunta");
		int ordemFilha = 1;
		// Deduplication is per parent only: the same dependent question reached from two different
		// parents appears twice.
		Collection<BigDecimal> setCodPergunta = new HashSet<BigDecimal>();
		for (Iterator ite = respostas.iterator(); ite.hasNext();) {
			DynamicVO respostaVO = (DynamicVO) ite.next();
			if ("S".equals(respostaVO.getProperty("ATIVO"))) {

				Collection<DynamicVO> relacoesPergunta = (Collection<DynamicVO>) respostaVO.getProperty("RelacaoPergunta");
				for (Iterator ite2 = relacoesPergunta.iterator(); ite2.hasNext();) {
					DynamicVO relacaoPerguntaVO = (DynamicVO) ite2.next();
					BigDecimal codPergDep = (BigDecimal) relacaoPerguntaVO.getProperty("CODPERGDEP");
					DynamicVO perguntaDepVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Pergunta", new Object[] { codPergDep });
					PerguntaNode perguntaFilha = new PerguntaNode(perguntaDepVO);
					// The counter increases before the duplicate check, so a repeated dependent
					// still uses up a number. Under parent "2", answers leading to questions 5, 6,
					// again 5, and then 7 give "2.1", "2.2" and "2.4".
					perguntaFilha.setOrdem(Integer.toString(ordemFilha++));
					perguntaFilha.setParentNode(pergunta);

					// cada pergunta dependente é visitada uma única vez por
					// pergunta pai, ignorando as repetidas
					if (!setCodPergunta.contains(codPergDep)) {
						setCodPergunta.add(codPergDep);
						preencheListaPerguntas(lista, perguntaFilha);
					}
				}
			}
		}
	}

	/**
	 * Loads the survey's required questions from PerguntasObrigatorias.sql, mapping each question
	 * code to its parent's description. Submitted questions clear their entries, and one
	 * RespostaPerguntaPesquisa is created per "resposta". Any entry left at the end raises an
	 * error that names one remaining parent.
	 */
	private static void salvarPerguntas(BigDecimal nuPesq, Element perguntas, EntityFacade dwfEntityFacade)
			throws Exception {
		// Perguntas obrigatórias que ainda precisam de resposta
		Map<BigDecimal, String> perguntasObrigatorias = new HashMap<BigDecimal, String>();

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
				// The removal sits inside the answer loop, so a question element with no
				// "resposta" children stays required.
				if (perguntasObrigatorias.containsKey(codPerg)) {
					perguntasObrigatorias.remove(codPerg);
				}
				Element resposta = (Element) ite.next();
				BigDecimal codResp = XMLUtils.getAttributeAsBigDecimal(resposta, "codResp");
				BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(resposta, "valor");

				DynamicVO respostaPergVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("RespostaPerguntaPesquisa");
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
		// With several questions still unanswered, HashMap iteration order decides which parent
		// description appears in the message.
		if (perguntasObrigatorias.size() > 0) {
			String descricaoPerguntaPai = perguntasObrigatorias.values().iterator().next();
			throw SKError.registry(
					TSLevel.ERROR,
					"CORE_E02130",
					new IllegalStateException(
							"Atenção: Suas respostas NÃO FORAM SALVAS. Responda a todos os tópicos da pergunta \""
									+ descricaoPerguntaPai + "\" antes de salvar."));
		}
	}
}
