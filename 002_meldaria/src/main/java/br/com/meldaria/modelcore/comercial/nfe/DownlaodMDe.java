/*
 * Supplies the MDe download's hour attribute, interval attribute and next-execution key names to
 * the TipoExecucaoServicoMDe contract.
 */
package br.com.meldaria.modelcore.comercial.nfe;

class DownlaodMDe extends TipoExecucaoServicoMDe{

	public DownlaodMDe(){
	}

	@Override
	public String getAtributoHora() {
		return "horaDownload";
	}

	@Override
	public String getAtributoIntervalo() {
		return "intervaloDownload";
	}

	@Override
	public String getChaveProximaExecucao() {
		return "MDEPROXDOWNLOAD";
	}

	
	
	
}
