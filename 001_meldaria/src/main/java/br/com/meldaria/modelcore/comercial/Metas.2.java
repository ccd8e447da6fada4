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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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

/**
 * Checks a note's or financial entry's header values against budget goals. Warnings go into
 * mensagens, and release requests that are still pending go into liberacoesSolicitadas.
 */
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
	private Timestamp dtEntSai;

    private double valor;

    /**
     * Builds one "entity" element per transfer from the listed fields. It adds one child per
     * foreign-key description, sends everything as a single client event, and only then cancels
     * the service when eFinanceiro() or ehConfirmacaoCentralNotas() is true.
     */
    private void lancarSolicitacaoLibOrcamento(Collection<PersistentLocalEntity> transferencias)
            throws PersistenceException {
            String fields = "TIPO,OBSERVACAO,CODMETA,DTREF,CODUSU,CODUSULIB,VLRDESDOB,VALOR,"
                    + "CODCENCUS,CODNAT,CODPROJ,CODPROD,CODLOCAL,CONTROLE,MARCA";

            List<Pair> descrFKs = new ArrayList<Pair>();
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
                Element entityElem = ValueObjectManager.getSingleton()
                        .buildElementFromValueObject(transfVO, true, "entity", fields);
                // The value is read through a dotted path but written under an underscore name, so
                // "Natureza.DESCRNAT" becomes the element "Natureza_DESCRNAT".
                for (Pair fk : descrFKs) { entityElem.addContent(
                    new Element(fk.getFirst() + "_" + fk.getSecond())
                        .addContent(transfVO.asString(fk.getFirst() + "." + fk.getSecond()))); }
                elements.addContent(entityElem);
            }
            ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.solicitacao.liberacao.orcamento",
                elements);
            if (eFinanceiro() || ehConfirmacaoCentralNotas()) {
                throw new ServiceCanceledException("Possui solicita\u00e7\u00e3o de libera\u00e7\u00e3o de or\u00e7amento.");
            }
    }

    /**
     * With no nuFin, only the given entities are removed, one by one. With a nuFin, the passed
     * collection is ignored and every Transferencia of that NUFIN is deleted except those with
     * TIPO 'C' or 'M'.
     */
    private void limparTra(Collection<PersistentLocalEntity> transferencias, BigDecimal nuFin) throws Exception {
        //Limpo as transferencias existentes
        if (nuFin == null) {
            for (PersistentLocalEntity transfEntity : transferencias) {
                transfEntity.remove();
            }
        } else {
            this.dwfEntityFacade
                .removeByCriteria(new FinderWrapper("Transferencia",
                    " this.NUFIN = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M' ", new Object[] { nuFin }));
        }
    }

    /**
     * Loads the header fields that the goal queries filter on. A null header is registered as an
     * error and thrown as IllegalArgumentException.
     */
    public void inicializaNota(DynamicVO cabVO) {
        if (cabVO == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"CORE_E00966",
                new IllegalArgumentException("Erro Interno: Inicializar a nota para verificar as metas!"));
        }
        this.nuNota = cabVO.asBigDecimal("NUNOTA");
        // Item-level keys, marca and controle are reset so that a reused instance carries nothing
        // from an earlier document.
        this.nuFin = BigDecimal.ZERO;
        this.codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");
        this.codEmp = cabVO.asBigDecimalOrZero("CODEMP");
        this.codCenCus = cabVO.asBigDecimalOrZero("CODCENCUS");
        this.codNat = cabVO.asBigDecimalOrZero("CODNAT");
        this.codProj = cabVO.asBigDecimalOrZero("CODPROJ");
        this.codParc = cabVO.asBigDecimalOrZero("CODPARC");
        this.codReg = cabVO.asBigDecimalOrZero("Parceiro.CODREG");
        // Unlike the other codes, CODVEND is not defaulted to zero and may stay null.
        this.codVend = cabVO.asBigDecimal("CODVEND");
        this.codProd = BigDecimal.ZERO;
        this.codGrupoProd = BigDecimal.ZERO;
        this.codLocal = BigDecimal.ZERO;
        this.dtNeg = cabVO.asTimestamp("DTNEG");
        // Both the due date and the movement date are taken from DTNEG, not from a field of their
        // own.
        this.dtVenc = cabVO.asTimestamp("DTNEG");
        this.dtMov = cabVO.asTimestamp("DTNEG");
        this.dtEntSai = cabVO.asTimestamp("DTENTSAI");
        this.valor = cabVO.asDouble("VLRNOTA");
        this.marca = "";
        this.controle = "";
        DynamicVO naturezaVO = cabVO.asDymamicVO("Natureza");
        // A note without a Natureza gets group zero instead of failing.
        this.codGrupoNat = (naturezaVO != null ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT") : BigDecimal.ZERO);
    }

    /**
     * For each goal row returned for this operation, company, partner, cost center and project, it
     * checks the reference date. Unless TIPOMSG is 'I', it also checks the item quantities against
     * the planned quantity for the goal dimensions that are switched on.
     */
    private void validarIntervaloUnico() throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            NativeSql sqlIntervaloUnico = new NativeSql(jdbcWrapper);
            sqlIntervaloUnico.loadSql(getClass(), "Metas_queIntervaloUnico.sql");
            sqlIntervaloUnico.setNamedParameter("CODTIPOPER", this.codTipOper);
            sqlIntervaloUnico.setNamedParameter("CODEMP", this.codEmp);
            sqlIntervaloUnico.setNamedParameter("CODPARC", this.codParc);
            sqlIntervaloUnico.setNamedParameter("CODCENCUS", this.codCenCus);
            sqlIntervaloUnico.setNamedParameter("CODPROJ", this.codProj);
            ResultSet rsIntervaloUnico = sqlIntervaloUnico.executeQuery();
            Timestamp data = null;
            while (rsIntervaloUnico.next()) {
                // TIPODATA picks the date compared with DTFIM: 'L' movement, 'N' negotiation, 'E'
                // entry/exit.
                if ("L".equals(rsIntervaloUnico.getString("TIPODATA"))) {
                    data = this.dtMov;
                } else if ("N".equals(rsIntervaloUnico.getString("TIPODATA"))) {
                    data = this.dtNeg;
                } else if ("E".equals(rsIntervaloUnico.getString("TIPODATA"))) {
                    data = this.dtEntSai;
                }

                // The first goal whose DTFIM is earlier than the reference date aborts the whole
                // check. The message shows DTFIM as dd/mm/yyyy and the goal code.
                if (data.after(rsIntervaloUnico.getTimestamp("DTFIM")))
                    throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E00967",
                        new Exception(String.format("Data posterior a data m\u00e1xima " +
                            "'%s' permitida no Or\u00e7amento: %s.", TimeUtils
                            .formataDDMMYYYY(rsIntervaloUnico.getTimestamp("DTFIM")), rsIntervaloUnico
                            .getBigDecimal("CODMETA"))));
                // TIPOMSG 'I' goals get only the date check.
                if ("I".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
                    continue;
                }
                if (rsIntervaloUnico.getLong("PRODUTO") != 0L || rsIntervaloUnico
                    .getLong("GRUPO") != 0L || rsIntervaloUnico
                    .getLong("LOCAL") != 0L || rsIntervaloUnico
                    .getLong("MARCA") != 0L) {
                    // The same fragment goes into both SELECT and GROUP BY, so every extra column
                    // is also grouped. Each fragment starts with a comma because it always follows
                    // ITE.SEQUENCIA.
                    StringBuffer campos = new StringBuffer();
                    if (rsIntervaloUnico.getLong("PRODUTO") != 0L)
                        campos.append(" , ITE.CODPROD, PRO.DESCRPROD ");
                    if (rsIntervaloUnico.getLong("GRUPO") != 0L)
                        campos.append(" , PRO.CODGRUPOPROD ");
                    if (rsIntervaloUnico.getLong("LOCAL") != 0L)
                        campos.append(" , ITE.CODLOCALORIG ");
                    if (rsIntervaloUnico.getLong("MARCA") != 0L)
                        campos.append(" , PRO.MARCA ");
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
                    // Notes with TIPMOV 'E' are never counted. For TIPMOV 'O', only pending items
                    // count.
                    sqlIntUnicITE.appendSql("   AND TGFCAB.TIPMOV <> 'E' ");
                    sqlIntUnicITE.appendSql("   AND (TGFCAB.TIPMOV <> 'O' OR ITE.PENDENTE = 'S') ");
                    sqlIntUnicITE.appendSql(" GROUP BY ITE.SEQUENCIA ");
                    sqlIntUnicITE.appendSql(campos.toString());
                    sqlIntUnicITE.setNamedParameter("NUNOTA", this.nuNota);
                    ResultSet rsIntUnicITE = sqlIntUnicITE.executeQuery();
                    StringBuffer mensagem = new StringBuffer();
                    while (rsIntUnicITE.next()) {
                        BigDecimal max = BigDecimal.ZERO;
                        BigDecimal totalNeg = BigDecimalUtil.getValueOrZero(rsIntUnicITE.getBigDecimal("QTDNEG"));
                        // When TIPOMSG is 'S', no planned quantity is looked up, so max stays
                        // zero. Every item then goes to the release branch, because that condition
                        // also tests for 'S'.
                        if (!"S".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
                            NativeSql sqlIntUnicPrev = new NativeSql(jdbcWrapper);
                            sqlIntUnicPrev.loadSql(getClass(), "Metas_queIntUnicPrev.sql");
                            sqlIntUnicPrev.setNamedParameter("CODMETA", rsIntervaloUnico.getBigDecimal("CODMETA"));
                            // Dimensions that the goal does not split by are bound as zero, or "*"
                            // for MARCA.
                            if (rsIntervaloUnico.getLong("PRODUTO") != 0L) {
                                sqlIntUnicPrev.setNamedParameter("CODPROD", rsIntUnicITE.getBigDecimal("CODPROD"));
                            } else {
                                sqlIntUnicPrev.setNamedParameter("CODPROD", BigDecimal.ZERO);
                            }
                            if (rsIntervaloUnico.getLong("GRUPO") != 0L) {
                                sqlIntUnicPrev.setNamedParameter("CODGRUPOPROD", rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
                            } else {
                                sqlIntUnicPrev.setNamedParameter("CODGRUPOPROD", BigDecimal.ZERO);
                            }
                            if (rsIntervaloUnico.getLong("LOCAL") != 0L) {
                                sqlIntUnicPrev.setNamedParameter("CODLOCAL", rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
                            } else {
                                sqlIntUnicPrev.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
                            }
                            if (rsIntervaloUnico.getLong("MARCA") != 0L) {
                                sqlIntUnicPrev.setNamedParameter("MARCA", rsIntUnicITE.getString("MARCA"));
                            } else {
                                sqlIntUnicPrev.setNamedParameter("MARCA", "*");
                            }
                            ResultSet rsIntUnicPrev = sqlIntUnicPrev.executeQuery();
                            if (rsIntUnicPrev.next()) {
                                // Only the first planned row is used. If none is found, max stays
                                // zero and any positive quantity exceeds it.
                                max = rsIntUnicPrev.getBigDecimal("QTDPREV");
                                NativeSql sqlIntUnicReal = new NativeSql(jdbcWrapper);
                                sqlIntUnicReal.loadSql(getClass(), "Metas_queIntUnicReal.sql");
                                sqlIntUnicReal.setNamedParameter("NUNOTA", this.nuNota);
                                sqlIntUnicReal.setNamedParameter("CODEMP", this.codEmp);
                                sqlIntUnicReal.setNamedParameter("CODPARC", this.codParc);
                                sqlIntUnicReal.setNamedParameter("CODCENCUS", this.codCenCus);
                                sqlIntUnicReal.setNamedParameter("CODPROJ", this.codProj);
                                sqlIntUnicReal.setNamedParameter("CODMETA", rsIntUnicPrev.getBigDecimal("CODMETA"));
                                sqlIntUnicReal.setNamedParameter("CODPROD", rsIntUnicPrev.getBigDecimal("CODPROD"));
                                sqlIntUnicReal.setNamedParameter("CODGRUPOPROD", rsIntUnicPrev.getBigDecimal("CODGRUPOPROD"));
                                sqlIntUnicReal
                                    .setNamedParameter("CODLOCAL", rsIntUnicPrev.getBigDecimal("CODLOCAL"));
                                sqlIntUnicReal.setNamedParameter("MARCA", rsIntUnicPrev.getString("MARCA"));
                                ResultSet rsIntUnicReal = sqlIntUnicReal.executeQuery();
                                if (rsIntUnicReal.next()) {
                                    // The goal's realized quantity is added to this note's own
                                    // quantity. For example, 30 on the note plus 80 realized
                                    // against a plan of 100 gives 110, which exceeds the plan.
                                    totalNeg = totalNeg.add(
                                        BigDecimalUtil.getValueOrZero(rsIntUnicReal.getBigDecimal("QTDREAL")));
                                }
                                rsIntUnicReal.close();
                            }
                            rsIntUnicPrev.close();
                        }
                        // The comparison is done in double, and equal values do not exceed.
                        if (totalNeg.doubleValue() > max.doubleValue()
                            || "S".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
                            mensagem.append("Or\u00e7amento: ").append(rsIntervaloUnico.getBigDecimal("CODMETA"));
                            if (rsIntervaloUnico.getLong("PRODUTO") != 0L)
                                mensagem.append("Produto: ").append(rsIntUnicITE.getString("DESCRPROD"));
                            if (rsIntervaloUnico.getLong("GRUPO") != 0L)
                                mensagem.append("Grupo: ").append(rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
                            if (rsIntervaloUnico.getLong("LOCAL") != 0L)
                                mensagem.append("Local: ").append(rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
                            if (rsIntervaloUnico.getLong("MARCA") != 0L)
                                mensagem.append("Marca: ").append(rsIntUnicITE.getString("MARCA"));
                            // TIPOMSG 'A' only records a message. Any other type that reaches this
                            // point asks for a release.
                            if ("A".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
                                this.mensagens.add("Qtd acima do permitido.\n" + mensagem.toString());
                                continue;
                            }
                            DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                                .findEntityByPrimaryKeyAsVO("CabecalhoNota", this.nuNota);
                            // The requester is the logged-in user unless TGFCAB has an AD_REQUISIT
                            // column holding a non-empty value for this note.
                            BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                            if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") &&
                                !BigDecimalUtil.isEmpty(cabVO
                                .asBigDecimal("AD_REQUISIT"))) {
                                codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                            }
                            LiberacaoSolicitada liberacao = new LiberacaoSolicitada(
                                    this.nuNota, "TGFITE", 54, rsIntUnicITE
                                    .getBigDecimal("SEQUENCIA"), mensagem.toString(), max, BigDecimal.ZERO, totalNeg,
                                    BigDecimal.ZERO, codRequisit);
                            // The release is kept, and its message recorded, only if it is still
                            // pending after processing.
                            LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                            if (liberacao.isPendente()) {
                                this.liberacoesSolicitadas.add(liberacao);
                                this.mensagens.add(mensagem.toString());
                            }
                            continue;
                        }
                        // A warning is given when the quantity did not exceed the plan but passed
                        // PERCAVISO percent of it. For example, PERCAVISO 80 and max 200 give a
                        // limit of 160, so 170 warns. A PERCAVISO of zero or less turns the
                        // warning off.
                        if (rsIntervaloUnico.getDouble("PERCAVISO") > 0.0D && totalNeg
                            .doubleValue() > rsIntervaloUnico
                            .getBigDecimal("PERCAVISO")
                            .multiply(max).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)
                            .doubleValue()) {
                            mensagem.append("Or\u00e7amento: ").append(rsIntervaloUnico.getBigDecimal("CODMETA"))
                                .append(" com mais de ")
                                .append(rsIntervaloUnico.getBigDecimal("PERCAVISO")).append("% do previsto.");
                            if (rsIntervaloUnico.getLong("PRODUTO") != 0L)
                                mensagem.append("Produto: ").append(rsIntUnicITE.getString("DESCRPROD"));
                            if (rsIntervaloUnico.getLong("GRUPO") != 0L)
                                mensagem.append("Grupo: ").append(rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
                            if (rsIntervaloUnico.getLong("LOCAL") != 0L)
                                mensagem.append("Local: ").append(rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
                            if (rsIntervaloUnico.getLong("MARCA") != 0L)
                                mensagem.append("Marca: ").append(rsIntUnicITE.getString("MARCA"));
                            this.mensagens.add("AVISO: \n" + mensagem.toString());
                        }
                    }
                    rsIntUnicITE.close();
                    continue;
                }
            }
            rsIntervaloUnico.close();
        } finally {
            // The session is closed even when the date check or a query throws.
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Returns true only when the first column of the first row, counted for this operation type,
     * is above zero. No row, or zero, gives false.
     */
    private boolean temIntervaloUnico() throws Exception {
        boolean intervaloUnico = false;
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(getClass(), "Metas_queTemIntervaloUnico.sql");
            sql.setNamedParameter("CODTIPOPER", this.codTipOper);
            ResultSet rs = sql.executeQuery();
            if (rs.next() && rs.getInt(1) > 0)
                intervaloUnico = true;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
        return intervaloUnico;
    }
}
