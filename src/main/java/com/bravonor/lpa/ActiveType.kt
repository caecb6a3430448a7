package com.bravonor.lpa

//所有远程激活的类型
enum class ActiveType {ACTIVATION_CODE, CHINA_UNICOM, CHINA_MOBILE, CHINA_TELECOM, GOTELL}
