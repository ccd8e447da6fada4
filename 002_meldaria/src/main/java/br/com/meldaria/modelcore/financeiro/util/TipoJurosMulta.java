/*
 * Fixed set of two interest-and-fine modes, each identified by a code string; build maps a code to
 * its shared constant through porTipo and registers an error for any other code.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Tipos de Juros e Multa */
public class TipoJurosMulta implements Serializable
{
    private String tipo;

    public static final TipoJurosMulta INCLUSO = new TipoJurosMulta( "1" );
    public static final TipoJurosMulta EXTRA_NOTA = new TipoJurosMulta( "2" );

    /**
     * Filled after INCLUSO and EXTRA_NOTA exist, since static initializers run in source order;
     * filled any earlier, the map would hold nulls.
     */
    public static final Map porTipo = new HashMap();
    static
    {
        porTipo.put( "1", INCLUSO );
        porTipo.put( "2", EXTRA_NOTA );
    }

    private TipoJurosMulta( String tipo )
    {
        this.tipo = tipo;
    }

    public boolean equals( Object obj )
    {
        return obj instanceof TipoJurosMulta && ((TipoJurosMulta)obj).tipo.equals( tipo );
    }
    
    public int hashCode()
    {
        return tipo.hashCode();
    }

    public String getTipo()
    {
        return tipo;
    }

    /**
     * build("2") returns EXTRA_NOTA; build("3") or build(null) finds nothing and throws the result
     * of SKError.registry, cast to IllegalArgumentException.
     */
    public static TipoJurosMulta build( String tipo )
    {
        TipoJurosMulta result = (TipoJurosMulta)porTipo.get( tipo );
        if( result == null )
        {
            throw (IllegalArgumentException)SKError.registry( TSLevel.ERROR, "CORE_E01338", new IllegalArgumentException( "Tipo de Juros ou Multa desconhecido: " + tipo ) );
        }
        return result;
    }

    @Override
    public String toString()
    {
        // Any mode other than INCLUSO prints as "E".
        return equals( TipoJurosMulta.INCLUSO ) ? "I" : "E"; 
    }
}
