/*
 * Splits one line of a text file into named fields described by FieldDescriptor entries, and
 * converts them to numbers or timestamps. parse() cuts fixed-width fields by position and length,
 * in descriptor insertion order, and records each descriptor's slot through setIndex. Lookups then
 * go from name to descriptor to index to data. Every typed accessor reads through getFieldValue,
 * so all of them inherit its trimming and its rule that numeric zeros read as null. Conversion
 * failures are registered through SKError and then rethrown.
 */
package br.com.meldaria.modelcore.fileparser;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class Row implements Iterable<FieldDescriptor> {
	private LinkedHashMap<String, FieldDescriptor> fieldDescriptors = null;
	private String[] data = null;
	private boolean zeroBased;
	private String source;

	/**
	 * Pattern.quote makes the delimiter literal, so "|" splits on that character rather than as a
	 * regex. No indices are assigned here, so each descriptor must already carry its column index.
	 */
	public Row(String source, String delimiter, LinkedHashMap<String, FieldDescriptor> fieldDescriptors) {
		this.fieldDescriptors = fieldDescriptors;
		data = source.split(Pattern.quote(delimiter));
	}

	public Row(String source, LinkedHashMap<String, FieldDescriptor> fieldDescriptors) {
		this(source, fieldDescriptors, false, false);
	}

	/**
	 * With lazyParse set to true, parse() must run before any value is read, because data is still
	 * null until then.
	 */
	public Row(String source, LinkedHashMap<String, FieldDescriptor> fieldDescriptors, boolean zeroBased, boolean lazyParse) {
		this.fieldDescriptors = fieldDescriptors;
		this.source = source;
		this.zeroBased = zeroBased;
		if (!lazyParse){
			parse();
		}
	}

	public void parse() {
		data = new String[fieldDescriptors.size()];
		int i = 0;
		for (FieldDescriptor fd : fieldDescriptors.values()) {
			fd.setIndex(i);
			// Positions are 1-based unless zeroBased is set, e.g. position 5 with length 3 gives
			// substring(4, 7). Math.max maps position 0 in 1-based mode to offset 0.
			int iniPos = Math.max(zeroBased ? fd.getPosition() : fd.getPosition() - 1, 0);
			int endPos = iniPos + fd.getLength();
			// A field running past the end of the line stops parsing, and the remaining slots of
			// data stay null.
			if (endPos > source.length())
				break;
			data[i++] = source.substring(iniPos, endPos);
		}
	}

	/**
	 * Only IDENTIFIER fields are compared, each against its trimmed value. The loop stops at the
	 * first mismatch, and a row with no identifier fields matches.
	 */
	public boolean matches() {
		Iterator<FieldDescriptor> ite = iterator();
		boolean matches = true;
		//while itens and (equals = true)
		while (matches && ite.hasNext()) {
			FieldDescriptor d = ite.next();
			if (d.getType() == FieldDescriptor.DataType.IDENTIFIER)
				matches = d.getIdentifier().equals(getFieldValue(d.getName()));
		}
		return matches;
	}

	public boolean contains(String fieldName) {
		if (fieldDescriptors != null)
			return fieldDescriptors.containsKey(fieldName);
		return false;
	}

	public FieldDescriptor getFieldDescriptor(String fieldName) {
		if (fieldDescriptors != null)
			return fieldDescriptors.get(fieldName);
		return null;
	}

	public String getFieldValue(String fieldName) {
		FieldDescriptor desc = getFieldDescriptor(fieldName);
		String strValue = null;
		if (desc != null)
			strValue = data[desc.getIndex()];
		if (strValue != null) {
			strValue = strValue.trim();
			try {
				BigDecimal value = new BigDecimal(strValue);
				// Any text that parses as zero, e.g. "000" or "0.00", becomes null. Non-numeric
				// text is returned trimmed.
				if (value.compareTo(BigDecimal.ZERO) == 0)
					strValue = null;
			} catch (NumberFormatException e) {
				// deixa como string mesmo
			}
		}
		return strValue;
	}

	public BigDecimal asBigDecimal(String fieldName) {
		BigDecimal typedValue = null;
		String value = getFieldValue(fieldName);
		String oldValue = value;
		if (StringUtils.getEmptyAsNull(value) != null) {

			FieldDescriptor desc = getFieldDescriptor(fieldName);

			int pow = 0;
			String mask = null;
			// The number of decimal places is the count of characters after the last '.', and each
			// N in a descriptor mask counts as that separator: "999N99" gives 2.
			if (desc != null && StringUtils.getEmptyAsNull(desc.getMask()) != null) {
				mask = desc.getMask().replaceAll("N", ".");
			} else {
				// Without a mask, any character other than a digit or '-' counts as a separator.
				// "1234,56" gives pow 2, so the digits 123456 divided by 100 give 1234.56, while
				// "12345" gives pow 0.
				mask = value.replaceAll("[^-0-9]", ".");
			}

			if (mask.lastIndexOf(".") > -1) {
				pow = mask.substring(mask.lastIndexOf(".") + 1).length();
			}
			value = value.replaceAll("[^-0-9]", "");
			int divisor = pow > 0 ? BigDecimal.valueOf(Math.pow(10, pow)).intValue() : BigDecimal.ONE.intValue();
			
			try {
				typedValue = new BigDecimal(value).divide(BigDecimal.valueOf(divisor), BigDecimalUtil.MATH_CTX);
			} catch (NumberFormatException e) {
				// Text with no digits left, or with a '-' that is out of place, fails here and is
				// reported with the original value.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06624",
						new IllegalStateException("O valor '" + oldValue + "' informado em " + fieldName + ", n\u00e3o pode ser convertido em BigDecimal"));
			}
		}
		return typedValue;

	}
	
	public BigDecimal asBigDecimalOrZero(String fieldName) {
		return BigDecimalUtil.getValueOrZero(asBigDecimal(fieldName));
	}

	public Timestamp asTimestamp(String fieldName) {
		FieldDescriptor desc = getFieldDescriptor(fieldName);
		String patter = "ddMMyyyy";
		if (desc != null && StringUtils.getEmptyAsNull(desc.getMask()) != null) {
			patter = desc.getMask();
		}
		Timestamp ts = null;
		String value = getFieldValue(fieldName);
		try {
			// A missing value, including one read as zero, raises an exception instead of
			// returning null.
			if (value == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05558",
						new IllegalArgumentException("N\u00e3o foi poss\u00edvel encontrar o valor do campo " + fieldName + " dentro do arquivo. Por favor verifique o layout e o arquivo processado."));
			}else {
				SimpleDateFormat sf = new SimpleDateFormat(patter);
				// SimpleDateFormat is lenient by default, so a day such as 32 rolls into the next
				// month instead of failing.
				ts = new Timestamp(sf.parse(value).getTime());
			}
		} catch (ParseException e) {
			// value is not valid
			IllegalArgumentException exception = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03331",
					new IllegalArgumentException("N\u00e3o foi poss\u00edvel converter o valor " + value + " em um Timestamp."));
			exception.initCause(e);
			throw exception;
		}
		return ts;
	}

	// Datas vazias, zeradas ou "99999999" resultam em null
	public Timestamp asTimestampSerasa(String fieldName) {
		FieldDescriptor desc = getFieldDescriptor(fieldName);
		String patter = "ddMMyyyy";
		if (desc != null && StringUtils.getEmptyAsNull(desc.getMask()) != null) {
			patter = desc.getMask();
		}
		Timestamp ts = null;
		String value = getFieldValue(fieldName);
		try {
			if (StringUtils.getEmptyAsNull(value) != null && !"00000000".equals(value) && !"99999999".equals(value)){
				// replaceAll rewrites every "00" pair, not only the prefix: "00052000" becomes
				// "20052200".
				if (value.startsWith("00")){
					value=value.replaceAll("00", "20");					
				}
				// The dotted form "01.02.2024" becomes "01022024".
				if (value.length()==10 && value.contains(".")) {
					value = value.replace(".", "");
				}
				// Drops one leading zero from a longer value, e.g. "012012024" becomes "12012024".
				if (value.length() > 8 && value.substring(0, 1).equals("0")) {
					value = value.substring(1);
				}
				SimpleDateFormat sf = new SimpleDateFormat(patter);
				ts = new Timestamp(sf.parse(value).getTime());

			}
		} catch (ParseException e) {
			// value is not valid
			IllegalArgumentException exception = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03332",
					new IllegalArgumentException("N\u00e3o foi poss\u00edvel converter o valor " + value + " em um Timestamp."));
			exception.initCause(e);
			throw exception;
		}
		return ts;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (FieldDescriptor fd : fieldDescriptors.values())
			buf.append(fd.getName()).append("=").append(getFieldValue(fd.getName())).append("\n");
		return buf.toString();
	}

	public Iterator<FieldDescriptor> iterator() {
		return fieldDescriptors.values().iterator();
	}

}
