// Stand-in for org.jboleto.JBoletoBean (outside library; called members only).
package org.jboleto;

public class JBoletoBean {
}
