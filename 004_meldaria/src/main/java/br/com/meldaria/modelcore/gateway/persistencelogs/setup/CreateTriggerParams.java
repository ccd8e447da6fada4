/*
 * Holds a table name, trigger name and primary-key column list, and renders those keys as SQL
 * concatenation expressions for trigger bodies, one form for Oracle and one for SQL Server. Lombok
 * supplies the constructor, builder, accessors, equals, hashCode and toString, while the
 * hand-written getPks takes the place of the generated getter.
 */
package br.com.meldaria.modelcore.gateway.persistencelogs.setup;

import br.com.meldaria.modelcore.gateway.persistencelogs.dto.PrimaryKeyDTO;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor
@Data
@Builder
public class CreateTriggerParams {

	private String tableName;
	private String triggerName;
	private List<PrimaryKeyDTO> pks;

	/**
	 * Creates the list lazily and stores it in the field, so a builder call without pks still
	 * returns a non-null list that later additions stay in.
	 */
	public List<PrimaryKeyDTO> getPks() {
		if(pks == null) {
			pks = new LinkedList<>();
		}
		return pks;
	}

	/**
	 * Example with keys ID (NUMBER) and DT (DATE) and isChanged true gives roughly 'ID:' ||
	 * TO_CHAR( :NEW.ID) || ';' || 'DT:' || TO_CHAR( :NEW.DT, 'RRRR-MM-DD HH24:MI:SS'), and an
	 * empty list gives an empty string.
	 */
	public String getPksToTriggerOracle(boolean isChanged){
		StringBuilder pk = new StringBuilder();
		List<PrimaryKeyDTO> dtos = getPks();

		for(Iterator<PrimaryKeyDTO> it = dtos.iterator(); it.hasNext();) {
			PrimaryKeyDTO dto = it.next();
			pk.append(" '").append(dto.getNomeColuna()).append(":' || TO_CHAR(")
					.append(buildFieldNameToTriggerOracle(isChanged)).append(dto.getNomeColuna());

			// Only a DATE column gets an explicit format mask; every other type relies on the
			// default TO_CHAR conversion.
			if("DATE".equalsIgnoreCase(dto.getTipo())) {
				pk.append(", 'RRRR-MM-DD HH24:MI:SS')");
			}else {
				pk.append(") ");
			}

			// The separator goes only between keys, so the expression never ends with a dangling
			// concatenation.
			if(it.hasNext()) {
				pk.append(" || ';' || ");
			}
		}

		return pk.toString();
	}

	/**
	 * True selects the :NEW row values and false the :OLD ones.
	 */
	private StringBuilder buildFieldNameToTriggerOracle(boolean isChanged) {
		StringBuilder pk = new StringBuilder();
		if(isChanged) {
			pk.append(" :NEW.");
		}else {
			pk.append(" :OLD.");
		}
		return pk;
	}

	/**
	 * Same key:value;key:value shape as the Oracle form, but with + concatenation and bare column
	 * names; DATETIME uses CONVERT style 120 (yyyy-mm-dd hh:mi:ss) and other types use CAST.
	 */
	public String getPksToTriggerMSServer(){
		StringBuilder pk = new StringBuilder();

		List<PrimaryKeyDTO> dtos = getPks();

		for(Iterator<PrimaryKeyDTO> it = dtos.iterator(); it.hasNext();) {
			PrimaryKeyDTO dto = it.next();
			if("DATETIME".equalsIgnoreCase(dto.getTipo())) {
				pk.append(" '").append(dto.getNomeColuna()).append(":' + CONVERT(NVARCHAR(MAX), ").append(dto.getNomeColuna()).append(", 120) ");
			}else {
				pk.append(" '").append(dto.getNomeColuna()).append(":' + CAST(").append(dto.getNomeColuna()).append(" AS NVARCHAR(MAX)) ");
			}

			if(it.hasNext()) {
				pk.append(" + ';' + " );
			}
		}

		return pk.toString();
	}
}
