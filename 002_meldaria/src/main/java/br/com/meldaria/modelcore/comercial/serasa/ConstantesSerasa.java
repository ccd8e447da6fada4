/*
 * Turns the raw column codes of a payment-period table into display captions, using an enum that
 * holds one caption per column.
 */
package br.com.meldaria.modelcore.comercial.serasa;

public class ConstantesSerasa {

	public static final String COLUMN_LABEL_TOTAL_12_MESES = "Últimos 12 meses";
	
	public static enum ColunasPeriodoCabecalho{
		COLUMN_MES("Mês"),
		COLUMN_AVISTA("À vista"),
		COLUMN_PONTUAL("Pontual"),
		COLUMN_8A15("8 à 15 dias"),
		COLUMN_16A30("16 à 30 dias"),
		COLUMN_31A60("31 à 60 dias"),
		COLUMN_MAIOR60("> 60 dias"),
		COLUMN_TOTAL("Total/Mês");
		
		private String descricao;
		
		private ColunasPeriodoCabecalho(String descricao){
			this.descricao = descricao;
		}		

		public String getDescricao() {
			return descricao;
		}
		
		
	}
	
	/**
	 * Compares each known code against the input, e.g. "8-15" gives "8 à 15 dias" and "TOTAL MES"
	 * gives "Total/Mês". The literal is the receiver of equals, so a null input falls through and
	 * is returned as null. Any unknown code is returned unchanged.
	 */
	public static String getLabel(String coluna) {
		if("TOTAL MES".equals(coluna))
			return ColunasPeriodoCabecalho.COLUMN_TOTAL.getDescricao();
		else if("A VISTA".equals(coluna))
			return ColunasPeriodoCabecalho.COLUMN_AVISTA.getDescricao();
		else if("PONTUAL".equals(coluna))
			return ColunasPeriodoCabecalho.COLUMN_PONTUAL.getDescricao();
		else if("8-15".equals(coluna))
			return ColunasPeriodoCabecalho.COLUMN_8A15.getDescricao();
		else if("16-30".equals(coluna))
			return ColunasPeriodoCabecalho.COLUMN_16A30.getDescricao();
		else if("31-60".equals(coluna))
			return ColunasPeriodoCabecalho.COLUMN_31A60.getDescricao();
		else if("+60".equals(coluna))
			return ColunasPeriodoCabecalho.COLUMN_MAIOR60.getDescricao();
		else if("MES".equals(coluna))
			return ColunasPeriodoCabecalho.COLUMN_MES.getDescricao();
		else return coluna;
	}

	
}
