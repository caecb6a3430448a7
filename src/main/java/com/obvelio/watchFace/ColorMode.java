/*
 * Lists the pixel formats a watch face can use, each with a display name and the numeric code
 * written into byte payloads. from() resolves either form back to a constant, and putTo/toBytes
 * pass the code to Endian.Little.putUint8.
 */
package com.obvelio.watchFace;

import com.valbelia.bluetooth.utils.Endian;

public enum ColorMode {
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
    /**
     * Its display name "GRAY8666" differs from the constant name, so from("RGB_GRAY8666") throws
     * while from("gray8666") matches.
     */
    RGB_GRAY8666("GRAY8666", 16),
    RGBA("RGBA", 17),
    ARGB("ARGB", 18),
    BGR222("BGR222", 19),
    BGRX2222("BGRX2222", 20),
    RGBX2222("RGBX2222", 21),
    RGBX4444("RGBX4444", 22),
    PNG("PNG", 23),
    ;

    private final int value;
    /**
     * Separate from Enum.name(); getName() returns this display string.
     */
    private final String name;

    ColorMode(String name, int value){
        this.value = value;
        this.name = name;
    }

    public static ColorMode from(Object object){
        if(object instanceof String){
            for(ColorMode cm : Null.requireNonNull(ColorMode.class.getEnumConstants())){
                // Input is upper-cased before comparing, so lookup by name ignores case; every
                // stored name is upper case.
                if(cm.name.equals(object.toString().toUpperCase())){
                    return cm;
                }
            }
            throw new IllegalArgumentException("Unknown ColorMode name: " + object);
        }else if(object instanceof Integer){
            for(ColorMode cm : Null.requireNonNull(ColorMode.class.getEnumConstants())){
                if(cm.value == (Integer) object){
                    return cm;
                }
            }
            throw new IllegalArgumentException("Unknown ColorMode value: " + object);
        }else{
            throw new IllegalArgumentException("Unknown ColorMode object: " + object);
        }
    }

    public void putTo(byte[] payload, int offset){
        Endian.Little.putUint8(payload, offset, value);
    }

    public void putTo(byte[] payload){
        putTo(payload, 0);
    }

    public byte[] toBytes(){
        // Two bytes are allocated and the code is written starting at index 0.
        byte[] payload = new byte[2];
        putTo(payload);
        return payload;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
