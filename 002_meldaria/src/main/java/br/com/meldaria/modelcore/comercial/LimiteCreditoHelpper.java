/*
 * Checks a sales note against the partner's credit limit. When the limit is exceeded, it either
 * files a release request through LiberacaoAlcadaHelper or throws. The loader methods fetch the
 * note, partner and operation type through the entity facade. validarLimiteCredito applies the
 * configured validation mode, sums the partner's open receivables with getLimiteNegociado or
 * getLimiteNegociadoMensal, and then calls validarLimiteCreditoMensal for the per-month cap.
 * Settings come from MGECoreParameter in the constructor and are read again inside the methods,
 * and JapeSession properties can skip or soften the check. Pending releases and their messages
 * build up in two instance collections that callers read after validating.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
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
 * <p>
 * Corresponde ao helper para calculo do limite de credito
 * </p>
 * 
 */
public class LimiteCreditoHelpper {

	/**
	 * Rounding context from BigDecimalUtil, applied to each limit before it is compared with the
	 * totals.
	 */
	private final static MathContext mathCtx = BigDecimalUtil.MATH_CTX;

	/**
	 * Validation mode from "com.validacao.limite.credito", or zero (NAO_VALIDA) when the parameter
	 * is empty. It is compared with the VALIDA_* constants to decide whether a note is checked,
	 * which titles count and how the compared total is built.
	 */
	public int tipoValidacaoLimiteCredito;

	/**
	 * Loaded once here, but getLimiteCredito and the validation methods read the same parameter
	 * again on each call instead of using this field.
	 */
	public Boolean limiteCreditoPorMatriz;

	/**
	 * The negociacao setting is passed to ComercialUtils.consumidorOuAVista to decide whether a
	 * note skips validation; the titulo setting is only exposed through credDebLimiteTipTit.
	 */
	private int consideraCredDebLimiteTipTit;
	private int consideraCredDebLimiteTipNeg;

	/**
	 * Selectors for getLimiteCredito: LIMITE_GERAL reads LIMCRED and LIMITE_MENSAL reads
	 * LIMCREDMENSAL; any other value throws CORE_E05662.
	 */
	public static final int LIMITE_GERAL = 0;
	public static final int LIMITE_MENSAL = 1;

	/*
	 * Tipos de validacao de limite credito:
	 */
	// nao faz validacao
	public static final int NAO_VALIDA = 0;
	/**
	 * Mode 2 measures used credit only inside the note's DTNEG month. Modes 3 and 4 validate only
	 * when the TOP has ATUALFIN nonzero. Mode 4 binds "*" as the provision filter in
	 * getLimiteNegociado, and modes 2 and 4 do so in the monthly query.
	 */
	public static final int VALIDA_A_RECEBER = 1;
	public static final int VALIDA_A_RECEBER_PROVISAO_MENSAL = 2;
	public static final int VALIDA_A_RECEBER_TOP = 3;
	public static final int VALIDA_A_RECEBER_PROVISAO = 4;

	public static final int NAO_ATUALIZAR = 0;
	public static final int DESPESAS = -1;
	public static final int RECEITAS = 1;

	public static final int TIT_NENHUM = 0;
	public static final int TIT_APENAS_CREDITO = 1;
	public static final int TIT_APENAS_DEBITO = 2;
	public static final int TIT_AMBOS = 3;

	public static final int TPV_NENHUM = 0;
	public static final int TPV_APENAS_CREDITO = 1;
	public static final int TPV_APENAS_DEBITO = 2;
	public static final int TPV_AMBOS = 3;

	/**
	 * Message for each exceeded limit that left a pending release. Nothing here clears it, so
	 * entries build up across every validation run on one instance.
	 */
	private Collection<String> mensagens;

	/**
	 * Pending release requests, added in step with the messages above; callers read both after
	 * validating.
	 */
	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;

	/**
	 * Reads the four settings once and starts both result collections empty, so each helper
	 * instance gathers the results of all validations run on it.
	 */
	public LimiteCreditoHelpper() throws Exception {
		this.tipoValidacaoLimiteCredito = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.validacao.limite.credito")).intValue();
		this.limiteCreditoPorMatriz = (Boolean) MGECoreParameter.getParameter("com.limite.credito.por.matriz");
		this.consideraCredDebLimiteTipTit = MGECoreParameter.getParameterAsInt("com.validar.limite.consumo.credito.debito.tipo.titulo");
		this.consideraCredDebLimiteTipNeg = MGECoreParameter.getParameterAsInt("com.validar.limite.consumo.credito.debito.tipo.negociacao");
		mensagens = new ArrayList<>();
		liberacoesSolicitadas = new ArrayList<>();
	}
	
	public int credDebLimiteTipTit() {
		return this.consideraCredDebLimiteTipTit;
	}

	public int credDebLimiteTipNeg() {
		return this.consideraCredDebLimiteTipNeg;
	}

	/**
	 * Passes no fallback VO, so a note missing from the database always raises CORE_E04039.
	 */
	public CabecalhoNotaVO carregarNotaVO(BigDecimal nuNota) throws Exception {
		return carregarNotaVO(null, nuNota);
	}

	/**
	 * Prefers the persisted note and treats a FinderException as not found. It then falls back to
	 * wrapping the given cabVO, and raises CORE_E04039 only when neither is available.
	 */
	public CabecalhoNotaVO carregarNotaVO(DynamicVO cabVO, BigDecimal nuNota) throws Exception {
		PersistentLocalEntity entityCab = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entityCab = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
		} catch (FinderException e) {
			entityCab = null;
		}

		if (entityCab == null) {
			if (cabVO != null) {
				return (CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class);
			} else {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04039",
						new IllegalArgumentException("Nota " + nuNota + "  não encontrada."));
			}
		} else {
			return (CabecalhoNotaVO) ((DynamicVO) entityCab.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
		}
	}

	/**
	 * A FinderException and a null entity both end in CORE_E04040; the partner is returned wrapped
	 * as ParceiroVO.
	 */
	public ParceiroVO carregarParceiroVO(BigDecimal codParc) throws Exception {
		PersistentLocalEntity entityParceiro = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entityParceiro = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", codParc);
		} catch (FinderException e) {
			entityParceiro = null;
		}

		if (entityParceiro == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04040",
					new IllegalArgumentException("Parceiro " + codParc + "  não encontrado."));
		} else {
			return (ParceiroVO) ((DynamicVO) entityParceiro.getValueObject()).wrapInterface(ParceiroVO.class);
		}
	}
	
	/**
	 * The TOP key is composite, code plus alteration timestamp, passed as an Object array in that
	 * order; a missing row raises CORE_E04041.
	 */
	public TipoOperacaoVO carregarTopVO(BigDecimal codTipOper, Timestamp dhAlter) throws Exception {
		PersistentLocalEntity entityTop = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entityTop = dwfEntityFacade.findEntityByPrimaryKey("TipoOperacao", new Object[]{codTipOper, dhAlter});
		} catch (FinderException e) {
			entityTop = null;
		}
		if (entityTop == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04041",
					new IllegalArgumentException("Top " + codTipOper + " não encontrada."));
		} else {
			return (TipoOperacaoVO) ((DynamicVO) entityTop.getValueObject()).wrapInterface(TipoOperacaoVO.class);
		}
	}

    /**
     * Decides which partner carries the limit. With "com.limite.credito.por.matriz" on and
     * CODPARCMATRIZ set, the head partner is loaded and its field is read; otherwise parcVO itself
     * is used. Example: partner 15 with CODPARCMATRIZ 10 and the parameter on returns partner 10's
     * LIMCRED. Callers treat a null result as no limit.
     */
    public BigDecimal getLimiteCredito(DynamicVO parcVO, int tipo) throws Exception {
		boolean limiteCredPorMatriz = (Boolean) MGECoreParameter.getParameter("com.limite.credito.por.matriz");
        BigDecimal codParcMatriz = (BigDecimal) parcVO.asBigDecimal("CODPARCMATRIZ");
        DynamicVO parceiroVO;
        if(!limiteCredPorMatriz || codParcMatriz == null) {
            parceiroVO = parcVO;
        } else {
            try {
                // The head partner is looked up by the CODPARCMATRIZ value, and a FinderException
                // becomes CORE_E04042 naming that code.
                parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { parcVO.getProperty("CODPARCMATRIZ") });
            } catch (FinderException e) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04042",
                        new IllegalArgumentException("Parceiro " + parcVO.getProperty("CODPARCMATRIZ") + " não encontrado."));
            }
        }
        switch (tipo) {
            case LIMITE_GERAL:
                return (BigDecimal) parceiroVO.asBigDecimal("LIMCRED");
            case LIMITE_MENSAL:
                return (BigDecimal) parceiroVO.asBigDecimal("LIMCREDMENSAL");
            default:
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05662", new IllegalArgumentException("Tipo inválido obtendo limite de crédito."));
        }
	}

	/**
	 * 
	 * @param notaVO
	 * @return true se eh consumidor OU venda a vista
	 * @throws Exception 
	 */
	public boolean consumidorOuAvista(CabecalhoNotaVO notaVO, ParceiroVO parcVO) throws Exception {
		boolean result = false;
		String subTipoVenda;
		PersistentLocalEntity entityTipoVenda = null;

		// An exact match on the partner name "CONSUMIDOR" returns true without looking up the
		// negotiation type.
		result = "CONSUMIDOR".equals(parcVO.getNOMEPARC());
		if (!result) {
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				// The negotiation type key is code plus DHTIPVENDA, both taken from the note
				// header.
				entityTipoVenda = dwfEntityFacade.findEntityByPrimaryKey("TipoNegociacao",
						new Object[] { notaVO.getCODTIPVENDA(), notaVO.getDHTIPVENDA() });
			} catch (FinderException e) {
				entityTipoVenda = null;
			}
			TipoNegociacaoVO tipNegVO = (TipoNegociacaoVO) ((DynamicVO) entityTipoVenda.getValueObject())
					.wrapInterface(TipoNegociacaoVO.class);
			subTipoVenda = tipNegVO.getSUBTIPOVENDA();
			// Besides subtype "1", subtypes "6" and "7" also make the result true.
			result = "1".equals(subTipoVenda) // a vista
					|| "6".equals(subTipoVenda)
					|| "7".equals(subTipoVenda);
		}

		return result;
	}

    /**
     * Loads by key with no fallback, so the note must already exist.
     */
    public double validarLimiteCredito(BigDecimal nuNota) throws Exception {
        DynamicVO cabVO = carregarNotaVO(nuNota);
        return validarLimiteCredito(cabVO);
    }

    /**
     * Validates the note and returns the amount compared with the limit: used credit, in most
     * modes plus this note, or 0 when the note is skipped or no limit applies. Exceeding the limit
     * either registers a pending event 3 release or throws CORE_E04044, depending on
     * "com.usa.liberacao.limite".
     */
    public double validarLimiteCredito(DynamicVO cabVO) throws Exception {
        // Confirming a complement note skips validation entirely and returns 0 before anything is
        // loaded.
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
        boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
        BigDecimal total = BigDecimal.ZERO;
        if (confirmando && ehNotaComplemento) {
            return total.doubleValue();
        }
        // Reloads the persisted header; the passed VO is used only if the note is not found.
        cabVO = carregarNotaVO(cabVO, (BigDecimal) cabVO.asBigDecimal("NUNOTA"));
        if (confirmando) {
            // While confirming, notes using the TOP set in "com.top.impressao.cupomfiscal" are
            // skipped. A zero TOP code is never matched, so when the parameter is empty or zero,
            // no note is skipped.
            int topImpressoraFiscal = BigDecimalUtil
                    .getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
            if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal) {
                return total.doubleValue();
            }
        }
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        // Populates the detached VO's relations so that TipoOperacao, Parceiro and TipoNegociacao
        // can be read from it below.
        dao.populateDeattachedValueObject(cabVO, null, true);
        DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
        DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

        CabecalhoNotaVO cabNotaVO = (CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class);
        DynamicVO tipoNegVO = (DynamicVO) cabNotaVO.getTipoNegociacao();
        // Subtype "1" marks a cash sale, which skips the limit check below.
        boolean ehVendaVista = "1".equals(tipoNegVO.asString("SUBTIPOVENDA"));
        // Gate: the mode is not NAO_VALIDA, and a one-letter TIPMOV is V, P or L. Modes 3 and 4
        // also need the TOP's ATUALFIN nonzero. Consumer or cash notes are excluded. Notes failing
        // the gate only have their event 3 request cleared in the else branch.
        if (this.tipoValidacaoLimiteCredito != NAO_VALIDA && "V,P,L".indexOf(cabVO.asString("TIPMOV")) != -1
                && (this.tipoValidacaoLimiteCredito != VALIDA_A_RECEBER_TOP
                        && this.tipoValidacaoLimiteCredito != VALIDA_A_RECEBER_PROVISAO
                        || tipoOperacaoVO.asInt("ATUALFIN") != 0)
                && !ComercialUtils.consumidorOuAVista((CabecalhoNotaVO) cabVO, this.consideraCredDebLimiteTipNeg)
                && !ehVendaVista) {
            boolean apagar = true;
            boolean limiteCredPorMatriz = (Boolean) MGECoreParameter.getParameter("com.limite.credito.por.matriz");
            boolean usaLiberacaoLimite = ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite"))
                    .booleanValue();

            BigDecimal limite = BigDecimal.ZERO;
            // The localized pt-BR pattern prints 1234.5 as "1.234,50" in the messages.
            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(new Locale("pt", "BR"));
            df.applyLocalizedPattern("###.##0,00");
            // With the matriz parameter on, the check runs even when this partner has no LIMCRED
            // of its own, because getLimiteCredito reads the head partner.
            if (limiteCredPorMatriz || parceiroVO.getProperty("LIMCRED") != null) {
                if (cabVO.asInt("CODPARC") == 0) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04043",
                            new IllegalArgumentException("Não existe Limite de Crédito para o parceiro zero."));
                }

                limite = getLimiteCredito(parceiroVO, LimiteCreditoHelpper.LIMITE_GERAL);
                
                boolean validarLimCredZero = MGECoreParameter.getParameterAsBoolean("com.validar.limite.credito.zero");
                
                // A null limit, or a zero limit while "com.validar.limite.credito.zero" is off,
                // returns 0 at once. This return comes before the event 3 cleanup and before the
                // monthly check.
                if (limite == null || ((limite != null) && (limite.compareTo(BigDecimal.ZERO) == 0) && !validarLimCredZero)) {
                    return 0;
                }

                limite = limite.round(mathCtx);

                BigDecimal limiteUtilizado = BigDecimal.ZERO;
                // Uses the head partner's code when the matriz parameter is on, so the SQL sums
                // open titles of the head and all of its branches.
                BigDecimal codParc = limiteCredPorMatriz && parceiroVO.asBigDecimal("CODPARCMATRIZ") != null
                        ? (BigDecimal) parceiroVO.asBigDecimal("CODPARCMATRIZ")
                        : (BigDecimal) parceiroVO.asBigDecimal("CODPARC");
                // Mode 2 limits used credit to titles negotiated between the first and last day of
                // the note's DTNEG month.
                if (this.tipoValidacaoLimiteCredito == VALIDA_A_RECEBER_PROVISAO_MENSAL) {
                    limiteUtilizado = BigDecimal.valueOf(getLimiteNegociadoMensal(codParc, cabVO.asBigDecimal("NUNOTA"),
                            new Timestamp(TimeUtils.getMonthStart(cabVO.asTimestamp("DTNEG").getTime())),
                            new Timestamp(TimeUtils.getMonthEnd(cabVO.asTimestamp("DTNEG").getTime()))));
                } else {
                    // The query excludes this note's own titles, so the note value is added
                    // separately below when it counts.
                    limiteUtilizado = BigDecimal.valueOf(getLimiteNegociado(codParc, cabVO.asBigDecimal("NUNOTA")));
                }

                // These two lists only feed the mode 3 decision about leaving the note out of the
                // total.
                Collection<DynamicVO> financeirosProvisaoVO = dwfEntityFacade.findByDynamicFilter("Financeiro",
                        "this.NUNOTA = " + cabVO.asBigDecimal("NUNOTA") + " AND this.PROVISAO = 'S'");
                Collection<DynamicVO> financeirosNotaVO = dwfEntityFacade.findByDynamicFilter("Financeiro",
                        "this.NUNOTA = " + cabVO.asBigDecimal("NUNOTA"));
                
                //Verificando se foi liberado no pedido de origem
                
                final BigDecimal valorLiberadoNoPedido = liberadoNoPedidoOrigem(cabVO.asBigDecimal("NUNOTA"), tipoOperacaoVO, dwfEntityFacade);
                boolean foiLiberadoNoPedidoOrigem = false;
                // The origin order's release counts only when the released amount is positive,
                // equals the used credit exactly, and the TOP has COPIARLIBER 'S'. Example:
                // released 500 with used 500 is true, but used 520 is false.
                if (valorLiberadoNoPedido.compareTo(BigDecimal.ZERO) > 0 && valorLiberadoNoPedido.compareTo(limiteUtilizado) == 0
                        && "S".equals(tipoOperacaoVO.asString("COPIARLIBER"))) {
                    foiLiberadoNoPedidoOrigem = true;
                }

                boolean topProvisiona = "P".equals((String) cabVO.asDymamicVO("TipoOperacao").asString("TIPATUALFIN"));
                boolean vlrNotaIncluso = false;
                // The total stays at used credit alone in two cases. In mode 3, either the TOP
                // provisions (TIPATUALFIN 'P') and the note already has provision titles, or the
                // note has no titles at all. In mode 4, the origin order's release matched.
                // Otherwise the note value minus its bonus is added.
                if ((this.tipoValidacaoLimiteCredito == VALIDA_A_RECEBER_TOP && (topProvisiona && !financeirosProvisaoVO.isEmpty() 
                        || financeirosNotaVO.isEmpty())) || (this.tipoValidacaoLimiteCredito == VALIDA_A_RECEBER_PROVISAO 
                        && foiLiberadoNoPedidoOrigem)) {
                    total = limiteUtilizado;
                } else {
                    vlrNotaIncluso = true;
                    // Example: used 800.00, VLRNOTA 300.00 and a 50.00 bonus give 1050.00, which
                    // fails against a limit of 1000.00.
                    total = BigDecimalUtil.getRounded(limiteUtilizado.add(cabVO.asBigDecimal("VLRNOTA"))
                            .subtract(BigDecimal.valueOf(ComercialUtils.getVlrBonificacao(cabVO.asBigDecimal("NUNOTA")))), 2);
                }
                // The comparison is strict, so a total equal to the limit passes.
                if (total.compareTo(limite) == 1) {
                    String msg = "Limite Crédito: " + df.format(limite) + "\nFinanceiro pendente"
                            + (vlrNotaIncluso ? " mais esta nota" : "") + ": " + df.format(total) + ".";
                    apagar = false;

                    // Builds an event 3 request keyed by NUNOTA on TGFCAB, carrying the limit and
                    // total. Only a request left pending after processing is kept, together with
                    // its message.
                    if (usaLiberacaoLimite) {
                        BigDecimal chave = (BigDecimal) cabVO.asBigDecimal("NUNOTA");
                        BigDecimal sequencia = BigDecimal.ZERO;
                        String tabela = "TGFCAB";
                        BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();

                        // AD_REQUISIT is read only when the data dictionary lists it on TGFCAB.
                        // When filled, it replaces the logged user as requester.
                        if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")) {
                            if (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                                codRequisit = (BigDecimal) cabVO.asBigDecimal("AD_REQUISIT");
                            }
                        }

                        LiberacaoSolicitada liberacao = new LiberacaoSolicitada(chave, tabela,
                                3, sequencia, "", limite, BigDecimalUtil.ZERO_VALUE,
                                total, BigDecimalUtil.ZERO_VALUE, codRequisit);
                        liberacao.setCodCenCus((BigDecimal) cabVO.asBigDecimal("CODCENCUS"));
                        liberacao.setCodTipOper((BigDecimal) cabVO.asBigDecimal("CODTIPOPER"));
                        LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                        if (liberacao.isPendente()) {
                            liberacoesSolicitadas.add(liberacao);
                            mensagens.add(msg + " Há liberação pendente");
                        }
                    } else {
                        // Without the release feature, it reads the note's blocked-release record.
                        // The first "Limit=...;" token in LIBERACOES gives an approved limit, e.g.
                        // "Limit=1500.00;" yields 1500.00. When the token is missing, the method
                        // throws.
                        Collection<?> liberacoesBloqueadas = dwfEntityFacade
                                .findByDynamicFinderAsVO(new FinderWrapper("LiberacaoBloqueio", "this.NUNOTA = ?",
                                        new Object[] { cabVO.getProperty("NUNOTA") }));

                        DynamicVO liberacaoBloqueada = liberacoesBloqueadas.isEmpty() ? null
                                : (DynamicVO) liberacoesBloqueadas.iterator().next();
                        String strAux = liberacaoBloqueada == null ? "" : liberacaoBloqueada.asString("LIBERACOES");
                        Matcher matcher = Pattern.compile("Limit=.*?;").matcher(strAux);
                        // The session property lancaExcecaoLimiteCredito defaults to true; false
                        // suppresses both throws below and the method just returns the total.
                        boolean lancaExcecaoLimiteCredito = ((Boolean) JapeSessionContext.getProperty("lancaExcecaoLimiteCredito",
                                Boolean.TRUE)).booleanValue();
                        if (matcher.find()) {
                            String limiteStr = matcher.group();
                            // The text between '=' and ';' goes straight to the BigDecimal
                            // constructor, so non-numeric text raises NumberFormatException.
                            limite = new BigDecimal(
                                    limiteStr.substring(limiteStr.indexOf('=') + 1, limiteStr.indexOf(';')));
                            // Compares the approved limit with used credit alone, not with the
                            // total that includes this note.
                            if (limiteUtilizado.compareTo(limite) == 1 && lancaExcecaoLimiteCredito) {
                                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04044",
                                        new IllegalArgumentException(msg));
                            }
                        } else if (lancaExcecaoLimiteCredito) {
                            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04044",
                                    new IllegalArgumentException(msg));
                        }
                    }
                }
            }

            // No overflow: any event 3 request stored for this note is removed.
            if (apagar) {
                LiberacaoAlcadaHelper.apagaSolicitacoEvento(3,
                        (BigDecimal) cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
            }

            // Runs after the general check even when that check registered a release. Its return
            // value is ignored, so this method still returns the general total.
            validarLimiteCreditoMensal(dwfEntityFacade, usaLiberacaoLimite, limiteCredPorMatriz, cabVO, parceiroVO, df);
        } else {
            // Notes outside the gate also have their event 3 request cleared.
            LiberacaoAlcadaHelper.apagaSolicitacoEvento(3,
                    cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
        }
        return total.doubleValue();
    }

	/**
	 * Same gate and outcomes as the overload above. The limit comes from
	 * VendaMaisHelper.buscaValorLimiteApi by CGC_CPF instead of LIMCRED, the note value alone is
	 * compared, and no monthly check follows.
	 */
	public double validarLimiteCredito(BigDecimal nuNota, DynamicVO tipoNegociacao) throws Exception {
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		BigDecimal total = BigDecimal.ZERO;
		if(confirmando && ehNotaComplemento) {
			return total.doubleValue();
		}
		DynamicVO cabVO = carregarNotaVO(nuNota);
		if (confirmando) {
			int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
			if ((cabVO.asInt("CODTIPOPER")) != 0 && (cabVO.asInt("CODTIPOPER")) == topImpressoraFiscal) {
				return total.doubleValue();
			}
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		dao.populateDeattachedValueObject(cabVO, null, true);
		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

		CabecalhoNotaVO cabNotaVO = (CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class);
		DynamicVO tipoNegVO = (DynamicVO) cabNotaVO.getTipoNegociacao();
		boolean ehVendaVista = "1".equals(tipoNegVO.asString("SUBTIPOVENDA"));
		if (this.tipoValidacaoLimiteCredito != NAO_VALIDA && "V,P,L".indexOf(cabVO.asString("TIPMOV")) != -1 && (this.tipoValidacaoLimiteCredito != VALIDA_A_RECEBER_TOP
				&& this.tipoValidacaoLimiteCredito != VALIDA_A_RECEBER_PROVISAO || tipoOperacaoVO.asInt("ATUALFIN") != 0)
				&& !ComercialUtils.consumidorOuAVista((CabecalhoNotaVO) cabVO, this.consideraCredDebLimiteTipNeg) && !ehVendaVista) {
			boolean apagar = true;
			boolean limiteCredPorMatriz = (Boolean) MGECoreParameter.getParameter("com.limite.credito.por.matriz");
			boolean usaLiberacaoLimite = ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();

			BigDecimal limite = BigDecimal.ZERO;
			DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(new Locale("pt", "BR"));
			df.applyLocalizedPattern("###.##0,00");

			// Here there is no LIMCRED or matriz precondition, so every gated note of partner zero
			// raises CORE_E07805.
			if (cabVO.asInt("CODPARC") == 0) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07805",
						new IllegalArgumentException("No existe Limite de Crdito para o parceiro zero."));
			}

			// The lookup key is the partner's CGC_CPF. A null or, with the zero-check parameter
			// off, zero result returns 0 before any cleanup.
			limite = VendaMaisHelper.buscaValorLimiteApi((String) parceiroVO.asString("CGC_CPF"));
			boolean validarLimCredZero = MGECoreParameter.getParameterAsBoolean("com.validar.limite.credito.zero");
			if(limite == null || ((limite != null) && (limite.compareTo(BigDecimal.ZERO) == 0) && !validarLimCredZero)) {
				return 0;
			}

			limite = limite.round(mathCtx);

			BigDecimal limiteUtilizado = BigDecimal.ZERO;
			BigDecimal codParc = limiteCredPorMatriz && parceiroVO.asBigDecimal("CODPARCMATRIZ") != null ? (BigDecimal) parceiroVO.asBigDecimal("CODPARCMATRIZ") : (BigDecimal) parceiroVO.asBigDecimal("CODPARC");
			if (this.tipoValidacaoLimiteCredito == VALIDA_A_RECEBER_PROVISAO_MENSAL) {
				limiteUtilizado = BigDecimal.valueOf(getLimiteNegociadoMensal(codParc, cabVO.asBigDecimal("NUNOTA"), new Timestamp(TimeUtils.getMonthStart(cabVO.asTimestamp("DTNEG").getTime())), new Timestamp(TimeUtils.getMonthEnd(cabVO.asTimestamp("DTNEG").getTime()))));
			} else {
				// Used credit is computed as in the other overload, but here it only feeds the
				// blocked-release comparison below.
				limiteUtilizado = BigDecimal.valueOf(getLimiteNegociado(codParc, cabVO.asBigDecimal("NUNOTA")));
			}

			
			//Verificando se foi liberado no pedido de origem
			
			final BigDecimal valorLiberadoNoPedido = liberadoNoPedidoOrigem(cabVO.asBigDecimal("NUNOTA"), tipoOperacaoVO, dwfEntityFacade);
			boolean foiLiberadoNoPedidoOrigem = false;
			if (valorLiberadoNoPedido.compareTo(BigDecimal.ZERO) > 0 && valorLiberadoNoPedido.compareTo(limiteUtilizado) == 0
					&& "S".equals(tipoOperacaoVO.asString("COPIARLIBER"))) {
				foiLiberadoNoPedidoOrigem = true;
			}
		
			// The total is VLRNOTA alone, without earlier open titles. Example: a 1200.00 note
			// against a 1000.00 limit exceeds it.
			total = cabVO.asBigDecimal("VLRNOTA");
			
			if (total.compareTo(limite) == 1) {
				String msg = "";
				String obs = "";
				msg = "O credito solicitado  superior ao limite disponivel para esse parceiro. \n \n " + 
	                    "Limite Disponivel: R$" + df.format(limite);
				// obs becomes the request's observation text, and msg is queued without the
				// pending suffix used elsewhere.
				obs = "Pré-Autorização negada. Crédito 'Venda mais' solicitado superior ao limite disponível para este parceiro.";
				apagar = false;

				if (usaLiberacaoLimite) {
					BigDecimal chave = cabVO.asBigDecimal("NUNOTA");
					BigDecimal sequencia = BigDecimal.ZERO;
					String tabela = "TGFCAB";
					BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
					
					if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")) {
						if (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))){
							codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
						}
					}
					
					LiberacaoSolicitada liberacao = new LiberacaoSolicitada(chave, tabela, 3,
							sequencia, obs, limite, BigDecimalUtil.ZERO_VALUE, total, BigDecimalUtil.ZERO_VALUE, codRequisit);
					liberacao.setCodCenCus((BigDecimal) cabVO.asBigDecimal("CODCENCUS"));
					liberacao.setCodTipOper((BigDecimal) cabVO.asBigDecimal("CODTIPOPER"));
					LiberacaoAlcadaHelper.processarLiberacao(liberacao);
					if (liberacao.isPendente()) {
						liberacoesSolicitadas.add(liberacao);
						mensagens.add(msg);
					}
				} else {
					// Same blocked-release rule as the first overload: the first "Limit=...;"
					// token is compared with used credit, and a missing token throws unless the
					// session property is false.
					Collection<?> liberacoesBloqueadas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoBloqueio", "this.NUNOTA = ?", new Object[] { cabVO.getProperty("NUNOTA") }));
					DynamicVO liberacaoBloqueada = liberacoesBloqueadas.isEmpty() ? null : (DynamicVO) liberacoesBloqueadas.iterator().next();
					String strAux = liberacaoBloqueada == null ? "" : liberacaoBloqueada.asString("LIBERACOES");
					Matcher matcher = Pattern.compile("Limit=.*?;").matcher(strAux);
					boolean lancaExcecaoLimiteCredito = ((Boolean) JapeSessionContext.getProperty("lancaExcecaoLimiteCredito", Boolean.TRUE)).booleanValue();
					if (matcher.find()) {
						String limiteStr = matcher.group();
						limite = new BigDecimal(limiteStr.substring(limiteStr.indexOf('=') + 1, limiteStr.indexOf(';')));
						if (limiteUtilizado.compareTo(limite) == 1 && lancaExcecaoLimiteCredito) {
							throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04044", new IllegalArgumentException(msg));
						}
					} else if (lancaExcecaoLimiteCredito) {
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04044", new IllegalArgumentException(msg));
					}
				}
			}

			// Removes any event 3 request for the note when the note value did not exceed the
			// limit.
			if (apagar) {
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(3, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
			}

		} else {
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(3, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
		}
		return total.doubleValue();
	}

	
	/**
	 * Reads the amount released for the note's origin order. It joins the note to TGFVAR, then
	 * TGFVAR's NUNOTAORIG to TSILIB rows of event 3 on TGFCAB. Only the first row is read, and
	 * zero is returned when there is none.
	 */
	public BigDecimal liberadoNoPedidoOrigem(BigDecimal nuNota, DynamicVO topVO, EntityFacade dwfEntityFacade) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		BigDecimal vlrLiberadoPedidoOrigem = BigDecimal.ZERO;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT nullValue(VLRLIBERADO,0) AS VLRLIBERADO ");
			sql.appendSql("FROM TGFCAB CAB ");
			sql.appendSql("  INNER JOIN TGFVAR VAR ON CAB.NUNOTA = VAR.NUNOTA ");
			sql.appendSql("  INNER JOIN TSILIB LIB ON VAR.NUNOTAORIG = LIB.NUCHAVE AND EVENTO = 3 AND TABELA = 'TGFCAB' ");
			sql.appendSql("WHERE CAB.NUNOTA = :NUNOTA ");
			sql.setNamedParameter("NUNOTA", nuNota);

			rset = sql.executeQuery();
			if (rset.next()) {
				vlrLiberadoPedidoOrigem = rset.getBigDecimal("VLRLIBERADO");
			} else {
				// The early return still runs the finally block, so the result set, statement and
				// session are closed either way.
				return vlrLiberadoPedidoOrigem;
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}

		return vlrLiberadoPedidoOrigem;
	}

	/**
	 * Groups the partner's open receivables by due date, sums them per calendar month, and stops
	 * at the first month above LIMCREDMENSAL. An overflow registers an event 15 release or throws
	 * CORE_E04046. Returns the first non-zero month's total, the overflowing month's total, or 0
	 * when skipped.
	 */
	public double validarLimiteCreditoMensal(EntityFacade dwfEntityFacade, boolean usaLiberacaoLimite,
			boolean limiteCredPorMatriz, DynamicVO cabVO, DynamicVO parceiroVO, DecimalFormat df) throws Exception {
		boolean apagar = true;
		BigDecimal total = BigDecimal.ZERO;
		// Same gate as the general check, with the matriz parameter or the partner's own
		// LIMCREDMENSAL enabling it.
		if (limiteCredPorMatriz || parceiroVO.getProperty("LIMCREDMENSAL") != null) {
			if (cabVO.asInt("CODPARC") == 0) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04045",
						new IllegalArgumentException("Não existe Limite de Crédito para o parceiro zero."));
			}

			BigDecimal limite = getLimiteCredito(parceiroVO, LimiteCreditoHelpper.LIMITE_MENSAL);
			// A null limit, or a zero limit with the zero-check parameter off, returns 0 before
			// the event 15 cleanup.
			if (limite == null || ((limite != null) && (limite.compareTo(BigDecimal.ZERO) == 0)
					&& !MGECoreParameter.getParameterAsBoolean("com.validar.limite.credito.zero"))) {
				return total.doubleValue();
			}

			JdbcWrapper jdbcWrapper = null;
			NativeSql queLimCredMes = null;
			ResultSet rset = null;
			try {
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

				queLimCredMes = new NativeSql(jdbcWrapper);
				queLimCredMes.appendSql("SELECT FIN.DTVENC, SUM(FIN.VLRDESDOB) AS DEBITO ");
				queLimCredMes.appendSql("FROM TGFFIN FIN ");
				// Counts titles still open, or settled after today.
				queLimCredMes.appendSql("WHERE (FIN.DHBAIXA IS NULL OR FIN.DHBAIXA > :DTBAIXA) ");
				queLimCredMes.appendSql("AND FIN.PROVISAO <> :PROVISAO ");
				// Includes receivables (RECDESP 1) and any title of this note, whatever its
				// RECDESP.
				queLimCredMes.appendSql("AND (FIN.RECDESP = 1 OR FIN.NUNOTA = :NUNOTA) ");

				// ComercialUtils appends more filter text straight into the buffer, so it must
				// come after the WHERE conditions and before GROUP BY.
				ComercialUtils.criaFiltroLimiteCreditoDebito(queLimCredMes.getSqlBuf(), "FIN");

				// provisoes ja baixadas nao entram no calculo
				queLimCredMes.appendSql("AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL) ");

				if (!limiteCredPorMatriz) {
					queLimCredMes.appendSql(" AND FIN.CODPARC = :CODPARC ");
				} else {
					// With matriz on, the partner set is every partner whose head is the code,
					// plus the code itself.
					queLimCredMes.appendSql(
							" AND FIN.CODPARC IN (SELECT DISTINCT CODPARC FROM TGFPAR WHERE CODPARCMATRIZ = :CODPARC OR CODPARC = :CODPARC) ");
				}
				queLimCredMes.appendSql("GROUP BY FIN.DTVENC ");
				queLimCredMes.appendSql("ORDER BY FIN.DTVENC ");

				queLimCredMes.setNamedParameter("NUNOTA", cabVO.getProperty("NUNOTA"));
				queLimCredMes.setNamedParameter("DTBAIXA", new Timestamp(TimeUtils.getToday()));

				// With "*", the PROVISAO <> filter does not drop 'S' titles, so provisions count
				// in modes 2 and 4; otherwise titles flagged 'S' are excluded.
				String provisao = ((this.tipoValidacaoLimiteCredito == VALIDA_A_RECEBER_PROVISAO)
						|| (this.tipoValidacaoLimiteCredito == VALIDA_A_RECEBER_PROVISAO_MENSAL)) ? "*" : "S";

				queLimCredMes.setNamedParameter("PROVISAO", provisao);

				// The head code is bound when matriz is on, matching the IN subquery above.
				BigDecimal codParc = limiteCredPorMatriz && parceiroVO.asBigDecimal("CODPARCMATRIZ") != null
						? (BigDecimal) parceiroVO.asBigDecimal("CODPARCMATRIZ")
						: (BigDecimal) parceiroVO.asBigDecimal("CODPARC");
				queLimCredMes.setNamedParameter("CODPARC", codParc);

				rset = queLimCredMes.executeQuery();
				BigDecimal vlrPrimeiroMes = BigDecimal.ZERO;
				int ano = 0;
				int mes = 0;
				int anoAnt = 0;
				int mesAnt = 0;
				String mensagem = null;
				boolean ultrapassouLimite = false;
				// The first row seeds both the current and previous month, so the loop starts
				// inside that month.
				boolean eof = !rset.next();
				if (!eof) {
					Timestamp dtVenc = rset.getTimestamp("DTVENC");
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(dtVenc.getTime());
					ano = cal.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, and adding 1 gives 1 to 12 for the message.
					mes = cal.get(Calendar.MONTH) + 1;
					anoAnt = ano;
					mesAnt = mes;
				}

				// Trace with limit 1000 and rows Jan-10 400, Jan-20 300, Feb-05 800. The January
				// rows sum to 700. The February row triggers a flush: 700 does not exceed the
				// limit, so vlrPrimeiroMes becomes 700 and the total resets. February then adds
				// 800 and the end of rows flushes again; the result is 700. If February were 1100,
				// the loop would break with a message for month 02.
				while (!eof) {
					if (anoAnt == ano && mesAnt == mes) {
						total = total.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("DEBITO")));
					}

					eof = !rset.next();
					if (!eof) {
						Timestamp dtVenc = rset.getTimestamp("DTVENC");
						Calendar cal = new GregorianCalendar();
						cal.setTimeInMillis(dtVenc.getTime());
						ano = cal.get(Calendar.YEAR);
						mes = cal.get(Calendar.MONTH) + 1;
					}

					// Flushes when the month changes or no rows remain. At end of rows, ano and
					// mes keep the last row's month.
					if (eof || anoAnt != ano || mesAnt != mes) {
						if (total.compareTo(limite) > 0) {
							mensagem = getMensagemLimiteCredMensal(limite, total, mesAnt, anoAnt, df);
							ultrapassouLimite = true;
							break;
						}

						// Keeps the first non-zero month total; a month summing to zero leaves the
						// slot to the next month.
						if (vlrPrimeiroMes.compareTo(BigDecimal.ZERO) == 0) {
							vlrPrimeiroMes = total;
						}

						total = BigDecimal.ZERO;
						anoAnt = ano;
						mesAnt = mes;
					}
				}

				// Applies the same overflow check and first-month capture as the loop flush,
				// guarded so it does nothing after an overflow.
				if (!ultrapassouLimite && (anoAnt != ano || mesAnt != mes)) {
					if (total.compareTo(limite) > 0) {
						mensagem = getMensagemLimiteCredMensal(limite, total, mesAnt, anoAnt, df);
						ultrapassouLimite = true;
					}

					if (!ultrapassouLimite) {
						if (vlrPrimeiroMes.compareTo(BigDecimal.ZERO) == 0) {
							vlrPrimeiroMes = total;
						}

						total = BigDecimal.ZERO;
						anoAnt = ano;
						mesAnt = mes;
					}
				}

				// With no overflow, the returned value is the first month's total, not the last
				// month's.
				if (!ultrapassouLimite) {
					total = vlrPrimeiroMes;
				}

				if (ultrapassouLimite) {
					apagar = false;
					// Event 15 request carrying the monthly limit and the overflowing month's
					// total, with the same AD_REQUISIT rule as the general check.
					if (usaLiberacaoLimite) {
						BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();

						if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")) {
							if (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
								codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
							}
						}

						LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB",
								15, BigDecimal.ZERO, "", limite, BigDecimal.ZERO,
								total, BigDecimal.ZERO, codRequisit);
						liberacao.setCodTipOper((BigDecimal) cabVO.asBigDecimal("CODTIPOPER"));
						liberacao.setCodCenCus((BigDecimal) cabVO.asBigDecimal("CODCENCUS"));
						LiberacaoAlcadaHelper.processarLiberacao(liberacao);
						if (liberacao.isPendente()) {
							liberacoesSolicitadas.add(liberacao);
							mensagens.add(mensagem + " Há liberação pendente");
						}
					} else {
						// Without the release feature, it throws IllegalStateException unless the
						// session property lancaExcecaoLimiteCredito is false.
						boolean lancaExcecaoLimiteCredito = ((Boolean) JapeSessionContext
								.getProperty("lancaExcecaoLimiteCredito", Boolean.TRUE)).booleanValue();
						if (lancaExcecaoLimiteCredito) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04046",
									new IllegalStateException(mensagem));
						}
					}
				}
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}

		// Also runs when no monthly limit applies to the partner, clearing any event 15 request
		// for the note.
		if (apagar) {
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(15,
					cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
		}
		return total.doubleValue();
	}

	/**
	 * Sums VLRDESDOB of the partner's (or matriz group's) open receivables, excluding titles of
	 * the given note, rounded to 2 places. Values are bound by position in the order the ? marks
	 * are appended: today, provision flag, note, code, and the code again with matriz.
	 */
	public double getLimiteNegociado(BigDecimal codParc, BigDecimal nuNota) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			StringBuffer buf = new StringBuffer("SELECT SUM(F.VLRDESDOB) AS DEBITO ");
			buf.append("FROM TGFFIN F ");
			buf.append("WHERE (F.DHBAIXA IS NULL OR F.DHBAIXA > ? ) ");
			buf.append("AND F.RECDESP = 1 ");
			buf.append("AND F.PROVISAO <> ? ");
			// The IS NULL branch keeps titles without a note, which a plain <> comparison would
			// drop under SQL null rules.
			buf.append("AND (F.NUNOTA <> ? OR F.NUNOTA IS NULL) ");
			ComercialUtils.criaFiltroLimiteCreditoDebito(buf, "F");
			// provisoes ja baixadas nao entram no calculo
			buf.append("AND (F.PROVISAO = 'N' OR F.DHBAIXA IS NULL) ");
			boolean limiteCredPorMatriz = (Boolean) MGECoreParameter.getParameter("com.limite.credito.por.matriz");
			if (limiteCredPorMatriz) {
				buf.append(
						"AND F.CODPARC IN (SELECT DISTINCT CODPARC FROM TGFPAR WHERE CODPARCMATRIZ = ? OR CODPARC = ? )");
			} else {
				buf.append("AND F.CODPARC = ?");
			}
			// Only mode 4 uses "*" here, while the monthly query also uses it for mode 2.
			String provisao = this.tipoValidacaoLimiteCredito == VALIDA_A_RECEBER_PROVISAO ? "*" : "S";
			Timestamp dtHoje = new Timestamp(TimeUtils.getToday());
			PreparedStatement psLimNegMensal = jdbc.getPreparedStatement(buf.toString());
			psLimNegMensal.setTimestamp(1, dtHoje);
			psLimNegMensal.setString(2, provisao);
			psLimNegMensal.setBigDecimal(3, nuNota);
			psLimNegMensal.setBigDecimal(4, codParc);
			if (limiteCredPorMatriz) {
				psLimNegMensal.setBigDecimal(5, codParc);
			}
			ResultSet rs = psLimNegMensal.executeQuery();
			if (rs.next()) {
				result = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DEBITO")), 2);
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return result.doubleValue();
	}

	/**
	 * Same receivable sum limited to DTNEG between dataIni and dataFim inclusive. It has no
	 * PROVISAO <> filter and the result is not rounded.
	 */
	public double getLimiteNegociadoMensal(BigDecimal codParc, BigDecimal nuNota, Timestamp dataIni,
			Timestamp dataFim) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal result = BigDecimal.ZERO;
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
			ComercialUtils.criaFiltroLimiteCreditoDebito(buf, "F");
			// provisoes ja baixadas nao entram no calculo
			buf.append("AND (F.PROVISAO = 'N' OR F.DHBAIXA IS NULL) ");
			boolean limiteCredPorMatriz = (Boolean) MGECoreParameter.getParameter("com.limite.credito.por.matriz");
			if (limiteCredPorMatriz) {
				buf.append("AND F.CODPARC IN (SELECT DISTINCT CODPARC FROM TGFPAR WHERE CODPARCMATRIZ = ? OR CODPARC = ?)");
			} else {
				buf.append("AND F.CODPARC = ?");
			}
			Timestamp dtHoje = new Timestamp(TimeUtils.getToday());
			// Parameters are added in the order of the ? marks, with codParc added twice when
			// matriz is on.
			sql.addParameter(dtHoje);
			sql.addParameter(dataIni);
			sql.addParameter(dataFim);
			sql.addParameter(nuNota);
			sql.addParameter(codParc);
			if (limiteCredPorMatriz) {
				sql.addParameter(codParc);
			}
			ResultSet rs = sql.executeQuery(buf);
			if (rs.next()) {
				result = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DEBITO"));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return result.doubleValue();
	}

	/**
	 * Three-line message. The month is zero-padded: 3 prints as "03", so March 2024 shows as
	 * "03/2024".
	 */
	private String getMensagemLimiteCredMensal(BigDecimal limite, BigDecimal total, int mes, int ano,
			DecimalFormat df) {
		StringBuffer buff = new StringBuffer();

		buff.append("Limite Crédito Mensal: ").append(df.format(limite)).append('\n');
		buff.append("Mes/Ano: ").append(mes < 10 ? "0" + mes : mes + "").append('/').append(ano).append('\n');
		buff.append("Financeiro pendente: ").append(df.format(total));
		return buff.toString();
	}

	/**
	 * Returns the helper's own collection, so changes made through it affect later reads.
	 */
	public Collection<String> getMensagens() {
		return mensagens;
	}

	public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
		return liberacoesSolicitadas;
	}

}
