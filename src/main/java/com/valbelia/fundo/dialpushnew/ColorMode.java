/*
 * Lists the pixel color formats a dial image can be encoded in, each paired with a text name and a
 * numeric code from 0 to 22. The type converts a String or Integer into a constant and writes a
 * constant's code into a byte buffer.
 */
package com.valbelia.fundo.dialpushnew;

import com.valbelia.bluetooth.utils.Endian;

import java.security.InvalidParameterException;

public enum ColorMode{
	BW("BW", 0),
	GRAY2("GRAY2", 1),
	GRAY4("GRAY4", 2),
	RGB111("RGB111", 3),
	RGB222("RGB222", 4),
	RGB233("RGB233", 5),
	BGR233("BGR233", 6),
	RGB323("RGB323", 7),
	BGR323("BGR323", 8),
	RGB332("RGB332", 9),
	BGR332("BGR332", 10),
	RGB444("RGB444", 11),
	RGB555("RGB555", 12),
	BGR555("BGR555", 13),
	RGB565("RGB565", 14),
	BGR565("BGR565", 15),
	RGB_GRAY8666("GRAY8666", 16),
	RGBA("RGBA", 17),
	ARGB("ARGB", 18),
	BGR222("BGR222", 19),
	BGRX2222("BGRX2222", 20),
	RGBX2222("RGBX2222", 21),
	RGBX4444("RGBX4444", 22),

	;
	private final int value;
	private final String name;
	ColorMode(String name, int value){
		this.value = value;
		this.name = name;
	}

    /**
     * Strings are upper-cased and compared with the stored name, not the constant name:
     * forObject("rgb565") gives RGB565, while "RGB_GRAY8666" throws because that constant's name
     * is GRAY8666. Integers match the code, so 14 gives RGB565. Null and every other type throw
     * InvalidParameterException.
     */
    public static ColorMode forObject(Object val) {
        if (val instanceof String) {
            for (ColorMode item : ColorMode.class.getEnumConstants()) {
                if (item.name.equals(val.toString().toUpperCase())) {
                    return item;
                }
            }
            throw new InvalidParameterException("unknown ColorMode: " + val);
        }
        if (val instanceof Integer) {
            for (ColorMode item : ColorMode.class.getEnumConstants()) {
                if (item.value == (Integer) val) {
                    return item;
                }
            }
            throw new InvalidParameterException("unknown ColorMode: " + val);
        }
        throw new InvalidParameterException("unknown ColorMode: " + val);
    }

	/**
	 * Writes the code as one unsigned byte at offset; every code here fits in a byte.
	 */
	public void putTo(byte[] bytes, int offset){
		Endian.Little.putUint8(bytes, offset, value);
	}

	public void putTo(byte[] bytes){
		putTo(bytes, 0);
	}

	public byte[] toBytes(){
		// The buffer is two bytes long but only the first is written, so the second stays zero;
		// RGB565 yields {14, 0}.
		byte[] bytes = new byte[2];
		putTo(bytes);
		return bytes;
	}

	public int getValue(){
		return value;
	}

	public String getName() {
		return name;
	}
}
