package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.helper.wms.IAjusteDivergenciaWMS;
import br.com.meldaria.modelcore.helper.wms.IDivergenciaEstoque;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class WmsHelper implements IWmsHelper {

	private BigDecimal codUsu;
	
	/**
	 * ------------------------------------------------------------------------------------------------------------
	 * METODOS
	 * ------------------------------------------------------------------------------------------------------------
	 */
	
	/**
	 * Verifica se os itens de tarefa em aberto ('A' ou 'E') da empresa, controle e produto
	 * possuem data de validade informada.
	 */
	private static boolean verificarSeExisteTarefaEmAberto(JdbcWrapper jdbc, DivergenciaEstoque estoque) throws Exception {
		NativeSql sql = null;
		ResultSet rset = null;
		boolean isDateValid = false;
		
		try {
			sql = new NativeSql(jdbc);			
			sql.appendSql(" SELECT ");
			sql.appendSql(" \tMIN(V.DTVAL) AS DTVAL");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGWITT T ");
			sql.appendSql(" LEFT JOIN TGWITTVAL V ON ");
			sql.appendSql(" \t( ");
			sql.appendSql(" \t\tV.NUTAREFA = T.NUTAREFA ");
			sql.appendSql(" \t\tAND V.SEQUENCIA = T.SEQUENCIA ");
			sql.appendSql(" \t) ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tT.NUTAREFA > 0 ");
			sql.appendSql(" \tAND T.SITUACAO IN( ");
			sql.appendSql(" \t\t'A', ");
			sql.appendSql(" \t\t'E' ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND T.CODEMP = :CODEMP");
			sql.appendSql(" \tAND T.CONTROLE = :CONTROLE ");
			sql.appendSql(" \tAND T.CODPROD = :CODPROD ");
			
			sql.setNamedParameter("CODEMP", estoque.getCodEmp());
			sql.setNamedParameter("CONTROLE", estoque.getControle());
			sql.setNamedParameter("CODPROD", estoque.getCodProd());
			
			rset = sql.executeQuery();
			
			// An aggregate with no GROUP BY always returns one row, so the null check carries the
			// answer. When no open item matches, or no matched item has a TGWITTVAL row, DTVAL is
			// null and the result is false. MIN ignores nulls, so a single dated item makes it
			// true even if other items have no date.
			if (rset.next() && rset.getDate("DTVAL") != null) {
				isDateValid = true;
			}
			
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
		}
		return isDateValid;
	}
	
	/**
	 * Verifica se existe uma conferencia pausada pelo usuario informado para o mesmo volume de conferencia.
	 **/
	public static boolean verificarSeExisteConferenciaPausada(JdbcWrapper jdbc, BigDecimal nuConferencia, BigDecimal numVol, BigDecimal codUsu) throws Exception {
		NativeSql sql = null;
		ResultSet rset = null;
		boolean existeConferenciaPausada = false;
		
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql(" SELECT 1");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGWIVL IVL ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tIVL.NUCONFERENCIA = :NUCONFERENCIA ");
			sql.appendSql(" \tAND IVL.NUMVOL = :NUMVOL ");
			sql.appendSql(" \tAND IVL.CODPROD = :CODPROD ");
			sql.appendSql(" \tAND IVL.CODUSU = :CODUSU ");
			
			sql.setNamedParameter("NUCONFERENCIA", nuConferencia);
			sql.setNamedParameter("NUMVOL", numVol);
			//fixed value 0.
			sql.setNamedParameter("CODPROD", BigDecimal.ZERO);
			sql.setNamedParameter("CODUSU", codUsu);
			
			rset = sql.executeQuery();
			// One matching row is enough. The content of the row is not read.
			if (rset.next()) {
				existeConferenciaPausada = true;
			}
			
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
		}
		return existeConferenciaPausada;
	}

	/**
	 * Mutable holder for one stock divergence line. Setters store the given values with no
	 * validation, and unset fields stay null, false or 0.
	 */
	public static class DivergenciaEstoque implements IDivergenciaEstoque {
		private BigDecimal qtDestoqEstval;
		
		@Override
		public BigDecimal getQtDestoqEstval() {
			return qtDestoqEstval;
		}

		@Override
		public void setQtDestoqEstval(BigDecimal qtDestoqEstval) {
			this.qtDestoqEstval = qtDestoqEstval;
		}
		
		private BigDecimal codEmp;
		private BigDecimal codLocal;
		private String controle;
		private String descProd;
		private String nmParceiro;
		private String descEnd;
		private BigDecimal codEnd;
		private BigDecimal codProd;
		private String codVol;
		private BigDecimal codParc;
		private BigDecimal nuTaref;
		private BigDecimal nuSeq;
		private BigDecimal vlTotal;
		private Timestamp dtValidade;
		private Timestamp dtValatu;
		private Timestamp dtAjuste;
		private BigDecimal qtdSaiLogic;
		private BigDecimal qtdSaiReal;
		private BigDecimal qtdEntLogic;
		private BigDecimal qtdEntReal;
		private int tipAjuste;
		private BigDecimal codUsu;
		private BigDecimal entrPend;
		private BigDecimal entrPendPad;
		private BigDecimal saidPend;
		private BigDecimal saidPendPad;
		private BigDecimal estoque;
		private BigDecimal estoqueVolPad;
		private BigDecimal shelflife;
		private BigDecimal shelflifemin;
		private boolean difEntSai;
		private boolean divDtVal;
	
		@Override
		public BigDecimal getCodEmp() {
			return codEmp;
		}
	
		@Override
		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}
	
		@Override
		public BigDecimal getCodLocal() {
			return codLocal;
		}

		@Override
		public String getDescProd() {
			return descProd;
		}
	
		@Override
		public void setDescProd(String descProd) {
			this.descProd = descProd;
		}
	
		@Override
		public String getNmParceiro() {
			return nmParceiro;
		}
	
		@Override
		public void setNmParceiro(String nmParceiro) {
			this.nmParceiro = nmParceiro;
		}

		@Override
		public String getDescEnd() {
			return descEnd;
		}
	
		@Override
		public void setDescEnd(String descEnd) {
			this.descEnd = descEnd;
		}
		
		@Override
		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		@Override
		public String getControle() {
			return controle;
		}

		@Override
		public void setControle(String controle) {
			this.controle = controle;
		}

		@Override
		public BigDecimal getCodEnd() {
			return codEnd;
		}

		@Override
		public void setCodEnd(BigDecimal codEnd) {
			this.codEnd = codEnd;
		}

		@Override
		public BigDecimal getCodProd() {
			return codProd;
		}
	
		@Override
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}
	
		@Override
		public String getCodVol() {
			return codVol;
		}
	
		@Override
		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}
	
		@Override
		public BigDecimal getCodParc() {
			return codParc;
		}
	
		@Override
		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}
	
		@Override
		public BigDecimal getNuTaref() {
			return nuTaref;
		}
	
		@Override
		public void setNuTaref(BigDecimal nuTaref) {
			this.nuTaref = nuTaref;
		}
	
		@Override
		public BigDecimal getNuSeq() {
			return nuSeq;
		}
	
		@Override
		public void setNuSeq(BigDecimal nuSeq) {
			this.nuSeq = nuSeq;
		}
	
		@Override
		public BigDecimal getVlTotal() {
			return vlTotal;
		}

		@Override
		public void setVlTotal(BigDecimal vlTotal) {
			this.vlTotal = vlTotal;
		}

		@Override
		public Timestamp getDtValidade() {
			return dtValidade;
		}
	
		@Override
		public void setDtValidade(Timestamp dtValidade) {
			this.dtValidade = dtValidade;
		}
	
		@Override
		public Timestamp getDtValatu() {
			return dtValatu;
		}

		@Override
		public void setDtValatu(Timestamp dtValatu) {
			this.dtValatu = dtValatu;
		}
	
		@Override
		public Timestamp getDtAjuste() {
			return dtAjuste;
		}
	
		@Override
		public void setDtAjuste(Timestamp dtAjuste) {
			this.dtAjuste = dtAjuste;
		}
	
		@Override
		public BigDecimal getQtdSaiLogic() {
			return qtdSaiLogic;
		}
	
		@Override
		public void setQtdSaiLogic(BigDecimal qtdSaiLogic) {
			this.qtdSaiLogic = qtdSaiLogic;
		}
	
		@Override
		public BigDecimal getQtdSaiReal() {
			return qtdSaiReal;
		}
	
		@Override
		public void setQtdSaiReal(BigDecimal qtdSaiReal) {
			this.qtdSaiReal = qtdSaiReal;
		}
	
		@Override
		public BigDecimal getQtdEntLogic() {
			return qtdEntLogic;
		}
	
		@Override
		public void setQtdEntLogic(BigDecimal qtdEntLogic) {
			this.qtdEntLogic = qtdEntLogic;
		}
	
		@Override
		public BigDecimal getQtdEntReal() {
			return qtdEntReal;
		}
	
		@Override
		public void setQtdEntReal(BigDecimal qtdEntReal) {
			this.qtdEntReal = qtdEntReal;
		}
	
		@Override
		public int getTipAjuste() {
			return tipAjuste;
		}
	
		@Override
		public void setTipAjuste(int tipAjuste) {
			this.tipAjuste = tipAjuste;
		}
		
		@Override
		public BigDecimal getCodUsu() {
			return codUsu;
		}
	
		@Override
		public void setCodUsu(BigDecimal codUsu) {
			this.codUsu = codUsu;
		}

		@Override
		public BigDecimal getEntrPend() {
			return entrPend;
		}
	
		@Override
		public void setEntrPend(BigDecimal entrPend) {
			this.entrPend = entrPend;
		}
	
		@Override
		public BigDecimal getEntrPendPad() {
			return entrPendPad;
		}
	
		@Override
		public void setEntrPendPad(BigDecimal entrPendPad) {
			this.entrPendPad = entrPendPad;
		}
	
		@Override
		public BigDecimal getSaidPend() {
			return saidPend;
		}

		@Override
		public void setSaidPend(BigDecimal saidPend) {
			this.saidPend = saidPend;
		}
	
		@Override
		public BigDecimal getSaidPendPad() {
			return saidPendPad;
		}

		@Override
		public void setSaidPendPad(BigDecimal saidPendPad) {
			this.saidPendPad = saidPendPad;
		}
	
		@Override
		public BigDecimal getEstoque() {
			return estoque;
		}
	
		@Override
		public void setEstoque(BigDecimal estoque) {
			this.estoque = estoque;
		}
		
		@Override
		public BigDecimal getShelflife() {
			return shelflife;
		}

		@Override
		public void setShelflife(BigDecimal shelflife) {
			this.shelflife = shelflife;
		}

		@Override
		public BigDecimal getShelflifemin() {
			return shelflifemin;
		}
	
		@Override
		public void setShelflifemin(BigDecimal shelflifemin) {
			this.shelflifemin = shelflifemin;
		}
	
		@Override
		public BigDecimal getEstoqueVolPad() {
			return estoqueVolPad;
		}

		@Override
		public void setEstoqueVolPad(BigDecimal estoqueVolPad) {
			this.estoqueVolPad = estoqueVolPad;
		}
	
		@Override
		public boolean isDifEntSai() {
			return difEntSai;
		}
	
		@Override
		public void setDifEntSai(boolean difEntSai) {
			this.difEntSai = difEntSai;
		}
	
		@Override
		public boolean isDivDtVal() {
			return divDtVal;
		}

		@Override
		public void setDivDtVal(boolean divDtVal) {
			this.divDtVal = divDtVal;
		}
		
	}
	
	
	/**
	 * Mutable holder for the totals and start/end times of a divergence adjustment run. It does no
	 * checks of its own.
	 */
	public static class AjusteDivergenciaWMS implements IAjusteDivergenciaWMS {
		private BigDecimal qtdProd;
		private BigDecimal qtdProdAjust;
		private BigDecimal qtdProdNaoAjust;
		private Timestamp inicExec;
		private Timestamp fimExec;
	
		@Override
		public BigDecimal getQtdProd() {
			return qtdProd;
		}
	
		@Override
		public void setQtdProd(BigDecimal qtdProd) {
			this.qtdProd = qtdProd;
		}
	
		@Override
		public BigDecimal getQtdProdAjust() {
			return qtdProdAjust;
		}
	
		@Override
		public void setQtdProdAjust(BigDecimal qtdProdAjust) {
			this.qtdProdAjust = qtdProdAjust;
		}
	
		@Override
		public BigDecimal getQtdProdNaoAjust() {
			return qtdProdNaoAjust;
		}
	
		@Override
		public void setQtdProdNaoAjust(BigDecimal qtdProdNaoAjust) {
			this.qtdProdNaoAjust = qtdProdNaoAjust;
		}
	
		@Override
		public Timestamp getInicExec() {
			return inicExec;
		}
	
		@Override
		public void setInicExec(Timestamp inicExec) {
			this.inicExec = inicExec;
		}
	
		@Override
		public Timestamp getFimExec() {
			return fimExec;
		}
	
		@Override
		public void setFimExec(Timestamp fimExec) {
			this.fimExec = fimExec;
		}
	}
	
	/**
	 * Move o estoque das tarefas filhas da separacao agrupada do endereco de origem para o destino
	 * e atualiza a situacao das tarefas e separacoes envolvidas.
	 */
	public static void fechaTarefaSeparacaoAgrupada(EntityFacade dwfEntityFacade, BigDecimal nuSeparacaoMae, BigDecimal endOrigem, JdbcWrapper jdbc ) throws Exception{

		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		
		Collection<DynamicVO> itensTarefaFilha = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa","this.NUTAREFA IN (SELECT NUTAREFA FROM TGWSEP SEP WHERE SEP.NUSEPMAE = ?)",new Object[]{nuSeparacaoMae}));
		
		NativeSql queValidaFilhaSeparacaoAgrupada = new NativeSql(jdbc);
		queValidaFilhaSeparacaoAgrupada.loadSql(WmsHelper.class, "queValidaFilhaSeparacaoAgrupada.sql");
		queValidaFilhaSeparacaoAgrupada.setReuseStatements(true);
		boolean temTarefaAgrupada = false;
		
		for (DynamicVO itemTarefaVO : itensTarefaFilha) {
			temTarefaAgrupada = true;
			// An item whose destination is already the origin address needs no move and is
			// skipped. Both sides are compared as int values.
			if(itemTarefaVO.asInt("CODENDDESTINO") == endOrigem.intValue()){
				continue;
			}
			
			queValidaFilhaSeparacaoAgrupada.setNamedParameter("NUTAREFA", itemTarefaVO.asBigDecimal("NUTAREFA"));
			queValidaFilhaSeparacaoAgrupada.setNamedParameter("SEQUENCIA", itemTarefaVO.asBigDecimal("SEQUENCIA"));
			
			ResultSet rsetValidaFilhaSeparacaoAgrupada = queValidaFilhaSeparacaoAgrupada.executeQuery();
			
			// When the validation query returns no row, the item is left out of the move.
			if(!rsetValidaFilhaSeparacaoAgrupada.next()) {
				continue;
			}
			
			rsetValidaFilhaSeparacaoAgrupada.close();
			
			BigDecimal enderecoDestino = itemTarefaVO.asBigDecimal("CODENDDESTINO");
			ProdutoVO prodVO = (ProdutoVO) ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[]{itemTarefaVO.asBigDecimal("CODPROD")})).wrapInterface(ProdutoVO.class);
			BigDecimal qtd = itemTarefaVO.asBigDecimal("QTDDEST");
			// Stock is kept both in the destination unit (CODVOLDEST) and in the product's own
			// unit. The second figure is derived from the first through the product's conversion.
			BigDecimal qtdVolPad = converteQuantidadePorUnidadeVolume(prodVO, qtd, itemTarefaVO.asString("CODVOLDEST"), prodVO.getCODVOL());

			atualizador.reset();
			atualizador.setPK(itemTarefaVO.asBigDecimal("CODEMP"), itemTarefaVO.asBigDecimal("CODLOCAL"), 
					getControle(itemTarefaVO.asString("CONTROLE")), endOrigem, itemTarefaVO.asBigDecimal("CODPROD"),
					itemTarefaVO.asString("CODVOLDEST"), itemTarefaVO.asDymamicVO("Tarefa").asBigDecimalOrZero("CODPARC"));
			atualizador.setEstoque(qtd);
			atualizador.setEstVolPad(qtdVolPad);
			// The move runs in two steps on one key: first subtract from the origin address, then
			// add to the destination. The quantity and the default-unit quantity are set again
			// before adding, and only CODEND changes. The total over both addresses stays the
			// same.
			atualizador.subtrairEstoque();
			
			atualizador.setEstoque(qtd);
			atualizador.setEstVolPad(qtdVolPad);
			
			atualizador.setCodEnd(enderecoDestino);
			atualizador.adicionarEstoque();
		}
		
		// Dropped after the moves so that later reads of EstoqueEndereco in this session do not
		// return entities cached before the stock changed.
		dwfEntityFacade.clearSessionCache("EstoqueEndereco");
		
		// Set as soon as any child item exists, even if every item was skipped above. Status
		// updates depend only on this flag, not on whether stock actually moved.
		if(temTarefaAgrupada) {
			Collection<PersistentLocalEntity> separacoesEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Separacao","this.NUSEPMAE = ?",new Object[]{nuSeparacaoMae}));
			// The scalar subquery must yield at most one row, so NUSEPARACAO has to identify a
			// single separation.
			Collection<PersistentLocalEntity> itemTarefasMaeEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa"," this.NUTAREFA = "
					+ "(SELECT NUTAREFA FROM TGWSEP WHERE NUSEPARACAO = ? ) ",new Object[]{nuSeparacaoMae}));
			
			// Without child separations, the mother task items are marked 'F'. Otherwise they are
			// marked 'C', and each child separation and its task are closed below.
			if(separacoesEntity.isEmpty()){
				for (PersistentLocalEntity itemTarefaMaeEntity : itemTarefasMaeEntity) {
					DynamicVO itemTarefaVO = (DynamicVO) itemTarefaMaeEntity.getValueObject();
					itemTarefaVO.setProperty("SITUACAO", "F");

					itemTarefaMaeEntity.setValueObject((EntityVO) itemTarefaVO);

				}
			}else{
				for (PersistentLocalEntity itemTarefaMaeEntity : itemTarefasMaeEntity) {
					DynamicVO itemTarefaVO = (DynamicVO) itemTarefaMaeEntity.getValueObject();
					itemTarefaVO.setProperty("SITUACAO", "C");

					itemTarefaMaeEntity.setValueObject((EntityVO) itemTarefaVO);
				}

				for (PersistentLocalEntity separacaoEntity : separacoesEntity) {
					DynamicVO separacaoVO = (DynamicVO) separacaoEntity.getValueObject();
					// A separation already at situation 8 keeps it. Every other separation is set
					// to 2.
					if(separacaoVO.asBigDecimal("SITUACAO").compareTo(BigDecimal.valueOf(8)) != 0){
						separacaoVO.setProperty("SITUACAO", BigDecimal.valueOf(2));
						separacaoEntity.setValueObject((EntityVO) separacaoVO);
					}
					PersistentLocalEntity tarefaEntity = dwfEntityFacade.findEntityByPrimaryKey("Tarefa", new Object[]{separacaoVO.asBigDecimal("NUTAREFA")});
					DynamicVO tarefaVO = (DynamicVO) tarefaEntity.getValueObject();
					tarefaVO.setProperty("SITUACAO", "F");		
					tarefaEntity.setValueObject((EntityVO) tarefaVO);
					
					Collection<PersistentLocalEntity> itensTarefaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa"," this.NUTAREFA = ? ",new Object[]{separacaoVO.asBigDecimal("NUTAREFA")}));
					for (PersistentLocalEntity itemTarEntity : itensTarefaEntity) {
						DynamicVO itemTarefaVO = (DynamicVO) itemTarEntity.getValueObject();
						itemTarefaVO.setProperty("SITUACAO", "F");
						// Each child item is closed as executed by the current user, with start
						// and end both stamped with the current time.
						itemTarefaVO.setProperty("CODUSUEXEC", AuthenticationInfo.getCurrent().getUserID());
						itemTarefaVO.setProperty("DHINICIALEXEC", TimeUtils.getNow());
						itemTarefaVO.setProperty("DHFINALEXEC", TimeUtils.getNow());
						itemTarefaVO.setProperty("FASETAREFA", BigDecimal.valueOf(2));
						itemTarEntity.setValueObject((EntityVO) itemTarefaVO);
					}
				}
			}
		}
	}

	
	/**
	 * Atualiza a quantidade do palete no estoque por endereco informado.
	 */
	public static boolean atualizarQtdEstoquePalete(JdbcWrapper jdbc, EstoqueEnderecoVO estoqueVO, BigDecimal idPalete, BigDecimal qtd) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		ResultSet rset = null;

		//@formatter:off
		query.appendSql("UPDATE TGWEPL SET QTD = :QTDNOVA ");
		query.appendSql("WHERE IDPALETE = :IDPALETE");
		query.appendSql("  AND CODEND = :CODEND");
		query.appendSql("  AND CODEMP = :CODEMP");
		query.appendSql("  AND CODLOCAL = :CODLOCAL");
		query.appendSql("  AND CODPARC = :CODPARC");
		query.appendSql("  AND CODPROD = :CODPROD");
		// Every key column is compared with '='. A null CONTROLE, CODPARC or other key value in
		// estoqueVO matches no row under SQL null rules, and nothing is updated.
		query.appendSql("  AND CONTROLE = :CONTROLE");
		query.appendSql("  AND CODVOL = :CODVOL");
		
		query.setNamedParameter("IDPALETE", idPalete);
		query.setNamedParameter("CODEND", estoqueVO.asBigDecimal("CODEND"));
		query.setNamedParameter("CODEMP", estoqueVO.asBigDecimal("CODEMP"));
		query.setNamedParameter("CODLOCAL", estoqueVO.asBigDecimal("CODLOCAL"));
		query.setNamedParameter("CODPARC", estoqueVO.asBigDecimal("CODPARC"));
		query.setNamedParameter("CODPROD", estoqueVO.asBigDecimal("CODPROD"));
		query.setNamedParameter("CONTROLE", estoqueVO.asString("CONTROLE"));
		query.setNamedParameter("CODVOL", estoqueVO.asString("CODVOL"));
		query.setNamedParameter("QTDNOVA", qtd);
		//@formatter:on

		try {
			return query.executeUpdate();
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(query);
		}

	}
}
