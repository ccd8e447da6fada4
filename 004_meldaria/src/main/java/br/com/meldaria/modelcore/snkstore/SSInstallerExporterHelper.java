package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.CipherUtils;
import br.com.meldaria.modelcore.exportadorregistros.edi.ImportadorExportadorEDI;
import br.com.meldaria.modelcore.exportadorregistros.edi.RegistroRemessaEDI;
import br.com.meldaria.modelcore.exportadorregistros.edi.RegistroRetornoEDI;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class SSInstallerExporterHelper {

	/**
	 * Uses a null module, so the layout code is built from RegistroRetornoEDI.
	 */
	public static BigDecimal buildCodigoLayoutEDI() 
	{
		return buildCodigoLayoutEDI(null);
	}
	
	/**
	 * A null modulo builds the layout from RegistroRetornoEDI, any other value from
	 * RegistroRemessaEDI for that module. Any exception is printed and BigDecimal.ZERO is
	 * returned, so callers never see a failure.
	 */
	public static BigDecimal buildCodigoLayoutEDI(String modulo) 
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			if (modulo==null) return ImportadorExportadorEDI.getCodigoLayout(RegistroRetornoEDI.buildCodigolayout(jdbc));
			else return ImportadorExportadorEDI.getCodigoLayout(RegistroRemessaEDI.buildCodigolayout(jdbc,modulo));
		} catch (Exception e){
			e.printStackTrace(); 
		}finally {	
			// Closes in reverse order of opening: the JDBC session first, then the Jape session.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return BigDecimal.ZERO;
    }

	/**
	 * Constrói o próximo código de um grau, através da máscara
	 * 
	 * @param mask
	 *            Máscara
	 * @param grau
	 *            Grau atual
	 * @param codigo
	 *            Código anterior
	 * @return String com o próximo código
	 * @throws Exception 
	 */
	public static String buildCodigo(int[] mask, int grau, String codigo) throws Exception {
		int maiorPossivel = maiorMascaraPossivel(mask, grau);
		String aux = "";
		String anterior = "";
		int maskPos = 0;
		int posAnterior = 0;

		// Preenche com zeros a esquerda no código até que seja equivalente ao
		// tamanho da máscara
		int tamanhoMask = 0;
		for (int i : mask) {
			tamanhoMask += i;
		}
		// Example: mask {1,2,3} totals 6 digits, so "102" becomes "000102". A code longer than the
		// mask gets no padding.
		int nZeroEsquerda = tamanhoMask - codigo.length();
		for (int i = 0; i < nZeroEsquerda; i++) {
			codigo = "0" + codigo;
		}

		// Separa o trecho do grau informado e o prefixo dos graus anteriores
		for (int i = 0; i < grau; i++) {
			posAnterior = maskPos;
			maskPos += mask[i];
			anterior = codigo.substring(0,posAnterior);
			aux = codigo.substring(posAnterior, maskPos);
		}

		// grau must be at least 1. With 0 the loop never runs, aux stays empty and parseInt
		// throws.
		int proximoCodigo = Integer.parseInt(aux);
		proximoCodigo++;

		// maiorPossivel is all nines at this degree's width, so a width of 2 caps the value at 99.
		if (proximoCodigo > maiorPossivel) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05505", new PersistenceException("Máscara não comporta novo código para esse grau."));
		}

		// Verifica quantidade de dígitos das máscaras
		int qtdDigitosMask = 0;
		for (int i = 0; i < mask.length; i++) {
			qtdDigitosMask += mask[i];
		}

		// The prefix is kept and the incremented degree is padded to its own width, so "1" plus 1
		// becomes "101".
		String novoCodigo = anterior + StringUtils.stringZero(new Integer(proximoCodigo), aux.length());
		// With 6 mask digits, "101" is scaled by 10^(6-3) and returns "101000".
		int tamCodigo = novoCodigo.length();

		/*
		 * Completa o código com zeros à direita, multiplicando por 10^x,
		 * até atingir a quantidade total de dígitos da máscara
		 */
		return new BigDecimal(Integer.parseInt(novoCodigo) * Math.pow(10, (qtdDigitosMask - tamCodigo))).toString();
	}


	/**
	 * Incrementa em 1 unidade o primeiro grau de um código
	 * 
	 * @param mask
	 *            Máscara
	 * @param codigo
	 *            Código
	 * @return Novo código consolidado
	 * @throws Exception 
	 */
	public static BigDecimal incrementaPrimeiroGrau(int[] mask, BigDecimal codigo) throws Exception {
		int maiorPossivel = maiorMascaraPossivel(mask, 1);
		int[] maskedValue = MGEUtils.getMaskedValue(mask, codigo);

		StringBuffer strCod = new StringBuffer();

		// Only the first degree changes. Every degree is zero-padded to its mask width, so the
		// result keeps the same digit layout.
		for (int i = 0; i < maskedValue.length; i++) {
			if (i == 0) {
				maskedValue[i] = maskedValue[i] + 1;

				if (maskedValue[i] > maiorPossivel) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05506", new Exception("Máscara não comporta novo código para esse grau."));
				}
			}
			strCod.append(StringUtils.stringZero(Integer.valueOf(maskedValue[i]), mask[i]));
		}

		return new BigDecimal(strCod.toString());

	}


	/**
	 * Troca o 1° grau de uma conta por um valor  a partir do código consolidado
	 * 
	 * @param mask
	 *            Máscara
	 * @param codigo
	 *            Código
	 * @param novo1Codigo Novo código a ser substituido no primeiro grau da conta
	 * @return Código consolidado com substiuição
	 * @throws Exception 
	 */
	public static BigDecimal trocaPrimeiroGrau(int[] mask, BigDecimal codigo, int novo1Codigo) throws Exception {
		int maiorPossivel = maiorMascaraPossivel(mask, 1);

		// The range is checked before the code is split, so nothing is built for a value that does
		// not fit.
		if (novo1Codigo > maiorPossivel) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05507", new Exception("Máscara não comporta novo código para esse grau."));
		}

		int[] maskedValue = MGEUtils.getMaskedValue(mask, codigo);

		StringBuffer strCod = new StringBuffer();

		for (int i = 0; i < maskedValue.length; i++) {
			if (i == 0) {
				maskedValue[i] = novo1Codigo;
			}
			strCod.append(StringUtils.stringZero(Integer.valueOf(maskedValue[i]), mask[i]));
		}

		return new BigDecimal(strCod.toString());

	}

	/**
	 * True when the destination has at least as many degrees as the origin. The widths of the
	 * degrees are not compared.
	 */
	public static Boolean comparaMascaras(String mascOrig, String mascDest) {
		int[] maskOrig = BuilderHierarqUtil.buildMascara(mascOrig);
		int[] maskDest = BuilderHierarqUtil.buildMascara(mascDest);
		return (maskDest.length >= maskOrig.length);
	}

	/**
	 * Returns 0 when grau exceeds the number of degrees. Otherwise, for example, a width of 3
	 * gives 999.
	 */
	private static int maiorMascaraPossivel(int[] mask, int grau) {
		String maskNiel = "";
		int maiorPossivel = 0;
		if (mask.length >= grau) {
			for (int i = 0; i < mask[grau - 1]; i++) {
				maskNiel = maskNiel + "9";
			}
			maiorPossivel = Integer.parseInt(maskNiel);
		}
		return maiorPossivel;

	}

	public static void setVoProperty(DynamicVO vo, String fieldName, String fieldValue, String fieldType) throws Exception {
		// A null name or value leaves the property untouched.
		if (fieldName==null || fieldValue==null) return;
		// Only "Number" is converted to BigDecimal. Every other type is stored as a string.
		if ("Number".equals(fieldType))
		{
			vo.setProperty(fieldName, new BigDecimal(fieldValue));
		} else {
			vo.setProperty(fieldName, encryptFields(fieldName, fieldValue));
		}
	}

	private static String encryptFields(String fieldName, String fieldValue) throws Exception
	{
		// Only these fields go through CipherUtils.checkAndEncrypt. All others are returned
		// unchanged.
		List<String> fieldsToEncript = Arrays.asList(new String[] {"FILTRO", "COMORDERBY", "COMSELECT", "COMHAVING", "COMGROUPBY", "CONSULTASQLLOTE", "CAMPO"});  
		if (fieldsToEncript.contains(fieldName)){
			fieldValue = CipherUtils.checkAndEncrypt(fieldValue);
		}
		
		return fieldValue;
	}
	
}
