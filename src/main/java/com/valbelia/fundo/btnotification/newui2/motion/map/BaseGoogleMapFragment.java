/*
 * Subclass of Google Maps' SupportMapFragment that adds no behavior of its own.
 */
package com.valbelia.fundo.btnotification.newui2.motion.map;

import com.google.android.gms.maps.SupportMapFragment;

public class BaseGoogleMapFragment extends SupportMapFragment {
}
