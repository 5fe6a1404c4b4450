/*
 * Sends blocking OkHttp requests through one shared client and returns the reply bodies as
 * strings, with "-1" standing for an I/O failure. Every request except postJson carries the token
 * in the Auth-Token header. download alone runs asynchronously and hands the response to
 * DownloadTask. The other static helpers cover files, picked and scaled images, the soft keyboard,
 * dp conversion and the phone and password checks. getContact and getContent read from the running
 * MainFragActivity.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.device.id.LegacyCuid;
import app.support.DownloadListener;
import app.support.DownloadTask;

import com.calrolia.meet.MainFragActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The app's one helper: calls to the Meet server over OkHttp (the token travels in the
 * Auth-Token header), files, pictures, the soft keyboard and the input rules.
 */
public class HttpUtil {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Posts the JSON and returns the reply body, or "-1" when the request fails.
     */
    public static String postJson(String url, JSONObject json, String charset) {
        return execute(new Request.Builder().url(url).post(jsonBody(json, charset)).build());
    }

    public static String postJsonWithToken(String url, String token, JSONObject json, String charset) {
        return execute(new Request.Builder().url(url).addHeader("Auth-Token", token)
                .post(jsonBody(json, charset)).build());
    }

    /**
     * Saves the user's profile fields (PUT); returns the reply body, or "-1" on failure.
     */
    public static String updateUser(String url, String token, JSONObject json, String charset) {
        return execute(new Request.Builder().url(url).addHeader("Auth-Token", token)
                .put(jsonBody(json, charset)).build());
    }

    /**
     * Fetches the user with this id; returns the reply body, or "-1" on failure.
     */
    public static String get(String url, String token, String uid) {
        return execute(new Request.Builder().url(url + "?id=" + uid).addHeader("Auth-Token", token).build());
    }

    /**
     * Sends the file at filePath as a multipart upload; returns the reply body, or "-1" on failure.
     */
    public static String upload(String url, String token, String filePath, String fileName, String fileType) {
        // Builds a multipart form with the parts "file", "file_name" and "type". OkHttp reads the
        // file when the request is written, so the file must still exist at that point.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName,
                        RequestBody.create(MediaType.get("application/octet-stream"), new File(filePath)))
                .addFormDataPart("file_name", fileName)
                .addFormDataPart("type", fileType)
                .build();
        return execute(new Request.Builder().url(url).addHeader("Auth-Token", token).post(body).build());
    }

    /**
     * Fetches the stored file in the background; DownloadTask writes it to saveDir/saveName and
     * tells the listener.
     */
    public static void download(String url, String token, String fileName, String type, String saveDir,
                                String saveName, DownloadListener listener) {
        String query;
        try {
            // Both values are URL-encoded. The exception cannot occur with UTF-8, because every
            // Java platform must support that charset.
            query = "?file_name=" + URLEncoder.encode(fileName, "UTF-8") + "&type=" + URLEncoder.encode(type, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        Request request = new Request.Builder().url(url + query).addHeader("Auth-Token", token).build();
        // enqueue returns at once, and DownloadTask receives the response or the failure on an
        // OkHttp worker thread.
        client.newCall(request).enqueue(new DownloadTask(listener, saveDir, saveName));
    }

    private static RequestBody jsonBody(JSONObject json, String charset) {
        // OkHttp encodes the JSON string in the charset named in the content type.
        return RequestBody.create(MediaType.get("application/json; charset=" + charset), json.toString());
    }

    private static String execute(Request request) {
        // execute blocks until the reply arrives, so these methods must run off the UI thread,
        // where Android forbids network calls. A reply with an error status still returns its
        // body; only an IOException yields "-1". The try-with-resources closes the response, which
        // frees its connection.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return "-1";
        }
    }

    /**
     * The stored mobile number of the user, the contact of the client-UUID report.
     */
    public static String getContact() {
        // Needs a live activity, because getInstance returns null before its onCreate and after
        // its onDestroy.
        return MainFragActivity.getInstance().userSession.getPreference("moblePhoneNum");
    }

    /**
     * This device's id, the content of the client-UUID report.
     */
    public static String getContent() {
        return LegacyCuid.getCuid(MainFragActivity.getInstance());
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Makes the folder and its parents.
     */
    public static void createDir(String path) {
        new File(path).mkdirs();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token belongs to the whole window, so this works whichever view holds
        // focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * True when the focused view is an EditText and the touch falls outside it.
     */
    public static boolean isTouchOutside(View focused, MotionEvent event) {
        if (!(focused instanceof EditText)) {
            return false;
        }
        int[] location = new int[2];
        focused.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        // Both points are screen coordinates, and a touch exactly on an edge counts as inside. For
        // example, a field at x 100 that is 200 wide spans 100 to 300, so a raw x of 301 is
        // outside.
        return x < location[0] || x > location[0] + focused.getWidth()
                || y < location[1] || y > location[1] + focused.getHeight();
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 2.5 dp at density 1.5 gives 3.75, which becomes
        // 4 rather than 3.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The file path of a picked image: the path of a file: Uri, or MediaStore's DATA column of a
     * content: Uri.
     */
    public static String getImagePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Any other scheme is queried for MediaStore's DATA column. A null or empty cursor leaves
        // path null.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * The image at path, sampled down by powers of two to about width x height; null when it
     * can't be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while the halved size still covers the target in both directions. For
        // a 4000x3000 image and a 1000x1000 target, a sample of 2 passes (2000x1500) but 4 fails
        // (750 < 1000), so the image is decoded at 2000x1500.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the image at srcPath as JPEG at this quality to outPath.
     */
    public static void compressImage(String srcPath, int quality, String outPath) {
        // The source is decoded at full size. If it can't be decoded, nothing is written.
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(outPath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An 11-digit mainland mobile number, starting with 1.
     */
    public static boolean isValidPhone(String phone) {
        return phone.matches("1\\d{10}");
    }

    /**
     * 6 to 16 characters holding both letters and digits, no digit first.
     */
    public static boolean isValidPassword(String password) {
        // The lookaheads require a digit and a letter anywhere in the string, \D makes the first
        // character a non-digit, and .{5,15} adds 5 to 15 more characters. So "a12345" passes, and
        // "1abcde" fails on its first digit.
        return password.matches("(?=.*\\d)(?=.*[A-Za-z])\\D.{5,15}");
    }
}
