package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.ContaBancariaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;
import org.jboleto.JBoletoBean;

// Holds the boleto data holder Boleto and the calculation of the nosso numero (bank collection number)
// per bank, with its check digits.
public class BoletoHelper {
	private static Map<String, String> descrCampos = initializeDescrCampos();

	/**
	 * Result holder filled by calcularNossoNumero: the nosso número and the internal account code
	 * it was built from.
	 */
	public static class Boleto {
		private String codBarra;
		private String linhaDigitavel;
		private String nossoNumero;
		private BigDecimal codContaUtilizada;

		public String getNossoNumero() {
			return nossoNumero;
		}

		public void setNossoNumero(String nossoNumero) {
			this.nossoNumero = nossoNumero;
		}

		public String getCodBarra() {
			return codBarra;
		}

		public void setCodBarra(String codBarra) {
			this.codBarra = codBarra;
		}

		public String getLinhaDigitavel() {
			return linhaDigitavel;
		}

		public void setLinhaDigitavel(String linhaDigitavel) {
			this.linhaDigitavel = linhaDigitavel;
		}

		public BigDecimal getCodContaUtilizada() {
			return codContaUtilizada;
		}

		public void setCodContaUtilizada(BigDecimal codContaNossoNumero) {
			this.codContaUtilizada = codContaNossoNumero;
		}
	}

	/**
	 * Calcula o nosso numero de acordo com o banco e o grava no boleto
	 *
	 * @return o número de remessa utilizado
	 */
	public static int calcularNossoNumero(EntityFacade dwfEntityFacade, InfoBoleto infoBoleto, Boleto boleto) throws Exception {

		String nossoNumero = null;
		String dvNossoNumero = "";

		DynamicVO contaBancariaVO = infoBoleto.getContaBancariaVO();
		DynamicVO filaImpressaoVO = infoBoleto.getFilaImpressaoVO();
		DynamicVO finVO = infoBoleto.getFinVO();

		boolean isCarteiraNegativa = false;
		boolean aceitaDigZero = false;

		String strCodigo = "";

		int contaBancaria = contaBancariaVO.asInt("CODCTABCOINT"); // caso não use fila, será usado essa conta para o nosso numero
		int proxCodRemessa = 0;
		int carteira = 0;
		long convenio = 0;

		// Dialect code 1 is the value the MSSQL-only branches below test.
		boolean isMSQL =  dwfEntityFacade.getDSDescriptor().getDialect() == 1;

		boolean isFilaImpressao = filaImpressaoVO != null;

		// Se for uma fila de impressão, o número de remessa vem da fila e é usada a conta bancária da fila
		if (isFilaImpressao) {
			String nomeFila = filaImpressaoVO.asString("NOMEFILA");

			contaBancaria = filaImpressaoVO.asInt("CODCTABCOINT");
			PersistentLocalEntity entityFilaVO = dwfEntityFacade.findEntityByPrimaryKey("FilaImpressaoBoleta", nomeFila);
			filaImpressaoVO = (DynamicVO) entityFilaVO.getValueObject();

			// These checks read the row just loaded by primary key, not the VO the caller passed
			// in.
			if (filaImpressaoVO.asInt("CODCTABCOINT") == 0)
				throw new Exception("Conta Bancária da Fila " + filaImpressaoVO.asString("NOMEFILA") + " não informada.");

			// REMFINAL 0 means no upper bound. With REMFINAL 500, REMBCO 499 still yields 500,
			// while REMBCO 500 is rejected.
			if ((filaImpressaoVO.asInt("REMFINAL") != 0) && (filaImpressaoVO.asInt("REMBCO") >= filaImpressaoVO.asInt("REMFINAL")))
				throw new Exception("Números disponíveis para impressão de boletas na Fila " + filaImpressaoVO.asString("NOMEFILA") + " esgotaram.");

			proxCodRemessa = getProxCodRemessa(filaImpressaoVO, "TSIFIL");
			if (proxCodRemessa == 0)
				proxCodRemessa = filaImpressaoVO.asInt("REMBCO") + 1;

			filaImpressaoVO.setProperty("REMBCO", BigDecimal.valueOf(proxCodRemessa));
			filaImpressaoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

			entityFilaVO.setValueObject((EntityVO) filaImpressaoVO);
			// From here on, CODBCO, CARTEIRA, CLASSE and the agencia and conta fields come from
			// the fila's account rather than the one in infoBoleto.
			contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", BigDecimal.valueOf(contaBancaria));
		}

		int codigoBanco = contaBancariaVO.asInt("CODBCO");


		// Banco 479, carteira 2, em MSSQL: o nosso número é o NUFIN com 9 dígitos
		if ((isMSQL) && (codigoBanco == 479) && (contaBancariaVO.asInt("CARTEIRA") == 2)
				&& finVO != null && finVO.asInt("NUFIN") != 0) {
			nossoNumero = strZero(finVO.asInt("NUFIN"), 9, descrCampos.get("NUFIN"));

			PersistentLocalEntity entityFinVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
			finVO.setProperty("NOSSNUM", nossoNumero);
			entityFinVO.setValueObject((EntityVO) finVO);

			boleto.setNossoNumero(nossoNumero);
			// Returns before the remessa counters, setNumRemessa and setCodContaUtilizada are
			// reached; the returned remessa is the 9-digit NUFIN parsed back to an int.
			return Integer.valueOf(nossoNumero);
		}

		carteira = contaBancariaVO.asInt("CARTEIRA");
		// A null finVO is passed as NUFIN 0 to getConvenio.
		convenio = infoBoleto.getConvenio(finVO == null ? 0 : finVO.asInt("NUFIN"));

		// By operator precedence, only the Itaú 175 case requires MSSQL and a non-zero NUFIN. The
		// Banco do Brasil 1621/1821 case matches on any dialect and reads NUFIN from finVO
		// directly.
		if (((finVO != null) && (finVO.asInt("NUFIN") != 0) && (isMSQL)
				&& ((contaBancariaVO.asInt("CARTEIRA") == 175) && (codigoBanco == 341)))
				|| ((((contaBancariaVO.asInt("CARTEIRA") == 1621) || (contaBancariaVO.asInt("CARTEIRA") == 1821)) && (codigoBanco == 1)))) {

			// Itaú carteira 175 em MSSQL, ou Bco do Brasil carteiras 1621 e 1821: o nro. remessa não é alterado na conta ou fila, é utilizado o NUFIN do financeiro
			proxCodRemessa = finVO.asInt("NUFIN");
		} else if (!isFilaImpressao) {
			// A partner convênio keeps its own counter in TGFCOC, so the account's REMBCO is left
			// untouched on that path.
			if (infoBoleto.getPersistentConvenioContaParceiro() == null) {
				// Atualiza o número de remessa da conta e obtém o proximo
				PersistentLocalEntity entityContaVO = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", BigDecimal.valueOf(contaBancaria));
				contaBancariaVO = (DynamicVO) entityContaVO.getValueObject();

				// obtém o próximo código remessa da conta
				proxCodRemessa = getProxCodRemessa(contaBancariaVO, "TSICTA");

				if (proxCodRemessa == 0)
					proxCodRemessa = contaBancariaVO.asInt("REMBCO") + 1;

				// REMBCOMAX 0 means unlimited. With REMBCOMAX 9999 and REMBCO 9999, the next value
				// 10000 either restarts at 1 (ZERARAUT = "S") or aborts.
				if ((contaBancariaVO.asInt("REMBCOMAX") != 0) && (proxCodRemessa > contaBancariaVO.asInt("REMBCOMAX"))) {
					// Se estiver marcada a opção "Reiniciar Automaticamente" na conta bancária
					if (contaBancariaVO.asString("ZERARAUT").equals("S")) {
						proxCodRemessa = 1; // o valor volta para 1
					} else {
						throw new Exception("Números disponíveis para impressão de boletas da conta " + contaBancariaVO.asString("CODCTABCO") + " esgotaram.Verifique cadastro de contas, aba Intercâmbio Eletrônico de Dados (EDI)");
					}
				}

				contaBancariaVO.setProperty("REMBCO", BigDecimal.valueOf(proxCodRemessa));

				entityContaVO.setValueObject((EntityVO) contaBancariaVO);
			} else {
				// Se forem os parceiros, é atualizado em TGFCOC o numero de remessa, e atribuido a variavel remessa da conta
				DynamicVO convenioContaVO = (DynamicVO) infoBoleto.getPersistentConvenioContaParceiro().getValueObject();
				// obtém o próximo código remessa do convênio
				proxCodRemessa = getProxCodRemessa(convenioContaVO, "TGFCOC");
				if (proxCodRemessa == 0)
					proxCodRemessa = convenioContaVO.asInt("REMBCO") + 1;

				if ((convenioContaVO.asInt("REMBCOMAX") != 0) && (proxCodRemessa > convenioContaVO.asInt("REMBCOMAX"))) {
					// Se estiver marcada a opção "Reiniciar Automaticamente", coloca-se o valor 1, senão propaga exception informando
					if ("S".equals(convenioContaVO.asString("ZERARAUT")))
						proxCodRemessa = 1;
					else
						throw new Exception("Números disponíveis para impressão de boletas da conta " + contaBancariaVO.asString("CODCTABCO") + " esgotaram.Verifique cadastro de contas, aba Intercâmbio Eletrônico de Dados (EDI)");
				}
				convenioContaVO.setProperty("REMBCO", BigDecimal.valueOf(proxCodRemessa));
				infoBoleto.getPersistentConvenioContaParceiro().setValueObject((EntityVO) convenioContaVO);
			}
		}

		infoBoleto.setNumRemessa(proxCodRemessa);

		String classeConta = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CLASSE")).equals("")
				? ""
				: contaBancariaVO.asString("CLASSE");

		// Contas de classe X ou Z, ou sem classe, usam apenas o número de remessa com 7 dígitos
		if ("X-Z".indexOf(classeConta) > -1)
			nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
		else {
			JBoletoBean jBoletoBean = new JBoletoBean();

			if ("S".equals(contaBancariaVO.asString("NOSSONUMATIVO"))) {
				ContaBancariaHelper contaHelper = new ContaBancariaHelper(contaBancariaVO);
				if (contaHelper.validaMontaNossoNum())
					nossoNumero = contaHelper.montaNossoNum(BigDecimal.valueOf(proxCodRemessa));
			} else {

				switch (codigoBanco) {
					case 237: // Bradesco
						// The convenio > 0 gate uses the value from infoBoleto, but the four
						// digits written come from the account's CONVENIO column.
						if ((carteira == 19) && (convenio > 0) && contaBradescoUsaConvenio(contaBancaria)) {
							int convenioConta = contaBancariaVO.asInt("CONVENIO");
							nossoNumero = strZero(carteira, 2, descrCampos.get("CARTEIRA")) + strZero(convenioConta, 4, descrCampos.get("CONVENIO")) + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
						} else {
							String agencia = contaBancariaVO.asString("CODAGE");  // (3) + "-" + '9'(1 digito) ou tamanho = 5
							agencia = formatAgenciaConta(agencia, 5);
							// 2+4+7 digits plus the check digit makes 14, so the final trim drops
							// the two carteira digits from the stored number.
							nossoNumero = strZero(carteira, 2, descrCampos.get("CARTEIRA")) + agencia.substring(0, 4) + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
						}

						dvNossoNumero = String.valueOf(jBoletoBean.getModulo11_Bradesco(nossoNumero));

						nossoNumero = nossoNumero + dvNossoNumero;
						break;

					case 33: // Santander
						// Only the sign is removed; the negative origin is passed on to
						// getModulo11_dv2 as a flag.
						if (carteira < 0) {
							carteira = Math.abs(carteira);
							isCarteiraNegativa = true;
						}

						if (carteira == 101) {
							aceitaDigZero = true;
						}
						// 12 digits plus the check digit makes 13; the final trim keeps the last
						// 12.
						nossoNumero = strZero(proxCodRemessa, 12, false, descrCampos.get("NOSSONUMERO"));
						nossoNumero = nossoNumero + jBoletoBean.getModulo11_dv2(String.valueOf(nossoNumero), 9, isCarteiraNegativa, aceitaDigZero);
						break;

					case 104: // CAIXA
						if ((carteira == 24) || (carteira == 14)) {
							nossoNumero = strZero(carteira, 2, descrCampos.get("CARTEIRA")) + "000000" + strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
							dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);

							nossoNumero = nossoNumero + dvNossoNumero;
						} else {
							if ((carteira == 80) || (carteira == 81) || (carteira == 82)) {
								nossoNumero = strZero(carteira, 2, descrCampos.get("CARTEIRA")) + strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));
								dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);

								nossoNumero = nossoNumero + dvNossoNumero;
							} else if (carteira == 870) {
								// 4+11+1 = 16 characters; after the final trim the "8000" prefix
								// is gone but still counted in the digit.
								nossoNumero = "8000" + strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
								dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);

								nossoNumero = nossoNumero + dvNossoNumero;
							} else if(carteira == 872){
								nossoNumero = "8200" + strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
								dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);

								nossoNumero = nossoNumero + dvNossoNumero;
							} else if (carteira > 800) {
								nossoNumero = strZero(carteira, 3, descrCampos.get("CARTEIRA")) + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
								dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);

								nossoNumero = nossoNumero + dvNossoNumero;
							} else if (carteira == 12) {
								nossoNumero = "9" + strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
								dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);

								nossoNumero = nossoNumero + dvNossoNumero;
							} else {
								nossoNumero = strZero(proxCodRemessa, 10, false, descrCampos.get("NOSSONUMERO"));
								dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);

								nossoNumero = nossoNumero + dvNossoNumero;
							}
						}

						break;

					case 70: // Brasilia
						// "1" + numero de remessa (6 caracteres) + "070" + digito verificador calculado sobre "000" + agencia + conta + esse valor
						String agencia = contaBancariaVO.asString("CODAGE");
						String contaBco = contaBancariaVO.asString("CODCTABCO");
						// StringUtils.stringZero("70", 3) yields "070", giving 1+6+3 = 10
						// characters. The digit is computed over 3+3+7+10 = 23 characters.
						String nossoNumSemDigV = "1" + StringUtils.stringZero(proxCodRemessa, 6, false) + StringUtils.stringZero("70", 3);
						StringBuffer strCodigoBuff = new StringBuffer("000");
						strCodigoBuff.append(StringUtils.stringZero(agencia, 3));
						strCodigoBuff.append(StringUtils.stringZero(contaBco, 7));
						strCodigoBuff.append(nossoNumSemDigV);

						String strCodigo2 = strCodigoBuff.toString();
						nossoNumero = nossoNumSemDigV + jBoletoBean.getModulo_BancoBrasilia(strCodigo2);
						break;

					case 356: // Banco Real (ABN)
						nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
						break;

					case 341: // ITAU - usando JBoleto
						String codigo = "";
						nossoNumero = strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));
						String carteiraCom3Digitos = strZero(carteira, 3, descrCampos.get("CARTEIRA"));

						if ((carteira == 126) || (carteira == 131) || (carteira == 146) || (carteira == 150) || (carteira == 168))
							codigo = "000000000" + carteiraCom3Digitos + nossoNumero;
						else {
							String agencia_1 = contaBancariaVO.asString("CODAGE");
							String contaBco_1 = contaBancariaVO.asString("CODCTABCO");
							contaBco_1 = formatAgenciaConta(contaBco_1, 6);

							codigo = agencia_1.substring(0, 4) + contaBco_1.substring(0, 5) + carteiraCom3Digitos + nossoNumero;
						}

						// Com menos de 20 dígitos não é possível calcular o digito verificador
						if (codigo.length() < 20) {
							throw new Exception("Não foi possível gerar digito verificador para conta do Itaú. O código da agência deve possuir 3 digitos. Verifique o cadastro da conta.");
						}

						try {
							dvNossoNumero = jBoletoBean.getDv_Itau(codigo);
						} catch (NumberFormatException e) {
							throw new Exception("Não foi possível gerar digito verificador para conta do Itaú. Verifique o cadastro da conta.");
						}

						nossoNumero = carteiraCom3Digitos + nossoNumero + dvNossoNumero;
						break;

					case 1: // Bco do Brasil
						// Branch order matters: carteira 18 with a convenio above 999999 takes the
						// 10-digit layout even when the modality is 21.
						int modalidadeCta = contaBancariaVO.asBigDecimalOrZero("MODALIDADE").intValue();

						if (carteira == 1835) {
							nossoNumero = strZero(proxCodRemessa, 10, false, descrCampos.get("NOSSONUMERO"));
							break;
						} else if ((convenio > 999999) && in(carteira, 12, 17, 18, 19)) {
							nossoNumero = strZero(proxCodRemessa, 10, false, descrCampos.get("NOSSONUMERO"));
							break;
						} else if ((in(carteira, 1621, 1821))) {
							// convenio mais 8 e remessa mais 9
							nossoNumero = strZero(convenio, 8, descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
							break;
						} else if ((in(carteira, 16, 18)) && (modalidadeCta == 21)) {
							nossoNumero = strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
							break;
						}

						// 6+5 digits plus the check digit gives exactly 12.
						nossoNumero = strZero(convenio, 6, descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 5, false, descrCampos.get("NOSSONUMERO"));
						dvNossoNumero = jBoletoBean.getModulo11_BancoBrasil(nossoNumero);
						nossoNumero = nossoNumero + dvNossoNumero;
						break;

					case 21: // BANESTES
						String agenciaBanestes = contaBancariaVO.asString("CODAGE");

						String strCodigoBanestes = strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));
						dvNossoNumero = jBoletoBean.getModulo11_Banestes(strCodigoBanestes);
						nossoNumero = strCodigoBanestes + dvNossoNumero;
						break;

					case 41: // BANRISUL
						nossoNumero = strZero(proxCodRemessa, 8, descrCampos.get("NOSSONUMERO"));
						dvNossoNumero = jBoletoBean.getDivBanrisul(nossoNumero);
						nossoNumero = nossoNumero + dvNossoNumero;
						break;

					case 85: // Ailos (Cecred)
						if(MGECoreParameter.getParameterAsBoolean("fin.gravar.apenas.sequencial.nossonum.banco.cecred")){
							nossoNumero = strZero(proxCodRemessa, 9, descrCampos.get("NOSSONUMERO"));	
							break;
						}
						contaBco = contaBancariaVO.asString("CODCTABCO");
						// 8+9 = 17 characters; after the final trim only the last 3 characters of
						// the account remain.
						nossoNumero = strZero(contaBco, 8, descrCampos.get("CODCTABCO")) + strZero(proxCodRemessa, 9, descrCampos.get("NOSSONUMERO"));
						break;
					case 748: // SICREDI
						if (convenio == 0)
							convenio = 7;
						// The two-digit year comes from the current clock, so the same remessa
						// produces a different number in another year.
						String anoAtual = new SimpleDateFormat("yy").format(System.currentTimeMillis());
						String agenciaSic = contaBancariaVO.asString("CODAGE");
						contaBco = contaBancariaVO.asString("CODCTABCO");

						StringBuilder strCodigoSicredi = new StringBuilder(strZero(agenciaSic, 4, descrCampos.get("CODAGE")));
						strCodigoSicredi.append(strZero(convenio, 2, descrCampos.get("NUFIN")));
						strCodigoSicredi.append(strZero(contaBco, 5, descrCampos.get("CODCTABCO")));
						strCodigoSicredi.append(anoAtual);
						strCodigoSicredi.append("2");
						strCodigoSicredi.append(strZero(proxCodRemessa, 5, false, descrCampos.get("NOSSONUMERO")));
						strCodigo = strCodigoSicredi.toString();
						dvNossoNumero = jBoletoBean.getModulo11BanSicredi(strCodigo);
						// The digit covers all 4+2+5+2+1+5 = 19 characters, but only the last 8
						// (year, "2", remessa) are kept, plus the digit.
						nossoNumero = strCodigo.substring(strCodigo.length() - 8, strCodigo.length()) + dvNossoNumero;

						break;
					case 353: // Santander
						if (carteira < 0) {
							carteira = Math.abs(carteira);
							isCarteiraNegativa = true;
						}
						if ((carteira >= 10) && (carteira != 101) && (carteira != 102)) {
							String agenciaSantander = contaBancariaVO.asString("CODAGE");
							agenciaSantander = formatAgenciaConta(agenciaSantander, 4).substring(0, 3); // 3 primeiros dígitos sem o dígito verificador.
							contaBco = contaBancariaVO.asString("CODCTABCO");
							contaBco = strZero(contaBco, 8, descrCampos.get("CODCTABCO")).substring(0, 6); // Completa com zeros até 8 e usa somente os 6 primeiros.

							nossoNumero = strZero(proxCodRemessa, 6, false, descrCampos.get("NOSSONUMERO"));

							// The digit covers 3 agencia + 6 conta + 6 remessa = 15 digits; the
							// stored number is 6 digits plus the digit.
							String calDig = agenciaSantander + contaBco + nossoNumero;

							nossoNumero = nossoNumero + jBoletoBean.getModulo11_Santander(calDig);
							break;
						} else {
							nossoNumero = strZero(proxCodRemessa, 12, false, descrCampos.get("NOSSONUMERO"));
							aceitaDigZero = (carteira == 101);
							nossoNumero = nossoNumero + jBoletoBean.getModulo11_dv2(String.valueOf(nossoNumero), 9, isCarteiraNegativa, aceitaDigZero);
							break;
						}
					case 399: // HSBC (Bamerindus)
						// Contra-apresentação takes precedence over the carteira-specific layouts.
						if (infoBoleto.isContraApresentacao()) {
							nossoNumero = strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
							dvNossoNumero = jBoletoBean.getDv_Hsbc(nossoNumero, String.valueOf(convenio), "000000", 5); // "000000" -> quer dizer contra-apresentação
							nossoNumero = nossoNumero + dvNossoNumero;
						} else if (carteira == 8804) {
							nossoNumero = strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));

							// Requires finVO with DTVENC set; otherwise the natureza flag replaces
							// the due date with a fixed value.
							String dataVenc = new SimpleDateFormat("ddMMyy").format(finVO.asTimestamp("DTVENC"));
							if (infoBoleto.isCalcularPelaNatureza())
								dataVenc = "301299";

							dvNossoNumero = jBoletoBean.getDv_Hsbc(nossoNumero, String.valueOf(convenio), dataVenc, 4);
							nossoNumero = nossoNumero + dvNossoNumero;
						} else if (carteira == 8805) {
							nossoNumero = strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
							dvNossoNumero = jBoletoBean.getDv_Hsbc(nossoNumero, String.valueOf(convenio), "301299", 5);// Dia 30/12/1999
							nossoNumero = nossoNumero + dvNossoNumero;
						} else {
							nossoNumero = strZero(convenio, 5, descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 5, false, descrCampos.get("NOSSONUMERO"));

							dvNossoNumero = jBoletoBean.getDv_Bamerindus(nossoNumero);

							nossoNumero = nossoNumero + dvNossoNumero;
						}
						break;

					case 151: //BNB
						int modalidade = contaBancariaVO.asInt("CARTEIRA");
						agencia = contaBancariaVO.asString("CODAGE");

						// The agencia and account digits are taken as the last character of the
						// raw, unformatted values.
						String dvagencia = agencia.substring(agencia.length() - 1);
						agencia = formatAgenciaConta(agencia, 5).substring(0, 4);

						contaBco = contaBancariaVO.asString("CODCTABCO");


						String dvConta = contaBco.substring(contaBco.length() - 1);
						contaBco = strZero(contaBco, 7, descrCampos.get("CODCTABCO"));
						contaBco = strZero(modalidade, 2, descrCampos.get("CARTEIRA")) + " " + formatAgenciaConta(contaBco, 6);

						// The bean gets a zero value and the due date only as far as
						// validaDadosBoleto requires; finVO must be present.
						jBoletoBean.setValorBoleto(String.valueOf(0.0));
						jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

						jBoletoBean.setAgencia(agencia);
						jBoletoBean.setDvAgencia(dvagencia);
						jBoletoBean.setContaCorrente(contaBco);
						jBoletoBean.setDvContaCorrente(dvConta);

						nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
						jBoletoBean.setNossoNumero(nossoNumero);

						validaDadosBoleto(jBoletoBean, codigoBanco);

						nossoNumero = nossoNumero + jBoletoBean.getInformacaoBanco();
						// The 7-digit remessa plus what getInformacaoBanco appends is zero-padded
						// to 10.
						nossoNumero = strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO"));
						break;

					case 707: //DAYCOVAL
						// 2+11 digits plus the digit makes 14; the final trim drops the carteira.
						strCodigo = StringUtils.stringZero(carteira, 2) + StringUtils.stringZero(proxCodRemessa, 11, false);
						dvNossoNumero = String.valueOf(jBoletoBean.getModulo11_Bradesco(strCodigo));

						nossoNumero = strCodigo + dvNossoNumero;
						break;

					case 409: // UNIBANCO - usando JBoleto
						// Only -20 is mapped to a positive carteira; other negative values fall
						// into the last branch.
						if (carteira == -20) {
							carteira = 20;
							isCarteiraNegativa = true;
						}

						if (carteira == 20) {
							jBoletoBean.setNossoNumero(strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO")));
							nossoNumero = jBoletoBean.getNossoNumero() + jBoletoBean.getModulo11_dv2("0" + String.valueOf(jBoletoBean.getNossoNumero()), 9, isCarteiraNegativa);
							jBoletoBean.setNossoNumero(nossoNumero);
						} else if (carteira == 6) {   //UniBanco
							nossoNumero = strZero(convenio, 1, descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
							jBoletoBean.setNossoNumero(nossoNumero);
							String dv = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()), false);
							// The second digit is computed over "1" + number + first digit. Both
							// digits are appended, so the default layout gives 6+4+1+1 = 12.
							jBoletoBean.setNossoNumero("1" + nossoNumero + dv);
							String dv2 = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()), false);
							nossoNumero = nossoNumero + dv + dv2;
						} else {
							nossoNumero = strZero(convenio, 6, descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 4, false, descrCampos.get("NOSSONUMERO"));
							jBoletoBean.setNossoNumero(nossoNumero);
							String dv = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()), true);
							jBoletoBean.setNossoNumero("1" + nossoNumero + dv);
							String dv2 = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()), true);
							nossoNumero = nossoNumero + dv + dv2;
						}

						break;
					case 422: // Safra
						nossoNumero = strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));
						nossoNumero = nossoNumero + jBoletoBean.getModulo11_dv2(nossoNumero, 9, false);
						// Carteira 9 ou cálculo do Bradesco configurado: grava no financeiro o dígito Safra calculado pelo módulo 11 do Bradesco
						if ((carteira == 9) || usarCalcDigitoDoBradesco(BigDecimal.valueOf(infoBoleto.getCodParc()), BigDecimal.valueOf(contaBancaria))) {
							PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
							DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
							SimpleDateFormat sdf = new SimpleDateFormat("yy");
							// The Safra digit covers "09" + two-digit year + the 9-character
							// number. It is written both to the stored Financeiro row and to finVO
							// so the caller's copy matches.
							String digSafra = jBoletoBean.getModulo11_Bradesco("09" + sdf.format(new Timestamp(System.currentTimeMillis())) + nossoNumero);
							financeiroVO.setProperty("DIGSAFRA", digSafra);
							persistentFinanceiro.setValueObject((EntityVO) financeiroVO);
							finVO.setProperty("DIGSAFRA", digSafra);
						}
						break;

					case 745:  // Citibank
						nossoNumero = strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
						dvNossoNumero = jBoletoBean.getModulo11_Citibank(nossoNumero);

						nossoNumero = nossoNumero + dvNossoNumero;
						break;
					case 97://Sisprime
						int numeroCliente = contaBancariaVO.asInt("NUMCLIENTE");
						// Zero means the account has no client number; the 4-digit prefix cannot
						// be built.
						if (numeroCliente == 0) {
							throw new Exception("Número do cliente não configurado para Conta bancária: " + contaBancariaVO.asInt("CODCTABCOINT") + ". Verifique o cadastro da conta.");
						}
						nossoNumero = strZero(numeroCliente, 4, descrCampos.get("NUMCLIENTE")) + StringUtils.stringZero(proxCodRemessa, 6);
						break;

					case 756: //Bancoob
						agencia = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CODAGE"));
						// Only longer or dashed agencias are reformatted; plain values up to 4
						// characters are zero-padded as they are.
						if (agencia.length() > 4 || agencia.contains("-")) {
							agencia = formatAgenciaConta(agencia, 5).substring(0, 4);
						}
						strCodigo = strZero(agencia, 4, descrCampos.get("CODAGE"));
						strCodigo = strCodigo + strZero(convenio, 10, descrCampos.get("NUFIN"));
						strCodigo = strCodigo + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));

						// The digit covers 4+10+7 = 21 digits, but only the 7-digit remessa and
						// the digit are stored.
						dvNossoNumero = jBoletoBean.getModulo11_Bancoob(strCodigo);

						nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO")) + dvNossoNumero;
						break;
					default:

						throw new Exception("Calculo de nosso número não implementado para o banco '" + codigoBanco + "'. Conta bancária: " + contaBancariaVO.asInt("CODCTABCOINT"));
				}
			}
		}
		// O nosso número fica limitado aos seus 12 últimos dígitos
		if (nossoNumero.length() >= 12) {
			// Keeps only the rightmost 12 characters, so leading parts of longer numbers drop out
			// of the stored value even though their check digits were computed with them. For
			// example, CAIXA carteira 24 builds 2+6+9+1 = 18 characters, and only the last two
			// padding zeros, the 9-digit remessa and the digit remain.
			int qtdCaracteresMaximaNossoNumero = 12;
			nossoNumero = nossoNumero.substring(nossoNumero.length() - qtdCaracteresMaximaNossoNumero, nossoNumero.length());
		}

		// When a fila was used, this is the fila's account, not the one in infoBoleto.
		boleto.setCodContaUtilizada(new BigDecimal(contaBancaria));
		boleto.setNossoNumero(nossoNumero);
		// For Itaú 175 and Banco do Brasil 1621/1821, this is the NUFIN rather than a counter
		// value.
		return proxCodRemessa;
	}

}
