/*
 * Contract for callbacks: receives the endpoint name and data, returns a result.
 */
package br.com.meldaria.modelcore.custommodule;

import java.util.Map;

public interface ICustomCallBack {
    Object call(String endPointName, Map<String, Object> data);
}
