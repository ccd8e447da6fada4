/*
 * Builds, parses and checks the 44-character access key of an electronic fiscal document.
 * montaChaveNFe assembles a key from the issuing company's data on a note VO, picks an 8-digit
 * random code and appends a computed check digit. parseChave slices an existing key back into note
 * number, emission type, random code and check digit. validaChave compares a typed key against the
 * partner data on a note and returns the divergences as text. All three use the same fixed
 * positions: 0-2 UF code, 2-6 year-month, 6-20 CNPJ, 20-22 model, 22-25 series, 25-34 number, 34
 * emission type, 35-43 random code, 43 check digit.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class ChaveNFe {
    /**
     * Each instance gets its own year-month formatter, used by montaChaveNFe for the date field;
     * validaChave is static and builds its own through createSimpleDateFormat.
     */
    private final DateFormat dtEmissaoFormat = createSimpleDateFormat();
    /**
     * Values of the com.valida.chave.nfe.terceiros parameter read in validaChave: with 1,
     * divergences are followed by a confirmation question; with 2, they only get a header; with 0
     * or any other value, the raw divergence text is returned.
     */
    public final static int NAO_VALIDA = 0;
    public final static int VALIDA_AVISA = 1;
    public final static int VALIDA_BLOQUEIA = 2;
	private String chave;
	private BigDecimal numeroNota;
	private String numeroAleatorio;
	private int tipoEmissao;
	private int digitoVerificador;
		
	public static ChaveNFe montaChaveNFe(final DynamicVO notaVO, int tipoEmissao) {
		// The emission type becomes a single key position, so values below 1 are rejected before
		// anything is read from the VO.
		if (tipoEmissao < 1) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03955",
					new IllegalArgumentException("Tipo de Emissão de NF-e (" + tipoEmissao + "), é inválido para geração de chave"));
		}

		ChaveNFe chaveNFe = new ChaveNFe();
		chaveNFe.numeroNota = notaVO.asBigDecimal("NUMNOTA");
		chaveNFe.tipoEmissao = tipoEmissao;

		// Seeded with the current time and consulted only when the stored random code is rejected.
		Random rand = new Random(System.currentTimeMillis());
		ArrayList<String> numAleatorioInvalidos = getNumsAleatorioInvalidos();

		// The government model code fills the key's model field and also picks the stored
		// random-code column: 57 and 67 read NUMALEATORIOCTE, all other codes read NUMALEATORIO,
		// and a missing value reads as zero.
		String codModDocGov = ComercialNFEUtils.getCodModDocGov(notaVO.asBigDecimal("TipoOperacao.CODMODDOC").intValue());
		String numeroAleatorio = Arrays.asList(new String[]{"57", "67"}).contains(codModDocGov)
				? notaVO.asBigDecimalOrZero("NUMALEATORIOCTE").toString()
				: notaVO.asBigDecimalOrZero("NUMALEATORIO").toString();

		numeroAleatorio = StringUtils.stringZero(numeroAleatorio, 8);
		String numNota = StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 8);


		// A stored code is kept unless it is on the forbidden list or equals the note number
		// padded to 8 digits. Otherwise draws from 1 to 99999999 repeat until one passes. The
		// result is stored only on the returned object, not written back to notaVO.
		if (!ehNumeroAleatorioValido(numAleatorioInvalidos, numeroAleatorio, numNota)) {
			do {
				numeroAleatorio = StringUtils.stringZero(rand.nextInt(99999999) + 1, 8);
			} while (!ehNumeroAleatorioValido(numAleatorioInvalidos, numeroAleatorio, numNota));
		}
		chaveNFe.numeroAleatorio = numeroAleatorio;

		// Requested widths are 2 + 4 + 14 + 2 + 3 + 9 + 1 + 8 = 43 characters before the check
		// digit, giving the 44 that validaChave and parseChave slice by position. UF code and CNPJ
		// come from the issuing company here, whereas validaChave uses the partner.
		StringBuilder chaveBuilder = new StringBuilder(64);
		chaveBuilder.append(StringUtils.stringZero(notaVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODIBGE"), 2));
		chaveBuilder.append(chaveNFe.dtEmissaoFormat.format(notaVO.asTimestamp("DTNEG")));
		chaveBuilder.append(StringUtils.stringZero(notaVO.asString("Empresa.CGC"), 14));
		chaveBuilder.append(codModDocGov);
		chaveBuilder.append(StringUtils.stringZero(notaVO.asString("SERIENOTA"),3));
		// The note number is padded to 9 here but to 8 for the random-code comparison above.
		chaveBuilder.append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9));
		chaveBuilder.append(chaveNFe.tipoEmissao);
		chaveBuilder.append(chaveNFe.numeroAleatorio);

		// The check digit is computed over the first 43 characters and kept both as an int and as
		// the key's last character.
		chaveNFe.digitoVerificador = Integer.valueOf(StringUtils.digitoVerificador(chaveBuilder.toString()));
		chaveBuilder.append(chaveNFe.digitoVerificador);
		chaveNFe.chave = chaveBuilder.toString();

		return chaveNFe;
	}

	/**
	 * Returns an empty string when every compared field matches; otherwise it returns blocks of
	 * key value versus system value. Preconditions throw instead, in this order: length not 44,
	 * non-numeric model code, UF code empty or all zeros, partner CNPJ/CPF empty. The key argument
	 * must not be null.
	 */
	public static String validaChave(String chaveNFe, final DynamicVO notaVO) throws Exception {
		// Dots, slashes and hyphens are removed before the length check, so a masked key that
		// holds 44 digits still passes.
		chaveNFe = chaveNFe.replaceAll("[./-]", "");
		boolean erro = false;
		StringBuilder msgErroValidaChave = new StringBuilder();

		if (chaveNFe.length() == 44) {
			// The expected UF and CNPJ come from the partner (Parceiro), not from the company as
			// in montaChaveNFe.
			final String cUF = StringUtils.stringZero(notaVO.asBigDecimal("Parceiro.Cidade.UnidadeFederativa.CODIBGE"), 2, false);
			final String AAMM = createSimpleDateFormat().format(notaVO.asTimestamp("DTNEG"));
			String CNPJ = notaVO.asString("Parceiro.CGC_CPF");
			final String mod = ComercialNFEUtils.getCodModDocGov(notaVO.asBigDecimal("TipoOperacao.CODMODDOC").intValue());
			final String serie = StringUtils.stringZero(notaVO.asString("SERIENOTA"), 3);
			final String nNF = StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9);
			// Emission type and random code are taken from the key itself and are not compared;
			// they only feed the recomputed check digit.
			final String tpEmis = chaveNFe.substring(34, 35);
			final String cNF = chaveNFe.substring(35, 43);

			try {
				Integer.parseInt(mod);
			} catch (NumberFormatException ex) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03957",
						new IllegalArgumentException("Código do modelo de documento configurado na TOP, é inválido para NF-e"));
			}

			if (cUF.trim().replace("0", "").equals("")) {
				throw (InvalidParameterException) SKError.registry(TSLevel.ERROR, "CORE_E03959",
						new InvalidParameterException("Código IBGE de UF não cadastrado."));
			}

			if ((CNPJ != null) && (!CNPJ.trim().equals(""))) {
				// A CNPJ/CPF with non-digit characters is replaced by 0, which will not match the
				// key's CNPJ field.
				if ((StringUtils.isEmpty(CNPJ)) || (!StringUtils.isNumeric(CNPJ))) {
					CNPJ = "0";
				}

				// Recomputed from system fields plus the key's own emission type and random code.
				// A mismatch here while every other field matches points at those last key
				// positions, which is the message used below.
				String cDV = StringUtils.digitoVerificador(cUF + AAMM + StringUtils.padl(CNPJ, 14, '0') + mod + serie + nNF + tpEmis + cNF);

				if (!cUF.equals(chaveNFe.substring(0, 2))) {
					erro = true;
					msgErroValidaChave.append("cUF (Chave) = ")
							.append(chaveNFe.substring(0, 2))
							.append("\nCódigo IBGE (Sistema) = ")
							.append(cUF)
							.append("\n\n");
				}

				if (!AAMM.equals(chaveNFe.substring(2, 6))) {
					erro = true;
					msgErroValidaChave.append("AAMM (Chave) = ")
							.append(chaveNFe.substring(2, 6))
							.append("\nDt. Neg. (Sistema) = ")
							.append(AAMM)
							.append("\n\n");
				}

				// A non-numeric series counts as 0, which is outside the 890-899 range that skips
				// the CNPJ and check-digit comparisons.
				int iserieNota;
				try {
					iserieNota = Integer.parseInt(notaVO.asString("SERIENOTA"));
				} catch (NumberFormatException e) {
					iserieNota = 0;
				}

				// Accepts either a full 14-character match or "000" followed by an 11-character
				// match at positions 9-20, as for a CPF. Series 890 to 899 skip this check
				// entirely.
				if (!CNPJ.equals(chaveNFe.substring(6, 20))
						&& (!"000".equals(chaveNFe.substring(6, 9)) || !CNPJ.equals(chaveNFe.substring(9, 20)))
						&& (iserieNota < 890 || iserieNota > 899)) {
					erro = true;
					msgErroValidaChave.append("CNPJ (Chave) = ")
							.append(chaveNFe.substring(6, 20))
							.append("\nCNPJ do Parceiro (Sistema) = ")
							.append(CNPJ)
							.append("\n\n");
				}

				if (!mod.equals(chaveNFe.substring(20, 22))) {
					erro = true;
					msgErroValidaChave.append("mod (Chave) = ")
							.append(chaveNFe.substring(20, 22))
							.append("\nModelo do Documento (Sistema) = ")
							.append(mod)
							.append("\n\n");
				}

				if (!serie.equals(chaveNFe.substring(22, 25))) {
					erro = true;
					msgErroValidaChave.append("serie (Chave) = ")
							.append(chaveNFe.substring(22, 25))
							.append("\nSérie da Nota (Sistema) = ")
							.append(serie)
							.append("\n\n");
				}

				if (!nNF.equals(chaveNFe.substring(25, 34))) {
					erro = true;
					msgErroValidaChave.append("nNF (Chave) = ")
							.append(chaveNFe.substring(25, 34))
							.append("\nNro. Nota (Sistema) = ")
							.append(nNF)
							.append("\n\n");
				}
				// With no earlier divergence, a check-digit mismatch adds only an explanatory
				// sentence and leaves erro false, so the blocking branch adds no header. With
				// earlier divergences it adds a cDV block instead.
				if (!cDV.equals(chaveNFe.substring(43, 44)) && (iserieNota < 890 || iserieNota > 899)) {
					if (!erro) {
						msgErroValidaChave.append("O número aleatório da chave de acesso digitada está divergente do número aleatório da NF-e. Favor verificar e corrigir a digitação da chave de acesso no sistema.\n");
					} else {
						msgErroValidaChave.append("cDV (Chave) = ")
								.append(chaveNFe.substring(43, 44))
								.append("\nDígito Verificador Chave NF-e (Sistema) = ")
								.append(cDV)
								.append("\n\n");
						erro = true;
					}
				}

				// The parameter is read again for each branch. Values other than 1 and 2 leave the
				// message exactly as built.
				if (MGECoreParameter.getParameterAsInt("com.valida.chave.nfe.terceiros") == VALIDA_AVISA) {
					if (!erro && msgErroValidaChave.length() > 0) {
						msgErroValidaChave.append("Estas informações devem ser verificadas, deseja continuar mesmo assim com a confirmação?");
					} else if (erro) {
						msgErroValidaChave.insert(0, "Existem divergências entre a chave de acesso da nota e seus dados:\n");
						msgErroValidaChave.append("Estas informações devem ser verificadas, deseja continuar mesmo assim com a confirmação?");
					}
				} else if (MGECoreParameter.getParameterAsInt("com.valida.chave.nfe.terceiros") == VALIDA_BLOQUEIA) {
					if (erro) {
						msgErroValidaChave.insert(0, "Existem divergências entre a chave de acesso da nota e seus dados:\n");
					}
				}
			} else {
				throw (InvalidParameterException) SKError.registry(TSLevel.ERROR, "CORE_E03958",
						new InvalidParameterException("CNPJ/CPF de parceiro não cadastrado."));
			}
		} else {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03956",
					new IllegalStateException("Quantidade incorreta de dígitos para Chave NF-e."));
		}

		return msgErroValidaChave.toString();
	}

	/**
	 * Four-character year-month pattern used for the key's date field.
	 */
	protected static SimpleDateFormat createSimpleDateFormat() {
		return new SimpleDateFormat("yyMM");
	}

	/**
	 * Slices by fixed position without checking length or content. Input shorter than 44
	 * characters throws StringIndexOutOfBoundsException, and non-digits in the emission type or
	 * check digit throw NumberFormatException.
	 */
	public static ChaveNFe parseChave(String chave) {
		ChaveNFe chaveNFe = new ChaveNFe();
		chaveNFe.chave = chave;
		chaveNFe.numeroNota = BigDecimalUtil.valueOf(chave.substring(25, 34));
		chaveNFe.tipoEmissao = Integer.valueOf(chave.substring(34, 35));
		chaveNFe.numeroAleatorio = chave.substring(35, 43);
		chaveNFe.digitoVerificador = Integer.valueOf(chave.substring(43, 44));
		return chaveNFe;
	}

	/**
	 * Random codes the key may not use: the ten runs of one repeated digit and the ten eight-digit
	 * ascending sequences that wrap from 9 to 0. A new list is built on every call.
	 */
	private static ArrayList<String> getNumsAleatorioInvalidos() {
		ArrayList<String> numAleatorioInvalidos = new ArrayList<>();
		numAleatorioInvalidos.add("00000000");
		numAleatorioInvalidos.add("11111111");
		numAleatorioInvalidos.add("22222222");
		numAleatorioInvalidos.add("33333333");
		numAleatorioInvalidos.add("44444444");
		numAleatorioInvalidos.add("55555555");
		numAleatorioInvalidos.add("66666666");
		numAleatorioInvalidos.add("77777777");
		numAleatorioInvalidos.add("88888888");
		numAleatorioInvalidos.add("99999999");
		numAleatorioInvalidos.add("12345678");
		numAleatorioInvalidos.add("23456789");
		numAleatorioInvalidos.add("34567890");
		numAleatorioInvalidos.add("45678901");
		numAleatorioInvalidos.add("56789012");
		numAleatorioInvalidos.add("67890123");
		numAleatorioInvalidos.add("78901234");
		numAleatorioInvalidos.add("89012345");
		numAleatorioInvalidos.add("90123456");
		numAleatorioInvalidos.add("01234567");
		return numAleatorioInvalidos;
	}

	private static boolean ehNumeroAleatorioValido(ArrayList<String> numAleatorioInvalidos, String numeroAleatorio, String numNota) {
		// Also rejects a code equal to the 8-digit padded note number.
		return !numAleatorioInvalidos.contains(numeroAleatorio) && !numeroAleatorio.equals(numNota);
	}

	/**
	 * Instances come from montaChaveNFe, parseChave or subclasses.
	 */
	protected ChaveNFe() {
	}

	public String getChave() {
		return this.chave;
	}

	public BigDecimal getNumeroNota() {
		return this.numeroNota;
	}

	public String getNumeroAleatorio() {
		return numeroAleatorio;
	}

	public int getTipoEmissao() {
		return tipoEmissao;
	}

	public int getDigitoVerificador() {
		return digitoVerificador;
	}

	@Override
	public String toString() {
		return chave;
	}
}
