/*
 * Plain mutable holder for an origin and a destination, each given as a city code and a UF code,
 * with no validation. Unset codes read as 0, so a 0 cannot be told apart from a value that was
 * never set.
 */
package br.com.meldaria.modelcore.comercial.impostos;

public class CidadesOrigemDestino 
{
	private int codCidadeOrigem;
	private int codUFOrigem;
	private int codCidadeDestino;
	private int codUFDestino;

	public CidadesOrigemDestino()
	{
	}

	public int getCodCidadeOrigem()
	{
		return this.codCidadeOrigem;
	}

	public void setCodCidadeOrigem( int codCidadeOrigem )
	{
		this.codCidadeOrigem = codCidadeOrigem;
	}

	public int getCodUFOrigem()
	{
		return this.codUFOrigem;
	}

	public void setCodUFOrigem( int codUFOrigem )
	{
		this.codUFOrigem = codUFOrigem;
	}

	public int getCodCidadeDestino()
	{
		return this.codCidadeDestino;
	}

	public void setCodCidadeDestino( int codCidadeDestino )
	{
		this.codCidadeDestino = codCidadeDestino;
	}

	public int getCodUFDestino()
	{
		return this.codUFDestino;
	}

	public void setCodUFDestino( int codUFDestino )
	{
		this.codUFDestino = codUFDestino;
	}
	
}
