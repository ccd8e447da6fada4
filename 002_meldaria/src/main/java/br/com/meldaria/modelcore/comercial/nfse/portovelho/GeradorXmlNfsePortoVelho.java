/*
 * Adapts the inherited ABRASF 2.01 NFS-e XML generator by overriding its hooks. It supplies its
 * own resource loader class, asks for the country code to be removed and pads the service list
 * item. It also lets the special regime be left out, limits the accepted regimes and renumbers two
 * of their codes.
 */
package br.com.meldaria.modelcore.comercial.nfse.portovelho;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf201;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;

import com.meldaria.util.StringUtils;

import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public class GeradorXmlNfsePortoVelho extends GeradorXMLNfseAbrasf201 {

	public GeradorXmlNfsePortoVelho(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSePortoVelhoResourceLoarder.class;
	}
	
	@Override
	protected boolean removeCodigoPais() {
		return true;
	}
	
	@Override
	protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		// Pads the summary's item-list code with '0' to width 5 before writing it into the
		// ItemListaServico element found under the service element.
		setElementText(servicoElem, ".//ItemListaServico", StringUtils.padl(resumoServicos.getItemLista(), 5, '0'));
	}
	
	@Override
	protected boolean permiteNaoInformarRegimeEspecial() {
		return true;
	}
	
	@Override
	protected List<RegimeEspecial> getRegimeEspecialAceitos() {
		// Six regimes are accepted; any other value falls outside this list.
		return Arrays.asList(RegimeEspecial.MOVIMENTO_MENSAL, RegimeEspecial.ESTIMATIVA, RegimeEspecial.SOCIEDADE_DE_PROFISSIONAIS, RegimeEspecial.COOPERATIVA, RegimeEspecial.MEI, RegimeEspecial.ME_EPP);
	}
	
	@Override
	protected String converterRegimeEspecialTributacao(String codigo){
		// Each check runs on the value as it is at that point, so the MEI test sees whatever the
		// first test produced. Codes that match neither check, including null, are returned
		// unchanged.
		if (RegimeEspecial.MOVIMENTO_MENSAL.getCodigo().equals(codigo)) {
			codigo = "1";
		}
		if (RegimeEspecial.MEI.getCodigo().equals(codigo)) {
			codigo = "7";
		}
		return codigo;
	}

}
