/*
 * Holds lanes of timed tasks, keyed by lane ID, and turns them into two outputs. The first is a
 * flat list of per-task maps for a report data source, optionally sorted by several fields. The
 * second is a JDOM timeLine element listing the lanes, optionally sorted by one lane property.
 * TimeLineLane and TimeLineTask hold the data, and each builds its own XML element. ToolTipBuilder
 * fills the $F{...} and $V{...} placeholders of a text template from a DynamicVO, named variables
 * or fixed replacements.
 */
package br.com.meldaria.modelcore.util.timelinediagram;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fortuna.ical4j.model.DateTime;

import org.jdom.Element;

public class TimeLineDiagramSource {

	/**
	 * Adding a lane whose ID is already present replaces the earlier lane.
	 */
	Map<String,TimeLineLane> lanes = new HashMap();
	
	public TimeLineLane getLane(String id){
		return lanes.get(id);
	}
	
	public void addLane(TimeLineLane l){
		lanes.put(l.getId(), l);
	}

	/**
	 * fieldsToSort and fieldsType are parallel arrays, and entry i of each describes one sort key.
	 * Without sort fields, the result follows HashMap lane order, which is not defined.
	 */
	public List<Map<String,?>> buildJrxmlDS(final String[] fieldsToSort, final String[] fieldsType) throws Exception{

		List<Map<String,?>> tasks = new ArrayList();
		
		for (TimeLineLane lane : lanes.values()) {
			for (TimeLineTask task : lane.tasks) {
				tasks.add(task.buildData());
			}
		}

		if (fieldsToSort!=null && fieldsToSort.length>0){
			Collections.sort(tasks, new Comparator<Map<String,?>>() {

				@Override
				public int compare(Map<String, ?> o1, Map<String, ?> o2) {
					int result = 0;
					for (int i = 0; i < fieldsToSort.length; i++) {
						try{
							// If a comparison throws, for example on an unparsable number, the
							// error is printed and that field counts as a tie, so the next field
							// decides.
							result = compareField(parseToString(o1.get(fieldsToSort[i])), parseToString(o2.get(fieldsToSort[i])), fieldsType[i]);
						}catch(Exception e){
							e.printStackTrace();
						}
						if (result!=0){
							break;
						}
					}
					return result;
				}
				
			});
		}		
		
		return tasks;
		
	}
	
	private String parseToString(Object value){
		String result = null;
		if (value!=null){
			if (value instanceof DateTime){
			   // A DateTime becomes a Timestamp string such as yyyy-mm-dd hh:mm:ss.f, which the
			   // date-time comparison below can parse.
			   result = new java.sql.Timestamp(((DateTime)value).getTime()).toString();
			} else {
			   result = value.toString();
			}
		}
		return result;
	}
	
	/**
	 * A null value sorts after any non-null value; for example, (null, "5") gives 1. Numeric
	 * values are compared as BigDecimal and date-time values to the minute. All other types
	 * compare as text, ignoring case.
	 */
	private int compareField(String strVal1, String strVal2, String type) throws Exception{
		if (strVal1 == null && strVal2 == null){
			return 0;
		}			
		int result = 0;
		if (strVal1 == null && strVal2 != null){
			result = 1;
		}else if(strVal2 == null && strVal1 != null){
			result = -1;
		}else if("numeric".equals(type)){
			result = new BigDecimal(strVal1).compareTo(new BigDecimal(strVal2));
		}else if("date-time".equals(type)){
			// parse reads only the leading date and minute and ignores the rest, so values within
			// the same minute compare equal.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			result = sdf.parse(strVal1).compareTo(sdf.parse(strVal2));
		}else{
			result = strVal1.compareToIgnoreCase(strVal2);
		}
		return result;
	}
	
	public Element buildElement(final String fieldToSort, 
			final String dataType, final boolean sortAscending) throws Exception{
		Element elem = new Element("timeLine");
		
		elem.setAttribute("sortBy", fieldToSort);
		elem.setAttribute("sortAsc", String.valueOf(sortAscending));
		
		List<TimeLineLane> lanes = new ArrayList();
		lanes.addAll(this.lanes.values());
		if (fieldToSort!=null){
			Collections.sort(lanes, new Comparator<TimeLineLane>() {

				@Override
				public int compare(TimeLineLane o1, TimeLineLane o2) {
					
					// Lanes are compared by the chosen property only.
					String strVal1 = o1.properties.get(fieldToSort);
					String strVal2 = o2.properties.get(fieldToSort);
					
					if (strVal1==null && strVal2==null){
						return 0;
					}
					
					int result = 0;
					if (strVal1 == null && strVal2 != null){
						result = 1;
					}else if(strVal2 == null && strVal1 != null){
						result = -1;
					}else{
						// Unlike the task sort, lanes have no date-time branch: values are
						// compared either as numbers or as text ignoring case.
						if("numeric".equals(dataType)){
							result = new BigDecimal(strVal1).compareTo(new BigDecimal(strVal2));
						}else{
							result = strVal1.compareToIgnoreCase(strVal2);
						}
					}
					
					// The sign flip also applies to the null cases, so in descending order lanes
					// without the property come first.
					if (!sortAscending){
						result *= -1;
					}
					
					return result;
				}
				
			});			
		}
		
		for (TimeLineLane l : lanes) {
			elem.addContent(l.buildElement());
		}
		
		return elem;
		
	}

	public static class TimeLineLane{

		private String id;
		private String description;
		private Collection<TimeLineTask> tasks;
		private Map<String,String> properties;

		public TimeLineLane(String id){
			this.id = id;
			this.tasks = new ArrayList();
			this.properties = new HashMap();
		}

		public void addTask(TimeLineTask t){
			tasks.add(t);
		}

		public void setProperty(String name, String value){
			properties.put(name, value);
		}

		public String getId() {
			return id;
		}

		public Element buildElement() throws Exception{
			Element elem = new Element("lane");
			XMLUtils.setAttibuteValue(elem, "description", description);
			for (TimeLineTask t : tasks) {
				elem.addContent(t.buildElement());
			}
			// The properties element is added only when the lane has at least one property.
			if (!properties.keySet().isEmpty()){
				Element propertiesElem = new Element("properties");
				for(String propName : properties.keySet()){
					XMLUtils.addCDATAContentElement(propertiesElem, propName, properties.get(propName));
				}
				elem.addContent(propertiesElem);
			}
			return elem;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

	}

	public static class TimeLineTask{

		private Map<String,String> properties;
		private Date start;
		private Date end;
		private boolean allDay;
		private String description;
		private String color;
		private String toolTip;

		public TimeLineTask(){
			this.properties = new HashMap();
		}

		/**
		 * A null value is ignored, so any value already stored under that name stays.
		 */
		public void setProperty(String name, Object value){
			if (value!=null){
				properties.put(name, value.toString());
			}
		}

		public String removeProperty(String name){
			return properties.remove(name);
		}

		/**
		 * The property values are added after the fixed keys COR, DIATODO, DHINICIO and DHFINAL,
		 * so a property with one of those names replaces the fixed value.
		 */
		public Map<String,Object> buildData() throws Exception{
			Map<String,Object> data = new HashMap();
			data.put("COR", color);
			data.put("DIATODO", allDay);
			data.put("DHINICIO", start);
			data.put("DHFINAL", end);
			data.putAll(properties);
			return data;
		}
		
		public Element buildElement() throws Exception{
			Element elem = new Element("task");
			XMLUtils.setAttibuteValue(elem, "allDay", allDay);
			SimpleDateFormat dateFormat;
			// All-day tasks are formatted as a plain date in the GMT zone, while timed tasks use
			// the default zone. start and end must be set before this call.
			if (allDay){
				dateFormat = new SimpleDateFormat("dd/MM/yyyy");
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT0:00"));
			}else{
				dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			}
			XMLUtils.setAttibuteValue(elem, "start", dateFormat.format(start));
			XMLUtils.setAttibuteValue(elem, "end", dateFormat.format(end));
			XMLUtils.addCDATAContentElement(elem, "description", description);
			XMLUtils.addContentElement(elem, "color", color);
			XMLUtils.addCDATAContentElement(elem, "tooltiptext", toolTip);
			if (!properties.keySet().isEmpty()){
				Element propertiesElem = new Element("properties");
				for(String propName : properties.keySet()){
					XMLUtils.addCDATAContentElement(propertiesElem, propName, properties.get(propName));
				}
				elem.addContent(propertiesElem);
			}
			return elem;
		}

		public Date getStart() {
			return start;
		}

		public void setStart(Date start) {
			this.start = start;
		}

		public Date getEnd() {
			return end;
		}

		public void setEnd(Date end) {
			this.end = end;
		}

		public boolean isAllDay() {
			return allDay;
		}

		public void setAllDay(boolean allDay) {
			this.allDay = allDay;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getColor() {
			return color;
		}

		public void setColor(String color) {
			this.color = color;
		}

		public String getToolTip() {
			return toolTip;
		}

		public void setToolTip(String toolTip) {
			this.toolTip = toolTip;
		}
	}

	public static class ToolTipBuilder {

		/**
		 * Group 1 is the letter F or V and group 2 is the name between the braces, which cannot
		 * contain }.
		 */
		private static Pattern expressionPattern = 
			Pattern.compile("\\$(F|V)\\{([^}]+?)\\}");
		
		private SimpleDateFormat dateFormat;
		
		private String expression;
		
		/**
		 * Keys are whole placeholders, including the $ and the braces, such as $V{X}.
		 */
		private Map<String,String> specialExpressions;
		
		private Map<String,String> variaveis;
		
		public ToolTipBuilder(String expression, SimpleDateFormat dateFormat){
			this.expression = expression;
			this.dateFormat = dateFormat;
		}
		
		public void addVariable(String name, String value){
			if (variaveis==null){
				variaveis = new HashMap();
			}
			variaveis.put(name, value);
		}
		
		public void addSpecialExpression(String expression, String replacement){
			if (specialExpressions==null){
				specialExpressions = new HashMap();
			}
			specialExpressions.put(expression, replacement);
		}
		
		/**
		 * Each placeholder is resolved in order. A special expression wins first. Otherwise F
		 * reads the property from rootVO, giving an empty string for null and using dateFormat for
		 * a Timestamp. Otherwise V reads the named variable. An unknown V placeholder stays as
		 * written. For example, "Qty: $F{QTD}" with QTD = 5 gives "Qty: 5".
		 */
		public String build(DynamicVO rootVO) throws Exception{
			StringBuffer toolTipBuf = new StringBuffer();
			Matcher matcher = expressionPattern.matcher(expression);
			while(matcher.find()){
				String replacement = matcher.group(0);
				String type = matcher.group(1);
				String name = matcher.group(2);
				if (specialExpressions!=null && specialExpressions.containsKey(replacement)){
					replacement = specialExpressions.get(replacement);
				}else if ("F".equals(type)){
					Object value = null;
					value = rootVO.getProperty(name);
					if (value==null){
						replacement = "";
					}else{
						if (value instanceof Timestamp){
							replacement = dateFormat.format((Timestamp)value);
						} else {
							replacement = value.toString();	
						}
						
					}
				}else if ("V".equals(type) && variaveis!=null && variaveis.containsKey(name)){
					replacement = variaveis.get(name);
				}
				// quoteReplacement keeps any $ or \ in the values literal instead of treating them
				// as group references.
				matcher.appendReplacement(toolTipBuf, Matcher.quoteReplacement(replacement));
			}
			matcher.appendTail(toolTipBuf);
			return toolTipBuf.toString();
		}
		
	}
	
}
