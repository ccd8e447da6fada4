/*
 * Carries one user's local code, SAS id, name, e-mail and CPF, as sent to the single-sign-on
 * service. isValid decides whether a token may be requested. Two nested types shape narrower
 * request bodies: UsuarioRequest for token calls and UsuarioUpdate for attribute updates.
 */
package br.com.meldaria.modelcore.labs.loginunico;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class Usuario {
	private BigDecimal codUsuario;
	private String idSas;
	private String nomeUsu;
	private String email;
	private String cpf;

	public BigDecimal getCodUsuario() {
		return codUsuario;
	}

	public void setCodUsuario(BigDecimal codUsuario) {
		this.codUsuario = codUsuario;
	}

	public String getIdSas() {
		return idSas;
	}

	public void setIdSas(String idSas) {
		this.idSas = idSas;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Builds a new request holding the current code and SAS id; later setter calls on this Usuario
	 * do not change a request that was already built.
	 */
	public UsuarioRequest getUsuarioRequest() {
		return new UsuarioRequest(codUsuario, idSas);
	}

	public String getNomeUsu() {
		return nomeUsu;
	}

	public void setNomeUsu(String nomeUsu) {
		this.nomeUsu = nomeUsu;
	}

	/**
	 * The name is not required. Null and empty strings are treated alike, e.g. cpf "" fails just
	 * as null does.
	 */
	public boolean isValid() {
		return 	codUsuario != null &&
				!"".equals(StringUtils.getNullAsEmpty(idSas)) &&
				!"".equals(StringUtils.getNullAsEmpty(cpf)) && 
				!"".equals(StringUtils.getNullAsEmpty(email));
	}

	/**
	 * True when at least one of CPF, e-mail or name is non-empty; code and SAS id are ignored.
	 */
	public boolean hasModifiedFields() {
		return 	!"".equals(StringUtils.getNullAsEmpty(cpf)) || 
				!"".equals(StringUtils.getNullAsEmpty(email)) || 
				!"".equals(StringUtils.getNullAsEmpty(nomeUsu));
	}

	@Override
	public String toString() {
		return "Usuario [codUsuario=" + codUsuario + ", idSas=" + idSas + ", nomeUsu=" + nomeUsu + ", email=" + email
				+ ", cpf=" + cpf + "]";
	}

	/**
	 * This class is inner, not static, so an instance needs an enclosing Usuario;
	 * getUsuarioRequest supplies one.
	 */
	public class UsuarioRequest {
		private BigDecimal codUsuario;
		private String idSas;

		public UsuarioRequest(BigDecimal codUsuario, String idSas) {
			this.codUsuario = codUsuario;
			this.idSas = idSas;
		}

		public BigDecimal getCodUsuario() {
			return codUsuario;
		}

		public void setCodUsuario(BigDecimal codUsuario) {
			this.codUsuario = codUsuario;
		}

		public String getIdSas() {
			return idSas;
		}

		public void setIdSas(String idSas) {
			this.idSas = idSas;
		}

	}

	public static class UsuarioUpdate {
		private Long id;
		private String idSas;
		private BigDecimal codUsu;
		private Object atualizar;

		public UsuarioUpdate() {}

		/**
		 * id is fixed at 0, and code and SAS id are copied from usuario at construction; atualizar
		 * is an untyped payload carried unchanged.
		 */
		public UsuarioUpdate(Usuario usuario, Object update) {
			setId(0L);
			setIdSas(usuario.getIdSas());
			setCodUsu(usuario.getCodUsuario());
			setAtualizar(update);
		}

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getIdSas() {
			return idSas;
		}

		public void setIdSas(String idSas) {
			this.idSas = idSas;
		}

		public BigDecimal getCodUsu() {
			return codUsu;
		}

		public void setCodUsu(BigDecimal codUsu) {
			this.codUsu = codUsu;
		}

		public Object getAtualizar() {
			return atualizar;
		}

		public void setAtualizar(Object update) {
			this.atualizar = update;
		}
	}
}
