// Stand-in for AMap's map SDK (com.amap.api.maps.CameraUpdate): a camera move that the map applies.
package com.amap.api.maps;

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
