/*
 * Activity that lets the user browse folders under /sdcard, type a file name and return the full
 * path. init fills a FileAdapter from getFiles("/sdcard"); tapping a row calls refreshList, which
 * moves mCurrentFolder into that folder and reloads the list, while the Back button and the back
 * key go up one level, or cancel at the root. OK joins mCurrentFolder with the typed name and
 * returns it under FILE_NAME. mCurrentFolder is the state that navigation and the result share.
 */
package com.baidu.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class FilePicker extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	public static final String TAG = "FilePicker";
	public static final String SDCARD = "/sdcard";
	/**
	 * FILE_NAME serves both as the incoming initial name shown in the text field and as the
	 * outgoing full path in the result.
	 */
	public static String FILE_NAME = "file_name";
	public static String PICK_TYPE = "pick_type";
	
	public static final int TYPE_FILE=0;
	public static final int TYPE_FOLDER=1;

	/**
	 * These hide Activity's own RESULT_OK, so a caller must compare the result code with
	 * FilePicker.RESULT_OK (0) and RESULT_FAILE (-1).
	 */
	public static final int RESULT_OK=0;
	public static final int RESULT_FAILE=-1;


	private String mCurrentFolder = null;

	private ListView mFileList = null;
	private Button mButtonOK = null;
	private Button mButtonCancel = null;
	private Button mButtonBack=null;
	private TextView mSelectedFile=null;
	private EditText mFileName=null;

	FileAdapter mFileAdapter = null;
	
	public static final String RESULT_TYPE="result_type";

	private int  mCurrentType=-1;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xfilepicker);

		init();
	}

	private void init() {
		mFileList = (ListView) findViewById(R.id.file_list);
		mButtonCancel = (Button) findViewById(R.id.button_cancel);
		mButtonOK = (Button) findViewById(R.id.button_ok);
		mButtonBack=(Button)findViewById(R.id.button_back);

		mButtonBack.setOnClickListener(this);
		mButtonCancel.setOnClickListener(this);
		mButtonOK.setOnClickListener(this);

		mSelectedFile=(TextView)findViewById(R.id.selected);
		mSelectedFile.setText(SDCARD);
		
		mCurrentType=getIntent().getIntExtra(PICK_TYPE, TYPE_FILE);

		// getFiles can return null for a missing or empty folder; the adapter then reports zero
		// rows.
		mFileAdapter = new FileAdapter(this, getFiles(SDCARD));
		mCurrentFolder=SDCARD;
		mFileList.setAdapter(mFileAdapter);
		mFileList.setOnItemClickListener(this);
		
		mFileName=(EditText)findViewById(R.id.filename);
		mFileName.setText(getIntent().getStringExtra(FILE_NAME));


	}

	private void refreshList(String dir) {
		android.util.Log.v(TAG, "refreshList dir = " + dir);
		File file=new File(dir);
		// Tapping a plain file returns here without changing the folder or the list, so only
		// folders can be entered.
		if (file.isFile())return;
		mCurrentFolder=dir;
	
		mSelectedFile.setText(dir);
		mFileAdapter.setFileList(getFiles(dir));
		mFileList.setAdapter(mFileAdapter);
	
	}

	public class FileAdapter extends BaseAdapter {

		Context mContext;
		FileItem[] mFileItems;
		LayoutInflater mInflater = null;

		public FileAdapter(Context context, FileItem[] files) {
			mContext = context;
			mFileItems = files;
			mInflater = LayoutInflater.from(mContext);
		}

		/**
		 * Replaces the array and notifies the list so visible rows redraw; a null array gives zero
		 * rows.
		 */
		public void setFileList(FileItem[] files) {
			mFileItems = files;
			notifyDataSetChanged();
		}

		public int getCount() {
			return mFileItems != null ? mFileItems.length : 0;
		}

		public Object getItem(int position) {
			return mFileItems[position];
		}

		public long getItemId(int position) {
			
			return position;
		}

		/**
		 * Reuses convertView when the list offers one and inflates xfile_item only when it is
		 * null; the row shows the bare name and a folder or file icon chosen by filetype.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.xfile_item, null);
			}
			TextView file = (TextView) convertView.findViewById(R.id.filename);
			file.setText(mFileItems[position].filename);

			ImageView indicator = (ImageView) convertView
					.findViewById(R.id.indicater);
			
			if (mFileItems[position].filetype==FilePicker.TYPE_FOLDER)
			{
				indicator.setImageResource(R.drawable.folder);
			}
			else
			{
				indicator.setImageResource(R.drawable.files);
			}


			return convertView;
		}
	}

	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileItem item=(FileItem)mFileAdapter.getItem(position);
		refreshList(item.filepath);
	}

	public static class FileItem {
		public String filepath = null;
		public String filename = null;
		public int filetype;
	}

	/**
	 * Returns null, not an empty array, when the folder does not exist, cannot be listed or has no
	 * entries; otherwise one FileItem per entry in listFiles order, holding the absolute path, the
	 * name, and TYPE_FOLDER or TYPE_FILE.
	 */
	public static FileItem[] getFiles(String dir) {
		FileItem[] result = null;
		File folder = new File(dir);
		if (!folder.exists())
			return result;
		
		File[] files = folder.listFiles();
		if (files == null)
			return null;
		int count = files.length;
		if (count <= 0)
			return null;
		result = new FileItem[count];
		for (int i = 0; i < count; i++) {
			FileItem item = new FileItem();
			item.filepath = files[i].getAbsolutePath();
			item.filename = files[i].getName();
			if (files[i].isDirectory()) {
				item.filetype = FilePicker.TYPE_FOLDER;
			} else {
				item.filetype =FilePicker.TYPE_FILE;
			}

			result[i] = item;
		}
		return result;
	}

	public void onClick(View v) {
		int id=v.getId();
		switch (id) {
		case R.id.button_ok:
			onButtonOK();
			break;
		case R.id.button_back:
			onKeyBack();
			break;
			
		case R.id.button_cancel:
			setResult(RESULT_FAILE, null);
			finish();
			break;
			
		}
	}
	
	/**
	 * With a valid name the result is mCurrentFolder + "/" + name, so /sdcard/docs and a.txt give
	 * /sdcard/docs/a.txt; an invalid name only shows a toast and keeps the picker open.
	 */
	private void onButtonOK()
	{
		
		Intent data=new Intent();
		String file=mFileName.getText().toString();
		if (!isFileNameOK(file))
		{
			Toast.makeText(this, R.string.filename_wrong, Toast.LENGTH_SHORT).show();
		}
		else
		{

			String filepath=mCurrentFolder+"/"+file;
			data.putExtra(FILE_NAME, filepath);
			

			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Rejects null, empty, and any name holding a slash, tab, newline or space: "a.txt" passes,
	 * "my file.txt" fails.
	 */
	public static boolean isFileNameOK(String filename)
	{
		if (filename==null||filename.length()<=0)return false;
		if (filename.contains("/")||filename.contains("\t")||filename.contains("\n")||filename.contains(" "))return false;
		return true;
	}


	/**
	 * Exactly at /sdcard this cancels with RESULT_FAILE; anywhere else it cuts the path at the
	 * last slash, so /sdcard/docs/old becomes /sdcard/docs, and reloads the list.
	 */
	private void onKeyBack()
	{
		if (mCurrentFolder.equals(SDCARD))
		{
			setResult(RESULT_FAILE, null);
			finish();
		}
		else
		{
			int index=mCurrentFolder.lastIndexOf('/');
			mCurrentFolder=mCurrentFolder.substring(0, index);
			refreshList(mCurrentFolder);
		}
	}

	/**
	 * Consumes the back key so it goes up a folder instead of closing the activity; other keys get
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			android.util.Log.v(TAG, "onKeyDown KEYCODE_BACK");
			onKeyBack();
			bRet = true;
			break;
		}
		default:
			bRet = super.onKeyDown(keyCode, event);
			break;
		}
		return bRet;

	}
}
