/*
 * Loads the action-button definitions for a screen and entity as XML, and generates a
 * stored-procedure skeleton for an action backed by a database call. loadActions queries BotaoAcao
 * records, filters them by access rights and turns each one into an action element through
 * getSource, which also parses the stored CONFIG XML. createStubForAction reuses getSource, builds
 * one argument map per entity key member and per configured parameter, then passes the list to the
 * Oracle or the SQL Server generator. Each generator writes calls to ACT_* functions that read
 * parameters and per-row field values by session id, and installs the text through
 * DBObjectImporter.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.metadata.DBObjectImporter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class ActionsButtonLoader {
	/**
	 * These are values of the TIPO column; getSource tests the LC code as a literal string rather
	 * than through this constant.
	 */
	public static final String LAUNCHER = "LC";
	public static final String STORED_PROCEDURE = "SP";
	public static final String SCRIPT = "SC";
	public static final String ROTINA_JAVA = "RJ";

	@SuppressWarnings({ "unused", "unchecked", "rawtypes" })
	public static void createStubForAction(EntityFacade dwfFacade, DynamicVO vo) throws Exception {
		// Dialect 0 selects the Oracle syntax and data types; any other dialect gets the SQL
		// Server variant.
		boolean isOracle = dwfFacade.getJdbcWrapper().getDialect() == 0;
		// The CONFIG root must be an actionConfig element holding a dbCall that gives the
		// procedure name and the root entity.
		Element actionSource = getSource(vo).getChild("actionConfig");
		Element dbCall = actionSource.getChild("dbCall");
		String procName = dbCall.getAttributeValue("name");
		String rootEntity = dbCall.getAttributeValue("rootEntity");

		Element paramsElement = actionSource.getChild("params");
		// Arguments keep their insertion order: key members first, then the params children in
		// document order.
		Collection<Map<String, String>> arguments = new ArrayList();

		EntityDAO dao = DataDictionaryUtils.getDao(rootEntity, dwfFacade);
		Map<String, EntityPropertyDescriptor> fieldsByName = dao.getSQLProvider().getAllFieldsByName();
		// Key fields come first, so the generated procedure declares and reads a variable for each
		// member of the root entity's key.
		for (EntityKeyMember m : dao.getEntity().getEntityKey().getMembers()) {
			Map<String, String> properties = new HashMap();
			putFieldProperties(properties, (EntityPropertyDescriptor)fieldsByName.get(m.getFieldName()), isOracle);
			arguments.add(properties);
		}
		if (paramsElement != null)
			for (Iterator<Element> i = paramsElement.getChildren().iterator(); i.hasNext();) {
				Element p = (Element)i.next();
				Map<String, String> properties = new HashMap();
				// A promptParam child becomes a form parameter that is read once. Any other child
				// names a localField of the root entity and becomes a per-row field.
				if ("promptParam".equals(p.getName())) {
					String paramType = p.getAttributeValue("paramType");
					properties.put("TYPE", "PARAM");
					properties.put("NAME", p.getAttributeValue("name"));
					if ("I".equals(paramType)) {
						properties.put("FUNCTIONNAME", "ACT_INT_PARAM");
						properties.put("DATATYPE", isOracle ? "NUMBER" : "INT");
					} else if ("D".equals(paramType)) {
						properties.put("FUNCTIONNAME", "ACT_DEC_PARAM");
						properties.put("DATATYPE", "FLOAT");
					} else if ("DT-DH".indexOf(paramType) > -1) {
						properties.put("FUNCTIONNAME", "ACT_DTA_PARAM");
						properties.put("DATATYPE", isOracle ? "DATE" : "DATETIME");
					} else {
						properties.put("FUNCTIONNAME", "ACT_TXT_PARAM");
						properties.put("DATATYPE", isOracle ? "VARCHAR2(4000)" : "VARCHAR(4000)");
					}
				} else {
					String fieldName = p.getAttributeValue("localField");
					putFieldProperties(properties, (EntityPropertyDescriptor)fieldsByName.get(fieldName), isOracle);
				}
				arguments.add(properties);
			}
		if (isOracle) {
			createOracleStub(dwfFacade, procName, arguments);
		} else {
			createSQLServerStub(dwfFacade, procName, arguments);
		}
	}

	/**
	 * Fills a FIELD entry with the field name, the ACT_* reader function and the declared variable
	 * type. Number fields with the listed SQL types are read as decimals into FLOAT, and other
	 * number fields are read as integers. Type 0 fields are read as dates, and everything else as
	 * text of up to 4000 characters.
	 */
	private static void putFieldProperties(Map<String, String> properties, EntityPropertyDescriptor epd, boolean isOracle) {
		properties.put("TYPE", "FIELD");
		properties.put("NAME", epd.getField().getName());

		if (2 == epd.getField().getType()) {
			switch (epd.getField().getSqlType()) {
			case 3:
			case 6:
			case 8:
				properties.put("FUNCTIONNAME", "ACT_DEC_FIELD");
				properties.put("DATATYPE", "FLOAT");

				break;
			default:
				properties.put("FUNCTIONNAME", "ACT_INT_FIELD");
				properties.put("DATATYPE", isOracle ? "NUMBER" : "INT");
			}
		} else if (epd.getField().getType() == 0) {
			properties.put("FUNCTIONNAME", "ACT_DTA_FIELD");
			properties.put("DATATYPE", isOracle ? "DATE" : "DATETIME");
		} else {
			properties.put("FUNCTIONNAME", "ACT_TXT_FIELD");
			properties.put("DATATYPE", isOracle ? "VARCHAR2(4000)" : "VARCHAR(4000)");
		}
	}

	/**
	 * Writes the procedure body into buf while collecting the DECLARE entries in varsBuf, because
	 * the variable list is known only after walking the arguments.
	 */
	private static void createSQLServerStub(EntityFacade dwfFacade, String procedureName, Collection<Map<String, String>> arguments) throws Exception {
		StringBuffer varsBuf = new StringBuffer();
		StringBuffer buf = new StringBuffer();
		// This prefix qualifies every ACT_* call in the SQL Server text; the Oracle variant calls
		// the functions without it.
		String userDB = "MELDARIA";
		buf.append(String.format("CREATE PROCEDURE \"%s\" (\n", new Object[] { procedureName }));
		buf.append("       @P_CODUSU INT,                -- Código do usuário logado\n");
		buf.append("       @P_IDSESSAO VARCHAR(4000),    -- Identificador da execução. Serve para buscar informações dos parâmetros/campos da execução.\n");
		buf.append("       @P_QTDLINHAS INT,             -- Informa a quantidade de registros selecionados no momento da execução.\n");
		buf.append("       @P_MENSAGEM VARCHAR(4000) OUT -- Caso seja passada uma mensagem aqui, ela será exibida como uma informação ao usuário.\n");
		buf.append(") AS\n");
		buf.append("DECLARE\n");
		// This placeholder is filled with varsBuf at the end. Each entry there ends in a comma,
		// and @I INT closes the DECLARE list.
		buf.append("${VARS}");
		buf.append("       @I INT\n");
		buf.append("BEGIN\n");
		buf.append("\n");
		buf.append("       -- Os valores informados pelo formulário de parâmetros, podem ser obtidos com as funções:\n");
		buf.append("       --     ACT_INT_PARAM\n");
		buf.append("       --     ACT_DEC_PARAM\n");
		buf.append("       --     ACT_TXT_PARAM\n");
		buf.append("       --     ACT_DTA_PARAM\n");
		buf.append("       -- Estas funções recebem 2 argumentos:\n");
		buf.append("       --     ID DA SESSÃO - Identificador da execução (Obtido através de P_IDSESSAO))\n");
		buf.append("       --     NOME DO PARAMETRO - Determina qual parametro deve se deseja obter.\n");
		buf.append("\n");


		// First pass: PARAM entries are read once, before the row loop. A parameter qtd with
		// ACT_INT_PARAM gives @PARAM_QTD INT and SET @PARAM_QTD =
		// MELDARIA.ACT_INT_PARAM(@P_IDSESSAO, 'qtd').
		for (Iterator<Map<String, String>> i = arguments.iterator(); i.hasNext();) {
			Map<String, String> argumentMetadata = (Map)i.next();
			if ("PARAM".equals(argumentMetadata.get("TYPE"))) {
				String paramName = (String)argumentMetadata.get("NAME");
				String functionName = (String)argumentMetadata.get("FUNCTIONNAME");
				String varName = new StringBuilder("PARAM_").append(paramName.toUpperCase()).toString();
				varsBuf.append(String.format("       @%s %s,\n", new Object[] { varName, argumentMetadata.get("DATATYPE") }));
				buf.append(String.format("       SET @%s = %s.%s(@P_IDSESSAO, '%s')\n", new Object[] { varName, userDB, functionName, paramName }));
			}
		}

		buf.append("\n");
		buf.append("       SET @I = 1 -- A variável \"I\" representa o registro corrente.\n");
		buf.append("       WHILE @I <= @P_QTDLINHAS -- Este loop permite obter o valor de campos dos registros envolvidos na execução.\n");
		buf.append("       BEGIN\n");
		buf.append("           -- Para obter o valor dos campos utilize uma das seguintes funções:\n");
		buf.append("           --     ACT_INT_FIELD (Retorna o valor de um campo tipo NUMÉRICO INTEIRO))\n");
		buf.append("           --     ACT_DEC_FIELD (Retorna o valor de um campo tipo NUMÉRICO DECIMAL))\n");
		buf.append("           --     ACT_TXT_FIELD (Retorna o valor de um campo tipo TEXTO),\n");
		buf.append("           --     ACT_DTA_FIELD (Retorna o valor de um campo tipo DATA)\n");
		buf.append("           -- Estas funções recebem 3 argumentos:\n");
		buf.append("           --     ID DA SESSÃO - Identificador da execução (Obtido através do parâmetro P_IDSESSAO))\n");
		buf.append("           --     NÚMERO DA LINHA - Relativo a qual linha selecionada.\n");
		buf.append("           --     NOME DO CAMPO - Determina qual campo deve ser obtido.\n");

		// Second pass: FIELD entries are read inside the WHILE loop with the row number @I, so
		// each selected row from 1 to @P_QTDLINHAS gets its own values. The order follows the
		// arguments list, key members first.
		for (Iterator<Map<String, String>> i = arguments.iterator(); i.hasNext();) {
			Map<String, String> argumentMetadata = (Map)i.next();
			if ("FIELD".equals(argumentMetadata.get("TYPE"))) {
				String fieldName = (String)argumentMetadata.get("NAME");
				String functionName = (String)argumentMetadata.get("FUNCTIONNAME");
				String varName = new StringBuilder("FIELD_").append(fieldName.toUpperCase()).toString();
				varsBuf.append(String.format("       @%s %s,\n", new Object[] { varName, argumentMetadata.get("DATATYPE") }));
				buf.append(String.format("           SET @%s = %s.%s(@P_IDSESSAO, @I, '%s')\n", new Object[] { varName, userDB, functionName, fieldName }));
			}
		}

		buf.append("\n\n\n-- <ESCREVA SEU CÓDIGO AQUI (SERÁ EXECUTADO PARA CADA REGISTRO SELECIONADO)> --\n\n\n\n");
		buf.append("           SET @I = @I + 1\n");
		buf.append("       END\n");
		buf.append("\n");
		buf.append("\n\n\n-- <ESCREVA SEU CÓDIGO DE FINALIZAÇÃO AQUI> --\n\n\n\n");
		buf.append("END\n");

		// Replaces the placeholder with the collected declarations, so it must run after both
		// passes.
		StringUtils.replaceString("${VARS}", varsBuf.toString(), buf);

		DBObjectImporter.createProcedure(procedureName, buf.toString(), dwfFacade.getJdbcWrapper());
	}

	/**
	 * Builds the same layout as the SQL Server stub, in PL/SQL. It uses CREATE OR REPLACE, puts
	 * the declarations between AS and BEGIN with each ending in a semicolon, and uses :=
	 * assignments. It loops with FOR over 1..P_QTDLINHAS and calls the ACT_* functions without a
	 * prefix.
	 */
	private static void createOracleStub(EntityFacade dwfFacade, String procedureName, Collection<Map<String, String>> arguments) throws Exception {
		StringBuffer varsBuf = new StringBuffer();
		StringBuffer buf = new StringBuffer();
		buf.append(String.format("CREATE OR REPLACE PROCEDURE \"%s\" (\n", new Object[] { procedureName }));
		buf.append("       P_CODUSU NUMBER,        -- Código do usuário logado\n");
		buf.append("       P_IDSESSAO VARCHAR2,    -- Identificador da execução. Serve para buscar informações dos parâmetros/campos da execução.\n");
		buf.append("       P_QTDLINHAS NUMBER,     -- Informa a quantidade de registros selecionados no momento da execução.\n");
		buf.append("       P_MENSAGEM OUT VARCHAR2 -- Caso seja passada uma mensagem aqui, ela será exibida como uma informação ao usuário.\n");
		buf.append(") AS\n");
		// No fixed closing declaration is needed here, because each Oracle entry ends in its own
		// semicolon.
		buf.append("${VARS}");
		buf.append("BEGIN\n");
		buf.append("\n");
		buf.append("       -- Os valores informados pelo formulário de parâmetros, podem ser obtidos com as funções:\n");
		buf.append("       --     ACT_INT_PARAM\n");
		buf.append("       --     ACT_DEC_PARAM\n");
		buf.append("       --     ACT_TXT_PARAM\n");
		buf.append("       --     ACT_DTA_PARAM\n");
		buf.append("       -- Estas funções recebem 2 argumentos:\n");
		buf.append("       --     ID DA SESSÃO - Identificador da execução (Obtido através de P_IDSESSAO))\n");
		buf.append("       --     NOME DO PARAMETRO - Determina qual parametro deve se deseja obter.\n");
		buf.append("\n");

		for (Iterator i = arguments.iterator(); i.hasNext();) {
			Map<String, String> argumentMetadata = (Map)i.next();
			if ("PARAM".equals(argumentMetadata.get("TYPE"))) {
				String paramName = (String)argumentMetadata.get("NAME");
				String functionName = (String)argumentMetadata.get("FUNCTIONNAME");
				String varName = new StringBuilder("PARAM_").append(paramName.toUpperCase()).toString();
				varsBuf.append(String.format("       %s %s;\n", new Object[] { varName, argumentMetadata.get("DATATYPE") }));
				// For a parameter qtd read by ACT_INT_PARAM, this gives PARAM_QTD NUMBER; among
				// the declarations and PARAM_QTD := ACT_INT_PARAM(P_IDSESSAO, 'qtd'); in the body.
				buf.append(String.format("       %s := %s(P_IDSESSAO, '%s');\n", new Object[] { varName, functionName, paramName }));
			}
		}

		buf.append("\n");
		buf.append("       FOR I IN 1..P_QTDLINHAS -- Este loop permite obter o valor de campos dos registros envolvidos na execução.\n");
		buf.append("       LOOP                    -- A variável \"I\" representa o registro corrente.\n");
		buf.append("           -- Para obter o valor dos campos utilize uma das seguintes funções:\n");
		buf.append("           --     ACT_INT_FIELD (Retorna o valor de um campo tipo NUMÉRICO INTEIRO))\n");
		buf.append("           --     ACT_DEC_FIELD (Retorna o valor de um campo tipo NUMÉRICO DECIMAL))\n");
		buf.append("           --     ACT_TXT_FIELD (Retorna o valor de um campo tipo TEXTO),\n");
		buf.append("           --     ACT_DTA_FIELD (Retorna o valor de um campo tipo DATA)\n");
		buf.append("           -- Estas funções recebem 3 argumentos:\n");
		buf.append("           --     ID DA SESSÃO - Identificador da execução (Obtido através do parâmetro P_IDSESSAO))\n");
		buf.append("           --     NÚMERO DA LINHA - Relativo a qual linha selecionada.\n");
		buf.append("           --     NOME DO CAMPO - Determina qual campo deve ser obtido.\n");

		for (Iterator i = arguments.iterator(); i.hasNext();) {
			Map<String, String> argumentMetadata = (Map)i.next();
			if ("FIELD".equals(argumentMetadata.get("TYPE"))) {
				String fieldName = (String)argumentMetadata.get("NAME");
				String functionName = (String)argumentMetadata.get("FUNCTIONNAME");
				String varName = new StringBuilder("FIELD_").append(fieldName.toUpperCase()).toString();
				varsBuf.append(String.format("       %s %s;\n", new Object[] { varName, argumentMetadata.get("DATATYPE") }));
				buf.append(String.format("           %s := %s(P_IDSESSAO, I, '%s');\n", new Object[] { varName, functionName, fieldName }));
			}
		}

		buf.append("\n\n\n-- <ESCREVA SEU CÓDIGO AQUI (SERÁ EXECUTADO PARA CADA REGISTRO SELECIONADO)> --\n\n\n\n");
		buf.append("       END LOOP;\n");
		buf.append("\n");
		buf.append("\n\n\n-- <ESCREVA SEU CÓDIGO DE FINALIZAÇÃO AQUI> --\n\n\n\n");
		buf.append("END;\n");

		StringUtils.replaceString("${VARS}", varsBuf.toString(), buf);

		DBObjectImporter.createProcedure(procedureName, buf.toString(), dwfFacade.getJdbcWrapper());
	}

	/**
	 * Wraps a BotaoAcao record in an action element with its description, type and id as
	 * attributes. When CONFIG holds characters, they are parsed as an XML document whose root is
	 * detached and appended, so callers find the configuration as a child. Without CONFIG the
	 * element carries attributes only.
	 */
	public static Element getSource(DynamicVO vo) throws Exception {
		String tipo = vo.asString("TIPO");
		Element actionElem = new Element("action");
		actionElem.setAttribute("description", vo.asString("DESCRICAO"));
		actionElem.setAttribute("type", tipo);
		actionElem.setAttribute("actionID", vo.asBigDecimal("IDBTNACAO").toString());
		char[] sourceConfig = (char[])vo.getProperty("CONFIG");
		if (sourceConfig != null) {
			Element configElem = XMLUtils.buildDocumentFromString(new String(sourceConfig)).getRootElement();

			// For launcher actions, the resourceID of the named config child is copied onto the
			// action element.
			if ("LC".equals(tipo)) {
				Element launcherElem = XMLUtils.getRequiredChild(configElem, "laucher");
				actionElem.setAttribute("resourceID", XMLUtils.getRequiredAttributeAsString(launcherElem, "resourceID"));
			}

			actionElem.addContent(configElem.detach());
		}

		return actionElem;
	}

	public static Element loadActions(EntityFacade dwfFacade, String resourceID, String entityName, String accessResourceID) throws Exception {
		// Applies access control by passing false for ignoreControleAcesso.
		return loadActions(dwfFacade, resourceID, entityName, accessResourceID, false);
	}

	public static Element loadActions(EntityFacade dwfFacade, String resourceID, String entityName, String accessResourceID,
			boolean ignoreControleAcesso) throws Exception {
		@SuppressWarnings("unchecked")
		Collection<DynamicVO> actions = null;
		FinderWrapper finder = null;
		// Screen-specific actions for the entity are tried first, ordered by ORDEM.
		if ((resourceID != null) && (entityName != null)) {
			finder = new FinderWrapper("BotaoAcao", " this.RESOURCEID = ? AND this.NOMEINSTANCIA = ? ",
					new Object[] { resourceID, entityName });
			finder.setOrderBy("ORDEM");
			actions = dwfFacade.findByDynamicFinderAsVO(finder);
		}
		// Falls back to the entity's actions that have no RESOURCEID when resourceID is null or
		// the first query found nothing. With a null entityName neither query runs, and an empty
		// actions element is returned.
		if (((actions == null) || (actions.size() == 0)) && (entityName != null)) {
			finder = new FinderWrapper("BotaoAcao", " this.RESOURCEID IS NULL AND this.NOMEINSTANCIA = ? ", new Object[] { entityName });
			finder.setOrderBy("ORDEM");
			actions = dwfFacade.findByDynamicFinderAsVO(finder);
		}
		Element actionsElem = new Element("actions");
		if (actions != null) {
			for (DynamicVO act : actions)
				if ((ignoreControleAcesso) || (!act.asBoolean("CONTROLAACESSO"))) {
					actionsElem.addContent(getSource(act));
				} else {
					// The permission key joins the access resource, or resourceID when none is
					// given, with the action id. For example, accessResourceID app.screen and
					// IDBTNACAO 12 give app.screen.12, and the action is added only if the current
					// user holds the C right on that key.
					String resourceAccess = (accessResourceID != null ? accessResourceID : resourceID) + "." + act.asInt("IDBTNACAO");
					MGEAuthorizationManager.MGEResourceAuthorization auth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceAccess,
							AuthenticationInfo.getCurrent().getUserID());
					if (auth.hasAuthorization("C"))
						actionsElem.addContent(getSource(act));
				}
		}
		return actionsElem;
	}
}
