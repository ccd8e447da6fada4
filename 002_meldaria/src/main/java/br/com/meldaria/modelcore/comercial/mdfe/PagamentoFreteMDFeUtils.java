/*
 * Guards freight-payment rows that belong to a manifest, for use before insert, delete and update.
 * Each method loads the Manifesto row by (NUVIAG, SEQMDFE), reads STATUSMDFE, and throws an
 * SKError-registered exception when the change is not allowed; a normal return means the change
 * may proceed. Inserts are judged by status alone, plus a count of payments already sent with the
 * manifest. Deletes and updates check status only for payments with ENVIO 'M' and refuse every
 * payment with ENVIO 'E'.
 */
package br.com.meldaria.modelcore.comercial.mdfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class PagamentoFreteMDFeUtils {
	
	/**
	 * These hold the same values as MDFeUtils.StatusMDFe but are declared separately, so a change
	 * to one is not picked up by the other.
	 */
	public static final String NAO_TRANSMITIDO = "0";
    public static final String ENVIADO = "1";
    public static final String AGUARDANDO_AUTORIRAZACAO = "2";
    public static final String AUTORIZADO = "3";
    public static final String AGUARDANDO_CORRECAO = "4";
    public static final String CANCELADO = "5";
    public static final String ENCERRADO = "6";
    public static final String DENEGADO = "7";
    public static final String ERRO_VALIDACAO = "8";
    public static final String CONTIGENCIA = "9";
    
    /**
     * Values compared with the ENVIO column; the insert query below matches 'M' as a literal
     * rather than through this constant.
     */
    public static final String JUNTO_COM_MDFE= "M";
    public static final String POR_EVENTO = "E";
	
	/**
	 * For authorised, contingency or closed manifests, an insert is refused only if a payment with
	 * ENVIO 'M' already exists for the same manifest. Sending, awaiting-authorisation, cancelled
	 * and denied manifests are always refused. Codes 0, 4 and 8, and any other value, pass without
	 * checks.
	 */
	public static void validaInsert(BigDecimal nuViag, BigDecimal seqMdfe) throws Exception {
		DynamicVO manifestoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Manifesto", new Object[]{nuViag, seqMdfe});
		String status = manifestoVO.asString("STATUSMDFE");
		if (AUTORIZADO.equals(status) || CONTIGENCIA.equals(status) || ENCERRADO.equals(status)) {
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbcWrapper = null;
			try {
				// A session and a JDBC connection are opened only for the count and are closed in
				// finally even when the query throws.
				hnd = JapeSession.open();
				hnd.setFindersMaxRows(-1);
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();
				NativeSql quePgtoEnviadoJuntoComMDFe = new NativeSql(jdbcWrapper);
				quePgtoEnviadoJuntoComMDFe.appendSql("SELECT COUNT(SEQPGFRE) AS QTD ");
				quePgtoEnviadoJuntoComMDFe.appendSql("FROM TGFMDFPGFRE " );
				quePgtoEnviadoJuntoComMDFe.appendSql("WHERE NUVIAG = :NUVIAG AND SEQMDFE = :SEQMDFE AND ENVIO = 'M' ");
				quePgtoEnviadoJuntoComMDFe.setNamedParameter("NUVIAG", nuViag);
				quePgtoEnviadoJuntoComMDFe.setNamedParameter("SEQMDFE", seqMdfe);
				ResultSet rs = quePgtoEnviadoJuntoComMDFe.executeQuery();
				// COUNT yields one row. QTD above zero means at least one payment was already sent
				// with the manifest: QTD 1 refuses the insert, while QTD 0 lets it through.
				if (rs.next() && rs.getInt("QTD") > 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06850", 
							new Exception("MDF-e aprovado ou encerrado já contém informações de pagamento de frete, não é possível alterar as informações."));
				}
				rs.close();
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
				JapeSession.close(hnd);
			}
		}  else if (AGUARDANDO_AUTORIRAZACAO.equals(status) || ENVIADO.equals(status)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06849", 
					new Exception("Não é possível incluir informações de pagamento de frete em um MDF-e com status 'Aguardando Autorização' ou 'Enviado'."));
		} else if (CANCELADO.equals(status)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06848", 
					new Exception("Não é possível incluir informações de pagamento de frete em um MDF-e cancelado."));
		} else if (DENEGADO.equals(status)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06847", 
					new Exception("Não é possível incluir informações de pagamento de frete em um MDF-e denegado."));
		}
		
	}
	
	/**
	 * ENVIO alone decides whether status matters. 'M' is checked against the manifest status, 'E'
	 * is refused regardless, and any other value, null included, passes. For 'M', statuses 0, 4
	 * and 8 allow the delete. The manifest is loaded even when ENVIO is 'E'.
	 */
	public static void validaDelete(DynamicVO pagamentoFreteVO) throws Exception {
		String tipoEnvio = pagamentoFreteVO.asString("ENVIO");
		DynamicVO manifestoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Manifesto", 
				new Object[]{pagamentoFreteVO.asBigDecimal("NUVIAG"), pagamentoFreteVO.asBigDecimal("SEQMDFE")});
		String status = manifestoVO.asString("STATUSMDFE");
		// The constants sit on the left of equals, so a null ENVIO or STATUSMDFE matches no branch
		// instead of throwing.
		if (JUNTO_COM_MDFE.equals(tipoEnvio)) {
			if (AUTORIZADO.equals(status) || CONTIGENCIA.equals(status) || ENCERRADO.equals(status)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06855", 
						new Exception("Não é possível excluir as informações de pagamento de frete em um MDF-e aprovado ou encerrado."));
			} else if (AGUARDANDO_AUTORIRAZACAO.equals(status) || ENVIADO.equals(status)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06854", 
						new Exception("Não é possível alterar informações de pagamento de frete em um MDF-e com status 'Aguardando Autorização' ou 'Enviado'."));
			} else if (CANCELADO.equals(status)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06853", 
						new Exception("Não é possível excluir informações de pagamento de frete em um MDF-e cancelado."));
			} else if (DENEGADO.equals(status)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06852", 
						new Exception("Não é possível excluir informações de pagamento de frete em um MDF-e denegado."));
			}
		}  else if (POR_EVENTO.equals(tipoEnvio)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06851", 
					new Exception("Informações de pagamento de frete enviadas por evento não podem ser excluídas."));
		}
	}
	
	/**
	 * Follows the same decision as validaDelete, with update error codes and messages; a null
	 * ENVIO or an unlisted value passes unchecked.
	 */
	public static void validaUpdate(DynamicVO pagamentoFreteVO) throws Exception {
		DynamicVO manifestoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Manifesto", 
				new Object[]{pagamentoFreteVO.asBigDecimal("NUVIAG"), pagamentoFreteVO.asBigDecimal("SEQMDFE")});
		String tipoEnvio = pagamentoFreteVO.asString("ENVIO");
		String status = manifestoVO.asString("STATUSMDFE");
		if (JUNTO_COM_MDFE.equals(tipoEnvio)) {
			if (AUTORIZADO.equals(status) || CONTIGENCIA.equals(status) || ENCERRADO.equals(status)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06860", 
						new Exception("Não é possível alterar informações de pagamento de frete em um MDF-e aprovado ou encerrado."));
			} else if (AGUARDANDO_AUTORIRAZACAO.equals(status) || ENVIADO.equals(status)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06859", 
						new Exception("Não é possível alterar informações de pagamento de frete em um MDF-e com status 'Aguardando Autorização' ou 'Enviado'."));
			} else if (CANCELADO.equals(status)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06858", 
						new Exception("Não é possível alterar informações de pagamento de frete em um MDF-e cancelado."));
			} else if (DENEGADO.equals(status)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06857", 
						new Exception("Não é possível alterar informações de pagamento de frete em um MDF-e denegado."));
			}
		} else if (POR_EVENTO.equals(tipoEnvio)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06856", 
					new Exception("Informações de pagamento de frete enviadas por evento não podem ser alteradas."));
		}
	}

}
