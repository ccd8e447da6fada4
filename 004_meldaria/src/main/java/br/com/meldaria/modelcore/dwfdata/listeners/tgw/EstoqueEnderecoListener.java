/*
 * Guards stock-by-address rows before the persistence layer writes them. Every delete, insert and
 * stock-changing update first appends the row's product, volume and lot to a per-address
 * collection held by MgeWmsSPListener, and that collection must already exist. Inserts, and
 * updates that raise ESTOQUE, then check whether the product and lot may be stored at the address.
 * The check uses the ProdutoEndereco links together with the address's PROIBIRPRODUTO flag, and a
 * broken rule aborts the write with CORE_E04026.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

/*
 * Valida se o produto/controle não está em um endereço ao qual não pode ser armazenado.
 */
public class EstoqueEnderecoListener extends PersistenceEventAdapter {
    /**
     * Deletes only record the row in the address collection, so removing stock never triggers the
     * storage rule.
     */
    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        adicionarEstoqueParaValidacao(event);
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        // The row is recorded before the storage check, so it is added to the collection even when
        // the check then rejects the insert.
        adicionarEstoqueParaValidacao(event);
        validarProdutoEndereco(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        adicionarEstoqueParaValidacao(event);
        ModifingFields mf = event.getModifingFields();
        if (mf.isModifing("ESTOQUE")) {
            // Missing values count as zero. Going from null to 5 gives a difference of 5 and is
            // checked, while 10 to 7 gives -3 and skips the check, so only stock that grows at the
            // address must obey the rule.
            BigDecimal novoEst = BigDecimalUtil.getValueOrZero((BigDecimal) mf.getNewValue("ESTOQUE"));
            BigDecimal antEst = BigDecimalUtil.getValueOrZero((BigDecimal) mf.getOldValue("ESTOQUE"));
            BigDecimal diferenca = novoEst.subtract(antEst);
            if (diferenca.signum() > 0) {
                validarProdutoEndereco(vo);
            }
        }
    }

    /**
     * Appends a map with CODPROD, CODVOL and the trimmed CONTROLE to the list kept for the row's
     * CODEND, creating the list on first use. Entries are not merged, so two events for the same
     * product at one address add two entries. For any event type other than the one tested here,
     * the row is recorded without looking at the modified fields.
     */
    private void adicionarEstoqueParaValidacao(PersistenceEvent event) throws Exception {
        // Em alterações, só interessa quando algum campo de estoque foi modificado
        if (event.getType() == 4 &&
                !event.getModifingFields().isModifingAny("ESTOQUE,ENTRADASPEND,SAIDASPEND,ESTOQUEVOLPAD,ENTRPENDVOLPAD,SAIDPENDVOLPAD")) {
            return;
        }

        boolean validarEntradasSaidasPendentes = (Boolean) MGECoreParameter.getParameter("wms.validar.entradas.saidas.pendentes");
        // When the parameter is off nothing is recorded, and the missing-collection error below
        // cannot occur.
        if (!validarEntradasSaidasPendentes) {
            return;
        }

        DynamicVO estVO = (DynamicVO) event.getVo();
        Map<BigDecimal, Collection<Map<String, Object>>> produtosAtualizadosPorEndereco = MgeWmsSPListener.produtosAtualizadosPorEndereco.get();
        // The collection must be set up before this listener runs; without it the write fails with
        // CORE_E04025 instead of skipping the record.
        if (produtosAtualizadosPorEndereco == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04025", new Exception("Erro interno: cache de produtos atualizados não encontrado."));
        }
        BigDecimal codProd = estVO.asBigDecimal("CODPROD");
        BigDecimal codEnd = estVO.asBigDecimal("CODEND");
        if (!produtosAtualizadosPorEndereco.containsKey(codEnd)) {
            produtosAtualizadosPorEndereco.put(codEnd, new ArrayList<Map<String, Object>>());
        }
        Map<String, Object> produto = new HashMap<>();
        produto.put("CODPROD", codProd);
        produto.put("CODVOL", estVO.asString("CODVOL"));
        produto.put("CONTROLE", ComercialUtils.trimControleEstoque(estVO.asString("CONTROLE")));
        produtosAtualizadosPorEndereco.get(codEnd).add(produto);
    }

    /**
     * Turns a null or empty lot, as StringUtils.getEmptyAsNull judges it, into a single space so
     * it can serve in the ProdutoEndereco key; any other value is trimmed.
     */
    private String getControle(String controle) {
        return StringUtils.getEmptyAsNull(controle) == null ? " " : controle.trim();
    }

    /**
     * Checks one stock row against its address's storage rules and throws CORE_E04026 when the
     * product may not be there. Active docks are skipped through a session cache, and the address
     * query then decides whether the address is checked at all. The product's lot settings choose
     * between a product-wide link lookup and a lot-specific one. The JDBC session taken from the
     * DWF facade is closed in the finally block on every path, including the early returns.
     */
    private void validarProdutoEndereco(DynamicVO estVO) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            BigDecimal codProd = estVO.asBigDecimal("CODPROD");
            String controle = ComercialUtils.trimControleEstoque(estVO.asString("CONTROLE"));
            String codVol = estVO.asString("CODVOL");
            BigDecimal codEnd = estVO.asBigDecimal("CODEND");
            BigDecimal codEmp = estVO.asBigDecimal("CODEMP");

            // Verifica uma única vez por sessão se o endereço é de uma doca ativa
            String keyEnderecoDoca = "br.com.mgewms.estoque.endereco.listener.endereco.doca:" + codEnd;
            boolean enderecoIsDoca = false;
            // The result, false included, is stored in the JapeSession properties under one key
            // per address, so later rows for the same address in the same session skip this query.
            if (!JapeSession.getProperties().containsKey(keyEnderecoDoca)) {
                NativeSql sqlEnderecoIsDoca = new NativeSql(jdbc);

                sqlEnderecoIsDoca.appendSql(" SELECT * ");
                sqlEnderecoIsDoca.appendSql(" FROM TGWDCA DCA ");
                sqlEnderecoIsDoca.appendSql(" WHERE DCA.CODEND = :CODEND  ");
                sqlEnderecoIsDoca.appendSql("   AND DCA.ATIVO = 'S' ");

                sqlEnderecoIsDoca.setNamedParameter("CODEND", codEnd);

                ResultSet rsetEnderecoIsDoca = sqlEnderecoIsDoca.executeQuery();
                if (rsetEnderecoIsDoca.next()) {
                    enderecoIsDoca = true;
                }
                rsetEnderecoIsDoca.close();

                JapeSession.putProperty(keyEnderecoDoca, enderecoIsDoca);
            }

            // Rows at an active dock are never validated.
            if (JapeSession.getPropertyAsBoolean(keyEnderecoDoca, false)) {
                return;
            }

            BigDecimal codEndGarantia = WmsHelper.getWmsEnderecoGarantia(codEmp, dwfEntityFacade);
            NativeSql queEnd = new NativeSql(jdbc);
            queEnd.appendSql("SELECT EDN.ENDERECO, EDN.PROIBIRPRODUTO ");
            queEnd.appendSql("\t \t FROM TGWEND EDN ");
            queEnd.appendSql(" WHERE EDN.CODEND = :CODEND ");
            queEnd.appendSql("\t AND EDN.EXCLCONF = 'N' ");

            // não validar regras de produtos para o endereço de garantia
            queEnd.appendSql("\t AND EDN.CODEND <> :CODENDGARANTIA ");

            // Não validar regras para endereços de doca
            queEnd.appendSql("\t AND NOT EXISTS (SELECT 1 FROM TGWDCA DCA WHERE DCA.CODEND = EDN.CODEND) ");

            // não validar regras de produtos para os endereços definidos na empresa
            queEnd.appendSql("\t AND NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE EMP.CODEMP = :CODEMP AND EDN.CODEND IN(EMP.CODENDAVARIA, EMP.CODENDDIVERG, EMP.CODENDPERDA, EMP.CODENDSOBRA, EMP.CODENDCROSSDOCK)) ");

            queEnd.setNamedParameter("CODEND", codEnd);
            queEnd.setNamedParameter("CODENDGARANTIA", codEndGarantia);
            queEnd.setNamedParameter("CODEMP", codEmp);

            ResultSet rset = null;

            String endereco = null;
            boolean proibirProduto = false;
            try {
                rset = queEnd.executeQuery();
                // No row comes back when the address has no EXCLCONF = 'N' entry, is the company's
                // guarantee address, is any dock (active or not), or is listed in the company's
                // CODENDAVARIA, CODENDDIVERG, CODENDPERDA, CODENDSOBRA or CODENDCROSSDOCK columns.
                // In all of these cases the method returns without checking.
                if (rset.next()) {
                    endereco = rset.getString("ENDERECO");
                    proibirProduto = "S".equals(rset.getString("PROIBIRPRODUTO"));
                } else {
                    return;
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }

            DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);

            // controla o estoque local quando funcionalidade esta habilitada e somente para controle tipo lote
            boolean utilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");
            boolean utilizaLote = false;

            // From here a blank controle is a single space, and the same value appears in the
            // error message.
            controle = getControle(controle);
            // Lot mode applies only when the global parameter is on and the product has
            // TIPCONTESTWMS = 'S' and TIPCONTEST = 'L'; otherwise the exact lot is part of the
            // lookup.
            if (utilizaControle && "S".equals(prodVO.asString("TIPCONTESTWMS")) && "L".equals(prodVO.asString("TIPCONTEST"))) {
                utilizaLote = true;
            }

            boolean erro = false;
            if (utilizaLote) {
                // Devemos considerar apenas se não tiver nenhum lote definido...
                Collection<?> produtosEndereco =
                        dwfEntityFacade.findByDynamicFinder(
                                new FinderWrapper("ProdutoEndereco",
                                        "this.CODEND = ? AND this.CODPROD = ?",
                                        new Object[]{codEnd, codProd})
                        );

                // PROIBIRPRODUTO = 'S' turns the links into a deny list, where any link is an
                // error. Otherwise they form an allow list, and an empty result is an error.
                if (proibirProduto) {
                    if (!produtosEndereco.isEmpty()) {
                        erro = true;
                    }
                } else {
                    if (produtosEndereco.isEmpty()) {
                        erro = true;
                    }
                }
            } else if (proibirProduto) {
                // Here finding the exact (address, product, lot) link is the error case; a
                // FinderException means there is no link and the row is allowed.
                try {
                    dwfEntityFacade.findEntityByPrimaryKey("ProdutoEndereco", new Object[]{codEnd, codProd, controle});
                    erro = true;
                } catch (FinderException ignored) {
                }
            } else {
                // Allow-list case: the exact link must exist. A product linked with lot ' ' but
                // stored with lot 'L1' fails, because the key includes the lot.
                try {
                    dwfEntityFacade.findEntityByPrimaryKey("ProdutoEndereco", new Object[]{codEnd, codProd, controle});
                } catch (FinderException ex) {
                    erro = true;
                }
            }

            if (erro) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04026",
                        new IllegalStateException("Produto: " + codProd + ", controle:" + controle + ", volume: " + codVol + " não pode ser armazenado no endereço " + endereco));
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

}
