package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Random;

/**
 * Gerador da chave de acesso para MDF-e.
 * 
44 algarismos com as seguintes posições:
Código da UF do emitente do Documento Fiscal = 2 posições
Ano e mês de emissão do Documento Fiscal AAMM = 4 posições
CNPJ do emitente do Documento Fiscal = 14 posições
Modelo do Documento Fiscal = 2 posições
Série do Documento Fiscal = 3 posições
Numero do Documento Fiscal = 9 posições
Tipo de Emissão = 1 posição
Código Numérico aleatório que compõe a chave de acesso = 8 posições
Digito Verificador = 1 posição
O tipo de emissão: 1 para Normal ou 2 para contingência
 */
public class ChaveMDFe {
	/**
	 * "yyMM" gives the 4-character year-and-month field of the key.
	 */
	private static final DateFormat dtEmissaoFormat = new SimpleDateFormat("yyMM");

	private String chave;
	private BigDecimal numeroMDFE;
	private BigDecimal numeroAleatorio;
	private String tipoEmissao;
	private int digitoVerificador;
	
	private BigDecimal codCidEncerramento;

	/**
	 * Cria uma nova chave
	 * 
	 * @param viagemVO
	 *            Viagem com os dados da empresa emissora e a serie.
	 * @param dhEmiss
	 *            Timestamp com a data de emissao.
	 * @param numMDFe
	 *            Numero MDF-e.
	 * @param tipoEmissao
	 *            Tipo de Emissao (Normal/Contingencia).
	 * @return ChaveMDFe
	 */
	public static ChaveMDFe montachaveMDFe(DynamicVO viagemVO, Timestamp dhEmiss, final BigDecimal numMDFe, final String tipoEmissao) {
		// No closing city is recorded for keys built through this overload.
		return montachaveMDFe(viagemVO, dhEmiss, numMDFe, tipoEmissao, null);
	}

	public static ChaveMDFe montachaveMDFe(DynamicVO viagemVO, Timestamp dhEmiss, final BigDecimal numMDFe, final String tipoEmissao, BigDecimal codCidEncerramento) {

		ChaveMDFe chaveMDFe = new ChaveMDFe();

		chaveMDFe.numeroMDFE = numMDFe;
		chaveMDFe.tipoEmissao = tipoEmissao;

		// Seeded with the current time, so two keys built in the same millisecond get the same
		// random code.
		Random rand = new Random(System.currentTimeMillis());
		// nextInt(89999999) yields 0..89999998. Adding 10000001 gives 10000001..99999999, which
		// always fills the 8 positions.
		chaveMDFe.numeroAleatorio = BigDecimal.valueOf(rand.nextInt(89999999) + 10000000 + 1);

		StringBuilder chaveBuilder = new StringBuilder(64);

		// Fields are appended in key order: 2 + 4 + 14 + 2 + 3 + 9 + 1 + 8 = 43 characters before
		// the check digit.
		chaveBuilder.append(StringUtils.stringZero(viagemVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODIBGE"), 2));
		// A null emission date falls back to the current time.
		chaveBuilder.append(dtEmissaoFormat.format(dhEmiss == null ? TimeUtils.getNow() : dhEmiss));
		chaveBuilder.append(StringUtils.stringZero(StringUtils.replaceString(viagemVO.asString("Empresa.CGC"), " ", ""), 14));
		// Fixed 2-position model field.
		chaveBuilder.append("58");
		chaveBuilder.append(StringUtils.stringZero(StringUtils.replaceString(viagemVO.asString("SERIE"), " ", ""), 3));
		chaveBuilder.append(StringUtils.stringZero(chaveMDFe.numeroMDFE, 9));
		// Emission type is appended without padding. It must be exactly one character, or the key
		// stops being 44 long.
		chaveBuilder.append(StringUtils.replaceString(chaveMDFe.tipoEmissao, " ", ""));
		chaveBuilder.append(chaveMDFe.numeroAleatorio);
		
		chaveMDFe.codCidEncerramento = codCidEncerramento;

		// The check digit is computed over the 43 characters built so far and then appended as the
		// 44th.
		chaveMDFe.digitoVerificador = Integer.valueOf(StringUtils.digitoVerificador(chaveBuilder.toString()));
		chaveBuilder.append(chaveMDFe.digitoVerificador);
		chaveMDFe.chave = chaveBuilder.toString();

		return chaveMDFe;
	}

	/**
	 * Converte uma string de 44 caracteres em uma chave.
	 * 
	 * @param chave
	 *            String com a chave a ser analisada.
	 * @return ChaveMDFe contendo as informacoes encontradas na chave MDF-e.
	 */
	public static ChaveMDFe parseChave(String chave) throws Exception {
		// Validation checks only length and emission type. The fields below are then cut from the
		// string as received.
		ChaveMDFe.validaChave(chave);
		ChaveMDFe chaveMDFe = new ChaveMDFe();
		chaveMDFe.chave = chave;
		// Offsets: 25-33 number, 34 emission type, 35-42 random code, 43 check digit.
		chaveMDFe.numeroMDFE = BigDecimalUtil.valueOf(chave.substring(25, 34));
		chaveMDFe.tipoEmissao = chave.substring(34, 35);
		chaveMDFe.numeroAleatorio = BigDecimalUtil.valueOf(chave.substring(35, 43));
		chaveMDFe.digitoVerificador = Integer.valueOf(chave.substring(43, 44));
		return chaveMDFe;
	}

	public static void validaChave(String chave) throws Exception {
		chave = chave.replace("[.-/]", "");
		if (chave.length() == 44) {
			String tpEmisStr = chave.substring(34, 35);
			// A non-digit at position 34 throws NumberFormatException instead of the registered
			// error.
			int tpEmiss = Integer.valueOf(tpEmisStr);
			if (tpEmiss != 1 && tpEmiss != 2) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00932", new Exception("Chave MDF-e: Tipo de Emissão inválido. Tipo de Emissão válidos SEFAZ (1) e Contingência (2)."));
			}
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00931", new Exception("Quantidade incorreta de dígitos para Chave MDF-e."));
		}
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

	public BigDecimal getCodCidEncerramento() {
		return codCidEncerramento;
	}
	public void setCodCidEncerramento(BigDecimal codCidEncerramento) {
		// -1 marks conflicting closing cities and is never overwritten. For example, setting 5,
		// then 5 keeps 5; then 7 turns it to -1; a later 5 stays -1.
		if(  BigDecimalUtil.getValueOrZero(this.codCidEncerramento).compareTo(BigDecimal.ONE.negate()) != 0) {
			// Null or zero counts as unset, so the first value given is taken.
			if (  BigDecimalUtil.getValueOrZero(this.codCidEncerramento).compareTo(BigDecimal.ZERO) == 0  || this.codCidEncerramento.compareTo(codCidEncerramento) == 0) {
				this.codCidEncerramento = codCidEncerramento;
			} else {
				this.codCidEncerramento = BigDecimal.ONE.negate();
			}
		}
	}
	
	@Override
	public String toString() {
		return chave;
	}
}
