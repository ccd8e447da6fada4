package br.com.meldaria.modelcore.util;

import java.io.Serializable;

/**
 * Serializable adds no members, so implementors inherit only these constants and that marker.
 */
public interface ProcessamentoRetornoUtils extends Serializable {
	int I001 = 1;
	int I002 = 2;
	int I003 = 3;
	int I004 = 4;
	int I005 = 5;
	int I006 = 6;
	int I009 = 9;
	int I011 = 11;
	int I012 = 12;
	int I013 = 13;
	int I015 = 15;
	int I016 = 16;
	int I017 = 17;
	int I018 = 18;
	int I019 = 19;
	int I020 = 20;
	int I021 = 21;
	int I022 = 22;
	int I023 = 23;
	int I024 = 24;
	int I025 = 25;
	int I026 = 26;
	int I027 = 27;
	int I028 = 28;
	int I029 = 29;
	int I040 = 40;
	int I041 = 41;
	int E007 = 7;
	int E010 = 10;
	int E014 = 14;
	int E030 = 30;
	int E031 = 31;
	int E032 = 32;
	int E033 = 33;
	int E034 = 34;
	int E035 = 35;
	int E036 = 36;
	int E037 = 37;
	int E038 = 38;
}
