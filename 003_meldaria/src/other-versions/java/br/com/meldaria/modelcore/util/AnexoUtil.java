package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.facades.DWFCRUDFacade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class AnexoUtil {
	
	public final static String TIPO_ANEXO_OS = "W";
	public final static String TIPO_ANEXO_PROJETO = "G";
	
	/**
	 * Metodo que retorna o numero de anexos na ATA 
	 * 
	 * @param facade DWFCRUDFacade
	 * @param codAta BigDecimal
	 * @param tipo String
	 * 
	 * @return int
	 * 
	 * @throws Exception
	 */
	public static int getNumeroAnexos(DWFCRUDFacade facade, BigDecimal codAta, String tipo) throws Exception {
		int nroAnexos = 0;
		
		//Composicao da query
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT COUNT(1)");
		sql.append(" FROM TSIATA");
		sql.append(" WHERE");
		sql.append(" (CODATA = ? AND TIPO = ?)");
		
		//Caso seja uma OS deve considerar os anexos Publicos do Projeto tambem
		if (TIPO_ANEXO_OS.equals(tipo)) {
			// For an OS, codAta is also used as NUMOS to find the project (NUFAP). Public project
			// attachments of type G are then counted too.
			sql.append(" OR (CODATA = (SELECT NUFAP FROM TCSOSE WHERE NUMOS = ?) AND TIPO = ? AND PUBLICO = ?)");
		}
		
		//Definindo os parametros
		Collection params = new ArrayList();
		// The order must match the placeholders: codAta and tipo, then for an OS the NUMOS, the
		// project type and the PUBLICO flag.
		params.add(codAta);
		params.add(tipo);
		if (TIPO_ANEXO_OS.equals(tipo)) {
			params.add(codAta);
			params.add(TIPO_ANEXO_PROJETO);
			params.add("S");
		}
		
		//Executando a query
		Collection result = facade.runNativeSelect(sql.toString(), params, 0);
		
		// COUNT yields one row; an empty result still returns 0.
		if (!result.isEmpty()) {
			//Obtendo o resultado
			Object[] objData = (Object[]) result.iterator().next();
			BigDecimal bigDecimal = (BigDecimal) objData[0];
			
			//Efetuando o parse para int
			nroAnexos = bigDecimal.intValue();
		}
		
		return nroAnexos;
	}
	
}
