package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe util para o arquivo EFD Fiscal {@link EFDFiscalRegistro}
 */
public class EFDFiscalUtil {

	/**
	 * Prefix for child table names; the register code is appended to it.
	 */
	public static final String TABELA_PAI = "TGFEFDF";
	/**
	 * Prefix for child entity names; the register code is appended to it.
	 */
	public static final String ENTIDADE_PAI = "EFDFiscalRegistro";
	
	public static final int QTD_PK_REGISTRO_NIVEL_1 = 3;
	
	/**
	 * Método para preencher os campos padrão do Registro da EFDFiscal
	 * 
	 * @param registro : Registro a ser inserido
	 * @param jdbc     : Jdbc para a transformação
	 * @throws Exception
	 */
	public static void preencherRegistroEFDFiscal(DynamicVO efdFiscalRegistroVO, String registro, JdbcWrapper jdbc) throws Exception {		
		// Passes null values, so CHAVE is never touched by this overload.
		preencherRegistroEFDFiscal(efdFiscalRegistroVO, registro, jdbc, null);
	}

	/**
	 * Método para preencher os campos padrão do Registro da EFDFiscal
	 * 
	 * @param registro : Registro a ser inserido
	 * @param jdbc     : Jdbc para a transformação
	 * @throws Exception
	 */
	public static void preencherRegistroEFDFiscal(DynamicVO efdFiscalRegistroVO, String registro, JdbcWrapper jdbc, String[] values) throws Exception {
		// Verifica se o arquivo já foi confirmado e ajusta o campo DIGITADO também
		resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroVO);

		// Preenchendo o campo REGISTRO
		if(StringUtils.isEmpty(efdFiscalRegistroVO.asString("REGISTRO"))) {
			// A REGISTRO already on the VO is kept; the argument only fills a blank one.
			efdFiscalRegistroVO.setProperty("REGISTRO", registro);
		}
		
		// Preenchendo o campo CHAVE
		if (values != null && values.length > 0) {
			populaCampoChave(efdFiscalRegistroVO, values);
		}
	}
	
	/**
	 * Método para preencher o campo CHAVE
	 * 
	 * @param efdFiscalRegistroVO
	 * @param values
	 */
	private static void populaCampoChave(DynamicVO efdFiscalRegistroVO, String[] values) {
		String chave = "";
		
		// Para caso o registro tenha uma quantidade de parametros enviados superior ao necessário para a montagem da chave
		// É possível limitar essa quantidade a partir do parâmetro 'length' do laço.
		
		for (int i = 0; i < values.length; i++) {
			chave += values[i] + ";"; 
		}
		
		// Every element adds at least ";", so this returns only when the array is empty.
		if (StringUtils.isEmpty(chave)) {
			return;
		}
		
		// Drops the trailing separator, e.g. values {"A", "10"} builds "A;10;" and stores "A;10".
		// A null element is appended as the text "null".
		chave = chave.substring(0, chave.length() - 1);
		efdFiscalRegistroVO.setProperty("CHAVE", chave);
	}

	/**
	 * Valida se o arquivo está confirmado (ARQCONFIRMADO). Se sim, não permite editar.
	 * Caso contrário, marca o registro como DIGITADO quando necessário.
	 * 
	 * @param efdFiscalRegistroVO: VO a ser validado
	 * @throws Exception
	 */
	public static void resolverEdicaoRegistroEFDFiscal(DynamicVO efdFiscalRegistroVO) throws Exception {
		// Verifica se o arquivo já foi confirmado
		validarArquivoConfirmado(efdFiscalRegistroVO);
		
		// Setando o campo DIGITADO para 'S' de forma automática
		if(!"S".equals(efdFiscalRegistroVO.asString("DIGITADO"))  && !efdFiscalRegistroVO.containsProperty("PROCESSADO")) {
			// DIGITADO is forced to "S" only when the VO has no PROCESSADO property at all.
			// Presence is what counts, not its value, so records loaded with PROCESSADO keep their
			// DIGITADO as is.
			efdFiscalRegistroVO.setProperty("DIGITADO", "S");
		}
	}

	/**
	 * Recupera o campo timestamp no formato string. Campos TMPBLOB utilizam isso para montar o campo TEXTO.
	 * 
	 * @param newVO: Entidade que pega o campo timestamp
	 * @param fieldName: nome do campo
	 * 
	 * @return String data/hora formatada. Retorna string vazia caso o campo seja nulo
	 * @throws Exception
	 */
	public static String getStringValueFromTimestampField(DynamicVO newVO, String fieldName) throws Exception {
		// Keeps only the date part, as day/month/four-digit year; the time of day is dropped.
		return (newVO.asTimestamp(fieldName) != null) ? StringUtils.formatTimestamp(newVO.asTimestamp(fieldName), "dd/MM/yyyy") : ""; 
	}
	
	/**
	 * Recupera o campo como string. Campos TMPBLOB utilizam isso para montar o campo TEXTO.
	 * 
	 * @param newVO: Entidade que contém o campo
	 * @param fieldName: nome do campo
	 * 
	 * @return String string do campo. Retorna string vazia caso o campo seja nulo
	 * @throws Exception
	 */
	public static String getStringValue(DynamicVO newVO, String fieldName) throws Exception {
		// A null field becomes "", so callers can concatenate without null checks.
		return StringUtils.getNullAsEmpty(newVO.asString(fieldName));
	}
	
	/**
	 * Recupera o campo BigDeciamal como string. Campos TMPBLOB utilizam isso para montar o campo TEXTO.
	 * 
	 * @param newVO: Entidade que contém o campo BigDecimal
	 * @param fieldName: nome do campo
	 * 
	 * @return String string do campo. Retorna string vazia caso o campo seja nulo
	 * @throws Exception
	 */
	public static String getStringValueFromBigDecimalField(DynamicVO newVO, String fieldName) throws Exception {
		// BigDecimal.toString keeps the scale, so 1.50 gives "1.50". Very small or large scales
		// can come out in exponent notation.
		return (newVO.asBigDecimal(fieldName) != null) ? newVO.asBigDecimal(fieldName).toString() : "";
	}
	/**
	 * Verifica na EFDFiscal se o arquivo atualizado está com arquivo confirmado
	 * 
	 * @param efdFiscalRegistroVO
	 * @throws Exception
	 */
	public static void validarArquivoConfirmado(DynamicVO efdFiscalRegistroVO) throws Exception {
		// Buscando EFDFiscal
		DynamicVO efdFiscalVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EFDFiscal", new Object[] {efdFiscalRegistroVO.asBigDecimal("CODEMP"), efdFiscalRegistroVO.asTimestamp("DTREF")});
		
		// This check runs before any field is set, so a confirmed file rejects insert, edit and
		// delete and leaves the VO unchanged.
		if ("S".equals(efdFiscalVO.asString("ARQCONFIRMADO"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E06630", new Exception("O arquivo do registro já foi marcado como confirmado. Não é possível inserir, editar ou deletar registros. Para isso desmarque o arquivo como confirmado em Outras Opções"));
		}
	}
	
	/**
	 * Remove o filho do registro pai com os campos default
	 * 
	 * @param jdbc
	 * @param efdFiscalRegistroVO
	 * @param registro
	 * @throws Exception
	 */
	public static void removerRegistroFilho(JdbcWrapper jdbc, DynamicVO efdFiscalRegistroVO, String registro) throws Exception {
		// Variável para setar o 'registro' pai 
		ParamsBean paramRegNiv1 = new ParamsBean();
		paramRegNiv1.fieldNameOrigem = "REGISTRO";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = TipoDados.STRING;
		
		// The default filter matches the parent's REGISTRO against the child's REGNIV1 column.
		Map<Integer, ParamsBean> mapParametros = new HashMap<Integer, EFDFiscalUtil.ParamsBean>();
		mapParametros.put(1, paramRegNiv1);
		
		removerRegistroFilho(jdbc, efdFiscalRegistroVO, registro, mapParametros);
	}
	
	/**
	 * Remove o filho do Registro EFDFiscal pai
	 * 
	 * @param jdbc
	 * @param efdFiscalRegistroVO
	 * @param registro
	 * @param mapParametros
	 * @throws Exception
	 */
	public static void removerRegistroFilho(JdbcWrapper jdbc, DynamicVO efdFiscalRegistroVO, String registro, Map<Integer, ParamsBean> mapParametros) throws Exception {
		// Validando se existe filho
		if (!existeFilho(jdbc, efdFiscalRegistroVO, registro, mapParametros)) {
			// Não possui filho. Não necessita fazer nada
			return;
		}
		
		// Possui filho. Excluir
		StringBuilder where = new StringBuilder();
		where.append("this.CODEMP = ? ");
		where.append("	AND this.DTREF = ? ");

		Object[] objParams = new Object[3 + (mapParametros == null? 0 : mapParametros.size())];
		// The WHERE text and its positional arguments are appended in the same loop, so each "?"
		// lines up with its value whatever order the HashMap iterates in.
		setFinderParametros(efdFiscalRegistroVO, mapParametros, where, objParams);

		// Builder do FinderWrapper
		FinderWrapper finderForRemove = new FinderWrapper(ENTIDADE_PAI + registro, where.toString());
		finderForRemove.setFinderArguments(objParams); 
		
		// Removendo the Itens
		EntityFacadeFactory.getDWFFacade().removeByCriteria(finderForRemove);
	}
	
	/**
	 * Verifica a existencia de filho para o registro informado
	 * 
	 * @param jdbc
	 * @param efdFiscalRegistroVO
	 * @param registro
	 * @param mapParametros
	 * @throws Exception
	 */
	public static boolean existeFilho(JdbcWrapper jdbc, DynamicVO efdFiscalRegistroVO, String registro, Map<Integer, ParamsBean> mapParametros) throws Exception {
		boolean existeFilho = false;
		
		NativeSql queExisteFilho = null;
		ResultSet rsetExisteFilho = null;
		try {
			queExisteFilho = new NativeSql(jdbc);
			queExisteFilho.appendSql("SELECT COUNT(1) AS QTD ");
			// The table name is the prefix plus the register code, e.g. "TGFEFDFC170", so registro
			// must be one of the EFDFiscalRegistro codes.
			queExisteFilho.appendSql("FROM "+ TABELA_PAI + registro + " ");
			queExisteFilho.appendSql("WHERE CODEMP = :CODEMP ");
			queExisteFilho.appendSql("	  AND DTREF = :DTREF ");
			setNativeSqlParametros(efdFiscalRegistroVO, mapParametros, queExisteFilho);
			
			rsetExisteFilho = queExisteFilho.executeQuery();
			// A COUNT query returns one row; the next() guard only covers an empty result set,
			// which then counts as no child.
			existeFilho = (rsetExisteFilho.next() && rsetExisteFilho.getBigDecimal("QTD").compareTo(BigDecimal.ZERO) > 0);
		} finally {
			// Both resources are released in finally, so they are freed even when the query
			// throws.
			NativeSql.releaseResources(queExisteFilho);
			JdbcUtils.closeResultSet(rsetExisteFilho);
		}
		return existeFilho;
	}

	/**
	 * Método auxiliar para adicionar os filtros e setar os parâmetros na NativeSql
	 * 
	 * @param efdFiscalRegistroVO
	 * @param mapParametros
	 * @param query
	 */
	private static void setNativeSqlParametros(DynamicVO efdFiscalRegistroVO, Map<Integer, ParamsBean> mapParametros, NativeSql query) {
		query.setNamedParameter("CODEMP", efdFiscalRegistroVO.asBigDecimal("CODEMP"));
		query.setNamedParameter("DTREF", efdFiscalRegistroVO.asTimestamp("DTREF"));
		
		if (mapParametros == null) {
			return;
		}
		
		for (Map.Entry<Integer, ParamsBean> map : mapParametros.entrySet()) {
			ParamsBean params = map.getValue();
			// fieldNameDestino is both the column and the bind name, so two entries with the same
			// destination would bind to one parameter.
			query.appendSql("	  AND " + params.fieldNameDestino + " = :" + params.fieldNameDestino + " ");
			
			// typeFieldName must be a TipoDados constant; any other value throws CORE_E06631 after
			// the filter text was already appended.
			switch (params.typeFieldName) { 
				case TipoDados.STRING:
					query.setNamedParameter(params.fieldNameDestino, efdFiscalRegistroVO.asString(params.fieldNameOrigem));
					break;
				case TipoDados.BIGDECIMAL:
					query.setNamedParameter(params.fieldNameDestino, efdFiscalRegistroVO.asBigDecimal(params.fieldNameOrigem));
					break;
				case TipoDados.TIMESTAMP:
					query.setNamedParameter(params.fieldNameDestino, efdFiscalRegistroVO.asTimestamp(params.fieldNameOrigem));
					break;
				default:
					throw SKError.registry(TSLevel.ERROR, "CORE_E06631", new IllegalArgumentException("Tipo de parâmetro inválido. Verifique!"));
			}
		}
	}

	/**
	 * Método auxiliar para setar parametros no finderWrapper
	 * 
	 * @param efdFiscalRegistroVO
	 * @param mapParametros
	 * @param where
	 * @param objParams
	 * @throws Exception 
	 */
	private static void setFinderParametros(DynamicVO efdFiscalRegistroVO, Map<Integer, ParamsBean> mapParametros, StringBuilder where, Object[] objParams) throws Exception {
		// Slots 0 and 1 match the CODEMP and DTREF placeholders the caller already wrote into the
		// WHERE clause.
		objParams[0] = efdFiscalRegistroVO.asBigDecimal("CODEMP");
		objParams[1] = efdFiscalRegistroVO.asTimestamp("DTREF");
		int nextIndice = 2;
		
		if (mapParametros == null) {
			return;
		}
		
		for (Map.Entry<Integer, ParamsBean> map : mapParametros.entrySet()) {
			ParamsBean params = map.getValue();
			where.append("	  AND this." + params.fieldNameDestino + " = ? ");
			
			// Same type rule as the NativeSql path, but this one throws CORE_E06632.
			switch (params.typeFieldName) { 
				case TipoDados.STRING:
					objParams[nextIndice] = efdFiscalRegistroVO.asString(params.fieldNameOrigem);
					break;
				case TipoDados.BIGDECIMAL:
					objParams[nextIndice] = efdFiscalRegistroVO.asBigDecimal(params.fieldNameOrigem);
					break;
				case TipoDados.TIMESTAMP:
					objParams[nextIndice] = efdFiscalRegistroVO.asTimestamp(params.fieldNameOrigem);
					break;
				default:
					throw SKError.registry(TSLevel.ERROR, "CORE_E06632", new IllegalArgumentException("Tipo de parâmetro inválido. Verifique!"));
			}
			
			// Advances only after a value is stored, so the map entries fill slots 2, 3, … in
			// iteration order.
			nextIndice++;
		}
	}

	/**
	 * Bean com as informações de parâmetros para preenchimentod de campos do EFDFiscalRegistro
	 */
	public static class ParamsBean {
		/**
		 * Field read from the parent VO.
		 */
		public String fieldNameOrigem;
		/**
		 * Column and bind name used in the child filter.
		 */
		public String fieldNameDestino;
		/**
		 * Must hold one of the TipoDados values.
		 */
		public int typeFieldName;
	}
	
	/**
	 * Constantes para preenchimento dos registros
	 *
	 */
	public interface TipoDados {
		/**
		 * These values are matched in both parameter switches; a new type has to be added to each
		 * or it throws.
		 */
		int STRING = 0;
		int BIGDECIMAL = 1;
		int TIMESTAMP = 2;
	}
	
	/**
	 * Constantes para preenchimento dos blocos de registros.
	 * <strong>É IMPORTANTE</strong> mantenha essa lista ordenada pelo nível.
	 */
	public interface EFDFiscalRegistro {
		/**
		 * Each code has four characters, and its first character is the block from EFDFiscalBloco.
		 */
		String R0000 = "0000";
		String R0001 = "0001";
		String R0002 = "0002";
		String R0005 = "0005";
		String R0015 = "0015";
		String R0100 = "0100";
		String R0150 = "0150";
		String R0175 = "0175";
		String R0190 = "0190";
		String R0200 = "0200";
		String R0205 = "0205";
		String R0206 = "0206";
		String R0210 = "0210";
		String R0220 = "0220";
		String R0300 = "0300";
		String R0305 = "0305";
		String R0400 = "0400";
		String R0450 = "0450";
		String R0460 = "0460";
		String R0500 = "0500";
		String R0600 = "0600";
		String R0990 = "0990";
		String RB001 = "B001";
		String RB020 = "B020";
		String RB025 = "B025";
		String RB420 = "B420";
		String RB440 = "B440";
		String RB460 = "B460";
		String RB470 = "B470";
		String RB990 = "B990";
		String RC001 = "C001";
		String RC100 = "C100";
		String RC101 = "C101";
		String RC110 = "C110";
		String RC111 = "C111";
		String RC112 = "C112";
		String RC113 = "C113";
		String RC114 = "C114";
		String RC115 = "C115";
		String RC116 = "C116";
		String RC120 = "C120";
		String RC130 = "C130";
		String RC140 = "C140";
		String RC141 = "C141";
		String RC160 = "C160";
		String RC170 = "C170";
		String RC172 = "C172";
		String RC173 = "C173";
		String RC176 = "C176";
		String RC177 = "C177";
		String RC178 = "C178";
		String RC180 = "C180";
		String RC181 = "C181";
		String RC185 = "C185";
		String RC186 = "C186";
		String RC190 = "C190";
		String RC191 = "C191";
		String RC195 = "C195";
		String RC197 = "C197";
		String RC300 = "C300";
		String RC310 = "C310";
		String RC320 = "C320";
		String RC321 = "C321";
		String RC350 = "C350";
		String RC370 = "C370";
		String RC390 = "C390";
		String RC400 = "C400";
		String RC405 = "C405";
		String RC410 = "C410";
		String RC420 = "C420";
		String RC425 = "C425";
		String RC460 = "C460";
		String RC470 = "C470";
		String RC490 = "C490";
		String RC495 = "C495";
		String RC500 = "C500";
		String RC590 = "C590";
		String RC591 = "C591";
		String RC595 = "C595";
		String RC597 = "C597";
		String RC800 = "C800";
		String RC850 = "C850";
		String RC855 = "C855";
		String RC857 = "C857";
		String RC860 = "C860";
		String RC890 = "C890";
		String RC895 = "C895";
		String RC897 = "C897";
		String RC990 = "C990";
		String RD001 = "D001";
		String RD100 = "D100";
		String RD101 = "D101";
		String RD110 = "D110";
		String RD120 = "D120";
		String RD130 = "D130";
		String RD160 = "D160";
		String RD161 = "D161";
		String RD190 = "D190";
		String RD195 = "D195";
		String RD197 = "D197";
		String RD500 = "D500";
		String RD510 = "D510";
		String RD530 = "D530";
		String RD590 = "D590";
		String RD695 = "D695";
		String RD696 = "D696";
		String RD990 = "D990";
		String RE001 = "E001";
		String RE100 = "E100";
		String RE110 = "E110";
		String RE111 = "E111";
		String RE112 = "E112";
		String RE113 = "E113";
		String RE115 = "E115";
		String RE116 = "E116";
		String RE200 = "E200";
		String RE210 = "E210";
		String RE220 = "E220";
		String RE230 = "E230";
		String RE240 = "E240";
		String RE250 = "E250";
		String RE300 = "E300";
		String RE310 = "E310";
		String RE311 = "E311";
		String RE312 = "E312";
		String RE313 = "E313";
		String RE316 = "E316";
		String RE500 = "E500";
		String RE510 = "E510";
		String RE520 = "E520";
		String RE530 = "E530";
		String RE531 = "E531";
		String RE990 = "E990";
		String RG001 = "G001";
		String RG110 = "G110";
		String RG125 = "G125";
		String RG126 = "G126";
		String RG130 = "G130";
		String RG140 = "G140";
		String RG990 = "G990";
		String RH001 = "H001";
		String RH005 = "H005";
		String RH010 = "H010";
		String RH020 = "H020";
		String RH030 = "H030";
		String RH990 = "H990";
		String RK001 = "K001";
		String RK010 = "K010";
		String RK100 = "K100";
		String RK200 = "K200";
		String RK210 = "K210";
		String RK215 = "K215";
		String RK220 = "K220";
		String RK230 = "K230";
		String RK235 = "K235";
		String RK250 = "K250";
		String RK255 = "K255";
		String RK260 = "K260";
		String RK265 = "K265";
		String RK280 = "K280";
		String RK290 = "K290";
		String RK291 = "K291";
		String RK292 = "K292";
		String RK990 = "K990";
		String R1001 = "1001";
		String R1010 = "1010";
		String R1100 = "1100";
		String R1105 = "1105";
		String R1110 = "1110";
		String R1200 = "1200";
		String R1210 = "1210";
		String R1250 = "1250";
		String R1255 = "1255";
		String R1400 = "1400";
		String R1600 = "1600";
		String R1601 = "1601";
		String R1900 = "1900";
		String R1910 = "1910";
		String R1920 = "1920";
		String R1921 = "1921";
		String R1922 = "1922";
		String R1923 = "1923";
		String R1925 = "1925";
		String R1926 = "1926";
		String R1960 = "1960";
		String R1970 = "1970";
		String R1975 = "1975";
		String R1980 = "1980";
		String R1990 = "1990";
		String R9001 = "9001";
		String R9900 = "9900";
		String R9990 = "9990";
		String R9999 = "9999";
	}

	/**
	 * Bloco do EFDFiscalRegistro
	 */
	public interface EFDFiscalBloco {
		/**
		 * The block is the first character of a register code, e.g. "C" for "C170".
		 */
		String BLOCO_0 = "0";
		String BLOCO_1 = "1";
		String BLOCO_9 = "9";
		String BLOCO_B = "B";
		String BLOCO_C = "C";
		String BLOCO_D = "D";
		String BLOCO_E = "E";
		String BLOCO_G = "G";
		String BLOCO_H = "H";
		String BLOCO_K = "K";
	}
}
