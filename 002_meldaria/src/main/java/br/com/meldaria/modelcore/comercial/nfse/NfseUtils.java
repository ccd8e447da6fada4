/*
 * Formatting helpers for service invoice data: an unseparated date format, a two-decimal number
 * format, a length-based document check, and fitting a service code to a dotted mask.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.modelcore.comercial.nfse.enuns.Numeros;

import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class NfseUtils {

    /**
     * SimpleDateFormat is not thread-safe, and these are per-instance fields.
     */
    public final DateFormat yyyymmddsemtracinho = new SimpleDateFormat("yyyyMMdd");

    /**
     * US symbols force "." as the decimal separator, so 1234.5 becomes "1234.50".
     */
    public final DecimalFormat decformat2casas = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("en", "US")));

    public boolean ehCnpj(String cnpj) {

        // Mais fácil se baseado no tamanho
        if (cnpj != null && cnpj.length() >= Numeros.QUARTOZE.getValue()) {
            // Only the length decides, formatted or not; null gives false.
            return true;
        }
        return false;
    }

    /**
     * Formatar o cod lst para enviar para a preferitura baseado na mascara cadastrada
     * na preferitura X.XX
     */
    public static String formatarMascaraLC116(String codLst, String mascaraLC116) {

        codLst = StringUtils.trim(codLst);
        mascaraLC116 = StringUtils.trim(mascaraLC116);

        // Example: mask "X.XX" gives tamanhoMascara 3 and qtdSeparador 1. Code "14" is left-padded
        // to "014". Code "1401" instead pads the mask with '#' to length 5, giving "#X.XX".
        int tamanhoMascara = mascaraLC116.replace(".", "").length();
        int qtdSeparador = mascaraLC116.length() - tamanhoMascara;

        int tamanhoCodLst = codLst.length();

        if (tamanhoCodLst < tamanhoMascara) {

            //Complementar cod lst com 0
            codLst = StringUtils.padl(StringUtils.getNullAsEmpty(codLst), tamanhoMascara, '0');
        } else if (tamanhoCodLst > tamanhoMascara) {
            // Complementar a mascara
            mascaraLC116 = StringUtils.padl(StringUtils.getNullAsEmpty(mascaraLC116), tamanhoCodLst + qtdSeparador, '#');
        }

        return new StringFormat().format(codLst, mascaraLC116);
    }
}
