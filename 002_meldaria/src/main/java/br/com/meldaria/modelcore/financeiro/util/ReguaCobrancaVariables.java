/*
 * Keeps a registry of the placeholder tokens allowed in each text context and substitutes values
 * into template text. The static block fills varByContext through addVar, and only then compiles
 * one case-insensitive pattern per context from those lists. replaceText uses that pattern to swap
 * each ${NAME} token for a value from the caller's map. The getVariaveis methods expose the
 * registered tokens, with their labels resolved through I18nServerSideBundle.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.modelcore.comercial.util.GestaoVerbaVariables;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReguaCobrancaVariables
{
	/**
	 * Compiled once in the static block; for a context absent here, replaceText returns the text
	 * unchanged.
	 */
	private static Map<String, Pattern> patternByContext = new HashMap<String, Pattern>();
	/**
	 * Lists keep addVar call order, which is the order getVariaveisTexto returns and the order of
	 * alternatives in each built pattern.
	 */
	private static Map<String, Collection<Variavel>> varByContext = new HashMap<String, Collection<Variavel>>();
	
	public static final String CXT_EMAIL = "EMAIL";
	public static final String CXT_REG_COBRANCA = "REG_COBRANCA";
	public static final String CXT_ASSUNTO_EMAIL = "ASSUNTOEMAIL";
	public static final String CXT_SMS = "CORPOSMS";
	public static final String CXT_AGE_RECURSOS_MOTIVO = "AGERECMOTIVO";
	public static final String CXT_AGE_RECURSOS_TITULO = "AGERECTITULO";
	public static final String CXT_MOTIVO_BLOQUEIO = "MOTIVOBLOQUEIO";
	public static final String CXT_TRANSFERENCIA_DADOS = "TRANSFDADOS";
	
	static
	{
		addVar( new String[] { CXT_EMAIL, CXT_SMS, CXT_AGE_RECURSOS_MOTIVO, CXT_MOTIVO_BLOQUEIO }, "@res:labelTitulo", "&{LISTA_TITULOS}" );
		
		addVar( new String[] { CXT_REG_COBRANCA, CXT_EMAIL, CXT_ASSUNTO_EMAIL, CXT_SMS, CXT_AGE_RECURSOS_MOTIVO }, "@res:labelEmailEmpresa", "&{EMAIL_EMPRESA}" );
		addVar( new String[] { CXT_REG_COBRANCA, CXT_EMAIL, CXT_ASSUNTO_EMAIL, CXT_SMS, CXT_AGE_RECURSOS_MOTIVO, CXT_AGE_RECURSOS_TITULO, CXT_TRANSFERENCIA_DADOS }, "@res:labelNomeEmpresa", "&{NOME_EMPRESA}" );
		addVar( new String[] { CXT_REG_COBRANCA, CXT_EMAIL, CXT_ASSUNTO_EMAIL, CXT_SMS, CXT_AGE_RECURSOS_MOTIVO, CXT_AGE_RECURSOS_TITULO, CXT_TRANSFERENCIA_DADOS }, "@res:labelRazaoEmpresa", "&{RAZAO_SOCIAL_EMPRESA}" );
		addVar( new String[] { CXT_REG_COBRANCA, CXT_EMAIL, CXT_ASSUNTO_EMAIL, CXT_SMS, CXT_AGE_RECURSOS_MOTIVO, CXT_AGE_RECURSOS_TITULO, CXT_TRANSFERENCIA_DADOS }, "@res:labelNomeParceiro", "&{NOME_PARCEIRO}" );
		addVar( new String[] { CXT_REG_COBRANCA, CXT_EMAIL, CXT_AGE_RECURSOS_MOTIVO, CXT_MOTIVO_BLOQUEIO, CXT_SMS }, "@res:labelTotalDebito", "&{TOTAL_DEBITO}" );
		addVar( new String[] { CXT_REG_COBRANCA, CXT_EMAIL, CXT_AGE_RECURSOS_MOTIVO, CXT_SMS }, "@res:lblCnpjParceiro", "&{CPFCNPJ_PARCEIRO}" );
		addVar( new String[] { CXT_REG_COBRANCA, CXT_EMAIL, CXT_AGE_RECURSOS_MOTIVO, CXT_SMS }, "@res:lblCnpjEmpresa", "&{CNPJ_EMPRESA}" );
		addVar( new String[] { CXT_REG_COBRANCA, CXT_EMAIL, CXT_AGE_RECURSOS_MOTIVO, CXT_SMS }, "@res:lblqtdTitulos", "&{QTD_TITULOS}" );

		
		addVar( new String[] { CXT_SMS }, "@res:labelLinhaDigitavel", "&{LINHA_DIGITAVEL}" );
		
		// Patterns are built only after every addVar call, because buildPattern reads the lists as
		// they stand at that moment; a variable added afterwards would be listed but never
		// replaced.
		patternByContext.put( CXT_ASSUNTO_EMAIL, buildPattern( varByContext.get( CXT_ASSUNTO_EMAIL ) ) );
		patternByContext.put( CXT_EMAIL, buildPattern( varByContext.get( CXT_EMAIL ) ) );
		patternByContext.put( CXT_REG_COBRANCA, buildPattern( varByContext.get( CXT_REG_COBRANCA ) ) );
		patternByContext.put( CXT_TRANSFERENCIA_DADOS, buildPattern( varByContext.get( CXT_TRANSFERENCIA_DADOS ) ) );
		patternByContext.put( CXT_SMS, buildPattern( varByContext.get( CXT_SMS ) ) );
		patternByContext.put( CXT_AGE_RECURSOS_MOTIVO, buildPattern( varByContext.get( CXT_AGE_RECURSOS_MOTIVO ) ) );
		patternByContext.put( CXT_AGE_RECURSOS_TITULO, buildPattern( varByContext.get( CXT_AGE_RECURSOS_TITULO ) ) );
		patternByContext.put( CXT_MOTIVO_BLOQUEIO, buildPattern( varByContext.get( CXT_MOTIVO_BLOQUEIO ) ) );
	}

	/**
	 * Creates each context's list on first use and adds a separate Variavel per context; nothing
	 * checks whether the token is already present.
	 */
	private static void addVar( String[] contexts, String label, String name )
	{
		for( String context : contexts )
		{
			Collection<Variavel> vars = varByContext.get( context );
			if( vars == null )
			{
				vars = new ArrayList<Variavel>();
				varByContext.put( context, vars );
			}
			vars.add( new Variavel( name, label ) );
		}
	}
	
	public static String getVariaveisAsJson( String contexto )
	{		
		Collection<Variavel> vars = new ArrayList<Variavel>();
		for( Variavel v : getVariaveisTexto( contexto ) )
		{
			vars.add( new Variavel( v.getVariavel(), v.getLabel() ) );
		}
		Gson g = new Gson();
		return g.toJson( vars );
	}

	/**
	 * Returns a new list, so callers can add or remove items without touching the registry; an
	 * unknown or null context gives an empty list.
	 */
	public static Collection<Variavel> getVariaveisTexto( String contexto )
	{
		ArrayList<Variavel> vars = new ArrayList<Variavel>();
		if( varByContext.containsKey( contexto ) )
		{
			vars.addAll( varByContext.get( contexto ) );
		}

		return vars;
	}

	/**
	 * Example: context CXT_SMS, text "Total ${total_debito}" and replacers {TOTAL_DEBITO=150,00}.
	 * Group 1 is "total_debito", which is upper-cased to form the key, giving "Total 150,00"; map
	 * keys must therefore be upper case. A missing or empty value puts the matched token back
	 * unchanged, and quoteReplacement keeps any $ or \ in a value literal.
	 */
	public static String replaceText( String context, Map<String, String> replacers, String text )
	{
		Pattern pat = patternByContext.get( context );
		if( pat != null )
		{
			StringBuffer buf = new StringBuffer();
			Matcher m = pat.matcher( text );
			while( m.find() )
			{
				String varName = m.group( 1 );
				String value = StringUtils.getEmptyAsNull( replacers.get( varName.trim()
						.toUpperCase() ) );
				if( value == null )
				{
					value = m.group( 0 );
				}
				m.appendReplacement( buf, Matcher.quoteReplacement( value ) );
			}
			m.appendTail( buf );
			text = buf.toString();
		}
		return text;
	}

	/**
	 * Each stored token such as "&{NOME_EMPRESA}" loses its first two and its last characters, so
	 * tokens "&{A}" and "&{B}" give \$\{(A|B)\}; templates therefore use ${...}, not the stored
	 * &{...} form. Names are not quoted, so they must contain no regex metacharacters, which holds
	 * for every name registered above. Null or empty input yields null.
	 */
	private static Pattern buildPattern( Collection<Variavel> vars )
	{
		Pattern pat = null;
		StringBuffer buf = new StringBuffer();
		if( ( vars != null ) && ( !vars.isEmpty() ) )
		{
			for( Variavel var : vars )
			{
				if( buf.length() == 0 )
				{
					buf.append( "\\$\\{(" );
				}
				else
				{
					buf.append( "|" );
				}
				buf.append( var.variavel.substring( 2, var.variavel.length() - 1 ) );
			}
			buf.append( ")\\}" );
			pat = Pattern.compile( buf.toString(), Pattern.CASE_INSENSITIVE );
		}
		return pat;
	}

	public static class Variavel
	{
		String variavel;
		String tipoModelo;
		private String label;

		public Variavel( String variavel, String label )
		{
			this( variavel, label, "" );
		}

		public Variavel( String variavel, String label, String tipoModelo )
		{
			this.variavel = variavel;
			this.label = label;
			this.tipoModelo = tipoModelo;
		}

		public String getVariavel()
		{
			return variavel;
		}

		public String getLabel()
		{
			if( label.startsWith( "@res:" ) )
			{
				String chave = label.substring( 5 );
				try
				{
					if( tipoModelo == "LiberacoesLimites" )
					{
						label = I18nServerSideBundle.getString( chave, LiberacoesLimitesVariables.class );
					}
					else if( tipoModelo == "PixCobranca" )
					{
						label = I18nServerSideBundle.getString( chave, PixCobrancaVariables.class );
					}
					else if( tipoModelo == "AgendaRecursos" )
					{
						label = I18nServerSideBundle.getString( chave, AgendaRecursosVariables.class );
					}
					else if( tipoModelo == "Nfe" )
					{
						label = I18nServerSideBundle.getString( chave, NfeVariables.class );
					}
					else if( "AcordoVerba".equals( tipoModelo ) )
					{
						label = I18nServerSideBundle.getString( chave, GestaoVerbaVariables.class );
					}
					else
					{
						label = I18nServerSideBundle.getString( chave, ReguaCobrancaVariables.class );
					}
				}
				catch( Exception e )
				{
					label = chave;
				}
			}
			return label;
		}
	}
}
