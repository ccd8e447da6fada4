package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

public class BaixaHelper implements Serializable {

       private static String SUBTIPO_VENDA_PIX = "10";
       
	private BigDecimal usuarioLogado;
	private Collection liberacoesSolicitadas;
	private Collection mensagens;
	private DadosBaixa dadosBaixa;
	private FinanceiroVO tituloEmBaixaVO;
    private DynamicVO   empresaVO;
    private DynamicVO   tipoTituloVO;
	private boolean paramUsaLiberacaoLimites;
	private double valorInformadoBaixa;
	private boolean baixandoPeloEDI;
	private boolean	baixandoBoletoRapido;
	private EntityFacade dwfFacade;
	private Boolean paramSubstContaBaixa;    

	// Retorna 32 quando o parceiro de uma receita possui período em TGFDFP cobrindo a data de negociação; senão 29
	private int selecionaTipoEventoDesconto() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(" SELECT FIN.NUFIN");
			nativeSql.appendSql(" FROM TGFFIN FIN, TGFDFP DFP");
			nativeSql.appendSql(" WHERE FIN.NUFIN = :NUFIN");
			nativeSql.appendSql(" AND DFP.CODPARC = FIN.CODPARC");
			nativeSql.appendSql(" AND DFP.DTINICIO <= FIN.DTNEG");
			nativeSql.appendSql(" AND DFP.DTFIM >= FIN.DTNEG");
			nativeSql.appendSql(" AND FIN.RECDESP = 1");
			nativeSql.setNamedParameter("NUFIN", tituloEmBaixaVO.asBigDecimal("NUFIN"));
			ResultSet rs = nativeSql.executeQuery();
			// Any matching row is enough. The RECDESP = 1 filter means a despesa always gets 29.
			return rs.next() ? 32 : 29;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void validaBaixa(Boolean antecipacao) throws Exception {
		// validações referentes ao título
		Timestamp dhbaixa = tituloEmBaixaVO.getDHBAIXA();

		// 1. Título já baixado
		if (!antecipacao && dhbaixa != null)
			throw SKError.registry(TSLevel.ERROR, "CORE_E01725", new MGEModelException("Título já baixado!"));

		// 2. Controle de período pelo tipo de baixa pelo recebimento
		FinanceiroUtils.validaBaixaNoPeriodoPermitido(dadosBaixa.getDataBaixa(), usuarioLogado.intValue());

		// 3. Controle de Caixa - só deixar baixar dados bancários na data atual se houver caixa aberto pelo usuário
		DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(usuarioLogado);
		if (caixaVO != null) {
			int nuCaixa = caixaVO.asInt("NUCAIXA");
			Timestamp dtAtual = new Timestamp(TimeUtils.getToday());
			Timestamp dtLctoBaixa = dadosBaixa.getDataBaixa();
			boolean validaPelaDtAberturaCaixa = JapeSession.getPropertyAsBoolean("mgefin.valida.controle.caixa.pela.data.abertura", false);

			// NUCAIXA 0 is treated as no open caixa, so no date check is made.
			if (nuCaixa != 0) {
				// With the property on, the baixa date must fall between the caixa opening date
				// and today, both inclusive.
				if (validaPelaDtAberturaCaixa && (dtLctoBaixa.compareTo(caixaVO.asTimestamp("DTABERTURA")) < 0 || dtLctoBaixa.compareTo(dtAtual) > 0)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E06573", new Exception(
							"Controle de caixa não está preparado" + " para data de lançamento menor que a abertura"
									+ " de caixa ou maior que hoje."));
				}

				// With the property off, the times are compared to the millisecond, so a baixa
				// date whose time differs from dtAtual fails even on the same day.
				if (!validaPelaDtAberturaCaixa && dtLctoBaixa.getTime() != dtAtual.getTime()) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01726",
							new Exception("Controle de caixa não está preparado" + " para data diferente"
									+ " da data do servidor."));
				}

			}

		}

		// 4. Provisão
		if ("S".equals(tituloEmBaixaVO.getPROVISAO()))
			throw SKError.registry(TSLevel.ERROR, "CORE_E01727", new MGEModelException("Provisões não podem ser baixadas!"));

		// 5. Com Antecipação
		boolean usaAntecipacaoBaixa = (Boolean) MGECoreParameter.getParameter("fin.usa.antecipacao.baixa");

		// && binds before ||, so this reads: parameter on and either a manual baixa, or an
		// automatic baixa without the antecipação filter.
		if (!dadosBaixa.isBaixaAutomatica() && usaAntecipacaoBaixa || dadosBaixa.isBaixaAutomatica() && usaAntecipacaoBaixa && !dadosBaixa.isTemFiltroAntecipacaoBx()) {
			FinderWrapper finderAdiantamento = new FinderWrapper("AdiantamentoBaixaFinanceiro", "NUFIN = ?",
					new Object[] { tituloEmBaixaVO.asBigDecimal("NUFIN") });
			finderAdiantamento.setMaxResults(-1);

			Collection<?> adiantamentos = dwfFacade.findByDynamicFinderAsVO(finderAdiantamento);
			if (!adiantamentos.isEmpty()) {
				// Only the first antecipação found is named in the message.
				DynamicVO adiantamentoVO = (DynamicVO) adiantamentos.iterator().next();
				throw SKError.registry(TSLevel.ERROR, "CORE_E01728", new Exception("Esse título pertence a Antecipação de Baixa número  "
						+ adiantamentoVO.asBigDecimal("NUANTECIPA") + " , não pode ser baixado individualmente."));
			}
		}

		// 6. Validação da data do lançamento em relação ao data da concilição
		if (dadosBaixa.getDadosBancarios().getDataConciliacao() != null && dadosBaixa.getDadosBancarios().getDataConciliacao().before(dadosBaixa.getDataBaixa()))
			throw SKError.registry(TSLevel.ERROR, "CORE_E01729",
					new Exception("A data da conciliação não pode ser menor que a data da baixa."));

		// 7. Validação de baixar com valor menor que o total caso seja despesa de frete de CTe
		if (dadosBaixa.getDadosPendencia() != null && dadosBaixa.getDadosPendencia().getVlrTotal() > 0D && ehDespesa() && "F".equals(StringUtils.getNullAsEmpty(tituloEmBaixaVO.asString("DESDOBDUPL")))) {
			// The check applies only to titles linked to a note (NUNOTA not zero) with ORIGEM "E".
			if (BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.asBigDecimal("NUNOTA")).compareTo(BigDecimal.ZERO) != 0 && "E".equals(StringUtils.getNullAsEmpty(tituloEmBaixaVO.asString("ORIGEM")))) {
				DynamicVO topVO = tituloEmBaixaVO.asDymamicVO("TipoOperacao");
				if (topVO != null && Arrays.asList(new String[] { "E", "S", "A" }).contains(StringUtils.getNullAsEmpty(topVO.asString("ATUALLIVFIS")))) {
					// Reneg. Cte de Entrada / Saída / Cte de Anulação
					throw SKError.registry(TSLevel.ERROR, "CORE_E01730", new Exception("<b>Um título de despesa de frete de origem estoque e que atualiza livro fiscal não pode ser baixado com valor inferior.</b>\n\nUtilize a renegociação de títulos porque a geração do livro de títulos renegociados já está prevista pelo parâmetro LIVFRETERENEG."));
				}
			}
		}
	}

	/**
	 * Validação de moeda
	 * 
	 * @throws Exception
	 */
	private void validarMoeda() throws Exception {
		BigDecimal codCtaBco = dadosBaixa.getDadosBancarios().getCodConta();

		// Without a bank account, all currency checks are skipped.
		if (BigDecimalUtil.getValueOrZero(codCtaBco).compareTo(BigDecimal.ZERO) != 0) {
			DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codCtaBco });
			if (contaBancariaVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) != 0) {
				// A title in a currency that is not of type "V" is treated as index-based and
				// rejected for a currency account.
				if (tituloEmBaixaVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) != 0 && !ehMoedaTipoValor(tituloEmBaixaVO.asBigDecimalOrZero("CODMOEDA")))
					throw SKError.registry(TSLevel.ERROR, "CORE_E01731", new Exception("Título baseado em índice não pode ser"
							+ " usado com conta em moeda."));

				// A title with CODMOEDA 0 also fails here, since the account currency is not zero;
				// for example, account 2 and title 0 throws.
				if (tituloEmBaixaVO.asBigDecimalOrZero("CODMOEDA").compareTo(contaBancariaVO.asBigDecimalOrZero("CODMOEDA")) != 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01732",
							new Exception("Para usar Conta em" + " Moeda, o Financeiro deve estar"
									+ " na mesma Moeda da Conta."));
				}

				// Exact comparison with 0.0, so any nonzero currency value passes.
				if (dadosBaixa.getDadosBancarios().getVlrMoedaBaixa() == 0D) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01733",
							new Exception("Para usar Conta em Moeda, deve-se" + " informar o Vlr. Moeda."));
				}

			}
		}
	}

	private boolean ehMoedaTipoValor(BigDecimal codMoeda) throws Exception {
		// A null or zero code returns false without a lookup.
		if (BigDecimalUtil.getValueOrZero(codMoeda).compareTo(BigDecimal.ZERO) != 0) {
			DynamicVO moedaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Moeda", new Object[] { codMoeda });
			return "V".equals(moedaVO.asString("TIPMOEDA"));
		}
		return false;
	}

	/**
	 * Troca da conta bancária do título pela conta usada na baixa ou pela conta Pix da empresa
	 * 
	 * @throws Exception
	 */
	private void ajustaContaBancaria() throws Exception {
		// 1. Utilização de um parâmetro que se setado, atualiza o título com a conta utilizada na baixa
		if (paramSubstContaBaixa) {
			tituloEmBaixaVO.setCODCTABCOINT(dadosBaixa.getDadosBancarios().getCodConta());
		}
		
		// 2. Pagamento tipo TEF Utilizando Pix
		if(this.ehTituloPixTEF() ){
			// If the company has no Pix TEF account, this throws and the baixa is blocked instead
			// of keeping the title's current account.
			tituloEmBaixaVO.setCODCTABCOINT(this.getCodContaPixTEF());
		}
	}
	
        private boolean validaTipoTituloPixTEFOuAPI() {
            try {
                String subTipoVenda = tipoTituloVO.asString("SUBTIPOVENDA");
                Boolean utilizaPOS = tipoTituloVO.asBoolean("UTILIZAPOS");

                // Any failure here, such as a null SUBTIPOVENDA, null UTILIZAPOS or missing
                // tipoTituloVO, is caught and means "not Pix".
                return !utilizaPOS && subTipoVenda.equals(SUBTIPO_VENDA_PIX);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        
	private boolean ehTituloPixTEF(){
            try{
                Boolean ehTituloPixTEFOuAPI = validaTipoTituloPixTEFOuAPI() ;
                // Only companies with TIPOPIX "T" count; any exception, such as a missing
                // empresaVO, also yields false.
                Boolean ehtipoPix = "T".equals(empresaVO.asString("TIPOPIX"));
                
                return ehTituloPixTEFOuAPI && ehtipoPix;
            }catch(Exception ex){
                ex.printStackTrace();
                return false;
            }
	}
	/**
	 * Validação do título que está sendo baixado
	 * 
	 * @throws Exception
	 */
	private void validaTitulo() throws Exception {
		if (tituloEmBaixaVO.getDTVENC() == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01734", new IllegalStateException("Título não possui data de vencimento!"));
		}
	}

	/**
	 * 
	 * @return - Código conta caso exista deve atualizar o financeiro
	 */
	private BigDecimal getCodContaPixTEF() throws Exception {
		BigDecimal codCta = empresaVO.asBigDecimalOrZero("CODCTAPIXTEF");

		// A null or zero CODCTAPIXTEF falls through to the exception below.
		if (codCta != null && codCta.compareTo(BigDecimal.ZERO) != 0) {
			return codCta;
		}

		throw SKError.registry(TSLevel.ERROR, "CORE_E01735",
				new Exception("Obrigatório informar a Conta Pix no cadastro da Empresa (aba PIX) para que a baixa seja efetuada!"));
	}
	
	private boolean temImpostoMensal() throws Exception {
		// This check covers the whole system: any active tax with a monthly base, whatever the
		// company or partner.
		FinderWrapper finder = new FinderWrapper("Imposto", "this.ATIVO = 'S'  AND CODIMP >= 0 AND CALCBASEMENSAL = 'S'");
		Collection<?> impostos = dwfFacade.findByDynamicFinderAsVO(finder);
		return !impostos.isEmpty();
	}

	private boolean temImpostoMensalEmpresa(BigDecimal codEmpUnica) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal codEmp = null;
		boolean paramUtilizaEmpresaUnica = (Boolean) MGEFinParameter.getParameter("fin.uti.empresa.unica.recebimento");
        // The shared company is used only when the parameter is on and a code was passed;
        // otherwise the title's company is used.
        if (paramUtilizaEmpresaUnica && codEmpUnica != null){
        	codEmp = codEmpUnica;
        } else {
        	codEmp = tituloEmBaixaVO.getCODEMP(); 
        }
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql nativeSql = new NativeSql(jdbc);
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
			ResultSet rs = nativeSql.executeQuery();
			// Only the first row is read. With REGRA "S", a null CALCULAR counts as calculating;
			// otherwise only CALCULAR "S" does. For example, REGRA "S" with CALCULAR null gives
			// true, and REGRA "N" with CALCULAR null gives false.
			if (!rs.next()) {
				return false;
			}

			if ("S".equals(rs.getString("REGRA"))) {
				return !"N".equals(rs.getString("CALCULAR"));
			}

			return "S".equals(rs.getString("CALCULAR"));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private boolean temImpostoMensalParceiro() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql nativeSql = new NativeSql(jdbc);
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
			ResultSet rs = nativeSql.executeQuery();
			if (!rs.next()) {
				return false;
			}

			// Same rule as the company check, applied to the title's partner.
			if ("S".equals(rs.getString("REGRA"))) {
				return !"N".equals(rs.getString("CALCULAR"));
			}

			return "S".equals(rs.getString("CALCULAR"));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void validaImpostoMensal(BigDecimal codEmpUnica) throws Exception {
		// All four must hold. The cheap system-wide and despesa checks run first, so the
		// per-company and per-partner queries are skipped when they fail.
		if (temImpostoMensal() && ehDespesa() && temImpostoMensalEmpresa(codEmpUnica) && temImpostoMensalParceiro()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01735", new Exception("Não é permitido utilizar a data do vencimento como data da baixa"
					+ "\n" + "quando houver cálculo de imposto mensal."));
		}
	}

	/**
	 * The allowed period is checked against the due date, since that date becomes the baixa date.
	 */
	public Timestamp getDataVencimento(BigDecimal codEmp) throws Exception {
		// Validação referente ao controle de período da baixa ao do recebimento
		FinanceiroUtils.validaBaixaNoPeriodoPermitido(tituloEmBaixaVO.getDTVENC(), usuarioLogado.intValue());
		validaImpostoMensal(codEmp);
		return tituloEmBaixaVO.getDTVENC();
	}

	private void validarAutorizacaoPagamento() throws Exception {		
		validarAutorizacaoPagamento(valorInformadoBaixa, tituloEmBaixaVO);
	}

	private void validarAutorizacaoPagamento(double valorInformadoBaixa, FinanceiroVO tituloEmBaixaVO) throws Exception {
		// Only despesas with a baixa operation type (nonzero CODTIPOPERBAIXA) are checked.
		if (ehDespesa() && BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getCODTIPOPERBAIXA()).intValue() != 0) {
			StringBuffer where = new StringBuffer();
			where.append(" this.CODTIPOPER = ? ");
			where.append(" AND this.TIPMOV = 'G' ");
			where.append(" AND this.ATIVO = 'S' ");
			where.append(" AND this.VLRMINAP > 0 ");
			where.append(" AND this.DHALTER = (SELECT MAX(T2.DHALTER)");
			where.append("                     FROM TGFTOP T2");
			where.append("                     WHERE T2.CODTIPOPER = this.CODTIPOPER)");
			Collection tipoOperacao = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", where.toString(),
					tituloEmBaixaVO.getCODTIPOPERBAIXA()));
			if (!tipoOperacao.isEmpty()) {
				DynamicVO tipoOperacaoVO = (DynamicVO) tipoOperacao.iterator().next();
				double valorLimite = tipoOperacaoVO.asDouble("VLRMINAP");

				// The test is strict. With a limit of 1000, a baixa of 1000 needs no liberação,
				// but 1000.01 does.
				if (valorLimite < valorInformadoBaixa) {
					// Event 24 with sequence zero must match the key used in
					// validaExclusaoLiberacaoLimite, or stale liberações are not found.
					LiberacaoSolicitada ls = new LiberacaoSolicitada(tituloEmBaixaVO.asBigDecimal("NUFIN"), "TGFFIN",
							24, BigDecimalUtil.ZERO_VALUE);
					ls.setLiberador(BigDecimal.ZERO);
					ls.setSolicitante(usuarioLogado);
					ls.setVlrLiberado(BigDecimal.ZERO);
					ls.setVlrLimite(BigDecimal.valueOf(valorLimite));
					ls.setVlrAtual(BigDecimal.valueOf(valorInformadoBaixa));
					ls.setVlrTotal(BigDecimal.ZERO);
					ls.setCodTipOper(tituloEmBaixaVO.getCODTIPOPERBAIXA());
					ls.setCodCenCus(tituloEmBaixaVO.asBigDecimal("CODCENCUS"));
					LiberacaoAlcadaHelper.processarLiberacao(ls);
					// Only liberações still pending are reported; one approved by
					// processarLiberacao adds nothing.
					if (ls.isPendente()) {
						mensagens.add("Liberação pendente para autorização de pagamento.");
						liberacoesSolicitadas.add(ls);
					}

				} else {
					// A value within the limit removes any liberação stored for this title by an
					// earlier attempt.
					validaExclusaoLiberacaoLimite(tituloEmBaixaVO.asBigDecimal("NUFIN"), "TGFFIN");
				}
			} else {
				// With no applicable limit, any earlier liberação for the title is also removed.
				validaExclusaoLiberacaoLimite(tituloEmBaixaVO.asBigDecimal("NUFIN"), "TGFFIN");
			}
		}
	}

	private void validaExclusaoLiberacaoLimite(BigDecimal nufin, String tabela) throws Exception {
		PersistentLocalEntity liberacaoEntity = LiberacaoAlcadaHelper.buscaTSILIB(nufin, tabela,
				24, BigDecimalUtil.ZERO_VALUE);

		if (liberacaoEntity != null) {
			liberacaoEntity.remove();
		}
	}

	private void validarDesconto() throws Exception {
		validarDesconto(tituloEmBaixaVO, usuarioLogado);
	}

	private void validarDesconto(DynamicVO finVO, BigDecimal codUsu) throws Exception {
		FinanceiroUtils.Liberacao descontoLib = FinanceiroUtils.validarDesconto(finVO, codUsu);
		if (descontoLib != null) {
			// The message and the liberação are added independently; either may be present without
			// the other.
			if (descontoLib.getMsg() != null) {
				this.mensagens.add(descontoLib.getMsg());
			}

			if (descontoLib.getLiberacaoSolicitada() != null) {
				this.liberacoesSolicitadas.add(descontoLib.getLiberacaoSolicitada());
			}
		}
	}

	private void validarLiberacoes() throws Exception {
		// With the parameter off, no liberação of any kind is checked.
		if (paramUsaLiberacaoLimites) {
			validarAutorizacaoPagamento();

			// EDI and boleto rápido baixas still go through payment authorization, but skip the
			// desconto, multa and juro checks.
			if (!baixandoPeloEDI && !baixandoBoletoRapido) {
				validarDesconto();
				validarPerdaoMulta();
				validarPerdaoJuro();
			}
		}
	}

	private void validarPerdaoJuro() throws Exception {
		validarPerdaoJuro(tituloEmBaixaVO, usuarioLogado);
	}

}
