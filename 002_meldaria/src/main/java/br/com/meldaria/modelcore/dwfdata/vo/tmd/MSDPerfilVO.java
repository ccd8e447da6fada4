/*
 * Declares accessors for the BigDecimal properties CODPER and INTMIN, the String properties
 * NOMEPER, DESCPER, ENVULT and USAQUERYLISTA, and a char[] QUERYLISTADEST; it extends EntityVO
 * only.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface MSDPerfilVO extends EntityVO
{

	public abstract BigDecimal getCODPER();

	public abstract void setCODPER(BigDecimal paramBigDecimal);

	public abstract String getNOMEPER();

	public abstract void setNOMEPER(String paramString);

	public abstract String getDESCPER();

	public abstract void setDESCPER();

	public abstract String getENVULT();

	public abstract void setENVULT(String paramString);

	public abstract BigDecimal getINTMIN();

	public abstract void setINTMIN(BigDecimal paramBigDecimal);

	public abstract String getUSAQUERYLISTA();

	public abstract void setUSAQUERYLISTA(String paramString);

	/**
	 * QUERYLISTADEST is a char[] rather than a String, so it needs a null check and a conversion
	 * before any String operation.
	 */
	public abstract char[] getQUERYLISTADEST();

	public abstract void setQUERYLISTADEST(char[] paramArrayOfChar);
}
