/*
 * Supplies the MDe query's hour attribute, interval attribute and next-execution key names to the
 * TipoExecucaoServicoMDe contract.
 */
package br.com.meldaria.modelcore.comercial.nfe;

class ConsultaMDe extends TipoExecucaoServicoMDe{
	
	public ConsultaMDe(){
	}

	@Override
	public String getAtributoHora() {
		return "horaConsulta";
	}

	@Override
	public String getAtributoIntervalo() {
		return "intervaloConsulta";
	}

	@Override
	public String getChaveProximaExecucao() {
		return "MDEPROXCONSULTA";
	}
}
