/*
 * Screens an image with a remote image-review web service and reports the verdict to a
 * CheckPornObserver as an integer code. The code is 0 when the image passes or is skipped, 1 when
 * the service's conclusion is anything other than compliant, and 2 when no verdict could be
 * obtained. startCheck first prepares the file on the calling thread, shrinking large non-GIF
 * images through CameraOrientationHelper.resizeImage and zoomBitmap. An AsyncTask then fetches an
 * access token, uploads the file as Base64 and parses the JSON reply via JsonHelper. The shared
 * instance keeps the token and the path being checked between calls.
 */
package com.welbelix.lib;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Base64;

import com.welbelix.gifmaker.UIApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 检查图片是否色情图片
 */
public class CheckPornManager {
    /**
     * The access token is cached after the first successful fetch and reused by every later check
     * on the shared instance.
     */
    private String mToken = null;
    /**
     * The file the background task uploads. Each startCheck call overwrites it before starting its
     * task.
     */
    private String cropPath;

    /**
     * Scales each axis separately, so the aspect ratio changes unless w and h keep it.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidht = ((float) w / width);
        float scaleHeight = ((float) h / height);
        matrix.postScale(scaleWidht, scaleHeight);
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return newbmp;
    }

    public interface CheckPornObserver {
        void isPorn(int result);
    }

    private static CheckPornManager _instance = null;

    /**
     * Created lazily on the first call and reused after that.
     */
    static public CheckPornManager sharedManager() {
        if (_instance==null){
            _instance=new CheckPornManager();
        }
        return _instance;
    }

    public void startCheck(String cropPath,final CheckPornObserver observer) {
        String suffix=StringUtil.getExtensionName(cropPath);
        // GIFs are not decoded or resized. Files of 2 MiB (2,097,152 bytes) or more are reported
        // compliant without upload, and smaller ones are uploaded as they are.
        if (suffix!=null&&suffix.equalsIgnoreCase("gif")){
            long size= FileHelper.getFileSize(cropPath);
            if (size>=2*1024*1024){
                observer.isPorn(0);//超过2M的gif图不检测，按合规图片处理。
                return ;
            }
            this.cropPath = cropPath;

        }else {

            //先缩小图片
            Bitmap bmp = CameraOrientationHelper.resizeImage(cropPath, 4000000);//压缩到4M像素大小

            // Images under 128 pixels on either side are reported as 0 without upload.
            if (bmp.getWidth()<128||bmp.getHeight()<128){
                if (observer!=null){
                    observer.isPorn(0);
                }
                return ;
            }


            if (bmp.getWidth()>2000||bmp.getHeight()>2000) {
                // Fits the image within 2000x2000 while keeping its aspect ratio. For 2309x1732,
                // scale is min(0.866, 1.155) = 0.866, giving about 2000x1500.
                double scale=Math.min((double)2000/bmp.getWidth(),(double)2000/bmp.getHeight());
                bmp=zoomBitmap(bmp,(int)(bmp.getWidth()*scale),(int)(bmp.getHeight()*scale));
                if (bmp.getWidth()<128||bmp.getHeight()<128){
                    if (observer!=null){
                        observer.isPorn(0);
                    }
                    return ;
                }

                //保存图片
                String newPath=UIApplication.mAppPath + ".check.jpg";
                File file=new File(newPath);
                if (file.exists()){
                    file.delete();
                }
                try {
                    file.createNewFile();
                    FileOutputStream out = new FileOutputStream(newPath);
                    bmp.compress(Bitmap.CompressFormat.JPEG,86,out);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.cropPath = newPath;
            }else {
                // When no side exceeds 2000, the original file is uploaded, not the resized
                // bitmap.
                this.cropPath = cropPath;
            }
        }

        //上传到百度进行鉴黄

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The token is fetched with the client-credentials grant only when none is
                    // cached. If the reply lacks access_token, the method returns null and the
                    // observer gets 2.
                    if (mToken==null) {
                        Request request = new Request.Builder()
                                .url("https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET")
                                .get()
                                .build();
                        //access_token

                        OkHttpClient client = new OkHttpClient();

                        Response response = client.newCall(request).execute();
                        String responseInfo = response.body().string();

                        if (responseInfo != null) {
                            Map map = JsonHelper.toMap(responseInfo);
                            if (map.containsKey("access_token")) {
                                mToken = map.get("access_token").toString();
                            }
                        }
                    }
                    if (mToken==null) return null;


                    File file=new File(cropPath);
                    byte[] bufs=FileHelper.getBytesFromFile(file);
                    // NO_WRAP keeps the Base64 text on one line. FormBody URL-encodes it when the
                    // form is sent.
                    String imgStr = Base64.encodeToString(bufs, Base64.NO_WRAP);
                    URLEncoder.encode(imgStr, "UTF-8");

                    OkHttpClient httpClient = new OkHttpClient();
                    String url = "https://aip.baidubce.com/rest/2.0/solution/v1/img_censor/v2/user_defined?access_token=" + mToken;

                    FormBody.Builder formEncoderBuilder = new FormBody.Builder();
                    formEncoderBuilder.add("image", imgStr);
                    FormBody formBody = formEncoderBuilder.build();

                    //建立请求
                    Request request = new Request.Builder().url(url).post(formBody).build();

                    //发送请求获取返回数据
                    Response response = httpClient.newCall(request).execute();

                    // Runs on a background thread. The raw response body goes to onPostExecute on
                    // the main thread.
                    return response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result!=null){
                    Map map=JsonHelper.toMap(result);
                    if (map.containsKey("conclusionType")) {
                        // A conclusionType of 1 means compliant and maps to 0. Every other value
                        // maps to 1.
                        int type = Integer.parseInt(map.get("conclusionType").toString());

                        if (type==1) {
                            //合规图片
                            observer.isPorn(0);
                        }else {
                            observer.isPorn(1);
                        }
                        return ;
                    }
                }

                // Reached after a network failure, a missing token, or a reply without
                // conclusionType.
                if (observer!=null){
                    observer.isPorn(2);
                }
            }
        }.execute();
    }
}
