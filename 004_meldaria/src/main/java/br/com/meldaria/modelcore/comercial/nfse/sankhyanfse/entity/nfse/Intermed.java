package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse;

/**
 * Holds the four values exactly as set, with no validation or formatting. The no-argument
 * constructor leaves every field null until a setter or the four-argument constructor fills it.
 */
public class Intermed {
	private String cpfCnpj;
    private String inscMun;
    private String tp;
    private String razSoc;
	/**
	 * @return the cpfCnpj
	 */
	public String getCpfCnpj() {
		return cpfCnpj;
	}
	/**
	 * @return the inscMun
	 */
	public String getInscMun() {
		return inscMun;
	}
	/**
	 * @return the tp
	 */
	public String getTp() {
		return tp;
	}
	/**
	 * @return the razSoc
	 */
	public String getRazSoc() {
		return razSoc;
	}
	/**
	 * @param cpfCnpj the cpfCnpj to set
	 */
	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}
	/**
	 * @param inscMun the inscMun to set
	 */
	public void setInscMun(String inscMun) {
		this.inscMun = inscMun;
	}
	/**
	 * @param tp the tp to set
	 */
	public void setTp(String tp) {
		this.tp = tp;
	}
	/**
	 * @param razSoc the razSoc to set
	 */
	public void setRazSoc(String razSoc) {
		this.razSoc = razSoc;
	}
	
	public Intermed() {
		
	}
	
	public Intermed(String cpfCnpj, String inscMun, String tp, String razSoc) {
		this.cpfCnpj = cpfCnpj;
		this.inscMun = inscMun;
		this.tp = tp;
		this.razSoc = razSoc;
	}   
}
