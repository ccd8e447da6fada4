package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.wms.IChaveEstoqueMGE;
import br.com.meldaria.modelcore.helper.wms.IEstoqueEnderecoPK;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WmsHelper implements IWmsHelper {

	private static ThreadLocal<CacheCenter> tlCacheCenter = new ThreadLocal<CacheCenter>();
	private static EntityFacade dwfEntityFacade;

	public static class UnidadeAlternativaInfo {
		String codVol;
		BigDecimal qtd;
		String divideMultiplica;

		public String getCodVol() {
			return codVol;
		}

		public String getDivideMultiplica() {
			return divideMultiplica;
		}

		public BigDecimal getQtd() {
			return qtd;
		}

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		public void setDivideMultiplica(String divideMultiplica) {
			this.divideMultiplica = divideMultiplica;
		}

		public void setQtd(BigDecimal qtd) {
			this.qtd = qtd;
		}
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
		NativeSql sqlUpd, sqlIns, sqlConsEst, sqlZeraEstoque;
		BigDecimal entPend, saiPend;
		BigDecimal entPendVolPad, saiPendVolPad;
		BigDecimal estoque, estVolPad;
		BigDecimal idPalete;
		Timestamp dtRec, dtVal;
		boolean alterouDtRec, alterouDtVal, limitaZero;

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}

		/**
		 * A null receipt date is ignored and does not mark the date as changed.
		 */
		public void setDtRec(Timestamp dtRec) {
			if (dtRec != null) {
				this.dtRec = dtRec;
				alterouDtRec = true;
			}
		}

		/**
		 * Unlike setDtRec, a null here still marks the date as changed, so the next update writes
		 * null. The flags are never cleared in this class, so they persist for later updates on
		 * the same instance.
		 */
		public void setDtVal(Timestamp dtVal) {
			this.dtVal = dtVal;
			alterouDtVal = true;
		}

		public void setEntPend(BigDecimal qtde) {
			entPend = qtde;
		}

		public void setEntPendVolPad(BigDecimal qtde) {
			entPendVolPad = qtde;
		}

		public void setEstoque(BigDecimal qtde) {
			estoque = qtde;
		}

		public void setEstVolPad(BigDecimal qtde) {
			estVolPad = qtde;
		}

		public void setIdPalete(BigDecimal idPalete) {
			this.idPalete = idPalete;
		}

		public void setLimitaZero(boolean limitaZero) {
			this.limitaZero = limitaZero;
		}

		public void setPK(BigDecimal codEmp, BigDecimal codLocal, String controle, BigDecimal codEnd, BigDecimal codProd, String codVol, BigDecimal codParc) {

			this.codEmp = codEmp;
			this.codLocal = codLocal;
			this.controle = controle;
			this.codEnd = codEnd;
			this.codProd = codProd;
			this.codParc = codParc;
			this.codVol = codVol;
		}

		public void setPK(EstoqueEnderecoPK pk) {
			setPK((IEstoqueEnderecoPK) pk);
		}

		public void setPK(IEstoqueEnderecoPK pk) {
			codEmp = pk.getCodEmp();
			codLocal = pk.getCodLocal();
			controle = pk.getControle();
			codEnd = pk.getCodEnd();
			codProd = pk.getCodProd();
			codParc = pk.getCodParc();
			codVol = pk.getCodVol();
		}

		public void setSaiPend(BigDecimal qtde) {
			saiPend = qtde;
		}

		public void setSaiPendVolPad(BigDecimal qtde) {
			saiPendVolPad = qtde;
		}

		public void subtrairEstoque() throws Exception {
			updateEstoque(-1);
		}

		/**
		 * Returns false when no row matches the key, and true only for a positive ESTOQUE.
		 */
		public boolean temEstoque() throws Exception {
			double est;
			boolean result = false;
			inicializaSQLConsEstoque();
			atualizaParamsChave(sqlConsEst);
			ResultSet rset = sqlConsEst.executeQuery();

			if (rset.next()) {
				est = rset.getDouble("ESTOQUE");
				result = ((est > 0));
			}

			rset.close();
			return result;
		}

		/**
		 * Realiza a atualização das qtds no estoque. Facilidades: - qtds podem ser
		 * negativas - se for INSERT, o ESTOQUE sempre será o informado
		 * 
		 * @param sinal se negativo, inverte o sinal de todas as qtds
		 * @throws Exception
		 */
		public void updateEstoque(int sinal) throws Exception {
			double lEntPend, lSaiPend, lEntPendVolPad, lSaiPendVolPad, lEstoque, lEstVolPad;

			// Statements are built once per instance and then reused, so the dialect check and SQL
			// text are fixed after the first call.
			inicializaSQLUpd();
			atualizaParamsChave(sqlUpd);

			// A negative sign flips all six quantities, so subtrairEstoque undoes an earlier
			// update with the same values. Every quantity must be set beforehand, since none of
			// them is null-checked here.
			if (sinal < 0) {
				lEntPend = entPend.negate().doubleValue();
				lSaiPend = saiPend.negate().doubleValue();
				lEntPendVolPad = entPendVolPad.negate().doubleValue();
				lSaiPendVolPad = saiPendVolPad.negate().doubleValue();
				lEstoque = estoque.negate().doubleValue();
				lEstVolPad = estVolPad.negate().doubleValue();
			} else {
				lEntPend = entPend.doubleValue();
				lSaiPend = saiPend.doubleValue();
				lEntPendVolPad = entPendVolPad.doubleValue();
				lSaiPendVolPad = saiPendVolPad.doubleValue();
				lEstoque = estoque.doubleValue();
				lEstVolPad = estVolPad.doubleValue();
			}

			sqlUpd.setNamedParameter("EPEN", lEntPend);
			sqlUpd.setNamedParameter("EPEN_VP", lEntPendVolPad);

			sqlUpd.setNamedParameter("SPEN", lSaiPend);
			sqlUpd.setNamedParameter("SPEN_VP", lSaiPendVolPad);

			sqlUpd.setNamedParameter("EST", lEstoque);
			sqlUpd.setNamedParameter("EST_VP", lEstVolPad);

			sqlUpd.setNamedParameter("IDPALETE", idPalete);
			sqlUpd.setNamedParameter("ALTEROU_DTREC", (alterouDtRec ? "S" : "N"));
			sqlUpd.setNamedParameter("DTREC", dtRec);
			sqlUpd.setNamedParameter("ALTEROU_DTVAL", (alterouDtVal ? "S" : "N"));
			sqlUpd.setNamedParameter("DTVAL", dtVal);
			sqlUpd.setNamedParameter("LIMITAZERO", (limitaZero ? "S" : "N"));

			adicionaProdutoListenerTransacao();
			// The update adds the quantities as deltas to the existing row. For example, ESTOQUE 3
			// with EST -5 gives -2, or 0 when LIMITAZERO is 'S'. Pending columns are never
			// clamped.
			if (!sqlUpd.executeUpdate()) { // Não houve linha(s) afetada(s), logo, o registro pode não existir na
														 // TGWEST

				if (sinal <= 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05111", new Exception("Estoque por endereço não encontrado: Prod:" + codProd + ", Unid: " + codVol + ", End: " + codEnd));
				}

				// On insert the quantities become the absolute row values rather than deltas, and
				// the date flags are ignored.
				inicializaSQLIns();
				atualizaParamsChave(sqlIns);
				sqlIns.setNamedParameter("EPEN", lEntPend);
				sqlIns.setNamedParameter("EPEN_VP", lEntPendVolPad);
				sqlIns.setNamedParameter("SPEN", lSaiPend);
				sqlIns.setNamedParameter("SPEN_VP", lSaiPendVolPad);
				sqlIns.setNamedParameter("EST", lEstoque);
				sqlIns.setNamedParameter("EST_VP", lEstVolPad);
				// -1 means "keep the current pallet" in the update. A new row has no current
				// pallet, so it is stored as null.
				sqlIns.setNamedParameter("IDPALETE", (idPalete != null && idPalete.intValue() == -1 ? null : idPalete));
				sqlIns.setNamedParameter("DTREC", dtRec);
				sqlIns.setNamedParameter("DTVAL", dtVal);

				sqlIns.executeUpdate();
			}
		}

		/**
		 * Only a negative ESTOQUE is reset. ESTOQUEVOLPAD is zeroed together with it, whatever its
		 * own value.
		 */
		public void zeraSeNegativo() throws Exception {
			inicializaSQLZeraEstoque();
			atualizaParamsChave(sqlZeraEstoque);
			adicionaProdutoListenerTransacao();
			sqlZeraEstoque.executeUpdate();
		}

		// Registra o produto atualizado por endereço no cache da transação, quando a validação de pendências está ativa
		private void adicionaProdutoListenerTransacao() throws Exception {
			// When the parameter is on, the thread must already hold the map from
			// MgeWmsSPListener, otherwise any update fails. Entries are appended to a list, so
			// repeated updates of the same product add repeated entries.
			boolean validarEntradasSaidasPendentes = ((Boolean) MGECoreParameter.getParameter("wms.validar.entradas.saidas.pendentes")).booleanValue();

			if (validarEntradasSaidasPendentes) {
				Map<BigDecimal, Collection<Map<String, Object>>> produtosAtualizadosPorEndereco = MgeWmsSPListener.produtosAtualizadosPorEndereco.get();

				if (produtosAtualizadosPorEndereco == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05112", new Exception("Erro interno: cache de produtos atualizados não encontrado."));
				}

				if (!produtosAtualizadosPorEndereco.containsKey(codEnd)) {
					produtosAtualizadosPorEndereco.put(codEnd, new ArrayList<Map<String, Object>>());
				}

				Map<String, Object> produto = new HashMap<String, Object>();
				produto.put("CODPROD", codProd);
				produto.put("CODVOL", codVol);
				produto.put("CONTROLE", ComercialUtils.trimControleEstoque(controle));
				produto.put("CODPARC", codParc);

				produtosAtualizadosPorEndereco.get(codEnd).add(produto);
			}
		}

		/**
		 * The row key has seven columns, and every statement here binds all of them through
		 * atualizaParamsChave. In SQL a null parameter never satisfies "=", so a null key part
		 * matches no row.
		 */
		private void adicionaWhere(NativeSql sql) {
			sql.appendSql(" WHERE");
			sql.appendSql(" CODEMP = :CODEMP");
			sql.appendSql(" AND CODLOCAL = :CODLOCAL");
			sql.appendSql(" AND CODEND = :CODEND");
			sql.appendSql(" AND CODPROD = :CODPROD");
			sql.appendSql(" AND CONTROLE = :CONTROLE");
			sql.appendSql(" AND CODVOL = :CODVOL");
			sql.appendSql(" AND CODPARC = :CODPARC");
		}

		private void atualizaParamsChave(NativeSql sql) {
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODLOCAL", codLocal);
			sql.setNamedParameter("CODEND", codEnd);
			sql.setNamedParameter("CODPROD", codProd);
			sql.setNamedParameter("CONTROLE", controle);
			sql.setNamedParameter("CODVOL", codVol);
			sql.setNamedParameter("CODPARC", codParc);
		}

		private void inicializaSQLConsEstoque() {
			if (sqlConsEst == null) {
				sqlConsEst = new NativeSql(jdbc);
				sqlConsEst.appendSql(" SELECT ESTOQUE,ESTOQUEVOLPAD,ENTRADASPEND,ENTRPENDVOLPAD,SAIDASPEND,SAIDPENDVOLPAD,IDPALETE,DTREC,DTVAL,CODPARC FROM TGWEST ");
				adicionaWhere(sqlConsEst);
				sqlConsEst.setReuseStatements(true);
			}
		}

		private void inicializaSQLIns() {
			if (sqlIns == null) {
				sqlIns = new NativeSql(jdbc);
				sqlIns.appendSql(" INSERT INTO TGWEST (CODEMP,CODLOCAL,CODEND,CODPROD,CONTROLE,CODVOL,CODPARC,ENTRADASPEND,SAIDASPEND,ENTRPENDVOLPAD,SAIDPENDVOLPAD,ESTOQUE,ESTOQUEVOLPAD,IDPALETE,DTREC,DTVAL)");
				sqlIns.appendSql(" VALUES(:CODEMP,:CODLOCAL,:CODEND,:CODPROD,:CONTROLE,:CODVOL,:CODPARC,:EPEN,:SPEN,:EPEN_VP,:SPEN_VP,:EST,:EST_VP,:IDPALETE,:DTREC,:DTVAL)");
				sqlIns.setReuseStatements(true);
			}
		}

		private void inicializaSQLUpd() throws Exception {
			if (sqlUpd == null) {
				sqlUpd = new NativeSql(jdbc);

				if(jdbc.getDialect() == 1) { // SQL Server

					sqlUpd.appendSql(" DECLARE @SAIDASPEND_FLOAT float, @SAIDPENDVOLPAD_FLOAT float ");
					sqlUpd.appendSql(" SET @SAIDASPEND_FLOAT = :SPEN ");
					sqlUpd.appendSql(" SET @SAIDPENDVOLPAD_FLOAT = :SPEN_VP ");
					sqlUpd.appendSql(" UPDATE TGWEST SET");
					// Each sum is cast to NUMERIC(20,9) before it is compared and stored, so a
					// double residue below nine decimals is written as exactly 0.
					sqlUpd.appendSql(" ENTRADASPEND = CASE WHEN CAST((ENTRADASPEND + :EPEN) AS NUMERIC(20,9)) = 0 THEN 0 ELSE CAST((ENTRADASPEND + :EPEN) AS NUMERIC(20,9)) END,");
					sqlUpd.appendSql(" SAIDASPEND = CASE WHEN CAST((SAIDASPEND + (CONVERT(NUMERIC(20,9), @SAIDASPEND_FLOAT))) AS NUMERIC(20,9)) = 0 THEN 0 ELSE CAST((SAIDASPEND + (CONVERT(NUMERIC(20,9), @SAIDASPEND_FLOAT))) AS NUMERIC(20,9)) END,");
					sqlUpd.appendSql(" ENTRPENDVOLPAD = CASE WHEN CAST((ENTRPENDVOLPAD + :EPEN_VP) AS NUMERIC(20,9)) = 0 THEN 0 ELSE CAST((ENTRPENDVOLPAD + :EPEN_VP) AS NUMERIC(20,9)) END,");
					sqlUpd.appendSql(" SAIDPENDVOLPAD = CASE WHEN CAST((SAIDPENDVOLPAD + (CONVERT(NUMERIC(20,9), @SAIDPENDVOLPAD_FLOAT))) AS NUMERIC(20,9)) = 0 THEN 0 ELSE CAST((SAIDPENDVOLPAD + (CONVERT(NUMERIC(20,9), @SAIDPENDVOLPAD_FLOAT))) AS NUMERIC(20,9)) END,");
					sqlUpd.appendSql(" ESTOQUE = (CASE WHEN CAST((ESTOQUE + :EST) AS NUMERIC(20,9)) >= 0 OR :LIMITAZERO = 'N' THEN CAST((ESTOQUE + :EST) AS NUMERIC(20,9)) ELSE 0 END),");
					sqlUpd.appendSql(" ESTOQUEVOLPAD = (CASE WHEN CAST((ESTOQUEVOLPAD + :EST_VP) AS NUMERIC(20,9)) >= 0 OR :LIMITAZERO = 'N' THEN CAST((ESTOQUEVOLPAD + :EST_VP) AS NUMERIC(20,9)) ELSE 0 END),");

				} else {

					sqlUpd.appendSql(" UPDATE TGWEST SET");
					sqlUpd.appendSql(" ENTRADASPEND = ENTRADASPEND + :EPEN,");
					sqlUpd.appendSql(" SAIDASPEND = SAIDASPEND + :SPEN,");
					sqlUpd.appendSql(" ENTRPENDVOLPAD = ENTRPENDVOLPAD + :EPEN_VP,");
					sqlUpd.appendSql(" SAIDPENDVOLPAD = SAIDPENDVOLPAD + :SPEN_VP,");
					sqlUpd.appendSql(" ESTOQUE = (CASE WHEN ESTOQUE + :EST >= 0 OR :LIMITAZERO = 'N' THEN ESTOQUE + :EST ELSE 0 END),");
					sqlUpd.appendSql(" ESTOQUEVOLPAD = (CASE WHEN ESTOQUEVOLPAD + :EST_VP >= 0 OR :LIMITAZERO = 'N' THEN ESTOQUEVOLPAD + :EST_VP ELSE 0 END),");
				}

				// An IDPALETE of -1 leaves the column unchanged; any other value, including null,
				// overwrites it.
				sqlUpd.appendSql(" IDPALETE = (CASE WHEN :IDPALETE = -1 THEN IDPALETE ELSE :IDPALETE END),");
				// Dates are cast to DATE and only written when their flag is 'S'.
				sqlUpd.appendSql(" DTREC = (CASE WHEN :ALTEROU_DTREC = 'S' THEN CAST(:DTREC AS DATE) ELSE DTREC END),");
				sqlUpd.appendSql(" DTVAL = (CASE WHEN :ALTEROU_DTVAL = 'S' THEN CAST(:DTVAL AS DATE) ELSE DTVAL END)");
				adicionaWhere(sqlUpd);
				sqlUpd.setReuseStatements(true);
			}
		}

		private void inicializaSQLZeraEstoque() {
			if (sqlZeraEstoque == null) {
				sqlZeraEstoque = new NativeSql(jdbc);
				sqlZeraEstoque.appendSql(" UPDATE TGWEST SET ESTOQUE = 0, ESTOQUEVOLPAD = 0 ");
				adicionaWhere(sqlZeraEstoque);
				sqlZeraEstoque.appendSql(" AND ESTOQUE < 0");
				sqlZeraEstoque.setReuseStatements(true);
			}
		}
	}

	/**
	 * Per-thread holder of lookup caches, the JDBC wrapper and a single stock updater, registered
	 * through tlCacheCenter.
	 */
	public static class CacheCenter {
		private Map<String, CodProdCodVolPair> cachePorCodbarras;
		private Map<BigDecimal, Map<String, UnidadeAlternativaInfo>> cacheUnidadesAlternativas;
		private EntityFacade dwfEntityFacade;
		private JdbcWrapper jdbc;
		private Map<String, NativeSql> cacheSql;
		private AtualizadorEstoque atualizadorEst;
		private Map<BigDecimal, BigDecimal> acumuladorQuantidadePorProduto;

		private CacheCenter(EntityFacade dwfEntityFacade) {
			this.dwfEntityFacade = dwfEntityFacade;
			this.cachePorCodbarras = new HashMap<String, CodProdCodVolPair>();
			this.cacheUnidadesAlternativas = new HashMap<BigDecimal, Map<String, UnidadeAlternativaInfo>>();
			this.cacheSql = new HashMap<String, NativeSql>();
			this.acumuladorQuantidadePorProduto = new HashMap<BigDecimal, BigDecimal>();
		}

		/**
		 * Returns null when registryInstance has not run on this thread.
		 */
		public static CacheCenter getInstance() {
			return tlCacheCenter.get();
		}

		public static JdbcWrapper getJdbc() {
			return (tlCacheCenter.get() != null ? tlCacheCenter.get().jdbc : null);
		}

		/**
		 * An existing instance is kept, so a second call with another facade has no effect.
		 */
		public static void registryInstance(EntityFacade dwfEntityFacade) {
			if (tlCacheCenter.get() == null) {
				tlCacheCenter.set(new CacheCenter(dwfEntityFacade));
			}
		}

		/**
		 * Drops only the JDBC wrapper and the updater that holds it. The barcode, unit, SQL and
		 * quantity caches survive.
		 */
		public static void reset() {
			if (tlCacheCenter.get() != null) {
				CacheCenter cc = tlCacheCenter.get();
				cc.jdbc = null;
				cc.atualizadorEst = null;
			}
		}

		public static void unregistry() {
			try {
				CacheCenter cc = tlCacheCenter.get();
				// The thread-local is removed before resources are released, so the thread is
				// cleared even if the release throws.
				tlCacheCenter.remove();
				if (cc != null && cc.atualizadorEst != null) {
					cc.atualizadorEst.releaseResources();
				}
			} catch (Exception e) {
				// Como esse método não propaga exception, a exception lançada ao liberar
				// recursos é transformada numa IllegalStateException.
				IllegalStateException error = SKError.registry(TSLevel.ERROR, "CORE_E05113", new IllegalStateException());
				error.initCause(e);
				throw error;
			}
		}

		/**
		 * A null lookup result is stored but reads back as a miss, so unknown barcodes are queried
		 * again on every call.
		 */
		public CodProdCodVolPair buscaPorCodBarras(String codBarras) throws Exception {
			CodProdCodVolPair result = cachePorCodbarras.get(codBarras);

			if (result != null) {
				return result;
			} else {
				result = buscaCodProdPorCodBarras(codBarras, dwfEntityFacade);
				cachePorCodbarras.put(codBarras, result);
				return result;
			}
		}

		/**
		 * putJdbcOnCache must run first. The updater keeps the wrapper it was built with until
		 * reset clears it.
		 */
		public AtualizadorEstoque getAtualizadorEstoque() throws Exception {
			if (atualizadorEst == null) {
				if (jdbc == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05114", new Exception("Erro interno: Não existe instancia JDBC para CacheCenter."));
				}

				atualizadorEst = new AtualizadorEstoque(jdbc);
			}

			return atualizadorEst;
		}

		public EntityFacade getEntityFacade() {
			return this.dwfEntityFacade;
		}

		public NativeSql getSQLFromCache(String name) {
			return cacheSql.get(name);
		}

		public Map<String, UnidadeAlternativaInfo> getUnidadesProduto(BigDecimal codProd) {
			return cacheUnidadesAlternativas.get(codProd);
		}

		public void putJdbcOnCache(JdbcWrapper jdbc) {
			this.jdbc = jdbc;
		}

		public void putSQLOnCache(String name, NativeSql sql) {
			cacheSql.put(name, sql);
		}

		public void putUnidadesProduto(BigDecimal codProd, Map<String, UnidadeAlternativaInfo> uas) {
			cacheUnidadesAlternativas.put(codProd, uas);
		}

		public void putQuantidadePorProduto(BigDecimal prod, BigDecimal qtd) {
			acumuladorQuantidadePorProduto.put(prod, qtd);
		}

		public BigDecimal getQuantidadePorProduto(BigDecimal prod) {
			return acumuladorQuantidadePorProduto.get(prod);
		}
	}

	public static class ChaveEstoqueMGE implements IChaveEstoqueMGE {
		private BigDecimal codEmp;
		private BigDecimal codProd;
		private BigDecimal codLocal;
		private String controle;
		private BigDecimal codParc;

		public ChaveEstoqueMGE(BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String controle, BigDecimal codParc) {
			this.codEmp = codEmp;
			this.codProd = codProd;
			this.codLocal = codLocal;
			this.controle = controle;
			this.codParc = codParc;
		}

		/**
		 * codParc takes no part in equality, a null codLocal counts as 0 and controle is compared
		 * after trimming.
		 */
		public boolean equals(Object other) {
			ChaveEstoqueMGE o = (ChaveEstoqueMGE) other;
			return (this.codEmp.intValue() == o.codEmp.intValue() && this.codProd.longValue() == o.codProd.longValue() && BigDecimalUtil.getValueOrZero(this.codLocal).intValue() == BigDecimalUtil.getValueOrZero(o.codLocal).intValue() && ComercialUtils.trimControleEstoque(this.controle).equals(ComercialUtils.trimControleEstoque(o.controle)));
		}

		public int hashCode() {
			return (this.codEmp.toString() + this.codProd.toString() + (BigDecimalUtil.getValueOrZero(this.codLocal)).toString() + ComercialUtils.trimControleEstoque(this.controle).toString())
					.hashCode();
		}
		
		public BigDecimal getCodProd() {
			return codProd;
		}

		public String getControle() {
			return controle;
		}
		
		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodLocal() {
			return codLocal;
		}
		
		public BigDecimal getCodParc() {
			return codParc;
		}
	}
}
