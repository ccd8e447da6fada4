package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.StatementContext;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

public class CabecalhoNotaListener extends PersistenceEventAdapter implements TransactionListener {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		ComplianceRegistrosHelper.isAmbBloq();
		DynamicVO notaVO = (DynamicVO) event.getVo();
		RegistroBaseHelper.validaRegistroCarencia();

		/*Valida se existe licença*/
		ApplicationProfileManager.getInstance().validaLicencaEmpresa(notaVO.asBigDecimal("CODEMP"), event.getJdbcWrapper());
		ApplicationProfileManager.getInstance().validaLicencaEmpresa(notaVO.asBigDecimal("CODEMPNEGOC"), event.getJdbcWrapper());

		validarDAV(notaVO);
		TipoOperacaoVO topVO = getTopVO(notaVO);
		// These values are stored in the statement context so later steps of the same statement
		// can read them without reloading the TOP.
		StatementContext.getCurrent().put("top.INTEGRAEVENTO", topVO.asString("INTEGRAEVENTO"));
		// && binds tighter than ||, so this flag is true for TIPMOV "J" on any note, or when the
		// note is pending ("S") and the TOP has TIPATUALFIN "P" with ATUALFIN -1.
		StatementContext.getCurrent().put("atu.metas", "J".equals(topVO.asString("TIPMOV")) || "S".equals(notaVO.asString("PENDENTE")) && "P".equals(topVO.asString("TIPATUALFIN")) && topVO.asInt("ATUALFIN") == -1);
		// TIPMOV is overwritten from the TOP here, so every later check that reads the note's
		// TIPMOV (contract partner, contract quantity) sees the TOP's value, not what the caller
		// sent.
		notaVO.setProperty("TIPMOV", topVO.getTIPMOV());

		if(("T".equals(topVO.asString("CTE")))&&("C".equals(topVO.asString("TIPMOV")))&&(notaVO.asString("STATUSCTE")==null)){
			notaVO.setProperty("STATUSCTE","T");
		}
		if (ehPreVenda(topVO)) {
			validarPreVenda(topVO, notaVO);
		}

		// precision() counts all unscaled digits, decimals included. 1234567890 has precision 10
		// and is rejected; a null value reads as zero and passes.
		if (notaVO.asBigDecimalOrZero("NUMGUIA").precision() > 9) {
			throw new Exception("O Campo Número da Guia deve ter no máximo 9 dígitos");
		}

		// A single-character TIPMOV matches if it occurs anywhere in the list. For example, "N" is
		// found at index 10, while "V" is not found.
		if (notaVO.asBigDecimal("CODPARC") != null && notaVO.asBigDecimal("NUMCONTRATO") != null && ("1-2-3-4-8-N".indexOf(notaVO.asString("TIPMOV")) > -1)
				&& (BigDecimal.ZERO.compareTo(notaVO.asBigDecimal("NUMCONTRATO")) != 0)) {

			BigDecimal codParc = NativeSql.getBigDecimal("CODPARC", "TCSCON", "TCSCON.TIPOARM = 'A' AND TCSCON.NUMCONTRATO = ?",
					new Object[] { notaVO.asBigDecimal("NUMCONTRATO") });

			if (codParc != null && codParc.compareTo(notaVO.asBigDecimal("CODPARC")) != 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07336", new Exception(
						"O parceiro informado deve ser o mesmo do contrato vinculado à nota. (Parceiro: " + codParc + ")"));
			}
		}

		if (!StringUtils.isEmpty(notaVO.getProperty("NUMCONTRATO"))) {
			DynamicVO contratoCheckComercializacaoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contrato",
					new Object[] { notaVO.asBigDecimal("NUMCONTRATO") });
			if ("C".equals(contratoCheckComercializacaoVO.asString("MODALIDADE")) && "B".equals(contratoCheckComercializacaoVO.asString("TIPCON"))
					&& "C".equals(topVO.asString("TIPMOV"))
					&& !"F".equals(topVO.asString("ARMTIPAPU"))
					&& topVO.asInt("ATUALFIN") != 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07689", new Exception("O lançamento de notas de compra com atualização financeira em contratos do Tipo = Compra a Fixar só será permitido caso o campo Movimento Armazém da TOP esteja configurado como Fixação."));
			}
		}

		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		Boolean ehFaturamentoContratosServicos = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos");
		// An absent session flag counts as false.
		ehFaturamentoContratosServicos = (ehFaturamentoContratosServicos == null) ? Boolean.FALSE : ehFaturamentoContratosServicos;
		notaVO.setProperty("CODUSU", codUsuLogado);
		notaVO.setProperty("CODUSUINC", codUsuLogado);
		notaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

		Timestamp hoje = new Timestamp(TimeUtils.getToday());
		// A missing DTENTSAI gets today's date, except during contract service billing. There it
		// stays empty until the fallback to DTNEG further down.
		if (notaVO.asTimestamp("DTENTSAI") == null && !ehFaturamentoContratosServicos) {
			notaVO.setProperty("DTENTSAI", hoje);
		} else if (notaVO.asTimestamp("DTENTSAI") != null) {
			// The time part is dropped from DTENTSAI. HRENTSAI then defaults to that midnight
			// value, or is combined with it through ajudaHrEntSai.
			notaVO.setProperty("DTENTSAI", new Timestamp(TimeUtils.clearTime(notaVO.asTimestamp("DTENTSAI").getTime())));
			if (notaVO.getProperty("HRENTSAI") == null) {
				notaVO.setProperty("HRENTSAI", notaVO.asTimestamp("DTENTSAI"));
			} else {
				notaVO.setProperty("HRENTSAI", ajudaHrEntSai(notaVO.asTimestamp("DTENTSAI"), notaVO.asTimestamp("HRENTSAI")));
			}
		}
		if (notaVO.asTimestamp("DTNEG") == null) {
			notaVO.setProperty("DTNEG", hoje);
		}
		if (notaVO.asTimestamp("DTMOV") == null) {
			notaVO.setProperty("DTMOV", hoje);
		}
		if (notaVO.asBigDecimal("HRMOV") == null) {
			notaVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		}
		ajustaStatusNFe(notaVO);
		ajustaStatusCTe(notaVO);
		// Tax field validation is skipped when the session marks this insert as billing
		// (NotaFaturamento).
		if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.FALSE)) {
			validaCamposImpostos(notaVO, topVO);
		}
		validaCentroResultado(notaVO);
		
		validaNatureza(notaVO);
		validaContato(notaVO);
		validaIndPresenca(notaVO, topVO);
		validarUtilizacaoContrato(notaVO);
		
		// Automatic numbering applies only when the TOP numbers by "A" and NUMNOTA is null or
		// zero. A caller-supplied number is kept.
		if ("A".equals(topVO.asString("BASENUMERACAO")) && notaVO.asBigDecimalOrZero("NUMNOTA").equals(BigDecimal.ZERO)) {
			NumeracaoNotaHelper numeracaoHelper = new NumeracaoNotaHelper();
			numeracaoHelper.numerarNota(notaVO, topVO);
		}
		
		// Every new header starts without NUCONFATUAL, whatever the caller sent.
		notaVO.setProperty("NUCONFATUAL", (BigDecimal) null);

		String justificativa_estorno_nfe = JapeSession.getPropertyAsString("justificativa_estorno_nfe");
		if (justificativa_estorno_nfe != null) {
			notaVO.setProperty("OBSERVACAO", justificativa_estorno_nfe);
		}
		
		// A null CODPROJ counts as zero, so TOPs with INTEGRAEVENTO "S" reject it.
		if("S".equals(topVO.asString("INTEGRAEVENTO")) && notaVO.asBigDecimalOrZero("CODPROJ").intValue() == 0) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00898", new Exception("Top de integração com evento exige o preenchimento do projeto. Informe o campo Projeto!"));
		}
		
		if(ComercialUtils.ehNFE(notaVO)) {
			DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", notaVO.asBigDecimal("CODEMP"));
			boolean ehVersaoNFe3 = ComercialUtils.ehVersaoNFe3(topVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE"));
			if (topVO.asBoolean("DIGINFIMPORTA") && ehVersaoNFe3) {
				DeclaracaoImportacaoListener.validarRegrasNotaImportacao(notaVO);
			}
		}

		DynamicVO empresaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", notaVO.asBigDecimal("CODEMP"));
		// The city check is a substring test on the parameter text. A null SERIENOTA becomes "".
		// Series shorter than 3 characters go through preencheSerieComZeroAEsquerda before being
		// joined to the prefix.
		if(empresaVO.asString("EmpresaFinanceiro.REGAPURTRIBSN") != null && empresaVO.asString("EmpresaFinanceiro.PREFIXSERIENACIONAL") != null
				&& MGECoreParameter.getParameterAsString("cod.ibge.utilizam.nfse.nacional.broker").contains(String.valueOf(empresaVO.asBigDecimal("Cidade.CODMUNFIS")))) {
			String prefixoSerieNfseNacional = empresaVO.asString("EmpresaFinanceiro.PREFIXSERIENACIONAL");
			String serieNota = notaVO.asString("SERIENOTA") != null ? (String)notaVO.asString("SERIENOTA"):"";
			String serieNfseNacional = (String)(serieNota.length() < 3 ? this.preencheSerieComZeroAEsquerda(serieNota) : serieNota);
			notaVO.setProperty("SERIENFSE", prefixoSerieNfseNacional.concat(serieNfseNacional));
		}
		
		ajustaPeso(notaVO);

		// The note's value wins; otherwise the TOP's value is used; otherwise "0".
		if (StringUtils.isEmpty(notaVO.getProperty("INDPRESNFCE"))) {
			if (StringUtils.isEmpty(topVO.asString("INDPRESNFCE"))) {
				notaVO.setProperty("INDPRESNFCE", "0");
			} else {
				notaVO.setProperty("INDPRESNFCE", topVO.asString("INDPRESNFCE"));
			}
		}
		
		// INDPRESNFCE must already be defaulted above, because INTERMED is copied from the TOP
		// only for values 2, 3, 4 or 9.
		String indPresNfce = notaVO.asString("INDPRESNFCE");
		if (StringUtils.isEmpty(notaVO.getProperty("INTERMED")) && StringUtils.isNotEmpty(topVO.getProperty("INTERMED"))
				&& StringUtils.isNotEmpty(indPresNfce) && Arrays.asList("2", "3", "4", "9").contains(indPresNfce)) {
			notaVO.setProperty("INTERMED", topVO.asString("INTERMED"));
		}

		// This runs after INTERMED is resolved, because CODINTERM is taken from the TOP only when
		// INTERMED ends up as "1".
		if (StringUtils.isEmpty(notaVO.getProperty("CODINTERM")) && StringUtils.isNotEmpty(topVO.getProperty("CODINTERM"))
					&& "1".equals(notaVO.asString("INTERMED"))) {
			notaVO.setProperty("CODINTERM", topVO.asBigDecimal("CODINTERM"));
		}

		// Same precedence as INDPRESNFCE: note, then TOP, then "N".
		if (StringUtils.isEmpty(notaVO.asString("PRODUETLOC"))) {
			if (StringUtils.isEmpty(topVO.asString("PRODUETLOC"))) {
				notaVO.setProperty("PRODUETLOC", "N");
			} else {
				notaVO.setProperty("PRODUETLOC", topVO.asString("PRODUETLOC"));
			}
		}

		// This is the last fallback for DTENTSAI. DTNEG has already been defaulted to today above,
		// so this is never null for a note that reaches here.
		if (notaVO.asTimestamp("DTENTSAI") == null) {
			notaVO.setProperty("DTENTSAI", notaVO.asTimestamp("DTNEG"));
		}

		// CODUSUINC was set equal to CODUSU above. This keeps them aligned if anything between
		// changed CODUSU.
		if (notaVO.asInt("CODUSUINC") != notaVO.asInt("CODUSU")) {
			notaVO.setProperty("CODUSUINC", notaVO.asBigDecimalOrZero("CODUSU"));
		}

		if(MGECoreParameter.getParameterAsBoolean("com.retem.inss")) {
			notaVO.setProperty("IRFRETIDO","S");
		}
		
		// When the parameter is on, an inactive seller ("N") is replaced by zero instead of
		// blocking the insert.
		if((MGECoreParameter.getParameterAsBoolean("mge.core.ignorar.vendedor.duplicar.faturar.doc.portais")) && BigDecimal.ZERO.compareTo(notaVO.asBigDecimalOrZero("CODVEND")) != 0 ){
			DynamicVO vendedorVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Vendedor", new Object[] { notaVO.asBigDecimalOrZero("CODVEND") });
			if("N".equals(vendedorVO.asString("ATIVO")) ) {
				notaVO.setProperty("CODVEND", BigDecimal.ZERO);
			}
		}

		// TIPOARM is read through the note's Contrato reference. The contract itself is then
		// loaded by NUMCONTRATO for MODALIDADE, TIPCON, QTDNEG and PERCTOLEXCED.
		if (!StringUtils.isEmpty(notaVO.getProperty("NUMCONTRATO")) && "A".equals(notaVO.asString("Contrato.TIPOARM"))) {
			BigDecimal numContrato = notaVO.asBigDecimal("NUMCONTRATO");
			DynamicVO contratoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });
			Collection itensPesagem = EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinderAsVO(new FinderWrapper("ItensPesagem", "this.NUNOTA = ?", new Object[] { notaVO.asBigDecimal("NUNOTA") }));
			BigDecimal qtdAcumulada = BigDecimal.ZERO;
			JdbcWrapper jdbc = null;
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
			// The tolerance check runs only when this NUNOTA has no ItensPesagem rows.
			if (itensPesagem.isEmpty()) {
				if ("C".equals(contratoVO.asString("MODALIDADE")) && "V".equals(contratoVO.asString("TIPCON"))
						&& "B".equals(topVO.asString("ATUALEST")) && "V".equals(notaVO.asString("TIPMOV"))) {
					BigDecimal qtdNegociada = contratoVO.asBigDecimal("QTDNEG");
					BigDecimal percExcedente = contratoVO.asBigDecimal("PERCTOLEXCED") != null ? contratoVO.asBigDecimal("PERCTOLEXCED")
							: BigDecimal.ZERO;

					jdbc.openSession();
					NativeSql sqlQtdAcumulada = new NativeSql(jdbc);

					// Sales ("V") add their item quantity and returns ("D") subtract it. Only TOPs
					// that update stock ("E" or "B") and match on DHALTER are counted.
					sqlQtdAcumulada.appendSql(
							"SELECT  CAB.NUMCONTRATO, CAB.CODEMP, ITE.CODPROD, ITE.CODVOL, CAB.CODPARC, sum(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'V' THEN 1 ELSE 0  END)  + ");
					sqlQtdAcumulada.appendSql(
							"(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'D' THEN 1 ELSE 0  END) * -1))   AS QUANTIDADE ");
					sqlQtdAcumulada.appendSql(
							"FROM  TGFCAB CAB,  TGFITE ITE,  TGFTOP TIO WHERE  ITE.NUNOTA = CAB.NUNOTA AND CAB.CODTIPOPER = TIO.CODTIPOPER ");
					sqlQtdAcumulada.appendSql("AND CAB.TIPMOV IN ('V','D') ");
					sqlQtdAcumulada.appendSql(
							"AND CAB.DHTIPOPER = TIO.DHALTER AND TIO.ATUALEST IN ('E','B') AND CAB.NUMCONTRATO = :NUMCONTRATO ");
					sqlQtdAcumulada
							.appendSql("GROUP BY CAB.CODEMP, ITE.CODPROD, ITE.CODVOL,CAB.CODPARC,CAB.NUMCONTRATO ");

					sqlQtdAcumulada.setNamedParameter("NUMCONTRATO", numContrato);

					ResultSet result = sqlQtdAcumulada.executeQuery();

					// Only the first grouped row is read. When the contract has no matching
					// movement, qtdAcumulada stays zero and the check cannot fail.
					if (result.next()) {
						qtdAcumulada = result.getBigDecimal("QUANTIDADE");
					}

					result.close();

					// The limit is the negotiated quantity plus the tolerance percentage. For
					// example, QTDNEG 1000 and PERCTOLEXCED 10 give a limit of 1000 × 1.10 = 1100.
					// An accumulated 1150 leaves 50 over, and the insert is rejected.
					BigDecimal excedente = qtdAcumulada.subtract(qtdNegociada.multiply((BigDecimal.ONE.add(percExcedente.divide(BigDecimal.valueOf(100))))));
					if (excedente.compareTo(BigDecimal.ZERO) > 0) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00895",
								new Exception(
										("Operação não permitida, pois a confirmação desta nota fará com que o % Tolerância Excedente do contrato #CONTRATO# seja excedido.\r\n"
												+ "\r\n" + "Quantidade excedente: #EXCEDENTE# KG").replace("#CONTRATO#",
														contratoVO.asBigDecimal("NUMCONTRATO").toString())
														.replace("#EXCEDENTE#", excedente.toString())));

					}
				} else if ("C".equals(contratoVO.asString("MODALIDADE")) && "C".equals(contratoVO.asString("TIPCON"))
						&& "E".equals(topVO.asString("ATUALEST")) && "C".equals(notaVO.asString("TIPMOV"))) {
					BigDecimal qtdNegociada = contratoVO.asBigDecimal("QTDNEG");
					BigDecimal percExcedente = contratoVO.asBigDecimal("PERCTOLEXCED") != null ? contratoVO.asBigDecimal("PERCTOLEXCED")
							: BigDecimal.ZERO;

					jdbc.openSession();
					NativeSql sqlQtdAcumulada = new NativeSql(jdbc);

					// Same accumulation for purchases: "C" adds and "E" subtracts.
					sqlQtdAcumulada.appendSql(
							"SELECT  CAB.NUMCONTRATO, CAB.CODEMP, ITE.CODPROD, ITE.CODVOL, CAB.CODPARC, sum(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'C' THEN 1 ELSE 0  END)  + ");
					sqlQtdAcumulada.appendSql(
							"(ITE.QTDNEG *  (CASE WHEN CAB.TIPMOV = 'E' THEN 1 ELSE 0  END) * -1))   AS QUANTIDADE ");
					sqlQtdAcumulada.appendSql(
							"FROM  TGFCAB CAB,  TGFITE ITE,  TGFTOP TIO WHERE  ITE.NUNOTA = CAB.NUNOTA AND CAB.CODTIPOPER = TIO.CODTIPOPER ");
					sqlQtdAcumulada.appendSql("AND CAB.TIPMOV IN ('C','E') ");
					sqlQtdAcumulada.appendSql(
							"AND CAB.DHTIPOPER = TIO.DHALTER AND TIO.ATUALEST IN ('E','B') AND CAB.NUMCONTRATO = :NUMCONTRATO ");
					sqlQtdAcumulada
							.appendSql("GROUP BY CAB.CODEMP, ITE.CODPROD, ITE.CODVOL,CAB.CODPARC,CAB.NUMCONTRATO ");

					sqlQtdAcumulada.setNamedParameter("NUMCONTRATO", numContrato);

					ResultSet result = sqlQtdAcumulada.executeQuery();

					if (result.next()) {
						qtdAcumulada = result.getBigDecimal("QUANTIDADE");
					}

					result.close();

					BigDecimal excedente = qtdAcumulada.subtract(qtdNegociada.multiply((BigDecimal.ONE.add(percExcedente.divide(BigDecimal.valueOf(100))))));
					if (excedente.compareTo(BigDecimal.ZERO) > 0) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00895",
								new Exception(
										("Operação não permitida, pois a confirmação desta nota fará com que o % Tolerância Excedente do contrato #CONTRATO# seja excedido.\r\n"
												+ "\r\n" + "Quantidade excedente: #EXCEDENTE# KG").replace("#CONTRATO#",
														contratoVO.asBigDecimal("NUMCONTRATO").toString())
														.replace("#EXCEDENTE#", excedente.toString())));

					}
				}
			}
		} 
		validaIndicadoNegociavelMultimodal(notaVO);

		preencherDadosComunicTelecom(false, event, null, topVO);
		ajustaStatusCFE(notaVO);
	}

}
