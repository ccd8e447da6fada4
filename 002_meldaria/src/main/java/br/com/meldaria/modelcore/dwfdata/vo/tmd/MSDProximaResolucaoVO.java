/*
 * Declares the same single Timestamp PROXRESOL pair as MSDProximaResolucaoMensagensVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.sql.Timestamp;

public abstract interface MSDProximaResolucaoVO extends EntityVO
{

	public abstract Timestamp getPROXRESOL();

	public abstract void setPROXRESOL(Timestamp paramTimestamp);
}
