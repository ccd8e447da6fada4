/*
 * Checks grade dimensions before they are saved or removed. On insert and update it upper-cases
 * the abbreviation, rejects a type or abbreviation already used by another dimension of the same
 * grade, and makes sure every composed control string fits the item-note CONTROLE column. It also
 * sets ATUNUVERSAO when a checkout is installed and a tracked field changes. Changing the
 * abbreviation or name, and deleting, are refused once item rows already carry the old
 * abbreviation in CONTROLE. A delete also removes the dimension's variations. Each hook normalizes
 * first and validates afterwards, and no state is kept between calls.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class DimensaoGradeListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = -5459320347198582952L;

    /**
     * Update variant: reads the event's modified-field set. A change to any of the six tracked
     * columns sets ATUNUVERSAO to "S"; otherwise the flag keeps whatever value it already had.
     */
    private void validaAlteracaoUpdate(PersistenceEvent event, DynamicVO vo) throws Exception {

        ModifingFields modFields = event.getModifingFields();

        // Caso algum campo seja alterado
        if (modFields.isModifing("IDATB") || modFields.isModifing("IDGRADE") || modFields.isModifing("NOMEATB")
                || modFields.isModifing("ABVATB") || modFields.isModifing("TIPO") || modFields.isModifing("ORDCAMP")) {
            vo.setProperty("ATUNUVERSAO", "S");
        }
    }

    /**
     * Insert variant: there is no modified-field set here, so CheckoutUtil.hasChanged is asked
     * once per column with a null second argument. It covers the same six columns as the update
     * check.
     */
    private void validaAlteracao(DynamicVO vo) throws Exception {
        if (CheckoutUtil.hasChanged(vo, null, "IDATB") || CheckoutUtil.hasChanged(vo,null, "IDGRADE") || CheckoutUtil.hasChanged(vo, null, "NOMEATB")
                || CheckoutUtil.hasChanged(vo, null, "ABVATB") || CheckoutUtil.hasChanged(vo, null, "TIPO") || CheckoutUtil.hasChanged(vo, null, "ORDCAMP")) {
            vo.setProperty("ATUNUVERSAO", "S");
        }
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO vo = (DynamicVO) event.getVo();

        // Upper-casing runs before validarDimensao, so the duplicate check compares normalized
        // values. For example, a new "pq" is stored as "PQ" and collides with an existing "PQ".
        if (vo.getProperty("ABVATB") != null){
            vo.setProperty("ABVATB", vo.asString("ABVATB").toUpperCase());
        }
        validarDimensao(vo);

        JdbcWrapper jdbc = event.getJdbcWrapper();
        // The version flag is only touched when a checkout is installed on this connection.
        if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
            validaAlteracao(vo);
        }

    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        ModifingFields mf = event.getModifingFields();

        if (vo.getProperty("ABVATB") != null){
            vo.setProperty("ABVATB", vo.asString("ABVATB").toUpperCase());
            // The listener itself rewrote ABVATB, so the modified-field set is marked for
            // reevaluation.
            mf.setReavaliate(true);
        }
        
        validarDimensao(vo);

        // The movement check receives the old VO, so it searches CONTROLE for the abbreviation
        // already written there, not the new one.
        if (mf.isModifingAny("ABVATB,NOMEATB")) {
            validarMovimentacao((DynamicVO) event.getOldVO(), event.getJdbcWrapper());
        }

        JdbcWrapper jdbc = event.getJdbcWrapper();
        if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
            validaAlteracaoUpdate(event, vo);
        }
    }

    /**
     * The movement check runs first, so a dimension already in use throws before any variation is
     * removed. Missing IDs are turned into zero for the removal criteria.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        validarMovimentacao(vo, event.getJdbcWrapper());

        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
        dwf.removeByCriteria(new FinderWrapper("VariacaoDimensaoGrade", "this.IDGRADE = ? AND this.IDATB = ?", new Object[] { vo.asBigDecimalOrZero("IDGRADE"), vo.asBigDecimalOrZero("IDATB") }));
    }

    /**
     * ':' and '/' are rejected (CORE_E06862 in the else branch) because the check below uses them
     * to join "dimension:variation/dimension:variation". The abbreviation is then compared against
     * sibling dimensions of the same grade.
     */
    private void validarDimensao(DynamicVO vo) throws Exception {
        if  ( !vo.asString("ABVATB").contains(":") && !vo.asString("ABVATB").contains("/") ) {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Collection parameters = new ArrayList();
            StringBuffer where = new StringBuffer();

            where.append("this.IDGRADE = ?");
            parameters.add(vo.asBigDecimalOrZero("IDGRADE"));

            // On insert IDATB may be zero, so every dimension of the grade is compared. With an
            // IDATB, the record itself is excluded through IDATB <> ?.
            if (vo.asBigDecimalOrZero("IDATB").compareTo(BigDecimal.ZERO) != 0) {
                where.append(" AND this.IDATB <> ?");
                parameters.add(vo.asBigDecimalOrZero("IDATB"));
            }

            Collection<DynamicVO> dimensoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("DimensaoGrade", where.toString(), parameters.toArray()));

            // Type is checked before abbreviation, so a sibling matching both fails with
            // CORE_E06864. A null TIPO on the record becomes "" before the comparison.
            for (DynamicVO dmVO : dimensoes) {
                if (StringUtils.getNullAsEmpty(vo.asString("TIPO")).equals(dmVO.asString("TIPO"))) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06864", new Exception("Não é permitido cadastrar duas dimensões do mesmo tipo."));
                }
                if (StringUtils.getNullAsEmpty(vo.asString("ABVATB")).equals(dmVO.asString("ABVATB"))) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06863", new Exception("Não é permitido duplicidade de abreviação."));
                }
            }

            // The length check needs an IDATB, because variations are looked up by it.
            if (vo.asBigDecimalOrZero("IDATB").compareTo(BigDecimal.ZERO) != 0) {

                parameters = new ArrayList();
                where = new StringBuffer();
                where.append("this.IDGRADE = ? AND this.IDATB = ?");
                parameters.add(vo.asBigDecimalOrZero("IDGRADE"));
                parameters.add(vo.asBigDecimalOrZero("IDATB"));

                Collection<DynamicVO> variacoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("VariacaoDimensaoGrade", "this.IDGRADE = ? AND this.IDATB = ?", parameters.toArray()));
                // This query reuses the same parameters to get the variations of every other
                // dimension in the grade.
                Collection<DynamicVO> variacoesDeOutrasDimensoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("VariacaoDimensaoGrade", "this.IDGRADE = ? AND this.IDATB <> ?", parameters.toArray()));

                // A two-dimension control string can only be built when both sides have
                // variations.
                if (!variacoes.isEmpty() && !variacoesDeOutrasDimensoes.isEmpty()) {
                    // The limit is the column size of CONTROLE, read from the ItemNota DAO
                    // metadata.
                    int tamanhoControle = ((EntityPropertyDescriptor) dwfFacade.getDAOInstance("ItemNota").getSQLProvider().getPersistentFieldsByColumn().get("ItemNota.CONTROLE")).getColumnMetadata().getColumnSize();
                    for (DynamicVO varOrigVO : variacoes) {
                        for (DynamicVO varDestVO : variacoesDeOutrasDimensoes) {
                            // The other dimension is loaded once per pair to get its abbreviation.
                            DynamicVO dimensao2 = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("DimensaoGrade", new Object[] { varDestVO.asBigDecimal("IDGRADE"), varDestVO.asBigDecimal("IDATB") });
                            StringBuffer controle = new StringBuffer();
                            // Example: ABVATB "COR", variation "AZ", other dimension "TAM" with
                            // variation "G" gives "COR:AZ/TAM:G", which is 12 characters. It
                            // throws if the column holds fewer. The first pair that overflows
                            // stops the loop.
                            controle.append(vo.asString("ABVATB")).append(":").append(varOrigVO.asString("ABVVAR")).append("/");
                            controle.append(dimensao2.asString("ABVATB")).append(":").append(varDestVO.asString("ABVVAR"));
                            if (tamanhoControle < controle.length()) {
                                StringBuffer msg = new StringBuffer();
                                msg.append("A composição das dimensões/abreviações ultrapassou a capacidade do campo CONTROLE da TGFITE.");
                                msg.append(" Será necessário reduzir a estrutura ou efetuar a manutenção do campo.");
                                msg.append(" A dimensão ").append(controle.toString()).append(" possui ").append(controle.length()).append(" caracteres ");
                                msg.append(" e o CONTROLE suporta apenas ").append(tamanhoControle).append(".");
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06165", new Exception(msg.toString()));
                            }
                        }
                    }
                }
            }
        } else {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06862", new Exception("Os caracteres : e / são reservados para o controle das dimensões."));
        }
    }

    /**
     * Finds TGFITE rows whose product belongs to this grade and whose CONTROLE contains the
     * abbreviation followed by ':', for example "%COR:%". One row is enough to throw CORE_E06865.
     */
    private void validarMovimentacao(DynamicVO vo, JdbcWrapper jdbc) throws Exception {

        NativeSql queValidaMov = null;

        try {

            queValidaMov = new NativeSql(jdbc);

            queValidaMov.appendSql(
                    "SELECT 1 FROM TGFITE WHERE CODPROD IN (SELECT CODPROD FROM TGFPRO WHERE IDGRADE = :IDGRADE) AND CONTROLE LIKE :DIMENSAO"
            );

            queValidaMov.setNamedParameter("IDGRADE", vo.getProperty("IDGRADE"));
            queValidaMov.setNamedParameter("DIMENSAO", "%" + vo.getProperty("ABVATB") + ":%");

            ResultSet rs = null;

            try {

                rs = queValidaMov.executeQuery();

                if (rs.next()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06865", new Exception("Não é permitido excluir ou alterar uma dimensão que já foi movimentada."));
                }

            } finally {
                // The nested finally blocks release the result set and the query even when the
                // error is thrown.
                JdbcUtils.closeResultSet(rs);
            }
        } finally {
            NativeSql.releaseResources(queValidaMov);
        }
    }
}
