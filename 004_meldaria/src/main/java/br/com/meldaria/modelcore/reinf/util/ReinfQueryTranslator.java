/*
 * Rewrites a StringBuffer of SQL that holds portable macro calls, in place, into SQL for database
 * dialect 0 or dialect 1. translate checks the dialect, expands concatStr first, takes one
 * lowercase snapshot of the text, and then runs a fixed sequence of passes, each gated by a
 * substring test on that snapshot. Most passes edit the live buffer and rescan with reset() after
 * each replacement. The rest rebuild the buffer through appendReplacement. The static patterns are
 * compiled once and shared by every call, and later passes depend on the order set here, for
 * example the year pass coming after yearMon.
 */
package br.com.meldaria.modelcore.reinf.util;

import com.meldaria.util.StringUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReinfQueryTranslator
{
	/**
	 * Each pattern is compiled once, case-insensitively. Most end at the macro's opening
	 * parenthesis, so matcher.end() points just past '(' and the arguments follow it.
	 */
	private static Pattern pOnlyDate;
	private static Pattern pIgnoreCase = Pattern.compile("\\bignorecase\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pNullValue = Pattern.compile("\\bnullValue\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pConvertToNumber = Pattern.compile("\\bconvertToNumber\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pMaxLines = Pattern.compile("\\bmaxLines\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pYearMonth = Pattern.compile("\\byearMonth\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTruncMonth;
	private static Pattern pTruncWeek;
	private static Pattern pTruncQarter;
	private static Pattern pTruncYear;
	/**
	 * Matches only the exact text dbDate() with nothing between the parentheses, so the whole
	 * match is replaced and no argument scan is needed.
	 */
	private static Pattern pDbDate = Pattern.compile("\\bdbDate\\b\\(\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pStringIndex = Pattern.compile("\\bstringIndex\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pTrim = Pattern.compile("\\btrim\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pLength = Pattern.compile("\\blength\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pDiffDays = Pattern.compile("\\bdiffdays\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pConcatStr = Pattern.compile("\\bconcatstr\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern pConvertToFloat;
	private static Pattern pConvertToVarchar;
	private static Pattern pUserName;
	private static Pattern pLeftPad;
	private static Pattern pSubString;
	private static Pattern pUpperText;
  private static Pattern pGetMonth;
  private static Pattern pGetYear;
  private static Pattern pGetDay;
  private static Pattern pMonYear;
  private static Pattern pYearMon;
  
  private static Pattern pAddMonths;
  private static Pattern pEndOfCurrentMonth;
	private static Pattern pYear;

	static
	{
		pOnlyDate = Pattern.compile("onlydate\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		pTruncWeek = Pattern.compile("\\btruncWeek\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		pTruncMonth = Pattern.compile("\\btruncMonth\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		pTruncQarter = Pattern.compile("\\btruncQarter\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		pTruncYear = Pattern.compile("\\btruncYear\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		pConvertToFloat = Pattern.compile("\\bconvertToFloat\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		pConvertToVarchar = Pattern.compile("\\bconvertToVarchar\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		// Matches the placeholder together with at most one following dot, so the dot is removed
		// or replaced along with it.
		pUserName = Pattern.compile("\\$\\{user\\.name\\}\\.?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		// Group 1 is the value and group 2 the pad text, both free of commas. Group 3 is the
		// target length, which may hold no ')' because the match stops at the first one.
		pLeftPad = Pattern
				.compile("leftPad\\s*\\(\\s*([^,]+)\\s*,\\s*([^,]+)\\s*,\\s*(\\s*[^)]+)\\s*\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		// No whitespace is allowed before the parenthesis, and the captured arguments end at the
		// first ')'. Any text after that parenthesis is copied through unchanged.
		pSubString = Pattern.compile("\\bsubString\\(([^\\)]+)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		pUpperText = Pattern.compile("upperText\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    pGetMonth = Pattern.compile("\\bgetMonth\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    pGetYear = Pattern.compile("\\bgetYear\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // The word boundaries keep getYear(, monYear(, yearMon( and yearMonth( from matching; only a
    // standalone year( is found.
    pYear = Pattern.compile("\\byear\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    pGetDay = Pattern.compile("\\bgetDay\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    pMonYear = Pattern.compile("\\bmonYear\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    pYearMon = Pattern.compile("\\byearMon\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    
    pAddMonths = Pattern.compile("\\baddMonths\\b\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    pEndOfCurrentMonth = Pattern.compile("\\bendOfCurrentMonth\\b\\(\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	
	}

	/**
	 * 
	 * Traduz a expressao padronizada para o tipo de banco de dados
	 * 
	 * @param buf
	 *          StringBuffer que contem a expressao padronizada
	 */
	public static void translate(int databaseDialect, StringBuffer buf)
	{
		// The null vendor is replaced by a default further on when the dialect is 0.
		translate(databaseDialect, buf, null);
	}

	public static void translate(int databaseDialect, StringBuffer buf, String databaseVendor)
	{
		// userName is read only by the ${user.name} pass, and only under dialect 1.
		translate(databaseDialect, buf, databaseVendor, null);
	}

	/**
	 * Returns nothing; the caller sees the result only through the mutated buffer.
	 */
	public static void translate(int databaseDialect, StringBuffer buf, String databaseVendor, String userName)
	{
		Matcher matcher;

		// Only dialects 0 and 1 have templates. Any other value stops here with
		// IllegalArgumentException before buf is touched.
		if (0 != databaseDialect && 1 != databaseDialect)
		{
			throw new IllegalArgumentException("Tipo de banco de dados n\u00ef\u00bf\u00bdo suportado.");
		}

		// Dialect 0 uses the vendor to choose between the plain and the isMySql templates. A
		// missing vendor falls back to the plain ones.
		if (0 == databaseDialect && databaseVendor == null)
		{
			databaseVendor = "oracle";
		}

		// The dialect test comes first, so under dialect 1 the vendor is never dereferenced even
		// when null. The test for "mysql" is case-sensitive.
		boolean isMySql = 0 == databaseDialect && databaseVendor.indexOf("mysql") > -1;

		// concatStr is expanded before the snapshot, so its commas have already become operators
		// when later passes split argument lists.
		processConcatStr(buf, databaseDialect);

		// Every later gate tests this single snapshot, not the live buffer. Text produced by one
		// pass reaches a later pass only if that macro's name was already in the snapshot; the
		// patterns then decide what actually matches.
		String lowerCaseBuff = buf.toString().toLowerCase();

		if (lowerCaseBuff.contains("onlydate"))
		{
			// The matcher reads buf live. After each replacement, reset() rescans from the start,
			// and the loop ends because the inserted TRUNC, DATE or DATEADD text contains no
			// onlydate(.
			matcher = pOnlyDate.matcher(buf);
			while (matcher.find())
			{
				// The pattern ends at '(', so the first '(' at or after the match start is the
				// macro's own. StringUtils then finds its closing ')', so nested calls stay inside
				// body; for example, onlyDate(nvl(d,x)) has the body nvl(d,x).
				int bodyStart = buf.indexOf("(", matcher.start()) + 1;
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
				String body = buf.substring(bodyStart, bodyEnd);
				String toReplace = null;
				if (databaseDialect == 0)
				{ // ORACLE ou MYSQL
					toReplace = isMySql ? "DATE(" + body + ")" : "TRUNC(" + body + ")";
				}
				else if (databaseDialect == 1)
				{ // MSSQL
					toReplace = "DATEADD(DAY, DATEDIFF(DAY, 0, " + body + "), 0)";
				}
				// Replaces everything from the macro name through its closing parenthesis; under
				// dialect 1, onlyDate(dt) becomes DATEADD(DAY, DATEDIFF(DAY, 0, dt), 0).
				buf.replace(matcher.start(), bodyEnd + 1, toReplace);
				matcher.reset();
			}
		}

		if (lowerCaseBuff.contains("diffdays"))
		{
			matcher = pDiffDays.matcher(buf);
			while (matcher.find())
			{
				int bodyStart = buf.indexOf("(", matcher.start()) + 1;
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
				String body = buf.substring(bodyStart, bodyEnd);
				String toReplace = null;
				// The bracketed form holds two operands, as in diffDays([fim],[ini]). Only the
				// text inside each pair of brackets is kept; anything between the pairs is
				// dropped.
				if (body.charAt(0) == '[' && body.charAt(body.length() - 1) == ']')
				{
					int close = StringUtils.getDelimiterClosingPosition(body, '[', ']', 0);
					String exp1 = body.substring(1, close).trim();
					int next = body.indexOf('[', close);
					int close2 = StringUtils.getDelimiterClosingPosition(body, '[', ']', next);
					String exp2 = body.substring(next + 1, close2).trim();
					if (databaseDialect == 0)
					{ // ORACLE ou MYSQL
						toReplace = "TRUNC((" + exp1 + ") - (" + exp2 + "))";
					}
					else if (databaseDialect == 1)
					{ // MSSQL
						// DATEDIFF counts from its second argument to its third, so exp2 goes
						// first: diffDays([fim],[ini]) becomes DATEDIFF(DAY , (ini) , (fim)), just
						// as dialect 0 gives TRUNC((fim) - (ini)).
						toReplace = "DATEDIFF(DAY , (" + exp2 + ") , (" + exp1 + "))";
					}
				}
				else
				{
					if (databaseDialect == 0)
					{ // ORACLE ou MYSQL

						// In the plain form each comma becomes a subtraction, so diffDays(a,b)
						// becomes TRUNC(a - b).
						StringBuffer bodyBuf = new StringBuffer(body);
						if (bodyBuf.indexOf("(") > -1)
						{
							// rollbackTokens needs the map that removeTokens returns, so the two
							// calls must stay paired around the comma replacement and use the same
							// "X" marker.
							Map removedTokes = StringUtils.removeTokens(bodyBuf, "()", "X");
							StringUtils.replaceString(",", " - ", bodyBuf, true);
							StringUtils.rollbackTokens(bodyBuf, removedTokes, "X");
						}
						else
						{
							StringUtils.replaceString(",", " - ", bodyBuf, true);
						}
						toReplace = "TRUNC(" + bodyBuf.toString() + ")";
					}
					else if (databaseDialect == 1)
					{ // MSSQL
						// Dialect 1 keeps the plain form's arguments in their written order, so
						// diffDays(a,b) becomes DATEDIFF(DAY,a,b).
						toReplace = "DATEDIFF(DAY," + body + ")";
					}
				}
				buf.replace(matcher.start(), bodyEnd + 1, toReplace);
				matcher.reset();
			}
		}

		if (lowerCaseBuff.contains("ignorecase"))
		{
			matcher = pIgnoreCase.matcher(buf);
			while (matcher.find())
			{
				// Here the body starts at matcher.end(), just past the '(' the pattern consumed,
				// and the closing search starts from that '('.
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', matcher.end() - 1);
				String body = buf.substring(matcher.end(), bodyEnd);
				String toReplace = null;
				if (databaseDialect == 0)
				{ // ORACLE ou MYSQL
					// Upper-cases the body and maps each character of the first literal to the
					// letter at the same position in the second. Dialect 1 passes the same two
					// literals to REPLACE.
					toReplace = "TRANSLATE(UPPER(" + body
							+ "),'\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd','AEIOUAOAEIOUAEIOUC')";
				}
				else if (databaseDialect == 1)
				{ // MSSQL
					toReplace = "REPLACE(UPPER(" + body
							+ "),'\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd','AEIOUAOAEIOUAEIOUC')";
				}
				buf.replace(matcher.start(), bodyEnd + 1, toReplace);
				matcher.reset();
			}
		}

		if (lowerCaseBuff.contains("uppertext"))
		{
			matcher = pUpperText.matcher(buf);
			while (matcher.find())
			{
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', matcher.end() - 1);
				String body = buf.substring(matcher.end(), bodyEnd);
				String toReplace = null;

				if (databaseDialect == 0)
				{ // ORACLE ou MYSQL
					toReplace = "UPPER(" + body + ")";
				}
				else if (databaseDialect == 1)
				{ // MSSQL
					// Dialect 1 converts the body to VARCHAR(4000) and removes trailing blanks
					// before upper-casing it.
					toReplace = "UPPER(RTRIM(CONVERT(VARCHAR(4000)," + body + ")))";
				}
				buf.replace(matcher.start(), bodyEnd + 1, toReplace);
				matcher.reset();
			}
		}

		if (lowerCaseBuff.contains("nullvalue"))
		{
			matcher = pNullValue.matcher(buf);
			while (matcher.find())
			{
				if (databaseDialect == 0)
				{ // ORACLE ou MYSQL
					// Only the macro name and '(' are swapped; the arguments and closing
					// parenthesis stay in place, so nullValue(a, 0) becomes NVL(a, 0), IFNULL(a,
					// 0) or ISNULL(a, 0).
					buf.replace(matcher.start(), matcher.end(), !isMySql ? "NVL(" : "IFNULL(");
				}
				else if (databaseDialect == 1)
				{ // MSSQL
					buf.replace(matcher.start(), matcher.end(), "ISNULL(");
				}
				matcher.reset();
			}
		}

		if (lowerCaseBuff.contains("converttonumber"))
		{
			matcher = pConvertToNumber.matcher(buf);
			while (matcher.find())
			{
				if (databaseDialect == 0)
				{ // ORACLE
					buf.replace(matcher.start(), matcher.end(), "TO_NUMBER(");
				}
				else if (databaseDialect == 1)
				{ // MSSQL
					// Dialect 1 puts the target type first inside the call, so convertToNumber(x)
					// becomes CONVERT(NUMERIC,x).
					buf.replace(matcher.start(), matcher.end(), "CONVERT(NUMERIC,");
				}
				matcher.reset();
			}
		}

		if (lowerCaseBuff.contains("maxlines"))
		{
			matcher = pMaxLines.matcher(buf);
			while (matcher.find())
			{
				// The argument ends at the first ')', so it must be a plain value. maxLines(10)
				// becomes " AND ROWNUM <= 10" under dialect 0 and " TOP 10" under dialect 1,
				// replacing the whole macro.
				int endOfMacro = buf.indexOf(")", matcher.start());
				String maxLines = buf.substring(matcher.end(), endOfMacro);
				if (databaseDialect == 0)
				{ // ORACLE ou MYSQL
					buf.replace(matcher.start(), endOfMacro + 1, " AND ROWNUM <= " + maxLines);
				}
				else if (databaseDialect == 1)
				{ // MSSQL
					buf.replace(matcher.start(), endOfMacro + 1, " TOP " + maxLines);
				}
				matcher.reset();
			}
		}

		if (lowerCaseBuff.contains("yearmonth"))
		{
			matcher = pYearMonth.matcher(buf);
			while (matcher.find())
			{
				// The field ends at the first ')'. The template goes in first and its ${field}
				// placeholders are filled afterwards, so under dialect 1 yearMonth(dt) becomes
				// (YEAR(dt) * 100) + MONTH(dt); a date in month 3 of year Y gives Y*100+3.
				int endOfMacro = buf.indexOf(")", matcher.start());
				String fieldName = buf.substring(matcher.end(), endOfMacro);
				if (databaseDialect == 0)
				{ // ORACLE
					StringBuffer template = new StringBuffer("(TO_NUMBER(TO_CHAR(${field},'YYYYMM')))");
					buf.replace(matcher.start(), endOfMacro + 1, template.toString());
					StringUtils.replaceString("${field}", fieldName, buf, true);
				}
				else if (databaseDialect == 1)
				{ // MSSQL
					StringBuffer template = new StringBuffer("(YEAR(${field}) * 100) + MONTH(${field})");
					buf.replace(matcher.start(), endOfMacro + 1, template.toString());
					StringUtils.replaceString("${field}", fieldName, buf, true);
				}
				matcher.reset();
			}
		}

		if (lowerCaseBuff.contains("dbdate"))
		{
			matcher = pDbDate.matcher(buf);
			while (matcher.find())
			{
				if (databaseDialect == 0)
				{ // ORACLE ou MYSQL
					// dbDate() becomes SYSDATE, becomes NOW() when isMySql, and becomes GETDATE()
					// under dialect 1.
					buf.replace(matcher.start(), matcher.end(), isMySql ? "NOW()" : "SYSDATE");
				}
				else if (databaseDialect == 1)
				{ // MSSQL
					buf.replace(matcher.start(), matcher.end(), "GETDATE()");
				}

				matcher.reset();
			}
		}

		if (lowerCaseBuff.contains("stringindex"))
		{
			matcher = pStringIndex.matcher(buf);
			while (matcher.find())
			{
				int endOfMacro = buf.indexOf(")", matcher.start());
				String params = buf.substring(matcher.end(), endOfMacro);
				// The parameters are split at the first comma only, and a call with no comma is
				// rejected with IllegalArgumentException.
				int sepParamIndex = params.indexOf(',');
				if (sepParamIndex == -1)
				{
					throw new IllegalArgumentException(
							"macro 'stringIndex' com uso incorreto: sintaxe correta \u00c3\u00a9 stringIndex(src,trg), retorna a posi\u00c3\u00a7\u00c3\u00a3o de 'trg' dentro de 'src'.");
				}
				String src = params.substring(0, sepParamIndex).trim();
				String trg = params.substring(sepParamIndex + 1).trim();
				StringBuffer template = new StringBuffer();
				if (databaseDialect == 0)
				{ // ORACLE ou MYSQL
					template.append("INSTR(").append(src).append(',').append(trg).append(')');
				}
				else if (databaseDialect == 1)
				{ // MSSQL
					// Dialect 1 swaps the operands: stringIndex(nome,'A') becomes INSTR(nome,'A')
					// under dialect 0 and CHARINDEX('A',nome) here.
					template.append("CHARINDEX(").append(trg).append(',').append(src).append(')');
				}
				buf.replace(matcher.start(), endOfMacro + 1, template.toString());
				matcher.reset();
			}
		}

		// Only dialect 1 rewrites trim(); dialect 0 keeps it as written. The loop ends because
		// LTRIM( and RTRIM( have no word boundary before "trim", so the inserted text does not
		// match again.
		if (lowerCaseBuff.contains("trim") && databaseDialect == 1)
		{
			matcher = pTrim.matcher(buf);
			while (matcher.find())
			{
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', matcher.end() - 1);
				String body = buf.substring(matcher.end(), bodyEnd);
				buf.replace(matcher.start(), bodyEnd + 1, "LTRIM(RTRIM(" + body + "))");
				matcher.reset();
			}
		}

		// As with trim, DATALENGTH has no word boundary before "length", so reset() does not find
		// the inserted call again.
		if (lowerCaseBuff.contains("length") && databaseDialect == 1)
		{
			matcher = pLength.matcher(buf);
			while (matcher.find())
			{
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', matcher.end() - 1);
				String body = buf.substring(matcher.end(), bodyEnd);
				buf.replace(matcher.start(), bodyEnd + 1, "DATALENGTH(" + body + ")");
				matcher.reset();
			}
		}

		if (lowerCaseBuff.contains("truncmonth"))
		{
			matcher = pTruncMonth.matcher(buf);
			while (matcher.find())
			{
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', matcher.end() - 1);
				String body = buf.substring(matcher.end(), bodyEnd);
				if (databaseDialect == 0)
				{ // ORACLE ou MYSQL
					// The template holds ${field} placeholders that are filled with the body after
					// insertion, because the dialect 1 form uses the body twice. For day 15,
					// DATEADD moves back -15 + 1 = -14 days, landing on the first of the month.
					buf.replace(matcher.start(), bodyEnd + 1, "TRUNC(${field}, 'MM')");
				}
				else if (databaseDialect == 1)
				{ // MSSQL
					buf.replace(matcher.start(), bodyEnd + 1, "CONVERT(DATE, DATEADD(DAY, (DATEPART(DAY, ${field}) * -1) + 1, ${field}), 103)");
				}
				StringUtils.replaceString("${field}", body, buf, true);
				matcher.reset();
			}
		}

		if (lowerCaseBuff.contains("truncweek"))
		{
			matcher = pTruncWeek.matcher(buf);
			while (matcher.find())
			{
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', matcher.end() - 1);
				String body = buf.substring(matcher.end(), bodyEnd);
				if (databaseDialect == 0)
				{ // ORACLE ou MYSQL
					buf.replace(matcher.start(), bodyEnd + 1, "TRUNC(${field}, 'IW')");
				}
				else if (databaseDialect == 1)
				{ // MSSQL
					// Dialect 1 counts whole weeks from day 0, adds them back to day 0, and then
					// steps back one day.
					buf.replace(matcher.start(), bodyEnd + 1,
							"CONVERT(DATE, DATEADD(DAY, -1, DATEADD(WK, DATEDIFF(WK, 0, ${field} ), 0)), 103)");
				}
				StringUtils.replaceString("${field}", body, buf, true);
				matcher.reset();
			}
		}

		if (lowerCaseBuff.contains("truncqarter"))
		{
			matcher = pTruncQarter.matcher(buf);
			while (matcher.find())
			{
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', matcher.end() - 1);
				String body = buf.substring(matcher.end(), bodyEnd);
				if (databaseDialect == 0)
				{ // ORACLE ou MYSQL
					buf.replace(matcher.start(), bodyEnd + 1, "TRUNC(${field}, 'Q')");
				}
				else if (databaseDialect == 1)
				{ // MSSQL
					// Counting whole quarters from day 0 and adding them back to day 0 drops the
					// rest of the date, which leaves the quarter's first day. truncYear does the
					// same with YY.
					buf.replace(matcher.start(), bodyEnd + 1, "CONVERT(DATE, DATEADD(QQ, DATEDIFF(QQ, 0, ${field}), 0), 103)");
				}
				StringUtils.replaceString("${field}", body, buf, true);
				matcher.reset();
			}
		}

		if (lowerCaseBuff.contains("truncyear"))
		{
			matcher = pTruncYear.matcher(buf);
			while (matcher.find())
			{
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', matcher.end() - 1);
				String body = buf.substring(matcher.end(), bodyEnd);
				if (databaseDialect == 0)
				{ // ORACLE ou MYSQL
					buf.replace(matcher.start(), bodyEnd + 1, "TRUNC(${field}, 'YY')");
				}
				else if (databaseDialect == 1)
				{ // MSSQL
					buf.replace(matcher.start(), bodyEnd + 1, "CONVERT(DATE, DATEADD(YY, DATEDIFF(YY, 0, ${field}), 0), 103)");
				}
				StringUtils.replaceString("${field}", body, buf, true);
				matcher.reset();
			}
		}

		if (lowerCaseBuff.contains("converttofloat"))
		{
			matcher = pConvertToFloat.matcher(buf);
			while (matcher.find())
			{
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', matcher.end() - 1);
				String body = buf.substring(matcher.end(), bodyEnd);
				if (databaseDialect == 0)
				{ // ORACLE ou MYSQL
					// Dialect 0 needs no conversion, so the macro is replaced by its bare body.
					buf.replace(matcher.start(), bodyEnd + 1, "${field}");
				}
				else if (databaseDialect == 1)
				{ // MSSQL
					buf.replace(matcher.start(), bodyEnd + 1, "CONVERT(FLOAT, ${field})");
				}
				StringUtils.replaceString("${field}", body, buf, true);
				matcher.reset();
			}
		}

		if (lowerCaseBuff.contains("${user.name}"))
		{
			// This pass and those like it read a String snapshot, clear buf, and rebuild it from
			// the replaced matches plus the tail, so one pass with no reset() is enough.
			matcher = pUserName.matcher(buf.toString());
			buf.setLength(0);
			while (matcher.find())
			{
				// Under dialect 0 the placeholder and its dot are dropped. Under dialect 1 they
				// become userName followed by a dot, so ${user.name}.TAB with userName app gives
				// app.TAB.
				matcher.appendReplacement(buf, (databaseDialect == 1 ? userName + "." : ""));
			}
			matcher.appendTail(buf);
		}

		if (lowerCaseBuff.contains("leftpad"))
		{
			matcher = pLeftPad.matcher(buf.toString());
			buf.setLength(0);
			while (matcher.find())
			{
				if (databaseDialect == 1)
				{
					// leftPad(cod,'0',5) becomes REPLICATE('0', 5 - LEN(cod)) +
					// CONVERT(VARCHAR(4000), cod) here, and LPAD(cod, 5, '0') under dialect 0.
					matcher.appendReplacement(buf, "REPLICATE($2, $3 - LEN($1)) + CONVERT(VARCHAR(4000), $1)");
				}
				else
				{
					matcher.appendReplacement(buf, "LPAD($1, $3, $2)");
				}
			}
			matcher.appendTail(buf);
		}

		if (lowerCaseBuff.contains("substring"))
		{
			matcher = pSubString.matcher(buf.toString());
			buf.setLength(0);
			while (matcher.find())
			{
				if (databaseDialect == 1)
				{
					// Only the function name changes, SUBSTRING for dialect 1 and SUBSTR
					// otherwise; the captured arguments are copied unchanged.
					matcher.appendReplacement(buf, "SUBSTRING($1)");
				}
				else
				{
					matcher.appendReplacement(buf, "SUBSTR($1)");
				}
			}
			matcher.appendTail(buf);
		}

    if (lowerCaseBuff.contains("monyear"))
    {
      processaMonYear(buf, databaseDialect);
    }
    if (lowerCaseBuff.contains("yearmon"))
    {
      processaYearMon(buf, databaseDialect);
      // "yearmon" is cut from the snapshot so that it cannot open the year pass on its own;
      // monyear, getyear or a standalone year still can.
      lowerCaseBuff = lowerCaseBuff.replace("yearmon", "");
    }
    
		if (lowerCaseBuff.contains("year"))
		{
			processaYear(buf, databaseDialect);
		}
		
    if (lowerCaseBuff.contains("getmonth"))
    {
      // Only the name and '(' are replaced, so getMonth(dt) becomes MONTH(dt) or EXTRACT(MONTH
      // FROM dt). The getYear and getDay passes follow the same scheme.
      matcher = pGetMonth.matcher(buf.toString());
      buf.setLength(0);
      while (matcher.find())
      {
        if (databaseDialect == 1)
        {
          matcher.appendReplacement(buf, "MONTH(");
        }
        else
        {
          matcher.appendReplacement(buf, "EXTRACT(MONTH FROM ");
        }
      }
      matcher.appendTail(buf);
    }
    
    if (lowerCaseBuff.contains("getyear"))
    {
      matcher = pGetYear.matcher(buf.toString());
      buf.setLength(0);
      while (matcher.find())
      {
        if (databaseDialect == 1)
        {
          matcher.appendReplacement(buf, "YEAR(");
        }
        else
        {
          matcher.appendReplacement(buf, "EXTRACT(YEAR FROM ");
        }
      }
      matcher.appendTail(buf);
    }
    
    if (lowerCaseBuff.contains("getday"))
    {
      matcher = pGetDay.matcher(buf.toString());
      buf.setLength(0);
      while (matcher.find())
      {
        if (databaseDialect == 1)
        {
          matcher.appendReplacement(buf, "DAY(");
        }
        else
        {
          matcher.appendReplacement(buf, "EXTRACT(DAY FROM ");
        }
      }
      matcher.appendTail(buf);
    }
    
    if (lowerCaseBuff.contains("endofcurrentmonth"))
    {
      matcher = pEndOfCurrentMonth.matcher(buf);
      while (matcher.find())
      {
        if (databaseDialect == 0)
        { // ORACLE ou MYSQL
          // Dialect 0 truncates LAST_DAY(SYSDATE) to drop the time part; the isMySql variant uses
          // DATE() for the same purpose.
          buf.replace(matcher.start(), matcher.end(), isMySql ? "DATE(LAST_DAY(NOW()))" : "TRUNC(LAST_DAY(SYSDATE))");
        }
        else if (databaseDialect == 1)
        { // MSSQL: primeiro dia do proximo mes menos um dia
          buf.replace(matcher.start(), matcher.end(), "CAST(DATEADD(MONTH, DATEDIFF(MONTH, 0, GETDATE())+1, 0) - 1 AS DATE)");
        }
        matcher.reset();
      }
    }
    
    if (lowerCaseBuff.contains("addmonths"))
    {
      processaAddMonths(buf, databaseDialect);
    }
    
    
    if (lowerCaseBuff.contains("converttovarchar"))
    {
      // The dialect 0 template is only the placeholder, so convertToVarchar(x) becomes x; dialect
      // 1 gives RTRIM(CONVERT(VARCHAR(4000), x)).
      getProcessor(buf, databaseDialect).process(pConvertToVarchar, "${field}", "RTRIM(CONVERT(VARCHAR(4000), ${field}))");
    }
    
  }
  
  /**
   * Each call creates a new processor bound to this buffer and dialect; it keeps no other state.
   */
  private static MacroProcessor getProcessor(StringBuffer buf, int dialect)
  {
    return new MacroProcessor(buf, dialect);
  }
  
  /**
   * Generic form of the template passes. It picks the template for the dialect once, replaces each
   * macro call with it, and fills ${field} with that call's body.
   */
  public static final class MacroProcessor
  {
    private final StringBuffer buf;
    private final int databaseDialect;
    
    public MacroProcessor(StringBuffer buf, int databaseDialect)
    {
      this.buf = buf;
      this.databaseDialect = databaseDialect;
    }
    
    /**
     * The pattern must end at the macro's '(', because the body is read from matcher.end() and the
     * closing search starts one character earlier.
     */
    public void process(Pattern pattern, String oracleReplace, String sqlServerReplace)
    {
      Matcher matcher = pattern.matcher(buf);
      String replace = null;
      if (databaseDialect == 0)
      { // ORACLE ou MYSQL
        replace = oracleReplace;
      }
      else if (databaseDialect == 1)
      { // MSSQL
        replace = sqlServerReplace;
      }
      while (matcher.find())
      {
        int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', matcher.end() - 1);
        String body = buf.substring(matcher.end(), bodyEnd);
        buf.replace(matcher.start(), bodyEnd + 1, replace);
        StringUtils.replaceString("${field}", body, buf, true);
        // reset() rescans the edited buffer, and the loop ends once no inserted text matches the
        // pattern again.
        matcher.reset();
      }
    }
  }
  
  private static void processConcatStr(StringBuffer buf, int databaseDialect)
  {
    // concatStr(a,b,c) becomes (a || b || c) under dialect 0 and (a + b + c) under dialect 1. The
    // outer parentheses keep the joined result a single operand in the surrounding expression.
    Matcher matcher = pConcatStr.matcher(buf);
    while (matcher.find())
    {
      int bodyStart = buf.indexOf("(", matcher.start()) + 1;
      int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
      String body = buf.substring(bodyStart, bodyEnd);
      String toReplace = null;
      String concatOperator = null;
      if (databaseDialect == 1)
      { // MSSQL
        concatOperator = " + ";
      }
      else if (databaseDialect == 0)
      { // ORACLE ou MYSQL
        concatOperator = " || ";
      }
      else
      {
        throw new IllegalStateException("Dialeto do banco de dados n\u00ef\u00bf\u00bdo suportado: " + databaseDialect);
      }
      StringBuffer bodyBuf = new StringBuffer(body);
      if (bodyBuf.indexOf("(") > -1)
      {
        // As in the plain diffDays form, the map from removeTokens must reach rollbackTokens with
        // the same "X" marker.
        Map removedTokes = StringUtils.removeTokens(bodyBuf, "()", "X");
        StringUtils.replaceString(",", concatOperator, bodyBuf, true);
        StringUtils.rollbackTokens(bodyBuf, removedTokes, "X");
      }
      else
      {
        StringUtils.replaceString(",", concatOperator, bodyBuf, true);
      }
      toReplace = "(" + bodyBuf.toString() + ")";
      buf.replace(matcher.start(), bodyEnd + 1, toReplace);
      matcher.reset();
    }
  }
  
  
  private static void processaAddMonths(StringBuffer buf, int databaseDialect)
  {
    Matcher matcher = pAddMonths.matcher(buf);
    while (matcher.find())
    {
      int bodyStart = buf.indexOf("(", matcher.start()) + 1;
      int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
      String body = buf.substring(bodyStart, bodyEnd);
      String newText = null;
      
      if (databaseDialect == 1)
      { // MSSQL
        //DATEADD(MONTH,3,'10/10/2008')
        newText="DATEADD(MONTH,";
        // The body is split on every comma, so exactly two arguments, neither containing a comma
        // of its own, are accepted. addMonths(dt,3) becomes DATEADD(MONTH,3,dt) here.
        String[] parameters = body.split(",");
        if (parameters.length != 2)
        {
          throw new IllegalStateException("N\u00ef\u00bf\u00bdmero incorreto de par\u00ef\u00bf\u00bdmetros para a fun\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo addMonths");
        }
        newText += parameters[1] + "," + parameters[0] + ")";
      }
      else if (databaseDialect == 0)
      { // ORACLE
        //ADD_MONTHS(dtIni, 3);
        newText="ADD_MONTHS(";
        String[] parameters = body.split(",");
        if (parameters.length != 2)
        {
          throw new IllegalStateException("N\u00ef\u00bf\u00bdmero incorreto de par\u00ef\u00bf\u00bdmetros para a fun\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo addMonths");
        }
        // Dialect 0 keeps the written order, so addMonths(dt,3) becomes ADD_MONTHS(dt,3).
        newText += parameters[0] + "," + parameters[1] + ")";
      }
      else
      {
        throw new IllegalStateException("Dialeto do banco de dados n\u00ef\u00bf\u00bdo suportado: " + databaseDialect);
      }
      buf.replace(matcher.start(), bodyEnd + 1, newText);
      matcher.reset();
    }
  }

 
  
  private static void processaMonYear(StringBuffer buf, int databaseDialect)
  {
    Matcher matcher = pMonYear.matcher(buf);
    while (matcher.find())
    {
      int bodyStart = buf.indexOf("(", matcher.start()) + 1;
      int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
      String body = buf.substring(bodyStart, bodyEnd);
      String newText = null;
      
      if (databaseDialect == 1)
      { // MSSQL
        // Dialect 1 takes four characters from position 4 of the style-113 text, right-trims them,
        // and appends '-' and the year as four-character text. The body appears twice in the
        // output.
        newText = "RTRIM(SUBSTRING(CONVERT(varchar(12),"+body+",113),4,4)) + '-' + CONVERT(varchar(4),"
            + "YEAR(" + body + "))";
      }
      else if (databaseDialect == 0)
      { // ORACLE
        //TO_CHAR(SYSDATE, 'MM-YYYY');
        newText = "TO_CHAR("+body+",'MM-YYYY')";
      }
      else
      {
        throw new IllegalStateException("Dialeto do banco de dados n\u00ef\u00bf\u00bdo suportado: " + databaseDialect);
      }
      buf.replace(matcher.start(), bodyEnd + 1, newText);
      matcher.reset();
    }
  }

  private static void processaYearMon(StringBuffer buf, int databaseDialect)
  {
    Matcher matcher = pYearMon.matcher(buf);
    while (matcher.find())
    {
      int bodyStart = buf.indexOf("(", matcher.start()) + 1;
      int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
      String body = buf.substring(bodyStart, bodyEnd);
      String newText = null;
      
      if (databaseDialect == 1)
      { // MSSQL
        //SELECT CONVERT(varchar(4),YEAR(GETDATE())) + '-' + REPLICATE('0', 2 - LEN(DATEPART(MM, GETDATE()))) + CONVERT(VARCHAR(2), DATEPART(MM, GETDATE()));
        newText = "CONVERT(varchar(4),YEAR("+body+")) + '-' + REPLICATE('0', 2 - LEN(DATEPART(MM,"+body+"))) "
            + "+ CONVERT(VARCHAR(2), DATEPART(MM,"+body+"))";
      }
      else if (databaseDialect == 0)
      { // ORACLE
        //TO_CHAR(SYSDATE, 'YYYY-MM');
        newText = "TO_CHAR("+body+",'YYYY-MM')";
      }
      else
      {
        throw new IllegalStateException("Dialeto do banco de dados n\u00ef\u00bf\u00bdo suportado: " + databaseDialect);
      }
      buf.replace(matcher.start(), bodyEnd + 1, newText);
      matcher.reset();
    }
  }

  private static void processaYear(StringBuffer buf, int databaseDialect)
  {
    // Turns year(d) into the four-digit year as text, as TO_CHAR(d,'YYYY') or
    // CONVERT(varchar(4),YEAR(d)).
    Matcher matcher = pYear.matcher(buf);
    while (matcher.find())
    {
      int bodyStart = buf.indexOf("(", matcher.start()) + 1;
      int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
      String body = buf.substring(bodyStart, bodyEnd);
      String newText = null;
      
      if (databaseDialect == 1)
      { // MSSQL
        // TEMPORARY evita que o proprio YEAR gerado seja casado novamente pelo padrao
        newText = "CONVERT(varchar(4),TEMPORARY(" + body + "))";
      }
      else if (databaseDialect == 0)
      { // ORACLE
        // SELECT TO_CHAR(SYSDATE,'YYYY') FROM dual
        newText = "TO_CHAR(" + body + ",'YYYY')";
      }
      else
      {
        throw new IllegalStateException("Dialeto do banco de dados n\u00ef\u00bf\u00bdo suportado: " + databaseDialect);
      }
      buf.replace(matcher.start(), bodyEnd + 1, newText);
      matcher.reset();
    }
    // The swap back to YEAR( waits until the loop has ended, and the buffer is then refilled from
    // the converted string.
    String translated = buf.toString().replace("TEMPORARY(", "YEAR(");
    buf.setLength(0);
    buf.append(translated);
  }
}
