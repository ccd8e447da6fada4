/*
 * Decides, per ISS provider code and municipality, whether the ConstrucaoCivilInfRps tag applies
 * and whether ConstrucaoCivilRps is removed. getProvedores rebuilds a table from provider code to
 * a small marker map on every call, writing into one instance field that each call overwrites. The
 * two validation methods read marker keys from that table. Most listed providers get a fixed
 * marker, while four get ConstrucaoCivilPorMunicipio only when the municipality is on their own
 * list.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.comercial.nfse.enuns.ProvedoresNFSe;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ProvedoresNfseTagsImpl implements ProvedoresNfseTags {


	/**
	 * Reused across calls. Each getProvedores call overwrites the same entries, and the reference
	 * it returns is this same map.
	 */
	private Map<Integer, Map<String, String>> provedores = new HashMap<>();


	/**
	 * Map.put replaces earlier values, so each entry reflects the latest codMunicipio. Providers
	 * not listed here have no entry and fail both checks.
	 */
	public Map<Integer, Map<String, String>> getProvedores (int codMunicipio){
		provedores.put(ProvedoresNFSe.TECNOSISTEMAS.getValue(), getTemConstrucaoCivil());
		provedores.put(ProvedoresNFSe.TIPLAN.getValue(), getTiplan(codMunicipio) );
		provedores.put(ProvedoresNFSe.WEBISS.getValue(), getTemConstrucaoCivil());
		provedores.put(ProvedoresNFSe.GINFES.getValue(), getTemConstrucaoCivil());
		provedores.put(ProvedoresNFSe.SEMUT.getValue(), getTemConstrucaoCivil());
		provedores.put(ProvedoresNFSe.MARINGA.getValue(), getRemoveConstrucaoCivil());
		provedores.put(ProvedoresNFSe.NOVA_LIMA.getValue(), getRemoveConstrucaoCivil());
		provedores.put(ProvedoresNFSe.ISISS.getValue(), getRemoveConstrucaoCivil());
		provedores.put(ProvedoresNFSe.JOAO_PESSOA.getValue(), getTemConstrucaoCivil());
		provedores.put(ProvedoresNFSe.VILA_VELHA.getValue(), getTemConstrucaoCivil());
		provedores.put(ProvedoresNFSe.IGAM.getValue(), getTemConstrucaoCivil());
		provedores.put(ProvedoresNFSe.THEMA.getValue(), getTemConstrucaoCivil());
		provedores.put(ProvedoresNFSe.COPLAN.getValue(), getTemConstrucaoCivil());
		provedores.put(ProvedoresNFSe.FIORILLI.getValue(), getFirolli(codMunicipio));
		provedores.put(ProvedoresNFSe.PRONIM2.getValue(), getTemConstrucaoCivil());
		provedores.put(ProvedoresNFSe.ABACO.getValue(), getAbaco(codMunicipio));
		provedores.put(ProvedoresNFSe.BETHA_SISTEMAS2.getValue(), getBetha2(codMunicipio));
		provedores.put(ProvedoresNFSe.TINUS.getValue(), getTemConstrucaoCivil());
		provedores.put(ProvedoresNFSe.FORTALEZA_GINFES.getValue(), getTemConstrucaoCivil());

		provedores.put(ProvedoresNFSe.PREFEITURA_MANAUS.getValue(), getTemConstrucaoCivil());
		provedores.put(ProvedoresNFSe.SAFEWEB.getValue(), getTemConstrucaoCivil());

		return provedores;
	}

	/**
	 * Indica se o provedor usa a tag ConstrucaoCivilInfRps para o municipio informado.
	 */
	@Override
	public boolean validaConstrucaoCivilInfRps(Integer provedor, int codMunicipio){
		boolean temConstrucaoCivil = false;
		Map<Integer, Map<String, String>> provedores = getProvedores(codMunicipio);
		if(provedores.containsKey(provedor)) {
			Map<String, String> provedorTag = provedores.get(provedor);
			// The unconditional marker is checked first; otherwise the per-municipality value is
			// compared with codMunicipio. Example: TIPLAN with Rio's code stores that code as
			// text, which parses back equal, so the result is true. With any other code the map is
			// empty and the result is false.
			if (provedorTag.containsKey("ConstrucaoCivilInfRps")) {
				temConstrucaoCivil = true;
			} else if (provedorTag.containsKey("ConstrucaoCivilPorMunicipio")) {
				// The value was written from an int, so parsing it back cannot raise
				// NumberFormatException.
				if(new Integer(provedorTag.get("ConstrucaoCivilPorMunicipio")).equals(new Integer(codMunicipio))){
					temConstrucaoCivil = true;
				}
			}
		}
		return temConstrucaoCivil;
	}
    /**
     * Remover a tag ConstrucaoCivilRps quando a tag for nulo ou vzio.
     */
	@Override
	public boolean validaRemocaoConstrucaoCivilRps(Integer provedor) {
		boolean temConstrucaoCivil = false;
		// Municipality 0 is passed because the removal marker does not depend on it. Only MARINGA,
		// NOVA_LIMA and ISISS carry ConstrucaoCivilRps. The table is rebuilt twice here, once for
		// the check and once for the lookup.
		if(getProvedores(0).containsKey(provedor)) {
			Map<String, String> provedorTag = getProvedores(0).get(provedor);
			if (provedorTag.containsKey("ConstrucaoCivilRps")) {
				temConstrucaoCivil = true;
			}
		}
		return temConstrucaoCivil;

	}



	private Map<String,String> getTemConstrucaoCivil() {
		// A fresh map per call, so no two providers share one mutable map.
		Map<String,String> ret = new HashMap<>();
		ret.put("ConstrucaoCivilInfRps", "S");
		return ret;
	}

	public Map<String,String> getRemoveConstrucaoCivil() {
		Map<String,String> ret = new HashMap<>();
		ret.put("ConstrucaoCivilRps", "S");
		return ret;
	}

	private Map<String,String> getTiplan(int codMunicipio) {
		Map<String,String> ret = new HashMap<>();
		// Returns an empty map when the municipality is not listed, which makes
		// validaConstrucaoCivilInfRps return false.
		if(Arrays.asList(MunicipioIBGE.RIO.getValue(), MunicipioIBGE.RECIFE.getValue()).contains(codMunicipio)) {
			ret.put("ConstrucaoCivilPorMunicipio", new Integer(codMunicipio).toString());
		}

		return ret;
	}

	private Map<String,String> getFirolli(int codMunicipio) {
		Map<String,String> ret = new HashMap<>();
		if(Arrays.asList(MunicipioIBGE.IGARAPAVA.getValue()).contains(codMunicipio)) {
			ret.put("ConstrucaoCivilPorMunicipio", new Integer(codMunicipio).toString());
		}

		return ret;
	}

	private Map<String,String> getAbaco(int codMunicipio) {
		Map<String,String> ret = new HashMap<>();
		if(Arrays.asList(MunicipioIBGE.CANOAS.getValue()).contains(codMunicipio)) {
			ret.put("ConstrucaoCivilPorMunicipio", new Integer(codMunicipio).toString());
		}

		return ret;
	}

	/**
	 * Same pattern as getTiplan, with its own municipality list.
	 */
	private Map<String, String> getBetha2(int codMunicipio) {
		Map<String, String> ret = new HashMap<>();
		if(Arrays.asList( MunicipioIBGE.BENTO_GONCALVES.getValue(),MunicipioIBGE.ARAGUAINA.getValue() ).contains(codMunicipio)) {
			ret.put("ConstrucaoCivilPorMunicipio", new Integer(codMunicipio).toString());
		}
		return ret;
	}

}
