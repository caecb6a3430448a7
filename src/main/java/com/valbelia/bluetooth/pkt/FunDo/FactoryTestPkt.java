/*
 * Packet type for command 0x0C, carrying factory test, reset and configuration keys. It defines no
 * response or timeout tables and only overrides adjust, which decides from the key and the first
 * payload byte whether a request needs a reply.
 */
package com.valbelia.bluetooth.pkt.FunDo;

public class FactoryTestPkt extends FunDoPkt {

    // CMD
    public static final int CMD = 0x0C;

    // KEY
    public static final int KEY_SCREEN = 0xC0;
    public static final int KEY_MOTOR = 0xC1;
    public static final int KEY_PEDOMETER = 0xC2;
    public static final int KEY_HEART_RATE = 0xC3;
    public static final int KEY_FLASH = 0xC4;
    public static final int KEY_SHUTDOWN = 0xC5;
    public static final int KEY_UNBOND = 0xC6;
    public static final int KEY_RESET = 0xC7;

    /*
     *  模块测试
      */

    /** GPS */
    public static final int KEY_GPS = 0xC8;
    /** 触摸 */
    public static final int KEY_TOUCH = 0xC9;
    /** 地磁 */
    public static final int KEY_GEOMAGNETIC = 0xCA;

    /** 大气压 */
    public static final int KEY_ATMOSPHERIC_PRESSURE = 0xCB;


    /**
     * The numbering is not sequential: 0xCD is defined here, 0xCC is the factory reset key below,
     * and 0xCF to 0xD1 are not defined.
     */
    public static final int KEY_ENCRYPTION_IC = 0xCD;

    /** 恢复出厂设置(清除用户数据) */
    public static final int KEY_FACTORY_RESET = 0xCC;
    /**修改蓝牙地址*/
    public static final int KEY_CHANGE_MAC = 0xD6;
    /**重写flash码之前对flash/芯片固件进行擦除，再重写*/
    public static final int KEY_REBUILD_FLASH_OR_CHIP_FIRMWARE = 0xD5;
    /**只对flash或者芯片固件进行擦除*/
    public static final int KEY_ERASE_FLASH_OR_CHIP_FIRMWARE = 0xD4;
    /**设置出厂默认语言*/
    public static final int KEY_SET_DEFAULT_LANGUAGE = 0xD3;



    /** 切换到工厂操作完成模式 */
    public static final int KEY_SWITCH_TO_FACTORY_OPERATION_FINISH_MODE = 0xD2;

    /** RENAME BT 更改蓝牙名称 */
    public static final int KEY_RENAME_BT = 0xCE;

    public FactoryTestPkt(byte[] raw) {
        super(raw);
    }

    protected FactoryTestPkt(int cmd, int key, boolean isRequest, boolean isResponse, boolean needResponse, Integer id, byte[] payload, Boolean isRsp, Long waitResponseTimeout) {
        super(cmd, key, isRequest, isResponse, needResponse, id, payload, isRsp, waitResponseTimeout);
    }

    @Override
    protected void adjust(Boolean isRsp) {
        // This acts only on requests built without an explicit isRsp; otherwise nothing changes,
        // and this override never delegates to super.adjust.
        if (isRsp == null && isRequest()) {
            switch (getKey()) {
                case KEY_SCREEN:
                case KEY_MOTOR:
                case KEY_PEDOMETER:
                case KEY_HEART_RATE:
                case KEY_FLASH:
                case KEY_GPS:
                case KEY_TOUCH:
                case KEY_GEOMAGNETIC:
                case KEY_ATMOSPHERIC_PRESSURE:
                case KEY_ENCRYPTION_IC:
                    // 上述各种KEY若payload第一字节为0则不需要回复,否则需要回复
                    byte[] payload = getPayload();
                    // An empty payload leaves needResponse as it was. Example: KEY_MOTOR with
                    // payload {0x00} gets false, and with {0x01} gets true.
                    if (payload.length > 0) {
                        needResponse = payload[0] != 0;
                    }
                    break;
                default:
                    // Every other key, such as shutdown, reset or the rename key, always needs a
                    // reply.
                    needResponse = true;
                    break;
            }
        }
    }

    public static Builder newBuilder() {
        return new Builder().setCmd(CMD);
    }

}
