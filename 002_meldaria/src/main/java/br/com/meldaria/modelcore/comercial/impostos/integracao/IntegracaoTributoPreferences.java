/*
 * Holds the settings of one tax import run: a list of tax type codes, a company code and an import
 * timestamp. buildOf reads one tax type, the company and the timestamp from required attributes of
 * an XML element. It then goes through the single-value constructor, which wraps the tax type into
 * a one-element list.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public class IntegracaoTributoPreferences {
	private List<BigDecimal> tipoImpostos;
	private BigDecimal codEmpresa;
	private Timestamp dataHoraImp;
	
	public IntegracaoTributoPreferences(List<BigDecimal> tipoImpostos, BigDecimal codEmpresa, Timestamp dataHoraImp) {
		this.tipoImpostos = tipoImpostos;
		this.codEmpresa = codEmpresa;
		this.dataHoraImp = dataHoraImp;
	}
	
	public IntegracaoTributoPreferences(BigDecimal tipoImposto, BigDecimal codEmpresa, Timestamp dataHoraImp) {
		// Arrays.asList gives a fixed-size list, so add or remove on getTipoImpostos() throws
		// UnsupportedOperationException unless setTipoImpostos replaces it.
		this(Arrays.asList(tipoImposto), codEmpresa, dataHoraImp);
	}
	
	public static IntegracaoTributoPreferences buildOf(Element parametros) {
		try {
			BigDecimal tipoImposto = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "tipoImposto");
			BigDecimal codEmpresa = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codEmp");
			Timestamp dataHoraImp = XMLUtils.getRequiredAttributeAsTimestamp(parametros, "dhImport");
			return new IntegracaoTributoPreferences(tipoImposto, codEmpresa, dataHoraImp);
		} catch (Exception ex) {
			// Catching Exception sends a missing or malformed tipoImposto, codEmp or dhImport
			// through the same path. It is registered under CORE_E06928 and rethrown as
			// IllegalArgumentException with the original cause attached.
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06928", 
					new IllegalArgumentException("Erro ao tentar criar preferencias para importação de tributos!", ex));
		}
	}

	public List<BigDecimal> getTipoImpostos() {
		return tipoImpostos;
	}

	public void setTipoImpostos(List<BigDecimal> tipoImpostos) {
		this.tipoImpostos = tipoImpostos;
	}

	public BigDecimal getCodEmpresa() {
		return codEmpresa;
	}

	public void setCodEmpresa(BigDecimal codEmpresa) {
		this.codEmpresa = codEmpresa;
	}

	public Timestamp getDataHoraImp() {
		return dataHoraImp;
	}

	public void setDataHoraImp(Timestamp dataHoraImp) {
		this.dataHoraImp = dataHoraImp;
	}
	
}
