/*
 * Lists filter periodicities, and getPeriodo maps each one to a number: MENSAL 1, BIMESTRAL 2,
 * TRIMESTRAL 3, QUADRIMESTRAL 4, SEMESTRAL 6, ANUAL 12, SEMANAL 5 and DIARIA 31.
 */
package br.com.meldaria.modelcore.util;

enum Periocidade
{
	DIARIA, SEMANAL, MENSAL, BIMESTRAL, TRIMESTRAL, QUADRIMESTRAL, SEMESTRAL, ANUAL , INTERVALO_UNICO;
	
	public static int getPeriodo( Periocidade periocidade )
	{
		// INTERVALO_UNICO and a null argument keep this default of 0, because equals is called on
		// the constants and a null argument simply fails every test.
		int periodo = 0;
		
		if ( MENSAL.equals( periocidade ) )
		{
			periodo = 1;
		}
		else if ( BIMESTRAL.equals( periocidade ) )
		{
			periodo = 2;
		}
		else if ( TRIMESTRAL.equals( periocidade ) )
		{
			periodo = 3;
		}
		else if ( QUADRIMESTRAL.equals( periocidade ) )
		{
			periodo = 4;
		}
		else if ( SEMESTRAL.equals( periocidade ) )
		{
			periodo = 6;
		}
		else if ( ANUAL.equals( periocidade ) )
		{
			periodo = 12;
		}
		else if ( SEMANAL.equals( periocidade ) )
		{
			periodo = 5;
		}
		else if ( DIARIA.equals( periocidade ) )
		{
            periodo = 31;
		}
		
		return periodo;
	}
}
