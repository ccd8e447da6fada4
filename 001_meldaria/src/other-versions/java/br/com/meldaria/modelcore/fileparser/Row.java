/*
 * Holds one line of a fixed-width or delimited file as string slots, one per FieldDescriptor, and
 * turns them on request into trimmed strings, scaled BigDecimal values or Timestamps. The
 * iteration order of the descriptor map sets the slot indexes. parse() writes each descriptor's
 * index and its substring, and every typed accessor goes through getFieldValue, which reads data
 * by that index. With lazyParse set, parse() must run before any value is read. matches() compares
 * the IDENTIFIER fields with their expected identifiers.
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
	 * Splits on the delimiter taken literally, since Pattern.quote stops characters such as '|'
	 * from acting as regex syntax. Descriptor indexes are not assigned here, and String.split
	 * drops trailing empty pieces.
	 */
	public Row(String source, String delimiter,
			LinkedHashMap<String, FieldDescriptor> fieldDescriptors) {
		this.fieldDescriptors = fieldDescriptors;
		this.data = source.split(Pattern.quote(delimiter));
	}

	public Row(String source, LinkedHashMap<String, FieldDescriptor> fieldDescriptors) {
		this(source, fieldDescriptors, false, false);
	}

	public Row(String source, LinkedHashMap<String, FieldDescriptor> fieldDescriptors, boolean zeroBased, boolean lazyParse) {
		this.fieldDescriptors = fieldDescriptors;
		this.source = source;
		this.zeroBased = zeroBased;
		if(!lazyParse)
			this.parse();
	}

	public void parse() {
		data = new String[fieldDescriptors.size()];
		int i = 0;
		for (FieldDescriptor fd : fieldDescriptors.values()) {
			fd.setIndex(i);
			// Positions are 1-based unless zeroBased, and are clamped at 0; e.g. position 5 with
			// length 3 in 1-based mode takes substring(4, 7).
			int iniPos = Math.max(zeroBased ? fd.getPosition() : (fd.getPosition() - 1), 0);
			int endPos = iniPos + fd.getLength();
			// Stops at the first field whose end runs past the source, so that slot and every
			// later slot stay null.
			if(endPos>source.length())
				break;
			data[i++] = source.substring(iniPos, endPos);
		}
	}

	public boolean matches() {
		Iterator<FieldDescriptor> ite = iterator();
		boolean matches = true;
		while (matches && ite.hasNext()) {
			FieldDescriptor d = ite.next();
			if (d.getType() == FieldDescriptor.DataType.IDENTIFIER) {
				matches = d.getIdentifier().equals(getFieldValue(d.getName()));
			}
		}

		return matches;
	}

	public boolean contains(String fieldName) {
		if (this.fieldDescriptors != null) {
			return this.fieldDescriptors.containsKey(fieldName);
		}

		return false;
	}

	public FieldDescriptor getFieldDescriptor(String fieldName) {
		if (this.fieldDescriptors != null) {
			return (FieldDescriptor) this.fieldDescriptors.get(fieldName);
		}

		return null;
	}
	
	/**
	 * Returns the trimmed slot, or null when the field is unknown, its slot is null, or its text
	 * parses as a BigDecimal equal to zero. So '000' and '0.00' both give null, while 'ABC' is
	 * returned as is.
	 */
	public String getFieldValue(String fieldName) {
		FieldDescriptor desc = getFieldDescriptor(fieldName);
		String strValue = null;
		if(desc != null) {
			strValue = data[desc.getIndex()];
		}
		
		if(strValue != null) {
			strValue = strValue.trim();
			
			try {
				BigDecimal value = new BigDecimal(strValue);
				if(value.compareTo(BigDecimal.ZERO)==0) {
					strValue = null;
				}
			}
			catch(NumberFormatException ignored){}
		}
		
		return strValue;
	}

	public BigDecimal asBigDecimal(String fieldName) {
		BigDecimal typedValue = null;
		String value = getFieldValue(fieldName);
		if (StringUtils.getEmptyAsNull(value) != null) {
			FieldDescriptor desc = getFieldDescriptor(fieldName);
			int pow = 0;
			String mask = null;
	
			if ((desc != null)
					&& (StringUtils.getEmptyAsNull(desc.getMask()) != null)) {
				// The mask sets the scale. Either 'N' marks the decimal point or, with no mask,
				// every character other than '-' or a digit does, and the count of characters
				// after the last such mark is the power of ten to divide by.
				mask = desc.getMask().replaceAll("N", ".");
			} else {
				mask = value.replaceAll("[^-0-9]", ".");
			}

			if (mask.lastIndexOf(".") > -1) {
				pow = mask.substring(mask.lastIndexOf(".") + 1).length();
			}
	
			// E.g. '12,34' with no mask gives mask '12.34', pow 2, digits '1234' and result 12.34,
			// while '1234' gives pow 0 and 1234. A value with no digits left makes new BigDecimal
			// throw NumberFormatException.
			value = value.replaceAll("[^-0-9]", "");
			int divisor = pow > 0 ? BigDecimal.valueOf(Math.pow(10, pow))
					.intValue() : BigDecimal.ONE.intValue();
	
			typedValue = new BigDecimal(value).divide(
					BigDecimal.valueOf(divisor), BigDecimalUtil.MATH_CTX);
		}
		
		return typedValue;
	}

	public BigDecimal asBigDecimalOrZero(String fieldName) {
		return BigDecimalUtil.getValueOrZero(asBigDecimal(fieldName));
	}

	public Timestamp asTimestamp(String fieldName) {
		FieldDescriptor desc = getFieldDescriptor(fieldName);
		String patter = "ddMMyyyy";

		if ((desc != null)
				&& (StringUtils.getEmptyAsNull(desc.getMask()) != null)) {
			patter = desc.getMask();
		}

		Timestamp ts = null;
		String value = this.getFieldValue(fieldName);

		try {
			// A zero-valued field also arrives here as null because getFieldValue maps it to null,
			// so '00000000' raises this error instead of being parsed.
			if(value == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
						"CORE_E05558", new IllegalArgumentException(
								"Não foi possível encontrar o valor do campo "
										+ fieldName
										+ " dentro do arquivo. Por favor verifique o layout e o arquivo processado."));
			}
			
			SimpleDateFormat sf = new SimpleDateFormat(patter);
			ts = new Timestamp(sf.parse(value).getTime());
		} catch (ParseException e) {
			IllegalArgumentException exception = (IllegalArgumentException) SKError.registry(
					TSLevel.ERROR,
					"CORE_E03331",
					new IllegalArgumentException(
							"Não foi possível converter o valor " + value
									+ " em um Timestamp."));
			exception.initCause(e);
			throw exception;
		}

		return ts;
	}

	public Timestamp asTimestampSerasa(String fieldName) {
		FieldDescriptor desc = getFieldDescriptor(fieldName);
		String patter = "ddMMyyyy";

		if ((desc != null)
				&& (StringUtils.getEmptyAsNull(desc.getMask()) != null)) {
			patter = desc.getMask();
		}

		Timestamp ts = null;
		String value = this.getFieldValue(fieldName);

		try {
			// Empty, all-zero and all-nine values give a null Timestamp instead of an error.
			if (StringUtils.getEmptyAsNull(value) != null
					&& !"00000000".equals(value)
					&& !"99999999".equals(value)) { 
				// Every '00' pair in the value is rewritten to '20' before parsing with the
				// pattern.
				if (value.startsWith("00"))
					value = value.replaceAll("00", "20");

				SimpleDateFormat sf = new SimpleDateFormat(patter);
				ts = new Timestamp(sf.parse(value).getTime());
			}
		} catch (ParseException e) {
			IllegalArgumentException exception = (IllegalArgumentException) SKError.registry(
					TSLevel.ERROR,
					"CORE_E03332",
					new IllegalArgumentException(
							"Não foi possível converter o valor " + value
									+ " em um Timestamp."));
			exception.initCause(e);
			throw exception;
		}

		return ts;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (FieldDescriptor fd : fieldDescriptors.values()) {
			buf.append(fd.getName()).append("=").append(getFieldValue(fd.getName())).append("\n");
		}
		return buf.toString();
	}

	public Iterator<FieldDescriptor> iterator() {
		return fieldDescriptors.values().iterator();
	}
}
