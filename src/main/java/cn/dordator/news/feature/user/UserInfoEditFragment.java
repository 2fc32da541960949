/*
 * Edits the signed-in user's profile: address, real name, phone and avatar, with the nickname
 * shown but not editable. cancelParser fills the labels from UserManager and keeps each raw value
 * in the view tag. widgetClick passes those tags to the edit pages, which it opens with request
 * code 9009, and the 9009 results update the labels. The avatar goes through five steps in order:
 * a permission check on Android 6.0+, a camera or gallery sheet, the image selector (request 1),
 * the system crop intent (CROP_REQUEST_CODE), and a multipart POST to my/updateprofile.
 * startParser sets cropOutputUri, and onActivityResult reads it when the crop returns.
 */
package cn.dordator.news.feature.user;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.ui.base.LsBaseSimpleDispayFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.ActionSheetDialog;
import cn.dordator.news.widget.SimpleBackPage;

import com.aliyun.common.utils.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.widget.RoundImageView;

public class UserInfoEditFragment extends LsBaseSimpleDispayFragment {
    /**
     * 权限申请的请求码
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;

    @BindView(id = R.id.iv_avatar)
    RoundImageView ivAvatar;
    @BindView(id = R.id.tv_realname)
    TextView tvRealName;
    @BindView(id = R.id.tv_nickname)
    TextView tvNickName;
    @BindView(id = R.id.tv_phone)
    TextView tvPhone;
    @BindView(id = R.id.tv_address)
    TextView tvAddress;
    /**
     * Marks the crop activity's result. It differs from 1 (image selector) and 9009 (edit pages)
     * so that onActivityResult can tell them apart.
     */
    public static final int CROP_REQUEST_CODE = 2;
    private boolean permissionGranted = true;

    private static final int REQUEST_CODE_PERMISSION_LEGACY = 1001;
    private static final int REQUEST_CODE_RESERVED = 1002;

    /**
     * requestCameraPermissions checks each of these, and only the ones not yet granted are
     * requested.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        // Registers the five rows for clicks, so their ids arrive in widgetClick.
        bindView(R.id.ll_avatar, true);
        bindView(R.id.ll_nick_name, true);
        bindView(R.id.ll_phone, true);
        bindView(R.id.ll_address, true);
        bindView(R.id.ll_username, true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.user_info_edit;
    }

    @Override
    protected void initViews() {
        // The labels come from UserManager, not from a network response: parseResponse returns
        // null and onDataLoaded does nothing.
        cancelParser();
        loadData(null);
    }

    @Override
    public void onResume() {
        // Reloads the avatar each time the screen resumes, so it shows the current image after
        // returning from another page.
        ImageLoaderUtil.displayUrl(UserManager.getAvatarUrl(), ivAvatar);
        super.onResume();
    }

    @Override
    protected Object parseResponse(String response) throws HttpResponseResultException {
        return null;
    }

    @Override
    protected void onDataLoaded(Object data) {
    }

    private void cancelParser() {
        // The tag holds the real value, or "" when empty, so widgetClick sends the edit page the
        // value itself and never the placeholder text "未填写".
        if (TextUtils.isEmpty(UserManager.getAddress())) {
            tvAddress.setText("未填写");
            tvAddress.setTag("");
        } else {
            tvAddress.setText(UserManager.getAddress());
            tvAddress.setTag(UserManager.getAddress());
        }
        // The phone label gets no tag. An empty number shows a reward prompt instead of "未填写".
        tvPhone.setText(TextUtils.isEmpty(UserManager.getMobile())?"绑定手机奖励25积分":UserManager.getMobile());
        if (TextUtils.isEmpty(UserManager.getRealName())) {
            tvRealName.setText("未填写");
            tvRealName.setTag("");
        } else {
            tvRealName.setText(UserManager.getRealName());
            tvRealName.setTag(UserManager.getRealName());
        }
        if (TextUtils.isEmpty(UserManager.getUserName())) {
            tvNickName.setText("未填写");
            tvNickName.setTag("");
        } else {
            tvNickName.setText(UserManager.getUserName());
            tvNickName.setTag(UserManager.getUserName());
        }

    }

    @Override
    protected void widgetClick(View v) {
        // A fresh map is built on every click; only the address and username cases fill it.
        HashMap<String, Object> paramArrays = new HashMap<>();
        super.widgetClick(v);

        switch (v.getId()) {
            case R.id.ll_address:
                paramArrays.put("changeType", "address");
                paramArrays.put("title", "修改地址");
                paramArrays.put("hint", "请输入地址信息");
                paramArrays.put("address", tvAddress.getTag().toString());
                // All three edit pages use request code 9009. The "type" extra in their result
                // tells onActivityResult which label to update.
                LsSimpleBackActivity.startFragmentForResult(this, paramArrays, SimpleBackPage.USER_DETAIL_EDIT, 9009);
                break;
            case R.id.ll_avatar:
                // 如果当前版本是6.0+则申请权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestCameraPermissions();
                    break;
                }
                showImageSourceDialog();
                break;
            case R.id.ll_nick_name:
                showToast("暂时不可修改昵称");
                break;
            case R.id.ll_phone:
                LsSimpleBackActivity.startFragmentForResult(this, null, SimpleBackPage.USER_PHONE_EDIT, 9009);
                break;
            case R.id.ll_username:
                paramArrays.put("changeType", "username");
                paramArrays.put("title", "修改姓名");
                paramArrays.put("hint", "请输入姓名");
                paramArrays.put("username", tvRealName.getTag().toString());
                LsSimpleBackActivity.startFragmentForResult(this, paramArrays, SimpleBackPage.USER_DETAIL_EDIT, 9009);

                break;
            default:
                break;
        }
    }

    private void showImageSourceDialog() {
        ActionSheetDialog actionDialog = new ActionSheetDialog(activity).builder();
        actionDialog.setCancelable(true).setCanceledOnTouchOutside(true);
        String[] items = new String[2];
        items[0] = "拍照";
        items[1] = "从相册选择";
        for (String item : items) {
            // The same listener goes on both items, so only which tells them apart. A value of 1
            // opens the selector straight into the camera, 2 opens it for gallery picking, and any
            // other value does nothing.
            actionDialog.addSheetItem(item, ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    switch (which) {
                        case 1:
                            resolveParamType(true);
                            break;
                        case 2:
                            resolveParamType(false);
                            break;
                    }
                }
            });
        }
        actionDialog.show();
    }

    //检查当前的权限
    @TargetApi(23)
    private void requestCameraPermissions() {
        final List permissionList = new ArrayList();
        String permisson[] = PERMISSIONS;

        int permissionLength = permisson.length;
        int j = 0;
        for (; j < permissionLength; j++) {
            String perm = permisson[j];
            // A value of 0 is PackageManager.PERMISSION_GRANTED, so any other result marks the
            // permission as missing.
            if (ContextCompat.checkSelfPermission(activity, perm) != 0)
                permissionList.add(perm);
        }
        //没权限就去申请
        if (permissionList.size() > 0) {
            // Requests only the missing permissions. The answer comes back to
            // onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
            String permissions[] = (String[]) permissionList.toArray(new String[permissionList.size()]);
            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        } else {
            showImageSourceDialog();
        }
    }

    /**
     * 获取权限回调
     *
     * @param requestCode  请求码
     * @param permissions  权限列表
     * @param grantResults 授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                //检查结果，为false提示
                boolean anyDenied = false;
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        anyDenied = true;
                    }
                }
                // An empty grantResults array leaves anyDenied false and takes the else branch, so
                // the image sheet still opens. One denied entry among several is enough to block
                // it.
                if (grantResults.length > 0 && anyDenied) {
                    ToastUtil.showToast(activity, getString(R.string.need_permission));
                    permissionGranted = false;
                } else {
                    permissionGranted = true;
                    showImageSourceDialog();
                }
                break;
        }
    }

    private void resolveParamType(boolean jumpCamera) {
        ArrayList<String> selectedPaths = new ArrayList<String>();
        // Sets up the selector for a single image with no preselection. Its result returns under
        // request code 1, and jumpCamera chooses between camera and gallery.
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        // 是否显示拍摄图片
        intent.putExtra("show_camera", true);
        intent.putExtra("jump_camera", jumpCamera);
        // 最大可选择图片数量
        intent.putExtra("max_select_count", 1);
        // 选择模式
        intent.putExtra("select_count_mode", 1);
        // 默认选择
        intent.putStringArrayListExtra("default_list", selectedPaths);
        startActivityForResult(intent, 1);
    }

    private Uri sourceImageUri;
    private Uri cropOutputUri;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data intent means the selection was cancelled. The return also skips the later
        // checks, so nothing else runs. Otherwise the first selected path goes on to cropping.
        if (requestCode == 1) {
            if (data == null) {
                return;
            } else {
                ArrayList<String> paths = data.getStringArrayListExtra("select_result");
                startParser(paths.get(0));
            }
        }
        // Both the request code and the result code must be 9009. The "type" extra picks the
        // label, and only address and username also refresh the tag that the next edit reads.
        if (requestCode == 9009 && resultCode == 9009) {
            if ("address".equals(data.getStringExtra("type"))) {
                tvAddress.setText(data.getStringExtra("value"));
                tvAddress.setTag(data.getStringExtra("value"));
            } else if ("username".equals(data.getStringExtra("type"))) {
                tvRealName.setText(data.getStringExtra("value"));
                tvRealName.setTag(data.getStringExtra("value"));
            } else if ("phone".equals(data.getStringExtra("type"))) {
                tvPhone.setText(data.getStringExtra("value"));
            }
        }
        if (requestCode == CROP_REQUEST_CODE) {
            // A result other than RESULT_OK is taken as a cancelled crop.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // cropOutputUri was set by startParser before the crop started; its file path is what
            // gets uploaded.
            uploadAvatar(cropOutputUri.getPath());
        }
    }


    public void startParser(String path) {
        sourceImageUri = Uri.fromFile(new File(path));
        // Makes the upload directory under external storage if needed. Each crop writes a new file
        // there, named with the current time in milliseconds.
        String cropPath = Environment.getExternalStorageDirectory() + "/upload";
        File file = new File(cropPath);
        if (!file.exists()) {
            file.mkdir();
        }
        cropOutputUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/upload/" + System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(sourceImageUri, "image/*");
        intent.putExtra("crop", "true");
        // Asks for a square 1:1 crop scaled to 500×500. With return-data false the image goes to
        // the EXTRA_OUTPUT file rather than into the result intent.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 500); // 输出图片大小
        intent.putExtra("outputY", 500);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CROP_REQUEST_CODE);
    }

    private void uploadAvatar(String file) {
        // An empty path skips both the loading dialog and the request.
        if (!TextUtils.isEmpty(file)) {
            showLoadingDialog();
            Map<String, Object> paramArrays = new HashMap<>();
            if (!TextUtils.isEmpty(file)) {
                paramArrays.put("avatar", new File(file));
            }
            requestPost("my/updateprofile", paramArrays, true, new HttpCallBack() {

                @Override
                public void onSuccess(String t) {
                    // Increments the stored avatar_version_code on every success callback, before
                    // the response code is checked. The default is 1, so the first upload stores
                    // 2.
                    int avatar_version_code = PreferenceHelper.readInt(
                            AppContext.getInstance(), "avatar_file_name", "avatar_version_code", 1);
                    PreferenceHelper.write(AppContext
                                    .getInstance(), "avatar_file_name",
                            "avatar_version_code", (int) avatar_version_code + 1);
                    try {
                        // A response code of 0 means the server accepted the avatar; any other
                        // code shows the failure toast.
                        if (new JSONObject(t).getInt("code") == 0) {
                            showToast("头像修改成功");
                        } else {
                            showToast("头像修改失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Removes the avatar URL from the image loader's memory and disk caches, so
                    // the reload below fetches the image again rather than showing the cached
                    // copy.
                    MemoryCacheUtils.removeFromCache(UserManager.getAvatarUrl(), ImageLoader.getInstance().getMemoryCache());
                    DiskCacheUtils.removeFromCache(UserManager.getAvatarUrl(), ImageLoader.getInstance().getDiskCache());
                    ImageLoaderUtil.displayUrl(UserManager.getAvatarUrl(), ivAvatar);
                    super.onSuccess(t);
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    showToast("头像修改失败");
                    super.onFailure(errorNo, strMsg);
                }

                @Override
                public void onFinish() {
                    // Closes the loading dialog opened in uploadAvatar, after both success and
                    // failure.
                    dismissWaitDialog();
                    super.onFinish();
                }
            });

        }
    }
}
