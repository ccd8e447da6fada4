/*
 * Plain data bean for a report file record, with two BigDecimal keys, a name, text and binary
 * content and a hash string, each reached through its getter and setter. getSize returns the
 * inherited DEFAULT_SIZE.
 */
package br.com.meldaria.modelcore.homologacao.model;

import br.com.meldaria.modelcore.homologacao.InspetorModel;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

public class ArquivoRelatorio extends InspetorModel
{
	@SuppressWarnings("unused")
	private static final Integer SIZE = DEFAULT_SIZE;
	
	private BigDecimal nurfe;
	private BigDecimal sequencia;
	private String nome;
	private String arquivo;
	private byte[] arquivoBin;
	private String hashcode;
	
	public ArquivoRelatorio()
	{
		
	}
	
	/**
	 * Fills only nurfe, sequencia and hashcode from the map. Numbers must arrive as Double: 3.0
	 * becomes BigDecimal 3.0 with scale 1 through Double.toString. A missing numeric key throws
	 * NullPointerException when the null Double is unboxed.
	 */
	public ArquivoRelatorio(LinkedHashMap<?, ?> map) 
	{
		this.setNurfe(BigDecimal.valueOf( ( Double ) map.get( "nurfe" ) ) );
		this.setSequencia(BigDecimal.valueOf( ( Double ) map.get( "sequencia" ) ) );
		this.setHashcode( ( String ) map.get( "hashcode" ) );
	}
	
	@Override
	public Integer getSize( ) 
	{
		return ArquivoRelatorio.SIZE;
	}

	public BigDecimal getNurfe() 
	{
		return nurfe;
	}

	public void setNurfe(BigDecimal nurfe) 
	{
		this.nurfe = nurfe;
	}

	public BigDecimal getSequencia() 
	{
		return sequencia;
	}

	public void setSequencia(BigDecimal sequencia) 
	{
		this.sequencia = sequencia;
	}

	public String getNome() 
	{
		return nome;
	}

	public void setNome(String nome) 
	{
		this.nome = nome;
	}

	public String getArquivo() 
	{
		return arquivo;
	}

	public void setArquivo(String arquivo) 
	{
		this.arquivo = arquivo;
	}

	public byte[] getArquivoBin() 
	{
		return arquivoBin;
	}

	public void setArquivoBin(byte[] arquivoBin) 
	{
		this.arquivoBin = arquivoBin;
	}

	public String getHashcode() 
	{
		return hashcode;
	}

	public void setHashcode(String hashcode) 
	{
		this.hashcode = hashcode;
	}

}
