/*
 * Builds a UserPersonalization from an account record: user code, account id, account token and
 * partner company id. The developer flag is not read from a column; AccountHelper computes it from
 * the token. A null record yields null.
 */
package br.com.meldaria.modelcore.model.gerenciapersonalizacao.resolver;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.UserPersonalization;

import com.google.gson.JsonSyntaxException;
import com.meldaria.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class UserPersonalizationResolver {

	private static final String ACCOUNTPARTNER = "ACCOUNTPARTNER";
	private static final String ACCOUNTTOKEN = "ACCOUNTTOKEN";
	private static final String ACCOUNTID = "ACCOUNTID";
	private static final String CODUSU = "CODUSU";
	

	public static UserPersonalization getUserPersonalizationFromVO(DynamicVO userPersonalization) throws JsonSyntaxException, UnsupportedEncodingException {
		if (userPersonalization != null) {
			BigDecimal id = userPersonalization.asBigDecimal(CODUSU);
			// ACCOUNTID is read as text and parsed, so a null or non-numeric value makes the
			// BigDecimal constructor throw.
			BigDecimal accountId = new BigDecimal(userPersonalization.asString(ACCOUNTID));
			// A missing token becomes an empty string before the developer check runs on it.
			String accountToken = StringUtils.getNullAsEmpty(userPersonalization.asString(ACCOUNTTOKEN)); 
			boolean isDevelepor = AccountHelper.getIsDeveloperToken(accountToken);
			BigDecimal companyId = userPersonalization.asBigDecimal(ACCOUNTPARTNER);
			return new UserPersonalization(id, accountToken, accountId, isDevelepor, companyId);
		}
		return null;
	}

}
