/*
 * Rejects saving a service invoice header, on insert or on update, when the note has a product
 * flagged as a service whose service-list entry requires a work code and the header leaves CODOBRA
 * or CODART empty. The check runs only for NFSe notes whose company city code equals
 * RIO_DE_JANEIRO, or whose company has one of two licensed products and CONECTORNFSE set to 'N'.
 * Both hooks call validacoes, which opens a JDBC session, runs a native query keyed by NUNOTA and
 * closes the result set and session in finally.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.Map;

public class VerificacoesNFSe extends RegraAdapter {

    /**
     * Compared with the Cidade.CODMUNFIS of the note's company.
     */
    private static final int RIO_DE_JANEIRO = 3304557;

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
	validacoes(false, ctx);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
	validacoes(true, ctx);
    }

    private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {
	// Reads the header's pending new state, so the CODOBRA and CODART checked are the values being
	// saved, not the stored ones.
	DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
	DynamicVO empVO = cabVO.asDymamicVO("Empresa");

	// Nestas verificações, o campo 'codMunFis' é testado com base no código para o Rio de Janeiro, ou a empresa usa o opcional NDDigital sem conector de NFSe.
	if (ComercialUtils.ehNFSE(cabVO) && (empVO.asInt("Cidade.CODMUNFIS") == RIO_DE_JANEIRO || (temOpcionalNDDigital() && "N".equals(empVO.asString("EmpresaFinanceiro.CONECTORNFSE"))))) {
	    // Se o servico exigir informar o CODOBRA e o CODART, o sistema nao pode deixar salvar a Nota sem que esses campos estejam preenchidos.
	    JdbcWrapper jdbc = null;
	    ResultSet rset = null;
	    try {
		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

		NativeSql servicoExigeObra = new NativeSql(jdbc);
		servicoExigeObra.appendSql(" SELECT ITE.CODPROD");
		servicoExigeObra.appendSql(" FROM TGFITE ITE");
		servicoExigeObra.appendSql(" 	INNER JOIN TGFPRO PRO ON PRO.CODPROD = ITE.CODPROD");
		servicoExigeObra.appendSql(" 	INNER JOIN TGFLST LST ON LST.CODLST = PRO.CODLST");
		servicoExigeObra.appendSql(" WHERE ITE.NUNOTA = :NUNOTA");
		servicoExigeObra.appendSql("   AND PRO.USOPROD = 'S'");
		servicoExigeObra.appendSql("   AND LST.INFORMACODOBRA = 'S'");
		servicoExigeObra.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
		rset = servicoExigeObra.executeQuery();
		// Only rset.next() is tested, so one qualifying item among many is enough to demand both
		// fields, and an empty value in either one aborts the save.
		if (rset.next() && (StringUtils.isEmpty(cabVO.asString("CODOBRA")) || StringUtils.isEmpty(cabVO.asString("CODART")))) {
		    throw new Exception("Existem serviços relativos a construção civil que foram lançados na nota e que obrigam o preenchimento dos campos: 'Cód. da Obra' e 'Cód. Art'.");
		}
	    } finally {
		// Runs whether the query succeeds or the exception above is thrown, and closes the result
		// set before the session is released.
		JdbcUtils.closeResultSet(rset);

		JdbcWrapper.closeSession(jdbc);
	    }
	}
    }

    /**
     * Gives true only when SAS is present and the licensed-products map is non-null and holds
     * either of the two keys; an absent SAS or a null map gives false.
     */
    @SuppressWarnings("unchecked")
    private boolean temOpcionalNDDigital() {
	boolean returnValue = false;
	if (MGEUtils.isSasPresent()) {
	    Map licences = SASComm.getLicensedProducts();
	    if (licences != null && (licences.containsKey("30658") || licences.containsKey("20487"))) {
		returnValue = true;
	    }
	}

	return returnValue;
    }

}
