/*
 * Guards stock-per-address rows of the EstoqueEndereco entity before insert, update and delete.
 * When the pending entries/exits parameter is on, each event first records the product, volume and
 * control of the touched row. These go into the per-address map exposed by
 * MgeWmsSPListener.produtosAtualizadosPorEndereco, which must already hold a map or an error is
 * raised. Inserts, and updates that raise ESTOQUE, then check whether the product may be stored at
 * the address, using the ProdutoEndereco links and the address's PROIBIRPRODUTO flag. Failures
 * throw registered SKError exceptions.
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

public class EstoqueEnderecoListener extends PersistenceEventAdapter {
    public EstoqueEnderecoListener() {
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        this.adicionarEstoqueParaValidacao(event);
    }

    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        // The row is recorded before validation, so its map entry remains even if
        // validarProdutoEndereco then throws.
        this.adicionarEstoqueParaValidacao(event);
        this.validarProdutoEndereco(vo);
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        this.adicionarEstoqueParaValidacao(event);
        ModifingFields mf = event.getModifingFields();
        if (mf.isModifing("ESTOQUE")) {
            // A null old or new ESTOQUE counts as zero. For example, null to 5 gives a difference
            // of 5 and triggers validation, while a decrease or an unchanged value does not.
            BigDecimal novoEst = BigDecimalUtil.getValueOrZero((BigDecimal)mf.getNewValue("ESTOQUE"));
            BigDecimal antEst = BigDecimalUtil.getValueOrZero((BigDecimal)mf.getOldValue("ESTOQUE"));
            BigDecimal diferenca = novoEst.subtract(antEst);
            if (diferenca.signum() > 0) {
                this.validarProdutoEndereco(vo);
            }
        }

    }

    private void adicionarEstoqueParaValidacao(PersistenceEvent event) throws Exception {
        // Events of type 4 that change none of the listed quantity fields are ignored. Every other
        // event, including inserts and deletes, goes on to the parameter check.
        if (event.getType() == 4 && !event.getModifingFields().isModifingAny("ESTOQUE,ENTRADASPEND,SAIDASPEND,ESTOQUEVOLPAD,ENTRPENDVOLPAD,SAIDPENDVOLPAD")) {
            return;
        } else {
            boolean validarEntradasSaidasPendentes = (Boolean)MGECoreParameter.getParameter("wms.validar.entradas.saidas.pendentes");
            if (!validarEntradasSaidasPendentes) {
                return;
            } else {
                DynamicVO estVO = (DynamicVO)event.getVo();
                // The map is keyed by CODEND. Each row becomes a map of CODPROD, CODVOL and
                // trimmed CONTROLE appended to that address's list, so the same product appears
                // again each time it is touched.
                Map<BigDecimal, Collection<Map<String, Object>>> produtosAtualizadosPorEndereco = MgeWmsSPListener.produtosAtualizadosPorEndereco.get();
                if (produtosAtualizadosPorEndereco == null) {
                    throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04025", new Exception("Erro interno: cache de produtos atualizados não encontrado."));
                } else {
                    BigDecimal codProd = estVO.asBigDecimal("CODPROD");
                    BigDecimal codEnd = estVO.asBigDecimal("CODEND");
                    if (!produtosAtualizadosPorEndereco.containsKey(codEnd)) {
                        produtosAtualizadosPorEndereco.put(codEnd, new ArrayList<>());
                    }

                    Map<String, Object> produto = new HashMap<>();
                    produto.put("CODPROD", codProd);
                    produto.put("CODVOL", estVO.asString("CODVOL"));
                    produto.put("CONTROLE", ComercialUtils.trimControleEstoque(estVO.asString("CONTROLE")));
                    produtosAtualizadosPorEndereco.get(codEnd).add(produto);
                }
            }
        }
    }

    /**
     * An empty or null control becomes a single space; otherwise the trimmed text is returned. The
     * result is the third part of the ProdutoEndereco primary key looked up below.
     */
    private String getControle(String controle) {
        return StringUtils.getEmptyAsNull(controle) == null ? " " : controle.trim();
    }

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
            // Resultado da verificação de doca fica em cache na sessão, por endereço
            String keyEnderecoDoca = "br.com.mgewms.estoque.endereco.listener.endereco.doca:" + codEnd;
            boolean enderecoIsDoca = false;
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

            // Addresses with an active dock row skip all product checks.
            if (JapeSession.getPropertyAsBoolean(keyEnderecoDoca, false)) {
                return;
            }

            BigDecimal codEndGarantia = WmsHelper.getWmsEnderecoGarantia(codEmp, dwfEntityFacade);
            // A row comes back only if the address is not exclusive for conference, is not the
            // company's guarantee address, has no dock row at all, and is not one of the five
            // addresses listed in the company's TGFEMP row. If no row comes back, the method
            // returns without checking.
            NativeSql queEnd = new NativeSql(jdbc);
            queEnd.appendSql("SELECT EDN.ENDERECO, EDN.PROIBIRPRODUTO ");
            queEnd.appendSql("\t \t FROM TGWEND EDN ");
            queEnd.appendSql(" WHERE EDN.CODEND = :CODEND ");
            queEnd.appendSql("\t AND EDN.EXCLCONF = 'N' ");
            queEnd.appendSql("\t AND EDN.CODEND <> :CODENDGARANTIA ");
            queEnd.appendSql("\t AND NOT EXISTS (SELECT 1 FROM TGWDCA DCA WHERE DCA.CODEND = EDN.CODEND) ");
            queEnd.appendSql("\t AND NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE EMP.CODEMP = :CODEMP AND EDN.CODEND IN(EMP.CODENDAVARIA, EMP.CODENDDIVERG, EMP.CODENDPERDA, EMP.CODENDSOBRA, EMP.CODENDCROSSDOCK)) ");
            queEnd.setNamedParameter("CODEND", codEnd);
            queEnd.setNamedParameter("CODENDGARANTIA", codEndGarantia);
            queEnd.setNamedParameter("CODEMP", codEmp);
            ResultSet rset = null;
            String endereco = null;
            boolean proibirProduto = false;

            try {
                rset = queEnd.executeQuery();
                if (!rset.next()) {
                    return;
                }

                endereco = rset.getString("ENDERECO");
                proibirProduto = "S".equals(rset.getString("PROIBIRPRODUTO"));
            } finally {
                JdbcUtils.closeResultSet(rset);
            }

            DynamicVO prodVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
            boolean utilizaControle = (Boolean)MGECoreParameter.getParameter("com.utiliza.controle");
            boolean utilizaLote = false;
            controle = this.getControle(controle);
            // Lot mode applies only when the global control parameter is on and the product has
            // TIPCONTESTWMS "S" and TIPCONTEST "L". In that mode, links are matched by address and
            // product alone, and the control is ignored.
            if (utilizaControle && "S".equals(prodVO.asString("TIPCONTESTWMS")) && "L".equals(prodVO.asString("TIPCONTEST"))) {
                utilizaLote = true;
            }

            // With PROIBIRPRODUTO "S", an existing link is an error; without it, a missing link is
            // an error. Outside lot mode, the link must match address, product and control exactly
            // by primary key, and a FinderException means no such link exists.
            boolean erro = false;
            if (utilizaLote) {
                Collection<?> produtosEndereco = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ProdutoEndereco", "this.CODEND = ? AND this.CODPROD = ?", new Object[]{codEnd, codProd}));
                if (proibirProduto) {
                    if (!produtosEndereco.isEmpty()) {
                        erro = true;
                    }
                } else if (produtosEndereco.isEmpty()) {
                    erro = true;
                }
            } else if (proibirProduto) {
                try {
                    dwfEntityFacade.findEntityByPrimaryKey("ProdutoEndereco", new Object[]{codEnd, codProd, controle});
                    erro = true;
                } catch (FinderException ignored) {
                }
            } else {
                try {
                    dwfEntityFacade.findEntityByPrimaryKey("ProdutoEndereco", new Object[]{codEnd, codProd, controle});
                } catch (FinderException e) {
                    erro = true;
                }
            }

            if (erro) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04026", new IllegalStateException("Produto: " + codProd + ", controle:" + controle + ", volume: " + codVol + " não pode ser armazenado no endereço " + endereco));
            }
        } finally {
            // The JDBC session is closed on every path, including the early returns for docks and
            // excluded addresses.
            JdbcWrapper.closeSession(jdbc);
        }

    }
}
