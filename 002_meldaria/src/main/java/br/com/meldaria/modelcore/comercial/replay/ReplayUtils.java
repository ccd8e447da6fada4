/*
 * Utility routines for the replay tool. They record processing logs, read the data dictionary
 * (instances, columns, anonymized fields, procedures and triggers), export result sets or event
 * maps as JSON files, convert imported values into SQL literals, and zip or unzip those files.
 * Every file routine resolves paths against the shared static tempFilePath, so changing it with
 * setTempFilePath affects every later export, unzip and stream copy. Dictionary queries branch on
 * isOracle(): Oracle uses its USER_* views, and other databases use INFORMATION_SCHEMA or
 * SYSOBJECTS. escapeExportador and escapeImportador form a pair, reversing each other's
 * control-character escapes across an export and a later import.
 */
package br.com.meldaria.modelcore.comercial.replay;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.homologacao.model.Base;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Classe com métodos uteis para diversas partes da ferramenta
 */
public class ReplayUtils {

	/**
	 * Base folder for every generated or extracted JSON and zip file. It starts from a server
	 * system property and is a mutable static shared by all threads and callers.
	 */
	private static String tempFilePath = System.getProperty("jboss.server.temp.dir");
	/**
	 * Renders date and timestamp columns in resultsetParaJson, for example a day, month and year
	 * followed by hours, minutes and seconds in 24-hour form.
	 */
	private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" );
	/**
	 * Grava uma linha na tabela de log do processamento
	 * 
	 * @param tipProc
	 * @param tabela
	 * @param condicao
	 * @param numOs
	 * @throws Exception
	 */
	public static void geraLogProcesso( String tipProc, String tabela, String condicao, BigDecimal numOs ) throws Exception{		
		// Delegates to the full overload with no file names and no generated table, so those three
		// log columns are stored as null.
		geraLogProcesso( tipProc, tabela, condicao, numOs, null, null, null );
	}
	
	/**
	 * Grava uma linha na tabela de log do processamento
	 * 
	 * @param tipProc
	 * @param tabela
	 * @param condicao
	 * @param numOs
	 * @throws Exception
	 */
	public static void geraLogProcesso( String tipProc, String tabela, String condicao, BigDecimal numOs, String arquivoImp, String arquivoBkp, String tabelaPrincipal ) throws Exception{		
		
		// Builds a LogReplay value object from the entity's defaults, then overwrites the fields
		// below before persisting it.
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();  
		DynamicVO logVO = (DynamicVO) facade.getDefaultValueObjectInstance("LogReplay");
 
		logVO.setProperty("NUMOS", 			numOs);
		logVO.setProperty("TIPPROC", 		tipProc);
		// tabela and condicao must not be null, because both are upper-cased here and a null would
		// throw before anything is written.
		logVO.setProperty("TABELA", 		tabela.toUpperCase());
		logVO.setProperty("CONDICAO", 		condicao.toUpperCase());
		// Needs an authenticated user in the current context, because the user ID is taken from
		// it.
		logVO.setProperty("CODUSU", 		AuthenticationInfo.getCurrent().getUserID() );
		logVO.setProperty("DHPROC", 		new Timestamp( System.currentTimeMillis() ) );
		logVO.setProperty("NOMEARQUIVOORI", arquivoImp ); 
		logVO.setProperty("NOMEARQUIVOBKP", arquivoBkp ); 
		logVO.setProperty("TABELAGERADA", 	tabelaPrincipal );  
		
	 	// Persists the log row through the facade obtained above. Any failure propagates to the
	 	// caller as an Exception.
	 	facade.createEntity( "LogReplay", (EntityVO) logVO );
	}
	
	

	/**
	 * 
	 * @param pFilePath
	 */
	public static void setTempFilePath(String pFilePath) {
		// Replaces the folder for all later file operations in this class, not just for the
		// caller.
		tempFilePath = pFilePath;
	}
	
	/**
	 * 
	 * @return
	 */
	public static String getTempFilePath() {
		return tempFilePath;
	}
	
	/**
	 * Obtem todas tabelas vinculadas ao mapa que são preenchidas pelo provider
	 * 
	 */
	public static Element tabelasProvider( BigDecimal codMapa, JdbcWrapper jdbc) throws Exception {
		NativeSql queTabelasProvider = null;
		ResultSet rsTabelasProvider = null;

		try {

			queTabelasProvider = new NativeSql(jdbc);

			// DISTINCT means a source table mapped several times under the same map appears only
			// once in the returned element.
			queTabelasProvider.appendSql("SELECT DISTINCT TABORIGEM FROM TRPTAB WHERE CODMAPA = :CODMAPA");
			queTabelasProvider.setNamedParameter("CODMAPA", codMapa);

			Collection<String> tabelas = new ArrayList<String>();
			rsTabelasProvider = queTabelasProvider.executeQuery();

			while (rsTabelasProvider.next()) {
				String tabela = rsTabelasProvider.getString("TABORIGEM");
				tabelas.add(tabela);
			}
			
			// Builds an element of the form tabelas containing one tabela child per source table
			// name. If the map has no tables, an empty tabelas element is returned.
			Element tabelasElem = new Element("tabelas");

			for (String tab : tabelas) {
				Element tabelaElem = new Element("tabela");
				tabelaElem.addContent(tab);
				tabelasElem.addContent(tabelaElem);
			}
			
			return tabelasElem;

		} finally {
			// Only the query and result set are released. The JdbcWrapper belongs to the caller
			// and stays open.
			NativeSql.releaseResources(queTabelasProvider);
			JdbcUtils.closeResultSet(rsTabelasProvider);
		}

	}
	
	/**
	 * Valida se a tabela esta vinculada ao mapa
	 * 
	 * @param codMapa
	 * @param tabela
	 * 
	 * @return TRUE = OK / vinculada ao mapa
	 * 
	 * @throws Exception
	 */
	public static boolean validaTabelaMapa(BigDecimal codMapa, String tabela) throws Exception {

		// Counts TRPTAB rows linking the map to the table. A null count becomes zero, so a missing
		// link returns false, and any count of one or more returns true.
		return BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(*)", "TRPTAB", "CODMAPA = :CODMAPA AND TABORIGEM = :TABORIGEM", new Object[] { codMapa, tabela })).compareTo(BigDecimal.ZERO) != 0;

	}

	/**
	 * Obtem o nome da instancia vinculada a tabela
	 * 
	 * @param tabela
	 * @param jdbc
	 * @return
	 * @throws Exception
	 */
	public static String getNomeInstancia(String tabela, JdbcWrapper jdbc) throws Exception {
		NativeSql queInstancia = null;
		ResultSet rsInstancia = null;
		String nomeInstancia = null;
		
		try {
			queInstancia = new NativeSql(jdbc);

			// Combines instances flagged as root with those that have no parent. UNION drops a row
			// that meets both conditions, and ORDER BY 1 sorts by NUINSTANCIA, so the
			// lowest-numbered candidate is picked.
			queInstancia.appendSql("SELECT NUINSTANCIA, NOMEINSTANCIA FROM ( ");
			queInstancia.appendSql("    SELECT NUINSTANCIA, NOMEINSTANCIA FROM TDDINS WHERE NOMETAB = "
					+ ":NOMETABELA AND RAIZ='S'");
			queInstancia.appendSql("        UNION");
			queInstancia.appendSql("    SELECT NUINSTANCIA, NOMEINSTANCIA FROM TDDINS WHERE NOMETAB = "
					+ ":NOMETABELA AND NUINSTANCIAPAI IS NULL ) X ");
			queInstancia.appendSql("ORDER BY 1");
			queInstancia.setNamedParameter("NOMETABELA", tabela);

			rsInstancia = queInstancia.executeQuery();

			// Only the first row is read. Without a match the method returns null.
			if (rsInstancia.next()) {
				nomeInstancia = rsInstancia.getString("NOMEINSTANCIA");
			}

		} finally {
			NativeSql.releaseResources(queInstancia);
			JdbcUtils.closeResultSet(rsInstancia);
		}

		return nomeInstancia;
	}
	
	/**
	 * Obtem a descrição da instancia vinculada a tabela
	 * 
	 * @param tabela
	 * @param jdbc
	 * @return
	 * @throws Exception
	 */
	public static String getDescricaoInstancia(String tabela, JdbcWrapper jdbc) throws Exception {
		NativeSql queInstancia = null;
		ResultSet rsInstancia = null;
		String nomeInstancia = null;
		
		try {
			queInstancia = new NativeSql(jdbc);

			// Same candidate selection as getNomeInstancia, ordered by NUINSTANCIA, but the
			// description column is returned instead of the name.
			queInstancia.appendSql("SELECT NUINSTANCIA, DESCRINSTANCIA FROM ( ");
			queInstancia.appendSql("    SELECT NUINSTANCIA, DESCRINSTANCIA FROM TDDINS WHERE NOMETAB = "
					+ ":NOMETABELA AND RAIZ='S'");
			queInstancia.appendSql("        UNION");
			queInstancia.appendSql("    SELECT NUINSTANCIA, DESCRINSTANCIA FROM TDDINS WHERE NOMETAB = "
					+ ":NOMETABELA AND NUINSTANCIAPAI IS NULL ) X ");
			queInstancia.appendSql("ORDER BY 1");
			queInstancia.setNamedParameter("NOMETABELA", tabela);

			rsInstancia = queInstancia.executeQuery();

			if (rsInstancia.next()) {
				nomeInstancia = rsInstancia.getString("DESCRINSTANCIA");
			}

		} finally {
			NativeSql.releaseResources(queInstancia);
			JdbcUtils.closeResultSet(rsInstancia);
		}

		return nomeInstancia;
	}

	/**
	 * Retorna o conteudo de um campo Clob no formato Element
	 * 
	 * @param rs
	 * @param fieldName
	 * @return
	 * @throws Exception
	 */
	public static Element getClobToElemt(ResultSet rs, String fieldName) throws Exception {

		// A null CLOB column returns null rather than an element.
		Clob clob = rs.getClob(fieldName);

		if (clob != null) {

			char[] value = null;

			if (clob != null) {

				Reader reader = clob.getCharacterStream();
				// The buffer is sized to the full CLOB length, cast to int, and filled with a
				// single read call.
				value = new char[(int) clob.length()];
				int charsReaden = reader.read(value);

				// A partial read counts as an error: for example a length of 500 with only 320
				// characters read. A read of zero or -1 is not treated as an error and leaves the
				// buffer as allocated.
				if ((charsReaden > 0) && (charsReaden != (int) clob.length())) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05191", new Exception("Erro ao ler coluna CLOB (larg: " + clob.length() + ", lidos:" + charsReaden + ")."));
				}

				Document doc = XMLUtils.buildDocumentFromString(new String(value));
				// Detaching the root lets the returned element be added to another JDOM document
				// without carrying its parent document along.
				return doc.detachRootElement();
			}
		}

		return null;
	}


	/**
	 * Grava os registros do resultset em um arquivo json
	 * 
	 * @param rset
	 * @return
	 * @throws Exception
	 */
	public static File resultsetParaJson(ResultSet rset, String nomeArquivo, String tabela, String charSet, Boolean expCamAd) throws Exception {
        // Output goes to tempFilePath/nomeArquivo.json, overwriting any existing file, and the
        // same path is returned at the end. Records are streamed one by one rather than built as
        // one JSON tree.
        FileOutputStream output = new FileOutputStream(tempFilePath + File.separator + nomeArquivo + ".json");
        
        ResultSetMetaData rsmd = rset.getMetaData();
        int count = 0;
        int timeToFlush = 0;
        // A null charSet writes bytes in the platform default encoding; otherwise the named
        // charset is used for every fragment, including separators.
        output.write(charSet == null ? "[\n".getBytes() : "[\n".getBytes(charSet));
        while (rset.next()) {
            // Writes a comma separator before every record except the first, so the output forms
            // one JSON array.
            if (count++ > 0) {
                output.write(charSet == null ? ",\n".getBytes() : ",\n".getBytes(charSet));
            }
            JsonObject record = new JsonObject();
            record.addProperty("TAB_EXPORT", tabela);

            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                String col = rsmd.getColumnLabel(i);
                // The column's Java class name from the driver decides below how each value is
                // formatted.
                Class<?> type = Class.forName(rsmd.getColumnClassName(i));
                Object value = null;

                // Columns whose label starts with AD_ are left out unless expCamAd is true. A
                // label of exactly AD_ is still exported because it needs more than three
                // characters to be skipped.
                if ((col.length() > 3) && "AD_".equals(col.substring(0, 3)) && !expCamAd) {
                    continue;
                }
                // Runs a dictionary query for each exported column of each row, even when the
                // value turns out to be null.
                Boolean anonimiza = isAnonimo(tabela, col);

                // Null values are omitted from the record entirely rather than written as empty
                // properties.
                if (rset.getObject(i) != null) {
                    if (Date.class.isAssignableFrom(type) || Timestamp.class.isAssignableFrom(type)) {
                    	value = dateTimeFormatter.format(rset.getTimestamp(i));
                    } else if (Number.class.isAssignableFrom(type)) {
                        // Anonymized numeric fields are always exported as 0.
                        if (anonimiza) {
                            value = 0L;
                        } else {
                            value = rset.getBigDecimal(i);
                        }
                    } else if (String.class.isAssignableFrom(type)) {
                        if (anonimiza) {
                            BigDecimal colLength = getTamanhoCampo(tabela, col);
                            // Short anonymized text is masked to its declared width: a column of
                            // length 5 becomes XXXXX. A width of 12 or more is replaced by the
                            // fixed text DADO ANONIMO instead.
                            if (colLength.compareTo(new BigDecimal(12)) < 0) {
                                StringBuffer saida = new StringBuffer();

                                int contador = 0;
                                while (contador < colLength.intValue()) {
                                    contador++;
                                    saida.append("X");
                                }

                                value = saida;
                            } else {
                                value = "DADO ANONIMO";
                            }
                        } else {
                            // Escaped here before Gson escapes again on serialization;
                            // escapeImportador later undoes this first layer.
                            value = escapeExportador(rset.getString(i));
                        }
                    } else if (Clob.class.isAssignableFrom(type)) {
                        // CLOB contents are never exported; only a placeholder text is written.
                        value = "TEXTO LONGO";
                    } else {
                        // Columns of any other class, such as binary data, are skipped silently.
                        continue;
                    }
                    // Every exported value, numbers and dates included, is stored as a JSON string
                    // property.
                    record.addProperty(col, StringUtils.getNullAsEmpty(value));
                }
            }
            output.write(charSet == null ? record.toString().getBytes() : record.toString().getBytes(charSet));
            // timeToFlush is incremented before the comparison, so the stream is flushed after
            // every 1001 records.
            if (++timeToFlush > 1000) {
                output.flush();
                timeToFlush = 0;
            }
        }
	    // Closes the array. An empty result set yields a file containing only the opening and
	    // closing brackets.
	    output.write(charSet == null ? "\n]".getBytes() : "\n]".getBytes(charSet));
	    output.flush();
	    output.close();

	    // Returns a new File for the same path built above, so callers get the written file.
	    return new File(tempFilePath + File.separator + nomeArquivo + ".json");
	}
	
	
	/**
	 * Grava a coleção de eventos em um arquivo json
	 */
	public static File mapParaJson( String nomeArquivo, Collection<Map<String, String>> eventosDb ) throws Exception {
	    // Output goes to tempFilePath/nomeArquivo.json in the platform default encoding, with the
	    // same array framing, comma separators and 1001-record flush rhythm as resultsetParaJson.
	    FileOutputStream output = new FileOutputStream(tempFilePath + File.separator + nomeArquivo + ".json");

	    int count = 0;
	    int timeToFlush = 0;
	    output.write("[\n".getBytes());
	   
	    for ( Map<String, String> evento : eventosDb ) {
	        if (count++ > 0) {
	            output.write(",\n".getBytes());
	        }
	        JsonObject record = new JsonObject();
	        
	        for ( String campo : evento.keySet() ) {
	            // Each map key becomes a property, and every value is escaped with
	            // escapeExportador; null values become empty strings.
	            record.addProperty(campo, escapeExportador(evento.get(campo)));
	        }
	        
	        output.write(record.toString().getBytes());
	        if (++timeToFlush > 1000) {
	            output.flush();
	            timeToFlush = 0;
	        }
	    }
	    
	    output.write("\n]".getBytes());
	    output.flush();
	    output.close();
	    
	    return new File(tempFilePath + File.separator + nomeArquivo + ".json");
		
	}
	
	/**
	 * Método verificar se o campo é anonimo
	 * 
	 * @param tabela
	 * @param campo
	 * @return TRUE caso o campo seja anonimo
	 * @throws Exception
	 */
	public static Boolean isAnonimo(String tabela, String campo) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql queAnonimo = null;
		ResultSet rsAnonimo = null;
		Boolean anonimiza = false;
		
		try{
			// Opens its own JDBC session, which the finally block closes, so callers need not
			// provide one.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			
			queAnonimo = new NativeSql( jdbc );
			queAnonimo.appendSql("SELECT 1 ");
			
			queAnonimo.appendSql("  FROM TDDCAM ");
			queAnonimo.appendSql(" WHERE NOMECAMPO = :NOMECAMPO ");
			queAnonimo.appendSql("   AND NOMETAB = :NOMETAB ");
			// A field is anonymized only when its TPVISUALIZACAO property holds one of the listed
			// values and it has no entries in TDDOPC. Both conditions must hold for a row to be
			// returned.
			queAnonimo.appendSql("   AND NUCAMPO IN (SELECT NUCAMPO FROM TDDPCO WHERE NOME='TPVISUALIZACAO' AND convertToVarchar(VALOR) IN (-1, -3)) ");
			queAnonimo.appendSql("   AND NOT EXISTS (SELECT 1 FROM TDDOPC WHERE NUCAMPO = TDDCAM.NUCAMPO) ");
			
			queAnonimo.setNamedParameter("NOMECAMPO", campo);
			queAnonimo.setNamedParameter("NOMETAB", tabela);
			
			rsAnonimo = queAnonimo.executeQuery();
			
			// The mere presence of a matching row sets the flag; the selected value is not read.
			if (rsAnonimo.next()){
				anonimiza = true;
			}
		} finally {
			NativeSql.releaseResources(queAnonimo);
			JdbcUtils.closeResultSet(rsAnonimo);
			// The session is closed here, so each call costs a session open and close.
			JdbcWrapper.closeSession(jdbc);
		}		

		return anonimiza;
	}

	/**
	 * Obtem o tamanho do campo
	 * 
	 * @param tabela
	 * @param campo
	 * @return
	 * @throws Exception
	 */
	public static BigDecimal getTamanhoCampo(String tabela, String campo) throws Exception {
		BigDecimal tamanho = BigDecimal.ZERO;
		
		// On Oracle the DATA_LENGTH column of USER_TAB_COLUMNS is read; other databases use
		// INFORMATION_SCHEMA.COLUMNS. A column that is not found gives zero.
		if ( EntityFacadeFactory.getDWFFacade().getJdbcWrapper().isOracle() ) {
			tamanho = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("DATA_LENGTH", "USER_TAB_COLUMNS", "TABLE_NAME = ? AND COLUMN_NAME = ?", new Object[] { tabela, campo }));
		} else {
			tamanho = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("CHARACTER_MAXIMUM_LENGTH", "INFORMATION_SCHEMA.COLUMNS", "TABLE_NAME = ? AND COLUMN_NAME = ?", new Object[] { tabela, campo }));
		}
		
		return tamanho;
	}
	
	/**
	 * Obtem o tipo do campo
	 * 
	 * @param tabela
	 * @param campo
	 * @return
	 * @throws Exception
	 */
	public static String getTipoCampo(String tabela, String campo) throws Exception {
		String tipoCampo = null;
		
		if ( EntityFacadeFactory.getDWFFacade().getJdbcWrapper().isOracle() ) {
			// Returns the dictionary type name as stored, such as VARCHAR2 on Oracle, or an empty
			// string when the column is not found. converteValorCampo matches these names against
			// its type lists.
			tipoCampo = StringUtils.getNullAsEmpty(NativeSql.getString("DATA_TYPE", "USER_TAB_COLUMNS", "TABLE_NAME=? AND COLUMN_NAME=?", new Object[] { tabela, campo }));
		} else {
			tipoCampo = StringUtils.getNullAsEmpty(NativeSql.getString("DATA_TYPE", "INFORMATION_SCHEMA.COLUMNS", "TABLE_NAME=? AND COLUMN_NAME=?", new Object[] { tabela, campo }));
		}
		
		return tipoCampo;
	}
	
	/**
	 * Verifica a existencia do campo
	 * 
	 * @param tabela
	 * @param campo
	 * @return
	 * @throws Exception
	 */
	public static Boolean validaExistenciaCampo(String tabela, String campo) throws Exception {
		Boolean existe = true;
		
		// Counts matching dictionary rows, so any count of one or more gives true. The initial
		// true is always overwritten by one of the two branches.
		if ( EntityFacadeFactory.getDWFFacade().getJdbcWrapper().isOracle() ) {
			existe = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(*)", "USER_TAB_COLUMNS", "TABLE_NAME = ? AND COLUMN_NAME = ?", new Object[] { tabela, campo })).compareTo(BigDecimal.ZERO) != 0;
		} else {
			existe = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(*)", "INFORMATION_SCHEMA.COLUMNS", "TABLE_NAME = ? AND COLUMN_NAME = ?", new Object[] { tabela, campo })).compareTo(BigDecimal.ZERO) != 0;
		}
		
		return existe;
	}
	
	/**
	 * Método que verifica a existencia de algum SQL no campo numericos
	 * @param valor
	 * @return
	 */
	public static Boolean isCampoNumericoValido(String valor) {
		Boolean retorno = true;

		// Examples: a value starting with a single quote passes, as does TO_DATE followed by more
		// characters. 12.5 passes by parsing as a double, while 1 OR 1=1 fails. An empty or null
		// value throws inside the try and so yields false.
		try {
			// Valores entre aspas ou iniciados por TO_DATE são aceitos; os demais precisam ser numéricos
			if (!("'".equals(valor.substring(0, 1))) && !(valor.length() > 7 ? "TO_DATE".equals(valor.substring(0, 7)) : false)) {
				Double.parseDouble(valor);
			}
		} catch (Exception e) {
			retorno = false;
		}
		return retorno;
	}

	
	/**
	 * Verifica se a base não é de produção
	 * 
	 * @return
	 */
	public static Boolean ehBaseTeste() throws MGEModelException {
        Boolean retorno = true;
        Base.RegistroBase registro = new Base.RegistroBase();
        
        // Looks up the registered base for the current connection URL; the RegistroBase created
        // above is replaced by this result.
        registro = RegistroBaseHelper.get(InspetorUtils.getUrlConexao());
        
        // Only a base registered as PRODUCAO returns false; any other type counts as a test base.
        if (Base.TIPO_BASE.PRODUCAO == registro.getTipoBase()) {
            retorno = false;
        }
        
        return retorno;
    }	
	
	/**
	 * Valida se alguma store procedure existe
	 * @param nomeTrigger
	 * @return
	 * @throws Exception
	 */
	public static Boolean procedureExiste(String nomeTrigger) throws Exception {
		Boolean existe = false;
		
        JdbcWrapper jdbc = null;
		NativeSql queTrigger = null;
		ResultSet rsTrigger = null;

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// On Oracle the name is matched against OBJECT_NAME in USER_PROCEDURES. Otherwise
			// SYSOBJECTS rows of type P, stored procedures, are counted.
			if ( EntityFacadeFactory.getDWFFacade().getJdbcWrapper().isOracle() ) {
				queTrigger = new NativeSql(jdbc);

				queTrigger.appendSql("SELECT COUNT(*) CONTADOR");
				queTrigger.appendSql("  FROM USER_PROCEDURES ");
				queTrigger.appendSql(" WHERE OBJECT_NAME = :NAME ");
				queTrigger.setNamedParameter("NAME", nomeTrigger);

				rsTrigger = queTrigger.executeQuery();

				if (rsTrigger.next()) {
					existe = BigDecimalUtil.getValueOrZero(rsTrigger.getBigDecimal("CONTADOR")).compareTo(BigDecimal.ZERO) != 0;
				}
			} else {
				queTrigger = new NativeSql(jdbc);

				queTrigger.appendSql("SELECT COUNT(*) AS CONTADOR ");
				queTrigger.appendSql("  FROM SYSOBJECTS ");
				queTrigger.appendSql(" WHERE SYSOBJECTS.TYPE = 'P' ");
				queTrigger.appendSql("   AND SYSOBJECTS.NAME = :NAME ");
				queTrigger.setNamedParameter("NAME", nomeTrigger);

				rsTrigger = queTrigger.executeQuery();

				if (rsTrigger.next()) {
					existe = BigDecimalUtil.getValueOrZero(rsTrigger.getBigDecimal("CONTADOR")).compareTo(BigDecimal.ZERO) != 0;
				}
			}
		} finally {

			JdbcWrapper.closeSession(jdbc);
			NativeSql.releaseResources(queTrigger);
			JdbcUtils.closeResultSet(rsTrigger);
		}

		return existe;
	}

	
	
	/**
	 * Valida se alguma trigger existe
	 * @param nomeTrigger
	 * @return
	 * @throws Exception
	 */
	public static Boolean triggerExiste(String nomeTrigger) throws Exception {
		Boolean existe = false;
		
        JdbcWrapper jdbc = null;
		NativeSql queTrigger = null;
		ResultSet rsTrigger = null;

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			if ( EntityFacadeFactory.getDWFFacade().getJdbcWrapper().isOracle() ) {
				queTrigger = new NativeSql(jdbc);

				queTrigger.appendSql("SELECT COUNT(*) CONTADOR");
				// Oracle checks USER_TRIGGERS by trigger name, while the other branch counts
				// SYSOBJECTS rows of type TR. Either way any count above zero means the trigger
				// exists.
				queTrigger.appendSql("  FROM USER_TRIGGERS ");
				queTrigger.appendSql(" WHERE TRIGGER_NAME = :NAME ");
				queTrigger.setNamedParameter("NAME", nomeTrigger);

				rsTrigger = queTrigger.executeQuery();

				if (rsTrigger.next()) {
					existe = BigDecimalUtil.getValueOrZero(rsTrigger.getBigDecimal("CONTADOR")).compareTo(BigDecimal.ZERO) != 0;
				}
			} else {
				queTrigger = new NativeSql(jdbc);

				queTrigger.appendSql("SELECT COUNT(*) AS CONTADOR ");
				queTrigger.appendSql("  FROM SYSOBJECTS ");
				queTrigger.appendSql(" WHERE SYSOBJECTS.TYPE = 'TR' ");
				queTrigger.appendSql("   AND SYSOBJECTS.NAME = :NAME ");
				queTrigger.setNamedParameter("NAME", nomeTrigger);

				rsTrigger = queTrigger.executeQuery();

				if (rsTrigger.next()) {
					existe = BigDecimalUtil.getValueOrZero(rsTrigger.getBigDecimal("CONTADOR")).compareTo(BigDecimal.ZERO) != 0;
				}
			}
		} finally {

			JdbcWrapper.closeSession(jdbc);
			NativeSql.releaseResources(queTrigger);
			JdbcUtils.closeResultSet(rsTrigger);
		}

		return existe;
	}
	
	/**
	 * prepara o texto para a exportação json
	 * @param text
	 * @return
	 */
	public static String escapeExportador(String text) {
        if (text == null) {
            return "";
        }
        // Escapes double quotes and the control characters b, f, n, r and t as backslash
        // sequences, so a value like He said "hi" becomes He said \"hi\". A null input gives an
        // empty string.
        return text.replace("\"", "\\\"")
                   .replace("\b", "\\b")
                   .replace("\f", "\\f")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r")
                   .replace("\t", "\\t");
	}

	/**
	 * prepara o texto para a importação json
	 * @param text
	 * @return
	 */
	public static String escapeImportador(String text) {
        if (text == null) {
            return "";
        }
        // Reverses the export escapes, handling double backslashes first. It then doubles each
        // single quote so the result can sit inside a SQL string literal: O'Neil becomes O''Neil.
        return text.replace("\\\\", "\\")
                   .replace("\\\"", "\"")
                   .replace("\\b", "\b")
                   .replace("\\f", "\f")
                   .replace("\\n", "\n")
                   .replace("\\r", "\r")
                   .replace("\\t", "\t")
                   .replace("'", "''");
	}
	
	/**
     * prepara o texto para a importação JSON dos eventos
     * não trata o ' para que seja mantido original na tabela tsievo.
     * @param text
     * @return
     */
	public static String escapeImportadorEventos(String text) {
        if (text == null) {
            return "";
        }
        // Same reversal as escapeImportador, in the same order, but leaves single quotes
        // unchanged.
        return text.replace("\\\\", "\\")
                   .replace("\\\"", "\"")
                   .replace("\\b", "\b")
                   .replace("\\f", "\f")
                   .replace("\\n", "\n")
                   .replace("\\r", "\r")
                   .replace("\\t", "\t");
    }

    /**
     * Compacta os arquivos json de exportação em um arquivo zip, removendo os originais.
     * @param zipFile arquivo zip de resposta do sistema
     * @param aCompactar lista de arquivos JSON para compactação
     * @throws IOException
     */
    public static void ziparArquivos(File zipFile, ArrayList<File> aCompactar) throws IOException{
        ZipOutputStream out = null;

        try {
            // An existing zipFile is overwritten. Each source becomes one entry named only by its
            // file name, without folders.
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            byte[] buf = new byte[1024];

            Iterator<File> ite = aCompactar.iterator();
            
            while (ite.hasNext()) {
                File file = ite.next();
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);

                    // Copies the file in 1024-byte chunks into the current entry, and the entry is
                    // closed before the next one starts.
                    out.putNextEntry(new ZipEntry(file.getName()));
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                    out.closeEntry();
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }

                // Each source file is deleted right after it is zipped. If a later file fails, the
                // earlier ones are already gone.
                file.delete();
            }
        } finally {
            // Closing the zip stream writes the central directory; without it the archive would be
            // unreadable.
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Desziper de arquivos json compactados pelo método acima
     * @param zipFile Arquivo .zip de entrada do sistema.
     * @return
     * @throws Exception
     */
    public static List<File> desziparArquivos(File zipFile) throws Exception{
        ZipFile zip = new ZipFile(zipFile);
        InputStream is = null;
        OutputStream os = null;
        byte[] buffer = new byte[1024];
        Enumeration<?> e = zip.entries();
        List<File> unzipFiles = new ArrayList<File>();
                      
        while(e.hasMoreElements()) {
            ZipEntry entrada = (ZipEntry)e.nextElement();
            // Each entry name is resolved inside the temp folder. A name that would land outside
            // it aborts the whole extraction with an IOException.
            File arquivo = arquivoNaPastaTemp(entrada.getName());
            try {
                is = zip.getInputStream(entrada);
                os = new FileOutputStream(arquivo);
                int bytesLidos = 0;

                // The output file has already been created at this point, so a null entry stream
                // leaves an empty file behind before the registered error is thrown.
                if (is == null) {
                  throw (ZipException)SKError.registry(TSLevel.ERROR, "CORE_E07493", new ZipException("Erro ao ler a entrada do zip: " + entrada.getName()));
                }
                while( (bytesLidos = is.read(buffer)) > 0) {
                    os.write(buffer,0,bytesLidos);
                }                  
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e1) {}
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e1) {}
                }
            }
                      
            // Files are returned in the order the archive lists its entries.
            unzipFiles.add(arquivo);
        }

        return unzipFiles;
    }

    /**
     * Resolve o nome informado dentro da pasta temporária, recusando caminhos que saiam dela
     * @param nome
     * @return
     * @throws IOException
     */
    private static File arquivoNaPastaTemp(String nome) throws IOException {
        // The canonical form of the temp folder itself, with links and dot segments resolved, is
        // the reference for the containment check.
        File base = new File(tempFilePath, ".").getCanonicalFile();
        // The returned File keeps this uncanonicalized form; only the check below uses the
        // canonical path.
        File arquivo = new File(tempFilePath, nome);
        File canonico = arquivo.getCanonicalFile();
        // Path.startsWith compares whole path components, so a sibling folder whose name only
        // begins with the temp folder's name is rejected. A name such as ../x.json is refused, as
        // is one that resolves to the folder itself, while sub/a.json is accepted.
        if (!canonico.toPath().startsWith(base.toPath()) || canonico.equals(base)) {
            throw new IOException("Caminho de arquivo fora da pasta temporária: " + nome);
        }
        // The parent folders of a nested name are not created here; a missing subfolder makes the
        // FileOutputStream creation fail.
        return arquivo;
    }
    
    /**
     * Muda o inputStream para um arquivo físico
     * @param is
     * @return
	 * @throws Exception 
     */
    public static File inputStreamToFile(InputStream is, String fileName) throws Exception {
        // fileName passes the same temp-folder containment check as zip entries before anything is
        // written.
        File file = arquivoNaPastaTemp(fileName);
        FileOutputStream fos = null;
        byte[] buffer = new byte[1024];
        
        try {
            fos = new FileOutputStream(file);
            int bytesLidos = 0;
            // Copies until read returns zero or less. The input stream stays open and belongs to
            // the caller, and only the output is closed here.
            while( (bytesLidos = is.read(buffer)) > 0) {
                fos.write(buffer,0,bytesLidos);
            }                  
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {}
            }
        }
        
        return file;
    }
    
    /**
    *
    * Retrieve from sql query result metadata store in memory
    *
    * @param queMetadata
    * @throws Exception
    * @return Collection
    *
    * */

    public static Collection<Map<String, Object>> getListMetadata( NativeSql queMetadata ) throws Exception {

      ResultSet rsMetadata = null;
      ResultSetMetaData rsMDNota = null;

      Collection<Map<String, Object>> listMetaDados = new ArrayList<Map<String, Object>>();

      try {

        // Runs the caller's prepared query. Only the result set is closed here, and the NativeSql
        // stays with the caller.
        rsMetadata = queMetadata.executeQuery();
        rsMDNota   = rsMetadata.getMetaData();

        int totCol = rsMDNota.getColumnCount();

        while( rsMetadata.next() ){

          Map<String, Object> metaDados = new HashMap<String, Object>();

          for ( int i = 1; i <= totCol; i++ ) {

            //Getting columnlabel or column name
            String label = rsMDNota.getColumnLabel( i );
            String name  = rsMDNota.getColumnName( i );

            // The key is the label, else the column name, else a positional name: a third column
            // with neither becomes Coluna 3. Two columns with the same key keep only the later
            // value in the row map.
            String text = !label.isEmpty() ? label :
                              !name.isEmpty() ? name : "Coluna " + i;

            ColumnTypification type = new ColumnTypification( rsMDNota.getColumnType( i ), rsMDNota.getScale( i ), rsMDNota.getColumnClassName( i ) );

            Object value = null;

            // Numeric columns come back as BigDecimal and date or time columns as Timestamp, based
            // on the ColumnTypification mapping.
            if ( "F".equals( type.getUserType() ) || "I".equals( type.getUserType() ) ) {
              value = rsMetadata.getBigDecimal( i );
            }
            else if ( "H".equals( type.getUserType() ) || "D".equals( type.getUserType() ) ) {
              value = rsMetadata.getTimestamp( i );
            }
            
            else if ( Types.BLOB == type.getSqlType() ) {

              // BLOB contents are never loaded; the key is stored with a null value.
              value = null;
            }
            else if ( Types.CLOB == type.getSqlType() ) {

              // CLOB text is read fully into memory in 1024-character chunks, and a null reader
              // leaves the value null.
              Reader reader = rsMetadata.getCharacterStream( i );

              if ( reader != null ) {

                Writer writer = new StringWriter();
                char[] buffer = new char[1024];

                try {

                  for ( int n; ( n = reader.read(buffer ) ) != -1; ) {
                    writer.write( buffer, 0, n );
                  }

                } finally {
                  reader.close();
                }

                writer.flush(); value = writer.toString();
              }
            }
            else {
              value = rsMetadata.getString( i );
            }
	    // Each row becomes its own HashMap, so column order is not preserved in the maps.
	    metaDados.put( text, value );
          }
          listMetaDados.add( metaDados );
        }
      }
      finally {
        // Runs even when reading fails, so the result set is released before the exception
        // propagates.
        JdbcUtils.closeResultSet( rsMetadata );
      }
      return listMetaDados;
    }

    private static class ColumnTypification {

      int sqlType; String userType;

      public ColumnTypification( int sqlType, int escala, String className ){

        this.sqlType = sqlType;

        switch( sqlType ){
           case Types.SMALLINT:
           case Types.TINYINT:
           case Types.DECIMAL:
           case Types.DOUBLE:
           case Types.FLOAT:
           case Types.INTEGER:
           case Types.NUMERIC:
             this.userType = ( escala == 0 ? ( !"java.lang.Double".equals( className ) ? "I" : "F" ) : "F" );
             break;
           case Types.DATE:
           case Types.TIME:
           case Types.TIMESTAMP:
             // DATE, TIME and TIMESTAMP all share H, so getListMetadata reads each of them as a
             // Timestamp.
             this.userType = "H";
             break;
           default:
             this.userType = "S";
             break;
           }
         }

         /**
          * Return SqlType value
          *
          * @return int
          *
          * */

         public int getSqlType() {
           return this.sqlType;
         }

         /**
          * Return applications data type values
          *
          * @return String
          *
          * */

         public String getUserType() {
           return this.userType;
         }
    }
    
    /**
     * Retorna o valor do campo convertido de acordo com o seu tipo
     * @param tabela
     * @param campo
     * @param valor
     * @return
     */
    public static String converteValorCampo(String tabela, String campo, String valor) throws Exception {
        // Type and length come from the live data dictionary, so each call costs two lookups plus
        // the database check.
        String tipoCampo = getTipoCampo(tabela, campo);
        BigDecimal tamanhoCampo = getTamanhoCampo(tabela, campo);

        if (EntityFacadeFactory.getDWFFacade().getJdbcWrapper().isOracle()) {
            // Matching is done by substring search in a dash-separated list, so any type name
            // contained in the list counts, for example DATE or TIMESTAMP(6). Such values are
            // wrapped in TO_DATE with a day-first pattern.
            if ("TIMESTAMP(6)-DATE".indexOf(tipoCampo) > -1) {
                valor = "TO_DATE('" + valor + "','DD/MM/YYYY HH24:MI:SS')";
            } else if ("NVARCHAR2-VARCHAR2-BLOB-NCLOB-CHAR-CLOB".indexOf(tipoCampo) > -1) {
                String valorCampo = escapeImportador(valor);
                // Text is escaped first and then cut to the declared column length: with length 5,
                // abcdefg becomes 'abcde'.
                if (valorCampo.length() > tamanhoCampo.intValue()) {
                    valorCampo = valorCampo.substring(0, tamanhoCampo.intValue());
                }
                valor = "'" + valorCampo + "'";
            }
        } else {
            // Outside Oracle, dates are passed as plain quoted strings without escaping or
            // truncation, and text types follow the same escape, truncate and quote steps as on
            // Oracle.
            if ("datetime-date".indexOf(tipoCampo) > -1) {
                valor = "'" + valor + "'";
            } else if ("nvarchar-char-nchar-varchar-text-bit-varbinary-image".indexOf(tipoCampo) > -1) {
				String valorCampo = escapeImportador(valor);
                if (valorCampo.length() > tamanhoCampo.intValue()) {
                    valorCampo = valorCampo.substring(0, tamanhoCampo.intValue());
                }
                valor = "'" + valorCampo + "'";
            	
            } 
        }

        // Types in neither list, such as numbers, come back unchanged and unquoted.
        return valor;
    }
    
    /**
     * Gera um arquivo zip com o nome informado e timestamp e disponibiliza na pasta informada do repositorio
     * @param fileName
     * @param files
     * @param folderName
     * @return
     */
	public static String gerarArquivoZip(String fileName, ArrayList<File> files, String folderName) throws IOException {
		// The target folder sits under the repository base and is created along with any missing
		// parents.
		File repository = new File(SWRepositoryUtils.getBaseFolder(), folderName);
        
        repository.mkdirs();
		
		// The zip name is fileName, an underscore, a day-first date-and-time stamp and .zip; any
		// earlier zip with the same name is deleted first.
		String outFileName = fileName + "_" + (new SimpleDateFormat("ddMMyyyHHmmss").format(new Date())) + ".zip";
		File zipFile = new File(repository, outFileName);

		if(zipFile.exists()) {
			zipFile.delete();
		}

		// Every input file is copied line by line into ARQUIVO_MERGEADO.json inside the repository
		// folder, in list order.
		File merge = new File(repository, "ARQUIVO_MERGEADO.json");
		PrintWriter pw = new PrintWriter(merge);
		for (File file : files) {
			BufferedReader br1 = new BufferedReader(new FileReader(file.getAbsolutePath()));
			String l = br1.readLine();
			while(l != null) {
				pw.println(l);
				l = br1.readLine();
			}
			br1.close(); 
		}
		pw.flush();
		pw.close();

		// Adds the merged file to the caller's own list, so the zip holds the originals plus the
		// merge, and ziparArquivos then deletes all of them. Only the zip's file name is returned,
		// not its full path.
		files.add(merge);
		ziparArquivos(zipFile, files);
		
		return outFileName;
	}
}
