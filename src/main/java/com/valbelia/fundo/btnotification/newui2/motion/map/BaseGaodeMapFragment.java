/*
 * Subclass of AMap's texture-backed support map fragment adding no behavior.
 */
package com.valbelia.fundo.btnotification.newui2.motion.map;

import com.amap.api.maps.TextureSupportMapFragment;

public class BaseGaodeMapFragment extends TextureSupportMapFragment {

}
