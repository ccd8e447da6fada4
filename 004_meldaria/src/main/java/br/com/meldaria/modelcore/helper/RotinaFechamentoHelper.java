package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;

import com.meldaria.util.JdbcUtils;

import java.sql.CallableStatement;
import java.sql.Connection;

/**
 * Codes passed to STP_SET_ROTINA_FEC_CTB to mark which closing routine is running; SEM_ROTINA
 * clears the mark.
 */
public class RotinaFechamentoHelper {

	/**	Agendamento de lancamentos*/
	public static final  String AGENDAMENTO = "1";
	/**	Contabilizacao das devedoras duvidosa*/
	public static final String CONTABILIZACAO_DEV_DUVIDOSOS = "2";
	/**	Recuperacao Devedores Duvidosos*/
	public static final String RECUPERACAO_DEV_DUVIDOSOS = "3";
	/**	Importacao de lotes acionados pela rotina po criacao de arquivos de exportacao de lancamentos*/
	public static final String IMPORTACAO_LOTES = "4";
	/**	Importacao de lotes acionados pela rotina po criacao de arquivos ECD*/
	public static final String IMPORTACAO_LOTES_ECD = "5";
	/**	Contabilizacao dos creditos de PIS/COFINS do ativo imobilizado*/
	public static final String CTB_CRED_PIS_COFINS_ATIVO_IMOB = "6";
	/**	Geracao de notas de uso e consumo relacionadas com os créditos de ICMS e IPI*/
	public static final String GERACAO_ICMS_IPI = "7";
	/**	Geracao de notas de uso e consumo relacionadas com os creditos de ISS*/
	public static final String GERACAO_ISS = "8";
	/**	Recalculo de Custo*/
	public static final String RECALCULO_CUSTO = "9";
	
	
	/**	Inclusao do Mov Bancario*/
	public static final  String INCLUSAO_MOVIMENTO_BANCARIO = "A";
	/**	Renegociacao de titulos*/
	public static final String RENEGOCIACAO_TITULOS_MOVIMENTO_FIN = "B";
	/**	Nenhuma rotina*/
	public static final String SEM_ROTINA = "0";

	
	/**
	 * Opens a session first when the wrapper has no connection. Any exception is printed to
	 * standard output and not rethrown.
	 */
	public static void setRotinaFechamentoCtb(JdbcWrapper jdbcWrapper, final String rotina) throws Exception{
	    Connection c = null;
		CallableStatement cstmt = null;
		try{
          c = jdbcWrapper.getConnection();
          if(c == null){
              jdbcWrapper.openSession();
              c = jdbcWrapper.getConnection();
          }
		  cstmt = c.prepareCall("{call STP_SET_ROTINA_FEC_CTB(?)}");
		  cstmt.setString(1, rotina);
		  cstmt.execute();
		}catch(Exception ignore){
		  System.out.println("Error: " + ignore);
		}finally{
		  // Only the statement is closed; the connection stays with the wrapper for the rest of
		  // its session.
		  JdbcUtils.closeStatement(cstmt);
		}
	}
}
