package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WmsHelper
{
	public static class AtualizadorEstoque
	{
		BigDecimal codEmp;
		BigDecimal codLocal;
		String controle;
		BigDecimal codEnd;
		BigDecimal codProd;
		String codVol;
		JdbcWrapper jdbc;
		NativeSql sqlUpd, sqlIns,sqlConsEst, sqlZeraEstoque;
		BigDecimal entPend;
		BigDecimal saiPend;
		BigDecimal entPendVolPad;
		BigDecimal saiPendVolPad;

		BigDecimal estoque;   /*Quantidade de estoque*/
		BigDecimal estVolPad; /*Quantidade de estoque convertida na unidade padrão*/

		BigDecimal idPalete;
		Timestamp dtRec;
		Timestamp dtVal;

		boolean alterouDtRec;
		boolean alterouDtVal;
		boolean limitaZero;

	
		public AtualizadorEstoque(JdbcWrapper jdbc)
		{
			this.jdbc = jdbc;
			reset();
		}
		
		public void adicionarEstoque() throws Exception
		{
			updateEstoque(1);
		}

		/**
		 * Copies the row at the current key into vo, reading null quantities as zero. With no row,
		 * the quantities become zero and the dates null, while IDPALETE in vo keeps whatever it
		 * held.
		 */
		public void atualizaVO(DynamicVO vo) throws Exception
		{
			inicializaSQLConsEstoque();
			atualizaParamsChave(sqlConsEst);
			ResultSet rset = sqlConsEst.executeQuery();
			if (rset.next())
			{
				vo.setProperty("ESTOQUE", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ESTOQUE")));
				vo.setProperty("ESTOQUEVOLPAD", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ESTOQUEVOLPAD")));
				vo.setProperty("ENTRADASPEND", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ENTRADASPEND")));
				vo.setProperty("ENTRPENDVOLPAD", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ENTRPENDVOLPAD")));
				vo.setProperty("SAIDASPEND", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SAIDASPEND")));
				vo.setProperty("SAIDPENDVOLPAD", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SAIDPENDVOLPAD")));
				vo.setProperty("IDPALETE", rset.getBigDecimal("IDPALETE"));
				vo.setProperty("DTREC", rset.getTimestamp("DTREC"));
				vo.setProperty("DTVAL", rset.getTimestamp("DTVAL"));
			}
			else
			{
				vo.setProperty("ESTOQUE", BigDecimal.ZERO);
				vo.setProperty("ESTOQUEVOLPAD", BigDecimal.ZERO);
				vo.setProperty("ENTRADASPEND", BigDecimal.ZERO);
				vo.setProperty("ENTRPENDVOLPAD", BigDecimal.ZERO);
				vo.setProperty("SAIDASPEND", BigDecimal.ZERO);
				vo.setProperty("SAIDPENDVOLPAD", BigDecimal.ZERO);
				
				vo.setProperty("DTREC", null);
				vo.setProperty("DTVAL", null);
			}
			rset.close();
		}
		
		public BigDecimal getCodEmp()
		{
			return codEmp;
		}

		public BigDecimal getCodEnd()
		{
			return codEnd;
		}

		public BigDecimal getCodLocal()
		{
			return codLocal;
		}

		public BigDecimal getCodProd()
		{
			return codProd;
		}

		public String getCodVol()
		{
			return codVol;
		}

		public String getControle()
		{
			return controle;
		}
		
		public void releaseResources() throws Exception
		{
			NativeSql.releaseResources(sqlIns);
			NativeSql.releaseResources(sqlUpd);
			NativeSql.releaseResources(sqlConsEst);
			NativeSql.releaseResources(sqlZeraEstoque);
		}
		
		/**
		 * Clears quantities, dates and flags and sets the pallet to the -1 sentinel, but keeps the
		 * key. One instance is reused per thread, so call this between operations, or earlier
		 * quantities and date flags carry into the next update.
		 */
		public void reset()
		{
			entPend = BigDecimal.ZERO;
			saiPend = BigDecimal.ZERO;
			entPendVolPad = BigDecimal.ZERO;
			saiPendVolPad = BigDecimal.ZERO;
			estoque = BigDecimal.ZERO;
			estVolPad = BigDecimal.ZERO;
			idPalete = BigDecimal.valueOf(-1);
			dtRec = null;
			dtVal = null;
			
			alterouDtRec = false;
			alterouDtVal = false;
			limitaZero = false;
		}
		
		public void setCodEmp(BigDecimal codEmp)
		{
			this.codEmp = codEmp;
		}

		public void setCodEnd(BigDecimal codEnd)
		{
			this.codEnd = codEnd;
		}

		public void setCodLocal(BigDecimal codLocal)
		{
			this.codLocal = codLocal;
		}

		public void setCodProd(BigDecimal codProd)
		{
			this.codProd = codProd;
		}

		public void setCodVol(String codVol)
		{
			this.codVol = codVol;
		}

		public void setControle(String controle)
		{
			this.controle = controle;
		}
		
		public void setDtRec(Timestamp dtRec)
		{
			// A null receipt date is ignored, so DTREC can't be cleared through this setter, while
			// setDtVal(null) does mark DTVAL to be set to null.
			if (dtRec!=null) {
			this.dtRec = dtRec;
			alterouDtRec = true;
			}
		}

		public void setDtVal(Timestamp dtVal)
		{
			this.dtVal = dtVal;
			alterouDtVal = true;
		}
		
		public void setEntPend(BigDecimal qtde)
		{
			entPend = qtde;
		}
		
		public void setEntPendVolPad(BigDecimal qtde)
		{
			entPendVolPad = qtde;
		}
		
		public void setEstoque(BigDecimal qtde)
		{
			estoque = qtde;
		}
		
		public void setEstVolPad(BigDecimal qtde)
		{
			estVolPad = qtde;
		}

		public void setIdPalete(BigDecimal idPalete)
		{
			this.idPalete = idPalete;
		}

		public void setLimitaZero(boolean limitaZero)
		{
			this.limitaZero = limitaZero;
		}

		public void setPK(BigDecimal codEmp, BigDecimal codLocal, String controle, BigDecimal codEnd, BigDecimal codProd, String codVol)
		{
			this.codEmp = codEmp;
			this.codLocal = codLocal;
			this.controle = controle;
			this.codEnd = codEnd;
			this.codProd = codProd;
			this.codVol = codVol;
		}
		
		public void setPK(EstoqueEnderecoPK pk)
		{
			this.codEmp = pk.getCodEmp();
			this.codLocal = pk.getCodLocal();
			this.controle = pk.getControle();
			this.codEnd = pk.getCodEnd();
			this.codProd = pk.getCodProd();
			this.codVol = pk.getCodVol();
		}

		public void setSaiPend(BigDecimal qtde)
		{
			saiPend = qtde;
		}
		
		public void setSaiPendVolPad(BigDecimal qtde)
		{
			saiPendVolPad = qtde;
		}
		
		public void subtrairEstoque() throws Exception
		{
			updateEstoque(-1);
		}
		
		/**
		 * True only when a row exists and its ESTOQUE is above zero.
		 */
		public boolean temEstoque() throws Exception
		{
			boolean result = false;
			inicializaSQLConsEstoque();
			atualizaParamsChave(sqlConsEst);
			ResultSet rset = sqlConsEst.executeQuery();
			if (rset.next())
			{
				result = rset.getDouble("ESTOQUE") > 0;
			}
			rset.close();
			return result;
		}

		/**
		 * @param sinal Negativo para decrementar; caso contrário, incrementa.
		 * @throws Exception
		 */
		public void updateEstoque(int sinal) throws Exception
		{
			double lEntPend, lSaiPend, lEntPendVolPad, lSaiPendVolPad, lEstoque, lEstVolPad;
			inicializaSQLUpd();
			atualizaParamsChave(sqlUpd);
	
			
			// Any negative sinal negates all six quantities; zero or positive passes them
			// unchanged. Values go through double, so BigDecimal precision beyond double is lost
			// before the SQL.
			if (sinal < 0) /*Uma subtracao?*/
			{
				lEntPend = entPend.negate().doubleValue();
				lSaiPend = saiPend.negate().doubleValue();
				lEntPendVolPad = entPendVolPad.negate().doubleValue();
				lSaiPendVolPad = saiPendVolPad.negate().doubleValue();
				lEstoque = estoque.negate().doubleValue();
				lEstVolPad = estVolPad.negate().doubleValue();
			}
			else
			{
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
			
			sqlUpd.setNamedParameter("ALTEROU_DTREC", alterouDtRec ? "S" : "N");
			sqlUpd.setNamedParameter("DTREC", dtRec);
			
			sqlUpd.setNamedParameter("ALTEROU_DTVAL", alterouDtVal ? "S" : "N");
			sqlUpd.setNamedParameter("DTVAL", dtVal);
			
			sqlUpd.setNamedParameter("LIMITAZERO", limitaZero ? "S" : "N");
			
			this.adicionaProdutoListenerTransacao();
			
			// An UPDATE that matches no row falls back to an INSERT only when sinal is positive;
			// with sinal zero or negative the missing row is an error. The product has already
			// been recorded in the listener cache by then, so it stays recorded even when this
			// throws.
			if (!sqlUpd.executeUpdate())
			{
				if (sinal <= 0)
					throw new Exception("Estoque por endere\u00e7o n\u00e3o encontrado: Prod:" + codProd + ", Unid: " + codVol + ", End: " + codEnd);
				
				/*Não encontrou, tentar inserir.*/
				this.inicializaSQLIns();
				this.atualizaParamsChave(sqlIns);
	
				sqlIns.setNamedParameter("EPEN", lEntPend);
				sqlIns.setNamedParameter("EPEN_VP", lEntPendVolPad);
				sqlIns.setNamedParameter("SPEN", lSaiPend);
				sqlIns.setNamedParameter("SPEN_VP", lSaiPendVolPad);
				sqlIns.setNamedParameter("EST", lEstoque);
				sqlIns.setNamedParameter("EST_VP", lEstVolPad);
				// On insert the -1 sentinel becomes NULL, and the deltas are stored exactly as
				// given, so LIMITAZERO has no effect on a new row.
				sqlIns.setNamedParameter("IDPALETE", (idPalete != null && idPalete.intValue()==-1 ? null : idPalete));
				sqlIns.setNamedParameter("DTREC", dtRec);
				sqlIns.setNamedParameter("DTVAL", dtVal);
				sqlIns.executeUpdate();
			}
		}
		
		/**
		 * Zeroes both ESTOQUE and ESTOQUEVOLPAD, but only on a row whose ESTOQUE is negative; a
		 * negative ESTOQUEVOLPAD with ESTOQUE at or above zero is left as is.
		 */
		public void zeraSeNegativo() throws Exception
		{
			inicializaSQLZeraEstoque();
			this.atualizaParamsChave(sqlZeraEstoque);
			
			this.adicionaProdutoListenerTransacao();
			
			sqlZeraEstoque.executeUpdate();
		}
		
		private void adicionaProdutoListenerTransacao() throws Exception
		{
			// When this parameter is on, every stock change needs the thread-local map from
			// MgeWmsSPListener; without it the change fails before any SQL runs. Entries are
			// appended per address, and duplicates are kept.
			final boolean validarEntradasSaidasPendentes = (Boolean) MGECoreParameter.getParameter("wms.validar.entradas.saidas.pendentes");
			
			if (!validarEntradasSaidasPendentes)
				return;
			
			Map<BigDecimal, Collection<Map<String, Object>>> produtosAtualizadosPorEndereco = MgeWmsSPListener.produtosAtualizadosPorEndereco.get();
			
			if (produtosAtualizadosPorEndereco == null)
				throw new Exception("Erro interno: cache de produtos atualizados n\u00e3o encontrado.");
			
			if (!produtosAtualizadosPorEndereco.containsKey(codEnd))
				produtosAtualizadosPorEndereco.put(codEnd, new ArrayList<Map<String, Object>>());
			
			Map<String, Object> produto = new HashMap<String, Object>();
			produto.put("CODPROD", codProd);
			produto.put("CODVOL", codVol);
			produto.put("CONTROLE", ComercialUtils.trimControleEstoque(controle));
			produtosAtualizadosPorEndereco.get(codEnd).add(produto);
		}
		
		/**
		 * These six columns are the key; atualizaParamsChave must bind the same names for every
		 * statement built with this clause.
		 */
		private void adicionaWhere(NativeSql sql)
		{
			sql.appendSql(" WHERE");
			sql.appendSql(" CODEMP = :CODEMP");
			sql.appendSql(" AND CODLOCAL = :CODLOCAL");
			sql.appendSql(" AND CODEND = :CODEND");
			sql.appendSql(" AND CODPROD = :CODPROD");
			sql.appendSql(" AND CONTROLE = :CONTROLE");
			sql.appendSql(" AND CODVOL = :CODVOL");
		}
		
		private void atualizaParamsChave(NativeSql sql)
		{
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODLOCAL", codLocal);
			sql.setNamedParameter("CODEND", codEnd);
			sql.setNamedParameter("CODPROD", codProd);
			sql.setNamedParameter("CONTROLE", controle);
			sql.setNamedParameter("CODVOL", codVol);
		}

		/**
		 * Each statement is built once per instance and reused; releaseResources frees all four.
		 */
		private void inicializaSQLConsEstoque()
		{
			if (sqlConsEst == null)
			{
				this.sqlConsEst = new NativeSql(jdbc);
				sqlConsEst.appendSql(" SELECT ESTOQUE,ESTOQUEVOLPAD,ENTRADASPEND,ENTRPENDVOLPAD,SAIDASPEND,SAIDPENDVOLPAD,IDPALETE,DTREC,DTVAL FROM TGWEST ");
				adicionaWhere(sqlConsEst);
				sqlConsEst.setReuseStatements(true);
			}
		}
		
		private void inicializaSQLIns()
		{
			if (sqlIns == null)
			{
				this.sqlIns = new NativeSql(jdbc);
				sqlIns.appendSql(" INSERT INTO TGWEST (CODEMP,CODLOCAL,CODEND,CODPROD,CONTROLE,CODVOL,CODPARC,ENTRADASPEND,SAIDASPEND,ENTRPENDVOLPAD,SAIDPENDVOLPAD,ESTOQUE,ESTOQUEVOLPAD,IDPALETE,DTREC,DTVAL)");
				sqlIns.appendSql(" VALUES(:CODEMP,:CODLOCAL,:CODEND,:CODPROD,:CONTROLE,:CODVOL,0,:EPEN,:SPEN,:EPEN_VP,:SPEN_VP,:EST,:EST_VP,:IDPALETE,:DTREC,:DTVAL)");
				sqlIns.setReuseStatements(true);
			}
		}
		
		private void inicializaSQLUpd() throws Exception
		{
			if (sqlUpd == null)
			{
				this.sqlUpd = new NativeSql(jdbc);
				sqlUpd.appendSql(" UPDATE TGWEST SET");
				
				// Dialect 1 writes an exact 0 when a pending sum cast to 9 decimals is zero, so a
				// leftover like 0.0000000001 is stored as 0. The other dialect adds without
				// rounding.
				if (jdbc.getDialect() == 1)
				{
					/*Usando a funcao CAST para fixar a precisao dos valores somados*/
					sqlUpd.appendSql(" ENTRADASPEND = CASE WHEN CAST((ENTRADASPEND + :EPEN) AS NUMERIC(15,9)) = 0 THEN 0 ELSE CAST((ENTRADASPEND + :EPEN) AS NUMERIC(15,9)) END,");
					sqlUpd.appendSql(" SAIDASPEND = CASE WHEN CAST((SAIDASPEND + :SPEN) AS NUMERIC(15,9)) = 0 THEN 0 ELSE CAST((SAIDASPEND + :SPEN) AS NUMERIC(15,9)) END,");
					sqlUpd.appendSql(" ENTRPENDVOLPAD = CASE WHEN CAST((ENTRPENDVOLPAD + :EPEN_VP) AS NUMERIC(15,9)) = 0 THEN 0 ELSE CAST((ENTRPENDVOLPAD + :EPEN_VP) AS NUMERIC(15,9)) END,");
					sqlUpd.appendSql(" SAIDPENDVOLPAD = CASE WHEN CAST((SAIDPENDVOLPAD + :SPEN_VP) AS NUMERIC(15,9)) = 0 THEN 0 ELSE CAST((SAIDPENDVOLPAD + :SPEN_VP) AS NUMERIC(15,9)) END,");	
					// With LIMITAZERO 'S', an ESTOQUE of 5 plus an EST of -8 is stored as 0; with
					// 'N' it is stored as -3. ESTOQUEVOLPAD is clamped by its own sum, not by
					// ESTOQUE's.
					sqlUpd.appendSql(" ESTOQUE = (CASE WHEN CAST((ESTOQUE + :EST) AS NUMERIC(15,9)) >= 0 OR :LIMITAZERO = 'N' THEN CAST((ESTOQUE + :EST) AS NUMERIC(15,9)) ELSE 0 END),");
					sqlUpd.appendSql(" ESTOQUEVOLPAD = (CASE WHEN CAST((ESTOQUEVOLPAD + :EST_VP) AS NUMERIC(15,9)) >= 0 OR :LIMITAZERO = 'N' THEN CAST((ESTOQUEVOLPAD + :EST_VP) AS NUMERIC(15,9)) ELSE 0 END),");
				}
				else
				{
					sqlUpd.appendSql(" ENTRADASPEND = ENTRADASPEND + :EPEN,");
					sqlUpd.appendSql(" SAIDASPEND = SAIDASPEND + :SPEN,");
					sqlUpd.appendSql(" ENTRPENDVOLPAD = ENTRPENDVOLPAD + :EPEN_VP,");
					sqlUpd.appendSql(" SAIDPENDVOLPAD = SAIDPENDVOLPAD + :SPEN_VP,");
					sqlUpd.appendSql(" ESTOQUE = (CASE WHEN ESTOQUE + :EST >= 0 OR :LIMITAZERO = 'N' THEN ESTOQUE + :EST ELSE 0 END),");
					sqlUpd.appendSql(" ESTOQUEVOLPAD = (CASE WHEN ESTOQUEVOLPAD + :EST_VP >= 0 OR :LIMITAZERO = 'N' THEN ESTOQUEVOLPAD + :EST_VP ELSE 0 END),");
				}
				
				// -1 keeps the stored pallet. Each date changes only when its flag is 'S'.
				sqlUpd.appendSql(" IDPALETE = (CASE WHEN :IDPALETE = -1 THEN IDPALETE ELSE :IDPALETE END),");
				sqlUpd.appendSql(" DTREC = (CASE WHEN :ALTEROU_DTREC = 'S' THEN CAST(:DTREC AS DATE) ELSE DTREC END),");
				sqlUpd.appendSql(" DTVAL = (CASE WHEN :ALTEROU_DTVAL = 'S' THEN CAST(:DTVAL AS DATE) ELSE DTVAL END)");

				adicionaWhere(sqlUpd);
				sqlUpd.setReuseStatements(true);
			}
		}

		private void inicializaSQLZeraEstoque()
		{
			if (sqlZeraEstoque == null)
			{
				this.sqlZeraEstoque = new NativeSql(jdbc);
				sqlZeraEstoque.appendSql(" UPDATE TGWEST SET ESTOQUE = 0, ESTOQUEVOLPAD = 0 ");
				adicionaWhere(sqlZeraEstoque);
				sqlZeraEstoque.appendSql(" AND ESTOQUE < 0");
				sqlZeraEstoque.setReuseStatements(true);
			}
		}
	} /*class*/

	/**
	 * One instance per thread, held in tlCacheCenter. The barcode, unit and SQL caches live until
	 * unregistry; reset drops only the JDBC wrapper and the stock updater.
	 */
	public static class CacheCenter
	{
		private Map<String, CodProdCodVolPair> cachePorCodbarras;
		private Map<BigDecimal, Map<String, UnidadeAlternativaInfo>> cacheUnidadesAlternativas;
		private EntityFacade dwfEntityFacade;
		private JdbcWrapper jdbc;
		private Map<String, NativeSql> cacheSql;
		private AtualizadorEstoque atualizadorEst;
		
		private CacheCenter(EntityFacade dwfEntityFacade)
		{
			this.dwfEntityFacade = dwfEntityFacade;
			cachePorCodbarras = new HashMap<String, CodProdCodVolPair>();
			cacheUnidadesAlternativas = new HashMap<BigDecimal, Map<String, UnidadeAlternativaInfo>>();
			cacheSql = new HashMap<String, NativeSql>();
		}
		
		public static CacheCenter getInstance()
		{
			return tlCacheCenter.get();
		}
		
		/**
		 * Null when no instance is registered on this thread.
		 */
		public static JdbcWrapper getJdbc()
		{
			return tlCacheCenter.get() != null ? tlCacheCenter.get().jdbc : null;			
		}
		
		/**
		 * An existing instance is kept, and the facade passed is then ignored.
		 */
		public static void registryInstance(EntityFacade dwfEntityFacade)
		{
			if (tlCacheCenter.get() == null)
				tlCacheCenter.set(new CacheCenter(dwfEntityFacade));
		}
		
		public static void reset()
		{
			if (tlCacheCenter.get() != null)
			{
				CacheCenter cc = tlCacheCenter.get();
				cc.jdbc = null;
				cc.atualizadorEst = null;
			}
		}
		
		/**
		 * The instance is removed before the updater is released, so even when release fails and
		 * is rethrown as IllegalStateException the thread is left unregistered.
		 */
		public static void unregistry()
		{
			try
			{
				CacheCenter cc = tlCacheCenter.get();
				tlCacheCenter.remove();
				if (cc != null && cc.atualizadorEst!=null)
					cc.atualizadorEst.releaseResources();
			}
			catch (Exception e)
			{
				IllegalStateException error = new IllegalStateException();
				error.initCause(e);
				throw error;
			}
		}

		/**
		 * A null result is stored but not recognized as cached, so that code is looked up again on
		 * every call.
		 */
		public CodProdCodVolPair buscaPorCodBarras(String codBarras) throws Exception
		{
			CodProdCodVolPair result = cachePorCodbarras.get(codBarras);
			if (result != null)
			{
				return result;
			}
			else
			{
				result = buscaCodProdPorCodBarras(codBarras, dwfEntityFacade);
				cachePorCodbarras.put(codBarras, result);
				return result;
			}
		}

		/**
		 * putJdbcOnCache must come first. The updater keeps the wrapper it was built with until
		 * reset drops it.
		 */
		public AtualizadorEstoque getAtualizadorEstoque() throws Exception
		{
			if (atualizadorEst == null)
			{
				if (jdbc == null)
					throw new Exception("Erro interno: N\u00e3o existe instancia JDBC para CacheCenter.");
				atualizadorEst = new AtualizadorEstoque(jdbc);
			}
			
			return atualizadorEst;			
		}
		
		public EntityFacade getEntityFacade()
		{
			return dwfEntityFacade;
		}
		
		public NativeSql getSQLFromCache(String name)
		{
			return cacheSql.get(name);
		}
		
		public Map<String, UnidadeAlternativaInfo> getUnidadesProduto(BigDecimal codProd)
		{
			return cacheUnidadesAlternativas.get(codProd);
		}
		
		public void putJdbcOnCache(JdbcWrapper jdbc)
		{
			this.jdbc = jdbc;			
		}
		
		public void putSQLOnCache(String name, NativeSql sql)
		{
			cacheSql.put(name, sql);
		}

		public void putUnidadesProduto(BigDecimal codProd, Map<String, UnidadeAlternativaInfo> uas)
		{
			cacheUnidadesAlternativas.put(codProd, uas);
		}
	}

	public static class UnidadeAlternativaInfo
	{
		String codVol;
		BigDecimal qtd;
		String divideMultiplica;

		public String getCodVol()
		{
			return codVol;
		}
		
		public String getDivideMultiplica()
		{
			return divideMultiplica;
		}

		public BigDecimal getQtd()
		{
			return qtd;
		}
		
		public void setCodVol(String codVol)
		{
			this.codVol = codVol;
		}

		public void setDivideMultiplica(String divideMultiplica)
		{
			this.divideMultiplica = divideMultiplica;
		}

		public void setQtd(BigDecimal qtd)
		{
			this.qtd = qtd;
		}
	}

	private static ThreadLocal<CacheCenter> tlCacheCenter = new ThreadLocal<CacheCenter>();
	
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

}
