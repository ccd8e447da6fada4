/*
 * Checks a sales note against the partner's general credit limit and then its monthly credit
 * limit. The constructor reads two global parameters. validarLimiteCredito loads the note, leaves
 * early in several cases, and compares the partner's open receivables plus this note against
 * LIMCRED. If it has not returned early, it runs validarLimiteCreditoMensal, which groups open
 * financial entries by the month they fall due and checks each month in turn. When a limit is
 * exceeded, it either raises an approval request through LiberacaoAlcadaHelper or throws,
 * depending on parameters and the session. Pending requests and their messages build up in the
 * instance, and callers read them afterwards through the two getters.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.TipoNegociacaoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

/**
 * Classe encarregada da validação de limite de crédito para diversos processos
 * de negócio do comercial.
 */
public class LimiteCreditoHelpper {
	/**
	 * Shared rounding context applied to both the limit and the computed total before they are
	 * compared, so both sides carry the same precision.
	 */
	private static final MathContext mathCtx = BigDecimalUtil.MATH_CTX;
	/**
	 * Read once in the constructor and compared against the VALIDA_* constants; a null value
	 * counts as zero, which is NAO_VALIDA. getLimiteNegociado also reads it to decide whether
	 * provisional entries are excluded.
	 */
	public BigDecimal tipoValidacaoLimiteCredito;
	/**
	 * Filled in the constructor, but the methods shown read the same parameter again from
	 * MGECoreParameter instead of using this field.
	 */
	public Boolean limiteCreditoPorMatriz;
	/**
	 * Values for the tipo argument of getLimiteCredito: LIMITE_GERAL reads LIMCRED and
	 * LIMITE_MENSAL reads LIMCREDMENSAL; LIMITE_GERAL and NAO_VALIDA share the value 0 but belong
	 * to different sets.
	 */
	public final static int LIMITE_GERAL = 0;
	public final static int LIMITE_MENSAL = 1;
	/**
	 * Possible values of the validation-mode parameter held in tipoValidacaoLimiteCredito.
	 */
	public final static int NAO_VALIDA = 0;
	public final static int VALIDA_A_RECEBER = 1;
	public final static int VALIDA_A_RECEBER_PROVISAO_MENSAL = 2;
	public final static int VALIDA_A_RECEBER_TOP = 3;
	public final static int VALIDA_A_RECEBER_PROVISAO = 4;
	public final static int NAO_ATUALIZAR = 0;
	public final static int DESPESAS = -1;
	public final static int RECEITAS = 1;

	/**
	 * Holds one message for each exceeded limit that produced a pending approval request; nothing
	 * here clears it, so one instance reused for several notes keeps every earlier entry.
	 */
	private Collection<String> mensagens;
	/**
	 * Holds the pending approval requests in the same order as their messages in mensagens.
	 */
	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;

	/**
	 * Both parameter lookups run here, so building the helper fails if either parameter cannot be
	 * read or has an unexpected type for the cast.
	 */
	public LimiteCreditoHelpper() throws java.lang.Exception {
		super();
		tipoValidacaoLimiteCredito = (BigDecimal) MGECoreParameter
				.getParameter("com.validacao.limite.credito");
		limiteCreditoPorMatriz = (Boolean) MGECoreParameter
				.getParameter("com.limite.credito.por.matriz");
		mensagens = new ArrayList<String>();
		liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
	}

	/**
	 * The FinderException is swallowed and replaced by an IllegalArgumentException that includes
	 * the number, so a missing note always surfaces as that one exception type.
	 */
	public CabecalhoNotaVO carregarNotaVO(BigDecimal nuNota) throws Exception {

		PersistentLocalEntity entityCab = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entityCab = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
					nuNota);
		} catch (FinderException e) {
		}
		if (entityCab == null) {
			throw new IllegalArgumentException("Nota "+nuNota+"  não encontrada.");
		}
		return (CabecalhoNotaVO) ((DynamicVO) entityCab.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
	}

	public ParceiroVO carregarParceiroVO(BigDecimal codParc) throws Exception {

		PersistentLocalEntity entityParceiro = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entityParceiro = dwfEntityFacade.findEntityByPrimaryKey(
					"Parceiro", codParc);
		} catch (FinderException e) {
		}
		if (entityParceiro == null) {
			throw new IllegalArgumentException("Parceiro "+codParc+"  não encontrado.");
		}
		return (ParceiroVO) ((DynamicVO) entityParceiro.getValueObject()).wrapInterface(ParceiroVO.class);
	}
	
	/**
	 * Operation types are keyed by code plus change timestamp, so both values are needed to find
	 * one version.
	 */
	public TipoOperacaoVO carregarTopVO(BigDecimal codTipOper, Timestamp dhAlter) throws Exception {

		PersistentLocalEntity entityTop = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entityTop = dwfEntityFacade.findEntityByPrimaryKey(
					"TipoOperacao", new Object[]{codTipOper,dhAlter});
		} catch (FinderException e) {
		}
		if (entityTop == null) {
			throw new IllegalArgumentException("Top "+codTipOper+" não encontrada.");
		}
		return (TipoOperacaoVO) ((DynamicVO) entityTop.getValueObject()).wrapInterface(TipoOperacaoVO.class);
	}

	/**
	 * When the matrix parameter is on and the partner has CODPARCMATRIZ, the limit is read from
	 * the matrix partner's record. For example, partner 10 with matrix 5 returns partner 5's
	 * LIMCRED. The result is null when the field is empty, and any tipo other than the two
	 * constants throws.
	 */
	public BigDecimal getLimiteCredito(DynamicVO parcVO, int tipo)
			throws Exception {

		boolean limiteCredPorMatriz = (Boolean) MGECoreParameter
				.getParameter("com.limite.credito.por.matriz");
		DynamicVO parceiroVO;

		BigDecimal codParcMatriz = parcVO.asBigDecimal("CODPARCMATRIZ");

		if (limiteCredPorMatriz && codParcMatriz != null) {
			try {
				parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("Parceiro",
								new Object[] { parcVO
										.getProperty("CODPARCMATRIZ") });
			} catch (javax.ejb.FinderException e) {
				throw new IllegalArgumentException(
						"Parceiro "+parcVO.getProperty("CODPARCMATRIZ")+" não encontrado.");
			}
		} else {
			parceiroVO = parcVO;
		}

		BigDecimal limite;

		switch (tipo) {
		case LIMITE_GERAL:
			limite = parceiroVO.asBigDecimal("LIMCRED");
			break;
		case LIMITE_MENSAL:
			limite = parceiroVO.asBigDecimal("LIMCREDMENSAL");
			break;
		default:
			throw new IllegalArgumentException(
					"Tipo inválido obtendo limite de crédito.");
		}

		return limite;

	}

	/**
	 * Returns true at once for a partner named exactly "CONSUMIDOR". Otherwise it loads the
	 * negotiation type by code and timestamp and accepts SUBTIPOVENDA "1", "6" or "7".
	 * validarLimiteCredito calls ComercialUtils.consumidorOuAVista instead of this method.
	 */
	public boolean consumidorOuAvista(CabecalhoNotaVO notaVO, ParceiroVO parcVO)throws Exception{
		boolean result = false;
		PersistentLocalEntity entityTipoVenda = null;

		result = "CONSUMIDOR".equals(parcVO.getNOMEPARC());

		if (!result) {
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory
						.getDWFFacade();
				entityTipoVenda = dwfEntityFacade.findEntityByPrimaryKey(
						"TipoNegociacao", new Object[] {
								notaVO.getCODTIPVENDA(),
								notaVO.getDHTIPVENDA() });
			} catch (FinderException e) {
			}
			TipoNegociacaoVO tipNegVO = (TipoNegociacaoVO) ((DynamicVO) entityTipoVenda.getValueObject()).wrapInterface(TipoNegociacaoVO.class);
			String subTipoVenda = tipNegVO.getSUBTIPOVENDA();
			result = "1".equals(subTipoVenda) || "6".equals(subTipoVenda) || "7".equals(subTipoVenda);
		}
		return result;
	}

	/**
	 * Returns the general total, meaning used credit plus note value minus bonus. The result is 0
	 * for every early exit and stays zero when the general-limit branch is not entered.
	 */
	public double validarLimiteCredito(BigDecimal nuNota) throws Exception {
		  boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		  boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		  BigDecimal total = BigDecimal.ZERO;
		  // Confirming a complement note skips all validation, including the monthly check and the
		  // removal of existing requests.
		  if ((confirmando) && (ehNotaComplemento)) {
		    return total.doubleValue();
		  }
		  DynamicVO cabVO = carregarNotaVO(nuNota);

		  // While confirming, a note with the fiscal-coupon operation type is skipped. A zero type
		  // never matches, so an unset parameter, which reads as zero, skips nothing.
		  if (confirmando) {
		    int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
		    if ((cabVO.asInt("CODTIPOPER") != 0) && (cabVO.asInt("CODTIPOPER") == topImpressoraFiscal)) {
		      return total.doubleValue();
		    }

		  }

		  EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		  EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		  // Fills the note's related records so that the TipoOperacao and Parceiro sub-objects
		  // read next are available.
		  dao.populateDeattachedValueObject(cabVO, null, true);
		  DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		  DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

		  int validaLimiteCredito = BigDecimalUtil.getValueOrZero(this.tipoValidacaoLimiteCredito).intValue();
		  CabecalhoNotaVO cabNotaVO = (CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class);
		  DynamicVO tipoNegVO = (DynamicVO) cabNotaVO.getTipoNegociacao();
		  boolean ehVendaVista = "1".equals(tipoNegVO.asString("SUBTIPOVENDA"));
		  // Validation is skipped when the mode is off, when TIPMOV is not found in "V,P,L", when
		  // a TOP-based mode meets ATUALFIN 0, for consumer or cash sales, or for SUBTIPOVENDA
		  // "1". In each case any request for event 3 on this note is deleted first.
		  if ((validaLimiteCredito == NAO_VALIDA)|| !"V,P,L".contains(cabVO.asString("TIPMOV"))||((validaLimiteCredito == VALIDA_A_RECEBER_TOP || validaLimiteCredito == VALIDA_A_RECEBER_PROVISAO) && tipoOperacaoVO.asInt("ATUALFIN") == 0) || ComercialUtils.consumidorOuAVista(cabVO)||ehVendaVista) {
		    LiberacaoAlcadaHelper.apagaSolicitacoEvento(3, cabVO.asBigDecimal("NUNOTA"),"TGFCAB");	
		    return total.doubleValue();
		  }
		  boolean apagar = true;
		  boolean limiteCredPorMatriz = (Boolean) MGECoreParameter.getParameter("com.limite.credito.por.matriz");
		  boolean usaLiberacaoLimite = (Boolean)MGECoreParameter.getParameter("com.usa.liberacao.limite");
		  
		  
		  BigDecimal limite = BigDecimal.ZERO;
		  // Localized pt-BR pattern: dot for grouping and comma for decimals, so 1234.5 formats as
		  // "1.234,50".
		  DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(new Locale("pt", "BR"));
		  df.applyLocalizedPattern("###.##0,00");
		  // In matrix mode this branch runs even when the partner's own LIMCRED is empty, because
		  // the limit may come from the matrix partner.
		  if ((limiteCredPorMatriz) || (parceiroVO.getProperty("LIMCRED") != null)) {
		    if (cabVO.asInt("CODPARC") == 0) {
		      throw new IllegalArgumentException("Não existe Limite de Crédito para o parceiro zero.");
		    }

		    limite = getLimiteCredito(parceiroVO, LIMITE_GERAL);
		    boolean validarLimCredZero = MGECoreParameter.getParameterAsBoolean("com.validar.limite.credito.zero");
		    // A missing limit, or a zero limit without the parameter, returns 0 immediately and
		    // skips both the request cleanup and the monthly check. A zero limit with the
		    // parameter on makes any positive total exceed it.
		    if ((limite == null) || (limite != null && BigDecimal.ZERO.compareTo(limite) == 0 && !validarLimCredZero)) {
		      return 0.0D;
		    }
		    limite = limite.round(mathCtx);

		    BigDecimal limiteUtilizado = BigDecimal.ZERO;
		    // Using the matrix code makes the queries sum the whole partner group.
		    BigDecimal codParc = limiteCredPorMatriz && (parceiroVO.asBigDecimal("CODPARCMATRIZ") != null)? parceiroVO.asBigDecimal("CODPARCMATRIZ") :parceiroVO.asBigDecimal("CODPARC");
		    // Mode 2 sums only entries negotiated within DTNEG's month; the other modes sum all
		    // open receivables. Both queries leave out this note's own entries, which is why
		    // VLRNOTA is added next.
		    if (validaLimiteCredito == VALIDA_A_RECEBER_PROVISAO_MENSAL) {
		      limiteUtilizado = BigDecimal.valueOf(getLimiteNegociadoMensal(codParc, cabVO.asBigDecimal("NUNOTA"), new Timestamp(TimeUtils.getMonthStart(cabVO.asTimestamp("DTNEG").getTime())), new Timestamp(TimeUtils.getMonthEnd(cabVO.asTimestamp("DTNEG").getTime()))));
		    }
		    else {
		      limiteUtilizado = BigDecimal.valueOf(getLimiteNegociado(codParc, cabVO.asBigDecimal("NUNOTA")));
		    }

		    // Example: 800 pending plus a 300 note minus 50 bonus gives a total of 1050, which
		    // exceeds a limit of 1000.
		    total = limiteUtilizado.add(cabVO.asBigDecimal("VLRNOTA")).subtract(BigDecimal.valueOf(ComercialUtils.getVlrBonificacao(cabVO.asBigDecimal("NUNOTA")))).round(mathCtx);

		    // Only a strictly greater total fails; a total equal to the limit passes.
		    if (total.compareTo(limite) == 1) {
		      String msg = "Limite Crédito: " + df.format(limite) + "\n" + "Financeiro pendente mais esta nota: " + df.format(total) + ".";
		      // Keeps any existing event 3 request from being deleted at the end.
		      apagar = false;
		      // With approval requests enabled, nothing is thrown. The request is processed and
		      // recorded only if it is still pending afterwards.
		      if (usaLiberacaoLimite) {
		        BigDecimal chave = cabVO.asBigDecimal("NUNOTA");
		        BigDecimal sequencia = BigDecimal.ZERO;
		        String tabela = "TGFCAB";
		        BigDecimal codRequisit = 	AuthenticationInfo.getCurrent().getUserID();
		        if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
		        	// requisitante informado na nota tem precedência sobre o usuário logado
		        	codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
		        }
		        // Event 3 with sequence zero, carrying the limit and the computed total as the
		        // compared values.
		        LiberacaoSolicitada liberacao = new LiberacaoSolicitada(chave, tabela, 3, sequencia, "", limite, BigDecimalUtil.ZERO_VALUE, total, BigDecimalUtil.ZERO_VALUE, codRequisit);
		        liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
		        liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
		        LiberacaoAlcadaHelper.processarLiberacao(liberacao);
		        if (liberacao.isPendente()) {
		          liberacoesSolicitadas.add(liberacao);
		          mensagens.add(msg + " Há liberação pendente");
		        }
		      }
		      else {
		        // Without approval requests, only the first LiberacaoBloqueio row for the note is
		        // used, and its LIBERACOES text may hold an approved limit.
		        Collection<?extends Object> liberacoesBloqueadas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoBloqueio", "this.NUNOTA = ?", new Object[] { cabVO.getProperty("NUNOTA") }));

		        DynamicVO liberacaoBloqueada = liberacoesBloqueadas.isEmpty() ? null : (DynamicVO) liberacoesBloqueadas.iterator().next();
		        String strAux = liberacaoBloqueada == null ? "" : liberacaoBloqueada.asString("LIBERACOES");
		        // The reluctant match takes the first "Limit=" token up to its semicolon, so
		        // "Limit=1500.00;" yields 1500.00. That value is then compared with
		        // limiteUtilizado, which does not include this note.
		        Pattern pattern = Pattern.compile("Limit=.*?;");
		        Matcher matcher = pattern.matcher(strAux);
		        // The session property defaults to true; setting it to false suppresses the
		        // exception so processing continues.
		        boolean lancaExcecaoLimiteCredito = ((Boolean)JapeSessionContext.getProperty("lancaExcecaoLimiteCredito", Boolean.TRUE)).booleanValue();
		        if (matcher.find()) {
		          String limiteStr = matcher.group();

		          // new BigDecimal throws NumberFormatException if the text between '=' and ';' is
		          // not numeric.
		          limite = new BigDecimal(limiteStr.substring(limiteStr.indexOf('=') + 1, limiteStr.indexOf(';')));

		          if ((limiteUtilizado.compareTo(limite) == 1) && (lancaExcecaoLimiteCredito)) {
		            throw new IllegalArgumentException(msg);
		          }
		        }
		        else if (lancaExcecaoLimiteCredito) {
		          throw new IllegalArgumentException(msg);
		        }
		      }
		    }
		  }
		  
		  // Runs when the limit was not exceeded or the general branch was skipped, and removes
		  // any stale event 3 request.
		  if (apagar) {
			    LiberacaoAlcadaHelper.apagaSolicitacoEvento(3, cabVO.asBigDecimal("NUNOTA"),"TGFCAB");
		  }

		  // The monthly check runs only after the general one has passed or produced a request.
		  // Its return value is ignored.
		  validarLimiteCreditoMensal(dwfEntityFacade, usaLiberacaoLimite, limiteCredPorMatriz, cabVO, parceiroVO, df);

		  return total.doubleValue();
		}
	
	/**
	 * Sums open debts by the year and month of DTVENC and stops at the first month whose sum
	 * exceeds LIMCREDMENSAL. It returns that month's sum, or otherwise the first month's sum.
	 * Example with a limit of 1000: rows of 400 and 300 in one month and 900 in the next give 700
	 * and 900, nothing exceeds, and the result is 700.
	 */
	public double validarLimiteCreditoMensal(EntityFacade dwfEntityFacade,
			boolean usaLiberacaoLimite, boolean limiteCredPorMatriz,
			DynamicVO cabVO, DynamicVO parceiroVO, DecimalFormat df)
					throws Exception {
		boolean apagar = true;
		BigDecimal total = BigDecimal.ZERO;
		if ((limiteCredPorMatriz)
				|| (parceiroVO.getProperty("LIMCREDMENSAL") != null)) {
			if (cabVO.asInt("CODPARC") == 0) {
				throw new IllegalArgumentException(
						"Não existe Limite de Crédito para o parceiro zero.");
			}

			BigDecimal limite = getLimiteCredito(parceiroVO, LIMITE_MENSAL);
			if (limite == null
					|| (limite != null && BigDecimal.ZERO.compareTo(limite) == 0 && !MGECoreParameter
							.getParameterAsBoolean("com.validar.limite.credito.zero"))) {
				return total.doubleValue();
			}
			JdbcWrapper jdbcWrapper = null;
			try {
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				NativeSql queLimCredMes = new NativeSql(jdbcWrapper);
				queLimCredMes.appendSql("SELECT FIN.DTVENC, SUM(FIN.VLRDESDOB) AS DEBITO ");
				queLimCredMes.appendSql("FROM TGFFIN FIN ");
				// Open entries, plus entries settled after today.
				queLimCredMes.appendSql("WHERE (FIN.DHBAIXA IS NULL OR FIN.DHBAIXA > :DTBAIXA) ");
				// Unlike the general queries, this note's own entries are counted here whatever
				// their RECDESP.
				queLimCredMes.appendSql("AND (FIN.RECDESP = 1 OR FIN.NUNOTA = :NUNOTA) ");
				queLimCredMes.appendSql("AND NOT EXISTS (SELECT 1 FROM TGFCAB C, TGFTPV T ");
				queLimCredMes.appendSql("                WHERE C.NUNOTA = FIN.NUNOTA ");
				queLimCredMes.appendSql("                AND C.CODTIPVENDA = T.CODTIPVENDA ");
				queLimCredMes.appendSql("                AND C.DHTIPVENDA = T.DHALTER ");
				queLimCredMes.appendSql("                AND T.SUBTIPOVENDA = 7) ");
				// Provisional entries count only while they are still open.
				queLimCredMes.appendSql("AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL) ");

				// Matrix mode covers the matrix partner itself and every partner that names it as
				// CODPARCMATRIZ.
				if (limiteCredPorMatriz) {
					queLimCredMes
					.appendSql("AND FIN.CODPARC IN (SELECT DISTINCT CODPARC FROM TGFPAR WHERE CODPARCMATRIZ = :CODPARC OR CODPARC = :CODPARC) ");
				} else {
					queLimCredMes.appendSql("AND FIN.CODPARC = :CODPARC ");
				}

				queLimCredMes.appendSql("GROUP BY FIN.DTVENC ");
				queLimCredMes.appendSql("ORDER BY FIN.DTVENC ");

				queLimCredMes.setNamedParameter("NUNOTA", cabVO.getProperty("NUNOTA"));
				queLimCredMes.setNamedParameter("DTBAIXA", new Timestamp(TimeUtils.getToday()));

				BigDecimal codParc = limiteCredPorMatriz && (parceiroVO.asBigDecimal("CODPARCMATRIZ") != null)? parceiroVO.asBigDecimal("CODPARCMATRIZ") :parceiroVO.asBigDecimal("CODPARC");

				queLimCredMes.setNamedParameter("CODPARC", codParc);

				ResultSet rset = queLimCredMes.executeQuery();
				BigDecimal vlrPrimeiroMes = BigDecimal.ZERO;
				int ano = 0, mes = 0, anoAnt = 0, mesAnt = 0;
				String mensagem = null;
				boolean ultrapassouLimite = false;

				// The first row seeds both the current month and the previous month so the loop
				// starts by accumulating.
				boolean eof = !rset.next();
				if (!eof) {
					Timestamp dtVenc = rset.getTimestamp("DTVENC");
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(dtVenc.getTime());
					ano = cal.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, so 1 is added to get months 1 to 12.
					mes = cal.get(Calendar.MONTH) + 1;

					anoAnt = ano;
					mesAnt = mes;
				}
				// acumula os débitos por mês de vencimento e verifica cada mês contra o limite
				while (!eof) {
					// Rows arrive ordered by DTVENC, so all rows for one month are contiguous and
					// summed together.
					if (anoAnt == ano && mesAnt == mes) {
						total = total.add(BigDecimalUtil.getValueOrZero(rset
								.getBigDecimal("DEBITO")));
					}

					eof = !rset.next();
					if (!eof) {
						Timestamp dtVenc = rset.getTimestamp("DTVENC");
						Calendar cal = new GregorianCalendar();
						cal.setTimeInMillis(dtVenc.getTime());
						ano = cal.get(Calendar.YEAR);
						mes = cal.get(Calendar.MONTH) + 1;
					}

					// At a month change or at the end of the rows, the finished month is checked,
					// then the total resets and the month key advances.
					if (eof || anoAnt != ano || mesAnt != mes) {
						if (total.compareTo(limite) > 0) {
							mensagem = getMensagemLimiteCredMensal(limite,
									total, mesAnt, anoAnt, df);
							ultrapassouLimite = true;
							break;
						}

						// The first month's sum is captured only while vlrPrimeiroMes is still
						// zero, so a first month that sums to zero lets a later month take its
						// place.
						if (vlrPrimeiroMes.compareTo(BigDecimal.ZERO) == 0)
							vlrPrimeiroMes = total;

						total = BigDecimal.ZERO;
						anoAnt = ano;
						mesAnt = mes;
					}
				}

				if (!ultrapassouLimite) {
					if (anoAnt != ano || mesAnt != mes) {
						if (total.compareTo(limite) > 0) {
							mensagem = getMensagemLimiteCredMensal(limite,
									total, mesAnt, anoAnt, df);
							ultrapassouLimite = true;
						}
						if (!ultrapassouLimite) {
							if (vlrPrimeiroMes.compareTo(BigDecimal.ZERO) == 0)
								vlrPrimeiroMes = total;
							total = BigDecimal.ZERO;
							anoAnt = ano;
							mesAnt = mes;
						}
					}
				}

				// Without an overflow, the reported value is the first month's sum rather than the
				// last one computed.
				if (!ultrapassouLimite)
					total = vlrPrimeiroMes;

				// Handling mirrors the general check, but uses event 15 and throws
				// IllegalStateException instead of IllegalArgumentException.
				if (ultrapassouLimite) {
					apagar = false;
					if (usaLiberacaoLimite) {
						BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
						if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
							// requisitante informado na nota tem precedência sobre o usuário logado
				        	codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
						}
						LiberacaoSolicitada liberacao = new LiberacaoSolicitada(
								cabVO.asBigDecimal("NUNOTA"),
								"TGFCAB",
								15,
								BigDecimal.ZERO, "", limite,
								BigDecimal.ZERO, total, BigDecimal.ZERO,
								codRequisit);
						liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
						liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
						LiberacaoAlcadaHelper.processarLiberacao(liberacao);

						if (liberacao.isPendente()) {
							liberacoesSolicitadas.add(liberacao);
							mensagens.add(mensagem + " Há liberação pendente");
						}
					} else {
						boolean lancaExcecaoLimiteCredito = ((Boolean) JapeSessionContext.getProperty("lancaExcecaoLimiteCredito", Boolean.TRUE)).booleanValue();
						if (lancaExcecaoLimiteCredito)
							throw new IllegalStateException(mensagem);
					}

				}
			} finally {
				// Closes the JDBC session even when the query or the approval processing throws.
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}

		// Removes any stale event 15 request when no month exceeded the limit or the monthly
		// branch was skipped.
		if (apagar) {
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(15, cabVO.asBigDecimal("NUNOTA"),"TGFCAB");
		}
		return total.doubleValue();
	}

	/**
	 * Sums VLRDESDOB of the partner's open receivables, leaving out this note's entries. JDBC
	 * getDouble returns 0 for a NULL SUM, so a partner without entries yields 0.
	 */
	public double getLimiteNegociado(BigDecimal codParc,
			BigDecimal nuNota) throws Exception {
		double result = 0;
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			StringBuffer buf = new StringBuffer("SELECT SUM(F.VLRDESDOB) AS DEBITO ");
			buf.append("FROM TGFFIN F ");
			buf.append("WHERE (F.DHBAIXA IS NULL OR F.DHBAIXA > ? ) ");
			buf.append("AND F.PROVISAO <> ? ");
			buf.append("AND F.RECDESP = 1 ");
			buf.append("AND (F.NUNOTA <> ? OR F.NUNOTA IS NULL) ");
			buf.append("AND NOT EXISTS (SELECT 1 FROM TGFCAB C, TGFTPV T ");
			buf.append("WHERE C.NUNOTA = F.NUNOTA ");
			buf.append("AND C.CODTIPVENDA = T.CODTIPVENDA ");
			buf.append("AND C.DHTIPVENDA = T.DHALTER ");
			buf.append("AND T.SUBTIPOVENDA = 7) ");
			buf.append("AND (F.PROVISAO = 'N' OR F.DHBAIXA IS NULL) ");	

			boolean limiteCredPorMatriz = (Boolean) MGECoreParameter
					.getParameter("com.limite.credito.por.matriz");
			if (limiteCredPorMatriz) {
				buf.append("AND F.CODPARC IN (SELECT DISTINCT CODPARC FROM TGFPAR WHERE CODPARCMATRIZ = ? OR CODPARC = ? )");
			} else {
				buf.append("AND F.CODPARC = ?");
			}

			
			// 'S' excludes provisional entries through PROVISAO <> ?. Mode 4 binds '*' instead, so
			// entries flagged 'S' are no longer removed by that condition.
			String provisao = "S";
			if (BigDecimalUtil.getValueOrZero(tipoValidacaoLimiteCredito).intValue() == VALIDA_A_RECEBER_PROVISAO) {
				provisao = "*";
			}

			Timestamp dtHoje = new Timestamp(TimeUtils.getToday());

			PreparedStatement psLimNegMensal = jdbc
					.getPreparedStatement(buf.toString());
			// The bind order must match the placeholders: today, provisão, note, partner, and the
			// partner again in matrix mode.
			psLimNegMensal.setTimestamp(1, dtHoje);
			psLimNegMensal.setString(2, provisao);
			psLimNegMensal.setBigDecimal(3, nuNota);
			psLimNegMensal.setBigDecimal(4, codParc);
			if (limiteCredPorMatriz) {
				psLimNegMensal.setBigDecimal(5, codParc);
			}

			ResultSet rs = psLimNegMensal.executeQuery();
			if (rs.next()) {
				result = rs.getDouble("DEBITO");
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return result;
	}

	/**
	 * Works like getLimiteNegociado but limits DTNEG to the given range and has no PROVISAO <>
	 * filter. Parameters are added in placeholder order: today, start, end, note, partner, and the
	 * partner again in matrix mode.
	 */
	public double getLimiteNegociadoMensal(BigDecimal codParc,
		      BigDecimal nuNota, Timestamp dataIni, Timestamp dataFim)
		      throws Exception
		  {
		    JdbcWrapper jdbc = null;
		    double result = 0.0D;
		    try {
			  EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			  
		      jdbc = dwfEntityFacade.getJdbcWrapper();
		      NativeSql sql = new NativeSql(jdbc);
		      
		      StringBuffer buf = new StringBuffer("SELECT SUM(F.VLRDESDOB) AS DEBITO ");
		      buf.append("FROM TGFFIN F ");
		      buf.append("WHERE (F.DHBAIXA IS NULL OR F.DHBAIXA > ? )");
		      buf.append("AND F.RECDESP = 1 ");
		      buf.append("AND F.DTNEG BETWEEN ? AND ? ");
		      buf.append("AND (F.NUNOTA <> ? OR F.NUNOTA IS NULL) ");
		      buf.append("AND NOT EXISTS (SELECT 1 FROM TGFCAB C, TGFTPV T ");
		      buf.append("WHERE C.NUNOTA = F.NUNOTA ");
		      buf.append("AND C.CODTIPVENDA = T.CODTIPVENDA ");
		      buf.append("AND C.DHTIPVENDA = T.DHALTER ");
		      buf.append("AND T.SUBTIPOVENDA = 7) ");
		      buf.append("AND (F.PROVISAO = 'N' OR F.DHBAIXA IS NULL) ");	
		      
		      boolean limiteCredPorMatriz = ((Boolean)MGECoreParameter.getParameter("com.limite.credito.por.matriz")).booleanValue();
		      
		      if (limiteCredPorMatriz) {
		       buf.append("AND F.CODPARC IN (SELECT DISTINCT CODPARC FROM TGFPAR WHERE CODPARCMATRIZ = ? OR CODPARC = ?)");
		      } else {
		        buf.append("AND F.CODPARC = ?");
		      }
		      
		      
		      Timestamp dtHoje = new Timestamp(TimeUtils.getToday());

		      sql.addParameter(dtHoje);
		      sql.addParameter(dataIni);
		      sql.addParameter(dataFim);
		      sql.addParameter(nuNota);
		      sql.addParameter(codParc);
		      
		      if (limiteCredPorMatriz)
		      {
		        sql.addParameter(codParc);
		      }

		      // executeQuery takes the assembled buffer and binds the parameters in the order they
		      // were added above.
		      ResultSet rs = sql.executeQuery(buf);
		      if (rs.next()) {
		        result = rs.getDouble("DEBITO");
		      }
		    }
		    finally {
		      JdbcWrapper.closeSession(jdbc);
		    }return result;
		  }

	/**
	 * Builds the three-line monthly message and pads the month to two digits, so month 3 prints as
	 * "03".
	 */
	private String getMensagemLimiteCredMensal(BigDecimal limite,
			BigDecimal total, int mes, int ano, DecimalFormat df) {
		StringBuffer buff = new StringBuffer();
		buff.append("Limite Crédito Mensal: ").append(df.format(limite))
				.append('\n');
		buff.append("Mes/Ano: ")
				.append(mes < 10 ? "0" + mes : String.valueOf(mes)).append('/')
				.append(ano).append('\n');
		buff.append("Financeiro pendente: ").append(df.format(total));
		return buff.toString();
	}

	/**
	 * Returns the internal collection itself, so the caller sees entries added by later
	 * validations and its own changes affect this helper.
	 */
	public Collection<String> getMensagens() {
		return mensagens;
	}

	/**
	 * Returns the internal collection directly, in the same order as getMensagens.
	 */
	public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
		return liberacoesSolicitadas;
	}
}
