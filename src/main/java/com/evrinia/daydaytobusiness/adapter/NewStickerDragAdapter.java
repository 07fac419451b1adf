/*
 * Binds an editable list of contact entries, each row holding a check button, a text field, a type
 * icon and a drag handle. Each position gets one row, inflated on first use, kept in viewMap and
 * returned on every later call, so convertView is ignored. Text typed into a row is written into
 * that item's placeholdertext and passed to the text-change listener only once isEdit is true,
 * which a touch release on any field or setStatus(true) sets. A check click goes to the choose
 * listener, and each item's type picks a normal or selected icon through two parallel switch
 * tables.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.StickerContent;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.UILRequestManager;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class NewStickerDragAdapter extends android.widget.BaseAdapter {
	/**
	 * Gate for writing text back into items. It starts false and changes only through setStatus or
	 * a touch release, so after the first release all later text changes are written back,
	 * including those from getView's own setText.
	 */
	private boolean isEdit;
	private ArrayList<StickerContent.Contacts> contacts; 
	private Activity mActivity;
	
	/**
	 * Maps a position to the single row view inflated for it; entries are never removed, so a
	 * position keeps its view even after setData.
	 */
	private HashMap<Integer, View> viewMap = new HashMap<Integer, View>();
	
	private OnItemChooseListener mOnItemChooseListener;
	private OnTextChangeListener mOnTextChangeListener;
	
	public NewStickerDragAdapter(Activity mActivity,ArrayList<StickerContent.Contacts> contacts) {
		this.mActivity = mActivity;
		this.contacts = contacts;
	}
	
	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * watcher keeps the TextWatcher currently attached to et_content, so the next bind can detach
	 * it before adding a fresh one bound to the current position.
	 */
	class ViewHolder{
		Button btn_check;
		EditText et_content;
		ImageView img_icon;
		ImageView img_drag;
		View bottom_line;
		TextWatcher watcher;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		View view = viewMap.get(position);
		
		if (view == null) {
			holder = new ViewHolder();
			view = mActivity.getLayoutInflater().inflate(R.layout.item_drag_new_sticker, null);
			holder.btn_check = (Button) view.findViewById(R.id.btn_check);
			holder.et_content = (EditText) view.findViewById(R.id.et_content);
			holder.img_icon = (ImageView) view.findViewById(R.id.img_icon);
			holder.img_drag=(ImageView)view.findViewById(R.id.img_drag);
			holder.bottom_line = view.findViewById(R.id.bottom_line);
			view.setTag(holder);
			
			// Any Enter key event, down or up, hides the soft keyboard when the input method is
			// active, and is consumed by returning true so the field itself does not receive it.
			holder.et_content.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
						if (imm.isActive()) {
							imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
						}
						return true;
					}
					return false;
				}
			});
			viewMap.put(position, view);
		} else {
			holder = (ViewHolder)view.getTag(); 
		}
		
		// Without this removal each getView call would stack another watcher on the same field,
		// and one edit would update the item and notify the listener once per stacked watcher.
		if (holder.watcher != null) {
			holder.et_content.removeTextChangedListener(holder.watcher);
		}
		holder.watcher = new TextWatcher() {
		  @Override
		  public void onTextChanged(CharSequence s, int start, int before, int count) {
		   
		  }
		  @Override
		  public void beforeTextChanged(CharSequence s, int start, int count,
		    int after) {
		   
		  }
		  @Override
		  public void afterTextChanged(Editable s) {
		   // position is the final parameter of the getView call that created this watcher, so
		   // edits go to that index in whatever list contacts holds at the time.
		   StickerContent.Contacts item = (StickerContent.Contacts) getItem(position);
		     if (isEdit) {
			    	if (s == null) {
			    		item.placeholdertext="";
			    	} else {
			    		item.placeholdertext = s.toString();
			    	}
			    	if (mOnTextChangeListener != null) {
						mOnTextChangeListener.textChange(position, s.toString());
					}
			    }
		  }
		 };
		holder.et_content.addTextChangedListener(holder.watcher);
		// Returning false leaves the touch to the EditText for focus and cursor handling; only the
		// release is used, to turn on isEdit.
		holder.et_content.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					isEdit = true;
				}
				return false;
			}
		});
		
		holder.btn_check.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing happens without a choose listener; otherwise an unchecked item's icon
				// URL is first passed to the image loader with a null listener, then the click is
				// forwarded with the pressed button as the view.
				if (mOnItemChooseListener != null) {
					StickerContent.Contacts contact = contacts.get(position);
					if (!contact.isCheck) {
						UILRequestManager.mImageLoader.loadImage(contact.icon, null);
					}
					mOnItemChooseListener.onClick(position,v);
				}
			}
		});
		
		StickerContent.Contacts mContants = contacts.get(position);
		
		//当没有图标的时候，隐藏
		if(mContants.type.contains("word")){
			holder.img_icon.setVisibility(View.GONE);
		}else{
			holder.img_icon.setVisibility(View.VISIBLE);
		}
		
		// A checked row gets the selected icon, the down checkbox background and a fully opaque
		// bottom line; an unchecked row gets the normal icon, the plain checkbox and a line at
		// half opacity.
		if (mContants.isCheck) {
			holder.img_icon.setImageResource(getSelectIconId(mContants.type));
			holder.btn_check.setBackgroundResource(R.drawable.ic_checkbox_down);
			holder.bottom_line.setAlpha(1f);
		} else {
			holder.img_icon.setImageResource(getNormalIconId(mContants.type));
			holder.btn_check.setBackgroundResource(R.drawable.ic_checkbox_nomal);
			holder.bottom_line.setAlpha(0.5f);
		}
		holder.et_content.setHint(mContants.placeholder);
		// This setText runs after the watcher is attached, so it triggers afterTextChanged; while
		// isEdit is false the item is left as it is, and when true the same text is written back
		// and reported to the listener.
		if (StringUtil.isNotEmpty(mContants.placeholdertext)) {
			holder.et_content.setText(mContants.placeholdertext);
		} else {
			holder.et_content.setText("");
		}
		// Same view that was found in or added to viewMap above.
		return viewMap.get(position);
	}
	
	public void setStatus(boolean isEdit){
		this.isEdit = isEdit;
	}
	
	/**
	 * Case-sensitive exact match on type; for example "qq" misses the "QQ" case and, like any
	 * unknown type, falls back to the generic contact icon.
	 */
	private int getNormalIconId(String type){
		switch (type) {
		case "wechat":
			return R.drawable.ic_drag_weichat_nomal;
		case "QQ":
			return R.drawable.ic_drag_qq_nomal;
		case "line":
			return R.drawable.ic_drag_line_nomal;
		case "instagram":
			return R.drawable.ic_drag_instagram_nomal;
		case "email":
			return R.drawable.ic_drag_mail_nomal;
		case "weibo":
			return R.drawable.ic_drag_weibo_nomal;
		case "facebook":
			return R.drawable.ic_drag_facebook_nomal;
		case "weidian":
			return R.drawable.ic_drag_weidian_nomal;
		case "taobao":
			return R.drawable.ic_drag_taobao_nomal;
		case "mobile":
			return R.drawable.ic_drag_shouji_nomal;
		default:
			break;
		}
		return R.drawable.ic_drag_lianxiren_nomal;
	}
	/**
	 * Selected-state counterpart of getNormalIconId with the same keys and fallback, so a new type
	 * needs a case in both switches.
	 */
	private int getSelectIconId(String type){
		switch (type) {
		case "wechat":
			return R.drawable.ic_drag_weichat_select;
		case "QQ":
			return R.drawable.ic_drag_qq_select;
		case "line":
			return R.drawable.ic_drag_line_select;
		case "instagram":
			return R.drawable.ic_drag_instagram_select;
		case "email":
			return R.drawable.ic_drag_mail_select;
		case "weibo":
			return R.drawable.ic_drag_weibo_select;
		case "facebook":
			return R.drawable.ic_drag_facebook_select;
		case "weidian":
			return R.drawable.ic_drag_weidian_select;
		case "taobao":
			return R.drawable.ic_drag_taobao_select;
		case "mobile":
			return R.drawable.ic_drag_shouji_select;
		default:
			break;
		}
		return R.drawable.ic_drag_lianxiren_select;
	}
	
	public interface OnItemChooseListener {
		void onClick(int position, View view);
	}
	
	public void setOnItemChooseListener(OnItemChooseListener mOnItemChooseListener) {
		this.mOnItemChooseListener = mOnItemChooseListener;
	}
	
	public interface OnTextChangeListener {
		void textChange(int position, String string);
	}
	
	public void setOnOnTextChangeListener(OnTextChangeListener mOnTextChangeListener) {
		this.mOnTextChangeListener = mOnTextChangeListener;
	}
	
	/**
	 * Replaces only the list reference; rows already cached in viewMap are rebound from the new
	 * list, by position, on their next getView.
	 */
	public void setData(ArrayList<StickerContent.Contacts> contacts){
		this.contacts = contacts;
	}
}
