package br.com.meldaria.modelcore.comercial.eventos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.comercial.LimiteCreditoHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * 
 * Essa classe trata do Limite de Crédito.
 *
 */
public class EventoLimiteCredito extends Evento {
	/**
	 * Event code handed to the base class; the monthly check uses 15, so the two keep separate
	 * requests and releases.
	 */
	private static final int EVENTO = 3;
	private LimiteCreditoHelpper helpper;
	private BigDecimal diasToleranciaAtraso = null;
	
	/**
	 * Construtor
	 * @param chave nunota do cabeçalho
	 * @throws Exception
	 */
	public EventoLimiteCredito(BigDecimal chave) throws Exception {
		super(chave, "TGFCAB", BigDecimalUtil.valueOf(EVENTO));
		helpper = new LimiteCreditoHelpper();
		// Read once per instance. validarLiberacaoLimiteCredito calls intValue() on it, so the
		// parameter must resolve to a number.
		diasToleranciaAtraso = (BigDecimal) MGECoreParameter.getParameter("com.dias.tolerancia.atraso.credito");

	}
	
	/**
	 * Obter o valor total negociado conforme o tipo de validação do limite de crédito
	 * @param notaVO
	 * @return
	 * @throws Exception
	 */
	private double getValorTotalNegociado(CabecalhoNotaVO notaVO) throws Exception {
		// Type 2 counts only titles negotiated in the same calendar month as the note's DTNEG. Any
		// other type counts every open title.
		if (helpper.tipoValidacaoLimiteCredito == 2) {
			return getLimiteNegociadoMensal(notaVO.getCODPARC(),
					notaVO.getNUNOTA(), new Timestamp(TimeUtils.getMonthStart(notaVO.getDTNEG().getTime())),
					new Timestamp(TimeUtils.getMonthEnd(notaVO.getDTNEG().getTime())));
		} else {
			return getLimiteNegociado(notaVO.getCODPARC(), notaVO.getNUNOTA());
		}
	}
	
	/**
	 * Valida o limite de crédito do parceiro da nota.
	 * @throws EventoLimiteException
	 * @throws Exception 
	 */
	public void validarLimiteCredito(CabecalhoNotaVO notaVO) throws EventoLimiteException, Exception {
		double limite = 0;
		double limiteUtilizado = 0;
		boolean podeApagar = true;
		boolean liberado = false;
		Evento.ParamLimite params = null;

		ParceiroVO parcVO = null;

		/**
		 * Validamos se devemos considerar limite de crédito
		 */
		if (notaVO.getCODPARC().intValue() == 0)
			throw new IllegalArgumentException("Não existe Limite de Crédito para o parceiro zero.");

		parcVO = helpper.carregarParceiroVO(notaVO.getCODPARC());
		// A limit of 0 means the partner is not checked. The method returns before any request is
		// inserted or deleted.
		limite = helpper.getLimiteCredito(parcVO, 0).doubleValue();

		if (limite == 0)
			return;

		/**
		 * Total negociado mais a nota em pauta
		 */
		limiteUtilizado = getValorTotalNegociado(notaVO) + notaVO.getVLRNOTA().doubleValue();

		// The queries leave out this note's own titles, so its value is added once here. Example:
		// 8,000 open plus a 3,000 note is 11,000, which exceeds a 10,000 limit.
		if (limiteUtilizado > limite) {
			podeApagar = false;
			params = new Evento.ParamLimite(limiteUtilizado, limite, 0, null);

			// Only one request is kept per key, so repeated saves reuse the first one.
			if (temSolicitacao() == false) {
				inserirSolicitacao(params);
			}

			// Without a release the note stops here, and the request stays because the delete
			// below is skipped.
			if (temLiberacao() == false) {
				throw new EventoLimiteException("Aguardando liberação de limites.");
			}

			// Há uma liberação que deve ser avaliada
			liberado = validarLiberacaoLimiteCredito(params);

			// The tolerance path raises vlrLimite to vlrAtual, so this test fails and the note
			// passes. Otherwise the base rule has the final say.
			if (params.getVlrAtual() > params.getVlrLimite()) {
				if (liberado) {
					throw new EventoLimiteException(
							"Venda acima do permitido na liberação do Limite Crédito.");
				} else {
					throw new EventoLimiteException("Limite Crédito: " + limite + "\nFinanceiro pendente mais esta nota: " + (limiteUtilizado));
				}
			}
		}

		// Reached only when the total fits the limit. Any request left by an earlier attempt is
		// removed.
		if (podeApagar) {
			apagarSolicitacao();
		}
	}

	/**
	 * Obter o Limite Negociado para um determinado Parceiro
	 * 
	 * @param codParc
	 * @param nuNota
	 * @return limite negociado
	 * @throws Exception
	 */
	private double getLimiteNegociado(BigDecimal codParc, BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		double result = 0;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Sums open receivables. A title settled after now still counts as open.
			StringBuffer buf = new StringBuffer("SELECT SUM(F.VLRDESDOB) AS DEBITO ");
			buf.append("FROM TGFFIN F ");
			buf.append("WHERE (F.DHBAIXA IS NULL OR F.DHBAIXA > ? ) ");
			buf.append("AND F.PROVISAO <> ? ");
			buf.append("AND F.RECDESP = 1 ");
			// NUNOTA <> ? alone would drop titles with a null NUNOTA, since a comparison with null
			// is never true.
			buf.append("AND (F.NUNOTA <> ? OR F.NUNOTA IS NULL) ");
			buf.append("AND NOT EXISTS (SELECT 1 FROM TGFCAB C, TGFTPV T ");
			buf.append("WHERE C.NUNOTA = F.NUNOTA ");
			buf.append("AND C.CODTIPVENDA = T.CODTIPVENDA ");
			buf.append("AND C.DHTIPVENDA = T.DHALTER ");
			buf.append("AND T.SUBTIPOVENDA = 7) ");
			buf.append("AND (F.PROVISAO = 'N' OR F.DHBAIXA IS NULL) ");
			// Matrix mode adds a second placeholder. The bindings below must follow the same
			// branch.
			if (helpper.limiteCreditoPorMatriz)
				buf.append("AND F.CODPARC IN (SELECT DISTINCT CODPARC FROM TGFPAR WHERE CODPARCMATRIZ = ? OR CODPARC = ? )");
			else
				buf.append("AND F.CODPARC = ?");

			String provisao;
			// With type 4, '*' is bound instead of 'S', so titles marked 'S' pass the PROVISAO <>
			// ? clause. The later clause still keeps them only while unpaid.
			if (helpper.tipoValidacaoLimiteCredito == 4)
				provisao = "*";
			else
				provisao = "S";

			Timestamp dtHoje = new Timestamp(System.currentTimeMillis());

			PreparedStatement psLimNegMensal = jdbc.getPreparedStatement(buf.toString());
			psLimNegMensal.setTimestamp(1, dtHoje);
			psLimNegMensal.setString(2, provisao);
			psLimNegMensal.setBigDecimal(3, nuNota);
			psLimNegMensal.setBigDecimal(4, codParc);
			if (helpper.limiteCreditoPorMatriz)
				psLimNegMensal.setBigDecimal(5, codParc);

			ResultSet rs = psLimNegMensal.executeQuery();

			if (rs.next()) {
				// SUM sem registros retorna nulo
				BigDecimal debito = rs.getBigDecimal("DEBITO");
				if (debito != null)
					result = debito.doubleValue();
			}
		} finally {
			// The session is closed even when the query throws.
			if (jdbc != null)
				jdbc.closeSession();
		}

		return result;
	}

	/**
	 * Obtém o limite mensal de crédito negociado em determinado período.
	 * @param codParc				código do parceiro.
	 * @param nuNota				número do cabeçalho (exceto nota).
	 * @param dataIni				data inicial do período.
	 * @param dataFim				data final do período.
	 * @return limite negociado
	 * @throws Exception
	 */
	private double getLimiteNegociadoMensal(BigDecimal codParc, BigDecimal nuNota, Timestamp dataIni, Timestamp dataFim)
			throws Exception {
		JdbcWrapper jdbc = null;
		double result = 0;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Same filters as getLimiteNegociado, but without the PROVISAO <> ? clause and with a
			// DTNEG range. Every placeholder after the first therefore moves one index.
			StringBuffer buf = new StringBuffer("SELECT SUM(F.VLRDESDOB) AS DEBITO ");
			buf.append("FROM TGFFIN F ");
			buf.append("WHERE (F.DHBAIXA IS NULL OR F.DHBAIXA > ? ) ");
			buf.append("AND F.RECDESP = 1 ");
			buf.append("AND F.DTNEG BETWEEN ? AND ? ");
			buf.append("AND (F.NUNOTA <> ? OR F.NUNOTA IS NULL) ");
			buf.append("AND NOT EXISTS (SELECT 1 FROM TGFCAB C, TGFTPV T ");
			buf.append("WHERE C.NUNOTA = F.NUNOTA ");
			buf.append("AND C.CODTIPVENDA = T.CODTIPVENDA ");
			buf.append("AND C.DHTIPVENDA = T.DHALTER ");
			buf.append("AND T.SUBTIPOVENDA = 7) ");
			buf.append("AND (F.PROVISAO = 'N' OR F.DHBAIXA IS NULL) ");
			if (helpper.limiteCreditoPorMatriz)
				buf.append("AND F.CODPARC IN (SELECT DISTINCT CODPARC FROM TGFPAR WHERE CODPARCMATRIZ = ? OR CODPARC = ? )");
			else
				buf.append("AND F.CODPARC = ?");

			PreparedStatement psLimNegMensal = jdbc.getPreparedStatement(buf.toString());

			Timestamp dtHoje = new Timestamp(System.currentTimeMillis());

			psLimNegMensal.setTimestamp(1, dtHoje);
			psLimNegMensal.setTimestamp(2, dataIni);
			psLimNegMensal.setTimestamp(3, dataFim);
			psLimNegMensal.setBigDecimal(4, nuNota);
			psLimNegMensal.setBigDecimal(5, codParc);
			if (helpper.limiteCreditoPorMatriz)
				psLimNegMensal.setBigDecimal(6, codParc);

			ResultSet rs = psLimNegMensal.executeQuery();

			if (rs.next()) {
				// SUM sem registros retorna nulo
				BigDecimal debito = rs.getBigDecimal("DEBITO");
				if (debito != null)
					result = debito.doubleValue();
			}
		} finally {
			if (jdbc != null)
				jdbc.closeSession();
		}

		return result;
	}
	
	/**
	 * Método privado que decide sobre o aceite ou rejeição de uma liberação gerencial para limite de crédito
	 * @param params Objeto para uso interno com propriedades sobre a liberação
	 * @return true or false de acordo com o que foi analisado 
	 * @throws EventoLimiteException
	 * @throws Exception 
	 */
	private boolean validarLiberacaoLimiteCredito(ParamLimite params) throws EventoLimiteException, Exception {
		boolean liberado = false;

		// A rejected request blocks the note even inside the tolerance window.
		if (solicitacaoReprovada()) {
			throw new EventoLimiteException("Solicitação de liberação reprovada.");
		}

		// Example: a release at day 10 with 3 tolerance days is accepted until day 13, whatever
		// the amount.
		if (diasToleranciaAtraso.intValue() > 0 && temLiberacao()) {
			// soma os dias de tolerância à data da liberação
			Timestamp dtTolerancia = new Timestamp(TimeUtils.add(liberacaoVO.getDHLIB().getTime(), diasToleranciaAtraso.intValue(), 5));
			Timestamp dtHoje = new Timestamp(System.currentTimeMillis());
			if (dtTolerancia.compareTo(dtHoje) > 0) {
				liberado = true;
				params.setVlrLimite(params.getVlrAtual());
				return liberado;
			}
		}

		// Outside the tolerance window the base rule decides and may change params.
		liberado = super.validarLiberacao(params);

		return liberado;
	}
}
