package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.FinderException;

public class CentralCabecalhoNota
{
    public static class ProtocoloCancelamentoNfeAcimaTolerancia
    {
        String numeroProtocolo;
        Timestamp dataHoraProtocolo;

        public String getNumeroProtocolo()
        {
            return numeroProtocolo;
        }

        public void setNumeroProtocolo(String numeroProtocolo)
        {
            this.numeroProtocolo = numeroProtocolo;
        }

        public Timestamp getDataHoraProtocolo()
        {
            return dataHoraProtocolo;
        }

        public void setDataHoraProtocolo(Timestamp dataHoraProtocolo)
        {
            this.dataHoraProtocolo = dataHoraProtocolo;
        }
    }

	private Collection liberacoesSolicitadas;

	private Collection mensagens;
	private DynamicVO cabVO;

	private DynamicVO parcVO;

	private DynamicVO topVO;

	private DynamicVO tpvVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();


	private boolean ehVenda;

	private boolean paramAceitaDescontoEmProduto;
	private boolean paramAceitarDescontoNotaTroca;
	private boolean paramArredondaDesconto2CasasDecimais; 
	private boolean paramDistDescNFE;
	//Distribui ou nao desconto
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



	private void gravarNotaCancelada(CancelamentoNotaCtx cancelCtx) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal nuNota = cancelCtx.cabVO.asBigDecimal("NUNOTA");
		boolean ehCTe = ComercialUtils.ehCTE(cancelCtx.cabVO);
		boolean ehNFSe = ComercialUtils.ehNFSE(cabVO);

		// A NUNOTA may be recorded as cancelled only once; an existing NotaCancelada row with the
		// same number aborts before anything is written.
		Collection canceladasEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[]{nuNota}));
		if ((canceladasEntity != null) && (!canceladasEntity.isEmpty()))
		 throw new Exception(new StringBuilder().append("Nro único da nota ").append(nuNota).append(" já utilizado em nota cancelada.").toString());
		DynamicVO notaCanceladaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("NotaCancelada");

		notaCanceladaVO.setProperty("CODEMP", this.cabVO.asBigDecimal("CODEMP"));
		notaCanceladaVO.setProperty("NUMNOTA", this.cabVO.asBigDecimal("NUMNOTA"));
		// A null or blank series is stored as a single space rather than null, so the cancelled
		// record always has a series value.
		notaCanceladaVO.setProperty("SERIENOTA", StringUtils.getEmptyAsNull(this.cabVO.asString("SERIENOTA")) == null ? " " : this.cabVO.asString("SERIENOTA"));
		notaCanceladaVO.setProperty("DTNEG", this.cabVO.asTimestamp("DTNEG"));
		notaCanceladaVO.setProperty("DTFATUR", this.cabVO.asTimestamp("DTFATUR"));
		notaCanceladaVO.setProperty("DTMOV", this.cabVO.asTimestamp("DTMOV"));
		// For a manual NFS-e cancellation the stored reason gets a fixed prefix saying the
		// cancellation was done at the city hall, followed by the user's reason.
		if ((ehNFSe) && (ComercialUtils.ehCancelamentoNFSeManual(this.cabVO)))
			notaCanceladaVO.setProperty("MOTCANCEL", new StringBuilder().append("Cancelamento não ocorreu via web-services, realizado diretamente na prefeitura. ").append(cancelCtx.motivoCancelamento).toString());
		else
			notaCanceladaVO.setProperty("MOTCANCEL", cancelCtx.motivoCancelamento);
		notaCanceladaVO.setProperty("ATUALLIVFIS", this.topVO.asString("ATUALLIVFIS"));

		// Protocol data goes to the CT-e columns for a CT-e and to the NF-e columns otherwise;
		// with no cancellation result, neither set is filled.
		if (cancelCtx.resultadoCancelNFe != null)
			if (ehCTe)
			{
				notaCanceladaVO.setProperty("NUMPROTOCCANCTE", cancelCtx.resultadoCancelNFe.getNroProtocolo());
				notaCanceladaVO.setProperty("DHPROTOCCANCTE", cancelCtx.resultadoCancelNFe.getDhRecbtoNota());
			}
			else
			{
				notaCanceladaVO.setProperty("NUMPROTOCCAN", cancelCtx.resultadoCancelNFe.getNroProtocolo());
				notaCanceladaVO.setProperty("DHPROTOCCAN", cancelCtx.resultadoCancelNFe.getDhRecbtoNota());
			}
		notaCanceladaVO.setProperty("ATUALLIVISS", this.topVO.asString("ATUALLIVISS"));
		notaCanceladaVO.setProperty("CODPARC", this.cabVO.asBigDecimal("CODPARC"));
		notaCanceladaVO.setProperty("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
		notaCanceladaVO.setProperty("DTCANC", new Timestamp(System.currentTimeMillis()));
		notaCanceladaVO.setProperty("CODMODDOC", this.topVO.asBigDecimal("CODMODDOC"));
		notaCanceladaVO.setProperty("NUNOTASUB", this.cabVO.asBigDecimal("NUNOTASUB"));

		notaCanceladaVO.setProperty("CHAVENFE", this.cabVO.asString("CHAVENFE"));
		notaCanceladaVO.setProperty("NUMPROTOCNFE", this.cabVO.asString("NUMPROTOC"));
		notaCanceladaVO.setProperty("DHPROTOCNFE", this.cabVO.asTimestamp("DHPROTOC"));
		notaCanceladaVO.setProperty("TPEMISNFE", this.cabVO.asBigDecimal("TPEMISNFE"));
		notaCanceladaVO.setProperty("NUMREGDPEC", this.cabVO.getProperty("NUMREGDPEC"));
		notaCanceladaVO.setProperty("DHREGDPEC", this.cabVO.getProperty("DHREGDPEC"));

		notaCanceladaVO.setProperty("CHAVECTE", this.cabVO.asString("CHAVECTE"));
		notaCanceladaVO.setProperty("NUMPROTOCCTE", this.cabVO.asString("NUMPROTOCCTE"));
		notaCanceladaVO.setProperty("DHPROTOCCTE", this.cabVO.asTimestamp("DHPROTOCCTE"));
		notaCanceladaVO.setProperty("TPEMISCTE", this.cabVO.asBigDecimal("TPEMISCTE"));

		notaCanceladaVO.setProperty("NROREDZ", this.cabVO.asBigDecimal("NROREDZ"));
		BigDecimal codMaq = this.cabVO.asBigDecimal("CODMAQ");
		// For an NFS-e whose company matches NFSeHelpper.isProvedorETransparencia, the note's
		// CODMAQ is replaced by buildCodMaq().
		if ((ehNFSe) && (NFSeHelpper.isProvedorETransparencia(this.cabVO.asDymamicVO("Empresa"))))
			codMaq = buildCodMaq();
		notaCanceladaVO.setProperty("CODMAQ", codMaq);
		// NUMCF is stored as zero when the note has none.
		notaCanceladaVO.setProperty("NUMCF", this.cabVO.asBigDecimalOrZero("NUMCF"));

		notaCanceladaVO.setProperty("VLRNOTA", this.cabVO.asBigDecimal("VLRNOTA"));
		notaCanceladaVO.setProperty("NUMNFSE", this.cabVO.asString("NUMNFSE"));

		// Each protocol field is copied only when present, so a missing number or timestamp leaves
		// the default value of the new record.
		ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelCtx.getProtocoloCancelamento(nuNota);
		
		if (protocolo != null)
		{
			String numeroProtocolo = protocolo.getNumeroProtocolo();
			if (!StringUtils.isEmpty(numeroProtocolo))
			{
				notaCanceladaVO.setProperty("NUMPROTOCESPONT", numeroProtocolo);
			}
			
			Timestamp dataHoraProtocolo = protocolo.getDataHoraProtocolo();
			if (dataHoraProtocolo != null)
			{
				notaCanceladaVO.setProperty("DHPROTOCESPONT", dataHoraProtocolo);
			}
		}
		
		if (ehCTe)
			notaCanceladaVO.setProperty("TPAMBCTE", this.cabVO.asString("TPAMBCTE"));
		if (ehNFSe)
		{
			notaCanceladaVO.setProperty("TPAMBNFSE", this.cabVO.asString("TPAMBNFSE"));
			// Without a type from the context, the limit-value web-service type is kept only when
			// the note already carries it; any other value becomes the plain web-service type.
			if (cancelCtx.getTipoCancelamentoNFSe() == null)
				notaCanceladaVO.setProperty("TIPCANCNFSE", TipoCancelamentoNFSe.VIA_WEB_SERVICE_COM_VLR_LIMITE.getValue().equals(ComercialUtils.getTipoCancelamentoNFSe(this.cabVO)) ? TipoCancelamentoNFSe.VIA_WEB_SERVICE_COM_VLR_LIMITE.getValue() : TipoCancelamentoNFSe.VIA_WEB_SERVICE.getValue());
			if (ComercialUtils.ehCancelamentoNFSeManual(this.cabVO))
			{
				// On a manual cancellation, a type given by the context replaces the default set
				// above, and the city-hall date and protocol are copied when supplied.
				if (cancelCtx.getTipoCancelamentoNFSe() != null)
					notaCanceladaVO.setProperty("TIPCANCNFSE", cancelCtx.getTipoCancelamentoNFSe().getValue());
				if (cancelCtx.getDtCancelamentoPrefeitura() != null)
					notaCanceladaVO.setProperty("DHCANCPREFNFSE", cancelCtx.getDtCancelamentoPrefeitura());
				if (cancelCtx.getProtocoloPrefeitura() != null)
					notaCanceladaVO.setProperty("PROTCANCNFSE", cancelCtx.getProtocoloPrefeitura());
			}
		}
		// The record is created only after every field is set; any exception above leaves no
		// NotaCancelada row.
		dwfEntityFacade.createEntity("NotaCancelada", (EntityVO)notaCanceladaVO);
	}

	private void inicializaParametros() throws Exception
	{
		// Boolean and BigDecimal parameters are unboxed directly, so a parameter that resolves to
		// null throws a NullPointerException here.
		paramAceitaDescontoEmProduto = (Boolean)MGECoreParameter.getParameter("com.aceita.desconto.produto");
		paramUsaDescontoBonificacao = (Boolean)MGECoreParameter.getParameter("com.usa.desconto.bonificacao");
		paramUsaLiberacaoLimites = (Boolean)MGECoreParameter.getParameter("com.usa.liberacao.limite");
		paramDistribuiDescontoConfNota = (Boolean)MGECoreParameter.getParameter("com.dist.desconto.confirmacao.nota");
		paramDistribuiJuros = (Boolean)MGECoreParameter.getParameter("com.dist.juros.produtos");
		paramAceitarDescontoNotaTroca = (Boolean)MGECoreParameter.getParameter("com.aceitar.desconto.nota.de.troca");
		paramValidaDescMaximo = ((BigDecimal)MGECoreParameter.getParameter("com.valida.desconto.maximo")).intValue();
		paramAliqDesc = ((BigDecimal)MGECoreParameter.getParameter("com.aliq.sem.desconto")).intValue();
		paramArredondaDesconto2CasasDecimais = (Boolean)MGECoreParameter.getParameter("com.arredonda.desc.2.casas");
		// The ISS-withheld natures fall back to zero when the parameter is unset.
		paramNatDespISSRetido = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.natureza.despesa.iss.retido")).intValue();
		paramNatRecISSRetido = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.natureza.receita.iss.retido")).intValue();
		paramRecalculaPrecoAlteraTipNeg = ((BigDecimal)MGECoreParameter.getParameter("com.recalcula.preco.altera.tipneg")).intValue();
		paramDistribuiPercDescontoMax = (Boolean)MGECoreParameter.getParameter("com.distribui.perc.desc.maximo.promo");
		paramDistribuiPercDescontoMaxPromo = (Boolean)MGECoreParameter.getParameter("com.distribui.perc.desc.maximo");
		paramDistDescNFE = (Boolean)MGECoreParameter.getParameter("com.dist.descontos.nfe");
		paramValidaDescontoMaximoTipoNegociacao = (Boolean)MGECoreParameter.getParameter("com.valida.desconto.maximo.promocao");
		paramCodTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
		paramNatDevolucao = ((BigDecimal)MGECoreParameter.getParameter("com.natureza.padrao.devvendas")).intValue();
		paramAceitarRateioUnico = MGECoreParameter.getParameterAsBoolean("mgecom.aceitar.rateio.unico");
		paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");

		// When EDITMPSOMPRECO is not registered, the FinderException is swallowed and the flag
		// stays false; only INTEIRO equal to 1 enables it.
		try
		{
			DynamicVO paramSomaPrecoMPVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"EDITMPSOMPRECO", BigDecimal.ZERO});
			this.paramEditMPSomaApenasKit = (paramSomaPrecoMPVO.asInt("INTEIRO") == 1);
		}
		catch (FinderException e)
		{
			// parametro nao cadastrado: mantem o valor padrao
		}
	}

	private void inicializaVariaveis()
	{
		this.topVO = this.cabVO.asDymamicVO("TipoOperacao");
		this.tpvVO = this.cabVO.asDymamicVO("TipoNegociacao");
		this.parcVO = this.cabVO.asDymamicVO("Parceiro");

		// Matches TIPMOV against the literal "P-V-D", so the single letters P, V and D count as
		// sales.
		this.ehVenda = ("P-V-D".indexOf(this.cabVO.asString("TIPMOV")) != -1);

		// The bonus discount applies only to sales, even when the parameter is on.
		this.usaDescontoBonificacao = ((this.paramUsaDescontoBonificacao) && (this.ehVenda));
		// Messages and requested releases must already be created; they are emptied on every
		// initialization so nothing carries over from a previous note.
		this.mensagens.clear();
		this.liberacoesSolicitadas.clear();
	}
	/**
	 * Creates one rateio row per financial number in destinos, all with the same nature, cost
	 * center, project, partner, site and percentage; an empty collection writes nothing.
	 */
	private void inserirRateio(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj, BigDecimal codParc, BigDecimal codSite, BigDecimal percentual, String origem, Collection<BigDecimal> destinos, BigDecimal codVeiculo, BigDecimal afericao, String tipoAfericao) throws Exception
	{
		if (destinos.isEmpty())
			return;

		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		// One timestamp is taken for the whole batch so every row carries the same change time.
		Timestamp dtAlter = new Timestamp(System.currentTimeMillis());

		String entityName = "RateioRecDesp";
		// The per-vehicle parameter picks the entity and is the only case where vehicle and
		// measurement fields are filled.
		if (this.paramRateioPorVeiculo)
			entityName = "RateioVeiculo";

		for (BigDecimal numUnico : destinos)
		{
			DynamicVO ratVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance(entityName);

			ratVO.setProperty("CODUSU", codUsu);
			ratVO.setProperty("DTALTER", dtAlter);
			ratVO.setProperty("ORIGEM", origem);

			ratVO.setProperty("NUFIN", numUnico);
			ratVO.setProperty("CODNAT", codNat);
			ratVO.setProperty("CODCENCUS", codCenCus);
			ratVO.setProperty("CODPROJ", codProj);
			ratVO.setProperty("CODPARC", codParc);
			ratVO.setProperty("CODSITE", codSite);
			// The accounting account is always left empty on these rows.
			ratVO.setProperty("CODCTACTB", null);
			ratVO.setProperty("PERCRATEIO", percentual);
			if (this.paramRateioPorVeiculo)
			{
				ratVO.setProperty("CODVEICULO", codVeiculo);
				ratVO.setProperty("AFERICAO", afericao);
				ratVO.setProperty("TIPOAFERICAO", tipoAfericao);
			}
			this.dwfEntityFacade.createEntity(entityName, (EntityVO)ratVO);
		}
	}

	/**
	 * A pre-sale note needs a positive configured TOP, series "PV" and that TOP; with the
	 * parameter at zero, no note is a pre-sale.
	 */
	private boolean ehNotaPreVenda(DynamicVO cabVO)
	{
		if ((this.paramCodTopPreVenda > 0) && ("PV".equals(cabVO.asString("SERIENOTA"))) && (cabVO.asInt("CODTIPOPER") == this.paramCodTopPreVenda))
			return true;

		return false;
	}

	private boolean ehDevolucaoDeVenda()
	{
		// Without a header the note is not treated as a sales return.
		if ((this.cabVO != null) && ("D".equals(this.cabVO.asString("TIPMOV"))))
			return true;

		return false;
	}
}
