/*
 * Utility routines for hierarchical codes whose digits are split into fixed-width groups by a mask
 * (an int array of group widths), plus a few database lookups and a screen-block check. Most code
 * helpers go through getMaskedValue, which turns a code into one int per group. Parent, next code,
 * range end, level and validity are then found by zeroing, incrementing or filling groups and
 * joining them back into a number. Masks come from system parameters through
 * getMascaraPorParametro, except the result-center mask, which getMascaraCR parses itself.
 * Database helpers open and close their own sessions, except getCodEmpFuncionario and
 * getNomeCampoPai, which work on a wrapper the caller supplies.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;

public class MGEUtils {
	public static String applyMask(String mascara, BigDecimal valor) {
		return applyMask(BuilderHierarqUtil.buildMascara(mascara), valor);
	}
	
	public static String applyMask(int[] mask, String str) {
		return applyMask(mask, str, false);
	}
	
	/**
	 * Formats a digit string with a dot between groups. Shorter input is left-padded with zeros to
	 * the mask total, and extra leading digits go in front of the first group with no separator.
	 * Example: mask {1,2,2} and "10200" give "1.02.00". When remover is true, trailing all-zero
	 * groups are cut, so the same input gives "1.02". An all-zero code keeps only its first group
	 * ("0").
	 */
	public static String applyMask(int[] mask, String numString, boolean remover) {
		int maskSize = getMaskLen(mask);
		int pos = 0;
		StringBuilder maskedCode = new StringBuilder();
		numString = new StringBuilder(StringUtils.replicate("0", maskSize - numString.length())).append(numString).toString();
		
		int excesso = numString.length() - maskSize;
		
		if(excesso > 0) {
			maskedCode.append(numString.substring(0, excesso));
			numString = numString.substring(excesso);
		}
		
		for(int i = 0; i < mask.length; i++) {
			for(int j = 0; j < mask[i]; j++) { 
				maskedCode.append(numString.charAt(pos));
				pos++;
			}
			if(i < mask.length - 1) {
				maskedCode.append(".");
			}
		}
		
		if (remover) {
			int posAux = 0;

			// Finds the last character that is neither '0' nor '.'; posAux stays 0 when none
			// exists.
			for (int x = maskedCode.length() - 1; x >= 0; x--) {
				if (maskedCode.charAt(x) != '0' && maskedCode.charAt(x) != '.') {
					posAux = x + 1;
					break;
				}
			}

			// corta no primeiro separador após o último dígito significativo
			for (int x = posAux; x <= maskedCode.length() - 1; x++) {
				if (maskedCode.charAt(x) == '.') {
					posAux = x;
					break;
				}
			}
			return maskedCode.substring(0, posAux);
		}
		
		return maskedCode.toString();
	}
	
	public static String applyMask(int[] mask, BigDecimal code){
		return applyMask(mask, code.toString());
	}
	
	/**
	 * Unlike applyMask, this does not pad: characters are consumed group by group, and a dot is
	 * added only while characters remain. Example: mask {2,2,3} and "0102" give "01.02". Null is
	 * returned as null, and strings of one character come back unchanged.
	 */
	public static String applyMaskEnderecoWMS(String mascara, String endereco) throws Exception {
		if (endereco == null){
			return null;
		}
		
		if (endereco.length() <= 1){
			return endereco;
		}
		
		int mask[] = BuilderHierarqUtil.buildMascara(mascara);
		
		int indexCodigo = 0;
		StringBuffer codComMascara = new StringBuffer();
		
		for (int i = 0; i < mask.length; i++){
			int j = 0;
			while (j < mask[i] && indexCodigo < endereco.length()){
				codComMascara.append(endereco.charAt(indexCodigo));
				indexCodigo ++;
				j++;
			}
			
			if (indexCodigo < endereco.length()){
				codComMascara.append(".");
			}
		}
				
		return codComMascara.toString();
	}

	/**
	 * Fills the parent-code field and GRAU on vo from the group structure of codigoGrupo. The code
	 * must have exactly the mask's digit count. With a parent, the parent must exist and must not
	 * be analytic ("S"), and GRAU is one plus the index of the last non-zero group (mask {1,2,2},
	 * 10200 gives groups 1,2,0, so GRAU 2). A top-level code gets the sentinel parent -999999999
	 * and GRAU 1.
	 */
	public static void calculaGrauECampoPai(DynamicVO vo, String nomeParametroMascara, String nomeEntidade, String nomeCampoPai, BigDecimal codigoGrupo) throws Exception {		
		int[] mask = 									getMascaraPorParametro(nomeParametroMascara);
		int grau =										0;
		int tamMask = 									BuilderHierarqUtil.getMaskLength(mask);
		String codigo =									codigoGrupo.toString();
		
		if (tamMask != codigo.length()){
			throw new IllegalArgumentException("Quantidade de dígitos do código deve ser: " + tamMask);
		}
		
		BigDecimal codPai = getNivelAnterior(mask, codigoGrupo);
		
		if(codPai != null && codPai.longValue() != 0 ) {
			DynamicVO voPai = null;
			try {
				// A lookup failure is rethrown as IllegalArgumentException, with the original kept
				// as its cause.
				voPai = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(nomeEntidade, new Object[] { codPai });
			} catch (Exception e) {
				IllegalArgumentException erro = new IllegalArgumentException("Código do Pai não encontrado!");
				erro.initCause(e);
				throw erro;
			}
			
			if("S".equals(voPai.getProperty("ANALITICO"))){
				throw new IllegalStateException("Grupo Pai é analítico não pode ter subníveis. Código pai: " + codPai);
			}
			
			int index = 0;
			int limite = 0;
			int[] dominios = new int[mask.length];

			for (int i=0; i<mask.length; i++) {
				int qtdMask = mask[i];
				limite += qtdMask;
				String maskCod = codigo.substring(index, limite);
				int cod = Integer.parseInt(maskCod);
				dominios[i] = cod;

				if (cod > 0) {
					grau = i + 1;
				}
				
				index += qtdMask;
			}

			// Rejects codes with an empty group before a filled one, e.g. groups 1,0,3.
			validaDominiosMascara(dominios);
		}
		else {
			codPai = BigDecimalUtil.valueOf(-999999999L);
			grau = 1;
		}
		
		vo.setProperty(nomeCampoPai,	codPai);
		vo.setProperty("GRAU",				BigDecimalUtil.valueOf(grau));
	}
	
	/**
	 * Returns the user's CODEMP only when a TFPFUN row matches both the user's CODFUNC and CODEMP;
	 * otherwise it returns null. Failures are handed to MGEModelException.throwMe.
	 */
	public static BigDecimal getCodEmpFuncionario(UsuarioVO usuVO, JdbcWrapper jdbcWrapper)
		throws MGEModelException {
		BigDecimal codEmp = null;

		try {
			ResultSet rs;
			PreparedStatement ps;
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT 1");
			sql.append(" FROM TSIUSU USU ");
			sql.append(" INNER JOIN TFPFUN FUN ");
			sql.append(" ON (FUN.CODFUNC = USU.CODFUNC AND FUN.CODEMP = USU.CODEMP)");
			sql.append(" WHERE");
			sql.append(" USU.CODUSU = ?");

			ps = jdbcWrapper.getPreparedStatement(sql.toString());
			ps.setBigDecimal(1, usuVO.getCODUSU());

			rs = ps.executeQuery();

			if (rs.next()) {
				codEmp = usuVO.getCODEMP();
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

		return codEmp;
	}
	
	/**
	 * Gives the highest code under codigoInicial by filling its trailing zero groups with nines,
	 * working right to left until the first non-zero group. Example: mask {1,2,2}, 10200 becomes
	 * groups 1,2,0, then 1,2,99, then 10299. Any failure becomes an IllegalStateException whose
	 * message lists the code, the partial result when there is one, the mask, and the parameter
	 * name.
	 */
	public static BigDecimal getCodigoFinal(BigDecimal codigoInicial, String nomeParametroMascara) {
		String resultNbr = null;
		int[] vMask = null;
		
        try {
        	vMask = getMascaraPorParametro(nomeParametroMascara);
        	int[] valueAsMask = getMaskedValue(vMask, codigoInicial);
        	
        	for (int i = vMask.length - 1; i >= 0; i--) {
        		if (valueAsMask[i] > 0){
        			break;
        		}
        		else{
        			valueAsMask[i] = Integer.parseInt(StringUtils.replicate("9", vMask[i]));
        		}
			}
        	
        	StringBuffer buf = new StringBuffer();
        	
        	for (int i = 0; i < vMask.length; i++) {
    			buf.append(StringUtils.stringZero(new Integer(valueAsMask[i]), vMask[i], false));
    		}
        	
        	resultNbr = buf.toString();
        	return BigDecimalUtil.valueOf(resultNbr);
        }
        catch (Exception e) {
			StringBuffer msg = new StringBuffer();
            
            msg.append("Erro ao gerar código final.");
            msg.append("\nCódigo inicial: ").append(codigoInicial);

            if (resultNbr != null) {
                msg.append("\nc\u00f3digo final: ").append(resultNbr);
            }

            if (vMask != null) { 
                msg.append("\nmáscara: ").append(buildMascString(vMask));
            }

            msg.append("\ntipo: ").append(nomeParametroMascara);

			IllegalStateException error = new IllegalStateException(msg.toString());
			error.initCause(e);
			
			throw error;
		}
	}

    /**
     * Renders widths as groups of nines joined by dots; {1,2,2} becomes "9.99.99".
     */
    private static String buildMascString(int[] v) {
        StringBuffer b = new StringBuffer();

        for (int item : v) {
            if (b.length() > 0) {
                b.append(".");
            }

            b.append(StringUtils.replicate("9", item));
        }

        return b.toString();
    }

	/**
	 * Walks up the project tree to the nearest project that has a Contrato whose CODPROJSINT
	 * points to it. An analytic project starts the search at its parent. Otherwise the project
	 * itself is checked first. The walk stops when getNivelAnterior reaches 0, and it throws if no
	 * contract was found.
	 */
	public static BigDecimal getContratoPorProjeto(BigDecimal codProjeto) throws Exception {
		int[] mascaraProjeto = getMascaraPorParametro("mge.mascara.projeto");
		EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codProjPai = null;
		
		if (isProjetoAnalitico(codProjeto, dwfEntityfacade)){
			codProjPai = getNivelAnterior(mascaraProjeto, codProjeto);
		}
		else{
			codProjPai = codProjeto;
		}
		
		BigDecimal numContrato = null;
		
		while (codProjPai.longValue() != 0){
			Collection result = dwfEntityfacade.findByDynamicFinderAsVO(new FinderWrapper("Contrato", "this.CODPROJSINT = ?", new Object[] { codProjPai }));
			
			if (!result.isEmpty()){
				// When several contracts match, the first one in the collection's order is used.
				numContrato = (BigDecimal) ((DynamicVO) result.iterator().next()).getProperty("NUMCONTRATO");
				break;
			}
			
			codProjPai = getNivelAnterior(mascaraProjeto, codProjPai);
		}
		
		if (numContrato == null){
			throw new Exception("Contrato não encontrado para o projeto: " + codProjeto);
		}
		
		return numContrato;
	}
	
	/**
	 * Parses the result-center mask parameter: each '9' adds a digit to the current level, each
	 * '.' starts a new level, and other characters are ignored. Example: "9.99.999" gives levels
	 * of 1, 2 and 3 digits. A missing or blank parameter throws IllegalStateException.
	 */
	public static NivelMascara[] getMascaraCR() throws Exception {
		String paramMascaraCenRes = (String) MGECoreParameter.getParameter("mge.mascara.centro.resultado");
		
		if (paramMascaraCenRes == null || (paramMascaraCenRes = paramMascaraCenRes.trim()).length() == 0){
			throw new IllegalStateException("Parâmetro de máscara para centro de resultados não definido.");
		}
		
		int nivel = -1;
		List niveis = new ArrayList();
		
		for(int i = 0; i < paramMascaraCenRes.length(); i++){
			char c = paramMascaraCenRes.charAt(i);
			
			if (c == '9'){
				// The first '9' creates level 0 when no '.' has created a level yet.
				if (niveis.isEmpty()){
					nivel++;
					niveis.add(new NivelMascara());
				}
				
				NivelMascara mascara = (NivelMascara) niveis.get(nivel);
				mascara.nroDigitos++; 
			}
			else if (c == '.'){
				nivel++;
				niveis.add(new NivelMascara());
			}
		}
		
		return (NivelMascara[]) niveis.toArray(new NivelMascara[0]);
	}
	
	/**
	 * One level of the result-center mask; getMascaraCR increments nroDigitos directly while
	 * parsing.
	 */
	public static class NivelMascara {
		private int nroDigitos;

		public int getNroDigitos() {
			return nroDigitos;
		}
	}
	
	public static int[] getMascaraPorParametro(String paramMask) throws Exception {
		String mascara = (String)MGECoreParameter.getParameter(paramMask);
		return BuilderHierarqUtil.buildMascara(mascara);
	}
	
	/**
	 * Runs validaCodigo on a 14-digit sample with a five-group mask of the same total width; an
	 * exception means the sample was rejected.
	 */
	public static void main(String[] args) throws Exception {
		int[] mask = {1, 4, 3, 3, 3};
		BigDecimal cod = new BigDecimal("10000000000000");
		MGEUtils.validaCodigo(cod, mask);
	}
	
    /**
     * Keeps the first grau groups of cod and zeroes the rest. Example: mask {1,2,2}, 10203 with
     * grau 1 gives 10000.
     */
    public static BigDecimal getValueFromGrau(int[] mask, BigDecimal cod, int grau) {
    	int[] maskedValue = getMaskedValue(mask, cod);
    	StringBuffer strCod = new StringBuffer();
    	
    	for (int i = 0; i < maskedValue.length; i++) {
    		if (i >= grau){
    			maskedValue[i] = 0;
    		}
    		
    		strCod.append(StringUtils.stringZero(Integer.valueOf(maskedValue[i]), mask[i]));
		}
    	
    	return BigDecimalUtil.valueOf(strCod.toString());
    }
    
    /**
     * Returns the parent code: the last non-zero group and every group after it are zeroed.
     * Example: mask {1,2,2}, 10203 gives 10200, and 10200 gives 10000. A top-level code such as
     * 10000 gives 0. All zeros leave i at -1, the result equals the input, and BigDecimal.ZERO is
     * returned.
     */
    public static BigDecimal getNivelAnterior(int[] mask, BigDecimal baseCode) {
		int[] maskedValue = getMaskedValue(mask, baseCode);
		StringBuilder codStb = new StringBuilder();

		int i;
		
		for (i = maskedValue.length - 1; i >= 0; i--) {
			if (maskedValue[i] > 0){
				break;
			}
		}
		
		for (int j = 0; j < maskedValue.length; j++) {
			if (j >= i){
				codStb.append(StringUtils.stringZero("", mask[j]));
			}
			else if (j > 0){
				codStb.append(StringUtils.stringZero(Integer.valueOf(maskedValue[j]), mask[j]));
			}
			else{
				// The first group is written without padding, because leading zeros vanish in the
				// number and the group may hold extra prefix digits.
				codStb.append(maskedValue[j]);
			}
		}

		BigDecimal nivelAnterior = BigDecimalUtil.valueOf(codStb.toString());
		return nivelAnterior.equals(baseCode) ? BigDecimal.ZERO : nivelAnterior;
    }
		
	/**
	 * Looks up in TDDCAM a column of the given table whose name ends in PAI, ignoring case. It
	 * returns the first matching row and throws when none exists. No ORDER BY is used, so with
	 * several matches the row chosen is not fixed.
	 */
	public static String getNomeCampoPai(String table, JdbcWrapper jdbc) throws Exception {
		jdbc.openSession();
		PreparedStatement pstm = jdbc.getPreparedStatement("SELECT NOMECAMPO FROM TDDCAM WHERE UPPER(NOMETAB) = ? AND UPPER(NOMECAMPO) LIKE '%PAI'");
		pstm.setString(1, table.toUpperCase());
		
		ResultSet rset = pstm.executeQuery();		
		if(rset.next()) {
			return rset.getString(1);
		}
		
		throw new Exception("Erro interno: Não foi encontrado campo de referência ao registro pai para a tabela '" + table + "'.");
	}	
	
	/**
	 * Gives the next code at the same level by incrementing the last non-zero group. If that
	 * overflows its width, the group becomes 0 and the next non-zero group to the left is
	 * incremented. Example: mask {1,2,2}, 10200 gives 10300, and 19900 gives 20000. Failures are
	 * wrapped in IllegalStateException.
	 */
	public static BigDecimal getProximoNivel(int[] mascara, BigDecimal codigoBase) {
		try {
			int[] maskedValue = getMaskedValue(mascara, codigoBase);
			for (int i = mascara.length-1; i > -1; i--) {
				if(maskedValue[i] > 0){
					maskedValue[i] = maskedValue[i] + 1;
					if(String.valueOf(maskedValue[i]).length() <= mascara[i]){
						break;
					} else {
						maskedValue[i] = 0;
					}
				}
			}
			
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < mascara.length; i++) {
				buf.append(StringUtils.stringZero(new Integer(maskedValue[i]), mascara[i]));
			}
			
			return BigDecimalUtil.valueOf(buf.toString());
			
		} catch (Exception e) {
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		}

	}
	
	/**
	 * Works on decimal digits, not mask groups. expoente counts trailing zeros. When they cover at
	 * least the last level's width, the digit just above them is incremented: with a 3-digit last
	 * level, 1020000 gives 1030000. Otherwise 1 is added, so 1020100 gives 1020101. All-zero input
	 * is rejected, and every failure is wrapped in IllegalStateException.
	 */
	public static BigDecimal getProximoNivelCR(BigDecimal centroResultado) {
		try {
			NivelMascara[] niveis = getMascaraCR();
			String s = centroResultado.toString();
			int i;
			
			for(i = s.length() - 1; i > -1; i--){
				char c = s.charAt(i);
				
				if (c != '0'){
					break;
				}
			}
			
			if (i < 0){
				throw new IllegalArgumentException("Centro de resultados inválido: " + centroResultado);
			}
			
			int expoente = s.length() - (i + 1);
			long valor = 0;
			
			if (expoente >= niveis[niveis.length - 1].nroDigitos){
				int mult = (int)Math.pow(10, expoente);
				
				valor = centroResultado.longValue() / mult;
				valor = (valor + 1) * mult;
			}
			else{
				valor = centroResultado.longValue() + 1;
			}
			
			return BigDecimalUtil.valueOf(valor);
		}
		catch (Exception e) {
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		}
	}
	
	/**
	 * Lists the active, usable products of a contract. Each gets its unit price from TCSPRE at the
	 * latest REFERENCIA on or before dhMov. Results are keyed by CODPROD in GRUPIMPRESSAO order,
	 * since LinkedHashMap keeps insertion order. Each value is a "servico" Element with quantity
	 * and total set to "0"; a missing price or group becomes "0".
	 */
	public static Map getServicosContrato(BigDecimal numContrato, Timestamp dhMov) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		Map servicos = new LinkedHashMap();
		
		try {			
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			StringBuffer sqlBuf = new StringBuffer();
			Collection params = new ArrayList();
			
			sqlBuf.append(" SELECT");
			sqlBuf.append(" PRO.CODPROD,");
			sqlBuf.append(" PRO.DESCRPROD,");
			sqlBuf.append(" PRO.CODVOL,");
			sqlBuf.append(" (SELECT PRE.VALOR");
			sqlBuf.append("    FROM TCSPRE PRE");
			sqlBuf.append("    WHERE");
			sqlBuf.append("    PRE.NUMCONTRATO = PSC.NUMCONTRATO AND");
			sqlBuf.append("    PRE.CODPROD = PSC.CODPROD AND");
			sqlBuf.append("    PRE.REFERENCIA = (");
			sqlBuf.append("       SELECT");
			sqlBuf.append("         MAX(PRE2.REFERENCIA)");
			sqlBuf.append("         FROM TCSPRE PRE2");
			sqlBuf.append("         WHERE");
			sqlBuf.append("         PRE2.NUMCONTRATO = PRE.NUMCONTRATO AND");
			sqlBuf.append("         PRE2.CODPROD = PRE.CODPROD AND");
			sqlBuf.append("         onlydate(PRE2.REFERENCIA) <= ?");
			sqlBuf.append("    )");
			sqlBuf.append(" ) AS VALOR,");
			sqlBuf.append(" PSC.GRUPIMPRESSAO");
			sqlBuf.append(" FROM");
			sqlBuf.append(" TGFPRO PRO");
			sqlBuf.append(" INNER JOIN TCSPSC PSC ON (PRO.CODPROD = PSC.CODPROD)");
			sqlBuf.append(" WHERE");
			sqlBuf.append(" PSC.SITPROD = 'A' AND");
			sqlBuf.append(" PSC.NUMCONTRATO = ? AND ");
			sqlBuf.append(" PRO.USOPROD = 'S' AND");
			sqlBuf.append(" PRO.ATIVO = 'S'");
			sqlBuf.append(" ORDER BY PSC.GRUPIMPRESSAO ");
			
			// Order matters: the first placeholder is in the price subquery (dhMov), and the
			// second filters the contract.
			params.add(dhMov);
			params.add(numContrato);
						
			jdbc.setTranslateMacros(true);
			jdbc.setMaxRows(-1);

			NativeSql nativeSql = new NativeSql(jdbc);
			ResultSet rset = nativeSql.executeQuery(sqlBuf, params);

			while(rset.next()){
				Element servicoElem = new Element("servico");
				servicoElem.setAttribute("codProd", 	rset.getString(1));
				servicoElem.setAttribute("descrProd", 	rset.getString(2));
				servicoElem.setAttribute("codVol", 		rset.getString(3));
				servicoElem.setAttribute("qtdServ", 	"0");
				servicoElem.setAttribute("vlrUnit", 	BigDecimalUtil.getValueOrZero(rset.getBigDecimal(4)).toString());
				servicoElem.setAttribute("total", 		"0");
				servicoElem.setAttribute("ordem", BigDecimalUtil.getValueOrZero(rset.getBigDecimal(5)).toString());
				
				// A repeated CODPROD replaces the earlier element but keeps the earlier position
				// in the map.
				servicos.put(rset.getBigDecimal(1), servicoElem);	
			}
			
			return servicos;			
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
			return null;
		}
		finally {
			if (jdbc != null){
				jdbc.closeSession();
			}
			
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the distinct CNAE values joined by ';', or an empty string when the table has none.
	 */
	public static String getSegmentos() throws MGEModelException {
		JdbcWrapper jdbc = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql sql = new NativeSql(jdbc);			
			sql = new NativeSql(jdbc);
						
			sql.appendSql(" SELECT DISTINCT CNAE FROM TGFCNAE ");
			
			ResultSet rs = sql.executeQuery();
			StringBuffer segmentos = new StringBuffer();
			
			while(rs.next()){
				segmentos.append(segmentos.length() > 0 ? ";" : "");
				segmentos.append(rs.getString(1));
			}
			
			return segmentos.toString();
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
			return null;
		}
		finally {
			if (jdbc != null){
				jdbc.closeSession();
			}
		}
	}
	
	public static int[] getMaskedValue(int[] mask, BigDecimal code) {
		return getMaskedValue(mask, code.toString());
	}
	
	/**
	 * Splits a code into one int per group, treating the code as right-aligned in the mask.
	 * Example: mask {1,2,2}, "10203" gives [1,2,3] and "203" gives [0,2,3]. Extra leading digits
	 * are prefixed to the first group, so "1210203" gives [121,2,3].
	 */
	public static int[] getMaskedValue(int[] mask, String codeStr) {
		int maskSize = getMaskLen(mask);
		int[] maskedValue = new int[mask.length];
		
		int excesso = codeStr.length() - maskSize;
		String prefixCellZero = null;
		
		if(excesso > 0) {
			prefixCellZero = codeStr.substring(0, excesso);
			codeStr = codeStr.substring(excesso);
		}
		
		int pos = 0;
		
		for(int i = 0; i < mask.length; i++) {
			String cell = "";
			
			for(int j = 0; j < mask[i]; j++) { 
				// True while pos lies in the implied left padding before the first real digit.
				if (codeStr.length() + pos + 1 <= maskSize){   
					cell += "0";
				}
				else {
					cell += codeStr.charAt(pos - (maskSize - codeStr.length()));
				}
				
				pos++;
			}
			
			maskedValue[i] = Integer.parseInt(cell);
		}
		
		if (prefixCellZero != null){
			maskedValue[0] = Integer.parseInt(prefixCellZero + String.valueOf(maskedValue[0]));
		}
		
		return maskedValue;
	}
	
	public static void validaCodigo (BigDecimal codigo, int[] mask) throws Exception{
		String codigoAsString = codigo.toString(); 
		validaCodigo(codigoAsString, mask);
	}
	
	/**
	 * Rejects codes longer than the mask total, and codes with a zero group to the left of a
	 * non-zero one. The scan runs from the right, and the first non-zero group turns off
	 * acceptance of zeros. Example: with mask {1,2,2}, 10200 passes but 10003 fails. So does
	 * "203", whose top group is 0.
	 */
	public static void validaCodigo (String codigoAsString, int[] mask) throws Exception {
		int masklen = getMaskLen(mask);
		
		if(codigoAsString.length() > masklen) {
			throw new Exception("O código deve possuir no máximo " + masklen + " dígitos para ser compatível com a máscara.");
		}
		
		int[] maskedValue = getMaskedValue(mask, codigoAsString);
		boolean aceitaZero = true;
				
		for(int j = maskedValue.length-1; j >= 0; j--){
			if(maskedValue[j] != 0) {
				aceitaZero = false;
			}
			else if (!aceitaZero) {
				throw new Exception("Valor inválido conforme a máscara, pois possui valor ZERO entre os níveis.");
			}
		}
	}
	
	/**
	 * Throws when the last non-zero group comes after the last empty group; grau and
	 * ultimoDominioVazio hold those indexes. [1,0,3] fails, while [1,2,0] and all zeros pass.
	 */
	public static void validaDominiosMascara(int[] dominios) {
		int grau = 0;
		int ultimoDominioVazio = -1;

		for (int i=0; i<dominios.length; i++) {
			if (dominios[i] > 0) {
				grau = i;
			}
			else {
				ultimoDominioVazio = i;
			}
		}

		if (ultimoDominioVazio >= 0) {
			if (grau > ultimoDominioVazio) {
				throw new IllegalArgumentException("Não é possível encontrar o nível anterior para o código informado.");
			}
		}
	}
	
	private static int getMaskLen(int[] mascara){
		int maskLen = 0;
		
		for(int i = 0; i < mascara.length; i++) {
			maskLen += mascara[i];
		}
		
		return maskLen;
	}
	
	/**
	 * Loads the project by primary key and tests ANALITICO for "S".
	 */
	private static boolean isProjetoAnalitico(BigDecimal codProj, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("Projeto", codProj).getValueObject();
		
		return "S".equals((String) vo.getProperty("ANALITICO"));
	}
	
	/**
	 * Reports whether the class SDA can be loaded from the classpath.
	 */
	public static boolean isSasPresent(){
		try {
			Class.forName("br.com.meldaria.modelcore.SDA");
			return true;
		} catch (java.lang.ClassNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * When the resource is blocked, redirects to the block page with the message, the resource id,
	 * the blocking user, and the requested URL in Base64. Without a block the response is left
	 * alone. Any exception redirects to the same page with its message (or a generic one) and
	 * codUsuBlq -1.
	 */
	public static void tratarControleBloqueado(String resourceId, HttpServletResponse response, StringBuffer requestURL) throws IOException {
		try{
			InfoBloqueioControle infoTelaBloqueada = validaBloqueioControle(resourceId);
			if(infoTelaBloqueada != null){
				response.sendRedirect("../mge/errorBloqueioTela.jsp?e=" + infoTelaBloqueada.getMsg() +
						"&resourceID=" + resourceId + "&codUsuBlq=" + infoTelaBloqueada.getCodUsu() +
						"&requestedURL=" + Base64Impl.encode(requestURL.toString().getBytes()));
			}
		} catch (Exception e) {
			String erro = e.getMessage();
			if(e.getMessage() == null) {
				erro = "Erro interno.";
			}

			response.sendRedirect("../mge/errorBloqueioTela.jsp?e=" + erro + "&codUsuBlq= -1");

			e.printStackTrace();
		}
	}

	/**
	 * Returns block info for resourceID. The message is HTML built from translated texts plus
	 * MOTIVO, with newlines turned into <br>, and codUsu becomes zero when empty. Any exception
	 * gives null, and the session is closed in every case.
	 */
	public static InfoBloqueioControle validaBloqueioControle(String resourceID) {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			DynamicVO bloqueioControleVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("BloqueioControle", new Object[] { resourceID });

			InfoBloqueioControle info = new InfoBloqueioControle();
			info.msg = "<b>" + I18nServerSideBundle.getString("TelaTemporariamenteIndispo", MGEUtils.class) +
					"</b></br></br>" + I18nServerSideBundle.getString("msgMotivo", MGEUtils.class) + "</br> " +
					StringUtils.getNullAsEmpty(bloqueioControleVO.asString("MOTIVO")).replaceAll("\n", "<br>");

			info.codUsu = bloqueioControleVO.asBigDecimalOrZero("CODUSU");

			return info;

		} catch (Exception ignored) {
			// sem registro de bloqueio: controle liberado
		} finally {
			JapeSession.close(hnd);
		}

		return null;
	}

	/**
	 * Fields are package-private so validaBloqueioControle can fill them directly.
	 */
	public static class InfoBloqueioControle {

		String msg;
		BigDecimal codUsu;

		public String getMsg() {
			return this.msg;
		}

		public BigDecimal getCodUsu() {
			return this.codUsu;
		}
	}
}
