/*
 * Turns a ContratoCivil record into a confirmed CabecalhoNota. It clones a model note chosen by a
 * parameter and fills the header from the contract. It then adds one item per ItemContratoCivil,
 * confirms the note through CACHelper, creates Financeiro installments from each NegociacaoCivil
 * and splits the note across CODCENCUS values as RateioRecDesp rows. Static helpers keep a
 * FinanceiroCivil history that links generated titles to their contract, and they create or update
 * provision titles carrying exchange variation, also after a renegotiation. The remaining public
 * methods evaluate a contract formula for a title and create, record or collapse RateioRecDesp
 * splits, each inside its own JapeSession.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.AvaliadorFormulaCivil;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class CivilHelper {
	/**
	 * Shared by all instances for the percentage divisions in rateiaUnidades: 64 significant
	 * digits with HALF_UP, so a non-terminating quotient such as 100/3 is rounded instead of
	 * throwing ArithmeticException, which a plain BigDecimal.divide would do.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Primary key of the CabecalhoNota that inserirPedido clones as a model. It is read once per
	 * instance in the constructor and is 0 when the parameter is unset, which inserirPedido
	 * rejects.
	 */
	private int paramModConCivil;

	public CivilHelper() throws Exception{
		inicializaParametros();
	}

	private void inicializaParametros() throws Exception {
		// getValueOrZero turns a missing parameter into zero, so an unset value reaches
		// inserirPedido as 0 rather than as a null.
		this.paramModConCivil = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("nota.modelo.contrato.civil")).intValue();
	}

	private BigDecimal getVendedorUsuLogado() throws Exception {
		// Resolves the seller tied to the authenticated user's ID; the result becomes CODVEND of
		// the new header.
		return ComercialUtils.getVendedorUsuLogado(AuthenticationInfo.getCurrent().getUserID());
	}

	/**
	 * Generates the note for one contract in a fixed order. The header must exist first because
	 * the items, the confirmation, the titles and the splits all key off its NUNOTA.
	 * incluirFinanceiro reloads the note by NUNOTA, so it reads the values as they stand after
	 * confirmation.
	 */
	public void inserirPedido(ServiceContext ctx, BigDecimal numContrato) throws Exception {
		DynamicVO notaModeloVO = null;
		BarramentoRegra bregras = null;

		// Rejects an unset model parameter before any lookup or write.
		if (paramModConCivil == 0)
			throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E03413", new Exception("Parâmetro MODELONOTACIVIL deve ser Informado!"));

		// A contract yields at most one note: any CabecalhoNota already carrying this CODCC aborts
		// the call, so a repeated request does not duplicate the note.
		Collection<DynamicVO> contratoList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.CODCC = ?", new Object[] { numContrato }));
		if (!(contratoList.isEmpty())) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03414", new IllegalStateException("O Contrato já Foi Gerado."));
		}

		// The parameter is used directly as the model note's primary key; that note's values seed
		// the new header.
		notaModeloVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", Integer.valueOf(paramModConCivil));

		bregras = inserirCabecalhoNota(notaModeloVO, numContrato, ctx);
		// The new header, with the NUNOTA assigned on insert, is read from the state held by the
		// returned rule bus, not from the clone built before the insert.
		DynamicVO cabecalhoNotaVO = (DynamicVO)bregras.getState().getNewVO();
		incluirItens(cabecalhoNotaVO, ctx);
		aprovarNota(ctx, cabecalhoNotaVO, bregras);
		incluirFinanceiro(cabecalhoNotaVO.asBigDecimal("NUNOTA"));
		incluirRateio(cabecalhoNotaVO);
	}

	/**
	 * Builds the new header from a clone of the model, overrides fields with contract, operation
	 * type and session data, and has CACHelper insert it. It returns the rule bus that aprovarNota
	 * later reuses.
	 */
	private BarramentoRegra inserirCabecalhoNota(DynamicVO notaModeloVO, BigDecimal numContrato, ServiceContext ctx) throws Exception {
		// Validation runs on the model before anything is cloned or persisted.
		validacoesNotaModelo(notaModeloVO);

		long hoje =TimeUtils.getToday();
		CACHelper cacHelper = new CACHelper();

		DynamicVO newNotaVO = notaModeloVO.buildClone();

		DynamicVO voContrato = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("ContratoCivil", numContrato);

		// Only the first row of each result is used. The operation type comes from the contract,
		// while the negotiation type comes from the model note.
		Collection topList = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao",
				"this.CODTIPOPER = ?", new Object[] { voContrato.asBigDecimal("CODTIPOPER") }));

		Collection tpvList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao",
				"this.CODTIPVENDA = ?", new Object[] { notaModeloVO.asBigDecimal("CODTIPVENDA") }));

		DynamicVO topVO = (DynamicVO)topList.iterator().next();
		DynamicVO tpvVO = (DynamicVO)tpvList.iterator().next();

		// Both NUNOTA and the VO's primary key are cleared, so persistence creates a new note
		// instead of addressing the model's row.
		newNotaVO.setProperty("NUNOTA", null);
		newNotaVO.setPrimaryKey(null);
		newNotaVO.setProperty("CODEMP", voContrato.asBigDecimal("CODEMP"));
		newNotaVO.setProperty("CODPARC", voContrato.asBigDecimal("CODPARCFIN"));
		newNotaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		// Negotiation and movement dates both take the contract date, while DTALTER and HRMOV take
		// the current clock.
		newNotaVO.setProperty("DTNEG" , voContrato.asTimestamp("DTCONTRATO"));
		newNotaVO.setProperty("DTMOV" , voContrato.asTimestamp("DTCONTRATO"));
		newNotaVO.setProperty("CODNAT" , voContrato.asBigDecimal("Empreendimento.CODNAT"));
		newNotaVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		newNotaVO.setProperty("CODUSU", (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado"));
		newNotaVO.setProperty("CODVEND", getVendedorUsuLogado());
		newNotaVO.setProperty("CIF_FOB", "F");
		newNotaVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		newNotaVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
		// The DHALTER stamps of the operation type and the negotiation type are stored with the
		// header, which fixes the version of each that the note refers to.
		newNotaVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		newNotaVO.setProperty("PENDENTE", "S");
		newNotaVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
		newNotaVO.setProperty("CODMOEDA", voContrato.asBigDecimal("CODMOEDA"));

		// The exchange rate is filled only when the operation type sets OBTERVLRMOEDAFAT to "S"
		// and the contract supplies a currency. The rate is quoted for today, not for the contract
		// date.
		if ("S".equals(topVO.asString("OBTERVLRMOEDAFAT")) && (newNotaVO.getProperty("CODMOEDA") != null))
			newNotaVO.setProperty("VLRMOEDA", ComercialUtils.getCotacaoMoeda((BigDecimal)newNotaVO.getProperty("CODMOEDA"), new Timestamp(hoje)));

		// CODCC links the note back to the contract; the duplicate check in inserirPedido and the
		// unit lookup in incluirItens both depend on it.
		newNotaVO.setProperty("CODCC", voContrato.asBigDecimal("CODCC"));

		BarramentoRegra bregras = cacHelper.incluirAlterarCabecalho(ctx, 
				PrePersistEntityState.build(dwfFacade, "CabecalhoNota", newNotaVO, null, null));

		return bregras;
	}

	private void aprovarNota(ServiceContext ctx, DynamicVO cabecalhoNotaVO, BarramentoRegra bregras) throws Exception {
		CACHelper cacHelper = new CACHelper();
		// The context is set up from ctx before confirmation, which reuses the rule bus obtained
		// when the header was inserted.
		CACHelper.setupContext(ctx);
		cacHelper.confirmarNota(cabecalhoNotaVO.asBigDecimal("NUNOTA"), bregras, false);
	}

	/**
	 * Builds one XML item per contract unit and sends all of them to CACHelper in a single call
	 * after the loop.
	 */
	private void incluirItens(DynamicVO cabecalhoNotaVO, ServiceContext ctx) throws Exception {
		Collection<DynamicVO> unidadeList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemContratoCivil",
				"this.CODCC = ?", new Object[] { cabecalhoNotaVO.asBigDecimal("CODCC") }));

		// A contract without ItemContratoCivil rows is rejected at this point.
		if (unidadeList.isEmpty()) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR,"CORE_E03415", new IllegalStateException("O Contrato deve possuir uma Unidade."));
		}

		Element itensElem = new Element("itens");

		CACHelper cacHelper = new CACHelper();
		CACHelper.setupContext(ctx);

		// SEQUENCIA numbers the items 1, 2, 3 and so on, in the iteration order of the finder
		// result.
		int sequencia = 1;
		Iterator ite = unidadeList.iterator();
		DynamicVO itemUnidade;
		while (ite.hasNext()) {
			itemUnidade = (DynamicVO)ite.next();

			Element itemElem = new Element("item");
			// The item's NUNOTA is sent empty; the note number reaches incluirAlterarItem as its
			// own argument.
			itemElem.addContent(new Element("NUNOTA").setText(null));
			XMLUtils.addContentElement(itemElem, "CODEMP", cabecalhoNotaVO.asBigDecimal("CODEMP"));
			XMLUtils.addContentElement(itemElem, "SEQUENCIA", Integer.valueOf(sequencia));
			XMLUtils.addContentElement(itemElem, "CODPROD", itemUnidade.asBigDecimal("CODPROD"));
			XMLUtils.addContentElement(itemElem, "CODVOL", itemUnidade.asString("Produto.CODVOL"));
			// Each unit becomes one item of quantity 1, so VLRUNIT and VLRTOT both take the unit's
			// VLRNEG, and VLRCUS takes VLRTAB.
			XMLUtils.addContentElement(itemElem, "QTDNEG", Integer.valueOf(1));
			XMLUtils.addContentElement(itemElem, "VLRUNIT", itemUnidade.asBigDecimal("VLRNEG"));
			XMLUtils.addContentElement(itemElem, "VLRTOT", itemUnidade.asBigDecimal("VLRNEG"));
			XMLUtils.addContentElement(itemElem, "VLRCUS", itemUnidade.asBigDecimal("VLRTAB"));

			// Selects the TipoOperacao row with the greatest DHALTER for the note's CODTIPOPER.
			// The lookup depends only on the header, so every iteration gets the same row.
			FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.DHALTER = "+ "(select max(top.dhalter) from tgftop top "+ "where top.codtipoper = this.CODTIPOPER AND this.CODTIPOPER = ?)",
					new Object[] { cabecalhoNotaVO.asBigDecimal("CODTIPOPER") });

			Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP, TipoOperacaoVO.class);
			TipoOperacaoVO topVO = (TipoOperacaoVO)tops.iterator().next();

			// An item is flagged as a reservation only when ATUALEST is "R".
			if ("R".equals(topVO.asString("ATUALEST")))
				itemElem.addContent(new Element("RESERVA").setText("S"));
			else
				itemElem.addContent(new Element("RESERVA").setText("N"));

			BigDecimal atualEst = null;
			String topAtualEst = topVO.asString("ATUALEST");

			// Maps ATUALEST to the stock effect. "B" gives -1, "R" or "E" give 1 because each is
			// found in the string "R-E", and another letter such as "N" gives 0.
			if ("B".equals(topAtualEst))
				atualEst = BigDecimal.valueOf(-1L);
			else {
				atualEst = "R-E".indexOf(topAtualEst)>-1 ? BigDecimal.ONE : BigDecimal.ZERO;
			}

			itemElem.addContent(new Element("ATUALESTOQUE").setText(atualEst.toString()));

			// The remaining third-party, deviation and discount fields are sent as fixed values
			// "N" and "0".
			itemElem.addContent(new Element("ATUALESTTERC").setText("N"));
			itemElem.addContent(new Element("TERCEIROS").setText("N"));
			itemElem.addContent(new Element("DESVIOPADRAO").setText("0"));
			itemElem.addContent(new Element("DESVIOPADRAOINF").setText("0"));
			itemElem.addContent(new Element("PERCDESC").setText("0"));
			itemElem.addContent(new Element("VLRDESC").setText("0"));

			XMLUtils.printFromDebug(itemElem);
			itensElem.addContent(itemElem);

			++sequencia;
		}

		// A single call adds every built item to the note.
		cacHelper.incluirAlterarItem(cabecalhoNotaVO.asBigDecimal("NUNOTA"), ServiceContext.getCurrent(), itensElem, false);
	}

	/**
	 * Creates the financial titles of a note from its contract's NegociacaoCivil rows. Each
	 * negotiation yields QTDPAR installments, and each installment is created as a Financeiro and
	 * recorded in the FinanceiroCivil history. Because the method is public, it can also run for
	 * an existing NUNOTA outside inserirPedido.
	 */
	public void incluirFinanceiro(BigDecimal nunota) throws Exception {
		DynamicVO cabecalhoNotaVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunota });
		DynamicVO contratoVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("ContratoCivil", cabecalhoNotaVO.asBigDecimal("CODCC"));

		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
		// CentralFinanceiro is initialised with the note, and excluiFinanceiro runs before any
		// title is created, so its effect on the note's existing titles comes before generation.
		centralFinanceiro.inicializaNota(cabecalhoNotaVO.asBigDecimal("NUNOTA"));
		centralFinanceiro.excluiFinanceiro(cabecalhoNotaVO.asBigDecimal("NUNOTA"));
		Collection<DynamicVO> negList = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NegociacaoCivil", "this.CODCC = ?", new Object[] { cabecalhoNotaVO.asBigDecimal("CODCC") }));
		// A contract without negotiations is rejected before any title is created.
		if (negList.isEmpty()) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR,"CORE_E03416", new IllegalStateException("O Contrato deve Possuir uma Negociação."));
		}
		DynamicVO topVO = ComercialUtils.getTipoOperacao((BigDecimal)cabecalhoNotaVO.asBigDecimal("CODTIPOPER"));
		String provisao = null;
		// Titles are provisional ("S") when the operation type's TIPATUALFIN is "P" and "N"
		// otherwise; the same flag applies to every installment.
		if ("P".equals(topVO.asString("TIPATUALFIN")))
			provisao = "S";
		else {
			provisao = "N";
		}
		Iterator negociacao = negList.iterator();
		while (negociacao.hasNext()) {
			DynamicVO negociacaoVO = (DynamicVO)negociacao.next();
			Timestamp dtVenc = null;
			// Installment numbering restarts at 1 for each negotiation, and the due date is reset.
			int nudesdob = 1;

			// A QTDPAR of 0 creates no titles for that negotiation.
			for (int i = 0; i < negociacaoVO.asInt("QTDPAR"); ++i) {
				PersistentLocalEntity finAtualEntity = null;

				FinanceiroVO finVO = (FinanceiroVO)((DynamicVO)this.dwfFacade.getDefaultValueObjectInstance("Financeiro")).wrapInterface(FinanceiroVO.class);

				finVO.setProperty("NUNOTA", cabecalhoNotaVO.getProperty("NUNOTA"));
				// Produces text such as "Neg. 7 - 2/12" for the second of twelve installments of
				// negotiation 7.
				finVO.setProperty("HISTORICO", "Neg. " + negociacaoVO.asBigDecimal("NUMNEG").toString() + " - " + String.valueOf(nudesdob) + "/" + negociacaoVO.asBigDecimal("QTDPAR").toString());
				finVO.setProperty("CODEMP", cabecalhoNotaVO.getProperty("CODEMP"));
				finVO.setProperty("CODPARC", cabecalhoNotaVO.getProperty("CODPARC"));
				finVO.setProperty("NUMNOTA", cabecalhoNotaVO.getProperty("NUMNOTA"));
				finVO.setProperty("SERIENOTA", cabecalhoNotaVO.getProperty("SERIENOTA"));
				finVO.setProperty("DTNEG", cabecalhoNotaVO.getProperty("DTNEG"));
				finVO.setProperty("CODNAT", contratoVO.asBigDecimal("Empreendimento.CODNAT"));
				finVO.setProperty("CODCENCUS", cabecalhoNotaVO.getProperty("CODCENCUS"));
				finVO.setProperty("CODTIPTIT", negociacaoVO.getProperty("CODTIPTIT"));
				finVO.setProperty("CODCTABCOINT", negociacaoVO.getProperty("CODCTABCOINT"));
				finVO.setProperty("VLRDESDOB", negociacaoVO.getProperty("VLRPAR"));
				// The receivable/payable sign is copied from the operation type's ATUALFIN.
				finVO.setProperty("RECDESP", topVO.asBigDecimal("ATUALFIN"));
				finVO.setProperty("PROVISAO", provisao);
				finVO.setProperty("CODCC", contratoVO.getProperty("CODCC"));

				// The first installment falls due on DATAINI; the calendar round trip keeps the
				// same instant.
				if (i == 0) {
					dtVenc = negociacaoVO.asTimestamp("DATAINI");
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(dtVenc.getTime());
					dtVenc = new Timestamp(cal.getTimeInMillis());
				}
				else if (negociacaoVO.asString("TIPVENC").equals("M")) {
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(dtVenc.getTime());
					cal.set(5, negociacaoVO.asInt("DIAVENC"));
					dtVenc = new Timestamp(cal.getTimeInMillis());
				}

				// The due date passes through FeriadoUtil.vencimentoParaSegunda with the partner
				// before it is stored, while dtVenc itself stays unadjusted for the next step.
				finVO.setProperty("DTVENC", FeriadoUtil.vencimentoParaSegunda(dtVenc, cabecalhoNotaVO.asBigDecimal("CODPARC"), true));
				finVO.setProperty("DTENTSAI", cabecalhoNotaVO.getProperty("DTENTSAI"));
				finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(cabecalhoNotaVO.asTimestamp("DTMOV"), cabecalhoNotaVO.asBigDecimal("HRMOV")));
				finVO.setProperty("CODTIPOPER", cabecalhoNotaVO.getProperty("CODTIPOPER"));
				finVO.setProperty("DHTIPOPER", cabecalhoNotaVO.getProperty("DHTIPOPER"));
				finVO.setProperty("CODVEND", cabecalhoNotaVO.getProperty("CODVEND"));
				finVO.setProperty("CODMOEDA", negociacaoVO.getProperty("CODMOEDA"));
				// The bank code is read from the ContaBancaria of the negotiation's CODCTABCOINT,
				// with one lookup per installment.
				DynamicVO contabancoVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", negociacaoVO.getProperty("CODCTABCOINT"));
				finVO.setProperty("CODBCO", contabancoVO.getProperty("CODBCO"));
				finVO.setProperty("ORIGEM", "E");
				finAtualEntity = this.dwfFacade.createEntity("Financeiro", finVO);

				DynamicVO finAtualVO = (DynamicVO)finAtualEntity.getValueObject();

				// The history row is written right after creation because it needs the NUFIN
				// assigned to the new title.
				histFinanceiro(finAtualVO, negociacaoVO);
				// Advances the date for the next installment. Monthly negotiations add one month
				// (field 2 is Calendar.MONTH). Other types add PERIODO days, so PERIODO 30 spaces
				// the due dates 30 days apart.
				if (negociacaoVO.asString("TIPVENC").equals("M")) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(dtVenc);
					calendar.add(2, 1);
					dtVenc = new Timestamp(calendar.getTimeInMillis());
				}
				else {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(dtVenc);
					calendar.add(5, negociacaoVO.asInt("PERIODO"));
					dtVenc = new Timestamp(calendar.getTimeInMillis());
				}
				++nudesdob;
			}
		}
	}

	/**
	 * Finds the FinanceiroCivil history of a title by CODCC and NUFIN; the history's own NUFIN
	 * points at the variation title once one exists. If that NUFIN is positive, only the existing
	 * Financeiro's VLRDESDOB is replaced. Otherwise a copy of the origin title is created as a
	 * provisional title worth vlrvarcambial, and its NUFIN is stored in the history, so later
	 * calls update that title instead of creating another.
	 */
	public static void proviVariacao(DynamicVO tituloOrigemVO, BigDecimal vlrvarcambial) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// This is zero when unset, and then the copied title keeps the origin's operation type.
		BigDecimal paramTopVarProvi = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("top.provi.var.civil"));
		PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("FinanceiroCivil", new Object[] { tituloOrigemVO.asBigDecimal("CODCC"), tituloOrigemVO.asBigDecimal("NUFIN") });
		DynamicVO histFinanceiro = (DynamicVO)entity.getValueObject();
		if (histFinanceiro.asInt("NUFIN") > 0) {
			PersistentLocalEntity entFin = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { histFinanceiro.asBigDecimal("NUFIN") });
			DynamicVO finVO = (DynamicVO)entFin.getValueObject();
			finVO.setProperty("VLRDESDOB", vlrvarcambial);
			entFin.setValueObject((EntityVO)finVO);
		}
		else {
			FinanceiroVO tituloGeradoVO = (FinanceiroVO)((DynamicVO)dwfFacade.getDefaultValueObjectInstance("Financeiro")).wrapInterface(FinanceiroVO.class);

			// The copy starts from the origin, then clears NUFIN and NUNOTA, so the new title is
			// numbered afresh and is not tied to the note.
			ValueObjectManager.getSingleton().copyValueObject(tituloOrigemVO, tituloGeradoVO);
			tituloGeradoVO.setProperty("NUFIN", null);
			tituloGeradoVO.setProperty("NUNOTA", null);

			tituloGeradoVO.setProperty("VLRDESDOB", vlrvarcambial);

			// The variation amount moves into VLRDESDOB, and ORIGEM "F" sets these titles apart
			// from the "E" titles created by incluirFinanceiro.
			tituloGeradoVO.setProperty("VLRVARCAMBIAL", null);
			tituloGeradoVO.setProperty("PROVISAO", "S");
			tituloGeradoVO.setProperty("ORIGEM", "F");

			if (!paramTopVarProvi.equals(BigDecimal.ZERO)) {
				Collection topList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { paramTopVarProvi }));
				DynamicVO topVO = (DynamicVO)topList.iterator().next();
				tituloGeradoVO.setProperty("CODTIPOPER", paramTopVarProvi);
				tituloGeradoVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
			}
			PersistentLocalEntity finAtualEntity = null;
			finAtualEntity = dwfFacade.createEntity("Financeiro", tituloGeradoVO);
			DynamicVO finAtualVO = (DynamicVO)finAtualEntity.getValueObject();
			// Linking the new NUFIN back to the history is what sends the next call for this title
			// into the update branch.
			histFinanceiro.setProperty("NUFIN", finAtualVO.getProperty("NUFIN"));
			entity.setValueObject((EntityVO)histFinanceiro);
		}
	}

	/**
	 * Writes a FinanceiroCivil row that links a title (NUFINORIG) to its contract. Titles whose
	 * CODCC is null or zero are skipped, since asBigDecimalOrZero maps null to zero. NUMNEG comes
	 * from the negotiation, or is 0 when none is given.
	 */
	private static void histFinanceiro(DynamicVO atualFin, DynamicVO negociacaoVO) throws Exception {
		if (atualFin.asBigDecimalOrZero("CODCC").compareTo(BigDecimal.ZERO) != 0) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO hstFinanceiro = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("FinanceiroCivil");

			hstFinanceiro.setProperty("CODCC", atualFin.getProperty("CODCC"));

			if (negociacaoVO != null) {
				hstFinanceiro.setProperty("NUMNEG", negociacaoVO.getProperty("NUMNEG"));
			}
			else {
				hstFinanceiro.setProperty("NUMNEG", BigDecimal.ZERO);
			}
			hstFinanceiro.setProperty("NUFINORIG", atualFin.getProperty("NUFIN"));

			dwfFacade.createEntity("FinanceiroCivil", (EntityVO)hstFinanceiro);
		}
	}

	private void validacoesNotaModelo(DynamicVO modeloVO) throws Exception {
		// The parameter is cast to Boolean, so it must hold one. When the flag is on, a model
		// whose CODCENCUS reads as 0 is refused.
		boolean exigeCentroResultado = ((Boolean) MGECoreParameter.getParameter("fin.exige.centroresultado.financeiro")).booleanValue();

		if ((exigeCentroResultado) && (modeloVO.asInt("CODCENCUS") == 0))
			throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E03417", new Exception("Erro na nota. O Centro de Resultado deve ser informado.\nO parâmetro 'EXIGCRCFR' está ligado."));
	}

	/**
	 * Splits the note across the rows that queConsAreaUnidade.sql returns for the contract: one
	 * RateioRecDesp per row with PORCENTAGEM_AREA as its percentage. The note is then marked
	 * RATEADO.
	 */
	private void incluirRateio(DynamicVO cabecalhoNotaVO)
			throws Exception
	{
		JdbcWrapper jdbcWrapper = null;

		// The note is reloaded as a persistent entity so the RATEADO flag can be written back
		// through setValueObject; the VO passed in is not persisted here.
		PersistentLocalEntity entity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", 
				new Object[] { cabecalhoNotaVO.asBigDecimal("NUNOTA") });
		DynamicVO notaVO = (DynamicVO)entity.getValueObject();
		try
		{
			jdbcWrapper = this.dwfFacade.getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.loadSql(getClass(), "queConsAreaUnidade.sql");
			sql.setNamedParameter("CODCC", cabecalhoNotaVO.getProperty("CODCC"));
			ResultSet rset = sql.executeQuery();

			RowSet rowSet = RowSet.buildFromResultSet(rset);
			RowSet.RowSetNavigator queRatAreaUnidadeNavigator = rowSet.navigator();

			while (queRatAreaUnidadeNavigator.hasNext()) {
				RowSet.Row queRatAreaUnidade = queRatAreaUnidadeNavigator.next();
				DynamicVO rateioVO = (DynamicVO)this.dwfFacade.getDefaultValueObjectInstance("RateioRecDesp");
				rateioVO.setProperty("CODNAT", notaVO.asBigDecimal("CODNAT"));
				rateioVO.setProperty("CODCENCUS", queRatAreaUnidade.getBigDecimal("CODCENCUS"));
				rateioVO.setProperty("CODCTACTB", queRatAreaUnidade.getBigDecimal("CODCTACTB"));
				rateioVO.setProperty("PERCRATEIO", queRatAreaUnidade.getBigDecimal("PORCENTAGEM_AREA"));
				// Each split's NUFIN is set to the note's NUNOTA.
				rateioVO.setProperty("NUFIN", notaVO.getProperty("NUNOTA"));
				rateioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				rateioVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
				this.dwfFacade.createEntity("RateioRecDesp", (EntityVO)rateioVO);
			}

			// The flag is set even when the query returns no rows.
			notaVO.setProperty("RATEADO", "S");
			entity.setValueObject((EntityVO)notaVO);
		} finally {
			// The JDBC session is closed here also when the query or an insert fails.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Evaluates the contract formula for a title at dtAtualizacao and returns a result element
	 * with the rounded value, the currency name, the quote and the formula description.
	 */
	public Element getValorFormula(Timestamp dtAtualizacao, DynamicVO financeiro) throws Exception {
		Element result = new Element("result");
		String formula = "";
		String nmFormula = "";
		String moeda = "";
		BigDecimal numMoeda;
		EntityDAO formDAO = this.dwfFacade.getDAOInstance("HistoricoFormula");
		// Matches HistoricoFormula rows of the title's contract whose date-only DTINICIO equals
		// the latest one not after the date of dtAtualizacao. With start dates on days 1 and 20
		// and an update on day 15, the row from day 1 wins. Times are cleared, so a start on the
		// same day counts.
		FinderWrapper finFinder = new FinderWrapper(formDAO.getEntityName(), "onlyDate(this.DTINICIO) = (SELECT MAX(onlyDate(HTF.DTINICIO)) FROM TCCHTF HTF WHERE onlyDate(HTF.DTINICIO) <= ? AND HTF.CODCC = ?) and this.CODCC = ?", 
				new Object[] { new Timestamp(TimeUtils.clearTime(dtAtualizacao.getTime())), financeiro.asBigDecimal("CODCC"), financeiro.asBigDecimal("CODCC") });

		Collection lstFormula = this.dwfFacade.findByDynamicFinderAsVO(finFinder);
		DynamicVO contratoVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("ContratoCivil", financeiro.getProperty("CODCC"));
		// When no history row matches, the formula, description and currency come from the
		// contract itself.
		if (!(lstFormula.isEmpty())) {
			DynamicVO formulaVO = (DynamicVO)lstFormula.iterator().next();
			formula = formulaVO.asString("FormulaCivil.FORMULA");
			nmFormula = formulaVO.asString("FormulaCivil.DESCRFORM");
			moeda = formulaVO.asString("Moeda.NOMEMOEDA");
			numMoeda = formulaVO.asBigDecimal("CODMOEDA");
		}
		else {
			formula = contratoVO.asString("FormulaCivil.FORMULA");
			nmFormula = contratoVO.asString("FormulaCivil.DESCRFORM");
			moeda = contratoVO.asString("Moeda.NOMEMOEDA");
			numMoeda = contratoVO.asBigDecimal("CODMOEDA");
		}

		AvaliadorFormulaCivil avaliador = new AvaliadorFormulaCivil();
		avaliador.setContrato(contratoVO);
		avaliador.setFinanceiro(financeiro);
		Double ret = null;
		ret = avaliador.avalia(formula, numMoeda, dtAtualizacao);

		// VLRVARCAMBIAL is rounded to 2 decimals, and VALORCOT is the quote the evaluator reports
		// after avalia.
		result.setAttribute("VLRVARCAMBIAL", BigDecimalUtil.getRounded(ret.doubleValue(), 2).toString());
		result.setAttribute("MOEDA", moeda);
		result.setAttribute("VALORCOT", String.valueOf(avaliador.getCotacaoMoeda()));
		result.setAttribute("DESCRFORM", nmFormula);
		return result;
	}

	/**
	 * Creates one RateioRecDesp per unit element, each in its own JapeSession. Each element's
	 * content is the CODCENCUS of a CentroResultado.
	 */
	public void rateiaUnidades(List<Element> unidades, DynamicVO rateioVO, Boolean rerateio, String tpFracao, BigDecimal somaPercUnidades)
			throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		BigDecimal codcencus;
		for (Element uniElem : unidades) {
			codcencus = XMLUtils.getContentAsBigDecimal(uniElem);
			try {
				hnd = JapeSession.open();
				DynamicVO uniVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("CentroResultado", new Object[] { codcencus });
				BigDecimal fracaoUni = BigDecimal.ZERO;
				// tpFracao "C" selects FRACCONT; any other value selects FRACGEREN.
				if (tpFracao.equals("C"))
					fracaoUni = (BigDecimal)uniVO.asBigDecimal("FRACCONT");
				else {
					fracaoUni = (BigDecimal)uniVO.asBigDecimal("FRACGEREN");
				}
				// The normal share is fraction × PERCRATEIO / 100, so a fraction of 20 with
				// PERCRATEIO 50 gives 10.
				BigDecimal areaRatUni = fracaoUni.multiply((BigDecimal)rateioVO.asBigDecimal("PERCRATEIO"));
				areaRatUni = areaRatUni.divide(new BigDecimal("100"), mathCtx);

				// A re-split replaces that value with fraction × 100 / somaPercUnidades and
				// ignores PERCRATEIO. A fraction of 20 with a sum of 80 gives 25, so the shares of
				// units whose fractions add up to the sum total 100. A zero sum throws
				// ArithmeticException, which is rethrown below.
				if (rerateio) {
					areaRatUni = fracaoUni.multiply(new BigDecimal("100"));
					areaRatUni = areaRatUni.divide(somaPercUnidades, mathCtx);
				}
				DynamicVO novoRateio = (DynamicVO)this.dwfFacade.getDefaultValueObjectInstance("RateioRecDesp");
				novoRateio.setProperty("ORIGEM", rateioVO.getProperty("ORIGEM"));
				novoRateio.setProperty("CODCENCUS", codcencus);
				novoRateio.setProperty("CODNAT", rateioVO.getProperty("CODNAT"));
				novoRateio.setProperty("CODPROJ", rateioVO.getProperty("CODPROJ"));
				novoRateio.setProperty("PERCRATEIO", areaRatUni);
				novoRateio.setProperty("NUFIN", rateioVO.getProperty("NUFIN"));
				novoRateio.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				novoRateio.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
				this.dwfFacade.createEntity("RateioRecDesp", (EntityVO)novoRateio);
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				// The session is closed for each unit on success and on failure alike.
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * Copies the split into a RateioCCivil history row stamped with the current user and time.
	 */
	public void gravaHistorico(DynamicVO rateioVO) 
			throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO hstRateio = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("RateioCCivil");
			hstRateio.setProperty("ORIGEM", rateioVO.getProperty("ORIGEM"));
			hstRateio.setProperty("CODCENCUS", rateioVO.getProperty("CODCENCUS"));
			hstRateio.setProperty("CODNAT", rateioVO.getProperty("CODNAT"));
			hstRateio.setProperty("CODPROJ", rateioVO.getProperty("CODPROJ"));
			hstRateio.setProperty("PERCRATEIO", rateioVO.getProperty("PERCRATEIO"));
			hstRateio.setProperty("NUFIN", rateioVO.getProperty("NUFIN"));
			hstRateio.setProperty("NUMCONTRATO", rateioVO.getProperty("NUMCONTRATO"));
			hstRateio.setProperty("DIGITADO", rateioVO.getProperty("DIGITADO"));
			hstRateio.setProperty("CODPARC", rateioVO.getProperty("CODPARC"));
			hstRateio.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			hstRateio.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
			dwfFacade.createEntity("RateioCCivil", (EntityVO)hstRateio);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Collapses a split. It removes every RateioRecDesp with the same CODPROJ, CODNAT and NUFIN,
	 * then recreates a single row from rateioVO. The removal must come first, or the new row would
	 * match the criteria and be deleted too.
	 */
	public void desRatear(DynamicVO rateioVO)
			throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			FinderWrapper finder = new FinderWrapper("RateioRecDesp", "this.CODPROJ = ? AND this.CODNAT = ? AND this.NUFIN = ?", 
					new Object[] { rateioVO.asBigDecimal("CODPROJ"), rateioVO.asBigDecimal("CODNAT"), rateioVO.asBigDecimal("NUFIN") });

			dwfFacade.removeByCriteria(finder);
			DynamicVO rateioOriginal = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("RateioRecDesp");
			rateioOriginal.setProperty("ORIGEM", rateioVO.getProperty("ORIGEM"));
			rateioOriginal.setProperty("CODCENCUS", rateioVO.getProperty("CODCENCUS"));
			rateioOriginal.setProperty("CODNAT", rateioVO.getProperty("CODNAT"));
			rateioOriginal.setProperty("CODPROJ", rateioVO.getProperty("CODPROJ"));
			rateioOriginal.setProperty("PERCRATEIO", rateioVO.getProperty("PERCRATEIO"));
			rateioOriginal.setProperty("NUFIN", rateioVO.getProperty("NUFIN"));
			rateioOriginal.setProperty("NUMCONTRATO", rateioVO.getProperty("NUMCONTRATO"));
			rateioOriginal.setProperty("DIGITADO", rateioVO.getProperty("DIGITADO"));
			rateioOriginal.setProperty("CODPARC", rateioVO.getProperty("CODPARC"));
			rateioOriginal.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			rateioOriginal.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
			dwfFacade.createEntity("RateioRecDesp", (EntityVO)rateioOriginal);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * One-argument form for titles with no negotiation, which records NUMNEG as 0.
	 */
	public static void histFinanceiro(DynamicVO parcelaVO) throws Exception {
		histFinanceiro(parcelaVO, null);
	}

	/**
	 * The first loop marks each original title that still exists in Financeiro with NURENEG and a
	 * zero RECDESP, sums its VLRDESDOB and adds a Renegociacao row. A positive total is spread
	 * evenly as variation provisions over the new titles; otherwise those titles only get history
	 * rows.
	 */
	public static void renegProvisao(DadosRenegociacao dadosRenegociacao)
			throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		try {
			double vlrProvisao = 0.0D;
			double vlrParcelaProvisao = 0.0D;
			double vlrSomaParcelaCambial = 0.0D;
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// History rows are selected by NUFINORIG among the keys of the original-title map.
			FinderWrapper find = new FinderWrapper("FinanceiroCivil", null, "this.NUFINORIG inCollection[0]", new Object[] { dadosRenegociacao.getTitOriginais().keySet() });
			Collection titulosOriginais = dwfFacade.findByDynamicFinderAsVO(find);

			NativeSql verificaSeFinanceiroExisteSql = new NativeSql(dwfFacade
					.getJdbcWrapper());
			// One statement is reused across iterations. Each ResultSet is closed in the inner
			// finally, and the statement is released in the outer one.
			verificaSeFinanceiroExisteSql.setReuseStatements(true);
			verificaSeFinanceiroExisteSql
			.appendSql("SELECT 1 FROM TGFFIN WHERE NUFIN = :NUFIN");
			ResultSet rsetFinanceiro = null;
			try
			{
				Iterator financeiro = titulosOriginais.iterator();
				while (financeiro.hasNext()) {
					DynamicVO histFinVO = (DynamicVO)financeiro.next();
					verificaSeFinanceiroExisteSql.setNamedParameter("NUFIN", histFinVO.asBigDecimal("NUFIN"));
					rsetFinanceiro = verificaSeFinanceiroExisteSql.executeQuery();
					try
					{
						// Both conditions must hold: a TGFFIN row exists for the history's NUFIN,
						// and that NUFIN is positive.
						if ((rsetFinanceiro.next()) && (histFinVO.asInt("NUFIN") > 0)) {
							PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { histFinVO.asBigDecimal("NUFIN") });
							DynamicVO financeiroVO = (DynamicVO)entity.getValueObject();
							financeiroVO.setProperty("NURENEG", dadosRenegociacao.getNureneg());

							// The zero RECDESP also keeps these originals out of the later RECDESP
							// <> 0 finder.
							financeiroVO.setProperty("RECDESP", BigDecimal.ZERO);

							vlrProvisao += financeiroVO.asDouble("VLRDESDOB");
							entity.setValueObject((EntityVO)financeiroVO);
							DynamicVO renegVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("Renegociacao");
							renegVO.setProperty("CODUSU", (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado"));
							renegVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
							renegVO.setProperty("NUFIN", histFinVO.getProperty("NUFIN"));
							renegVO.setProperty("NURENEG", dadosRenegociacao.getNureneg());
							renegVO.setProperty("NURENEGORIG", BigDecimal.ZERO);
							dwfFacade.createEntity("Renegociacao", (EntityVO)renegVO);
						}
					} finally {
						JdbcUtils.closeResultSet(rsetFinanceiro);
					}
				}
			}
			finally {
				NativeSql.releaseResources(verificaSeFinanceiroExisteSql);
			}

			if (vlrProvisao > 0.0D) {
				// The per-title provision is the absolute total divided by the number of parceled
				// titles, rounded to 2 decimals, so a total of 1000 over 3 gives 333.33 each.
				vlrParcelaProvisao = BigDecimalUtil.getRoundedDouble(Math.abs(vlrProvisao / 
						dadosRenegociacao.getTitParcelados().size()), 2);
				// ABS(NURENEG) matches titles marked with the renegotiation number with either
				// sign, and RECDESP <> 0 leaves out the originals zeroed above.
				FinderWrapper findData = new FinderWrapper("Financeiro", null, "ABS(this.NURENEG) = ? AND this.RECDESP <> 0", 
						new Object[] { dadosRenegociacao.getNureneg() });

				Collection titulosParcelados = dwfFacade.findByDynamicFinderAsVO(findData);
				int iDesdob = 0;
				Iterator finParcelado = titulosParcelados.iterator();
				while (finParcelado.hasNext()) {
					DynamicVO finParceladoVO = (DynamicVO)finParcelado.next();
					// Each parceled title gets its history row before proviVariacao, which finds
					// the title through that row.
					histFinanceiro(finParceladoVO);
					if (iDesdob < titulosParcelados.size()) {
						finParceladoVO.setProperty("VLRVARCAMBIAL", BigDecimal.valueOf(vlrParcelaProvisao));
						proviVariacao(finParceladoVO, BigDecimalUtil.valueOf(vlrParcelaProvisao));
						vlrSomaParcelaCambial += vlrParcelaProvisao;
					}
					else {
						proviVariacao(finParceladoVO, BigDecimalUtil.valueOf(vlrSomaParcelaCambial - vlrParcelaProvisao));
					}
					++iDesdob;
				}
			} else {
				// With a non-positive total, parceled titles only get history rows, and no
				// provision is created.
				Iterator titParc = dadosRenegociacao.getTitParcelados().iterator();
				while (titParc.hasNext()) {
					DynamicVO titParcVO = (DynamicVO)titParc.next();
					histFinanceiro(titParcVO);
				}
			}
		} catch (Exception e) {
			// Any failure is rethrown through throwMe, and the session is closed in the finally
			// block.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
