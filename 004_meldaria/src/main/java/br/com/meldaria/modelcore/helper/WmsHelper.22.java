package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemConferenciaVO;
import br.com.meldaria.modelcore.helper.wms.IDadosSeparacao;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.Pair;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import org.jdom.Element;

public class WmsHelper implements IWmsHelper {

	/**
	 * Reads the row the ResultSet currently points at, so the caller must already have called
	 * next(). QTDWMS takes the QTDENVIAR column.
	 */
	private static void gerarItemNotaRecebimento(EntityFacade dwfEntityFacade, BigDecimal nuRecebimento, BigDecimal nuNota, ResultSet rsQueItensNotaRecebimento) throws SQLException, Exception {
		DynamicVO itemNotaRecebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNotaRecebimento");
		itemNotaRecebimentoVO.setProperty("NUNOTA", nuNota);
		itemNotaRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
		itemNotaRecebimentoVO.setProperty("SEQNOTA", rsQueItensNotaRecebimento.getBigDecimal("SEQUENCIA"));
		itemNotaRecebimentoVO.setProperty("QTDWMS", rsQueItensNotaRecebimento.getBigDecimal("QTDENVIAR"));
		dwfEntityFacade.createEntity("ItemNotaRecebimento", (EntityVO) itemNotaRecebimentoVO);
	}

	private static Element buildBlacklistRecebimentoWms(String numNota, String motivo) {
		Element nota = new Element("nota");
		nota.setAttribute("numNota", numNota);
		nota.setAttribute("motivo", motivo);
		return nota;
	}

	/**
	 * Opens and closes its own session, so callers need no open JdbcWrapper.
	 */
	public static Timestamp getMenorData(BigDecimal nuConferencia, String codBarrasProd, String controle, EntityFacade dwfEntityFacade) throws Exception {
		Timestamp dtMenor = null;
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql nativeSQL = new NativeSql(jdbc);
			nativeSQL.appendSql("SELECT "
					+ "\t\tMIN(DTVAL) DTVAL "
					+ "\tFROM TGWICC "
					+ "\tWHERE NUCONFERENCIA = :NUCONFERENCIA "
					+ "   AND CODBARRA = :CODBARRA "
					+ "   AND CONTROLE = :CONTROLE");
			nativeSQL.setReuseStatements(true);
			nativeSQL.setNamedParameter("NUCONFERENCIA", nuConferencia);
			nativeSQL.setNamedParameter("CODBARRA", codBarrasProd);
			nativeSQL.setNamedParameter("CONTROLE", controle);
			rset = nativeSQL.executeQuery();
			// MIN always returns one row, so with no matching items dtMenor ends up null rather
			// than the method skipping the assignment.
			if (rset.next()) {
				dtMenor = rset.getTimestamp("DTVAL");
			}

		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
		return dtMenor;
	}

	/**
	 * Splits a recount item into one conference row per lot listed under quantidadesLoteElement.
	 * The product is loaded once, before the loop, because every lot shares it.
	 */
	public static void explodirLoteRecontagem(ItemConferenciaVO itemConfVO, Element quantidadesLoteElement, String codVolExplosaoLote) throws Exception {
		List<Element> itensRecontagem = quantidadesLoteElement.getChildren();
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		NativeSql sqlProxCoi = null;
		ResultSet rset = null;
		try {

			jdbc = dwfEntityFacade.getJdbcWrapper();
			sqlProxCoi = new NativeSql(jdbc);
			sqlProxCoi.setReuseStatements(true);
			sqlProxCoi.appendSql(" SELECT MAX(SEQUENCIA) + 1 AS SEQ ");
			sqlProxCoi.appendSql(" FROM TGWCOI ");
			sqlProxCoi.appendSql(" WHERE NUCONFERENCIA = :NUCONFERENCIA ");
			sqlProxCoi.appendSql("   AND CODPROD = :CODPROD ");
			sqlProxCoi.appendSql("   AND TIPOVOLUME = :TIPOVOLUME ");
			sqlProxCoi.appendSql("   AND CODVOLUME = :CODVOLUME ");
			sqlProxCoi.appendSql("   AND CONTROLE = :CONTROLE ");

			sqlProxCoi.setNamedParameter("NUCONFERENCIA", itemConfVO.getNUCONFERENCIA());
			sqlProxCoi.setNamedParameter("CODPROD", itemConfVO.getCODPROD());
			sqlProxCoi.setNamedParameter("TIPOVOLUME", itemConfVO.getTIPOVOLUME());
			sqlProxCoi.setNamedParameter("CODVOLUME", itemConfVO.getCODVOLUME());

			ProdutoVO prodVO = (ProdutoVO) ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemConfVO.getCODPROD() }))
					.wrapInterface(ProdutoVO.class);

			// Cria um novo registro
			for (Element itemRecontagem : itensRecontagem) {
				// The sequence restarts at 1 for every lot. MAX(SEQUENCIA) + 1 yields NULL when
				// the lot has no rows yet, getInt reads that as 0, and the > 0 test then keeps the
				// 1.
				int seqCoi = 1;
				String lote = XMLUtils.getAttributeAsString(itemRecontagem, "nroLote");
				BigDecimal qtd = XMLUtils.getAttributeAsBigDecimal(itemRecontagem, "qtd");
				// The XML quantity is given in codVolExplosaoLote and is converted against the
				// product's own CODVOL before it is stored.
				qtd = converteQuantidadePorUnidadeVolume(prodVO, qtd, codVolExplosaoLote, prodVO.asString("CODVOL"));

				// Only CONTROLE changes between iterations. The other four parameters were bound
				// once before the loop, and the statement is reused for each lot.
				sqlProxCoi.setNamedParameter("CONTROLE", lote);
				rset = sqlProxCoi.executeQuery();
				if (rset.next() && rset.getInt("SEQ") > 0) {
					seqCoi = rset.getInt("SEQ");
				}
				// The clone carries every other field of the original item. Only SEQUENCIA,
				// CONTROLE and QTDECONF are overwritten per lot, so one new ItemConferencia is
				// created per child element, and none when the element has no children.
				DynamicVO novoItemConferenciaLote = itemConfVO.buildClone();

				novoItemConferenciaLote.setProperty("SEQUENCIA", BigDecimal.valueOf(seqCoi));
				novoItemConferenciaLote.setProperty("CONTROLE", lote);
				novoItemConferenciaLote.setProperty("QTDECONF", qtd);

				dwfEntityFacade.createEntity("ItemConferencia", (EntityVO) novoItemConferenciaLote);
			}
		} finally {
			NativeSql.releaseResources(sqlProxCoi);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static BigDecimal getParceiroEndereco(BigDecimal endereco) throws Exception {
		return getParceiroEndereco(endereco, null);
	}
	public static BigDecimal getParceiroEndereco(BigDecimal endereco, BigDecimal codProd) throws Exception {
		// Prefers the facade held by CacheCenter when one exists and falls back to the DWF facade
		// otherwise.
		EntityFacade dwfEntityFacade = CacheCenter.getInstance() == null ? EntityFacadeFactory.getDWFFacade() : CacheCenter.getInstance().getEntityFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		NativeSql queBuscaParceiroEndereco = new NativeSql(jdbc);
		queBuscaParceiroEndereco.appendSql(" SELECT CODPARC FROM TGWEST WHERE CODEND = :CODEND ");
		// A null codProd drops the product filter, so any stock row at the address may supply the
		// partner.
		if(codProd != null){
			queBuscaParceiroEndereco.appendSql(" AND CODPROD = :CODPROD ");
			queBuscaParceiroEndereco.setNamedParameter("CODPROD", codProd);
		}
		queBuscaParceiroEndereco.setNamedParameter("CODEND", endereco);

		ResultSet rset = queBuscaParceiroEndereco.executeQuery();
		// Zero is returned both when the address has no stock row and when CODPARC is null. Only
		// the first row is read.
		BigDecimal parceiro = BigDecimal.ZERO;
		if (rset.next()) {
			parceiro = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
		}

		rset.close();
		return parceiro;
	}

	public static DadosSeparacao getSeparacaoNuConferencia(final JdbcWrapper jdbc, final BigDecimal nuConferencia)
			throws Exception {
		DadosSeparacao dadosSeparacao = null;
		NativeSql sqlBuscaSeparacao = new NativeSql(jdbc);
		sqlBuscaSeparacao.appendSql(" SELECT * FROM TGWSEP WHERE NUCONFERENCIA = :NUCONFERENCIA");
		// A null nuConferencia is searched as zero.
		sqlBuscaSeparacao.setNamedParameter("NUCONFERENCIA", BigDecimalUtil.getValueOrZero(nuConferencia));
		ResultSet rs = null;
		try {
			rs = sqlBuscaSeparacao.executeQuery();
			// Returns null when no separation exists. Only the first row is used. The numeric
			// columns become zero when null, and NROPALETE and TIPOSPLIT read as 0 through getInt.
			if (rs.next()) {
				dadosSeparacao = new DadosSeparacao();
				dadosSeparacao.setNuNota(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUNOTA")));
				dadosSeparacao.setNuSeparacao(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUSEPARACAO")));
				dadosSeparacao.setOrdemCarga(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ORDEMCARGA")));
				dadosSeparacao.setCodEmpOC(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODEMPOC")));
				dadosSeparacao.setNumNota(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMNOTA")));
				dadosSeparacao.setFlowrack(rs.getString("FLOWRACK"));
				dadosSeparacao.setNroPalete(rs.getInt("NROPALETE"));
				dadosSeparacao.setTipoSplit(rs.getInt("TIPOSPLIT"));
				dadosSeparacao.setCodArSep(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODAREASEP")));
			}
		} finally {
			// The session belongs to the caller and is left open. Only the statement and result
			// set are released here.
			NativeSql.releaseResources(sqlBuscaSeparacao);
			JdbcUtils.closeResultSet(rs);
		}

		return dadosSeparacao;
	}

	/**
	 * Finds a pallet at the address that holds the given product, lot, unit and partner. Returns
	 * Pair(IDPALETE, QTD) from the first row. Returns null both when nothing matches and when any
	 * exception is raised, since those are swallowed.
	 */
	public static Pair idUMA(BigDecimal codEnd, BigDecimal codEmp, BigDecimal codProd, String controle, String codVol, BigDecimal codParc, BigDecimal idPalete) {
		EntityFacade dwfEntityFacade = CacheCenter.getInstance().getEntityFacade();
		NativeSql idUMA = new NativeSql(CacheCenter.getJdbc());
		ResultSet rsUMA = null;

		try {
			// Dialect 1 takes TOP 1 directly. The other dialect has no TOP, so the ranked query is
			// wrapped and filtered to RANK = 1, which keeps the rows of the smallest IDPALETE.
			if (dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
				idUMA.appendSql(" SELECT TOP 1 EPL.IDPALETE AS IDPALETE, EPL.QTD, ");
				idUMA.appendSql(" DENSE_RANK () OVER ( ");
				idUMA.appendSql(" ORDER BY EPL.IDPALETE  ) AS RANK ");
				idUMA.appendSql(" FROM TGWEPL EPL ");
				idUMA.appendSql(" INNER JOIN TGWRUMA RUMA ON (RUMA.IDPALETE = EPL.IDPALETE) ");
				idUMA.appendSql("    WHERE EPL.CODEMP = :CODEMP ");
				idUMA.appendSql("    AND EPL.CODEND = :CODEND ");
				idUMA.appendSql("    AND EPL.CODPROD = :CODPROD ");
				idUMA.appendSql("    AND EPL.CONTROLE = :CONTROLE ");
				idUMA.appendSql("    AND EPL.CODVOL = :CODVOL ");
				idUMA.appendSql("    AND EPL.CODPARC = :CODPARC ");
				// The IDPALETE filter and its parameter below must be added or skipped together,
				// or the query has an unbound or unused name.
				if (idPalete != null) {
					idUMA.appendSql("    AND EPL.IDPALETE <> :IDPALETE ");
				}

				// Excludes pallets that have an open transfer (SITUACAO 'A' or 'E') out of this
				// same address for exactly the pallet's whole quantity.
				idUMA.appendSql(" AND NOT EXISTS (SELECT 1 FROM TGWITT ITT ");
				idUMA.appendSql(" WHERE EPL.IDPALETE = ITT.IDPALETE ");
				idUMA.appendSql(" AND ITT.CODPROD = EPL.CODPROD ");
				idUMA.appendSql(" AND ITT.CONTROLE = EPL.CONTROLE ");
				idUMA.appendSql(" AND ITT.CODEMP = EPL.CODEMP ");
				idUMA.appendSql(" AND ITT.SITUACAO IN('A', 'E') ");
				// CODEND is bound once but used twice, in the outer filter and in this subquery.
				idUMA.appendSql(" AND ITT.CODENDORIGEM = :CODEND ");
				idUMA.appendSql(" AND (ITT.QTDORIG - EPL.QTD) = 0) ");

			} else {

				idUMA.appendSql(" SELECT * FROM( ");
				idUMA.appendSql(" SELECT EPL.IDPALETE AS IDPALETE, EPL.QTD, ");
				idUMA.appendSql(" DENSE_RANK () OVER ( ");
				idUMA.appendSql(" ORDER BY EPL.IDPALETE  ) AS RANK ");
				idUMA.appendSql(" FROM TGWEPL EPL ");
				idUMA.appendSql(" INNER JOIN TGWRUMA RUMA ON (RUMA.IDPALETE = EPL.IDPALETE) ");
				idUMA.appendSql("    WHERE EPL.CODEMP = :CODEMP ");
				idUMA.appendSql("    AND EPL.CODEND = :CODEND ");
				idUMA.appendSql("    AND EPL.CODPROD = :CODPROD ");
				idUMA.appendSql("    AND EPL.CONTROLE = :CONTROLE ");
				idUMA.appendSql("    AND EPL.CODVOL = :CODVOL ");
				idUMA.appendSql("    AND EPL.CODPARC = :CODPARC ");
				if (idPalete != null) {
					idUMA.appendSql("    AND EPL.IDPALETE <> :IDPALETE ");
				}

				idUMA.appendSql(" AND NOT EXISTS (SELECT 1 FROM TGWITT ITT ");
				idUMA.appendSql(" WHERE EPL.IDPALETE = ITT.IDPALETE ");
				idUMA.appendSql(" AND ITT.CODPROD = EPL.CODPROD ");
				idUMA.appendSql(" AND ITT.CONTROLE = EPL.CONTROLE ");
				idUMA.appendSql(" AND ITT.CODEMP = EPL.CODEMP ");
				idUMA.appendSql(" AND ITT.SITUACAO IN('A', 'E') ");
				idUMA.appendSql(" AND ITT.CODENDORIGEM = :CODEND ");
				idUMA.appendSql(" AND (ITT.QTDORIG - EPL.QTD) = 0) ");
				idUMA.appendSql(" ) WHERE RANK = 1 ");

			}

			idUMA.setNamedParameter("CODEMP", codEmp);
			idUMA.setNamedParameter("CODEND", codEnd);
			idUMA.setNamedParameter("CODPROD", codProd);
			idUMA.setNamedParameter("CONTROLE", getControle(controle));
			idUMA.setNamedParameter("CODVOL", codVol);
			idUMA.setNamedParameter("CODPARC", codParc);

			if (idPalete != null) {
				idUMA.setNamedParameter("IDPALETE", idPalete);
			}

			rsUMA = idUMA.executeQuery();

			if (rsUMA.next()) {
				return new Pair(rsUMA.getBigDecimal("IDPALETE"), rsUMA.getBigDecimal("QTD"));
			}
		} catch (Exception ignored) {
		} finally {
			NativeSql.releaseResources(idUMA);
			JdbcUtils.closeResultSet(rsUMA);
		}
		return null;
	}

	public static class AtualizadorEstoque {
		BigDecimal codEmp;
		BigDecimal codLocal;
		String controle;
		BigDecimal codEnd;
		BigDecimal codProd;
		String codVol;
		BigDecimal codParc;
		JdbcWrapper jdbc;
		NativeSql sqlUpd;
		NativeSql sqlIns;
		NativeSql sqlConsEst;
		NativeSql sqlZeraEstoque;
		BigDecimal entPend;
		BigDecimal saiPend;
		BigDecimal entPendVolPad;
		BigDecimal saiPendVolPad;
		BigDecimal estoque;
		BigDecimal estVolPad;
		BigDecimal idPalete;
		Timestamp dtRec;
		Timestamp dtVal;
		boolean alterouDtRec;
		boolean alterouDtVal;
		boolean limitaZero;

		public AtualizadorEstoque(JdbcWrapper jdbc) {
			this.jdbc = jdbc;
			// reset clears only the pending and stock amounts, the dates, the flags and idPalete.
			// Key fields and prepared statements survive, so one instance can be reused across
			// keys.
			this.reset();
		}

		public void adicionarEstoque() throws Exception {
			updateEstoque(1);
		}

		/**
		 * Fills the VO with the current stock of the key held in this instance, using the
		 * consultation statement prepared on demand.
		 */
		public void atualizaVO(DynamicVO vo) throws Exception {
			inicializaSQLConsEstoque();
			atualizaParamsChave(sqlConsEst);
			ResultSet rset = sqlConsEst.executeQuery();
			if (rset.next()) {
				vo.setProperty("ESTOQUE", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ESTOQUE")));
				vo.setProperty("ESTOQUEVOLPAD", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ESTOQUEVOLPAD")));
				vo.setProperty("ENTRADASPEND", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ENTRADASPEND")));
				vo.setProperty("ENTRPENDVOLPAD", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ENTRPENDVOLPAD")));
				vo.setProperty("SAIDASPEND", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SAIDASPEND")));
				vo.setProperty("SAIDPENDVOLPAD", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SAIDPENDVOLPAD")));
				vo.setProperty("IDPALETE", rset.getBigDecimal("IDPALETE"));
				vo.setProperty("DTREC", rset.getTimestamp("DTREC"));
				vo.setProperty("DTVAL", rset.getTimestamp("DTVAL"));
				vo.setProperty("CODPARC", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODPARC")));
			} else {
				vo.setProperty("ESTOQUE", BigDecimal.ZERO);
				vo.setProperty("ESTOQUEVOLPAD", BigDecimal.ZERO);
				vo.setProperty("ENTRADASPEND", BigDecimal.ZERO);
				vo.setProperty("ENTRPENDVOLPAD", BigDecimal.ZERO);
				vo.setProperty("SAIDASPEND", BigDecimal.ZERO);
				vo.setProperty("SAIDPENDVOLPAD", BigDecimal.ZERO);
				vo.setProperty("DTREC", null);
				vo.setProperty("DTVAL", null);
				vo.setProperty("CODPARC", BigDecimal.ZERO);
			}

			rset.close();
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodEnd() {
			return codEnd;
		}

		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public String getCodVol() {
			return codVol;
		}

		public String getControle() {
			return controle;
		}

		public void releaseResources() throws Exception {
			NativeSql.releaseResources(sqlIns);
			NativeSql.releaseResources(sqlUpd);
			NativeSql.releaseResources(sqlConsEst);
		}

		public void reset() {
			entPend = BigDecimal.ZERO;
			saiPend = BigDecimal.ZERO;
			entPendVolPad = BigDecimal.ZERO;
			saiPendVolPad = BigDecimal.ZERO;
			estoque = BigDecimal.ZERO;
			estVolPad = BigDecimal.ZERO;
			// -1 marks that no pallet has been set.
			idPalete = BigDecimal.valueOf(-1);
			dtRec = null;
			dtVal = null;
			alterouDtRec = false;
			alterouDtVal = false;
			limitaZero = false;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodEnd(BigDecimal codEnd) {
			this.codEnd = codEnd;
		}

		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}
	}

	/**
	 * Plain holder for one TGWSEP row as built by getSeparacaoNuConferencia.
	 */
	public static class DadosSeparacao implements IDadosSeparacao {
		private BigDecimal nuNota;
		private BigDecimal nuSeparacao;
		private BigDecimal ordemCarga;
		private BigDecimal codEmpOC;
		private BigDecimal numNota;
		private String flowrack;
		private int nroPalete;
		private int tipoSplit;
		private BigDecimal codArSep;

		@Override
		public BigDecimal getNuNota() {
			return nuNota;
		}

		@Override
		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		@Override
		public BigDecimal getNuSeparacao() {
			return nuSeparacao;
		}

		@Override
		public void setNuSeparacao(BigDecimal nuSeparacao) {
			this.nuSeparacao = nuSeparacao;
		}

		@Override
		public BigDecimal getOrdemCarga() {
			return ordemCarga;
		}

		@Override
		public void setOrdemCarga(BigDecimal ordemCarga) {
			this.ordemCarga = ordemCarga;
		}

		@Override
		public BigDecimal getCodEmpOC() {
			return codEmpOC;
		}

		@Override
		public void setCodEmpOC(BigDecimal codEmpOC) {
			this.codEmpOC = codEmpOC;
		}

		@Override
		public BigDecimal getNumNota() {
			return numNota;
		}

		@Override
		public void setNumNota(BigDecimal numNota) {
			this.numNota = numNota;
		}

		@Override
		public String getFlowrack() {
			return flowrack;
		}

		@Override
		public void setFlowrack(String flowrack) {
			this.flowrack = flowrack;
		}

		@Override
		public int getNroPalete() {
			return nroPalete;
		}

		@Override
		public void setNroPalete(int nroPalete) {
			this.nroPalete = nroPalete;
		}

		@Override
		public int getTipoSplit() {
			return tipoSplit;
		}

		@Override
		public void setTipoSplit(int tipoSplit) {
			this.tipoSplit = tipoSplit;
		}

		@Override
		public BigDecimal getCodArSep() {
			return codArSep;
		}

		@Override
		public void setCodArSep(BigDecimal codArSep) {
			this.codArSep = codArSep;
		}
	}
}
