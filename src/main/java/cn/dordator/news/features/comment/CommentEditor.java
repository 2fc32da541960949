/*
 * Bottom-anchored dialog for writing a comment on a target, optionally with one picked image, and
 * posting it to an API path. setTargetId picks the target and restores its draft, and AQuery binds
 * the close, submit and add-picture buttons to the public onHandle methods by name. Submitting
 * checks length and login, then posts through Q.ajax; when an image is attached, it is first
 * scaled and compressed in a background task. Closing saves the draft per target and notifies the
 * EventListener, and a successful reply clears the image and that draft.
 */
package cn.dordator.news.features.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.ImageUtils;
import cn.dordator.news.common.UIHelper;

import com.androidquery.util.AQUtility;
import com.androidquery.AQuery;

import java.util.HashMap;
import java.util.Map;

public class CommentEditor extends Dialog {
	public static interface EventListener {
		public void onDismissed(CommentEditor self, boolean submitted);

		public void onCommentPosted(CommentEditor self, Result res);
	}

	/**
	 * Told about each dismissal of a visible dialog and about every API reply.
	 */
	EventListener eventListener;

	Context context;
	AQuery query;
	EditText editor;
	String apiPath;
	/**
	 * targetId must be above 0 or submit does nothing; a commentId above 0 is also sent as
	 * comment_id.
	 */
	int targetId, commentId = 0;
	/**
	 * MediaStore _ID of the attached picture; 0 means none.
	 */
	long imageId = 0;
	/**
	 * Set when a post is sent and passed to onDismissed; reset by show.
	 */
	boolean submitted = false;
	/**
	 * Unsent text keyed by the target id as a string, held only by this dialog instance.
	 */
	Map<String, String> drafts = new HashMap<String, String>();

	public CommentEditor(Context context) {
		this(context, "comment/post");
	}

	public CommentEditor(Context context, String apiPath) {
		super(context, R.style.Theme_pfDialog);
		this.context = context;
		View root = LayoutInflater.from(context).inflate(
				R.layout.ui_comment_editor, null, false);
		setContentView(root);

		query = Q.createQuery(root);
		this.apiPath = apiPath;
		// AQuery invokes these handlers by their method names, so the names must stay as written;
		// add-picture starts hidden until setAddPicLoading(true).
		query.id(android.R.id.button1).clicked(this, "onHandleCloseClicked");
		query.id(android.R.id.button2).clicked(this, "onHandleSubmitClicked");
		query.id(android.R.id.button3).gone().clicked(this, "onHandleAddpicClicked");

		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		editor = query.id(R.id.editor).getEditText();
		editor.addTextChangedListener(textWatcher);
		// Screens taller than 320 pixels get three editor lines, others two.
		if (AppContext.displayMetrics.heightPixels > 320)
			editor.setLines(3);
		else
			editor.setLines(2);

		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}

	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Trimming here re-enters the watcher once at 365 characters, which deletes nothing; the
		// counter shows what is left, so 300 typed gives 65.
		@Override
		public void afterTextChanged(Editable s) {
			// limit the comment to 365 characters
			if (s.length() > 365)
				s.delete(365, s.length());
			int len = s.length();
			query.id(android.R.id.text2).text(
					(CharSequence) ("还能写" + (365 - len) + "个字"));
		}
	};

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back with only whitespace closes at once; with real text the default dialog handling
		// runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			String txt = editor.getText().toString().trim();
			if (TextUtils.isEmpty(txt)) {
				dismiss();
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	public void setApiPath(String apiPath) {
		this.apiPath = apiPath;
	}

	/**
	 * 0 restores the add-image icon. Otherwise the micro thumbnail is loaded, the file path is
	 * looked up only to read its rotation and turn the thumbnail, and it is shown with 2 dp
	 * padding; with no matching row the button stays as it was.
	 */
	public void setImageId(long id) {
		imageId = id;
		if (imageId == 0) {
			ImageButton btn = (ImageButton) query.id(android.R.id.button3).background(0)
					.image(R.drawable.btn_add_image).getView();
			btn.setPadding(0, 0, 0, 0);
		} else {
			Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(
					context.getContentResolver(), id,
					MediaStore.Images.Thumbnails.MICRO_KIND, null);
			Cursor cursor = MediaStore.Images.Media.query(context
					.getContentResolver(),
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA },
					MediaStore.Images.Media._ID + "=?",
					new String[] { "" + id }, null);
			if (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(0);

				int dg = ImageUtils.readRotationDegree(path);
				cursor.close();
				try {
					thumb = ImageUtils.rotateBitmap(thumb, dg);
				} catch (Exception e) {
					e.printStackTrace();
				}

				int pd = AQUtility.dip2pixel(context, 2.0F);
				ImageButton btn = (ImageButton) query.id(android.R.id.button3)
						.background(R.drawable.bg_image).image(thumb)
						.getView();
				btn.setPadding(pd, pd, pd, pd);
			} else if (cursor != null)
				cursor.close();
		}
	}

	public int getTargetId() {
		return this.targetId;
	}

	public int getCommentId() {
		return this.commentId;
	}

	public String getText() {
		return editor.getText().toString();
	}

	/**
	 * Controls only the visibility of the add-picture button.
	 */
	public void setAddPicLoading(boolean isLoading) {
		if (isLoading)
			query.id(android.R.id.button3).visible();
		else
			query.id(android.R.id.button3).gone();
	}

	public void onHandleCloseClicked(View v) {
		dismiss();
	}

	/**
	 * Tapping while a picture is attached removes it; otherwise a chooser opens the picker for one
	 * image, adding the camera when the first item is chosen.
	 */
	public void onHandleAddpicClicked(View v) {
		if (imageId > 0)
			setImageId(0);
		else {
			AlertDialog.Builder dlg = UIHelper.createDialogBuilder(getContext());
			dlg.setTitle("照片选择");
			dlg.setItems(new String[] { "从相机拍摄", "从图库选取" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent();
							intent.setComponent(Q
									.getComponent(".ui.ImagePickerActivity"));
							intent.putExtra("max_picker", 1);
							// The picker result goes to the hosting Activity under request code
							// 1793, not to this dialog; context must be an Activity for the cast.
							if (arg1 == 0)
								intent.putExtra("with_camera", true);

							((Activity) context).startActivityForResult(intent,
									1793);
						}
					});
			query.show(dlg.create());
		}
	}

	public void onHandleSubmitClicked(View v) {
		final String text = this.editor.getText().toString();
		if (TextUtils.isEmpty(text)) {
			UIHelper.showToast(getContext(), "请输入评论内容");
			return;
		} else if (text.length() > 365) {
			UIHelper.showToast(getContext(), "评论内容太长了");
			return;
		}

		// The prompt appears until the user once picks anonymous posting, which stores the flag;
		// choosing login opens the login screen and posts nothing.
		if (!AppContext.getBooleanProperty("comment_login_prompt") && !AppContext.isLogin()) {
			AlertDialog.Builder dg = UIHelper.createDialogBuilder(getContext());
			dg.setTitle("是否登录后发布?");
			dg.setPositiveButton("去登录", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					UIHelper.showLogin(getContext(), null);
				}
			});
			dg.setNegativeButton("匿名发",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							submit(text);
							AppContext.setProperty("comment_login_prompt",
									true);
						}
					});
			Q.createQuery(getContext()).show(dg.create());
		} else
			submit(text);
	}

	/**
	 * Does nothing unless targetId is above 0. submitted is set and the dialog closed right away,
	 * before any background image work or the reply finishes.
	 */
	private void submit(String text) {
		if (targetId > 0) {
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", "" + targetId);
			if (commentId > 0)
				params.put("comment_id", "" + commentId);
			params.put("text", text);
			if (imageId > 0) {
				final Dialog dlg = UIHelper.createProgressDialog(context,
						"正在发布, 请稍候...");
				// Runs off the calling thread; each path that returns normally ends in one Q.ajax
				// call and dismissal of the progress dialog.
				Q.execute(new Runnable() {
					@Override
					public void run() {
						// Target box 640 wide by 800 high.
						final int[] maxWidthHeight = new int[] { 640, 800 };// 寬高
						ContentResolver cr = context.getContentResolver();

						String path = "";
						Cursor cursor = MediaStore.Images.Media.query(
								cr,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Images.Media.DATA },
								MediaStore.Images.Media._ID + "=?",
								new String[] { "" + imageId }, null);
						if (cursor != null && cursor.moveToNext()) {
							path = cursor.getString(0);
							cursor.close();
						} else {
							if (cursor != null)
								cursor.close();
							postWithoutImage();
							return;
						}
						if (TextUtils.isEmpty(path)) {
							postWithoutImage();
							return;
						}
						// 先根据路径获取到图片内容的宽高，而不分配内存空间
						Bitmap backImageBitmap = null;
						BitmapFactory.Options option = new BitmapFactory.Options();
						option.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, option);
						int inSampleSize = 1;
						int imageHeight = option.outHeight;
						int imageWidth = option.outWidth;
						// 获得合适的压缩率
						float heightScale = 1.0f * imageHeight / maxWidthHeight[1];
						float widthScale = 1.0f * imageWidth / maxWidthHeight[0];

						float maxScale = Math.max(heightScale, widthScale);
						// Negating, flooring and negating again rounds up: a 3000x4000 photo gives
						// 4.69 and 5.0, so inSampleSize 5, while images inside the box keep 1.
						inSampleSize = (int) -Math.floor(-maxScale);// 向上取整，小数点向上进位
						if (inSampleSize < 1) {
							// ON not compress
							inSampleSize = 1;
						}
						// 获取指定的压缩率
						option.inSampleSize = inSampleSize;
						option.inJustDecodeBounds = false;
						// 上面设置了inSampleSize，就以inSampleSize为标准分配内存
						try {
							option.inPreferredConfig = Bitmap.Config.ARGB_8888;
							backImageBitmap = BitmapFactory.decodeFile(path,
									option);
						} catch (Throwable e) {
							try {
								option.inPreferredConfig = Bitmap.Config.RGB_565;
								backImageBitmap = BitmapFactory.decodeFile(
										path, option);
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
						if (backImageBitmap != null) {
							try {
								int dg = ImageUtils.readRotationDegree(path);
								backImageBitmap = ImageUtils
										.rotateBitmap(backImageBitmap, dg);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							org.apache.commons.io.output.ByteArrayOutputStream os = new org.apache.commons.io.output.ByteArrayOutputStream();
							try {
								// Quality 90, with 70 tried if compression throws; the bitmap is
								// recycled once encoded.
								backImageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
							} catch (Exception e) {
								try {
									backImageBitmap.compress(
											Bitmap.CompressFormat.JPEG, 70, os);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
							backImageBitmap.recycle();
							// Only non-empty output is sent as pic; every other outcome posts the
							// text alone.
							if (os.size() > 0) {
								byte[] data = os.toByteArray();
								AQUtility.close(os);
								if (data != null && data.length > 0) {
									params.put("pic", data);
									Q
											.ajax(Q.createQuery(AppContext.context),
													URLs.getApiUrl(apiPath),
													params, CommentEditor.this,
													"onHandleAPISuccess", null);
									dlg.dismiss();
									return;
								}
							}
						}
						postWithoutImage();
					}

					private void postWithoutImage() {
						Q.ajax(Q.createQuery(AppContext.context),
								URLs.getApiUrl(apiPath), params,
								CommentEditor.this, "onHandleAPISuccess", null);
						dlg.dismiss();
					}
				});
			}else {
				Q.ajax(Q.createQuery(AppContext.context),
						URLs.getApiUrl(apiPath), params, this,
						"onHandleAPISuccess", null);
			}
			submitted = true;
			dismiss();
		}
	}

	@Override
	public void show() {
		submitted = false;
		super.show();
	}

	@Override
	public void dismiss() {
		// Visibility is read before super.dismiss, so a repeated dismiss neither saves nor
		// notifies twice. The draft is saved even after a submit and is removed only by
		// onHandleAPISuccess.
		boolean visible = isShowing();
		super.dismiss();
		if (visible) {
			if (targetId > 0)
				drafts.put("" + targetId, editor.getText().toString());
			if (eventListener != null)
				eventListener.onDismissed(this, submitted);
		}
	}

	/**
	 * Called by Q.ajax through its method name. On success the draft keyed by the reply's nid is
	 * dropped, which clears the posted draft only when nid equals targetId; the listener hears
	 * every reply.
	 */
	public void onHandleAPISuccess(String url, Result ret) {
		if (ret.OK()) {
			setImageId(0);

			Map<String, Object> item = ret.getData_oMap();
			int nid = Q.getValue(item, "nid", Number.class)
					.intValue();
			drafts.remove("" + nid);
		}

		if (eventListener != null)
			eventListener.onCommentPosted(this, ret);
	}

	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * Loads the saved draft for this target, or empties the editor, and places the cursor at the
	 * end.
	 */
	public void setTargetId(int targetId) {
		this.targetId = targetId;
		String txt = drafts.get("" + targetId);
		if (TextUtils.isEmpty(txt))
			txt = "";
		editor.setText(txt);
		editor.setSelection(txt.length());
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}

}
