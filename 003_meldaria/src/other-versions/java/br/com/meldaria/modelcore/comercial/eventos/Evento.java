/*
 * Tracks one limit-release request (LiberacaoLimite, table TSILIB) for a record identified by
 * chave, tabela, evento and sequencia. carregouLiberacaoVO finds the matching row and caches it in
 * liberacaoVO. temSolicitacao, temLiberacao, solicitacaoReprovada, validarLiberacao and
 * inserirSolicitacao all rely on that cache. A row created by inserirSolicitacao is not put in the
 * cache, so the next check looks it up again. validarLiberacao compares the requested limit with
 * any released value, files a request when the total still breaks the limit, and changes the
 * ParamLimite it receives in place. apagarSolicitacao deletes a request through SQL while it is
 * still unreleased.
 */
package br.com.meldaria.modelcore.comercial.eventos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.FinderException;

public class Evento {
	/**
	 * Cached request row. It stays null while none is found, so each check repeats the lookup
	 * until a row exists.
	 */
	protected LiberacaoLimiteVO liberacaoVO = null;

	private BigDecimal chave;
	private BigDecimal evento;
	private BigDecimal sequencia;
	private String tabela;

	/**
	 * When false, inserirSolicitacao returns without creating or changing anything.
	 */
	protected boolean insereSolicitacao = true;
	/**
	 * When false, solicitacaoReprovada reports false even for a rejected request, so
	 * validarLiberacao does not throw.
	 */
	private boolean validaReprovado = true;
	
	public Evento(BigDecimal chave, String tabela, BigDecimal evento) {
		// The sequence defaults to zero when the caller gives none.
		this(chave, tabela, evento, BigDecimalUtil.ZERO_VALUE);
	}

	public Evento(BigDecimal chave, String tabela, BigDecimal evento, BigDecimal sequencia) {
		this.chave = chave;
		this.tabela = tabela;
		this.evento = evento;
		this.sequencia = sequencia;
	}

	public BigDecimal getChave() {
		return chave;
	}

	public BigDecimal getEvento() {
		return evento;
	}
	
	public void setInsereSolicitacao(boolean insereSolicitacao) {
		this.insereSolicitacao = insereSolicitacao;
	}
	
	public boolean insereSolicitacao() {
		return insereSolicitacao;
	}
	
	public BigDecimal getSequencia() {
		return sequencia;
	}

	public String getTabela() {
		return tabela;
	}
	
	public void setValidaReprovado(boolean validaReprovado) {
		this.validaReprovado = validaReprovado;
	}
	
	public boolean getValidaReprovado() {
		return this.validaReprovado;
	}
	
	/**
	 * Deletes only a request that matches all four key fields, has a released value of 0 and has
	 * no release note; a granted or annotated request is left in place. It runs in its own JDBC
	 * session, closed in finally.
	 */
	public void apagarSolicitacao() throws Exception {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			// Exclui a solicitação ainda não liberada do evento

			StringBuffer buf = new StringBuffer("DELETE FROM TSILIB WHERE NUCHAVE = ? AND ");
			buf.append("TABELA = ? AND EVENTO = ? AND SEQUENCIA = ? AND VLRLIBERADO = 0 AND OBSLIB IS NULL");

			PreparedStatement psLib = jdbc.getPreparedStatement(buf.toString());
			psLib.setBigDecimal(1, this.chave);
			psLib.setString(2, this.tabela);
			psLib.setBigDecimal(3, this.evento);
			psLib.setBigDecimal(4, this.sequencia);

			psLib.executeUpdate();
		} finally {
			if (jdbc != null)
				jdbc.closeSession();
		}
	}

	/**
	 * percLimite is the limit as a percentage of the total and stays 0 when the total is zero; for
	 * example, limit 150 and total 1000 give 15.0. With no request, a new LiberacaoLimite row is
	 * created with amounts rounded to 2 decimals and requester code zero. With a request, the
	 * cached row is changed instead.
	 */
	public void inserirSolicitacao(ParamLimite params) throws EventoLimiteException, Exception {
		double percLimite = 0;
		if (!insereSolicitacao) {
			return;
		}

		if (params.getVlrTotal() != 0) {
			percLimite = ((params.getVlrLimite() / params.getVlrTotal()) * 100);
		}

		if (!this.temSolicitacao()) {
			LiberacaoLimiteVO libVO = null;

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			libVO = (LiberacaoLimiteVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite"))
					.wrapInterface(LiberacaoLimiteVO.class);

			libVO.setNUCHAVE(this.getChave());
			libVO.setTABELA(this.getTabela());
			libVO.setEVENTO(this.getEvento());
			libVO.setSEQUENCIA(this.getSequencia());
			libVO.setCODUSUSOLICIT(BigDecimalUtil.ZERO_VALUE);
			libVO.setDHSOLICIT(new Timestamp(System.currentTimeMillis()));
			libVO.setVLRATUAL(BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(params.getVlrAtual()), 2));
			libVO.setVLRLIMITE(BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(params.getVlrLimite()), 2));
			libVO.setVLRTOTAL(BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(params.getVlrTotal()), 2));
			libVO.setPERCLIMITE(BigDecimalUtil.valueOf(percLimite));
			libVO.setOBSERVACAO(params.getDescricao());
			
			if (params.getSeqCascata() != null) {
				libVO.setSEQCASCATA(params.getSeqCascata());
			}

			dwfEntityFacade.createEntity("LiberacaoLimite", libVO);

		} else {
			// Altera somente o Valor Atual e o Valor Total, guardando o
			// Valor e o Percentual Anterior
			if (temLiberacao()) {
				if (this.liberacaoVO.getVLRATUAL().doubleValue() != params.getVlrAtual()) {
					if (this.liberacaoVO.getVLRANTERIOR().doubleValue() == 0
							&& this.liberacaoVO.getPERCANTERIOR().doubleValue() == 0) {
						if (this.liberacaoVO.getVLRTOTAL().doubleValue() == 0) {
							this.liberacaoVO.setPERCANTERIOR(BigDecimalUtil.ZERO_VALUE);
						} else {
							this.liberacaoVO.setPERCANTERIOR(BigDecimalUtil.valueOf(
									(this.liberacaoVO.getVLRATUAL().doubleValue() / this.liberacaoVO.getVLRTOTAL()
											.doubleValue()) * 100));
						}
						this.liberacaoVO.setVLRANTERIOR(this.liberacaoVO.getVLRATUAL());
					}
					this.liberacaoVO.setVLRATUAL(BigDecimalUtil.valueOf(params.getVlrAtual()));
					this.liberacaoVO.setVLRTOTAL(BigDecimalUtil.valueOf(params.getVlrTotal()));
				}
			} else {
				// For an unreleased request, all amounts, the percentage and the description are
				// replaced with the new ones, without rounding.
				this.liberacaoVO.setVLRATUAL(BigDecimalUtil.valueOf(params.getVlrAtual()));
				this.liberacaoVO.setVLRLIMITE(BigDecimalUtil.valueOf(params.getVlrLimite()));
				this.liberacaoVO.setVLRTOTAL(BigDecimalUtil.valueOf(params.getVlrTotal()));
				this.liberacaoVO.setPERCLIMITE(BigDecimalUtil.valueOf(percLimite));
				this.liberacaoVO.setOBSERVACAO(params.getDescricao());
			}
		}
	}

	/**
	 * Throws when no request row exists. Otherwise it returns true only if validaReprovado is on
	 * and REPROVADO is S.
	 */
	public boolean solicitacaoReprovada() throws Exception {
		if (carregouLiberacaoVO()) {
			if (this.validaReprovado && "S".equals(this.liberacaoVO.getREPROVADO())) {
				return true;
			}
			return false;
		}
		throw new Exception("Não existe uma solicitação deste evento: " + this.evento);
	}

	public boolean temLiberacao() throws Exception {
		boolean result = false;
		if (carregouLiberacaoVO()) {
			// A request counts as released once its DHLIB is set.
			result = this.liberacaoVO.getDHLIB() != null;
		}
		return result;
	}

	public boolean temSolicitacao() throws Exception {
		return carregouLiberacaoVO();
	}

	/**
	 * Returns false when no request exists. A negative limit is treated as a lower bound using its
	 * absolute value, a positive one as an upper bound. A released amount that widens the limit
	 * replaces it and marks the result released. If the total still breaks the limit, a request is
	 * filed, the limit is moved to the total and the result is false. Example: limit 100, released
	 * 300, total 250 give limit 300 and true; with total 350 instead, a request is filed, the
	 * limit becomes 350 and the result is false.
	 */
	public boolean validarLiberacao(ParamLimite params) throws EventoLimiteException, Exception {
		boolean liberado = false;
		double vlrLiberado = 0.0;

		if (carregouLiberacaoVO()) {
			if (solicitacaoReprovada()) {
				throw new EventoLimiteException("Solicitação de Liberação reprovada.");
			} else {
				vlrLiberado = this.liberacaoVO.getVLRLIBERADO().doubleValue();
				if (params.getVlrLimite() < 0) {
					params.setVlrLimite(Math.abs(params.getVlrLimite()));
					if (vlrLiberado != 0 && vlrLiberado < params.getVlrLimite()) {
						params.setVlrLimite(vlrLiberado);
						liberado = true;
					}
					if (params.getVlrTotal() < params.getVlrLimite()) {
					    inserirSolicitacao(params);
						params.setVlrLimite(params.getVlrTotal());
						liberado = false;
					}
				} else {
					if (vlrLiberado > params.getVlrLimite()) {
						params.setVlrLimite(vlrLiberado);
						liberado = true;
					}
					if (params.getVlrTotal() > params.getVlrLimite()) {
						inserirSolicitacao(params);
						params.setVlrLimite(params.getVlrTotal());
						liberado = false;
					}
				}
			}
		}
		return liberado;
	}

	/**
	 * Queries only while nothing is cached. A FinderException is swallowed and treated as no row,
	 * and the first row of the result is taken if several match.
	 */
	private boolean carregouLiberacaoVO() throws Exception {
		if (this.liberacaoVO == null) {
			LiberacaoLimiteVO entityLiberacao = null;

			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				Collection c = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite",
						"this.NUCHAVE = ? AND this.TABELA = ? and this.EVENTO = ? AND this.SEQUENCIA = ? ", new Object[] { this.chave, this.tabela, this.evento, this.sequencia }), LiberacaoLimiteVO.class);

				entityLiberacao = c.isEmpty() ? null : (LiberacaoLimiteVO) c.iterator().next();
			} catch (FinderException e) {
				// ignoro a excessão pois o método que invoca sabe o tratamento que tem que ser feito...
			}

			if (entityLiberacao != null)
				this.liberacaoVO = entityLiberacao;

		}

		if (this.liberacaoVO != null) {
			return true;
		}

		return false;
	}

	/**
	 * The amounts are doubles and become BigDecimal only when written to the request row.
	 */
	public static class ParamLimite implements Serializable {

		private double vlrLimite;
		private double vlrTotal;
		private double vlrAtual;
		private String descricao;
		// índice indicando o número de ordem do limite,
		// caso existam vários limites para uma mesma entidade.
		private BigDecimal seqCascata;
		
		/**
		 * seqCascata starts null, and inserirSolicitacao copies it to the new row only when it has
		 * been set.
		 */
		public ParamLimite(double vlrAtual, double vlrLimite, double vlrTotal, String descricao) {
			this.vlrAtual = vlrAtual;
			this.vlrLimite = vlrLimite;
			this.vlrTotal = vlrTotal;
			this.descricao = descricao;
		}

		public double getVlrLimite() {
			return vlrLimite;
		}

		public void setVlrLimite(double d) {
			this.vlrLimite = d;
		}

		public double getVlrTotal() {
			return vlrTotal;
		}

		public void setVlrTotal(double d) {
			this.vlrTotal = d;
		}

		public double getVlrAtual() {
			return vlrAtual;
		}

		public void setVlrAtual(double d) {
			this.vlrAtual = d;
		}

		public String getDescricao() {
			return descricao;
		}

		public void setDescricao(String s) {
			this.descricao = s;
		}

		public BigDecimal getSeqCascata() {
			return seqCascata;
		}

		public void setSeqCascata(BigDecimal seqCascata) {
			this.seqCascata = seqCascata;
		}
	}
	
}
