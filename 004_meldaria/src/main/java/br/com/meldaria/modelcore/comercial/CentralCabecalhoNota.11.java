package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.FinderException;

public class CentralCabecalhoNota
{
    private Collection liberacoesSolicitadas;

    private Collection mensagens;

    private DynamicVO cabVO;
    private DynamicVO parcVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;

    private EntityFacade dwfEntityFacade = EntityFacadeFactory
            .getDWFFacade();
    private boolean ehVenda;
    private boolean paramAceitaDescontoEmProduto;
    private boolean paramAceitarDescontoNotaTroca;
    private boolean paramArredondaDesconto2CasasDecimais;
    private boolean paramDistDescNFE;
    private boolean paramDistribuiDescontoConfNota;
    private boolean paramDistribuiJuros;
    private boolean paramDistribuiPercDescontoMax;
    private boolean paramDistribuiPercDescontoMaxPromo;
    private boolean paramEditMPSomaApenasKit;
    private boolean paramUsaDescontoBonificacao;
    private boolean paramUsaLiberacaoLimites;
    private boolean usaDescontoBonificacao;
    private int paramAliqDesc;
    private int paramNatDespISSRetido;
    private int paramNatRecISSRetido;
    private int paramNatDevolucao;
    private int paramRecalculaPrecoAlteraTipNeg;
    private int paramValidaDescMaximo;
    private int paramCodTopPreVenda;
    private boolean paramValidaDescontoMaximoTipoNegociacao;
    private boolean paramAceitarRateioUnico;
    private boolean paramRateioPorVeiculo;
    private boolean paramManterJurosNota;
    private boolean paramDistribuirDescontoAutomaticoSemImpostos;
    private boolean paramDistribuirDescontoAutomaticoComImpostosEmbutidos;
    private boolean paramBaseIPISemDescontoSaidas;
    private boolean paramBaseIPISemDescontoEntradas;
    private boolean paramDistribuirDescontoMaxProdSemMax;
    private boolean paramNaoValidarDescMaxDistJd;
    private boolean paramInibirEventosSubtracaoStIpi;
    private boolean paramDistribuirDescontoEmbutidoDescontoItem;
    private boolean paramPropDescDesoImp;

    
    /**
     * Holder for the protocol number and date that gravarNotaCancelada copies into NUMPROTOCESPONT
     * and DHPROTOCESPONT.
     */
    public static class ProtocoloCancelamentoNfeAcimaTolerancia {
    	String numeroProtocolo;
    	Timestamp dataHoraProtocolo;

		public String getNumeroProtocolo() {
			return numeroProtocolo;
		}

		public void setNumeroProtocolo(String numeroProtocolo) {
			this.numeroProtocolo = numeroProtocolo;
		}

		public Timestamp getDataHoraProtocolo() {
			return dataHoraProtocolo;
		}

		public void setDataHoraProtocolo(Timestamp dataHoraProtocolo) {
			this.dataHoraProtocolo = dataHoraProtocolo;
		}
    	    	
    }

    /**
     * Builds a NotaCancelada row from the note header, its operation type and the cancellation
     * context, then inserts it.
     */
    private void gravarNotaCancelada(CancelamentoNotaCtx cancelCtx) throws Exception
    {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        BigDecimal nuNota = cancelCtx.cabVO.asBigDecimal("NUNOTA");

        boolean ehCTe = ComercialUtils.ehCTE(cancelCtx.cabVO);
        boolean ehNFCom = ComercialUtils.ehNFCom(cancelCtx.cabVO);
        boolean ehNFSe = ComercialUtils.ehNFSE(cabVO);

        Collection<?> canceladasEntity = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { nuNota }));

        // Each NUNOTA may appear in NotaCancelada at most once. A second cancellation of the same
        // note stops here with CORE_E02350, before anything is built or written.
        if (canceladasEntity != null && !canceladasEntity.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02350",
                    new Exception("Nro único da nota " + nuNota + " já utilizado em nota cancelada."));
        }

        DynamicVO notaCanceladaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                .getDefaultValueObjectInstance("NotaCancelada");

        notaCanceladaVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
        notaCanceladaVO.setProperty("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
        // A null or empty series is stored as a single space, so the row never holds an empty
        // SERIENOTA.
        notaCanceladaVO.setProperty("SERIENOTA",
                StringUtils.getEmptyAsNull(cabVO.asString("SERIENOTA")) == null ? " " : cabVO.asString("SERIENOTA"));

        notaCanceladaVO.setProperty("DTNEG", cabVO.asTimestamp("DTNEG"));
        notaCanceladaVO.setProperty("DTFATUR", cabVO.asTimestamp("DTFATUR"));
        notaCanceladaVO.setProperty("DTMOV", cabVO.asTimestamp("DTMOV"));

        // A cancellation done directly at the city hall gets a fixed explanatory prefix before the
        // user's reason.
        if (ehNFSe && ComercialUtils.ehCancelamentoNFSeManual(cabVO))
            notaCanceladaVO.setProperty("MOTCANCEL",
                    "Cancelamento não ocorreu via web-services, realizado diretamente na prefeitura. "
                            + cancelCtx.motivoCancelamento);
        else
            notaCanceladaVO.setProperty("MOTCANCEL", cancelCtx.motivoCancelamento);

        notaCanceladaVO.setProperty("ATUALLIVFIS", topVO.asString("ATUALLIVFIS"));

        // Which protocol columns are filled depends on the document kind: CT-e, then NFCom,
        // otherwise NF-e. NFCom and NF-e share DHPROTOCCAN. Nothing is written when no
        // cancellation result exists.
        if (cancelCtx.resultadoCancelNFe != null) {
            if (ehCTe) {
                notaCanceladaVO.setProperty("NUMPROTOCCANCTE", cancelCtx.resultadoCancelNFe.getNroProtocolo());
                notaCanceladaVO.setProperty("DHPROTOCCANCTE", cancelCtx.resultadoCancelNFe.getDhRecbtoNota());
            } else if (ehNFCom) {
                notaCanceladaVO.setProperty("NUMPROTOCCANFCOM", cancelCtx.resultadoCancelNFe.getNroProtocolo());
                notaCanceladaVO.setProperty("DHPROTOCCAN", cancelCtx.resultadoCancelNFe.getDhRecbtoNota());
            } else {
                notaCanceladaVO.setProperty("NUMPROTOCCAN", cancelCtx.resultadoCancelNFe.getNroProtocolo());
                notaCanceladaVO.setProperty("DHPROTOCCAN", cancelCtx.resultadoCancelNFe.getDhRecbtoNota());
            }
        }

        notaCanceladaVO.setProperty("ATUALLIVISS", topVO.asString("ATUALLIVISS"));
        notaCanceladaVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARC"));
        notaCanceladaVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

        // DTCANC is the moment the row is built, not a date taken from the note.
        notaCanceladaVO.setProperty("DTCANC", new Timestamp(System.currentTimeMillis()));
        notaCanceladaVO.setProperty("CODMODDOC", topVO.asBigDecimal("CODMODDOC"));

        notaCanceladaVO.setProperty("NUNOTASUB", cabVO.asBigDecimal("NUNOTASUB"));

        notaCanceladaVO.setProperty("CHAVENFE", cabVO.asString("CHAVENFE"));
        notaCanceladaVO.setProperty("NUMPROTOCNFE", cabVO.asString("NUMPROTOC"));
        notaCanceladaVO.setProperty("DHPROTOCNFE", cabVO.asTimestamp("DHPROTOC"));
        notaCanceladaVO.setProperty("TPEMISNFE", cabVO.asBigDecimal("TPEMISNFE"));
        notaCanceladaVO.setProperty("NUMREGDPEC", cabVO.getProperty("NUMREGDPEC"));
        notaCanceladaVO.setProperty("DHREGDPEC", cabVO.getProperty("DHREGDPEC"));

        notaCanceladaVO.setProperty("CHAVECTE", cabVO.asString("CHAVECTE"));
        notaCanceladaVO.setProperty("NUMPROTOCCTE", cabVO.asString("NUMPROTOCCTE"));
        notaCanceladaVO.setProperty("DHPROTOCCTE", cabVO.asTimestamp("DHPROTOCCTE"));
        notaCanceladaVO.setProperty("TPEMISCTE", cabVO.asBigDecimal("TPEMISCTE"));
        
        notaCanceladaVO.setProperty("CHAVENFCOM", cabVO.asString("CHAVENFCOM"));
        notaCanceladaVO.setProperty("NUMPROTOCNFCOM", cabVO.asString("NUMPROTOCNFCOM"));
        notaCanceladaVO.setProperty("TPEMISNFCOM", cabVO.asBigDecimal("TPEMISNFCOM"));

        notaCanceladaVO.setProperty("NROREDZ", cabVO.asBigDecimal("NROREDZ"));
        BigDecimal codMaq = cabVO.asBigDecimal("CODMAQ");
        // Only NFSe notes whose company passes NFSeHelpper.isProvedorETransparencia get a CODMAQ
        // from buildCodMaq. All others keep the note's own CODMAQ.
        if (ehNFSe && NFSeHelpper.isProvedorETransparencia(cabVO.asDymamicVO("Empresa")))
            codMaq = buildCodMaq();
        notaCanceladaVO.setProperty("CODMAQ", codMaq);
        // NUMCF is stored as 0 when the note has none.
        notaCanceladaVO.setProperty("NUMCF", cabVO.asBigDecimalOrZero("NUMCF"));
        notaCanceladaVO.setProperty("VLRNOTA", cabVO.asBigDecimal("VLRNOTA"));

        notaCanceladaVO.setProperty("NUMNFSE", cabVO.asString("NUMNFSE"));
        
        // The protocol over tolerance is optional. An empty number or a null date leaves that
        // column at its default.
        ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelCtx.getProtocoloCancelamento(nuNota);
        if (protocolo != null) {
        	String numeroProtocolo = protocolo.getNumeroProtocolo();
        	if (!(StringUtils.isEmpty(numeroProtocolo))) {
        		notaCanceladaVO.setProperty("NUMPROTOCESPONT", numeroProtocolo);
        	}
			
        	Timestamp dataHoraProtocolo = protocolo.getDataHoraProtocolo();
        	if (dataHoraProtocolo != null) {
        		notaCanceladaVO.setProperty("DHPROTOCESPONT", dataHoraProtocolo);
        	}
        }
        

        if (ehCTe) {
            notaCanceladaVO.setProperty("TPAMBCTE", cabVO.asString("TPAMBCTE"));
        }

        if (ehNFSe) {
            notaCanceladaVO.setProperty("TPAMBNFSE", cabVO.asString("TPAMBNFSE"));
            // When the context carries no cancellation type, the type is derived from the note. It
            // is the with-limit web-service value only if the note's own type equals it; any other
            // value becomes plain web service.
            if (cancelCtx.getTipoCancelamentoNFSe() == null) {
                notaCanceladaVO.setProperty("TIPCANCNFSE",
                        TipoCancelamentoNFSe.VIA_WEB_SERVICE_COM_VLR_LIMITE.getValue()
                                .equals(ComercialUtils.getTipoCancelamentoNFSe(cabVO))
                                        ? TipoCancelamentoNFSe.VIA_WEB_SERVICE_COM_VLR_LIMITE.getValue()
                                        : TipoCancelamentoNFSe.VIA_WEB_SERVICE.getValue());
            }
            // For a manual cancellation, each value given in the context overrides what was set
            // above. Values that are null leave the earlier or default column value in place.
            if (ComercialUtils.ehCancelamentoNFSeManual(cabVO)) {
                if (cancelCtx.getTipoCancelamentoNFSe() != null)
                    notaCanceladaVO.setProperty("TIPCANCNFSE", cancelCtx.getTipoCancelamentoNFSe().getValue());
                if (cancelCtx.getDtCancelamentoPrefeitura() != null)
                    notaCanceladaVO.setProperty("DHCANCPREFNFSE", cancelCtx.getDtCancelamentoPrefeitura());
                if (cancelCtx.getProtocoloPrefeitura() != null)
                    notaCanceladaVO.setProperty("PROTCANCNFSE", cancelCtx.getProtocoloPrefeitura());
            }

        }

        // This is the only write in the method. An exception at any earlier step leaves no
        // NotaCancelada row.
        dwfEntityFacade.createEntity("NotaCancelada", (EntityVO) notaCanceladaVO);
    }

    private void inicializaParametros() throws Exception
    {
        paramAceitaDescontoEmProduto = (Boolean) MGECoreParameter.getParameter("com.aceita.desconto.produto");
        paramUsaDescontoBonificacao = (Boolean) MGECoreParameter.getParameter("com.usa.desconto.bonificacao");
        paramUsaLiberacaoLimites = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
        paramDistribuiDescontoConfNota = (Boolean) MGECoreParameter.getParameter("com.dist.desconto.confirmacao.nota");
        paramDistribuiJuros = (Boolean) MGECoreParameter.getParameter("com.dist.juros.produtos");
        paramAceitarDescontoNotaTroca = (Boolean) MGECoreParameter.getParameter("com.aceitar.desconto.nota.de.troca");
        paramValidaDescMaximo = ((BigDecimal) MGECoreParameter.getParameter("com.valida.desconto.maximo")).intValue();
        paramAliqDesc = ((BigDecimal) MGECoreParameter.getParameter("com.aliq.sem.desconto")).intValue();
        paramArredondaDesconto2CasasDecimais = (Boolean) MGECoreParameter.getParameter("com.arredonda.desc.2.casas");
        // The two ISS-retained nature parameters become 0 when unset. The other BigDecimal
        // parameters are unboxed directly, so a null value there throws.
        paramNatDespISSRetido = BigDecimalUtil
                .getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.natureza.despesa.iss.retido"))
                .intValue();
        paramNatRecISSRetido = BigDecimalUtil
                .getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.natureza.receita.iss.retido"))
                .intValue();
        paramRecalculaPrecoAlteraTipNeg = ((BigDecimal) MGECoreParameter
                .getParameter("com.recalcula.preco.altera.tipneg")).intValue();
        paramDistribuiPercDescontoMax = (Boolean) MGECoreParameter.getParameter("com.distribui.perc.desc.maximo.promo");
        paramDistribuiPercDescontoMaxPromo = (Boolean) MGECoreParameter.getParameter("com.distribui.perc.desc.maximo");
        paramDistDescNFE = (Boolean) MGECoreParameter.getParameter("com.dist.descontos.nfe");
        paramValidaDescontoMaximoTipoNegociacao = (Boolean) MGECoreParameter
                .getParameter("com.valida.desconto.maximo.promocao");
        paramCodTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
        paramNatDevolucao = ((BigDecimal) MGECoreParameter.getParameter("com.natureza.padrao.devvendas")).intValue();
        paramAceitarRateioUnico = MGECoreParameter.getParameterAsBoolean("mgecom.aceitar.rateio.unico");
        paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
        paramManterJurosNota = MGECoreParameter.getParameterAsBoolean("com.manter.juros.nota");
        paramDistribuirDescontoAutomaticoSemImpostos = MGECoreParameter
                .getParameterAsBoolean("com.distribuir.desconto.automatico.sem.considerar.impostos");
        paramDistribuirDescontoAutomaticoComImpostosEmbutidos = MGECoreParameter
                .getParameterAsBoolean("com.distribuir.desconto.automatico.com.impostos.embutidos");

        paramBaseIPISemDescontoSaidas = MGECoreParameter.getParameterAsBoolean("com.base.ipi.sem.desconto.saidas");
        paramBaseIPISemDescontoEntradas = MGECoreParameter.getParameterAsBoolean("com.base.ipi.sem.desconto.entradas");
        paramDistribuirDescontoMaxProdSemMax = MGECoreParameter
                .getParameterAsBoolean("mgecom.distribuir.desconto.prod.sem.max");

        paramNaoValidarDescMaxDistJd = MGECoreParameter.getParameterAsBoolean("nao.validar.descmax.distjdconf");
        paramInibirEventosSubtracaoStIpi = MGECoreParameter.getParameterAsBoolean("com.inibir.eventos.subtracao.st.ipi");
        paramDistribuirDescontoEmbutidoDescontoItem = MGECoreParameter.getParameterAsBoolean("mgecom.dist.desc.imp.embut.desc.item");
        paramPropDescDesoImp = MGECoreParameter.getParameterAsBoolean("br.com.proporc.desc.imp");

        // EDITMPSOMPRECO is read by primary key with code 0. The flag is true only when INTEIRO is
        // exactly 1. When the row is absent it stays at its current value, false unless set
        // earlier.
        try {
            DynamicVO paramSomaPrecoMPVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema",
                    new Object[] { "EDITMPSOMPRECO", BigDecimal.ZERO });
            paramEditMPSomaApenasKit = paramSomaPrecoMPVO.asInt("INTEIRO") == 1;
        } catch (FinderException e) {
            // parameter not registered: keep the default
        }
    }

    /**
     * cabVO must already be set, and mensagens and liberacoesSolicitadas must be non-null
     * collections. Both collections are emptied on each call.
     */
    private void inicializaVariaveis()
    {
        topVO = cabVO.asDymamicVO("TipoOperacao");
        tpvVO = cabVO.asDymamicVO("TipoNegociacao");
        parcVO = cabVO.asDymamicVO("Parceiro");

        // TIPMOV counts as a sale when it is found inside "P-V-D". So "P", "V" and "D" match, and
        // so do "-" and "P-". An empty TIPMOV also matches, because indexOf("") returns 0. A null
        // TIPMOV throws NullPointerException.
        ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) != -1;
        // Bonus discount applies only when the parameter is on and the note is a sale.
        usaDescontoBonificacao = paramUsaDescontoBonificacao && ehVenda;
        mensagens.clear();
        liberacoesSolicitadas.clear();
    }

    private void inserirRateio(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj, BigDecimal codParc,
            BigDecimal codSite, BigDecimal percentual, String origem, Collection<BigDecimal> destinos,
            BigDecimal codVeiculo, BigDecimal afericao, String tipoAfericao) throws Exception
    {

        // An empty destination list writes nothing and skips the user lookup.
        if (!destinos.isEmpty()) {

            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            Timestamp dtAlter = new Timestamp(System.currentTimeMillis());
            String entityName = "RateioRecDesp";
            // The vehicle parameter switches the target entity. Only then are the vehicle and
            // measurement fields filled.
            if (paramRateioPorVeiculo) {
                entityName = "RateioVeiculo";
            }

            // Each destination gets its own row with the same percentage, user and timestamp.
            for (BigDecimal numUnico : destinos) {
                DynamicVO ratVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(entityName);
                ratVO.setProperty("CODUSU", codUsu);
                ratVO.setProperty("DTALTER", dtAlter);
                ratVO.setProperty("ORIGEM", origem);
                ratVO.setProperty("NUFIN", numUnico);
                ratVO.setProperty("CODNAT", codNat);
                ratVO.setProperty("CODCENCUS", codCenCus);
                ratVO.setProperty("CODPROJ", codProj);
                ratVO.setProperty("CODPARC", codParc);
                ratVO.setProperty("CODSITE", codSite);
                // The accounting account is always left null on these rows.
                ratVO.setProperty("CODCTACTB", null);
                ratVO.setProperty("PERCRATEIO", percentual);
                if (paramRateioPorVeiculo) {
                    ratVO.setProperty("CODVEICULO", codVeiculo);
                    ratVO.setProperty("AFERICAO", afericao);
                    ratVO.setProperty("TIPOAFERICAO", tipoAfericao);
                }

                dwfEntityFacade.createEntity(entityName, (EntityVO) ratVO);
            }

        }
    }

    private boolean ehNotaPreVenda(DynamicVO cabVO) {
        // A parameter of 0 or less turns the check off. Otherwise the series must be exactly "PV"
        // and the operation code must equal the parameter.
        return paramCodTopPreVenda > 0 && "PV".equals(cabVO.asString("SERIENOTA"))
                && cabVO.asInt("CODTIPOPER") == paramCodTopPreVenda;
    }

    private boolean ehDevolucaoDeVenda()
    {
        // A null header yields false instead of throwing.
        return (cabVO != null && "D".equals(cabVO.asString("TIPMOV"))) ? true : false;
    }

    private void validacoesBasicasCancelamento(CancelamentoNotaCtx cancelCtx) throws Exception
    {
        // Same validations with the second argument left null.
        validacoesBasicasCancelamento(cancelCtx, null);
    }

}
