/*
 * Holds the notice value object plus helpers for per-HTTP-session notices and friendly timestamps.
 * AvisoSistema is a serializable bean. addAvisoSessao lazily creates an ArrayList under
 * ID_AVISO_SESSAO and appends to it. getAvisosSessao reads that list back or gives a fresh empty
 * one, and clean removes the attribute. getDataAmigavel turns a timestamp into relative Portuguese
 * text within the last day and a formatted date beyond that.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpSession;

public class AvisoSistemaHelper {

	/**
	 * Day/month/year hour:minute pattern, used by getDataAmigavel for timestamps a day or more
	 * old.
	 */
	private static final SimpleDateFormat ddMMyyyyHHmm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	public static final String ID_AVISO_SESSAO = "mge.avisos.sistema.sessao";

	/**
	 * Serializable, and instances are kept in the session list built by addAvisoSessao.
	 */
	public static class AvisoSistema implements Serializable {
		private static final long serialVersionUID = 1L;
		private BigDecimal codUsuario;
		private BigDecimal codGrupo;
		private BigDecimal nuaviso;
		private BigDecimal nuavisoPai;
		private String titulo;
		private String descricao;
		private String solucao;
		private String identificador;
		/**
		 * Creation time defaults to the literal text 'agora' and longDtCriacao to the construction
		 * instant; nothing here recomputes one from the other.
		 */
		private String dtCriacao = "agora";
		private long longDtCriacao = System.currentTimeMillis();
		/**
		 * Sender code defaults to -1 until setCodRemetente replaces it.
		 */
		private BigDecimal codRemetente = BigDecimal.valueOf(-1L);
		private String nomeRemetente;
		private String rotina;
		private int importancia;
		private boolean visualizado;

		public AvisoSistema() {
			// nuaviso starts at zero while nuavisoPai stays null.
			this.nuaviso = BigDecimal.ZERO;
		}

		public BigDecimal getNuaviso() {
			return this.nuaviso;
		}

		public void setNuaviso(BigDecimal nuaviso) {
			this.nuaviso = nuaviso;
		}

		public BigDecimal getNuavisoPai() {
			return this.nuavisoPai;
		}

		public void setNuavisoPai(BigDecimal nuaviso) {
			this.nuavisoPai = nuaviso;
		}

		public String getTitulo() {
			return this.titulo;
		}

		public void setTitulo(String titulo) {
			this.titulo = titulo;
		}

		public String getDescricao() {
			return this.descricao;
		}

		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}

		public String getSolucao() {
			return this.solucao;
		}

		public void setSolucao(String solucao) {
			this.solucao = solucao;
		}

		public String getIdentificador() {
			return this.identificador;
		}

		public void setIdentificador(String identificador) {
			this.identificador = identificador;
		}

		public int getImportancia() {
			return this.importancia;
		}

		public void setImportancia(int importancia) {
			this.importancia = importancia;
		}

		public boolean isVisualizado() {
			return this.visualizado;
		}

		public void setVisualizado(boolean visualizado) {
			this.visualizado = visualizado;
		}

		public String getDtCriacao() {
			return this.dtCriacao;
		}

		public void setDtCriacao(String dtCriacao) {
			this.dtCriacao = dtCriacao;
		}

		public BigDecimal getCodRemetente() {
			return this.codRemetente;
		}

		public void setCodRemetente(BigDecimal codRemetente) {
			this.codRemetente = codRemetente;
		}

		public String getNomeRemetente() {
			return this.nomeRemetente;
		}

		public void setNomeRemetente(String nomeRemetente) {
			this.nomeRemetente = nomeRemetente;
		}

		public long getLongDtCriacao() {
			return this.longDtCriacao;
		}

		public void setLongDtCriacao(long longDtCriacao) {
			this.longDtCriacao = longDtCriacao;
		}

		public BigDecimal getCodUsuario() {
			return this.codUsuario;
		}

		public void setCodUsuario(BigDecimal codUsuario) {
			this.codUsuario = codUsuario;
		}

		public BigDecimal getCodGrupo() {
			return this.codGrupo;
		}

		public void setCodGrupo(BigDecimal codGrupo) {
			this.codGrupo = codGrupo;
		}

		public boolean ehParaTodos() {
			// True only when neither user nor group is set; either one alone makes the notice
			// targeted.
			if ((getCodUsuario() == null) && (getCodGrupo() == null)) {
				return true;
			}
			return false;
		}

		public String getRotina() {
			return this.rotina;
		}

		public void setRotina(String rotina) {
			this.rotina = rotina;
		}
	}

	public static String getDataAmigavel(Timestamp dtBase) {
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		long minutos = TimeUtils.getDifferenceInMinutes(dtBase, agora, true);
		// Under one minute reads as 'agora'.
		if (minutos < 1L) {
			return "agora";
		}
		if (minutos == 1L) {
			return new StringBuilder().append("há ").append(minutos).append(" minuto").toString();
		}
		// Example: 45 minutes gives 'há 45 minutos', and 1 minute takes the singular branch above.
		if (minutos < 60L) {
			return new StringBuilder().append("há ").append(minutos).append(" minutos").toString();
		}
		// Exactly 60 needs the singular hour form; 61 to 1439 minutes use integer division, so 150
		// minutes reads 'há 2 horas' and 1439 reads 'há 23 horas'.
		if (minutos == 60L) {
			return new StringBuilder().append("há ").append(minutos / 60L).append(" hora").toString();
		}
		if (minutos < 1440L) {
			return new StringBuilder().append("há ").append(minutos / 60L).append(" horas").toString();
		}
		// 1440 minutes, one day, or more shows the absolute date instead.
		return ddMMyyyyHHmm.format(dtBase);
	}

	public static void addAvisoSessao(AvisoSistema aviso, HttpSession session) {
		// On later calls the list fetched here is appended to without another setAttribute,
		// relying on the session returning the stored object itself.
		Collection<AvisoSistema> avisos = (Collection) session.getAttribute("mge.avisos.sistema.sessao");
		if (avisos == null) {
			avisos = new ArrayList();
			// Stored before the add, so the first notice lands in the same list the session holds.
			session.setAttribute("mge.avisos.sistema.sessao", avisos);
		}
		avisos.add(aviso);
	}

	public static Collection<AvisoSistema> getAvisosSessao(HttpSession session) {
		Collection<AvisoSistema> avisos = (Collection) session.getAttribute("mge.avisos.sistema.sessao");
		if (avisos != null) {
			return avisos;
		}
		// When nothing was stored, a new empty list is returned but not saved, so adding to it
		// does not reach the session.
		return new ArrayList();
	}

	public static void clean(HttpSession session) {
		// Drops every queued notice for this session at once.
		session.removeAttribute("mge.avisos.sistema.sessao");
	}
}
