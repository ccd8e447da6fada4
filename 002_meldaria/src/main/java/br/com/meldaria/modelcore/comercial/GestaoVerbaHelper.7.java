package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class GestaoVerbaHelper {

    private static final BigDecimal NAO_GERADO = BigDecimal.valueOf(0);

    private static class FinanceiroVinculado {
		private BigDecimal nuFin;
		private BigDecimal gerado;
		private BigDecimal valor;
		
		public FinanceiroVinculado(BigDecimal nuFin, BigDecimal gerado, BigDecimal valor) {
			this.nuFin = nuFin;
			this.gerado = gerado;
			this.valor = valor;
		}		
	}

	public static void vincularVerba(final ServiceContext ctx) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal nuAcerto;
        BigDecimal nuVerba;
        BigDecimal vlrVincular;
        BigDecimal nunota;
        BigDecimal notaValor;
        Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
        BigDecimal valorTotalVincularVerba = getValorTotalVincular(params.getChildren("VERBA"), "VERBA_VLRVINCULAR");
        BigDecimal valorTotalVincularNota = getValorTotalVincular(params.getChildren("NOTA"), "NOTA_VLRVINCULAR");
        if (valorTotalVincularVerba.signum() < 1 || valorTotalVincularNota.signum() < 1 || valorTotalVincularVerba.compareTo(valorTotalVincularNota) != 0) {
            String msgError = params.getChildren("VERBA").size() == 1 && params.getChildren("NOTA").size() == 1 ? I18nServerSideBundle.getString("msgErrValorVinculoSing", GestaoVerbaHelper.class) : I18nServerSideBundle.getString("msgErrValorVinculo", GestaoVerbaHelper.class);
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07556", new Exception(msgError));
        }
        validaValorVincularVerba(params.getChildren("VERBA"));
        verificarVerbaRepetida(params.getChildren("VERBA"));
        validaValorVincularNota(params.getChildren("NOTA"));
        List<?> notas = params.getChildren("NOTA");
        Iterator<?> iterator = notas.iterator();
        while (iterator.hasNext()) {
            Element nota = (Element) iterator.next();
            Object[] values = {XMLUtils.getAttributeAsBigDecimalOrZero(nota, "NUNOTA")};
            verificarRegistroExistente(values, "CabecalhoNota");
        }
        BigDecimal novoVinculoVerba = getUltimoVinculoVerba().add(BigDecimal.ONE);
        Iterator<?> iterator2 = params.getChildren("VERBA").iterator();
        while (iterator2.hasNext()) {
        	Element verba = (Element) iterator2.next();
        	nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(verba, "NUVERBA");
            vlrVincular = XMLUtils.getAttributeAsBigDecimalOrZero(verba, "VERBA_VLRVINCULAR");
            nuAcerto = BaixaHelper.getProximoNumeroAcertoFrete(dwfFacade);
			List<FinanceiroVinculado> baixarFinanceiros = baixarFinanceiros(nuVerba, nuAcerto, vlrVincular);
            if (!CollectionUtils.isNotEmpty(baixarFinanceiros)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07557", new Exception(I18nServerSideBundle.getString("msgErrVerbaSemFinanceiro", GestaoVerbaHelper.class, null, new Object[]{nuVerba})));
            }
            for (FinanceiroVinculado financeiroVinculado : baixarFinanceiros) {
            	BigDecimal nuFinanceiro = financeiroVinculado.nuFin;
            	BigDecimal gerado = financeiroVinculado.gerado;
            	BigDecimal valorBaixa = financeiroVinculado.valor;
            	
            	DynamicVO vinculoFinanceiroVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("VinculoVerbaFinanceiro");
            	vinculoFinanceiroVO.setProperty("NUVINCULO", novoVinculoVerba);
            	vinculoFinanceiroVO.setProperty("NUFIN", nuFinanceiro);
            	vinculoFinanceiroVO.setProperty("GERADO", gerado);
            	vinculoFinanceiroVO.setProperty("VALOR", valorBaixa);
            	dwfFacade.createEntity("VinculoVerbaFinanceiro", (EntityVO) vinculoFinanceiroVO);
            }
            DynamicVO vinculoVerbaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("VinculoVerbaBonificacao");
            vinculoVerbaVO.setProperty("NUVINCULO", novoVinculoVerba);
            vinculoVerbaVO.setProperty("NUVERBA", nuVerba);
            vinculoVerbaVO.setProperty("VALOR", vlrVincular);
            dwfFacade.createEntity("VinculoVerbaBonificacao", (EntityVO) vinculoVerbaVO);
        }
        Iterator<?> iterator3 = params.getChildren("NOTA").iterator();
        while (iterator3.hasNext()) {
            Element nota = (Element) iterator3.next();
            nunota = XMLUtils.getAttributeAsBigDecimalOrZero(nota, "NUNOTA");
            notaValor = XMLUtils.getAttributeAsBigDecimalOrZero(nota, "NOTA_VLRVINCULAR");
            DynamicVO vinculoBonificaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("VinculoBonificacaoVerba");
            vinculoBonificaoVO.setProperty("NUVINCULO", novoVinculoVerba);
            vinculoBonificaoVO.setProperty("NUNOTA", nunota);
            vinculoBonificaoVO.setProperty("VALOR", notaValor);
            dwfFacade.createEntity("VinculoBonificacaoVerba", (EntityVO) vinculoBonificaoVO);
        }
        Element retorno = new Element("retorno");
        retorno.setAttribute("nuVinculo", novoVinculoVerba.toString());
        ctx.getBodyElement().addContent(retorno);
    }

    private static void validaValorVincularVerba(List<Element> listaElementos) throws Exception {
        for (Element elemento : listaElementos) {
            BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NUVERBA");
            BigDecimal valorVerba = getValorTotalVerba(nuVerba);
            BigDecimal valorVinculo = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "VERBA_VLRVINCULAR");
            BigDecimal valorVinculado = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "VERBA_VLRVLRVINCULADO");
            if (valorVinculo.signum() <= 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07558", new Exception(I18nServerSideBundle.getString("msgErrValorVincular", GestaoVerbaHelper.class)));
            }
            BigDecimal valorVinculoTotal = valorVinculo.add(valorVinculado);
            if (valorVerba.compareTo(valorVinculoTotal) < 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07559", new Exception(I18nServerSideBundle.getString("msgErrValorVinculoVerba", GestaoVerbaHelper.class, null, new Object[]{nuVerba.toString()})));
            }
        }
    }

    private static void validaValorVincularNota(List<Element> listaElementos) throws Exception {
        for (Element elemento : listaElementos) {
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NUNOTA");
            BigDecimal valorVinculo = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NOTA_VLRVINCULAR");
            BigDecimal valorVinculado = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NOTA_VLRVINCULADO");
            BigDecimal valorPendente = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NOTA_VLRPENDENTE");
            if (valorVinculo.signum() <= 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07560", new Exception(I18nServerSideBundle.getString("msgErrValorVincular", GestaoVerbaHelper.class)));
            }
            BigDecimal valorVinculoTotal = valorVinculo.add(valorVinculado);
            if (valorPendente.compareTo(valorVinculoTotal) < 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07561", new Exception(I18nServerSideBundle.getString("msgErrValorVinculoNota", GestaoVerbaHelper.class, null, new Object[]{nuNota.toString()})));
            }
        }
    }

    private static BigDecimal getValorTotalVincular(List<Element> listaElementos, String nomeAtt) {
        BigDecimal valorTotal = BigDecimal.ZERO;
        for (Element elemento : listaElementos) {
            valorTotal = valorTotal.add(XMLUtils.getAttributeAsBigDecimalOrZero(elemento, nomeAtt));
        }
        return valorTotal;
    }

    private static BigDecimal getValorTotalNota(BigDecimal nunota) throws Exception {
        BigDecimal total = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("VLRNOTA", "TGFCAB", "NUNOTA = :NUNOTA", new Object[]{nunota}));
        return total;
    }

    private static List<FinanceiroVinculado> baixarFinanceiros(BigDecimal nuVerba, BigDecimal nuAcerto, BigDecimal vlrVincular) throws Exception {
		List<FinanceiroVinculado> listaFinanceirosVinculados = new ArrayList<>();
		Collection<DynamicVO> financeiros = getFinanceirosVerba(nuVerba);
        DynamicVO verbaVO = getVerbaVO(nuVerba);
        if (!CollectionUtils.isNotEmpty(financeiros) || verbaVO == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07562", new Exception(I18nServerSideBundle.getString("msgErrVerbaSemFinanceiro", GestaoVerbaHelper.class, null, new Object[]{nuVerba})));
        }
		if (financeiros.size() != 1) {
			Iterator<DynamicVO> it = financeiros.iterator();
			while (it.hasNext()) {
				DynamicVO financeiroVO = it.next();
				if (financeiroVO != null && financeiroVO.getProperty("DHBAIXA") == null) {
					BigDecimal vlrDesdob = financeiroVO.asBigDecimal("VLRDESDOB");
					if (vlrVincular.signum() > 0) {
						if (vlrDesdob.compareTo(vlrVincular) < 0) {
							baixaFinanceiro(financeiroVO, verbaVO, nuAcerto, vlrDesdob, listaFinanceirosVinculados);
							gerarFinanceiroBaixado(financeiroVO, verbaVO, nuAcerto, vlrDesdob, listaFinanceirosVinculados);
							vlrVincular = vlrVincular.subtract(vlrDesdob);
						} else {
							baixaFinanceiro(financeiroVO, verbaVO, nuAcerto, vlrVincular, listaFinanceirosVinculados);
							gerarFinanceiroBaixado(financeiroVO, verbaVO, nuAcerto, vlrVincular, listaFinanceirosVinculados);
							return listaFinanceirosVinculados;
						}
					}
				}
			}
		} else {
			DynamicVO financeiroVO = financeiros.iterator().next();
			if (financeiroVO != null && financeiroVO.getProperty("DHBAIXA") == null) {
				baixaFinanceiro(financeiroVO, verbaVO, nuAcerto, vlrVincular, listaFinanceirosVinculados);
				gerarFinanceiroBaixado(financeiroVO, verbaVO, nuAcerto, vlrVincular, listaFinanceirosVinculados);
			}
		}
		return listaFinanceirosVinculados;
    }

	private static void baixaFinanceiro(DynamicVO financeiroVO, DynamicVO verbaVO, BigDecimal nuAcerto, BigDecimal valorBaixa, List<FinanceiroVinculado> listFinanceirosVinculados) throws Exception {
        BigDecimal numeroFinanceiro = financeiroVO.asBigDecimal("NUFIN");
        BaixaHelper baixaHelper = new BaixaHelper(numeroFinanceiro, AuthenticationInfo.getCurrent().getUserID());
        baixaHelper.setIncluiAcertoFrete(false);
        baixaHelper.setIncluirMovimentoBancario(false);
        DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(TimeUtils.getNow(), false, false);
        dadosBaixa.getDadosAdicionais().setCodTipoOperacao(verbaVO.asBigDecimal("TIPOOPER"));
        DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
        valoresBaixa.setVlrBaixa(valorBaixa.doubleValue());
        valoresBaixa.setVlrTotal(valorBaixa.doubleValue());
        valoresBaixa.setVlrDesconto(financeiroVO.asBigDecimal("VLRDESC").doubleValue());
        valoresBaixa.setVlrJuros(financeiroVO.asBigDecimal("VLRJURO").doubleValue());
        valoresBaixa.setVlrMulta(financeiroVO.asBigDecimal("VLRMULTA").doubleValue());
        
        BigDecimal valorLiquido = financeiroVO.asBigDecimal("VLRLIQUIDO").abs();
        BigDecimal valorPendencia = valorLiquido.subtract(valorBaixa);
        dadosBaixa.getDadosPendencia().setVlrTotal(valorPendencia.doubleValue());
        dadosBaixa.getDescisaoBaixa().setDescisao(4);
        if (valorPendencia.doubleValue() > 0) {
            // Partial settlement: split taxes and charges proportionally between the settled and the pending part
            BigDecimal valor;
            BigDecimal proporcao = BigDecimal.ONE.subtract(valorPendencia.divide(valorLiquido, BigDecimalUtil.MATH_CTX));
            valor = BigDecimalUtil.getRounded(financeiroVO.asBigDecimal("VLRINSS").multiply(proporcao, BigDecimalUtil.MATH_CTX), 2);
            dadosBaixa.getImpostos().setVlrInss(valor.doubleValue());
            dadosBaixa.getImpostos().setInssRetido(financeiroVO.asBoolean("INSSRETIDO"));
            dadosBaixa.getDadosPendencia().setVlrInss(financeiroVO.asBigDecimal("VLRINSS").subtract(valor).doubleValue());
            if (financeiroVO.asBoolean("INSSRETIDO")) {
                dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() + financeiroVO.asBigDecimal("VLRINSS").subtract(valor).doubleValue());
            }
            valor = BigDecimalUtil.getRounded(financeiroVO.asBigDecimal("VLRIRF").multiply(proporcao, BigDecimalUtil.MATH_CTX), 2);
            dadosBaixa.getImpostos().setVlrIrrf(valor.doubleValue());
            dadosBaixa.getImpostos().setIrrfRetido(financeiroVO.asBoolean("IRFRETIDO"));
            dadosBaixa.getDadosPendencia().setVlrIrf(financeiroVO.asBigDecimal("VLRIRF").subtract(valor).doubleValue());
            if (financeiroVO.asBoolean("IRFRETIDO")) {
                dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() + financeiroVO.asBigDecimal("VLRIRF").subtract(valor).doubleValue());
            }
            valor = BigDecimalUtil.getRounded(financeiroVO.asBigDecimal("VLRISS").multiply(proporcao, BigDecimalUtil.MATH_CTX), 2);
            dadosBaixa.getImpostos().setVlrIss(valor.doubleValue());
            dadosBaixa.getImpostos().setIssRetido(financeiroVO.asBoolean("ISSRETIDO"));
            dadosBaixa.getDadosPendencia().setVlrIss(financeiroVO.asBigDecimal("VLRISS").subtract(valor).doubleValue());
            if (financeiroVO.asBoolean("ISSRETIDO")) {
                dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() + financeiroVO.asBigDecimal("VLRISS").subtract(valor).doubleValue());
            }
            valor = BigDecimalUtil.getRounded(financeiroVO.asBigDecimal("VLRVENDOR").multiply(proporcao, BigDecimalUtil.MATH_CTX), 2);
            dadosBaixa.getImpostos().setVlrVendor(valor.doubleValue());
            dadosBaixa.getDadosPendencia().setVlrVendor(financeiroVO.asBigDecimal("VLRVENDOR").subtract(valor).doubleValue());
            dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() + financeiroVO.asBigDecimal("VLRVENDOR").subtract(valor).doubleValue());
            
            valor = BigDecimalUtil.getRounded(financeiroVO.asBigDecimal("VLRDESC").multiply(proporcao, BigDecimalUtil.MATH_CTX), 2);
            valoresBaixa.setVlrDesconto(valor.doubleValue());
            dadosBaixa.getDadosPendencia().setVlrDesconto(financeiroVO.asBigDecimal("VLRDESC").subtract(valor).doubleValue());
            dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() + financeiroVO.asBigDecimal("VLRDESC").subtract(valor).doubleValue());
            valor = BigDecimalUtil.getRounded(financeiroVO.asBigDecimal("VLRJURO").multiply(proporcao, BigDecimalUtil.MATH_CTX), 2);
            valoresBaixa.setVlrJuros(valor.doubleValue());
            dadosBaixa.getDadosPendencia().setVlrJuroIncluso(financeiroVO.asBigDecimal("VLRJURO").subtract(valor).doubleValue());
            if ("1".equals(financeiroVO.asString("TIPJURO"))) {
                dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() - financeiroVO.asBigDecimal("VLRJURO").subtract(valor).doubleValue());
            }
            valor = BigDecimalUtil.getRounded(financeiroVO.asBigDecimal("VLRMULTA").multiply(proporcao, BigDecimalUtil.MATH_CTX), 2);
            valoresBaixa.setVlrMulta(valor.doubleValue());
            dadosBaixa.getDadosPendencia().setVlrMultaInclusa(financeiroVO.asBigDecimal("VLRMULTA").subtract(valor).doubleValue());
            if ("1".equals(financeiroVO.asString("TIPMULTA"))) {
                dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() - financeiroVO.asBigDecimal("VLRMULTA").subtract(valor).doubleValue());
            }
            BigDecimal vlrOutrosImpostosTotal = BigDecimalUtil.getValueOrZero(BigDecimalUtil.getBigDecimal(dadosBaixa.getImpostos().getOutrosImpostos()));
            BigDecimal vlrOutrosImpostosBaixa = BigDecimalUtil.getValueOrZero(BigDecimalUtil.getBigDecimal(dadosBaixa.getImpostos().getOutrosImpostos()).multiply(proporcao, BigDecimalUtil.MATH_CTX));
            valor = BigDecimalUtil.getRounded(vlrOutrosImpostosTotal.subtract(vlrOutrosImpostosBaixa), 2);
            dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() - valor.doubleValue());
        }
        criarAcerto(nuAcerto, numeroFinanceiro);
        baixaHelper.baixar(dadosBaixa);
		FinanceiroVinculado financeiroVinculado = new FinanceiroVinculado(numeroFinanceiro, NAO_GERADO, valorBaixa);
		listFinanceirosVinculados.add(financeiroVinculado);
    }

}
