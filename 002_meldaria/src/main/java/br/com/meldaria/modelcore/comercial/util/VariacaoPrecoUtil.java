/*
 * Reads the "mgecom.campo.validacao.preco.unit.evento.68" parameter and turns it into a
 * CampoVariacaoPreco. The result names an origin field, an optional destination field and, through
 * TipoVariacaoPreco, which form the parameter took. buildVariacaoPreco is the only builder here;
 * CampoVariacaoPreco is a plain holder.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

public class VariacaoPrecoUtil {

	public static CampoVariacaoPreco buildVariacaoPreco() throws Exception {
		// An empty value becomes null, so a blank or missing parameter yields NENHUM with both
		// field names left as "".
		String paramCampoValidacaoEvt68 = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.campo.validacao.preco.unit.evento.68"));

		CampoVariacaoPreco vp = new CampoVariacaoPreco();
		vp.campoOrigem = "";
		vp.campoDestino = "";
		vp.tipoVariacao = TipoVariacaoPreco.NENHUM;

		if (paramCampoValidacaoEvt68 != null) {

			// Examples: "A;B" gives origin A, destination B and ORIGEM_DESTINO; "A;" gives
			// destination null; ";" gives both null; "A;B;C" ignores C.
			if (paramCampoValidacaoEvt68.contains(";")) {
				// limite -1 mantém as partes vazias, garantindo origem e destino
				String[] separaOrigemDestino = paramCampoValidacaoEvt68.split(";", -1);
				vp.setCampoOrigem(StringUtils.getEmptyAsNull(separaOrigemDestino[0]));
				vp.setCampoDestino(StringUtils.getEmptyAsNull(separaOrigemDestino[1]));
				vp.setTipoVariacao(TipoVariacaoPreco.ORIGEM_DESTINO);
			} else {
				// Without a semicolon the whole value is the origin, and the destination keeps the
				// default "".
				vp.setCampoOrigem(paramCampoValidacaoEvt68);
				vp.setTipoVariacao(TipoVariacaoPreco.ORIGEM);
			}

		}

		return vp;
	}

	public enum TipoVariacaoPreco {
		ORIGEM, ORIGEM_DESTINO, NENHUM;
	}

	public static class CampoVariacaoPreco {
		private String campoOrigem;
		private String campoDestino;
		private TipoVariacaoPreco tipoVariacao;

		public String getCampoOrigem() {
			return campoOrigem;
		}

		public void setCampoOrigem(String campoOrigem) {
			this.campoOrigem = campoOrigem;
		}

		public String getCampoDestino() {
			return campoDestino;
		}

		public void setCampoDestino(String campoDestino) {
			this.campoDestino = campoDestino;
		}

		public TipoVariacaoPreco getTipoVariacao() {
			return tipoVariacao;
		}

		public void setTipoVariacao(TipoVariacaoPreco tipoVariacao) {
			this.tipoVariacao = tipoVariacao;
		}
	}
}
