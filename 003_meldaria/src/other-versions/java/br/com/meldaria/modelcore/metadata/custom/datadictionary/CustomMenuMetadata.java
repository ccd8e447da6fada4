package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Classe que representa os metadados de Menus, que possuem filhos que podem ser
 * outros menus ou lançadores de tela. Essa classe também trata dos relacionamentos de menu com Lançadores de tela, para que um novo item de menu seja criado e apontando para o lançador de tela previamente criado.
 *
 */
public class CustomMenuMetadata {

	/**
	 * Only active children (ATIVO null or 'S') are returned, ordered by ORDEM, so children are
	 * added in menu order.
	 */
	private static NativeSql buildChildrenQuery(JdbcWrapper jdbc) throws Exception {
		NativeSql query = new NativeSql(jdbc);

		query.appendSql(" SELECT ");
		query.appendSql("      NUCONTROLEFILHO ");
		query.appendSql(" FROM ");
		query.appendSql("      TRDFCO ");
		query.appendSql(" WHERE ");
		query.appendSql("      NUCONTROLE = :NUCONTROLE AND ");
		query.appendSql("      (ATIVO IS NULL OR ATIVO = 'S') ");
		query.appendSql(" ORDER BY ");
		query.appendSql("      ORDEM ASC ");

		return query;
	}

	/**
	 * The LEFT JOINs give one row per property, or per property and event pair. A control with no
	 * property still yields one row, with NOME and VALOR null.
	 */
	private static NativeSql buildPropertiesQuery(JdbcWrapper jdbc) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		// Traz descrição, propriedades e o ONCLICK do controle, do qual se extrai o nome da entidade
		// do lançador de telas
		query.appendSql(" SELECT ");
		query.appendSql("      CON.NOME AS SYSTEMNAME, ");
		query.appendSql("      CON.DESCRCONTROLE, ");
		query.appendSql("      CON.ADICIONAL, ");
		query.appendSql("      PCO.NOME, ");
		query.appendSql("      PCO.VALOR, ");
		query.appendSql("      EVE.ONCLICK ");
		query.appendSql(" FROM ");
		query.appendSql("      TRDCON CON ");
		query.appendSql("      LEFT JOIN TRDPCO PCO ON PCO.NUCONTROLE = CON.NUCONTROLE ");
		query.appendSql("      LEFT JOIN TRDEVE EVE ON EVE.NUCONTROLE = CON.NUCONTROLE ");
		query.appendSql(" WHERE ");
		query.appendSql("      CON.NUCONTROLE = :NUCONTROLE ");

		return query;
	}

	/**
	 * Monta a árvore de menus a partir de um nó XML, recursivamente para os menus
	 * filhos.
	 *
	 * @param source : O nó contendo a informação do menu.
	 * @return Uma nova instância de {@link CustomMenuMetadata} com as informações
	 * obtidas do nó.
	 * @throws Exception
	 */
	public static CustomMenuMetadata build(Element source) throws Exception {
		// Menus read from XML have no control number. create assigns one for root menus that are
		// not launchers.
		CustomMenuMetadata menu = new CustomMenuMetadata(null);
		menu.setDescription(XMLUtils.getRequiredAttributeAsString(source, "description"));
		menu.name = source.getAttributeValue("name");
		// Se existirem propriedades, vamos carrega-las no objeto
		Element propertiesElem = source.getChild("properties");
		if (propertiesElem != null) {
			// Each child element's tag becomes the property name and its text the value. A
			// repeated tag keeps the last text.
			for (Object o : propertiesElem.getChildren()) {
				Element p = (Element) o;
				menu.addProperty(p.getName(), p.getText());
			}
		}
		// Agora os menus filhos
		@SuppressWarnings("unchecked")
		List<Element> children = source.getChildren("menu");
		for (Element child : children) {
			// Only "menu" children are read. Other elements besides "properties" are ignored.
			menu.addChild(CustomMenuMetadata.build(child));
		}
		return menu;
	}

	/**
	 * Verifica se existe conteúdo naquele menu. Ou seja, se é um menu que tem ao
	 * menos um TA lançador dentro dele
	 *
	 * @return
	 */
	public boolean hasContent() {
		// Se eu sou um lançador de TAs, eu tenho conteúdo
		if (isTALaucher()) {
			return true;
		}
		// Vou verificar se eu tenho filhos, e se algum deles tem conteúdo
		if (children == null || children.isEmpty()) {
			return false;
		}
		// Verifica recursivamente os filhos. Se nenhum tiver conteúdo, eu retorno falso.
		for (CustomMenuMetadata c : children) {
			if (c.hasContent()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Monta a árvore de menus a partir das tabelas, começando pelo controle
	 * informado.
	 *
	 * @param jdbc : Conexão com o banco de dados
	 * @param nuControle : Número de controle do menu
	 * @return Uma nova instância de {@link CustomMenuMetadata} com as informações
	 * obtidas das tabelas
	 * @throws Exception
	 */
	public static CustomMenuMetadata build(JdbcWrapper jdbc, BigDecimal nuControle) throws Exception {
		NativeSql childrenQuery = buildChildrenQuery(jdbc);
		// The same statement is run once per node during the recursion, so it is reused instead of
		// prepared again.
		childrenQuery.setReuseStatements(true);

		NativeSql propertiesQuery = buildPropertiesQuery(jdbc);
		propertiesQuery.setReuseStatements(true);

		CustomMenuMetadata menu = new CustomMenuMetadata(nuControle);
		loadHierachy(menu, childrenQuery, propertiesQuery);
		return menu;
	}

	/**
	 * Popula o nó com suas propriedades e carrega recursivamente os nós filhos.
	 *
	 * @param node: Nó que será populado com informações.
	 * @param childrenQuery : Query para encontrar os nós filhos do menu
	 * @param propertiesQuery : Query para encontrar todas as propriedades.
	 * @throws Exception
	 */
	private static void loadHierachy(CustomMenuMetadata node, NativeSql childrenQuery, NativeSql propertiesQuery) throws Exception {
		// Vou pegar as propriedades e a descrição do nó
		String onClick = null;
		propertiesQuery.setNamedParameter("NUCONTROLE", node.getNuControle());
		ResultSet propertiesRS = propertiesQuery.executeQuery();
		while (propertiesRS.next()) {
			// A null description marks the first row. The CON and EVE columns are taken from that
			// row only. If DESCRCONTROLE is null, this block runs again on the next row.
			if (node.description == null) {
				onClick = propertiesRS.getString("ONCLICK");
				node.description = propertiesRS.getString("DESCRCONTROLE");
				// Não é TA
				if (!node.isTALaucher()) {
					node.name = propertiesRS.getString("SYSTEMNAME");
				}
			}
			String prop = propertiesRS.getString("NOME");
			String value = propertiesRS.getString("VALOR");
			// Skips the all-null property columns of a control that has no TRDPCO rows.
			if (prop != null && value != null) {
				node.addProperty(prop, value);
			}
		}
		// Vou usar uma regex para fazer o match do onClick
		if (onClick != null) {
			// The whole ONCLICK must match. For example "${dynaform:Parceiro}" adds entityName
			// "Parceiro", and anything else adds nothing. putEntities later requires this property
			// on TA launchers.
			Matcher m = Pattern.compile("^\\$\\{dynaform\\:(\\w+)\\}$").matcher(onClick);
			if (m.matches()) {
				node.addProperty("entityName", m.group(1));
			}
		}

		// Agora os nós filhos, que são Menus ou Lançadores de Telas
		childrenQuery.setNamedParameter("NUCONTROLE", node.getNuControle());
		// All child rows are read before any recursion. The recursion re-executes this same shared
		// query.
		ResultSet childrenRS = childrenQuery.executeQuery();
		while (childrenRS.next()) {
			node.addChild(new CustomMenuMetadata(childrenRS.getBigDecimal("NUCONTROLEFILHO")));
		}
		// Pronto, agora só vamos descer recursivamente nos filhos
		if (node.children == null || node.children.isEmpty()) {
			return;
		}
		for (CustomMenuMetadata child : node.children) {
			loadHierachy(child, childrenQuery, propertiesQuery);
		}
	}

	private String description;

	private String name;

	private BigDecimal nuControle;

	/**
	 * Filhos do menu
	 */
	private Collection<CustomMenuMetadata> children;

	/**
	 * Mapa responsável por guardar todas as propriedades contidas na tag properties
	 * do objeto menu.
	 */
	private Map<String, String> properties;

	/**
	 * Menu ao qual está "embaixo". Esse objeto pode ser NULL! No caso quando é um
	 * menu principal
	 */
	private CustomMenuMetadata parent;

	/**
	 * nuControle is null for menus built from XML.
	 */
	public CustomMenuMetadata(BigDecimal nuControle) {
		this.nuControle = nuControle;
	}

	public String getProperty(String propertyName) {
		if (properties == null) {
			return null;
		}
		return properties.get(propertyName);
	}

	/**
	 * Adiciona uma propriedade ao menu.
	 *
	 * @param name : Nome da propriedade.
	 * @param value : Valor da propriedade.
	 */
	public void addProperty(String name, String value) {
		if (properties == null) {
			properties = new HashMap<>();
		}
		// A repeated name replaces the earlier value.
		properties.put(name, value);
	}

	/**
	 * Adiciona um filho ao menu, definindo este menu como seu pai.
	 *
	 * @param child : Filho a ser adicionado.
	 */
	public void addChild(CustomMenuMetadata child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		// Sets the back reference. Adding the same child to two menus leaves parent pointing to
		// the last one.
		child.parent = this;
		children.add(child);
	}

	/**
	 * Uses the same rule as hasContent: valid only if this node or some descendant is a TA
	 * launcher.
	 */
	public boolean isValid() {
		// Se eu sou um TA lançador, eu já estou ok
		if (this.isTALaucher()) {
			return true;
		}
		// Se eu não possuo filhos, estou inválido
		if (children == null || children.isEmpty()) {
			return false;
		}
		// Verifica recursivamente os filhos. Se algum deles for válido, eu sou!
		for (CustomMenuMetadata c : children) {
			if (c.isValid()) {
				return true;
			}
		}
		// Não tem filhos válidos, estou inválido
		return false;
	}

	/**
	 * Indica se o menu é um lançador de TA (propriedade "tipoLancador" igual a "TA").
	 *
	 * @return boolean
	 */
	public boolean isTALaucher() {
		// Returns false when there are no properties at all.
		return "TA".equals(getProperty("tipoLancador"));
	}

	/**
	 * With a parent, the menu is saved under it. A root TA launcher gets a "Módulo Adicional"
	 * frame builder as its parent, and that parent's number is stored in the session under
	 * FRAME_BUILDER_AUTOMATICO. Any other root becomes a frame builder itself, and takes that
	 * builder's number and description.
	 */
	public void create(JdbcWrapper jdbc, BigDecimal nuControlePai, String entitySufix) throws Exception {
		// Sem menu pai: se eu sou um lançador de TAs, eu crio um menu pai para mim automáticamente
		if (nuControlePai != null) {
			ConfiguracaoMenuUtil.saveMenu(jdbc, nuControlePai, this, entitySufix);
		} else if (isTALaucher()) {
			ControleTelaVO controleVO = ConfiguracaoMenuUtil.criarFrameBuilder(EntityFacadeFactory.getCoreFacade(), "Módulo Adicional");
			nuControlePai = controleVO.getNumero();
			JapeSession.putProperty("FRAME_BUILDER_AUTOMATICO", nuControlePai);
			ConfiguracaoMenuUtil.saveMenu(jdbc, nuControlePai, this, entitySufix);
		} else {
			ControleTelaVO controleVO = ConfiguracaoMenuUtil.criarFrameBuilder(EntityFacadeFactory.getCoreFacade(), description, name);
			this.nuControle = controleVO.getNumero();
			this.description = controleVO.getDescricao();
		}

		// Agora vou percorrer meus filhos e executar o create deles
		if (children == null || children.isEmpty()) {
			return;
		}
		for (CustomMenuMetadata child : children) {
			// Children are created under this.nuControle. In the frame builder branch, that is the
			// number just created.
			child.create(jdbc, nuControle, entitySufix);
		}
	}

	public Element buildElement() throws Exception {
		Element result = new Element("menu");
		result.setAttribute("description", description);
		XMLUtils.setAttibuteIfNotEmpty(result, "name", this.name);
		// Possuo filhos. Não posso ser um lançador de TAs, então não posso ter Properties.
		if (children != null && !children.isEmpty()) {
			for (CustomMenuMetadata c : children) {
				// Se ele for ok (Válido)
				if (c.isValid()) {
					result.addContent(c.buildElement());
				}
			}
			return result;
		}

		// Eu não tenho filhos, então posso ser um lançador de TAs. Vou setar as properties, se existirem
		if (properties != null && !properties.isEmpty()) {

			Element propertiesElem = new Element("properties");
			// Vou agora setar as propriedades, com nome igual ao conteúdo
			for (String propName : properties.keySet()) {
				XMLUtils.addCDATAContentElement(propertiesElem, propName, properties.get(propName));
			}
			result.addContent(propertiesElem);
			return result;
		}

		// Sem filhos e sem properties: retorna apenas o elemento com os atributos
		return result;
	}

	/**
	 * Procura entidades por meio de menus filhos.
	 *
	 * @param entities: Mapa que receberá os nomes das entidades encontradas.
	 */
	private void putEntities(Map<String, String> entities) {
		// Eu sou TA Lançador: preciso ter o entityName, senão é erro
		if (this.isTALaucher()) {
			// Vou pegar o atributo de entityName
			String entityName = this.getProperty("entityName");
			if (entityName == null) {
				throw new IllegalStateException(String.format("Erro interno: Menu com a propriedade \"entityName\" ausente. [%s]", description));
			}
			entities.put(entityName, null);
		} else {
			if (children == null || children.isEmpty()) {
				return;
			}
			for (CustomMenuMetadata c : children) {
				c.putEntities(entities);
			}
		}
	}

	public Collection<String> getAllEntities() {
		Map<String, String> allEntities = new HashMap<>();
		putEntities(allEntities);
		// Returns the key set view; duplicate entity names appear once.
		return allEntities.keySet();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getNuControle() {
		return nuControle;
	}

	public void setNuControle(BigDecimal nuControle) {
		this.nuControle = nuControle;
	}

	public Collection<CustomMenuMetadata> getChildren() {
		return children;
	}

	public CustomMenuMetadata getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}
}
