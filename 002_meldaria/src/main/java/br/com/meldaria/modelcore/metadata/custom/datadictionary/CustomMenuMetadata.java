/*
 * Holds one node of a menu tree that can be read from an XML element or from the menu tables by
 * control number, and then written back as XML or created as menu entries in the database.
 * Database loading walks the tree depth-first and reuses the same two queries for every node:
 * first the node's properties, then its ordered active children. The recursive checks look for
 * nodes whose "tipoLancador" property is "TA" and treat them as the leaves that matter. create
 * hands each node's control number to its children as their parent number, so a parent is always
 * created before its children.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

public class CustomMenuMetadata {

	/**
	 * Back-reference set by addChild; buildElement does not write it.
	 */
	private CustomMenuMetadata parent;

	private String description;

	private String name;

	private String tipo;

	private boolean adicional;

	/**
	 * Null for trees built from XML; create passes this value to each child as the parent number.
	 */
	private BigDecimal nuControle;

	private Collection<CustomMenuMetadata> children;

	/**
	 * Created on the first addProperty; while it is null, getProperty returns null for every key.
	 */
	private Map<String, String> properties;

	/**
	 * When true, isValid reports this node and, through the recursion, every ancestor as valid.
	 */
	private boolean forceExport;

	public CustomMenuMetadata(BigDecimal nuControle) {
		this.nuControle = nuControle;
	}

	private static NativeSql buildChildrenQuery(JdbcWrapper jdbc)
			throws Exception {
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

	public static NativeSql buildPropertiesQuery(JdbcWrapper jdbc)
			throws Exception {
		NativeSql query = new NativeSql(jdbc);

		query.appendSql(" SELECT ");
		query.appendSql("      CON.NOME AS SYSTEMNAME, ");
		query.appendSql("      CON.DESCRCONTROLE, ");
		query.appendSql("      CON.ADICIONAL, ");
		query.appendSql("      CON.TIPOCONTROLE, ");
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
	 * Recursive: every "menu" child element becomes a child node through addChild, so parent links
	 * are set. Each element under "properties" becomes a property named by its tag with its text
	 * as value. The control number stays null.
	 */
	public static CustomMenuMetadata build(Element source) throws Exception {
		CustomMenuMetadata menu = new CustomMenuMetadata(null);
		menu.setDescription(XMLUtils.getRequiredAttributeAsString(source,
				"description"));
		menu.name = source.getAttributeValue("name");
		menu.tipo = XMLUtils.getAttributeAsString(source, "tipo");
		menu.setAdicional(XMLUtils.getAttributeAsBoolean(source, "adicional"));
		Element propertiesElem = source.getChild("properties");
		if (propertiesElem != null)
			for (Element p : (List<Element>) propertiesElem.getChildren())
				menu.addProperty(p.getName(), p.getText());
		List<Element> children = source.getChildren("menu");
		for (Element child : children)
			menu.addChild(build(child));
		return menu;
	}

	/**
	 * True if this node or any descendant is a TA launcher; unlike isValid, it ignores
	 * forceExport.
	 */
	public boolean hasContent() {
		if (isTALaucher())
			return true;
		if (children != null && !children.isEmpty())
			for (CustomMenuMetadata c : children)
				if (c.hasContent())
					return true;
		return false;
	}

	/**
	 * Both queries reuse their statements, and the same two objects are passed down the whole
	 * recursion, so each node only rebinds NUCONTROLE.
	 */
	public static CustomMenuMetadata build(JdbcWrapper jdbc, BigDecimal nuControle)
			throws Exception {
		NativeSql childrenQuery = buildChildrenQuery(jdbc);
		childrenQuery.setReuseStatements(true);
		NativeSql propertiesQuery = buildPropertiesQuery(jdbc);
		propertiesQuery.setReuseStatements(true);
		CustomMenuMetadata menu = new CustomMenuMetadata(nuControle);

		loadHierachy(menu, childrenQuery, propertiesQuery);
		return menu;
	}

	private static void loadHierachy(CustomMenuMetadata node,
			NativeSql childrenQuery, NativeSql propertiesQuery)
			throws Exception {
		// The left joins repeat the control columns once for each property or event row, so the
		// header fields are taken only while description is still null. A control with three
		// properties gives three rows and one header read.
		propertiesQuery.setNamedParameter("NUCONTROLE", node.getNuControle());
		ResultSet propertiesRS = propertiesQuery.executeQuery();
		String onClick = null;
		while (propertiesRS.next()) {
			if (node.description == null) {
				onClick = propertiesRS.getString("ONCLICK");
				node.description = propertiesRS.getString("DESCRCONTROLE");
				node.setAdicional("S".equals(propertiesRS.getString("ADICIONAL")));
				if (!node.isTALaucher())
					node.name = propertiesRS.getString("SYSTEMNAME");
			}
			String prop = propertiesRS.getString("NOME");
			String value = propertiesRS.getString("VALOR");
			if (prop != null && value != null)
				node.addProperty(prop, value);
		}
		// Only an exact match adds a property: "${dynaform:Pedido}" gives entityName "Pedido", and
		// any other onClick adds nothing.
		if (onClick != null) {
			Matcher m = Pattern.compile("^\\$\\{dynaform\\:(\\w+)\\}$").matcher(onClick);
			if (m.matches())
				node.addProperty("entityName", m.group(1));
		}

		// All child numbers are collected before recursing, because the child calls re-execute
		// these same queries.
		childrenQuery.setNamedParameter("NUCONTROLE", node.getNuControle());
		ResultSet childrenRS = childrenQuery.executeQuery();
		while (childrenRS.next())
			node.addChild(new CustomMenuMetadata(childrenRS.getBigDecimal("NUCONTROLEFILHO")));
		if (node.children != null && !node.children.isEmpty())
			for (CustomMenuMetadata child : node.children)
				loadHierachy(child, childrenQuery, propertiesQuery);
	}

	/**
	 * Null when the node has no properties or the key is absent.
	 */
	public String getProperty(String propertyName) {
		if (properties == null)
			return null;
		return properties.get(propertyName);
	}

	public void addProperty(String propertyName, String value) {
		if (properties == null)
			properties = new HashMap<String, String>();
		properties.put(propertyName, value);
	}

	/**
	 * Duplicates are not checked; the child's previous parent is overwritten.
	 */
	public void addChild(CustomMenuMetadata child) {
		if (children == null)
			children = new ArrayList<CustomMenuMetadata>();
		child.parent = this;
		children.add(child);
	}

	/**
	 * True if forceExport is set, if the node is a TA launcher, or if any descendant is valid.
	 */
	public boolean isValid() {
		if (this.forceExport)
			return true;
		if (isTALaucher())
			return true;
		if (children != null && !children.isEmpty())
			for (CustomMenuMetadata c : children)
				if (c.isValid())
					return true;
		return false;
	}

	public boolean isTALaucher() {
		return "TA".equals(getProperty("tipoLancador"));
	}

	/**
	 * Any non-null "_codPrn" value counts, including an empty string.
	 */
	public boolean isPRNLaucher() {
		return getProperty("_codPrn") != null;
	}

	/**
	 * Three cases. With a parent number, the node is saved under it. A root TA launcher gets a new
	 * frame-builder entry labelled "Módulo Adicional"; its number is stored in the
	 * FRAME_BUILDER_AUTOMATICO session property and the node is saved under it. Any other root
	 * becomes a frame builder itself and takes its number and description from the created record.
	 */
	public void create(JdbcWrapper jdbc, BigDecimal nuControlePai,
			String entitySufix) throws Exception {
		if (nuControlePai != null)
			ConfiguracaoMenuUtil.saveMenu(jdbc, nuControlePai, this, entitySufix);
		else if (isTALaucher()) {
			ControleTelaVO controleVO = ConfiguracaoMenuUtil
					.criarFrameBuilder(EntityFacadeFactory.getCoreFacade(), "Módulo Adicional");
			nuControlePai = controleVO.getNumero();
			JapeSession.putProperty("FRAME_BUILDER_AUTOMATICO", nuControlePai);
			ConfiguracaoMenuUtil.saveMenu(jdbc, nuControlePai, this, entitySufix);
		} else {
			ControleTelaVO controleVO = ConfiguracaoMenuUtil
					.criarFrameBuilder(EntityFacadeFactory.getCoreFacade(), description, name);
			nuControle = controleVO.getNumero();
			description = controleVO.getDescricao();
		}
		// Children get this node's nuControle, not nuControlePai.
		if (children != null && !children.isEmpty())
			for (CustomMenuMetadata child : children)
				child.create(jdbc, nuControle, entitySufix);
	}

	/**
	 * Properties are written only for leaf nodes. For a node with children, only the children that
	 * pass isValid are written, so subtrees without a TA launcher are dropped. Property order
	 * follows HashMap iteration.
	 */
	public Element buildElement() throws Exception {
		Element result = new Element("menu");
		result.setAttribute("description", description);
		XMLUtils.setAttibuteIfNotEmpty(result, "name", name);
		XMLUtils.setAttibuteIfNotEmpty(result, "tipo", tipo);
		XMLUtils.setAttibuteValue(result, "adicional", this.isAdicional() 
				? "S" : "N");
		if (children == null || children.isEmpty()) {
			if (properties != null && !properties.isEmpty()) {
				Element propertiesElem = new Element("properties");
				for (String propName : properties.keySet())
					XMLUtils.addCDATAContentElement(propertiesElem, propName,
							properties.get(propName));
				result.addContent(propertiesElem);
			}
		} else {
			for (CustomMenuMetadata c : children)
				if (c.isValid())
					result.addContent(c.buildElement());
		}
		return result;
	}

	/**
	 * Collects the entityName of each TA launcher and does not descend below one. The map serves
	 * as a set, with null values. A TA launcher without entityName aborts with a registered error.
	 */
	private void putEntities(Map<String, String> entities) {
		if (isTALaucher()) {
			String entityName = getProperty("entityName");
			if (entityName == null)
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03894", new IllegalStateException(
						String.format("Erro interno: Menu com a propriedade \"entityName\" ausente. [%s]",
								description)));
			entities.put(entityName, null);
		}
		else if (children != null && !children.isEmpty())
			for (CustomMenuMetadata c : children)
				c.putEntities(entities);
	}

	/**
	 * Returns the distinct entity names in no set order. The result is empty if no TA launcher
	 * exists.
	 */
	public Collection<String> getAllEntities() {
		Map<String, String> allEntities = new HashMap<String, String>();
		putEntities(allEntities);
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

	public void setParent(CustomMenuMetadata parent) {
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public boolean isAdicional() {
		return adicional;
	}

	public void setAdicional(boolean adicional) {
		this.adicional = adicional;
	}

	public boolean isForceExport() {
		return forceExport;
	}

	public void setForceExport(boolean forceExport) {
		this.forceExport = forceExport;
	}

}
