/*
 * Lets the user pick an image, finds finder patterns in it, and crops it before passing it on.
 * onCreate starts the picker and shows a loading dialog. The picked image is loaded into the crop
 * view, and 500 ms later its bitmap is scanned on a worker thread. The results fill
 * finderPatternInfoList and are applied on the main thread through handler. The find button steps
 * through the patterns; next stores the crop in CacheData.imageCache and starts
 * TDCodeCreateActivity, whose returned file_path becomes this activity's result.
 */
package com.evrinia.daydaytobusiness.context;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.tdc.BinaryBitmap;
import com.evrinia.daydaytobusiness.tdc.RGBLuminanceSource;
import com.evrinia.daydaytobusiness.tdc.common.GlobalHistogramBinarizer;
import com.evrinia.daydaytobusiness.tdc.detector.FinderPatternFinder;
import com.evrinia.daydaytobusiness.tdc.detector.FinderPatternInfo;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.LoadingDialog;
import com.evrinia.daydaytobusiness.view.crop.CropImageView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

@ContentView(R.layout.activity_crop_image)
public class CropImageActivity extends BaseActivity {

    @ViewInject(R.id.back)
    private ImageView back;
    @ViewInject(R.id.next)
    private TextView next;
    @ViewInject(R.id.tdc_decode_find)
    private View tdcDecodeFind;
    @ViewInject(R.id.crop_image_view)
    private CropImageView cropImageView;
    /**
     * Created on the main thread with its looper, so all work posted to it runs there; the worker
     * thread uses it to touch views and the dialog.
     */
    Handler handler = new Handler();
    /**
     * Written by the detection thread and read on the main thread by getFinderPattern and the
     * dialog callback.
     */
    List<FinderPatternInfo> finderPatternInfoList;
    /**
     * Starts at -1 so that the first getFinderPattern call returns index 0.
     */
    private int finderPatternIndext = -1;
    LoadingDialog loadingDialog;
    Thread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        pickImage();
        openLoadingDialog();
    }

    private void pickImage() {
        Util.pickImageIntent(this, 9162);
    }


    private void loadMeditUri(Uri uri) {
        cropImageView.setBackground(uri);
        threadfindTDC();
    }

    private void threadfindTDC() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                threadfindTdcPositions(cropImageView.background.rotateBitmap.getBitmap());
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Request code 9162 matches the picker and 9165 matches the code-creation screen.
        // Cancelling the picker closes this screen; any other outcome is ignored.
        if (requestCode == 9162) {
            if (resultCode == Activity.RESULT_OK) {
                loadMeditUri(result.getData());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 9165) {
            if (resultCode == Activity.RESULT_OK) {
                backProcess(result);
            }
        }
    }

    @OnClick({R.id.back, R.id.next, R.id.tdc_decode_find})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.next:
                Bitmap bit = cropImageView.cropImage();
                nextProcess(bit);
                break;
            case R.id.tdc_decode_find:
                cropImageView.findLocationTDC(getFinderPattern());
                break;
        }
    }

    private void nextProcess(Bitmap bit) {
        // The cropped bitmap travels through the static CacheData.imageCache, not through the
        // intent.
        CacheData.imageCache = bit;
        Intent intent = new Intent(this, TDCodeCreateActivity.class);
        Util.skipIntentForResult(this, intent, 9165);
    }

    private void backProcess(Intent data) {
        if (data != null) {
            String filePath = data.getStringExtra("file_path");
            backResult(filePath);
        }
    }

    private void backResult(String filePath) {
        Intent data = new Intent();
        data.putExtra("file_path", filePath);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void threadfindTdcPositions(final Bitmap scanBitmap) {
        thread = new Thread(new Runnable() {
            public void run() {
                findTdcPositions(scanBitmap);
                // Cleared when detection ends, so onDestroy interrupts only a worker that is still
                // running.
                thread = null;
            }
        });
        thread.start();
    }


    private void findTdcPositions(Bitmap scanBitmap) {
        RGBLuminanceSource sourceBitmap = new RGBLuminanceSource(scanBitmap);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new GlobalHistogramBinarizer(sourceBitmap));
        try {
            FinderPatternFinder finderPatternFinder = new FinderPatternFinder(binaryBitmap.getBlackMatrix(), null);
            finderPatternInfoList = finderPatternFinder.find(null);
            // closeLoadingDialog posts its work, so it may be called from this worker thread.
            closeLoadingDialog();
            // findLocationTDC changes the view, so it is posted to the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cropImageView.findLocationTDC(getFinderPattern());
                }
            });
        } catch (Exception e) {
            // If find throws, the list is not assigned; with no earlier result it stays null and
            // the posted callback shows the not-found toast.
            closeLoadingDialog();
            e.printStackTrace();
        }
    }

    /**
     * Moves through the found patterns on each call; with three results, successive calls return
     * indices 0, 1, 2, 0. With no results it shows a toast and returns null, which callers pass on
     * to findLocationTDC.
     */
    private FinderPatternInfo getFinderPattern() {
        FinderPatternInfo finderPatternInfo;
        if (finderPatternInfoList != null && finderPatternInfoList.size() > 0) {
            finderPatternIndext = (finderPatternIndext + 1) % finderPatternInfoList.size();
            finderPatternInfo = finderPatternInfoList.get(finderPatternIndext);
        } else {
            toast("搜索不到二维码", Toast.LENGTH_SHORT);
            finderPatternInfo = null;
        }
        return finderPatternInfo;
    }

    private void openLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, "二维码识别...");
        }
        loadingDialog.show();
    }

    /**
     * Dismissal runs on the main thread through handler. The not-found check reads the list at
     * that point, after the worker has set it.
     */
    private void closeLoadingDialog() {
        if (loadingDialog != null) {
            final LoadingDialog dialog = loadingDialog;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    if (finderPatternInfoList == null || finderPatternInfoList.size() == 0) {
                        toast("没找到二维码", Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (finderPatternInfoList != null) {
            finderPatternInfoList.clear();
            finderPatternInfoList = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
            cropImageView.clear();
        }
        // Interrupts detection if it is still running.
        if (thread != null) {
            thread.interrupt();
        }
    }
}
