/*
 * Connects record data to a BeanShell interpreter. declareScriptClass evaluates a generated class
 * CLASS_<table>, with one public field per CampoVO, together with a build<table>() function.
 * buildScriptInstance binds one record's values to interpreter variables, calls that builder and
 * then removes the variables. The declaration must already have been evaluated in the same
 * interpreter. Type codes drive conversions: "S" becomes String, "F" Double, "I" or "T" Integer,
 * and "D" or "H" Timestamp.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;

import bsh.Interpreter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class BSHUtils
{

	public static Object buildScriptInstance( String nomeTabela, DynamicVO dataVO, Interpreter interpreter, Collection campoVOs ) throws Exception
	{
		// First pass: each column value becomes an interpreter variable with the column's name,
		// which is what the generated builder reads.
		Iterator ite = campoVOs.iterator();
		while ( ite.hasNext() )
		{
			CampoVO camVO = ( CampoVO ) ite.next();
			Object value = dataVO.getProperty( camVO.getNome() );
			if ( "F".equals( camVO.getTipo() ) )
			{
				// Numeric values are cast to BigDecimal and converted to the field types
				// declaredScriptClass uses, and null stays null; for example, BigDecimal 12.7 with
				// type "I" becomes Integer 12, because intValue truncates.
				value = ( value == null ? null : new Double( ( ( BigDecimal ) value ).doubleValue() ) );
			}
			else if ( "I-T".indexOf( camVO.getTipo() ) > -1 )
			{
				value = ( value == null ? null : new Integer( ( ( BigDecimal ) value ).intValue() ) );
			}
			interpreter.set( camVO.getNome(), value );
		}
		// For nomeTabela "ABC" the script is "return buildABC();".
		Object result = interpreter.eval( new StringBuilder().append( "return build" ).append( nomeTabela ).append( "();" ).toString() );
		// Variables are unset afterwards so this record's values do not linger in the interpreter
		// for the next evaluation.
		ite = campoVOs.iterator();
		while ( ite.hasNext() )
		{
			CampoVO camVO = ( CampoVO ) ite.next();
			interpreter.unset( camVO.getNome() );
		}
		return result;
	}

	public static void declareScriptClass( String nomeTabela, Interpreter interpreter, Collection campoVOs ) throws Exception
	{
		// classBuf holds the class source, and builderBuf holds two helper functions plus the
		// build function, which copies same-named interpreter variables into a new instance.
		StringBuffer classBuf = new StringBuffer();
		StringBuffer builderBuf = new StringBuffer();

		builderBuf.append( "public double doubleValue(Number n){\n" );
		builderBuf.append( "   return n!= null? n.doubleValue():0 ;" );
		builderBuf.append( "\n}\n" );

		builderBuf.append( "public void erro(String msg){\n" );
		builderBuf.append( "\t  throw new IllegalStateException(msg);" );
		builderBuf.append( "\n}\n" );

		builderBuf.append( "public Object build" ).append( nomeTabela ).append( "(){" );
		builderBuf.append( "\ninst = new CLASS_" ).append( nomeTabela ).append( "();" );

		classBuf.append( "public class " ).append( "CLASS_" ).append( nomeTabela ).append( " {" );
		Iterator ite = campoVOs.iterator();
		while ( ite.hasNext() )
		{
			CampoVO camVO = ( CampoVO ) ite.next();
			classBuf.append( " \npublic " );
			if ( "S".equals( camVO.getTipo() ) )
				classBuf.append( "String" );
			else if ( "F".equals( camVO.getTipo() ) )
				classBuf.append( "Double" );
			else if ( "I-T".indexOf( camVO.getTipo() ) > -1 )
				classBuf.append( "Integer" );
			else if ( "D-H".indexOf( camVO.getTipo() ) > -1 )
				classBuf.append( "Timestamp" );
			classBuf.append( " " ).append( camVO.getNome() ).append( ';' );
			builderBuf.append( "\ninst." ).append( camVO.getNome() ).append( " = " ).append( camVO.getNome() ).append( ';' );
		}
		// getCamposInst returns the fields as a map keyed by column name, and "F", "I" and "T"
		// fields pass through BigDecimalUtil.buildFromDouble first.
		classBuf.append( "\n\npublic Map getCamposInst(){" );
		classBuf.append( "\nMap campos = new HashMap();" );
		ite = campoVOs.iterator();
		while ( ite.hasNext() )
		{
			CampoVO camVO = ( CampoVO ) ite.next();
			classBuf.append( " \ncampos.put(\"" ).append( camVO.getNome() ).append( "\"," );
			if ( "F-I-T".indexOf( camVO.getTipo() ) > -1 )
			{
				classBuf.append( "com.meldaria.util.BigDecimalUtil.buildFromDouble(this." ).append( camVO.getNome() ).append( "));" );
			}
			else
			{
				classBuf.append( "this." ).append( camVO.getNome() ).append( ");" );
			}
		}
		classBuf.append( "\nreturn campos;" );
		classBuf.append( "\n}\n" );

		classBuf.append( "\n}\n" );

		builderBuf.append( "\nreturn inst;\n}" );

		// The class source is evaluated ahead of the builder source that instantiates it.
		interpreter.eval( classBuf.toString() );
		interpreter.eval( builderBuf.toString() );

	}

}
