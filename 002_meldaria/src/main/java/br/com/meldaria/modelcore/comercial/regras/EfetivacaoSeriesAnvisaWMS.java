/*
 * Runs on note header updates and, for notes that WmsHelper reports as WMS notes, stores the
 * serial numbers checked on the collector as SerieProduto records. beforeUpdate filters by entity
 * name and hands the new header VO to validarNota. validarNota walks each ItemNota, gets that
 * item's checked serials from getSeriesConferidasColetor and passes each one to
 * registraSerieProduto. A session property decides whether serials are matched through the
 * receiving or the picking tables, and only serials not yet stored for that note and item sequence
 * are inserted.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class EfetivacaoSeriesAnvisaWMS extends RegraAdapter {

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        // The rule fires on updates of any entity, so the entity name check keeps other entities
        // from being handled as a note header.
        String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
        if ("CabecalhoNota".equals(entityName)) {
            DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
            validarNota(cabVO);
        }
    }

    /**
     * Registra as series do produto, caso ele tenha sido movimentado através do WMS.
     * 
     * @param cabVO
     * @throws Exception
     */
    public void validarNota(DynamicVO cabVO) throws Exception {
        // Notes outside WMS are left untouched; an item with no checked serials gets an empty
        // collection and registers nothing.
        if (WmsHelper.notaUsaWMS(cabVO)) {
            Collection<?> itensNota = cabVO.asCollection("ItemNota");
            for (Iterator<?> iterator = itensNota.iterator(); iterator.hasNext();) {
                DynamicVO itemVO = (DynamicVO) iterator.next();
                Collection<String> series = this.getSeriesConferidasColetor(itemVO);
                for (String serie : series) {
                    this.registraSerieProduto(serie, itemVO);
                }
            }
        }
    }

    /**
     * Registra a serie do produto, caso ainda não exista
     * 
     * @param serie número de série do produto
     * @param itemVO item da nota
     * @throws Exception
     */
    private void registraSerieProduto(String serie, DynamicVO itemVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO serieProdutoVO;
        try {
            // The key is note number, item sequence and serial. A successful lookup means the
            // serial is already stored and nothing more is done, while a FinderException signals
            // absence and leads to the insert below.
            dwfEntityFacade.findEntityByPrimaryKey("SerieProduto", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), serie });
        } catch (FinderException ignored) {
            // New records start from the entity defaults, take NUNOTA, CODPROD and SEQUENCIA from
            // the item, and are stored with ATUALESTOQUE zero and AVARIADO set to N.
            serieProdutoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SerieProduto");
            serieProdutoVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
            serieProdutoVO.setProperty("CODPROD", itemVO.asBigDecimal("CODPROD"));
            serieProdutoVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
            serieProdutoVO.setProperty("SERIE", serie);
            serieProdutoVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
            serieProdutoVO.setProperty("AVARIADO", "N");
            PersistentLocalEntity serieEntity = dwfEntityFacade.createEntity("SerieProduto", (EntityVO) serieProdutoVO);
            serieProdutoVO = (DynamicVO) serieEntity.getValueObject();
        }
    }

    /**
     * Verifica as series do coletor
     * 
     * @param itemVO
     * @return lista de series conferidas no coletor 
     * @throws Exception
     */
    private Collection<String> getSeriesConferidasColetor(DynamicVO itemVO) throws Exception {
        NativeSql nativeSQL = null;
        ResultSet rs = null;
        EntityFacade dwfEntityFacade = null;
        JdbcWrapper jdbc = null;
        Collection<String> series = new ArrayList<>();
        try {
            dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            nativeSQL = new NativeSql(jdbc);
            // The fragments are joined with tab characters, which are what keep tokens apart. The
            // RECEBIMENTO and SEPARACAO blocks sit inside SQL comments, each with its own joins
            // and its own WHERE on NUNOTA. The trailing AND conditions on CODPROD and CONTROLE
            // only form a valid filter once one of those blocks is active.
            nativeSQL.appendSql(
                    "SELECT CSER.NROSERIE" + "\tFROM TGWCSER CSER" + "\t/*RECEBIMENTO" + "\t  INNER JOIN TGWREC REC ON REC.NUCONFERENCIA = CSER.NUCONFERENCIA" + "\t  INNER JOIN TGWRXN RXN ON RXN.NURECEBIMENTO = REC.NURECEBIMENTO" + "\t  WHERE RXN.NUNOTA = :NUNOTA" + "\t RECEBIMENTO*/"
                            + "\t/*SEPARACAO" + "\t  INNER JOIN TGWSEP SEP ON SEP.NUCONFERENCIA = CSER.NUCONFERENCIA" + "\t  INNER JOIN TGWSXN SXN ON SXN.NUSEPARACAO = SEP.NUSEPARACAO" + "\t  WHERE SXN.NUNOTA = :NUNOTA" + "\t SEPARACAO*/"
                            + "\tAND CSER.CODPROD = :CODPROD" + "\tAND CSER.CONTROLE = :CONTROLE");
            nativeSQL.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
            nativeSQL.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
            nativeSQL.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));

            // The property defaults to false, so the RECEBIMENTO block, joining TGWREC and TGWRXN,
            // is used unless the session sets it; when it is true, SEPARACAO joins TGWSEP and
            // TGWSXN.
            boolean isSeparacao = JapeSession.getPropertyAsBoolean("EFETIVACAO_SERIE_ANVISA_WMS_SEPARACAO", false);
            nativeSQL.removeSQLComment(isSeparacao ? "SEPARACAO" : "RECEBIMENTO");

            rs = nativeSQL.executeQuery();
            while (rs.next()) {
                series.add(rs.getString("NROSERIE"));
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(nativeSQL);
        }
        return series;
    }
}
