/*
 * Handles hierarchical codes whose mask text, such as "99.999.99", gives the digit width of each
 * level. buildMascara turns the text into level widths, which the other methods use to pad codes
 * with zeros to the total width, cut them per level, format them with dots, list ancestor codes or
 * compute the next code at a level. buildMascaraEntidade reads the mask text from a parameter.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class BuilderHierarqUtil
{
	 /**
	  * Walks the first grau levels, keeping the prefix before the last one and that level's
	  * digits, then increments those digits. For example, mask {1,2,2}, grau 2 and "10300" give
	  * prefix "1" and digits "03"; 4 is at most 99, so "104" is scaled by 100 to "10400".
	  */
	 public static String buildCodigo( int[] mask, int grau, String codigo ) throws Exception
	{

		int posAnterior = 0;
		int posCodigo = 0;
		String aux = "";
		
		int maiorPossivel = maiorMascaraPossivel( mask, grau);
	
		String anterior = "";
		
		for ( int i = 0, c = grau; i < c; i++ )
		{
			posAnterior = posCodigo;
			posCodigo += mask[i];
			anterior = codigo.substring( 0, posAnterior );
			aux = codigo.substring( posAnterior, posCodigo );
		}

		int proximoCodigo = Integer.parseInt( aux );

		if ( ++proximoCodigo > maiorPossivel )
			throw new PersistenceException( "Máscara não comporta novo código para esse grau." );
		
		int qtdDigitosMask = maskLength( mask );
		
		String novoCodigo = anterior + StringUtils.stringZero( new Integer( proximoCodigo ), aux.length() );
		
		int tamCodigo = novoCodigo.length();		
		
		return String.valueOf( (int)( Integer.parseInt( novoCodigo ) * Math.pow( 10, qtdDigitosMask - tamCodigo ) ) );

	}
	 
	/**
	 * All nines of level grau's width, e.g. width 3 gives 999; returns 0 when the mask has fewer
	 * than grau levels.
	 */
	private static int maiorMascaraPossivel( int[] mask, int grau )
	{
	
		int maiorPossivel = 0;
			
		String maskNiel = "";

		if ( mask.length < grau )
			return maiorPossivel;
			
		for ( int i = 0; i < mask[ grau - 1 ]; i++ )
			maskNiel += "9";
			
		maiorPossivel = Integer.parseInt( maskNiel );

		return maiorPossivel;
		
	}
	

	/**
	 * Counts dots to track the level; once past grau, it collects the 9s that follow (excluding
	 * the last character) as the limit, and returns 0 if grau is never passed.
	 */
	public static int maiorMascaraPossivelGrau( String mask, int grau )
	{
		String maskNiel = "";
		int grauAtual = 1;
		int maiorPossivel = 0;
		
		for ( int i = 0; i < mask.length()-1;i++ )
		{
			if ( mask.charAt( i ) == '.' )
				grauAtual++;
			
			if ( grauAtual > grau )
			{
				for ( int j = i + 1; j < mask.length()-1; j++ )
					if ( mask.charAt( j ) == '9' )
						maskNiel += "9";

				maiorPossivel = Integer.parseInt( maskNiel );
				
				return maiorPossivel;
			}
		}
		
		return maiorPossivel;
	}

	public static String buildMascaraAsString( String mascara )
	{
		int[] mask = buildMascara( mascara );
		StringBuilder builder = new StringBuilder();
		String ponto = "";
		for ( int i = 0, c = mask.length; i < c; i++ )
		{
			builder.append( ponto ).append( mask[i] );
			ponto = ".";
		}
		return builder.toString();
	}

	/**
	 * Text after ';' is dropped, and StringTokenizer splits on both backslash and dot, so
	 * "99\.999\.99;1" gives {2,3,2}.
	 */
	public static int[] buildMascara( String mascara )
	{
		int maskEnd = mascara.indexOf( ';' );
		if ( maskEnd < 0 )
			maskEnd = mascara.length();
		
		mascara = mascara.substring( 0, maskEnd );

		StringTokenizer tok = new StringTokenizer( mascara, "\\." );
		int[] mask = new int[tok.countTokens()];
		int counter = 0;
		while ( tok.hasMoreTokens() )
		{
			String maskTok = tok.nextToken().trim();
			mask[counter++] = maskTok.length();
		}

		int[] result = new int[counter];
		System.arraycopy( mask, 0, result, 0, counter );

		return result;
	}
	
	/**
	 * User entities take their parameter name from the data dictionary, and others use
	 * "mge.mascara." plus the lowercase name; any exception is passed to
	 * MGEModelException.throwMe.
	 */
	public static int[] buildMascaraEntidade(String entidade) throws MGEModelException {
		int[] mask = null;
		try {
			String parName=null;
			if (DataDictionaryUtils.isUserEntity(entidade))  {
				parName = DataDictionaryUtils.getMaskParameterByEntity(entidade);
			}else{
				parName = "mge.mascara."+entidade.toLowerCase();
			}
			mask = buildMascara((String)MGECoreParameter.getParameter(parName, 0));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		return mask;
	}
	
	public static int getMaskLength( int[] mask ) {
		int tamMask = maskLength( mask );	
		return tamMask;
	}

	/**
	 * Pads the group to the full width and sums the widths of levels up to the first all-zero one;
	 * for example, mask {1,2,2} and "10300" split into "1", "03" and "00", giving 3.
	 */
	public static int getTamGrupoProduto( String grupo ) throws Exception
	{
		int[] mask = null;
		int tamMask=0, tamGrupo=0;
		mask = buildMascaraEntidade("grupoproduto");
		tamMask = getMaskLength(mask);
		String grupoPai = StringUtils.stringZero(grupo, tamMask);
		int inicio=0;
		for (int i=0;i < mask.length;i++) {
			int valorNivel = Integer.parseInt(grupoPai.substring(inicio, inicio + mask[i]));
			if (valorNivel == 0) {
				break;
			}
			inicio = inicio + mask[i];
			tamGrupo = tamGrupo + mask[i];
		}
		return tamGrupo;
	}

	/**
	 * The value must be exactly as long as the mask total; for example, {2,3,2} and "1234567" give
	 * "12.345.67".
	 */
	public static String toMaskedString( int[] mask, String value)
	{
		int validLength = maskLength( mask );
		if ( validLength != value.length() )
		{
			String message = String.format( "Erro interno: o valor informado (%s) deveria ter (%d) caracteres.", value, validLength );
			throw new IllegalArgumentException( message );
		}
		StringBuilder result = new StringBuilder();
		int inicio = 0;
		int fim = 0;
		for ( int i = 0, c = mask.length; i < c; i++ )
		{
			fim = inicio + mask[i];
			result.append( value.substring( inicio, fim ) );
			inicio = fim;
			if ( i < c - 1 )
			{
				result.append( "." );
			}
		}
		String resultado = result.toString( );
		return resultado;
	}

	public static int maskLength( int[] mask )
	{
		int validLength = 0;
		for ( int i = 0, c = mask.length; i < c; i++ )
		{
			validLength += mask[i];
		}
		return validLength;
	}

	/**
	 * For each level, keeps the prefix up to that level and zero-fills the rest, stopping once a
	 * level adds only zeros. For example, {1,2,2} and "10300" give "10000" and "10300".
	 */
	public static ArrayList<String> getListaCodigosPaternos( int[] mask, String codigo )
	{

		ArrayList<String> ancestrals = new ArrayList<String>();
		String ancestral = "";
		int tamMask = getMaskLength( mask );
		int tamCodPai = 0;

		codigo = StringUtils.stringZero( codigo, tamMask );

		for ( int i = 0; i < mask.length; i++ )
		{

			tamCodPai = tamCodPai + mask[i];

			ancestral = codigo.substring( 0, tamCodPai ) + StringUtils.stringZero( "", tamMask - tamCodPai );

			if ( ( i > 0 ) && ( ( ancestrals.get( ( i - 1 ) ) ).equals( ancestral ) ) )
				break;

			ancestrals.add( ancestral );
		}

		return ancestrals;

	}
	
	/**
	 * Formats 1234567 with the same loop as toMaskedString and prints "12.345.67".
	 */
	public static void main( String[] args )
	{
		String toMask = "99\\.999\\.99;1";
		int[] mask = buildMascara( toMask );
		
		BigDecimal value = BigDecimal.valueOf( 1234567 );
		String str = value.intValue() +"";
		StringBuilder result = new StringBuilder();
		int inicio = 0;
		int fim = 0;
		for ( int i = 0, c = mask.length; i < c; i++ )
		{
			fim = inicio + mask[i];
			result.append( str.substring( inicio, fim ) );
			inicio = fim;
			if ( i < c - 1 )
			{
				result.append( "." );
			}
		}
		
		System.out.println( result.toString() );
	}

}
