/*
 * Supplies notification rows to an AdapterView such as a ListView. addNotificationsList appends
 * beans to an internal list, and getCount and getItem read that list. getView inflates or recycles
 * a row, fills its text from the bean's spannable message, and shows a red marker for positions
 * below the stored new-notification count. The ViewHolder kept as the row's tag spares a recycled
 * row from repeating findViewById. Nothing here calls notifyDataSetChanged after an append, so the
 * caller has to.
 */
package com.cyvotor.android.notifications.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.cyvotor.android.api.model.NotificationBean;
import com.cyvotor.android.helper.DateHelper;
import com.cyvotor.android.helper.MyPreferences;
import com.cyvotor.android.library.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationAdapter extends BaseAdapter {

    private Context context;
    private List<NotificationBean> notificationList;


    public NotificationAdapter(Context context) {
        this.context = context;
        notificationList = new ArrayList<NotificationBean>();
    }

    @Override
    public int getCount() {

        if (notificationList != null) {
            return notificationList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {

        return notificationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it names a slot rather than a notification, and it
        // shifts when rows before it change.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        final NotificationBean notificationBean = notificationList.get(position);
        Integer.parseInt(MyPreferences.Companion.getNewNotificationCount());
        if (convertView == null) {

           final LayoutInflater layoutInflater = LayoutInflater.from(context);

            convertView = layoutInflater.inflate(R.layout.notification_row, parent, false);
            viewHolder = new ViewHolder();


            viewHolder.title = (TextView) convertView.findViewById(R.id.txt_notification);
            viewHolder.redCircle = (ImageView) convertView.findViewById(R.id.redCircle);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Reset on every bind, because a recycled row may still show the marker from the position
        // it held before. INVISIBLE keeps the marker's space in the layout, unlike GONE.
        viewHolder.redCircle.setVisibility(View.INVISIBLE);
            SpannableStringBuilder message = notificationBean.getSpanableMessage();

        SpannableStringBuilder spannable = new SpannableStringBuilder("");

            // the first rows up to the stored count are the unseen notifications
            if (position <  MyPreferences.Companion.getNewNotifications()) {
                viewHolder.redCircle.setVisibility(View.VISIBLE);
            }

        spannable.append(message);

            viewHolder.title.setText(spannable);



        return convertView;
    }

    public static String dateToString(Date date, String pattern) {

        return DateHelper.Companion.getPrettyTime(date);

    }

    private void setAvatarImage(String url, ImageView avatarImageView) {
        if (url != null) {
            AQuery aq;
            aq = new AQuery(avatarImageView);
            aq.image(new BitmapAjaxCallback());
        }
    }

    public void addNotificationsList(List<NotificationBean> notificationListget) {

        // Appends after the existing rows without clearing them, so adding the same page twice
        // shows its notifications twice. A null argument makes addAll throw NullPointerException.
        notificationList.addAll(notificationListget);
    }

    private class ViewHolder {
        public TextView title;
        public ImageView redCircle;
    }
}
