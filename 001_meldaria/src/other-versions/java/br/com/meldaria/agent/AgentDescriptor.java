/*
 * Parses an agent's XML descriptor once, in the constructor, into plain fields and nested holder
 * objects that callers then read through getters. parseDescriptor reads the root element in a
 * fixed order: identity and text fields, environment filters, permissions, hub deploy info, entry
 * points with their schedules, and the signature last. requireElement turns a missing node into a
 * registered ParseException, while selectElement lets optional nodes yield null. Any failure while
 * parsing leaves the constructor as an IllegalArgumentException, so every descriptor that gets
 * built has passed all required-node checks.
 */
package br.com.meldaria.agent;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

	private String id;
	private String version;
	private String description;
	private String shortName;
	private String signature;
	private File agentDir;
	private EnvironmentFilters environmentFilters;
	private HubDeployInfo hubDeployInfo;
	private List<String> requiredPermissions;
	private EntryPoint[] entryPoints;

	/**
	 * Parsing happens here and nowhere else. Its failures include a missing node, an unknown enum
	 * text, a bad until number, or a missing attribute that makes trim throw NullPointerException.
	 * Each one is caught, its stack trace is printed to stderr, and it is replaced by an
	 * IllegalArgumentException passed through SKError.registry.
	 */
	public AgentDescriptor(String xml, File agentDir) throws IllegalArgumentException {
		this.agentDir = agentDir;

		try {
			parseDescriptor(xml);
		} catch (Exception e) {
			System.err.println(AgentToReceive.decodeString(""));
			e.printStackTrace();
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
					AgentToReceive.decodeString(""), new IllegalArgumentException());
		}
	}

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Codes stored in EnvironmentFilters.so. ALL is 0, which is also the default value of an int
	 * field.
	 */
	public interface SO_TYPES {
		int ALL = 0;
		int LINUX = 1;
		int WINDOWS = 2;
	}

	/**
	 * Codes stored in EnvironmentFilters.db, and they follow the same scheme as SO_TYPES.
	 */
	public interface DB_TYPES {
		int ALL = 0;
		int ORACLE = 1;
		int SQLSERVER = 2;
	}

	public EnvironmentFilters getEnvironmentFilters() {
		return environmentFilters;
	}

	/**
	 * If the permissions text was non-empty, this is the fixed-size list from Arrays.asList, where
	 * add and remove throw UnsupportedOperationException. Empty text gives a growable ArrayList
	 * instead.
	 */
	public Collection<String> getRequiredPermissions() {
		return requiredPermissions;
	}

	/**
	 * The first parsed entry point counts as the main one. If the descriptor had no entry-point
	 * nodes, the array is empty and this throws ArrayIndexOutOfBoundsException.
	 */
	public EntryPoint getMainEntryPoint() {
		return entryPoints[0];
	}

	public EntryPoint[] getEntryPoints() {
		return entryPoints;
	}

	public HubDeployInfo getHubDeployInfo() {
		return hubDeployInfo;
	}

	public String getDescription() {
		return description;
	}

	public String getSignature() {
		return signature;
	}

	public String getShortName() {
		return shortName;
	}

	public File getAgentDir() {
		return agentDir;
	}

	/**
	 * The only member that can be changed after construction. Every parsed value is fixed once the
	 * constructor returns.
	 */
	public void setAgentDir(File agentDir) {
		this.agentDir = agentDir;
	}

	private void parseDescriptor(String xml) throws Exception {

		Document document = XMLUtils.buildDocumentFromString(xml);
		Element se;

		Element rootElement = document.getRootElement();

		// The id comes from an attribute, not element text. getAttributeValue returns null when
		// the attribute is absent, so trim then throws, and the constructor converts that.
		Element idElement = requireElement(rootElement, AgentToReceive.decodeString(""));
		id = idElement.getAttributeValue(AgentToReceive.decodeString("")).trim();

		Element versionElement = requireElement(rootElement, AgentToReceive.decodeString(""));
		version = versionElement.getText().trim();

		// The short name is optional and stays null when its node is missing.
		Element shortNameElement = selectElement(rootElement, AgentToReceive.decodeString(""));
		if (shortNameElement != null) {
			shortName = shortNameElement.getText().trim();
		}

		Element descritionElement = requireElement(rootElement, AgentToReceive.decodeString(""));
		description = descritionElement.getText().trim();

		environmentFilters = new EnvironmentFilters();
		// The trimmed text must match one of three keywords exactly. Any other text, including
		// different letter case, is registered and thrown.
		Element soElement = requireElement(rootElement, AgentToReceive.decodeString(""));
		String soText = soElement.getText().trim();
		if (AgentToReceive.decodeString("").equals(soText)) {
			environmentFilters.so = SO_TYPES.ALL;
		} else if (AgentToReceive.decodeString("").equals(soText)) {
			environmentFilters.so = SO_TYPES.LINUX;
		} else if (AgentToReceive.decodeString("").equals(soText)) {
			environmentFilters.so = SO_TYPES.WINDOWS;
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""),
					new Exception(AgentToReceive.decodeString("")));
		}

		Element dbElement = requireElement(rootElement, AgentToReceive.decodeString(""));
		String dbText = dbElement.getText().trim();
		if (AgentToReceive.decodeString("").equals(dbText)) {
			environmentFilters.db = DB_TYPES.ALL;
		} else if (AgentToReceive.decodeString("").equals(dbText)) {
			environmentFilters.db = DB_TYPES.ORACLE;
		} else if (AgentToReceive.decodeString("").equals(dbText)) {
			environmentFilters.db = DB_TYPES.SQLSERVER;
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""),
					new Exception(AgentToReceive.decodeString("")));
		}

		// The customer id is optional, and a null value is left when its node is absent.
		Element customerID = selectElement(rootElement, AgentToReceive.decodeString(""));
		if (customerID != null) {
			environmentFilters.customerID = customerID.getText().trim();
		}

		// Each version bound keeps two attributes, a version and a build. Either one stays null
		// when its attribute is absent.
		Element minimumVersion = requireElement(rootElement, AgentToReceive.decodeString(""));
		if (minimumVersion != null) {
			environmentFilters.minimumVersion = minimumVersion.getAttributeValue(AgentToReceive.decodeString(""));
			environmentFilters.minVersionBuild = minimumVersion.getAttributeValue(AgentToReceive.decodeString(""));
		}

		Element maximumVersion = requireElement(rootElement, AgentToReceive.decodeString(""));
		if (maximumVersion != null) {
			environmentFilters.maximumVersion = maximumVersion.getAttributeValue(AgentToReceive.decodeString(""));
			environmentFilters.maxVersionBuild = maximumVersion.getAttributeValue(AgentToReceive.decodeString(""));
		}

		Element permissionsElement = requireElement(rootElement, AgentToReceive.decodeString(""));
		String permissions = permissionsElement.getText().trim();
		// A blank element yields an empty list rather than a list holding a single empty string.
		if (!permissions.isEmpty()) {
			String[] perms = permissions.split(AgentToReceive.decodeString(""));
			requiredPermissions = Arrays.asList(perms);
		} else {
			requiredPermissions = new ArrayList<String>();
		}

		hubDeployInfo = new HubDeployInfo();
		se = requireElement(rootElement, AgentToReceive.decodeString(""));
		hubDeployInfo.dataSaver = se.getText().trim();

		// Entry points are kept in the order selectNodes returns them. Each one must contain all
		// three of its child nodes, checked relative to that entry-point element.
		Collection<Element> entrypointsElements = XMLUtils.SimpleXPath.selectNodes(rootElement, AgentToReceive.decodeString(""));
		ArrayList<Element> entrypointsElementsArrayList = new ArrayList<Element>(entrypointsElements);
		entryPoints = new EntryPoint[entrypointsElementsArrayList.size()];

		for (int i = 0; i < entrypointsElementsArrayList.size(); i++) {
			entryPoints[i] = new EntryPoint();
			se = requireElement(entrypointsElementsArrayList.get(i), AgentToReceive.decodeString(""));
			entryPoints[i].clazz = se.getText().trim();
			// EntryPoint and Schedule are inner classes, not static ones, so each Schedule has to
			// be created through its owning EntryPoint instance.
			entryPoints[i].schedule = entryPoints[i].new Schedule();
			se = requireElement(entrypointsElementsArrayList.get(i), AgentToReceive.decodeString(""));
			entryPoints[i].schedule.cronExpression = se.getText().trim();
			se = requireElement(entrypointsElementsArrayList.get(i), AgentToReceive.decodeString(""));
			String untilValue = se.getText().trim();
			// The three keywords map to the UNTIL_TYPES codes.
			if (AgentToReceive.decodeString("").equals(untilValue)) {
				entryPoints[i].schedule.until = UNTIL_TYPES.SCHEDULE;
			} else if (AgentToReceive.decodeString("").equals(untilValue)) {
				entryPoints[i].schedule.until = UNTIL_TYPES.EVER;
			} else if (AgentToReceive.decodeString("").equals(untilValue)) {
				entryPoints[i].schedule.until = UNTIL_TYPES.ONCE;
			} else {
				// Otherwise the value must split into at least two pieces. The second piece is
				// parsed as the until count: pieces "a" and "3" store 3. A non-numeric piece
				// throws NumberFormatException, and a single piece is registered and thrown as
				// invalid.
				String[] untilValues = untilValue.split(AgentToReceive.decodeString(""));
				if (untilValues.length > 1) {
					entryPoints[i].schedule.until = Integer.parseInt(untilValues[1]);
				} else {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
							AgentToReceive.decodeString(""),
							new IllegalArgumentException(AgentToReceive.decodeString("")));
				}
			}
		}

		// The signature is read last, so any earlier failure means it is never set.
		se = requireElement(rootElement, AgentToReceive.decodeString(""));
		signature = se.getText().trim();
	}

	private Document buildDocument(InputStream is) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		return builder.build(is);
	}

	private Element selectElement(Element context, String string) throws ParseException {
		return XMLUtils.SimpleXPath.selectSingleNode(context, string);
	}

	/**
	 * This wraps selectElement and never returns null. The error message is built from the second
	 * piece of the split path, framed by fixed prefix and suffix text, with error offset 0.
	 */
	private Element requireElement(Element context, String string) throws ParseException {
		Element result = selectElement(context, string);
		if (result == null) {
			throw (ParseException) SKError.registry(TSLevel.ERROR,
					AgentToReceive.decodeString(""), new ParseException(
							new StringBuilder().insert(0, AgentToReceive.decodeString(""))
									.append(string.split(AgentToReceive.decodeString(""))[1])
									.append(AgentToReceive.decodeString(""))
									.toString(),
							0));
		}
		return result;
	}

	/**
	 * Holds deploy data read from one required element. Only parseDescriptor writes its private
	 * field.
	 */
	public class HubDeployInfo {
		private String dataSaver;

		public String getDataSaver() {
			return dataSaver;
		}
	}

	/**
	 * Schedule.until uses these codes for the keyword forms. The numeric form stores the parsed
	 * count instead.
	 */
	public interface UNTIL_TYPES {
		int ONCE = 1;
		int EVER = 0;
		int SCHEDULE = -1;
	}

	/**
	 * Describes one entry from the descriptor: the clazz text and its schedule. The outer class
	 * fills the private fields directly.
	 */
	public class EntryPoint {
		private String clazz;
		private Schedule schedule;

		public String getClazz() {
			return clazz;
		}

		public Schedule getSchedule() {
			return schedule;
		}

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
	}

	/**
	 * Holds the environment conditions parsed from the descriptor. so and db hold SO_TYPES and
	 * DB_TYPES codes, and the string fields may be null when optional data is absent.
	 */
	public class EnvironmentFilters {
		private String minimumVersion;
		private String maximumVersion;
		private String minVersionBuild;
		private String maxVersionBuild;
		private String customerID;
		private int so;
		private int db;

		public String getMinimumVersion() {
			return minimumVersion;
		}

		public String getMaximumVersion() {
			return maximumVersion;
		}

		public String getMinVersionBuild() {
			return minVersionBuild;
		}

		/**
		 * The build strings are the only filter values that can be changed after parsing.
		 */
		public void setMinVersionBuild(String minVersionBuild) {
			this.minVersionBuild = minVersionBuild;
		}

		public String getMaxVersionBuild() {
			return maxVersionBuild;
		}

		public void setMaxVersionBuild(String maxVersionBuild) {
			this.maxVersionBuild = maxVersionBuild;
		}

		public String getCustomerID() {
			return customerID;
		}

		public int getSo() {
			return so;
		}

		public int getDb() {
			return db;
		}
	}
}
