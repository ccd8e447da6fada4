/*
 * Defines Pessoal formula functions inside a BeanShell interpreter by building one script of
 * scripted method declarations and evaluating it in a single call. Each scripted method, such as
 * FTF or FVALORCONVENIO, converts its untyped arguments with String.valueOf followed by a parse
 * call, then delegates to the static method of the same purpose on FuncoesPessoal. The interpreter
 * must therefore be able to load that class through the import at the head of the script.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

import bsh.Interpreter;

public class FormulasPessoalHelper {
	
	/**
	 * Injeta no contexto do interpreter as funcoes referentes ao processo Pessoal
	 * 
	 * @param goldenBsh
	 * @throws Exception
	 */
	public static void injectFunctions(Interpreter goldenBsh) throws Exception{
		// The whole script is gathered first and evaluated once at the end, so the import it opens
		// with is in place before any declared method body is parsed.
		StringBuilder funcoes = new StringBuilder();
		 funcoes.append("import br.com.meldaria.modelcore.construtor.expressoes.FuncoesPessoal;");
		 funcoes.append("public double FTF(codTab, codFai, valLim, ref, tipo){");
		 // Integer.parseInt(String.valueOf(x)) accepts an Integer or a digit string, but a Double
		 // such as 3.0 renders as "3.0" and makes parseInt throw NumberFormatException;
		 // integer-coded arguments must therefore arrive as whole numbers.
		 funcoes.append(    "\treturn FuncoesPessoal.ftf(Integer.parseInt(String.valueOf(codTab)), Integer.parseInt(String.valueOf(codFai)), Double.parseDouble(String.valueOf(valLim)), String.valueOf(ref), String.valueOf(tipo));");
		 funcoes.append("}");
		 funcoes.append("public int FDIASUTEIS(dataRef, codEmp){");
		 funcoes.append(    "\treturn FuncoesPessoal.fDiasUteis(String.valueOf(dataRef), Integer.parseInt(String.valueOf(codEmp)));");
		 funcoes.append("}");
		 funcoes.append("public int FDIASTRAB(codEmp,codFunc,dataRef){");
		 funcoes.append(    "\treturn FuncoesPessoal.fDiasTrab(Integer.parseInt(String.valueOf(codEmp)),Integer.parseInt(String.valueOf(codFunc)),String.valueOf(dataRef));");
		 funcoes.append("}");
		 funcoes.append("public int DIASUTEISTRAB(codEmp,codFunc,dtIni,dtFin){");
		 // Unlike the other functions, DIASUTEISTRAB passes its four arguments through exactly as
		 // received, with no String.valueOf or parse step.
		 funcoes.append("\treturn FuncoesPessoal.fDiasUteisNaoUteisFerias(codEmp,codFunc,dtIni,dtFin);");
		 funcoes.append("}");
		 funcoes.append("public int DIASTRABPROXIMAREFERENCIA(codEmp,codFunc,dataRef){");
		 funcoes.append("\treturn FuncoesPessoal.diasTrabProximaReferencia(Integer.parseInt(String.valueOf(codEmp)),Integer.parseInt(String.valueOf(codFunc)),String.valueOf(dataRef),Integer.parseInt(String.valueOf(codBen)));");
		 funcoes.append("}");
		 funcoes.append("public double FVALORCONVENIO(codEmp,codFunc,codTab,codFaixa,dataRef,tipoTab,booPlanoSaude){");
		 // The health-plan flag becomes true only when the argument equals "S" in either case;
		 // "N", any other text or null yields false.
		 funcoes.append("\treturn FuncoesPessoal.fValorConvenio(Integer.parseInt(String.valueOf(codEmp)),Integer.parseInt(String.valueOf(codFunc)),Integer.parseInt(String.valueOf(codTab)),Integer.parseInt(String.valueOf(codFaixa)),String.valueOf(dataRef),String.valueOf(tipoTab),\"S\".equalsIgnoreCase(booPlanoSaude));");
		 funcoes.append("}");
		 funcoes.append("public double FVALORCONVENIODPD(codEmp,codFunc,codTab,codFaixa,dataRef,tipoTab,codDependente){");
		 funcoes.append("\treturn FuncoesPessoal.fValorConvenioDPD(Integer.parseInt(String.valueOf(codEmp)),Integer.parseInt(String.valueOf(codFunc)),Integer.parseInt(String.valueOf(codTab)),Integer.parseInt(String.valueOf(codFaixa)),String.valueOf(dataRef),String.valueOf(tipoTab),Integer.parseInt(String.valueOf(codDependente)));");
		 funcoes.append("}");
		
		 // Evaluating the script declares these methods in the interpreter's namespace, so later
		 // expressions evaluated by this same Interpreter can call FTF(...) and the others by
		 // name.
		 goldenBsh.eval(funcoes.toString());
	}
	
	
}
