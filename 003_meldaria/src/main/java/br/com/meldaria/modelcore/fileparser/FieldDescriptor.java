package br.com.meldaria.modelcore.fileparser;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A field of a text file layout (fixed width or delimited): name, label, type, position and width,
 * mask, the value that identifies its kind of row, and its index in the row.
 *
 * Masks follow Row: for numbers, the characters after the last "N" give the number of implied
 * decimals ("NDD": two); for dates, the mask is a date pattern (ddMMyyyy when none).
 */
public class FieldDescriptor {

	/**
	 * Types of a field. The codes stored in the layouts (TIPOCAMPO, TIPO) are not visible in the
	 * code; these are the data dictionary's letters for the same types, with "R" for the field that
	 * identifies the kind of row (registro).
	 */
	public enum DataType {
		TEXT("S"), INTEGER("I"), DECIMAL("F"), DATE("D"), DATETIME("H"), IDENTIFIER("R");

		private final String key;

		DataType(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	private final String name;
	private final String label;
	private final DataType type;
	private int position;
	private int length;
	private String mask;
	private String identifier;
	private int index;

	public FieldDescriptor(String name, String label, DataType type) {
		this.name = name;
		this.label = label;
		this.type = type == null ? DataType.TEXT : type;
	}

	/** The type of a stored code; an unknown or empty code is text. */
	public static DataType getDataType(String key) {
		if (key != null) {
			for (DataType t : DataType.values()) {
				if (t.getKey().equalsIgnoreCase(key.trim())) {
					return t;
				}
			}
		}
		return DataType.TEXT;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public DataType getType() {
		return type;
	}

	public void setLimits(int position, int length) {
		this.position = position;
		this.length = length;
	}

	public int getPosition() {
		return position;
	}

	public int getLength() {
		return length;
	}

	public String getMask() {
		return mask;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * The value as written to the file: numbers as digits with the mask's implied decimals, zero
	 * filled on the left; dates by the mask; text as is, space filled on the right. With a width,
	 * the text is cut or filled to it.
	 */
	public String normalize(Object value) {
		String texto;
		boolean numerico = false;
		if (value == null) {
			texto = "";
		} else if (type == DataType.INTEGER || type == DataType.DECIMAL || (value instanceof BigDecimal && type != DataType.IDENTIFIER)) {
			BigDecimal numero = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
			int escala = 0;
			if (StringUtils.getEmptyAsNull(mask) != null && mask.lastIndexOf('N') > -1) {
				escala = mask.length() - mask.lastIndexOf('N') - 1;
			}
			texto = numero.movePointRight(escala).setScale(0, RoundingMode.HALF_UP).abs().toPlainString();
			if (numero.signum() < 0) {
				texto = "-" + texto;
			}
			numerico = true;
		} else if (value instanceof Date) {
			String padrao = StringUtils.getEmptyAsNull(mask) != null ? mask : (type == DataType.DATETIME ? "ddMMyyyyHHmmss" : "ddMMyyyy");
			texto = new SimpleDateFormat(padrao).format((Date) value);
		} else {
			texto = value.toString();
		}

		if (length <= 0) {
			return texto;
		}
		if (texto.length() > length) {
			return numerico ? texto.substring(texto.length() - length) : texto.substring(0, length);
		}
		StringBuilder sb = new StringBuilder(length);
		if (numerico) {
			for (int i = texto.length(); i < length; i++) {
				sb.append('0');
			}
			sb.append(texto);
		} else {
			sb.append(texto);
			while (sb.length() < length) {
				sb.append(' ');
			}
		}
		return sb.toString();
	}
}
