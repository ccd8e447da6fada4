/*
 * Adapts the ABRASF 1.00 NFS-e XML generator for this layout by overriding hooks of
 * GeradorXmlNfseAbrasf100. After the base class fills Valores, only one of the two ISS value tags
 * is kept, depending on retention. Generation is aborted when the tomador has no email. The
 * service list code is validated and padded to four characters, accepted special regimes are
 * limited to four, and a fixed resource-loader class is supplied.
 */
package br.com.meldaria.modelcore.comercial.nfse.webissnew;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfseAbrasf100;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public class GeradorXmlNfseWebIssNew extends GeradorXmlNfseAbrasf100 {
	
	public GeradorXmlNfseWebIssNew(DynamicVO cabVO) {
		super(cabVO);
	}
	
	@Override
	protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		super.preencherValores(servicoElem, resumoServicos);

		// super must run first so that Valores exists; ValorIss is dropped when ISS is retained
		// and ValorIssRetido otherwise, leaving exactly one.
		Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");

		if (resumoServicos.isIssRetido()) {
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIss");
		} else {
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIssRetido");
		}
	}

	@Override
	protected void preencherContatoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
		// Only null is rejected here, with registered error CORE_E05188; an empty string passes on
		// to the base class.
		if (tomador.getEmail() == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05188", new Exception("Para emissão de NFS-e para essa prefeitura é necessário informar um email válido para o tomador. Faça a alteração no cadastro de Parceiros."));
		} else {
			super.preencherContatoTomador(tomadorElem, tomador);
		}
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeWebIssNewResourceLoarder.class;
	}

	@Override
	protected String getItemListaServicos(String codLst) {
		// Null or zero throws registered error CORE_E05189, and a non-numeric code makes parseInt
		// throw NumberFormatException. Codes shorter than four characters are padded with '0' to
		// length four, while longer ones are returned as they are.
		if (codLst!=null && Integer.parseInt(codLst)!=0) {
			if (Integer.parseInt(codLst)==0) {
				codLst = "0000";
			}

			StringBuilder buf = new StringBuilder();
			buf.append(codLst);

			if (buf.length()<4) {
				return StringUtils.padl(buf, 4, '0');
			} else {
				return buf.toString();
			}
		} else {
			throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E05189", new RuntimeException("Tipo de serviço deve ser informado no cadastro do serviço ou na aliquota de ISS."));
		}	
	}

	/**
	 * Fixed-size list from Arrays.asList with these four regimes only.
	 */
	@Override
	protected List<RegimeEspecial> getRegimeEspecialAceitos() {
		return Arrays.asList(
				RegimeEspecial.MICROEMPRESA_MUNICIPAL,
				RegimeEspecial.ESTIMATIVA,
				RegimeEspecial.SOCIEDADE_DE_PROFISSIONAIS,
				RegimeEspecial.COOPERATIVA
				);
	}

	@Override
	protected boolean temTagCodigoPais() {
		return false;
	}

}
