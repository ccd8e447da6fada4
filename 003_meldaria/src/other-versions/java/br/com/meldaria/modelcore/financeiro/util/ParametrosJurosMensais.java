/*
 * Holds the settings for monthly interest, fine and discount handling, with no logic of its own.
 * Each setting exists twice: one field without a suffix and a parallel field ending in Desp.
 * Writing one of the pair never changes the other, so a caller must fill and read the set it means
 * to use. No setter checks ranges or consistency between fields, so the values read back are
 * exactly the values written.
 */
package br.com.meldaria.modelcore.financeiro.util;

public class ParametrosJurosMensais {
   /**
    * The grace-period day counts start at 0. The setter accepts any int, including negative
    * values.
    */
   private int diasCarencia;
   private int diasCarenciaDesp;
   /**
    * The percentages are stored as double with no scale or rounding applied here. A value such as
    * 0.1 is therefore held only approximately, and the caller's chosen scale is what readers
    * receive.
    */
   private double percMulta;
   private double percMultaDesp;
   private double percJuro;
   private double percJuroDesp;
   private double percDesc;
   private double percDescDesp;	   
   /**
    * The flags are grouped by moment relative to the due date: before it, on it, up to a number of
    * days after it, and after it. Each group covers fine, interest and discount. All flags start
    * false, so a flag that was never set means the option is off.
    */
   private boolean zerarMultaAntesVenc;
   private boolean zerarMultaAntesVencDesp;
   private boolean zerarJurosAntesVenc;
   private boolean zerarJurosAntesVencDesp;
   private boolean manterDescAntesVenc;
   private boolean manterDescAntesVencDesp;
   private boolean zerarMultaNoVenc;
   private boolean zerarMultaNoVencDesp;
   private boolean zerarJurosNoVenc;
   private boolean zerarJurosNoVencDesp;
   private boolean manterDescNoVenc;
   private boolean manterDescNoVencDesp;
   private boolean zerarMultaAteXDiasVenc;
   private boolean zerarMultaAteXDiasVencDesp;
   private boolean zerarJurosAteXDiasVenc;
   private boolean zerarJurosAteXDiasVencDesp;
   private boolean zerarDescAteXDiasVenc;
   private boolean zerarDescAteXDiasVencDesp;
   /**
    * The flags are independent. For example, zerarMultaNoVenc and recalcularMultaAposVenc can both
    * be true at the same time, and this class stores them as given.
    */
   private boolean recalcularMultaAposVenc;
   private boolean recalcularMultaAposVencDesp;
   private boolean recalcularJurosAposVenc;
   private boolean recalcularJurosAposVencDesp;
   private boolean zerarDescAposXDiasVenc;
   private boolean zerarDescAposXDiasVencDesp;
   /**
    * The currency-update flags follow the same pair pattern and default to false.
    */
   private boolean ignorarAtualizacaoPelaMoeda;
   private boolean ignorarAtualizacaoPelaMoedaDesp;
	 
   /**
    * Unlike the primitive fields, the interest types start as null, so code reading them must
    * allow for a value that was never set.
    */
   private TipoJuro tipoJuro;
   private TipoJuro tipoJuroDesp;

   public int getDiasCarencia() {
      return diasCarencia;
   }
   public void setDiasCarencia(int diasCarencia) {
      this.diasCarencia = diasCarencia;
   }
   public double getPercMulta() {
      return percMulta;
   }
   public void setPercMulta(double percMulta) {
      this.percMulta = percMulta;
   }
   public double getPercJuro() {
      return percJuro;
   }
   public void setPercJuro(double percJuro) {
      this.percJuro = percJuro;
   }
   public double getPercDesc() {
      return percDesc;
   }
   public void setPercDesc(double percDesc) {
      this.percDesc = percDesc;
   } 
   /**
    * The Desp accessors mirror the ones above for the second settings set. Values set through the
    * unsuffixed setters never reach the Desp getters.
    */
   public int getDiasCarenciaDesp() {
      return diasCarenciaDesp;
}
   public void setDiasCarenciaDesp(int diasCarenciaDesp) {
      this.diasCarenciaDesp = diasCarenciaDesp;
   }
   public double getPercMultaDesp() {
      return percMultaDesp;
   }
   public void setPercMultaDesp(double percMultaDesp) {
      this.percMultaDesp = percMultaDesp;
   }
   public double getPercJuroDesp() {
      return percJuroDesp;
   }
   public void setPercJuroDesp(double percJuroDesp) {
      this.percJuroDesp = percJuroDesp;
   }
   public double getPercDescDesp() {
      return percDescDesp;
   }
   public void setPercDescDesp(double percDescDesp) {
      this.percDescDesp = percDescDesp;
   }	 

   /**
    * Both interest types are stored as one of these two constants, or as null when never set.
    */
   public enum TipoJuro { SIMPLES, COMPOSTO };

   /**
    * Returns null until setTipoJuro is called.
    */
   public TipoJuro getTipoJuro() {
      return tipoJuro;
   }
   public void setTipoJuro(TipoJuro tipoJuro) {
      this.tipoJuro = tipoJuro;
   }   
   public boolean isZerarMultaNoVenc() {
      return zerarMultaNoVenc;
   }
   public void setZerarMultaNoVenc(boolean zerarMultaNoVenc) {
      this.zerarMultaNoVenc = zerarMultaNoVenc;
   }

   public boolean isZerarMultaNoVencDesp() {
      return zerarMultaNoVencDesp;
   }
   public void setZerarMultaNoVencDesp(boolean zerarMultaNoVencDesp) {
      this.zerarMultaNoVencDesp = zerarMultaNoVencDesp;
   }

   public boolean isZerarJurosNoVenc() {
      return zerarJurosNoVenc;
   }
   public void setZerarJurosNoVenc(boolean zerarJurosNoVenc) {
      this.zerarJurosNoVenc = zerarJurosNoVenc;
   }

   public boolean isZerarJurosNoVencDesp() {
      return zerarJurosNoVencDesp;
   }
   public void setZerarJurosNoVencDesp(boolean zerarJurosNoVencDesp) {
      this.zerarJurosNoVencDesp = zerarJurosNoVencDesp;
   }

   public boolean isManterDescNoVenc() {
      return manterDescNoVenc;
   }
   public void setManterDescNoVenc(boolean manterDescNoVenc) {
      this.manterDescNoVenc = manterDescNoVenc;
   }
   public boolean isManterDescNoVencDesp() {
      return manterDescNoVencDesp;
   }
   public void setManterDescNoVencDesp(boolean manterDescNoVencDesp) {
      this.manterDescNoVencDesp = manterDescNoVencDesp;
   }
   /**
    * The recalculate-after-due-date flags default to false, like all the other flags.
    */
   public boolean isRecalcularMultaAposVenc() {
      return recalcularMultaAposVenc;
   }
   public void setRecalcularMultaAposVenc(boolean recalcularMultaAposVenc) {
      this.recalcularMultaAposVenc = recalcularMultaAposVenc;
   }       
   public boolean isRecalcularMultaAposVencDesp() {
      return recalcularMultaAposVencDesp;
   }
   public void setRecalcularMultaAposVencDesp(boolean recalcularMultaAposVencDesp) {
      this.recalcularMultaAposVencDesp = recalcularMultaAposVencDesp;
   }
   public boolean isRecalcularJurosAposVenc() {
      return recalcularJurosAposVenc;
   }
   public void setRecalcularJurosAposVenc(boolean recalcularJurosAposVenc) {
      this.recalcularJurosAposVenc = recalcularJurosAposVenc;
   }   
   public boolean isRecalcularJurosAposVencDesp() {
      return recalcularJurosAposVencDesp;
   }
   public void setRecalcularJurosAposVencDesp(boolean recalcularJurosAposVencDesp) {
      this.recalcularJurosAposVencDesp = recalcularJurosAposVencDesp;
   }   

   /**
    * The AposXDiasVenc and AteXDiasVenc discount flags are separate fields. Setting one does not
    * clear the other.
    */
   public boolean isZerarDescAposXDiasVenc() {
      return zerarDescAposXDiasVenc;
   }
   public void setZerarDescAposXDiasVenc(boolean zerarDescAposXDiasVenc) {
      this.zerarDescAposXDiasVenc = zerarDescAposXDiasVenc;
   }   
   public boolean isZerarDescAposXDiasVencDesp() {
      return zerarDescAposXDiasVencDesp;
   }
   public void setZerarDescAposXDiasVencDesp(boolean zerarDescAposXDiasVencDesp) {
      this.zerarDescAposXDiasVencDesp = zerarDescAposXDiasVencDesp;
   }   

   public boolean isZerarMultaAteXDiasVenc() {
      return zerarMultaAteXDiasVenc;
   }
   public void setZerarMultaAteXDiasVenc(boolean zerarMultaAteXDiasVenc) {
      this.zerarMultaAteXDiasVenc = zerarMultaAteXDiasVenc;
   }

   public boolean isZerarMultaAteXDiasVencDesp() {
      return zerarMultaAteXDiasVencDesp;
   }
   public void setZerarMultaAteXDiasVencDesp(boolean zerarMultaAteXDiasVencDesp) {
      this.zerarMultaAteXDiasVencDesp = zerarMultaAteXDiasVencDesp;
   }

   public boolean isZerarJurosAteXDiasVenc() {
      return zerarJurosAteXDiasVenc;
   }
   public void setZerarJurosAteXDiasVenc(boolean zerarJurosAteXDiasVenc) {
      this.zerarJurosAteXDiasVenc = zerarJurosAteXDiasVenc;
   }      

   public boolean isZerarJurosAteXDiasVencDesp() {
      return zerarJurosAteXDiasVencDesp;
   }
   public void setZerarJurosAteXDiasVencDesp(boolean zerarJurosAteXDiasVencDesp) {
      this.zerarJurosAteXDiasVencDesp = zerarJurosAteXDiasVencDesp;
   }      

   public boolean isZerarDescAteXDiasVenc() {
      return zerarDescAteXDiasVenc;
   }
   public void setZerarDescAteXDiasVenc(boolean zerarDescAteXDiasVenc) {
      this.zerarDescAteXDiasVenc = zerarDescAteXDiasVenc;
   }      

   public boolean isZerarDescAteXDiasVencDesp() {
      return zerarDescAteXDiasVencDesp;
   }
   public void setZerarDescAteXDiasVencDesp(boolean zerarDescAteXDiasVencDesp) {
      this.zerarDescAteXDiasVencDesp = zerarDescAteXDiasVencDesp;
   }      

   public boolean isZerarMultaAntesVenc() {
      return zerarMultaAntesVenc;
   }
   public void setZerarMultaAntesVenc(boolean zerarMultaAntesVenc) {
      this.zerarMultaAntesVenc = zerarMultaAntesVenc;
   }
   public boolean isZerarMultaAntesVencDesp() {
      return zerarMultaAntesVencDesp;
   }
   public void setZerarMultaAntesVencDesp(boolean zerarMultaAntesVencDesp) {
      this.zerarMultaAntesVencDesp = zerarMultaAntesVencDesp;
   }
   public boolean isZerarJurosAntesVenc() {
      return zerarJurosAntesVenc;
   }
   
   public boolean isZerarJurosAntesVencDesp() {
      return zerarJurosAntesVencDesp;
   }
   /**
    * The setters here come after the Desp getter, but each still writes only its own field.
    */
   public void setZerarJurosAntesVenc(boolean zerarJurosAntesVenc) {
      this.zerarJurosAntesVenc = zerarJurosAntesVenc;
   }

   public void setZerarJurosAntesVencDesp(boolean zerarJurosAntesVencDesp) {
      this.zerarJurosAntesVencDesp = zerarJurosAntesVencDesp;
   }
   public boolean isManterDescAntesVenc() {
      return manterDescAntesVenc;
   }
   public void setManterDescAntesVenc(boolean manterDescAntesVenc) {
      this.manterDescAntesVenc = manterDescAntesVenc;
   }
   public boolean isManterDescAntesVencDesp() {
      return manterDescAntesVencDesp;
   }
   public void setManterDescAntesVencDesp(boolean manterDescAntesVencDesp) {
      this.manterDescAntesVencDesp = manterDescAntesVencDesp;
   }
	
   /**
    * Like the other pairs, this currency flag and its Desp counterpart are set and read
    * independently.
    */
   public boolean isIgnorarAtualizacaoPelaMoeda() {
		return ignorarAtualizacaoPelaMoeda;
	}
	public void setIgnorarAtualizacaoPelaMoeda(boolean ignorarAtualizacaoPelaMoeda) {
		this.ignorarAtualizacaoPelaMoeda = ignorarAtualizacaoPelaMoeda;
	}
	
	public boolean isIgnorarAtualizacaoPelaMoedaDesp() {
		return ignorarAtualizacaoPelaMoedaDesp;
	}
	public void setIgnorarAtualizacaoPelaMoedaDesp(boolean ignorarAtualizacaoPelaMoedaDesp) {
		this.ignorarAtualizacaoPelaMoedaDesp = ignorarAtualizacaoPelaMoedaDesp;
	}
	
   /**
    * Starts null and is not filled from tipoJuro, so the second set needs its own call to
    * setTipoJuroDesp.
    */
   public TipoJuro getTipoJuroDesp() {
	      return tipoJuroDesp;
	   }
	   public void setTipoJuroDesp(TipoJuro tipoJuroDesp) {
	      this.tipoJuroDesp = tipoJuroDesp;
	   }	   
}
