/*
 * Checks and records approval-limit releases for the event codes declared in EventosLiberacao.
 * usuarioPossuiAlcada queries the user, limit and substitution tables to decide whether a user can
 * release an event for a given percentage or value. inserirLiberacao writes a release that has
 * already been granted from a DadosLiberacao holder. verificarLiberacaoEvento44 deletes event-44
 * releases tied to a note unless a session flag shows the note is being confirmed or approved.
 */
package br.com.meldaria.modelcore.eventos.liberacao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LiberacaoHelper {

	/**
	 * Verifica se o usuario tem alcada para liberar o evento.
	 * 
	 * @param valor
	 *            - Valor do Evento
	 * @throws Exception
	 */

	public static boolean usuarioPossuiAlcada(JdbcWrapper jdbcWrapper, BigDecimal codUsu, int evento, BigDecimal valor)
			throws Exception {
		// Passes no limit and BigDecimalUtil.CEM_VALUE as the total. LIMITE therefore becomes
		// valor for most events and its negation for 13, 19 and 48.
		return usuarioPossuiAlcada(codUsu, valor, null, BigDecimalUtil.CEM_VALUE, evento, jdbcWrapper);
	}

	/**
	 * Returns true if at least one limit row matches. An unknown user, an event with no TSILIM
	 * row, or an expired access date all give false.
	 */
	public static boolean usuarioPossuiAlcada(BigDecimal codUsu, BigDecimal valorAtual, BigDecimal vlrLimite,
			BigDecimal vlrTotal, int evento, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.appendSql(" SELECT 1 ");
		sql.appendSql(" FROM TSIUSU USU ");
		sql.appendSql(" , TSILIM LIM ");
		sql.appendSql(" WHERE USU.CODUSU = LIM.CODUSU ");
		// The user also qualifies when TSISUPL names them as substitute (CODUSUSUPL) for another
		// user in a period covering today; a null DTFIM leaves that period open.
		sql.appendSql("   AND (USU.CODUSU = :CODUSU OR USU.CODUSU IN (SELECT CODUSU FROM TSISUPL WHERE CODUSUSUPL = :CODUSU AND DTINICIO <= :DATHOJE AND (DTFIM IS NULL OR DTFIM >= :DATHOJE)))");
		sql.appendSql("   AND LIM.EVENTO = :EVENTO ");
		// For 'P' limits on most events the limit is a ceiling on PERC, while for events 13, 19
		// and 48 it is a floor.
		sql.appendSql("   AND ((LIM.TIPOEVENTO = 'P' AND LIM.LIMITE >= 0 AND ((LIM.EVENTO NOT IN(13,19,48) AND LIM.LIMITE >= :PERC) OR (LIM.EVENTO IN(13,19,48) AND :PERC >= LIM.LIMITE))) OR ");
		// A negative percentage limit can match only the floor events 13, 19 and 48.
		sql.appendSql(
				"     (LIM.TIPOEVENTO = 'P' AND LIM.LIMITE < 0 AND LIM.EVENTO IN(13,19,48) AND :PERC >= LIM.LIMITE) OR ");
		sql.appendSql(
				"     (LIM.TIPOEVENTO = 'V' AND LIM.LIMITE >= 0 AND LIM.LIMITE >= :LIMITE) OR ");
		// A negative value limit must be strictly below LIMITE. For example, a limit of -10
		// matches a LIMITE of -5 but not a LIMITE of -10.
		sql.appendSql(
				"     (LIM.TIPOEVENTO = 'V' AND LIM.LIMITE <  0 AND LIM.LIMITE <  :LIMITE)) ");

		sql.appendSql("   AND (USU.DTLIMACESSO IS NULL OR USU.DTLIMACESSO >= :DATHOJE)");

		sql.setNamedParameter("CODUSU", codUsu);
		sql.setNamedParameter("EVENTO", BigDecimal.valueOf(evento));

		// PERC is zero when vlrTotal is null or its integer part is 0. For example, a total of 0.4
		// has intValue 0, so PERC is zero and porcentagem is never called with that total.
		sql.setNamedParameter("PERC",
				BigDecimalUtil.getValueOrZero(vlrTotal).intValue() == 0 ? BigDecimal.ZERO
						: BigDecimalUtil.porcentagem(valorAtual, vlrTotal, new MathContext(32, RoundingMode.HALF_UP)));

		// Null values count as zero. For example, event 3 with limit 100 and current 130 gives 30,
		// which a 'V' limit of 50 covers; event 13 with limit 100 and current 80 gives 20.
		sql.setNamedParameter("LIMITE",
				evento == 13 || evento == 19 || evento == 48
						? BigDecimalUtil.getValueOrZero(vlrLimite).subtract(BigDecimalUtil.getValueOrZero(valorAtual))
						: BigDecimalUtil.getValueOrZero(valorAtual).subtract(BigDecimalUtil.getValueOrZero(vlrLimite)));

		sql.setNamedParameter("DATHOJE", new Timestamp(TimeUtils.getToday()));

		ResultSet rs = sql.executeQuery();
		return rs.next();
	}

	/**
	 * Insere uma nova liberacao no banco de dados.
	 * 
	 * @throws Exception
	 */
	public static void inserirLiberacao(DadosLiberacao dadosLib, EntityFacade dwfFacade, JdbcWrapper jdbcWrapper)
			throws Exception {
		// TABELA is always TGFFIN, and SEQUENCIA and VLRLIMITE are always zero, whatever the
		// DadosLiberacao holds.
		DynamicVO liberacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LiberacaoLimite");
		liberacaoVO.setProperty("NUCHAVE", dadosLib.getChave());
		liberacaoVO.setProperty("SEQUENCIA", BigDecimalUtil.ZERO_VALUE);
		liberacaoVO.setProperty("TABELA", "TGFFIN");
		liberacaoVO.setProperty("EVENTO", dadosLib.getTipoEvento());
		liberacaoVO.setProperty("CODUSUSOLICIT", dadosLib.getCodUsuSol());
		liberacaoVO.setProperty("CODUSULIB", dadosLib.getCodUsuLib());
		liberacaoVO.setProperty("OBSLIB", dadosLib.getObsLib());
		liberacaoVO.setProperty("VLRATUAL", dadosLib.getValorAtual());
		liberacaoVO.setProperty("VLRLIBERADO", dadosLib.getValorLiberado());
		liberacaoVO.setProperty("VLRLIMITE", BigDecimalUtil.ZERO_VALUE);
		// Request and release times are both set to now, from two separate clock reads that may
		// differ slightly.
		liberacaoVO.setProperty("DHSOLICIT", new Timestamp(System.currentTimeMillis()));
		liberacaoVO.setProperty("DHLIB", new Timestamp(System.currentTimeMillis()));
		dwfFacade.createEntity("LiberacaoLimite", (EntityVO) liberacaoVO);
	}
	// Quando a nota nao esta sendo confirmada nem aprovada, remove as liberacoes
	// do evento 44 (liberacao exigida pela TOP) ligadas a ela

	public static void verificarLiberacaoEvento44(DynamicVO cabVO) throws Exception
	{
	// Each flag is false when unset. If any flag is true, the method does nothing.
	boolean confirmando =JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
	boolean aprovando =JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE);
	boolean confirmacaoMeldaria=JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmacao.Meldaria", Boolean.FALSE);
	if (!(confirmando||aprovando||confirmacaoMeldaria)) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			// Opens its own session and connection, and the finally block closes both even when
			// the find or a remove throws.
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			List<Object> parameters = new ArrayList<Object>();

			parameters.add(cabVO.asBigDecimal("NUNOTA"));
			parameters.add("TGFCAB");
			// The finder matches table TGFCAB, so the TGFFIN releases written by inserirLiberacao
			// are not touched.
			parameters.add(Integer.valueOf(44));

			FinderWrapper finderWrapper = new FinderWrapper("LiberacaoLimite",
					"this.NUCHAVE = ? AND this.TABELA = ? AND this.EVENTO = ?", parameters.toArray());

			Collection<PersistentLocalEntity> liberacoesEntity = dwfFacade.findByDynamicFinder(finderWrapper);

			// Remove todas as liberacoes do evento 44 encontradas para a nota
			for (PersistentLocalEntity liberacaoEntity : liberacoesEntity) {
				liberacaoEntity.remove();
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		
	}
	}

	/**
	 * Mutable holder read by inserirLiberacao, where chave becomes NUCHAVE and tipoEvento becomes
	 * EVENTO. No setter checks its input, so null values pass straight through to the entity.
	 */
	public static class DadosLiberacao {

		private BigDecimal codUsuLib;
		private BigDecimal codUsuSol;
		private BigDecimal tipoEvento;
		private BigDecimal valorAtual;
		private BigDecimal valorLiberado;
		private BigDecimal chave;
		private String obsLib;

		public BigDecimal getCodUsuLib() {
			return codUsuLib;
		}

		public void setCodUsuLib(BigDecimal codUsuLib) {
			this.codUsuLib = codUsuLib;
		}

		public BigDecimal getCodUsuSol() {
			return codUsuSol;
		}

		public void setCodUsuSol(BigDecimal codUsuSol) {
			this.codUsuSol = codUsuSol;
		}

		public BigDecimal getTipoEvento() {
			return tipoEvento;
		}

		public void setTipoEvento(BigDecimal tipoEvento) {
			this.tipoEvento = tipoEvento;
		}

		public String getObsLib() {
			return obsLib;
		}

		public void setObsLib(String obs) {
			this.obsLib = obs;
		}

		public BigDecimal getValorAtual() {
			return valorAtual;
		}

		public void setValorAtual(BigDecimal valorAtual) {
			this.valorAtual = valorAtual;
		}

		public BigDecimal getValorLiberado() {
			return valorLiberado;
		}

		public void setValorLiberado(BigDecimal valorLiberado) {
			this.valorLiberado = valorLiberado;
		}

		public BigDecimal getChave() {
			return chave;
		}

		public void setChave(BigDecimal chave) {
			this.chave = chave;
		}
	}
}
