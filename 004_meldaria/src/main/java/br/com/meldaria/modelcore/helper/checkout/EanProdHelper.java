/*
 * Rebuilds and maintains the per-product barcode rows of TFXEAN, one row at a time through
 * atualizaEAN or in bulk through the loadTFXEAN entry points. A bulk load takes a product list
 * from groups, brands or the full tax-calculation list and clears each product's rows. It then
 * inserts codes built from four sources in turn: the product reference in TGFPRO, active TGFVOA
 * volumes, TGFBAR codes and TGFEST stock rows, each tagged with its own ORIGEMEAN value. All SQL
 * statements live in static fields that initQuerys must fill before any insert, update or source
 * query runs, and loadTFXEANByProdutos releases them when it ends. The TGFBAR path also passes
 * volume factors through static fields, which getInformacaoVoa writes and getEanTGFBAR reads right
 * after.
 */
package br.com.meldaria.modelcore.helper.checkout;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.util.CheckoutUtil;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EanProdHelper {

	/**
	 * Conversion factors from the last getInformacaoVoa lookup for a TGFBAR code. They are reset
	 * to 1, 1 and M before each lookup, so a volume with no active TGFVOA row gets a
	 * multiply-by-one conversion.
	 */
	private static BigDecimal barQuantidade = BigDecimal.ONE;
	private static BigDecimal barMultipVlr = BigDecimal.ONE;
	private static String barDivMult = "M";
	
	/**
	 * The statements below stay null until initQuerys runs. Every initQuerys call rebuilds them,
	 * and loadTFXEANByProdutos releases them when it ends.
	 */
	private static NativeSql queTGFPRO = null;
	private static final String sqlTGFPRO = 				
						"SELECT CODPROD, nullValue(REFERENCIA, '') AS REFERENCIA, CODVOL " +
						"FROM TGFPRO WHERE CODPROD = :P_CODPROD";
	
		
	private static NativeSql queInsertTFXEAN = null;
	private static final String insertTFXEAN =
						"INSERT INTO TFXEAN " +
						"\t(CODBARRA, CODVOL, CODPROD, VOLUMEPRINCIPAL, DIVIDEMULTIPLICA, QUANTIDADE, UNIDTRIB, ORIGEMEAN, CONTROLE, CODLOCAL, MULTIPVLR,  ATUNUVERSAO) " +
						"VALUES (:EAN, :VOLUME, :CODPROD, :VOLUMEPRINCIPAL, :DIVIDEMULTIPLICA, :QUANTIDADE, :UNIDTRIB, :ORIGEMEAN, :CONTROLE, :CODLOCAL, :MULTIPVLR,  :ATUNUVERSAO) "
						;
	private static NativeSql queUpdateTFXEAN = null;
	/**
	 * Matches by ID and, unlike the insert, leaves VOLUMEPRINCIPAL and DIVIDEMULTIPLICA unchanged.
	 */
	private static final String updateTFXEAN =
						" UPDATE TFXEAN " +
						"\tSET CODBARRA = :EAN, CODVOL = :VOLUME, CODPROD = :CODPROD, UNIDTRIB = :UNIDTRIB, ORIGEMEAN = :ORIGEMEAN, " + 
						" CONTROLE = :CONTROLE, CODLOCAL = :CODLOCAL, MULTIPVLR = :MULTIPVLR, ATUNUVERSAO = :ATUNUVERSAO, QUANTIDADE = :QUANTIDADE " + 
						"WHERE ID = :ID ";
	
	
	private static NativeSql queTGFVOA = null;
	private static final String sqlTGFVOA =
					" SELECT CODPROD, nullValue(CODBARRA, '') AS CODBARRA , CODVOL, DIVIDEMULTIPLICA, QUANTIDADE, nullValue(UNIDTRIB, 'N') AS UNIDTRIB, MULTIPVLR " +
					"FROM TGFVOA WHERE CODPROD = :P_CODPROD AND ATIVO = :P_ATIVO ";
	/**
	 * Looks up the conversion of one product volume; getInformacaoVoa reads only the first row
	 * returned.
	 */
	private static NativeSql queTGFVOAInfo = null;
	private static final String sqlTGFVOAInfo =
					" SELECT DIVIDEMULTIPLICA, QUANTIDADE, MULTIPVLR " +
					"FROM TGFVOA WHERE CODPROD = :P_CODPROD AND CODVOL = :P_CODVOL AND ATIVO = :P_ATIVO ";


	private static NativeSql queTGFBAR = null;
	private static final String sqlTGFBAR =
					" SELECT CODPROD, nullValue(CODBARRA, '') AS CODBARRA, CODVOL " +
					"FROM TGFBAR WHERE CODPROD = :P_CODPROD ";

	
	private static NativeSql queTGFEST = null;
	/**
	 * Each stock row with a code becomes its own TFXEAN row, carrying its local and control
	 * values.
	 */
	private static final String sqlTGFEST =
					"SELECT CODPROD, nullValue(CODBARRA, '') AS CODBARRA, CODLOCAL, nullValue(CONTROLE, '') AS CONTROLE " +
					"FROM TGFEST WHERE CODPROD = :P_CODPROD";
	
	/**
	 * Mutable carrier for one TFXEAN row. The boolean flags are written as S or N, and origem
	 * holds the ORIGEMEAN code: 2 for TGFVOA, 3 for TGFBAR and 4 for TGFEST.
	 */
	public static class EanProd{		
		private String codBarra, codVol, controle, divideMultiplica;
		private boolean volumePrincipal, unidTrib;
		private BigDecimal codProd, quantidade, origem, codLocal, multipVlr;
		
		public String getCodBarra() { return codBarra; }
		public String getCodVol() { return codVol; }
		public String getDivideMultiplica() { return divideMultiplica; }
		public String getControle() { return controle; }
		public boolean isVolumePrincipal() { return volumePrincipal; }
		public boolean isUnidTrib() { return unidTrib; }
		public BigDecimal getCodProd() { return codProd; }
		public BigDecimal getQuantidade() { return quantidade; }
		public BigDecimal getOrigem() { return origem; }
		public BigDecimal getCodLocal() { return codLocal; }
		public void setCodBarra(String codBarra) { this.codBarra = codBarra; }
		public void setCodVol(String codVol) { this.codVol = codVol; }
		public void setDivideMultiplica(String divideMultiplica) { this.divideMultiplica = divideMultiplica; }
		public void setControle(String controle) { this.controle = controle; }
		public void setVolumePrincipal(boolean volumePrincipal) {
			this.volumePrincipal = volumePrincipal;
		}
		public void setUnidTrib(boolean unidTrib) { this.unidTrib = unidTrib; }
		public void setCodProd(BigDecimal codProd) { this.codProd = codProd; }
		public void setQuantidade(BigDecimal quantidade) { this.quantidade = quantidade; }
		public void setOrigem(BigDecimal origem) { this.origem = origem; }
		public void setCodLocal(BigDecimal codLocal) { this.codLocal = codLocal; }
		public BigDecimal getMultipVlr() {return multipVlr;}
		public void setMultipVlr(BigDecimal multipVlr) {this.multipVlr = multipVlr;}
		
	}
	
	/**
	 * Defaults to validation, so an existing code is rewritten only when its barcode or volume
	 * changed.
	 */
	public static void atualizaEAN(EanProd ean, EanProd old_ean, JdbcWrapper jdbc) throws Exception {
		boolean validaCodBarra = true;
		atualizaEAN(ean, old_ean, jdbc, validaCodBarra);
	}
	
	/**
	 * Does nothing when ean is null or has an empty code, and inserts at once when there is no
	 * old_ean. With validaCodBarra set, the row is touched only if the barcode or volume differs
	 * from old_ean, and ean.getCodVol() must then be non-null. For example, the same code with the
	 * volume going from UN to CX triggers an update, while an identical code and volume are
	 * skipped. Without validation, internoAtualizaEAN always runs.
	 */
	public static void atualizaEAN(EanProd ean, EanProd old_ean, JdbcWrapper jdbc, boolean validaCodBarra) throws Exception {
				
		// Single-row changes execute each insert at once instead of queuing it in a batch.
		boolean procLote = false;
		// Rebuilds the static statements so insertEAN and updateEAN have prepared queries on this
		// connection.
		initQuerys(jdbc); 
		
		if(ean != null && !CheckoutUtil.isEmptyString( ean.getCodBarra() ) ){

			if( old_ean == null ){
				
				insertEAN(ean, jdbc, procLote);
				return; 
				
			}
			
			if( validaCodBarra ){ 
							
				if(! CheckoutUtil.isEmptyString( ean.getCodBarra() ) && 
				   (! ean.getCodBarra().equals(old_ean.getCodBarra()) ||
					 ! ean.getCodVol().equals(old_ean.getCodVol())	 ) ) {
					
					internoAtualizaEAN(ean, old_ean, jdbc);
				}
			
			} else{
				
				internoAtualizaEAN(ean, old_ean, jdbc);
				
			}
			
		}
	}
	
	/**
	 * Finds the stored row by barcode plus the new volume-principal flag given as S or N. The
	 * search uses old_ean's code when it is present and the new trimmed code otherwise. It then
	 * updates that row by ID, or inserts a new one when none matches.
	 */
	private static void internoAtualizaEAN(EanProd ean, EanProd old_ean, JdbcWrapper jdbc) throws Exception{
		boolean procLote = false;			
		initQuerys( jdbc);if(ean != null && !CheckoutUtil.isEmptyString( ean.getCodBarra() ) ){
		if( old_ean == null ){
	
			insertEAN(ean, jdbc,procLote);
			
		}else{
			String codBarra = ean.getCodBarra().trim();
			if( old_ean.getCodBarra() != null ){
				// The old code is used untrimmed, so it must match the stored value exactly.
				codBarra = old_ean.getCodBarra();
			}			
			DynamicVO eanVO = (DynamicVO) getEanProdDAO().findOne("CODBARRA = ? AND VOLUMEPRINCIPAL = ?", 
						new Object[]{ codBarra, (ean.isVolumePrincipal() ? "S" : "N")});
		
			
			if( eanVO == null ){
				insertEAN(ean, jdbc, procLote);
			}else {
				updateEAN(ean, eanVO.asBigDecimal("ID"), jdbc);
			}
			
			
			
		}
		
		}
	}
	
	/**
	 * Binds every column from ean, trimming the string fields, sets ATUNUVERSAO to S and executes
	 * at once. Any failure is rethrown unchanged.
	 */
	private static void updateEAN(EanProd ean, BigDecimal id, JdbcWrapper jdbc) throws Exception {
		
		try {
			
			queUpdateTFXEAN.setNamedParameter("EAN", ( ean.getCodBarra() != null ? ean.getCodBarra().trim() : null ));
			queUpdateTFXEAN.setNamedParameter("VOLUME", ( ean.getCodVol() != null ? ean.getCodVol().trim() : null ));
			queUpdateTFXEAN.setNamedParameter("CODPROD", ean.getCodProd() );
			queUpdateTFXEAN.setNamedParameter("UNIDTRIB",  ( "" + (ean.isUnidTrib() ? 'S' : 'N')));
			queUpdateTFXEAN.setNamedParameter("ORIGEMEAN", ean.getOrigem());
			queUpdateTFXEAN.setNamedParameter("CONTROLE", ( ean.getControle() != null ? ean.getControle().trim() : null ));
			queUpdateTFXEAN.setNamedParameter("CODLOCAL", ( ean.getCodLocal() != null ? ean.getCodLocal() : null ));
			queUpdateTFXEAN.setNamedParameter("MULTIPVLR", ( ean.getMultipVlr() != null ? ean.getMultipVlr() : null ));
			queUpdateTFXEAN.setNamedParameter("ATUNUVERSAO", "S");
			queUpdateTFXEAN.setNamedParameter("QUANTIDADE", ean.getQuantidade());
			
			queUpdateTFXEAN.setNamedParameter("ID", id);
			
			queUpdateTFXEAN.executeUpdate();
			
		} catch (Exception e) {
			
			throw e;
			
		}
		
	}
	
	/**
	 * A null ean is skipped, so source builders that return null add nothing. divideMultiplica
	 * must be a non-empty string, since only its first character is stored. In batch mode the row
	 * is queued; when the statement has no positive batch size, the IllegalStateException handled
	 * below makes the row execute directly.
	 */
	private static void insertEAN(EanProd ean, JdbcWrapper jdbc,boolean isProcLote) throws Exception {
		if( ean == null) return;
		try {
			
			queInsertTFXEAN.setNamedParameter("EAN", ( ean.getCodBarra() != null ? ean.getCodBarra().trim() : null ));
			queInsertTFXEAN.setNamedParameter("VOLUME", ( ean.getCodVol() != null ? ean.getCodVol().trim() : null ));
			queInsertTFXEAN.setNamedParameter("CODPROD", ean.getCodProd());
			queInsertTFXEAN.setNamedParameter("VOLUMEPRINCIPAL", ("" + (ean.isVolumePrincipal() ? 'S' : 'N' )));
			queInsertTFXEAN.setNamedParameter("DIVIDEMULTIPLICA", ( "" + ean.getDivideMultiplica().charAt(0)));
			queInsertTFXEAN.setNamedParameter("QUANTIDADE", ean.getQuantidade());
			queInsertTFXEAN.setNamedParameter("UNIDTRIB",  ( "" + (ean.isUnidTrib() ? 'S' : 'N')));
			queInsertTFXEAN.setNamedParameter("ORIGEMEAN", ean.getOrigem());
			queInsertTFXEAN.setNamedParameter("CONTROLE", ( ean.getControle() != null ? ean.getControle().trim() : null ));
			queInsertTFXEAN.setNamedParameter("CODLOCAL", ( ean.getCodLocal() != null ? ean.getCodLocal() : null ));
			queInsertTFXEAN.setNamedParameter("MULTIPVLR", ( ean.getMultipVlr() != null ? ean.getMultipVlr() : null ));
			queInsertTFXEAN.setNamedParameter("ATUNUVERSAO", "S");
			
			if(isProcLote)
				queInsertTFXEAN.addBatch();
			else
				queInsertTFXEAN.executeUpdate();
			
		} catch (IllegalStateException e) {
			// Only this batch-size message is recovered here; any other IllegalStateException
			// propagates.
			if (e.getMessage().contains("'batchUpdateSize' <= 0")){
				queInsertTFXEAN.executeUpdate();
			}else
				throw e;
		} catch ( Exception e ) {
			
			throw e;
			
		}
		
	}
	
	/**
	 * Removes rows through the CodBarrasPdv DAO, one ID at a time. An empty code clears every row
	 * of the product; otherwise only rows with that code and product are removed.
	 */
	public static void deleteEAN(BigDecimal codProd, String codBarra) throws Exception {
		Collection<DynamicVO> listEanVO = null;
		
		if(CheckoutUtil.isEmptyString(codBarra)) {
			 listEanVO = getEanProdDAO().find(" CODPROD = ?",  new Object[]{codProd});
		}else {
			 listEanVO = getEanProdDAO().find("CODBARRA = ? AND CODPROD = ?", new Object[]{codBarra, codProd});
		}  
		
		if(listEanVO != null && listEanVO.size() > 0) {
			
			for (DynamicVO ean : listEanVO) {
				getEanProdDAO().delete(ean.asBigDecimal("ID"));
			}
			
		}		
	}
	
	/**
	 * Products found for each group go into one list that is never cleared, so each group's load
	 * also reruns the earlier groups' products. With groups A (products 1, 2) and B (product 3),
	 * the second call processes 1, 2 and 3. Each product's rows are deleted before reinsertion, so
	 * the rerun does not duplicate them.
	 */
	public static void loadTFXEANByGrupoProd(JdbcWrapper jdbc, List<BigDecimal> listGrupos) throws Exception{
		NativeSql queMarcas = null;
		ResultSet rset = null;
		List<BigDecimal> listProdutos = new ArrayList<BigDecimal>();
		
		try {
			queMarcas = new NativeSql(jdbc);			
			queMarcas.appendSql(" SELECT CODPROD FROM TGFPRO WHERE CODGRUPOPROD = :P_GRUPOPROD ");
			// One statement serves all groups, and only the parameter is rebound per group.
			queMarcas.setReuseStatements(true);
			
			for (BigDecimal grupo : listGrupos) {
								
				queMarcas.setNamedParameter("P_GRUPOPROD", grupo);
				
				rset = queMarcas.executeQuery();
				
				while(rset.next()){
					
					BigDecimal codProd = rset.getBigDecimal(1);
					if(codProd != null){
						listProdutos.add(codProd);
					}
					
				}
				
				loadTFXEANByProdutos(jdbc, listProdutos);
				
			}
			
		} catch (Exception e) {
			
			throw e;
			
		}finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queMarcas);
		}
	}
	
	public static void loadTFXEANByMarcas(JdbcWrapper jdbc, List<String> listMarcas) throws Exception {
		
		NativeSql queMarcas = null;
		ResultSet rset = null;
		List<BigDecimal> listProdutos = new ArrayList<BigDecimal>();
		
		try {
			
			queMarcas = new NativeSql(jdbc);			
			// Products with a null MARCA are matched under ProdutoHelper.apelidoSemMarca, so that
			// name selects unbranded products. The requested brand is trimmed before binding, to
			// match the trimmed column.
			queMarcas.appendSql(" SELECT CODPROD FROM TGFPRO WHERE nullValue(TRIM(MARCA), '" + ProdutoHelper.apelidoSemMarca + "') = :P_MARCA ");
			queMarcas.setReuseStatements(true);
			
			for (String marca : listMarcas) {
								
				queMarcas.setNamedParameter("P_MARCA", marca.trim());
				
				rset = queMarcas.executeQuery();
				
				while(rset.next()){
					
					BigDecimal codProd = rset.getBigDecimal(1);
					if(codProd != null){
						listProdutos.add(codProd);
					}
					
				}
				
				// Uses the same cumulative list as loadTFXEANByGrupoProd, so later brands
				// reprocess the earlier brands' products.
				loadTFXEANByProdutos(jdbc, listProdutos);
				
			}
			
		} catch (Exception e) {
			
			throw e;
			
		}finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queMarcas);
		}
	}
	
	/**
	 * Runs initQuerys, then, for each product, deletes its rows and inserts codes from the
	 * reference, TGFVOA, TGFBAR and TGFEST in that order. Where procLote is true, inserts are
	 * batched 1000 at a time and the remainder is flushed after the loop. The finally block
	 * releases every shared statement, so any later insert or update needs another initQuerys
	 * call.
	 */
	public static void loadTFXEANByProdutos(JdbcWrapper jdbc, List<BigDecimal> listProdutos) throws Exception{
		
		boolean procLote = procLote(jdbc);
		try {
			initQuerys( jdbc );
			
			queInsertTFXEAN.setBatchUpdateSize(1000);
			
			try {
				
				for (BigDecimal codProd : listProdutos) {
					
					// Called without a barcode so that, through deleteEAN's empty-code branch, the
					// product's old rows are cleared before reinsertion.
					deleteEAN(codProd, null);
					
					EanProd eanTGFPRO = getEanProdTGFPRO(jdbc, codProd);
					if(eanTGFPRO != null) { 
						
						insertEAN(eanTGFPRO, jdbc,procLote);
						
					}
					
					loadEanFromTGFVOA(jdbc, codProd);
					
					loadEanFromTGFBAR(jdbc, codProd);
					
					loadEanFromTGFEST(jdbc, codProd);
					
				}
				
				// Sends the inserts still queued after the last full batch of 1000.
				queInsertTFXEAN.flushBatchTail();
				
			} catch (Exception e) {
				
				throw e;
				
			}
		
		}finally {
		
			NativeSql.releaseResources(queTGFPRO);
			NativeSql.releaseResources(queInsertTFXEAN);
			NativeSql.releaseResources(queTGFVOA);
			NativeSql.releaseResources(queTGFBAR);
			NativeSql.releaseResources(queUpdateTFXEAN);
			NativeSql.releaseResources(queTGFVOAInfo);
			NativeSql.releaseResources(queTGFEST);
			
		}
	}
	
	/**
	 * Creates a new reusable statement for each static field on the given connection. Every method
	 * that binds parameters on these fields depends on this having run first.
	 */
	private static void initQuerys(JdbcWrapper jdbc) throws Exception  {
		
		try {
			
			queTGFPRO = null;
			queTGFPRO = new NativeSql( jdbc );
			queTGFPRO.appendSql( sqlTGFPRO );
			queTGFPRO.setReuseStatements(true);
			
			queInsertTFXEAN = null;
			queInsertTFXEAN = new NativeSql( jdbc );
			queInsertTFXEAN.appendSql( insertTFXEAN );
			queInsertTFXEAN.setReuseStatements(true);
			
			queTGFVOA = null;
			queTGFVOA = new NativeSql( jdbc );
			queTGFVOA.appendSql( sqlTGFVOA );
			queTGFVOA.setReuseStatements(true);
		
			queTGFVOAInfo = null;
			queTGFVOAInfo = new NativeSql( jdbc );
			queTGFVOAInfo.appendSql( sqlTGFVOAInfo );
			queTGFVOAInfo.setReuseStatements(true);
				
			queTGFBAR = null;
			queTGFBAR = new NativeSql( jdbc );
			queTGFBAR.appendSql( sqlTGFBAR );
			queTGFBAR.setReuseStatements(true);
			
			queUpdateTFXEAN = null;
			queUpdateTFXEAN = new NativeSql( jdbc );
			queUpdateTFXEAN.appendSql( updateTFXEAN );
			queUpdateTFXEAN.setReuseStatements(true);			
			
			queTGFEST = null;
			queTGFEST = new NativeSql( jdbc );
			queTGFEST.appendSql( sqlTGFEST );
			queTGFEST.setReuseStatements(true);
	
		}catch( Exception e ) {
			
			throw e;
			
		}
	}
	
	public static void loadTFXEANFull( JdbcWrapper jdbc ) throws Exception {
		
		// Covers every product returned by ProdutoHelper.getProdutosParaCalcImposto.
		List<BigDecimal> listProdutos = ProdutoHelper.getProdutosParaCalcImposto(jdbc);
		loadTFXEANByProdutos(jdbc, listProdutos);
		
	}
	
	
	/**
	 * Reads REFERENCIA and CODVOL for the product and returns null when the product is missing or
	 * has an empty reference; insertEAN then skips that null. Otherwise ProdutoHelper.getEanProd
	 * builds the entry from the reference and volume.
	 */
	private static EanProd getEanProdTGFPRO(JdbcWrapper jdbc, BigDecimal codProd) throws Exception {
		
		ResultSet rset = null;
		
		String referencia = "";
		String codVol = "";
		
		try {
			
			queTGFPRO.setNamedParameter("P_CODPROD", codProd);
			rset = queTGFPRO.executeQuery();
			
			if(rset.next()) {
				
				referencia = rset.getString(2);
				codVol = rset.getString(3);
				
			}
			
			if( CheckoutUtil.isEmptyString(referencia) ) {
				
				return null;
				
			}
			
			return ProdutoHelper.getEanProd(referencia, codProd, codVol);
			
		} catch (Exception e) {
			
			throw e;
			
		}finally {
			JdbcUtils.closeResultSet(rset);
		}	
	}
	
	private static void loadEanFromTGFVOA(JdbcWrapper jdbc, BigDecimal codProd) throws Exception {
		
		boolean procLote = procLote(jdbc);
		
		ResultSet rset = null;
		
		try {
			
			queTGFVOA.setNamedParameter("P_CODPROD", codProd);
			queTGFVOA.setNamedParameter("P_ATIVO", "S");
			queTGFVOA.setReuseStatements(true);
			
			rset = queTGFVOA.executeQuery();
			
			while(rset.next()) {
				
				String codBarra = rset.getString(2);
				String codVol = rset.getString(3);
				String divMult = rset.getString(4);
				BigDecimal quantidade = rset.getBigDecimal(5);
				// UNIDTRIB counts as true only for S, in either case; a null value counts as
				// false.
				boolean isUnidTrib = ( (rset.getString(6) != null) ? (rset.getString(6).equalsIgnoreCase("S")) : false);
				BigDecimal multipVlr = rset.getBigDecimal(7);
				
				if(!CheckoutUtil.isEmptyString(codBarra)) {
					
					EanProd eanTGFVOA = getEanTGFVOA(codBarra, codProd, codVol, divMult, quantidade, isUnidTrib, multipVlr);
					
					insertEAN(eanTGFVOA, jdbc,procLote);
					
				}
				
			}
			
		} catch (Exception e) {
			
			throw e;
			
		}finally {
			JdbcUtils.closeResultSet(rset);
		}
		
	}
	
	
	/**
	 * For each TGFBAR row with a code, a missing volume is replaced by the product's CODVOL from
	 * TGFPRO before the entry is built.
	 */
	private static void loadEanFromTGFBAR(JdbcWrapper jdbc, BigDecimal codProd) throws Exception {
		
		boolean procLote = procLote(jdbc);
		
		ResultSet rset = null;
		ResultSet rsetBar = null;
		ResultSet rsetPro = null;
		try {
			
			queTGFBAR.setNamedParameter("P_CODPROD", codProd);
			rset = queTGFBAR.executeQuery();
			
			while(rset.next()) {
				
				String codBarra = rset.getString(2);
				String codVol = rset.getString(3);
				
				if(codVol == null) {
					
					queTGFPRO.setNamedParameter("P_CODPROD", codProd);
					rsetPro = queTGFPRO.executeQuery();
					
					if(rsetPro.next()) {
						
						codVol = rsetPro.getString(3);
						
					}
					
				}

				// Looks up with the raw TGFBAR volume. getEanTGFBAR then repeats the lookup with
				// the resolved volume and overwrites these factors, so the stored values come from
				// that second lookup.
				getInformacaoVoa(codProd, rset.getString(3));
				
				if(!CheckoutUtil.isEmptyString(codBarra)) {
					
					EanProd eanTGFBAR = getEanTGFBAR(codBarra, codProd, codVol);
					
					insertEAN(eanTGFBAR, jdbc,procLote);
					
				}
				
			}
			
		} catch (Exception e) {
			
			throw e;
			
		}finally {
			JdbcUtils.closeResultSet(rset);
			JdbcUtils.closeResultSet(rsetBar);
			JdbcUtils.closeResultSet(rsetPro);			
		}
		
	}
	
	/**
	 * Resets the shared factors to 1, 1 and M, then overwrites them from the first active TGFVOA
	 * row for this product and volume. With no such row the defaults stay, so a TGFBAR code on a
	 * volume without conversion is stored as quantity 1, multiply. Needs the queTGFVOAInfo
	 * statement set up by initQuerys.
	 */
	private static void getInformacaoVoa(BigDecimal codProd, String codVol) throws Exception{
	
		ResultSet rsetBar = null;
		barQuantidade = BigDecimal.ONE;
		barMultipVlr = BigDecimal.ONE;
		barDivMult = "M";
		
		try {
			
			queTGFVOAInfo.setNamedParameter("P_CODPROD", codProd);
			queTGFVOAInfo.setNamedParameter("P_CODVOL", codVol);
			queTGFVOAInfo.setNamedParameter("P_ATIVO", "S");
			

			rsetBar = queTGFVOAInfo.executeQuery();
			
			if (rsetBar.next()) {
				barDivMult = rsetBar.getString(1);
				barQuantidade = rsetBar.getBigDecimal(2);
				barMultipVlr = rsetBar.getBigDecimal(3);
			}
			
		} catch ( Exception e){
			throw e;
		}
		
	}
	
	/**
	 * Each TGFEST row with a code becomes a main-volume entry tied to its local and control
	 * values.
	 */
	private static void loadEanFromTGFEST(JdbcWrapper jdbc, BigDecimal codProd) throws Exception {
		
		boolean procLote = procLote(jdbc);
		
		ResultSet rset = null;
		
		try {
				
			queTGFEST.setNamedParameter("P_CODPROD", codProd);
			rset = queTGFEST.executeQuery();
			
			while(rset.next()) {
				
				String codBarra = rset.getString(2);
				BigDecimal codLocal = rset.getBigDecimal(3);
				String controle = rset.getString(4);
				
				if(!CheckoutUtil.isEmptyString(codBarra)) {
					
					EanProd eanTGFEST = getEanTGFEST(jdbc, codBarra, codProd, codLocal, controle); 
				
					insertEAN(eanTGFEST, jdbc,procLote);
					
				}
				
			}
			
		} catch (Exception e) {
			
			throw e;
			
		}finally{
			JdbcUtils.closeResultSet(rset);
		}

	}
	
	/**
	 * Returns null for an empty code. Otherwise it returns an origin-2 entry that is never the
	 * main volume and copies the TGFVOA conversion as read.
	 */
	public static EanProd getEanTGFVOA(String codBarra, BigDecimal codProd, String codVol, String divMult, BigDecimal quantidade, boolean isUnidTrib, BigDecimal multpVlr) {
		
		if( CheckoutUtil.isEmptyString(codBarra) ) {
			
			return null;
			
		}
		
		EanProd ean = new EanProd();
		
		ean.setCodBarra(codBarra);
		ean.setCodLocal(null);  
		ean.setCodProd(codProd);
		ean.setCodVol(codVol);  
		ean.setControle(null);  
		ean.setDivideMultiplica(divMult);	
		ean.setOrigem( BigDecimal.valueOf(2) );
		ean.setQuantidade(quantidade);
		ean.setUnidTrib(isUnidTrib);
		ean.setVolumePrincipal(false);
		ean.setMultipVlr(multpVlr);
		return ean;
		
	}
	
	/**
	 * Returns null for an empty code. Otherwise it returns an origin-3 entry whose division flag,
	 * quantity and value multiplier come from the shared fields filled by getInformacaoVoa. A
	 * lookup failure is only printed, and the entry is still built from whatever the shared fields
	 * hold, normally the 1, 1 and M defaults set before the query.
	 */
	public static EanProd getEanTGFBAR(String codBarra, BigDecimal codProd, String codVol) {
		
		if( CheckoutUtil.isEmptyString(codBarra) ) {
			
			return null;
			
		}
		
		try{
		
			getInformacaoVoa(codProd, codVol);
			
		} catch ( Exception e ) {
			
			e.printStackTrace();
			
		}
		
		EanProd ean = new EanProd();
		
		ean.setCodBarra(codBarra);
		ean.setCodLocal(null);  
		ean.setCodProd(codProd);
		ean.setCodVol(codVol);  
		ean.setControle(null);
		ean.setDivideMultiplica(barDivMult);	
		ean.setOrigem( BigDecimal.valueOf(3) );
		ean.setQuantidade(barQuantidade);
		ean.setUnidTrib(false);
		ean.setVolumePrincipal(false);
		ean.setMultipVlr(barMultipVlr);
		return ean;
		
	}
	
	/**
	 * Returns null for an empty code. Otherwise it returns an origin-4 main-volume, tax-unit entry
	 * with quantity 1, multiply and the volume from ProdutoHelper.getVolume. No value multiplier
	 * is set, so MULTIPVLR is inserted as null.
	 */
	public static EanProd getEanTGFEST( JdbcWrapper jdbc, String codBarra, BigDecimal codProd, BigDecimal codLocal, String controle ) throws Exception{
		
		if( CheckoutUtil.isEmptyString(codBarra) ) {
			
			return null;
			
		}
		
		String volume = ProdutoHelper.getVolume(jdbc, codProd);
		
		EanProd ean = new EanProd();
		
		ean.setCodBarra(codBarra);
		ean.setCodLocal(codLocal);  
		ean.setCodProd(codProd);
		ean.setCodVol(volume);  
		ean.setControle(controle);
		ean.setDivideMultiplica("M");	
		ean.setOrigem( BigDecimal.valueOf(4) );
		ean.setQuantidade(BigDecimal.ONE);
		ean.setUnidTrib(true);
		ean.setVolumePrincipal(true);
		return ean;	
	}
	
	
	/**
	 * Looks the DAO up by the CodBarrasPdv entity name on every call. deleteEAN and
	 * internoAtualizaEAN use it instead of the static statements.
	 */
	private static JapeWrapper getEanProdDAO() {
		return JapeFactory.dao("CodBarrasPdv");
	}
	
	/**
	 * Splits the list into consecutive subList views of chunkSize elements, with a shorter final
	 * chunk for the remainder; chunkSize must be positive. For 5 elements and size 2, the loop
	 * yields [0,2) and [2,4) and leaves guide at 1, so [4,5) is added. For 4 elements the loop
	 * stops at tale 4, and the remaining 2 form the last chunk. An empty list gives no chunks.
	 */
	public static ArrayList<List<BigDecimal>> chunkArrayList(List<BigDecimal> produtos, int chunkSize) {
		
		ArrayList<List<BigDecimal>> chunkList = new ArrayList<>();
		int guide = produtos.size();
		int index = 0;
		
		for (int tale = chunkSize; tale < produtos.size(); tale += chunkSize) {
		
			chunkList.add(produtos.subList(index, tale));					
			guide = guide - chunkSize;
			index += chunkSize;		
			
		}

		if (guide > 0) {
			
			chunkList.add(produtos.subList(index, (index + guide)));			
			
		}
		
		return chunkList;
	}
	
	
	/**
	 * Splits strings the same way as chunkArrayList. The chunks are views backed by the input
	 * list, so changing that list's size invalidates them.
	 */
	public static ArrayList<List<String>> chunkStringList(List<String> produtos, int chunkSize) {
		
		ArrayList<List<String>> chunkList = new ArrayList<>();
		int guide = produtos.size();
		int index = 0;
		
		for (int tale = chunkSize; tale < produtos.size(); tale += chunkSize) {
		
			chunkList.add(produtos.subList(index, tale));					
			guide = guide - chunkSize;
			index += chunkSize;		
			
		}
		
		if (guide > 0){
			
			chunkList.add(produtos.subList(index, (index + guide)));			
			
		}
		
		return chunkList;
		
	}
	
	// Batch inserts are used for every dialect except 1
	private static boolean procLote(JdbcWrapper jdbc) {
		// If reading the dialect fails, the stack trace is printed and inserts fall back to direct
		// execution.
		try {
			if (jdbc.getDialect() != 1)
				return true;
			else
				return false;
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
