/*
 * Holds the descriptive and statistical data of one registered database together with its
 * registration record (uuid, vmid, tipoBase, lastSuccess, lastTry), and moves that record in and
 * out of the nested RegistroBase. A map constructor fills the identity and registration fields
 * from parsed key/value data. encodeParam turns the record into Gson JSON, runs its bytes through
 * toByteWise and Base64-encodes them, while decodeParam applies Base64 decoding, toByteWise and
 * Gson parsing in that order to get back a RegistroBase. A Base counts as registered exactly when
 * its uuid is non-empty.
 */
package br.com.meldaria.modelcore.labs.homologacao.model;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.homologacao.InspetorModel;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.labs.homologacao.VMInstanceID;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;

public class Base extends InspetorModel {

	private Long id;
	private String urlConexao;
	private String idCliente;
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
	private Boolean reenviar;

	private String uuid;
	private String vmid;
	private TIPO_BASE tipoBase;
	private Timestamp lastSuccess;
	private Timestamp lastTry;
	
	/**
	 * Each registration error carries a fixed int code, read through getValue.
	 */
	public static enum ERRO_REGISTRO_BASE {
		VMID_ALTERADO_NAO_ATUALIZADO(199), COMUNICACAO_HUB(299), DATA_CARENCIA_VENCIDA(399), NAO_REGISTRADA(499);
		
		private final int value;
		
		private ERRO_REGISTRO_BASE(int value) {
			this.value = value;
		}		
		public int getValue() {
			return value;
		}
	}
	
	/**
	 * Registration kind of the base; getValue gives its int code from 1 to 4, and
	 * createNewRegister assigns NAO_REGISTRADA to every record it builds.
	 */
	public static enum TIPO_BASE {
		PRODUCAO(1),
		TESTE(2),
		TREINAMENTO(3),
		NAO_REGISTRADA(4);

		private final int value;

		private TIPO_BASE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	}

	public Base() {

	}

	/**
	 * Only identity and registration fields are read from the map; everything else keeps its
	 * default, which is null, or 0.0 for versaoInspetor. A missing key yields null, but a value of
	 * another type than the cast throws a ClassCastException before the try block is reached.
	 */
	public Base(LinkedHashMap<?, ?> map) {
		this.setId((Long) map.get("id"));
		this.setUrlConexao((String) map.get("urlConexao"));
		this.setIdCliente((String) map.get("idCliente"));
		this.setCodParc((String) map.get("codParc"));
		this.setNomeNoDatasync((String) map.get("nomeNoDatasync"));
		this.setUUID((String) map.get("uuid"));
		this.setVMId((String) map.get("vmid"));
		try {
		// A null timestamp string becomes empty before parsing, and any parse failure is printed
		// and swallowed; because lastTry is parsed after lastSuccess, a failure on lastSuccess
		// leaves lastTry unset as well.
		this.setLastSuccess(TimeUtils.toTimestamp(StringUtils.getNullAsEmpty((String) map.get("lastSuccess")), "yyyy-MM-dd'T'HH:mm:ss"));
		this.setLastTry(TimeUtils.toTimestamp(StringUtils.getNullAsEmpty((String) map.get("lastTry")), "yyyy-MM-dd'T'HH:mm:ss"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getIdCliente() {
		return this.idCliente;
	}

	public void setIdCliente(String idCliente) {
		this.idCliente = idCliente;
	}

	public String getCodParc() {
		return this.codParc;
	}

	public void setCodParc(String codParc) {
		this.codParc = codParc;
	}

	public String getNomeNoDatasync() {
		return this.nomeNoDatasync;
	}

	public void setNomeNoDatasync(String nomeNoDatasync) {
		this.nomeNoDatasync = nomeNoDatasync;
	}

	public String getIpRegistro() {
		return this.ipRegistro;
	}

	public void setIpRegistro(String ipRegistro) {
		this.ipRegistro = ipRegistro;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUrlConexao() {
		return this.urlConexao;
	}

	public void setUrlConexao(String urlConexao) {
		this.urlConexao = urlConexao;
	}

	public String getNegocio() {
		return this.negocio;
	}

	public void setNegocio(String negocio) {
		this.negocio = negocio;
	}

	public String getApelido() {
		return this.apelido;
	}

	public void setApelido(String apelido) {
		this.apelido = apelido;
	}

	public String getTipoBanco() {
		return this.tipoBanco;
	}

	public void setTipoBanco(String tipoBase) {
		this.tipoBanco = tipoBase;
	}

	public BigDecimal getVersaoDB() {
		return this.versaoDB;
	}

	public void setVersaoDB(BigDecimal versaoDB) {
		this.versaoDB = versaoDB;
	}

	public String getVersaoSistema() {
		return this.versaoSistema;
	}

	public void setVersaoSistema(String versaoSistema) {
		this.versaoSistema = versaoSistema;
	}

	public double getVersaoInspetor() {
		return this.versaoInspetor;
	}

	public void setVersaoInspetor(double versaoInspetor) {
		this.versaoInspetor = versaoInspetor;
	}

	public Integer getQtdPedidos() {
		return this.qtdPedidos;
	}

	public void setQtdPedidos(Integer qtdPedidos) {
		this.qtdPedidos = qtdPedidos;
	}

	public Integer getQtdNotas() {
		return this.qtdNotas;
	}

	public void setQtdNotas(Integer qtdNotas) {
		this.qtdNotas = qtdNotas;
	}

	public Integer getQtdUsuLog() {
		return this.qtdUsuLog;
	}

	public void setQtdUsuLog(Integer qtdUsuLog) {
		this.qtdUsuLog = qtdUsuLog;
	}

	public Integer getQtdLogins() {
		return this.qtdLogins;
	}

	public void setQtdLogins(Integer qtdLogins) {
		this.qtdLogins = qtdLogins;
	}

	public String getAmbienteNfe() {
		return this.ambienteNfe;
	}

	public void setAmbienteNfe(String ambienteNfe) {
		this.ambienteNfe = ambienteNfe;
	}

	public String getAmbienteNfse() {
		return this.ambienteNfse;
	}

	public void setAmbienteNfse(String ambienteNfse) {
		this.ambienteNfse = ambienteNfse;
	}

	public String getAmbienteCte() {
		return this.ambienteCte;
	}

	public void setAmbienteCte(String ambienteCte) {
		this.ambienteCte = ambienteCte;
	}

	/**
	 * reenviar is a Boolean that is never initialised here, so this returns null until set, and
	 * unboxing that result to boolean would throw.
	 */
	public Boolean isReenviar() {
		return this.reenviar;
	}

	public void setReenviar(Boolean reenviar) {
		this.reenviar = reenviar;
	}
	public String getUUId() {
		return uuid;
	}
	public void setUUID(String uuid) {
		this.uuid = uuid;
	}
	public String getVMId() {
		return vmid;
	}
	public void setVMId(String vmid) {
		this.vmid = vmid;
	}
	public TIPO_BASE getTipoBase() {
		return tipoBase;
	}
	public void setTipoBase(TIPO_BASE tipoBase) {
		this.tipoBase = tipoBase;
	}
	public Timestamp getLastSuccess() {
		return lastSuccess;
	}
	public void setLastSuccess(Timestamp lastSuccess) {
		this.lastSuccess = lastSuccess;
	}
	public Timestamp getLastTry() {
		return lastTry;
	}
	public void setLastTry(Timestamp lastTry) {
		this.lastTry = lastTry;
	}
	
	public String encodeParam() throws MGEModelException {
		// getRegistroBase never returns null, so the JSON is either this base's own record or a
		// freshly created unregistered one; getBytes uses the platform default charset, the same
		// one decodeParam uses when it rebuilds the string.
		String json = StringUtils.getNullAsEmpty(InspetorUtils.getGson().toJson(this.getRegistroBase()));;
		
		byte[] b = json.getBytes();

		byte[] bwParam = toByteWise(b);
		
		String base64 = Base64Impl.encode(bwParam);
		
		return base64;
	}
	
	/**
	 * Reverses encodeParam step by step: Base64 decode, toByteWise, then Gson parsing. The JSON is
	 * parsed into a Base rather than a RegistroBase, which works because Gson matches fields by
	 * name and Base declares uuid, vmid, nomeNoDatasync, tipoBase, lastSuccess and lastTry as
	 * well; the RegistroBase constructor then copies those six across. Null or empty input yields
	 * an empty RegistroBase, for which isEmpty is true.
	 */
	public static RegistroBase decodeParam(String base64) throws MGEModelException {

		if(StringUtils.isNotEmpty(base64)) {
			
			byte[] b = Base64Impl.decode(base64);
			
			byte[] param = toByteWise(b);
			
			String json = new String(param);
			
			Base base = InspetorUtils.getGson().fromJson(json, Base.class);
			
			return new RegistroBase(base);
		}
		
		return new RegistroBase();
	}
	
	/**
	 * Registered means a non-empty uuid; a record made by createNewRegister carries no uuid, so a
	 * base holding one still reports false.
	 */
	public boolean isRegistered() {
		RegistroBase registro = new RegistroBase(this);
		return !registro.isEmpty();
	}
	
	/* @return Base.RegistroBase
	 * RegistroBase related to this instance or brand the new RegistroBase if was not registered
	 */
	public RegistroBase getRegistroBase() {
		// When uuid is empty, this base's other registration fields are ignored and a new record
		// is built with this VM's id, NAO_REGISTRADA and the current time. The new record is not
		// stored back, so each call creates another one until a uuid is set.
		RegistroBase registroBase = new RegistroBase(this);
		if(registroBase.isEmpty()) {
			registroBase = RegistroBase.createNewRegister();
		}
		return registroBase;
	}
	
	/**
	 * Copies five of the record's fields into this base; nomeNoDatasync is not copied, so the base
	 * keeps its own value.
	 */
	public void setRegistroBase(RegistroBase registroBase) {
		this.setUUID(registroBase.getUUId());
		this.setVMId(registroBase.getVMId());
		this.setTipoBase(registroBase.getTipoBase());
		this.setLastSuccess(registroBase.getLastSuccess());
		this.setLastTry(registroBase.getLastTry());
	}
	
	/**
	 * Registration subset of a Base, the object that encodeParam serializes and decodeParam
	 * returns; its field names match the same-named fields in Base, which decodeParam relies on.
	 */
	public static class RegistroBase{
		private String uuid;
		private String vmid;
		private String nomeNoDatasync;
		private TIPO_BASE tipoBase;
		private Timestamp lastSuccess;
		private Timestamp lastTry;
		
		public RegistroBase() {
			
		}
		
		public RegistroBase(Base base) {
			this.setUUId(base.getUUId());
			this.setVMId(base.getVMId());
			this.setNomeNoDatasync(base.getNomeNoDatasync());
			this.setTipoBase(base.getTipoBase());
			this.setLastSuccess(base.getLastSuccess());
			this.setLastTry(base.getLastTry());
		}
		
		public static RegistroBase get(Base base) {
			return new RegistroBase(base);
		}
		
		/**
		 * lastSuccess and lastTry come from two separate getNow calls, so they may differ
		 * slightly; uuid stays null, which keeps isEmpty true.
		 */
		public static RegistroBase createNewRegister() {
			RegistroBase registroBase = new RegistroBase();
			registroBase.setVMId(VMInstanceID.getID());
			registroBase.setTipoBase(TIPO_BASE.NAO_REGISTRADA);
			registroBase.setLastSuccess(TimeUtils.getNow());
			registroBase.setLastTry(TimeUtils.getNow());
			return registroBase;
		}
		
		
		public String getUUId() {
			return uuid;
		}
		public void setUUId(String uuid) {
			this.uuid = uuid;
		}
		public String getVMId() {
			return vmid;
		}
		public void setVMId(String vmid) {
			this.vmid = vmid;
		}
		public String getNomeNoDatasync() {
			return nomeNoDatasync;
		}
		public void setNomeNoDatasync(String nomeNoDatasync) {
			this.nomeNoDatasync = nomeNoDatasync;
		}
		public TIPO_BASE getTipoBase() {
			return tipoBase;
		}
		public void setTipoBase(TIPO_BASE tipoBase) {
			this.tipoBase = tipoBase;
		}
		public Timestamp getLastSuccess() {
			return lastSuccess;
		}
		public void setLastSuccess(Timestamp lastSuccess) {
			this.lastSuccess = lastSuccess;
		}
		public Timestamp getLastTry() {
			return lastTry;
		}
		public void setLastTry(Timestamp lastTry) {
			this.lastTry = lastTry;
		}
		
		/**
		 * Only uuid decides emptiness: a record with vmid and tipoBase set but a null or empty
		 * uuid is still empty.
		 */
		public boolean isEmpty() {
			return StringUtils.isEmpty(uuid);
		}
		
	}

	@Override
	public String toString() {
		return "Base [id=" + id + ", urlConexao=" + urlConexao + ", idCliente=" + idCliente + ", codParc=" + codParc
				+ ", apelido=" + apelido + ", nomeNoDatasync=" + nomeNoDatasync + ", ipRegistro=" + ipRegistro
				+ ", negocio=" + negocio + ", tipoBanco=" + tipoBanco + ", versaoDB=" + versaoDB + ", versaoSistema="
				+ versaoSistema + ", versaoInspetor=" + versaoInspetor + ", qtdPedidos=" + qtdPedidos + ", qtdNotas="
				+ qtdNotas + ", qtdUsuLog=" + qtdUsuLog + ", qtdLogins=" + qtdLogins + ", ambienteNfe=" + ambienteNfe
				+ ", ambienteNfse=" + ambienteNfse + ", ambienteCte=" + ambienteCte + ", reenviar=" + reenviar
				+ ", uuid=" + uuid + ", vmid=" + vmid + ", tipoBase=" + tipoBase + ", lastSuccess=" + lastSuccess
				+ ", lastTry=" + lastTry + "]";
	}

	/**
	 * Equal only to the very same instance; any other object, including a Base with identical
	 * field values, compares unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		return false;
	}
	
}
