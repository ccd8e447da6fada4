/*
 * Reads cost-control settings from MGECoreParameter into a snapshot that cannot be changed
 * afterwards. The private constructor forces creation through the static factory, and the
 * accessors return the captured values.
 */
package br.com.meldaria.modelcore.kardex;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;

public class ControleCusto {

	private boolean usaControleCusto;
	private boolean controlaCustoPorEmpresa;
	private boolean controlaCustoPorLocal;
	private boolean custoComHora;
	/**
	 * Kept as the BigDecimal the parameter returns, without conversion.
	 */
	private BigDecimal inicioControleEstoque;
	
	private ControleCusto() {}
	
	/**
	 * Each call reads the five parameters again and builds a new instance. A parameter of another
	 * type makes its cast throw ClassCastException, and a null flag throws NullPointerException
	 * when unboxed.
	 */
	static public ControleCusto buildControleCustoFromMGECoreParams() throws Exception {
		ControleCusto controleCusto = new ControleCusto();
		
		controleCusto.custoComHora = (Boolean) MGECoreParameter.getParameter("com.calc.custo.dtentsai");
		controleCusto.usaControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
		controleCusto.controlaCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
		controleCusto.controlaCustoPorLocal = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
		controleCusto.inicioControleEstoque = (BigDecimal) MGECoreParameter.getParameter("com.inicio.numeracao.controle.estoque");
		
		return controleCusto;
	}
	
	public boolean usaControleCusto() {
		return this.usaControleCusto;
	}

	public boolean controlaCustoPorEmpresa() {
		return this.controlaCustoPorEmpresa;
	}

	public boolean controlaCustoPorLocal() {
		return this.controlaCustoPorLocal;
	}

	public boolean controlaCustoComHora() {
		return custoComHora;
	}
	
	public BigDecimal getInicioControleEstoque() {
		return inicioControleEstoque;
	}
	
}
