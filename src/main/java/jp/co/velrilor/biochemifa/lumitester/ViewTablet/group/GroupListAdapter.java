/*
 * Backs a ListView of group entries kept in an in-memory list of GroupMenuItem. Callers fill it
 * through addItem, clearItems and removeItem, none of which notify the list view, so the caller
 * must call notifyDataSetChanged afterwards. getView builds each row from the item's texts and
 * formats its invite date. It shows a refuse button and an accept button only when the item has
 * the matching icon. Button presses go to the ActionListener with the row position, not the item
 * id.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.group;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

public class GroupListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;

    private ArrayList<GroupMenuItem> items;

	private ActionListener actionListener;

	public GroupListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<GroupMenuItem>();
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Removes by list position through ArrayList.remove(int), which shifts later items down by
     * one; a position outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public void removeItem (int newsID) {
        items.remove(newsID);
    }

    public void addItem(String user
                        ,String mail
                        ,String category
                        ,String attach
                        ,String date
                        ,Drawable invisible
                        ,Drawable visible
                        ,int id) {
        items.add(new GroupMenuItem(user, mail, category, attach, date, invisible, visible, id));
    }

	/**
	 * Can be set after rows are shown, because the click handlers read this field when pressed,
	 * not when bound.
	 */
	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	@Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the stored id, so this value and the position passed to ActionListener can differ.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so no listener or
        // visibility state carries over between rows.
        View view = inflater.inflate(R.layout.list_group_setting, parent, false);


        TextView textName = (TextView)view.findViewById(R.id.textViewGroupAuthor);
        textName.setText(items.get(position).getAuthor());
        TextView textInfo = (TextView)view.findViewById(R.id.textViewPlace);
        textInfo.setText(items.get(position).getPlace());
        textInfo = (TextView)view.findViewById(R.id.textViewMailAddress);
        textInfo.setText(items.get(position).getMailAddress());
        textInfo = (TextView)view.findViewById(R.id.textViewOwnState);
        textInfo.setText(items.get(position).getOwnState());
        String timeStr = "";
        // This compares contents, so an empty date built at runtime does not go to
        // DateUtils.parseDate.
        if (!"".equals(items.get(position).getInviteDate())) {
            // The stored string is parsed, turned into epoch milliseconds and back into a Date,
            // then formatted for display.
            long storedMillis = DateUtils.toMillis(DateUtils.parseDate(items.get(position).getInviteDate()));
            Date date = DateUtils.toDate(storedMillis);
            timeStr = DateUtils.formatDate(date);
        }
        textInfo = (TextView)view.findViewById(R.id.textViewInviteDate);
        textInfo.setText(timeStr);

        final ImageButton invisibleButton = (ImageButton) view.findViewById(R.id.imageButtonRefuse);
		final ImageButton visibleButton = (ImageButton) view.findViewById(R.id.imageButtonAccept);

		if (items.get(position).getRefuseIcon() != null) {
            invisibleButton.setImageDrawable(items.get(position).getRefuseIcon());
			// The tag records the row position; the click handler itself uses the captured final
			// position.
			invisibleButton.setTag(position);
            invisibleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					if (actionListener != null) {
						actionListener.onRefuse(position);
					}
                }
            });
			invisibleButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the row keeps the same
            // spacing whether or not the icon is present.
            invisibleButton.setVisibility(View.INVISIBLE);
        }
        if (items.get(position).getAcceptIcon() != null) {
            visibleButton.setImageDrawable(items.get(position).getAcceptIcon());
			visibleButton.setTag(position);
            visibleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					if (actionListener != null) {
						actionListener.onAccept(position);
					}
                }
            });
			visibleButton.setVisibility(View.VISIBLE);
        } else {
            visibleButton.setVisibility(View.INVISIBLE);
        }

        return view;
    }
	/**
	 * Indexes are list positions at bind time; after removeItem shifts items, a row drawn before
	 * the next refresh still reports its old position.
	 */
	public interface ActionListener {
		void onRefuse(int index);
		void onAccept(int index);
	}
}
