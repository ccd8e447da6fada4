/*
 * Enumerates NFS-e providers, each bound to an explicit integer code running from 0 to 86 in
 * declaration order. It also decides, for a provider code and an IBGE municipality code, whether
 * the civil-construction block of the RPS information is validated.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum ProvedoresNFSe {

	NOTA_CONTROL(0),
	PREFEITURA_BELO_HORIZONTE(1),
	DSF(2),
	PREFEITURA_SALVADOR(3),
	TIPLAN(4),
	PREFEITURA_CURITIBA(5),
	GORVERNANCA_BRASIL(6),
	WEBISS(7),
	PREFEITURA_GOIANIA(8),
	GINFES(9),
	BETHA_SISTEMAS(10),
	SIMPLISS(11),
	MARINGA(12),
	NOVA_LIMA(13),
	ASSESSORPUBLICO(14),
	ISISS(15),
	JOAO_PESSOA(16),
	NDDIGITAL(17),
	ISSWEB(18),
	GENFE(19),
	INFISC(20),	
	PREFEITURA_SAOPAULO(21),
	ETRANSPARENCIA(22),
	NOTA_LEGAL(23),
	PUBLICA(24),
	FIORILLI(25),
	SIGISS(26),
	PREFEITURA_ARAXA(27),
	ARRECADANET(28),
	ABACO(29),
	SEMUT(30),
	TECNOSISTEMAS(31),	
	VILA_VELHA(32),
	PRONIM(33),
	IGAM(34),
	WEBISS2(35),
	PREFEITURA_BARRA_DO_GARCAS(36),
	THEMA(37),
	COPLAN(38),
	PRONIM2(39),
	TINUS(40),
	BETHA_SISTEMAS2(41),
	FORTALEZA_GINFES(42),
	WEBISS2_ARAGUAINA(43),
	PREFEITURA_MANAUS(44),
	SAFEWEB(45),
	SOFTPLAN(46),
	EEL(47),
	PRODATA(48),
	GINFES_NEW(49),
	IPM_SISTEMAS(50),
	DB_SELLER(51),
	PRODEB(52),
	WEBISS_NEW(53),
	BETHA_SISTEMAS_NEW(54),
	TIPLAN_NEW(55),
	SIGISS_NEW(56),
	GOVERNA(57),
	NOTA_CONTROL_NEW(58),
	DEISS(59),
	SYSTEM(60),
	THEMA_NEW(61),
	SUPER_NOVA(62),
	GIAP(63),
	SAATRI(64),
	AVMB(65),
	SMARAPD(66),
	TIPLAN_NEW_2(67),
	PORTO_VELHO(68),
	FIORILLI_NEW(69),
	SIMPLISS_NEW(70),
	PRONIM_NEW(71),
	ASSESSOR_PUBLICO_NEW(72),
	GOVDIGITAL(73),
	GEXTEC(74),
	WEBISS2_NEW(75),
	PUBLIC_SOFT(76),
	PUBLICA_NEW(77),
	SISTEMA_4R(78),
	CENTI(79),
	NFSD(80),
	GEISWEB(81),
	SPEED_GOV(82),
	PREFEITURA_OSASCO(83),
	IIBRASIL(84),
	PREFEITURA_SAO_JOSE_DOS_CAMPOS(85),
	PREFEITURA_JOINVILLE(86),
	;
	
	
	/**
	 * Stored explicitly rather than derived from the ordinal, so getValue keeps returning the same
	 * code even if the constants are reordered.
	 */
	private Integer value;

	ProvedoresNFSe(Integer value) {
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}
	
	
	/**
	 * Because && binds tighter than ||, TIPLAN (4) qualifies only together with the Rio
	 * municipality code, while WEBISS (7), GINFES (9), SEMUT (30) and TECNOSISTEMAS (31) qualify
	 * for any municipality. For example, provider 9 with any city yields true, and provider 4
	 * outside Rio yields false. The constant the method is called on is never consulted.
	 */
	public boolean validaConstrucaoCivilInfRps(Integer provedor, int codMunicipioIBGE) {
		if (provedor == ProvedoresNFSe.TIPLAN.getValue() && codMunicipioIBGE == MunicipioIBGE.RIO.getValue() || 
				provedor == ProvedoresNFSe.WEBISS.getValue() || provedor == ProvedoresNFSe.GINFES.getValue() || 
				provedor == ProvedoresNFSe.SEMUT.getValue() || provedor == ProvedoresNFSe.TECNOSISTEMAS.getValue()) {
			
			return true;
		}
		
		return false;
	}

}
