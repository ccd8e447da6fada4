package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

/**
 * Helpers for hierarchical codes whose levels have fixed digit widths given by a mask such as
 * [3,3,3].
 */
public class SSInstallerExporterHelper {
	
	

	/******************************
	 * Essa função irá incrementar o nível do código indicado pelo grau
	 * @param mask máscara no formato [3,3,3]
	 * @param grau Grau do código que irá receber novo código
	 * @param codigo código atual
	 * @return o código com o nível do grau incrementado e os níveis seguintes zerados
	 * @throws Exception 
	 ******************************/
	public static String buildCodigo(int[] mask, int grau, String codigo) throws Exception{
		int maiorPossivel = maiorMascaraPossivel(mask, grau);
		
		String aux = "";
		String anterior = "";
		int maskPos = 0;
		int posAnterior = 0;
		int tamanhoMask = 0;
		for (int valorMask:mask) {
			tamanhoMask += valorMask;
		}
		// The code is left-padded with zeros to the full mask width so each level sits at its
		// fixed position.
		int nZeroEsquerda = tamanhoMask - codigo.length();

		for (int i = 0; i < nZeroEsquerda; i++) {
			codigo = "0" + codigo;
		}
		// grau must be between 1 and mask.length. With 0, aux stays empty and parseInt fails.
		for (int i = 0; i < grau; i++) {
	        posAnterior = maskPos;
	        maskPos+= mask[i];
	        anterior = codigo.substring(0,posAnterior);
	        aux = codigo.substring(posAnterior,maskPos);
		}
		
		int proximoCodigo = Integer.parseInt(aux);
		proximoCodigo ++;
		// A level cannot exceed all nines of its width, for example 99 for width 2.
		if(proximoCodigo > maiorPossivel)
			throw new PersistenceException("Máscara não comporta novo código para esse grau.");

		int qtdDigitosMask = 0;
		for(int i=0;i<mask.length;i++) { qtdDigitosMask += mask[i]; }

		String novoCodigo = anterior + StringUtils.stringZero(new Integer(proximoCodigo), aux.length());
		int tamCodigo = novoCodigo.length();
		// Trailing levels are zeroed by a power of ten. With mask [1,2,2], grau 2 and "10300", the
		// new code is "104" and the result is 10400. The new code must fit in an int.
		return (new BigDecimal(Integer.parseInt(novoCodigo) * Math.pow(10, (qtdDigitosMask - tamCodigo)))).toString();
	}
	
	/******************************
	 * Essa função irá incrementar o primeiro nível do código
	 * @param mask máscara
	 * @param codigo Código atual
	 * @return Código com o primeiro nível incrementado
	 * @throws Exception
	 ******************************/
	public static BigDecimal incrementaPrimeiroGrau(int[] mask, BigDecimal codigo) throws Exception{
		// Each level is re-padded to its mask width after the first one is incremented.
		int maiorPossivel = maiorMascaraPossivel(mask, 1);
		int[] maskedValue = MGEUtils.getMaskedValue(mask, codigo);
		
		StringBuffer strCod = new StringBuffer();
		for (int i = 0; i < maskedValue.length; i++) {
			if(i == 0) {
				maskedValue[i]++;
				if(maskedValue[i] > maiorPossivel)
					throw new Exception("Máscara não comporta novo código para esse grau.");
			}
			strCod.append(StringUtils.stringZero(maskedValue[i], mask[i]));
		}
		
		return new BigDecimal(strCod.toString());
	}
	/******************************
	 * Essa função irá trocar o primeiro nível do código
	 * @param mask máscara
	 * @param codigo código atual
	 * @param novo1Codigo novo código
	 * @return código com o primeiro nível trocado
	 * @throws Exception
	 ******************************/
	public static BigDecimal trocaPrimeiroGrau(int[] mask, BigDecimal codigo, int novo1Codigo) throws Exception{
		int maiorPossivel = maiorMascaraPossivel(mask, 1);
		if(novo1Codigo > maiorPossivel)
			throw new Exception("Máscara não comporta novo código para esse grau.");
		int[] maskedValue = MGEUtils.getMaskedValue(mask, codigo);
		
		StringBuffer strCod = new StringBuffer();
		for(int i = 0; i < maskedValue.length; i++) {
			if(i == 0) { 
				maskedValue[i] = novo1Codigo;
			}
			strCod.append(StringUtils.stringZero(maskedValue[i], mask[i]));
		}
		
		return new BigDecimal(strCod.toString());
	}
	/******************************
	 * Essa função irá comparar a máscara de origem com a máscara do destino para garantir que o destino tenha ao menos tantos níveis quanto a origem
	 * @param mascOrig máscara de origem
	 * @param mascDest máscara do destino
	 * @return true se a máscara do destino tiver ao menos tantos níveis quanto a de origem
	 ******************************/
	public static Boolean comparaMascaras(String mascOrig, String mascDest){
		int[] maskOrig = BuilderHierarqUtil.buildMascara(mascOrig);
		int[] maskDest = BuilderHierarqUtil.buildMascara(mascDest);
		// True when the destination mask has as many levels as the origin mask, or more.
		if(maskDest.length >= maskOrig.length)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns a string of nines as wide as the level, for example 999 for width 3. It returns 0
	 * when grau exceeds mask.length, so any new code then fails the bound check.
	 */
	private static int maiorMascaraPossivel(int[] mask, int grau) {
		String maskNiel = "";
		int maiorPossivel = 0;

		if (mask.length >= grau) {
			for (int i = 0; i < mask[grau-1]; i++) {
				maskNiel += "9"; 
			}
			maiorPossivel = Integer.parseInt(maskNiel);
		}
		
		return maiorPossivel;
	}
	
	/**
	 * A null name or value leaves the property untouched. Values typed "Number" become BigDecimal
	 * and throw on non-numeric text. Everything else is stored as a string.
	 */
	static public void setVoProperty( DynamicVO vo, String fieldName, String fieldValue, String fieldType ){
		
		if( fieldName == null || fieldValue == null )
			return;

		if( "Number".equals( fieldType ) ){
			vo.setProperty( fieldName, new BigDecimal( fieldValue ) );
		}
		else
			vo.setProperty( fieldName, fieldValue );


	}


}
