/*
 * Holds the PIS and COFINS block of a product group: entry and exit CST codes, the two rates and
 * the nri code. GrupoImendes keeps one instance as pisCofins. Like the other response beans, it
 * has a no-argument constructor and plain setters, so a deserialiser can build it empty and fill
 * it. The class applies no checks of its own to any value.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.response;

import br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.ImendesMetadata;
import br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.ImendesType;

/**Retorna dados de PisCofins dos produtos
 */
public class PisCofinsImendes {
	
	/**
	 * Both CSTs are two-character text, so values with a leading zero stay intact; they are not
	 * checked against any code table here.
	 */
	@ImendesMetadata(name = "cstEnt", descr = "CST Entrada", size = 2)
	private String cstEnt;
	
	@ImendesMetadata(name = "cstSai", descr = "CST Sa\u00c3\u0083\u00c2\u00adda", size = 2)
	private String cstSai;
	
	/**
	 * Primitive double: when the key is absent the field keeps 0.0, and under Jackson's default
	 * settings a JSON null is also read as 0.0. A missing rate and a zero rate therefore look the
	 * same to callers. The long obs text is metadata only; nothing in this class reads or acts on
	 * it.
	 */
	@ImendesMetadata(name = "aliqPis", descr = "Al\u00c3\u0083\u00c2\u00adquota PIS", type = ImendesType.Numerico, size = 2, obs="S\u00c3\u0083\u00c2\u00b3 ser\u00c3\u0083\u00c2\u00a1 retornado se parceiro e/ou software house tiver comportamento ativado e enviar faixa de enquadramento e o CRT tiver sido informado como 3.\r\n" +
			"Se o CRT for Simples Nacional e o produto n\u00c3\u0083\u00c2\u00a3o tiver incid\u00c3\u0083\u00c2\u00aancia de PIS/COFINS ser\u00c3\u0083\u00c2\u00a1 retornado ZERO, caso contr\u00c3\u0083\u00c2\u00a1rio, ser\u00c3\u0083\u00c2\u00a1 retornado NULL, pois para se chegar \u00c3\u0083\u00c2\u00a0 essa informa\u00c3\u0083\u00c2\u00a7\u00c3\u0083\u00c2\u00a3o, o c\u00c3\u0083\u00c2\u00a1lculo \u00c3\u0083\u00c2\u00a9 diretamente dependente do Faturamento do Cliente para executar os c\u00c3\u0083\u00c2\u00a1lculos necess\u00c3\u0083\u00c2\u00a1rios e obter-se a \u00c3\u00a2\u00e2\u0082\u00ac\u00c5\u0093Al\u00c3\u0083\u00c2\u00adquota Efetiva\u00c3\u00a2\u00e2\u0082\u00ac\u00ef\u00bf\u00bd, o que n\u00c3\u0083\u00c2\u00a3o \u00c3\u0083\u00c2\u00a9 poss\u00c3\u0083\u00c2\u00advel termos \u00c3\u0083\u00c2\u00a0 partir da integra\u00c3\u0083\u00c2\u00a7\u00c3\u0083\u00c2\u00a3o, ou seja, caso necess\u00c3\u0083\u00c2\u00a1rio essa informa\u00c3\u0083\u00c2\u00a7\u00c3\u0083\u00c2\u00a3o, o parceiro dever\u00c3\u0083\u00c2\u00a1 executar os c\u00c3\u0083\u00c2\u00a1lculos correspondentes para se chegar \u00c3\u0083\u00c2\u00a0 essa Al\u00c3\u0083\u00c2\u00adquota Efetiva.")
	private double aliqPis;
	
	/**
	 * Same storage rule as aliqPis: a value of 0.0 may mean either a zero rate or no rate sent, so
	 * code that needs that difference cannot get it from this field.
	 */
	@ImendesMetadata(name = "aliqCofins", descr = "Al\u00c3\u0083\u00c2\u00adquota COFINS", type = ImendesType.Numerico, size = 2, obs="S\u00c3\u0083\u00c2\u00b3 ser\u00c3\u0083\u00c2\u00a1 retornado se parceiro e/ou software house tiver comportamento ativado e enviar faixa de enquadramento e o CRT tiver sido informado como 3.\r\n" +
			"Se o CRT for Simples Nacional e o produto n\u00c3\u0083\u00c2\u00a3o tiver incid\u00c3\u0083\u00c2\u00aancia de PIS/COFINS ser\u00c3\u0083\u00c2\u00a1 retornado ZERO, caso contr\u00c3\u0083\u00c2\u00a1rio, ser\u00c3\u0083\u00c2\u00a1 retornado NULL, pois para se chegar \u00c3\u0083\u00c2\u00a0 essa informa\u00c3\u0083\u00c2\u00a7\u00c3\u0083\u00c2\u00a3o, o c\u00c3\u0083\u00c2\u00a1lculo \u00c3\u0083\u00c2\u00a9 diretamente dependente do Faturamento do Cliente para executar os c\u00c3\u0083\u00c2\u00a1lculos necess\u00c3\u0083\u00c2\u00a1rios e obter-se a \u00c3\u00a2\u00e2\u0082\u00ac\u00c5\u0093Al\u00c3\u0083\u00c2\u00adquota Efetiva\u00c3\u00a2\u00e2\u0082\u00ac\u00ef\u00bf\u00bd, o que n\u00c3\u0083\u00c2\u00a3o \u00c3\u0083\u00c2\u00a9 poss\u00c3\u0083\u00c2\u00advel termos \u00c3\u0083\u00c2\u00a0 partir da integra\u00c3\u0083\u00c2\u00a7\u00c3\u0083\u00c2\u00a3o, ou seja, caso necess\u00c3\u0083\u00c2\u00a1rio essa informa\u00c3\u0083\u00c2\u00a7\u00c3\u0083\u00c2\u00a3o, o parceiro dever\u00c3\u0083\u00c2\u00a1 executar os c\u00c3\u0083\u00c2\u00a1lculos correspondentes para se chegar \u00c3\u0083\u00c2\u00a0 essa Al\u00c3\u0083\u00c2\u00adquota Efetiva.")
	private double aliqCofins;
	
	/**
	 * Text of size 3 that stays null when the key is absent, unlike the two rate fields, which
	 * fall back to 0.0.
	 */
	@ImendesMetadata(name = "nri", descr = "Natureza de Receita Isenta", size = 3)
	private String nri;
	
	public PisCofinsImendes() {
		super();
	}

	public String getCstEnt() {
		return cstEnt;
	}

	public void setCstEnt(String cstEnt) {
		this.cstEnt = cstEnt;
	}

	public String getCstSai() {
		return cstSai;
	}

	public void setCstSai(String cstSai) {
		this.cstSai = cstSai;
	}

	/**
	 * Returns 0.0 rather than null when no rate was set, because the field is primitive.
	 */
	public double getAliqPis() {
		return aliqPis;
	}

	public void setAliqPis(double aliqPis) {
		this.aliqPis = aliqPis;
	}

	public double getAliqCofins() {
		return aliqCofins;
	}

	public void setAliqCofins(double aliqCofins) {
		this.aliqCofins = aliqCofins;
	}

	public String getNri() {
		return nri;
	}

	public void setNri(String nri) {
		this.nri = nri;
	}
}
