/*
 * Validation guards for Dirf data; each failure throws an Exception registered through
 * SKError.registry at ERROR level with its own code. One blocks changes to records of a confirmed
 * file; the other checks a Dirf period.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class DirfUtils {

	public static void validaArquivoConfirmado( DynamicVO dirfRegistroVO ) throws Exception {
		// Looks up the parent Dirf by the record's own CODEMP, DTINICIAL and DTFINAL, in that key
		// order.
		DynamicVO dirfVO = ( DynamicVO ) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "Dirf", new Object[] { dirfRegistroVO.asBigDecimal( "CODEMP" ), dirfRegistroVO.asTimestamp( "DTINICIAL" ), dirfRegistroVO.asTimestamp( "DTFINAL" ) } );

		// Only the exact value "S" blocks the change; null or any other flag lets it through.
		if ("S".equals( dirfVO.asString( "ARQCONFIRMADO" ) ) ) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06921", new Exception("O arquivo do registro já foi marcado como confirmado. Não é possível inserir, editar ou deletar registros. Para isso desmarque o arquivo como confirmado em Outras Opções"));
		}
	}

	public static void validarData(DynamicVO dirfVO) throws Exception {
		Timestamp dataInicial = dirfVO.asTimestamp("DTINICIAL");
		Timestamp dataFinal = dirfVO.asTimestamp("DTFINAL");

		// Equal start and end pass; only a start strictly later than the end fails.
		if (dataInicial.getTime() > dataFinal.getTime()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05881", new Exception("Data Inicial deve ser menor que a Data Final."));
		}

		// A period running from December of one year into January of the next passes the first
		// check but fails here.
		if (TimeUtils.getYear(dataInicial) != TimeUtils.getYear(dataFinal)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05882", new Exception("Data Inicial e Data Final devem ser no mesmo ano."));
		}
	}
	
}
