package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.LinkTypeEnum;
import com.lorvevel.liblinker.constant.UuidTable;

import java.util.UUID;

/**
 * GATT Link Data Model
 */
public class GattLinkParam extends LinkParam {

    /**
     * Default MTU used by the constructors that take no mtu argument.
     */
    static final int DEFAULT_MTU = 517;

    UUID ServiceUUID;
    UUID TxUUID;
    UUID RxUUID;
    /**
     * Connection priority value used when the caller gives none.
     */
    int ConnPriority = 2;
    /**
     * Only the constructor that takes a scan record sets this; otherwise it is null.
     */
    byte[] ScanRecord;

    /**
     * Uses the Lorvevel service, TX and RX UUIDs and DEFAULT_MTU.
     */
    public GattLinkParam(String linkAddress){
        super(linkAddress, LinkTypeEnum.GATT, DEFAULT_MTU);

        // add Lorvevel UUID to find service
        init(UuidTable.LORVEVEL_GATT_SERVICE_UUID,
                UuidTable.LORVEVEL_GATT_TX_UUID,
                UuidTable.LORVEVEL_GATT_RX_UUID);
    }

    public GattLinkParam(String linkAddress, UUID serviceUUID, UUID txUUID, UUID rxUUID){
        super(linkAddress, LinkTypeEnum.GATT, DEFAULT_MTU);

        // use given UUID to find service
        init(serviceUUID, txUUID, rxUUID);
    }

    /**
     * An mtu below 23 becomes 23 in LinkParam.
     */
    public GattLinkParam(String linkAddress, UUID serviceUUID, UUID txUUID, UUID rxUUID, int mtu){
        super(linkAddress, LinkTypeEnum.GATT, mtu);

        // use given UUID to find service
        init(serviceUUID, txUUID, rxUUID);
    }

    /**
     * Same as the constructor taking mtu, with connPriority replacing the default of 2.
     */
    public GattLinkParam(String linkAddress, UUID serviceUUID, UUID txUUID, UUID rxUUID, int mtu, int connPriority){
        super(linkAddress, LinkTypeEnum.GATT, mtu);
        ConnPriority = connPriority;
        // use given UUID to find service
        init(serviceUUID, txUUID, rxUUID);
    }

    /**
     * Keeps the scan record as given and uses the Lorvevel UUIDs and DEFAULT_MTU.
     */
    public GattLinkParam(String linkAddress, byte[] scanRecord){
        super(linkAddress, LinkTypeEnum.GATT, DEFAULT_MTU);
        ScanRecord = scanRecord;

        // add Lorvevel UUID to find service
        init(UuidTable.LORVEVEL_GATT_SERVICE_UUID,
                UuidTable.LORVEVEL_GATT_TX_UUID,
                UuidTable.LORVEVEL_GATT_RX_UUID);
    }

    void init(UUID serviceUUID, UUID txUUID, UUID rxUUID) {
        ServiceUUID = serviceUUID;
        TxUUID = txUUID;
        RxUUID = rxUUID;
    }

    public UUID getServiceUUID() {
        return ServiceUUID;
    }

    public UUID getTxUUID() {
        return TxUUID;
    }

    public UUID getRxUUID() {
        return RxUUID;
    }

    public int getConnPriority() {
        return ConnPriority;
    }

    public byte[] getScanRecord() {
        return ScanRecord;
    }
}
