/*
 * Builds a BiaContingency from a DynamicVO row, combining the row's sequence, information id, type
 * code, send-attempt count and occurrence time with the partner id from BiaUtils.getPartnerId.
 */
package br.com.meldaria.modelcore.bia.v3.resolver;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.bia.v3.BiaUtils;
import br.com.meldaria.modelcore.bia.v3.model.BiaContingency;
import br.com.meldaria.modelcore.bia.v3.model.BiaContingencyType;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class BiaContingencyResolver {

	/**
	 * Resolve uma instância de contingência a partir do VO.
	 * 
	 * @param vo
	 * @return instância de contingência, ou null.
	 */
	public static BiaContingency getContingencyFromVO(DynamicVO vo) {
		if (vo != null) {
			BigDecimal id = vo.asBigDecimal("SEQUENCIA");
			BigDecimal partnerId = BiaUtils.getPartnerId();
			BigDecimal informationId = vo.asBigDecimal("CODGBI");
			// If fromValue returns null for the TIPO code, the check below rejects the row.
			BiaContingencyType type = BiaContingencyType.fromValue(vo.asString("TIPO"));
			BigDecimal attemptSend = vo.asBigDecimal("TENTENVIO");
			Timestamp createdOn = vo.asTimestamp("DHOCORRENCIA");
			// All six values are required. If any one is null, the method returns null, so callers
			// must check the result.
			if (id != null && partnerId != null && informationId != null && type != null && attemptSend != null
					&& createdOn != null) {
				return new BiaContingency(id, partnerId, informationId, type, attemptSend, createdOn);
			}
		}
		return null;
	}

}
