/*
 * Builds its own layout for one personal butterfly identified by the bid, ownerId, catcherId and
 * aid extras. It then starts two requests through CMButterflyDetailDALHelper, one for the
 * butterfly's details and one for its message list. Each helper callback posts its view changes
 * through a handler created with the activity, so they run on the activity's thread. Sending a
 * message disables the send button until a reply arrives, and a successful send fetches the whole
 * list again. The release and adopt buttons appear only when a pooled butterfly matches bid.
 */
package com.cyrarex.kaka.catchme.butterflydetail;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.taobao.imagebinder.ImagePoolBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.CMDALErrCodeStringEnum;
import com.cyrarex.kaka.catchme.CMObjectPool;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMPersonalButterflyLeavingMsgModel;
import com.cyrarex.kaka.catchme.model.CMPersonalInfoModel;
import com.cyrarex.kaka.login.Login;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Detail screen for a personal butterfly (type 7), built from the extras bid, ownerId, catcherId
 * and aid: the butterfly's details come from the server, and its owner and catcher leave
 * messages on it. Just after the catch (extra kShouldRelease, with the caught butterfly in the
 * object pool) the user may release it or adopt it. When the butterfly has been released, the
 * message that led here is gone: the result is 1024.
 */
public class CMPersonalButterflyDetailActivity extends CMBaseButterflyDetailActivity implements
		CMButterflyDetailDALHelper.PersonalButterflyInfoRequestListener,
		CMButterflyDetailDALHelper.PersonalButterflyReleaseRequestListener,
		CMButterflyDetailDALHelper.GetPersonalButterflyLeavingMsgListRequestListener,
		CMButterflyDetailDALHelper.PutPersonalButterflyLeavingMsgListRequestListener {

	/**
	 * Only the ERR_BUTTERFLY_RELEASED info failure sets this result, and it does so before the
	 * screen finishes.
	 */
	public static final int RESULT_MESSAGE_DELETED = 1024;

	private TextView personalTitleView;
	private ImageView personalPreviewView;
	private TextView createDateLabel;
	private TextView adoptionDateLabel;
	private TextView distanceLabel;
	private TextView detailLabel;
	private ImageView photoView;
	private ViewGroup messageContentLayout;
	private EditText inputEditView;
	private Button sendButton;
	/**
	 * Kept as a field because the release callbacks enable it again.
	 */
	private Button personalReleaseButton;

	private ImagePoolBinder mImgPoolBinder;
	private CMButterflyDetailDALHelper helper;
	/**
	 * Created with the activity, so every posted Runnable runs on the activity's thread.
	 */
	private final Handler mUIThreadHandler = new Handler();

	/**
	 * Read from the extras and set to 0 when absent; the info, message and send requests all use
	 * these ids.
	 */
	private long bid;
	private long ownerId;
	private long catcherId;
	/** The butterfly just caught, which release and adoption act on. */
	private CMButterflyModel caughtButterfly = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cm_activity_butterfly_detail_personal);

		personalTitleView = (TextView) findViewById(R.id.butterfly_detail_personal_title);
		personalPreviewView = (ImageView) findViewById(R.id.butterfly_detail_personal_butterfly_preview_image);
		createDateLabel = (TextView) findViewById(R.id.butterfly_detail_personal_create_date_label);
		adoptionDateLabel = (TextView) findViewById(R.id.butterfly_detail_personal_adoption_date_label);
		distanceLabel = (TextView) findViewById(R.id.butterfly_detail_personal_distance_label);
		detailLabel = (TextView) findViewById(R.id.butterfly_detail_personal_detail_label);
		photoView = (ImageView) findViewById(R.id.butterfly_detail_personal_photo_view);
		messageContentLayout = (ViewGroup) findViewById(R.id.butterfly_detail_personal_message_content_layout);
		inputEditView = (EditText) findViewById(R.id.butterfly_detail_personal_input_panel_editview);
		sendButton = (Button) findViewById(R.id.butterfly_detail_personal_input_panel_btn_send);
		personalReleaseButton = (Button) findViewById(R.id.butterfly_detail_personal_btn_release);
		Button adoptButton = (Button) findViewById(R.id.butterfly_detail_personal_btn_adopt);

		findViewById(R.id.butterfly_detail_personal_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.butterfly_detail_personal_btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareData data = new ShareData();
				data.snapShot = true;
				share(data);
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		mImgPoolBinder = new ImagePoolBinder(R.anim.image_load, "cm_personal_detail", (Application) KakaApplication.getContext(), 1, 0);
		helper = new CMButterflyDetailDALHelper(this);

		bid = getIntent().getLongExtra("bid", 0);
		ownerId = getIntent().getLongExtra("ownerId", 0);
		catcherId = getIntent().getLongExtra("catcherId", 0);

		// Only a pooled butterfly whose id equals bid counts, and the last match wins. A pool
		// entry for another butterfly leaves both buttons hidden.
		if (getIntent().getBooleanExtra("kShouldRelease", false)) {
			ArrayList<Object> info = (ArrayList<Object>) CMObjectPool.getObject(getClass());
			for (int i = 0; info != null && i < info.size(); i++) {
				if (info.get(i).getClass().equals(CMButterflyModel.class) && ((CMButterflyModel) info.get(i)).id == bid) {
					caughtButterfly = (CMButterflyModel) info.get(i);
				}
			}
		}
		if (caughtButterfly == null) {
			personalReleaseButton.setVisibility(View.GONE);
			adoptButton.setVisibility(View.GONE);
		} else {
			personalReleaseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmRelease();
				}
			});
			adoptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Adopting sends no request; it only closes the screen.
					finish();
				}
			});
		}

		// Both requests start together, and each callback fills only its own views, so neither
		// waits for the other.
		helper.requestPersonalButterflyInfo(bid, ownerId, catcherId, getIntent().getLongExtra("aid", 0), this);
		requestMessages();
	}

	@Override
	protected void onDestroy() {
		mImgPoolBinder.destroy();
		super.onDestroy();
	}

	private void requestMessages() {
		// Every call uses the same fixed arguments, so it fetches the list anew. The success
		// handler clears the old views first, which keeps repeated calls from doubling the items.
		helper.requestPersonalButterflyGetLeavingMsgList(bid, ownerId, catcherId, "1970-01-01 00:00:00", "a", 100, this);
	}

	/**
	 * The owner writes to the catcher, anyone else to the owner.
	 */
	private void sendMessage() {
		String content = inputEditView.getText().toString().trim();
		// The text is trimmed first, so input of only spaces counts as empty and is not sent.
		if (content.length() == 0) {
			Toast.makeText(this, R.string.str_catchme_personal_butterfly_message_cannot_send_empty_content, Toast.LENGTH_SHORT).show();
			return;
		}
		// For example, with ownerId 5 and catcherId 9, user 5 writes to 9, while user 9 or any
		// other user writes to 5.
		long receiverId = Long.valueOf(Login.getInstance(this).getUserId()) == ownerId ? catcherId : ownerId;
		// Stays disabled until one of the put callbacks enables it again, so one message cannot be
		// sent twice.
		sendButton.setEnabled(false);
		helper.requestPersonalButterflyPutLeavingMsg(bid, receiverId, content, this);
	}

	private void confirmRelease() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.str_catchme_literal_personal_butterfly_release_confirm_text)
				.setNegativeButton(R.string.cm_button_cancel, null)
				.setPositiveButton(R.string.cm_button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						personalReleaseButton.setEnabled(false);
						helper.requestPersonalButterflyRelease(caughtButterfly, CMPersonalButterflyDetailActivity.this);
					}
				}).show();
	}

	private String formatDate(int formatId, Date date) {
		// Formats the date with the shared date pattern resource, then places that text into the
		// formatId string as its only argument.
		SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.str_catchme_personal_butterfly_date_format));
		return getString(formatId, sdf.format(date));
	}

	private void toast(final int messageId) {
		// Posted through the handler so the toast runs on the activity's thread, whichever thread
		// calls it.
		mUIThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CMPersonalButterflyDetailActivity.this, messageId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onPersonalButterflyInfoRequestSuccess(final CMButterflyModel butterflyModel) {
		// A null model is dropped without a message, leaving the labels as the layout set them.
		if (butterflyModel == null) {
			return;
		}
		mUIThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// The cast takes the lottery model to be personal. The dates, distance and photo
				// are filled only when present, while the content text is always set.
				CMPersonalInfoModel info = (CMPersonalInfoModel) butterflyModel.lotteryModel;
				personalTitleView.setText(butterflyModel.name);
				if (butterflyModel.uri2 != null) {
					mImgPoolBinder.setImageDrawable(butterflyModel.uri2, personalPreviewView);
				}
				if (butterflyModel.createDate != null) {
					createDateLabel.setText(formatDate(R.string.str_catchme_personal_butterfly_create_date_format, butterflyModel.createDate));
				}
				if (butterflyModel.catchDate != null) {
					adoptionDateLabel.setText(formatDate(R.string.str_catchme_personal_butterfly_adoption_date_format, butterflyModel.catchDate));
				}
				if (info.distance != null) {
					// The distance arrives as text and is truncated to a whole number, so "12.7"
					// shows as 12.
					distanceLabel.setText(getString(R.string.str_catchme_personal_butterfly_message_distance_format,
							Float.valueOf(info.distance).intValue()));
				}
				detailLabel.setText(info.content);
				if (info.photoUrl != null && info.photoUrl.length() > 0) {
					mImgPoolBinder.setImageDrawable(info.photoUrl, photoView);
				}
			}
		});
	}

	@Override
	public void onPersonalButterflyInfoRequestFailed(String errCode, String errInfo) {
		// Only a released butterfly closes the screen; other errors leave it open with a toast.
		// finish is posted after the toast, so the message is queued first.
		if (CMDALErrCodeStringEnum.ERR_BUTTERFLY_RELEASED.equals(errCode)) {
			setResult(RESULT_MESSAGE_DELETED);
			toast(R.string.cm_label_request_failed);
			mUIThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		} else {
			toast(R.string.cm_label_request_failed);
		}
	}

	@Override
	public void onPersonalButterflyInfoRequestSidInvalid(String errInfo) {
		toast(R.string.cm_label_request_failed);
	}

	@Override
	public void onPersonalButterflyInfoRequestNetworkInvalid(String errInfo) {
		toast(R.string.cm_label_no_network);
	}

	/**
	 * The released butterfly leaves the user's museum as well.
	 */
	@Override
	public void onPersonalButterflyReleaseRequestSuccess() {
		helper.DeleteCatchedPersonal(caughtButterfly);
		// Posted so that the activity finishes on its own thread.
		mUIThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	@Override
	public void onPersonalButterflyReleaseRequestFailed(String errInfo) {
		releaseFailed(R.string.str_catchme_literal_personal_butterfly_release_failed);
	}

	@Override
	public void onPersonalButterflyReleaseRequestSidInvalid(String errInfo) {
		releaseFailed(R.string.str_catchme_literal_personal_butterfly_release_failed);
	}

	@Override
	public void onPersonalButterflyReleaseRequestNetworkInvalid(String errInfo) {
		releaseFailed(R.string.cm_label_no_network);
	}

	/**
	 * Shows the message and enables the release button again for another try.
	 */
	private void releaseFailed(int messageId) {
		toast(messageId);
		mUIThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				personalReleaseButton.setEnabled(true);
			}
		});
	}

	/**
	 * Shows the messages oldest first, one item view each.
	 */
	@Override
	public void onGetPersonalButterflyLeavingMsgListRequestSuccess(final ArrayList<CMPersonalButterflyLeavingMsgModel> leavingMsgList) {
		mUIThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Cleared first, so a refetch after sending replaces the list instead of adding to
				// it, and a null list leaves it empty.
				messageContentLayout.removeAllViews();
				if (leavingMsgList == null) {
					return;
				}
				// One formatter serves the whole list, and a message without a timestamp shows an
				// empty time.
				SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.str_catchme_personal_butterfly_message_date_format));
				LayoutInflater inflater = LayoutInflater.from(CMPersonalButterflyDetailActivity.this);
				for (CMPersonalButterflyLeavingMsgModel msg : leavingMsgList) {
					// Inflated against the layout to get its layout parameters but not attached to
					// it; addView below attaches it.
					View item = inflater.inflate(R.layout.cm_frame_personal_butterfly_detail_message_item_view, messageContentLayout, false);
					((TextView) item.findViewById(R.id.butterfly_detail_personal_message_item_account_label)).setText(msg.senderAccount);
					((TextView) item.findViewById(R.id.butterfly_detail_personal_message_item_time_label)).setText(
							msg.timestamp == null ? "" : sdf.format(msg.timestamp));
					((TextView) item.findViewById(R.id.butterfly_detail_personal_message_item_content_label)).setText(msg.content);
					messageContentLayout.addView(item);
				}
			}
		});
	}

	@Override
	public void onGetPersonalButterflyLeavingMsgListRequestFailed(String errInfo) {
		toast(R.string.cm_label_request_failed);
	}

	@Override
	public void onGetPersonalButterflyLeavingMsgListRequestSidInvalid(String errInfo) {
		toast(R.string.cm_label_request_failed);
	}

	@Override
	public void onGetPersonalButterflyLeavingMsgListRequestNetworkInvalid(String errInfo) {
		toast(R.string.cm_label_no_network);
	}

	@Override
	public void onPutPersonalButterflyLeavingMsgListRequestSuccess() {
		mUIThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Clears the text that was sent; the list is fetched again below so the new
				// message appears.
				inputEditView.setText("");
				sendButton.setEnabled(true);
			}
		});
		requestMessages();
	}

	@Override
	public void onPutPersonalButterflyLeavingMsgListRequestFailed(String errInfo) {
		sendFailed(R.string.cm_label_request_failed);
	}

	@Override
	public void onPutPersonalButterflyLeavingMsgListRequestSidInvalid(String errInfo) {
		sendFailed(R.string.cm_label_request_failed);
	}

	@Override
	public void onPutPersonalButterflyLeavingMsgListRequestNetworkInvalid(String errInfo) {
		sendFailed(R.string.cm_label_no_network);
	}

	/**
	 * Keeps the typed text, since only a successful send clears it, and enables the send button
	 * again.
	 */
	private void sendFailed(int messageId) {
		toast(messageId);
		mUIThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				sendButton.setEnabled(true);
			}
		});
	}
}
