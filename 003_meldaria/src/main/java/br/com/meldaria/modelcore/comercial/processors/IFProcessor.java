/*
 * Rewrites spreadsheet-style IF(condition, a, b) calls in an expression string into script code.
 * In compact mode each call becomes a ternary "( cond ? a : b)". In expanded mode each call
 * becomes an if/else block. Any call that is not the entire input is stored in blocos under a
 * "__blk_N" key and replaced by "__blk_N.evl()". run then prepends one anonymous IFBlock
 * declaration per stored block. With the equals resolver on, comparisons in conditions are also
 * rewritten into equals() calls.
 */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.modelcore.comercial.IFBlock;

import com.meldaria.util.StringUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IFProcessor {
	private Pattern regexIf = Pattern.compile("\\bif\\b(\\s*)\\(",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Maps each "__blk_N" key to its generated if/else body; it is filled by processaIf and read
	 * by run.
	 */
	private Map blocos;

	/**
	 * Counter for block names, shared by every processaIf call on this instance, including
	 * recursive ones.
	 */
	int blkCount;

	boolean useExpandedBlock;

	boolean useEqualsResolver;
	
	/**
	 * Matches runs of one or two '|' or '&' characters, which splitLogicalOperator uses to find
	 * the edges of a comparison.
	 */
	Pattern logicalOperator;

	public IFProcessor() {
		this(true);
	}

	public IFProcessor(boolean useExpandedBlock) {
		logicalOperator = Pattern.compile("([|&]{1,2})", Pattern.CASE_INSENSITIVE);
		blocos = new TreeMap();
		blkCount = 0;
		this.useExpandedBlock = useExpandedBlock;
	}

	/**
	 * For a single whole-input call such as "IF(x>1,1,2)" in expanded mode, processaIf inlines
	 * "_if( x>1 ){ return 1; }else{ return 2; }". Because that text starts with "_if(", it is
	 * appended without a leading return, and the final "_if" to "if" swap yields plain if/else.
	 */
	public String run(String input) {
		if (!useExpandedBlock) {
			return processaIf(input);
		}
		input = processaIf(input);
		StringBuffer buf = new StringBuffer();
		Iterator ite = blocos.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();

			buf.append(entry.getKey() + " [attrib] new " + IFBlock.class.getName()
					+ "(){\n Object evl(){\n");

			buf.append(entry.getValue());

			buf.append("\n}\n};\n");
		}

		if (isAComplexExpression(input)) {
			buf.append("\n return ");
			buf.append(input + ";");
		} else {
			buf.append(input);
		}
		
		// "_if" is the placeholder that processaIf writes so the matcher does not find its own
		// output again. It becomes "if" only here, after all rewriting is done.
		StringUtils.replaceString("_if", "if", buf, true);

		return buf.toString();
	}

	/**
	 * Returns the index of the next comma at parenthesis depth zero and outside double quotes.
	 * When none exists it returns the last index, which is the closing ')' of the argument text.
	 * For "a,1,2)" the three calls give 1, 3 and 5.
	 */
	private int getFimBlocoIF(String s, int start) {
		int contaParenteses = 0;
		int contaAspas = 0;
		for (int i = start; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\"') {
				contaAspas++;
			} else if (c == '(') {
				contaParenteses++;
			} else if (c == ')') {
				contaParenteses--;
			} else if (c == ',' && contaParenteses == 0 && (contaAspas % 2 == 0)) {
				return i;
			}
		}
		return s.length() - 1;
	}

	/**
	 * Anything not starting with "_if(" counts as a value that needs a return statement.
	 */
	private boolean isAComplexExpression(String s) {
		return !s.startsWith("_if(");
	}

	/**
	 * Each argument is processed recursively, so nested IFs are rewritten from the inside out.
	 */
	private String processaIf(String input) {
		StringBuffer buf = new StringBuffer();

		buf.append(input);

		Matcher m = regexIf.matcher(buf);

		int localCount = 0;

		while (m.find()) {

			int start = m.start();
			String group = m.group();

			int parentesesStart = group.indexOf('(');

			int endBlock = StringUtils.getDelimiterClosingPosition(buf, '(', ')', start + parentesesStart);

			// The text runs from just after the opening '(' through the matching ')', so the last
			// argument ends at that ')'.
			String expression = buf.substring(m.end(), endBlock + 1);

			int fimBlocoLogico = getFimBlocoIF(expression, 0);

			int fimBlocoCondicaoA = getFimBlocoIF(expression, fimBlocoLogico + 1);

			int fimBlocoCondicaoB = getFimBlocoIF(expression, fimBlocoCondicaoA + 1);

			String expLogico = processaIf(expression.substring(0, fimBlocoLogico).trim());
			
			if (useEqualsResolver) {
				expLogico = expLogico.replaceAll("<>", "!=");
				// A lone '=' is doubled, so "x=1" becomes "x==1". parseEquals then turns that into
				// "(x).equals(1)".
				expLogico = expLogico.replaceAll("==", "=").replaceAll("([^!<>])=", "$0=");
				expLogico = parseEquals(expLogico, true);
				expLogico = parseEquals(expLogico, false);
			}

			// With too few arguments the search runs into the end of the text. For "a,1)" the
			// second boundary is 3 and the third is also 3, so this check rejects the call.
			if (fimBlocoLogico + 1 > fimBlocoCondicaoA || fimBlocoCondicaoA + 1 > fimBlocoCondicaoB) {
				throw new IllegalArgumentException("Quantidade de argumentos incorretos para IF.");
			}

			String expA = processaIf(expression.substring(fimBlocoLogico + 1, fimBlocoCondicaoA).trim());
			String expB = processaIf(expression.substring(fimBlocoCondicaoA + 1, fimBlocoCondicaoB).trim());

			if (useExpandedBlock) {
				if (isAComplexExpression(expA)) {
					expA = "return " + expA + ";";
				}

				if (isAComplexExpression(expB)) {
					expB = "return " + expB + ";";
				}
			}
			
			// Collapses a quoted single space, written as a double quote, a space and a double
			// quote, into an empty string literal inside the condition.
			expLogico = expLogico.replaceAll("\\\"\\ \"", "\"\"");

			StringBuffer template = new StringBuffer(useExpandedBlock ? "_if( $exp_logica ){\n $expA \n}else{\n $expB \n}\n"
					: "( $exp_logica ? $expA : $expB)");

			StringUtils.replaceString("$exp_logica", expLogico, template, true);

			StringUtils.replaceString("$expA", expA, template, true);

			StringUtils.replaceString("$expB", expB, template, true);

			if (useExpandedBlock) {
				// Only an IF that covers the whole input on the first pass is inlined. Any other
				// IF becomes a named block called through evl().
				if (localCount != 0 || start != 0 || endBlock + 1 != input.length()) {
					String blkKey = "__blk_" + blkCount;
					blocos.put(blkKey, template.toString());
					buf.replace(start, endBlock + 1, blkKey + ".evl()");
					blkCount++;
				} else {
					buf.replace(start, endBlock + 1, template.toString());
				}
			} else {
				buf.replace(start, endBlock + 1, template.toString());
			}
			// The buffer changed, so matching restarts from its beginning. Rewritten calls begin
			// with "_if" or "(", which the \bif\b pattern does not match, so they are not found
			// again.
			m.reset();

			localCount++;
		}

		return buf.toString();
	}

	
	public static void main(String[] args) throws Exception {
		IFProcessor ifProcessor = new IFProcessor(false);
		ifProcessor.setUseEqualsResolver(true);
		System.out.println(ifProcessor.run("50+IF((3==1 OR 3==5|3=4||tres=3) and 2!=1,0,10)"));
	}
	
  /**
   * lastOperator true splits just after the last logical operator. Otherwise it splits at the
   * first one. For "a||b" the true case gives ["a||", "b"]. With no operator, the whole text goes
   * to the side next to the comparison.
   */
  private String[] splitLogicalOperator(String source, boolean lastOperator){
  	String[] parts = new String[2];
  	
  	Matcher m = logicalOperator.matcher(source);
  	
  	int operatorIndex = -1;
  	
  	while(m.find()){
  		if (!lastOperator){
  			operatorIndex = m.start();
  			break;
  		}
  		
  		operatorIndex = m.end();
  	}
  	
  	if (lastOperator){
  		parts[0] = operatorIndex > 0 ? source.substring(0, operatorIndex) : "";
  		parts[1] = operatorIndex > 0 ? source.substring(operatorIndex) : source;
  	} else {
  		parts[0] = operatorIndex > 0 ? source.substring(0, operatorIndex) : source;
  		parts[1] = operatorIndex > 0 ? source.substring(operatorIndex) : "";
  	}
  	
  	return parts;
  }
  
  /**
   * Replaces each comparison, one at a time, bounded by the nearest logical operators on each
   * side. For example "a&&x==1" becomes "a&&(x).equals(1)", and the not-equals form gains a
   * leading '!'.
   */
  private String parseEquals(String source, boolean notEquals) {
		String operator = notEquals ? "!=" : "==";
		
  	String[] parts;
  	
  	while ((parts = source.split(operator, 2)).length == 2) {
  		String[] pre = splitLogicalOperator(parts[0], true);
  		String[] pos = splitLogicalOperator(parts[1], false);
  		source = String.format("%s%s(%s).equals(%s)%s", pre[0], notEquals ? "!" : "" , pre[1], pos[0], pos[1]);
  	}
  	
  	return source;
  }

	public void setUseEqualsResolver(boolean useEqualsResolver) {
		this.useEqualsResolver = useEqualsResolver;
	}
}
