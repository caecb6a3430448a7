/*
 * Wraps an AMap TextureMapView inflated from a layout and forwards the fragment's lifecycle calls
 * (resume, pause, destroy, save state, low memory) to it, as the map view requires. onCreateView
 * uses the saved state, or the arguments on first creation, as the bundle for the map view's
 * onCreate. It then fetches the AMap and attaches the load listener. Callers must set that
 * listener before the view is created, and getMap returns null until then.
 */
package com.valbelia.fundo.btnotification.newui2.motion.map;

import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.TextureMapView;
import com.valbelia.fundo.btnotification.R;

public class BaseGDMapFragment extends Fragment {

    private TextureMapView mGDMapView;
    private AMap mAmap;
    /**
     * Passed to AMap only inside initView, so a listener set after onCreateView is not attached.
     */
    private AMap.OnMapLoadedListener mOnMapLoadedListener;

    public void setOnMapLoadedListener(AMap.OnMapLoadedListener OnMapLoadedListener) {
        mOnMapLoadedListener = OnMapLoadedListener;
    }

    /**
     * Instance method that returns a separate new fragment without arguments; the current instance
     * is not touched.
     */
    public BaseGDMapFragment newInstance() {
        BaseGDMapFragment fragment = new BaseGDMapFragment();

        return fragment;
    }

    /**
     * Serializes the options into Parcel bytes under "MAP_OPTIONS"; if writing fails the error is
     * printed and the fragment still gets an arguments bundle, just without that key.
     */
    public static BaseGDMapFragment newInstance(AMapOptions options) {
        BaseGDMapFragment fragment = new BaseGDMapFragment();
        Bundle args = new Bundle();
        try {
            Parcel p = Parcel.obtain();
            options.writeToParcel(p, 0);
            byte[] b = p.marshall();
            args.putByteArray("MAP_OPTIONS", b);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args;
        // On first creation the arguments bundle is used; on recreation the saved state is used,
        // which onSaveInstanceState filled with the map view's own state.
        if (savedInstanceState == null) {
            args = this.getArguments();
        } else {
            args = savedInstanceState;
        }

        View view = inflater.inflate(R.layout.ui3_motion_map_layout, container, false);
        initView(view, args);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mGDMapView != null) {
            mGDMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGDMapView != null) {
            mGDMapView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGDMapView != null) {
            mGDMapView.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mGDMapView != null) {
            mGDMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mGDMapView != null) {
            mGDMapView.onLowMemory();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // May be called before the view has been created
        if (mGDMapView == null) return;
        // GONE hides the texture view while the fragment is not the visible page and also removes
        // it from layout.
        if (isVisibleToUser) {
            mGDMapView.setVisibility(View.VISIBLE);
        } else {
            mGDMapView.setVisibility(View.GONE);
        }
    }

    public AMap getMap() {
        return mAmap;
    }

    private void initView(View rootView, Bundle args) {
        mGDMapView = rootView.findViewById(R.id.gd_map);

        // If the layout has no gd_map view, mAmap stays null and every lifecycle forward is
        // skipped.
        if (mGDMapView != null) {
            mGDMapView.onCreate(args);

            mAmap = mGDMapView.getMap();
            if (mAmap != null) {
                mAmap.setOnMapLoadedListener(mOnMapLoadedListener);
            }
        }

    }

}
