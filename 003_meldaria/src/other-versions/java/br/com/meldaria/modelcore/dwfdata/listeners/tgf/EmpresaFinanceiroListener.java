/*
 * Validates a company's financial settings and rejects bad rows by throwing Exception or
 * PersistenceException with a user message. beforeInsert runs every check. beforeUpdate runs most
 * checks only when ModifingFields reports a related field changed, and it also queries WMS stock
 * using the previous values from oldVo. Both before-hooks store SENHANFSE as Base64, and insert
 * also defaults LIVRO1PARA1TGFITE. afterInsert and afterUpdate check the NF-e
 * accounting-responsible data. validaSCP only posts a client event instead of throwing.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

public class EmpresaFinanceiroListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        // The null test comes before asBigDecimal; any negative value such as -0.01 is refused,
        // while zero passes.
        if (vo.getProperty("MAXDEBINDENIZ") != null
                && vo.asBigDecimal("MAXDEBINDENIZ").floatValue() < 0) {
            throw new Exception("O campo '% Máx.Débito de Indenização' não pode ser negativo.");
        }
        if (vo.getProperty("MAXCREDINDENIZ") != null
                && vo.asBigDecimal("MAXCREDINDENIZ").floatValue() < 0) {
            throw new Exception("O campo % 'Máx.Crédito de Indenização' não pode ser negativo.");
        }

        // Validar dados de IPI
        if ("1".equals(vo.asString("NFE")) || "2".equals(vo.asString("NFE"))) {
            // For NFE "1" or "2" both IPI situation codes are required; the entry code is tested
            // first, so only one message is raised.
            if (vo.asBigDecimal("CSTIPIENT") == null) {
                throw new Exception("Código Sit.Trib.IPI Entrada deve ser informado.");
            } else if (vo.asBigDecimal("CSTIPISAI") == null) {
                throw new Exception("Código Sit.Trib.IPI Saída deve ser informado.");
            }
        }

        // The password is replaced by the trimmed Base64 of its bytes in the platform default
        // charset, so the stored value is no longer the typed text.
        if (StringUtils.isNotEmpty(vo.getProperty("SENHANFSE"))) {
            vo.setProperty("SENHANFSE",Base64Impl.encode(vo.asString("SENHANFSE").getBytes()).trim());
        }
        
        // The checks run in sequence and the first failure aborts the insert, so the
        // LIVRO1PARA1TGFITE default below is only set once every earlier check has passed.
        validaCamposFiscal(vo);
        
		// Validar dados da Agenda de Serviço (Sincronismo)
		validacoesAgendaServicos(vo);
		
		validaCamposCTe(vo);
		validaAmbienteHomologacaoNFSeSP(event,vo);
		validaPrazoCancelamento(vo);
		validaConfigEConect(vo);
        // The default "S" is set only when the field is null; an explicit "N" is kept.
        if (vo.getProperty("LIVRO1PARA1TGFITE") == null) {
            vo.setProperty("LIVRO1PARA1TGFITE", "S");
        }
        
        validaSCP(vo);
	}
	
	/**
	 * Refuses TIPOENVIOCTE "C" together with CONTINGENCIACTE "E"; it runs on every insert and
	 * update, whatever changed.
	 */
	private void validaCamposCTe(DynamicVO vo) throws Exception {
		if ("C".equals(vo.asString("TIPOENVIOCTE")) && "E".equals(vo.asString("CONTINGENCIACTE"))) {
			throw new Exception("O campo \"Envio em Contingência\" igual a \"Não usar contingência\" não pode "
					+ "ser usado quando o campo \"Tipo de Envio CT-e\" é igual a \"Sempre pela contingência\".");
		}
	}

 	/**
 	 * vo holds the new values and oldVo the previous ones; most checks are gated on ModifingFields
 	 * so that unrelated edits skip them.
 	 */
 	public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields modFields = event.getModifingFields();
        DynamicVO vo = (DynamicVO) event.getVo();
        DynamicVO oldVo = (DynamicVO) event.getOldVO();

        if (modFields.isModifing("MAXDEBINDENIZ") && vo.getProperty("MAXDEBINDENIZ") != null
                && vo.asBigDecimal("MAXDEBINDENIZ").floatValue() < 0) {
            throw new Exception("O campo '% Máx.Débito de Indenização' não pode ser negativo.");
        }
        if (modFields.isModifing("MAXCREDINDENIZ") && vo.getProperty("MAXCREDINDENIZ") != null
                && vo.asBigDecimal("MAXCREDINDENIZ").floatValue() < 0) {
            throw new Exception("O campo % 'Máx.Crédito de Indenização' não pode ser negativo.");
        }
        
        if ("1".equals(vo.asString("NFE")) || "2".equals(vo.asString("NFE"))) {
            if (vo.asBigDecimal("CSTIPIENT") == null) {
                throw new Exception("Código Sit.Trib.IPI Entrada deve ser informado.");
            } else if (vo.asBigDecimal("CSTIPISAI") == null) {
                throw new Exception("Código Sit.Trib.IPI Saída deve ser informado.");
            }
        }
        
        // Validar se existe estoque antes de deixar de utilizar o WMS.
        if (modFields.isModifing("UTILIZAWMS") && vo.asString("UTILIZAWMS").equals("N")) {
            // When UTILIZAWMS is switched to "N", it sums pending-entry and stock volumes in
            // TGWEST for the EMPDESTINOWMS company, and any positive total blocks the change. With
            // no rows, SUM yields SQL NULL, getFloat returns 0 and the update passes.
            JdbcWrapper jdbc = event.getJdbcWrapper();
            jdbc.openSession();
            NativeSql nativeSql = new NativeSql(jdbc);

            nativeSql.addParameter(vo.asBigDecimal("EMPDESTINOWMS"));
            ResultSet rset = nativeSql.executeQuery("SELECT SUM(ENTRPENDVOLPAD + ESTOQUEVOLPAD) FROM TGWEST WHERE CODEMP = ?");
            if (rset.next()
                    && rset.getFloat(1) > 0) {
                throw new Exception(
                        "Existe estoque no WMS para esta empresa. Uma empresa só pode deixar de ser controlada pelo WMS, quando não existir mais estoque para esta empresa no WMS.");
            }
        }

        // Validar se existe estoque antes de alterar o empdestino do WMS
        if (modFields.isModifing("EMPDESTINOWMS") && oldVo.asBigDecimal("EMPDESTINOWMS") != null) {
            // Uses the previous destination company, because it is that company's stock that must
            // be zero before it is replaced.
            JdbcWrapper jdbc = event.getJdbcWrapper();
            jdbc.openSession();
            NativeSql nativeSql = new NativeSql(jdbc);

            nativeSql.addParameter(oldVo.asBigDecimal("EMPDESTINOWMS"));
            ResultSet rset = nativeSql.executeQuery("SELECT SUM(ENTRPENDVOLPAD + ESTOQUEVOLPAD) FROM TGWEST WHERE CODEMP = ?");
            if (rset.next()
                    && rset.getFloat(1) > 0) {
                throw new Exception("Existe estoque no WMS para empresa: " + oldVo.getProperty("EMPDESTINOWMS") + ". Para alterar a empresa destino do WMS, o estoque atual desta empresa deve estar zerado.");
            }
        }
        
        // Validar se existe estoque antes de alterar o código do endereço de armazenagem/separação do WMS.
        if (modFields.isModifing("CODENDWMS") && oldVo.asBigDecimal("CODENDWMS") != null) {
            // Sums stock over every address whose ENDERECO starts with the old address's ENDERECO,
            // via LIKE with a trailing '%'. For example, old "01.02" also counts "01.02.07", so
            // the whole subtree must be empty.
            JdbcWrapper jdbc = event.getJdbcWrapper();
            jdbc.openSession();
            NativeSql nativeSqlEnd = new NativeSql(jdbc);
    
            nativeSqlEnd.addParameter(oldVo.asBigDecimal("CODENDWMS"));
            ResultSet rset = nativeSqlEnd
    		.executeQuery("SELECT (SUM(EST.ENTRPENDVOLPAD + EST.ESTOQUEVOLPAD))"
    			    + "FROM TGWEST EST, TGWEND E "
    			    + "WHERE EST.CODEND = E.CODEND AND (E.ENDERECO LIKE "
    			    + "(SELECT ENDERECO || '%' FROM TGWEND WHERE CODEND = :CODEND))");

            if (rset.next() && rset.getFloat(1) > 0) {
                throw new Exception("Existe estoque no WMS para o endereço que você está tentando alterar."
    	    + " Para alterar o local p/ Armazenagem e Separação, o estoque atual neste endereço deve estar zerado.");
            }
        }
        
        // The e-Conect settings are rechecked only when one of the four related fields changes.
        if (modFields.isModifingAny("TOPRECARGACELECONECT,TOPNFCEECONECT,TOPSATECONECT,LOCALPADECONECT")) {
            validaConfigEConect(vo);
        }
        
        if (modFields.isModifing("TPLIGACAO") || modFields.isModifing("CODGRUPOTENSAO") || modFields.isModifing("TPASSINANTE")) {
        	validaCamposFiscal(vo);
        }
        // Re-encodes only when SENHANFSE itself changed, so an already encoded value is not
        // encoded again; because the listener changed the value, it flags modFields for
        // reevaluation.
        if (modFields.isModifing("SENHANFSE") && StringUtils.isNotEmpty(vo.getProperty("SENHANFSE"))) {
            vo.setProperty("SENHANFSE",Base64Impl.encode(vo.asString("SENHANFSE").getBytes()).trim());
            
            modFields.setReavaliate(true);
        }
        
		// Validar dados da Agenda de Serviço (Sincronismo)
        if (modFields.isModifingAny("HORAINICIAL,HORAFINAL,INTERVALO,QTDLIMITEMES")) {
        	validacoesAgendaServicos(vo);
        }
        
        // CT-e and SCP checks run on every update, unlike the gated checks around them.
        validaCamposCTe(vo);
        
        if (modFields.isModifing("NFSE")) {
        	validaAmbienteHomologacaoNFSeSP(event,vo);
        }
        
        if (modFields.isModifing("PRZREGCANNOTA") || modFields.isModifing("PRZTOLCANNOTA")) {
        	validaPrazoCancelamento(vo);
        }
        
        validaSCP(vo);
    }
 	
 	/**
 	 * Runs only when optional "30676" is present. Only the first non-null field is checked, in the
 	 * order NFC-e operation, recharge operation, SAT operation, default location. For example,
 	 * with both TOPNFCEECONECT and TOPSATECONECT set, only the first is checked. The required
 	 * pairs are TIPMOV "V" with CODMODDOC 65, "I" with 55, and "V" with 59.
 	 */
 	private void validaConfigEConect(DynamicVO vo) throws Exception {
 		if (SASUtil.temOpcional("30676")) {
            StringBuilder msgErro = new StringBuilder();
			if (vo.asBigDecimal("TOPNFCEECONECT") != null) {
				BigDecimal codTipOper = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("TOPNFCEECONECT"));
				DynamicVO tipOperVO = ComercialUtils.getTipoOperacao(codTipOper);
				String tipMov = tipOperVO.asString("TIPMOV");
				int codModDoc = tipOperVO.asInt("CODMODDOC");
				if (!"V".equals(tipMov) || codModDoc != 65) { 
					msgErro.append(I18nServerSideBundle.getString("msgTopEConect", EmpresaFinanceiroListener.class));
					// The message is the generic prefix, the operation code in quotes, and then
					// the field-specific suffix.
					msgErro.append(" \"").append(codTipOper).append("\" ");
					msgErro.append(I18nServerSideBundle.getString("msgTopNFCeEConect", EmpresaFinanceiroListener.class));
				}
			} else if (vo.asBigDecimal("TOPRECARGACELECONECT") != null) {
				BigDecimal codTipOper = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("TOPRECARGACELECONECT"));
				DynamicVO tipOperVO = ComercialUtils.getTipoOperacao(codTipOper);
				String tipMov = tipOperVO.asString("TIPMOV");
				int codModDoc = tipOperVO.asInt("CODMODDOC");
				if (!"I".equals(tipMov) || codModDoc != 55) {
					msgErro.append(I18nServerSideBundle.getString("msgTopEConect", EmpresaFinanceiroListener.class));
					msgErro.append(" \"").append(codTipOper).append("\" ");
					msgErro.append(I18nServerSideBundle.getString("msgTopRecargaCelEConect", EmpresaFinanceiroListener.class));
				}
			} else if (vo.asBigDecimal("TOPSATECONECT") != null) {
				BigDecimal codTipOper = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("TOPSATECONECT"));
				DynamicVO tipOperVO = ComercialUtils.getTipoOperacao(codTipOper);
				String tipMov = tipOperVO.asString("TIPMOV");
				int codModDoc = tipOperVO.asInt("CODMODDOC");
				if (!"V".equals(tipMov) || codModDoc != 59) {
					msgErro.append(I18nServerSideBundle.getString("msgTopEConect", EmpresaFinanceiroListener.class));
					msgErro.append(" \"").append(codTipOper).append("\" ");
					msgErro.append(I18nServerSideBundle.getString("msgTopSATEConect", EmpresaFinanceiroListener.class));
				}
			} else if (vo.asBigDecimal("LOCALPADECONECT") != null) {
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				DynamicVO localVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", new Object[]{vo.asBigDecimal("LOCALPADECONECT")});
				// The location must exist and must not have ANALITICO or ATIVO equal to "N"; null
				// flags pass.
				if (localVO == null || "N".equals(localVO.asString("ANALITICO")) || "N".equals(localVO.asString("ATIVO"))) {
					msgErro.append(I18nServerSideBundle.getString("msgLocaPadEconect", EmpresaFinanceiroListener.class));
				}
			}
 			// Messages are collected into one string and thrown once; an empty builder means the
 			// configuration is accepted.
 			if (!StringUtils.isEmpty(msgErro.toString())) {
 				throw new Exception(msgErro.toString());
 			}
 		}
 	}
 	
 	/*
	 * Valida os campos tipo de ligação, grupo de tensão e tipo de assinante
	 */
 	private void validaCamposFiscal(DynamicVO empVO) throws Exception{
		// Accepts TPLIGACAO 1 to 3. intValue drops the fraction, so 3.5 is read as 3 and passes.
		BigDecimal tpLigacao = empVO.asBigDecimal("TPLIGACAO");
		if (tpLigacao != null) {
			if (tpLigacao.intValue() < 1 || tpLigacao.intValue() > 3) {
				throw new PersistenceException("Valor do campo \"Cód.Tipo de Ligação\" deve estar entre 1 e 3.");
			}
		}

		if (StringUtils.getEmptyAsNull(empVO.asString("CODGRUPOTENSAO")) != null) {
			// CODGRUPOTENSAO is text: "01" parses to 1 and passes, "15" is out of range, and "AB"
			// fails to parse and gets the same range message.
			int codGrupoTensao = 0;
			try {
				codGrupoTensao = Integer.parseInt(empVO.asString("CODGRUPOTENSAO"));
			} catch (Exception e) {
				throw new PersistenceException("Valor do campo \"Cód.Grupo de Tensão\" deve estar entre 01 e 14.");
			}

			if (codGrupoTensao < 1 || codGrupoTensao > 14) {
				throw new PersistenceException("Valor do campo \"Cód.Grupo de Tensão\" deve estar entre 01 e 14.");
			}
		}

		BigDecimal tpAssinante = empVO.asBigDecimal("TPASSINANTE");
		if (tpAssinante != null) {
			if (tpAssinante.intValue() < 1 || tpAssinante.intValue() > 6) {
				throw new PersistenceException("Valor do campo \"Cód.Tipo de Assinante\" deve estar entre 1 e 6.");
			}
		}
	}

	private void validacoesAgendaServicos(DynamicVO vo) throws Exception {
		// Applies only with SAS present, the JivaW profile and license key "20455". The rules are:
		// both hours at least 0, start not after end, end at most 24, and history limit from 30 to
		// 365 days. For example, 8 to 18 with limit 90 passes, and limit 400 fails.
		if (MGEUtils.isSasPresent() && ApplicationProfileManager.getInstance().isJivaW()) {
			Map licences = SASComm.getLicensedProducts();			
			if (licences!=null && licences.containsKey("20455")) {
				if (vo.asInt("HORAINICIAL") < 0 || vo.asInt("HORAFINAL") < 0) {
					throw new Exception("Valor dos campos 'Hora inicial' e 'Hora final' não podem ser menores do que 0(zero).");
				}
				if (vo.asInt("HORAINICIAL") > vo.asInt("HORAFINAL")) {
					throw new Exception("'Hora inicial' deve ser menor do que a 'Hora final'.");
				}
				if (vo.asInt("HORAFINAL") > 24) {
					throw new Exception("Valor do campo 'Hora final' não podem ser maior do que 24 horas.");
				}
				if (vo.asInt("QTDLIMITEMES") < 30 || vo.asInt("QTDLIMITEMES") > 365) {
					throw new Exception("Valor do campo 'Limite de dias p/ histórico' não pode ser menor do que 30 dias e nem maior do que 365 dias.");
				}
			}
		}
	}
	
	private void validaCamposNFe(DynamicVO empVO) throws Exception{
	    // Refuses TIPOENVIONFE "C" together with CONTINGENCIANFE "N".
	    if ("C".equals(empVO.asString("TIPOENVIONFE")) && "N".equals(empVO.asString("CONTINGENCIANFE"))) {
	        throw new Exception("Configuração conflitante nos campos 'Tipo de Envio NF-e' e 'Envio em Contingência'.");
	    }
	}
	
	private void validaAmbienteHomologacaoNFSeSP(PersistenceEvent ev, DynamicVO vo) throws Exception {
		// Only NFSE "2" triggers the lookup of the company's city fiscal code; when no row is
		// found, no error is raised.
		if ("2".equals(vo.asString("NFSE"))) {
			JdbcWrapper jdbc = ev.getJdbcWrapper();
			NativeSql nativeSql = null;
			jdbc.openSession();
			nativeSql = new NativeSql(jdbc);
	
			nativeSql.appendSql(" SELECT CID.CODMUNFIS ");
			nativeSql.appendSql(" \tFROM TSIEMP EMP ");
			nativeSql.appendSql("   \tINNER JOIN TSICID CID  ON   CID.CODCID = EMP.CODCID ");
			nativeSql.appendSql(" WHERE EMP.CODEMP = :CODEMP ");
	
			nativeSql.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
	
			ResultSet rset = nativeSql.executeQuery();
			
			// 3550308: código do município de São Paulo
			if (rset.next() && rset.getInt(1) == 3550308) {
				throw new Exception("O município de São Paulo não possui ambiente de homologação para emissão de NFS-e.");
			}
			rset.close();
		}
	}
	
	/**
	 * Missing values count as zero, and a zero tolerance skips the check. For example, regulatory
	 * 24 with tolerance 12 fails, while tolerance 0 or 24 passes.
	 */
	private void validaPrazoCancelamento(DynamicVO vo) throws Exception {
		BigDecimal prazoRegCancelamento = vo.asBigDecimalOrZero("PRZREGCANNOTA");
		BigDecimal prazoTolCancelamento = vo.asBigDecimalOrZero("PRZTOLCANNOTA");
		if (prazoTolCancelamento.doubleValue() < prazoRegCancelamento.doubleValue() && prazoTolCancelamento.doubleValue() != 0) {
			throw new Exception("O campo 'Prazo com Tolerância p/ Cancelamento de Nota (Horas)' deve ser zero ou maior ou igual ao campo 'Prazo Regulamentar p/ Cancelamento de Nota (Horas)'.");
		}
	}

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validaRespContabilNaNFE(vo);
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // Rechecks only when one of the three accounting-responsible fields changed.
        if (event.getModifingFields().isModifingAny("ENVRESPCONTNFE,CPFCONTADOR,CODPARCCTB")) {
            validaRespContabilNaNFE(vo);
        }
    }

    private void validaRespContabilNaNFE(DynamicVO vo) throws Exception {
        // When ENVRESPCONTNFE is true, a CPF or CNPJ must be available either from the accounting
        // partner (nonzero CODPARCCTB with a non-empty Parceiro.CGC_CPF) or from CPFCONTADOR; it
        // fails only when neither source has one.
        if (vo.asBoolean("ENVRESPCONTNFE") && (vo.asBigDecimalOrZero("CODPARCCTB").doubleValue() == 0 || StringUtils.isEmpty(vo.asString("Parceiro.CGC_CPF"))) && StringUtils.isEmpty(vo.asString("CPFCONTADOR"))) {
            throw new Exception(I18nServerSideBundle.getString("validaRespContabilNaNFE", EmpresaFinanceiroListener.class));
        }
    }
    
    private void validaSCP(DynamicVO vo){
    	final Collection<DynamicVO> scpVOs = vo.asCollection("SociedadeCotaParticipacao");
    	
    	// compareTo treats 1.00 as equal to 1. When TPOEMPRESA is 1 and there are no
    	// SociedadeCotaParticipacao rows, a client event is posted, but nothing is thrown and the
    	// save continues.
    	if (vo.asBigDecimal("TPOEMPRESA")!= null && scpVOs.isEmpty() && vo.asBigDecimal("TPOEMPRESA").compareTo(BigDecimal.ONE) == 0) {	
    		ServiceContext.getCurrent().addClientEvent("empresafinanceiro.validar.dados.scp", new Element("validacao"));
    	}
    }
}
