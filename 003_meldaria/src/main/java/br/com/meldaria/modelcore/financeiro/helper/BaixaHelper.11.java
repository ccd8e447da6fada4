package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosMensaisInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.financeiro.util.TipoJurosMulta;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class BaixaHelper implements Serializable {

    private Collection mensagens;
    private Collection liberacoesSolicitadas;
    private EntityFacade dwfFacade;
    private BigDecimal usuarioLogado;
    private boolean baixandoPeloEDI;
    private boolean baixandoPelaBaixaAutomatica;
    private FinanceiroVO tituloEmBaixaVO;
    private boolean paramUsaLiberacaoLimites;
    private double valorInformadoBaixa;
    private DadosBaixa dadosBaixa;
    private Map<String, OutrosImpostosMensaisInfo> resumoOutrosImpostosBaixaAuto;
    private boolean baixaAgrupada;

    private void validaBaixa() throws Exception {
        // An already written-off title is rejected before any date, cash or advance check.
        Timestamp dhbaixa = tituloEmBaixaVO.getDHBAIXA();
        if (dhbaixa != null) {
            throw new MGEModelException("Título já baixado!");
        }
        // The write-off date must fall inside the period allowed to the logged user.
        FinanceiroUtils.validaBaixaNoPeriodoPermitido(dadosBaixa.getDataBaixa(),usuarioLogado.intValue());

        DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(usuarioLogado);
        if (caixaVO != null) {
            int nuCaixa = caixaVO.asInt("NUCAIXA");

            Timestamp dtAtual = new Timestamp(TimeUtils.getToday());
            Timestamp dtLctoBaixa = dadosBaixa.getDataBaixa();

            //Se houver Controle de caixa aberto, este método exige que as datas sejam iguais. Ou seja, baixa só na data do servidor.
            if (nuCaixa != 0 && dtLctoBaixa.getTime() != dtAtual.getTime()) {
                throw new Exception("Controle de caixa não está preparado para data diferente da data do servidor.");
            }
        }
        // Provisions are rejected regardless of write-off source.
        if ("S".equals(tituloEmBaixaVO.getPROVISAO())) {
            throw new MGEModelException("Provisões não podem ser baixadas!");
        }
        boolean usaAntecipacaoBaixa = (Boolean) MGECoreParameter.getParameter("fin.usa.antecipacao.baixa");
        // The advance lookup runs whenever the parameter is on, except for an automatic write-off
        // that already filters by advance.
        if ((!dadosBaixa.isBaixaAutomatica() && usaAntecipacaoBaixa)
                || (dadosBaixa.isBaixaAutomatica() && usaAntecipacaoBaixa && !dadosBaixa.isTemFiltroAntecipacaoBx())
        ) {
            FinderWrapper finderAdiantamento = new FinderWrapper("AdiantamentoBaixaFinanceiro", "NUFIN = ?", new Object[]{tituloEmBaixaVO.asBigDecimal("NUFIN")});
            finderAdiantamento.setMaxResults(-1);
            Collection<?> adiantamentos = dwfFacade.findByDynamicFinderAsVO(finderAdiantamento);
            if (!adiantamentos.isEmpty()) {
                DynamicVO adiantamentoVO = (DynamicVO) adiantamentos.iterator().next();
                throw new Exception("Esse título pertence a Antecipação de Baixa número  " + adiantamentoVO.asBigDecimal("NUANTECIPA") + " , não pode ser baixado individualmente.");
            }
        }

        // before() is strict, so a reconciliation date equal to the write-off date is accepted.
        if ((dadosBaixa.getDadosBancarios().getDataConciliacao() != null) && dadosBaixa.getDadosBancarios().getDataConciliacao().before(dadosBaixa.getDataBaixa())) {
            throw new Exception("A data da conciliação não pode ser menor que a data da baixa.");
        }

        // This block applies only to an expense title with a positive pending amount, DESDOBDUPL
        // "F", a nonzero NUNOTA and ORIGEM "E". Null fields count as empty or zero, so they never
        // match.
        if ((dadosBaixa.getDadosPendencia() != null) && (dadosBaixa.getDadosPendencia().getVlrTotal() > 0) && ehDespesa()
                && "F".equals(StringUtils.getNullAsEmpty(tituloEmBaixaVO.asString("DESDOBDUPL")))
                && (BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.asBigDecimal("NUNOTA")).compareTo(BigDecimal.ZERO) != 0)
                && ("E".equals(StringUtils.getNullAsEmpty(tituloEmBaixaVO.asString("ORIGEM"))))
        ) {
            DynamicVO topVO = tituloEmBaixaVO.asDymamicVO("TipoOperacao");
            // A title without a TipoOperacao passes. Only ATUALLIVFIS values "E", "S" or "A" block
            // a partial write-off.
            if ((topVO != null)
                    && Arrays.asList("E", "S", "A").contains(StringUtils.getNullAsEmpty(topVO.asString("ATUALLIVFIS")))) {
                throw new Exception("<b>Um título de despesa de frete de origem estoque e que atualiza livro fiscal não pode ser baixado com valor inferior.</b>\n\n"
                        + "Utilize a renegociação de títulos porque a geração do livro de títulos renegociados já está prevista pelo parâmetro LIVFRETERENEG.");
            }
        }
    }

    private void validarMoeda() throws Exception {
        BigDecimal codCtaBco = dadosBaixa.getDadosBancarios().getCodConta(); 
        // A null or zero account code skips every currency check. So does an account whose
        // CODMOEDA is zero.
        if (BigDecimalUtil.getValueOrZero(codCtaBco).compareTo(BigDecimal.ZERO) != 0) {
            DynamicVO contaBancariaVO = ((DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codCtaBco}));
            if (contaBancariaVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) != 0) {
                // Order matters. An index-based title is rejected before the currency comparison.
                // A title with no currency on a currency account fails the comparison. The
                // currency amount is checked last.
                if ((tituloEmBaixaVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) != 0) && (!ehMoedaTipoValor(tituloEmBaixaVO.asBigDecimalOrZero("CODMOEDA")))) {
                    throw new Exception("Título baseado em índice não pode ser usado com conta em moeda.");
                } else if (tituloEmBaixaVO.asBigDecimalOrZero("CODMOEDA").compareTo(contaBancariaVO.asBigDecimalOrZero("CODMOEDA")) != 0) {
                    throw new Exception("Para usar Conta em Moeda, o Financeiro deve estar na mesma Moeda da Conta.");
                } else if (dadosBaixa.getDadosBancarios().getVlrMoedaBaixa() == 0) {
                    throw new Exception("Para usar Conta em Moeda, deve-se informar o Vlr. Moeda.");
                }
            }
        }
    }

    private boolean ehMoedaTipoValor(BigDecimal codMoeda) throws Exception {
        // Null or zero returns false without a lookup. Only TIPMOEDA "V" counts as a value
        // currency.
        if (BigDecimalUtil.getValueOrZero(codMoeda).compareTo(BigDecimal.ZERO) != 0) {
            DynamicVO moedaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Moeda", new Object[]{codMoeda});
            return "V".equals(moedaVO.asString("TIPMOEDA"));
        }
        return false;
    }

    private void validaTitulo() throws Exception {
        // IllegalStateException is used because a title without a due date cannot be written off
        // by due date.
        if (tituloEmBaixaVO.getDTVENC() == null) {
            throw new IllegalStateException("Título não possui data de vencimento!");
        }
    }

    private boolean temImpostoMensal() throws Exception {
        // True if any active monthly-base tax with CODIMP >= 0 exists, regardless of company or
        // partner.
        FinderWrapper finder = new FinderWrapper("Imposto", "this.ATIVO = 'S'  AND CODIMP >= 0 AND CALCBASEMENSAL = 'S'");
        Collection<?> impostos = dwfFacade.findByDynamicFinderAsVO(finder);
        return !impostos.isEmpty();
    }

    private boolean temImpostoMensalEmpresa(BigDecimal codEmpUnica) throws Exception {
        JdbcWrapper jdbc = null;
        BigDecimal codEmp = null;
        boolean paramUtilizaEmpresaUnica = (Boolean) MGEFinParameter.getParameter("fin.uti.empresa.unica.recebimento");
        // The single receiving company replaces the title's company only when the parameter is on
        // and a code was passed.
        if (paramUtilizaEmpresaUnica && (codEmpUnica != null)) {
            codEmp = codEmpUnica;
        } else {
            codEmp = tituloEmBaixaVO.getCODEMP();
        }
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            final NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.appendSql(" SELECT A.CALCULAR, C.REGRA");
            nativeSql.appendSql(" FROM TGFIMA A");
            nativeSql.appendSql(" , TGFIMC C");
            nativeSql.appendSql(" WHERE A.CODIMP = C.CODIMP");
            nativeSql.appendSql(" AND C.ATIVO = 'S'");
            nativeSql.appendSql(" AND C.CODIMP >= 0");
            nativeSql.appendSql(" AND C.CALCBASEMENSAL = 'S'");
            nativeSql.appendSql(" AND A.TIPO = 'E'");
            nativeSql.appendSql(" AND A.CODIGO = :CODIGO");

            nativeSql.setNamedParameter("CODIGO", codEmp);

            final ResultSet rs = nativeSql.executeQuery();
            // Only the first row is read. With REGRA "S" the tax applies unless CALCULAR is "N",
            // so null counts as yes. Otherwise it applies only when CALCULAR is exactly "S". No
            // row means no monthly tax.
            if (rs.next()) {
                if ("S".equals(rs.getString("REGRA"))) {
                    return !"N".equals(rs.getString("CALCULAR"));
                } else {
                    return "S".equals(rs.getString("CALCULAR"));
                }
            } else {
                return false;
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private boolean temImpostoMensalParceiro() throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            final NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.appendSql(" SELECT A.CALCULAR, C.REGRA");
            nativeSql.appendSql(" FROM TGFIMA A");
            nativeSql.appendSql(" , TGFIMC C");
            nativeSql.appendSql(" WHERE A.CODIMP = C.CODIMP");
            nativeSql.appendSql(" AND C.ATIVO = 'S'");
            nativeSql.appendSql(" AND C.CODIMP >= 0");
            nativeSql.appendSql(" AND C.CALCBASEMENSAL = 'S'");
            nativeSql.appendSql(" AND A.TIPO = 'P'");
            nativeSql.appendSql(" AND A.CODIGO = :CODIGO");

            nativeSql.setNamedParameter("CODIGO", tituloEmBaixaVO.asBigDecimal("CODPARC"));

            final ResultSet rs = nativeSql.executeQuery();
            // Same rule as for the company, keyed by the title's CODPARC with TIPO 'P'.
            if (rs.next()) {
                if ("S".equals(rs.getString("REGRA"))) {
                    return !"N".equals(rs.getString("CALCULAR"));
                } else {
                    return "S".equals(rs.getString("CALCULAR"));
                }
            } else {
                return false;
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private void validaImpostoMensal(BigDecimal codEmpUnica) throws Exception {
        // All four must hold to block. Short-circuiting runs the single finder before the two
        // native queries. A revenue title never reaches the queries.
        if (temImpostoMensal() && ehDespesa() && temImpostoMensalEmpresa(codEmpUnica) && temImpostoMensalParceiro()) {
            throw new Exception("Não é permitido utilizar a data do vencimento como data da baixa\nquando houver cálculo de imposto mensal.");
        }
    }

    /**
     * Both checks run before the due date is returned, so a caller gets either a usable date or an
     * exception.
     */
    public Timestamp getDataVencimento(BigDecimal codEmp) throws Exception {
        FinanceiroUtils.validaBaixaNoPeriodoPermitido(tituloEmBaixaVO.getDTVENC(),usuarioLogado.intValue());
        validaImpostoMensal(codEmp);
        return tituloEmBaixaVO.getDTVENC();
    }

    private void validarAutorizacaoPagamento() throws Exception {
        validarAutorizacaoPagamento(valorInformadoBaixa, tituloEmBaixaVO);
    }

    private void validarAutorizacaoPagamento(double valorInformadoBaixa, FinanceiroVO tituloEmBaixaVO) throws Exception {
        // Only expense titles with a nonzero CODTIPOPERBAIXA are checked. The finder takes the
        // latest DHALTER version of that TOP, and only if it is active, TIPMOV 'G' and has a
        // positive VLRMINAP.
        if (ehDespesa() && BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getCODTIPOPERBAIXA()).intValue() != 0) {
            StringBuffer where = new StringBuffer();

            where.append(" this.CODTIPOPER = ? ");
            where.append(" AND this.TIPMOV = 'G' ");
            where.append(" AND this.ATIVO = 'S' ");
            where.append(" AND this.VLRMINAP > 0 ");
            where.append(" AND this.DHALTER = (SELECT MAX(T2.DHALTER)");
            where.append("                     FROM TGFTOP T2");
            where.append("                     WHERE T2.CODTIPOPER = this.CODTIPOPER)");

            Collection tipoOperacao = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", where.toString(), tituloEmBaixaVO.getCODTIPOPERBAIXA()));

            if (!tipoOperacao.isEmpty()) {
                DynamicVO tipoOperacaoVO = ((DynamicVO) tipoOperacao.iterator().next());
                double valorLimite = tipoOperacaoVO.asDouble("VLRMINAP");
                // The check is strict, so a value equal to the limit needs no authorization. For
                // example, with a limit of 1000.00, 1000.00 passes and 1000.01 asks for one.
                if (valorLimite < valorInformadoBaixa) {
                    LiberacaoSolicitada ls = new LiberacaoSolicitada(tituloEmBaixaVO.asBigDecimal("NUFIN"), "TGFFIN", 24, BigDecimalUtil.ZERO_VALUE);
                    ls.setLiberador(BigDecimal.ZERO);
                    ls.setSolicitante(usuarioLogado);
                    ls.setVlrLiberado(BigDecimal.ZERO);
                    ls.setVlrLimite(BigDecimal.valueOf(valorLimite));
                    ls.setVlrAtual(BigDecimal.valueOf(valorInformadoBaixa));
                    ls.setVlrTotal(BigDecimal.ZERO);
                    ls.setCodTipOper(tituloEmBaixaVO.asBigDecimal("CODTIPOPER"));
                    ls.setCodCenCus(tituloEmBaixaVO.asBigDecimal("CODCENCUS"));

                    LiberacaoAlcadaHelper.processarLiberacao(ls);
                    // A pending release does not abort the write-off. It is recorded in mensagens
                    // and liberacoesSolicitadas for the caller to handle.
                    if (ls.isPendente()) {
                        mensagens.add("Liberação pendente para autorização de pagamento.");
                        liberacoesSolicitadas.add(ls);
                    }
                }
            }
        }
    }

    private void validarDesconto() throws Exception {
        validarDesconto(tituloEmBaixaVO, usuarioLogado);
    }

    /**
     * A null result adds nothing. The message and the release request are added independently, so
     * either may appear without the other.
     */
    private void validarDesconto(DynamicVO finVO, BigDecimal codUsu) throws Exception {
        FinanceiroUtils.Liberacao descontoLib = FinanceiroUtils.validarDesconto(finVO, codUsu);
        if (descontoLib != null) {
            if (descontoLib.getMsg() != null) {
                mensagens.add(descontoLib.getMsg());
            }
            if (descontoLib.getLiberacaoSolicitada() != null) {
                liberacoesSolicitadas.add(descontoLib.getLiberacaoSolicitada());
            }
        }
    }

    private void validarLiberacoes() throws Exception {
        if (paramUsaLiberacaoLimites) {
            validarAutorizacaoPagamento();
            // EDI write-offs still go through payment authorization but skip the discount, fine
            // and interest checks.
            if (!baixandoPeloEDI) {
                validarDesconto();
                validarPerdaoMulta();
                validarPerdaoJuro();
            }
        }
    }

    private void validarPerdaoJuro() throws Exception {
        validarPerdaoJuro(tituloEmBaixaVO, usuarioLogado);
    }

    private void validarPerdaoJuro(DynamicVO finVO, BigDecimal codUsu) throws Exception {
        FinanceiroUtils.Liberacao juroLib = FinanceiroUtils.validarPerdaoJuro(finVO, codUsu);
        if (juroLib != null) {
            if (juroLib.getMsg() != null) {
                mensagens.add(juroLib.getMsg());
            }
            if (juroLib.getLiberacaoSolicitada() != null) {
                liberacoesSolicitadas.add(juroLib.getLiberacaoSolicitada());
            }
        }
    }

    private void validarPerdaoMulta() throws Exception {
        validarPerdaoMulta(tituloEmBaixaVO, usuarioLogado);
    }

    private void validarPerdaoMulta(DynamicVO finVO, BigDecimal codUsu) throws Exception {
        FinanceiroUtils.Liberacao multaLib = FinanceiroUtils.validarPerdaoMulta(finVO, codUsu);
        if (multaLib != null) {
            if (multaLib.getMsg() != null) {
                mensagens.add(multaLib.getMsg());
            }
            if (multaLib.getLiberacaoSolicitada() != null) {
                liberacoesSolicitadas.add(multaLib.getLiberacaoSolicitada());
            }
        }
    }

    private void atualizarFinanceiro(DynamicVO finVO) throws Exception {
        // A null NUFIN becomes zero for the lookup. The whole VO is written back onto the entity,
        // not just changed fields.
        PersistentLocalEntity finEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimalOrZero("NUFIN"));
        finEntity.setValueObject((EntityVO) finVO);
    }

    /**
     * Non-static, so each instance keeps a reference to the enclosing helper and is serialized
     * with it.
     */
    private class MontantesBaixa implements Serializable {

        TipoJurosMulta tipoJuro;
        TipoJurosMulta tipoMulta;
        boolean inssRetido;
        boolean irrfRetido;
        boolean issRetido;
        double outrosImpostos;
        double outrosImpostosMensais;
        double vlrDesconto;
        double vlrDespCartorio;
        double vlrInss;
        double vlrIrrf;
        double vlrIss;
        double vlrJuros;
        double vlrJurosLib;
        double vlrJurosNeg;
        double vlrMulta;
        double vlrMultaLib;
        double vlrMultaNeg;
        double vlrTaxAdm;
        double vlrVendor;
        double vlrVarCambial;
    }

    private DynamicVO buscaTipoOperacao(BigDecimal codTipoOper) throws Exception {
        final FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{codTipoOper});
        final Collection<DynamicVO> tops = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderTOP);
        if (tops.isEmpty()) {
            // IllegalStateException here means the TOP configured in the advance preferences does
            // not exist. When several rows match, only the first is used.
            throw new IllegalStateException("Preferências da antecipação de baixa. Não foi possível localizar a TOP: " + codTipoOper);
        } else {
            return tops.iterator().next();
        }
    }

    /**
     * Valida se um título em baixa automática esta de acordo com as
     * preferências liberação limites, seguindo o padrão validações das baixas
     * manuais.
     */
    public void validarLiberacaoBxAutomatica(DadosBaixa dadosBaixa, FinanceiroVO tituloEmBaixaVO, BigDecimal usuarioLogado) throws Exception {
        if (paramUsaLiberacaoLimites) {
            // The total is rounded to two decimals before the limit comparison. For example,
            // 100.456 is compared as 100.46.
            double valorInformadoBaixa = BigDecimalUtil.getRounded(dadosBaixa.getValoresBaixa().getVlrTotal(), 2).doubleValue();
            // Unlike validarLiberacoes, this path uses the arguments instead of the fields and
            // never skips checks for EDI. Messages and release requests still go to this helper's
            // collections.
            validarAutorizacaoPagamento(valorInformadoBaixa, tituloEmBaixaVO);
            validarDesconto(tituloEmBaixaVO, usuarioLogado);
            validarPerdaoMulta(tituloEmBaixaVO, usuarioLogado);
            validarPerdaoJuro(tituloEmBaixaVO, usuarioLogado);
        }
    }

    public void setBaixandoPeloEDI(boolean value) {
        this.baixandoPeloEDI = value;
    }

    public void setBaixandoPelaBaixaAutomatica(boolean baixandoPelaBaixaAutomatica) {
        this.baixandoPelaBaixaAutomatica = baixandoPelaBaixaAutomatica;
    }

    public void setDadosBaixa(DadosBaixa dadosBaixa) {
        this.dadosBaixa = dadosBaixa;
    }

    public void setBaixaAgrupada(boolean baixaAgrupada) {
        this.baixaAgrupada = baixaAgrupada;
    }

    private void validarCampoObrigatorioBaixa(String valor, String campo) throws Exception {
        // Only null is rejected. An empty string passes. The message shows the field's data
        // dictionary description, not its name.
        if (null == valor) {
            throw new Exception(String.format("Para realizar a baixa, o campo '%s' deve ser informado.", DataDictionaryUtils.getFieldMetadata("Financeiro", campo).getDescription()));
        }
    }

    public void setResumoOutrosImpostosBaixaAuto(Map<String, OutrosImpostosMensaisInfo> resumoOutrosImpostosBaixaAuto) {
        this.resumoOutrosImpostosBaixaAuto = resumoOutrosImpostosBaixaAuto;
    }
}
