/*
 * Requests the list of available destinations and keeps the first entry whose Type is 5 as the AWS
 * peer in the OTA manager. The command object is a RaceCmdGetAvaDst, stored under TAG so the
 * response handler can mark it. The handler does not look at status. It sets Success and
 * mIsRespSuccess only when a Type 5 entry exists, and it leaves both untouched otherwise.
 */
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libbase.relay.RaceCmdGetAvaDst;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

import java.util.ArrayList;
import java.util.List;

public class FotaStage_20_GetAvaDst  extends FotaStage {

    public FotaStage_20_GetAvaDst(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);


        TAG = "20_GetAvaDst";
        mRaceId = 3328;
        mFotaStageIndex = FotaStageEnum.GetAvaDst;
    }

    /**
     * 实现必要的方法
     * 用来生成race packets
     * 将packet加入 mCmdPacketQueue 队列中
     * 将 key=TAG, value=新生成的RaceCmd放入 mCmdPacketMap 中
     */

    @Override
    public void genRacePackets() {
        RaceCmdGetAvaDst cmd = new RaceCmdGetAvaDst();
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    /**
     * 实现必要的方法
     * 解析resp payload
     * 设定相对应的PacketStatusEnum
     * 找到AWS peer的Dst时, mIsRespSuccess = true;
     */
    @Override
    public void parsePayloadAndCheckCompeted(int raceType, byte[] payload, byte status, int payloadLength) {
        List<Dst> dstList = new ArrayList<>();
        // 从第6个byte开始, 每2个byte为一个Dst (Type, Id)
        for(int i=6;i<payload.length-1;i+=2){
            Dst dst = new Dst();
            dst.Type = payload[i];
            dst.Id = payload[i+1];
            dstList.add(dst);
        }
        Dst awsDst = null;
        for(Dst dst : dstList){
            if(dst.Type == 5){
                awsDst=dst;
                break;
            }

        }
        if(awsDst!=null){
            mOtaMgr.setAwsPeerDst(awsDst);
            mCmdPacketMap.get(TAG).setPacketStatusEnum(PacketStatusEnum.Success);
            this.mIsRespSuccess=true;
        }
    }



}
