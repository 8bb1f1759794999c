/*
 * Provides sharing for screens that extend it. share toggles a share dialog with a mask; a chosen
 * item starts a background task that produces an image file path, and shareImpl sends that path to
 * the SINA flow or to a processor from ProcesserFactory. A snapshot request captures the snapshot
 * view, saves it, reloads it through getChapedBitmap, deletes the first file and saves the result.
 * Other requests use getSharePicAsync, which returns null here. The dialog is built in onCreate,
 * but the mask and snapshot views are looked up in onStart, so share must not run before onStart.
 */
package com.cyrarex.kaka.catchme.butterflydetail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.cyrarex.kaka.KakaLoadActivity;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.share.IClientAuthShareProcesser;
import com.cyrarex.kaka.share.OnItemClickListener;
import com.cyrarex.kaka.share.PoupDialog;
import com.cyrarex.kaka.share.ProcesserFactory;
import com.cyrarex.kaka.share.ShareConfig;
import com.cyrarex.kaka.share.ShareDialog;
import com.cyrarex.kaka.share.ShareHandler;
import com.cyrarex.kaka.share.ShareItem;
import com.cyrarex.kaka.share.ShareSinaDialog;
import com.cyrarex.kaka.util.KakaMediaProvider;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.SnapShotBaseView;

import java.io.File;

public class CMBaseShareActivity extends KakaLoadActivity {
	/**
	 * Carries one share request; in this class only snapShot and pic are read.
	 */
	static public class ShareData {
		public String content;
		public String pic;
		public String timeBefore;
		public boolean snapShot;
	}
	ShareDialog dialog;

	private View mask;
	/** 分享新浪微博 */
	SinaShareManager sinaShareManager;
	private SnapShotBaseView snapShot;
	/**
	 * Keeps a SINA share across authorization: shareSina stores the data in waitShareData and
	 * starts binding when the token is not valid, and bindResult later resumes or drops the stored
	 * data.
	 */
	private class SinaShareManager{
		private ShareData waitShareData;

		public void shareSina(ShareData data) {
	    	if (!ShareHandler.isAccessTokenValid(ShareConfig.TYPE_SHARE.SINA, 0,
					CMBaseShareActivity.this)) {
				waitShareData = data;
				ShareHandler.bind(ShareConfig.TYPE_SHARE.SINA, 0, CMBaseShareActivity.this, null,
						null);
			} else {
				shareSinaImpl(data);
			}
		}
		private void shareSinaImpl(ShareData data){
			// The token is checked again because this method also runs after binding; if it is
			// still not valid, binding starts again.
			if (ShareHandler.isAccessTokenValid(ShareConfig.TYPE_SHARE.SINA, 0,
					CMBaseShareActivity.this)) {
				ShareSinaDialog shareSinaDialog = new ShareSinaDialog(
						CMBaseShareActivity.this, data.pic);
				shareSinaDialog
						.setShareProgressListener(new ShareSinaDialog.ShareProgressListener() {
							@Override
							public void onStart() {
								showProgressDialog();
							}

							@Override
							public void onEnd() {
								dismissProgressDialog();
							}
						});
				shareSinaDialog.show();
			}else
				ShareHandler.bind(ShareConfig.TYPE_SHARE.SINA, 0, CMBaseShareActivity.this, null,
					null);
		}

		void bindResult(int arg0) {
			// The value comes from ShareHandler.OnActivityResult: 6 resumes the stored share, and
			// any value other than 6 or 7 leaves waitShareData unchanged.
			switch(arg0)
			{
			case 6:
				shareSinaImpl(waitShareData);
				break;
			case 7:
				waitShareData = null;//取消了,丢掉waitShareData
				break;
			}
		}
		
	}

	/**
	 * Does the file work off the main thread and returns an image path, or null on failure;
	 * onPostExecute runs on the main thread and shares only a non-null path.
	 */
	public class CreateJigsawTask extends AsyncTask<ShareData, Exception, String> {
		ShareItem item;

		public CreateJigsawTask(ShareItem item) {
			super();
			this.item = item;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null)
				shareImpl(result, item);
		}

		@Override
		protected String doInBackground(ShareData... params) {
			String result = null;
			// Only the first parameter is read; init passes exactly one ShareData to execute.
			boolean share_1x1 = params[0].snapShot;

			if (share_1x1) {
				Bitmap bitmap = snapShot.createSnapshot(Bitmap.Config.ARGB_8888);
				if (bitmap == null) {
					Utils.makeToast("分享失败");
					return null;
				} else {
					// 保存原始图片
					String picPath = Utils.saveBitmapToFile(bitmap,
							Bitmap.CompressFormat.PNG, 80);
					if (picPath == null) {
						Utils.makeToast("分享失败");
						return null;
					}

					// The bitmap is recycled only after it has been written, since the next step
					// reads the saved file, not the bitmap.
					bitmap.recycle();

					// Reloads the saved file as a new bitmap using the arguments shown, and the
					// first file is then deleted so only the second save is kept.
					bitmap = KakaMediaProvider.getChapedBitmap(picPath,
							Bitmap.CompressFormat.PNG, 400, 800, true, 100);
					// 删除原始图片
					File file = new File(picPath);
					file.delete();

					String result1x1Path = Utils.saveBitmapToFile(bitmap,
							Bitmap.CompressFormat.PNG, 80);
					if (result1x1Path == null) {
						Utils.makeToast("分享失败");
						return null;
					}

					result = result1x1Path;

				}
			} else {
				String resultOriginal = null;
				resultOriginal = getSharePicAsync();

				if (resultOriginal == null) {
					Utils.makeToast("图片还没有准备好,你稍后再分享!");
					result = null;
				}
	
				result = resultOriginal;
			}
			return result;
		}
	}

	/**
	 * Returns null here, so a share without a snapshot yields no picture unless a subclass
	 * overrides this; it is called on the task's background thread.
	 */
	public String getSharePicAsync(){
		return null;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Both views come from the subclass layout, which must be set before onStart; a tap on the
		// mask hides it and closes the dialog.
		mask = findViewById(R.id.mask);
		mask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mask.setVisibility(View.INVISIBLE);
				dialog.dismiss();
			}
		});
		snapShot = (SnapShotBaseView) findViewById(R.id.snapshotbase);
		setSnapShotView(snapShot);
	}

	/**
	 * onStart passes in the view it found by id; a subclass can override this to record another
	 * view.
	 */
	protected void setSnapShotView(SnapShotBaseView snapShotView) {
		this.snapShot = snapShotView;
	}

	protected void share(ShareData data)
	{
		// Works as a toggle: a call while the dialog is showing closes it and hides the mask
		// instead of sharing.
		if (dialog.isShow()) {
			mask.setVisibility(View.INVISIBLE);
			dialog.dismiss();
		} else {
			mask.setVisibility(View.VISIBLE);
			dialog.show(data);
		}
	}
	private void init() {
		sinaShareManager = new SinaShareManager();
		// Each item click starts a new task with that item's own share data, so repeated taps
		// start separate tasks.
		dialog = new ShareDialog(this, new OnItemClickListener() {

			@Override
			public void onItemClick(ShareItem item) {
				ShareData data = (ShareData) item.getShareData();
				CreateJigsawTask task = new CreateJigsawTask(item);
				task.execute(data);
			}
		}, ShareConfig.getShareFlysItemList(this));

		// Hides the mask whenever the dialog reports that it closed.
		dialog.setOnDismissListener(new PoupDialog.OnDismissListener() {

			@Override
			public void OnDismiss() {
				mask.setVisibility(View.INVISIBLE);
			}
		});

	}

	private void shareImpl(String path, ShareItem item) {
		// SINA gets a new ShareData that holds only the path; every other type goes to the
		// processor that ProcesserFactory returns for it.
		if (item.type == ShareConfig.TYPE_SHARE.SINA) {
				ShareData sharedata = new ShareData();
				sharedata.pic = path;
				sinaShareManager.shareSina(sharedata);

		} else {
			IClientAuthShareProcesser shareProcesser = ProcesserFactory
					.getClientAuthProcesser(item.type,this);
			shareProcesser.sharePic(path);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open share dialog first and leaves the screen only when no dialog is
		// showing.
		if(dialog.isShow())
			dialog.dismiss();
		else
			super.onBackPressed();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is passed to ShareHandler, and its return value decides whether a
		// waiting SINA share resumes.
		int arg0 = ShareHandler.OnActivityResult(requestCode, resultCode, data, this);
		sinaShareManager.bindResult(arg0);
	}
	

}
