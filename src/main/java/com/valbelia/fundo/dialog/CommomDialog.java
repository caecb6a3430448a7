/*
 * A plain Dialog whose layout, title, message and button labels are set through chained setters
 * before it is shown, with the result reported through OnCloseListener. onCreate inflates layoutId
 * and copies each non-empty text into the view found for it. Clicks on tv_ok and tv_cancel are
 * routed through this class's onClick.
 */
package com.valbelia.fundo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jinyichen.healthday.R;

public class CommomDialog extends Dialog implements View.OnClickListener{

	private Context mContext;
	private OnCloseListener listener;
	private String title;
	private String content;
	private String positiveName;
	private String negativeName;
	private TextView contentTxt;
	private TextView titleTxt;
	private TextView submitTxt;
	private TextView cancelTxt;
	/**
	 * Layout resource used in onCreate. It has no default and must be set before the dialog is
	 * first shown.
	 */
	private int layoutId;

	public int getLayoutId() {
		return layoutId;
	}

	/**
	 * The setters return this so calls can be chained. Text setters only take effect when called
	 * before onCreate, because initView copies the values once.
	 */
	public CommomDialog setLayoutId(int layoutId) {
		this.layoutId = layoutId;
		return this;
	}

	public CommomDialog(Context context) {
		super(context);
		mContext = context;
	}

	public CommomDialog(Context context, int themeResId, String content ) {
		super(context, themeResId);
		mContext = context;
		this.content = content;
	}

	public CommomDialog(Context context, int themeResId, String content, OnCloseListener listener) {
		super(context, themeResId);
		mContext = context;
		this.content = content;
		this.listener = listener;
	}

	public OnCloseListener getListener() {
		return listener;
	}

	public CommomDialog setListener(OnCloseListener listener) {
		this.listener = listener;
		return this;
	}
	protected CommomDialog(Context context, boolean
			cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
	}


	public CommomDialog setTitle(String title){
		this.title = title;
		return this;
	}
	public CommomDialog setPositiveButton(String name){
		this.positiveName = name;
		return this;
	}
	public String getContent() {
		return content;
	}

	public CommomDialog setContent(String content ) {
		this.content = content;
		return this;
	}

	public CommomDialog setNegativeButton(String name){
		this.negativeName = name;
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		setCanceledOnTouchOutside(false);
		initView();	
	}
	
	
	private void initView(){
		contentTxt =  (TextView)findViewById(R.id.tv_message);
		titleTxt = (TextView)findViewById(butterknife.R.id.title);
		submitTxt = (TextView)findViewById(R.id.tv_ok);
		submitTxt.setOnClickListener(this);
		cancelTxt = (TextView)findViewById(R.id.tv_cancel);
		cancelTxt.setOnClickListener(this);
		// Empty values leave the layout's own text in place, and views missing from the layout are
		// skipped.
		if(!TextUtils.isEmpty(content) && contentTxt !=null){
			contentTxt.setText(content);
		}
		if(!TextUtils.isEmpty(positiveName) && submitTxt !=null){
			submitTxt.setText(positiveName);
		}
		if(!TextUtils.isEmpty(negativeName) && cancelTxt !=null){
			cancelTxt.setText(negativeName);
		}
		if(!TextUtils.isEmpty(title) && titleTxt !=null){
			titleTxt.setText(title);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Confirm does not dismiss the dialog; closing it is left to the listener.
		case R.id.tv_ok:
			if(listener != null){
				listener.onClick(this, true);
			}
			break;
			case R.id.tv_cancel:
				if(listener != null){
					listener.onClick(this, false);
				}
				// Cancel dismisses after notifying the listener, and also when no listener is set.
				this.dismiss();
			break;
		default:
			break;
		}
	}

	public interface OnCloseListener{
		void onClick(Dialog dialog, boolean confirm);
	}
}
