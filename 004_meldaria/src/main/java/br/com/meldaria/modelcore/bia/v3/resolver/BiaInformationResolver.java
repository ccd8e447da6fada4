/*
 * Maps DynamicVO rows and JDBC ResultSet rows into BiaInformation and BiaInformationParameter
 * models, and turns a BiaInformation with its parameters into a BiaInformationDto for the API.
 * Both information readers use the same columns and the same rule on required fields, so a row
 * builds the same model whichever source it comes from. A parameter row is read in a set order:
 * first its type code is decoded, then the value is read from the column for that type and turned
 * into a string. The DTO conversion stamps the current partner id on the information and on each
 * of its parameters.
 */
package br.com.meldaria.modelcore.bia.v3.resolver;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.bia.v3.BiaUtils;
import br.com.meldaria.modelcore.bia.v3.dto.BiaInformationDto;
import br.com.meldaria.modelcore.bia.v3.dto.BiaInformationParameterDto;
import br.com.meldaria.modelcore.bia.v3.model.BiaInformation;
import br.com.meldaria.modelcore.bia.v3.model.BiaInformationParameter;
import br.com.meldaria.modelcore.bia.v3.model.BiaInformationParameterType;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BiaInformationResolver {

	/**
	 * Resolve uma instância de informação a partir do VO.
	 * 
	 * @param vo
	 * @return instância de informação, caso os dados do VO sejam válidos, ou null.
	 */
	public static BiaInformation getInformationFromVO(DynamicVO vo) {
		if (vo != null) {
			BigDecimal id = vo.asBigDecimal("CODGBI");
			BigDecimal gadgetId = vo.asBigDecimal("NUGDG");
			String levelId = vo.asString("IDLVL");
			String componentId = vo.asString("IDCMP");
			String description = vo.asString("DESCRGBI");
			String fieldGroup = vo.asString("CAMPOAGRUP");
			String fieldValue = vo.asString("CAMPOVALOR");
			// CAMPOAGRUP (fieldGroup) is the only optional column, so the result may carry a null
			// field group.
			if (id != null && gadgetId != null && levelId != null && componentId != null && description != null
					&& fieldValue != null) {
				return new BiaInformation(id, gadgetId, levelId, componentId, description, fieldGroup, fieldValue);
			}
		}
		return null;
	}

	/**
	 * Resolve uma instância de informação a partir do ResultSet.
	 * 
	 * @param resultSet
	 * @return instância da informação, caso os dados do ResultSet sejam válidos, ou
	 *         null.
	 * @throws SQLException
	 */
	public static BiaInformation getInformationFromResultSet(ResultSet resultSet) throws SQLException {
		// Reads the row the cursor is on now, so the caller must already have moved the ResultSet
		// to a row.
		BigDecimal id = resultSet.getBigDecimal("CODGBI");
		BigDecimal gadgetId = resultSet.getBigDecimal("NUGDG");
		String levelId = resultSet.getString("IDLVL");
		String componentId = resultSet.getString("IDCMP");
		String description = resultSet.getString("DESCRGBI");
		String fieldGroup = resultSet.getString("CAMPOAGRUP");
		String fieldValue = resultSet.getString("CAMPOVALOR");
		// Same required-field rule as getInformationFromVO. Keep the two checks in step so both
		// sources accept the same rows.
		if (id != null && gadgetId != null && levelId != null && componentId != null && description != null
				&& fieldValue != null) {
			return new BiaInformation(id, gadgetId, levelId, componentId, description, fieldGroup, fieldValue);
		}
		return null;
	}

	/**
	 * Resolve uma instância de parâmetro da informação a partir do VO.
	 * 
	 * @param vo
	 * @return instância do parâmetro, caso os dados do VO sejam válidos, ou null.
	 */
	public static BiaInformationParameter getInformationParameterFromVO(DynamicVO vo) {
		if (vo != null) {
			// The type is decoded before anything else. An unknown code gives null without reading
			// the other columns.
			BiaInformationParameterType type = getInformationParameterTypeFromValue(vo.asString("TIPO"));
			if (type != null) {
				BigDecimal informationId = vo.asBigDecimal("CODGBI");
				String key = vo.asString("CHAVE");
				String value = null;
				// Only TEXT, NUMBER and DATE_TIME read a stored value. Every other type goes to
				// the default branch and leaves value null.
				switch (type) {
				case TEXT:
					value = vo.asString("VLRTXT");
					break;
				case NUMBER:
					// BigDecimal.toString keeps the scale, so a stored 12.50 becomes "12.50".
					value = vo.asBigDecimal("VLRDEC").toString();
					break;
				case DATE_TIME:
					Timestamp timestamp = vo.asTimestamp("VLRDAT");
					// A new formatter is built on each call. It gives second precision on a
					// 24-hour clock, in the JVM's default time zone.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					value = dateFormat.format(timestamp);
					break;
				default:
					break;
				}

				// The value is not checked, so parameters of the types that read no column are
				// built with a null value.
				if (informationId != null && key != null) {
					return new BiaInformationParameter(informationId, type, key, value);
				}
			}
		}
		return null;
	}

	/**
	 * Matches the code without regard to case, so "t" gives TEXT and "ul" gives CURRENT_USER. Any
	 * code not listed gives null.
	 */
	private static BiaInformationParameterType getInformationParameterTypeFromValue(String typeValue) {
		if (typeValue.equalsIgnoreCase("T")) {
			return BiaInformationParameterType.TEXT;
		}
		if (typeValue.equalsIgnoreCase("N")) {
			return BiaInformationParameterType.NUMBER;
		}
		if (typeValue.equalsIgnoreCase("D")) {
			return BiaInformationParameterType.DATE_TIME;
		}
		if (typeValue.equalsIgnoreCase("UL")) {
			return BiaInformationParameterType.CURRENT_USER;
		}
		if (typeValue.equalsIgnoreCase("SD")) {
			return BiaInformationParameterType.CURRENT_DATE;
		}
		if (typeValue.equalsIgnoreCase("NU")) {
			return BiaInformationParameterType.NULL;
		}
		if (typeValue.equalsIgnoreCase("NN")) {
			return BiaInformationParameterType.NOT_NULL;
		}
		if (typeValue.equalsIgnoreCase("VA")) {
			return BiaInformationParameterType.EMPTY;
		}
		return null;
	}

	/**
	 * Converte uma instância da informação para seu respectivo DTO, para ser
	 * utilizado na API.
	 * 
	 * @param information
	 * @return DTO da informação.
	 */
	public static BiaInformationDto convertToDto(BiaInformation information) {
		// Read once, then set on the information DTO and on every parameter DTO, so all of them
		// carry the same partner id.
		BigDecimal partnerId = BiaUtils.getPartnerId();

		BiaInformationDto informationDto = new BiaInformationDto();
		informationDto.setPartnerId(partnerId);
		informationDto.setInformationId(information.getId());
		informationDto.setGadgetId(information.getGadgetId());
		informationDto.setLevelId(information.getLevelId());
		informationDto.setComponentId(information.getComponentId());
		informationDto.setDescription(information.getDescription());
		informationDto.setFieldGroup(information.getFieldGroup());
		informationDto.setFieldValue(information.getFieldValue());

		List<BiaInformationParameterDto> parametersDto = new ArrayList<BiaInformationParameterDto>();
		// Needs a non-null parameter list. An empty list gives an empty DTO list.
		for (BiaInformationParameter parameter : information.getParameters()) {
			BiaInformationParameterDto parameterDto = new BiaInformationParameterDto();
			parameterDto.setPartnerId(partnerId);
			parameterDto.setInformationId(parameter.getInformationId());
			parameterDto.setType(parameter.getType());
			parameterDto.setName(parameter.getName());
			// Copies the string value already built from the typed column when the parameter was
			// read.
			parameterDto.setValue(parameter.getValue());
			parametersDto.add(parameterDto);
		}
		informationDto.setParameters(parametersDto);

		return informationDto;
	}

}
