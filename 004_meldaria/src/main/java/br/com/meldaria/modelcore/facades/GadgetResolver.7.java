package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Text;

public class GadgetResolver {
    private Element gadgetElem;
    private String gadgetTitle;
    private Map selectINParamsDatasources = new HashMap();
    private Map multiListPromptParams;
    private Map resolvedPromptParams;
    private Map resolvedOnClickParams;
    private Map resolvedDetailParams;
    private Map resolvedLocalVars;
    private String thisSessionID;
    private static Pattern REGEX_COMMENT_IN_CLAUSE_BLOCK = Pattern.compile("\\/\\*inCollection\\*\\/\\s*(.*?)\\s*\\/\\*inCollection\\*\\/", 42);
    private static Pattern REGEX_IN_OR_NOT_IN_CLAUSE_BLOCK = Pattern.compile("(?:(?:not\\s+)?in\\s+(:\\S+[^\\s+|\\W]))", 42);
    private static Pattern REGEX_LIST = Pattern.compile("@lista\\(([0-9,-A-Z]+)\\)", 2);

    private void injectEnvParametersOnSQL(NativeSql sql) throws Exception {
        boolean canUseSelectINAuxTable = this.hasSelectINTableOnDatabase(sql);
        Map<String, List<String>> paramsToAuxTable = new HashMap();
        Iterator localVarIterator = this.resolvedLocalVars.entrySet().iterator();

        Map.Entry item;
        while(localVarIterator.hasNext()) {
            item = (Map.Entry)localVarIterator.next();
            sql.setNamedParameter((String)item.getKey(), item.getValue());
            this.replaceLiteralParams(sql, item.getKey().toString(), item.getValue());
        }

        Iterator promptIterator = this.resolvedPromptParams.entrySet().iterator();

        while(promptIterator.hasNext()) {
            item = (Map.Entry)promptIterator.next();
            Object valueParam = item.getValue();
            String typeParam = "";
            if (this.resolvedPromptParams.containsKey(item.getKey().toString() + "_TYPE")) {
                typeParam = this.resolvedPromptParams.get(item.getKey().toString() + "_TYPE").toString();
            }

            if (valueParam instanceof Timestamp && !"datetime".equalsIgnoreCase(typeParam)) {
                valueParam = new TimeUtils.OnlyDate(((Timestamp)valueParam).getTime());
            }

            // A value written as @lista(...) is handled as a list even if the parameter is not a multi-list
            boolean listaForcada = false;
            if (valueParam != null && valueParam instanceof String) {
                Matcher mRegexLista = REGEX_LIST.matcher(valueParam.toString());
                if (mRegexLista.find()) {
                    valueParam = mRegexLista.group(1);
                    listaForcada = true;
                }
            }

            if (!this.multiListPromptParams.containsKey(item.getKey()) && !listaForcada) {
                sql.setNamedParameter((String)item.getKey(), valueParam);
            } else {
                List<String> listaParams = Arrays.asList(valueParam.toString().split(","));
                boolean isSqlType = "sql".equalsIgnoreCase((String)this.multiListPromptParams.get(item.getKey()));
                Matcher matcherCommentBlock;
                String msgErro;
                if (Boolean.getBoolean("dashboard.multilist.select_in") && canUseSelectINAuxTable && isSqlType && this.isAnIntegerList(listaParams)) {
                    paramsToAuxTable.put(item.getKey().toString(), listaParams);
                    this.injectSelectINOnAuxTable(sql, (String)item.getKey());
                } else if (listaParams.size() < 1000) {
                    StringBuffer inRightPart = new StringBuffer();
                    inRightPart.append("(").append(valueParam).append(")");
                    StringUtils.replaceString(":" + item.getKey(), inRightPart.toString(), sql.getSqlBuf(), true);
                } else {
                    // Large lists: the IN clause marked by /*inCollection*/ is rebuilt from the values
                    matcherCommentBlock = REGEX_COMMENT_IN_CLAUSE_BLOCK.matcher(sql.getSqlBuf().toString().trim());

                    boolean foundBlockComment = false;
                    while(matcherCommentBlock.find()) {
                        foundBlockComment = true;
                        String currentInClouseOriginal = matcherCommentBlock.group().trim();
                        if (currentInClouseOriginal.contains(item.getKey().toString())) {
                            StringBuffer currentInClouse = new StringBuffer(currentInClouseOriginal);
                            StringUtils.replaceString("/*inCollection*/", "", currentInClouse, true);
                            if (currentInClouse.toString().startsWith("(") && currentInClouse.toString().endsWith(")")) {
                                currentInClouse = new StringBuffer(currentInClouse.toString().replace("(", "").replace(")", "").trim());
                            }

                            Matcher matchInOrNotInClause = REGEX_IN_OR_NOT_IN_CLAUSE_BLOCK.matcher(currentInClouse);
                            if (matchInOrNotInClause.find()) {
                                String expressionAfterInOrNotInClause = matchInOrNotInClause.group().trim();
                                String expressionBeforeIn = currentInClouse.substring(0, currentInClouse.indexOf(expressionAfterInOrNotInClause)).trim();

                                String inClause;
                                if (expressionAfterInOrNotInClause.matches(".*(\\bNOT\\b\\s+IN).*")) {
                                    inClause = SQLUtils.buildNOTINClauseByValues(expressionBeforeIn, listaParams);
                                } else {
                                    inClause = SQLUtils.buildINClauseByValues(expressionBeforeIn, listaParams);
                                }

                                StringUtils.replaceString(currentInClouseOriginal, inClause, sql.getSqlBuf(), true);
                                continue;
                            }

                            msgErro = "Não foi encontrado o operador de banco de dados (IN ou NOT IN) dentro do parâmetro do MULTILIST: " + item.getKey() + ".";
                            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E06003", new Exception(msgErro));
                        }
                    }

                    if (!foundBlockComment) {
                        msgErro = "Não foi possível executar a query devido a não encontrar a expressão /*inCollection*/ junto ao parâmetro do tipo MULTILIST: " + item.getKey() + ". Consulte o nosso HELP para corrigir esse erro.";
                        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E06003", new Exception(msgErro));
                    }

                    StringBuffer inRightPart = new StringBuffer();
                    inRightPart.append("(").append(valueParam).append(")");
                    StringUtils.replaceString(":" + item.getKey(), inRightPart.toString(), sql.getSqlBuf(), true);
                }
            }

            this.replaceLiteralParams(sql, item.getKey().toString(), valueParam);
        }

        if (canUseSelectINAuxTable && !paramsToAuxTable.isEmpty()) {
            this.prepareSelectINAuxTable(sql, paramsToAuxTable);
        }

        Iterator onClickIterator = this.resolvedOnClickParams.entrySet().iterator();

        while(onClickIterator.hasNext()) {
            item = (Map.Entry)onClickIterator.next();
            sql.setNamedParameter((String)item.getKey(), item.getValue());
            this.replaceLiteralParams(sql, item.getKey().toString(), item.getValue());
        }

        Iterator detailIterator = this.resolvedDetailParams.entrySet().iterator();

        while(detailIterator.hasNext()) {
            item = (Map.Entry)detailIterator.next();
            sql.setNamedParameter((String)item.getKey(), item.getValue());
            this.replaceLiteralParams(sql, item.getKey().toString(), item.getValue());
        }

    }

    private boolean hasSelectINTableOnDatabase(NativeSql sql) throws Exception {
        Statement stm = null;

        boolean tableExists;
        try {
            JdbcWrapper _jdbc = sql.getConn();
            _jdbc.openSession();
            stm = _jdbc.getConnection().createStatement();

            try {
                stm.execute("SELECT COUNT(1) FROM EXECMULTILIST");
                tableExists = true;
            } catch (SQLException e) {
                System.out.println(e.getMessage());
                return false;
            }
        } finally {
            JdbcUtils.closeStatement(stm);
        }

        return tableExists;
    }

    private void prepareSelectINAuxTable(NativeSql sql, Map<String, List<String>> paramsToAuxTable) throws Exception {
        NativeSql sqlInsertValues = null;
        String url = sql.getConn().getConnection().getMetaData().getURL();
        String schema = sql.getConn().getConnection().getMetaData().getUserName();
        String targetDSUrl = url;
        if (StringUtils.isNotEmpty(schema)) {
            targetDSUrl = url + ":" + schema;
        }

        if (this.selectINParamsDatasources.containsKey(targetDSUrl)) {
            return;
        }

        try {
            sqlInsertValues = new NativeSql(sql.getConn());
            sqlInsertValues.setBatchUpdateSize(500);
            sqlInsertValues.setReuseStatements(true);
            sqlInsertValues.appendSql(" INSERT INTO EXECMULTILIST ");
            sqlInsertValues.appendSql(" (IDSESSAO, SEQUENCIA, NOMEPARAM, VALORINT) ");
            sqlInsertValues.appendSql(" VALUES (:IDS, :SEQ, :PARAM, :VAL) ");
            Pattern p = Pattern.compile("['\"]");

            for (Map.Entry<String, List<String>> entry : paramsToAuxTable.entrySet()) {
                String paramName = entry.getKey();
                List<String> lstParamValues = entry.getValue();
                int i = 1;

                for (String item : lstParamValues) {
                    Matcher m = p.matcher(item);
                    item = m.replaceAll("").trim();
                    sqlInsertValues.setNamedParameter("IDS", this.thisSessionID);
                    sqlInsertValues.setNamedParameter("SEQ", i);
                    sqlInsertValues.setNamedParameter("PARAM", paramName);
                    sqlInsertValues.setNamedParameter("VAL", Integer.parseInt(item));
                    sqlInsertValues.addBatch();
                    i++;
                }
            }

            sqlInsertValues.flushBatchTail();
            this.selectINParamsDatasources.put(targetDSUrl, sql.getConn());
        } finally {
            NativeSql.releaseResources(sqlInsertValues);
        }

    }

    private boolean isAnIntegerList(List<String> listaParams) {
        for (String item : listaParams) {
            item = item.replaceAll("['\"]", "");

            try {
                Integer.parseInt(item.trim());
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return true;
    }

    private void injectSelectINOnAuxTable(NativeSql sql, String key) throws Exception {
        String toReplace = ":" + key;
        StringBuffer buf = new StringBuffer();
        buf.append("(SELECT VALORINT FROM EXECMULTILIST WHERE IDSESSAO = '").append(this.thisSessionID).append("' AND NOMEPARAM = '").append(key).append("')");
        StringUtils.replaceString(toReplace, buf.toString(), sql.getSqlBuf(), true);
    }

    public static String convertMaskNumberFlexToJava(String mask) {
        String[] patterns;
        if (StringUtils.getEmptyAsNull(mask) != null) {
            mask = mask.replace(".", "/").replace(",", ".").replace("/", ",");
            if (mask.indexOf("n") > -1) {
                patterns = mask.split(";");
                if (patterns.length > 0) {
                    mask = mask.replace("n", patterns[0]);
                }
            }
        }

        return mask;
    }

    public static String convertMaskDateFlexToJava(String mask) {
        if (StringUtils.getEmptyAsNull(mask) != null) {
            mask = mask.replace("D", "d").replace("Y", "y").replace("N", "m").replace("S", "s").replace("A", "a").replace("H", "k").replace("L", "h");
        }

        return mask;
    }

    private void processOnClickParameters(Element reqElement, Element level, String levelPath) throws Exception {
        this.resolvedOnClickParams = new HashMap();
        levelPath = StringUtils.getEmptyAsNull(levelPath);
        if (levelPath == null) {
            return;
        }

        Element incomingOnClickParamsElem = reqElement.getChild("onclick-parameters");
        Map incomingOnClickParams = new HashMap();
        if (incomingOnClickParamsElem != null) {
            Iterator ite = incomingOnClickParamsElem.getChildren().iterator();

            while(ite.hasNext()) {
                Element incomingOnClickParamElem = (Element)ite.next();
                String paramID = incomingOnClickParamElem.getAttributeValue("id");
                String paramValue = StringUtils.getEmptyAsNull(incomingOnClickParamElem.getTextTrim());
                if (paramValue == null && incomingOnClickParamElem.getAttribute("value") != null) {
                    paramValue = StringUtils.getEmptyAsNull(incomingOnClickParamElem.getAttributeValue("value"));
                }

                incomingOnClickParams.put(paramID, paramValue);
            }
        }

        StringTokenizer tok = new StringTokenizer(levelPath, ";");

        Stack levelStack = new Stack();
        while(tok.hasMoreTokens()) {
            levelStack.push(tok.nextToken().trim());
        }

        if (levelStack.size() < 2) {
            return;
        }

        // Walks the path from the last level back, resolving each origin -> destination step
        String destID = null;
        String origID = null;
        boolean primeira = true;

        while(!levelStack.isEmpty()) {
            if (primeira) {
                destID = (String)levelStack.pop();
                primeira = false;
            } else {
                destID = origID;
            }

            if (levelStack.isEmpty()) {
                break;
            }

            origID = (String)levelStack.pop();
            final String finalDestID = destID;
            final String finalOrigID = origID;
            Element destLevelElem = XMLUtils.SimpleXPath.selectSingleNode(this.gadgetElem, "//level", new XMLUtils.SimpleXPath.Filter() {
                public boolean accept(Element elem) {
                    String id = XMLUtils.getAttributeAsString(elem, "id");
                    return id != null && id.equals(finalDestID);
                }
            });
            Element onClickElem = XMLUtils.SimpleXPath.selectSingleNode(this.gadgetElem, "//level//on-click", new XMLUtils.SimpleXPath.Filter() {
                public boolean accept(Element elem) {
                    if ("level".equalsIgnoreCase(elem.getName())) {
                        String id = XMLUtils.getAttributeAsString(elem, "id");
                        return id != null && id.equals(finalOrigID);
                    } else if ("on-click".equalsIgnoreCase(elem.getName())) {
                        String navigateTo = XMLUtils.getAttributeAsString(elem, "navigate-to");
                        return navigateTo != null && navigateTo.equals(finalDestID);
                    } else {
                        return false;
                    }
                }
            });
            if (onClickElem == null && destLevelElem != null) {
                Element origLevelElem = XMLUtils.SimpleXPath.selectSingleNode(this.gadgetElem, "//level", new XMLUtils.SimpleXPath.Filter() {
                    public boolean accept(Element elem) {
                        String id = XMLUtils.getAttributeAsString(elem, "id");
                        return id != null && id.equals(finalOrigID);
                    }
                });
                if (this.containsHtml5Component(origLevelElem.getChildren("container"))) {
                    onClickElem = this.buildNavigateToHtml5Component(incomingOnClickParamsElem, origID, destLevelElem);
                }
            }

            String msgErro;
            if (onClickElem == null || destLevelElem == null) {
                msgErro = "Não foi encontrado o relacionamento entre níveis: " + origID + " -> " + destID + "[path: " + levelPath + "]";
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05335", new Exception(msgErro));
            } else {
                Map<String, String> destLevelArguments = new HashMap();
                Element argumentsElem = destLevelElem.getChild("args");
                if (argumentsElem != null) {
                    List arguments = argumentsElem.getChildren("arg");
                    Iterator ite = arguments.iterator();

                    while(ite.hasNext()) {
                        Element arg = (Element)ite.next();
                        String id = arg.getAttributeValue("id");
                        String type = arg.getAttributeValue("type");
                        destLevelArguments.put(id, type);
                    }
                }

                List params = onClickElem.getChildren("param");
                Iterator ite = params.iterator();

                while(ite.hasNext()) {
                    Element param = (Element)ite.next();
                    String id = param.getAttributeValue("id");
                    if (!destLevelArguments.containsKey(id)) {
                        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05336", new Exception("Erro interno: parametro de on-click '" + id + "' não foi definido como argumento no level '" + destID + "' para o gadget " + this.gadgetTitle + ". path=" + origID + " -> " + destID));
                    }

                    if (!this.resolvedOnClickParams.containsKey(id)) {
                        if (incomingOnClickParams.containsKey(id)) {
                            this.resolvedOnClickParams.put(id, this.convertParamValue(incomingOnClickParams.get(id), id, destLevelArguments.get(id), null));
                            this.resolvedOnClickParams.put(id + "_TYPE", destLevelArguments.get(id));
                        } else {
                            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05337", new Exception("Erro interno: parametro de on-click '" + id + "' faltando para o gadget " + this.gadgetTitle + ". path=" + origID + " -> " + destID));
                        }
                    }
                }
            }
        }
    }

    private boolean containsHtml5Component(List listContainer) {
        Iterator ite = listContainer.listIterator();

        Element dataUI;
        do {
            if (!ite.hasNext()) {
                return false;
            }

            dataUI = (Element)ite.next();
            if (dataUI.getName().equals("html5component") || dataUI.getChildren("html5component").size() > 0 || dataUI.getName().equals("ireportcomponent") || dataUI.getChildren("ireportcomponent").size() > 0) {
                return true;
            }
        } while(dataUI.getChildren("container").size() <= 0 || !this.containsHtml5Component(dataUI.getChildren("container")));

        return true;
    }

    private Element buildNavigateToHtml5Component(Element incomingOnClickParamsElem, String origID, Element destLevelElem) {
        Element onClickElem = null;
        onClickElem = new Element("on-click");
        Element levelContainer = destLevelElem.getChild("container");
        Iterator containersItr = levelContainer.getChildren("container").iterator();

        // Only the first container holding an html5/ireport component supplies the parameters
        while(containersItr.hasNext()) {
            Element containerObjEl = (Element)containersItr.next();
            if (containerObjEl.getChild("html5component") == null && containerObjEl.getChild("ireportcomponent") == null) {
                continue;
            }

            Iterator incomingOnClickParamsElemIter = incomingOnClickParamsElem.getChildren("parameter").iterator();

            while(incomingOnClickParamsElemIter.hasNext()) {
                Element childElement = (Element)incomingOnClickParamsElemIter.next();
                boolean existChild = false;
                if (destLevelElem.getChild("args") == null) {
                    return onClickElem;
                }

                Iterator destLevelElemIter = destLevelElem.getChild("args").getChildren().iterator();

                while(destLevelElemIter.hasNext()) {
                    Element destChildElement = (Element)destLevelElemIter.next();
                    if (destChildElement.getAttribute("id").getValue().equals(childElement.getAttribute("id").getValue())) {
                        existChild = true;
                        break;
                    }
                }

                if (existChild) {
                    Element param = new Element("param");
                    Iterator attributesIter = childElement.getAttributes().iterator();

                    while(attributesIter.hasNext()) {
                        Object childElementAttribute = attributesIter.next();
                        Attribute attribute = (Attribute)childElementAttribute;
                        param.setAttribute(attribute.getName(), attribute.getValue());
                    }

                    Iterator contentIter = childElement.getContent().iterator();

                    while(contentIter.hasNext()) {
                        Object childElementContent = contentIter.next();
                        Text content = new Text(((Text)childElementContent).getText());
                        param.setContent(content);
                    }

                    onClickElem.addContent(param);
                }
            }

            break;
        }

        return onClickElem;
    }

}
