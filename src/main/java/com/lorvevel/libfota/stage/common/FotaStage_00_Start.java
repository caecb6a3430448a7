/*
 * Starts a FOTA session: the request carries the execute stage and a packet-server flag, and it
 * sets the shared FOTA-started flag on RacePacket before any reply arrives. On the reply, the
 * firmware image sizes, rounded up to 4 KB pages, are checked against the agent and partner
 * partition lengths less one 4 KB page, with the sides swapped when the agent is not the right
 * side. An oversized image or a non-zero status flags an error and clears the started flag; only a
 * zero status with fitting sizes marks the packet successful.
 */
package com.lorvevel.libfota.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

import java.io.InputStream;

public class FotaStage_00_Start extends FotaStage {
    private boolean mIsTws = false;

    public FotaStage_00_Start(LorvevelRaceOtaMgr otaMgr, boolean isTws) {
        super(otaMgr);
        TAG = "00_Start";
        mRaceId = 7176;
        mIsTws = isTws;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.Start;
    }

    @Override
    public void genRacePackets() {
        int executeStage = 0;
        if(mIsTws) {
            executeStage = 3;
        }
        else {
            executeStage = 1;
        }

        // The flag byte is 0 in long packet mode and 1 otherwise.
        int isPktServer = (mOtaMgr.isLongPacketMode() == true) ? 0 : 1;

        //execute stage + is packet server
        RacePacket pkt = new RacePacket((byte) 90,
                7176, // race id
                new byte[]{(byte) executeStage, (byte)isPktServer});

        // The flag is set while generating, so it is already on before the reply; each failure
        // path in the response handler turns it off again.
        RacePacket.setIsFotaStarted(true);
        mCmdPacketQueue.offer(pkt);
        mCmdPacketMap.put(TAG, pkt);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int payloadLength) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket pkt = mCmdPacketMap.get(TAG);

        InputStream fotaInputStream = mOtaMgr.getFotaInputStream();
        InputStream fotaInputStreamAgent = mOtaMgr.getFotaInputStreamAgent();
        InputStream fotaInputStreamPartner = mOtaMgr.getmFotaInputStream_Partner();
        int fotaAgentPartitionLen, fotaPartnerPartitionLen;

        // Partition lengths are mapped to right and left. When the agent is right, the agent
        // length goes with the right image; otherwise the two swap.
        if(mOtaMgr.checkAgentIsRight()){
            // One 4 KB page is reserved, so a 0x80000 partition allows images up to 0x7F000.
            fotaAgentPartitionLen = mOtaMgr.getFotaAgentPartitionLength() - 0x1000; // fota page size 4k
            fotaPartnerPartitionLen = mOtaMgr.getFotaPartnerPartitionLength() - 0x1000; // fota page size 4k
        }
        else{ // checkAgentIsRight == false
            fotaPartnerPartitionLen = mOtaMgr.getFotaAgentPartitionLength() - 0x1000;
            fotaAgentPartitionLen = mOtaMgr.getFotaPartnerPartitionLength() - 0x1000;
        }

        try {
            int rightBinFileSize, leftBinFileSize;

            // A single combined stream supplies the same size for both sides.
            if(fotaInputStream != null){
                rightBinFileSize = fotaInputStream.available();
                leftBinFileSize = fotaInputStream.available();
            }
            else{
                if(mOtaMgr.checkAgentIsRight()){
                    rightBinFileSize = fotaInputStreamAgent.available();
                    leftBinFileSize = fotaInputStreamPartner.available();
                }
                else{ // checkAgentIsRight == false
                    rightBinFileSize = fotaInputStreamPartner.available();
                    leftBinFileSize = fotaInputStreamAgent.available();
                }
            }


            // Example: 0x1801 bytes gives 0x1801 / 0x1000 = 1, so the size becomes 2 * 0x1000 =
            // 0x2000. Exact multiples stay as they are.
            if(rightBinFileSize % 0x1000 != 0){ // round up to a whole 4k fota page
                int mod = rightBinFileSize / 0x1000;
                rightBinFileSize = (mod + 1) * 0x1000;
            }
            if(leftBinFileSize % 0x1000 != 0){ // round up to a whole 4k fota page
                int mod = leftBinFileSize / 0x1000;
                leftBinFileSize = (mod + 1) * 0x1000;
            }

            // A partition length of zero or less, from a reported length of 0x1000 or under, skips
            // the check for that side.
            if( fotaAgentPartitionLen > 0 && rightBinFileSize > fotaAgentPartitionLen){

                gLogger.e(TAG, "Right Bin File Size is too large");
                mIsErrorOccurred = true;
                mErrorCode = FotaErrorEnum.FOTA_BIN_FILE_SIZE_TOO_LARGE;
                RacePacket.setIsFotaStarted(false);
                return;
            }

            if(fotaPartnerPartitionLen > 0 && leftBinFileSize > fotaPartnerPartitionLen){

                gLogger.e(TAG, "Left Bin File Size is too large");
                mIsErrorOccurred = true;
                mErrorCode = FotaErrorEnum.FOTA_BIN_FILE_SIZE_TOO_LARGE;
                RacePacket.setIsFotaStarted(false);
                return;
            }

        } catch (Exception e) {
            // A failure while reading sizes is only logged; the status check below still runs and
            // can mark the packet successful.
            gLogger.d(TAG, e.getMessage());
        }

        if (status == 0) {
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            // Unlike the other stages, a non-zero status flags an error instead of leaving the
            // packet NotSend.
            mIsErrorOccurred = true;
            RacePacket.setIsFotaStarted(false);
        }
    }
}
