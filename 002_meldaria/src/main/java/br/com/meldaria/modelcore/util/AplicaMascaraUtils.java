/*
 * Turns codes into display strings using a mask parameter. Each method returns an empty string for
 * a null or zero code and otherwise passes the code to MGEUtils.applyMask. All but the profile
 * method first build the mask from the raw parameter with BuilderHierarqUtil.buildMascara.
 */
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;

public class AplicaMascaraUtils {
	
	public static String aplicaMascaraCentroResultado( String paramMaskCR, BigDecimal codCenCus ) throws Exception {
		// The zero test uses intValue(), which drops the fraction, so a code such as 0.5 is also
		// treated as absent and returns "".
		return ( codCenCus == null || (codCenCus.intValue() == 0) ) ? "" 
				: MGEUtils.applyMask( BuilderHierarqUtil.buildMascara( paramMaskCR ), codCenCus );
	}
	
	public static String aplicaMascaraGrupoProduto( String paramMaskGrupo, BigDecimal codGrupo ) throws Exception {
		return ( codGrupo == null || (codGrupo.intValue() == 0) ) ? "" 
				: MGEUtils.applyMask( BuilderHierarqUtil.buildMascara( paramMaskGrupo ), codGrupo );
	}
	
	public static String aplicaMascaraNatureza( String paramMaskNat, BigDecimal codCenCus ) throws Exception {
		return ( codCenCus == null || (codCenCus.intValue() == 0) ) ? "" 
				: MGEUtils.applyMask( BuilderHierarqUtil.buildMascara( paramMaskNat ), codCenCus );
	}
	
	public static String aplicaMascaraPerfil( String paramMaskPerfil, BigDecimal codPerfil ) throws Exception {
		// Unlike the other methods, this one passes the profile mask parameter to applyMask
		// unchanged.
		return ( codPerfil == null || (codPerfil.intValue() == 0) ) ? "" 
				: MGEUtils.applyMask( paramMaskPerfil, codPerfil );
	}
	
	public static String aplicaMascaraProjeto( String paramMaskProj, BigDecimal codProj ) throws Exception {
		return ( codProj == null || (codProj.intValue() == 0) ) ? "" 
				: MGEUtils.applyMask( BuilderHierarqUtil.buildMascara( paramMaskProj ), codProj );
	}
	
	public static String aplicaMascaraRegiao( String paramMaskReg, BigDecimal codRegiao ) throws Exception {
		return ( codRegiao == null || (codRegiao.intValue() == 0) ) ? "" 
				: MGEUtils.applyMask( BuilderHierarqUtil.buildMascara( paramMaskReg ), codRegiao );
	}
}
