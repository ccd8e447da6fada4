/*
 * Decides, checks and records how the items of a commercial note move stock. atualizarEstoque and
 * verificarEstoque load the note header and its operation type (TOP) and walk the note's items.
 * For each item that reserves or takes stock out, they call validarEstoque, which returns quietly,
 * throws EstoqueException, raises a client event by throwing ServiceCanceledException, or adds a
 * LiberacaoSolicitada approval request to the caller's collection. The constructor reads four
 * system parameters once into flags that the instance methods consult later. setReservandoItem and
 * setItemVO hold state across validarEstoque calls until it is changed again. The remaining
 * methods set ATUALESTOQUE, RESERVA and STATUSLOTE on raw-material and production items, check lot
 * status and expiry dates, and link items to production reservations.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

import org.jdom.Element;

public class EstoqueHelpper {

	/**
	 * Precision of 64 digits with half-up rounding, used only when atualizaAtualEstMP multiplies
	 * VLRDESCBONIF by the stock factor.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	private SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Parameter flags read in the constructor: aceitaComSenha is passed into ParamValidaEstoque
	 * for stock-removing items, usaLiberacaoLimite gates approval requests in validarEstoque,
	 * utilizaValidadeLote gates validarDtVal and one check in atualizaAtualEstMP, and
	 * paramUtilizaProdutosSubstitutos gates the substitute lookup.
	 */
	private boolean aceitaComSenha = false;
	private boolean usaLiberacaoLimite = false;
	private boolean utilizaValidadeLote = false;
	/**
	 * Only has an effect together with a non-null itemVO: validarEstoque then adds that item's own
	 * open quantity back to the available stock.
	 */
	private boolean reservandoItem = false;
	private boolean paramUtilizaProdutosSubstitutos = false;
	
	private DynamicVO itemVO;

	/**
	 * Each flag is unboxed from a Boolean cast, so a parameter that comes back null would raise
	 * NullPointerException here, before any instance exists.
	 */
	public EstoqueHelpper() throws Exception {
		usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
		utilizaValidadeLote = (Boolean) MGECoreParameter.getParameter("com.utiliza.validade.lote");
		aceitaComSenha = (Boolean) MGECoreParameter.getParameter("com.aceita.liberacao.estoque.com.senha");
		paramUtilizaProdutosSubstitutos = (Boolean) MGECoreParameter.getParameter("com.permite.cadastro.produtos.substitutos");
	}

	/**
	 * Stays set for every later validarEstoque call on this instance until it is reset.
	 */
	public void setReservandoItem(boolean reservandoItem) {
		this.reservandoItem = reservandoItem;
	}

	/**
	 * Item whose QTDNEG minus QTDENTREGUE minus QTDCONFERIDA validarEstoque adds to the stock when
	 * reservandoItem is true.
	 */
	public void setItemVO(DynamicVO itemVO) {
        this.itemVO = itemVO;
    }

	public static void atualizarAtualEst(BigDecimal nuNota, DynamicVO topVO) throws Exception {

		// SEQUENCIA > 0 leaves out item rows with sequence zero or negative.
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[] { nuNota });
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<?> itens = dwfFacade.findByDynamicFinder(finder);
		DynamicVO cabVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

		Iterator<?> ite = itens.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity entityItemVO = (PersistentLocalEntity) ite.next();
			DynamicVO itemVO = (DynamicVO) entityItemVO.getValueObject();
			// Each item is passed to ComercialUtils.atualizarAtualEstoque together with the header
			// read once above, and then written back with setValueObject so that the change
			// reaches the entity.
			ComercialUtils.atualizarAtualEstoque(itemVO, cabVo);
			entityItemVO.setValueObject((EntityVO) itemVO);
		}
	}

	/**
	 * A null status on either side counts as "N" and the comparison ignores case, so (null, "n")
	 * gives false and ("A", "B") gives true.
	 */
	public static boolean isDifferentStatusLote(String oldStatus, String newStatus) {
		if (oldStatus == null) {
			oldStatus = "N";
		}
		if (newStatus == null) {
			newStatus = "N";
		}
		return !oldStatus.equalsIgnoreCase(newStatus);
	}

	public static String getStatusLote(String status) {
		return (status == null) ? "N" : status;
	}

	public static void validarStatusLote(DynamicVO itemVO, String novoStatus) throws SQLException, Exception {
		EntityFacade dwfFacade = null;
		JdbcWrapper jdbc = null;

		// A null status becomes "N", which the query below treats as matching any lot status.
		novoStatus = EstoqueHelpper.getStatusLote(novoStatus);

		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql validaStatusLote = new NativeSql(jdbc);

			validaStatusLote.setNamedParameter("CODPROD", itemVO.asBigDecimalOrZero("CODPROD"));
			validaStatusLote.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
			validaStatusLote.setNamedParameter("STATUSLOTE", novoStatus);

			// When :STATUSLOTE is 'N', the OR term is true and any TGFEST row for the product and
			// lot matches. Any other status needs a row with exactly that STATUSLOTE. A single row
			// is enough to pass.
			boolean possuiEstoque = validaStatusLote.executeQuery(
					"SELECT 1 FROM TGFEST WHERE CODPROD = :CODPROD AND CONTROLE = :CONTROLE AND ( STATUSLOTE = :STATUSLOTE OR :STATUSLOTE = 'N' )").next();

			if (!possuiEstoque) {
				StringBuffer exc = new StringBuffer();
				// The option description of STATUSBAIXAEST is used for the message, and the raw
				// status code is shown when the description is null.
				String statusLoteDesc = DataDictionaryUtils.getFieldOptionPorValor("TGFTOP", "STATUSBAIXAEST", novoStatus).getDescription();
				DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKey("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") }).getValueObject();

				// The message carries HTML bold tags and line breaks and is thrown as
				// IllegalStateException. The session is still closed by the finally block.
				exc.append(("Pedido n\u00famero \u00fanico: <b>" + itemVO.asBigDecimalOrZero("NUNOTA") + "</b>.")).append("\n");
				exc.append("Estoque insuficiente para " + prodVO.asBigDecimal("CODPROD") + " - " + prodVO.asString("DESCRPROD"));
				exc.append("\nLote: " + itemVO.asString("CONTROLE"));
				exc.append("\nStatus Lote: " + (statusLoteDesc != null ? statusLoteDesc : novoStatus));
				exc.append("\n<b>Este item n\u00e3o ser\u00e1 efetivado.</b>");

				throw new IllegalStateException(exc.toString());
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static TipoAtualizacaoEstoque getAtualizacaoEstoque(DynamicVO topVO, String usoProd) {
		TipoAtualizacaoEstoque result = new TipoAtualizacaoEstoque();

		// RESERVA is "S" only for ATUALEST "R" and "N" for every other value, including null.
		if ("R".equals(topVO.asString("ATUALEST"))) {
			result.reserva = "S";
		} else {
			result.reserva = "N";
		}

		// The raw-material test runs first. For USOPROD "M" on a non-reserving TOP the factor is
		// ATUALESTMP, even when ATUALEST is "B". Example: ATUALEST "B" with USOPROD "P" gives -1;
		// ATUALEST "B" with USOPROD "M" gives ATUALESTMP. An ATUALEST that matches no branch keeps
		// the default zero.
		if ("M".equals(usoProd) && result.reserva.equals("N")) {
			result.atualEstoque = topVO.asBigDecimal("ATUALESTMP");
		} else if ("B".equals(topVO.asString("ATUALEST"))) {
			result.atualEstoque = BigDecimalUtil.valueOf(-1L);
		} else if ("R".equals(topVO.asString("ATUALEST"))) {
			result.atualEstoque = BigDecimalUtil.valueOf(1L);
		} else if ("N".equals(topVO.asString("ATUALEST"))) {
			result.atualEstoque = BigDecimalUtil.ZERO_VALUE;
		} else if ("E".equals(topVO.asString("ATUALEST"))) {
			result.atualEstoque = BigDecimalUtil.valueOf(1L);
		}

		return result;
	}

	// valida se tem lote de controle sem a data de validade

	public void validarDtVal(BigDecimal nuNota) throws Exception {

		// Runs only when lot expiry control is on. It lists the lot-controlled items (TIPCONTEST
		// 'L') that move stock now (ATUALESTOQUE = 1), or whose movement is deferred (0 with
		// ADIARATUALEST 'S'), and whose 'P'-type stock row at the item's origin location has no
		// DTVAL.
		if (this.utilizaValidadeLote) {
			JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			ResultSet rset = null;
			try {
				NativeSql query = new NativeSql(jdbc);

				query.appendSql("SELECT ITE.CODPROD, ITE.CONTROLE ");
				query.appendSql("FROM  ");
				query.appendSql("  TGFCAB CAB ");
				query.appendSql(", TGFITE ITE ");
				query.appendSql(", TGFPRO PRO ");
				query.appendSql(", TGFTOP TPO ");
				query.appendSql("WHERE CAB.NUNOTA = :NUNOTA ");
				query.appendSql("AND CAB.NUNOTA = ITE.NUNOTA ");
				query.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
				query.appendSql("AND TPO.CODTIPOPER = CAB.CODTIPOPER ");
				// Joining on DHALTER = DHTIPOPER picks the version of the TOP that the note was
				// saved with.
				query.appendSql("AND TPO.DHALTER = CAB.DHTIPOPER ");
				query.appendSql("AND ( ITE.ATUALESTOQUE = 1 OR (ITE.ATUALESTOQUE = 0 AND TPO.ADIARATUALEST = 'S') ) ");
				query.appendSql("AND PRO.TIPCONTEST = 'L' ");
				query.appendSql("AND EXISTS ( SELECT 1 FROM TGFEST EST ");

				query.appendSql("\t\t\t\t\t\t\tWHERE ITE.CODPROD = EST.CODPROD ");
				query.appendSql("\t\t\t\t\t\t\tAND ITE.CODEMP = EST.CODEMP ");
				query.appendSql("\t\t\t\t\t\t\tAND ITE.CODLOCALORIG = EST.CODLOCAL ");
				query.appendSql("\t\t\t\t\t\t\tAND ITE.CONTROLE = EST.CONTROLE ");
				query.appendSql("\t\t\t\t\t\t\tAND EST.TIPO = 'P' ");
				query.appendSql("\t\t\t\t\t\t\tAND EST.DTVAL IS NULL ) ");

				query.setNamedParameter("NUNOTA", nuNota);
				rset = query.executeQuery();
				// All offending rows go into one message. Example for two rows: "{ Produto:10,
				// Lote:A }, { Produto:11, Lote:B }", after the trailing ", " is cut off below.
				if (rset.next()) {
					StringBuffer strProds = new StringBuffer();
					do {
						strProds.append("{ Produto:").append(rset.getString(1)).append(", Lote:").append(rset.getString(2)).append(" }, ");
					} while (rset.next());
					// Removes the last two characters, the comma and space appended after the
					// final product.
					strProds = new StringBuffer(strProds.substring(0, (strProds.length() - 2)));

					throw new MGEModelException("Falta informar Data de Validade em alguns produtos. \n[ " + strProds + " ]");
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	public Collection<LiberacaoSolicitada> atualizarEstoque(BigDecimal nuNota) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal atualEstoque = null;

		Collection<LiberacaoSolicitada> liberacoes = new ArrayList<LiberacaoSolicitada>();

		CabecalhoNotaVO notaVO = carregarNotaVO(nuNota);
		TipoOperacaoVO topVO = carregarTopVO(notaVO.getCODTIPOPER(), notaVO.getDHTIPOPER());

		// Serial numbers are updated before the early return, so they change even for notes that
		// are already released or whose TOP does not defer stock.
		ControleSerieHelper.atualizaSeriesNota(notaVO, dwfEntityFacade);

		// Nothing is done for a note with status "L" or a TOP whose ADIARATUALEST is not "S", and
		// the empty collection is returned.
		if ("L".equals(notaVO.getSTATUSNOTA()) || !"S".equals(topVO.getADIARATUALEST())) {
			return liberacoes;
		}

		// Note-wide stock factor: "B" gives -1, "E" or "R" gives 1, anything else gives 0. Only
		// items whose ATUALESTOQUE is still zero receive it.
		if ("B".equals(topVO.getATUALEST())) {
			atualEstoque = BigDecimalUtil.valueOf(-1L);
		} else if ("E".equals(topVO.getATUALEST()) || "R".equals(topVO.getATUALEST())) {
			atualEstoque = BigDecimalUtil.valueOf(1L);
		} else {
			atualEstoque = BigDecimalUtil.ZERO_VALUE;
		}

		// Only items not yet released are processed. Each is marked "A" below.
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.STATUSNOTA <> 'L' AND this.SEQUENCIA > 0", new Object[] { notaVO.getNUNOTA() });

		Collection<?> itens = dwfEntityFacade.findByDynamicFinder(finder);
		Iterator<?> ite = itens.iterator();

		while (ite.hasNext()) {
			PersistentLocalEntity entityItemVO = (PersistentLocalEntity) ite.next();
			DynamicVO itemVO = (DynamicVO) entityItemVO.getValueObject();
			itemVO.setProperty("STATUSNOTA", "A");

			String topAtualEstoqueTerc = topVO.asString("ATUALESTTERC");

			// ATUALESTTERC "P" or "T" is copied straight onto the item with TERCEIROS "S". Any
			// other non-"N" value is handed to ComercialUtils together with the partner.
			if (!"N".equals(topAtualEstoqueTerc)) { // Possui controle de
													// terceiros
				if ("P".equals(topAtualEstoqueTerc) || "T".equals(topAtualEstoqueTerc)) {
					itemVO.setProperty("TERCEIROS", "S");
					itemVO.setProperty("ATUALESTTERC", topAtualEstoqueTerc);
				} else {
					ComercialUtils.preparaAtualizaoEstoqueTerceirosItemNota(itemVO, notaVO.asBigDecimal("CODPARC"), topAtualEstoqueTerc, dwfEntityFacade);
				}
			}

			// A null ATUALESTOQUE counts as zero, so such items also receive the factor.
			if (BigDecimalUtil.getValueOrZero((BigDecimal) itemVO.asBigDecimal("ATUALESTOQUE")).intValue() == 0) {

				// The test is true when USOPROD is a substring of "M-D", such as "M" or "D", and
				// the item does not reserve. Such items take the TOP's ATUALESTMP instead of the
				// note-wide factor.
				if (("M-D".indexOf(itemVO.asString("USOPROD")) > -1 && "N".equals(itemVO.asString("RESERVA")))) {
					itemVO.setProperty("ATUALESTOQUE", topVO.getATUALESTMP());
				} else {
					itemVO.setProperty("ATUALESTOQUE", atualEstoque);
				}

				// Reserving items are validated with password acceptance forced to false, so a
				// shortage never yields an approval request for them.
				if ("S".equals(itemVO.asString("RESERVA"))) {
					ParamValidaEstoque params = new ParamValidaEstoque(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODEMP"),
							itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("QTDNEG"), false,
							(BigDecimal) itemVO.asBigDecimal("CabecalhoNota.CODCENCUS"), itemVO.asString("STATUSLOTE"), topVO, notaVO.getSTATUSNOTA());

					validarEstoque(params, liberacoes, null, null);
				} else if (BigDecimalUtil.getValueOrZero((BigDecimal) itemVO.asBigDecimal("ATUALESTOQUE")).intValue() == -1) {
					// Reads the ATUALESTOQUE that was just set, so only items that now take stock
					// out (-1) are validated, this time with the instance's aceitaComSenha.
					ParamValidaEstoque params = new ParamValidaEstoque(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODEMP"),
							itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("QTDNEG"), aceitaComSenha,
							(BigDecimal) itemVO.asBigDecimal("CabecalhoNota.CODCENCUS"), itemVO.asString("STATUSLOTE"), topVO, notaVO.getSTATUSNOTA());

					validarEstoque(params, liberacoes, null, null);
				}

			}

			// Stops at the first pending approval. The item that produced it and all later items
			// are not written back, because the break comes before setValueObject.
			if (!liberacoes.isEmpty()) {
				break;
			}

			// Writing the VO back is what persists STATUSNOTA, the third-party fields and
			// ATUALESTOQUE for this item.
			entityItemVO.setValueObject((EntityVO) itemVO);
		}
		return liberacoes;
	}

	public Collection<LiberacaoSolicitada> verificarEstoque(BigDecimal nuNota) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection<LiberacaoSolicitada> resultado = new ArrayList<LiberacaoSolicitada>();

		CabecalhoNotaVO notaVO = carregarNotaVO(nuNota);
		TipoOperacaoVO topVO = carregarTopVO(notaVO.getCODTIPOPER(), notaVO.getDHTIPOPER());

		// Same early exit as atualizarEstoque, but this variant only checks: it writes nothing
		// back and does not stop at the first pending approval.
		if ("L".equals(notaVO.getSTATUSNOTA()) || !"S".equals(topVO.getADIARATUALEST())) {
			return resultado;
		}

		// Only items with STATUSNOTA 'P' are checked.
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.STATUSNOTA = 'P' AND this.SEQUENCIA > 0", new Object[] { notaVO.getNUNOTA() });

		Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		for (DynamicVO itemVO : itens) {
			// The stock direction comes from the TOP through getAtualizacaoEstoque, not from the
			// item's stored ATUALESTOQUE.
			TipoAtualizacaoEstoque tipoAtualEstoque = getAtualizacaoEstoque(topVO, itemVO.asString("USOPROD"));

			if ("S".equals(itemVO.asString("RESERVA"))) {
				ParamValidaEstoque params = new ParamValidaEstoque(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODEMP"),
						itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("QTDNEG"), false,
						(BigDecimal) itemVO.asBigDecimal("CabecalhoNota.CODCENCUS"), itemVO.asString("STATUSLOTE"), topVO, notaVO.getSTATUSNOTA());

				validarEstoque(params, resultado, null, null);
			} else if (BigDecimalUtil.getValueOrZero((BigDecimal) tipoAtualEstoque.atualEstoque).intValue() == -1) {

				ParamValidaEstoque params = new ParamValidaEstoque(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODEMP"),
						itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("QTDNEG"), aceitaComSenha,
						(BigDecimal) itemVO.asBigDecimal("CabecalhoNota.CODCENCUS"), itemVO.asString("STATUSLOTE"), topVO, notaVO.getSTATUSNOTA());

				validarEstoque(params, resultado, null, null);
			}
		}
		return resultado;
	}

	private CabecalhoNotaVO carregarNotaVO(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity entity = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
		} catch (FinderException e) {
			/* LOOSE EXCEPTION */
		}
		// A FinderException is swallowed above, so both a failed lookup and a missing note end in
		// this IllegalArgumentException.
		if (entity == null) {
			throw new IllegalArgumentException("Nota n\u00e3o encontrada.");
		}
		return (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
	}

	private TipoOperacaoVO carregarTopVO(BigDecimal codTipOper, Timestamp dhAlter) throws Exception {

		PersistentLocalEntity entityTop = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// A TOP is keyed by code plus the DHALTER timestamp, so the caller must pass the
			// note's DHTIPOPER to get the version the note used.
			entityTop = dwfEntityFacade.findEntityByPrimaryKey("TipoOperacao", new Object[] { codTipOper, dhAlter });
		} catch (FinderException e) {
			/* LOOSE EXCEPTION */
		}
		if (entityTop == null) {
			throw new IllegalArgumentException("Top " + codTipOper + " n\u00e3o encontrada.");
		}
		return (TipoOperacaoVO) ((DynamicVO) entityTop.getValueObject()).wrapInterface(TipoOperacaoVO.class);
	}

	private String getDescricaoProduto(BigDecimal codProd) throws Exception {
		String result = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// Opens and closes its own session, separate from the one held by validarEstoque.
			jdbcWrapper.openSession();

			StringBuffer buf = new StringBuffer("SELECT " + "DESCRPROD " + "FROM TGFPRO " + "WHERE CODPROD = ?");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, codProd);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getString("DESCRPROD");
			}
			// When no row is found, result is still null when it reaches the trim.
			result = StringUtils.trim(result);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
		return result;
	}

	private String getIdentificacao(ParamValidaEstoque params) throws Exception {

		// Builds lines of the form "Empresa: 1\nProduto: 100 - DESC\nLocal: 2\nControle: X". Local
		// is left out when it is zero, and Controle is left out when it is "" or a single space.
		StringBuffer result = new StringBuffer("Empresa: " + params.getCodEmp());

		result.append("\nProduto: " + params.getCodProd() + " - " + getDescricaoProduto(params.getCodProd()));

		if (params.getCodLocal().intValue() != 0) {
			result.append("\nLocal: " + params.getCodLocal());
		}

		if (!params.getControle().equals("") && !params.getControle().equals(" ")) {
			result.append("\nControle: " + params.getControle());
		}
		return result.toString();
	}

	/**
	 * With no collection, messages or handler, an approval request may still be processed but is
	 * not returned to the caller.
	 */
	public void validarEstoque(ParamValidaEstoque params) throws EstoqueException, Exception {
		validarEstoque(params, null, null, null);
	}

	/**
	 * Hooks that validarEstoque calls only after a shortage is found.
	 */
	public static interface ValidacoesEstoqueHandler {
		/**
		 * May replace the stock figure before the second sufficiency check. validacao is the code
		 * from ComercialUtils.validaEstoque.
		 */
		BigDecimal getQuantidadeEstoque(BigDecimal estoque, String validacao);

		/**
		 * Called with false just before an approval request is built.
		 */
		void apagarSolicitacoesEvento(boolean b);

		/**
		 * Enables the client confirmation event on the path without password acceptance.
		 */
		boolean utilizaEventListenerEstoqueInsuf();
	}

	public void validarEstoque(ParamValidaEstoque params, Collection<LiberacaoSolicitada> resultado, Collection<String> mensagens,
			ValidacoesEstoqueHandler validacoesEstoqueHandler) throws EstoqueException, Exception {

		double total = 0.0;

		JdbcWrapper jdbcWrapper = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			DynamicVO topVO = params.getTopVO();
			// A null TOP is treated as a non-reserving operation.
			boolean ehTopReserva = topVO != null ? "R".equals(topVO.getProperty("ATUALEST")) : false;

			if (ehTopReserva && topVO.asBoolean("RESERVASEMLOTE") && StringUtils.isEmpty(params.getControle())) {
				params.setControle("[TODOS]");
			}
			// Returns a validation code (valEst) and the available quantity (qtdEst). Those two
			// values drive every decision below.
			ComercialUtils.ResultadoValidaEstoque resultValidaEstoque = ComercialUtils.validaEstoque(params.getCodEmp(), params.getCodLocal(), params.getCodProd(), params.getControle(),
					params.statusLote, ehTopReserva);
			String validacaoEstoque = resultValidaEstoque.valEst;
			BigDecimal estoque = resultValidaEstoque.qtdEst;
			

			// An "I" code fails regardless of quantity. It is thrown outside the inner try, so it
			// is never turned into a substitute or alternative event.
			if ("I".equals(validacaoEstoque)) {
				throw new EstoqueException("Inativo ou inexistente na tabela de Estoque.\n" + getIdentificacao(params));
			}
			
			// Adds back the item's own open quantity. Example: QTDNEG 10, QTDENTREGUE 3,
			// QTDCONFERIDA 2 adds 5.
			if (reservandoItem && itemVO != null) {
				estoque = estoque.add(itemVO.asBigDecimalOrZero("QTDNEG").subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE")).subtract(itemVO.asBigDecimalOrZero("QTDCONFERIDA")));
			}
			
			// For TOPs whose TIPMOV is "F", the production reservation balance of the note's
			// process also counts as available.
			if ("F".equals(params.topVO.asString("TIPMOV"))) {
				estoque = estoque.add(buscaReservaProducao(jdbcWrapper, params));
			}
			
			
			// All three flags start false and are filled only once a shortage survives both checks
			// below.
			ProdutoAlternativoAndSubstitutoInfo prodAltSubstInfo = new ProdutoAlternativoAndSubstitutoInfo(false, false, false);
			try {
				// Code "N" means no validation. Otherwise the stock is compared with the absolute
				// quantity, so QTDNEG -10 against stock 8 is a shortage.
				if ("N".equals(validacaoEstoque) || estoque.doubleValue() >= Math.abs(params.getQtdNeg().doubleValue())) {
					return;
				}

				String msg = "Estoque insuficiente.\n" + getIdentificacao(params);

				// The handler may raise or lower the stock. The same test then runs again on the
				// new value.
				if (validacoesEstoqueHandler != null) {
					estoque = validacoesEstoqueHandler.getQuantidadeEstoque(estoque, validacaoEstoque);
				}

				if ("N".equals(validacaoEstoque) || estoque.doubleValue() >= Math.abs(params.getQtdNeg().doubleValue())) {
					return;
				}
				// The lookup runs only at this point, so the catch below can pick an event only
				// for shortages that reach it.
				setProdAlternativoAndSubstituto(dwfEntityFacade, params, prodAltSubstInfo);
				
				// A product with a substitute fails at once, and the catch turns this into the
				// substitute event.
				if (prodAltSubstInfo.produtoFoiSubstituido) {
					throw new EstoqueException(msg);
				}

				// Code "A" allows a shortage: with password acceptance it goes through an approval
				// request, without it through the client event or a message.
				if ("A".equals(validacaoEstoque)) {

					if (params.getAceitaComSenha()) {

						
						// Without limit-based approval, or on a note already "L", password
						// acceptance cannot help and the shortage fails.
						if (!usaLiberacaoLimite || "L".equals(params.getStatusNota())) {
							throw new EstoqueException(msg);
						}
						
						// Removo solicitações de liberação de efetivação que ficaram pendentes
						if (validacoesEstoqueHandler != null) {
							validacoesEstoqueHandler.apagarSolicitacoesEvento(false);
						}

						// The requested amount is the shortfall when some stock exists, otherwise
						// the whole quantity. Example: QTDNEG 10 with stock 4 gives 6, and with
						// stock 0 gives 10. In the second case the sign of QTDNEG is kept.
						if (estoque.doubleValue() > 0) {
							total = Math.abs(params.getQtdNeg().doubleValue()) - estoque.doubleValue();
						} else {
							total = params.getQtdNeg().doubleValue();
						}

						DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", params.getNuNota());
						// The requester is the current user, unless TGFCAB has an AD_REQUISIT
						// column and the header fills it.
						BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
						if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
							codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
						}
						// The request is tied to the header table "TGFCAB" with event 10 and the
						// item sequence. It carries the shortage message and the computed total.
						LiberacaoSolicitada liberacao = new LiberacaoSolicitada(params.getNuNota(), "TGFCAB", 10, params.getSequencia(), msg, BigDecimal.ZERO, BigDecimal.ZERO,
								BigDecimalUtil.valueOf(total), BigDecimal.ZERO, codRequisit);

						liberacao.setCodTipOper(params.getCodTop());
						liberacao.setCodCenCus(params.getCodCenCus());

						LiberacaoAlcadaHelper.processarLiberacao(liberacao);

						// Only a pending request is reported. Otherwise the method ends normally
						// and the item goes through.
						if (liberacao.isPendente()) {
							if (resultado != null) {
								resultado.add(liberacao);
							}

							if (mensagens != null) {
								mensagens.add("Libera\u00e7\u00e3o de estoque pendente.");
							}

						}
					} else {
						// Without a handler, or with the listener turned off, the shortage is
						// accepted and only a message is added.
						if (validacoesEstoqueHandler != null && validacoesEstoqueHandler.utilizaEventListenerEstoqueInsuf()) {
							// Pede ao cliente a confirmação da efetivação com estoque insuficiente
							if (!ServiceContext.getCurrent().clientEventIsRegistered("br.com.meldaria.mgecomercial.event.estoque.insuficiente.produto")) {
								throw new EstoqueException(msg);
							} else {
								String strCodProd = params.getCodProd().toString();
								// A per-product session answer. null means the client has not
								// answered yet, so the event is sent, carrying whether
								// alternatives exist, and the service is cancelled. "false" fails
								// only when alternatives apply. Any other value lets the item
								// through.
								String podeEfetivar = (String) JapeSession.getProperty("central.notas.pode.efetivar_" + strCodProd);

								if (podeEfetivar == null) {
									Element eventElement = new Element("event");
									eventElement.setAttribute("codProd", strCodProd);
									eventElement.setAttribute("temProdutoAlternativo", String.valueOf(prodAltSubstInfo.temProdutoAlternativo));
									ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecomercial.event.estoque.insuficiente.produto", eventElement);
									throw new ServiceCanceledException();
								} else if ("false".equals(podeEfetivar)) {
									// Rethrowing here lets the catch below send the
									// alternative-product event instead.
									if (prodAltSubstInfo.temProdutoAlternativo || (prodAltSubstInfo.ehProdutoAlternativo && params.isValidarProdutoAlternativo())) {
										throw new EstoqueException(msg);
									}
								}
							}
						} 
						if (mensagens != null) {
							mensagens.add("Produto " + params.getCodProd() + " foi efetivado com estoque insuficiente");
						}
					}
				} else {

					// Any other code: a product that has alternatives, or is itself one (when
					// params asks for that check), fails and leads to the alternative event.
					if (prodAltSubstInfo.temProdutoAlternativo || (prodAltSubstInfo.ehProdutoAlternativo && params.isValidarProdutoAlternativo())) {
						throw new EstoqueException(msg);
					}

					// Only codes "S" and "G" can still pass, and never when editMPSomaApenasKit is
					// set.
					if (params.isEditMPSomaApenasKit() || (!"S".equals(validacaoEstoque) && !"G".equals(validacaoEstoque))) {
						throw new EstoqueException(msg);
					}

					// The SQL is loaded from a resource next to this class. Its row supplies
					// TIPMOV and COUNTEMP. When it returns no row, the shortage is accepted.
					NativeSql queCountEmpSoma = new NativeSql(jdbcWrapper);

					queCountEmpSoma.loadSql(this.getClass(), "queCountEmpSoma.sql");

					queCountEmpSoma.setNamedParameter("NUNOTA", params.getNuNota());

					ResultSet rsetCountEmpSoma = queCountEmpSoma.executeQuery();

					if (rsetCountEmpSoma.next()) {

						// Only TIPMOV "T" may continue. Every other type fails.
						if (!"T".equals(rsetCountEmpSoma.getString("TIPMOV"))) {
							throw new EstoqueException(msg);
						} else {
							// Code "S" fails when COUNTEMP is above one.
							if ("S".equals(validacaoEstoque) && rsetCountEmpSoma.getBigDecimal("COUNTEMP").intValue() > 1) {
								throw new EstoqueException(msg);
							}

							// Code "G" with a non-zero location fails when that LocalFinanceiro
							// has VALESTINDEP set.
							if ("G".equals(validacaoEstoque) && BigDecimalUtil.getValueOrZero(params.getCodLocal()).intValue() != 0) {

								DynamicVO localFinanceiroVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", params.getCodLocal());

								if (localFinanceiroVo.asBoolean("VALESTINDEP")) {
									throw new EstoqueException(msg);
								}
							}

							// Code "S" with a non-zero location fails for transfers between
							// locations, and also when queContLoc reports a QTD above one for this
							// item.
							if ("S".equals(validacaoEstoque) && params.getCodLocal().intValue() != 0) {

								if(params.isTransferenciaDeLocais) {
									throw new EstoqueException(msg);
								}
								
								NativeSql queContLoc = new NativeSql(jdbcWrapper);
								queContLoc.loadSql(this.getClass(), "queContLoc.sql");
								queContLoc.setNamedParameter("NUNOTA", params.getNuNota());
								queContLoc.setNamedParameter("SEQUENCIA", params.getSequencia());
								ResultSet rsetContLoc = queContLoc.executeQuery();
								if (rsetContLoc.next()&& rsetContLoc.getBigDecimal("QTD").intValue() > 1){
									throw new EstoqueException(msg);
								}

							}
						}
					}
				}
			} catch (EstoqueException e) {
				// Only EstoqueExceptions from the inner try arrive here. A substitute takes
				// priority over an alternative, and without either the exception is rethrown
				// unchanged.
				if (prodAltSubstInfo.produtoFoiSubstituido) {
					lancaClientEventTrocaProduto(dwfEntityFacade, params.codProd, params.codEmp, "br.com.meldaria.mgecom.event.troca.item.por.produto.substituto", e);
				} else if (prodAltSubstInfo.temProdutoAlternativo) {
					lancaClientEventTrocaProduto(dwfEntityFacade, params.codProd, params.codEmp, "br.com.meldaria.mgecom.event.troca.item.por.produto.alternativo", e);
				} else {
					throw e;
				}
			}
		} finally {
			// The session opened at the start is closed on every path, including the
			// ServiceCanceledException paths.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Never returns normally: it throws ServiceCanceledException after queuing the event when the
	 * client listens for it, and otherwise rethrows the original exception.
	 */
	private void lancaClientEventTrocaProduto(EntityFacade dwfEntityFacade, BigDecimal codProd, BigDecimal codEmp, String event, EstoqueException e) throws Exception {
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
		Element eventElement = new Element("event");
		XMLUtils.addAttributeElement(eventElement, "codProd", codProd);
		XMLUtils.addAttributeElement(eventElement, "codEmp", codEmp);
		XMLUtils.addAttributeElement(eventElement, "descrProd", prodVO.asString("DESCRPROD"));

		// The event element carries codProd, codEmp and the product's DESCRPROD.
		if (ServiceContext.getCurrent().clientEventIsRegistered(event)) {
			ServiceContext.getCurrent().addClientEvent(event, eventElement);
			throw new ServiceCanceledException();
		} else {
			throw e;
		}
	}

	private void setProdAlternativoAndSubstituto(EntityFacade dwfEntityFacade, ParamValidaEstoque params, ProdutoAlternativoAndSubstitutoInfo prodAltInfo) throws Exception {
		// The substitute check needs both the system parameter and the session property. It is set
		// when CODPRODSUBST is above zero.
		if (paramUtilizaProdutosSubstitutos) {
			boolean verificaProdSubstitutoQuandoFaltarEstoque = JapeSession.getPropertyAsBoolean("verifica.prod.substituto.quando.faltar.estoque.central", Boolean.FALSE);
			if (verificaProdSubstitutoQuandoFaltarEstoque) {
				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", params.getCodProd());
				if (prodVO.asInt("CODPRODSUBST") > 0) {
					prodAltInfo.produtoFoiSubstituido = true;
				}
			}
		}

		// The session property defaults to false, so no alternative lookups run unless it is set.
		boolean verificaProdAlternativoQuandoFaltarEstoque = JapeSession.getPropertyAsBoolean("verifica.prod.alternativo.quando.faltar.estoque.central", Boolean.FALSE);
		if (verificaProdAlternativoQuandoFaltarEstoque) {
			// First lookup: rows where the product is the main one, meaning it has alternatives.
			// Only rows with SUBSTITUTO null or 'N' count.
			FinderWrapper finder = new FinderWrapper("ProdutoAlternativo", "this.CODPROD = ? AND (this.SUBSTITUTO IS NULL OR this.SUBSTITUTO = 'N')",
					new Object[] { params.getCodProd() });
			Collection prodAlt = dwfEntityFacade.findByDynamicFinder(finder);
			if (!prodAlt.isEmpty())
				prodAltInfo.temProdutoAlternativo = true;

			// Second lookup: rows where the product appears as CODPRODALT, meaning it is itself an
			// alternative.
			finder = new FinderWrapper("ProdutoAlternativo", "this.CODPRODALT = ? AND (this.SUBSTITUTO IS NULL OR this.SUBSTITUTO = 'N')", new Object[] { params.getCodProd() });
			prodAlt = dwfEntityFacade.findByDynamicFinder(finder);
			if (!prodAlt.isEmpty())
				prodAltInfo.ehProdutoAlternativo = true;
		}
	}

	/**
	 * Busca o saldo de reserva de produção do produto para a ordem de produção da nota; sem ordem de produção, retorna zero.
	 * 
	 * @param jdbcWrapper
	 * @param params
	 * @return saldo reservado
	 * @throws Exception
	 */
	private BigDecimal buscaReservaProducao(JdbcWrapper jdbcWrapper, ParamValidaEstoque params) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", params.getCodProd());
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", params.getNuNota());

		// A note without a process id contributes nothing, and no query runs.
		if (notaVO.asInt("IDIPROC") == 0) {
			return BigDecimal.ZERO;
		}

		NativeSql queBuscaReservaProducao = null;
		ResultSet rsetBuscaReservaProducao = null;
		try {
			queBuscaReservaProducao = new NativeSql(jdbcWrapper, this.getClass(), "EstoqueHelper_queBuscaReservaProducao.sql");

			String controle = ComercialUtils.trimControleEstoque(params.getControle());
			// An empty lot on a lot-controlled product becomes "*". Example: controle "" with
			// TIPCONTEST "L" gives "*", while for other products it stays as returned by
			// trimControleEstoque.
			controle = StringUtils.getEmptyAsNull(controle) == null && "L".equals(produtoVO.asString("TIPCONTEST")) ? "*" : controle;

			queBuscaReservaProducao.setNamedParameter("CODPROD", params.getCodProd());
			queBuscaReservaProducao.setNamedParameter("CONTROLE", controle);
			queBuscaReservaProducao.setNamedParameter("IDIPROC", notaVO.asBigDecimalOrZero("IDIPROC"));

			rsetBuscaReservaProducao = queBuscaReservaProducao.executeQuery();
			if (rsetBuscaReservaProducao.next()) {
				// Only the first row is read, and a null SALDO_RESERVA counts as zero.
				return BigDecimalUtil.getValueOrZero(rsetBuscaReservaProducao.getBigDecimal("SALDO_RESERVA"));
			}
		} finally {
			JdbcUtils.closeResultSet(rsetBuscaReservaProducao);
			// Releases the statement and result set only. The session belongs to validarEstoque,
			// which closes it.
			NativeSql.releaseResources(queBuscaReservaProducao);
		}	

		return BigDecimal.ZERO;
	}

	public void atualizaAtualEstMP(BigDecimal nuNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		// ATUALESTMP of the note's TOP, read through the header relation.
		int atualEstMP = notaVO.asInt("TipoOperacao.ATUALESTMP");

		// 0 = Nao
		if (atualEstMP == 0) {
			// With a factor of zero, raw-material items (USOPROD 'M') that still move stock are
			// reset to no movement and no reservation.
			String whereIteMP = "this.NUNOTA = ? AND ATUALESTOQUE <> 0 AND USOPROD = 'M'";
			FinderWrapper finderIteMP = new FinderWrapper("ItemNota", whereIteMP, new Object[] { nuNota });
			Collection<PersistentLocalEntity> itensMP = dwfFacade.findByDynamicFinder(finderIteMP);
			for (PersistentLocalEntity itemMpEntity : itensMP) {
				DynamicVO itemMpVO = (DynamicVO) itemMpEntity.getValueObject();
				itemMpVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
				itemMpVO.setProperty("RESERVA", "N");
				itemMpEntity.setValueObject((EntityVO) itemMpVO);
			}
			return;

		} else {
			String reservar = "N";
			// 2 = Reservar
			if (atualEstMP == 2) {
				// Reserving is stored as factor 1 with RESERVA "S".
				reservar = "S";
				atualEstMP = 1;
			}

			// A take-out factor without a production process id is refused while lot-expiry
			// control is on.
			if (notaVO.asInt("IDIPROC") == 0 && utilizaValidadeLote && atualEstMP == -1) {
				throw new Exception("Opera\u00e7\u00e3o n\u00e3o suportada quando controla pela Dt. Validade do Lote e deve baixar MP!");
			}

			// Selects items whose ATUALESTOQUE differs from the factor and whose SEQUENCIA appears
			// in TGFVAR rows that link the note to itself.
			String whereIteMP = " this.NUNOTA = ? AND ATUALESTOQUE <> ? AND";
			whereIteMP += " this.SEQUENCIA IN ( ";
			whereIteMP += "\t\tSELECT SEQUENCIA FROM TGFVAR V";
			whereIteMP += " \tWHERE V.NUNOTA = V.NUNOTAORIG AND ";
			whereIteMP += "\t\t\t  V.SEQUENCIA = this.SEQUENCIA AND ";
			whereIteMP += "\t\t\t  V.NUNOTA = this.NUNOTA";
			whereIteMP += "\t\t)";
			Object[] argsIteMP = new Object[] { nuNota, BigDecimal.valueOf(atualEstMP) };
			FinderWrapper finderIteMP = new FinderWrapper("ItemNota", whereIteMP, argsIteMP);

			Collection<PersistentLocalEntity> itensMP = dwfFacade.findByDynamicFinder(finderIteMP);
			for (PersistentLocalEntity itemMpEntity : itensMP) {
				DynamicVO itemMpVO = (DynamicVO) itemMpEntity.getValueObject();

				BigDecimal vlrDescBonif = itemMpVO.asBigDecimal("VLRDESCBONIF");
				// Example: VLRDESCBONIF 1 with factor -1 gives ATUALESTOQUE -1. With factor 1 the
				// value stays VLRDESCBONIF.
				BigDecimal atualEstoque = vlrDescBonif.multiply(BigDecimal.valueOf(atualEstMP), MATH_CTX);

				itemMpVO.setProperty("ATUALESTOQUE", atualEstoque);
				itemMpVO.setProperty("RESERVA", reservar);
				// Products with lot status take the TOP's STATUSBAIXAEST. Others are set to "N".
				boolean usaStatusLote = itemMpVO.asBoolean("Produto.USASTATUSLOTE");
				if (usaStatusLote) {
					itemMpVO.setProperty("STATUSLOTE", notaVO.asString("TipoOperacao.STATUSBAIXAEST"));
				} else {
					itemMpVO.setProperty("STATUSLOTE", "N");
				}
				itemMpEntity.setValueObject((EntityVO) itemMpVO);
			}
		}
	}

	public void atualizaAtualEstProducao(BigDecimal nuNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

		String topAtualEst = notaVO.asString("TipoOperacao.ATUALEST");

		int atualEstoque = 0;
		// "B" gives -1, "E" gives 1, and every other ATUALEST leaves 0.
		if ("B".equals(topAtualEst)) {
			atualEstoque = -1;
		} else if ("E".equals(topAtualEst)) {
			atualEstoque = 1;
		}

		// Regras para atualizar ATUALESTOQUE do Produto da Producao
		String whereIteProd = " this.NUNOTA = ? AND ATUALESTOQUE <> ? AND";
		whereIteProd += " this.SEQUENCIA IN ( ";
		// Unlike atualizaAtualEstMP, this selects the SEQUENCIAORIG side of the self-linking
		// TGFVAR rows, together with any items whose ATUALESTOQUE differs from the factor.
		whereIteProd += "\t\tSELECT V.SEQUENCIAORIG FROM TGFVAR V";
		whereIteProd += " \t\tWHERE V.NUNOTA = V.NUNOTAORIG AND ";
		whereIteProd += "\t\t\t  V.NUNOTA = this.NUNOTA";
		whereIteProd += "\t\t)";
		Object[] argsIteProd = new Object[] { nuNota, BigDecimal.valueOf(atualEstoque) };
		FinderWrapper finderIteProd = new FinderWrapper("ItemNota", whereIteProd, argsIteProd);

		Collection<PersistentLocalEntity> itensProd = dwfFacade.findByDynamicFinder(finderIteProd);
		for (PersistentLocalEntity itemEntity : itensProd) {
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			itemVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(atualEstoque));
			boolean usaStatusLote = itemVO.asBoolean("Produto.USASTATUSLOTE");
			// Products with lot status are set to "Q". Others are set to "N".
			itemVO.setProperty("STATUSLOTE", usaStatusLote ? "Q" : "N");
			itemEntity.setValueObject((EntityVO) itemVO);
		}
	}

	public static boolean validarLiberacaoEstoque(DynamicVO cabVO, DynamicVO itemVO, double qtdEst, Collection<LiberacaoSolicitada> liberacoesSolicitadas,
			Collection<String> mensagens) throws Exception {
		boolean apagarSolicitacaoEvento = true;

		// Both parameters are read on every call rather than from instance fields.
		if (MGECoreParameter.getParameterAsBoolean("com.aceita.liberacao.estoque.com.senha")) {

			boolean usaLiberacaoLimite = MGECoreParameter.getParameterAsBoolean("com.usa.liberacao.limite");

			// Without limit-based approval, or on a note already "L", the operation stops with an
			// IllegalStateException that names the product.
			if (!usaLiberacaoLimite || "L".equals(cabVO.asString("STATUSNOTA"))) {

				DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", itemVO.asBigDecimalOrZero("CODPROD"));

				throw new IllegalStateException(
						"Estoque do produto <b>" + itemVO.asBigDecimal("CODPROD") + " - " + prodVO.asString("DESCRPROD") + "</b> insuficiente.\nCancelando opera\u00e7\u00e3o.");
			}

			double limite = 0;
			double total = 0;

			// Example: qtdEst 3 with QTDNEG -10 gives 10 - 3 = 7. qtdEst 0 with QTDNEG -10 gives
			// -10, which the abs below turns into 10.
			if (qtdEst > 0) {
				total = Math.abs(itemVO.asDouble("QTDNEG")) - qtdEst;
			} else {
				total = itemVO.asDouble("QTDNEG");
			}

			// false is returned only on this approval path. The client-event path returns true.
			apagarSolicitacaoEvento = false;
			total = Math.abs(total);

			BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
				codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			}
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 10, itemVO.asBigDecimal("SEQUENCIA"), "N\u00e3o h\u00e1 estoque suficiente.",
					BigDecimal.valueOf(limite), BigDecimal.ZERO, BigDecimal.valueOf(total), BigDecimal.ZERO, codRequisit);

			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

			LiberacaoAlcadaHelper.processarLiberacao(liberacao);

			// When the request is pending, both collections are written without a null check, so
			// callers must pass non-null collections here.
			if (liberacao.isPendente()) {
				liberacoesSolicitadas.add(liberacao);
				mensagens.add("Libera\u00e7\u00e3o de estoque pendente.");
			}
		} else {
			String strCodProd = itemVO.asBigDecimal("CODPROD").toString();
			String podeEfetivar = (String) JapeSession.getProperty("central.notas.pode.efetivar_" + strCodProd);

			// No stored answer for this product means the client is asked first and the service is
			// cancelled. Any stored answer lets the method return true.
			if (podeEfetivar == null) {
				Element eventElement = new Element("event");
				eventElement.setAttribute("codProd", strCodProd);
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecomercial.event.estoque.insuficiente.produto", eventElement);
				throw new ServiceCanceledException();
			}
		}
		return apagarSolicitacaoEvento;
	}

	/**
	 * Keeps zero and "N" when getAtualizacaoEstoque matches no ATUALEST value.
	 */
	public static class TipoAtualizacaoEstoque {
		public BigDecimal atualEstoque = BigDecimalUtil.ZERO_VALUE;
		public String reserva = "N";
	}

	/**
	 * Inner class, so it is built through an EstoqueHelpper instance. editMPSomaApenasKit,
	 * isTransferenciaDeLocais and validarProdutoAlternativo start false and change only through
	 * their setters.
	 */
	public class ParamValidaEstoque {
		private BigDecimal codEmp;
		private BigDecimal codLocal;
		private BigDecimal codProd;
		private BigDecimal codTop;
		private BigDecimal codCenCus;
		private BigDecimal nuNota;
		private BigDecimal qtdNeg;
		private BigDecimal sequencia;
		private String controle;

		private String statusLote;
		private String statusNota;

		private boolean aceitaComSenha;
		private boolean editMPSomaApenasKit;
		private DynamicVO topVO;

		private boolean isTransferenciaDeLocais;
		
		private boolean validarProdutoAlternativo;
		

		public ParamValidaEstoque(BigDecimal nuNota, BigDecimal sequencia, BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String controle, BigDecimal qtdNeg,
				boolean aceitaComSenha, BigDecimal codCenCus, String statusLote, DynamicVO topVO, String statusNota) {

			this.nuNota = nuNota;
			this.sequencia = sequencia;
			this.codEmp = codEmp;
			this.codProd = codProd;
			this.codLocal = codLocal;
			this.controle = controle;
			this.qtdNeg = qtdNeg;
			this.aceitaComSenha = aceitaComSenha;
			// codTop is taken from topVO, so the constructor needs a non-null topVO.
			this.codTop = topVO.asBigDecimal("CODTIPOPER");
			this.codCenCus = codCenCus;
			this.statusLote = statusLote;
			this.topVO = topVO;
			this.statusNota = statusNota;
		}

		public boolean getAceitaComSenha() {
			return this.aceitaComSenha;
		}

		public BigDecimal getCodEmp() {
			return this.codEmp;
		}

		public BigDecimal getCodLocal() {
			return this.codLocal;
		}

		public BigDecimal getCodProd() {
			return this.codProd;
		}

		public String getControle() {
			return this.controle;
		}

		public BigDecimal getNuNota() {
			return this.nuNota;
		}

		public BigDecimal getQtdNeg() {
			return this.qtdNeg;
		}

		public BigDecimal getSequencia() {
			return this.sequencia;
		}

		public BigDecimal getCodTop() {
			return this.codTop;
		}

		public BigDecimal getCodCenCus() {
			return this.codCenCus;
		}

		public void setAceitaComSenha(boolean aceitaComSenha) {
			this.aceitaComSenha = aceitaComSenha;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}

		public void setSequencia(BigDecimal sequencia) {
			this.sequencia = sequencia;
		}

		public String getStatusLote() {
			return statusLote;
		}

		public boolean isEditMPSomaApenasKit() {
			return editMPSomaApenasKit;
		}

		public void setEditMPSomaApenasKit(boolean editMPSomaApenasKit) {
			this.editMPSomaApenasKit = editMPSomaApenasKit;
		}

		public String getStatusNota() {
			return statusNota;
		}

		public void setStatusNota(String statusNota) {
			this.statusNota = statusNota;
		}

		public DynamicVO getTopVO() {
			return topVO;
		}

		public void setTopVO(DynamicVO topVO) {
			this.topVO = topVO;
		}

		public void setTransferenciaDeLocais(boolean isTransferenciaDeLocais) {
			this.isTransferenciaDeLocais = isTransferenciaDeLocais;
		}

    public boolean isValidarProdutoAlternativo() {
        return validarProdutoAlternativo;
    }

    public void setValidarProdutoAlternativo(boolean validarProdutoAlternativo) {
        this.validarProdutoAlternativo = validarProdutoAlternativo;
    }
	}

	/**
	 * Filled by setProdAlternativoAndSubstituto. validarEstoque reads it to pick between the
	 * substitute event, the alternative event and a plain failure.
	 */
	public class ProdutoAlternativoAndSubstitutoInfo {
		private boolean produtoFoiSubstituido;
		private boolean temProdutoAlternativo;
		private boolean ehProdutoAlternativo;

		public ProdutoAlternativoAndSubstitutoInfo(boolean produtoFoiSubstituido, boolean temProdutoAlternativo, boolean ehProdutoAlternativo) {
			this.produtoFoiSubstituido = produtoFoiSubstituido;
			this.temProdutoAlternativo = temProdutoAlternativo;
			this.ehProdutoAlternativo = ehProdutoAlternativo;
		}
	}

	/**
	 * 
	 * Vincula o item às reservas de MP da ordem de produção informada, baixando o saldo reservado até atingir a quantidade negociada do item.
	 * 
	 * @throws Exception
	 */
	
	public void baixaReservaMPs(DynamicVO itemVO, BigDecimal idIproc) throws Exception {
		// Opens no session of its own. The one from the wrapper is closed in the finally block.
		EntityFacade dwfFacade = null;
		JdbcWrapper jdbc = null;

		NativeSql queBuscaItensBaixaReservaMPs = null;
		ResultSet rsetBuscaItensBaixaReservaMPs = null;

		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", itemVO.asBigDecimal("CODPROD"));

			String controle = ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE"));
			boolean controlePorLote = "L".equals(produtoVO.asString("TIPCONTEST"));

			queBuscaItensBaixaReservaMPs = new NativeSql(jdbc, this.getClass(), "EstoqueHelper_queBuscaItensBaixaReservaMPs.sql");

			queBuscaItensBaixaReservaMPs.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
			// Lot-controlled products query with "*" and filter the rows by lot in the loop. Other
			// products pass their trimmed lot to the query.
			queBuscaItensBaixaReservaMPs.setNamedParameter("CONTROLE", controlePorLote ? "*" : controle);
			queBuscaItensBaixaReservaMPs.setNamedParameter("IDIPROC", idIproc);

			rsetBuscaItensBaixaReservaMPs = queBuscaItensBaixaReservaMPs.executeQuery();

			// Remaining quantity to cover. The loop ends when the rows run out or nothing remains.
			double qtdBaixar = itemVO.asDouble("QTDNEG");

			while (rsetBuscaItensBaixaReservaMPs.next() && qtdBaixar > 0) {
				if (controlePorLote) {
					String controleReservado = StringUtils.getEmptyAsNull(rsetBuscaItensBaixaReservaMPs.getString("CONTROLE"));

					// Rows reserved for a different lot are skipped. Rows with an empty reserved
					// lot fit any lot.
					if (controleReservado != null && !controleReservado.equals(controle)) {
						continue;
					}
				}

				double qtdAtendida = 0.0;
				// Takes the smaller of the row balance and the remaining quantity. Example: QTDNEG
				// 10 against balances 4 and 8 takes 4 and then 6, and creates two link rows.
				if (rsetBuscaItensBaixaReservaMPs.getDouble("SALDO") >= qtdBaixar) {
					qtdAtendida = qtdBaixar;
				} else {
					qtdAtendida = rsetBuscaItensBaixaReservaMPs.getDouble("SALDO");
				}

				// Each link records the item as the destination and the reservation's NUNOTA and
				// SEQUENCIA as its origin.
				DynamicVO tgfvarVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				tgfvarVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
				tgfvarVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
				tgfvarVO.setProperty("STATUSNOTA", itemVO.asString("STATUSNOTA"));
				tgfvarVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(qtdAtendida));
				tgfvarVO.setProperty("NUNOTAORIG", rsetBuscaItensBaixaReservaMPs.getBigDecimal("NUNOTA"));
				tgfvarVO.setProperty("SEQUENCIAORIG", rsetBuscaItensBaixaReservaMPs.getBigDecimal("SEQUENCIA"));

				qtdBaixar -= qtdAtendida;
				dwfFacade.createEntity("CompraVendavariosPedido", (EntityVO) tgfvarVO);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetBuscaItensBaixaReservaMPs);
			NativeSql.releaseResources(queBuscaItensBaixaReservaMPs);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
