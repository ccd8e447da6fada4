/*
 * Validates bank account records and keeps the linked partner's CTAADIANT flag in step with them.
 * Inserts and updates both run validacoesBasicas first, and it throws on the first rule that
 * fails. Updates also guard changes to currency, company and partner. Creating an account with a
 * partner sets that partner's flag to S and deleting it sets N. Moving an account between partners
 * sets the old one to N and the new one to S. Each rejection is registered through SKError under
 * its own code and thrown as a PersistenceException.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.ContaBancariaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

import javax.ejb.FinderException;

public class ContaBancariaListener extends PersistenceEventAdapter {

	@Override
	public void afterInsert( PersistenceEvent event ) throws Exception {
		DynamicVO novaContaVO = ( DynamicVO ) event.getVo();
		// A zero CODPARC means no partner is linked, so no partner is touched.
		if ( novaContaVO.asInt( "CODPARC" ) != 0 ) {
			alterarContaNoParceiro( novaContaVO.asBigDecimal( "CODPARC" ), "S" );
		}
	}

	@Override
	public void afterDelete( PersistenceEvent event ) throws Exception {
		DynamicVO contaVO = ( DynamicVO ) event.getVo();
		if ( contaVO.asInt( "CODPARC" ) != 0 ) {
			alterarContaNoParceiro( contaVO.asBigDecimal( "CODPARC" ), "N" );
		}
	}

	@Override
	public void beforeInsert( PersistenceEvent event ) throws Exception {
		validacoesBasicas( event );
		//verifica se a informação de cópia do registro for verdadeira, caso seja, os dados referentes as credencias não serão copiados para o novo registro
		if ( JapeSession.getPropertyAsBoolean( "is.copying.record", false ) ) {
			DynamicVO vo = (DynamicVO) event.getVo();
			vo.setProperty( "PJBCRED", null );
			vo.setProperty( "PJBCHAVE",null );

		}
	}

	/**
	 * Loads the partner by primary key, sets CTAADIANT to the given S or N and writes the value
	 * object back to save it. The session property is put first so it is already in place when the
	 * partner is saved.
	 */
	private void alterarContaNoParceiro( BigDecimal codParc, String ctaAdiant ) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		//Garante que ao salvar o Parceiro não ocorra validação do campo IE
		JapeSession.getCurrentSession();
		JapeSession.putProperty( "br.com.meldaria.mge.cad.parceiro.ValidarIE", false );

		PersistentLocalEntity parceiroEntity = dwfEntityFacade.findEntityByPrimaryKey( "Parceiro", new Object[] { codParc } );
		DynamicVO parcVO = (DynamicVO) parceiroEntity.getValueObject();
		parcVO.setProperty( "CTAADIANT", ctaAdiant );
		parceiroEntity.setValueObject( (EntityVO) parcVO );
	}

	@Override
	public void beforeUpdate( PersistenceEvent event ) throws Exception {
		validacoesBasicas( event );

		ModifingFields modField = event.getModifingFields();
		DynamicVO novaContaVO = ( DynamicVO ) event.getVo();

		if ( modField.isModifing( "CODMOEDA" ) ) {
			NativeSql nativeSqlSaldoBancario = new NativeSql( event.getJdbcWrapper() );
			// The tab before AND is the only separator between the named parameter and the next
			// clause. The query looks for a balance row of this account with a non-zero real or
			// bank balance.
			nativeSqlSaldoBancario.appendSql( "SELECT 1 FROM TGFSBC " 
                                            + "WHERE CODCTABCOINT = :CODCTABCOINT" 
                                            + "\tAND (SALDOREAL <> 0 OR SALDOBCO <> 0)" );
			// A missing account id is bound as zero.
			nativeSqlSaldoBancario.setNamedParameter( "CODCTABCOINT", novaContaVO.asBigDecimalOrZero( "CODCTABCOINT" ) );
			if ( nativeSqlSaldoBancario.executeQuery().next() ) {
				throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01072", new PersistenceException( "Moeda não pode ser alterada em Contas que já tenham movimento." ) );
			}

			NativeSql nativeSqlMovimentoBancario = new NativeSql( event.getJdbcWrapper() ); 
			nativeSqlMovimentoBancario.appendSql( "SELECT 1 FROM TGFMBC WHERE CODCTABCOINT = :CODCTABCOINT" );
			nativeSqlMovimentoBancario.setNamedParameter( "CODCTABCOINT", novaContaVO.asBigDecimalOrZero( "CODCTABCOINT" ) );
			// Any movement row at all blocks the change, even when every balance is zero. This is
			// checked only after the balance query.
			if ( nativeSqlMovimentoBancario.executeQuery().next() ) {
				throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01073", new PersistenceException( "Moeda não pode ser alterada em Contas que já tenham movimento" ) );
			}

		}

		if ( modField.isModifing( "CODPARC" ) ) {
			// A null old partner becomes 0 and is skipped, so only a real previous partner is set
			// back to N. That release runs before the new partner is flagged S.
			if ( BigDecimalUtil.getValueOrZero( ( BigDecimal ) modField.getOldValue( "CODPARC" ) ).intValue() > 0 ) {
				alterarContaNoParceiro( ( BigDecimal ) modField.getOldValue( "CODPARC" ), "N" );
			}

			if ( novaContaVO.asInt( "CODPARC" ) != 0 ) {
				alterarContaNoParceiro( novaContaVO.asBigDecimal( "CODPARC" ), "S" );
			}
		}

		//Valida empresa x boleto bancário
		if ( modField.isModifing( "CODEMP" ) ) {
			// The company change is refused only when a credential exists and TIPOBOLETO is R.
			// Accounts with other slip types may change company even with a credential.
			if ( StringUtils.getEmptyAsNull( novaContaVO.asString( "PJBCRED" ) ) != null ) {
				if ( "R".equals( novaContaVO.asString( "TIPOBOLETO" ) ) ) {
					throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01074", new PersistenceException( "A Empresa não pode ser alterada. Esta conta possui credencial gerada." ) );
				}
			}
		}
	}

	/**
	 * Runs the shared field rules in a fixed order and stops at the first one broken, so a record
	 * with several problems reports only the earliest.
	 */
	private void validacoesBasicas( PersistenceEvent event ) throws Exception {
		DynamicVO novaContaVO = ( DynamicVO ) event.getVo();
		if ( novaContaVO.asInt( "NUMCHEQ" ) < 0 ) {
			throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01075", new PersistenceException( "Número do último cheque deve ser maior ou igual a zero!" ) );
		}
		// A remittance control account rules out all four local sequence fields. Any non-zero
		// SEQREM, REMFINAL, SEQREM2 or REMFINAL2 is rejected, checked in that order.
		if ( novaContaVO.asInt( "CODCTABCOINTREM" ) != 0 ) {
			if ( novaContaVO.asInt( "SEQREM" ) != 0 ) {
				throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01079", new PersistenceException( "Quando o campo 'Conta p/controlar a seq.de remessa' estiver preenchido não é permitido informar valores no campo 'Sequência remessa'." ) );
			}
			if ( novaContaVO.asInt( "REMFINAL" ) != 0 ) {
				throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01078", new PersistenceException( "Quando o campo 'Conta p/controlar a seq.de remessa' estiver preenchido não é permitido informar valores no campo 'Máx.p/Seq.Remessa'." ) );
			}
			if ( novaContaVO.asInt( "SEQREM2" ) != 0 ) {
				throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01077", new PersistenceException( "Quando o campo 'Conta p/controlar a seq.de remessa' estiver preenchido não é permitido informar valores no campo 'Seq.Remessa Alternativa'." ) );
			}
			if ( novaContaVO.asInt( "REMFINAL2" ) != 0 ) {
				throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01076", new PersistenceException( "Quando o campo 'Conta p/controlar a seq.de remessa' estiver preenchido não é permitido informar valores no campo 'Nro Máx.p/Seq.Remessa Alternativa'." ) );
			}
		}
		if ( novaContaVO.asInt( "VLRMINBOLETA" ) < 0 ) {
			throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01080", new PersistenceException( "Valor Mín.Boleta não pode ser menor que zero." ) );
		}
		if ( "S".equals( novaContaVO.asString( "EXCLUSIVA" ) ) ) {
			if ( novaContaVO.asInt( "CODEMP" ) == 0 ) {
				throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01081", new PersistenceException( "Conta exclusiva precisa da empresa informada." ) );
			}
		}
		if ( novaContaVO.asInt( "CODBCO" ) == 0 ) {
			throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01082", new PersistenceException( "O banco deve ser informado." ) );
		}
		if ( StringUtils.isEmpty( novaContaVO.asString( "CODAGE" ) ) ) {
			throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01083", new PersistenceException( "A agência deve ser informada." ) );
		} else {
			try {
				// Agency and bank together form the key of AgenciaBancaria. An agency code that
				// exists only under another bank raises FinderException, which becomes
				// CORE_E01084.
				EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey( "AgenciaBancaria", new Object[] { novaContaVO.asString( "CODAGE" ), novaContaVO.asBigDecimal( "CODBCO" ) } );
			} catch (FinderException e) {
				throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01084", new PersistenceException( "Esta agência não pertence a este banco." ) );
			}
		}
		if ( StringUtils.isEmpty( novaContaVO.asString( "CODCTABCO" ) ) ) {
			throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01085", new PersistenceException( "A Conta Bancária deve ser informada." ) );
		}
		if ( novaContaVO.asInt( "CODOPEREXCL" ) != 0 ) {
			BigDecimal codUsu = novaContaVO.asBigDecimal( "CODOPEREXCL" );
			BigDecimal codCtabCoint = novaContaVO.asBigDecimal( "CODCTABCOINT" );

			NativeSql nativeSqlContaBancaria = new NativeSql( event.getJdbcWrapper() );
			// Looks for another cash register account (CLASSE Z) already tied to the same
			// exclusive operator. Leaving out this account's own id lets an update keep its
			// operator.
			nativeSqlContaBancaria.appendSql( "SELECT CODCTABCOINT FROM TSICTA WHERE CODOPEREXCL = :CODUSU AND CODCTABCOINT <> :CODCTABCOINT AND CLASSE = 'Z'" );
			nativeSqlContaBancaria.setNamedParameter( "CODUSU", codUsu );
			nativeSqlContaBancaria.setNamedParameter( "CODCTABCOINT", codCtabCoint );

			if ( nativeSqlContaBancaria.executeQuery().next() ) {
				throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01086", new PersistenceException( "Operador exclusivo ("
						+ novaContaVO.asBigDecimal( "CODOPEREXCL" )
						+ "), já possui outra conta ("
						+ codCtabCoint
						+ ")!" ) );
			}
		}
		// This class check runs after the uniqueness query. When another Z account already holds
		// the operator, a non-Z account reports the duplicate error first.
		if ( novaContaVO.asInt( "CODOPEREXCL" ) != 0 && !"Z".equals( novaContaVO.asString( "CLASSE" ) ) ) {
			throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01087", new PersistenceException( "Operador exclusivo só pode ser usado com Tipo de Conta 'Caixa (PDV)'." ) );
		}

		// valida remessa de boleto
		if ( novaContaVO.asBigDecimal( "REMBCOMAX" ) != null && novaContaVO.asInt( "REMBCOMAX" ) < novaContaVO.asInt( "REMBCO" ) ) {
			throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E01088", new PersistenceException( "Número Máximo p/ Boleta não pode ser menor que Última Boleta." ) );
		}

		// valida configurações de nosso número
		if ( novaContaVO.asBoolean( "NOSSONUMATIVO" ) ) {
			// The helper runs only when the feature flag is on and at least one of NOSSONUMERO or
			// MULTIPNOSSONUM is non-empty.
			if ( StringUtils.getEmptyAsNull( novaContaVO.asString( "NOSSONUMERO" ) ) != null || StringUtils.getEmptyAsNull( novaContaVO.asString( "MULTIPNOSSONUM" ) ) != null ) {
				ContaBancariaHelper contaBancariaHelper = new ContaBancariaHelper( novaContaVO );
				contaBancariaHelper.processarConfiguracaoNossoNumero();
			}
		}

	}
}
