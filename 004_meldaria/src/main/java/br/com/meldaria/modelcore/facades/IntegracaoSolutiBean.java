/*
 * EJB session bean that lets an external certification service read one sales note or order and
 * write back delivered quantities per item. getNotaPedido opens a Jape session, checks the usage
 * license, loads the note header with its partner, seller and items, checks the movement type and
 * confirmation status against two system parameters, and copies everything into string-based
 * response objects. updateNotaPedido opens a session and, inside a transaction block, sets
 * AD_QTDENTREGUECERTIF on each item named in the request by note number and sequence. Lookups that
 * find nothing are turned into registered IllegalArgumentExceptions that carry the note number.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class IntegracaoSolutiBean implements SessionBean {
    /**
     * Movement types are compared through indexOf on these one-letter strings, so a TIPMOV value
     * matches when it appears in the constant.
     */
    private static final String TIPMOV_PEDIDO_NOTA_VENDA = "P";
    private static final String TIPMOV_NOTA_VENDA = "V";

    /**
     * Formats the DTNEG date of the response as year-month-day.
     */
    private static final SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");

    private SessionContext ctx;

    @Override
    public void ejbActivate() throws EJBException, RemoteException {

    }

    public void ejbCreate() throws CreateException {

    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {

    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {

    }

    /**
     * Returns a snapshot of one note; the header, partner, city and seller values come from a
     * single header lookup through dotted paths, and the items from a second finder query.
     */
    public PedidoInfoRespSoluti getNotaPedido(BigDecimal nroNota) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            // The license check runs before any parameter or entity is read.
            SASUtil.checarLicencaDeUso("20492", null);

            boolean apenasNotasVendas;
            boolean enviarNaoConfirmados;

            apenasNotasVendas = MGECoreParameter.getParameterAsBoolean("mge.integracao.soluti.enviar.notas.vendas");
            enviarNaoConfirmados = MGECoreParameter.getParameterAsBoolean("mge.integracao.soluti.enviar.nao.confirmados");

            try {
                DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nroNota});
                // Acceptance rules: with the sales-only parameter on, type P is rejected and only
                // V passes; with it off, both P and V pass; any other type is rejected. Then,
                // unless unconfirmed notes may be sent, STATUSNOTA must be L.
                if (apenasNotasVendas && TIPMOV_PEDIDO_NOTA_VENDA.indexOf(cabVO.asString("TIPMOV")) > -1) {
                    throw ((IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05495", new IllegalStateException("Tipo de movimento não pode ser enviado do ERP.")));
                } else if (!(TIPMOV_PEDIDO_NOTA_VENDA.indexOf(cabVO.asString("TIPMOV")) > -1) && !(TIPMOV_NOTA_VENDA.indexOf(cabVO.asString("TIPMOV")) > -1)) {
                    throw ((IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05495", new IllegalStateException("Tipo de movimento não pode ser enviado do ERP.")));
                } else if (!enviarNaoConfirmados) {
                    String statusNota = cabVO.asString("STATUSNOTA");
                    if (!"L".equals(statusNota)) {
                        throw ((IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05496", new IllegalStateException("Não é possível importar vendas ou pedidos não confirmados do ERP.")));
                    }
                }

                PedidoInfoRespSoluti pedidoInfo = new PedidoInfoRespSoluti();

                PedidoRespSoluti pedido = new PedidoRespSoluti();
                // Code and reference both carry NUNOTA.
                pedido.codigo = cabVO.asBigDecimal("NUNOTA").toString();
                pedido.data = yyyyMMdd.format(cabVO.asTimestamp("DTNEG"));
                pedido.referencia = cabVO.asBigDecimal("NUNOTA").toString();
                pedidoInfo.pedido = pedido;

                ClienteRespSoluti cliente = new ClienteRespSoluti();
                cliente.codigo = cabVO.asBigDecimal("CODPARC").toString();
                cliente.nome = cabVO.asString("Parceiro.RAZAOSOCIAL");
                cliente.cnpj = cabVO.asString("Parceiro.CGC_CPF");
                cliente.email = cabVO.asString("Parceiro.EMAIL");
                cliente.tipo = cabVO.asString("Parceiro.TIPPESSOA");
                // The city's fiscal code and the seller's unit code are optional; a null value
                // stays null in the response instead of becoming text.
                BigDecimal codMuni = cabVO.asBigDecimal("Parceiro.Cidade.CODMUNFIS");
                cliente.municipio = codMuni != null ? codMuni.toString() : null;
                pedidoInfo.cliente = cliente;

                UnidadeRespSoluti unidade = new UnidadeRespSoluti();
                BigDecimal codUniSol = cabVO.asBigDecimal("Vendedor.AD_CODUNIDSOL");
                unidade.codigo = codUniSol != null ? codUniSol.toString() : null;
                unidade.nome = cabVO.asString("Vendedor.AD_NOMEUNIDSOL");
                pedidoInfo.unidade = unidade;

                // Alerts are one text field split into entries: "a\nb; c" becomes "a;b; c" and
                // then the list [a, b, c]; two separators in a row add an empty entry.
                String alertaSoluti = cabVO.asString("AD_ALERTASSOLUTI");
                if (alertaSoluti != null) {
                    alertaSoluti = alertaSoluti.trim();
                    alertaSoluti = alertaSoluti.replaceAll("\\n", ";");
                    String[] arrayAlertaSoluti = alertaSoluti.split(";");

                    for (String alerta: arrayAlertaSoluti) {
                        pedidoInfo.alertas.add(alerta.trim());
                    }
                }

                // Items are fetched by NUNOTA and added to the response in the order the finder
                // returns them.
                Collection<DynamicVO> itensVOList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{nroNota}));
                for (DynamicVO itemVO: itensVOList) {
                    ProdutoRespSoluti produto = new ProdutoRespSoluti();
                    produto.codigo = itemVO.asBigDecimal("CODPROD").toString();
                    produto.sequencia = itemVO.asBigDecimal("SEQUENCIA").toString();
                    produto.nome = itemVO.asString("Produto.DESCRPROD");
                    // A missing quantity is reported as "0" rather than null.
                    produto.qtdvendida = itemVO.asBigDecimalOrZero("QTDNEG").toString();
                    produto.qtdentregue = itemVO.asBigDecimalOrZero("AD_QTDENTREGUECERTIF").toString();

                    pedidoInfo.produtos.add(produto);
                }

                return pedidoInfo;
            } catch (FinderException ignored) {
                throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05494", new IllegalArgumentException("Venda/pedido de número [" + nroNota + "] não encontrado no ERP.")));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The JDBC wrapper is closed before the session handle it came from.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Writes each requested delivered quantity to its item; the header is checked first, and the
     * first item that is not found stops the loop with CORE_E05499.
     */
    public void updateNotaPedido(final PedidoInfoReqSoluti pedidoReq) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            SASUtil.checarLicencaDeUso("20492", null);

            // All header and item work runs inside the session's execWithTX block.
            hnd.execWithTX(new JapeSession.TXBlock() {

                @Override
                public void doWithTx() throws Exception {
                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                    // Puts user zero into the session context before any entity is changed.
                    JapeSessionContext.putProperty("usuario_logado", BigDecimal.ZERO);

                    boolean apenasNotasVendas;
                    apenasNotasVendas = MGECoreParameter.getParameterAsBoolean("mge.integracao.soluti.enviar.notas.vendas");

                    try {
                        DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{pedidoReq.nroPedido});
                        if (apenasNotasVendas && !(TIPMOV_PEDIDO_NOTA_VENDA.indexOf(cabVO.asString("TIPMOV")) > -1)) {
                            throw ((IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05498", new IllegalStateException("Tipo de movimento não pode ser atualizado no ERP.")));
                        }

                        for (ProdutoReqSoluti produtoReq: pedidoReq.produtos) {
                            try {
                                // Items are keyed by the note number plus the sequence parsed from
                                // the request string, so sequence "3" targets the item with key
                                // (nroPedido, 3).
                                PersistentLocalEntity itemEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[]{pedidoReq.nroPedido, new BigDecimal(produtoReq.sequencia)});
                                DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
                                // String.valueOf keeps the decimal form of the double, so 2.5 is
                                // stored as 2.5 and not as the long binary expansion new
                                // BigDecimal(double) would give; a null qtdentregue becomes the
                                // text "null" and fails to parse.
                                itemVO.setProperty("AD_QTDENTREGUECERTIF", new BigDecimal(String.valueOf(produtoReq.qtdentregue)));
                                // The changed value object must be set back on the entity for the
                                // new quantity to be stored.
                                itemEntity.setValueObject((EntityVO) itemVO);
                            } catch (FinderException ignored) {
                                throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05499", new IllegalArgumentException("Item venda/pedido número [" + pedidoReq.nroPedido + "] sequencia [" + produtoReq.sequencia + "] não encontrado no ERP.")));
                            }
                        }
                    } catch (FinderException ignored) {
                        throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05497", new IllegalArgumentException("Venda/pedido de número [" + pedidoReq.nroPedido + "] não encontrado no ERP.")));
                    }
                }
            });
        } catch (Exception e) {
            throw e;
        } finally {
            JapeSession.close(hnd);
        }
    }

    @Override
    public void setSessionContext(SessionContext ctx)
            throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    /**
     * Request payload: the note number and the items to update; fields are package-private and set
     * only through the constructor.
     */
    public static class PedidoInfoReqSoluti {
        BigDecimal nroPedido;
        List<ProdutoReqSoluti> produtos;

        public PedidoInfoReqSoluti(BigDecimal nroPedido, List<ProdutoReqSoluti> produtos) {
            this.nroPedido = nroPedido;
            this.produtos = produtos;
        }
    }

    /**
     * One item to update; codigo is not read by updateNotaPedido, which uses only sequencia and
     * qtdentregue.
     */
    public static class ProdutoReqSoluti {
        String codigo;
        String sequencia;
        Double qtdentregue;
    }

    /**
     * The response classes are non-static inner classes, so they can only be created through an
     * instance of this bean, as getNotaPedido does.
     */
    public class PedidoInfoRespSoluti {
        PedidoRespSoluti pedido;
        ClienteRespSoluti cliente;
        UnidadeRespSoluti unidade;
        List<ProdutoRespSoluti> produtos = new ArrayList<>();
        List<String> alertas = new ArrayList<>();
    }

    public class PedidoRespSoluti {
        String codigo;
        String data;
        String referencia;
    }

    public class ClienteRespSoluti {
        String codigo;
        String nome;
        String cnpj;
        String email;
        String tipo;
        String municipio;
    }
    public class UnidadeRespSoluti {
        String codigo;
        String nome;
    }
    public class ProdutoRespSoluti {
        String codigo;
        String sequencia;
        String nome;
        String qtdvendida;
        String qtdentregue;
    }
}
