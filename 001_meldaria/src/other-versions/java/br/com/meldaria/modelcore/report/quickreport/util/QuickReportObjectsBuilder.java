/*
 * Parses a nested text layout, made of "object" headers, "Name = value" lines, "end" lines and
 * continuation lines, into a tree of ReportObject nodes and returns the TQuickRep node. A stack
 * tracks the open objects, and property and continuation lines go to the object on top of it. The
 * whole source text is also kept as a thread property. ReportObjectDimensions later reads a node's
 * size strings and converts them with the UnitConverter that each node gets from the TQuickRep
 * ancestor it reaches through parent links.
 */
package br.com.meldaria.modelcore.report.quickreport.util;

import br.com.meldaria.modelcore.util.ThreadProperties;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickReportObjectsBuilder {

	/**
	 * Truncates toward zero with no scaling.
	 */
	private static UnitConverter DEFAULT_UNIT_CONVERTER = new UnitConverter() {

		public int convertToPixels(double nativeValue) {
			return (int) nativeValue;
		}

	};

	public static ReportObject buildObjects(Reader quickReportSourceReader) throws Exception {
		BufferedReader bufReader = null;
		BufferedWriter bufWriter = null;
		ReportObject quickReport = null;
		String line;
		// For "object QRBand1: TQRBand", group 1 is "QRBand1" and group 2 is "TQRBand". A header
		// without a name, such as "object TQuickRep", leaves group 1 null.
		Pattern patternOpenObject = Pattern.compile("^\\s*object\\s+(?:(\\w*)\\:\\s*)?(\\w+)$");
		Pattern patternCloseObject = Pattern.compile("^\\s*end\\s*$");
		// For "Font.Style = [fsBold]", group 1 is "Font.Style" and group 2 is "[fsBold]". The name
		// must start with word characters or dots, so a line that opens with a quote never counts
		// as a property.
		Pattern patternPropertyAssignment = Pattern.compile("^\\s*?([\\w.]+)\\s*=\\s*(.+)$");
		StringBuffer buf = new StringBuffer();
		try {
			bufReader = new BufferedReader(quickReportSourceReader);
			int objectsCounter = 0;
			ReportObject currentObject = null;
			Stack<ReportObject> stackObjects = new Stack<ReportObject>();
			while ((line = bufReader.readLine()) != null) {
				// Every line is kept verbatim with CRLF endings, whatever kind of line it is, so
				// the stored text mirrors the input.
				buf.append(line).append("\r\n");
				if (bufWriter != null) {
					bufWriter.write(line + "\r\n");
				}
				// The property test runs first. Any line of the form word = value is taken as a
				// new property even in the middle of a multi-line value. The property branch
				// assumes an object is already open.
				Matcher matcher = patternPropertyAssignment.matcher(line);
				if (matcher.matches()) {
					currentObject.putProperty(matcher.group(1), matcher.group(2));
					continue;
				}
				matcher = patternCloseObject.matcher(line);
				if (matcher.matches()) {
					// Closing pops the current object, and its parent becomes current again. After
					// the outermost "end", currentObject is null.
					stackObjects.pop();
					currentObject = stackObjects.empty() ? null : stackObjects.peek();
					continue;
				}
				matcher = patternOpenObject.matcher(line);
				if (matcher.matches()) {
					String kind = matcher.group(2);
					// The counter runs across all kinds, so the third object opened, if it is a
					// TQRLabel, gets "TQRLabel_3".
					String elementId = kind + "_" + String.valueOf(++objectsCounter);
					ReportObject newObject = new ReportObject(elementId, matcher.group(1), kind);
					if (currentObject != null) {
						currentObject.addObject(newObject);
					}
					currentObject = newObject;
					// If more than one TQuickRep is opened, the last one becomes the returned
					// root.
					if (currentObject.kind.equals("TQuickRep")) {
						quickReport = currentObject;
					}
					stackObjects.push(currentObject);
					continue;
				}
				// A line matching none of the patterns continues the last property of the current
				// object.
				currentObject.concatLastProperty(line);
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
		// This runs only after reading finished without an exception.
		ThreadProperties.setThreadProperty("QUICK_REPORT_INSTANCE", buf.toString());
		return quickReport;
	}

	/**
	 * One parsed object, with its raw string properties. Its children are sorted by kind into
	 * bands, keyed by name, and typed lists.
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
			properties = new HashMap<String, String>();
			bands = new LinkedHashMap<String, ReportObject>();
			expressions = new ArrayList<ReportObject>();
			sysdata = new ArrayList<ReportObject>();
			dbtext = new ArrayList<ReportObject>();
			labels = new ArrayList<ReportObject>();
			groups = new ArrayList<ReportObject>();
			images = new ArrayList<ReportObject>();
		}

		public boolean asBoolean(String propertyName) {
			// Only the exact text "True" yields true, so "true" or "TRUE" yield false.
			return "True".equals(asString(propertyName));
		}

		public Integer asInteger(String propertyName) {
			String strValue = asString(propertyName);
			Integer intValue = null;
			if (strValue != null) {
				// Integer.parseInt throws NumberFormatException for a value such as "12.5".
				intValue = Integer.parseInt(strValue);
			}
			return intValue;
		}

		public String asString(String propertyName) {
			return StringUtils.getEmptyAsNull((String) properties.get(propertyName));
		}

		public ReportObject getBandById(String id) {
			return (ReportObject) bands.get(id);
		}

		/**
		 * Scans bands in insertion order and returns the first whose BandType equals the given
		 * type, or null if none does.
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
			return bands;
		}

		public Collection<ReportObject> getDbtext() {
			return dbtext;
		}

		public ReportObjectDimensions getDimensions() {
			return new ReportObjectDimensions(this);
		}

		public String getElementId() {
			return elementId;
		}

		public Collection<ReportObject> getExpressions() {
			return expressions;
		}

		public Collection<ReportObject> getGroups() {
			return groups;
		}

		public Collection<ReportObject> getImages() {
			return images;
		}

		public Collection<ReportObject> getLabels() {
			return labels;
		}

		public Collection<ReportObject> getSysdata() {
			return sysdata;
		}

		public String getTrimmedProperty(String propertyName) {
			String propertyValue = asString(propertyName);
			if (propertyValue != null) {
				// Removes the first pair of single quotes with at least one character between
				// them, so "'Total'" becomes "Total". An empty pair "''" is left as is.
				propertyValue = propertyValue.replaceFirst("'([^']+)'", "$1");
			}
			return propertyValue;
		}

		public UnitConverter getUnitConverter() {
			// Only a TQuickRep node chooses the converter, and its Units must be "MM" or an
			// IllegalStateException is thrown. MM values are scaled by 72/254, so 254.0 becomes 72
			// and 100.0 becomes 28, since 28.35 is truncated.
			UnitConverter uc = DEFAULT_UNIT_CONVERTER;
			if ("TQuickRep".equals(kind)) {
				String unit = asString("Units");
				if (!"MM".equals(unit)) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03047", new IllegalStateException(new StringBuilder()
							.append("Este relatório esta dimensionado em '").append(unit)
							.append("' e esta unidade não é aceita. Mude a propriedade 'Units\t' do relatório para '")
							.append("MM").append("'").toString()));
				} else {
					uc = new UnitConverter() {

						public int convertToPixels(double nativeValue) {
							return (int) (nativeValue / 254.0 * 72.0);
						}

					};
				}
			} else {
				// Every other node asks its parent, so the chain of parents must reach a
				// TQuickRep.
				uc = parent.getUnitConverter();
			}
			return uc;
		}

		public boolean hasFontStyle(String styleName) {
			boolean hasStyle = false;
			String fontStyle = asString("Font.Style");
			if (fontStyle != null) {
				// Plain substring test, so "fsBold" is found in "[fsBold,fsItalic]".
				hasStyle = fontStyle.indexOf(styleName) > -1;
			}
			return hasStyle;
		}

		public void setImages(Collection<ReportObject> images) {
			this.images = images;
		}

		private void addObject(ReportObject obj) throws Exception {
			// Bands are keyed by their object name, so a second band with the same name replaces
			// the first, and an unnamed band is stored under a null key. TDataSource and unknown
			// kinds are not stored in any collection.
			if ("TQRBand".equals(obj.kind)) {
				bands.put(obj.bandId, obj);
			} else if ("TQRExpr".equals(obj.kind)) {
				expressions.add(obj);
			} else if ("TQRDBText".equals(obj.kind)) {
				dbtext.add(obj);
			} else if ("TQRLabel".equals(obj.kind)) {
				labels.add(obj);
			} else if ("TQRSysData".equals(obj.kind)) {
				sysdata.add(obj);
			} else if ("TQRGroup".equals(obj.kind)) {
				groups.add(obj);
			} else if ("TQRImage".equals(obj.kind)) {
				images.add(obj);
			} else if ("TDataSource".equals(obj.kind)) {
				;

			}
			// Parent is set for every kind, including unstored ones, so getUnitConverter can walk
			// up from any node.
			obj.parent = this;
		}

		private void concatLastProperty(String value) {
			String oldValue = (String) properties.get(lastProperty);
			// A trailing "+" marks a split string literal. "'Hello ' +" followed by "  'World'"
			// loses the closing quote-plus and the opening quote, which joins them into "'Hello
			// World'".
			if (oldValue != null && oldValue.endsWith("+")) {
				oldValue = oldValue.replaceAll("'(#39)?\\s\\+$", "$1");
				if (value != null) {
					value = value.replaceFirst("\\s*(#39)?\'", "$1");
				}
			}
			StringBuffer buf = new StringBuffer().append(oldValue).append(value);
			putProperty(lastProperty, buf.toString());
		}

		private void putProperty(String propertyName, String propertyValue) {
			lastProperty = propertyName;
			properties.put(propertyName, propertyValue);
		}

		public ReportObject getParent() {
			return parent;
		}
	}

	public static class ReportObjectDimensions {
		/**
		 * Seven numbers are matched, but only the first six are used.
		 */
		private static final Pattern PATTERN_SIZE_REPORT = Pattern.compile(
				"[^-\\d.]*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)[^-\\d.]*");
		private static final Pattern PATTERN_SIZE_BAND = Pattern.compile("[^-\\d.]*([-\\d.]+)\\s+([-\\d.]+)[^-\\d.]*");
		private static final Pattern PATTERN_SIZE_ELEMENTS = Pattern
				.compile("[^-\\d.]*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)[^-\\d.]*");
		private Integer bottomMargin;
		private Integer leftMargin;
		private Integer rightMargin;
		private Integer topMargin;
		private Integer height;
		private Integer width;
		private Integer x;
		private Integer y;

		public ReportObjectDimensions(ReportObject object) {
			UnitConverter uc = object.getUnitConverter();
			if ("TQuickRep".equals(object.kind)) {
				// For Page.Values "(100.0 2970.0 100.0 2100.0 100.0 100.0 0.0)", the mm converter
				// gives height 841 and width 595 and margins of 28. If the pattern does not match,
				// every field stays null.
				Matcher matcher = PATTERN_SIZE_REPORT.matcher(object.asString("Page.Values"));
				if (matcher.matches()) {
					bottomMargin = uc.convertToPixels(Double.valueOf(matcher.group(1)).doubleValue());
					height = uc.convertToPixels(Double.valueOf(matcher.group(2)).doubleValue());
					topMargin = uc.convertToPixels(Double.valueOf(matcher.group(3)).doubleValue());
					width = uc.convertToPixels(Double.valueOf(matcher.group(4)).doubleValue());
					leftMargin = uc.convertToPixels(Double.valueOf(matcher.group(5)).doubleValue());
					rightMargin = uc.convertToPixels(Double.valueOf(matcher.group(6)).doubleValue());
				}
			} else if (!"TQRBand".equals(object.kind)) {
				// Groups use the same two-number pattern as bands, giving height and width. Other
				// elements read four numbers, in order height, x, y and width.
				if (!"TQRGroup".equals(object.kind)) {
					Matcher matcher = PATTERN_SIZE_ELEMENTS.matcher(object.asString("Size.Values"));
					if (matcher.matches()) {
						height = uc.convertToPixels(Double.valueOf(matcher.group(1)).doubleValue());
						x = uc.convertToPixels(Double.valueOf(matcher.group(2)).doubleValue());
						y = uc.convertToPixels(Double.valueOf(matcher.group(3)).doubleValue());
						width = uc.convertToPixels(Double.valueOf(matcher.group(4)).doubleValue());
					}
				} else {
					Matcher matcher = PATTERN_SIZE_BAND.matcher(object.asString("Size.Values"));
					if (matcher.matches()) {
						height = uc.convertToPixels(Double.valueOf(matcher.group(1)).doubleValue());
						width = uc.convertToPixels(Double.valueOf(matcher.group(2)).doubleValue());
					}
				}
			} else {
				Matcher matcher = PATTERN_SIZE_BAND.matcher(object.asString("Size.Values"));
				if (matcher.matches()) {
					height = uc.convertToPixels(Double.valueOf(matcher.group(1)).doubleValue());
					width = uc.convertToPixels(Double.valueOf(matcher.group(2)).doubleValue());
				}
			}
		}

		public Integer getBottomMargin() {
			return bottomMargin;
		}

		public Integer getHeight() {
			return height;
		}

		public Integer getLeftMargin() {
			return leftMargin;
		}

		public Integer getRightMargin() {
			return rightMargin;
		}

		public Integer getTopMargin() {
			return topMargin;
		}

		public Integer getWidth() {
			return width;
		}

		public Integer getX() {
			return x;
		}

		public Integer getY() {
			return y;
		}
	}

	/**
	 * Turns a size number read from the layout into an int pixel value.
	 */
	public static interface UnitConverter {
		public int convertToPixels(double nativeValue);
	}
}
