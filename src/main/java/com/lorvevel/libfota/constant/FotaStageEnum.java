/*
 * Since listeners get ordinals, adding or moving a constant changes the numbers they receive for
 * every later stage. FotaStage starts each stage at Unknown, the last constant.
 */
package com.lorvevel.libfota.constant;

/**
 * The stage an event comes from; listeners get its ordinal.
 */
public enum FotaStageEnum {
    None,
    Start,
    Cancel,
    GetModelName,
    GetAgentClientVersion,
    GetLeLinkStatus,
    SetLeConnectionParam,
    TwsGetBattery,
    WriteState,
    CheckIntegrity,
    /* single device */
    InquiryFota,
    QueryState,
    StartTranscation,
    GetPartitionEraseStatusStorage,
    ComparePartitionV2Storage,
    DiffFlashPartitionEraseStorage,
    WriteFlash,
    Commit,
    /* two devices */
    CheckAgentChannel,
    GetAvaDst,
    TwsActiveFotaPreparation,
    TwsQueryPartition,
    TwsQueryState,
    TwsStartTranscation,
    TwsWriteState,
    TwsGetPartitionEraseStatusStorage,
    TwsComparePartitionV2Storage,
    TwsDiffFlashPartitionEraseStorage,
    RoleSwitch,
    TwsCommit,
    Unknown,
}
