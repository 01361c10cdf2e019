package com.melvetro.batterysaver;

/**
 * One minute's reading: the level while charging and the level while discharging, one of them
 * " 0".
 */
public class BatteryLevelRecord {
	private final String chargeLevel;
	private final String idleLevel;

	public BatteryLevelRecord(String chargeLevel, String idleLevel) {
		this.chargeLevel = chargeLevel;
		this.idleLevel = idleLevel;
	}

	public String getChargeLevel() {
		return chargeLevel;
	}

	public String getIdleLevel() {
		return idleLevel;
	}
}
