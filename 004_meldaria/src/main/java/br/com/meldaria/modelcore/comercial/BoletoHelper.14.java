package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;
import org.jboleto.JBoletoBean;

/*
 * Builds the digitable line and the barcode for a bank slip,
 * choosing the layout by bank code and wallet.
 */
public class BoletoHelper {

	/**
	 * Field descriptions keyed by column name, passed to strZero together with each value.
	 */
	private static Map<String, String> descrCampos = initializeDescrCampos();
	
	/**
	 * Chooses a layout by CODBCO and CARTEIRA, fills a JBoletoBean, and copies its barcode and
	 * digitable line into boleto, which is returned. Cash accounts, unlisted banks and
	 * out-of-range values throw.
	 */
	public static Boleto calcularLinDigitavelCodBarra(InfoBoleto infoBoleto, Boleto boleto) throws Exception {
		DynamicVO contaBancariaVO      = infoBoleto.getContaBancariaVO();
		DynamicVO finVO                = infoBoleto.getFinVO();
		int codigoParceiro             = infoBoleto.getCodParc();
		double valorDocumento          = 0;

		if (infoBoleto.getVlrTotBoleto() == null) {
			// Carrega o valor total do título
			JdbcWrapper jdbc = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				// A title with no duplicate total yields 0. The session is closed in the finally
				// block even if the query throws.
				valorDocumento = BigDecimalUtil.getValueOrZero(getTotDupl(jdbc.getConnection(), finVO.asBigDecimal("NUFIN"))).doubleValue();

			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
			
			// The parameter is unboxed, so it must hold a Boolean. The exchange variation is
			// deducted only when it is false, and only from a total loaded here; a total supplied
			// in infoBoleto is used as is.
			boolean isParamCalculaVlrLiqBoleto = (boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
			if(!isParamCalculaVlrLiqBoleto) {
				valorDocumento = valorDocumento - finVO.asDouble("VLRVARCAMBIAL");
			}
		} else {
			valorDocumento = infoBoleto.getVlrTotBoleto().doubleValue();
		}
		
		String classe                  = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CLASSE"));
		// Hyphens are stripped from nosso número, agency and account here. Branches that re-read
		// CODAGE or CODCTABCO from the VO get the raw value.
		String nossoNumero             = StringUtils.getNullAsEmpty(finVO.asString("NOSSONUM")).replaceAll("-", "");
		String codigoAgencia           = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CODAGE")).replaceAll("-", "");
		String contaBanco              = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CODCTABCO")).replaceAll("-", "");
		long convenio                  = infoBoleto.getConvenio(0);
		int carteira                   = contaBancariaVO.asInt("CARTEIRA");

		// Rejects any class found inside "X-Z", which includes X and Z, before any layout is
		// built.
		if ("X-Z".indexOf(classe) > -1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01417", new Exception("Não é possível geração de boleto para contas do tipo \nCaixa-Tesouraria ou Caixa-PDV"));
		}
		JBoletoBean jBoletoBean = new JBoletoBean();
		
		// Verifica se existe algum banco configurado para utilizar a linha digitável.
		int codigoBanco = contaBancariaVO.asInt("CODBCO");

		// With LINHADIGATIVO = "S" the switch and validaDadosBoleto are skipped. The barcode and
		// digitable line then come only from what linhaDigitavelConfigurada puts into the bean.
		if ("S".equals(contaBancariaVO.asString("LINHADIGATIVO"))) {
			linhaDigitavelConfigurada(nossoNumero, jBoletoBean, valorDocumento, contaBancariaVO, finVO.asTimestamp("DTVENC"));
		} else {
			switch(codigoBanco) {
			case 1:	//Banco do Brasil
				// Uppercase X becomes 0 before padding to 9, so "12345X" is handled as "123450".
				contaBanco = strZero(StringUtils.replaceString(contaBanco.toUpperCase(), "X", "0"), 9, descrCampos.get("CODCTABCO"));
				int modalidadeCta = contaBancariaVO.asBigDecimalOrZero("MODALIDADE").intValue();
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				// The last character of the agency is dropped before formatting to 4, so an empty
				// agency throws.
				jBoletoBean.setAgencia(formatAgenciaConta(codigoAgencia.substring(0, codigoAgencia.length() - 1), 4));
				jBoletoBean.setContaCorrente(formatAgenciaConta(contaBanco, 8));
				if (carteira == 1835) {
					jBoletoBean.setTipoCampoLivre(1);
					jBoletoBean.setCarteira(strZero(String.valueOf(18), 2, descrCampos.get("CARTEIRA")));
					jBoletoBean.setNumConvenio(StringUtils.padl(contaBancariaVO.asLong("CONVENIO"), 7));
					// Longer values keep their first 10 characters; shorter ones go through
					// strZero with width 10.
					jBoletoBean.setNossoNumero((nossoNumero.length() >= 10) ? nossoNumero.substring(0, 10) : strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO")));
					
				} else if (contaBancariaVO.asInt("CONVENIO") > 999999 && in(carteira, 11, 17, 18, 12, 19)) {
					jBoletoBean.setTipoCampoLivre(1);
					jBoletoBean.setCarteira(strZero(String.valueOf(carteira), 2, descrCampos.get("CARTEIRA")));
					jBoletoBean.setNumConvenio(StringUtils.padl(contaBancariaVO.asLong("CONVENIO"), 7));
					jBoletoBean.setNossoNumero((nossoNumero.length() >= 10) ? nossoNumero.substring(0, 10) : strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO")));
				} else if (in(carteira, 1621, 1821)) {
					jBoletoBean.setTipoCampoLivre(2);
					jBoletoBean.setCarteira(strZero(String.valueOf(21), 2, descrCampos.get("CARTEIRA")));
					jBoletoBean.setNumConvenio(StringUtils.padl(contaBancariaVO.asLong("CONVENIO"), 6));
					// Only the first 5 characters of the partner code, formatted to 8, are used.
					jBoletoBean.setCodCliente(strZero(codigoParceiro, 8, descrCampos.get("CODPARC")).substring(0, 5));
					jBoletoBean.setNossoNumero(nossoNumero);
				} else if (in(carteira, 16, 18) && (modalidadeCta == 21)) {
					jBoletoBean.setTipoCampoLivre(4);
					jBoletoBean.setNumConvenio(String.valueOf(convenio));
					jBoletoBean.setCarteira(strZero(String.valueOf(carteira), 2, descrCampos.get("CARTEIRA")));
					jBoletoBean.setNossoNumero(StringUtils.getNullAsEmpty(convenio) + nossoNumero);
				} else {
					jBoletoBean.setTipoCampoLivre(3);
					jBoletoBean.setCarteira(strZero(String.valueOf(carteira), 2, descrCampos.get("CARTEIRA")));
					jBoletoBean.setNossoNumero(nossoNumero.length() >= 11 ? nossoNumero.substring(0, 11) : strZero(nossoNumero, 11, descrCampos.get("NOSSONUMERO")));
				}
				break;
			case 21: //Banco do Estado do Espirito Santo
				jBoletoBean.setAgencia(codigoAgencia);
				jBoletoBean.setContaCorrente(strZero(contaBanco, 11, descrCampos.get("CODCTABCO")));
				// A null CARTEIRA is treated as 2 for this bank only.
				if (contaBancariaVO.getProperty("CARTEIRA") == null) {
					carteira = 2;
				}
				jBoletoBean.setCarteira(strZero(Math.abs(carteira), 1, descrCampos.get("CARTEIRA")));
				jBoletoBean.setNossoNumero(strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO")));
				jBoletoBean.setNumConvenio(String.valueOf(convenio));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 33: //Banco Santander
				jBoletoBean.setAgencia(codigoAgencia);
				jBoletoBean.setContaCorrente(contaBanco);
				jBoletoBean.setCarteira(strZero(Math.abs(carteira), 3, descrCampos.get("CARTEIRA")));
				jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
				jBoletoBean.setIos("0");
				jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 41: //Banrisul
				jBoletoBean.setAgencia(strZero(formatAgenciaConta(codigoAgencia, 4), 4, false, descrCampos.get("CODAGE")));
				// Conforme ultimo manual do JBoleto, este campo é obrigatório e deve ser colocado o CONVENIO do banco.
				jBoletoBean.setNumConvenio(strZero(convenio, 7, false, descrCampos.get("CONVENIO")));
				// The last two characters are removed before padding to 8, so a nosso número
				// shorter than 2 characters cannot be used here.
				jBoletoBean.setNossoNumero(strZero(StringUtils.left(nossoNumero, nossoNumero.length() - 2), 8, descrCampos.get("NOSSONUMERO")));	//O JBoleto montará com um número a mais
				jBoletoBean.setContaCorrente(strZero(contaBanco, 8, false, descrCampos.get("CODCTABCO")));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				break;
			case 70: //Brasilia
				jBoletoBean.setNossoNumero(nossoNumero);    
				jBoletoBean.setAgencia(codigoAgencia);
				jBoletoBean.setContaCorrente(StringUtils.stringZero(contaBanco, 7));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setNumConvenio(String.valueOf(convenio));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 85: //Besc
                int tamanhoNumRemessa = String.valueOf(contaBancariaVO.asBigDecimalOrZero("REMBCO")).length();
                // getNumRemessa must not be null. When it is not positive, the remittance number
                // is the last N characters of nossoNumero, where N is the digit count of REMBCO.
                // Example: REMBCO 345 gives N = 3, so "0001234567" yields "567".
                String proxCodRemessa = infoBoleto.getNumRemessa().compareTo(BigDecimal.ZERO) > 0 ? String.valueOf(infoBoleto.getNumRemessa())
                        : nossoNumero.substring(nossoNumero.length() - tamanhoNumRemessa, nossoNumero.length());

                // The account at 8 positions plus the remittance at 9 gives the 17 positions used
                // for the nosso número below.
                nossoNumero = strZero(contaBanco, 8, descrCampos.get("CODCTABCO"))
                        + strZero(proxCodRemessa, 9, descrCampos.get("NOSSONUMERO"));

				jBoletoBean.setContaCorrente(strZero(contaBanco, 8, descrCampos.get("CODCTABCO")));
				jBoletoBean.setCarteira(strZero(Math.abs(carteira), 2, descrCampos.get("CARTEIRA")));
				jBoletoBean.setNossoNumero(strZero(nossoNumero, 17, descrCampos.get("NOSSONUMERO")));
				jBoletoBean.setNumConvenio(strZero(convenio, 6, descrCampos.get("CONVENIO")));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				break;
			case 97: //Credisis
				jBoletoBean.setNossoNumero(nossoNumero);    
				jBoletoBean.setCarteira(StringUtils.stringZero(carteira, 2));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setNumConvenio(String.valueOf(convenio));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 104: //Caixa Economica Federal

				String agencia = formatAgenciaConta(contaBancariaVO.asString("CODAGE"), 4);

				String contaBco = contaBancariaVO.asString("CODCTABCO");
				// Calcula o DV da conta
				String dvConta = contaBco.substring(contaBco.length() - 1);
				contaBco = formatAgenciaConta(contaBancariaVO.asString("CODCTABCO"), 8);
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				if (carteira == 14) {

					jBoletoBean.setNossoNumero(strZero(convenio, 7, descrCampos.get("NOSSONUMERO")));
					jBoletoBean.setAgencia("0001");
					jBoletoBean.setCodigoOperacao("0004");
					if (nossoNumero.length() >= 10) {
						nossoNumero = nossoNumero.substring(nossoNumero.length() - 10, nossoNumero.length());
						nossoNumero = nossoNumero.substring(0, 9);
					}
					// This reads the nosso número and agency back from the bean, so it must follow
					// both setters. The value is the 9-character number plus a modulo-11 digit
					// over convenio + agency + "0004" + number.
					jBoletoBean.setCodigoFornecidoAgencia(nossoNumero + jBoletoBean.getModulo11_Hsbc(jBoletoBean.getNossoNumero() + jBoletoBean.getAgencia() + "0004" + nossoNumero));

				} else if (carteira == 24) {

					jBoletoBean.setNossoNumero(strZero(convenio, 7, descrCampos.get("NOSSONUMERO")));
					jBoletoBean.setAgencia("0002");
					jBoletoBean.setCodigoOperacao("0004");

					if (nossoNumero.length() >= 10) {
						nossoNumero = nossoNumero.substring(nossoNumero.length() - 10, nossoNumero.length());
					}
					// Unlike carteira 14, this cut runs unconditionally, so nossoNumero needs at
					// least 9 characters or substring throws.
					nossoNumero = nossoNumero.substring(0, 9);
					jBoletoBean.setCodigoFornecidoAgencia(nossoNumero + jBoletoBean.getModulo11_Hsbc(jBoletoBean.getNossoNumero() + jBoletoBean.getAgencia() + "0004" + nossoNumero));

				} else if (carteira == 80 || carteira == 81 || carteira == 82) {
					jBoletoBean.setNossoNumero(substring(nossoNumero, 10));
					jBoletoBean.setAgencia(agencia);
					jBoletoBean.setCodigoOperacao("870");
					jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));
					jBoletoBean.setCodigoFornecidoAgencia(strZero(convenio, 8, descrCampos.get("NOSSONUMERO")));
				} else if (carteira==870||carteira==872) {
					jBoletoBean.setNossoNumero(strZero(convenio, 5, descrCampos.get("NOSSONUMERO")));
					jBoletoBean.setAgencia(agencia);
					jBoletoBean.setCodigoOperacao(strZero(carteira, 3, descrCampos.get("CARTEIRA"))+"00");
					if (nossoNumero.length() >= 11) {
						nossoNumero = nossoNumero.substring(0, 11);
					}
					jBoletoBean.setCodigoFornecidoAgencia(nossoNumero);
				} else if (carteira == 908) {

					// This and the two branches below take the first 10 characters, so nossoNumero
					// needs at least 10 here.
					jBoletoBean.setNossoNumero(nossoNumero.substring(0, 10));
					jBoletoBean.setAgencia(agencia);
					jBoletoBean.setCodigoOperacao("870");
					jBoletoBean.setCodigoFornecidoAgencia(strZero(convenio, 8, descrCampos.get("CONVENIO")));

				} else if (carteira > 800) {

					jBoletoBean.setNossoNumero(nossoNumero.substring(0, 10));
					jBoletoBean.setAgencia(agencia);
					jBoletoBean.setCodigoOperacao(strZero(convenio, 3, descrCampos.get("CONVENIO")));
					contaBco = strZero(contaBancariaVO.asString("CODCTABCO"), 9, descrCampos.get("CODCTABCO"));
					contaBco = contaBco.substring(0, 8);
					jBoletoBean.setCodigoFornecidoAgencia(contaBco);

				} else if (carteira == 12) {

					// The nominal value is capped at 9999999.99 for this carteira; anything above
					// is rejected.
					if (valorDocumento > 9999999.99) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01419", new Exception("Valor nominal do documento não poderá exceder \nR$ 9.999.999,99."));
					}
					jBoletoBean.setNossoNumero(nossoNumero.substring(0, 10));
					jBoletoBean.setAgencia(agencia);
					jBoletoBean.setCodigoOperacao("870");
					// Convênio sem o dígito verificador
					String convenio_sem_DV = String.valueOf(convenio);
					// Drops the last digit of the convenio. Example: 1234567 becomes "123456",
					// which is then padded to 8.
					convenio_sem_DV = convenio_sem_DV.substring(0, convenio_sem_DV.length() - 1);
					jBoletoBean.setCodigoFornecidoAgencia(strZero(convenio_sem_DV, 8, descrCampos.get("CONVENIO")));

				} else  {

					jBoletoBean.setNossoNumero("1" + strZero(convenio, 6, descrCampos.get("NOSSONUMERO")));
					jBoletoBean.setAgencia("9");
					jBoletoBean.setCodigoOperacao("000000");
					jBoletoBean.setCodigoFornecidoAgencia(nossoNumero);

				}

				break;
			case 151: //Nossa Caixa
                Integer modalidade = getModalidade(contaBancariaVO.asInt("CARTEIRA"));
                
				String agenciaSNK = contaBancariaVO.asString("CODAGE");
				String dvagenciaSNK = agenciaSNK.substring(agenciaSNK.length() - 1);	//DV da agência
				agenciaSNK = formatAgenciaConta(agenciaSNK, 5);

				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				jBoletoBean.setAgencia(agenciaSNK.substring(0, 4));
				jBoletoBean.setDvAgencia(dvagenciaSNK);
				contaBco = contaBancariaVO.asString("CODCTABCO");
				String dvcontaSNK = contaBco.substring(contaBco.length() - 1);
				// The raw account is formatted to 7, its first 6 characters are kept, and it is
				// prefixed with the modalidade and "0".
				contaBco = strZero(contaBco, 7, descrCampos.get("CODCTABCO")).substring(0, 6);
				contaBco = modalidade + "0" + contaBco;

				jBoletoBean.setContaCorrente(contaBco);
				jBoletoBean.setDvContaCorrente(dvcontaSNK);

				if (nossoNumero.length() >= 8) {
					nossoNumero = nossoNumero.substring(nossoNumero.length() - 8, nossoNumero.length() - 1);	//Mantém as 7 posições que antecedem o último dígito
				}

				jBoletoBean.setNossoNumero(nossoNumero);

                break; //Este layout serve para todas as carteiras

			case 237: //Bradesco				
				String dvagencia = codigoAgencia.substring(codigoAgencia.length() - 1);
				jBoletoBean.setDvAgencia(dvagencia);
				agencia = formatAgenciaConta(codigoAgencia, 5);
				jBoletoBean.setAgencia(agencia.substring(0, 4));

				//Calcular o DV da conta
				dvConta = contaBanco.substring(contaBanco.length() - 1);
				jBoletoBean.setDvContaCorrente(dvConta);
				contaBco = formatAgenciaConta(contaBanco, 8);
				jBoletoBean.setContaCorrente(contaBco.substring(0, 7));

				jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));
				jBoletoBean.setNossoNumero(substring(nossoNumero, 11));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 341: //Itau
				agencia = formatAgenciaConta(contaBancariaVO.asString("CODAGE"), 4);
				// CODCTABCO is read raw and parsed as an int. Leading zeros are dropped before the
				// check digit is taken, and any non-digit character, such as a hyphen, throws
				// NumberFormatException.
				contaBco= Integer.valueOf(contaBancariaVO.asString("CODCTABCO")).toString();
				dvConta = contaBco.substring(contaBco.length() - 1);
				contaBco= formatAgenciaConta(contaBco, 6);

				jBoletoBean.setAgencia(agencia);
				jBoletoBean.setDvContaCorrente(dvConta);
				jBoletoBean.setContaCorrente(contaBco);
				jBoletoBean.setNossoNumero(nossoNumero);
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 353: //Banco Santander de Varzea
				jBoletoBean.setCarteira(strZero(Math.abs(carteira), 3, descrCampos.get("CARTEIRA")));
				jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
				jBoletoBean.setIos("0");
				jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 356: //Real
				agencia = formatAgenciaConta(contaBancariaVO.asString("CODAGE"), 4);
				contaBco = contaBancariaVO.asString("CODCTABCO");
				dvConta = contaBco.substring(contaBco.length() - 1);

				contaBco = formatAgenciaConta(contaBancariaVO.asString("CODCTABCO"), 7);
				jBoletoBean.setAgencia(agencia);
				jBoletoBean.setContaCorrente(contaBco);
				jBoletoBean.setDvContaCorrente(dvConta);

				jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));
				jBoletoBean.setNossoNumero(nossoNumero);
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 399: //HSBC
				if (infoBoleto.isContraApresentacao()) {
					if (contaBancariaVO.asInt("CARTEIRA") != 1) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01418", new Exception("Carteira [ " + contaBancariaVO.asInt("CARTEIRA") + " ] não implementada para contra apresentação. Carteira esperada: 1"));
					}
					
					// Against-presentation slips carry value 0 and an empty due date. Only
					// carteira 1 is accepted, as checked above.
					jBoletoBean.setValorBoleto("0");
					
		            jBoletoBean.setDataVencimento("");
		            jBoletoBean.setTipoCampoLivre(4);
		            
		            // The last three characters are dropped before padding to 13, so nossoNumero
		            // needs at least 3 characters.
		            nossoNumero = nossoNumero.substring(0, nossoNumero.length()-3);

		            jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
		            jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));

				} else {
					jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
					jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
					
					if (contaBancariaVO.asInt("CARTEIRA") == 8804) {
						jBoletoBean.setTipoCampoLivre(1);

						nossoNumero = nossoNumero.substring(0, nossoNumero.length()-3);

						jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
						jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));

					} else if (contaBancariaVO.asInt("CARTEIRA") == 8805) {
						
						nossoNumero = nossoNumero.substring(0, nossoNumero.length()-3);
						
						jBoletoBean.setTipoCampoLivre(2);
						
						jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
						jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
						jBoletoBean.setNumConvenio(strZero(convenio, 7, descrCampos.get("CONVENIO")));

					} else	{

						agencia = formatAgenciaConta(contaBancariaVO.asString("CODAGE"), 4);

						jBoletoBean.setTipoCampoLivre(3);
						jBoletoBean.setAgencia(agencia);
						jBoletoBean.setContaCorrente(strZero(contaBanco, 7, descrCampos.get("CODCTABCO")));
						jBoletoBean.setNossoNumero(nossoNumero);
					}
					
				}
                
				break;
			case 409: //Unibanco
				agencia = formatAgenciaConta(contaBancariaVO.asString("CODAGE"), 5);   
				contaBco = contaBancariaVO.asString("CODCTABCO");
				dvConta = contaBco.substring(contaBco.length() - 1);
				contaBco = formatAgenciaConta(contaBancariaVO.asString("CODCTABCO"), 7);
				jBoletoBean.setAgencia(agencia);
				jBoletoBean.setContaCorrente(contaBco);
				jBoletoBean.setDvContaCorrente(dvConta);
				jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));
				if(carteira == 20 || carteira == -20){
					jBoletoBean.setTipoCampoLivre(1);
					jBoletoBean.setNossoNumero(nossoNumero);
					jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
					jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
					jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				} else {
					jBoletoBean.setTipoCampoLivre(2);
					jBoletoBean.setNossoNumero(nossoNumero);
					jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
					// For carteiras other than 20 and -20, the client code holds the due date as
					// yyMMdd.
					jBoletoBean.setCodCliente(new SimpleDateFormat("yyMMdd").format(finVO.asTimestamp("DTVENC"))); //AAMMDD
					jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				}
				

				break;
			case 422: //Safra
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));

				// Utilizar a mesma lógica da emissão do banco Bradesco.
				if (carteira != 9 && !usarCalcDigitoDoBradesco(BigDecimal.valueOf(codigoParceiro), contaBancariaVO.asBigDecimal("CODCTABCOINT"))) {
					if (carteira == 6) {
						jBoletoBean.setAgencia(strZero(convenio, 6, descrCampos.get("CONVENIO")));
						jBoletoBean.setContaCorrente(strZero(0, 8, descrCampos.get("CARTEIRA")));
						jBoletoBean.setNossoNumero(substring(nossoNumero, 9));
						jBoletoBean.setCarteira("4");
					} else {
						jBoletoBean.setAgencia(strZero(contaBancariaVO.asString("CODAGE"), 5, descrCampos.get("CODAGE")));
						jBoletoBean.setContaCorrente(strZero(contaBancariaVO.asString("CODCTABCO"), 9, descrCampos.get("CODCTABCO")));
						jBoletoBean.setNossoNumero(substring(nossoNumero, 9));
						jBoletoBean.setCarteira(StringUtils.right(carteira, 1));
					}
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat("yy");
					// The beneficiary agency and account are used only when both are non-zero;
					// otherwise the fixed values below apply.
					if (contaBancariaVO.asInt("CODAGEBENEF") != 0 && contaBancariaVO.asInt("CODCTABENEF") != 0) {
						jBoletoBean.setAgencia(strZero(contaBancariaVO.asInt("CODAGEBENEF"), 4, descrCampos.get("CODAGEBENEF")));
						jBoletoBean.setCarteira("09");
						// The prefix is the two-digit year of the moment of generation, not of the
						// due date. Example: 2 year digits + 9 digits = 11 characters.
						jBoletoBean.setNossoNumero(sdf.format(new Timestamp(System.currentTimeMillis())) + substring(nossoNumero, 9));
						jBoletoBean.setContaCorrente(strZero(contaBancariaVO.asInt("CODCTABENEF"), 7, descrCampos.get("CODCTABENEF")));
					} else {
						jBoletoBean.setAgencia("3114");
						jBoletoBean.setCarteira("09");
						jBoletoBean.setNossoNumero(sdf.format(new Timestamp(System.currentTimeMillis())) + substring(nossoNumero, 9));
						jBoletoBean.setContaCorrente("0176300");
					}

					// The later validation receives 237 instead of 422, so this bank is validated
					// with the rules for code 237. Only this branch rewrites codigoBanco, and it
					// must stay after the beneficiary fields are set.
					codigoBanco = 237; //Alteramos o banco para 237 pois a lógica para geração dos boletos é a mesma do Bradesco
				}

				break;
			case 707: //Daycoval
				// An agency longer than 4 characters, counted after hyphen removal, is rejected
				// rather than cut.
				if (codigoAgencia != null && codigoAgencia.length() > 4) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06611",
							new IllegalStateException("Para o Banco Daycoval, a agência deve ser informada com 4 dígitos. \nVerifique o cadastro na tela 'Configurações » Cadastros » Bancários » Agências Bancárias'."));
				}

				jBoletoBean.setAgencia(StringUtils.stringZero(codigoAgencia,4).substring(0, 4));
				jBoletoBean.setCarteira(StringUtils.stringZero(carteira, 3));
				jBoletoBean.setNossoNumero(StringUtils.left(nossoNumero, 10));
				// The account is formatted to 8 and only its left 7 characters are kept.
				jBoletoBean.setContaCorrente(StringUtils.left(StringUtils.stringZero(contaBanco, 8), 7));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 745: //City Bank 
				jBoletoBean.setAgencia(codigoAgencia);
				jBoletoBean.setContaCorrente(contaBanco);
				jBoletoBean.setCarteira(strZero(Math.abs(carteira), 3, descrCampos.get("CARTEIRA")));
				jBoletoBean.setNossoNumero(strZero(nossoNumero, 12, descrCampos.get("NOSSONUMERO")));
				jBoletoBean.setNumConvenio(strZero(convenio, 9, descrCampos.get("CONVENIO")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 748: //Banco Cooperativo Sicredi
				agencia = contaBancariaVO.asString("CODAGE");
				contaBco = contaBancariaVO.asString("CODCTABCO");	
				// A zero convenio is replaced by 7 before it is padded to 2.
				if(convenio == 0) {
					convenio = 7L;
				}
				
				if (carteira == 1) {
					jBoletoBean.setTipoCampoLivre(1);
				} else {
					jBoletoBean.setTipoCampoLivre(3);
				}

				String strConvenio = String.valueOf(convenio);

				jBoletoBean.setCarteira(String.valueOf(carteira));
				// Only the first 9 characters are used, so nossoNumero needs at least 9.
				jBoletoBean.setNossoNumero(nossoNumero.substring(0, 9));

				jBoletoBean.setAgencia(strZero(agencia,4,descrCampos.get("CODAGE")));
				jBoletoBean.setNumConvenio(strZero(strConvenio,2,descrCampos.get("NUFIN")));
				jBoletoBean.setContaCorrente(strZero(contaBco,5,descrCampos.get("CODCTABCO")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			case 756:
				String nroParcelas = finVO.asString("DESDOBRAMENTO");
				// A null or empty DESDOBRAMENTO is sent as installment "001".
				if (StringUtils.isEmpty(nroParcelas)) {
					jBoletoBean.setNroParcelas("001");
				} else {
					jBoletoBean.setNroParcelas(nroParcelas);
				}
				
				if (codigoAgencia.length() > 4 || codigoAgencia.contains("-")) {
					// The agency is formatted to 5 and its first 4 characters are kept.
					codigoAgencia = formatAgenciaConta(codigoAgencia, 5).substring(0, 4);
				}
				
				jBoletoBean.setAgencia(strZero(codigoAgencia,4, descrCampos.get("CODAGE")));
				jBoletoBean.setContaCorrente(contaBanco);
				jBoletoBean.setCarteira(strZero(Math.abs(carteira), 1, descrCampos.get("CARTEIRA")));
				jBoletoBean.setNossoNumero(nossoNumero);
				jBoletoBean.setNumConvenio(strZero(convenio, 7, descrCampos.get("CONVENIO")));
				BigDecimal modalidadeBigDec = contaBancariaVO.asBigDecimalOrZero("MODALIDADE");
				jBoletoBean.setModalidade((modalidadeBigDec == null) ? "02" : strZero(modalidadeBigDec, 2, descrCampos.get("MODALIDADE")));
				jBoletoBean.setValorBoleto(String.valueOf(valorDocumento));
				jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
				break;
			default:
	            // Unlisted bank codes fail here, so a new bank needs its own case before slips can
	            // be generated for it.
	            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05635", new Exception("Linha digitável não implementada para o banco '" + codigoBanco + "'"));
			}
		
			// Validation runs with the possibly rewritten bank code, after every field of the
			// chosen layout is set.
			validaDadosBoleto(jBoletoBean, codigoBanco);
		}

		boleto.setCodBarra(jBoletoBean.getCodigoBarras());
		boleto.setLinhaDigitavel(jBoletoBean.getLinhaDigitavel());
		return boleto;
	}
	
}
