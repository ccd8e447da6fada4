/*
 * Package-private holder of freight data for one invoice number: due date, freight amount, ICMS
 * base and ICMS value, all set by the constructor.
 */
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.sql.Timestamp;

class DadosFreteNota {
	DadosFreteNota(BigDecimal nuNota, Timestamp dtVencimento, BigDecimal vlrFrete, BigDecimal baseIcmsFrete, BigDecimal icmsFrete) {
		this.nuNota = nuNota;
		this.dtVencimento = dtVencimento;
		this.vlrFrete = vlrFrete;
		this.baseIcmsFrete = baseIcmsFrete;
		this.icmsFrete = icmsFrete;
	}
	BigDecimal nuNota;
	Timestamp  dtVencimento;
	BigDecimal vlrFrete;
	BigDecimal baseIcmsFrete;
	BigDecimal icmsFrete;
}
