/*
 * Backs a ListView of editable measurer rows, each with an icon button, a name field, a clear
 * button and a trash button. The adapter keeps two lists of Reminder. allMeasurers holds every
 * entry, and visibleMeasurers is the same list without its first element, so visible index p
 * matches index p + 1 in allMeasurers. Entries with kind 1 are hidden: getCount counts only kind 0
 * entries, and getView maps each row position to the visible entry behind it. Name edits are
 * written into the shared Reminder objects, and icon and trash taps are reported as ListView item
 * clicks with two different ids.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurer;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;

public class MeasurerListAdapter extends BaseAdapter {

	/**
	 * Starts with empty lists, so getCount is 0 until setMeasurers or addMeasurer is called.
	 */
	public MeasurerListAdapter(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bitmaps = new ArrayList<Bitmap>();
		allMeasurers = new ArrayList<>();
		visibleMeasurers = new ArrayList<>();
		this.context = context;
	}
	
	private Context context;
	private ArrayList<Reminder> allMeasurers;
	private ArrayList<Reminder> visibleMeasurers;
	private LayoutInflater inflater = null;
	private int counter = 0;
	/**
	 * Index in visibleMeasurers of the entry for the row getView is building. It is recomputed on
	 * every getView call, so it only holds for the most recent row.
	 */
	private int selectedPosition = 0;

	/**
	 * setText(null) fires the text watcher when it is attached, that is while the field has focus.
	 * The watcher then also sets the entry's title to empty and hides the clear button.
	 */
	private void setupClearButton(ImageButton button, EditText editText) {
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editText.setText(null);
			}
		});
	}

	private void setButtonVisible(ImageButton button, boolean visible) {
		// INVISIBLE rather than GONE keeps the button's space in the row layout.
		button.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
	}

	public ArrayList<Reminder> getAllMeasurers() {
		// ArrayList.clone is shallow: the caller can add or remove entries without touching the
		// adapter, but the Reminder objects are shared with it.
		return (ArrayList<Reminder>) allMeasurers.clone();
	}
	
	/**
	 * Takes a visible index. The matching entry in allMeasurers sits one slot later because the
	 * first element is not in the visible list.
	 */
	public void removeMeasurer(int position){
		visibleMeasurers.remove(position);
		allMeasurers.remove(position + 1);
	}
	
	/**
	 * Sets the icon of the same entry in both lists using the p to p + 1 offset.
	 */
	public void setMeasurerIcon(int position, String iconFile){
		visibleMeasurers.get(position).setIconFile(iconFile);
		allMeasurers.get(position + 1).setIconFile(iconFile);
	}

	/**
	 * The list must hold at least one element, since the first one is removed from the visible
	 * copy and remove(0) throws on an empty list. Both copies are shallow, so a Reminder changed
	 * through one list is changed in the other.
	 */
	public void setMeasurers(ArrayList<Reminder> measurers){
		allMeasurers = (ArrayList<Reminder>) measurers.clone();
		visibleMeasurers = (ArrayList<Reminder>) measurers.clone();
		visibleMeasurers.remove(0); // the first entry is not listed
	}

	/**
	 * Appending to both lists keeps the offset of one between them. For example, with 3 entries in
	 * allMeasurers and 2 visible, the new entry lands at index 3 and at visible index 2.
	 */
	public void addMeasurer(Reminder measurer){
		allMeasurers.add(measurer);
		visibleMeasurers.add(measurer);
	}
	
	public ArrayList<Reminder> getVisibleMeasurers(){
		return (ArrayList<Reminder>) visibleMeasurers.clone();
	}

	/**
	 * Kind 1 hides the row: getCount stops counting it, and getView and the watcher skip it, while
	 * the entry stays in both lists.
	 */
	public void markMeasurer(int position){
		visibleMeasurers.get(position).setKind((byte)1);
		allMeasurers.get(position + 1).setKind((byte)1);
	}

	@Override
	public int getCount() {
		// Only kind 0 entries count, so after one of three visible entries is marked, the count is
		// 2.
		int count = 0;
		for(int i = 0; i < visibleMeasurers.size(); i++){
			if (visibleMeasurers.get(i).getKind() == 0) count++;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Uses the position directly as a visible index, without the skipping of hidden entries
		// that getView does.
		return visibleMeasurers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ArrayList<Bitmap> bitmaps;

	/**
	 * Holds the row's child views so the listeners below can reach them. A new holder and a new
	 * row are built on every call, and convertView is not reused.
	 */
	class ViewHolder {
		ImageButton iconButton;
		ImageButton trashButton;
		EditText nameField;
		ImageButton clearButton;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		View listItem = inflater.inflate(R.layout.list_set_measurer, parent,
				false);

		holder.iconButton = (ImageButton) listItem.findViewById(R.id.imageButtonIcon_secret);
		holder.trashButton = (ImageButton) listItem.findViewById(R.id.imageButtonTrash);
		holder.nameField = (EditText) listItem.findViewById(R.id.editTextMeasurerName);
		// Caps the name at 18 characters; longer typed or pasted text is cut.
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(
				18) };
		holder.nameField.setFilters(filters);
		holder.clearButton = (ImageButton) listItem.findViewById(R.id.imageButtonClearMeasurerName);
		
		setupClearButton(holder.clearButton, holder.nameField);

		// index in visibleMeasurers of the entry shown at this position (hidden entries are skipped)
		selectedPosition = 0;
		// For example, with visible kinds 0, 1, 0 and position 1, the hidden entry is stepped over
		// and selectedPosition ends at 2.
		int i = 0;
		for (Reminder measurer : visibleMeasurers){
			if (measurer.getKind() == 0){
				if(i == position) break;
				else i++;
			}
			selectedPosition++;
		}

		final TextWatcher watcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Repeats the skip-hidden mapping to find this row's entry and stores the new text
				// as its title. The loop keeps running after the match but changes no other entry.
				int index = 0;
				for(int i = 0; i < visibleMeasurers.size(); i++){
					if (visibleMeasurers.get(i).getKind() == 1) continue;
					if(index == position) visibleMeasurers.get(i).setTitle(s.toString());
					index++;
				}

				// The clear button follows the field's content: it is shown when the field has
				// text and hidden when it is empty, but only when the hash codes of the field text
				// and the changed text match.
				if ((holder.nameField.getText().hashCode() == s.hashCode())) {
					if (!TextUtils.isEmpty(holder.nameField.getText())) {
						setButtonVisible(holder.clearButton, true);
					} else {
						setButtonVisible(holder.clearButton, false);
					}
				} 
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		holder.nameField
		.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The watcher is attached only while the field has focus. setText below runs
				// before any focus, so it does not write back into the Reminder. Losing focus both
				// detaches the watcher and hides the clear button.
				if (hasFocus) {

					if (((EditText) v).getText().length() != 0) {
						holder.clearButton.setVisibility(View.VISIBLE);
					}
					holder.nameField
					.addTextChangedListener(watcher);
				} else {
					holder.nameField
					.removeTextChangedListener(watcher);
					holder.clearButton.setVisibility(View.INVISIBLE);
				}

			}
		});

		// 画像の読み込み処理
		IconResources ir = new IconResources(listItem.getContext());

		// iconviewにseqからIconResourcesを使用して画像を設定する
		holder.iconButton.setImageBitmap(ir.loadBitmap(visibleMeasurers.get(selectedPosition).getIconFile()));

		// 測定者名を取得してセット
		holder.nameField.setText(visibleMeasurers.get(selectedPosition).getTitle());

		// 測定者アイコンを設定
		if (visibleMeasurers.get(selectedPosition).getIconFile().equals("")) {
			holder.iconButton
			.setImageResource(R.drawable.ic_not_selected_measurer);
		}

		// Icon and trash taps both report as item clicks at this position. The listener tells them
		// apart by the two different id values passed as the third argument.
		holder.iconButton
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				((ListView)parent).performItemClick(view, position, 2131231120L);
			}
		});

		holder.trashButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				((ListView)parent).performItemClick(view, position, 2131231162L);
			}
		});
		return listItem;
	}
}
