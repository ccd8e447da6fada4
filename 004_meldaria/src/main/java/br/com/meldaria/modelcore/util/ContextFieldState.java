package br.com.meldaria.modelcore.util;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Estado de um campo de uma tela no contexto atual: o n&uacute;mero do controle, se est&aacute;
 * habilitado e o &uacute;ltimo valor (ou o valor padr&atilde;o) a mostrar.
 */
public class ContextFieldState implements Serializable {

	private static final long serialVersionUID = 1L;

	private final BigDecimal numeroControle;
	private boolean enabled;
	private Object lastValue;

	public ContextFieldState(BigDecimal numeroControle) {
		this.numeroControle = numeroControle;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLastValue(Object lastValue) {
		this.lastValue = lastValue;
	}
}
