/*
 * Runs business-rule checks on a note header (CabecalhoNota entity) before the rule framework
 * deletes, inserts or updates it. Deletion is refused for DAV orders, for notes with cash
 * movements unless the user is a central manager, for electronic notes that fail their exclusion
 * checks or other notes that ComercialUtils does not allow to be deleted, and for notes with
 * renegotiated financial records, and then the user's TOP restrictions are checked. Insert and
 * update share validacoes, which reads session flags and system parameters, rejects missing or
 * inconsistent fields, clears the time from dates and fills defaults on insert. On confirmation it
 * also checks numbering and each item's stock location. Every failure is registered through
 * SKError under a CORE code and thrown, which aborts the operation.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.ValidaLocalNaTransferencia;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * Rule hooks attached to the note header; the RegraAdapter callbacks receive a ContextoRegra
 * giving the persisted state and the authenticated user.
 */
public class VerificacoesBasicas extends RegraAdapter {

	/**
	 * Works on the old VO because the record is being removed; checks run from cheapest to
	 * database lookups, and the first failing check throws.
	 */
	@Override
    public void beforeDelete(ContextoRegra contexto) throws Exception {
        DynamicVO cabVO = contexto.getPrePersistEntityState().getOldVO();
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        BigDecimal codUsu = contexto.getBarramentoRegra().getAuthInfo().getUserID();
        BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
        
        //verifica se a nota eh DAV
        if ("A".equals(topVO.asString("TIPONUMERACAO")))
        	throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01834", new IllegalStateException("Proibida exclusão de pedido 'DAV'."));
        
        //verifica se a nota possui movimentacao de caixa, exceto se for gerente da central
        if (!(UsuarioUtil.getTiposDeGerente(codUsu).indexOf("E") >= 0) && CaixaHelper.existeMovimentoCaixa("E", nuNota))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01835", new Exception("A nota " + nuNota + " possui movimentações de caixa. Pode ser excluída somente pelo Gerente da Central de Atendimento."));
        
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection fRenegociadas;
        
        //verifica se a nota eh NFE ou NFSE
        if (ComercialUtils.ehNFE(cabVO))
            ComercialUtils.validaExclusaoNFE(cabVO);
        
        else if(ComercialUtils.ehNFSE(cabVO))
        	ComercialUtils.validaExclusaoNFSE(cabVO);
        
        else 
	        if(!ComercialUtils.permiteExclusao(cabVO))
	            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01836", new IllegalStateException("Nota já foi confirmada e numerada. Não pode ser excluída, somente cancelada."));
        
        // The session flag is set only after the electronic-note or numbering checks above have
        // passed, and before the renegotiation lookup.
        JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.PodeExcluirNotaEletronica", Boolean.TRUE);
        // Any Financeiro row for this NUNOTA with a non-null NURENEG is enough to block the
        // delete; only emptiness of the result is tested.
        fRenegociadas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NURENEG is not NULL", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
        
        //verifica se possui financeiro renegociado
        if(!fRenegociadas.isEmpty())
        	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01837", new Exception("O Financeiro foi renegociado. A nota não pode ser excluída."));
        
        //verifica se o usuario possui restricao com excecao a realizar exclusao para esta TOP
        RestricaoTopUtil.validarRestricaoExcecao(cabVO, codUsu);
    }

	@Override
	public void beforeInsert(ContextoRegra contexto) throws Exception {
		// editando is false here, which enables the insert-only defaults and the insert-only
		// numbering check in validacoes.
		validacoes(false,contexto);
	}
	
	
	@Override
	public void beforeUpdate(ContextoRegra contexto) throws Exception {
		// editando is true here, which enables the CODTIPOPER change checks, the mandatory
		// CODTIPVENDA and the invoiced-item check.
		validacoes(true,contexto);
	}
	
	/**
	 * Shared validation for insert and update. It both rejects invalid headers and mutates cabVO
	 * (dates, defaults, CODEMPNEGOC), so later code and the persisted row see the adjusted values.
	 */
	private void validacoes(boolean editando, ContextoRegra contexto) throws Exception{
		// The three session flags default to false when the caller has not set them; confirmando
		// gates the whole numbering and item-location block below.
		boolean confirmando 			= JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota",Boolean.FALSE);
		boolean aprovando				= JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota",Boolean.FALSE);
		boolean confirmacaoMeldaria		= JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmacao.Meldaria", Boolean.FALSE);
		boolean paramPermitirDatFatAnteriorDatNeg	= ((Boolean)MGECoreParameter.getParameter("com.permitir.datfat.ant.datneg")).booleanValue();
		EntityFacade dwfEntityFacade	= EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO 				= contexto.getPrePersistEntityState().getNewVO();
		DynamicVO topVO 				= cabVO.asDymamicVO("TipoOperacao");
		BigDecimal codUsu 				= contexto.getBarramentoRegra().getAuthInfo().getUserID();
		// Pre-sale TOP code; a value of zero or less disables the pre-sale block at confirmation.
		int codTopPreVenda 				= MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		// Runs before any of the checks below read related records such as ContatoEntrega,
		// TipoOperacao or Parceiro through cabVO.
		dao.populateDeattachedValueObject(cabVO, null, true);
		
		// A delivery contact is only validated when one is set; it must have a CPF or a CNPJ and a
		// city, and that city must have a UF.
		if(cabVO.asInt("CODCONTATOENTREGA") != 0){
			DynamicVO contatoEntregaVO =  cabVO.asDymamicVO("ContatoEntrega");
			if(contatoEntregaVO != null){
				if(StringUtils.isEmpty( contatoEntregaVO.asString("CPF") )
					&& StringUtils.isEmpty( contatoEntregaVO.asString("CNPJ") ) )
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01838", new Exception(I18nServerSideBundle.getString("msgCpfCnpjContatoEntregaNaoInformado", VerificacoesBasicas.class)));
	
				if(contatoEntregaVO.asInt("CODCID") == 0)
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01840", new Exception(I18nServerSideBundle.getString("msgCidadeContatoEntregaNaoInformada", VerificacoesBasicas.class)));
				else{
					DynamicVO cidadeVO =  contatoEntregaVO.asDymamicVO("Cidade");
					if(cidadeVO.asInt("UF") == 0)
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01839", new Exception(I18nServerSideBundle.getString("msgCidadeContatoEntregaNaoTemUF", VerificacoesBasicas.class)));
				}
			}	
		}
		
		if (editando) {
			// Changing the TOP is blocked only when the TOP loaded on the new VO has BASENUMERACAO
			// "A" or the note is a fiscal coupon; other TOP changes pass.
			if (contexto.getPrePersistEntityState().getModifingFields().isModifing("CODTIPOPER")) {

				if ("A".equals(topVO.asString("BASENUMERACAO"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01841", new Exception("Não é permitido alterar o tipo de operação em pedido \"DAV\""));
				} else if (ComercialUtils.ehCupomFiscal(cabVO, topVO)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01842", new Exception("Não é permitido alterar o tipo de operação de Cupom Fiscal."));
				}
			}

			if (cabVO.asBigDecimal("CODTIPVENDA") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01843", new Exception("Campo 'Tipo de Negociação' é obrigatório!"));
			}
		}
		if (cabVO.getProperty("CODEMP") == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01844", new IllegalArgumentException("O campo 'Empresa' é obrigatório!"));
		}
		if (cabVO.getProperty("CODTIPOPER") == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01845", new IllegalArgumentException("O campo 'Tipo de Operação' é obrigatório!"));
		}
		
		// With the parameter off, a billing date earlier than the negotiation date is rejected; if
		// either date is missing the comparison is skipped.
		if (!paramPermitirDatFatAnteriorDatNeg) {
			if ((cabVO.asTimestamp("DTFATUR") != null) && (cabVO.asTimestamp("DTNEG") != null)) {
				if (cabVO.asTimestamp("DTFATUR").compareTo(cabVO.asTimestamp("DTNEG")) < 0) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01846", new IllegalStateException("Data de Faturamento deve ser maior ou igual a data de Negociação."));
				}
			}
		}
		if (("S".equals(topVO.asString("EXIGEDTVAL"))) && (cabVO.getProperty("DTVAL") == null)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01847", new IllegalStateException("A TOP exige que a Data de Validade seja informada."));
		}
		if (cabVO.getProperty("DHTIPOPER") == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01848", new IllegalArgumentException("Erro interno: O campo 'DHTIPOPER' não foi informado!"));
		}
		if (cabVO.getProperty("TIPMOV") == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01849", new IllegalArgumentException("Erro interno: O campo 'TIPMOV' não foi informado!"));
		}
		// The partner is required unless TIPMOV is found in "T-J-Q-L"; for example TIPMOV "V" with
		// no CODPARC throws, while "T" does not.
		if (("T-J-Q-L".indexOf(cabVO.asString("TIPMOV")) < 0) && (cabVO.getProperty("CODPARC") == null)) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01850", new IllegalArgumentException("O campo 'Parceiro' é obrigatório!"));
		}
		if (cabVO.getProperty("DTNEG") == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01851", new IllegalArgumentException("O campo 'Data de Negociação' é obrigatório!"));
		} else {
			// Stores DTNEG with its time of day removed, so it is kept as a pure date.
			cabVO.setProperty( "DTNEG", new Timestamp( TimeUtils.clearTime( cabVO.asTimestamp( "DTNEG" ).getTime() ) ) );
		}
		if (editando) {
			ItemFaturadoHelper.validaAlteracaoItemFaturado(cabVO.asBigDecimal("NUNOTA"),
				contexto.getPrePersistEntityState().getModifingFields());
		}

		if (cabVO.getProperty("DTENTSAI") != null) {
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(cabVO.asTimestamp("DTENTSAI").getTime());
			// Only hour, minute and second are tested. For 14:30:00 the full timestamp is copied
			// to HRENTSAI before DTENTSAI is cut to midnight; for 00:00:00 HRENTSAI is left as it
			// was.
			if ( ( cal.get(Calendar.HOUR_OF_DAY) != 0 ) || ( cal.get(Calendar.MINUTE) != 0 ) || ( cal.get(Calendar.SECOND) != 0 ) ) {
				cabVO.setProperty("HRENTSAI", cabVO.asTimestamp("DTENTSAI"));
			}	
			cabVO.setProperty( "DTENTSAI", new Timestamp( TimeUtils.clearTime( cabVO.asTimestamp( "DTENTSAI" ).getTime() ) ) );
		}

		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
		
		if (!editando) {
			// now keeps the full server time for HRMOV, while dtServidor is the same instant cut
			// to midnight and is used for DTMOV and the date arithmetic below.
			long now = System.currentTimeMillis();
			long dtServidor = TimeUtils.clearTime(now);
			cabVO.setProperty("STATUSNOTA", "A");
			cabVO.setProperty("APROVADO", "N");
			if (cabVO.getProperty("HRMOV") == null) {
				cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(new Timestamp(now)));
			}
			if (cabVO.getProperty("DTMOV") == null) {
				cabVO.setProperty("DTMOV", new Timestamp(dtServidor));
			}
			if (cabVO.getProperty("NUMNOTA") == null) {
				cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
			}
			if (cabVO.getProperty("BASEIPI") == null) {
				cabVO.setProperty("BASEIPI", BigDecimal.ZERO);
			}
			if (cabVO.getProperty("VLRIPI") == null) {
				cabVO.setProperty("VLRIPI", BigDecimal.ZERO);
			}
			if (cabVO.getProperty("BASEICMS") == null) {
				cabVO.setProperty("BASEICMS", BigDecimal.ZERO);
			}
			if (cabVO.getProperty("VLRICMS") == null) {
				cabVO.setProperty("VLRICMS", BigDecimal.ZERO);
			}
			if (cabVO.getProperty("VLRFRETECPL") == null) {
				cabVO.setProperty("VLRFRETECPL", BigDecimal.ZERO);
			}
			if (cabVO.getProperty("CODCID") == null) {
				cabVO.setProperty("CODCID", BigDecimal.ZERO);
			}
			if (cabVO.getProperty("PERCDESC") == null) {
				cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
			}
			if (cabVO.getProperty("VLRREPREDTOT") == null) {
				cabVO.setProperty("VLRREPREDTOT", BigDecimal.ZERO);
			}
			// The validity default applies only to TIPMOV "P"; a null parameter becomes zero and
			// leaves DTVAL unset. With 30 days, DTVAL becomes today's midnight plus 30 days (field
			// 5 is Calendar.DATE).
			int diasValidacao = 0;
			if ("P".equals(cabVO.asString("TIPMOV"))) {
				diasValidacao = BigDecimalUtil.getValueOrZero(
								(BigDecimal)MGECoreParameter.getParameter("com.dias.validade.venda")).intValue();
			}
			if ((cabVO.getProperty("DTVAL") == null) && (diasValidacao != 0)) {
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dtServidor);
				cal.add(5, diasValidacao);
	
				cabVO.setProperty("DTVAL", new Timestamp(cal.getTimeInMillis()));
			}
			// For TIPMOV found in "J,Q,L,T,Z" with no negotiation type, CODTIPVENDA is set to zero
			// and DHTIPVENDA to a fixed date, built by overwriting day, month and year of the
			// server day (fields 5, 2 and 1 are Calendar.DATE, MONTH and YEAR).
			if ((cabVO.getProperty("CODTIPVENDA") == null) && 
					(cabVO.getProperty("TIPMOV") != null) && 
					("J,Q,L,T,Z".indexOf(cabVO.asString("TIPMOV")) != -1)) {
				cabVO.setProperty("CODTIPVENDA", BigDecimal.ZERO);
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dtServidor);
				cal.set(5, 1);
				cal.set(2, 0);
				cal.set(1, 1998);
				cabVO.setProperty("DHTIPVENDA", new Timestamp(cal.getTimeInMillis()));
			}
		}
		
		// A negative total is allowed only when the TOP's ATUALFIN is zero.
		if ((cabVO.asDouble("VLRNOTA") < 0.0D) && (tipoOperacaoVO.asInt("ATUALFIN") != 0)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01852", new Exception("Nota/Pedido com financeiro não pode ter valor negativo."));
		}
		if ("N".equals(cabVO.asString("TIPFRETE"))) {
			// Only the first FreteNotaFinanceiro row for the note is compared, and the freight
			// values are compared as doubles with exact inequality.
			Collection fretesNotaFinanceiro = dwfEntityFacade.findByDynamicFinderAsVO(
							new FinderWrapper("FreteNotaFinanceiro", "this.NUNOTA = ?", new Object[] { cabVO.getProperty("NUNOTA") }));
			if (!fretesNotaFinanceiro.isEmpty()) {
				DynamicVO freteNotaFinanceiroVO = (DynamicVO)fretesNotaFinanceiro.iterator().next();
				if (freteNotaFinanceiroVO.asDouble("VLRFRETE") != cabVO.asDouble("VLRFRETE")) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01853",
					             new IllegalStateException("Valor do frete não pode ser alterado, porque já foi lançado pela opção 'Frete para Multiplas nota'"));
				}
			}
		}
		// For fiscal coupons (series "CF" or a coupon TOP) only a change to VLRNOTA is blocked;
		// other fields may still change.
		if (("CF".equals(cabVO.asString("SERIENOTA"))) || (tipoOperacaoVO.asBoolean("CUPOMFISCAL")))
			if (contexto.getPrePersistEntityState().getModifingFields().isModifing("VLRNOTA"))
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01854", new MGEModelException("Valor da nota não pode ser editado em cupom fiscal."));
		ComercialUtils.validaGeracaoCupom(cabVO, topVO);
		if (confirmando) {
			// Unlike the other session flags, this one defaults to true, so automatic-numbering
			// checks run unless a caller turns them off.
			boolean validarNumeracaoAutomatica = JapeSession.getPropertyAsBoolean("br.com.meldaria.regras.validar.numeracao.automatica.top", true);
			// A pre-sale note (pre-sale TOP and series "PV") cannot be confirmed unless the
			// approval flag is set.
			if ((codTopPreVenda > 0) && (!aprovando) && 
						(cabVO.asInt("CODTIPOPER") == codTopPreVenda) && ("PV".equals(cabVO.asString("SERIENOTA")))) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01855",
					      new IllegalStateException("Conforme determinação da SEFAZ, é vedada a confirmação de uma nota de pré-venda : " + cabVO.asBigDecimal("NUNOTA")));
			}
			if ((validarNumeracaoAutomatica) && (!"L".equals(cabVO.asString("STATUSNOTA")))) {
				if ((tipoOperacaoVO.asBoolean("NUMSOMAUT")) && (cabVO.asInt("NUMNOTA") != 0) && 
							(!"A".equals(tipoOperacaoVO.asString("BASENUMERACAO")))) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01856", new IllegalArgumentException("Número da nota não pode ser informado."));
				}
			}
			// Confirming during an insert is refused for TOPs with BASENUMERACAO "S", except for
			// the pre-sale TOP.
			if ((!editando) && ("S".equals(tipoOperacaoVO.asString("BASENUMERACAO")))
					&& (cabVO.asInt("CODTIPOPER") != codTopPreVenda)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01857",
				          new IllegalStateException("Número de nota deve ser diferente de zero."));
			}
			if ((validarNumeracaoAutomatica) && (ComercialUtils.ehNFE(cabVO))) {
				if (!tipoOperacaoVO.asBoolean("NUMSOMAUT")) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01858",
							     new IllegalStateException("Para TOP configurada como NF-e a numeração da nota deve ser automática."));
				}
			}
		}

		// A non-null duplication marker in the session means the note is a copy; that turns off
		// the carrier requirement and the transfer location checks.
		boolean duplicandoNota = (BigDecimal) JapeSession.getProperty("Cabecalho.nunota.duplicando") != null;
		if ((!duplicandoNota) && (tipoOperacaoVO.asBoolean("EXIGETRANSP")) && (cabVO.asInt("CODPARCTRANSP") == 0)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01859",
			             new IllegalStateException("A TOP exige que a transportadora seja informada."));
		}
		// codTipOperAux holds the transfer TOP for orders ("P") or for sales ("V"); any other
		// TIPMOV, or a missing parameter, leaves it at zero.
		int codTipOperAux = 0;
		if ("P".equals(cabVO.asString("TIPMOV"))) {
			codTipOperAux = BigDecimalUtil.getValueOrZero(
									(BigDecimal)MGECoreParameter.getParameter("com.top.transf.ped.venda")).intValue();
		} else if ("V".equals(cabVO.asString("TIPMOV"))) {
			codTipOperAux = BigDecimalUtil.getValueOrZero(
							(BigDecimal)MGECoreParameter.getParameter("com.top.transf.venda.ped")).intValue();
		}
		// Accepts TIPMOV "Z" under a TOP whose TIPMOV is in "V-P-D-C-O-F-3", or a header whose
		// TIPMOV equals the TOP's. Otherwise the second group passes only when CODTIPOPER equals
		// codTipOperAux and the header TIPMOV is empty. Example: TOP "V", header "P" with
		// CODTIPOPER equal to the parameter still falls to the exception at the end.
		if ((("Z".equals(cabVO.asString("TIPMOV"))) && 
					("V-P-D-C-O-F-3".indexOf(tipoOperacaoVO.asString("TIPMOV")) != -1)) || 
					(((tipoOperacaoVO.asString("TIPMOV").equals(cabVO.asString("TIPMOV"))) || 
					(cabVO.asInt("CODTIPOPER") == codTipOperAux)) && 
					((tipoOperacaoVO.asString("TIPMOV").equals(cabVO.asString("TIPMOV"))) || 
					(StringUtils.getEmptyAsNull(cabVO.asString("TIPMOV")) == null) || (cabVO.asInt("CODTIPOPER") != codTipOperAux)))) {

			// A zero result center is filled in by ComercialUtils before the checks that follow.
			if (cabVO.asLong("CODCENCUS") == 0L) {
				ComercialUtils.inicializaCentroResultado(cabVO);
			}
			// The authorization group check is skipped during Meldaria confirmation and for
			// COMPLEMENTO values found in "S-A".
			if ((!confirmacaoMeldaria) && ("S-A".indexOf(StringUtils.getNullAsEmpty(tipoOperacaoVO.asString("COMPLEMENTO"))) == -1)) {
				if ("P-V-L".indexOf(cabVO.asString("TIPMOV")) > -1) {
					String grpTPV = tipoNegociacaoVO == null ? null : StringUtils.getEmptyAsNull(tipoNegociacaoVO.asString("GRUPOAUTOR"));
					String grpPARC = StringUtils.getEmptyAsNull(parceiroVO.asString("GRUPOAUTOR"));
					// Fails when the negotiation type has a group the partner lacks. Partner
					// groups "AB" with negotiation group "B" pass, "C" fails; a negotiation type
					// without a group always passes.
					if (((grpPARC == null) && (grpTPV != null)) || ((grpPARC != null) && (grpTPV != null) && (grpPARC.indexOf(grpTPV) < 0)))
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01861",
						    new IllegalArgumentException("Tipo de negociação não autorizado para este cliente! Ver Grupo autorização.\nParceiro: " + parceiroVO.asBigDecimal("CODPARC") + "\nTipo Negociação: " + tipoNegociacaoVO.asBigDecimal("CODTIPVENDA")));
				}
			}
			// Defaults the negotiating company to the note's company, which also feeds the
			// transfer check below.
			if (cabVO.asBigDecimal("CODEMPNEGOC") == null) {
				cabVO.setProperty("CODEMPNEGOC", cabVO.asBigDecimal("CODEMP"));
			}
			boolean fUtilizaLocal = ((Boolean)MGECoreParameter.getParameter("com.utiliza.local")).booleanValue();
			boolean fUtilizaControle = ((Boolean)MGECoreParameter.getParameter("com.utiliza.controle")).booleanValue();
			// Without local or lot control, a transfer must move stock between companies, so an
			// empty or equal CODEMPNEGOC throws.
			if (("T".equals(cabVO.asString("TIPMOV"))) && (!fUtilizaLocal) && (!fUtilizaControle) && 
						(cabVO.asInt("CODEMPNEGOC") == cabVO.asInt("CODEMP"))) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01862",
				         new IllegalStateException("Empresa de destino deve ser diferente da empresa de origem."));
			}
			// Rejects the TOP/partner pair whose ICMS classifications each defer to the other.
			if (("A".equals(tipoOperacaoVO.asString("CLASSIFICMS"))) && ("T".equals(parceiroVO.asString("CLASSIFICMS"))))
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01863",
				         new IllegalStateException("A Classificação de ICMS da TOP está marcada para 'Usar a do Parceiro'\nA Classificação de ICMS do PARCEIRO está marcada para 'Usar a da Top'\nEsta combinação não é permitida."));
			
			//verifica se o usuario possui restricao com excecao a realizar um update para esta TOP
			RestricaoTopUtil.validarRestricaoExcecao(cabVO, codUsu);
			
			if (confirmando) {
				// Only item rows with SEQUENCIA above zero are checked, one by one, against the
				// header's location rules.
				Collection itensNota = dwfEntityFacade.findByDynamicFinderAsVO(
											new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.SEQUENCIA > 0", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

				boolean ehTransferencia = "T".equals(cabVO.asString("TIPMOV"));
				// Location checks run fully only for transfers that are not copies; both calls
				// still receive every item.
				boolean validaTransferencia = (ehTransferencia) && (!duplicandoNota);
				for (Iterator ite = itensNota.iterator(); ite.hasNext();) {
					DynamicVO iteVO = (DynamicVO)ite.next();
					ValidaLocalNaTransferencia.validaInformacaoLocal(iteVO, cabVO, iteVO.asDymamicVO("Produto"),duplicandoNota,
						validaTransferencia);
					ValidaLocalNaTransferencia.valida(iteVO, cabVO, iteVO.asDymamicVO("Produto"), validaTransferencia);
				}
			}
		} else {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01860", new IllegalStateException("Tipo de Movimento inválido nesta opção."));
		}
	}
}
