/*
 * Records that a user viewed an item identified by a numeric key, holding the key, the user code
 * and the viewing time. It can be built empty, from explicit values, or from a generic map whose
 * numbers are Doubles and whose time is a formatted string. getSize returns the inherited
 * DEFAULT_SIZE.
 */
package br.com.meldaria.modelcore.homologacao.model;

import br.com.meldaria.modelcore.homologacao.InspetorModel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;

public class DashboardLog extends InspetorModel
{
	@SuppressWarnings("unused")
	private static final Integer SIZE = DEFAULT_SIZE;

	private BigDecimal nuDsb;
	private Timestamp dhVisualizacao;
	private BigDecimal codUsu;
	
	public DashboardLog()
	{
	}
	
	@Override
	public Integer getSize( ) 
	{
		return DashboardLog.SIZE;
	}

	/**
	 * A missing nuDsb or codUsu throws NullPointerException on unboxing. A time that fails to
	 * parse with yyyy-MM-dd'T'HH:mm:ss is printed and leaves dhVisualizacao null. codUsu is set
	 * after the try block, so a time parse failure does not skip it.
	 */
	public DashboardLog( LinkedHashMap< ?, ? > map ) 
	{
		this.setNuDsb( BigDecimal.valueOf( ( Double ) map.get( "nuDsb" ) ) );
		try
		{
			this.setDhVisualizacao( TimeUtils.toTimestamp( StringUtils.getNullAsEmpty( ( String ) map.get( "dhVisualizacao" ) ), "yyyy-MM-dd'T'HH:mm:ss" ) );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		this.setCodUsu( BigDecimal.valueOf( ( Double ) map.get( "codUsu" ) ) );
	}

	public DashboardLog( BigDecimal nuDsb, BigDecimal codUsu, Timestamp dhVisuaTimestamp )
	{
		this.setNuDsb( nuDsb );
		this.setCodUsu( codUsu );
		this.setDhVisualizacao( dhVisuaTimestamp );
	}
	
	public BigDecimal getNuDsb()
	{
		return nuDsb;
	}
	
	public void setNuDsb( BigDecimal nuDsb )
	{
		this.nuDsb = nuDsb;
	}
	
	public Timestamp getDhVisualizacao()
	{
		return dhVisualizacao;
	}
	
	public void setDhVisualizacao( Timestamp dhVisualizacao )
	{
		this.dhVisualizacao = dhVisualizacao;
	}
	
	public BigDecimal getCodUsu()
	{
		return codUsu;
	}
	
	public void setCodUsu( BigDecimal codUsu )
	{
		this.codUsu = codUsu;
	}


	
}
