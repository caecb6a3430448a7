// Stand-in for Google Maps (Play services) (com.google.android.gms.maps.CameraUpdate): a camera
// move that the map applies.
package com.google.android.gms.maps;

import standin.map.MapCanvas;

public final class CameraUpdate {
    interface Move {
        void apply(MapCanvas view);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
