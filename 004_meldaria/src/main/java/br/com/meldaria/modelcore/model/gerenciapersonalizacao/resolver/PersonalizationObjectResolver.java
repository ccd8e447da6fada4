/*
 * Turns one personalization record into a PersonalizationObject by reading the sequence, user
 * code, personalization token, account and company ids, developer flag and creation timestamp from
 * named columns. The user fields go into a nested UserPersonalization in the constructor order
 * user, token, account, developer, company. The sequence and creation date stay on the outer
 * object. A null record yields null.
 */
package br.com.meldaria.modelcore.model.gerenciapersonalizacao.resolver;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObject;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.UserPersonalization;

import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class PersonalizationObjectResolver {
	
	public static PersonalizationObject getPersonalizationObjectFromVO(DynamicVO personalizationObjectVO) throws JsonSyntaxException, UnsupportedEncodingException {
		if (personalizationObjectVO != null) {
			BigDecimal codSeq = personalizationObjectVO.asBigDecimal("CODSEQ");			
			BigDecimal codUsu = personalizationObjectVO.asBigDecimal("CODUSU");			
			String accountIdToken = personalizationObjectVO.asString("IDPERSONALIZACAO");			
			BigDecimal accountId = personalizationObjectVO.asBigDecimal("CODSANKHYAID");
			BigDecimal companyId = personalizationObjectVO.asBigDecimal("COMPANYID");	
			// The developer flag comes straight from a column here, whereas
			// UserPersonalizationResolver computes it from the token.
			Boolean isDeveloper = personalizationObjectVO.asBoolean("DEVID");
			Timestamp creationDate = personalizationObjectVO.asTimestamp("DTCRIACAO");
			UserPersonalization userPersonalization = new UserPersonalization(codUsu, accountIdToken, accountId, isDeveloper, companyId);
			return new PersonalizationObject(codSeq, userPersonalization, creationDate);
		}
		return null;
	}

}
