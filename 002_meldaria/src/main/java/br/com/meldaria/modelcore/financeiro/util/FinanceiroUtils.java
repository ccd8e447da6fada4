/*
 * Static helpers for financial titles (the Financeiro entity on TGFFIN) and their bank movements.
 * They cover currency quote lookup, reversal of settled titles and their bank or cash movements,
 * approval-limit requests for discounts and forgiven interest or fines, and budget-goal checks.
 * They also derive term and due date, copy apportionment (rateio) rows, and group the titles of
 * paired notes and print their boletos. Most methods get their own EntityFacade and open and close
 * their own JdbcWrapper session; a few take the caller's wrapper and leave it open. ajustarEstorno
 * expects title VOs that still hold their settled values, which is what estornoFinanceirosPorNubco
 * returns. Several steps read or write JapeSession properties.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.dwfdata.listeners.tgf.FinanceiroListener;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.FinderException;

/**
 * Has no instance state: every method is static, and the nested classes only carry results back to
 * callers.
 */
public class FinanceiroUtils
{

	/**
	 * Uses 64 significant digits with HALF_UP. validarDesconto divides with it, so a
	 * non-terminating quotient such as 10/3 is rounded instead of throwing.
	 */
	private static final MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);

	public final static BigDecimal TOP_NAO_ATUALIZA_FINANCEIRO = BigDecimal.ZERO;

	/**
	 * Integer codes compared with the parameters procedimento.com.moeda and
	 * procedimento.com.moeda.inexistente in getCotacaoMoeda. The outer codes choose the date the
	 * quote is looked up for.
	 */
	interface ProcedimentoMoeda
	{
		/**
		 * Codes that choose what getCotacaoMoeda returns when no quote exists on the chosen date.
		 */
		public interface Inexistente
		{

			public final static int VALOR_ANTERIOR        = 0 ;
			public final static int PROXIMO_VALOR         = 1 ;
			public final static int MEDIA_ANTERIOR_COM_PROXIMO = 2 ;
			public final static int VALOR_1           = 3 ;

		}

		/**
		 * Codes 0 and 1 both make getCotacaoMoeda use the date it was given, because it tests
		 * procMoe < 2. The other codes start from today's date.
		 */
		public final static int DATA_NEGOCIACAO  = 0 ;
		public final static int DATA_VENCIMENTO  = 1 ;
		public final static int DATA_SERVIDOR    = 2 ;
		public final static int ULTIMO_DIA_MES_SERVIDOR = 3 ;
		public final static int PRIMEIRO_DIA_MES_SERVIDOR = 4 ;

	}

	/**
	 * Returns COTACAO from TSICOT for one currency on one day, or zero when neither the exact day
	 * nor the configured fallback finds a row. One parameter chooses the day and another chooses
	 * the fallback. The wrapper session is closed in the finally block on every exit.
	 */
	public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp dataNeg) throws Exception
	{
		BigDecimal result = BigDecimalUtil.ZERO_VALUE;

		JdbcWrapper jdbc = null;

		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			int procMoe = ((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda")).intValue();
			int procMoeInex = ((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda.inexistente")).intValue();

			Timestamp dataMoeda = null;

			// A null dataNeg goes to the server-date branch even when the parameter asks for the
			// given date. clearTime drops the time part so the value can equal DTMOV exactly.
			if (procMoe < 2 && dataNeg != null)
			{
				dataMoeda = new Timestamp(TimeUtils.clearTime(dataNeg.getTime()));
			}
			else
			{
				// DATA_SERVIDOR keeps today's date. Codes 3 and 4 move it to the last or first day
				// of the current month.
				dataMoeda = new Timestamp(TimeUtils.getToday());

				if (procMoe == ProcedimentoMoeda.PRIMEIRO_DIA_MES_SERVIDOR)
				{
					dataMoeda = new Timestamp(TimeUtils.getMonthStart(dataMoeda.getTime()));
				}
				else if (procMoe == ProcedimentoMoeda.ULTIMO_DIA_MES_SERVIDOR)
				{
					dataMoeda = new Timestamp(TimeUtils.getMonthEnd(dataMoeda.getTime()));
				}
			}

			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT COTACAO");
			buf.append(" FROM TSICOT");
			buf.append(" WHERE CODMOEDA = ?");
			buf.append(" AND DTMOV = ?");

			sql.addParameter(codMoeda);
			sql.addParameter(dataMoeda);

			ResultSet rset = sql.executeQuery(buf);

			// An exact match on the day wins. The fallback queries below run only when that day
			// has no row.
			if (rset.next())
			{
				result = rset.getBigDecimal(1);
			}
			else
			{
				// Quote on the latest earlier date that has one for this currency; the inner MAX
				// picks that date.
				StringBuffer bufAnt = new StringBuffer();
				bufAnt.append(" SELECT COTACAO");
				bufAnt.append(" FROM TSICOT C1");
				bufAnt.append(" WHERE CODMOEDA = ?");
				bufAnt.append(" AND DTMOV =");
				bufAnt.append("  (SELECT MAX(C2.DTMOV) FROM TSICOT C2");
				bufAnt.append("   WHERE C2.CODMOEDA = ?");
				bufAnt.append("   AND C2.DTMOV < ?)");

				// Quote on the earliest later date that has one for this currency; the inner MIN
				// picks that date.
				StringBuffer bufProx = new StringBuffer();
				bufProx.append(" SELECT COTACAO");
				bufProx.append(" FROM TSICOT C1");
				bufProx.append(" WHERE CODMOEDA = ?");
				bufProx.append(" AND DTMOV =");
				bufProx.append(" (SELECT MIN(C2.DTMOV) FROM TSICOT C2");
				bufProx.append(" WHERE C2.CODMOEDA = ?");
				bufProx.append(" AND C2.DTMOV > ?)");

				switch (procMoeInex)
				{
					// Both neighbour queries bind the same three parameters in the same order
					// (currency, currency, date), so one parameter list serves both. Example:
					// previous 5.10 and next 5.30 give 5.20. If only one side exists, the other
					// stays 0 and the one found is returned alone; if neither exists, the result
					// is zero. The average goes through double, so binary rounding can show.
					case ProcedimentoMoeda.Inexistente.MEDIA_ANTERIOR_COM_PROXIMO :

						sql.cleanParameters();
						sql.addParameter(codMoeda);
						sql.addParameter(codMoeda);
						sql.addParameter(dataMoeda);
						rset = sql.executeQuery(bufAnt);

						double cotacaoAnt = 0;

						if (rset.next())
							cotacaoAnt = rset.getDouble(1);

						rset = sql.executeQuery(bufProx);

						double cotacaoProx = 0;

						if (rset.next())
							cotacaoProx = rset.getDouble(1);

						if (cotacaoAnt == 0)
							result = BigDecimalUtil.valueOf(cotacaoProx);
						else if (cotacaoProx == 0)
							result = BigDecimalUtil.valueOf(cotacaoAnt);
						else
							result = BigDecimalUtil.valueOf((cotacaoAnt + cotacaoProx) / 2);

						break;

					case ProcedimentoMoeda.Inexistente.PROXIMO_VALOR:
						sql.cleanParameters();
						sql.addParameter(codMoeda);
						sql.addParameter(codMoeda);
						sql.addParameter(dataMoeda);
						rset = sql.executeQuery(bufProx);

						// A null COTACAO in the found row becomes zero.
						if (rset.next())
							result = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));

						break;

					case ProcedimentoMoeda.Inexistente.VALOR_ANTERIOR:
						sql.cleanParameters();
						sql.addParameter(codMoeda);
						sql.addParameter(codMoeda);
						sql.addParameter(dataMoeda);
						rset = sql.executeQuery(bufAnt);

						if (rset.next())
							result = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));

						break;

					// Any other code leaves result at its zero default.
					default :

				}
			}
		}
		finally
		{
			if (jdbc != null)
			{
				jdbc.closeSession();
			}
		}

		return result;

	}

	/**
	 * Result holder for verificaAntecipacao: acerto holds NUACERTO, and nuorig holds NUFINORIG, or
	 * zero when that is null.
	 */
	public static class Acerto
	{
		public BigDecimal nuorig;
		public BigDecimal acerto;
	}

	/**
	 * Draws the next number of the RENEG sequence for TGFFIN.NURENEG through TgfNumKeyGen.
	 * setUseTxLock(true) asks the generator for a transaction lock while it draws. vo is passed in
	 * the event as the entity being keyed, and the DAO's own wrapper session is closed afterwards.
	 */
	public static BigDecimal getProximoNumeroMovimentoFinanceiro(DynamicVO vo) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			EntityDAO finDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro");
			jdbc = finDAO.buildJdbcWrapper();
			TgfNumKeyGen renegKeyGen = new TgfNumKeyGen("RENEG",
					"TGFFIN", "NURENEG", "RENEG");
			renegKeyGen.setUseTxLock(true);
			return (BigDecimal) renegKeyGen.generateKey(new KeyGenerateEvent(
					finDAO, jdbc, (EntityVO) vo));
		}
		finally
		{
			if (jdbc != null)
			{
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Searches AcertoFrete for rows of this title with TIPACERTO 'N' and returns the first one
	 * found, or null when none match. With several matches, which one comes first depends on the
	 * finder's order.
	 */
	public static Acerto verificaAntecipacao(final BigDecimal nufin, final EntityFacade dwfEntityFacade) throws Exception
	{
		Acerto acerto = null;

		FinderWrapper finder = new FinderWrapper("AcertoFrete", null, "this.NUFIN = ? AND this.TIPACERTO = 'N'", new Object[]{ nufin });
		Collection acertos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		if (!acertos.isEmpty())
		{
			acerto = new Acerto();
			final DynamicVO acertoVO = (DynamicVO)acertos.iterator().next();
			acerto.acerto = acertoVO.asBigDecimal("NUACERTO");
			acerto.nuorig = acertoVO.asBigDecimalOrZero("NUFINORIG");
		}
		return acerto;
	}

	/**
	 * Reversal that acts only on cash-register accounts (CLASSE 'Z'). For any other account the
	 * movement is left as it is and false is returned.
	 */
	public static boolean ajustarEstornoCredACompensar(final BigDecimal nuBco, final EntityFacade dwfEntityFacade, final Collection copyEstornos) throws Exception
	{
		return ajustarEstorno(nuBco, dwfEntityFacade, copyEstornos, true);
	}

	/**
	 * Full reversal: a cash-register movement is offset, and any other bank movement is deleted.
	 * The boolean result is dropped.
	 */
	public static void ajustarEstorno(final BigDecimal nuBco, final EntityFacade dwfEntityFacade, final Collection copyEstornos) throws Exception
	{
		ajustarEstorno(nuBco, dwfEntityFacade, copyEstornos, false);
	}

	/**
	 * Undoes bank movement nuBco. For a cash-register account it creates a mirror movement with
	 * the opposite RECDESP, links it through NUMTRANSF, and writes a cash record for each title in
	 * copyEstornos; only this path returns true. Otherwise, unless apenasCaixa is set, the
	 * movement is stamped with the current user and date, saved, and removed. copyEstornos must
	 * hold title VOs whose NUFIN, RECDESP and VLRBAIXA are still the settled values.
	 */
	private static boolean ajustarEstorno(final BigDecimal nuBco, final EntityFacade dwfEntityFacade, final Collection copyEstornos, final boolean apenasCaixa) throws Exception
	{
		final Timestamp dataHoje = new Timestamp(System.currentTimeMillis());
		JdbcWrapper jdbcWrapper = null;
		boolean ajustouEstorno = false;

		try
		{
			final PersistentLocalEntity movBancarioEntity = dwfEntityFacade.findEntityByPrimaryKey("MovimentoBancario", new Object[]{ nuBco });
			final DynamicVO movimentoBancarioVO = (DynamicVO) movBancarioEntity.getValueObject();
			final DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{ movimentoBancarioVO.asBigDecimal("CODCTABCOINT") });

			// Accounts with CLASSE 'Z' go through the open-register logic. If the user has no
			// usable open register, nothing is changed and false is returned.
			if ("Z".equals(contaVO.asString("CLASSE")))
			{
				final BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
				DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(codUsuLogado);

				// If the user has no open register, or it is on another account, a register opened
				// through an identified point of sale is tried. When one is found, its account is
				// stored in the JapeSession property CONTAPDVIDENTIFICADO.
				if ((caixaVO == null) || ((caixaVO != null) && (movimentoBancarioVO.asInt("CODCTABCOINT") != caixaVO.asBigDecimal("CODCTABCOINT").intValue())))
				{
					DynamicVO caixaVOPdv = CaixaHelper.getVOCaixaAbertoPdvIdentificado(AuthenticationInfo.getCurrent().getUserID());
					if (caixaVOPdv != null)
					{
						caixaVO = caixaVOPdv;
						JapeSession.putProperty("CONTAPDVIDENTIFICADO", caixaVO.asBigDecimal("CODCTABCOINT"));
					}
				}

				if (caixaVO != null)
				{
					BigDecimal codConta = contaVO.asBigDecimalOrZero("CODCTABCOINT");

					// The register must be on the movement's own account. A register on another
					// account stops with CORE_E02190 before anything is written.
					if (caixaVO.asInt("CODCTABCOINT") != codConta.intValue())
					{
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02190", new Exception("A movimentação bancária não é da conta do caixa que está aberto!"));
					}

					CaixaHelper.validarContaBancaria(codConta, codUsuLogado);

					// The new movement copies the original's fields, with these changes: it is
					// dated today, stamped with the current user, points back to nuBco through
					// NUMTRANSF, and has RECDESP negated (1 becomes -1), so it runs in the
					// opposite direction.
					final DynamicVO movBancarioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
					final Timestamp dtHoje = new Timestamp(System.currentTimeMillis());

					movBancarioVO.setProperty("CODLANC", movimentoBancarioVO.asBigDecimal("CODLANC"));
					movBancarioVO.setProperty("DTLANC", dtHoje);
					movBancarioVO.setProperty("CODTIPOPER", movimentoBancarioVO.asBigDecimal("CODTIPOPER"));
					movBancarioVO.setProperty("DHTIPOPER", movimentoBancarioVO.asTimestamp("DHTIPOPER"));
					movBancarioVO.setProperty("DTCONTAB", movimentoBancarioVO.asTimestamp("DTCONTAB"));
					movBancarioVO.setProperty("HISTORICO", movimentoBancarioVO.asString("HISTORICO"));
					movBancarioVO.setProperty("CODCTABCOINT", codConta);
					movBancarioVO.setProperty("VLRLANC", movimentoBancarioVO.asBigDecimal("VLRLANC"));
					movBancarioVO.setProperty("TALAO", movimentoBancarioVO.asBigDecimal("TALAO"));
					movBancarioVO.setProperty("PREDATA", movimentoBancarioVO.asTimestamp("PREDATA"));
					movBancarioVO.setProperty("CONCILIADO", movimentoBancarioVO.asString("CONCILIADO"));
					movBancarioVO.setProperty("DHCONCILIACAO", movimentoBancarioVO.asTimestamp("DHCONCILIACAO"));
					movBancarioVO.setProperty("ORIGMOV", movimentoBancarioVO.asString("ORIGMOV"));
					movBancarioVO.setProperty("NUMTRANSF", nuBco);
					movBancarioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
					movBancarioVO.setProperty("DTALTER", movimentoBancarioVO.asTimestamp("DTALTER"));
					movBancarioVO.setProperty("DTINCLUSAO", dtHoje);
					movBancarioVO.setProperty("NUMDOC", movimentoBancarioVO.asBigDecimal("NUMDOC"));
					movBancarioVO.setProperty("RECDESP", movimentoBancarioVO.asBigDecimal("RECDESP").negate());

					final PersistentLocalEntity newMovimentacaoBancaria = dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO) movBancarioVO);

					// Each title gets a cash record tied to the new movement's NUBCO, with its
					// RECDESP negated, origin 'F' and its VLRBAIXA. The NUBCO is read from the
					// created entity, so this loop must run after createEntity.
					Iterator ite = copyEstornos.iterator();
					while (ite.hasNext())
					{
						DynamicVO financeiroVO = (DynamicVO) ite.next();
						CaixaHelper.gravarMovimentoCaixa(financeiroVO.asBigDecimal("NUFIN"),
								financeiroVO.asBigDecimal("RECDESP").negate(),
								((DynamicVO) newMovimentacaoBancaria.getValueObject()).asBigDecimal("NUBCO"),
								"F",
								financeiroVO.asBigDecimal("VLRBAIXA"),
								codUsuLogado);
					}

					// The original movement also gets NUMTRANSF = nuBco, its own number, and is
					// saved. Both the original and the offset then carry the same link value.
					movimentoBancarioVO.setProperty("NUMTRANSF", nuBco);
					movBancarioEntity.setValueObject((EntityVO) movimentoBancarioVO);

					ajustouEstorno = true;
				}
			}
			else if (!apenasCaixa)
			{
				// Stamping and saving happen before the removal, so the current user and date are
				// written to the row before it is deleted.
				movimentoBancarioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				movimentoBancarioVO.setProperty("DTALTER", dataHoje);
				movBancarioEntity.setValueObject((EntityVO) movimentoBancarioVO);

				final DynamicVO contaBancariaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { movimentoBancarioVO.getProperty("CODCTABCOINT") });

				// Linked SaldoMoeda rows (NUBCODESP = nuBco) are deleted only for expense
				// movements (RECDESP -1) on an account whose CODMOEDA is not 0.
				if (contaBancariaVO.asInt("CODMOEDA") != 0 && (movimentoBancarioVO.asInt("RECDESP") == -1)) {
					dwfEntityFacade.removeByCriteria(new FinderWrapper("SaldoMoeda", "this.NUBCODESP  = ?", new Object[] { nuBco }));
				}

				movBancarioEntity.remove();
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return ajustouEstorno;
	}

	/**
	 * Rejects a settlement date outside a window around today. The lower limit is today moved back
	 * by dias.retroacao; the upper limit is today moved forward by dias.futuros. Both counts are
	 * read per user and applied with the same TimeUtils unit constant. The comparison uses full
	 * timestamps, so the time of day on dtLanc counts. The lower bound is checked first, and each
	 * error shows its limit as dd/MM/yyyy.
	 */
	public static void validaBaixaNoPeriodoPermitido(Timestamp dtLanc, int codUsu) throws Exception
	{

		BigDecimal diasRetroacao = (BigDecimal) MGEFinParameter.getParameter("dias.retroacao", codUsu);
		BigDecimal diasFuturos = (BigDecimal) MGEFinParameter.getParameter("dias.futuros", codUsu);
		Timestamp dtLimRetroacao = new Timestamp(TimeUtils.add(TimeUtils.getToday(), diasRetroacao.intValue() * -1, 6));

		if (dtLanc.getTime() < dtLimRetroacao.getTime())
		{
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02191", new MGEModelException(getMensagemDataForaPeriodoPermitido(dtFormat.format(dtLimRetroacao))));
		}

		Timestamp dtLimFuturo = new Timestamp(TimeUtils.add(TimeUtils.getToday(), diasFuturos.intValue(), 6));

		if (dtLanc.getTime() > dtLimFuturo.getTime())
		{

			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02192", new MGEModelException(
					"Data da baixa fora do período permitido. A data limite para lançamentos futuros é " + dtFormat.format(dtLimFuturo) + "."));
		}

	}

	/**
	 * Builds the multi-line retroaction error. It points the user to the user-level setting and to
	 * the general preference DIASRETROACAO.
	 */
	private static String getMensagemDataForaPeriodoPermitido(String dtLimRetroacao)
	{
		StringBuffer msgErro = new StringBuffer();

		msgErro.append(String.format(
				"Data da baixa fora do período permitido. A data limite para retroação é %s, conforme definido no parâmetro DIASRETROACAO. Verifique:\n\n", dtLimRetroacao));
		msgErro.append("- Cadastro do Usuário: 'Dias para retroação da baixa' (Outras opções > Configurações do Usuário); ou\n");
		msgErro.append("- Parâmetro Geral: 'Dias para retroação da baixa' (Preferência: DIASRETROACAO)");

		return msgErro.toString();
	}

	/**
	 * Checks a set of titles before renegotiation. INSS, ISS and IRF amounts are summed separately
	 * for income (RECDESP 1) and expense (RECDESP -1), and each is split by its retained flag ('S'
	 * or anything else). Mixing income and expense is refused when any of the twelve totals is
	 * non-zero. On one side, a tax may not appear both retained and not retained. Titles with any
	 * other RECDESP are ignored.
	 */
	public static void validaReceitaDespesasOrig(Collection vos) throws Exception
	{
		double totInssRetidoReceita = 0;
		double totIssRetidoReceita = 0;
		double totIrfRetidoReceita = 0;
		double totInssReceita = 0;
		double totIssReceita = 0;
		double totIrfReceita = 0;

		double totInssRetidoDespesa = 0;
		double totIssRetidoDespesa = 0;
		double totIrfRetidoDespesa = 0;
		double totInssDespesa = 0;
		double totIssDespesa = 0;
		double totIrfDespesa = 0;

		boolean temReceita = false;
		boolean temDespesa = false;

		Iterator ite = vos.iterator();
		while (ite.hasNext())
		{
			DynamicVO vo = (DynamicVO) ite.next();

			if (vo.asInt("RECDESP") == 1)
				temReceita = true;
			if (vo.asInt("RECDESP") == -1)
				temDespesa = true;

			if (vo.asInt("RECDESP") == 1)
			{
				if ("S".equals(vo.asString("INSSRETIDO")))
					totInssRetidoReceita += vo.asDouble("VLRINSS");
				else
					totInssReceita += vo.asDouble("VLRINSS");

				if ("S".equals(vo.asString("ISSRETIDO")))
					totIssRetidoReceita += vo.asDouble("VLRISS");
				else
					totIssReceita += vo.asDouble("VLRISS");

				if ("S".equals(vo.asString("IRFRETIDO")))
					totIrfRetidoReceita += vo.asDouble("VLRIRF");
				else
					totIrfReceita += vo.asDouble("VLRIRF");
			}

			if (vo.asInt("RECDESP") == -1)
			{
				if ("S".equals(vo.asString("INSSRETIDO")))
					totInssRetidoDespesa += vo.asDouble("VLRINSS");
				else
					totInssDespesa += vo.asDouble("VLRINSS");

				if ("S".equals(vo.asString("ISSRETIDO")))
					totIssRetidoDespesa += vo.asDouble("VLRISS");
				else
					totIssDespesa += vo.asDouble("VLRISS");

				if ("S".equals(vo.asString("IRFRETIDO")))
					totIrfRetidoDespesa += vo.asDouble("VLRIRF");
				else
					totIrfDespesa += vo.asDouble("VLRIRF");

			}
		}

		// Example: one income title with VLRISS 10 and one expense title with no taxes still fail
		// here, because totIssReceita is 10.
		if (temReceita && temDespesa)
		{
			if ((totInssReceita != 0) ||
					(totIssReceita != 0) || (totIrfReceita != 0) ||
					(totInssRetidoReceita != 0) || (totIssRetidoReceita != 0) || (totIrfRetidoReceita != 0) ||
					(totInssDespesa != 0) ||
					(totIssDespesa != 0) ||
					(totIrfDespesa != 0) ||
					(totInssRetidoDespesa != 0) ||
					(totIssRetidoDespesa != 0) ||
					(totIrfRetidoDespesa != 0))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02193", new Exception("Sistema não preparado para renegociar receitas e despesas juntas e que tenham INSS ou ISS ou IRF!"));
		}

		// Example: two income titles, one with INSS 30 retained and one with INSS 20 not retained,
		// give totInssRetidoReceita 30 and totInssReceita 20 and fail with CORE_E02194.
		if (temReceita)
		{
			if ((totInssReceita != 0) && (totInssRetidoReceita != 0))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02194", new Exception("Sistema não preparado para renegociar receitas que tenham INSS e INSS Retido!"));
			if ((totIssReceita != 0) && (totIssRetidoReceita != 0))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02195", new Exception("Sistema não preparado para renegociar receitas que tenham ISS e ISS Retido!"));
			if ((totIrfReceita != 0) && (totIrfRetidoReceita != 0))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02196", new Exception("Sistema não preparado para renegociar receitas que tenham IRF e IRF Retido!"));
		}

		if (temDespesa)
		{
			if ((totInssDespesa != 0) && (totInssRetidoDespesa != 0))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02197", new Exception("Sistema não preparado para renegociar despesas que tenham INSS e INSS Retido!"));
			if ((totIssDespesa != 0) && (totIssRetidoDespesa != 0))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02198", new Exception("Sistema não preparado para renegociar despesas que tenham ISS e ISS Retido!"));
			if ((totIrfDespesa != 0) && (totIrfRetidoDespesa != 0))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02199", new Exception("Sistema não preparado para renegociar despesas que tenham IRF e IRF Retido!"));
		}
	}

	/**
	 * Outcome of a limit check. liberacaoSolicitada is set when the request still awaits approval.
	 * msg is set when the request was released at once under the user's own limit. Both stay null
	 * when processing ended without a pending state.
	 */
	public static class Liberacao
	{
		LiberacaoSolicitada liberacaoSolicitada;
		String msg;

		public LiberacaoSolicitada getLiberacaoSolicitada()
		{
			return liberacaoSolicitada;
		}

		public String getMsg()
		{
			return msg;
		}
	}

	/**
	 * Approval check for a discount on an income title (RECDESP 1); other titles return null. The
	 * event, 32 or 29, comes from getTipoEventoDesconto. A zero discount deletes the title's open
	 * requests for that event and returns null. Otherwise the discount is checked against the
	 * user's LimiteLiberacao for the event. Within the limit, a request is inserted already
	 * released by the user. Beyond it, the request goes through LiberacaoAlcadaHelper and is
	 * returned when pending.
	 */
	public static Liberacao validarDesconto(DynamicVO finVO, BigDecimal codUsu) throws Exception
	{
		if (finVO.asInt("RECDESP") != 1)
			return null;

		final BigDecimal nuFin = finVO.asBigDecimal("NUFIN");
		final BigDecimal vlrDesc = finVO.asBigDecimalOrZero("VLRDESC");
		final BigDecimal vlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");

		final int evento = getTipoEventoDesconto(nuFin);

		if (vlrDesc.doubleValue() == 0)
		{
			EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("LiberacaoLimite",
					"NUCHAVE = ? AND TABELA = ? AND EVENTO = ? AND REPROVADO = 'N' AND DHLIB IS NULL",
					new Object[]{ nuFin, "TGFFIN", Integer.valueOf(evento) }));
			return null;
		}

		BigDecimal total = BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorLimite = BigDecimalUtil.ZERO_VALUE;
		final Liberacao lib = new Liberacao();
		String tipoEvento = "V";
		BigDecimal curLimite = BigDecimal.ZERO;

		// A missing limit row is not an error: the type stays 'V' and the limit stays zero, so any
		// positive discount exceeds it.
		try
		{
			final DynamicVO limiteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().
					findEntityByPrimaryKeyAsVO("LimiteLiberacao", new Object[]{ codUsu, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(evento) });
			tipoEvento = limiteVO.asString("TIPOEVENTO");
			curLimite = limiteVO.asBigDecimalOrZero("LIMITE");
		}
		catch (FinderException e)
		{
		}

		// Type 'V' compares absolute amounts; type 'P' compares percentages. Example for 'P':
		// VLRDESC 10 and VLRDESDOB 200 give 10/200 = 0.05, moved two places to 5. A limit of 8
		// gives valorLimite = 200 × 8 / 100 = 16.0000, the amount that limit allows.
		if ("V".equals(tipoEvento))
		{
			total = vlrDesc;
			valorLimite = curLimite;
		}
		else if ("P".equals(tipoEvento))
		{
			final BigDecimal valorDesconto = vlrDesc;
			total = valorDesconto.divide(vlrDesdob, mathContext);
			total = total.movePointRight(2);
			valorLimite = BigDecimalUtil.getRounded(vlrDesdob.multiply(curLimite).movePointLeft(2), 4);
		}

		final LiberacaoSolicitada ls = new LiberacaoSolicitada(nuFin, "TGFFIN", evento, BigDecimalUtil.ZERO_VALUE);

		ls.setLiberador(BigDecimalUtil.ZERO_VALUE);
		ls.setSolicitante(codUsu);
		ls.setDescricao("");
		ls.setCodTipOper(finVO.asBigDecimal("CODTIPOPER"));
		ls.setCodCenCus(finVO.asBigDecimal("CODCENCUS"));

		// curLimite is compared in both types, so for 'P' this is percent against percent. In the
		// example above, 8 ≥ 5 releases the request at once.
		if (curLimite.doubleValue() >= total.doubleValue())
		{
			ls.setVlrLimite(valorLimite);
			ls.setVlrAtual(vlrDesc);
			ls.setVlrLiberado(vlrDesc);
			ls.setVlrTotal(vlrDesdob);
			ls.setLiberador(codUsu);
			LiberacaoAlcadaHelper.inserirSolicitacaoLiberada(ls);
			lib.msg = "Solicitação de desconto já incluída e liberada!";
		}
		else
		{
			ls.setVlrLimite(valorLimite);
			ls.setVlrAtual(vlrDesc);
			ls.setVlrTotal(vlrDesdob);

			LiberacaoAlcadaHelper.processarLiberacao(ls);
			if (ls.isPendente())
			{
				lib.liberacaoSolicitada = ls;
			}
		}
		return lib;
	}

	/**
	 * Returns true when nureneg is non-zero and no TGFFIN row with that renegotiation number
	 * (matched on its absolute value) has RECDESP 0. A null or zero nureneg gives false without a
	 * query.
	 */
	private static boolean getParcial(BigDecimal nureneg) throws Exception
	{
		boolean parcial = false;
		JdbcWrapper jdbc = null;

		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			if (BigDecimalUtil.getValueOrZero(nureneg).intValue() != 0)
			{
				StringBuffer reneg = new StringBuffer("SELECT COUNT(1) AS CONT FROM TGFFIN");
				reneg.append(" WHERE ABS(NURENEG) = ? ");
				reneg.append("AND RECDESP = 0");

				PreparedStatement ps = jdbc.getPreparedStatement(reneg.toString());
				ps.setBigDecimal(1, nureneg);

				ResultSet rs = ps.executeQuery();
				if (rs.next())
				{
					parcial = rs.getInt("CONT") == 0;
				}
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
		return parcial;

	}

	/**
	 * Reverses the settlement of every title whose NUBCO is nuBco. It returns a copy of each title
	 * taken before the reset, so callers still see the settled VLRBAIXA, RECDESP and NUFIN. Each
	 * title then loses its settlement date, value, operation type and bank link. CODEMPBAIXA is
	 * set to CODEMP, the settlement operation date is set to a fixed base date, and the current
	 * user and time are stamped.
	 */
	public static Collection estornoFinanceirosPorNubco(BigDecimal nureneg, BigDecimal nuBco) throws Exception
	{

		// Decided once for all titles. When true, each title's NURENEG is cleared below.
		boolean parcial = getParcial(nureneg);
		FinderWrapper finderEstorno = new FinderWrapper("Financeiro", null, "this.NUBCO = ?", nuBco);
		finderEstorno.setMaxResults(-1);

		Collection estornos = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderEstorno);
		Collection copyEstornos = new ArrayList();

		Timestamp baseDate = new Timestamp(TimeUtils.toDate("01/01/1998 00:00:00"));
		Timestamp agora = new Timestamp(System.currentTimeMillis());

		Iterator ite = estornos.iterator();
		while (ite.hasNext())
		{
			PersistentLocalEntity entity = (PersistentLocalEntity) ite.next();
			FinanceiroVO vo = (FinanceiroVO) (((DynamicVO) entity.getValueObject()).wrapInterface(FinanceiroVO.class));

			// With cheque tracking on, the reversal is recorded while the VO still holds its
			// settled values.
			if(RastreabilidadeChequeUtil.usaRastreabilidadeCheque())
				RastreabilidadeChequeUtil.registrarEstorno(vo);

			DynamicVO copyVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("Financeiro");
			// The copy is taken before any of the resets below.
			ValueObjectManager.getSingleton().copyValueObject(vo, copyVO);

			copyEstornos.add(copyVO);

			if (parcial)
				vo.setNURENEG(null);

			// When zerar.multa.estorno is on, the fine is cleared as well.
			if ((Boolean) MGEFinParameter.getParameter("zerar.multa.estorno"))
				vo.setVLRMULTA(BigDecimalUtil.ZERO_VALUE);

			vo.setCODEMPBAIXA(vo.getCODEMP());
			vo.setDHTIPOPERBAIXA(baseDate);

			// Exchange variation and currency settlement value are cleared unless the boolean core
			// parameter read here is true.
			if (!(Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil"))
			{
				vo.setVLRVARCAMBIAL(BigDecimalUtil.ZERO_VALUE);
				vo.setVLRMOEDABAIXA(BigDecimalUtil.ZERO_VALUE);
			}

			vo.setCODTIPOPERBAIXA(BigDecimalUtil.ZERO_VALUE);
			vo.setDHBAIXA(null);
			vo.setVLRBAIXA(BigDecimalUtil.ZERO_VALUE);
			vo.setCODUSUBAIXA(AuthenticationInfo.getCurrent().getUserID());
			vo.setDTALTER(agora);
			vo.setNUBCO(null);

			entity.setValueObject(vo);
		}

		return copyEstornos;
	}

	/**
	 * Deletes the ImpostoFinanceiro rows of the titles on bank movement nuBco whose tax code is
	 * marked CALCBASEMENSAL 'S' in TGFIMC. Rows are removed one entity at a time.
	 */
	public static void removeImpostosMensais(BigDecimal nuBco) throws Exception
	{
		StringBuffer impMen = new StringBuffer("this.NUFIN IN ( SELECT FIM.NUFIN  FROM TGFFIN FIM WHERE FIM.NUBCO = ? ) AND ");
		impMen.append("this.CODIMP IN ( SELECT IMC.CODIMP FROM TGFIMC IMC WHERE IMC.CALCBASEMENSAL = 'S'  )");

		FinderWrapper finder = new FinderWrapper("ImpostoFinanceiro", null, impMen.toString(), nuBco);
		Collection impostos = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

		Iterator ite = impostos.iterator();
		while (ite.hasNext())
		{
			PersistentLocalEntity entiy = (PersistentLocalEntity) ite.next();
			entiy.remove();
		}
	}

	/**
	 * Same as removeImpostosMensais, but for tax codes marked CALCBASDIA 'S'.
	 */
	public static void removeImpostosDiarios(BigDecimal nuBco) throws Exception
	{
		StringBuffer impMen = new StringBuffer("this.NUFIN IN ( SELECT FIM.NUFIN  FROM TGFFIN FIM WHERE FIM.NUBCO = ? ) AND ");
		impMen.append("this.CODIMP IN ( SELECT IMC.CODIMP FROM TGFIMC IMC WHERE IMC.CALCBASDIA = 'S'  )");

		FinderWrapper finder = new FinderWrapper("ImpostoFinanceiro", null, impMen.toString(), nuBco);
		Collection impostos = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

		Iterator ite = impostos.iterator();
		while (ite.hasNext())
		{
			PersistentLocalEntity entiy = (PersistentLocalEntity) ite.next();
			entiy.remove();
		}
	}

	/**
	 * Approval check for forgiven interest (event 31). The interest total is VLRJURO +
	 * VLRJUROEMBUT + VLRJURONEGOC rounded to two places, with nulls counted as zero. A zero
	 * VLRJUROLIB clears open requests and returns null; a value above the total throws. With
	 * usa.liberacao.perdao.juro.multa off, nothing more is checked. Otherwise the amount is
	 * compared with the user's limit as in validarDesconto. A request processed without a pending
	 * state must release at least the amount requested.
	 */
	public static Liberacao validarPerdaoJuro(DynamicVO finVO, BigDecimal codUsu) throws Exception
	{
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorLimite = BigDecimalUtil.ZERO_VALUE;
		BigDecimal juroTotal = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRJURO")).doubleValue()
				+ BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRJUROEMBUT")).doubleValue() + BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRJURONEGOC")).doubleValue(), 2);
		BigDecimal vlrJuroLib = finVO.asBigDecimalOrZero("VLRJUROLIB");

		// The zero check comes before the parameter check, so open requests are cleared even when
		// the approval flow is off.
		if (vlrJuroLib.doubleValue() == 0)
		{
			removerEventoLiberacao(finVO, BigDecimal.valueOf(31));
			return null;
		}
		else if (vlrJuroLib.doubleValue() > juroTotal.doubleValue())
		{
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02200", new MGEModelException("Valor do Perdão Juro não pode ser maior que o Total dos Juros!"));
		}

		if (!MGECoreParameter.getParameterAsBoolean("usa.liberacao.perdao.juro.multa"))
		{
			return null;
		}

		final Liberacao lib = new Liberacao();
		String tipoEvento = "V";
		BigDecimal curLimite = BigDecimal.ZERO;

		try
		{
			final DynamicVO limiteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().
					findEntityByPrimaryKeyAsVO("LimiteLiberacao", new Object[]{ codUsu, BigDecimalUtil.ZERO_VALUE, new BigDecimal(31) });
			tipoEvento = limiteVO.asString("TIPOEVENTO");
			curLimite = limiteVO.asBigDecimalOrZero("LIMITE");
		}
		catch (FinderException e)
		{
		}

		// Example for 'P': interest 12.50 + 7.50 = 20.00 and 5 forgiven give total 25 percent. A
		// limit of 10 gives valorLimite 2.0000, and since 10 < 25 the request goes to
		// processarLiberacao.
		if ("V".equals(tipoEvento))
		{
			total = vlrJuroLib;
			valorLimite = curLimite;
		}
		else if ("P".equals(tipoEvento))
		{
			total = BigDecimalUtil.getRounded(vlrJuroLib.doubleValue() / juroTotal.doubleValue() * 100, 2);
			valorLimite = BigDecimalUtil.getRounded(juroTotal.doubleValue() * curLimite.doubleValue() / 100, 4);
		}

		final LiberacaoSolicitada ls = new LiberacaoSolicitada(finVO.asBigDecimal("NUFIN"), "TGFFIN", 31, BigDecimalUtil.ZERO_VALUE);
		ls.setLiberador(BigDecimalUtil.ZERO_VALUE);
		ls.setSolicitante(codUsu);
		ls.setDescricao("");
		ls.setCodTipOper(finVO.asBigDecimal("CODTIPOPER"));
		ls.setCodCenCus(finVO.asBigDecimal("CODCENCUS"));

		if (curLimite.doubleValue() >= total.doubleValue())
		{
			ls.setVlrLimite(valorLimite);
			ls.setVlrAtual(vlrJuroLib);
			ls.setVlrLiberado(vlrJuroLib);
			ls.setVlrTotal(juroTotal);
			ls.setLiberador(codUsu);
			LiberacaoAlcadaHelper.inserirSolicitacaoLiberada(ls);
			lib.msg = "Solicitação de Perdão de Juros já incluída e liberada!";
		}
		else
		{
			ls.setVlrLimite(valorLimite);
			ls.setVlrAtual(vlrJuroLib);
			ls.setVlrTotal(juroTotal);

			LiberacaoAlcadaHelper.processarLiberacao(ls);
			// A request not left pending is accepted only if the released value covers the full
			// requested amount. For example, 3 released against 5 requested throws CORE_E02201.
			if (!ls.isPendente())
			{
				if (ls.getVlrLiberado().doubleValue() < ls.getVlrAtual().doubleValue())
				{
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02201", new MGEModelException("Perdão de Juros acima do permitido na liberação!"));
				}
			}
			else
			{
				lib.liberacaoSolicitada = ls;
			}
		}

		return lib;
	}

	/**
	 * Same flow as validarPerdaoJuro, for forgiven fines. The total comes from VLRMULTA,
	 * VLRMULTAEMBUT and VLRMULTANEGOC, and the request and its cleanup use event 30. The limit is
	 * read with the same LimiteLiberacao key as in validarPerdaoJuro.
	 */
	public static Liberacao validarPerdaoMulta(DynamicVO finVO, BigDecimal codUsu) throws Exception
	{
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorLimite = BigDecimalUtil.ZERO_VALUE;
		BigDecimal multaTotal = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRMULTA")).doubleValue()
				+ BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRMULTAEMBUT")).doubleValue() + BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRMULTANEGOC")).doubleValue(), 2);
		BigDecimal multaLib = finVO.asBigDecimalOrZero("VLRMULTALIB");

		if (multaLib.doubleValue() == 0)
		{
			removerEventoLiberacao(finVO, BigDecimal.valueOf(30));
			return null;
		}
		else if (multaLib.doubleValue() > multaTotal.doubleValue())
		{
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02202", new MGEModelException("Valor do Perdão Multa não pode ser maior que o Total das Multas!"));
		}

		if (!MGECoreParameter.getParameterAsBoolean("usa.liberacao.perdao.juro.multa"))
		{
			return null;
		}

		final Liberacao lib = new Liberacao();
		String tipoEvento = "V";
		BigDecimal curLimite = BigDecimal.ZERO;

		try
		{
			final DynamicVO limiteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().
					findEntityByPrimaryKeyAsVO("LimiteLiberacao", new Object[]{ codUsu, BigDecimalUtil.ZERO_VALUE, new BigDecimal(31) });
			tipoEvento = limiteVO.asString("TIPOEVENTO");
			curLimite = limiteVO.asBigDecimalOrZero("LIMITE");
		}
		catch (FinderException e)
		{
		}

		if ("V".equals(tipoEvento))
		{
			total = multaLib;
			valorLimite = curLimite;
		}
		else if ("P".equals(tipoEvento))
		{
			total = BigDecimalUtil.getRounded(multaLib.doubleValue() / multaTotal.doubleValue() * 100, 2);
			valorLimite = BigDecimalUtil.getRounded(multaTotal.doubleValue() * curLimite.doubleValue() / 100, 4);
		}

		final LiberacaoSolicitada ls = new LiberacaoSolicitada(finVO.asBigDecimal("NUFIN"), "TGFFIN", 30, BigDecimalUtil.ZERO_VALUE);
		ls.setLiberador(BigDecimalUtil.ZERO_VALUE);
		ls.setSolicitante(codUsu);
		ls.setDescricao("");
		ls.setCodTipOper(finVO.asBigDecimal("CODTIPOPER"));
		ls.setCodCenCus(finVO.asBigDecimal("CODCENCUS"));

		if (curLimite.doubleValue() >= total.doubleValue())
		{
			ls.setVlrLimite(valorLimite);
			ls.setVlrAtual(multaLib);
			ls.setVlrLiberado(multaLib);
			ls.setVlrTotal(multaTotal);
			ls.setLiberador(codUsu);
			LiberacaoAlcadaHelper.inserirSolicitacaoLiberada(ls);
			lib.msg = "Solicitação de Perdão de Multa já incluída e liberada!";
		}
		else
		{
			ls.setVlrLimite(valorLimite);
			ls.setVlrAtual(multaLib);
			ls.setVlrTotal(multaTotal);

			LiberacaoAlcadaHelper.processarLiberacao(ls);
			if (!ls.isPendente())
			{
				if (ls.getVlrLiberado().doubleValue() < ls.getVlrAtual().doubleValue())
				{
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02203", new MGEModelException("Perdão de multa acima do permitido na liberação!"));
				}
			}
			else
			{
				lib.liberacaoSolicitada = ls;
			}
		}

		return lib;
	}

	/**
	 * Deletes the title's LiberacaoLimite requests for one event that are neither rejected
	 * (REPROVADO 'N') nor released (DHLIB null). Released or rejected requests stay.
	 */
	private static void removerEventoLiberacao(DynamicVO finVO, BigDecimal evento) throws Exception
	{
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		String where = "this.NUCHAVE = ? AND this.TABELA = ? AND this.EVENTO = ? AND this.REPROVADO = 'N' AND this.DHLIB IS NULL";

		List<Object> parameters = new ArrayList<Object>();
		parameters.add(finVO.asBigDecimal("NUFIN"));
		parameters.add("TGFFIN");
		parameters.add(evento);

		FinderWrapper finder = new FinderWrapper("LiberacaoLimite", where, parameters.toArray());
		dwfFacade.removeByCriteria(finder);
	}

	/**
	 * Chooses the discount event: 32 when the income title's partner has a TGFDFP row whose
	 * DTINICIO to DTFIM range covers the title's DTNEG, otherwise 29. Expense titles and unknown
	 * titles also get 29.
	 */
	private static int getTipoEventoDesconto(BigDecimal nuFin) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			final NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(" SELECT FIN.NUFIN");
			nativeSql.appendSql(" FROM TGFFIN FIN, TGFDFP DFP");
			nativeSql.appendSql(" WHERE FIN.NUFIN = :NUFIN");
			nativeSql.appendSql(" AND DFP.CODPARC = FIN.CODPARC");
			nativeSql.appendSql(" AND DFP.DTINICIO <= FIN.DTNEG");
			nativeSql.appendSql(" AND DFP.DTFIM >= FIN.DTNEG");
			nativeSql.appendSql(" AND FIN.RECDESP = 1");
			nativeSql.setNamedParameter("NUFIN", nuFin);
			final ResultSet rs = nativeSql.executeQuery();
			return rs.next() ? 32 : 29;
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Runs the goal validation without changing the title or the client context.
	 */
	public static ResultadoValidacaoMetas validarMetas(DynamicVO finVO) throws Exception
	{
		return validarMetas(finVO, false);

	}

	/**
	 * For expense titles (RECDESP -1) of origin 'F', when goals exist, collects the releases and
	 * messages produced by Metas. With preparaContexto set, it also does the following in order.
	 * It refuses when releases are needed for a settled title with a value. It sends the messages
	 * as a client event, and cancels the service during bank-statement import when releases are
	 * needed. It moves VLRDESDOB into VLRALIBERAR, zeroing VLRDESDOB and VLRVENDOR. Finally it
	 * drops releases whose event is -1.
	 */
	public static ResultadoValidacaoMetas validarMetas(DynamicVO finVO, boolean preparaContexto) throws Exception
	{
		final ResultadoValidacaoMetas result = new ResultadoValidacaoMetas();
		result.liberacoes = new ArrayList();
		result.msgMetas = new ArrayList();

		if ((finVO.asInt("RECDESP") == -1) && "F".equals(finVO.asString("ORIGEM")) && Metas.temMetas())
		{
			final Metas metas = new Metas();
			metas.validarMetasFinanceiro(BigDecimal.ZERO, finVO);
			result.liberacoes.addAll(metas.getLiberacoesSolicitadas());
			result.msgMetas.addAll(metas.getMensagens());

		}

		if (preparaContexto)
		{
			if ((!result.liberacoes.isEmpty()) && (finVO.asDouble("VLRDESDOB") != 0) && (finVO.getProperty("DHBAIXA") != null))
			{
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06953", new IllegalStateException("Esse procedimento compromete um orçamento. Impossível solicitar liberação orçamentária pois o título está baixado."));
			}
			final ServiceContext ctx = ServiceContext.getCurrent();
			boolean isRegistred = isEventRegisteredInContext(ctx, "br.com.meldaria.mgefin.mensagem.metas");
			if (isRegistred)
			{
				ctx.addClientEvent("br.com.meldaria.mgefin.mensagem.metas",
						FinanceiroListener.buildXMLMensagemMetas(result.getMessages()));

				// Cancellation is reached only when the client event is registered; with no
				// context or no registration, the import goes on.
				if (((JapeSession.getProperty("conciliacao.extrato.bancario.importacao.arquivo") != null) && !result.liberacoes.isEmpty())) {
					throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E06954", new ServiceCanceledException());
				}
			}

			if (!result.liberacoes.isEmpty())
			{
				// Example: VLRDESDOB 500 becomes VLRALIBERAR 500, with VLRDESDOB and VLRVENDOR set
				// to 0. A title already at zero is left as it is.
				if (finVO.asDouble("VLRDESDOB") != 0)
				{
					finVO.setProperty("VLRALIBERAR", finVO.asBigDecimal("VLRDESDOB"));
					finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
					finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
				}
				// Event -1 entries are removed only after the title was changed and the messages
				// were sent. They still count for those steps but are not returned.
				final Collection<LiberacaoSolicitada> liberacoesIgnoradas = new ArrayList<LiberacaoSolicitada>();
				for (final LiberacaoSolicitada liberacao : result.liberacoes)
					if (liberacao.getEvento() == -1)
					{
						liberacoesIgnoradas.add(liberacao);
					}
				if (liberacoesIgnoradas.size() > 0)
				{
					result.liberacoes.removeAll(liberacoesIgnoradas);
				}
			}
		}

		return result;
	}

	/**
	 * A null context gives false. If the check rejects the id with IllegalArgumentException, the
	 * error is rethrown when an HTTP request is present and turned into false otherwise.
	 */
	private static boolean isEventRegisteredInContext(final ServiceContext ctx, final String id) {

		if (ctx == null) {
			return false;
		}

		boolean isRegistered = false;
		try {
			isRegistered = ctx.clientEventIsRegistered(id);

		} catch (IllegalArgumentException e) {

			if (ctx.getHttpRequest() != null) {
				throw e;
			}
			isRegistered = false;
		}

		return isRegistered;
	}

	/**
	 * Reconciles term and due date against the note's DTNEG; the note is loaded first, so an
	 * unknown nuNota fails before the arguments are checked. With only prazo, dtVenc is DTNEG
	 * advanced by prazo through TimeUtils.add. With only dtVenc, prazo is the difference between
	 * the dates. With both, prazo is set only when it differs from that difference and dtVenc is
	 * not filled, so when they agree both fields stay null. Neither argument, or a negative term,
	 * throws CORE_E02204.
	 */
	public static PrazoVencimento getPrazoVencimento(BigDecimal nuNota, BigDecimal prazo, Timestamp dtVenc) throws Exception
	{
		final DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{ nuNota });
		final Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
		final PrazoVencimento prazoVencimento = new PrazoVencimento();

		if ((prazo == null) && (dtVenc == null))
		{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02204", new IllegalArgumentException("A data de vencimento deve ser maior ou igual a data de negociação."));
		}
		else if ((prazo != null) && (dtVenc == null))
		{
			prazoVencimento.prazo = prazo;
			prazoVencimento.dtVenc = new Timestamp(TimeUtils.add(dtNeg.getTime(), prazo.intValue(), 5));
		}
		else if ((prazo == null) && (dtVenc != null))
		{
			prazoVencimento.dtVenc = dtVenc;
			prazoVencimento.prazo = BigDecimal.valueOf(TimeUtils.getDifference(dtVenc, dtNeg, false));
		}
		else
		{
			if (TimeUtils.getDifference(dtVenc, dtNeg) != prazo.intValue())
			{
				prazoVencimento.prazo = BigDecimal.valueOf(TimeUtils.getDifference(dtVenc, dtNeg, false));
			}
		}

		// A null prazo counts as zero here, so a due date equal to DTNEG passes. A dtVenc before
		// DTNEG gives a negative term and fails.
		if (BigDecimalUtil.getValueOrZero(prazoVencimento.prazo).intValue() < 0)
		{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02204", new IllegalArgumentException("A data de vencimento deve ser maior ou igual a data de negociação."));
		}
		return prazoVencimento;
	}

	/**
	 * Filled only by getPrazoVencimento, and either field may be null.
	 */
	public static class PrazoVencimento
	{
		BigDecimal prazo;
		Timestamp dtVenc;

		public BigDecimal getPrazo()
		{
			return prazo;
		}

		public Timestamp getDtVenc()
		{
			return dtVenc;
		}
	}

	/**
	 * Filled by validarMetas, which always sets both to new lists. getMessages returns the goal
	 * messages.
	 */
	public static class ResultadoValidacaoMetas
	{
		private Collection<String> msgMetas;
		private Collection<LiberacaoSolicitada> liberacoes;

		public Collection<String> getMessages()
		{
			return msgMetas;
		}

		public Collection<LiberacaoSolicitada> getLiberacoes()
		{
			return liberacoes;
		}
	}

	/**
	 * Returns true when TCBINT has an ORIGEM '1' row for the title number and no ORIGEM '2' row
	 * for the same number.
	 */
	public static boolean isFinPddContabilizado(BigDecimal nufin) throws Exception
	{
		boolean contabilizadoPdd = false;

		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT NUNICO ");
			sql.appendSql(" FROM TCBINT ");
			sql.appendSql(" WHERE ORIGEM = '1' ");
			sql.appendSql("   AND NUNICO = :NUNICO ");
			sql.appendSql("   AND NOT EXISTS ( SELECT 1 FROM TCBINT I WHERE I.ORIGEM = '2' AND I.NUNICO = TCBINT.NUNICO ) ");

			sql.setNamedParameter("NUNICO", nufin);

			final ResultSet rs = sql.executeQuery();
			if (rs.next())
			{
				contabilizadoPdd = true;
			}

			rs.close();
		}
		finally
		{
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}

		return contabilizadoPdd;
	}

	/**
	 * With vehicle rateio on, the check is temRateioPorVeiculo, true when either count is above
	 * zero. Otherwise it looks for RateioRecDesp rows with ORIGEM 'F'.
	 */
	public static boolean existeRateio(BigDecimal nuFin) throws Exception
	{
		boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");

		if (paramRateioPorVeiculo)
		{
			return temRateioPorVeiculo(nuFin, "F");
		}

		return temRateioPorNaturezaRecDesp(nuFin);
	}

	/**
	 * Recreates the origin title's apportionment rows under the duplicate's NUFIN. Nothing happens
	 * when either VO is null or the collection is empty.
	 */
	public static void duplicarRateio(DynamicVO financeiroOrigemVO, DynamicVO financeiroDuplicadoVO) throws Exception
	{
		if (financeiroOrigemVO != null && financeiroDuplicadoVO != null)
		{
			boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
			// Vehicle rows are copied only when the parameter is on and temRatSemRav is false.
			// Example: NUMRAT 2 and NUMRAV 0 make temRatSemRav true, so RateioRecDesp rows are
			// copied instead.
			boolean rateioVeiculo = paramRateioPorVeiculo && !temRatSemRav(financeiroOrigemVO.asBigDecimal("NUFIN"), "F");

			Collection resultRateio = null;

			if (rateioVeiculo)
			{
				resultRateio = financeiroOrigemVO.asCollection("RateioVeiculo");
			}
			else
			{
				resultRateio = financeiroOrigemVO.asCollection("RateioRecDesp");
			}

			if ((resultRateio != null) && !resultRateio.isEmpty())
			{
				final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				DynamicVO voOrigem = null;

				final Iterator iter = resultRateio.iterator();
				while (iter.hasNext())
				{
					// The VOs in the origin's collection are changed in place: NUFIN is switched
					// to the duplicate's and the key is cleared before createEntity.
					voOrigem = (DynamicVO) iter.next();
					voOrigem.setProperty("NUFIN", financeiroDuplicadoVO.getProperty("NUFIN"));
					voOrigem.setPrimaryKey(null);

					if (rateioVeiculo)
					{
						entityFacade.createEntity("RateioVeiculo", (EntityVO) voOrigem);
					}
					else
					{
						entityFacade.createEntity("RateioRecDesp", (EntityVO) voOrigem);
					}
				}
			}
		}
	}

	private static boolean temRateioPorNaturezaRecDesp(BigDecimal nuFin) throws Exception
	{
		final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		final Collection result = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'F' AND this.NUFIN = ?", new Object[]{ nuFin }));
		return (result != null) && !result.isEmpty();
	}

	/**
	 * Runs queExisteRat.sql, loaded as a resource next to this class. The result is true when
	 * NUMRAT or NUMRAV is above zero, and false when the parameter is off or no row comes back.
	 */
	private static boolean temRateioPorVeiculo(BigDecimal nuFin, String origem) throws Exception
	{
		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;
		ResultSet rs = null;
		boolean rateio = false;

		try
		{
			final boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
			if (paramRateioPorVeiculo)
			{
				final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = entityFacade.getJdbcWrapper();

				final NativeSql queryExisteRat = new NativeSql(jdbcWrapper);
				queryExisteRat.loadSql(FinanceiroUtils.class, "queExisteRat.sql");
				queryExisteRat.setNamedParameter("ORIGEM", origem);
				queryExisteRat.setNamedParameter("NUFIN", nuFin);
				rs = queryExisteRat.executeQuery();
				if (rs.next())
				{
					rateio = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMRAT")).intValue() > 0
							|| BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMRAV")).intValue() > 0;
				}
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return rateio;
	}

	/**
	 * Runs the same query and is true when there are NUMRAT rows and no NUMRAV rows. It starts at
	 * true, so a parameter that is off, or no row, also gives true.
	 */
	private static boolean temRatSemRav(BigDecimal nuFin, String origem) throws Exception
	{
		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;
		ResultSet rs = null;
		boolean rateio = true;

		try
		{
			final boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
			if (paramRateioPorVeiculo)
			{
				final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = entityFacade.getJdbcWrapper();

				final NativeSql queryExisteRat = new NativeSql(jdbcWrapper);
				queryExisteRat.loadSql(FinanceiroUtils.class, "queExisteRat.sql");
				queryExisteRat.setNamedParameter("ORIGEM", origem);
				queryExisteRat.setNamedParameter("NUFIN", nuFin);
				rs = queryExisteRat.executeQuery();
				if (rs.next())
				{
					rateio = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMRAT")).intValue() > 0
							&& BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMRAV")).intValue() == 0;
				}
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return rateio;
	}



	/**
	 * Returns true when RestricaoTipoTitulo holds a row for the pair (origin type, destination
	 * type).
	 */
	private static boolean getRestricaoTipoTitulo(final BigDecimal codTipTitOld, final BigDecimal codTipTitNew) throws Exception
	{
		final Collection restricoesTipTit = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("RestricaoTipoTitulo", "this.CODTIPTITORI = ? AND this.CODTIPTITDES = ?", new Object[]
				{
				codTipTitOld, codTipTitNew
				}));
		if (!restricoesTipTit.isEmpty())
		{
			return true;
		}

		return false;
	}

	/**
	 * Rejects a title-type change only when three things hold: the restriction parameter is on,
	 * CaixaHelper says the user is a cashier, and a restriction row exists for the pair. The query
	 * runs last because of short-circuit evaluation.
	 */
	public static void validaRestricaoTipoTitulo(final BigDecimal usuLogado, final BigDecimal codTipTitOri, final BigDecimal codTipTitDes) throws Exception
	{
		final boolean usaRestTrocaTitRec = (Boolean) MGECoreParameter.getParameter("fin.usa.restricao.troca.titulo.recebimento");
		if (usaRestTrocaTitRec && CaixaHelper.usuarioEhCaixa(usuLogado) && getRestricaoTipoTitulo(codTipTitOri, codTipTitDes))
		{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02205", new Exception("Troca de tipo de título não permitida."));
		}
	}

	/**
	 * For titles not yet settled, sets CARTAODESC = VLRDESDOB × CARTAOTAXA / 100, rounded to two
	 * places. Settled titles are left untouched. Example: 250 × 3.5 / 100 = 8.75.
	 */
	public static void calculaTaxaTipoNegociacao(DynamicVO financeiroVO) throws Exception
	{
		final Timestamp dhBaixaMov = financeiroVO.asTimestamp("DHBAIXA");
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if (dhBaixaMov == null)
		{
			final BigDecimal codTipTit = financeiroVO.asBigDecimalOrZero("CODTIPTIT");

			final DynamicVO tipoTituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]
					{ codTipTit });
			final BigDecimal cartaoTaxa = tipoTituloVO.asBigDecimalOrZero("CARTAOTAXA");

			BigDecimal cartaoDesc = BigDecimal.ZERO;
			// equals is scale-sensitive, so a stored 0.00 takes the multiply path, which still
			// gives zero. Dividing by 100 always terminates, so divide needs no MathContext.
			if (!cartaoTaxa.equals(BigDecimal.ZERO))
			{
				cartaoDesc = BigDecimalUtil.getRounded(financeiroVO.asBigDecimalOrZero("VLRDESDOB").multiply(cartaoTaxa).divide(new BigDecimal(100)),2);
			}

			financeiroVO.setProperty("CARTAODESC", cartaoDesc);
		}
	}

	/**
	 * Returns true when TGFIXN has a row for the title. Only its own result set is closed; the
	 * session stays with the caller.
	 */
	public static boolean existeRegistroPortalImportacaoXML(final JdbcWrapper jdbc, final BigDecimal nuFin) throws Exception
	{
		boolean existeRegistroPortalImportacao = false;
		ResultSet rsetPortalImportacao = null;
		try
		{
			final NativeSql sqlPortalImportacao = new NativeSql(jdbc);

			sqlPortalImportacao.appendSql(" SELECT 1 ");
			sqlPortalImportacao.appendSql(" FROM TGFIXN ");
			sqlPortalImportacao.appendSql(" WHERE NUFIN = :NUFIN ");

			sqlPortalImportacao.setNamedParameter("NUFIN", nuFin);
			rsetPortalImportacao = sqlPortalImportacao.executeQuery();

			if (rsetPortalImportacao.next())
			{
				existeRegistroPortalImportacao = true;
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rsetPortalImportacao);
		}

		return existeRegistroPortalImportacao;
	}

	/**
	 * For a released note and its paired separation note, groups the open titles of both into
	 * renegotiations and can then generate boletos. Both notes must pass podeAgrupar. It runs
	 * under a distributed lock and returns false at once if the lock is not obtained. It returns
	 * true only when boletos were requested and there were titles to print.
	 */
	public static boolean agruparFinanceiroFaturamentoMisto(final DynamicVO cabVO, final boolean gerarBoletos) throws Exception
	{
		if (!podeAgrupar(cabVO))
		{
			return false;
		}

		JdbcWrapper jdbc = null;
		ResourceLock.LockHandle lhnd = null;
		try
		{
			lhnd = ResourceLock.getDistributedLock("br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper.agruparFinanceirosSeparacao");

			if (lhnd == null)
			{
				return false;
			}

			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			final DynamicVO notaSeparacaoVO = getNotaSeparacaoVO(dwfFacade, jdbc, (BigDecimal)cabVO.asBigDecimal("NUNOTA"));
			if (notaSeparacaoVO == null || !podeAgrupar(notaSeparacaoVO))
			{
				return false;
			}

			// Open titles only: not settled, RECDESP not 0, not provisional, and not card
			// receipts.
			final String whereFinParaAgrup = "this.NUNOTA = ? AND this.DHBAIXA IS NULL AND this.RECDESP <> 0 "
					+ "AND this.PROVISAO = 'N' AND nullValue(this.RECEBCARTAO, 'N') = 'N'";

			final Collection<DynamicVO> financeirosVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", whereFinParaAgrup, new Object[]{cabVO.asBigDecimal("NUNOTA")}));
			final Collection<DynamicVO> financeirosSeparacaoVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", whereFinParaAgrup, new Object[]{notaSeparacaoVO.asBigDecimal("NUNOTA")}));
			Collection<DynamicVO> finParaImpressaoVO = new ArrayList<>();

			// When either note has no open titles there is nothing to group, so the titles found
			// are passed on for printing as they are.
			if (financeirosSeparacaoVO.isEmpty() || financeirosVO.isEmpty())
			{
				for (final DynamicVO finVO : financeirosVO)
				{
					finParaImpressaoVO.add(finVO);
				}

				for (final DynamicVO finVO : financeirosSeparacaoVO)
				{
					finParaImpressaoVO.add(finVO);
				}
			}
			else
			{
				Collection<BigDecimal> nuFinCollection = new ArrayList<>();
				for (final DynamicVO finVO : financeirosVO)
				{
					nuFinCollection.add(finVO.asBigDecimal("NUFIN"));
				}

				for (final DynamicVO finVO : financeirosSeparacaoVO)
				{
					nuFinCollection.add(finVO.asBigDecimal("NUFIN"));
				}

				// The titles are grouped by title type and due date. The result is then topped up
				// with any titles of the original number list whose RECDESP is still non-zero
				// after grouping.
				final RenegociacaoHelper helper = new RenegociacaoHelper();
				finParaImpressaoVO = helper.agruparTitulos(null, nuFinCollection, RenegociacaoHelper.TipoAgrupamentoRenegociacao.TIPO_TITULO_VENCIMENTO);

				final Collection<DynamicVO> financeirosNaoAgrupadosVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro"
						, "$IN{this.NUFIN}IN$ inCollection[0] AND this.RECDESP <> 0", new Object[]{nuFinCollection}));
				for (final DynamicVO vo : financeirosNaoAgrupadosVO)
				{
					finParaImpressaoVO.add(vo);
				}

				// Each note gets AGRUPFINNOTA 'S', and a note already flagged is not written
				// again.
				if (!"S".equals(cabVO.asString("AGRUPFINNOTA")))
				{
					marcarCabecalhoAgrupado(dwfFacade, (BigDecimal)cabVO.asBigDecimal("NUNOTA"));
				}

				if (!"S".equals(notaSeparacaoVO.asString("AGRUPFINNOTA")))
				{
					marcarCabecalhoAgrupado(dwfFacade, (BigDecimal)notaSeparacaoVO.asBigDecimal("NUNOTA"));
				}
			}

			if (!gerarBoletos || finParaImpressaoVO.isEmpty()) {
				return false;
			}

			// The cast assumes the collection is a List. Titles are ordered by due date, earliest
			// first.
			Collections.sort((List<DynamicVO>)finParaImpressaoVO, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					DynamicVO dyn1 = (DynamicVO) o1;
					DynamicVO dyn2 = (DynamicVO) o2;

					return dyn1.asTimestamp("DTVENC").compareTo(dyn2.asTimestamp("DTVENC"));
				}
			});

			Collection<BigDecimal> nuFinImpCollection = new ArrayList<>();

			for (DynamicVO finVO : finParaImpressaoVO)
			{
				// With automatic e-mail on, titles without NUNOTA get this note's number on the VO
				// before the boleto call.
				if ((MGECoreParameter.getParameterAsBoolean("mge.email.enviar.boleto.faturamista.automatico")) && finVO.asBigDecimal("NUNOTA") == null)
					finVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

				nuFinImpCollection.add(finVO.asBigDecimal("NUFIN"));
			}

			BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();
			cfg.setGerarNumeroBoleto(true);
			cfg.setUsaContaBcoFinanceiros(true);
			cfg.setFinanceirosSelecionados(nuFinImpCollection);
			BoletoHelper boletoHelper = new BoletoHelper();

			// E-mail path: one grouped boleto for this note, sent to the partner together with the
			// note. Otherwise verificarImpressaoBoletoAgrupado re-reads the titles, and boletos
			// are printed only if any qualify.
			if (MGECoreParameter.getParameterAsBoolean("mge.email.enviar.boleto.faturamista.automatico"))
			{
				cfg.setEnviarEmail(true);
				cfg.setEnviarEmailParceiro(true);
				cfg.setEnviarNotaJuntoComBoleto(true);
				boletoHelper.gerarBoletoAgrupado(cfg, cabVO);

			} else
			{
				nuFinImpCollection = verificarImpressaoBoletoAgrupado(cabVO);
				if (!nuFinImpCollection.isEmpty())
				{
					cfg.setFinanceirosSelecionados(nuFinImpCollection);
					boletoHelper.gerarBoleto(cfg);
				}
			}

			return true;
		}
		finally
		{
			// Lock and session are released on every exit, including the early returns inside the
			// try.
			ResourceLock.release(lhnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Collects the titles to print. A title qualifies when its NURENEG equals the absolute NURENEG
	 * of a title of this note, its RECDESP is non-zero, DESDOBDUPL is null and NUMNOTA is not 0.
	 * Its title type must also not be marked PROIBIMPBOL 'S'; a missing type or flag counts as
	 * allowed.
	 */
	private static Collection<BigDecimal> verificarImpressaoBoletoAgrupado(DynamicVO cabVO) throws Exception {
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		final Collection<BigDecimal> nuFinImpCollection = new ArrayList<>();

		JdbcWrapper jdbc = null;
		NativeSql queFinAgrupados = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			queFinAgrupados = new NativeSql(jdbc);
			queFinAgrupados.appendSql("SELECT");
			queFinAgrupados.appendSql("    F.NUFIN");
			queFinAgrupados.appendSql(" FROM TGFFIN F");
			queFinAgrupados.appendSql(" WHERE");
			queFinAgrupados.appendSql("    F.NURENEG IS NOT NULL");
			queFinAgrupados.appendSql("    AND F.RECDESP <> 0");
			queFinAgrupados.appendSql("    AND F.NURENEG IN(SELECT");
			queFinAgrupados.appendSql("                        ABS(ORIG.NURENEG)");
			queFinAgrupados.appendSql("                     FROM TGFFIN ORIG");
			queFinAgrupados.appendSql("                     WHERE");
			queFinAgrupados.appendSql("                        ORIG.NUNOTA = :NUNOTA");
			queFinAgrupados.appendSql("                        AND ORIG.NURENEG IS NOT NULL)");
			queFinAgrupados.appendSql("    AND F.DESDOBDUPL IS NULL");
			queFinAgrupados.appendSql("    AND NUMNOTA <> 0");
			queFinAgrupados.appendSql("    AND nullValue((");
			queFinAgrupados.appendSql("    \t\tSELECT nullValue(T.PROIBIMPBOL, 'N')");
			queFinAgrupados.appendSql("    \t\tFROM TGFTIT T");
			queFinAgrupados.appendSql("    \t\tWHERE T.CODTIPTIT = F.CODTIPTIT");
			queFinAgrupados.appendSql("    \t\t), 'N') = 'N'");

			queFinAgrupados.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

			ResultSet rs = null;
			try {
				rs = queFinAgrupados.executeQuery();

				while (rs.next()) {
					nuFinImpCollection.add(rs.getBigDecimal("NUFIN"));
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(queFinAgrupados);
			JdbcWrapper.closeSession(jdbc);
		}

		return nuFinImpCollection;
	}

	/**
	 * Prints boletos for a note already grouped (AGRUPFINNOTA 'S') and ignores other notes. A
	 * grouped note without printable titles throws CORE_E01398.
	 */
	public static void imprimirBoletoAgrupamentoMisto(DynamicVO cabVO) throws Exception
	{
		if ("S".equals(cabVO.asString("AGRUPFINNOTA")))
		{
			final Collection<BigDecimal> nuFinImpCollection = verificarImpressaoBoletoAgrupado(cabVO);
			if (nuFinImpCollection.isEmpty())
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01398", new Exception("O Financeiro não foi encontrado para imprimir boleto!"));
			}

			BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();
			cfg.setGerarNumeroBoleto(true);
			cfg.setUsaContaBcoFinanceiros(true);
			cfg.setFinanceirosSelecionados(nuFinImpCollection);
			BoletoHelper boletoHelper = new BoletoHelper();

			boletoHelper.gerarBoleto(cfg);
		}
	}

	/**
	 * Loads the note entity and saves it with AGRUPFINNOTA 'S'.
	 */
	private static void marcarCabecalhoAgrupado(final EntityFacade dwfFacade, final BigDecimal nuNota) throws Exception
	{
		PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]
				{ nuNota });
		DynamicVO cabVO = (DynamicVO)cabEntity.getValueObject();
		cabVO.setProperty("AGRUPFINNOTA", "S");
		cabEntity.setValueObject((EntityVO)cabVO);
	}

	/**
	 * Undoes every renegotiation linked to a grouped note, using the caller's wrapper. The session
	 * property mov.financeiro.renegociacao is true while undoing and reset to false in the finally
	 * block. For each distinct NURENEG of the note, the notes flagged 'S' that share it are
	 * collected before the renegotiation is undone. Afterwards every collected note is set to
	 * AGRUPFINNOTA 'E'. Returns true if at least one renegotiation was undone.
	 */
	public static boolean estornarFinanceiroFaturamentoMisto(final JdbcWrapper jdbc, final DynamicVO cabVO) throws Exception
	{
		boolean estornou = false;

		if (cabVO.asBoolean("AGRUPFINNOTA"))
		{
			JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);

			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			final Set<BigDecimal> notas = new HashSet<>();

			NativeSql queReneg = null;
			NativeSql queNotas = null;

			try
			{
				queReneg = new NativeSql(jdbc);
				queReneg.appendSql("SELECT DISTINCT NURENEG");
				queReneg.appendSql(" FROM TGFFIN F");
				queReneg.appendSql(" WHERE");
				queReneg.appendSql("    F.NUNOTA = :NUNOTA");
				queReneg.appendSql("    AND F.NURENEG IS NOT NULL");

				queReneg.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

				queNotas = new NativeSql(jdbc);
				// queNotas runs once per renegotiation with a new parameter, so its statement is
				// reused.
				queNotas.setReuseStatements(true);
				queNotas.appendSql("SELECT C.NUNOTA AS NUNOTA");
				queNotas.appendSql(" FROM TGFFIN F");
				queNotas.appendSql("   INNER JOIN TGFCAB C ON(F.NUNOTA = C.NUNOTA)");
				queNotas.appendSql(" WHERE");
				queNotas.appendSql("    F.NURENEG = :NURENEG");
				queNotas.appendSql("    AND C.AGRUPFINNOTA = 'S'");
				queNotas.appendSql(" GROUP BY");
				queNotas.appendSql("    C.NUNOTA");

				ResultSet rs = null;
				try
				{
					rs = queReneg.executeQuery();

					while (rs.next())
					{
						// The notes are read before desfazer runs on the same renegotiation
						// number.
						queNotas.setNamedParameter("NURENEG", rs.getBigDecimal("NURENEG"));
						notas.addAll(getNotasEmEstorno(queNotas));

						estornou = true;

						final RenegociacaoHelper helper = new RenegociacaoHelper();
						helper.setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());
						helper.desfazer(rs.getBigDecimal("NURENEG"), dwfFacade, jdbc);
					}
				}
				finally
				{
					JdbcUtils.closeResultSet(rs);
				}
			}
			finally
			{
				NativeSql.releaseResources(queReneg);
				NativeSql.releaseResources(queNotas);

				JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.FALSE);
			}

			// Runs after the finally block, so the session property is already false when the
			// notes are updated.
			for (final BigDecimal nuNota : notas)
			{
				final PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
				final DynamicVO vo = (DynamicVO) entity.getValueObject();
				vo.setProperty("AGRUPFINNOTA", "E");
				entity.setValueObject((EntityVO) vo);
			}
		}

		return estornou;
	}

	/**
	 * Distinct note numbers returned by the prepared query; a note returned twice is kept once.
	 */
	private static Set<BigDecimal> getNotasEmEstorno(final NativeSql queNotas) throws Exception
	{
		final Set<BigDecimal> notas = new HashSet<>();

		ResultSet rs = null;
		try
		{
			rs = queNotas.executeQuery();
			while (rs.next())
			{
				notas.add(rs.getBigDecimal("NUNOTA"));
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rs);
		}

		return notas;
	}

	/**
	 * Finds another note that shares an NUNOTAORIG with nuNota in TGFVAR and is flagged
	 * AGRUPFINNOTA 'S', 'E' or 'M'. Only the first row counts, and a zero or null number gives
	 * null. The caller's wrapper is left open.
	 */
	private static DynamicVO getNotaSeparacaoVO(final EntityFacade dwfFacade, final JdbcWrapper jdbc, final BigDecimal nuNota) throws Exception
	{
		DynamicVO notaSeparacaoVO = null;
		NativeSql queNotaSeparacao = null;
		try
		{
			queNotaSeparacao = new NativeSql(jdbc);
			queNotaSeparacao.appendSql("SELECT V.NUNOTA AS NUNOTA");
			queNotaSeparacao.appendSql(" FROM TGFVAR V");
			queNotaSeparacao.appendSql("    INNER JOIN TGFCAB C ON(V.NUNOTA = C.NUNOTA)");
			queNotaSeparacao.appendSql(" WHERE");
			queNotaSeparacao.appendSql("    V.NUNOTAORIG IN");
			queNotaSeparacao.appendSql("         (SELECT V2.NUNOTAORIG");
			queNotaSeparacao.appendSql("           FROM TGFVAR V2");
			queNotaSeparacao.appendSql("           WHERE V2.NUNOTA = :NUNOTA)");
			queNotaSeparacao.appendSql("    AND V.NUNOTA <> :NUNOTA");
			queNotaSeparacao.appendSql("    AND C.AGRUPFINNOTA IN('S','E','M')");

			queNotaSeparacao.setNamedParameter("NUNOTA", nuNota);

			ResultSet rs = null;
			try
			{
				rs = queNotaSeparacao.executeQuery();
				if (rs.next())
				{
					final BigDecimal nuNotaSeparacao = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUNOTA"));
					if (nuNotaSeparacao.compareTo(BigDecimal.ZERO) > 0)
					{
						notaSeparacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaSeparacao });
					}
				}
			}
			finally
			{
				JdbcUtils.closeResultSet(rs);
			}
		}
		finally
		{
			NativeSql.releaseResources(queNotaSeparacao);
		}

		return notaSeparacaoVO;
	}

	/**
	 * A note can be grouped only with STATUSNOTA 'L'. An NF-e or NFS-e must also be approved; any
	 * other document passes.
	 */
	private static boolean podeAgrupar(final DynamicVO cabVO) throws Exception
	{
		final boolean podeAgrupar;

		if (!"L".equals(cabVO.asString("STATUSNOTA")))
		{
			podeAgrupar = false;
		}
		else if (ComercialUtils.ehNFE(cabVO))
		{
			podeAgrupar = ComercialUtils.ehNFEAprovada(cabVO);
		}
		else if (ComercialUtils.ehNFSE(cabVO))
		{
			podeAgrupar = ComercialUtils.ehNFSEAprovada(cabVO);
		}
		else
		{
			podeAgrupar = true;
		}

		return podeAgrupar;
	}

	/**
	 * Returns the column size of MovimentoBancario.HISTORICO from the DAO metadata. The result is
	 * 45 when the descriptor or its metadata is missing, or when the lookup throws.
	 */
	public static int getTamanhoHistorico()
	{
		int size = 45;
		try
		{
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfFacade.getDAOInstance("MovimentoBancario");
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) dao.getSQLProvider().getAllFieldsByName().get("HISTORICO");
			if (epd != null && epd.getColumnMetadata() != null)
				size = epd.getColumnMetadata().getColumnSize();
		}
		catch (Exception e)
		{
		}

		return size;
	}

	/**
	 * Clones the RateioRecDesp apportionment rows.
	 */
	public static Collection<DynamicVO> cloneRateio(DynamicVO financeiroVO) throws Exception
	{
		return cloneRateio(financeiroVO, false);
	}

	/**
	 * Builds unsaved clones of the title's apportionment rows, with key, NUFIN and DTALTER cleared
	 * and ORIGEM set to 'F', ready to attach to another title. An empty collection gives an empty
	 * list.
	 */
	public static Collection<DynamicVO> cloneRateio(DynamicVO financeiroVO, boolean rateioPorVeiculo) throws Exception
	{
		final Collection oldRateios = financeiroVO.asCollection(rateioPorVeiculo ? "RateioVeiculo" : "RateioRecDesp");
		final Collection<DynamicVO> newRateios = new ArrayList<>();

		if (!oldRateios.isEmpty())
		{
			EntityFacadeFactory.getDWFFacade();
			Iterator ite = oldRateios.iterator();
			while (ite.hasNext())
			{
				final DynamicVO rateioDestinoVO = ((DynamicVO) ite.next()).buildClone();
				rateioDestinoVO.setPrimaryKey(null);
				rateioDestinoVO.setProperty("NUFIN", null);
				rateioDestinoVO.setProperty("DTALTER", null);
				rateioDestinoVO.setProperty("ORIGEM", "F");
				newRateios.add(rateioDestinoVO);
			}
		}

		return newRateios;
	}

	/**
	 * Extracts the account part of a CMC7 account string. With positions {ini, fim}, the length is
	 * fim − ini and the start is counted back from the end of conta. Example: a 10-character conta
	 * with {3, 9} gives length 6 and copy(conta, 5, 6). Without positions, copy(conta, 4, 7) is
	 * used. A null or empty conta is returned unchanged.
	 */
	public static String getStrConta(final String conta, final int[] posCtaCmc7)
	{
		if (StringUtils.getEmptyAsNull(conta) != null)
		{
			if (posCtaCmc7 != null && posCtaCmc7.length > 1)
			{
				final int ctaCMC7Length = posCtaCmc7[1] - posCtaCmc7[0];
				final int ctaCMC7Ini = conta.length() - ctaCMC7Length;

				return StringUtils.copy(conta, ctaCMC7Ini + 1, ctaCMC7Length);
			}

			return StringUtils.copy(conta, 4, 7);
		}

		return conta;
	}

	/**
	 * Reads the bank's CTACMC7INI and CTACMC7FIM and returns them as {ini, fim} only when both are
	 * set and fim is not 0. Otherwise it returns null, also for a null or unknown bank.
	 */
	public static int[] getPosCtaCmc7(BigDecimal codBanco) throws Exception
	{
		boolean hasCtaCmc7 = false;
		int[] posicoes = null;

		final DynamicVO bancoVO = getBanco(codBanco);

		if (bancoVO != null)
		{
			hasCtaCmc7 = (bancoVO.getProperty("CTACMC7INI") != null && bancoVO.getProperty("CTACMC7FIM") != null);
			if (hasCtaCmc7 && bancoVO.asInt("CTACMC7FIM") != 0){

				posicoes = new int[]{bancoVO.asInt("CTACMC7INI"),bancoVO.asInt("CTACMC7FIM")};
			}

		}

		return posicoes;
	}

	/**
	 * Loads a Banco entity inside its own JapeSession, which is closed in the finally block. A
	 * null code or a FinderException gives null.
	 */
	public static DynamicVO getBanco(BigDecimal codBanco) throws Exception
	{
		if (codBanco != null)
		{
			JapeSession.SessionHandle hnd = null;
			DynamicVO bancoVO = null;

			try
			{
				hnd = JapeSession.open();

				final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				final PersistentLocalEntity persistentLocalEntity = dwfEntityFacade.findEntityByPrimaryKey("Banco", new Object[]
						{ codBanco });
				bancoVO = (DynamicVO) persistentLocalEntity.getValueObject();
			}
			catch (FinderException e)
			{
			}
			finally
			{
				JapeSession.close(hnd);
			}

			return bancoVO;
		}

		return null;
	}

	/**
	 * Returns true when the title's TipoOperacao has the financial TIPMOV and ComercialUtils says
	 * its fiscal document model is CT-e. A null title or operation gives false.
	 */
	public static boolean ehFinCTE(DynamicVO finVO)
	{
		if(finVO != null)
		{
			DynamicVO topVO = (DynamicVO) finVO.asDymamicVO("TipoOperacao");

			if(topVO!=null && ComercialUtils.TipoMovimentoEnum.Financeiro.getValue().equals(topVO.asString("TIPMOV")) && ComercialUtils.ehModeloDocumentoFiscalCTE(finVO)) {
				return true;
			}
		}
		return false;
	}
}
