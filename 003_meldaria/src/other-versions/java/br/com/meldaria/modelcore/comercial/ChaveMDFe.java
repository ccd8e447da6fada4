/*
 * Builds MDF-e access keys and parses 44-character ones. montachaveMDFe concatenates the state
 * code, emission year and month, company CGC, the literal 58, series, number, emission type and an
 * eight-digit random code. It then appends a check digit computed over all of that. parseChave
 * validates a key and slices those fields back out at fixed offsets.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Random;

public class ChaveMDFe {

	private static final DateFormat dtEmissaoFormat = new SimpleDateFormat("yyMM");

	private String chave;
	private BigDecimal numeroMDFE;
	private BigDecimal numeroAleatorio;
	private String tipoEmissao;
	private int digitoVerificador;

	public static ChaveMDFe montachaveMDFe(DynamicVO viagemVO, Timestamp dhEmiss, BigDecimal numMDFe, String tipoEmissao) {
		ChaveMDFe chaveMDFe = new ChaveMDFe();
		chaveMDFe.numeroMDFE = numMDFe;
		chaveMDFe.tipoEmissao = tipoEmissao;

		Random rand = new Random(System.currentTimeMillis());
		// nextInt(99999999) + 1 yields 1 to 99999999, zero-padded to eight digits. The BigDecimal
		// drops those leading zeros, so values under 10000000 are passed through padr with width 8
		// and "0".
		chaveMDFe.numeroAleatorio = new BigDecimal(StringUtils.stringZero(rand.nextInt(99999999) + 1, 8));

		if (chaveMDFe.numeroAleatorio.toString().length() < 8) {
			chaveMDFe.numeroAleatorio = new BigDecimal(StringUtils.padr(chaveMDFe.numeroAleatorio, 8, "0"));
		}

		StringBuilder chaveBuilder = new StringBuilder(64);
		chaveBuilder.append(StringUtils.stringZero(viagemVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODIBGE"), 2));
		chaveBuilder.append(dtEmissaoFormat.format(dhEmiss == null ? TimeUtils.getNow() : dhEmiss));
		chaveBuilder.append(viagemVO.asString("Empresa.CGC"));
		chaveBuilder.append("58");
		chaveBuilder.append(StringUtils.stringZero(viagemVO.asString("SERIE"), 3));
		// The widths 2 + 4 (yyMM) + CGC + 2 + 3 place the number at offset 25 only when the CGC is
		// 14 characters, which parseChave's offsets rely on.
		chaveBuilder.append(StringUtils.stringZero(chaveMDFe.numeroMDFE, 9));
		chaveBuilder.append(chaveMDFe.tipoEmissao);
		chaveBuilder.append(chaveMDFe.numeroAleatorio);
		// The check digit is computed over everything appended so far and becomes the final
		// character.
		chaveMDFe.digitoVerificador = Integer.valueOf(StringUtils.digitoVerificador(chaveBuilder.toString()));
		chaveBuilder.append(chaveMDFe.digitoVerificador);

		chaveMDFe.chave = chaveBuilder.toString();

		return chaveMDFe;
	}

	public static ChaveMDFe parseChave(String chave) throws Exception {

		validaChave(chave);

		ChaveMDFe chaveMDFe = new ChaveMDFe();
		chaveMDFe.chave = chave;
		// Offsets: 25 to 33 hold the number, 34 the emission type, 35 to 42 the random code, and
		// 43 the check digit.
		chaveMDFe.numeroMDFE = BigDecimalUtil.valueOf(chave.substring(25, 34));
		chaveMDFe.tipoEmissao = chave.substring(34, 35);
		chaveMDFe.numeroAleatorio = BigDecimalUtil.valueOf(chave.substring(35, 43));
		chaveMDFe.digitoVerificador = Integer.valueOf(chave.substring(43, 44));

		return chaveMDFe;
	}

	public static void validaChave(String chave) throws Exception {
		String chaveMDFe = chave.replace("[.-/]", "");

		// Any length other than exactly 44, or an emission type other than 1 or 2 at offset 34,
		// throws. A non-digit there makes Integer.valueOf throw NumberFormatException.
		if (chaveMDFe.length() == 44) {
			String tpEmisStr = chaveMDFe.substring(34, 35);
			int tpEmiss = Integer.valueOf(tpEmisStr);
			if (tpEmiss == 1 || tpEmiss == 2)
				return;
			throw new Exception("Chave MDF-e: Tipo de Emissão inválido. Tipo de Emissão válidos SEFAZ (1) e Contingência (2).");
		}

		throw new Exception("Quantidade incorreta de dígitos para Chave MDF-e.");
	}

	private ChaveMDFe() {
	}

	public String getChave() {
		return chave;
	}

	public BigDecimal getnumeroMDFE() {
		return numeroMDFE;
	}

	public BigDecimal getNumeroAleatorio() {
		return numeroAleatorio;
	}

	public String getTipoEmissao() {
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
