/*
 * Groups warning codes as string constants in one interface, so any class that implements it can
 * use them by name without qualifying them. Each code is a short letter prefix followed by a
 * zero-padded sequence number, and each constant's name ends with the same number as its value.
 */
package br.com.meldaria.modelcore;

/**
 * Interface que indica os códigos SKError para os warnings
 */
public interface TroubleShootingWarnings
{

	/**
	 * Fields of an interface are implicitly public, static and final, so the written modifiers
	 * change nothing. Thirty-nine codes run from WEST000001 to WEST000039 with no gaps. A new code
	 * should take the next number so that the name and value stay aligned.
	 */
	static final String WARNING_ESTOQUE_000001 = "WEST000001";
	static final String WARNING_ESTOQUE_000002 = "WEST000002";
	static final String WARNING_ESTOQUE_000003 = "WEST000003";
	static final String WARNING_ESTOQUE_000004 = "WEST000004";
	static final String WARNING_ESTOQUE_000005 = "WEST000005";
	static final String WARNING_ESTOQUE_000006 = "WEST000006";
	static final String WARNING_ESTOQUE_000007 = "WEST000007";
	static final String WARNING_ESTOQUE_000008 = "WEST000008";
	static final String WARNING_ESTOQUE_000009 = "WEST000009";
	static final String WARNING_ESTOQUE_000010 = "WEST000010";
	static final String WARNING_ESTOQUE_000011 = "WEST000011";
	static final String WARNING_ESTOQUE_000012 = "WEST000012";
	static final String WARNING_ESTOQUE_000013 = "WEST000013";
	static final String WARNING_ESTOQUE_000014 = "WEST000014";
	static final String WARNING_ESTOQUE_000015 = "WEST000015";
	static final String WARNING_ESTOQUE_000016 = "WEST000016";
	static final String WARNING_ESTOQUE_000017 = "WEST000017";
	static final String WARNING_ESTOQUE_000018 = "WEST000018";
	static final String WARNING_ESTOQUE_000019 = "WEST000019";
	static final String WARNING_ESTOQUE_000020 = "WEST000020";
	static final String WARNING_ESTOQUE_000021 = "WEST000021";
	static final String WARNING_ESTOQUE_000022 = "WEST000022";
	static final String WARNING_ESTOQUE_000023 = "WEST000023";
	static final String WARNING_ESTOQUE_000024 = "WEST000024";
	static final String WARNING_ESTOQUE_000025 = "WEST000025";
	static final String WARNING_ESTOQUE_000026 = "WEST000026";
	static final String WARNING_ESTOQUE_000027 = "WEST000027";
	static final String WARNING_ESTOQUE_000028 = "WEST000028";
	static final String WARNING_ESTOQUE_000029 = "WEST000029";
	static final String WARNING_ESTOQUE_000030 = "WEST000030";
	static final String WARNING_ESTOQUE_000031 = "WEST000031";
	static final String WARNING_ESTOQUE_000032 = "WEST000032";
	static final String WARNING_ESTOQUE_000033 = "WEST000033";
	static final String WARNING_ESTOQUE_000034 = "WEST000034";
	static final String WARNING_ESTOQUE_000035 = "WEST000035";
	static final String WARNING_ESTOQUE_000036 = "WEST000036";
	static final String WARNING_ESTOQUE_000037 = "WEST000037";
	static final String WARNING_ESTOQUE_000038 = "WEST000038";
	static final String WARNING_ESTOQUE_000039 = "WEST000039";

	/**
	 * Four codes, WPES000001 through WPES000004.
	 */
	static final String WARNING_PESQUISA_000001 = "WPES000001";
	static final String WARNING_PESQUISA_000002 = "WPES000002";
	static final String WARNING_PESQUISA_000003 = "WPES000003";
	static final String WARNING_PESQUISA_000004 = "WPES000004";

	/**
	 * A group holding a single code.
	 */
	static final String WARNING_NCM_000001 = "WNCM000001";

	/**
	 * This prefix is one letter longer, so these values are eleven characters long where the
	 * others are ten. Code that parses these values should not assume a fixed length.
	 */
	static final String WARNING_CONFIGURACAO_000001 = "WCONF000001";
	static final String WARNING_CONFIGURACAO_000002 = "WCONF000002";
	static final String WARNING_CONFIGURACAO_000003 = "WCONF000003";
}
