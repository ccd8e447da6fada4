/*
 * Rewrites IF(condition, whenTrue, whenFalse) calls in an expression into BeanShell-style code,
 * handling arguments first through recursion. In compact mode each call becomes a ternary. In
 * expanded mode it becomes an if/else block written as _if, and any call that is not the whole
 * input is moved into a numbered anonymous IFBlock whose evl() is called in its place. run() then
 * writes those block definitions and the remaining expression, and turns _if back into if. The
 * optional equals resolver turns = and == comparisons into equals() calls.
 */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.modelcore.comercial.IFBlock;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IFProcessor {
	/**
	 * Shared across recursive and repeated calls, so block keys stay unique within the instance;
	 * blocos is likewise kept between run() calls.
	 */
	int blkCount;
	private Map blocos;
	boolean useExpandedBlock;
	boolean useEqualsResolver;
	private Pattern regexIf = Pattern.compile("\\bif\\b(\\s*)\\(",java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);
	Pattern logicalOperator = Pattern.compile("([|&]{1,2})", java.util.regex.Pattern.CASE_INSENSITIVE);

	public IFProcessor() {
		this(true);
	}

	public IFProcessor(boolean useExpandedBlock) {
		blocos = new TreeMap();
		blkCount = 0;
		this.useExpandedBlock = useExpandedBlock;
	}

	/**
	 * In expanded mode, each stored block is emitted as "__blk_N [attrib] new IFBlock(){ Object
	 * evl(){...} };" before the main code, which gets a return unless it is itself an _if block.
	 */
	public String run(String input) {
		if (!useExpandedBlock)
			return processaIf(input);
		input = processaIf(input);
		StringBuffer buf = new StringBuffer();
		Iterator ite = blocos.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			buf.append(entry.getKey()
					+ " [attrib] new "
					+ IFBlock.class.getName()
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
		
		
		// Done last so that _if goes unmatched in every processaIf pass: \bif\b needs a word
		// boundary, and '_' and 'i' are both word characters.
		StringUtils.replaceString("_if", "if", buf, true);
		
		return buf.toString();
	}

	/**
	 * Returns the index of the next comma outside parentheses and double quotes, or the last index
	 * (the closing parenthesis) when none remains.
	 */
	private int getFimBlocoIF(String s, int start)	{
		int contaParenteses = 0;
		int contaAspas = 0;

		for (int i = start; i < s.length(); i++) { 
			char c = s.charAt(i);

			if (c == '\"')
				contaAspas++;
			else if (c == '(')
				contaParenteses++;
			else if (c == ')')
				contaParenteses--;
			else if ((c == ',') && (contaParenteses == 0) && (contaAspas % 2 == 0))
				return i;
		}
		return s.length() - 1;
	}

	private boolean isAComplexExpression(String s) {
		return !s.startsWith("_if(");
	}

	/**
	 * Each match is rewritten in the buffer, and the matcher is then reset to rescan from the
	 * start, because the replacement shifts positions.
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
			// expression runs from just after the opening parenthesis through the matching ')', so
			// for IF(a,b,c) it is "a,b,c)".
			int endBlock = StringUtils.getDelimiterClosingPosition(buf, '(', ')', start + parentesesStart);
			String expression = buf.substring(m.end(), endBlock + 1);

			// For "a,b,c)" the three calls return 1, 3 and 5. With only two arguments the third
			// call returns the same last index as the second, so the check below fails and an
			// error is raised.
			int fimBlocoLogico = getFimBlocoIF(expression, 0);
			int fimBlocoCondicaoA = getFimBlocoIF(expression, fimBlocoLogico + 1);
			int fimBlocoCondicaoB = getFimBlocoIF(expression, fimBlocoCondicaoA + 1);

			String expLogico = processaIf(expression.substring(0, fimBlocoLogico).trim());
			
			if (useEqualsResolver) {
				// tratar operador == e igual para o equals.
				expLogico = expLogico.replaceAll("<>", "!=");
				// Normalises every comparison to ==: 3=4 becomes 3==4, and a==b goes to a=b and
				// back to a==b. !=, <= and >= are untouched because the doubling skips an = that
				// follows !, < or >.
				expLogico = expLogico.replaceAll("==", "=").replaceAll("([^!<>])=", "$0=");
				expLogico = parseEquals(expLogico, true);
				expLogico = parseEquals(expLogico, false);
			}
			

			if ((fimBlocoLogico + 1 > fimBlocoCondicaoA)|| (fimBlocoCondicaoA + 1 > fimBlocoCondicaoB)) 
				throw SKError.registry(TSLevel.ERROR, "CORE_E01923", new IllegalArgumentException("Quantidade de argumentos incorretos para IF."));

			String expA = processaIf(expression.substring(fimBlocoLogico + 1, fimBlocoCondicaoA).trim());
			String expB = processaIf(expression.substring(fimBlocoCondicaoA + 1, fimBlocoCondicaoB).trim());

			if (useExpandedBlock) {
				if (isAComplexExpression(expA))
					expA = "return " + expA + ";";
				if (isAComplexExpression(expB))
					expB = "return " + expB + ";";
			}

			// troca " " (aspas com espaço) por string vazia
			expLogico = expLogico.replaceAll("\\\"\\ \"", "\"\"");

			StringBuffer template = new StringBuffer(
					useExpandedBlock ? "_if( $exp_logica ){\n $expA \n}else{\n $expB \n}\n"
					                 : "( $exp_logica ? $expA : $expB)");

			StringUtils.replaceString("$exp_logica", expLogico, template, true);			
			StringUtils.replaceString("$expA", expA, template, true);
			StringUtils.replaceString("$expB", expB, template, true);
			
			// Only a first IF that spans the whole input is written inline; every other one goes
			// to a numbered block and is replaced by a call to its evl().
			if (useExpandedBlock && ((localCount != 0) || (start != 0) || (endBlock + 1 != input.length()))) {
				String blkKey = "__blk_" + blkCount;
				blocos.put(blkKey, template.toString());
				buf.replace(start, endBlock + 1, blkKey + ".evl()");
				blkCount++;
			} else {
				buf.replace(start, endBlock + 1, template.toString());
			}

			m.reset();
			localCount++;
		}
		return buf.toString();
	}
		
	
	/**
	 * Prints a sample rewrite in compact mode with the equals resolver on.
	 */
	public static void main(String[] args) throws Exception{
		IFProcessor ifProcessor = new IFProcessor(false);
		ifProcessor.setUseEqualsResolver(true);
		System.out.println(ifProcessor.run("50+IF((3==1 OR 3==5|3=4||tres=3) and 2!=1,0,10)"));		
	}
	
	/**
	 * Splits at the last logical operator (|, &, || or &&) when lastOperator is true, or at the
	 * first one otherwise, returning the text before and after it. When none is found, the whole
	 * text goes to the side next to the comparison.
	 */
	private String[] splitLogicalOperator(String source, boolean lastOperator) {
		String[] parts = new String[2];
		Matcher m = logicalOperator.matcher(source);
		int operatorIndex = -1;
		while (m.find()) {
			if (!lastOperator) {
				operatorIndex = m.start();
				break;
			} else {
				operatorIndex = m.end();
			}
		}
				
		if (lastOperator) {
			parts[0] = operatorIndex > 0 ? source.substring(0, operatorIndex) : "";
			parts[1] = operatorIndex > 0 ? source.substring(operatorIndex) : source;
		} else {
			parts[0] = operatorIndex > 0 ? source.substring(0, operatorIndex) : source;
			parts[1] = operatorIndex > 0 ? source.substring(operatorIndex) : "";
		}
		
		return parts;
	}
	

	/**
	 * Faz o tratamento dos != e ==.
	 * Para cada a==b, troca por (a).equals(b), e para a!=b troca por !(a).equals(b).
	 */
	private String parseEquals(String source, boolean notEquals) {
		String[] parts;
		String operator = notEquals ? "!=" : "==";
		String[] pre;
		String[] pos;
		
		// Example: a==1&&b==2 first becomes (a).equals(1)&&b==2, then
		// (a).equals(1)&&(b).equals(2); with != each result is prefixed by !.
		while ((parts = source.split(operator, 2)).length == 2) {
			pre = splitLogicalOperator(parts[0], true);
			pos = splitLogicalOperator(parts[1], false);

			source = String.format("%s%s(%s).equals(%s)%s", pre[0], (notEquals? "!" : ""), pre[1], pos[0], pos[1]);
		}
				
		return source;

	}
	

	public void setUseEqualsResolver(boolean useEqualsResolver) {
		this.useEqualsResolver = useEqualsResolver;
	}

}
