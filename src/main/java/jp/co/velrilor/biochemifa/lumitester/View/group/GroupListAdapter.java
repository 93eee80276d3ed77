/*
 * Backs a ListView of group entries. Each row shows the author, place, mail address, own state and
 * a formatted invite date, plus optional refuse and accept buttons. Items are kept in an in-memory
 * list filled through addItem, and getView binds the item at the requested position. Button
 * presses are passed with the row position to the GroupActionListener, if one is set.
 */
package jp.co.velrilor.biochemifa.lumitester.View.group;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

public class GroupListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    /**
     * clear, removeAt and addItem only change this list. None of them calls notifyDataSetChanged,
     * so the caller decides when the ListView refreshes.
     */
    private ArrayList<GroupItem> items;     // リストに表示するアイテム
    private GroupActionListener listener;


    public interface GroupActionListener {
        void onRefuse(int position);    // 拒否
        void onAccept(int position);    // 承諾
    }

    // 初期化
    public GroupListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<GroupItem>();

    }

    public void clear() {
        items.clear();
    }

    public void removeAt(int index) {
        // Later items shift down by one, so positions captured by rows already bound point at the
        // old order until the rows are rebuilt.
        items.remove(index);
    }

    public void addItem(String author, String place, String mailAddress, String ownState, String inviteDate, Drawable refuseIcon, Drawable acceptIcon, int flag) {
        GroupItem item = new GroupItem(author, place, mailAddress, ownState, inviteDate, refuseIcon, acceptIcon, flag);
        this.items.add(item);
    }

    public void setListener(GroupActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's flag, not its position, so items with the same flag share an
        // id.
        return this.items.get(position).getFlag();
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        // A new row is inflated on every call, and the passed-in view is not reused, so every
        // field, tag and listener below starts from the layout's defaults.
        View view = inflater.inflate(R.layout.list_group_setting, parent, false);

        // グループ主
        TextView textViewGroupAuthor = (TextView) view.findViewById(R.id.textViewGroupAuthor);
        textViewGroupAuthor.setText(items.get(position).getAuthor());

        // 設置場所
        TextView textViewPlace = (TextView) view.findViewById(R.id.textViewPlace);
        textViewPlace.setText(items.get(position).getPlace());

        // メールアドレス
        TextView textViewMailAddress = (TextView) view.findViewById(R.id.textViewMailAddress);
        textViewMailAddress.setText(items.get(position).getMailAddress());

        // 自ユーザー状態
        TextView textViewOwnState = (TextView) view.findViewById(R.id.textViewOwnState);
        textViewOwnState.setText(items.get(position).getOwnState());

        // 招待日時
        TextView textViewInviteDate = (TextView) view.findViewById(R.id.textViewInviteDate);

        String remDate = "";

        // An empty invite date is shown as blank. Otherwise DateUtils parses the stored string and
        // formats it again for display.
        if(!"".equals(items.get(position).getInviteDate())) {

            // 表示用に整形
            remDate = DateUtils.formatDate(DateUtils.parseDate(items.get(position).getInviteDate()));
        }
        textViewInviteDate.setText(remDate);

        // 拒否ボタン
        ImageButton buttonRefuse = (ImageButton) view.findViewById(R.id.imageButtonRefuse);

        // 承諾ボタン
        ImageButton buttonAccept = (ImageButton) view.findViewById(R.id.imageButtonAccept);

        // リスナー
        if( items.get(position).getRefuseIcon() != null) {
            buttonRefuse.setImageDrawable(items.get(position).getRefuseIcon());
            buttonRefuse.setTag(position);
            // The handler uses the captured final position and checks listener at click time, so
            // setListener may be called after rows are bound.
            buttonRefuse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(listener != null) {
                        listener.onRefuse(position);
                    }
                }
            });
            buttonRefuse.setVisibility(View.VISIBLE);
        } else {
            buttonRefuse.setVisibility(View.INVISIBLE);
        }

        // Same rule as the refuse button: no icon means the button stays INVISIBLE and has no
        // listener.
        if( items.get(position).getAcceptIcon() != null) {
            buttonAccept.setImageDrawable(items.get(position).getAcceptIcon());
            buttonAccept.setTag(position);
            buttonAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(listener != null) {
                        listener.onAccept(position);
                    }
                }
            });
            buttonAccept.setVisibility(View.VISIBLE);
        } else {
            buttonAccept.setVisibility(View.INVISIBLE);
        }
        return view;
    }

}
