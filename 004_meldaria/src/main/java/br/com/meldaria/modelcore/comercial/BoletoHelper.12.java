package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper;
import br.com.meldaria.modelcore.helper.ContaBancariaHelper;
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

public class BoletoHelper {
    /**
     * Field labels passed to strZero, one per field being padded.
     */
    private static Map<String, String> descrCampos = initializeDescrCampos();

    /**
     * Takes the next sequence from the print queue, the bank account or the partner agreement, and
     * formats it into the bank's nosso número on boleto. The counter row used is advanced and
     * persisted unless the stored procedure supplies the number.
     */
    public static BigDecimal calcularNossoNumero(EntityFacade dwfEntityFacade, InfoBoleto infoBoleto, Boleto boleto) throws Exception
    {
        String nossoNumero = null;
        String dvNossoNumero = "";
        DynamicVO contaBancariaVO = infoBoleto.getContaBancariaVO();
        DynamicVO filaImpressaoVO = infoBoleto.getFilaImpressaoVO();
        DynamicVO finVO = infoBoleto.getFinVO();
        boolean isCarteiraNegativa = false;
        boolean aceitaDigZero = false;
        int contaBancaria = contaBancariaVO.asInt("CODCTABCOINT");
        BigDecimal proxCodRemessa = BigDecimal.ZERO;
        int carteira = 0;
        long convenio = 0;
        boolean isMSQL = dwfEntityFacade.getDSDescriptor().getDialect() == 1;
        boolean isFilaImpressao = (filaImpressaoVO != null);
        // When true, the next number comes from the stored procedure. The REMBCO write-back and
        // the REMBCOMAX/ZERARAUT checks below are then skipped in every path.
        boolean stpNumRemessa = (MGECoreParameter.getParameterAsBoolean("mge.sempre.utilizar.procedure.nro.remessa.api.banco") && isApiBanco(contaBancariaVO)) || MGECoreParameter.getParameterAsBoolean("mge.usa.stp.buscar.proximo.numremessa.nossonumero");

        if (isFilaImpressao) {
            String nomeFila = filaImpressaoVO.asString("NOMEFILA");
            contaBancaria = filaImpressaoVO.asInt("CODCTABCOINT");
            // The queue is reloaded by primary key so that REMBCO and REMFINAL are read from the
            // stored row rather than from the VO that came in with infoBoleto.
            PersistentLocalEntity entityFilaVO = dwfEntityFacade.findEntityByPrimaryKey("FilaImpressaoBoleta", nomeFila);
            filaImpressaoVO = (DynamicVO) entityFilaVO.getValueObject();
            if (filaImpressaoVO.asInt("CODCTABCOINT") == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01410", new Exception("Conta Bancária da Fila " + filaImpressaoVO.asString("NOMEFILA") + " não informada."));
            }
            // A REMFINAL of 0 means the queue has no limit. Otherwise the queue is exhausted once
            // REMBCO reaches REMFINAL, e.g. REMBCO 500 with REMFINAL 500 throws, so 500 is the
            // last number issued.
            if ((filaImpressaoVO.asInt("REMFINAL") != 0) && (filaImpressaoVO.asInt("REMBCO") >= filaImpressaoVO.asInt("REMFINAL"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01411", new Exception("Números disponíveis para impressão de boletas na Fila " + filaImpressaoVO.asString("NOMEFILA") + " esgotaram."));
            }

            if (stpNumRemessa) {
                proxCodRemessa = GeracaoRemessaHelper.gerarProximoNroStp("TSIFIL", "REMBCO", null, "CODCTABCOINT = " + filaImpressaoVO.asBigDecimal("CODCTABCOINT"));
            } else {
                proxCodRemessa = getProxCodRemessa(filaImpressaoVO, "TSIFIL");
            }

            // A zero from the generator falls back to the stored REMBCO plus one, e.g. REMBCO 41
            // gives 42.
            if (proxCodRemessa.compareTo(BigDecimal.ZERO) == 0) {
                proxCodRemessa = filaImpressaoVO.asBigDecimalOrZero("REMBCO").add(BigDecimal.ONE);
            }

            if (!stpNumRemessa) {
                // Writing REMBCO back is what makes the next call return the following number.
                filaImpressaoVO.setProperty("REMBCO", proxCodRemessa);
                filaImpressaoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

                entityFilaVO.setValueObject((EntityVO) filaImpressaoVO);
            }
            // From here on, bank code, carteira and agency come from the queue's account, not from
            // the account passed in infoBoleto.
            contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", BigDecimal.valueOf(contaBancaria));
        }

        int codigoBanco = contaBancariaVO.asInt("CODBCO");

        // For bank 479 carteira 2 on dialect 1, NUFIN padded to 9 digits is the nosso número. It
        // is written to NOSSNUM on the financial row and returned as a number. No counter is
        // consumed, and neither setNumRemessa nor setCodContaUtilizada is called.
        if (isMSQL && (codigoBanco == 479) && (contaBancariaVO.asInt("CARTEIRA") == 2) && (finVO != null) && (finVO.asInt("NUFIN") != 0)) {
            nossoNumero = strZero(Integer.valueOf(finVO.asInt("NUFIN")), 9, descrCampos.get("NUFIN"));
            PersistentLocalEntity entityFinVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
            finVO.setProperty("NOSSNUM", nossoNumero);
            entityFinVO.setValueObject((EntityVO) finVO);
            boleto.setNossoNumero(nossoNumero);
            return BigDecimalUtil.valueOf(nossoNumero);
        }

        carteira = contaBancariaVO.asInt("CARTEIRA");
        // Without a financial VO, the convenio is looked up for NUFIN 0.
        convenio = infoBoleto.getConvenio(finVO == null ? 0 : finVO.asInt("NUFIN"));

        // && binds tighter than ||, so this is two alternatives. The first needs finVO, a nonzero
        // NUFIN, dialect 1, carteira 175 and bank 341. The second needs only carteira 1621 or 1821
        // with bank 1. Either way NUFIN becomes the sequence, and no counter row is read or
        // advanced.
        if ((finVO != null) && (finVO.asInt("NUFIN") != 0) && isMSQL && (contaBancariaVO.asInt("CARTEIRA") == 175) && (codigoBanco == 341) || ((contaBancariaVO.asInt("CARTEIRA") == 1621) || (contaBancariaVO.asInt("CARTEIRA") == 1821)) && (codigoBanco == 1)) {
            proxCodRemessa = finVO.asBigDecimalOrZero("NUFIN");
        } else if (!isFilaImpressao) {
            if (infoBoleto.getPersistentConvenioContaParceiro() == null) {
                PersistentLocalEntity entityContaVO = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", BigDecimal.valueOf(contaBancaria));
                contaBancariaVO = (DynamicVO) entityContaVO.getValueObject();
                if (stpNumRemessa) {
                    proxCodRemessa = GeracaoRemessaHelper.gerarProximoNroStp("TSICTA", "REMBCO", "REMBCOMAX", "CODCTABCOINT = " + contaBancariaVO.asBigDecimal("CODCTABCOINT"));
                } else {
                    proxCodRemessa = getProxCodRemessa(contaBancariaVO, "TSICTA");
                }
                if (proxCodRemessa.compareTo(BigDecimal.ZERO) == 0) {
                    proxCodRemessa = contaBancariaVO.asBigDecimalOrZero("REMBCO").add(BigDecimal.ONE);
                }

                if (!stpNumRemessa) {
                    // A REMBCOMAX of 0 means no upper limit. For example, with REMBCOMAX 9999 and
                    // REMBCO 9999 the next value is 10000. That throws unless ZERARAUT is "S", in
                    // which case numbering restarts at 1.
                    if ((contaBancariaVO.asInt("REMBCOMAX") != 0)
                            && (proxCodRemessa.compareTo(contaBancariaVO.asBigDecimalOrZero("REMBCOMAX")) > 0)) {
                        if (!contaBancariaVO.asString("ZERARAUT").equals("S")) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01412",
                                    new Exception("Números disponíveis para impressão de boletas da conta "
                                            + contaBancariaVO.asString("CODCTABCO") + " esgotaram."
                                            + "Verifique cadastro de contas, aba Intercâmbio Eletrônico de Dados (EDI)"));
                        }

                        proxCodRemessa = BigDecimal.ONE;
                    }

                    contaBancariaVO.setProperty("REMBCO", proxCodRemessa);

                    entityContaVO.setValueObject((EntityVO) contaBancariaVO);
                }
            } else {
                DynamicVO convenioContaVO = (DynamicVO) infoBoleto.getPersistentConvenioContaParceiro().getValueObject();

                if (stpNumRemessa) {
                    proxCodRemessa = GeracaoRemessaHelper.gerarProximoNroStp("TGFCOC", "REMBCO", "REMBCOMAX", "CODCTABCOINT = " + convenioContaVO.asBigDecimal("CODCTABCOINT"));
                } else {
                    proxCodRemessa = getProxCodRemessa(convenioContaVO, "TGFCOC");
                }

                if (proxCodRemessa.compareTo(BigDecimal.ZERO) == 0) {
                    proxCodRemessa = convenioContaVO.asBigDecimalOrZero("REMBCO").add(BigDecimal.ONE);
                }

                if (!stpNumRemessa) {
                    // Same limit rule as the account counter, applied to the agreement row. A
                    // REMBCOMAX of 0 means unlimited, and a value past the maximum restarts at 1
                    // only when ZERARAUT is "S".
                    if ((convenioContaVO.asInt("REMBCOMAX") != 0) && (proxCodRemessa.compareTo(convenioContaVO.asBigDecimalOrZero("REMBCOMAX")) > 0)) {
                        if (!"S".equals(convenioContaVO.asString("ZERARAUT"))) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01412",
                                    new Exception("Números disponíveis para impressão de boletas da conta "
                                            + contaBancariaVO.asString("CODCTABCO") + " esgotaram."
                                            + "Verifique cadastro de contas, aba Intercâmbio Eletrônico de Dados (EDI)"));
                        }
                        proxCodRemessa = BigDecimal.ONE;
                    }

                    convenioContaVO.setProperty("REMBCO", proxCodRemessa);

                    infoBoleto.getPersistentConvenioContaParceiro().setValueObject((EntityVO) convenioContaVO);
                }
            }
        }

        // By this point the counter row has already been written through setValueObject, so an
        // exception thrown while building the nosso número still finds REMBCO advanced.
        infoBoleto.setNumRemessa(proxCodRemessa);

        // Null CLASSE becomes an empty string, because String.indexOf(null) below would throw
        // NullPointerException.
        String classeConta = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CLASSE")).equals("") ? ""
                : contaBancariaVO.asString("CLASSE");
        String tipoboleto = contaBancariaVO.asString("TIPOBOLETO");
        String tipoApiBoleto = contaBancariaVO.asString("TIPOAPIBOLETO");
        String statusApi = contaBancariaVO.asString("STATUSAPI");
        BigDecimal ipibanco = contaBancariaVO.asBigDecimalOrZero("IDAPIBANCO");

        // indexOf succeeds for any substring of "X-Z", such as "X", "Z", "-" or "X-". These
        // classes get a plain 7-digit sequence with no bank-specific check digit.
        if ("X-Z".indexOf(classeConta) > -1) {
            nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
        } else {
            JBoletoBean jBoletoBean = new JBoletoBean();

            // With NOSSONUMATIVO "S", the account's own layout from ContaBancariaHelper replaces
            // the whole bank switch. The nosso número is assigned only when validaMontaNossoNum
            // returns true.
            if ("S".equals(contaBancariaVO.asString("NOSSONUMATIVO"))) {
                ContaBancariaHelper contaHelper = new ContaBancariaHelper(contaBancariaVO);
                if (contaHelper.validaMontaNossoNum()) {
                    nossoNumero = contaHelper.montaNossoNum(proxCodRemessa);
                }
            } else {
                switch (codigoBanco) {
                    case 1:
                        int modalidadeCta = contaBancariaVO.asBigDecimalOrZero("MODALIDADE").intValue();

                        if ((ipibanco.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) && ("S".equals(statusApi))
                                && (("B".equals(tipoboleto)) || ("R".equals(tipoboleto))) && ("B".equals(tipoApiBoleto))) {
                            nossoNumero = strZero(proxCodRemessa, 10, false, descrCampos.get("NOSSONUMERO"));
                        } else if (carteira == 1835) {
                            nossoNumero = strZero(proxCodRemessa, 10, false, descrCampos.get("NOSSONUMERO"));
                        } else if ((convenio > 999999) && in(carteira, 11, 12, 17, 18, 19)) {
                            nossoNumero = strZero(proxCodRemessa, 10, false, descrCampos.get("NOSSONUMERO"));
                        } else if (in(carteira, 1621, 1821)) {
                            nossoNumero = strZero(Long.valueOf(convenio), 8, descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
                        } else if (in(carteira, 16, 18) && (modalidadeCta == 21)) {
                            nossoNumero = strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
                        } else {
                            // Example: convenio 123456 and sequence 42 give "12345600042", and the
                            // Banco do Brasil modulo 11 digit is appended.
                            nossoNumero = strZero(Long.valueOf(convenio), 6, descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 5, false, descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getModulo11_BancoBrasil(nossoNumero);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        }
                        break;
                    case 21:
                        String strCodigoBanestes = null;
                        String agenciaBanestes = contaBancariaVO.asString("CODAGE");

                        strCodigoBanestes = strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));
                        dvNossoNumero = jBoletoBean.getModulo11_Banestes(strCodigoBanestes);
                        nossoNumero = strCodigoBanestes + dvNossoNumero;
                        break;
                    case 33:
                        // A negative carteira sets the flag passed to getModulo11_dv2 and is then
                        // used by its absolute value.
                        if (carteira < 0) {
                            isCarteiraNegativa = true;
                            carteira = Math.abs(carteira);
                        }
                        if (carteira == 101) {
                            aceitaDigZero = true;
                        }
                        nossoNumero = strZero(proxCodRemessa, 12, false, descrCampos.get("NOSSONUMERO"));
                        nossoNumero = nossoNumero
                                + jBoletoBean.getModulo11_dv2(String.valueOf(nossoNumero), 9, isCarteiraNegativa,
                                        aceitaDigZero);
                        break;
                    case 41:
                        nossoNumero = strZero(proxCodRemessa, 8, descrCampos.get("NOSSONUMERO"));
                        dvNossoNumero = jBoletoBean.getDivBanrisul(nossoNumero);
                        nossoNumero = nossoNumero + dvNossoNumero;
                        break;
                    case 70:
                        String agencia = contaBancariaVO.asString("CODAGE");
                        String contaBco = contaBancariaVO.asString("CODCTABCO");
                        // The number is "1" + 6 sequence digits + "070" = 10 characters. The check
                        // digit is computed over "000" + 3 agency + 7 account + those 10.
                        String nossoNumSemDigV = "1" + StringUtils.stringZero(proxCodRemessa, 6, false)
                                + StringUtils.stringZero("70", 3);
                        StringBuffer strCodigoBuff = new StringBuffer("000");

                        strCodigoBuff.append(StringUtils.stringZero(agencia, 3));
                        strCodigoBuff.append(StringUtils.stringZero(contaBco, 7));
                        strCodigoBuff.append(nossoNumSemDigV);
                        String strCodigo = strCodigoBuff.toString();
                        nossoNumero = nossoNumSemDigV + jBoletoBean.getModulo_BancoBrasilia(strCodigo);
                        break;
                    case 85:
                        // With this parameter set, the nosso número is the 9-digit sequence only.
                        // Otherwise the 8-digit account is prefixed, 17 characters that are then
                        // trimmed to 12.
                        if (MGECoreParameter.getParameterAsBoolean("fin.gravar.apenas.sequencial.nossonum.banco.cecred")) {
                            nossoNumero = strZero(proxCodRemessa, 9, descrCampos.get("NOSSONUMERO"));
                        } else {
                            String contaBcoCecred = contaBancariaVO.asString("CODCTABCO");

                            nossoNumero = strZero(contaBcoCecred, 8,
                                    descrCampos.get("CODCTABCO")) + strZero(proxCodRemessa, 9,
                                            descrCampos.get("NOSSONUMERO"));
                        }
                        break;
                    case 97:
                        int numeroCliente = contaBancariaVO.asInt("NUMCLIENTE");

                        // A NUMCLIENTE of 0 is rejected, because it forms the first 4 digits of
                        // the number.
                        if (numeroCliente == 0) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01415",
                                    new Exception("Número do cliente não configurado para Conta bancária: "
                                            + contaBancariaVO.asInt("CODCTABCOINT") + ". Verifique o cadastro da conta."));
                        }

                        nossoNumero = strZero(Integer.valueOf(numeroCliente), 4, descrCampos.get("NUMCLIENTE"))
                                + StringUtils.stringZero(proxCodRemessa, 6);
                        break;
                    case 104:
                        if ((carteira == 24) || (carteira == 14)) {
                            // The number is 2 carteira + 6 zeros + 9 sequence = 17 digits plus the
                            // check digit, so only the last 12 survive the final trim.
                            nossoNumero = strZero(Integer.valueOf(carteira), 2, descrCampos.get("CARTEIRA"))
                                    + "000000" + strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        } else if ((carteira == 80) || (carteira == 81) || (carteira == 82)) {
                            nossoNumero = strZero(Integer.valueOf(carteira), 2, descrCampos.get("CARTEIRA"))
                                    + strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        } else if (carteira == 870) {
                            nossoNumero = "8000" + strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        } else if (carteira == 872) {
                            nossoNumero = "8200" + strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getModulo11_dv(nossoNumero, 9, 2);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        } else if (carteira > 800) {
                            nossoNumero = strZero(Integer.valueOf(carteira), 3, descrCampos.get("CARTEIRA"))
                                    + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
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
                        break;
                    case 151:
                        int modalidade = contaBancariaVO.asInt("CARTEIRA");
                        String agenciaNovoNossoNumero = contaBancariaVO.asString("CODAGE");
                        // The agency check digit is taken as the last character of the raw CODAGE,
                        // before formatAgenciaConta reshapes it.
                        String dvagenciaNovoNossoNumero = agenciaNovoNossoNumero.substring(agenciaNovoNossoNumero.length() - 1);

                        agenciaNovoNossoNumero = formatAgenciaConta(agenciaNovoNossoNumero, 5).substring(0, 4);

                        String contacorrenteNovoNossoNumero = contaBancariaVO.asString("CODCTABCO");
                        String dvContaNovoNossoNumero = contacorrenteNovoNossoNumero
                                .substring(contacorrenteNovoNossoNumero.length() - 1);

                        contacorrenteNovoNossoNumero = strZero(contacorrenteNovoNossoNumero, 7,
                                descrCampos.get("CODCTABCO"));
                        contacorrenteNovoNossoNumero = strZero(Integer.valueOf(modalidade), 2,
                                descrCampos.get("CARTEIRA")) + " " + formatAgenciaConta(contacorrenteNovoNossoNumero, 6);
                        // A zero value and DTVENC are set on the bean, so finVO must not be null
                        // for bank 151.
                        jBoletoBean.setValorBoleto(String.valueOf(0.0D));
                        jBoletoBean.setDataVencimento(
                                new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                        jBoletoBean.setAgencia(agenciaNovoNossoNumero);
                        jBoletoBean.setDvAgencia(dvagenciaNovoNossoNumero);
                        jBoletoBean.setContaCorrente(contacorrenteNovoNossoNumero);
                        jBoletoBean.setDvContaCorrente(dvContaNovoNossoNumero);

                        nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
                        jBoletoBean.setNossoNumero(nossoNumero);

                        // Validation runs before getInformacaoBanco, and its result is appended to
                        // the 7-digit sequence, then padded to 10.
                        validaDadosBoleto(jBoletoBean, codigoBanco);

                        nossoNumero = nossoNumero + jBoletoBean.getInformacaoBanco();
                        nossoNumero = strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO"));
                        break;
                    case 237:
                        // Carteira 19 with a convenio uses the account's 4-digit CONVENIO in place
                        // of the agency. Both forms give 2+4+7 = 13 characters plus the check
                        // digit, and the final step keeps the last 12.
                        if ((carteira == 19) && (convenio > 0) && contaBradescoUsaConvenio((int) contaBancaria)) {
                            int convenioConta = contaBancariaVO.asInt("CONVENIO");

                            nossoNumero = strZero(Integer.valueOf(carteira), 2, descrCampos.get("CARTEIRA"))
                                    + strZero(Integer.valueOf(convenioConta), 4, descrCampos.get("CONVENIO"))
                                    + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
                        } else {
                            String agenciaBradesco = contaBancariaVO.asString("CODAGE");

                            agenciaBradesco = formatAgenciaConta(agenciaBradesco, 5);
                            nossoNumero = strZero(Integer.valueOf(carteira), 2, descrCampos.get("CARTEIRA"))
                                    + agenciaBradesco.substring(0, 4)
                                    + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
                        }
                        dvNossoNumero = String.valueOf(jBoletoBean.getModulo11_Bradesco(nossoNumero));
                        nossoNumero = nossoNumero + dvNossoNumero;
                        break;
                    case 341:
                        String codigo = "";
                        nossoNumero = strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));

                        String carteiraCom3Digitos = strZero(Integer.valueOf(carteira), 3,
                                descrCampos.get("CARTEIRA"));

                        if ((carteira == 126) || (carteira == 131) || (carteira == 146) || (carteira == 150)
                                || (carteira == 168)) {
                            codigo = "000000000";

                            codigo = codigo + carteiraCom3Digitos + nossoNumero;
                        } else {
                            String agenciaItau = contaBancariaVO.asString("CODAGE");
                            String ContaCorrenteItau = contaBancariaVO.asString("CODCTABCO");

                            ContaCorrenteItau = formatAgenciaConta(ContaCorrenteItau, 6);
                            codigo = agenciaItau.substring(0, 4) + ContaCorrenteItau.substring(0, 5)
                                    + carteiraCom3Digitos + nossoNumero;
                        }

                        // The carteiras listed above give 9 zeros + 3 + 8 = 20 characters, and the
                        // others give 4 agency + 5 account + 3 + 8 = 20, so anything shorter means
                        // the account data are short.
                        if (codigo.length() < 20) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01413",
                                    new Exception(
                                            "Não foi possível gerar digito verificador para conta do Itaú. O código da agência deve possuir 3 digitos. Verifique o cadastro da conta."));
                        }
                        try {
                            dvNossoNumero = jBoletoBean.getDv_Itau(codigo);
                        } catch (NumberFormatException e) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01414",
                                    new Exception(
                                            "Não foi possível gerar digito verificador para conta do Itaú. Verifique o cadastro da conta."));
                        }
                        // The result is 3 carteira digits + 8 sequence digits + check digit = 12
                        // characters.
                        nossoNumero = carteiraCom3Digitos + nossoNumero + dvNossoNumero;
                        break;
                    case 353:
                        if (carteira < 0) {
                            isCarteiraNegativa = true;
                            carteira = Math.abs(carteira);
                        }
                        // Carteiras from 10 upward, except 101 and 102, get a 6-digit sequence
                        // whose check digit covers 3 agency digits, 6 account digits and the
                        // sequence. The rest get 12 digits plus getModulo11_dv2.
                        if ((carteira >= 10) && (carteira != 101) && (carteira != 102)) {
                            String agenciaSantander = contaBancariaVO.asString("CODAGE");
                            agenciaSantander = formatAgenciaConta(agenciaSantander, 4).substring(0, 3);
                            String contaBcoSantander = contaBancariaVO.asString("CODCTABCO");
                            contaBcoSantander = strZero(contaBcoSantander, 8, descrCampos.get("CODCTABCO"))
                                    .substring(0, 6);
                            nossoNumero = strZero(proxCodRemessa, 6, false, descrCampos.get("NOSSONUMERO"));
                            String calDig = agenciaSantander + contaBcoSantander + nossoNumero;
                            nossoNumero = nossoNumero + jBoletoBean.getModulo11_Santander(calDig);
                        } else {
                            nossoNumero = strZero(proxCodRemessa, 12, false, descrCampos.get("NOSSONUMERO"));
                            aceitaDigZero = (carteira == 101);
                            nossoNumero = nossoNumero
                                    + jBoletoBean.getModulo11_dv2(String.valueOf(nossoNumero), 9, isCarteiraNegativa,
                                            aceitaDigZero);
                        }
                        break;
                    case 356:
                        nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
                        break;
                    case 399:
                        // The contra-apresentação case is tested before any carteira, so it wins
                        // for every carteira.
                        if (infoBoleto.isContraApresentacao()) {
                            nossoNumero = strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getDv_Hsbc(nossoNumero, String.valueOf(convenio), "000000", 5);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        } else if (carteira == 8804) {
                            nossoNumero = strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
                            String dataVenc = new SimpleDateFormat("ddMMyy").format(finVO.asTimestamp("DTVENC"));
                            // With isCalcularPelaNatureza, a fixed value replaces the due date in
                            // the HSBC check digit. Otherwise finVO must supply DTVENC.
                            if (infoBoleto.isCalcularPelaNatureza()) {
                                dataVenc = "301299";
                            }
                            dvNossoNumero = jBoletoBean.getDv_Hsbc(nossoNumero, String.valueOf(convenio), dataVenc, 4);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        } else if (carteira == 8805) {
                            nossoNumero = strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getDv_Hsbc(nossoNumero, String.valueOf(convenio), "301299", 5);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        } else {
                            nossoNumero = strZero(Long.valueOf(convenio), 5,
                                    descrCampos.get("NUFIN")) + strZero(proxCodRemessa, 5, false,
                                            descrCampos.get("NOSSONUMERO"));
                            dvNossoNumero = jBoletoBean.getDv_Bamerindus(nossoNumero);
                            nossoNumero = nossoNumero + dvNossoNumero;
                        }
                        break;
                    case 409:
                        // -20 is the only negative carteira handled here. It sets the flag and
                        // continues as carteira 20.
                        if (carteira == -20) {
                            isCarteiraNegativa = true;
                            carteira = 20;
                        }
                        if (carteira == 20) {
                            jBoletoBean.setNossoNumero(
                                    strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO")));
                            nossoNumero = jBoletoBean.getNossoNumero()
                                    + jBoletoBean.getModulo11_dv2("0" + String.valueOf(jBoletoBean.getNossoNumero()),
                                            9, isCarteiraNegativa);
                            jBoletoBean.setNossoNumero(nossoNumero);
                        } else if (carteira == 6) {
                            nossoNumero = strZero(Long.valueOf(convenio), 1, descrCampos.get("NUFIN"))
                                    + strZero(proxCodRemessa, 9, false, descrCampos.get("NOSSONUMERO"));
                            jBoletoBean.setNossoNumero(nossoNumero);
                            String dv = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()),
                                    false);
                            // The second check digit is computed over "1", the number and the
                            // first digit. The final form is number + dv + dv2.
                            jBoletoBean.setNossoNumero("1" + nossoNumero + dv);
                            String dv2 = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()),
                                    false);
                            nossoNumero = nossoNumero + dv + dv2;
                        } else {
                            nossoNumero = strZero(Long.valueOf(convenio), 6, descrCampos.get("NUFIN"))
                                    + strZero(proxCodRemessa, 4, false, descrCampos.get("NOSSONUMERO"));
                            jBoletoBean.setNossoNumero(nossoNumero);
                            String dv = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()),
                                    true);
                            jBoletoBean.setNossoNumero("1" + nossoNumero + dv);
                            String dv2 = jBoletoBean.getModulo11_Unibanco(String.valueOf(jBoletoBean.getNossoNumero()),
                                    true);
                            nossoNumero = nossoNumero + dv + dv2;
                        }
                        break;
                    case 422:
                        nossoNumero = strZero(proxCodRemessa, 8, false, descrCampos.get("NOSSONUMERO"));
                        nossoNumero = nossoNumero + jBoletoBean.getModulo11_dv2(nossoNumero, 9, false);

                        // DIGSAFRA is computed from the current two-digit year. It is stored on
                        // the financial row and copied into finVO so that callers holding finVO
                        // see it too, and finVO must not be null here.
                        if ((carteira == 9)
                                || usarCalcDigitoDoBradesco(BigDecimal.valueOf(infoBoleto.getCodParc()),
                                        BigDecimal.valueOf(contaBancaria))) {
                            PersistentLocalEntity persistentFinanceiro = dwfEntityFacade
                                    .findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
                            DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
                            // Calcular dígito Safra
                            SimpleDateFormat sdf = new SimpleDateFormat("yy");
                            String digSafra = jBoletoBean.getModulo11_Bradesco("09"
                                    + sdf.format(new Timestamp(System.currentTimeMillis())) + nossoNumero);
                            financeiroVO.setProperty("DIGSAFRA", digSafra);
                            persistentFinanceiro.setValueObject((EntityVO) financeiroVO);

                            finVO.setProperty("DIGSAFRA", digSafra);
                        }
                        break;
                    case 707:
                        // Calcular dígito verificador do nosso numero (DvNossoNumero)
                        // Consulta a agência para compor o cálculo
                        String agenciaDaggf = contaBancariaVO.asString("CODAGE");
                        agenciaDaggf = formatAgenciaConta(agenciaDaggf, 4);

                        String strCarteira = strZero(Integer.valueOf(carteira), 3, descrCampos.get("CARTEIRA"));
                        nossoNumero = strZero(proxCodRemessa, 10, false, descrCampos.get("NOSSONUMERO"));
                        String composicaoCaculaDvNossoNumero = agenciaDaggf + strCarteira + nossoNumero;
                        String multiplicadores = "21212121212121212";
                        int an = 0;
                        Integer coeficienteA;
                        Integer coeficienteB;
                        Integer produtoMultiplicacao;
                        String resultados = "";

                        // FOR 1 - Multiplicar cada número da cadeia de caracteres de "composicaoCaculaDvNossoNumero" por "multiplicadores"
                        for (char letra : composicaoCaculaDvNossoNumero.toCharArray()) {
                            // Verifica os número para realizar o calculo
                            coeficienteA = Integer.parseInt(String.valueOf(letra));
                            coeficienteB = Integer.parseInt(String.valueOf(multiplicadores.charAt(an)));
                            produtoMultiplicacao = coeficienteA * coeficienteB;
                            // Concatena os resultados
                            resultados = resultados.concat(produtoMultiplicacao.toString());
                            an++;
                        }

                        // FOR 2 - Somar 1 a 1 os numeros com resultado em "resultados"
                        Integer somaNumeros = 0;

                        // Each product's digits are added separately, so a product of 14 counts as
                        // 1+4 = 5. Example: a digit sum of 47 leaves remainder 7, which gives a
                        // check digit of 3.
                        for (char numero : resultados.toCharArray()) {
                            somaNumeros = somaNumeros + Integer.parseInt(String.valueOf(numero));
                        }

                        // Resto da divisão da soma "somaNumeros" por 10.
                        // O DV do nosso numero "DvNossoNumero" é 10 menos esse resto.
                        Integer restoDivisao = somaNumeros % 10;
                        Integer intDvNossoNumero = 10 - restoDivisao;
                        String dvNossoNumer = intDvNossoNumero.toString();

                        // Consulta a agência para mostrar no nosso numero
                        agenciaDaggf = contaBancariaVO.asString("CODAGE");
                        // The agency is re-read and padded to 5 here for display. The check digit
                        // above was computed with the 4-character form.
                        agenciaDaggf = formatAgenciaConta(agenciaDaggf, 5);

                        // Escreve o nosso número completo com agência, carteira e "DvNossoNumero" no fim
                        nossoNumero = agenciaDaggf + strCarteira + nossoNumero + dvNossoNumer;
                        break;
                    case 745:
                        nossoNumero = strZero(proxCodRemessa, 11, false, descrCampos.get("NOSSONUMERO"));
                        dvNossoNumero = jBoletoBean.getModulo11_Citibank(nossoNumero);
                        nossoNumero = nossoNumero + dvNossoNumero;
                        break;
                    case 748:
                        // A convenio of 0 is replaced by 7 before it is padded into the code.
                        if (convenio == 0) {
                            convenio = 7L;
                        }
                        // The two-digit current year is part of the number, so the same sequence
                        // gives a different nosso número in another year.
                        String anoAtual = new SimpleDateFormat("yy")
                                .format(Long.valueOf(System.currentTimeMillis()));

                        String agenciaSicred = contaBancariaVO.asString("CODAGE");
                        String contaBcoSicred = contaBancariaVO.asString("CODCTABCO");
                        StringBuilder strCodigoSicredi = new StringBuilder(strZero(agenciaSicred, 4, descrCampos.get("CODAGE")));
                        strCodigoSicredi.append(strZero(Long.valueOf(convenio), 2, descrCampos.get("NUFIN")));
                        strCodigoSicredi.append(strZero(contaBcoSicred, 5, descrCampos.get("CODCTABCO")));
                        strCodigoSicredi.append(anoAtual);
                        strCodigoSicredi.append("2");
                        strCodigoSicredi.append(strZero(proxCodRemessa, 5, false, descrCampos.get("NOSSONUMERO")));

                        // The code is 4 agency + 2 convenio + 5 account + 2 year + "2" + 5
                        // sequence = 19 characters, and the check digit covers all of them.
                        strCodigo = strCodigoSicredi.toString();
                        dvNossoNumero = jBoletoBean.getModulo11BanSicredi(strCodigo);
                        // Only the last 8 characters (year, "2" and the 5-digit sequence) plus the
                        // check digit form the nosso número.
                        nossoNumero = strCodigo.substring(strCodigo.length() - 8, strCodigo.length()) + dvNossoNumero;
                        break;
                    case 756:
                        String agencia756 = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CODAGE"));
                        // An agency longer than 4 characters or containing '-' is cut to the first
                        // 4 characters of its 5-character formatted form.
                        if (agencia756.length() > 4 || agencia756.contains("-")) {
                            agencia756 = formatAgenciaConta(agencia756, 5).substring(0, 4);
                        }
                        // The code is 4 agency + 10 convenio + 7 sequence = 21 characters, but
                        // only the 7-digit sequence and its check digit are kept.
                        strCodigo = strZero(agencia756, 4, descrCampos.get("CODAGE"));
                        strCodigo = strCodigo + strZero(Long.valueOf(convenio), 10, descrCampos.get("NUFIN"));
                        strCodigo = strCodigo + strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO"));
                        dvNossoNumero = jBoletoBean.getModulo11_Bancoob(strCodigo);
                        nossoNumero = strZero(proxCodRemessa, 7, false, descrCampos.get("NOSSONUMERO")) + dvNossoNumero;
                        break;
                    default:
                        // Banks without a branch here are rejected rather than given an
                        // unformatted number.
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05634", new Exception(
                                "Calculo de nosso número não implementado para o banco '" + codigoBanco + "'. Conta bancária: " + contaBancariaVO.asInt("CODCTABCOINT")));
                }
            }
        }

        // Esse if é para pegar somente 12 digitos da direita para a esquerda.
        if (nossoNumero.length() >= 12) {
            // The bank branches can build more than 12 characters, and this keeps the rightmost
            // 12. For example, bank 1 carteira 1621 builds 8 convenio digits plus 9 sequence
            // digits, which is 17, so only the last 3 convenio digits survive. Bank 707 builds
            // 5+3+10+1 = 19, so the agency and the first two carteira digits are dropped.
            nossoNumero = nossoNumero.substring(nossoNumero.length() - 12, nossoNumero.length());
        }

        // When a print queue was given, this is the queue's account, not the one that came in
        // infoBoleto.
        boleto.setCodContaUtilizada(new BigDecimal(contaBancaria));
        boleto.setNossoNumero(nossoNumero);
        // The return value is the remittance sequence. The formatted nosso número reaches the
        // caller only through boleto.
        return proxCodRemessa;
    }

}
