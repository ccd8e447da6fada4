/*
 * Holds a due date, an amount and two access keys in package-private fields with no logic.
 */
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.sql.Timestamp;

class DadosFin {
	Timestamp dtVenc;
	BigDecimal vlrDesdob;
	String chaveAcesso;
	String chaveAcessoReferencia;
}
