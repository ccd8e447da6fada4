/*
 * Hides a fixed set of TSICTA bank account fields. It splits one comma-separated literal into
 * trimmed field names and returns them as the invisible fields. The literal yields 37 names in
 * their written order, and blank tokens are dropped.
 */
package br.com.meldaria.modelcore.dynaform;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;

public class ContaBancariaDynaformHelper extends DynaformHelperAdapter {

	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		Collection<String> fields = new ArrayList();
		// Separators vary: most entries are ", " but some have no space, as in
		// INSTRUCAOI,TSICTA.INSTRUCAOII. The literal also ends in a space, which is why each token
		// is trimmed.
		String stringFields = "TSICTA.CARTEIRA, TSICTA.CONVENIO, TSICTA.INSTRUCAOI,TSICTA.INSTRUCAOII, TSICTA.DIASPROT, TSICTA.REMBCO, TSICTA.REMBCOMAX, TSICTA.ZERARAUT, TSICTA.CODCTABCOINTREM, TSICTA.SEQREM, TSICTA.REMFINAL, TSICTA.SEQREM2, "
				+ "TSICTA.REMFINAL2, TSICTA.EMITEBOLETA, TSICTA.CTADEFEMIBOL, TSICTA.IMPBOLETA, TSICTA.TIPOIMPRESSORA, TSICTA.MODBOLETA, TSICTA.VLRMINBOLETA, TSICTA.CTAMINBOLETA, TSICTA.TAXA, TSICTA.CATEGLANCHQ, TSICTA.MODALIDADE, TSICTA.SUBRESTMODULO,"
				+ " TSICTA.MULTIPNOSSONUM, TSICTA.TIPMULTIPSOMA, TSICTA.TIPMODNOSSNUM, TSICTA.RESTOSUBST1, TSICTA.RESTOSUBST2, TSICTA.RESTOSUBST3, TSICTA.DIGITOSUBST1, TSICTA.DIGITOSUBST2, TSICTA.DIGITOSUBST3, TSICTA.NOSSONUMATIVO,"
				+ " TSICTA.LINHADIGATIVO, TSICTA.CAMPOLIVRE, TSICTA.NOSSONUMERO ";
		
		if(stringFields != null) {
			// The split gives 37 tokens, for example " TSICTA.CONVENIO", which the trim below
			// reduces to "TSICTA.CONVENIO".
			String[] fieldsArray = stringFields.split(",");
			
			for (int i = 0; i < fieldsArray.length; i++) {
				String field = fieldsArray[i].trim();
				// A token is added only when StringUtils.getEmptyAsNull returns non-null for it,
				// so a doubled comma added to the literal would not add a blank name.
				if(StringUtils.getEmptyAsNull(field) != null) {
					fields.add(field);
				}
			}		
			return fields;
		}				
		
		return fields;
	}
}
