/*
 * Builds, signs and schema-checks the XML for one queued fiscal event, then returns it as a parsed
 * element. Event types listed in a static property set, other than clean-all actions, are rendered
 * from a template folder against an open database connection, using variables drawn from a
 * properties file and from the queued event. All other events take the DynamicEventBuilder
 * element, and some types then get a rewrite that reorders ideEvento children, strips empty tags
 * or turns child elements into attributes. DynamicEventBuilder's static element is shared state:
 * getXsdId and getElementsCleanAll read it, so it must be set before they run.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import static br.com.meldaria.jape.sql.NativeSql.getStringBufferSQLFromResource;
import static br.com.meldaria.modelcore.reinf.webservice.SanReinfUtils.findXsd;
import static com.meldaria.util.StringUtils.replaceString;
import static com.meldaria.util.XMLUtils.buildDocumentFromString;
import static com.meldaria.util.XMLUtils.elementToString;
import static com.meldaria.util.XMLUtils.removeChildIgnoringNameSpace;
import static com.meldaria.util.XMLUtils.stringToElement;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.reinf.ReinfInternalUtils;
import br.com.meldaria.modelcore.reinf.ReinfInternalUtils.AcaoEvento;
import br.com.meldaria.modelcore.reinf.ReinfService;
import br.com.meldaria.modelcore.reinf.dao.EmpresaDAO;
import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinf;
import br.com.meldaria.modelcore.reinf.generator.DatabaseQueryExecutor;
import br.com.meldaria.modelcore.fiscal.xml.XMLGenerator;
import br.com.meldaria.modelcore.fiscal.xml.XMLGenerator.ResourceProvider;
import br.com.meldaria.modelcore.reinf.templates.TemplateConstants;
import br.com.meldaria.modelcore.reinf.util.ReinfConfig;
import br.com.meldaria.modelcore.reinf.webservice.DynamicEventBuilder.BuilderOptions;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.XMLUtils.SimpleXPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Each instance serves one queued event (eventoFila) and the context passed to XmlProcessor, which
 * buildSendXml uses to sign the XML and parse the signed bytes back into elements.
 */
@XmlEvento(codigo = "$dynamicProcessor", descricao = "Informações do Empregador/Contribuinte")
public class DynamicXmlProcesor extends XmlProcessor {

	/**
	 * Arquivo de propriedades que lista todos os eventos que podem ser gerados com
	 * o novo gerador de XML.
	 */
	private static Properties eventosNovoGeradorXML = new Properties();

	/**
	 * Construction reloads ReinfConfig each time, so template and XSD paths reflect the current
	 * configuration. It then loads the generator event list into the static Properties; load only
	 * adds or overwrites keys, so entries stay for the life of the class.
	 */
	public DynamicXmlProcesor(EventoFilaReinf eventoFila, XmlProcessorContext ctx) throws SQLException, Exception {
		super(eventoFila, ctx);

		// carrega ou recarrega configurações
		ReinfConfig.load();

		loadEventosNovoGeradorXMLProperties();
	}

	/**
	 * Returns the signed element ready to send. It returns null when template generation fails,
	 * with the reason already in the event message, or when schema validation fails for an event
	 * that is not rethrown. Any other error is logged and rethrown.
	 */
	@Override
	public Element buildSendXml() throws Exception {
		// passo and xmlStr are declared outside the try so the outer catch can log the last step
		// reached and the unsigned XML.
		String passo = "";
		String xmlStr = "";
		DynamicEventBuilder deb = new DynamicEventBuilder();

		try {

			BuilderOptions options = new BuilderOptions();
			options.procEmi = 1; // aplicativo normal
			// versionEvent turns the configured XSD version into a namespace token, so a version
			// of 2.01 becomes v2_01.
			options.namespaceVersionEvent = versionEvent();

			Element elem = null;

			boolean isExclusaoOutrosGrupos = !Arrays
					.asList("S-1000", "S-1005", "S-1010", "S-1020", "S-1030", "S-1035", "S-1040", "S-1050", "S-1060",
							"S-1070", "S-1080")
					.contains(eventoFila.getTipoEvento())
					&& AcaoEvento.EXCLUSAO.getAcao().equals(eventoFila.getAcao());

			// A clean-all action never uses the template generator. It runs through the older
			// builder, and its element is then replaced by the clean-all element.
			boolean isLimpeza = eventoFila.getAcao().equals(AcaoEvento.CLEAN_ALL.getAcao());

			// The new generator is chosen only when the upper-cased event type is a key in
			// eventos-novo-gerador-xml.properties; the value stored under the key is not read.
			if (useNewXMLGenerator(eventoFila) && !isLimpeza) { // trabalha com a nova versão do gerador de XMLs
				elem = generateXmlNewVersion(options);
				// A null result means generateXmlNewVersion already wrote the errors into the
				// event message, so nothing is signed or validated.
				if (elem == null) { // geração do XML não deu certo por causa de erros de dados ou outros
									// problemas
					return null;
				}

				// processa recursivamente o elemento, normalizando os caracteres
				XMLCharacterNormalizer.normalize(elem);

				// Puts the generated element into DynamicEventBuilder's static slot. getXsdId
				// reads the root name from that slot, as it does on the older-builder path.
				DynamicEventBuilder.setElement(elem);

			} else { // trabalha com o gerador de XML da versão anterior.
				// Unlike the new-generator path, character normalization here runs only when
				// ReinfService has the XML normalizer turned on.
				elem = DynamicEventBuilder.process(eventoFila, options);
				// processa recursivamente o elemento, normalizando os caracteres conforme a
				// configuração de normalização
				if (ReinfService.getInstance().isUseXMLNormalizer()) {
					XMLCharacterNormalizer.normalize(elem);
				}

				// ajustes específicos do XML por tipo de evento
				if ("S-1295".equals(eventoFila.getTipoEvento())) {
					elem = tratarEventoS1295(elem);
				} else if ("S-1250".equals(eventoFila.getTipoEvento())) {
					elem = tratarEventoS1250(elem);
				} else if ("S-1298".equals(eventoFila.getTipoEvento())) {
					elem = tratarEventoS1298(elem);
				} else if ("S-1299".equals(eventoFila.getTipoEvento())) {
					elem = tratarEventoS1299(elem);
				} else if ("S-2200".equals(eventoFila.getTipoEvento())) {
					elem = tratarEventoS2200(elem);
				} else if ("S-2205".equals(eventoFila.getTipoEvento())) {
					elem = tratarEventoS2205(elem);
				} else if ("S-2206".equals(eventoFila.getTipoEvento())) {
					elem = tratarEventoS2206(elem);
				} else if ("S-2300".equals(eventoFila.getTipoEvento())) {
					elem = tratarEventoS2300(elem);
				} else if ("S-1200".equals(eventoFila.getTipoEvento())) {
					elem = tratarEventoS1200(elem);
				} else if ("S-2299".equals(eventoFila.getTipoEvento())) {
					elem = tratarEventoS2299(elem);
				} else if ("S-1210".equals(eventoFila.getTipoEvento())) {
					elem = tratarEventoS1210(elem);
				} else if ("S-2230".equals(eventoFila.getTipoEvento())) {
					elem = tratarEventoS2230(elem);
				}

			}

			// Obtém o elemento de limpeza de todos os eventos.
			if (isLimpeza) {
				// getElementsCleanAll takes the element name from DynamicEventBuilder's static
				// element. That name therefore comes from whatever the builder last stored there.
				elem = getElementsCleanAll(eventoFila, options, deb);
			}

			// Serialized before signing only so that both error logs can show the XML content.
			xmlStr = XMLUtils.elementToString(elem);

			String xsdId = getXsdId(deb);

			EmpresaDAO empresa = new EmpresaDAO();
			// The signer's CNPJ is the company's EmpresaFinanceiro CGCPROCURADOR when it is filled
			// in. When it is empty, the company's own CGC is used.
			DynamicVO empresaVO = empresa.getEmpresaFromCodigo("Empresa", eventoFila.getCodEmp());
			DynamicVO empresaFinVO = empresaVO.asDymamicVO("EmpresaFinanceiro");
			String cgcAssinador = empresaFinVO.asString("CGCPROCURADOR");
			if (StringUtils.isEmpty(cgcAssinador)) {
				cgcAssinador = empresaVO.asString("CGC");
			}

			// Validation and the final return both parse the signed bytes rather than elem, so the
			// XSD check covers the document exactly as it will be sent.
			byte[] xml = ctx.assinar(cgcAssinador, elem);
			boolean validaXsd = true;
			try {

				// passo is set just before validation so any log message names the XSD id that was
				// being checked.
				passo = "buildSendXml() nameEvent = [" + xsdId + "]";
				validateXMLEvent(ctx.toElement(xml), xsdId);
			} catch (Exception e) {
				// Flipping the flag to false makes the method return null below instead of the
				// signed element.
				validaXsd = !validaXsd; // FALSE

				// The validation message is added after any existing event message, separated by a
				// newline, so earlier messages are kept.
				if (eventoFila != null) {
					eventoFila.setMsg(
							eventoFila.getMsg() != null ? eventoFila.getMsg() + " \n" + e.getMessage() : e.getMessage());
				}

				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				ReinfService.getInstance().printFromDebug(String.format(
						"*** ERRO ao validar evento. \n*** Mensagem: [%s]\n*** Evento: [%s]\n*** PASSO: [%s]\n*** SETANDO MENSAGEM PARA EVENTO!\n*** CONTEUDO DO XML \n[%s]",
						errors.toString(), eventoFila, passo, xmlStr), e);

				// para eventos da Reinf a exceção de validação é relançada
				if (eventoFila instanceof EventoFilaReinf){
					throw e;
				}

			}

			if (!validaXsd) {
				return null;
			}

			return ctx.toElement(xml);
		} catch (Exception e) {
			// The outer catch logs only e.getMessage(), not the stack trace, together with the
			// event, the step and the unsigned XML, and then rethrows.
			ReinfService.getInstance().printFromDebug(String.format(
					"*** ERRO em buildSendXml (2). \n*** Mensagem: [%s]\n*** Evento: [%s]\n*** PASSO: [%s]\n*** SETANDO MENSAGEM PARA EVENTO!\n*** CONTEUDO DO XML \n[%s]",
					e.getMessage(), eventoFila, passo, xmlStr), e);
			throw e;
		}

	}

	/**
	 * The XSD id is the root element's name, or the first child's name when the root is an
	 * envelope. The envelope is "Reinf" for EventoFilaReinf instances and "eSocial" otherwise. For
	 * example <Reinf><evtInfoContri/></Reinf> gives evtInfoContri, while any other root name is
	 * returned as it is.
	 */
	private String getXsdId(DynamicEventBuilder deb) {
		String xsdId = null;

		if (eventoFila instanceof EventoFilaReinf) {
			xsdId = DynamicEventBuilder.getElement().getName();
			if (xsdId.equals("Reinf")) {
				xsdId = ((Element) DynamicEventBuilder.getElement().getChildren().get(0)).getName();
			}
		} else {
			xsdId = DynamicEventBuilder.getElement().getName();
			if (xsdId.equals("eSocial")) {
				xsdId = ((Element) DynamicEventBuilder.getElement().getChildren().get(0)).getName();
			}
		}

		return xsdId;
	}

	/**
	 * Geração do XML usando o novo gerador
	 */
	private Element generateXmlNewVersion(BuilderOptions options) throws Exception {
		String templatePath = null;

		// The folder name comes from the event type, with dashes removed, lower-cased and given
		// the suffix _N; "S-1000" becomes "s1000_N". It is added to the Reinf template path for
		// EventoFilaReinf instances and to the general template path otherwise.
		String evento = eventoFila.getTipoEvento().replace("-", "").toLowerCase() + "_N";

		if (eventoFila instanceof EventoFilaReinf) {
			templatePath = new StringBuilder(ReinfConfig.getInstance().getPathTemplatesReinf()).append(evento)
					.toString();
		} else {
			templatePath = new StringBuilder(ReinfConfig.getInstance().getPathTemplates()).append(evento).toString();
		}

		// The same path string is used two ways: template.xml is read from the classpath through
		// TemplateConstants, while files the template includes are read from the filesystem under
		// this folder.
		final File templateFolder = new File(templatePath);

		InputStream in = TemplateConstants.class.getResourceAsStream(templatePath + "/template.xml");
		// A missing template throws an exception rather than returning null, so buildSendXml's
		// outer catch logs it and rethrows.
		if (in == null) {
			throw new IllegalStateException("Arquivo de template nÃ£o encontrado: " + templatePath + "/template.xml");
		}

		Connection conn = null;
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		Element element;

		// The Jape session is opened first and the JDBC session second, and the finally block
		// closes the connection, the template stream, the JDBC session and then the Jape session.
		try {
			hnd = JapeSession.open();
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			jdbc = dwf.getJdbcWrapper();
			jdbc.openSession();
			conn = jdbc.getConnection();

			SAXBuilder saxBuilder = new SAXBuilder();
			Document templateDoc = saxBuilder.build(in);

			// Template variables are keyed by upper-case names. prepareVariables fills them from
			// configuration and from the queued event.
			Map<String, Object> vars = new HashMap<>();
			// popula as variáveis com os dados dos arquivos de propriedades e do objeto
			// eventoFila
			prepareVariables(vars);

			// executor das consultas do template sobre a conexão aberta
			DatabaseQueryExecutor qe = new DatabaseQueryExecutor(conn);

			// fornece os arquivos incluídos pelo template a partir da pasta do template
			ResourceProvider re = new ResourceProvider() {
				// Include URIs are resolved relative to templateFolder, so an include named q.sql
				// reads <templatePath>/q.sql. A missing file throws IllegalStateException.
				@Override
				public InputStream getResourceAsStream(String uri) {

					File f = new File(templateFolder, uri);
					if (!f.exists()) {
						throw new IllegalStateException("Arquivo nÃ£o existe: " + f.getAbsolutePath());
					}
					try {
						return new FileInputStream(f);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			};

			// The inner catch turns any generator exception into an event message and a null
			// result, so resources are still closed by the outer finally.
			try {
				XMLGenerator gen = new XMLGenerator();

				Document xmlDoc = gen.template(templateDoc).var(vars).queryExecutor(qe).resourceProvider(re).generate();

				// A null document returns null either way. The message lists each collected error
				// on its own line, or gives a generic text when the generator collected none.
				if (xmlDoc == null) {
					StringBuffer buf = new StringBuffer();

					if (gen.getCollectedErros().isEmpty()) {
						buf.append("O processamento do XML nÃ£o conseguiu gerar conteÃºdo");
						eventoFila.setMsg(buf.toString());
						return null;
					}
					
					for (String msg : gen.getCollectedErros()) {
						buf.append(msg).append("\n");
					}

					eventoFila.setMsg(buf.toString());

					return null;
				}

				// The root is detached from the generated document so it can be normalized, stored
				// and signed as a standalone element.
				element = (Element) xmlDoc.getRootElement().detach();

			} catch (Exception e) {
				eventoFila.setMsg("Erro fatal ao gerar XML: " + e.getMessage());
				return null;
			}

		} finally {
			EnvironmentUtil.close(conn);
			EnvironmentUtil.close(in);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return element;
	}

	/**
	 * Each variables.properties entry is stored under its upper-cased key, and dotted keys also
	 * get an underscore alias, so "reinf.versao" yields both REINF.VERSAO and REINF_VERSAO. The
	 * event fields are put afterwards, so they overwrite any property with the same name. INIVALID
	 * and FIMVALID repeat the EVENT_ validity values under shorter names.
	 */
	private void prepareVariables(Map<String, Object> vars) throws Exception {
		// carrega as variáveis
		Properties p = new Properties();
		// The resource path is absolute on the classpath; if it is missing, Properties.load gets a
		// null stream and throws, ending generation.
		p.load(DynamicXmlProcesor.class
				.getResourceAsStream("/br/com/meldaria/modelcore/reinf/config/builder/variables.properties"));

		for (Entry<Object, Object> prop : p.entrySet()) {
			Object t = prop.getKey();
			Object u = prop.getValue();

			String name = t.toString().toUpperCase();

			vars.put(name, u.toString());

			if (name.indexOf('.') > -1) {
				vars.put(name.replaceAll("\\.", "_"), u.toString());
			}
		}

		vars.put("EVENT_CODEMP", eventoFila.getCodEmp());
		vars.put("EVENT_REFERENCIA", eventoFila.getReferencia());
		vars.put("EVENT_SEQUENCIA", eventoFila.getSequencia());
		// tpAmb and indRetif are unboxed to int, so templates see these two as numbers, while the
		// other event fields keep their own types.
		vars.put("EVENT_TPAMB", eventoFila.getTpAmb().intValue());
		vars.put("EVENT_CHAVE", eventoFila.getChave());
		vars.put("EVENT_IDEVENTO", eventoFila.getChaveEvento());
		vars.put("EVENT_ACAO", eventoFila.getAcao().toString());
		vars.put("EVENT_INIVALID", eventoFila.getIniValid());
		vars.put("EVENT_FIMVALID", eventoFila.getFimValid());
		vars.put("EVENT_INDRETIF", eventoFila.getIndRetif().intValue());
		vars.put("EVENT_VERPROC", eventoFila.getVerProc());
		vars.put("EVENT_TIPOEVENTO", eventoFila.getTipoEvento());
		vars.put("INIVALID", eventoFila.getIniValid());
		vars.put("FIMVALID", eventoFila.getFimValid());

	}

	/**
	 * Identifica se o XML do evento referente ao objeto eventoFila é gerado com o
	 * novo gerador de XML.
	 */
	private boolean useNewXMLGenerator(EventoFilaReinf ef) {
		// The type is upper-cased before lookup, so keys in the file must be upper-case, such as
		// S-1000, to match.
		String tipoEvento = ef.getTipoEvento().toUpperCase();

		if (eventosNovoGeradorXML.containsKey(tipoEvento)) {
			return true;
		}

		return false;

	}

	/**
	 * Nothing is done with the response element for events handled here.
	 */
	@Override
	public void processResultXml(Element elem) {
	}

	/**
	 * The contato node is looked up and passed, with the text "<contato>", to
	 * removeChildIgnoringNameSpace. After that the XML is cleaned by exact text replacement and
	 * parsed again.
	 */
	private Element tratarEventoS2200(Element element) throws Exception {
		ReinfService.getInstance().printFromDebug("Tratando excessoes S-2200");
		Element elemTrabContt22 = SimpleXPath.selectSingleNode(element, ".//evtAdmissao/trabalhador/contato");

		if (elemTrabContt22 != null) {
			removeChildIgnoringNameSpace(elemTrabContt22, "<contato>");
		}

		String xmlStr = elementToString(element);
		// The wrapper tags of dependentes are removed but their children stay, so
		// "<dependentes><dep/></dependentes>" becomes "<dep/>". These replacements only match when
		// the serializer writes the tags exactly like this, with no prefix or attributes.
		xmlStr = replaceString(xmlStr, "<dependentes />", "");
		xmlStr = replaceString(xmlStr, "<dependentes>", "");
		xmlStr = replaceString(xmlStr, "<QTDDEP>1</QTDDEP>", "");
		xmlStr = replaceString(xmlStr, "</dependentes>", "");
		xmlStr = replaceString(xmlStr, "<horContratual />", "");

		// Parsing again gives a new tree, so node references taken before this point no longer
		// belong to the returned element.
		element = stringToElement(xmlStr);

		return element;
	}

	/**
	 * The birth-data children of nascimento are each passed to removeChildIgnoringNameSpace and
	 * then re-added, which reorders them. paisNacNascimento gets the same removal call but is not
	 * re-added.
	 */
	private Element tratarEventoS2205(Element element) throws Exception {
		ReinfService.getInstance().printFromDebug("Tratando excessoes S-2205");
		Element elemNascto = SimpleXPath.selectSingleNode(element, ".//evtAltCadastral/paisNacNascimento");
		Element elemdtNascto = SimpleXPath.selectSingleNode(element,
				".//evtAltCadastral/alteracao/dadosTrabalhador/nascimento/dtNascto");
		Element elemcodMunic = SimpleXPath.selectSingleNode(element,
				".//evtAltCadastral/alteracao/dadosTrabalhador/nascimento/codMunic");
		Element elemuf = SimpleXPath.selectSingleNode(element,
				".//evtAltCadastral/alteracao/dadosTrabalhador/nascimento/uf");
		Element elempaisNascto = SimpleXPath.selectSingleNode(element,
				".//evtAltCadastral/alteracao/dadosTrabalhador/nascimento/paisNascto");
		Element elempaisNac = SimpleXPath.selectSingleNode(element,
				".//evtAltCadastral/alteracao/dadosTrabalhador/nascimento/paisNac");
		Element elemnmMae = SimpleXPath.selectSingleNode(element,
				".//evtAltCadastral/alteracao/dadosTrabalhador/nascimento/nmMae");
		Element elemnmPai = SimpleXPath.selectSingleNode(element,
				".//evtAltCadastral/alteracao/dadosTrabalhador/nascimento/nmPai");

		if (elemNascto != null) {
			removeChildIgnoringNameSpace(elemNascto, "<paisNacNascimento>");
		}

		if (elemdtNascto != null) {
			removeChildIgnoringNameSpace(elemdtNascto, "<dtNascto>");
		}

		if (elemcodMunic != null) {
			removeChildIgnoringNameSpace(elemcodMunic, "<codMunic>");
		}

		if (elemuf != null) {
			removeChildIgnoringNameSpace(elemuf, "<uf>");
		}

		if (elempaisNascto != null) {
			removeChildIgnoringNameSpace(elempaisNascto, "<paisNascto>");
		}

		if (elempaisNac != null) {
			removeChildIgnoringNameSpace(elempaisNac, "<paisNac>");
		}

		if (elemnmMae != null) {
			removeChildIgnoringNameSpace(elemnmMae, "<nmPai>");
		}

		if (elemnmPai != null) {
			removeChildIgnoringNameSpace(elemnmPai, "<nmPai>");
		}

		// addContent appends at the end, so detaching and re-adding puts dtNascto, codMunic, uf,
		// paisNascto, paisNac, nmMae and nmPai in that order after any other children of
		// nascimento.
		Element elemIdeEvento = SimpleXPath.selectSingleNode(element,
				".//evtAltCadastral/alteracao/dadosTrabalhador/nascimento");

		if (elemdtNascto != null) {
			elemIdeEvento.addContent(elemdtNascto.detach());
		}

		if (elemcodMunic != null) {
			elemIdeEvento.addContent(elemcodMunic.detach());
		}

		if (elemuf != null) {
			elemIdeEvento.addContent(elemuf.detach());
		}

		if (elempaisNascto != null) {
			elemIdeEvento.addContent(elempaisNascto.detach());
		}

		if (elempaisNac != null) {
			elemIdeEvento.addContent(elempaisNac.detach());
		}

		if (elemnmMae != null) {
			elemIdeEvento.addContent(elemnmMae.detach());
		}

		if (elemnmPai != null) {
			elemIdeEvento.addContent(elemnmPai.detach());
		}

		String xmlStr = elementToString(element);
		xmlStr = replaceString(xmlStr, "<dependentes />", "");
		xmlStr = replaceString(xmlStr, "<dependentes>", "");
		xmlStr = replaceString(xmlStr, "<QTDDEP>1</QTDDEP>", "");
		xmlStr = replaceString(xmlStr, "</dependentes>", "");
		xmlStr = replaceString(xmlStr, "<horContratual />", "");
		xmlStr = replaceString(xmlStr, "<dependente />", "");
		element = stringToElement(xmlStr);
		// The contato lookup runs on the tree produced by the new parse. Nodes selected earlier
		// belong to the old tree.
		Element elemAltCadastral = SimpleXPath.selectSingleNode(element,
				".//evtAltCadastral/alteracao/contato");

		if (elemAltCadastral != null) {
			removeChildIgnoringNameSpace(elemAltCadastral, "<contato>");
		}
	
		return element;
	}

	/**
	 * Only the empty observacoes and horContratual tags are removed, by exact text, before the XML
	 * is parsed again.
	 */
	private Element tratarEventoS2206(Element element) throws Exception {
		ReinfService.getInstance().printFromDebug("Tratando excessoes S-2206");
		String xmlStr = elementToString(element);
		xmlStr = replaceString(xmlStr, "<observacoes />", "");
		xmlStr = replaceString(xmlStr, "<horContratual />", "");

		element = stringToElement(xmlStr);
		return element;
	}

	private Element tratarEventoS2230(Element element) throws Exception {
		ReinfService.getInstance().printFromDebug("Tratando excessoes S-2230");

		// Whether nrRecibo exists is checked on the tree before serialization. Only in that case
		// is the exact text "<codCateg>101</codCateg>" removed.
		Element elemTrabRecibo = SimpleXPath.selectSingleNode(element, ".//evtAfastTemp/ideEvento/nrRecibo");

		String xmlStr = elementToString(element);
		xmlStr = replaceString(xmlStr, "<iniAfastamento />", "");

		if (elemTrabRecibo != null) {
			xmlStr = replaceString(xmlStr, "<codCateg>101</codCateg>", "");
		}

		element = stringToElement(xmlStr);

		return element;
	}

	/**
	 * Removal calls are made first, and then the selected nodes are re-appended in a fixed order.
	 * infoTSVInicio gets codCateg, dtInicio and infoComplementares; trabalhador gets documentos,
	 * endereco, infoDeficiencia, dependente and contato; ideEvento gets indRetif, nrRecibo, tpAmb,
	 * procEmi and verProc. Nodes that are absent are skipped.
	 */
	private Element tratarEventoS2300(Element element) throws Exception {
		ReinfService.getInstance().printFromDebug("Tratando excessoes S-2300");
		Element elemInfoComplementares = SimpleXPath.selectSingleNode(element,
				".//infoTSVInicio/infoComplementares");
		Element elemTrabDtIni = SimpleXPath.selectSingleNode(element, ".//infoTSVInicio/dtInicio");

		Element elemTrabCodCateg = SimpleXPath.selectSingleNode(element, ".//infoTSVInicio/codCateg");
		Element elemTrabDoc = SimpleXPath.selectSingleNode(element,
				".//infoTSVInicio/trabalhador/documentos");

		Element elemTrabEnd = SimpleXPath.selectSingleNode(element,
				".//infoTSVInicio/trabalhador/endereco");
		Element elemTrabInfoDef = SimpleXPath.selectSingleNode(element,
				".//infoTSVInicio/trabalhador/infoDeficiencia");

		Element elemTrabContt = SimpleXPath.selectSingleNode(element,
				".//infoTSVInicio/trabalhador/contato");

		Element elemTrabDep = SimpleXPath.selectSingleNode(element,
				".//infoTSVInicio/trabalhador/dependente");

		Element elemEvIndRetif = SimpleXPath.selectSingleNode(element,
				".//evtTSVInicio/ideEvento/indRetif");

		Element elemEvNrRecibo = SimpleXPath.selectSingleNode(element,
				".//evtTSVInicio/ideEvento/nrRecibo");

		Element elemEvtpAmb = SimpleXPath.selectSingleNode(element,
				".//evtTSVInicio/ideEvento/tpAmb");

		Element elemEvProcEmi = SimpleXPath.selectSingleNode(element,
				".//evtTSVInicio/ideEvento/procEmi");

		Element elemEvVerProc = SimpleXPath.selectSingleNode(element,
				".//evtTSVInicio/ideEvento/verProc");

		if (elemInfoComplementares != null) {
			removeChildIgnoringNameSpace(elemInfoComplementares, "<infoComplementares>");
		}
		if (elemTrabDtIni != null) {
			removeChildIgnoringNameSpace(elemTrabDtIni, "<dtInicio>");
		}
		if (elemTrabCodCateg != null) {
			removeChildIgnoringNameSpace(elemTrabCodCateg, "<codCateg>");
		}

		if (elemTrabDoc != null) {
			removeChildIgnoringNameSpace(elemTrabDoc, "<documentos>");
		}

		if (elemTrabEnd != null) {
			removeChildIgnoringNameSpace(elemTrabEnd, "<endereco>");
		}
		if (elemTrabInfoDef != null) {
			removeChildIgnoringNameSpace(elemTrabInfoDef, "<infoDeficiencia>");
		}

		if (elemTrabContt != null) {
			removeChildIgnoringNameSpace(elemTrabContt, "<contato>");
		}
		if (elemTrabDep != null) {
			removeChildIgnoringNameSpace(elemTrabDep, "<dependente>");
		}

		if (elemEvIndRetif != null) {
			removeChildIgnoringNameSpace(elemEvIndRetif, "<indRetif>");
		}
		if (elemEvNrRecibo != null) {
			removeChildIgnoringNameSpace(elemEvNrRecibo, "<nrRecibo>");
		}
		if (elemEvtpAmb != null) {
			removeChildIgnoringNameSpace(elemEvtpAmb, "<tpAmb>");
		}
		if (elemEvProcEmi != null) {
			removeChildIgnoringNameSpace(elemEvProcEmi, "<procEmi>");
		}
		if (elemEvVerProc != null) {
			removeChildIgnoringNameSpace(elemEvVerProc, "<verProc>");
		}

		Element elemInfo = SimpleXPath.selectSingleNode(element, ".//infoTSVInicio");

		if (elemTrabCodCateg != null) {
			elemInfo.addContent(elemTrabCodCateg.detach());
		}

		if (elemTrabDtIni != null) {
			elemInfo.addContent(elemTrabDtIni.detach());
		}

		if (elemInfoComplementares != null) {
			elemInfo.addContent(elemInfoComplementares.detach());
		}

		Element elemTrab = SimpleXPath.selectSingleNode(element,
				".//infoTSVInicio/trabalhador");

		if (elemTrabDoc != null) {
			elemTrab.addContent(elemTrabDoc.detach());
		}

		if (elemTrabEnd != null) {
			elemTrab.addContent(elemTrabEnd.detach());
		}

		if (elemTrabInfoDef != null) {
			elemTrab.addContent(elemTrabInfoDef.detach());
		}

		if (elemTrabDep != null) {
			elemTrab.addContent(elemTrabDep.detach());
		}

		if (elemTrabContt != null) {
			elemTrab.addContent(elemTrabContt.detach());
		}

		Element elemIdeEvento = SimpleXPath.selectSingleNode(element, ".//evtTSVInicio/ideEvento");

		if (elemEvIndRetif != null) {
			elemIdeEvento.addContent(elemEvIndRetif.detach());
		}

		if (elemEvNrRecibo != null) {
			elemIdeEvento.addContent(elemEvNrRecibo.detach());
		}

		if (elemEvtpAmb != null) {
			elemIdeEvento.addContent(elemEvtpAmb.detach());
		}

		if (elemEvProcEmi != null) {
			elemIdeEvento.addContent(elemEvProcEmi.detach());
		}

		if (elemEvVerProc != null) {
			elemIdeEvento.addContent(elemEvVerProc.detach());
		}
		// Text cleanup runs after the reordering, so an empty dependente that was moved is still
		// removed.
		String xmlStr = XMLUtils.elementToString(element);

		xmlStr = replaceString(xmlStr, "<dependente />", "");
		xmlStr = replaceString(xmlStr, "<QTDDEP>1</QTDDEP>", "");

		element = stringToElement(xmlStr);

		return element;
	}

	/**
	 * Empty elements are removed by exact text match. A tag that has children or attributes is
	 * left as it is.
	 */
	private Element tratarEventoS1200(Element element) throws Exception {
		ReinfService.getInstance().printFromDebug("Tratando excessoes S-1200");
		String xmlStr = XMLUtils.elementToString(element);

		xmlStr = replaceString(xmlStr, "<infoMV />", "");
		xmlStr = replaceString(xmlStr, "<infoSaudeColet />", "");
		xmlStr = replaceString(xmlStr, "<infoPerAnt />", "");
		xmlStr = replaceString(xmlStr, "<compAcConv />", "");
		xmlStr = replaceString(xmlStr, "<infoAgNocivo />", "");
		element = stringToElement(xmlStr);

		return element;
	}

	/**
	 * The ideEvento children of evtTotConting are re-appended as indApuracao, perApur, tpAmb,
	 * procEmi and verProc. When ideEvento exists, all five children are expected to be there,
	 * because each is detached and added without a check.
	 */
	private Element tratarEventoS1295(Element element) throws Exception {
		ReinfService.getInstance().printFromDebug("Tratando excessoes S-1295");
		Element elemIndApur = SimpleXPath.selectSingleNode(element,
				".//evtTotConting/ideEvento/indApuracao");

		Element elePerApur = SimpleXPath.selectSingleNode(element,
				".//evtTotConting/ideEvento/perApur");

		Element elemTpAmb = SimpleXPath.selectSingleNode(element,
				".//evtTotConting/ideEvento/tpAmb");

		Element elemProcEmi = SimpleXPath.selectSingleNode(element,
				".//evtTotConting/ideEvento/procEmi");

		Element elemverProc = SimpleXPath.selectSingleNode(element,
				".//evtTotConting/ideEvento/verProc");

		if (elemIndApur != null) {
			removeChildIgnoringNameSpace(elemIndApur, "<indApuracao>");
		}

		if (elePerApur != null) {
			removeChildIgnoringNameSpace(elePerApur, "<perApur>");
		}

		if (elemTpAmb != null) {
			removeChildIgnoringNameSpace(elemTpAmb, "<tpAmb>");
		}

		if (elemProcEmi != null) {
			removeChildIgnoringNameSpace(elemProcEmi, "<procEmi>");
		}

		if (elemverProc != null) {
			removeChildIgnoringNameSpace(elemverProc, "<verProc>");
		}

		Element elementoEvtFechaEvPer = SimpleXPath.selectSingleNode(element, ".//evtTotConting/ideEvento");

		if (elementoEvtFechaEvPer != null) {
			elementoEvtFechaEvPer.addContent(elemIndApur.detach());
			elementoEvtFechaEvPer.addContent(elePerApur.detach());
			elementoEvtFechaEvPer.addContent(elemTpAmb.detach());
			elementoEvtFechaEvPer.addContent(elemProcEmi.detach());
			elementoEvtFechaEvPer.addContent(elemverProc.detach());
		}
		return element;
	}

	/**
	 * This is the same reordering as for S-1295, applied to evtReabreEvPer. When ideEvento exists,
	 * all five children are expected to be present.
	 */
	private Element tratarEventoS1298(Element element) throws Exception {
		ReinfService.getInstance().printFromDebug("Tratando excessoes S-1298");
		XMLUtils.elementToString(element);

		Element elemIndApur = SimpleXPath.selectSingleNode(element,
				".//evtReabreEvPer/ideEvento/indApuracao");
		Element elePerApur = SimpleXPath.selectSingleNode(element,
				".//evtReabreEvPer/ideEvento/perApur");
		Element elemTpAmb = SimpleXPath.selectSingleNode(element,
				".//evtReabreEvPer/ideEvento/tpAmb");
		Element elemProcEmi = SimpleXPath.selectSingleNode(element,
				".//evtReabreEvPer/ideEvento/procEmi");
		Element elemverProc = SimpleXPath.selectSingleNode(element,
				".//evtReabreEvPer/ideEvento/verProc");

		if (elemIndApur != null) {
			removeChildIgnoringNameSpace(elemIndApur, "<indApuracao>");
		}

		if (elePerApur != null) {
			removeChildIgnoringNameSpace(elePerApur, "<perApur>");
		}

		if (elemTpAmb != null) {
			removeChildIgnoringNameSpace(elemTpAmb, "<tpAmb>");
		}

		if (elemProcEmi != null) {
			removeChildIgnoringNameSpace(elemProcEmi, "<procEmi>");
		}

		if (elemverProc != null) {
			removeChildIgnoringNameSpace(elemverProc, "<verProc>");
		}

		Element elementoEvtFechaEvPer = SimpleXPath.selectSingleNode(element, ".//evtReabreEvPer/ideEvento");

		if (elementoEvtFechaEvPer != null) {
			elementoEvtFechaEvPer.addContent(elemIndApur.detach());
			elementoEvtFechaEvPer.addContent(elePerApur.detach());
			elementoEvtFechaEvPer.addContent(elemTpAmb.detach());
			elementoEvtFechaEvPer.addContent(elemProcEmi.detach());
			elementoEvtFechaEvPer.addContent(elemverProc.detach());
		}
		return element;
	}

	/**
	 * This is the same reordering as for S-1295, applied to evtFechaEvPer. When ideEvento exists,
	 * all five children are expected to be present.
	 */
	private Element tratarEventoS1299(Element element) throws Exception {
		ReinfService.getInstance().printFromDebug("Tratando excessoes S-1299");
		XMLUtils.elementToString(element);

		Element elemIndApur = SimpleXPath.selectSingleNode(element,
				".//evtFechaEvPer/ideEvento/indApuracao");
		Element elePerApur = SimpleXPath.selectSingleNode(element,
				".//evtFechaEvPer/ideEvento/perApur");
		Element elemTpAmb = SimpleXPath.selectSingleNode(element,
				".//evtFechaEvPer/ideEvento/tpAmb");
		Element elemProcEmi = SimpleXPath.selectSingleNode(element,
				".//evtFechaEvPer/ideEvento/procEmi");
		Element elemverProc = SimpleXPath.selectSingleNode(element,
				".//evtFechaEvPer/ideEvento/verProc");

		if (elemIndApur != null) {
			removeChildIgnoringNameSpace(elemIndApur, "<indApuracao>");
		}

		if (elePerApur != null) {
			removeChildIgnoringNameSpace(elePerApur, "<perApur>");
		}

		if (elemTpAmb != null) {
			removeChildIgnoringNameSpace(elemTpAmb, "<tpAmb>");
		}

		if (elemProcEmi != null) {
			removeChildIgnoringNameSpace(elemProcEmi, "<procEmi>");
		}

		if (elemverProc != null) {
			removeChildIgnoringNameSpace(elemverProc, "<verProc>");
		}

		Element elementoEvtFechaEvPer = SimpleXPath.selectSingleNode(element, ".//evtFechaEvPer/ideEvento");

		if (elementoEvtFechaEvPer != null) {
			elementoEvtFechaEvPer.addContent(elemIndApur.detach());
			elementoEvtFechaEvPer.addContent(elePerApur.detach());
			elementoEvtFechaEvPer.addContent(elemTpAmb.detach());
			elementoEvtFechaEvPer.addContent(elemProcEmi.detach());
			elementoEvtFechaEvPer.addContent(elemverProc.detach());
		}
		return element;
	}

	/**
	 * The quarentena wrapper tags and an empty dtFimQuar are removed as text, so
	 * "<quarentena><dtFimQuar /></quarentena>" disappears, and an empty verbasResc is dropped too.
	 */
	private Element tratarEventoS2299(Element element) throws Exception {
		ReinfService.getInstance().printFromDebug("Tratando excessoes S-2299");
		String xmlStr = XMLUtils.elementToString(element);
		xmlStr = replaceString(xmlStr, "<quarentena>", "");
		xmlStr = replaceString(xmlStr, "<dtFimQuar />", "");
		xmlStr = replaceString(xmlStr, "</quarentena>", "");
		xmlStr = replaceString(xmlStr, "<verbasResc />", "");

		element = stringToElement(xmlStr);
		return element;
	}

	/**
	 * The evtPgtos ideEvento children are re-appended as indRetif, nrRecibo when present,
	 * indApuracao, perApur, tpAmb, procEmi and verProc. perApur, which is selected last, is placed
	 * right after indApuracao.
	 */
	private Element tratarEventoS1210(Element element) throws Exception {
		ReinfService.getInstance().printFromDebug("Tratando excessoes S-1210");
		Element elemindRetif = SimpleXPath.selectSingleNode(element,
				".//evtPgtos/ideEvento/indRetif");

		Element elemIndRec = SimpleXPath.selectSingleNode(element,
				".//evtPgtos/ideEvento/nrRecibo");

		Element elemIndApur = SimpleXPath.selectSingleNode(element,
				".//evtPgtos/ideEvento/indApuracao");

		Element elemTpamb = SimpleXPath.selectSingleNode(element,
				".//evtPgtos/ideEvento/tpAmb");

		Element elemprocEmi = SimpleXPath.selectSingleNode(element,
				".//evtPgtos/ideEvento/procEmi");

		Element elemverProc = SimpleXPath.selectSingleNode(element,
				".//evtPgtos/ideEvento/verProc");

		Element elemperApur = SimpleXPath.selectSingleNode(element,
				".//evtPgtos/ideEvento/perApur");

		if (elemindRetif != null) {
			removeChildIgnoringNameSpace(elemindRetif, "<indRetif>");
		}

		if (elemIndRec != null) {
			removeChildIgnoringNameSpace(elemIndRec, "<nrRecibo>");
		}

		if (elemIndApur != null) {
			removeChildIgnoringNameSpace(elemIndApur, "<indApuracao>");
		}

		if (elemTpamb != null) {
			removeChildIgnoringNameSpace(elemTpamb, "<tpAmb>");
		}

		if (elemprocEmi != null) {
			removeChildIgnoringNameSpace(elemprocEmi, "<procEmi>");
		}

		if (elemverProc != null) {
			removeChildIgnoringNameSpace(elemverProc, "<verProc");
		}

		if (elemperApur != null) {
			removeChildIgnoringNameSpace(elemperApur, "<perApur>");
		}

		Element elemInfo = SimpleXPath.selectSingleNode(element, ".//evtPgtos/ideEvento");

		if (elemInfo != null) {
			elemInfo.addContent(elemindRetif.detach());

			if (elemIndRec != null) {
				elemInfo.addContent(elemIndRec.detach());
			}

			elemInfo.addContent(elemIndApur.detach());
			elemInfo.addContent(elemperApur.detach());
			elemInfo.addContent(elemTpamb.detach());
			elemInfo.addContent(elemprocEmi.detach());
			elemInfo.addContent(elemverProc.detach());
		}

		return element;
	}

	/**
	 * A null event name skips everything, including storing the XML on the event. Otherwise the
	 * XML is stored first, so the event keeps it even when validation fails.
	 */
	private void validateXMLEvent(Element rootElem, String nameEvent) throws Exception {

		if (nameEvent != null) {
			eventoFila.setXmlEvento(elementToString(rootElem));
			File xsdFile = null;
			ReinfXMLValidator xmlValidator = null;

			// Contributor-removal events get no validator. Their XML is stored but not checked
			// against a schema.
			if (!ReinfInternalUtils.isRemocaoContribuinte(eventoFila)) {
				String dirName = ReinfConfig.getInstance().getPathXsdEventosReinf();

				// The XSD file name comes from the event name and the selected Reinf XSD version,
				// and it is looked up in the Reinf XSD folder.
				String fileName = ReinfInternalUtils
						.getXsdNameFromEventName(nameEvent, ReinfConfig.getInstance().getSelectedXsdReinf()) + ".xsd";

				ReinfService.getInstance()
						.printFromDebug("Nome de evento passado para busca de XSD: '" + nameEvent + "' ");
				ReinfService.getInstance().printFromDebug("Buscando arquivo xsd: [" + dirName.concat(fileName) + "]");

				URL urlXSD = findXsd(dirName, fileName);

				xmlValidator = new ReinfXMLValidator(urlXSD);
			}

			if (xmlValidator != null) {
				xmlValidator.validar(elementToString(rootElem).getBytes(), eventoFila);
			}

		}

	}

	/**
	 * Dots become underscores and a "v" is added in front. Reinf events take the Reinf XSD
	 * version; other events take the general one.
	 */
	private String versionEvent() throws Exception {
		String version = null;

		if (eventoFila instanceof EventoFilaReinf) {
			version = ReinfConfig.getInstance().getSelectedXsdReinf();
		} else {
			version = ReinfConfig.getInstance().getSelectedXsd();
		}

		return "v" + version.replace(".", "_");
	}

	/**
	 * Monta o elemento de limpeza a partir do modelo limpaAll.xml.
	 * 
	 * @param evento    objeto eventoFila
	 * @param options   opções
	 * @param deb       objeto DynamicEventBuilder
	 */
	private Element getElementsCleanAll(EventoFilaReinf evento, BuilderOptions options, DynamicEventBuilder deb)
			throws SQLException, Exception {
		// tpInsc is "1" when the stored number has at least 14 characters and "2" otherwise. For
		// example, an 11-character number gives "2".
		EmpresaDAO dao = new EmpresaDAO();

		String cgc = dao.getCnpjEmpresa(evento.getCodEmp());

		String tpInsc = "1";

		if (cgc.length() < 14) {
			tpInsc = "2";
		}

		// When the organ type is "N", only the first 8 characters are used, so a 14-character CNPJ
		// becomes its first 8 characters.
		if ("N".equals(dao.getTipOrgao().toString())) {
			cgc = cgc.substring(0, 8);
		}

		// limpaAll.xml is read next to TemplateConstants, and each ${...} placeholder is replaced
		// in the buffer. procEmi is fixed at "1", the same value buildSendXml puts in options.
		StringBuffer rootElemSb = getStringBufferSQLFromResource(TemplateConstants.class, "limpaAll.xml");

		replaceString("${name}", DynamicEventBuilder.getElement().getName(), rootElemSb);
		replaceString("${version}", options.namespaceVersionEvent, rootElemSb);
		replaceString("${idEmp}", evento.getChaveEvento(), rootElemSb);
		replaceString("${tbAmb}", evento.getTpAmb().toString(), rootElemSb);
		replaceString("${procEmi}", "1", rootElemSb);
		replaceString("${verProc}", evento.getVerProc(), rootElemSb);
		replaceString("${tpInsc}", tpInsc, rootElemSb);
		replaceString("${nrInsc}", cgc, rootElemSb);

		Element rootElem = buildDocumentFromString(rootElemSb.toString()).getRootElement();

		return rootElem;
	}

	/**
	 * Child elements are turned into attributes by text replacement. For example
	 * "<tpAquis><indAquis>1</indAquis><vlrTotAquis>9.50</vlrTotAquis>" becomes <tpAquis
	 * indAquis="1" vlrTotAquis="9.50">. This relies on the exact tag text and on the children
	 * coming in this order.
	 */
	private Element tratarEventoS1250(Element element) throws Exception {
		ReinfService.getInstance().printFromDebug("Tratando excessoes S-1250");
		String xmlStr = XMLUtils.elementToString(element);
		ReinfService.getInstance().printFromDebug("XML Recebido: " + xmlStr);
		xmlStr = replaceString(xmlStr, "<tpAquis>", "<tpAquis ");
		xmlStr = replaceString(xmlStr, "<indAquis>", "indAquis=\"");
		xmlStr = replaceString(xmlStr, "</indAquis>", "\"");
		xmlStr = replaceString(xmlStr, "<vlrTotAquis>", " vlrTotAquis=\"");
		xmlStr = replaceString(xmlStr, "</vlrTotAquis>", "\">");
		xmlStr = replaceString(xmlStr, "<ideProdutor>", "<ideProdutor ");
		xmlStr = replaceString(xmlStr, "<tpInscProd>", "tpInscProd=\"");
		xmlStr = replaceString(xmlStr, "</tpInscProd>", "\"");
		xmlStr = replaceString(xmlStr, "<nrInscProd>", " nrInscProd=\"");
		xmlStr = replaceString(xmlStr, "</nrInscProd>", "\"");
		xmlStr = replaceString(xmlStr, "<vlrBruto>", " vlrBruto=\"");
		xmlStr = replaceString(xmlStr, "</vlrBruto>", "\"");
		xmlStr = replaceString(xmlStr, "<vrCPDescPR>", " vrCPDescPR=\"");
		xmlStr = replaceString(xmlStr, "</vrCPDescPR>", "\"");
		xmlStr = replaceString(xmlStr, "<vrRatDescPR>", " vrRatDescPR=\"");
		xmlStr = replaceString(xmlStr, "</vrRatDescPR>", "\"");
		xmlStr = replaceString(xmlStr, "<vrSenarDesc>", " vrSenarDesc=\"");
		xmlStr = replaceString(xmlStr, "</vrSenarDesc>", "\"");
		// indOpcCP's closing tag is dropped and "</ideProdutor>" supplies the closing quote and
		// "/>". So indOpcCP must be the last child of ideProdutor, and ideProdutor must hold only
		// these value elements.
		xmlStr = replaceString(xmlStr, "<indOpcCP>", " indOpcCP=\"");
		xmlStr = replaceString(xmlStr, "</indOpcCP>", "");
		xmlStr = replaceString(xmlStr, "</ideProdutor>", "\"/>");
		ReinfService.getInstance().printFromDebug("XML Gerado: " + xmlStr);

		element = stringToElement(xmlStr);
		return element;
	}

	/**
	 * Carrega o arquivo eventos-novo-gerador-xml.properties, que contém a lista de
	 * eventos que usam o novo gerador de XML.
	 */
	private void loadEventosNovoGeradorXMLProperties() {
		// The resource name is relative to this class's package. Any failure, including a missing
		// file, becomes an IllegalStateException that makes construction fail.
		try {
			InputStream in = DynamicXmlProcesor.class.getResourceAsStream("eventos-novo-gerador-xml.properties");
			eventosNovoGeradorXML.load(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(
					"Erro ao carregar 'eventos-novo-gerador-xml.properties': " + e.getMessage());
		}

	}

}
