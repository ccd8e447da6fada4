package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MaskFormatter;

/**
 * Every configuration value is read from the bank account VO given to the constructor, so a null
 * VO is rejected there.
 */
public class ContaBancariaHelper {

	private DynamicVO contaBancariaVO = null;

	public ContaBancariaHelper(DynamicVO contaBancariaVO) {
		if (contaBancariaVO == null)
			throw new IllegalStateException("Erro interno: Para usar esta classe é necessário informar um ContaVO.");

		this.contaBancariaVO = contaBancariaVO;
	}

	/**
	 * Example: with CAMPOLIVRE "99NNNND" and nossonum "12345", D takes the last digit "5" and the
	 * four N take "1234", giving "9912345".
	 */
	public String montaCampoLivre(String nossonum) throws Exception {

		// Monta o CAMPO LIVRE a partir do NOSSO NUMERO e da composição do CAMPO LIVRE definida no cadastro da conta bancária.
		int tamConfNossoNum = 0;
		StringBuffer bCampoLivre = new StringBuffer();

		String confCampoLivre = contaBancariaVO.asString("CAMPOLIVRE");

		bCampoLivre.append(confCampoLivre);

		// Primeiro colocando o DAC do nosso num no campo livre no lugar do caractere "D"
		StringUtils.replaceString("D", nossonum.substring(nossonum.length() - 1, nossonum.length()), bCampoLivre);

		// Completa com zeros quando a configuração pede mais dígitos do que o nosso num possui.
		confCampoLivre = bCampoLivre.toString();
		// The last character of nossonum is its check digit and is left out here, so nossonum must
		// have at least one character.
		int tamStrNossoNum = nossonum.length() - 1;
		String strNossoNum = nossonum.substring(0, tamStrNossoNum);

		for (int j = 0; j < confCampoLivre.length(); j++) {
			if (confCampoLivre.charAt(j) == 'N')
				tamConfNossoNum++;
		}

		// Padding happens only when the configuration has more N than there are digits. For
		// example, body "923" with five N becomes "00923".
		if (tamConfNossoNum > tamStrNossoNum)
			strNossoNum = StringUtils.stringZero(strNossoNum, 12+(strNossoNum.length()));

		// Pegando apenas os ultimos caracteres
		strNossoNum = strNossoNum.substring(strNossoNum.length() - tamConfNossoNum, strNossoNum.length());

		tamStrNossoNum = 0;
		bCampoLivre = new StringBuffer();


		// Each N takes the next character of strNossoNum in order. Every other configuration
		// character is copied unchanged.
		for (int j = 0; j < confCampoLivre.length(); j++) {
			if (confCampoLivre.charAt(j) == 'N') {
				bCampoLivre.append(strNossoNum.substring(tamStrNossoNum, tamStrNossoNum + 1));
				tamStrNossoNum++;
			} else {
				bCampoLivre.append(confCampoLivre.substring(j, j + 1));
			}
		}

		// Only a final Z or O triggers a check digit, computed over all characters before it. An
		// empty CAMPOLIVRE makes this substring fail, which validaMontaLinhaDigitavel guards
		// against.
		String ultimoDigito = bCampoLivre.toString().substring(bCampoLivre.toString().length() - 1, bCampoLivre.toString().length());
		String dac = " ";

		if ("Z".equals(ultimoDigito)) {
			dac = StringUtils.modulo10(bCampoLivre.toString().substring(0, bCampoLivre.toString().length() - 1));
			StringUtils.replaceString("Z", dac, bCampoLivre);
		} else if ("O".equals(ultimoDigito)) {
			dac = StringUtils.modulo11(bCampoLivre.toString().substring(0, bCampoLivre.toString().length() - 1));
			StringUtils.replaceString("O", dac, bCampoLivre);
		}

		return bCampoLivre.toString();

	}

	/**
	 * Builds a preview with fixed placeholders: currency 9, X for the check digits, due factor
	 * 9999 and amount 999999999.
	 */
	public String getLinhaDigitavel(String campoLivre) throws Exception {

		int codBco = contaBancariaVO.asInt("CODBCO");
		String banco = StringUtils.stringZero(codBco, 3);

		String moeda = "9";
		// The mask has 25 A positions, so campoLivre must have exactly 25 letters or digits or
		// valueToString throws. Dots, spaces and each quoted X are inserted.
		MaskFormatter mask = new MaskFormatter("A.AAAA'X AAAAA.AAAAA'X AAAAA.AAAAA'X");
		mask.setValueContainsLiteralCharacters(false);
		String maskCampoLivre = mask.valueToString(campoLivre);
		String digVerf = " X ";
		String fatorVenc = "9999";
		String valor = "999999999";
		String linDigForm = banco + moeda + maskCampoLivre + digVerf + fatorVenc + valor;

		return linDigForm;
	}

	/**
	 * Monta o nosso numero a partir de seu valor atual.
	 * 
	 * Se o tamanho da configuração do nosso numero for MENOR que o nosso numero atual completo, entao é pego  
	 * somente os últimos digitos do numero atual até o tamanho configurado.
	 * Exemplo: NossoNumero=2023123, Configuracao=NNNNN, retorna nosso número=23123.
	 * 
	 * Se o tamanho da configuração do nosso numero for MAIOR que o nosso numero atual completo, entao é colocado zeros a esquerda.
	 * Exemplo: NossoNumero=923, Configuracao=NNNNN, retorna nosso número=00923.
	 * 
	 * Se houver configuração para usar DAC no nosso numero, entao é calculado o DAC com o nossonum já formado e acrescentado ao final.
	 * 
	 * Importante: a quantidade de digitos do multiplicador deve ser igual ao tamanho do nosso numero. A regex do "NOSSONUMERO" captura esta quantidade.
	 * 
	 * @param proxNossNum
	 * @return nossonum
	 * @throws Exception
	 */
	public String montaNossoNum(BigDecimal proxNossNum) throws Exception {

		// proxNossNum must be a non-negative whole number, because every character is later read
		// as a digit.
		String nossonum = proxNossNum.toString();

		// Interpreta a configuração do NOSSONUMERO; lança exceção se ela for inválida.
		ConfigNossoNumero cfg = processarConfiguracaoNossoNumero();

		// Preenchento com zeros a esquerda de acordo com o tamanho.
		// quando o tamanho da configuracao for menor que o tamanho do nossonumero
		// o substring serve para pegar os ultimos digitos de acordo com esta configuração.
		if (cfg.tamanho >= (cfg.prefixo + nossonum).length())
			nossonum = StringUtils.stringZero(nossonum, cfg.tamanho - cfg.prefixo.length());
		else
			nossonum = nossonum.substring((cfg.prefixo + nossonum).length() - cfg.tamanho, nossonum.length());

		// atualizando com novo nossonum com prefixo junto, caso tenha configuração para prefixo
		nossonum = cfg.prefixo + nossonum;

		// Caso o Nosso número tenha DAC agora o acrescento ao nosso número.
		if (cfg.temDigito)
			nossonum = nossonum + calculaDigitoNossoNum(nossonum);

			
		return nossonum;
	}

	/**
	 * Faz o parse da configuração do NOSSONUMERO.
	 * Formato: prefixo numérico opcional, seguido de um ou mais N e de um D opcional.
	 * A quantidade de caracteres do prefixo mais os N define o tamanho do nosso numero.
	 * 
	 * @return
	 * @throws Exception
	 */
	public ConfigNossoNumero processarConfiguracaoNossoNumero() throws Exception {
		ConfigNossoNumero cfg = new ConfigNossoNumero();

		// For "12NNNNND", group 1 is "12NNNNN" (tamanho 7), group 2 is "12" and group 3 is "D". A
		// null configuration is read as empty, does not match and throws.
		Pattern regex = Pattern.compile("^((\\d*)N+)(D?)$", Pattern.MULTILINE);
		Matcher regexMatcher = regex.matcher(StringUtils.getNullAsEmpty(contaBancariaVO.asString("NOSSONUMERO")));

		if (regexMatcher.find()) {
			// preenche o tamanho.
			cfg.tamanho = regexMatcher.group(1).length();
			// preenche o prefixo.
			cfg.prefixo = regexMatcher.group(2);
			// se tem DAC ou não.
			cfg.temDigito = !regexMatcher.group(3).isEmpty();
		} else {
			// Não é reconhecido como um padrão válido de nosso número, por isso lanço a exceção.
			throw new Exception("Configuração do Nosso Número inválida.");
		}

		// Validando que os multiplicadores tem tamanho igual ao o número de dígitos.
		if (cfg.tamanho != StringUtils.getNullAsEmpty(contaBancariaVO.asString("MULTIPNOSSONUM")).length()) {
			throw new Exception("Quantidade de dígitos do nosso número difere da quantidade dos multiplicadores.");
		}

		return cfg;
	}

	/**
	 * Example: digits "157" with multipliers "212" and TIPMULTIPSOMA D give 2, 5 and 14→5, for a
	 * sum of 12. In base 10 the remainder is 2, and with SUBRESTMODULO S the digit is 8.
	 */
	private String calculaDigitoNossoNum(String nossonum) throws Exception {

		String mult = contaBancariaVO.asString("MULTIPNOSSONUM");

		int intBase = ("O".equals(contaBancariaVO.asString("TIPMODNOSSNUM"))) ? 11 : 10;

		int soma = 0;

		for (int j = 0; j < nossonum.length(); j++) {

			int digNossoNum = Integer.valueOf(nossonum.substring(j, j + 1));
			int digMult = Integer.valueOf(mult.substring(j, j + 1));

			digNossoNum = digNossoNum * digMult;

			// A product of two digits is at most 81, so summing its two characters covers every
			// case.
			if ("D".equals(contaBancariaVO.asString("TIPMULTIPSOMA")) && digNossoNum >= 10) {
				String strDigNossoNum = Integer.toString(digNossoNum);

				digNossoNum = Integer.valueOf(strDigNossoNum.substring(0, 1)) + Integer.valueOf(strDigNossoNum.substring(1, 2));
			}

			soma += digNossoNum;
		}

		int resto = (soma % intBase);
		int digito = 0;

		if ("S".equals(contaBancariaVO.asString("SUBRESTMODULO"))) {
			// A remainder of 0 gives the base itself (10 or 11), so only its leading "1" is
			// returned unless a substitution matches 0.
			digito = intBase - resto;
		} else {
			digito = resto;
		}

		String strDigito = String.valueOf(digito);

		BigDecimal restoSubst1 = contaBancariaVO.asBigDecimal("RESTOSUBST1");
		String digSubst1 = contaBancariaVO.asString("DIGITOSUBST1");

		BigDecimal restoSubst2 = contaBancariaVO.asBigDecimal("RESTOSUBST2");
		String digSubst2 = contaBancariaVO.asString("DIGITOSUBST2");

		BigDecimal restoSubst3 = contaBancariaVO.asBigDecimal("RESTOSUBST3");
		String digSubst3 = contaBancariaVO.asString("DIGITOSUBST3");

		// Substitutions compare the remainder, not the computed digit. When several match, the
		// last one wins.
		if (restoSubst1 != null && !StringUtils.isEmpty(digSubst1) && resto == restoSubst1.intValue())
			strDigito = digSubst1;

		if (restoSubst2 != null && !StringUtils.isEmpty(digSubst2) && resto == restoSubst2.intValue())
			strDigito = digSubst2;

		if (restoSubst3 != null && !StringUtils.isEmpty(digSubst3) && resto == restoSubst3.intValue())
			strDigito = digSubst3;

		// Prevencao: Não pode retornar mais de um digito.
		return "" + strDigito.charAt(0);
	}

	/**
	 * auxiliar para validar se esta apto a calcular o nosso numero
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean validaMontaNossoNum() throws Exception {
		// Only null values are checked here. The format is validated by
		// processarConfiguracaoNossoNumero.
		if (contaBancariaVO.asString("NOSSONUMERO") == null) {
			throw new Exception("Configuração do NOSSO NUMERO com formato inválido! Verifique o cadastro da conta bancária " + contaBancariaVO.asInt("CODCTABCOINT") + "." );
		}
		if (contaBancariaVO.asString("MULTIPNOSSONUM") == null) {
			throw new Exception("Configuração dos MULTIPLICADORES com formato inválido! Verifique o cadastro da conta bancária " + contaBancariaVO.asInt("CODCTABCOINT") + "." );
		}

		return true;
	}
	
	/**
	 * auxiliar para validar se esta apto a calcular a linha digitavel
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean validaMontaLinhaDigitavel() throws Exception {		
		if (StringUtils.getEmptyAsNull(contaBancariaVO.asString("CAMPOLIVRE")) == null) {
			throw new Exception("Configuração do CAMPO LIVRE com formato inválido! Verifique o cadastro da conta bancária " + contaBancariaVO.asInt("CODCTABCOINT") + "." );
		}

		return true;
	}

	
}
