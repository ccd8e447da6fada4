/*
 * Gives each supported NFS-e provider a fixed Integer id, returned by getValue, and decides
 * whether construction-work data goes into the RPS. The ids run from 0 to 41 in declaration order,
 * so here they match the ordinals, though lookups in this type go through getValue.
 * validaConstrucaoCivilInfRps checks a provider id and an IBGE municipality code against these
 * constants.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum ProvedoresNFSe {
	NOTA_CONTROL                      (0),
	PREFEITURA_BELO_HORIZONTE         (1),
	DSF                               (2),
	PREFEITURA_SALVADOR               (3),
	TIPLAN                            (4),
	PREFEITURA_CURITIBA               (5),
	GORVERNANCA_BRASIL                (6),
	WEBISS                            (7),
	PREFEITURA_GOIANIA                (8),
	GINFES                            (9),
	BETHA_SISTEMAS                    (10),
	SIMPLISS                          (11),
	MARINGA                           (12),
	NOVA_LIMA                         (13),
	ASSESSORPUBLICO                   (14),
	ISISS                             (15),
	JOAO_PESSOA                       (16),
	NDDIGITAL                         (17),
	ISSWEB                            (18),
	GENFE                             (19),
	INFISC                            (20),
	PREFEITURA_SAOPAULO               (21),
	ETRANSPARENCIA                    (22),
	NOTA_LEGAL                        (23),
	PUBLICA                           (24),
	FIORILLI                          (25),
	SIGISS                            (26),
	PREFEITURA_ARAXA                  (27),
	ARRECADANET                       (28),
	ABACO                             (29),
	SEMUT                             (30),
	TECNOSISTEMAS                     (31),
	VILA_VELHA                        (32),
	PRONIM                            (33),
	IGAM                              (34),
	WEBISS2                           (35),
	PREFEITURA_BARRA_DO_GARCAS        (36),
	THEMA                             (37),
	COPLAN                            (38),
	PRONIM2                           (39),
	TINUS                             (40),
	BETHA_SISTEMAS2                   (41);
	;

	private Integer value;

	ProvedoresNFSe(Integer value) {
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}

	/**
	 * Ignores the constant it is called on and decides only from its two arguments. TIPLAN counts
	 * only when the municipality is RIO, while WEBISS, GINFES, SEMUT and TECNOSISTEMAS count for
	 * any municipality. For example, (4, 3304557) gives true, (4, 3106200) gives false and (7, any
	 * code) gives true.
	 */
	public boolean validaConstrucaoCivilInfRps(Integer provedor, int codMunicipioIBGE){
		if((provedor == TIPLAN.getValue() && codMunicipioIBGE == MunicipioIBGE.RIO.getValue()) || provedor == WEBISS.getValue() ||
		   provedor == GINFES.getValue() || provedor == SEMUT.getValue() || provedor == TECNOSISTEMAS.getValue()){ //verifica se os provedores são os que utilizam para informar FinalidadeConstrucaoCivil
			return true;
		} else {
			return false;
		}
	}
}
