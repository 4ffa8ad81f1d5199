/*
 * Shows a list of notices, each row giving a notice's title and date from the list passed to the
 * constructor. Rows are recycled through a tag-held view holder whose text colours are set once
 * when a row is first inflated.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnefen.dct.R;
import com.belnefen.utils.Notice;

import java.util.ArrayList;

public final class NoticeListAdapter extends BaseAdapter {
  /**
   * Static, so all instances share one list and constructing another adapter replaces it for every
   * instance; the list is stored by reference, not copied.
   */
  private static ArrayList<Notice> items;
  private final LayoutInflater inflater;
  private Context context = null;

  public NoticeListAdapter(final Context context, final ArrayList<Notice> results) {
    items = results;
    this.context = context;
    inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public final int getCount() {
    return items.size();
  }

  @Override
  public final Object getItem(final int position) {
    return items.get(position);
  }

  @Override
  public final long getItemId(final int position) {
    // The position doubles as the row id.
    return position;
  }

  @Override
  public final View getView(final int position, final View convertView, final ViewGroup parent) {
    View rv = convertView;
    NoticeViewHolder holder = null;
    // The colours are applied only at inflation, because recycled rows already carry them.
    if (convertView == null) {
      rv = inflater.inflate(R.layout.notice_list_item, null);
      holder = new NoticeViewHolder();
      holder.titleView = (TextView) rv.findViewById(R.id.title);
      holder.dateView = (TextView) rv.findViewById(R.id.date);
      holder.titleView.setTextColor(context.getResources().getColor(R.color.rs_list_main_text));
      holder.dateView.setTextColor(context.getResources().getColor(R.color.rs_list_sub_text));
      rv.setTag(holder);
    } else {
      holder = (NoticeViewHolder) rv.getTag();
    }
    holder.titleView.setText(items.get(position).title);
    holder.dateView.setText(items.get(position).date);
    return rv;
  }

  public final static class NoticeViewHolder {
    public TextView titleView;
    public TextView dateView;
  }
}
