/*
 * Prints the check digit from JBoletoBean.getModulo11_dv2 for i from 12 to 23, using "0" plus
 * StringUtils.stringZero(i, 11) and the argument 9, first with isCarteiraNegativa true and then
 * false; any exception is printed.
 */
package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.StringUtils;

import org.jboleto.JBoletoBean;

public class JboletoSw {
	public static void main(String[] args) {
		try {
			JBoletoBean jBoletoBean = new JBoletoBean();
			
			System.out.println("-- true --");
			boolean isCarteiraNegativa = true;
			for(int i=12; i<24; i++){
				System.out.println("i: "+i+" dv: "+jBoletoBean.getModulo11_dv2("0"+StringUtils.stringZero(i, 11), 9, isCarteiraNegativa));
			}
			
			System.out.println("-- false --");
			isCarteiraNegativa = false;
			for(int i=12; i<24; i++){
				System.out.println("i: "+i+" dv: "+jBoletoBean.getModulo11_dv2("0"+StringUtils.stringZero(i, 11), 9, isCarteiraNegativa));
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
