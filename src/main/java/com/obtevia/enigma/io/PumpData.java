/*
 * Holds accelerator pump settings: a switch flag and an interval in milliseconds, kept in an
 * Integer buffer with defaults for unset slots, plus ten quantity entries and ten percent entries
 * edited by index. EnigmaPumpDataIO fills it from CSV and writes it back.
 */
package com.obtevia.enigma.io;

import com.obtevia.enigma.Logger;
import com.obtevia.enigma.entity.PumpPercentData;
import com.obtevia.enigma.entity.PumpQuantityData;

/** アクセルポンプデータ */
public class PumpData extends AbstractInOutData {
	/** デフォルト時間 */
	private static final int DEFAULT_TIME = 100;
	
    /** PumpTime取得 */
    private static int[] pumpTimes = {100,200,300,400,500,600,700,800,900,1000};
    /**
     * Returns the shared static array itself, so a caller that changes it changes the table for
     * every instance.
     */
    static public int[] getPumpTimeEntries() { return pumpTimes; }

    /** インデックス */
	private static final int IDX_SWITCH			= 0;
	/**
	 * Slots of datas holding the switch and the interval.
	 */
	private static final int IDX_TIME			= 1;

	/**
	 * Each instance gets its own ten entries; setQuantity and getQuantity take index 0 to 9.
	 */
	private PumpQuantityData[] quantityDatas = {
			new PumpQuantityData(10), new PumpQuantityData(20),
			new PumpQuantityData(30), new PumpQuantityData(40),
			new PumpQuantityData(50), new PumpQuantityData(60),
			new PumpQuantityData(70), new PumpQuantityData(80),
			new PumpQuantityData(90), new PumpQuantityData(100)
	};
	private PumpPercentData[] percentDatas = {
			new PumpPercentData(1000), new PumpPercentData(2000),
			new PumpPercentData(3000), new PumpPercentData(4000),
			new PumpPercentData(5000), new PumpPercentData(6000),
			new PumpPercentData(7000), new PumpPercentData(8000),
			new PumpPercentData(9000), new PumpPercentData(10000)
	};

	/** データバッファ */
	private Integer[] datas = new Integer[16];
	
	/** {@link PumpQuantityData}取得 */
	public PumpQuantityData[] getQuantities() {
		Logger.v("PumpData", "getQuantities = "+quantityDatas[0]+","+quantityDatas[1]+","+quantityDatas[2]+","+quantityDatas[3]+"..");
		return quantityDatas;
	}
	
	/** {@link PumpPercentData}取得 */
	public PumpPercentData[] getPercentDatas() {
		return percentDatas;
	}
	
	public void setQuantity(int index, int val) {
		quantityDatas[index].quantity = val;
	}
	public int getQuantity(int index) {
		return quantityDatas[index].quantity;
	}
	public int getQuantityDataCount() {
		return quantityDatas.length;
	}
	
	public void setPercent(int index, int val) {
		percentDatas[index].percent = val;
	}
	public int getPercent(int index) {
		return percentDatas[index].percent;
	}
	public int getPercentDataCount() {
		return percentDatas.length;
	}

	/**
	 * 情報取得.
	 * @param key
	 * @return
	 */
	public int getInfo(int key) {
		// Unset slots give defaults: 0 for the switch, DEFAULT_TIME for the interval and 0 for any
		// other key; a key outside 0 to 15 throws.
		switch(key) {
			case IDX_SWITCH : {
				if(datas[key] == null) return 0;
				return datas[key];
			}
			case IDX_TIME : {
				if(datas[key] == null) return DEFAULT_TIME;
				return datas[key];
			}
		}
		if(datas[key] == null) return 0;
		return datas[key];
	}
	
	/**
	 * 情報登録.
	 * @param key
	 * @param val
	 */
	public void setInfo(int key, int val) {
		datas[key] = val;
	}
	
	/**
	 * スイッチON登録.
	 * @param on
	 */
	public void setSwitchOn(boolean on) {
		datas[IDX_SWITCH] = (on ? 1 : 0);
	}
	
	/**
	 * スイッチONチェック.
	 * @return
	 */
	public boolean isSwitchOn() {
		if(datas[IDX_SWITCH] == null) return false;
		// Only a stored 1 counts as on, and an unset slot is off.
		return (datas[IDX_SWITCH] == 1 ? true : false);
	}
	
	/**
	 * intervalランク、UIでいう「XXX 秒」を登録。msecで登録
	 * @param interval
	 */
	public void setTime(int interval) {
		// Stored without a range check; getTime applies the lower bound when reading.
		setInfo(IDX_TIME, interval);
	}
	
	/**
	 * intervalランク、UIでいう「XXX 秒」を取得。msecで返される
	 * @return
	 */
	public int getTime() {
		int timeInterval = getInfo(IDX_TIME);
		int firstOfArray = pumpTimes[0];
		if(timeInterval < firstOfArray) {
			// Values below the first entry, 100, fall back to entry 4: a stored 50 reads as 500,
			// while the unset default 100 and values above 1000 come back unchanged.
			return pumpTimes[getDefaultPumpTimeIndex()];
		}
		return timeInterval;
	}
	
	public static int getDefaultPumpTimeIndex() {
		// Index 4 selects 500 from pumpTimes.
		return 4;	// 500ms
	}

	/** {@inheritDoc} */
	@Override
	public String getDataType() {
		// EnigmaPumpDataIO writes this as the data type in the Version header row.
		return "ACCELPUMP";
	}
}
