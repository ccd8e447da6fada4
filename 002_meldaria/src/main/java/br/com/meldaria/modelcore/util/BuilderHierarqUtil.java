/*
 * Helpers for hierarchical codes whose levels are laid out by a mask such as 99.999.99. A mask
 * string is reduced to an array of per-level digit counts, and that array drives generating the
 * next code at a level, formatting a code with dots, finding a code's depth and listing its
 * ancestors. A code is one run of digits as long as the sum of the widths, and levels below its
 * depth hold zeros.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class BuilderHierarqUtil {

    /**
     * Returns the code that follows codigo at level grau, with lower levels zeroed. Example: mask
     * {2,3,2}, grau 2, codigo 0100300: the prefix is 01 and the level value is 003, so the next
     * value 4 gives 01004. This is scaled by 10^(7-5) to 100400; the int conversion drops leading
     * zeros.
     */
    public static String buildCodigo(int[] mask, int grau, String codigo) throws Exception {
        int maiorPossivel = maiorMascaraPossivel(mask, grau);
        String aux = "";
        String anterior = "";
        int maskPos = 0;
        int posAnterior = 0;
        // After the loop, anterior holds the digits of the levels above grau and aux holds the
        // digits of level grau; codigo must be at least as long as the first grau widths.
        for (int i = 0; i < grau; i++) {
            posAnterior = maskPos;
            maskPos = maskPos + mask[i];
            anterior = codigo.substring(0, posAnterior);
            aux = codigo.substring(posAnterior, maskPos);
        }
        int proximoCodigo = Integer.parseInt(aux);
        proximoCodigo++;

        // Fails once the incremented value no longer fits the level's width; for example, 999 is
        // the limit for a width of 3.
        if (proximoCodigo > maiorPossivel) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01977", new PersistenceException("Máscara não comporta novo código para esse grau."));
        }
        int qtdDigitosMask = maskLength(mask);
        String novoCodigo = anterior + StringUtils.stringZero(new Integer(proximoCodigo), aux.length());
        int tamCodigo = novoCodigo.length();
        // Multiplying by a power of ten pads the lower levels with zeros so the result spans the
        // full mask length.
        return String.valueOf((int)(Integer.parseInt(novoCodigo) * Math.pow(10, qtdDigitosMask - tamCodigo)));
    }

    /**
     * Returns a run of nines as wide as level grau, so a width of 3 gives 999. Returns 0 when grau
     * exceeds the number of levels.
     */
    private static int maiorMascaraPossivel(int[] mask, int grau) {
        String maskNiel = "";
        int maiorPossivel = 0;
        if (mask.length >= grau) {
            for (int i = 0; i < mask[grau - 1]; i++) {
                maskNiel += "9";
            }
            maiorPossivel = Integer.parseInt(maskNiel);
        }
        return maiorPossivel;
    }

    /**
     * Works on the raw mask text. At the first dot that starts a level beyond grau, it collects
     * every 9 after that dot, up to but not including the last character, across all remaining
     * levels. Example: 99.999.99 with grau 1 gives 9999. It returns 0 when no such dot comes
     * before the last character, and parseInt fails if no 9 is collected.
     */
    public static int maiorMascaraPossivelGrau(String mask, int grau) {
        String maskNiel = "";
        int maiorPossivel = 0;
        int grauAtual = 1;
        for (int i = 0; i < mask.length() - 1; i++) {
            if (mask.charAt(i) == '.') {
                grauAtual++;
            }
            if (grauAtual <= grau) {
                continue;
            }
            for (int j = i + 1; j < mask.length() - 1; j++) {
                if (mask.charAt(j) == '9') {
                    maskNiel = maskNiel + "9";
                }
            }
            maiorPossivel = Integer.parseInt(maskNiel);
            break;
        }
        return maiorPossivel;
    }

    /**
     * Renders the per-level widths joined by dots; for example, 99.999.99 becomes 2.3.2.
     */
    public static String buildMascaraAsString(String mascara) {
        int[] mask = buildMascara(mascara);
        StringBuilder builder = new StringBuilder();
        String ponto = "";
        for (int i = 0; i < mask.length; i++) {
            builder.append(ponto).append(mask[i]);
            ponto = ".";
        }
        return builder.toString();
    }

    /**
     * Everything from the first semicolon onward is ignored. Each token's width becomes one level,
     * so 99\.999\.99;1 gives {2,3,2}.
     */
    public static int[] buildMascara(String mascara) {
        int maskEnd = mascara.indexOf(';');
        if (maskEnd < 0) {
            maskEnd = mascara.length();
        }
        mascara = mascara.substring(0, maskEnd);
        // The Java literal is backslash plus dot, and StringTokenizer treats each character as a
        // separate delimiter, so both split tokens.
        StringTokenizer tok = new StringTokenizer(mascara, "\\.");
        int[] mask = new int[tok.countTokens()];
        int counter = 0;
        while (tok.hasMoreTokens()) {
            String maskTok = tok.nextToken().trim();
            mask[counter++] = maskTok.length();
        }
        int[] result = new int[counter];
        System.arraycopy(mask, 0, result, 0, counter);
        return result;
    }

    /**
     * User entities take their parameter name from the data dictionary; any other entity uses
     * mge.mascara plus the lowercased entity name. Any failure is passed to
     * MGEModelException.throwMe.
     */
    public static int[] buildMascaraEntidade(String entidade) throws MGEModelException {
        int[] mask = null;
        
        try {
            String parName = null;
            if (DataDictionaryUtils.isUserEntity(entidade)) {
                parName = DataDictionaryUtils.getMaskParameterByEntity(entidade);
            } else {
                parName = "mge.mascara." + entidade.toLowerCase();
            }
            mask = buildMascara((String)MGECoreParameter.getParameter(parName, 0));
        } catch (Exception e) {
        	MGEModelException.throwMe(e);
        }
        return mask;
    }


    public static int getMaskLength(int[] mask) {
    	int tamMask = BuilderHierarqUtil.maskLength(mask);
    	
    	return tamMask;
    }
    
    /**
     * Returns the number of digits used by the product group's depth. Example: mask {2,3,2} and
     * group 0100300 read level values 1 and 3, then stop at the zero third level, giving 5.
     */
    public static int getTamGrupoProduto(String grupo) throws Exception {
        int tamGrupo = 0;
        int tamMask = 0;
        int nivelMax = 0;
        int inicio  = 0;
        int[] mask = null;
        mask = BuilderHierarqUtil.buildMascaraEntidade("grupoproduto");
        tamMask = BuilderHierarqUtil.getMaskLength(mask);
        
        String grupoPai = StringUtils.stringZero(grupo, tamMask);
        nivelMax = mask.length;
        for (int i = 0; i < nivelMax; i++) {
            int valorNivel = Integer.parseInt(grupoPai.substring(inicio, inicio + mask[i]));
            if (valorNivel  == 0) {
            	break;
            }
            inicio += mask[i];
            tamGrupo += mask[i];
        }
        
        return tamGrupo;
    }

	/**
	 * Inserts dots between levels; for example, {2,3,2} and 0100300 give 01.003.00. The value must
	 * already be exactly the mask length, otherwise a registered IllegalArgumentException is
	 * thrown.
	 */
	public static String toMaskedString(int[] mask, String value) {
		int validLength = BuilderHierarqUtil.maskLength(mask);
		if (validLength != value.length()) {
			String message = String.format("Erro interno: o valor informado (%s) deveria ter (%d) caracteres.", value, validLength);
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01978", new IllegalArgumentException(message));
		}
		
		StringBuilder result = new StringBuilder();
		
		int inicio = 0;
		int fim = 0;
		for (int i = 0; i < mask.length; i++) {
			fim = inicio + mask[i];
			result.append(value.substring(inicio, fim));
			inicio = fim;
			if (i < mask.length -1) {
				result.append(".");
			}
		}
		
		return result.toString();
	}

	public static int maskLength(int[] mask) {
		int validLength = 0;
		for (int i = 0; i < mask.length; i++) {
			validLength += mask[i];
		}
		return validLength;
	}
	
	/**
	 * Lists each level's prefix of the code, zero-filled to full length, ending with the code
	 * itself. Example: {2,3,2} and 0100300 give 0100000 and 0100300; the third candidate repeats
	 * 0100300, so the loop stops.
	 */
	public static ArrayList<String> getListaCodigosPaternos(int[] mask, String codigo) {
		ArrayList<String> ancestrals = new ArrayList<String>();
		String ancestral = "";
		int tamMask = getMaskLength(mask);
		int tamCodPai = 0;
		codigo = StringUtils.stringZero(codigo, tamMask);
		for (int i = 0; i < mask.length; i++) {
			tamCodPai += mask[i];
			ancestral = codigo.substring(0, tamCodPai) + StringUtils.stringZero("", tamMask - tamCodPai);
			// A repeat means the remaining levels are zero, so deeper entries would only duplicate
			// the code.
			if (i > 0 && ancestrals.get(i - 1).equals(ancestral))
				break;
			ancestrals.add(ancestral);
		}
		return ancestrals;
	}

	/**
	 * Applies the same slicing as toMaskedString to 1234567 with mask {2,3,2} and prints
	 * 12.345.67.
	 */
	public static void main(String[] args) {
		String toMask = "99\\.999\\.99;1";
		int[] mask = BuilderHierarqUtil.buildMascara(toMask);
		BigDecimal value = BigDecimal.valueOf(1234567l);
		String valueString = "" + value.intValue();
		StringBuilder result = new StringBuilder();
		
		int inicio = 0;
		int fim = 0;
		for (int i = 0; i < mask.length; i++) {
			fim = inicio + mask[i];
			result.append(valueString.substring(inicio, fim));
			inicio = fim;
			if (i < mask.length -1) {
				result.append(".");
			}
		}
		
		System.out.println(result.toString());
	}
}
