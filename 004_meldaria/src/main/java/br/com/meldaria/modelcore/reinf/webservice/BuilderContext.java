/*
 * Holds the state for turning one queued event into output from SQL templates: the SQL file name
 * and directory, the element name, the connection, the event and the builder options.
 * parseMetadata reads the template's metadata text into per-column settings, a current path
 * section, an optional root name and child contexts for sub-query columns. Those children share
 * the parent's connection, event and options, and resolve their SQL relative to the parent's
 * directory. ColumnMD.asString then formats and checks column values by the settings each column
 * declared.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinf;
import br.com.meldaria.modelcore.reinf.util.ReinfConfig;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class BuilderContext {

	/**
	 * One Gson instance, shared by all contexts, fills RootMD, PathMD and ColumnMD from JSON keys
	 * that match their field names.
	 */
	private static Gson GSON = new Gson();
	String sqlName;
	String elemName = "main";
	DynamicEventBuilder.BuilderOptions options;
	Connection conn;
	EventoFilaReinf evento;
	StringBuilder sqlPath;
	RootMD rootMD;
	/**
	 * Column name to settings; several names may share one ColumnMD instance.
	 */
	Map<String, ColumnMD> mdCache;
	/**
	 * Only paths declared in JSON with an if clause, keyed by path name.
	 */
	Map<String, PathMD> conditionalPaths;
	BuilderContext parentCtx;
	List<BuilderContext> depCtxs;
	/**
	 * Path section of the most recent $PATH line; columns declared after it inherit its name.
	 */
	private PathMD currCtxPath = null;
	ColumnMD md;

	public BuilderContext(String sqlName, String elemName, Connection conn, EventoFilaReinf evento, DynamicEventBuilder.BuilderOptions options) {
		this(sqlName, elemName, conn, evento, options, null, null);
	}

	/**
	 * evento must be set before the root branch calls getEventName. A root context reads its SQL
	 * from the configured templates path plus the event name, so event "R-1000" gives templates
	 * path + "r1000/"; if loading the configuration fails, the stack trace is printed and sqlPath
	 * stays null. A child with sqlName "sub/x.sql" gets the parent's path plus "sub/" and sqlName
	 * "x.sql".
	 */
	public BuilderContext(String sqlName, String elemName, Connection conn, EventoFilaReinf evento, DynamicEventBuilder.BuilderOptions options,
			BuilderContext parentCtx, ColumnMD md) {
		this.sqlName = sqlName;
		this.elemName = elemName;
		this.conn = conn;
		this.parentCtx = parentCtx;
		this.evento = evento;
		this.options = options;
		this.md = md;
		this.mdCache = new HashMap();
		this.conditionalPaths = new HashMap();
		if (parentCtx == null) {
			try {
				ReinfConfig.load();
				sqlPath = new StringBuilder(ReinfConfig.getInstance().getPathTemplatesReinf()).append(getEventName()).append("/");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			File sqlFile = new File(sqlName);
			if (sqlFile.getParent() != null) {
				sqlPath = new StringBuilder(parentCtx.sqlPath).append(sqlFile.getParent()).append("/");
				this.sqlName = sqlFile.getName();
			} else {
				sqlPath = new StringBuilder(parentCtx.sqlPath);
			}
		}
	}

	public BuilderContext buildChildCtx(ColumnMD md, String elemName) {
		return new BuilderContext(md.sql, elemName, this.conn, this.evento, this.options, this, md);
	}

	/**
	 * Reads one name=value setting per line, skipping blank lines and lines that start with '#'.
	 * The split is at the first '=', so JSON values may contain '='.
	 */
	public void parseMetadata(StringBuffer mdStr) {
		String[] lines = mdStr.toString().split("\n");
		lineLoop: for (String line : lines) {
			if (!StringUtils.isEmpty(line) && !line.startsWith("#")) {
				line = line.replace("\r", "").replace("\n", "");
				String name = null;
				String value = null;
				int firstEqual = line.indexOf("=");
				if (firstEqual == -1) {
					name = line;
				} else {
					name = line.substring(0, firstEqual);
					value = line.substring(firstEqual + 1);
				}

				// $PATH opens a section: a JSON value must name the path, a plain value becomes
				// the name, and $ROOT gives an unnamed path that returns later columns to the
				// root.
				if ("$PATH".equals(name)) {
					PathMD pathMD;
					if (value != null && value.startsWith("{")) {
						pathMD = (PathMD) BuilderContext.GSON.fromJson(value, PathMD.class);
						if (pathMD.name == null) {
							throw new IllegalArgumentException("Nome do path é obrigatório. [" + line + "]");
						}

						if (pathMD.ifClause != null) {
							this.conditionalPaths.put(pathMD.name, pathMD);
						}
					} else {
						pathMD = new PathMD();
						if (!"$ROOT".equals(value)) {
							pathMD.name = value;
						}
					}

					currCtxPath = pathMD;
				} else if ("$ROOT".equals(name)) {
					// A named root overrides the element name passed to the constructor.
					rootMD = (RootMD) BuilderContext.GSON.fromJson(value, RootMD.class);
					if (rootMD.name != null) {
						elemName = rootMD.name;
					}
				} else {
					ColumnMD md = null;
					if (value != null) {
						md = (ColumnMD) BuilderContext.GSON.fromJson(value, ColumnMD.class);
						// SQ and PSQ columns need an sql file, and each spawns a child context
						// named after the setting's name, kept in depCtxs in declaration order.
						if (!"SQ".equals(md.type) && !"PSQ".equals(md.type)) {
							// An explicit path in the JSON wins; otherwise the current section's
							// name is used.
							if (md.path == null && currCtxPath != null) {
								md.path = currCtxPath.name;
							}
						} else {
							if (depCtxs == null) {
								depCtxs = new ArrayList();
							}

							if (md.sql == null) {
								throw new IllegalArgumentException(
										"Para colunas do tipo SQ, a propriedade 'sql' deve ser informada. [" + name + "]");
							}

							depCtxs.add(this.buildChildCtx(md, name));
							// The child already holds this md, so the path filled in here is still
							// visible to it.
							if (md.path == null && currCtxPath != null) {
								md.path = currCtxPath.name;
							}
						}

						// A comma-separated name such as "VL_A, VL_B" maps each trimmed name to
						// this one shared instance; a name declared twice keeps the later
						// settings.
						String[] names = name.split(",");
						String[] nameList = names;
						int nameCount = names.length;
						int nameIndex = 0;

						while (true) {
							if (nameIndex >= nameCount) {
								continue lineLoop;
							}

							String currName = nameList[nameIndex];
							this.addColumnMD(currName, md);
							++nameIndex;
						}
					}

					// A name with no '=' gets default settings and only inherits the current path.
					md = new ColumnMD();
					if (currCtxPath != null) {
						md.path = currCtxPath.name;
					}

					String[] names = name.split(",");
					String[] nameList = names;
					int nameCount = names.length;
					int nameIndex = 0;

					while (true) {
						if (nameIndex >= nameCount) {
							continue lineLoop;
						}

						String currName = nameList[nameIndex];
						this.addColumnMD(currName, md);
						++nameIndex;
					}
				}
			}
		}

	}

	private void addColumnMD(String name, ColumnMD md) {
		this.mdCache.put(name.trim(), md);
	}

	/**
	 * Strips hyphens and lowercases, so "R-2010" becomes "r2010".
	 */
	public String getEventName() {
		String tipoEvento = this.evento.getTipoEvento().replace("-", "");
		return tipoEvento.toLowerCase();
	}

	/**
	 * Exact, untrimmed lookup; null when the column was never declared.
	 */
	public ColumnMD getColumnMD(String columnName) {
		return (ColumnMD) this.mdCache.get(columnName);
	}

	static class RootMD {
		String name;
	}

	/**
	 * Settings for one column, filled by Gson; a zero maxLenght or minLenght means no limit.
	 */
	static class ColumnMD {
		String name;
		String mask;
		String path;
		boolean ignore;
		boolean required;
		boolean removeInvalidChars;
		int maxLenght;
		int minLenght;
		String pattern;
		int minOcor;
		int maxOcor;
		String type;
		String sql;
		@SerializedName("if")
		String ifClause;
		Map<String, Object> params;

		public String asString(String exportName, Object value) {
			return this.asString(exportName, value, false);
		}

		/**
		 * Timestamps and BigDecimals use mask as a format pattern when it is set. With mask
		 * "#,##0.00", 1234.5 gives "1,234.50" when isPointSeparator is true (US symbols) and
		 * "1.234,50" otherwise (Brazilian symbols).
		 */
		public String asString(String exportName, Object value, boolean isPointSeparator) {
			if (value == null) {
				return null;
			} else if (value instanceof Timestamp) {
				return this.mask == null ? value.toString() : (new SimpleDateFormat(this.mask)).format((Timestamp) value);
			} else if (value instanceof BigDecimal) {
				if (this.mask == null) {
					return value.toString();
				} else if (isPointSeparator) {
					return (new DecimalFormat(this.mask, new DecimalFormatSymbols(new Locale("en", "US")))).format(value);
				} else {
					DecimalFormat df = new DecimalFormat();
					df.setDecimalFormatSymbols(new DecimalFormatSymbols(new Locale("pt", "BR")));
					df.applyPattern(this.mask);
					return df.format(value);
				}
			} else if (value instanceof String) {
				// Strings become null when getEmptyAsNull yields null; otherwise maxLenght,
				// minLenght and pattern are checked in that order, and pattern must match the
				// whole value because String.matches is used.
				String strValue = StringUtils.getEmptyAsNull((String) value);
				if (strValue == null) {
					return null;
				} else if (this.maxLenght > 0 && strValue.length() > this.maxLenght) {
					throw new IllegalStateException("Valor do campo " + exportName + " deve possuir no mÃ¡ximo " + this.maxLenght
							+ " caracteres. [" + strValue + "]");
				} else if (this.minLenght > 0 && strValue.length() < this.minLenght) {
					throw new IllegalStateException("Valor do campo " + exportName + " deve possuir no mÃ­nimo " + this.minLenght
							+ " caracteres. [" + strValue + "]");
				} else if (this.pattern != null && !strValue.matches(this.pattern)) {
					throw new IllegalStateException(
							"Valor do campo " + exportName + " nÃ£o foi validado por sua regex " + this.pattern + ". [" + strValue + "]");
				} else {
					return strValue;
				}
			} else {
				// Any other type is passed through toString without checks.
				return value.toString();
			}
		}
	}

	/**
	 * A path section; an if clause causes it to be recorded in conditionalPaths.
	 */
	static class PathMD {
		String name;
		@SerializedName("if")
		String ifClause;
	}
}
