/*
 * Defines an NFS-e generator whose RPS and cancellation filling steps leave the loaded XML
 * document as it is, so the output is what the template already holds. Validation of nature and
 * exigibility is turned off and its accepted list is null. Special tax regime validation is on and
 * accepts nine regimes.
 */
package br.com.meldaria.modelcore.comercial.nfse.siat;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;

import java.util.Arrays;
import java.util.List;

import org.jdom.Document;

public class GeradorXmlNfseSiat extends GeradorXmlNfse {


	public GeradorXmlNfseSiat(DynamicVO cabVO) {
		super(cabVO);
	}

    @Override
    protected Class getClassResourceLoarder() {
	    return NFSeSiatResourceLoader.class;
    }

	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
		// The root element is fetched but not used, so the document is not modified.
		xmlDoc.getRootElement();

	}

	@Override
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {

	}

	@Override
	protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
		// Null, paired with validaNaturezaOperacaoExigibilidade returning false.
		return null;
	}

	@Override
	protected boolean validaNaturezaOperacaoExigibilidade() {
		return false;
	}

	@Override
	protected boolean validaRegimeEspecialTributacao() {
		return true;
	}

	@Override
	protected List<RegimeEspecial> getRegimeEspecialAceitos() {
		// Arrays.asList gives a fixed-size list, so callers cannot add or remove regimes.
		return Arrays.asList(
				RegimeEspecial.ISENTA_ISS,
				RegimeEspecial.NAO_INCIDENCIA_MUNICIPIO,
				RegimeEspecial.IMUNE,
				RegimeEspecial.EXIGIBILIDADE_SUSPENSA,
				RegimeEspecial.NAO_TRIBUTAVEL,
				RegimeEspecial.TRIBUTAVEL,
				RegimeEspecial.TRIBUTAVEL_FIXO,
				RegimeEspecial.TRIBUTAVEL_SN,
				RegimeEspecial.MOVIMENTO_MENSAL);
	}


}
