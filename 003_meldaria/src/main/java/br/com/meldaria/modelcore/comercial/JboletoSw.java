/*
 * Prints check digits from JBoletoBean.getModulo11_dv2 for the values 12 to 23, each built as "0"
 * plus StringUtils.stringZero(i, 11). It runs the range once with the flag true and once with
 * false, so the two modes can be compared. An exception is printed and ends the run.
 */
package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.StringUtils;

import org.jboleto.JBoletoBean;

public class JboletoSw {
	
	public static void main (String[] args) {
		
		String NOSSO_NUMERO;
	    int i;
	    int MD = 9;
	    String result = null;

	    try {
	      JBoletoBean jBoleto = new JBoletoBean();
	      System.out.println("-- true --");
	      for (i = 12; i < 24; i++) {
	        NOSSO_NUMERO = "0" + StringUtils.stringZero(i, 11);
	        result = jBoleto.getModulo11_dv2(NOSSO_NUMERO, MD, true);
	        System.out.println("i: " + i + " dv: " + result);
	      }
	      System.out.println("-- false --");
	      for (i = 12; i < 24; i++) {
	        NOSSO_NUMERO = "0" + StringUtils.stringZero(i, 11);
	        result = jBoleto.getModulo11_dv2(NOSSO_NUMERO, MD, false);
	        System.out.println("i: " + i + " dv: " + result);
	      }

	    }
	    catch (Exception ex) {
	      ex.printStackTrace();
	    }
	  
}
}
