/*
 * Adapts a list of SampleRecord entries into ListView rows, showing each record's reagent name as
 * the message and a "new" badge unless its point count is exactly 1. The adapter keeps its own
 * reference to the list, and getCount, getView and getNotice all read that field. setNotices swaps
 * the field without touching the list ArrayAdapter was built with, so a caller must follow it with
 * notifyDataSetChanged. Rows are recycled, and their child views are cached in a ViewHolder stored
 * as the row's tag.
 */
package jp.co.velrilor.biochemifa.lumitester.View.notice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.SampleRecord;

/**
 * Noticeリストアダプタ
 */
public class NoticeAdapter extends ArrayAdapter<SampleRecord> {

        /**
         * Holder for the row being bound; it is reassigned on every getView call and is only
         * meaningful inside that call.
         */
        private ViewHolder viewHolder;
        private int layoutResource;
        private List<SampleRecord> notices;
        private LayoutInflater inflater;

        /**
         * コンストラクタ
         * @param context アクティビティ
         * @param resource レイアウト
         * @param notices Notice一覧
         */
        public NoticeAdapter(Context context, int resource, List<SampleRecord> notices){
            super(context, resource, notices);
            this.layoutResource = resource;
            this.notices = notices;
            inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount(){
            // Counts the field list rather than ArrayAdapter's own list, so after setNotices the
            // row count follows the new list.
            return notices.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            // A null convertView means no recycled row is available, so a new row is inflated and
            // its views are looked up once and cached in the tag; a recycled row reuses its cached
            // holder.
            if (convertView == null){
                convertView = inflater.inflate(layoutResource,null);
                viewHolder = new ViewHolder();
                viewHolder.newBadge = (TextView)convertView.findViewById(R.id.textViewNew);
                viewHolder.messageView = (TextView)convertView.findViewById(R.id.textViewOneNotice);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // A point count of 1 hides the badge; any other value, such as 0 or 2, shows it.
            if(notices.get(position).getPointCount() == 1){
                viewHolder.newBadge.setVisibility(View.GONE);
            }else{
                viewHolder.newBadge.setVisibility(View.VISIBLE);
            }

            viewHolder.messageView.setText(notices.get(position).getReagentName());

            return convertView;
        }

        /**
         * 表示するViewを制御する内部クラス
         */
        private class ViewHolder {
            /** 新規バッジ */
            TextView newBadge;
            /** Noticeメッセージ */
            TextView messageView;
        }
    /**
     * Noticeを取得する
     * @param position 位置
     * @return Noticeデータ
     */
    public SampleRecord getNotice(int position) {
        return notices.get(position);
    }

    /**
     * Notice一覧を設定する
     * @param notices Notice一覧
     */
    public void setNotices(List<SampleRecord> notices) {
        this.notices = notices;
    }

    /**
     * 指定位置のNoticeを設定する
     * @param notice Noticeデータ
     * @param position 位置
     */
    public void setNoticeAt(SampleRecord notice, int position) {
        // Replaces the element in place in the current list; List.set throws if position is
        // outside 0 to size minus 1.
        this.notices.set(position,notice);
    }



}
