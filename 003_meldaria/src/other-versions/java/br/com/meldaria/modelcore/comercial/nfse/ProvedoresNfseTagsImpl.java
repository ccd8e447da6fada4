/*
 * Decides, per NFS-e provider code, whether construction-work tags apply to an RPS. getProvedores
 * rebuilds a map from provider code to a small tag map on every call: "ConstrucaoCivilInfRps"
 * makes validaConstrucaoCivilInfRps true, "ConstrucaoCivilPorMunicipio" makes it true only for the
 * municipality stored in it, and "ConstrucaoCivilRps" makes validaRemocaoConstrucaoCivilRps true.
 * Both checks call getProvedores, so results always reflect the municipality just passed.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.comercial.nfse.enuns.ProvedoresNFSe;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ProvedoresNfseTagsImpl implements ProvedoresNfseTags {

	/**
	 * Shared instance state: each getProvedores call overwrites the entries and returns this same
	 * map, so a caller that changes it affects this instance until the next call.
	 */
	private Map<Integer, Map<String, String>> provedores = new HashMap<Integer, Map<String, String>>();

	/**
	 * codMunicipio only matters for TIPLAN, FIORILLI, ABACO and BETHA_SISTEMAS2; every other
	 * provider gets a fixed tag map.
	 */
	public Map<Integer, Map<String, String>> getProvedores(int codMunicipio) {
		provedores.put(ProvedoresNFSe.TECNOSISTEMAS.getValue(), getTemConstrucaoCivil());
		provedores.put(ProvedoresNFSe.TIPLAN.getValue(), getTiplan(codMunicipio));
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
		return provedores;

	}

	@Override
	public boolean validaConstrucaoCivilInfRps(Integer provedor, int codMunicipio) {
		boolean temConstrucaoCivil = false;
		Map<Integer, Map<String, String>> provedores = getProvedores(codMunicipio);
		// A provider code not in the map gives false.
		if (provedores.containsKey(provedor)) {
			Map<String, String> provedorTag = provedores.get(provedor);
			if (provedorTag.containsKey("ConstrucaoCivilInfRps")) {
				temConstrucaoCivil = true;
			} else if (provedorTag.containsKey("ConstrucaoCivilPorMunicipio")
					&& (new Integer(provedorTag.get("ConstrucaoCivilPorMunicipio"))).equals(new Integer(codMunicipio))) {
				temConstrucaoCivil = true;
			}
		}

		return temConstrucaoCivil;
	}

	@Override
	public boolean validaRemocaoConstrucaoCivilRps(Integer provedor) {
		boolean temConstrucaoCivil = false;
		// Passing 0 leaves the per-municipality maps empty, so only providers built with
		// getRemoveConstrucaoCivil (MARINGA, NOVA_LIMA, ISISS) can return true; the map is rebuilt
		// twice here.
		if (getProvedores(0).containsKey(provedor)) {
			Map<String, String> provedorTag = getProvedores(0).get(provedor);
			if (provedorTag.containsKey("ConstrucaoCivilRps")) {
				temConstrucaoCivil = true;
			}
		}
		return temConstrucaoCivil;
	}

	private Map<String, String> getTemConstrucaoCivil() {
		Map<String, String> ret = new HashMap<String, String>();
		ret.put("ConstrucaoCivilInfRps", "S");
		return ret;
	}

	public Map<String, String> getRemoveConstrucaoCivil() {
		Map<String, String> ret = new HashMap<String, String>();
		ret.put("ConstrucaoCivilRps", "S");
		return ret;
	}

	private Map<String, String> getTiplan(int codMunicipio) {
		Map<String, String> ret = new HashMap<String, String>();
		// When codMunicipio is one of the listed municipalities, its own code is stored as a
		// string; otherwise the map stays empty, so neither check returns true for this provider.
		if (Arrays.asList(MunicipioIBGE.RIO.getValue(), MunicipioIBGE.RECIFE.getValue()).contains(codMunicipio)) {
			ret.put("ConstrucaoCivilPorMunicipio", new Integer(codMunicipio).toString());
		}
		return ret;
	}

	private Map<String, String> getFirolli(int codMunicipio) {
		Map<String, String> ret = new HashMap<String, String>();
		if (Arrays.asList(MunicipioIBGE.IGARAPAVA.getValue()).contains(codMunicipio)) {
			ret.put("ConstrucaoCivilPorMunicipio", new Integer(codMunicipio).toString());
		}
		return ret;
	}

	private Map<String, String> getAbaco(int codMunicipio) {
		Map<String, String> ret = new HashMap<String, String>();
		if (Arrays.asList(MunicipioIBGE.CANOAS.getValue()).contains(codMunicipio)) {
			ret.put("ConstrucaoCivilPorMunicipio", new Integer(codMunicipio).toString());
		}
		return ret;
	}

	private Map<String, String> getBetha2(int codMunicipio) {
		Map<String, String> ret = new HashMap<String, String>();
		if (Arrays.asList(MunicipioIBGE.BENTO_GONCALVES.getValue()).contains(codMunicipio)) {
			ret.put("ConstrucaoCivilPorMunicipio", new Integer(codMunicipio).toString());
		}
		return ret;
	}

}
