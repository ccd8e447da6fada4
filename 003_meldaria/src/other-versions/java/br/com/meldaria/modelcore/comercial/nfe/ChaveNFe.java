/*
 * Builds, checks and splits NF-e access keys, which are fixed-position digit strings.
 * montaChaveNFe assembles a key from the issuing company's note data plus a random code and a
 * check digit. validaChave rebuilds the same fields from the partner's data and compares them
 * slice by slice with a typed key. parseChave only cuts an existing key at those offsets. The
 * shared yyMM formatter and the offsets (0-2 UF, 2-6 year/month, 6-20 CNPJ, 20-22 model, 22-25
 * series, 25-34 number, 34 emission type, 35-43 random code, 43 check digit) must stay in step
 * across all three.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Random;

public class ChaveNFe {
	/**
	 * Turns DTNEG into two year digits followed by two month digits, the form held at offsets 2-6
	 * of the key.
	 */
	private static final DateFormat dtEmissaoFormat = new SimpleDateFormat("yyMM");
	/**
	 * Values of the parameter com.valida.chave.nfe.terceiros. They decide how validaChave wraps
	 * its divergence text.
	 */
	public static final int NAO_VALIDA = 0;
	public static final int VALIDA_AVISA = 1;
	public static final int VALIDA_BLOQUEIA = 2;
	
	private String chave;
	private BigDecimal numeroNota;
	private String numeroAleatorio;
	private int tipoEmissao;
	private int digitoVerificador;
	
	/**
	 * Appends the fields in key order, then computes the check digit over everything appended so
	 * far and appends it last. Values below 1 for tipoEmissao are rejected because the type is
	 * written as a digit of the key.
	 */
	public static ChaveNFe montaChaveNFe(DynamicVO notaVO, int tipoEmissao) {
		if (tipoEmissao < 1)
			throw new IllegalArgumentException("Tipo de Emissão de NF-e ("+tipoEmissao+"), é inválido para geração de chave");
		ChaveNFe chaveNFe = new ChaveNFe();
		chaveNFe.numeroNota = notaVO.asBigDecimal("NUMNOTA");
		chaveNFe.tipoEmissao = tipoEmissao;
		// The generator is seeded with the clock, so two keys built in the same millisecond get
		// the same random code. nextInt(99999999)+1 yields 1..99999999, which always fits the 8
		// padded digits.
		Random rand = new Random(System.currentTimeMillis());
		chaveNFe.numeroAleatorio = StringUtils.stringZero(rand.nextInt(99999999)+1, 8);
		StringBuilder chaveBuilder = new StringBuilder(64);
		chaveBuilder.append(StringUtils.stringZero(notaVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODIBGE"), 2));
		chaveBuilder.append(dtEmissaoFormat.format(notaVO.asTimestamp("DTNEG")));
		chaveBuilder.append(notaVO.asString("Empresa.CGC"));
		chaveBuilder.append(ComercialNFEUtils.getCodModDocGov(notaVO.asBigDecimal("TipoOperacao.CODMODDOC").intValue()));
		chaveBuilder.append(StringUtils.stringZero(notaVO.asString("SERIENOTA"), 3));
		chaveBuilder.append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9));
		chaveBuilder.append(chaveNFe.tipoEmissao);
		chaveBuilder.append(chaveNFe.numeroAleatorio);
		chaveNFe.digitoVerificador = Integer.valueOf(StringUtils.digitoVerificador(chaveBuilder.toString()));
		chaveBuilder.append(chaveNFe.digitoVerificador);
		chaveNFe.chave = chaveBuilder.toString();
		return chaveNFe;
	}
	
	/**
	 * Returns an empty string when every field matches. Otherwise it returns one pair of lines per
	 * divergent field, each showing the key value and the system value, wrapped according to the
	 * parameter. Punctuation '.', '/' and '-' is stripped first, so a formatted key still reaches
	 * the 44-digit length check.
	 */
	public static String validaChave(String chaveNFe, DynamicVO notaVO) throws Exception {
		chaveNFe = chaveNFe.replaceAll("[./-]","");
		boolean erro = false;
		StringBuilder msgErroValidaChave = new StringBuilder();
		if (chaveNFe.length() == 44) {
			String cUF = StringUtils.stringZero(notaVO.asBigDecimal("Parceiro.Cidade.UnidadeFederativa.CODIBGE"), 2);
			String AAMM = dtEmissaoFormat.format(notaVO.asTimestamp("DTNEG"));
			String CNPJ = notaVO.asString("Parceiro.CGC_CPF");
			String mod = ComercialNFEUtils.getCodModDocGov(notaVO.asBigDecimal("TipoOperacao.CODMODDOC").intValue());
			String serie = StringUtils.stringZero(notaVO.asString("SERIENOTA"), 3);
			String nNF = StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9);
			// Emission type and random code are taken from the typed key itself, so the check
			// digit below tests only whether those parts are consistent with the rest.
			String tpEmis = chaveNFe.substring(34, 35);
			String cNF = chaveNFe.substring(35, 43);
			String cDV;
			try {
				Integer.parseInt(mod);
			} catch (NumberFormatException ex){
				throw new IllegalArgumentException("Código do modelo de documento configurado na TOP, é inválido para NF-e");
			}
			// A UF code made only of zeros counts as not registered.
			if (cUF.trim().replace("0", "").equals("")) {
				throw new InvalidParameterException("Código IBGE de UF não cadastrado.");
			}
			if ((CNPJ == null) || (CNPJ.trim().equals(""))) {
				throw new InvalidParameterException("CNPJ de parceiro não cadastrado.");
			} else {
				cDV = StringUtils.digitoVerificador(cUF+AAMM+CNPJ+mod+serie+nNF+tpEmis+cNF);
				
				if (!cUF.equals(chaveNFe.substring(0, 2))) {
					erro = true;
					msgErroValidaChave.append("cUF (Chave) = ").append(chaveNFe.substring(0, 2)).append("\n");
					msgErroValidaChave.append("Código IBGE (Sistema) = ").append(cUF).append("\n\n");
				}
				if (!AAMM.equals(chaveNFe.substring(2, 6))) {
					erro = true;
					msgErroValidaChave.append("AAMM (Chave) = ").append(chaveNFe.substring(2, 6)).append("\n");
					msgErroValidaChave.append("Dt. Neg. (Sistema) = ").append(AAMM).append("\n\n");
				} 
				// A non-numeric series leaves this at 0, so the 890-899 exemption never applies to
				// it.
				int iserieNota = 0;
				
				try {
					iserieNota = Integer.parseInt(notaVO.asString("SERIENOTA"));
				} catch (NumberFormatException e) {	}
				
				// Séries 890 a 899 não validam o CNPJ nem o dígito verificador da chave.
				if ((!CNPJ.equals(chaveNFe.substring(6, 20))) && !(iserieNota >= 890 && iserieNota <= 899)) {
					erro = true;
					msgErroValidaChave.append("CNPJ (Chave) = ").append(chaveNFe.substring(6, 20)).append("\n");
					msgErroValidaChave.append("CNPJ do Parceiro (Sistema) = ").append(CNPJ).append("\n\n");
				}				
				if (!mod.equals(chaveNFe.substring(20, 22))) {
					erro = true;
					msgErroValidaChave.append("mod (Chave) = ").append(chaveNFe.substring(20, 22)).append("\n");
					msgErroValidaChave.append("Modelo do Documento (Sistema) = ").append(mod).append("\n\n");
				}
				if (!serie.equals(chaveNFe.substring(22, 25))) {
					erro = true;
					msgErroValidaChave.append("serie (Chave) = ").append(chaveNFe.substring(22, 25)).append("\n");
					msgErroValidaChave.append("Série da Nota (Sistema) = ").append(serie).append("\n\n");
				}
				if (!nNF.equals(chaveNFe.substring(25, 34))) {
					erro = true;
					msgErroValidaChave.append("nNF (Chave) = ").append(chaveNFe.substring(25, 34)).append("\n");
					msgErroValidaChave.append("Nro. Nota (Sistema) = ").append(nNF).append("\n\n");
				}				
				// When no other field differs, a check-digit mismatch can only come from the
				// emission type, random code or digit. In that case the message names the random
				// number and leaves erro false.
				if ((!cDV.equals(chaveNFe.substring(43, 44))) && !(iserieNota >= 890 && iserieNota <= 899)) {
					if (!erro) {
						msgErroValidaChave.append("O número aleatório da chave de acesso digitada está divergente do número aleatório da NF-e. Favor verificar e corrigir a digitação da chave de acesso no sistema.\n");
					} else {
						msgErroValidaChave.append("cDV (Chave) = ").append(chaveNFe.substring(43, 44)).append("\n");
						msgErroValidaChave.append("Dígito Verificador Chave NF-e (Sistema) = ").append(cDV).append("\n\n");
						erro = true;
					}
				}
				// Under VALIDA_AVISA, any text gets a confirmation question appended. Under
				// VALIDA_BLOQUEIA, only real divergences get a heading. A lone check-digit message
				// is returned without a heading in block mode, and unchanged under any other
				// value.
				if (MGECoreParameter.getParameterAsInt("com.valida.chave.nfe.terceiros") == ChaveNFe.VALIDA_AVISA) {
					if (!erro && msgErroValidaChave.length() > 0) {
						msgErroValidaChave.append("Estas informações devem ser verificadas, deseja continuar mesmo assim com a confirmação?");
					} else if (erro) {
						msgErroValidaChave.insert(0, "Existem divergências entre a chave de acesso da nota e seus dados:\n");
						msgErroValidaChave.append("Estas informações devem ser verificadas, deseja continuar mesmo assim com a confirmação?");
					}
				} else if (MGECoreParameter.getParameterAsInt("com.valida.chave.nfe.terceiros") == ChaveNFe.VALIDA_BLOQUEIA) {
					if (erro)
						msgErroValidaChave.insert(0, "Existem divergências entre a chave de acesso da nota e seus dados:\n");
				}
				return msgErroValidaChave.toString();
			}
		} else {
			throw new IllegalStateException("Quantidade incorreta de dígitos para Chave NF-e.");
		}
	}
	
	/**
	 * Performs no validation: the string needs at least 44 characters, and offsets 25-44 must be
	 * digits or Integer.valueOf throws.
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
	
	private ChaveNFe() {
	}
	
	public String getChave() {
		return chave;
	}
	public BigDecimal getNumeroNota() {
		return numeroNota;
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
	
	public String toString() {
		return chave;
	}
}
