/*
 * Validates and prepares stock movements for commercial notes (TGFCAB headers with TGFITE items).
 * For each item it decides, from the operation type (TOP) flags, whether stock goes down, goes up,
 * is reserved or is left alone, checks the available quantity in TGFEST, and then throws business
 * exceptions, raises client events or produces LiberacaoSolicitada release requests.
 * atualizarEstoque and verificarEstoque load the note and its TOP, walk the items and build a
 * ParamValidaEstoque for each item that needs a check, then delegate to validarEstoque, which adds
 * pending releases to the caller's collection. Flags read once from system parameters in the
 * constructor drive these checks, while reservandoItem and itemVO must be set by the caller
 * beforehand when the current item's own open quantity should be added back to stock. Static
 * helpers cover lot status comparison, raw-material and production item flags, production
 * reservations and a company filter for finders.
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
import br.com.meldaria.modelcore.comercial.processors.resources.LoaderSql;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;

import org.jdom.Element;

public class EstoqueHelpper
{
	/**
	 * 64 significant digits with HALF_UP rounding; used only to scale VLRDESCBONIF by the
	 * raw-material direction in atualizaAtualEstMP, so the product keeps full precision.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	private SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Loaded from the parameter that accepts stock release with a password; passed as the
	 * aceitaComSenha flag of ParamValidaEstoque for items that decrease stock, which decides in
	 * validarEstoque whether an "A" shortfall turns into a release request.
	 */
	private boolean aceitaComSenha = false;

	/**
	 * When false, an "A" shortfall with aceitaComSenha set throws EstoqueException instead of
	 * creating a release request; the same happens when the note status is already "L".
	 */
	private boolean usaLiberacaoLimite = false;

	/**
	 * Global switch for missing lot validity dates, used by validarDtVal when
	 * usaloteDtValDtFabProd is false; atualizaAtualEstMP also reads it to reject raw-material
	 * decreases that have no production process.
	 */
	private boolean utilizaValidadeLote = false;

	/**
	 * Global switch for missing lot fabrication dates, used by validarDtVal only when
	 * usaloteDtValDtFabProd is false.
	 */
	private boolean utilizaFabricacaoLote = false;

	/**
	 * When true, validarDtVal uses the per-company/product USALOTEDTVAL and USALOTEDTFAB columns
	 * instead of the two global switches above.
	 */
	private boolean usaloteDtValDtFabProd = false;

	/**
	 * Set through setReservandoItem; together with a non-null itemVO it makes validarEstoque add
	 * the item's open quantity (QTDNEG - QTDENTREGUE - QTDCONFERIDA) to the stock found before
	 * comparing.
	 */
	private boolean reservandoItem = false;

	/**
	 * Gates the substitute-product lookup in setProdAlternativoAndSubstituto; alternative products
	 * are checked regardless of this flag.
	 */
	private boolean paramUtilizaProdutosSubstitutos = false;

	/**
	 * When true, validarEstoque rounds the stock to the product's DECQTD before the comparison, so
	 * with DECQTD = 2 a stock of 4.9999 is compared only after rounding to two places; DECQTD of 0
	 * or less leaves it unrounded.
	 */
	private boolean arredondaEstoqueDecimaisProduto = false;

	/**
	 * Current item set through setItemVO; validarEstoque reads it for the reservation add-back,
	 * for the note number in the invoicing warning and in the third-party return check.
	 */
	private DynamicVO itemVO;

	/**
	 * Reads each flag once per helper; every value is cast and unboxed, so each parameter must
	 * resolve to a Boolean for construction to succeed.
	 */
	public EstoqueHelpper() throws Exception
	{
		usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
		utilizaValidadeLote = (Boolean) MGECoreParameter.getParameter("com.utiliza.validade.lote");
		utilizaFabricacaoLote = (Boolean) MGECoreParameter.getParameter("com.usa.dtfabricacao.junto.lote");
		usaloteDtValDtFabProd = (Boolean) MGECoreParameter.getParameter("com.utiliza.validade.fabricacao.lote.produto");
		aceitaComSenha = (Boolean) MGECoreParameter.getParameter("com.aceita.liberacao.estoque.com.senha");
		paramUtilizaProdutosSubstitutos = (Boolean) MGECoreParameter.getParameter("com.permite.cadastro.produtos.substitutos");
		arredondaEstoqueDecimaisProduto = (Boolean) MGECoreParameter.getParameter("mgecom.arredonda.estoque.casas.decimais.produto");
	}

	public void setReservandoItem(boolean reservandoItem)
	{
		this.reservandoItem = reservandoItem;
	}

	public void setItemVO(DynamicVO itemVO)
	{
		this.itemVO = itemVO;
	}

	/**
	 * Loads the header and every item with SEQUENCIA > 0 (skipping sequence zero and negatives),
	 * lets ComercialUtils.atualizarAtualEstoque recompute each item VO against the header, then
	 * writes the VO back through setValueObject so the entity takes the change.
	 */
	public static void atualizarAtualEst(BigDecimal nuNota, DynamicVO topVO) throws Exception
	{
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[] { nuNota });
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<?> itens = dwfFacade.findByDynamicFinder(finder);
		DynamicVO cabVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

		for (Iterator<?> ite = itens.iterator(); ite.hasNext();)
		{
			PersistentLocalEntity entityItemVO = (PersistentLocalEntity) ite.next();
			DynamicVO itemVO = (DynamicVO) entityItemVO.getValueObject();
			ComercialUtils.atualizarAtualEstoque(itemVO, cabVo);
			entityItemVO.setValueObject((EntityVO) itemVO);
		}
	}

	/**
	 * Null on either side counts as "N" and case is ignored: (null, "n") gives false, ("Q", null)
	 * gives true.
	 */
	public static boolean isDifferentStatusLote(String oldStatus, String newStatus)
	{
		if (oldStatus == null)
		{
			oldStatus = "N";
		}
		if (newStatus == null)
		{
			newStatus = "N";
		}

		return !oldStatus.equalsIgnoreCase(newStatus);
	}

	/**
	 * Maps only null to "N"; any other value, including an empty string, is returned unchanged.
	 */
	public static String getStatusLote(String status)
	{
		return status == null ? "N" : status;
	}

	/**
	 * Throws EstoqueBusinessRuntimeException when TGFEST has no row for the item's product and lot
	 * with the requested lot status; only the existence of a row is tested, not its quantity.
	 */
	public static void validarStatusLote(DynamicVO itemVO, String novoStatus) throws SQLException, Exception
	{
		EntityFacade dwfFacade = null;
		JdbcWrapper jdbc = null;

		// Normalising here makes a null status behave as the "N" wildcard in the query below.
		novoStatus = getStatusLote(novoStatus);

		try
		{
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql validaStatusLote = new NativeSql(jdbc);

			validaStatusLote.setNamedParameter("CODPROD", itemVO.asBigDecimalOrZero("CODPROD"));
			validaStatusLote.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
			validaStatusLote.setNamedParameter("STATUSLOTE", novoStatus);

			// The ":STATUSLOTE = 'N'" branch turns "N" into a wildcard, so any row of that product
			// and lot satisfies it.
			boolean possuiEstoque = validaStatusLote.executeQuery("SELECT 1 FROM TGFEST WHERE CODPROD = :CODPROD AND CONTROLE = :CONTROLE AND ( STATUSLOTE = :STATUSLOTE OR :STATUSLOTE = 'N' )").next();

			if (!possuiEstoque)
			{
				StringBuffer exc = new StringBuffer();

				// The status description comes from the STATUSBAIXAEST options of TGFTOP; the
				// message falls back to the raw code when that description is null.
				String statusLoteDesc = DataDictionaryUtils.getFieldOptionPorValor("TGFTOP", "STATUSBAIXAEST", novoStatus).getDescription();

				DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKey("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") }).getValueObject();

				exc.append("Pedido número único: <b>" + itemVO.asBigDecimalOrZero("NUNOTA") + "</b>.").append("\n");
				exc.append("Estoque insuficiente para " + prodVO.asBigDecimal("CODPROD") + " - " + prodVO.asString("DESCRPROD"));
				exc.append("\nLote: " + itemVO.asString("CONTROLE"));
				exc.append("\nStatus Lote: " + ((statusLoteDesc != null) ? statusLoteDesc : novoStatus));
				exc.append("\n<b>Este item não será efetivado.</b>");

				throw (EstoqueBusinessRuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E04786", new EstoqueBusinessRuntimeException(exc.toString(), "WEST000029"));
			}
		}
		finally
		{
			// Runs on both the normal path and the exception path, so the wrapper is released even
			// when the shortage is thrown.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Maps TOP ATUALEST to a reserve flag and a direction: "R" gives reserve "S" with +1, "B"
	 * gives -1, "E" gives +1, "N" gives 0, and any other value keeps the default 0; for usoProd
	 * "M" without reserve the direction comes from ATUALESTMP instead.
	 */
	public static TipoAtualizacaoEstoque getAtualizacaoEstoque(DynamicVO topVO, String usoProd)
	{
		TipoAtualizacaoEstoque result = new TipoAtualizacaoEstoque();

		if ("R".equals(topVO.asString("ATUALEST")))
		{
			result.reserva = "S";
		}
		else
		{
			result.reserva = "N";
		}

		// Only "M" with reserve "N" takes ATUALESTMP: ATUALEST "B" with usoProd "M" yields
		// ATUALESTMP, while ATUALEST "R" with usoProd "M" still falls through to +1.
		if (("M".equals(usoProd)) && (result.reserva.equals("N")))
		{
			result.atualEstoque = topVO.asBigDecimal("ATUALESTMP");
		}
		else if ("B".equals(topVO.asString("ATUALEST")))
		{
			result.atualEstoque = BigDecimalUtil.valueOf(-1L);
		}
		else if ("R".equals(topVO.asString("ATUALEST")))
		{
			result.atualEstoque = BigDecimalUtil.valueOf(1L);
		}
		else if ("N".equals(topVO.asString("ATUALEST")))
		{
			result.atualEstoque = BigDecimalUtil.ZERO_VALUE;
		}
		else if ("E".equals(topVO.asString("ATUALEST")))
		{
			result.atualEstoque = BigDecimalUtil.valueOf(1L);
		}

		return result;
	}

	/**
	 * Checks only lot-controlled products (TIPCONTEST 'L') of the note; it throws
	 * MGEModelException when any lot that moves stock lacks a validity or fabrication date that
	 * the active flags require.
	 */
	public void validarDtVal(BigDecimal nuNota) throws Exception
	{
		// The session obtained here is closed in the finally block after both queries have used
		// it.
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

		ResultSet rset = null;
		try
		{
			NativeSql query = new NativeSql(jdbc);

			query.appendSql("SELECT ITE.CODPROD, ITE.CONTROLE");
			// Company/product setting (TGFPEM) wins over the product setting, with 'N' when
			// neither is filled; USALOTEDTFAB below follows the same rule.
			query.appendSql(", COALESCE(PEM.USALOTEDTVAL, PRO.USALOTEDTVAL,'N') USALOTEDTVAL   ");
			// FALTADTVAL is 'S' when the item moves own stock (ATUALESTOQUE 1, or 0 with a
			// deferred-update TOP) and an own-stock row (TIPO 'P') for the lot has no DTVAL, or
			// when the item moves third-party stock ('T') and the partner's row (TIPO 'T') has no
			// DTVAL.
			query.appendSql(", CASE WHEN  ( ((ITE.ATUALESTOQUE = 1 OR (ITE.ATUALESTOQUE = 0 AND TPO.ADIARATUALEST = 'S')) ");
			query.appendSql("        AND EXISTS ( SELECT 1 FROM TGFEST EST ");
			query.appendSql("                            WHERE ITE.CODPROD = EST.CODPROD ");
			query.appendSql("                            AND ITE.CODEMP = EST.CODEMP ");
			query.appendSql("                            AND ITE.CODLOCALORIG = EST.CODLOCAL ");
			query.appendSql("                            AND ITE.CONTROLE = EST.CONTROLE ");
			query.appendSql("                            AND EST.TIPO = 'P' ");
			query.appendSql("                            AND EST.DTVAL IS NULL )) OR ");

			query.appendSql("       (ITE.ATUALESTTERC = 'T' ");
			query.appendSql("        AND EXISTS ( SELECT 1 FROM TGFEST EST ");
			query.appendSql("                            LEFT JOIN TGFPEM PEM ON PEM.CODEMP = EST.CODEMP AND PEM.CODPROD = EST.CODPROD ");
			query.appendSql("                            WHERE ITE.CODPROD = EST.CODPROD ");
			query.appendSql("                            AND ITE.CODEMP = EST.CODEMP ");
			query.appendSql("                            AND ITE.CODLOCALORIG = EST.CODLOCAL ");
			query.appendSql("                            AND ITE.CONTROLE = EST.CONTROLE ");
			query.appendSql("                            AND EST.TIPO = 'T' ");
			query.appendSql("                            AND EST.CODPARC = CAB.CODPARC ");
			query.appendSql("                            AND EST.DTVAL IS NULL)) ) THEN 'S' ELSE 'N' ");
			query.appendSql("  END FALTADTVAL ");

			query.appendSql(", COALESCE(PEM.USALOTEDTFAB, PRO.USALOTEDTFAB,'N') USALOTEDTFAB ");
			query.appendSql(", CASE WHEN  ( ((ITE.ATUALESTOQUE = 1 OR (ITE.ATUALESTOQUE = 0 AND TPO.ADIARATUALEST = 'S')) ");
			query.appendSql("        AND EXISTS ( SELECT 1 FROM TGFEST EST ");
			query.appendSql("                            WHERE ITE.CODPROD = EST.CODPROD ");
			query.appendSql("                            AND ITE.CODEMP = EST.CODEMP ");
			query.appendSql("                            AND ITE.CODLOCALORIG = EST.CODLOCAL ");
			query.appendSql("                            AND ITE.CONTROLE = EST.CONTROLE ");
			// Unlike the validity check above, the own-stock branch of the fabrication check is
			// limited to rows with CODPARC = 0.
			query.appendSql("                            AND EST.CODPARC = 0 ");
			query.appendSql("                            AND EST.TIPO = 'P' ");
			query.appendSql("                            AND EST.DTFABRICACAO IS NULL )) OR ");
			query.appendSql("       (ITE.ATUALESTTERC = 'T' ");
			query.appendSql("        AND EXISTS ( SELECT 1 FROM TGFEST EST ");
			query.appendSql("                            LEFT JOIN TGFPEM PEM ON PEM.CODEMP = EST.CODEMP AND PEM.CODPROD = EST.CODPROD ");
			query.appendSql("                            WHERE ITE.CODPROD = EST.CODPROD ");
			query.appendSql("                            AND ITE.CODEMP = EST.CODEMP ");
			query.appendSql("                            AND ITE.CODLOCALORIG = EST.CODLOCAL ");
			query.appendSql("                            AND ITE.CONTROLE = EST.CONTROLE ");
			query.appendSql("                            AND EST.TIPO = 'T' ");
			query.appendSql("                            AND EST.CODPARC = CAB.CODPARC ");
			query.appendSql("                            AND EST.DTFABRICACAO IS NULL)) ) THEN 'S' ELSE 'N' ");
			query.appendSql("  END FALTADTFAB ");

			query.appendSql("FROM  ");
			query.appendSql("  TGFCAB CAB ");
			query.appendSql("  JOIN TGFITE ITE ON ITE.NUNOTA = CAB.NUNOTA   ");
			query.appendSql("  LEFT JOIN TGFPEM PEM ON PEM.CODEMP = CAB.CODEMP AND PEM.CODPROD = ITE.CODPROD ");
			query.appendSql(", TGFPRO PRO ");
			query.appendSql(", TGFTOP TPO ");
			query.appendSql("WHERE CAB.NUNOTA = :NUNOTA ");
			query.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
			query.appendSql("AND TPO.CODTIPOPER = CAB.CODTIPOPER ");
			// The TOP is joined by code and by DHALTER = DHTIPOPER, which selects the TOP version
			// the note was made with.
			query.appendSql("AND TPO.DHALTER = CAB.DHTIPOPER ");
			query.appendSql("AND PRO.TIPCONTEST = 'L'");

			query.setNamedParameter("NUNOTA", nuNota);
			rset = query.executeQuery();
			// With no lot-controlled items there are no rows and nothing is validated; otherwise
			// the cursor already sits on the first row.
			if (rset.next())
			{
				// Buscar os produtos/lotes que estão no retorno e estão com CONFERENCIA AVARIA
				ResultSet rsConferenciaDivergencia = null;
				NativeSql sqlItensComDivergencia = new NativeSql(jdbc);
				// The receipt is found through TGWRXN by note, then its conference through TGWREC
				// by receipt; both feed the divergence query.
				BigDecimal nuRecebimento = NativeSql.getBigDecimal("NURECEBIMENTO", "TGWRXN", "NUNOTA = ?", new Object[] { nuNota });
				BigDecimal nuConferencia = NativeSql.getBigDecimal("NUCONFERENCIA", "TGWREC", "NURECEBIMENTO = ?", new Object[] { nuRecebimento });
				sqlItensComDivergencia.loadSql(LoaderSql.class, "queBuscaItensConferenciaComDivergencia.sql");
				sqlItensComDivergencia.setReuseStatements(true);
				// Removing the marker comment enables the receipt/conference filter inside the
				// loaded SQL text.
				sqlItensComDivergencia.removeSQLComment("$NUCONFERENCIA_RECEBIMENTO$");
				sqlItensComDivergencia.setNamedParameter("NURECEBIMENTO", nuRecebimento);
				sqlItensComDivergencia.setNamedParameter("NUCONFERENCIA", nuConferencia);
				rsConferenciaDivergencia = sqlItensComDivergencia.executeQuery();
				// Keys are "CODPROD CONTROLE" strings built the same way as in the loop below, so
				// contains() matches them; only divergences whose SITUACAODIV is AVARIA are kept.
				List<String> listaprodutosAvaria = new ArrayList<>();
				while (rsConferenciaDivergencia.next())
				{
					if ("AVARIA".equals(rsConferenciaDivergencia.getString("SITUACAODIV")))
					{
						listaprodutosAvaria.add(rsConferenciaDivergencia.getBigDecimal("CODPROD") + " " + rsConferenciaDivergencia.getString("CONTROLE"));
					}
				}
				// The divergence statement and result set are released before the main loop, which
				// continues on the first cursor.
				NativeSql.releaseResources(sqlItensComDivergencia);
				JdbcUtils.closeResultSet(rsConferenciaDivergencia);
				StringBuffer strProds = new StringBuffer();
				boolean faltaDtVal = false;
				boolean faltaDtFab = false;
				// A do-while is needed because rset.next() above already consumed the first row.
				do
				{
					// A row is reported when (there are no AVARIA divergences at all, or this
					// product/lot is one of them) and (missing validity applies, or missing
					// fabrication applies); each "applies" uses the per-product column when
					// usaloteDtValDtFabProd is set and the global switch otherwise. Example: empty
					// list, FALTADTVAL 'S', per-product flag off, utilizaValidadeLote on: reported
					// even if the fabrication date is present.
					if ((listaprodutosAvaria.isEmpty() || listaprodutosAvaria.contains(rset.getBigDecimal("CODPROD") + " " + rset.getString("CONTROLE"))) && ("S".equals(rset.getString("FALTADTVAL")) && (usaloteDtValDtFabProd ? ("S".equals(rset.getString("USALOTEDTVAL"))) : utilizaValidadeLote) || "S".equals(rset.getString("FALTADTFAB")) && (usaloteDtValDtFabProd ? ("S".equals(rset.getString("USALOTEDTFAB"))) : utilizaFabricacaoLote)))
					{
						// Columns 1 and 2 are CODPROD and CONTROLE by their position in the
						// SELECT.
						strProds.append("{ Produto:").append(rset.getString(1)).append(", Lote:").append(rset.getString(2)).append(" }, ");

						if ("S".equals(rset.getString("FALTADTVAL")) && (usaloteDtValDtFabProd ? ("S".equals(rset.getString("USALOTEDTVAL"))) : utilizaValidadeLote))
						{
							faltaDtVal = true;
						}
						if ("S".equals(rset.getString("FALTADTFAB")) && (usaloteDtValDtFabProd ? ("S".equals(rset.getString("USALOTEDTFAB"))) : utilizaFabricacaoLote))
						{
							faltaDtFab = true;
						}
					}
				}
				while (rset.next());

				// Either flag being true means at least one entry was appended, so the text always
				// ends with ", ".
				if (faltaDtVal || faltaDtFab)
				{
					// Removes the trailing ", ": "{ Produto:10, Lote:A }, " becomes "{ Produto:10,
					// Lote:A }".
					strProds = new StringBuffer(strProds.substring(0, strProds.length() - 2));
					String oQueFalta = faltaDtVal && faltaDtFab ? "Data de Validade e/ou Data de Fabricação" : faltaDtVal ? "Data de Validade" : "Data de Fabricação";
					throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04788", new EstoqueBusinessException("Falta informar " + oQueFalta + " em alguns produtos. \n" + "[ " + strProds + " ]", "WEST000002"));
				}
			}
		}
		catch (EstoqueBusinessException e)
		{
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04787", new MGEModelException(e));
		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Marks each pending item of the note as "A", sets its third-party flags and stock direction,
	 * and validates stock for items that reserve or decrease it; it returns the release requests
	 * of the first item that produces any, before that item is written back and without visiting
	 * the remaining items.
	 */
	public Collection<LiberacaoSolicitada> atualizarEstoque(BigDecimal nuNota) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal atualEstoque = null;

		Collection<LiberacaoSolicitada> liberacoes = new ArrayList<>();

		CabecalhoNotaVO notaVO = carregarNotaVO(nuNota);

		TipoOperacaoVO topVO = carregarTopVO(notaVO.getCODTIPOPER(), notaVO.getDHTIPOPER());

		// Runs before the early return, so serial numbers are updated even for released notes or
		// TOPs that do not defer stock.
		ControleSerieHelper.atualizaSeriesNota(notaVO, dwfEntityFacade);

		// Se estiver liberada, ignora as validações
		if ("L".equals(notaVO.getSTATUSNOTA()) || !"S".equals(topVO.getADIARATUALEST()))
		{
			return liberacoes;
		}

		// "B" gives -1, "E" or "R" gives +1, and any other ATUALEST gives 0; items then take this
		// value unless they are raw material without reserve.
		if ("B".equals(topVO.getATUALEST()))
		{
			atualEstoque = BigDecimalUtil.valueOf(-1L);
		}
		else if ("E".equals(topVO.getATUALEST()) || "R".equals(topVO.getATUALEST()))
		{
			atualEstoque = BigDecimalUtil.valueOf(1L);
		}
		else
		{
			atualEstoque = BigDecimalUtil.ZERO_VALUE;
		}

		// Items already released ("L") and sequence zero or below are excluded.
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.STATUSNOTA <> 'L' AND this.SEQUENCIA > 0", new Object[] { notaVO.getNUNOTA() });
		Collection<?> itens = dwfEntityFacade.findByDynamicFinder(finder);

		for (Iterator<?> ite = itens.iterator(); ite.hasNext();)
		{
			PersistentLocalEntity entityItemVO = (PersistentLocalEntity) ite.next();
			DynamicVO itemVO = (DynamicVO) entityItemVO.getValueObject();

			itemVO.setProperty("STATUSNOTA", "A");

			String topAtualEstoqueTerc = topVO.asString("ATUALESTTERC");

			// "N" leaves third-party data alone; "P" and "T" copy the flag and mark TERCEIROS,
			// while any other value is resolved by ComercialUtils against the note partner.
			if (!"N".equals(topAtualEstoqueTerc))
			{

				if ("P".equals(topAtualEstoqueTerc) || "T".equals(topAtualEstoqueTerc))
				{
					itemVO.setProperty("TERCEIROS", "S");
					itemVO.setProperty("ATUALESTTERC", topAtualEstoqueTerc);
				}
				else
				{
					ComercialUtils.preparaAtualizaoEstoqueTerceirosItemNota(itemVO, notaVO.asBigDecimal("CODPARC"), topAtualEstoqueTerc, dwfEntityFacade);
				}
			}

			// Só define a atualização de estoque dos itens que ainda não a possuem
			if (BigDecimalUtil.getValueOrZero(itemVO.asBigDecimal("ATUALESTOQUE")).intValue() == 0)
			{
				// indexOf matches "M", "D", "-", "M-", "-D", "M-D" and the empty string; only
				// those usages without reserve take the TOP's raw-material direction.
				if (("M-D".indexOf(itemVO.asString("USOPROD")) > -1) && ("N".equals(itemVO.asString("RESERVA"))))
				{
					itemVO.setProperty("ATUALESTOQUE", topVO.getATUALESTMP());
				}
				else
				{
					itemVO.setProperty("ATUALESTOQUE", atualEstoque);
				}

				// Usa o STATUSBAIXAEST da TOP quando ele for 'N'. Caso contrário, usa o
				// STATUSLOTE do item.
				String statusBaixaEstoque = topVO.asString("STATUSBAIXAEST");
				String statusLote = (statusBaixaEstoque == null) || (statusBaixaEstoque.trim().equals("")) || (!"N".equals(statusBaixaEstoque)) ? itemVO.asString("STATUSLOTE") : statusBaixaEstoque;

				// Verifica se o estoque está
				// reservado para a empresa/produto/controle. Caso não esteja,
				// verifica o estoque geral.
				if ("S".equals(itemVO.asString("RESERVA")))
				{
					ParamValidaEstoque params = new ParamValidaEstoque(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("QTDNEG"), false, itemVO.asBigDecimal("CabecalhoNota.CODCENCUS"), itemVO.asString("STATUSLOTE"), topVO, notaVO.getSTATUSNOTA());
					validarEstoque(params, liberacoes, null, null);
				}
				else if (BigDecimalUtil.getValueOrZero(itemVO.asBigDecimal("ATUALESTOQUE")).intValue() == -1)
				{
					ParamValidaEstoque params = new ParamValidaEstoque(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("QTDNEG"), aceitaComSenha, itemVO.asBigDecimal("CabecalhoNota.CODCENCUS"), statusLote, topVO, notaVO.getSTATUSNOTA());
					validarEstoque(params, liberacoes, null, null);
				}
			}

			// Only the current item can have added requests, since any earlier item with requests
			// would already have returned.
			if (!liberacoes.isEmpty())
			{
				return liberacoes;
			}

			JdbcWrapper jdbc = null;
			CallableStatement cstmGarantia = null;

			// topVO comes from carregarTopVO, which throws when the TOP is missing, so the null
			// guard is never the deciding case here.
			boolean ehTopGarantia = (topVO != null) ? "S".equals(topVO.getProperty("ENVGARANTIA")) : false;

			try
			{
				if (ehTopGarantia)
				{
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
					// The call runs with "N" before the item is written back and again with "S" in
					// the finally block, so the second value is applied even when setValueObject
					// fails.
					cstmGarantia = jdbc.getConnection().prepareCall("{call Stp_Set_Valest_Bloqwms_Fat(?)}");
					cstmGarantia.setQueryTimeout(60);

					cstmGarantia.setString(1, "N");
					cstmGarantia.execute();
				}

				// Writing the VO back is what persists STATUSNOTA, ATUALESTOQUE and the
				// third-party fields set above.
				entityItemVO.setValueObject((EntityVO) itemVO);
			}
			finally
			{
				if (cstmGarantia != null && ehTopGarantia)
				{
					cstmGarantia.setString(1, "S");
					cstmGarantia.execute();
				}

				if (jdbc != null)
				{
					// The session is opened only for warranty TOPs, so it is closed only when it
					// was created.
					jdbc.closeSession();
				}
			}
		}

		return liberacoes;
	}

	/**
	 * Método que verifica se tem algum item que não passou pela validação do estoque.
	 * 
	 * @param nuNota
	 * @return liberações solicitadas para os itens que não passaram pela validação do estoque.
	 * @throws Exception
	 */
	public Collection<LiberacaoSolicitada> verificarEstoque(BigDecimal nuNota) throws Exception
	{
		// The note and TOP lookups throw EstoqueBusinessRuntimeException when either is missing.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection<LiberacaoSolicitada> resultado = new ArrayList<LiberacaoSolicitada>();

		CabecalhoNotaVO notaVO = carregarNotaVO(nuNota);

		TipoOperacaoVO topVO = carregarTopVO(notaVO.getCODTIPOPER(), notaVO.getDHTIPOPER());

		// Se estiver liberada, ignora as validações
		if ("L".equals(notaVO.getSTATUSNOTA()) || !"S".equals(topVO.getADIARATUALEST()))
		{
			return resultado;
		}

		// itens pendentes de validação do estoque.
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.STATUSNOTA = 'P' AND this.SEQUENCIA > 0", new Object[] { notaVO.getNUNOTA() });
		Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		// Read on each call; when true, reserving items take the second branch, where the password
		// flag and the TOP-derived lot status apply.
		boolean temLiberacaoComReservaEstoque = (Boolean) MGECoreParameter.getParameter("com.apres.popup.liberacao.estoque.reserva.estoque");

		for (DynamicVO itemVO : itens)
		{
			// The direction comes from the TOP and the item's USOPROD on every call, unlike
			// atualizarEstoque, which reads ATUALESTOQUE stored on the item.
			TipoAtualizacaoEstoque tipoAtualEstoque = getAtualizacaoEstoque(topVO, itemVO.asString("USOPROD"));

			// Usa o STATUSBAIXAEST da TOP quando ele for 'N'. Caso contrário, usa o
			// STATUSLOTE do item.
			String statusBaixaEstoque = topVO.asString("STATUSBAIXAEST");
			String statusLote = (statusBaixaEstoque == null) || (statusBaixaEstoque.trim().equals("")) || (!"N".equals(statusBaixaEstoque)) ? itemVO.asString("STATUSLOTE") : statusBaixaEstoque;

			// Se a top ajustada é uma TOP de reserva, o aceitacomsenha está
			// desabilitado
			// Verifica se o estoque está
			// reservado para a empresa/produto/controle. Caso não esteja,
			// verifica o estoque geral.

			if ("S".equals(itemVO.asString("RESERVA")) && !temLiberacaoComReservaEstoque)
			{
				ParamValidaEstoque params = new ParamValidaEstoque(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("QTDNEG"), false, itemVO.asBigDecimal("CabecalhoNota.CODCENCUS"), itemVO.asString("STATUSLOTE"), topVO, notaVO.getSTATUSNOTA());
				validarEstoque(params, resultado, null, null);
			}
			else if (BigDecimalUtil.getValueOrZero(tipoAtualEstoque.atualEstoque).intValue() == -1 || ("S".equals(itemVO.asString("RESERVA")) && temLiberacaoComReservaEstoque))
			{
				ParamValidaEstoque params = new ParamValidaEstoque(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("QTDNEG"), aceitaComSenha, itemVO.asBigDecimal("CabecalhoNota.CODCENCUS"), statusLote, topVO, notaVO.getSTATUSNOTA());
				validarEstoque(params, resultado, null, null);
			}
		}

		return resultado;
	}

	/**
	 * A FinderException is swallowed, so a failed lookup and a missing note both end in the same
	 * "Nota não encontrada" runtime exception.
	 */
	private CabecalhoNotaVO carregarNotaVO(BigDecimal nuNota) throws Exception
	{
		PersistentLocalEntity entity = null;

		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
		}
		catch (FinderException e)
		{
			;
		}
		if (entity == null)
		{
			throw (EstoqueBusinessRuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E04789", new EstoqueBusinessRuntimeException("Nota não encontrada.", "WEST000030"));
		}

		return (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
	}

	/**
	 * The TOP key is the code plus its DHALTER version timestamp, so the version recorded on the
	 * note is loaded, not necessarily the latest.
	 */
	private TipoOperacaoVO carregarTopVO(BigDecimal codTipOper, Timestamp dhAlter) throws Exception
	{
		PersistentLocalEntity entityTop = null;

		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entityTop = dwfEntityFacade.findEntityByPrimaryKey("TipoOperacao", new Object[] { codTipOper, dhAlter });
		}
		catch (FinderException e)
		{
			;
		}
		if (entityTop == null)
		{
			throw (EstoqueBusinessRuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E04790", new EstoqueBusinessRuntimeException("Top " + codTipOper + " não encontrada.", "WEST000031"));
		}

		return (TipoOperacaoVO) ((DynamicVO) entityTop.getValueObject()).wrapInterface(TipoOperacaoVO.class);
	}

	/**
	 * Opens its own session, reads DESCRPROD by product code, trims it and closes the session in
	 * finally; with no matching row the value read stays null before trimming.
	 */
	private String getDescricaoProduto(BigDecimal codProd) throws Exception
	{
		String result = null;
		JdbcWrapper jdbcWrapper = null;

		try
		{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("SELECT DESCRPROD FROM TGFPRO WHERE CODPROD = ?");
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, codProd);
			ResultSet rs = ps.executeQuery();

			if (rs.next())
			{
				result = rs.getString("DESCRPROD");
			}

			result = StringUtils.trim(result);
			return result;
		}
		finally
		{
			if (jdbcWrapper != null)
			{
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Builds the multi-line identification used in shortage messages, for example "Empresa:
	 * 1\nProduto: 10 - X\nControle: L1"; the local line is left out when codLocal is 0 and the
	 * control line when it is "" or a single space, so both values must be non-null here.
	 */
	private String getIdentificacao(ParamValidaEstoque params) throws Exception
	{
		StringBuffer result = new StringBuffer("Empresa: " + params.getCodEmp());

		result.append("\nProduto: " + params.getCodProd() + " - " + getDescricaoProduto(params.getCodProd()));

		if (params.getCodLocal().intValue() != 0)
		{
			result.append("\nLocal: " + params.getCodLocal());
		}

		if ((!params.getControle().equals("") && !params.getControle().equals(" ")))
		{
			result.append("\nControle: " + params.getControle());
		}

		return result.toString();
	}

	/**
	 * With no collection, message list or handler, a pending release request is created but not
	 * returned to the caller, and no message is recorded.
	 */
	public void validarEstoque(ParamValidaEstoque params) throws EstoqueBusinessException, Exception
	{
		validarEstoque(params, null, null, null);
	}

	/**
	 * Opens its own session, resolves the lot to check, reads the stock mode (valEst) and quantity
	 * (qtdEst) through ComercialUtils.validaEstoque, adjusts the quantity, runs the third-party
	 * return check, then on a shortfall branches by mode: "N" never checks, "A" creates a release
	 * request or follows the client event path, and other modes throw or apply the company/local
	 * rules. An EstoqueBusinessException may end as a client event offering to swap the product.
	 */
	public void validarEstoque(ParamValidaEstoque params, Collection<LiberacaoSolicitada> resultado, Collection<String> mensagens, ValidacoesEstoqueHandler validacoesEstoqueHandler) throws EstoqueBusinessException, Exception
	{
		double total = 0.0D;
		JdbcWrapper jdbcWrapper = null;
		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// Verifica se o estoque está reservado para a
			// empresa/produto/controle. Caso não esteja, verifica o estoque
			// geral.

			DynamicVO topVO = params.getTopVO();

			boolean ehTopReserva = (topVO != null) ? "R".equals(topVO.getProperty("ATUALEST")) : false;
			boolean ehTopGarantia = (topVO != null) ? "S".equals(topVO.getProperty("ENVGARANTIA")) : false;
			// TIPMOV "E", "D" or "L" counts as a return for the third-party check below.
			boolean ehDevolucao = (topVO != null) ? "E".equals(topVO.asString("TIPMOV")) || "D".equals(topVO.asString("TIPMOV")) || "L".equals(topVO.asString("TIPMOV")) : false;

			// The third-party return check needs ATUALESTTERC "R" or "D", VALDISPESTDEV enabled on
			// the TOP and a return movement.
			boolean validaSubtracaoEstoque = (topVO != null) ? ("R".equals(topVO.getProperty("ATUALESTTERC")) || "D".equals(topVO.getProperty("ATUALESTTERC"))) && topVO.asBoolean("VALDISPESTDEV") && ehDevolucao : false;

			if (ehTopReserva && topVO.asBoolean("RESERVASEMLOTE") && StringUtils.isEmpty(params.getControle()))
			{
				params.setControle("[TODOS]");
			}
			// Se o controle se encontra em branco no item e está então sendo enviado para o WMS - iremos trabalhar com
			// o lote [TODOS] para validar o estoque.
			if (StringUtils.isEmpty(params.getControle()) && (MGECoreParameter.getParameterAsBoolean("mgewms.lote.automatico.envio.wms") || WmsHelper.utilizaExplosaoLoteSeparacao(params.getCodEmp(), dwfEntityFacade)) && WmsHelper.utilizaControleLoteWMS(params.getCodProd(), dwfEntityFacade))
			{
				params.setControle("[TODOS]");
			}

			// Both flags are session properties set by other flows; the second one disables the
			// quantity check further down.
			boolean isEnviandoExpedicaoWMS = JapeSession.getPropertyAsBoolean("br.mgewms.enviando.expedicao.wms", false);
			boolean isAlteracaoMoedaCabecalho = JapeSession.getPropertyAsBoolean("br.mgecom.alterando.moeda.cabecalho", false);

			ComercialUtils.ResultadoValidaEstoque resultValidaEstoque = null;

			// Warranty TOPs use the overload that takes the warranty flag.
			if (ehTopGarantia)
			{
				resultValidaEstoque = ComercialUtils.validaEstoque(params.getCodEmp(), params.getCodLocal(), params.getCodProd(), params.getControle(), params.statusLote, ehTopReserva, ehTopGarantia);
			}
			else
			{
				resultValidaEstoque = ComercialUtils.validaEstoque(params.getCodEmp(), params.getCodLocal(), params.getCodProd(), params.getControle(), params.statusLote, ehTopReserva);
			}

			/*
			 * Se isso estiver habilitado, buscamos o estoque total do produto e subtraimos o estoque reservado para cada
			 * lote utilizado na geração da nota de reserva. A quantidade de estoque global de um produto será sempre
			 * maior ou igual a quantidade total de estoque de produto por lote.
			 */
			if (!isEnviandoExpedicaoWMS && ehTopReserva && topVO.asBoolean("RESERVASEMLOTE") && !"[TODOS]".equals(params.getControle()) && MGECoreParameter.getParameterAsBoolean("com.considerar.reserva.global.para.reserva.especifica"))
			{
				ComercialUtils.ResultadoValidaEstoque resultValidaEstoqueTodos = ComercialUtils.validaEstoque(params.getCodEmp(), params.getCodLocal(), params.getCodProd(), "[TODOS]", params.statusLote, ehTopReserva);

				if ((resultValidaEstoqueTodos.qtdEst.doubleValue() - resultValidaEstoque.qtdEst.doubleValue()) < 0)
				{
					resultValidaEstoque = resultValidaEstoqueTodos;
				}
			}

			String validacaoEstoque = resultValidaEstoque.valEst;
			BigDecimal estoque = resultValidaEstoque.qtdEst;

			// Forcing "N" also skips the "I" check below, since both read validacaoEstoque.
			if (isAlteracaoMoedaCabecalho)
			{
				validacaoEstoque = "N";
			}

			if (arredondaEstoqueDecimaisProduto)
			{
				DynamicVO produtoVO = null;

				produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { params.getCodProd() });

				int decQtd = produtoVO.asInt("DECQTD");

				if (decQtd > 0)
				{
					estoque = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(estoque), decQtd);
				}
			}

			// Mode "I" throws whatever the quantity, before any other adjustment is applied.
			if ("I".equals(validacaoEstoque))
			{
				throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04791", new EstoqueBusinessException("Inativo ou inexistente na tabela de Estoque.\n" + getIdentificacao(params), "WEST000001"));
			}

			// Example: QTDNEG 10, QTDENTREGUE 2, QTDCONFERIDA 3 add 5 to the stock found.
			if (reservandoItem && itemVO != null)
			{
				estoque = estoque.add(itemVO.asBigDecimalOrZero("QTDNEG").subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE")).subtract(itemVO.asBigDecimalOrZero("QTDCONFERIDA")));
			}

			//verifica se tem reserva da OP de produção
			if ("F".equals(params.topVO.asString("TIPMOV")) && (params.nuNota == null || !configuraSoEstoqueProducao(params.nuNota, params.sequencia)))
			{
				estoque = estoque.add(buscaReservaProducao(jdbcWrapper, params));
			}

			// For warranty TOPs whose stock does not exceed the signed QTDNEG, the company must
			// have a warranty address, and the ESTOQUEVOLPAD from the first row of the
			// warranty-address query is added.
			if (estoque.compareTo(params.getQtdNeg()) <= 0 && "S".equals(topVO.asString("ENVGARANTIA")))
			{
				DynamicVO EmpVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", params.getCodEmp());
				if (EmpVO.asBigDecimal("WMSCODENDGAR") == null)
				{
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06670", new Exception("Endereço de garantia deve ser informado nas preferências da empresa."));
				}
				NativeSql queGetEstEndGar = new NativeSql(jdbcWrapper);
				queGetEstEndGar.loadSql(this.getClass(), "queGetEstEndGar.sql");
				queGetEstEndGar.setNamedParameter("CODEMP", EmpVO.asBigDecimal("CODEMP"));
				queGetEstEndGar.setNamedParameter("CODPROD", params.getCodProd());
				queGetEstEndGar.setNamedParameter("CONTROLE", params.getControle());
				ResultSet rsetEstEndGar = queGetEstEndGar.executeQuery();
				if (rsetEstEndGar.next())
				{
					BigDecimal estGarantia = rsetEstEndGar.getBigDecimal("ESTOQUEVOLPAD");
					estoque = estoque.add(estGarantia);

				}

			}

			if (validaSubtracaoEstoque)
			{
				// Stock type "T" is used for ATUALESTTERC "D" and "P" otherwise; the balance comes
				// from TGFEST for the note partner and the same company, product and local, and a
				// missing row counts as 0.
				BigDecimal codparc = NativeSql.getBigDecimal("CODPARC", "TGFCAB", "NUNOTA = ?", params.getNuNota());
				String tipoEstoque = "D".equals(topVO.asString("ATUALESTTERC")) ? "T" : "P";
				boolean atualizaEstTempoReal = !topVO.asBoolean("ADIARATUALEST");
				BigDecimal estoqueTerceiro = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("ESTOQUE", "TGFEST", "CODEMP = ? AND CODPROD = ? AND CODPARC = ? AND TIPO = ? AND CODLOCAL = ?", new Object[] { params.getCodEmp(), params.getCodProd(), codparc, tipoEstoque, params.getCodLocal() }));

				// Versão de nota que a trigger não atualiza estoque em tempo real interrompe a execução do loop através do
				// NEXT e posteriormente atualiza o estoque via UPDATE SQL, dessa forma estava sendo barrado na SP
				// Stp_atualiza_est_terc devido a estar sendo utilizado campo que ainda não foi atualizado através do
				// loop
				// As notas podem ter essa mesma versão e atualizarem por trigger, e por isso validaremos se o ESTOQUE
				// em
				// TGFEST for maior que a quantidade devolvida já a SP vai validar.
				if (atualizaEstTempoReal)
				{
					// In real-time mode the available quantity becomes the open quantity of the
					// product on the origin note: QTDNEG 10 with QTDENTREGUE 4 gives 6, while
					// QTDNEG 10 with QTDENTREGUE 10 gives 0 and the CASE falls back to 10.
					BigDecimal nuNotaOrig = NativeSql.getBigDecimal("NUNOTAORIG", "TGFVAR", "NUNOTA = ?", params.getNuNota());
					estoqueTerceiro = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("nullValue(CASE WHEN QTDNEG - QTDENTREGUE = 0 THEN QTDNEG ELSE QTDNEG - QTDENTREGUE END, 0)", "TGFITE", "NUNOTA = ? AND CODPROD = ?", new Object[] { nuNotaOrig, params.getCodProd() }));

					if (estoqueTerceiro.compareTo(BigDecimal.ZERO) == 1)
					{
						if (estoqueTerceiro.doubleValue() == 0 && (estoqueTerceiro.doubleValue() - Math.abs(BigDecimalUtil.getRoundedDouble(itemVO.asBigDecimal("QTDNEG").doubleValue(), 12)) < 0))
						{
							DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { params.getCodProd() });
							String msgException = "Não foi possível confirmar o pedido pois o item " + produtoVO.asString("DESCRPROD") + " possui estoque com/de terceiros e a quantidade informada para devolução é superior à quantidade disponível na origem.";

							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07457", new Exception(msgException));
						}
					}
					else
					{
						// A zero or negative origin quantity is checked by validaEstoqueNaEst,
						// which throws when it is smaller than the returned quantity.
						validaEstoqueNaEst(params, dwfEntityFacade, estoqueTerceiro);
					}
				}
				else
				{
					validaEstoqueNaEst(params, dwfEntityFacade, estoqueTerceiro);
				}
			}

			// All flags start false and are filled only after a confirmed shortfall; the catch
			// block below reads them to pick the client event.
			ProdutoAlternativoAndSubstitutoInfo prodAltSubstInfo = new ProdutoAlternativoAndSubstitutoInfo(false, false, false);

			try
			{
				// Compares against the absolute QTDNEG rounded to 12 places: stock 3 with QTDNEG
				// -5 gives 3 < 5, a shortfall; mode "N" skips the whole block.
				if (!"N".equals(validacaoEstoque) && estoque.doubleValue() < Math.abs(BigDecimalUtil.getRoundedDouble(params.getQtdNeg().doubleValue(), 12)))
				{
					String msg = "Estoque insuficiente.\n" + getIdentificacao(params);
					if (validacoesEstoqueHandler != null)
					{
						// The handler may replace the stock figure; the second comparison then
						// uses the absolute QTDNEG without rounding.
						estoque = validacoesEstoqueHandler.getQuantidadeEstoque(estoque, validacaoEstoque);
					}

					if (!"N".equals(validacaoEstoque) && estoque.doubleValue() < Math.abs(params.getQtdNeg().doubleValue()))
					{
						setProdAlternativoAndSubstituto(dwfEntityFacade, params, prodAltSubstInfo);

						// A product with a registered substitute fails immediately, before any
						// mode-specific handling.
						if (prodAltSubstInfo.produtoFoiSubstituido)
						{
							throw (EstoqueException) SKError.registry(TSLevel.ERROR, "CORE_E04792", new EstoqueException(msg));
						}

						if ("A".equals(validacaoEstoque))
						{
							if (params.getAceitaComSenha())
							{
								// Without limit releases, or on a note already released, the
								// shortfall is a hard error instead of a release request.
								if (!usaLiberacaoLimite || "L".equals(params.getStatusNota()))
								{
									throw (EstoqueException) SKError.registry(TSLevel.ERROR, "CORE_E04792", new EstoqueException(msg));
								}

								if (validacoesEstoqueHandler != null)
								{
									validacoesEstoqueHandler.apagarSolicitacoesEvento(false);
								}

								// Example: QTDNEG 10 with stock 4 gives a total of 6; stock 0 or
								// below takes QTDNEG as is, so stock -2 gives 10.
								if (estoque.doubleValue() > 0D)
								{
									total = Math.abs(params.getQtdNeg().doubleValue()) - estoque.doubleValue();
								}
								else
								{
									total = params.getQtdNeg().doubleValue();
								}

								DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", params.getNuNota());

								// The requester is the logged-in user unless TGFCAB has
								// AD_REQUISIT and the note fills it.
								BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();

								if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
								{
									codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
								}

								// The shortfall total is the only non-zero amount passed; the TOP
								// and cost center are set right after.
								LiberacaoSolicitada liberacao = new LiberacaoSolicitada(params.getNuNota(), "TGFCAB", 10, params.getSequencia(), msg, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimalUtil.valueOf(total), BigDecimal.ZERO, codRequisit);

								liberacao.setCodTipOper(params.getCodTop());
								liberacao.setCodCenCus(params.getCodCenCus());

								LiberacaoAlcadaHelper.processarLiberacao(liberacao);
								// Requests that are not pending after processing are not collected
								// or reported.
								if (liberacao.isPendente())
								{
									if (resultado != null)
									{
										resultado.add(liberacao);
									}

									if (mensagens != null)
									{
										mensagens.add("Liberação de estoque pendente.");
									}
								}
							}
							else
							{
								// Without a password, only a handler that enables the event
								// listener leads to the event path; otherwise the item goes
								// through with the message below.
								if (validacoesEstoqueHandler != null && validacoesEstoqueHandler.utilizaEventListenerEstoqueInsuf())
								{
									String strCodProd = params.getCodProd().toString();
									Collection<String> mensagensEstoqueFaturamentoIsolado = (Collection<String>) JapeSession.getProperty("FaturamentoHelper.mensagensValidacaoEstoque");
									boolean faturaEstoqueInsuficiente = MGECoreParameter.getParameterAsBoolean("com.faturamento.libera.sem.validar.estoque.insuficiente");
									// During isolated invoicing with the parameter on, a warning
									// is appended to the session list and no exception is raised.
									if (faturaEstoqueInsuficiente && mensagensEstoqueFaturamentoIsolado != null)
									{
										StringBuilder msgAviso = new StringBuilder();
										msgAviso.append("O produto ").append(strCodProd);
										if (itemVO != null)
										{
											msgAviso.append(" da nota ").append(itemVO.asLong("NUNOTA"));
										}
										msgAviso.append(" foi efetivado com estoque insuficiente.");
										mensagensEstoqueFaturamentoIsolado.add(msgAviso.toString());
									}
									else if (!ServiceContext.getCurrent().clientEventIsRegistered("br.com.meldaria.mgecomercial.event.estoque.insuficiente.produto"))
									{
										throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04796", new EstoqueBusinessException(msg, "WEST000009"));
									}
									else
									{
										// The per-product session property decides: when absent,
										// the client event is sent and the service is cancelled;
										// when "false" with an alternative available, the shortage
										// is thrown; any other value lets the item go through.
										String podeEfetivar = (String) JapeSession.getProperty("central.notas.pode.efetivar_" + strCodProd);
										if (podeEfetivar == null)
										{
											org.jdom.Element eventElement = new org.jdom.Element("event");
											eventElement.setAttribute("codProd", strCodProd);
											eventElement.setAttribute("temProdutoAlternativo", String.valueOf(prodAltSubstInfo.temProdutoAlternativo));
											ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecomercial.event.estoque.insuficiente.produto", eventElement);
											throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E04797", new ServiceCanceledException());
										}

										if ("false".equals(podeEfetivar) && (prodAltSubstInfo.temProdutoAlternativo || (prodAltSubstInfo.ehProdutoAlternativo && params.isValidarProdutoAlternativo())))
										{
											throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04798", new EstoqueBusinessException(msg, "WEST000004"));
										}
									}
								}

								// Reaching this point means the item is accepted with insufficient
								// stock.
								if (mensagens != null)
								{
									mensagens.add("Produto " + params.getCodProd() + " foi efetivado com estoque insuficiente");
								}
							}
						}
						else
						{
							// Modes other than "A": an available alternative makes the shortage a
							// business exception so the catch below can offer the swap.
							if (prodAltSubstInfo.temProdutoAlternativo || (prodAltSubstInfo.ehProdutoAlternativo && params.isValidarProdutoAlternativo()))
							{
								throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04793", new EstoqueBusinessException(msg, "WEST000005"));
							}
							else if (params.isEditMPSomaApenasKit() || (!"S".equals(validacaoEstoque) && !"G".equals(validacaoEstoque)))
							{
								throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04794", new EstoqueBusinessException(msg, "WEST000015"));
							}
							else
							{
								// The query returns the note's TIPMOV and COUNTEMP; only transfers
								// (TIPMOV "T") can pass, and with no row nothing is thrown.
								NativeSql queCountEmpSoma = new NativeSql(jdbcWrapper);

								queCountEmpSoma.loadSql(this.getClass(), "queCountEmpSoma.sql");
								queCountEmpSoma.setNamedParameter("NUNOTA", params.getNuNota());
								ResultSet rsetCountEmpSoma = queCountEmpSoma.executeQuery();

								if (rsetCountEmpSoma.next())
								{
									if (!"T".equals(rsetCountEmpSoma.getString("TIPMOV")))
									{
										throw (EstoqueException) SKError.registry(TSLevel.ERROR, "CORE_E04792", new EstoqueException(msg));
									}
									else if ("S".equals(validacaoEstoque) && (rsetCountEmpSoma.getBigDecimal("COUNTEMP").intValue() > 1))
									{
										throw (EstoqueException) SKError.registry(TSLevel.ERROR, "CORE_E04792", new EstoqueException(msg));
									}
									else if ("G".equals(validacaoEstoque) && BigDecimalUtil.getValueOrZero(params.getCodLocal()).intValue() != 0)
									{
										DynamicVO localFinanceiroVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", params.getCodLocal());

										if (localFinanceiroVo.asBoolean("VALESTINDEP"))
										{
											throw (EstoqueException) SKError.registry(TSLevel.ERROR, "CORE_E04792", new EstoqueException(msg));
										}
									}
									else if ("S".equals(validacaoEstoque) && params.getCodLocal().intValue() != 0)
									{
										if (params.isTransferenciaDeLocais)
										{
											throw (EstoqueException) SKError.registry(TSLevel.ERROR, "CORE_E04792", new EstoqueException(msg));
										}
										else
										{
											NativeSql queContLoc = new NativeSql(jdbcWrapper);

											queContLoc.loadSql(this.getClass(), "queContLoc.sql");
											queContLoc.setNamedParameter("NUNOTA", params.getNuNota());
											queContLoc.setNamedParameter("SEQUENCIA", params.getSequencia());
											ResultSet rsetContLoc = queContLoc.executeQuery();

											// A transfer between locals is rejected, and so is a
											// note whose item query reports more than one local.
											if (rsetContLoc.next() && (rsetContLoc.getBigDecimal("QTD").intValue() > 1))
											{
												throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04795", new EstoqueBusinessException(msg, "WEST000007"));
											}
										}
									}
								}
							}
						}
					}
				}
			}
			catch (EstoqueBusinessException e)
			{
				if (prodAltSubstInfo.produtoFoiSubstituido)
				{
					lancaClientEventTrocaProduto(dwfEntityFacade, params.codProd, params.codEmp, "br.com.meldaria.mgecom.event.troca.item.por.produto.substituto", e);
				}
				else if (prodAltSubstInfo.temProdutoAlternativo)
				{
					lancaClientEventTrocaProduto(dwfEntityFacade, params.codProd, params.codEmp, "br.com.meldaria.mgecom.event.troca.item.por.produto.alternativo", e);
				}
				else
				{
					throw e;
				}
			}
		}
		finally
		{
			if (jdbcWrapper != null)
			{
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Throws when the available third-party quantity is smaller than the absolute QTDNEG rounded
	 * to 12 places: 4 available with QTDNEG -5 gives 4 - 5 < 0.
	 */
	private void validaEstoqueNaEst(ParamValidaEstoque params, EntityFacade dwfEntityFacade, BigDecimal estoqueTerceiro) throws Exception
	{
		if ((estoqueTerceiro.doubleValue() - Math.abs(BigDecimalUtil.getRoundedDouble(params.getQtdNeg().doubleValue(), 12)) < 0))
		{
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { params.getCodProd() });
			String msgException = "Não foi possível confirmar o pedido pois o item " + produtoVO.asString("DESCRPROD") + " possui estoque com/de terceiros e a quantidade informada para devolução é superior à quantidade disponível na origem.";

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07458", new Exception(msgException));
		}
	}

	/**
	 * Never returns normally: when the client has not registered the event, the original exception
	 * is thrown; otherwise the event carries codProd, codEmp and descrProd and the service is
	 * cancelled.
	 */
	private void lancaClientEventTrocaProduto(EntityFacade dwfEntityFacade, BigDecimal codProd, BigDecimal codEmp, String event, EstoqueBusinessException e) throws Exception
	{
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);

		Element eventElement = new Element("event");
		XMLUtils.addAttributeElement(eventElement, "codProd", codProd);
		XMLUtils.addAttributeElement(eventElement, "codEmp", codEmp);
		XMLUtils.addAttributeElement(eventElement, "descrProd", prodVO.asString("DESCRPROD"));

		if (!ServiceContext.getCurrent().clientEventIsRegistered(event))
		{
			throw e;
		}
		else
		{
			ServiceContext.getCurrent().addClientEvent(event, eventElement);
			throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E04799", new ServiceCanceledException());
		}
	}

	/**
	 * Substitutes are flagged only when the parameter and the session property are both on and
	 * CODPRODSUBST is positive; alternatives depend only on their own session property.
	 */
	private void setProdAlternativoAndSubstituto(EntityFacade dwfEntityFacade, ParamValidaEstoque params, ProdutoAlternativoAndSubstitutoInfo prodAltInfo) throws Exception
	{
		if (paramUtilizaProdutosSubstitutos)
		{
			boolean verificaProdSubstitutoQuandoFaltarEstoque = JapeSession.getPropertyAsBoolean("verifica.prod.substituto.quando.faltar.estoque.central", Boolean.FALSE);

			if (verificaProdSubstitutoQuandoFaltarEstoque)
			{
				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", params.getCodProd());

				if (prodVO.asInt("CODPRODSUBST") > 0)
				{
					prodAltInfo.produtoFoiSubstituido = true;
				}
			}
		}

		boolean verificaProdAlternativoQuandoFaltarEstoque = JapeSession.getPropertyAsBoolean("verifica.prod.alternativo.quando.faltar.estoque.central", Boolean.FALSE);

		if (verificaProdAlternativoQuandoFaltarEstoque)
		{
			// temProdutoAlternativo is set when the product has alternatives not flagged
			// SUBSTITUTO; ehProdutoAlternativo, further down, when it appears as CODPRODALT of
			// such a row.
			FinderWrapper finder = new FinderWrapper("ProdutoAlternativo", "this.CODPROD = ? AND (this.SUBSTITUTO IS NULL OR this.SUBSTITUTO = 'N')", new Object[] { params.getCodProd() });
			Collection prodAlt = dwfEntityFacade.findByDynamicFinder(finder);

			if (!prodAlt.isEmpty())
			{
				prodAltInfo.temProdutoAlternativo = true;
			}

			finder = new FinderWrapper("ProdutoAlternativo", "this.CODPRODALT = ? AND (this.SUBSTITUTO IS NULL OR this.SUBSTITUTO = 'N')", new Object[] { params.getCodProd() });
			prodAlt = dwfEntityFacade.findByDynamicFinder(finder);

			if (!prodAlt.isEmpty())
			{
				prodAltInfo.ehProdutoAlternativo = true;
			}
		}
	}

	/**
	 * Returns the first row's SALDO_RESERVA for the note's production process, treating null as 0;
	 * a note without IDIPROC, or no matching row, also gives 0.
	 */
	private BigDecimal buscaReservaProducao(JdbcWrapper jdbcWrapper, ParamValidaEstoque params) throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", params.getCodProd());
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", params.getNuNota());

		if (notaVO.asInt("IDIPROC") == 0)
		{
			return BigDecimal.ZERO;
		}

		NativeSql queBuscaReservaProducao = null;
		ResultSet rsetBuscaReservaProducao = null;
		try
		{
			queBuscaReservaProducao = new NativeSql(jdbcWrapper, this.getClass(), "EstoqueHelper_queBuscaReservaProducao.sql");
			String controle = ComercialUtils.trimControleEstoque(params.getControle());
			// A lot-controlled product with a blank control is queried with "*" instead of an
			// empty lot.
			controle = ((StringUtils.getEmptyAsNull(controle) == null) && ("L".equals(produtoVO.asString("TIPCONTEST")))) ? "*" : controle;
			queBuscaReservaProducao.setNamedParameter("CODPROD", params.getCodProd());
			queBuscaReservaProducao.setNamedParameter("CONTROLE", controle);
			queBuscaReservaProducao.setNamedParameter("IDIPROC", notaVO.asBigDecimalOrZero("IDIPROC"));

			rsetBuscaReservaProducao = queBuscaReservaProducao.executeQuery();
			if (rsetBuscaReservaProducao.next())
			{
				return BigDecimalUtil.getValueOrZero(rsetBuscaReservaProducao.getBigDecimal("SALDO_RESERVA"));
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rsetBuscaReservaProducao);
			NativeSql.releaseResources(queBuscaReservaProducao);
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Sets ATUALESTOQUE, RESERVA and STATUSLOTE on raw-material items from the TOP's ATUALESTMP: 0
	 * clears direction and reserve, 2 means reserve with direction 1, and any other value is used
	 * as the direction itself.
	 */
	public void atualizaAtualEstMP(BigDecimal nuNota) throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

		int atualEstMP = notaVO.asInt("TipoOperacao.ATUALESTMP");
		if (atualEstMP == 0)
		{
			// Only raw-material items (USOPROD 'M') with a non-zero direction are reset.
			String whereIteMP = "this.NUNOTA = ? AND ATUALESTOQUE <> 0 AND USOPROD = 'M'";
			FinderWrapper finderIteMP = new FinderWrapper("ItemNota", whereIteMP, new Object[] { nuNota });
			Collection<PersistentLocalEntity> itensMP = dwfFacade.findByDynamicFinder(finderIteMP);
			for (PersistentLocalEntity itemMpEntity : itensMP)
			{
				DynamicVO itemMpVO = (DynamicVO) itemMpEntity.getValueObject();
				itemMpVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
				itemMpVO.setProperty("RESERVA", "N");
				itemMpEntity.setValueObject((EntityVO) itemMpVO);
			}

			return;
		}

		String reservar = "N";
		if (atualEstMP == 2)
		{
			reservar = "S";
			atualEstMP = 1;
		}

		// A -1 direction is rejected when lot validity control is on and the note has no
		// production process.
		if ((notaVO.asInt("IDIPROC") == 0) && utilizaValidadeLote && atualEstMP == -1)
		{
			throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04800", new EstoqueBusinessException("Operação não suportada quando controla pela Dt. Validade do Lote e deve baixar MP!", "WEST000032"));
		}

		/**
		 * Forma de encontrar itens de baixa de MP que não utilizam dvar:
		 * 
		 * A) - Utilizam dvar, logo trazem valor para o campo sequencia;
		 * B) - Não utilizam dvar, logo não trazem valor para o campo sequencia.
		 * 
		 * Realizamos uma busca na tabela de dvar buscando os itens de MP que se relacionam com o item de resgistro de
		 * baixa.
		 */

		String whereIteMP = " this.NUNOTA = ? AND ATUALESTOQUE <> ? AND";
		// Selects items whose sequence has a TGFVAR row linking the note to itself with the same
		// sequence and whose current ATUALESTOQUE differs from the target direction.
		whereIteMP = whereIteMP + " this.SEQUENCIA IN ( ";
		whereIteMP = whereIteMP + "\t\tSELECT SEQUENCIA FROM TGFVAR V";
		whereIteMP = whereIteMP + " \tWHERE V.NUNOTA = V.NUNOTAORIG AND ";
		whereIteMP = whereIteMP + "\t\t\t  V.SEQUENCIA = this.SEQUENCIA AND ";
		whereIteMP = whereIteMP + "\t\t\t  V.NUNOTA = this.NUNOTA";
		whereIteMP = whereIteMP + "\t\t)";

		Object[] argsIteMP = { nuNota, BigDecimal.valueOf(atualEstMP) };
		FinderWrapper finderIteMP = new FinderWrapper("ItemNota", whereIteMP, argsIteMP);
		Collection<PersistentLocalEntity> itensMP = dwfFacade.findByDynamicFinder(finderIteMP);
		for (PersistentLocalEntity itemMpEntity : itensMP)
		{
			DynamicVO itemMpVO = (DynamicVO) itemMpEntity.getValueObject();

			BigDecimal vlrDescBonif = itemMpVO.asBigDecimal("VLRDESCBONIF");
			// Example: VLRDESCBONIF 3 with direction -1 stores -3 as ATUALESTOQUE.
			BigDecimal atualEstoque = vlrDescBonif.multiply(BigDecimal.valueOf(atualEstMP), MATH_CTX);
			itemMpVO.setProperty("ATUALESTOQUE", atualEstoque);
			itemMpVO.setProperty("RESERVA", reservar);

			// Products that use lot status take the TOP's STATUSBAIXAEST; all others get "N".
			boolean usaStatusLote = itemMpVO.asBoolean("Produto.USASTATUSLOTE");
			if (usaStatusLote)
			{
				itemMpVO.setProperty("STATUSLOTE", notaVO.asString("TipoOperacao.STATUSBAIXAEST"));
			}
			else
			{
				itemMpVO.setProperty("STATUSLOTE", "N");
			}
			itemMpEntity.setValueObject((EntityVO) itemMpVO);
		}
	}

	/**
	 * Gives production items the TOP direction ("B" is -1, "E" is +1, anything else 0) and
	 * STATUSLOTE "Q" when the product uses lot status, "N" otherwise.
	 */
	public void atualizaAtualEstProducao(BigDecimal nuNota) throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

		String topAtualEst = notaVO.asString("TipoOperacao.ATUALEST");
		int atualEstoque = 0;
		if ("B".equals(topAtualEst))
		{
			atualEstoque = -1;
		}
		else if ("E".equals(topAtualEst))
		{
			atualEstoque = 1;
		}

		/**
		 * Forma de encontrar itens de produção que não utilizam dvar/treeprocessos(by-product)
		 * 
		 * A) - Utilizam dvar/treeprocessos(by-product), logo trazem valor para o campo sequencia; B) - Não utilizam
		 * dvar/treeprocessos(by-product), logo não trazem valor para o campo sequencia.
		 * 
		 * Realizamos uma busca na tabela de dvar buscando os itens da OP que se relacionam com o item de resgistro de
		 * baixa.
		 */
		String whereIteProd = " this.NUNOTA = ? AND ATUALESTOQUE <> ? AND";
		// Selects items that appear as SEQUENCIAORIG in a TGFVAR row linking the note to itself
		// and whose direction differs from the target.
		whereIteProd = whereIteProd + " this.SEQUENCIA IN ( ";
		whereIteProd = whereIteProd + "\t\tSELECT V.SEQUENCIAORIG FROM TGFVAR V";
		whereIteProd = whereIteProd + " \t\tWHERE V.NUNOTA = V.NUNOTAORIG AND ";
		whereIteProd = whereIteProd + "\t\t\t  V.NUNOTA = this.NUNOTA";
		whereIteProd = whereIteProd + "\t\t)";

		Object[] argsIteProd = { nuNota, BigDecimal.valueOf(atualEstoque) };
		FinderWrapper finderIteProd = new FinderWrapper("ItemNota", whereIteProd, argsIteProd);
		Collection<PersistentLocalEntity> itensProd = dwfFacade.findByDynamicFinder(finderIteProd);
		for (PersistentLocalEntity itemEntity : itensProd)
		{
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			itemVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(atualEstoque));

			boolean usaStatusLote = itemVO.asBoolean("Produto.USASTATUSLOTE");
			itemVO.setProperty("STATUSLOTE", usaStatusLote ? "Q" : "N");
			itemEntity.setValueObject((EntityVO) itemVO);
		}
	}

	/**
	 * Returns whether the caller should clear pending event requests; it is false only when a
	 * limit release was attempted. Both collections must be non-null when a request ends up
	 * pending.
	 */
	public static boolean validarLiberacaoEstoque(DynamicVO cabVO, DynamicVO itemVO, double qtdEst, Collection<LiberacaoSolicitada> liberacoesSolicitadas, Collection<String> mensagens) throws Exception
	{
		boolean apagarSolicitacaoEvento = true;

		if (MGECoreParameter.getParameterAsBoolean("com.aceita.liberacao.estoque.com.senha"))
		{
			boolean usaLiberacaoLimite = MGECoreParameter.getParameterAsBoolean("com.usa.liberacao.limite");
			if (usaLiberacaoLimite && !"L".equals(cabVO.asString("STATUSNOTA")))
			{
				double total = 0.0d;
				// Example: QTDNEG -8 with qtdEst 3 gives |-8| - 3 = 5; with qtdEst 0 it gives -8,
				// which the abs below turns into 8.
				if (qtdEst > 0d)
				{
					total = Math.abs(itemVO.asDouble("QTDNEG")) - qtdEst;
				}
				else
				{
					total = itemVO.asDouble("QTDNEG");
				}

				apagarSolicitacaoEvento = false;

				total = Math.abs(total);

				BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
				if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
				{
					codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
				}

				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", itemVO.asBigDecimal("CODPROD"));

				LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 10, itemVO.asBigDecimal("SEQUENCIA"), "Estoque insuficiente.\nEmpresa: " + itemVO.asBigDecimalOrZero("CODEMP") + "\n" + "Produto: " + itemVO.asBigDecimal("CODPROD") + " - " + produtoVO.asString("DESCRPROD") + "\n" + "Local: " + itemVO.asBigDecimalOrZero("CODLOCALORIG"), BigDecimal.valueOf(0D), BigDecimal.ZERO, BigDecimal.valueOf(total), BigDecimal.ZERO, codRequisit);

				liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
				liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

				LiberacaoAlcadaHelper.processarLiberacao(liberacao);
				if (liberacao.isPendente())
				{
					liberacoesSolicitadas.add(liberacao);
					mensagens.add("Liberação de estoque pendente.");
				}
			}
			else
			{
				// se não usa liberação de estoque por limite então a verificação deve ser lançada no frontend imediatamente
				DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", itemVO.asBigDecimalOrZero("CODPROD"));
				throw (EstoqueBusinessRuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E04802", new EstoqueBusinessRuntimeException("Estoque do produto <b>" + itemVO.asBigDecimal("CODPROD") + " - " + prodVO.asString("DESCRPROD") + "</b> insuficiente.\nCancelando operação.", "WEST000033"));
			}
		}
		else
		{
			String strCodProd = itemVO.asBigDecimal("CODPROD").toString();

			String podeEfetivar = (String) JapeSession.getProperty("central.notas.pode.efetivar_" + strCodProd);
			boolean gerandoRemessa = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.NotaRemessaHelper.gerarNotaRemessa", Boolean.FALSE);
			boolean confirmandoNota = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);

			Collection<String> mensagensEstoqueFaturamentoIsolado = (Collection<String>) JapeSession.getProperty("FaturamentoHelper.mensagensValidacaoEstoque");
			boolean faturaEstoqueInsuficiente = MGECoreParameter.getParameterAsBoolean("com.faturamento.libera.sem.validar.estoque.insuficiente");
			// Without password releases: isolated invoicing only records a warning; otherwise a
			// missing per-product answer sends the client event and cancels the service, except
			// while a remittance note is being generated and confirmed.
			if (faturaEstoqueInsuficiente && mensagensEstoqueFaturamentoIsolado != null)
			{
				StringBuilder msgAviso = new StringBuilder();
				msgAviso.append("O produto ").append(strCodProd);
				if (itemVO != null)
				{
					msgAviso.append(" da nota ").append(itemVO.asLong("NUNOTA"));
				}
				msgAviso.append(" foi efetivado com estoque insuficiente.");
				mensagensEstoqueFaturamentoIsolado.add(msgAviso.toString());
			}
			else if ((podeEfetivar == null) && !(gerandoRemessa && confirmandoNota))
			{
				org.jdom.Element eventElement = new org.jdom.Element("event");
				eventElement.setAttribute("codProd", strCodProd);
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecomercial.event.estoque.insuficiente.produto", eventElement);
				throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E04801", new ServiceCanceledException("Estoque insuficiente para o produto " + strCodProd));
			}
		}

		return apagarSolicitacaoEvento;
	}

	/**
	 * Inner class holding the three flags filled by setProdAlternativoAndSubstituto and read by
	 * validarEstoque to choose between throwing and swapping the product.
	 */
	public class ProdutoAlternativoAndSubstitutoInfo
	{
		private boolean produtoFoiSubstituido;
		private boolean temProdutoAlternativo;
		private boolean ehProdutoAlternativo;

		public ProdutoAlternativoAndSubstitutoInfo(boolean produtoFoiSubstituido, boolean temProdutoAlternativo, boolean ehProdutoAlternativo)
		{
			this.produtoFoiSubstituido = produtoFoiSubstituido;
			this.temProdutoAlternativo = temProdutoAlternativo;
			this.ehProdutoAlternativo = ehProdutoAlternativo;
		}
	}

	/**
	 * The defaults, direction 0 and reserve "N", are what getAtualizacaoEstoque returns for an
	 * unknown ATUALEST.
	 */
	public static class TipoAtualizacaoEstoque
	{
		public BigDecimal atualEstoque = BigDecimalUtil.ZERO_VALUE;

		public String reserva = "N";
	}

	/**
	 * Inner class carrying one item's stock check into validarEstoque; editMPSomaApenasKit,
	 * isTransferenciaDeLocais and validarProdutoAlternativo start false and change only through
	 * their setters.
	 */
	public class ParamValidaEstoque
	{
		private BigDecimal codEmp;

		private BigDecimal codLocal;

		private BigDecimal codProd;

		private BigDecimal codTop;

		private BigDecimal codCenCus;

		private BigDecimal nuNota;

		private BigDecimal qtdNeg;

		private BigDecimal sequencia;

		private String controle;

		/**
		 * Has no setter and is passed as is to ComercialUtils.validaEstoque.
		 */
		private String statusLote;

		private String statusNota;

		private boolean aceitaComSenha;

		private boolean editMPSomaApenasKit;

		private DynamicVO topVO;

		private boolean isTransferenciaDeLocais;

		private boolean validarProdutoAlternativo;

		/**
		 * topVO must be non-null, since codTop is read from its CODTIPOPER here.
		 */
		public ParamValidaEstoque(BigDecimal nuNota, BigDecimal sequencia, BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String controle, BigDecimal qtdNeg, boolean aceitaComSenha, BigDecimal codCenCus, String statusLote, DynamicVO topVO, String statusNota)
		{
			this.nuNota = nuNota;
			this.sequencia = sequencia;
			this.codEmp = codEmp;
			this.codProd = codProd;
			this.codLocal = codLocal;
			this.controle = controle;
			this.qtdNeg = qtdNeg;
			this.aceitaComSenha = aceitaComSenha;
			this.codTop = topVO.asBigDecimal("CODTIPOPER");
			this.codCenCus = codCenCus;
			this.statusLote = statusLote;
			this.topVO = topVO;
			this.statusNota = statusNota;
		}

		public boolean getAceitaComSenha()
		{
			return aceitaComSenha;
		}

		public BigDecimal getCodEmp()
		{
			return codEmp;
		}

		public BigDecimal getCodLocal()
		{
			return codLocal;
		}

		public BigDecimal getCodProd()
		{
			return codProd;
		}

		public String getControle()
		{
			return controle;
		}

		public BigDecimal getNuNota()
		{
			return nuNota;
		}

		public BigDecimal getQtdNeg()
		{
			return qtdNeg;
		}

		public BigDecimal getSequencia()
		{
			return sequencia;
		}

		public BigDecimal getCodTop()
		{
			return codTop;
		}

		public BigDecimal getCodCenCus()
		{
			return codCenCus;
		}

		public void setAceitaComSenha(boolean aceitaComSenha)
		{
			this.aceitaComSenha = aceitaComSenha;
		}

		public void setCodEmp(BigDecimal codEmp)
		{
			this.codEmp = codEmp;
		}

		public void setCodLocal(BigDecimal codLocal)
		{
			this.codLocal = codLocal;
		}

		public void setCodProd(BigDecimal codProd)
		{
			this.codProd = codProd;
		}

		public void setControle(String controle)
		{
			this.controle = controle;
		}

		public void setNuNota(BigDecimal nuNota)
		{
			this.nuNota = nuNota;
		}

		public void setQtdNeg(BigDecimal qtdNeg)
		{
			this.qtdNeg = qtdNeg;
		}

		public void setSequencia(BigDecimal sequencia)
		{
			this.sequencia = sequencia;
		}

		public String getStatusLote()
		{
			return statusLote;
		}

		public boolean isEditMPSomaApenasKit()
		{
			return editMPSomaApenasKit;
		}

		public void setEditMPSomaApenasKit(boolean editMPSomaApenasKit)
		{
			this.editMPSomaApenasKit = editMPSomaApenasKit;
		}

		public String getStatusNota()
		{
			return statusNota;
		}

		public void setStatusNota(String statusNota)
		{
			this.statusNota = statusNota;
		}

		public DynamicVO getTopVO()
		{
			return topVO;
		}

		/**
		 * codTop keeps the value read in the constructor; replacing the TOP does not update it.
		 */
		public void setTopVO(DynamicVO topVO)
		{
			this.topVO = topVO;
		}

		public void setTransferenciaDeLocais(boolean isTransferenciaDeLocais)
		{
			this.isTransferenciaDeLocais = isTransferenciaDeLocais;
		}

		public boolean isValidarProdutoAlternativo()
		{
			return validarProdutoAlternativo;
		}

		public void setValidarProdutoAlternativo(boolean validarProdutoAlternativo)
		{
			this.validarProdutoAlternativo = validarProdutoAlternativo;
		}

	}

	/**
	 * Links the item to production reservations of the same product and process, consuming QTDNEG
	 * row by row in query order with one CompraVendavariosPedido entity per row, each taking
	 * min(SALDO, remaining): QTDNEG 10 with balances 4 and 8 creates links of 4 and 6.
	 */
	public void baixaReservaMPs(DynamicVO itemVO, BigDecimal idIproc) throws Exception
	{
		EntityFacade dwfFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql queBuscaItensBaixaReservaMPs = null;
		ResultSet rsetBuscaItensBaixaReservaMPs = null;

		try
		{
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", itemVO.asBigDecimal("CODPROD"));

			String controle = ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE"));
			boolean controlePorLote = ("L".equals(produtoVO.asString("TIPCONTEST")));

			queBuscaItensBaixaReservaMPs = new NativeSql(jdbc, this.getClass(), "EstoqueHelper_queBuscaItensBaixaReservaMPs.sql");
			queBuscaItensBaixaReservaMPs.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
			// Lot-controlled products query every reservation with "*" and filter by lot in the
			// loop instead of in the SQL.
			queBuscaItensBaixaReservaMPs.setNamedParameter("CONTROLE", controlePorLote ? "*" : controle);
			queBuscaItensBaixaReservaMPs.setNamedParameter("IDIPROC", idIproc);

			rsetBuscaItensBaixaReservaMPs = queBuscaItensBaixaReservaMPs.executeQuery();

			double qtdBaixar = itemVO.asDouble("QTDNEG");
			// The loop stops when the quantity is covered or rows run out; any remainder is not
			// reported.
			while (rsetBuscaItensBaixaReservaMPs.next() && qtdBaixar > 0d)
			{
				if (controlePorLote)
				{
					String controleReservado = StringUtils.getEmptyAsNull(rsetBuscaItensBaixaReservaMPs.getString("CONTROLE"));
					// Reservations with an empty control match any lot; those with another lot are
					// skipped.
					if ((controleReservado != null) && (!controleReservado.equals(controle)))
					{
						continue;
					}
				}
				double qtdAtendida = 0d;
				if (rsetBuscaItensBaixaReservaMPs.getDouble("SALDO") >= qtdBaixar)
				{
					qtdAtendida = qtdBaixar;
				}
				else
				{
					qtdAtendida = rsetBuscaItensBaixaReservaMPs.getDouble("SALDO");
				}

				DynamicVO tgfvarVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				tgfvarVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
				tgfvarVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
				tgfvarVO.setProperty("STATUSNOTA", itemVO.asString("STATUSNOTA"));
				tgfvarVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(qtdAtendida));
				tgfvarVO.setProperty("NUNOTAORIG", rsetBuscaItensBaixaReservaMPs.getBigDecimal("NUNOTA"));
				tgfvarVO.setProperty("SEQUENCIAORIG", rsetBuscaItensBaixaReservaMPs.getBigDecimal("SEQUENCIA"));

				qtdBaixar = qtdBaixar - qtdAtendida;
				dwfFacade.createEntity("CompraVendavariosPedido", (EntityVO) tgfvarVO);
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rsetBuscaItensBaixaReservaMPs);
			NativeSql.releaseResources(queBuscaItensBaixaReservaMPs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Efetua uma consulta para identificar se uma nota possui o item em questão necessitando reservar exclusivamente os
	 * itens de produção, ou seja, atualiza o estoque e não efetiva o item.
	 * @param nuNotaProducao
	 * @param sequenciaIte
	 * @return True caso seja nota OP com configuração para efetuar exclusivamente a reserva de produção, caso contrário
	 *         retornará False.
	 * @throws Exception
	 */
	public static boolean configuraSoEstoqueProducao(BigDecimal nuNotaProducao, BigDecimal sequenciaIte) throws Exception
	{
		// With the parameter off, no query runs and the answer is false.
		if (!MGECoreParameter.getParameterAsBoolean("mgepro.reserva.estoque.negativo.mp.producao"))
		{
			return false;
		}

		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		ResultSet rset = null;

		try
		{
			NativeSql query = new NativeSql(jdbc);
			query.appendSql("SELECT I.RESERVA, T.VALEST ");
			query.appendSql("FROM TGFVAR V ");
			query.appendSql("INNER JOIN TGFITE I ON I.NUNOTA = V.NUNOTAORIG AND I.SEQUENCIA = V.SEQUENCIAORIG ");
			query.appendSql("INNER JOIN TGFCAB C ON C.NUNOTA = I.NUNOTA ");
			query.appendSql("INNER JOIN TGFTOP T ON T.CODTIPOPER = C.CODTIPOPER AND T.DHALTER = C.DHTIPOPER ");
			query.appendSql("WHERE V.NUNOTA = :NUNOTA ");
			query.appendSql("AND V.SEQUENCIA = :SEQUENCIA");
			query.setNamedParameter("NUNOTA", nuNotaProducao);
			query.setNamedParameter("SEQUENCIA", sequenciaIte);
			rset = query.executeQuery();
			if (!rset.next())
			{
				return false;
			}

			// True only when the origin item of the first TGFVAR row reserves ("S") and its TOP
			// has VALEST "N".
			if (!("S".equals(rset.getString("RESERVA"))) || !"N".equals(rset.getString("VALEST")))
			{
				return false;
			}

			return true;
		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Callback for validarEstoque: getQuantidadeEstoque may replace the stock after a first
	 * shortfall, apagarSolicitacoesEvento(false) runs before a release request is built, and
	 * utilizaEventListenerEstoqueInsuf enables the client event path.
	 */
	public interface ValidacoesEstoqueHandler
	{
		BigDecimal getQuantidadeEstoque(BigDecimal estoque, String validacaoEstoque);

		void apagarSolicitacoesEvento(boolean apagar);

		boolean utilizaEventListenerEstoqueInsuf();
	}
	
	/**
	 * Appends the company restriction built for the logged-in user (0 when no authentication is
	 * present) with AND to the finder's current where; the finder stays unchanged when no filter
	 * text is produced.
	 */
	public static void doBeforeFind(FinderWrapper finder) throws Exception
	{
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrentOrNull() == null ? BigDecimal.ZERO : AuthenticationInfo.getCurrent().getUserID();

		StringBuffer sql = new StringBuffer(StringUtils.getNullAsEmpty(finder.getWhere()));

		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuLogado, "Empresa", "Empresa", "CODEMP", null, true);

		if ((filtro != null) && (StringUtils.getEmptyAsNull(filtro.getWhere()) != null))
		{
			sql.append(" AND ").append(filtro.getWhere());

			finder.setWhere(sql.toString());
		}
	}
}
