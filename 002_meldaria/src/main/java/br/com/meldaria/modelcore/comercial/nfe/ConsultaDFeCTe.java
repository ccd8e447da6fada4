/*
 * Supplies the CTe document query's hour attribute, interval attribute and next-execution key
 * names to the TipoExecucaoServicoMDe contract.
 */
package br.com.meldaria.modelcore.comercial.nfe;

class ConsultaDFeCTe extends TipoExecucaoServicoMDe{

	public ConsultaDFeCTe() {
	}

	@Override
	public String getAtributoHora() {
		return "horaConsultaCte";
	}

	@Override
	public String getAtributoIntervalo() {
		return "intervaloConsultaCte";
	}

	@Override
	public String getChaveProximaExecucao() {
		return "MDEPROXCONSCTE";
	}
}
