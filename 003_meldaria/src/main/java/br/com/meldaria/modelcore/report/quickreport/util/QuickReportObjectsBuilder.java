/*
 * Parses a text description of nested "object ... end" blocks, one line at a time, into a tree of
 * ReportObject nodes and returns the TQuickRep node. Each line is tried as a property assignment,
 * then as "end", then as an object opening; any other line is appended to the last property set. A
 * stack tracks the open objects, and addObject files each child under its parent by kind and links
 * it back through parent. ReportObjectDimensions reads size strings from a node and scales them
 * with the converter found by walking parents up to the TQuickRep node.
 */
package br.com.meldaria.modelcore.report.quickreport.util;

import br.com.meldaria.modelcore.util.ThreadProperties;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickReportObjectsBuilder {
	/**
	 * One node of the parsed tree: raw string properties plus children sorted by kind, with bands
	 * keyed by their declared name.
	 */
	public static class ReportObject {
		private Collection<ReportObject> dbtext;
		private Collection<ReportObject> expressions;
		private Collection<ReportObject> groups;
		private Collection<ReportObject> images;
		private Collection<ReportObject> labels;
		private Collection<ReportObject> sysdata;
		private Map<String, ReportObject> bands;
		private Map<String, String> properties;
		private ReportObject parent;
		private String bandId;
		private String elementId;
		private String kind;
		private String lastProperty;

		private ReportObject(String elementId, String bandId, String kind) {
			this.elementId = elementId;
			this.bandId = bandId;
			this.kind = kind;
			this.parent = null;
			this.properties = new HashMap<String, String>();
			this.bands = new LinkedHashMap<String, ReportObject>();
			this.expressions = new ArrayList<ReportObject>();
			this.sysdata = new ArrayList<ReportObject>();
			this.dbtext = new ArrayList<ReportObject>();
			this.labels = new ArrayList<ReportObject>();
			this.groups = new ArrayList<ReportObject>();
			this.images = new ArrayList<ReportObject>();
		}

		public boolean asBoolean(String propertyName) {
			// Exact, case-sensitive match, so a value such as "true" yields false.
			return "True".equals(asString(propertyName));
		}
		
		public Integer asInteger(String propertyName) {
			String strValue = asString(propertyName);
			Integer intValue = null;
			
			if (strValue != null) {
				// A non-numeric value makes parseInt throw NumberFormatException.
				intValue = Integer.parseInt(strValue);
			}
			
			return intValue;
		}
		
		public String asString(String propertyName) {
			return StringUtils.getEmptyAsNull(this.properties.get(propertyName));
		}

		public ReportObject getBandById(String id) {
			return bands.get(id);
		}

		/**
		 * Returns the first match in insertion order, since bands is a LinkedHashMap filled in
		 * source order.
		 */
		public ReportObject getBandByType(String type) {
			for (ReportObject band : bands.values()) {
				if (type.equals(band.asString("BandType"))) {
					return band;
				}
			}

			return null;
		}

		public Map<String, ReportObject> getBands() {
			return this.bands;
		}

		public Collection<ReportObject> getDbtext() {
			return this.dbtext;
		}

		public ReportObjectDimensions getDimensions() {
			return new ReportObjectDimensions(this);
		}

		public String getElementId() {
			return this.elementId;
		}

		public Collection<ReportObject> getExpressions() {
			return this.expressions;
		}

		public Collection<ReportObject> getGroups() {
			return groups;
		}

		public Collection<ReportObject> getImages() {
			return this.images;
		}

		public Collection<ReportObject> getLabels() {
			return this.labels;
		}

		public Collection<ReportObject> getSysdata() {
			return sysdata;
		}

		public String getTrimmedProperty(String propertyName) {
			String propertyValue = asString(propertyName);

			if (propertyValue != null) {
				// Strips the first quoted run anywhere in the value, e.g. "'Total'" becomes
				// "Total"; later quoted runs stay as they are.
				propertyValue = propertyValue.replaceFirst("'([^']+)'", "$1");
			}

			return propertyValue;
		}

		public UnitConverter getUnitConverter() {
			UnitConverter uc = QuickReportObjectsBuilder.DEFAULT_UNIT_CONVERTER;

			if ("TQuickRep".equals(this.kind)) {
				final String unit = this.asString("Units");

				// Only millimetre-based reports can be scaled; any other unit, or a missing one,
				// aborts dimension computation with this exception.
				if (!"MM".equals(unit)) {
					throw new IllegalStateException(
							"Este relatório esta dimensionado em '"
									+ unit
									+ "' e esta unidade não é aceita. Mude a propriedade 'Units\t' do relatório para '"
									+ "MM" + "'");
				}

				// values are stored in tenths of millimetres; convert to points (1/72 inch)
				uc = new UnitConverter() {
					public int convertToPixels(double nativeValue) {
						// Example: 2100 gives 2100 / 254 * 72 = 595.28, truncated by the cast to
						// 595.
						return (int) (nativeValue / 254 * 72);
					}
				};
			} else {
				// Non-report nodes take their parent's converter, so a node needs a TQuickRep
				// ancestor; a root of any other kind has no parent and this call fails.
				uc = this.parent.getUnitConverter();
			}

			return uc;
		}

		public boolean hasFontStyle(String styleName) {
			boolean hasStyle = false;

			String fontStyle = this.asString("Font.Style");

			if (fontStyle != null) {
				// Plain substring search, so any style name contained in the Font.Style text
				// counts as present.
				hasStyle = fontStyle.indexOf(styleName) > -1;
			}

			return hasStyle;
		}

		public void setImages(Collection<ReportObject> images) {
			this.images = images;
		}

		private void addObject(ReportObject obj) throws Exception {
			if ("TQRBand".equals(obj.kind)) {
				// Bands are keyed by the name before the colon, so a second band with the same
				// name replaces the first.
				this.bands.put(obj.bandId, obj);
			} else if ("TQRExpr".equals(obj.kind)) {
				this.expressions.add(obj);
			} else if ("TQRDBText".equals(obj.kind)) {
				this.dbtext.add(obj);
			} else if ("TQRLabel".equals(obj.kind)) {
				this.labels.add(obj);
			} else if ("TQRSysData".equals(obj.kind)) {
				this.sysdata.add(obj);
			} else if ("TQRGroup".equals(obj.kind)) {
				this.groups.add(obj);
			} else if ("TQRImage".equals(obj.kind)) {
				this.images.add(obj);
			}

			// Kinds not listed above are not stored by the parent but still get their parent link,
			// so getUnitConverter works for them.
			obj.parent = this;
		}

		private void concatLastProperty(String value) {
			String oldValue = properties.get(lastProperty);

			// joins a string literal continued with '+' on the next line
			if ((oldValue != null) && oldValue.endsWith("+")) {
				// Example: "'Hello ' +" loses its closing quote, space and plus, becoming "'Hello
				// "; a "#39" before the quote is kept.
				oldValue = oldValue.replaceAll("'(#39)?\\s\\+$", "$1");

				if (value != null) {
					// Drops the leading whitespace and opening quote of the next line, so "
					// 'World'" becomes "World'" and the join reads "'Hello World'".
					value = value.replaceFirst("\\s*(#39)?'", "$1");
				}
			}

			StringBuffer buf = new StringBuffer().append(oldValue).append(value);

			this.putProperty(this.lastProperty, buf.toString());
		}

		private void putProperty(String propertyName, String propertyValue) {
			// Remembering the name lets following continuation lines be appended to this property
			// by concatLastProperty.
			this.lastProperty = propertyName;
			this.properties.put(propertyName, propertyValue);
		}

        public ReportObject getParent() {
            return parent;
        }
	}

	public static class ReportObjectDimensions {
		/**
		 * Seven numbers are matched for the report page; only the first six are read below. The
		 * outer classes skip non-numeric text such as brackets around the list.
		 */
		private static final Pattern PATTERN_SIZE_REPORT = Pattern.compile(
				"[^-\\d.]*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)[^-\\d.]*");
		private static final Pattern PATTERN_SIZE_BAND = Pattern.compile(
				"[^-\\d.]*([-\\d.]+)\\s+([-\\d.]+)[^-\\d.]*");
		private static final Pattern PATTERN_SIZE_ELEMENTS = Pattern.compile(
				"[^-\\d.]*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)[^-\\d.]*");

        private Integer bottomMargin;
		private Integer leftMargin;
		private Integer rightMargin;
		private Integer topMargin;
		private Integer height;
		private Integer width;
		private Integer x;
		private Integer y;

		/**
		 * Which fields are filled depends on kind; if the size string does not match its pattern
		 * every field stays null.
		 */
		public ReportObjectDimensions(ReportObject object) {
			UnitConverter uc = object.getUnitConverter();

			if ("TQuickRep".equals(object.kind)) {
				Matcher matcher = PATTERN_SIZE_REPORT.matcher(object.asString("Page.Values"));

				if (matcher.matches()) {
					this.bottomMargin = uc.convertToPixels(Double.valueOf(matcher.group(1)));
					this.height = uc.convertToPixels(Double.valueOf(matcher.group(2)));
					this.topMargin = uc.convertToPixels(Double.valueOf(matcher.group(3)));
					this.width = uc.convertToPixels(Double.valueOf(matcher.group(4)));
					this.leftMargin = uc.convertToPixels(Double.valueOf(matcher.group(5)));
					this.rightMargin = uc.convertToPixels(Double.valueOf(matcher.group(6)));
				}
			} else if ("TQRBand".equals(object.kind) || "TQRGroup".equals(object.kind)) {
				Matcher matcher = PATTERN_SIZE_BAND.matcher(object.asString("Size.Values"));

				if (matcher.matches()) {
					this.height = uc.convertToPixels(Double.valueOf(matcher.group(1)));
					this.width = uc.convertToPixels(Double.valueOf(matcher.group(2)));
				}
			} else {
				Matcher matcher = PATTERN_SIZE_ELEMENTS.matcher(object.asString("Size.Values"));

				if (matcher.matches()) {
					this.height = uc.convertToPixels(Double.valueOf(matcher.group(1)));
					// The second and third numbers of an element are its x and y, between height
					// and width.
					this.x = uc.convertToPixels(Double.valueOf(matcher.group(2)));
					this.y = uc.convertToPixels(Double.valueOf(matcher.group(3)));
					this.width = uc.convertToPixels(Double.valueOf(matcher.group(4)));
				}
			}
		}

		public Integer getBottomMargin() {
			return this.bottomMargin;
		}

		public Integer getHeight() {
			return this.height;
		}

		public Integer getLeftMargin() {
			return this.leftMargin;
		}

		public Integer getRightMargin() {
			return this.rightMargin;
		}

		public Integer getTopMargin() {
			return this.topMargin;
		}

		public Integer getWidth() {
			return this.width;
		}

		public Integer getX() {
			return x;
		}

		public Integer getY() {
			return y;
		}
	}

	public interface UnitConverter {
		int convertToPixels(double nativeValue);
	}

	private static UnitConverter DEFAULT_UNIT_CONVERTER = new UnitConverter() {
		public int convertToPixels(double nativeValue) {
			return (int) nativeValue;
		}
	};

	public static ReportObject buildObjects(Reader quickReportSourceReader)
			throws Exception {
		BufferedReader bufReader = null;
		BufferedWriter bufWriter = null;
		ReportObject quickReport = null;
		Pattern patternOpenObject = Pattern
				.compile("^\\s*object\\s+(?:(\\w*)\\:\\s*)?(\\w+)$");
		Pattern patternCloseObject = Pattern.compile("^\\s*end\\s*$");
		Pattern patternPropertyAssignment = Pattern
				.compile("^\\s*?([\\w.]+)\\s*=\\s*(.+)$");
		StringBuffer buf = new StringBuffer();

		try {
			bufReader = new BufferedReader(quickReportSourceReader);

			int objectsCounter = 0;
			String line = null;
			ReportObject currentObject = null;
			Stack<ReportObject> stackObjects = new Stack<ReportObject>();

			while ((line = bufReader.readLine()) != null) {
				buf.append(line).append("\r\n");

				if (bufWriter != null) {
					bufWriter.write(line + "\r\n");
				}

				Matcher matcher = patternPropertyAssignment.matcher(line);

				if (matcher.matches()) {
					// Assumes an object is already open; a property line before the first "object"
					// line has no currentObject to receive it.
					currentObject.putProperty(matcher.group(1),
							matcher.group(2));
				} else {
					matcher = patternCloseObject.matcher(line);

					if (matcher.matches()) {
						// Returns to the enclosing object; an unmatched "end" pops an empty stack
						// and throws EmptyStackException.
						stackObjects.pop();
						currentObject = stackObjects.empty() ? null
								: stackObjects.peek();
					} else {
						matcher = patternOpenObject.matcher(line);

						if (matcher.matches()) {
							String kind = matcher.group(2);

							// The counter is shared by all kinds, so ids are unique per parse,
							// e.g. the third object read, if a TQRLabel, becomes "TQRLabel_3".
							String elementId = new StringBuilder(kind).append(
									"_").append(++objectsCounter).toString();
							ReportObject newObject = new ReportObject(
									elementId, matcher.group(1), kind);

							if (currentObject != null) {
								currentObject.addObject(newObject);
							}

							currentObject = newObject;

							if (currentObject.kind.equals("TQuickRep")) {
								// If several TQuickRep objects appear, the last one read is
								// returned; with none, the method returns null.
								quickReport = currentObject;
							}

							stackObjects.push(currentObject);
						} else {
							// Any line not matching the three patterns continues the previous
							// value, e.g. the later parts of a multi-line string.
							currentObject.concatLastProperty(line);
						}
					}
				}
			}

			if (bufWriter != null) {
				bufWriter.flush();
			}
		} finally {
			if (bufReader != null) {
				bufReader.close();
			}

			if (bufWriter != null) {
				bufWriter.close();
			}
		}

		// Only reached when parsing finished without an exception; the full text read, with CRLF
		// line ends, is handed to ThreadProperties under QUICK_REPORT_INSTANCE.
		ThreadProperties.setThreadProperty("QUICK_REPORT_INSTANCE",
				buf.toString());

		return quickReport;
	}
}
