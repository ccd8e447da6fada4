/*
 * Keeps stock quantities split by expiry date in two places: per storage address in TGWESTVAL,
 * through the EstoqueValidadeWMS entity, and per task item in TGWITTVAL. The origin-address
 * constructor loads that address's dated rows into a list sorted by date. The planning method
 * consumes that list oldest first and records planned destination rows in a map keyed by
 * destination address, which the getters expose. Other methods move quantities between origin and
 * destination rows, or upsert task-item date links by trying an update and inserting when no row
 * changed. Some NativeSql statements are built lazily, cached in fields and reused across calls.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.Pair;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class EstoqueDataValidadeHelper {

	/**
	 * Matches on address and product only, comparing longValue, so codes such as 10 and 10.00
	 * count as equal here even though BigDecimal.equals would tell them apart. A null or empty
	 * list, or a null code, gives false.
	 */
	private static CollectionFilter<List<DadosEstoqueDataValidade>, BigDecimal, BigDecimal> FILTER_EXISTS_DADOS_PRODUTOS = new CollectionFilter<List<DadosEstoqueDataValidade>, BigDecimal, BigDecimal>() {
		
		@Override
		public boolean exists(List<DadosEstoqueDataValidade> listDadosEstDestino, BigDecimal codEnd, BigDecimal codProd) {
			if (listDadosEstDestino == null || listDadosEstDestino.isEmpty() || codEnd == null || codProd == null) {
				return false;
			}

			for (DadosEstoqueDataValidade dadosEstDestino : listDadosEstDestino) {
				if ((dadosEstDestino.getCodEnd().longValue() == codEnd.longValue())
						&& (dadosEstDestino.getCodProd().longValue() == codProd.longValue())) {
					return true;
				}
			}
			
			return false;
		}
	};
	
	/**
	 * Entity layer used to find, update, create and remove rows, both EstoqueValidadeWMS and
	 * commercial Estoque.
	 */
	private EntityFacade dwfEntityFacade;
	/**
	 * Built on first use by atualizarInfoEstoqueDataValidade and reused across its calls;
	 * releaseResources frees it.
	 */
	private NativeSql quePermiteEnderecoDtVal;
	/**
	 * Built on first use by the planning method and reused, with its parameters set again on each
	 * call.
	 */
	private NativeSql queBuscaEstoqueDtValDestino;
	/**
	 * Built on first use by registraDtValLigacaoTarefaSeparacao and reused across items.
	 */
	private NativeSql queBuscaQuantidadesDataValidade;

	private JdbcWrapper jdbc;
	/**
	 * Planned destination rows per destination address, filled by
	 * quantidadeVolPadArmazenarProdutoPorPoliticaDataValidade. It stays null until that method
	 * reaches its date-policy branch.
	 */
	private Map<BigDecimal, List<DadosEstoqueDataValidade>> mapEnderecoArmazenarDtVal;
	/**
	 * Origin-address rows sorted by ascending date; the planning method reduces quantities and
	 * removes entries as it uses them. It is null when no origin was given or the query found no
	 * rows.
	 */
	private List<DadosEstoqueDataValidade> listaInfoEstoqueDtValOrigem;

	/**
	 * No origin list is loaded, so the planning method returns the requested quantity unchanged.
	 */
	public EstoqueDataValidadeHelper(EntityFacade dwfEntityFacade, JdbcWrapper jdbc) {
		this.dwfEntityFacade = dwfEntityFacade;
		this.jdbc = jdbc;
	}

	/**
	 * Loads every TGWESTVAL row of the origin address with a positive quantity into
	 * listaInfoEstoqueDtValOrigem.
	 */
	public EstoqueDataValidadeHelper(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, BigDecimal codEndOrigem)
			throws Exception {
		this.dwfEntityFacade = dwfEntityFacade;
		this.jdbc = jdbc;

		// With a null origin the list stays null, which the planning method treats as "no date
		// policy to apply".
		if (codEndOrigem != null) {
			NativeSql queBuscaEstDtValOrigem = null;
			ResultSet rs = null;
			try {
				queBuscaEstDtValOrigem = new NativeSql(jdbc);
				queBuscaEstDtValOrigem.appendSql(" SELECT ESTV.* ");
				queBuscaEstDtValOrigem.appendSql("   FROM TGWESTVAL ESTV ");
				queBuscaEstDtValOrigem.appendSql("  WHERE ESTV.CODEND = :CODENDORIGEM ");
				queBuscaEstDtValOrigem.appendSql("    AND ESTV.QUANTIDADEVOLPAD > 0 ");
				queBuscaEstDtValOrigem.appendSql("	ORDER BY ESTV.DTVAL	");
				queBuscaEstDtValOrigem.setNamedParameter("CODENDORIGEM", codEndOrigem);

				rs = queBuscaEstDtValOrigem.executeQuery();
				// The list is created only when the first row exists, so an empty result leaves it
				// null rather than empty.
				if (rs.next()) {
					listaInfoEstoqueDtValOrigem = new ArrayList<DadosEstoqueDataValidade>();
					do {
						// CODLOCAL is forced to zero, so rows that differ only in CODLOCAL get the
						// same key.
						DadosEstoqueDataValidade dadosEstDtVal = new DadosEstoqueDataValidade(rs.getBigDecimal("CODEMP"), BigDecimal.ZERO,
								rs.getString("CONTROLE"), codEndOrigem, rs.getBigDecimal("CODPROD"),
								rs.getString("CODVOL"), rs.getBigDecimal("CODPARC"), rs.getTimestamp("DTVAL"));
						
						dadosEstDtVal.setQuantidadeVolPad(rs.getBigDecimal("QUANTIDADEVOLPAD"));	
						
						// indexOf uses equals over the eight key fields and ignores quantity, so
						// same-key rows are merged by summing. For example, rows of 4 and 6 that
						// differ only in CODLOCAL become one entry of 10.
						int posicaoLista = listaInfoEstoqueDtValOrigem.indexOf(dadosEstDtVal);
						if (posicaoLista > -1) {
							DadosEstoqueDataValidade dadosEst = listaInfoEstoqueDtValOrigem.get(posicaoLista);
							dadosEst.setQuantidadeVolPad(dadosEst.getQuantidadeVolPad().add(dadosEstDtVal.getQuantidadeVolPad()));
						} else {
							listaInfoEstoqueDtValOrigem.add(dadosEstDtVal);
						}
					} while (rs.next());

					// Sorts by date so later consumers take the oldest dates first; merging keeps
					// the first occurrence's position, and the explicit sort makes the order hold
					// whatever the query returned.
					Collections.sort(listaInfoEstoqueDtValOrigem, new Comparator<DadosEstoqueDataValidade>() {
						@Override
						public int compare(DadosEstoqueDataValidade o1, DadosEstoqueDataValidade o2) {
							return o1.getDtVal().compareTo(o2.getDtVal());
						}
					});
				}
			} finally {
				// Closes the result set before releasing the statement, and both run even when a
				// getter throws.
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(queBuscaEstDtValOrigem);
			}
		}
	}
	
	/**
	 * The criteria leave out CODLOCAL, CODVOL and DTVAL, so every dated row for that company,
	 * product, lot, address and partner is deleted in one call.
	 */
	public void removeInfoEstoqueDataValidade(DadosEstoqueDataValidade dadosEstoqueDtVal) throws Exception {
		StringBuffer where = new StringBuffer();
		where.append(" this.CODEMP = ? ");
		where.append(" AND this.CODPROD = ? ");
		where.append(" AND this.CONTROLE = ? ");
		where.append(" AND this.CODEND = ? ");
		where.append(" AND this.CODPARC = ? ");
		dwfEntityFacade.removeByCriteria(new FinderWrapper("EstoqueValidadeWMS", where.toString(), new Object[] {
				dadosEstoqueDtVal.getCodEmp(), dadosEstoqueDtVal.getCodProd(), dadosEstoqueDtVal.getControle(),
				dadosEstoqueDtVal.getCodEnd(), dadosEstoqueDtVal.getCodParc() }));
	}
	
	/**
	 * Adds the record's quantity to the stored one rather than replacing it.
	 */
	public void AtualizaQtdEstoqueDataValidade(DadosEstoqueDataValidade dadosEstoqueDtVal) throws Exception {
		AtualizaQtdEstoqueDataValidade(dadosEstoqueDtVal, false);
	}

	/**
	 * Updates only the first matching row. When nothing matches, no row is created. With
	 * recontagem the stored quantity is replaced, otherwise it is added to: stored 8 and incoming
	 * 3 give 3 or 11.
	 */
	public void AtualizaQtdEstoqueDataValidade(DadosEstoqueDataValidade dadosEstoqueDtVal, boolean recontagem) throws Exception {

		Timestamp dtVal = dadosEstoqueDtVal.getDtVal();
		BigDecimal qtdVolPad = BigDecimal.ZERO;
		Object[] paramKey = null;

		StringBuffer whereEstDtVal = getWhereBufferEstoqueDtVal();
		// The array must follow the where clause's placeholder order: seven values without a date,
		// eight with DTVAL appended last.
		if (dtVal != null) {
			whereEstDtVal.append(" AND this.DTVAL = ? ");
			paramKey = new Object[] {  dadosEstoqueDtVal.getCodEmp(), dadosEstoqueDtVal.getCodLocal(), dadosEstoqueDtVal.getControle(), dadosEstoqueDtVal.getCodEnd(),
					dadosEstoqueDtVal.getCodProd(),	dadosEstoqueDtVal.getCodVol(), dadosEstoqueDtVal.getCodParc(), dtVal };
		} else {
			paramKey = new Object[] { dadosEstoqueDtVal.getCodEmp(), dadosEstoqueDtVal.getCodLocal(), dadosEstoqueDtVal.getControle(), dadosEstoqueDtVal.getCodEnd(),
					dadosEstoqueDtVal.getCodProd(),	dadosEstoqueDtVal.getCodVol(), dadosEstoqueDtVal.getCodParc() };
		}

		FinderWrapper finderEstoqueDtVal = new FinderWrapper("EstoqueValidadeWMS", whereEstDtVal.toString(),
				paramKey);

		@SuppressWarnings("unchecked")
		Collection<PersistentLocalEntity> estoqueDtVal = dwfEntityFacade.findByDynamicFinder(finderEstoqueDtVal);

		if (!estoqueDtVal.isEmpty()) {
			PersistentLocalEntity estoqueDtValEntity = estoqueDtVal.iterator().next();
			DynamicVO infoEstDtValVO = ((DynamicVO) estoqueDtValEntity.getValueObject());
			
			if (recontagem) {
				qtdVolPad = dadosEstoqueDtVal.getQuantidadeVolPad();
			} else {
				qtdVolPad = infoEstDtValVO.asBigDecimal("QUANTIDADEVOLPAD").add(dadosEstoqueDtVal.getQuantidadeVolPad());
			}

			infoEstDtValVO.setProperty("QUANTIDADEVOLPAD", qtdVolPad);
			estoqueDtValEntity.setValueObject((EntityVO) infoEstDtValVO);
		}
	}
	
	/**
	 * A null or empty list does nothing; each record is upserted one at a time.
	 */
	public void incluirInfoEstoqueDataValidade(List<DadosEstoqueDataValidade> dadosEstoqueDtVal) throws Exception {
		if (dadosEstoqueDtVal != null && dadosEstoqueDtVal.size() > 0) {
			for (DadosEstoqueDataValidade infoEstDtVal : dadosEstoqueDtVal) {
				incluirInfoEstoqueDataValidade(infoEstDtVal);
			}
		}
	}

	/**
	 * Upserts by the full eight-field key. An existing row gets the record's quantity added;
	 * otherwise a new row is created with that quantity.
	 */
	public void incluirInfoEstoqueDataValidade(DadosEstoqueDataValidade dadosEstoqueDtVal) throws Exception {
		FinderWrapper finderEstoqueDtVal = new FinderWrapper("EstoqueValidadeWMS",
				" this.CODEMP = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEND = ? AND this.CODPROD = ? AND this.CODVOL = ? AND this.CODPARC = ? AND this.DTVAL = ?");
		// getKey returns its values in the same order as the placeholders in the clause above.
		finderEstoqueDtVal.setFinderArguments(dadosEstoqueDtVal.getKey());
		@SuppressWarnings("unchecked")
		Collection<PersistentLocalEntity> estoqueDtVal = dwfEntityFacade.findByDynamicFinder(finderEstoqueDtVal);
		
		if (!estoqueDtVal.isEmpty()) {
			PersistentLocalEntity estoqueDtValEntity = estoqueDtVal.iterator().next();
			DynamicVO infoEstDtValVO = ((DynamicVO) estoqueDtValEntity.getValueObject());
			
			infoEstDtValVO.setProperty("QUANTIDADEVOLPAD", infoEstDtValVO.asBigDecimal("QUANTIDADEVOLPAD").add(dadosEstoqueDtVal.getQuantidadeVolPad()));
			
			estoqueDtValEntity.setValueObject((EntityVO) infoEstDtValVO);
		} else {
			DynamicVO infoEstDtValVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EstoqueValidadeWMS");
			
			infoEstDtValVO.setProperty("CODEMP", dadosEstoqueDtVal.getCodEmp());
			infoEstDtValVO.setProperty("CODLOCAL", dadosEstoqueDtVal.getCodLocal());
			infoEstDtValVO.setProperty("CODPROD", dadosEstoqueDtVal.getCodProd());
			infoEstDtValVO.setProperty("CONTROLE", dadosEstoqueDtVal.getControle());
			infoEstDtValVO.setProperty("CODEND", dadosEstoqueDtVal.getCodEnd());
			infoEstDtValVO.setProperty("CODVOL", dadosEstoqueDtVal.getCodVol());
			infoEstDtValVO.setProperty("CODPARC", dadosEstoqueDtVal.getCodParc());
			infoEstDtValVO.setProperty("QUANTIDADEVOLPAD", dadosEstoqueDtVal.getQuantidadeVolPad());
			infoEstDtValVO.setProperty("DTVAL", dadosEstoqueDtVal.getDtVal());
			dwfEntityFacade.createEntity("EstoqueValidadeWMS", (EntityVO) infoEstDtValVO);
		}
	}

	/**
	 * Returns a new buffer on each call so callers can append a DTVAL condition without touching
	 * other callers. The seven placeholders run CODEMP, CODLOCAL, CONTROLE, CODEND, CODPROD,
	 * CODVOL, CODPARC. The NOT EXISTS clauses leave out addresses that have a TGWDCA row with
	 * TIPDOCA 'S' or a TGWEND row with EXCLCONF 'S'.
	 */
	private StringBuffer getWhereBufferEstoqueDtVal() {
		StringBuffer whereEstDtVal = new StringBuffer();
		whereEstDtVal.append(" this.CODEMP = ? ");
		whereEstDtVal.append(" AND this.CODLOCAL = ? ");
		whereEstDtVal.append(" AND this.CONTROLE = ? ");
		whereEstDtVal.append(" AND this.CODEND = ? ");
		whereEstDtVal.append(" AND this.CODPROD = ? ");
		whereEstDtVal.append(" AND this.CODVOL = ? ");
		whereEstDtVal.append(" AND this.CODPARC = ? ");
		whereEstDtVal.append(
				" AND NOT EXISTS (SELECT 1 FROM TGWDCA DCA WHERE DCA.CODEND = this.CODEND AND DCA.TIPDOCA = 'S') ");
		whereEstDtVal.append(" AND NOT EXISTS (SELECT 1 FROM TGWEND ED WHERE ED.CODEND = this.CODEND AND ED.EXCLCONF = 'S') ");
		
		return whereEstDtVal;
	}

	/**
	 * Used when no fallback date is needed; the item's own DTVAL, if present, still applies.
	 */
	public void atualizarInfoEstoqueDataValidade(DynamicVO itemTarefaVO) throws Exception {
		atualizarInfoEstoqueDataValidade(itemTarefaVO, null);
	}

	/**
	 * Moves the item's QTDVOLPAD from origin-address dated rows to destination-address rows,
	 * consuming rows in DTVAL order. Origin rows are reduced or removed at once. Destination rows
	 * are collected, filtered by address, then upserted.
	 */
	public void atualizarInfoEstoqueDataValidade(DynamicVO itemTarefaVO, Timestamp dt) throws Exception {
		
		BigDecimal codEmp = itemTarefaVO.asBigDecimal("CODEMP");
		String controle = itemTarefaVO.asString("CONTROLE");
		BigDecimal codEndOrigem = itemTarefaVO.asBigDecimal("CODENDORIGEM");
		BigDecimal codEndDestino = itemTarefaVO.asBigDecimal("CODENDDESTINO");
		BigDecimal codProd = itemTarefaVO.asBigDecimal("CODPROD");
		String codVolOrig = itemTarefaVO.asString("CODVOLORIG");
		String codVolDest = itemTarefaVO.asString("CODVOLDEST");
		// The item's DTVAL property wins when present, even if its value is null; dt is used only
		// when the property is absent.
		Timestamp dtVal = itemTarefaVO.containsProperty("DTVAL") ? itemTarefaVO.asTimestamp("DTVAL") : dt;

		Object[] paramKey = null;
		StringBuffer whereEstDtVal = getWhereBufferEstoqueDtVal();
		if (dtVal != null) {
			whereEstDtVal.append(" AND this.DTVAL = ? ");
			// Origin lookup uses CODLOCAL zero and the origin volume. The partner comes from the
			// item's linked "Tarefa" VO, with zero when it is null.
			paramKey = new Object[] { codEmp, BigDecimal.ZERO, controle, codEndOrigem, codProd, codVolOrig,
					itemTarefaVO.asDymamicVO("Tarefa").asBigDecimalOrZero("CODPARC"), dtVal };
		} else {
			paramKey = new Object[] { codEmp, BigDecimal.ZERO, controle, codEndOrigem, codProd, codVolOrig,
					itemTarefaVO.asDymamicVO("Tarefa").asBigDecimalOrZero("CODPARC") };
		}

		FinderWrapper finderEstoqueDtVal = new FinderWrapper("EstoqueValidadeWMS", whereEstDtVal.toString(), paramKey);
		// Ordering by DTVAL means the oldest dates are drawn down first.
		finderEstoqueDtVal.setOrderBy("DTVAL");
		List<DadosEstoqueDataValidade> dadosInfoEstDtVal = new ArrayList<DadosEstoqueDataValidade>();

		@SuppressWarnings("unchecked")
		Collection<PersistentLocalEntity> estoquesDtValOrigemEntity = dwfEntityFacade
				.findByDynamicFinder(finderEstoqueDtVal);

		if (!estoquesDtValOrigemEntity.isEmpty()) {
			BigDecimal qtdSaldoTarefaVolPad = itemTarefaVO.asBigDecimal("QTDVOLPAD");
			for (Iterator<PersistentLocalEntity> iterator = estoquesDtValOrigemEntity.iterator(); iterator.hasNext();) {
				PersistentLocalEntity infoEstDtValOrigemEntity = iterator.next();
				DynamicVO infoEstDtValVO = ((DynamicVO) infoEstDtValOrigemEntity.getValueObject());

				BigDecimal qtdDtValVolPadDestino = BigDecimal.ZERO;
				// The destination record takes the destination address and volume but keeps the
				// origin row's partner and date.
				DadosEstoqueDataValidade infoEstDtVal = new DadosEstoqueDataValidade(codEmp, BigDecimal.ZERO, controle, codEndDestino,
						codProd, codVolDest, infoEstDtValVO.asBigDecimalOrZero("CODPARC"),	infoEstDtValVO.asTimestamp("DTVAL"));

				// Compares as doubles across three cases. Balance 10 with rows of 4 and 7: the row
				// of 4 is removed, 4 moves and the balance drops to 6. Then the row of 7 is
				// reduced to 1, 6 moves and the balance becomes 0.
				if (qtdSaldoTarefaVolPad.doubleValue() > infoEstDtValVO.asDouble("QUANTIDADEVOLPAD")) {
					infoEstDtValOrigemEntity.remove();
					qtdDtValVolPadDestino = infoEstDtValVO.asBigDecimal("QUANTIDADEVOLPAD");
					qtdSaldoTarefaVolPad = qtdSaldoTarefaVolPad.subtract(infoEstDtValVO.asBigDecimal("QUANTIDADEVOLPAD"));

				} else if (qtdSaldoTarefaVolPad.doubleValue() < infoEstDtValVO.asDouble("QUANTIDADEVOLPAD")) {
					infoEstDtValVO.setProperty("QUANTIDADEVOLPAD", infoEstDtValVO.asBigDecimal("QUANTIDADEVOLPAD").subtract(qtdSaldoTarefaVolPad));
					qtdDtValVolPadDestino = qtdSaldoTarefaVolPad;
					qtdSaldoTarefaVolPad = BigDecimal.ZERO;
					
					// The reduced quantity must be written back through setValueObject to reach
					// the entity.
					infoEstDtValOrigemEntity.setValueObject((EntityVO) infoEstDtValVO);

				} else {
					
					// Equal quantities empty the row exactly, so the row is removed and the
					// balance ends at zero.
					infoEstDtValOrigemEntity.remove();
					qtdDtValVolPadDestino = infoEstDtValVO.asBigDecimal("QUANTIDADEVOLPAD");
					qtdSaldoTarefaVolPad = BigDecimal.ZERO;
				}
				
				// Destination records with the same key, which can happen when origin rows differ
				// only in fields replaced here, are summed into one entry.
				int indexDadosInfo = dadosInfoEstDtVal.indexOf(infoEstDtVal);
				if (indexDadosInfo != -1) {
					DadosEstoqueDataValidade estDtVal = dadosInfoEstDtVal.get(indexDadosInfo);
					estDtVal.setQuantidadeVolPad(estDtVal.getQuantidadeVolPad().add(qtdDtValVolPadDestino));
				} else {
					infoEstDtVal.setQuantidadeVolPad(qtdDtValVolPadDestino);
					dadosInfoEstDtVal.add(infoEstDtVal);
				}

				// Stops once the balance is spent. If the rows run out first, the leftover balance
				// is not moved anywhere.
				if (qtdSaldoTarefaVolPad.doubleValue() <= 0) {
					break;
				}
			}
		}
		
		if (!dadosInfoEstDtVal.isEmpty()) {
			// The SQL text comes from a resource file next to this class; the statement is
			// prepared once and reused for every address.
			if (quePermiteEnderecoDtVal == null) {
				quePermiteEnderecoDtVal = new NativeSql(jdbc);
	
				quePermiteEnderecoDtVal.loadSql(EstoqueDataValidadeHelper.class,
						"EstoqueDataValidadeHelper_quePermiteEnderecoDataValidade.sql");
				quePermiteEnderecoDtVal.setReuseStatements(true);
			}
	
			ResultSet rs = null;
			try {
				for (Iterator<DadosEstoqueDataValidade> ite = dadosInfoEstDtVal.iterator(); ite.hasNext();) {
					quePermiteEnderecoDtVal.setNamedParameter("CODEND", ite.next().getCodEnd());
					rs = quePermiteEnderecoDtVal.executeQuery();
	
					// A destination address for which the query returns no row is dropped, so no
					// dated row is created there.
					if (!rs.next()) {
						ite.remove();
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
	
			// Upserts what is left, adding to any existing destination rows with the same key.
			incluirInfoEstoqueDataValidade(dadosInfoEstDtVal);
		}
	}
	
	/**
	 * Returns how much of qtdArmazenarUNPad can go to codEndDestino under the expiry-date rules.
	 * It consumes matching origin entries, mutating the shared origin list, and adds planned rows
	 * to the destination's list in the map. Without a product, with SHELFLIFE of zero or less, or
	 * without origin entries, the requested quantity is returned unchanged.
	 */
	public BigDecimal quantidadeVolPadArmazenarProdutoPorPoliticaDataValidade(BigDecimal codEmp, BigDecimal codEndDestino, DynamicVO produtoVO,
			String controle, BigDecimal qtdArmazenarUNPad, boolean ehPicking, BigDecimal codParc) throws Exception {
		
		BigDecimal quantidadePermiteArmazenarVolPad = qtdArmazenarUNPad;
		// With ARMAZELOTE "S", an origin entry is used only when the remaining request equals its
		// whole quantity.
		boolean armazenaLoteCompleto = produtoVO != null && "S".equals(produtoVO.asString("ARMAZELOTE"));
						
		if (produtoVO != null && produtoVO.asInt("SHELFLIFE") > 0 && listaInfoEstoqueDtValOrigem != null
				&& !listaInfoEstoqueDtValOrigem.isEmpty()) {
			ResultSet rsEstDtValDest = null;
			try {
				if (queBuscaEstoqueDtValDestino == null) {
					queBuscaEstoqueDtValDestino = new NativeSql(jdbc);
					queBuscaEstoqueDtValDestino.setReuseStatements(true);
					queBuscaEstoqueDtValDestino.appendSql(" SELECT MIN(ESTV.DTVAL) AS DTVALDEST ");
					queBuscaEstoqueDtValDestino.appendSql("   FROM TGWESTVAL ESTV ");
					queBuscaEstoqueDtValDestino.appendSql("  WHERE ESTV.CODEND = :CODENDDESTINO ");
					queBuscaEstoqueDtValDestino.appendSql("    AND ESTV.CODPROD = :CODPROD ");
					queBuscaEstoqueDtValDestino.appendSql("    AND ESTV.CONTROLE = :CONTROLE ");
					queBuscaEstoqueDtValDestino.appendSql("    AND ESTV.CODEMP = :CODEMP	");
					queBuscaEstoqueDtValDestino.appendSql("    AND ESTV.CODPARC = :CODPARC	");
				}
				// Parameters are set on every call because the statement is cached and shared
				// between destinations.
				queBuscaEstoqueDtValDestino.setNamedParameter("CODENDDESTINO", codEndDestino);
				queBuscaEstoqueDtValDestino.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
				queBuscaEstoqueDtValDestino.setNamedParameter("CONTROLE", controle);
				queBuscaEstoqueDtValDestino.setNamedParameter("CODEMP", codEmp);
				queBuscaEstoqueDtValDestino.setNamedParameter("CODPARC", codParc);
				rsEstDtValDest = queBuscaEstoqueDtValDestino.executeQuery();

				// Stays null when the destination has no dated stock, since MIN then yields a null
				// value.
				Timestamp dtValEstoqueDest = null;
				if (rsEstDtValDest.next()) {
					dtValEstoqueDest = rsEstDtValDest.getTimestamp("DTVALDEST");
				}
				
				// Makes sure the destination has a list in the map, so later additions are kept
				// across calls for the same address.
				if (mapEnderecoArmazenarDtVal == null) {
					mapEnderecoArmazenarDtVal = new HashMap<BigDecimal, List<DadosEstoqueDataValidade>>();
					mapEnderecoArmazenarDtVal.put(codEndDestino, new ArrayList<EstoqueDataValidadeHelper.DadosEstoqueDataValidade>());
				} else if (!mapEnderecoArmazenarDtVal.containsKey(codEndDestino)) {
					mapEnderecoArmazenarDtVal.put(codEndDestino, new ArrayList<EstoqueDataValidadeHelper.DadosEstoqueDataValidade>());
				}
				
				List<DadosEstoqueDataValidade> listaDadosEstDestinoDtVal = mapEnderecoArmazenarDtVal.get(codEndDestino);

				// Runs while quantity remains and entries are left. Entries for another product or
				// lot are skipped. Origin entries are in ascending date order, so the oldest are
				// used first.
				for (Iterator<DadosEstoqueDataValidade> iteInfoEstOrig = listaInfoEstoqueDtValOrigem.iterator(); qtdArmazenarUNPad.doubleValue() > 0
						&& iteInfoEstOrig.hasNext();) {
					DadosEstoqueDataValidade dadosEstoqueOrigemDtVal = iteInfoEstOrig.next();
					if (dadosEstoqueOrigemDtVal.getCodProd().equals(produtoVO.asBigDecimal("CODPROD")) && controle.equals(dadosEstoqueOrigemDtVal.getControle())) {						
						// The clone copies every field, including date and quantity, and then only
						// the address is changed to the destination.
						DadosEstoqueDataValidade dadosEstoqueDestinoDtVal = dadosEstoqueOrigemDtVal.buildClone();
						dadosEstoqueDestinoDtVal.setCodEnd(codEndDestino);

						// With no stored destination date, or for picking, the check runs against
						// dates already planned in memory. Otherwise the origin date is validated
						// against the destination's earliest stored date.
						if (!(dtValEstoqueDest != null && !ehPicking)) {
							// Checks whether this product is already planned for this address
							// during the current helper's life.
							boolean existeDadosProdutoDestino = FILTER_EXISTS_DADOS_PRODUTOS.exists(listaDadosEstDestinoDtVal, codEndDestino, produtoVO.asBigDecimal("CODPROD"));
							if (existeDadosProdutoDestino && listaDadosEstDestinoDtVal != null && !listaDadosEstDestinoDtVal.isEmpty()) {
								// Sorting puts the earliest planned date first, so the check below
								// compares against it.
								Collections.sort(listaDadosEstDestinoDtVal, new Comparator<DadosEstoqueDataValidade>() {
									
									@Override
									public int compare(DadosEstoqueDataValidade o1, DadosEstoqueDataValidade o2) {
										return o1.getDtVal().compareTo(o2.getDtVal());
									}
								});
								
								// Only the first planned entry of this product counts: both
								// branches below break after it. When validation fails nothing is
								// planned and the next origin entry is tried.
								for (DadosEstoqueDataValidade dadosEstDestinoUtilizado : listaDadosEstDestinoDtVal) {
									if (dadosEstDestinoUtilizado.getCodProd().equals(produtoVO.asBigDecimal("CODPROD"))) {
										if (ehPicking || WmsHelper.validarDtVal(dadosEstDestinoUtilizado.getDtVal(), dadosEstoqueOrigemDtVal.getDtVal(),
												produtoVO, codEndDestino, false, dwfEntityFacade)) {
			
											BigDecimal qtdUtilizarUNPad = BigDecimal.ZERO;
											
											// This continue moves on to the next planned entry in
											// this inner list, not to the next origin entry.
											if (armazenaLoteCompleto && qtdArmazenarUNPad.doubleValue() != dadosEstoqueOrigemDtVal.getQuantidadeVolPad().doubleValue()) {
												continue;
											}
											
											// A larger entry is reduced and covers the whole
											// request. Otherwise the entry is used whole and
											// removed through the outer iterator. Remaining 5 with
											// entry 8 leaves 3 in the entry and uses 5; remaining
											// 5 with entry 3 uses 3, removes the entry and leaves
											// 2.
											if (dadosEstoqueOrigemDtVal.getQuantidadeVolPad().doubleValue() > qtdArmazenarUNPad.doubleValue()) {
												dadosEstoqueOrigemDtVal.setQuantidadeVolPad(dadosEstoqueOrigemDtVal.getQuantidadeVolPad().subtract(qtdArmazenarUNPad));
												qtdUtilizarUNPad = qtdArmazenarUNPad;
			
											} else {
												qtdUtilizarUNPad = dadosEstoqueOrigemDtVal.getQuantidadeVolPad();
												iteInfoEstOrig.remove();
											}
			
											dadosEstoqueDestinoDtVal.setQuantidadeVolPad(qtdUtilizarUNPad);
											// A same-key planned entry is topped up rather than
											// duplicated.
											int posicaoRegistro = listaDadosEstDestinoDtVal.indexOf(dadosEstoqueDestinoDtVal);
											if (posicaoRegistro > -1) {
												DadosEstoqueDataValidade dadosEstListaDest = listaDadosEstDestinoDtVal.get(posicaoRegistro);
												dadosEstListaDest.setQuantidadeVolPad(dadosEstListaDest.getQuantidadeVolPad().add(dadosEstoqueDestinoDtVal.getQuantidadeVolPad()));
											} else {
												listaDadosEstDestinoDtVal.add(dadosEstoqueDestinoDtVal);
											}
			
											qtdArmazenarUNPad = qtdArmazenarUNPad.subtract(qtdUtilizarUNPad);
											
											// After one allocation the inner loop ends; the outer
											// loop then continues with the reduced remaining
											// quantity.
											break;
										} else {
											break;
										}
									}
								}
								
							} else {
								// First time this product goes to this address in memory: quantity
								// is taken with no date check.
								BigDecimal qtdUtilizarUNPad = BigDecimal.ZERO;
								
								if (armazenaLoteCompleto && qtdArmazenarUNPad.doubleValue() != dadosEstoqueOrigemDtVal.getQuantidadeVolPad().doubleValue()) {
									continue;
								}
								
								if (dadosEstoqueOrigemDtVal.getQuantidadeVolPad().doubleValue() > qtdArmazenarUNPad.doubleValue()) {
									dadosEstoqueOrigemDtVal.setQuantidadeVolPad(dadosEstoqueOrigemDtVal.getQuantidadeVolPad().subtract(qtdArmazenarUNPad));
									qtdUtilizarUNPad = qtdArmazenarUNPad;

								} else {
									qtdUtilizarUNPad = dadosEstoqueOrigemDtVal.getQuantidadeVolPad();
									iteInfoEstOrig.remove();
								}

								dadosEstoqueDestinoDtVal.setQuantidadeVolPad(qtdUtilizarUNPad);
								// Guards the append, but the list is already in the map at this
								// point.
								if (listaDadosEstDestinoDtVal == null){
									listaDadosEstDestinoDtVal = new ArrayList<DadosEstoqueDataValidade>();
								}	
								listaDadosEstDestinoDtVal.add(dadosEstoqueDestinoDtVal);
								qtdArmazenarUNPad = qtdArmazenarUNPad.subtract(dadosEstoqueDestinoDtVal.getQuantidadeVolPad());
							}
						} else if (WmsHelper.validarDtVal(dtValEstoqueDest, dadosEstoqueOrigemDtVal.getDtVal(), produtoVO,
								codEndDestino, false, dwfEntityFacade)) {
							BigDecimal qtdUtilizarUNPad = BigDecimal.ZERO;

							// Here continue advances the outer loop to the next origin entry.
							if (armazenaLoteCompleto && qtdArmazenarUNPad.doubleValue() != dadosEstoqueOrigemDtVal.getQuantidadeVolPad().doubleValue()) {
								continue;
							}

							if (dadosEstoqueOrigemDtVal.getQuantidadeVolPad().doubleValue() > qtdArmazenarUNPad.doubleValue()) {
								dadosEstoqueOrigemDtVal.setQuantidadeVolPad(dadosEstoqueOrigemDtVal.getQuantidadeVolPad().subtract(qtdArmazenarUNPad));
								qtdUtilizarUNPad = qtdArmazenarUNPad;

							} else {
								qtdUtilizarUNPad = dadosEstoqueOrigemDtVal.getQuantidadeVolPad();
								iteInfoEstOrig.remove();
							}

							dadosEstoqueDestinoDtVal.setQuantidadeVolPad(qtdUtilizarUNPad);
							// Added without merging, so the same key can appear more than once in
							// this branch.
							listaDadosEstDestinoDtVal.add(dadosEstoqueDestinoDtVal);
							qtdArmazenarUNPad = qtdArmazenarUNPad.subtract(qtdUtilizarUNPad);
						}
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsEstDtValDest);
			}

			// Returns the quantity actually placed: a request of 10 with 4 left unplaced returns
			// 6.
			return quantidadePermiteArmazenarVolPad.subtract(qtdArmazenarUNPad);
		}

		return quantidadePermiteArmazenarVolPad;
	}
	
	/**
	 * Earliest linked date among the item's TGWITTVAL rows, or null when there are none; a new
	 * statement is built and released on each call.
	 */
	public static Timestamp buscaMenorDataValidadeLigacaoTarefa(DynamicVO itemTarefaVO, JdbcWrapper jdbc) throws Exception {
		Timestamp dtVal = null;
		ResultSet rs = null;
		NativeSql queBuscaMenorDtVal = null;
		try {
			queBuscaMenorDtVal = new NativeSql(jdbc);
			queBuscaMenorDtVal.appendSql("SELECT MIN(TVAL.DTVAL) AS MINDTVAL");
			queBuscaMenorDtVal.appendSql(" " + "	FROM TGWITTVAL TVAL");
			queBuscaMenorDtVal.appendSql(" WHERE TVAL.NUTAREFA = :NUTAREFA ");
			queBuscaMenorDtVal.appendSql("   AND TVAL.SEQUENCIA = :SEQUENCIA ");
			queBuscaMenorDtVal.appendSql("   AND TVAL.CODPROD = :CODPROD ");
			queBuscaMenorDtVal.appendSql("   AND TVAL.CONTROLE = :CONTROLE ");

			queBuscaMenorDtVal.setNamedParameter("NUTAREFA", itemTarefaVO.asBigDecimal("NUTAREFA"));
			queBuscaMenorDtVal.setNamedParameter("SEQUENCIA", itemTarefaVO.asBigDecimal("SEQUENCIA"));
			queBuscaMenorDtVal.setNamedParameter("CODPROD", itemTarefaVO.asBigDecimal("CODPROD"));
			queBuscaMenorDtVal.setNamedParameter("CONTROLE", itemTarefaVO.asString("CONTROLE"));
			rs = queBuscaMenorDtVal.executeQuery();

			if (rs.next()) {
				dtVal = rs.getTimestamp("MINDTVAL");
			}
		} finally {
			NativeSql.releaseResources(queBuscaMenorDtVal);
			JdbcUtils.closeResultSet(rs);
		}

		return dtVal;
	}

	/**
	 * Earliest DTVAL among the address's TGWESTVAL rows for that product, lot, company and
	 * partner, or null when there are none. The statement is built fresh each time instead of
	 * reusing the cached destination query.
	 */
	public Timestamp buscaMenorDataValidadeEstoque(BigDecimal codEmp, BigDecimal codEnd, BigDecimal codProduto,
			String controle, BigDecimal codParc) throws Exception {
		Timestamp dtVal = null;
		ResultSet rs = null;
		NativeSql queBuscaMenorDtVal = null;
		try {
			queBuscaMenorDtVal = new NativeSql(jdbc);
			queBuscaMenorDtVal.appendSql(" SELECT MIN(ESTV.DTVAL) AS MINDTVAL ");
			queBuscaMenorDtVal.appendSql("   FROM TGWESTVAL ESTV ");
			queBuscaMenorDtVal.appendSql("  WHERE ESTV.CODEND = :CODENDDESTINO ");
			queBuscaMenorDtVal.appendSql("    AND ESTV.CODPROD = :CODPROD ");
			queBuscaMenorDtVal.appendSql("    AND ESTV.CONTROLE = :CONTROLE ");
			queBuscaMenorDtVal.appendSql("    AND ESTV.CODEMP = :CODEMP	");
			queBuscaMenorDtVal.appendSql("    AND ESTV.CODPARC = :CODPARC	");
			queBuscaMenorDtVal.setNamedParameter("CODENDDESTINO", codEnd);
			queBuscaMenorDtVal.setNamedParameter("CODPROD", codProduto);
			queBuscaMenorDtVal.setNamedParameter("CONTROLE", controle);
			queBuscaMenorDtVal.setNamedParameter("CODEMP", codEmp);
			queBuscaMenorDtVal.setNamedParameter("CODPARC", codParc);
			
			rs = queBuscaMenorDtVal.executeQuery();
			
			if (rs.next()) {
				dtVal = rs.getTimestamp("MINDTVAL");
			}
		} finally {
			NativeSql.releaseResources(queBuscaMenorDtVal);
			JdbcUtils.closeResultSet(rs);
		}

		return dtVal;
	}
	
	/**
	 * Returns one pair per link row: the date formatted as day-month-year text, and the quantity.
	 * There is no ORDER BY, so row order is up to the database; with no links the list is empty.
	 */
	public static List<Pair> buscaLigacaoTarefaDataValidade(BigDecimal nuTarefa, BigDecimal sequencia,
			BigDecimal codProd, String controle, JdbcWrapper jdbc) throws Exception {
		NativeSql queBuscaLigacaoTarefaDtVal = null;
		ResultSet rs = null;
		List<Pair> listPairDtValQuantidade = new ArrayList<Pair>();
		try {
			queBuscaLigacaoTarefaDtVal = new NativeSql(jdbc);
			queBuscaLigacaoTarefaDtVal.appendSql("SELECT TVAL.DTVAL, TVAL.QUANTIDADEVOLPAD");
			queBuscaLigacaoTarefaDtVal.appendSql(" " + "	FROM TGWITTVAL TVAL");
			queBuscaLigacaoTarefaDtVal.appendSql(" WHERE TVAL.NUTAREFA = :NUTAREFA ");
			queBuscaLigacaoTarefaDtVal.appendSql("   AND TVAL.SEQUENCIA = :SEQUENCIA ");
			queBuscaLigacaoTarefaDtVal.appendSql("   AND TVAL.CODPROD = :CODPROD ");
			queBuscaLigacaoTarefaDtVal.appendSql("   AND TVAL.CONTROLE = :CONTROLE ");

			queBuscaLigacaoTarefaDtVal.setNamedParameter("NUTAREFA", nuTarefa);
			queBuscaLigacaoTarefaDtVal.setNamedParameter("SEQUENCIA", sequencia);
			queBuscaLigacaoTarefaDtVal.setNamedParameter("CODPROD", codProd);
			queBuscaLigacaoTarefaDtVal.setNamedParameter("CONTROLE", controle);
			rs = queBuscaLigacaoTarefaDtVal.executeQuery();

			while (rs.next()) {
				listPairDtValQuantidade.add(new Pair(TimeUtils.formataDDMMYYYY(rs.getDate("DTVAL")), rs.getBigDecimal("QUANTIDADEVOLPAD")));
			}
		} finally {
			NativeSql.releaseResources(queBuscaLigacaoTarefaDtVal);
			JdbcUtils.closeResultSet(rs);
		}

		return listPairDtValQuantidade;
	}

	/**
	 * In standard SQL, SUM over no matching rows returns one row holding NULL, so that case
	 * returns null; the ZERO fallback is reached only when no row comes back at all.
	 */
	public static BigDecimal buscaQuantidadeEstoqueVolPadPorDtVal(DynamicVO estoqueVO, JdbcWrapper jdbc) throws Exception {
		NativeSql queBuscaQuantidadeDtVal = null;
		ResultSet rs = null;
		try {
			queBuscaQuantidadeDtVal = new NativeSql(jdbc);
			queBuscaQuantidadeDtVal.appendSql("SELECT SUM(ESTV.QUANTIDADEVOLPAD) AS QTDDTVALVOLPAD");
			queBuscaQuantidadeDtVal.appendSql(" 	FROM TGWESTVAL ESTV ");
			queBuscaQuantidadeDtVal.appendSql(" WHERE ESTV.CODEND = :CODEND ");
			queBuscaQuantidadeDtVal.appendSql("   AND ESTV.CODPROD = :CODPROD ");
			queBuscaQuantidadeDtVal.appendSql("   AND ESTV.CONTROLE = :CONTROLE ");
			queBuscaQuantidadeDtVal.appendSql("   AND ESTV.DTVAL = :DTVAL ");
			queBuscaQuantidadeDtVal.appendSql("   AND ESTV.CODPARC = :CODPARC ");
			queBuscaQuantidadeDtVal.setNamedParameter("CODEND", estoqueVO.asBigDecimal("CODEND"));
			queBuscaQuantidadeDtVal.setNamedParameter("CODPROD", estoqueVO.asBigDecimal("CODPROD"));
			queBuscaQuantidadeDtVal.setNamedParameter("CONTROLE", estoqueVO.asString("CONTROLE"));
			queBuscaQuantidadeDtVal.setNamedParameter("DTVAL", estoqueVO.asTimestamp("DTVAL"));
			// A null partner is read as zero so it matches rows stored with partner zero.
			queBuscaQuantidadeDtVal.setNamedParameter("CODPARC", estoqueVO.asBigDecimalOrZero("CODPARC"));

			rs = queBuscaQuantidadeDtVal.executeQuery();
			if (rs.next()) {
				return rs.getBigDecimal("QTDDTVALVOLPAD");
			}
		} finally {
			NativeSql.releaseResources(queBuscaQuantidadeDtVal);
			JdbcUtils.closeResultSet(rs);
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Gives the destination's planned rows, or null before any planning call or for an address
	 * that was never planned.
	 */
	public List<DadosEstoqueDataValidade> getDadosEnderecoDtVal(BigDecimal codEnd){
		if (mapEnderecoArmazenarDtVal != null){
			return mapEnderecoArmazenarDtVal.get(codEnd);
		}
		return null;
	}
	
	/**
	 * True once planning has created the map, even if the lists in it are still empty.
	 */
	public boolean existeInfoDataValidadeEstoque(){
		return mapEnderecoArmazenarDtVal != null && !mapEnderecoArmazenarDtVal.isEmpty(); 
	}
	
	/**
	 * Returns the live map, so caller changes show up in later planning calls.
	 */
	public Map<BigDecimal, List<DadosEstoqueDataValidade>> getMapEnderecosArmazenarDtVal() {
		return mapEnderecoArmazenarDtVal;
	}

	/**
	 * Releases only the statement cached by atualizarInfoEstoqueDataValidade.
	 */
	public void releaseResources(){
		NativeSql.releaseResources(this.quePermiteEnderecoDtVal);
	}
	
	/**
	 * Returns the DTVAL of the first link row, or null when none; there is no ORDER BY, so with
	 * several links the row picked is up to the database. The lot is trimmed with ComercialUtils
	 * before matching.
	 */
	public static Timestamp buscaDataValidadeLigacaoTarefa(DynamicVO itemTarefaVO, JdbcWrapper jdbc) throws Exception {
		Timestamp dtVal = null;
		ResultSet rs = null;
		NativeSql queBuscaDtVal = null;
		try {
			queBuscaDtVal = new NativeSql(jdbc);
			queBuscaDtVal.appendSql("SELECT TVAL.DTVAL");
			queBuscaDtVal.appendSql(" " + "	FROM TGWITTVAL TVAL");
			queBuscaDtVal.appendSql(" WHERE TVAL.NUTAREFA = :NUTAREFA ");
			queBuscaDtVal.appendSql("   AND TVAL.SEQUENCIA = :SEQUENCIA ");
			queBuscaDtVal.appendSql("   AND TVAL.CODPROD = :CODPROD ");
			queBuscaDtVal.appendSql("   AND TVAL.CONTROLE = :CONTROLE ");

			queBuscaDtVal.setNamedParameter("NUTAREFA", itemTarefaVO.asBigDecimal("NUTAREFA"));
			queBuscaDtVal.setNamedParameter("SEQUENCIA", itemTarefaVO.asBigDecimal("SEQUENCIA"));
			queBuscaDtVal.setNamedParameter("CODPROD", itemTarefaVO.asBigDecimal("CODPROD"));
			queBuscaDtVal.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE")));
			rs = queBuscaDtVal.executeQuery();

			if (rs.next()) {
				dtVal = rs.getTimestamp("DTVAL");
			}
		} finally {
			NativeSql.releaseResources(queBuscaDtVal);
			JdbcUtils.closeResultSet(rs);
		}

		return dtVal;
	}

	/**
	 * Sets the link to quantidadeVolPad rather than adding to it.
	 */
	public void registraDataValidadeLigacaoTarefa(ItemTarefaVO ittVO, Timestamp dtVal, BigDecimal quantidadeVolPad) throws Exception {
		registraDataValidadeLigacaoTarefa(ittVO, dtVal, quantidadeVolPad, false, null);
	}
	
	/**
	 * A null quantity makes the upsert use the item's QTDORIG.
	 */
	public void registraDataValidadeLigacaoTarefa(ItemTarefaVO ittVO, Timestamp dtVal) throws Exception {
		registraDataValidadeLigacaoTarefa(ittVO, dtVal, null, false);
	}

	/**
	 * Spreads the item's QTDVOLPAD over available dated stock at its origin address, oldest date
	 * first, from a reference date onward, and adds each part to the item's links. A balance still
	 * left is then covered from the date links of the tasks this item depends on.
	 */
	public void registraDtValLigacaoTarefaSeparacao(ItemTarefaVO ittVO, int diasExpedicao) throws Exception {

		if (queBuscaQuantidadesDataValidade == null) {
			queBuscaQuantidadesDataValidade = new NativeSql(jdbc);
			queBuscaQuantidadesDataValidade.setReuseStatements(true);
			queBuscaQuantidadesDataValidade.appendSql(" SELECT ESTVAL.* ");
			queBuscaQuantidadesDataValidade.appendSql(" FROM ( ");
			// Available quantity is stock minus pending exits, with nulls read as zero; rows with
			// zero or less are filtered out by the outer query.
			queBuscaQuantidadesDataValidade.appendSql(" 		SELECT (nullvalue(EVL.ESTOQUEVOLPAD, 0) - nullvalue(EVL.SAIDPENDVOLPAD, 0)) AS QUANTIDADEVOLPAD ");
			queBuscaQuantidadesDataValidade.appendSql("       			, EVL.DTVAL ");
			queBuscaQuantidadesDataValidade.appendSql("   		  FROM VGWESTLOTEVAL EVL ");
			queBuscaQuantidadesDataValidade.appendSql("  		 WHERE EVL.CODPROD = :CODPROD ");
			queBuscaQuantidadesDataValidade.appendSql("    		   AND EVL.CONTROLE = :CONTROLE ");
			queBuscaQuantidadesDataValidade.appendSql("    		   AND EVL.CODEND = :CODEND ");
			queBuscaQuantidadesDataValidade.appendSql("    		   AND EVL.CODPARC = :CODPARC ");
			queBuscaQuantidadesDataValidade.appendSql("    		   AND EVL.DTVAL >= :DTATUAL ");
			queBuscaQuantidadesDataValidade.appendSql("  	 ) ESTVAL ");
			queBuscaQuantidadesDataValidade.appendSql(" WHERE ESTVAL.QUANTIDADEVOLPAD > 0");
			queBuscaQuantidadesDataValidade.appendSql(" ORDER BY ESTVAL.DTVAL ");
		}

		Timestamp dtAtual = new Timestamp(TimeUtils.getToday());
		// The reference is today, or the current time shifted by diasExpedicao through
		// TimeUtils.add when that value is nonzero.
		if (diasExpedicao != 0) {
			dtAtual = new Timestamp(TimeUtils.add(System.currentTimeMillis(), diasExpedicao, 5));
		}

		queBuscaQuantidadesDataValidade.setNamedParameter("CODPROD", ittVO.getCODPROD());
		queBuscaQuantidadesDataValidade.setNamedParameter("CONTROLE", ittVO.getCONTROLE());
		queBuscaQuantidadesDataValidade.setNamedParameter("CODEND", ittVO.getCODENDORIGEM());
		// The partner is fixed at zero whatever the item holds.
		queBuscaQuantidadesDataValidade.setNamedParameter("CODPARC", BigDecimal.ZERO);
		queBuscaQuantidadesDataValidade.setNamedParameter("DTATUAL", dtAtual);

		ResultSet rsQtdValidade = null;
		try {
			BigDecimal qtdSaldoTarefa = ittVO.asBigDecimalOrZero("QTDVOLPAD");
			
			rsQtdValidade = queBuscaQuantidadesDataValidade.executeQuery();
			
			// Skipped when the balance is zero or less or no dated stock qualifies.
			if(qtdSaldoTarefa.doubleValue() > 0 && rsQtdValidade.next()){
				do {
					BigDecimal quantidadeLigacaoTarefa = BigDecimal.ZERO;
					BigDecimal qtdEstVal = rsQtdValidade.getBigDecimal("QUANTIDADEVOLPAD");
					Timestamp dtVal = rsQtdValidade.getTimestamp("DTVAL");
					
					// Balance 10 with rows of 4 and 9: first 4 is linked at the first date, then 6
					// at the second, and the balance ends at 0.
					if (qtdSaldoTarefa.doubleValue() > qtdEstVal.doubleValue()){
						qtdSaldoTarefa = qtdSaldoTarefa.subtract(qtdEstVal);
						quantidadeLigacaoTarefa = qtdEstVal;
					} else {
						quantidadeLigacaoTarefa = qtdSaldoTarefa;
						qtdSaldoTarefa = BigDecimal.ZERO;
					}
					
					// Uses increment mode, so a date already linked to the item is added to rather
					// than overwritten.
					registraDataValidadeLigacaoTarefa(ittVO, dtVal, quantidadeLigacaoTarefa, true);
				} while (qtdSaldoTarefa.doubleValue() > 0 && rsQtdValidade.next());
			}
			
			// Dependencies are rows of TGWTDP pointing at this item. The joins give one row per
			// TGWITTVAL link of each such task, each carrying that task's QTDDEP.
			if (qtdSaldoTarefa.doubleValue() > 0) {
				
				NativeSql queBuscaDependencias = null;
				ResultSet rsDependencias = null;
				try {
					
					queBuscaDependencias = new NativeSql(jdbc);
					queBuscaDependencias.appendSql(" SELECT ITT.CODENDORIGEM, TDP.QTDDEP, VALREAB.DTVAL ");
					queBuscaDependencias.appendSql("   FROM TGWITT ITT ");
					queBuscaDependencias.appendSql("  INNER JOIN TGWTDP TDP ON (TDP.NUTAREFA = ITT.NUTAREFA AND TDP.SEQUENCIA = ITT.SEQUENCIA) ");
					queBuscaDependencias.appendSql("  INNER JOIN TGWITTVAL VALREAB ON (VALREAB.NUTAREFA = ITT.NUTAREFA AND VALREAB.SEQUENCIA = ITT.SEQUENCIA) ");
					queBuscaDependencias.appendSql("  WHERE TDP.NUTAREFADEP = :NUTAREFA ");
					queBuscaDependencias.appendSql("    AND TDP.SEQUENCIADEP = :SEQUENCIA ");
					queBuscaDependencias.setNamedParameter("NUTAREFA", ittVO.asBigDecimal("NUTAREFA"));
					queBuscaDependencias.setNamedParameter("SEQUENCIA", ittVO.asBigDecimal("SEQUENCIA"));

					rsDependencias = queBuscaDependencias.executeQuery();
					
					while (qtdSaldoTarefa.doubleValue() > 0 && rsDependencias.next()) {
						BigDecimal quantidadeLigacaoTarefa = BigDecimal.ZERO;
						BigDecimal qtdEstVal = rsDependencias.getBigDecimal("QTDDEP");
						Timestamp dtVal = rsDependencias.getTimestamp("DTVAL");
						
						// Same split as above; anything still left after the dependency rows run
						// out stays unlinked.
						if (qtdSaldoTarefa.doubleValue() > qtdEstVal.doubleValue()){
							qtdSaldoTarefa = qtdSaldoTarefa.subtract(qtdEstVal);
							quantidadeLigacaoTarefa = qtdEstVal;
						} else {
							quantidadeLigacaoTarefa = qtdSaldoTarefa;
							qtdSaldoTarefa = BigDecimal.ZERO;
						}
						
						registraDataValidadeLigacaoTarefa(ittVO, dtVal, quantidadeLigacaoTarefa, true);
					}
				} finally {
					NativeSql.releaseResources(queBuscaDependencias);
					JdbcUtils.closeResultSet(rsDependencias);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsQtdValidade);
		}
	}
	
	public void registraDataValidadeLigacaoTarefa(ItemTarefaVO ittVO, Timestamp dtVal, BigDecimal quantidadeVolPad, boolean incrementarQuantidade) throws Exception {
		registraDataValidadeLigacaoTarefa(ittVO, dtVal, quantidadeVolPad, incrementarQuantidade, null);
	}
	
	/**
	 * Upserts one TGWITTVAL link. The update matches on task, sequence, product, lot and date, or
	 * on dtValAtual when given, which lets it move a link to dtVal. When no row changed, an insert
	 * is done. Stored 3 plus 2 gives 5 when incrementing and 2 otherwise.
	 */
	public void registraDataValidadeLigacaoTarefa(ItemTarefaVO ittVO, Timestamp dtVal, BigDecimal quantidadeVolPad, boolean incrementarQuantidade, Timestamp dtValAtual) throws Exception {
		
		NativeSql sqlUpdLigacaoDtValItemTarefa = null;
		NativeSql sqlInsLigacaoDtValItemTarefa = null;
		
		try {

			sqlUpdLigacaoDtValItemTarefa = new NativeSql(jdbc);
			sqlUpdLigacaoDtValItemTarefa.appendSql("UPDATE TGWITTVAL SET ");
			
			if (incrementarQuantidade){
				sqlUpdLigacaoDtValItemTarefa.appendSql("NUTAREFA = :NUTAREFA, SEQUENCIA = :SEQUENCIA, CODPROD = :CODPROD, CONTROLE = :CONTROLE, DTVAL = :DTVAL, QUANTIDADEVOLPAD = QUANTIDADEVOLPAD + :QUANTIDADEVOLPAD ");
			} else {
				sqlUpdLigacaoDtValItemTarefa.appendSql("NUTAREFA = :NUTAREFA, SEQUENCIA = :SEQUENCIA, CODPROD = :CODPROD, CONTROLE = :CONTROLE, DTVAL = :DTVAL, QUANTIDADEVOLPAD = :QUANTIDADEVOLPAD ");
			}
			
			if (dtValAtual != null) {
				sqlUpdLigacaoDtValItemTarefa.appendSql("WHERE NUTAREFA = :NUTAREFA AND SEQUENCIA = :SEQUENCIA AND CODPROD = :CODPROD AND CONTROLE = :CONTROLE AND DTVAL = :DTVALATU");
			} else {
				sqlUpdLigacaoDtValItemTarefa.appendSql("WHERE NUTAREFA = :NUTAREFA AND SEQUENCIA = :SEQUENCIA AND CODPROD = :CODPROD AND CONTROLE = :CONTROLE AND DTVAL = :DTVAL");
			}
			
			sqlUpdLigacaoDtValItemTarefa.setNamedParameter("NUTAREFA", ittVO.getNUTAREFA());
			sqlUpdLigacaoDtValItemTarefa.setNamedParameter("SEQUENCIA", ittVO.getSEQUENCIA());
			sqlUpdLigacaoDtValItemTarefa.setNamedParameter("CODPROD", ittVO.getCODPROD());
			sqlUpdLigacaoDtValItemTarefa.setNamedParameter("CONTROLE", ittVO.getCONTROLE());
			// Dates are cleared of time of day, so links compare on the day alone.
			sqlUpdLigacaoDtValItemTarefa.setNamedParameter("DTVAL", TimeUtils.clearTime(dtVal));
			
			if (dtValAtual != null) {
				sqlUpdLigacaoDtValItemTarefa.setNamedParameter("DTVALATU", TimeUtils.clearTime(dtValAtual));
			}
			
			// A null quantity falls back to the item's QTDORIG in both the update and the insert.
			sqlUpdLigacaoDtValItemTarefa.setNamedParameter("QUANTIDADEVOLPAD", quantidadeVolPad == null ? ittVO.getQTDORIG() : quantidadeVolPad);

			// A false result means no row was updated, so the link is inserted with dtVal, even
			// when dtValAtual pointed at a row that does not exist.
			if (!sqlUpdLigacaoDtValItemTarefa.executeUpdate()) {
				try {

					sqlInsLigacaoDtValItemTarefa = new NativeSql(jdbc);
					sqlInsLigacaoDtValItemTarefa.appendSql(
							"INSERT INTO TGWITTVAL (NUTAREFA, SEQUENCIA, CODPROD, CONTROLE, DTVAL, QUANTIDADEVOLPAD) ");
					sqlInsLigacaoDtValItemTarefa
							.appendSql("VALUES (:NUTAREFA, :SEQUENCIA, :CODPROD, :CONTROLE, :DTVAL, :QUANTIDADEVOLPAD)");
					sqlInsLigacaoDtValItemTarefa.setReuseStatements(true);
					sqlInsLigacaoDtValItemTarefa.setNamedParameter("NUTAREFA", ittVO.getNUTAREFA());
					sqlInsLigacaoDtValItemTarefa.setNamedParameter("SEQUENCIA", ittVO.getSEQUENCIA());
					sqlInsLigacaoDtValItemTarefa.setNamedParameter("CODPROD", ittVO.getCODPROD());
					sqlInsLigacaoDtValItemTarefa.setNamedParameter("CONTROLE", ittVO.getCONTROLE());
					sqlInsLigacaoDtValItemTarefa.setNamedParameter("DTVAL", TimeUtils.clearTime(dtVal));
					sqlInsLigacaoDtValItemTarefa.setNamedParameter("QUANTIDADEVOLPAD", quantidadeVolPad == null ? ittVO.getQTDORIG() : quantidadeVolPad);

					sqlInsLigacaoDtValItemTarefa.executeUpdate();

				} finally {
					NativeSql.releaseResources(sqlInsLigacaoDtValItemTarefa);
				}
			}
		} finally {
			NativeSql.releaseResources(sqlUpdLigacaoDtValItemTarefa);
		}
	}

	/**
	 * Copies every link of the previous item to the passage item, oldest first, setting rather
	 * than adding quantities. The previous item's links are left as they were.
	 */
	public void registraDataValidadeLigacaoTarefaMovimentacaoVertical(ItemTarefaVO ittAnteriorVO, ItemTarefaVO ittPassagemVO)
			throws Exception{
		
		NativeSql queIttValAnterior = null;
		ResultSet rs = null;
		
		try{
			queIttValAnterior = new NativeSql(jdbc);
			queIttValAnterior.appendSql("SELECT * FROM TGWITTVAL ITTVAL WHERE ITTVAL.NUTAREFA = :NUTAREFA AND ITTVAL.SEQUENCIA = :SEQUENCIA AND ITTVAL.CODPROD = :CODPROD AND ITTVAL.CONTROLE = :CONTROLE ORDER BY ITTVAL.DTVAL ASC");
			queIttValAnterior.setNamedParameter("NUTAREFA", ittAnteriorVO.getNUTAREFA());
			queIttValAnterior.setNamedParameter("SEQUENCIA", ittAnteriorVO.getSEQUENCIA());
			queIttValAnterior.setNamedParameter("CODPROD", ittAnteriorVO.getCODPROD());
			queIttValAnterior.setNamedParameter("CONTROLE", ittAnteriorVO.getCONTROLE());
			rs = queIttValAnterior.executeQuery();
			
			while (rs.next()){
				registraDataValidadeLigacaoTarefa(ittPassagemVO, rs.getTimestamp("DTVAL"), rs.getBigDecimal("QUANTIDADEVOLPAD"), false);
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queIttValAnterior);
		}
	}
	
	/**
	 * Moves the previous item's links to the new item, oldest first, up to the new item's QTDORIG.
	 * Links covered in full are moved and deleted. The last link is split, with the new item
	 * getting the part needed and the previous item keeping the rest.
	 */
	public void transfereDataValidadeLigacaoTarefa(ItemTarefaVO ittAnteriorVO, ItemTarefaVO ittNovaVO)
			throws Exception{
		BigDecimal saldoTarefa = ittNovaVO.getQTDORIG();
		
		NativeSql queIttValAnterior = null;
		ResultSet rs = null;
		
		try{
			queIttValAnterior = new NativeSql(jdbc);
			queIttValAnterior.appendSql("SELECT * FROM TGWITTVAL ITTVAL WHERE ITTVAL.NUTAREFA = :NUTAREFA AND ITTVAL.SEQUENCIA = :SEQUENCIA AND ITTVAL.CODPROD = :CODPROD AND ITTVAL.CONTROLE = :CONTROLE ORDER BY ITTVAL.DTVAL ASC");
			queIttValAnterior.setNamedParameter("NUTAREFA", ittAnteriorVO.getNUTAREFA());
			queIttValAnterior.setNamedParameter("SEQUENCIA", ittAnteriorVO.getSEQUENCIA());
			queIttValAnterior.setNamedParameter("CODPROD", ittAnteriorVO.getCODPROD());
			queIttValAnterior.setNamedParameter("CONTROLE", ittAnteriorVO.getCONTROLE());
			rs = queIttValAnterior.executeQuery();
			
			
			// The first link is processed before the balance is checked, so at least one is
			// handled when any exists.
			do {
				if (!rs.next()) {
					// Running out of links ends the transfer early; the finally block still closes
					// the query.
					return;
				}
				saldoTarefa = saldoTarefa.subtract(rs.getBigDecimal("QUANTIDADEVOLPAD"));
								
				NativeSql queUpdateIttValAnterior = null; 
				try {
					queUpdateIttValAnterior = new NativeSql(jdbc);
					
					// QTDORIG 10 with links 4, 5 and 3: 4 and 5 move and are deleted, leaving a
					// balance of 1. Then 3 brings it to -2, so the new item gets 1 and the
					// previous link is set to 2, which ends the loop.
					if (saldoTarefa.compareTo(BigDecimal.ZERO) >= 0) {
					
						registraDataValidadeLigacaoTarefa(ittNovaVO, rs.getTimestamp("DTVAL"), rs.getBigDecimal("QUANTIDADEVOLPAD"), true);
						queUpdateIttValAnterior.appendSql("DELETE FROM TGWITTVAL WHERE NUTAREFA = :NUTAREFA AND SEQUENCIA = :SEQUENCIA AND CODPROD = :CODPROD AND CONTROLE = :CONTROLE AND DTVAL = :DTVAL");
					
					} else {
						registraDataValidadeLigacaoTarefa(ittNovaVO, rs.getTimestamp("DTVAL"), rs.getBigDecimal("QUANTIDADEVOLPAD").add(saldoTarefa), true);
						
						queUpdateIttValAnterior.appendSql("UPDATE TGWITTVAL  SET QUANTIDADEVOLPAD = :QUANTIDADEVOLPAD WHERE NUTAREFA = :NUTAREFA AND SEQUENCIA = :SEQUENCIA AND CODPROD = :CODPROD AND CONTROLE = :CONTROLE AND DTVAL = :DTVAL");
						// Negating the negative balance gives what stays on the previous link.
						queUpdateIttValAnterior.setNamedParameter("QUANTIDADEVOLPAD", saldoTarefa.negate());
					}
					
					
					queUpdateIttValAnterior.setNamedParameter("NUTAREFA", ittAnteriorVO.getNUTAREFA());
					queUpdateIttValAnterior.setNamedParameter("SEQUENCIA", ittAnteriorVO.getSEQUENCIA());
					queUpdateIttValAnterior.setNamedParameter("CODPROD", ittAnteriorVO.getCODPROD());
					queUpdateIttValAnterior.setNamedParameter("CONTROLE", ittAnteriorVO.getCONTROLE());
					queUpdateIttValAnterior.setNamedParameter("DTVAL", rs.getTimestamp("DTVAL"));
					queUpdateIttValAnterior.executeUpdate();
				} finally {
					NativeSql.releaseResources(queUpdateIttValAnterior);
				}
			
			} while (saldoTarefa.compareTo(BigDecimal.ZERO) > 0);
			
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queIttValAnterior);
		}
	}
	
	/**
	 * Copies the earliest TGWESTVAL date of the address into TGWEST.DTVAL for the same key;
	 * nothing is updated when there are no dated rows.
	 */
	public void registraDataValidadeMinima(BigDecimal codEnd, BigDecimal codEmp, BigDecimal codProd, String controle, BigDecimal codParc) throws Exception {
		NativeSql queAtualizaProximaDtValEst = null;
		try {
			Timestamp dtValMin = buscaMenorDataValidadeEstoque(codEmp, codEnd, codProd, controle, codParc);
			if (dtValMin != null) {
				queAtualizaProximaDtValEst = new NativeSql(jdbc);
				queAtualizaProximaDtValEst.appendSql("UPDATE TGWEST SET DTVAL = :DTVAL ");
				queAtualizaProximaDtValEst.appendSql(" WHERE CODPROD = :CODPROD AND ");
				queAtualizaProximaDtValEst.appendSql(" CONTROLE = :CONTROLE AND ");
				queAtualizaProximaDtValEst.appendSql(" CODEMP = :CODEMP  AND ");
				queAtualizaProximaDtValEst.appendSql(" CODEND = :CODEND AND ");
				queAtualizaProximaDtValEst.appendSql(" CODPARC = :CODPARC ");
				queAtualizaProximaDtValEst.setNamedParameter("DTVAL", dtValMin);
				queAtualizaProximaDtValEst.setNamedParameter("CODPROD", codProd);
				queAtualizaProximaDtValEst.setNamedParameter("CONTROLE", controle);
				queAtualizaProximaDtValEst.setNamedParameter("CODEMP", codEmp);
				queAtualizaProximaDtValEst.setNamedParameter("CODEND", codEnd);
				queAtualizaProximaDtValEst.setNamedParameter("CODPARC", codParc);
				queAtualizaProximaDtValEst.executeUpdate();
			}
		} finally {
			NativeSql.releaseResources(queAtualizaProximaDtValEst);
		}
	}
	
	/**
	 * Writes menorDtVal to the commercial Estoque row keyed by company, product, local, lot,
	 * partner zero and type "P". CODLOCAL is zero unless the product's USALOCAL is "S", in which
	 * case the adjustment local from WmsHelper is used, or zero when that is null.
	 */
	public void atualizaDataValidadeEstoqueComercial(BigDecimal codProd, String controle, BigDecimal codEmp, Timestamp menorDtVal) throws Exception {
		BigDecimal codLocal = BigDecimal.ZERO;
		
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
		
		if ("S".equals(prodVO.asString("USALOCAL"))) {
			codLocal = BigDecimalUtil.getValueOrZero(WmsHelper.getCodLocalAjusteEstoque(codEmp, dwfEntityFacade));
		}
		
		try {
			PersistentLocalEntity estoqueEntity = dwfEntityFacade.findEntityByPrimaryKey("Estoque", new Object[] {codEmp, codProd, codLocal, controle, BigDecimal.ZERO, "P"});
			DynamicVO estVO = (DynamicVO) estoqueEntity.getValueObject();
			estVO.setProperty("DTVAL", menorDtVal);
			estoqueEntity.setValueObject((EntityVO) estVO);
		} catch (FinderException e) {
			DynamicVO estVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Estoque");
			estVO.setProperty("CODEMP", codEmp);
			estVO.setProperty("CODPROD", codProd);
			estVO.setProperty("CODLOCAL", codLocal);
			estVO.setProperty("CONTROLE", controle);
			estVO.setProperty("CODPARC", BigDecimal.ZERO);
			estVO.setProperty("TIPO", "P");
			estVO.setProperty("ESTOQUE", BigDecimal.ZERO);
			estVO.setProperty("DTVAL", menorDtVal);
			dwfEntityFacade.createEntity("Estoque", (EntityVO) estVO);
		}
	}

	/**
	 * Mutable record of one dated stock entry. Equality and hash cover the eight key fields and
	 * leave out quantity, which is what lets indexOf find a same-key entry so quantities can be
	 * merged. Changing a key field, as the planning method does with the address, changes what it
	 * equals.
	 */
	public static class DadosEstoqueDataValidade implements Cloneable{

		private BigDecimal codEmp;
		private BigDecimal codLocal;
		private String controle;
		private BigDecimal codEnd;
		private BigDecimal codProd;
		private String codVol;
		private BigDecimal codParc;
		private Timestamp dtVal;
		private BigDecimal quantidadeVolPad;

		/**
		 * Quantity is left null here; callers set it before using or summing it.
		 */
		public DadosEstoqueDataValidade(BigDecimal codEmp, BigDecimal codLocal, String controle, BigDecimal codEnd, BigDecimal codProd, String codVol,
				BigDecimal codParc, Timestamp dtVal) {
			super();
			this.codEmp = codEmp;
			this.codLocal = codLocal;
			this.controle = controle;
			this.codEnd = codEnd;
			this.codProd = codProd;
			this.codVol = codVol;
			this.codParc = codParc;
			this.dtVal = dtVal;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		public String getControle() {
			return controle;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}

		public BigDecimal getCodEnd() {
			return codEnd;
		}

		public void setCodEnd(BigDecimal codEnd) {
			this.codEnd = codEnd;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public String getCodVol() {
			return codVol;
		}

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public Timestamp getDtVal() {
			return dtVal;
		}

		public void setDtVal(Timestamp dtVal) {
			this.dtVal = dtVal;
		}

		public BigDecimal getQuantidadeVolPad() {
			return quantidadeVolPad;
		}

		public void setQuantidadeVolPad(BigDecimal quantidadeVolPad) {
			this.quantidadeVolPad = quantidadeVolPad;
		}

		/**
		 * The order matches the placeholders of the finder in incluirInfoEstoqueDataValidade and
		 * must stay in step with it.
		 */
		public Object[] getKey() {
			return new Object[] { this.codEmp, this.codLocal, this.controle, this.codEnd, this.codProd, this.codVol, this.codParc, this.dtVal };
		}

		/**
		 * Object.clone copies fields shallowly, which is enough because the clone's fields are
		 * replaced rather than mutated.
		 */
		public DadosEstoqueDataValidade buildClone() throws CloneNotSupportedException {
			return (DadosEstoqueDataValidade) this.clone();
		}

		/**
		 * Uses the same eight fields as equals, so hashing agrees with equality.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((codEmp == null) ? 0 : codEmp.hashCode());
			result = prime * result + ((codEnd == null) ? 0 : codEnd.hashCode());
			result = prime * result + ((codLocal == null) ? 0 : codLocal.hashCode());
			result = prime * result + ((codParc == null) ? 0 : codParc.hashCode());
			result = prime * result + ((codProd == null) ? 0 : codProd.hashCode());
			result = prime * result + ((codVol == null) ? 0 : codVol.hashCode());
			result = prime * result + ((controle == null) ? 0 : controle.hashCode());
			result = prime * result + ((dtVal == null) ? 0 : dtVal.hashCode());
			return result;
		}

		/**
		 * BigDecimal.equals depends on scale, so codes 1.0 and 1.00 make two records unequal,
		 * unlike the longValue check in the filter.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			
			if (obj == null)
				return false;
			
			if (getClass() != obj.getClass())
				return false;
			
			DadosEstoqueDataValidade other = (DadosEstoqueDataValidade) obj;
			if (codEmp == null) {
				if (other.codEmp != null)
					return false;
			} else if (!codEmp.equals(other.codEmp))
				return false;
			
			if (codEnd == null) {
				if (other.codEnd != null)
					return false;
			} else if (!codEnd.equals(other.codEnd))
				return false;
			
			if (codLocal == null) {
				if (other.codLocal != null)
					return false;
			} else if (!codLocal.equals(other.codLocal))
				return false;
			
			if (codParc == null) {
				if (other.codParc != null)
					return false;
			} else if (!codParc.equals(other.codParc))
				return false;
			
			if (codProd == null) {
				if (other.codProd != null)
					return false;
			} else if (!codProd.equals(other.codProd))
				return false;
			
			if (codVol == null) {
				if (other.codVol != null)
					return false;
			} else if (!codVol.equals(other.codVol))
				return false;
			
			if (controle == null) {
				if (other.controle != null)
					return false;
			} else if (!controle.equals(other.controle))
				return false;
			
			if (dtVal == null) {
				if (other.dtVal != null)
					return false;
			} else if (!dtVal.equals(other.dtVal))
				return false;
			
			return true;
		}

	}

	/**
	 * A single check over a collection, an address and a product, used by
	 * FILTER_EXISTS_DADOS_PRODUTOS.
	 */
	private interface CollectionFilter<A, B, C> {
		boolean exists(A listaDados, B codEnd, C codProd);
	}
	
}
