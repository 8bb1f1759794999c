/*
 * Wraps the search_bar layout: an edit field that sends its text to an ISearch when the keyboard
 * action is pressed, plus a cancel button and helpers that show or hide the soft keyboard. The
 * field's text is cleared before onSearch is called.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyrarex.kaka.ISearch;
import com.cyrarex.kaka.R;

public class SearchBar extends FrameLayout {
	private EditText mSearchEdit;
	private InputMethodManager mImm;

	private ImageButton mSearchCancel;
	private ISearch mSearch;
	
	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SearchBar(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context){
		// Kept so requestInput and disapearInput can show and hide the keyboard for the edit
		// field.
		mImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		View container = LayoutInflater.from(getContext()).inflate(R.layout.search_bar, this);
		mSearchEdit = (EditText) container.findViewById(R.id.text_search_edit);
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts almost every IME action, including NONE and UNSPECIFIED, so any enter or
				// action key starts a search.
				if(actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_NONE
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED ){
					if(mSearch != null){
						String keyWord = v.getText().toString();
						// An empty query only puts focus back on the field and returns false, so
						// the event is not consumed.
						if(keyWord == null || keyWord.length() == 0){
							mSearchEdit.requestFocus();
						} else{
							if(mSearch != null){
								// The text is already held in keyWord, so clearing the field first
								// does not change what onSearch receives.
								v.setText("");
								mSearch.onSearch(keyWord);
								return true;
							}
						}
					}
				}
				// Also reached when no ISearch is set; the action is then left to the default
				// handling.
				return false;
			}
		});
		mSearchCancel = (ImageButton) container.findViewById(R.id.text_search_cancel);
	}
	
	public void setCancelButtonOnClick(OnClickListener searchClick){
		mSearchCancel.setOnClickListener(searchClick);
	}
 public void setOnSearch(ISearch search){
	 mSearch = search;
 }
 public String getSearchKey() {
	return  mSearchEdit.getText().toString();
 }
 public void requestSearchFocus() {
	 mSearchEdit.requestFocus();
 }
 /**
  * SHOW_IMPLICIT asks for the keyboard without forcing it; the field should have focus for this to
  * take effect.
  */
 public void requestInput() {
	 mImm.showSoftInput(mSearchEdit, InputMethodManager.SHOW_IMPLICIT);
 }
 public void disapearInput() {
	 mImm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
 }
}
