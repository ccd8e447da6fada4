/*
 * Generates the skeleton of a database procedure for an action button, as Oracle PL/SQL or as SQL
 * Server T-SQL depending on the connection's dialect. getProcedureStub loads the button record by
 * IDBTNACAO, reads its actionConfig, and builds an ordered list of argument maps: the root
 * entity's key fields first, then one entry per configured parameter. Each map carries TYPE (FIELD
 * or PARAM), NAME, FUNCTIONNAME and DATATYPE, and putFieldProperties fills these for fields. The
 * two create methods turn that list into variable declarations plus calls to the ACT_* functions.
 * getProcName reads the procedure name from the same configuration.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.acaoprogramada.ContextoAcaoProgramada;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ActionButtonsCtx implements ContextoAcaoProgramada {

	/**
	 * The interface that classes found through this context are expected to implement.
	 */
	public Class<?> getInterfaceToSearch() {
		return AcaoRotinaJava.class;
	}

	/**
	 * Holds a single entry mapping the key "javascript" to the label "JavaScript".
	 */
	public Map<String, String> getLinguagensToScript() {
		Map<String, String> linguagensMap = new HashMap<String, String>();
		linguagensMap.put("javascript", "JavaScript");
		return linguagensMap;
	}

	/**
	 * The JDBC wrapper is obtained inside the try, so the finally block closes its session whether
	 * stub building succeeds or throws. A missing IDBTNACAO attribute or actionConfig child fails
	 * before any SQL text is built.
	 */
	public String getProcedureStub(EntityFacade dwfFacade, String procName, Element actElem) throws Exception {

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			BigDecimal idBtnAcao = XMLUtils.getRequiredAttributeAsBigDecimal(actElem, "IDBTNACAO");
			DynamicVO vo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("BotaoAcao", new Object[] { idBtnAcao });

			// dialect 0 is Oracle; anything else gets the SQL Server stub
			boolean isOracle = jdbc.getDialect() == 0;
			Element actionSource = ActionsButtonLoader.getSource(vo).getChild("actionConfig");

			// The rootEntity of dbCall names the entity whose field descriptors serve both the key
			// members and the localField references.
			Element dbCall = actionSource.getChild("dbCall");
			String rootEntity = dbCall.getAttributeValue("rootEntity");

			Element paramsElement = actionSource.getChild("params");

			Map<String, EntityPropertyDescriptor> fieldsByName;
			Collection<Map<String, String>> arguments = new ArrayList<Map<String, String>>();
			EntityDAO dao = DataDictionaryUtils.getDao(rootEntity, dwfFacade);
			fieldsByName = dao.getSQLProvider().getAllFieldsByName();
			// Key members are added first, so their FIELD_ variables are declared and read before
			// any field coming from the params list.
			for (EntityKeyMember keyMember : dao.getEntity().getEntityKey().getMembers()) {
				Map<String, String> properties = new HashMap<String, String>();
				putFieldProperties(properties, fieldsByName.get(keyMember.getFieldName()), isOracle);
				arguments.add(properties);
			}

			if (paramsElement != null) {
				for (Element paramElem : (List<Element>) paramsElement.getChildren()) {
					Map<String, String> properties = new HashMap<String, String>();
					// promptParam children become PARAM entries. Every other child is treated as a
					// field reference named by its localField attribute.
					if ("promptParam".equals(paramElem.getName())) {
						String paramType = paramElem.getAttributeValue("paramType");
						properties.put("TYPE", "PARAM");
						properties.put("NAME", paramElem.getAttributeValue("name"));

						// "I" selects the integer reader and "D" the decimal reader typed FLOAT.
						// Values found inside "DT-DH", such as "DT" or "DH", select the date
						// reader, and anything else selects the text reader of up to 4000
						// characters.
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
						String fieldName = paramElem.getAttributeValue("localField");
						putFieldProperties(properties, fieldsByName.get(fieldName), isOracle);
					}
					arguments.add(properties);
				}
			}

			String procedureStub = null;
			if (isOracle) {
				procedureStub = createOracleBtnStub(procName, arguments);
			} else {
				procedureStub = createSQLServerBtnStub(procName, arguments, jdbc);
			}
			return procedureStub;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Loads the same BotaoAcao record as getProcedureStub, with IDBTNACAO read from the element
	 * passed in, and returns the name attribute of the configured dbCall.
	 */
	public String getProcName(Element dbCall, EntityFacade dwfFacade) throws Exception {
		BigDecimal idBtnAcao = XMLUtils.getRequiredAttributeAsBigDecimal(dbCall, "IDBTNACAO");
		DynamicVO action = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("BotaoAcao", new Object[] { idBtnAcao });
		Element actionSource = ActionsButtonLoader.getSource(action).getChild("actionConfig");
		return actionSource.getChild("dbCall").getAttributeValue("name");
	}

	/**
	 * Uses the same type split as parseSource. Type 2 with a DECIMAL, FLOAT or DOUBLE SQL type
	 * reads as a decimal FLOAT. Other type-2 fields read as integers (NUMBER on Oracle, INT
	 * otherwise), type 0 reads as a date, and everything else reads as text.
	 */
	private void putFieldProperties(Map<String, String> properties, EntityPropertyDescriptor epd, boolean isOracle) {
		properties.put("TYPE", "FIELD");
		properties.put("NAME", epd.getField().getName());

		if (2 == epd.getField().getType()) {
			switch (epd.getField().getSqlType()) {
			case 6:
			case 8:
			case 3:
				properties.put("FUNCTIONNAME", "ACT_DEC_FIELD");
				properties.put("DATATYPE", "FLOAT");
				break;
			default:
				properties.put("FUNCTIONNAME", "ACT_INT_FIELD");
				properties.put("DATATYPE", isOracle ? "NUMBER" : "INT");
			}
		} else if (0 == epd.getField().getType()) {
			properties.put("FUNCTIONNAME", "ACT_DTA_FIELD");
			properties.put("DATATYPE", isOracle ? "DATE" : "DATETIME");
		} else {
			properties.put("FUNCTIONNAME", "ACT_TXT_FIELD");
			properties.put("DATATYPE", isOracle ? "VARCHAR2(4000)" : "VARCHAR(4000)");
		}
	}

	/**
	 * Appends the text in one pass while collecting declarations in varsBuf. The ${VARS}
	 * placeholder sits between "AS" and "BEGIN" because the declarations are complete only after
	 * both argument loops have run.
	 */
	private String createOracleBtnStub(String procedureName, Collection<Map<String, String>> arguments) {
		StringBuffer varsBuf = new StringBuffer();
		StringBuffer buf = new StringBuffer();
		buf.append(String.format("CREATE OR REPLACE PROCEDURE \"%s\" (\n", new Object[] { procedureName }));
		buf.append("       P_CODUSU NUMBER,        -- Código do usuário logado\n");
		buf.append(
				"       P_IDSESSAO VARCHAR2,    -- Identificador da execução. Serve para buscar informações dos parâmetros/campos da execução.\n");
		buf.append(
				"       P_QTDLINHAS NUMBER,     -- Informa a quantidade de registros selecionados no momento da execução.\n");
		buf.append(
				"       P_MENSAGEM OUT VARCHAR2 -- Caso seja passada uma mensagem aqui, ela será exibida como uma informação ao usuário.\n");
		buf.append(") AS\n");
		buf.append("${VARS}");
		buf.append("BEGIN\n");
		buf.append("\n");
		buf.append(
				"       -- Os valores informados pelo formulário de parâmetros, podem ser obtidos com as funções:\n");
		buf.append("       --     ACT_INT_PARAM\n");
		buf.append("       --     ACT_DEC_PARAM\n");
		buf.append("       --     ACT_TXT_PARAM\n");
		buf.append("       --     ACT_DTA_PARAM\n");
		buf.append("       -- Estas funções recebem 2 argumentos:\n");
		buf.append("       --     ID DA SESSÃO - Identificador da execução (Obtido através de P_IDSESSAO))\n");
		buf.append("       --     NOME DO PARAMETRO - Determina qual parametro deve se deseja obter.\n");
		buf.append("\n");

		// PARAM values are read once, before the row loop. For example, a date parameter dtini
		// yields the declaration "PARAM_DTINI DATE;" and the line "PARAM_DTINI :=
		// ACT_DTA_PARAM(P_IDSESSAO, 'dtini');". The variable name is upper-cased, while the
		// literal keeps the configured case.
		for (Map<String, String> argumentMetadata : arguments) {
			if ("PARAM".equals(argumentMetadata.get("TYPE"))) {
				String paramName = (String) argumentMetadata.get("NAME");
				String functionName = (String) argumentMetadata.get("FUNCTIONNAME");
				String varName = "PARAM_" + paramName.toUpperCase();
				varsBuf.append(
						String.format("       %s %s;\n", new Object[] { varName, argumentMetadata.get("DATATYPE") }));
				buf.append(String.format("       %s := %s(P_IDSESSAO, '%s');\n",
						new Object[] { varName, functionName, paramName }));
			}
		}

		buf.append("\n");
		buf.append(
				"       FOR I IN 1..P_QTDLINHAS -- Este loop permite obter o valor de campos dos registros envolvidos na execução.\n");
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

		// FIELD values are read inside the FOR loop with the row number I, which runs from 1 to
		// P_QTDLINHAS. Each pass therefore reassigns every FIELD_ variable for the current row.
		for (Map<String, String> argumentMetadata : arguments) {
			if ("FIELD".equals(argumentMetadata.get("TYPE"))) {
				String fieldName = (String) argumentMetadata.get("NAME");
				String functionName = (String) argumentMetadata.get("FUNCTIONNAME");
				String varName = "FIELD_" + fieldName.toUpperCase();
				varsBuf.append(
						String.format("       %s %s;\n", new Object[] { varName, argumentMetadata.get("DATATYPE") }));
				buf.append(String.format("           %s := %s(P_IDSESSAO, I, '%s');\n",
						new Object[] { varName, functionName, fieldName }));
			}
		}

		buf.append(
				"\n\n\n-- <ESCREVA SEU CÓDIGO AQUI (SERÁ EXECUTADO PARA CADA REGISTRO SELECIONADO)> --\n\n\n\n");
		buf.append("       END LOOP;\n");
		buf.append("\n");
		buf.append("\n\n\n-- <ESCREVA SEU CÓDIGO DE FINALIZAÇÃO AQUI> --\n\n\n\n");
		buf.append("END;\n");
		// The placeholder is replaced only after everything else is appended. With no arguments it
		// becomes an empty string, so the header runs straight into BEGIN.
		StringUtils.replaceString("${VARS}", varsBuf.toString(), buf);
		return buf.toString();
	}

	private String createSQLServerBtnStub(String procedureName, Collection<Map<String, String>> arguments,
			JdbcWrapper jdbc) throws Exception {
		StringBuffer varsBuf = new StringBuffer();
		StringBuffer buf = new StringBuffer();
		String userDB = jdbc.getDsDescriptor().getDatabaseUserName();
		buf.append(String.format("CREATE PROCEDURE \"%s\" (\n", new Object[] { procedureName }));
		buf.append("       @P_CODUSU INT,                -- Código do usuário logado\n");
		buf.append(
				"       @P_IDSESSAO VARCHAR(4000),    -- Identificador da execução. Serve para buscar informações dos parâmetros/campos da execução.\n");
		buf.append(
				"       @P_QTDLINHAS INT,             -- Informa a quantidade de registros selecionados no momento da execução.\n");
		buf.append(
				"       @P_MENSAGEM VARCHAR(4000) OUT -- Caso seja passada uma mensagem aqui, ela será exibida como uma informação ao usuário.\n");
		buf.append(") AS\n");
		// Each collected declaration ends with a comma, and the fixed "@I INT" line after ${VARS}
		// closes the DECLARE list. This keeps the list valid with zero or more arguments.
		buf.append("DECLARE\n");
		buf.append("${VARS}");
		buf.append("       @I INT\n");
		buf.append("BEGIN\n");
		buf.append("\n");
		buf.append(
				"       -- Os valores informados pelo formulário de parâmetros, podem ser obtidos com as funções:\n");
		buf.append("       --     ACT_INT_PARAM\n");
		buf.append("       --     ACT_DEC_PARAM\n");
		buf.append("       --     ACT_TXT_PARAM\n");
		buf.append("       --     ACT_DTA_PARAM\n");
		buf.append("       -- Estas funções recebem 2 argumentos:\n");
		buf.append("       --     ID DA SESSÃO - Identificador da execução (Obtido através de P_IDSESSAO))\n");
		buf.append("       --     NOME DO PARAMETRO - Determina qual parametro deve se deseja obter.\n");
		buf.append("\n");

		for (Map<String, String> argumentMetadata : arguments) {
			if ("PARAM".equals(argumentMetadata.get("TYPE"))) {
				String paramName = (String) argumentMetadata.get("NAME");
				String functionName = (String) argumentMetadata.get("FUNCTIONNAME");
				String varName = "PARAM_" + paramName.toUpperCase();
				// For example, an integer parameter qtd yields "@PARAM_QTD INT," in the
				// declarations and "SET @PARAM_QTD = owner.ACT_INT_PARAM(@P_IDSESSAO, 'qtd')" in
				// the body, where owner is the database user name.
				varsBuf.append(String.format("       @%s %s,\n", new Object[] { varName, argumentMetadata.get("DATATYPE") }));
				buf.append(String.format("       SET @%s = %s.%s(@P_IDSESSAO, '%s')\n",
						new Object[] { varName, userDB, functionName, paramName }));
			}
		}

		buf.append("\n");
		buf.append("       SET @I = 1 -- A variável \"I\" representa o registro corrente.\n");
		buf.append(
				"       WHILE @I <= @P_QTDLINHAS -- Este loop permite obter o valor de campos dos registros envolvidos na execução.\n");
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

		for (Map<String, String> argumentMetadata : arguments) {
			if ("FIELD".equals(argumentMetadata.get("TYPE"))) {
				String fieldName = (String) argumentMetadata.get("NAME");
				String functionName = (String) argumentMetadata.get("FUNCTIONNAME");
				String varName = "FIELD_" + fieldName.toUpperCase();
				varsBuf.append(String.format("       @%s %s,\n", new Object[] { varName, argumentMetadata.get("DATATYPE") }));
				buf.append(String.format("           SET @%s = %s.%s(@P_IDSESSAO, @I, '%s')\n",
						new Object[] { varName, userDB, functionName, fieldName }));
			}
		}

		buf.append(
				"\n\n\n-- <ESCREVA SEU CÓDIGO AQUI (SERÁ EXECUTADO PARA CADA REGISTRO SELECIONADO)> --\n\n\n\n");
		buf.append("           SET @I = @I + 1\n");
		buf.append("       END\n");
		buf.append("\n");
		buf.append("\n\n\n-- <ESCREVA SEU CÓDIGO DE FINALIZAÇÃO AQUI> --\n\n\n\n");
		buf.append("END\n");
		StringUtils.replaceString("${VARS}", varsBuf.toString(), buf);
		return buf.toString();
	}
}
