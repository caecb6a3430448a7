/*
 * Turns the partitions that differ on the connected earbud into flash page-program commands and
 * tracks their acknowledgements. genRacePackets picks the right or left earbud's partition map and
 * cuts each differing partition into 256-byte pages. It drops pages that are all 0xFF and queues
 * one command per remaining page, also storing it in mCmdPacketMap under the hex string of its
 * address. parsePayloadAndCheckCompeted reads the page addresses a response reports as done, finds
 * each command through that map and marks it Success while counting progress. isCompleted holds
 * only when every mapped command is Success, so genRacePackets must run before any response
 * arrives.
 */
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.model.StoragePageData;
import com.lorvevel.libfota.stage.FotaStage;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.libutils.CRC8;
import com.lorvevel.libutils.ContentChecker;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

public class FotaStage_25_TwsWriteFlash extends FotaStage {
    private static final int INT_256 = 256;

    /**
     * Queue size right after genRacePackets; it is the total shown in the progress text.
     */
    private int mInitialQueuedSize = 0; // 用來判斷當前的 progess
    /**
     * Pages acknowledged as Success so far; it is the count shown in the progress text and is
     * reset by each genRacePackets.
     */
    private int mResonseCounter = 0;        // 用來記錄已回應的筆數

    private byte mPageCount = 1;

    /**
     * Static and reset by each new instance; grows by a fixed 16 for every partition in the chosen
     * map, whether that partition differs or not.
     */
    public static int gTotalProgramCmdCount;
    /**
     * Static and reset by each new instance; counts the page-program commands actually queued, one
     * per page that is not all 0xFF.
     */
    public static int gRealProgramCmdCount;

    public FotaStage_25_TwsWriteFlash(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "25_TwsWriteFlash";
        mRaceId = 0x0402;
        mFotaStageIndex = FotaStageEnum.TwsGetPartitionEraseStatusStorage;
        mTxSchedulePriority = TxSchedulePriority.Low;

        gTotalProgramCmdCount = 0;
        gRealProgramCmdCount = 0;
    }

    @Override
    public void genRacePackets() {

        HashMap<String, PARTITION_DATA> partitionsMap;
        // 判斷裝置是否為右耳
        if (mOtaMgr.checkAgentIsRight()) {
            partitionsMap = gTwsRightDeviceDiffPartitions;

        } else {
            partitionsMap = gTwsLeftDeviceDiffPartitions;
        }
        for (PARTITION_DATA partitionData : partitionsMap.values()) {

            // 累加共需傳送得封包總數
            gTotalProgramCmdCount += 16;
            // 判斷分割區有無差異
            if (!partitionData.mIsDiff) {
                continue;
            }

            // The partition covers startAddress up to startAddress + mDataLen, and mData must hold
            // at least mDataLen bytes, since each page copy reads from it at the matching offset.
            int startAddress = Converter.bytesToInt32(partitionData.mAddr);
            int endAddress = startAddress + partitionData.mDataLen;
            byte[] subBinData = partitionData.mData;
            int subBinOffset = 0;

            while (startAddress < endAddress) {
                LinkedList<StoragePageData> dataList = new LinkedList<>();
                byte[] rawData = new byte[INT_256 + 5];
                Arrays.fill(rawData, (byte) 0x00);
                int nextStartAddress = startAddress + INT_256;

                // Full pages copy 256 bytes and the tail copies only what is left. For example, a
                // 600-byte partition at 0x1000 gives 256-byte pages at 0x1000 and 0x1100 and an
                // 88-byte page at 0x1200, whose other 168 bytes keep the 0xFF fill.
                int copySize = (nextStartAddress <= endAddress) ? INT_256 : endAddress - startAddress;
                byte[] data = new byte[INT_256];
                Arrays.fill(data, (byte) 0xFF);

                // 從該 partition 中拿出指定大小的 data
                System.arraycopy(subBinData, subBinOffset, data, 0, copySize);

                // 當前資料內容非為全 DUMMY BYTE 時，才需 program 該筆資料
                if (!ContentChecker.isAllDummyHexFF(data)) {
                    // 產生出 CRC8
                    CRC8 crc8 = new CRC8((byte) 0);
                    // The CRC8, seeded with 0, covers the whole 256-byte page including any 0xFF
                    // padding, and is the byte StoragePageData carries with the address.
                    crc8.update(data);

                    // 填入 CRC8 的 1 byte
                    rawData[0] = (byte) crc8.getValue();

                    // 填入 address 的 4 bytes
                    byte[] addrData = Converter.intToByteArray(startAddress);
                    System.arraycopy(addrData, 0, rawData, 1, 4);

                    // 填入 PageData 的 256 bytes
                    System.arraycopy(data, 0, rawData, 5, INT_256);

                    dataList.add(new StoragePageData(rawData[0], addrData, data));
                }

                // Offset and address advance together by 256 even for skipped pages, so every
                // later page keeps its true flash address.
                subBinOffset += INT_256;
                startAddress = nextStartAddress;

                // 一次打多少 page data
                StoragePageData[] datas = dataList.toArray(new StoragePageData[dataList.size()]);

                // 當 page data 為空的時後，不需發送
                if (datas.length == 0) {
                    // dataList is rebuilt for each page, so it holds one page or none, and an
                    // all-0xFF page yields no command.
                    continue;
                }
                RaceCmdStoragePageProgram cmd = new RaceCmdStoragePageProgram(
                        mOtaMgr.getFotaStorageType(),
                        (byte) datas.length,
                        datas);
                mCmdPacketQueue.offer(cmd);
                // The key is the same hex form the response handler builds from each reported
                // address, which is how an acknowledgement finds its command.
                mCmdPacketMap.put(Converter.byte2HexStr(datas[0].StorageAddress), cmd);

                // 累加實際需傳送的封包總數
                gRealProgramCmdCount++;
            }
        }

        // Recorded after the loop so progress reads as acknowledged pages over total queued
        // commands.
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] RawRacePayload, byte respStatus, int respLen) {
        gLogger.d(TAG, "resp status: " + respStatus);

        if (respStatus == 0x00) {
            // 一個回應封包最多有 N 個位址，只在這一個 Stage 有複數筆回應，此回應狀態需特別處裡
            if (RawRacePayload == null || RawRacePayload.length < 7 + 1 + 1) {
                gLogger.e(TAG, "Error: payload too short");
                mStatusCode = 16;
                return;
            }
            // The completed-page count sits at index 8 and the reported 4-byte addresses start at
            // index 9.
            byte completedPageCount = RawRacePayload[8];
            if(completedPageCount==0)
            {
                gLogger.e(TAG,"Error: completedPageCount == 0");
            }
            // At least one address slot is required, so a count of 0 still needs 4 address bytes
            // and still reads one address.
            int addrBytesLen = 4 * Math.max(completedPageCount, 1);
            if (RawRacePayload.length < 7 + 1 + 1 + addrBytesLen) {
                gLogger.e(TAG, "Error: payload too short for completedPageCount = " + completedPageCount);
                mStatusCode = 16;
                return;
            }
            byte[] allCompletedPageAddrs = new byte[addrBytesLen];
            System.arraycopy(RawRacePayload, 7 + 1 + 1, allCompletedPageAddrs, 0, addrBytesLen);

            // 解析回應內容
            for (int i = 0; i <= completedPageCount; i++) {
                // For a count N above 0, the loop handles addresses 0 through N-1 and the check at
                // its end stops it before index N; for a count of 0 it handles only the first
                // address.
                byte[] respPageAddress = new byte[4];
                System.arraycopy(allCompletedPageAddrs, i * 4, respPageAddress, 0, 4);
                gLogger.d(TAG,"respAddr = "+Converter.byte2HexStr(respPageAddress));
                // An address not in the map stops the loop and sets status 16, leaving any later
                // addresses in this response unmarked.
                RacePacket cmd = mCmdPacketMap.get(Converter.byte2HexStr(respPageAddress));
                // 找出回應要對應到的命令
                if (cmd == null) {
                    // 此回應未有對應的封包
                    gLogger.e(TAG, "cmd is null!");
                    mStatusCode = 16;
                    break;
                } else {
                    // 找到對應的封包，更新狀態
                    if (respStatus == 0x00) {
                        // With a count of 0, the matched command is set back to NotSend and the
                        // stage gets status 16 instead of counting progress.
                        if(completedPageCount>0) {
                            gLogger.d(TAG, "cmd.setIsRespStatusSuccess()");
                            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
                            mResonseCounter++;
                        }
                        else{
                            gLogger.d(TAG, "cmd status = "+ Converter.byte2HexStr(respStatus));
                            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
                            mStatusCode = 16;
                            break;
                        }
                        // Progress compares acknowledged pages with the initial queue size, e.g.
                        // "Programming: 3 / 10" after three acknowledgements out of ten queued
                        // commands.
                        gLorvevelFotaListenerMgr.notifyAppListenerStatus(String.format("Programming: %d / %d", mResonseCounter, mInitialQueuedSize));
                        gLogger.d(TAG, String.format("Programming: %d / %d", mResonseCounter, mInitialQueuedSize));
                        gLogger.d(TAG,String.format("Current queue size: %d", mCmdPacketQueue.size()));
                    } else {
                        // 將 status 存回 CMD 物件
                        gLogger.d(TAG, "cmd status = "+ Converter.byte2HexStr(respStatus));
                        cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
                        mStatusCode = 16;
                        break;
                    }
                    if(i==completedPageCount-1) break;
                }
            }
        }
    }

    /**
     * Stops at the first command that is not Success and logs its address; an empty map, as when
     * no page needed programming, counts as completed.
     */
    @Override
    public boolean isCompleted() {
        for(RacePacket p:mCmdPacketMap.values()){
            if(p.getPacketStatusEnum()!= PacketStatusEnum.Success)
            {
                gLogger.d(TAG,"addr is not resp yet: "+Converter.byte2HexStr(p.getAddr()));
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one page-program packet whose payload is storage type, page count, then 261 bytes per
     * page from each StoragePageData's raw form, so one page gives a 263-byte payload.
     */
    class RaceCmdStoragePageProgram extends RacePacket {
        private byte mStoageType;
        private byte mPageCount;
        private StoragePageData[] mStoragePageData;

        /**
         * pageData must hold at least one entry and at least pageCount entries, since the first
         * entry's address becomes the packet address; the race id comes from the enclosing stage.
         */
        public RaceCmdStoragePageProgram(byte storageType, byte pageCount, StoragePageData[] pageData) {
            super((byte) 90, FotaStage_25_TwsWriteFlash.this.mRaceId);
            mStoageType = storageType;
            mPageCount = pageCount;
            mStoragePageData = pageData;

            // 每頁 261 bytes (CRC8 + address + page data)，前面加上 storage type 與 page count
            int payLoadLen = 1 + 1 + 261 * mPageCount;
            byte[] rawData = new byte[payLoadLen];
            rawData[0] = mStoageType;
            rawData[1] = mPageCount;

            for (int i = 0; i < mPageCount; i++) {
                System.arraycopy(
                        mStoragePageData[i].toRaw(), 0,
                        rawData, i * 261 + 2,
                        261);
            }

            setPayload(rawData);
            // This is the address isCompleted logs for a command still waiting for its
            // acknowledgement.
            setAddr(mStoragePageData[0].StorageAddress);
        }
    }
}
