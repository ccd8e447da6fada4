/*
 * Normalizes and checks the text of a stored procedure rule before it is saved. validar uppercases
 * the header through the procedure name and the tail from the last END. It swaps block comments
 * and then line comments for generated GOBJ_ ids and, when a rule name is given, makes the
 * procedure name and its closing END carry the STP_ prefix and equal that name. The result is a
 * one-entry map from the processed text to a map of id to original comment, which
 * limparIdsComentarios later uses to restore or blank the comments. Failures are raised through
 * SKError with CORE_ codes.
 */
package br.com.meldaria.modelcore.gerenciadorobjetos.validacao;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ValidarRegra {

	private static final String STP_ = "STP_";
	private static final String END = "END";
	private static final String DNE = "DNE";
	/**
	 * Counting the groups of regexValidaRegra (create, space, or, space, replace, space,
	 * procedure, space) puts the name ninth.
	 */
	private static final Integer POSITION_REGRA = 9;

	/**
	 * The match runs on an uppercased copy so its offsets line up with the original text. indexOf
	 * takes the first occurrence of the name. With no header match, only the tail is uppercased.
	 */
	private String upperCaseInitialFinalRegra(String sql) {
		String sqlAux = sql.toUpperCase();
		Pattern pattern = regexValidaRegra();
		Matcher matcher = pattern.matcher(sqlAux);

		if (matcher.find()) {
			String nomeRegra = matcher.group(POSITION_REGRA);
			int posicao = sqlAux.indexOf(nomeRegra);
			sql = upperCaseRegra(sql, 0, posicao + nomeRegra.length());
		}

		sql = upperCaseFinalRegra(sql);
		return sql;
	}
	
	// Works on the reversed text so that the last END ("DNE" reversed) is found first
	private String upperCaseFinalRegra(String sql) {
		String sqlToUpperCase = sql.toUpperCase();
		StringBuffer sbrUpperCase = new StringBuffer(sqlToUpperCase);
		String reverseSql = sbrUpperCase.reverse().toString();
		
		// The offset of the last END, counted in the reversed text; adding 3 spans from the final
		// character back through that END. For "x end;", reversed ";dne x", posicao is 1 and the
		// span of 4 gives "x END;". With no END, posicao is -1 and only the last two characters
		// are covered.
		int posicao = reverseSql.indexOf(DNE);
		StringBuffer sbrSqL = new StringBuffer(sql);
		String sqlConvert = upperCaseRegra(sbrSqL.reverse().toString(), 0, posicao+3);
		
		StringBuffer sbrSqlConvert = new StringBuffer(sqlConvert);
		return sbrSqlConvert.reverse().toString();
		
	}

	/**
	 * String.replace swaps every literal occurrence of the slice, so the same text appearing later
	 * is uppercased too.
	 */
	private String upperCaseRegra(String regra, int codIni, int codFin) {
		String initialRegra = regra.substring(codIni, codFin);
		regra = regra.replace(initialRegra, initialRegra.toUpperCase());
		return regra;
	}

	/**
	 * With nomeRegra null the name checks are skipped, and only case normalization and comment
	 * extraction happen.
	 */
	public HashMap<String, HashMap<String, String>> validar(String sql, String nomeRegra) throws Exception {
		sql = upperCaseInitialFinalRegra(sql);

		if (sql == null || sql.isEmpty()) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E06697", new Exception("Não é possivel cadastrar um objeto com uma regra vazia."));
		}

		HashMap<String, HashMap<String, String>> sqlComents = new HashMap<String, HashMap<String, String>>();
		sqlComents = removeComments(new StringBuilder(sql), "/\\*", "\\*/");
		// removeCommentsLine reads the text from the map it is given, not from its script
		// argument. It therefore sees the block-comment ids and adds line comments to the same id
		// map.
		sqlComents = removeCommentsLine(sql.toString(), "--", "\\n\\r|\\n|\\r|$", sqlComents);

		for (Entry<String, HashMap<String, String>> mapa : sqlComents.entrySet()) {
			sql = mapa.getKey();
		}

		if (nomeRegra != null) {
			sql = createOrReplaceNomeRegra(sql, nomeRegra);
		}

		HashMap<String, HashMap<String, String>> regraProcess = new HashMap<String, HashMap<String, String>>();

		// Re-keys the single entry under the renamed text while keeping the same comment map.
		for (Entry<String, HashMap<String, String>> mapa : sqlComents.entrySet()) {
			regraProcess.put(sql, mapa.getValue());
		}

		return regraProcess;
	}

	/**
	 * For "CREATE OR REPLACE PROCEDURE CALC AS ... END CALC;" and nomeRegra "STP_CALC", the header
	 * becomes PROCEDURE STP_CALC and the end becomes END STP_CALC;. STP_CALC then equals
	 * nomeRegra, so the text is returned. A name already written as STP_CALC is first stripped to
	 * CALC, so the prefix is not doubled.
	 */
	private String createOrReplaceNomeRegra(String sql, String nomeRegra) throws Exception {
		String nomeDaRegraNaRegraComSTP;
		Pattern pattern = regexValidaRegra();
		Matcher matcher = pattern.matcher(sql);

		// A parameter list breaks the match, since only word characters and whitespace may sit
		// between PROCEDURE and AS/IS.
		if (!matcher.find()) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_F00003", new Exception("Existe um erro na estrutura inicial do seu objeto. O objeto não deve conter parâmetro de entrada."
					+ "O formato esperado é: CREATE OR REPLACE PROCEDURE 'NOMEDAREGRA' AS ... "));
		}

		String nomeDaRegraNaRegra = matcher.group(POSITION_REGRA);
		verificarQuantSTPNomeRegra(nomeRegra, nomeDaRegraNaRegra);

		if (nomeDaRegraNaRegra.startsWith(STP_)) {
			nomeDaRegraNaRegra = nomeDaRegraNaRegra.replace(STP_, "");
			sql = sql.replaceFirst(STP_, "");
		}

		nomeDaRegraNaRegraComSTP = null;
		if (!nomeDaRegraNaRegra.isEmpty()) {
			nomeDaRegraNaRegraComSTP = inserirSTPAoNomeDaRegra(sql, nomeDaRegraNaRegra);
			sql = sql.replaceFirst(nomeDaRegraNaRegra, nomeDaRegraNaRegraComSTP);
			sql = inserirSTPAoFimDaRegra(sql, nomeDaRegraNaRegraComSTP, nomeDaRegraNaRegra);
		}

		// An empty name leaves nomeDaRegraNaRegraComSTP null, so this check fails for it as well.
		if (!nomeRegra.equals(nomeDaRegraNaRegraComSTP)) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_F00003", new Exception("É necessário informar no nome da procedure o mesmo nome informado no campo nome regra " + nomeRegra));
		}

		return sql;
	}

	// Group 9 holds the procedure name
	private static Pattern regexValidaRegra() {
		// Flag 2 is Pattern.CASE_INSENSITIVE. Each {1}? means exactly one occurrence, and the name
		// group may be empty.
		Pattern pattern = Pattern.compile("(create){1}?(\\s|\\t)+?" + "(or){1}?(\\s|\\t)+?"
				+ "(replace){1}?(\\s|\\t)+?" + "(procedure){1}?(\\s|\\t)+?" + "(\\w*)?(\\s|\\t)+?" + "(as|is){1}?", 2);
		return pattern;
	}

	private String inserirSTPAoNomeDaRegra(String sql, String nomeDaRegraNaRegra) {
		String nomeDaRegraNaRegraComSTP = nomeDaRegraNaRegra;
		if (!nomeDaRegraNaRegra.startsWith(STP_)) {
			nomeDaRegraNaRegraComSTP = STP_.concat(nomeDaRegraNaRegra);
		}
		return nomeDaRegraNaRegraComSTP;
	}

	private String inserirSTPAoFimDaRegra(String sql, String nomeDaRegraNaRegra, String nomeDaRegraNaRegraSemStp)
			throws Exception {
		String finalDaProcedure = END.concat(" ").concat(nomeDaRegraNaRegra).concat(";");

		// Trimming drops the line separator that removeCommentsLine appends after each line, so
		// endsWith can see the closing END.
		sql = sql.trim();
		
		if (!sql.endsWith(finalDaProcedure)) {
			String finalDaProcedureComSTP = END.concat(" ").concat(STP_).concat(nomeDaRegraNaRegraSemStp).concat(";");
			sql = sql.replace(END.concat(" ").concat(nomeDaRegraNaRegraSemStp.concat(";")), finalDaProcedureComSTP);
		}

		// A line comment after END remains as a GOBJ_ id, so the text no longer ends with END and
		// this check fails.
		if (!sql.endsWith(END.concat(";")) && !sql.endsWith(finalDaProcedure))
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_F00003", new Exception("Existe um erro na estrutura final do seu objeto."
					+ "O formato esperado é: END; ou END 'NOMEDAREGRA';. Também não é possível inserir comentários após o final da regra."));
		return sql;
	}

	private void verificarQuantSTPNomeRegra(String nomeRegra, String nomeDaRegraNaRegra) throws Exception {
		// For "STP_STP_A", countMatches gives 2 and the name is rejected. A single STP_ is
		// allowed.
		int quantNomeRegra = StringUtils.countMatches(nomeRegra, STP_);
		int quantNomeDaRegraNaRegra = StringUtils.countMatches(nomeDaRegraNaRegra, STP_);

		if (quantNomeRegra > 1) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E06699", new Exception("Não é possível criar um nome de uma regra usando mais de um STP_ "));
		}
		if (quantNomeDaRegraNaRegra > 1) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E06698", new Exception("Não é possível criar um nome de uma objeto usando mais de um STP_ "));
		}
	}

	// Replaces each block comment with a generated id, keeping the originals keyed by id
	public HashMap<String, HashMap<String, String>> removeComments(StringBuilder script, String iniC,
			String endC) {
		HashMap<String, String> comentarios = new HashMap<String, String>();
		HashMap<String, HashMap<String, String>> retorno = new HashMap<String, HashMap<String, String>>();
		int iniIndex;
		int curIndex = iniIndex = 0;
		String corpo = null;
		String region = null;
		String replacerTo = "";
		StringBuilder hashTO = new StringBuilder();
		Pattern pStrIniC = Pattern.compile(iniC, 2);
		Pattern pStrEndC = Pattern.compile(endC, 2);

		do {
			replacerTo = generateIdComment();
			corpo = script.substring(curIndex);
			region = this.getRegion(corpo, pStrIniC, pStrEndC);
			// The id is stored even when region is null, so the map always holds one id mapped to
			// null that never appears in the text.
			comentarios.put(replacerTo, region);
			if (region == null) {
				hashTO.append(script.substring(iniIndex));
				retorno.put(hashTO.toString(), comentarios);
				return retorno;
			}
			// getRegion returns text rather than an offset, so its position is searched again in
			// the full script.
			curIndex = script.indexOf(region, curIndex);
			hashTO.append(script.substring(iniIndex, curIndex));
			iniIndex = curIndex;
			script = script.replace(iniIndex, curIndex + region.length(), replacerTo);
			curIndex += replacerTo.length();
		} while (true);
	}

	/**
	 * Each line comment runs from -- to the end of the line; because readLine strips terminators,
	 * the $ alternative is what matches. Every line, including the last, is rejoined with the
	 * platform line separator. With regraMapa null, an empty map is returned.
	 */
	public HashMap<String, HashMap<String, String>> removeCommentsLine(String script, String iniC,
			String endC, HashMap<String, HashMap<String, String>> regraMapa) {
		HashMap<String, String> comentarios = new HashMap<String, String>();
		HashMap<String, HashMap<String, String>> retorno = new HashMap<String, HashMap<String, String>>();

		if (regraMapa != null) {
			for (Entry<String, HashMap<String, String>> mapa : regraMapa.entrySet()) {
				script = mapa.getKey();
				comentarios = mapa.getValue();
			}

			String replacerTo = null;
			String region = null;
			StringBuilder hashTO = new StringBuilder();
			Pattern pStrIniC = Pattern.compile(iniC, 2);
			Pattern pStrEndC = Pattern.compile(endC, 2);

			BufferedReader bufReader = new BufferedReader(new StringReader(script));
			String line = null;

			try {
				while ((line = bufReader.readLine()) != null) {
					replacerTo = generateIdComment();
					region = this.getRegion(line, pStrIniC, pStrEndC);

					if (region != null) {
						// An odd number of quotes before the marker means it is inside a string literal
						int quotes = 0;
						// Quotes are counted before the first occurrence of the region. In "select
						// 'a' -- n", two quotes precede the marker, so the comment is replaced. In
						// "x := 'a--b'", one quote precedes it, so the line is kept.
						int regionInd = line.indexOf(region);
						for (char c : line.substring(0, regionInd).toCharArray()) {
							if (c == '\'') {
								quotes++;
							}
						}
						if (quotes % 2 == 0) {
							comentarios.put(replacerTo, region);
							hashTO.append(line.replace(region, replacerTo)).append(System.getProperty("line.separator"));
						} else {
							hashTO.append(line).append(System.getProperty("line.separator"));
						}
					} else {
						hashTO.append(line).append(System.getProperty("line.separator"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			retorno.put(hashTO.toString(), comentarios);

		}
		return retorno;
	}

	private String getRegion(String corpo, Pattern posicaoInicio, Pattern posicaoFinal) {
		Matcher matcherInicio = posicaoInicio.matcher(corpo);
		if (matcherInicio.find()) {
			Matcher matcherFinal = posicaoFinal.matcher(corpo);
			if (matcherFinal.find(matcherInicio.end())) {
				return corpo.substring(matcherInicio.start(), matcherFinal.end());
			}
		}
		return null;
	}

	public String validarNomeRegra(String nomeRegra) {
		ValidarDados validar = new ValidarDados();
		return validar.inserirSTP(nomeRegra);
	}

	/**
	 * The id is GOBJ_ plus a 36-character random UUID, 41 characters in all.
	 */
	private String generateIdComment() {
		UUID uuid = UUID.randomUUID();
		return "GOBJ_" + uuid.toString();
	}

	/**
	 * With colocarComentario true, each id is replaced by its original comment, and null values
	 * are replaced by nothing. Otherwise each id becomes one space, so neighbouring tokens stay
	 * apart.
	 */
	public String limparIdsComentarios(HashMap<String, HashMap<String, String>> sqlComents,
			boolean colocarComentario) {
		String regra = null;
		HashMap<String, String> comentariosIds = null;

		for (Entry<String, HashMap<String, String>> mapa : sqlComents.entrySet()) {
			regra = mapa.getKey();
			comentariosIds = mapa.getValue();
		}

		if (colocarComentario) {
			for (Entry<String, String> mapa : comentariosIds.entrySet()) {
				if (mapa.getValue() != null) {
					regra = regra.replace(mapa.getKey(), mapa.getValue());
				} else {
					regra = regra.replace(mapa.getKey(), "");
				}
			}

		} else if (comentariosIds != null && regra != null) {
			for (Entry<String, String> mapa : comentariosIds.entrySet()) {
				regra = regra.replace(mapa.getKey(), " ");
			}
		}
		return regra;
	}

}
