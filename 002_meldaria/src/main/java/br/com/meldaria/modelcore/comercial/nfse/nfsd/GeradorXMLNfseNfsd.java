/*
 * Adapts the GeradorXMLNfseAbrasf203 generator for the NFSD layout. The service item code is
 * passed through stringZero with length 5, service detail lookup and the NBS code are switched on,
 * and only six special regimes are accepted. A static map, filled once when the class loads,
 * translates RegimeEspecial codes into this layout's regime codes, which are held in the nested
 * constants.
 */
package br.com.meldaria.modelcore.comercial.nfse.nfsd;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf203;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;

import com.meldaria.util.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class GeradorXMLNfseNfsd extends GeradorXMLNfseAbrasf203 {

	/**
	 * Codes this layout expects in the special-regime tag; they are the values side of the
	 * conversion map.
	 */
	interface RegimeEspeciaTributacao {
		String SIMPLES_NACIONAL = "1";
		String NORMAL = "2";
		String ESPECIAL = "3";
		String ESTIMATIVA = "4";
		String SOCIEDADE_UNIPROFISSIONAL = "5";
		String MICROEMPRESARIO_INDIVIDUAL_MEI = "6";
	}

	/**
	 * Shared by all instances; the static block below fills it, and the shown code only reads it
	 * afterwards.
	 */
	private static Map<String, String> conversaoRegimeEspecilaTrib = new HashMap<String, String>();

	public GeradorXMLNfseNfsd(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeNfsdResourceLoarder.class;
	}

	@Override
	protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		String itemLista = StringUtils.stringZero(resumoServicos.getItemLista(), 5);
		setElementText(servicoElem, ".//ItemListaServico", itemLista);
	}

	@Override
	protected boolean buscaDetalhesDoServico() {
		return true;
	}

	@Override
	protected boolean temCodigoNbs() {
		return true;
	}

	/**
	 * Each of these six regimes has an entry in the conversion map, so each converts to a
	 * non-empty code.
	 */
	@Override
	protected List<RegimeEspecial> getRegimeEspecialAceitos() {
		return Arrays.asList( RegimeEspecial.NORMAL,
				RegimeEspecial.MICROEMPRESA_MUNICIPAL,
				RegimeEspecial.ESTIMATIVA,
				RegimeEspecial.SOCIEDADE_DE_PROFISSIONAIS,
				RegimeEspecial.COOPERATIVA,
				RegimeEspecial.MEI);
	}

	@Override
	protected String converterRegimeEspecialTributacao(String codigo) {
		return StringUtils.getNullAsEmpty(conversaoRegimeEspecilaTrib.get(codigo));
	}

	static {
		// Static initializers run in textual order, so the map already exists here; for example,
		// NORMAL's code maps to "2" and COOPERATIVA's maps to "3".
		conversaoRegimeEspecilaTrib.put(RegimeEspecial.NORMAL.getCodigo(), RegimeEspeciaTributacao.NORMAL);
		conversaoRegimeEspecilaTrib.put(RegimeEspecial.MEI.getCodigo(), RegimeEspeciaTributacao.SIMPLES_NACIONAL);
		conversaoRegimeEspecilaTrib.put(RegimeEspecial.COOPERATIVA.getCodigo(), RegimeEspeciaTributacao.ESPECIAL);
		conversaoRegimeEspecilaTrib.put(RegimeEspecial.ESTIMATIVA.getCodigo(), RegimeEspeciaTributacao.ESTIMATIVA);
		conversaoRegimeEspecilaTrib.put(RegimeEspecial.SOCIEDADE_DE_PROFISSIONAIS.getCodigo(), RegimeEspeciaTributacao.SOCIEDADE_UNIPROFISSIONAL);
		conversaoRegimeEspecilaTrib.put(RegimeEspecial.MICROEMPRESA_MUNICIPAL.getCodigo(), RegimeEspeciaTributacao.MICROEMPRESARIO_INDIVIDUAL_MEI);
	}

}
