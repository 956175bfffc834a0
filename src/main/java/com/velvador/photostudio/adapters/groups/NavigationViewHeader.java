/*
 * Inflates the side-menu header into a NavigationView and fills it according to whether UserToken
 * reports a stored token: a signed-in user sees a name and a circular avatar, and anyone else sees
 * only the guest text. The constructor builds the inner view holder and then calls updateHeader
 * once; each later call reads the token and profile again and redraws. Clicks on any of the three
 * header views go through the holder, which drops clicks that UtilsCommon flags and forwards the
 * rest to the public clickListener field.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.navigation.NavigationView;
import com.velvador.photostudio.client.Profile;
import com.velvador.photostudio.client.UserToken;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.glide.CircleTransform;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class NavigationViewHeader {
    public final Context context;
    public final RequestManager glideManager;
    public final HeaderViewHolder holder;

    /**
     * Read at click time rather than captured, so it may be assigned or replaced after
     * construction; while null, clicks are dropped.
     */
    public View.OnClickListener clickListener;

    public NavigationViewHeader(RequestManager glideManager, NavigationView navigationView) {
        // inflateHeaderView attaches the new header to the navigation view and returns it, and the
        // holder then looks up its child views inside it.
        View head = navigationView.inflateHeaderView(R.layout.side_item_header);
        this.context = navigationView.getContext();
        this.glideManager = glideManager;
        this.holder = new HeaderViewHolder(head);
        // Must come after context and holder are assigned, since updateHeader reads both.
        updateHeader();
    }

    /**
     * An inner, non-static class so onClick can reach the outer clickListener field.
     */
    public class HeaderViewHolder implements View.OnClickListener {
        public View headerContent;
        public TextView guestText;
        public TextView userNameText;
        public ImageView avatarImage;

        public HeaderViewHolder(View rootView) {
            this.headerContent = rootView.findViewById(R.id.side_header_content);
            this.guestText = (TextView) rootView.findViewById(android.R.id.button1);
            this.userNameText = (TextView) rootView.findViewById(android.R.id.button2);;
            this.avatarImage = (ImageView) rootView.findViewById(android.R.id.icon);

            // click listener
            guestText.setOnClickListener(this);
            userNameText.setOnClickListener(this);
            avatarImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks that UtilsCommon.shouldIgnoreClick flags stop here and never reach the
            // listener.
            if (UtilsCommon.shouldIgnoreClick(v)) {
                return;
            }

            // Copied to a local so the null check and the call use the same reference even if the
            // field is reassigned in between.
            final View.OnClickListener listener = clickListener;
            if (listener != null) {
                listener.onClick(v);
            }
        }
    }

    public void updateHeader() {
        Settings.get(context);
        // The content container is always made visible; only its children switch between the guest
        // and the signed-in state.
        holder.headerContent.setVisibility(View.VISIBLE);
        if (UserToken.hasToken(context)) {
            holder.guestText.setVisibility(View.GONE);
            holder.userNameText.setVisibility(View.VISIBLE);
            holder.avatarImage.setVisibility(View.VISIBLE);

            CharSequence userName = Profile.getUserName(context);
            // TextUtils.isEmpty is true for both null and "", so a missing name shows the "my
            // profile" string instead, e.g. a name of "" displays that resource text.
            holder.userNameText.setText(TextUtils.isEmpty(userName) ?
                    context.getText(R.string.mixes_my_profile) : userName);

            String avatar = Profile.getProfilePicture(context);
            // Loads the avatar as a bitmap cropped to a circle by CircleTransform; the default
            // userpic shows while loading, and DiskCacheStrategy.ALL caches both the source data
            // and the transformed result.
            glideManager.asBitmap()
                    .load(Utils.parseUriOrNull(avatar))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.userpic_default)
                    .into(holder.avatarImage);
        } else {
            // Guest state: only the guest text stays visible, with the name and avatar views
            // removed from layout.
            holder.guestText.setVisibility(View.VISIBLE);
            holder.userNameText.setVisibility(View.GONE);
            holder.avatarImage.setVisibility(View.GONE);
        }
    }
}
