/*
 * Parses an agent's XML descriptor into identity, version, environment filters, required
 * permissions, hub deploy info, entry points with schedules, and a signature. The constructor does
 * all the work through parseDescriptor and turns any failure into an IllegalArgumentException,
 * which AgentFetcher catches to reject a package. Required elements are read through
 * getElementNotNull, so a missing one aborts the parse. Text choices for so, db and until are
 * mapped onto the int constants of the nested interfaces.
 */
package br.com.meldaria.agent;

import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class AgentDescriptor {
	
	public interface SO_TYPES{
		int ALL = 0;
		int LINUX = 1;
		int WINDOWS = 2;
	}
	
	/**
	 * until takes one of these three values or, for counted runs, the number parsed from a
	 * "word:N" text.
	 */
	public interface UNTIL_TYPES{
		int SCHEDULE = -1;
		int EVER = 0;
		int ONCE = 1;
	}
	
	public interface DB_TYPES{
		int ALL = 0;
		int ORACLE = 1;
		int SQLSERVER = 2;
	}
	
	/**
	 * An inner class rather than a static one, so instances are created only by this descriptor,
	 * which assigns the private fields directly while parsing.
	 */
	public class EnvironmentFilters {
		private int so;
		private int db;
		private String customerID;
		private String minimumVersion;
		private String maximumVersion;
		private String minVersionBuild;
		private String maxVersionBuild;
		public int getSo() {
			return so;
		}
		public int getDb() {
			return db;
		}
		public String getCustomerID() {
			return customerID;
		}
		public String getMinimumVersion() {
			return minimumVersion;
		}
		public String getMaximumVersion() {
			return maximumVersion;
		}
		public String getMinVersionBuild() {
			return minVersionBuild;
		}
		public void setMinVersionBuild(String minVersionBuild) {
			this.minVersionBuild = minVersionBuild;
		}
		public String getMaxVersionBuild() {
			return maxVersionBuild;
		}
		public void setMaxVersionBuild(String maxVersionBuild) {
			this.maxVersionBuild = maxVersionBuild;
		}
	}
	
	public class HubDeployInfo {
		private String dataSaver;

		public String getDataSaver() {
			return dataSaver;
		}
	}
	
	public class EntryPoint {
		
		/**
		 * Created with entryPoints[i].new Schedule(), since it is an inner class of EntryPoint.
		 */
		public class Schedule {
			private String cronExpression;
			private int until;
			public String getCronExpression() {
				return cronExpression;
			}
			public int getUntil() {
				return until;
			}
		}
		
		private String clazz;
		private Schedule schedule;
		public String getClazz() {
			return clazz;
		}
		public Schedule getSchedule() {
			return schedule;
		}
	}
	
	private String id;
	private String version;
	private String shortName;
	private String description;
	private EnvironmentFilters environmentFilters;
	private List<String> requiredPermissions;
	private HubDeployInfo hubDeployInfo;
	private EntryPoint[] entryPoints;
	private String signature;
	private File agentDir;
	public String getId() {
		return id;
	}
	public String getVersion() {
		return version;
	}
	public String getShortName() {
		return shortName;
	}
	public String getDescription() {
		return description;
	}
	public EnvironmentFilters getEnvironmentFilters() {
		return environmentFilters;
	}
	/**
	 * After a successful parse this is never null; no permissions gives an empty list, so callers
	 * can call size() directly.
	 */
	public Collection<String> getRequiredPermissions() {
		return requiredPermissions;
	}
	public HubDeployInfo getHubDeployInfo() {
		return hubDeployInfo;
	}
	public EntryPoint[] getEntryPoints() {
		return entryPoints;
	}
	/**
	 * Returns the first entry-point element in document order.
	 */
	public EntryPoint getMainEntryPoint() {
		return entryPoints[0];
	}
	public String getSignature() {
		return signature;
	}
	
	
	/**
	 * The File argument is only stored in agentDir; the XML string alone drives parsing, and any
	 * exception from it is printed and rethrown as a bare IllegalArgumentException.
	 */
	public AgentDescriptor(String xmlString, File diretorio) throws IllegalArgumentException {
		agentDir = diretorio;
		try{
			parseDescriptor(xmlString);
		} catch(Exception e){
			System.err.println("Erro ao ler descritor de plugin");
			e.printStackTrace();
			throw new IllegalArgumentException();
		}
	}

	private void parseDescriptor(String xmlStr) throws Exception {
		Document doc = XMLUtils.buildDocumentFromString(xmlStr);
		Element elementoValor = null;
		Element agentPackage = doc.getRootElement();

		// The .// paths search all descendants of the root and take the first match.
		elementoValor = getElementNotNull(agentPackage, ".//agents");
		
		id = elementoValor.getAttributeValue("id").trim();
		
		elementoValor = getElementNotNull(agentPackage, ".//version");
		version = elementoValor.getText().trim();

		elementoValor = getElement(agentPackage, ".//short-name");
		if(elementoValor != null)
			shortName = elementoValor.getText().trim();
		
		elementoValor = getElementNotNull(agentPackage, ".//description");
		description = elementoValor.getText().trim();

		//environment filters
		environmentFilters = new EnvironmentFilters();
		
		elementoValor = getElementNotNull(agentPackage, ".//so");
		String so = elementoValor.getText().trim();
		// Values must match exactly after trimming: "all", "linux" and "win" give 0, 1 and 2;
		// anything else, including "Linux", fails the parse.
		if("all".equals(so))
			environmentFilters.so = SO_TYPES.ALL;
		else if("linux".equals(so))
			environmentFilters.so = SO_TYPES.LINUX;
		else if("win".equals(so))
			environmentFilters.so = SO_TYPES.WINDOWS;
		else
			throw new Exception("Valor inválido em SO.");
		
		elementoValor = getElementNotNull(agentPackage, ".//db");
		String db = elementoValor.getText().trim();
		if("all".equals(db))
			environmentFilters.db = DB_TYPES.ALL;
		else if("oracle".equals(db))
			environmentFilters.db = DB_TYPES.ORACLE;
		else if("sqlserver".equals(db))
			environmentFilters.db = DB_TYPES.SQLSERVER;
		else
			throw new Exception("Valor inválido em DB");
		
		elementoValor = getElement(agentPackage, ".//custmerid");
		if(elementoValor != null)
			environmentFilters.customerID = elementoValor.getText().trim();
		
		// The version and build attributes are read as they are and may be null when absent.
		elementoValor = getElementNotNull(agentPackage, ".//env-filters/version/min");
		if(elementoValor != null) {
			environmentFilters.minimumVersion = elementoValor.getAttributeValue("version");
			environmentFilters.minVersionBuild = elementoValor.getAttributeValue("build");
		}

		elementoValor = getElementNotNull(agentPackage, ".//env-filters/version/max");
		if(elementoValor != null) {
			environmentFilters.maximumVersion = elementoValor.getAttributeValue("version");
			environmentFilters.maxVersionBuild = elementoValor.getAttributeValue("build");
		}
		
		
		elementoValor = getElementNotNull(agentPackage, ".//required-permissions");
		String permissions = elementoValor.getText().trim();
		
		// The text is split on commas without trimming each item, so "a, b" gives "a" and " b";
		// Arrays.asList returns a fixed-size list.
		if(!permissions.isEmpty())
			requiredPermissions = Arrays.asList(permissions.split(","));
		else
			requiredPermissions = new ArrayList<String>();
		
		//hub deploy info
		hubDeployInfo = new HubDeployInfo();
		
		elementoValor = getElementNotNull(agentPackage, ".//data-saver");
		hubDeployInfo.dataSaver = elementoValor.getText().trim();
		
		//entry points
		List<Element> els = new ArrayList<>(XMLUtils.SimpleXPath.selectNodes(agentPackage, ".//entry-point"));
		entryPoints = new EntryPoint[els.size()];
		for(int i = 0; i < els.size(); i++) {
			entryPoints[i] = new EntryPoint();
			elementoValor = getElementNotNull(els.get(i), ".//class");
			entryPoints[i].clazz = elementoValor.getText().trim();
			entryPoints[i].schedule = entryPoints[i].new Schedule();
			elementoValor = getElementNotNull(els.get(i), ".//cron-expr");
			entryPoints[i].schedule.cronExpression = elementoValor.getText().trim();
			
			elementoValor = getElementNotNull(els.get(i), ".//until");
			String until = elementoValor.getText().trim();
			if("schedule".equals(until))
				entryPoints[i].schedule.until = UNTIL_TYPES.SCHEDULE;
			else if("ever".equals(until))
				entryPoints[i].schedule.until = UNTIL_TYPES.EVER;
			else if("once".equals(until))
				entryPoints[i].schedule.until = UNTIL_TYPES.ONCE;
			else { //times
				// Example: "times:3" gives until 3; the part after the first colon must parse as
				// an int, or a NumberFormatException reaches the constructor.
				String[] numeroUntil = until.split(":");
				if(numeroUntil.length > 1) {
					entryPoints[i].schedule.until = Integer.parseInt(numeroUntil[1]);;
				}
				else {
					throw new IllegalArgumentException("XML no formato errado. Valor inválido no elemento until");
				}
			}
		}
		
		elementoValor = getElementNotNull(agentPackage, ".//signature");
		signature = elementoValor.getText().trim();
		
		
		
	}

	private Document docFromStream(InputStream is) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		return builder.build(is);
	}
	/**
	 * Example: a missing .//version gives the message "Elemento version do XML nulo", with error
	 * offset 0.
	 */
	private Element getElementNotNull(Element pai, String xpath) throws ParseException{
		Element retorno = XMLUtils.SimpleXPath.selectSingleNode(pai, xpath);
		if(retorno == null){
			throw new ParseException("Elemento " + xpath.split(".//")[1] + " do XML nulo", 0);
		}
		return retorno; 
	}
	/**
	 * For optional elements, such as short-name and custmerid, this returns null when the element
	 * is absent, leaving the field unset.
	 */
	private Element getElement(Element pai, String xpath) throws ParseException{
		Element retorno = XMLUtils.SimpleXPath.selectSingleNode(pai, xpath);
		return retorno; 
	}
	public File getAgentDir() {
		return agentDir;
	}
	public void setAgentDir(File agentDir) {
		this.agentDir = agentDir;
	}
	
}
