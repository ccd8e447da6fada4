/*
 * Builds a SQL filter fragment on the UNIDADE column from a user's management-unit access rows.
 * getNivelUnidadesComAcesso runs one access query twice on the same statement: first to collect
 * units the user may see, then, with the flags swapped, to collect units denied to them. Each unit
 * code is turned by getNivelUnidade into a prefix for a LIKE or NOT LIKE term. That prefix follows
 * the unit mask read through MGEUtils.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class AcessoUnidadeGerencialUtil {

	/**
	 * Returns text such as "( UNIDADE LIKE 'a%' OR UNIDADE LIKE 'b%' ) AND UNIDADE NOT LIKE 'c%'
	 * ". It returns an empty string when neither pass yields rows, and when there are no grants
	 * the first NOT LIKE term has no leading AND.
	 */
	public static String getNivelUnidadesComAcesso(BigDecimal codUsuarioLogado) throws Exception {
		JdbcWrapper jdbc = null;
		StringBuffer whereUnidadeAcessosBuffer = new StringBuffer();
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
	    	
			DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsuarioLogado);
		        
			/*
			 * BUSCA AS UNIDADES GERENCIAIS QUE USUÁRIO E GRUPO DO USUÁRIO TEM PERMISSÃO
			*/
			NativeSql sqlAcessos = new NativeSql(jdbc);
			sqlAcessos.appendSql(" SELECT DISTINCT UNG.UNIDADE ");
			sqlAcessos.appendSql(" FROM TMIAUN AUN ");
			sqlAcessos.appendSql("	   INNER JOIN TMIUNG UNG ON (UNG.CODUNG = AUN.CODUNG) ");
			sqlAcessos.appendSql(" WHERE ");
			// A user-level row (CODGRUPO 0) with the wanted flag counts directly. A group-level
			// row (CODUSU 0) counts only if the user has no own row for the same CODUNG carrying
			// the opposite flag NOTACESSO. A null TEMACESSO reads as 'N'.
			sqlAcessos.appendSql("	   ( ");
			sqlAcessos.appendSql("	   	 	 (AUN.CODUSU = :CODUSU AND ");
			sqlAcessos.appendSql("		 	  AUN.CODGRUPO = 0 AND ");
			sqlAcessos.appendSql("	   	 	  nullValue(AUN.TEMACESSO,'N') = :TEMACESSO) ");
			sqlAcessos.appendSql("	   OR ");
			sqlAcessos.appendSql("	   	 	 (AUN.CODGRUPO = :CODGRUPO AND ");
			sqlAcessos.appendSql("		     AUN.CODUSU = 0 AND ");
			sqlAcessos.appendSql("		     nullValue(AUN.TEMACESSO,'N') = :TEMACESSO AND ");
			sqlAcessos.appendSql("		     NOT EXISTS ");
			sqlAcessos.appendSql("		     ( ");
			sqlAcessos.appendSql("	   	 	 	  SELECT 1 FROM TMIAUN AUN2 ");
			sqlAcessos.appendSql("		   	 	  WHERE ");
			sqlAcessos.appendSql("		   	 	   AUN2.CODUSU = :CODUSU AND ");
			sqlAcessos.appendSql("				   AUN2.CODGRUPO = 0 AND ");
			sqlAcessos.appendSql("				   AUN2.CODUNG = AUN.CODUNG AND ");
			sqlAcessos.appendSql("				   nullValue(AUN2.TEMACESSO,'N') = :NOTACESSO ");
			sqlAcessos.appendSql("		         ) ");
			sqlAcessos.appendSql("		) ");
			sqlAcessos.appendSql("	   ) ");
			sqlAcessos.appendSql("ORDER BY UNG.UNIDADE ");
		        
			sqlAcessos.setReuseStatements(true);
		        
			ResultSet rset = null;
		        
			try {
				sqlAcessos.setNamedParameter("CODUSU", usuarioVO.asBigDecimal("CODUSU"));
				sqlAcessos.setNamedParameter("CODGRUPO", usuarioVO.asBigDecimal("CODGRUPO"));
				sqlAcessos.setNamedParameter("TEMACESSO", "S");
				sqlAcessos.setNamedParameter("NOTACESSO", "N");
				rset = sqlAcessos.executeQuery();
					
				while (rset.next()) {
					String nivelUnidade = getNivelUnidade(rset.getString(1));
					if(whereUnidadeAcessosBuffer.length() > 0) {
						whereUnidadeAcessosBuffer.append(" OR ");
					}  else {
						whereUnidadeAcessosBuffer.append(" ( ");
					}
					whereUnidadeAcessosBuffer.append(new StringBuilder(" UNIDADE LIKE '").append(nivelUnidade).append("%' ").toString());
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}	
			
			if(whereUnidadeAcessosBuffer.length() > 0) {
				whereUnidadeAcessosBuffer.append(" ) ");
			}
				
			/*
			 * BUSCA AS UNIDADES GERENCIAIS QUE O USUÁRIO LOGADO NÃO TEM ACESSO E O SEU GRUPO NÃO TENHA ACESSO
			 */
			sqlAcessos.setNamedParameter("CODUSU", usuarioVO.asBigDecimal("CODUSU"));
			sqlAcessos.setNamedParameter("CODGRUPO", usuarioVO.asBigDecimal("CODGRUPO"));
			sqlAcessos.setNamedParameter("TEMACESSO", "N");
			sqlAcessos.setNamedParameter("NOTACESSO", "S");
			
			try {
				rset = sqlAcessos.executeQuery();
				while (rset.next()) {
					String nivelUnidade = getNivelUnidade(rset.getString(1));
					// Denied prefixes lose their leading zeros here, while the LIKE terms above
					// keep them.
					nivelUnidade = removeZerosAEsquerda(nivelUnidade);
					if(whereUnidadeAcessosBuffer.length() > 0) {
						whereUnidadeAcessosBuffer.append(" AND ");
					}
					whereUnidadeAcessosBuffer.append(new StringBuilder(" UNIDADE NOT LIKE '").append(nivelUnidade).append("%' ").toString());
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return whereUnidadeAcessosBuffer.toString();
	}

	 private static String removeZerosAEsquerda(String nivelUnidade) {
		 // Parsing as BigDecimal strips leading zeros, e.g. "020402" becomes "20402". Non-numeric
		 // or empty text throws NumberFormatException.
		 BigDecimal nivel = new BigDecimal(nivelUnidade);
		 nivelUnidade = nivel.toString();
		 return nivelUnidade;
	}

	public static void main(String[] args) {
		 try {
			System.out.println(getNivelUnidade("0204020000"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getNivelUnidade(String unidade) throws Exception {
		int[] mascara = MGEUtils.getMascaraPorParametro("mge.mascara.unidadegerencial");
        String maskedUnidade = MGEUtils.applyMask(mascara, unidade);
        String unidadeNivel;
        
		// i ends one past the last character that is neither '0' nor '.', then the second loop
		// moves it to the next '.' so zeros inside that last significant segment are kept. For a
		// masked "02.10.00", '1' sits at 3, so i becomes 4; the dot at 5 sets i to 5, and the
		// result is "0210". If every character is '0' or '.', the result is the text before the
		// first dot, or empty if there is no dot.
		int i = 0;
        for (int j = maskedUnidade.length() - 1; j >= 0; j--) {
            if (maskedUnidade.charAt(j) != '0' && maskedUnidade.charAt(j) != '.') {
            	 i = j + 1;
                 break;
            }
        }
                     
        for (int k = i; k <= maskedUnidade.length() - 1; k++) {
            if (maskedUnidade.charAt(k) == '.') {
	           i = k;
	           break;
	        }
        }
                            
        unidadeNivel = maskedUnidade.substring(0, i).replaceAll("\\.", "");
       
		return unidadeNivel;
	}
	
}
