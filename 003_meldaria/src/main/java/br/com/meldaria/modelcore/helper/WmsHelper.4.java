package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.EmpresaFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EnderecoArmazenagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EquipamentoWMSVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TipoEquipamentoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;
import org.jdom.Element;

/**
 * Static helpers for WMS queries and records. Methods that obtain their own JdbcWrapper close it;
 * those that receive one leave it open.
 */
public class WmsHelper {

    /**
     * Plain holder for a barcode's alternative unit data. It has no behaviour of its own.
     */
    public static class HistoricoCodBarras {

        public String codVol;
        public String codBarras;
        public String controle;
        public BigDecimal quantidade;
        public String divideMultiplica;

    }
    /**
     * Retorna a entidade do ItemTarefa com a tarefa e a sequência informadas, ou null se não existir.
     * @param nuTarefaAntigo é o número da Tarefa atual
     * @param sequenciaCon é a sequência do item
     * @param dwfEntityFacade
     */
    public static PersistentLocalEntity getItemTarefaConexao(BigDecimal nuTarefaAntigo, BigDecimal sequenciaCon, EntityFacade dwfEntityFacade) throws Exception {
        Collection<PersistentLocalEntity> colItemTarefaConexaoVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? and this.SEQUENCIA = ?", new Object[]{nuTarefaAntigo, sequenciaCon}));
        // Only the first entity found is returned. An empty result gives null rather than an
        // exception.
        if (!colItemTarefaConexaoVO.isEmpty()) return (PersistentLocalEntity) colItemTarefaConexaoVO.iterator().next();
        return null;
    }

    public static BigDecimal getRoundedContentChild(Element element, String tagName) {
        BigDecimal content = XMLUtils.getContentChildAsBigDecimal(element, tagName);
        // Only values with more than four decimals are rounded. A value with scale 6 comes back
        // with scale 4; null and values with scale 4 or less come back unchanged.
        if (content != null && content.scale() > 4) {
            content = BigDecimalUtil.getRounded(content, 4);
        }
        return content;
    }

    public static String getControle(String controle) {
        // Null or empty input becomes a single space, and any other input is trimmed. Callers that
        // compare CONTROLE get the same value for "no control".
        return (StringUtils.getEmptyAsNull(controle) == null) ? " " : controle.trim();
    }

    /**
     * Filtro que restringe os endereços às faixas de estoque controlado (TGWFEG).
     *
     */
    public static String getFiltroEstoqueControlado() {
        // Returns a bare predicate with no leading or trailing AND, so callers add their own
        // connectors. It refers to EnderecoArmazenagem->ENDERECO, so it only works in finders
        // whose entity has that relation, such as EstoqueEndereco. Addresses are matched by string
        // range between the band's start and end addresses.
        StringBuffer where = new StringBuffer();
        where.append(" EXISTS (SELECT 1 FROM TGWFEG FEG ");
        where.append("			INNER JOIN TGWEND EDI ON (EDI.CODEND = FEG.CODENDINI) ");
        where.append(" 			INNER JOIN TGWEND EDF ON (EDF.CODEND = FEG.CODENDFIN) ");
        where.append(" 			WHERE ");
        where.append("				  EnderecoArmazenagem->ENDERECO BETWEEN EDI.ENDERECO AND EDF.ENDERECO)");
        return where.toString();
    }

    public static HistoricoCodBarras getHistoricoCodBarras(String codBarras, EntityFacade dwfEntityFacade) throws Exception {
        CodProdCodVolPair prodVolPair = buscaCodProdPorCodBarras(codBarras, dwfEntityFacade);
        // Returns null when the barcode resolves to no product or no unit history exists. Only the
        // first matching history row is used, and the controle field is left unset.
        if (prodVolPair != null && prodVolPair.codProd != null) {
            Collection<?> historicosUnAlt = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("HistoricoUnidadeAlternativa", "this.CODPROD = ? AND this.CODBARRA = ?", new Object[]{prodVolPair.codProd, codBarras}));
            if (historicosUnAlt.isEmpty()) {
                return null;
            }
            DynamicVO histVO = (DynamicVO) ((PersistentLocalEntity) historicosUnAlt.iterator().next()).getValueObject();
            HistoricoCodBarras historico = new HistoricoCodBarras();
            historico.codVol = histVO.asString("CODVOL");
            historico.divideMultiplica = histVO.asString("VolumeAlternativo.DIVIDEMULTIPLICA");
            // A null QUANTIDADE is read as zero.
            historico.quantidade = histVO.asBigDecimalOrZero("QUANTIDADE");
            historico.codBarras = codBarras;
            return historico;
        }
        return null;
    }

    /**
     * Retorna a quantidade de itens de volumes em uma conferência.
     */
    public static BigDecimal getNroItensVolume(BigDecimal nuConferencia, JdbcWrapper jdbc) throws Exception {
        NativeSql queNroVolumes = new NativeSql(jdbc);
        queNroVolumes.appendSql("SELECT COUNT(1) FROM TGWIVL WHERE NUCONFERENCIA = :NUCONFERENCIA");
        queNroVolumes.setNamedParameter("NUCONFERENCIA", nuConferencia);
        ResultSet rset = null;
        try {
            rset = queNroVolumes.executeQuery();
            if (rset.next()) {
                // COUNT always returns exactly one row, so the ZERO fallback is only reached if no
                // row comes back at all.
                return rset.getBigDecimal(1);
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Retorna o somatório do peso bruto das tarefas finalizadas do usuário informado;
     * zero quando o tipo de equipamento não tem peso máximo definido.
     *
     */
    public static BigDecimal getPesoAtualEquipamento(DynamicVO tipoEquipVO, BigDecimal codUsu, JdbcWrapper jdbc) throws Exception {
        // At or above this PESOMAX the method returns zero without querying TGWTEC.
        if (tipoEquipVO.asInt("PESOMAX") >= 99999999) return BigDecimal.ZERO;

        NativeSql queBuscaPesoAtual = new NativeSql(jdbc);
        queBuscaPesoAtual.appendSql("SELECT SUM(PESOBRUTO) ");
        queBuscaPesoAtual.appendSql("  FROM TGWTEC ");
        queBuscaPesoAtual.appendSql(" WHERE CODUSU = :CODUSU ");
        queBuscaPesoAtual.appendSql("   AND SITUACAO = 'F'");
        queBuscaPesoAtual.setNamedParameter("CODUSU", codUsu);
        ResultSet rset = queBuscaPesoAtual.executeQuery();
        BigDecimal pesoBruto = BigDecimal.ZERO;
        if (rset.next()) {
            // SUM over no rows yields a null column, which becomes zero here.
            pesoBruto = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
        }
        rset.close();
        return pesoBruto;
    }

    /**
     * Retorna a quantidade disponível em outros endereços, que não
     * o de destino do item de tarefa informado.
     *
     * @throws Exception
     */
    public static BigDecimal getQtdDisponivelOutrosEnderecos(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO ittVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{nuTarefa, sequencia});

        EstoqueEnderecoPK estPK = EstoqueEnderecoPK.montaPorEndDestino(ittVO);
        return getQtdDisponivelOutrosEnderecos(estPK);
    }

    /**
     * Retorna a quantidade disponível em outros endereços, que não
     * o informado. Desconsidera os endereços de avaria, perda, sobra, divergência e garantia da empresa.
     *
     * @throws Exception
     */
    public static BigDecimal getQtdDisponivelOutrosEnderecos(EstoqueEnderecoPK estPK) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", estPK.getCodEmp());
        BigDecimal codEndAvaria = empVO.asBigDecimal("CODENDAVARIA");
        BigDecimal codEndPerda = empVO.asBigDecimal("CODENDPERDA");
        BigDecimal codEndSobra = empVO.asBigDecimal("CODENDSOBRA");
        BigDecimal codEndDivergencia = empVO.asBigDecimal("CODENDDIVERG");

        // Each "?" appended to where needs its value added to params at the same step, because the
        // finder binds them by position. The clause must end without a trailing AND, which is why
        // CODEMP comes last.
        Collection<Object> params = new ArrayList<Object>();
        StringBuffer where = new StringBuffer();

        where.append("this.CODEND <> ? AND ");
        params.add(estPK.getCodEnd());

        where.append("NOT EXISTS(SELECT 1 FROM TGWDCA WHERE CODEND = this.CODEND) AND ");

        where.append("EnderecoArmazenagem->EXCLCONF = 'N' AND ");
        where.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");

        DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", estPK.getCodEnd());
        // Only for an intermediate picking address is the search narrowed to the controlled stock
        // bands.
        if ("S".equals(endVO.asString("PICKINGINTERMEDIARIO"))) {
            where.append(getFiltroEstoqueControlado()).append(" AND ");
        }

        // Each company address (damage, loss, surplus, divergence) is excluded only when the
        // company defines it. A null field adds neither a clause nor a parameter.
        if (codEndAvaria != null) {
            where.append("this.CODEND <> ? AND ");
            params.add(codEndAvaria);
        }
        if (codEndPerda != null) {
            where.append("this.CODEND <> ? AND ");
            params.add(codEndPerda);
        }
        if (codEndSobra != null) {
            where.append("this.CODEND <> ? AND ");
            params.add(codEndSobra);
        }
		if (codEndDivergencia != null) {
			where.append("this.CODEND <> ? AND ");
			params.add(codEndDivergencia);
		}
        // The guarantee address is taken for the company of the informed address (endVO), while
        // the other excluded addresses come from estPK's company. A zero result means there is
        // none to exclude.
        BigDecimal codEndGarantia = getWmsEnderecoGarantia(endVO.asBigDecimal("CODEMP"), dwfEntityFacade);
        if (codEndGarantia.intValue() != 0) {
            where.append("this.CODEND <> ? AND ");
            params.add(codEndGarantia);
        }
        where.append("this.CODPROD = ? AND ");
        params.add(estPK.getCodProd());
        where.append("this.CODLOCAL = ? AND ");
        params.add(estPK.getCodLocal());
        where.append("this.CONTROLE = ? AND ");
        params.add(estPK.getControle());
        where.append("this.CODEMP = ? ");
        params.add(estPK.getCodEmp());

        Collection<?> enderecos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EstoqueEndereco", where.toString(), params.toArray()), EstoqueEnderecoVO.class);
        BigDecimal qtd = BigDecimal.ZERO;
        Iterator<?> ite = enderecos.iterator();
        while (ite.hasNext()) {
            EstoqueEnderecoVO outroEstVO = (EstoqueEnderecoVO) ite.next();
            // Only stock not already committed to pending exits counts. ESTOQUE 10 with SAIDASPEND
            // 4 adds 6.
            BigDecimal qtdDispo = outroEstVO.getESTOQUE().subtract(outroEstVO.getSAIDASPEND());
            // Converte caso o lote em outro endereço possua volume diferente.
            if (!estPK.getCodVol().equals(outroEstVO.getCODVOL())) {
                ProdutoVO produto = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{estPK.getCodProd()}, ProdutoVO.class);
                // The converted quantity is cut to a whole number through intValue, so 2.7 units
                // converted into the caller's volume add 2, not 2.7. A null result from the
                // conversion adds zero.
                qtdDispo = BigDecimal.valueOf(BigDecimalUtil.getValueOrZero(converteQuantidadePorUnidadeVolume(produto, qtdDispo, outroEstVO.getCODVOL(), estPK.getCodVol())).intValue());
            }
            qtd = qtd.add(qtdDispo);
        }
        return qtd;
    }

    /**
     * Retorna a situação nas tabela de WMS para a nota informada.
     *
     * @throws Exception
     */
    public static String getSituacaoWMS(BigDecimal nuNota) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql queSituacaoWMS = new NativeSql(jdbc);
            queSituacaoWMS.loadSql(WmsHelper.class, "queSituacaoWMS.sql");
            queSituacaoWMS.setNamedParameter("NUNOTA", nuNota);
            rset = queSituacaoWMS.executeQuery();
            // An empty string, not null, signals that the query returned no row.
            String result = "";
            if (rset.next()) {
                result = encode(jdbc, rset.getString(1));
            }
            return result;
        } finally {
            // The result set is closed before the session. Both closes run even when the query
            // fails.
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Retorna a situação nas tabela de WMS para o recebimento informado.
     *
     * @throws Exception
     */
    public static String getSituacaoRecebimentoWMS(BigDecimal nuRecebimento) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql queSituacaoWMS = new NativeSql(jdbc);
            queSituacaoWMS.loadSql(WmsHelper.class, "queSituacaoRecebimentoWMS.sql");
            queSituacaoWMS.setNamedParameter("NURECEBIMENTO", nuRecebimento);
            rset = queSituacaoWMS.executeQuery();
            String result = "";
            if (rset.next()) {
                result = encode(jdbc, rset.getString(1));
            }
            return result;
        } finally {
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Retorna o status nas tabela de WMS para a nota informada.
     */
    public static String getStatusWMS(BigDecimal nuNota) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql queStatusWMS = new NativeSql(jdbc);
            queStatusWMS.loadSql(WmsHelper.class, "queStatusWMS.sql");
            queStatusWMS.setNamedParameter("NUNOTA", nuNota);
            rset = queStatusWMS.executeQuery();
            String result = "";
            if (rset.next()) {
                result = encode(jdbc, rset.getString(1));
            }
            return result;
        } finally {
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Retorna a situação nas tabela de WMS para a separação informada.
     *
     * @throws Exception
     */
    public static String getSituacaoSeparacaoWMS(BigDecimal nuSeparacao) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql queSituacaoWMS = new NativeSql(jdbc);
            queSituacaoWMS.loadSql(WmsHelper.class, "queSituacaoSeparacaoWMS.sql");
            queSituacaoWMS.setNamedParameter("NUSEPARACAO", nuSeparacao);
            rset = queSituacaoWMS.executeQuery();
            String result = "";
            if (rset.next()) {
                result = encode(jdbc, rset.getString(1));
            }
            return result;
        } finally {
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Consulta os itens de tarefa em trânsito a partir do endereço de origem informado.
     * Considera apenas itens não finalizados nem cancelados que tenham transferência registrada.
     *
     * @throws Exception
     */
    public static Collection<ItemTarefaVO> getTarefasEmTransito(EstoqueEnderecoPK estPK) throws Exception {
        // Matches on the origin volume (CODVOLORIG) as well, so the same lot held in another
        // volume is not counted.
        Collection<ItemTarefaVO> itensTarefa = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", "this.CODENDORIGEM = ? and this.CODPROD = ? and this.CODEMP = ? and this.CODVOLORIG = ? and this.CONTROLE = ? and this.SITUACAO NOT IN('F','C') and exists (select 1 from TGWTRAN trn where trn.NUTAREFA = this.NUTAREFA and trn.SEQUENCIA = this.SEQUENCIA)", new Object[]{estPK.getCodEnd(), estPK.getCodProd(), estPK.getCodEmp(), estPK.getCodVol(), estPK.getControle()}), ItemTarefaVO.class);
        return itensTarefa;
    }

    /**
     * Soma a quantidade de origem dos itens de tarefa em trânsito.
     *
     * @throws Exception
     */
    public static BigDecimal getQtdEmTransito(EstoqueEnderecoPK estPK) throws Exception {
        BigDecimal result = BigDecimal.ZERO;
        Iterator<ItemTarefaVO> ite = getTarefasEmTransito(estPK).iterator();
        while (ite.hasNext()) {
            // Sums QTDORIG of every matching open item. An empty result gives zero.
            result = result.add(ite.next().getQTDORIG());
        }
        return result;
    }

    public static BigDecimal getQtdAtualEnderecoOrigemTarefa(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO ittVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{nuTarefa, sequencia});
        EstoqueEnderecoPK estPK = EstoqueEnderecoPK.montaPorEndOrigem(ittVO);
        DynamicVO estVO = null;
        try {
            estVO = estPK.find(dwfEntityFacade);
        } catch (FinderException e) { // Sem registro de estoque, considera zero
            estVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EstoqueEndereco");
            estVO.setProperty("ESTOQUE", BigDecimal.ZERO);
        }
        // Current stock at the origin, minus what is already in transit from it. ESTOQUE 10 with 3
        // in transit returns 7. With no stock record the base is zero, so the result can be
        // negative.
        return estVO.asBigDecimalOrZero("ESTOQUE").subtract(getQtdEmTransito(estPK));
    }

    public static BigDecimal getTotalSaidasPendentesEnderecoOrigemTarefa(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO ittVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{nuTarefa, sequencia});
        EstoqueEnderecoPK estPK = EstoqueEnderecoPK.montaPorEndOrigem(ittVO);
        DynamicVO estVO = null;
        try {
            estVO = estPK.find(dwfEntityFacade);
        } catch (FinderException e) { // Sem registro de estoque, considera zero
            estVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EstoqueEndereco");
            estVO.setProperty("SAIDASPEND", BigDecimal.ZERO);
        }
        return estVO.asBigDecimalOrZero("SAIDASPEND");
    }

    /**
     * Localiza um equipamento específico e o tipo de equipamento correspondente.
     * Para a tarefa de código 6, não realiza validações e retorna null.
     */
    public static TipoEquipamentoVO getTipoEquipamento(BigDecimal codEquipamento, BigDecimal codTarefa, JdbcWrapper jdbc) throws Exception {
        // For task code 6 there is no lookup or stopped-equipment check, and the method returns
        // null. Callers must handle that.
        if (codTarefa.intValue() != 6) {
            EquipamentoWMSVO equipamentoVO = null;
            try {
                equipamentoVO = (EquipamentoWMSVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("EquipamentoWMS", codEquipamento, EquipamentoWMSVO.class);
            } catch (FinderException e) {
                // A missing equipment record becomes an IllegalStateException naming the code,
                // rather than a FinderException.
                throw new IllegalStateException("Não foi possível encontrar o equipamento " + codEquipamento);
            }

            // O equipamento está parado se houver registro sem DHFIM ou com DHFIM ainda no futuro.
            NativeSql queValidaTipoEquipamento = new NativeSql(jdbc);
            queValidaTipoEquipamento.appendSql("SELECT COUNT(1) FROM TGWRPR WHERE CODEQUIP = :CODEQUIP AND (DHFIM IS NULL OR :DTNOW < DHFIM)");
            queValidaTipoEquipamento.setNamedParameter("CODEQUIP", codEquipamento);
            queValidaTipoEquipamento.setNamedParameter("DTNOW", TimeUtils.getNow());
            ResultSet rset = queValidaTipoEquipamento.executeQuery();
            boolean equipamentoParado = rset.next() && rset.getInt(1) > 0;
            rset.close();
            if (equipamentoParado) {
                // Stopped equipment is rejected with IllegalArgumentException, so no equipment
                // type is returned for it.
                throw new IllegalArgumentException("O equipamento selecionado está registrado como parado.");
            }
            return (TipoEquipamentoVO) ((DynamicVO) equipamentoVO.getTipoEquipamento()).wrapInterface(TipoEquipamentoVO.class);
        } else {
            return null;
        }
    }

    public static PersistentLocalEntity insereTransferenciaWmsEmAberto(BigDecimal nuTarefa, BigDecimal codUsu, boolean tarefaAtomica, EntityFacade dwfEntityFacade) throws Exception {
        // Same as the overload below with no receipt number, so NURECEBIMENTO is stored as null.
        return insereTransferenciaWmsEmAberto(nuTarefa, codUsu, tarefaAtomica, dwfEntityFacade, null);
    }

    public static PersistentLocalEntity insereTransferenciaWmsEmAberto(BigDecimal nuTarefa, BigDecimal codUsu, boolean tarefaAtomica, EntityFacade dwfEntityFacade, BigDecimal nuRecebimento) throws Exception {
        DynamicVO transferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TransferenciaWMS");
        // Tarefas atômicas são geradas como finalizadas 
        transferenciaVO.setProperty("SITUACAO", tarefaAtomica ? "F" : "A");
        transferenciaVO.setProperty("NUTAREFA", nuTarefa);
        transferenciaVO.setProperty("CODUSU", codUsu);
        transferenciaVO.setProperty("DTALTER", TimeUtils.getNow());
        // NURECEBIMENTO may be null. The transfer is then tied to no receipt.
        transferenciaVO.setProperty("NURECEBIMENTO", nuRecebimento);
        return dwfEntityFacade.createEntity("TransferenciaWMS", (EntityVO) transferenciaVO);
    }

    /**
     * Valida o endereço para a empresa informada: o endereço não pode ter estoque
     * de outras empresas e, se a empresa tiver endereço WMS definido, precisa
     * estar contido nele.
     *
     */
    public static boolean isEnderecoValido(EnderecoArmazenagemVO endVO, BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        // Any stock or pending entry above zero from another company at this address makes it
        // invalid, even before the company's own WMS address is checked.
        Collection estoqueOutrasEmpresas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstoqueEndereco", "this.CODEND = ? and this.CODEMP <> ? and this.ESTOQUE + this.ENTRADASPEND > 0", new Object[]{endVO.getCODEND(), codEmp}));
        if (!estoqueOutrasEmpresas.isEmpty()) return false;
        try {
            EmpresaFinanceiroVO empresaVO = (EmpresaFinanceiroVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{codEmp}, EmpresaFinanceiroVO.class);
            // A company with no WMS root address, null or zero, accepts any address not blocked
            // above.
            if (empresaVO.getCODENDWMS() == null || empresaVO.getCODENDWMS().intValue() == 0) return true;
            EnderecoArmazenagemVO enderecoPaiVO = (EnderecoArmazenagemVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[]{empresaVO.getCODENDWMS()}, EnderecoArmazenagemVO.class);
            // Containment is a prefix test on the address text. For a root "01.02", "01.02.05"
            // passes and "01.03.01" fails.
            if (!endVO.getENDERECO().startsWith(enderecoPaiVO.getENDERECO())) return false;
            return true;
        } catch (FinderException e) {
            return false;
        }
    }

}
