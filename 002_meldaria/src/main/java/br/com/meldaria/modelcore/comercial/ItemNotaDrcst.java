/*
 * Holds two BigDecimal values, sequencia and vlrTot, as package-visible fields with no behavior of
 * their own.
 */
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

class ItemNotaDrcst
{
    BigDecimal sequencia;
    BigDecimal vlrTot;
}
