package br.com.meldaria.modelcore.comercial;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;
import org.jboleto.JBoletoBean;

public class BoletoHelper {
    /**
     * Field descriptions keyed by column name, passed to strZero alongside each padded field.
     */
    private static Map<String, String> descrCampos = initializeDescrCampos();

    /**
     * Result holder. calcularLinDigitavelCodBarra sets only the bar code and the digitable line.
     */
    public static class Boleto {
        private java.lang.String codBarra;

        private java.lang.String linhaDigitavel;

        private java.lang.String nossoNumero;

        private java.math.BigDecimal codContaUtilizada;

        public java.lang.String getNossoNumero() {
            return nossoNumero;
        }

        public void setNossoNumero(final java.lang.String aNossoNumero) {
            nossoNumero = aNossoNumero;
        }

        public java.lang.String getCodBarra() {
            return codBarra;
        }

        public void setCodBarra(final java.lang.String aCodBarra) {
            codBarra = aCodBarra;
        }

        public java.lang.String getLinhaDigitavel() {
            return linhaDigitavel;
        }

        public void setLinhaDigitavel(final java.lang.String aLinhaDigitavel) {
            linhaDigitavel = aLinhaDigitavel;
        }

        public java.math.BigDecimal getCodContaUtilizada() {
            return codContaUtilizada;
        }

        public void setCodContaUtilizada(final java.math.BigDecimal aCodContaNossoNumero) {
            codContaUtilizada = aCodContaNossoNumero;
        }

    }

    /**
     * Fills the given Boleto with the bar code and digitable line for the title in infoBoleto.
     * CODBCO selects the per-bank field layout, and any bank without a case throws. Cashier-type
     * accounts are rejected before any field is set.
     */
    public static BoletoHelper.Boleto calcularLinDigitavelCodBarra(InfoBoleto infoBoleto, BoletoHelper.Boleto boleto) throws Exception {

        DynamicVO contaBancariaVO = infoBoleto.getContaBancariaVO();
        DynamicVO finVO = infoBoleto.getFinVO();

        int codigoParceiro = infoBoleto.getCodParc();

        double curValorBoleto = 0.0;

        // With no total supplied, the value is the sum of the duplicates of this NUFIN, or zero if
        // there are none. The session is opened only for that read and is closed in finally, even
        // when the query fails.
        if (infoBoleto.getVlrTotBoleto() == null) {
            JdbcWrapper jdbc = null;

            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();

                curValorBoleto = BigDecimalUtil.getValueOrZero(getTotDupl(jdbc.getConnection(), finVO.asBigDecimal("NUFIN")))
                    .doubleValue();
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }

            // The parameter is unboxed straight to boolean, so it must hold a Boolean; a null
            // value fails here with NullPointerException.
            boolean usaMeldariaCivil = (boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");

            // The exchange variation is subtracted only from the computed total. A total passed in
            // through InfoBoleto is used as given.
            if (!usaMeldariaCivil) {
                curValorBoleto -= finVO.asDouble("VLRVARCAMBIAL");
            }
        } else {
            curValorBoleto = infoBoleto.getVlrTotBoleto().doubleValue();
        }

        String classe = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CLASSE"));
        // Dashes are removed so that padding and cutting count only the remaining characters.
        // Cases that read CODAGE or CODCTABCO again from contaBancariaVO get the raw value, dashes
        // included.
        String nossoNumero = StringUtils.getNullAsEmpty(finVO.asString("NOSSONUM")).replaceAll("-", "");
        String codigoAgencia = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CODAGE")).replaceAll("-", "");
        String contaBanco = StringUtils.getNullAsEmpty(contaBancariaVO.asString("CODCTABCO")).replaceAll("-", "");
        long convenio = infoBoleto.getConvenio(0);

        int carteira = contaBancariaVO.asInt("CARTEIRA");

        // This is a substring test on "X-Z", so CLASSE "X" or "Z" is rejected. A null CLASSE
        // becomes "", and "X-Z".indexOf("") is 0, so an account with no CLASSE is rejected as
        // well.
        if ("X-Z".indexOf(classe) > -1) {
            throw new Exception("Não é possível geração de boleto para contas do tipo \n" + "Caixa-Tesouraria ou Caixa-PDV");
        }

        JBoletoBean jBoletoBean = new JBoletoBean();

        int codigoBanco = contaBancariaVO.asInt("CODBCO");

        // When the account has its own line configuration, the per-bank switch and
        // validaDadosBoleto are bypassed.
        if ("S".equals(contaBancariaVO.asString("LINHADIGATIVO"))) {
            linhaDigitavelConfigurada(nossoNumero, jBoletoBean, curValorBoleto, contaBancariaVO, finVO.asTimestamp("DTVENC"));
        } else {
            switch (codigoBanco) {
                case 1:// ====== BANCO DO BRASIL S A - 001
                    // Any X in the account, upper or lower case, becomes 0 before padding to 9.
                    contaBanco = BoletoHelper.strZero(StringUtils.replaceString(contaBanco.toUpperCase(), "X", "0"), 9, descrCampos.get("CODCTABCO"));

                    int modalidadeCta = contaBancariaVO.asBigDecimalOrZero("MODALIDADE").intValue();

                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    // Drops the last character of the agency before formatting it to 4. An empty
                    // CODAGE makes substring throw.
                    jBoletoBean.setAgencia(BoletoHelper.formatAgenciaConta(codigoAgencia.substring(0, codigoAgencia.length() - 1), 4));
                    jBoletoBean.setContaCorrente(formatAgenciaConta(contaBanco, 8));

                    // Carteira 1835 is encoded as carteira 18 with a 7-position convenio.
                    if (carteira == 1835) {
                        jBoletoBean.setTipoCampoLivre(1);
                        jBoletoBean.setCarteira(strZero(String.valueOf(18), 2, descrCampos.get("CARTEIRA")));
                        jBoletoBean.setNumConvenio(StringUtils.padl(contaBancariaVO.asLong("CONVENIO"), 7));
                        // NossoNumero is either cut to its first 10 characters or padded to 10.
                        jBoletoBean.setNossoNumero(nossoNumero.length() >= 10 ? nossoNumero.substring(0, 10)
                            : strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO")));
                    } else if ((contaBancariaVO.asInt("CONVENIO") > 999999) && in(carteira, 17, 18, 12, 19)) {
                        // A convenio above 999999 has at least 7 digits, and that, together with
                        // the listed carteiras, selects this layout.
                        jBoletoBean.setTipoCampoLivre(1);
                        jBoletoBean.setCarteira(BoletoHelper.strZero(String.valueOf(carteira), 2, descrCampos.get("CARTEIRA")));
                        jBoletoBean.setNumConvenio(StringUtils.padl(contaBancariaVO.asLong("CONVENIO"), 7));
                        jBoletoBean.setNossoNumero(nossoNumero.length() >= 10 ? nossoNumero.substring(0, 10)
                            : BoletoHelper.strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO")));

                    } else if (BoletoHelper.in(carteira, 1621, 1821)) {
                        // Both 1621 and 1821 are encoded as carteira 21 with a 6-position
                        // convenio.
                        jBoletoBean.setTipoCampoLivre(2);
                        jBoletoBean.setCarteira(BoletoHelper.strZero(String.valueOf(21), 2, descrCampos.get("CARTEIRA")));
                        jBoletoBean.setNumConvenio(StringUtils.padl(contaBancariaVO.asLong("CONVENIO"), 6));
                        // The client code is the first 5 characters of the partner code after it
                        // is padded to 8.
                        jBoletoBean.setCodCliente(BoletoHelper.strZero(codigoParceiro, 8, descrCampos.get("CODPARC")).substring(0, 5));
                        jBoletoBean.setNossoNumero(nossoNumero);
                    } else if (BoletoHelper.in(carteira, 16, 18) && (modalidadeCta == 21)) {
                        jBoletoBean.setTipoCampoLivre(4);

                        jBoletoBean.setNumConvenio(String.valueOf(convenio));
                        jBoletoBean.setCarteira(BoletoHelper.strZero(String.valueOf(carteira), 2, descrCampos.get("CARTEIRA")));
                        // Here NossoNumero is the convenio digits followed by NOSSONUM.
                        jBoletoBean.setNossoNumero(String.valueOf(StringUtils.getNullAsEmpty(convenio)) + nossoNumero);
                    } else {

                        jBoletoBean.setTipoCampoLivre(3);
                        jBoletoBean.setCarteira(BoletoHelper.strZero(String.valueOf(carteira), 2, descrCampos.get("CARTEIRA")));
                        jBoletoBean.setNossoNumero(nossoNumero.length() >= 11 ? nossoNumero.substring(0, 11)
                            : BoletoHelper.strZero(nossoNumero, 11, descrCampos.get("NOSSONUMERO")));
                    }

                    break;

                case 21: // BANCO BANESTES - 021

                    jBoletoBean.setAgencia(codigoAgencia);
                    jBoletoBean.setContaCorrente(BoletoHelper.strZero(contaBanco, 11, descrCampos.get("CODCTABCO")));

                    // An account with no CARTEIRA stored is treated as carteira 2.
                    if (contaBancariaVO.getProperty("CARTEIRA") == null)
                        carteira = 2;

                    // Negative carteira values are written as their absolute value; the same
                    // applies to the other Math.abs calls below.
                    jBoletoBean.setCarteira(BoletoHelper.strZero(Math.abs(carteira), 1, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setNossoNumero(BoletoHelper.strZero(nossoNumero, 10, descrCampos.get("NOSSONUMERO")));
                    jBoletoBean.setNumConvenio(String.valueOf(convenio));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 33: //// BANCO SANTANDER S A - 033
                    jBoletoBean.setAgencia(codigoAgencia);
                    jBoletoBean.setContaCorrente(contaBanco);
                    jBoletoBean.setCarteira(BoletoHelper.strZero(Math.abs(carteira), 3, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setCodCliente(BoletoHelper.strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
                    jBoletoBean.setIos("0");
                    jBoletoBean.setNossoNumero(BoletoHelper.strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

                    break;

                case 41:

                    jBoletoBean
                        .setAgencia(BoletoHelper.strZero(BoletoHelper.formatAgenciaConta(codigoAgencia, 4), 4, false, descrCampos.get("CODAGE")));
                    jBoletoBean.setNumConvenio(BoletoHelper.strZero(convenio, 7, false, descrCampos.get("CONVENIO")));

                    // The last two characters of NOSSONUM are dropped before padding to 8.
                    jBoletoBean.setNossoNumero(
                        BoletoHelper.strZero(StringUtils.left(nossoNumero, nossoNumero.length() - 2), 8, descrCampos.get("NOSSONUMERO")));
                    jBoletoBean.setContaCorrente(BoletoHelper.strZero(contaBanco, 8, false, descrCampos.get("CODCTABCO")));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));

                    break;
                case 70:// ====== BANCO DE BRASILIA - 070

                    jBoletoBean.setNossoNumero(nossoNumero);
                    jBoletoBean.setAgencia(codigoAgencia);
                    jBoletoBean.setContaCorrente(StringUtils.stringZero(contaBanco, 7));

                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setNumConvenio(String.valueOf(convenio));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

                    break;

                case 104:// ====== CAIXA ECONOMICA FEDERAL - 104
                    // Case 104 reads CODAGE and CODCTABCO straight from the account, dashes
                    // included.
                    String agencia = formatAgenciaConta(contaBancariaVO.asString("CODAGE"), 4);

                    String contaCed = contaBancariaVO.asString("CODCTABCO");
                    String contaCedDac = contaCed.substring(contaCed.length() - 1);
                    contaCed = formatAgenciaConta(contaBancariaVO.asString("CODCTABCO"), 8);

                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

                    if (carteira == 14) {

                        jBoletoBean.setNossoNumero(strZero(convenio, 7, descrCampos.get("NOSSONUMERO")));
                        jBoletoBean.setAgencia("0001");
                        jBoletoBean.setCodigoOperacao("0004");

                        if (nossoNumero.length() >= 10) {
                            // Keeps the last 10 characters, then drops the final one. For example,
                            // "123456789012" becomes "3456789012", then "345678901". A value
                            // shorter than 10 characters is used whole.
                            nossoNumero = nossoNumero.substring(nossoNumero.length() - 10, nossoNumero.length());
                            nossoNumero = nossoNumero.substring(0, 9);
                        }

                        // This reads back the NossoNumero and Agencia set just above, so those
                        // setters must run first. The field is the 9 characters followed by the
                        // digit getModulo11_Hsbc computes over convenio, agency, "0004" and those
                        // characters.
                        jBoletoBean.setCodigoFornecidoAgencia(nossoNumero + jBoletoBean
                            .getModulo11_Hsbc(jBoletoBean.getNossoNumero() + jBoletoBean.getAgencia() + "0004" + nossoNumero));
                    } else if (carteira == 24) {

                        // This branch uses the same layout as carteira 14, except for the fixed
                        // agency "0002".
                        jBoletoBean.setNossoNumero(strZero(convenio, 7, descrCampos.get("NOSSONUMERO")));
                        jBoletoBean.setAgencia("0002");
                        jBoletoBean.setCodigoOperacao("0004");

                        if (nossoNumero.length() >= 10) {
                            nossoNumero = nossoNumero.substring(nossoNumero.length() - 10, nossoNumero.length());
                        }

                        // Unlike carteira 14, this cut always runs. NOSSONUM therefore needs at
                        // least 9 characters, or substring throws StringIndexOutOfBoundsException.
                        nossoNumero = nossoNumero.substring(0, 9);

                        jBoletoBean.setCodigoFornecidoAgencia(nossoNumero + jBoletoBean
                            .getModulo11_Hsbc(jBoletoBean.getNossoNumero() + jBoletoBean.getAgencia() + "0004" + nossoNumero));
                    }

                    else if ((carteira == 80) || (carteira == 81) || (carteira == 82)) {
                        jBoletoBean.setNossoNumero(substring(nossoNumero, 10));
                        jBoletoBean.setAgencia(agencia);
                        jBoletoBean.setCodigoOperacao("870");
                        jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));
                        jBoletoBean.setCodigoFornecidoAgencia(strZero(convenio, 8, descrCampos.get("NOSSONUMERO")));
                    } else if ((carteira == 870) || (carteira == 872)) {
                        // This branch, like the one for 908, must stay ahead of the "carteira >
                        // 800" branch, which takes every other carteira above 800. Here the
                        // NossoNumero field holds the convenio, and NOSSONUM goes to the
                        // agency-supplied code.
                        jBoletoBean.setNossoNumero(strZero(convenio, 5, descrCampos.get("NOSSONUMERO")));
                        jBoletoBean.setAgencia(agencia);
                        // The operation code is the carteira followed by "00".
                        jBoletoBean.setCodigoOperacao(strZero(carteira, 3, descrCampos.get("CARTEIRA")) + "00");

                        if (nossoNumero.length() >= 11) {
                            nossoNumero = nossoNumero.substring(0, 11);
                        }

                        jBoletoBean.setCodigoFornecidoAgencia(nossoNumero);
                    } else if (carteira == 908) {
                        jBoletoBean.setNossoNumero(nossoNumero.substring(0, 10));
                        jBoletoBean.setAgencia(agencia);
                        jBoletoBean.setCodigoOperacao("870");
                        jBoletoBean.setCodigoFornecidoAgencia(strZero(convenio, 8, descrCampos.get("CONVENIO")));
                    } else if (carteira > 800) {
                        jBoletoBean.setNossoNumero(nossoNumero.substring(0, 10));
                        jBoletoBean.setAgencia(agencia);
                        jBoletoBean.setCodigoOperacao(strZero(convenio, 3, descrCampos.get("CONVENIO")));
                        contaCed = strZero(contaBancariaVO.asString("CODCTABCO"), 9, descrCampos.get("CODCTABCO"));
                        contaCed = contaCed.substring(0, 8);
                        jBoletoBean.setCodigoFornecidoAgencia(contaCed);
                    } else if (carteira == 12) {
                        // Checked before any field is set, so no slip is produced above this
                        // amount.
                        if (curValorBoleto > 9999999.99) {
                            throw new Exception("Valor nominal do documento não poderá exceder \n" + "R$ 9.999.999,99.");
                        }
                        jBoletoBean.setNossoNumero(nossoNumero.substring(0, 10));
                        jBoletoBean.setAgencia(agencia);
                        jBoletoBean.setCodigoOperacao("870");

                        String convenioSemDV = String.valueOf(convenio);
                        // Drops the last digit of the convenio, so 1234567 becomes "123456".
                        convenioSemDV = convenioSemDV.substring(0, convenioSemDV.length() - 1);

                        jBoletoBean.setCodigoFornecidoAgencia(strZero(convenioSemDV, 8, descrCampos.get("CONVENIO")));
                    } else {
                        jBoletoBean.setNossoNumero("1" + strZero(convenio, 6, descrCampos.get("NOSSONUMERO")));
                        jBoletoBean.setAgencia("9");
                        jBoletoBean.setCodigoOperacao("000000");
                        jBoletoBean.setCodigoFornecidoAgencia(nossoNumero);
                    }

                    break;

                case 151:// ===== BANCO NOSSA CAIXA S A - 151
                    int modalidade = getModalidade(contaBancariaVO.asInt("CARTEIRA"));
                    agencia = contaBancariaVO.asString("CODAGE");
                    String agenciaDac = agencia.substring(agencia.length() - 1);

                    // Pads to 5 and keeps the first 4, which leaves the check digit position out
                    // of the agency.
                    agencia = formatAgenciaConta(agencia, 5).substring(0, 4);
                    contaCed = contaBancariaVO.asString("CODCTABCO");
                    contaCedDac = contaCed.substring(contaCed.length() - 1);

                    contaCed = strZero(contaCed, 7, descrCampos.get("CODCTABCO")).substring(0, 6);
                    // The account field is the modality, then a literal "0", then the 6 account
                    // characters.
                    contaCed = modalidade + "0" + contaCed;

                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

                    jBoletoBean.setAgencia(agencia);
                    jBoletoBean.setDvAgencia(agenciaDac);

                    jBoletoBean.setContaCorrente(contaCed);
                    jBoletoBean.setDvContaCorrente(contaCedDac);

                    if (nossoNumero.length() >= 8) {
                        // Takes the last 8 characters minus the final one, so "1234567890" gives
                        // "3456789". Values shorter than 8 characters are used unchanged.
                        nossoNumero = nossoNumero.substring(nossoNumero.length() - 8, nossoNumero.length() - 1);
                    }

                    jBoletoBean.setNossoNumero(nossoNumero);

                    break;

                case 237:// ===== BRADESCO - 237

                    agenciaDac = codigoAgencia.substring(codigoAgencia.length() - 1);
                    jBoletoBean.setDvAgencia(agenciaDac);
                    agencia = formatAgenciaConta(codigoAgencia, 5);
                    jBoletoBean.setAgencia(agencia.substring(0, 4));
                    contaCedDac = contaBanco.substring(contaBanco.length() - 1);
                    jBoletoBean.setDvContaCorrente(contaCedDac);
                    contaCed = formatAgenciaConta(contaBanco, 8);
                    jBoletoBean.setContaCorrente(contaCed.substring(0, 7));
                    jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setNossoNumero(substring(nossoNumero, 11));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 341://// ====== BANCO ITAU S/A - 341

                    // In this case agenciaDac holds the whole agency code, not just its last
                    // character.
                    agenciaDac = contaBancariaVO.asString("CODAGE");
                    agencia = formatAgenciaConta(agenciaDac, 4);

                    // Integer.valueOf drops leading zeros, so "0012345" becomes "12345". It throws
                    // NumberFormatException for anything non-numeric, including a dash, because no
                    // dashes are removed from this raw value.
                    contaCed = Integer.valueOf(contaBancariaVO.asString("CODCTABCO")).toString();
                    contaCedDac = contaCed.substring(contaCed.length() - 1);

                    contaCed = formatAgenciaConta(contaCed, 6);

                    jBoletoBean.setAgencia(agencia);
                    jBoletoBean.setDvContaCorrente(contaCedDac);
                    jBoletoBean.setContaCorrente(contaCed);

                    jBoletoBean.setNossoNumero(nossoNumero);
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 353:// ====== SANTANDER - 353

                    jBoletoBean.setCarteira(BoletoHelper.strZero(Math.abs(carteira), 3, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setCodCliente(BoletoHelper.strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
                    jBoletoBean.setIos("0");
                    jBoletoBean.setNossoNumero(BoletoHelper.strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 356:// === BANCO REAL S.A - 356
                    agenciaDac = contaBancariaVO.asString("CODAGE");
                    agencia = formatAgenciaConta(agenciaDac, 4);

                    contaCed = contaBancariaVO.asString("CODCTABCO");
                    contaCedDac = contaCed.substring(contaCed.length() - 1);
                    contaCed = formatAgenciaConta(contaBancariaVO.asString("CODCTABCO"), 7);

                    jBoletoBean.setAgencia(agencia);
                    jBoletoBean.setContaCorrente(contaCed);
                    jBoletoBean.setDvContaCorrente(contaCedDac);

                    jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setNossoNumero(nossoNumero);

                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 409: // ===== BANCO UNIBANCO - 409
                    agenciaDac = contaBancariaVO.asString("CODAGE");
                    agencia = formatAgenciaConta(agenciaDac, 5);

                    contaCed = contaBancariaVO.asString("CODCTABCO");
                    contaCedDac = contaCed.substring(contaCed.length() - 1);
                    contaCed = formatAgenciaConta(contaBancariaVO.asString("CODCTABCO"), 7);

                    jBoletoBean.setAgencia(agencia);
                    jBoletoBean.setContaCorrente(contaCed);
                    jBoletoBean.setDvContaCorrente(contaCedDac);

                    jBoletoBean.setCarteira(strZero(carteira, 2, descrCampos.get("CARTEIRA")));

                    if ((carteira == 20) || (carteira == -20)) {
                        jBoletoBean.setTipoCampoLivre(1);
                        jBoletoBean.setNossoNumero(nossoNumero);
                        jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
                        jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                        jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    } else {
                        jBoletoBean.setTipoCampoLivre(2);
                        jBoletoBean.setNossoNumero(nossoNumero);
                        jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                        // In this layout the client code field holds the due date formatted as
                        // yyMMdd.
                        jBoletoBean.setCodCliente(new SimpleDateFormat("yyMMdd").format(finVO.asTimestamp("DTVENC")));
                        jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

                    }

                    break;

                case 707:
                    jBoletoBean.setAgencia(StringUtils.stringZero(codigoAgencia, 5).substring(0, 4));
                    jBoletoBean.setCarteira(StringUtils.stringZero(carteira, 2));
                    jBoletoBean.setNossoNumero(StringUtils.left(nossoNumero, 11));
                    jBoletoBean.setContaCorrente(StringUtils.left(StringUtils.stringZero(contaBanco, 8), 7));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 399: // ==== HSBC BANK BRASIL S.A - 399
                    if (infoBoleto.isContraApresentacao()) {
                        // Contra-apresentação is accepted only for carteira 1; any other carteira
                        // throws.
                        if (contaBancariaVO.asInt("CARTEIRA") != 1)
                            throw new Exception(
                                "Carteira [ " + contaBancariaVO.asInt("CARTEIRA") + " ] não implementada para contra apresentação." +
                                    " Carteira esperada: 1");
                        // Contra-apresentação slips carry no value and no due date.
                        jBoletoBean.setValorBoleto("0");
                        jBoletoBean.setDataVencimento("");
                        jBoletoBean.setTipoCampoLivre(4);
                        // Drops the last three characters, so NOSSONUM needs at least 3 or
                        // substring throws.
                        nossoNumero = nossoNumero.substring(0, nossoNumero.length() - 3);
                        jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
                        jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
                    } else {
                        jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                        jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                        if (contaBancariaVO.asInt("CARTEIRA") == 8804) {
                            jBoletoBean.setTipoCampoLivre(1);
                            nossoNumero = nossoNumero.substring(0, nossoNumero.length() - 3);
                            jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
                            jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
                        } else if (contaBancariaVO.asInt("CARTEIRA") == 8805) {
                            nossoNumero = nossoNumero.substring(0, nossoNumero.length() - 3);
                            jBoletoBean.setTipoCampoLivre(2);
                            jBoletoBean.setNossoNumero(strZero(nossoNumero, 13, descrCampos.get("NOSSONUMERO")));
                            jBoletoBean.setCodCliente(strZero(convenio, 7, descrCampos.get("CODCLIENTE")));
                            jBoletoBean.setNumConvenio(strZero(convenio, 7, descrCampos.get("CONVENIO")));
                        } else {
                            agencia = formatAgenciaConta(contaBancariaVO.asString("CODAGE"), 4);
                            jBoletoBean.setTipoCampoLivre(3);
                            jBoletoBean.setAgencia(agencia);
                            jBoletoBean.setContaCorrente(strZero(contaBanco, 7, descrCampos.get("CODCTABCO")));
                            jBoletoBean.setNossoNumero(nossoNumero);
                        }
                    }
                    break;

                case 422:// ===== SAFRA - 422

                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    // Carteira 9, or a partner and internal account pair flagged by
                    // usarCalcDigitoDoBradesco, is issued in the Bradesco layout with carteira
                    // "09".
                    if ((carteira == 9) || (usarCalcDigitoDoBradesco(BigDecimal.valueOf((long) codigoParceiro),
                        contaBancariaVO.asBigDecimal("CODCTABCOINT")))) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yy");

                        // The beneficiary agency and account are used only when both are non-zero;
                        // otherwise fixed values are written.
                        if ((contaBancariaVO.asInt("CODAGEBENEF") != 0) && (contaBancariaVO.asInt("CODCTABENEF") != 0)) {
                            jBoletoBean
                                .setAgencia(strZero(contaBancariaVO.asInt("CODAGEBENEF"), 4, descrCampos.get("CODAGEBENEF")));
                            jBoletoBean.setCarteira("09");
                            // The first two digits come from the current clock year, not the due
                            // date. The same title generated in a different year therefore gets a
                            // different NossoNumero.
                            jBoletoBean.setNossoNumero(sdf.format(new Timestamp(System.currentTimeMillis())) + substring(nossoNumero, 9));
                            jBoletoBean.setContaCorrente(
                                strZero(contaBancariaVO.asInt("CODCTABENEF"), 7, descrCampos.get("CODCTABENEF")));
                        } else {
                            jBoletoBean.setAgencia("3114");
                            jBoletoBean.setCarteira("09");
                            jBoletoBean.setNossoNumero(sdf.format(new Timestamp(System.currentTimeMillis())) + substring(nossoNumero, 9));
                            jBoletoBean.setContaCorrente("0176300");
                        }

                        // From here on the slip is treated as Bradesco, and validaDadosBoleto
                        // below receives 237, not 422.
                        codigoBanco = 237;
                    } else if (carteira == 6) {
                        // For carteira 6 the agency slot carries the convenio and the account is
                        // all zeros.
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

                    break;

                case 745:

                    jBoletoBean.setAgencia(codigoAgencia);
                    jBoletoBean.setContaCorrente(contaBanco);
                    jBoletoBean.setCarteira(BoletoHelper.strZero(Math.abs(carteira), 3, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setNossoNumero(BoletoHelper.strZero(nossoNumero, 12, descrCampos.get("NOSSONUMERO")));
                    jBoletoBean.setNumConvenio(BoletoHelper.strZero(convenio, 9, descrCampos.get("CONVENIO")));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 85:

                    // Uses the remittance number when it is positive; otherwise it takes the last
                    // 4 characters of NOSSONUM, which then needs at least 4.
                    String proxCodRemessa = (infoBoleto.getNumRemessa() > 0) ? String.valueOf(infoBoleto.getNumRemessa())
                        : nossoNumero.substring(nossoNumero.length() - 4, nossoNumero.length());

                    // NossoNumero becomes the 8-position account followed by the 9-position
                    // remittance code, 17 positions in all.
                    nossoNumero = strZero(contaBanco, 8, descrCampos.get("CODCTABCO"))
                        + strZero(proxCodRemessa, 9, descrCampos.get("NOSSONUMERO"));

                    jBoletoBean.setContaCorrente(strZero(contaBanco, 8, descrCampos.get("CODCTABCO")));
                    jBoletoBean.setCarteira(strZero(Math.abs(carteira), 2, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setNossoNumero(strZero(nossoNumero, 17, descrCampos.get("NOSSONUMERO")));
                    jBoletoBean.setNumConvenio(strZero(convenio, 6, descrCampos.get("CONVENIO")));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));

                    break;

                case 748:// ======   SICREDI - 748                   

                    agencia = contaBancariaVO.asString("CODAGE");
                    contaCed = contaBancariaVO.asString("CODCTABCO");

                    // A convenio of 0 is replaced by 7.
                    if (convenio == 0)
                        convenio = 7;

                    // Carteira 1 selects campo livre type 1, and every other carteira selects type
                    // 3.
                    if (carteira == 1) {
                        jBoletoBean.setTipoCampoLivre(1);
                    } else {
                        jBoletoBean.setTipoCampoLivre(3);
                    }

                    String strConvenio = String.valueOf(convenio);

                    jBoletoBean.setCarteira(String.valueOf(carteira));
                    // Only the first 9 characters are used, so NOSSONUM needs at least 9.
                    jBoletoBean.setNossoNumero(nossoNumero.substring(0, 9));
                    jBoletoBean.setAgencia(strZero(agencia, 4, descrCampos.get("CODAGE")));
                    jBoletoBean.setNumConvenio(strZero(strConvenio, 2, descrCampos.get("NUFIN")));
                    jBoletoBean.setContaCorrente(strZero(contaCed, 5, descrCampos.get("CODCTABCO")));

                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));
                    break;

                case 756:// ======   SICOOB - 756

                    String nroParcelas = finVO.asString("DESDOBRAMENTO");

                    // Without a DESDOBRAMENTO, the installment number defaults to "001".
                    if (StringUtils.isEmpty(nroParcelas)) {
                        jBoletoBean.setNroParcelas("001");
                    } else {
                        jBoletoBean.setNroParcelas(nroParcelas);
                    }

                    if ((codigoAgencia.length() > 4) || (codigoAgencia.contains("-"))) {
                        // An agency longer than 4 characters is padded to 5 and cut to its first
                        // 4.
                        codigoAgencia = formatAgenciaConta(codigoAgencia, 5).substring(0, 4);
                    }

                    jBoletoBean.setAgencia(strZero(codigoAgencia, 4, descrCampos.get("CODAGE")));
                    jBoletoBean.setContaCorrente(contaBanco);
                    jBoletoBean.setCarteira(strZero(Math.abs(carteira), 1, descrCampos.get("CARTEIRA")));
                    jBoletoBean.setNossoNumero(nossoNumero);
                    jBoletoBean.setNumConvenio(strZero(convenio, 7, descrCampos.get("CONVENIO")));

                    BigDecimal modalidadeBigDec = contaBancariaVO.asBigDecimalOrZero("MODALIDADE");
                    jBoletoBean.setModalidade(modalidadeBigDec == null ? "02"
                        : strZero(modalidadeBigDec, 2, descrCampos.get("MODALIDADE")));

                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

                    break;

                case 97:

                    jBoletoBean.setNossoNumero(nossoNumero);
                    jBoletoBean.setCarteira(StringUtils.stringZero(carteira, 2));

                    jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
                    jBoletoBean.setNumConvenio(String.valueOf(convenio));
                    jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(finVO.asTimestamp("DTVENC")));

                    break;

                default:

                    // Every bank without a case here fails, so supporting a new bank needs its own
                    // case.
                    throw new Exception("Linha digitável não implementada para o banco '" + codigoBanco + "'");

            } // end switch band
            // Only the per-bank path reaches this check, so a configured line (LINHADIGATIVO =
            // "S") skips it. The Safra branch may have changed codigoBanco to 237, so those slips
            // are validated as Bradesco.
            validaDadosBoleto(jBoletoBean, codigoBanco);
        }

        // The bean computes both values from the fields set above. The Boleto passed in is filled
        // and returned; no new one is created.
        boleto.setCodBarra(jBoletoBean.getCodigoBarras());
        boleto.setLinhaDigitavel(jBoletoBean.getLinhaDigitavel());

        return boleto;
    }
}
