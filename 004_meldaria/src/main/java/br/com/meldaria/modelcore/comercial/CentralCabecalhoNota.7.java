package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CentralCabecalhoNota {
	
	private DynamicVO cabVO;
	private PersistentLocalEntity cabEntity;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
	/**
	 * Only the first joined row is checked. There is no ORDER BY, so with several separations the
	 * row inspected is not fixed.
	 */
	private boolean verificaSeparacaoEmAndamento(JdbcWrapper jdbc) throws Exception{
		NativeSql sql = new NativeSql(jdbc);
		ResultSet situacaoDaSeparacao = null;
		try{
			sql.appendSql("SELECT SEP.SITUACAO, SEP.NUSEPARACAO ");
			sql.appendSql("FROM TGWSEP SEP ");
			sql.appendSql("INNER JOIN TGWSXN SXN ON SEP.NUSEPARACAO = SXN.NUSEPARACAO ");
			sql.appendSql("WHERE SXN.NUNOTA = :NUNOTA");
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			situacaoDaSeparacao = sql.executeQuery();
			boolean separacaoEmAndamento = situacaoDaSeparacao.next();

			BigDecimal codSeparacaoConcluida = new BigDecimal("6");

			// Só retorna verdadeiro se existir separação para a nota e ela estiver com a situação concluída
			if(!separacaoEmAndamento|| codSeparacaoConcluida.compareTo(situacaoDaSeparacao.getBigDecimal("SITUACAO")) != 0){
				return false;
			}
		} finally {
			JdbcUtils.closeResultSet(situacaoDaSeparacao);
			NativeSql.releaseResources(sql);
		}

		return true;
	}
	
	private void removeLigacoesRemessa(DynamicVO cabVO) throws Exception {
        FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") });
        this.dwfEntityFacade.removeByCriteria(finder);
    }

    // #####################################REMESSA##############################################
    public static boolean ehPacoteRemessa(BigDecimal nuNota) throws Exception {
        DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
        return ehPacoteRemessa(cabVO);
    }

    public static boolean ehPacoteRemessa(DynamicVO cabVO) throws Exception {
        // True only when NUREM is positive.
        if (cabVO.asInt("NUREM") > 0)
            return true;
        return false;
    }

    private Collection<DynamicVO> getNotasRemessaVO(BigDecimal nuNota) throws Exception {
        Collection<DynamicVO> notas = new ArrayList<DynamicVO>();
        for (BigDecimal nunota : getNotasRemessa(nuNota)) {
            notas.add((DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunota }));
        }
        return notas;
    }

    public Collection<BigDecimal> getNotasRemessa(BigDecimal nuNota) throws Exception {
        Collection<BigDecimal> nuNotas = new ArrayList<BigDecimal>();
        getNotasGeradasRemessa(nuNota, nuNotas);
        return nuNotas;
    }

    /**
     * Collects, depth-first, the note itself, the note its NUREM points to, and every note whose
     * NUREM points to it. Each one found is walked again in turn, so the whole chain linked
     * through NUREM ends up in the list. If A has NUREM = B and C has NUREM = A, the result is [A,
     * B, C].
     */
    private void getNotasGeradasRemessa(BigDecimal nuNota, Collection<BigDecimal> notas) throws Exception {
        JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql(" SELECT NUNOTA ");
        sql.appendSql(" FROM TGFCAB ");
        sql.appendSql(" WHERE ");
        sql.appendSql(" NUNOTA = :NUNOTA ");
        sql.appendSql(" UNION ALL ");
        sql.appendSql(" SELECT NUNOTA ");
        sql.appendSql(" FROM TGFCAB ");
        sql.appendSql(" WHERE ");
        sql.appendSql(" NUNOTA IN (SELECT NUREM FROM TGFCAB WHERE NUNOTA = :NUNOTA) ");
        sql.appendSql(" UNION ALL ");
        sql.appendSql(" SELECT NUNOTA ");
        sql.appendSql(" FROM TGFCAB ");
        sql.appendSql(" WHERE ");
        sql.appendSql(" NUREM = :NUNOTA ");
        sql.setNamedParameter("NUNOTA", nuNota);
        ResultSet rset = null;
        try {
            rset = sql.executeQuery();
            while (rset.next()) {
                BigDecimal nota = rset.getBigDecimal(1);
                // UNION ALL returns duplicates, and each query returns the note it started from.
                // This check stops repeated entries and keeps the recursion from cycling back
                // forever.
                if (!notas.contains(nota)) {
                    notas.add(nota);
                    // Each level of recursion keeps its own result set open until the levels below
                    // it finish.
                    getNotasGeradasRemessa(rset.getBigDecimal(1), notas);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
        }
    }

    private void atualizarNuRemCanceladas(Map<BigDecimal, BigDecimal> nuRemByNota) throws Exception {
        for (Map.Entry<BigDecimal, BigDecimal> entry : nuRemByNota.entrySet()) {
            BigDecimal nuNota = entry.getKey();
            BigDecimal nuRem = entry.getValue();
            atualizarNuRemNotaCancelada(nuNota, nuRem);
        }
    }

    /**
     * Writes NUREM onto every NotaCancelada row with this NUNOTA. If there are no rows, nothing
     * happens.
     */
    private void atualizarNuRemNotaCancelada(BigDecimal nuNota, BigDecimal nuRem) throws Exception {
        Collection<PersistentLocalEntity> notas = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { nuNota }));
        for (PersistentLocalEntity cabEntity : notas) {
            DynamicVO cabVO = (DynamicVO)cabEntity.getValueObject();
            cabVO.setProperty("NUREM", nuRem);
            cabEntity.setValueObject((EntityVO)cabVO);
        }
    }

    /**
     * Only notes with a non-null NUREM are changed. The old NUREM is saved under NUNOTA before the
     * field is cleared. A repeated NUNOTA overwrites the saved value.
     */
    private Map<BigDecimal, BigDecimal> limparNuRem(Collection<DynamicVO> notas) throws Exception, PersistenceException {
        Map<BigDecimal, BigDecimal> nuRemByNota = new HashMap<BigDecimal, BigDecimal>();
        for (DynamicVO cabVO : notas) {
            if (cabVO.asBigDecimal("NUREM")!= null) {
                nuRemByNota.put(cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUREM"));
                // The entity is loaded again, so the change is written through the persistent
                // entity and not the VO passed in.
                PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
                cabVO = (DynamicVO)cabEntity.getValueObject();
                cabVO.setProperty("NUREM", null);
                cabEntity.setValueObject((EntityVO)cabVO);
                // Deletes every CompraVendavariosPedido row with this NUNOTA.
                removeLigacoesRemessa(cabVO);
            }
        }
        return nuRemByNota;
    }
    
    /**
     * Representa as informações de possiveis valores cobrados á mais por um item.
     */
    public class InfoItemNota {
    	
    	private DynamicVO itemVO;
    	
    	private BigDecimal valorParaDesconto =  BigDecimal.ZERO;
    	private BigDecimal valorCobradoAMais =  BigDecimal.ZERO;
    	private BigDecimal valorCobradoAMenos = BigDecimal.ZERO;
    	
		public InfoItemNota(DynamicVO itemVO) {
			this.itemVO = itemVO;
			processar();
		}
		/**
		 * @return the valorParaDesconto
		 */
		public BigDecimal getValorParaDesconto() {
			return valorParaDesconto;
		}
		/**
		 * @return the valorCobradoAMais
		 */
		public BigDecimal getValorCobradoAMais() {
			return valorCobradoAMais;
		}
		/**
		 * @return the valorCobradoAMenos
		 */
		public BigDecimal getValorCobradoAMenos() {
			return valorCobradoAMenos;
		}
		
		/**
		 * Processa as informações necessárias para o item.
		 */
		private void processar() {
			//Por padrão os valores a mais e a menos nunca vão estar juntos
			valorCobradoAMais = BigDecimal.ZERO;
			valorCobradoAMenos = BigDecimal.ZERO;
			
			// When VLRCUS is zero, the whole VLRTOT is the discount base and both differences stay
			// zero.
			if( itemVO.asDouble("VLRCUS") == 0.0D ){
				valorParaDesconto = itemVO.asBigDecimalOrZero("VLRTOT");
			} else {
				// For example, VLRCUS 3.333 × QTDNEG 3 = 9.999, which rounds to 10.00. A VLRTOT of
				// 10.50 then gives 0.50 charged too much.
				valorParaDesconto = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply( itemVO.asBigDecimalOrZero("QTDNEG") ), 2);
				
				// These comparisons use doubles. When VLRTOT equals the base, both differences
				// stay zero.
				if( itemVO.asDouble("VLRTOT") > valorParaDesconto.doubleValue() ){
					valorCobradoAMais = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").subtract(valorParaDesconto), 2);
				} else if( itemVO.asDouble("VLRTOT") < valorParaDesconto.doubleValue() ){
					valorCobradoAMenos = BigDecimalUtil.getRounded(valorParaDesconto.subtract(itemVO.asBigDecimalOrZero("VLRTOT")), 2);
				}
			}
		}
    }
    	

}
