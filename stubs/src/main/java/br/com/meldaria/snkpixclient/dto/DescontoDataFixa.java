// Stand-in for br.com.meldaria.snkpixclient.dto.DescontoDataFixa (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

public class DescontoDataFixa {

	private String data;
	private String valorPerc;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getValorPerc() {
		return valorPerc;
	}

	public void setValorPerc(String valorPerc) {
		this.valorPerc = valorPerc;
	}

}
