/*
 * Names the municipalities this code handles and binds each one to a seven-digit IBGE integer
 * code, returned by getValue. ProvedoresNFSe.validaConstrucaoCivilInfRps compares these ints
 * directly with a municipality code. So the number, not the constant's name or ordinal, is what
 * must match outside data. Adding a city means adding a constant with its code; declaration order
 * carries no meaning in the shown code.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

//LISTA DE MUNICÍPIOS IBGE NÃO ESGOTADA.
public enum MunicipioIBGE {
	UBERLANDIA						(3170206),
	APARECIDA_GOIANIA				(5201405),
	BELO_HORIZONTE					(3106200),
	SALVADOR						(2927408),
	RECIFE							(2611606),
	CURITIBA						(4106902),
	RIO								(3304557),
	ANAPOLIS						(5201108),
	CAMPINAS						(3509502),
	CONTAGEM						(3118601),
	AMERICANA						(3501608),
	UBERABA							(3170107),
	SAO_LUIS						(2111300),
	GOIANIA							(5208707),
	RIBEIRAO_PRETO					(3543402),
	CRICIUMA						(4204608),
	PALHOCA							(4211900),
	BRACO_DO_NORTE					(4202800),
	BIGUACU							(4202305),
	PIRACICABA						(3538709),
	CUIABA							(5103403),
	VARZEA_GRANDE					(5108402),
	SANTO_ANDRE						(3547809),
	SAO_CAETANO_DO_SUL				(3548807),
	MARINGA							(4115200),
	NOVA_LIMA						(3144805),
	VITORIA							(3205309),
	MANAUS							(1302603),
	JOAO_PESSOA						(2507507),
	BALNEARIO_CAMBORIU				(4202008),
	NEROPOLIS						(5214507),
	MATIAS_BARBOSA					(3140803),
	CAXIAS_DO_SUL					(4305108),
	SAO_PAULO						(3550308),
	LIMEIRA							(3526902),
	PETROPOLIS						(3303906),
	GUARULHOS						(3518800),
	SAO_CARLOS						(3548906),
	SAO_JOSE_DO_RIO_PRETO			(3549805),
	PORTO_ALEGRE					(4314902),
	ITAJAI							(4208203),
	SOROCABA						(3552205),
	JIPARANA				    	(1100122),
	BARRETOS						(3505500),
	PALMAS_TO						(1721000),
	PELOTAS							(4314407),
	JARDINOPOLIS					(3525102),
	ARAXA							(3104007),
	ITABERAI						(5210406),
	RONDONOPOLIS					(5107602),
	NITEROI         				(3303302),
	NATAL           				(2408102),
	BARRETOS_V1						(6666666),
	ARARAS          				(3503307),
	VERANOPOLIS     				(4322806),
	ARAGUAINA						(1702109),
	VILA_VELHA						(3205200),
	SAO_JOSE_DOS_CAMPOS				(3549904),
	NOVA_SANTA_RITA					(4313375),
	RIO_VERDE						(5218805),
	BARRA_DO_GARCAS					(5101803),
	SAO_LEOPOLDO                    (4318705),
	AGUA_BOA                        (5100201),
	IGARAPAVA						(3520103),
	VIAMAO 							(4323002),
	JUNDIAI							(3525904),
	CANOAS 							(4304606),
	JABOATAO_DOS_GUARARAPES			(2607901),
	SANTA_CRUZ_DO_SUL				(4316808),
	BENTO_GONCALVES					(4302105),
	/**
	 * This lone semicolon after the trailing comma ends the constant list, so new constants go
	 * above it.
	 */
	;

	/**
	 * Held as a primitive int, so comparisons with == compare the numeric codes.
	 */
	private int value;

	MunicipioIBGE(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
