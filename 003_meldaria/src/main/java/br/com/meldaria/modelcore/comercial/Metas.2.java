package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Pair;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class Metas {
    private BigDecimal codCenCus = BigDecimal.ZERO;
    private BigDecimal codEmp;
    private BigDecimal codGrupoProd;
    private BigDecimal codLocal;
    private BigDecimal codNat;
    private BigDecimal codParc;
    private BigDecimal codProd;
    private BigDecimal codProj;
    private BigDecimal codReg;
    private BigDecimal codTipOper;
    private BigDecimal codVend;
    private BigDecimal nuFin;
    private BigDecimal nuNota;
    private BigDecimal codGrupoNat;
    private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
    private Collection<String> mensagens;
    private EntityFacade dwfEntityFacade;
    private String controle;
    private String marca;
    private Timestamp dtMov;
    private Timestamp dtNeg;
    private Timestamp dtVenc;
    private double valor;

    private void lancarSolicitacaoLibOrcamento(Collection<PersistentLocalEntity> transferencias) throws PersistenceException {
        String fields = "TIPO,OBSERVACAO,CODMETA,DTREF,CODUSU,CODUSULIB,VLRDESDOB,VALOR,CODCENCUS,CODNAT,CODPROJ,CODPROD,CODLOCAL,CONTROLE,MARCA";
        List<Pair> descrFKs = new ArrayList<>();
        descrFKs.add(new Pair("Usuario", "NOMEUSU"));
        descrFKs.add(new Pair("Usuario2", "NOMEUSU"));
        descrFKs.add(new Pair("CentroResultado", "DESCRCENCUS"));
        descrFKs.add(new Pair("Natureza", "DESCRNAT"));
        descrFKs.add(new Pair("Projeto", "IDENTIFICACAO"));
        descrFKs.add(new Pair("Produto", "DESCRPROD"));
        descrFKs.add(new Pair("LocalFinanceiro", "DESCRLOCAL"));
        descrFKs.add(new Pair("ConfiguracaoMeta", "DESCRMETA"));

        Element elements = new Element("transferencias");
        for (PersistentLocalEntity transfEntity : transferencias) {
            DynamicVO transfVO = (DynamicVO) transfEntity.getValueObject();
            // Only the columns listed in fields are copied into the element; the foreign-key
            // descriptions are added separately below.
            Element entityElem = ValueObjectManager.getSingleton().buildElementFromValueObject(transfVO, true, "entity", fields);
            for (Pair fk : descrFKs) {
                // Each description becomes its own child element named first_second and is read
                // through the dotted path. For example, Pair("Usuario", "NOMEUSU") adds
                // <Usuario_NOMEUSU> holding the value of "Usuario.NOMEUSU".
                entityElem.addContent(new Element(fk.getFirst() + "_" + fk.getSecond()).addContent(transfVO.asString(fk.getFirst() + "." + fk.getSecond())));
            }
            elements.addContent(entityElem);
        }
        // The event is queued on the current service context before any cancellation below, so it
        // is already registered when the exception is thrown.
        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.solicitacao.liberacao.orcamento", elements);

        // When either check is true the service is cancelled after the event is queued. Otherwise
        // the method returns normally.
        if (eFinanceiro() || ehConfirmacaoCentralNotas()) {
            throw new ServiceCanceledException();
        }
    }

    /**
     * With a null nuFin only the given entities are removed, one at a time. With a non-null nuFin
     * the collection is ignored, and every Transferencia of that NUFIN is deleted except TIPO 'C'
     * and 'M'.
     */
    private void limparTra(Collection<PersistentLocalEntity> transferencias, BigDecimal nuFin) throws Exception {
        if (nuFin == null) {
            for (PersistentLocalEntity transfEntity : transferencias) {
                transfEntity.remove();
            }
            return;
        }

        dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", " this.NUFIN = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M' ", new Object[]{nuFin}));
    }

    /**
     * Loads the header fields used by the budget checks. A null header is rejected. codVend and
     * nuNota may come back null, while the other codes default to zero. Product, group and local
     * are zeroed because they are item-level.
     */
    public void inicializaNota(DynamicVO cabVO) {
        if (cabVO == null) {
            throw new IllegalArgumentException("Erro Interno: Inicializar a nota para verificar as metas!");
        }

        nuNota = cabVO.asBigDecimal("NUNOTA");
        nuFin = BigDecimal.ZERO;
        codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");
        codEmp = cabVO.asBigDecimalOrZero("CODEMP");
        codCenCus = cabVO.asBigDecimalOrZero("CODCENCUS");
        codNat = cabVO.asBigDecimalOrZero("CODNAT");
        codProj = cabVO.asBigDecimalOrZero("CODPROJ");
        codParc = cabVO.asBigDecimalOrZero("CODPARC");
        codReg = cabVO.asBigDecimalOrZero("Parceiro.CODREG");
        codVend = cabVO.asBigDecimal("CODVEND");
        codProd = BigDecimal.ZERO;
        codGrupoProd = BigDecimal.ZERO;
        codLocal = BigDecimal.ZERO;

        // All three dates come from DTNEG, so the TIPODATA choice in validarIntervaloUnico picks
        // the same date after this call.
        dtNeg = cabVO.asTimestamp("DTNEG");
        dtVenc = cabVO.asTimestamp("DTNEG");
        dtMov = cabVO.asTimestamp("DTNEG");
        valor = cabVO.asDouble("VLRNOTA");
        marca = "";
        controle = "";

        DynamicVO naturezaVO = cabVO.asDymamicVO("Natureza");
        // A note without Natureza gets group zero.
        codGrupoNat = naturezaVO != null ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT") : BigDecimal.ZERO;

    }

    /**
     * For each budget rule returned for this note's operation, company, partner, cost center and
     * project, this checks the date limit and then the per-item quantity limits. It throws on a
     * date past DTFIM. It adds warnings to mensagens and pending approvals to
     * liberacoesSolicitadas.
     */
    private void validarIntervaloUnico() throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {

            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            NativeSql sqlIntervaloUnico = new NativeSql(jdbcWrapper);
            sqlIntervaloUnico.loadSql(getClass(), "Metas_queIntervaloUnico.sql");
            sqlIntervaloUnico.setNamedParameter("CODTIPOPER", codTipOper);
            sqlIntervaloUnico.setNamedParameter("CODEMP", codEmp);
            sqlIntervaloUnico.setNamedParameter("CODPARC", codParc);
            sqlIntervaloUnico.setNamedParameter("CODCENCUS", codCenCus);
            sqlIntervaloUnico.setNamedParameter("CODPROJ", codProj);

            ResultSet rsIntervaloUnico = sqlIntervaloUnico.executeQuery();
            Timestamp data = null;
            while (rsIntervaloUnico.next()) {
                // TIPODATA 'L' compares dtMov. Any other value compares dtNeg.
                if ("L".equals(rsIntervaloUnico.getString("TIPODATA"))) {
                    data = dtMov;
                } else {
                    data = dtNeg;
                }
                //consulta a data (negociacao ou lancamento) da nota contra o intervalo no orcamento:
                if (data.after(rsIntervaloUnico.getTimestamp("DTFIM"))) {
                    throw new Exception(String.format("Data posterior a data máxima '%s' permitida no Orçamento: %s.", TimeUtils.formataDDMMYYYY(rsIntervaloUnico.getTimestamp("DTFIM")), rsIntervaloUnico.getBigDecimal("CODMETA")));
                }
                //se o tipo de mensagem nao e 'I' e ha regra por produto, grupo, local ou marca, busca a soma da qtd dos itens da nota
                if (!"I".equals(rsIntervaloUnico.getString("TIPOMSG")) && (rsIntervaloUnico.getLong("PRODUTO") != 0 || rsIntervaloUnico.getLong("GRUPO") != 0 || rsIntervaloUnico.getLong("LOCAL") != 0 || rsIntervaloUnico.getLong("MARCA") != 0)) {
                    // The same text is used in both the SELECT and the GROUP BY. Each piece starts
                    // with a comma so it extends both lists. For example, PRODUTO and MARCA give "
                    // , ITE.CODPROD, PRO.DESCRPROD  , PRO.MARCA ".
                    StringBuffer campos = new StringBuffer();
                    if (rsIntervaloUnico.getLong("PRODUTO") != 0) {
                        campos.append(" , ITE.CODPROD, PRO.DESCRPROD ");
                    }
                    if (rsIntervaloUnico.getLong("GRUPO") != 0) {
                        campos.append(" , PRO.CODGRUPOPROD ");
                    }
                    if (rsIntervaloUnico.getLong("LOCAL") != 0) {
                        campos.append(" , ITE.CODLOCALORIG ");
                    }
                    if (rsIntervaloUnico.getLong("MARCA") != 0) {
                        campos.append(" , PRO.MARCA ");
                    }
                    //select SEQUENCIA da nota + campos de agrupamento acima para buscar somente quantidade
                    NativeSql sqlIntUnicITE = new NativeSql(jdbcWrapper);
                    sqlIntUnicITE.appendSql(" SELECT ITE.SEQUENCIA ");
                    sqlIntUnicITE.appendSql(campos.toString());
                    sqlIntUnicITE.appendSql(" , SUM(ITE.QTDNEG) AS QTDNEG ");
                    sqlIntUnicITE.appendSql(" FROM TGFITE ITE ");
                    sqlIntUnicITE.appendSql("  , TGFPRO PRO ");
                    sqlIntUnicITE.appendSql("  , TGFCAB ");
                    sqlIntUnicITE.appendSql(" WHERE ITE.NUNOTA = :NUNOTA ");
                    sqlIntUnicITE.appendSql("   AND TGFCAB.NUNOTA = :NUNOTA ");
                    sqlIntUnicITE.appendSql("   AND PRO.CODPROD = ITE.CODPROD ");
                    // Notes with TIPMOV 'E' yield no item rows, so no quantity check happens for
                    // them.
                    sqlIntUnicITE.appendSql("   AND TGFCAB.TIPMOV <> 'E' ");

                    //em orcamento, apenas as quantidades pendentes sao consideradas
                    sqlIntUnicITE.appendSql("   AND (TGFCAB.TIPMOV <> 'O' OR ITE.PENDENTE = 'S') ");
                    // Grouping starts with SEQUENCIA, so there is one row and one check per item
                    // line, not per product.
                    sqlIntUnicITE.appendSql(" GROUP BY ITE.SEQUENCIA ");
                    sqlIntUnicITE.appendSql(campos.toString());
                    sqlIntUnicITE.setNamedParameter("NUNOTA", nuNota);
                    ResultSet rsIntUnicITE = sqlIntUnicITE.executeQuery();

                    while (rsIntUnicITE.next()) {
                        StringBuffer mensagem = new StringBuffer();
                        BigDecimal max = BigDecimal.ZERO;
                        // A null summed quantity counts as zero.
                        BigDecimal totalNeg = BigDecimalUtil.getValueOrZero(rsIntUnicITE.getBigDecimal("QTDNEG"));

                        //quando o tipo de mensagem e 'S', nao busca previsto nem realizado
                        if (!"S".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
                            //verifica se tem previsto para a meta com os dados da mesma
                            NativeSql sqlIntUnicPrev = new NativeSql(jdbcWrapper);
                            sqlIntUnicPrev.loadSql(getClass(), "Metas_queIntUnicPrev.sql");

                            sqlIntUnicPrev.setNamedParameter("CODMETA", rsIntervaloUnico.getBigDecimal("CODMETA"));
                            // Unflagged dimensions bind ZERO, or "*" for MARCA, instead of the
                            // item's value.
                            if (rsIntervaloUnico.getLong("PRODUTO") != 0) {
                                sqlIntUnicPrev.setNamedParameter("CODPROD", rsIntUnicITE.getBigDecimal("CODPROD"));
                            } else {
                                sqlIntUnicPrev.setNamedParameter("CODPROD", BigDecimal.ZERO);
                            }
                            if (rsIntervaloUnico.getLong("GRUPO") != 0) {
                                sqlIntUnicPrev.setNamedParameter("CODGRUPOPROD", rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
                            } else {
                                sqlIntUnicPrev.setNamedParameter("CODGRUPOPROD", BigDecimal.ZERO);
                            }
                            if (rsIntervaloUnico.getLong("LOCAL") != 0) {
                                sqlIntUnicPrev.setNamedParameter("CODLOCAL", rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
                            } else {
                                sqlIntUnicPrev.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
                            }
                            if (rsIntervaloUnico.getLong("MARCA") != 0) {
                                sqlIntUnicPrev.setNamedParameter("MARCA", rsIntUnicITE.getString("MARCA"));
                            } else {
                                sqlIntUnicPrev.setNamedParameter("MARCA", "*");
                            }

                            ResultSet rsIntUnicPrev = sqlIntUnicPrev.executeQuery();

                            // Only the first previsto row is used. With none, max stays zero and
                            // any positive quantity on the note exceeds it.
                            if (rsIntUnicPrev.next()) {
                                max = rsIntUnicPrev.getBigDecimal("QTDPREV");

                                NativeSql sqlIntUnicReal = new NativeSql(jdbcWrapper);

                                //Se existir previsto para o item, busca realizado
                                sqlIntUnicReal.loadSql(getClass(), "Metas_queIntUnicReal.sql");
                                sqlIntUnicReal.setNamedParameter("NUNOTA", nuNota);
                                sqlIntUnicReal.setNamedParameter("CODEMP", codEmp);
                                sqlIntUnicReal.setNamedParameter("CODPARC", codParc);
                                sqlIntUnicReal.setNamedParameter("CODCENCUS", codCenCus);
                                sqlIntUnicReal.setNamedParameter("CODPROJ", codProj);

                                // The realizado lookup uses the keys of the matched previsto row,
                                // not the item row.
                                sqlIntUnicReal.setNamedParameter("CODMETA", rsIntUnicPrev.getBigDecimal("CODMETA"));
                                sqlIntUnicReal.setNamedParameter("CODPROD", rsIntUnicPrev.getBigDecimal("CODPROD"));
                                sqlIntUnicReal.setNamedParameter("CODGRUPOPROD", rsIntUnicPrev.getBigDecimal("CODGRUPOPROD"));
                                sqlIntUnicReal.setNamedParameter("CODLOCAL", rsIntUnicPrev.getBigDecimal("CODLOCAL"));
                                sqlIntUnicReal.setNamedParameter("MARCA", rsIntUnicPrev.getString("MARCA"));

                                ResultSet rsIntUnicReal = sqlIntUnicReal.executeQuery();
                                if (rsIntUnicReal.next()) {
                                    // totalNeg is this note's quantity plus the already realized
                                    // quantity. For example, QTDNEG 10 plus QTDREAL 35 gives 45,
                                    // which exceeds a QTDPREV of 40.
                                    totalNeg = totalNeg.add(BigDecimalUtil.getValueOrZero(rsIntUnicReal.getBigDecimal("QTDREAL")));
                                }
                                rsIntUnicReal.close();
                            }
                            rsIntUnicPrev.close();
                        }

                        // The comparison is strict and done in double, so a total equal to max
                        // passes.
                        if (totalNeg.doubleValue() > max.doubleValue() || "S".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
                            mensagem.append("Orçamento: ").append(rsIntervaloUnico.getBigDecimal("CODMETA"));
                            if (rsIntervaloUnico.getLong("PRODUTO") != 0) {
                                mensagem.append("Produto: ").append(rsIntUnicITE.getString("DESCRPROD"));
                            }
                            if (rsIntervaloUnico.getLong("GRUPO") != 0) {
                                mensagem.append("Grupo: ").append(rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
                            }
                            if (rsIntervaloUnico.getLong("LOCAL") != 0) {
                                mensagem.append("Local: ").append(rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
                            }
                            if (rsIntervaloUnico.getLong("MARCA") != 0) {
                                mensagem.append("Marca: ").append(rsIntUnicITE.getString("MARCA"));
                            }

                            //apenas avisa, sem solicitar liberacao
                            if ("A".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
                                mensagens.add(new StringBuilder("Qtd acima do permitido.\n").append(mensagem.toString()).toString());
                            } else {
                                DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                                BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                                // The requester is AD_REQUISIT only when that column exists in
                                // TGFCAB and holds a non-empty value. Otherwise it is the
                                // logged-in user.
                                if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                                    codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                                }

                                //Solicita lib intervalo unico
                                LiberacaoSolicitada liberacao = new LiberacaoSolicitada(nuNota, "TGFITE", 54, rsIntUnicITE.getBigDecimal("SEQUENCIA"), mensagem.toString(), max, BigDecimal.ZERO, totalNeg, BigDecimal.ZERO, codRequisit);
                                LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                                // Requests already resolved by processarLiberacao are neither
                                // collected nor reported.
                                if (liberacao.isPendente()) {
                                    liberacoesSolicitadas.add(liberacao);
                                    mensagens.add(mensagem.toString());
                                }

                            }
                        }
                        //aviso de % do intervalo unico
                        else if (rsIntervaloUnico.getDouble("PERCAVISO") > 0) {
                            //Se a quantidade passar do percentual de aviso sobre o previsto, avisa o usuario
                            if (totalNeg.doubleValue() > rsIntervaloUnico.getBigDecimal("PERCAVISO").multiply(max).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX).doubleValue()) {
                                mensagem.append("Orçamento: ").append(rsIntervaloUnico.getBigDecimal("CODMETA")).append(" com mais de ").append(rsIntervaloUnico.getBigDecimal("PERCAVISO")).append("% do previsto.");
                                if (rsIntervaloUnico.getLong("PRODUTO") != 0) {
                                    mensagem.append("Produto: ").append(rsIntUnicITE.getString("DESCRPROD"));
                                }
                                if (rsIntervaloUnico.getLong("GRUPO") != 0) {
                                    mensagem.append("Grupo: ").append(rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
                                }
                                if (rsIntervaloUnico.getLong("LOCAL") != 0) {
                                    mensagem.append("Local: ").append(rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
                                }
                                if (rsIntervaloUnico.getLong("MARCA") != 0) {
                                    mensagem.append("Marca: ").append(rsIntUnicITE.getString("MARCA"));
                                }
                                mensagens.add(new StringBuilder("AVISO: \n").append(mensagem.toString()).toString());
                            }
                        }
                    }
                    rsIntUnicITE.close();
                }
            }
            rsIntervaloUnico.close();

        }
        finally {
            // The session is closed even when a date or SQL error is thrown above.
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Returns true only when the first column of the first row is greater than zero. An empty
     * result gives false.
     */
    private boolean temIntervaloUnico() throws Exception {
        boolean intervaloUnico = false;
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(getClass(), "Metas_queTemIntervaloUnico.sql");

            sql.setNamedParameter("CODTIPOPER", codTipOper);

            ResultSet rs = sql.executeQuery();
            if (rs.next() && rs.getInt(1) > 0) {
                intervaloUnico = true;
            }
        }
        finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return intervaloUnico;
    }

}
