/*
 * Turns FunDo packets with command 18 into BodyTemperature lists, choosing the byte layout by
 * packet key. Other commands or keys, or payloads below a key's minimum length, give null instead
 * of a list. The instance only stores a command sequence number, and addPktParse delegates to the
 * static parse, so that number never changes the result.
 */
package com.obvelio.fundo;

import com.obvelio.fundo.bean.BodyTemperature;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.utils.Endian;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BodyTemperatureParser {
	
	private final int mCmdSeq;
	
	public BodyTemperatureParser(int mCmdSeq) {
		super();
		this.mCmdSeq = mCmdSeq;
	}
	
	int getCmdSeq() {
		return mCmdSeq;
	}

	public List<BodyTemperature> addPktParse(FunDoPkt pkt) {
		return parse(pkt);
	}

    public static List<BodyTemperature> parse(FunDoPkt pkt) {
		List<BodyTemperature> ret = null;
		switch (pkt.getCmd()) {
			case 18:
				byte[] payload = pkt.getPayload();
				switch (pkt.getKey()) {
					case 2: // 查询有效数据返回
						if(payload.length>=4){
							// The header is the year offset from 2000, month, day, then one more
							// byte, and 4-byte records follow. A 4-byte payload gives an empty
							// list, and a partial trailing record is skipped, so 10 bytes yield
							// one record.
							int year = 2000+(payload[0] & 0xff);
							int month = payload[1] & 0xff;
							int day = payload[2] & 0xff;
							byte req = payload[3];
							Calendar refun = Utils.makeCalendarFrom(year, month, day, 0, 0, 0);
							ret = new ArrayList<>();
							for (int i=4; i<=payload.length-4; i+=4){
								int hour = payload[i] & 0xff;
								int min = payload[i+1] & 0xff;
								// The two bytes are joined as text: 36 and 5 give "36.5", which
								// parses to 36.5.
								String str=(payload[i+2] & 0xff)+"."+(payload[i+3] & 0xff);
								double temp=Double.parseDouble(str);
								// One Calendar is reused for every record, but getTime returns a
								// fresh Date, so each entry keeps its own time.
								refun.set(Calendar.HOUR_OF_DAY, hour);
								refun.set(Calendar.MINUTE, min);
								ret.add(new BodyTemperature(refun.getTime(), temp, 0));
							}
						}
						break;
					case 3: // 实时测量返回
						if(payload.length>=2){
							ret = new ArrayList<>();
							// No timestamp arrives with this key, so the phone's current time is
							// used.
							Date refun = new Date();
							String str=(payload[0] & 0xff)+"."+(payload[1] & 0xff);
							double temp=Double.parseDouble(str);
							ret.add(new BodyTemperature(refun, temp, 0));
						}
						break;
					case 4: // 历史同步返回
						if (payload.length >= 13) {
							ret = new ArrayList<>();
							// Each 13-byte record is dated by makeCalendarBySince2000 from its
							// start. It holds three signed 16-bit values at offsets 6, 8 and 10
							// and a byte at 12. A raw 3650 becomes 36.5, and Short.MIN_VALUE
							// becomes null. A 30-byte payload yields two records.
							for (int index = 0; index <= payload.length - 13; index += 13) {
								Calendar refun = Utils.makeCalendarBySince2000(payload, index);
								short A = Endian.Big.toInt16(payload, index + 6);
								short B = Endian.Big.toInt16(payload, index + 8);
								short C = Endian.Big.toInt16(payload, index + 10);
								int D = payload[index + 12] & 0xff;
								Double valueA = A == Short.MIN_VALUE ? null : (double)A / 100;
								Double valueB = B == Short.MIN_VALUE ? null : (double)B / 100;
								Double valueC = C == Short.MIN_VALUE ? null : (double)C / 100;
								ret.add(new BodyTemperature(refun.getTime(), valueA, valueB, valueC, D));
							}
						}
						break;
					case 5: // 后台测量返回
						if (payload.length >= 13) {
							ret = new ArrayList<>();
							// Only the record at offset 0 is read; any further bytes are ignored.
							Calendar refun = Utils.makeCalendarBySince2000(payload);
							short A = Endian.Big.toInt16(payload, 6);
							short B = Endian.Big.toInt16(payload, 8);
							short C = Endian.Big.toInt16(payload, 10);
							int D = payload[12] & 0xff;
							Double valueA = A == Short.MIN_VALUE ? null : (double)A / 100;
							Double valueB = B == Short.MIN_VALUE ? null : (double)B / 100;
							Double valueC = C == Short.MIN_VALUE ? null : (double)C / 100;
							ret.add(new BodyTemperature(refun.getTime(), valueA, valueB, valueC, D));
						}
						break;
				}
				break;
		}
		return ret;
	}

}
