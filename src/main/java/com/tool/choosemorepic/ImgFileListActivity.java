/*
 * A two-screen image picker inside one activity: it swaps content views between a folder list and
 * an image grid, and inFolder records which one is showing so the back key can leave the grid.
 * Folders come from Util.listImageFolders on a plain background thread and are copied into two
 * parallel lists on the UI thread. The selection outlives folder switches, so picks from several
 * folders add up until the confirm button returns them. Thumbnails arrive through resultImgCall,
 * which Util calls on the main thread.
 */
package com.tool.choosemorepic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlevio.youpinyouke.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 从相册选多张图片：先列出有图片的文件夹，点开一个文件夹后在网格里勾选图片，
 * 最多勾 intent 里 "num" 张；点确定后以结果码 5 返回，勾选的路径放在 "files"（字符串列表）里。
 */
public class ImgFileListActivity extends Activity implements ImgCallBack {
	/**
	 * Returned in place of RESULT_OK, so callers must compare the result code with RESULT_FILES.
	 */
	public static final int RESULT_FILES = 5;// 选好图片的结果码

	private Util util;
	/**
	 * Defaults to 3 when the intent has no num extra; 0 or less blocks every pick.
	 */
	private int maxNum;// 最多能选几张
	/**
	 * Parallel lists: the folder at index i owns the image list at index i, and adapter positions
	 * index both.
	 */
	private ArrayList<String> folderPaths = new ArrayList<String>();// 文件夹
	private ArrayList<ArrayList<String>> folderImages = new ArrayList<ArrayList<String>>();// 每个文件夹里的图片
	private ArrayList<String> images;// 正在看的文件夹里的图片
	/**
	 * Paths in pick order; the list is not cleared when the user moves between folders.
	 */
	private ArrayList<String> selected = new ArrayList<String>();// 已勾选的图片
	private boolean inFolder;// 正在看某个文件夹的图片
	private Button btn_sure;
	private ImageAdapter imageAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		util = new Util(this);
		// Shows the still empty folder list at once; the background result refreshes it.
		maxNum = getIntent().getIntExtra("num", 3);
		showFolders();
		// 遍历存储比较慢，放到子线程里
		new Thread() {
			@Override
			public void run() {
				final LinkedHashMap<String, ArrayList<String>> folders = util.listImageFolders();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread, so the lists the adapters read are only ever
						// changed there.
						folderPaths.clear();
						folderImages.clear();
						for (Map.Entry<String, ArrayList<String>> entry : folders.entrySet()) {
							folderPaths.add(entry.getKey());
							folderImages.add(entry.getValue());
						}
						// The list screen is rebuilt only while it is showing, so an open grid is
						// left alone.
						if (!inFolder) {
							showFolders();
						}
						if (folderPaths.isEmpty()) {
							Toast.makeText(ImgFileListActivity.this, "没有找到图片", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	/** 显示文件夹列表 */
	private void showFolders() {
		// Inflates the layout again and attaches a new adapter on every call, so it picks up
		// folder data loaded since the last call.
		inFolder = false;
		setContentView(R.layout.imgfilelist);
		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(new FolderAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showImages(position);
			}
		});
	}

	/** 显示某个文件夹里的图片 */
	private void showImages(int position) {
		inFolder = true;
		// images refers to the folder's stored list itself, not a copy.
		images = folderImages.get(position);
		setContentView(R.layout.photogrally);
		GridView gridView = (GridView) findViewById(R.id.gridView1);
		// btn_sure and imageAdapter exist only after a grid has been shown; toggle and
		// updateSureText are only reached from that grid.
		btn_sure = (Button) findViewById(R.id.button1);
		imageAdapter = new ImageAdapter();
		gridView.setAdapter(imageAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggle(images.get(position));
			}
		});
		btn_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sure();
			}
		});
		updateSureText();
	}

	/** 勾选或取消一张图片 */
	private void toggle(String path) {
		// A picked path can always be removed. A new one is refused once the count reaches maxNum;
		// for example, with a maximum of 3 and 3 picked, only the limit toast appears and nothing
		// changes.
		if (selected.contains(path)) {
			selected.remove(path);
		} else if (selected.size() >= maxNum) {
			Toast.makeText(this, "最多只能选择" + Math.max(maxNum, 0) + "张图片", Toast.LENGTH_SHORT).show();
			return;
		} else {
			selected.add(path);
		}
		// Each cell reads its checked state from selected, so the grid is redrawn to follow the
		// change.
		imageAdapter.notifyDataSetChanged();
		updateSureText();
	}

	private void updateSureText() {
		btn_sure.setText("确定(" + selected.size() + "/" + Math.max(maxNum, 0) + ")");
	}

	/** 把勾选的图片路径返回给调用者 */
	private void sure() {
		// The selection goes out as a new list under the key "files"; an empty selection still
		// returns RESULT_FILES.
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("files", new ArrayList<String>(selected));
		data.putExtras(bundle);
		setResult(RESULT_FILES, data);
		finish();
	}

	/**
	 * Outside the grid the default handling runs, which leaves without calling setResult.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 在图片网格里按返回键回到文件夹列表
		if (keyCode == KeyEvent.KEYCODE_BACK && inFolder) {
			showFolders();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 缩略图读好了 */
	@Override
	public void resultImgCall(ImageView view, Bitmap bitmap) {
		// Util has already checked the view's tag, so the bitmap matches the path this cell shows
		// now.
		view.setImageBitmap(bitmap);
	}

	class FolderAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return folderPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return folderPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row views are reused, so the old bitmap is cleared before the new thumbnail loads. The
		 * folder's first image is its cover, and every folder has at least one image because Util
		 * creates a folder's list only when adding a file to it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ImgFileListActivity.this).inflate(R.layout.imgfileadapter, parent, false);
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.filephoto_imgview);
			TextView tv_name = (TextView) convertView.findViewById(R.id.filename_textview);
			TextView tv_count = (TextView) convertView.findViewById(R.id.filecount_textview);
			ArrayList<String> list = folderImages.get(position);
			tv_name.setText(new File(folderPaths.get(position)).getName());
			tv_count.setText(list.size() + "张");
			img.setImageBitmap(null);
			util.imgExcute(img, ImgFileListActivity.this, list.get(0));
			return convertView;
		}
	}

	class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ImgFileListActivity.this).inflate(R.layout.imgsitem, parent, false);
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.imageView1);
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
			String path = images.get(position);
			// The checked state is set on every bind because a reused cell still carries the
			// previous cell's state.
			checkBox.setChecked(selected.contains(path));
			img.setImageBitmap(null);
			util.imgExcute(img, ImgFileListActivity.this, path);
			return convertView;
		}
	}
}
