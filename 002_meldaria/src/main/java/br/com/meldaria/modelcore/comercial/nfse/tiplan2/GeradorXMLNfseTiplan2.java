/*
 * Builds NFS-e XML for Tiplan2 by overriding hooks of GeradorXMLNfseAbrasf203 rather than writing
 * the document itself. Substitution uses the substituted-RPS template and cancellation code "1",
 * and CodigoPais is always removed. The ISS rate and value are kept only when the incidence
 * municipality differs from the provider's. Niterói providers with a provision city take their
 * municipality from the work city. The service-list item is padded and keeps its dot.
 */
package br.com.meldaria.modelcore.comercial.nfse.tiplan2;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf203;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class GeradorXMLNfseTiplan2 extends GeradorXMLNfseAbrasf203 {

	public GeradorXMLNfseTiplan2(DynamicVO cabVO) {
		super(cabVO);
	}

    @Override
    protected Class getClassResourceLoarder()
    {
        return NFSeTiplan2ResourceLoarder.class;
    }

	@Override protected String codigoCancelamentoSubstituicaoNfse() {
		return "1";
	}

	@Override protected boolean usarTemplateRpsSubstituido() {return true;}

	@Override public boolean temServicoEspecificoSubstituicaoNfse() {
		return true;
	}

	/**
	 * Removes CodigoPais instead of filling it, which matches removeCodigoPais returning true.
	 */
	@Override protected void resolverCodigoPais(Element servicoElem) throws Exception {
		XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoPais");
	}

	@Override protected boolean removeCodigoPais() {
		return true;
	}

	/**
	 * Defined as the negation of enviaAliquotaISS, so the rate and ISS value are dropped exactly
	 * when they would not be sent.
	 */
	@Override protected boolean removeAliquotaEValorISS(ResumoServicos resumoServicos) throws Exception {
		return !enviaAliquotaISS(resumoServicos);
	}

	@Override protected boolean enviaAliquotaISS(ResumoServicos resumoServicos) throws Exception {
		Pessoa prestador = getDadosPrestador();
		// For example, incidence code 100 against provider code 200 returns true. If both codes
		// are 100, it returns false and the tags are removed.
		return !getCodMunicipioIncidencia(resumoServicos).equals(prestador.getEndereco().getCodigoMunicipio());
	}

	@Override protected boolean usaCodigoMunicipioIncidenciaParaCodigoMunicipio() {
		return false;
	}

	@Override protected GeradorXmlNfse.CodigoMunicipio getCodMunicipioPrestacao() {
		// This fresh object is only used on the Niterói branch; the else branch replaces it with
		// the superclass result.
		GeradorXmlNfse.CodigoMunicipio municipioFiscal = new GeradorXmlNfse.CodigoMunicipio();
		// Caso seja Niterói e a nota tenha cidade de prestação, usa a cidade de trabalho
		if ((codMunicipioPrestador() == MunicipioIBGE.NITEROI.getValue()) && cabVO.asInt("CODCIDPREST") > 0) {
			municipioFiscal.setCodigoIBGE(cabVO.asInt("CidadeTrabalho.CODMUNFIS"));
			municipioFiscal.setCodigoDMS(cabVO.asInt("CidadeTrabalho.CODMUNDMS"));
		} else {
			// Caso contrário, usa a lógica padrão
			municipioFiscal = super.getCodMunicipioPrestacao();
		}
		return municipioFiscal;
	}

	@Override protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		// A null item becomes "", so the length and dot checks below never see null.
		String itemLista = StringUtils.getNullAsEmpty(resumoServicos.getItemLista());
		boolean temSeparador = itemLista.indexOf('.') >= 0;
		// The width is 5 when a dot is present and 4 otherwise, so "1.01" and "101" are sized to
		// leave room for the same digits.
		itemLista = StringUtils.stringZero(itemLista, temSeparador ? 5 : 4, false);

		// This class returns false here, so the dotted form is written unless a subclass overrides
		// the hook.
		if (removerPontoListaServico()) {
			setElementText(servicoElem, ".//ItemListaServico", itemLista.replace(".", ""));
		} else {
			setElementText(servicoElem, ".//ItemListaServico", itemLista);
		}
	}

	@Override protected boolean removerPontoListaServico() {
		return false;
	}

}
