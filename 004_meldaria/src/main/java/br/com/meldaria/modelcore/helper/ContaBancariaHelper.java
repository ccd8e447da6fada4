/*
 * Wraps one bank account record and derives boleto data from its configuration columns: the nosso
 * número with an optional weighted-modulus check digit, a campo livre filled from a character
 * template, a formatted digitable line, and JSON views of the account for a bank API. Every
 * instance method reads the same record, which the constructor requires to be non-null.
 * montaCampoLivre takes the last character of the string it receives as the check digit and the
 * rest as the number, which matches the shape montaNossoNum returns when a digit is configured.
 * The validaMonta methods only test that the configuration columns those builders read are filled.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MaskFormatter;

public class ContaBancariaHelper {
	
	/**
	 * JSON property names written by contaToJson and contaToJsonForDelete; each addProperty pairs
	 * one of these keys with the record column named beside it.
	 */
	private static final String VALOR_MULTA = "valorMulta";

	private static final String QUANTIDADE_DIAS_MULTA = "quantidadeDiasMulta";

	private static final String TIPO_DATA_MULTA = "tipoDataMulta";

	private static final String TIPO_MULTA = "tipoMulta";

	private static final String VALOR_JUROS_MORA = "valorJurosMora";

	private static final String TIPO_JUROS_MORA = "tipoJurosMora";

	private static final String ID_API_BANCO = "id";

	private static final String QUANTIDADE_DIAS_PROTESTO = "quantidadeDiasProtesto";

	private static final String ORGAO_NEGATIVADOR = "orgaoNegativador";

	private static final String ACEITA_TITULO_VENCIDO = "aceitaTituloVencido";

	private static final String API_CONCILIACAO_AUTOMATICA = "apiConciliacaoAutomatica";

	private static final String API_BAIXA_AUTOMATICA = "apiBaixaAutomatica";

	private static final String DATA_REGISTRO_CONTA = "dataRegistroConta";

	private static final String TIPO_API_BOLETO = "tipoApiBoleto";

	private static final String RECEBIMENTO_DIAS = "recebimentoDias";

	private static final String RECEBIMENTO_PARCIAL = "recebimentoParcial";

	private static final String ATIVA = "ativa";

	private static final String QUANTIDADE_DIAS_NEGATIVACAO = "quantidadeDiasNegativacao";

	private static final String CONTABILIZAR_DIAS = "contabilizarDias";

	private static final String INSTRUCAO_PROTESTO = "instrucaoProtesto";

	private static final String INSTRUCAO_NEGATIVACAO = "instrucaoNegativacao";

	private static final String EMITE_BOLETO = "emiteBoleto";

	private static final String DESCRICAO = "descricao";

	private static final String INDICADOR_PIX = "indicadorpix";

	private static final String CODIGO_CONTA_BANCO = "codctabco";

	private static final String CODIGO_BANCO = "codbco";

	private static final String CODIGO_EMPRESA = "codigoEmpresa";

	private static final String CODIGO_AGENCIA = "codage";

	private static final String MODALIDADE = "modalidade";

	private static final String VARIACAO = "variacao";

	private static final String ULTIMO_NUMERO_BOLETO = "ultnumbol";

	private static final String CONVENIO = "convenio";

	private static final String CARTEIRA = "carteira";

	private static final String CODIGO_CONTA = "codcta";

	private static final String STATUS_API = "statusapi";
	
	private static final String TIPOBASE = "tipobase";
	
	private static final String TIPO_DATA_JURO = "tipoDataJuro";
	
	private static final String QUANTIDADE_DIAS_JURO = "quantidadeDiasJuro";

	/**
	 * Never null after construction, so no method checks it again.
	 */
	private DynamicVO contaBancariaVO = null;

	/**
	 * A null record is rejected with registered error CORE_E03766 instead of failing later inside
	 * a builder.
	 */
	public ContaBancariaHelper(DynamicVO contaBancariaVO) {
		if (contaBancariaVO == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03766", new IllegalStateException("Erro interno: Para usar esta classe é necessário informar um ContaVO."));
		}

		this.contaBancariaVO = contaBancariaVO;
	}

	/**
	 * The D placeholder in the CAMPOLIVRE template is filled with the last character of nossonum,
	 * and the remaining characters fill the N positions. Example: template "NNNNNNDZ" and nossonum
	 * "1234567" give "1234567Z", and Z is then replaced by a modulo-10 digit.
	 */
	public String montaCampoLivre(String nossonum) throws Exception {
		String confCampoLivre = contaBancariaVO.asString("CAMPOLIVRE");
		int tamConfNossoNum = 0;
		StringBuffer bCampoLivre = new StringBuffer();
		bCampoLivre.append(confCampoLivre);


		// This runs before the N count, so the count sees only the template's N letters.
		StringUtils.replaceString("D", nossonum.substring(nossonum.length() - 1, nossonum.length()), bCampoLivre);
		confCampoLivre = bCampoLivre.toString();

		int tamStrNossoNum = nossonum.length() - 1;
		String strNossoNum = nossonum.substring(0, tamStrNossoNum);

		for (int j = 0; j < confCampoLivre.length(); j++)
			if (confCampoLivre.charAt(j) == 'N') {
				tamConfNossoNum++;
			}

		// When the template has more N slots than the number has characters, stringZero widens the
		// number first so the right-aligned cut below has enough characters to take.
		if (tamConfNossoNum > tamStrNossoNum) {
			strNossoNum = StringUtils.stringZero(strNossoNum, 12 + strNossoNum.length());
		}

		// Keeps only the rightmost characters, one for each N. Any higher-order characters beyond
		// the slot count are dropped.
		strNossoNum = strNossoNum.substring(strNossoNum.length() - tamConfNossoNum, strNossoNum.length());

		tamStrNossoNum = 0;
		bCampoLivre = new StringBuffer();
		// Rebuilds the template one character at a time, taking the next number character for each
		// N and copying every other character unchanged.
		for (int j = 0; j < confCampoLivre.length(); j++) {
			if (confCampoLivre.charAt(j) == 'N') {
				bCampoLivre.append(strNossoNum.substring(tamStrNossoNum, tamStrNossoNum + 1));
				tamStrNossoNum++;
			} else {
				bCampoLivre.append(confCampoLivre.substring(j, j + 1));
			}
		}

		// A trailing Z asks for a modulo-10 check digit and a trailing O for a modulo-11 digit,
		// each computed over everything before it. Any other last character leaves the string as
		// built.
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
	 * Builds the digitable line from the 3-digit bank code, currency "9" and the campo livre
	 * formatted by the mask. The verifier, due-date factor and amount parts are fixed strings, so
	 * nothing about a specific title enters the result.
	 */
	public String getLinhaDigitavel(String campoLivre) throws Exception {
		int codBco = contaBancariaVO.asInt("CODBCO");
		String banco = StringUtils.stringZero(new Integer(codBco), 3);
		String moeda = "9";
		// The mask has 25 A positions, which accept letters or digits. Quoted X is a literal that
		// the mask inserts between groups.
		MaskFormatter mask = new MaskFormatter("A.AAAA'X AAAAA.AAAAA'X AAAAA.AAAAA'X");
		// The input is taken without dots or X, so campoLivre must supply exactly the characters
		// for the A positions. MaskFormatter.valueToString throws ParseException when the value
		// does not fit the mask.
		mask.setValueContainsLiteralCharacters(false);
		String maskCampoLivre = mask.valueToString(campoLivre);
		String digVerf = " X ";
		String fatorVenc = "9999";
		String valor = "999999999";

		String linDigForm = banco + moeda + maskCampoLivre + digVerf + fatorVenc + valor;

		return linDigForm;
	}

	/**
	 * Example with NOSSONUMERO "09NNNNNND": tamanho 8 and prefix "09". For 123, the number is
	 * widened to 6 characters ("000123"), giving "09000123" plus a digit. For 12345678, the first
	 * 2 characters are cut, leaving "09345678".
	 */
	public String montaNossoNum(BigDecimal proxNossNum) throws Exception {
		String nossonum = proxNossNum.toString();

		ConfigNossoNumero cfg = processarConfiguracaoNossoNumero();

		// tamanho counts the prefix too, so the number itself gets tamanho minus the prefix
		// length.
		if (cfg.tamanho >= (cfg.prefixo + nossonum).length()) {
			nossonum = StringUtils.stringZero(nossonum, cfg.tamanho - cfg.prefixo.length());
		} else {
			nossonum = nossonum.substring((cfg.prefixo + nossonum).length() - cfg.tamanho, nossonum.length());
		}

		nossonum = cfg.prefixo + nossonum;

		if (cfg.temDigito) {
			nossonum = nossonum + calculaDigitoNossoNum(nossonum);
		}

		return nossonum;
	}

	/**
	 * Reads the layout from NOSSONUMERO: optional leading digits as a fixed prefix, then one or
	 * more N, then an optional D that requests a check digit. The regex is anchored per line
	 * because of MULTILINE, and find accepts the first line that matches. A null column is read as
	 * empty and fails with CORE_E03767.
	 */
	public ConfigNossoNumero processarConfiguracaoNossoNumero() throws Exception {
		ConfigNossoNumero cfg = new ConfigNossoNumero();
		Pattern regex = Pattern.compile("^((\\d*)N+)(D?)$", Pattern.MULTILINE); 
		Matcher regexMatcher = regex.matcher(StringUtils.getNullAsEmpty(contaBancariaVO.asString("NOSSONUMERO")));

		if (regexMatcher.find()) {
			cfg.tamanho = regexMatcher.group(1).length();
			cfg.prefixo = regexMatcher.group(2);
			cfg.temDigito = !regexMatcher.group(3).isEmpty();

			// MULTIPNOSSONUM must hold exactly one multiplier per position, prefix included,
			// because calculaDigitoNossoNum pairs them position by position.
			if (cfg.tamanho != StringUtils.getNullAsEmpty(contaBancariaVO.asString("MULTIPNOSSONUM")).length()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03768", new Exception("Quantidade de dígitos do nosso número difere da quantidade dos multiplicadores."));
			}
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03767", new Exception("Configuração do Nosso Número inválida."));
		}
		return cfg;
	}
	
	/**
	 * Computes a weighted sum: each digit times the multiplier at the same position. With
	 * TIPMULTIPSOMA "D", a product of 10 or more adds its two digits instead, so 7×2=14 counts as
	 * 5. Integer.valueOf fails if any character is not a digit.
	 */
	private String calculaDigitoNossoNum(String nossonum) throws Exception {
		String mult = contaBancariaVO.asString("MULTIPNOSSONUM");

			// TIPMODNOSSNUM "O" selects modulo 11. Every other value, null included, selects
			// modulo 10.
			int intBase = ("O".equals(contaBancariaVO.asString("TIPMODNOSSNUM"))) ? 11 : 10;
			int soma = 0;

			for (int j = 0; j < nossonum.length(); j++) {
				int digNossoNum = Integer.valueOf(nossonum.substring(j, j + 1));

				int digMult = Integer.valueOf(mult.substring(j, j + 1));


				digNossoNum = digNossoNum * digMult;

				if (("D".equals(contaBancariaVO.asString("TIPMULTIPSOMA"))) && (digNossoNum >= 10)) {
					String strDigNossoNum = Integer.toString(digNossoNum);
					digNossoNum = Integer.valueOf(strDigNossoNum.substring(0, 1)) + Integer.valueOf(strDigNossoNum.substring(1, 2));
				}


				soma += digNossoNum;
			}
			
			int resto = soma % intBase;
			int digito = 0;
			// With SUBRESTMODULO "S", the digit is base minus remainder. Example: base 11 and sum
			// 35 give remainder 2 and digit 9. A remainder of 0 gives 10 or 11, and only its first
			// character, "1", is returned.
			if ("S".equals(contaBancariaVO.asString("SUBRESTMODULO"))) {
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
	
			// Substitutions match the remainder, not the computed digit. They are checked in order
			// 1, 2, 3, so if several match the same remainder, the last one wins.
			if ((restoSubst1 != null) && (!StringUtils.isEmpty(digSubst1)) && (resto == restoSubst1.intValue())) {
				strDigito = digSubst1;
			}

			if ((restoSubst2 != null) && (!StringUtils.isEmpty(digSubst2)) && (resto == restoSubst2.intValue())) {
				strDigito = digSubst2;
			}

			if ((restoSubst3 != null) && (!StringUtils.isEmpty(digSubst3)) && (resto == restoSubst3.intValue())) {
				strDigito = digSubst3;
			}

			// Only one character is appended to the nosso número, even when a substitution value
			// is longer.
			return String.valueOf(strDigito.charAt(0));
	}
	
	/**
	 * Checks only that the two columns read by montaNossoNum are non-null. Format errors surface
	 * later in processarConfiguracaoNossoNumero. The error message carries CODCTABCOINT so the
	 * account can be found.
	 */
	public boolean validaMontaNossoNum() throws Exception {
		if (contaBancariaVO.asString("NOSSONUMERO") == null) throw SKError.registry(TSLevel.ERROR, "CORE_E03769", new Exception("Configuração do NOSSO NUMERO com formato inválido! Verifique o cadastro da conta bancária " + contaBancariaVO.asInt("CODCTABCOINT") + "."));
		if (contaBancariaVO.asString("MULTIPNOSSONUM") == null) throw SKError.registry(TSLevel.ERROR, "CORE_E03770", new Exception("Configuração dos MULTIPLICADORES com formato inválido! Verifique o cadastro da conta bancária " + contaBancariaVO.asInt("CODCTABCOINT") + "."));

		return true;
	}
	
	/**
	 * Null and empty CAMPOLIVRE are both rejected, since montaCampoLivre would have no template to
	 * fill.
	 */
	public boolean validaMontaLinhaDigitavel() throws Exception {
		if (StringUtils.getEmptyAsNull(contaBancariaVO.asString("CAMPOLIVRE")) == null) throw SKError.registry(TSLevel.ERROR, "CORE_E03771", new Exception("Configuração do CAMPO LIVRE com formato inválido! Verifique o cadastro da conta bancária " + contaBancariaVO.asInt("CODCTABCOINT") + "."));
		
		return true;
	}
	
	public JsonObject contaToJson() {
		JsonObject json = new JsonObject();
		// Formats as ISO-8601 with milliseconds and a zone offset.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
		
		json.addProperty(CODIGO_CONTA, contaBancariaVO.asBigDecimal("CODCTABCOINT"));
		json.addProperty(CODIGO_BANCO, contaBancariaVO.asBigDecimal("CODBCO"));
		json.addProperty(DESCRICAO, contaBancariaVO.asString("DESCRICAO"));
		// Keeps only the digits of the agency code, e.g. "1234-5" becomes "12345". It writes "0"
		// when the column is null or has no digits; the account number below follows the same
		// rule.
		json.addProperty(CODIGO_AGENCIA,
				contaBancariaVO.asString("CODAGE") != null && !contaBancariaVO.asString("CODAGE").replaceAll("[^0-9]", "").isEmpty() ? contaBancariaVO.asString("CODAGE").replaceAll("[^0-9]", "")
						: "0");
		json.addProperty(CODIGO_CONTA_BANCO,
				contaBancariaVO.asString("CODCTABCO") != null && !contaBancariaVO.asString("CODCTABCO").replaceAll("[^0-9]", "").isEmpty() ? contaBancariaVO.asString("CODCTABCO").replaceAll("[^0-9]", "")
						: "0");
		json.addProperty(CODIGO_EMPRESA, contaBancariaVO.asBigDecimal("CODEMP"));
		json.addProperty(CARTEIRA, contaBancariaVO.asBigDecimal("CARTEIRA"));
		json.addProperty(VARIACAO, contaBancariaVO.asBigDecimal("VARIACAO"));
		json.addProperty(ULTIMO_NUMERO_BOLETO, contaBancariaVO.asBigDecimal("REMBCO"));
		json.addProperty(CONVENIO, contaBancariaVO.asBigDecimal("CONVENIO"));
		json.addProperty(MODALIDADE, contaBancariaVO.asBigDecimal("MODALIDADE"));
		json.addProperty(EMITE_BOLETO, contaBancariaVO.asString("EMITEBOLETA"));
		json.addProperty(ATIVA, contaBancariaVO.asString("ATIVA"));
		json.addProperty(RECEBIMENTO_PARCIAL, contaBancariaVO.asString("RECEBIMENTOPARCIAL"));
		json.addProperty(RECEBIMENTO_DIAS, contaBancariaVO.asBigDecimal("RECEBIMENTODIAS"));
		json.addProperty(ID_API_BANCO, contaBancariaVO.asBigDecimal("IDAPIBANCO"));
		json.addProperty(TIPO_API_BOLETO, contaBancariaVO.asString("TIPOAPIBOLETO"));
		json.addProperty(STATUS_API, contaBancariaVO.asString("STATUSAPI"));
		json.addProperty(INDICADOR_PIX, contaBancariaVO.asString("INDICADORPIX"));
		// A null registration timestamp is written as a JSON null property instead of being left
		// out.
		json.addProperty(DATA_REGISTRO_CONTA, contaBancariaVO.asTimestamp("DTREGCONTA") != null ? formatter.format(contaBancariaVO.asTimestamp("DTREGCONTA")) : null);
		json.addProperty(API_BAIXA_AUTOMATICA, contaBancariaVO.asString("APIBAIXAAUTOMATICA"));
		json.addProperty(API_CONCILIACAO_AUTOMATICA, contaBancariaVO.asString("APICONCILIACAOAUTOMATICA"));
		json.addProperty(ACEITA_TITULO_VENCIDO, contaBancariaVO.asString("ACEITATITULOVENCIDO"));
		json.addProperty(ORGAO_NEGATIVADOR, contaBancariaVO.asBigDecimal("ORGAONEGATIVADOR"));
		json.addProperty(QUANTIDADE_DIAS_PROTESTO, contaBancariaVO.asBigDecimal("DIASPROTESTO"));
		json.addProperty(QUANTIDADE_DIAS_NEGATIVACAO, contaBancariaVO.asBigDecimal("DIASPARANEGATIVACAO"));
		// Sent as a boolean that is true only for "S"; any other value, null included, gives
		// false.
		json.addProperty(CONTABILIZAR_DIAS, "S".equals(contaBancariaVO.asString("CONTABILIZARDIAS")));
		json.addProperty(INSTRUCAO_PROTESTO, contaBancariaVO.asBigDecimal("INSTRUCAOPROTESTO"));
		json.addProperty(INSTRUCAO_NEGATIVACAO, contaBancariaVO.asBigDecimal("INSTRUCAONEGATIVACAO"));
		json.addProperty(TIPO_JUROS_MORA, contaBancariaVO.asString("TIPOJUROS"));
		json.addProperty(VALOR_JUROS_MORA, contaBancariaVO.asBigDecimal("VALORJUROS"));
		json.addProperty(TIPO_MULTA, contaBancariaVO.asString("TIPOMULTA"));
		json.addProperty(TIPO_DATA_MULTA, contaBancariaVO.asString("DATAMULTA"));
		json.addProperty(QUANTIDADE_DIAS_MULTA, contaBancariaVO.asBigDecimal("DIASMULTA"));
		json.addProperty(VALOR_MULTA, contaBancariaVO.asBigDecimal("VALORMULTA"));		
		// tipobase comes from the current registry base through RegistroBaseHelper, not from the
		// account record.
		json.addProperty(TIPOBASE, ApiBancosHelper.TIPO_BASE.valueOf(RegistroBaseHelper.getRegistroBase()).getTipoBase());
		json.addProperty(TIPO_DATA_JURO, contaBancariaVO.asString("DATAJURO"));
		json.addProperty(QUANTIDADE_DIAS_JURO, contaBancariaVO.asBigDecimal("DIASJURO"));

		return json;
	}

	/**
	 * Carries only what identifies the account on both sides, plus tipobase, which is derived the
	 * same way as in contaToJson.
	 */
	public JsonObject contaToJsonForDelete() {
		JsonObject json = new JsonObject();

		json.addProperty(CODIGO_CONTA, contaBancariaVO.asBigDecimal("CODCTABCOINT"));
		json.addProperty(ID_API_BANCO, contaBancariaVO.asBigDecimal("IDAPIBANCO"));
		json.addProperty(TIPOBASE, ApiBancosHelper.TIPO_BASE.valueOf(RegistroBaseHelper.getRegistroBase()).getTipoBase());
		return json;
	}
	
	/**
	 * Reads REMBCO for the account with this primary key and returns it under "ultNumBol". If no
	 * account is found, the object is returned empty.
	 */
	public static JsonObject getUltimoNrBoleto(String codCtabCoint) throws Exception {
		JsonObject jsonObject = new JsonObject();
		JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");
		DynamicVO contaVo = contaDAO.findByPK(codCtabCoint);

		if (contaVo != null) {
			jsonObject.addProperty("ultNumBol", contaVo.asLong("REMBCO"));
		}

		return jsonObject;
	}
}
