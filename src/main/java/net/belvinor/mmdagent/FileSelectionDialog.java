/*
 * Shows a folder as a list dialog and walks the folder tree. Picking a folder entry, including the
 * parent, shows that folder anew, and picking a file hands its path to the listener. show fills
 * mEntries in the same order as the names it shows, so the index clicked in onClick selects the
 * matching File.
 */
package net.belvinor.mmdagent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class FileSelectionDialog implements DialogInterface.OnClickListener {
	private Context mContext;
	private OnFileSelectListener mListener;
	private String mExt;
	private List<File> mEntries;


	interface OnFileSelectListener {
		void onFileSelect(String filePath);
	}


	FileSelectionDialog(Context context, OnFileSelectListener listener, String ext) {
		mContext = context;
		mListener = listener;
		mExt = ext;
	}


	/**
	 * Lists the parent folder (as ".."), then the subfolders, then the files ending with mExt,
	 * each sorted by name. A folder that cannot be listed shows an empty list.
	 */
	void show(File dir) {
		List<String> names = new ArrayList<String>();
		File[] files = dir.listFiles();
		mEntries = new ArrayList<File>();

		if(files != null) {
			// One sort serves both passes, so folders and files each come out in name order:
			// b.mdf, a.mdf and sub give sub/, then a.mdf and b.mdf.
			Arrays.sort(files);
			// The root has no parent, so it gets no ".." entry.
			if(dir.getParentFile() != null) {
				mEntries.add(dir.getParentFile());
				names.add("..");
			}
			//フォルダ
			for(File file : files) {
				if(file.isDirectory()) {
					mEntries.add(file);
					names.add(file.getName() + "/");
				}
			}
			//ファイル
			for(File file : files) {
				if(file.isFile() && file.getName().endsWith(mExt)) {
					mEntries.add(file);
					names.add(file.getName());
				}
			}
		}

		new AlertDialog.Builder(mContext)
		.setTitle(dir.getPath())
		.setItems(names.toArray(new String[0]), this)
		.setNegativeButton("Cancel", null)
		.show();
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		File file = mEntries.get(which);

		if(file.isDirectory())
			show(file);
		else
			mListener.onFileSelect(file.getPath());
	}
}
