/*
 * Models a database record with client, version, fiscal-environment and registration-state fields,
 * and converts its registration part to and from an encoded string. getRegistroBase copies the
 * registration fields into the nested RegistroBase and fills fallback values when no uuid is set.
 * encodeParam serializes that copy to JSON with Gson, passes the bytes through the inherited
 * toByteWise and Base64-encodes them. decodeParam Base64-decodes, applies toByteWise and parses
 * the JSON, and setRegistroBase writes a RegistroBase back into a Base. getBaseInstance lazily
 * creates one shared instance.
 */
package br.com.meldaria.modelcore.homologacao.model;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.homologacao.InspetorModel;
import br.com.meldaria.modelcore.homologacao.VMInstanceID;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.util.LinkedHashMap;

/**
 * 
 * Classe de dominio (ou representacao) do registro da base.
 *
 */
public class Base extends InspetorModel
{
	private Long id;
	private String urlConexao;
	private String idCliente;
	private String razaoSocial;
	private String nomeFantasia;
	private String codParc;
	private String apelido;
	private String nomeNoDatasync;
	private String ipRegistro;
	private String negocio;
	private String tipoBanco;
	private BigDecimal versaoDB;
	private String versaoSistema;
	private double versaoInspetor;
	private Integer qtdPedidos;
	private Integer qtdNotas;
	private Integer qtdUsuLog;
	private Integer qtdLogins;
	private String ambienteNfe;
	private String ambienteNfse;
	private String ambienteCte;
	private BigDecimal versaoNfe;
	private BigDecimal versaoMdfe;
	private BigDecimal versaoCte;
	/**
	 * Nullable, so callers read it through isReenviar, which maps null to false.
	 */
	private Boolean reenviar;
	private Timestamp dtAlter;
	/**
	 * An empty or null uuid is the only thing that marks the base as unregistered, both in
	 * isRegistered and in getRegistroBase.
	 */
	private String uuid;
	private String vmid;
	private TIPO_BASE tipoBase;
	private Timestamp lastSuccess;
	private Timestamp lastTry;
	/**
	 * Holds a code string such as "499". getErroCodeMsg turns the four known codes into messages.
	 */
	private String erroCodes;
	private Timestamp dhRegistro;
	
	/**
	 * Shared instance set only by getBaseInstance. It is a separate object from any Base built
	 * through the constructors.
	 */
	private static Base baseInstance = null;

	public static Base getBaseInstance()
	{
		// Created on the first call. This private field is assigned nowhere else, so later calls
		// return that same object.
		if ( baseInstance == null )
		{
			baseInstance = new Base();
		}
		return baseInstance;
	}

	public Base()
	{

	}

	/**
	 * Fills only id, connection URL, client id, partner code, datasync name, uuid, vmid and the
	 * two timestamps. Every other field stays null, or zero for versaoInspetor. Each value is cast
	 * directly, so a map value of another type throws ClassCastException.
	 */
	public Base( LinkedHashMap< ?, ? > map )
	{
		this.setId( ( Long ) map.get( "id" ) );
		this.setUrlConexao( ( String ) map.get( "urlConexao" ) );
		this.setIdCliente( ( String ) map.get( "idCliente" ) );
		this.setCodParc( ( String ) map.get( "codParc" ) );
		this.setNomeNoDatasync( ( String ) map.get( "nomeNoDatasync" ) );
		this.setUUID( ( String ) map.get( "uuid" ) );
		this.setVMId( ( String ) map.get( "vmid" ) );
		try
		{
			// A null value becomes an empty string before parsing with the pattern
			// yyyy-MM-dd'T'HH:mm:ss. Both parses share one try block, so if lastSuccess fails,
			// lastTry is never set. The exception is only printed and construction completes.
			this.setLastSuccess( TimeUtils.toTimestamp( StringUtils.getNullAsEmpty( ( String ) map.get( "lastSuccess" ) ), "yyyy-MM-dd'T'HH:mm:ss" ) );
			this.setLastTry( TimeUtils.toTimestamp( StringUtils.getNullAsEmpty( ( String ) map.get( "lastTry" ) ), "yyyy-MM-dd'T'HH:mm:ss" ) );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	public String getIdCliente()
	{
		return idCliente;
	}

	public void setIdCliente( String idCliente )
	{
		this.idCliente = idCliente;
	}

	public String getRazaoSocial()
	{
		return razaoSocial;
	}

	public void setRazaoSocial( String razaoSocial )
	{
		this.razaoSocial = razaoSocial;
	}

	public Timestamp getDhRegistro()
	{
		return dhRegistro;
	}

	public void setDhRegistro( Timestamp dhRegistro )
	{
		this.dhRegistro = dhRegistro;
	}

	public String getNomeFantasia()
	{
		return nomeFantasia;
	}

	public void setNomeFantasia( String nomeFantasia )
	{
		this.nomeFantasia = nomeFantasia;
	}

	public String getCodParc()
	{
		return codParc;
	}

	public void setCodParc( String codParc )
	{
		this.codParc = codParc;
	}

	public String getNomeNoDatasync()
	{
		return nomeNoDatasync;
	}

	public void setNomeNoDatasync( String nomeNoDatasync )
	{
		this.nomeNoDatasync = nomeNoDatasync;
	}

	public String getIpRegistro()
	{
		return ipRegistro;
	}

	public void setIpRegistro( String ipRegistro )
	{
		this.ipRegistro = ipRegistro;
	}

	public Long getId()
	{
		return id;
	}

	public void setId( Long id )
	{
		this.id = id;
	}

	public String getUrlConexao()
	{
		return urlConexao;
	}

	public void setUrlConexao( String urlConexao )
	{
		this.urlConexao = urlConexao;
	}

	public String getNegocio()
	{
		return negocio;
	}

	public void setNegocio( String negocio )
	{
		this.negocio = negocio;
	}

	public String getApelido()
	{
		return apelido;
	}

	public void setApelido( String apelido )
	{
		this.apelido = apelido;
	}

	public String getTipoBanco()
	{
		return tipoBanco;
	}

	public void setTipoBanco( String tipoBanco )
	{
		this.tipoBanco = tipoBanco;
	}

	public BigDecimal getVersaoDB()
	{
		return versaoDB;
	}

	public void setVersaoDB( BigDecimal versaoDB )
	{
		this.versaoDB = versaoDB;
	}

	public String getVersaoSistema()
	{
		return versaoSistema;
	}

	public void setVersaoSistema( String versaoSistema )
	{
		this.versaoSistema = versaoSistema;
	}

	public double getVersaoInspetor()
	{
		return versaoInspetor;
	}

	public void setVersaoInspetor( double versaoInspetor )
	{
		this.versaoInspetor = versaoInspetor;
	}

	public Integer getQtdPedidos()
	{
		return qtdPedidos;
	}

	public void setQtdPedidos( Integer qtdPedidos )
	{
		this.qtdPedidos = qtdPedidos;
	}

	public Integer getQtdNotas()
	{
		return qtdNotas;
	}

	public void setQtdNotas( Integer qtdNotas )
	{
		this.qtdNotas = qtdNotas;
	}

	public Integer getQtdUsuLog()
	{
		return qtdUsuLog;
	}

	public void setQtdUsuLog( Integer qtdUsuLog )
	{
		this.qtdUsuLog = qtdUsuLog;
	}

	public Integer getQtdLogins()
	{
		return qtdLogins;
	}

	public void setQtdLogins( Integer qtdLogins )
	{
		this.qtdLogins = qtdLogins;
	}

	public String getAmbienteNfe()
	{
		return ambienteNfe;
	}

	public void setAmbienteNfe( String ambientenfe )
	{
		this.ambienteNfe = ambientenfe;
	}

	public String getAmbienteNfse()
	{
		return ambienteNfse;
	}

	public void setAmbienteNfse( String ambienteNfse )
	{
		this.ambienteNfse = ambienteNfse;
	}

	public String getAmbienteCte()
	{
		return ambienteCte;
	}

	public void setAmbienteCte( String ambienteCte )
	{
		this.ambienteCte = ambienteCte;
	}

	/**
	 * Arguments are given NFe, CTe, NFSe. Setting CTe first has no effect on the result because
	 * each setter is independent.
	 */
	public void setAmbientesFiscais( String ambienteNfe, String ambienteCte, String ambienteNfse )
	{
		this.setAmbienteCte( this.removerAcentos( ambienteCte ) );
		this.setAmbienteNfe( this.removerAcentos( ambienteNfe ) );
		this.setAmbienteNfse( this.removerAcentos( ambienteNfse ) );
	}
	
	/**
	 * NFD decomposition splits accented letters into a base letter plus combining marks, and the
	 * regex then deletes every non-ASCII character, so "Homologação" becomes "Homologacao". A
	 * symbol with no ASCII base, such as "€", disappears entirely. Null and empty input are
	 * returned as-is.
	 */
	public String removerAcentos( String str )
	{
		if ( str == null || str.isEmpty() )
			return str;

		return Normalizer.normalize( str, Normalizer.Form.NFD ).replaceAll( "[^\\p{ASCII}]", "" );
	}

	public BigDecimal getVersaoNfe()
	{
		return versaoNfe;
	}

	public void setVersaoNfe( BigDecimal versaoNfe )
	{
		this.versaoNfe = versaoNfe;
	}

	public BigDecimal getVersaoCte()
	{
		return versaoCte;
	}

	public void setVersaoCte( BigDecimal versaoCte )
	{
		this.versaoCte = versaoCte;
	}

	public BigDecimal getVersaoMdfe()
	{
		return versaoMdfe;
	}

	public void setVersaoMdfe( BigDecimal versaoMdfe )
	{
		this.versaoMdfe = versaoMdfe;
	}

	public void setVersoesFiscais( BigDecimal versaoNfe, BigDecimal versaoCte, BigDecimal versaoMdfe )
	{
		this.setVersaoCte( versaoCte );
		this.setVersaoNfe( versaoNfe );
		this.setVersaoMdfe( versaoMdfe );
	}

	/**
	 * Never returns null, even though the field is a Boolean: an unset flag reads as false.
	 */
	public Boolean isReenviar()
	{
		if ( reenviar == null )
		{
			return false;
		}
		else
		{
			return reenviar;
		}
	}

	public void setReenviar( Boolean reenviar )
	{
		this.reenviar = reenviar;
	}

	public Timestamp getDtAlter()
	{
		return dtAlter;
	}

	public void setDtAlter( Timestamp dtAlter )
	{
		this.dtAlter = dtAlter;
	}

	public String getUUId()
	{
		return uuid;
	}

	public void setUUID( String uuid )
	{
		this.uuid = uuid;
	}

	public String getVMId()
	{
		return vmid;
	}

	public void setVMId( String vmid )
	{
		this.vmid = vmid;
	}

	public TIPO_BASE getTipoBase()
	{
		return tipoBase;
	}

	public void setTipoBase( TIPO_BASE tipoBase )
	{
		this.tipoBase = tipoBase;
	}

	public String getErroCodes()
	{
		return erroCodes;
	}

	/**
	 * Matches the string form of the ERRO_REGISTRO_BASE values "199", "299", "399" and "499", one
	 * message each. Any other input, including null, yields an empty string.
	 */
	public String getErroCodeMsg( String erroCode )
	{
		String msg = "";
		if ( "199".equals( erroCode ) )
		{
			msg = "Inconsistência no registro da base";
		}
		else if ( "299".equals( erroCode ) )
		{
			msg = "Não foi possível verificar o registro da base logada";
		}
		else if ( "399".equals( erroCode ) )
		{
			msg = "O período de tolerância para o registro da base de dados terminou, algumas funcionalidades estarão travadas";
		}
		else if ( "499".equals( erroCode ) )
		{
			msg = "A base de dados em uso pelo sistema ainda não foi registrada";
		}
		return msg;
	}

	public void setErroCodes( String erroCodes )
	{
		this.erroCodes = erroCodes;
	}

	public Timestamp getLastSuccess()
	{
		return lastSuccess;
	}

	public void setLastSuccess( Timestamp lastSuccess )
	{
		this.lastSuccess = lastSuccess;
	}

	public Timestamp getLastTry()
	{
		return lastTry;
	}

	public void setLastTry( Timestamp lastTry )
	{
		this.lastTry = lastTry;
	}
	
	/**
	 * Serializes the RegistroBase view rather than the whole Base, so only registration fields are
	 * written. For a base without uuid, that view already carries the "499" fallback values.
	 * getBytes and the new String in decodeParam both use the platform default charset, so both
	 * ends need the same one. A toByteWise failure propagates as MGEModelException.
	 */
	public String encodeParam() throws MGEModelException
	{
		String jsonValue = StringUtils.getNullAsEmpty( InspetorUtils.getGson().toJson( this.getRegistroBase() ) );

		byte[] bwParam = toByteWise( jsonValue.getBytes() );

		String bytesEncoded = Base64Impl.encode( bwParam );

		return bytesEncoded;
	}
	
	/**
	 * <p>
	 * Metodo unico para decodificar a String informada no parametro para o
	 * {@link RegistroBase} da classe modelo {@link Base}.
	 * </p>
	 * 
	 * @param encodedJson - Representacao encoded do objeto Base.
	 * @return Instancia de {@link RegistroBase}. Caso o parametro "encodedJson" seja nulo,
	 *         vazio ou invalido sera retornado uma instancia vazia.
	 *
	 */
	public static RegistroBase decodeParam( String encodedJson )
	{
		// Null or empty input returns an empty RegistroBase without any decoding.
		if ( StringUtils.isNotEmpty( encodedJson ) )
		{
			byte[] bytesDecoded = Base64Impl.decode( encodedJson );

			byte[] param = null;
			try
			{
				// Applies the same toByteWise step encodeParam used, this time after Base64
				// decoding. If it throws MGEModelException, the result is an empty RegistroBase.
				// Anything thrown by Base64Impl.decode or by Gson is not caught here and reaches
				// the caller.
				param = toByteWise( bytesDecoded );
			}
			catch ( MGEModelException e )
			{
				return new RegistroBase();
			}

			String decodedJson = new String( param );

			// Parsed as a full Base, then narrowed through the RegistroBase(Base) constructor, so
			// only registration fields are kept.
			Base base = InspetorUtils.getGson().fromJson( decodedJson, Base.class );
			return new RegistroBase( base );
		}
		else
		{
			return new RegistroBase();
		}
	}

	/**
	 * True exactly when uuid is non-empty. None of the other registration fields are checked.
	 */
	public boolean isRegistered()
	{
		RegistroBase registro = new RegistroBase( this );
		return !registro.isEmpty();
	}

	/**
	 * Always returns a fresh copy. When uuid is empty, the copy gets fallback values for an
	 * unregistered base, while this Base itself stays unchanged.
	 */
	public RegistroBase getRegistroBase()
	{
		RegistroBase registroBase = new RegistroBase( this );
		if ( registroBase.isEmpty() )
		{
			String nickName = "";
			try
			{
				// A failure while reading the database user is swallowed, leaving the nickname as
				// an empty string.
				nickName = InspetorUtils.getUserDbCliente();
			}
			catch ( Exception e )
			{

			}

			// An existing lastSuccess is kept and only a missing one becomes the current time.
			// lastTry below is overwritten with now in every fallback case.
			if ( registroBase.getLastSuccess() == null )
			{
				registroBase.setLastSuccess( TimeUtils.getNow() );
			}

			registroBase.setApelido( nickName );
			// "499" equals ERRO_REGISTRO_BASE.NAO_REGISTRADA, so getErroCodeMsg reports the
			// database as not yet registered.
			registroBase.setErroCodes( "499" );
			registroBase.setLastTry( TimeUtils.getNow() );
			registroBase.setNomeNoDatasync( InspetorUtils.getNomeNoDatasync() );
			registroBase.setUrlConexao( InspetorUtils.getUrlConexao() );
			registroBase.setTipoBase( TIPO_BASE.NAO_REGISTRADA );
			registroBase.setVMId( VMInstanceID.getID() );
		}
		return registroBase;
	}

	/**
	 * Copies the registration state back into this Base. nomeNoDatasync and urlConexao from the
	 * RegistroBase are not copied, so this Base keeps its own values for those.
	 */
	public void setRegistroBase( RegistroBase registroBase )
	{
		this.setUUID( registroBase.getUUId() );
		this.setVMId( registroBase.getVMId() );
		this.setTipoBase( registroBase.getTipoBase() );
		this.setErroCodes( registroBase.getErroCodes() );
		this.setLastSuccess( registroBase.getLastSuccess() );
		this.setLastTry( registroBase.getLastTry() );
		this.setApelido( registroBase.getApelido() );
		this.setErroCodes( registroBase.getErroCodes() );
	}

	@Override
	public String toString()
	{
		return "Base [id=" + id + ", urlConexao=" + urlConexao + ", idCliente=" + idCliente + ", razaoSocial=" + razaoSocial + ", nomeFantasia=" + nomeFantasia + ", codParc=" + codParc + ", apelido=" + apelido
				+ ", nomeNoDatasync=" + nomeNoDatasync + ", ipRegistro=" + ipRegistro + ", negocio=" + negocio + ", tipoBanco=" + tipoBanco + ", versaoDB=" + versaoDB + ", versaoSistema=" + versaoSistema
				+ ", versaoInspetor=" + versaoInspetor + ", qtdPedidos=" + qtdPedidos + ", qtdNotas=" + qtdNotas + ", qtdUsuLog=" + qtdUsuLog + ", qtdLogins=" + qtdLogins + ", ambienteNfe=" + ambienteNfe
				+ ", ambienteNfse=" + ambienteNfse + ", ambienteCte=" + ambienteCte + ", versaoNfe=" + versaoNfe + ", versaoMdfe=" + versaoMdfe + ", versaoCte=" + versaoCte + ", reenviar=" + reenviar
				+ ", dtAlter=" + dtAlter + ", uuid=" + uuid + ", vmid=" + vmid + ", tipoBase=" + tipoBase + ", lastSuccess=" + lastSuccess + ", lastTry=" + lastTry + ", erroCodes=" + erroCodes + ", dhRegistro="
				+ dhRegistro + "]";
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		return false;
	}

	/**
	 * Kept in tipoBase. NAO_REGISTRADA is the value assigned by getRegistroBase's fallback and by
	 * createNewRegister.
	 */
	public static enum TIPO_BASE {
		PRODUCAO, TESTE, TREINAMENTO, NAO_REGISTRADA;
	}

	/**
	 * Erros que possam ocorrer na validacao da base de dados pelo Hub.
	 */
	public static enum ERRO_REGISTRO_BASE 
	{
		/**
		 * O VMID trazido no parâmetro do Inspetor, não corresponde ao que está registrado no Hub
		 */
		VMID_ALTERADO_NAO_ATUALIZADO(199),
		/**
		 * A comunicacao com o Hub está apresentando falhas
		 */
		COMUNICACAO_HUB(299),
		
		/**
		 * O periodo de tolerancia para o registro da base terminou
		 */
		DATA_CARENCIA_VENCIDA(399),
		
		/**
		 * A base ainda nao está registrada
		 */
		NAO_REGISTRADA(499);
		
		/**
		 * Its decimal text matches the strings held in erroCodes and compared in getErroCodeMsg:
		 * NAO_REGISTRADA is 499, written as "499".
		 */
		private final int value;

	    private ERRO_REGISTRO_BASE( final int newValue ) 
	    {
	        value = newValue;
	    }
	    
	    public int getValue() 
	    { 
	        return value; 
	    }
	}

	/**
	 * Classe que representa o registro da base
	 */
	public static class RegistroBase
	{
		/**
		 * Subset of Base fields that travels inside the encoded string. An empty uuid makes the
		 * whole record count as empty.
		 */
		private String uuid;
		private String vmid;
		private String nomeNoDatasync;
		private TIPO_BASE tipoBase;
		private Timestamp lastSuccess;
		private Timestamp lastTry;
		private String apelido;
		private String erroCodes;
		private String urlConexao;

		public RegistroBase()
		{

		}

		/**
		 * Copies the nine registration fields by reference. The Timestamp objects are shared with
		 * the source Base, not duplicated.
		 */
		public RegistroBase( Base base )
		{
			this.setUUId( base.getUUId() );
			this.setVMId( base.getVMId() );
			this.setNomeNoDatasync( base.getNomeNoDatasync() );
			this.setUrlConexao( base.getUrlConexao() );
			this.setTipoBase( base.getTipoBase() );
			this.setLastSuccess( base.getLastSuccess() );
			this.setLastTry( base.getLastTry() );
			this.setApelido( base.getApelido() );
			this.setErroCodes( base.getErroCodes() );
		}

		/**
		 * Static shorthand for the copying constructor.
		 */
		public static RegistroBase get( final Base base )
		{
			return new RegistroBase( base );
		}
		
	    /**
	     * Builds a registration with no uuid. It uses the current VM id, datasync name and
	     * connection URL, sets lastTry to now and the code to "499". Unlike getRegistroBase it
	     * leaves lastSuccess null, and the missing uuid makes isEmpty true for the result.
	     */
	    public static RegistroBase createNewRegister() {
	    	RegistroBase registroBase = new RegistroBase();

			String nickName = "";
			try
			{
				nickName = InspetorUtils.getUserDbCliente();
			}
			catch ( Exception e )
			{

			}    	
	    	
	    	registroBase.setApelido( nickName );
	    	registroBase.setVMId( VMInstanceID.getID());
	    	registroBase.setTipoBase( TIPO_BASE.NAO_REGISTRADA );
	    	registroBase.setNomeNoDatasync( InspetorUtils.getNomeNoDatasync());
	    	registroBase.setUrlConexao( InspetorUtils.getUrlConexao() );
	    	registroBase.setLastTry(TimeUtils.getNow());
	    	registroBase.setErroCodes( "499" );
	    	return registroBase;
	    }

		public String getUUId()
		{
			return uuid;
		}

		public void setUUId( String uuid )
		{
			this.uuid = uuid;
		}

		public String getVMId()
		{
			return vmid;
		}

		public void setVMId( String vmid )
		{
			this.vmid = vmid;
		}

		public String getNomeNoDatasync()
		{
			return nomeNoDatasync;
		}

		public void setNomeNoDatasync( String nomeNoDatasync )
		{
			this.nomeNoDatasync = nomeNoDatasync;
		}

		public TIPO_BASE getTipoBase()
		{
			return tipoBase;
		}

		public void setTipoBase( TIPO_BASE tipoBase )
		{
			this.tipoBase = tipoBase;
		}

		public Timestamp getLastSuccess()
		{
			return lastSuccess;
		}

		public void setLastSuccess( Timestamp lastSuccess )
		{
			this.lastSuccess = lastSuccess;
		}

		public Timestamp getLastTry()
		{
			return lastTry;
		}

		public void setLastTry( Timestamp lastTry )
		{
			this.lastTry = lastTry;
		}

		public String getErroCodes()
		{
			return erroCodes;
		}

		public void setErroCodes( String erroCodes )
		{
			this.erroCodes = erroCodes;
		}

		public String getApelido()
		{
			return apelido;
		}

		public void setApelido( String apelido )
		{
			this.apelido = apelido;
		}

		public String getUrlConexao()
		{
			return urlConexao;
		}

		public void setUrlConexao( String urlConexao )
		{
			this.urlConexao = urlConexao;
		}

		/**
		 * Depends on uuid alone: a record with every other field set but no uuid is still empty.
		 */
		public boolean isEmpty()
		{
			return StringUtils.isEmpty( uuid );
		}

		@Override
		public String toString()
		{
			return "RegistroBase [uuid=" + uuid + ", vmid=" + vmid + ", nomeNoDatasync=" + nomeNoDatasync + ", tipoBase=" + tipoBase + ", lastSuccess=" + lastSuccess + ", lastTry=" + lastTry + ", apelido="
					+ apelido + ", erroCodes=" + erroCodes + "]";
		}
	}
}
