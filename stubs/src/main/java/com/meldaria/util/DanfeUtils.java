// Replacement for com.meldaria.util.DanfeUtils: electronic invoice (NF-e) helpers written from the callers.
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class DanfeUtils {

	/**
	 * The second bar code of a DANFE printed on security paper: partner's state IBGE code, 2, partner's CPF/CNPJ
	 * (14 digits), note value (14 digits), 1/2 for ICMS present/absent, 1/2 for ST present/absent, day of the
	 * date, and a modulo 11 check digit. Null when the partner or its state is not found.
	 */
	public static String gerarChaveContingencia(BigDecimal codParc, BigDecimal vlrNota, BigDecimal baseIcms, BigDecimal baseSubst,
			Timestamp dtNeg, Connection conn) throws Exception {
		String cgcCpf = null;
		BigDecimal codIbgeUf = null;
		PreparedStatement ps = conn.prepareStatement("SELECT PAR.CGC_CPF, UFS.CODIBGE FROM TGFPAR PAR "
				+ "INNER JOIN TSICID CID ON CID.CODCID = PAR.CODCID INNER JOIN TSIUFS UFS ON UFS.CODUF = CID.UF WHERE PAR.CODPARC = ?");
		ResultSet rs = null;
		try {
			ps.setBigDecimal(1, codParc);
			rs = ps.executeQuery();
			if (rs.next()) {
				cgcCpf = rs.getString(1);
				codIbgeUf = rs.getBigDecimal(2);
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
		}
		if (cgcCpf == null || codIbgeUf == null) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		b.append(new DecimalFormat("00").format(codIbgeUf));
		b.append('2');
		b.append(StringUtils.stringZero(StringUtils.onlyNumber(cgcCpf), 14));
		b.append(StringUtils.removePontuacao(new DecimalFormat("000000000000.00").format(BigDecimalUtil.getValueOrZero(vlrNota))));
		b.append(BigDecimalUtil.isNullOrZero(baseIcms) ? '2' : '1');
		b.append(BigDecimalUtil.isNullOrZero(baseSubst) ? '2' : '1');
		b.append(new SimpleDateFormat("dd").format(dtNeg));
		b.append(StringUtils.digitoVerificador(b.toString()));
		return b.toString();
	}

	/**
	 * finNFe: 3 (adjustment) for a reversal note, 2 for a complementary note (NFE "C"), 3 for an adjustment note (NFE
	 * "A"), 4 for returns (TIPMOV D or E) from layout 3 on, else 1 (normal).
	 */
	public static String finalidadeEmissaoNfe(String tipMov, String tipNfe, boolean ehNfeEstorno, boolean ehVersaoNFe3) {
		boolean devolucao = "D".equals(tipMov) || "E".equals(tipMov);
		if (ehNfeEstorno && devolucao) {
			return "3";
		}
		if ("C".equals(tipNfe)) {
			return "2";
		}
		if ("A".equals(tipNfe)) {
			return "3";
		}
		if (devolucao && ehVersaoNFe3) {
			return "4";
		}
		return "1";
	}

	/** An NF-e date-time with offset (2024-03-15T10:20:30-03:00) or a plain date. */
	public static Timestamp toTimestamp(String dateTime) {
		return TimeUtils.buildTimeawareDate(StringUtils.trim(dateTime));
	}

	/** The consultation URL held by a stored QR code text (inside a qrCode element or CDATA, or as it is). */
	public static String getUrlQrCode(String qrCode) {
		String v = qrCode.trim();
		int start = v.indexOf("<qrCode>");
		if (start >= 0) {
			int end = v.indexOf("</qrCode>", start);
			v = v.substring(start + 8, end < 0 ? v.length() : end);
		}
		v = v.replace("<![CDATA[", "").replace("]]>", "").trim();
		return v.replace("&amp;", "&");
	}
}
