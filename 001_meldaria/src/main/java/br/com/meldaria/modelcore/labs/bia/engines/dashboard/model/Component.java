package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

import br.com.meldaria.modelcore.labs.bia.util.BiaStringUtil;
import br.com.meldaria.modelcore.labs.bia.util.BiaXmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Objeto que representa um componente utilizado em uma Informação gerada
 */
public class Component {

	private int									nugdg;														// Número do gadget
	private String							idlvl;														// ID do Level
	private String							idcmp;														// ID do container ou tabela
	private String							expression;												// Consulta SQL
	private HashMap<String, Column>		columns;											// Colunas do Query
	private HashMap<String, String>		fixedArguments;									// Hash (fixos) que serao considerados sem necessidade de interacao com o usuario
	private HashSet<String>					parameters;												// Parametros encontrados na consulta SQL
	private String							dataSource;												// Nome do DataSource
	private Result							result;														// Resultado carregado
	private boolean							busy;															// Utilizado para controlar quando a thread esta em execucao e para aguardar finalizacao
	/**
	 * @return the nugdg
	 */
	public int getNugdg() {
		return this.nugdg;
	}

	/**
	 * @param nugdg
	 *          the nugdg to set
	 */
	public void setNugdg(int nugdg) {
		this.nugdg = nugdg;
	}

	/**
	 * @return the idlvl
	 */
	public String getIdlvl() {
		return this.idlvl;
	}

	/**
	 * @param idlvl
	 *          the idlvl to set
	 */
	public void setIdlvl(String idlvl) {
		this.idlvl = idlvl;
	}

	/**
	 * @return the idcmp
	 */
	public String getIdcmp() {
		return this.idcmp;
	}

	/**
	 * @param idcmp
	 *          the idcmp to set
	 */
	public void setIdcmp(String idcmp) {
		this.idcmp = idcmp;
	}

	/**
	 * @return the expression
	 */
	public String getExpression() {
		return this.expression;
	}

	/**
	 * @param expression
	 *          the expression to set
	 */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * @return the columns
	 */
	public HashMap<String, Column> getColumns() {
		return this.columns;
	}

	/**
	 * @param columns
	 *          the columns to set
	 */
	public void setColumns(HashMap<String, Column> columns) {
		this.columns = columns;
	}

	/**
	 * @return the fixedArguments
	 */
	public HashMap<String, String> getFixedArguments() {
		return this.fixedArguments;
	}

	/**
	 * @param fixedArguments
	 *          the fixedArguments to set
	 */
	public void setFixedArguments(HashMap<String, String> fixedArguments) {
		this.fixedArguments = fixedArguments;
	}
	
	/**
	 * @return the parameters
	 */
	public HashSet<String> getParameters() {
		return this.parameters;
	}

	/**
	 * @param parameters
	 *          the parameters to set
	 */
	public void setParameters(HashSet<String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Metodo utilitario que retorna uma chave para o componente
	 */
	public String getKey() {
		// The key joins nugdg, idlvl and idcmp with hyphens. For example, 12, "L1" and "C3" give
		// "12-L1-C3", and an unset id appears as "null".
		return this.getNugdg() + "-" + this.getIdlvl() + "-" + this.getIdcmp();
	}

	/**
	 * @return the dataSource
	 */
	public String getDataSource() {
		return this.dataSource;
	}

	/**
	 * @param dataSource
	 *          the dataSource to set
	 */
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Metodo que obtem os argumentos do level que contem o componente informado
	 */
	public static Map<String, String> getArguments(String config, String idCmp) {
		// The result maps each uppercased arg id to its type, taken from the first level that
		// holds a sql component with this id, including components inside containers. It is empty
		// when no level matches or the matching level has no args. A repeated arg id keeps the
		// last type.
		Map<String, String> arguments = new HashMap<String, String>();

		BiaXmlUtil xmlDoc = new BiaXmlUtil(config);

		NodeList levels = xmlDoc.getChilds("level");
		for (int i = 0; i < levels.getLength(); i++) {
			Element lvl = (Element) levels.item(i);

			BiaXmlUtil xmlDocLvl = new BiaXmlUtil(lvl);

			NodeList components = xmlDocLvl.getChilds();
			ArrayList<Element> cmps = new ArrayList<Element>();
			for (int j = 0; j < components.getLength(); j++) {
				Element cmp = (Element) components.item(j);
				inputCmp(xmlDocLvl, cmps, cmp);
			}

			for (int j = 0; j < cmps.size(); j++) {
				Element cmp = cmps.get(j);
				if (idCmp.equals(cmp.getAttribute("id"))) {
					if (xmlDocLvl.getElement("args") != null) {
						NodeList args = (new BiaXmlUtil(xmlDocLvl.getElement("args"))).getChilds("arg");

						for (int k = 0; k < args.getLength(); k++) {
							Element arg = (Element) args.item(k);
							arguments.put(arg.getAttribute("id").toUpperCase(), arg.getAttribute("type"));
						}
					}
					// The search stops at the first match, so later levels reusing the same
					// component id are ignored.
					return arguments;
				}
			}
		}

		return arguments;
	}

	/**
	 * Metodo que obtem o componente a partir do xml de configuracao
	 */
	public static Component getComponent(String config, String idLvl, String idCmp, int codUsuLogado) {

		// Returns null when no level with idLvl contains a sql component with idCmp.
		BiaXmlUtil xmlDoc = new BiaXmlUtil(config);

		NodeList levels = xmlDoc.getChilds("level");
		for (int i = 0; i < levels.getLength(); i++) {
			Element lvl = (Element) levels.item(i);

			if (idLvl.equals(lvl.getAttribute("id"))) {

				BiaXmlUtil xmlDocLvl = new BiaXmlUtil(lvl);

				NodeList components = xmlDocLvl.getChilds();
				ArrayList<Element> cmps = new ArrayList<Element>();
				for (int j = 0; j < components.getLength(); j++) {
					Element cmp = (Element) components.item(j);
					inputCmp(xmlDocLvl, cmps, cmp);
				}

				for (int j = 0; j < cmps.size(); j++) {
					Element cmp = cmps.get(j);
					if (idCmp.equals(cmp.getAttribute("id"))) {

						Component component = new Component();

						component.setIdlvl(idLvl);
						component.setIdcmp(idCmp);

						BiaXmlUtil xmlDocCmp = new BiaXmlUtil(cmp);
						// attr is never null here, because inputCmp only keeps elements whose
						// expression child has type sql.
						Element attr = xmlDocCmp.getElement("expression");

						component.setDataSource(attr.getAttribute("data-source"));

						Pattern commentPattern = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
						String query = commentPattern.matcher(attr.getTextContent()).replaceAll("");
						// The logged user code is substituted before the scan, so these
						// placeholders are not collected as parameters.
						query = BiaStringUtil.replaceParam(query, "CODUSU_LOG", String.valueOf(codUsuLogado));
						// The match ignores case and allows spaces before the parentheses. With
						// user 42, "stp_get_codusulogado ()" becomes "42".
						query = query.replaceAll("(?i)STP_GET_CODUSULOGADO(\\s+)?\\(\\)", String.valueOf(codUsuLogado));
						component.setExpression(query);

						// The lookahead reports every colon followed by word characters, dots or
						// @, including colons inside string literals. For example, 'HH24:MI' adds
						// MI.
						Matcher m = Pattern.compile("(?=(:(\\w|\\.|@)+))").matcher(query);
						component.setParameters(new HashSet<String>());
						while (m.find()) {
							// For example, ":@dtIni" becomes "DTINI" and ":p.cod" becomes "P.COD".
							// The set drops repeated names.
							component.getParameters().add(m.group(1).replaceAll(":@", "").replaceAll(":","").trim().toUpperCase());
						}

						Element metadata = xmlDocCmp.getElement("metadata");
						if (metadata != null) {
							NodeList fields = (new BiaXmlUtil(metadata)).getChilds("field");
							// columns stays null when the component has no metadata element, so
							// callers must handle null.
							component.setColumns(new HashMap<String, Column>());
							for (int k = 0; k < fields.getLength(); k++) {
								Element field = (Element) fields.item(k);

								Column column = new Column();
								// Columns are keyed by the uppercased field name, so lookups must
								// use uppercase. A repeated name keeps the last field.
								column.setValue(field.getAttribute("name").toUpperCase());
								column.setLabel(field.getAttribute("label"));
								column.setType(field.getAttribute("type"));
								column.setMask(field.getAttribute("mask"));

								BiaXmlUtil xmlField = new BiaXmlUtil(field);

								Element calculated = xmlField.getElement("calculated");
								if (calculated != null) {
									BiaXmlUtil xmlCalculated = new BiaXmlUtil(calculated);
									Element formula = xmlCalculated.getElement("formula");

									if (formula != null) {
										// A formula is set only when both the calculated element
										// and its formula element are present.
										column.setFormula(formula.getTextContent());
									}
								}

								component.getColumns().put(column.getValue(), column);
							}
						}
						return component;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Metodo que insere componentes diretamente filhos do level no array. Ps.:
	 * Componentes filhos de um container sao tambem considerados filhos do
	 * level
	 */
	private static void inputCmp(BiaXmlUtil xmlDocLvl, ArrayList<Element> components, Element cmp) {
		// Only direct children of the given level or container pass this check. args is skipped,
		// containers are searched recursively at any depth, and any other element is kept only if
		// its expression has type sql.
		if (xmlDocLvl.getElement().isSameNode(cmp.getParentNode())) {
			if (!"args".equals(cmp.getTagName())) {
				BiaXmlUtil xmlDocCmp = new BiaXmlUtil(cmp);
				Element attr = xmlDocCmp.getElement("expression");

				if ("container".equals(cmp.getTagName())) {
					BiaXmlUtil xmlDocCtn = new BiaXmlUtil(cmp);
					NodeList contents = xmlDocCtn.getChilds();
					for (int k = 0; k < contents.getLength(); k++) {
						Element ctn = (Element) contents.item(k);
						inputCmp(xmlDocCtn, components, ctn);
					}
				} else {
					if ((attr != null) && "sql".equals(attr.getAttribute("type"))) {
						components.add(cmp);
					}
				}
			}
		}
	}

	/**
	 *  Resultado carregado
	 */
	public Result getResult() {
		return this.result;
	}

	/**
	 * Resultado carregado
	 * 
	 * @param result
	 *          the result to set
	 */
	public void setResult(Result result) {
		this.result = result;
	}
	
	/**
	 * Serve para dizer se a thread esta executando o conteudo deste Componente 
	 */
	public boolean isBusy() {
		return this.busy;
	}

	/**
	 *  Reinicia a captura do proximo registro e notifica quem aguarda o componente
	 */
	public void setBusy(boolean busy) {
		// The index is reset before waiters are woken, so a waiter reads the result from its first
		// row.
		if(this.result != null) {
			this.result.resetIndex();
		}
		this.busy = busy;
		// notify needs this monitor held, or it throws IllegalMonitorStateException. It wakes only
		// one thread waiting on this component.
		synchronized(this) {
			notify();
		}
	}
}
