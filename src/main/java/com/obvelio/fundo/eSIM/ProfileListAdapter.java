/*
 * Shows a list of eSIM profiles in a RecyclerView, one row per ProfileInfo, inflated from the
 * esim_profile_item layout. Each row shows the ICCID, profile name, nickname and provider name.
 * The delete button and the switch on each row send taps back to a ProfileListener, along with the
 * row's index. The adapter is the click listener for every row.
 */
package com.obvelio.fundo.eSIM;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jinyichen.healthday.R;
import com.bravonor.lpa.model.ProfileInfo;
import com.pelrinor.weloopbtsmartdevice.util.StringUtils;

import java.util.List;

public class ProfileListAdapter extends RecyclerView.Adapter<ProfileListAdapter.ProfileViewHolder> implements View.OnClickListener {
    /**
     * Holds the caller's own list, which getItemCount and onBindViewHolder read on each call.
     */
    private List<ProfileInfo> profileList;
    private ProfileListener profileListener;

    public ProfileListAdapter(List<ProfileInfo> profileList, ProfileListener profileListener) {
        this.profileList = profileList;
        this.profileListener = profileListener;
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.esim_profile_item, parent, false);
        return new ProfileViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return profileList.size();
    }

    @Override
    public void onBindViewHolder(ProfileViewHolder holder, int position) {
        ProfileInfo profile = profileList.get(position);

        holder.tvIccid.setText(profile.getIccid());
        holder.tvName.setText(profile.getProfileName());
        // Setting "" for an empty nickname clears text that a recycled row may still show from an
        // earlier profile.
        if (StringUtils.isEmpty(profile.getNickname())) {
            holder.tvNickname.setText("");
        } else {
            holder.tvNickname.setText(profile.getNickname());
        }
        holder.tvProviderName.setText(profile.getProviderName());

        // Each view stores its row index as a tag, so the shared onClick can tell which row was
        // tapped. The tag is read back as an Integer.
        holder.btnDelete.setTag(position);
        holder.switchProfile.setTag(position);

        holder.btnDelete.setOnClickListener(this);
        holder.switchProfile.setOnClickListener(this);

        // The switch is on only when the state equals 1. Setting it on every bind also resets
        // recycled rows.
        holder.switchProfile.setChecked(profile.getState() == 1);
    }

    @Override
    public void onClick(View v) {
        // Taps are routed by view id, and ids other than the two handled here are ignored.
        int key = v.getId();

        if (key == R.id.btnDelete) {
            profileListener.onClickDeleteButton((Integer) v.getTag());
        } else if (key == R.id.switchProfile) {
            profileListener.onClickSwitchProfile((Integer) v.getTag());
        }
    }

    /**
     * Looks up each child view once per inflated row, so binding does not repeat findViewById.
     */
    class ProfileViewHolder extends RecyclerView.ViewHolder {
        TextView tvIccid;
        TextView tvNickname;
        TextView tvProviderName;
        TextView tvName;

        ImageView btnDelete;
        Switch switchProfile;

        private ProfileViewHolder(View itemView) {
            super(itemView);

            tvIccid = itemView.findViewById(R.id.tvIccid);
            tvNickname = itemView.findViewById(R.id.tvNickname);
            tvProviderName = itemView.findViewById(R.id.tvProviderName);
            tvName = itemView.findViewById(R.id.tvName);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            switchProfile = itemView.findViewById(R.id.switchProfile);
        }
    }

    /**
     * Both callbacks receive the position that was stored as the view's tag when the row was
     * bound.
     */
    interface ProfileListener {
        void onClickDeleteButton(int position);
        void onClickSwitchProfile(int position);
    }

}
