package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Random;

/**
 *
 * Modelo de formação da chave MDFe:<br/>
 * UU AAMM CCCCCCCCCCCCCC OO SSS NNNNNNNNN T EEEEEEEE D
 * <p/>
 * UU --> código IBGE da UF da empresa emitente<br/>
 * AA --> ano da data da emissão do MDFE<br/>
 * MM --> mês da data da emissão do MDFE<br/>
 * CCCCCCCCCCCCCC --> CGC da empresa emitente<br/>
 * OO --> Modelo do Doc Fiscal (58)<br/>
 * SSS --> Série<br/>
 * NNNNNNNNN --> Número do MDFE<br/>
 * T --> 1 - Emissão Normal 2 - Contingência<br/>
 * EEEEEEEE --> código de segurança aleatório<br/>
 * D --> dígito verificador<br/>
 * <p/>
 * Essa chave será utilizada para a identificação do MDFE.
 *
 */
public class ChaveMDFe {

    private static final DateFormat dtEmissaoFormat = new SimpleDateFormat("yyMM");

    private String chave;
    private BigDecimal numeroMDFE;
    private BigDecimal numeroAleatorio;
    private String tipoEmissao;
    private int digitoVerificador;
    private BigDecimal codCidEncerramento;

    public static ChaveMDFe montachaveMDFe(DynamicVO viagemVO, Timestamp dhEmiss, BigDecimal numMDFe, String tipoEmissao) {
    	return montachaveMDFe(viagemVO, dhEmiss, numMDFe, tipoEmissao, null);
    }
    
    public static ChaveMDFe montachaveMDFe(DynamicVO viagemVO, Timestamp dhEmiss, BigDecimal numMDFe, String tipoEmissao, BigDecimal codCidEncerramento) {
        ChaveMDFe chaveMDFe = new ChaveMDFe();
        chaveMDFe.numeroMDFE = numMDFe;
        chaveMDFe.tipoEmissao = tipoEmissao;

        Random rand = new SecureRandom();
        // nextInt(89999999) yields 0..89999998. Adding 10000001 gives 10000001..99999999, which is
        // always exactly 8 digits, so no padding is needed.
        chaveMDFe.numeroAleatorio = BigDecimal.valueOf(rand.nextInt(89999999) + 10000000 + 1);

        // The pieces have lengths 2+4+14+2+3+9+1+8 = 43, and the check digit makes 44. tipoEmissao
        // must be one character and numMDFe at most 9 digits, or the offsets used by parseChave no
        // longer match.
        StringBuilder chaveBuilder = new StringBuilder(64);

        //Código IBGE da UF
        chaveBuilder.append(StringUtils.stringZero(viagemVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODIBGE"), 2));

        //Ano/Mês da data de emissão do MDF-e
        chaveBuilder.append(dtEmissaoFormat.format(dhEmiss != null ? dhEmiss : TimeUtils.getNow()));

        //CNPJ/CPF do MDF-e
        chaveBuilder.append(StringUtils.stringZero(viagemVO.asString("Empresa.CGC"), 14));

        //Modelo
        chaveBuilder.append("58");

        //Série
        chaveBuilder.append(StringUtils.stringZero(viagemVO.asString("SERIE"), 3));

        //Número do MDF-e
        chaveBuilder.append(StringUtils.stringZero(chaveMDFe.numeroMDFE, 9));

        //Tipo da Emissão do MDF-e
        chaveBuilder.append(chaveMDFe.tipoEmissao);

        //Número aleatório do MDF-e
        chaveBuilder.append(chaveMDFe.numeroAleatorio);
        
        chaveMDFe.codCidEncerramento = codCidEncerramento;

        //Dígito verificador
        chaveMDFe.digitoVerificador = Integer.valueOf(StringUtils.digitoVerificador(chaveBuilder.toString()));
        chaveBuilder.append(chaveMDFe.digitoVerificador);

        chaveMDFe.chave = chaveBuilder.toString();

        return chaveMDFe;
    }

    public static ChaveMDFe parseChave(String chave) throws Exception {
        validaChave(chave);

        ChaveMDFe chaveMDFe = new ChaveMDFe();

        chaveMDFe.chave = chave;
        // Offsets follow the layout: 2+4+14+2+3 = 25 for the number, then 34 type, 35..42 random
        // code, 43 check digit.
        chaveMDFe.numeroMDFE = BigDecimalUtil.valueOf(chave.substring(25, 34));
        chaveMDFe.tipoEmissao = chave.substring(34, 35);
        chaveMDFe.numeroAleatorio = BigDecimalUtil.valueOf(chave.substring(35, 43));
        chaveMDFe.digitoVerificador = Integer.valueOf(chave.substring(43, 44));

        return chaveMDFe;
    }

    public static void validaChave(String chave) throws Exception {
        String chaveMDFe = chave.replace("[.-/]", "");
        if (chaveMDFe.length() != 44) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E00931", new Exception("Quantidade incorreta de dígitos para Chave MDF-e."));
        } else {
            String tpEmisStr = chaveMDFe.substring(34, 35);
            // A non-numeric type character ends in a NumberFormatException, not CORE_E00932.
            int tpEmiss = Integer.valueOf(tpEmisStr);
            if (tpEmiss != 1 && tpEmiss != 2) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00932", new Exception("Chave MDF-e: Tipo de Emissão inválido. Tipo de Emissão válidos SEFAZ (1) e Contingência (2)."));
            }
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
		// -1 marks that different closing cities were seen, and once set it never changes. A null
		// or zero current value adopts the new city, an equal one keeps it, and any other value
		// turns it into -1.
		if (BigDecimalUtil.getValueOrZero(this.codCidEncerramento).compareTo(BigDecimal.ONE.negate()) == 0) return;
		if (BigDecimalUtil.getValueOrZero(this.codCidEncerramento).compareTo(BigDecimal.ZERO) == 0 || this.codCidEncerramento.compareTo(codCidEncerramento) == 0) {
			this.codCidEncerramento = codCidEncerramento;
		} else {
			this.codCidEncerramento = BigDecimal.ONE.negate();
		}
	}

	@Override
    public String toString() {
        return chave;
    }

}
