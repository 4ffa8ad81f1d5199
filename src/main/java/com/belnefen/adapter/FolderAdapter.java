/*
 * Lists folder entries for a ListView: either a fixed set of scan directories at the top level, or
 * those children of one directory whose paths come back from a media store query. listChildren
 * sets currentDir and returns a sorted array but does not store it; getCount, getFile and getView
 * read only the public files field. Each row shows the entry name, with a folder icon for
 * directories. It also shows either a check toggle backed by checkedStates or a menu button that
 * calls menuListener, depending on checkMode.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.dct.R;
import com.belnefen.info.QueryParams;
import com.belnefen.utils.MediaHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public final class FolderAdapter extends BaseAdapter {

	/**
	 * When true, rows show the check icon and hide the more button; getView reads it on each bind,
	 * so a change appears only on rows bound afterwards.
	 */
	public boolean checkMode = false;
	// ---------------------- Current Dir ---------------------
	public File currentDir = null;
	/**
	 * Rows read from this array; null makes getCount return 0.
	 */
	public File[] files = null;
	public File rootDir = null;

	private final LayoutInflater inflater;
	private Drawable folderIcon;
	private Context context = null;

	/**
	 * Row position to checked flag; getView unboxes get(position), so each bound position needs an
	 * entry or binding throws NullPointerException.
	 */
	public HashMap<Integer, Boolean> checkedStates;

	public static interface FolderMenuListener {
		public void onMenuClick(View v);
	}

	/**
	 * Invoked by every row's more button, so it must be set before any such click.
	 */
	public FolderMenuListener menuListener = null;

	public FolderAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		folderIcon = context.getResources().getDrawable(R.drawable.icon_folder);

		String state = Environment.getExternalStorageState();
		// A read-only mount also counts, since browsing needs only reading.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			rootDir = Environment.getExternalStorageDirectory();
		else
			rootDir = new File("/");
	}

	/**
	 * A null o returns scanDirs sorted with currentDir cleared, and scanDirs must then be
	 * non-null; otherwise o must be a File. An empty or unreadable directory (listFiles null)
	 * gives an empty array.
	 */
	public File[] listChildren(Object o, File[] scanDirs) {

		Cursor cursor = null;
		ArrayList<File> files = new ArrayList<File>();

		if (o == null) {
			currentDir = null;
			for (File d : scanDirs) {
				files.add(d);
			}
		} else {
			File inputFile = (File) o;
			currentDir = inputFile;
			File[] dirFiles = inputFile.listFiles();

			if (dirFiles != null && dirFiles.length > 0) {

				// Builds one placeholder per child: for three children the text is DATA IN (?,?,?)
				// and selArg holds their three absolute paths in the same order, so paths never
				// enter the SQL text.
				StringBuilder inString = new StringBuilder();
				String[] selArg = new String[dirFiles.length];

				inString.append(MediaStore.Audio.Media.DATA + " IN (");
				for (int i = 0; i < dirFiles.length; i++) {
					inString.append("?");
					if (i != dirFiles.length - 1) {
						inString.append(",");
					}
					selArg[i] = dirFiles[i].getAbsolutePath();
				}
				inString.append(")");
				String conditionStr = inString.toString();

				try {
					QueryParams params = MediaHelper.buildMusicQuery(
							14, 
							"invalid-x", 
							-9999L, 
							conditionStr, 
							selArg
					);
					cursor = context.getContentResolver()
							.query(params.uri, params.projection, params.selection.toString(), params.selectionArgs, params.sortOrder);

					if (null != cursor) {
						// Only rows whose file still exists on disk are kept; null paths are
						// skipped.
						while (cursor.moveToNext()) {
							String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
							if (filePath != null) {
								File f = new File(filePath);
								if (f.exists()) {
									files.add(f);
								}
							}
						}
						cursor.close();
					}
				} catch (Exception ex) {
				}
			}
		}

		// Any exception above is swallowed, and whatever was collected so far is still sorted and
		// returned.
		File[] fileArray = files.toArray(new File[files.size()]);
		Arrays.sort(fileArray, fileComparator);
		return fileArray;
	}
	
	/**
	 * 当前文件夹路径
	 */
	public String getCurrentPath() {
		// Null at the top level, where listChildren was given a null object.
		return (currentDir == null) ? null : currentDir.getAbsolutePath();
	}

	/**
	 * 获取当前文件夹项指定位置的文件对象
	 * 
	 * @return File
	 */
	public File getFile(int index) {
		// No bounds check: index must be below getCount.
		return files == null ? null : files[index];
	}

	private static void setCheckIcon(ImageView iv, boolean checked) {
		if (checked)
			iv.setImageResource(R.drawable.icon_list_check_on);
		else
			iv.setImageResource(R.drawable.icon_list_check_off);
	}

	@Override
	public int getCount() {
		return files == null ? 0 : files.length;
	}

	@Override
	public Object getItem(int position) {
		// Unlike getFile, files is not null-checked here.
		return files[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FolderViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.folder_playlist_item, null);
			holder = new FolderViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tv_main_text);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_check);
			holder.moreButton = (ImageView) convertView.findViewById(R.id.iv_more);
			convertView.setTag(holder);
		} else {
			holder = (FolderViewHolder) convertView.getTag();
		}
		
		File file = files[position];
		boolean isDir = file.isDirectory();
		holder.position = position;
		holder.title.setText(file.getName());
		holder.title.setCompoundDrawablesWithIntrinsicBounds(isDir ? folderIcon : null, null, null, null);

		// The icon carries its row position in its tag, so the click reads the position the
		// recycled view is bound to now.
		holder.checkIcon.setTag(position);
		holder.checkIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView iv = (ImageView) v;
				int pos = (Integer) iv.getTag();
				// Flips the stored flag and redraws only this icon, without rebinding the list.
				boolean checked = checkedStates.get(pos);
				checked = !checked;
				checkedStates.put(pos, checked);
				setCheckIcon(iv, checked);
			}
		});
		setCheckIcon(holder.checkIcon, checkedStates.get(position));
		holder.moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuListener.onMenuClick(v);
			}
		});
		if (checkMode) {
			holder.checkIcon.setVisibility(View.VISIBLE);
			holder.moreButton.setVisibility(View.GONE);
		} else {
			holder.checkIcon.setVisibility(View.GONE);
			holder.moreButton.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	public static final class FolderViewHolder {
		public TextView title;
		public ImageView checkIcon;
		public ImageView moreButton;
		public int position;
	}

	/**
	 * Directories sort before files, and names of the same kind compare ignoring case. For a file
	 * a and a folder b, compare(a, b) returns 1, so b comes first.
	 */
	public final Comparator<File> fileComparator = new Comparator<File>() {
		@Override
		public int compare(File object1, File object2) {
			boolean o1IsDir = object1.isDirectory();
			boolean o2IsDir = object2.isDirectory();
			if (o2IsDir == o1IsDir) {
				return object1.getName().compareToIgnoreCase(object2.getName());
			} else {
				return o2IsDir ? 1 : -1;
			}
		}
	};
}
