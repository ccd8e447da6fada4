/*
 * Declares one Timestamp getter and setter pair, PROXRESOL, typed as on MSDMensagemVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.sql.Timestamp;

public abstract interface MSDProximaResolucaoMensagensVO extends EntityVO
{

	public abstract Timestamp getPROXRESOL();

	public abstract void setPROXRESOL(Timestamp paramTimestamp);
}
