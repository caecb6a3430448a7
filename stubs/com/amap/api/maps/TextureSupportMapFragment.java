// Stand-in for AMap's map SDK (com.amap.api.maps.TextureSupportMapFragment): a fragment that shows
// a TextureMapView stand-in.
package com.amap.api.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class TextureSupportMapFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each call builds a new view and forwards no lifecycle calls to it, unlike AMap's
        // fragment.
        return new TextureMapView(inflater.getContext());
    }
}
