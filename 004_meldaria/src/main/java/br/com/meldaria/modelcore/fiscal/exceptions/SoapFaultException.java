package br.com.meldaria.modelcore.fiscal.exceptions;

/**
 * SOAP Fault returned by a government web service. It carries whichever parts of the fault were
 * present (faultcode, faultstring and the detail message), and shows them after the message.
 */
public class SoapFaultException extends Exception {

    private static final long serialVersionUID = 1L;

    private String faultCode;
    private String faultString;
    private String detailMessage;

    public SoapFaultException(String msg) {
        super(msg);
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    public void setFaultString(String faultString) {
        this.faultString = faultString;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    /**
     * For example "Ocorreu um erro no servidor do governo. [faultcode: soap:Server] [faultstring:
     * ...]", each part only when it was set.
     */
    @Override
    public String getMessage() {
        StringBuilder msg = new StringBuilder(String.valueOf(super.getMessage()));
        if (faultCode != null) {
            msg.append(" [faultcode: ").append(faultCode).append("]");
        }
        if (faultString != null) {
            msg.append(" [faultstring: ").append(faultString).append("]");
        }
        if (detailMessage != null) {
            msg.append(" [detail: ").append(detailMessage).append("]");
        }
        return msg.toString();
    }
}
