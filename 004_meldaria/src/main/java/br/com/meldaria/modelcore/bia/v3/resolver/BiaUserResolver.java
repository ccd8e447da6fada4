package br.com.meldaria.modelcore.bia.v3.resolver;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.bia.v3.model.BiaUser;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class BiaUserResolver {

	/**
	 * Resolve uma instância de usuário a partir do VO.
	 * 
	 * @param vo
	 * @return instância de usuário, ou null.
	 */
	public static BiaUser getUserFromVO(DynamicVO vo) {
		// Only the id is kept exactly as read, and it may be null. The name, email and username
		// become empty strings when their column is null.
		if (vo != null) {
			BigDecimal id = vo.asBigDecimal("CODUSU");
			String name = StringUtils.getNullAsEmpty(vo.asString("NOMEUSUCPLT"));
			String email = StringUtils.getNullAsEmpty(vo.asString("EMAIL"));
			String username = StringUtils.getNullAsEmpty(vo.asString("NOMEUSU"));
			return new BiaUser(id, name, email, username);
		}
		return null;
	}

}
