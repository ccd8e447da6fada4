package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class CentralItemNota {

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private AvaliadorFormula avaliador;
    private ProcessorUtils.RegistryInfo regInfoCab;
    private DynamicVO topVO;
    private DynamicVO cabVO;
    private ProcessorUtils.RegistryInfo regInfoProd;
    private DynamicVO prodVO;
    private ProcessorUtils.RegistryInfo regInfoItens;
    private StringBuffer sbNota;
    private StringBuffer sbRegiao;
    private StringBuffer sbCid;
    private StringBuffer sbVendDM;
    private StringBuffer sbParcDM;
    private StringBuffer sbProd;
    private StringBuffer sbGrupo;
    private StringBuffer sbTipNeg;
    private StringBuffer sbUsuario;
    private StringBuffer sbEmp;
    private boolean paramUtilizaLocal;


    public static class ParamsInicializacaoProduto {
        public BigDecimal codProd;
        public String codVol;
        public BigDecimal codLocal;
        public String controle;
        public BigDecimal nuNota;
        public BigDecimal seqNota;
        public BigDecimal codTab;
        public BigDecimal codVend;
        public BigDecimal precoAbaComponentes;
        public boolean chamadoPelaTela = false;
        public boolean fMP = false;
        public boolean forcarCalcPreco = false;
        public String nrSerieReserva;
        public boolean zerarDesconto = false;
        public boolean ignorarValidacaoPrecoZero;
        public boolean buscarApenasPreco;
        public BigDecimal qtdDinamica;
        public BigDecimal qtdNeg;
        public Map<String, Object> camposDinamicos;
    }

    public void inicializaContextoFormula() throws Exception {
        // An existing evaluator is reused, so calling this again re-registers every type on the
        // same instance.
        if (avaliador == null)
            avaliador = new AvaliadorFormula();
        /* ItemNota */
        EntityDAO daoItemNota = dwfEntityFacade.getDAOInstance("ItemNota");
        regInfoItens = ConstrutorExpressoesHelper.addCamposAdicionais("TGFITE", "");
        // VLRLIQ is always resolved as 0, so formulas that read it through queItens get zero
        // rather than a stored value.
        regInfoItens.addCalculatedField(new ProcessorUtils.CalculatedField("VLRLIQ", "Double",new ProcessorUtils.CalculatedField.Resolver(){
            public Object resolve(DynamicVO vo) {
                return 0D;
            }
        }));
        avaliador.registryType("queItens", daoItemNota, regInfoItens);

        /* Nota */
        sbNota = new StringBuffer();
        sbNota.append("SELECT  /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ TGFCAB.*, TGFPAR.CODTIPPARC, TPO.TEMPIS, TPO.TEMCOFINS ");
        sbNota.append("FROM TGFCAB, TGFPAR, TGFTOP TPO ");
        // Each template carries marker comments that select its variant: TOP 0 on SQL Server and
        // ROWNUM < 1 on Oracle return no rows, while the NORMAL block holds the real filter and
        // its ? parameters. Keep all three markers when editing a query.
        sbNota.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL TGFCAB.NUNOTA = ? ");
        sbNota.append("AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
        sbNota.append("AND TGFCAB.CODTIPOPER = TPO.CODTIPOPER ");
        // The operation type is versioned, so it is joined on its change timestamp as well as its
        // code; matching on CODTIPOPER alone could return several rows.
        sbNota.append("AND TGFCAB.DHTIPOPER = TPO.DHALTER  NORMAL*/");

        // incluindo os campos adicionais da nota
        regInfoCab = ConstrutorExpressoesHelper.addCamposAdicionais("TGFCAB","TGFCAB");

        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queCab", sbNota.toString(),regInfoCab);

        /* Região */
        sbRegiao = new StringBuffer();
        sbRegiao.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSIREG WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODREG = ?  NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queRegiao", sbRegiao.toString());

        /* Cidade */
        sbCid = new StringBuffer();
        sbCid.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSICID WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODCID = ?  NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queCidade", sbCid.toString());

        /* DIMENSOES */
        sbVendDM = new StringBuffer();
        sbVendDM.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ COMVENDA, COMGER, CODGER, TIPVEND, CODEMP FROM TGFVEN WHERE  /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL  CODVEND = ?   NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queVendDM", sbVendDM.toString());
        sbParcDM = new StringBuffer();
        sbParcDM.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TGFPAR WHERE  /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL  CODPARC = ?   NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queParcDM", sbParcDM.toString());

        /* Produto */
        sbProd = new StringBuffer();
        sbProd.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ CODPROD, DESCRPROD, COMPLDESC, CARACTERISTICAS, REFERENCIA, CODGRUPOPROD, CODVOL, MARCA, LOCALIZACAO, CODIPI, CLASSUBTRIB, CODFORMPREC, MARGLUCRO, MULTIPVENDA, DECCUSTO, DECVLR, DECQTD, COMGER, COMVEND, DESCMAX, PESOBRUTO, PESOLIQ, MEDAUX, PRAZOVAL, AGRUPMIN, QTDEMB, ALERTAESTMIN, PROMOCAO, TEMICMS, TEMISS, TEMIPIVENDA, TEMIPICOMPRA, TEMIRF, PERCIRF, TEMINSS, PERCINSS, REDBASEINSS, USOPROD, ORIGPROD, TIPSUBST, CODICMSFAST, TIPLANCNOTA, TIPCONTEST, CODTAB, CODCTACTB, ATIVO, ESTMAX, ESTMIN, APRESDETALHE, SELECIONADO, TITCONTEST, LISCONTEST, CODMOEDA, GRUPOICMS, PERCAUMENTCUSTO, LOCAL, DTALTER, USALOCAL, HOMEPAGE, CODCTACTB2, CODCTACTB3, TEMPOSERV, ENDIMAGEM, CODUSU, CODPARCFORN, CODVOLCOMPRA, CODPRODROI, GRUPODESCPROD, REFFORN, HRDOBRADA, ICMSGERENCIA, CODNAT, CODCENCUS, CODPROJ, M3, TEMCIAP, IMPLAUDOLOTE, CODGAR, DIMENSOES, PERCQUEBRATEC, CODFILTRO, CODCTACTB4, CODGENERO, CODLST, ENDMODROTULO, CNAE, NATUREZAOPERDES, SOLCOMPRA, PADRAO, MOTIVOINCEXC, CONFERE, REMETER, ARREDPRECO, TEMCOMISSAO, COMPONOBRIG, FATTOTAL, CALCULOGIRO, NOMETAB, REDBASEIRF, ALTURA, LARGURA, ESPESSURA, UNIDADE, AP1RCTEGO, CODFORMAPONTA, CONFCEGAPESO, REGRAWMS, CSTIPISAI, CSTIPIENT, ORDCALCCUSTPROD, GRUPOPIS, GRUPOCOFINS, GRUPOCSSL, ACRESCMAX,  DESCMAXFLEX, FLEX ");
        // This placeholder sits between the fixed column list and FROM. The next call fills it
        // with the additional TGFPRO fields, so it must stay inside the select list.
        sbProd.append("${campos.adicionais.tgfpro} ");
        sbProd.append("FROM TGFPRO ");
        sbProd.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODPROD = ?   NORMAL*/");
        // The returned buffer replaces the one that still holds the placeholder; registering the
        // unreplaced text would leave the placeholder in the SQL.
        sbProd = ConstrutorExpressoesHelper.addCamposAdicionais(sbProd.toString(), "TGFPRO", "");
        regInfoProd = ConstrutorExpressoesHelper.addCamposAdicionais("TGFPRO", "");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queProd", sbProd.toString(), regInfoProd);

        /* Grupo */
        sbGrupo = new StringBuffer();
        sbGrupo.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ CODGRUPAI, LIMCURVA_B, LIMCURVA_C, COMCURVA_A, COMCURVA_B, COMCURVA_C, AREAOCUPUNID, QTDEXPOSICAO ");
        sbGrupo.append("FROM TGFGRU ");
        sbGrupo.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODGRUPOPROD = ?  NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queGrupo", sbGrupo.toString());

        /* TipVenda */
        sbTipNeg = new StringBuffer();
        // This lookup takes two parameters, the sale type code and its version timestamp, in that
        // order.
        sbTipNeg.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TGFTPV WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/  /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODTIPVENDA = ? AND DHALTER = ?  NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queTipNeg", sbTipNeg.toString());

        /* Usuario */
        sbUsuario = new StringBuffer();
        sbUsuario.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSIUSU WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODUSU = ?  NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queUsuario", sbUsuario.toString());

        /* Empresa */
        sbEmp = new StringBuffer();
        sbEmp.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ PERCPIS, PERCCSL, PERCCOFINS, PERCCUSVAR, PERCMARGEM, PERCCFSERVICO, PERCCFFAB, PERCCFOUTROS, CODEMP ");
        sbEmp.append("FROM TGFEMP ");
        sbEmp.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODEMP = ?  NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queEmp", sbEmp.toString());
    }

    public void inicializaNota(BigDecimal nuNota) throws Exception {
        inicializaNota(nuNota, null);
    }

    public void inicializaNota(DynamicVO notaVO) throws Exception {
        inicializaNota(notaVO, null);
    }

    public void inicializaNota(BigDecimal nuNota, BigDecimal codProd) throws Exception {
        // The header is reloaded only when the note number changes. Repeated calls for the same
        // note keep the cached header, so later changes to that header are not seen. nuNota must
        // not be null.
        if (cabVO == null || cabVO.asInt("NUNOTA") != nuNota.intValue()) {
            DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
            inicializaVariaveis(vo);
        }
        posicionaProduto(codProd);
    }

    public void inicializaNota(DynamicVO notaVO, BigDecimal codProd) throws Exception {
        // This uses the same cache rule as the number-based overload; notaVO must not be null.
        if (cabVO == null || cabVO.asInt("NUNOTA") != notaVO.asInt("NUNOTA"))
            inicializaVariaveis(notaVO);
        posicionaProduto(codProd);
    }

    /**
     * @see CentralItemNota#inicializaProduto(BigDecimal, String, BigDecimal, String, BigDecimal, BigDecimal)
     */
    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota) throws Exception {
        return inicializaProduto(codProd, codVol, codLocal, controle, nuNota, null);
    }

    /**
     * @see CentralItemNota#inicializaProduto(BigDecimal, String, BigDecimal, String, BigDecimal, BigDecimal, boolean)
     */
    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota) throws Exception {
        return inicializaProduto(codProd, codVol, codLocal, controle, nuNota, seqNota, false);
    }

    /**
     * @see CentralItemNota#inicializaProduto(ParamsInicializacaoProduto)
     */
    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota, boolean fMP) throws Exception {
        // Fields not set here keep their defaults: the boolean flags are false and the rest are
        // null.
        ParamsInicializacaoProduto p = new ParamsInicializacaoProduto();
        p.codProd = codProd;
        p.codVol = codVol;
        p.codLocal = codLocal;
        p.controle = controle;
        p.nuNota = nuNota;
        p.seqNota = seqNota;
        p.fMP = fMP;
        return inicializaProduto(p);
    }

    /**
     * This does nothing unless a reservation serial is given and global serials apply to a sale of
     * this product. prodVO, topVO and cabVO must already be loaded.
     */
    private void tratarNrSerieReserva(ParamsInicializacaoProduto params, ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
        if (StringUtils.getEmptyAsNull(params.nrSerieReserva) != null) {
            if (NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO) && ComercialUtils.ehVenda(topVO.asString("TIPMOV"))) {
                // Only a serial whose current status is "E" may be sold; otherwise the whole
                // initialisation fails.
                if (!NumeroSerieGlobalHelper.validaStatusAtual(params.nrSerieReserva, "E"))
                    throw new Exception(String.format("A série %s não se encontra em estoque e não é possível comercializá-la.", params.nrSerieReserva));

                pui.setNrSerieReserva(params.nrSerieReserva);
                // A reserved serial stands for one unit, so the quantity is fixed at 1 whatever
                // was requested.
                pui.setQtdNeg(BigDecimal.ONE);

                if (paramUtilizaLocal && prodVO.asBoolean("USALOCAL")) {
                    // This overwrites codLocal in the caller's params object with the serial's
                    // source location, and the location is then locked against editing.
                    params.codLocal = NumeroSerieGlobalHelper.getLocalOrigemSerie(params.nrSerieReserva, params.codProd, cabVO.asBigDecimal("CODEMP"));
                    pui.setCodLocalOrigReadOnly(true);
                }

                // No ordering is given, so when a serial has several damage records the one used
                // depends on the order the finder returns.
                Collection registroAvariaSerie = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RegistroAvaria", "this.NROSERIE = ? ", new Object[]{params.nrSerieReserva}));
                if (!registroAvariaSerie.isEmpty()) {
                    DynamicVO registroVO = (DynamicVO) registroAvariaSerie.iterator().next();
                    // A zero or negative discount on the damage record leaves the price info's
                    // discount untouched.
                    if (registroVO.asDouble("PERCDESC") > 0D)
                        pui.setPercDesc(registroVO.asBigDecimal("PERCDESC"));
                }

            }
        }
    }

}
