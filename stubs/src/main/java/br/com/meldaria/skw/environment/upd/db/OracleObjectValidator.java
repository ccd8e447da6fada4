// Stand-in for br.com.meldaria.skw.environment.upd.db.OracleObjectValidator (outside library; called members only).
package br.com.meldaria.skw.environment.upd.db;

public class OracleObjectValidator {
}
