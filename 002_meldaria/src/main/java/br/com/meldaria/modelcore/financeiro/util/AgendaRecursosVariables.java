/*
 * Keeps a fixed catalogue of ${NAME} placeholders per context (only EMAIL is filled here) and
 * replaces them in text. The static block registers each placeholder through addVar, then compiles
 * one case-insensitive alternation pattern from that context's list. This order matters because
 * buildPattern reads varByContext once, so a placeholder added after the pattern is built would
 * not be matched. getVariaveisTexto and getVariaveisAsJson expose the list, and replaceText
 * substitutes values from a caller's map.
 */
package br.com.meldaria.modelcore.financeiro.util;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgendaRecursosVariables {

	/**
	 * Compiled pattern per context; for a context with no entry here, replaceText returns the text
	 * unchanged.
	 */
	private static Map<String, Pattern> patternByContext = new HashMap<String, Pattern>();

	/**
	 * Placeholders per context in registration order, which is also the order of the pattern's
	 * alternatives and of the JSON list.
	 */
	private static Map<String, Collection<ReguaCobrancaVariables.Variavel>> varByContext = new HashMap<String, Collection<ReguaCobrancaVariables.Variavel>>();

	public static final String CXT_EMAIL = "EMAIL";
	
	static {
		addVar( new String[]{CXT_EMAIL}, "@res:labelNomeContato"			    , "${NOMECONTATO}"	  );
		addVar( new String[]{CXT_EMAIL}, "@res:labelCodigoParceiro"		  		, "${CODPARC}" 	 );
		addVar( new String[]{CXT_EMAIL}, "@res:labelNomeParceiro"		        , "${NOMEPARC}"		  );
		addVar( new String[]{CXT_EMAIL}, "@res:labelRazaoSocialParceiro"        , "${RAZAOSOCIAL}"		  );
		addVar( new String[]{CXT_EMAIL}, "@res:labelDataInicioAgendamento"      , "${DHINICIO}"		  );
		addVar( new String[]{CXT_EMAIL}, "@res:labelDataFimAgendamento"		    , "${DHFINAL}"		  );
		addVar( new String[]{CXT_EMAIL}, "@res:labelNumeroOs"					, "${NUMOS}"		  );
		addVar( new String[]{CXT_EMAIL}, "@res:labelNumeroProjeto"              , "${NUFAP}"	  );
		addVar( new String[]{CXT_EMAIL}, "@res:labelNumeroSubOs"                , "${SUBOS}" 	  );
        addVar( new String[]{CXT_EMAIL}, "@res:labelCodEtapaProjeto"            , "${NUMETAPA}"   );
        addVar( new String[]{CXT_EMAIL}, "@res:labelDescricaoProjeto"           , "${DESCRICAO}"  );
		addVar( new String[]{CXT_EMAIL}, "@res:labelContrato"					, "${NUMCONTRATO}" );
		addVar( new String[]{CXT_EMAIL}, "@res:labelNomeExecutante"             , "${EXECUTANTE}" );
		
		
		patternByContext.put( CXT_EMAIL, buildPattern( varByContext.get( CXT_EMAIL ) ) );
	}

    /**
     * Adds the placeholder to each listed context, creating that context's list on first use;
     * there is no duplicate check, so registering a name twice adds two entries.
     */
    private static void addVar(String[] contexts, String label, String name) {
        for (String context : contexts) {
            Collection<ReguaCobrancaVariables.Variavel> vars = varByContext.get( context );
            if ( vars == null ) {
                vars = new ArrayList<ReguaCobrancaVariables.Variavel>();
                varByContext.put( context, vars );
            }
            // Every entry built here carries the same model type.
            String tipoModelo = "AgendaRecursos";
            vars.add( new ReguaCobrancaVariables.Variavel( name, label, tipoModelo ) );
           
        }
    }

    
    public static String getVariaveisAsJson( String contexto ){
        Collection<ReguaCobrancaVariables.Variavel> vars = new ArrayList<ReguaCobrancaVariables.Variavel>();
        // Each entry is rebuilt from only its name and label, so the model type set in addVar is
        // not passed to this copy.
        for( ReguaCobrancaVariables.Variavel var: getVariaveisTexto( contexto ) )
            vars.add(new ReguaCobrancaVariables.Variavel( var.getVariavel(), var.getLabel() ) );

        Gson g = new Gson();
        return g.toJson( vars );
    }
    
    public static Collection<ReguaCobrancaVariables.Variavel> getVariaveisTexto( String contexto ){
        ArrayList<ReguaCobrancaVariables.Variavel> vars = new ArrayList<ReguaCobrancaVariables.Variavel>();
        // A new list is returned on each call, so callers that change it leave the shared
        // catalogue untouched; an unknown context gives an empty list.
        if( varByContext.containsKey( contexto ) )
            vars.addAll( varByContext.get( contexto ) );
        return vars;
    }

    public static String replaceText(String context, Map<String, String> replacers, String text) {
        Pattern pat = patternByContext.get( context );
        if ( pat != null ) {
            StringBuffer buf = new StringBuffer();
            Matcher m = pat.matcher( text );
            // Example: with replacers {CODPARC=15}, the text "Parc ${codparc}" matches
            // case-insensitively, group 1 is "codparc", the lookup key becomes "CODPARC", and the
            // result is "Parc 15".
            while ( m.find() ) {
                String varName = m.group( 1 );
                String value = StringUtils.getEmptyAsNull( replacers.get( varName.trim().toUpperCase() ) );
                // A missing or empty value keeps the original placeholder text in the output
                // instead of blanking it.
                if( value == null )
                    value = m.group( 0 );
                // Quoting makes any $ or backslash in the value literal rather than a group
                // reference.
                m.appendReplacement( buf, Matcher.quoteReplacement( value ) );
            }
            // Copies the text after the last match; without it the tail of the text would be
            // dropped.
            m.appendTail( buf );
            text = buf.toString();
        }
        return text;
    }

    private static Pattern buildPattern(
            Collection<ReguaCobrancaVariables.Variavel> vars)
    {
        Pattern pat = null;
        StringBuffer buf = new StringBuffer();

        if ( vars != null && !vars.isEmpty() )
        {
            for ( ReguaCobrancaVariables.Variavel var : vars )
            {
                if ( buf.length() == 0 )
                    buf.append( "\\$\\{(" );
                else
                    buf.append( "|" );
               
                // Strips the leading "${" and the trailing "}", so "${CODPARC}" contributes
                // "CODPARC" and the final pattern reads \$\{(NOMECONTATO|CODPARC|...)\}.
                buf.append( var.variavel.substring( 2, var.variavel.length() - 1 ) );
            }
            buf.append( ")\\}" );
            pat = Pattern.compile( buf.toString(), Pattern.CASE_INSENSITIVE );
        }

        // Null when the list is null or empty.
        return pat;
    }

}
