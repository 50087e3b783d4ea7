/*
 * Shows a dialog that announces a new version, with a list of text lines and up to three buttons.
 * onCreate inflates a layout looked up by name through Constant.getResId. layout then binds the
 * views, wires the clicks and, when UPVersion.force is "true", hides the skip and later options. A
 * click either saves the offered version code to preferences or calls one of the hooks okClick,
 * cancelClick and NoLongerRemind, which are empty here so that subclasses supply the action. In
 * forced mode the back key and the update button both leave the dialog open.
 */
package com.lorbetec.kwlibrary.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbetec.kwlibrary.exit.Constant;

import java.util.ArrayList;
import java.util.List;

public class UpdateDialog extends Dialog  implements
		android.view.View.OnClickListener {
    private Context context;
    private List<String> listContent=new ArrayList<String>();
    Button noMoreTips,noUpdate,Update;
    ImageView noMoreMv,noUpdateMv,updateMv;

	/**
	 * The list is kept by reference and handed to the adapter when the dialog is first created, so
	 * it must not be null by then.
	 */
	public UpdateDialog(List<String> list,Context context) {
		super(context, Constant.dialogStyle);
		this.context = context;
		this.listContent= list;
	}

	/**
	 * This constructor leaves listContent as the empty list, so the dialog shows no text lines.
	 */
	protected UpdateDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resources are resolved by name at runtime, so this layout and the ids used in layout
		// must exist under these names in the host package.
		this.setContentView(Constant.getResId("update_tip", "layout"));
		layout(context);
	}



	public void setDismiss() {

	}

	ListView updateList;

	private void layout(Context context) {
		TextView versionName=(TextView) findViewById(Constant.getResId("common_text", "id"));
		// The title is the Chinese for "new version found" followed by UPVersion.versionName.
		versionName.setText("发现新版本"+UPVersion.versionName);
		updateList = (ListView) findViewById(Constant.getResId("update_list","id"));
        noMoreTips = (Button) findViewById(Constant.getResId("no_moretips_btn","id"));
        noUpdate = (Button) findViewById(Constant.getResId("no_update_btn","id"));
        Update = (Button) findViewById(Constant.getResId("update_btn","id"));

        noMoreMv=(ImageView) findViewById(Constant.getResId("img_bztx","id"));
        noUpdateMv=(ImageView) findViewById(Constant.getResId("img_yhzs","id"));
        updateMv=(ImageView) findViewById(Constant.getResId("img_sj","id"));

        noMoreTips.setOnClickListener(this);
        noUpdate.setOnClickListener(this);
        Update.setOnClickListener(this);

		TextAdapter updateAdapter=new TextAdapter(listContent);
		updateList.setAdapter(updateAdapter);
		// Only the exact string "true" forces the update; any other value, including the empty
		// default, keeps all three buttons and their images visible.
		if(UPVersion.force.equals("true")){
		    noMoreTips.setVisibility(View.GONE);
	        noUpdate.setVisibility(View.GONE);
	        noMoreMv.setVisibility(View.GONE);
	        noUpdateMv.setVisibility(View.GONE);
		}
	}
	@Override
	public void dismiss() {
		super.dismiss();
	}

	 private class TextAdapter extends BaseAdapter
	    {
	        private List<String> textList;
	        private LayoutInflater mInflater;

	        public TextAdapter(List<String> list)
	        {
	            textList = list;
	            mInflater = LayoutInflater.from(context);
	        }

	        @Override
	        public int getCount()
	        {
	            return textList.size();
	        }

	        @Override
	        public Object getItem(int position)
	        {
	            return textList.get(position);
	        }

	        @Override
	        public long getItemId(int position)
	        {
	            return position;
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent)
	        {
	            ViewHolder mViewHolder;

	            // A row is inflated only when the list offers none to recycle, and the ViewHolder
	            // kept as its tag spares a findViewById on each reuse.
	            if (convertView == null)
	            {
	                mViewHolder = new ViewHolder();
	                convertView = mInflater.inflate(
	                		Constant.getResId("text_list_item", "layout"), null);

	                mViewHolder.text = (TextView) convertView
	                        .findViewById(Constant.getResId("evalues_text","id"));
	                convertView.setTag(mViewHolder);
	            }
	            else
	            {
	                mViewHolder = (ViewHolder) convertView.getTag();
	            }
	            mViewHolder.text.setText(textList.get(position));

	            return convertView;
	        }

	        class ViewHolder
	        {
	            private TextView text;
	        }

	    }

	 @Override
	        public void onClick(View v) {
	            int id;
	            // The ids come from name lookups at runtime and are not constants, so a chain of
	            // ifs is used where a switch could not be.
	            id=Constant.getResId("no_moretips_btn","id");
	            if(v.getId()==id){
	                // Writes the offered version code under "version" in the "updatecode"
	                // preferences; commit finishes before the dialog is dismissed and
	                // NoLongerRemind runs.
	                SharedPreferences sharedData = Constant.Instance
	                .getSharedPreferences(DataUpdate.UPDATECODE, Context.MODE_PRIVATE);
	                SharedPreferences.Editor editor = sharedData.edit();
	                editor.putInt(DataUpdate.VERSIONCODE, UPVersion.versionCode);
	                editor.commit();
	                dismiss();
	                NoLongerRemind();

	            }
	            else{
	                id=Constant.getResId("no_update_btn","id");
	                if(v.getId()==id){
	                    cancelClick();
	                    dismiss();
	                }
	                else{
	                    id=Constant.getResId("update_btn","id");
	                    if(v.getId()==id){
	                        okClick();
	                        // In forced mode the dialog stays open after okClick and a short toast
	                        // says the update package is downloading.
	                        if(!UPVersion.force.equals("true"))dismiss();
	                        else{
	                            String showText="正在下载更新包...";
	                            Toast.makeText(Constant.currentActivity, showText, Toast.LENGTH_SHORT).show();
	                        }

	                    }
	                }
	            }

	        }

	        @Override
	        public boolean onKeyDown(int keyCode, KeyEvent event) {
	            // Every key is consumed because this returns true; back dismisses only when the
	            // update is not forced.
	            if(keyCode==KeyEvent.KEYCODE_BACK){
	                if(!UPVersion.force.equals("true")){
	                dismiss();
	                }
	            }
	            return true;
	        }


	/**
	 * okClick runs before any dismiss, cancelClick runs before dismiss, and NoLongerRemind runs
	 * after it.
	 */
	public void okClick(){

	}

	public void cancelClick(){

	}

	public void NoLongerRemind(){

	}

}
