package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import org.jdom.Element;

public class GadgetResolver {

	private Element gadgetElem;
	private JdbcWrapper jdbc;
	private String gadgetTitle;
	/**
	 * This formatter is shared by every conversion and re-patterned before each use.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat();
	/**
	 * Maps a multilist parameter id to its listType, which may be null.
	 */
	private Map multiListPromptParams;
	
	private Map resolvedPromptParams;
	/**
	 * Each key has an id_TYPE entry next to it that holds the arg type.
	 */
	private Map resolvedDetailParams;
	
    private static String DEFAULT_MASK_ddMMyyyy = "dd/MM/yyyy";
    private static String DEFAULT_MASK_ddMMyyyyHHmmss = "dd/MM/yyyy HH:mm:ss";

	private interface ParameterReplacer {
		String onParameter(final String paramPath, final String attrPath) throws Exception;
	}
	
	private void processPromptParameters(final Element reqElement) throws Exception{
		resolvedPromptParams = new HashMap();
		multiListPromptParams = new HashMap();
		final Element declaredPromptParameters = gadgetElem.getChild("prompt-parameters");
		if (declaredPromptParameters != null){
			final Element incomingParamsElem = reqElement.getChild("prompt-parameters");
			final Map incomingParams = new HashMap();
			if (incomingParamsElem != null){
				Iterator ite = incomingParamsElem.getChildren().iterator();
				while(ite.hasNext()) {
					final Element incomingParamElem = (Element)ite.next();
					final String paramID = incomingParamElem.getAttributeValue("id");
					String paramValue = StringUtils.getEmptyAsNull(incomingParamElem.getTextTrim());
					// Element text wins over the "value" attribute. Blank values are dropped, so a
					// blank required parameter fails like a missing one.
					if (paramValue == null && incomingParamElem.getAttribute("value") != null) {
						paramValue = StringUtils.getEmptyAsNull(incomingParamElem.getAttributeValue("value"));
					}
					if (paramValue != null) {
						incomingParams.put(paramID, paramValue);
					}
				}					
			}
			
			final String[] paramsSufixes = new String[]{ "", ".INI", ".FIN" };
			Iterator ite = declaredPromptParameters.getChildren().iterator();
			while (ite.hasNext()){
				final Element declaredParamElem = (Element)ite.next();
				final boolean isRequired = Boolean.valueOf(declaredParamElem.getAttributeValue("required", "false")).booleanValue();
				final String id = XMLUtils.getRequiredAttributeAsString(declaredParamElem, "id");
				final String metadata = XMLUtils.getRequiredAttributeAsString(declaredParamElem, "metadata");
			    String listType = null;
                // listType is kept only for multilist metadata that has a non-empty listType
                // attribute. In every other case it stays null.
                if (metadata.toLowerCase().startsWith("multilist")
                        && StringUtils.isNotEmpty(XMLUtils.getAttributeAsString(declaredParamElem, "listType"))) {
                listType = XMLUtils.getAttributeAsString(declaredParamElem, "listType");
                }					

				final boolean isDatePeriod = "datePeriod".equalsIgnoreCase(metadata);
				// A datePeriod parameter is never looked up by its bare id, only as id.INI and
				// id.FIN. Every other type stops after the bare id because of the break below.
				for (int i=(isDatePeriod? 1 : 0); i<paramsSufixes.length; i++){

					final String searchID = id + paramsSufixes[i]; 
					Object value = null;
					if (incomingParams.containsKey(searchID)){
						value = convertParamValue(incomingParams.get(searchID), searchID, metadata,listType);
					}
					else
					{
						if (isRequired)
						{
                    		throw (Exception)SKError.registry(TSLevel.ERROR, 
                    				"CORE_E05338", new Exception("Erro interno: Parametro requerido '" + searchID + "' faltando para o gadget '" + gadgetTitle + "'."));
						}
					}
					// Optional parameters that were not sent are still stored, with a null value,
					// so the key always exists for every declared id.
					resolvedPromptParams.put(searchID, value);

					resolvedPromptParams.put(searchID+"_TYPE", metadata.toUpperCase());

					if (!isDatePeriod){
						break;
					}
				}
			}
		}
		
		AuthenticationInfo authInfo = (AuthenticationInfo)ServiceContext.getCurrent().getAutentication();
		DateFormat hojeDf = new SimpleDateFormat("dd/MM/yyyy");
		DateFormat inicioMesDf = new SimpleDateFormat("'01'/MM/yyyy");
		Date curDate = new Date(); 

		resolvedPromptParams.put("CODUSU_LOG", authInfo.getUserID());                              
		resolvedPromptParams.put("CODGRU_LOG", authInfo.getGroupID());  
		resolvedPromptParams.put("CODPARC_B2B", authInfo.getCodParc());
		resolvedPromptParams.put("CODVEN_LOG", ComercialUtils.getVendedorUsuLogado(authInfo.getUserID()));
		// Formatting and then reparsing with a day-only mask drops the time of day, which leaves
		// midnight of today in the default time zone.
		resolvedPromptParams.put("HOJE", new Timestamp(hojeDf.parse(hojeDf.format(curDate)).getTime()));
		resolvedPromptParams.put("AGORA", new Timestamp(System.currentTimeMillis())); 
		// The quoted '01' replaces the day of the current date, so parsing gives midnight on the
		// first day of this month.
		resolvedPromptParams.put("INICIO_MES", new Timestamp(hojeDf.parse(inicioMesDf.format(curDate)).getTime())); // primeiro dia do mes
	}
	
	/**
	 * Searches nested containers recursively. An ireportcomponent counts the same as an
	 * html5component.
	 */
	private boolean hasHtml5Component(final Element container){
		for (Object obj : container.getChildren()) {
			final Element child = (Element)obj;
			if ("container".equals(child.getName())){
				if(hasHtml5Component(child)){
					return true;
				}
			}else if ("html5component".equals(child.getName()) || "ireportcomponent".equals(child.getName())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the request has no refresh-details and none can be built from
	 * onclick-parameters.
	 */
	private Set<String> processDetails(final Element reqElem, final Element level) throws Exception{
		resolvedDetailParams = new HashMap();
		Set<String> detailIds = null;
		Element incomingDetailElem = reqElem.getChild("refresh-details");
		boolean hasHtml5Component = false;
		// Altera para atualizar os gráficos que são filhos de um container quando o mesmo possuir click
		if(incomingDetailElem != null){//se já há detalhes, usa ele
			hasHtml5Component = hasHtml5Component(level);
		}else if(incomingDetailElem == null && reqElem.getChild("onclick-parameters") != null && reqElem.getChild(
		"onclick-parameters").getContentSize() > 0 && level.getChild("args") != null){//senão, monta os detalhes a partir dos parâmetros do on-click
		
			hasHtml5Component = false;
			for(Object obj : reqElem.getChild("onclick-parameters").getChildren()){//Verifica se existe parâmetro hasHtml5Component no on-click
				final Element child = (Element)obj;	
				if (child.getAttributeValue("id").equals("hasHtml5Component")){
					hasHtml5Component = true;
				}
			}
				
			// With no container child, the level's own children are searched for components.
			if (level.getChild("container") == null){//se não há container
				if (hasHtml5Component||(level.getChildren() != null && hasHtml5Component(level))){//verificar se existe componentes gráficos em vez de container como pai
					hasHtml5Component = true;
					incomingDetailElem = buildRefreshDetails(level.getChildren(), reqElem.getChild("onclick-parameters"), level.getChild("args").getChildren());
				}
			}else if (hasHtml5Component || (level.getChild("container").getChildren() != null && hasHtml5Component(level.getChild("container")))){
				hasHtml5Component = true;
				incomingDetailElem = buildRefreshDetails(level.getChild("container").getChildren(), reqElem.getChild("onclick-parameters"), level.getChild("args").getChildren());
			}
		}
		if (incomingDetailElem != null){
			
			final String masterId = XMLUtils.getRequiredAttributeAsString(incomingDetailElem, "master");
			final String uiListIds = XMLUtils.getRequiredAttributeAsString(incomingDetailElem, "ui-list");
			
			final Map incomingDetailParams = new HashMap();
			Iterator ite = incomingDetailElem.getChildren().iterator();
			while (ite.hasNext()) {
				final Element incomingDetailParamElem = (Element)ite.next();
				final String paramID = incomingDetailParamElem.getAttributeValue("id");
				final String paramValue = StringUtils.getEmptyAsNull(incomingDetailParamElem.getTextTrim());
				incomingDetailParams.put(paramID, paramValue);
			}
			// Takes the first element that is either named refresh-details or has the master id.
			// The result may be the master element itself rather than its refresh-details.
			Element refreshDetailElem = XMLUtils.SimpleXPath.
				selectSingleNode(gadgetElem, "//*//refresh-details", new XMLUtils.SimpleXPath.Filter(){
					public boolean accept(final Element elem) {
						if ("refresh-details".equals(elem.getName())){
							return true;
						}
						final String id = XMLUtils.getAttributeAsString(elem, "id");
						return id != null && id.equals(masterId);
					}
				});
			// When the gadget declares nothing, a declaration is built from the incoming parameter
			// ids, so every incoming parameter becomes a required detail parameter.
			if (refreshDetailElem == null && incomingDetailElem.getContent().size() > 0) {
				Element refreshDetailsElement = new Element("refresh-details");
				Collection<Element> collection = new ArrayList<>(); 
				Iterator ite1 = incomingDetailElem.getContent().iterator();
				while (ite1.hasNext()) {
					Element param = (Element) ite1.next();
					Element argument = new Element("param"); 
					argument.setAttribute("id", param.getAttributeValue("id"));
					collection.add(argument);
				}
				refreshDetailsElement.setContent(collection);
				refreshDetailElem = refreshDetailsElement;
			}
			final boolean autoRefresh = "true".equals(incomingDetailElem.getAttributeValue("auto-refresh"));
			// With auto-refresh, a missing master is tolerated and no detail parameters are
			// checked.
			if (!autoRefresh && refreshDetailElem == null) {
	       		throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E05339",
	       				new Exception("Não foi encontrado o elemento master : " + masterId));
	       	}
	
			final Set<String> detailParams = new HashSet();
			if (refreshDetailElem != null) {
				final List params = refreshDetailElem.getChildren("param");
				ite = params.iterator();
				while(ite.hasNext()) {
					final Element param = (Element)ite.next();
					detailParams.add(param.getAttributeValue("id"));
				}
			}
			// Either ';' or ',' separates ids, and runs of them yield no empty tokens. That is how
			// the ";," joiner from buildRefreshDetails splits cleanly.
			final StringTokenizer tokenizer = new StringTokenizer(uiListIds, ";,");
			detailIds = new HashSet();
			while(tokenizer.hasMoreTokens()) {
				final String detailUiId = tokenizer.nextToken();
				detailIds.add(detailUiId);
				final Element detailUiElem = XMLUtils.SimpleXPath.selectSingleNode(gadgetElem, "//*", new XMLUtils.SimpleXPath.Filter(){
					public boolean accept(final Element elem) {
						final String id = XMLUtils.getAttributeAsString(elem, "id");
						return (id != null && id.equals(detailUiId));
					}
				});
				if (detailUiElem == null) {
		       		throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05340",
		       				new Exception("Não foi encontrado o elemento detail : " + detailUiId));
		       	}
				final Map<String, String> detailUiArguments = new HashMap();
				Element argumentsElem = null;
				// The html5 args are the level args plus any incoming parameter not among them,
				// typed as text.
				if(hasHtml5Component && incomingDetailElem.getChildren("parameter").size() > 0 && level.getChild("args") != null){//Com html5component não é consistente a tag arg, então mantém a do onclick
                    Collection<Element> collection = new ArrayList<>();
                    List<String> parameters = new ArrayList<>();
                    for (Object iteLevelArg : level.getChild("args").getChildren()) {
                        final Element argument = (Element) iteLevelArg; 
                        String idLevelArgValue = argument.getAttributeValue("id");
                        parameters.add(idLevelArgValue);
                        Element arg = new Element("arg");
                        arg.setAttribute("id", idLevelArgValue);
                        arg.setAttribute("type", argument.getAttributeValue("type"));
                        collection.add(arg);
                    }
                    for (Object iteIncomingArg : incomingDetailElem.getChildren("parameter")) {
                        String idIncomingArgValue = ((Element) iteIncomingArg).getAttributeValue("id");
                        if(!parameters.contains(idIncomingArgValue)){
                            Element arg = new Element("arg");
                            arg.setAttribute("id", idIncomingArgValue);
                            arg.setAttribute("type", "text");
                            collection.add(arg);
                        }
                    }
                    argumentsElem = new Element("args").addContent(collection);
                }else{
                    argumentsElem = detailUiElem.getChild("args");
                }
								
				// The id is already in detailIds, so an auto-refresh detail without args is still
				// refreshed, just unchecked.
				if(autoRefresh && argumentsElem == null) continue;
				
				if (argumentsElem != null) {
					final List arguments = argumentsElem.getChildren("arg");
					ite = arguments.iterator();
					while(ite.hasNext()) {
						final Element arg = (Element)ite.next();
						final String id = arg.getAttributeValue("id");
						String type = arg.getAttributeValue("type");
						detailUiArguments.put(id, type);
					}
				}
					
				ite = detailParams.iterator();
				while(ite.hasNext()) {
					final String id = (String)ite.next();
					// Every detail parameter must be declared as an arg on each listed detail, not
					// just on one of them.
					if (!detailUiArguments.containsKey(id)) {
			       		throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05341",
			       				new Exception("Erro interno: parâmetro de refresh-detail '" + 
			        	                	id + "' não foi definido como argumento no detail '" + 
			        	                	detailUiId + "' para o gadget " + gadgetTitle + "."));
					}
					// The first detail to resolve a parameter fixes its value and type. Later
					// details with a different arg type do not convert it again.
					if (resolvedDetailParams.containsKey(id)){
						continue;
					}
					if (incomingDetailParams.containsKey(id)) {
						resolvedDetailParams.put(id, convertParamValue(incomingDetailParams.get(id), 
								id, detailUiArguments.get(id), null));
						resolvedDetailParams.put(id+"_TYPE", detailUiArguments.get(id));
					}else{
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05342",
			       				new Exception("Erro interno: parâmetro de refresh-detail '" + 
			        	                	id + "' faltando para o gadget " + gadgetTitle + "."));
					}
				}
			}
		}
		return detailIds;
	}
	
	/**
	 * Builds a synthetic refresh-details element from the components under a clicked level. The
	 * last component with an id becomes the master. Nested containers add only their ui-list, not
	 * their parameters.
	 */
	private Element buildRefreshDetails(List<Element> listContainer, Element onClickParams, List levelArguments) {
		Element incomingDetailElem = new Element("refresh-details");
		StringBuilder uiList = new StringBuilder("");
		for (Element element : listContainer) {
			Element detail = null;
			if ("container".equals(element.getName())) {//se for container
				for (Object child : element.getChildren()) {
					Element childElement = (Element) child;
					if ("container".equals(childElement.getName())) {//se filho de filho for container navega novamente
						detail = buildRefreshDetails(childElement.getChildren(), onClickParams, levelArguments);
						String uiListChild = detail.getAttributeValue("ui-list");
						// Each id is followed by ";,". For ids A and B this gives "A;,B;,", and
						// the final two characters are cut below, leaving "A;,B".
						uiList.append(uiListChild+";,");
						detail = null;
					}else if(child.toString().contains("Text")){
						continue;
					}else{//quando achar qualquer outro objeto use ele se não abandone a verificação
						detail = (Element) child;
						// Only the first non-container child of a container is used as its detail.
						break;
					}
				}
			}else{
				detail = element;
			}
			if(detail != null && detail.getAttribute("id")!= null){//insere todos filhos do objetos do container para ui-list
				uiList.append(detail.getAttribute("id").getValue() + ";,");
				incomingDetailElem.setAttribute("master", detail.getAttribute("id").getValue());
				Collection<Element> collection = new ArrayList<>();
				for (int i = 0; i < onClickParams.getContentSize(); i++) {
					Element param = (Element) onClickParams.getContent().get(i);
					Element argument = new Element("parameter");
					argument.setAttribute("id", param.getAttributeValue("id"));
					argument.setText(param.getText());
					Iterator argIte = levelArguments.iterator();
					while (argIte.hasNext()) {
						Element arg = (Element) argIte.next();
						// Only on-click parameters whose id matches a level arg are copied.
						if(arg.getAttributeValue("id").equals(argument.getAttributeValue("id"))){
							collection.add(argument);
						  	break;
						}
					}
				}
				incomingDetailElem.addContent(collection);
			}
		}
		// Returns null when no on-click parameter matched a level arg, even if ids were collected.
		if(incomingDetailElem.getContentSize() > 0){
			incomingDetailElem.setAttribute("ui-list", uiList.substring(0, uiList.length()-2));
			return incomingDetailElem;
		}
		return null;
	}
	
	/**
	 * Gives an Integer only for dialect 1 with metadata that is a substring of "integer".
	 * Otherwise it gives a BigDecimal, and always a BigDecimal when jdbc is null.
	 */
	private Object getParamValue(final String value, final String metadata){
		try {
			if (jdbc != null) { 
				if (jdbc.getDialect() == 1 && "integer".indexOf(metadata) > -1) {
					return Integer.valueOf(value);
				} else {
					return BigDecimalUtil.valueOf(value);
				}
				
			}
		} catch(Exception e){
			// This result is discarded. The call on the next line repeats the conversion, so a
			// NumberFormatException reaches the caller.
			BigDecimalUtil.valueOf(value);
		}
		return BigDecimalUtil.valueOf(value);
	}
	
	private Object convertParamValue(final Object value, final String id, String metadata, String listType)
			throws Exception {
		// An empty string is handled like null.
		final String valueAsString = value == null ? null : StringUtils.getEmptyAsNull(value.toString());
		metadata = metadata.toLowerCase();

		boolean isMultiList = metadata.startsWith("multilist");
		
		if (isMultiList) {
			// A multilist id is recorded even when its value is null.
			multiListPromptParams.put(id, listType);
		}
		if (valueAsString == null) {
			return null;
		}
		try {
			// For list types, the text after the first colon becomes the type, so
			// "multilist:integer" becomes "integer". Without a colon the whole string is kept.
			if (metadata.indexOf("list") > -1) {
				metadata = metadata.substring(metadata.indexOf(":") + 1);
			}
            // This is a substring test, so "integer", "decimal", "number" and "decimal-number" all
            // match.
            if (metadata.startsWith("entity") || "integer-decimal-number".indexOf(metadata) > -1) {
				try {
					// Multilist values are returned as the raw string and are never parsed as
					// numbers.
					if (isMultiList) {
						return valueAsString;
					}
					return getParamValue(valueAsString, metadata);
				} catch (NumberFormatException e) {
				}
				// A value that is not numeric falls back to the raw string instead of failing.
				return valueAsString;
			} else if ("text".equals(metadata)) {
				return valueAsString;
			} else if ("boolean".equals(metadata)) {
				// Any substring of "S-N", such as "S" or "N", passes through unchanged. Anything
				// else maps to "S" only for a case-insensitive "true".
				if ("S-N".indexOf(valueAsString) > -1) {
					return valueAsString;
				}
				return (Boolean.valueOf(valueAsString).booleanValue() ? "S" : "N");
			} else if ("date-dateperiod-datecalendar".indexOf(metadata) > -1) {
				// The shared dateFormat is re-patterned on every call, so one instance must not
				// convert values concurrently.
				dateFormat.applyPattern(DEFAULT_MASK_ddMMyyyy);
		    	return new Timestamp(dateFormat.parse(valueAsString).getTime());
		    } else if ("datetime".equals(metadata)){
		    	String dateValue = verifyStringDatetime(valueAsString);
		    	dateFormat.applyPattern(DEFAULT_MASK_ddMMyyyyHHmmss);
		    	return new Timestamp(dateFormat.parse(dateValue).getTime());
			} else {
				return null;
			}
		} catch (Exception e) {
			// Any parse failure is rethrown as IllegalStateException, with the original exception
			// kept as the cause.
			IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05343",
					new IllegalStateException("Erro ao converter parametro '" + id + "'. Valor informado: " + value));
			error.initCause(e);
			throw error;
		}
	}

	// Converte um valor em milissegundos para o formato dd/MM/yyyy HH:mm:ss
	public String verifyStringDatetime(String x) throws Exception {
		// An all-digit value is read as epoch milliseconds and formatted in the default time zone.
		// Any other value is passed through for parsing as dd/MM/yyyy HH:mm:ss.
		if (StringUtils.isNumeric(x)) {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("pt", "BR"));
			Date dt = new java.util.Date(Long.parseLong(x));
			String formattedDate = formatter.format(dt);
			return formattedDate;
		} else {
			return x;
		}
	}
	
	
	private Element generateOnClickLauncherElement(final Element onClickLauncherElem, final ParameterReplacer replacer) throws Exception {
		// The clone keeps the gadget definition untouched. Only the copy's child texts are
		// replaced.
		final Element onClickLauncherElem1 = (Element)onClickLauncherElem.clone();
		if (replacer != null){
			final Iterator ite = onClickLauncherElem1.getChildren().iterator();
			while(ite.hasNext()) {
				final Element pkElem = (Element)ite.next();
				String pkExp = pkElem.getTextTrim();
				pkExp = replaceOcurrencesOnText(pkExp, replacer);
				pkElem.setText(pkExp);
			}				
		}
		return onClickLauncherElem1;
	}
	
	/**
	 * The copy keeps only ui-list and the param children. Any other attributes and children are
	 * dropped.
	 */
	private Element generateRefreshDetailsElement(final Element refreshDetailsElem, 
			final ParameterReplacer replacer) throws Exception {
		final String uiList = StringUtils.getEmptyAsNull(refreshDetailsElem.getAttributeValue("ui-list"));
		if (uiList == null){
       		throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05344",
       				new Exception("Erro interno: Elemento 'refresh-details' sem o atributo ui-list."));			
		}
		final Element rsltRefreshDetailsElem = new Element("refresh-details");
		rsltRefreshDetailsElem.setAttribute("ui-list", uiList);
		final Iterator ite = refreshDetailsElem.getChildren("param").iterator();
		while(ite.hasNext()) {
			Element paramElem = (Element)((Element)ite.next()).clone();
			if (replacer != null){
				paramElem.setText(replaceOcurrencesOnText(paramElem.getTextTrim(), replacer));
			}
			rsltRefreshDetailsElem.addContent(paramElem);
		}
		return rsltRefreshDetailsElem;
	}
	
	/**
	 * The copy keeps only navigate-to and the param children.
	 */
	private Element generateOnClickElement(final Element onClickElem, final ParameterReplacer replacer) throws Exception {
		final String navigateTo = StringUtils.getEmptyAsNull(onClickElem.getAttributeValue("navigate-to"));
		if (navigateTo == null){
       		throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05345", 
       				new Exception("Erro interno: Elemento 'on-click' sem o atributo navigate-to."));			
		}
		final Element rsltOnClickElem = new Element("on-click");
		rsltOnClickElem.setAttribute("navigate-to", navigateTo);
		final Iterator ite = onClickElem.getChildren("param").iterator();
		while(ite.hasNext()) {
			Element paramElem = (Element)((Element)ite.next()).clone();
			if (replacer != null){
				paramElem.setText(replaceOcurrencesOnText(paramElem.getTextTrim(), replacer));
			}
			rsltOnClickElem.addContent(paramElem);
		}
		return rsltOnClickElem;
	}
}
