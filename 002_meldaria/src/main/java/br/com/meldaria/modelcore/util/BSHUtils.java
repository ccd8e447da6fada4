/*
 * Builds and runs BeanShell code that turns a row's field values into a script object.
 * declareScriptClass must first be evaluated in an Interpreter. It defines CLASS_<table> with one
 * public field per CampoVO, plus a function build<table>() that copies same-named interpreter
 * variables into a new instance. buildScriptInstance then binds the row's values to those names,
 * calls build<table>() and unbinds them.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;

import bsh.Interpreter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class BSHUtils {
	
	/**
	 * Pass the same field collection given to declareScriptClass, because the generated builder
	 * reads exactly those variable names and its declared field types must accept the converted
	 * values.
	 */
	public static Object buildScriptInstance(String nomeTabela, DynamicVO dataVO, Interpreter interpreter, Collection campoVOs) throws Exception {
		Iterator ite = campoVOs.iterator();
		
		while(ite.hasNext()) {
			CampoVO camVO = (CampoVO) ite.next();
			Object value = dataVO.getProperty(camVO.getNome());
			
			if ("F".equals(camVO.getTipo())) {
				value = (value == null ? null: new Double(((BigDecimal)value).doubleValue()));
			} else if ("I-T".indexOf(camVO.getTipo()) > -1) {
				value = (value == null ? null: new Integer(((BigDecimal)value).intValue()));
			}
			
			interpreter.set(camVO.getNome(),value);
		}
	 
		Object result = interpreter.eval("return build"+ nomeTabela+"();");
		
		// Unbinding each name keeps this row's values from staying visible in the shared
		// interpreter for later scripts or rows.
		ite = campoVOs.iterator();
		while(ite.hasNext()) {
			CampoVO camVO = (CampoVO) ite.next();
			interpreter.unset(camVO.getNome());
		}

		return result;
	}
	
	public static void declareScriptClass(String nomeTabela, Interpreter interpreter, Collection campoVOs) throws Exception {
		StringBuffer classBuf = new StringBuffer();
		StringBuffer builderBuf = new StringBuffer();
		
		builderBuf.append("public double doubleValue(Number n){\n");
		builderBuf.append("   return n!= null? n.doubleValue():0 ;");
		builderBuf.append("\n}\n");
		
		builderBuf.append("public void erro(String msg){\n");
		builderBuf.append("\t  throw new IllegalStateException(msg);");
		builderBuf.append("\n}\n");
		
		// For table Nota with field VLR of type F, this yields class CLASS_Nota containing public
		// Double VLR, and buildNota() ends with inst.VLR = VLR; return inst;.
		builderBuf.append("public Object build").append(nomeTabela).append("(){");
		builderBuf.append("\ninst = new CLASS_").append(nomeTabela).append("();");
		
		classBuf.append("public class ").append("CLASS_").append(nomeTabela).append(" {");
		Iterator ite = campoVOs.iterator();
		
		while(ite.hasNext()) {
			CampoVO camVO = (CampoVO) ite.next();
			classBuf.append(" \npublic ");
			
			if ("S".equals(camVO.getTipo())) { 
				classBuf.append("String");
			} else if ("F".equals(camVO.getTipo())) {
				classBuf.append("Double");
			} else if ("I-T".indexOf(camVO.getTipo()) > -1) {
				classBuf.append("Integer");
			} else if ("D-H".indexOf(camVO.getTipo()) > -1) {
				classBuf.append("Timestamp");
			}
			
			classBuf.append(" ").append(camVO.getNome()).append(';');
			builderBuf.append("\ninst.").append(camVO.getNome()).append(" = ").append(camVO.getNome()).append(';');
		}
		
		classBuf.append("\n\npublic Map getCamposInst(){");
		classBuf.append("\nMap campos = new HashMap();");
		
		ite = campoVOs.iterator();
		while(ite.hasNext()) {
			CampoVO camVO = (CampoVO) ite.next();
			classBuf.append(" \ncampos.put(\"").append(camVO.getNome()).append("\",");
			if ("F-I-T".indexOf(camVO.getTipo()) > -1) {
				classBuf.append("com.meldaria.util.BigDecimalUtil.buildFromDouble(this.").append(camVO.getNome()).append("));");
			} else {
				classBuf.append("this.").append(camVO.getNome()).append(");");
			}
		}
		
		classBuf.append("\nreturn campos;");
		classBuf.append("\n}\n");
		
		classBuf.append("\n}\n");
		
		builderBuf.append("\nreturn inst;\n}");
		
		interpreter.eval(classBuf.toString());
		interpreter.eval(builderBuf.toString());	
	}

}
