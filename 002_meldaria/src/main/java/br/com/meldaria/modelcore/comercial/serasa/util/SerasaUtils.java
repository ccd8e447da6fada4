/*
 * Holds static lookup tables of column names and codes, and turns raw query values into display
 * strings. A static initializer fills every table once when the class loads. Callers read the
 * tables through getters that return the same mutable instances, so a change made by one caller is
 * seen by all others. formatField picks a rendering from a numeric field type code, and
 * paramsFromJson turns a parameter map into a Gson JsonObject.
 */
package br.com.meldaria.modelcore.comercial.serasa.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SerasaUtils {

	/**
	 * Both date formatters are single static instances that formatField uses directly and that
	 * their getters return as they are.
	 */
	private static SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Maps column names to the number 2 or 3; PERCEXPORT is put twice with the same value, so the
	 * map holds one entry for it.
	 */
	private static final Map<String, Integer> COLUMNS_FIELDS_TGFINGR = new HashMap<>();
	private static final Map<String, Integer> COLUMNS_COLSPAN;
	private static final List<String> LIST_COLUMN_GROUP;
	private static final List<String> LIST_FIELD_NOT_FORMAT_TO_NUMBER;
	private static final List<String> COLUNMS_FOOTER;
	private static final Map<String, Integer> INDICE_TO_VALUE;
	private static final Map<String, String> FORMAT_FIELDS;


	 static {
		COLUMNS_FIELDS_TGFINGR.put("NRUTRG", 3);
		COLUMNS_FIELDS_TGFINGR.put("DTUTRG", 3);
		COLUMNS_FIELDS_TGFINGR.put("NIRE", 3);
		COLUMNS_FIELDS_TGFINGR.put("CIDADE", 3);
		COLUMNS_FIELDS_TGFINGR.put("UF", 3);
		COLUMNS_FIELDS_TGFINGR.put("CEP", 3);
		COLUMNS_FIELDS_TGFINGR.put("NRFAX", 2);
		COLUMNS_FIELDS_TGFINGR.put("FONECOM", 2);
		COLUMNS_FIELDS_TGFINGR.put("DATAULTATCS", 3);
		COLUMNS_FIELDS_TGFINGR.put("VRCAPSOCCS", 3);
		COLUMNS_FIELDS_TGFINGR.put("VRCAPREACS", 3);
		COLUMNS_FIELDS_TGFINGR.put("VRCAPAUTCS", 3);
		COLUMNS_FIELDS_TGFINGR.put("DESCDNACS", 3);
		COLUMNS_FIELDS_TGFINGR.put("DESCDCRAOCS", 3);
		COLUMNS_FIELDS_TGFINGR.put("DESCPARCS", 3);
		COLUMNS_FIELDS_TGFINGR.put("PERCIMPORT", 2);
		COLUMNS_FIELDS_TGFINGR.put("PERCEXPORT", 2);
		COLUMNS_FIELDS_TGFINGR.put("PERCEXPORT", 2);
		COLUMNS_FIELDS_TGFINGR.put("OPCAOTRIBUTARIA", 3);
		COLUMNS_FIELDS_TGFINGR.put("CNAE", 3);
		COLUMNS_FIELDS_TGFINGR.put("CODSERASA", 3);
		COLUMNS_FIELDS_TGFINGR.put("NUMEMPREGADOS", 3);
		COLUMNS_FIELDS_TGFINGR.put("NROFILIAIS", 3);
		COLUMNS_FIELDS_TGFINGR.put("NRODEPENDENTES", 3);

		// This map starts empty and only gets entries if a caller adds them through
		// getColumnsColspan.
		COLUMNS_COLSPAN = new HashMap<>();

		LIST_COLUMN_GROUP = new ArrayList<>();
		LIST_COLUMN_GROUP.add("ANOCONS");


		LIST_FIELD_NOT_FORMAT_TO_NUMBER = new ArrayList<>();
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("QUANTIDADE");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("QTDRESUMO");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("VARA");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("NROFILIAIS");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("NUMEMPREGADOS");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("NRODEPENDENTES");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("SITCPF");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("QTDETOTAL");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("QTDE");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("QTDEOCOR");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("QTDEBANCO");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("AGENCIACCF");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("AGENCIA");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("CONTACORRENTE");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("DIGITOCONTA");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("CHEQUEINICIAL");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("CHEQUEFINAL");

		COLUNMS_FOOTER = new ArrayList<>();
		COLUNMS_FOOTER.add("QTDREFERENCIA");
		COLUNMS_FOOTER.add("QTDPENDENCIA");
		COLUNMS_FOOTER.add("TOTDEB");
		COLUNMS_FOOTER.add("QTDOCOR");
		COLUNMS_FOOTER.add("QTDACOES");
		COLUNMS_FOOTER.add("QTDPROTESTO");
		COLUNMS_FOOTER.add("QTDEOCORR");
		COLUNMS_FOOTER.add("QTDEOCOR");
		COLUNMS_FOOTER.add("VALORGERAL");
		COLUNMS_FOOTER.add("QTDULTOCO");
		COLUNMS_FOOTER.add("OCORFAC");
		COLUNMS_FOOTER.add("VALORTOTAL");

		// Maps two-character codes to ordinals from 1 to 10; for each letter the codes ending in 3
		// and 4 share a value, e.g. M3 and M4 both give 7.
		INDICE_TO_VALUE = new HashMap<>();
		INDICE_TO_VALUE.put("SR",1);
		INDICE_TO_VALUE.put("B1",2);
		INDICE_TO_VALUE.put("B2",3);
		INDICE_TO_VALUE.put("B3",4);
		INDICE_TO_VALUE.put("B4",4);
		INDICE_TO_VALUE.put("M1",5);
		INDICE_TO_VALUE.put("M2",6);
		INDICE_TO_VALUE.put("M3",7);
		INDICE_TO_VALUE.put("M4",7);
		INDICE_TO_VALUE.put("A1",8);
		INDICE_TO_VALUE.put("A2",9);
		INDICE_TO_VALUE.put("A3",10);
		INDICE_TO_VALUE.put("A4",10);

		FORMAT_FIELDS = new HashMap<>();
		FORMAT_FIELDS.put("DOCUMENTO","cpfcnpj");

	}

	/**
	 * Converts a value to text by fieldType: 0 formats a date, with the time when userType is "H";
	 * 2 renders a BigDecimal; 4 builds a String from a char array; any other type is cast to
	 * String. A null value returns an empty string before the type is checked.
	 */
	public static String formatField(Object value, int fieldType, String userType, int precisao, boolean isFormatNumber) {

		if(value == null){
			return "";
		}

		// A zero precision becomes 2, but it only affects the currency branch, e.g.
		// formatField(new BigDecimal("12.5"), 2, null, 0, false) still returns "12.5".
		if(precisao == 0){
			precisao = 2;
		}

		 String ret = null;

		 // 0 = data/hora, 2 = decimal, 4 = clob
		 switch (fieldType) {
		    case 0:

		        if("H".equals(userType)){
		        	// SimpleDateFormat.format accepts a Date or a Number here; any other object
		        	// throws IllegalArgumentException.
		        	ret = DDMMYYYY_HHMMSS.format(value);
		        }else{
		        	ret = DDMMYYYY.format(value);
	   	        }

		       break;

		    // The value must be a BigDecimal or the cast throws ClassCastException; when
		    // isFormatNumber is false, the plain toString is returned, which can use exponent
		    // notation.
		    case 2:

		    	if(isFormatNumber) {
		    		//formatado monetariamente
		 	       ret = BigDecimalUtil.formatCurrency((BigDecimal) value, precisao).toString();
		    	}else {
			 	   ret = ((BigDecimal) value).toString();
		    	}
		       break;
		    case 4:
 		       // The clob case expects a value that has already been read into a char array.
 		       ret = new String((char[])(char[]) value);
 		       break;
		    default:
		       // A value of any other type that is not a String throws ClassCastException instead
		       // of being converted.
		       ret = (String) value;
		       break;
		 }

		return ret;
	}

	/**
	 * Serializes the map to a JSON string with Gson, then parses that string back into a
	 * JsonObject through JsonUtils, so map keys become member names.
	 */
	public static JsonObject paramsFromJson(Map<String, Object> params){
		JsonObject json = new JsonObject();
		Gson gson = new GsonBuilder().create();
		json = JsonUtils.convertStringToJsonObject(gson.toJson(params));
		return json;
	}

	public static SimpleDateFormat getDDMMYYYY_HHMMSS() {
		return DDMMYYYY_HHMMSS;
	}

	public static SimpleDateFormat getDDMMYYYY() {
		return DDMMYYYY;
	}

	public static Map<String, Integer> getColumnsFieldsTgfingr() {
		return COLUMNS_FIELDS_TGFINGR;
	}

	public static Map<String, Integer> getColumnsColspan() {
		return COLUMNS_COLSPAN;
	}

	public static List<String> getListColumnGroup() {
		return LIST_COLUMN_GROUP;
	}

	public static List<String> getListFieldNotFormatToNumber() {
		return LIST_FIELD_NOT_FORMAT_TO_NUMBER;
	}

	public static List<String> getColunmsFooter() {
		return COLUNMS_FOOTER;
	}

	public static Map<String, Integer> getIndiceToValue() {
		return INDICE_TO_VALUE;
	}

	public static Map<String, String> getFormatFields() {
		return FORMAT_FIELDS;
	}

}
